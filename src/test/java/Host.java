import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, presses its keys and reads its state. The
 * game's classes are the copy that the host's MIDlet class loader made, so they are reached by
 * name.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;
    static final int KEY1 = 49, HASH = 35;

    final MIDlet midlet;
    final Canvas canvas;

    Host() throws Exception {
        this(128, 128);
    }

    /** On a screen of another size, as other phones have. */
    Host(int width, int height) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "" + width, "" + height, "--rms", "memory", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        MIDlet m = null;
        while ((m == null || !(Display.getDisplay(m).getCurrent() instanceof Canvas)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            m = MIDletBridge.getCurrentMIDlet();
        }
        midlet = m;
        canvas = (Canvas) Display.getDisplay(m).getCurrent();
        reach("SplashScreen");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, for at most the given number of game frames. */
    void waitFor(String what, Condition condition, int frames) throws Exception {
        int start = frame();
        long stuck = System.currentTimeMillis() + 20000;
        for (int now = frame(); !condition.holds(); now = frame()) {
            if (now - start > frames || System.currentTimeMillis() > stuck) {
                throw new AssertionError("no " + what + " after " + (now - start) + " frames");
            }
            Thread.sleep(2);
        }
    }

    void frames(int n) throws Exception {
        int end = frame() + n;
        waitFor("frame", () -> frame() >= end, n + 1);
    }

    int frame() throws Exception {
        return field(canvas, "frameTick");
    }

    /** Presses and releases a key, a frame apart. */
    void press(int key) throws Exception {
        down(key);
        frames(1);
        up(key);
        frames(1);
    }

    void down(int key) throws Exception {
        key("keyPressed", key);
    }

    void up(int key) throws Exception {
        key("keyReleased", key);
    }

    private void key(String name, int key) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A static field of one of the game's classes. */
    <T> T get(String type, String name) throws Exception {
        return read(type(type), null, name);
    }

    void set(String type, String name, Object value) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static <T> T field(Object owner, String name) throws Exception {
        return read(owner.getClass(), owner, name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Class<?> type, Object owner, String name) throws Exception {
        for (Class<?> c = type; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The screen that GameController runs now. */
    Object screen() throws Exception {
        return field(field(canvas, "screen"), "screen");
    }

    boolean on(String screen) throws Exception {
        Object s = screen();
        return s != null && s.getClass().getName().equals(screen);
    }

    void reach(String screen) throws Exception {
        waitFor(screen, () -> on(screen), 400);
    }

    /** From the title screen to the main menu, its rows slid in. */
    void mainMenu() throws Exception {
        press(FIRE);
        reach("GameMenu");
        menuSettled();
    }

    /** Waits until the menu rows have slid in, so that keys move the selection. */
    void menuSettled() throws Exception {
        waitFor("menu rows in place", () -> {
            int[] v = field(field(screen(), "menuList"), "velocities");
            for (int x : v) {
                if (Math.abs(x) > 20) {
                    return false;
                }
            }
            return true;
        }, 200);
    }

    /** Moves the menu selection down to the row and chooses it, then waits for the menu to go on. */
    void choose(int row) throws Exception {
        Object menu = screen();
        int state = field(menu, "state");
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the next menu", () -> screen() != menu || this.<Integer>field(menu, "state") != state, 100);
    }

    /** Practice: play, practice, then the event's icon in the grid (0 is event 2). */
    void practice(int event) throws Exception {
        mainMenu();
        choose(0);
        menuSettled();
        choose(0);
        for (int i = 0; i < event; i++) {
            press(RIGHT);
        }
        press(FIRE);
        reach("ThrowGameScreen");
    }

    int phase() throws Exception {
        return field(screen(), "phase");
    }

    /** Taps FIRE at the middle of each step cycle, the best rhythm, until the condition holds. */
    void run(Condition until, int frames) throws Exception {
        int start = frame();
        while (!until.holds()) {
            Object s = screen();
            int pos = field(s, "cyclePos");
            int length = field(s, "cycleLength");
            if (phase() == 2 && pos >= length / 2) {
                tap(FIRE);
            } else {
                frames(1);
            }
            if (frame() - start > frames) {
                throw new AssertionError("still running after " + frames + " frames");
            }
        }
    }

    /** Presses and releases a key within one frame, and waits until a whole frame has seen it. */
    void tap(int key) throws Exception {
        down(key);
        up(key);
        frames(2);
    }

    void stop() throws Exception {
        if (field(canvas, "thread") != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }
}
