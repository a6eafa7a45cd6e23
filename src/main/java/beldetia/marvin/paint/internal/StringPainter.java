package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Draws plain strings onto the painted image.
 */
interface StringPainter {

    /** Draws the string with its baseline starting at (x, y). */
    void drawString(Graphics2D g, String str, int x, int y);
}
