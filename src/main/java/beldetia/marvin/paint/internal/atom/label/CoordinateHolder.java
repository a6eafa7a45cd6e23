package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;

/**
 * A calculated label position in graphical coordinates.
 */
public class CoordinateHolder {

    /**
     * Immutable once built; both values are in graphical coordinates.
     */
    public final double x;
    public final double y;

    public CoordinateHolder(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** @return the position as a point on the z = 0 plane */
    public DPoint3 toDPoint3() {
        // z is always 0, since a label position is two-dimensional.
        return new DPoint3(x, y, 0);
    }
}
