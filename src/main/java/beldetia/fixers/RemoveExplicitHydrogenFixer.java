/*
 * Turns the explicit hydrogens of the result's molecule into implicit ones through Hydrogenize and
 * always reports success.
 */
package beldetia.fixers;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.EXPLICIT_H)
@FixerInfo(
        name = "Remove Explicit Hydrogen",
        description = "Removes explicit hydrogens.",
        actionStringToken = "removeexplicith"
)
@PublicAPI
public class RemoveExplicitHydrogenFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        // An explicit hydrogen result supplies its own implicitize flag, and any other result
        // falls back to the fixed value 49151, passed unchanged. Only the molecule is passed, not
        // the reported atoms.
        if (result instanceof ExplicitHydrogenResult) {
            Hydrogenize.convertExplicitHToImplicit(result.getMolecule(), ((ExplicitHydrogenResult) result).getImplicitizeFlag());
        } else {
            Hydrogenize.convertExplicitHToImplicit(result.getMolecule(), 49151);
        }
        return true;
    }

}
