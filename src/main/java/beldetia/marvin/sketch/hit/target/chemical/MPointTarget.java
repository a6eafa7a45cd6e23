/*
 * Hit test for a point object. The point measures its own distance under the current matrix, and
 * it is reported through the same pointed-object type as general objects.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MPoint;

import java.awt.geom.Point2D;

public class MPointTarget extends AbstractChemicalTarget {

	private final MPoint mPoint;

	MPointTarget(MPoint obj, MolPainterTransformations transforms) {
		super(transforms);
		this.mPoint = obj;
	}

	@Override
	public boolean contains(Point2D point, double hitRadius) {
		// Compares against half the radius. For example, a radius of 8 needs a distance under 4,
		// so points need a closer pointer than other objects.
		return  mPoint.distanceFrom(
			point.getX(),
			point.getY(),
			transforms.getTransformMatrix()
		) < hitRadius / 2;
	}

	@Override
	public PointedObject getAsPointedObject() {
		return new MObjectPO(mPoint);
	}
}
