package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Line2D;

/**
 * Plain bond line of the bond's line width.
 */
public class LineShapeCalculator implements ShapeCalculator {

    @Override
    public Shape getShape(MolBond bond, BondConfigurer configuration) {
        // Length between the clipped end points, so the line runs from x = 0 to the drawn length.
        double length = configuration.getEndingPoints(bond)[0].distance(configuration.getEndingPoints(bond)[1]);
        return createLine(0, length, 0, configuration.getLineWidth(bond));
    }

    /** A line from x1 to x2 at height y, stroked with the default caps of bonds. */
    public static Shape createLine(double x1, double x2, double y, float width) {
        // Depending on DEFAULT_LINE_CAP, the caps may extend the shape half a width past x1 and
        // x2.
        BasicStroke stroke = new BasicStroke(width, BondConfigurer.DEFAULT_LINE_CAP, BondConfigurer.DEFAULT_LINE_JOIN);
        return stroke.createStrokedShape(new Line2D.Double(x1, y, x2, y));
    }
}
