/*
 * Resonance arrow built from the shared straight arrow shape with heads at both ends. Its reaction
 * type is passed up so the reaction arrow it creates carries that type.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.geom.Path2D;

/**
 * Resonance arrow: a straight arrow with heads at both ends.
 */
class ResonanceArrowRepresentation extends SingleArrowRepresentation {

    ResonanceArrowRepresentation() {
        super(RxnMolecule.RESONANCE);
    }

    ResonanceArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations, RxnMolecule.RESONANCE);
    }

    @Override
    Path2D createArrow(double length, double scale) {
        // With two heads, each head is capped at half the length. An arrow of length 3 with a
        // scaled head length of 2 gets heads of 1.5 each and no shaft.
        return straightArrow(length, scale, true, true);
    }
}
