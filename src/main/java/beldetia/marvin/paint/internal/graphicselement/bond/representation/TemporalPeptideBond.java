/*
 * Draws a temporal peptide bond as one plain line built in the bond's frame and moved into place
 * by positionShape. Only its paint, made by createPaintInstance, sets it apart from a plain single
 * line.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.AbstractBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.TemporalPeptideBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.LineShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Shape;

/**
 * Bond between two residues of a peptide being built: a plain line with the peptide bond paint.
 */
public class TemporalPeptideBond extends AbstractBondRepresentation {

    public TemporalPeptideBond(MolBond bond, BondConfigurer configuration) {
        // Always a plain LineShapeCalculator, whatever the bond's flags, so no wedge or hash is
        // drawn.
        super(bond, configuration, new LineShapeCalculator());
    }

    @Override
    protected Shape createBondShape() {
        return positionShape(getMainShapeCalculator().getShape(getBond(), getConfiguration()));
    }

    @Override
    protected AbstractBondPaint createPaintInstance() {
        return new TemporalPeptideBondPaint();
    }
}
