/*
 * Runs one event screen, chosen by GameController.event, as a per-event phase machine. update()
 * runs once per frame: it reads keys, advances the phase, moves the bodies and writes
 * GameController.score. paint() draws the same fields, so it shows whatever the last update left.
 * stepCycle turns well-timed presses into a shorter cycleLength, and 1000 - cycleLength is how far
 * travel advances per frame in most run phases. Events 2, 6, 11 and 7 end at a fixed distance and
 * score by scaled time. The other events go from the run to AIM, where updateFall or updateThrow
 * builds a launch velocity, then step the body through FLIGHT until a landing test moves them to
 * RESULT.
 */
import javax.microedition.lcdui.Graphics;

public class ThrowGameScreen implements Screen {
    /**
     * Phases run READY, COUNTDOWN, RUN, then RESULT for the races, or AIM, FLIGHT and RESULT for
     * the other events. NO_SHOOT replaces the throw when the run passes its limit without a
     * release. update and paint both switch on these values inside each event's case.
     */
    private static final int PHASE_READY = 0;
    private static final int PHASE_COUNTDOWN = 1;
    private static final int PHASE_RUN = 2;
    private static final int PHASE_RESULT = 3;
    private static final int PHASE_NO_SHOOT = 4;
    private static final int PHASE_FLIGHT = 5;
    private static final int PHASE_AIM = 6;
    private static final int PHASE_NEXT_ATTEMPT = 7;
    /**
     * GAME_OVER is checked at the top of update, before the pause handling and the event dispatch.
     * None of the event switches in update has a case for it.
     */
    private static final int PHASE_GAME_OVER = 9;

