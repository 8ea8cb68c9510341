/**
 * Runs the game's menu-side screens from one object, choosing behaviour by the shared model's
 * state number. The states cover a timed opening image, a press-any-key screen, the main list,
 * scrolling text pages, the settings and vs-mode choices, and fighter selection. The engine calls
 * enter when a state begins, then update and render each frame, plus keyPressed and keyReleased on
 * input. enter must run before render, because it fills model.items and the soft-key labels that
 * render reads. select and back turn choices into changeState calls or a stop. In the vs modes the
 * object is also the Bluetooth listener, and onMessage drives a pick handshake that ends with both
 * sides in state 7.
 */
public final class MainMenuScreen implements Screen, DataListener {
    /**
     * Receives changeState and stop requests, and supplies the graphics whose images exit clears.
     */
    private GameEngine navigator;
    /**
     * Shared with the rest of the game: state selects the screen, items holds the lines this class
     * displays, and mode, connected, wins and losses outlive this screen.
     */
    private MenuModel model;
    /**
     * Counts update calls in state 0 only and is not reset anywhere here, so only the first pass
     * through state 0 waits the full count.
     */
    private int frameCounter;

    /**
     * Index into model.items of the entry shown; states 2, 8 and 9 share it, and each of them sets
     * or restores it in enter.
     */
    private byte selected;
    /**
     * Follows selected only while in state 2, so the main-menu position survives a visit to state
     * 9 or 8, which reuse selected.
     */
    private byte cursor;

    /**
     * Soft-key captions drawn by renderLabels; an empty string hides that side.
     */
    private String leftLabel;
    private String rightLabel;

    /**
     * Top-left of the blinking highlight over the portrait strip, moved between five zig-zag spots
     * in keyPressed.
     */
    private int portraitX;
    private int portraitY;
    /**
     * Index into BattleScreen.characterNames and characterIcons for the fighter being shown.
     */
    private int fighterIndex;

    /**
     * Only text pages set scrollable true; scrollOffset is clamped to at most 0 and at least
     * scrollMin, which renderMenuItems recomputes every frame.
     */
    private boolean scrollable;
    private int scrollOffset;
    private int scrollMin;

    /**
     * Set by keyPressed and cleared by keyReleased, so update keeps scrolling one line per frame
     * for as long as the key is held.
     */
    private boolean upHeld;
    private boolean downHeld;
    /**
     * waiting shows the message overlay in state 6 and, with ready and opponentReady, decides
     * which keys are accepted; disconnected makes the next key leave to the main menu.
     */
    private boolean waiting;
    private boolean disconnected;
    private boolean ready;
    private boolean opponentReady;

    /**
     * Scrolling starts off; items and labels stay unset until enter fills them for the current
     * state.
     */
    public MainMenuScreen(GameEngine engine, MenuModel model) {
        this.scrollable = false;
        this.scrollOffset = 0;
        this.scrollMin = 0;
        this.navigator = engine;
        this.model = model;
    }

