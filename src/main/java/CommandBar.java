/*
 * Draws the frame around game screens: a gradient strip at the top holding a label, and a strip at
 * the bottom with back and face icons. During play it also draws a tap bar with a marker, the
 * player's name and a timer. setState picks which parts draw paints, the set*Visible methods hide
 * individual parts, and setLabel, setBar and setProgress supply the text, the bar position and the
 * timer value. tick must run once per frame for the bar's flash to fade, while the label ticker
 * advances inside draw. All positions assume a 128 by 128 area rather than the actual screen size.
 */
import javax.microedition.lcdui.Graphics;

public class CommandBar
{
    private GameCanvas game;
    private int textX;
    /**
     * Pixel width of label in the shared font; decides whether the label scrolls and when the
     * ticker wraps.
     */
    private int labelWidth;
    private String label;
    private boolean scrolling;
    private boolean bgVisible;
    private boolean faceVisible;
    private boolean backVisible;
    private boolean barVisible;
    /**
     * Selects the layout in draw; values outside 0 to 14 draw nothing.
     */
    private int state;
    private SpriteSheet backgroundSprite;
    private SpriteSheet faceSprite;
    private SpriteSheet backSprite;
    private SpriteSheet timeSprite;
    private SpriteSheet tapBarSprite;
    private int barMax;
    private int barValue;
    private int panelX;
    private int panelY;
    /**
     * Strength of the flash around the tap bar; set by setBar and reduced by 4 on every tick.
     */
    private int flashLevel;
    /**
     * Ticks since the flash started; the flash frame grows by 1 px on each side every 4 ticks.
     */
    private int flashTicks;
    /**
     * Value shown in the time frame, formatted through HighScoreScreen.
     */
    private int progress;
    
    public CommandBar(final GameCanvas game) {
        this.game = game;
        this.backgroundSprite = SpriteSheet.load("/bluegradient.bin", 4, null);
        this.faceSprite = SpriteSheet.load("/gopic.bin", 0, null);
        this.backSprite = SpriteSheet.load("/back.bin", 0, null);
        this.timeSprite = SpriteSheet.load("/time_frame.bin", 0, null);
        this.tapBarSprite = SpriteSheet.load("/tapbar.bin", 0, null);
        this.textX = GameCanvas.screenWidth;
        this.label = "";
        this.bgVisible = true;
        this.faceVisible = true;
        this.backVisible = true;
        this.barVisible = true;
    }
    
    /**
     * Must be called once per frame so that a flash started by setBar fades out.
     */
    public final void tick() {
        this.decayFlash();
    }
    
    public final void setState(final int state) {
        this.state = state;
    }
    
    public final void setBgVisible(final boolean bgVisible) {
        this.bgVisible = bgVisible;
    }
    
    public final void setBarVisible(final boolean barVisible) {
        this.barVisible = barVisible;
    }
    
    public final void setBackVisible(final boolean backVisible) {
        this.backVisible = backVisible;
    }
    
    public final void setFaceVisible(final boolean faceVisible) {
        this.faceVisible = faceVisible;
    }
    
    /**
     * Example: on a 128 px screen, a 200 px label starts at x 128 and moves 4 px per draw. It
     * wraps after 83 draws, once it passes x -200.
     */
    public final void setLabel(final String label) {
        this.label = label;
        this.labelWidth = GameController.font.textWidth(this.label);
        // Labels wider than the screen scroll as a ticker
        if (this.labelWidth < GameCanvas.screenWidth) {
            this.textX = 4;
            this.scrolling = false;
        }
        else {
            this.textX = GameCanvas.screenWidth;
            this.scrolling = true;
        }
    }
    
