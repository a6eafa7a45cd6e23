package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

@Fixes({StructureCheckerErrorType.COVALENT_COUNTER_ION})
@FixerInfo(
        name = "Convert to Ionic Form",
        description = "Converts covalent counterion to ionic form.",
        actionStringToken = "converttoionicform"
)
@PublicAPI
public class ConvertToIonicFormFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        // Charges are set before bond removal, since atoms other than N, O and S take their
        // current bond count; one bond gives +1.
        for (MolAtom atom : result.getAtoms()) {
            if (!StructureCheckerUtility.isSpecialAtom(atom)) {
                // For non special atoms we set basic charges:
                // nitrogen, oxygen and sulfur get a charge of -1,
                // any other atom gets a charge equal to its number of bonds
                if (atom.getAtno() == 7 || atom.getAtno() == 8 || atom.getAtno() == 16) {
                    atom.setCharge(-1);
                } else {
                    atom.setCharge(atom.getBondCount());
                }
            }
        }
        for (final MolBond bond : result.getBonds()) {
            // Removes only the bonds listed in the result, so other bonds of the charged atoms
            // stay.
            result.getMolecule().removeBond(bond);
        }
        return true;
    }
}