    public final void enter() {
        // Track 6 starts looping outside state 0 unless it is already current; when model.waiting
        // is set it is restarted regardless, even in state 0.
        if ((SoundManager.getCurrentTrack() != 6 && this.model.state != 0) || this.model.waiting) {
            SoundManager.play(6, true);
        }

        switch (this.model.state) {
        case 0: {
            break;
        }
        case 1: {
            break;
        }
        case 2: {
            // 'vs mode' is offered only when BtConnection reports Bluetooth, and 'resume game'
            // heads the list while model.waiting is set.
            if (BtConnection.isBluetoothAvailable()) {
                if (!this.model.waiting) {
                    this.model.items = new String[] { "arcade", "vs mode", "story", "settings", "high score", "instruction", "about", "exit game" };
                }
                else {
                    this.model.items = new String[] { "resume game", "arcade", "vs mode", "story", "settings", "high score", "instruction", "about", "exit game" };
                }
            }
            else if (!this.model.waiting) {
                this.model.items = new String[] { "arcade", "story", "settings", "high score", "instruction", "about", "exit game" };
            }
            else {
                this.model.items = new String[] { "resume game", "arcade", "story", "settings", "high score", "instruction", "about", "exit game" };
            }
            // Restores the main-menu position kept in cursor.
            this.selected = this.cursor;
            this.leftLabel = "select";
            this.rightLabel = "exit";
            break;
        }
        case 3: {
            // Reads record 1 of the HighScore store and joins its first four bytes into one int,
            // shown as the page's only line, so the record must hold at least four bytes.
            final byte[] record = RecordUtil.readRecord("HighScore", 1);
            this.model.items = new String[] { "" + RecordUtil.bytesToInt(record[0], record[1], record[2], record[3]) };
            this.leftLabel = "";
            this.rightLabel = "back";
            // A single line needs no scrolling, so the page stays fixed.
            this.resetScroll(false);
            break;
        }
        case 4: {
            // Wraps the help text at 124 pixels into lines that renderMenuItems draws 9 pixels
            // apart and the player can scroll.
            this.model.items = MenuModel.font.wrapText("instruction:\n\nmake your greatest effort to get your opponents a loss in 90 seconds!\nwin 2 out of 3 rounds to progress and fight with other opponents.\n\n\ncontrol:\n\nthe energy bar at the bottom is the cumulative level gained in the battle: lv0, lv1, lv2, lv3\n\n1,3    punch\n\n7,9    kick\n\n4      to left\n\n6      to right\n\n4,6    back/defence\n\n*,#,0  release combo once reached full lv1 or above\n\n5      release super combo once reached full lv3\n\nnote: release a combo consumes one level, a super combo three levels.".toCharArray(), 124);
            this.leftLabel = "";
            this.rightLabel = "back";
            this.resetScroll(true);
            break;
        }
        case 5: {
            this.model.items = MenuModel.font.wrapText("brightbyte\nkokickboxing2\nv.1.0.0\n\nprogram by\nbrightbyte\n\ncopyright\nbrightbyte 2004.\nall rights reserved.".toCharArray(), 124);
            this.leftLabel = "";
            this.rightLabel = "back";
            this.resetScroll(false);
            break;
        }
        case 6: {
            // Modes come from select: 1 for arcade, 2 for host, 3 for join; only the vs modes
            // touch Bluetooth.
            if (this.model.mode != 1) {
                // connected is set as soon as hosting or joining starts, so coming back to this
                // state after a match skips opening the link again.
                if (!this.model.connected) {
                    if (this.model.mode == 2) {
                        this.model.items = MenuModel.font.wrapText("waiting for opponent...".toCharArray(), 118);
                        BluetoothManager.getInstance().hostServer(1, "e2f43f9f87f84024884b067a2c6a6e16", this);
                    }
                    else {
                        this.model.items = MenuModel.font.wrapText("connecting host...".toCharArray(), 118);
                        BluetoothManager.getInstance().connectClient("e2f43f9f87f84024884b067a2c6a6e16", this);
                    }
                    this.model.connected = true;
                }
                // Registering on every entry makes this screen receive messages even when the link
                // was opened on an earlier visit.
                BluetoothManager.getInstance().setListener(this);
                // Both ready flags start false for a new pick round; the overlay stays up until an
                // opponent is known, and a joiner that already knows one still waits for the
                // host's pick.
                this.ready = false;
                this.opponentReady = false;
                if (!this.model.opponentSelected) {
                    this.waiting = true;
                }
                else if (this.model.opponentSelected && this.model.mode == 3) {
                    this.waiting = true;
                    this.model.items = MenuModel.font.wrapText("please wait for opponent to select fighter.".toCharArray(), 124);
                }
            }
            else {
                this.waiting = false;
            }
            // Highlight and fighter restart at the first portrait spot and fighter 0, and the
            // fighter's stats are built for the stat bars.
            this.portraitX = 13;
            this.portraitY = 4;
            this.fighterIndex = 0;
            this.model.fighter = Fighter.createByName(BattleScreen.characterNames[0], (byte)(-1));
            this.leftLabel = "select";
            this.rightLabel = "back";
            // Track 5 loops while choosing, replacing whatever enter started above.
            SoundManager.play(5, true);
            break;
        }
        case 8: {
            this.selected = (byte)(SoundManager.isMusicEnabled() ? 0 : 1);
            this.model.items = new String[] { "sound on", "sound off" };
            this.leftLabel = "select";
            this.rightLabel = "confirm";
            break;
        }
        case 9: {
            this.selected = 0;
            this.model.items = new String[] { "host game", "join game" };
            this.leftLabel = "select";
            this.rightLabel = "back";
            break;
        }
        case 10: {
            this.model.items = MenuModel.font.wrapText("get your champion at ko2! kick boxing with the global boxers too!\n\nit is not an explosion but a fierce battle on the stage of ko2. the spectacular 22nd ko kickboxing championship gathers the best kick boxers from all edges of the world.\nthe best boxers of italy, thailand, america, china and japan were summoned to the final round excitement.\nThey release their anger and desire at extreme for the sake of the ultimate kick boxer championship of the world.".toCharArray(), 118);
            this.leftLabel = "";
            this.rightLabel = "back";
            this.resetScroll(true);
            break;
        }
        }
    }

