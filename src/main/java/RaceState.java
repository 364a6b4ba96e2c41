import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: the lap built from the track's route, the player's bike, the other riders and the
 * clocks. It is updated every 40 ms while MotoGame is in state 3.
 */
public final class RaceState {
    // the screen row of the horizon, and the road's drawing scales (pixels at one segment ahead)
    private static final int HORIZON = 50;
    /**
     * A row lies DEPTH / z below the horizon: z 256, one segment ahead, gives y 120, and z 512
     * gives y 85.
     */
    private static final int DEPTH = 70 * 256;
    private static final int WIDTH = 48;
    // segments drawn ahead
    private static final int VIEW = 20;
    /**
     * Each mask has two bits set, and the action follows if either of them is held.
     */
    private static final int KEYS_THROTTLE = 1026, KEYS_BRAKE = 2176, KEYS_LEFT = 4104, KEYS_RIGHT = 8224;
    /**
     * Read at every finish line. After qualifying, handOver sets it from chosenLaps.
     */
    public static int laps = 4;
    public static boolean showRanking = true;
    // 0 start, 1 racing, 2 finished
    public static int phase = 0;
    public static int hudColor = 0x303030;
    // the segment of the last sector line passed, the sector of the lap, the lines passed
    public static int lastCheckpoint = -1;
    public static int lastSector = -1;
    public static int checkpointCount = 0;
    // the time from the start of the lap to the last sector line (at the finish line, the lap)
    public static long splitTime = -1L;
    public int engineClass;
    public int tuningFront;
    public int tuningRear;
    public boolean practiceMode;
    /**
     * 22 riders and the player make 23 places, and 23 is the last.
     */
    public int position = 23;
    public long raceTime;
    public long segmentStart;
    public long lapStartTime;
    public long lastLapTime;
    public int rpm;
    public int speed;
    public int gear = 1;
    public int lap;
    // the turn of each segment, in degrees << 8; a lap turns 360 degrees to the right
    public int[] curves = new int[1];
    public int segment;
    public int segmentCount = 1;
    public Rider[] riders = new Rider[22];
    // the player's progress since the start of the grid, in 1/256 segment
    int travelled;
    // the player across the road: its edges are at -256 and 256
    int offset;
    // the grid place of the next race, from qualifying
    int gridPlace = 23;
    // updates since the phase began, and how many more show the split
    private int ticks;
    private int splitTicks;

    public RaceState() {
        for (int i = 0; i < this.riders.length; i++) {
            this.riders[i] = new Rider();
        }
    }

    /**
     * The default bike setup.
     */
    public void reset() {
        // 125 is the middle of the 0..250 sliders.
        this.tuningFront = 125;
        this.tuningRear = 125;
        this.engineClass = 0;
    }

    /**
     * Takes the setup shown on the bike setup screen.
     */
    public void setupRace() {
        MotoGame game = MotoGame.instance;
        // Rows are matched by string id, not index, so this works for both BIKE_ITEMS and
        // BIKE_LAP_ITEMS.
        for (int i = 0; i < game.menuIds.length; i++) {
            switch (game.menuIds[i]) {
                case 48: {
                    this.tuningFront = game.menuValuesCurrent[i];
                    break;
                }
                case 49: {
                    this.tuningRear = game.menuValuesCurrent[i];
                    break;
                }
                case 50: {
                    this.engineClass = game.menuValuesCurrent[i];
                    break;
                }
            }
        }
    }

