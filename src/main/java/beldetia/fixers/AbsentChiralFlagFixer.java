/*
 * Handles an ABSENT_CHIRAL_FLAG error by turning on the absolute stereo flag of the result's
 * molecule. It has the same error type, token and body as AddChiralFlagFixer, but sets no
 * priority.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * This fixer adds chiral flag to the molecule.
 */
@Deprecated
@Fixes(StructureCheckerErrorType.ABSENT_CHIRAL_FLAG)
@FixerInfo(
        name = "Add Chiral Flag",
        description = "Adds chiral flag to the molecule.",
        actionStringToken = "addchiralflag"
)
@PublicAPI
public class AbsentChiralFlagFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(true);
        // Returns true unconditionally, even if the flag was already set.
        return true;
    }

}
