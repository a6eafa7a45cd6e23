package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.geom.Path2D;

/**
 * Equilibrium arrow: two parallel lines, the upper pointing forward and the lower backward, each
 * with a one-sided (half) head on its outer side.
 */
class EquilibriumArrowRepresentation extends SingleArrowRepresentation {

    EquilibriumArrowRepresentation() {
        super(RxnMolecule.EQUILIBRIUM);
    }

    EquilibriumArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations, RxnMolecule.EQUILIBRIUM);
    }

    @Override
    Path2D createArrow(double length, double scale) {
        // Minimums of 0.2 and 0.3 keep the two lines apart and the barbs visible even with tiny
        // head sizes.
        double gap = Math.max(headWidth, 0.2) * scale / 2;
        // Capped at half the length, so the two barbs, one at each end, never pass each other.
        double hl = Math.min(Math.max(headLength, 0.3) * scale, length / 2);
        double hw = Math.max(headWidth, 0.2) * scale;
        Path2D.Double path = new Path2D.Double();
        // forward line with its barb above
        path.moveTo(0, -gap);
        path.lineTo(length, -gap);
        path.lineTo(length - hl, -gap - hw);
        // backward line with its barb below
        path.moveTo(length, gap);
        path.lineTo(0, gap);
        path.lineTo(hl, gap + hw);
        return stroke(path, scale, null);
    }
}
