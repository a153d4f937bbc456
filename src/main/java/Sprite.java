import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image the game can cut, tint and draw. pixels holds its ARGB values, one int per pixel, row
 * by row; image is built from them when it is null, so code that writes pixels sets image to null.
 */
public class Sprite {
  public int width;
  public int height;
  public int[] pixels;
  public Image image;

  /** A blank, fully transparent sprite. */
  public Sprite(int width, int height)
  {
    this.width = width;
    this.height = height;
    pixels = new int[width * height];
  }

  /**
   * Decodes one PNG entry of the archive. Sprites that are cut, scaled or tinted keep their pixels;
   * the others keep only the image.
   */
  public Sprite(byte[] png, boolean keepPixels)
  {
    image = Image.createImage(png, 0, png.length);
    width = image.getWidth();
    height = image.getHeight();
    if (keepPixels) {
      pixels = new int[width * height];
      // Row by row with a scan length of width, matching the layout of pixels.
      image.getRGB(pixels, 0, width, 0, 0, width, height);
    }
  }

  /** A copy of the width x height region of source at (x, y). */
  public Sprite(Sprite source, int width, int height, int x, int y)
  {
    this(width, height);
    for (int row = 0; row < height; row++)
      System.arraycopy(source.pixels, (y + row) * source.width + x, pixels, row * width, width);
  }

  public void draw(Graphics graphics, int srcX, int srcY, int x, int y, int w, int h, int transform)
  {
    if (image == null)
      image = Image.createRGBImage(pixels, width, height, true);
    graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Pixels of colour (fromR, fromG, fromB) become (r, g, b); their alpha is kept. */
  public void tint(int r, int g, int b, int fromR, int fromG, int fromB)
  {
    // Only the low 24 bits are compared, so alpha plays no part; each component must be 0..255 or
    // it spills into the next.
    int from = fromR << 16 | fromG << 8 | fromB;
    int to = r << 16 | g << 8 | b;
    for (int n = 0; n < pixels.length; n++)
      if ((pixels[n] & 0xFFFFFF) == from)
        pixels[n] = pixels[n] & 0xFF000000 | to;
    image = null;
  }

  public void release()
  {
    image = null;
    pixels = null;
  }
}
