/*
 * Plays MIDI tracks on a background thread that checks two static request flags every 500 ms while
 * GameCanvas.musicRunning is true. requestTrack and requestStop only set those flags. run acts on
 * them, and playTrack swaps the one shared Player for the requested track.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicThread
        extends Thread {

    private static boolean loaded = false;

    private static Player player;

    private static byte midiData[][] = new byte[GameCanvas.MUSIC_TRACK_COUNT][];

    private static volatile boolean playRequested = false;
    private static volatile boolean stopRequested = false;

    private static int trackIndex = 0;
    private static int loadedTrack = -1;

    private static long lastStartTime = 0;

    public final void run() {
        while (GameCanvas.musicRunning) {
            // Stop is handled before play and also clears playRequested, so if both flags are set
            // in one pass, the pending track is dropped.
            if (stopRequested) {
                if (player != null) {
                    try {
                        player.stop();
                    } catch (Exception e) {
                    }
                }
                stopRequested = false;
                playRequested = false;
            }

            if (playRequested) {
                playTrack();
                playRequested = false;
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
        yield();
    }

    private static boolean playTrack() {
        if (trackIndex >= GameCanvas.MUSIC_TRACK_COUNT || trackIndex < 0) {
            return true;
        }
        // load all tracks on first use
        if (midiData[trackIndex] == null) {
            try {
                for (int i = 0; i < GameCanvas.MUSIC_TRACK_COUNT; i++) {
                    midiData[i] = null;
                    midiData[i] = GameCanvas.readEntry(20, i);
                }
            } catch (Exception e) {
            }
        }

        if (GameCanvas.muted) {
            return true;
        }

        // If the last start was at 1000 ms and this check runs at 1300 ms, then 300 < 500, so
        // nothing plays and run clears the request.
        if (System.currentTimeMillis() - lastStartTime < 500) {
            return true;
        }

        //cleanup
        if (player != null && loadedTrack != -1) {
            player.close();
        }
        try {
            InputStream is = new ByteArrayInputStream(midiData[trackIndex]);
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
            is.close();
            System.gc();
        } catch (Exception e) {
        }

        try {
            player.start();
        } catch (Exception mex) {
        }

        lastStartTime = System.currentTimeMillis();
        loadedTrack = trackIndex;

        return true;
    }

    static synchronized void requestTrack(int trackIndex) {

        // While a request is pending, new requests are ignored, so the first index wins until run
        // consumes it.
        if (!playRequested) {
            MusicThread.trackIndex = trackIndex;
            playRequested = true;
        }
    }

    static synchronized void requestStop(boolean finalStop) {
        stopRequested = true;
    }
}
