/*
 * Holds one guide line's position in model coordinates and its fixed orientation, and tells
 * whether a pointer in view coordinates lies within a few pixels of it. The view position comes
 * from passing the model location through the supplied transformations. The hit test compares only
 * the coordinate across the line and caches the result in a flag that isHit reads back.
 */
package beldetia.marvin.sketch.swing.canvas.guides;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;

/**
 * A horizontal or vertical guide line on the sketch canvas.
 */
public class GuideLine {
    private final static int HIT_RADIUS = 3;

    private final Orientation orientation;
    private boolean hit = false;
    private Point2D location;

    public GuideLine(Orientation orientation) {
        // The line starts at the model origin until setLocation moves it.
        this.location = new Point2D.Double();
        this.orientation = orientation;
    }

    public Point2D getTransformedLocation(MolPainterTransformations transformations) {
        DPoint3 p = new DPoint3(location.getX(), location.getY(), 0.0);
        return transformations.transform(p);
    }

    public Point2D getLocation() {
        return location;
    }

    public void setLocation(Point2D location) {
        this.location = location;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public boolean isHit() {
        return hit;
    }

    boolean updateHit(Point2D pointer, MolPainterTransformations transformations) {
        Point2D viewLocation = getTransformedLocation(transformations);
        // Starting above HIT_RADIUS means a null orientation never counts as a hit.
        double distance = HIT_RADIUS * 2;
        if (getOrientation() == Orientation.HORIZONTAL) {
            distance = Math.abs(pointer.getY() - viewLocation.getY());
        } else if (getOrientation() == Orientation.VERTICAL) {
            distance = Math.abs(pointer.getX() - viewLocation.getX());
        }
        // Example: a horizontal line at view y 100 is hit by a pointer at y 102 (distance 2 is
        // less than 3) but not by one at y 103.
        this.hit = distance < HIT_RADIUS;
        return hit;
    }
}
