import javax.microedition.lcdui.Graphics;

/**
 * Edits the player name with the digit keys, as on a phone: a key gives the first letter of its
 * group, and the same key again within a second steps the letter. The left soft key deletes.
 */
public final class NameEditor {
    // the high score table keeps five letters of a name
    private static final int MAX_LENGTH = 5;
    // letter groups of keys 1 to 9 and 0, in the order of their key bits
    private static final String[] LETTERS = {"1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0"};
    public String text;
    private int lastKey = -1;
    private long lastTime;

    public NameEditor(String text) {
        this.text = text;
    }

    public void update(int keysJustPressed, long now) {
        // These bits delete. They also end a letter cycle, so the next key adds a new letter.
        if ((keysJustPressed & 0x18000) != 0) {
            if (this.text.length() > 0) {
                this.text = this.text.substring(0, this.text.length() - 1);
            }
            this.lastKey = -1;
            return;
        }
        for (int key = 0; key < LETTERS.length; key++) {
            // Only the lowest pressed key of the frame counts, because the loop returns after one.
            if ((keysJustPressed & 1 << key) == 0) continue;
            // The same key within 1000 ms steps the last letter and wraps: "ABC2" after '2' gives
            // 'A'. A letter not in the group gives the group's first.
            if (key == this.lastKey && now - this.lastTime < 1000L && this.text.length() > 0) {
                char last = this.text.charAt(this.text.length() - 1);
                int next = (LETTERS[key].indexOf(last) + 1) % LETTERS[key].length();
                this.text = new StringBuffer().append(this.text.substring(0, this.text.length() - 1)).append(LETTERS[key].charAt(next)).toString();
            } else if (this.text.length() < MAX_LENGTH) {
                this.text = new StringBuffer().append(this.text).append(LETTERS[key].charAt(0)).toString();
            } else {
                // When the name is full, lastKey becomes -1, so pressing the key again cannot
                // change the last letter.
                key = -1;
            }
            this.lastKey = key;
            this.lastTime = now;
            return;
        }
    }

    /**
     * Draws the name with a blinking cursor after it.
     */
    public void paint(Graphics g, int x, int y, FontRenderer font, int anchor) {
        // The cursor shows for 500 ms and hides for 500 ms.
        if (MotoGame.frameTime / 500L % 2L == 0L) {
            font.drawString(g, new StringBuffer().append(this.text).append("_").toString(), x, y, anchor);
        } else {
            font.drawString(g, this.text, x, y, anchor);
        }
    }
}
