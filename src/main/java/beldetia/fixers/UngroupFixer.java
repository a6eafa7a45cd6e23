/*
 * Expands abbreviated groups. For an S-group checker result, each listed S-group is ungrouped in
 * turn; for any other result, the molecule-level ungroupSgroups call is used.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Ungroups abbreviated groups.
 */
@Fixes({
        StructureCheckerErrorType.ABBREVIATED_GROUP,
        StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED,
        StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED
})
@FixerInfo(
        name = "Ungroup",
        description = "Ungroups abbreviated groups.",
        actionStringToken = "ungroup",
        priority = 25
)
@PublicAPI
public class UngroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof SgroupCheckerResult) {
            boolean succed = true;
            for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
                // The non-short-circuit &= keeps ungrouping the remaining groups after one fails,
                // and the method returns false if any failed; an empty list gives true.
                succed &= result.getMolecule().ungroupSgroup(group);
            }
            return succed;
        } else {
            // The molecule-level call's return value is passed straight through as the fix
            // outcome.
            return result.getMolecule().ungroupSgroups();
        }
    }

}
