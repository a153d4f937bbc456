/*
 * Drives the main menu's pages in one running MIDlet, checking language, paging, records, help,
 * credits, sound, vibration and exit through the static state of RaceCanvas and GameData. Tests
 * run in name order and each starts on the page the last one left, so h, which quits the MIDlet,
 * must stay last. The pages used are 1 records, 2 help, 3 language, 4 credits, 5 sound, 6
 * vibration and 7 exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's pages, driven through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  static RaceCanvas canvas;

  @BeforeClass
  public static void startGame() throws Exception {
    canvas = Phone.startToMenu();
  }

  @Test
  public void a_languageWrapsAndSwitchesTexts() throws Exception
  {
    Phone.toPage(3);
    // DOWN from the starting language gives 2, then 1, and UP steps back; the menu hints and
    // briefText change with it.
    Phone.press(Phone.DOWN);
    assertEquals(2, GameData.settings[GameData.LANGUAGE_SETTING]);
    assertEquals("Rennen", RaceCanvas.pick(GameData.menuHints)[0]);
    assertTrue(GameData.briefText.startsWith("Tasten:"));
    Phone.press(Phone.DOWN);
    assertEquals(1, GameData.settings[GameData.LANGUAGE_SETTING]);
    Phone.press(Phone.UP);
    assertEquals(2, GameData.settings[GameData.LANGUAGE_SETTING]);
    // UP from 2 returns to the English texts.
    Phone.press(Phone.UP);
    assertEquals("Race", RaceCanvas.pick(GameData.menuHints)[0]);
    assertTrue(GameData.briefText.startsWith("Keys:"));
  }

  @Test
  public void b_pagesStepBothWaysAndStopAtTheEnds() throws Exception
  {
    Phone.toPage(0);
    // LEFT on page 0 and SOFT_RIGHT on page 7 leave the page as it is; SOFT_LEFT steps back one
    // page.
    Phone.press(Phone.LEFT);
    assertEquals(0, RaceCanvas.menuIndex);
    for (int page = 1; page <= 7; page++) {
      Phone.press(Phone.RIGHT);
      assertEquals(page, RaceCanvas.menuIndex);
    }
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(7, RaceCanvas.menuIndex);
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(6, RaceCanvas.menuIndex);
  }

  @Test
  public void c_recordsStepThroughTheSixTracks() throws Exception
  {
    Phone.toPage(1);
    // On page 1, trackIndex names the track whose records are shown; an empty slot formats as
    // 0'00/00.
    assertEquals(0, RaceCanvas.trackIndex);
    assertEquals("0'00/00", RaceState.formatTime(GameData.getSlot(0, 0)));
    // Seven presses stop at track 5, the last of the six.
    for (int n = 0; n < 7; n++)
      Phone.press(Phone.DOWN);
    assertEquals(5, RaceCanvas.trackIndex);
    Phone.press(Phone.UP);
    assertEquals(4, RaceCanvas.trackIndex);
  }

  @Test
  public void d_helpShowsItsPagesOneAtATime() throws Exception
  {
    Phone.toPage(2);
    assertEquals(0, RaceCanvas.trackIndex);
    // The last help page is (length - 1) / 4, e.g. 2 for 9 breaks; last + 2 presses show that DOWN
    // stops there. trackIndex doubles as the help page here.
    int last = (GameData.briefBreaks.length - 1) / 4;
    assertTrue(last >= 2);
    for (int n = 0; n < last + 2; n++)
      Phone.press(Phone.DOWN);
    assertEquals(last, RaceCanvas.trackIndex);
    Phone.press(Phone.UP);
    assertEquals(last - 1, RaceCanvas.trackIndex);
  }

  @Test
  public void e_creditsScrollOverMovingStarsUntilAKey() throws Exception
  {
    Phone.toPage(4);
    Phone.press(Phone.SELECT);
    assertTrue(canvas.creditsActive);
    int y = canvas.creditsY;
    int starX = canvas.starX[3];
    // After 300 ms the credits have scrolled up and star 3 has moved.
    Thread.sleep(300);
    assertTrue(canvas.creditsY < y);
    assertNotEquals(starX, canvas.starX[3]);
    Phone.press(Phone.SOFT_LEFT);
    assertFalse(canvas.creditsActive);
    assertEquals(4, RaceCanvas.menuIndex);
  }

  @Test
  public void f_soundTogglesMusic() throws Exception
  {
    Phone.toPage(5);
    assertTrue(RaceCanvas.soundEnabled);
    Phone.press(Phone.SELECT);
    assertFalse(RaceCanvas.soundEnabled);
    // The stored sound setting is 1 while sound is off and 0 while it is on.
    assertEquals(1, GameData.getSetting(GameData.SOUND_SETTING));
    // Turning sound off stops the current player; turning it on starts it again.
    assertNotEquals(Player.STARTED, RaceCanvas.sounds.current.getState());
    Phone.press(Phone.SELECT);
    assertTrue(RaceCanvas.soundEnabled);
    assertEquals(0, GameData.getSetting(GameData.SOUND_SETTING));
    assertEquals(Player.STARTED, RaceCanvas.sounds.current.getState());
  }

  @Test
  public void g_vibrationToggles() throws Exception
  {
    Phone.toPage(6);
    Phone.press(Phone.SELECT);
    assertFalse(RaceCanvas.vibrateEnabled);
    assertEquals(1, GameData.getSetting(GameData.VIBRATE_SETTING));
    Phone.press(Phone.SELECT);
    assertTrue(RaceCanvas.vibrateEnabled);
  }

  @Test
  public void h_exitAsksThenQuits() throws Exception
  {
    Phone.toPage(7);
    Phone.press(Phone.SELECT);
    // Page 7's SELECT opens the exit question at menu index 11, which SOFT_RIGHT cancels back to
    // page 7.
    assertEquals(11, RaceCanvas.menuIndex);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(7, RaceCanvas.menuIndex);
    Phone.press(Phone.SELECT);
    Phone.press(Phone.SOFT_LEFT);
    // Soft left on the question stops the game thread at once; the sleep gives the emulator time
    // to destroy the MIDlet.
    assertEquals(null, canvas.gameThread);
    Thread.sleep(300);
    // the MIDlet is destroyed: the emulator no longer holds its context
    assertNull(MIDletBridge.getMIDletContext(RaceCanvas.midlet));
  }
}
