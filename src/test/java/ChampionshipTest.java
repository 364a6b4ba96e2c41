/*
 * Plays round 1 of a championship, qualifying and then the race, and checks the points handed out
 * and the standings screen. It then checks the saved round after a simulated restart. Last it
 * forces the end of round 18 to check the final screen and the high score table, with a score high
 * enough to enter the table and one too low.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void roundsStandingsFinalScreenAndContinueAfterARestart() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.SELECT);
        // No round is saved yet, so the championship entry opens the track screen directly instead
        // of the continue question.
        assertEquals(1, MotoGame.subState);
        // The two soft key presses pass the track screen and the setup screen, which starts the
        // loading.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // qualifying, then the race of round 1
        GameDriver.startRace();
        GameDriver.ride();
        GameDriver.release();
        GameDriver.startRace();
        GameDriver.ride();
        assertEquals(6, MotoGame.gameState);
        assertEquals(4, MotoGame.race.lap);
        // After round 1 the round to go on with, index 1, is kept in lastTrack.
        assertEquals(1, MotoGame.lastTrack);
        int total = 0;
        for (int i = 0; i < 22; i++) {
            total += MotoGame.instance.points[i];
        }
        // 39 points go to the first eight
        assertEquals(39, total + MotoGame.score);
        GameDriver.release();
        GameDriver.paint();
        GameDriver.press(GameDriver.SOFT_LEFT);
        // From the results the left soft key leads to the standings, state 8; select there returns
        // to the track screen at round 1.
        assertEquals(8, MotoGame.gameState);
        GameDriver.paint();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, MotoGame.gameState);
        assertEquals(1, MotoGame.subState);
        assertEquals(1, MotoGame.currentTrack);
        // a new start goes on at the saved round
        GameDriver.hold();
        // Clearing lastTrack and rerunning the loading from step 5 makes the game read the record
        // store again, which must bring round 1 back.
        MotoGame.lastTrack = -1;
        MotoGame.gameState = 1;
        MotoGame.loadingStep = 5;
        GameDriver.release();
        GameDriver.toMainMenu();
        assertEquals(1, MotoGame.lastTrack);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.SELECT);
        // With a saved round the championship entry asks first, state 9; select continues at that
        // round.
        assertEquals(9, MotoGame.subState);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, MotoGame.currentTrack);
        // after round 18: the final screen, and the score in the high score table
        GameDriver.hold();
        // Round index 17 is the last; the standings screen is shown with a final score of 120 and
        // a final standing set.
        MotoGame.currentTrack = 17;
        MotoGame.gameState = 8;
        MotoGame.score = 120;
        MotoGame.instance.finalStanding = 1;
        GameDriver.release();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(11, MotoGame.subState);
        assertEquals(MotoGame.playerName, MotoGame.instance.names[2]);
        assertEquals(120, MotoGame.instance.scores[2]);
        GameDriver.paint();
        GameDriver.press(GameDriver.SELECT);
        // Leaving the final screen goes to the main menu and clears the saved round to -1.
        assertEquals(0, MotoGame.subState);
        assertEquals(-1, MotoGame.lastTrack);
        // a final score below the lowest entry leaves the table as it was, with no banner
        GameDriver.hold();
        // Copies are taken so the table can be compared after a final score of 5.
        int[] scores = (int[]) MotoGame.instance.scores.clone();
        String[] names = (String[]) MotoGame.instance.names.clone();
        MotoGame.currentTrack = 17;
        MotoGame.gameState = 8;
        MotoGame.score = 5;
        GameDriver.release();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(11, MotoGame.subState);
        assertArrayEquals(scores, MotoGame.instance.scores);
        assertArrayEquals(names, MotoGame.instance.names);
        assertFalse(MotoGame.instance.newRecordPending);
    }
}
