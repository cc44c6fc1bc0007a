/*
 * A positioned item built from a string whose first character picks its kind: an image, a colour
 * change or text measured with a BitmapFont. draw places it relative to cx and cy. A colour label
 * draws nothing and sets the Graphics colour for the items drawn after it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Label
{
  public String text;
  public FontLoader.Font2 icon;
  public int x;
  public int y;
  public int width;
  public int height;
  public int color;
  public BitmapFont font;

  // "/..." loads an image, "%rrggbb" sets a color, anything else is text
  public Label(String s, int x, int y, BitmapFont fnt)
  {
    this.x = x; this.y = y;
    // -1 marks a label that sets no colour. A null string leaves only the position set.
    this.color = -1;

    if (s == null) return;

    if ((s.length() > 0) && (s.charAt(0) == '/'))
    {
      this.icon = FontLoader.Font2.load(s, 0, null, null);
      this.width = this.icon.width;
      this.height = this.icon.lineHeight;
    }
    else if ((s.length() > 0) && (s.charAt(0) == '%'))
    {
      this.color = parseHex(s.substring(1));
      this.width = 0;
      this.height = 0;
    }
    else
    {
      this.text = s;
      // Measures with alignCode 1, so drawString never touches the null Graphics.
      this.width = fnt.drawString(null, this.text, 0, 0, 1);
      this.height = fnt.lineHeight;
      this.font = fnt;
    }
  }

  public final void draw(Graphics g, int cx, int cy)
  {
    if (this.icon != null) { this.icon.draw(g, 0, cx + this.x, cy + this.y);
    }
    else if (this.color != -1) { g.setColor(this.color);
    }
    else { this.font.drawString(g, this.text, cx + this.x, cy + this.y, 0);
    }
  }

  /**
   * Each character shifts in 4 bits and handles digits and lowercase a-f: "ff8000" gives 0xFF8000.
   */
  private int parseHex(String s) {
    int d = 0;
    for (int i1 = 0; i1 < s.length(); i1++)
    {
      d <<= 4;
      char c = s.charAt(i1);
      if ((c >= '0') && (c <= '9')) { d += c - '0';
      }
      else d += c - 'a' + 10;
    }

    return d;
  }
}
