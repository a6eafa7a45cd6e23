/*
 * Paints any object for which ShapeRepresentationFactory provides a representation; accept tests
 * exactly that. paint fills the representation's outline in the object's line colour, or the
 * foreground colour when there is none. When a background is set, it then fills the interior over
 * the outline. All drawing goes through a copy of the graphics context, disposed at the end, so
 * the caller's colour is untouched.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentation;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.awt.Shape;

class ShapePainter implements Painter {

    @Override
    public boolean accept(MObject object) {
        return ShapeRepresentationFactory.getRepresentationFor(object) != null;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common, MolPainterTransformations transformations, MObject object, boolean lonePairsArePainted) {
        Graphics2D graphics = (Graphics2D)g.create();
        if (object.getLineColor() != null) {
            graphics.setColor(object.getLineColor());
        } else {
            graphics.setColor(paintSettings.getColors().getForeground());
        }
        
        ShapeRepresentation representation = ShapeRepresentationFactory.getRepresentationFor(object);
        Shape outline = representation.getOutline(transformations.getTransformMatrix());
        // The outline shape is filled, not stroked, under the given transform matrix.
        graphics.fill(outline);
        if (((MRectangle)object).getBackground() != null) {
            graphics.setColor(((MRectangle)object).getBackground());
            // The interior fill is painted after the outline fill, so it covers the outline where
            // they overlap.
            graphics.fill(representation.getFill(transformations.getTransformMatrix()));
        }
        graphics.dispose();
    }
    
}
