/*
 * Represents an MAssigner as a straight filled arrow that carries an order number, shown as the
 * label order + 1. It is built either empty, with a green line color and order 0, or from an
 * assigner polyline whose order is copied. getShape draws the outline along the x axis in view
 * units and places it with createTransformedShape. getMObject rebuilds an assigner from the stored
 * points, order and color.
 */
package beldetia.marvin.paint.internal.graphicselement.arrow;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

class MergeAssignArrowRepresentation extends AbstractArrowRepresentation {

    /**
     * Left at 0 by the no-argument constructor.
     */
    private int order;

    MergeAssignArrowRepresentation() {
        lineColor = new Color(0, 126, 0);
    }

    /**
     * The cast requires mpl to be an MAssigner; the factory passes only such polylines.
     */
    MergeAssignArrowRepresentation(MPolyline mpl, MolPainterTransformations transformations) {
        super(mpl, transformations);
        order = ((MAssigner) mpl).getOrder();
    }

    @Override
    public Shape getShape(CTransform3D transform) {
        // An empty shape is drawn while either point is still unset, for example during placement.
        if (startPoint == null || endPoint == null)
            return new Area();
        double scale = Math.abs(transform.getScale());
        double length = viewDistance(transform);
        Path2D arrow = new Path2D.Double();
        // Traces the shaft and head as one polygon. For example, with scale 20, length 100 and the
        // default sizes, the shaft ends at x=88 with half-thickness 0.625, the head flares to
        // y=±4.625, and the tip is at (100, 0).
        arrow.moveTo(length - headLength * scale, -thickness / 2 * scale);
        arrow.lineTo(0, -thickness / 2 * scale);
        arrow.lineTo(0, thickness / 2 * scale);
        arrow.lineTo(length - headLength * scale, thickness / 2 * scale);
        arrow.lineTo(length - headLength * scale, thickness / 2 * scale + headWidth / 2 * scale);
        arrow.lineTo(length, 0);
        arrow.lineTo(length - headLength * scale, -thickness / 2 * scale - headWidth / 2 * scale);
        arrow.closePath();
        return createTransformedShape(arrow, transform);
    }

    @Override
    public MObject getMObject() {
        MAssigner arrow;
        // Passes the original MPoint objects when both exist; otherwise the points are wrapped
        // from copies of the current start and end points.
        if (originalEndPoint != null && originalStartPoint != null) {
            arrow = new MAssigner(originalStartPoint, originalEndPoint);
        } else {
            arrow = new MAssigner(new MPoint(getStartPoint()), new MPoint(getEndPoint()));
        }
        arrow.setOrder(order);
        if (lineColor != null)
            arrow.setLineColor(lineColor);
        return arrow;
    }

    @Override
    public boolean isAvailableForReaction() {
        return false;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Always returns DARK_GREEN, independent of lineColor, which is what getMObject writes.
     */
    @Override
    public Color getColor() {
        return ColorCollection.DARK_GREEN;
    }

    @Override
    public String getLabel() {
        return String.valueOf(order + 1);
    }

    public boolean isPlusSignSupported() {
        return false;
    }
}
