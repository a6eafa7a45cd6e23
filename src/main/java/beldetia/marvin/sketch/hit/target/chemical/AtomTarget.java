/*
 * Hits an atom when the pointer lies within the hit radius of the atom's transformed position, and
 * reports the atom as an atom pointed object.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.MolAtom;

import java.awt.geom.Point2D;

public class AtomTarget extends AbstractChemicalTarget {

	private final MolAtom atom;

	AtomTarget(MolAtom atom, MolPainterTransformations transforms) {
		super(transforms);
		this.atom = atom;
	}

	@Override
	public boolean contains(Point2D point, double hitRadius) {
		// The position is recomputed on each call, so it follows the current transformations. A
		// point at exactly the radius distance misses.
		return transformToGraphical(atom.getLocation()).distance(point) < hitRadius;
	}

	@Override
	public PointedObject getAsPointedObject() {
		return new AtomPO(atom);
	}
}
