/*
 * Declares a lookup that returns a 2D Point2D location for an int index.
 */
package beldetia.struc.interfaces.chemicalgraph;

import java.awt.geom.Point2D;

public interface Structure2D {
    Point2D getLocation(int i);
}
