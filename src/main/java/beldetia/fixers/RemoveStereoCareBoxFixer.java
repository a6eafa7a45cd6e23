package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * Removes the stereo care boxes from the bonds of the result.
 */
@Fixes(StructureCheckerErrorType.STEREO_CARE_BOX)
@FixerInfo(
        name = "Remove Stereo Care Box",
        description = "Removes stereo care box from bond",
        actionStringToken = "removestereocarebox"
)
@PublicAPI
public class RemoveStereoCareBoxFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        List<MolBond> bonds = result.getBonds();
        for (MolBond bond : bonds) {
            // clear the stereo care box bit
            bond.setFlags(bond.getFlags() & ~0x200);
        }
        return true;
    }

}
