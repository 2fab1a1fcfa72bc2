/*
 * Runs the game's fixed-rate loop on its own thread and hands each frame to whatever Screen is
 * current. The run method calls screen.update and then repaints, which calls screen.paint, aiming
 * at one frame every 20 ms. Key events arrive on the UI thread and become action bits. They are
 * kept both in keyBits, which run reads to derive pressed, and in a 32-slot ring buffer that
 * screens drain with pollKey. Static helpers wrap Nokia Sound playback and single-record
 * RecordStore saving and loading. The loop only runs after start, and stop ends it after the
 * current frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
    public final GameMIDlet midlet;
    private final Display display;
    public boolean paused;
    private Random random;
    private volatile Thread thread;
    /**
     * Counts frames that finished after their deadline; the shown code only ever increments it.
     */
    private int lateFrames;
    /**
     * True when the last frame overran its slot; run skips repaints while it stays true.
     */
    private boolean behind;
    /**
     * Number of consecutive repaints skipped while behind; reset to 0 whenever a repaint is done.
     */
    private int lagCount;
    /**
     * Static so other classes can read the canvas size without a reference; the constructor sets
     * it once.
     */
    public static int screenWidth;
    public static int screenHeight;
    public int frameTick;
    /**
     * Action bits of the keys currently held, set by keyPressed and cleared by keyReleased.
     */
    private int keyBits;
    /**
     * Bits that became held since the previous frame, recomputed at the top of every loop pass.
     */
    public int pressed;
    public int lastKeys;
    public Screen screen;
    /**
     * Start of the current frame in milliseconds; each loop pass advances it by 20.
     */
    long nextFrameTime;
    /**
     * Ring buffer of key events: press codes carry 0x4000, release codes do not, and keys with no
     * mapping are stored as 0.
     */
    public int[] keyQueue;
    /**
     * queueTail is the next slot to write and queueHead the next to read; equal indices mean the
     * buffer is empty.
     */
    private int queueTail;
    private int queueHead;
    /**
     * Gates playSound; the static initializer starts it as false.
     */
    public static boolean soundEnabled;
    
    public GameCanvas(final GameMIDlet game, final Display disp) {
        this.paused = false;
        this.thread = null;
        this.lagCount = 0;
        this.midlet = game;
        this.display = disp;
        this.random = new Random(System.currentTimeMillis());
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        this.frameTick = 0;
        this.keyBits = 0;
        this.pressed = 0;
        this.lastKeys = 0;
        this.lateFrames = 0;
        this.behind = false;
        this.lagCount = 0;
        this.keyQueue = new int[32];
        this.queueHead = (this.queueTail = 0);
        // The first screen is a GameController; run and paint only ever work through this field.
        this.screen = new GameController(this);
    }
    
    /**
     * Returns a Sound ready to play, or null on any failure. A missing resource only prints a
     * message; the read on the null stream then throws, and the catch returns null.
     */
    public static final Object loadSound(final String fileName) {
        // Format 1 is used for .bin resources and 5 for all others; the same value goes to both
        // the constructor and init.
        final int soundType = fileName.endsWith(".bin") ? 1 : 5;
        try {
            final InputStream fis = Runtime.getRuntime().getClass().getResourceAsStream(fileName);
            if (fis == null) {
                System.out.println("Soundfile not found! (" + fileName + ")");
            }
            byte[] gameData = new byte[0];
            final byte[] buffer = new byte[1024];
            int read;
            // Read the whole resource, growing the array chunk by chunk
            while ((read = fis.read(buffer)) != -1) {
                // Every chunk reallocates the array: a 2500-byte file read as 1024, 1024 and 452
                // bytes yields arrays of 1024, 2048 and 2500 bytes.
                final byte[] grown = new byte[gameData.length + read];
                System.arraycopy(gameData, 0, grown, 0, gameData.length);
                System.arraycopy(buffer, 0, grown, gameData.length, read);
                gameData = grown;
            }
            fis.close();
            final Sound s = new Sound(gameData, soundType);
            s.init(gameData, soundType);
            System.gc();
            return s;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * A null sound and any exception from stop are ignored, so callers need not check whether
     * loading succeeded.
     */
    public static final void stopSound(final Object snd) {
        try {
            if (snd != null) {
                ((Sound)snd).stop();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Does nothing while soundEnabled is false; a null or failing sound is swallowed by the catch.
     */
    public static final void playSound(final Object snd, final int loopCount) {
        if (GameCanvas.soundEnabled) {
            try {
                ((Sound)snd).play(loopCount);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Deletes the whole store first, so after a successful save it holds exactly this one record.
     * Failure to delete (for example, when no store exists yet) and failure to write are both
     * ignored.
     */
    public static final void saveRecord(final String name, final byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
        try {
            final RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                rs.addRecord(data, 0, data.length);
            }
            finally {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Returns the first record found, or null when the store is missing or empty or any call
     * fails; a missing store is not created.
     */
    public static final byte[] loadRecord(final String name) {
        byte[] data = null;
        try {
            final RecordStore rs = RecordStore.openRecordStore(name, false);
            final RecordEnumeration renum = rs.enumerateRecords(null, null, false);
            if (renum.hasNextElement()) {
                data = rs.getRecord(renum.nextRecordId());
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            data = null;
        }
        return data;
    }
    
    @Override
    protected final void keyPressed(final int n) {
        // An action code of 0 means the key maps to nothing; it is still queued.
        int q = 0;
        // Soft keys and the 1/3 number keys map directly to action bits
        mapSoftKeys: {
            switch (n) {
                case -7: {
                    q = 512;
                    break mapSoftKeys;
                }
                case 51: {
                    q = 1024;
                    break mapSoftKeys;
                }
                case 49: {
                    q = 1024;
                    break mapSoftKeys;
                }
                case -6: {
                    q = 256;
                    break mapSoftKeys;
                }
            }
        }
        if (q == 0) {
            // Only keys not mapped above reach getGameAction. Its RIGHT, LEFT, UP, FIRE and DOWN
            // results become bits 4, 2, 8, 32 and 16.
            switch (this.getGameAction(n)) {
                case 5: {
                    q = 4;
                    break;
                }
                case 2: {
                    q = 2;
                    break;
                }
                case 1: {
                    q = 8;
                    break;
                }
                case 8: {
                    q = 32;
                    break;
                }
                case 6: {
                    q = 16;
                    break;
                }
            }
        }
        // 0x4000 marks the queued code as a press; an unmapped key stays 0, so it cannot look like
        // a press.
        if (q != 0) {
            q |= 0x4000;
        }
        this.keyBits |= q;
        this.keyQueue[this.queueTail] = q;
        this.queueTail++;
        this.queueTail &= 0x1F;
        // When the write index catches up with the read index the buffer would look empty, so the
        // oldest entry is dropped instead; at most 31 events stay pending.
        if (this.queueTail == this.queueHead) {
            ++this.queueHead;
            this.queueHead &= 0x1F;
        }
        // The hash key goes to the MIDlet after queuing, whichever screen is active.
        if (n == 35) {
            this.midlet.exit();
        }
    }
    
    @Override
    protected final void keyReleased(final int n) {
        // Uses the same mapping as keyPressed, so the same bit is cleared from keyBits.
        int q = 0;
        mapSoftKeys: {
            switch (n) {
                case -7: {
                    q = 512;
                    break mapSoftKeys;
                }
                case 51: {
                    q = 1024;
                    break mapSoftKeys;
                }
                case 49: {
                    q = 1024;
                    break mapSoftKeys;
                }
                case -6: {
                    q = 256;
                    break mapSoftKeys;
                }
            }
        }
        if (q == 0) {
            switch (this.getGameAction(n)) {
                case 5: {
                    q = 4;
                    break;
                }
                case 2: {
                    q = 2;
                    break;
                }
                case 1: {
                    q = 8;
                    break;
                }
                case 8: {
                    q = 32;
                    break;
                }
                case 6: {
                    q = 16;
                    break;
                }
            }
        }
        this.keyBits &= ~q;
        // Queued without the 0x4000 flag, which lets screens tell a release from a press of the
        // same key.
        this.keyQueue[this.queueTail] = q;
        this.queueTail++;
        this.queueTail &= 0x1F;
        if (this.queueTail == this.queueHead) {
            ++this.queueHead;
            this.queueHead &= 0x1F;
        }
    }
    
    final void resetKeyQueue() {
        this.queueHead = 0;
        this.queueTail = 0;
    }
    
    /**
     * Returns the oldest queued code, or -1 when the buffer is empty; queued codes are never
     * negative.
     */
    final int pollKey() {
        if (this.queueHead == this.queueTail) {
            return -1;
        }
        final int n = this.keyQueue[this.queueHead];
        ++this.queueHead;
        this.queueHead &= 0x1F;
        return n;
    }
    
    public final synchronized void start() {
        (this.thread = new Thread(this)).start();
    }
    
    /**
     * Clearing the field makes run's loop condition fail at its next check, so the thread finishes
     * the frame in progress and exits.
     */
    public final synchronized void stop() {
        this.thread = null;
    }
    
    /**
     * Rebases the schedule on the current time, so time spent before the call does not leave the
     * loop behind; run's next wait is then about 40 ms.
     */
    public final void scheduleNextFrame() {
        this.nextFrameTime = System.currentTimeMillis() + 20L;
    }
    
    @Override
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        // Priority 1 is Thread.MIN_PRIORITY.
        currentThread.setPriority(1);
        this.nextFrameTime = System.currentTimeMillis();
        try {
            while (currentThread == this.thread) {
                // Keeps the bits held now but not last frame. With lastKeys 0x4 and keyBits 0x6,
                // the XOR is 0x2 and pressed becomes 0x2.
                this.pressed = (this.keyBits & (this.keyBits ^ this.lastKeys));
                this.lastKeys = this.keyBits;
                try {
                    // Exceptions from the screen are swallowed so that one failing update does not
                    // end the loop; the returned value is not used here.
                    this.screen.update();
                }
                catch (Exception ex2) {}
                // While running behind, skip up to a few repaints
                if (!this.behind || this.lagCount > 5) {
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so drawing finishes before the
                    // next update changes state.
                    this.serviceRepaints();
                    this.lagCount = 0;
                }
                else {
                    ++this.lagCount;
                }
                ++this.frameTick;
                // Milliseconds left in this frame's 20 ms slot; zero or less means the frame
                // overran.
                final long n = this.nextFrameTime + 20L - System.currentTimeMillis();
                if (n > 0L) {
                    synchronized (this) {
                        // wait needs the object's monitor, hence the synchronized block; an
                        // interrupt ends run through the outer catch.
                        this.wait(n);
                    }
                    this.behind = false;
                }
                else {
                    this.behind = true;
                    ++this.lateFrames;
                }
                // Advancing by a fixed 20 ms instead of from the current time lets later frames
                // skip waiting until the schedule is caught up.
                this.nextFrameTime += 20L;
            }
        }
        catch (InterruptedException ex3) {}
    }
    
    /**
     * Any exception while drawing is dropped, so a paint failure does not propagate into the UI
     * thread.
     */
    public final void paint(final Graphics g) {
        try {
            this.screen.paint(g);
        }
        catch (Exception ex) {}
    }
    
    static {
        GameCanvas.soundEnabled = false;
    }
}
