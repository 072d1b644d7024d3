/*
 * Runs the volleyball game as a MIDlet: it builds one canvas and a thread that runs it, shows the
 * canvas on start, and drops both on destroy. The static instance and gameCanvas fields give other
 * code direct access to them.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BrateRex extends MIDlet {
    public static BrateRex instance;
    public static VolleyGameCanvas gameCanvas;

    static long seed = 427820311L;
    Thread gameThread;

    public BrateRex() {
        instance = this;
        gameCanvas = new VolleyGameCanvas();
        gameThread = new Thread(gameCanvas);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
        // A resumed startApp only shows the canvas again; the thread is already running.
        if (!gameThread.isAlive())
            gameThread.start();
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        // Clears the canvas and thread references so they can be collected before the MIDlet
        // reports itself destroyed.
        gameCanvas = null;
        gameThread = null;
        System.gc();
        notifyDestroyed();
    }
}
