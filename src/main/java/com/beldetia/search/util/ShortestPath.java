package com.beldetia.search.util;

import java.util.Arrays;

/**
 * All-pairs shortest paths of a graph given by its connection table (a breadth-first search from
 * each node).
 */
public class ShortestPath {

    private final int[][] distance;
    private final int[][] predecessor;

    /**
     * @param ctab the neighbours of each node
     */
    public ShortestPath(int[][] ctab) {
        int n = ctab.length;
        distance = new int[n][n];
        predecessor = new int[n][n];
        // One queue serves every source. A node is marked when queued, so it enters at most once
        // and n slots suffice.
        int[] queue = new int[n];
        for (int s = 0; s < n; s++) {
            int[] d = distance[s];
            int[] p = predecessor[s];
            Arrays.fill(d, -1);
            Arrays.fill(p, -1);
            d[s] = 0;
            int head = 0;
            int tail = 0;
            queue[tail++] = s;
            while (head < tail) {
                int a = queue[head++];
                // Neighbour indexes must lie in 0 to n-1.
                for (int b : ctab[a]) {
                    if (d[b] < 0) {
                        d[b] = d[a] + 1;
                        p[b] = a;
                        queue[tail++] = b;
                    }
                }
            }
        }
    }

    /** @return the number of edges between each pair of nodes, -1 if not connected */
    public int[][] getDistanceMatrix() {
        // The internal arrays are returned, not copies. Example: on the path 0-1-2, distance[0][2]
        // is 2 and predecessor[0][2] is 1.
        return distance;
    }

    /**
     * @return for each pair (i, j) the node before j on a shortest path from i, -1 for i itself
     *         and for nodes not connected to i
     */
    public int[][] getPredecessorMatrix() {
        return predecessor;
    }
}