    /**
     * Prepares one part of the race per call; true once the race is ready.
     */
    public boolean loadStep(int step) {
        // Step 0 must come before step 2, because lineUp needs segmentCount from buildLap. Steps 4
        // and above do nothing, and step 5 returns true.
        switch (step) {
            case 0: {
                this.buildLap(MotoGame.instance.routeX[MotoGame.currentTrack], MotoGame.instance.routeY[MotoGame.currentTrack]);
                break;
            }
            case 1: {
                // This replaces the open library, which is closed again below, so resource 13 must
                // be in race.lib. On failure the error is logged and the race goes on.
                Resources.loadLibrary("/race.lib", false);
                try {
                    MotoGame.hudImage = Image.createImage(Resources.getResource(13), 0, Resources.getResource(13).length);
                }
                catch (Exception e) {
                    MotoGame.log(new StringBuffer().append("race library: ").append(e.toString()).toString());
                }
                Resources.closeLibrary();
                break;
            }
            case 2: {
                this.lineUp();
                break;
            }
            case 3: {
                phase = 0;
                lastCheckpoint = -1;
                // 0, so the first line passed is sector 1, a third into the lap.
                lastSector = 0;
                checkpointCount = 0;
                splitTime = -1L;
                this.ticks = 0;
                this.splitTicks = 0;
                this.lap = 0;
                this.speed = 0;
                this.rpm = 0;
                this.gear = 1;
                this.raceTime = 0L;
                this.lastLapTime = 0L;
                // Both clocks are set again when the countdown ends.
                this.lapStartTime = MotoGame.frameTime;
                this.segmentStart = MotoGame.frameTime;
                this.practiceMode = MotoGame.raceMode == 0;
                break;
            }
        }
        return step >= 5;
    }

    /**
     * One segment a point of the route; each turns by the change of heading round it.
     */
    private void buildLap(byte[] routeX, byte[] routeY) {
        // The route needs at least three points. With fewer, the index i + count - 3 can fall
        // below 0.
        int count = routeX.length;
        int[] headings = new int[count];
        for (int i = 0; i < count; i++) {
            // Points three ahead and three behind smooth the heading. Adding count keeps the index
            // from going below 0.
            int dx = routeX[(i + 3) % count] - routeX[(i + count - 3) % count];
            int dy = routeY[(i + 3) % count] - routeY[(i + count - 3) % count];
            // the heading is clockwise from up, as the minimap draws it
            int best = Integer.MIN_VALUE;
            // Tries every whole degree and keeps the first angle that lies best along (dx, dy).
            // Equal points give heading 0.
            for (int angle = 0; angle < 360; angle++) {
                int along = dx * this.sine(angle) - dy * this.cosine(angle);
                if (along > best) {
                    best = along;
                    headings[i] = angle;
                }
            }
        }
        this.curves = new int[count];
        for (int i = 0; i < count; i++) {
            // The turn is wrapped into -180..179: heading 350 then 10 gives (10 - 350 + 540) % 360
            // - 180 = 20.
            int turn = (headings[(i + 1) % count] - headings[i] + 540) % 360 - 180;
            this.curves[i] = turn << 8;
        }
        this.segmentCount = count;
        this.segment = 0;
    }

    /**
     * Places the player at the grid place qualifying gave (the back otherwise) and the riders in
     * the other places, two abreast behind the line.
     */
    private void lineUp() {
        int place = this.gridPlace;
        // Back to the back of the grid, so a race with no qualifying before it starts last.
        this.gridPlace = 23;
        this.position = place;
        this.travelled = this.gridSpot(place);
        // Odd places stand left of the middle, even places right.
        this.offset = place % 2 == 0 ? 96 : -96;
        this.segment = this.segmentOf(this.travelled);
        int slot = 1;
        for (int i = 0; i < this.riders.length; i++) {
            // Skips the player's place, so the 22 riders fill the other places of 1..23.
            if (slot == place) {
                ++slot;
            }
            Rider rider = this.riders[i];
            rider.retired = false;
            rider.speed = 0;
            rider.travelled = this.gridSpot(slot);
            rider.offset = slot % 2 == 0 ? 96 : -96;
            rider.distance = rider.travelled - this.travelled;
            // the first riders are the fastest; the difficulty sets the pace of all
            rider.pace = Math.min(255, 170 + 25 * Settings.difficulty + 2 * (21 - i));
            ++slot;
        }
    }

