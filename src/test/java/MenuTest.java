/*
 * Checks the main menu's rows other than play: the high scores, whose table class HighScores is
 * also built directly; the sound switch; the about and help pages; and exit. It also checks
 * pausing inside an event, the # key, a menu taller than the screen, and the host's pause and
 * resume. state() reads the menu screen's state, which is 0 on the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** High scores, sound, about and help, pause, exit and the host's pause. */
public class MenuTest extends Hosted {
    private int state() throws Exception {
        return Host.field(host.screen(), "state");
    }

    private Object highScores() throws Exception {
        // Each new HighScores loads the tables from the store, so a second instance shows what the
        // first one wrote.
        return host.type("HighScores").getConstructor().newInstance();
    }

    private int insert(Object table, int row, String name, int score) throws Exception {
        // insertScore returns the rank the score took in that row's table, with 0 for first place.
        return (Integer) table.getClass().getMethod("insertScore", int.class, String.class, int.class).invoke(table, row, name, score);
    }

    @Test
    public void highScoresShowWhatTheStoreHoldsAndBrowseElevenTables() throws Exception {
        // Written before the menu opens, so the screen must read the store to show it.
        insert(highScores(), 4, "abcde", 299000);
        host.mainMenu();
        host.choose(1);
        assertEquals(2, state());
        String[][] names = Host.field(Host.field(host.screen(), "scores"), "names");
        assertEquals("abcde", names[4][0]);
        for (int i = 0; i < 12; i++) {
            // Twelve RIGHT presses stop at table 10, the last of eleven, so the selection does not
            // wrap; UP then steps back one table.
            host.press(Host.RIGHT);
        }
        assertEquals(10, (int) Host.field(host.screen(), "selected"));
        host.press(Host.UP);
        assertEquals(9, (int) Host.field(host.screen(), "selected"));
        host.press(Host.BACK);
        assertEquals(0, state());
    }

    @Test
    public void aScoreIsInsertedInOrderAndTheRecordReadsBack() throws Exception {
        Object table = highScores();
        int[][] scores = Host.field(table, "scores");
        String[][] names = Host.field(table, "names");
        // Table 1 holds 800, 700, 600, 500, 400, so 400 only ties the last entry.
        Object qualifies = table.getClass().getMethod("qualifies", int.class, int.class).invoke(table, 1, 400);
        assertFalse("a tie with the last does not qualify", (Boolean) qualifies);
        // 650 goes in at rank 2, pushing 600 and 500 down and dropping 400.
        assertEquals(2, insert(table, 1, "ann", 650));
        assertArrayEquals(new int[] {800, 700, 650, 600, 500}, scores[1]);
        assertEquals(0, insert(table, 10, "bob  2", 9000));
        // 501 beats only 500, so it takes rank 4 and 500 drops out.
        assertEquals(4, insert(table, 1, "cy", 501));
        Object again = highScores();
        for (int row = 0; row < 11; row++) {
            assertArrayEquals(scores[row], Host.<int[][]>field(again, "scores")[row]);
            assertArrayEquals(names[row], Host.<String[][]>field(again, "names")[row]);
        }
        assertEquals("cy", names[1][4]);
        assertEquals("bob  2", names[10][0]);
    }

