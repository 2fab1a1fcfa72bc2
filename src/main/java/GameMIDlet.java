/*
 * Hosts the game canvas in the MIDlet life cycle. The first startApp shows and starts it, and
 * later calls after pauseApp only clear its paused flag. exit restores the previously shown
 * display before stopping the canvas and ending the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameCanvas canvas = new GameCanvas(this, Display.getDisplay(this));
    private Displayable previous;

    public final void startApp() {
        if (!canvas.paused) {
            previous = Display.getDisplay(this).getCurrent();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            canvas.paused = false;
        }
    }

    public final void pauseApp() {
        canvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    public final void exit() {
        Display.getDisplay(this).setCurrent(previous);
        destroyApp(false);
        notifyDestroyed();
    }
}
