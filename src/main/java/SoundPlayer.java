import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI sounds through MMAPI. A sound that cannot be played is skipped, so the
 * game runs on without it.
 */
public final class SoundPlayer {
    private static byte[][] sounds = new byte[0][];
    public boolean enabled = true;
    Player player;

    /**
     * Keeps count sounds from the resources starting at firstResource, from the open library.
     */
    public static void preload(int firstResource, int count) throws IOException {
        // Replaces the set. Each array is dropped from the resource cache after it is taken, so
        // only this class holds it.
        sounds = new byte[count][];
        for (int i = 0; i < count; i++) {
            sounds[i] = Resources.getResource(firstResource + i);
            Resources.freeResource(firstResource + i);
        }
    }

    public void play(int sound) {
        this.playLooped(sound, 1);
    }

    /**
     * Plays a sound loops times; -1 plays it for ever.
     */
    public void playLooped(int sound, int loops) {
        if (!this.enabled) return;
        // Only one player at a time, so a new sound ends the one playing.
        this.stop();
        try {
            // A sound index out of range throws here too, and that sound is skipped.
            this.player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/midi");
            this.player.setLoopCount(loops);
            this.player.start();
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("sound ").append(sound).append(": ").append(e.toString()).toString());
            // Closes a player that was made but failed to start.
            this.stop();
        }
    }

    public void stop() {
        if (this.player == null) return;
        this.player.close();
        this.player = null;
    }
}