    public final void exit() {
        // Releases the images held by the engine's graphics whenever a menu state ends.
        this.navigator.getGraphics().clearImages();
    }

    public final void update() {
        switch (this.model.state) {
        case 0: {
            // After 76 updates (more than 75) the screen moves to state 1, unless a key has
            // already done so.
            ++this.frameCounter;
            if (this.frameCounter > 75) {
                this.navigator.changeState((byte)1);
                break;
            }
            break;
        }
        case 3:
        case 4:
        case 5:
        case 10: {
            // While held, the text moves 9 pixels (one line) per frame: up adds 9 toward the 0
            // limit, down subtracts toward scrollMin, and up wins if both are held.
            if (this.upHeld) {
                this.scrollBy(9);
                break;
            }
            if (this.downHeld) {
                this.scrollBy(-9);
                break;
            }
            break;
        }
        case 1: {
            break;
        }
        }
    }

    public final void keyReleased(final int keyCode) {
        switch (this.model.state) {
        case 3:
        case 4:
        case 5:
        case 10: {
            // Releasing either code of a pair stops that direction; other keys and states have
            // nothing to undo.
            switch (keyCode) {
            case -59:
            case 50: {
                this.upHeld = false;
                break;
            }
            case -60:
            case 56: {
                this.downHeld = false;
                break;
            }
            }
            break;
        }
        case 0:
        case 1:
        case 2:
        case 6:
        case 7:
        case 8:
        case 9: {
            break;
        }
        }
    }

