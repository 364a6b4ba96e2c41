/*
 * Checks the exit question from the main menu. No returns to the menu, while yes writes the record
 * store and ends the midlet. The name written before the exit is read back from the store
 * afterwards.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void noReturnsAndYesSavesAndEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN, 5);
        GameDriver.press(GameDriver.SELECT);
        // Five steps down select the exit entry, which asks a question, state 6.
        assertEquals(6, MotoGame.subState);
        GameDriver.paint();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(0, MotoGame.subState);
        MotoGame.playerName = "LEAVE";
        // The cursor is still on the exit entry, so select opens the question again, this time
        // answered with yes.
        GameDriver.press(GameDriver.SELECT);
        // yes ends the loop, so no frame follows the press
        GameDriver.hold();
        MotoGame.instance.keyPressed(GameDriver.SELECT);
        MotoGame.paused = false;
        // The midlet has ended once the emulator no longer reports it as the current one.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean met() {
                return MIDletBridge.getCurrentMIDlet() != CMIDlet.instance;
            }
        });
        // The name is changed after the exit, so reading the store shows what the yes wrote.
        MotoGame.playerName = "OTHER";
        assertTrue(MotoGame.instance.syncRecordStore(false));
        assertEquals("LEAVE", MotoGame.playerName);
    }
}
