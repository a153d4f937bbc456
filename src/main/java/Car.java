/** An opponent. Placeholder: declared so the game builds. */
public class Car {
  public static Sprite[][] carSprites;
  public Sprite[] frames;
  public int segmentIndex;
  public int distance;
  public int lane;
  public int speed;
  public int dustFrame;

  public Car(int segment, int pace, int lane) {
    segmentIndex = segment;
    this.lane = lane;
  }

  public void update(int delta) {
  }

  public void release() {
  }
}