    public final void keyPressed(final int keyCode) {
        switch (this.model.state) {
        case 0: {
            // Any key skips the opening image, and in state 1 any key opens the main menu.
            this.navigator.changeState((byte)1);
            break;
        }
        case 1: {
            this.navigator.changeState((byte)2);
            break;
        }
        case 2:
        case 9: {
            // Both directions wrap: with 8 items, stepping forward from 7 returns to 0, and
            // stepping back from 0 goes to 7; cursor follows only in state 2.
            switch (keyCode) {
            case -62:
            case -60:
            case 54:
            case 56: {
                if (this.selected < this.model.items.length - 1) {
                    ++this.selected;
                    if (this.model.state == 2) {
                        ++this.cursor;
                    }
                    break;
                }
                this.selected = 0;
                if (this.model.state == 2) {
                    this.cursor = 0;
                }
                break;
            }
            case -61:
            case -59:
            case 50:
            case 52: {
                if (this.selected > 0) {
                    --this.selected;
                    if (this.model.state == 2) {
                        this.cursor--;
                    }
                    break;
                }
                this.selected = (byte)(this.model.items.length - 1);
                if (this.model.state == 2) {
                    this.cursor = this.selected;
                }
                break;
            }
            // Confirm codes run select and -4 runs back, both acting on the current state.
            case -1:
            case -26:
            case 53: {
                this.select();
                break;
            }
            case -4: {
                this.back();
                break;
            }
            }
            break;
        }
        case 3:
        case 4:
        case 5:
        case 10: {
            switch (keyCode) {
            case -59:
            case 50: {
                // Only flags are set here; update does the scrolling, so holding the key repeats
                // it.
                this.upHeld = true;
                break;
            }
            case -60:
            case 56: {
                this.downHeld = true;
                break;
            }
            case -4: {
                this.navigator.changeState((byte)2);
                break;
            }
            }
            break;
        }
        case 6: {
            // After a lost link any key tears down the session: vs progress is zeroed, the link is
            // closed with status 2, and the main menu is shown.
            if (this.disconnected) {
                this.disconnected = false;
                this.model.connected = false;
                this.model.opponentSelected = false;
                this.model.wins = 0;
                this.model.losses = 0;
                BluetoothManager.getInstance().closeWithStatus((byte)2);
                this.navigator.changeState((byte)2);
                return;
            }
            // Blocks every key but -4 while the other side must act: a joiner before the host's
            // pick arrives, a host that already picked, or a host with no opponent yet.
            if ((this.model.mode == 3 && !this.opponentReady) || (this.model.mode == 2 && this.ready) || (this.model.mode == 2 && !this.model.opponentSelected)) {
                if (keyCode != -4) {
                    return;
                }
            }
            switch (keyCode) {
            case -4: {
                this.back();
                return;
            }
            case -1:
            case -26:
            case 53: {
                this.select();
                return;
            }
            case -62:
            case -61:
            case 52:
            case 54: {
                // Moves the highlight across the zig-zag portrait grid and wraps the fighter index
                switch (keyCode) {
                case -62:
                case 54: {
                    // Spots cycle (13,4) -> (32,15) -> (51,4) -> (70,15) -> (89,4) and back to
                    // (13,4), each step 19 pixels across and 11 down or up.
                    if (this.portraitX == 89 && this.portraitY == 4) {
                        this.portraitX = 13;
                        this.portraitY = 4;
                    }
                    else if ((this.portraitX == 13 || this.portraitX == 51) && this.portraitY == 4) {
                        this.portraitX += 19;
                        this.portraitY += 11;
                    }
                    else if ((this.portraitX == 32 || this.portraitX == 70) && this.portraitY == 15) {
                        this.portraitX += 19;
                        this.portraitY -= 11;
                    }
                    // fighterIndex wraps on the names array length, separately from the highlight
                    // position.
                    if (this.fighterIndex != BattleScreen.characterNames.length - 1) {
                        ++this.fighterIndex;
                        break;
                    }
                    this.fighterIndex = 0;
                    break;
                }
                case -61:
                case 52: {
                    // Reverse of the walk above: (13,4) jumps to (89,4), and every other spot
                    // moves 19 left and 11 up or down.
                    if (this.portraitX == 13 && this.portraitY == 4) {
                        this.portraitX = 89;
                        this.portraitY = 4;
                    }
                    else if ((this.portraitX == 70 || this.portraitX == 32) && this.portraitY == 15) {
                        this.portraitX -= 19;
                        this.portraitY -= 11;
                    }
                    else if ((this.portraitX == 89 || this.portraitX == 51) && this.portraitY == 4) {
                        this.portraitX -= 19;
                        this.portraitY += 11;
                    }
                    if (this.fighterIndex != 0) {
                        --this.fighterIndex;
                        break;
                    }
                    this.fighterIndex = BattleScreen.characterNames.length - 1;
                    break;
                }
                }
                // Rebuilding the fighter after each move keeps the stat bars drawn in render in
                // step with fighterIndex.
                this.model.fighter = Fighter.createByName(BattleScreen.characterNames[this.fighterIndex], (byte)(-1));
            }
            }
            break;
        }
        case 8: {
            // In settings the confirm codes only cycle the two choices; -4 applies the choice
            // shown and returns to the main menu.
            if (keyCode == -1 || keyCode == -26) {
                if (this.selected < this.model.items.length - 1) {
                    ++this.selected;
                    return;
                }
                this.selected = 0;
            }
            else {
                if (keyCode != -4 && keyCode != -26) {
                    return;
                }
                if (this.model.items[this.selected].equals("sound on")) {
                    SoundManager.setMusicEnabled(true);
                    // Turning sound on restarts track 6 at once.
                    SoundManager.play(6, true);
                }
                else if (this.model.items[this.selected].equals("sound off")) {
                    SoundManager.setMusicEnabled(false);
                }
                this.navigator.changeState((byte)2);
            }
        }
        default: {}
        }
    }

