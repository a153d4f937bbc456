/*
 * Runs a driving game as a state machine of eight screens (1 to 8), each with its own enter,
 * leave, update and draw methods, which switch statements dispatch on screenState. The run loop
 * measures the frame time into frameDelta, calls updateScreen, then repaints. When an update
 * returns a non-zero state, updateScreen calls the old screen's leave method, stores the new state
 * and sets stateTransition; the next frame runs the matching enter method, and paint draws nothing
 * while that flag is set. Key handlers latch static booleans that updates read and consume with
 * clearKeys. Sprites come from the archive resource "/o" through loadSprites into a shared static
 * array, with a progress bar repainted during loading, and the race track is parsed from a level
 * byte stream through the resourceBytes/resourcePos cursor.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class RaceCanvas extends GameCanvas
  implements Runnable {
  /**
   * Held so run can call destroyApp once the loop ends.
   */
  public static EdgeRally midlet;
  /**
   * The run loop continues while this is non-null; stopGame clears it, so the loop exits after the
   * current frame.
   */
  public volatile Thread gameThread = null;
  /**
   * Selects which '/'-separated variant readText keeps inside "[...]" groups, and picks the digit
   * drawVersionLabel appends: 5 when 0, otherwise 6.
   */
  public byte pendingState;
  /**
   * Holds the pressed state passed with the most recent key event.
   */
  public static boolean anyKey;
  public static boolean keyUp;
  public static boolean keyDown;
  public static boolean keyLeft;
  public static boolean keyRight;
  public static boolean keySelect;
  public static boolean softLeft;
  public static boolean softRight;
  /**
   * Read by updateMainMenu as alternatives to keyUp and keyDown, and reset by clearKeys.
   */
  public static boolean keyUpAlt;
  public static boolean keyDownAlt;
  public static boolean keyGameA;
  public static boolean keyPound;
  public static boolean inputEnabled = true;
  /**
   * Start time of the previous frame, in milliseconds, from which run derives frameDelta.
   */
  public static long lastFrameTime;
  /**
   * Reset when a screen starts or a stage changes; isKeyIdle, drawTrackSelect and updateResult
   * measure elapsed time from it.
   */
  public static long stateStartTime;
  public static long lastScreenTime;
  /**
   * Frame time in 1/1024 s units, clamped to 32..127 by run; movement and timers scale by it.
   */
  public static int frameDelta;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * The drawing panel is 118 pixels wide and 118 high, or 76 high during a race, centred in the
   * screen; paint clips drawing to it.
   */
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;
  public static int centerX;
  public static int centerY;
  public static RaceCanvas instance;
  /**
   * Progress bar state: progressValue counts up to progressMax while progressShown is set, and
   * hideProgress writes 127 as a marker for paint.
   */
  public static boolean progressShown;
  public static int progressValue;
  public static int progressMax;
  public static int barX;
  public static int barY;
  public static int barWidth;
  public static int barHeight;
  /**
   * True while the in-race quit question is shown; updateRace then waits for a soft key.
   */
  public static boolean showingRaceMenu;
  /**
   * True while the race is paused by the pound key or by showNotify.
   */
  public static boolean showPauseMenu;
  /**
   * Forces drawRace to draw one full frame while an overlay is up; otherwise drawRace draws
   * nothing under an overlay and the last frame stays on screen.
   */
  public static boolean needsRedraw;
  /**
   * Makes the next paint clear the whole screen to black first.
   */
  public static boolean repaintNeeded = false;
  public static boolean alphaBlendSupported = false;
  /**
   * Starts at 7, so the constructor enters the splash screen.
   */
  public byte screenState = 7;
  /**
   * Non-zero means the enter method for screenState has not run yet.
   */
  public byte stateTransition;
  public static boolean paused = false;
  /**
   * A timed HUD notice: requestKind picks the graphic drawHud shows, requestTime is its length and
   * requestElapsed its age in frameDelta units, requestVisible is the current blink phase, and
   * requestFlag turns blinking on.
   */
  public static int requestKind;
  public static int requestElapsed;
  public static int requestTime;
  public static boolean requestVisible;
  public static boolean requestFlag;
  /**
   * Shown by drawHud through digitFont when the player mode is 2 and requestKind is 3, and by
   * drawResult as the heading.
   */
  public static String titleText;
  /**
   * pickSource 0 takes the row pickIndex from goldMessages, 1 from winMessages.
   */
  public static int pickSource;
  public static int pickIndex;
  /**
   * Scratch buffer readName appends resource names to; each caller empties it after looking the
   * name up.
   */
  public static StringBuffer stringBuf = new StringBuffer(32);
  /**
   * Row of the new record returned by GameData.enterRecord; 3 means no row is highlighted and the
   * menu opens on page 0.
   */
  public static byte recordRow;
  /**
   * Credits animation state: star positions for the 20 stars, three phase counters, and starIndex,
   * which also sets the angle of the first bar.
   */
  public int[] starX;
  public int[] starY;
  public int starPhaseA;
  public int starPhaseB;
  public int starPhaseC;
  public int starIndex;
  public static int raceTime;
  public static Track track;
  public static RaceState player;
  public static Car[] opponents;
  public static boolean soundEnabled;
  public static ItemList sounds;
  public static boolean vibrateEnabled = true;
  public static TextBox digitFont;
  public static TextBox medalBox;
  public static Sprite hudSprite;
  public static Sprite panelSprite;
  public static Sprite subSprite;
  public static Sprite labelSprite;
  public static Sprite roadSprite;
  public static Sprite pipSprite;
  public static Sprite bannerSprite;
  public static Sprite slotSprite;
  public static Sprite wheelSprite;
  public static Sprite handSprite;
  public static Sprite cleanerSprite;
  public static short menuIndex;
  public static short trackIndex;
  /**
   * arrowOffset moves the horizontal menu arrows and arrowBob the vertical ones; both cycle 0..3
   * and arrowFlip chooses which is animated.
   */
  public short arrowOffset;
  public short arrowBob;
  public boolean arrowFlip;
  /**
   * Turn hint 1..7 drawn by drawHintIcon; 0 draws nothing.
   */
  public byte hintIcon;
  /**
   * Shared stage counter: on the result screen 0, 1 and 2 are message stages; in a race 1 slides
   * the banner in, 2 slides it out and 0 hides it.
   */
  public byte countStage;
  /**
   * Banner y position in 1/256 pixel units; -4352 is -17 << 8, which puts the 17-pixel-high banner
   * just above the top.
   */
  public int slideY;
  /**
   * Rows for results 3, 2 and 1, indexed as 3 - result by setMedalColor.
   */
  public short[][] medalColors = { 
    { 255, 255, 32 }, { 220, 220, 220 }, { 255, 122, 32 } };
  /**
   * Hint indexes into raceHints; -1 means none queued or shown.
   */
  public static short nextHint;
  public static short currentHint;
  /**
   * Slot n holds archive entry n, and names in GameData.levelNames use the same index.
   */
  public static Sprite[] sprites = new Sprite[GameData.levelNames.length];
  /**
   * Marks the entries the next loadSprites call must load; releaseSprites clears every mark.
   */
  public static boolean[] spriteLoaded = new boolean[GameData.levelNames.length];
  /**
   * Level data and read cursor shared by readName, readShort, readByte, loadSprites and loadTrack.
   */
  public byte[] resourceBytes;
  public int resourcePos;
  /**
   * 32 x 32 tile that tileFill refills with one colour on each call.
   */
  public static Sprite scratchSprite = new Sprite(32, 32);
  /**
   * End offsets of each credits line within creditsText, as readText returns them.
   */
  public int[] textBreaks;
  public String creditsText;
  /**
   * Angle step between consecutive bars in drawCredits.
   */
  public static final int starStep = Track.angleRange / 50;
  public boolean creditsActive;
  public Sprite starSprite;
  public int creditsY;
  /**
   * Flipped each credits update so the text scrolls one pixel every second frame.
   */
  public boolean stepToggle;
  /**
   * Height in pixels of the whole credits text, used to tell when it has scrolled out.
   */
  public int creditsHeight;
  public short creditsStart;
  public short creditsEnd;
  public int cameraDepth = 96;

  /**
   * The platform calls this when the canvas is hidden: keys are cleared so none stays latched,
   * paused stops the run loop from updating, and the next paint clears the screen.
   */
  protected final void hideNotify()
  {
    clearKeys();
    paused = true;
    repaintNeeded = true;
  }

  /**
   * Returning during a race with no quit question shows the pause overlay, so the race does not
   * resume without a key press.
   */
  protected final void showNotify()
  {
    clearKeys();
    paused = false;
    repaintNeeded = true;
    if ((screenState == 3) && (!showingRaceMenu)) {
      showPauseMenu = true;
      needsRedraw = true;
    }
  }

  /**
   * Recomputes the layout from the new size with the same formulas as the constructor; panel
   * height depends on whether a race is running.
   */
  protected void sizeChanged(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
    panelWidth = 118;
    if (screenState == 3) {
      panelHeight = 76; } else {
      panelHeight = 118;
    }panelX = (screenWidth - panelWidth >> 1);
    // Subtraction binds tighter than the shift, so this is (screenWidth - panelWidth) / 2; for
    // width 240 it gives (240 - 118) >> 1 = 61.
    panelY = (screenHeight - panelHeight >> 1);
    centerX = (panelX + (panelWidth >> 1));
    centerY = (panelY + (panelHeight >> 1));
    barWidth = (panelWidth - 16);
    barHeight = 2;
    barX = (centerX - (barWidth >> 1));

    // On 208-pixel screens the bar is placed at 180 - 2 - 2 = 176; for other heights barY keeps
    // its previous value.
    if (screenHeight == 208)
      barY = (180 - barHeight - 2);
  }

  /**
   * The constructor sets up the 118-pixel layout, loads settings and enters the splash screen at
   * once, so splash sprites load before startGame.
   */
  public RaceCanvas(EdgeRally app)
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);
    midlet = app;
    lastFrameTime = System.currentTimeMillis();
    screenWidth = getWidth();
    screenHeight = getHeight();
    panelWidth = 118;
    panelHeight = 118;
    panelX = (screenWidth - panelWidth >> 1);
    panelY = (screenHeight - panelHeight >> 1);
    centerX = (panelX + (panelWidth >> 1));
    centerY = (panelY + (panelHeight >> 1));
    progressShown = false;
    instance = this;
    barWidth = (panelWidth - 16);
    barHeight = 2;
    barX = (centerX - (barWidth >> 1));
    barY = (screenHeight - barHeight - 2);
    recordRow = 3;
    // Settings must be loaded before the flags below read them; a stored value of 0 means enabled.
    GameData.loadSettings();
    soundEnabled = (GameData.getSetting(GameData.SOUND_SETTING) == 0);
    vibrateEnabled = (GameData.getSetting(GameData.VIBRATE_SETTING) == 0);
    // Calls the enter method directly, so the run loop starts with stateTransition at 0 and the
    // splash already prepared.
    changeScreen(screenState);

    // Alpha blending is treated as available only when the display reports more than 16 alpha
    // levels.
    if (Display.getDisplay(app).numAlphaLevels() > 16)
      alphaBlendSupported = true;
  }

  /**
   * Starts the frame loop in run on a new thread.
   */
  public void startGame() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Only clears the reference; run sees null at its next check and then destroys the MIDlet.
   */
  public void stopGame() {
    gameThread = null;
  }

  /**
   * Shows the load bar, with steps - 1 meaning full. Each stepProgress moves it one step and stops at
   * that maximum.
   */
  public static void showProgress(int steps)
  {
    progressShown = true;
    progressValue = 0;
    progressMax = (steps - 1);
  }

  /**
   * Called from the game thread while loading; serviceRepaints makes the bar visible at once
   * instead of after the long load returns.
   */
  public static synchronized void stepProgress() {
    if (progressValue < progressMax)
      progressValue += 1;
    instance.repaint(0, 0, screenWidth, screenHeight);
    instance.serviceRepaints();
  }

  public static void hideProgress()
  {
    // 127 tells paint to clear the screen once after loading; paint then resets progressValue to
    // 0.
    progressValue = 127;
    progressShown = false;
  }

  /**
   * Synchronized like updateScreen, so the loop holds the canvas monitor while it runs.
   */
  public synchronized void run()
  {
    try
    {
      while (gameThread != null) {
        if (!paused) {
          long time;
          // Shifting by 10 and dividing by 1000 converts milliseconds to 1/1024 s units: 50 ms
          // gives 51200 / 1000 = 51.
          frameDelta = (int)((time = System.currentTimeMillis()) - lastFrameTime << 10) / 1000;
          // The clamp keeps motion steady after stalls (over about 124 ms) and on very fast frames
          // (under about 31 ms).
          if (frameDelta > 127) frameDelta = 127;
          if (frameDelta < 32) frameDelta = 32;

          lastFrameTime = time;

          updateScreen();

          repaint(0, 0, getWidth(), getHeight());

          serviceRepaints();

          // Time spent on update and paint this frame; the sleep pads each frame to at least 32
          // ms.
          time = System.currentTimeMillis() - lastFrameTime;

          int frameTime = 32;
          if (time < frameTime) {
            Thread.sleep(frameTime - time);
          }

          Thread.yield();
        } }
    }
    catch (InterruptedException e) {
      System.out.println(e.toString());
    }
    // Reached after stopGame or an interrupt; the application is shut down from here.
    midlet.destroyApp(true);
  }

  /**
   * Returns true when select or a soft key is held, or when more than the given seconds have
   * passed since stateStartTime; screens use it to move on after a delay or at once on a key.
   * Example: isKeyIdle(4) turns true 4001 ms after the screen started.
   */
  public boolean isKeyIdle(int seconds)
  {
    if ((!keySelect) && (!softLeft) && (!softRight) && (System.currentTimeMillis() - stateStartTime <= seconds * 1000))
    {
      return false;
    }return true;
  }

  public void setKeyState(int keyCode, boolean pressed)
  {
    anyKey = pressed;
    // Raw codes are checked first and return early: -6 and -7 are the soft keys on common
    // handsets.
    switch (keyCode) {
    case -7:
      softRight = pressed; return;
    case -6:
      softLeft = pressed; return;
    case KEY_POUND:
      keyPound = pressed; return;
    }
    // Codes that are not soft keys or pound are mapped to game actions; codes with no handled
    // action change nothing but anyKey.
    switch (getGameAction(keyCode)) {
    case UP:
      keyUp = pressed; break;
    case LEFT:
      keyLeft = pressed; break;
    case RIGHT:
      keyRight = pressed; break;
    case DOWN:
      keyDown = pressed; break;
    case FIRE:
      keySelect = pressed; break;
    case GAME_A:
      keyGameA = pressed; break;
    }
  }

  /**
   * Clearing first leaves only the latest key latched, even if an earlier one was never released.
   */
  protected void keyPressed(int keyCode) { clearKeys();
    setKeyState(keyCode, true); }

  protected void keyReleased(int keyCode)
  {
    // While inputEnabled is false (set by enterMainMenu), releases are ignored. A press then
    // stays latched until the screen's update consumes it with clearKeys.
    if (inputEnabled) {
      clearKeys();
      setKeyState(keyCode, false);
    }
  }

  public static void clearKeys() {
    anyKey = false;
    keyUp = false;
    keyDown = false;
    keyLeft = false;
    keyRight = false;
    keySelect = false;
    softLeft = false;
    softRight = false;
    keyUpAlt = false;
    keyDownAlt = false;
    keyGameA = false;
    keyPound = false;
  }

  /**
   * Runs the enter method for a state; callers set screenState beforehand.
   */
  public void changeScreen(int state)
  {
    switch (state) {
    case 1:
      enterTitle(); break;
    case 2:
      enterMainMenu(); break;
    case 3:
      enterRace(); break;
    case 4:
      enterRaceLost(); break;
    case 5:
      enterResult(); break;
    case 6:
      // Intro with no language chosen goes to the language list instead, and
      // ensureLanguageSelected sets language 1 so pick can index the text tables while the list is
      // shown.
      if (GameData.settings[GameData.LANGUAGE_SETTING] == 0) { screenState = 8;
        ensureLanguageSelected(); } else {
        enterIntro();
      }
      break;
    case 7:
      enterSplash(); break;
    case 8:
      ensureLanguageSelected(); break;
    }
    // Keys pressed while the screen loaded are dropped, so they do not act on the new screen.
    lastScreenTime = System.currentTimeMillis();
    clearKeys();
  }

  public void leaveScreen(int state) {
    switch (state) {
    case 1:
      leaveTitle(); break;
    case 2:
      leaveMainMenu(); break;
    case 3:
      leaveRace(); break;
    case 4:
      leaveRaceLost(); break;
    case 5:
      leaveResult(); break;
    case 6:
      leaveIntro(); break;
    case 7:
      leaveSplash(); break;
    case 8:
      leaveLanguageList(); break;
    }
  }

  /**
   * Draws the current screen clipped to the panel, then the load bar on top of it if one is shown.
   */
  public void paint(Graphics graphics)
  {
    // Set by hideNotify and showNotify so a returning display starts from a black screen.
    if (repaintNeeded) { repaintNeeded = false;
      fillScreen(graphics, 0, 0, 0);
    }
    // Small font first, replaced by the large font when the screen is wider than 128 pixels.
    graphics.setFont(GameData.smallFont);

    if (screenWidth <= 128)
      graphics.setFont(GameData.smallFont);
    else {
      graphics.setFont(GameData.largeFont);
    }
    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
    // Nothing is drawn while the enter method is pending, because the screen's sprites may not be
    // loaded yet.
    if (stateTransition == 0)
      switch (screenState) {
      case 1:
        drawTitle(graphics); break;
      case 2:
        drawMainMenu(graphics); break;
      case 3:
        drawRace(graphics); break;
      case 4:
        drawRaceLost(graphics); break;
      case 5:
        drawResult(graphics); break;
      case 6:
        drawIntro(graphics); break;
      case 7:
        drawSplash(graphics); break;
      case 8:
        drawLanguageList(graphics); break;
      }
    // The bar is filled blue and outlined, then a black strip grows over it from the left.
    // Example: barWidth 102, progressMax 17, progressValue 9 gives 9 * 101 / 17 = 53 pixels.
    if (progressShown) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(32, 32, 255);
      graphics.fillRect(barX, barY, barWidth, barHeight);
      graphics.drawRect(barX, barY, barWidth, barHeight);
      graphics.setColor(0);
      graphics.fillRect(barX + 1, barY + 1, progressValue * (barWidth - 1) / progressMax, barHeight - 1);

      graphics.setClip(panelX, panelY, panelWidth, panelHeight);
    } else if (progressValue == 127) {
      progressValue = 0;

      fillScreen(graphics, 0, 0, 0);
    }
  }

  /**
   * Either finishes a pending transition or updates the current screen. Example: updateSplash
   * returns 1, so leaveSplash runs and screenState becomes 1 this frame; the next frame calls
   * enterTitle and clears stateTransition.
   */
  public synchronized void updateScreen()
  {
    if (stateTransition != 0) {
      changeScreen(screenState);

      stateTransition = 0; } else {
      byte next = 0;

      switch (screenState) {
      case 1:
        next = updateTitle(); break;
      case 2:
        next = updateMainMenu(); break;
      case 3:
        next = updateRace(); break;
      case 4:
        next = updateRaceLost(); break;
      case 5:
        next = updateResult(); break;
      case 6:
        next = updateIntro(); break;
      case 7:
        next = updateSplash(); break;
      case 8:
        next = updateLanguageList(); break;
      }
      // Zero means stay on the current screen.
      if (next != 0) {
        stateTransition = 1;
        leaveScreen(screenState);

        screenState = next;
      }
    }

    // Soft keys are consumed every frame, so one press acts once even when its release is ignored.
    softLeft = false;
    softRight = false;
  }

  /**
   * Each enter method follows the same order: mark the archive entries it needs, load them, hide
   * the bar, then keep references to the loaded sprites.
   */
  boolean enterSplash()
  {
    spriteLoaded[15] = true;

    loadSprites(null, 0);

    hideProgress();

    panelSprite = sprites[15];

    stateStartTime = System.currentTimeMillis();

    return true;
  }

  void leaveSplash()
  {
    releaseSprites();

    panelSprite = null; }

  void drawSplash(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    fillScreen(graphics, 255, 255, 255);
    panelSprite.draw(graphics, 0, 0, centerX - (panelSprite.width >> 1), centerY - (panelSprite.height >> 1), panelSprite.width, panelSprite.height, 0); }

  byte updateSplash()
  {
    // Moves to the title after 4 seconds or on select or a soft key.
    if (isKeyIdle(4)) {
      clearKeys();

      return 1;
    }

    return 0; }

  boolean enterTitle()
  {
    spriteLoaded[23] = true;
    spriteLoaded[27] = true;
    loadSprites(null, 0);
    hideProgress();
    panelSprite = sprites[23];
    hudSprite = sprites[27];
    stateStartTime = System.currentTimeMillis();

    // The sound list is built once here and kept across screens; later screens start and stop
    // entries by the first element of each pair.
    sounds = new ItemList();
    sounds.put(GameData.goSound[0], GameData.goSound[1]);

    sounds.put(GameData.startSound[0], GameData.startSound[1]);
    sounds.put(GameData.crashSound[0], GameData.crashSound[1]);
    sounds.put(GameData.resultSound[0], GameData.resultSound[1]);
    sounds.put(GameData.lostSound[0], GameData.lostSound[1]);
    sounds.put(GameData.menuMusic[0], GameData.menuMusic[1]);
    sounds.put(GameData.lapSound[0], GameData.lapSound[1]);
    sounds.put(GameData.offRoadSound[0], GameData.offRoadSound[1]);

    return true;
  }

  void leaveTitle() {
    releaseSprites();
    panelSprite = null;
    hudSprite = null;
  }

  void drawTitle(Graphics graphics)
  {
    // The two hudSprite copies sit side by side, one ending at centerX and one starting there,
    // with the panel sprite below them.
    int y = centerY - (hudSprite.height >> 1) - 1;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    fillScreen(graphics, 255, 255, 255);
    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
    // Transform 0 here and 2 for the right copy below.
    hudSprite.draw(graphics, 0, 0, centerX - hudSprite.width, y - 4, hudSprite.width, hudSprite.height, 0);

    hudSprite.draw(graphics, 0, 0, centerX, y - 4, hudSprite.width, hudSprite.height, 2);

    panelSprite.draw(graphics, 0, 0, centerX - (panelSprite.width >> 1), y + hudSprite.height, panelSprite.width, panelSprite.height, 0); }

  /**
   * Title leads to state 6, the intro, or the language list when no language is set.
   */
  byte updateTitle()
  {
    if (isKeyIdle(4)) {
      clearKeys();

      return 6;
    }

    return 0; }

  boolean enterIntro()
  {
    spriteLoaded[4] = true;
    spriteLoaded[16] = true;
    loadSprites(null, 0);
    hideProgress();
    subSprite = sprites[4];
    labelSprite = sprites[16];
    stateStartTime = System.currentTimeMillis();
    if (soundEnabled) {
      sounds.put(GameData.menuMusic[0], -1);
    }

    return true;
  }

  void leaveIntro()
  {
    releaseSprites();
  }

  /**
   * Label and sub sprite are stacked and centred together; when trackIndex is 10 the label is
   * placed at the panel top instead.
   */
  void drawIntro(Graphics graphics) {
    int total = labelSprite.height + subSprite.height;

    if (trackIndex != 10) {
      labelSprite.draw(graphics, 0, 0, centerX - (labelSprite.width >> 1), centerY - (total >> 1), labelSprite.width, labelSprite.height, 0);
    }
    else {
      labelSprite.draw(graphics, 0, 0, centerX - (labelSprite.width >> 1), panelY + 2, labelSprite.width, labelSprite.height, 0);
    }

    subSprite.draw(graphics, 0, 0, centerX - (subSprite.width >> 1), centerY - (total >> 1) + labelSprite.height, subSprite.width, subSprite.height, 0); }

  /**
   * Intro leads to the main menu after 4 seconds or on a key.
   */
  byte updateIntro()
  {
    if (isKeyIdle(4)) {
      clearKeys();

      return 2;
    }

    return 0; }

  /**
   * Sets up the win screen for the stored selection: background by track pair, record entry,
   * message choice, medal colour, then saves settings.
   */
  boolean enterResult()
  {
    byte selection = GameData.getSetting(GameData.SELECT_SETTING);
    // Background per track pair: selection >> 1 maps tracks 0..5 to 0..2.
    int[] backgrounds = { 11, 10, 9 };
    spriteLoaded[backgrounds[(selection >> 1)]] = true;
    spriteLoaded[3] = true;
    spriteLoaded[13] = true;
    loadSprites(null, 0);
    hideProgress();
    panelSprite = sprites[backgrounds[(selection >> 1)]];
    hudSprite = sprites[3];
    pipSprite = sprites[13];
    // Stores the race time as a record; the row returned is highlighted later on the records page.
    recordRow = (byte)GameData.enterRecord(raceTime);

    // A result of 3 takes a gold message; any other result takes a win message.
    switch (RaceState.resultFor(selection, raceTime))
    {
    case 3:
      pickIndex = GameData.random() % pick(GameData.goldMessages).length;
      pickSource = 0;
      break;
    default:
      pickIndex = GameData.random() % pick(GameData.winMessages).length;
      pickSource = 1;
    }

    // A single-glyph text box cut from hudSprite, drawn as the medal and recoloured by
    // setMedalColor.
    medalBox = new TextBox(new Sprite(sprites[3], 16, 15, 21, 20), "0", 255, 255, 1, 1);

    setMedalColor(RaceState.resultFor(selection, raceTime));

    stepProgress();
    stateStartTime = System.currentTimeMillis();
    // When the best slot of each of tracks 0..3 rates 3, writes 1 to the settings at unlockBase +
    // 4 and unlockBase + 5 before saving.
    if ((RaceState.resultFor(0, GameData.getSlot(0, 0)) == 3) && (RaceState.resultFor(1, GameData.getSlot(0, 1)) == 3) && (RaceState.resultFor(2, GameData.getSlot(0, 2)) == 3) && (RaceState.resultFor(3, GameData.getSlot(0, 3)) == 3))
    {
      GameData.setSetting(1, 
        GameData.unlockBase + 4);
      GameData.setSetting(1, GameData.unlockBase + 5);
    }

    GameData.saveSettings();
    // Stage 0 shows the title and the win message; updateResult advances it.
    countStage = 0;
    if (soundEnabled) {
      sounds.put(GameData.resultSound[0], 0);
    }

    return true;
  }

  void leaveResult()
  {
    releaseSprites();
    medalBox.release();
    medalBox = null;
    if (soundEnabled)
      sounds.remove(GameData.resultSound[0]); 
  }

  /**
   * The clip is restored to the panel afterwards, so callers keep drawing clipped as paint
   * expects.
   */
  void fillScreen(Graphics graphics, int red, int green, int blue) { graphics.setColor(red, green, blue);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setClip(panelX, panelY, panelWidth, panelHeight); }

  /**
   * Covers a rectangle with a colour at the given alpha by tiling scratchSprite, with the clip set
   * to the rectangle so the last row and column are cut to fit; the caller's clip is restored at
   * the end.
   */
  static void tileFill(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue, int alpha)
  {
    // Packs ARGB: alpha 127 with black gives 0x7F000000.
    int color = alpha << 24 | red << 16 | green << 8 | blue;

    for (int n = 0; n < scratchSprite.pixels.length; n++)
    {
      scratchSprite.pixels[n] = color;
    }

    scratchSprite.image = null;

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(x, y, width, height);

    // Example: a 118-pixel width needs four 32-pixel columns, the last cut to 22 pixels by the
    // clip.
    for (int tileY = y; tileY < y + height; tileY += scratchSprite.height) {
      for (int tileX = x; tileX < x + width; tileX += scratchSprite.width) {
        scratchSprite.draw(graphics, 0, 0, tileX, tileY, scratchSprite.width, scratchSprite.height, 0);
      }
    }

    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Layers: checkerboard, background sprite without its top and bottom rows, a half-dark overlay,
   * then either the medal or a pip frame.
   */
  void drawResultBase(Graphics graphics, boolean showCount) {
    int top = centerY - (panelSprite.height >> 1);

    drawCheckerboard(graphics);
    panelSprite.draw(graphics, 0, 1, centerX - (panelSprite.width >> 1), top + 1, panelSprite.width, panelSprite.height - 2, 0);

    tileFill(graphics, panelX, panelY, panelWidth, panelHeight, 0, 0, 0, 127);

    // drawResult always passes true, so only drawRaceLost reaches the pip branch.
    if ((countStage != 0) || (showCount)) {
      medalBox.draw(graphics, "0", centerX - 8, top - 20);
    } else {
      int y = panelY + 18;
      // Draws the middle third of pipSprite, starting at height / 3.
      pipSprite.draw(graphics, 0, pipSprite.height / 3, centerX - (pipSprite.width >> 1), y, pipSprite.width, pipSprite.height / 3, 0);
    }
  }

  void drawResult(Graphics graphics)
  {
    // offsets[0] is the title row and offsets[1..3] the three message rows, relative to panelY.
    int[] offsets = { 96, 42, 56, 70 };

    drawResultBase(graphics, true);

    // Stage 0 shows the heading and chosen message; later stages show how many golds are still
    // missing.
    if (countStage == 0) {
      drawShadowText(graphics, titleText, centerX - (graphics.getFont().stringWidth(titleText) >> 1), panelY + offsets[0], 255, 255, 0);

      String[] lines;
      if (pickSource == 0) lines = pick(GameData.goldMessages)[pickIndex]; else {
        lines = pick(GameData.winMessages)[pickIndex];
      }

      for (int n = 0; n < lines.length; n++) {
        drawShadowText(graphics, lines[n], centerX - (graphics.getFont().stringWidth(lines[n]) >> 1), panelY + offsets[(1 + n)], 255, 255, 255);
      }
    }
    else
    {
      // With fewer than four golds the count still missing leads the first line. Example: one gold
      // gives "3 " plus the first line.
      if (RaceState.goldCount() < 4) {
        // goldToGoMessages is used when exactly one gold is missing, goldsToGoMessages otherwise.
        String[] lines = RaceState.goldCount() == 3 ? pick(GameData.goldToGoMessages) : pick(GameData.goldsToGoMessages);
        String first = "" + (4 - RaceState.goldCount()) + " " + lines[0];

        drawShadowText(graphics, first, centerX - (graphics.getFont().stringWidth(first) >> 1), panelY + offsets[1], 255, 255, 255);

        drawShadowText(graphics, lines[1], centerX - (graphics.getFont().stringWidth(lines[1]) >> 1), panelY + offsets[2], 255, 255, 255);

        drawShadowText(graphics, lines[2], centerX - (graphics.getFont().stringWidth(lines[2]) >> 1), panelY + offsets[3], 255, 255, 255);
      }
      else
      {
        drawShadowText(graphics, pick(GameData.tracksOpenMessages)[0], centerX - (graphics.getFont().stringWidth(pick(GameData.tracksOpenMessages)[0]) >> 1), panelY + offsets[1], 255, 255, 255);

        drawShadowText(graphics, pick(GameData.tracksOpenMessages)[1], centerX - (graphics.getFont().stringWidth(pick(GameData.tracksOpenMessages)[1]) >> 1), panelY + offsets[2], 255, 255, 255);

        drawShadowText(graphics, pick(GameData.tracksOpenMessages)[2], centerX - (graphics.getFont().stringWidth(pick(GameData.tracksOpenMessages)[2]) >> 1), panelY + offsets[3], 255, 255, 255); } 
    }
  }

  byte updateResult()
  {
    // Acts after 8 seconds or on a key, and restarts the timer so the next stage waits again.
    if (isKeyIdle(8)) {
      clearKeys();

      stateStartTime = System.currentTimeMillis();
      // More than four golds, or no gold on this track, goes straight to stage 2; otherwise the
      // stage advances by one and the medal colour is refreshed. Example: a new gold with two
      // golds in total shows stage 1, and the next timeout reaches stage 2.
      if ((RaceState.goldCount() > 4) || (RaceState.resultFor(GameData.getSetting(GameData.SELECT_SETTING), GameData.getSlot(0, GameData.getSetting(GameData.SELECT_SETTING))) != 3))
      {
        countStage = 2;
      } else {
        countStage = (byte)(countStage + 1);
        setMedalColor(RaceState.resultFor(GameData.getSetting(GameData.SELECT_SETTING), GameData.getSlot(0, GameData.getSetting(GameData.SELECT_SETTING))));
      }

      // Stage 2 returns to the main menu.
      if (countStage == 2) {
        return 2;
      }
    }

    return 0; }

  boolean enterRaceLost() {
    // Same background choice as enterResult, with entry 14 as the pip sprite.
    int[] backgrounds = { 11, 10, 9 };
    spriteLoaded[backgrounds[(GameData.getSetting(GameData.SELECT_SETTING) >> 1)]] = true;

    spriteLoaded[3] = true;
    spriteLoaded[14] = true;
    loadSprites(null, 0);
    hideProgress();
    panelSprite = sprites[backgrounds[(GameData.getSetting(GameData.SELECT_SETTING) >> 1)]];
    hudSprite = sprites[3];
    pipSprite = sprites[14];
    stateStartTime = System.currentTimeMillis();

    // Chooses the lost message at random once, so it stays the same while the screen is shown.
    pickIndex = (GameData.random() % pick(GameData.lostMessages).length);
    countStage = 0;
    if (soundEnabled) {
      sounds.put(GameData.lostSound[0], 0);
    }

    return true;
  }

  void leaveRaceLost()
  {
    releaseSprites();
    if (soundEnabled)
      sounds.remove(GameData.lostSound[0]); 
  }

  void drawRaceLost(Graphics graphics) {
    // Rows for up to three message lines; a longer message would run past the array.
    int[] offsets = { 42, 56, 70 };

    drawResultBase(graphics, false);

    String[] lines = pick(GameData.lostMessages)[pickIndex];

    for (int n = 0; n < lines.length; n++) {
      drawShadowText(graphics, lines[n], centerX - (graphics.getFont().stringWidth(lines[n]) >> 1), panelY + offsets[n], 255, 255, 255); } 
  }

  byte updateRaceLost() {
    if (isKeyIdle(8)) {
      clearKeys();

      return 2;
    }

    return 0; }

  boolean enterMainMenu()
  {
    // Released only by leaveMainMenu, so key releases are ignored for the whole menu.
    inputEnabled = false;
    spriteLoaded[3] = true;
    spriteLoaded[33] = true;
    spriteLoaded[4] = true;
    spriteLoaded[42] = true;
    spriteLoaded[22] = true;
    spriteLoaded[16] = true;
    spriteLoaded[38] = true;
    spriteLoaded[14] = true;
    loadSprites(null, 0);
    hudSprite = sprites[3];
    panelSprite = sprites[33];
    subSprite = sprites[4];
    roadSprite = sprites[42];
    pipSprite = sprites[22];
    labelSprite = sprites[16];
    bannerSprite = sprites[14];
    starSprite = sprites[38];

    initCredits();

    stepProgress();
    // Sets up the track preview inside the panel; the last value is a third of the screen height,
    // halved.
    Track.initView(panelX, panelY, panelWidth, panelHeight, screenHeight / 3 >> 1);

    medalBox = new TextBox(new Sprite(sprites[3], 16, 15, 21, 20), "0", 255, 255, 1, 1);

    stepProgress();

    StringBuffer buffer = new StringBuffer(512);
    // Help text is read per language from "/h0", "/h1" and so on, language setting minus 1.
    GameData.briefBreaks = readText("/h" + (GameData.settings[GameData.LANGUAGE_SETTING] - 1), buffer);

    GameData.briefText = buffer.toString();

    // A recordRow below 3 opens on the records page at the stored track; otherwise the menu
    // opens on page 0.
    if (recordRow < 3) {
      menuIndex = 1;
      trackIndex = GameData.getSetting(GameData.SELECT_SETTING);
    }
    else {
      menuIndex = 0;
      trackIndex = 0;
    }

    hideProgress();
    clearKeys();
    // Menu music restarts only if the current player is not already playing, so it carries on from
    // the intro without a gap.
    if ((soundEnabled) && (sounds.current.getState() != Player.STARTED)) {
      sounds.put(GameData.menuMusic[0], -1);
    }

    return true;
  }

  void leaveMainMenu()
  {
    // Releases everything enterMainMenu and initCredits set up.
    inputEnabled = true;
    releaseCredits();
    releaseSprites();
    GameData.briefBreaks = null;
    GameData.briefText = null;
    Track.releaseTrack();
    medalBox.release();
    medalBox = null;
    if (soundEnabled)
      sounds.remove(GameData.menuMusic[0]); 
  }

  // checkerboard of 12 pixel squares over the panel
  void drawCheckerboard(Graphics graphics) {
    int bottom = panelY + panelHeight;
    int shift;
    // When the width is not a multiple of 12, the columns start left of the panel so partial
    // squares split between both edges. Example: 118 leaves 10, so shift is -12 + 5 = -7.
    if ((shift = panelWidth - panelWidth / 12 * 12) != 0) shift = -12 + (shift >> 1);
    int y = panelY;
    int row = 0;
    while (y < bottom) {
      // Rows wholly above the top of the screen are skipped.
      if (y + 12 >= 0) {
        // The last row is cut to the panel bottom.
        int height = y + 12 < bottom ? 12 : bottom - y;
        // Each row starts on the opposite colour of the row above, giving the checker pattern.
        int parity = row & 1;
        for (int x = panelX + shift; x < panelX + panelWidth; x += 12) {
          if (parity == 0)
            graphics.setColor(0, 0, 0);
          else {
            graphics.setColor(128, 128, 128);
          }
          graphics.fillRect(x, y, 12, height);
          parity ^= 1;
        }
      }
      y += 12;
      row++;
    }
  }

  void drawMenuBackground(Graphics graphics)
  {
    // Draws the intro art, then a half-dark overlay; on page 0 and track select the overlay starts
    // below the label so the label stays bright.
    int red = 0;
    int green = 0;
    int blue = 0;
    drawIntro(graphics);
    int alpha = 127;
    if ((menuIndex == 0) || (menuIndex == 10)) {
      int top = centerY - (labelSprite.height + subSprite.height >> 1) + labelSprite.height;

      tileFill(graphics, panelX, top, panelWidth, panelY + panelHeight - top, red, green, blue, alpha);
    }
    else
    {
      tileFill(graphics, panelX, panelY, panelWidth, panelHeight, red, green, blue, alpha);
    }

    // Track select adds a road strip along the panel bottom, the sprite repeated every 2 pixels.
    if (menuIndex == 10)
    {
      for (int x = 0; x < panelWidth; x += 2)
        roadSprite.draw(graphics, 0, 0, panelX + x, panelY + panelHeight - 25, roadSprite.width, roadSprite.height, 0); 
    }
  }

  /**
   * Only the top third of the banner sprite is drawn, below the panel centre.
   */
  void drawBanner(Graphics graphics) { bannerSprite.draw(graphics, 0, 0, centerX - bannerSprite.width / 2, centerY, bannerSprite.width, bannerSprite.height / 3, 0); }

  /**
   * Slides the preview and the track text in over 384 ms, then shows the animated preview, name,
   * best time, arrows, status text and medal.
   */
  void drawTrackSelect(Graphics graphics) {
    // pipSprite holds three frames side by side, one per track pair (trackIndex >> 1); each is
    // drawn twice, the second with transform 2.
    int frameWidth = pipSprite.width / 3;
    int previewRight = panelX + panelWidth - (frameWidth << 1) - 5;
    int top = panelY + 40;
    int textCenter = panelX + previewRight >> 1;
    int textStart = -30;
    int previewStart = textStart + (previewRight - textCenter);
    int duration = 384;
    int result = RaceState.resultFor(trackIndex, GameData.getSlot(0, trackIndex));
    int elapsed;
    // Linear slide: at 192 ms the text is half way from x -30 to textCenter, and the preview half
    // way from previewStart to previewRight.
    if ((elapsed = (int)(System.currentTimeMillis() - stateStartTime)) > duration) elapsed = duration;
    int previewX = previewStart + (previewRight - previewStart) * elapsed / duration;
    int textX = textStart + (textCenter - textStart) * elapsed / duration;
    pipSprite.draw(graphics, (trackIndex >> 1) * frameWidth, 0, previewX, top, frameWidth, pipSprite.height, 0);

    pipSprite.draw(graphics, (trackIndex >> 1) * frameWidth, 0, previewX + frameWidth, top, frameWidth, pipSprite.height, 2);

    // Locked tracks are greyed out with a lock icon drawn from hudSprite.
    if (GameData.isLocked(trackIndex)) {
      tileFill(graphics, previewX, top, frameWidth << 1, pipSprite.height, 127, 127, 127, 127);
      hudSprite.draw(graphics, 37, 18, previewX + frameWidth - 7, top + (pipSprite.height - 8) / 2, 13, 17, 0);
    }

    Track.setViewport(previewX, top, frameWidth << 1, pipSprite.height, pipSprite.height);
    // Even tracks set Track.autoPlay; odd tracks clear it and set turnValue 20480 when turnRate is
    // 0.
    if ((trackIndex & 0x1) == 0)
      Track.autoPlay = true;
    else if (Track.turnRate == 0) {
      Track.turnValue = 20480; Track.autoPlay = false;
    }
    Track.spin(frameDelta, false, trackIndex, 1, 1);
    graphics.setClip(previewX, top, frameWidth << 1, pipSprite.height);
    Track.drawPreview(graphics);
    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
    graphics.setColor(255, 255, 255);
    graphics.drawRect(previewX - 1, top - 1, frameWidth << 1, pipSprite.height);
    int y = panelY + 40;
    String name = GameData.trackNames[trackIndex];
    drawShadowText(graphics, name, textX - (graphics.getFont().stringWidth(name) >> 1), y, 255, 255, 255);

    y += graphics.getFont().getHeight() + 2;
    String time = RaceState.formatTime(GameData.getSlot(0, trackIndex));
    // The best time is coloured by track pair, with pairs past 2 using the default colour.
    switch (trackIndex >> 1) {
    case 0:
      drawShadowText(graphics, time, textX - (graphics.getFont().stringWidth(time) >> 1), y, 192, 255, 192); break;
    case 1:
      drawShadowText(graphics, time, textX - (graphics.getFont().stringWidth(time) >> 1), y, 255, 200, 150); break;
    case 2:
      drawShadowText(graphics, time, textX - (graphics.getFont().stringWidth(time) >> 1), y, 32, 192, 255); break;
    default:
      drawShadowText(graphics, time, textX - (graphics.getFont().stringWidth(time) >> 1), y, 32, 255, 32);
    }

    y += graphics.getFont().getHeight() + 2;
    // Arrows are hidden at the first (0) and last (5) track.
    if (trackIndex != 0) {
      panelSprite.draw(graphics, 61, 2, textX - 15 - arrowBob, y, 5, 9, 2);
    }
    if (trackIndex != 5) {
      panelSprite.draw(graphics, 61, 2, textX + 10 + arrowBob, y, 5, 9, 0);
    }
    int statusY = panelY + panelHeight - 20;
    String status;
    // Result 0 on a locked track shows the third label with 4 - goldCount appended. It is then
    // treated as 3 so the medal box is still drawn.
    if (result == 0) {
      if (GameData.isLocked(trackIndex)) {
        status = pick(GameData.resultLabel)[2] + " " + (4 - RaceState.goldCount());
        result = 3;
      } else {
        status = pick(GameData.resultLabel)[1];
      }
    }
    else {
      status = pick(GameData.resultLabel)[0];
    }drawShadowText(graphics, status, textX - (graphics.getFont().stringWidth(status) >> 1), statusY, 255, 255, 255);

    // The medal is shown for a result, and on locked tracks with result forced to 3 above.
    int countY = panelY + panelHeight - 21;
    if ((result != 0) || (GameData.isLocked(trackIndex))) {
      setMedalColor(result);
      medalBox.draw(graphics, "0", previewX + frameWidth - 8, countY);
    }
  }

  void drawRecordsPage(Graphics graphics) {
    // Shows the first and last characters of the track name beside the three best times.
    String initials = "" + GameData.trackNames[trackIndex].charAt(0) + GameData.trackNames[trackIndex].charAt(GameData.trackNames[trackIndex].length() - 1);

    int right = panelX + panelWidth - 14;
    int halfWidth = graphics.getFont().stringWidth(initials) >> 1;
    panelSprite.draw(graphics, 0, 0, centerX - 29, panelY + 2, 58, 12, 0);
    int y = centerY - (graphics.getFont().getHeight() + 2) / 2;
    drawShadowText(graphics, initials, right + 5 - halfWidth, y, 192, 192, 192);

    if (trackIndex != 0) {
      panelSprite.draw(graphics, 61, 2, right + 1, y - 10 - arrowBob, 5, 9, 6);
    }
    if (trackIndex != 5) {
      panelSprite.draw(graphics, 61, 2, right + 1, y + graphics.getFont().getHeight() + 5 + arrowBob, 5, 9, 5);
    }
    int lineY = centerY - (graphics.getFont().getHeight() + 2) * 3 / 2 + 2;
    int x = panelX + 4;

    for (int row = 0; row < 3; row++) {
      String line;
      // Narrow screens put two spaces after the slash, wider ones one.
      if (screenWidth <= 128) {
        line = "" + (row + 1) + "/" + "  " + RaceState.formatTime(GameData.getSlot(row, trackIndex));
      } else {
        line = "" + (row + 1) + "/" + " " + RaceState.formatTime(GameData.getSlot(row, trackIndex));
      }

      // Highlights recordRow only on the track currently stored as selected.
      if ((row == recordRow) && (trackIndex == GameData.getSetting(GameData.SELECT_SETTING)))
        drawShadowText(graphics, line, x, lineY, 255, 255, 32);
      else {
        drawShadowText(graphics, line, x, lineY, 192, 192, 192);
      }
      lineY += graphics.getFont().getHeight() + 2;
    }
  }

  /**
   * Here trackIndex is the help page; each page shows four lines of the briefing.
   */
  void drawHelpPage(Graphics graphics) {
    int y = centerY - (graphics.getFont().getHeight() + 2) * 5 / 2;
    if (trackIndex != 0) {
      panelSprite.draw(graphics, 61, 2, centerX - 4, y - 7 - arrowBob, 5, 9, 6);
    }
    int end;
    if ((trackIndex << 2) + 4 >= GameData.briefBreaks.length) end = GameData.briefBreaks.length; else
      end = (trackIndex << 2) + 4;
    int line;
    int start = (line = trackIndex << 2) > 0 ? GameData.briefBreaks[line - 1] : 0;
    for (; line < end; line++)
    {
      String str = GameData.briefText.substring(start, GameData.briefBreaks[line]);
      start = GameData.briefBreaks[line];
      int x = centerX - (graphics.getFont().stringWidth(str) >> 1);
      // Lines ending in ':' are drawn as headings in a paler colour.
      if ((str.length() > 0) && (str.charAt(str.length() - 1) == ':'))
        drawShadowText(graphics, str, x, y, 230, 230, 255);
      else {
        drawShadowText(graphics, str, x, y, 192, 192, 192);
      }y += graphics.getFont().getHeight() + 2;
    }
    // A down arrow shows when lines remain after this page.
    if ((trackIndex << 2) + 4 < GameData.briefBreaks.length)
      panelSprite.draw(graphics, 61, 2, centerX - 4, y + 2 + arrowBob, 5, 9, 5); 
  }

  void drawVersionLabel(Graphics graphics) {
    // Appends 5 or 6 depending on pendingState.
    String str = pick(GameData.versionText) + (pendingState == 0 ? 5 : 6);

    drawShadowText(graphics, str, centerX - (graphics.getFont().stringWidth(str) >> 1), centerY - graphics.getFont().getHeight() / 2, 230, 230, 255); }

  void drawSoundPage(Graphics graphics) {
    // The sound and vibration pages use the same label with 5, and the current on or off text
    // below it.
    String label = pick(GameData.versionText);
    String str1 = label + 5;
    drawShadowText(graphics, str1, centerX - (graphics.getFont().stringWidth(str1) >> 1), centerY - graphics.getFont().getHeight() / 2, 230, 230, 255);

    String str2 = soundEnabled ? pick(GameData.onLabel) : pick(GameData.offLabel);
    drawShadowText(graphics, str2, centerX - (graphics.getFont().stringWidth(str2) >> 1), centerY - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight() + 2, 230, 230, 255); }

  void drawVibrationPage(Graphics graphics) {
    String label = pick(GameData.versionText);
    String str1 = label + 5;
    drawShadowText(graphics, str1, centerX - (graphics.getFont().stringWidth(str1) >> 1), centerY - graphics.getFont().getHeight() / 2, 230, 230, 255);

    String str2 = vibrateEnabled ? pick(GameData.onLabel) : pick(GameData.offLabel);
    drawShadowText(graphics, str2, centerX - (graphics.getFont().stringWidth(str2) >> 1), centerY - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight() + 2, 230, 230, 255); }

  void drawExitPage(Graphics graphics) {
    graphics.setColor(0);
    // The icon from hudSprite, then a black line and a one-pixel dot drawn over it.
    hudSprite.draw(graphics, 0, 17, centerX - 10, centerY - 9, 21, 18, 0);

    graphics.drawLine(centerX, centerY - 4, centerX, centerY + 3);
    graphics.drawLine(centerX, centerY + 5, centerX, centerY + 5);
  }

  void drawQuitQuestion(Graphics graphics) {
    // Two question lines above the centre, plus the soft key hints at the bottom corners, the
    // right one right-aligned.
    int y = centerY - (graphics.getFont().getHeight() + 2);
    drawShadowText(graphics, pick(GameData.titleLines), centerX - (graphics.getFont().stringWidth(pick(GameData.titleLines)) >> 1), y, 230, 230, 255);

    drawShadowText(graphics, pick(GameData.subtitleLines), centerX - (graphics.getFont().stringWidth(pick(GameData.subtitleLines)) >> 1), y + graphics.getFont().getHeight() + 2, 230, 230, 255);

    drawShadowText(graphics, pick(GameData.leftHint), panelX + 2, panelY + panelHeight - (graphics.getFont().getHeight() + 4), 230, 230, 255);

    drawShadowText(graphics, pick(GameData.rightHint), panelX + panelWidth - 2 - graphics.getFont().stringWidth(pick(GameData.rightHint)), panelY + panelHeight - (graphics.getFont().getHeight() + 4), 230, 230, 255); }

  void drawMainMenu(Graphics graphics)
  {
    // The whole screen is cleared every frame; credits take over the page entirely.
    fillScreen(graphics, 0, 0, 0);
    if (creditsActive) {
      drawCredits(graphics);
      return;
    }
    drawMenuBackground(graphics);
    // Pages 0..7 get a hint line with left and right arrows; pages 10 and 11 have none.
    if (menuIndex <= 7) {
      int y = panelY + panelHeight - graphics.getFont().getHeight() - 2;
      int halfWidth = graphics.getFont().stringWidth(pick(GameData.menuHints)[menuIndex]) >> 1;
      drawShadowText(graphics, pick(GameData.menuHints)[menuIndex], centerX - halfWidth, y, 255, 255, 255);
      // No left arrow on the first page and no right arrow on the last.
      if (menuIndex != 0) {
        panelSprite.draw(graphics, 61, 2, centerX - (halfWidth + 9) - arrowOffset, y + (graphics.getFont().getHeight() - 8) / 2, 5, 9, 2);
      }

      if (menuIndex != pick(GameData.menuHints).length - 1) {
        panelSprite.draw(graphics, 61, 2, centerX + (halfWidth + 4) + arrowOffset, y + (graphics.getFont().getHeight() - 8) / 2, 5, 9, 0);
      }
    }

    switch (menuIndex) {
    case 0:
      drawBanner(graphics); break;
    case 1:
      drawRecordsPage(graphics); break;
    case 2:
      drawHelpPage(graphics); break;
    case 3:
      drawLanguageList(graphics); break;
    case 4:
      drawVersionLabel(graphics); break;
    case 5:
      drawSoundPage(graphics); break;
    case 6:
      drawVibrationPage(graphics); break;
    case 7:
      drawExitPage(graphics); break;
    case 10:
      drawTrackSelect(graphics); break;
    case 11:
      drawQuitQuestion(graphics); break;
    }
  }

  /**
   * Handles one frame of menu input and returns 3 to start a race; every path ends with the keys
   * consumed.
   */
  byte updateMainMenu() {
    int changed = 0;
    if (creditsActive) {
      updateCredits();
      if ((keySelect) || (softLeft) || (softRight)) {
        clearKeys();
        creditsActive = false;
      }
      return 0;
    }

    // On track select left and right act as up and down, so they step through tracks instead of
    // pages.
    if (menuIndex == 10) {
      keyUp = keyLeft;
      keyDown = keyRight;
      keyRight = false;
      keyLeft = false;
    }

    // Left and right only turn pages 0..7; on pages 10 and 11 they just switch the arrow
    // animation.
    if ((keyLeft) || (softLeft))
    {
      if (menuIndex > 0) {
        arrowFlip = false;
        if (menuIndex <= 7) {
          changed = 1;
          menuIndex -= 1;
        } } } else if ((keyRight) || (softRight))
    {
      // The last page index is the hint count minus one.
      if (menuIndex < pick(GameData.menuHints).length - 1) {
        arrowFlip = false;
        if (menuIndex <= 7) {
          changed = 1;
          menuIndex += 1;
        } } } else if (menuIndex != 3)
    {
      // Up and down step trackIndex on every page but the language list, where updateLanguageList
      // reads them.
      if ((keyUp) || (keyUpAlt))
      {
        arrowFlip = true;
        trackIndex = (short)(trackIndex - 1);
      } else if ((keyDown) || (keyDownAlt))
      {
        arrowFlip = true;
        trackIndex = (short)(trackIndex + 1);
      }

    }

    // Only the lower bound is shared; each page clamps the upper bound below.
    if (trackIndex < 0) {
      trackIndex = 0;
    }

    // Animates horizontal arrows after a page change and vertical arrows after a track or page
    // step.
    if (!arrowFlip) {
      arrowOffset = (short)(arrowOffset + 1 & 3);
      arrowBob = 0;
    } else {
      arrowOffset = 0;
      arrowBob = (short)(arrowBob + 1 & 3);
    }
    // Page-specific handling after the shared navigation.
    switch (menuIndex) {
    case 0:
      if (keySelect) {
        menuIndex = 10;
        trackIndex = GameData.getSetting(GameData.SELECT_SETTING);
        changed = 1;
      }
      break;
    case 1:
      // Arriving on the records page starts at the stored track; six tracks allow indexes 0..5.
      if (changed == 1) {
        trackIndex = GameData.getSetting(GameData.SELECT_SETTING); }
      if (trackIndex >= 6) trackIndex = 5;
      break;
    case 2:
      if (changed == 1) {
        trackIndex = 0; }
      // Help pages run to (line count - 1) / 4. Example: 10 lines allow pages 0, 1 and 2.
      if (trackIndex >= (GameData.briefBreaks.length - 1) / 4) trackIndex = (short)((GameData.briefBreaks.length - 1) / 4);
      break;
    case 3:
      updateLanguageList();
      clearKeys();
      break;
    case 4:
      // Select on this page starts the credits; requestFlag makes drawCredits clear the screen
      // once.
      if (keySelect) {
        creditsActive = true;
        requestFlag = true;
      }
      break;
    case 5:
      // Sound can always be turned off, but turned on only while the current player is not
      // playing.
      if ((keySelect) && (
        (soundEnabled) || ((!soundEnabled) && (sounds.current.getState() != Player.STARTED)))) {
        soundEnabled = (!soundEnabled);
        if (soundEnabled)
          sounds.put(GameData.menuMusic[0], -1);
        else {
          sounds.remove(GameData.menuMusic[0]);
        }
        GameData.setSetting(soundEnabled ? 0 : 1, GameData.SOUND_SETTING);

        GameData.saveSettings();
      }
      break;
    case 6:
      if (keySelect) {
        vibrateEnabled = (!vibrateEnabled);
        GameData.setSetting(vibrateEnabled ? 0 : 1, GameData.VIBRATE_SETTING);

        GameData.saveSettings();
      }
      break;
    // Select on the exit page opens the quit question (11).
    case 7:
      if (keySelect)
        menuIndex = 11;
      break;
    case 10:
      if (trackIndex >= 6) trackIndex = 5;
      if (keySelect) {
        // Locked tracks ignore select. The choice is saved before returning 3 because enterRace
        // reads the track from SELECT_SETTING.
        if (!GameData.isLocked(trackIndex)) {
          GameData.setSetting(trackIndex, GameData.SELECT_SETTING);

          GameData.saveSettings();
          return 3;
        }
        break;
      }
      // Soft right leaves track select for page 0.
      if (softRight) {
        menuIndex = 0;
        changed = 1;
      }
      break;
    case 11:
      // Soft right cancels to the exit page; soft left stops the loop, which ends the application.
      if (softRight) {
        menuIndex = 7; break;
      }
      if (softLeft) stopGame();
      break;
    }
    // A page change restarts the slide-in timer used by drawTrackSelect.
    if (changed == 1) stateStartTime = System.currentTimeMillis();
    clearKeys();

    return 0;
  }

  public void initCredits()
  {
    StringBuffer buffer = new StringBuffer(256);
    // Credits text comes from "/c" through readText.
    textBreaks = readText("/c", buffer);

    creditsText = buffer.toString();

    // Two pixels plus one large-font line per text line.
    creditsHeight = (2 + GameData.largeFont.getHeight() * textBreaks.length);

    // 120 starts the text just below the 120-pixel credits box.
    creditsY = 120;

    starX = new int[20];
    starY = new int[20];

    creditsStart = 0;
    creditsEnd = 200;
  }

  public void releaseCredits() {
    starSprite.release();
    starSprite = null;
    starX = null;
    starY = null;
  }

  /**
   * Clamps the level to 0..255 and sets a yellow shade of that brightness.
   */
  public void fillShade(Graphics graphics, int level) {
    if (level < 0) level = 0;
    else if (level >= 255) level = 255;
    graphics.setColor(level, level, 0);
  }

  /**
   * Draws the credits box: dark blue fill, seven shaded bars on a sine wave, the stars, then the
   * scrolling text.
   */
  void drawCredits(Graphics graphics) {
    int top = centerY - 60;
    if (requestFlag) {
      requestFlag = false;

      fillScreen(graphics, 0, 0, 0);
    }

    graphics.setClip(panelX, top, panelWidth, 120);
    graphics.setColor(0, 0, 80);
    graphics.fillRect(panelX, top, panelWidth, 120);

    // Bar centres get shade 55 plus 28 per bar, with the lines above and below darker by 40 and
    // 80. Example: the first bar uses 55, 15 and 0 after clamping -25.
    int shade = 55;
    int angle = starIndex;
    for (int line = 0; line < 7; line++) {
      // Each bar's y is centerY plus sinTable[angle] * 58 >> 15, with angles starStep apart
      // starting from starIndex.
      int y = centerY + (Track.sinTable[angle] * 58 >> 15);
      angle = wrapAngle(angle + starStep);
      fillShade(graphics, shade - 80);
      graphics.drawLine(panelX, y - 2, panelX + panelWidth, y - 2);
      graphics.drawLine(panelX, y + 2, panelX + panelWidth, y + 2);
      fillShade(graphics, shade - 40);
      graphics.drawLine(panelX, y - 1, panelX + panelWidth, y - 1);
      graphics.drawLine(panelX, y + 1, panelX + panelWidth, y + 1);
      fillShade(graphics, shade);
      graphics.drawLine(panelX, y, panelX + panelWidth, y);

      shade += 28;
    }

    for (int star = 0; star < 20; star++)
      starSprite.draw(graphics, 0, 0, starX[star], starY[star], starSprite.width, starSprite.height, 0);

    // Text is drawn twice: black at the position, then coloured 2 pixels right and down.
    int textY = top + creditsY;
    graphics.setFont(GameData.largeFont);
    graphics.setColor(0);
    int start = 0;
    for (int line = 0; line < textBreaks.length; line++) {
      // Lines more than one line above the box are skipped, but start still advances past them.
      if (textY >= top - GameData.largeFont.getHeight()) {
        String str = creditsText.substring(start, textBreaks[line]);
        graphics.setColor(0);
        graphics.drawString(str, centerX - GameData.largeFont.stringWidth(str) / 2, textY, 0);
        if ((str.length() > 0) && (str.charAt(str.length() - 1) == ':')) graphics.setColor(127, 127, 255);
        else if (line == 0) graphics.setColor(255, 127, 127);
        else if (line < 3) graphics.setColor(192, 192, 192); else {
          graphics.setColor(255, 255, 255);
        }
        graphics.drawString(str, 2 + centerX - GameData.largeFont.stringWidth(str) / 2, 2 + textY, 0);
      }

      // Stops once the next line would start below the box.
      if ((textY += GameData.largeFont.getHeight()) >= top + 120) break;
      start = textBreaks[line];
    }
  }

  /**
   * Wraps by whole turns into 0..angleRange - 1, in either direction.
   */
  public int wrapAngle(int angle)
  {
    for (; angle >= Track.angleRange; angle -= Track.angleRange);
    for (; angle < 0; angle += Track.angleRange);
    return angle;
  }

  /**
   * Moves the stars and scrolls the text; always returns 0.
   */
  public byte updateCredits() {
    for (int star = 0; star < 20; star++) {
      // Spreads the 20 stars evenly: star/20 of angleRange in 1/32768 units, added to each phase
      // before wrapping.
      int offset = (star << 15) / 20 * Track.angleRange;
      int angleA = wrapAngle((starPhaseA << 15) + (offset << 1) >> 15);
      int angleB = wrapAngle((starPhaseB << 15) - offset >> 15);
      int angleC = wrapAngle((starPhaseB << 15) / 2 + (starPhaseC << 15) + offset >> 15);
      starX[star] = ((Track.cos(angleA) * 15 >> 15) * Track.sinTable[starIndex] + Track.cos(angleB) * 15 - Track.sinTable[angleC] * 25 >> 15) + centerX;

      int angleD = wrapAngle((starPhaseB << 15) * 3 / 2 + offset >> 15);
      int angleE = wrapAngle((starPhaseA << 15 << 2) / 3 + (offset << 1) >> 15);
      int angleF = wrapAngle((starPhaseA << 15) / 2 + (starIndex << 15) + offset >> 15);
      starY[star] = ((Track.cos(angleD) * 15 >> 15) * Track.sinTable[starPhaseC] - Track.sinTable[angleE] * 15 + Track.sinTable[angleF] * 5 >> 15) + centerY;
    }

    // Phases A and B grow without bound; only the wrapped sums index the tables.
    starPhaseA += 1;
    starPhaseB += 2;
    starPhaseC = wrapAngle(starPhaseC + 1);
    starIndex = wrapAngle(starIndex + 3);
    stepToggle = (!stepToggle);
    // Scrolls up one pixel every second frame and restarts at 120 once the text end is more than
    // 60 pixels above the box top.
    if (stepToggle) {
      creditsY -= 1;
      if (creditsY + creditsHeight < -60) creditsY = 120;
    }

    return 0;
  }

  public void enterRace()
  {
    // The race uses a 76-pixel panel in the upper part of the screen, leaving room below for hint
    // text. On a 208-pixel screen, centerY 104 gives panelY (104 - 38) >> 1 = 33 and a new centerY
    // of 71. leaveRace restores the 118-pixel layout.
    panelHeight = 76;
    panelY = (centerY - (panelHeight >> 1) >> 1);
    centerY = (panelY + (panelHeight >> 1));

    // These sprites are found by name in levelNames rather than by fixed index.
    String str1 = "Cockpit_down01";
    String str2 = "Cockpit_left01";
    String str3 = "Cockpit_up01";
    String str4 = "Cockpit_hands01";
    String str5 = "Cockpit_cleaner01";

    stepProgress();

    spriteLoaded[indexOfLevel(str1)] = true;
    spriteLoaded[indexOfLevel(str2)] = true;
    spriteLoaded[indexOfLevel(str3)] = true;
    spriteLoaded[indexOfLevel(str4)] = true;
    spriteLoaded[indexOfLevel(str5)] = true;
    spriteLoaded[3] = true;

    int gridSpriteA;
    int gridSpriteB;
    // Grid sprites depend on the track pair; pair 0 and pairs past 2 use 25 and 37.
    switch (GameData.getSetting(GameData.SELECT_SETTING) >> 1) {
    case 1:
      gridSpriteA = 21;
      gridSpriteB = 37;
      break;
    case 2:
      gridSpriteA = 26;
      gridSpriteB = 36;
      break;
    default:
      gridSpriteA = 25;
      gridSpriteB = 37;
    }

    spriteLoaded[gridSpriteA] = true;
    spriteLoaded[gridSpriteB] = true;
    spriteLoaded[14] = true;
    spriteLoaded[13] = true;

    spriteLoaded[40] = true;

    spriteLoaded[35] = true;
    spriteLoaded[39] = true;
    spriteLoaded[41] = true;

    spriteLoaded[43] = true;

    // Loads level "race1".."race3" for the track group together with its sprites. The 8 extra bar
    // steps cover the stepProgress calls later in this method.
    loadSprites("race" + ((GameData.getSetting(GameData.SELECT_SETTING) >> 1) + 1), 8);

    bannerSprite = sprites[indexOfLevel(str1)];
    slotSprite = sprites[indexOfLevel(str2)];
    wheelSprite = sprites[indexOfLevel(str3)];
    handSprite = sprites[indexOfLevel(str4)];
    cleanerSprite = sprites[indexOfLevel(str5)];

    hudSprite = sprites[3];

    // Each pair of selections shares one level file; the odd one loads it reversed.
    loadTrack((GameData.getSetting(GameData.SELECT_SETTING) & 0x1) == 1);

    // Level data is no longer needed once the track is parsed.
    resourceBytes = null;

    player = new RaceState(120, 180, 5, 1, (GameData.getSetting(GameData.SELECT_SETTING) & 0x1) == 1);

    player.dashBox = new TextBox(bannerSprite, null, 0, 0, 1, 1);
    player.pillarBox = new TextBox(slotSprite, null, 0, 0, 1, 1);
    player.roofBox = new TextBox(wheelSprite, null, 0, 0, 1, 1);
    player.handsBox = new TextBox(handSprite, null, 0, 0, 1, 3);
    player.wiperBox = new TextBox(cleanerSprite, null, 0, 0, 3, 1);
    player.handsBox.sprite.tint(255, 0, 0, 255, 255, 255);
    player.handsBox.sprite.tint(128, 128, 128, 0, 0, 0);

    stepProgress();

    // Picks at random which of sprites 13 and 14 each opponent gets, so the two cars swap looks
    // between races.
    int carSet = GameData.random() % 2;
    opponents = new Car[2];
    // Opponents start 50 units either side of the centre.
    int laneOffset = 50;
    opponents[0] = new Car(0, 110, -laneOffset);
    opponents[0].frames = new Sprite[4];
    track.fillSprites(opponents[0].frames, sprites[(carSet == 0 ? 14 : 13)], 0, 4);
    opponents[1] = new Car(0, 100, laneOffset);
    opponents[1].frames = new Sprite[4];
    track.fillSprites(opponents[1].frames, sprites[(carSet == 1 ? 14 : 13)], 0, 4);

    // Dust tint by track pair: pair 0 and 1 get their own colours, later pairs a light grey.
    int red;
    int green;
    int blue;
    switch (GameData.getSetting(GameData.SELECT_SETTING) >> 1) {
    case 0:
      red = 200;
      green = 153;
      blue = 20;
      break;
    case 1:
      red = 221;
      green = 187;
      blue = 119;
      break;
    default:
      red = 230;
      green = 230;
      blue = 230;
    }

    // Two dust variants cut from different hudSprite regions, each tinted and filled into four
    // frames.
    Car.dustSprites = new Sprite[2][4];
    Car.dustSprites[0][0] = new Sprite(hudSprite, 21, 13, 50, 23);
    Car.dustSprites[0][0].tint(red, green, blue, 255, 255, 255);
    track.fillSprites(Car.dustSprites[0], Car.dustSprites[0][0], 0, 4);

    Car.dustSprites[1][0] = new Sprite(hudSprite, 21, 13, 71, 23);
    Car.dustSprites[1][0].tint(red, green, blue, 255, 255, 255);
    track.fillSprites(Car.dustSprites[1], Car.dustSprites[1][0], 0, 4);

    track.gridSprites = new Sprite[2][4];
    track.fillSprites(track.gridSprites[0], sprites[gridSpriteA], 0, 4);
    track.fillSprites(track.gridSprites[1], sprites[gridSpriteB], 0, 4);

    stepProgress();

    // Two object layers of segmentCount + 3 entries each; maxObjects is the size of one layer.
    int segmentCount = track.segments.length;
    track.objKind = new byte[segmentCount + 3 << 1];
    track.objX = new int[segmentCount + 3 << 1];
    track.objY = new int[segmentCount + 3 << 1];
    track.objZ = new int[segmentCount + 3 << 1];
    track.objCount = 0;
    track.maxObjects = segmentCount + 3;

    int objIndex = 0;
    // Layer 0: one object per segment, kind 1 with last argument 0 on the three grid segments,
    // otherwise kind 0 with last argument 1.
    for (int segment = 0; segment < segmentCount; segment++) {
      int slot;
      for (slot = 0; slot < 3; slot++) if (segment == track.gridSlots[slot]) {
          track.addObject(0, objIndex++, 1, segment % track.segments.length, 0); break;
        }
      if (slot == 3)
        track.addObject(0, objIndex++, 0, segment % track.segments.length, 1);
    }
    objIndex = 0;
    // Layer 1 follows the same rule, but non-grid objects get half the segment length as last
    // argument.
    for (int segment = 0; segment < segmentCount; segment++) {
      int slot;
      for (slot = 0; slot < 3; slot++) if (segment == track.gridSlots[slot]) {
          track.addObject(1, objIndex++, 1, segment % track.segments.length, 0); break;
        }
      if (slot == 3) {
        track.addObject(1, objIndex++, 0, segment % track.segments.length, track.segments[(segment % track.segments.length)].length / 2);
      }
    }
    stepProgress();

    // Twelve glyphs cut from hudSprite, in the order of the string given.
    digitFont = new TextBox(new Sprite(hudSprite, 72, 7, 45, 65), "1234567890'/", 255, 255, 12, 1);

    stepProgress();

    track.signSprites = new Sprite[3];
    track.signSprites[0] = sprites[35];
    track.signSprites[1] = sprites[39];
    track.signSprites[2] = sprites[41];

    stepProgress();

    track.lapBox = new TextBox(sprites[43], null, 0, 0, 6, 1);

    track.showSign = false;
    stepProgress();

    hideProgress();

    showPauseMenu = false;
    showingRaceMenu = false;
    requestTime = 0;
    requestVisible = false;
    raceTime = 0;
    titleText = null;

    track.laps = 2;

    hintIcon = 0;
    // Stage 1 slides the banner in from slideY -4352, just above the top.
    countStage = 1;
    slideY = -4352;

    recordRow = 3;

    currentHint = -1;
    nextHint = -1;

    // Runs one update before the first frame, with the keys and timers just reset.
    updateRace();
    if (soundEnabled)
      sounds.put(GameData.startSound[0], 0); 
  }

  /**
   * Frees the race objects and restores the 118-pixel layout centred on screen.
   */
  void leaveRace()
  {
    releaseSprites();
    track.release();
    track = null;
    player.release();
    player = null;
    for (int n = 0; n < opponents.length; n++) {
      opponents[n].release();
      opponents[n] = null;
    }
    opponents = null;
    digitFont.release();
    digitFont = null;
    panelHeight = 118;
    panelY = (screenHeight - panelHeight >> 1);
    centerY = (panelY + (panelHeight >> 1));
  }

  void drawRace(Graphics graphics)
  {
    // Draws a frame when a redraw is forced or no overlay is shown; with an overlay up, the last
    // frame and overlay stay on screen.
    if ((needsRedraw) || ((!showPauseMenu) && (!showingRaceMenu)))
    {
      track.drawTrack(graphics);
      player.draw(graphics);
      drawHud(graphics);
      int showHint = 0;
      // Hint choice: mode 0 shows hint 7; a queued hint that differs from the shown one is shown;
      // otherwise hints change on time boundaries of raceTime, which is in 1/1024 s units.
      if (player.mode == 0) {
        nextHint = 7;
        showHint = 1;
      } else if ((nextHint != -1) && (nextHint != currentHint)) {
        showHint = 1;
      }
      else if ((player.mode != 0) && ((raceTime - frameDelta >> 10) / 20 == (raceTime >> 10) / 20))
      {
        // Inside one 20-second window, hint 8 appears each time a 5-second mark is crossed.
        // Example: going from 4.99 s to 5.01 s changes 0 to 1.
        if ((raceTime - frameDelta >> 10) / 5 != (raceTime >> 10) / 5)
        {
          nextHint = 8;
          showHint = 1;
        }
      }
      else {
        // Crossing a 20-second mark shows a random hint 0..3.
        nextHint = (short)(GameData.random() % 4);
        showHint = 1;
      }

      if (showHint == 1) {
        // Hints are centred in the space below the panel, moved up 20 pixels on 208-pixel screens.
        int middle = (screenHeight + panelY + panelHeight) / 2;

        if (screenHeight == 208) middle -= 20;
        currentHint = nextHint;
        nextHint = -1;
        graphics.setColor(0);
        graphics.setClip(panelX, panelY + panelHeight, panelWidth, screenHeight - panelHeight);
        graphics.fillRect(panelX, panelY + panelHeight, panelWidth, screenHeight - panelY - panelHeight);
        // Hints 0..3 and 8 are green, 7 yellow, all others red.
        if ((currentHint < 4) || (currentHint == 8)) {
          graphics.setColor(0, 192, 0);
        } else {
          if (currentHint != 7) graphics.setColor(192, 0, 0); else
            graphics.setColor(192, 192, 0);
        }
        graphics.setFont(GameData.largeFont);
        String[] lines = pick(GameData.raceHints)[currentHint];
        int y = middle - graphics.getFont().getHeight() / 2 - 2 - graphics.getFont().getHeight();
        for (int n = 0; n < lines.length; n++) {
          graphics.drawString(lines[n], panelX + panelWidth / 2 - graphics.getFont().stringWidth(lines[n]) / 2, y, 0);

          y += graphics.getFont().getHeight() + 2;
        }
        graphics.setFont(GameData.smallFont);

        if (screenWidth <= 128)
          graphics.setFont(GameData.smallFont);
        else {
          graphics.setFont(GameData.largeFont);
        }
        graphics.setClip(panelX, panelY, panelWidth, panelHeight);
      }
      graphics.setFont(GameData.largeFont);
      // Pause overlay: track name and paused text over a grey wash; clearing needsRedraw keeps it
      // from being redrawn every frame.
      if (showPauseMenu) {
        tileFill(graphics, panelX, panelY, panelWidth, panelHeight, 64, 64, 64, 192);
        int y = centerY - graphics.getFont().getHeight();
        drawShadowText(graphics, GameData.trackNames[GameData.getSetting(GameData.SELECT_SETTING)], centerX - (graphics.getFont().stringWidth(GameData.trackNames[GameData.getSetting(GameData.SELECT_SETTING)]) >> 1), y, 230, 230, 255);

        y += graphics.getFont().getHeight() + 8;
        drawShadowText(graphics, pick(GameData.pausedText), centerX - (graphics.getFont().stringWidth(pick(GameData.pausedText)) >> 1), y, 230, 230, 255);

        needsRedraw = false;
      }if (showingRaceMenu) {
        tileFill(graphics, panelX, panelY, panelWidth, panelHeight, 64, 64, 64, 192);
        drawQuitQuestion(graphics);
        needsRedraw = false;
      }
    }
  }

  /**
   * Handles pause and quit keys before advancing the race; returns 2 on quit, 5 for a finished
   * race, 4 for a lost one.
   */
  byte updateRace()
  {
    // Pound toggles pause unless the quit question is open; while paused nothing else updates.
    if ((!showingRaceMenu) && (keyPound)) {
      keyPound = false;
      showPauseMenu = (!showPauseMenu);
      if (showPauseMenu) needsRedraw = true;
    }
    if (showPauseMenu)
      return 0;

    // Soft right opens the quit question; while it is open soft left quits to the menu and soft
    // right closes it and resumes this same frame.
    if ((!showingRaceMenu) && (softRight)) {
      softRight = false;
      needsRedraw = true;
      showingRaceMenu = true;
    }
    if (showingRaceMenu) {
      if (!softRight) {
        if (softLeft) {
          showingRaceMenu = false;
          softLeft = false;
          return 2;
        }
        return 0;
      }
      softRight = false;
      showingRaceMenu = false;
    }

    // Mode 2 leads to the result screen after 6 seconds or a key, and mode 3 to the lost screen
    // after 4.
    if (player.mode != 1) {
      switch (player.mode) {
      case 2:
        if (isKeyIdle(6))
          return 5; break;
      case 3:
        if (isKeyIdle(4))
          return 4; break;
      default:
      }
    }
    // Order: track tick, player, opponents, hint icon from the new position, track advance, then
    // notice timers.
    track.tick();
    player.update(frameDelta);
    for (int n = 0; n < opponents.length; n++)
      opponents[n].update(frameDelta);
    updateHintIcon();
    track.advance(frameDelta);
    updateRaceTimers();

    return 0;
  }

  public void drawSpeedometer(Graphics graphics) {
    // Needle tip offset from the pivot before rotation.
    int tipX = -5;
    int tipY = 5;
    int range = (Track.angleRange << 2) / 5;
    int angle;
    // Sweep is 4/5 of a full turn at maxSpeed, plus 0..7 of jitter from (4 - random) & 7; the
    // negative angle is wrapped into range.
    if ((angle = -(player.speed * range / player.maxSpeed + (4 - GameData.random() & 0x7))) < 0)
      angle += Track.angleRange;
    if (angle >= Track.angleRange) angle = Track.angleRange - 1;
    // Rotates the tip (-5, 5) with cosine and sine values in 1/32768 units.
    int dx = tipX * Track.cos(angle) + tipY * Track.sinTable[angle] >> 15;
    int dy = tipY * Track.cos(angle) - tipX * Track.sinTable[angle] >> 15;
    int pivotX = panelX + panelWidth - 12;
    int pivotY = panelY + panelHeight - 16;
    hudSprite.draw(graphics, 52, 0, panelX + panelWidth - 22, panelY + panelHeight - 26, 20, 19, 0);

    graphics.setColor(255, 255, 0);
    graphics.drawLine(pivotX, pivotY, pivotX + dx, pivotY + dy);
    graphics.drawLine(pivotX, pivotY - 1, pivotX + dx, pivotY + dy);
  }

  /**
   * Lap number right-aligned in the top right corner, with a hudSprite icon just left of it.
   */
  public void drawLapCounter(Graphics graphics) {
    String str = "" + player.lap;
    int x = panelX + panelWidth - 2 - str.length() * digitFont.charWidth;
    hudSprite.draw(graphics, 59, 39, x - 13, panelY + 4, 12, 8, 0);

    digitFont.draw(graphics, str, panelX + panelWidth - 2 - str.length() * digitFont.charWidth, panelY + 5); }

  public void drawHintIcon(Graphics graphics) {
    if (hintIcon != 0) {
      int x = centerX - 10;
      int y = panelY + 5;
      hudSprite.draw(graphics, 0, 17, x, y, 21, 18, 0);
      switch (hintIcon) {
      case 1:
        hudSprite.draw(graphics, 85, 0, x + 5, y + 4, 10, 12, 0); break;
      case 2:
        hudSprite.draw(graphics, 74, 0, x + 5, y + 4, 10, 12, 0); break;
      case 3:
        hudSprite.draw(graphics, 85, 0, x + 5, y + 4, 10, 12, 2); break;
      case 4:
        hudSprite.draw(graphics, 74, 0, x + 5, y + 4, 10, 12, 2); break;
      case 5:
        hudSprite.draw(graphics, 85, 13, x + 5, y + 6, 11, 10, 0); break;
      case 6:
        hudSprite.draw(graphics, 85, 13, x + 5, y + 6, 11, 10, 2); break;
      case 7:
        hudSprite.draw(graphics, 72, 13, x + 4, y + 9, 13, 6, 0);
      }
    }
  }

  public void drawProgressBar(Graphics graphics) {
    int top = panelY + 15;

    // Fill height is progress over all laps in 20 pixels. Example: 10 segments, 2 laps, on lap 1
    // at segment 5 gives 20 * 15 / 20 = 15.
    int filled = 20 * (player.segmentIndex + player.lapCount * track.segments.length) / (track.laps * track.segments.length);
    graphics.setColor(240, 240, 240);
    graphics.fillRect(panelX + panelWidth - 4, top, 2, 20);
    graphics.setColor(240, 32, 32);
    graphics.fillRect(panelX + panelWidth - 4, top + 20 - filled, 2, filled); }

  public void drawHud(Graphics graphics) {
    // HUD order: speedometer, lap counter, progress bar, steering arrows, hint icon or title, then
    // the timed notice and banner.
    digitFont.setStyle(hudSprite, 45, 65, 255, 255, 0);

    drawSpeedometer(graphics);
    drawLapCounter(graphics);

    drawProgressBar(graphics);

    // Toggling the anim bit on each draw makes the steering arrow flicker while steering.
    if (player.steerLeft) {
      player.steerLeftAnim ^= 1;
      hudSprite.draw(graphics, 98 + (player.steerLeftAnim << 3), 14, panelX + 1, centerY, 8, 8, 2);
    }

    if (player.steerRight) {
      player.steerRightAnim ^= 1;
      hudSprite.draw(graphics, 98 + (player.steerRightAnim << 3), 14, panelX + panelWidth - 9, centerY, 8, 8, 0);
    }
    // The hint icon is hidden while a notice is visible.
    if (player.mode != 2) {
      if (!requestVisible) drawHintIcon(graphics);
    } else if (requestKind == 3) { digitFont.draw(graphics, titleText, centerX - titleText.length() * (digitFont.charWidth >> 1), centerY + 15); }
    // Each notice kind draws its own hudSprite pieces; kinds 1, 4, 5 and 6 include the sliding
    // banner.
    if ((requestTime != 0) && (requestVisible)) {
      switch (requestKind) {
      case 1:
        hudSprite.draw(graphics, 97, 0, centerX - 9, centerY + 2, 18, 14, 0);

        hudSprite.draw(graphics, 14, 0, centerX - 19, slideY >> 8, 38, 17, 0);
        // Once the kind 1 notice has shown, the banner will slide out when the notice ends.
        if (countStage == 1) countStage = 2;
        break;
      case 2:
        hudSprite.draw(graphics, 71, 36, centerX - 10, centerY - 26, 21, 26, 0);

        hudSprite.draw(graphics, 1, 49, centerX - 33, centerY + 2, 66, 13, 0);

        break;
      case 3:
        hudSprite.draw(graphics, 93, 36, centerX - 10, centerY - 26, 21, 26, 0);

        hudSprite.draw(graphics, 1, 36, centerX - 28, centerY + 2, 57, 12, 0);

        break;
      case 4:
        hudSprite.draw(graphics, 107, 22, centerX - 3, centerY + 2, 7, 13, 0);

        hudSprite.draw(graphics, 14, 0, centerX - 19, slideY >> 8, 38, 17, 0);

        hudSprite.draw(graphics, 0, 2, centerX - 14, (slideY >> 8) + 2, 13, 13, 0);

        hudSprite.draw(graphics, 0, 2, centerX + 2, (slideY >> 8) + 2, 13, 13, 0);

        break;
      case 5:
        hudSprite.draw(graphics, 100, 22, centerX - 3, centerY + 2, 7, 13, 0);

        hudSprite.draw(graphics, 14, 0, centerX - 19, slideY >> 8, 38, 17, 0);

        hudSprite.draw(graphics, 0, 2, centerX - 14, (slideY >> 8) + 2, 13, 13, 0);

        hudSprite.draw(graphics, 0, 2, centerX + 2, (slideY >> 8) + 2, 13, 13, 0);

        break;
      case 6:
        hudSprite.draw(graphics, 93, 22, centerX - 3, centerY + 2, 7, 13, 0);

        hudSprite.draw(graphics, 14, 0, centerX - 19, slideY >> 8, 38, 17, 0);

        hudSprite.draw(graphics, 0, 2, centerX + 2, (slideY >> 8) + 2, 13, 13, 0);

        break;
      case 8:
        hudSprite.draw(graphics, 71, 36, centerX - 10, centerY - 26, 21, 26, 0);

        hudSprite.draw(graphics, 1, 62, centerX - 22, centerY + 2, 44, 12, 0);

        break;
      } if (countStage == 1) {
        // Slides down at 38400 * frameDelta >> 10 units per frame, about 150 pixels a second;
        // frameDelta 51 moves it 1912 units, about 7.5 pixels. It stops at centerY - 18.
        slideY += 38400 * frameDelta >> 10;
        if (slideY > centerY - 18 << 8) { slideY = (centerY - 18 << 8); return;
        }
      }
    }
    else if (countStage == 2) {
      // After the notice ends, the banner slides up at the same speed and stage 0 is set once it
      // is hidden.
      slideY -= 38400 * frameDelta >> 10;
      if (slideY < -4352) { slideY = -4352; countStage = 0; }
      hudSprite.draw(graphics, 14, 0, centerX - 19, slideY >> 8, 38, 17, 0);
    }
  }

  /**
   * Ages the active notice and sets its blink phase; at the end requestTime is cleared.
   */
  public void updateRaceTimers() {
    if (requestTime != 0) {
      if (requestElapsed < requestTime) {
        requestElapsed += frameDelta;
        // With requestFlag set, the notice is hidden for 80 of every 200 units during its first
        // three quarters. Example: requestTime 2000 blinks until 1500.
        if ((requestFlag) && (requestElapsed % 200 >= 120) && (requestElapsed < 3 * requestTime / 4)) {
          requestVisible = false; return;
        }
        requestVisible = true; return;
      }requestTime = 0;
      requestVisible = false;
    }
  }

  /**
   * A call for the notice already running does nothing; a new kind, or any kind when none runs,
   * restarts the timer.
   */
  public static void setRequest(int kind, int time, boolean flag)
  {
    if ((requestKind != kind) || (requestTime == 0)) {
      requestElapsed = 0;
      requestTime = time;
      requestKind = kind;
      requestFlag = flag;
    }
  }

  // reads a zero-terminated name and drops its four-character extension
  public void readName(StringBuffer buffer)
  {
    byte ch;

    while ((ch = resourceBytes[(resourcePos++)]) != 0) {
      buffer.append((char)ch);
    }
    buffer.delete(buffer.length() - 4, buffer.length());
  }

  /**
   * Reads a short at the cursor through GameData.readShortAt and moves the cursor two bytes on.
   */
  public short readShort() {
    resourcePos += 2;
    return GameData.readShortAt(resourceBytes, resourcePos - 2);
  }

  public byte readByte() {
    return resourceBytes[(resourcePos++)];
  }

  /**
   * Parses the level header and segments from resourceBytes, which loadSprites filled; every name
   * must already be loaded, since it indexes sprites directly.
   */
  public void loadTrack(boolean reversed) {
    resourcePos = 0;

    track = new Track();
    readName(stringBuf);

    track.backdropLeft = (readByte() & 0xFF);
    track.backdropTop = (readByte() & 0xFF);
    track.backdropNear = (readByte() & 0xFF);

    track.backdrop = sprites[indexOfLevel(stringBuf.toString())];

    stringBuf.delete(0, stringBuf.length());

    readName(stringBuf);

    track.horizonLeft = (readByte() & 0xFF);
    track.horizonTop = (readByte() & 0xFF);
    track.horizonNear = (readByte() & 0xFF);

    track.horizon = sprites[indexOfLevel(stringBuf.toString())];

    stringBuf.delete(0, stringBuf.length());

    track.finishSprite = sprites[40];

    // Decor names follow the count, in the same order loadSprites marked them.
    int decorCount = readByte() & 0xFF;

    track.decor = new Sprite[decorCount];
    for (int n = 0; n < decorCount; n++) {
      readName(stringBuf);

      track.decor[n] = sprites[indexOfLevel(stringBuf.toString())];

      stringBuf.delete(0, stringBuf.length());
    }

    track.gridSlots[0] = readByte();
    track.gridSlots[1] = readByte();
    track.gridSlots[2] = readByte();

    // After the segment count, each segment takes 20 bytes: three shorts, then 14 unsigned bytes.
    int segmentCount = readByte() & 0xFF;

    track.segments = new TrackSegment[segmentCount];
    // Reversed: slots 1 and 2 swap, then each is mirrored to (length - slot) % length. Example:
    // with 20 segments slot 3 becomes 17 and slot 0 stays 0.
    if (reversed) {
      byte swap = track.gridSlots[2];
      track.gridSlots[2] = track.gridSlots[1];
      track.gridSlots[1] = swap;
      for (int n = 0; n < track.gridSlots.length; n++) {
        track.gridSlots[n] = ((byte)((track.segments.length - track.gridSlots[n]) % track.segments.length));
      }
    }

    for (int n = 0; n < track.segments.length; n++) {
      short bank = readShort();
      short length = readShort();
      short angle = readShort();

      int edge1 = readByte() & 0xFF;
      int edge2 = readByte() & 0xFF;
      int edge3 = readByte() & 0xFF;
      int edge4 = readByte() & 0xFF;

      int lane1 = readByte() & 0xFF;
      int lane2 = readByte() & 0xFF;
      int lane3 = readByte() & 0xFF;
      int lane4 = readByte() & 0xFF;

      int flag1 = readByte() & 0xFF;
      int flag2 = readByte() & 0xFF;

      int side1 = readByte() & 0xFF;
      int side2 = readByte() & 0xFF;
      int side3 = readByte() & 0xFF;
      int side4 = readByte() & 0xFF;
      if (!reversed) {
        track.segments[n] = new TrackSegment(edge2, edge3, edge1, edge4, angle, length, bank, lane1, lane2, lane3, lane4, flag1 != 0, flag2 != 0, side1, side2, side3, side4);
      }
      else
      {
        // Reversed segments are stored back to front. Edges, lanes and sides come in mirrored
        // order, angle and bank are negated, and the two flags are inverted and swapped.
        track.segments[(track.segments.length - n - 1)] = new TrackSegment(edge3, edge2, edge4, edge1, -angle, length, -bank, lane4, lane3, lane2, lane1, flag2 == 0, flag1 == 0, side4, side3, side2, side1);
      }
    }
    // Reversed runs also swap the backdrop and horizon sprites and their three values.
    if (reversed) {
      int swap = track.backdropLeft;
      track.backdropLeft = track.horizonLeft;
      track.horizonLeft = swap;

      swap = track.backdropTop;
      track.backdropTop = track.horizonTop;
      track.horizonTop = swap;

      swap = track.backdropNear;
      track.backdropNear = track.horizonNear;
      track.horizonNear = swap;

      Sprite swapSprite = track.backdrop;
      track.backdrop = track.horizon;
      track.horizon = swapSprite;
    }

    // The current values start from the backdrop set.
    track.curLeft = track.backdropLeft;
    track.curTop = track.backdropTop;
    track.curNear = track.backdropNear;

    // Called last, after every field above is set.
    track.init();
  }

  /**
   * Returns -1 for a missing name, which callers use directly as an array index.
   */
  public static int indexOfLevel(String name) {
    for (int n = 0; n < GameData.levelNames.length; n++)
      if ((GameData.levelNames[n] != null) && (GameData.levelNames[n].compareTo(name) == 0)) return n;
    return -1;
  }

  /**
   * "/o" holds entries each prefixed by a 4-byte length; this skips index entries and reads the
   * next one whole.
   */
  public static byte[] readResource(String name, int index, boolean flag) {
    byte[] data = null;
    DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
    try {

      for (int n = 0; n < index; n++) {
        int size = stream.readInt();

        int skipped = 0;
        int step;
        // skipBytes may skip less than asked, so it is repeated until the entry is passed or no
        // progress is made.
        do {
          step = stream.skipBytes(size - skipped);
          skipped += step;
        }
        while ((step > 0) && (skipped < size));
      }

      // On IOException the method returns whatever data holds: null if the failure came before
      // this array existed.
      data = new byte[stream.readInt()];
      int done = 0;
      int read;
      do {
        read = stream.read(data, done, data.length - done);
        done += read;
      }
      while ((read > 0) && (done < data.length));
      return data;
    }
    catch (IOException e) {
    }
    finally {
      try { stream.close(); } catch (IOException e) {}
    }
    return data;
  }

  /**
   * Afterwards the static references such as panelSprite still point at released sprites until the
   * leave methods null them.
   */
  public void releaseSprites() {
    for (int n = 0; n < GameData.levelNames.length; n++) {
      if (sprites[n] != null) {
        sprites[n].release();

        sprites[n] = null;
      }
      spriteLoaded[n] = false;
    }
  }

  /**
   * Loads every marked entry of "/o" that is not already loaded, in archive order, stepping the
   * bar around each one. With a level name, the level file is loaded first and the sprites its
   * header names are marked too.
   */
  public void loadSprites(String levelName, int extraSteps)
  {
    int toLoad = 0;
    int offset = 0;
    int entry = 0;
    int count = GameData.levelNames.length;
    DataInputStream stream = null;
    try
    {
      if (levelName != null) {
        resourcePos = 0;

        resourceBytes = GameData.loadBytes(levelName, false);
        // The header starts with two names, each followed by three bytes, then a count and that
        // many decor names, as loadTrack reads them later.
        for (int n = 0; n < 2; n++) {
          readName(stringBuf);
          spriteLoaded[indexOfLevel(stringBuf.toString())] = true;

          resourcePos += 3;
          stringBuf.delete(0, stringBuf.length());
        }

        int names = readByte() & 0xFF;
        for (int n = 0; n < names; n++) {
          readName(stringBuf);
          spriteLoaded[indexOfLevel(stringBuf.toString())] = true;

          stringBuf.delete(0, stringBuf.length());
        }
      }

      for (int n = 0; n < count; n++) {
        if (spriteLoaded[n])
          toLoad++;
      }
      // The bar gets two steps per sprite, one before and one after it is built, plus extraSteps
      // for the caller's own stepProgress calls. Example: 5 sprites and 8 extra steps give 18 steps,
      // so progressMax is 17.
      showProgress((toLoad << 1) + extraSteps);

      stream = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
      boolean streamOpen = true;

      // offset counts archive bytes passed (4 + size per entry) and entry counts entries passed,
      // so a reopened stream can seek back to the same place.
      for (int n = 0; n < count; n++) {
        if ((sprites[n] == null) && (spriteLoaded[n])) {
          if (!streamOpen) {
            // the stream was dropped to free memory: reopen it and seek to this entry
            stream = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
            streamOpen = true;
            if (offset != 0) {
              int skipped = 0;
              int step;
              do {
                step = stream.skipBytes(offset - skipped);
                skipped += step;
              } while ((step > 0) && (skipped < offset));
              // Skips the entries from where the stream was dropped up to this one.
              for (int k = entry; k < n; k++) {
                int size = stream.readInt();
                offset += size + 4;
                entry++;
                int done = 0;
                int part;
                do {
                  part = stream.skipBytes(size - done);
                  done += part;
                } while ((part > 0) && (done < size));
              }
            } else {
              // Dropped before any entry was passed: skip from the start.
              for (int k = 0; k < n; k++) {
                int size = stream.readInt();
                offset += size + 4;
                entry++;
                int done = 0;
                int part;
                do {
                  part = stream.skipBytes(size - done);
                  done += part;
                } while ((part > 0) && (done < size));
              }
            }
          }

          int size = stream.readInt();
          offset += size + 4;
          entry++;
          byte[] data = new byte[size];
          int done = 0;
          int read;
          do {
            read = stream.read(data, done, data.length - done);
            done += read;
          }
          while ((read > 0) && (done < data.length));
          stepProgress();
          System.gc();

          // If free memory is below eight times the product of the words at offsets 16 and 20 of
          // this entry, the archive stream is closed and dropped before the sprite is built. The next
          // entry that needs loading reopens "/o" and skips forward to it using offset and entry.
          if (Runtime.getRuntime().freeMemory() < GameData.readWordAt(data, 16) * GameData.readWordAt(data, 20) << 1 << 2) { stream.close(); stream = null; streamOpen = false; }
          // Entries 35, 39, 40 and 41 are built with false, all others with true.
          switch (n) {
          case 35:
          case 39:
          case 40:
          case 41:
            sprites[n] = new Sprite(data, false); break;
          default:
            sprites[n] = new Sprite(data, true);
          }
          stepProgress();
        }
        else if (streamOpen)
        {
          // Entries not needed are skipped while the stream is open; while it is closed nothing is
          // read and the reopen code catches up later.
          int size = stream.readInt();
          offset += size + 4;
          entry++;
          int done = 0;
          int part;
          do {
            part = stream.skipBytes(size - done);
            done += part;
          } while ((part > 0) && (done < size));
        }
      }

      return;
    }
    catch (IOException e) {
      return;
    }
    finally {
      // the stream still open at the end, or when reading failed, is closed too
      if (stream != null) try { stream.close(); } catch (IOException e) {}
    }
  }

  /**
   * Dark blue copy 2 pixels right and down, then the text in the given colour.
   */
  public void drawShadowText(Graphics graphics, String text, int x, int y, int red, int green, int blue) { graphics.setColor(0, 0, 127);

    graphics.drawString(text, x + 2, y + 2, 0);
    graphics.setColor(red, green, blue);
    graphics.drawString(text, x, y, 0);
  }

  /**
   * Reads a text file: a decimal line count ended by byte 13 plus one skipped byte, then lines
   * each ended by '@'. Returns the cumulative end offset of each line in buffer. Example:
   * "ab@cde@" gives {2, 5}.
   */
  public int[] readText(String path, StringBuffer buffer)
  {
    byte[] specialBytes = { -87 };
    String specialChars = "\u00a9";
    int[] breaks = null;
    DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
    try {

      byte ch;
      while ((ch = stream.readByte()) != 13) buffer.append((char)ch);
      stream.readByte();
      breaks = new int[Integer.parseInt(buffer.toString())];
      buffer.delete(0, buffer.length());
      int total = 0;

      for (int line = 0; line < breaks.length; line++) {
        byte value;
        // Byte -87 is replaced by the matching character of specialChars; other bytes become chars
        // in the 0..255 range.
        while ((value = stream.readByte()) != 64) {
          int special;
          for (special = 0; special < specialBytes.length; special++)
            if (value == specialBytes[special]) {
              buffer.append(specialChars.charAt(special));
              total++;
              break;
            }
          if (special >= specialBytes.length)
            switch (value) {
            case 91:
            {
              // "[...]" holds '/'-separated variants; the one at index pendingState is kept
              boolean taken = false;
              StringBuffer variant = new StringBuffer(64);
              byte variantIndex = 0;
              byte part;
              while ((part = stream.readByte()) != 93) {
                if ((!taken) && (part == 47)) {
                  if (variantIndex == pendingState) {
                    taken = true;
                    buffer.append(variant.toString());
                    total += variant.length();
                  }
                  variant.delete(0, variant.length());
                  variantIndex++;
                  continue;
                }
                variant.append((char)(part & 0xFF));
              }
              // The last variant has no trailing '/', so it is taken here. Example: "[x/yy]" with
              // pendingState 1 appends "yy".
              if ((!taken) && (variantIndex == pendingState)) {
                buffer.append(variant.toString());
                total += variant.length();
              }

              variant.delete(0, variant.length());

              break;
            }
            default:
              buffer.append((char)(value & 0xFF));
              total++;
            }
        }
        // total counts characters, not bytes read, so the offsets match the decoded buffer.
        breaks[line] = total;
      }
    } catch (IOException e) {
    } finally {
      try { stream.close(); } catch (IOException e) {}
    }
    return breaks; }

  /**
   * Looks 51200 distance units ahead, 200 segment length units, walking over segment ends and
   * wrapping to segment 0.
   */
  public void updateHintIcon() {
    int offset;
    int units = (offset = player.distance + 51200) / 256;
    int segment = player.segmentIndex;
    while (units >= track.segments[segment].length)
    {
      units = (offset -= track.segments[segment].length * 256) / 256;
      segment++;
      if (segment >= track.segments.length) { segment = 0; }
    }

    int angle = track.segments[segment].angle;
    int nextAngle = track.segments[((segment + 1) % track.segments.length)].angle;
    // Near-straight segments (angle within ±5) show nothing, or icon 7 when bank exceeds 5.
    if ((angle >= -5) && (angle <= 5)) {
      hintIcon = 0;
      if (track.segments[segment].bank > 5) {
        hintIcon = 7;
        return;
      }
    }
    else {
      // A bend that reverses direction into the next segment shows 5 or 6; otherwise right bends
      // show 1 below 45 and 2 from 45, left bends 3 above -45 and 4 from -45.
      if ((angle >= 0) && (nextAngle < -5)) {
        hintIcon = 5; return; }
      if ((angle <= 0) && (nextAngle > 5)) {
        hintIcon = 6; return; }
      if (angle >= 0) {
        if (angle < 45) hintIcon = 1; else
          hintIcon = 2;
        return; }
      if (angle > -45) hintIcon = 3; else {
        hintIcon = 4;
      }
    }
  }

  /**
   * A result of 1..3 selects medalColors row 3 - result, so 3 uses (255, 255, 32) and 1 uses (255,
   * 122, 32). A result of 0 keeps the previous style.
   */
  public void setMedalColor(int result) {
    if (result != 0)
      medalBox.setStyle(hudSprite, 21, 20, medalColors[(3 - result)][0], medalColors[(3 - result)][1], medalColors[(3 - result)][2]);
  }

  public static String pick(String[] options)
  {
    // Text arrays hold one variant per language, whose setting is 1-based. The value must not
    // be 0 here; ensureLanguageSelected sets 1 when it is.
    return options[(GameData.settings[GameData.LANGUAGE_SETTING] - 1)];
  }

  public static String[] pick(String[][] options)
  {
    return options[(GameData.settings[GameData.LANGUAGE_SETTING] - 1)];
  }

  public static String[][] pick(String[][][] options)
  {
    return options[(GameData.settings[GameData.LANGUAGE_SETTING] - 1)];
  }

  /**
   * Defaults an unset language to the first one so pick can be used; always returns true.
   */
  boolean ensureLanguageSelected()
  {
    if (GameData.settings[GameData.LANGUAGE_SETTING] == 0) GameData.settings[GameData.LANGUAGE_SETTING] = 1;
    return true;
  }

  /**
   * Saves the language chosen on this screen.
   */
  void leaveLanguageList() {
    GameData.saveSettings();
  }

  /**
   * Lists the languages centred, 5 pixels above centre, with the current one highlighted; outside
   * the main menu the screen is cleared first.
   */
  void drawLanguageList(Graphics graphics) {
    int total = GameData.menuItems.length * graphics.getFont().getHeight() + (GameData.menuItems.length - 1) * 1;

    int y = centerY - (total >> 1);

    y -= 5;

    if (screenState != 2) fillScreen(graphics, 0, 0, 0);
    for (int n = 0; n < GameData.menuItems.length; n++) {
      if (n == GameData.settings[GameData.LANGUAGE_SETTING] - 1)
        drawShadowText(graphics, GameData.menuItems[n], centerX - graphics.getFont().stringWidth(GameData.menuItems[n]) / 2, y, 230, 230, 255);
      else {
        drawShadowText(graphics, GameData.menuItems[n], centerX - graphics.getFont().stringWidth(GameData.menuItems[n]) / 2, y, 128, 128, 255);
      }y += graphics.getFont().getHeight() + 1;
    }
  }

  /**
   * Outside the main menu, select confirms and goes to the intro.
   */
  byte updateLanguageList() {
    if ((screenState != 2) && (keySelect)) return 6;

    boolean changed = false;

    // Up and down wrap between 1 and the number of languages. Example: with three languages, up
    // from 1 gives 3.
    if (keyUp) {
      clearKeys();
      GameData.settings[GameData.LANGUAGE_SETTING] = (byte)(GameData.settings[GameData.LANGUAGE_SETTING] - 1);
      if (GameData.settings[GameData.LANGUAGE_SETTING] == 0) {
        GameData.settings[GameData.LANGUAGE_SETTING] = (byte)GameData.menuItems.length;
      }
      changed = true;
    }
    if (keyDown) {
      clearKeys();
      GameData.settings[GameData.LANGUAGE_SETTING] = (byte)(GameData.settings[GameData.LANGUAGE_SETTING] + 1);
      if (GameData.settings[GameData.LANGUAGE_SETTING] > GameData.menuItems.length) {
        GameData.settings[GameData.LANGUAGE_SETTING] = 1;
      }
      changed = true;
    }

    // A change reloads the help text for the new language and saves the setting at once.
    if (changed) {
      StringBuffer buffer = new StringBuffer(512);
      GameData.briefBreaks = readText("/h" + (GameData.settings[GameData.LANGUAGE_SETTING] - 1), buffer);

      GameData.briefText = buffer.toString();

      GameData.saveSettings();
    }
    return 0;
  }
}
