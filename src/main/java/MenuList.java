/*
 * Animates a vertical list of text rows. init lays the rows out 14 px apart with offsets to
 * alternating sides. update slides them in, moves the selection from key codes and, once a choice
 * is made, slides the other rows out. draw paints each row as a bar with its label. update returns
 * -1 until the exit animation ends, then returns the chosen index, or -2 for cancel. The shared
 * pulse counter indexes palette so the selected row's colour throbs.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuList
{
    private GameCanvas game;
    private String[] labels;
    private int[] itemX;
    private int[] itemY;
    /**
     * Horizontal offset of each label from its resting x; driven towards 0 on entry and away from
     * it on exit.
     */
    private int[] velocities;
    private int scrollOffset;
    private int selectedIndex;
    private int transitionTicks;
    /**
     * Static, so all lists share one colour phase; always kept between 0 and 31.
     */
    public static int pulse;
    public static int[] palette;
    
    public MenuList(final GameCanvas game) {
        this.transitionTicks = 0;
        this.game = game;
    }
    
    /**
     * Half of itemSpacing is added to startX for every row. Rows start off to alternating sides,
     * with offsets 800, -1100, 1400 and -1700 for rows 0 to 3.
     */
    public final void init(final int startX, final int startY, int itemSpacing, final int n, final String[] labels, final boolean b) {
        itemSpacing /= 2;
        this.itemX = new int[labels.length];
        this.itemY = new int[labels.length];
        this.velocities = new int[labels.length];
        this.labels = labels;
        int startY2 = startY;
        for (int i = 0; i < labels.length; ++i, startY2 += 14) {
            this.itemX[i] = startX + itemSpacing;
            this.itemY[i] = startY2;
            this.velocities[i] = (((i & 0x1) == 0x0) ? (800 + i * 300) : (-800 - i * 300));
        }
        this.transitionTicks = 0;
        this.selectedIndex = 0;
        MenuList.pulse = 0;
    }
    
    public final void draw(final Graphics g) {
        for (int i = 0; i < this.labels.length; ++i) {
            g.setColor(4224908);
            g.fillRect(0, this.itemY[i] - this.scrollOffset, GameCanvas.screenWidth, 2);
            if (i == this.selectedIndex) {
                g.setColor(MenuList.palette[MenuList.pulse]);
            }
            else {
                g.setColor(2904930);
            }
            // Each row is a 2 px line, a 9 px fill starting at y+3 and another 2 px line at y+12,
            // all shifted up by scrollOffset.
            g.fillRect(0, this.itemY[i] + 2 - this.scrollOffset + 1, GameCanvas.screenWidth, 9);
            g.setColor(4224908);
            g.fillRect(0, this.itemY[i] + 2 + 10 - this.scrollOffset, GameCanvas.screenWidth, 2);
            GameController.font.drawText(g, this.labels[i], this.itemX[i] + this.velocities[i], this.itemY[i] + 2 - this.scrollOffset, true);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }
    
    /**
     * n is a queued key code, or -1 when there is none.
     */
    public final int update(final int n) {
        if (this.transitionTicks == 0) {
            ++MenuList.pulse;
            MenuList.pulse &= 0x1F;
            // Slide the items in towards their resting position
            for (int i = 0; i < this.labels.length; ++i) {
                // Each step removes a sixth of the offset, at least 1 towards zero, so the offset
                // reaches exactly 0: 800 becomes 667, then 556.
                int n2 = this.velocities[i] / 6;
                if (n2 == 0 && this.velocities[i] > 0) {
                    n2 = 1;
                }
                if (n2 == 0 && this.velocities[i] < 0) {
                    n2 = -1;
                }
                this.velocities[i] -= n2;
            }
            if (n != -1) {
                // Only press codes act here; releases lack 0x4000 and are ignored. The up and down
                // bits move the selection within bounds and restart the pulse.
                if ((n & 0x4000) != 0x0) {
                    if ((n & 0x8) != 0x0) {
                        MenuList.pulse = 0;
                        if (this.selectedIndex > 0) {
                            --this.selectedIndex;
                        }
                    }
                    if ((n & 0x10) != 0x0) {
                        MenuList.pulse = 0;
                        if (this.selectedIndex < this.labels.length - 1) {
                            ++this.selectedIndex;
                        }
                    }
                    // 0x220 combines the FIRE bit 32 with the soft-key bit 512; either one
                    // confirms the current row.
                    if ((n & 0x220) != 0x0) {
                        this.transitionTicks = 1;
                        GameCanvas.playSound(GameController.soundMenuSelect, 1);
                    }
                    if ((n & 0x100) != 0x0) {
                        this.transitionTicks = 1;
                        // -2 marks cancel; because no row matches it, every row slides out.
                        this.selectedIndex = -2;
                        GameCanvas.playSound(GameController.soundMenuCancel, 1);
                    }
                }
            }
        }
        else {
            MenuList.pulse = 0;
            // Slide the unselected items out of the screen
            for (int i = 0; i < this.labels.length; ++i) {
                if (i != this.selectedIndex) {
                    int n2 = this.velocities[i] / 6;
                    if (n2 == 0) {
                        // An offset too small to grow by a sixth is pushed 8 px, left for even
                        // rows and right for odd ones; after that it grows geometrically.
                        n2 = (((i & 0x1) == 0x0) ? -8 : 8);
                    }
                    this.velocities[i] += n2;
                }
            }
            ++this.transitionTicks;
            // transitionTicks is 1 on the frame of the choice, so the result is returned on the
            // 50th update after it.
            if (this.transitionTicks > 50) {
                return this.selectedIndex;
            }
        }
        // Eases the scroll a sixteenth of the way towards centring the selected row; integer
        // division leaves gaps under 16 px unchanged.
        scrollOffset += (this.selectedIndex * 14 - GameCanvas.screenHeight / 2 - this.scrollOffset) / 16;
        if (this.scrollOffset > this.labels.length * 14 - GameCanvas.screenHeight) {
            this.scrollOffset = this.labels.length * 14 - GameCanvas.screenHeight;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        return -1;
    }
    
    static {
        // 32 colours for pulse values 0 to 31. The second half mirrors the first, so the selected
        // row fades to black and back every 32 updates.
        MenuList.palette = new int[] { 16773393, 15654926, 14536717, 13418764, 12300555, 11182346, 10064137, 8945928, 7827463, 6709254, 5591045, 4472836, 3354627, 2236418, 1118209, 0, 0, 1118209, 2236418, 3354627, 4472836, 5591045, 6709254, 7827463, 8945928, 10064137, 11182346, 12300555, 13418764, 14536717, 15654926, 16773393 };
    }
}
