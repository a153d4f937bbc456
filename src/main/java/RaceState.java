import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The player's car and the rules of the race: the countdown, driving, bumping into the opponents,
 * laps, the race time and the end. speed is in units per second; distance counts 256 to a unit;
 * x is the car's place across the road, in lateral units (the road's edges at -128 and 128).
 */
public class RaceState {
  // The medal times of each track, gold, silver and bronze, in 1/1024 s.
  // Gold is 80 s on tracks 0..3 and 86 s on 4 and 5, the times of a clean drive.
  public static final int[][] parTimes = {
    { 81920, 90112, 102400 }, { 81920, 90112, 102400 }, { 81920, 90112, 102400 },
    { 81920, 90112, 102400 }, { 88064, 96256, 108544 }, { 88064, 96256, 108544 } };
  // Off the road, past the kerbs, the top speed halves.
  public static final int ROAD_EDGE = 140;
  /**
   * x is clamped to -FENCE..FENCE.
   */
  public static final int FENCE = 320;
  // Cars overlap when nearer than these, along and across the road.
  public static final int CAR_LENGTH = 12;
  public static final int CAR_WIDTH = 48;

  // 0 countdown, 1 racing, 2 finished first, 3 beaten
  public int mode;
  public int speed;
  public int maxSpeed;
  public int acceleration;
  public int steering;
  public int lap;
  public int lapCount;
  public int segmentIndex;
  public int distance;
  public int x;
  public boolean offRoad;
  // Time since the countdown began, and the wiper's, in 1/1024 s.
  public int clock;
  public int wiperTime;
  public boolean steerLeft;
  public boolean steerRight;
  public int steerLeftAnim;
  public int steerRightAnim;
  // The cockpit: dashboard, pillar, roof, the hands (3 frames: straight, left, right) and the
  // wiper (3 frames).
  public TextBox dashBox;
  public TextBox pillarBox;
  public TextBox roofBox;
  public TextBox handsBox;
  public TextBox wiperBox;

  /** The car starts on the line, in the first lap; it drives the same way on a reversed track. */
  public RaceState(int acceleration, int maxSpeed, int steering, int lap, boolean reversed)
  {
    this.acceleration = acceleration;
    this.maxSpeed = maxSpeed;
    this.steering = steering;
    this.lap = lap;
  }

  /** The medal of time on track: 3 gold, 2 silver, 1 bronze, 0 none (also for no time). */
  public static int resultFor(int track, int time)
  {
    // 0 marks an empty record row.
    if (time == 0) return 0;
    for (int medal = 0; medal < 3; medal++)
      if (time <= parTimes[track][medal]) return 3 - medal;
    return 0;
  }

  /** How many of tracks 0..3 hold a gold time; all four open tracks 4 and 5. */
  public static int goldCount()
  {
    int golds = 0;
    for (int track = 0; track < 4; track++)
      if (resultFor(track, GameData.getSlot(0, track)) == 3) golds++;
    return golds;
  }

  /** A time in 1/1024 s as minutes'seconds/hundredths: 63000 is 1'01/52. */
  public static String formatTime(int time)
  {
    int seconds = time >> 10;
    // The low 10 bits are the fraction of a second. For 63000: 61 s, and 536 * 100 >> 10 = 52
    // hundredths.
    int hundredths = (time & 0x3FF) * 100 >> 10;
    // Seconds and hundredths are written digit by digit, so they always take two digits; minutes
    // are not padded.
    return "" + seconds / 60 + "'" + seconds % 60 / 10 + seconds % 10 + "/" + hundredths / 10 + hundredths % 10;
  }

