/*
 * Shows the game's GameCore canvas and runs it on its own thread. Only the first startApp creates
 * and starts it; later calls just show it again. destroyApp stops the game by clearing
 * GameCore.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts its thread. */
public final class CMIDlet extends MIDlet {
    public static CMIDlet midlet;
    private GameCore canvas;

    public CMIDlet() {
        midlet = this;
    }

    protected final void startApp() {
        // A resume after pause reuses the existing canvas, so no second game thread is started.
        if (canvas == null) {
            canvas = new GameCore();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameCore.running = false;
    }
}
