/*
 * Plays competition mode through Host. players() walks the menus to the player screen, and
 * reachTable() waits for the score-table screen in a given state. Each case then presses keys and
 * checks three things: GameController's static fields, fields of the current screen, and the
 * records the game wrote to the DPHS and DPOPTIONS stores. The record store lives in memory, as
 * Host starts it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Competition, player names and the rules they rest on. */
public class CompetitionTest extends Hosted {
    /**
     * Values of the score-table screen's state field, as these tests compare them: S_NEXT_EVENT is
     * shown before each event and S_SCORES after it.
     */
    private static final int S_NEXT_EVENT = 0, S_QUIT_PROMPT = 1, S_SCORES = 2, S_FINISH_RANKINGS = 3, S_FINISH_TOTALS = 4;

    /** Play, competition, then the row for the number of players: the player screen. */
    private void players(int count) throws Exception {
        // menuSettled between choices is needed because keys move the selection only once the menu
        // rows have slid in.
        host.mainMenu();
        host.choose(0);
        host.menuSettled();
        host.choose(1);
        host.menuSettled();
        // The rows of the player screen start at one player, so row count - 1 picks count players;
        // for example, 2 picks row 1.
        host.choose(count - 1);
        // State 5 is the player screen, and lastPlayer is zero-based, so it is 1 for two players.
        assertEquals(5, (int) Host.field(host.screen(), "state"));
        assertEquals(count - 1, (int) host.get("GameController", "lastPlayer"));
    }

    private int state() throws Exception {
        return Host.field(host.screen(), "state");
    }

    private void reachTable(int state) throws Exception {
        host.reach("HighScoreScreen");
        // The table screen must first become current, and then it has 10 frames to reach the
        // state.
        host.waitFor("table state " + state, () -> state() == state, 10);
    }

    private static byte[] record(String name) throws Exception {
        // With createIfNecessary false, opening throws if the game never created the store, and
        // only the first record in the enumeration is read.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void twoPlayersGoThroughAllTenEventsToTheRankingAndTheMenu() throws Exception {
        players(2);
        host.press(Host.SELECT);
        // Holds the second player's long-jump score, which is looked for later in the DPHS record.
        int jump = 0;
        // The first table must show event 2, so the loop walks events 2 to 11, ten in all, with
        // each player in turn.
        for (int event = 2; event <= 11; event++) {
            for (int player = 0; player < 2; player++) {
                reachTable(S_NEXT_EVENT);
                assertEquals(event, (int) host.get("GameController", "event"));
                assertEquals(player, (int) host.get("GameController", "currentPlayer"));
                host.press(Host.FIRE);
                host.reach("ThrowGameScreen");
                if (event == 3 && player == 1) {
                    // the second player jumps for real in the long jump
                    host.waitFor("the run", () -> host.phase() == 2, 300);
                    // travel falls below zero as the run goes on; past -99000 the two KEY1 taps 40
                    // frames apart make the jump, as EventsTest's attempt does.
                    host.run(() -> Host.<Integer>field(host.screen(), "travel") < -99000, 3000);
                    host.tap(Host.KEY1);
                    host.frames(40);
                    host.tap(Host.KEY1);
                    host.waitFor("the result", () -> host.phase() == 3, 600);
                    jump = host.get("GameController", "score");
                    host.waitFor("the result's end", () -> Host.<Integer>field(host.screen(), "stateTimer") > 50, 100);
                    host.press(Host.FIRE);
                } else {
                    // pause and quit: a score of 0
                    host.waitFor("the event's first frame", () -> Host.<Integer>field(host.screen(), "stateTimer") > 0, 10);
                    // The first BACK pauses the event and the second quits it, which leaves the
                    // table in state S_SCORES.
                    host.press(Host.BACK);
                    host.press(Host.BACK);
                }
                reachTable(S_SCORES);
                // FIRE goes on after every result except the last player's last one, because from
                // there the FIRE further down leads to the finish screens.
                if (event < 11 || player < 1) {
                    host.press(Host.FIRE);
                }
            }
        }
        int[] scores = host.get("GameController", "scores");
        // A score of 0 still earns one point, so the first player, who quit all ten events, ends
        // with exactly 10.
        assertEquals("a point an event at the least", 10, scores[0]);
        assertTrue(scores[1] > 10);
        host.press(Host.FIRE);
        host.waitFor("the totals", () -> state() == S_FINISH_TOTALS, 10);
        // Player indices in order of rank: player 1 is first, and -1 fills the two slots of
        // players that do not exist.
        assertArrayEquals(new int[] {1, 0, -1, -1}, Host.field(host.screen(), "rankOrder"));
        host.press(Host.SELECT);
        host.waitFor("the table of totals", () -> state() == S_FINISH_RANKINGS, 10);
        host.press(Host.FIRE);
        host.reach("GameMenu");
        // The record, read as ISO-8859-1 text, must hold the second player's name, then '~', then
        // the jump's digits reversed, then '~'; for example, a jump of 512 appears as 215.
        assertTrue(new String(record("DPHS"), "ISO-8859-1").contains("tom b~" + new StringBuilder("" + jump).reverse() + "~"));
    }

