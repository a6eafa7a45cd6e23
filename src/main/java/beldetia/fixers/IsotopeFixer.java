/*
 * Clears the mass number of each atom listed in the isotope result by setting it to 0, then
 * returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Fixes isotopes by converting them to elemental atoms.
 */
@FixerInfo(
        name = "Convert to Element",
        description = "Converts isotope to elemental atom.",
        actionStringToken = "converttoelementalform")
@PublicAPI
@Deprecated
@Fixes({ StructureCheckerErrorType.ISOTOPE })
public class IsotopeFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            // Only atoms the checker listed are changed; other atoms keep their mass numbers.
            atom.setMassno(0);
        }

        return true;
    }
}
