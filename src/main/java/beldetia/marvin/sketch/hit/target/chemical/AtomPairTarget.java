/*
 * Hit test for a pair of atoms, treated as a line segment in graphical space. A hit yields an
 * atom-pair pointed object that carries both atoms and the supplied weights unchanged.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.AtomPairPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MolAtom;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class AtomPairTarget extends AbstractChemicalTarget {

	private MolAtom startAtom;
	private MolAtom endAtom;
	private double[] weights;

	AtomPairTarget(MolAtom startAtom, MolAtom endAtom, MolPainterTransformations transforms, double[] weights) {
		super(transforms);

		this.startAtom = startAtom;
		this.endAtom = endAtom;
		this.weights = weights;
	}

	@Override
	public boolean contains(Point2D point, double hitRadius) {
		// A hit needs the shortest distance from the point to the segment to be strictly less than
		// the radius.
		return getSegmentToCheck(startAtom, endAtom).ptSegDist(point) < hitRadius;
	}

	@Override
	public PointedObject getAsPointedObject() {
		return new AtomPairPO(
			new MolAtom[]{startAtom, endAtom},
			weights
		);
	}

	private Line2D.Double getSegmentToCheck(MolAtom startAtom, MolAtom endAtom) {
		Point2D startPoint = transformToGraphical(startAtom.getLocation());
		Point2D endPoint = transformToGraphical(endAtom.getLocation());

		// short pairs are checked only on the half towards the end atom
		if (startPoint.distance(endPoint) > scaleToGraphicalDistance(1.54)) {
			return new Line2D.Double(startPoint, endPoint);
		} else {
			// For example, a start at (0,0) and an end at (10,0) give a test segment from (5,0) to
			// (10,0).
			double midPointX = .5 * (startPoint.getX() + endPoint.getX());
			double midPointY = .5 * (startPoint.getY() + endPoint.getY());

			return new Line2D.Double(
				new Point2D.Double(midPointX, midPointY),
				endPoint
			);
		}
	}
}
