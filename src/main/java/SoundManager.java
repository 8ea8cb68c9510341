/*
 * Keeps at most one MMAPI player: each play closes the previous one before starting the jar's MIDI
 * for the new track. The last track asked for is remembered even while sound is off.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the jar's /<track>.mid tunes and effects, one at a time, unless sound is off. */
public final class SoundManager {
    private static Player player;
    private static int currentTrack = -1;
    private static boolean musicEnabled = true;

    /** Stops what plays and plays track, for ever when loop is true. */
    public static synchronized void play(int track, boolean loop) {
        stopAll();
        currentTrack = track;
        if (!musicEnabled) {
            return;
        }
        try {
            player = Manager.createPlayer(SoundManager.class.getResourceAsStream("/" + track + ".mid"), "audio/midi");
            if (loop) {
                // A loop count of -1 repeats the tune until the player is closed.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // A missing track or a phone without sound leaves the game silent.
            player = null;
        }
    }

    /** Stops what plays; the track stays remembered for getCurrentTrack. */
    public static synchronized void stopAll() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static int getCurrentTrack() {
        return currentTrack;
    }

    public static synchronized void setMusicEnabled(boolean on) {
        musicEnabled = on;
        // Turning sound back on starts nothing until the next call to play.
        if (!on) {
            stopAll();
        }
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }
}
