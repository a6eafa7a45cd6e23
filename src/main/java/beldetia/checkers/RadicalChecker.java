/*
 * Flags each atom that has a radical by supplying the per-atom test to AtomChecker, with results
 * tagged by the RADICAL error type.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Checker detects radical atoms.
 */
@CheckerInfo(name="Radical Checker",
         localMenuName="Radical",
         description="Detects radical atoms",
         noErrorMessage="No radical atom found",
         oneErrorMessage="radical atom found",
         moreErrorMessage="radical atoms found",
         actionStringToken="radical",
         helpText="Checker detects radical information on molecules"         
         )
@PublicAPI
public class RadicalChecker extends AtomChecker {

	/**
	 * Constructs a new radical checker instance.
	 */
	public RadicalChecker() {
		super(StructureCheckerErrorType.RADICAL);
	}

	protected boolean check(Molecule molecule, MolAtom atom) {
		// Any positive radical count is an error, and an atom with zero radicals passes.
		return atom.getRadicalCount() > 0;
	}
}
