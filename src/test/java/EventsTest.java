/*
 * Plays each event in practice mode through Host and checks the score GameController holds and
 * fields of the event screen. practice(n) picks the grid icon n. attempt() runs in rhythm to a
 * point on the track and taps KEY1 twice, and next() waits out the result before pressing FIRE.
 * The constants mirror values of the screen's phase field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each event in practice, played with keys to its result. */
public class EventsTest extends Hosted {
    /**
     * NO_SHOOT is the phase reached by running past the line without pressing KEY1, and GAME_OVER
     * offers a retry.
     */
    private static final int READY = 0, RUN = 2, RESULT = 3, NO_SHOOT = 4, GAME_OVER = 9;

    private int travel() throws Exception {
        return Host.field(host.screen(), "travel");
    }

    private int score() throws Exception {
        return host.get("GameController", "score");
    }

    private <T> T event(String name) throws Exception {
        return Host.field(host.screen(), name);
    }

    /** Runs in rhythm until travel passes the given point, then presses 1, and 1 again after the aim frames. */
    private void attempt(int travelAt, int aimFrames) throws Exception {
        host.waitFor("the run", () -> host.phase() == RUN, 300);
        // travel grows more negative as the run goes on, so -99000 lies further on than -60000.
        // The run also stops if the phase leaves RUN by itself.
        host.run(() -> travel() < travelAt || host.phase() != RUN, 3000);
        host.tap(Host.KEY1);
        // aimFrames sets the gap between the two KEY1 taps: for example, 40 frames in the long
        // jump and 25 in the shot put.
        host.frames(aimFrames);
        host.tap(Host.KEY1);
        host.waitFor("the result", () -> host.phase() == RESULT, 600);
    }

    /** Waits out the result, then FIRE goes on. */
    private void next() throws Exception {
        // stateTimer counts the frames of the result phase, and FIRE is pressed only once it has
        // passed 50.
        host.waitFor("the result's end", () -> this.<Integer>event("stateTimer") > 50, 100);
        host.press(Host.FIRE);
    }

    @Test
    public void hundredMetresRunsToATimeAndRetryStartsAgain() throws Exception {
        host.practice(0);
        assertEquals(2, (int) host.get("GameController", "event"));
        // The hundred metres needs no KEY1: rhythm taps alone reach the result.
        host.run(() -> host.phase() == RESULT, 3000);
        int timer = event("savedTimer");
        // The time is savedTimer scaled by 4/3; for example, a savedTimer of 900 gives 300000 -
        // 1200 = 298800.
        assertEquals(300000 - timer * 4 / 3, score());
        assertTrue("under 15 s in rhythm", 300000 - score() < 1500);
        next();
        host.waitFor("the retry offer", () -> host.phase() == GAME_OVER, 10);
        // FIRE on the retry offer restarts the event at READY with travel back at 0.
        host.press(Host.FIRE);
        assertEquals(READY, host.phase());
        assertEquals(0, travel());
    }

    @Test
    public void hurdlesKnockedOnTheGroundAndClearedInTheAir() throws Exception {
        host.practice(5);
        host.waitFor("the run", () -> host.phase() == RUN, 300);
        host.run(() -> {
            // Negating travel >> 8 gives the distance run. Hurdle n sits near n * 250, so for
            // hurdle 3 at 750 a tap fires when x is from 661 to 674, and only if x is more than 60
            // past lastMarker.
            int x = -(travel() >> 8);
            // jump just before every hurdle but the first
            for (int n = 3; n < 10; n++) {
                if (x > n * 250 - 90 && x < n * 250 - 75 && x - this.<Integer>event("lastMarker") > 60) {
                    host.tap(Host.KEY1);
                }
            }
            return host.phase() == RESULT;
        }, 3000);
        int[] flags = Host.field(event("raceView"), "flags");
        // A flag of 1 marks a knocked hurdle and 0 a cleared one: hurdle 2 is met without a jump,
        // and hurdles 3 to 9 are jumped.
        assertEquals(1, flags[2]);
        for (int n = 3; n < 10; n++) {
            assertEquals("hurdle " + n, 0, flags[n]);
        }
        // Unlike the hundred metres, this score subtracts savedTimer without the 4/3 scale.
        assertEquals(300000 - (int) event("savedTimer"), score());
    }

