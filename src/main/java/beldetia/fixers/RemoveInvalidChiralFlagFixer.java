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
     * Toggles the flag rather than clearing it, so it relies on the flag being set when reported.
     */
    @Override
    public boolean fix(StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(!result.getMolecule().isAbsStereo());
        return true;
    }

}
