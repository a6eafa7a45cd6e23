/*
 * Converts a metallocene to multicenter form using the atoms listed in the result. The first atom
 * is the metal, and the rest are split into groups of up to five by following bonds. Each group's
 * ring bonds become aromatic, and the group becomes a multicenter sgroup whose central atom is
 * bonded to the metal. The result's bonds are removed at the end.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes the metallocene structures by converting it to coordinative multicenter representations.
 */
@FixerInfo(
        name = "Fix Metallocene",
        description = "Converts metallocenes to coordinative multicenter representation.",
        actionStringToken = "fixmetallocene")
@PublicAPI
@Fixes({
    StructureCheckerErrorType.METALLOCENE
})
public class MetalloceneFixer extends AbstractStructureFixer{

    @Override
    public boolean fix(StructureCheckerResult result) {
        Molecule mol = result.getMolecule();

        // Atoms are removed from this list as they are grouped, so its order matters: metal first,
        // then ring atoms.
        List<MolAtom> atoms = result.getAtoms();

        MolAtom ferrumAtom = atoms.remove(0);

        while (!atoms.isEmpty())  {
            MolAtom atom = atoms.remove(0);
            List<MolAtom> groupAtoms = new ArrayList<MolAtom>();
            groupAtoms.add(atom);
            // A group grows by adding an atom bonded to the atom most recently added.
            while (!atoms.isEmpty() && groupAtoms.size() < 5) {
                // Example: with 10 ring atoms, the second group's fifth atom is the only one left,
                // so it is added without the neighbour check.
                if (atoms.size() == 1) {
                    // This is necessary when the atom number is not dividable by five.
                    groupAtoms.add(atoms.remove(0));
                } else {
                    atom = getNeighbourAtom(atoms, atom);
                    if (atom == null) {
                        // Groups converted earlier in the loop stay in the molecule when this
                        // returns false.
                        return false;
                    }
                    groupAtoms.add(atom);
                }
            }

            for (int i = 0; i < groupAtoms.size(); i++) {
                // The modulo closes the ring, so bonds from each atom to the next and from the
                // last back to the first are all set aromatic.
                groupAtoms.get(i).getBondTo(groupAtoms.get((i + 1) % groupAtoms.size())).setType(MolBond.AROMATIC);
            }

            MulticenterSgroup multicenterSgroup = new MulticenterSgroup(mol);
            for (MolAtom molAtom : groupAtoms) {
                multicenterSgroup.add(molAtom);
            }

            multicenterSgroup.addCentralAtom();
            mol.addSgroup(multicenterSgroup, true);

            // Add bonds between central atoms and metal atoms.
            mol.add(new MolBond(ferrumAtom, multicenterSgroup.getCentralAtom(), 9));
        }
        // The bonds are read only after all groups are built and are removed last.
        List<MolBond> bonds = result.getBonds();

        // Remove the old bonds between metal atoms and organic counterions.
        for (MolBond molBond : bonds) {
            mol.removeBond(molBond);
        }

        return true;
    }

    // Finds the first atom in the list that is bonded to the given atom, removes it from the list
    // and returns it, or returns null if none is bonded.
    private MolAtom getNeighbourAtom(List<MolAtom> atoms, MolAtom atom) {
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom molAtom = atoms.get(i);
            if (molAtom.getBondTo(atom) != null) {
                atoms.remove(molAtom);
                return molAtom;
            }
        }
        return null;
    }
}
