/*
 * Clears the absolute stereo flag of the result's molecule and always reports success. Its action
 * string lists two tokens, clearabsstereo and removeinvalidchiralflag, separated by a comma.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.INVALID_CHIRAL_FLAG)
@FixerInfo(
        name = "Remove Invalid Chiral Flag",
        description = "Removes the chiral flag of a non-stereo compound.",
        actionStringToken = "clearabsstereo,removeinvalidchiralflag"
)
@PublicAPI
public class RemoveInvalidChiralFlagFixer extends AbstractStructureFixer {

    /**
     * Clears the flag, so a flag that is already clear stays clear.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(false);
        return true;
    }

}
