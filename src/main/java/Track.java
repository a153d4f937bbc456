import javax.microedition.lcdui.Graphics;

/** The road. Placeholder: declared so the game builds; the road comes with its issue. */
public class Track {
  public static final int angleRange = 256;
  // sin of angle / angleRange of a turn, scaled by 1 << 15
  public static int[] sinTable = new int[angleRange];
  static {
    for (int n = 0; n < angleRange; n++)
      sinTable[n] = (int)(Math.sin(n * 2 * Math.PI / angleRange) * 32768);
  }
  public static boolean autoPlay;
  public static int turnValue;
  public static int turnRate;

  public Sprite backdrop;
  public Sprite horizon;
  public int backdropLeft;
  public int backdropTop;
  public int backdropNear;
  public int horizonLeft;
  public int horizonTop;
  public int horizonNear;
  public int curLeft;
  public int curTop;
  public int curNear;
  public Sprite finishSprite;
  public Sprite[] decor;
  public byte[] gridSlots = new byte[3];
  public TrackSegment[] segments;
  public Sprite[][] gridSprites;
  public Sprite[] signSprites;
  public TextBox lapBox;
  public boolean showSign;
  public int laps;
  public byte[] objKind;
  public int[] objX;
  public int[] objY;
  public int[] objZ;
  public int objCount;
  public int maxObjects;

  public static int cos(int angle) {
    return sinTable[(angle + (angleRange >> 2)) % angleRange];
  }

  public static void initView(int x, int y, int w, int h, int depth) {
  }

  public static void setViewport(int x, int y, int w, int h, int depth) {
  }

  public static void spin(int delta, boolean backwards, int track, int swing, int drive) {
  }

  public static void drawPreview(Graphics graphics) {
  }

  public static void releaseTrack() {
  }

  public void init() {
  }

  public void fillSprites(Sprite[] out, Sprite source, int first, int count) {
    for (int n = first; n < first + count; n++)
      out[n] = source;
  }

  public void addObject(int row, int index, int kind, int segment, int offset) {
  }

  public void drawTrack(Graphics graphics) {
  }

  public void tick() {
  }

  public void advance(int delta) {
  }

  public void release() {
  }
}
