/*
 * Ungroups the sgroups reported by an sgroup checker result and returns true only if every ungroup
 * call returned true; results of any other type are left alone and give false.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.BRACKETS)
@FixerInfo(
        name = "Remove Brackets",
        description = "Removes brackets.",
        actionStringToken = "removebrackets",
        priority = 25
)
@PublicAPI
public class RemoveBracketsFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof SgroupCheckerResult) {
            boolean succed = true;

            for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
                // The &= still runs every ungroup after one fails, so later groups are removed
                // too.
                succed &= result.getMolecule().ungroupSgroup(group);
            }

            return succed;
        }
        return false;
    }

}
