/*
 * Paints selection and hover feedback for any object ShapeRepresentationFactory can represent: the
 * outline of a copy given a set thickness, united with a disk at each control point and filled as
 * one Area. Selection uses 0.385 and hover about 0.257, both for the thickness and, scaled, for
 * the disk radius. Unlike the text-box highlighter, it does not cut the original shape's fill out
 * of the result.
 */
package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentation;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentationFactory;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * Paints the selection or hover marker on a shape instance.
 */
class ShapeHighlighter implements Highlighter {

    @Override
    public boolean accept(MObject o) {
        // A null representation means the object is not handled here, so MObjectHighlighter's
        // dispatch moves on to the highlighters after this one.
        return ShapeRepresentationFactory.getRepresentationFor(o) != null;
    }

    @Override
    public void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o) {
        Area shape = createShape(transformations, o, 0.385);
        // Adds to shape in place; at scale 20 each disk has radius 7.7.
        appendControlPoints(transformations, o, 0.385 * transformations.getTransformScale(), shape);

        g.fill(shape);
    }

    @Override
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        Area shape = createShape(transformations, o, 0.25666666666666665);
        appendControlPoints(transformations, o, 0.25666666666666665 * transformations.getTransformScale(), shape);
        g.fill(shape);
    }

    private void appendControlPoints(MolPainterTransformations transformations, MObject o, double r, Area fb) {
        for (int i = 0; i < o.getPointRefCount(); i++) {
            MPoint cp = o.getPointRef(i, null);
            DPoint3 p = cp.getLocation(transformations.getTransformMatrix());
            fb.add(new Area(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r)));
        }
    }

    private Area createShape(MolPainterTransformations transformations, MObject o, double r) {
        ShapeRepresentation representation = createShapeForClaculation(o, r);
        Area fb = new Area(representation.getOutline(transformations.getTransformMatrix()));
        return fb;
    }

    /**
     * Creates a representation of a copy of the object with the given thickness, used for the shape calculation.
     */
    private ShapeRepresentation createShapeForClaculation(MObject o, double thickness) {
        // Every accepted object must clone to an MRectangle, otherwise this cast throws
        // ClassCastException; the thickness is set on the clone so o keeps its own.
        MRectangle rect = (MRectangle) o.clone();
        rect.setThickness(thickness);
        return ShapeRepresentationFactory.getRepresentationFor(rect);
    }

}
