package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

/**
 * Aromatic bond outside of a ring drawn with a circle: a line and a dashed second line on the
 * side of its ring.
 */
public class AromaticBond extends DoubleBond {

    public AromaticBond(MolBond bond, BondConfigurer configuration, ShapeCalculator calculator) {
        super(bond, configuration, calculator);
    }

    /**
     * Always dashed, whatever the bond type. DoubleBond dashes only the two aromatic query types.
     */
    @Override
    protected boolean isSecondLineDashed() {
        return true;
    }
}
