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

    /** The molecule of a system made by {@link #of}, whose fusion heteroatoms take plain numbers. */
    Molecule molecule;

    void add(int[] ring) {
        rings.add(ring);
    }

    void addFusion(int[] ring1, int[] ring2, int atom1, int atom2) {
        // ArrayList.indexOf on int[] matches by identity, so the arrays passed must be the ones
        // added to rings.
        int r1 = rings.indexOf(ring1);
        int r2 = rings.indexOf(ring2);
        for (int[] f : fusions) {
            // A fusion already recorded, in either ring order, is not added again.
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
                // The arrays are changed in place, so this must run only once: a second call would
                // map indexes that are already mapped.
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
        // Built from m's own SSSR, so localRS uses m's atom indexes and refers to itself.
        localRS = of(m);
        localRS.localRS = localRS;
        // A dictionary match takes precedence over every generated name.
        SimplePart res = Search.cyclic(m, atomIndexMap);
        if (res != null) {
            return res;
        }
        if (localRS.rings.size() == 1) {
            return new Monocycle(m, atomIndexMap);
        }
        // Bridged systems skip the fusion builders and reach the exception below.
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
        res.molecule = m;
        int[][] sssr = m.getSSSR();
        for (int[] ring : sssr) {
            // Cloned so that later index updates do not alter the arrays returned by getSSSR.
            res.add(ring.clone());
        }
        for (int i = 0; i < res.rings.size(); i++) {
            for (int j = i + 1; j < res.rings.size(); j++) {
                int[] common = Util.intersection(res.rings.get(i), res.rings.get(j), 2);
                // More than two shared atoms marks a bridged system; exactly two is a fusion bond.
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
            // Fails if a ring has more than two fusions, or if a ring among several has none; a
            // single ring gives {0}.
            if (f > 2 || f == 0 && n > 1) {
                return null;
            }
            // The start is an end ring with one fusion. If every ring has two fusions (the rings
            // form a cycle), the result is null.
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
                // Skips the ring just come from, so the walk only moves forward.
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
        int len = ring.length;
        // Example: fusions at bonds 0 and 3 of a six-membered ring give floorMod(0 - 3, 6) = 3 =
        // 6/2, so the rings are straight. An odd-sized ring is never straight.
        return len % 2 == 0 && Math.floorMod(bond(ring, f1) - bond(ring, f2), len) == len / 2;
    }

    /** The position j of the ring bond (ring[j], ring[j+1]) between the two atoms, -1 if none. */
    static int bond(int[] ring, int[] atoms) {
        for (int j = 0; j < ring.length; j++) {
            int a = ring[j];
            // The modulo wraps round to the bond from the last atom back to the first.
            int b = ring[(j + 1) % ring.length];
            if (a == atoms[0] && b == atoms[1] || a == atoms[1] && b == atoms[0]) {
                return j;
            }
        }
        return -1;
    }

    /** The number of rings holding the atom a, or the bond a-b if b is not -1. */
    int ringCount(int a, int b) {
        int res = 0;
        for (int[] ring : rings) {
            int i = Util.indexOf(a, ring);
            int len = ring.length;
            // With b given, only rings where b is next to a count.
            if (i != -1 && (b == -1 || ring[(i + 1) % len] == b || ring[(i + len - 1) % len] == b)) {
                res++;
            }
        }
        return res;
    }

    /**
     * The numberings of the rings fused in that order, laid out in their permitted orientation, and
     * of that orientation turned over about either axis and about both: four numberings, of
     * which the callers choose.
     */
    int[][] linearFusedNumberings(int[] ringOrder, int atomCount) {
        // Only the first ring of the order is passed on.
        return FusedNumberingGenerator.mirrorNumberings(this, ringOrder[0], atomCount);
    }

    /**
     * Numbers the periphery of the system from the atom at position start of the ring, going in
     * direction dir along the ring (+1 or -1, modulo the ring size), and on along the bonds that
     * only one ring holds (P-25.3.3): each atom that is not a fusion atom takes the next
     * number, a fusion carbon atom the number before it with the next letter (4a, 4b), a fusion
     * heteroatom a number of its own. Interior atoms then take the lowest locant of a numbered
     * neighbour with the next superscript (3a¹), layer by layer inward.
     */
    void fusedNumbering(int ring, int start, int dir, int[] numbering) {
        int[] r = getRing(ring);
        IntVector periphery = new IntVector();
        // start and start + dir may fall outside the ring; floorMod wraps them round.
        int prev = r[Math.floorMod(start, r.length)];
        int atom = r[Math.floorMod(start + dir, r.length)];
        periphery.add(prev);
        // The walk ends on returning to a listed atom, or when no next peripheral atom exists.
        while (atom != -1 && !periphery.contains(atom)) {
            periphery.add(atom);
            int next = nextPeripheral(prev, atom);
            prev = atom;
            atom = next;
        }
        int number = 0;
        int letter = 0;
        for (int i = 0; i < periphery.size(); i++) {
            int a = periphery.get(i);
            // A fusion carbon repeats the previous number with the next letter, as in 4, 4a, 4b,
            // 5. The letter resets at the next numbered atom.
            if (ringCount(a, -1) > 1 && molecule.getAtom(a).getAtno() == 6) {
                numbering[a] = Util.locant(number, 0, (char) ('a' + letter++), 0);
            } else {
                numbering[a] = ++number;
                letter = 0;
            }
        }
        IntVector interior = new IntVector();
        for (int[] ri : rings) {
            for (int a : ri) {
                if (!periphery.contains(a) && !interior.contains(a)) {
                    interior.add(a);
                }
            }
        }
        // Each pass numbers the interior atoms that have a numbered neighbour, so atoms numbered
        // in the same pass are not used until the next pass. A pass that numbers nothing ends the
        // loop and leaves the remaining atoms unset.
        while (!interior.isEmpty()) {
            int[] locants = new int[interior.size()];
            for (int i = 0; i < locants.length; i++) {
                for (int[] ri : rings) {
                    int k = Util.indexOf(interior.get(i), ri);
                    for (int d = -1; k != -1 && d <= 1; d += 2) {
                        int b = ri[Math.floorMod(k + d, ri.length)];
                        int l = Util.locant(Util.getNumber(numbering[b]), 0, Util.getLetter(numbering[b]),
                                Util.getSuperscript(numbering[b]) + 1);
                        // The lowest candidate among the numbered neighbours wins.
                        if (!interior.contains(b) && (locants[i] == 0 || Util.setComparison(new int[] {l}, new int[] {locants[i]}) < 0)) {
                            locants[i] = l;
                        }
                    }
                }
            }
            int size = interior.size();
            // Removing from the end keeps the indexes of the earlier entries valid.
            for (int i = locants.length; --i >= 0;) {
                if (locants[i] != 0) {
                    numbering[interior.remove(i)] = locants[i];
                }
            }
            if (interior.size() == size) {
                break;
            }
        }
    }

    /** The atom after atom on the periphery coming from prev, -1 if there is none. */
    private int nextPeripheral(int prev, int atom) {
        for (int[] ring : rings) {
            int i = Util.indexOf(atom, ring);
            for (int d = -1; i != -1 && d <= 1; d += 2) {
                int b = ring[Math.floorMod(i + d, ring.length)];
                // A bond that only one ring holds lies on the periphery.
                if (b != prev && ringCount(atom, b) == 1) {
                    return b;
                }
            }
        }
        return -1;
    }

    /**
     * As {@link #fusedNumbering}, from the first atom that follows a fusion atom going from position
     * start in direction dir along the ring: in a ring with one fusion bond, the atom next to it on
     * that side (triphenylene: 1 after 12b).
     */
    void fusedNumberingFromNextFusionNeighbourAtom(int ring, int start, int dir, int[] numbering) {
        int[] r = getRing(ring);
        int i = start;
        for (int k = 0; k < r.length; k++, i += dir) {
            // Stops at an atom held by one ring that follows a fusion atom. If there is none, i
            // wraps back to start's position.
            if (ringCount(r[Math.floorMod(i, r.length)], -1) == 1 && ringCount(r[Math.floorMod(i - dir, r.length)], -1) > 1) {
                break;
            }
        }
        fusedNumbering(ring, i, dir, numbering);
    }
}
