package beldetia.marvin.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the bonds of the central atoms of multicenter S-groups (position variation bonds and
 * coordination to a set of atoms) off a molecule, so that it can be handled as if these bonds
 * did not exist, and puts them back afterwards.
 */
public class MulticenterTransform {

    /**
     * The bonds taken off since the last restore, in the order they were removed.
     */
    private final List<MolBond> removedBonds = new ArrayList<MolBond>();

    /**
     * Removes the bonds of the multicenter central atoms; {@link #restoreMulticenters} adds them
     * back.
     */
    public void transformMulticenters(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() != null) {
                MolBond[] bonds = ((MulticenterSgroup) sg).getCentralAtom().getBondArray();
                for (MolBond b : bonds) {
                    // A bond shared by two central atoms, or already taken off, is removed and
                    // recorded only once, so restoring does not add it twice.
                    if (mol.indexOf(b) >= 0) {
                        mol.removeBond(b);
                        removedBonds.add(b);
                    }
                }
            }
        }
    }

    /**
     * Adds back the bonds removed by {@link #transformMulticenters}.
     */
    public void restoreMulticenters(Molecule mol) {
        for (MolBond b : removedBonds) {
            mol.add(b);
        }
        // Cleared so that a second restore adds nothing and the instance can be used for the next
        // transform.
        removedBonds.clear();
    }
}
