/*
 * Drives the main menu into the settings screen and checks that each key press changes the live
 * static values straight away: control mode, difficulty, music with its sound player, vibration,
 * and the player name typed with phone keypad keys. It ends by checking where the menu cursor is
 * left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void settingsChangeTheLiveValuesAndTheNameIsTyped() {
        GameDriver.toMainMenu();
        // The third menu entry opens settings, which runs as sub-state 3 of the menu.
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, MotoGame.subState);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, Settings.controlMode);
        // Control mode has two values, so a second right press wraps 1 back to 0.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, Settings.controlMode);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, Settings.difficulty);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(MotoGame.musicOn);
        assertTrue(MotoGame.soundPlayer.enabled);
        GameDriver.press(GameDriver.DOWN);
        // Left turns vibration off, while right on the row above turned music on.
        GameDriver.press(GameDriver.LEFT);
        assertFalse(MotoGame.vibrateOn);
        // the name: 2 twice gives B, 3 gives D, the left soft key deletes, the right one ends
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertTrue(MotoGame.editingName);
        // Four deletes clear the stored name before anything is typed.
        GameDriver.press(GameDriver.SOFT_LEFT, 4);
        GameDriver.press('2', 2);
        GameDriver.press('3');
        GameDriver.paint();
        GameDriver.press('9');
        // This delete removes the pending '9', so only "BD" is kept.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(MotoGame.editingName);
        assertEquals("BD", MotoGame.playerName);
        // up or down end the editing too, and move on
        GameDriver.press(GameDriver.SELECT);
        assertTrue(MotoGame.editingName);
        GameDriver.press('8');
        // Down commits the pending '8' as T and moves the cursor from the name row (index 4) back
        // to row 0.
        GameDriver.press(GameDriver.DOWN);
        assertFalse(MotoGame.editingName);
        assertEquals("BDT", MotoGame.playerName);
        assertEquals(0, MotoGame.instance.selectedIndex);
        // Leaving settings returns to the menu with the cursor on the settings entry.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, MotoGame.subState);
        assertEquals(2, MotoGame.instance.selectedIndex);
    }
}
