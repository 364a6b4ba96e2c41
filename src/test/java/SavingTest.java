/*
 * Saves settings, the name, track statistics, the saved round, the rear tuning and a high score.
 * Each field is overwritten and the values must come back from the record store, both by a direct
 * read and by the loading steps of a new start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SavingTest {
    /**
     * Each field is set to a value unlike the saved one, so that a restore can be seen.
     */
    private static void clobber() {
        Settings.controlMode = 0;
        Settings.difficulty = 0;
        MotoGame.playerName = "X";
        MotoGame.trackCounts[3] = 0;
        MotoGame.trackBestLap[3] = -1;
        MotoGame.lastTrack = -1;
        MotoGame.race.tuningRear = 0;
        MotoGame.instance.scores[0] = 0;
    }

    private static void assertRestored() {
        assertEquals(1, Settings.controlMode);
        assertEquals(2, Settings.difficulty);
        assertEquals("ZED", MotoGame.playerName);
        assertEquals(4, MotoGame.trackCounts[3]);
        assertEquals(65432, MotoGame.trackBestLap[3]);
        assertEquals(7, MotoGame.lastTrack);
        assertEquals(200, MotoGame.race.tuningRear);
        assertEquals(175, MotoGame.instance.scores[0]);
    }

    @Test
    public void savedGameComesBackAfterANewStart() {
        GameDriver.toMainMenu();
        GameDriver.hold();
        Settings.controlMode = 1;
        Settings.difficulty = 2;
        MotoGame.playerName = "ZED";
        MotoGame.trackCounts[3] = 4;
        MotoGame.trackBestLap[3] = 65432;
        MotoGame.lastTrack = 7;
        MotoGame.race.tuningRear = 200;
        MotoGame.instance.scores[0] = 175;
        // True writes the store and false reads it back; both return true here.
        assertTrue(MotoGame.instance.syncRecordStore(true));
        clobber();
        assertTrue(MotoGame.instance.syncRecordStore(false));
        assertRestored();
        // a new start: the loading steps read the store
        clobber();
        // Rerunning the loading from step 5 makes the loading steps read the store as a new start
        // would.
        MotoGame.gameState = 1;
        MotoGame.loadingStep = 5;
        GameDriver.release();
        GameDriver.start();
        assertRestored();
        // The rear tuning read from the store also fills the bike menu's second value.
        assertEquals(200, MotoGame.instance.bikeValues[1]);
    }
}