    private final void select() {
        switch (this.model.state) {
        case 2: {
            // Choices are matched by label because the list built in enter changes length with
            // Bluetooth and resume availability.
            if (this.model.items[this.selected].equals("resume game")) {
                this.navigator.changeState((byte)7);
                return;
            }
            if (this.model.items[this.selected].equals("arcade")) {
                // Arcade, like either vs choice below, clears model.waiting, so 'resume game'
                // drops off the next main menu.
                this.model.mode = 1;
                this.model.waiting = false;
                this.navigator.changeState((byte)6);
                return;
            }
            if (this.model.items[this.selected].equals("vs mode")) {
                this.navigator.changeState((byte)9);
                return;
            }
            if (this.model.items[this.selected].equals("story")) {
                this.navigator.changeState((byte)10);
                return;
            }
            if (this.model.items[this.selected].equals("settings")) {
                this.navigator.changeState((byte)8);
                return;
            }
            if (this.model.items[this.selected].equals("high score")) {
                this.navigator.changeState((byte)3);
                return;
            }
            if (this.model.items[this.selected].equals("instruction")) {
                this.navigator.changeState((byte)4);
                return;
            }
            if (this.model.items[this.selected].equals("about")) {
                this.navigator.changeState((byte)5);
                return;
            }
            if (this.model.items[this.selected].equals("exit game")) {
                // Exit here and back in the main menu both stop the engine.
                this.navigator.stop();
                return;
            }
            break;
        }
        case 6: {
            // Host pick: sends type 4 with tag 1 and the fighter index, then locks input through
            // ready and shows the wait text until the joiner's reply reaches onMessage.
            if (this.model.mode == 2) {
                BluetoothManager.getInstance().broadcast((byte)4, new byte[] { 1, (byte)this.fighterIndex });
                this.ready = true;
                this.waiting = true;
                this.model.items = MenuModel.font.wrapText("please wait for opponent to select fighter.".toCharArray(), 124);
                return;
            }
            if (this.model.mode == 3) {
                // Joiner pick: sends tag 10 and the index, then stays on this screen until the
                // host answers with tag 2.
                BluetoothManager.getInstance().broadcast((byte)4, new byte[] { 10, (byte)this.fighterIndex });
                return;
            }
            // Arcade needs no exchange and goes straight to state 7.
            this.navigator.changeState((byte)7);
            break;
        }
        case 9: {
            // Any label other than 'host game' means joining.
            if (this.model.items[this.selected].equals("host game")) {
                this.model.mode = 2;
            }
            else {
                this.model.mode = 3;
            }
            this.model.waiting = false;
            this.navigator.changeState((byte)6);
            break;
        }
        }
    }

    private final void back() {
        switch (this.model.state) {
        case 2: {
            this.navigator.stop();
            break;
        }
        case 3:
        case 4:
        case 5:
        case 9:
        case 10: {
            this.navigator.changeState((byte)2);
            break;
        }
        case 6: {
            // Leaving fighter selection in a vs mode ends the session the same way a lost link
            // does; arcade just returns.
            if (this.model.state == 6 && this.model.mode != 1) {
                this.model.connected = false;
                this.model.opponentSelected = false;
                this.model.wins = 0;
                this.model.losses = 0;
                BluetoothManager.getInstance().closeWithStatus((byte)2);
            }
            this.navigator.changeState((byte)2);
            break;
        }
        }
    }

