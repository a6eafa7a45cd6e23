/*
 * Draws a straight arrow with a dashed shaft and a filled triangular head, merged into one area.
 * It also holds the helper that turns an arrow representation into an MPolyline with a chosen head
 * flag; the crossed and curved arrows use this helper too. Dashed arrows are not offered for
 * reactions.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Straight arrow with a dashed shaft.
 */
class DashedArrowRepresentation extends SingleArrowRepresentation {

    DashedArrowRepresentation() {
    }

    DashedArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
    }

    @Override
    Path2D createArrow(double length, double scale) {
        // The head is capped at the whole length, so a very short arrow is all head with an empty
        // shaft.
        double hl = Math.min(headLength * scale, length);
        // Dashes and gaps are each a quarter unit long, scaled to the view.
        float dash = (float) (0.25 * scale);
        Area arrow = new Area(stroke(new Line2D.Double(0, 0, length - hl, 0), scale, new float[] {dash, dash}));
        double hw = headWidth / 2 * scale;
        Path2D.Double head = new Path2D.Double();
        head.moveTo(length - hl, -hw);
        head.lineTo(length, 0);
        head.lineTo(length - hl, hw);
        head.closePath();
        arrow.add(new Area(head));
        return new Path2D.Double(arrow);
    }

    @Override
    public MObject getMObject() {
        return createPolylineArrow(this, MPolyline.ARROW_DASHED_FLAG);
    }

    @Override
    public boolean isAvailableForReaction() {
        return false;
    }

    /** A polyline arrow between the arrow's points with the given head flag at its end. */
    static MPolyline createPolylineArrow(AbstractArrowRepresentation representation, int headFlags) {
        // The original points are reused when both exist; otherwise new points are made from the
        // current start and end.
        MPolyline arrow = representation.originalStartPoint != null && representation.originalEndPoint != null
                ? new MPolyline(representation.originalStartPoint, representation.originalEndPoint)
                : new MPolyline(new MPoint(representation.getStartPoint()), new MPoint(representation.getEndPoint()));
        arrow.setArrowFlags(MPolyline.HEAD, headFlags);
        // Head length and width are stored unscaled, in the representation's own units.
        arrow.setArrowLength(MPolyline.HEAD, representation.headLength);
        arrow.setArrowWidth(MPolyline.HEAD, representation.headWidth);
        // When the representation has no line colour, the polyline keeps its default colour.
        if (representation.lineColor != null) {
            arrow.setLineColor(representation.lineColor);
        }
        return arrow;
    }
}
