/*
 * Clears the alias string of each atom in a checker result and reports whether all of them pass
 * the valence check afterwards.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

@Fixes({
        StructureCheckerErrorType.ALIAS,
        StructureCheckerErrorType.ALIAS_ATOM,
        StructureCheckerErrorType.ALIAS_GROUP,
        StructureCheckerErrorType.ALIAS_NONE
})
@FixerInfo(
        name = "Remove Alias",
        description = "Removes atom alias.",
        actionStringToken = "removealias",
        priority = 40
)
@PublicAPI
public class RemoveAliasFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean succed = true;
        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
            atom.valenceCheck();
            // The &= keeps any earlier failure, and the alias is not put back when the valence
            // check fails.
            succed &= !atom.hasValenceError();
        }
        return succed;
    }

}