    public final void render(final Painter painter) {
        switch (this.model.state) {
        case 0: {
            painter.drawImage(0, 16, 31);
            break;
        }
        case 1: {
            painter.drawImage(1, 0, 0);
            painter.drawImage(22, 1, 5);
            // The prompt shows while the clock's remainder mod 600 exceeds 300, so it blinks with
            // a 600 ms period and is visible just under half the time.
            if (System.currentTimeMillis() % 600L > 300L) {
                MenuModel.font.drawAligned(painter, 64, 96, "press any key", (byte)1);
                break;
            }
            break;
        }
        case 2:
        case 8:
        case 9: {
            painter.drawImage(1, 0, 0);
            painter.drawImage(22, 1, 5);
            painter.drawImage(3, 9, 88);
            // These states show only the highlighted entry, centred at x 64, so the keys flip
            // through items one at a time.
            MenuModel.font.drawAligned(painter, 64, 92, this.model.items[this.selected], (byte)1);
            this.renderLabels(painter);
            break;
        }
        case 3:
        case 4:
        case 5:
        case 10: {
            painter.setColorRgb(0, 0, 0);
            // A black frame around a blue panel whose bounds, 2..126 by 14..113, match the area
            // passed to renderMenuItems.
            painter.fillRect(0, 0, 128, 128);
            painter.setColorRgb(8, 35, 90);
            painter.fillRect(2, 14, 124, 99);
            if (this.model.state == 3) {
                MenuModel.font.drawAligned(painter, 64, 2, "high score", (byte)1);
            }
            else if (this.model.state == 4) {
                MenuModel.font.drawAligned(painter, 64, 2, "instruction", (byte)1);
            }
            else if (this.model.state == 5) {
                MenuModel.font.drawAligned(painter, 64, 2, "about", (byte)1);
            }
            else if (this.model.state == 10) {
                MenuModel.font.drawAligned(painter, 64, 2, "story", (byte)1);
            }
            this.renderMenuItems(painter, 2, 14, 126, 113, 9);
            this.renderLabels(painter);
            break;
        }
        case 6: {
            painter.setColorRgb(255, 255, 255);
            painter.fillRect(0, 0, 128, 128);
            painter.setColorRgb(0, 87, 177);
            painter.fillRect(0, 0, 128, 128);
            painter.setColorRgb(0, 145, 215);
            painter.fillRect(0, 46, 128, 26);
            painter.drawImage(4, 0, 0);
            painter.drawImage(5, 14, 5);
            // The portrait highlight is drawn only in the second half of each 300 ms.
            if (System.currentTimeMillis() % 300L > 150L) {
                painter.drawImage(6, this.portraitX, this.portraitY);
            }
            painter.drawImage(21, 45, 41);
            // The fighter's icon is right-aligned at x 128 with its bottom edge at y 71.
            painter.drawImage(BattleScreen.characterIcons[this.fighterIndex], 128 - painter.getImageWidth(BattleScreen.characterIcons[this.fighterIndex]), 71 - painter.getImageHeight(BattleScreen.characterIcons[this.fighterIndex]));
            painter.drawImage(39, 16, 73);
            // Five stat bars, 9 pixels apart, each an 11-pixel window into image 40 shifted by
            // offsetForLevel.
            painter.drawImageOffset(40, 105, 73, 11, 9, this.offsetForLevel(this.model.fighter.strength), 0);
            painter.drawImageOffset(40, 105, 82, 11, 9, this.offsetForLevel(this.model.fighter.speed), 0);
            painter.drawImageOffset(40, 105, 91, 11, 9, this.offsetForLevel(this.model.fighter.recovery), 0);
            painter.drawImageOffset(40, 105, 100, 11, 9, this.offsetForLevel(this.model.fighter.defense), 0);
            painter.drawImageOffset(40, 105, 109, 11, 9, this.offsetForLevel(this.model.fighter.damage), 0);
            // Image 45 holds one 12-pixel row per fighter; fighter 2 shifts it up 24, so that row
            // lands in the 106 by 12 window at y 57.
            painter.drawImageOffset(45, 0, 57, 106, 12, 0, this.fighterIndex * -12);
            // Restores a full-screen clip before the labels and overlay are drawn.
            painter.setClip(0, 0, 128, 128);
            this.renderLabels(painter);
            if (this.waiting) {
                painter.setColorRgb(155, 155, 155);
                painter.drawRect(0, 30, 127, 55);
                painter.setColorRgb(255, 255, 255);
                painter.fillRect(1, 31, 126, 54);
                painter.setColorRgb(0, 0, 0);
                // Overlay lines of model.items run 9 pixels apart from y 35 inside the white box.
                for (byte b = 0; b < this.model.items.length; ++b) {
                    MenuModel.font.drawString(painter, 5, 35 + b * 9, this.model.items[b]);
                }
            }
            // Win and loss counts appear only in the vs modes.
            if (this.model.mode != 1) {
                MenuModel.font.drawString(painter, 2, 2, "win:  " + this.model.wins);
                MenuModel.font.drawString(painter, 2, 10, "lose: " + this.model.losses);
                break;
            }
            break;
        }
        }
    }

    // Maps a stat level to the horizontal offset in the stat bar image
    private final byte offsetForLevel(final byte level) {
        // Level 3 gives 0, level 2 gives -11 and level 1 gives -22, so each lower level shifts one
        // 11-pixel cell, the window width; any other level falls back to 0, the same as level 3.
        if (level == 3) {
            return 0;
        }
        if (level == 2) {
            return -11;
        }
        if (level == 1) {
            return -22;
        }
        return 0;
    }

    private final void renderLabels(final Painter painter) {
        if (!this.leftLabel.equals("")) {
            MenuModel.font.drawString(painter, 3, 118, this.leftLabel);
        }
        if (!this.rightLabel.equals("")) {
            // The right label ends at x 125, so a 20-pixel caption starts at 105.
            MenuModel.font.drawString(painter, 125 - MenuModel.font.measureString(this.rightLabel), 118, this.rightLabel);
        }
    }

    private final void resetScroll(final boolean scrollable) {
        // Each page starts at its top; scrollMin keeps its old value until the next render
        // recomputes it.
        this.scrollOffset = 0;
        this.scrollable = scrollable;
    }

