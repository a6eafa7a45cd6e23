/*
 * Base straight reaction arrow that the other arrow kinds extend. getShape measures the arrow in
 * view units, asks createArrow for its outline along the x axis from 0 to that length, and lets
 * the transform place it. Subclasses override createArrow or getShape and reuse straightArrow and
 * stroke. getMObject turns the arrow into a reaction arrow of the stored type.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

/**
 * Straight reaction arrow with a filled triangular head at its end.
 */
class SingleArrowRepresentation extends AbstractArrowRepresentation {

    /** Type of the reaction arrow made by {@link #getMObject()}. */
    private final int reactionArrowType;

    SingleArrowRepresentation() {
        // Type 0 is used when no reaction arrow type is given.
        this(0);
    }

    SingleArrowRepresentation(int reactionArrowType) {
        this.reactionArrowType = reactionArrowType;
    }

    SingleArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        this(mpl, transformations, 0);
    }

    SingleArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations, int reactionArrowType) {
        super(mpl, transformations);
        this.reactionArrowType = reactionArrowType;
    }

    @Override
    public Shape getShape(CTransform3D transform) {
        // Without both end points there is nothing to draw, so an empty area is returned.
        if (startPoint == null || endPoint == null) {
            return new Area();
        }
        // The absolute value keeps widths and lengths positive even when the transform's scale is
        // negative.
        double scale = Math.abs(transform.getScale());
        return createTransformedShape(createArrow(viewDistance(transform), scale), transform);
    }

    /**
     * The arrow along the x axis from 0 to the given length, in view units.
     */
    Path2D createArrow(double length, double scale) {
        return straightArrow(length, scale, false, true);
    }

    /**
     * A shaft of the arrow's thickness from 0 to length, with filled heads at the chosen ends.
     */
    Path2D straightArrow(double length, double scale, boolean headAtStart, boolean headAtEnd) {
        double t = thickness / 2 * scale;
        // The head is capped at the whole length, or at half of it when there are two heads, so
        // heads never overlap. With thickness 0.1, head length 0.5, scale 20 and length 50, t is
        // 1, hl is 10 and the shaft ends at 40.
        double hl = Math.min(headLength * scale, length / (headAtStart && headAtEnd ? 2 : 1));
        double hw = headWidth / 2 * scale;
        double start = headAtStart ? hl : 0;
        double end = headAtEnd ? length - hl : length;
        Path2D.Double arrow = new Path2D.Double();
        // The outline is traced once around: the upper edge forward, the end head, the lower edge
        // back, then the start head, and closePath joins it.
        arrow.moveTo(start, -t);
        arrow.lineTo(end, -t);
        if (headAtEnd) {
            arrow.lineTo(end, -t - hw);
            arrow.lineTo(length, 0);
            arrow.lineTo(end, t + hw);
        }
        arrow.lineTo(end, t);
        arrow.lineTo(start, t);
        if (headAtStart) {
            arrow.lineTo(start, t + hw);
            arrow.lineTo(0, 0);
            arrow.lineTo(start, -t - hw);
        }
        arrow.closePath();
        return arrow;
    }

    /** The outline of the path stroked with the arrow's thickness. */
    Path2D stroke(Shape path, double scale, float[] dash) {
        // A null dash array gives a solid line, and butt caps keep the stroke from reaching past
        // the ends of the path.
        BasicStroke stroke = new BasicStroke((float) (thickness * scale), BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 10f, dash, 0f);
        // The stroked outline is returned as a path, so callers can fill it or merge it into an
        // area.
        return new Path2D.Double(stroke.createStrokedShape(path));
    }

    @Override
    public MObject getMObject() {
        // The original points are reused when both exist; otherwise new ones are built from the
        // current ends.
        MRArrow arrow = originalStartPoint != null && originalEndPoint != null
                ? new MRArrow(originalStartPoint, originalEndPoint)
                : new MRArrow(new MPoint(getStartPoint()), new MPoint(getEndPoint()));
        arrow.setType(reactionArrowType);
        if (lineColor != null) {
            arrow.setLineColor(lineColor);
        }
        return arrow;
    }

    @Override
    public boolean isAvailableForReaction() {
        return true;
    }
}
