package beldetia.marvin.paint.internal.texgraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A TeX formatted text (an atom label, for example) that can be measured and painted at a point.
 */
public interface TeXGraphics {

    /** @return the bounds of the text painted at the given point */
    Rectangle2D getBounds2D(Point2D center);

    /** @return the bounds rounded out to whole pixels */
    Rectangle getBounds(Point2D center);

    /** Paints the text at the given point in the given colour. */
    void paintComponent(Point2D center, Graphics2D g, Color color);

    /** Paints the text on its background patch of the given colour. */
    void paintComponent(Point2D center, Graphics2D g, Color color, Color bgColor);

    /** @return the area the text covers (rounded boxes around its pieces) at the given point */
    Area getPatch(Point2D center);
}
