/*
 * Flags each atom whose Z coordinate is non-zero. The AtomChecker base class gathers the atoms for
 * which check returns true.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Checks if any of the atoms has Z coordinate.
 */
@CheckerInfo(name = "Three Dimension Checker", localMenuName = "Three Dimensional Structure", description = "Detects atoms with non-zero Z-coordinates", noErrorMessage = "No three dimensional coordinate found", oneErrorMessage = "atom with three dimensional coordinates found", moreErrorMessage = "atoms with three dimensional coordinates found", actionStringToken = "3d", helpText = "Checker detects third dimension (Z) coordinates")
@PublicAPI
public class ThreeDimensionChecker extends AtomChecker {

    public ThreeDimensionChecker() {
        super(StructureCheckerErrorType.THREE_DIM);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // Uses an exact comparison, so even 1e-9 is flagged. -0.0 equals 0.0, so it is not
        // flagged.
        return atom.getZ() != 0.0;
    }
}
