/*
 * Flags real atoms whose atom map number is 0. Atoms that StructureCheckerUtility.isRealAtom
 * rejects are never flagged.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

@CheckerInfo(name = "Missing Atom Map Checker",
        localMenuName = "Missing Atom Map", 
        description = "Detects atoms without atom maps",
        noErrorMessage = "No missing atom map",
        oneErrorMessage = "atom map is missing",
        moreErrorMessage = "atoms maps are missing",
        actionStringToken = "missingatommap",
        helpText = "Checker detects atoms without set atom maps"
)
@PublicAPI
public class MissingAtomMapChecker extends AtomChecker {
    public MissingAtomMapChecker() {
        super(StructureCheckerErrorType.MISSING_ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // This test runs first, so an atom that is not real returns false whatever its map number
        // is.
        if (!StructureCheckerUtility.isRealAtom(atom)) {
            return false;
        }
        return atom.getAtomMap() == 0;
    }
}
