import javax.microedition.lcdui.Graphics;

/**
 * The race: the lap built from the track's route, the player's bike, the other riders and the
 * clocks.
 */
public final class RaceState {
    public static int laps = 4;
    public static boolean showRanking = true;
    // 0 start, 1 racing, 2 finished
    public static int phase = 0;
    public static int hudColor = 0x303030;
    public static int lastCheckpoint = -1;
    public static int lastSector = -1;
    public static int checkpointCount = 0;
    public static long splitTime = -1L;
    public int engineClass;
    public int tuningFront;
    public int tuningRear;
    public boolean practiceMode;
    public int position = 23;
    public long raceTime;
    public long segmentStart;
    public long lapStartTime;
    public long lastLapTime;
    public int rpm;
    public int speed;
    public int gear = 1;
    public int lap;
    // the turn of each segment, in degrees << 8
    public int[] curves = new int[1];
    public int segment;
    public int segmentCount = 1;
    public Rider[] riders = new Rider[22];

    public RaceState() {
        for (int i = 0; i < this.riders.length; i++) {
            this.riders[i] = new Rider();
        }
    }

    /**
     * The default bike setup.
     */
    public void reset() {
        this.tuningFront = 125;
        this.tuningRear = 125;
        this.engineClass = 0;
    }

    public void setupRace() {
    }

    public boolean loadStep(int step) {
        return step >= 5;
    }

    public void update() {
    }

    public void paint(Graphics g) {
        MotoGame.paintHud();
    }

    // x 256
    public int sine(int degrees) {
        return (int)(Math.sin(Math.toRadians(degrees)) * 256.0);
    }

    public int cosine(int degrees) {
        return this.sine(degrees + 90);
    }
}
