import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: glyphs stand side by side in one image, in the order of the metrics. The metrics
 * are text: the line height, then the characters, then their widths in pixels.
 */
public final class FontRenderer {
    public int lineHeight;
    // y of the last line drawWrapped drew
    public int lastY;
    private String characters;
    private int[] offsets;
    private int[] widths;
    private Image glyphs;

    /**
     * Characters and widths given as null are read from the metrics.
     */
    public void load(String characters, int[] widths, InputStream metrics, Image glyphs) throws IOException {
        String[] lines = Resources.readStrings(null, metrics);
        this.lineHeight = Integer.parseInt(lines[0].trim());
        this.characters = characters != null ? characters : lines[1];
        // The widths line must hold one number per character, each followed by one space. The
        // added space ends the last number like the others. A missing number makes indexOf return
        // -1 and substring throw.
        if (widths == null) {
            widths = new int[this.characters.length()];
            String text = lines[2].trim() + " ";
            for (int i = 0, start = 0; i < widths.length; i++) {
                int end = text.indexOf(' ', start);
                widths[i] = Integer.parseInt(text.substring(start, end));
                start = end + 1;
            }
        }
        this.widths = widths;
        // Glyph i starts where the earlier glyphs end: widths 3, 5, 4 give offsets 0, 3, 8.
        this.offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            this.offsets[i] = this.offsets[i - 1] + widths[i - 1];
        }
        this.glyphs = glyphs;
    }

    private int charWidth(char c) {
        // A character not in the set takes no width, and drawString skips it.
        int index = this.characters.indexOf(c);
        return index < 0 ? 0 : this.widths[index];
    }

    private int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += this.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Anchor 0 draws right of x, 1 centred on x, 2 left of x; adding 4 makes y the bottom of the
     * text instead of its top.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        // Centring rounds down: a width of 7 moves x 3 pixels left.
        if ((anchor & 3) == 1) {
            x -= this.stringWidth(text) / 2;
        } else if ((anchor & 3) == 2) {
            x -= this.stringWidth(text);
        }
        if ((anchor & 4) != 0) {
            // The bottom is taken from the glyph image height, not from lineHeight.
            y -= this.glyphs.getHeight();
        }
        for (int i = 0; i < text.length(); i++) {
            // indexOf finds the first match, so a character listed twice always draws its first
            // glyph.
            int index = this.characters.indexOf(text.charAt(i));
            if (index < 0) continue;
            g.drawRegion(this.glyphs, this.offsets[index], 0, this.widths[index], this.glyphs.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.widths[index];
        }
    }

    /**
     * Draws text in lines no wider than width, broken after one of breakChars where it can and
     * always at newLine.
     */
    public void drawWrapped(Graphics g, String text, int x, int y, int width, int lineHeight, String breakChars, char newLine, int anchor) {
        this.lastY = y;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastBreak = -1;
            int lineWidth = 0;
            while (end < text.length() && text.charAt(end) != newLine) {
                lineWidth += this.charWidth(text.charAt(end));
                // end > start keeps at least one character per line, so a glyph wider than width
                // still moves the text on. The overflowing character starts the next line.
                if (end > start && lineWidth > width) break;
                if (breakChars.indexOf(text.charAt(end)) >= 0) {
                    lastBreak = end + 1;
                }
                ++end;
            }
            // The line cuts after the last break character only when it stopped for width. Without
            // a break character it cuts mid-word.
            if (end < text.length() && text.charAt(end) != newLine && lastBreak > start) {
                end = lastBreak;
            }
            // trim drops the spaces left at a cut.
            this.drawString(g, text.substring(start, end).trim(), x, y, anchor);
            this.lastY = y;
            y += lineHeight;
            start = end;
            // The newline itself is skipped, so two newlines in a row give an empty line. Empty
            // text draws nothing and leaves lastY at y.
            if (start < text.length() && text.charAt(start) == newLine) {
                ++start;
            }
        }
    }
}
