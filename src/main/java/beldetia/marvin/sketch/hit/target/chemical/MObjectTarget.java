/*
 * Hit test for a general drawable object. The object measures its own distance from the pointer
 * under the current transform matrix, and it counts as hit when that distance is below the radius.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.MObjectPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MObject;

import java.awt.geom.Point2D;

public class MObjectTarget extends AbstractChemicalTarget {

	private final MObject mObject;

	MObjectTarget(MObject mObject, MolPainterTransformations transforms) {
		super(transforms);
		this.mObject = mObject;
	}


	@Override
	public boolean contains(Point2D point, double hitRadius) {
		double distanceFrom = mObject.distanceFrom(
			point.getX(),
			point.getY(),
			transforms.getTransformMatrix()
		) ;

		// A strict comparison; what the distance means is decided by the object's own
		// distanceFrom.
		return distanceFrom < hitRadius;
	}

	@Override
	public PointedObject getAsPointedObject() {
		return new MObjectPO(mObject);
	}
}
