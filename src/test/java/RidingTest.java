/*
 * Starts a quick race before each test and drives its update by hand while the loop is held. The
 * tests cover the shape of every track, and the throttle, the brake, steering and the road side.
 * They also cover position and contact with other riders.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RidingTest {
    private RaceState race;

    @Before
    public void racing() {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.startRace();
        this.race = MotoGame.race;
        for (int i = 0; i < 75; i++) {
            this.race.update();
        }
        assertEquals(1, RaceState.phase);
    }

    private void ride(int keys, int updates) {
        MotoGame.keysDown = keys;
        for (int i = 0; i < updates; i++) {
            this.race.update();
        }
        MotoGame.keysDown = 0;
    }

    @Test
    public void everyLapTurnsOnceRound() {
        for (int track = 0; track < 18; track++) {
            MotoGame.currentTrack = track;
            // Loading step 0 reads the bends of the current track; they must add up to one full
            // turn, 360 in 8-bit fixed point.
            this.race.loadStep(0);
            int sum = 0;
            for (int i = 0; i < this.race.segmentCount; i++) {
                sum += this.race.curves[i];
            }
            assertEquals(360 << 8, sum);
        }
    }

    @Test
    public void throttleBrakeSteeringAndTheRoadSide() {
        // the riders are moved out of the way
        for (int i = 0; i < 22; i++) {
            this.race.riders[i].retired = true;
        }
        this.ride(1024, 30);
        int speed = this.race.speed;
        assertTrue(speed > 60);
        assertTrue(this.race.gear > 1);
        this.race.offset = 0;
        // Three updates with the brake take exactly 24 off the speed.
        this.ride(2048, 3);
        assertEquals(speed - 24, this.race.speed);
        // from a standstill no bend pushes the bike aside
        this.race.speed = 0;
        int offset = this.race.offset;
        // Steering bit 4096 lowers the offset even at speed 0.
        this.ride(4096 | 1024, 1);
        assertTrue(this.race.offset < offset);
        // off the road the bike slows down to a crawl, throttle open
        this.race.speed = 250;
        for (int i = 0; i < 20; i++) {
            // The offset is set back to 380 before each update so the bike stays off the road all
            // the time.
            this.race.offset = 380;
            this.ride(1024, 1);
        }
        assertTrue(this.race.speed <= 250 - 60);
        // in auto control the throttle opens by itself
        Settings.controlMode = 1;
        this.race.offset = 0;
        speed = this.race.speed;
        this.ride(0, 1);
        // The control mode is set back before the check, so a failing check cannot leave it set
        // for the next test.
        Settings.controlMode = 0;
        assertTrue(this.race.speed > speed);
    }

    @Test
    public void positionCountsTheRidersAheadAndContactSlows() {
        for (int i = 0; i < 22; i++) {
            Rider rider = this.race.riders[i];
            // Five riders stay in, three of them ahead by 5000 and two behind, and the player
            // keeps to the other side of the road; three ahead gives place 4.
            rider.retired = i >= 5;
            rider.offset = 200;
            rider.travelled = this.race.travelled + (i < 3 ? 5000 : -5000);
        }
        this.race.offset = -200;
        this.ride(0, 1);
        assertEquals(4, this.race.position);
        // a rider just ahead in the player's line
        Rider rider = this.race.riders[3];
        // Rider 3 stands 60 ahead in the player's line, so the next update runs into it: the speed
        // drops below 160 and the rider's distance becomes positive.
        rider.travelled = this.race.travelled + 60;
        rider.offset = this.race.offset;
        rider.speed = 0;
        this.race.speed = 200;
        this.ride(0, 1);
        assertTrue(this.race.speed < 160);
        assertTrue(rider.distance > 0);
    }
}
