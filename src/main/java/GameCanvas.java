import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    //number of music tracks in pack 20
    static final int MUSIC_TRACK_COUNT = 3;

    //the music thread runs while this is true
    static volatile boolean musicRunning = true;

    //sound off
    static volatile boolean muted = false;

    //show the game and start its music, on the first start and on each resume
    public void startGame() {
        Display.getDisplay(GloftMPL2.instance).setCurrent(this);
        GloftMPL2.paused = false;
        MusicThread.requestTrack(0);
    }

    protected void paint(Graphics g) {
        // missing art: a blank placeholder
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Reads entry index of the resource pack "/pack": the entries one after another, each an int
     * length followed by that many bytes. A missing pack or entry throws.
     */
    static byte[] readEntry(int pack, int index) throws IOException {
        InputStream is = GameCanvas.class.getResourceAsStream("/" + pack);
        if (is == null) {
            throw new IOException("no pack " + pack);
        }
        DataInputStream in = new DataInputStream(is);
        try {
            for (int i = 0; i < index; i++) {
                in.readFully(new byte[in.readInt()]);
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }
}
