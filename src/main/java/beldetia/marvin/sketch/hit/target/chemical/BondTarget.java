/*
 * Hit test for a bond. If the amino-acid bond helper returns an instance for this bond and matrix,
 * the test runs in model space through that helper. Otherwise the bond is a straight segment
 * between its two atoms in graphical space, and the pointer must come within the radius of it.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.util.sgroup.AminoAcidBondUtil;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

class BondTarget extends AbstractChemicalTarget {

	private final MolBond bond;

	BondTarget(MolBond bond, MolPainterTransformations transforms) {
		super(transforms);
		this.bond = bond;
	}


	@Override
	public boolean contains(Point2D point, double hitRadius) {

		AminoAcidBondUtil bondUtil = AminoAcidBondUtil.createInstance(bond, transforms.getTransformMatrix());
		// A null helper means the special bond handling does not apply, so the plain segment
		// distance is used.
		if (bondUtil == null) {
			return isHit(point, hitRadius);
		}

		// Both the pointer and the radius are converted to model space, so the helper compares
		// values in one coordinate system. The pointer is given z = 0.
		Point2D p = transformToModel(new DPoint3(point.getX(), point.getY(), 0.0));

		return bondUtil.isHit(p, convertToModel(hitRadius));
	}

	private Point2D transformToModel(DPoint3 point) {
		DPoint3 p = new DPoint3(point);
		CTransform3D t = transforms.getTransformMatrix();
		// Inverts the matrix obtained from the transformations, so graphical points map back to
		// model coordinates.
		t.invert();
		t.transform(p);
		return p.toPoint2D();
	}

	private double convertToModel(double hitRadiusInGraphical) {
		// For example, a radius of 6 at scale -20 gives 0.3 model units; taking the absolute value
		// keeps the radius positive when the scale is negative.
		return hitRadiusInGraphical / Math.abs(transforms.getTransformScale());
	}

	private boolean isHit(Point2D point, double hitRadius) {
		return createLineFrom(bond).ptSegDist(point) < hitRadius;
	}

	private Line2D createLineFrom(MolBond bond) {
		Point2D point1 = transformToGraphical(bond.getAtom1().getLocation());
		Point2D point2 = transformToGraphical(bond.getAtom2().getLocation());

		return new Line2D.Double(point1, point2);
	}


	@Override
	public PointedObject getAsPointedObject() {
		return new BondPO(bond);
	}
}
