/*
 * Entry point the phone starts: startApp shows the game canvas, making it only on the first call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. The engine is made once and shown again whenever the phone resumes
 * the MIDlet.
 */
public final class GameMidlet extends MIDlet {
    private GameEngine engine;

    protected void startApp() {
        // Reusing the engine on resume keeps a second game thread from starting.
        if (this.engine == null) {
            this.engine = new GameEngine(this);
        }
        Display.getDisplay(this).setCurrent(this.engine);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
