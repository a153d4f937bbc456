import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Splash, title, on the first start the language list, the intro, then the main menu. */
public class StartTest {
  /**
   * Each select steps one screen along the order in the class comment.
   */
  @Test
  public void firstStartReachesTheMenuThroughTheLanguageList() throws Exception
  {
    RaceCanvas canvas = Phone.start();
    assertEquals(7, canvas.screenState);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(1);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(8);
    // Language 1 is already selected when the list first opens.
    assertEquals(1, GameData.settings[GameData.LANGUAGE_SETTING]);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(6);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(2);
    assertEquals(0, RaceCanvas.menuIndex);
  }
}
