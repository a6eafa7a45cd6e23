/*
 * Fixes an ABSENT_CHIRAL_FLAG error by setting the absolute stereo flag on the result's whole
 * molecule rather than on single atoms or bonds.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * This fixer adds chiral flag to the molecule.
 */
@Fixes(StructureCheckerErrorType.ABSENT_CHIRAL_FLAG)
@FixerInfo(
        name = "Add Chiral Flag",
        description = "Adds chiral flag to the molecule.",
        actionStringToken = "addchiralflag",priority=50
)
@PublicAPI
public class AddChiralFlagFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(true);
        // Always reports success; calling it again on the same molecule leaves the flag set.
        return true;
    }

}
