/*
 * Runs the title screen. Each update scrolls the race backdrop one more step, keeps the avatar
 * animated on the global frame tick, and plays the jingle once on the fifth update. update returns
 * 1 to stay, or 2 once a key in the 0x220 mask is pressed, stopping the jingle first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashScreen implements Screen {
    private GameCanvas game;
    private RaceView raceView;
    private CommandBar commandBar;
    private Avatar avatar;
    private int viewX;
    private int viewY;
    private int countdown;
    private int introTimer;
    private static Font titleFont;

    public SplashScreen(GameCanvas c) {
        game = c;
        avatar = new Avatar(game);
        avatar.setSheetIndex(0);
        // viewX and viewY are still 0 here, so the avatar sits at 40, 40.
        avatar.setPosition(viewX + 40, viewY + 40);
        avatar.setPose(0);
        avatar.setAction(2);
        raceView = new RaceView(game);
        raceView.setScene(0);
        commandBar = new CommandBar(game);
        commandBar.setState(0);
        commandBar.setFaceVisible(false);
        viewY = (countdown = viewX = 0);
        viewX -= 24;
        viewY -= 16;
        raceView.setOrigin(viewX, viewY);
        game.resetKeyQueue();
        game.scheduleNextFrame();
        introTimer = 5;
        titleFont = Font.getFont(64, 1, 8);
    }

    public final int update() {
        raceView.setOffset(countdown, 0);
        --countdown;
        avatar.tick();
        // Overrides the tick just made, so the animation follows game.frameTick.
        avatar.setFrame(game.frameTick);
        if (introTimer > 0 && --introTimer == 0) {
            GameController.game.playSound(GameController.soundTitleJingle, 1);
        }
        int keys = game.pollKey();
        if (keys != -1 && (keys & 0x220) != 0) {
            GameController.game.stopSound(GameController.soundTitleJingle);
            return 2;
        }
        return 1;
    }

    public final void paint(Graphics g) {
        raceView.paint(g);
        avatar.paint(g);
        GameController.font.drawText(g, GameController.texts[140], game.screenWidth / 2, 10, true);
        GameController.font.drawText(g, GameController.texts[141], game.screenWidth / 2, 26, true);
        // Resets the clip to the whole screen so that no clip left by the earlier drawing cuts off
        // the title string.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawString(GameController.texts[142], 15, 102, 20);
        commandBar.draw(g);
    }
}
