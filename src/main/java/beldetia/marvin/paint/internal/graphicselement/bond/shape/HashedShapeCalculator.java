package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Hashed form of another bond shape: the outline of that shape cut into cross strokes of the hash
 * width, one every hash spacing, starting at the first atom.
 */
public class HashedShapeCalculator implements ShapeCalculator {

    private final ShapeCalculator outline;

    public HashedShapeCalculator(ShapeCalculator outline) {
        this.outline = outline;
    }

    @Override
    public Shape getShape(MolBond bond, BondConfigurer configuration) {
        Area shape = new Area(outline.getShape(bond, configuration));
        Rectangle2D bounds = shape.getBounds2D();
        double width = configuration.getHashWidth(bond);
        // The spacing is at least twice the stroke width, so the gaps are never narrower than the
        // strokes. Width 2 with a spacing of 3 gives a stroke every 4.
        double spacing = Math.max(configuration.getHashSpacing(), 2 * width);
        Area strokes = new Area();
        // Strokes start at the outline's left edge. The last one may reach past maxX; the
        // intersection trims it to the outline.
        for (double x = bounds.getMinX(); x <= bounds.getMaxX(); x += spacing) {
            strokes.add(new Area(new Rectangle2D.Double(x, bounds.getMinY(), width, bounds.getHeight())));
        }
        shape.intersect(strokes);
        return shape;
    }
}
