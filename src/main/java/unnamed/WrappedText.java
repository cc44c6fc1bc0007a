/*
 * Lays out a string as word labels of a BitmapFont within a width, then draws them with horizontal
 * alignment per line and vertical alignment of the whole block. setSize must run before paint,
 * because it stores the box and calls layout, which fills lines and textHeight. layout ends with
 * alignLines, which shifts each line's labels. Both alignments take 0, 1 or 2 for start, centre
 * and end; other values act as 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WrappedText {
    private String text;
    private String[] textParts;
    private BitmapFont font;
    private int lineAlign;
    private int blockAlign;
    private Label[] lines;
    private int textHeight;
    int width;
    int height;

    public WrappedText(BitmapFont font, String text, int lineAlign, int blockAlign) {
        // Each of the two leading '^' adds one font.lineHeight in layout, so the text starts two
        // rows down and textHeight includes those rows.
        this.text = new StringBuffer().append("^^").append(text).toString();
        this.font = font;
        this.textParts = null;
        this.lineAlign = lineAlign;
        this.blockAlign = blockAlign;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.layout(this.font, this.text, this.width);
    }

    public final int getTextHeight() {
        return this.textHeight;
    }

    public final void paint(Graphics g, int x, int y, int clipH) {
        int rowH = this.font.lineHeight;
        switch (this.blockAlign) {
            case 0: {
                break;
            }
            case 1: {
                // Example: height 200, textHeight 120 and lineHeight 20 move the block down by
                // (200 - 120 - 20) >> 1 = 30.
                y += this.height - this.textHeight - rowH >> 1;
                break;
            }
            case 2: {
                y += this.height - this.textHeight - rowH;
                break;
            }
            default: {
                break;
            }
        }
        int index = 0;
        if (this.lines != null) {
            while (index < this.lines.length && y <= clipH) {
                this.lines[index].draw(g, x, y);
                ++index;
            }
        }
    }

    // Splits the text into words at spaces; '^' starts a new line.
    public final void layout(BitmapFont font, String text, int maxWidth) {
        // The label array starts at 10 slots. The step doubles while capacity is under 40, so
        // capacity goes 10, 30, 70, 110, then grows by 40 each time.
        int growth = 10;
        int growthLimit = 40;
        int capacity = 10;
        int count = 0;
        this.lines = null;
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }
        this.lines = new Label[capacity];
        char[] chars = text.toCharArray();
        // The gap added after each word of nonzero width; for example, 8 on a 240-pixel-wide
        // screen.
        int wordGap = GameCanvas.screenWidth / 30;
        int start = 0;
        int i = 0;
        if (chars.length == 0) {
            return;
        }
        int lineY = 0;
        int lineX = 0;
        int rowHeight = 0;
        while (true) {
            if (i < chars.length) {
                if (chars[i] == '^') {
                    // A word right before the '^' is placed first, on the line it ends; the '^' is
                    // then read again and starts the new line. Runs of '^' or spaces emit no empty
                    // labels.
                    if (start == i) {
                        if (rowHeight == 0) {
                            lineY += font.lineHeight;
                            lineX = 0;
                        } else {
                            lineY += rowHeight;
                            lineX = 0;
                            rowHeight = 0;
                        }
                        start = ++i;
                        continue;
                    }
                } else {
                    if (chars[i] != ' ') {
                        ++i;
                        continue;
                    }
                    if (start == i) {
                        start = ++i;
                        continue;
                    }
                }
            }
            Label label;
            if (i == chars.length) {
                // Text ending in '^' or in two spaces reaches the end with start == i, so
                // substring(start) yields an empty final label.
                label = new Label(text.substring(start), lineX, lineY, font);
            } else {
                label = new Label(text.substring(start, i), lineX, lineY, font);
            }
            // This skips a space; a '^' stays to be read again. After the last word, i ends past
            // the end, which ends the loop below.
            start = (i < chars.length && chars[i] == '^') ? i : ++i;
            // A word fits only if it ends strictly before maxWidth. A too-wide word that already
            // starts a line stays at x 0, and the next row begins below it. For the last word,
            // lineY is left alone so textHeight counts that row once.
            if (lineX + label.width >= maxWidth) {
                if (lineX == 0) {
                    if (i < chars.length) {
                        lineY += label.height;
                        rowHeight = 0;
                    }
                } else {
                    // word does not fit: move it to the start of the next line
                    label.x = 0;
                    // The row advances by the tallest label of the row being closed, and the moved
                    // word becomes the first label of the new row.
                    lineY += rowHeight;
                    label.y = lineY;
                    rowHeight = label.height;
                    lineX = label.width;
                    if (label.width > 0) {
                        lineX += wordGap;
                    }
                    // A moved word that alone fills the width closes its row at once.
                    if (label.width >= maxWidth) {
                        lineY += rowHeight;
                        rowHeight = 0;
                        lineX = 0;
                    }
                }
            } else {
                lineX += label.width;
                if (label.width > 0) {
                    lineX += wordGap;
                }
                if (rowHeight < label.height) {
                    rowHeight = label.height;
                }
            }
            this.lines[count] = label;
            // Growing right after storing keeps a free slot for the next label.
            if (++count >= capacity) {
                if (capacity < growthLimit) {
                    growth <<= 1;
                }
                capacity += growth;
                Label[] grown = new Label[capacity];
                System.arraycopy(this.lines, 0, grown, 0, this.lines.length);
                this.lines = grown;
            }
            if (i >= chars.length) {
                // The top of the last row plus one line height.
                this.textHeight = lineY + font.lineHeight;
                Label[] trimmed = new Label[count];
                System.arraycopy(this.lines, 0, trimmed, 0, trimmed.length);
                this.lines = trimmed;
                this.alignLines();
                return;
            }
        }
    }

    /**
     * Groups labels into lines at each label whose x is 0, since layout gives every row's first
     * label x 0. It then shifts all labels of a line by the same amount, taken from the free space
     * right of the line's last label. Example: width 200 and a last label at x 100 with width 40
     * give 30 for centring and 60 for right alignment.
     */
    private void alignLines() {
        int lineStart = 0;
        int index = 1;
        while (index <= this.lines.length) {
            if (index == this.lines.length || this.lines[index].x == 0) {
                int offset = 0;
                switch (this.lineAlign) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        offset = this.width - (this.lines[index - 1].x + this.lines[index - 1].width) >> 1;
                        break;
                    }
                    case 2: {
                        offset = this.width - (this.lines[index - 1].x + this.lines[index - 1].width);
                        break;
                    }
                    default: {
                        offset = 0;
                        break;
                    }
                }
                int j = lineStart;
                while (j < index) {
                    Label label = this.lines[j];
                    label.x += offset;
                    ++j;
                }
                lineStart = index;
            }
            ++index;
        }
    }
}
