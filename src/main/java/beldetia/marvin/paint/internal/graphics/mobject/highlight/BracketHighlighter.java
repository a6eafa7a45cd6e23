/*
 * Paints selection and hover feedback for MBracket objects by stroking each shape the bracket
 * returns for the transform matrix with a round-capped pen, then filling a disk at each control
 * point. Selection uses a pen width and disk radius of 0.385 times the transform scale, and hover
 * uses about 0.257 times it.
 */
package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.List;

/**
 * MBracket painter.
 *
 */
class BracketHighlighter implements Highlighter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MBracket;
    }

    @Override
    public void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o) {
        MBracket mb = (MBracket) o;
        double strokeWidth = 0.385 * Math.abs(transformations.getTransformScale());
        Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        // The stroke is set on the caller's Graphics2D, not on a copy, so it stays in effect after
        // this method returns.
        g.setStroke(stroke);

        List<Shape> shapes = mb.getShapes(transformations.getTransformMatrix());
        for (Shape s : shapes) {
            g.draw(s);
        }

        // At scale 10 the pen is 3.85 wide and each disk has radius 3.85, so a disk is twice as
        // wide as the pen.
        paintControlPoints(g, transformations, o, 0.385 * transformations.getTransformScale());
    }

    @Override
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        MBracket mb = (MBracket) o;
        double strokeWidth = 0.25666666666666665 * transformations.getTransformScale();
        Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g.setStroke(stroke);

        List<Shape> shapes = mb.getShapes(transformations.getTransformMatrix());
        for (Shape s : shapes) {
            g.draw(s);
        }

        paintControlPoints(g, transformations, o, 0.25666666666666665 * transformations.getTransformScale());
    }

    /**
     * All disks are united into one Area before a single fill, so overlapping disks are painted
     * once; with no point refs the Area is empty and nothing is painted.
     */
    private void paintControlPoints(Graphics2D g, MolPainterTransformations transformations, MObject o, double r) {
        Area fb = new Area();
        for (int i = 0; i < o.getPointRefCount(); i++) {
            MPoint cp = o.getPointRef(i, null);
            DPoint3 p = cp.getLocation(transformations.getTransformMatrix());
            fb.add(new Area(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r)));
        }

        g.fill(fb);
    }

}
