/*
 * Handles wiggly tetrahedral and query bond errors by forcing each reported bond to single type
 * and clearing its bits under mask 48. It always returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

@Fixes({StructureCheckerErrorType.WIGGLY_BOND_TETRAHEDRAL, StructureCheckerErrorType.QUERY_BOND})
@FixerInfo(
        name = "Convert to Single Bond",
        description = "Converts to a single bond",
        actionStringToken = "converttosingle,converttosinglebond"
)
@PublicAPI
public class ConvertToSingleBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (MolBond bond : result.getBonds()) {
            // Every reported bond is changed whatever its current type, so a double query bond
            // also becomes single.
            bond.setType(MolBond.SINGLE);
            // clear the wedge/wiggly stereo flags
            bond.setFlags(0, 48);
        }
        return true;
    }

}
