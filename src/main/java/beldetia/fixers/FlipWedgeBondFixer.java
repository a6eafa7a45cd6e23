/*
 * Flips each wedge bond reported by the checker by calling swap on it, and reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixes incorrect wedge bonds by flipping the bonds.
 */
@FixerInfo(
        name = "Flip Wedge Bond",
        description = "Flips wedge bonds",
        actionStringToken = "flipwedge,flipwedgebond")
@PublicAPI
@Fixes({
        StructureCheckerErrorType.NON_STEREO_WEDGE_BOND
})
public class FlipWedgeBondFixer extends AbstractStructureFixer {
    @Override
    public boolean fix(StructureCheckerResult result) {
        for(MolBond bond : result.getBonds()) {
            bond.swap();
        }

        // True even for an empty bond list, which leaves the molecule unchanged.
        return true;
    }
}