    public final void draw(final Graphics g) {
        // n2 and n3 fix the layout width and height at 128, so the bottom strip sits at y 112 and
        // the icons at y 114.
        final int n = 0;
        final int n2 = 128;
        final int n3 = 128;
        final int n4 = 0;
        final int n5 = 0;
        switch (this.state) {
            case 0: {
                // State 0 draws only the bottom strip, the back icon and the face icon.
                this.backgroundSprite.drawFrame(g, 0, n4 + n, n5 + n3 - 16);
                if (this.backVisible) {
                    this.backSprite.drawFrame(g, 0, n4 + n + 8, n5 + n3 - 14);
                }
                this.faceSprite.drawFrame(g, 0, n4 + n2 - 8 - this.faceSprite.width, n5 + n3 - 14);
                break;
            }
            // States 13 and 14 add a top strip with a label that never scrolls here; the face icon
            // ignores faceVisible.
            case 13:
            case 14: {
                this.backgroundSprite.drawFrame(g, 0, n4 + n, 0);
                GameController.font.drawText(g, this.label, this.textX, 2, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.bgVisible) {
                    this.backgroundSprite.drawFrame(g, 0, n4 + n, n5 + n3 - 16);
                }
                if (this.backVisible) {
                    this.backSprite.drawFrame(g, 0, n4 + n + 8, n5 + n3 - 14);
                }
                this.faceSprite.drawFrame(g, 0, n4 + n2 - 8 - this.faceSprite.width, n5 + n3 - 14);
                break;
            }
            case 1: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.backgroundSprite.drawFrame(g, 0, n4 + n, 0);
                GameController.font.drawText(g, this.label, this.textX, 2, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.bgVisible) {
                    this.backgroundSprite.drawFrame(g, 0, n4 + n, n5 + n3 - 16);
                }
                if (this.backVisible) {
                    this.backSprite.drawFrame(g, 0, n4 + n + 8, n5 + n3 - 14);
                }
                if (this.faceVisible) {
                    this.faceSprite.drawFrame(g, 0, n4 + n2 - 8 - this.faceSprite.width, n5 + n3 - 14);
                }
                // The ticker moves per paint, not per update, so repaints skipped by the game loop
                // slow it down.
                if (this.scrolling) {
                    this.textX -= 4;
                }
                if (this.textX < -this.labelWidth) {
                    this.textX = GameCanvas.screenWidth;
                    break;
                }
                break;
            }
            case 4:
            case 8:
            case 10:
            case 5:
            case 9:
            case 3:
            case 11:
            case 6:
            case 7:
            // Play states draw the tap bar, plus the name at playerNames[currentPlayer] in the
            // bottom-left corner, instead of the icons.
            case 2: {
                this.backgroundSprite.drawFrame(g, 0, n4 + n, 0);
                GameController.font.drawText(g, this.label, this.textX, 2, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.bgVisible) {
                    this.backgroundSprite.drawFrame(g, 0, n4 + n, n5 + n3 - 16);
                }
                if (this.scrolling) {
                    this.textX -= 4;
                }
                if (this.textX < -this.labelWidth) {
                    this.textX = GameCanvas.screenWidth;
                }
                this.drawBar(g, n2, n3);
                GameController.font.drawText(g, GameController.playerNames[GameController.currentPlayer], 8, GameCanvas.screenHeight - 13, false);
                break;
            }
        }
        // The second switch picks the timer format: the full time for states 2, 6, 7 and 11,
        // tenths for 4, 8 and 10, and hundredths for 3, 5 and 9.
        switch (this.state) {
            case 7:
            case 11:
            case 6:
            case 2: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.timeSprite.drawFrame(g, 0, n4 + n2 - this.timeSprite.width, n5 + n3 - this.timeSprite.height - 1);
                this.drawTime(g, n2, n3);
                break;
            }
            case 4:
            case 8:
            case 10: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.timeSprite.drawFrame(g, 0, n4 + n2 - this.timeSprite.width, n5 + n3 - this.timeSprite.height - 1);
                this.drawTenths(g, n2, n3);
                break;
            }
            case 3:
            case 5:
            case 9: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.timeSprite.drawFrame(g, 0, n4 + n2 - this.timeSprite.width, n5 + n3 - this.timeSprite.height - 1);
                this.drawHundredths(g, n2, n3);
                break;
            }
        }
    }
    
    /**
     * barValue measured against barMax sets the marker position. A positive n restarts the flash
     * at that strength; zero or less leaves a running flash alone.
     */
    public final void setBar(final int barMax, final int barValue, final int panelX, final int panelY, final int n) {
        this.barMax = barMax;
        this.barValue = barValue;
        this.panelX = panelX;
        this.panelY = panelY;
        if (n > 0) {
            this.flashLevel = n;
            this.flashTicks = 0;
        }
    }
    
    /**
     * Example: a flash of strength 32 lasts 8 ticks before reaching 0.
     */
    private void decayFlash() {
        this.flashLevel -= 4;
        ++this.flashTicks;
        if (this.flashLevel < 0) {
            this.flashLevel = 0;
        }
    }
    
    private void drawBar(final Graphics g, final int n, final int n2) {
        if (!this.barVisible) {
            return;
        }
        // Centres the bar horizontally on the screen; it sits 44 px above the bottom of the
        // layout, at y 84.
        final int n3 = GameCanvas.screenWidth / 2 - this.tapBarSprite.width / 2;
        if (this.flashLevel > 0) {
            // Expanding frame that fades from white to the bar colour
            final int n4 = this.flashTicks / 4;
            final int flashLevel = this.flashLevel;
            // Strength above 32 counts as 32, which gives pure white, and the colour blends
            // towards 111, 176, 76 as the strength drops. At 16 the red part is (16*255 +
            // 16*111)/32 = 183.
            int flashLevel2 = (flashLevel > 32) ? 32 : flashLevel;
            int n5 = (flashLevel2 * 255 + (32 - flashLevel2) * 111) / 32;
            int n6 = (flashLevel2 * 255 + (32 - flashLevel2) * 176) / 32;
            flashLevel2 = (flashLevel2 * 255 + (32 - flashLevel2) * 76) / 32;
            if (n5 > 255) {
                n5 = 255;
            }
            if (n6 > 255) {
                n6 = 255;
            }
            if (flashLevel2 > 255) {
                flashLevel2 = 255;
            }
            g.setColor(n5, n6, flashLevel2);
            g.drawRect(n3 - n4, n2 - 44 - n4, this.tapBarSprite.width + n4 * 2, this.tapBarSprite.height + n4 * 2);
        }
        this.tapBarSprite.drawFrame(g, 0, n3, n2 - 44);
        // Marker x within the bar; a barMax of zero divides by 1 instead. With a 64 px bar, value
        // 30 and max 120, the marker sits 16 px in.
        final int n7 = this.barValue * this.tapBarSprite.width / ((this.barMax == 0) ? 1 : this.barMax);
        g.setColor(0, 0, 0);
        g.fillRect(n3 + n7, n2 - 44, 1, 10);
    }
    
    public final void setProgress(final int progress) {
        this.progress = progress;
    }
    
    private void drawHundredths(final Graphics g, final int n, final int n2) {
        GameController.font.drawText(g, HighScoreScreen.formatHundredths(this.progress), n - 30, n2 - 12, true);
    }
    
    private void drawTime(final Graphics g, final int n, final int n2) {
        String s = HighScoreScreen.formatTime(this.progress);
        // Strings longer than 6 characters are cut to their first 7, which only shortens strings
        // of 8 or more.
        if (s.length() > 6) {
            s = s.substring(0, 7);
        }
        // Drawn 4 px further left than the tenths and hundredths forms.
        GameController.font.drawText(g, s, n - 34, n2 - 12, true);
    }
    
    private void drawTenths(final Graphics g, final int n, final int n2) {
        GameController.font.drawText(g, HighScoreScreen.formatTenths(this.progress), n - 30, n2 - 12, true);
    }
}
