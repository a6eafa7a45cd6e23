package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Chemical hashed fingerprint of a molecule: every linear path of at most the given number of
 * bonds (atoms by element and aromaticity, bonds by type) and every ring (by size and
 * aromaticity) switches on a fixed number of bits chosen by the hash of its pattern. A
 * substructure's patterns are patterns of the structure too, so the query's bits are a subset of
 * the bits of each target that contains it (screening). Hydrogens and the charges and isotopes
 * are left out, so that explicit and implicit hydrogens and the default charge and isotope
 * matching keep this property.
 */
public class ScreenMol {

    private final int lengthBytes;
    private final int prim;
    private Molecule mol;
    private int[][] aliphaticRings = new int[0][];
    private int[][] aromaticRings = new int[0][];
    private boolean queryMode;

    /**
     * @param lengthBytes the fingerprint length in bytes
     */
    public ScreenMol(int lengthBytes) {
        // The fingerprint is kept at lengthBytes bytes; only its first prim bits are ever set.
        this.lengthBytes = lengthBytes;
        // The hash range is the largest prime not above the bit count. For example, 64 bytes give
        // 512 bits and prim 509, so bits 509 to 511 stay off. The length must be at least one
        // byte, or prim stays 0 and setBits divides by zero.
        int p = lengthBytes * 8;
        while (p > 2 && !isPrime(p)) {
            p--;
        }
        prim = p;
    }

    private static boolean isPrime(int p) {
        for (int d = 2; d * d <= p; d++) {
            if (p % d == 0) {
                return false;
            }
        }
        // Without this test the loop alone would call 0 and 1 prime.
        return p > 1;
    }

    /**
     * @return the number of bit positions the patterns are hashed on: the largest prime not
     *         above the bit length
     */
    public int retPrim() {
        return prim;
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        // Rings belong to the previous molecule, so they are dropped here; setRings must come
        // after setMol.
        aliphaticRings = new int[0][];
        aromaticRings = new int[0][];
    }

    /**
     * @param aliphatic the aliphatic rings (atom indexes)
     * @param aromatic the aromatic rings (atom indexes)
     */
    public void setRings(int[][] aliphatic, int[][] aromatic) {
        aliphaticRings = aliphatic == null ? new int[0][] : aliphatic;
        aromaticRings = aromatic == null ? new int[0][] : aromatic;
    }

