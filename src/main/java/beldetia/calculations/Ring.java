package beldetia.calculations;

import beldetia.core.util.BondTable;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MoleculeGraph;

import com.beldetia.common.annotations.PublicAPI;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to be used for ring analysis of molecules. After setting a molecule
 * the ring searching and aromaticity recognition is done lazily when some
 * ring related property is requested. For example when calling <code>aromaticRingCount()</code>
 * the program will first check if the aromatic rings of the molecule have already been
 * determined, and if not it will find and mark them before counting them.
 * All other ring related properties can be asked in this way.
 * <br>
 * Rings are represented as arrays of atom indices. Two rings are considered fused
 * if they share at least two atoms.
 */
@PublicAPI
public class Ring implements Licensable {
    private String licenseEnvironment = "";

    /**
     * Ring member flag of atoms and bonds; also marks that the rings have been found.
     */
    private static final int RINGMASK = 2;

    /**
     * Aromatic flag of atoms and bonds; also marks that the aromatic atoms and bonds have been found.
     */
    private static final int AROMATICMASK = 4;

    /**
     * Marks that the aromatic rings have been found.
     */
    private static final int AROMATICRINGMASK = 8;

    /**
     * Marks that the aliphatic rings have been found.
     */
    private static final int ALIPHATICRINGMASK = 16;

    /**
     * Atom is hydrogen, or bond belongs to a hydrogen.
     */
    private static final int HYDROGENMASK = 32;

    /**
     * Marks that the fused rings have been found.
     */
    private static final int FUSEDRINGMASK = 64;

    /**
     * Marks that the fused aliphatic rings have been found.
     */
    private static final int FUSEDALIPHATICRINGMASK = 128;

    /**
     * Marks that the fused aromatic rings have been found.
     */
    private static final int FUSEDAROMATICRINGMASK = 256;

    /**
     * Marks that the ring connections have been calculated.
     */
    private static final int RINGCONNECTIONMASK = 512;

    /**
     * Marks that the ring systems have been calculated.
     */
    private static final int RINGSYSTEMMASK = 1024;

    /**
     * Marks that the hetero rings have been found.
     */
    private static final int HETERORINGMASK = 2048;

    /**
     * Number of shared atoms at which two rings are considered fused.
     */
    private static final int CONNECTION_FUSED = 2;

    /**
     * Molecule.
     */
    private MoleculeGraph mol;

    /**
     * Aromatization mode used for aromaticity check.
     */
    private int aromatizationMode;

    /**
     * Bit string of initialized values.
     */
    private int initialized = 0;

    /**
     * Array of bond properties.
     */
    private int[] bonds;

    /**
     * Array of atom properties.
     */
    private int[] atoms;

    /**
     * Table of bonds.
     */
    private BondTable btab;

    /**
     * Array of found aromatic rings (atom sequence).
     */
    private int[][] arings;

    /**
     * Array of found aromatic rings (atom sequence) kept after dropping rings covered by smaller aromatic rings.
     */
    private int[][] aromaticRings;

    /**
     * Array of found aliphatic rings (atom sequence) that belongs to found SSSR.
     */
    private int[][] aliphaticRings;

    /**
     * Indices of found hetero rings in the ring array.
     */
    private int[] heteroRings;

    /**
     * Array of found rings (atom sequence).
     */
    private int[][] rings;

    /**
     * Array of found ring systems (ring indices).
     */
    private int[][] ringSystems;

    /**
     * Array of fused aliphatic rings.
     */
    private int[] fusedAliphaticRings;

    /**
     * Array of fused aromatic rings.
     */
    private int[] fusedAromaticRings;

    /**
     * Array of fused rings.
     */
    private int[] fusedRings;

    /**
     * Connection matrix of found rings.
     */
    private int[][] ringConnections;

    /**
     * Number of explicit hydrogens in molecule.
     */
    private int explicitHydrogenCount;

    /**
     * Returns the molecule of the Ring searcher.
     *
     * @return the molecule of the ring searcher
     */
    public MoleculeGraph getMolecule() {
        return mol;
    }

    /**
     * Sets a new molecule object for the ring searcher. If there is already a
     * molecule assigned to the searcher, then the assigned molecule will be
     * replaced with the new one, and the ring searching will be reinitialized.
     *
     * @param mol the molecule to be analyzed
     */
    public void setMolecule(MoleculeGraph mol) {
        setMolecule(mol, 2);
    }

    /**
     * Sets a new molecule object for the ring searcher. If there is already a
     * molecule assigned to the searcher, then the assigned molecule will be
     * replaced with the new one, and the ring searching will be reinitialized.
     *
     * @param mol the molecule to be analyzed
     * @param aromatizationMode the aromatization mode to determine aromaticity
     */
    public void setMolecule(MoleculeGraph mol, int aromatizationMode) {
        // The license check runs first, so a LicenseException leaves any previously set molecule
        // and its cached results in place.
        checkLicense();

        this.mol = mol;

        // The caller's molecule object is dearomatized in place and stays that way after this
        // call. Aromaticity is derived later through getAromaticAndAliphaticRings with the chosen
        // mode and is held only in this object's flags.
        this.mol.dearomatize();

        // resetting data for the new molecule
        initialized = 0;
        // The flag arrays are sized from the molecule as it is now, and the bond table is taken
        // once. If atoms or bonds are added or removed afterwards, setMolecule has to be called
        // again, or indices stop matching.
        atoms = new int[mol.getAtomCount()];
        bonds = new int[mol.getBondCount()];
        btab = mol.getBondTable();

        this.aromatizationMode = aromatizationMode;
    }

