/*
 * Checks the phone keypad letter entry. Repeating a key within a second steps the last letter, a
 * name holds at most five letters, and delete removes the last one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEditorTest {
    /**
     * The key values are bits of the key mask that update reads.
     */
    private static final int KEY_2 = 2, KEY_7 = 64, KEY_0 = 512, DELETE = 0x8000;

    @Test
    public void sameKeyWithinASecondStepsTheLetterAndWrapsRound() {
        NameEditor editor = new NameEditor("");
        for (int i = 0; i < 6; i++) {
            // The presses are 100 ms apart, well within a second, so each one steps the same
            // letter.
            editor.update(KEY_7, 1000L + i * 100L);
        }
        // P Q R S 7, then P again
        assertEquals("P", editor.text);
        // 3000 ms is more than a second after the last press, so the key adds a new letter.
        editor.update(KEY_7, 3000L);
        assertEquals("PP", editor.text);
        editor.update(KEY_2, 3100L);
        // Key 0 adds a space.
        editor.update(KEY_0, 3200L);
        assertEquals("PPA ", editor.text);
    }

    @Test
    public void keepsFiveLettersAndDeletesTheLast() {
        NameEditor editor = new NameEditor("ABCDE");
        // Five letters is the limit, so the key adds nothing.
        editor.update(KEY_2, 1000L);
        assertEquals("ABCDE", editor.text);
        // a key that added nothing does not step the last letter
        editor.update(KEY_2, 1100L);
        assertEquals("ABCDE", editor.text);
        editor.update(DELETE, 1200L);
        editor.update(KEY_2, 1300L);
        assertEquals("ABCDA", editor.text);
        editor = new NameEditor("");
        // Delete on an empty name leaves it empty.
        editor.update(DELETE, 1000L);
        assertEquals("", editor.text);
    }
}
