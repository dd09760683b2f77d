/*
 * Ties the MIDlet lifecycle to one GameScreen3 canvas: startApp builds and shows it, pauseApp
 * pauses the game, destroyApp saves it, and quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameScreen3 canvas;
    private boolean needsInit = true;

    public void startApp() {
        // startApp also runs on resume, so the canvas is built only once.
        if (needsInit) {
            canvas = new GameScreen3(this);
            needsInit = false;
        }
        if (!canvas.isShown()) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        canvas.pauseGame();
        notifyPaused();
    }

    public final void quit() {
        try {
            notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public void destroyApp(boolean unconditional) {
        canvas.saveGame();
    }
}