    @Test
    public void longJumpLandsADistanceAndLeavesMarks() throws Exception {
        host.practice(1);
        attempt(-99000, 40);
        int length = score();
        assertTrue(length > 400);
        // Distances come in steps of 4, and one jump leaves two marks.
        assertEquals(0, length % 4);
        assertEquals(2, (int) Host.field(event("raceView"), "marks"));
    }

    @Test
    public void shotPutThrowsADistanceAndBackGoesToTheMenu() throws Exception {
        host.practice(2);
        attempt(-97000, 25);
        int posX = event("posX");
        // The distance is the shot's posX >> 16 less the runner's travel >> 8, less 400; for
        // example, 1000 and -100 give 1000 + 100 - 400 = 700.
        assertEquals((posX >> 16) - (travel() >> 8) - 400, score());
        assertTrue(score() > 0);
        next();
        host.waitFor("the retry offer", () -> host.phase() == GAME_OVER, 10);
        // BACK on the retry offer leaves practice for the main menu instead of restarting.
        host.press(Host.BACK);
        host.reach("GameMenu");
    }

    @Test
    public void discusThrowsADistance() throws Exception {
        host.practice(6);
        attempt(-97000, 48);
        // Icon 6 is event 8, since icon n is event n + 2.
        assertEquals(8, (int) host.get("GameController", "event"));
        assertTrue(score() > 0);
        assertTrue("released at the middle of the swing, the discus floats", (int) event("gravity") < 300);
    }

    @Test
    public void javelinThrowsADistance() throws Exception {
        host.practice(8);
        attempt(-99000, 25);
        assertTrue(score() > 0);
        assertEquals(1, (int) Host.field(event("raceView"), "marks"));
    }

    @Test
    public void highJumpClearsThenKnocksTheBarThenFoulsInThreeAttempts() throws Exception {
        host.practice(3);
        attempt(-99000, 40);
        int best = event("bestCm");
        assertTrue(best > 50);
        assertEquals(best, score());
        next();
        // Ten aim frames knock the bar, so bestCm keeps the first height.
        attempt(-99000, 10);
        Object view = event("raceView");
        assertEquals(best, (int) event("bestCm"));
        assertEquals("the bar falls", 1, (int) Host.field(view, "started"));
        next();
        host.waitFor("the run", () -> host.phase() == RUN, 300);
        // No KEY1 at all on the third attempt: the run goes past the line and fouls.
        host.run(() -> host.phase() != RUN, 3000);
        assertEquals("past the line with no jump", NO_SHOOT, host.phase());
        next();
        host.waitFor("the end of three attempts", () -> host.phase() == GAME_OVER, 10);
        // After three attempts the event ends, and the score stays at the best cleared height.
        assertEquals(3, (int) event("attempts"));
        assertEquals(best, score());
    }

    @Test
    public void poleVaultClearsAHeight() throws Exception {
        host.practice(7);
        attempt(-60000, 30);
        int best = event("bestCm");
        assertTrue(best > 50);
        // The pole vault scores four times the best height in cm; for example, 120 cm gives 480.
        assertEquals(best * 4, score());
    }

    @Test
    public void tapsAtMidCycleSpeedUpWhileEarlyOrMissedTapsSlowDown() throws Exception {
        host.practice(0);
        host.waitFor("the run", () -> host.phase() == RUN, 300);
        // Rhythm taps shorten the cycle until it is below 600. A FIRE tapped at once falls early
        // in the cycle and lengthens it.
        host.run(() -> this.<Integer>event("cycleLength") < 600, 600);
        int length = event("cycleLength");
        host.tap(Host.FIRE);
        assertTrue("an early tap", (int) event("cycleLength") > length);
        int slowed = event("cycleLength");
        host.waitFor("a missed step", () -> this.<Integer>event("cycleLength") != slowed, 200);
        // A missed step lengthens the cycle by a quarter, capped at 850; for example, 700 would
        // give 875, cut to 850.
        assertEquals(Math.min(850, slowed + slowed / 4), (int) event("cycleLength"));
    }
}
