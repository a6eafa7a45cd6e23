/*
 * Contracts abbreviated groups. For an SgroupCheckerResult it contracts only the S-groups that
 * result lists; for any other result type it contracts every S-group of the molecule through
 * contractSgroups.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import com.beldetia.common.annotations.PublicAPI;

@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED})
@FixerInfo(
        name = "Contract Group",
        description = "Contracts abbreviated groups.",
        actionStringToken = "contractgroup",priority=75
)
@PublicAPI
public class ContractGroupFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        if (result instanceof SgroupCheckerResult) {
            result.getMolecule().setGUIContracted(true);
            for (Sgroup group : ((SgroupCheckerResult) result).getSgroups()) {
                // Only Expandable groups can be contracted; other S-group kinds in the list are
                // skipped, and the method still returns true.
                if (group instanceof Expandable) {
                    ((Expandable) group).contract(0);
                }
            }
            return true;
        }
        // In this branch the return value comes from the molecule call instead of being fixed at
        // true.
        return result.getMolecule().contractSgroups();
    }
}
