import static org.junit.Assert.assertEquals;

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
        assertEquals("exit", labels[5]);
        host.press(Host.BACK);
        host.reach("SplashScreen");
    }
}
