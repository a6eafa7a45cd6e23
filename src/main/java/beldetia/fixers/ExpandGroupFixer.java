/*
 * Expands abbreviated groups. For an SgroupCheckerResult it sets the GUI-contracted flag, expands
 * only the listed groups that are Expandable, and returns true. Any other result falls back to
 * expanding the molecule's sgroups and returns that call's result.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixer to expand abbreviated groups.
 */
@FixerInfo(
        name = "Expand Group",
        description = "Expands abbreviated groups.",
        actionStringToken = "expandgroup")
@PublicAPI
@Fixes({
    StructureCheckerErrorType.ABBREVIATED_GROUP,
    StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED
})
public class ExpandGroupFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        if(result instanceof SgroupCheckerResult){
            result.getMolecule().setGUIContracted(true);
            for(Sgroup group : ((SgroupCheckerResult) result).getSgroups()){
                if(group instanceof Expandable){
                    ((Expandable) group).expand(0);
                }
            }
            // Returned even when none of the listed groups was Expandable.
            return true;
        }

        return result.getMolecule().expandSgroups();
    }
}
