/*
 * Ungroups every data sgroup in the result's molecule, not only groups linked to the reported
 * atoms, and always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.ATTACHED_DATA)
@FixerInfo(
        name = "Remove Attached Data",
        description = "Removes attached data.",
        actionStringToken = "removeattacheddata",
        priority = 40
)
@PublicAPI
public class RemoveAttachedDataFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // The array is fetched once, before any ungrouping, and the loop walks that array.
        Sgroup[] sgroups = result.getMolecule().getSgroupArray();
        for (int i = 0; i < sgroups.length; i++) {
            if (sgroups[i] instanceof DataSgroup) {
                // The return value of ungroupSgroup is ignored here.
                result.getMolecule().ungroupSgroup(sgroups[i]);
            }
        }
        return true;
    }

}
