/**
 * A short hit animation placed at a given point: kind 7 plays three frames of image 28, kind 3 two
 * frames of image 29, and advanceFrame steps them until it returns false. ArcadeTest finds kind 7
 * on a fighter struck by a clean kick and kind 3 on one who blocked.
 */
public final class HitEffect extends Sprite
{
    private byte frameIndex;
    private byte frameTick;
    private byte kind;
    private int x;
    private int y;
    
    public HitEffect(final byte kind, final int x, final int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        // Frame 0 is selected before the frames are defined by init and setFrame.
        this.selectFrame((byte)0, false);
        if (kind == 7) {
            this.init((short)28, (byte)3);
            this.setFrame((byte)0, 16, 25, 0, 8, 24);
            this.setFrame((byte)1, 23, 25, 16, 12, 24);
            this.setFrame((byte)2, 27, 25, 39, 13, 24);
            // Kind 7 is placed 8 left and 12 up from the given point, and kind 3 is placed 6 left
            // and 7 up. Any other kind gets no frames.
            this.placeAt(x - 8, y - 12);
        }
        else if (kind == 3) {
            this.init((short)29, (byte)2);
            this.setFrame((byte)0, 13, 16, 0, 6, 15);
            this.setFrame((byte)1, 19, 16, 13, 9, 15);
            this.placeAt(x - 6, y - 7);
        }
    }
    
    /**
     * Trace: calls 1 and 2 only tick, call 3 shows frame 0, call 6 frame 1, call 9 frame 2, and
     * from call 12 on it returns false. Kind 3 has no frame 2, so selectFrame leaves frame 1 shown
     * for that step.
     */
    public final boolean advanceFrame() {
        // Frames step every third call: two ticks of waiting, then a switch. False comes back once
        // frames 0 to 2 have all been shown.
        if (this.frameTick > 1) {
            if (this.frameIndex > 2) {
                return false;
            }
            this.selectFrame(this.frameIndex, false);
            ++this.frameIndex;
            this.frameTick = 0;
            return true;
        }
        else {
            ++this.frameTick;
            return true;
        }
    }
    
    public final byte getKind() {
        return this.kind;
    }
    
    public final int getX() {
        return this.x;
    }
    
    public final int getY() {
        return this.y;
    }
}
