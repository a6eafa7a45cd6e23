package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.bondoffset.DoubleBondOffsetCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.AbstractBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.paint.DoubleBondPaint;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.LineShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;

/**
 * Bond drawn as two lines one bond spacing apart. A centred double bond has its lines on both
 * sides of the atoms' axis; an aligned one has its main line on the axis and the second line on
 * the left or right side (toward its ring). The lines are shortened where they would run into the
 * neighbouring bonds (see {@link DoubleBondOffsetCalculator}). The second line of the query types
 * that allow an aromatic bond is dashed.
 */
public class DoubleBond extends AbstractBondRepresentation {

    public DoubleBond(MolBond bond, BondConfigurer configuration) {
        // Without a given calculator, the main line is a plain line.
        this(bond, configuration, new LineShapeCalculator());
    }

    protected DoubleBond(MolBond bond, BondConfigurer configuration, ShapeCalculator mainShapeCalculator) {
        super(bond, configuration, mainShapeCalculator);
    }

    protected DoubleBondAlignment.Value getAlignment() {
        BondConfigurer configuration = getConfiguration();
        return DoubleBondAlignment.getAlignmentOf(getBond(), configuration.isLabel1Visible(getBond()),
                configuration.isLabel2Visible(getBond()));
    }

    /** Whether the second line is dashed. */
    protected boolean isSecondLineDashed() {
        // Only these two aromatic query types get a dashed second line.
        int type = getBond().getType();
        return type == MolBond.SINGLE_OR_AROMATIC || type == MolBond.DOUBLE_OR_AROMATIC;
    }

    @Override
    protected Shape createBondShape() {
        MolBond bond = getBond();
        BondConfigurer configuration = getConfiguration();
        DoubleBondAlignment.Value alignment = getAlignment();
        // offsets[0] and [1] cut the line on the negative y side at its start and end; [2] and [3]
        // do the same for the positive side. Each line runs from its start offset to length minus
        // its end offset.
        double[] offsets = new DoubleBondOffsetCalculator(bond, alignment, configuration).getOffsets();
        double length = getLength();
        double spacing = configuration.getLineSpacing();
        float width = configuration.getLineWidth(bond);
        Area shape = new Area();
        // In the bond's frame the left side (seen along the bond) is the negative y side.
        switch (alignment) {
            case ALIGN_CENTER:
                // Centred: the first line is always solid, and only the second may be dashed. Each
                // sits half a spacing from the axis, so a spacing of 6 puts them at -3 and 3.
                shape.add(new Area(LineShapeCalculator.createLine(offsets[0], length - offsets[1], -spacing / 2, width)));
                shape.add(new Area(line(offsets[2], length - offsets[3], spacing / 2, width)));
                break;
            case ALIGN_LEFT:
                // Aligned: the main calculator draws the axis line at full length; only the second
                // line is shortened.
                shape.add(new Area(getMainShapeCalculator().getShape(bond, configuration)));
                shape.add(new Area(line(offsets[0], length - offsets[1], -spacing, width)));
                break;
            // Covers ALIGN_RIGHT and any other value: the second line goes on the positive y side.
            default:
                shape.add(new Area(getMainShapeCalculator().getShape(bond, configuration)));
                shape.add(new Area(line(offsets[2], length - offsets[3], spacing, width)));
                break;
        }
        // The shape is built in the bond's own frame and handed to positionShape.
        return positionShape(shape);
    }

    private Shape line(double x1, double x2, double y, float width) {
        return isSecondLineDashed() ? SingleBond.dashedLine(x1, x2, y, width)
                : LineShapeCalculator.createLine(x1, x2, y, width);
    }

    @Override
    protected AbstractBondPaint createPaintInstance() {
        // The alignment is evaluated again here, from the current label visibility.
        return new DoubleBondPaint(getAlignment());
    }
}
