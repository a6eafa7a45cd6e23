/*
 * Atom checker that reports valence errors. Each check call resets the molecule's valence options,
 * turning off local aromatic checking and disallowing traditional nitrogen, then runs the atom's
 * own valence check and returns its error flag.
 */
package beldetia.naming.n2s;

import beldetia.checkers.AtomChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class N2SValenceErrorChecker extends AtomChecker {
    public N2SValenceErrorChecker() {
        super(StructureCheckerErrorType.VALENCE);
    }

    @Override
    protected boolean check(Molecule molecule, MolAtom atom) {
        molecule.setValenceCheckOptions(new ValenceCheckOptions.Builder()
                .setLocalAromaticChecking(false)
                .setTraditionalNitrogenAllowed(false)
                .build());
        atom.valenceCheck();
        return atom.hasValenceError();
    }
}
