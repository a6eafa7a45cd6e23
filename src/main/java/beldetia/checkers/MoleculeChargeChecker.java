/*
 * Adds up all atom charges and reports an error only when the total is not zero; reaction
 * molecules are skipped. The result highlights each charged atom that is not balanced by exactly
 * one charged neighbour of opposite charge, together with its charged neighbours. A molecule such
 * as Na+ bonded to Cl- therefore adds no atoms. Because the result depends only on the total
 * charge, it can carry zero atoms and a count of 0.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

@CheckerInfo(name = "Molecule Charge Checker",
        localMenuName = "Molecule Charge",
        description = "Detects non-neutral molecules in which the total charge is not zero",
        noErrorMessage = "No charged molecule found",
        oneErrorMessage = "charged molecule found",
        moreErrorMessage = "charged molecules found",
        actionStringToken = "moleculecharge",
        helpText = "Checker detects molecules in which total charge is not zero"
)
@PublicAPI
public class MoleculeChargeChecker extends AbstractStructureChecker {

    public MoleculeChargeChecker() {
        super(StructureCheckerErrorType.MOLECULE_CHARGE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule instanceof RxnMolecule) {
            return null; // skip basic reaction molecules.
        }
        int charge = 0;
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            // Every atom's charge goes into the total, including atoms that end up not
            // highlighted.
            int atomCharge = molecule.getAtom(i).getCharge();
            if (atomCharge != 0) {
                List<MolAtom> invalids = getInvalidNeighbours(molecule, i);
                if (invalids != null) {
                    atoms.add(molecule.getAtom(i));
                    atoms.addAll(invalids);
                }
            }
            charge += atomCharge;
        }
        return charge == 0 ? null : new DefaultStructureCheckerResult(
                this, atoms, new ArrayList<MolBond>(), StructureCheckerErrorType.MOLECULE_CHARGE, molecule,
                getErrorDescription(atoms.size()),
                getName(), getLocalMenuName(), getHelpText(), getIcon(), atoms.size()
        );
    }

    /**
     * Returns null only when there is exactly one charged neighbour and the two charges add up to
     * zero; a non-null list means the atom is flagged. For example, an O- with no charged
     * neighbours gives an empty list, so it is flagged on its own.
     */
    private static List<MolAtom> getInvalidNeighbours(Molecule molecule, int index) {
        MolAtom target = molecule.getAtom(index);
        int atomCharge = target.getCharge();
        List<MolAtom> charged = collectChargedNeighbors(molecule, index);
        if (charged.size() != 1) {
            return charged;
        }
        if (atomCharge + charged.get(0).getCharge() != 0) {
            return charged;
        }
        return null;
    }

    /**
     * Collects the ligands of the atom that carry a non-zero charge, in ligand order.
     */
    private static List<MolAtom> collectChargedNeighbors(Molecule molecule, int index) {
        List<MolAtom> charged = new ArrayList<MolAtom>();
        for (MolAtom ligand : molecule.getAtom(index).getLigands()) {
            if (ligand.getCharge() != 0) {
                charged.add(ligand);
            }
        }
        return charged;
    }
}
