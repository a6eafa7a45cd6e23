/*
 * Replaces an unspecified double-bond drawing with the crossed form. When the reported bonds start
 * with a double bond, each reported bond gets the crossed flag value directly; otherwise
 * CleanUtil.setCTCrossedBond is applied to the whole molecule.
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

@Fixes({StructureCheckerErrorType.WIGGLY, StructureCheckerErrorType.STRAIGHT_DOUBLE_BOND})
@FixerInfo(
        name = "Convert to Crossed Double Bond",
        description = "Converts unspecified double bond representation from bonded ligand symbol to crossed double bond.",
        actionStringToken = "converttocrosseddoublebond"
)
@PublicAPI
public class ConvertToCrossedDoubleBondFixer extends AbstractStructureFixer {

    /**
     * Sets the specified double bond flags
     * 
     * @param result the error to be fixed
     * @return <tt>true</tt>
     */
    @Override
    public boolean fix(final StructureCheckerResult result) {
        final List<MolBond> bonds = result.getBonds();
        // Only the first bond's type picks the branch, so when that bond is double every entry is
        // flagged, whatever its type. An empty list goes to the molecule-wide branch.
        if (!bonds.isEmpty() && bonds.get(0).getType() == MolBond.DOUBLE) {
            for (MolBond molBond : bonds) {
                molBond.setFlags(192, 448);
            }
        } else {
            final Molecule molecule = result.getMolecule();
            // A molecule of dimension 0 is first cleaned to 2D before the molecule-wide step.
            if (molecule.getDim() == 0) {
                Cleaner.clean(molecule, 2, null);
            }
            CleanUtil.setCTCrossedBond(molecule);
        }
        return true;
    }
}
