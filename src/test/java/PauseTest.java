/*
 * Pauses a race that has begun running, by the left soft key and by hiding the phone. It checks
 * that resuming moves the lap clock on by the paused time, and that quitting from the pause menu
 * goes back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    /**
     * The first submenu entry starts a quick race; the loop is let go and the test waits for phase
     * 1.
     */
    private static void toRacing() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.startRace();
        GameDriver.release();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return RaceState.phase == 1;
            }
        });
    }

    @Test
    public void resumeLeavesThePausedTimeOut() {
        toRacing();
        long lapStart = MotoGame.race.lapStartTime;
        GameDriver.press(GameDriver.SOFT_LEFT);
        // The pause menu is a menu screen, state 2, with sub state 7.
        assertEquals(2, MotoGame.gameState);
        assertEquals(7, MotoGame.subState);
        GameDriver.paint();
        GameDriver.sleep(1000);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, MotoGame.gameState);
        // The lap start moves forward by at least the second spent paused, so the pause is not
        // counted, and the segment start is set to the same time.
        assertTrue(MotoGame.race.lapStartTime - lapStart >= 1000L);
        assertEquals(MotoGame.race.lapStartTime, MotoGame.race.segmentStart);
        // quit to the main menu
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        // The second pause entry quits; the menu background image is loaded again for the main
        // menu.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, MotoGame.gameState);
        assertEquals(0, MotoGame.subState);
        assertNotNull(MotoGame.menuBackImage);
    }

    @Test
    public void hidingThePhonePausesTheRace() {
        toRacing();
        MotoGame.instance.hideNotify();
        // Hiding pauses at once; after showing the phone again and two frames, the game is in the
        // menu state and select resumes the race.
        assertEquals(7, MotoGame.subState);
        MotoGame.instance.showNotify();
        GameDriver.frames(2);
        assertEquals(2, MotoGame.gameState);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, MotoGame.gameState);
    }
}
