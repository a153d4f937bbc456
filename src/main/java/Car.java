/** An opponent. Placeholder: declared so the game builds. */
public class Car {
  public static Sprite[][] carSprites;
  public Sprite[] frames;

  public Car(int segment, int pace, int lane) {
  }

  public void update(int delta) {
  }

  public void release() {
  }
}
