package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Brings together ring systems connected by spiro atoms.  Tasks such as
 * determining the base rings, nomenclator, etc. will operate on these
 * "ring trees" instead of ring systems.
 */
abstract class RingSystemRecognizer {
    /* Recursive state */
    static final int VISIT_STARTED = 1; /* ring system is being visited */
    static final int VISIT_DONE = 2;    /* ring system and its neighbours visited */


    /**
     * Separates a molecule into ring trees.  Molecules with no rings will
     * produce no ring trees.
     */
    static Part[] separateRingsSystems(Molecule m) {
        int[][] sssr = m.getSSSR();
        // Fusion bookkeeping may alter the ring arrays, so each row is copied and the molecule's
        // cached SSSR is left untouched.
        sssr = clone(sssr);  // do not modify molecule's cached SSSR

        // Find all ring systems
        boolean visited[] = new boolean[sssr.length];
        ArrayList<RingSystem> ringSystems = new ArrayList<>();
        // Every ring index is tried as a start; rings already reached from an earlier start return
        // at once, so each ring system is created exactly once, by its lowest-numbered ring.
        for (int i = 0; i < sssr.length; i++) {
            findRingSystem(i, sssr, visited, ringSystems, null);
        }
        RingSystem[] ringSystemArray =
                ringSystems.toArray(new RingSystem[ringSystems.size()]);

        // Find all ring trees
        int[] visit = new int[ringSystems.size()];
        ArrayList<RingTree> ringTrees = new ArrayList<>();
        // Same pattern one level up: each unvisited ring system starts a new ring tree, and
        // systems reached through spiro atoms join the tree of the system that reached them.
        for (int i = 0; i < ringSystems.size(); i++) {
            findRingTree(i, ringSystemArray, visit, ringTrees, null);
        }

        // Produce output
        Part[] res = new Part[ringTrees.size()];
        int n = 0;
        for (RingTree ringTree : ringTrees) {
            res[n++] = ringTree.getPart(m);
        }
        return res;
    }

    private static int[][] clone(int[][] array) {
        int[][] res = new int[array.length][];
        int i = array.length;
        while (--i >= 0) {
            res[i] = array[i].clone();
        }
        return res;
    }


    /** Fills up <code>ringSystems</code> with all SSSR ring systems of the
        graph. <code>visited</code> has to be zeroed prior to the first call.
        It is used to protect rings from getting visited twice (stack overflow)
        and from making it to two different ring systems (duplication).
        Initially, <code>rs</code> has to be <tt>null</tt>. */
    static void findRingSystem(int n, int[][] sssr, boolean[] visited,
                               ArrayList<RingSystem> ringSystems,
                               RingSystem rs)
    {
        if (visited[n]) {
            return;
        }
        visited[n] = true;

        if (rs == null) {
            rs = new RingSystem();
            ringSystems.add(rs);
        }
        rs.add(sssr[n]);

        for (int i = 0; i < sssr.length; i++) {
            if (i == n) {
                continue;
            }
            // The limit of 2 means at most two shared atoms are returned; the count in element 0
            // still shows whether more than two are shared.
            int[] intersection = Util.intersection(sssr[n], sssr[i], 2);
            final int len = intersection[0];
            if (len >= 2) {  // at least one bond is shared; ring is fused
                // Recursion comes before recording the fusion, so the neighbour is already in this
                // system when the fusion is added; an already visited neighbour returns at once,
                // but the fusion is still recorded from this side.
                findRingSystem(i, sssr, visited, ringSystems, rs);
                // Sharing more than two atoms means a bridged rather than ortho-fused pair; the
                // system is marked instead of recording a fusion bond.
                if (len > 2 ) {
                    rs.notFused = true;
                } else {
                    rs.addFusion(sssr[n], sssr[i],
                                 intersection[1], intersection[2]);
                }
            }
        }
    }


