import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class GloftMPL2Test {

    @BeforeClass
    public static void startInEmulator() {
        if (GloftMPL2.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GloftMPL2"});
        }
    }

    //polls for up to 3 s, since the display and the music thread work asynchronously
    static boolean eventually(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++) Thread.sleep(50);
        return condition.call();
    }

    static int aliveMusicThreads() {
        int n = 0;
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
        byte[][] tracks = new byte[GameCanvas.timeLeft][];
        for (int i = 0; i < tracks.length; i++) {
            byte[] t = tracks[i] = GameCanvas.readEntry(20, i);
            assertEquals("MThd", new String(t, 0, 4, "ISO-8859-1"));
            int trackLength = (t[18] & 0xff) << 24 | (t[19] & 0xff) << 16 | (t[20] & 0xff) << 8 | (t[21] & 0xff);
            assertEquals(22 + trackLength, t.length);
            for (int j = 0; j < i; j++) assertFalse(Arrays.equals(tracks[j], t));
        }
    }

    @Test(expected = java.io.IOException.class)
    public void readEntryPastTheLastThrows() throws Exception {
        GameCanvas.readEntry(20, GameCanvas.timeLeft);
    }

    @Test(expected = java.io.IOException.class)
    public void readEntryOfMissingPackThrows() throws Exception {
        GameCanvas.readEntry(99, 0);
    }
}