    /**
     * In query mode, paths through query atoms and bonds (lists, any atoms, query bond types)
     * give no bits, as a target matching them may have other patterns there.
     */
    void setQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * @param pathLength the largest number of bonds in a path pattern
     * @param bitCount the number of bits a pattern switches on
     * @return the fingerprint, most significant bit first in each byte
     */
    public byte[] getFingerprint(int pathLength, int bitCount) {
        byte[] fp = new byte[lengthBytes];
        int n = mol.getAtomCount();
        // onPath keeps each path simple, with no atom twice, so a walk around a ring ends instead
        // of looping.
        boolean[] onPath = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (usable(mol.getAtom(i))) {
                onPath[i] = true;
                // The walk also sets the bits of the single atom as a path of zero bonds.
                walk(fp, i, symbol(mol.getAtom(i)), null, onPath, pathLength, bitCount);
                onPath[i] = false;
            }
        }
        addRings(fp, aliphaticRings, "R", bitCount);
        addRings(fp, aromaticRings, "r", bitCount);
        return fp;
    }

    private void walk(byte[] fp, int a, String fwd, String rev, boolean[] onPath, int left,
            int bitCount) {
        // A single atom reads the same from both ends, so at the start the reverse string is the
        // forward one.
        String r = rev == null ? fwd : rev;
        // each path is seen from both ends; the smaller string names it
        setBits(fp, fwd.compareTo(r) <= 0 ? fwd : r, bitCount);
        if (left == 0) {
            return;
        }
        MolAtom atom = mol.getAtom(a);
        for (int k = 0; k < atom.getBondCount(); k++) {
            MolBond b = atom.getBond(k);
            MolAtom o = b.getOtherAtom(atom);
            int j = mol.indexOf(o);
            // The path ends at a neighbour that is not found, is already on the path, or is not
            // usable (a hydrogen, or a query atom in query mode).
            String bs = j < 0 || onPath[j] || !usable(o) ? null : bondSymbol(b.getType(), atom, o);
            if (bs == null) {
                continue;
            }
            String as = symbol(o);
            onPath[j] = true;
            // fwd grows at the end and rev at the front, so rev is always the path read backwards.
            // For example, "C-C=O" has the reverse "O=C-C".
            walk(fp, j, fwd + bs + as, as + bs + r, onPath, left - 1, bitCount);
            onPath[j] = false;
        }
    }

    /**
     * The symbol of a bond type: "-", "=", "#", ":". A query bond type becomes the bond it must be
     * between its atoms (single or aromatic: aromatic between aromatic atoms, else single); in
     * query mode a query bond that may stand for several bonds there gives no symbol (null).
     */
    private String bondSymbol(int type, MolAtom a1, MolAtom a2) {
        boolean aromatic = isAromatic(a1) && isAromatic(a2);
        switch (type) {
            case MolBond.SINGLE: return "-";
            case MolBond.DOUBLE: return "=";
            case MolBond.TRIPLE: return "#";
            case MolBond.AROMATIC: return ":";
            case MolBond.SINGLE_OR_AROMATIC: return aromatic ? (queryMode ? null : ":") : "-";
            case MolBond.DOUBLE_OR_AROMATIC: return aromatic ? (queryMode ? null : ":") : "=";
            // Outside query mode any other query bond still gives a symbol, so target-side query
            // bonds set bits.
            default: return queryMode ? null : "~";
        }
    }

    private static boolean isAromatic(MolAtom a) {
        // An atom counts as aromatic if it is marked aromatic as a query atom or has any aromatic
        // bond.
        boolean aromatic = a.getQueryAromaticity() == MolAtom.AROMATIC;
        for (int k = 0; k < a.getBondCount(); k++) {
            aromatic |= a.getBond(k).getType() == MolBond.AROMATIC;
        }
        return aromatic;
    }

    private boolean usable(MolAtom a) {
        int z = a.getAtno();
        // Read as (element above hydrogen) or (query atom outside query mode). Hydrogens and
        // atomic numbers of 0 or below never give bits.
        return z > 1 && z < MolAtom.LIST || !queryMode && z >= MolAtom.LIST;
    }

    private static String symbol(MolAtom a) {
        boolean aromatic = isAromatic(a);
        // Query atoms have no element symbol, so they are named by "?" and their atomic number.
        String s = a.getAtno() < MolAtom.LIST ? MolAtom.symbolOf(a.getAtno()) : "?" + a.getAtno();
        return aromatic ? s.toLowerCase() : s;
    }

    private void addRings(byte[] fp, int[][] rings, String kind, int bitCount) {
        for (int[] ring : rings) {
            boolean query = false;
            for (int a : ring) {
                MolAtom atom = mol.getAtom(a);
                query |= !usable(atom);
                // Only in query mode are the ring bonds checked for query bond types. Any bond to
                // another atom of the ring counts here, chords included.
                for (int k = 0; queryMode && k < atom.getBondCount(); k++) {
                    MolBond b = atom.getBond(k);
                    int t = b.getType();
                    int j = mol.indexOf(b.getOtherAtom(atom));
                    boolean inRing = false;
                    for (int c : ring) {
                        inRing |= c == j;
                    }
                    query |= inRing && t != MolBond.SINGLE && t != MolBond.DOUBLE
                            && t != MolBond.TRIPLE && t != MolBond.AROMATIC;
                }
            }
            if (!query) {
                // The ring pattern is its kind and size: "r6" for an aromatic six-ring, "R5" for
                // an aliphatic five-ring.
                setBits(fp, kind + ring.length, bitCount);
            }
        }
    }

    /** Switches on bitCount bits drawn from a generator seeded by the pattern's hash. */
    private void setBits(byte[] fp, String pattern, int bitCount) {
        // The same pattern always gives the same bits, which screening relies on: query and target
        // must agree. Bits drawn twice coincide, so a pattern may set fewer than bitCount bits.
        long h = pattern.hashCode() * 0x9E3779B97F4A7C15L;
        for (int i = 0; i < bitCount; i++) {
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 32;
            // floorMod keeps the position within 0 to prim-1 even when h is negative.
            int bit = (int) Math.floorMod(h, (long) prim);
            // Bit 0 is the top bit of byte 0. For example, bit 10 is byte 1 with mask 0x20.
            fp[bit >> 3] |= (byte) (0x80 >>> (bit & 7));
        }
    }

    /**
     * Generates the fingerprint of a molecule.
     *
     * @param mol the molecule
     * @param lengthBytes the fingerprint length in bytes
     * @param pathLength the largest number of bonds in a path pattern
     * @param bitCount the number of bits a pattern switches on
     * @param ringSizeLimit the largest ring size taken as a ring pattern, -1 for 18
     * @param aromatize whether the patterns are taken from a generally aromatized copy
     * @return the fingerprint
     */
    public static byte[] fingerprint(Molecule mol, int lengthBytes, int pathLength, int bitCount,
            int ringSizeLimit, boolean aromatize) {
        return fingerprint(mol, lengthBytes, pathLength, bitCount, ringSizeLimit, aromatize, false);
    }

    static byte[] fingerprint(Molecule mol, int lengthBytes, int pathLength, int bitCount,
            int ringSizeLimit, boolean aromatize, boolean queryMode) {
        Molecule m = mol;
        if (aromatize) {
            // The copy keeps the caller's molecule unaromatized.
            m = mol.cloneMolecule();
            m.aromatize(Molecule.AROM_GENERAL);
        }
        ScreenMol scr = new ScreenMol(lengthBytes);
        scr.setMol(m);
        scr.setQueryMode(queryMode);
        // Rings are taken up to the size limit, 18 by default. Element 0 holds the aromatic rings
        // and element 1 the aliphatic ones, as the setRings call takes them.
        int[][][] rings = m.getAromaticAndAliphaticRings(Molecule.AROM_GENERAL, false, true,
                ringSizeLimit < 0 ? 18 : ringSizeLimit, 1000);
        scr.setRings(rings[1], rings[0]);
        byte[] fp = scr.getFingerprint(pathLength, bitCount);
        return Arrays.copyOf(fp, lengthBytes);
    }
}
