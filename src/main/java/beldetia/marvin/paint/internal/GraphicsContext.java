package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Sets up a graphics copy (font, colour, stroke) for one kind of drawing.
 */
public interface GraphicsContext {

    /**
     * Changes the given graphics, so callers pass a copy when the original settings must be kept.
     */
    void setup(Graphics2D graphics);
}
