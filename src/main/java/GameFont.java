/*
 * Draws, aligns and measures text in one small system font, and breaks text into lines that fit a
 * width by measuring with that same font. Every draw goes through drawString, which paints an
 * outline and then the white text on the Painter's current Graphics.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text: the phone's small font, white with a black outline, so that it reads on the
 * white boxes and the dark pages alike.
 */
public final class GameFont {
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Draws s with its top-left at (x, y). */
    public void drawString(Painter painter, int x, int y, String s) {
        Graphics g = painter.graphics;
        // The caller's colour is put back at the end, since the outline and the text replace it.
        int color = g.getColor();
        g.setFont(this.font);
        // Four black copies one pixel left, right, up and down form the outline under the white
        // copy.
        g.setColor(0);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }

    /** Align 1 centres s on x, 2 ends it at x, anything else starts it there. */
    public void drawAligned(Painter painter, int x, int y, String s, byte align) {
        if (align == 1) {
            // Example: a string 20 pixels wide centred on x = 64 starts at 54; ending it at 64
            // starts it at 44.
            x -= this.measureString(s) / 2;
        } else if (align == 2) {
            x -= this.measureString(s);
        }
        this.drawString(painter, x, y, s);
    }

    public int measureString(String s) {
        return this.font.stringWidth(s);
    }

    /**
     * Breaks text at each '\n', keeping empty lines, and at spaces so that each line fits in width
     * pixels. A word wider than width stands alone on its line.
     */
    public String[] wrapText(char[] text, int width) {
        Vector lines = new Vector();
        String all = new String(text);
        int from = 0;
        while (true) {
            int end = all.indexOf('\n', from);
            String paragraph = end < 0 ? all.substring(from) : all.substring(from, end);
            String line = "";
            int start = 0;
            while (true) {
                int space = paragraph.indexOf(' ', start);
                String word = space < 0 ? paragraph.substring(start) : paragraph.substring(start, space);
                String joined = start == 0 ? word : line + " " + word;
                // Joining is measured only from the second word on, so a first word wider than
                // width is kept whole on its line.
                if (start > 0 && this.measureString(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                if (space < 0) {
                    break;
                }
                start = space + 1;
            }
            // The last line of each paragraph is always added, so two newlines in a row give an
            // empty line between the lines around them.
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            from = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
