/*
 * Tests vs mode between two phones. BlueCove's RMI radio server starts in its own JVM, and the
 * setup waits for its port. This JVM then becomes the host phone at the main menu, and a second
 * JVM runs Phone.main as the client, driven through its standard input and output. Tests run in
 * name order: test1 links and plays a match, test2 kills the client, test3 joins with no host, and
 * test4 feeds the battle screen a message directly.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Vs mode over BlueCove's emulated radio: this JVM is the host phone, a second JVM running the
 * game (Phone.main) the client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VsModeTest {
    private static Process radio;
    private static Process client;
    private static PrintWriter toClient;
    private static BufferedReader fromClient;

    private static Process java(String main, String log) throws Exception {
        // Child JVMs reuse this JVM's java binary and class path. Standard error goes to a log
        // file under target, while standard output stays piped because the client's replies arrive
        // on it.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-cp", System.getProperty("java.class.path"), main).redirectError(new File("target/" + log)).start();
    }

    @BeforeClass
    public static void startRadioAndPhones() throws Exception {
        radio = java("com.intel.bluetooth.rmi.Server", "radio.log");
        // Polls until a connection to localhost port 8090 succeeds, for up to 20 seconds; each
        // socket is closed at once.
        Phone.waitFor(() -> {
            try (Socket registry = new Socket("localhost", 8090)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 20);
        // The same BlueCove settings the child JVMs get, set before this phone starts.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        Phone.startAtMainMenu();
        client = java("Phone", "client.log");
        // Autoflush makes each println reach the client at once, which matters because client
        // blocks waiting for the reply.
        toClient = new PrintWriter(client.getOutputStream(), true);
        fromClient = new BufferedReader(new InputStreamReader(client.getInputStream()));
    }

    @AfterClass
    public static void stopRadio() {
        // client may already have been destroyed by test2; destroying it again has no effect.
        client.destroy();
        radio.destroy();
    }

    /** Sends the client a command and returns its answer. */
    private static String client(String command) throws Exception {
        toClient.println(command);
        // Lines without the "> " prefix are skipped; end of stream means the client JVM has
        // exited.
        for (String line; (line = fromClient.readLine()) != null;) {
            if (line.startsWith("> ")) {
                return line.substring(2);
            }
        }
        throw new AssertionError("the client phone ended");
    }

    private static void waitForClient(String command, String answer, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Resends the command every 100 ms until the reply matches. The deadline is checked only
        // after a mismatch, so one slow reply can run past it.
        while (!client(command).equals(answer)) {
            assertTrue(command + " never gave " + answer, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void test1HostAndClientLinkPickFightAndBothCountTheResult() throws Exception {
        Phone.choose("vs mode");
        Phone.press(53);
        assertEquals(2, Phone.model.mode);
        client("choose vs mode");
        // Key 8 then 5 takes the second vs item, leaving the client in mode 3, while the host took
        // the first item and is in mode 2.
        client("press 56 53");
        assertEquals("3", client("model mode"));
        // Allows up to a minute for the client's choice to reach the host over the emulated radio.
        Phone.waitFor(() -> Phone.model.opponentSelected, 60);
        Phone.press(53);
        waitForClient("menu opponentReady", "true", 10);
        // Key 6 then 5 on the client picks the fighter that the host then sees as its opponent.
        client("press 54 53");
        Phone.waitForState(7);
        waitForClient("model state", "7", 10);
        assertEquals("berg", Phone.model.fighter.opponent.name);

        Phone.skipIntro();
        client("intro");
        Phone.waitFor(() -> Phone.battle().isIntroDone(), 10);
        Fighter player = Phone.model.fighter;
        Fighter opponent = player.opponent;
        // The opponent is the client's fighter: holding key 4 on the client must lower its x on
        // the host, which shows that input crosses the link.
        int start = opponent.getPosX();
        client("hold 52");
        Phone.waitFor(() -> opponent.getPosX() < start, 5);
        client("release 52");

        // Both kicks are fed to the host's fighters. Two won rounds end the match as a win on the
        // host and a loss on the client.
        Phone.knockOut(player, opponent);
        Phone.waitForRound(1);
        Phone.knockOut(player, opponent);
        Phone.waitFor(() -> Phone.model.wins == 1, 10);
        assertEquals(6, Phone.model.state);
        assertEquals(0, Phone.model.losses);
        waitForClient("model state", "6", 10);
        assertEquals("1", client("model losses"));
        assertEquals("0", client("model wins"));
    }

    @Test
    public void test2LostPeerIsReportedAndAnyKeyReturnsToTheMenu() throws Exception {
        // Kills the client JVM abruptly, so the host sees the link drop.
        client.destroy();
        Phone.waitFor(() -> Phone.menu("disconnected").equals(true), 30);
        assertTrue(Phone.model.items[0].startsWith("opponent disconnected"));
        Phone.press(53);
        assertEquals(2, Phone.model.state);
        assertEquals(0, Phone.model.wins);
    }

    @Test
    public void test3JoiningWithNoHostReportsIt() throws Exception {
        Phone.choose("vs mode");
        // With the client gone, joining can find no host and must report that.
        Phone.press(56, 53);
        assertEquals(3, Phone.model.mode);
        Phone.waitFor(() -> Phone.menu("disconnected").equals(true), 60);
        assertTrue(Phone.model.items[0].startsWith("cannot find a host"));
        Phone.press(53);
        assertEquals(2, Phone.model.state);
    }

    /** The joined phone's fighter stands on the right; the host's next round keeps it there. */
    @Test
    public void test4JoinedPhonesNextRoundKeepsItsFighterOnTheRight() throws Exception {
        // Mode, state and a message of type 4 carrying byte 5 are set by hand under the engine
        // lock, as if a host had sent the message to a joined phone.
        synchronized (Phone.engine) {
            Phone.model.mode = 3;
            Phone.engine.changeState((byte)7);
            Phone.battle().onMessage(4, new byte[] { 5 });
            Fighter player = Phone.model.fighter;
            assertTrue(player.getDrawX() > player.opponent.getDrawX());
            assertFalse(player.isMirrored());
            assertTrue(player.opponent.isMirrored());
        }
    }
}
