/*
 * Builds an open retrosynthetic arrow from stroked segments: two parallel lines and a chevron head
 * whose spread is twice the spacing of the lines.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.geom.Path2D;

/**
 * Retrosynthetic arrow: an open arrow drawn with two parallel lines and an open head.
 */
class RetrosyntheticArrowRepresentation extends SingleArrowRepresentation {

    RetrosyntheticArrowRepresentation() {
        super(RxnMolecule.RETROSYNTHETIC);
    }

    RetrosyntheticArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations, RxnMolecule.RETROSYNTHETIC);
    }

    @Override
    Path2D createArrow(double length, double scale) {
        // This is half the spacing of the lines. Head width and head length have floors of 0.2 and
        // 0.3 before scaling.
        double half = Math.max(headWidth, 0.2) * scale / 2;
        // The head length is capped at half the length. The lines end at length minus hl/2, where
        // the head's sides are exactly one spacing apart; with hl 2 they stop 1 before the tip.
        double hl = Math.min(Math.max(headLength, 0.3) * scale, length / 2);
        // The head's sides meet the lines where they end.
        double end = length - hl * half / (2 * half);
        Path2D.Double path = new Path2D.Double();
        path.moveTo(0, -half);
        path.lineTo(end, -half);
        path.moveTo(0, half);
        path.lineTo(end, half);
        path.moveTo(length - hl, -2 * half);
        path.lineTo(length, 0);
        path.lineTo(length - hl, 2 * half);
        return stroke(path, scale, null);
    }
}
