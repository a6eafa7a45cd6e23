package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Graphical form of a bond in graphical coordinates.
 */
public interface BondRepresentation {

    /** Paints the bond with its colours. */
    void paint(Graphics2D g);

    /**
     * Box enclosing the bond, in the same graphical coordinates as the shape.
     */
    Rectangle2D getBounds();

    /** @return the area the bond covers */
    Shape getBondShape();
}
