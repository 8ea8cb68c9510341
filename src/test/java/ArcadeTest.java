/*
 * Plays arcade battles through the running game, with Phone pressing keys, forcing hits and
 * reading private fields, and the opponent's AI turned off so only forced blows land. Each test
 * starts a fresh fight with berg, then checks a won run up to the saved high score, the continue
 * countdown after a loss, blocking, energy costs and a time-out.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The arcade run against the computer, and the rules the fight rests on. */
public class ArcadeTest {
    private static Fighter player;
    private static Fighter opponent;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAtMainMenu();
    }

    /** Fighter select picks berg, the fight opens, and the computer's opponent stands still. */
    @Before
    public void startFight() throws Exception {
        // Key codes are MIDP's digit and symbol keys: 54 is 6 and moves the pick, 53 is 5 and
        // confirms, 52 is 4, 42 is star and 35 is pound.
        Phone.engine.changeState((byte)2);
        Phone.choose("arcade");
        assertEquals("yamazaki", Phone.model.fighter.name);
        Phone.press(54);
        assertEquals("berg", Phone.model.fighter.name);
        Phone.press(53);
        assertEquals(7, Phone.model.state);
        Phone.skipIntro();
        Phone.waitFor(() -> Phone.battle().isIntroDone(), 5);
        player = Phone.model.fighter;
        opponent = player.opponent;
        // Turned off only after the intro, so the opponent cannot act during the checks below.
        opponent.setAi(false, 0);
    }

    @Test
    public void wonMatchGoesThroughTheTallyToTheNextOpponentAndTheLastEndsWithTheScoreSaved() throws Exception {
        Phone.kick(player, opponent, 100);
        assertEquals(96, opponent.health);
        assertEquals(7, ((HitEffect)opponent.hitEffects.elementAt(0)).getKind());
        Phone.knockOut(player, opponent);
        assertEquals(1, player.roundsWon);
        Phone.waitForRound(1);
        Phone.knockOut(player, opponent);
        Phone.waitFor(() -> (Integer)Phone.get(Phone.battle(), "displayScore") > 0, 10);
        // Pressing 5 during the tally jumps the shown score to the total.
        Phone.press(53);
        int score = (Integer)Phone.get(Phone.battle(), "totalScore");
        assertEquals(score, Phone.get(Phone.battle(), "displayScore"));
        Phone.press(53);
        Phone.waitFor(() -> player.opponent != opponent, 5);
        assertNotEquals(opponent.name, player.opponent.name);

        opponent = player.opponent;
        // With opponentIndex forced to 3 the test expects the next won match to end the run and
        // save the high score.
        Phone.set(Phone.battle(), "opponentIndex", (byte)3);
        Phone.skipIntro();
        Phone.waitFor(() -> Phone.battle().isIntroDone(), 5);
        opponent.setAi(false, 0);
        Phone.knockOut(player, opponent);
        Phone.waitForRound(1);
        Phone.knockOut(player, opponent);
        // The tally may be skipped when canScore is false, so either outcome ends the wait.
        Phone.waitFor(() -> !Boolean.TRUE.equals(Phone.get(Phone.battle(), "canScore")) || (Integer)Phone.get(Phone.battle(), "displayScore") > score, 10);
        Phone.press(53, 53);
        Phone.waitFor(() -> (Byte)Phone.get(Phone.battle(), "phase") == 2, 5);
        int total = (Integer)Phone.get(Phone.battle(), "totalScore");
        assertTrue(total > score);
        // The high score lives in record 1 of store HighScore as four big-endian bytes.
        byte[] saved = RecordUtil.readRecord("HighScore", 1);
        assertEquals(total, RecordUtil.bytesToInt(saved[0], saved[1], saved[2], saved[3]));
        Phone.press(53);
        assertEquals(2, Phone.model.state);
    }

    @Test
    public void lostMatchOpensTheContinueCountdownWhoseKeyRestartsTheStage() throws Exception {
        Phone.knockOut(opponent, player);
        Phone.waitForRound(1);
        Phone.knockOut(opponent, player);
        Phone.waitFor(() -> (Byte)Phone.get(Phone.battle(), "phase") == 3, 10);
        // Key 5 is pressed only once the countdown reaches 8, while the continue screen is still
        // counting.
        Phone.waitFor(() -> (Byte)Phone.get(Phone.battle(), "continueTimer") == 8, 3);
        Phone.press(53);
        assertEquals((byte)1, Phone.get(Phone.battle(), "phase"));
        assertEquals(opponent.name, player.opponent.name);
        // The restart gives a fresh match: the same opponent with no rounds won.
        assertEquals(0, player.opponent.roundsWon);
    }

    @Test
    public void walkingAwayBlocksAndTakesHalfTheDamageAtDefenseTwo() throws Exception {
        // A hit taken and recovered from first: the block must still hold its pose before the push.
        Phone.kick(opponent, player, 100);
        Phone.waitFor(() -> player.state == Fighter.STATE_STAND && opponent.state == Fighter.STATE_STAND, 5);
        Phone.hold(52);
        Phone.waitFor(() -> player.state == Fighter.STATE_WALK, 3);
        // Holding the engine's lock freezes the game loop, so the blow and this one update run
        // with nothing in between; an unchanged gap means no push yet.
        synchronized (Phone.engine) {
            Phone.kick(opponent, player, 100);
            int gap = opponent.getDrawX() - player.getDrawX();
            player.update();
            assertEquals(gap, opponent.getDrawX() - player.getDrawX());
        }
        Phone.release(52);
        assertEquals(Fighter.STATE_BLOCK, player.state);
        // An unblocked blow costs damage * 2; berg's defense 2 halves it.
        assertEquals(2, player.defense);
        // Worked: twice the damage divided by defense 2 is the damage itself, so health drops from
        // 100 by exactly that.
        assertEquals(100 - opponent.damage, player.health);
        assertEquals(3, ((HitEffect)player.hitEffects.lastElement()).getKind());
    }

    @Test
    public void specialsNeedThirtyEnergyAndTheSuperNinety() throws Exception {
        synchronized (Phone.engine) {
            // 29 is too little for the special on star and 89 too little for the super on 5, while
            // pound's special costs 30, taking 89 to 59.
            player.energy = 29;
            player.onKeyPressed(42);
            assertEquals(Fighter.STATE_STAND, player.state);
            player.energy = 89;
            player.onKeyPressed(53);
            assertEquals(Fighter.STATE_STAND, player.state);
            player.onKeyPressed(35);
            assertEquals(Fighter.STATE_SPECIAL, player.state);
            assertEquals(59, player.energy);
        }
        Phone.waitFor(() -> player.state == Fighter.STATE_STAND, 10);
        synchronized (Phone.engine) {
            player.energy = 90;
            // With 90 the super starts as attack kind 4 and spends all 90.
            player.onKeyPressed(53);
            assertEquals(4, player.getAttackKind());
            assertEquals(0, player.energy);
        }
    }

    @Test
    public void timeOutGoesToTheFighterWithMoreHealth() throws Exception {
        synchronized (Phone.engine) {
            // With time at 0 the fighter with 60 health takes the round and the one with 40 is
            // knocked out.
            player.health = 40;
            opponent.health = 60;
            Phone.set(Phone.battle(), "timeLeft", (byte)0);
        }
        Phone.waitFor(() -> opponent.state == Fighter.STATE_VICTORY, 3);
        assertEquals(Fighter.STATE_KNOCKED_OUT, player.state);
        assertEquals(1, opponent.roundsWon);
    }
}
