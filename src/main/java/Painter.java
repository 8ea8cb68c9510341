/*
 * Wraps the MIDP Graphics of the paint in progress, which GameEngine stores in graphics before
 * each render, so these methods work only while a paint runs. Images are fetched by number through
 * a cache, and the offset and tiled draws show one window of a larger image, which is how Sprite
 * draws one frame of its strip.
 */
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on the Graphics of the current paint, which GameEngine hands it. Images are the jar's
 * /<id>.png, loaded on first use and kept until clearImages.
 */
public final class Painter {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    Graphics graphics;
    private final Hashtable images = new Hashtable();

    public void setColorRgb(int r, int g, int b) {
        this.graphics.setColor(r, g, b);
    }

    public void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        this.graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public void drawImage(int id, int x, int y) {
        this.graphics.drawImage(this.getImage(id), x, y, TOP_LEFT);
    }

    /**
     * Shows the w by h window at (x, y) of the image drawn at (x + offX, y + offY), then clips to
     * the whole 128 by 128 screen again.
     */
    public void drawImageOffset(int id, int x, int y, int w, int h, int offX, int offY) {
        // Example: a 23 by 25 window at (40, 50) with offX -16 draws the image at (24, 50), so
        // image columns 16 to 38 show. The clip reset drops any clip set before the call.
        this.graphics.setClip(x, y, w, h);
        this.drawImage(id, x + offX, y + offY);
        this.graphics.setClip(0, 0, 128, 128);
    }

    /** The whole image at (x, y), mirrored left-right for flip 0 and upside down for flip 1. */
    public void drawImageCentered(int id, int x, int y, int flip) {
        Image image = this.getImage(id);
        this.drawTiled(id, x, y, image.getWidth(), image.getHeight(), 0, 0, flip);
    }

    /** The window of drawImageOffset, flipped as drawImageCentered flips. */
    public void drawTiled(int id, int x, int y, int w, int h, int offX, int offY, int flip) {
        // drawRegion copies the w by h source window at (-offX, -offY), so negative offsets pick a
        // window to the right or below; the window must lie inside the image or MIDP throws
        // IllegalArgumentException.
        this.graphics.drawRegion(this.getImage(id), -offX, -offY, w, h, flip == 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, TOP_LEFT);
    }

    public int getImageWidth(int id) {
        return this.getImage(id).getWidth();
    }

    public int getImageHeight(int id) {
        return this.getImage(id).getHeight();
    }

    public void clearImages() {
        this.images.clear();
    }

    private Image getImage(int id) {
        // A missing or unreadable image becomes an unchecked IllegalStateException at draw time; a
        // loaded image stays cached until clearImages, after which it is read again.
        Integer key = new Integer(id);
        Image image = (Image)this.images.get(key);
        if (image == null) {
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                throw new IllegalStateException("image " + id + ": " + e.getMessage());
            }
            this.images.put(key, image);
        }
        return image;
    }
}
