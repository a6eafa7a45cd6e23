/*
 * Sets the radical value of each listed atom to zero, restoring it and stopping at the first atom
 * whose valence check then fails.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.RADICAL)
@FixerInfo(
        name = "Remove Radical",
        description = "Removes radical atom.",
        actionStringToken = "removeradical"
)
@PublicAPI
public class RemoveRadicalFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            int oldRadical = atom.getRadical();
            atom.setRadical(0);
            atom.valenceCheck();
            if (atom.hasValenceError()) {
                atom.setRadical(oldRadical);
                // Returning here leaves atoms processed earlier with radical zero and later atoms
                // untouched, yet the whole fix reports false.
                return false;
            }
        }
        return true;
    }

}
