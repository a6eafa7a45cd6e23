/*
 * Paints the electrons of an electron container, either as filled dots or, when the container asks
 * for lone pairs as lines and has more than one point, as segments joining consecutive points.
 * Nothing is drawn unless lone pairs are being painted or the container's atom has a radical. The
 * color comes from a LabelColorProvider for that atom, so the electrons match its label color.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.colors.LabelColorProvider;
import beldetia.struc.AtomProperty;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

class ElectronPainter implements Painter {

	@Override
	public boolean accept(MObject o) {
		return o instanceof MElectronContainer;
	}

	@Override
	public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterCommon common, MolPainterTransformations transformations, MObject o,
			boolean lonePairsArePainted) {
		Graphics2D graphics = (Graphics2D) g.create();
		MElectronContainer mec = (MElectronContainer) o;
		// Radical electrons are shown even when lone-pair painting is off.
		if (lonePairsArePainted || !AtomProperty.Radical.NO_RADICAL.equals(mec.getAtom().getRadicalValue())) {
			LabelColorProvider colorProvider = new LabelColorProvider(mec.getAtom(), common, paintSettings.getColors());
			// getColoredPaint must return a Color here, or the cast throws ClassCastException.
			graphics.setColor((Color) colorProvider.getColoredPaint());
			if (isLonepairPaintedAsLine(mec)) {
				// The stroke width equals the container's radius.
				graphics.setStroke(new BasicStroke((float) mec.getRadius(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// n points give n - 1 segments, so a pair yields one segment.
				for (int i = 0; i < mec.getPointRefCount() - 1; i++) {
					DPoint3 p1 = mec.getPointRef(i, null).getLocation(transformations.getTransformMatrix());
					DPoint3 p2 = mec.getPointRef(i + 1, null).getLocation(transformations.getTransformMatrix());
					Line2D line = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
					graphics.draw(line);
				}
			} else {
				for (int i = 0; i < mec.getPointRefCount(); i++) {
					// Each dot is a filled circle of radius r centred on the transformed location;
					// r = 2 at (10, 10) gives a 4 by 4 oval at (8, 8), and the int casts truncate
					// fractions.
					MElectron e = mec.getPointRef(i, transformations.getTransformMatrix());
					DPoint3 loc = e.getLocation(transformations.getTransformMatrix());
					Double r = e.getRadius();

					graphics.fillOval((int) (loc.x - r), (int) (loc.y - r), (int) (2 * r), (int) (2 * r));
				}
			}
		}

		graphics.dispose();
	}

	private boolean isLonepairPaintedAsLine(MElectronContainer mec) {
		// A single point cannot form a line, so it is drawn as a dot instead.
		return mec.isLonePairsAsLines() && mec.getPointRefCount() > 1;
	}
}
