package beldetia.struc;

import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Static helpers over atoms; every method only reads the molecule or atom it is given and never
 * changes it.
 */
public class MolAtomUtil {

    /**
     * ----------------------------- MOLATOM UTIL METHODS ---------------------------------
     */

    /**
     * A helper method for determining the existence of a particular type of atom in an mol.
     *
     * @param mol    The molecule to test.
     * @param atomno The atomic number of the atom to search for in the molecule.
     * @return True if atom with the given atomic number exists in the molecule.
     */
    public static boolean hasAtomWithType(Molecule mol, int atomno) {
        // Returns on the first match, so an empty molecule gives false.
        for (MolAtom atom : mol.atoms()) {
            if (atom.getAtno() == atomno)
                return true;
        }
        return false;
    }

    /**
     * A helper method for determining if the given atom has at least one bond
     * of the given type.
     *
     * @param atom     the atom to check.
     * @param bondType the bond type to search for.
     * @return True if a bond with the given type is found, false otherwise.
     */
    public static boolean hasBondWithType(MolAtom atom, int bondType) {
        // Walks the atom's own bonds by index; an atom with no bonds gives false.
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() == bondType) {
                return true;
            }
        }
        return false;
    }


    /**
     * Testing if a molatom has a specific ligand element. For example see if the molatom has
     * a nitrogen or it has an oxygen as ligand.
     *
     * @param ma   Testing the given molatom for a ligand element like Nitrogen or Carbon.
     * @param atno The atomic number of the ligand atom to check.
     * @return True if contains the ligand with that atomic number.
     */
    public static boolean hasLigand(MolAtom ma, int atno) {
        // Each neighbouring atom is tested once per entry in ligands(), and the first element
        // match ends the search.
        for (MolAtom ligand : ma.ligands()) {
            if (ligand.getAtno() == atno)
                return true;
        }
        return false;
    }


    /**
     * Counting the number of ligands for a given atom type. For example it will count the nitrogens around a
     * molatom.
     *
     * @param a    The molatom to get the ligand atoms for.
     * @param atno The element identifier of the ligand atom to count.
     * @return The number of ligands of specified atomic given atomic number.
     */
    public static int getLigandCountWithAtno(MolAtom a, int atno) {
        int c = 0;
        // Counts one for each ligand entry, so two bonds to the same neighbour would count it
        // twice if ligands() lists it twice.
        for (MolAtom ligand : a.ligands()) {
            if (ligand.getAtno() == atno) {
                c++;
            }
        }
        return c;
    }

    /**
     * A helper method for getting the number of bonds with a given type around an atom.
     *
     * @param atom     The atom to collect the bonds for.
     * @param bondType The bond type to count.
     * @return The number of bonds with given type around the specified atom.
     */
    public static int getBondCountWithType(MolAtom atom, int bondType) {
        int c = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            var bond = atom.getBond(i);
            if (bond.getType() == bondType) {
                c++;
            }
        }
        return c;
    }

    /**
     * Getting the list of atoms of a molecule by their atomic number.
     * i.e. all the carbon atoms of a molecule.
     *
     * @param mol  The molecule to get the atoms.
     * @param atno The atomic number of the atoms to collect.
     * @return List of collected atoms.
     */
    public static List<MolAtom> getAtomsWithAtno(Molecule mol, int atno) {
        // A fresh list is built on every call, in molecule atom order; no match gives an empty
        // list, never null.
        List<MolAtom> ret = Lists.newArrayList();
        for (MolAtom atom : mol.atoms()) {
            if (atom.getAtno() == atno) {
                ret.add(atom);
            }
        }
        return ret;
    }

    /**
     * A helper method for getting the number of atoms with a given atomic number in the molecule atoms.
     *
     * @param mg   The molecule to get the atoms.
     * @param atno The atomic number of the atoms to collect.
     * @return The number atoms found with the given atomic number.
     */
    public static int getAtomCountWithAtno(MoleculeGraph mg, int atno) {
        int c = 0;
        // Takes a MoleculeGraph rather than a Molecule, so it also works on plain graphs.
        for (MolAtom atom : mg.atoms()) {
            if (atom.getAtno() == atno)
                c++;
        }
        return c;
    }


    /**
     * A utility method for counting the amount of leaving group atoms in the molecule.
     *
     * @param mol The molecule to count the leaving group atoms.
     * @return The number of leaving group atoms
     */
    public static int countLeavingGroups(Molecule mol) {
        int c = 0;
        for (MolAtom atom : mol.atoms()) {
            // Only the runtime class is tested, so a subclass of LeavingGroupAtom counts too.
            if (atom instanceof LeavingGroupAtom) {
                c++;
            }
        }
        return c;
    }

    /**
     * A utility method for counting the amount of sgroup atoms
     *
     * @param mol The molecule to count the superatoms.
     * @return The number of sgroup atoms
     */
    public static int countSgroupAtoms(Molecule mol) {
        int c = 0;
        // Iterates getAtomArray() instead of atoms(); the count is the same, only the source
        // differs.
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom instanceof SgroupAtom) {
                c++;
            }
        }
        return c;
    }

    /**
     * Getting the first leaving group index in a given molecule
     *
     * @param mol The mol to analyze
     * @return the index of the first leaving group atom in the molecule, -1 if there is none
     */
    public static int getIndexOfLeavingGroupAtom(Molecule mol) {
        // Returns the index of the first leaving group atom in array order, which is the lowest
        // such index when indexOf matches array position.
        for (MolAtom ma : mol.getAtomArray()) {
            if (ma instanceof LeavingGroupAtom) {
                return mol.indexOf(ma);
            }
        }
        return -1;
    }

    /**
     * Same as the leaving group lookup but for SgroupAtom; gives -1 when the molecule has none.
     */
    public static int getIndexOfSgroupAtom(Molecule mol) {
        for (MolAtom ma : mol.getAtomArray()) {
            if (ma instanceof SgroupAtom) {
                return mol.indexOf(ma);
            }
        }
        return -1;
    }


    /**
     * An empty set gives false.
     */
    public static boolean hasAnyOfAtomsQProps(Set<MolAtom> atoms) {
        for (MolAtom atom : atoms) {
            if (atom.hasQProps()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Distinct atomic numbers only; a molecule with three carbons adds 6 once.
     */
    public static Set<Integer> getAtnos(Molecule mol) {
        Set<Integer> atnos = Sets.newHashSet();
        for (MolAtom atom : mol.atoms()) {
            atnos.add(atom.getAtno());
        }
        return atnos;
    }

    /**
     * Thin static wrappers so callers can pass these getters as method references.
     */
    public static int getValenceMin(MolAtom atom) {
        return atom.getValenceMin();
    }

    public static int getValenceMax(MolAtom atom) {
        return atom.getValenceMax();
    }


    /**
     * Not instantiable; all members are static.
     */
    private MolAtomUtil() {
    }
}
