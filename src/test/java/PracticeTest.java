/*
 * Rides a practice race on track 1 lap by lap and checks that the track's best lap follows the
 * fastest lap so far. It checks that practice ends with no ranking and no place. Then it checks
 * that the track screen shows the best lap.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest {
    @Test
    public void lapTimesAndTheBestLapOfTheTrack() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        // One step down selects practice, race mode 0; going right picks track 1.
        assertEquals(0, MotoGame.raceMode);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.startRace();
        assertTrue(MotoGame.race.practiceMode);
        long best = Long.MAX_VALUE;
        for (int lap = 1; lap <= 4; lap++) {
            // The race is updated by hand with the throttle open; sleeping a millisecond every
            // eighth segment lets the real time clock advance.
            while (MotoGame.race.lap < lap) {
                MotoGame.keysDown = 1024;
                MotoGame.race.update();
                GameDriver.sleep(MotoGame.race.segment % 8 == 0 ? 1 : 0);
            }
            assertTrue(MotoGame.race.lastLapTime > 0);
            best = Math.min(best, MotoGame.race.lastLapTime);
            // After each lap the stored best is the smallest lap time so far.
            assertEquals(best, MotoGame.trackBestLap[1]);
        }
        GameDriver.ride();
        assertEquals(6, MotoGame.gameState);
        assertFalse(RaceState.showRanking);
        // Practice gives no place, so the track's best place stays 0.
        assertEquals(0, MotoGame.trackBestPlace[1]);
        GameDriver.release();
        GameDriver.paint();
        // the track screen shows the best lap
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, MotoGame.subState);
        assertEquals(1, MotoGame.currentTrack);
        assertEquals(best, MotoGame.instance.menuValuesCurrent[2]);
    }
}
