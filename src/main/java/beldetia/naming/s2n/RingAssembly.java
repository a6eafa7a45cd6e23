package beldetia.naming.s2n;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Two identical rings joined by a single bond (P-28): 1,1'-biphenyl, 2,2'-bipyridine,
 * 1,1'-bi(cyclohexane). The atoms of the second ring take primed locants.
 */
class RingAssembly extends SimplePart {

    private final SimplePart part1;
    private final SimplePart part2;
    /** The number of atoms of the first ring, which come first in the molecule. */
    private final int size1;

    /**
     * The assembly of two rings bonded by root (of the first) and start (of the second), both
     * atoms of the molecule.
     */
    static RingAssembly create(SimplePart p1, SimplePart p2, MolAtom root, MolAtom start) {
        SubmoleculeBuilder builder = new SubmoleculeBuilder(SubmoleculeBuilder.globalMolecule());
        addRing(p1, builder);
        // Read between the two addRing calls: the first ring takes indexes 0..size1-1, the second
        // size1..n-1. recognize and junction depend on this split.
        int size1 = builder.getMolecule().getAtomCount();
        addRing(p2, builder);
        // The joining bond is added only after both rings are complete.
        builder.addBond(SubmoleculeBuilder.originalAtom(root), SubmoleculeBuilder.originalAtom(start));
        return new RingAssembly(builder.getMolecule(), builder.atomIndexMap.toArray(), p1, p2, size1);
    }

    private static void addRing(SimplePart p, SubmoleculeBuilder builder) {
        Molecule m = p.originalMolecule;
        for (int i = 0; i < m.getAtomCount(); i++) {
            builder.add(SubmoleculeBuilder.originalAtom(m.getAtom(i)));
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            builder.addBond(SubmoleculeBuilder.originalAtom(m.getBond(i).getAtom1()),
                    SubmoleculeBuilder.originalAtom(m.getBond(i).getAtom2()));
        }
    }

    private RingAssembly(Molecule m, int[] atomIndexMap, SimplePart p1, SimplePart p2, int size1) {
        super(m, atomIndexMap);
        this.part1 = p1;
        this.part2 = p2;
        this.size1 = size1;
    }

    /** The atom of the molecule joined to the other ring, in the ring of the given range. */
    private int junction(int from, int to) {
        for (int i = from; i < to; i++) {
            MolAtom a = originalMolecule.getAtom(i);
            for (int j = a.getBondCount(); --j >= 0;) {
                int k = originalMolecule.indexOf(a.getLigand(j));
                // The first atom with a ligand outside the range is the junction; if none is
                // found, the first atom of the range is returned.
                if (k < from || k >= to) {
                    return i;
                }
            }
        }
        return from;
    }

    /**
     * Numberings of the rings (their parts' own, else from their senior heteroatoms or any atom),
     * the one ring unprimed and the other primed, giving the junction the lowest locants possible.
     */
    @Override
    int[][][] recognize() {
        int n = originalMolecule.getAtomCount();
        ArrayList<int[]> first = partNumberings(part1, 0, size1);
        ArrayList<int[]> second = partNumberings(part2, size1, n);
        int j1 = junction(0, size1);
        int j2 = junction(size1, n);
        ArrayList<int[][]> res = new ArrayList<>();
        // Each pair of ring numberings gives two candidates: the second ring primed, or the first
        // ring primed.
        for (int[] a : first) {
            for (int[] b : second) {
                int[] numbering = new int[n];
                // Assumes each numbering of the first ring has at least size1 entries.
                System.arraycopy(a, 0, numbering, 0, size1);
                for (int i = size1; i < n; i++) {
                    numbering[i] = Util.locant(b[i - size1], 1);
                }
                res.add(new int[][] {null, numbering});
                int[] swapped = new int[n];
                for (int i = 0; i < size1; i++) {
                    swapped[i] = Util.locant(a[i], 1);
                }
                System.arraycopy(b, 0, swapped, size1, n - size1);
                res.add(new int[][] {null, swapped});
            }
        }
        ArrayList<int[][]> best = new ArrayList<>();
        for (int[][] r : res) {
            // Candidates are compared only on the locants of the two junction atoms. Ties are all
            // kept, so later rules can still choose among them.
            int diff = best.isEmpty() ? -1 : Util.setComparison(new int[] {r[1][j1], r[1][j2]},
                    new int[] {best.get(0)[1][j1], best.get(0)[1][j2]});
            if (diff < 0) {
                best.clear();
            }
            if (diff <= 0) {
                best.add(r);
            }
        }
        // Every candidate tied for the lowest junction locants is returned.
        return best.toArray(new int[0][][]);
    }

    /**
     * The numberings that the part gives its atoms (from to to, in the part's order), as a fused
     * ring system of the dictionary numbers itself; a ring that leaves its numbering open is
     * numbered as a ring.
     */
    private ArrayList<int[]> partNumberings(SimplePart p, int from, int to) {
        ArrayList<int[]> res = new ArrayList<>();
        for (int[][] r : p.recognize()) {
            if (r[1] != null) {
                res.add(r[1]);
            }
        }
        // Falls back only when the part gives no numbering at all.
        return res.isEmpty() ? ringNumberings(from, to) : res;
    }

    /** The numberings of a ring (atoms from to to, in ring order): from its senior heteroatoms, or any atom. */
    private ArrayList<int[]> ringNumberings(int from, int to) {
        int len = to - from;
        int bestSeniority = 0;
        for (int i = from; i < to; i++) {
            bestSeniority = Math.max(bestSeniority, Chem.seniority(originalMolecule.getAtom(i).getAtno()));
        }
        ArrayList<int[]> res = new ArrayList<>();
        for (int i = from; i < to; i++) {
            int atno = originalMolecule.getAtom(i).getAtno();
            // Only atoms of the highest seniority start a numbering; carbon is skipped when a more
            // senior element is present. Example: benzene, all carbon, gives 6 starts × 2
            // directions = 12 numberings.
            if (atno == 6 && bestSeniority > Chem.seniority(6) || Chem.seniority(atno) != bestSeniority) {
                continue;
            }
            res.add(Util.leftRingNumbering(i - from, len));
            res.add(Util.rightRingNumbering(i - from, len));
        }
        return res;
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        int n = originalMolecule.getAtomCount();
        StringBuffer res = new StringBuffer();
        int[] junctions = {numbering[junction(0, size1)], numbering[junction(size1, n)]};
        // Sorted so the lower locant is cited first, as in 2,2'-bi.
        java.util.Arrays.sort(junctions);
        res.append(Util.locant(junctions[0])).append(',').append(Util.locant(junctions[1])).append("-bi");
        if (part1.isBenzene()) {
            res.append("phenyl");
        } else {
            // The rings are identical, so the name comes from part1 alone; names starting with
            // "cyclo" are parenthesized, as in bi(cyclohexane).
            String name = part1.nameDescriptor(null, null, saturatedBase, false);
            res.append(name.startsWith("cyclo") ? Util.parenthesize(name) : name);
        }
        return res.toString();
    }

    @Override
    boolean ignoreHeteroAtoms() {
        return true;
    }

    @Override
    boolean printBondsAsSuffixes() {
        return false;
    }

    @Override
    boolean printBondStereochemistry() {
        return false;
    }

    @Override
    boolean hasSaturatedBase() {
        return SaturationAnalyser.isSaturated(originalMolecule);
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    boolean replaced(Part p) {
        return p == part1 || p == part2;
    }
}
