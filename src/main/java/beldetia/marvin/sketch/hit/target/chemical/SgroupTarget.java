/*
 * Hit test for an S-group. Data S-groups are hit on their label rectangle, placed at a detached
 * absolute position or else repeated at each member atom. Other groups are hit anywhere inside the
 * bounding box of their atoms, enlarged by the radius; groups with no atoms are never hit. A flag
 * set during contains and read by getAsPointedObject records whether the data label was hit, so
 * the pointed object reflects the most recent contains call.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.DataSgroupPaintingUtil;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SgroupTarget extends AbstractChemicalTarget {

	private final Sgroup sgroup;
	private final FontSettings fontSettings;
	/**
	 * Written only by contains and its label checks; it holds the outcome of the latest label
	 * test.
	 */
	private boolean isDataLabelPointed = false;

	SgroupTarget(Sgroup sgroup, MolPainterTransformations transforms, FontSettings fontSettings) {
		super(transforms);
		this.sgroup = sgroup;
		this.fontSettings = fontSettings;
	}

	@Override
	public boolean contains(Point2D point, double hitRadius) {
		// Cleared first, so a label hit from an earlier call is not reported for a non-data group
		// or a miss.
		isDataLabelPointed = false;

		if (sgroup instanceof DataSgroup) {
			DataSgroup dsg = (DataSgroup) sgroup;
			return isInDataSgroupLabel(dsg, point);
		} else if (sgroup.getAtomCount() > 0) {
			Point2D loc = transformToGraphical(sgroup.getAtom(0).getLocation());
			// Starts as a zero-size rectangle at the first atom; each later atom stretches it to
			// include that atom.
			Rectangle2D.Double rect = new Rectangle2D.Double(loc.getX(), loc.getY(), 0., 0);

			for (int i = 1; i < sgroup.getAtomCount(); i++) {
				loc = transformToGraphical(sgroup.getAtom(i).getLocation());
				rect.add(loc);
			}

			// Pads every side by the radius. For example, atoms at (0,0) and (10,5) with radius 3
			// give a rectangle at (-3,-3) of size 16x11.
			rect.setRect(rect.getX() - hitRadius, rect.getY() - hitRadius, rect.getWidth() + 2 * hitRadius, rect.getHeight() + 2 * hitRadius);
			return rect.contains(point);
		}
		return false;
	}

	@Override
	public PointedObject getAsPointedObject() {
		SgroupPO po = new SgroupPO(sgroup);
		if (isDataLabelPointed) {
			po.isDataLabelPointed = true;
		}
		return po;
	}

	private boolean isInDataSgroupLabel(DataSgroup dsg, Point2D point) {
		DPoint3 p = new DPoint3();
		// The label bounds are computed once and translated to each anchor point, so they are
		// relative to that anchor.
		Rectangle2D labelBounds = DataSgroupPaintingUtil.getDoublePreciseDataLabelBounds(dsg, fontSettings);

		if (dsg.isDataDetached()) {
			p = dsg.getAbsoluteXY();
			return isInThisDataSgroupLabel(p, labelBounds, point);
		} else {
			for (int j = 0; j < dsg.getAtomCount(); j++) {
				MolAtom atom = dsg.getAtom(j);
				// p is reused as a scratch point filled with each atom's location. The first atom
				// whose label contains the pointer ends the search.
				atom.getLocation(p);
				if (isInThisDataSgroupLabel(p, labelBounds, point)) {
					return true;
				}
			}
			return false;
		}
	}

	private boolean isInThisDataSgroupLabel(DPoint3 p, Rectangle2D labelBounds, Point2D point) {
		Point2D labelLoc = transformToGraphical(p);
		Shape s = AffineTransform.getTranslateInstance(labelLoc.getX(), labelLoc.getY()).createTransformedShape(labelBounds);

		// Overwritten on every check, so after a loop with no hit the flag is false, and after a
		// hit it is true.
		isDataLabelPointed = s.contains(point);
		return isDataLabelPointed;
	}
}
