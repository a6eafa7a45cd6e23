/*
 * Reports wiggly bonds, meaning bonds with both stereo bits set, that touch an atom StereoUtil
 * lists as a possible tetrahedral stereo center. check1 gets the center indices once and then
 * scans every bond. It keeps a wiggly bond if either end atom's index appears among the centers.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This checker finds wiggly bonds on tetrahedral stereocenters
 * </p>
 */
@CheckerInfo(name = "Wiggly Bond Checker", 
        localMenuName = "Wiggly Bond", 
        description = "Detects molecules having wiggly bonds on tetrahedral stereo centers", 
        noErrorMessage = "No wiggly bonds on tetrahedral stereo center found", 
        oneErrorMessage = "wiggly bond on tetrahedral stereo center found", 
        moreErrorMessage = "wiggly bonds on tetrahedral stereo centers found", 
        severity = CheckerSeverity.WARNING, 
        actionStringToken = "wigglybond", 
        helpText = "Checker detects molecules having wiggly bonds on tetrahedral stereo centers"
)
@PublicAPI
public class WigglyBondChecker extends AbstractStructureChecker {

    public WigglyBondChecker() {
        super(StructureCheckerErrorType.WIGGLY_BOND_TETRAHEDRAL);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        int[] centers = StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule);
        // A null center array ends the check at once with no result.
        if (centers == null) {
            return null;
        }
        List<MolBond> wigglyBonds = new ArrayList<MolBond>();
        for (MolBond bond : molecule.getBondArray()) {
            // both stereo bits set: wiggly bond
            if ((bond.getFlags() & 0x30) == 0x30) {
                // Each bond is added at most once: break stops the scan at the first center that
                // either end matches, even if both ends are centers.
                for (int center : centers) {
                    // indexOf is called again for every center tried, so each test looks up the
                    // end atom's position in the molecule.
                    if (molecule.indexOf(bond.getAtom1()) == center) {
                        wigglyBonds.add(bond);
                        break;
                    } else if (molecule.indexOf(bond.getAtom2()) == center) {
                        wigglyBonds.add(bond);
                        break;
                    }
                }
            }
        }
        // Null when no bond qualifies; otherwise the result has no atoms and counts the bonds.
        return wigglyBonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), wigglyBonds, errorType, molecule, getErrorDescription(wigglyBonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), wigglyBonds.size());
    }

}
