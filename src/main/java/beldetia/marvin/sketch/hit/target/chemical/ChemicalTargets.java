/*
 * Static factory for chemical hit targets, each bound to the painter transformations. The target
 * constructors are package-private, so code outside this package obtains targets only through
 * these methods. Targets whose hit area depends on label size also receive font settings.
 */
package beldetia.marvin.sketch.hit.target.chemical;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.hit.Hitable;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.NoStructure;
import beldetia.struc.Sgroup;

public class ChemicalTargets {

	public static Hitable atomTarget(MolAtom atom, MolPainterTransformations transforms) {
		return new AtomTarget(atom, transforms);
	}

	/**
	 * The hit test of the charge target uses the context's already transformed atom location. The
	 * transformations are used for the shared base-class helpers.
	 */
	public static Hitable chargeTarget(ChargeContext context, MolPainterTransformations transformations) {
		return new ChargeTarget(context, transformations);
	}

	public static Hitable bondTarget(MolBond bond, MolPainterTransformations transforms) {
		return new BondTarget(bond, transforms);
	}

	/**
	 * atom1 becomes the start and atom2 the end. The order matters, because close pairs are hit
	 * only on the half toward atom2.
	 */
	public static Hitable atomPairTarget(MolAtom atom1, MolAtom atom2, MolPainterTransformations transforms, double[] weights) {
		return new AtomPairTarget(atom1, atom2, transforms, weights);
	}

	/**
	 * The hit area comes from the rendered label bounds, so the font settings affect it.
	 */
	public static Hitable noStructureTarget(NoStructure noStructure, MolPainterTransformations transforms, FontSettings fontSettings) {
		return new NoStructureTarget(noStructure, transforms, fontSettings);
	}

	public static Hitable sgroupTarget(Sgroup group, MolPainterTransformations transforms, FontSettings fontSettings) {
		return new SgroupTarget(group, transforms, fontSettings);
	}


	public static Hitable mObjectTarget(MObject obj, MolPainterTransformations transforms) {
		return new MObjectTarget(obj, transforms);
	}

	/**
	 * Point targets count as hit only within half the given radius.
	 */
	public static Hitable mPointTarget(MPoint obj, MolPainterTransformations transformations) {
		return new MPointTarget(obj, transformations);
	}
}
