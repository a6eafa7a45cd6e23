/*
 * Paints feedback for MPoint objects other than MElectron. Selection fills a disk at the point.
 * Hover first paints the container's own hover feedback through a fresh MObjectHighlighter
 * dispatch, then fills a smaller disk at the point in the control-point hit colour.
 */
package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MElectron;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * Paints the selection or hover marker on an MPoint instance.
 */
class PointHighlighter implements Highlighter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MPoint && !(o instanceof MElectron);
    }

    @Override
    public void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o) {
        double r = 0.385 * transformations.getTransformScale();
        DPoint3 p = ((MPoint) o).getLocation(transformations.getTransformMatrix());

        g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
    }

    @Override
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        MObjectHighlighter highlighter = new MObjectHighlighter();
        // The container is painted first so the point's disk is drawn over it; this step is
        // skipped when the container is itself an MPoint.
        if (!(((MPoint) o).getContainerMObject(doc) instanceof MPoint)) {
            highlighter.paintHighlightFeedback(g, transformations, ((MPoint) o).getContainerMObject(doc), doc);
        }
        // The colour is changed on a copy of g, which is disposed after the fill, so the caller's
        // colour is left as it was.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(HighlightDisplayConstants.MOBJECT_CONTROLPOINT_HIT_COLOR);
        double r = 0.25666666666666665 * transformations.getTransformScale();
        DPoint3 p = ((MPoint) o).getLocation(transformations.getTransformMatrix());

        g2.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));

        g2.dispose();
    }

}