    /**
     * Assigns all ring systems possible to ring trees. <code>visited</code>
     * must be zeroed prior to the first call (see the VISIT_* constants).
     * The initial value of <code>tree</code> must be <tt>null</tt>.
     */
    static void findRingTree(int n, RingSystem[] ringSystems, int[] visited,
                             ArrayList<RingTree> ringTrees, RingTree tree)
    {
        // Both STARTED and DONE stop re-entry, so a cycle of spiro connections cannot recurse
        // forever.
        if (visited[n] >= VISIT_STARTED) {
            return;
        }
        visited[n] = VISIT_STARTED;
        RingSystem rs = ringSystems[n];

        if (tree == null) {
            ringTrees.add(tree = new RingTree(ringSystems.length));
        }
        tree.add(rs);
        for (int i = 0; i < ringSystems.length; i++) {
            // Systems marked DONE have already recorded their connections to this one, so they are
            // skipped; systems still STARTED are not skipped, so the back edge to a caller is
            // still recorded, and addConnection drops the duplicate.
            if (i == n || visited[i] == VISIT_DONE) {
                continue;
            }
            int spiroAtom = intersection(rs, ringSystems[i]);
            if (spiroAtom >= 0) {  // they are connected
                findRingTree(i, ringSystems, visited, ringTrees, tree);
                // The connection is added after the recursive call, so both systems are already in
                // this tree when indexOf looks them up.
                tree.addConnection(rs, ringSystems[i], spiroAtom);
            }
        }
        visited[n] = VISIT_DONE;
    }


    static class RingTree {
        /** Sized by the constructor to the total number of ring systems,
            the largest number this tree may hold. */
        RingSystem[] ringSystems;

        RingTree(int capacity) {
            this.ringSystems = new RingSystem[capacity];
        }

        int size = 0;

        /** True as long as every ring system added consists of a single ring. */
        boolean purelyMonocyclic = true;

        /** Holds all spiro atoms that are shared by 3 or more ring systems. */
        IntVector threeRingSpiroAtoms = new IntVector();

        /**
         * The array is sized to the total number of ring systems, so size can never pass its
         * length.
         */
        void add(RingSystem rs) {
            ringSystems[size++] = rs;
            if (rs.rings.size() > 1) {
                purelyMonocyclic = false;
            }
        }

        /**
         * Records a connection between two rings. This is a no-op if
         * the rings are already connected.
         */
        void addConnection(RingSystem rs1, RingSystem rs2, int spiroAtom) {
            final int r1 = Util.indexOf(rs1, ringSystems);
            final int r2 = Util.indexOf(rs2, ringSystems);

            // Connections are stored on both systems, so checking one side is enough to detect a
            // duplicate.
            if (rs1.connections.indexOf(r2) != -1) {
                return;
            }

            // Determine whether spiroAtom occurs in >=3 ring systems.
            if (threeRingSpiroAtoms.indexOf(spiroAtom) == -1
                    && rs1.spiroAtoms.indexOf(spiroAtom) != -1)
            {
                threeRingSpiroAtoms.add(spiroAtom);
            }

            rs1.connections.add(r2);
            rs1.spiroAtoms.add(spiroAtom);
            rs2.connections.add(r1);
            rs2.spiroAtoms.add(spiroAtom);
        }

        /** Constructs the corresponding <tt>Part</tt>.  If this ring
            tree consists of a single ring system, perform the
            necessary computations on it.  Otherwise, add ring systems one by
            one to the submolecule, fill up the appropriate information
            after all additions, and finally create the part. */
        Part getPart(Molecule m) {
            // A single system builds its own submolecule; several systems share one builder so
            // that spiro atoms are mapped only once.
            if (size == 1) {
                RingSystem rs = ringSystems[0];
                SubmoleculeBuilder builder = rs.computeMolecule(m);
                rs.updateIndexes(builder);
                return rs.create(builder.getMolecule(),
                                 builder.atomIndexMap.toArray());
            }
            SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
            for (int i = size; --i >= 0; ) {
                ringSystems[i].computeMolecule(builder);
            }
            // Indexes are updated only after every system has been added, because a later addition
            // can affect the builder's mapping.
            for (int i = size; --i >= 0; ) {
                ringSystems[i].updateIndexes(builder);
            }
            // Spiro atoms are stored as original-molecule indices and are converted to submolecule
            // indices here.
            for (int i = threeRingSpiroAtoms.size(); --i >= 0; ) {
                threeRingSpiroAtoms.set(i, builder.getNewIndex(
                        threeRingSpiroAtoms.get(i)));
            }

            return SpiroNamer.createPart(this, builder.getMolecule());
        }
    }


    /**
     * Returns the first spiro atom found for an intersection between
     * ring systems <code>r1</code> and <code>r2</code>, or -1 if these
     * ring systems do not intersect. */
    private static int intersection(RingSystem r1, RingSystem r2) {
        for (int i = 0; i < r1.rings.size(); i++) {
            for (int j = 0; j < r2.rings.size(); j++) {
                int[] res =
                        Util.intersection(r1.rings.get(i), r2.rings.get(j), 1);
                // Because the limit is 1, at most one shared atom is reported, and it comes from
                // the first ring pair in list order that shares an atom.
                if (res[0] != 0) {
                    return res[1];  // the index of the spiro atom
                }
            }
        }
        return -1;
    }
}