    @Test
    public void soundTogglesAndIsSaved() throws Exception {
        host.mainMenu();
        host.choose(2);
        assertEquals(6, state());
        host.press(Host.FIRE);
        // FIRE on the sound row turns sound off in both GameController and GameCanvas.
        assertEquals(0, (int) host.get("GameController", "soundOn"));
        assertFalse((Boolean) host.get("GameCanvas", "soundEnabled"));
        host.press(Host.BACK);
        assertEquals(0, state());
        RecordStore rs = RecordStore.openRecordStore("DPOPTIONS", false);
        // Byte 0 of the DPOPTIONS record holds the sound flag, 0 here.
        assertEquals(0, rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())[0]);
        rs.closeRecordStore();
    }

    @Test
    public void aboutAndHelpScrollAndBackReturns() throws Exception {
        host.mainMenu();
        // Rows 3 and 4 open about and help, whose state equals the row. Two DOWN presses scroll
        // the page past -40, and UP leaves it on page 1.
        for (int row = 3; row <= 4; row++) {
            host.choose(row);
            assertEquals(row, state());
            host.press(Host.DOWN);
            host.press(Host.DOWN);
            host.waitFor("the page to scroll", () -> Host.<Integer>field(host.screen(), "scrollY") < -40, 100);
            host.press(Host.UP);
            assertEquals(1, (int) Host.field(host.screen(), "page"));
            host.press(Host.BACK);
            assertEquals(0, state());
            // After BACK the rows slide in again, and the next choose needs them settled.
            host.menuSettled();
        }
    }

    @Test
    public void pauseStopsTheEventResumesAndQuitsToTheMenu() throws Exception {
        host.practice(0);
        host.waitFor("the run", () -> host.phase() == 2, 300);
        host.press(Host.BACK);
        // BACK during the run pauses the event, so stateTimer must not move over the 5 frames that
        // follow.
        int timer = Host.field(host.screen(), "stateTimer");
        host.frames(5);
        assertEquals(1, (int) Host.field(host.screen(), "paused"));
        assertEquals(timer, (int) Host.field(host.screen(), "stateTimer"));
        // FIRE resumes the event and SELECT pauses it again; BACK from the pause quits to the main
        // menu.
        host.press(Host.FIRE);
        assertEquals(0, (int) Host.field(host.screen(), "paused"));
        host.press(Host.SELECT);
        assertEquals(1, (int) Host.field(host.screen(), "paused"));
        host.press(Host.BACK);
        host.reach("GameMenu");
    }

    private void assertEnded() throws Exception {
        host.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != host.midlet, 100);
        // A null thread on the canvas shows that the game loop stopped with the MIDlet.
        assertNull(Host.field(host.canvas, "thread"));
    }

    @Test
    public void theMenusLastRowExits() throws Exception {
        host.mainMenu();
        // Five DOWN presses from the first row reach the sixth and last row, exit.
        for (int i = 0; i < 5; i++) {
            host.press(Host.DOWN);
        }
        host.press(Host.FIRE);
        assertEnded();
    }

    /** On a screen too short for the main menu, choosing its last row scrolls the list up. */
    @Test
    public void aMenuLongerThanTheScreenScrollsUp() throws Exception {
        host.stop();
        // On a 128x80 screen the list needs 84 pixels, so choosing the last row scrolls it by the
        // 4 that do not fit.
        host = new Host(128, 80);
        host.mainMenu();
        for (int i = 0; i < 5; i++) {
            host.press(Host.DOWN);
        }
        host.frames(20);
        assertEquals(84 - 80, (int) Host.field(Host.field(host.screen(), "menuList"), "scrollOffset"));
    }

    @Test
    public void hashExitsFromAnyScreen() throws Exception {
        // Pressing # alone, with no release, ends the MIDlet from the title screen.
        host.down(Host.HASH);
        assertEnded();
    }

    @Test
    public void hostPauseAndResumeGoOnWithTheSameLoop() throws Exception {
        host.mainMenu();
        Object loop = Host.field(host.canvas, "thread");
        MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(host.midlet).startApp();
        host.frames(5);
        // The same thread object after pauseApp and startApp shows the loop goes on rather than
        // starting over, and DOWN still moves the selection.
        assertSame(loop, Host.field(host.canvas, "thread"));
        assertSame(host.canvas, Display.getDisplay(host.midlet).getCurrent());
        assertTrue(host.on("GameMenu"));
        host.press(Host.DOWN);
        assertEquals(1, (int) Host.field(Host.field(host.screen(), "menuList"), "selectedIndex"));
    }
}