  public void update(int delta)
  {
    Track track = RaceCanvas.track;
    clock += delta;
    wiperTime += delta;
    if (mode == 0) {
      // a light each second, then go
      if (clock < 1024) RaceCanvas.setRequest(4, 1024, false);
      else if (clock < 2048) RaceCanvas.setRequest(5, 1024, false);
      else if (clock < 3072) RaceCanvas.setRequest(6, 1024, false);
      else {
        RaceCanvas.setRequest(1, 1024, false);
        mode = 1;
        // The tick that starts the race returns before raceTime is counted, so timing begins on
        // the next tick.
        play(GameData.goSound[0]);
      }
      return;
    }
    // Race time stops once mode leaves 1, so the finish time is frozen.
    if (mode == 1) RaceCanvas.raceTime += delta;

    // Once the race is over the keys do nothing and the car rolls to a stop.
    boolean driving = mode == 1;
    steerLeft = driving && RaceCanvas.keyLeft;
    steerRight = driving && RaceCanvas.keyRight;
    int top = offRoad ? maxSpeed >> 1 : maxSpeed;
    if (driving && RaceCanvas.keyUp) {
      // the pull fades from acceleration at rest to half of it at maxSpeed
      speed += acceleration * ((maxSpeed << 1) - speed) * delta / (maxSpeed << 11);
    } else if (driving && RaceCanvas.keyDown) {
      // Braking takes 2 * acceleration per second, and coasting below takes acceleration / 4.
      speed -= acceleration * delta >> 9;
    } else {
      speed -= acceleration * delta >> 12;
    }
    // Above top speed, for example on leaving the road, the car sheds acceleration per second
    // instead of being cut to top at once.
    if (speed > top) speed -= acceleration * delta >> 10;
    if (speed < 0) speed = 0;

    TrackSegment piece = track.segments[segmentIndex];
    // Steering scales with speed, so a car at rest cannot move sideways.
    if (steerLeft) x -= steering * speed * delta >> 12;
    if (steerRight) x += steering * speed * delta >> 12;
    // A bend pushes the car outwards, more with speed squared: in a bend of 55 the wheel holds
    // the car up to a speed of about 95.
    x -= piece.angle * speed * speed / 1024 * delta >> 12;
    if (x < -FENCE) x = -FENCE;
    if (x > FENCE) x = FENCE;
    boolean wasOffRoad = offRoad;
    // Worked out after the clamp. Comparing with wasOffRoad plays the sound only on the tick the
    // car leaves the road.
    offRoad = (x < -ROAD_EDGE) || (x > ROAD_EDGE);
    if (driving) {
      if (offRoad && !wasOffRoad) {
        RaceCanvas.nextHint = 4;
        play(GameData.offRoadSound[0]);
      } else if ((piece.angle * speed > 8000) || (piece.angle * speed < -8000)) {
        RaceCanvas.nextHint = 6;
      }
    }

    distance += speed * delta >> 2;
    while (distance >= track.segments[segmentIndex].length << 8) {
      distance -= track.segments[segmentIndex].length << 8;
      segmentIndex++;
      if (segmentIndex == track.segments.length) {
        segmentIndex = 0;
        // passLine runs in every mode; after the end it only counts laps.
        passLine(track);
      }
    }

    for (int n = 0; n < RaceCanvas.opponents.length; n++) {
      Car car = RaceCanvas.opponents[n];
      bump(track, car);
      // the first opponent home beats a player still racing
      if ((mode == 1) && (car.lapCount >= track.laps)) {
        mode = 3;
        RaceCanvas.setRequest(2, 4096, false);
        RaceCanvas.stateStartTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Counts a lap at the line. While racing, the last lap shows its banner, and the last crossing
   * wins the race.
   */
  public void passLine(Track track)
  {
    lapCount++;
    // Once the race is over, laps still count but nothing else happens.
    if (mode != 1) return;
    if (lapCount < track.laps) {
      // lap is the 1-based lap being driven.
      lap = lapCount + 1;
      play(GameData.lapSound[0]);
      if (lap == track.laps) RaceCanvas.setRequest(8, 2048, true);
    } else {
      mode = 2;
      RaceCanvas.titleText = formatTime(RaceCanvas.raceTime);
      RaceCanvas.setRequest(3, 6144, false);
      RaceCanvas.stateStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Running into an opponent: the faster car drops to three quarters of the slower one's speed
   * and is pushed aside; the phone vibrates when that is on.
   */
  public void bump(Track track, Car car)
  {
    // The opponent's lead in units, taken the short way round the lap so cars on either side of
    // the line compare correctly.
    int along = track.segmentStart[car.segmentIndex] + (car.distance >> 8) - track.segmentStart[segmentIndex] - (distance >> 8);
    if (along < -(track.lapLength >> 1)) along += track.lapLength;
    if (along > track.lapLength >> 1) along -= track.lapLength;
    int across = car.lane - x;
    if ((along <= -CAR_LENGTH) || (along >= CAR_LENGTH) || (across <= -CAR_WIDTH) || (across >= CAR_WIDTH))
      return;
    // Only the car behind is slowed, and only when it is the faster one. A level car (along 0)
    // counts as behind the player.
    if ((along > 0) == (speed > car.speed)) {
      if (along > 0) speed = car.speed * 3 >> 2; else car.speed = speed * 3 >> 2;
    }
    // The player is set exactly CAR_WIDTH beside the opponent, on its own side, so the next tick
    // does not overlap again. With across 0 the player goes right.
    x = car.lane + (across > 0 ? -CAR_WIDTH : CAR_WIDTH);
    // After the race, bumps still push but give no hint, sound or vibration.
    if (mode == 1) {
      RaceCanvas.nextHint = 5;
      play(GameData.crashSound[0]);
      if (RaceCanvas.vibrateEnabled)
        Display.getDisplay(RaceCanvas.midlet).vibrate(300);
    }
  }

  public void play(int id) {
    if (RaceCanvas.soundEnabled) RaceCanvas.sounds.put(id, 0);
  }

  /** The cockpit over the road: roof, pillars, dashboard, the hands and the wiper. */
  public void draw(Graphics graphics)
  {
    int left = RaceCanvas.panelX;
    int top = RaceCanvas.panelY;
    int bottom = top + RaceCanvas.panelHeight;
    roofBox.drawCell(graphics, 0, left, top);
    pillarBox.drawCell(graphics, 0, left, top);
    // Transform 2 mirrors the left pillar to make the right one.
    pillarBox.sprite.draw(graphics, 0, 0, left + RaceCanvas.panelWidth - pillarBox.charWidth, top, pillarBox.charWidth, pillarBox.charHeight, 2);
    dashBox.drawCell(graphics, 0, RaceCanvas.centerX - (dashBox.charWidth >> 1), bottom - dashBox.charHeight);
    handsBox.drawCell(graphics, steerLeft ? 1 : steerRight ? 2 : 0, RaceCanvas.centerX - (handsBox.charWidth >> 1), bottom - dashBox.charHeight - handsBox.charHeight);
    // the wiper sweeps out and back in the first 3/4 s of every 4 s, a quarter second a frame
    int phase = (wiperTime & 0xFFF) >> 8;
    // Phases 0, 1 and 2 show frames 1, 2 and 1; the rest of the 4 s shows frame 0.
    wiperBox.drawCell(graphics, phase == 1 ? 2 : phase < 3 ? 1 : 0, left + 8, top + roofBox.charHeight);
  }

  public void release()
  {
    dashBox = null;
    pillarBox = null;
    roofBox = null;
    handsBox = null;
    wiperBox = null;
  }
}
