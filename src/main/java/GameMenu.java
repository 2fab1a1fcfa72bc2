/*
 * Runs the front-end menus as a state machine. update() reads one key event per call from the
 * canvas and moves between the states held in state: the main list, play list, player-count list,
 * event icon grid, high scores, two scrolling text pages, player and name setup, and the sound
 * toggle. It returns 2 when no hand-off is needed, or 4 or 5 to leave the menus, and paint() draws
 * whichever state is current. The three list states share one MenuList, which is re-initialised
 * with a different string array on each switch. The fields selected, page and cursor are reused by
 * several states and reset when a state is entered, and choices reach the rest of the game through
 * GameController statics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameMenu implements Screen {

    private GameCanvas canvas;

    /**
     * The entries are copied once at class initialisation, so GameController.texts must already be
     * filled when this class is first used. Order matters because MenuList reports a position, and
     * update() maps position 0 to the play list, 1 to high scores, 2 to the sound toggle, 3 and 4
     * to the two text pages, and 5 to exiting the MIDlet.
     */
    private static final String[] mainMenu = {
        GameController.texts[51], GameController.texts[52],
        GameController.texts[53], GameController.texts[54],
        GameController.texts[55], GameController.texts[56]
    };
    /**
     * Position 0 opens the event icon grid in practice mode, and position 1 opens the player-count
     * list.
     */
    private static final String[] playMenu = {
        GameController.texts[57], GameController.texts[58]
    };
    /**
     * Choosing position n (0 to 3) sets GameController.lastPlayer to n, so players 0..n take part
     * and at most four are allowed.
     */
    private static final String[] nameMenu = {
        GameController.texts[59], GameController.texts[60],
        GameController.texts[61], GameController.texts[62]
    };

    /**
     * Drawn in state 3, one line every 12 px; paging moves the block 40 px per step, over pages 0
     * to 9.
     */
    private static final String[] aboutLines = {
        GameController.texts[145], GameController.texts[146], GameController.texts[147], GameController.texts[148], GameController.texts[149],
        GameController.texts[150], GameController.texts[151], GameController.texts[152], GameController.texts[153], GameController.texts[154],
        GameController.texts[155], GameController.texts[156], GameController.texts[157], GameController.texts[158], GameController.texts[159],
        GameController.texts[160], GameController.texts[161], GameController.texts[162], GameController.texts[163], GameController.texts[164],
        GameController.texts[165], GameController.texts[166], GameController.texts[167], GameController.texts[168], GameController.texts[169],
        GameController.texts[170], GameController.texts[171], GameController.texts[172], GameController.texts[173], GameController.texts[174],
        GameController.texts[175], GameController.texts[176], GameController.texts[177], GameController.texts[178], GameController.texts[179],
        GameController.texts[180]
    };
    /**
     * Drawn in state 4 in the same way as aboutLines, over pages 0 to 7.
     */
    private static final String[] helpLines = {
        GameController.texts[180], GameController.texts[181], GameController.texts[182], GameController.texts[183], GameController.texts[184],
        GameController.texts[185], GameController.texts[186], GameController.texts[187], GameController.texts[188], GameController.texts[189],
        GameController.texts[190], GameController.texts[191], GameController.texts[192], GameController.texts[193], GameController.texts[194],
        GameController.texts[195], GameController.texts[196], GameController.texts[197], GameController.texts[198], GameController.texts[199],
        GameController.texts[200], GameController.texts[201], GameController.texts[202], GameController.texts[203], GameController.texts[204],
        GameController.texts[205], GameController.texts[206], GameController.texts[207], GameController.texts[208]
    };
    private static final String[] fillLines = {
        GameController.texts[79], GameController.texts[80], GameController.texts[81], GameController.texts[82], GameController.texts[83],
        GameController.texts[84], GameController.texts[85], GameController.texts[86], GameController.texts[87], GameController.texts[88],
        GameController.texts[89], GameController.texts[90], GameController.texts[91], GameController.texts[92], GameController.texts[93],
        GameController.texts[94], GameController.texts[95], GameController.texts[96], GameController.texts[97], GameController.texts[98],
        GameController.texts[99], GameController.texts[100], GameController.texts[101], GameController.texts[102], GameController.texts[103], GameController.texts[104],
        GameController.texts[105], GameController.texts[106], GameController.texts[107], GameController.texts[108]
    };
    private static final String[] fontLines = {
        GameController.texts[111], GameController.texts[112], GameController.texts[113], GameController.texts[114], GameController.texts[115],
        GameController.texts[116], GameController.texts[117], GameController.texts[118], GameController.texts[119], GameController.texts[120],
        GameController.texts[121], GameController.texts[122], GameController.texts[123], GameController.texts[124], GameController.texts[125],
        GameController.texts[126], GameController.texts[127], GameController.texts[128], GameController.texts[129], GameController.texts[130],
        GameController.texts[131], GameController.texts[132], GameController.texts[133], GameController.texts[134]
    };

    /**
     * Its meaning depends on state: icon slot 0 to 9 (or -1 after cancel) in the grid, high-score
     * row in state 2, and focus row 0 to 2 in state 5, where 2 means name editing.
     */
    private int selected;
    /**
     * Current page in the scrolling text states; it sets where scrollY eases to.
     */
    private int page;
    /**
     * Letter position 0 to 4 while a player name is being edited.
     */
    private int cursor;
    private int clipState;
    private int colorState;
    /**
     * Grid flag: 0 while icons settle and take input, 1 once a choice or cancel starts the
     * fly-out, during which keys are ignored.
     */
    private int animating;
    /**
     * Y of the first text line; each frame it moves a quarter of the way toward the current page's
     * target.
     */
    private int scrollY;

    private SpriteSheet backTile;
    private SpriteSheet iconSheet;
    /**
     * One sheet per player index, each the same image with a different palette; paint indexes it
     * with GameController.currentPlayer, so that value must stay in 0 to 3.
     */
    private SpriteSheet[] levelSprites;

    /**
     * Auto-repeat state for name editing: holdUp and holdDown mark which direction is held, and
     * holdTicks counts frames since the press.
     */
    private int holdUp;
    private int holdDown;
    private int holdTicks;

    private static final int[] gridX = {21, 75, 129, 21, 75, 129, 21, 75, 129, 75};
    /**
     * Starting icon positions in rows of 4, 4 and 2, spaced 32 px apart (y 26, 58, 90).
     */
    private static final int[] startX = {2, 34, 66, 98, 2, 34, 66, 98, 34, 66};
    private static final int[] gridY = {21, 21, 21, 67, 67, 67, 113, 113, 113, 159};
    private static final int[] startY = {26, 26, 26, 26, 58, 58, 58, 58, 90, 90};
    /**
     * Grid move for key bit 16: the slot below in the same column, wrapping to the top row. For
     * example, 5 (x 34, y 58) goes to 8 (x 34, y 90), and 8 goes back to 1 (x 34, y 26).
     */
    private static final int[] downIndex = {4, 5, 6, 7, 0, 8, 9, 3, 1, 2};
    /**
     * Grid move for key bit 8, the reverse of downIndex. For example, 1 goes to 8 and 8 goes to 5.
     */
    private static final int[] upIndex = {4, 8, 9, 7, 0, 1, 2, 3, 5, 6};
    private static final int[] altNext = {3, 4, 5, 6, 7, 8, 0, 9, 2, 1};
    private static final int[] altPrev = {6, 9, 8, 0, 1, 2, 3, 4, 5, 7};

    /**
     * Per-icon current position and vertical lift; the lift is kept in sixteenths of a pixel and
     * drawn as slotBounce >> 4.
     */
    private int[] slotX;
    private int[] slotY;
    private int[] slotBounce;

    private int state;
    private CommandBar commandBar;
    private HighScores scores;
    private static Font menuFont;
    /**
     * Blink timer: arrows show while bit 16 is clear, giving 16 frames on and 16 off.
     */
    private int frameCount;
    private MenuList menuList;
    /**
     * Static, so it is shared by every GameMenu; it advances once per update() and drives the
     * drifting background.
     */
    private static int tickCount = 0;

    /**
     * Loads every sprite sheet up front and starts in state 0 with the main list showing.
     */
    public GameMenu(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        scores = new HighScores();
        levelSprites = new SpriteSheet[4];
        levelSprites[0] = new SpriteSheet("/atleetlos.bin", 0, null, null);
        levelSprites[1] = new SpriteSheet("/atleetlos.bin", 0, GameController.palettes[1], null);
        levelSprites[2] = new SpriteSheet("/atleetlos.bin", 0, GameController.palettes[2], null);
        levelSprites[3] = new SpriteSheet("/atleetlos.bin", 0, GameController.palettes[3], null);
        commandBar = new CommandBar(gameCanvas);
        commandBar.setState(1);
        iconSheet = SpriteSheet.load("/icons.bin", 0, null);
        backTile = SpriteSheet.load("/backtile.bin", 4, null);
        slotBounce = new int[10];
        slotX = new int[10];
        slotY = new int[10];
        clipState = 0;
        colorState = 0;
        selected = 0;
        state = 0;
        commandBar.setLabel(GameController.texts[64]);
        canvas.resetKeyQueue();
        cursor = 0;
        menuList = new MenuList(canvas);
        resetMenu();
        // MIDP constants for a proportional face, plain style and small size, used for the text
        // pages and name screens.
        menuFont = Font.getFont(64, 0, 8);
        canvas.scheduleNextFrame();
    }

    /**
     * Only restores the main list and clears the grid flag; callers set state, selected and the
     * command bar label themselves.
     */
    private void resetMenu() {
        animating = 0;
        menuList.init(0, 20, GameCanvas.screenWidth, 136, mainMenu, true);
    }

    /**
     * Advances the menu by one frame and returns 2, or 5 or 4 when another screen should take
     * over.
     */
    public final int update() {
        tick();
        switch (state) {
            case 0: { // main menu
                // A key value of -1 means no event was queued; MenuList turns the event into an
                // action, where -1 means nothing chosen this frame.
                int keys = canvas.pollKey();
                int action = menuList.update(keys);
                if (action != -1) {
                    switch (action) {
                        case 0: { // Play
                            state = 8;
                            commandBar.setLabel(GameController.texts[65]);
                            cursor = 0;
                            menuList.init(0, 20, GameCanvas.screenWidth, 136, playMenu, true);
                            break;
                        }
                        case 1: { // High Scores
                            state = 2;
                            this.selected = 0;
                            break;
                        }
                        case 2: { // Audio
                            state = 6;
                            page = 0;
                            this.selected = 0;
                            break;
                        }
                        case 3: {
                            state = 3;
                            page = 0;
                            this.selected = 0;
                            scrollY = 28;
                            break;
                        }
                        case 4: {
                            state = 4;
                            page = 0;
                            this.selected = 0;
                            scrollY = 28;
                            break;
                        }
                        case 5: {
                            GameController.game.midlet.exit();
                            break;
                        }
                        // The back action sets nextScreen to 1 and returns 5 to leave the menus.
                        case -2:
                            System.out.println("-2:");
                            GameController.nextScreen = 1;
                            GameCanvas.playSound(GameController.soundMenuCancel, 1);
                            GameController.showEventIcon = 0;
                            return 5;
                    }
                }
                commandBar.setFaceVisible(true);
                commandBar.setBarVisible(true);
                break;
            }
            case 1: { // icon grid selection
                // Idle: each lift shrinks by 1/16 per frame with integer division. For example,
                // 8800 becomes 8250, and any value below 16 stops changing because 16 no longer
                // fits into it.
                if (animating == 0) {
                    for (int i = 0; i < 10; i++) {
                        slotBounce[i] -= slotBounce[i] / 16;
                    }
                } else {
                    // The chosen icon slides 4 px per frame toward (width/2 - 16, height/2 - 32),
                    // and each step is clamped so it never overshoots. For example, with a target
                    // x of 72, x = 70 steps to 74 and is clamped back to 72.
                    if (this.selected != -1) {
                        if (slotX[this.selected] < (GameCanvas.screenWidth / 2) - 16) {
                            slotX[this.selected] += 4;
                            if (slotX[this.selected] > (GameCanvas.screenWidth / 2) - 16) {
                                slotX[this.selected] = (GameCanvas.screenWidth / 2) - 16;
                            }
                        }
                        if (slotX[this.selected] > (GameCanvas.screenWidth / 2) - 16) {
                            slotX[this.selected] -= 4;
                            if (slotX[this.selected] < (GameCanvas.screenWidth / 2) - 16) {
                                slotX[this.selected] = (GameCanvas.screenWidth / 2) - 16;
                            }
                        }
                        if (slotY[this.selected] < (GameCanvas.screenHeight / 2) - 32) {
                            slotY[this.selected] += 4;
                            if (slotY[this.selected] > (GameCanvas.screenHeight / 2) - 32) {
                                slotY[this.selected] = (GameCanvas.screenHeight / 2) - 32;
                            }
                        }
                        if (slotY[this.selected] > (GameCanvas.screenHeight / 2) - 32) {
                            slotY[this.selected] -= 4;
                            if (slotY[this.selected] < (GameCanvas.screenHeight / 2) - 32) {
                                slotY[this.selected] = (GameCanvas.screenHeight / 2) - 32;
                            }
                        }
                    }
                    // Every other icon's lift grows by 8/7 per frame, with a zero first raised to
                    // 1, while the chosen icon's lift keeps decaying. This sends the rest of the
                    // grid upward off screen.
                    for (int i = 0; i < 10; i++) {
                        if (this.selected != i) {
                            if (slotBounce[i] == 0) {
                                slotBounce[i] = 1;
                            }
                            slotBounce[i] *= 8;
                            slotBounce[i] /= 7;
                        } else {
                            slotBounce[i] -= slotBounce[i] / 16;
                        }
                    }
                    // The fly-out ends when slot 0 or 1 passes 124000. Whichever of the two is not
                    // selected is the one growing, and after a cancel both grow.
                    if (slotBounce[0] > 124000 || slotBounce[1] > 124000) {
                        if (this.selected != -1) {
                            // Slot numbers map to event numbers offset by 2, so slot 0 starts
                            // event 2; practice is set, and returning 5 hands over to screen 3.
                            GameController.event = 2 + this.selected;
                            GameController.practice = 1;
                            GameController.nextScreen = 3;
                            this.selected = 0;
                            GameController.showEventIcon = 1;
                            return 5;
                        }
                        this.selected = 0;
                        state = 0;
                        resetMenu();
                        commandBar.setLabel(GameController.texts[64]);
                    }
                }
                // Guarded because selected is -1 after a cancel, which would index outside
                // eventNames.
                if (this.selected != -1) {
                    commandBar.setLabel(GameController.eventNames[this.selected]);
                }
                int keys = canvas.pollKey();
                // Input is dropped during the fly-out, so the selection cannot change while the
                // icons are moving.
                if (animating == 1) {
                    keys = -1;
                }
                // Bit 16384 marks a press; events without it (releases) are ignored here.
                if (keys == -1 || (keys & 16384) == 0) break;
                // Bits 2 and 4 step through the slots in index order, clamped to 0 to 9.
                if ((keys & 2) != 0 && this.selected > 0) {
                    --this.selected;
                }
                if ((keys & 4) != 0 && this.selected < 9) {
                    ++this.selected;
                }
                if ((keys & 8) != 0) {
                    this.selected = upIndex[this.selected];
                }
                if ((keys & 16) != 0) {
                    this.selected = downIndex[this.selected];
                }
                // The value 544 is 32 | 512, so either select bit starts the fly-out with the
                // current slot kept.
                if ((keys & 544) != 0) {
                    GameCanvas.playSound(GameController.soundMenuSelect, 1);
                    animating = 1;
                }
                // Bit 256 cancels: selected becomes -1, so every icon flies off and the finish
                // check returns to the main menu.
                if ((keys & 256) == 0) break;
                GameCanvas.playSound(GameController.soundMenuCancel, 1);
                animating = 1;
                this.selected = -1;
                break;
            }
            case 2: { // High Scores
                int keys = canvas.pollKey();
                // selected here is a high-score row from 0 to HighScores.rowCount - 1, also used
                // to pick the event name shown in the bar.
                commandBar.setLabel(GameController.eventNames[this.selected]);
                commandBar.setFaceVisible(false);
                commandBar.setBarVisible(true);
                ++frameCount;
                if (keys == -1 || (keys & 16384) == 0) break;
                // Bits 2 and 8 both step back a row and bits 4 and 16 both step forward; the click
                // plays even when the row is already at an end.
                if ((keys & 2) != 0 || (keys & 8) != 0) {
                    if (this.selected > 0) {
                        --this.selected;
                    }
                    GameCanvas.playSound(GameController.soundMenuSelect, 1);
                }
                if ((keys & 4) != 0 || (keys & 16) != 0) {
                    if (this.selected < HighScores.rowCount - 1) {
                        ++this.selected;
                    }
                    GameCanvas.playSound(GameController.soundMenuSelect, 1);
                }
                if ((keys & 256) == 0) break;
                state = 0;
                resetMenu();
                this.selected = 0;
                commandBar.setLabel(GameController.texts[64]);
                GameCanvas.playSound(GameController.soundMenuCancel, 1);
                break;
            }
            case 3: { // scrolling text (aboutLines)
                int keys = canvas.pollKey();
                commandBar.setLabel("about");
                commandBar.setFaceVisible(false);
                commandBar.setBarVisible(true);
                // Paging is clamped to 0 to 9 here, and bit 256 goes back to the main menu.
                if (keys != -1 && (keys & 16384) != 0) {
                    if ((keys & 8) != 0 && page > 0) {
                        --page;
                    }
                    if ((keys & 16) != 0 && page < 9) {
                        ++page;
                    }
                    if ((keys & 256) != 0) {
                        state = 0;
                        resetMenu();
                        this.selected = 0;
                        commandBar.setLabel(GameController.texts[64]);
                        GameCanvas.playSound(GameController.soundMenuCancel, 1);
                    }
                }
                // Easing example: on page 1 the target is -12, so scrollY goes from 28 to 18 to 11
                // and so on. Integer division stops it once the gap is under 4 px, for example a
                // gap of 3 moves by 0.
                int targetY = 28 - page * 40;
                scrollY -= (scrollY - targetY) / 4;
                break;
            }
            case 4: { // scrolling text (helpLines)
                int keys = canvas.pollKey();
                commandBar.setLabel("about");
                commandBar.setFaceVisible(false);
                commandBar.setBarVisible(true);
                if (keys != -1 && (keys & 16384) != 0) {
                    if ((keys & 8) != 0 && page > 0) {
                        --page;
                    }
                    // Same as state 3, but with 7 as the last page.
                    if ((keys & 16) != 0 && page < 7) {
                        ++page;
                    }
                    if ((keys & 256) != 0) {
                        state = 0;
                        resetMenu();
                        this.selected = 0;
                        commandBar.setLabel(GameController.texts[64]);
                        GameCanvas.playSound(GameController.soundMenuCancel, 1);
                    }
                }
                int targetY = 28 - page * 40;
                scrollY -= (scrollY - targetY) / 4;
                break;
            }
            // Row 0 lets bits 2 and 4 change the shown player, row 1 is where focus lands after
            // editing, and row 2 edits that player's name.
            case 5: { // player select and name editing
                commandBar.setLabel(GameController.texts[71]);
                ++frameCount;
                if (this.selected < 2) {
                    commandBar.setFaceVisible(true);
                    commandBar.setBarVisible(true);
                }
                if (this.selected == 2) {
                    commandBar.setFaceVisible(true);
                    commandBar.setBarVisible(false);
                }
                int keys = canvas.pollKey();
                if (keys != -1) {
                    // Hold tracking runs for every row: a press of bit 8 or 16 starts a hold and
                    // resets the count, and a release of that direction ends it. Only row 2 acts
                    // on the hold.
                    if ((keys & 8) != 0 && (keys & 16384) != 0) {
                        holdUp = 1;
                        holdDown = 0;
                        holdTicks = 0;
                    }
                    if ((keys & 8) != 0 && (keys & 16384) == 0) {
                        holdUp = 0;
                        holdTicks = 0;
                    }
                    if ((keys & 16) != 0 && (keys & 16384) != 0) {
                        holdDown = 1;
                        holdUp = 0;
                        holdTicks = 0;
                    }
                    if ((keys & 16) != 0 && (keys & 16384) == 0) {
                        holdDown = 0;
                        holdTicks = 0;
                    }
                    if (this.selected < 2) {
                        if ((keys & 16384) != 0) {
                            // The player is changed only from row 0 and stays within 0 to
                            // GameController.lastPlayer.
                            if ((keys & 2) != 0 && this.selected == 0) {
                                if (GameController.currentPlayer > 0) {
                                    --GameController.currentPlayer;
                                }
                            }
                            if ((keys & 4) != 0 && this.selected == 0) {
                                if (GameController.currentPlayer < GameController.lastPlayer) {
                                    ++GameController.currentPlayer;
                                }
                            }
                            // Bit 32 enters name editing and clears any hold left from earlier
                            // presses.
                            if ((keys & 32) != 0) {
                                holdDown = 0;
                                holdUp = 0;
                                holdTicks = 0;
                                this.selected = 2;
                                GameCanvas.playSound(GameController.soundMenuSelect, 1);
                            }
                            // Bit 256 saves the options and returns to the player-count list in
                            // state 9.
                            if ((keys & 256) != 0) {
                                GameController.saveOptions();
                                menuList.init(0, 20, GameCanvas.screenWidth, 136, nameMenu, true);
                                state = 9;
                                this.selected = 0;
                                commandBar.setLabel(GameController.texts[66]);
                                GameCanvas.playSound(GameController.soundMenuCancel, 1);
                            }
                            // Bit 512 starts a competition: all four scores are cleared, play
                            // begins at event 2 with player 0 outside practice, and returning 4
                            // hands over.
                            if ((keys & 512) != 0) {
                                GameController.newCompetition = 1;
                                GameCanvas.playSound(GameController.soundMenuSelect, 1);
                                GameController.currentPlayer = 0;
                                GameController.event = 2;
                                GameController.practice = 0;
                                GameController.eventDone = 0;
                                for (int i = 0; i < 4; ++i) {
                                    GameController.scores[i] = 0;
                                }
                                return 4;
                            }
                        }
                    } else if (this.selected == 2 && (keys & 16384) != 0) {
                        // The cursor stays within 0 to 4, matching the five letters drawn in
                        // paint.
                        if ((keys & 2) != 0 && cursor > 0) {
                            --cursor;
                        }
                        if ((keys & 4) != 0 && cursor < 4) {
                            ++cursor;
                        }
                        // Bits 512 and 32 both end editing: the name is saved and focus drops to
                        // row 1 with the cursor reset.
                        if ((keys & 512) != 0) {
                            GameController.saveOptions();
                            this.selected = 1;
                            cursor = 0;
                            GameCanvas.playSound(GameController.soundMenuSelect, 1);
                        }
                        if ((keys & 32) != 0) {
                            GameController.saveOptions();
                            this.selected = 1;
                            cursor = 0;
                            GameCanvas.playSound(GameController.soundMenuSelect, 1);
                        }
                    }
                }
                // Auto-repeat: a step happens on the first frame of a hold (holdTicks 1). After 10
                // frames it repeats whenever canvas.frameTick is a multiple of 8, so a held key
                // moves once, pauses, then steps every 8 ticks.
                if (this.selected == 2) {
                    if (holdUp == 1 || holdDown == 1) {
                        ++holdTicks;
                    }
                    if (holdUp == 1 && ((holdTicks > 10 && (canvas.frameTick & 7) == 0) || holdTicks == 1)) {
                        char[] chars = GameController.playerNames[GameController.currentPlayer].toCharArray();
                        // Letters cycle through 'a' to 'z' and then space: 'z' + 1 (123) wraps to
                        // space (32), and space + 1 (33) jumps to 'a' (97).
                        ++chars[cursor];
                        if (chars[cursor] == 123) {
                            chars[cursor] = 32;
                        }
                        if (chars[cursor] == 33) {
                            chars[cursor] = 97;
                        }
                        GameController.playerNames[GameController.currentPlayer] = new String(chars);
                    }
                    if (holdDown == 1 && ((holdTicks > 10 && (canvas.frameTick & 7) == 0) || holdTicks == 1)) {
                        char[] chars = GameController.playerNames[GameController.currentPlayer].toCharArray();
                        // The reverse cycle: 'a' - 1 (96) becomes space, and space - 1 (31)
                        // becomes 'z' (122).
                        --chars[cursor];
                        if (chars[cursor] == 96) {
                            chars[cursor] = 32;
                        }
                        if (chars[cursor] == 31) {
                            chars[cursor] = 122;
                        }
                        GameController.playerNames[GameController.currentPlayer] = new String(chars);
                    }
                }
                break;
            }
            case 6: { // Audio settings
                commandBar.setLabel(GameController.texts[72]);
                commandBar.setFaceVisible(false);
                commandBar.setBarVisible(true);
                int keys = canvas.pollKey();
                if (keys != -1 && (keys & 16384) != 0) {
                    // Incrementing then masking with 1 toggles the value, so 0 becomes 1 and 1
                    // becomes 2 and then 0; the canvas flag follows it. selected is 0 on entering
                    // this state and nothing here changes it.
                    if ((keys & 32) != 0 && this.selected == 0) {
                        ++GameController.soundOn;
                        GameController.soundOn &= 1;
                        GameCanvas.soundEnabled = GameController.soundOn == 1;
                        GameCanvas.playSound(GameController.soundMenuSelect, 1);
                    }
                    if ((keys & 256) != 0) {
                        GameController.saveOptions();
                        state = 0;
                        resetMenu();
                        this.selected = 0;
                        commandBar.setLabel(GameController.texts[64]);
                        GameCanvas.playSound(GameController.soundMenuCancel, 1);
                    }
                }
                break;
            }
            case 8: { // Play menu
                int keys = canvas.pollKey();
                int action = menuList.update(keys);
                if (action != -1) {
                    switch (action) {
                        case 0: { // icon grid
                            // Each lift starts at 8800 - 800 * i, so slot 0 is raised 550 px (8800
                            // >> 4) and slot 9 is raised 100 px. Since they all decay at the same
                            // rate, the icons land one after another.
                            state = 1;
                            this.selected = 0;
                            GameController.currentPlayer = 0;
                            for (int i = 0; i < 10; ++i) {
                                slotBounce[i] = 8800 - 800 * i;
                            }
                            for (int i = 0; i < 10; ++i) {
                                slotX[i] = startX[i];
                                slotY[i] = startY[i];
                            }
                            animating = 0;
                            break;
                        }
                        case 1: { // nameMenu list
                            state = 9;
                            commandBar.setLabel(GameController.texts[66]);
                            cursor = 0;
                            menuList.init(0, 20, GameCanvas.screenWidth, 136, nameMenu, true);
                            break;
                        }
                        case -2: { // Back
                            state = 0;
                            commandBar.setLabel(GameController.texts[64]);
                            menuList.init(0, 20, GameCanvas.screenWidth, 136, mainMenu, true);
                            break;
                        }
                    }
                }
                commandBar.setFaceVisible(true);
                commandBar.setBarVisible(true);
                break;
            }
            case 9: { // choice from nameMenu
                int keys = canvas.pollKey();
                int action = menuList.update(keys);
                if (action != -1) {
                    // Action n allows players 0..n; editing starts with player 0 on row 0.
                    if (action >= 0 && action < 4) {
                        GameController.currentPlayer = 0;
                        GameController.lastPlayer = action;
                        commandBar.setLabel(GameController.texts[67]);
                        state = 5;
                        this.selected = 0;
                        cursor = 0;
                        break;
                    } else if (action == -2) { // Back
                        state = 8;
                        commandBar.setLabel(GameController.texts[65]);
                        menuList.init(0, 20, GameCanvas.screenWidth, 136, playMenu, true);
                    }
                    commandBar.setFaceVisible(true);
                    commandBar.setBarVisible(true);
                }
                break;
            }
        }
        // 2 is the result whenever no branch above handed off to another screen.
        return 2;
    }

    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
            case 8:
            // The three list states share one layout: a flat fill, the shared MenuList, then the
            // command bar.
            case 9: { // menu lists
                graphics.setColor(0x40778C);
                int w = GameCanvas.screenWidth;
                graphics.fillRect(0, 0, w, GameCanvas.screenHeight);
                menuList.draw(graphics);
                commandBar.setBgVisible(true);
                commandBar.draw(graphics);
                break;
            }
            case 1: { // icon grid
                drawBackground(graphics);
                // The pulse is advanced on each paint rather than in update(), cycling 0 to 31
                // through the MenuList palette for the highlight behind the chosen icon.
                ++MenuList.pulse;
                MenuList.pulse &= 31;
                for (int i = 0; i < 10; ++i) {
                    if (i == selected) {
                        graphics.setColor(MenuList.palette[MenuList.pulse]);
                        // The highlight and its outline are lifted by the same slotBounce >> 4 as
                        // the icon, so they move together.
                        graphics.fillRect(slotX[i] - 1, slotY[i] - 1 - (slotBounce[i] >> 4), 30, 30);
                        graphics.setColor(0xCF8008);
                        graphics.drawRect(slotX[i] - 2, slotY[i] - 2 - (slotBounce[i] >> 4), 31, 31);
                    }
                    iconSheet.drawFrame(graphics, GameController.eventIcons[i], slotX[i], slotY[i] - (slotBounce[i] >> 4));
                }
                commandBar.setBgVisible(false);
                commandBar.draw(graphics);
                break;
            }
            case 2: { // High Scores
                drawBackground(graphics);
                int x = 2;
                int y = 25;
                // Five entries are drawn per row, 16 px apart, starting at y 25.
                for (int slotIndex = 0; slotIndex < 5; ++slotIndex) {
                    String name = scores.names[this.selected][slotIndex];
                    // Names in row 10 lose their last character before display.
                    if (this.selected == 10) {
                        name = name.substring(0, name.length() - 1);
                    }
                    // categoryOfRow picks the formatter. Category 0 shows 300000 minus the stored
                    // value as a time, and the other three show tenths, hundredths or a plain
                    // integer.
                    if (HighScores.categoryOfRow[this.selected] == 0) {
                        String label = "" + HighScoreScreen.formatTime(300000 - scores.scores[this.selected][slotIndex]) + " - " + name;
                        GameController.font.drawText(graphics, label, x, y + slotIndex * 16, false);
                    }
                    if (HighScores.categoryOfRow[this.selected] == 1) {
                        String label = "" + HighScoreScreen.formatTenths(scores.scores[this.selected][slotIndex]) + " - " + name;
                        GameController.font.drawText(graphics, label, x, y + slotIndex * 16, false);
                    }
                    if (HighScores.categoryOfRow[this.selected] == 2) {
                        String label = "" + HighScoreScreen.formatHundredths(scores.scores[this.selected][slotIndex]) + " - " + name;
                        GameController.font.drawText(graphics, label, x, y + slotIndex * 16, false);
                    }
                    if (HighScores.categoryOfRow[this.selected] != 3) continue;
                    String label = "" + HighScoreScreen.formatInt(scores.scores[this.selected][slotIndex]) + " - " + name;
                    GameController.font.drawText(graphics, label, x, y + slotIndex * 16, false);
                }
                if ((frameCount & 16) == 0) {
                    if (this.selected != 0) {
                        GameController.font.drawText(graphics, "<", 4, 101, false);
                    }
                    if (this.selected != HighScores.rowCount - 1) {
                        GameController.font.drawText(graphics, ">", GameCanvas.screenWidth - 10 - 4, 101, false);
                    }
                }
                commandBar.setBgVisible(true);
                commandBar.draw(graphics);
                break;
            }
            case 3: { // scrolling text (aboutLines)
                graphics.setColor(0x2C5362);
                int w = GameCanvas.screenWidth;
                graphics.fillRect(0, 0, w, GameCanvas.screenHeight);
                // The clip is reset to a large rectangle before drawing text with the platform
                // font.
                graphics.setClip(0, 0, 1000, 1000);
                graphics.setFont(menuFont);
                graphics.setColor(0xffffff);
                String[] lines = aboutLines;
                for (int i = 0; i < lines.length; ++i) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so scrollY is the top edge of
                    // each line.
                    graphics.drawString(lines[i], 2, scrollY + i * 12, 20);
                }
                commandBar.setBgVisible(true);
                commandBar.draw(graphics);
                break;
            }
            case 4: { // scrolling text (helpLines)
                graphics.setColor(0x2C5362);
                int w = GameCanvas.screenWidth;
                graphics.fillRect(0, 0, w, GameCanvas.screenHeight);
                graphics.setClip(0, 0, 1000, 1000);
                graphics.setFont(menuFont);
                graphics.setColor(0xffffff);
                String[] lines = helpLines;
                for (int i = 0; i < lines.length; ++i) {
                    graphics.drawString(lines[i], 2, scrollY + i * 12, 20);
                }
                commandBar.setBgVisible(true);
                commandBar.draw(graphics);
                break;
            }
            case 5: { // player select and name editing
                int yOff = 18;
                drawBackground(graphics);
                graphics.setClip(0, 0, 1000, 1000);
                graphics.setFont(menuFont);
                GameController.font.drawText(graphics, GameController.texts[73] + (GameController.currentPlayer + 1), GameCanvas.screenWidth / 2, 10 + yOff, true);
                // The player's sprite is placed 30 px left of centre, with the name label and name
                // drawn 30 px right of centre.
                levelSprites[GameController.currentPlayer].drawFrame(graphics, 0, GameCanvas.screenWidth / 2 - levelSprites[GameController.currentPlayer].width / 2 - 30, 40 + yOff);
                GameController.font.drawText(graphics, GameController.texts[74], GameCanvas.screenWidth / 2 + 30, 54 + yOff, true);
                if ((frameCount & 16) == 0) {
                    if (GameController.currentPlayer != 0) {
                        GameController.font.drawText(graphics, "<", 4, 28, false);
                    }
                    if (GameController.currentPlayer != GameController.lastPlayer) {
                        GameController.font.drawText(graphics, ">", GameCanvas.screenWidth - 10 - 4, 28, false);
                    }
                }
                // In edit mode a red box marks the cursor letter; the box and each letter both
                // step 16 px per position, so the box follows the cursor.
                if (this.selected == 2) {
                    graphics.setColor(0xff0000);
                    graphics.fillRect(GameCanvas.screenWidth / 2 - 26 + 13 + cursor * 16, 65 + yOff, 16, 13);
                    for (int i = 0; i < 5; ++i) {
                        char[] chars = new char[1];
                        // charAt(0) to charAt(4) are read, so every player name must be at least
                        // five characters long; spaces are shown as '.' so blank letters stay
                        // visible.
                        chars[0] = GameController.playerNames[GameController.currentPlayer].charAt(i);
                        if (chars[0] == ' ') {
                            chars[0] = '.';
                        }
                        String s = new String(chars);
                        GameController.font.drawText(graphics, s, GameCanvas.screenWidth / 2 - 25 + 20 + i * 16, 66 + yOff, true);
                    }
                } else {
                    GameController.font.drawText(graphics, GameController.playerNames[GameController.currentPlayer], GameCanvas.screenWidth / 2 + 30, 66 + yOff, true);
                }
                commandBar.setBgVisible(true);
                commandBar.draw(graphics);
                break;
            }
            case 6: { // Audio settings
                drawBackground(graphics);
                graphics.setClip(0, 0, 1000, 1000);
                graphics.setFont(menuFont);
                // selected stays 0 in this state, so the text is drawn in the white branch.
                if (this.selected == 0) {
                    graphics.setColor(0xffffff);
                } else {
                    graphics.setColor(0x888888);
                }
                if (GameController.soundOn == 0) {
                    GameController.font.drawText(graphics, GameController.texts[75], GameCanvas.screenWidth / 2, 60, true);
                } else {
                    GameController.font.drawText(graphics, GameController.texts[76], GameCanvas.screenWidth / 2, 60, true);
                }
                commandBar.setBgVisible(true);
                commandBar.draw(graphics);
                break;
            }
        }
    }

    /**
     * Called once at the start of each update(), so the background drifts with updates, not with
     * repaints.
     */
    private final void tick() {
        ++tickCount;
    }

    /**
     * Tiles the 24 px background with an offset that follows the sine and cosine of tickCount.
     * Java's % keeps the sign, so after subtracting 24 the start lies between -47 and -1 and the
     * first tile always covers the left and top edges. For example, sx = 30 gives 6 - 24 = -18,
     * and sx = -30 gives -6 - 24 = -30.
     */
    private final void drawBackground(Graphics graphics) {
        int sx = FixedMath.sin(tickCount) >> 10;
        int sy = FixedMath.cos(tickCount) >> 10;
        int ox = sx % 24;
        int oy = sy % 24;
        ox -= 24;
        oy -= 24;
        for (int y = oy; y < GameCanvas.screenHeight; y += 24) {
            for (int x = ox; x < GameCanvas.screenWidth; x += 24) {
                backTile.drawFrame(graphics, 0, x, y);
            }
        }
    }
}
