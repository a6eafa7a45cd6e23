/*
 * Paints bracket objects. accept picks them by type, and paint strokes each shape the bracket
 * gives for the current view transform. The stroke uses round caps, the line thickness for the
 * current scale, and the bracket's own line colour or else the foreground colour.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Paints brackets with the bond line width, in their line colour or the foreground colour.
 */
class BracketPainter implements Painter {

    @Override
    public boolean accept(MObject object) {
        return object instanceof MBracket;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common,
            MolPainterTransformations transformations, MObject object, boolean lonePairsArePainted) {
        MBracket bracket = (MBracket) object;
        // Works on a copy of the graphics so the colour and stroke set here do not change the
        // caller's graphics; the copy is disposed after drawing.
        Graphics2D graphics = (Graphics2D) g.create();
        graphics.setColor(bracket.getLineColor() != null ? bracket.getLineColor()
                : paintSettings.getColors().getForeground());
        float width = (float) common.getLineThicknessForScale(paintSettings.getScale());
        graphics.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        // The shapes are requested with the view's transform matrix, so they are drawn without any
        // further transformation.
        for (Shape shape : bracket.getShapes(transformations.getTransformMatrix())) {
            graphics.draw(shape);
        }
        graphics.dispose();
    }
}
