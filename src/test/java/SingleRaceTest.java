/*
 * Plays a single race from the main menu: picks track 3, sets laps and rear tuning, then rides
 * qualifying and the race. Qualifying runs with 2 laps whatever was chosen, and its finishing
 * place becomes the race's starting place. The race result is stored as the best place for that
 * track.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SingleRaceTest {
    @Test
    public void qualifyingSetsTheGridOfTheRaceWithTheChosenLaps() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.SELECT);
        // Three right presses move the track choice from 0 to 3.
        GameDriver.press(GameDriver.RIGHT, 3);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // 4 laps and the rear at 150
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(3, MotoGame.currentTrack);
        assertEquals(150, MotoGame.race.tuningRear);
        assertTrue(MotoGame.qualifying);
        assertEquals(2, RaceState.laps);
        GameDriver.startRace();
        GameDriver.ride();
        // qualifying done: the race loads with the chosen laps, from the place qualifying gave
        int place = MotoGame.race.position;
        assertEquals(4, MotoGame.gameState);
        assertFalse(MotoGame.qualifying);
        // The 4 chosen laps take effect only once qualifying ends.
        assertEquals(4, RaceState.laps);
        GameDriver.release();
        GameDriver.startRace();
        assertEquals(place, MotoGame.race.position);
        assertEquals(0, MotoGame.race.lap);
        GameDriver.ride();
        assertEquals(6, MotoGame.gameState);
        assertEquals(4, MotoGame.race.lap);
        // The best place is stored by track index, here 3.
        assertEquals(MotoGame.race.position, MotoGame.trackBestPlace[3]);
        GameDriver.release();
        GameDriver.paint();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, MotoGame.subState);
    }
}
