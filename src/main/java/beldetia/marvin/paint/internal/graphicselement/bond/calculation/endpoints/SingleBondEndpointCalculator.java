package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * End points of a bond in graphical coordinates: the atoms' places, or where the bond leaves the
 * label of an atom whose label is shown.
 */
public class SingleBondEndpointCalculator {

    public static final SingleBondEndpointCalculator INSTANCE = new SingleBondEndpointCalculator();

    /** Steps of the search for the edge of a label. */
    private static final int BISECTION_STEPS = 30;

    /**
     * Protected so the bond-type calculators can subclass; none of them keep state, so one
     * instance each is shared.
     */
    protected SingleBondEndpointCalculator() {
    }

    /**
     * @return the start (at the first atom) and end (at the second atom) of the bond
     */
    public Point2D[] getEndPoints(MolBond bond, BondConfigurer configuration) {
        Point2D p1 = configuration.getGraphicalLocation(bond.getAtom1());
        Point2D p2 = configuration.getGraphicalLocation(bond.getAtom2());
        // Each end is clipped from its own atom toward the other atom's place, not toward the
        // other clipped end, so the two clippings do not depend on each other.
        Point2D start = configuration.isLabel1Visible(bond) ? clip(bond.getAtom1(), p1, p2, configuration) : p1;
        Point2D end = configuration.isLabel2Visible(bond) ? clip(bond.getAtom2(), p2, p1, configuration) : p2;
        return new Point2D[] {start, end};
    }

    /**
     * @return the point where the segment from the atom toward the other end leaves the atom's
     *         label; the atom's place if the label does not cover it
     */
    protected Point2D clip(MolAtom atom, Point2D from, Point2D to, BondConfigurer configuration) {
        Area patch = configuration.getPatchForAtomLabel(atom);
        // No patch, or the atom's place lies outside its own label: the bond starts at the atom's
        // place.
        if (patch == null || patch.isEmpty() || !patch.contains(from)) {
            return from;
        }
        if (patch.contains(to)) {
            // The other end lies in the label too: the bond is hidden.
            return to;
        }
        // Bisection over t keeps inside within the patch and outside beyond it (t = 1 was just
        // found outside). After 30 halvings the gap is 2^-30 of the bond, under 1e-9.
        double inside = 0;
        double outside = 1;
        for (int i = 0; i < BISECTION_STEPS; i++) {
            double t = (inside + outside) / 2;
            if (patch.contains(interpolate(from, to, t))) {
                inside = t;
            } else {
                outside = t;
            }
        }
        // The outside bound is returned, so the end point lies just off the label, not on it.
        return interpolate(from, to, outside);
    }

    private static Point2D interpolate(Point2D from, Point2D to, double t) {
        return new Point2D.Double(from.getX() + (to.getX() - from.getX()) * t, from.getY() + (to.getY() - from.getY()) * t);
    }
}
