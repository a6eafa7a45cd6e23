/*
 * Converts unspecified double bonds in one of two ways, chosen by the first bond in the result.
 * When that bond is double, every listed bond gets new flags. Otherwise the whole molecule is
 * converted to crossed double bonds through CleanUtil, after 2D coordinates are generated if it
 * has none.
 */
package beldetia.fixers;

import beldetia.calculations.clean.Cleaner;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

/**
 * Converts unspecified double bond representation from bonded ligand symbol
 * to crossed double bond.
 */
@Deprecated
@Fixes({StructureCheckerErrorType.WIGGLY, StructureCheckerErrorType.STRAIGHT_DOUBLE_BOND})
@FixerInfo(
        name = "Convert to Crossed Double Bond",
        description = "Converts unspecified double bond representation from bonded ligand symbol to crossed double " +
                "bond.",
        actionStringToken = "converttocrosseddoublebond",
        priority = 40
)
@PublicAPI
public class WigglyDoubleBondFixer extends AbstractStructureFixer {

    @Override
    public boolean fix(StructureCheckerResult result) {
        List<MolBond> bonds = result.getBonds();
        // Only the first bond's type selects the branch, and an empty list always takes the
        // molecule-wide branch.
        if (!bonds.isEmpty() && bonds.get(0).getType() == 2) {
            for (MolBond molBond : bonds) {
                molBond.setFlags(192, 448);
            }
        } else {
            final Molecule molecule = result.getMolecule();
            if (molecule.getDim() == 0) {
                // need to calculate 2D coordinates if molecule has no coordinates
                Cleaner.clean(molecule, 2, null);
            }
            CleanUtil.setCTCrossedBond(molecule);
        }

        // Both branches report success; no outcome of the clean or conversion calls is checked.
        return true;
    }

}
