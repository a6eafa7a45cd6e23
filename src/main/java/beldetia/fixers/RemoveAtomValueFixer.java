/*
 * Clears the extra label of each atom listed in a checker result by setting it to null, and always
 * reports success without rechecking the atoms' valence.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.ATOM_VALUE)
@FixerInfo(
        name = "Remove Atom Value",
        description = "Removes atom value.",
        actionStringToken = "removeatomvalue",
        priority = 40
)
@PublicAPI
public class RemoveAtomValueFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setExtraLabel(null);
        }
        return true;
    }

}
