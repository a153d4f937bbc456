/*
 * Races on track 0 in an emulator whose device counts vibrate calls, checking the countdown,
 * driving, pausing, the quit menu, winning, losing, crashes and the medal rules. Tests run in name
 * order, so a_ runs first and leaves vibration off. Helpers pause with POUND, write car fields
 * such as segment, distance and speed, then resume; waitForMode polls player.mode: 0 counting
 * down, 1 racing, 2 won, 3 lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race, from the countdown to winning or losing, vibration on a crash, and the rules of
 * medals, times and laps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
  static RaceCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception {
    canvas = Phone.startToMenu(new String[] { "--device", "CountingDevice" });
  }

  static void waitForMode(int mode) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while (RaceCanvas.player.mode != mode) {
      if (System.currentTimeMillis() > end) throw new AssertionError("race mode " + mode + " expected");
      Thread.sleep(10);
    }
  }

  /** Starts a race on track and waits for the lights to turn green. */
  static RaceState raceStarted(int track) throws Exception
  {
    Phone.race(track);
    waitForMode(1);
    return RaceCanvas.player;
  }

  /** With the race paused, puts the player's car speed units/s into the last segment's end. */
  static void toLastSegment(RaceState player, int lapCount, int speed) throws Exception
  {
    // Pausing first keeps the game thread from moving the car while its fields are half written.
    Phone.press(Phone.POUND);
    Track track = RaceCanvas.track;
    player.lapCount = lapCount;
    player.lap = lapCount + 1;
    player.segmentIndex = track.segments.length - 1;
    // The shift binds after the subtraction: a segment 40 units long gives (40 - 10) << 8 = 7680,
    // ten units short of its end in 256ths.
    player.distance = track.segments[player.segmentIndex].length - 10 << 8;
    player.speed = speed;
    player.x = 0;
    Phone.press(Phone.POUND);
  }

  @Test
  public void b_countdownThenDriveWithTheKeys() throws Exception
  {
    Phone.race(0);
    // the lights: kinds 4, 5 and 6, then go (1)
    int[] seen = new int[4];
    int count = 0;
    while ((RaceCanvas.player.mode == 0) || (count < 4)) {
      // Records each new requestKind in order until the race has left mode 0 and four kinds were
      // seen.
      if ((count == 0) || (seen[count - 1] != RaceCanvas.requestKind)) seen[count++] = RaceCanvas.requestKind;
      Thread.sleep(10);
    }
    assertEquals(4, seen[0]);
    assertEquals(5, seen[1]);
    assertEquals(6, seen[2]);
    assertEquals(1, seen[3]);
    assertEquals(2, RaceCanvas.opponents.length);
    assertEquals(2, RaceCanvas.track.laps);
    RaceState player = RaceCanvas.player;
    // Keys stay pressed across the sleeps so the game loop sees them held; braking must shed more
    // than 20.
    canvas.keyPressed(Phone.UP);
    Thread.sleep(500);
    assertTrue(player.speed > 30);
    canvas.keyPressed(Phone.LEFT);
    Thread.sleep(300);
    assertTrue(player.x < 0);
    int fast = player.speed;
    canvas.keyPressed(Phone.DOWN);
    Thread.sleep(200);
    canvas.keyReleased(Phone.DOWN);
    assertTrue(player.speed < fast - 20);
    assertTrue(RaceCanvas.raceTime > 0);
    Phone.quitRace();
  }

  @Test
  public void c_pauseResumeAndQuitMenu() throws Exception
  {
    raceStarted(0);
    // While paused the race clock stands still; after resuming it runs again.
    Phone.press(Phone.POUND);
    assertTrue(RaceCanvas.showPauseMenu);
    int time = RaceCanvas.raceTime;
    Thread.sleep(300);
    assertEquals(time, RaceCanvas.raceTime);
    Phone.press(Phone.POUND);
    assertFalse(RaceCanvas.showPauseMenu);
    Thread.sleep(200);
    assertTrue(RaceCanvas.raceTime > time);
    // another screen over the game, as a call would, pauses it on return
    Display display = Display.getDisplay(RaceCanvas.midlet);
    display.setCurrent(new Form("call"));
    Thread.sleep(300);
    display.setCurrent(canvas);
    Thread.sleep(300);
    assertTrue(RaceCanvas.showPauseMenu);
    // POUND closes the pause menu, so SOFT_RIGHT then opens the quit menu from a running race.
    Phone.press(Phone.POUND);
    // the quit menu: soft right resumes, soft left leaves to the main menu
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(RaceCanvas.showingRaceMenu);
    Phone.press(Phone.SOFT_RIGHT);
    assertFalse(RaceCanvas.showingRaceMenu);
    assertEquals(3, canvas.screenState);
    Phone.quitRace();
  }

  @Test
  public void d_winningEntersTheRecordAndCountsGolds() throws Exception
  {
    RaceState player = raceStarted(0);
    canvas.keyPressed(Phone.UP);
    // UP stays held so the car keeps driving; crossing the line from lap 1 counts it and requests
    // kind 8, the last-lap banner, as track 0 has two laps.
    toLastSegment(player, 0, 150);
    Thread.sleep(500);
    // the first lap counted, with the last lap's banner
    assertEquals(1, player.lapCount);
    assertEquals(2, player.lap);
    assertEquals(1, player.mode);
    assertEquals(8, RaceCanvas.requestKind);
    // From lapCount 1 the next crossing finishes both laps and wins.
    toLastSegment(player, 1, 150);
    waitForMode(2);
    canvas.keyReleased(Phone.UP);
    int time = RaceCanvas.raceTime;
    // A win shows the formatted finishing time as the title and requests kind 3.
    assertEquals(RaceState.formatTime(time), RaceCanvas.titleText);
    assertEquals(3, RaceCanvas.requestKind);
    Phone.waitForScreen(5);
    assertEquals(time, GameData.getSlot(0, 0));
    // Screen 5 follows the win; the time is the best on track 0, in row 0, and worth gold (3).
    assertEquals(0, RaceCanvas.recordRow);
    assertEquals(3, RaceState.resultFor(0, time));
    // after a gold, the golds still needed for tracks 4 and 5, then the records
    Phone.press(Phone.SELECT);
    // Only one gold exists so far, so 4 - goldCount is 3.
    assertEquals(1, canvas.countStage);
    assertEquals(3, 4 - RaceState.goldCount());
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(2);
    assertEquals(1, RaceCanvas.menuIndex);
    assertEquals(0, RaceCanvas.trackIndex);
  }

  @Test
  public void e_goldsOnTheFirstFourTracksOpenTheLastTwo() throws Exception
  {
    // Slots hold three times per track, so indexes 3, 6 and 9 are the best times of tracks 1 to 3;
    // the test expects 70000 to be gold on each.
    GameData.slots[3] = 70000;
    GameData.slots[6] = 70000;
    GameData.slots[9] = 70000;
    // Writing the slots alone leaves track 4 locked; the win below adds the fourth gold and opens
    // tracks 4 and 5.
    assertTrue(GameData.isLocked(4));
    RaceState player = raceStarted(0);
    canvas.keyPressed(Phone.UP);
    toLastSegment(player, 1, 150);
    waitForMode(2);
    canvas.keyReleased(Phone.UP);
    Phone.waitForScreen(5);
    assertFalse(GameData.isLocked(4));
    assertFalse(GameData.isLocked(5));
    assertEquals(4, RaceState.goldCount());
    Phone.press(Phone.SELECT);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(2);
  }

  @Test
  public void f_anOpponentHomeFirstBeatsThePlayer() throws Exception
  {
    raceStarted(0);
    Phone.press(Phone.POUND);
    Car car = RaceCanvas.opponents[0];
    // Opponent 0 is put five units before the line on its last lap at its own pace, so it finishes
    // while the player is far behind.
    car.lapCount = 1;
    car.segmentIndex = RaceCanvas.track.segments.length - 1;
    car.distance = RaceCanvas.track.segments[car.segmentIndex].length - 5 << 8;
    car.speed = car.pace;
    Phone.press(Phone.POUND);
    waitForMode(3);
    assertEquals(2, RaceCanvas.requestKind);
    // A loss requests kind 2 and sets no title; screen 4 then shows one of lostMessages chosen by
    // pickIndex.
    assertNull(RaceCanvas.titleText);
    Phone.waitForScreen(4);
    assertNotNull(RaceCanvas.pick(GameData.lostMessages)[canvas.pickIndex]);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(2);
  }

  /** Drives into the back of the first opponent. */
  static void crash() throws Exception
  {
    RaceState player = raceStarted(0);
    Phone.press(Phone.POUND);
    Car car = RaceCanvas.opponents[0];
    // The player starts six units behind the first opponent, in its lane, at 170, closing on it
    // within the 300 ms wait.
    player.segmentIndex = car.segmentIndex;
    player.distance = car.distance - (6 << 8);
    player.x = car.lane;
    player.speed = 170;
    Phone.press(Phone.POUND);
    Thread.sleep(300);
    Phone.quitRace();
  }

  @Test
  public void a_raceVibratesOnACrashOnlyWhileVibrationIsOn() throws Exception
  {
    // Exactly one vibration per crash while vibration is on; none once page 6 turns it off.
    int before = CountingDevice.vibrations;
    crash();
    assertEquals(before + 1, CountingDevice.vibrations);
    Phone.toPage(6);
    Phone.press(Phone.SELECT);
    assertFalse(RaceCanvas.vibrateEnabled);
    crash();
    assertEquals(before + 1, CountingDevice.vibrations);
  }

  @Test
  public void rulesMedalsTimesAndGolds()
  {
    // resultFor gives 3 for gold, 2 silver, 1 bronze, 0 none; each par time counts as reached, one
    // more misses it, and a time of 0 earns nothing.
    assertEquals(0, RaceState.resultFor(0, 0));
    assertEquals(3, RaceState.resultFor(0, RaceState.parTimes[0][0]));
    assertEquals(2, RaceState.resultFor(0, RaceState.parTimes[0][0] + 1));
    assertEquals(1, RaceState.resultFor(5, RaceState.parTimes[5][2]));
    assertEquals(0, RaceState.resultFor(5, RaceState.parTimes[5][2] + 1));
    // Times count 1024 to a second: 63000 is 61 s and 536 parts, 536 * 100 / 1024 = 52 hundredths,
    // giving 1'01/52; 600 << 10 is exactly ten minutes.
    assertEquals("1'01/52", RaceState.formatTime(63000));
    assertEquals("10'00/00", RaceState.formatTime(600 << 10));
    // only gold times on tracks 0..3 count
    int[] kept = (int[])GameData.slots.clone();
    java.util.Arrays.fill(GameData.slots, 0);
    GameData.slots[0] = RaceState.parTimes[0][0];
    // Slot 3, track 1's best, misses gold by one, and slot 12 is on track 4, so only slot 0
    // counts.
    GameData.slots[3] = RaceState.parTimes[1][0] + 1;
    GameData.slots[12] = 1000;
    assertEquals(1, RaceState.goldCount());
    System.arraycopy(kept, 0, GameData.slots, 0, kept.length);
  }
}
