/*
 * Loads the label font from the menu library and draws into a black image to check where the
 * anchors place text. It also checks where wrapped text breaks, using the y of its last line.
 * Pixels that come out white mark where a glyph landed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontRendererTest {
    /**
     * The font is shared by both tests because it is loaded only once, before the class runs.
     */
    private static FontRenderer font = new FontRenderer();
    private Image image = Image.createImage(128, 160);
    private Graphics g = this.image.getGraphics();

    @BeforeClass
    public static void loadTheLabelFont() throws Exception {
        GameDriver.start();
        Resources.loadLibrary("/menu.lib", false);
        // The metrics come from stream 2 and the glyph image from resource 3, both read while the
        // menu library is open.
        font.load(null, null, Resources.openStream(2), Image.createImage(Resources.getResource(3), 0, Resources.getResource(3).length));
        Resources.closeLibrary();
    }

    private boolean glyphAt(int x, int y) {
        int[] pixel = new int[1];
        this.image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The top byte is masked off so only the colour decides whether a glyph pixel is there.
        return (pixel[0] & 0xffffff) == 0xffffff;
    }

    @Test
    public void anchorsPlaceTheTextAroundThePoint() {
        // glyphs are blank white blocks: a black image shows where they land; A is 5 wide, 8 high
        this.g.setColor(0);
        this.g.fillRect(0, 0, 128, 160);
        // Anchor 2 puts the text to the left of x: the 5 wide A covers columns 15 to 19.
        font.drawString(this.g, "A", 20, 10, 2);
        assertFalse(this.glyphAt(20, 10));
        assertTrue(this.glyphAt(19, 10));
        assertTrue(this.glyphAt(15, 10));
        assertFalse(this.glyphAt(14, 10));
        // Anchor 5 centres on x and ends at y: the 10 wide "AA" covers columns 59 to 68 and rows
        // 150 to 157.
        font.drawString(this.g, "AA", 64, 158, 5);
        assertTrue(this.glyphAt(59, 157));
        assertTrue(this.glyphAt(68, 150));
        assertFalse(this.glyphAt(69, 150));
        assertFalse(this.glyphAt(59, 149));
        assertEquals(10, font.lineHeight);
    }

    @Test
    public void wrappedTextBreaksAtBreakCharsAndNewLines() {
        // The 100 wide line fits "AB CD", so only the '|' breaks, giving lines at 20 and 32, 12
        // apart.
        font.drawWrapped(this.g, "AB CD|EF", 0, 20, 100, 12, " ", '|', 0);
        assertEquals(32, font.lastY);
        // too narrow for "AB CD": it breaks after the space
        font.drawWrapped(this.g, "AB CD|EF", 0, 20, 14, 12, " ", '|', 0);
        assertEquals(44, font.lastY);
        // no break char fits: the line is cut where it is full
        font.drawWrapped(this.g, "ABCDEF", 0, 20, 10, 12, " ", '|', 0);
        // Two 5 wide letters fill each line of width 10, giving three lines at 20, 32 and 44.
        assertEquals(44, font.lastY);
    }
}
