/*
 * Reports all possible atom-centered stereo atoms of a molecule as one result when there is at
 * least one such atom, StereoCheckUtility finds no entry among them via
 * getNotAbsoluteRSChiralCenters, and StereoUtil finds none of them without parity.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Checker detects if all asymmetric centers have absolute stereo configuration
 */
@CheckerInfo(name = "Absolute Stereo Configuration Checker", localMenuName = "Absolute Stereo Configuration",
        description = "Detects if all asymmetric centers have absolute stereo configuration",
        noErrorMessage = "Not all asymmetric centers have absolute stereo configuration",
        oneErrorMessage = "All asymmetric centers have absolute stereo configuration",
        moreErrorMessage = "All asymmetric centers have absolute stereo configuration",
        severity = CheckerSeverity.WARNING,
        actionStringToken = "absolutestereoconfiguration",
        helpText = "Checker detects if all asymmetric centers have absolute stereo configuration")
@PublicAPI
public class AbsoluteStereoConfigurationChecker extends AbstractStructureChecker {

    public AbsoluteStereoConfigurationChecker() {
        super(StructureCheckerErrorType.ABSOLUTE_STEREO_CONFIGURATION);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> possibleAtomCenteredStereoAtoms = new ArrayList<>();
        // StereoUtil returns atom indexes, which are turned into atom objects so they can be
        // passed to StereoCheckUtility and into the result.
        int[] atomStereoCenterIndexes = StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule);
        for (int i = 0; i < atomStereoCenterIndexes.length; i++) {
            possibleAtomCenteredStereoAtoms.add(molecule.getAtom(atomStereoCenterIndexes[i]));
        }
        // An empty candidate list returns null at once, so a molecule with no possible stereo
        // centers is never reported.
        if (!possibleAtomCenteredStereoAtoms.isEmpty()
                && StereoCheckUtility.getNotAbsoluteRSChiralCenters(possibleAtomCenteredStereoAtoms) == null
                && StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(molecule).length == 0) {
            // This shorter constructor receives only the candidate atoms, no bonds and the
            // molecule.
            return new DefaultStructureCheckerResult(this, possibleAtomCenteredStereoAtoms, new ArrayList<>(), molecule);
        }
        // Any failed condition yields no result.
        return null;
    }
}
