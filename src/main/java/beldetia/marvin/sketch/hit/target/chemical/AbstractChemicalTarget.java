/*
 * Base for hit targets that map model coordinates into graphical space through the shared painter
 * transformations: points go through the transform matrix and distances through the scale factor.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.struc.DPoint3;

import java.awt.geom.Point2D;

public abstract class AbstractChemicalTarget implements Hitable {

	protected MolPainterTransformations transforms;

	AbstractChemicalTarget(MolPainterTransformations transforms) {
		this.transforms = transforms;
	}

	Point2D transformToGraphical(DPoint3 point) {
		// Works on a copy because the matrix transforms the point in place, and the atom's stored
		// location must not change.
		DPoint3 p = new DPoint3(point);
		transforms.getTransformMatrix().transform(p);
		return p.toPoint2D();
	}

	double scaleToGraphicalDistance(double distance) {
		// For example, a scale of 20 turns 1.54 into 30.8 graphical units.
		return transforms.getTransformScale() * distance;
	}
}
