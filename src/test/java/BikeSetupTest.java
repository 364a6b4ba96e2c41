/*
 * Walks from the main menu into the bike setup screen through key presses, then checks the setup
 * sliders, the engine choice and the laps row. Each press is checked against both the menu's
 * values and the race or game fields it writes to. The test ends with the defaults row resetting
 * them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BikeSetupTest {
    @Test
    public void slidersEngineLapsAndDefaults() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.SELECT);
        // From the track screen of a single race, the left soft key moves on to the setup screen,
        // state 8.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(8, MotoGame.subState);
        MotoGame game = MotoGame.instance;
        // single race: the laps row first, then the saved setup one row later
        assertSame(GameData.BIKE_LAP_ITEMS, game.menuIds);
        assertEquals(125, game.menuValuesCurrent[1]);
        assertEquals(125, game.menuValuesCurrent[2]);
        GameDriver.press(GameDriver.DOWN);
        // Each step moves a slider by 25, from 125 to 150 here, and the new value is written into
        // the race at once.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(150, game.menuValuesCurrent[1]);
        assertEquals(150, MotoGame.race.tuningFront);
        // Five more steps would reach 275, but the slider holds at 250.
        GameDriver.press(GameDriver.RIGHT, 5);
        assertEquals(250, game.menuValuesCurrent[1]);
        // Eleven steps down from 250 would pass zero; the slider stops at 0.
        GameDriver.press(GameDriver.LEFT, 11);
        assertEquals(0, game.menuValuesCurrent[1]);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, game.menuValuesCurrent[3]);
        assertEquals(1, MotoGame.race.engineClass);
        // Painting between the two presses runs the setup screen's drawing with the second engine
        // chosen.
        GameDriver.paint();
        GameDriver.press(GameDriver.RIGHT);
        // The engine row has two choices and wraps from 1 back to 0.
        assertEquals(0, MotoGame.race.engineClass);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.RIGHT);
        // Two steps down from the engine row wrap round to the laps row; index 1 gives 4 laps and
        // index 2 gives 6.
        assertEquals(1, game.menuValuesCurrent[0]);
        assertEquals(4, MotoGame.chosenLaps);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(6, MotoGame.chosenLaps);
        // DEFAULTS
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, game.menuValuesCurrent[0]);
        assertEquals(125, game.menuValuesCurrent[1]);
        assertEquals(125, game.menuValuesCurrent[2]);
        assertEquals(0, game.menuValuesCurrent[3]);
    }
}
