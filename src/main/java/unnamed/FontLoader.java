package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads frame strips: the bitmap fonts, the sprites and the menu icons.
 */
public final class FontLoader
{
  /**
   * A strip of frames from a .bin resource. The format is a header, then one PNG:
   * <ul>
   * <li>byte: frame count n</li>
   * <li>byte: line height</li>
   * <li>n pairs of bytes: frame width (0 leaves the frame without an image), x offset (signed)</li>
   * <li>the PNG: the frames side by side from left to right, as tall as a frame</li>
   * </ul>
   * width is the widest frame and height the height of the PNG. Only the path of load is used.
   */
  public static final class Font2
  {
    public int width;
    public int height;
    public int lineHeight;
    public int charCount;
    public int[] xOffsets;
    public Image[] glyphs;

    public static Font2 load(String path, int unused0, Object unused1, Object unused2)
    {
      byte[] data = GameCanvas.readResource(path);
      Font2 font = new Font2();
      font.charCount = data[0] & 0xFF;
      font.lineHeight = data[1] & 0xFF;
      font.xOffsets = new int[font.charCount];
      font.glyphs = new Image[font.charCount];
      int pngStart = 2 + font.charCount * 2;
      Image strip = Image.createImage(data, pngStart, data.length - pngStart);
      font.height = strip.getHeight();
      int x = 0;
      for (int i = 0; i < font.charCount; i++)
      {
        int w = data[2 + i * 2] & 0xFF;
        font.xOffsets[i] = data[3 + i * 2];
        if (w > 0)
        {
          font.glyphs[i] = Image.createImage(strip, x, 0, w, font.height, 0);
        }
        x += w;
        if (w > font.width) font.width = w;
      }
      return font;
    }

    /** Draws frame i with its top left corner at x, y; a frame without an image draws nothing. */
    public final void draw(Graphics g, int i, int x, int y)
    {
      if (this.glyphs[i] != null)
      {
        g.drawImage(this.glyphs[i], x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
