import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu, the text pages and the paused fight, through the phone. */
public class StartAndMenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startsWithSplashThenTitleThenMainMenu() throws Exception {
        assertEquals(0, Phone.model.state);
        Phone.waitForState(1);
        Phone.press(53);
        assertEquals(2, Phone.model.state);
        assertEquals("arcade", Phone.model.items[0]);
        assertEquals("exit game", Phone.model.items[Phone.model.items.length - 1]);
    }
}
