/*
 * Draws text with a vector font read from a resource: each glyph is a set of closed outlines that
 * are scaled, offset and passed to PolygonRenderer. The resource starts with a 16-bit
 * little-endian point count, which sizes the shared point and link arrays once, followed by a
 * table of 16-bit glyph offsets indexed from firstChar. drawString builds each glyph's outlines as
 * rings linked through prevLink and nextLink, draws them according to the style bits, and returns
 * the summed advance in font units.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont2 {
    private byte[] data;
    private int spaceWidth;
    public char firstChar;
    /**
     * Bit 0 selects a drawPolygon pass with last argument 0 and bit 1 a pass with last argument 1;
     * both may be set, giving two passes per glyph.
     */
    public int style;
    PolygonRenderer renderer;
    /**
     * Scratch buffers reused by every glyph, so each must hold as many points as the largest
     * glyph; the header count sets their size.
     */
    int[] pointX;
    int[] pointY;
    /**
     * For each point, the indexes of its neighbours on the same contour, so every contour forms a
     * closed ring inside the flat arrays.
     */
    int[] prevLink;
    int[] nextLink;

    public BitmapFont2(String path, int spaceW) {
        this.data = loadBytes(path);
        this.spaceWidth = spaceW;
        int pointCount = (this.data[1] & 255) << 8;
        pointCount += this.data[0] & 255;
        this.renderer = new PolygonRenderer(pointCount);
        this.pointX = new int[pointCount];
        this.pointY = new int[pointCount];
        this.prevLink = new int[pointCount];
        this.nextLink = new int[pointCount];
        this.firstChar = 'A';
        this.style = 1;
    }

    /**
     * x and y are in 1/256-pixel units: the visibility test shifts x right by 8, and the clip box
     * is the screen size shifted left by 8. Each font unit spans scale of those units. The
     * returned advance is unscaled. With g null nothing is drawn, but the width is still summed,
     * so the method can measure text.
     */
    public final int drawString(Graphics g, String word, int scale, int x, int y, int fillColor, int outlineColor) {
        int advance = 0;
        int index = 0;
        while (index < word.length()) {
            if (word.charAt(index) == ' ') {
                x += this.spaceWidth * scale;
                advance += this.spaceWidth;
            } else {
                // 16-bit little-endian offset of the glyph, one entry per character after the header
                int entry = word.charAt(index) - this.firstChar << 1;
                int offset = (this.data[entry + 3] & 255) << 8;
                offset += this.data[entry + 2] & 255;
                int glyphWidth = this.data[offset++] & 255;
                // A glyph wholly off the left or right of the screen is neither parsed nor drawn,
                // but x still advances past it below.
                if (x >> 8 < GameCanvas.screenWidth && (x >> 8) + glyphWidth >= 0) {
                    // After the width byte come a contour count and then x,y byte pairs; a 255 in
                    // the x position ends a contour, and unless it was the last contour, the next
                    // pair starts a new one.
                    int contours = this.data[offset++];
                    int points = 0;
                    int contourStart = 0;
                    int value = this.data[offset++] & 255;
                    value *= scale;
                    value += x;
                    this.pointX[points] = value;
                    value = this.data[offset++] & 255;
                    value *= scale;
                    value += y;
                    this.pointY[points] = value;
                    this.nextLink[points] = points + 1;
                    ++points;
                    while (contours > 0) {
                        int coord = this.data[offset++] & 255;
                        if (coord != 255) {
                            coord *= scale;
                            coord += x;
                            this.pointX[points] = coord;
                            coord = this.data[offset++] & 255;
                            coord *= scale;
                            coord += y;
                            this.pointY[points] = coord;
                            this.nextLink[points] = points + 1;
                            this.prevLink[points] = points - 1;
                            ++points;
                            continue;
                        }
                        // 255 closes the current contour
                        this.nextLink[points - 1] = contourStart;
                        this.prevLink[contourStart] = points - 1;
                        if (--contours == 0) break;
                        contourStart = points;
                        coord = this.data[offset++] & 255;
                        coord *= scale;
                        coord += x;
                        this.pointX[points] = coord;
                        coord = this.data[offset++] & 255;
                        coord *= scale;
                        coord += y;
                        this.pointY[points] = coord;
                        this.nextLink[points] = points + 1;
                        ++points;
                    }
                    if (g != null) {
                        if ((this.style & 1) == 1) {
                            this.renderer.drawPolygon(g, points, this.pointX, this.pointY, this.prevLink, this.nextLink, 0, 0, GameCanvas.screenWidth << 8, GameCanvas.screenHeight << 8, fillColor, outlineColor, 0);
                        }
                        if ((this.style & 2) == 2) {
                            this.renderer.drawPolygon(g, points, this.pointX, this.pointY, this.prevLink, this.nextLink, 0, 0, GameCanvas.screenWidth << 8, GameCanvas.screenHeight << 8, fillColor, outlineColor, 1);
                        }
                    }
                }
                x += glyphWidth * scale;
                advance += glyphWidth;
            }
            ++index;
        }
        return advance;
    }

    /**
     * Any missing resource or failed read gives null instead of an exception.
     */
    public static final byte[] loadBytes(String string) {
        byte[] bytes;
        try {
            InputStream inputStream = GameMIDlet.instance.getClass().getResourceAsStream(string);
            if (inputStream == null) {
                return null;
            }
            bytes = BitmapFont2.readStream(inputStream);
            inputStream.close();
            return bytes;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Reads in 1024-byte chunks, copying into a new array of exactly the bytes read so far each
     * time; an empty stream gives a zero-length array, and a failed read gives null.
     */
    public static final byte[] readStream(InputStream inputStream) {
        byte[] bytes;
        try {
            bytes = new byte[]{};
            byte[] buffer = new byte[1024];
            int read = inputStream.read(buffer);
            while (read != -1) {
                byte[] grown = new byte[bytes.length + read];
                System.arraycopy(bytes, 0, grown, 0, bytes.length);
                System.arraycopy(buffer, 0, grown, bytes.length, read);
                bytes = grown;
                read = inputStream.read(buffer);
            }
            return bytes;
        }
        catch (Exception exception) {
            return null;
        }
    }
}
