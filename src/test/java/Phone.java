import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator without a display and drives it through its keys, as a
 * player would. Each test class runs in a JVM of its own, so each starts one phone.
 */
public class Phone {
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int SELECT = -5;
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;
  public static final int POUND = 35;

  /** Starts EdgeRally and waits until its canvas runs. */
  public static RaceCanvas start() throws Exception
  {
    RaceCanvas.instance = null;
    Thread phone = new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "EdgeRally" });
      }
    });
    phone.setDaemon(true);
    phone.start();
    long end = System.currentTimeMillis() + 20000;
    while ((RaceCanvas.instance == null) || (RaceCanvas.instance.gameThread == null)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
      Thread.sleep(20);
    }
    return RaceCanvas.instance;
  }

  /** Presses and releases a key, holding it long enough for the game loop to see it. */
  public static void press(int key) throws InterruptedException
  {
    RaceCanvas.instance.keyPressed(key);
    Thread.sleep(150);
    RaceCanvas.instance.keyReleased(key);
    Thread.sleep(50);
  }

  /** Waits until the canvas shows screen state, with no screen change pending. */
  public static void waitForScreen(int state) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 15000;
    while ((RaceCanvas.instance.screenState != state) || (RaceCanvas.instance.stateTransition != 0)) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("screen " + state + " expected, screen " + RaceCanvas.instance.screenState + " shown");
      Thread.sleep(10);
    }
    // one more frame, so the new screen is entered and drawn
    Thread.sleep(100);
  }
}
