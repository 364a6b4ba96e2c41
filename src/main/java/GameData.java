/**
 * The menu tables of MotoGame. Every value is an index into the strings table. An options row
 * starts with a marker: -2 a slider 0..250, -1 a number, 60 / 78 the per-track strings 60+track /
 * 78+track, 47 a list drawn without brackets, anything else a list drawn with brackets.
 */
public interface GameData {
    // race, high scores, settings, help, about, exit
    public static final int[] MAIN_MENU = {4, 5, 6, 7, 8, 9};
    // quick race, practice, single race, championship, back
    public static final int[] MODE_MENU = {3, 2, 0, 1, 129};
    // yes, no
    public static final int[] EXIT_MENU = {114, 115};
    /**
     * yes, no
     */
    public static final int[] RESTART_ITEMS = {114, 115};
    // continue, new championship
    public static final int[] CONTINUE_ITEMS = {158, 157};
    // controls, difficulty, music, vibration, name
    public static final int[] SETTINGS_ITEMS = {37, 38, 116, 117, 198};
    /**
     * One option list per settings row, in the same order. Music and vibration share one pair of
     * strings.
     */
    public static final int[][] SETTINGS_OPTIONS = {{40, 41}, {42, 43, 44}, {45, 46}, {45, 46}, {47}};
    // resume, main menu
    public static final int[] PAUSE_ITEMS = {131, 133};
    /**
     * Both pause rows are plain entries drawn without brackets.
     */
    public static final int[][] PAUSE_OPTIONS = {{47}, {47}};
    // The pause frame holds its rows, which start at y 13 and are 13 pixels high.
    public static final int PAUSE_HEIGHT = 41;
    // the two per-track facts, best lap, races, wins, best place, total points
    public static final int[] TRACK_INFO_ITEMS = {58, 59, 202, 17, 15, 14, 16};
    /**
     * The first two rows show per-track strings, the rest numbers.
     */
    public static final int[][] TRACK_INFO_OPTIONS = {{60}, {78}, {-1}, {-1}, {-1}, {-1}, {-1}};
    // front, rear, engine, defaults
    public static final int[] BIKE_ITEMS = {48, 49, 50, 39};
    /**
     * Front and rear are sliders 0..250, the engine is a two-way list, defaults a plain entry.
     */
    public static final int[][] BIKE_OPTIONS = {{-2}, {-2}, {51, 52}, {47}};
    // The laps row comes first, so the other rows stand one row later than in BIKE_ITEMS.
    public static final int[] BIKE_LAP_ITEMS = {118, 48, 49, 50, 39};
    /**
     * The laps list has three choices.
     */
    public static final int[][] BIKE_LAP_OPTIONS = {{119, 120, 121}, {-2}, {-2}, {51, 52}, {47}};
    public static final int[] TRACK_NAMES = {18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
    // track info, bike setup
    public static final int[] CHAMPIONSHIP_PAGES = {56, 57};
    /**
     * Single race and practice show the same pages as a championship.
     */
    public static final int[] SINGLE_RACE_PAGES = {56, 57};
    public static final int[] PRACTICE_PAGES = {56, 57};
}
