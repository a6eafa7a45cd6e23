/*
 * Resets the reaction stereo value of each atom listed in the checker result to 0; atoms outside
 * the result are untouched.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Remove reaction stereo.
 */
@Fixes(StructureCheckerErrorType.STEREO_INVERSION_RETENTION_MARK)
@FixerInfo(
        name = "Remove Stereo Inversion Retention Mark",
        description = "Removes stereo inversion retention mark",
        actionStringToken = "removestereoinversionretentionmark"
)
@PublicAPI
public class RemoveStereoInversionRetentionMarkFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            // Zero is written whatever the current value, so a second run gives the same result.
            atom.setReactionStereo(0);
        }
        // True is returned even when the result lists no atoms.
        return true;
    }

}
