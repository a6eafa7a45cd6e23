/*
 * Delegates wedge repair to the molecule's stereoClean call, which acts on the whole molecule
 * rather than only flagged bonds, and returns that call's result as the fix outcome.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Recalculates the layout of the incorrectly defined wedges.
 */
@Fixes(StructureCheckerErrorType.INVALID_WEDGE)
@FixerInfo(
        name = "Clean Wedge",
        description = "Recalculates the layout of stereo wedge bonds.",
        actionStringToken = "wedgeclean"
)
@PublicAPI
@Deprecated
public class WedgeCleanFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        return result.getMolecule().stereoClean();
    }

}
