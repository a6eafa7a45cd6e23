package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

class GraphUtil {
    /**
     * Number of search steps taken so far.
     */
    int steps = 0;
    final int maxSteps;

    /**
     * Creates a utility whose search stops after maxSteps steps once
     * a result has been found.
     */
    public GraphUtil(int maxSteps) {
        // Search stops after maxSteps only once a result exists, so at least one bridge is always
        // searched for in full.
        this.maxSteps = maxSteps;
    }

    /**
     * Returns all longest walks in a graph from a border set.
     *
     * @param g the graph
     * @param border a set of border atoms
     * @param excluded exclude the additional marked nodes
     * @return the walks from border to border
     */
    public int[][] longestBridges(MoleculeGraph g, BitSet border, BitSet excluded) {
        ArrayList<int[]> res = new ArrayList<int[]>();
        for (int i = border.nextSetBit(0); i >= 0; i = border.nextSetBit(i+1)) {
            findLongestBridges(g, border, excluded, i, new BitSet(), new IntVector(), res);
        }
        return res.toArray(new int[0][]);
    }

    private void findLongestBridges(MoleculeGraph g, BitSet border, BitSet excluded,
            int cur, BitSet visited, IntVector path, List<int[]> res) {
        steps++;
        // The step count is shared across all start atoms and is never reset, so the limit holds
        // for the whole object's lifetime.
        if (steps > maxSteps && res.size() > 0) {
            return;
        }
        path.add(cur);
        visited.set(cur);
        int[] neighbours = g.getCtab()[cur];
        for (int i = 0; i < neighbours.length; i++) {
            int n = neighbours[i];
            if (!visited.get(n)) {
                // Reaching a border atom ends a walk, and the search does not go past it.
                if (border.get(n)) {
                    path.add(n);
                    addLongest(path.toArray(), res);
                    path.removeLast();
                } else if (excluded == null || !excluded.get(n)) {
                    findLongestBridges(g, border, excluded, n, visited, path, res);
                }
            }
        }
        // rollback state
        visited.clear(cur);
        path.removeLast();
    }

    /**
     * Adds the bridge to the list of the longest bridges.
     *
     * @param bridge the walk to add
     * @param bridges the list of the longest bridges
     */
    static void addLongest(int[] bridge, List<int[]> bridges) {
        if (!bridges.isEmpty()) {
            int currentLongest = bridges.get(0).length;
            // Only walks of the maximum length are kept, and ties are collected together.
            if (bridge.length < currentLongest) {
                return;
            }
            if (bridge.length > currentLongest) {
                // as bridge.length > currentLongest we want to replace
                // all previously found bridges with this one
                bridges.clear();
            } // else there is at least one bridge with the same length
        }
        bridges.add(bridge);
    }
}
