/*
 * Drives the game from tests. start boots headless MicroEmulator and waits until the game MIDlet
 * shows its GameEngine canvas. It then keeps that engine and its model in static fields that every
 * other helper reads, so start must run first. Key helpers send events straight to the emulator's
 * display, then sync by queuing a serial call behind them, while waitFor polls a condition every
 * 20 ms. Reflection helpers read and write private fields of the engine, the menu and the battle
 * screen, and main turns the same helpers into a line-based command server for a second phone.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the game MIDlet in headless MicroEmulator, as the phone does, and plays it with keys. */
public final class Phone {
    /**
     * Set once by start and shared by every test in the JVM; before start, helpers that read it
     * throw NullPointerException.
     */
    public static GameEngine engine;
    public static MenuModel model;

    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Records are kept in memory, so each start begins with an empty store. The system class
        // loader lets the test cast to, and read, the same GameEngine, Fighter and SoundManager
        // classes that the MIDlet uses; classes from another loader would fail these casts.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        // The MIDlet and its canvas may not be current yet when Headless.main returns, so this
        // polls for both, up to ten seconds.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && display().getCurrent() instanceof GameEngine, 10);
        engine = (GameEngine)display().getCurrent();
        model = engine.model;
    }

    /** Starts the phone and goes past the splash and the title to the main menu. */
    public static void startAtMainMenu() throws Exception {
        start();
        waitForState(1);
        press(53);
    }

    static DisplayAccess display() {
        // Looked up on every call rather than cached, so it always follows whichever MIDlet is
        // current.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases the keys one after another, as the phone hands them on. */
    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // Each key gets both its press and its release before the next key, so no key is left
            // held between presses.
            display().keyPressed(key);
            display().keyReleased(key);
        }
        // One sync covers the whole sequence, because the serial call is queued behind all the key
        // events sent before it.
        sync();
    }

    public static void hold(int key) throws InterruptedException {
        // Only the press is sent, so the game sees the key as held until release is called.
        display().keyPressed(key);
        sync();
    }

    public static void release(int key) throws InterruptedException {
        display().keyReleased(key);
        sync();
    }

    /** Waits until the phone has handed on every key sent so far. */
    static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the countdown in order with the event stream, so the latch opens only
        // after the key events queued before it.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        // The await result is ignored: on timeout the caller simply goes on after five seconds.
        done.await(5, TimeUnit.SECONDS);
    }

    /** Waits for the condition, checked after each game update, failing after seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // With seconds 10 the deadline is now plus 10000 ms. The condition is checked before the
        // deadline, so a condition that is already true returns at once, even with zero seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // AssertionError makes JUnit report the timeout as a test failure.
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static void waitForState(int state) throws InterruptedException {
        waitFor(() -> model.state == state, 10);
    }

    /** A field of o (of the class o, for a static field), private ones included. */
    public static Object get(Object o, String name) {
        try {
            // For a static field the object argument is ignored, so passing the Class works.
            // Primitive values come back boxed, which is why callers cast to Byte or Integer.
            return field(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object o, String name, Object value) {
        try {
            // The value must match the field type without widening from int, which is why callers
            // pass (byte)0. An Integer for a byte field throws IllegalArgumentException, which is
            // not caught here.
            field(o, name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(Object o, String name) throws NoSuchFieldException {
        // A Class argument means a static field of that class. getDeclaredField searches only the
        // exact runtime class, so an inherited field throws NoSuchFieldException, which get and
        // set turn into AssertionError.
        java.lang.reflect.Field field = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A field of the main menu screen. */
    public static Object menu(String name) {
        // Reads the engine's menu field on each call, so it always uses the menu object the engine
        // holds at that moment.
        return get(get(engine, "menu"), name);
    }

    public static BattleScreen battle() {
        // Throws ClassCastException when the engine's current screen is not a BattleScreen.
        return (BattleScreen)get(engine, "current");
    }

    /** From the main menu, the item that reads label. */
    public static void choose(String label) throws InterruptedException {
        // Waiting for state 2 first makes sure the items belong to the main menu. A label that is
        // never in the list loops forever.
        waitForState(2);
        while (!label.equals(model.items[(Byte)menu("selected")])) {
            // 56 is the MIDP code of key 8; each press moves the selection by one and wraps past
            // the end, as StartAndMenuTest's test4 shows.
            press(56);
        }
        press(53);
    }

    /** Skips the battle's intro and pages through both quote boxes. */
    public static void skipIntro() throws InterruptedException {
        press(53);
        // quoteSide must first reach 2; each further key 5 then advances it until it reads -1.
        waitFor(() -> (Byte)get(battle(), "quoteSide") == 2, 5);
        while ((Byte)get(battle(), "quoteSide") != -1) {
            press(53);
        }
    }

    /**
     * Puts the victim within reach of the attacker's kick, on its side, and lets the kick land on
     * a victim with health left.
     */
    public static void kick(Fighter attacker, Fighter victim, int health) throws InterruptedException {
        // All three changes happen under the engine's lock, the same lock screen holds while
        // painting.
        synchronized (engine) {
            victim.health = (byte)health;
            // With facing -1 the victim starts 25 pixels to the right of the attacker's x.
            // Otherwise the victim's right edge ends 25 pixels to the left of it: an attacker at
            // 60 and a victim 20 wide give 60 - 25 - 20 = 15.
            int x = attacker.getFacing() == -1 ? attacker.getPosX() + 25 : attacker.getPosX() - 25 - victim.getFrameWidth();
            victim.placeAt(x, victim.getDrawY());
            // Key 1 (code 49) goes to this fighter directly rather than through the display, so it
            // works for either fighter, even the remote one in vs mode.
            attacker.onKeyPressed(49);
        }
    }

    /** Once both stand, the attacker kicks the victim, with one health left, out. */
    public static void knockOut(Fighter attacker, Fighter victim) throws InterruptedException {
        // Both fighters must be in state 1 before the kick. The victim is left at one health, so a
        // single landed kick brings it to state 8.
        waitFor(() -> attacker.state == 1 && victim.state == 1, 10);
        kick(attacker, victim, 1);
        waitFor(() -> victim.state == 8, 5);
    }

    /** Waits for the next round's fight to start. */
    public static void waitForRound(int round) throws InterruptedException {
        // Both the byte roundCount and the finished intro are required, within 15 seconds.
        waitFor(() -> (Byte)get(battle(), "roundCount") == round && battle().isIntroDone(), 15);
    }

    /**
     * The other phone of a vs test: starts the game and answers commands from standard input,
     * each with one line that starts with "> ".
     */
    public static void main(String[] args) throws Exception {
        startAtMainMenu();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        // Reads until standard input closes; System.exit then ends the JVM even while emulator
        // threads still run.
        for (String line; (line = in.readLine()) != null;) {
            // Words are split on single spaces; hold or release without a number throws and ends
            // the program.
            String[] words = line.split(" ");
            String reply = "ok";
            if (words[0].equals("press")) {
                for (int i = 1; i < words.length; i++) {
                    press(Integer.parseInt(words[i]));
                }
            } else if (words[0].equals("hold")) {
                hold(Integer.parseInt(words[1]));
            } else if (words[0].equals("release")) {
                release(Integer.parseInt(words[1]));
            } else if (words[0].equals("choose")) {
                // substring(7) drops "choose " so that labels containing spaces, such as vs mode,
                // stay whole.
                choose(line.substring(7));
            } else if (words[0].equals("intro")) {
                skipIntro();
            } else if (words[0].equals("model")) {
                reply = String.valueOf(get(model, words[1]));
            } else if (words[0].equals("menu")) {
                reply = String.valueOf(menu(words[1]));
            }
            // Every command, including an unknown one, gets exactly one reply line. The "> "
            // prefix lets the host's client method skip any other output.
            System.out.println("> " + reply);
        }
        System.exit(0);
    }

    /** Paints the current screen as the phone does, onto a 128 by 128 image. */
    public static Image screen() {
        Image image = Image.createImage(128, 128);
        // Painting under the engine lock keeps it from overlapping changes that helpers such as
        // kick make under the same lock.
        synchronized (engine) {
            engine.paint(image.getGraphics());
        }
        return image;
    }
}
