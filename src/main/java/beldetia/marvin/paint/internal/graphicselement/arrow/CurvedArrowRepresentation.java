package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;

/**
 * Curved arrow (electron pushing): an arc bulging to the left of the direction from start to end,
 * with a filled head at the end that follows the arc's direction there.
 */
class CurvedArrowRepresentation extends SingleArrowRepresentation {

    /** Height of the arc relative to the distance of the end points. */
    private static final double BULGE = 0.25;

    CurvedArrowRepresentation() {
    }

    CurvedArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    @Override
    public Shape getShape(CTransform3D transform) {
        if (startPoint == null || endPoint == null) {
            return new Area();
        }
        // Absolute value, so a negative transform scale still gives positive sizes.
        double scale = Math.abs(transform.getScale());
        double length = viewDistance(transform);
        // Control point of the arc; the curve reaches half of its height.
        double cy = -2 * BULGE * length;
        // The head may take at most half the distance between the end points.
        double hl = Math.min(headLength * scale, length / 2);
        double hw = headWidth / 2 * scale;
        // Direction of the arc at its end, from the control point to the end.
        double angle = Math.atan2(0 - cy, length - length / 2);
        // The curve stops at the head's base, hl back along the end direction, so the stroke does
        // not poke through the tip.
        double bx = length - hl * Math.cos(angle);
        double by = -hl * Math.sin(angle);
        Area arrow = new Area(stroke(new QuadCurve2D.Double(0, 0, length / 2, cy, bx, by), scale, null));
        Path2D.Double head = new Path2D.Double();
        head.moveTo(length, 0);
        // The base corners lie perpendicular to the end direction, hw on each side of the base
        // point.
        head.lineTo(bx - hw * Math.sin(angle), by + hw * Math.cos(angle));
        head.lineTo(bx + hw * Math.sin(angle), by - hw * Math.cos(angle));
        head.closePath();
        arrow.add(new Area(head));
        return createTransformedShape(new Path2D.Double(arrow), transform);
    }

    @Override
    public MObject getMObject() {
        return DashedArrowRepresentation.createPolylineArrow(this, MPolyline.ARROW_CURVED_FLAG);
    }

    @Override
    public boolean isAvailableForReaction() {
        return false;
    }
}
