/*
 * Clears reacting center bond marks: for each bond listed in the checker result, the four flag
 * bits under mask 0xf000 are zeroed and all other flag bits are kept.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * Remove reacting center bond mark.
 */
@Fixes(StructureCheckerErrorType.REACTING_CENTER_BOND_MARK)
@FixerInfo(
        name = "Remove Reacting Center Bond Mark",
        description = "Removes reacting center bond marks from bonds",
        actionStringToken = "removereactingcenterbondmark"
)
@PublicAPI
public class RemoveReactingCenterBondMarkFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        List<MolBond> bonds = result.getBonds();
        for (MolBond bond : bonds) {
            // clear the reacting center bits
            bond.setFlags(bond.getFlags() & ~0xf000);
        }
        // Success is reported unconditionally; an empty bond list changes nothing and still
        // returns true.
        return true;
    }

}
