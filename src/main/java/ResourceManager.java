import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI while sound is enabled.
 */
public final class ResourceManager {
    public boolean soundEnabled;
    public Player player;
    // The last sound played, or -1.
    public int lastSound = -1;

    public final void init() {
        player = null;
    }

    public final void destroy() {
        stop();
    }

    public final void setSoundEnabled(boolean on) {
        soundEnabled = on;
        if (!on) {
            stop();
        }
    }

    /**
     * Plays sound_n.wav; a device that cannot play it stays silent.
     */
    public final void play(int n) {
        // With sound off, nothing plays and lastSound is left as it was.
        if (!soundEnabled) {
            return;
        }
        // Only one sound plays at a time: the previous player is closed first.
        stop();
        // This is set before trying, so a sound that fails to play is still recorded.
        lastSound = n;
        try {
            InputStream in = getClass().getResourceAsStream("/sound_" + n + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    private void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
