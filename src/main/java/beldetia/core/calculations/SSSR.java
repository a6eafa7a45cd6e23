package beldetia.core.calculations;

import beldetia.struc.Smolecule;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * The Smallest Set of Smallest Rings of a molecule, and the Canonical Set of Smallest Rings
 * (the SSSR with the further smallest rings that fused ring systems hold). The rings are found
 * by {@link SSSRCalculator} on the first query and then kept, in the forms the molecule hands
 * out: atom and bond indexes per ring, bond sets, rings per atom and smallest ring sizes.
 * Bond sets packed into longs store bond b in word b/64 at bit 63-b%64.
 */
public class SSSR {

    private final Smolecule molecule;

    /** SSSR rings as packed bond sets, null until computed. */
    private long[][] sssrRings;

    /** The extra rings of the CSSR as packed bond sets, null until computed. */
    private long[][] cssrExtraRings;

    private int[][] sssr;
    private int[][] cssr;

    public SSSR(Smolecule m) {
        molecule = m;
    }

    /**
     * Creates the ring set of a molecule whose graph is the same as that of the other's, taking
     * over the rings the other has found.
     */
    public SSSR(Smolecule m, SSSR other) {
        molecule = m;
        // The packed ring arrays are shared, not copied. The atom lists are built again for this
        // molecule on the first query.
        sssrRings = other.sssrRings;
        cssrExtraRings = other.cssrExtraRings;
    }

    private long[][] rings() {
        if (sssrRings == null) {
            sssrRings = SSSRCalculator.getSSSRRings(molecule);
        }
        return sssrRings;
    }

    private long[][] cssrRings() {
        long[][] r = rings();
        if (cssrExtraRings == null) {
            // With fewer than two SSSR rings, no extra rings are searched for. The empty array
            // marks them as computed, so the check is not repeated.
            cssrExtraRings = r.length < 2 ? new long[0][] : SSSRCalculator.generateCSSRfromSSSR(molecule, r);
        }
        // A new array is built on each call with the SSSR rings first, so CSSR ring i is SSSR ring
        // i for i below getSSSRCount().
        long[][] all = new long[r.length + cssrExtraRings.length][];
        System.arraycopy(r, 0, all, 0, r.length);
        System.arraycopy(cssrExtraRings, 0, all, r.length, cssrExtraRings.length);
        return all;
    }

    /**
     * @return the number of rings in the SSSR
     */
    public int getSSSRCount() {
        return rings().length;
    }

    /**
     * @return the atom indexes of each SSSR ring, in the order they follow each other in the ring
     */
    public int[][] getSSSR() {
        if (sssr == null) {
            sssr = SSSRCalculator.fillRingAtoms(molecule, rings());
        }
        return sssr;
    }

    /**
     * @return the atom indexes of each CSSR ring, in ring order
     */
    public int[][] getCSSR() {
        if (cssr == null) {
            cssr = SSSRCalculator.fillRingAtoms(molecule, cssrRings());
        }
        return cssr;
    }

    /**
     * @return the bond indexes of each SSSR ring, in ring order
     */
    public int[][] getSSSRBonds() {
        int[][] atoms = getSSSR();
        int[][] bonds = new int[atoms.length][];
        for (int i = 0; i < atoms.length; i++) {
            int[] r = atoms[i];
            bonds[i] = new int[r.length];
            for (int k = 0; k < r.length; k++) {
                // (k + 1) % length closes the ring. For the ring {0, 1, 2} the bonds are 0-1, 1-2
                // and 2-0.
                bonds[i][k] = molecule.getBondIndex(r[k], r[(k + 1) % r.length]);
            }
        }
        // This is computed on each call and not kept.
        return bonds;
    }

    /**
     * @return the bond indexes of each SSSR ring as a bit set
     */
    public BitSet[] getSSSRBondsAsBitSet() {
        long[][] r = rings();
        BitSet[] sets = new BitSet[r.length];
        for (int i = 0; i < r.length; i++) {
            sets[i] = toBitSet(r[i]);
        }
        return sets;
    }

    /**
     * @return for each atom the indexes of the SSSR rings that hold it (empty if none)
     */
    public int[][] getSSSRForAtoms() {
        return ringsForAtoms(getSSSR());
    }

    /**
     * @return for each atom the indexes of the CSSR rings that hold it (empty if none)
     */
    public int[][] getCSSRForAtoms() {
        return ringsForAtoms(getCSSR());
    }

    private int[][] ringsForAtoms(int[][] rings) {
        int ac = molecule.getAtomCount();
        // First pass: count the rings of each atom so that the result rows can be sized exactly.
        int[] count = new int[ac];
        for (int[] r : rings) {
            for (int a : r) {
                count[a]++;
            }
        }
        int[][] result = new int[ac][];
        for (int a = 0; a < ac; a++) {
            result[a] = new int[count[a]];
            // The counts are reset so that they serve as fill positions in the second pass.
            count[a] = 0;
        }
        // The rings are visited in order, so each atom's ring indexes come out ascending.
        for (int i = 0; i < rings.length; i++) {
            for (int a : rings[i]) {
                result[a][count[a]++] = i;
            }
        }
        return result;
    }

    /**
     * @return the indexes of the bonds that are in any SSSR ring
     */
    public BitSet getBondBitSet() {
        return toBitSet(getBondSet());
    }

    /**
     * @return the bonds that are in any SSSR ring, packed into longs (bond b is bit 63-b%64 of
     *         word b/64)
     */
    public long[] getBondSet() {
        // There is always one more word than whole 64-bond blocks, so 64 bonds take 2 words. Each
        // packed ring must have at least this many words.
        long[] set = new long[molecule.getBondCount() / 64 + 1];
        for (long[] r : rings()) {
            for (int i = 0; i < set.length; i++) {
                set[i] |= r[i];
            }
        }
        return set;
    }

    /**
     * @return for each atom the size of the smallest SSSR ring that holds it, 0 if none
     */
    public int[] getSmallestRingSizeForAtoms() {
        int[] size = new int[molecule.getAtomCount()];
        for (int[] r : getSSSR()) {
            for (int a : r) {
                // A size of 0 means no ring holds the atom yet.
                if (size[a] == 0 || r.length < size[a]) {
                    size[a] = r.length;
                }
            }
        }
        return size;
    }

    private static BitSet toBitSet(long[] packed) {
        BitSet s = new BitSet();
        for (int w = 0; w < packed.length; w++) {
            for (int bit = 0; bit < 64; bit++) {
                // Bond 0 is the highest bit of word 0. Bond 65 is word 1, bit 62.
                if ((packed[w] & (1L << (63 - bit))) != 0) {
                    s.set(w * 64 + bit);
                }
            }
        }
        return s;
    }

    /**
     * Appends the rings found so far to the list; {@link #restoreCache} reads them back.
     */
    public void saveCache(List<Object> list) {
        // The order must match restoreCache. Null entries are stored as they are and mean "not
        // computed yet".
        list.add(sssrRings);
        list.add(cssrExtraRings);
    }

    /**
     * Reads back the rings that {@link #saveCache} wrote.
     */
    public void restoreCache(Iterator<Object> it) {
        sssrRings = (long[][]) it.next();
        cssrExtraRings = (long[][]) it.next();
        // The atom lists were derived from the replaced rings, so they are rebuilt on the next
        // query.
        sssr = null;
        cssr = null;
    }
}
