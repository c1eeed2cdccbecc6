/*
 * Serves as the MIDlet entry point. The constructor publishes the instance statically, builds the
 * game canvas and starts the music thread. The lifecycle methods then start the game, flag a pause
 * and stop the music, or shut everything down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftMPL2 extends MIDlet {

    //music thread
    private static MusicThread musicThread;

    public static GloftMPL2 instance;
    public static GameCanvas game;

    public static volatile boolean paused = true;
    public static volatile boolean initialized = false;

    public GloftMPL2() {
        instance = this;
        game = new GameCanvas();
        musicThread = new MusicThread();
        musicThread.start();
    }

    //start game
    public void startApp() {
        // destroyApp sets game to null, so a later startApp call does nothing.
        if (game != null) game.startGame();
    }

    public void pauseApp() {
        notifyPaused();
        paused = true;
        MusicThread.requestStop(false);
    }

    public void destroyApp(boolean unconditional) {
        MusicThread.requestStop(true);

        if (Display.getDisplay(this) != null)
            Display.getDisplay(this).setCurrent(null);

        notifyDestroyed();

        // release all
        game = null;
        musicThread = null;
    }
}
