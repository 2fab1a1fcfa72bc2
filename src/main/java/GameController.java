/*
 * Runs the game as the top-level Screen, with a start-up sequence held in screenState. The
 * constructor loads palettes, the text table and a splash sheet. The first paint draws the splash
 * and sets state 1, the next update runs initialize and sets state 0, and only then are update and
 * paint forwarded to the current screen. A screen's update returns the index of the screen to
 * show, and a change makes setScreen replace it. Game-wide values live in public static fields
 * that the screens read.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameController implements Screen {
    public static String[] eventNames = {null, null, null, null, null, null, null, null, null, null, null, null, null};
    public static String[] menuHints = {null, null, null, null, null, null, null, null, null, null, null, null, null};
    /**
     * IconScreen reads this at index event - 2, so event must lie between 2 and 11.
     */
    public static final int[] eventIcons = {0, 2, 4, 3, 0, 1, 5, 7, 6, 0};

    private Screen screen;
    private int screenIndex;
    public static GameCanvas game;
    public static BitmapFont font;
    public static int event;
    public static int practice;

    public static int lastPlayer;
    public static int newCompetition;
    public static int score;
    public static int eventDone;

    public static int[] scores;
    public static String[] playerNames;
    public static int soundOn;
    public static int currentPlayer;
    public static int showEventIcon;
    public static int nextScreen;
    public static Object soundAttemptFailed;
    public static Object soundFallOnFloor;
    public static Object soundGetReady;
    public static Object soundGo;
    public static Object soundMenuCancel;
    public static Object soundMenuSelect;
    public static Object soundNewRecord;
    public static Object soundTitleJingle;
    public static String[] texts;
    public static byte[][] palettes;
    private SpriteSheet splash;
    /**
     * 2 until the splash has been painted, 1 while initialize is pending, and 0 once screens run.
     */
    private int screenState;

    /**
     * Copies the first 63 bytes of a resource into paletteOut, which must hold at least 63. Any
     * exception, such as a missing resource, is swallowed and keeps the bytes read so far.
     */
    public static final void loadPalette(String filename, byte[] paletteOut) {
        try {
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(filename);
            byte[] temp = new byte[1];
            for (int i = 0; i < 63; i++) {
                stream.read(temp);
                paletteOut[i] = temp[0];
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    public GameController(GameCanvas game) {
        this.game = game;
        palettes = new byte[4][63];

        loadPalette("/palette1.bin", palettes[0]);
        loadPalette("/palette2.bin", palettes[1]);
        loadPalette("/palette3.bin", palettes[2]);
        loadPalette("/palette4.bin", palettes[3]);

        // setScreen empties the sprite cache, so the splash sheet is loaded after it and stays
        // cached until the next screen change.
        setScreen(1);
        loadTexts();

        // texts must hold at least 145 entries, since slots 10 and 11 of both tables come from
        // texts[143] and texts[144].
        for (int i = 0; i < 10; ++i) {
            eventNames[i] = texts[17 + i];
            menuHints[i] = texts[27 + i];
        }
        eventNames[10] = texts[143];
        eventNames[11] = texts[144];
        menuHints[10] = texts[143];
        menuHints[11] = texts[144];

        splash = SpriteSheet.load("/splash.bin", 4, null);
        screenState = 2;
    }

    // Entries in text.txt are stored as |index|text|
    private final void loadTexts() {
        // Makes two passes over the whole file: the first finds the largest index to size texts,
        // and the second stores each text at its index, so gaps stay null. Failures are swallowed.
        try {
            InputStream stream = this.getClass().getResourceAsStream("/text.txt");
            byte[] contents = new byte[0];
            byte[] buffer = new byte[256];
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) != -1) {
                byte[] newContents = new byte[contents.length + bytesRead];
                System.arraycopy(contents, 0, newContents, 0, contents.length);
                System.arraycopy(buffer, 0, newContents, contents.length, bytesRead);
                contents = newContents;
            }
            stream.close();

            int count = 0;
            int maxIndex = 0;
            // With three bars per entry, the bar where count % 3 == 1 closes an index, and its
            // digits are parsed right to left. For |12|hi| that bar is at position 3: '2' adds 2
            // and '1' adds 10, giving 12.
            for (int i = 0; i < contents.length; ++i) {
                if (contents[i] == 124) {
                    if (count % 3 == 1) {
                        int multiplier = 1;
                        int index = 0;
                        int charPos = i - 1;
                        while (contents[charPos] != 124) {
                            index += (contents[charPos] - 48) * multiplier;
                            multiplier *= 10;
                            --charPos;
                        }
                        if (index > maxIndex) {
                            maxIndex = index;
                        }
                    }
                    ++count;
                }
            }

            texts = new String[maxIndex + 1];
            int i = 0;
            while (i < contents.length) {
                while (i < contents.length && contents[i] != 124) {
                    ++i;
                }
                if (i >= contents.length) return;

                int indexStart = i;
                ++i;
                while (contents[i] != 124) {
                    ++i;
                }
                int indexEnd = i++;

                int multiplier = 1;
                int index = 0;
                while (--indexEnd != indexStart) {
                    index += (contents[indexEnd] - 48) * multiplier;
                    multiplier *= 10;
                }

                StringBuffer sb = new StringBuffer();
                while (contents[i] != 124) {
                    // Carriage returns are dropped, and other bytes map to chars 0 to 255, so byte
                    // -23 becomes 233.
                    if (contents[i] != 13) {
                        sb.append((char) (contents[i] < 0 ? contents[i] + 256 : contents[i]));
                    }
                    ++i;
                }
                ++i;
                texts[index] = new String(sb);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Default names are exactly five characters because saveOptions reads five from each.
     * loadOptions runs after them so a stored record overrides them, and soundEnabled is set only
     * after that.
     */
    private final void initialize() {
        font = new BitmapFont("/chars_gl.bin", "abcdefghijklmnopqrstuvwxyz@#$%CEEE1234567890;:-+=/'><.,!?", 3, -2);
        eventDone = 0;
        scores = new int[4];
        playerNames = new String[4];
        playerNames[0] = "sam k";
        playerNames[1] = "tom b";
        playerNames[2] = "lisa ";
        playerNames[3] = "jon r";
        soundOn = 1;
        loadOptions();
        loadSounds();
        game.soundEnabled = (soundOn == 1);
    }

    public final void loadSounds() {
        soundAttemptFailed = game.loadSound("/snd_attemptfailed.bin");
        soundFallOnFloor = game.loadSound("/snd_fallonfloor.bin");
        soundGetReady = game.loadSound("/snd_getready.bin");
        soundGo = game.loadSound("/snd_go.bin");
        soundMenuCancel = game.loadSound("/snd_menucancel.bin");
        soundMenuSelect = game.loadSound("/snd_menuselect.bin");
        soundNewRecord = game.loadSound("/snd_newrecord.bin");
        soundTitleJingle = game.loadSound("/snd_titlejingle.bin");
    }

    /**
     * Byte 0 is soundOn and byte 1 is not read. Player i's character j sits at 2 + i*5 + j, so
     * player 2's fourth character is byte 15. With no record the current values stay.
     */
    public static final void loadOptions() {
        byte[] data = GameCanvas.loadRecord("DPOPTIONS");
        if (data != null) {
            soundOn = data[0];
            for (int i = 0; i < 4; ++i) {
                playerNames[i] = "";
                for (int j = 0; j < 5; ++j) {
                    playerNames[i] = new StringBuffer().append(playerNames[i]).append((char) data[j + 2 + i * 5]).toString();
                }
            }
        }
    }

    public static final void saveOptions() {
        String name = "DPOPTIONS";
        byte[] data = new byte[22];
        data[0] = (byte) soundOn;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 5; ++j) {
                data[j + 2 + i * 5] = (byte) playerNames[i].charAt(j);
            }
        }
        game.saveRecord(name, data);
    }

    /**
     * The old screen and every cached sprite are released and collected before the next screen
     * allocates its own. Any index other than 1 to 5 leaves screen null, after which update and
     * paint do nothing.
     */
    private void setScreen(int nextScreenIndex) {
        screen = null;
        SpriteSheet.clearCache();
        System.gc();
        switch (nextScreenIndex) {
            case 1:
                screen = new SplashScreen(game);
                break;
            case 2:
                screen = new GameMenu(game);
                break;
            case 3:
                screen = new ThrowGameScreen(game);
                break;
            case 4:
                screen = new HighScoreScreen(game);
                break;
            case 5:
                screen = new IconScreen(game);
                break;
            default:
                break;
        }
        System.gc();
        screenIndex = nextScreenIndex;
    }

    @Override
    public final int update() {
        // Only paint sets state 1, so initialize runs after the splash is on screen. In state 2
        // the current screen still updates.
        if (screenState == 1) {
            initialize();
            screenState = 0;
        } else if (screen != null) {
            int nextScreenIndex = screen.update();
            if (nextScreenIndex != screenIndex) {
                setScreen(nextScreenIndex);
            }
        }
        return 0;
    }

    @Override
    public final void paint(Graphics g) {
        // The splash is drawn once, and nothing is painted while the state is 1.
        if (screenState == 2) {
            screenState = 1;
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            splash.drawFrame(g, 0, game.screenWidth / 2 - splash.width / 2, game.screenHeight / 2 - splash.height / 2);
            splash = null;
        }
        if (screenState == 0 && screen != null) {
            screen.paint(g);
        }
    }
}
