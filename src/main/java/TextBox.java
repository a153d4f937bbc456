import javax.microedition.lcdui.Graphics;

/**
 * A grid of equal cells over a Sprite: a bitmap font, whose cells are the characters of chars in
 * order, or a sheet of animation frames (chars null), drawn a cell at a time.
 */
public class TextBox {
  public Sprite sprite;
  public String chars;
  public int charWidth;
  public int charHeight;
  public int columns;
  // setStyle recolours the pixels whose alpha is at least inkAlpha, and gives them inkOpacity.
  public int inkAlpha;
  public int inkOpacity;

  public TextBox(Sprite sheet, String chars, int inkAlpha, int inkOpacity, int columns, int rows)
  {
    sprite = sheet;
    this.chars = chars;
    this.inkAlpha = inkAlpha;
    this.inkOpacity = inkOpacity;
    this.columns = columns;
    // Integer division: pixels left over past the last whole cell are never drawn.
    charWidth = sheet.width / columns;
    charHeight = sheet.height / rows;
  }

  /** Draws each character of text that chars holds, side by side from (x, y). */
  public void draw(Graphics graphics, String text, int x, int y)
  {
    for (int n = 0; n < text.length(); n++) {
      // A character missing from chars is skipped, but it still takes its width.
      int cell = chars.indexOf(text.charAt(n));
      if (cell >= 0)
        drawCell(graphics, cell, x + n * charWidth, y);
    }
  }

  /** Cells are counted row by row: cell 4 of a 3-column sheet is column 1 of row 1. */
  public void drawCell(Graphics graphics, int cell, int x, int y)
  {
    sprite.draw(graphics, cell % columns * charWidth, cell / columns * charHeight, x, y, charWidth, charHeight, 0);
  }

  /** Cuts the cells again from the region of source at (x, y), with their ink in (r, g, b). */
  public void setStyle(Sprite source, int x, int y, int r, int g, int b)
  {
    // inkOpacity fills the alpha byte, so it must be 0..255.
    int ink = inkOpacity << 24 | r << 16 | g << 8 | b;
    for (int row = 0; row < sprite.height; row++) {
      for (int col = 0; col < sprite.width; col++) {
        // The region must be at least as large as sprite, and source must keep its pixels. Pixels
        // below inkAlpha are copied unchanged.
        int pixel = source.pixels[(y + row) * source.width + x + col];
        sprite.pixels[row * sprite.width + col] = (pixel >>> 24) >= inkAlpha ? ink : pixel;
      }
    }
    // The image is rebuilt from the new pixels at the next draw.
    sprite.image = null;
  }

  public void release()
  {
    sprite.release();
    sprite = null;
  }
}
