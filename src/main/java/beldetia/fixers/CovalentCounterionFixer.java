/*
 * Turns covalently bound counterions into charged atoms. It sets a charge on each listed atom that
 * is not special, then removes each listed bond from the molecule.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerUtility;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixes covalent counterions by converting it to charge values.
 */
@FixerInfo(
        name = "Convert to Ionic Form",
        description = "Converts covalent counerion to ionic form.",
        actionStringToken = "converttoionicform")
@PublicAPI
@Deprecated
@Fixes({ StructureCheckerErrorType.COVALENT_COUNTER_ION })
public class CovalentCounterionFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            // Special atoms are skipped and keep their current charge.
            if (StructureCheckerUtility.isSpecialAtom(atom)) {
                continue;
            }

            // Atomic numbers 7, 8 and 16 get charge -1. Any other atom gets a charge equal to its
            // bond count, read before the bonds are removed below, so an atom with two bonds gets
            // +2.
            if ((atom.getAtno() == 7) || (atom.getAtno() == 8) || (atom.getAtno() == 16)) {
                atom.setCharge(-1);
            } else {
                atom.setCharge(atom.getBondCount());
            }
        }

        for (MolBond bond : result.getBonds()) {
            result.getMolecule().removeBond(bond);
        }

        return true;
    }
}
