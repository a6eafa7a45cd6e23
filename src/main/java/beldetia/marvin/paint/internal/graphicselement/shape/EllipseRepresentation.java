/*
 * Builds the fill and the border of an ellipse object. The width and height are taken as distances
 * from point 1 to points 0 and 2. The ellipse is built in local coordinates starting at the origin
 * and then placed by createTransformedShape using points 0 and 1. The thickness is scaled by the
 * absolute transform scale, so a mirroring transform cannot make it negative.
 */
package beldetia.marvin.paint.internal.graphicselement.shape;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * Representation for MEllipse objects.
 *
 */
class EllipseRepresentation extends AbstractShapeRepresentation {

    EllipseRepresentation(MObject source) {
        super(source);
    }

    @Override
    public Shape getFill(CTransform3D transform) {
        double scale = Math.abs(transform.getScale());
        // This cast requires the source to be an MRectangle.
        double t = ((MRectangle) source).getThickness() * scale;

        // width and height are both measured from the corner at point 1
        double w = source.getPoint(1).getLocation(transform).distance2D(source.getPoint(0).getLocation(transform));
        double h = source.getPoint(1).getLocation(transform).distance2D(source.getPoint(2).getLocation(transform));

        // The fill is inset by half the thickness on every side so that it lies inside the border.
        // For w = 100 and t = 4, it spans 2 to 98.
        Ellipse2D inner = new Ellipse2D.Double(t / 2, t / 2, w - t, h - t);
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
        Ellipse2D outer = new Ellipse2D.Double(-t / 2, -t / 2, w + t, h + t);
        // The outer ellipse grows by t/2 and this one shrinks by t/2, so the border is t wide and
        // centered on the nominal outline. For w = 100 and t = 4, the outer spans -2 to 102 and
        // the inner spans 2 to 98.
        Ellipse2D inner = new Ellipse2D.Double(t / 2, t / 2, w - t, h - t);

        // build the border
        Area area = new Area(outer);
        // Subtracting the inner area leaves only the ring.
        area.subtract(new Area(inner));

        return createTransformedShape(source.getPoint(0).getLocation(transform), source.getPoint(1).getLocation(transform), area, transform);
    }
}
