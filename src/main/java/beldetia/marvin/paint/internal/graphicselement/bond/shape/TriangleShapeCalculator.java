package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * Wedge of a stereo bond: its tip is at the first atom (the stereo centre), its wide end, as wide
 * as the stereo line width, at the second atom. Where the second atom has no label, the corners of
 * the wide end are moved along the bond until they lie on the neighbouring bonds of that atom, so
 * the wedge joins them without a gap.
 */
public class TriangleShapeCalculator implements ShapeCalculator {

    /** Neighbours closer to the bond direction or its extension than this are not fitted. */
    private static final double MIN_FITTING_ANGLE = Math.PI / 6;

    @Override
    public Shape getShape(MolBond bond, BondConfigurer configuration) {
        double length = configuration.getEndingPoints(bond)[0].distance(configuration.getEndingPoints(bond)[1]);
        // Half the width of the wide end; the corners sit at -half and +half.
        double half = configuration.getStereoLineWidth() / 2;
        double[] offsets = getOffsets(bond, configuration);
        Path2D.Double wedge = new Path2D.Double();
        wedge.moveTo(0, 0);
        // The offsets move the wide corners along the bond, so the wide end may be slanted rather
        // than square.
        wedge.lineTo(length + offsets[2], -half);
        wedge.lineTo(length + offsets[3], half);
        wedge.closePath();
        return wedge;
    }

    /**
     * @return the extensions of the corners: [0] and [1] at the tip (always 0), [2] of the corner
     *         at y = -width/2 and [3] of the corner at y = +width/2 at the wide end; positive
     *         values lengthen the wedge
     */
    double[] getOffsets(MolBond bond, BondConfigurer configuration) {
        double[] offsets = new double[4];
        // A shown label covers the wide end, so there is no fitting and all offsets stay 0.
        if (configuration.isLabel2Visible(bond)) {
            return offsets;
        }
        double half = configuration.getStereoLineWidth() / 2;
        // Angles of the other bonds at the second atom, measured from the direction back to the
        // first atom; positive angles lie on the side of the corner at y = -width/2.
        double[] angles = BondGeometry.getConnectingBondsRelativeTangentInverse(bond, bond.getAtom2());
        // The sentinels mean no neighbour fits on that side; that corner's offset then stays 0.
        double positive = Double.MAX_VALUE;
        double negative = -Double.MAX_VALUE;
        for (double angle : angles) {
            // On each side, the neighbour nearest the back direction within 30° to 150° is kept.
            // Nearer the bond line, tan tends to 0 and the offset would grow without bound.
            if (angle >= MIN_FITTING_ANGLE && angle <= Math.PI - MIN_FITTING_ANGLE && angle < positive) {
                positive = angle;
            } else if (angle <= -MIN_FITTING_ANGLE && angle >= MIN_FITTING_ANGLE - Math.PI && angle > negative) {
                negative = angle;
            }
        }
        if (positive != Double.MAX_VALUE) {
            // A corner at distance half reaches a neighbour at this angle. With half 3: 60° gives
            // -1.73 (shorter), 90° gives about 0, and 120° gives +1.73 (longer).
            offsets[2] = -half / Math.tan(positive);
        }
        if (negative != -Double.MAX_VALUE) {
            // The mirror image for the corner at +half: -60° gives -1.73 when half is 3.
            offsets[3] = half / Math.tan(negative);
        }
        return offsets;
    }
}
