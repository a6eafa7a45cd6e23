package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A ring system: SSSR rings sharing bonds (ortho- or peri-fused), or bridged when two rings share
 * more than two atoms. The rings and fusions hold atom indexes of the molecule the system was
 * found in, until {@link #updateIndexes} turns them into those of its submolecule. In a ring tree
 * the system knows the systems it shares a spiro atom with.
 */
class RingSystem {

    /** The rings, each as atom indexes in ring order. */
    final ArrayList<int[]> rings = new ArrayList<>();

    /** Fusions: the indexes of the two rings and of the two shared atoms. */
    private final ArrayList<int[]> fusions = new ArrayList<>();

    /** Two rings share more than a bond: a bridged system. */
    boolean notFused;

    /** The ring systems of the tree this one shares a spiro atom with, and those atoms. */
    final IntVector connections = new IntVector();
    final IntVector spiroAtoms = new IntVector();

    /** The same system in the atom indexes of the molecule made by {@link #create}. */
    RingSystem localRS;

    void add(int[] ring) {
        rings.add(ring);
    }

    void addFusion(int[] ring1, int[] ring2, int atom1, int atom2) {
        int r1 = rings.indexOf(ring1);
        int r2 = rings.indexOf(ring2);
        for (int[] f : fusions) {
            if (f[0] == r2 && f[1] == r1 || f[0] == r1 && f[1] == r2) {
                return;
            }
        }
        fusions.add(new int[] {r1, r2, atom1, atom2});
    }

    /** The submolecule of the rings of the system. */
    SubmoleculeBuilder computeMolecule(Molecule m) {
        SubmoleculeBuilder res = new SubmoleculeBuilder(m);
        computeMolecule(res);
        return res;
    }

    void computeMolecule(SubmoleculeBuilder builder) {
        for (int[] ring : rings) {
            builder.addRing(ring);
        }
    }

    /** Turns the atom indexes into those of the submolecule of the builder. */
    void updateIndexes(SubmoleculeBuilder builder) {
        for (int[] ring : rings) {
            for (int i = 0; i < ring.length; i++) {
                ring[i] = builder.getNewIndex(ring[i]);
            }
        }
        for (int[] f : fusions) {
            f[2] = builder.getNewIndex(f[2]);
            f[3] = builder.getNewIndex(f[3]);
        }
        for (int i = 0; i < spiroAtoms.size(); i++) {
            spiroAtoms.set(i, builder.getNewIndex(spiroAtoms.get(i)));
        }
    }

    /**
     * The part naming the ring system m: a monocycle, a ring system of the dictionary, a special
     * fused hydrocarbon, a benzo heterocycle or a fused system of two components.
     */
    SimplePart create(Molecule m, int[] atomIndexMap) {
        localRS = of(m);
        localRS.localRS = localRS;
        SimplePart res = Search.cyclic(m, atomIndexMap);
        if (res != null) {
            return res;
        }
        if (localRS.rings.size() == 1) {
            return new Monocycle(m, atomIndexMap);
        }
        if (!localRS.notFused) {
            res = SpecialFusedRingSystem.create(m, atomIndexMap, localRS);
            if (res == null) {
                res = BenzoHeterocycle.create(m, atomIndexMap);
            }
            if (res == null) {
                res = GeneralFusedRingSystem.create(m, atomIndexMap, localRS);
            }
        }
        if (res == null) {
            throw new S2NRuntimeException.UnsupportedStructureException(localRS.notFused
                    ? "bridged ring systems are not named" : "this fused ring system is not named");
        }
        return res;
    }

    /** The ring system of all the SSSR rings of m. */
    private static RingSystem of(Molecule m) {
        RingSystem res = new RingSystem();
        int[][] sssr = m.getSSSR();
        for (int[] ring : sssr) {
            res.add(ring.clone());
        }
        for (int i = 0; i < res.rings.size(); i++) {
            for (int j = i + 1; j < res.rings.size(); j++) {
                int[] common = Util.intersection(res.rings.get(i), res.rings.get(j), 2);
                if (common[0] > 2) {
                    res.notFused = true;
                } else if (common[0] == 2) {
                    res.addFusion(res.rings.get(i), res.rings.get(j), common[1], common[2]);
                }
            }
        }
        return res;
    }

    int[][] getRings() {
        return rings.toArray(new int[0][]);
    }

    int[] getRing(int r) {
        return rings.get(r);
    }

    /** The ring of a monocyclic system. */
    int[] getRing() {
        return rings.get(0);
    }

    int getRingSize() {
        return rings.get(0).length;
    }

    /** The two atoms shared by the rings, null if they are not fused. */
    int[] getFusion(int r1, int r2) {
        for (int[] f : fusions) {
            if (f[0] == r1 && f[1] == r2 || f[0] == r2 && f[1] == r1) {
                return new int[] {f[2], f[3]};
            }
        }
        return null;
    }

    /** The fusions of the ring: for each, the other ring and the two shared atoms. */
    int[][] getFusions(int r) {
        ArrayList<int[]> res = new ArrayList<>();
        for (int[] f : fusions) {
            if (f[0] == r) {
                res.add(new int[] {f[1], f[2], f[3]});
            } else if (f[1] == r) {
                res.add(new int[] {f[0], f[2], f[3]});
            }
        }
        return res.toArray(new int[0][]);
    }

    /**
     * The rings in the order they are fused one after the other, if each ring is fused to at
     * most two others and the system is a chain of rings; null otherwise.
     */
    int[] getLinearFusedRings() {
        int n = rings.size();
        int start = -1;
        for (int r = 0; r < n; r++) {
            int f = getFusions(r).length;
            if (f > 2 || f == 0 && n > 1) {
                return null;
            }
            if (f <= 1 && start == -1) {
                start = r;
            }
        }
        if (start == -1) {
            return null;
        }
        int[] res = new int[n];
        res[0] = start;
        for (int i = 1; i < n; i++) {
            int next = -1;
            for (int[] f : getFusions(res[i - 1])) {
                if (i < 2 || f[0] != res[i - 2]) {
                    next = f[0];
                }
            }
            if (next == -1) {
                return null;
            }
            res[i] = next;
        }
        return res;
    }

    /**
     * True if the three rings fused in a row are fused linearly: the two fusion bonds of the middle
     * ring are opposite, with the same number of atoms between them on both sides.
     */
    boolean straight(int r1, int r2, int r3) {
        int[] ring = getRing(r2);
        int[] f1 = getFusion(r1, r2);
        int[] f2 = getFusion(r2, r3);
        if (f1 == null || f2 == null) {
            return false;
        }
        int a = Util.indexOf(f1[0], ring);
        int b = Util.indexOf(f2[0], ring);
        int len = ring.length;
        int d = Math.abs(a - b);
        d = Math.min(d, len - d);
        return len % 2 == 0 && d >= len / 2 - 1;
    }

    /** The numbering of linearly fused systems (tetracene, heptalene) is not worked out here. */
    int[][] linearFusedNumberings(int[] ringOrder, int atomCount) {
        throw new S2NRuntimeException.UnsupportedStructureException("numbering of this fused ring system");
    }

    void fusedNumbering(int ring, int start, int dir, int[] numbering) {
        throw new S2NRuntimeException.UnsupportedStructureException("numbering of this fused ring system");
    }

    void fusedNumberingFromNextFusionNeighbourAtom(int ring, int start, int dir, int[] numbering) {
        throw new S2NRuntimeException.UnsupportedStructureException("numbering of this fused ring system");
    }
}
