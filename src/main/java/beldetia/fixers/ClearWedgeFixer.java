/*
 * Turns each bond the checker reported into a plain single bond, for incorrect tetrahedral stereo
 * or non-stereo wedge errors.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Converts wedge bonds to plain single bonds
 */
@Fixes({StructureCheckerErrorType.INCORRECT_TETRAHEDRAL_STEREO, StructureCheckerErrorType.NON_STEREO_WEDGE_BOND})
@FixerInfo(
        name = "Clear Wedge",
        description = "Converts wedge bonds to plain single bonds",
        actionStringToken = "clearwedge"
)
@PublicAPI
public class ClearWedgeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (MolBond bond : result.getBonds()) {
            // The type is reset along with the flags, so any reported bond ends up single, not
            // only the wedged ones.
            bond.setType(MolBond.SINGLE);
            // clear the wedge (up/down) stereo flags
            bond.setFlags(0, 48);
        }
        return true;
    }

}
