/*
 * Writes -1 as the valence property of each atom listed in the checker result and always reports
 * success; other atoms are unchanged.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Sets valence property of atoms to -1.
 */
@Fixes(StructureCheckerErrorType.VALENCE_PROPERTY)
@FixerInfo(
        name = "Remove Valence Property",
        description = "Removes valence property.",
        actionStringToken = "removevalenceproperty",
        priority = 25
)
@PublicAPI
public class RemoveValencePropertyFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            // -1 is written unconditionally, so atoms that already hold it are simply rewritten.
            atom.setValenceProp(-1);
        }
        return true;
    }

}
