/*
 * Builds the fill and the border of a rounded rectangle. The size is taken from the distances
 * between points 1 and 0 and between points 1 and 2. The shapes are built at the local origin and
 * placed by createTransformedShape using points 0 and 1. The thickness and the arc sizes are
 * multiplied by the same absolute transform scale, so the corners keep their proportions when
 * zoomed.
 */
package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * Representation for MRoundedRectangle objects.
 *
 */
class RoundedRectangleRepresentation extends AbstractShapeRepresentation {

    RoundedRectangleRepresentation(MObject source) {
        super(source);
    }

    @Override
    public Shape getFill(CTransform3D transform) {
        double scale = Math.abs(transform.getScale());
        // The source must pass both the MRectangle cast and, further down, the MRoundedRectangle
        // cast.
        double t = ((MRectangle) source).getThickness() * scale;

        // width and height are both measured from the corner at point 1
        double w = source.getPoint(1).getLocation(transform).distance2D(source.getPoint(0).getLocation(transform));
        double h = source.getPoint(1).getLocation(transform).distance2D(source.getPoint(2).getLocation(transform));

        MRoundedRectangle mrr = (MRoundedRectangle) source;
        // The fill is inset by t/2 on each side so that it stays within the border. For w = 60 and
        // t = 2, it spans 1 to 59.
        RoundRectangle2D inner = new RoundRectangle2D.Double(t / 2, t / 2, w - t, h - t, mrr.getArcWidth() * scale, mrr.getArcHeight() * scale);
        // create fill
        Area area = new Area(inner);

        return createTransformedShape(source.getPoint(0).getLocation(transform), source.getPoint(1).getLocation(transform), area, transform);
    }

    @Override
    public Shape getOutline(CTransform3D transform) {
        double scale = Math.abs(transform.getScale());
        double t = ((MRectangle) source).getThickness() * scale;

        // width and height are both measured from the corner at point 1
        double w = source.getPoint(1).getLocation(transform).distance2D(
                source.getPoint(0).getLocation(transform));
        double h = source.getPoint(1).getLocation(transform).distance2D(
                source.getPoint(2).getLocation(transform));

        // create the outer border first
        MRoundedRectangle mrr = (MRoundedRectangle) source;
        // The outer and inner shapes use the same arc sizes. They differ only by t/2 outward and
        // t/2 inward, which makes the straight edges of the border t wide.
        RoundRectangle2D outer = new RoundRectangle2D.Double(-t / 2, -t / 2, w + t, h + t, mrr.getArcWidth() * scale, mrr.getArcHeight() * scale);
        RoundRectangle2D inner = new RoundRectangle2D.Double(t / 2, t / 2, w - t, h - t, mrr.getArcWidth() * scale, mrr.getArcHeight() * scale);

        // build the border
        Area area = new Area(outer);
        // Removing the inner shape from the outer one leaves a hollow frame, so filling it draws
        // only the border.
        area.subtract(new Area(inner));

        return createTransformedShape(source.getPoint(0).getLocation(transform), source.getPoint(1).getLocation(transform), area, transform);
    }
}
