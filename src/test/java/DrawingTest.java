/*
 * Checks GameFont's line breaking and renders every screen and battle phase onto Phone's screen
 * image, failing when a render leaves it one flat colour. Battle fields are set directly while the
 * engine's lock is held, so the game loop cannot change them between the set and the check.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The font's line breaking, and every screen drawn through the real classes. */
public class DrawingTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void wrapTextBreaksAtNewlinesKeepingBlankLinesAndAtSpacesToFit() {
        GameFont font = MenuModel.font;
        // Width 124 is wide enough for b c, so only the newlines break, and the blank line between
        // them stays.
        assertArrayEquals(new String[] { "a", "", "b c" }, font.wrapText("a\n\nb c".toCharArray(), 124));
        String text = "one two three four five six seven";
        // The width fits "one two th", so "one two three" is too wide and breaks before three.
        String[] lines = font.wrapText(text.toCharArray(), font.measureString("one two th"));
        assertArrayEquals(new String[] { "one two", "three four", "five six", "seven" }, lines);
    }

    /** Fails unless the screen shows more than one colour. */
    private static void assertDrawn() {
        assertDrawn(0, 128);
    }

    /** Fails unless the screen's h rows from y show more than one colour. */
    private static void assertDrawn(int y, int h) {
        int[] pixels = new int[128 * h];
        Image screen = Phone.screen();
        screen.getRGB(pixels, 0, 128, 0, y, 128, h);
        for (int pixel : pixels) {
            // Any pixel unlike the first proves that something was drawn.
            if (pixel != pixels[0]) {
                return;
            }
        }
        fail("one colour only in state " + Phone.model.state);
    }

    @Test
    public void everyStateAndEveryBattlePhaseRenders() throws Exception {
        Phone.model.mode = 1;
        // Battle state 7 comes last so that Phone.battle() afterwards returns the battle just
        // entered, in arcade mode.
        for (byte state : new byte[] { 0, 1, 2, 3, 4, 5, 6, 8, 10, 7 }) {
            Phone.engine.changeState(state);
            assertDrawn();
        }
        BattleScreen battle = Phone.battle();
        Fighter player = Phone.model.fighter;
        String[] lines = MenuModel.font.wrapText("a quote\nof two lines".toCharArray(), 83);
        // Each row sets the fields of one phase of the battle, cumulatively, as the fight reaches it.
        Object[][] phases = {
            { "introTimer", (byte)76, "quoteSide", (byte)2, "textLines", lines },
            { "quoteSide", (byte)1 },
            { "quoteSide", (byte)-1, "fightTimer", (byte)10 },
            { "fightTimer", (byte)30 },
            { "fightTimer", (byte)60 },
            { "fightTimer", (byte)75, "paused", true },
            { "paused", false, "cooldown", (byte)16, "flashToggle", true },
            { "cooldown", (byte)0, "koTimer", (byte)10 },
            { "koTimer", (byte)75 },
            { "disconnected", true },
            { "disconnected", false, "phase", (byte)2 },
            { "phase", (byte)3 },
        };
        synchronized (Phone.engine) {
            assertDrawn();
            for (Object[] phase : phases) {
                for (int i = 0; i < phase.length; i += 2) {
                    Phone.set(battle, (String)phase[i], phase[i + 1]);
                }
                // The knock-out phases also need a winner: two rounds won, and the victory and
                // knocked-out poses.
                if (phase[0].equals("koTimer")) {
                    player.roundsWon = 2;
                    player.startState(Fighter.STATE_VICTORY, 0);
                    player.opponent.startState(Fighter.STATE_KNOCKED_OUT, 0);
                }
                assertDrawn();
            }
            Phone.set(battle, "phase", (byte)1);
            player.reset((byte)-1, true);
            // Energy 90 and key 5 start the super, drawn in the running phase 1.
            player.energy = 90;
            player.onKeyPressed(53);
            assertDrawn();
        }
    }

    @Test
    public void continueScreenShowsTheScoreRowBelowTheCountingDigit() throws Exception {
        Phone.model.mode = 1;
        Phone.engine.changeState((byte)7);
        synchronized (Phone.engine) {
            Phone.set(Phone.battle(), "phase", (byte)3);
            // Rows 112 to 127, the bottom 16 rows of the 128-pixel screen.
            assertDrawn(112, 16);
        }
    }
}
