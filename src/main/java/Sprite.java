/**
 * A strip image of frames side by side. Each frame is a window of the strip with an anchor, the
 * point that stays put on the screen when frames change; the position is that anchor's.
 */
public class Sprite {
    private short imageId;
    /** Per frame: width, height, srcX, anchorX, anchorY. */
    private int[][] frames = new int[0][];
    private int frame;
    private boolean mirrored;
    private int posX;
    private int posY;

    public Sprite() {
    }

    public Sprite(short imageId, byte frameCount) {
        this.init(imageId, frameCount);
    }

    public final void init(short imageId, byte frameCount) {
        this.imageId = imageId;
        this.frames = new int[frameCount][];
    }

    public final void setFrame(byte index, int width, int height, int srcX, int anchorX, int anchorY) {
        this.frames[index] = new int[] { width, height, srcX, anchorX, anchorY };
    }

    /** An index past the defined frames leaves the frame shown as it is. */
    public final void selectFrame(byte index, boolean mirrored) {
        if (index < this.frames.length) {
            this.frame = index;
            this.mirrored = mirrored;
        }
    }

    private int anchorX() {
        int[] f = this.frames[this.frame];
        // Mirroring measures the anchor from the right edge: a frame 23 wide with anchor 12 has it
        // 11 from the left when mirrored.
        return this.mirrored ? f[0] - f[3] : f[3];
    }

    /** Puts the current frame's top-left at (x, y). */
    public final void placeAt(int x, int y) {
        // Example: a 16 by 25 frame anchored at (8, 24), placed at (92, 38), holds its anchor at
        // (100, 62); getDrawX and getDrawY undo this.
        this.posX = x + this.anchorX();
        this.posY = y + this.frames[this.frame][4];
    }

    /**
     * Moves the anchor, so the frame shown keeps the same screen point when frames change.
     */
    public final void move(int dx, int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    public final int getDrawX() {
        return this.posX - this.anchorX();
    }

    public final int getDrawY() {
        return this.posY - this.frames[this.frame][4];
    }

    public final int getFrameWidth() {
        return this.frames[this.frame][0];
    }

    public final int getFrameHeight() {
        return this.frames[this.frame][1];
    }

    public final boolean isMirrored() {
        return this.mirrored;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Unmirrored, the whole strip is drawn shifted left by srcX and clipped to the frame;
     * mirrored, drawRegion copies just the frame, since the offset passed is -srcX.
     */
    public void draw(Painter painter) {
        int[] f = this.frames[this.frame];
        if (this.mirrored) {
            painter.drawTiled(this.imageId, this.getDrawX(), this.getDrawY(), f[0], f[1], -f[2], 0, 0);
        } else {
            painter.drawImageOffset(this.imageId, this.getDrawX(), this.getDrawY(), f[0], f[1], -f[2], 0);
        }
    }
}