    @Test
    public void pointsFollowTheLevelParametersWithAFloorOfOne() throws Exception {
        players(1);
        // These values make GameController look as if event 2 had just finished in a one-player
        // competition, so that building HighScoreScreen below awards its points.
        host.set("GameController", "newCompetition", 0);
        host.set("GameController", "eventDone", 1);
        host.set("GameController", "event", 2);
        int[] scores = host.get("GameController", "scores");
        Class<?> table = host.type("HighScoreScreen");
        // Row 0 belongs to the first event: element 0 is taken as the top result and element 1 as
        // the points that result earns.
        int[][] params = host.get("HighScoreScreen", "LEVEL_PARAMS");
        host.set("GameController", "score", params[0][0]);
        table.getConstructor(host.type("GameCanvas")).newInstance(host.canvas);
        // scores is GameController's live array, so it shows what the constructor added without
        // being read again.
        assertEquals("the top result gives the top points", params[0][1], scores[0]);
        host.set("GameController", "newCompetition", 0);
        host.set("GameController", "score", 0);
        table.getConstructor(host.type("GameCanvas")).newInstance(host.canvas);
        // The second construction adds to the first: a score of 0 still earns one point, so the
        // total is params[0][1] + 1.
        assertEquals(params[0][1] + 1, scores[0]);
    }

    @Test
    public void backOnTheNextEventScreenAsksWhetherToQuit() throws Exception {
        players(1);
        host.press(Host.SELECT);
        reachTable(S_NEXT_EVENT);
        // BACK opens the quit prompt and a second BACK cancels it; BACK and then SELECT confirm
        // the quit.
        host.press(Host.BACK);
        assertEquals(S_QUIT_PROMPT, state());
        host.press(Host.BACK);
        assertEquals(S_NEXT_EVENT, state());
        host.press(Host.BACK);
        host.press(Host.SELECT);
        host.reach("GameMenu");
    }

    @Test
    public void aNameIsEditedSavedAndReadBack() throws Exception {
        players(1);
        host.press(Host.FIRE);
        // FIRE starts editing the first player's name: selected is 2 while editing and 1 once FIRE
        // ends the edit.
        assertEquals("editing", 2, (int) Host.field(host.screen(), "selected"));
        // The name starts as 'sam k'. UP turns the first letter from s to t, RIGHT moves to the
        // second letter, and DOWN turns a into a space, which gives 't m k'.
        host.press(Host.UP);
        host.press(Host.RIGHT);
        host.press(Host.DOWN);
        host.press(Host.FIRE);
        assertEquals(1, (int) Host.field(host.screen(), "selected"));
        String[] names = host.get("GameController", "playerNames");
        assertEquals("t m k", names[0]);
        // The DPOPTIONS record holds the first name at bytes 2 to 6.
        assertEquals("t m k", new String(record("DPOPTIONS"), 2, 5, "ISO-8859-1"));
        // playerNames is the live array, so loadOptions must write the saved name back over this
        // entry.
        names[0] = "xxxxx";
        host.type("GameController").getMethod("loadOptions").invoke(null);
        assertEquals("t m k", names[0]);
    }

    @Test
    public void nameLettersWrapBetweenZAndSpaceAndRepeatWhileHeld() throws Exception {
        players(1);
        host.press(Host.FIRE);
        for (int i = 0; i < 3; i++) {
            // Three RIGHT presses put the cursor on index 3, the space in 'sam k'.
            host.press(Host.RIGHT);
        }
        String[] names = host.get("GameController", "playerNames");
        // The letters run z, space, a: DOWN from space wraps to z, UP from z goes back to space,
        // and UP from space goes on to a.
        host.press(Host.DOWN);
        assertEquals("samzk", names[0]);
        host.press(Host.UP);
        assertEquals("sam k", names[0]);
        host.press(Host.UP);
        assertEquals("samak", names[0]);
        host.press(Host.DOWN);
        assertEquals("sam k", names[0]);
        // One press from space reaches only a, so holding UP for 40 frames must repeat the step
        // for the letter to pass b.
        host.down(Host.UP);
        host.frames(40);
        host.up(Host.UP);
        host.frames(1);
        assertTrue(names[0].charAt(3) > 'b');
    }
}
