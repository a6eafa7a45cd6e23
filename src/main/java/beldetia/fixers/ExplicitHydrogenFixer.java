/*
 * Converts explicit hydrogens on the result's molecule to implicit form. The conversion flag comes
 * from an ExplicitHydrogenResult when one is given.
 */
package beldetia.fixers;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixes explicit hydrogens by converting them to implicit form.
 */
@FixerInfo(
        name = "Remove Explicit Hydrogen",
        description = "Removes explicit hydrogens.",
        actionStringToken = "removeexplicith")
@PublicAPI
@Deprecated
@Fixes({ StructureCheckerErrorType.EXPLICIT_H })
public class ExplicitHydrogenFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result instanceof ExplicitHydrogenResult) {
            Hydrogenize.convertExplicitHToImplicit(result.getMolecule(), ((ExplicitHydrogenResult) result).getImplicitizeFlag());
        } else {
            // Other result types use the fixed flag 49151. Only the molecule and flag are passed,
            // not the listed atoms, and true is returned either way.
            Hydrogenize.convertExplicitHToImplicit(result.getMolecule(), 49151);
        }

        return true;
    }
}
