/*
 * Plays MIDI sound resources for a race canvas, and only while the canvas reports sound on. Each
 * playSound call starts a thread that takes this object's lock, stops and releases the previous
 * player, then builds, prefetches and starts a new one from /sounds/<name>.mid. Because of that
 * lock, one thread's teardown and startup of the shared player never interleaves with another's.
 */
package ixdevan;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
    private static final int loopCounts[] = {1, 1};
    /**
     * Indexed by START_SOUND and END_SOUND, so END_SOUND (1) loads "/sounds/end.mid".
     */
    static final String soundNames[] = {"start", "end"};
    public static final byte END_SOUND = 1;
    public static final byte START_SOUND = 0;

    private RaceCanvas canvas;
    Player player;

    public SoundPlayer(RaceCanvas canvas) {
        this.canvas = canvas;
        init();
    }

    private void init() {
    }

    public void playSound(final byte sound) {
        if (canvas.isSoundOn()) {
            new Thread() {
                public void run() {
                    synchronized (SoundPlayer.this) {
                        try {
                            // The player starts out null, so on the first call these calls throw,
                            // and the empty catches ignore that.
                            player.stop();
                        } catch (Exception e) {
                        }
                        try {
                            player.deallocate();
                            player.close();
                        } catch (Exception e) {
                        }
                        try {
                            InputStream stream = getClass().getResourceAsStream("/sounds/" + soundNames[sound] + ".mid");
                            player = Manager.createPlayer(stream, "audio/midi");
                            player.prefetch();
                            player.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Stops and deallocates whichever player is current, whatever value the sound argument has;
     * the player is not closed here.
     */
    public void stopSound(int sound) {
        if (canvas.isSoundOn()) {
            try {
                player.stop();
                player.deallocate();
            } catch (Exception e) {
            }
        }
    }


    public void stop() {
        stopSound(0);
    }
}