    private final void scrollBy(final int delta) {
        // Does nothing on fixed pages or when there are no items.
        if (this.scrollable) {
            if (this.model.items == null) {
                return;
            }
            this.scrollOffset += delta;
            // Clamps between 0 (the top) and scrollMin from the last render; before any render
            // scrollMin is 0, so scrolling down has no effect yet.
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset < this.scrollMin) {
                this.scrollOffset = this.scrollMin;
            }
        }
    }

    private final void renderMenuItems(final Painter painter, final int x, final int top, final int right, final int bottom, final int lineHeight) {
        for (short index = 0; index < this.model.items.length; ++index) {
            if (top + lineHeight * index + this.scrollOffset >= top) {
                if (top + lineHeight * index + this.scrollOffset < bottom) {
                    MenuModel.font.drawString(painter, x, top + lineHeight * index + this.scrollOffset, this.model.items[index]);
                }
            }
        }
        if (this.scrollable) {
            final short visibleHeight = (short)(bottom - top);
            final short contentHeight = (short)(this.model.items.length * lineHeight);
            // With the panel's 99 pixels and 20 lines (180), scrollMin is -81 and the thumb is
            // 99*99/180 = 54 high; at offset -81 its top is 14 + 81*99/180 = 58, so it ends at 112
            // inside the panel.
            this.scrollMin = (short)(visibleHeight - contentHeight);
            painter.setColorRgb(254, 254, 254);
            painter.fillRect(right - 6, top + -this.scrollOffset * visibleHeight / contentHeight, 6, visibleHeight * visibleHeight / contentHeight);
            painter.drawLine(right - 3, top, right - 3, bottom);
        }
    }

    public final void pause() {
        // Pausing silences everything; resume loops whatever track SoundManager still reports as
        // current.
        SoundManager.stopAll();
    }

    public final void resume() {
        SoundManager.play(SoundManager.getCurrentTrack(), true);
    }

    public final void onMessage(final int type, final byte[] data) {
        // Messages count only during fighter selection in a vs mode; elsewhere they are dropped.
        if (this.model.state != 6 || this.model.mode == 1) {
            return;
        }
        // Type 5, and type 2 while connected, both show their text and set disconnected, so the
        // next key leaves through the teardown in keyPressed.
        if (type == 5) {
            this.waiting = true;
            this.model.items = MenuModel.font.wrapText("your bluetooth service is disabled. press any key to go back to main menu.".toCharArray(), 124);
            this.disconnected = true;
            return;
        }
        if (type == 2 && this.model.connected) {
            this.waiting = true;
            this.model.items = MenuModel.font.wrapText("opponent disconnected. press any key to go back to main menu.".toCharArray(), 124);
            this.disconnected = true;
            return;
        }
        // Host side: type 3 means someone joined and unlocks the host's keys; tag 10 in a type 4
        // is the joiner's pick, answered with tag 2 before the host moves to state 7.
        if (this.model.mode == 2) {
            switch (type) {
            case 3: {
                this.waiting = false;
                this.model.opponentSelected = true;
                break;
            }
            case 4: {
                if (data[0] == 10) {
                    this.model.opponentIndex = data[1];
                    BluetoothManager.getInstance().broadcast((byte)4, new byte[] { 2 });
                    this.waiting = false;
                    this.navigator.changeState((byte)7);
                    return;
                }
                break;
            }
            default: {}
            }
            return;
        }
        // Joiner side: tag 1 carries the host's pick and unlocks the joiner's keys through
        // opponentReady, and tag 2 from the host starts the match.
        if (this.model.mode == 3) {
            switch (type) {
            case 3: {
                this.model.opponentSelected = true;
                this.model.items = MenuModel.font.wrapText("please wait for opponent to select fighter.".toCharArray(), 124);
                return;
            }
            case 4: {
                switch (data[0]) {
                case 2: {
                    this.navigator.changeState((byte)7);
                    break;
                }
                case 1: {
                    this.model.opponentIndex = data[1];
                    this.waiting = false;
                    this.opponentReady = true;
                    return;
                }
                }
                return;
            }
            case 1: {
                // waiting stays as enter set it, so this text shows in the overlay, and
                // disconnected routes the next key back to the menu.
                this.model.items = MenuModel.font.wrapText("cannot find a host. press any key to go back to main menu.".toCharArray(), 124);
                this.disconnected = true;
                break;
            }
            default: {}
            }
        }
    }
}
