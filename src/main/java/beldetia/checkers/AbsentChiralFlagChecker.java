/*
 * Reports a whole molecule as missing its chiral flag when it is not marked absolute-stereo,
 * contains stereo information, and all three chiral-center queries of StereoCheckUtility return
 * null.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Checker detects absent chiral flags
 */
@CheckerInfo(name = "Absent Chiral Flag Checker", localMenuName = "Absent Chiral Flag", description = "Detects absent chiral flags",
        noErrorMessage = "No absent chiral flag found",
        oneErrorMessage = "absent chiral flag found",
        moreErrorMessage = "absent chiral flags found",
        severity = CheckerSeverity.WARNING,
        actionStringToken = "absentchiralflag",
        helpText = "Checker detects absent chiral flags")
@PublicAPI
public class AbsentChiralFlagChecker extends AbstractStructureChecker {

    public AbsentChiralFlagChecker() {
        super(StructureCheckerErrorType.ABSENT_CHIRAL_FLAG);
    }

    /**
     * Every condition must hold, and the && chain stops at the first false one, so the later
     * chiral-center queries run only for stereo molecules without the absolute flag.
     */
    protected StructureCheckerResult check1(Molecule molecule) {
        if (!molecule.isAbsStereo() && StereoCheckUtility.isStereo(molecule)
                && StereoCheckUtility.getUndefinedRSChiralCenters(molecule) == null
                && StereoCheckUtility.getNotAbsoluteRSChiralCenters(molecule) == null
                && StereoCheckUtility.getUndefinedrsChiralCenters(molecule) == null) {
            // Every atom of the molecule is listed with no bonds, and the count is 1 because one
            // molecule-level flag is reported.
            return new DefaultStructureCheckerResult(this, Arrays.asList(molecule.getAtomArray()), new ArrayList<>(),
                    StructureCheckerErrorType.ABSENT_CHIRAL_FLAG,
                    molecule,
                    getErrorDescription(1),
                    getName(),
                    getLocalMenuName(),
                    getHelpText(),
                    getIcon(),
                    1);
        }

        // Any failed condition yields no result.
        return null;
    }

}
