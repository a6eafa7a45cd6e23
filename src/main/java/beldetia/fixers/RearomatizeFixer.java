/*
 * Rearomatizes a molecule by first running the dearomatize fixer on the same result and then
 * aromatizing again, stopping with false if the first step fails.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.AROMATICITY)
@FixerInfo(
        name = "Rearomatize",
        description = "Rearomatizes rings.",
        actionStringToken = "rearomatize"
)
@PublicAPI
public class RearomatizeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (!new DearomatizeFixer().fix(result)) {
            return false;
        }
        // An aromaticity result carries its own aromatization type, which is passed on; any other
        // result uses the default aromatize call.
        if (result instanceof AromaticityCheckerResult) {
            result.getMolecule().aromatize(((AromaticityCheckerResult) result).getAromataType());
        } else {
            result.getMolecule().aromatize();
        }
        return true;
    }

}