    private int gridSpot(int place) {
        // Places 1 and 2 stand at -64, and each further pair stands 192 back: place 23 stands at
        // -64 - 11 * 192 = -2176.
        return -64 - (place - 1) / 2 * 192;
    }

    // the segment of the lap at a progress, which is below 0 on the grid
    private int segmentOf(int progress) {
        // The double modulo keeps grid spots in range: progress -64 on a 10-segment lap gives (-1
        // % 10 + 10) % 10 = 9.
        return ((progress >> 8) % this.segmentCount + this.segmentCount) % this.segmentCount;
    }

    public void update() {
        // The hand-over to another state ends the updates of the frame.
        if (MotoGame.gameState != 3) return;
        ++this.ticks;
        if (phase == 0) {
            // three seconds of countdown
            if (this.ticks < 75) return;
            phase = 1;
            this.ticks = 0;
            this.lapStartTime = MotoGame.frameTime;
            this.segmentStart = MotoGame.frameTime;
        }
        int keys = MotoGame.keysDown;
        if (phase == 1) {
            if ((keys & KEYS_BRAKE) != 0) {
                this.speed -= 8;
            } else if ((keys & KEYS_THROTTLE) != 0 || Settings.controlMode == 1) {
                // Rear tuning 0..250 adds 2 to 5 to the speed per update.
                this.speed += 2 + this.tuningRear / 64;
            } else {
                --this.speed;
            }
            if ((keys & KEYS_LEFT) != 0) {
                // Front tuning 0..250 steers 10 to 25 per update.
                this.offset -= 10 + this.tuningFront / 16;
            }
            if ((keys & KEYS_RIGHT) != 0) {
                this.offset += 10 + this.tuningFront / 16;
            }
        } else {
            // After the finish the bike coasts down.
            this.speed -= 2;
        }
        // bends push the bike out with speed; off the road it slows
        this.offset -= (this.curves[this.segment] >> 8) * this.speed / 64;
        if ((this.offset < -256 || this.offset > 256) && this.speed > 96) {
            this.speed -= 6;
        }
        // The bike may run half a road width beyond either edge.
        this.offset = Math.max(-384, Math.min(384, this.offset));
        this.speed = Math.max(0, Math.min(255, this.speed));
        // Speed 0..255 gives gears 1..6 and rpm 0..255 within each gear. Speed 100 gives gear 3
        // and rpm 600 - 512 = 88.
        this.gear = 1 + this.speed * 6 / 256;
        this.rpm = this.speed * 6 - (this.gear - 1) * 256;
        // At speed 255, engine class 0 covers 56 per update and class 1 covers 61.
        this.travelled += this.speed * (this.engineClass == 0 ? 220 : 240) / 1000;
        this.segment = this.segmentOf(this.travelled);
        this.updateRiders();
        if (this.splitTicks > 0) {
            --this.splitTicks;
        }
        if (phase == 1) {
            this.updateLap();
        } else if (this.ticks >= 50) {
            this.handOver();
        }
    }

    private void updateRiders() {
        int ahead = 0;
        for (int i = 0; i < this.riders.length; i++) {
            Rider rider = this.riders[i];
            if (rider.retired) continue;
            // The first three never retire: the results give them the first places.
            if (i >= 3 && MotoGame.randomInt(40000) == 0) {
                rider.retired = true;
                continue;
            }
            int bend = Math.abs(this.curves[this.segmentOf(rider.travelled)] >> 8);
            // Riders aim 4 below their pace for each degree of bend.
            rider.speed += rider.speed < rider.pace - 4 * bend ? 3 : -3;
            rider.speed = Math.max(0, rider.speed);
            rider.travelled += rider.speed * 230 / 1000;
            rider.distance = rider.travelled - this.travelled;
            // touching a rider just ahead slows the player behind it
            if (rider.distance >= 0 && rider.distance < 64 && Math.abs(rider.offset - this.offset) < 80) {
                this.speed = this.speed * 3 / 4;
                this.travelled = rider.travelled - 64;
                rider.distance = 64;
                MotoGame.vibrate();
            }
            // Retired riders are skipped, so they never count as ahead. After the finish the
            // position stays fixed.
            if (rider.distance > 0) {
                ++ahead;
            }
        }
        if (phase < 2) {
            this.position = ahead + 1;
        }
    }

