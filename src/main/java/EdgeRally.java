import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It holds the one RaceCanvas, whose run loop calls destroyApp
 * once the exit page stops it.
 */
public class EdgeRally extends MIDlet {
  public RaceCanvas canvas;

  protected void startApp()
  {
    // startApp runs again when the phone resumes a paused MIDlet; the canvas is made only once.
    if (canvas == null) {
      canvas = new RaceCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startGame();
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Tells the platform the MIDlet has ended; the run loop reaches it through destroyApp.
    notifyDestroyed();
  }
}
