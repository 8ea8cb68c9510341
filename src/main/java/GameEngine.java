/*
 * Drives the game: the constructor enters state 0 and starts a thread that, every 40 ms, updates
 * the current screen under the engine's lock, then repaints and waits for the paint to finish. Key
 * presses, paints and visibility changes are synchronized on the engine too, so none runs in the
 * middle of an update or a state change. changeState swaps between the one menu screen and a
 * battle screen that is kept while the model says it waits.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas that runs the game loop on its own thread: about 25 times a second the
 * current screen updates, then the canvas repaints. Keys, paints and the phone's interruptions go
 * to the current screen, which is the battle in state 7 and the one MainMenuScreen otherwise.
 */
public final class GameEngine extends Canvas implements Runnable {
    private static final Random random = new Random();
    private final MIDlet midlet;
    final MenuModel model = new MenuModel();
    private final Painter painter = new Painter();
    private final MainMenuScreen menu;
    private BattleScreen battle;
    private Screen current;
    /**
     * Volatile so that stop, called from any thread, ends the loop on its next pass.
     */
    private volatile boolean running = true;

    public GameEngine(MIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.menu = new MainMenuScreen(this, this.model);
        this.current = this.menu;
        this.changeState((byte)0);
        new Thread(this).start();
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                this.current.update();
            }
            this.repaint();
            this.serviceRepaints();
            // Keeps the 40 ms frame: a pass that took 15 ms sleeps 25, one that took 40 or more
            // starts again at once.
            long rest = 40 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Leaves the current screen and enters the one of state s. A battle that waits paused
     * (model.waiting) is resumed rather than made anew.
     */
    public synchronized void changeState(byte s) {
        // The old screen leaves before model.state changes, so exit still sees the state it ran
        // in.
        this.current.exit();
        this.model.state = s;
        if (s == 7) {
            if (this.battle == null || !this.model.waiting) {
                this.battle = new BattleScreen(this, this.model);
            }
            this.current = this.battle;
        } else {
            this.current = this.menu;
        }
        this.current.enter();
    }

    public Painter getGraphics() {
        return this.painter;
    }

    public void stop() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }

    /** Returns 0 to n - 1. */
    public static int randomUpTo(int n) {
        return random.nextInt(n);
    }

    protected synchronized void paint(Graphics g) {
        this.painter.graphics = g;
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Black fills the whole display, but screens draw only into the 128 by 128 square at its
        // top-left.
        g.setClip(0, 0, 128, 128);
        this.current.render(this.painter);
    }

    protected synchronized void keyPressed(int keyCode) {
        this.current.keyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        this.current.keyReleased(keyCode);
    }

    protected synchronized void hideNotify() {
        this.current.pause();
    }

    protected synchronized void showNotify() {
        this.current.resume();
    }
}
