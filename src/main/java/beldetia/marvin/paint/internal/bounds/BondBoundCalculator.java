package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Graphical bounds of a bond: the box of its two end points widened by the side lines of a
 * multiple bond and half the line width.
 */
class BondBoundCalculator {

    private final MolPainterTransformations transformations;
    private final MolPainterCommon common;

    BondBoundCalculator(MolPainterTransformations transformations, MolPainterCommon common) {
        this.transformations = transformations;
        this.common = common;
    }

    Rectangle2D getBounds(MolBond bond) {
        Point2D p1 = transformations.transform(new DPoint3(bond.getAtom1().getLocation()));
        Point2D p2 = transformations.transform(new DPoint3(bond.getAtom2().getLocation()));
        double scale = transformations.getTransformScale();
        // Half the stroke reaches beyond each end point and each side line.
        double halfLine = common.getLineThicknessForScale(scale) / 2;
        // Side lines of double and triple bonds lie one bond spacing away from the axis.
        double sideLines = bond.getType() == MolBond.SINGLE ? 0 : common.getBondSpacing() * scale;
        double grow = halfLine + sideLines;
        // min and abs make the box independent of which atom comes first.
        Rectangle2D.Double r = new Rectangle2D.Double(Math.min(p1.getX(), p2.getX()), Math.min(p1.getY(), p2.getY()),
                Math.abs(p1.getX() - p2.getX()), Math.abs(p1.getY() - p2.getY()));
        // E.g. points (10,10) and (30,10) with grow 3 give x 7, y 7, width 26, height 6.
        r.setRect(r.x - grow, r.y - grow, r.width + 2 * grow, r.height + 2 * grow);
        return r;
    }
}
