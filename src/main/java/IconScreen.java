/*
 * Shows a brief screen of texts[50] on a filled background, with the current event's icon above it
 * when GameController.showEventIcon is 1. With the icon, the text moves from 10 above the centre
 * to 10 below it.
 */
import javax.microedition.lcdui.Graphics;

public class IconScreen implements Screen {
    private GameCanvas game;
    private SpriteSheet icons;
    private int ticks;

    public IconScreen(GameCanvas game) {
        this.game = game;
        ticks = 0;
        icons = SpriteSheet.load("/icons.bin", 0, null);
        game.resetKeyQueue();
    }

    @Override
    public final int update() {
        // Returning 5, this screen's own index, keeps it shown; the sixth call returns
        // GameController.nextScreen instead.
        ticks++;
        if (ticks > 5) {
            return GameController.nextScreen;
        }
        return 5;
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(0x2C5362);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);

        if (GameController.showEventIcon == 1) {
            int iconId = GameController.eventIcons[GameController.event - 2];
            icons.drawFrame(g, iconId, game.screenWidth / 2 - 16, game.screenHeight / 2 - 32);
            GameController.font.drawText(g, GameController.texts[50], game.screenWidth / 2, game.screenHeight / 2 + 10, true);
        } else {
            GameController.font.drawText(g, GameController.texts[50], game.screenWidth / 2, game.screenHeight / 2 - 10, true);
        }
    }
}
