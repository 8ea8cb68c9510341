/*
 * Exercises the phone's start, its main menu, the text pages and a paused fight. Runs in name
 * order on one phone started with start only, so test1 can see the splash and each later test
 * begins where the previous one stopped. test3 leaves a paused fight behind, which test4 replaces
 * by forcing the menu. test4 ends the MIDlet, so it has to stay last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, the main menu, the text pages and the paused fight, through the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void test1StartsWithSplashThenTitleThenMainMenu() throws Exception {
        // Read right after start, while the game is still in state 0.
        assertEquals(0, Phone.model.state);
        Phone.waitForState(1);
        Phone.press(53);
        assertEquals(2, Phone.model.state);
        assertEquals("arcade", Phone.model.items[0]);
    }

    @Test
    public void test2TextPageScrollsWhileEightIsHeldAndBackReturns() throws Exception {
        Phone.choose("instruction");
        assertEquals(4, Phone.model.state);
        Phone.hold(56);
        // scrollOffset falls while key 8 is held; the test waits until it reaches -18 before
        // letting go.
        Phone.waitFor(() -> (Integer)Phone.menu("scrollOffset") <= -18, 5);
        Phone.release(56);
        int stopped = (Integer)Phone.menu("scrollOffset");
        // The offset must stay unchanged for 200 ms after release, which shows that scrolling
        // stops with the key.
        Thread.sleep(200);
        assertEquals(stopped, Phone.menu("scrollOffset"));
        Phone.press(-4);
        assertEquals(2, Phone.model.state);
    }

    @Test
    public void test3PausedFightWaitsBehindResumeGame() throws Exception {
        Phone.choose("arcade");
        Phone.press(53);
        Phone.waitForState(7);
        BattleScreen battle = Phone.battle();
        Fighter opponent = Phone.model.fighter.opponent;
        Phone.press(-1);
        assertEquals(2, Phone.model.state);
        assertEquals("resume game", Phone.model.items[0]);
        Phone.press(53);
        assertEquals(7, Phone.model.state);
        // assertSame checks that the same battle and opponent objects are kept rather than
        // rebuilt.
        assertSame(battle, Phone.battle());
        assertSame(opponent, Phone.model.fighter.opponent);
    }

    @Test
    public void test4MenuWrapsAndExitGameEndsTheMidlet() throws Exception {
        Phone.engine.changeState((byte)2);
        // Selected is reset to 0, so key 2 goes to the last item and key 8 wraps back to 0.
        Phone.set(Phone.get(Phone.engine, "menu"), "selected", (byte)0);
        Phone.press(50);
        assertEquals("exit game", Phone.model.items[(Byte)Phone.menu("selected")]);
        Phone.press(56);
        assertEquals((byte)0, Phone.menu("selected"));
        Phone.press(50);
        // No sync after this key: the MIDlet it ends may be gone before the sync could reach it.
        Phone.display().keyPressed(53);
        // Once the MIDlet has ended, nothing else in this JVM can use Phone, which is why this
        // test sorts last.
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 5);
    }
}
