/*
 * Builds the triple bond and the single-or-double query bond in the bond's own frame, where the
 * axis is y = 0, and moves the union into place with positionShape. The axis line comes from the
 * main shape calculator and the side lines are added around it. createPaintInstance picks the
 * paint with the same type test.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.AbstractBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.SingleOrDoubleBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.TripleBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.LineShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;

/**
 * Triple bond: a line on the atoms' axis and one on each side, one bond spacing away. A "single
 * or double" query bond is drawn as a line and a dashed line beside it.
 */
public class TripleBond extends AbstractBondRepresentation {

    public TripleBond(MolBond bond, BondConfigurer configuration) {
        super(bond, configuration, new LineShapeCalculator());
    }

    @Override
    protected Shape createBondShape() {
        MolBond bond = getBond();
        BondConfigurer configuration = getConfiguration();
        double length = getLength();
        double spacing = configuration.getLineSpacing();
        float width = configuration.getLineWidth(bond);
        Area shape = new Area(getMainShapeCalculator().getShape(bond, configuration));
        if (bond.getType() == MolBond.SINGLE_OR_DOUBLE) {
            DoubleBondAlignment.Value alignment = DoubleBondAlignment.getAlignmentOf(bond,
                    configuration.isLabel1Visible(bond), configuration.isLabel2Visible(bond));
            // The dashed line goes to +spacing only for ALIGN_RIGHT; centred and left alignments
            // both put it at -spacing, the left side in this frame.
            double y = alignment == DoubleBondAlignment.Value.ALIGN_RIGHT ? spacing : -spacing;
            shape.add(new Area(SingleBond.dashedLine(0, length, y, width)));
        } else {
            // The side lines run the full length from 0 to length with no offsets, so, unlike
            // DoubleBond's lines, they are not shortened at neighbouring bonds.
            shape.add(new Area(LineShapeCalculator.createLine(0, length, -spacing, width)));
            shape.add(new Area(LineShapeCalculator.createLine(0, length, spacing, width)));
        }
        return positionShape(shape);
    }

    @Override
    protected AbstractBondPaint createPaintInstance() {
        return getBond().getType() == MolBond.SINGLE_OR_DOUBLE ? new SingleOrDoubleBondPaint() : new TripleBondPaint();
    }
}
