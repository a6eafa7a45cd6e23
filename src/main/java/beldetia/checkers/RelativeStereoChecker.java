/*
 * Reports chiral centers that share a stereo group with at least one other center. check1 asks
 * Stereochemistry for the chiral center indexes. generateCenterHashMap sorts the centers of group
 * types 2 and 3 into buckets keyed by createValue, which combines the type and the group number.
 * Every bucket holding two or more centers is reported atom by atom.
 */
package beldetia.checkers;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checker detects molecules having stereogenic center groups with more than
 * one member.
 */
@CheckerInfo(name = "Relative Stereo Checker", localMenuName = "Relative Stereo", description = "Detects molecules having multiple stereogenic center groups"
        , noErrorMessage = "No stereogenic center group found", oneErrorMessage = "stereogenic center group found", moreErrorMessage = "stereogenic center groups found"
        , severity = CheckerSeverity.WARNING, actionStringToken = "relativestereo", helpText = "Checker detects molecules " +
        "having multiple stereogenic center groups")
@PublicAPI
public class RelativeStereoChecker extends AbstractStructureChecker {

    /**
     * Constructs a new centers relative stereo instance.
     */
    public RelativeStereoChecker() {
        super(StructureCheckerErrorType.RELATIVE_STEREO);
    }

    protected StructureCheckerResult check1(Molecule molecule) {
        List<MolAtom> stereoCenters = new ArrayList<>();
        Stereochemistry stereo = new Stereochemistry();
        stereo.setMolecule(molecule);
        // The returned array may be null, and generateCenterHashMap treats that as a molecule with
        // no centers.
        int[] atomIndexes = stereo.chiralCenters();

        Map<Integer, List<MolAtom>> stereogenicCenterMap = generateCenterHashMap(molecule, atomIndexes);

        for (int key : stereogenicCenterMap.keySet()) {
            // A group with a single center is not reported; for example, two centers in the same
            // group both go into the result, giving a count of 2.
            if (stereogenicCenterMap.get(key).size() > 1) {
                stereoCenters.addAll(stereogenicCenterMap.get(key));
            }
        }

        // The error count is the number of reported atoms, not the number of groups.
        return stereoCenters.isEmpty() ? null :
                new DefaultStructureCheckerResult(this, stereoCenters, new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(stereoCenters.size()),
                        getName(), getLocalMenuName(), getHelpText(), getIcon(), stereoCenters.size());
    }

    private static Map<Integer, List<MolAtom>> generateCenterHashMap(Molecule molecule, int[] atomIndexes) {
        Map<Integer, List<MolAtom>> stereogenicCenterMap = new HashMap<>();
        if (atomIndexes != null) {
            for (int atomIndex : atomIndexes) {
                MolAtom center = molecule.getAtom(atomIndex);
                // Centers of any other stereo group type are ignored.
                if (center.getStereoGroupType() == 3 || center.getStereoGroupType() == 2) {

                    int key = createValue(center);
                    if (!stereogenicCenterMap.containsKey(key)) {
                        stereogenicCenterMap.put(key, new ArrayList<MolAtom>());
                    }
                    stereogenicCenterMap.get(key).add(center);
                }
            }
        }
        return stereogenicCenterMap;
    }


    private static int createValue(MolAtom center) {
        final int prime = 31;
        int result = 1;
        // Type 3 maps to 1 and type 2 maps to 2, so the key is 31*(31+t)+n; type 3 group 1 gives
        // 31*32+1 = 993, and type 2 group 1 gives 31*33+1 = 1024.
        result = prime * result + (center.getStereoGroupType() == 3 ? 1 : 2);
        result = prime * result + (center.getStereoGroupNumber());
        return result;
    }
}
