package beldetia.marvin.sketch;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Takes existing {@link Sgroup}s and cleans the molecule.
 * Helps for example Markush or Reagents when we change the coordinates of some atoms in the Sgroups 
 * The list of fixed atoms is determined by ignoring the atoms in the Sgroup but the fixed atoms are the ordinary MolAtom 
 * which are those which are coming from the user drawing Otherwise we can lost the chemistry sense 
 * ie.: the underlying connection table (for ex. triple bond perception is driven by the bond length)
 * Clean should not:
 * <ul>
 *  <li>lose the interpreted information (stereo-bonds)</li>
 *  <li>straighten substituents</li>
 *  <li>modify the angles around the fixed ligands</li>
 *  <li>modify the angles between the ligands</li>
 * </ul>
 * 
 */
public class CleanAfterSgroupJoinHelper {

    /**
     * Option string handed unchanged to Cleaner.partialCleanWithStereo by clean().
     */
    private static final String PARTIAL_CLEAN_OPTIONS = "t0ts0";
    private final Molecule molecule;
    private final int[] fixedAtoms;
    private final Sgroup sgroup;

    /**
     * Returns indices of atoms whose class is exactly MolAtom and that belong to none of the given
     * Sgroups. Subclass instances are never fixed. Order follows HashSet iteration, not atom
     * index.
     */
    private static int[] getFixedAtoms(Molecule mol, Sgroup... sgroupsToClean) {
        Set<Integer> fixed = new HashSet<Integer>();
        Set<MolAtom> sgroupAtoms = new HashSet<MolAtom>();
        for (Sgroup sgroup : sgroupsToClean) {
            for (MolAtom sgroupAtom : sgroup.getAtomArray()) {
                sgroupAtoms.add(sgroupAtom);
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            // Exact class match, not instanceof, so any MolAtom subclass stays movable during the
            // clean.
            if (atom.getClass().equals(MolAtom.class)) {
                if (!sgroupAtoms.contains(atom)) {
                    fixed.add(i);
                }
            }
        }
        int[] fixedArray = new int[fixed.size()];
        int fixedArrayIdx = 0;
        for (Integer ai : fixed) {
            fixedArray[fixedArrayIdx++] = ai;
        }
        return fixedArray;
    }

    /**
     * With no Sgroups every plain MolAtom is fixed. The Sgroup is kept only when exactly one was
     * passed; otherwise getSgroup() returns null.
     */
    public CleanAfterSgroupJoinHelper(Molecule mol, Sgroup... sgroups) {
        molecule = mol;
        fixedAtoms = getFixedAtoms(mol, sgroups);
        this.sgroup = sgroups.length == 1 ? sgroups[0] : null;
    }

    public void clean() {
        // Cleans in 2D, keeping the fixed atoms in place.
        Cleaner.partialCleanWithStereo(molecule, 2, fixedAtoms, PARTIAL_CLEAN_OPTIONS);
    }

    Sgroup getSgroup() {
        return sgroup;
    }
}
