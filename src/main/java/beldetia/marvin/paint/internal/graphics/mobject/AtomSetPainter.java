/*
 * Draws an atom set point that holds exactly two atoms as a blue, round-capped line between the
 * atoms' transformed locations, and skips sets of any other size. The stroke width grows with the
 * transform scale, so the line keeps its thickness relative to the drawing at any zoom.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

class AtomSetPainter implements Painter {

	@Override
	public boolean accept(MObject o) {
		return (o instanceof MAtomSetPoint);
	}

	@Override
	public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common, MolPainterTransformations transformations, MObject o,
			boolean lonePairsArePainted) {
		MAtomSetPoint asp = (MAtomSetPoint) o;
		MolAtom[] atoms = asp.getAtoms();

		// Sets of any other size draw nothing.
		if (atoms.length == 2) {

			Graphics2D graphics = (Graphics2D) g.create();
			graphics.setColor(Color.BLUE);
			// The width is a fixed fraction of the transform scale; a scale of 25 gives a stroke
			// 1.6 pixels wide.
			double strokeWidth = 0.064 * transformations.getTransformScale();
			Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
			graphics.setStroke(stroke);

			// Atom locations are model coordinates and must be mapped to screen space before
			// drawing.
			Point2D atom1Loc = transformations.transform(atoms[0].getLocation());
			Point2D atom2Loc = transformations.transform(atoms[1].getLocation());
			graphics.draw(new Line2D.Double(atom1Loc, atom2Loc));
			graphics.dispose();
		}
	}
}
