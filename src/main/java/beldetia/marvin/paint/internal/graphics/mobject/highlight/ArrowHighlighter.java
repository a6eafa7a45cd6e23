/*
 * Paints selection and hover feedback for MPolyline objects as one filled Area: the outline of a
 * copy of the polyline given a set thickness, united with a disk at each control point. Both
 * feedback methods run the same two steps and differ only in size, 0.385 for selection against
 * about 0.257 for hover, a ratio of 1.5 to 1.
 */
package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentation;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentationFactory;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * MPolyline painter. It paints the shape and the control points.
 */
class ArrowHighlighter implements Highlighter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MPolyline;
    }

    @Override
    public void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o) {

        // The thickness goes in unscaled, unlike the control-point radius on the next line, whose
        // disks are built around points already mapped by the transform matrix.
        Area arrowShape = createArrowShape(transformations, o, 0.385);
        // At a transform scale of 20 the radius is 7.7, so each disk has a 15.4-wide bounding box
        // centred on its point.
        Shape shapeToPaint = appendControlPoints(arrowShape, transformations, o, 0.385 * transformations.getTransformScale());

        g.fill(shapeToPaint);
    }

    @Override
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        Area arrowShape = createArrowShape(transformations, o, 0.25666666666666665);
        Shape shapeToPaint = appendControlPoints(arrowShape, transformations, o, 0.25666666666666665 * transformations.getTransformScale());
        g.fill(shapeToPaint);
    }

    /**
     * Adds the disks to arrowShape in place and returns that same Area, so with no point refs the
     * outline is returned unchanged.
     */
    private Shape appendControlPoints(Area arrowShape, MolPainterTransformations transformations, MObject o, double r) {
        for (int i = 0; i < o.getPointRefCount(); i++) {
            MPoint cp = o.getPointRef(i, null);
            DPoint3 p = cp.getLocation(transformations.getTransformMatrix());
            arrowShape.add(new Area(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r)));
        }
        return arrowShape;
    }

    private Area createArrowShape(MolPainterTransformations transformations, MObject o, double r) {
        // The thickness is set on the clone so the polyline being painted keeps its own thickness.
        MPolyline mp = (MPolyline) o.clone();
        mp.setThickness(r);
        LineRepresentation representation = LineRepresentationFactory.createRepresentation(mp);
        return new Area(representation.getShape(transformations.getTransformMatrix()));
    }
}
