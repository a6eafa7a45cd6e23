package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Removes the chiral flag of a non-stereo compound.
 */
@Deprecated
@Fixes(StructureCheckerErrorType.INVALID_CHIRAL_FLAG)
@FixerInfo(
        name = "Fix Chiral Flag",
        description = "Removes the chiral flag of a non-stereo compound.",
        actionStringToken = "clearabsstereo,removeinvalidchiralflag"
)
@PublicAPI
public class AbsoluteStereoFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        // Forces the flag to false. Running this fixer twice on the same
        // result leaves the flag cleared.
        result.getMolecule().setAbsStereo(false);
        return true;
    }

}
