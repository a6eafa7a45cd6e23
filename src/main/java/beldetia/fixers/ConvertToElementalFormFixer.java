/*
 * Strips isotope information from the reported atoms by resetting each mass number to 0. Atoms
 * outside the result keep theirs, and the method always returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.ISOTOPE)
@FixerInfo(
        name = "Convert to Element",
        description = "Converts isotope to elemental atom.",
        actionStringToken = "converttoelementalform"
)
@PublicAPI
public class ConvertToElementalFormFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(final StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setMassno(0);
        }
        return true;
    }
}
