/**
 * The live game settings, changed in the settings menu and kept in the record store.
 */
public final class Settings {
    // 0: the throttle is held by hand, 1: the bike accelerates by itself
    public static byte controlMode = 0;
    // 0 easy, 1 normal, 2 hard: the pace of the other riders
    public static byte difficulty = 1;
}
