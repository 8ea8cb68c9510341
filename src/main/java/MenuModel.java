/**
 * The one model that the menus and the battle share: what fighter select sets, the battle reads,
 * and what the battle ends with, the menus show.
 */
public final class MenuModel {
    /**
     * Static, so every screen and the tests share one GameFont and with it one system font, both
     * for drawing and for the measuring that wrapText does.
     */
    public static final GameFont font = new GameFont();

    /** The screen shown; GameEngine.changeState sets it. */
    public byte state;
    /** The lines or entries the current screen shows. */
    public String[] items;
    /** 1 arcade, 2 vs host, 3 vs client. */
    public byte mode;
    /** Set while a battle is under way, so the main menu offers "resume game". */
    public boolean waiting;
    public boolean connected;
    public boolean opponentSelected;
    /** The fighter picked on fighter select. */
    public Fighter fighter;
    /** The peer's pick in vs mode. */
    public byte opponentIndex;
    public int wins;
    public int losses;
}
