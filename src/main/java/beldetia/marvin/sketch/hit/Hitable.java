package beldetia.marvin.sketch.hit;

import java.awt.geom.Point2D;

/**
 * Interface class for the classes that provide hitable object types
 */
public interface Hitable {

    /**
     * Check the mouse pointer is on this object.
     * 
     * @param point the pointer location
     * @param range the range
     * @return boolean true/false
     */
    boolean contains(Point2D point, double range);

    /**
     * Get {@link PointedObject} from Hitable object
     */
    PointedObject getAsPointedObject();
}
