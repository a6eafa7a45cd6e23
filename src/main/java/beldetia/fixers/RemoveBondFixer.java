/*
 * Removes each bond listed in a checker result from the result's molecule, one at a time, and
 * always reports success; with an empty bond list nothing changes. It is registered only for the
 * invalid coordinate system error type.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

@Fixes(StructureCheckerErrorType.INVALID_COORD_SYSTEM)
@FixerInfo(
        name = "Delete Bond",
        description = "Deletes bond.",
        actionStringToken = "removebond",
        priority = 25
)
@PublicAPI
public class RemoveBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (MolBond molBond : result.getBonds()) {
            molecule.removeBond(molBond);
        }
        return true;
    }

}
