/*
 * Reports double bonds that carry the crossed (either) stereo flag although they have no E/Z
 * configuration. setCTCrossedBond runs on a clone rather than on the molecule passed in. Matching
 * bonds are then mapped back to the passed molecule by bond index.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.stereo.EZConfiguration;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(
        name = "Double Bond Stereo Error Checker",
        localMenuName = "Double Bond Stereo Error",
        description = "Detects invalid either double bonds",
        noErrorMessage = "No invalid either double-bond found",
        oneErrorMessage = "invalid either double bond found",
        moreErrorMessage = "invalid either double bonds found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "doublebondstereoerror",
        helpText = "Detects non-stereo double bonds with either double bond stereo configuration"
)
public class DoubleBondStereoErrorChecker extends AbstractStructureChecker {

    public DoubleBondStereoErrorChecker() {
        super(StructureCheckerErrorType.DOUBLE_BOND_STEREO);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        final List<MolBond> bonds = new ArrayList<MolBond>();
        final Molecule clone = molecule.clone();
        // This runs on the clone first, so the flags and E/Z values read below reflect what
        // setCTCrossedBond set rather than the molecule as passed.
        CleanUtil.setCTCrossedBond(clone);
        for (int k = 0; k < clone.getBondCount(); k++) {
            final MolBond bond = clone.getBond(k);

            // stereo bits of the bond flags; 192 marks a crossed double bond
            int stereo = bond.getFlags() & 0x1c0;
            if (stereo == 192 && clone.getEZStereo(bond) == EZConfiguration.NONE) {
                // The bond is taken from the original at index k, which relies on the clone
                // listing its bonds in the same order. This keeps the marked bonds tied to the
                // caller's molecule.
                bonds.add(molecule.getBond(k));
            }
        }

        return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<>(), bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
    }


}
