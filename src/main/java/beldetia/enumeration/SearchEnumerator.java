package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates the structures a search query (or target) stands for, so that each of them can be
 * matched atom by atom. With {@link #RGROUPS} an R-group structure gives each combination of its
 * R-group members put in the place of the R-atoms; any other structure, and every structure
 * without the flag, gives a copy of itself.
 */
public class SearchEnumerator {

    /** Enumerate the R-group member combinations. */
    public static final int RGROUPS = 8;

    /** Largest number of enumerants given. */
    private static final int MAX_COUNT = 4096;

    private final Molecule molecule;
    private final List<MolAtom> rAtoms = new ArrayList<MolAtom>();
    private final List<Integer> rIndexes = new ArrayList<Integer>();
    private int[] choice;
    private boolean more = true;
    private int count;

    /**
     * @param features the features to enumerate (the flag constants combined)
     * @param molecule the structure
     */
    public SearchEnumerator(int features, Molecule molecule) {
        this.molecule = molecule;
        if ((features & RGROUPS) != 0 && molecule instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) molecule;
            Molecule root = rg.getRoot();
            // Only R-atoms of the root are expanded. R-atoms inside members are copied as they
            // are, and R-atoms of undefined or empty groups stay in the result.
            for (int i = 0; i < root.getAtomCount(); i++) {
                MolAtom a = root.getAtom(i);
                int index = a.getAtno() == MolAtom.RGROUP ? rg.findRgroupIndex(a.getRgroup()) : -1;
                if (index >= 0 && rg.getRgroupMemberCount(index) > 0) {
                    rAtoms.add(a);
                    rIndexes.add(index);
                }
            }
        }
        // With no expandable R-atom the choice is empty, and a single copy of the molecule is
        // given.
        choice = new int[rAtoms.size()];
    }

    public boolean hasMoreElements() {
        return more && count < MAX_COUNT;
    }

    /**
     * @return the next enumerant (a new molecule), or null if there is no more
     */
    public Molecule nextElement() {
        if (!hasMoreElements()) {
            return null;
        }
        count++;
        Molecule result;
        if (rAtoms.isEmpty()) {
            result = molecule.cloneMoleculeWithDocument();
            more = false;
            return result;
        }
        RgMolecule rg = (RgMolecule) molecule;
        result = rg.getRoot().cloneMolecule();
        for (int k = 0; k < rAtoms.size(); k++) {
            // A root atom index finds the same atom in the clone; this relies on cloneMolecule
            // keeping the atom order.
            MolAtom r = result.getAtom(rg.getRoot().indexOf(rAtoms.get(k)));
            ExpansionUtil.attachMember(result, r, rg.getRgroupMember(rIndexes.get(k), choice[k]));
        }
        // Removed only after all members are attached, highest index first, so the indexes still
        // to be looked up do not shift.
        for (int k = rAtoms.size() - 1; k >= 0; k--) {
            result.removeAtom(rg.getRoot().indexOf(rAtoms.get(k)));
        }
        // next combination, the last R-atom's member changing fastest
        int k = choice.length - 1;
        // Odometer step: with 2 and 3 members the choices run 00, 01, 02, 10, 11, 12. Overflowing
        // the first R-atom ends the enumeration.
        while (k >= 0 && ++choice[k] == rg.getRgroupMemberCount(rIndexes.get(k))) {
            choice[k--] = 0;
        }
        more = k >= 0;
        return result;
    }
}
