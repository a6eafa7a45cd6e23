/*
 * Tries to make each atom listed in a checker result neutral, undoing the change on any atom whose
 * valence check then fails, and reports whether every atom could be neutralized.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.MOLECULE_CHARGE)
@FixerInfo(
        name = "Neutralize",
        description = "Neutralizes the structure by removing the corresponding explicit hydrogens or modifying charges.",
        actionStringToken = "neutralize"
)
@PublicAPI
public class NeutralizeChargeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        boolean fixed = true;
        for (MolAtom atom : result.getAtoms()) {
            int oldCharge = atom.getCharge();
            atom.setCharge(0);
            atom.valenceCheck();
            if (atom.hasValenceError()) {
                // The old charge is restored but the loop goes on, so one failing atom makes the
                // result false while the other atoms stay neutralized.
                atom.setCharge(oldCharge);
                fixed = false;
            }
        }
        return fixed;
    }

}
