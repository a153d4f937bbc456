/**
 * An opponent. It waits for the lights, then drives its lane at its own pace, slower in bends,
 * and counts its laps. speed and distance are in the player's units.
 */
public class Car {
  // The two frames of the dust behind the wheels, each in 4 sizes.
  public static Sprite[][] dustSprites;
  public static final int ACCELERATION = 60;
  // Opponents line up this many units ahead of the player.
  public static final int GRID_GAP = 30;
  // The car in 4 sizes, each sheet with 3 frames one above the other: straight, left, right.
  public Sprite[] frames;
  public int segmentIndex;
  public int distance;
  public int lane;
  public int pace;
  public int speed;
  public int lapCount;
  public int dustFrame;
  public int dustTime;

  public Car(int segment, int pace, int lane)
  {
    segmentIndex = segment;
    // Starts GRID_GAP units into its segment, since distance counts 256 to a unit.
    distance = GRID_GAP << 8;
    this.pace = pace;
    this.lane = lane;
  }

  public void update(int delta)
  {
    Track track = RaceCanvas.track;
    if (RaceCanvas.player.mode == 0) return;
    // a bend of 55 takes away 55/150 of the pace
    int angle = track.segments[segmentIndex].angle;
    // A bend slows the target by |angle| / 150 of the pace: pace 100 in a bend of 55 gives 100 -
    // 5500 / 150 = 64.
    int target = pace - pace * (angle < 0 ? -angle : angle) / 150;
    if (speed < target) {
      // delta is in 1/1024 s, so speed changes by ACCELERATION units per second each second.
      speed += ACCELERATION * delta >> 10;
      if (speed > target) speed = target;
    } else {
      speed -= ACCELERATION * delta >> 10;
      if (speed < target) speed = target;
    }
    // speed * delta / 1024 units, times 256: a speed of 100 over 1024 ticks adds 25600, or 100
    // units.
    distance += speed * delta >> 2;
    // A loop, not an if, because one long delta can cross several short segments.
    while (distance >= track.segments[segmentIndex].length << 8) {
      distance -= track.segments[segmentIndex].length << 8;
      segmentIndex++;
      if (segmentIndex == track.segments.length) {
        segmentIndex = 0;
        lapCount++;
      }
    }
    // the dust changes frame every eighth of a second
    dustTime += delta;
    if (dustTime >= 128) {
      dustTime -= 128;
      dustFrame ^= 1;
    }
  }

  public void release()
  {
    for (int size = 1; size < frames.length; size++)
      frames[size].release();
    frames = null;
  }
}
