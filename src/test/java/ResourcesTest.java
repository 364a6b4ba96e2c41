/*
 * Reads resources from the jar's libraries by id and reads numbers and text from streams. It also
 * checks randomBetween. None of this uses the running game.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void libraryResourcesAreReadByIdAndStreamedAnew() throws IOException {
        Resources.loadLibrary("/levels.lib", false);
        assertTrue(Resources.getResource(24).length > 0);
        // Opening the menu library replaces the levels library, so resource 24 can no longer be
        // read.
        Resources.loadLibrary("/menu.lib", false);
        // stream 5 is opened twice: each call starts at the beginning
        assertEquals('1', Resources.openStream(5).read());
        assertEquals('1', Resources.openStream(5).read());
        try {
            Resources.getResource(24);
            fail("a resource of the library closed before");
        }
        catch (IOException e) {
        }
        Resources.closeLibrary();
    }

    @Test
    public void numbersAreReadLowByteFirstAndTheEndIsAnError() throws IOException {
        // The first four bytes read low byte first give 0x0000ff98, 65432; 0xff as a signed byte
        // is -1, and 7 unsigned is 7.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {(byte)0x98, (byte)0xff, 0, 0, (byte)0xff, 7});
        assertEquals(65432, Resources.readInt(in));
        assertEquals(-1, Resources.readByte(in));
        assertEquals(7, Resources.readUnsignedByte(in));
        try {
            // With the stream empty, reading another byte throws EOFException.
            Resources.readUnsignedByte(in);
            fail("read past the end");
        }
        catch (EOFException e) {
        }
    }

    @Test
    public void stringsAreLinesAndRandomBetweenTakesEitherOrder() throws IOException {
        // The carriage return is dropped, the empty line kept, '|' is not a separator, and the
        // last newline adds no empty string.
        String[] strings = Resources.readStrings(null, new ByteArrayInputStream("A\r\n\nC|D\n".getBytes("UTF-8")));
        assertArrayEquals(new String[] {"A", "", "C|D"}, strings);
        for (int i = 0; i < 200; i++) {
            // The bounds are given high first and the result still lies from 2000 to 3000.
            int value = Resources.randomBetween(3000, 2000);
            assertTrue(value >= 2000 && value <= 3000);
        }
    }
}