    /**
     * Sector lines at each third of the lap give splits; the finish line gives the lap time,
     * the track's best lap and, after the last lap, the end of the race.
     */
    private void updateLap() {
        int lapLength = this.segmentCount << 8;
        // Progress starts below 0 on the grid, so the first lap counts from the line. With 40
        // segments a lap is 10240.
        if (this.travelled >= (this.lap + 1) * lapLength) {
            this.lastLapTime = MotoGame.frameTime - this.lapStartTime;
            this.lapStartTime = MotoGame.frameTime;
            if (MotoGame.trackBestLap[MotoGame.currentTrack] == -1 || this.lastLapTime < MotoGame.trackBestLap[MotoGame.currentTrack]) {
                MotoGame.trackBestLap[MotoGame.currentTrack] = (int)this.lastLapTime;
            }
            ++this.lap;
            lastSector = 0;
            splitTime = this.lastLapTime;
            this.splitTicks = 50;
            if (this.lap >= laps) {
                phase = 2;
                this.ticks = 0;
                // segmentStart was set when the countdown ended.
                this.raceTime = MotoGame.frameTime - this.segmentStart;
            }
            // Returns, so the finish line is never counted as a sector line too.
            return;
        }
        // Progress into the lap is below one lap here, so sector is 0..2: 7000 of 10240 gives 2.
        int sector = (this.travelled - this.lap * lapLength) * 3 / lapLength;
        if (sector > lastSector) {
            lastSector = sector;
            lastCheckpoint = this.segment;
            ++checkpointCount;
            splitTime = MotoGame.frameTime - this.lapStartTime;
            this.splitTicks = 50;
        }
    }

