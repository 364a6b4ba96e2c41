/*
 * Opens the high score, help and about screens from the main menu and pages through them. It
 * checks the default score table of a fresh store, the number of pages, and the version text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScreensTest {
    @Test
    public void highScoresShowTheDefaultTable() {
        GameDriver.toMainMenu();
        // One step down opens the high scores, state 13, with the default table of a fresh record
        // store.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(13, MotoGame.subState);
        assertEquals("BLAZE", MotoGame.instance.names[0]);
        assertEquals(150, MotoGame.instance.scores[0]);
        assertEquals("VIPER", MotoGame.instance.names[7]);
        assertEquals(10, MotoGame.instance.scores[7]);
        GameDriver.paint();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, MotoGame.subState);
    }

    @Test
    public void helpHasEightPages() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(4, MotoGame.subState);
        // The left soft key turns pages from 1 to 8 and the right one goes back one; at page 8 a
        // further left press leaves help.
        GameDriver.press(GameDriver.SOFT_LEFT, 7);
        assertEquals(8, MotoGame.instance.helpPage);
        GameDriver.paint();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(7, MotoGame.instance.helpPage);
        GameDriver.press(GameDriver.SOFT_LEFT, 2);
        assertEquals(0, MotoGame.subState);
    }

    @Test
    public void aboutHasTwoPagesAndTheVersion() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN, 4);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(5, MotoGame.subState);
        // The version comes from the midlet.version property written into the application
        // properties by the driver.
        assertTrue(MotoGame.instance.aboutText.indexOf("VERSION " + System.getProperty("midlet.version")) >= 0);
        GameDriver.paint();
        // The left soft key turns to page 2, and on page 2 it returns to the main menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(2, MotoGame.instance.aboutPage);
        GameDriver.paint();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, MotoGame.subState);
    }
}
