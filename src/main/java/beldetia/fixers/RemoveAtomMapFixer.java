/*
 * Sets the atom map number of each atom listed in a checker result to zero and always reports
 * success, so an empty atom list also counts as a success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.ATOM_MAP)
@FixerInfo(
        name = "Remove Atom Map",
        description = "Removes atom map.",
        actionStringToken = "removeatommap",
        priority = 25
)
@PublicAPI
public class RemoveAtomMapFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setAtomMap(0);
        }
        return true;
    }

}
