/*
 * Handles several layout errors by recomputing coordinates with Cleaner.clean and passing on its
 * success flag.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Recalculates all atom coordinates for two dimensional layout.
 *  Original coordinates are not preserved.
 */
@Fixes({StructureCheckerErrorType.BOND_ANGLE, StructureCheckerErrorType.BOND_LENGTH,
    StructureCheckerErrorType.OVERLAPPING_ATOMS, StructureCheckerErrorType.OVERLAPPING_BONDS, StructureCheckerErrorType.THREE_DIM})
@FixerInfo(
        name = "Clean",
        description = "Recalculates all atom coordinates for two dimensional layout.",
        actionStringToken = "clean", priority=75
)
@PublicAPI
public class CleanFixer extends AbstractStructureFixer {
    
    @Override
    public boolean fix(StructureCheckerResult result) {
        // A THREE_DIM error forces a 2D clean, so a molecule whose getDim() is 3 is cleaned with
        // dimension 2. For every other listed error the molecule's own dimension is kept, so a 3D
        // molecule flagged for overlapping atoms stays 3D.
        if (result.getErrorType() == StructureCheckerErrorType.THREE_DIM) {
            return Cleaner.clean(result.getMolecule(), 2, null);
        }
        return Cleaner.clean(result.getMolecule(), result.getMolecule().getDim(), null);
    }
    
}
