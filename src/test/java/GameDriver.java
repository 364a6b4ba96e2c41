import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Starts the game once in MicroEmulator's headless host and presses its keys. Each test class
 * runs in a JVM of its own, so each starts the game anew with an empty record store.
 */
public final class GameDriver {
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    private GameDriver() {
    }

    /** Starts the game and waits for the blinking prompt at the end of the loading steps. */
    public static void start() {
        // Only the first call in a JVM starts the emulator; later calls just wait for the prompt.
        if (MotoGame.instance == null) {
            String jad;
            try {
                // the application properties that a phone reads from the jar's manifest
                File file = File.createTempFile("moto", ".jad");
                file.deleteOnExit();
                FileWriter writer = new FileWriter(file);
                // The About screen shows this version, and ScreensTest looks for it.
                writer.write("MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
                writer.close();
                jad = file.getPath();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            // With the record store in memory, every JVM starts with an empty store.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "handset/device.xml", "CMIDlet", "--propertiesjad", jad});
        }
        waitFor(new Condition() {
            public boolean met() {
                // The game is ready once it has left loading or passed step 7.
                return MotoGame.instance != null && (MotoGame.gameState != 1 || MotoGame.loadingStep > 7);
            }
        });
    }

    /**
     * Starts the game and answers the sound question with no, which leads to the main menu; a
     * game already started goes back to the main menu. Either way its first entry is selected.
     */
    public static void toMainMenu() {
        start();
        hold();
        // Reset so that the menu opens on its first entry.
        MotoGame.instance.menuReturn = 0;
        if (MotoGame.gameState == 1) {
            release();
            // Still loading: select passes the prompt, and the right soft key answers the sound
            // question with no.
            press(SELECT);
            press(SOFT_RIGHT);
            return;
        }
        // Already past loading: the held game is put straight into the main menu.
        MotoGame.gameState = 2;
        MotoGame.instance.enterState(0);
        release();
    }

    public interface Condition {
        boolean met();
    }

    public static void waitFor(Condition condition) {
        // Each wait gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(5);
        }
    }

    /** Waits until the game loop has begun n more frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // The tick count is read anew for each frame, so n changes mean n frame starts.
            final long tick = MotoGame.tickCount;
            waitFor(new Condition() {
                public boolean met() {
                    return MotoGame.tickCount != tick;
                }
            });
        }
    }

    /** Stops the loop between two frames; the test then owns the game's state. */
    public static void hold() {
        MotoGame.paused = true;
        final long now = System.currentTimeMillis();
        // the loop has begun an iteration since, which stopped at the flag: no frame runs on
        waitFor(new Condition() {
            public boolean met() {
                return MotoGame.frameTime > now;
            }
        });
    }

    public static void release() {
        MotoGame.paused = false;
        // Waiting for two frame starts guarantees that one whole frame ran between them after the
        // flag cleared.
        frames(2);
    }

    /**
     * Holds a key down for a frame, so that the next frame sees it pressed once. Keys change only
     * while the loop is held, as the loop itself releases the soft keys every frame.
     */
    public static void press(int keyCode) {
        hold();
        MotoGame.instance.keyPressed(keyCode);
        // The key stays down for whole frames, then is released the same way, so one press is seen
        // once.
        release();
        hold();
        MotoGame.instance.keyReleased(keyCode);
        release();
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Waits for the race to load, then starts it with select; the loop is held after. */
    public static void startRace() {
        waitFor(new Condition() {
            public boolean met() {
                return MotoGame.gameState == 4 && MotoGame.raceLoaded;
            }
        });
        press(SELECT);
        // Held, so that ride() alone calls update and the loop does not also run.
        hold();
    }

    /**
     * Rides the held race, throttle open and steering back to the middle of the road, until the
     * game leaves the race; the clocks run on real time, a millisecond every ten updates.
     */
    public static void ride() {
        RaceState race = MotoGame.race;
        for (int i = 0; MotoGame.gameState == 3; i++) {
            // A limit of 100000 updates stops a race that never ends from hanging the test.
            if (i > 100000) throw new AssertionError("the race does not end");
            // 1024 is the throttle. Beyond 48 either side, the steering key that brings the offset
            // back toward 0 is held; 4096 lowers it.
            MotoGame.keysDown = 1024 | (race.offset > 48 ? 4096 : race.offset < -48 ? 8192 : 0);
            race.update();
            // Sleeping 1 ms every ten updates lets the real clock move on, so the race times grow.
            if (i % 10 == 0) {
                sleep(1);
            }
        }
        MotoGame.keysDown = 0;
    }

    /** Paints the current screen into an image, as the phone's display would. */
    public static void paint() {
        hold();
        // The game is painted on the test thread while the loop is held, so it never runs beside a
        // frame.
        MotoGame.instance.paint(Image.createImage(128, 160).getGraphics());
        release();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
