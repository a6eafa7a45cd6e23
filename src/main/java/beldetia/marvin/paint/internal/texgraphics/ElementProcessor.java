package beldetia.marvin.paint.internal.texgraphics;

import java.awt.Graphics2D;
import java.awt.geom.Area;

/**
 * Called for each laid out element of a TeX document, with the area the element takes.
 */
abstract class ElementProcessor {

    /** The graphics painted on, or null when only measuring. */
    protected final Graphics2D graphics;

    /**
     * Measuring processors have no graphics, so subclasses must check for null before painting.
     */
    ElementProcessor() {
        this(null);
    }

    ElementProcessor(Graphics2D graphics) {
        this.graphics = graphics;
    }

    abstract void processElement(ElementData elementData, Area elementArea);
}
