/*
 * Checks that the title screen leads to a six-row main menu and back, and checks the title scene's
 * sky and grass colours on a 240x320 screen, read from its back buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Hosted {
    @Test
    public void fireOpensTheMainMenuAndBackReturnsToTheTitle() throws Exception {
        String[] texts = host.get("GameController", "texts");
        assertEquals("play", texts[51]);
        host.mainMenu();
        Object list = Host.field(host.screen(), "menuList");
        String[] labels = Host.field(list, "labels");
        assertEquals(6, labels.length);
        // Exit is the sixth label, which is why MenuTest reaches it with five DOWN presses.
        assertEquals("exit", labels[5]);
        host.press(Host.BACK);
        host.reach("SplashScreen");
    }

    /** Sky from the top to half height, growing darker; grass below it to the bottom, growing lighter. */
    @Test
    public void theTitleSceneFillsATallerScreenWithSkyAndGrass() throws Exception {
        host.stop();
        host = new Host(240, 320);
        Image back = Host.field(Host.field(host.screen(), "raceView"), "backBuffer");
        int[] column = new int[320];
        // Reads the one-pixel column at x 0, from the top row to the bottom, as ARGB values.
        back.getRGB(column, 0, 1, 0, 0, 1, 320);
        for (int y = 1; y < 320; y++) {
            int green = column[y] >> 8 & 0xFF, above = column[y - 1] >> 8 & 0xFF;
            // Row 160 is half of 320. Above it, blue is full and green never rises; from it down,
            // only green is set. Row 160 skips the rise check because the sky row above it is not
            // grass.
            if (y < 160) {
                assertEquals("sky at row " + y, 0xFF, column[y] & 0xFF);
                assertTrue("sky darkens at row " + y, green <= above && green >= 128);
            } else {
                assertEquals("grass at row " + y, 0, column[y] & 0xFF00FF);
                assertTrue("grass lightens at row " + y, y == 160 || green >= above && green >= 128);
            }
        }
    }
}
