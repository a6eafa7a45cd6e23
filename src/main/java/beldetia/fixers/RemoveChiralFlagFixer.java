/*
 * Clears the molecule's absolute stereo flag by setting it to false and always reports success, so
 * a molecule without the flag is left unchanged.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.CHIRAL_FLAG)
@FixerInfo(
        name = "Remove Chiral Flag",
        description = "Removes the chiral flag.",
        actionStringToken = "removechiralflag"
)
@PublicAPI
public class RemoveChiralFlagFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(false);
        return true;
    }

}
