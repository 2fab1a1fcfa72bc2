/*
 * Draws a side-scrolling sports scene in layers: sky or gradient backdrop, grass, crowd and fence
 * strips, track tiles, distance markers and per-scene props such as a sand pit, platform, mats,
 * poles, a falling bar and hurdles. A caller picks a scene with setScene, which loads the sprite
 * sheets that scene's branches need, then positions the view each frame with setOrigin and
 * setOffset. advance steps the bar fall in scenes 5 and 9 once start has been called, and culls
 * small ground marks. paint draws everything behind the action, and paintPoles draws the uprights
 * as a separate pass.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceView {
    private static int counter = 0;
    private static final byte[][] lookupTable = {{92, -102, -28, 100, -78, -12, 116, -58, -4}, {-68, 96, 74, -49, 118, 98, -45, -116, 122}, {-23, 122, 4, -12, -101, 63, -1, -79, 81}, {48, 96, 115, 77, 118, -123, 100, -123, -116}};
    /**
     * Shared by every instance; set in the constructor and used by both marker routines, so it
     * must not be used before a RaceView exists.
     */
    private static Font font;
    /**
     * Chooses which sheets setScene loads and which branch paint, paintPoles and advance take;
     * values without a paint branch draw only the marks.
     */
    private int scene;
    private SpriteSheet grassSheet;
    private SpriteSheet trackSheet;
    private SpriteSheet skySheet;
    private SpriteSheet crowdSheet;
    private SpriteSheet boardingSheet;
    private SpriteSheet zandbakSheet;
    private SpriteSheet platformSheet;
    private SpriteSheet poleSheet;
    private SpriteSheet barSheet;
    private SpriteSheet matSheet;
    private SpriteSheet hurdleSheet;
    /**
     * Half-screen-wide gradient image for scene 0, drawn twice side by side; it is created on the
     * first switch to scene 0 and kept across later scene changes.
     */
    private Image backBuffer;
    private int originX;
    private int originY;
    /**
     * Horizontal scroll amount added to the world x of props and marks; its remainder modulo a
     * strip width tiles the repeating strips.
     */
    private int progress;
    private int heightOffset;
    private int barX;
    /**
     * Bar height below the ground line in quarter pixels; paint shifts it right by 2, so 256 puts
     * the bar 64 pixels below groundY.
     */
    private int dropOffset;
    /**
     * Grows by one each advance step, giving the bar an accelerating fall.
     */
    private int velocity;
    private int started;
    /**
     * Ten 0/1 entries; entries 2 to 9 pick the frame of the matching hurdle in drawHurdles.
     */
    private int[] flags;

    /**
     * Loads the track sheet used by scene 0 and drawTrack; the other sheets are loaded per scene
     * in setScene.
     */
    public RaceView(GameCanvas gameCanvas) {
        this.grassSheet = SpriteSheet.load("/grass.bin", 4, null);
        this.trackSheet = SpriteSheet.load("/track.bin", 0, null);
        this.skySheet = SpriteSheet.load("/bluegradient.bin", 4, null);
        this.flags = new int[10];
        // MIDP constants: proportional face (64), plain style (0), small size (8).
        font = Font.getFont(64, 0, 8);
    }

    // marks left where a landing happened or a hurdle was knocked: world x, and y below the ground line
    private int[] markX = new int[8];
    private int[] markY = new int[8];
    /**
     * Number of live entries at the front of markX and markY, from 0 to 8.
     */
    private int marks;

    private void clearMarks() {
        this.marks = 0;
    }

    public final void drawMarks(Graphics g) {
        g.setColor(64, 32, 16);
        for (int i = 0; i < this.marks; i++) {
            // Marks scroll with the world through progress and sit relative to the ground line, so
            // they move with the view; each is a 4 by 2 brown block.
            g.fillRect(this.progress + this.markX[i], this.originY + this.heightOffset + this.markY[i], 4, 2);
        }
    }

    // drops the marks that have scrolled off the left edge
    private void dropPassedMarks() {
        // Walking backwards means the last entry swapped into slot i has a higher index and was
        // already tested, so no mark is skipped.
        for (int i = this.marks - 1; i >= 0; i--) {
            // A mark is dropped once its screen x passes 8 pixels left of the screen edge, wide
            // enough that a 4-pixel block has fully left.
            if (this.progress + this.markX[i] < -8) {
                this.marks--;
                this.markX[i] = this.markX[this.marks];
                this.markY[i] = this.markY[this.marks];
            }
        }
    }

    public final void addMark(int x, int y) {
        // Once eight marks exist, further marks are ignored until some scroll off.
        if (this.marks < this.markX.length) {
            this.markX[this.marks] = x;
            this.markY[this.marks++] = y;
        }
    }

    /**
     * Call once per frame tick; the fall runs only after start, and mark culling runs in every
     * scene.
     */
    public final void advance() {
        switch (this.scene) {
            case 5:
            case 9:
                if (this.started == 1) {
                    // Starting from 128 after resetPhysics, the offset goes 129, 131, 134 and so
                    // on; after the 16th step it is 264, and the next call clamps it to 256.
                    if (this.dropOffset < 256) {
                        this.velocity++;
                        this.dropOffset += this.velocity;
                    } else {
                        this.dropOffset = 256;
                    }
                }
                break;
        }
        dropPassedMarks();
    }

    public final void setScene(int newScene) {
        // Puts the bar at progress + 469, 11 pixels left of the poles that paintPoles draws at
        // progress + 480.
        this.barX = 469;
        resetPhysics();
        // Every scene except 0 reloads the crowd sheet, because drawGround uses it; sheets loaded
        // for earlier scenes are kept.
        this.crowdSheet = null;
        this.scene = newScene;
        switch (this.scene) {
            case 0:
                if (this.backBuffer == null) {
                    try {
                        // The image is half the screen width because paint draws it twice to fill
                        // the screen.
                        this.backBuffer = Image.createImage(GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
                    } catch (Exception e) {
                    }
                }
                // sky gradient in the upper half, grass gradient below
                Graphics bbGraphics = this.backBuffer.getGraphics();
                for (int row = 0; row < GameCanvas.screenHeight / 2; row++) {
                    // Green falls from 255 to about 128 down the upper half; with a 320-pixel
                    // screen, row 159 gives 255 - 127 = 128.
                    bbGraphics.setColor(0, 255 - (row * 256 / GameCanvas.screenHeight), 255);
                    bbGraphics.drawLine(0, row, GameCanvas.screenWidth / 2, row);
                }
                for (int row2 = 0; row2 < GameCanvas.screenHeight / 2; row2++) {
                    // Green rises from 128 to about 255; with a 320-pixel screen, row 159 gives
                    // 127 + 128 = 255.
                    bbGraphics.setColor(0, (row2 * 256 / GameCanvas.screenHeight) + 128, 0);
                    bbGraphics.drawLine(0, row2 + GameCanvas.screenHeight / 2, GameCanvas.screenWidth / 2, row2 + GameCanvas.screenHeight / 2);
                }
                break;
            case 2:
            case 6:
            case 11:
                this.crowdSheet = SpriteSheet.load("/crowd.bin", 4, null);
                this.boardingSheet = SpriteSheet.load("/boarding.bin", 4, null);
                break;
            case 3:
            case 10:
                this.crowdSheet = SpriteSheet.load("/crowd.bin", 4, null);
                this.boardingSheet = SpriteSheet.load("/boarding.bin", 4, null);
                this.zandbakSheet = SpriteSheet.load("/zandbak.bin", 0, null);
                break;
            case 4:
            case 8:
                this.crowdSheet = SpriteSheet.load("/crowd.bin", 4, null);
                this.boardingSheet = SpriteSheet.load("/boarding.bin", 4, null);
                this.platformSheet = SpriteSheet.load("/platform.bin", 0, null);
                break;
            case 5:
            case 9:
                this.crowdSheet = SpriteSheet.load("/crowd.bin", 4, null);
                this.boardingSheet = SpriteSheet.load("/boarding.bin", 4, null);
                this.platformSheet = SpriteSheet.load("/platform.bin", 0, null);
                this.poleSheet = SpriteSheet.load("/statief1.bin", 0, null);
                this.barSheet = SpriteSheet.load("/stang.bin", 0, null);
                this.matSheet = SpriteSheet.load("/matten.bin", 0, null);
                break;
            case 7:
                this.crowdSheet = SpriteSheet.load("/crowd.bin", 4, null);
                this.boardingSheet = SpriteSheet.load("/boarding.bin", 4, null);
                this.hurdleSheet = SpriteSheet.load("/hurdles.bin", 0, null);
                break;
        }
        // Marks from the previous scene are discarded so they don't reappear at the same world
        // positions.
        clearMarks();
    }

    /**
     * originX is the screen x where the tiled strips begin, and originY is the base of the ground
     * line before heightOffset is added.
     */
    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * The x value becomes the scroll used for props, marks and strip phase; the y value shifts the
     * whole scene vertically.
     */
    public final void setOffset(int x, int y) {
        this.progress = x;
        this.heightOffset = y;
    }

    public final void clearFlags() {
        for (int i = 0; i < 10; i++) {
            this.flags[i] = 0;
        }
    }

    /**
     * Indexes outside 0 to 9 throw ArrayIndexOutOfBoundsException; only indexes 2 to 9 change what
     * drawHurdles shows.
     */
    public final void setFlag(int idx) {
        this.flags[idx] = 1;
    }

    public final int getFlag(int idx) {
        return this.flags[idx];
    }

    public final void resetPhysics() {
        this.started = 0;
        this.velocity = 0;
        // 128 places the bar 32 pixels below the ground line until start or setDrop moves it.
        this.dropOffset = 128;
    }

    public final void start() {
        this.started = 1;
    }

    /**
     * In scene 9 y is scaled by 4, so each unit raises the bar one pixel after the quarter-pixel
     * shift; elsewhere a unit is a quarter pixel. With y = 10, scene 5 gives 230, drawn 57 pixels
     * down, and scene 9 gives 200, drawn 50 pixels down.
     */
    public final void setDrop(int y) {
        if (this.scene == 9) {
            y *= 4;
        }
        this.dropOffset = 240 - y;
    }

    /**
     * Each scene draws ground first, then track, markers and props, so later calls cover earlier
     * ones; marks are drawn last in every scene.
     */
    public final void paint(Graphics g) {
        int groundY = this.originY + this.heightOffset;
        switch (this.scene) {
            case 0:
                // Track tiles are 20 pixels wide and drawn as twelve tiles spanning 240 pixels,
                // phase-shifted by progress modulo 60; tiles with i % 3 == 1 use frame 1.
                int tile = this.progress % 60;
                // Anchor 20 is TOP | LEFT.
                g.drawImage(this.backBuffer, 0, 0, 20);
                g.drawImage(this.backBuffer, GameCanvas.screenWidth / 2, 0, 20);
                for (int i = 0; i < 12; i++) {
                    this.trackSheet.drawFrame(g, i % 3 == 1 ? 1 : 0, this.originX + tile + (i * 20), groundY + 84);
                }
                break;
            case 2:
            case 6:
            case 11:
                drawGround(g, this.originX, groundY);
                drawTrack(g, this.originX, groundY, 10000);
                break;
            case 3:
                drawGround(g, this.originX, groundY);
                // The track stops at the sand pit start, progress + 430, so the pit is not drawn
                // over track tiles.
                drawTrack(g, this.originX, groundY, this.progress + 30 + 400);
                drawMarkersBehind(g, this.originX, groundY, this.progress + 50 + 400);
                // The pit is a left end at 430, ten middle pieces from 460 to 730, and a right end
                // at 760, all offset by progress.
                this.zandbakSheet.drawFrame(g, 0, this.progress + 30 + 400, groundY + 74);
                for (int i2 = 0; i2 < 10; i2++) {
                    this.zandbakSheet.drawFrame(g, 1, this.progress + 60 + (i2 * 30) + 400, groundY + 74);
                }
                this.zandbakSheet.drawFrame(g, 2, this.progress + 360 + 400, groundY + 74);
                break;
            case 4:
            case 8:
                drawGround(g, this.originX, groundY);
                this.platformSheet.drawFrame(g, 0, this.progress + 10 + 400, groundY + 74);
                drawMarkersAhead(g, this.originX, groundY, this.progress + 50 + 400);
                break;
            case 5:
                drawGround(g, this.originX, groundY);
                drawTrack(g, this.originX, groundY, this.progress + 80 + 400);
                drawMarkersBehind(g, this.originX, groundY, this.progress + 50 + 400);
                // The mats are a left end at 460, nine 12-pixel middles from 472 to 568, and a
                // right end at 580.
                this.matSheet.drawFrame(g, 0, this.progress + 60 + 400, groundY + 64);
                for (int i3 = 0; i3 < 9; i3++) {
                    this.matSheet.drawFrame(g, 1, this.progress + 72 + (i3 * 12) + 400, groundY + 64);
                }
                this.matSheet.drawFrame(g, 2, this.progress + 180 + 400, groundY + 64);
                g.setColor(255, 255, 255);
                // These three 1-pixel lines at x 468 to 470 are a copy of the paintPoles uprights,
                // shifted 12 left and 35 up, drawn behind the bar.
                g.drawLine((this.progress + 80 + 400) - 12, (groundY + 97) - 35, (this.progress + 80 + 400) - 12, (groundY + 2) - 35);
                g.setColor(0, 0, 0);
                g.drawLine((this.progress + 81 + 400) - 12, (groundY + 97) - 35, (this.progress + 81 + 400) - 12, (groundY + 2) - 35);
                g.setColor(0, 0, 0);
                g.drawLine((this.progress + 82 + 400) - 12, (groundY + 97) - 35, (this.progress + 82 + 400) - 12, (groundY + 2) - 35);
                // The bar's y is groundY plus a quarter of dropOffset, keeping sub-pixel fall
                // precision.
                this.barSheet.drawFrame(g, 0, this.progress + this.barX, groundY + (this.dropOffset >> 2));
                break;
            case 7:
                drawGround(g, this.originX, groundY);
                drawTrack(g, this.originX, groundY, 10000);
                drawHurdles(g, this.originX, groundY);
                break;
            case 9:
                // The sky is filled only when its bottom edge, groundY + 16, is on screen.
                if (groundY + 16 > 0) {
                    g.setColor(0, 96, 255);
                    g.fillRect(0, 0, GameCanvas.screenWidth, groundY + 16);
                }
                drawGround(g, this.originX, groundY);
                drawTrack(g, this.originX, groundY, this.progress + 80 + 400);
                drawMarkersBehind(g, this.originX, groundY, this.progress + 50 + 400);
                this.matSheet.drawFrame(g, 0, this.progress + 60 + 400, groundY + 64);
                // This scene has nineteen middle mats from 472 to 688 and a right end at 700.
                for (int i4 = 0; i4 < 19; i4++) {
                    this.matSheet.drawFrame(g, 1, this.progress + 72 + (i4 * 12) + 400, groundY + 64);
                }
                this.matSheet.drawFrame(g, 2, this.progress + 300 + 400, groundY + 64);
                g.setColor(255, 255, 255);
                // These back lines reach groundY - 107, taller than in scene 5, matching the
                // taller uprights in paintPoles.
                g.drawLine((this.progress + 80 + 400) - 12, (groundY + 97) - 35, (this.progress + 80 + 400) - 12, (groundY - 72) - 35);
                g.setColor(0, 0, 0);
                g.drawLine((this.progress + 81 + 400) - 12, (groundY + 97) - 35, (this.progress + 81 + 400) - 12, (groundY - 72) - 35);
                g.setColor(0, 0, 0);
                g.drawLine((this.progress + 82 + 400) - 12, (groundY + 97) - 35, (this.progress + 82 + 400) - 12, (groundY - 72) - 35);
                this.barSheet.drawFrame(g, 0, this.progress + this.barX, groundY + (this.dropOffset >> 2));
                break;
            case 10:
                drawGround(g, this.originX, groundY);
                drawTrack(g, this.originX, groundY, this.progress + 50 + 400);
                drawMarkersBehind(g, this.originX, groundY, this.progress + 50 + 400);
                this.zandbakSheet.drawFrame(g, 3, this.progress + 50 + 400, groundY + 74);
                drawMarkersAhead(g, this.originX, groundY, this.progress + 50 + 400);
                break;
            default:
                break;
        }
        drawMarks(g);
    }

    /**
     * Painted separately so the caller can draw other things between paint and this call; only
     * scenes 5 and 9 draw anything.
     */
    public final void paintPoles(Graphics g) {
        int groundY = this.originY + this.heightOffset;
        switch (this.scene) {
            case 5:
                this.poleSheet.drawFrame(g, 0, this.progress + 76 + 400, groundY + 97);
                g.setColor(255, 255, 255);
                g.drawLine(this.progress + 80 + 400, groundY + 97, this.progress + 80 + 400, groundY + 2);
                g.setColor(0, 0, 0);
                g.drawLine(this.progress + 81 + 400, groundY + 97, this.progress + 81 + 400, groundY + 2);
                g.setColor(0, 0, 0);
                g.drawLine(this.progress + 82 + 400, groundY + 97, this.progress + 82 + 400, groundY + 2);
                return;
            case 9:
                this.poleSheet.drawFrame(g, 0, this.progress + 76 + 400, groundY + 97);
                g.setColor(255, 255, 255);
                // Scene 9 uprights run from groundY + 97 up to groundY - 72, against groundY + 2
                // in scene 5.
                g.drawLine(this.progress + 80 + 400, groundY + 97, this.progress + 80 + 400, groundY - 72);
                g.setColor(0, 0, 0);
                g.drawLine(this.progress + 81 + 400, groundY + 97, this.progress + 81 + 400, groundY - 72);
                g.setColor(0, 0, 0);
                g.drawLine(this.progress + 82 + 400, groundY + 97, this.progress + 82 + 400, groundY - 72);
                return;
            default:
                return;
        }
    }

    private final void drawGround(Graphics g, int worldX, int worldY) {
        g.setColor(51, 204, 51);
        g.fillRect(0, worldY + 54, GameCanvas.screenWidth, 90);
        g.fillRect(0, worldY + 54, GameCanvas.screenWidth, 74);
        // Crowd frames are 104 pixels apart, so three copies shifted by progress modulo 104 cover
        // 312 pixels and repeat seamlessly.
        int crowd = this.progress % 104;
        this.crowdSheet.drawFrame(g, 0, worldX + crowd + 0, worldY + 14);
        this.crowdSheet.drawFrame(g, 0, worldX + crowd + 104, worldY + 14);
        this.crowdSheet.drawFrame(g, 0, worldX + crowd + 208, worldY + 14);
        // Fence frames alternate 0 and 1 every 110 pixels, so the pattern repeats every 220 pixels
        // and the modulo uses 220.
        int fence = this.progress % 220;
        this.boardingSheet.drawFrame(g, 0, worldX + fence + 0, worldY + 38);
        this.boardingSheet.drawFrame(g, 1, worldX + fence + 110, worldY + 38);
        this.boardingSheet.drawFrame(g, 0, worldX + fence + 220, worldY + 38);
        this.boardingSheet.drawFrame(g, 1, worldX + fence + 330, worldY + 38);
    }

    /**
     * Draws twelve 20-pixel tiles in 60-pixel groups of frames 0, 1, 0, and skips any tile whose
     * left edge is at or past clipRight; passing 10000 draws them all for any ordinary originX.
     */
    private final void drawTrack(Graphics g, int worldX, int worldY, int clipRight) {
        int tile = this.progress % 60;
        for (int i = 0; i < 4; i++) {
            if (worldX + tile + 0 + (i * 60) < clipRight) {
                this.trackSheet.drawFrame(g, 0, worldX + tile + 0 + (i * 60), worldY + 74);
            }
            if (worldX + tile + 20 + (i * 60) < clipRight) {
                this.trackSheet.drawFrame(g, 1, worldX + tile + 20 + (i * 60), worldY + 74);
            }
            if (worldX + tile + 40 + (i * 60) < clipRight) {
                this.trackSheet.drawFrame(g, 0, worldX + tile + 40 + (i * 60), worldY + 74);
            }
        }
    }

    /**
     * Labels 10 to 90 in steps of 10 at 100-pixel spacing to the right of eventX, each followed by
     * text 13. Example: eventX - worldX = 450 gives the first marker at 450 + 100 - 15 = 535.
     */
    private final void drawMarkersAhead(Graphics g, int worldX, int worldY, int eventX) {
        g.setFont(font);
        g.setColor(16777215);
        for (int meter = 1; meter < 10; meter++) {
            int screenX = ((eventX - worldX) + (meter * 100)) - 15;
            // Markers only move further right as meter grows, so the loop stops at the first one
            // beyond 32 pixels past the right edge.
            if (screenX > GameCanvas.screenWidth + 32) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            } else if (screenX > -64) {
                g.setColor(255, 255, 255);
                // The line's bottom end is pushed away from the screen centre by half the marker's
                // distance from it, slanting lines on either side in opposite directions.
                g.drawLine(screenX, worldY + 50, screenX - (((GameCanvas.screenWidth / 2) - screenX) >> 1), worldY + 160);
                // Anchor 17 is TOP | HCENTER, so the label is centred 14 pixels left of the marker
                // line.
                g.drawString("" + (meter * 10) + GameController.texts[13], screenX - 14, worldY + 55, 17);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private final void drawMarkersBehind(Graphics g, int worldX, int worldY, int eventX) {
        g.setFont(font);
        g.setColor(16777215);
        for (int meter = 1; meter < 4; meter++) {
            // Labels 10 to 30 are placed 100, 200 and 300 pixels left of eventX, with no slanted
            // lines.
            int screenX = (eventX - worldX) - (meter * 100);
            // Later markers lie further left, so the first one more than 64 pixels off the left
            // edge ends the loop.
            if (screenX < -64) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            }
            if (screenX < GameCanvas.screenWidth + 32) {
                g.drawString("" + (meter * 10) + GameController.texts[13], screenX - 14, worldY + 55, 17);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Hurdles 2 to 9 sit 250 pixels apart starting 500 pixels right of worldX plus progress; a
     * hurdle switches to frame 1 when setFlag is called with its index.
     */
    private final void drawHurdles(Graphics g, int worldX, int worldY) {
        int start = this.progress;
        for (int i = 2; i < 10; i++) {
            this.hurdleSheet.drawFrame(g, this.flags[i], worldX + (i * 250) + start, worldY + 54);
        }
    }
}
