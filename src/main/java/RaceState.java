import javax.microedition.lcdui.Graphics;

/** The player's car and the race rules. Placeholder: declared so the game builds. */
public class RaceState {
  public int mode;
  public int speed;
  public int maxSpeed;
  public int lap = 1;
  public int lapCount;
  public int segmentIndex;
  public int distance;
  public int x;
  public boolean steerLeft;
  public boolean steerRight;
  public int steerLeftAnim;
  public int steerRightAnim;
  public TextBox speedBox;
  public TextBox gearBox;
  public TextBox rpmBox;
  public TextBox lapBox;
  public TextBox posBox;

  public RaceState(int acceleration, int maxSpeed, int steering, int lap, boolean reversed) {
    this.maxSpeed = maxSpeed;
  }

  public static int resultFor(int track, int time) {
    return 0;
  }

  public static int countdownStep() {
    return 0;
  }

  public static String formatTime(int time) {
    return "0'00/00";
  }

  public void update(int delta) {
  }

  public void draw(Graphics graphics) {
  }

  public void release() {
  }
}
