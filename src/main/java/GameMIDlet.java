import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameCanvas canvas = new GameCanvas(this, Display.getDisplay(this));
    private Displayable previous;

    public final void startApp() {
        if (!canvas.running) {
            previous = Display.getDisplay(this).getCurrent();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            canvas.running = false;
        }
    }

    public final void pauseApp() {
        canvas.running = true;
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stop2();
    }

    public final void exit() {
        Display.getDisplay(this).setCurrent(previous);
        destroyApp(false);
        notifyDestroyed();
    }
}