    /**
     * After qualifying the race itself is loaded, from the place qualifying gave; after a race
     * the results follow.
     */
    private void handOver() {
        if (MotoGame.qualifying) {
            MotoGame.qualifying = false;
            showRanking = true;
            laps = MotoGame.chosenLaps;
            this.gridPlace = this.position;
            MotoGame.gameState = 4;
            // Loading starts again from step 0.
            MotoGame.loadingStep = 0;
            return;
        }
        if (this.practiceMode) {
            showRanking = false;
        } else if (MotoGame.trackBestPlace[MotoGame.currentTrack] == 0 || this.position < MotoGame.trackBestPlace[MotoGame.currentTrack]) {
            MotoGame.trackBestPlace[MotoGame.currentTrack] = this.position;
        }
        MotoGame.instance.finishRace();
        MotoGame.gameState = 6;
        MotoGame.repaintNeeded = true;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // the road ahead, segment by segment: each bends the road by its turn
        int frac = this.travelled & 255;
        int[] xs = new int[VIEW + 1];
        int[] ys = new int[VIEW + 1];
        int[] ws = new int[VIEW + 1];
        int dx = 0;
        int ddx = 0;
        for (int n = 0; n <= VIEW; n++) {
            // z is the distance to the near edge of segment n, kept at 64 or more so DEPTH / z
            // stays at 280 or less.
            int z = Math.max(64, (n + 1) * 256 - frac);
            ys[n] = HORIZON + DEPTH / z;
            // dx sums ddx, which sums the turns, so a bend curves the road. The player's offset
            // moves the road the other way.
            xs[n] = 64 + (dx - this.offset) * WIDTH / z;
            // Half the road width: 48 at one segment ahead.
            ws[n] = 256 * WIDTH / z;
            // A bend of 20 degrees (5120) adds 90 to ddx per segment.
            ddx += this.curves[(this.segment + n) % this.segmentCount] * 9 >> 9;
            dx += ddx;
        }
        g.setColor(0x5a8ce6);
        g.fillRect(0, 0, 128, ys[VIEW]);
        // Drawn far to near, so near segments and riders cover far ones.
        for (int n = VIEW - 1; n >= 0; n--) {
            boolean light = (this.segment + n) % 2 == 0;
            g.setColor(light ? 0x2e8b2e : 0x237023);
            g.fillRect(0, ys[n + 1], 128, ys[n] - ys[n + 1] + 1);
            // The kerb is 9/8 as wide and lies under the road, which leaves a stripe at each edge.
            quad(g, xs[n], ys[n], ws[n] * 9 / 8, xs[n + 1], ys[n + 1], ws[n + 1] * 9 / 8, light ? 0xffffff : 0xd02020);
            quad(g, xs[n], ys[n], ws[n], xs[n + 1], ys[n + 1], ws[n + 1], light ? 0x707070 : 0x666666);
            // the riders on this segment, far ones first
            for (int i = 0; i < this.riders.length; i++) {
                // The player's bike stands one segment ahead of the view, so riders are placed 256
                // further on.
                int z = this.riders[i].distance + 256;
                if (this.riders[i].retired || z < (n == 0 ? 64 : (n + 1) * 256 - frac) || z >= (n + 2) * 256 - frac) continue;
                // The index gives each rider its own colour.
                drawBike(g, xs[n] + this.riders[i].offset * WIDTH / z, HORIZON + DEPTH / z, 256 * 256 / z, 0x404040 | i * 0x2b1d57 & 0xffffff, 0);
            }
        }
        int lean = (MotoGame.keysDown & KEYS_LEFT) != 0 ? -3 : (MotoGame.keysDown & KEYS_RIGHT) != 0 ? 3 : 0;
        drawBike(g, 64, HORIZON + DEPTH / 256, 256, 0xe02020, lean);
        if (phase == 0) {
            MotoGame.textFont.drawString(g, new StringBuffer().append(3 - this.ticks / 25).toString(), 64, 60, 1);
        }
        if (this.splitTicks > 0) {
            MotoGame.textFont.drawString(g, MotoGame.formatTime(splitTime), 64, 40, 1);
        }
        MotoGame.paintHud();
    }

    private static void quad(Graphics g, int x1, int y1, int w1, int x2, int y2, int w2, int color) {
        g.setColor(color);
        // Two triangles fill the trapezoid between the near and far edges.
        g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
        g.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
    }

    /**
     * A bike from behind standing on (x, y), at scale/256 of its size one segment ahead.
     */
    private static void drawBike(Graphics g, int x, int y, int scale, int color, int lean) {
        // At scale 256 the bike is 12 by 22 pixels.
        int w = 12 * scale >> 8;
        int h = 22 * scale >> 8;
        g.setColor(0);
        g.fillRect(x - w / 4, y - h / 3, w / 2 + 1, h / 3);
        g.setColor(color);
        g.fillTriangle(x - w / 2 + lean, y - h, x + w / 2 + lean, y - h, x, y - h / 3);
        g.fillRect(x - w / 2 + lean, y - h * 3 / 4, w, h / 3);
        g.setColor(0xf0f0f0);
        g.fillArc(x - w / 4 + lean * 2, y - h - w / 3, w / 2 + 1, w / 2 + 1, 0, 360);
    }

    // x 256
    public int sine(int degrees) {
        // -256..256, with fractions dropped toward zero.
        return (int)(Math.sin(Math.toRadians(degrees)) * 256.0);
    }

    public int cosine(int degrees) {
        return this.sine(degrees + 90);
    }
}
