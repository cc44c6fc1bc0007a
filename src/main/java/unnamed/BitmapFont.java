/*
 * Draws text with a glyph-image font loaded through FontLoader.Font2, mapping characters from
 * firstChar up to endChar to glyph indices. drawString moves a pen by glyph width plus letter
 * spacing. For alignment it first calls itself in measure-only mode to get the width. Spacing is
 * scaled from GameCanvas.screenWidth, which must be set before construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
  private FontLoader.Font2 font;
  public int lineHeight;

  public BitmapFont(String src, int charset)
  {
    this.font = FontLoader.Font2.load(src, 0, null, null);
    this.firstChar = charset;
    this.endChar = (this.firstChar + this.font.charCount);
    this.spaceWidth = (GameCanvas.screenWidth / 25);
    this.letterSpacing = (GameCanvas.screenWidth / 140);
    this.lineHeight = this.font.lineHeight;
  }

  public int firstChar;

  public int endChar;

  public int spaceWidth;

  public int letterSpacing;

  // returns the width of the text; bit 1 of alignCode only measures without drawing
  public final int drawString(Graphics g, String s, int x, int y, int alignCode)
  {
    int lineStart = 0;

    if ((alignCode & 0x2) != 0)
    {
      // Flag 0x2 centres by subtracting half the measured width: a width of 60 moves x left by 30.
      // Flag 0x8 right-aligns and 0x4 centres vertically.
      x -= drawString(g, s, x, y, 1) / 2;
    }
    if ((alignCode & 0x8) != 0)
    {
      x -= drawString(g, s, x, y, 1);
    }
    if ((alignCode & 0x4) != 0)
    {
      y -= this.font.lineHeight / 2;
    }
    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      // Characters outside the range are skipped without moving the pen.
      if ((ch >= this.firstChar) && (ch < this.endChar))
      {
        int glyphIndex = ch - this.firstChar;
        if ((alignCode & 0x1) == 0) {
          this.font.draw(g, glyphIndex, x - this.font.xOffsets[glyphIndex] + lineStart, y);
        }
        // Glyph 0 or a missing glyph advances by spaceWidth. On a 128-pixel screen that is 5, plus
        // a letterSpacing of 128/140 = 0.
        if ((this.font.glyphs[glyphIndex] != null) && (glyphIndex != 0))
          lineStart += this.font.glyphs[glyphIndex].getWidth() + this.letterSpacing;
        else {
          lineStart += this.spaceWidth + this.letterSpacing;
        }
      }
    }
    return lineStart;
  }

  public final int getLineHeight()
  {
    return this.lineHeight;
  }
}
