/*
 * Reports atoms that belong to data S-groups of a molecule. It first collects the indices of all
 * DataSgroup instances among the molecule's S-groups. It then keeps each S-group atom that is also
 * present in the molecule's own atom array. The error count is the number of data S-groups, not
 * the number of atoms.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checker to detect attached data.
 */
@CheckerInfo(name = "Attached Data Checker",
             localMenuName = "Attached Data",
             description = "Detects attached data",
             noErrorMessage = "No attached data found",
             oneErrorMessage = "atom found with attached data",
             moreErrorMessage = "atoms found with attached data",
             actionStringToken = "attacheddata",
             helpText = "Checker detects attached data")
@PublicAPI
public class AttachedDataChecker extends AbstractStructureChecker {
    public AttachedDataChecker() {
        super(StructureCheckerErrorType.ATTACHED_DATA);
    }

    /**
     * Returns null when there are no S-groups at all.
     */
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule.getSgroupCount() == 0) {
            return null;
        }
        final List<Integer> dataIndeces = new ArrayList<>();
        for (int i = 0; i < molecule.getSgroupCount(); i++) {
            if (molecule.getSgroup(i) instanceof DataSgroup) {
                dataIndeces.add(i);
            }
        }
        // S-groups that are all of other kinds also give null.
        if (dataIndeces.isEmpty()) {
            return null;
        }
        final List<MolAtom> atoms = new ArrayList<>();
        final List<MolAtom> molAtoms = Arrays.asList(molecule.getAtomArray());
        for (Integer dataIndex : dataIndeces) {
            final List<MolAtom> dataAtom = Arrays.asList(molecule.getSgroup(dataIndex).getAtomArray());
            for (MolAtom molAtom : dataAtom) {
                // indexOf relies on MolAtom equality. It drops any S-group atom that is not in the
                // molecule's atom array.
                int atomIndex = molAtoms.indexOf(molAtom);
                if (atomIndex != -1) {
                    atoms.add(molAtom);
                }
            }
        }
        // Worked case: S-groups at indices 0, 1 and 2, with 0 and 2 being DataSgroup, give a
        // description and count of 2. The bond list is empty.
        return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), errorType, molecule,
                                                 getErrorDescription(dataIndeces.size()), getName(), getLocalMenuName(),
                                                 getHelpText(), getIcon(), dataIndeces.size());
    }
}
