/*
 * Paints feedback for MElectron objects. Selection fills a disk of radius 0.385 times the
 * transform scale at the electron's location. Hover instead fills, in the control-point hit
 * colour, a smaller disk at each point of the electron's container that reports isPointed.
 */
package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * Highlighter for electrons.
 */
class ElectronHighlighter implements Highlighter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MElectron;
    }

    @Override
    public void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o) {
        double r = 0.385 * transformations.getTransformScale();
        DPoint3 p = ((MPoint) o).getLocation(transformations.getTransformMatrix());

        g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
    }

    @Override
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        // The container must be an MElectronContainer, otherwise this cast throws
        // ClassCastException.
        MElectronContainer mc = (MElectronContainer) ((MElectron) o).getContainerMObject(doc);

        // The colour is set on a copy so the caller's Graphics2D keeps its colour; the copy is
        // disposed after the fill.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(HighlightDisplayConstants.MOBJECT_CONTROLPOINT_HIT_COLOR);
        Area patch = new Area();
        for (int i = 0; i < mc.getPointCount(); i++) {
            // Only pointed points are marked, so with none pointed the Area stays empty and
            // nothing is painted.
            if (mc.getPoint(i).isPointed()) {
                double r = 0.25666666666666665 * transformations.getTransformScale();
                DPoint3 p = ((MPoint) mc.getPoint(i)).getLocation(transformations.getTransformMatrix());
                patch.add(new Area(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r)));
            }
        }
        g2.fill(patch);
        g2.dispose();
    }

}