    /**
     * Returns the number of aliphatic atoms in the molecule. This count does not
     * include explicit hydrogens.
     *
     * @return the number of aliphatic atoms in the molecule
     */
    public int aliphaticAtomCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        // Hydrogens must not also carry the aromatic flag, or they would be subtracted twice.
        // Example: benzene with six explicit hydrogens has 12 atoms, 6 hydrogens and 6 aromatic
        // atoms, giving 0.
        return atoms.length - explicitHydrogenCount - aromaticAtomCount();
    }

    /**
     * Returns the number of aliphatic bonds in the molecule. This count does not
     * include hydrogens of the molecule.
     *
     * @return the number of aliphatic bonds in the molecule
     */
    public int aliphaticBondCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        // Each explicit hydrogen is taken to have exactly one bond, so the hydrogen count also
        // serves as the count of hydrogen bonds. For benzene with explicit hydrogens: 12 bonds - 6
        // - 6 aromatic = 0.
        return bonds.length - explicitHydrogenCount - aromaticBondCount();
    }

    /**
     * Returns the number of aliphatic rings in the molecule.
     *
     * @return the number of aliphatic rings in the molecule
     */
    public int aliphaticRingCount() {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        return aliphaticRings.length;
    }

    /**
     * Returns the number of aliphatic rings of a given size in the molecule.
     *
     * @param size the size of the rings
     * @return the number of aliphatic rings of a given size in the molecule
     */
    public int aliphaticRingCount(int size) {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        int c = 0;
        for (int i = 0; i < aliphaticRings.length; i++) {
            // Unlike the fused and hetero variants, size 0 is not a wildcard here. It matches no
            // ring, so the count is 0.
            if (aliphaticRings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns all aliphatic rings in the molecule. Each element of the array
     * contains a ring as a list of atom indices.
     *
     * @return all aliphatic rings in the molecule
     */
    public int[][] aliphaticRings() {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        // An empty result is returned as null, never as an empty array. The other ring and ring
        // system getters follow the same rule.
        if (aliphaticRings.length == 0) {
            return (int[][]) null;
        } else {
            return aliphaticRings.clone();
        }
    }

    /**
     * Returns all aliphatic rings of a given size in the molecule. Each element of the array
     * contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return all aliphatic rings of a given size in the molecule
     */
    public int[][] aliphaticRings(int size) {
        // The count comes first, so the result array has exactly one slot per matching ring. Both
        // loops must use the same size test.
        int c = aliphaticRingCount(size);
        if (c == 0) {
            return (int[][]) null;
        }
        int[][] result = new int[c][];
        int j = 0;
        for (int i = 0; i < aliphaticRings.length; i++) {
            if (aliphaticRings[i].length == size) {
                result[j] = aliphaticRings[i].clone();
                j++;
            }
        }
        return result;
    }

    /**
     * Returns the number of aromatic atoms in the molecule.
     *
     * @return the number of aromatic atoms in the molecule
     */
    public int aromaticAtomCount() {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        int c = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & AROMATICMASK) == AROMATICMASK) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns the number of aromatic bonds in the molecule.
     *
     * @return the number of aromatic bonds in the molecule
     */
    public int aromaticBondCount() {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        int c = 0;
        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i] & AROMATICMASK) == AROMATICMASK) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns the number of aromatic rings in the molecule.
     *
     * @return the number of aromatic rings in the molecule
     */
    public int aromaticRingCount() {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        return aromaticRings.length;
    }

    /**
     * Returns the number of aromatic rings of a given size in the molecule.
     *
     * @param size the size of the rings.
     * @return the number of aromatic rings of a given size in the molecule
     */
    public int aromaticRingCount(int size) {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        int c = 0;
        for (int i = 0; i < aromaticRings.length; i++) {
            if (aromaticRings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns all aromatic rings in the molecule. Each element of the array
     * contains a ring as a list of atom indices.
     *
     * @return all aromatic rings in the molecule
     */
    public int[][] aromaticRings() {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        if (aromaticRings.length == 0) {
            return (int[][]) null;
        } else {
            return aromaticRings.clone();
        }
    }

    /**
     * Returns all aromatic rings of a given size in the molecule. Each element of the array
     * contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return all aromatic rings in the molecule
     */
    public int[][] aromaticRings(int size) {
        int c = aromaticRingCount(size);
        if (c == 0) {
            return (int[][]) null;
        }
        int[][] result = new int[c][];
        int j = 0;
        for (int i = 0; i < aromaticRings.length; i++) {
            if (aromaticRings[i].length == size) {
                result[j] = aromaticRings[i].clone();
                j++;
            }
        }
        return result;
    }

    /**
     * Returns the number of carbo aliphatic rings in the molecule.
     *
     * @return the number of carbo aliphatic rings in the molecule
     */
    public int carboaliphaticRingCount() {
        // These are aliphatic rings made only of carbon: all aliphatic rings minus those holding
        // at least one non-carbon atom.
        return aliphaticRingCount() - heteroaliphaticRingCount();
    }

    /**
     * Returns the number of carbo aromatic rings in the molecule.
     *
     * @return the number of carbo aromatic rings in the molecule
     */
    public int carboaromaticRingCount() {
        // These are aromatic rings made only of carbon: all kept aromatic rings minus those
        // holding a non-carbon atom.
        return aromaticRingCount() - heteroaromaticRingCount();
    }

    /**
     * Returns the number of carbo rings in the molecule.
     *
     * @return the number of carbo rings in the molecule
     */
    public int carboRingCount() {
        // These are SSSR rings made only of carbon.
        return ringCount() - heteroRingCount();
    }

    /**
     * Returns the number of carbo rings of a given size in the molecule.
     *
     * @param size the size of the rings
     * @return the number of carbo rings of a given size in the molecule
     */
    public int carboRingCount(int size) {
        if ((initialized & HETERORINGMASK) == 0) {
            findHeteroRings();
        }

        int c = 0;
        for (int i = 0; i < rings.length; i++) {
            boolean hetero = false;
            // The ring is carbo when its index is absent from heteroRings, which is searched
            // linearly for each ring.
            for (int j = 0; j < heteroRings.length; j++) {
                if (heteroRings[j] == i) {
                    hetero = true;
                    break;
                }
            }
            if (!hetero && rings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns all carbo rings in the molecule. Returns <code>null</code> if there are no carbo rings.
     *
     * @return all carbo rings in the molecule
     */
    public int[][] carboRings() {
        if ((initialized & HETERORINGMASK) == 0) {
            findHeteroRings();
        }

        // Hetero indices are distinct, so the carbo count is the plain difference.
        if (rings.length - heteroRings.length == 0) {
            return (int[][]) null;
        }

        int[][] result = new int[rings.length - heteroRings.length][];
        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            boolean hetero = false;
            for (int j = 0; j < heteroRings.length; j++) {
                if (heteroRings[j] == i) {
                    hetero = true;
                    break;
                }
            }
            if (!hetero) {
                result[c] = rings[i].clone();
                c++;
            }
        }

        return result;
    }

    /**
     * Returns all carbo rings of a given size in the molecule. Returns <code>null</code> if there are no carbo rings.
     *
     * @param size the size of the rings
     * @return all carbo rings in the molecule
     */
    public int[][] carboRings(int size) {
        if (carboRingCount(size) == 0) {
            return (int[][]) null;
        }

        // Both calls give the same value, because nothing cached changes between them. This keeps
        // the array exactly one slot per match.
        int[][] result = new int[carboRingCount(size)][];
        int c = 0;

        for (int i = 0; i < rings.length; i++) {
            boolean hetero = false;
            for (int j = 0; j < heteroRings.length; j++) {
                if (heteroRings[j] == i) {
                    hetero = true;
                    break;
                }
            }
            if (!hetero) {
                if (rings[i].length == size) {
                    result[c] = rings[i].clone();
                    c++;
                }
            }
        }

        return result;
    }

    /**
     * Returns the number of atoms in the molecule that are not part of any ring. The count
     * does not include explicit hydrogens.
     *
     * @return the number of atoms in the molecule not part of any ring
     */
    public int chainAtomCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        // Example: toluene with implicit hydrogens has 7 atoms, 6 of them in the ring, giving 1
        // chain atom.
        return atoms.length - explicitHydrogenCount - ringAtomCount();
    }

    /**
     * Returns the number of bonds in the molecule that are not part of any ring. The count
     * does not include bonds of explicit hydrogens.
     *
     * @return the number of bonds in the molecule not part of any ring
     */
    public int chainBondCount() {
        if ((initialized & HYDROGENMASK) == 0) {
            findHydrogens();
        }

        // Example: toluene with implicit hydrogens has 7 bonds, 6 of them in the ring, giving 1
        // chain bond.
        return bonds.length - explicitHydrogenCount - ringBondCount();
    }

    /**
     * Finds the aliphatic rings of the molecule.
     */
    private void findAliphaticRings() {
        int c;

        if ((initialized & RINGMASK) == 0) {
            findRings();
        }
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromatic();
        }

        // With no aromatic rings every SSSR ring is aliphatic, and the same array object is used
        // for both lists.
        if (arings.length == 0) {
            aliphaticRings = rings;
        } else {
            c = 0;
            boolean[] sssrRings = new boolean[rings.length];

            // An SSSR ring counts as aliphatic as soon as one of its atoms lacks the aromatic
            // flag. A ring made only of aromatic atoms is left out even when it is not one of the
            // aromatic rings.
            for (int i = 0; i < rings.length; i++) {
                for (int j = 0; j < rings[i].length; j++) {
                    if ((atoms[rings[i][j]] & AROMATICMASK) == 0) {
                        sssrRings[i] = true;
                        c++;
                        break;
                    }
                }
            }

            aliphaticRings = new int[c][];
            c = 0;

            for (int i = 0; i < sssrRings.length; i++) {
                if (sssrRings[i]) {
                    aliphaticRings[c] = rings[i];
                    c++;
                }
            }
        }

        initialized |= ALIPHATICRINGMASK;
    }

    /**
     * Finds the aromatic rings of the molecule and marks their atoms and bonds as aromatic.
     */
    private void findAromatic() {
        // The first element of the returned array is taken as the list of aromatic rings, each as
        // an atom sequence.
        arings = mol.getAromaticAndAliphaticRings(aromatizationMode, true, false, 24, 1000)[0];

        if (arings.length > 0) {
            for (int i = 0; i < arings.length; i++) {
                // Consecutive atoms of a ring are bonded, and the last atom closes back to the
                // first. The closing bond is marked here and the loop marks the rest, so a ring of
                // n atoms marks n atoms and n bonds. Atoms and bonds shared by several rings are
                // simply OR-ed again.
                atoms[arings[i][0]] |= AROMATICMASK;
                bonds[btab.getBondIndex(arings[i][0], arings[i][arings[i].length - 1])] |= AROMATICMASK;
                for (int j = 1; j < arings[i].length; j++) {
                    atoms[arings[i][j]] |= AROMATICMASK;
                    bonds[btab.getBondIndex(arings[i][j], arings[i][j - 1])] |= AROMATICMASK;
                }
            }
        }

        initialized |= AROMATICMASK;
    }

    /**
     * Selects the aromatic rings of the molecule, dropping rings whose atoms are
     * all contained in smaller aromatic rings.
     */
    private void findAromaticRings() {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        if (arings.length == 0) {
            aromaticRings = arings;
        }

        if (arings.length > 0) {
            for (int i = 0; i < arings.length; i++) {
                atoms[arings[i][0]] |= AROMATICMASK;
                bonds[btab.getBondIndex(arings[i][0], arings[i][arings[i].length - 1])] |= AROMATICMASK;
                for (int j = 1; j < arings[i].length; j++) {
                    atoms[arings[i][j]] |= AROMATICMASK;
                    bonds[btab.getBondIndex(arings[i][j], arings[i][j - 1])] |= AROMATICMASK;
                }
            }

            int c = 0;
            boolean[] sssrRings = new boolean[arings.length];
            for (int i = 0; i < arings.length; i++) {
                // This is a zeroed scratch array parallel to arings[i]. A position is set to -1
                // when its atom also occurs in a strictly smaller aromatic ring. Rings of equal
                // size never cover each other.
                int[] ring = new int[arings[i].length];
                for (int j = 0; j < arings.length; j++) {
                    if (arings[i].length > arings[j].length) {
                        for (int k = 0; k < arings[i].length; k++) {
                            for (int m = 0; m < arings[j].length; m++) {
                                if (arings[i][k] == arings[j][m]) {
                                    ring[k] = -1;
                                }
                            }
                        }
                    }
                }

                // A ring is kept if at least one position stays uncovered. Take a 10-membered ring
                // around two fused 6-membered rings: every atom of the 10-ring lies in a 6-ring,
                // so it is dropped. The 6-rings have no smaller ring and are both kept.
                for (int n = 0; n < ring.length; n++) {
                    if (ring[n] != -1) {
                        sssrRings[i] = true;
                        c++;
                        break;
                    }
                }
            }

            // The kept rings are copied in their original order into an array sized by the first
            // pass.
            aromaticRings = new int[c][];

            c = 0;
            for (int i = 0; i < sssrRings.length; i++) {
                if (sssrRings[i]) {
                    aromaticRings[c] = arings[i];
                    c++;
                }
            }

        }

        initialized |= AROMATICRINGMASK;
    }

    /**
     * Finds the rings of the given list that share at least two atoms with another ring of the list.
     *
     * @param r list of rings
     * @return the indices of the fused rings in the given list
     */
    private int[] findFused(final int[][] r) {
        ringConnections = new int[r.length][r.length];

        for (int i = 0; i < r.length; i++) {
            for (int j = 0; j < r[i].length; j++) {
                for (int m = i + 1; m < r.length; m++) {
                    for (int n = 0; n < r[m].length; n++) {
                        // Counting stops at CONNECTION_FUSED, so entries are only 0, 1 or 2, and
                        // the equality test below means "at least two shared atoms". Two rings
                        // sharing an edge reach 2 and both count as fused; spiro rings sharing one
                        // atom stay at 1. Only pairs with m > i are visited, and each hit is
                        // mirrored so the matrix stays symmetric.
                        if (r[i][j] == r[m][n] && ringConnections[i][m] != CONNECTION_FUSED) {
                            ringConnections[i][m]++;
                            ringConnections[m][i]++;
                        }
                    }
                }
            }
        }

        int c = 0;
        // The break counts a ring once, at its first fused partner. The second pass repeats
        // exactly the same test to fill an array of that size, so the two passes must stay
        // identical. The result holds indices into r in ascending order.
        for (int i = 0; i < ringConnections.length; i++) {
            for (int m = 0; m < ringConnections[i].length; m++) {
                if (ringConnections[i][m] == CONNECTION_FUSED) {
                    c++;
                    break;
                }
            }
        }

        int d = 0;
        int[] result = new int[c];
        for (int i = 0; i < ringConnections.length; i++) {
            for (int m = 0; m < ringConnections[i].length; m++) {
                if (ringConnections[i][m] == CONNECTION_FUSED) {
                    result[d] = i;
                    d++;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Finds the fused aliphatic rings of the molecule.
     */
    private void findFusedAliphaticRings() {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        // The fused aliphatic rings are stored as indices into aliphaticRings, not into rings.
        fusedAliphaticRings = findFused(aliphaticRings);

        initialized |= FUSEDALIPHATICRINGMASK;
    }

    /**
     * Finds the fused aromatic rings of the molecule.
     */
    private void findFusedAromaticRings() {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        // The fused aromatic rings are stored as indices into aromaticRings, not into rings.
        fusedAromaticRings = findFused(aromaticRings);

        initialized |= FUSEDAROMATICRINGMASK;
    }

    /**
     * Finds the fused rings of the molecule.
     */
    private void findFusedRings() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        // The fused rings are stored as indices into rings.
        fusedRings = findFused(rings);

        initialized |= FUSEDRINGMASK;
    }

    /**
     * Finds the hetero rings of the molecule.
     */
    private void findHeteroRings() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int[] r = new int[rings.length];

        // for each member of the ring check the element type
        int c = 0;
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                // Atomic number 6 is carbon, and a single non-carbon member makes the whole ring
                // hetero. r is sized for the case where every ring is hetero and is trimmed to c
                // entries below, so heteroRings holds ascending ring indices.
                if (mol.getAtom(rings[i][j]).getAtno() != 6) {
                    r[c] = i;
                    c++;
                    break;
                }
            }
        }
        heteroRings = new int[c];
        System.arraycopy(r, 0, heteroRings, 0, c);

        initialized |= HETERORINGMASK;
    }

    /**
     * Finds the hydrogen atoms of the molecule.
     */
    private void findHydrogens() {
        explicitHydrogenCount = 0;

        for (int i = 0; i < atoms.length; i++) {
            // Atomic number 1 is hydrogen. Only the first bond found for it is flagged, so a
            // hydrogen is treated as having a single bond.
            if (mol.getAtom(i).getAtno() == 1) {
                explicitHydrogenCount++;
                atoms[i] |= HYDROGENMASK;
                for (int j = 0; j < btab.getAtomCount(); j++) {
                    // A return of -1 means atoms i and j are not bonded. Partners are scanned in
                    // index order.
                    if (btab.getBondIndex(i, j) != -1) {
                        bonds[btab.getBondIndex(i, j)] |= HYDROGENMASK;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds the ring connections of the molecule: the number of shared atoms for each pair of rings.
     */
    private void findRingConnections() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        // init table
        ringConnections = new int[rings.length][rings.length];

        // check each node of each ring against each node of the other rings
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                for (int m = i + 1; m < rings.length; m++) {
                    for (int n = 0; n < rings[m].length; n++) {
                        // Entry [i][m] counts the equal atom pairs of rings i and m, which is the
                        // number of atoms they share. The diagonal stays 0, the matrix is
                        // symmetric, and unlike the fused test there is no cap.
                        if (rings[i][j] == rings[m][n]) {
                            ringConnections[i][m]++;
                            ringConnections[m][i]++;
                        }
                    }
                }
            }
        }

        initialized |= RINGCONNECTIONMASK;
    }

    /**
     * Calculates the SSSR of the molecule.
     */
    private void findRings() {
        rings = mol.getSSSR();

        // Mark ring atoms and bonds.
        for (int i = 0; i < rings.length; i++) {
            // Marking works as for aromatic rings, with RINGMASK. The first atom and the closing
            // bond are marked here, and the remaining n - 1 atoms and bonds in the loop. Every
            // consecutive pair must be bonded; otherwise getBondIndex gives -1, which is not a
            // valid index into bonds.
            atoms[rings[i][0]] |= RINGMASK;
            bonds[btab.getBondIndex(rings[i][0], rings[i][rings[i].length - 1])] |= RINGMASK;
            for (int j = 1; j < rings[i].length; j++) {
                atoms[rings[i][j]] |= RINGMASK;
                bonds[btab.getBondIndex(rings[i][j], rings[i][j - 1])] |= RINGMASK;
            }
        }

        initialized |= RINGMASK;
    }

    /**
     * Finds the ring systems of the molecule.
     * The molecule may have more than one separate ring system.
     * Two rings belong to the same ring system if they share atoms,
     * directly or through other rings of the system.
     */
    private void findRingSystems() {
        if ((initialized & RINGCONNECTIONMASK) == 0) {
            findRingConnections();
        }

        // Ring system id of each ring, 0 if not assigned yet.
        int[] systems = new int[rings.length];

        // No rings, no need to search.
        if (rings.length == 0) {
            // With no rings the system array is empty, which ringSystems() reports as null and the
            // size methods as 0.
            ringSystems = new int[0][];
            initialized |= RINGSYSTEMMASK;
            return;
        }

        int c = 0;
        // Rings are grouped into systems by relabelling. Ids start at 1 so that 0 can mean "not
        // yet assigned". Any shared atom joins two rings, so spiro rings that share a single atom
        // fall into the same system even though they are not fused. Example with pairs 0-1, 1-3
        // and 2-3 connected: ring 0 opens id 1, rings 1 and 3 take id 1, ring 2 opens id 2, and
        // the pair 2-3 then meets two different ids and relabels every 2 to 1, giving [1, 1, 1,
        // 1].
        for (int i = 0; i < ringConnections.length; i++) {
            // The first ring of a ring system sets its member, new ring system found.
            if (systems[i] == 0) {
                c++;
                systems[i] = c;
            }

            for (int j = i + 1; j < ringConnections[i].length; j++) {
                // Connected rings, need to check.
                if (ringConnections[i][j] > 0) {
                     // If not assigned, same ring system.
                    if (systems[j] == 0) {
                        systems[j] = systems[i];
                    } else {
                        // Assigned, two systems should be the same system.
                        int   lo = systems[i] < systems[j] ? systems[i] : systems[j];
                        int   hi = systems[i] < systems[j] ? systems[j] : systems[i];
                        // Replacing rings.
                        for (int k = 0; k < systems.length; k++) {
                            // When both rings already have ids, every ring carrying the higher id
                            // takes the lower one. Ids therefore only decrease, and rings once
                            // merged never split again.
                            if (systems[k] == hi) {
                                systems[k] = lo;
                            }
                        }
                    }
                }
            }
        }

        c = 0;
        Set<Integer> uniqueSystems = new HashSet<Integer>();
        for (int i = 0; i < systems.length; i++) {
            // Merges can leave gaps in the ids, for example {1, 3}, so the distinct ids are
            // collected here instead of being taken from c.
            uniqueSystems.add(systems[i]);
        }
        c = uniqueSystems.size();

        // Build array.
        ringSystems = new int[c][];
        int i = 0;

        // The order of the systems follows the set's iteration order, not the order of the ids.
        // Within one system the ring indices are ascending because j runs upward. Each id scans
        // all rings twice: once to size the row and once to fill it.
        for (int ringSystem : uniqueSystems) {
            // Search for rings belonging to this system.
            int ringCounter = 0;
            for (int j = 0; j < systems.length; j++) {
                if (systems[j] == ringSystem) {
                    ringCounter++;
                }
            }
            ringSystems[i] = new int[ringCounter];
            int ringIdx = 0;
            for (int j = 0; j < systems.length; j++) {
                if (systems[j] == ringSystem) {
                    ringSystems[i][ringIdx] = j;
                    ringIdx++;
                }
            }
            i++;
        }
        initialized |= RINGSYSTEMMASK;
    }

    /**
     * Returns the number of aliphatic fused rings in the molecule. A ring is
     * fused if it shares at least two atoms with another aliphatic ring.
     *
     * @return the number of aliphatic fused rings in the molecule
     */
    public int fusedAliphaticRingCount() {
        if ((initialized & FUSEDALIPHATICRINGMASK) == 0) {
            findFusedAliphaticRings();
        }

        return fusedAliphaticRings.length;
    }

    /**
     * Returns the number of fused aliphatic rings of a given size in the molecule.
     *
     * @param size the size of the rings
     * @return the number of fused aliphatic rings of a given size in the molecule
     */
    public int fusedAliphaticRingCount(int size) {
        if ((initialized & FUSEDALIPHATICRINGMASK) == 0) {
            findFusedAliphaticRings();
        }

        int c = 0;
        for (int i = 0; i < fusedAliphaticRings.length; i++) {
            // Size 0 counts every fused ring. Otherwise the length is looked up through the index
            // into aliphaticRings, the list findFused was given.
            if (size == 0 || aliphaticRings[fusedAliphaticRings[i]].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns all fused aliphatic rings in the molecule. Each element of the
     * array contains a ring as a list of atom indices.
     *
     * @return all fused aliphatic rings in the molecule
     */
    public int[][] fusedAliphaticRings() {
        return fusedAliphaticRings(0);
    }

    /**
     * Returns all fused aliphatic rings of a certain size in the molecule. If the size is
     * <code>0</code>, then all fused aliphatic rings will be returned. Each element of
     * the array contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return all fused aliphatic rings of a certain size in the molecule
     */
    public int[][] fusedAliphaticRings(int size) {
        int c = fusedAliphaticRingCount(size);
        if (c == 0) {
            return (int[][]) null;
        }
        int[][] result = new int[c][];

        c = 0;
        for (int i = 0; i < fusedAliphaticRings.length; i++) {
            if (size == 0 || aliphaticRings[fusedAliphaticRings[i]].length == size) {
                result[c] = aliphaticRings[fusedAliphaticRings[i]].clone();
                c++;
            }
        }

        return result;
    }

    /**
     * Returns the number of aromatic fused rings in the molecule. A ring is
     * fused if it shares at least two atoms with another aromatic ring.
     *
     * @return the number of aromatic fused rings in the molecule
     */
    public int fusedAromaticRingCount() {
        if ((initialized & FUSEDAROMATICRINGMASK) == 0) {
            findFusedAromaticRings();
        }

        return fusedAromaticRings.length;
    }

    /**
     * Returns the number of fused aromatic rings of a given size in the molecule.
     *
     * @param size the size of the rings
     * @return the number of fused aromatic rings of a given size in the molecule
     */
    public int fusedAromaticRingCount(int size) {
        if ((initialized & FUSEDAROMATICRINGMASK) == 0) {
            findFusedAromaticRings();
        }

        int c = 0;
        for (int i = 0; i < fusedAromaticRings.length; i++) {
            // Size 0 counts every fused ring. The index refers to aromaticRings.
            if (size == 0 || aromaticRings[fusedAromaticRings[i]].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns all fused aromatic rings in the molecule. Each element of the
     * array contains a ring as a list of atom indices.
     *
     * @return all fused aromatic rings in the molecule
     */
    public int[][] fusedAromaticRings() {
        return fusedAromaticRings(0);
    }

    /**
     * Returns all fused aromatic rings of a certain size in the molecule. If the size is
     * <code>0</code>, then all fused aromatic rings will be returned. Each element of
     * the array contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return all fused aromatic rings of a certain size in the molecule
     */
    public int[][] fusedAromaticRings(int size) {
        int c = fusedAromaticRingCount(size);
        if (c == 0) {
            return (int[][]) null;
        }
        int[][] result = new int[c][];

        c = 0;
        for (int i = 0; i < fusedAromaticRings.length; i++) {
            if (size == 0 || aromaticRings[fusedAromaticRings[i]].length == size) {
                result[c] = aromaticRings[fusedAromaticRings[i]].clone();
                c++;
            }
        }

        return result;
    }

    /**
     * Returns the number of fused rings in the molecule. A ring is fused
     * if it shares at least two atoms with another ring.
     *
     * @return the number of fused rings in the molecule
     */
    public int fusedRingCount() {
        if ((initialized & FUSEDRINGMASK) == 0) {
            findFusedRings();
        }

        return fusedRings.length;
    }

    /**
     * Returns the number of hetero aliphatic rings in the molecule.
     *
     * @return the number of hetero aliphatic rings in the molecule
     */
    public int heteroaliphaticRingCount() {
        return heteroaliphaticRingCount(0);
    }

    /**
     * Returns the number of hetero aliphatic rings of a certain size in the molecule.
     * If the size is <code>0</code>, then all hetero aliphatic rings will be counted.
     *
     * @param size the size of the rings
     * @return the number of hetero aliphatic rings of a certain size in the molecule
     */
    public int heteroaliphaticRingCount(int size) {
        if ((initialized & ALIPHATICRINGMASK) == 0) {
            findAliphaticRings();
        }

        int c = 0;
        for (int i = 0; i < aliphaticRings.length; i++) {
            if (size == 0 || aliphaticRings[i].length == size) {
                for (int j = 0; j < aliphaticRings[i].length; j++) {
                    // The break stops a ring from being counted once per non-carbon atom.
                    if (mol.getAtom(aliphaticRings[i][j]).getAtno() != 6) {
                        c++;
                        break;
                    }
                }
            }
        }

        return c;
    }

    /**
     * Returns the hetero aliphatic rings. Each element of the array contains a ring as a list of atom indices.
     *
     * @return the hetero aliphatic rings
     */
    public int[][] heteroaliphaticRings() {
        return heteroaliphaticRings(0);
    }

    /**
     * Returns the hetero aliphatic rings of a certain size in the molecule.
     * If the size is <code>0</code>, then all hetero aliphatic rings will be returned.
     * Each element of the array contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return the hetero aliphatic rings of a certain size in the molecule
     */
    public int[][] heteroaliphaticRings(int size) {
        int numberOfHeteroAliphaticRings = heteroaliphaticRingCount(size);
        if (numberOfHeteroAliphaticRings == 0) {
            return (int[][]) null;
        }

        int[][] result = new int[numberOfHeteroAliphaticRings][];
        int heteroAliphaticRingCounter = 0;

        for (int i = 0; i < aliphaticRings.length; i++) {
            if (size == 0 || aliphaticRings[i].length == size) {
                for (int j = 0; j < aliphaticRings[i].length; j++) {
                    if (mol.getAtom(aliphaticRings[i][j]).getAtno() != 6) {
                        // This uses the same test as heteroaliphaticRingCount(size), so the array
                        // is filled exactly.
                        result[heteroAliphaticRingCounter] = aliphaticRings[i].clone();
                        heteroAliphaticRingCounter++;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the number of hetero aromatic rings in the molecule.
     *
     * @return the number of hetero aromatic rings in the molecule
     */
    public int heteroaromaticRingCount() {
        return heteroaromaticRingCount(0);
    }

    /**
     * Returns the number of hetero aromatic rings of a certain size in the molecule.
     * If the size is <code>0</code>, then all hetero aromatic rings will be counted.
     *
     * @param size the size of the rings
     * @return the number of hetero aromatic rings of a certain size in the molecule
     */
    public int heteroaromaticRingCount(int size) {
        if ((initialized & AROMATICRINGMASK) == 0) {
            findAromaticRings();
        }

        int c = 0;
        for (int i = 0; i < aromaticRings.length; i++) {
            if (size == 0 || aromaticRings[i].length == size) {
                for (int j = 0; j < aromaticRings[i].length; j++) {
                    if (mol.getAtom(aromaticRings[i][j]).getAtno() != 6) {
                        c++;
                        break;
                    }
                }
            }
        }

        return c;
    }

    /**
     * Returns the hetero aromatic rings. Each element of the array contains
     * a ring as a list of atom indices.
     *
     * @return the hetero aromatic rings
     */
    public int[][] heteroaromaticRings() {
        return heteroaromaticRings(0);
    }

    /**
     * Returns the hetero aromatic rings of a certain size in the molecule.
     * If the size is <code>0</code>, then all hetero aromatic rings will be returned.
     * Each element of the array contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return the hetero aromatic rings of a certain size in the molecule
     */
    public int[][] heteroaromaticRings(int size) {
        int numberOfHeteroAromaticRings = heteroaromaticRingCount(size);
        if (numberOfHeteroAromaticRings == 0) {
            return (int[][]) null;
        }

        int[][] result = new int[numberOfHeteroAromaticRings][];
        int heteroAromaticRingCounter = 0;

        for (int i = 0; i < aromaticRings.length; i++) {
            if (size == 0 || aromaticRings[i].length == size) {
                for (int j = 0; j < aromaticRings[i].length; j++) {
                    if (mol.getAtom(aromaticRings[i][j]).getAtno() != 6) {
                        // This uses the same test as heteroaromaticRingCount(size), so the array
                        // is filled exactly.
                        result[heteroAromaticRingCounter] = aromaticRings[i].clone();
                        heteroAromaticRingCounter++;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the number of hetero rings in the molecule.
     *
     * @return the number of hetero rings in the molecule
     */
    public int heteroRingCount() {
        return heteroRingCount(0);
    }

    /**
     * Returns the number of hetero rings of a certain size in the molecule.
     * If the size is <code>0</code>, then all hetero rings will be counted.
     *
     * @param size the size of the rings
     * @return the number of hetero rings of a certain size in the molecule
     */
    public int heteroRingCount(int size) {
        if ((initialized & HETERORINGMASK) == 0) {
            findHeteroRings();
        }

        int c = 0;
        for (int i = 0; i < heteroRings.length; i++) {
            // Size 0 counts every hetero ring. heteroRings holds indices into rings.
            if (size == 0 || rings[heteroRings[i]].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns all hetero rings in the molecule. Each element of the array
     * contains a ring as a list of atom indices.
     *
     * @return all hetero rings in the molecule
     */
    public int[][] heteroRings() {
        return heteroRings(0);
    }

    /**
     * Returns all hetero rings of a certain size in the molecule. If the size is
     * <code>0</code>, then all hetero rings will be returned. Each element of
     * the array contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return all hetero rings of a certain size in the molecule
     */
    public int[][] heteroRings(int size) {
        if (heteroRingCount(size) == 0) {
            return (int[][]) null;
        }

        int[][] result = new int[heteroRingCount(size)][];
        int j = 0;

        for (int i = 0; i < heteroRings.length; i++) {
            if (size == 0 || rings[heteroRings[i]].length == size) {
                result[j] = rings[heteroRings[i]].clone();
                j++;
            }
        }

        return result;
    }

    /**
     * Returns if an atom is aliphatic.
     *
     * @param a the queried atom
     * @return it the atom is aliphatic
     */
    public boolean isAliphaticAtom(int a) {
        // This is a plain negation, so hydrogens and chain atoms also count as aliphatic.
        return !isAromaticAtom(a);
    }

    /**
     * Returns if an atom is aromatic.
     *
     * @param a the queried atom
     * @return it the atom is aromatic
     */
    public boolean isAromaticAtom(int a) {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        // a must lie within the atom count captured by setMolecule.
        return (atoms[a] & AROMATICMASK) == AROMATICMASK;
    }

    /**
     * Returns if a bond is aliphatic.
     *
     * @param b the queried bond
     * @return it the bond is aliphatic
     */
    public boolean isAliphaticBond(int b) {
        return !isAromaticBond(b);
    }

    /**
     * Returns if a bond is aromatic.
     *
     * @param b the queried bond
     * @return it the bond is aromatic
     */
    public boolean isAromaticBond(int b) {
        if ((initialized & AROMATICMASK) == 0) {
            findAromatic();
        }

        return (bonds[b] & AROMATICMASK) == AROMATICMASK;
    }

    /**
     * Returns if an atom is part of a ring or not.
     *
     * @param a the queried atom
     * @return if an atom is part of a ring or not
     */
    public boolean isChainAtom(int a) {
        // This is a plain negation of the ring flag, so explicit hydrogens are chain atoms here.
        return !isRingAtom(a);
    }

    /**
     * Returns if a bond is part of a ring or not.
     *
     * @param b the queried bond
     * @return if a bond is part of a ring or not
     */
    public boolean isChainBond(int b) {
        return !isRingBond(b);
    }

    /**
     * Returns if an atom is part of a ring or not.
     *
     * @param a the querid atom
     * @return if an atom is part of a ring or not
     */
    public boolean isRingAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        return (atoms[a] & RINGMASK) == RINGMASK;
    }

    /**
     * Returns if a bond is part of a ring or not.
     *
     * @param b the queried bond
     * @return if a bond is part of a ring or not
     */
    public boolean isRingBond(int b) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        return (bonds[b] & RINGMASK) == RINGMASK;
    }

    /**
     * Returns the largest ring in the molecule.
     *
     * @return the largest ring in the molecule
     */
    public int[] largestRing() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if (rings.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < rings.length; i++) {
            // The strict comparison keeps the first of several rings of equal largest size.
            if (s < rings[i].length) {
                s = rings[i].length;
                j = i;
            }
        }

        return rings[j].clone();
    }

    /**
     * Returns the size of the largest ring in the molecule.
     *
     * @return the size of the largest ring in the molecule
     */
    public int largestRingSize() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int s = 0;
        for (int i = 0; i < rings.length; i++) {
            if (s < rings[i].length) {
                s = rings[i].length;
            }
        }

        return s;
    }

    /**
     * Returns the size of the largest ring of an atom. If an atom is not part of any ring,
     * then <code>0</code> is returned.
     *
     * @param a the queried atom
     * @return the size of the largest ring of an atom
     */
    public int largestRingSizeOfAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int s = 0;
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                if (rings[i][j] == a) {
                    // The result stays 0 when the atom lies in no ring.
                    if (s < rings[i].length) {
                        s = rings[i].length;
                    }
                }
            }
        }

        return s;
    }

    /**
     * Returns the largest ring system of the molecule. If there are
     * more than one ring systems with the same lergest size the
     * first one is returned.
     *
     * @return the largest ring system of the molecule
     */
    public int[] largestRingSystem() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        if (ringSystems.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            // A ring system's size is its number of rings, not atoms. The first of equal size is
            // kept.
            if (s < ringSystems[i].length) {
                s = ringSystems[i].length;
                j = i;
            }
        }

        return ringSystems[j].clone();
    }

    /**
     * Returns the size of the largest ring system of the molecule.
     *
     * @return the size of the largest ring system of the molecule
     */
    public int largestRingSystemSize() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        int s = 0;
        for (int i = 0; i < ringSystems.length; i++) {
            if (s < ringSystems[i].length) {
                s = ringSystems[i].length;
            }
        }

        return s;
    }

    /**
     * Returns the number of atoms in the molecule that are part of any ring.
     *
     * @return the number of atoms in the molecule that are part of any ring
     */
    public int ringAtomCount() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;
        for (int i = 0; i < atoms.length; i++) {
            if ((atoms[i] & RINGMASK) == RINGMASK) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns the number of bonds in the molecule that are part of any ring.
     *
     * @return the number of bonds in the molecule that are part of any ring
     */
    public int ringBondCount() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;
        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i] & RINGMASK) == RINGMASK) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns the number of rings of the molecule.
     *
     * @return the number of rings of the molecule
     */
    public int ringCount() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        return rings.length;
    }

    /**
     * Returns the number of rings of a certain size of the molecule.
     *
     * @param size the size of the rings
     * @return the number of rings of a certain size of the molecule
     */
    public int ringCount(int size) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;
        for (int i = 0; i < rings.length; i++) {
            if (rings[i].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns the number of rings that the atom belongs to.
     *
     * @param a the queried atom
     * @return the number of rings that the atom belongs to
     */
    public int ringCountOfAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int c = 0;
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                // The break counts each ring at most once for the atom.
                if (rings[i][j] == a) {
                    c++;
                    break;
                }
            }
        }

        return c;
    }

    /**
     * Returns all rings of the molecule. Each element of the array
     * contains a ring as a list of atom indices.
     *
     * @return all rings of the molecule
     */
    public int[][] rings() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if (rings.length == 0) {
            return (int[][]) null;
        }
        return rings.clone();
    }

    /**
     * Returns all rings of a certain size of the molecule. Each element of the array
     * contains a ring as a list of atom indices.
     *
     * @param size the size of the rings
     * @return all rings of a certain size of the molecule
     */
    public int[][] rings(int size) {
        int c = ringCount(size);
        if (c == 0) {
            return (int[][]) null;
        }
        int[][] result = new int[c][];
        int j = 0;

        for (int i = 0; i < rings.length; i++) {
            if (rings[i].length == size) {
                result[j] = rings[i].clone();
                j++;
            }
        }

        return result;
    }

    /**
     * Returns all ring systems of the molecule. Each element of the array
     * contains a ring system as a list of ring indices.
     *
     * @return all ring systems of the molecule
     */
    public int[][] ringSystems() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        if (ringSystems.length == 0) {
            return (int[][]) null;
        }
        return ringSystems.clone();
    }

    /**
     * Returns all ring systems of a certain size of the molecule. Each element of the array
     * contains a ring system as a list of ring indices.
     *
     * @param size the size of the ring systems
     * @return all ring systems of a certain size of the molecule
     */
    public int[][] ringSystems(int size) {
        int c = ringSystemCount(size);
        if (c == 0) {
            return (int[][]) null;
        }
        int[][] result = new int[c][];
        int j = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            // Size here is the number of rings in the system.
            if (ringSystems[i].length == size) {
                result[j] = ringSystems[i].clone();
                j++;
            }
        }

        return result;
    }

    /**
     * Returns the number of ring systems of the molecule.
     *
     * @return the number of ring systems of the molecule
     */
    public int ringSystemCount() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        return ringSystems.length;
    }

    /**
     * Returns the number of ring systems of a certain size of the molecule.
     *
     * @param size the size of the ring systems
     * @return the number of ring systems of a certain size of the molecule
     */
    public int ringSystemCount(int size) {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        int c = 0;
        for (int i = 0; i < ringSystems.length; i++) {
            if (ringSystems[i].length == size) {
                c++;
            }
        }

        return c;
    }

    /**
     * Returns the smallest ring in the molecule.
     *
     * @return the smallest ring in the molecule
     */
    public int[] smallestRing() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        if (rings.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < rings.length; i++) {
            // s == 0 means "unset". Ring lengths are positive, so the first ring always sets it,
            // and the strict test keeps the first smallest ring.
            if (s == 0 || s > rings[i].length) {
                s = rings[i].length;
                j = i;
            }
        }

        return rings[j];
    }

    /**
     * Returns the size of the smallest ring in the molecule.
     *
     * @return the size of the smallest ring in the molecule
     */
    public int smallestRingSize() {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int s = 0;
        for (int i = 0; i < rings.length; i++) {
            if (s == 0 || s > rings[i].length) {
                s = rings[i].length;
            }
        }

        return s;
    }

    /**
     * Returns the smallest ring system of the molecule.
     *
     * @return the smallest ring system of the molecule
     */
    public int[] smallestRingSystem() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        if (ringSystems.length == 0) {
            return null;
        }

        int s = 0;
        int j = 0;

        for (int i = 0; i < ringSystems.length; i++) {
            if (s == 0 || s > ringSystems[i].length) {
                s = ringSystems[i].length;
                j = i;
            }
        }

        return ringSystems[j];
    }

    /**
     * Returns the size of the smallest ring system of the molecule.
     *
     * @return the size of the smallest ring system of the molecule
     */
    public int smallestRingSystemSize() {
        if ((initialized & RINGSYSTEMMASK) == 0) {
            findRingSystems();
        }

        int s = 0;
        for (int i = 0; i < ringSystems.length; i++) {
            if (s == 0 || s > ringSystems[i].length) {
                s = ringSystems[i].length;
            }
        }

        return s;
    }

    /**
     * Returns the size of the smallest ring of an atom. If the atom does
     * not belong to any ring then 0 is returned.
     *
     * @param a the queries atom
     * @return the size of the smallest ring of an atom
     */
    public int smallestRingSizeOfAtom(int a) {
        if ((initialized & RINGMASK) == 0) {
            findRings();
        }

        int s = 0;
        for (int i = 0; i < rings.length; i++) {
            for (int j = 0; j < rings[i].length; j++) {
                if (rings[i][j] == a) {
                    // The result stays 0 when the atom lies in no ring. s == 0 doubles as "unset".
                    if (s == 0 || s > rings[i].length) {
                        s = rings[i].length;
                    }
                }
            }
        }

        return s;
    }

    // Implementation of Licensable
    public void setLicenseEnvironment(String env){
        licenseEnvironment = env;
    }

    // Implementation of Licensable
    public boolean isLicensed(){
        return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        // This throws LicenseException instead of returning false, which lets setMolecule stop
        // before touching any state. setLicenseEnvironment must be called before setMolecule to
        // affect this check.
        LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", licenseEnvironment);
    }
}
