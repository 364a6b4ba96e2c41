/**
 * One of the 22 other riders of a race.
 */
public final class Rider {
    /**
     * A retired rider is no longer moved, drawn or counted in the positions.
     */
    public boolean retired;
    // progress relative to the player, in 1/256 segment
    public int distance;
    // progress since the start of the grid, in 1/256 segment
    int travelled;
    // 0..255 of the top speed
    int speed;
    // the speed it rides at on a straight
    int pace;
    // across the road: its edges are at -256 and 256
    int offset;
}
