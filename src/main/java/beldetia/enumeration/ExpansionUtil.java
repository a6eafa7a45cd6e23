package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of R-group expansion.
 */
public class ExpansionUtil {

    private ExpansionUtil() {
    }

    /**
     * Collects the R-groups the structure uses: those an R-atom of the root refers to, and those
     * referred to from the members of used R-groups.
     *
     * @param rgmol the R-group structure
     * @return the indexes of the used R-groups
     */
    public static Set<Integer> getReferencedRgroupIndexes(RgMolecule rgmol) {
        Set<Integer> used = new LinkedHashSet<Integer>();
        // Used as a depth-first stack: a member's R-atoms are scanned only after its group is
        // first reached.
        List<MoleculeGraph> todo = new ArrayList<MoleculeGraph>();
        todo.add(rgmol.getRoot());
        while (!todo.isEmpty()) {
            MoleculeGraph g = todo.remove(todo.size() - 1);
            for (int i = 0; i < g.getAtomCount(); i++) {
                MolAtom a = g.getAtom(i);
                if (a.getAtno() == MolAtom.RGROUP) {
                    int index = rgmol.findRgroupIndex(a.getRgroup());
                    // R-atoms of undefined groups have a negative index and are skipped. add fails
                    // for a group seen before, so each group's members are queued once, which also
                    // ends self-referencing groups.
                    if (index >= 0 && used.add(index)) {
                        for (int j = 0; j < rgmol.getRgroupMemberCount(index); j++) {
                            todo.add(rgmol.getRgroupMember(index, j));
                        }
                    }
                }
            }
        }
        return used;
    }

    /**
     * Puts a copy of an R-group member in the place of an R-atom: the member's atoms are added to
     * the molecule and bonded to the R-atom's ligands, the k-th ligand (in ligand order) to the
     * member atom of attachment point k (a member with one attachment atom takes all ligands).
     * The R-atom itself is left in place.
     *
     * @param mol the molecule holding the R-atom
     * @param rAtom the R-atom
     * @param member the R-group member
     * @return the added atoms, in the member's atom order
     */
    public static MolAtom[] attachMember(Molecule mol, MolAtom rAtom, MoleculeGraph member) {
        // The clone goes into a fresh molecule so its atoms can be taken as an array before they
        // are merged into mol.
        Molecule copy = new Molecule();
        copy.fuse(member.clone());
        MolAtom[] atoms = copy.getAtomArray();
        MolAtom first = null;
        MolAtom second = null;
        for (MolAtom a : atoms) {
            int at = a.getAttach();
            // Only the first atom with each attachment bit counts, and one atom may carry both.
            if ((at & MolAtom.ATTACH1) != 0 && first == null) {
                first = a;
            }
            if ((at & MolAtom.ATTACH2) != 0 && second == null) {
                second = a;
            }
        }
        // Without attachment point 1, atom 0 takes the bonds. An empty member adds no bonds.
        if (first == null && atoms.length > 0) {
            first = atoms[0];
        }
        // Fused before bonding so both ends of each new bond are in mol.
        mol.fuse(copy);
        MolAtom[] ligands = rAtom.getLigands();
        for (int k = 0; k < ligands.length && first != null; k++) {
            // Ligand 1 goes to the attachment point 2 atom if there is one. Ligand 0 and ligands 2
            // and up all go to the first atom.
            MolAtom end = k == 1 && second != null ? second : first;
            MolBond rb = rAtom.getBondTo(ligands[k]);
            // Keeps only the type bits of the R-atom's bond to that ligand.
            mol.add(new MolBond(ligands[k], end, rb.getFlags() & MolBond.TYPE_MASK));
        }
        // Cleared so the added atoms no longer act as attachment points in mol.
        for (MolAtom a : atoms) {
            a.setAttach(MolAtom.ATTACH_NONE);
        }
        return atoms;
    }
}
