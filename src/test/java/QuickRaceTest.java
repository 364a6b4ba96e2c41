/*
 * Rides a quick race against 22 riders to the end with one of them retired. It checks the results
 * table of 23 rows, the player's row and the retired rider's row, and how far the table scrolls.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuickRaceTest {
    @Test(timeout = 60000)
    public void fourLapsAgainstTwentyTwoRidersThenResults() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        // The first submenu entry loads a race at once, state 4, in race mode 1.
        GameDriver.press(GameDriver.SELECT);
        assertEquals(4, MotoGame.gameState);
        assertEquals(1, MotoGame.raceMode);
        GameDriver.startRace();
        assertEquals(3, MotoGame.gameState);
        RaceState race = MotoGame.race;
        assertEquals(22, race.riders.length);
        // The road has one segment per route point of the chosen track.
        assertEquals(MotoGame.instance.routeX[MotoGame.currentTrack].length, race.segmentCount);
        // The loop is held after the start, so the test paints the race screen itself.
        MotoGame.instance.paint(javax.microedition.lcdui.Image.createImage(128, 160).getGraphics());
        // one of the first three riders retires
        race.riders[1].retired = true;
        GameDriver.ride();
        assertEquals(6, MotoGame.gameState);
        assertEquals(4, race.lap);
        assertTrue(RaceState.showRanking);
        // Finishing the race counts it for the track.
        assertEquals(1, MotoGame.trackCounts[MotoGame.currentTrack]);
        // the player's row of the 23 stands at its place, with its time
        assertEquals(-1, MotoGame.instance.resultRiders[race.position - 1]);
        assertEquals(race.raceTime, MotoGame.instance.resultTimes[race.position - 1]);
        // the retired rider stands in the bottom row, with no time
        assertEquals(1, MotoGame.instance.resultRiders[22]);
        assertEquals(-1L, MotoGame.instance.resultTimes[22]);
        GameDriver.release();
        GameDriver.paint();
        // Twenty presses down stop the scroll at 16.
        GameDriver.press(GameDriver.DOWN, 20);
        assertEquals(16, MotoGame.scroll);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(2, MotoGame.gameState);
        assertEquals(0, MotoGame.subState);
    }
}
