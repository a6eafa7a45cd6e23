/*
 * Flags every atom whose atom map number is not zero.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Checker detects atom maps
 */
@CheckerInfo(name = "Atom Map Checker", localMenuName = "Atom Map", description = "Detects atom maps",
        noErrorMessage = "No atom map found",
        oneErrorMessage = "atom map found",
        moreErrorMessage = "atom maps found",
        actionStringToken = "atommap",
        helpText = "Checker detects atom maps")
@PublicAPI
public class AtomMapChecker extends AtomChecker {

    public AtomMapChecker() {
        super(StructureCheckerErrorType.ATOM_MAP);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // Any nonzero map, negative values included, counts as found.
        return atom.getAtomMap() != 0;
    }
}
