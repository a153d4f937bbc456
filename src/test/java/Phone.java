import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator without a display and drives it through its keys, as a
 * player would. Each test class runs in a JVM of its own.
 */
public class Phone {
  /**
   * Key codes as the emulator delivers them; POUND is the character code of '#'.
   */
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int SELECT = -5;
  public static final int SOFT_LEFT = -6;
  public static final int SOFT_RIGHT = -7;
  public static final int POUND = 35;

  /** Starts EdgeRally, with the emulator options given, and waits until its canvas runs. */
  public static RaceCanvas start(String[] options) throws Exception
  {
    // Cleared so that the wait below sees the canvas of this start, not one left from an earlier
    // start.
    RaceCanvas.instance = null;
    // Three fixed options plus the MIDlet's name, around the options given.
    final String[] args = new String[options.length + 4];
    args[0] = "--usesystemclassloader";
    args[1] = "--rms";
    args[2] = "memory";
    System.arraycopy(options, 0, args, 3, options.length);
    args[args.length - 1] = "EdgeRally";
    Thread phone = new Thread(new Runnable() {
      public void run() {
        Headless.main(args);
      }
    });
    // A daemon, so the emulator's thread never keeps the JVM alive after the tests.
    phone.setDaemon(true);
    phone.start();
    long end = System.currentTimeMillis() + 20000;
    // Waiting for gameThread as well, so that keys pressed next reach a running loop.
    while ((RaceCanvas.instance == null) || (RaceCanvas.instance.gameThread == null)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
      Thread.sleep(20);
    }
    return RaceCanvas.instance;
  }

  public static RaceCanvas start() throws Exception {
    return start(new String[0]);
  }

  /** Starts the game and follows it to the main menu, choosing the first language on the way. */
  public static RaceCanvas startToMenu(String[] options) throws Exception
  {
    RaceCanvas canvas = start(options);
    // Selects through every screen before the menu; the first choice offered is taken each time.
    while (canvas.screenState != 2) {
      press(SELECT);
      Thread.sleep(100);
    }
    waitForScreen(2);
    return canvas;
  }

  public static RaceCanvas startToMenu() throws Exception {
    return startToMenu(new String[0]);
  }

  /** Presses and releases a key, holding it long enough for the game loop to see it. */
  public static void press(int key) throws InterruptedException
  {
    RaceCanvas.instance.keyPressed(key);
    // The game loop reads keys once per frame, so a key must stay down for a few frames.
    Thread.sleep(150);
    RaceCanvas.instance.keyReleased(key);
    Thread.sleep(50);
  }

  /** Steps the main menu left or right to page. */
  public static void toPage(int page) throws InterruptedException
  {
    // At most ten steps, so an unreachable page fails instead of looping forever.
    for (int n = 0; (n < 10) && (RaceCanvas.menuIndex != page); n++)
      press(RaceCanvas.menuIndex < page ? RIGHT : LEFT);
    if (RaceCanvas.menuIndex != page) throw new AssertionError("page " + page + " not reached");
  }

  /** From the menu's page 0, opens the track list and starts a race on track. */
  public static void race(int track) throws Exception
  {
    toPage(0);
    press(SELECT);
    while (RaceCanvas.trackIndex < track)
      press(RIGHT);
    press(SELECT);
    waitForScreen(3);
  }

  /** Leaves the race through its quit menu, back to the main menu. */
  public static void quitRace() throws Exception
  {
    press(SOFT_RIGHT);
    press(SOFT_LEFT);
    waitForScreen(2);
  }

  /** Waits until the canvas shows screen state, with no screen change pending. */
  public static void waitForScreen(int state) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 15000;
    // A screen change is still pending while stateTransition is not 0.
    while ((RaceCanvas.instance.screenState != state) || (RaceCanvas.instance.stateTransition != 0)) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("screen " + state + " expected, screen " + RaceCanvas.instance.screenState + " shown");
      Thread.sleep(10);
    }
    // two more frames, so the new screen is entered and drawn
    Thread.sleep(100);
  }
}
