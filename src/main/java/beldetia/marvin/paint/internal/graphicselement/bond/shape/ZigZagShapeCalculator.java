/*
 * Builds the wavy bond outline by stroking a straight line, as long as the distance between the
 * bond's two end points, with a zigzag stroke.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.stroke.ZigZagStroke;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Line2D;

/**
 * Wavy bond (unknown stereo): the bond line drawn as a zigzag as wide as a wedge end.
 */
public class ZigZagShapeCalculator implements ShapeCalculator {

    @Override
    public Shape getShape(MolBond bond, BondConfigurer configuration) {
        double length = configuration.getEndingPoints(bond)[0].distance(configuration.getEndingPoints(bond)[1]);
        double width = configuration.getLineWidth(bond);
        // The wave length is at least four line widths: for example, line width 1 and stereo width
        // 3 give max(3, 4) = 4.
        double waveLength = Math.max(configuration.getStereoLineWidth(), 4 * width);
        ZigZagStroke stroke = new ZigZagStroke(width, waveLength, 0.5, true);
        // The outline lies along the positive x axis from the origin, not at the bond's end
        // points.
        return stroke.createStrokedShape(new Line2D.Double(0, 0, length, 0));
    }
}
