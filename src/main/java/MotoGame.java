/*
 * Runs a motorbike racing game on a 128x160 full-screen MIDP canvas. A single thread loops in run:
 * it turns key events into per-frame edge bits, calls the update method chosen by gameState, then
 * repaints synchronously, so the paint methods see the state the update just left. When gameState
 * is 2, the menus are driven by subState. enterState and setMenuPage point the shared menuIds,
 * menuOptions and menuValuesCurrent tables at GameData lists, and refreshMenuValues fills them
 * from game state. Racing is delegated to RaceState in fixed 40 ms steps, and finishRace builds
 * the result table and championship points. Settings, records and progress are kept in one record
 * of the "MotoGP" record store through syncRecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MotoGame
extends GameCanvas
implements Runnable, GameData {
    /**
     * Set by the constructor so that other classes can reach the running canvas.
     */
    public static MotoGame instance;
    /**
     * Counts unpaused frames and wraps to 0 at 10000. paint only clears wasHidden once this count
     * is above 1.
     */
    public static long tickCount = 0L;
    /**
     * Selects the per-frame update in run and the painter in paint: 1 startup loading, 2 menus, 3
     * racing, 4 race loading, 6 results, 8 championship standings, 9 sound prompt. 0 makes run
     * save and shut the application down.
     */
    public static int gameState = 1;
    public static boolean running = false;
    /**
     * Set by resume and cleared by the first paint after tickCount passes 1.
     */
    public static boolean wasHidden = true;
    /**
     * Set by pause and cleared by resume. While it is true, run skips updating and repainting.
     */
    public static boolean paused = false;
    public static boolean drawEnabled = true;
    /**
     * Seeded from the clock, so the generated results and the random track differ from run to run.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Created in startup step 5. Besides the simulation it holds the bike setup (tuningFront,
     * tuningRear, engineClass), which the menus edit and syncRecordStore saves.
     */
    public static RaceState race = null;
    /**
     * labelFont is loaded in startup step 2 with its own glyph image. It draws option rows, the
     * HUD and the footer hints.
     */
    public static FontRenderer labelFont = new FontRenderer();
    public Image fontImage;
    public static FontRenderer titleFont = new FontRenderer();
    public static FontRenderer textFont = new FontRenderer();
    public static Image splashImage = null;
    public static Image menuBackImage = null;
    public static Image menuTopImage;
    public static Image menuBottomImage = null;
    public static Image arrowImage;
    /**
     * Horizontal wobble of the selection arrow, advanced by paintArrow in steps of arrowStep.
     */
    public static int arrowOffset = 0;
    public int arrowStep = 1;
    public static Image hudImage;
    /**
     * String table filled in startup step 1. Menu item ids, option values and header ids from
     * GameData all index into it.
     */
    public static String[] strings;
    /**
     * Height of the top menu image. Headers are drawn 17 px above it and content starts at it.
     */
    public int menuTop;
    public boolean menuLoaded = false;
    public int menuBottomHeight;
    /**
     * Row in menuIds that is highlighted. enterState and setMenuPage reset it to 0, and enterState
     * then may restore menuReturn.
     */
    public int selectedIndex = 0;
    /**
     * Menu screen shown while gameState is 2, for example 0 main menu, 1 track select, 7 race
     * pause overlay, 11 final championship screen. It is chosen through enterState.
     */
    public static int subState = 0;
    /**
     * X position where option values are drawn. It is fixed at 76 in startup step 3, which makes
     * valueX 86 and slider bars 42 px wide.
     */
    public int labelWidth;
    /**
     * High-score table of 8 entries. insertScore keeps it in descending order, and it is saved as
     * 4 bytes per score.
     */
    public int[] scores = new int[8];
    /**
     * Set when a championship result enters the high-score table. It makes the final screen blink
     * strings[127].
     */
    public boolean newRecordPending = false;
    /**
     * Names parallel to scores. syncRecordStore pads them to five characters before saving.
     */
    public String[] names = new String[8];
    /**
     * Each of these value arrays is parallel to one GameData item list and holds either option
     * indexes or slider values. menuValuesCurrent aliases whichever one the current screen uses,
     * so edits persist between visits.
     */
    public int[] bikeValues = new int[GameData.BIKE_OPTIONS.length];
    public int[] bikeLapValues = new int[GameData.BIKE_LAP_OPTIONS.length];
    public int[] trackInfoValues = new int[GameData.TRACK_INFO_ITEMS.length];
    public int[] settingsValues = new int[GameData.SETTINGS_ITEMS.length];
    public int[] pauseValues = new int[GameData.PAUSE_ITEMS.length];
    /**
     * Index into menuPages of the page shown on subState 2. menuPages holds header string ids, and
     * its entries 56 and 57 pick the item tables in setMenuPage.
     */
    public int menuPage;
    public int[] menuPages;
    public String hintRight = "";
    public String hintLeft = "";
    public static int spare = 0;
    private static int blinkFrame;
    private static int animTick = 0;
    /**
     * menuIds, menuOptions and menuValuesCurrent describe the current option list row by row.
     * menuOptions[i][0] of -2 marks a slider, -1 a plain number, and other values are string ids
     * selected by the value index.
     */
    public int[] menuIds = null;
    public int[][] menuOptions = null;
    public int[] menuValuesCurrent = null;
    /**
     * Track in use, 0 to 17. It indexes the per-track arrays, routeX/routeY and the track name and
     * description strings.
     */
    public static int currentTrack = 0;
    /**
     * Next championship track, or -1 when no championship is in progress. It is saved as a signed
     * byte.
     */
    public static int lastTrack = -1;
    /**
     * Per-track statistics, 18 entries each, shown on page 56 and saved by syncRecordStore.
     * trackBestLap uses 4 bytes, and the others are saved as single bytes.
     */
    public static int[] trackBestPlace = new int[18];
    public static int[] trackWins = new int[18];
    public static int[] trackTotals = new int[18];
    public static int[] trackCounts = new int[18];
    public static int[] trackBestLap = new int[18];
    /**
     * 0 practice (sets race.practiceMode, no results), 1 quick race on a random track, 2 single
     * race, 3 championship. The menus and finishRace branch on this value.
     */
    public static int raceMode = 0;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static String playerName = "NAME";
    public static SoundPlayer soundPlayer;
    /**
     * loopCount and fpsWindowStart measure frames over 2-second windows to give fps.
     */
    public static long loopCount = 0L;
    public static long fpsWindowStart = 0L;
    public static long now = 0L;
    public long fps = 0L;
    /**
     * Clock sampled once per frame in run. Update and paint code use it instead of reading the
     * time again, so all timing within one frame agrees.
     */
    public static long frameTime = 0L;
    public String debugInfo = "No debug info";
    /**
     * Milliseconds of race time not yet simulated. updateRace consumes it in 40 ms steps.
     */
    public static long accumulator = 0L;
    public static long lastTime = 0L;
    /**
     * Re-entrancy guard. A paint that arrives while another is in progress returns at once.
     */
    public static boolean painting = false;
    /**
     * Graphics of the paint call in progress. All painting helpers draw through it, so they are
     * only meaningful when called from paint.
     */
    public static Graphics graphics = null;
    /**
     * Track outlines from stream 12, one byte array per track. Indexes match currentTrack.
     */
    public byte[][] routeX = null;
    public byte[][] routeY = null;
    /**
     * Step counter shared by the startup loader and the race loader. It is reset to 0 before each
     * switch to gameState 4.
     */
    public static int loadingStep = 0;
    public static boolean raceLoaded = false;
    public static boolean showBackground = true;
    public boolean blinkText = false;
    /**
     * True while a race is the two-lap qualifying run. The results screen is not drawn in this
     * case, and syncRecordStore saves chosenLaps instead of RaceState.laps.
     */
    public static boolean qualifying = false;
    /**
     * Player's championship points. finishRace adds to it, and it is saved as one byte.
     */
    public static int score = 0;
    /**
     * Result rows for 23 places (22 riders plus the player). In resultRiders and rankOrder, -1
     * stands for the player and other values are rider indexes 0 to 21. points is indexed by
     * rider.
     */
    public int[] resultRiders = new int[23];
    public long[] resultTimes = new long[23];
    public int[] points = new int[22];
    public int[] rankOrder = new int[23];
    /**
     * Row to highlight when enterState(0) returns to the main menu.
     */
    public int menuReturn = 0;
    public String aboutText = "";
    public static boolean racePaused = false;
    /**
     * pauseStart is taken when racing is paused. Resuming shifts the race's clocks forward by
     * resumeTime minus pauseStart.
     */
    public static long pauseStart;
    public static long resumeTime;
    public long blinkTime = 0L;
    public boolean blinkOn = false;
    public int helpPage = 1;
    public int aboutPage = 1;
    /**
     * First visible row of the 23-row result and standings lists. 7 rows are shown, so it ranges
     * from 0 to 16.
     */
    public static int scroll = 0;
    /**
     * While positive, pollKeys discards input for that many frames.
     */
    public static int frameSkip = 0;
    /**
     * keysDown holds the bits of keys currently held, keysPrev the bits from the previous frame,
     * and keysJustPressed the bits that went down this frame. The update methods only read
     * keysJustPressed.
     */
    public static int keysJustPressed = 0;
    public static int keysDown = 0;
    public static int keysPrev = 0;
    /**
     * Set by key presses and name editing. The results screen is only redrawn when this is set.
     */
    public static boolean repaintNeeded;
    /**
     * Lap count the player chose. The race itself may run with RaceState.laps set to 2 for
     * qualifying.
     */
    public static int chosenLaps;
    public static boolean editingName = false;
    public NameEditor nameEditor = null;
    public Image finalImage;
    public Image finalThumb;
    /**
     * Player's 0-based championship standing, set at the end of finishRace. The final screen and
     * its images depend on it.
     */
    public int finalStanding = 22;

    /**
     * Returns a value from 0 to n-1 by taking the absolute remainder. For example, nextInt -7 with
     * n 3 gives -1, which becomes 1.
     */
    public static int randomInt(int n) {
        return Math.abs(random.nextInt() % n);
    }

    /**
     * GameCanvas(false) keeps the key event callbacks active, which keyPressed and keyReleased
     * rely on.
     */
    public MotoGame() {
        super(false);
        this.setFullScreenMode(true);
        this.log("CGame() constructor ok!");
        instance = this;
        this.log("New CGame thread started...");
    }

    /**
     * Main loop. It starts only once, guarded by running, and runs until gameState becomes 0.
     */
    public final void run() {
        this.log("start run()");
        if (running) return;
        MotoGame.running = true;
        MotoGame.logInit();
        this.log(new StringBuffer().append("Init game ok! _gameState = ").append(gameState).toString());
        do {
            long frameStart;
            if (gameState == 0) {
                // On exit, the progress is written to the record store before the MIDlet is
                // destroyed.
                this.syncRecordStore(true);
                CMIDlet.instance.destroyApp(true);
                return;
            }
            MotoGame.frameTime = System.currentTimeMillis();
            Thread.yield();
            // While paused, no update or repaint happens, and the loop only yields.
            if (paused) continue;
            tickCount++;
            this.pollKeys();
            if (tickCount >= 10000L) {
                tickCount = 0L;
            }
            frameStart = System.currentTimeMillis();
            switch (gameState) {
                case 1: {
                    this.updateLoadStep();
                    break;
                }
                case 2: {
                    this.updateInput();
                    break;
                }
                case 3: {
                    this.updateRace();
                    break;
                }
                case 4: {
                    this.updateRaceLoading();
                    break;
                }
                case 6: {
                    this.updateResults();
                    break;
                }
                case 8: {
                    this.updateStandings();
                    break;
                }
                case 9: {
                    this.updateSoundPrompt();
                    break;
                }
            }
            // These calls clear the bits of codes 21 and 22 at the end of every frame, so those
            // codes act as one-frame presses. Their masks also cover the KEY_STAR and KEY_POUND
            // bits, which are cleared here too.
            this.keyReleased(21);
            this.keyReleased(22);
            ++loopCount;
            MotoGame.now = System.currentTimeMillis();
            // fps is the loop count over a 2-second window divided by 2. For example, 58 frames in
            // 2000 ms give 29.
            if (MotoGame.now - MotoGame.fpsWindowStart >= 2000L) {
                this.fps = loopCount / 2L;
                loopCount = 0L;
                MotoGame.fpsWindowStart = MotoGame.now;
            }
            // serviceRepaints blocks until paint has run, so update and paint alternate strictly
            // within each frame.
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            long frameEnd = System.currentTimeMillis();
            int elapsed = (int)(frameEnd - frameStart);
            // Pads each frame to about 30 ms. A frame that took 12 ms sleeps 18 ms, and one that
            // took 30 ms or more does not sleep.
            if (elapsed < 30) {
                try {
                    Thread.sleep(30 - elapsed);
                }
                catch (Exception e) {}
            }
        } while (true);
    }

    /**
     * Fills routeX and routeY with one track per record, in stream order, until the first length
     * byte reads -1 at the end of the stream. On an exception the tracks read so far are kept, and
     * the later ones stay null.
     */
    private void loadRoutes(InputStream stream) {
        this.routeX = new byte[18][];
        this.routeY = new byte[18][];
        int index = 0;
        try {
            int sample = 0;
            int loop = 0;
            // each record: little-endian length, then that many x bytes and y bytes
            sample = stream.read();
            // The four length bytes are combined low byte first. For example, bytes 16, 0, 0, 0
            // give a 16-point route.
            loop = sample + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            while (sample != -1) {
                this.routeX[index] = new byte[loop];
                this.routeY[index] = new byte[loop];
                int n = 0;
                while (n < loop) {
                    // Each stream byte is narrowed to a signed byte, so stored values above 127
                    // become negative coordinates.
                    this.routeX[index][n] = (byte)stream.read();
                    ++n;
                }
                n = 0;
                while (n < loop) {
                    this.routeY[index][n] = (byte)stream.read();
                    ++n;
                }
                ++index;
                sample = stream.read();
                loop = sample + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            }
            stream.close();
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("load rallypoints ex !?!?!?!?!!?!?!?!?! ").append(e.toString()).toString());
        }
    }

    /**
     * Draws the outline of a track as single pixels (drawRect with zero size), scaled to 4/5. The
     * centring offset comes from the bounding width and height.
     */
    private void drawRoute(int track, int y) {
        MotoGame.graphics.setColor(16777215);
        int left = 60;
        int right = 0;
        int top = 40;
        int bottom = 0;
        // The bounds start at left 60, top 40, right 0 and bottom 0, so the measured box always
        // includes those limits.
        for (int n = this.routeX[track].length - 1; n >= 0; n--) {
            if (this.routeX[track][n] < left) {
                left = this.routeX[track][n];
            }
            if (this.routeX[track][n] > right) {
                right = this.routeX[track][n];
            }
            if (this.routeY[track][n] < top) {
                top = this.routeY[track][n];
            }
            if (this.routeY[track][n] > bottom) {
                bottom = this.routeY[track][n];
            }
        }
        int w = right - left;
        int h = bottom - top;
        for (int n = this.routeX[track].length - 1; n >= 0; n--) {
            // For example, w 40 and a point x of 10 give 64 - 20 + 8 = 52. The y coordinate is
            // offset by y + 40 - (h + 24) / 2 in the same way.
            MotoGame.graphics.drawRect(64 - w / 2 + 4 * this.routeX[track][n] / 5, y + 40 - (h + 24) / 2 + 4 * this.routeY[track][n] / 5, 0, 0);
        }
    }

    /**
     * Called through repaint and serviceRepaints from run. It stores g in the static graphics
     * field and dispatches on gameState to the painter for the current screen.
     */
    public final void paint(Graphics g) {
        if (painting) return;
        if (keysJustPressed != 0) {
            repaintNeeded = true;
        }
        painting = true;
        MotoGame.graphics = g;
        switch (gameState) {
            case 1: {
                this.paintSplash();
                break;
            }
            case 2: {
                this.paintState();
                break;
            }
            case 3: {
                MotoGame.paintRace();
                break;
            }
            case 4: {
                this.paintLoading();
                break;
            }
            case 6: {
                // The results table is only redrawn when repaintNeeded was set by a key press.
                // Otherwise the previous frame's picture stays on screen.
                if (!repaintNeeded) break;
                this.paintResultsScreen();
                repaintNeeded = false;
                break;
            }
            case 8: {
                this.paintStandings();
                break;
            }
            case 9: {
                this.paintSoundPrompt();
            }
        }
        painting = false;
        if (!MotoGame.wasHidden || MotoGame.tickCount <= 1L) return;
        this.log("_bWasHidden = false in PAINT");
        MotoGame.wasHidden = false;
    }

    /**
     * Loads one part of the startup data per frame so the splash keeps updating.
     * loadingStep advances after every call, including the final waiting step.
     */
    private void updateLoadStep() {
        switch (MotoGame.loadingStep) {
            case 0: {
                try {
                    Resources.loadLibrary("/menu.lib", false);
                    // The resource bytes are freed right after the image is decoded, so the
                    // encoded copy is not kept. menu.lib stays open until step 4 closes it.
                    MotoGame.splashImage = Image.createImage(Resources.getResource(0), 0, Resources.getResource(0).length);
                    Resources.freeResource(0);
                }
                catch (Exception x) {
                    this.log(new StringBuffer().append("splash ").append(x).toString());
                }
                break;
            }
            case 1: {
                try {
                    MotoGame.strings = Resources.readStrings(null, Resources.openStream(1));
                    // The version from the MIDlet-Version application property is appended to
                    // strings[142], which is one of the five lines joined into the about text.
                    MotoGame.strings[142] = new StringBuffer().append(MotoGame.strings[142]).append(CMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                    Resources.freeResource(1);
                }
                catch (Exception x) {
                    System.out.println(new StringBuffer().append("EXception in loading CStr ::: ").append(x.toString()).toString());
                    x.printStackTrace();
                }
                // Clears the setup value arrays. Step 6 then fills them from the race state.
                int i = 0;
                while (i < this.bikeValues.length) {
                    this.bikeValues[i] = 0;
                    ++i;
                }
                i = 0;
                while (i < this.bikeLapValues.length) {
                    this.bikeLapValues[i] = 0;
                    ++i;
                }
                break;
            }
            case 2: {
                try {
                    // The label font uses its own glyph image. The title and text fonts share
                    // fontImage and metrics from stream 5.
                    MotoGame.labelFont.load(null, null, Resources.openStream(2), Image.createImage(Resources.getResource(3), 0, Resources.getResource(3).length));
                    Resources.freeResource(2);
                    Resources.freeResource(3);
                    // fontImage is kept in a field because two fonts draw from the same image.
                    this.fontImage = Image.createImage(Resources.getResource(4), 0, Resources.getResource(4).length);
                    MotoGame.titleFont.load(null, null, Resources.openStream(5), this.fontImage);
                    MotoGame.textFont.load(null, null, Resources.openStream(5), this.fontImage);
                }
                catch (Exception x) {
                    System.out.println("EROARE INCARCARE FONTURI !!!!!!");
                    x.printStackTrace();
                }
                break;
            }
            case 3: {
                System.out.println("pas 3");
                try {
                    this.loadMenuImages(false);
                    this.labelWidth = 76;
                    MotoGame.arrowImage = Image.createImage(Resources.getResource(9), 0, Resources.getResource(9).length);
                    MotoGame.arrowImage.getWidth();
                    Resources.freeResource(9);
                }
                catch (Exception x) {
                    this.log(new StringBuffer().append("menu images: ").append(x).toString());
                    x.printStackTrace();
                }
                break;
            }
            case 4: {
                System.out.println("pas 4");
                try {
                    soundPlayer = new SoundPlayer();
                    SoundPlayer.preload(10, 2);
                }
                catch (Exception x) {
                    System.out.println(new StringBuffer().append("EXception in loading sounds :::").append(x.toString()).toString());
                    x.printStackTrace();
                }
                try {
                    this.loadRoutes(Resources.openStream(12));
                }
                catch (Exception x) {
                    System.out.println(new StringBuffer().append("Exceptie citire tracks.pak :::").append(x.toString()).toString());
                }
                // The library is closed after the last startup resource. Later image loads reopen
                // a library themselves, as loadMenuImages(true) and enterState(11) do.
                Resources.closeLibrary();
                break;
            }
            case 5: {
                System.out.println("pas 5");
                int i = 0;
                // -1 in trackBestLap means no best time recorded. The menu shows it as 0.
                while (i < MotoGame.trackBestLap.length) {
                    MotoGame.trackBestLap[i] = -1;
                    ++i;
                }
                // Default high scores are loaded first. A stored record read afterwards replaces
                // them.
                this.loadDefaultScores();
                System.out.println("ajunge");
                // The race state must exist before syncRecordStore, because both reading and
                // writing touch race fields. An existing store is read, and a missing one is
                // created by writing the defaults.
                race = new RaceState();
                race.reset();
                if (MotoGame.hasRecordStore()) {
                    this.syncRecordStore(false);
                    break;
                }
                this.syncRecordStore(true);
                break;
            }
            case 6: {
                System.out.println("pas 6");
                int i = 0;
                // Copies the bike setup, possibly restored from the store, into the menu arrays by
                // item id. 48, 49 and 50 map to tuningFront, tuningRear and engineClass.
                while (i < GameData.BIKE_ITEMS.length) {
                    switch (GameData.BIKE_ITEMS[i]) {
                        case 48: {
                            this.bikeValues[i] = MotoGame.race.tuningFront;
                            break;
                        }
                        case 49: {
                            this.bikeValues[i] = MotoGame.race.tuningRear;
                            break;
                        }
                        case 50: {
                            this.bikeValues[i] = MotoGame.race.engineClass;
                            break;
                        }
                    }
                    // Each value is copied one slot later in bikeLapValues, so that array must
                    // have at least one more entry than BIKE_ITEMS.
                    this.bikeLapValues[i + 1] = this.bikeValues[i];
                    ++i;
                }
                break;
            }
            case 7: {
                break;
            }
            default: {
                // From step 8 on, the splash blinks its prompt each frame. Any key in mask 0x98010
                // (which includes the KEY_NUM5, KEY_STAR and code-20 bits) moves to the sound
                // prompt.
                this.blinkText = true;
                if ((keysJustPressed & 0x98010) == 0) break;
                gameState = 9;
            }
        }
        ++MotoGame.loadingStep;
    }

    /**
     * Sound prompt. Both answers set musicOn, copy it to the player and open the main menu. The
     * code-22 mask is checked first, so it switches music off if both masks match.
     */
    private void updateSoundPrompt() {
        if (splashImage != null) {
            // The splash image is no longer needed once the prompt is up, so it is dropped before
            // a garbage collection.
            splashImage = null;
            System.gc();
        }
        if ((keysJustPressed & 147456) != 0) {
            gameState = 2;
            musicOn = false;
            soundPlayer.enabled = musicOn;
            this.enterState(0);
            return;
        }
        // Mask 98320 is the code-21 mask plus the KEY_NUM5 bit. It turns music on and starts the
        // looped track.
        if ((keysJustPressed & 98320) == 0) return;
        gameState = 2;
        musicOn = true;
        soundPlayer.enabled = musicOn;
        soundPlayer.playLooped(0, -1);
        this.enterState(0);
    }

    /**
     * Releases the menu background and splash before loading a race. The top and bottom images are
     * kept, because the results and standings screens still draw them.
     */
    public final void freeMenuImages() {
        if (!this.menuLoaded) return;
        System.out.println("menu items freed");
        this.menuLoaded = false;
        menuBackImage = null;
        splashImage = null;
        System.gc();
        System.out.println("menu items freed done!!");
    }

    /**
     * Does nothing while menuLoaded is set. reloadLib must be true whenever menu.lib has been
     * closed, which is every call after startup step 4.
     */
    public final void loadMenuImages(boolean reloadLib) {
        if (this.menuLoaded) return;
        System.out.println("load menu imgs");
        this.menuLoaded = true;
        if (reloadLib) {
            Resources.loadLibrary("/menu.lib", false);
        }
        try {
            // The top image is decoded only once and then kept, because menuTop depends on its
            // height. The bottom and background images are decoded again on every reload.
            if (menuTopImage == null) {
                menuTopImage = Image.createImage(Resources.getResource(6), 0, Resources.getResource(6).length);
                Resources.freeResource(6);
                menuTopImage.getWidth();
                this.menuTop = menuTopImage.getHeight();
            }
            menuBottomImage = Image.createImage(Resources.getResource(7), 0, Resources.getResource(7).length);
            Resources.freeResource(7);
            menuBottomImage.getWidth();
            this.menuBottomHeight = menuBottomImage.getHeight();
            menuBackImage = Image.createImage(Resources.getResource(8), 0, Resources.getResource(8).length);
            Resources.freeResource(8);
        }
        catch (Exception x) {
            System.out.println(new StringBuffer().append("reload Menu Images exception : ").append(x.toString()).toString());
        }
    }

    /**
     * Calls race.loadStep with the current step each frame until it reports completion, advancing
     * the step after each incomplete call. After that it waits for a key in mask 524304 (the
     * code-20 and KEY_NUM5 bits).
     */
    private void updateRaceLoading() {
        this.debugInfo = new StringBuffer().append(this.debugInfo).append(" ").append(MotoGame.loadingStep).toString();
        if (!MotoGame.race.loadStep(MotoGame.loadingStep)) {
            ++MotoGame.loadingStep;
            return;
        }
        raceLoaded = true;
        if ((keysJustPressed & 524304) == 0) return;
        // Progress is saved before the race starts.
        this.syncRecordStore(true);
        gameState = 3;
        MotoGame.soundPlayer.stop();
        MotoGame.resetKeys();
        // lastTime is set to the current frame so that the first updateRace adds almost nothing to
        // the accumulator instead of the loading time.
        MotoGame.lastTime = MotoGame.frameTime;
        MotoGame.race.rpm = 0;
        loopCount = 1L;
        raceLoaded = false;
        showBackground = true;
    }

    /**
     * The code-21 mask leaves the results screen for the standings in a championship, and for the
     * main menu otherwise. The other masks scroll the 23 rows 7 at a time.
     */
    private void updateResults() {
        if ((keysJustPressed & 98304) != 0) {
            if (raceMode == 3) {
                gameState = 8;
                scroll = 0;
            } else {
                this.menuReturn = 0;
                gameState = 2;
                this.enterState(0);
            }
        }
        // 1026 is the code-1 bit plus the KEY_NUM2 bit, and 2176 is the code-6 bit plus the
        // KEY_NUM8 bit, so either key of each pair scrolls.
        if ((keysJustPressed & 1026) != 0 && scroll > 0) {
            --scroll;
        }
        if ((keysJustPressed & 2176) == 0) return;
        // With 7 visible rows out of 23, scrolling stops at 16: 16 + 7 = 23 fails the test.
        if (scroll + 7 >= 23) return;
        ++scroll;
    }

    /**
     * Copies game state into menuValuesCurrent for each known item id in menuIds. Ids it does not
     * list keep whatever the array already held, as the bike tuning rows do. It returns at once
     * when no option table is active.
     */
    private void refreshMenuValues() {
        if (this.menuValuesCurrent == null || this.menuIds == null) return;
        int i = 0;
        while (i < this.menuValuesCurrent.length) {
            switch (this.menuIds[i]) {
                case 37: {
                    this.menuValuesCurrent[i] = Settings.controlMode;
                    break;
                }
                case 38: {
                    this.menuValuesCurrent[i] = Settings.difficulty;
                    break;
                }
                case 116: {
                    // On/off settings are stored as option indexes, where 0 means on and 1 means
                    // off.
                    this.menuValuesCurrent[i] = musicOn ? 0 : 1;
                    break;
                }
                case 117: {
                    this.menuValuesCurrent[i] = vibrateOn ? 0 : 1;
                    break;
                }
                case 14: {
                    this.menuValuesCurrent[i] = trackBestPlace[currentTrack];
                    break;
                }
                case 15: {
                    this.menuValuesCurrent[i] = trackWins[currentTrack];
                    break;
                }
                case 16: {
                    this.menuValuesCurrent[i] = trackTotals[currentTrack];
                    break;
                }
                case 17: {
                    this.menuValuesCurrent[i] = trackCounts[currentTrack];
                    break;
                }
                case 202: {
                    this.menuValuesCurrent[i] = trackBestLap[currentTrack];
                    if (this.menuValuesCurrent[i] == -1) {
                        this.menuValuesCurrent[i] = 0;
                    }
                    break;
                }
                // The lap option strings are parsed as numbers and matched against chosenLaps.
                // With no match, the first option is selected.
                case 118: {
                    this.menuValuesCurrent[i] = 0;
                    int k = 0;
                    while (k < GameData.BIKE_LAP_OPTIONS[0].length) {
                        // For example, if the option string at index 1 parses to chosenLaps, the
                        // row value becomes 1.
                        if (chosenLaps == Integer.parseInt(MotoGame.strings[GameData.BIKE_LAP_OPTIONS[0][k]])) {
                            this.menuValuesCurrent[i] = k;
                            break;
                        }
                        ++k;
                    }
                }
            }
            ++i;
        }
    }

    /**
     * Runs the race. The code-21 mask opens the pause menu, and otherwise elapsed frame time is
     * fed to a fixed-step loop.
     */
    private void updateRace() {
        if ((keysJustPressed & 98304) != 0) {
            racePaused = true;
            pauseStart = MotoGame.frameTime;
            if (RaceState.phase == 1) {
                // During phase 1 the time since segmentStart is added to raceTime, so raceTime
                // only grows while the race is unpaused.
                MotoGame.race.raceTime += MotoGame.frameTime - MotoGame.race.segmentStart;
            }
            gameState = 2;
            this.enterState(7);
        }
        if (racePaused) return;
        accumulator+=MotoGame.frameTime - MotoGame.lastTime;
        MotoGame.lastTime = MotoGame.frameTime;
        // After a stall of more than a second, only one step is run instead of a long catch-up
        // burst.
        if (accumulator > 1000L) {
            accumulator = 40L;
        }
        // fixed 40 ms simulation steps
        while (accumulator >= 40L) {
            // For example, 95 ms accumulated runs two 40 ms updates and leaves 15 ms for the next
            // frame.
            MotoGame.race.update();
            accumulator-=40L;
        }
    }

    private static void paintRace() {
        MotoGame.race.paint(MotoGame.graphics);
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths. The value is truncated to int before
     * dividing.
     */
    public static String formatTime(long time) {
        int seconds = (int)time / 1000;
        int millis = (int)time % 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        // For example, 83456 gives 83 s and 456 ms, then 1 min 23 s and 45 hundredths, so
        // "1:23:45". 5070 gives "0:05:07".
        millis = millis / 10;
        String timeString = new StringBuffer().append("").append(minutes).append(":").toString();
        if (seconds < 10) {
            timeString = new StringBuffer().append(timeString).append("0").append(seconds).append(":").toString();
        } else {
            timeString = new StringBuffer().append(timeString).append(seconds).append(":").toString();
        }
        if (millis < 10) {
            timeString = new StringBuffer().append(timeString).append("0").append(millis).toString();
            return timeString;
        }
        timeString = new StringBuffer().append(timeString).append(millis).toString();
        return timeString;
    }

    /**
     * Draws the race HUD over the race picture: position, rev needle, speed, gear, lap count, lap
     * timer, minimap and the field progress bar.
     */
    public static void paintHud() {
        MotoGame.graphics.clipRect(0, 0, 128, 160);
        MotoGame.graphics.setClip(0, 0, 128, 160);
        MotoGame.graphics.setColor(RaceState.hudColor);
        MotoGame.graphics.fillRect(0, 140, 128, 20);
        MotoGame.graphics.drawImage(MotoGame.hudImage, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
        // The position counter is shown only in real races, not in practice or qualifying.
        if (raceMode != 0 && !qualifying) {
            MotoGame.labelFont.drawString(MotoGame.graphics, "POS    /23", 2, 142, 0);
            MotoGame.textFont.drawString(MotoGame.graphics, new StringBuffer().append(MotoGame.race.position).append("").toString(), 38, 142, 2);
        }
        // Maps rpm 0 to 255 onto a needle angle from 180 down to 45 degrees. The trig results are
        // shifted right by 8, giving a 16 px needle pivoting at (82, 159).
        int angle = 180 - MotoGame.race.rpm * 135 / 255;
        int bx = 16 * MotoGame.race.cosine(angle) >> 8;
        int by = 16 * MotoGame.race.sine(angle) >> 8;
        MotoGame.graphics.setColor(0);
        MotoGame.graphics.drawLine(82, 159, 82 + bx, 159 - by);
        // The speed shown is speed*220>>8 for engine class 0 and speed*240>>8 otherwise, plus 1
        // once it reaches 200. For example, class 0 with speed 256 shows 221.
        String sb = new StringBuffer().append("").append(MotoGame.race.engineClass == 0 ? (MotoGame.race.speed * 220 >> 8 < 200 ? MotoGame.race.speed * 220 >> 8 : (MotoGame.race.speed * 220 >> 8) + 1) : (MotoGame.race.speed * 240 >> 8 < 200 ? MotoGame.race.speed * 240 >> 8 : (MotoGame.race.speed * 240 >> 8) + 1)).toString();
        MotoGame.labelFont.drawString(MotoGame.graphics, sb, 126, 149, 2);
        sb = new StringBuffer().append("").append(MotoGame.race.gear).toString();
        MotoGame.labelFont.drawString(MotoGame.graphics, sb, 101, 149, 2);
        if (raceMode != 0) {
            sb = new StringBuffer().append("LAP    /").append(RaceState.laps).toString();
            MotoGame.labelFont.drawString(MotoGame.graphics, sb, 5, 7, 0);
            // Before phase 2 the current lap is shown counted from 1. After that the total lap
            // count is shown.
            if (RaceState.phase < 2) {
                MotoGame.textFont.drawString(MotoGame.graphics, new StringBuffer().append(MotoGame.race.lap + 1).append("").toString(), 41, 6, 2);
            } else {
                MotoGame.textFont.drawString(MotoGame.graphics, new StringBuffer().append(RaceState.laps).append("").toString(), 41, 6, 2);
            }
        }
        MotoGame.labelFont.drawString(MotoGame.graphics, "LAP TIME", 121, 7, 2);
        // The lap timer runs live in phase 1, shows zero before the start and shows the last lap
        // time afterwards.
        if (RaceState.phase == 1) {
            MotoGame.labelFont.drawString(MotoGame.graphics, MotoGame.formatTime(MotoGame.frameTime - MotoGame.race.lapStartTime), 121, 23, 2);
        } else if (RaceState.phase < 1) {
            MotoGame.labelFont.drawString(MotoGame.graphics, MotoGame.formatTime(0L), 121, 23, 2);
        } else {
            MotoGame.labelFont.drawString(MotoGame.graphics, MotoGame.formatTime(MotoGame.race.lastLapTime), 121, 23, 2);
        }
        int graphAngle = 0;
        int prevX = 20;
        int prevY = 139;
        MotoGame.graphics.setColor(16777215);
        MotoGame.graphics.drawRect(4, 111, 34, 28);
        MotoGame.graphics.setColor(16777215);
        // The clip is saved here so the minimap can be clipped to its 34x28 box and then restored.
        int prevClipX = MotoGame.graphics.getClipX();
        int prevClipY = MotoGame.graphics.getClipY();
        int prevClipW = MotoGame.graphics.getClipWidth();
        int prevClipH = MotoGame.graphics.getClipHeight();
        MotoGame.graphics.setClip(4, 111, 34, 28);
        // track preview built from the upcoming curve segments
        int i = 15;
        while (i > 0) {
            // Adding segmentCount before the modulo keeps the index non-negative. For example,
            // segment 3, count 100 and i 15 give 88.
            graphAngle+=MotoGame.race.curves[(MotoGame.race.segment - i + MotoGame.race.segmentCount) % MotoGame.race.segmentCount] >> 8;
            // The radius grows by 2 px per step as i falls, from 0 at i 15 to 28 at i 1. Each
            // point is joined to the last one with a 2 px wide line.
            int x2 = ((16 - i - 1) * MotoGame.race.sine(graphAngle) >> 8) * 2;
            int y2 = ((16 - i - 1) * MotoGame.race.cosine(graphAngle) >> 8) * 2;
            MotoGame.graphics.drawLine(prevX, prevY, 20 + x2, 139 - y2);
            MotoGame.graphics.drawLine(prevX + 1, prevY, 20 + x2 + 1, 139 - y2);
            prevX = 20 + x2;
            prevY = 139 - y2;
            --i;
        }
        MotoGame.graphics.setColor(16743217);
        MotoGame.graphics.fillRoundRect(19, 134, 5, 5, 3, 3);
        MotoGame.graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        // The progress bar fills the bottom-left space left of the HUD image.
        int hudBarW = 128 - MotoGame.hudImage.getWidth() - 6 - 10;
        MotoGame.graphics.setColor(16743217);
        MotoGame.graphics.fillRect(12, 153, hudBarW, 5);
        MotoGame.graphics.setColor(65280);
        i = 0;
        while (i < MotoGame.race.riders.length) {
            if (!MotoGame.race.riders[i].retired) {
                // Each non-retired rider is a tick offset from the bar centre by its distance
                // scaled to half the bar per lap. For example, hudBarW 60, count 100 and
                // distance>>8 of 10 give an offset of 3. Ticks that fall outside the bar are
                // skipped.
                int ddif = (MotoGame.race.riders[i].distance >> 8) * hudBarW / 2 / MotoGame.race.segmentCount;
                if (hudBarW / 2 + ddif > 10 && 10 + hudBarW / 2 + ddif < hudBarW) {
                    MotoGame.graphics.fillRect(10 + hudBarW / 2 + ddif, 154, 2, 4);
                }
            }
            ++i;
        }
        MotoGame.graphics.setColor(16711680);
        // The centre tick drawn last marks the player's own reference point.
        MotoGame.graphics.fillRect(10 + hudBarW / 2, 154, 2, 4);
        MotoGame.graphics.setColor(16777215);
        MotoGame.graphics.drawRect(12, 153, hudBarW, 5);
        MotoGame.graphics.setColor(16711680);
        MotoGame.graphics.fillTriangle(2, 153, 5, 158, 8, 153);
    }

    /**
     * Draws the splash, or a flat fill once it is dropped. After loading, the prompt string
     * toggles every 500 ms.
     */
    private void paintSplash() {
        if (splashImage != null) {
            MotoGame.graphics.drawImage(splashImage, 0, 0, 0);
        } else {
            MotoGame.graphics.setColor(527919);
            MotoGame.graphics.fillRect(0, 0, 128, 160);
        }
        if (!this.blinkText) return;
        if (MotoGame.frameTime - this.blinkTime > 500L) {
            this.blinkOn = !this.blinkOn;
            this.blinkTime = MotoGame.frameTime;
        }
        if (!this.blinkOn) return;
        titleFont.drawWrapped(MotoGame.graphics, strings[166], 64, 80, 113, 14, " ,.!", '|', 1);
    }

    private void paintSoundPrompt() {
        this.paintMenuBackground();
        textFont.drawString(graphics, strings[148], 64, 80, 1);
        paintFooter(strings[114], strings[115]);
    }

    /**
     * The background is placed below the top image's height, so it needs menuTopImage loaded
     * whenever menuBackImage is. A missing bottom image is replaced by a drawn bar.
     */
    private void paintMenuBackground() {
        if (menuBackImage != null) {
            graphics.drawImage(menuBackImage, 0, menuTopImage.getHeight(), 0);
        } else {
            graphics.setColor(527919);
            graphics.fillRect(0, 0, 128, 160);
        }
        if (menuTopImage != null) {
            graphics.drawImage(menuTopImage, 0, 0, 0);
        }
        if (menuBottomImage != null) {
            graphics.drawImage(menuBottomImage, 0, 160 - this.menuBottomHeight, 0);
            return;
        }
        graphics.setColor(9276813);
        graphics.fillRect(0, 145, 128, 15);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, 145, 128, 145);
    }

    /**
     * Moves the arrow once every second call. arrowStep flips when the offset leaves 0 to 2, so
     * the offset runs 1, 2, 3, 2, 1, 0, -1, 0 and then repeats. animTick is shared with the
     * track-select animation.
     */
    private void paintArrow(int left, int y) {
        ++animTick;
        if (animTick >= 2) {
            animTick = 0;
            arrowOffset+=this.arrowStep;
            if (arrowOffset > 2 || arrowOffset < 0) {
                this.arrowStep = -this.arrowStep;
            }
        }
        // Because of the RIGHT anchor, left is the arrow's right edge, just before the item text
        // at x 11.
        MotoGame.graphics.drawImage(arrowImage, left + arrowOffset, y, Graphics.TOP | Graphics.RIGHT);
    }

    private void paintMenuList(Graphics g, String title, int[] items) {
        this.drawHeader(title);
        int itemSpacing = 13;
        int startY = this.menuTop + 20;
        int i = 0;
        while (i < items.length) {
            titleFont.drawString(g, strings[items[i]], 11, startY + i * itemSpacing + 0, 0);
            ++i;
        }
        // Centres the arrow on the selected row: half the font line height minus 3, below the row
        // top.
        int arrowY = startY + this.selectedIndex * itemSpacing + (titleFont.lineHeight >> 1) - 3;
        int arrowX = 8;
        paintArrow(arrowX, arrowY);
    }

    /**
     * Draws the menu screen for subState. All screens except the pause overlay get the menu
     * background and the hint footer first.
     */
    private void paintState() {
        if (subState != 7) {
            this.paintMenuBackground();
            paintFooter(hintLeft, hintRight);
        }
        switch (subState) {
            case 7: {
                // The pause overlay draws the frozen race and then a panel over its top
                // PAUSE_HEIGHT pixels.
                MotoGame.race.paint(MotoGame.graphics);
                MotoGame.graphics.setClip(0, 0, 128, 160);
                MotoGame.graphics.setColor(527919);
                MotoGame.graphics.fillRect(0, 0, 128, GameData.PAUSE_HEIGHT);
                MotoGame.graphics.setColor(16743217);
                MotoGame.graphics.drawRect(0, 0, 127, GameData.PAUSE_HEIGHT);
                int startY = 8;
                this.paintOptions(startY, -1, true);
                return;
            }
            case 0: {
                this.menuIds = GameData.MAIN_MENU;
                this.menuOptions = null;
                this.menuValuesCurrent = null;
                this.paintMenuList(MotoGame.graphics, strings[133], GameData.MAIN_MENU);
                return;
            }
            case 1: {
                int spacing = 13;
                if (raceMode != 3) {
                    textFont.drawString(graphics, strings[10], 7, this.menuTop - 17, 0);
                } else {
                    textFont.drawString(graphics, strings[147], 7, this.menuTop - 17, 0);
                }
                int startY = this.menuTop;
                this.drawRoute(currentTrack, startY);
                startY+=50;
                // blinkFrame cycles 0 to 5 and advances when animTick reaches 3. updateInput
                // raises animTick on this screen. blinkFrame also sets the bounce of the scroll
                // markers in paintOptions.
                if (animTick == 3) {
                    animTick = 0;
                    ++blinkFrame;
                }
                if (blinkFrame == 6) {
                    blinkFrame = 0;
                }
                if (raceMode != 3) {
                    // animated left/right arrows for changing track
                    int beaconX1 = 10 - blinkFrame + 7;
                    int beaconX2 = 118 + blinkFrame - 7;
                    int beaconY = startY - (spare + 10) / 2;
                    graphics.setColor(16743217);
                    int i = 0;
                    while (i <= 5) {
                        int yd = 5 - i;
                        if (currentTrack > 0) {
                            graphics.drawLine(beaconX1 - i, beaconY - yd, beaconX1 - i, beaconY + yd);
                        }
                        if (currentTrack < GameData.TRACK_NAMES.length - 1) {
                            graphics.drawLine(beaconX2 + i, beaconY - yd, beaconX2 + i, beaconY + yd);
                        }
                        ++i;
                    }
                }
                startY+=spacing;
                textFont.drawString(graphics, strings[GameData.TRACK_NAMES[currentTrack]], 64, startY - 1, 5);
                graphics.setColor(16777215);
                graphics.drawLine(0, startY, 128, startY);
                // The track page shows at most 4 option rows and no selection arrow.
                this.paintOptions(startY, 4, false);
                return;
            }
            case 3: {
                int startY = this.drawHeaderAt(6);
                this.paintOptions(startY, -1, true);
                return;
            }
            case 4: {
                int startY = this.drawHeaderAt(7);
                int textX = 3;
                int textY = startY + 15;
                int textW = 122;
                int textH = 12;
                int anchor = 0;
                switch (this.helpPage) {
                    case 1: {
                        textFont.drawWrapped(graphics, strings[149], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                    case 2: {
                        textFont.drawWrapped(graphics, strings[150], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                    case 3: {
                        textFont.drawWrapped(graphics, strings[151], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                    case 4: {
                        textFont.drawWrapped(graphics, strings[152], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                    case 5: {
                        textFont.drawWrapped(graphics, strings[153], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                    case 6: {
                        textFont.drawWrapped(graphics, strings[154], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                    case 7: {
                        textFont.drawWrapped(graphics, strings[155], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                    case 8: {
                        textFont.drawWrapped(graphics, strings[156], textX, textY, textW, textH, " .,;!?", '|', anchor);
                        return;
                    }
                }
                return;
            }
            case 5: {
                int startY = this.drawHeaderAt(8);
                int textX = 64;
                int textY = startY + 5;
                int textH = 12;
                int anchor = 1;
                switch (this.aboutPage) {
                    case 1: {
                        textFont.drawWrapped(graphics, this.aboutText, textX, textY, 120, textH, " .!@", '|', anchor);
                        return;
                    }
                    case 2: {
                        textFont.drawWrapped(graphics, strings[146], textX, textY, 128, textH, " .!@", '|', anchor);
                        return;
                    }
                }
                return;
            }
            case 6: {
                this.menuIds = GameData.EXIT_MENU;
                int startY = this.menuTop + 20;
                int textX = 64;
                labelFont.drawWrapped(graphics, strings[136],
                  textX,
                   startY,
                   108,
                   labelFont.lineHeight + 4,
                   " ",
                   '|',
                  1);
                startY = labelFont.lastY + 15;
                int i = 0;
                while (i < GameData.EXIT_MENU.length) {
                    labelFont.drawString(graphics, strings[GameData.EXIT_MENU[i]],
                       textX,
                       startY + i * 13,
                       0);
                    ++i;
                }
                int arrowX = textX - 5;
                int arrowY = startY + this.selectedIndex * 13 + (labelFont.lineHeight >> 1) - 3;
                paintArrow(arrowX, arrowY);
                return;
            }
            case 8: {
                int startY = this.drawHeaderAt(57);
                this.paintOptions(startY, -1, true);
                // Below the bike options, the row for item 50 is shown as a top-speed label, 220
                // for value 0 and 240 otherwise, matching the HUD speed scaling.
                startY+=this.menuOptions.length * 13 + 20;
                int i = 0;
                while (i < this.menuValuesCurrent.length) {
                    if (this.menuIds[i] == 50) {
                        labelFont.drawString(graphics,
                           new StringBuffer().append(strings[170]).append(" ").append(this.menuValuesCurrent[i] == 0 ? "220" : "240").toString(),
                           11, startY, 0);
                        break;
                    }
                    ++i;
                }
                return;
            }
            case 2: {
                int startY = this.drawHeaderAt(menuPages[menuPage]);
                this.paintOptions(startY, 7, true);
                return;
            }
            case 10: {
                int startY = this.drawHeader("");
                int textX = 64;
                labelFont.drawWrapped(graphics, strings[135], textX,
                   startY + 30,
                   108,
                   labelFont.lineHeight + 2,
                   " ",
                   '|',
                  1);
                startY = labelFont.lastY + 20;
                int i = 0;
                while (i < this.menuIds.length) {
                    labelFont.drawString(graphics, strings[this.menuIds[i]],
                       textX - 5,
                       startY + i * 13,
                       0);
                    ++i;
                }
                int arrowX = textX - 10;
                int arrowY = startY + this.selectedIndex * 13 + (labelFont.lineHeight >> 1) - 3;
                paintArrow(arrowX, arrowY);
                return;
            }
            case 9: {
                this.drawHeaderAt(1);
                int startY = this.menuTop;
                int textX = 64;
                labelFont.drawWrapped(graphics, strings[134], textX,
                   startY + 30,
                   118,
                   labelFont.lineHeight + 2,
                   " ",
                   '|',
                  1);
                startY = labelFont.lastY + 20;
                int i = 0;
                while (i < this.menuIds.length) {
                    labelFont.drawString(graphics, strings[this.menuIds[i]],
                       textX - 15,
                       startY + i * 13,
                       0);
                    ++i;
                }
                int arrowX = textX - 20;
                int arrowY = startY + this.selectedIndex * 13 + (labelFont.lineHeight >> 1) - 3;
                paintArrow(arrowX, arrowY);
                return;
            }
            case 11: {
                graphics.setColor(10092546);
                graphics.fillRect(0, this.menuTop, 128, 160 - this.menuTop);
                // The final image is centred vertically around y=80.
                int imagY = 80 - finalImage.getHeight() / 2;
                graphics.drawImage(finalImage, 64 - finalImage.getWidth() / 2, imagY, 0);
                textFont.drawString(graphics, strings[203], 64, 120, 1);
                // finalStanding 0 shows the image unchanged. 1 and 2 replace part of it with a
                // thumbnail, and higher values show the place number.
                if (this.finalStanding != 0) {
                    graphics.setColor(10092546);
                    graphics.fillRect(64 - finalImage.getWidth() / 2 + 24, 80 - finalImage.getHeight() / 2, 32, 53);
                    switch (this.finalStanding) {
                        case 1: {
                            graphics.drawImage(finalThumb, 64 - finalImage.getWidth() / 2 + 24, imagY, 0);
                            textFont.drawWrapped(graphics, strings[204], 64, 134, 122, 12, ", .:", '|', 1);
                            break;
                        }
                        case 2: {
                            graphics.drawImage(finalThumb, 64 - finalImage.getWidth() / 2 + 24, imagY, 0);
                            textFont.drawWrapped(graphics, strings[205], 64, 134, 122, 12, ", .:", '|', 1);
                            break;
                        }
                        default: {
                            // Standings from 3 on are shown as a place number. For example,
                            // finalStanding 4 shows 5 followed by strings[206].
                            textFont.drawString(graphics, new StringBuffer().append(this.finalStanding + 1).append(strings[206]).toString(),
                               64, 134, 1);
                        }
                    }
                }
                if (!this.newRecordPending) return;
                if (MotoGame.frameTime - this.blinkTime > 500L) {
                    this.blinkOn = !this.blinkOn;
                    this.blinkTime = MotoGame.frameTime;
                }
                if (!this.blinkOn) return;
                textFont.drawString(graphics, strings[127], 64, 5 + this.menuTop, 1);
                return;
            }
            case 12: {
                this.menuIds = GameData.MODE_MENU;
                this.paintMenuList(MotoGame.graphics, strings[4], GameData.MODE_MENU);
                return;
            }
            case 13: {
                int startY = this.drawHeaderAt(5);
                int i = 0;
                // Lists the 8 high-score entries as name and points, 13 px apart.
                while (i < 8) {
                    labelFont.drawString(graphics, this.names[i],
                       10,
                       startY + 8 + i * 13,
                       0);
                    labelFont.drawString(graphics, new StringBuffer().append(this.scores[i]).append(" points").toString(),
                       68,
                       startY + 8 + i * 13,
                       0);
                    ++i;
                }
                return;
            }
        }
    }

    /**
     * Draws the championship table: 7 rows from scroll, in rankOrder, with the player's row taken
     * from playerName and score.
     */
    private void paintStandings() {
        MotoGame.graphics.setColor(527919);
        MotoGame.graphics.fillRect(0, 0, 128, 160);
        if (menuTopImage != null) {
            MotoGame.graphics.drawImage(menuTopImage, 0, 0, 0);
        } else {
            MotoGame.graphics.setColor(16743217);
            MotoGame.graphics.fillRect(0, 0, 128, this.menuTop);
            MotoGame.graphics.setColor(16777215);
            MotoGame.graphics.drawLine(0, this.menuTop, 128, this.menuTop);
        }
        int startY = this.drawHeaderAt(137);
        if (menuBottomImage != null) {
            MotoGame.graphics.drawImage(menuBottomImage, 0, 160 - this.menuBottomHeight, 0);
        } else {
            MotoGame.graphics.setColor(16743217);
            MotoGame.graphics.fillRect(0, 145, 128, 15);
            MotoGame.graphics.setColor(16777215);
            MotoGame.graphics.drawLine(0, 145, 128, 145);
        }
        paintFooter(strings[139], strings[133]);
        startY+=15;
        MotoGame.graphics.setColor(10092546);
        int loop = 0;
        // Small triangles show that more rows exist above or below the 7 visible ones.
        while (loop <= 5) {
            if (scroll > 0) {
                MotoGame.graphics.drawLine(15 + loop, startY - loop - 3, 25 - loop, startY - loop - 3);
            }
            if (scroll + 7 < 23) {
                MotoGame.graphics.drawLine(15 + loop, startY + 91 + loop + 2, 25 - loop, startY + 91 + loop + 2);
            }
            ++loop;
        }
        int i = 0;
        while (i < 7) {
            String pointsText;
            String name;
            int pos = this.rankOrder[i + scroll];
            if (pos == -1) {
                name = playerName;
                // Points below 10 get a leading space, so the right-aligned column lines up.
                pointsText = score < 10 ? new StringBuffer().append(" ").append(score).toString() : new StringBuffer().append("").append(score).toString();
            } else {
                name = strings[176 + pos];
                pointsText = this.points[pos] < 10 ? new StringBuffer().append(" ").append(this.points[pos]).toString() : new StringBuffer().append("").append(this.points[pos]).toString();
            }
            titleFont.drawString(graphics, new StringBuffer().append("").append(i + 1 + scroll).append(".").toString(), 3, startY, 0);
            titleFont.drawString(graphics, new StringBuffer().append(" ").append(name).toString(), 21, startY, 0);
            titleFont.drawString(graphics, new StringBuffer().append("").append(pointsText).toString(), 126, startY, 2);
            startY+=13;
            ++i;
        }
    }

    /**
     * Standings input: scrolling, the back mask to the main menu, or confirm to go on to the next
     * track.
     */
    private void updateStandings() {
        if ((keysJustPressed & 1026) != 0 && scroll > 0) {
            --scroll;
        }
        if ((keysJustPressed & 2176) != 0 && scroll + 7 < 23) {
            ++scroll;
        }
        if ((keysJustPressed & 0x224000) != 0) {
            this.enterState(0);
            gameState = 2;
            this.loadMenuImages(true);
            this.selectedIndex = 0;
            return;
        }
        if ((keysJustPressed & 0x98010) == 0) return;
        // Tracks 0 to 16 lead to the next track's pages. After track 17 the championship ends on
        // the final screen.
        if (currentTrack + 1 < 18) {
            gameState = 2;
            this.loadMenuImages(true);
            this.menuPages = GameData.CHAMPIONSHIP_PAGES;
            ++currentTrack;
            this.enterState(1);
            return;
        }
        this.enterState(11);
        // The championship score enters the high-score table only if it beats or equals an entry
        // or finds an empty slot.
        if (this.canRecordScore(score)) {
            this.insertScore(score, playerName);
            this.newRecordPending = true;
            this.blinkTime = MotoGame.frameTime;
        }
        gameState = 2;
        this.loadMenuImages(true);
    }

    /**
     * Draws the option rows of menuIds with their values. visibleCount -1 shows all rows.
     * Otherwise the window scrolls so the selected row is the last visible one.
     */
    private void paintOptions(int top, int visibleCount, boolean showArrow) {
        int y = top;
        y += 5;
        int length = this.menuIds.length;
        int first = 0;
        // For example, visibleCount 4 and selectedIndex 6 give first 3 and last 7, and last is cut
        // to the list length.
        if (visibleCount != -1 && this.selectedIndex >= visibleCount) {
            first = this.selectedIndex - visibleCount + 1;
        }
        int last = first + visibleCount;
        if (visibleCount == -1 || last > this.menuIds.length) {
            last = this.menuIds.length;
        }
        graphics.setColor(16743217);
        int bounce = (blinkFrame + 3) % 5;
        // scroll markers when the list does not fit
        if (first != 0) {
            graphics.fillTriangle(3, y + bounce, 0, y + 6 + bounce, 6, y + 6 + bounce);
        }
        if (last != length) {
            graphics.fillTriangle(3, y + visibleCount * 13 - bounce, 0, y + visibleCount * 13 - 6 - bounce, 6, y + visibleCount * 13 - 6 - bounce);
        }
        int selectedY = top + 5 + (this.selectedIndex - first) * 13 - 2;
        // Only the pause menu highlights the selected row with a filled bar.
        if (showArrow && subState == 7) {
            graphics.setColor(16743217);
            graphics.fillRect(1, selectedY, 128, titleFont.lineHeight + 2);
            graphics.setColor(9276813);
        }
        int valueX = this.labelWidth + 2 + 8;
        for (int i = first; i < last; i++) {
            labelFont.drawString(graphics, strings[this.menuIds[i]], 11, y, 0);
            if (this.menuOptions != null && this.menuValuesCurrent != null) {
                switch (this.menuOptions[i][0]) {
                    case -2: {
                        // slider with a value range of 0..255
                        int barWidth = 128 - this.labelWidth - 10;
                        // The slider fill scales a value from 0 to 255 to the bar width. For
                        // example, value 125 on a 42 px bar fills 125*42>>8 = 20 px, and the red
                        // line marks the middle.
                        int fill = this.menuValuesCurrent[i] * barWidth >> 8;
                        graphics.setColor(16777215);
                        graphics.drawRect(this.labelWidth + 1, y + 1, barWidth - 1, 9);
                        graphics.setColor(16743217);
                        graphics.fillRect(this.labelWidth + 2, y + 2, fill, 8);
                        graphics.setColor(16711680);
                        graphics.drawLine(this.labelWidth + 1 + (barWidth >> 1), y + 2, this.labelWidth + 1 + (barWidth >> 1), y + 1 + 8);
                        break;
                    }
                    // Plain numbers, with item 202 formatted as a lap time. The selected row is
                    // wrapped in < >, except on the track screen.
                    case -1: {
                        if (subState != 1 && this.selectedIndex == i) {
                            if (this.menuIds[i] == 202) {
                                labelFont.drawString(graphics,
                                        new StringBuffer().append("<").append(MotoGame.formatTime(this.menuValuesCurrent[i])).append(">").toString(),
                                        valueX, y, 0);
                                break;
                            }
                            labelFont.drawString(graphics, new StringBuffer().append("<").append(this.menuValuesCurrent[i]).append(">").toString(), valueX, y, 0);
                            break;
                        }
                        if (this.menuIds[i] == 202) {
                            labelFont.drawString(graphics, new StringBuffer().append("").append(MotoGame.formatTime(this.menuValuesCurrent[i])).toString(), valueX, y, 0);
                            break;
                        }
                        labelFont.drawString(graphics, new StringBuffer().append("").append(this.menuValuesCurrent[i]).toString(), valueX, y, 0);
                        break;
                    }
                    case 47: {
                        if (this.menuIds[i] == 198) {
                            // While the name is being edited, the editor draws the row and
                            // repaintNeeded keeps it redrawing.
                            if (editingName) {
                                this.nameEditor.paint(graphics, this.labelWidth, y, labelFont, 0);
                                repaintNeeded = true;
                                break;
                            }
                            labelFont.drawString(graphics, playerName, this.labelWidth, y, 0);
                            break;
                        }
                        labelFont.drawString(graphics, strings[this.menuOptions[i][this.menuValuesCurrent[i]]], this.labelWidth, y, 0);
                        break;
                    }
                    case 60: {
                        // Rows with option id 60 or 78 show a per-track string found by adding
                        // currentTrack to that id.
                        labelFont.drawString(graphics, strings[60 + currentTrack], valueX, y, 0);
                        break;
                    }
                    case 78: {
                        labelFont.drawString(graphics, strings[78 + currentTrack], valueX, y, 0);
                        break;
                    }
                    default: {
                        if (subState != 1 && this.selectedIndex == i) {
                            labelFont.drawString(graphics,
                                    new StringBuffer().append("<").append(strings[this.menuOptions[i][this.menuValuesCurrent[i]]]).append(">").toString(),
                                    this.labelWidth, y, 0);
                            break;
                        }
                        labelFont.drawString(graphics, strings[this.menuOptions[i][this.menuValuesCurrent[i]]], this.labelWidth, y, 0);
                        break;
                    }
                }
            }
            y += 13;
        }
        if (showArrow) {
            paintArrow(8, selectedY + (titleFont.lineHeight >> 1) - 3);
        }
    }

    /**
     * Draws a title 17 px above menuTop and returns menuTop as the y where content starts.
     */
    private int drawHeader(String title) {
        textFont.drawString(graphics, title, 3, this.menuTop - 17, 0);
        return this.menuTop;
    }

    private int drawHeaderAt(int stringId) {
        return this.drawHeader(strings[stringId]);
    }

    /**
     * Handles activation of the selected row, then left/right changes of its value and copies the
     * new value into game state.
     */
    private void updateMenuInput() {
        boolean selectPressed = (keysJustPressed & 0x80010) != 0;
        boolean triggerPressed = (keysJustPressed & 0x18000) != 0;
        // Mask 0x80010 is the code-20 bit plus KEY_NUM5 and activates on any screen. The code-21
        // mask 0x18000 activates only on the pause, continue and settings screens.
        if (selectPressed || triggerPressed && (subState == 7 || subState == 9 || subState == 3)) {
            int optionId = this.menuIds[this.selectedIndex];
            switch (optionId) {
                case 39: {
                    // restore default bike setup
                    int i = 0;
                    while (i < this.menuValuesCurrent.length) {
                        switch (this.menuIds[i]) {
                            case 48: {
                                this.menuValuesCurrent[i] = 125;
                                break;
                            }
                            case 49: {
                                this.menuValuesCurrent[i] = 125;
                                break;
                            }
                            case 50: {
                                this.menuValuesCurrent[i] = 0;
                                break;
                            }
                            case 118: {
                                this.menuValuesCurrent[i] = 1;
                            }
                        }
                        ++i;
                    }
                    break;
                }
                // 157 asks before restarting a championship. 158 continues it at lastTrack.
                case 157: {
                    this.enterState(10);
                    return;
                }
                case 158: {
                    this.enterState(1);
                    currentTrack = lastTrack;
                    return;
                }
                case 133: {
                    this.menuReturn = 0;
                    this.enterState(0);
                    // Leaving from the pause menu reloads the menu images freed for the race.
                    // subState is already 0 here, because enterState ran just before.
                    if (subState == 7) {
                        this.loadMenuImages(true);
                    }
                    racePaused = false;
                    return;
                }
                case 131: {
                    // Shifts lapStartTime and segmentStart forward by the pause length, so paused
                    // time is not counted. For example, a 1500 ms pause moves a lap start of 10000
                    // to 11500.
                    resumeTime = MotoGame.frameTime;
                    MotoGame.race.lapStartTime+=(resumeTime - pauseStart);
                    MotoGame.race.segmentStart+=(resumeTime - pauseStart);
                    racePaused = false;
                    gameState = 3;
                    MotoGame.lastTime = MotoGame.frameTime;
                    loopCount = 0L;
                    --subState;
                    break;
                }
                case 198: {
                    // The first press opens the name editor. The second press saves its text as
                    // playerName and restores the normal hints.
                    if (!editingName) {
                        this.nameEditor = new NameEditor(playerName);
                        this.hintRight = strings[199];
                        this.hintLeft = strings[200];
                    } else {
                        playerName = this.nameEditor.text;
                        this.hintRight = strings[129];
                        this.hintLeft = strings[209];
                    }
                    editingName = !editingName;
                }
            }
        }
        // The continue screen has no values to change.
        if (subState == 9) return;
        // 0x1008 is the code-2 bit plus KEY_NUM4. 0x82030 covers the code-20, code-5, KEY_NUM6 and
        // KEY_NUM5 bits.
        boolean leftPressed = (keysJustPressed & 0x1008) != 0;
        boolean rightPressed = (keysJustPressed & 0x82030) != 0;
        if (subState == 3) {
            rightPressed = rightPressed || (keysJustPressed & 98304) != 0;
        }
        if (!leftPressed && !rightPressed) return;
        if (rightPressed) {
            int lastOption;
            // Sliders step by 25 and stop at 250. For example, 125 goes 150, 175, 200, 225, 250,
            // and a value of 250 or more does not change.
            if (this.menuOptions[this.selectedIndex][0] == -2) {
                if (this.menuValuesCurrent[this.selectedIndex] >= 250) return;
                this.menuValuesCurrent[this.selectedIndex] = this.menuValuesCurrent[this.selectedIndex] + 25;
            } else {
                lastOption = this.menuOptions[this.selectedIndex].length - 1;
                // Option values wrap around: pressing right on the last option goes back to 0, and
                // left on 0 goes to the last option.
                if (this.menuValuesCurrent[this.selectedIndex] < lastOption) {
                    this.menuValuesCurrent[this.selectedIndex]++;
                } else {
                    this.menuValuesCurrent[this.selectedIndex] = 0;
                }
            }
        }
        if (leftPressed) {
            int lastOption;
            if (this.menuOptions[this.selectedIndex][0] == -2) {
                // A slider at 25 or below goes straight to 0.
                if (this.menuValuesCurrent[this.selectedIndex] <= 25) {
                    this.menuValuesCurrent[this.selectedIndex] = 0;
                    return;
                }
                this.menuValuesCurrent[this.selectedIndex] = this.menuValuesCurrent[this.selectedIndex] - 25;
            } else if (this.menuValuesCurrent[this.selectedIndex] > 0) {
                this.menuValuesCurrent[this.selectedIndex]--;
            } else {
                lastOption = this.menuOptions[this.selectedIndex].length - 1;
                this.menuValuesCurrent[this.selectedIndex] = lastOption;
            }
        }
        // Writes the changed value back to the setting it controls. Music and vibrate store 0 as
        // on.
        switch (this.menuIds[this.selectedIndex]) {
            case 37: {
                Settings.controlMode = (byte)this.menuValuesCurrent[this.selectedIndex];
                break;
            }
            case 38: {
                Settings.difficulty = (byte)this.menuValuesCurrent[this.selectedIndex];
                break;
            }
            case 116: {
                musicOn = this.menuValuesCurrent[this.selectedIndex] == 0;
                MotoGame.soundPlayer.enabled = musicOn;
                break;
            }
            case 117: {
                vibrateOn = this.menuValuesCurrent[this.selectedIndex] == 0;
                break;
            }
            case 48: {
                MotoGame.race.tuningFront = this.menuValuesCurrent[this.selectedIndex];
                break;
            }
            case 49: {
                MotoGame.race.tuningRear = this.menuValuesCurrent[this.selectedIndex];
                break;
            }
            case 50: {
                MotoGame.race.engineClass = this.menuValuesCurrent[this.selectedIndex];
                break;
            }
            case 118: {
                // The lap row is ignored in practice mode.
                if (raceMode == 0) return;
                chosenLaps = Integer.parseInt(strings[this.menuOptions[this.selectedIndex][this.menuValuesCurrent[this.selectedIndex]]]);
                break;
            }
            case 36: {
                RaceState.showRanking = this.menuValuesCurrent[this.selectedIndex] == 0;
                break;
            }
            case 133: {
                this.enterState(0);
                racePaused = false;
            }
        }
    }

    /**
     * Handles up/down movement through menuIds, wrapping at both ends, then the input of the
     * current subState.
     */
    private void updateInput() {
        if ((keysJustPressed & 2176) != 0) {
            if (editingName) {
                // While the name is being edited, only the code-6 and code-1 bits (2048 and 1024)
                // leave the editor and move the selection. KEY_NUM8 and KEY_NUM2 alone do nothing
                // here.
                if ((keysJustPressed & 2048) != 0) {
                    playerName = this.nameEditor.text;
                    editingName = false;
                    this.hintRight = strings[129];
                    this.hintLeft = strings[209];
                }
            }
            if ((editingName && (keysJustPressed & 2048) != 0 || !editingName)) {
                if (this.selectedIndex < this.menuIds.length - 1) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = 0;
                }
            }
        }
        if ((keysJustPressed & 1026) != 0) {
            if (editingName) {
                if ((keysJustPressed & 1024) != 0) {
                    playerName = this.nameEditor.text;
                    editingName = false;
                    this.hintRight = strings[129];
                    this.hintLeft = strings[209];
                }
            }
            if ((editingName && (keysJustPressed & 1024) != 0 || !editingName)) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else {
                    this.selectedIndex = this.menuIds.length - 1;
                }
            }
        }
        switch (subState) {
            case 1: {
                ++animTick;
                // The code-21 mask goes on to bike setup, and the code-22 mask goes back to the
                // mode menu. The championship fixes the track, so left/right are ignored in that
                // mode.
                if ((keysJustPressed & 98304) != 0) {
                    this.enterState(8);
                }
                if ((keysJustPressed & 147456) != 0) {
                    this.enterState(12);
                }
                if (raceMode == 3) return;
                // 4104 and 8224 are the left and right masks: the code-2 bit plus KEY_NUM4, and
                // the code-5 bit plus KEY_NUM6.
                if ((keysJustPressed & 4104) != 0 && currentTrack > 0) {
                    --currentTrack;
                    this.refreshMenuValues();
                }
                if ((keysJustPressed & 8224) == 0) return;
                if (currentTrack >= GameData.TRACK_NAMES.length - 1) return;
                ++currentTrack;
                this.refreshMenuValues();
                return;
            }
            case 0: {
                if ((keysJustPressed & 0x80010) == 0) {
                    if ((keysJustPressed & 98304) == 0) return;
                }
                this.menuReturn = this.selectedIndex;
                // The main menu dispatches on the item id stored in MAIN_MENU, not on the row
                // index.
                switch (GameData.MAIN_MENU[this.selectedIndex]) {
                    case 6: {
                        this.enterState(3);
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        return;
                    }
                    case 9: {
                        this.enterState(6);
                        this.menuIds = GameData.EXIT_MENU;
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        return;
                    }
                    case 7: {
                        this.enterState(4);
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        return;
                    }
                    case 8: {
                        this.enterState(5);
                        this.aboutText = "";
                        int i = 0;
                        while (i < 5) {
                            // The about text joins strings 141 to 145 with '|', the line-break
                            // character passed to drawWrapped on that screen.
                            this.aboutText = new StringBuffer().append(this.aboutText).append(strings[141 + i]).append("|").toString();
                            ++i;
                        }
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        return;
                    }
                    case 5: {
                        this.enterState(13);
                        return;
                    }
                    case 4: {
                        raceMode = 1;
                        this.enterState(12);
                        return;
                    }
                }
                return;
            }
            case 3:
            case 9: {
                // While the name editor is open it receives all keys. The back mask also saves the
                // typed name.
                if (editingName) {
                    if ((keysJustPressed & 147456) != 0) {
                        playerName = this.nameEditor.text;
                        editingName = false;
                        this.hintRight = strings[129];
                        this.hintLeft = strings[209];
                    }
                    this.nameEditor.update(keysJustPressed, MotoGame.frameTime);
                    return;
                }
                if ((keysJustPressed & 147456) != 0) {
                    // Leaving settings highlights main-menu row 2 on return. Leaving the continue
                    // screen highlights row 0.
                    this.menuReturn = subState == 3 ? 2 : 0;
                    this.enterState(0);
                }
                this.updateMenuInput();
                return;
            }
            case 13: {
                if ((keysJustPressed & 147456) == 0) return;
                this.enterState(0);
                return;
            }
            case 6: {
                if ((keysJustPressed & 147456) != 0) {
                    this.enterState(0);
                }
                if ((keysJustPressed & 0x80010) == 0) {
                    if ((keysJustPressed & 98304) == 0) return;
                }
                switch (GameData.EXIT_MENU[this.selectedIndex]) {
                    case 114: {
                        // gameState 0 makes run save and destroy the application on its next pass.
                        gameState = 0;
                        return;
                    }
                    case 115: {
                        this.enterState(0);
                        break;
                    }
                }
                return;
            }
            case 2: {
                if ((keysJustPressed & 0x98010) != 0) {
                    // Confirm pages through menuPages. On the last page it starts loading the
                    // race.
                    if (this.menuPage < this.menuPages.length - 1) {
                        this.setMenuPage(this.menuPage + 1);
                    } else if (raceMode == 3) {
                        // In a championship the progress is saved before the race loads.
                        this.syncRecordStore(true);
                        gameState = 4;
                        this.freeMenuImages();
                        MotoGame.loadingStep = 0;
                        // The chosen lap count is held in chosenLaps while RaceState.laps is
                        // set to 2.
                        chosenLaps = RaceState.laps;
                        RaceState.laps = 2;
                        RaceState.showRanking = false;
                        qualifying = true;
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                    } else {
                        gameState = 4;
                        this.freeMenuImages();
                        MotoGame.loadingStep = 0;
                        qualifying = true;
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                    }
                }
                if ((keysJustPressed & 147456) != 0) {
                    // Back moves to the previous page, or to the track screen from page 1 or
                    // earlier.
                    if (this.menuPage > 1) {
                        this.setMenuPage(this.menuPage - 1);
                    } else {
                        this.enterState(1);
                    }
                }
                this.updateMenuInput();
                return;
            }
            case 8: {
                if ((keysJustPressed & 98304) != 0) {
                    // Confirming the bike setup prepares the race and sets the laps for the mode,
                    // then hands over to the race loader.
                    MotoGame.race.setupRace();
                    switch (raceMode) {
                        case 2: {
                            int laps = 4;
                            int i = 0;
                            while (i < this.menuValuesCurrent.length) {
                                if (this.menuIds[i] == 118) {
                                    // The lap count is read from the option list of that row and
                                    // parsed from its string.
                                    laps = Integer.parseInt(strings[GameData.BIKE_LAP_OPTIONS[i][this.menuValuesCurrent[i]]]);
                                    break;
                                }
                                ++i;
                            }
                            startRace(laps);
                            break;
                        }
                        case 3: {
                            startRace(4);
                            break;
                        }
                        default: {
                            // Practice and quick race run 4 laps with no qualifying.
                            chosenLaps = 4;
                            RaceState.laps = 4;
                        }
                    }
                    gameState = 4;
                    this.freeMenuImages();
                    MotoGame.loadingStep = 0;
                    MotoGame.soundPlayer.stop();
                    MotoGame.soundPlayer.play(0);
                    MotoGame.lastTime = MotoGame.frameTime;
                }
                if ((keysJustPressed & 147456) != 0) {
                    this.enterState(1);
                }
                this.updateMenuInput();
                return;
            }
            case 10: {
                // On the restart prompt, back returns to the continue screen. Confirming item 114
                // starts a fresh championship by zeroing all 22 riders' points and the player's
                // score.
                if ((keysJustPressed & 0x224000) != 0) {
                    this.enterState(9);
                    return;
                }
                if ((keysJustPressed & 0x98010) != 0) {
                    switch (this.menuIds[this.selectedIndex]) {
                        case 114: {
                            // start a new championship
                            this.enterState(1);
                            currentTrack = 0;
                            lastTrack = 0;
                            int i = 0;
                            while (i < 22) {
                                this.points[i] = 0;
                                ++i;
                            }
                            score = 0;
                            break;
                        }
                        case 115: {
                            this.enterState(9);
                            break;
                        }
                    }
                }
                return;
            }
            case 11: {
                // Any confirm ends the championship. Points, score and lastTrack are reset and
                // saved, so the mode menu no longer offers to continue.
                if ((keysJustPressed & 0x98010) == 0) return;
                this.menuReturn = 0;
                this.enterState(0);
                this.newRecordPending = false;
                lastTrack = -1;
                int i = 0;
                while (i < 22) {
                    this.points[i] = 0;
                    ++i;
                }
                score = 0;
                this.syncRecordStore(true);
                return;
            }
            case 12: {
                if ((keysJustPressed & 0x80010) == 0) {
                    if ((keysJustPressed & 98304) == 0) {
                        if ((keysJustPressed & 147456) == 0) return;
                        this.menuReturn = 0;
                        this.enterState(0);
                        return;
                    }
                }
                this.menuReturn = this.selectedIndex;
                // The mode menu dispatches on the MODE_MENU item id. Each choice sets raceMode and
                // the page list for the track-select flow that follows.
                switch (GameData.MODE_MENU[this.selectedIndex]) {
                    case 0: {
                        raceMode = 2;
                        this.menuPages = GameData.SINGLE_RACE_PAGES;
                        this.enterState(1);
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        break;
                    }
                    case 1: {
                        currentTrack = lastTrack;
                        if (currentTrack == -1) {
                            currentTrack = 0;
                        }
                        raceMode = 3;
                        this.menuPages = GameData.CHAMPIONSHIP_PAGES;
                        System.out.println(new StringBuffer().append("LAST TRACK : ").append(lastTrack).toString());
                        // A championship in progress (lastTrack 0 or more) first asks whether to
                        // continue.
                        if (lastTrack >= 0) {
                            this.enterState(9);
                        } else {
                            this.enterState(1);
                        }
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        break;
                    }
                    case 2: {
                        raceMode = 0;
                        this.menuPages = GameData.PRACTICE_PAGES;
                        MotoGame.race.practiceMode = true;
                        this.enterState(1);
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        break;
                    }
                    case 3: {
                        raceMode = 1;
                        RaceState.laps = 4;
                        RaceState.showRanking = true;
                        gameState = 4;
                        this.freeMenuImages();
                        MotoGame.loadingStep = 0;
                        qualifying = false;
                        // A quick race skips setup and loads a random track from 0 to 17 straight
                        // away.
                        currentTrack = MotoGame.randomInt(18);
                        MotoGame.soundPlayer.stop();
                        MotoGame.soundPlayer.play(0);
                        break;
                    }
                    case 129: {
                        this.menuReturn = 0;
                        this.enterState(0);
                        break;
                    }
                }
                return;
            }
            case 4: {
                // Help pages run 1 to 8. Forward from page 7 changes the left hint, forward from
                // page 8 leaves to the menu, and back from page 1 leaves too.
                if ((keysJustPressed & 98304) != 0) {
                    if (this.helpPage == 7) {
                        this.hintLeft = strings[133];
                    } else if (this.helpPage == 8) {
                        this.enterState(0);
                    }
                    ++this.helpPage;
                }
                if ((keysJustPressed & 147456) == 0) return;
                if (this.helpPage == 1) {
                    this.enterState(0);
                } else if (this.helpPage == 8) {
                    this.hintLeft = strings[128];
                }
                --this.helpPage;
                return;
            }
            case 5: {
                if ((keysJustPressed & 98304) != 0) {
                    if (this.aboutPage == 1) {
                        this.hintLeft = strings[133];
                    } else if (this.aboutPage == 2) {
                        this.enterState(0);
                    }
                    ++this.aboutPage;
                }
                // Mask 147472 is the code-22 mask plus the KEY_NUM5 bit. It steps back through the
                // two about pages.
                if ((keysJustPressed & 147472) == 0) return;
                if (this.aboutPage == 1) {
                    this.enterState(0);
                } else if (this.aboutPage == 2) {
                    this.hintLeft = strings[128];
                }
                --this.aboutPage;
                return;
            }
            case 7: {
                this.updateMenuInput();
            }
        }
    }

    /**
     * Switches the menu screen: it resets the selection, sets the tables and footer hints for
     * newSubState, and refreshes the values. Callers set gameState themselves.
     */
    public final void enterState(int newSubState) {
        this.selectedIndex = 0;
        subState = newSubState;
        switch (subState) {
            case 0: {
                if (!this.menuLoaded) {
                    this.loadMenuImages(true);
                }
                this.menuValuesCurrent = null;
                this.menuIds = null;
                this.hintRight = "";
                this.hintLeft = strings[130];
                // The main menu restores the row saved in menuReturn instead of starting at the
                // top.
                this.selectedIndex = this.menuReturn;
                break;
            }
            case 1: {
                this.hintRight = strings[129];
                this.hintLeft = strings[139];
                // Modes other than single race and championship always run 4 laps.
                if (raceMode != 3 && raceMode != 2) {
                    RaceState.laps = 4;
                }
                // Clears the race's checkpoint and split tracking before a new track is chosen.
                RaceState.lastCheckpoint = -1;
                RaceState.lastSector = -1;
                RaceState.checkpointCount = 0;
                RaceState.splitTime = -1L;
                this.setMenuPage(0);
                break;
            }
            case 2: {
                this.hintRight = strings[129];
                this.hintLeft = strings[139];
                break;
            }
            case 3: {
                this.menuIds = GameData.SETTINGS_ITEMS;
                this.menuOptions = GameData.SETTINGS_OPTIONS;
                this.menuValuesCurrent = this.settingsValues;
                this.hintRight = strings[129];
                this.hintLeft = strings[209];
                break;
            }
            case 4: {
                this.hintRight = strings[129];
                this.hintLeft = strings[128];
                this.helpPage = 1;
                break;
            }
            case 5: {
                this.hintRight = strings[129];
                this.hintLeft = strings[128];
                this.aboutPage = 1;
                break;
            }
            case 6: {
                this.hintRight = strings[129];
                this.hintLeft = strings[130];
                break;
            }
            case 7: {
                this.menuIds = GameData.PAUSE_ITEMS;
                this.menuOptions = GameData.PAUSE_OPTIONS;
                this.menuValuesCurrent = this.pauseValues;
                this.hintRight = "";
                this.hintLeft = strings[130];
                break;
            }
            case 8: {
                // Single race edits the bike table that has a lap row. The other modes use the
                // plain bike table.
                if (raceMode == 2) {
                    this.menuIds = GameData.BIKE_LAP_ITEMS;
                    this.menuOptions = GameData.BIKE_LAP_OPTIONS;
                    this.menuValuesCurrent = this.bikeLapValues;
                    break;
                }
                this.menuIds = GameData.BIKE_ITEMS;
                this.menuOptions = GameData.BIKE_OPTIONS;
                this.menuValuesCurrent = this.bikeValues;
                break;
            }
            case 9: {
                this.menuIds = GameData.CONTINUE_ITEMS;
                this.menuOptions = null;
                this.menuValuesCurrent = null;
                this.hintRight = strings[129];
                this.hintLeft = strings[130];
                break;
            }
            case 10: {
                this.menuIds = GameData.RESTART_ITEMS;
                this.menuOptions = null;
                this.menuValuesCurrent = null;
                this.hintRight = strings[129];
                this.hintLeft = strings[130];
                break;
            }
            case 11: {
                try {
                    // The final-screen images come from levels.lib. Thumbnails are loaded only for
                    // standings 1 and 2. Exceptions are swallowed, leaving any images loaded
                    // earlier.
                    Resources.loadLibrary("/levels.lib", false);
                    this.finalImage = Image.createImage(Resources.getResource(23), 0, Resources.getResource(23).length);
                    Resources.freeResource(23);
                    if (this.finalStanding < 3) {
                        switch (this.finalStanding) {
                            case 1: {
                                this.finalThumb = Image.createImage(Resources.getResource(24), 0, Resources.getResource(24).length);
                                Resources.freeResource(24);
                                break;
                            }
                            case 2: {
                                this.finalThumb = Image.createImage(Resources.getResource(25), 0, Resources.getResource(25).length);
                                Resources.freeResource(25);
                                break;
                            }
                        }
                    }
                    break;
                }
                catch (Exception e) {}
                break;
            }
            case 12: {
                this.hintRight = strings[129];
                this.hintLeft = strings[130];
                // Preselects a mode-menu row according to the current raceMode.
                switch (raceMode) {
                    case 0: {
                        this.selectedIndex = 1;
                        break;
                    }
                    case 1: {
                        this.selectedIndex = 0;
                        break;
                    }
                    case 2: {
                        this.selectedIndex = 2;
                        break;
                    }
                    case 3: {
                        this.selectedIndex = 3;
                        break;
                    }
                    default: {
                        this.selectedIndex = 0;
                    }
                }
                break;
            }
            case 13: {
                this.hintRight = strings[129];
                this.hintLeft = "";
                break;
            }
        }
        this.refreshMenuValues();
    }

    /**
     * Sets up the page menuPages[page]. Page 56 is track statistics and 57 is bike setup, which
     * has a lap row in single race.
     */
    private void setMenuPage(int page) {
        this.selectedIndex = 0;
        // The tables are cleared first, so a page id other than 56 or 57 leaves no option tables.
        this.menuIds = null;
        this.menuOptions = null;
        this.menuValuesCurrent = null;
        switch (this.menuPages[page]) {
            case 56: {
                this.menuIds = GameData.TRACK_INFO_ITEMS;
                this.menuOptions = GameData.TRACK_INFO_OPTIONS;
                this.menuValuesCurrent = this.trackInfoValues;
                break;
            }
            case 57: {
                if (raceMode == 2) {
                    this.menuIds = GameData.BIKE_LAP_ITEMS;
                    this.menuOptions = GameData.BIKE_LAP_OPTIONS;
                    this.menuValuesCurrent = this.bikeLapValues;
                    break;
                }
                this.menuIds = GameData.BIKE_ITEMS;
                this.menuOptions = GameData.BIKE_OPTIONS;
                this.menuValuesCurrent = this.bikeValues;
            }
        }
        // Values are refreshed before menuPage is updated. refreshMenuValues does not read
        // menuPage.
        this.refreshMenuValues();
        this.menuPage = page;
    }

    /**
     * Draws 7 rows of the race result from scroll: place, rider (or playerName for -1) and time. A
     * time of -1 shows strings[172] instead.
     */
    private void paintRanking() {
        int rankingTop = this.menuTop + 19;
        MotoGame.graphics.setColor(10092546);
        int loop = 0;
        while (loop <= 5) {
            if (scroll > 0) {
                MotoGame.graphics.drawLine(8 + loop, this.menuTop + 13 - loop - 4, 18 - loop, this.menuTop + 13 - loop - 4);
            }
            if (scroll + 7 < 23) {
                MotoGame.graphics.drawLine(8 + loop, rankingTop + 91 + loop + 2, 18 - loop, rankingTop + 91 + loop + 2);
            }
            ++loop;
        }
        loop = 0;
        while (loop < 7) {
            String sb;
            int i = scroll + loop;
            // Places below 10 get a leading space so the dots line up.
            if (i + 1 < 10) {
                sb = new StringBuffer().append(" ").append(i + 1).append(".").toString();
                MotoGame.textFont.drawString(MotoGame.graphics, sb, 3, rankingTop + loop * 13, 0);
            } else {
                sb = new StringBuffer().append("").append(i + 1).append(".").toString();
                MotoGame.textFont.drawString(MotoGame.graphics, sb, 3, rankingTop + loop * 13, 0);
            }
            int pos = this.resultRiders[i];
            String riderName;
            if (pos == -1) {
                riderName = MotoGame.playerName;
            } else {
                riderName = strings[176 + pos];
            }
            MotoGame.textFont.drawString(MotoGame.graphics, new StringBuffer().append(" ").append(riderName).toString(), 21, rankingTop + loop * 13, 0);
            sb = this.resultTimes[i] != -1L ? MotoGame.formatTime(this.resultTimes[i]) : strings[172];
            MotoGame.textFont.drawString(MotoGame.graphics, sb, 126, rankingTop + loop * 13, 2);
            ++loop;
        }
    }

    /**
     * Loading screen. The progress bar reaches its full 96 px at step 5, and a blinking prompt
     * replaces the loading text once raceLoaded is set.
     */
    private void paintLoading() {
        if (showBackground) {
            graphics.setColor(527919);
            graphics.fillRect(0, 0, 128, 160);
            labelFont.drawWrapped(graphics,
              strings[96 + currentTrack],
              64,
               16,
               118,
               10,
              ",.:! ",
              '|',
               1);
        }
        graphics.setColor(16743217);
        graphics.fillRect(16, 120, 96 * loadingStep / 5, 5);
        graphics.setColor(16777215);
        graphics.drawRect(16, 120, 96, 5);
        if (qualifying) {
            textFont.drawString(graphics, strings[174], 64, 90, 1);
        }
        textFont.drawString(graphics, strings[GameData.TRACK_NAMES[currentTrack]], 64, 102, 1);
        if (raceLoaded) {
            graphics.setColor(527919);
            graphics.fillRect(0, 129, 128, 31);
            if (frameTime - blinkTime > 500L) {
                blinkOn = !blinkOn;
                blinkTime = frameTime;
            }
            if (!blinkOn) return;
            labelFont.drawString(graphics, strings[166], 64, 133, 1);
            return;
        }
        textFont.drawString(graphics, new StringBuffer().append(strings[167]).append("...").toString(), 64, 130, 1);
    }

    /**
     * Draws the result screen after a race. Nothing is drawn after qualifying. The ranking table
     * is shown when showRanking is set, and otherwise only the total race time.
     */
    private void paintResultsScreen() {
        if (qualifying) return;
        graphics.setColor(527919);
        graphics.fillRect(0, 0, 128, 160);
        if (menuTopImage != null) {
            graphics.drawImage(menuTopImage, 0, 0, 0);
        } else {
            graphics.setColor(16743217);
            graphics.fillRect(0, 0, 128, this.menuTop);
            graphics.setColor(16777215);
            graphics.drawLine(0, this.menuTop, 128, this.menuTop);
        }
        int startY = this.drawHeaderAt(138);
        if (menuBottomImage != null) {
            graphics.drawImage(menuBottomImage, 0, 160 - this.menuBottomHeight, 0);
        } else {
            graphics.setColor(16743217);
            graphics.fillRect(0, 145, 128, 15);
            graphics.setColor(16777215);
            graphics.drawLine(0, 145, 128, 145);
        }
        if (raceMode == 3) {
            paintFooter(strings[137], "");
        } else {
            paintFooter(strings[133], "");
        }
        graphics.setColor(0);
        textFont.drawString(graphics, strings[GameData.TRACK_NAMES[currentTrack]], 64, startY + 2, 1);
        if (RaceState.showRanking) {
            this.paintRanking();
            return;
        }
        graphics.drawString(new StringBuffer().append(strings[169]).append(" = ").append(MotoGame.formatTime(MotoGame.race.raceTime)).toString(), 64, 65, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Clears all key state, so keys held across a transition do not count as new presses.
     */
    public static void resetKeys() {
        System.out.println("CLEAR");
        keysPrev = 0;
        keysDown = 0;
        keysJustPressed = 0;
    }

    /**
     * Called once per frame before the update. During frameSkip frames it discards input instead.
     */
    private void pollKeys() {
        if (frameSkip > 0) {
            MotoGame.resetKeys();
            --frameSkip;
            return;
        }
        // keys that went down since the previous frame
        keysJustPressed = keysDown & ~keysPrev;
        keysPrev = keysDown;
    }

    public final void keyPressed(int keyCode) {
        // Key code -11 is ignored.
        if (keyCode == -11) {
            return;
        }
        // Sets the key's bits. keyMask gives 0 for unknown codes, which leaves keysDown unchanged.
        keysDown = (int)(keysDown | MotoGame.keyMask(keyCode));
        repaintNeeded = true;
    }

    public final void keyReleased(int keyCode) {
        keysDown = (int)(keysDown & ~MotoGame.keyMask(keyCode));
    }

    // maps a key code to its input bit mask
    private static long keyMask(int keyCode) {
        // The masks come in pairs with the number keys: the code-1 bit with KEY_NUM2 (1026 in
        // total), code 6 with KEY_NUM8 (2176), code 2 with KEY_NUM4 (4104), code 5 with KEY_NUM6
        // (8224). Codes 21 and 22 share bits with KEY_STAR and KEY_POUND.
        switch (keyCode) {
            case 1: {
                return 1024L;
            }
            case 2: {
                return 4096L;
            }
            case 5: {
                return 8192L;
            }
            case 6: {
                return 2048L;
            }
            case 20: {
                return 524288L;
            }
            case 21: {
                return 98304L;
            }
            case 22: {
                return 147456L;
            }
            case KEY_POUND: {
                return 131072L;
            }
            case KEY_STAR: {
                return 65536L;
            }
            case KEY_NUM0: {
                return 512L;
            }
            case KEY_NUM1: {
                return 1L;
            }
            case KEY_NUM2: {
                return 2L;
            }
            case KEY_NUM3: {
                return 4L;
            }
            case KEY_NUM4: {
                return 8L;
            }
            case KEY_NUM5: {
                return 16L;
            }
            case KEY_NUM6: {
                return 32L;
            }
            case KEY_NUM7: {
                return 64L;
            }
            case KEY_NUM8: {
                return 128L;
            }
            case KEY_NUM9: {
                return 256L;
            }
        }
        return 0L;
    }

    /**
     * Platform visibility callbacks, mapped to resume and pause.
     */
    public final void showNotify() {
        this.resume();
    }

    public final void hideNotify() {
        this.pause();
    }

    /**
     * Stops updates while hidden. A race is switched to the pause menu, with pauseStart taken only
     * if the race is in phase 1 and not already paused.
     */
    public final void pause() {
        paused = true;
        if (gameState == 3) {
            if (RaceState.phase == 1 && !racePaused) {
                pauseStart = MotoGame.frameTime;
            }
            gameState = 2;
            this.enterState(7);
        }
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Clears the keys and marks the screen for redrawing when the canvas becomes visible again.
     * The pause overlay's race picture is drawn again.
     */
    public final void resume() {
        paused = false;
        wasHidden = true;
        repaintNeeded = true;
        if (subState == 7) {
            MotoGame.paintRace();
        }
        MotoGame.resetKeys();
    }

    private static void logInit() {
        MotoGame.log("Init game ended ok");
    }

    /**
     * Opens the store without creating it. A failure to open means no saved data, and a failure to
     * close still counts as present.
     */
    private static boolean hasRecordStore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MotoGP", false);
            System.err.println(new StringBuffer().append("hasRMS recSize: ").append(rs.getSize()).toString());
        }
        catch (Exception e) {
            System.err.println(new StringBuffer().append("hasRMS ERROR: failed writing/loading RMS ").append(e).toString());
            return false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch (Exception e) {
            System.err.println("ERROR: failed closing RMS");
            return true;
        }
        return true;
    }

    /**
     * Saves or loads the single record of the "MotoGP" store. The write and read paths must keep
     * the same byte order.
     */
    public final boolean syncRecordStore(boolean write) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        System.out.println(new StringBuffer().append("RMS ").append(write).toString());
        try {
            rs = RecordStore.openRecordStore("MotoGP", true);
            System.err.println(new StringBuffer().append("recSize: ").append(rs.getSize()).toString());
            re = rs.enumerateRecords(null, null, false);
            if (write) {
                int i;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // ByteArrayOutputStream.write keeps only the low 8 bits, so single-byte fields
                // wrap above 255. lastTrack -1 is stored as 255 and read back with readByte as -1.
                baos.write(MotoGame.race.engineClass);
                baos.write(MotoGame.race.tuningFront);
                baos.write(MotoGame.race.tuningRear);
                baos.write(lastTrack);
                baos.write(score);
                baos.write(RaceState.showRanking ? 0 : 1);
                baos.write(Settings.controlMode);
                baos.write(Settings.difficulty);
                i = 0;
                while (i < 22) {
                    baos.write(this.points[i]);
                    ++i;
                }
                // 18 tracks of 8 bytes each: four stat bytes, then the best lap low byte first.
                // The whole record is 248 bytes plus the name length, for example 252 bytes for
                // "NAME".
                i = 0;
                while (i < 18) {
                    baos.write(MotoGame.trackWins[i]);
                    baos.write(MotoGame.trackBestPlace[i]);
                    baos.write(MotoGame.trackTotals[i]);
                    baos.write(MotoGame.trackCounts[i]);
                    baos.write(MotoGame.trackBestLap[i]);
                    baos.write(MotoGame.trackBestLap[i] >> 8);
                    baos.write(MotoGame.trackBestLap[i] >> 16);
                    baos.write(MotoGame.trackBestLap[i] >> 24);
                    ++i;
                }
                baos.write(playerName.length());
                i = 0;
                while (i < playerName.length()) {
                    // Only the low byte of each name character is stored.
                    baos.write(playerName.charAt(i));
                    ++i;
                }
                // While qualifying is pending the race runs 2 laps and the chosen count is held in
                // chosenLaps, so that is stored.
                if (!qualifying) {
                    baos.write(RaceState.laps);
                } else {
                    baos.write(chosenLaps);
                }
                i = 0;
                while (i < 8) {
                    baos.write(this.scores[i]);
                    baos.write(this.scores[i] >> 8);
                    baos.write(this.scores[i] >> 16);
                    baos.write(this.scores[i] >> 24);
                    // names are stored padded to five characters
                    while (this.names[i].length() < 5) {
                        this.names[i] = new StringBuffer().append(this.names[i]).append(" ").toString();
                    }
                    int j = 0;
                    while (j < 5) {
                        baos.write(this.names[i].charAt(j));
                        ++j;
                    }
                    ++i;
                }
                byte[] buf = null;
                try {
                    buf = baos.toByteArray();
                    // The first existing record is overwritten. Only when the store is empty is a
                    // new record added, so the store holds one record.
                    if (re.hasNextElement()) {
                        MotoGame.log(new StringBuffer().append("record length  ").append(buf.length).toString());
                        rs.setRecord(re.nextRecordId(), buf, 0, buf.length);
                    } else {
                        rs.addRecord(buf, 0, buf.length);
                    }
                }
                catch (Exception e) {
                    System.err.println(new StringBuffer().append("ERROR: could not save record ").append(e.getMessage()).toString());
                    return false;
                }
            } else {
                try {
                    // Reading from an empty store throws InvalidRecordIDException, caught below. That
                    // leaves the defaults loaded earlier.
                    byte[] buffer = rs.getRecord(re.nextRecordId());
                    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                    // Fields are read back in the order they were written. readByte is used where
                    // a signed value such as lastTrack -1 must survive.
                    MotoGame.race.engineClass = Resources.readUnsignedByte(bis);
                    MotoGame.race.tuningFront = Resources.readUnsignedByte(bis);
                    MotoGame.race.tuningRear = Resources.readUnsignedByte(bis);
                    lastTrack = Resources.readByte(bis);
                    score = Resources.readUnsignedByte(bis);
                    RaceState.showRanking = Resources.readUnsignedByte(bis) == 0;
                    Settings.controlMode = (byte)Resources.readUnsignedByte(bis);
                    Settings.difficulty = (byte)Resources.readUnsignedByte(bis);
                    for (int i = 0; i < 22; ++i) {
                        this.points[i] = Resources.readUnsignedByte(bis);
                    }
                    for (int i = 0; i < 18; ++i) {
                        MotoGame.trackWins[i] = Resources.readUnsignedByte(bis);
                        MotoGame.trackBestPlace[i] = Resources.readUnsignedByte(bis);
                        MotoGame.trackTotals[i] = Resources.readUnsignedByte(bis);
                        MotoGame.trackCounts[i] = Resources.readUnsignedByte(bis);
                        // The 4-byte fields are read with Resources.readInt and match the
                        // low-byte-first order of the write path.
                        MotoGame.trackBestLap[i] = Resources.readInt(bis);
                    }
                    short nameLength = Resources.readUnsignedByte(bis);
                    playerName = "";
                    int i = 0;
                    while (i < nameLength) {
                        playerName = new StringBuffer().append(playerName).append((char)Resources.readByte(bis)).toString();
                        ++i;
                    }
                    RaceState.laps = Resources.readUnsignedByte(bis);
                    i = 0;
                    while (i < 8) {
                        this.scores[i] = Resources.readInt(bis);
                        this.names[i] = "";
                        int j = 0;
                        while (j < 5) {
                            this.names[i] = new StringBuffer().append(this.names[i]).append((char)Resources.readByte(bis)).toString();
                            ++j;
                        }
                        ++i;
                    }
                }
                catch (InvalidRecordIDException e) {
                    System.err.println("ERROR: failed to find the record");
                    re.reset();
                    return false;
                }
            }
        }
        catch (Exception e) {
            System.err.println(new StringBuffer().append("ERROR: failed writing/loading RMS ").append(e).toString());
            return false;
        }
        finally {
            // The enumeration and the store are closed on every path, including the early returns.
            try {
                if (re != null) {
                    re.destroy();
                }
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e) {
                System.err.println("ERROR: failed closing RMS");
            }
        }
        return true;
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Vibrates for 500 ms, only when vibration is on and the race is not practice.
     */
    public static void vibrate() {
        if (!vibrateOn) return;
        if (MotoGame.race.practiceMode) return;
        Display.getDisplay(CMIDlet.instance).vibrate(500);
    }

    /**
     * Draws the left hint at x 2 and the right hint at x 126 on the bottom bar, using anchors 4
     * and 6 of the font renderer.
     */
    private static void paintFooter(String leftText, String rightText) {
        MotoGame.labelFont.drawString(MotoGame.graphics, leftText, 2, 158, 4);
        MotoGame.labelFont.drawString(MotoGame.graphics, rightText, 126, 158, 6);
    }

    /**
     * Returns true when the table has an empty slot or an entry no higher than the new score, which
     * insertScore would replace; false when all 8 entries are higher.
     */
    private boolean canRecordScore(int newScore) {
        int i = 0;
        do {
            if (i >= 8) return false;
            if (this.scores[i] <= newScore) return true;
            if (this.scores[i] == 0) return true;
            ++i;
        } while (true);
    }

    /**
     * Inserts at the first slot whose score is no higher than the new one, shifting lower entries
     * down and dropping the eighth. For example, with 50, 40, 30, a new 40 goes to index 1 and the
     * old 40 moves to index 2.
     */
    private void insertScore(int newScore, String newName) {
        int i = 0;
        while (i < 8) {
            if (this.scores[i] <= newScore || this.scores[i] == 0) {
                for (int j = 7; j > i; --j) {
                    this.scores[j] = this.scores[j - 1];
                    this.names[j] = this.names[j - 1];
                }
                this.scores[i] = newScore;
                this.names[i] = newName;
                return;
            }
            ++i;
        }
    }

    /**
     * Fills the table from strings 222 to 229 (scores, parsed as integers) and 212 to 219 (names).
     */
    private void loadDefaultScores() {
        int i = 0;
        while (i < 8) {
            this.scores[i] = Integer.parseInt(strings[222 + i]);
            this.names[i] = strings[212 + i];
            ++i;
        }
    }

    /**
     * The race runs with RaceState.laps = 2 while the chosen count is kept in chosenLaps, and
     * qualifying comes first.
     */
    private static void startRace(int laps) {
        chosenLaps = laps;
        RaceState.laps = 2;
        qualifying = true;
        RaceState.showRanking = false;
    }

    /**
     * Records the race for the track, adds championship points, and builds the result table with
     * generated times for the 22 other riders. The progress is saved at the end, even after an
     * exception.
     */
    public final void finishRace() {
        ++trackCounts[currentTrack];
        if (raceMode == 3) {
            // Player points by finishing place: 10, 8, 6, 5, 4, 3, 2, 1 for places 1 to 8, and
            // nothing below that.
            switch (MotoGame.race.position) {
                case 1: {
                    score+=10;
                    trackWins[currentTrack]++;
                    break;
                }
                case 2: {
                    score+=8;
                    break;
                }
                case 3: {
                    score+=6;
                    break;
                }
                case 4: {
                    score+=5;
                    break;
                }
                case 5: {
                    score+=4;
                    break;
                }
                case 6: {
                    score+=3;
                    break;
                }
                case 7: {
                    score+=2;
                    break;
                }
                case 8: {
                    ++score;
                }
            }
            // trackTotals adds the player's running championship score after this race.
            trackTotals[currentTrack] += score;
            // lastTrack moves to the next track unless this was the last of the 18.
            if (currentTrack + 1 < 18) {
                lastTrack = currentTrack + 1;
            }
        }
        System.out.println("creating results !!!!");
        // Practice builds no result table.
        if (raceMode == 0) return;
        try {
            int pos = MotoGame.race.position - 1;
            // The player's row is at place position-1, with the actual race time.
            this.resultRiders[pos] = -1;
            this.resultTimes[pos] = MotoGame.race.raceTime;
            int[] backMarkers = new int[22];
            int i = 0;
            while (i < 22) {
                backMarkers[i] = -1;
                ++i;
            }
            // retired riders go to the back
            int nb = 22;
            // top counts riders 0 to 2 that are still riding. The first top slots are drawn only
            // from those three indexes.
            int top = 3;
            i = 0;
            while (i < 22) {
                if (MotoGame.race.riders[i].retired) {
                    backMarkers[nb - 1] = i;
                    --nb;
                    if (i < 3) --top;
                }
                ++i;
            }
            // random order for the rest, retrying on duplicates; riders 0-2 still riding take
            // the first slots
            for (i = 0; i < nb; i++) {
                if (i < top) {
                    backMarkers[i] = MotoGame.randomInt(3);
                } else {
                    backMarkers[i] = MotoGame.randomInt(22);
                }
                for (int j = 0; j < 22; j++) {
                    // A drawn rider already present anywhere in the 22 slots makes the same slot
                    // be drawn again.
                    if (backMarkers[j] == backMarkers[i] && i != j) {
                        --i;
                        break;
                    }
                }
            }
            long playerTime = this.resultTimes[pos];
            i = 0;
            while (i < 22) {
                System.out.println(new StringBuffer().append("").append(MotoGame.race.riders[i].distance).toString());
                // Riders placed ahead of the player get earlier times, about one second per place.
                // For example, with the player third (pos 2), slot 0 is between 2000 and 1000 ms
                // faster.
                if (i < pos) {
                    this.resultRiders[i] = backMarkers[i];
                    this.resultTimes[i] = playerTime - Resources.randomBetween((pos - i) * 1000, (pos - i - 1) * 1000);
                } else {
                    // Riders from the player's place on shift down one slot, because slot pos
                    // holds the player.
                    this.resultRiders[i + 1] = backMarkers[i];
                    this.resultTimes[i + 1] = playerTime + Resources.randomBetween((i - pos + 1) * 1000, (i - pos) * 1000);
                }
                ++i;
            }
            // For each retired rider found, the time of one slot counting up from slot 22 is set
            // to -1, which paintRanking shows as strings[172].
            int lastSlot = 22;
            i = 0;
            while (i < this.resultRiders.length) {
                if (this.resultRiders[i] != -1 && MotoGame.race.riders[this.resultRiders[i]].retired) {
                    this.resultTimes[lastSlot] = -1L;
                    --lastSlot;
                }
                ++i;
            }
            if (raceMode == 3) {
                // Result slots 0 to 7 give AI riders the same 10 to 1 scale. The player's row is
                // skipped because score was updated above.
                for (i = 0; i < 23; ++i) {
                    int crt = this.resultRiders[i];
                    if (crt == -1 || MotoGame.race.riders[crt].retired) continue;
                    switch (i) {
                        case 0: {
                            this.points[crt] += 10;
                            break;
                        }
                        case 1: {
                            this.points[crt] += 8;
                            break;
                        }
                        case 2: {
                            this.points[crt] += 6;
                            break;
                        }
                        case 3: {
                            this.points[crt] += 5;
                            break;
                        }
                        case 4: {
                            this.points[crt] += 4;
                            break;
                        }
                        case 5: {
                            this.points[crt] += 3;
                            break;
                        }
                        case 6: {
                            this.points[crt] += 2;
                            break;
                        }
                        case 7: {
                            this.points[crt]++;
                        }
                    }
                }
                for (i = 0; i < 22; ++i) {
                    this.rankOrder[i] = i;
                }
                // -1 stands for the player
                this.rankOrder[22] = -1;
                // Sorts rankOrder by points, highest first, with the player's entry valued at
                // score. Each new entry is swapped past any earlier entry with fewer points.
                for (i = 1; i < 23; ++i) {
                    int rv = this.rankOrder[i] == -1 ? score : this.points[this.rankOrder[i]];
                    for (int j = 0; j < i; ++j) {
                        int lv = this.rankOrder[j] == -1 ? score : this.points[this.rankOrder[j]];
                        if (rv > lv) {
                            int tmp = this.rankOrder[j];
                            this.rankOrder[j] = this.rankOrder[i];
                            this.rankOrder[i] = tmp;
                        }
                    }
                }
                // finalStanding becomes the player's standing, counted from 0, and picks the final
                // level screen.
                for (i = 0; i < 23; ++i) {
                    if (this.rankOrder[i] != -1) continue;
                    this.finalStanding = i;
                    break;
                }
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("exceptie rezultate ").append(e.toString()).toString());
        }
        // Saves the updated statistics, points and score whether or not building the results
        // succeeded.
        this.syncRecordStore(true);
    }
}
