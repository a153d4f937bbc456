import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the game starts on the splash screen and a key advances it to the title. */
public class StartTest {
  @Test
  public void splashThenTitle() throws Exception
  {
    RaceCanvas canvas = Phone.start();
    assertEquals(7, canvas.screenState);
    Phone.press(Phone.SELECT);
    Phone.waitForScreen(1);
  }
}
