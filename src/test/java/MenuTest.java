/*
 * Steps through the menus into the single race and championship track screens. It checks the
 * bounds of the track number, the statistics rows, scrolling, and the way back to the menus. It
 * also checks continuing or restarting a championship under way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void singleRaceTrackScreenStepsThroughTheTracks() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        // Select on the first main menu entry opens the race type submenu, state 12.
        assertEquals(12, MotoGame.subState);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, MotoGame.subState);
        assertEquals(2, MotoGame.raceMode);
        assertEquals(0, MotoGame.currentTrack);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, MotoGame.currentTrack);
        // The track stays at 0 when going left and stops at 17 going right: there are 18 tracks,
        // with no wrap.
        GameDriver.press(GameDriver.RIGHT, 18);
        assertEquals(17, MotoGame.currentTrack);
        // the statistics rows follow the track
        MotoGame.trackCounts[16] = 3;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(16, MotoGame.currentTrack);
        assertEquals(3, MotoGame.instance.menuValuesCurrent[3]);
        // the rows scroll under the route map
        GameDriver.press(GameDriver.DOWN, 6);
        assertEquals(6, MotoGame.instance.selectedIndex);
        GameDriver.paint();
        // Going back restores the submenu cursor to entry 2, the one that opened the track screen.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(12, MotoGame.subState);
        assertEquals(2, MotoGame.instance.selectedIndex);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, MotoGame.subState);
    }

    @Test
    public void championshipTrackIsFixedAndCanBeContinuedOrRestarted() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, MotoGame.raceMode);
        // Another test in this JVM may already have left a round saved; the branch makes one if
        // not.
        if (MotoGame.lastTrack < 0) {
            assertEquals(1, MotoGame.subState);
            assertEquals(0, MotoGame.currentTrack);
            GameDriver.press(GameDriver.RIGHT);
            // In a championship the track is fixed, so going right leaves it at 0.
            assertEquals(0, MotoGame.currentTrack);
            GameDriver.paint();
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.press(GameDriver.SOFT_RIGHT);
            // A saved round is planted, so that opening the championship again brings up the
            // continue question.
            MotoGame.lastTrack = 5;
            GameDriver.press(GameDriver.SELECT);
            GameDriver.press(GameDriver.DOWN, 3);
            GameDriver.press(GameDriver.SELECT);
        }
        // a championship under way: continue at its round
        assertEquals(9, MotoGame.subState);
        GameDriver.paint();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, MotoGame.subState);
        assertEquals(5, MotoGame.currentTrack);
        // or start a new one, after a question
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SELECT);
        // A score is planted so that the new championship can be seen to reset it.
        MotoGame.score = 30;
        GameDriver.press(GameDriver.DOWN);
        // The second answer to the continue question leads to a confirmation, state 10, and select
        // there starts a new championship.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(10, MotoGame.subState);
        GameDriver.paint();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, MotoGame.subState);
        assertEquals(0, MotoGame.currentTrack);
        // A new championship records round 0 at once, not -1.
        assertEquals(0, MotoGame.lastTrack);
        assertEquals(0, MotoGame.score);
    }
}