    private GameCanvas canvas;
    /**
     * reset zeroes originX and originY and then shifts them, so they rest at (-24, -16). The
     * avatar therefore starts at (31, 34), and raceView gets the same origin.
     */
    private int originX;
    private int originY;
    /**
     * Run distance, negative and falling while the runner moves. travel >> 8 is the scroll in
     * pixels; for example -102400 >> 8 = -400, the run limit of several events.
     */
    private int travel;
    /**
     * Vertical view offset with 8 fraction bits, always read as swayY >> 8. Only event 9 changes
     * it, to follow the body's height.
     */
    private int swayY;
    private Avatar avatar;
    private RaceView raceView;
    private CommandBar player;
    /**
     * Frames spent in the current phase. It rises once at the end of each unpaused update and is
     * zeroed on most phase changes, and most waits test it against 50 or 100.
     */
    private int stateTimer;
    private SpriteSheet angleImage;
    private SpriteSheet ballImage;
    private SpriteSheet shadowImage;
    private int phase;
    /**
     * Amount cyclePos rises on each frame without a press. Every READY phase sets it to 9.
     */
    private int stepSpeed;
    /**
     * Length of one rhythm cycle, held within 350..850 after each stepCycle. Per-frame run speed
     * is 1000 - cycleLength, so 850 gives 150 and 350 gives 650.
     */
    private int cycleLength;
    private int rawScore;
    /**
     * Position inside the current rhythm cycle, from 0 up to cycleLength.
     */
    private int cyclePos;
    private int adjustingFlag;
    /**
     * Change to cycleLength made on the last press or missed cycle, or -1 when none. It reaches
     * the bar one frame late through setBar.
     */
    private int lastDelta;
    /**
     * Aim counter. AIM raises it once per frame, and (fallTimer >> 1) is the sine argument for the
     * launch angle. Event 9 starts it at 15 and lowers it again during flight.
     */
    private int fallTimer;
    /**
     * stateTimer at the moment a run ended; for event 7 it holds the scaled time.
     */
    private int savedTimer;
    /**
     * Added to velY on every physics substep. Event 8 lowers it by up to 80 at release, and most
     * READY phases put it back to 300.
     */
    private int gravity = 300;
    /**
     * Body position and velocity as FixedMath values. FixedMath.toInteger turns a position into
     * screen pixels.
     */
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    /**
     * Distance in pixels where the last accepted jump in event 7 started. The reset value -1500
     * keeps the start of the race far from any jump window.
     */
    private int lastMarker;
    /**
     * Sums the per-frame speed so run animations advance faster at higher speed.
     */
    private int phaseAcc;
    /**
     * Height recorded when the body passes the bar in events 5 and 9. 0 means not yet measured,
     * and paint shows texts[47] in that case.
     */
    private int measuredCm;
    /**
     * Best measured value. reset sets it to 50 and each later attempt of events 5 and 9 compares
     * against it. Event 10 instead lowers it to a shorter landing length.
     */
    private int bestCm;
    /**
     * Finished attempts of events 5 and 9. Values 0, 1 and 2 each allow a new attempt, so three
     * jumps are made.
     */
    private int attempts;
    /**
     * Set in event 9 once the release key is pressed during the run. READY clears it.
     */
    private int bonusFlag;
    /**
     * Horizontal pivot offset px saved at release in event 9. Flight subtracts it from the avatar
     * x and adds it to the bar test.
     */
    private int xShift;
    /**
     * Set only in paint for event 9: 1 in READY and NO_SHOOT, 0 in RUN. When it is 1,
     * drawDirection and drawTrail draw 6 px lower.
     */
    private int lowerFlag;
    /**
     * 1 while the pause menu is open. In that state update returns early every frame.
     */
    private int paused;
    /**
     * When 1, paint for events 4 and 8 skips the ball on game over, and drawAngle skips the ground
     * line.
     */
    private int shadowHidden;
    /**
     * Builds the avatar, scene and command bar for the current event, then resets all play state.
     * The global done flag and score are cleared after reset, and the three sprite sheets are
     * loaded last because reset does not use them.
     */
    public ThrowGameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        avatar = new Avatar(canvas);
        avatar.setPose(GameController.event);
        raceView = new RaceView(canvas);
        player = new CommandBar(canvas);
        player.setState(GameController.event);
        player.setBackVisible(true);
        player.setFaceVisible(true);
        reset();
        GameController.eventDone = 0;
        GameController.score = 0;
        angleImage = SpriteSheet.load("/angle.bin", 0, null);
        ballImage = SpriteSheet.load("/ballndisc.bin", 0, null);
        shadowImage = SpriteSheet.load("/schaduw.bin", 0, null);
    }
    /**
     * Puts the screen back to READY for a first attempt. The constructor calls it, and so do both
     * restart choices on the practice game-over screen.
     */
    private void reset() {
        travel = 0;
        swayY = 0;
        originX = 0;
        originY = 0;
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        canvas.resetKeyQueue();
        paused = 0;
        raceView.setScene(GameController.event);
        raceView.clearFlags();
        raceView.setOffset(0, 0);
        raceView.setOrigin(0, 0);
        phase = PHASE_READY;
        stateTimer = 0;
        canvas.scheduleNextFrame();
        // Far behind the start, so event 7 treats the runner as on the ground, and paint does not
        // raise the avatar, until the first jump.
        lastMarker = -1500;
        measuredCm = 0;
        // bestCm starts at 50: events 5 and 9 must pass this height for a new best, and event 10
        // lowers it only when a landing length is below 50.
        bestCm = 50;
        attempts = 0;
        bonusFlag = 0;
        // Applied after the zeroing above, so the origin is the same (-24, -16) on every reset.
        originX -= 24;
        originY -= 16;
        avatar.setPosition(originX + 55, originY + 50);
        raceView.setOrigin(originX, originY);
        resetCycle();
    }
    /**
     * Advances one frame. It returns 5 after setting GameController.nextScreen to leave, and 3 on
     * every frame that stays here, including a restart.
     */
    public final int update() {
        int mask = 0;
        int code = 0;
        // All queued key codes are OR-ed into one mask, so several presses in one frame count
        // once. Each test below needs both 0x4000 and its own bit.
        while ((code = canvas.pollKey()) != -1) {
            mask |= code;
        }
        // Event ids start at 2, so event 2 reads eventNames[0].
        player.setLabel(GameController.eventNames[GameController.event - 2]);
        player.tick();
        switch (phase) {
        case PHASE_GAME_OVER:
            // Outside practice mode the finished event leaves at once with eventDone set and the
            // score left as it stands.
            if (GameController.practice == 0) {
                GameController.eventDone = 1;
                GameController.nextScreen = 4;
                GameController.showEventIcon = 0;
                return 5;
            }
            player.setState(13);
            // In practice mode this combination goes to screen 2, and either of the next two
            // restarts the event through reset().
            if ((mask & (0x4000 | 0x100)) == (0x4000 | 0x100)) {
                GameController.nextScreen = 2;
                GameController.game.playSound(GameController.soundMenuCancel, 1);
                GameController.showEventIcon = 0;
                return 5;
            }
            if ((mask & (0x4000 | 0x200)) == (0x4000 | 0x200)) {
                player.setState(GameController.event);
                reset();
                GameController.game.playSound(GameController.soundMenuSelect, 1);
                return 3;
            }
            if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                player.setState(GameController.event);
                reset();
                GameController.game.playSound(GameController.soundMenuSelect, 1);
                return 3;
            }
            // With no matching key the frame runs on. No event switch below has a GAME_OVER case,
            // so only the frame setter, raceView.advance and stateTimer++ run.
            break;
        }
        // While paused, the frame returns before the event logic, raceView.advance and
        // stateTimer++, so play freezes. This combination quits. In a scored run it also zeroes
        // the score and marks the event done before going to screen 4; in practice it goes to
        // screen 2. Either of the other two combinations resumes.
        if (paused == 1) {
            player.setState(14);
            if ((mask & (0x4000 | 0x100)) == (0x4000 | 0x100)) {
                GameController.game.playSound(GameController.soundMenuCancel, 1);
                if (GameController.practice == 0) {
                    GameController.eventDone = 1;
                    GameController.score = 0;
                    GameController.nextScreen = 4;
                    GameController.showEventIcon = 0;
                    return 5;
                }
                GameController.nextScreen = 2;
                GameController.showEventIcon = 0;
                return 5;
            }
            if ((mask & (0x4000 | 0x200)) == (0x4000 | 0x200)) {
                paused = 0;
                player.setState(GameController.event);
                GameController.game.playSound(GameController.soundMenuSelect, 1);
            }
            if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                paused = 0;
                player.setState(GameController.event);
                GameController.game.playSound(GameController.soundMenuSelect, 1);
            }
            return 3;
        }
        // Either combination opens the pause menu. The rest of this frame still runs, and the
        // freeze starts on the next update.
        if ((mask & (0x4000 | 0x100)) == (0x4000 | 0x100)) {
            paused = 1;
        }
        if ((mask & (0x4000 | 0x200)) == (0x4000 | 0x200)) {
            paused = 1;
        }
        // Default animation frame. The race run phase replaces it with phaseAcc >> 8.
        avatar.setFrame(stateTimer);
        // Events 2, 6 and 11 are pure runs: no aim or flight, just a finish distance and a time.
        switch (GameController.event) {
        case 2:
        case 6:
        case 11:
            switch (phase) {
            case PHASE_READY:
                stepSpeed = 9;
                player.setBar(0, 0, 0, 0, 0);
                player.setBarVisible(true);
                avatar.setAction(0);
                if (stateTimer > 50) {
                    phase = PHASE_COUNTDOWN;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundGetReady, 1);
                }
                break;
            case PHASE_COUNTDOWN:
                avatar.setAction(1);
                if (stateTimer > 50) {
                    phase = PHASE_RUN;
                    stateTimer = 0;
                    resetCycle();
                    GameController.game.playSound(GameController.soundGo, 1);
                }
                break;
            case PHASE_RUN: {
                // phaseAcc rises by the run speed, so the frame index phaseAcc >> 8 moves about 2
                // per frame at cycleLength 500 (speed 500).
                phaseAcc += (1000 - cycleLength);
                avatar.setFrame((phaseAcc >> 8));
                avatar.setAction(2);
                avatar.tick();
                stepCycle(mask);
                travel -= (1000 - cycleLength);
                // Finish lines are 2000 px for event 2, 4000 for event 6 and 6000 for event 11
                // (512000 >> 8 = 2000).
                int finish = -512000;
                if (GameController.event == 6) {
                    finish = -1024000;
                }
                if (GameController.event == 11) {
                    finish = -1536000;
                }
                // time scale per race length
                int timeNum = 4;
                // The scaled time is stateTimer * timeNum / timeDen. For example, 900 frames in
                // event 2 give 900 * 4 / 3 = 1200 and a score of 298800. paint shows
                // formatTime(300000 - score), which gives 1200 again, so a faster run earns a
                // higher score.
                int timeDen = 3;
                if (GameController.event == 6) {
                    timeNum = 45;
                    timeDen = 16;
                }
                if (GameController.event == 11) {
                    timeNum = 190;
                    timeDen = 22;
                }
                player.setProgress(stateTimer * timeNum / timeDen);
                GameController.score = 300000 - stateTimer * timeNum / timeDen;
                if (travel < finish) {
                    GameController.game.playSound(GameController.soundNewRecord, 1);
                    // savedTimer keeps the finishing frame count, and stateTimer restarts for the
                    // result wait.
                    savedTimer = stateTimer;
                    stateTimer = 0;
                    phase = PHASE_RESULT;
                }
                break;
            }
            case PHASE_RESULT:
                player.setBarVisible(false);
                // The result waits more than 50 frames before the key can end the event.
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                }
                avatar.setAction(3);
                break;
            }
            break;
        // Event 3: run, aim, then a flight that scores four times the distance past the run limit,
        // with bounces after landing.
        case 3:
            switch (phase) {
            case PHASE_READY:
                // READY sets the launch state again on every frame it lasts. updateFall later
                // replaces velX and velY and, for this event, posY as well.
                gravity = 300;
                stepSpeed = 9;
                player.setBar(0, 0, 0, 0, 0);
                player.setBarVisible(true);
                velX = 65536;
                velY = -16384;
                player.setProgress(0);
                posX = 0;
                posY = -FixedMath.fromInteger(16);
                avatar.setAction(0);
                if (stateTimer > 50) {
                    phase = PHASE_COUNTDOWN;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundGetReady, 1);
                }
                break;
            case PHASE_COUNTDOWN:
                if (stateTimer > 50) {
                    phase = PHASE_RUN;
                    stateTimer = 0;
                    resetCycle();
                    GameController.game.playSound(GameController.soundGo, 1);
                }
                break;
            case PHASE_RUN:
                avatar.setAction(2);
                avatar.tick();
                stepCycle(mask);
                travel -= (1000 - cycleLength);
                // Running past travel -102400 (400 px) without a release ends the attempt as
                // NO_SHOOT. The length formula in FLIGHT subtracts the same 400, so distance
                // counts from this point.
                if ((travel < -102400)) {
                    savedTimer = stateTimer;
                    phase = PHASE_NO_SHOOT;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundAttemptFailed, 1);
                    break;
                }
                // The release key moves the run into AIM. Zeroing fallTimer starts the aim sine
                // argument at 0.
                if ((mask & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
                    phase = PHASE_AIM;
                    fallTimer = 0;
                }
                break;
            case PHASE_RESULT: {
                // After landing the body keeps bouncing for 50 frames, two substeps per frame.
                // Each time it reaches the floor at 14 px, both velocities are halved and the
                // vertical one is reversed. After that the avatar is fixed at (40, originY + 46)
                // and the key ends the event.
                player.setBarVisible(false);
                if (stateTimer > 50) {
                    int scoreY = originY + 46;
                    avatar.setPosition(40, scoreY);
                    avatar.setAction(3);
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                    break;
                }
                int scoreY = originY + 46;
                posX += velX;
                posY += velY;
                velY += gravity;
                posX += velX;
                posY += velY;
                velY += gravity;
                if (FixedMath.toInteger(posY) > 14) {
                    posY = FixedMath.fromInteger(14);
                    velX = velX >> 1;
                    velY = velY >> 1;
                    velY = -velY;
                }
                avatar.setPosition(40, FixedMath.toInteger(posY) + scoreY);
                break;
            }
            case PHASE_NO_SHOOT:
                player.setBarVisible(false);
                avatar.setAction(0);
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                }
                break;
            case PHASE_FLIGHT: {
                // The pose depends on frames since release: 0-5, 6-11, then 12 and on. This works
                // because AIM zeroes stateTimer on every frame it lasts.
                if (stateTimer < 6) {
                    avatar.setAction(10);
                } else if (stateTimer < 12) {
                    avatar.setAction(11);
                } else {
                    avatar.setAction(12);
                }
                int scoreY = originY + 46;
                // Two explicit Euler substeps per frame, each moving the position before adding
                // gravity. For example, from velY = v the body moves v + (v + 300) and ends with
                // velY = v + 600.
                posX += velX;
                posY += velY;
                velY += gravity;
                posX += velX;
                posY += velY;
                velY += gravity;
                avatar.setPosition(40, FixedMath.toInteger(posY) + scoreY);
                // Distance is the flight's horizontal pixels plus run pixels minus the 400 px
                // limit. Only positive values update the score and bar, here times 4: flight 60
                // plus run 380 gives 40, so the score is 160.
                int length = FixedMath.toInteger(posX) + (-(travel >> 8)) -400;
                if (length>0)
                {
                    GameController.score = length*4;
                    player.setProgress(length*4);
                    }
                // On landing, two marks go under the body and the first bounce is weaker: velX is
                // halved and velY quartered and reversed. One step then lifts the body back up
                // before RESULT takes over.
                if (FixedMath.toInteger(posY)>14)
                {
                    raceView.addMark(-(travel >> 8)+FixedMath.toInteger(posX)+85, 76);
                    raceView.addMark(-(travel >> 8)+FixedMath.toInteger(posX)+78, 76);
                    phase=PHASE_RESULT;
                    velX = velX >> 1;
                    velY = velY >> 2;
                    velY = -velY;
                    posY += velY;
                    stateTimer=0;
                    GameController.game.playSound(GameController.soundNewRecord, 1);
                    }
                break;
            }
            case PHASE_AIM:
                player.setBarVisible(false);
                avatar.setAction(9);
                updateFall(mask);
                // Keeps stateTimer at 0 through aiming, so FLIGHT's pose timing counts from the
                // release.
                stateTimer = 0;
                break;
            }
            break;
        // Events 4 and 8 share one flow and differ in poses, ball frame, landing height and, for
        // event 8, gravity.
        case 4:
        case 8:
            switch (phase) {
            case PHASE_READY:
                gravity = 300;
                shadowHidden = 0;
                stepSpeed = 9;
                player.setBar(0, 0, 0, 0, 0);
                player.setBarVisible(true);
                // The run starts at -93696 (366 px), only 34 px before the 400 px limit, and speed
                // below is divided by 12.
                travel = -93696;
                phaseAcc = 0;
                velX = 65536;
                velY = -16384;
                player.setProgress(0);
                posX = 0;
                posY = -FixedMath.fromInteger(16);
                if (GameController.event == 8) {
                    avatar.setAction(13);
                }
                if (GameController.event == 4) {
                    avatar.setAction(20);
                }
                if (stateTimer > 50) {
                    phase = PHASE_COUNTDOWN;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundGetReady, 1);
                }
                break;
            case PHASE_COUNTDOWN:
                if (stateTimer > 50) {
                    phase = PHASE_RUN;
                    stateTimer = 0;
                    resetCycle();
                    GameController.game.playSound(GameController.soundGo, 1);
                }
                break;
            case PHASE_RUN:
                phaseAcc += (1000 - cycleLength);
                if (GameController.event == 8) {
                    // phaseAcc >> 11 picks the pose: event 8 moves through actions 14..17 once
                    // every 2048 units, and event 4 switches between 20 and 21.
                    avatar.setAction(14 + ((phaseAcc >> 11) & 3));
                }
                if (GameController.event == 4) {
                    avatar.setAction(20 + ((phaseAcc >> 11) & 1));
                }
                avatar.tick();
                stepCycle(mask);
                // At the top speed of 650 this is 54 per frame, so the 8704 units to the limit
                // last about 161 frames.
                travel -= (1000 - cycleLength) / 12;
                if ((travel < -102400)) {
                    savedTimer = stateTimer;
                    phase = PHASE_NO_SHOOT;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundAttemptFailed, 1);
                    break;
                }
                if ((mask & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
                    phase = PHASE_AIM;
                    fallTimer = 0;
                }
                break;
            case PHASE_RESULT:
                player.setBarVisible(false);
                avatar.setAction(3);
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                }
                break;
            case PHASE_NO_SHOOT:
                // Hides the ball that paint would otherwise draw on the game-over screen.
                shadowHidden = 1;
                player.setBarVisible(false);
                if (GameController.event == 8) {
                    avatar.setAction(13);
                }
                if (GameController.event == 4) {
                    avatar.setAction(20);
                }
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                }
                break;
            case PHASE_FLIGHT:
                avatar.setAction(19);
                posX += velX;
                posY += velY;
                velY += gravity;
                posX += velX;
                posY += velY;
                velY += gravity;
                // The avatar moves left by the flight distance while paint scrolls the view by the
                // same amount.
                avatar.setPosition(originX + 55 - FixedMath.toInteger(posX), originY + 50);
                // Same distance rule as event 3, but the score is not multiplied: 420 px in total
                // scores 20.
                int length = FixedMath.toInteger(posX) + (-(travel >> 8)) -400;
                if (length>0)
                {
                    GameController.score = length;
                    player.setProgress(length);
                    }
                // Lands at 10 px, lower than event 3's 14, with a single mark and no bounce.
                if (FixedMath.toInteger(posY)>10)
                {
                    raceView.addMark(-(travel >> 8)+FixedMath.toInteger(posX)+72, 80);
                    phase=PHASE_RESULT;
                    stateTimer=0;
                    GameController.game.playSound(GameController.soundNewRecord, 1);
                    }
                break;
            case PHASE_AIM:
                player.setBarVisible(false);
                if (GameController.event == 8) {
                    avatar.setAction(18);
                }
                if (GameController.event == 4) {
                    avatar.setAction(22);
                }
                updateFall(mask);
                break;
            }
            break;
        // Event 5: three attempts at a bar whose height is bestCm, best value kept.
        case 5:
            switch (phase) {
            case PHASE_READY:
                gravity = 300;
                stepSpeed = 9;
                player.setBar(0, 0, 0, 0, 0);
                player.setBarVisible(false);
                raceView.clearFlags();
                // Shows the current best height on every READY frame. This READY waits 100 frames,
                // not 50.
                raceView.setDrop(bestCm);
                player.setProgress((bestCm*1));
                velX = 65536;
                velY = -16384;
                posX = 0;
                posY = -FixedMath.fromInteger(16);
                avatar.setAction(0);
                if (stateTimer > 100) {
                    phase = PHASE_COUNTDOWN;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundGetReady, 1);
                }
                break;
            case PHASE_COUNTDOWN:
                if (stateTimer > 50) {
                    phase = PHASE_RUN;
                    stateTimer = 0;
                    resetCycle();
                    GameController.game.playSound(GameController.soundGo, 1);
                }
                break;
            case PHASE_RUN:
                avatar.setAction(2);
                avatar.tick();
                // The rhythm bar is shown only during the run. Passing the limit here plays no
                // failure sound.
                player.setBarVisible(true);
                stepCycle(mask);
                travel -= (1000 - cycleLength);
                if (travel < -102400) {
                    savedTimer = stateTimer;
                    phase = PHASE_NO_SHOOT;
                    stateTimer = 0;
                    break;
                }
                if ((mask & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
                    phase = PHASE_AIM;
                    fallTimer = 0;
                }
                break;
            case PHASE_RESULT:
                player.setBarVisible(false);
                if (stateTimer > 50) {
                    // After 50 frames, an attempt that set the new best switches to action 3. The
                    // key then moves on to the next attempt rather than ending the event.
                    if (bestCm == measuredCm) {
                        player.setProgress((bestCm*1));
                        avatar.setAction(3);
                    }
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_NEXT_ATTEMPT;
                    }
                    break;
                }
                avatar.setAction(28);
                break;
            case PHASE_NO_SHOOT:
                player.setBarVisible(false);
                avatar.setAction(0);
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_NEXT_ATTEMPT;
                    }
                }
                break;
            case PHASE_FLIGHT:
                // velY >> 14 sorts the flight into rising, top and falling poses. For example,
                // -40000 >> 14 = -3 gives 25, 0 gives 26, and 20000 >> 14 = 1 gives 27.
                if ((velY >> 14) < -1) {
                    avatar.setAction(25);
                } else if ((velY >> 14) < 1) {
                    avatar.setAction(26);
                } else {
                    avatar.setAction(27);
                }
                // When the body is more than 416 px along, the height -posY is measured once. A
                // higher value becomes the new best and the score; a lower one starts raceView and
                // plays the failure sound; an equal one does neither.
                if (((travel >> 8) - FixedMath.toInteger(posX)) < -416) {
                    if (measuredCm == 0) {
                        measuredCm = -FixedMath.toInteger(posY);
                        if (measuredCm != bestCm) {
                            if (measuredCm > bestCm) {
                                bestCm = measuredCm;
                                GameController.score = (bestCm*1);
                                GameController.game.playSound(GameController.soundNewRecord, 1);
                            } else {
                                raceView.start();
                                GameController.game.playSound(GameController.soundAttemptFailed, 1);
                            }
                        }
                    }
                }
                int scoreY = originY + 46;
                // Three substeps per frame make this flight faster than the two-step ones.
                posX += velX;
                posY += velY;
                velY += gravity;
                posX += velX;
                posY += velY;
                velY += gravity;
                posX += velX;
                posY += velY;
                velY += gravity;
                // The drawn height is a third of the physical height.
                avatar.setPosition(40, FixedMath.toInteger(posY)/3 + scoreY);
                // Lands when the raw FixedMath posY is above 0. The position is clamped, the fall
                // sound plays and two marks are left.
                if ((posY > 0)) {
                    phase = PHASE_RESULT;
                    posY = 0;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundFallOnFloor, 1);
                    raceView.addMark(-(travel >> 8) + FixedMath.toInteger(posX) + 85, 76);
                    raceView.addMark(-(travel >> 8) + FixedMath.toInteger(posX) + 78, 76);
                }
                break;
            case PHASE_AIM:
                player.setBarVisible(false);
                avatar.setAction(24);
                updateFall(mask);
                break;
            case PHASE_NEXT_ATTEMPT:
                player.setBarVisible(false);
                // attempts counts finished tries. Values 1 and 2 restart READY with travel, timer
                // and measurement cleared but bestCm kept; the third ends the event.
                attempts++;
                if (attempts < 3) {
                    phase = PHASE_READY;
                    travel = 0;
                    stateTimer = 0;
                    measuredCm = 0;
                    avatar.setPosition(originX + 55, originY + 50);
                    break;
                }
                phase = PHASE_GAME_OVER;
                break;
            }
            break;
        // Event 7: a timed 2000 px race with hurdles at fixed distances, jumped with the release
        // key.
        case 7:
            switch (phase) {
            case PHASE_READY:
                stepSpeed = 9;
                player.setBar(0, 0, 0, 0, 0);
                player.setBarVisible(true);
                raceView.resetPhysics();
                player.setProgress(0);
                avatar.setAction(0);
                if (stateTimer > 50) {
                    phase = PHASE_COUNTDOWN;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundGetReady, 1);
                }
                break;
            case PHASE_COUNTDOWN:
                avatar.setAction(1);
                if (stateTimer > 50) {
                    phase = PHASE_RUN;
                    stateTimer = 0;
                    resetCycle();
                    GameController.game.playSound(GameController.soundGo, 1);
                }
                break;
            case PHASE_RUN:
                avatar.tick();
                stepCycle(mask);
                travel -= (1000 - cycleLength);
                // The scaled time is stateTimer * 36 / 30; 600 frames give 720.
                int threshold = 36;
                int scoreLimit = 30;
                if (travel < -512000) {
                    // At the finish the scaled time goes into progress, score and savedTimer
                    // before RESULT.
                    player.setProgress((stateTimer*threshold/scoreLimit));
                    GameController.score = 300000 - stateTimer*threshold/scoreLimit;
                    savedTimer = (stateTimer*threshold/scoreLimit);
                    phase = PHASE_RESULT;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundNewRecord, 1);
                    break;
                }
                if ((mask & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
                    // A jump is accepted only more than 60 px after the previous one. (-travel >>
                    // 8) negates before shifting, so it can sit one below -(travel >> 8): with
                    // travel -300 it is 300 >> 8 = 1, while -(-2) = 2.
                    if (((-travel >> 8)-lastMarker) > 60) {
                        lastMarker = (-travel >> 8);
                    }
                }
                // hurdle positions: a hurdle met on the ground is knocked over and slows the runner
                for (int n = 2; n < 10; n++) {
                    // Hurdle n triggers while the distance is strictly between n*250-60 and
                    // n*250-56, that is 441..443 for n = 2. The distance rises by at most 3 px per
                    // frame (650/256 rounded up), so the window is never stepped over.
                    if (((-(travel >> 8) > (n*250-60)) && (-(travel >> 8) < (n*250-56)))) {
                        // It only hits when more than 55 px have passed since the last jump, that
                        // is, on the ground. A hurdle already flagged in raceView does not hit
                        // again.
                        if (((-travel >> 8)-lastMarker) > 55) {
                            if (raceView.getFlag(n) == 0) {
                                raceView.setFlag(n);
                                raceView.addMark(-(travel >> 8)+60, 70);
                                raceView.addMark(-(travel >> 8)+60, 80);
                                // delta is -250, so the hit adds 250 to cycleLength: 400 becomes
                                // 650 and the speed drops from 600 to 350. stepCycle then caps it
                                // at 850 on the next frame.
                                int delta = (-2500*1000/10000);
                                cycleLength = cycleLength - delta;
                                if (cycleLength < 350) {
                                    cycleLength = 350;
                                }
                                if (cycleLength > 1000) {
                                    cycleLength = 1000;
                                }
                            }
                        }
                    }
                }
                player.setProgress((stateTimer*threshold/scoreLimit));
                GameController.score = 300000 - stateTimer*threshold/scoreLimit;
                // Within 55 px of a jump the airborne action 4 is used, and paint also raises the
                // avatar 10 px over the same stretch.
                if (((-travel >> 8)-lastMarker) > 55) {
                    avatar.setAction(2);
                } else {
                    avatar.setAction(4);
                }
                break;
            case PHASE_RESULT:
                player.setBarVisible(false);
                avatar.setAction(3);
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                }
                break;
            }
            break;
        // Event 9: run, press to change the direction, pivot through AIM and rise over the bar,
        // over three attempts.
        case 9:
            switch (phase) {
            case PHASE_READY:
                gravity = 300;
                stepSpeed = 9;
                player.setBar(0, 0, 0, 0, 0);
                player.setBarVisible(false);
                raceView.clearFlags();
                raceView.setDrop(bestCm);
                player.setProgress((bestCm*4));
                avatar.setPosition(originX + 15, originY + 50);
                velX = 65536;
                velY = -16384;
                posX = 0;
                posY = -FixedMath.fromInteger(16);
                // swayY and bonusFlag are cleared for each attempt, so the view starts level and
                // the press must be made again.
                swayY = 0;
                bonusFlag = 0;
                avatar.setAction(30);
                if (stateTimer > 100) {
                    phase = PHASE_COUNTDOWN;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundGetReady, 1);
                }
                break;
            case PHASE_COUNTDOWN:
                if (stateTimer > 50) {
                    phase = PHASE_RUN;
                    stateTimer = 0;
                    resetCycle();
                    GameController.game.playSound(GameController.soundGo, 1);
                }
                break;
            case PHASE_RUN:
                avatar.setAction(29);
                avatar.tick();
                player.setBarVisible(true);
                stepCycle(mask);
                travel -= (1000 - cycleLength);
                // The run limit is 96256 (376 px). With the key already pressed the run goes to
                // AIM with fallTimer 15; there is no break, so the block below still runs this
                // frame.
                if ((travel < -96256)) {
                    if (bonusFlag == 1) {
                        phase = PHASE_AIM;
                        fallTimer = 15;
                    } else {
                        savedTimer = stateTimer;
                        phase = PHASE_NO_SHOOT;
                        stateTimer = 0;
                        break;
                    }
                }
                if ((mask & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
                    bonusFlag = 1;
                }
                // From -16384, velY gains 4096 per frame and reaches 16384 after 8 frames. After
                // that it is capped, and cycleLength rises by 1 per frame up to 850, slowing the
                // run. drawDirection draws this changing velocity.
                if (bonusFlag == 1) {
                    velY += 4096;
                    if (velY > 16384) {
                        velY = 16384;
                        cycleLength++;
                        if (cycleLength > 850) {
                            cycleLength = 850;
                        }
                    }
                }
                break;
            case PHASE_RESULT:
                player.setBarVisible(false);
                if (stateTimer > 50) {
                    if (bestCm == measuredCm) {
                        player.setProgress((bestCm*4));
                        avatar.setAction(3);
                    }
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_NEXT_ATTEMPT;
                    }
                    break;
                }
                avatar.setAction(36);
                break;
            case PHASE_NO_SHOOT:
                player.setBarVisible(false);
                avatar.setAction(30);
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_NEXT_ATTEMPT;
                    }
                }
                break;
            case PHASE_FLIGHT:
                if ((velY >> 14) < -1) {
                    avatar.setAction(33);
                } else if ((velY >> 14) < 1) {
                    avatar.setAction(34);
                } else {
                    avatar.setAction(35);
                }
                // Lowering fallTimer in flight turns the line that drawTrail draws.
                if (fallTimer > 0) {
                    fallTimer--;
                }
                // swayY is only ever lowered, to (62 - height) << 8, so the view settles at the
                // highest point reached.
                if (-FixedMath.toInteger(posY) + 62 < (swayY >> 8)) {
                    swayY = ((-FixedMath.toInteger(posY) + 62) << 8);
                }
                // The bar test adds back xShift from release. The height is 36 - posY pixels, so
                // landing level (36) counts as 0, and scores are 4 times the height.
                if ((((travel >> 8) - FixedMath.toInteger(posX))+xShift) < -408) {
                    if (measuredCm == 0) {
                        measuredCm = 36 - FixedMath.toInteger(posY);
                        if (measuredCm != bestCm) {
                            if (measuredCm > bestCm) {
                                bestCm = measuredCm;
                                GameController.score = (bestCm*4);
                                GameController.game.playSound(GameController.soundNewRecord, 1);
                            } else {
                                raceView.start();
                                GameController.game.playSound(GameController.soundAttemptFailed, 1);
                            }
                        }
                    }
                }
                int scoreY = originY + 16;
                posX += velX;
                posY += velY;
                velY += gravity;
                posX += velX;
                posY += velY;
                velY += gravity;
                // The avatar x subtracts xShift and its y includes swayY, matching where
                // updateThrow placed it at release.
                avatar.setPosition(50 - xShift, FixedMath.toInteger(posY) + (swayY >> 8) + scoreY);
                // Lands below 36 px, the same level that measures as height 0.
                if (FixedMath.toInteger(posY) > 36) {
                    phase = PHASE_RESULT;
                    posY = 0;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundFallOnFloor, 1);
                    raceView.addMark(-(travel >> 8) + FixedMath.toInteger(posX) + 85 - xShift, 76);
                    raceView.addMark(-(travel >> 8) + FixedMath.toInteger(posX) + 78 - xShift, 76);
                }
                break;
            case PHASE_AIM:
                player.setBarVisible(false);
                // The pose changes once the aim counter reaches 30. updateThrow runs both the
                // pivot and the release.
                if (fallTimer < 30) {
                    avatar.setAction(31);
                } else {
                    avatar.setAction(32);
                }
                updateThrow(mask);
                break;
            case PHASE_NEXT_ATTEMPT:
                player.setBarVisible(false);
                attempts++;
                if (attempts < 3) {
                    phase = PHASE_READY;
                    travel = 0;
                    stateTimer = 0;
                    measuredCm = 0;
                    avatar.setPosition(originX + 55, originY + 50);
                    break;
                }
                phase = PHASE_GAME_OVER;
                break;
            }
            break;
        // Event 10: run, aim and a flight drawn with a velocity arrow; the landing length is shown
        // in tenths.
        case 10:
            switch (phase) {
            case PHASE_READY:
                gravity = 300;
                // The ground line in drawAngle stays hidden until the flight starts.
                shadowHidden = 1;
                stepSpeed = 9;
                player.setBar(0, 0, 0, 0, 0);
                player.setBarVisible(true);
                velX = 65536;
                velY = -16384;
                player.setProgress(0);
                posX = 0;
                posY = -FixedMath.fromInteger(16);
                raceView.setDrop(bestCm);
                avatar.setAction(5);
                if (stateTimer > 50) {
                    phase = PHASE_COUNTDOWN;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundGetReady, 1);
                }
                break;
            case PHASE_COUNTDOWN:
                if (stateTimer > 50) {
                    phase = PHASE_RUN;
                    stateTimer = 0;
                    resetCycle();
                    GameController.game.playSound(GameController.soundGo, 1);
                }
                break;
            case PHASE_RUN:
                avatar.setAction(6);
                avatar.tick();
                stepCycle(mask);
                travel -= (1000 - cycleLength);
                if ((travel < -102400)) {
                    savedTimer = stateTimer;
                    phase = PHASE_NO_SHOOT;
                    stateTimer = 0;
                    GameController.game.playSound(GameController.soundAttemptFailed, 1);
                    break;
                }
                if ((mask & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
                    phase = PHASE_AIM;
                    fallTimer = 0;
                }
                break;
            case PHASE_RESULT:
                player.setBarVisible(false);
                avatar.setAction(3);
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                }
                break;
            case PHASE_NO_SHOOT:
                shadowHidden = 1;
                player.setBarVisible(false);
                avatar.setAction(5);
                if (stateTimer > 50) {
                    if ((mask & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                        phase = PHASE_GAME_OVER;
                    }
                }
                break;
            case PHASE_FLIGHT:
                avatar.setAction(8);
                shadowHidden = 0;
                posX += velX;
                posY += velY;
                velY += gravity;
                posX += velX;
                posY += velY;
                velY += gravity;
                avatar.setPosition(originX + 55 - FixedMath.toInteger(posX), originY + 50);
                int length = FixedMath.toInteger(posX) + (-(travel >> 8)) -400;
                if (length>0)
                {
                    player.setProgress(length);
                    GameController.score = length;
                    }
                // Lands past 20 px, with posY clamped there. When this length is below bestCm,
                // bestCm takes it and is shown again with setDrop.
                if (posY > FixedMath.fromInteger(20)) {
                    if (bestCm > length) {
                        bestCm = length;
                        raceView.setDrop(bestCm);
                    }
                    phase=PHASE_RESULT;
                    stateTimer=0;
                    posY = FixedMath.fromInteger(20);
                    GameController.game.playSound(GameController.soundNewRecord, 1);
                    raceView.addMark(-(travel >> 8)+FixedMath.toInteger(posX)+90, 88);
                    }
                break;
            case PHASE_AIM:
                player.setBarVisible(false);
                avatar.setAction(7);
                updateFall(mask);
                break;
            }
            break;
        }
        // Runs once per unpaused frame for every event, after the phase logic.
        raceView.advance();
        stateTimer++;
        return 3;
    }
    /**
     * Draws the scene, avatar and phase texts for the current event. Offsets set here after
     * raceView.paint take effect on the next frame's scene draw. For event 9 it also sets
     * lowerFlag, which update never touches.
     */
    public final void paint(Graphics g) {
        // Two text rows 20 px apart around the screen middle.
        int midY = GameCanvas.screenHeight / 2 - 10;
        int midYB = GameCanvas.screenHeight / 2 + 10;
        switch (GameController.event) {
        case 2:
        case 6:
        case 11:
            // Races set the offset before raceView.paint, so the scroll is current in the same
            // frame.
            raceView.setOffset(travel >> 8, 0);
            raceView.paint(g);
            avatar.paint(g);
            switch (phase) {
            case PHASE_READY:
                GameController.font.drawText(g, GameController.texts[38], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_COUNTDOWN:
                GameController.font.drawText(g, GameController.texts[39], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_RUN:
                if (stateTimer < 50) {
                    GameController.font.drawText(g, GameController.texts[40], GameCanvas.screenWidth / 2, midY, true);
                }
                break;
            case PHASE_RESULT:
                // 300000 - score gives back the scaled time that RUN stored.
                GameController.font.drawText(g, GameController.texts[41]+HighScoreScreen.formatTime(300000 - GameController.score), GameCanvas.screenWidth / 2, midY, true);
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            player.draw(g);
            break;
        case 3:
            raceView.paint(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (phase == PHASE_FLIGHT) {
                // The shadow frame is the height divided by 8, clamped to 0..3: a body 20 px up
                // uses frame 2. The minus is applied before the shift.
                int shadow = -FixedMath.toInteger(posY) >> 3;
                if (shadow > 3) {
                    shadow = 3;
                }
                if (shadow < 0) {
                    shadow = 0;
                }
                if (GameController.event == 4) {
                    shadow = shadow >> 1;
                    shadow = shadow + 2;
                }
                shadowImage.drawFrame(g, shadow, 51, originY + 83);
            }
            avatar.paint(g);
            switch (phase) {
            case PHASE_READY:
                GameController.font.drawText(g, GameController.texts[38], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_COUNTDOWN:
                GameController.font.drawText(g, GameController.texts[39], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_RUN:
                // Set after raceView.paint, so the scene uses this scroll on the next frame.
                raceView.setOffset(travel >> 8, 0);
                if (stateTimer < 50) {
                    GameController.font.drawText(g, GameController.texts[40], GameCanvas.screenWidth / 2, midY, true);
                }
                break;
            case PHASE_RESULT:
                // score here is four times the length, shown with formatHundredths.
                int length = GameController.score;
                GameController.font.drawText(g, GameController.texts[42], GameCanvas.screenWidth / 2, midY+3, true);
                GameController.font.drawText(g, ""+HighScoreScreen.formatHundredths(length), GameCanvas.screenWidth / 2, midYB+3, true);
                // The view follows the body by subtracting its horizontal distance from the run
                // scroll.
                raceView.setOffset((travel >> 8)-FixedMath.toInteger(posX), 0);
                break;
            case PHASE_NO_SHOOT:
                GameController.font.drawText(g, GameController.texts[43], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_FLIGHT:
                raceView.setOffset((travel >> 8)-FixedMath.toInteger(posX), 0);
                break;
            case PHASE_AIM:
                drawAimLine(g);
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            player.draw(g);
            break;
        case 4:
        case 8:
            raceView.paint(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            avatar.paint(g);
            switch (phase) {
            case PHASE_READY:
                raceView.setOffset(travel >> 8, 0);
                GameController.font.drawText(g, GameController.texts[38], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_COUNTDOWN:
                GameController.font.drawText(g, GameController.texts[39], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_RUN:
                raceView.setOffset(travel >> 8, 0);
                if (stateTimer < 50) {
                    GameController.font.drawText(g, GameController.texts[40], GameCanvas.screenWidth / 2, midY, true);
                }
                break;
            case PHASE_RESULT:
                // The length is computed again from the final posX and travel, not read from
                // score. The same rule keeps the value 0 or more while it was shown as positive.
                int length = FixedMath.toInteger(posX) + (-(travel >> 8)) - 400;
                drawBall(g);
                GameController.font.drawText(g, GameController.texts[42], GameCanvas.screenWidth / 2, midY, true);
                GameController.font.drawText(g, ""+HighScoreScreen.formatTenths(length), GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_NO_SHOOT:
                GameController.font.drawText(g, GameController.texts[43], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_FLIGHT:
                raceView.setOffset((travel >> 8)-FixedMath.toInteger(posX), 0);
                drawBall(g);
                break;
            case PHASE_AIM:
                drawAimLine(g);
                break;
            case PHASE_GAME_OVER:
                // After a real throw the ball stays on screen at game over; NO_SHOOT hid it.
                if (shadowHidden == 0) {
                    drawBall(g);
                }
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            player.draw(g);
            break;
        case 5:
            raceView.paint(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            avatar.paint(g);
            // Poles are drawn after the avatar, so they appear over it.
            raceView.paintPoles(g);
            switch (phase) {
            case PHASE_READY:
                raceView.setOffset(travel >> 8, 0);
                // Shows a different heading for each of the three attempts, with texts[38] below.
                if (attempts == 0) {
                    GameController.font.drawText(g, GameController.texts[44], GameCanvas.screenWidth / 2, midY, true);
                }
                if (attempts == 1) {
                    GameController.font.drawText(g, GameController.texts[45], GameCanvas.screenWidth / 2, midY, true);
                }
                if (attempts == 2) {
                    GameController.font.drawText(g, GameController.texts[46], GameCanvas.screenWidth / 2, midY, true);
                }
                GameController.font.drawText(g, GameController.texts[38], GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_COUNTDOWN:
                GameController.font.drawText(g, GameController.texts[39], GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_RUN:
                raceView.setOffset(travel >> 8, 0);
                if (stateTimer < 50) {
                    GameController.font.drawText(g, GameController.texts[40], GameCanvas.screenWidth / 2, midY, true);
                }
                break;
            case PHASE_RESULT:
                // measuredCm 0 means the body never reached the bar test, and texts[47] is shown
                // instead of a height.
                int length = measuredCm;
                if (length == 0) {
                    GameController.font.drawText(g, GameController.texts[47], GameCanvas.screenWidth / 2, midY, true);
                    break;
                }
                length = measuredCm;
                GameController.font.drawText(g, GameController.texts[135], GameCanvas.screenWidth / 2, midY, true);
                GameController.font.drawText(g, ""+(measuredCm*1)+"cm", GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_NO_SHOOT:
                GameController.font.drawText(g, GameController.texts[43], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_FLIGHT:
                raceView.setOffset((travel >> 8)-FixedMath.toInteger(posX), 0);
                break;
            case PHASE_AIM:
                drawAimLine(g);
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            player.draw(g);
            break;
        case 7:
            raceView.setOffset(travel >> 8, 0);
            raceView.paint(g);
            int avatarY = originY + 50;
            // Uses the same 55 px window as update: right after a jump the avatar is drawn 10 px
            // higher.
            if ((-travel >> 8)-lastMarker < 55) {
                avatarY = avatarY - 10;
            }
            avatar.setPosition(originX + 55, avatarY);
            avatar.paint(g);
            switch (phase) {
            case PHASE_READY:
                GameController.font.drawText(g, GameController.texts[38], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_COUNTDOWN:
                GameController.font.drawText(g, GameController.texts[39], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_RUN:
                if (stateTimer < 50) {
                    GameController.font.drawText(g, GameController.texts[40], GameCanvas.screenWidth / 2, midY, true);
                }
                break;
            case PHASE_RESULT:
                GameController.font.drawText(g, GameController.texts[41]+HighScoreScreen.formatTime(300000 - GameController.score), GameCanvas.screenWidth / 2, midY, true);
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            player.draw(g);
            break;
        case 9:
            raceView.paint(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            switch (phase) {
            case PHASE_READY:
                // lowerFlag moves the direction and trail drawings 6 px down in READY and
                // NO_SHOOT; RUN sets it back to 0.
                lowerFlag = 1;
                drawDirection(g);
                raceView.setOffset(travel >> 8, swayY >> 8);
                break;
            case PHASE_COUNTDOWN:
                drawDirection(g);
                GameController.font.drawText(g, GameController.texts[39], GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_RUN:
                lowerFlag = 0;
                drawDirection(g);
                raceView.setOffset(travel >> 8, swayY >> 8);
                if (stateTimer < 50) {
                    GameController.font.drawText(g, GameController.texts[40], GameCanvas.screenWidth / 2, midY, true);
                }
                break;
            case PHASE_RESULT:
                drawTrail(g);
                break;
            case PHASE_NO_SHOOT:
                lowerFlag = 1;
                drawDirection(g);
                break;
            case PHASE_FLIGHT:
                raceView.setOffset(travel >> 8, swayY >> 8);
                drawTrail(g);
                // Only this second offset reaches the next raceView.paint. drawTrail reads posX
                // directly and not the view offset.
                raceView.setOffset((travel >> 8)-FixedMath.toInteger(posX), swayY >> 8);
                break;
            case PHASE_AIM:
                raceView.setOffset(travel >> 8, swayY >> 8);
                drawShaft(g);
                break;
            case PHASE_GAME_OVER:
                drawTrail(g);
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            avatar.paint(g);
            raceView.paintPoles(g);
            switch (phase) {
            case PHASE_READY:
                if (attempts == 0) {
                    GameController.font.drawText(g, GameController.texts[44], GameCanvas.screenWidth / 2, midY, true);
                }
                if (attempts == 1) {
                    GameController.font.drawText(g, GameController.texts[45], GameCanvas.screenWidth / 2, midY, true);
                }
                if (attempts == 2) {
                    GameController.font.drawText(g, GameController.texts[46], GameCanvas.screenWidth / 2, midY, true);
                }
                GameController.font.drawText(g, GameController.texts[38], GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_RESULT:
                int length = measuredCm;
                if (length == 0) {
                    GameController.font.drawText(g, GameController.texts[47], GameCanvas.screenWidth / 2, midY, true);
                    break;
                }
                length = measuredCm;
                GameController.font.drawText(g, GameController.texts[135], GameCanvas.screenWidth / 2, midY, true);
                // Shows four times the measured height, followed by texts[16].
                GameController.font.drawText(g, ""+(measuredCm*4)+GameController.texts[16], GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_NO_SHOOT:
                GameController.font.drawText(g, GameController.texts[43], GameCanvas.screenWidth / 2, midY, true);
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            player.draw(g);
            break;
        case 10:
            raceView.paint(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            avatar.paint(g);
            // The velocity arrow and its ground line are drawn in every phase of event 10.
            drawAngle(g);
            switch (phase) {
            case PHASE_READY:
                GameController.font.drawText(g, GameController.texts[38], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_COUNTDOWN:
                GameController.font.drawText(g, GameController.texts[39], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_RUN:
                raceView.setOffset(travel >> 8, 0);
                if (stateTimer < 50) {
                    GameController.font.drawText(g, GameController.texts[40], GameCanvas.screenWidth / 2, midY, true);
                }
                break;
            case PHASE_RESULT:
                int length = FixedMath.toInteger(posX) + (-(travel >> 8)) - 400;
                GameController.font.drawText(g, GameController.texts[42], GameCanvas.screenWidth / 2, midY, true);
                GameController.font.drawText(g, ""+HighScoreScreen.formatTenths(length), GameCanvas.screenWidth / 2, midYB, true);
                break;
            case PHASE_NO_SHOOT:
                GameController.font.drawText(g, GameController.texts[43], GameCanvas.screenWidth / 2, midY, true);
                break;
            case PHASE_FLIGHT:
                raceView.setOffset((travel >> 8)-FixedMath.toInteger(posX), 0);
                break;
            case PHASE_AIM:
                drawAimLine(g);
                break;
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            player.draw(g);
            break;
        }
        // Practice mode stays on game over and shows texts[48] over the scene.
        if ((phase == PHASE_GAME_OVER) && (GameController.practice == 1)) {
            GameController.font.drawText(g, GameController.texts[48], GameCanvas.screenWidth / 2, midY, true);
        }
        // A black 60 by 20 box behind the pause text, at the screen middle.
        if (paused == 1) {
            g.setColor(0);
            g.fillRect(GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2, 60, 20);
            GameController.font.drawText(g, GameController.texts[49], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 5, true);
        }
    }
    /**
     * Starts the rhythm at its slowest cycle, with the position at 0.
     */
    private void resetCycle() {
        cycleLength = 1000;
        rawScore = 0;
        cyclePos = 0;
        adjustingFlag = 0;
    }
    /**
     * Runs the rhythm meter for one frame. A press ends the cycle early and changes cycleLength by
     * how near it fell to the middle of the cycle, while a cycle that runs out with no press
     * lengthens it by a quarter. The bar first gets the state from before this frame.
     */
    private void stepCycle(int keys) {
        int moved = 0;
        // lastDelta still holds the previous frame's change here and then returns to -1, so a
        // change shows for exactly one frame.
        player.setBar(cycleLength, cyclePos, lastDelta, 1000, lastDelta);
        lastDelta = -1;
        if (adjustingFlag == 0) {
            if ((keys & (0x4000 | 0x20)) == (0x4000 | 0x20)) {
                moved = 1;
                // the closer the press is to the middle of the cycle, the bigger the speed gain
                int pos = cyclePos;
                // Folds the second half onto the first: with cycleLength 800, a press at 500
                // counts as 300.
                if (pos > cycleLength/2) {
                    pos = (cycleLength/2)+(cycleLength/2-pos);
                }
                // Maps 0..half to -2500..850. With cycleLength 800: a press at 400 gives 850 and
                // delta 85, so the cycle drops to 715; a press at 300 gives 12 and delta 1; a
                // press at 0 gives -2500 and delta -250.
                int angle = (pos*3350/(cycleLength/2))-2500;
                if (angle > 850) {
                    angle = 850;
                }
                if (angle < -2500) {
                    angle = -2500;
                }
                int delta = (angle*1000/10000);
                cycleLength = cycleLength - delta;
                if (cycleLength < 350) {
                    cycleLength = 350;
                }
                if (cycleLength > 1000) {
                    cycleLength = 1000;
                }
                adjustingFlag = 1;
                lastDelta = delta;
                // The press starts a new cycle, and moved keeps cyclePos at 0 for this frame.
                cyclePos = 0;
                adjustingFlag = 0;
            }
        }
        if (moved == 0) {
            cyclePos += stepSpeed;
        }
        if (cyclePos > cycleLength) {
            // a missed cycle slows the runner down
            cyclePos = cyclePos - cycleLength;
            if (adjustingFlag == 0) {
                int delta = (-2500*cycleLength/10000);
                cycleLength = cycleLength - delta;
                lastDelta = delta;
                if (cycleLength < 350) {
                    cycleLength = 350;
                }
                if (cycleLength > 1000) {
                    cycleLength = 1000;
                }
            }
            adjustingFlag = 0;
        }
        // The final cap means that after any call the speed 1000 - cycleLength is at least 150.
        if (cycleLength > 850) {
            cycleLength = 850;
        }
    }
    /**
     * In AIM, releases on the key or once the counter passes 90. On the release frame it builds
     * the launch velocity from the aim angle and the run speed and then applies each event's
     * scaling.
     */
    private void updateFall(int keys) {
        if ((keys & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
            phase = PHASE_FLIGHT;
        }
        fallTimer++;
        if (fallTimer > 90) {
            phase = PHASE_FLIGHT;
        }
        if (phase == PHASE_FLIGHT) {
            // Two sine values 64 apart in the argument, taken at the same aim argument fallTimer
            // >> 1, give the horizontal and vertical parts.
            velX = FixedMath.sin((fallTimer >> 1)+64);
            velY = -FixedMath.sin((fallTimer >> 1));
            // The speed factor is (1000 - cycleLength + 250) / 8: 50 at cycleLength 850 and 112 at
            // 350, so the fastest run throws about 2.2 times as hard.
            velX = FixedMath.multiply(velX, (1000 - cycleLength + 250)/8);
            velY = FixedMath.multiply(velY, (1000 - cycleLength + 250)/8);
            velX = velX << 10;
            velY = velY << 10;
            posX = 0;
            // Event 3 launches from height 0 with two thirds of the horizontal and half of the
            // vertical speed.
            if (GameController.event == 3) {
                posY = -FixedMath.fromInteger(0);
                velX = velX*2;
                velX = velX/3;
                velY = velY >> 1;
            }
            if (GameController.event == 4) {
                velX = velX*2;
                velX = velX/3;
                velY = velY >> 1;
            }
            // Event 10 gets one and a half times the horizontal speed and launches from 16 px up.
            if (GameController.event == 10) {
                velX = velX*3;
                velX = velX/2;
                posY = -FixedMath.fromInteger(16);
            }
            if (GameController.event == 5) {
                // Event 5 keeps an eighth of the horizontal speed and all of the vertical speed.
                velX = velX >> 3;
            }
            if (GameController.event == 8) {
                // Gravity drops most when released at counter 48: spread = 80 - |fallTimer - 48| *
                // 4, so 48 gives gravity 220, 58 gives 260, and 28 or below, or 68 or above, gives
                // 300.
                int delta = fallTimer;
                delta -= 48;
                int spread = 80-(delta < 0?-delta:delta)*4;
                if (spread < 0) {
                    spread = 0;
                }
                if (spread > 80) {
                    spread = 80;
                }
                gravity = 300 - spread;
            }
        }
    }
    /**
     * Event 9's aim. Each frame the avatar is placed on a small circle around a pivot, following
     * the counter, and swayY tracks it. Release comes on the key or after the counter passes 120.
     */
    private void updateThrow(int keys) {
        if ((keys & (0x4000 | 0x400)) == (0x4000 | 0x400)) {
            phase = PHASE_FLIGHT;
        }
        fallTimer++;
        if (fallTimer > 120) {
            phase = PHASE_FLIGHT;
        }
        if (phase == PHASE_FLIGHT) {
            // The horizontal sample is shifted 32 back, unlike updateFall's 64.
            velX = FixedMath.sin((fallTimer >> 1)+64-32);
            velY = -FixedMath.sin((fallTimer >> 1));
            velX = FixedMath.multiply(velX, (1000 - cycleLength + 250)/8);
            velY = FixedMath.multiply(velY, (1000 - cycleLength + 250)/8);
            // The scaled result is shifted left by 9, one less than updateFall's 10.
            velX = velX << 9;
            velY = velY << 9;
            posX = 0;
            // Rotates the launch vector: (vx, vy) becomes (-vy, -vx). The new vx is then halved,
            // and both parts are multiplied by 5/4.
            int swap = velX;
            velX = velY;
            velY = swap;
            velX = -velX;
            velY = -velY;
            velX = velX >> 1;
            velX = velX*5;
            velY = velY*5;
            velX = velX/4;
            velY = velY/4;
        }
        // px and py are the pivot offsets in pixels, 5 times each sine shifted right by 12.
        // drawShaft and drawTrail use the same formula, so the line ends at the avatar.
        int px = FixedMath.sin((fallTimer >> 1)+64);
        int py = -FixedMath.sin((fallTimer >> 1));
        px = px*5;
        py = py*5;
        px = px >> 12;
        py = py >> 12;
        int scoreY = originY + 62-40;
        // posY keeps this pivot height at release and becomes the flight's starting height.
        posX = FixedMath.fromInteger(71 - px);
        posY = FixedMath.fromInteger(62 + py);
        avatar.setPosition(FixedMath.toInteger(posX), FixedMath.toInteger(posY) + (swayY >> 8) + scoreY);
        // swayY follows py after the avatar is placed, so the view height lags one frame behind.
        swayY = -(py << 8);
        // On release posX restarts at 0, and xShift keeps the pivot's horizontal offset for the
        // flight and the bar test.
        if (phase == PHASE_FLIGHT) {
            posX = 0;
            xShift = px;
        }
    }
    /**
     * Draws the line from the fixed point (91, originY + 89) to the avatar, using the pivot
     * offsets from updateThrow. A black line is drawn with a yellow line one pixel above it.
     */
    private void drawShaft(Graphics g) {
        int px = FixedMath.sin((fallTimer >> 1)+64);
        int py = -FixedMath.sin((fallTimer >> 1));
        px = px*5;
        py = py*5;
        px = px >> 12;
        py = py >> 12;
        int scoreY = originY + 89;
        g.setColor(0, 0, 0);
        g.drawLine(91, scoreY + (swayY >> 8), 91 - px, scoreY + py + (swayY >> 8));
        g.setColor(255, 255, 0);
        g.drawLine(91, scoreY - 1 + (swayY >> 8), 91 - px, scoreY + py - 1 + (swayY >> 8));
    }
    /**
     * Same line as drawShaft, moved left by the flight distance and 6 px down when lowerFlag is 1.
     * In flight the counter falls, which turns it.
     */
    private void drawTrail(Graphics g) {
        int px = FixedMath.sin((fallTimer >> 1)+64);
        int py = -FixedMath.sin((fallTimer >> 1));
        px = px*5;
        py = py*5;
        px = px >> 12;
        py = py >> 12;
        int scoreY = originY + 89;
        if (lowerFlag == 1) {
            scoreY += 6;
        }
        g.setColor(0, 0, 0);
        g.drawLine(91 - FixedMath.toInteger(posX), scoreY + (swayY >> 8), 91 - px - FixedMath.toInteger(posX), scoreY + py + (swayY >> 8));
        g.setColor(255, 255, 0);
        g.drawLine(91 - FixedMath.toInteger(posX), scoreY - 1 + (swayY >> 8), 91 - px - FixedMath.toInteger(posX), scoreY + py - 1 + (swayY >> 8));
    }
    /**
     * Event 10's velocity arrow at x 74. The velocity is scaled down, set to a length of about 64
     * px, and drawn in thirds: white, red, white, each with a black line below.
     */
    private void drawAngle(Graphics g) {
        int scoreX = 74;
        int scoreY = originY + 77 - 7;
        int px = velX;
        int py = velY;
        px = px >> 11;
        py = py >> 11;
        // The length of the vector reduced by 11 bits. Zero is replaced with 1 before dividing; at
        // launch (32, -8) it is about 33.
        int len =FixedMath.toInteger(FixedMath.sqrt(FixedMath.fromInteger((px*px+py*py))));
        px = px*32;
        py = py*32;
        if (len == 0) {
            len = 1;
        }
        px = px/len;
        py = py/len;
        px = px << 1;
        py = py << 1;
        int ax = px/3;
        int ay = py/3;
        int bx = (px*2)/3;
        int by = (py*2)/3;
        g.setColor(0, 0, 0);
        g.drawLine(scoreX, FixedMath.toInteger(posY) + scoreY, scoreX - ax, FixedMath.toInteger(posY) + scoreY - ay);
        g.setColor(255, 255, 255);
        g.drawLine(scoreX, FixedMath.toInteger(posY) + scoreY - 1, scoreX - ax, FixedMath.toInteger(posY) + scoreY - ay - 1);
        g.setColor(0, 0, 0);
        g.drawLine(scoreX - ax, FixedMath.toInteger(posY) + scoreY - ay, scoreX - bx, FixedMath.toInteger(posY) + scoreY - by);
        g.setColor(255, 0, 0);
        g.drawLine(scoreX - ax, FixedMath.toInteger(posY) + scoreY - 1 - ay, scoreX - bx, FixedMath.toInteger(posY) + scoreY - by - 1);
        g.setColor(0, 0, 0);
        g.drawLine(scoreX - bx, FixedMath.toInteger(posY) + scoreY - by, scoreX - px, FixedMath.toInteger(posY) + scoreY - py);
        g.setColor(255, 255, 255);
        g.drawLine(scoreX - bx, FixedMath.toInteger(posY) + scoreY - 1 - by, scoreX - px, FixedMath.toInteger(posY) + scoreY - py - 1);
        // The ground line's width falls by 1 for every 2 px of height: at 16 px up it is 52 wide,
        // centred at x 44. It is hidden from 120 px up or while shadowHidden is 1.
        int shadow = 60-(-FixedMath.toInteger(posY) >> 1);
        if (shadow > 60) {
            shadow = 60;
        }
        if ((shadowHidden == 0) && (shadow > 0)) {
            g.setColor(20, 64, 10);
            g.drawLine((scoreX - 30) + shadow/2, scoreY+20, scoreX - shadow/2 - 30, scoreY+20);
        }
    }
    /**
     * Event 9's direction arrow at x 26: the velocity is set to a length of about 64 px forward,
     * with a quarter-length tail behind. A black line is drawn with a yellow line one pixel above
     * it.
     */
    private void drawDirection(Graphics g) {
        int px = velX;
        int py = velY;
        px = px >> 11;
        py = py >> 11;
        int len = FixedMath.toInteger(FixedMath.sqrt(FixedMath.fromInteger((px*px+py*py))));
        px = px*64;
        py = py*64;
        px = px/len;
        py = py/len;
        int scoreY = originY + 84;
        if (lowerFlag == 1) {
            scoreY += 6;
        }
        g.setColor(0, 0, 0);
        g.drawLine(26, FixedMath.toInteger(posY) + scoreY, 26 + px, FixedMath.toInteger(posY) + scoreY + py);
        g.drawLine(26, FixedMath.toInteger(posY) + scoreY, 26 - (px >> 2), FixedMath.toInteger(posY) + scoreY - (py >> 2));
        g.setColor(255, 255, 0);
        g.drawLine(26, FixedMath.toInteger(posY) + scoreY - 1, 26 + px, FixedMath.toInteger(posY) + scoreY + py - 1);
        g.drawLine(26, FixedMath.toInteger(posY) + scoreY - 1, 26 - (px >> 2), FixedMath.toInteger(posY) + scoreY - (py >> 2) - 1);
    }
    /**
     * Draws the ball for events 4 and 8 at x 50, frame 1 for event 8, with a shadow on the ground
     * 12 px below the base line.
     */
    private void drawBall(Graphics g) {
        int frame = 0;
        if (GameController.event == 8) {
            frame = 1;
        }
        if (GameController.event == 4) {
            frame = 0;
        }
        int px = 50;
        int py = originY + 77;
        // The shadow frame is the height divided by 32, clamped to 0..3. For event 4 it is halved
        // and offset into 2..3: 40 px up gives 1, then 0 + 2 = 2.
        int shadow = -FixedMath.toInteger(posY) >> 5;
        if (shadow > 3) {
            shadow = 3;
        }
        if (shadow < 0) {
            shadow = 0;
        }
        if (GameController.event == 4) {
            shadow = shadow >> 1;
            shadow = shadow + 2;
        }
        shadowImage.drawFrame(g, shadow, px-2, py+12);
        ballImage.drawFrame(g, frame, px, FixedMath.toInteger(posY) + py);
    }
    /**
     * Draws the angle sprite and a red line from (60, originY + 90) in the current aim direction.
     * The sines are shifted right by 11 to set the line's length.
     */
    private void drawAimLine(Graphics g) {
        int px = 60;
        int py = originY + 90;
        int ax = FixedMath.sin((fallTimer >> 1)+64);
        int ay = -FixedMath.sin((fallTimer >> 1));
        ax = ax >> 11;
        ay = ay >> 11;
        angleImage.drawFrame(g, 0, px, py-30);
        g.setColor(255, 0, 0);
        g.drawLine(px, py, px + ax, py + ay);
    }
}
