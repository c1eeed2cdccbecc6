/*
 * The tests start the MIDlet once in a headless emulator, then check the game canvas, the pack
 * reader and the music thread. Helpers read MusicThread's private static fields by reflection and
 * poll them, because the display and the music thread change state on their own time. All tests
 * share one MIDlet and one music thread, so each music test starts from the state the one before
 * it left.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

//the tests run in name order on the one MIDlet; exit comes last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GloftMPL2Test {

    /**
     * Runs once before every test, so all tests see the same MIDlet instance, canvas and music
     * thread.
     */
    @BeforeClass
    public static void startInEmulator() {
        Headless.main(new String[] {"--appclassloader", "system", "GloftMPL2"});
    }

    //polls for up to 3 s, since the display and the music thread work asynchronously
    static boolean eventually(Callable<Boolean> condition) throws Exception {
        // The condition is called once more after a success, so a callable with a side effect,
        // such as requesting a track, runs again.
        for (int i = 0; i < 60 && !condition.call(); i++) Thread.sleep(50);
        return condition.call();
    }

    /**
     * The null receiver works only because the field is static; a wrong name throws
     * NoSuchFieldException.
     */
    static Object music(String field) throws Exception {
        java.lang.reflect.Field f = MusicThread.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int playerState() throws Exception {
        return ((Player) music("player")).getState();
    }

    static boolean plays(int track) throws Exception {
        // The boxed loadedTrack is compared with the autoboxed track, and playing also needs the
        // player to be STARTED.
        return music("loadedTrack").equals(track) && playerState() == Player.STARTED;
    }

    static boolean requestDone() throws Exception {
        // A request counts as handled once the music thread has cleared both flags.
        return eventually(() -> !(Boolean) music("playRequested") && !(Boolean) music("stopRequested"));
    }

    //a start within 500 ms of the previous one is dropped
    static boolean pastDropWindow() throws Exception {
        // 600 ms leaves a margin over the 500 ms window, so a later request fails only for the
        // rule under test.
        return eventually(() -> System.currentTimeMillis() - (Long) music("lastStartTime") > 600);
    }

    static int aliveMusicThreads() {
        int n = 0;
        // Counts MusicThread threads across the JVM; two would mean a resume started a second one.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MusicThread && t.isAlive()) n++;
        }
        return n;
    }

    @Test
    public void startShowsGameAndOneMusicThread() throws Exception {
        assertTrue(GloftMPL2.game instanceof GameCanvas);
        assertTrue(eventually(() -> Display.getDisplay(GloftMPL2.instance).getCurrent() == GloftMPL2.game));
        assertEquals(1, aliveMusicThreads());
    }

    @Test
    public void readEntryGivesEachWholeTrack() throws Exception {
        byte[][] tracks = new byte[GameCanvas.MUSIC_TRACK_COUNT][];
        for (int i = 0; i < tracks.length; i++) {
            byte[] t = tracks[i] = GameCanvas.readEntry(20, i);
            assertEquals("MThd", new String(t, 0, 4, "ISO-8859-1"));
            // A MIDI file has a 14-byte MThd header, then the MTrk id and a big-endian length in
            // bytes 18 to 21, so 22 plus that length is one whole single-track file.
            int trackLength = (t[18] & 0xff) << 24 | (t[19] & 0xff) << 16 | (t[20] & 0xff) << 8 | (t[21] & 0xff);
            assertEquals(22 + trackLength, t.length);
            for (int j = 0; j < i; j++) assertFalse(Arrays.equals(tracks[j], t));
        }
    }

    @Test(expected = java.io.IOException.class)
    public void readEntryPastTheLastThrows() throws Exception {
        // With three entries, index 3 makes the final readInt hit end of stream, which throws
        // EOFException, an IOException.
        GameCanvas.readEntry(20, GameCanvas.MUSIC_TRACK_COUNT);
    }

    @Test(expected = java.io.IOException.class)
    public void readEntryOfMissingPackThrows() throws Exception {
        GameCanvas.readEntry(99, 0);
    }

    @Test
    public void music1StartPlaysTrackZeroAndRequestSwitches() throws Exception {
        assertTrue(eventually(() -> plays(0)));
        assertTrue(eventually(() -> { MusicThread.requestTrack(1); return plays(1); }));
    }

    @Test
    public void music2PauseStopsAndResumePlaysAgain() throws Exception {
        GloftMPL2.instance.pauseApp();
        assertTrue(GloftMPL2.paused);
        // A stopped player falls back to PREFETCHED.
        assertTrue(eventually(() -> playerState() == Player.PREFETCHED));
        GloftMPL2.instance.startApp();
        assertFalse(GloftMPL2.paused);
        assertTrue(eventually(() -> plays(0)));
        assertEquals(1, aliveMusicThreads());
    }

    @Test
    public void music3Rules() throws Exception {
        Object player = music("player");
        // Waiting first ensures a dropped request is due to muting, not the time window.
        assertTrue(pastDropWindow());
        GameCanvas.muted = true;
        MusicThread.requestTrack(2);
        assertTrue(requestDone());
        // The same player object shows nothing was loaded while muted.
        assertSame(player, music("player"));
        GameCanvas.muted = false;

        // Both -1 and the track count are out of range and must leave the player untouched.
        MusicThread.requestTrack(-1);
        assertTrue(requestDone());
        MusicThread.requestTrack(GameCanvas.MUSIC_TRACK_COUNT);
        assertTrue(requestDone());
        assertSame(player, music("player"));
        assertTrue(eventually(() -> { MusicThread.requestTrack(2); return plays(2); }));

        //a stop discards a play requested in the same interval
        assertTrue(pastDropWindow());
        MusicThread.requestTrack(1);
        MusicThread.requestStop(false);
        assertTrue(requestDone());
        assertEquals(2, music("loadedTrack"));
        assertEquals(Player.PREFETCHED, playerState());
    }

    @Test
    public void zExitStopsMusicForGood() throws Exception {
        GloftMPL2 midlet = GloftMPL2.instance;
        MusicThread.requestTrack(0);
        assertTrue(eventually(() -> plays(0)));
        midlet.destroyApp(true);
        assertNull(GloftMPL2.game);
        assertTrue(eventually(() -> playerState() == Player.PREFETCHED));
        midlet.startApp();
        // After exit a restart must not queue new music.
        assertFalse((Boolean) music("playRequested"));
    }
}
