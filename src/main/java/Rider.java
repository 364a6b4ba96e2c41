/**
 * One of the 22 other riders of a race.
 */
public final class Rider {
    public boolean retired;
    // progress relative to the player, in 1/256 segment
    public int distance;
}
