/*
 * Paints hover feedback for MEFlow objects: the inherited arrow outline and control-point disks,
 * then a circle outline around each source or sink atom. For a source or sink bond it draws
 * circles around both atoms plus a line along the bond. Selection feedback is inherited unchanged
 * from ArrowHighlighter.
 */
package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.graphics.MEFlow;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Marking the invoker group of the electron flow.
 */
class ElectronFlowHighlighter extends ArrowHighlighter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MEFlow;
    }

    @Override
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        // The arrow is painted first so the markers are drawn over it.
        super.paintHighlightFeedback(g, transformations, o, doc);

        MEFlow eflow = (MEFlow) o;
        // Atom and bond checks are independent, so if both are set for one end both get markers;
        // with none set only the arrow is painted.
        if (eflow.getSourceAtom() != null) {
            paintAtomMarker(g, eflow.getSourceAtom(), transformations);
        }
        if (eflow.getSourceBond() != null) {
            paintAtomMarker(g, eflow.getSourceBond().getAtom1(), transformations);
            paintAtomMarker(g, eflow.getSourceBond().getAtom2(), transformations);
            paintBondMarker(g, eflow.getSourceBond(), transformations);
        }

        if (eflow.getSinkAtom() != null) {
            paintAtomMarker(g, eflow.getSinkAtom(), transformations);
        }
        if (eflow.getSinkBond() != null) {
            paintAtomMarker(g, eflow.getSinkBond().getAtom1(), transformations);
            paintAtomMarker(g, eflow.getSinkBond().getAtom2(), transformations);
            paintBondMarker(g, eflow.getSinkBond(), transformations);
        }
    }

    public void paintBondMarker(Graphics2D g, MolBond bond, MolPainterTransformations transformations) {
        // Works on a copy of g so the wider pen does not stay set on the caller's Graphics2D; the
        // copy is disposed once the line is drawn.
        Graphics2D graphics = (Graphics2D) g.create();
        double strokeWidth = 0.25666666666666665 * transformations.getTransformScale();
        Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        graphics.setStroke(stroke);

        Point2D atom1Loc = transformations.transform(bond.getAtom1().getLocation());
        Point2D atom2Loc = transformations.transform(bond.getAtom2().getLocation());

        graphics.draw(new Line2D.Double(atom1Loc, atom2Loc));

        graphics.dispose();
    }

    private void paintAtomMarker(Graphics2D g, MolAtom atom, MolPainterTransformations transformations) {
        // The factor 0.308 is 1.2 times the hover radius; at scale 10 the circle has radius 3.08
        // and a 6.16-wide bounding box.
        double r = 0.308 * transformations.getTransformScale();
        Point2D transformedLocation = transformations.transform(atom.getLocation());
        // Draws with whatever stroke g currently holds, since no stroke is set here.
        g.draw(new Ellipse2D.Double(transformedLocation.getX() - r, transformedLocation.getY() - r, 2 * r, 2 * r));
    }

}
