package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentation;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentationFactory;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * Paints the selection or hover marker on an MTextBox instance.
 *
 * Creates the selection area from a thickened copy of the shape and removes the fill area of the original shape.
 * This way only the border and the control points will be seen.
 *
 */
class TextBoxHighlighter implements Highlighter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MTextBox;
    }

    @Override
    public void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o) {
        // Builds the band from a thickened clone, then removes the original fill so the text stays
        // visible.
        ShapeRepresentation representation = createShapeForClaculation(o, 0.385);
        Area fb = new Area(representation.getOutline(transformations.getTransformMatrix()));
        appendControlPoints(transformations, o, 0.385 * transformations.getTransformScale(), fb);

        // The fill is taken from the unthickened original so the subtraction leaves only the
        // border band and control points.
        ShapeRepresentation original = ShapeRepresentationFactory.getRepresentationFor(o);
        // Subtraction must follow the control point union, otherwise dots inside the fill would be
        // cut away too.
        fb.subtract(new Area(original.getFill(transformations.getTransformMatrix())));

        g.fill(fb);
    }

    @Override
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        ShapeRepresentation representation = createShapeForClaculation(o, 0.25666666666666665);
        Area fb = new Area(representation.getOutline(transformations.getTransformMatrix()));
        appendControlPoints(transformations, o, 0.25666666666666665 * transformations.getTransformScale(), fb);

        ShapeRepresentation original = ShapeRepresentationFactory.getRepresentationFor(o);
        fb.subtract(new Area(original.getFill(transformations.getTransformMatrix())));

        g.fill(fb);
    }

    private void appendControlPoints(MolPainterTransformations transformations, MObject o, double r, Area fb) {
        for (int i = 0; i < o.getPointRefCount(); i++) {
            MPoint cp = o.getPointRef(i, null);
            DPoint3 p = cp.getLocation(transformations.getTransformMatrix());
            fb.add(new Area(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r)));
        }
    }

    /**
     * Creates a representation of a copy of the object with the given thickness, used for the shape calculation.
     */
    private ShapeRepresentation createShapeForClaculation(MObject o, double thickness) {
        // MTextBox is cast to MRectangle here; the clone keeps the original thickness unchanged.
        MRectangle rect = (MRectangle) o.clone();
        rect.setThickness(thickness);
        return ShapeRepresentationFactory.getRepresentationFor(rect);
    }

}
