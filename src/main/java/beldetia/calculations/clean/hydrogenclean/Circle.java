/*
 * Immutable center and radius, used by the hydrogen cleaner as the area around an atom in which
 * bond segments count as collisions.
 */
package beldetia.calculations.clean.hydrogenclean;

import beldetia.struc.DPoint3;

final class Circle {
    private final DPoint3 center;
    /**
     * The radius is in the same units as the point coordinates; the cleaner sets it to a multiple
     * of the hydrogen bond length.
     */
    private final double radius;


    public Circle(DPoint3 center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Getters
    //

    public DPoint3 getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "Center: " + center + ", radius: " + radius;
    }
}
