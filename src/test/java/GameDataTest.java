/*
 * Checks that GameData ranks best times, keeps tracks 4 and 5 locked until opened, and restores
 * settings, records and unlocks from a file record store after the MIDlet restarts. Tests run in
 * name order on one GameData, so c depends on the times from a and the unlock from b.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The records, the locks and the settings, kept in the phone's record store across a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameDataTest {
  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();
  static final String[] fileStore = { "--rms", "file" };

  @BeforeClass
  public static void startGame() throws Exception
  {
    // The emulator keeps its record stores below the user's home.
    System.setProperty("user.home", home.getRoot().getPath());
    Phone.start(fileStore);
  }

  @Test
  public void a_enterRecordKeepsTheThreeBestTimesInOrder()
  {
    GameData.setSetting(2, GameData.SELECT_SETTING);
    // enterRecord returns the row a time takes on the selected track 2: 4000 moves 5000 down, 4500
    // lands at row 1 and pushes 6000 out, and 7000 gets 3, outside the three kept.
    assertEquals(0, GameData.enterRecord(5000));
    assertEquals(0, GameData.enterRecord(4000));
    assertEquals(2, GameData.enterRecord(6000));
    assertEquals(1, GameData.enterRecord(4500));
    assertEquals(3, GameData.enterRecord(7000));
    assertEquals(4000, GameData.getSlot(0, 2));
    assertEquals(4500, GameData.getSlot(1, 2));
    assertEquals(5000, GameData.getSlot(2, 2));
    assertEquals(0, GameData.getSlot(0, 1));
    assertEquals(0, GameData.getSlot(0, 3));
  }

  @Test
  public void b_tracksFourAndFiveStartLocked()
  {
    for (int track = 0; track < 4; track++)
      assertFalse(GameData.isLocked(track));
    assertTrue(GameData.isLocked(4));
    assertTrue(GameData.isLocked(5));
    // Writing 1 at unlockBase + 4 opens track 4, which c expects to find still open after the
    // restart.
    GameData.setSetting(1, GameData.unlockBase + 4);
    assertFalse(GameData.isLocked(4));
  }

  @Test
  public void c_languageSoundVibrationAndRecordsSurviveARestart() throws Exception
  {
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(1);
    // Screen 8 appears on this first start; DOWN then SELECT picks the language that reads back as
    // 2 after the restart.
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(8);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(6);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(2);
    // Pages 5 and 6 turn sound and vibration off; page 7 asks to exit, and soft left quits.
    Phone.toPage(5);
    Phone.press(Phone.SELECT);
    Phone.toPage(6);
    Phone.press(Phone.SELECT);
    Phone.toPage(7);
    Phone.press(Phone.SELECT);
    Phone.press(Phone.SOFT_LEFT);
    Thread.sleep(300);

    // A new start of the phone begins with the defaults.
    Arrays.fill(GameData.settings, (byte)0);
    Arrays.fill(GameData.slots, 0);
    RaceCanvas canvas = Phone.start(fileStore);
    assertFalse(RaceCanvas.soundEnabled);
    assertFalse(RaceCanvas.vibrateEnabled);
    assertEquals(2, GameData.settings[GameData.LANGUAGE_SETTING]);
    assertEquals(4500, GameData.getSlot(1, 2));
    assertFalse(GameData.isLocked(4));
    // With a language stored, SELECT now goes from screen 1 straight to screen 6.
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(1);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(6);
    assertEquals("Rennen", RaceCanvas.pick(GameData.menuHints)[0]);
  }
}
