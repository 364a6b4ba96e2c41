import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the game's resource libraries. A library is a text file of "id file" lines; each file
 * lies beside the library on the class path. Ids are global, so one library is open at a time.
 */
public final class Resources {
    /**
     * files maps an id to a path, and loaded keeps bytes already read.
     */
    private static Hashtable files = new Hashtable();
    private static Hashtable loaded = new Hashtable();

    /**
     * Opens a library. With append false the library open before is closed first.
     */
    public static void loadLibrary(String name, boolean append) {
        if (!append) {
            closeLibrary();
        }
        // Keeps the trailing slash: "/race.lib" gives "/".
        String folder = name.substring(0, name.lastIndexOf('/') + 1);
        try {
            String[] lines = readStrings(null, Resources.class.getResourceAsStream(name));
            for (int i = 0; i < lines.length; i++) {
                int space = lines[i].indexOf(' ');
                // Lines with no space, or starting with one, are skipped. A bad id throws and ends
                // reading, but the ids read before it stay.
                if (space > 0) {
                    files.put(new Integer(Integer.parseInt(lines[i].substring(0, space))), folder + lines[i].substring(space + 1).trim());
                }
            }
        }
        catch (Exception e) {
            // Only printed. getResource then throws for the ids that are missing.
            System.out.println(new StringBuffer().append("library ").append(name).append(": ").append(e.toString()).toString());
        }
    }

    public static void closeLibrary() {
        files.clear();
        // The cache goes too, since the next library's ids name other files.
        loaded.clear();
    }

    /**
     * The bytes of a resource of the open library, read once and kept until freeResource.
     */
    public static byte[] getResource(int id) throws IOException {
        Integer key = new Integer(id);
        byte[] data = (byte[])loaded.get(key);
        if (data != null) return data;
        String file = (String)files.get(key);
        InputStream in = file == null ? null : Resources.class.getResourceAsStream(file);
        if (in == null) {
            throw new IOException(new StringBuffer().append("no resource ").append(id).toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // read returns -1 at the end. It returns 0 only for an empty buffer.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        data = out.toByteArray();
        // Every later call returns this same array, so its callers share it.
        loaded.put(key, data);
        return data;
    }

    public static void freeResource(int id) {
        loaded.remove(new Integer(id));
    }

    public static InputStream openStream(int id) throws IOException {
        return new ByteArrayInputStream(getResource(id));
    }

    /**
     * Reads a text of one string per line; line n is string n. A null encoding reads UTF-8.
     */
    public static String[] readStrings(String encoding, InputStream in) throws IOException {
        // An encoding the platform lacks throws UnsupportedEncodingException.
        InputStreamReader reader = new InputStreamReader(in, encoding == null ? "UTF-8" : encoding);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char)c);
            }
        }
        // A last line without a newline is kept, and a final newline adds no empty string. "\r" is
        // dropped, so CRLF text reads the same.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        reader.close();
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }

    public static short readUnsignedByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return (short)b;
    }

    public static byte readByte(InputStream in) throws IOException {
        return (byte)readUnsignedByte(in);
    }

    /**
     * Reads four bytes, low byte first.
     */
    public static int readInt(InputStream in) throws IOException {
        // Java evaluates the reads left to right: bytes 01 02 00 00 give 0x0201 = 513.
        return readUnsignedByte(in) | readUnsignedByte(in) << 8 | readUnsignedByte(in) << 16 | readUnsignedByte(in) << 24;
    }

    /**
     * A value between the two bounds, given in either order.
     */
    public static int randomBetween(int a, int b) {
        // Adding 1 makes the span count both bounds.
        return Math.min(a, b) + MotoGame.randomInt(Math.abs(a - b) + 1);
    }
}
