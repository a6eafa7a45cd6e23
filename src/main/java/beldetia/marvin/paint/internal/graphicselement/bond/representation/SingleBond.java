package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.LineShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Bond drawn as one line: plain, wedged, hashed or wavy as its shape calculator makes it. Hydrogen
 * bonds and dashed "any" bonds are drawn dashed; coordinate bonds in arrow style get a head at
 * their second atom.
 */
public class SingleBond extends AbstractBondRepresentation {

    public SingleBond(MolBond bond, BondConfigurer configuration, ShapeCalculator calculator) {
        super(bond, configuration, calculator);
    }

    @Override
    protected Shape createBondShape() {
        MolBond bond = getBond();
        BondConfigurer configuration = getConfiguration();
        double length = getLength();
        float width = configuration.getLineWidth(bond);
        Shape shape;
        // && binds tighter than ||: hydrogen bonds are always dashed, and any bonds only when
        // their style is dashed.
        if (bond.getType() == MolBond.HYDROGEN || bond.getType() == MolBond.ANY && isDashedAnyBond()) {
            shape = dashedLine(0, length, 0, width);
        } else {
            shape = getMainShapeCalculator().getShape(bond, configuration);
        }
        if (bond.getType() == MolBond.COORDINATE && configuration.getCoordinateBondStyle() == CoordinateBondStyle.ARROW) {
            // Arrow style replaces the whole shape, dashes or wedge included. The shaft stops
            // three widths short of the end. With width 1 and length 30, the shaft runs 0..27 and
            // the head spans 22..30, 8 wide.
            Area arrow = new Area(LineShapeCalculator.createLine(0, length - 3 * width, 0, width));
            // Capped at half the length, so the head's base (at length - 2 * head) never lies
            // before the bond's start.
            double head = Math.min(4 * width, length / 2);
            Path2D.Double tip = new Path2D.Double();
            tip.moveTo(length, 0);
            tip.lineTo(length - 2 * head, -head);
            tip.lineTo(length - 2 * head, head);
            tip.closePath();
            arrow.add(new Area(tip));
            shape = arrow;
        }
        return positionShape(shape);
    }

    private boolean isDashedAnyBond() {
        AnyBondStyle style = getConfiguration().getAnyBondStyle();
        // AUTO takes the style from the bond's own properties.
        if (style == AnyBondStyle.AUTO) {
            style = AnyBondStyle.getStyleFromPropertiesOf(getBond());
        }
        return style == AnyBondStyle.DASHED;
    }

    /**
     * A dashed line from x1 to x2 at height y, in the bond's frame; the dashes are three line
     * widths long.
     */
    static Shape dashedLine(double x1, double x2, double y, float width) {
        // Dashes and gaps are both three widths, and butt caps keep them exact. With phase 0 the
        // first dash starts at x1; width 1 gives 3-unit dashes.
        float dash = 3 * width;
        BasicStroke stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[] {dash, dash}, 0f);
        return stroke.createStrokedShape(new Line2D.Double(x1, y, x2, y));
    }
}
