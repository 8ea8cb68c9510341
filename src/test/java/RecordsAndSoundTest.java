/*
 * Tests the high score page and the sound switch on one phone started at the main menu. Each test
 * first forces state 2 with changeState, so either test may run first. The score test plays an
 * arcade game with scripted kicks, then reads the page again, and the sound test turns sound off
 * and back on through settings.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.Test;

/** The high score page over the phone's record store, and the settings' sound switch. */
public class RecordsAndSoundTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAtMainMenu();
    }

    @Test
    public void highScorePageShowsZeroThenTheScoreOfTheLastEndedGame() throws Exception {
        Phone.engine.changeState((byte)2);
        Phone.choose("high score");
        // The memory record store starts empty, so the page holds the single item 0.
        assertArrayEquals(new String[] { "0" }, Phone.model.items);
        Phone.press(-4);
        Phone.choose("arcade");
        Phone.press(53);
        Phone.skipIntro();
        Phone.waitFor(() -> Phone.battle().isIntroDone(), 5);
        Fighter player = Phone.model.fighter;
        Fighter opponent = player.opponent;
        // Turns off the opponent's AI so that only the scripted kicks decide the rounds.
        opponent.setAi(false, 0);
        Phone.knockOut(player, opponent);
        Phone.waitForRound(1);
        int score = (Integer)Phone.get(Phone.battle(), "totalScore");
        // The score read after the player's first-round win must be positive; the opponent then
        // takes the next two rounds.
        assertTrue(score > 0);
        Phone.knockOut(opponent, player);
        Phone.waitForRound(2);
        Phone.knockOut(opponent, player);
        Phone.waitFor(() -> (Byte)Phone.get(Phone.battle(), "phase") == 3, 10);
        // Zeroing continueTimer lets the test reach state 2 without waiting out the countdown.
        Phone.set(Phone.battle(), "continueTimer", (byte)0);
        Phone.waitForState(2);
        Phone.choose("high score");
        assertArrayEquals(new String[] { "" + score }, Phone.model.items);
    }

    @Test
    public void soundOffSilencesEverySoundAndSoundOnRestartsTheMenuTune() throws Exception {
        Phone.engine.changeState((byte)2);
        Phone.choose("settings");
        // The same two keys turn sound off here and back on below.
        Phone.press(-1, -4);
        assertEquals(2, Phone.model.state);
        assertFalse(SoundManager.isMusicEnabled());
        // With sound off, neither the menu nor an explicit play call may create the static player.
        assertNull(Phone.get(SoundManager.class, "player"));
        SoundManager.play(3, false);
        assertNull(Phone.get(SoundManager.class, "player"));

        Phone.choose("settings");
        Phone.press(-1, -4);
        assertTrue(SoundManager.isMusicEnabled());
        // The restarted track must be 6 and its player must be started as soon as sound returns.
        assertEquals(6, SoundManager.getCurrentTrack());
        assertEquals(Player.STARTED, ((Player)Phone.get(SoundManager.class, "player")).getState());
    }
}
