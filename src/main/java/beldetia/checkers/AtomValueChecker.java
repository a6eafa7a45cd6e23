/*
 * Flags each atom that carries an extra label, which the checker treats as an atom value; the
 * per-atom iteration and result building come from AtomChecker.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Checks an atom if it has value.<br>
 */
@CheckerInfo(name = "Atom Value Checker",
             localMenuName = "Atom Value",
             description = "Detects atom values",
             noErrorMessage = "No atom value found",
             oneErrorMessage = "atom value found",
             moreErrorMessage = "atom values found",
             actionStringToken = "atomvalue",
             helpText = "Checker detects atom values")
@PublicAPI
public class AtomValueChecker extends AtomChecker {

    /**
     * Only constructor; it fixes the error type to ATOM_VALUE.
     */
    public AtomValueChecker() {
        super(StructureCheckerErrorType.ATOM_VALUE);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        // Any non-null extra label counts as a hit, so an empty label is also reported.
        return atom.getExtraLabel() != null;
    }
}
