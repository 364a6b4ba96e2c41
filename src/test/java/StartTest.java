/*
 * Follows the start of the game: splash with loaded strings and routes, then the sound question,
 * whose two answers set music and the sound player on or off. The second answer is reached by
 * setting the game state back to the question by hand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundQuestionThenMainMenu() {
        GameDriver.start();
        assertEquals(1, MotoGame.gameState);
        assertNotNull(MotoGame.splashImage);
        assertEquals(230, MotoGame.strings.length);
        // String 142 is built from the midlet.version system property.
        assertEquals("VERSION " + System.getProperty("midlet.version"), MotoGame.strings[142]);
        // Eighteen routes are loaded, the last one included.
        assertEquals(18, MotoGame.instance.routeX.length);
        assertNotNull(MotoGame.instance.routeX[17]);
        GameDriver.paint();
        // Select leaves the splash for the sound question, state 9.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(9, MotoGame.gameState);
        GameDriver.paint();
        // yes: music on, the theme looping
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(2, MotoGame.gameState);
        assertEquals(0, MotoGame.subState);
        assertTrue(MotoGame.musicOn);
        assertTrue(MotoGame.soundPlayer.enabled);
        assertNotNull(MotoGame.soundPlayer.player);
        GameDriver.paint();
        // no: music off
        GameDriver.hold();
        MotoGame.gameState = 9;
        GameDriver.release();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(2, MotoGame.gameState);
        assertFalse(MotoGame.musicOn);
        assertFalse(MotoGame.soundPlayer.enabled);
    }
}
