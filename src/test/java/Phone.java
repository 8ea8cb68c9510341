import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the game MIDlet in headless MicroEmulator, as the phone does, and plays it with keys. */
public final class Phone {
    public static GameEngine engine;
    public static MenuModel model;

    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && display().getCurrent() instanceof GameEngine, 10);
        engine = (GameEngine)display().getCurrent();
        model = engine.model;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases the keys one after another, as the phone hands them on. */
    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
        }
        sync();
    }

    public static void hold(int key) throws InterruptedException {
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
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** Waits for the condition, checked after each game update, failing after seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static void waitForState(int state) throws InterruptedException {
        waitFor(() -> model.state == state, 10);
    }

    /** Paints the current screen as the phone does, onto a 128 by 128 image. */
    public static Image screen() {
        Image image = Image.createImage(128, 128);
        synchronized (engine) {
            engine.paint(image.getGraphics());
        }
        return image;
    }
}
