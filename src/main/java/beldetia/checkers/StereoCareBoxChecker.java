package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;

/**
 * The StereoCareBoxChecker implements the
 * checker for stereo care boxes placed on query bonds
 *
 */
@CheckerInfo(name = "Stereo Care Box Checker",
             localMenuName = "Stereo Care Box",
             description = "Detects stereo search markers in the molecule",
             noErrorMessage = "No stereo care box found",
             oneErrorMessage = "stereo care box found",
             moreErrorMessage = "stereo care boxes found",
             actionStringToken = "stereocarebox",
             helpText = "Checker detects stereo care boxes placed on query bonds")
@PublicAPI
public class StereoCareBoxChecker extends AbstractStructureChecker {


    /**
     * Creates a new instance of StereoCareBoxChecker.
     */
    public StereoCareBoxChecker() {
        super(StructureCheckerErrorType.STEREO_CARE_BOX);
    };


    /**
     * Checks the molecule for stereo care boxes.
     * @param molecule the molecule object to check.
     * @return a result object containing the errors found.
     */
    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        // Every bond is scanned. The result lists bonds only, with a null atom list.
        ArrayList<MolBond> foundBonds = new ArrayList<MolBond>();
        for (MolBond bond : molecule.getBondArray()) {
            // stereo care box flag
            if ((bond.getFlags() & 0x200) != 0) {
                foundBonds.add(bond);
            }
        }

        // No flagged bond means no error and yields null rather than an empty result.
        if (foundBonds.isEmpty()) {
            return null;
        }

        // The error count passed is the number of flagged bonds.
        return new DefaultStructureCheckerResult(this, null, foundBonds, StructureCheckerErrorType.STEREO_CARE_BOX,
                molecule, getErrorDescription(foundBonds.size()), getName(), getLocalMenuName(), getHelpText(),
                getIcon(), foundBonds.size());
    }

}
