/*
 * Asks StereoUtil for the possible atom-centred stereo atoms, turns their indices into atoms, and
 * reports a warning when there are at least two. Every centre found is highlighted and the count
 * is the number of centres.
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

@CheckerInfo(name = "Multiple Stereocenter Checker",
        localMenuName = "Multiple Stereocenter",
        description = "Detects if a molecule contains multiple stereocenters",
        noErrorMessage = "No multiple stereocenters found",
        oneErrorMessage = "multiple stereocenters found",
        moreErrorMessage = "multiple stereocenters found",
        severity = CheckerSeverity.WARNING,
        actionStringToken = "multiplestereocenter",
        helpText = "Checker detects if a molecule contains multiple stereocenters"
)
@PublicAPI
public class MultipleStereocenterChecker extends AbstractStructureChecker {

    public MultipleStereocenterChecker() {
        super(StructureCheckerErrorType.MULTIPLE_STEREO_CENTER);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> stereoCenters = new ArrayList<MolAtom>();
        int atoms[] = StereoUtil.getPossibleAtomCenteredStereoAtoms(molecule);
        // A null index array is treated as no stereocentres, which leaves the list empty.
        if (atoms != null) {
            for (int atomIndex : atoms) {
                stereoCenters.add(molecule.getAtom(atomIndex));
            }
        }
        // The list is never null here, so the size test decides. One centre gives null; three
        // centres give a result with count 3 and all three atoms highlighted.
        return stereoCenters == null || stereoCenters.size() < 2 ? null 
            : new DefaultStructureCheckerResult(
                this, stereoCenters, new ArrayList<MolBond>(), 
                errorType, molecule, getErrorDescription(stereoCenters.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon(), stereoCenters.size()
            );
    }
}
