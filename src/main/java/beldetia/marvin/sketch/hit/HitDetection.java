package beldetia.marvin.sketch.hit;

import java.awt.geom.Point2D;

/**
 * Class for detect hitble objects on screen
 */
class HitDetection {
    /**
     * Check/get objects on specified point
     * 
     * @param target the detection targets
     * @param point mouse position
     * @param searchRange range
     * @return PointedObject
     */
    PointedObject detectHit(DetectionTarget target, Point2D point, double searchRange) {
        // Targets are tried in the order the iterable yields them and the first one that contains
        // the point wins, so overlapping objects resolve by iteration order.
        for (Hitable obj : target.getHitableObjects()) {
            if (obj.contains(point, searchRange)) {
                return obj.getAsPointedObject();
            }
        }
        // Null means nothing was within the search range of the point.
        return null;
    }
}
