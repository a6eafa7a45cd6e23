/*
 * Finds the smallest ring through one atom that uses only bonds of a given type, by breadth-first
 * search over the molecule's connection table. Each reached atom keeps the path from the start
 * atom to it. When the search meets an atom already reached by a path that shares only the start
 * atom with the current one, the two paths form a ring. intersect and union test and join such
 * paths, and the atom variant maps the ring's indices back to atoms.
 */
package beldetia.core.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Does atom ring search only on a specific bond type.
 * 
 */
public class RingSearch {

    /**
     * Returns the shortest ring of the given atom with bonds of type type.
     */
    public static List<Integer> getSmallestRingWithBondType(MolAtom startAtom, int type, int maxLength) {
        MoleculeGraph parentMol = startAtom.getParent();
        if (parentMol == null) {
            return Collections.emptyList();
        }
        int[][] ctab = parentMol.getCtab();
        int startIndex = parentMol.indexOf(startAtom);
        int N = parentMol.getAtomCount();
        // path[i] lists atom indices from the start atom to atom i and stays empty until atom i is
        // first reached.
        ArrayList<LinkedList<Integer>> path = new ArrayList<LinkedList<Integer>>();
        for (int i = 0; i < N; i++) {
            path.add(new LinkedList<Integer>());
        }
        Queue<Integer> queue = new LinkedList<Integer>();
        int[] parent = new int[N];
        for (int i = 0; i < N; i++) {
            parent[i] = -1;
        }
        boolean[] reached = new boolean[N];
        int[] dist = new int[N];
        queue.add(startIndex);
        reached[startIndex] = true;
        dist[startIndex] = 0;
        int exitDist = -1;
        // The depth limit is half the maximum ring size rounded up: maxLength 5 or 6 both give 3.
        // Atoms at that depth are reached but never expanded.
        int maxStep = (maxLength + 1) / 2;
        List<Integer> result = null;
        while (!queue.isEmpty()) {
            int current = queue.poll().intValue();
            int currentDist = dist[current];
            // exitDist starts at -1, so it matches no depth until a ring is found; after that,
            // atoms at the ring's depth are not expanded.
            if ((currentDist == exitDist) || (currentDist == maxStep)) {
                break;
            }
            for (int i = 0; i < parentMol.getAtom(current).getBondCount(); i++) {
                int next = ctab[current][i];
                MolBond bond = parentMol.getAtom(current).getBondTo(parentMol.getAtom(next));
                // Skips the way back to the parent atom and any bond of another type; a neighbour
                // with no bond object is still followed.
                if ((next == parent[current]) || ((bond != null) && (bond.getType() != type))) {
                    continue;
                }
                if (!reached[next]) {
                    queue.add(next);
                    reached[next] = true;
                    dist[next] = currentDist + 1;
                }
                if (path.get(next).isEmpty()) {
                    path.get(next).addAll(path.get(current));
                    if (current == startIndex) {
                        path.get(next).add(current);
                    }
                    path.get(next).add(next);
                    parent[next] = current;
                } else {
                    List<Integer> intersection = intersect(path.get(current), path.get(next));
                    // Paths that share only the start atom close a ring. In a six-membered ring,
                    // [s,a2,b2] and [s,a1,b1,c] give s,a2,b2,a1,b1,c, listed branch by branch
                    // rather than in order round the ring.
                    if ((intersection.size() == 1) && (intersection.get(0).intValue() == startIndex)) {
                        // Ring found.
                        List<Integer> ring = union(path.get(current), path.get(next));
                        if ((result == null) || (ring.size() < result.size())) {
                            result = ring;
                            exitDist = currentDist + 1;
                        }
                    }
                }
            }
        }
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    public static List<MolAtom> getSmallestRingAtomsWithBondType(MolAtom startAtom, int type, int maxLength) {
        MoleculeGraph parentMol = startAtom.getParent();
        List<Integer> ring = getSmallestRingWithBondType(startAtom, type, maxLength);
        List<MolAtom> smallestRing = new LinkedList<MolAtom>();
        if ((ring == null) || (parentMol == null)) {
            return smallestRing;
        }

        for (int i : ring) {
            smallestRing.add(parentMol.getAtom(i));
        }
        return smallestRing;
    }

    /**
     * Returns the list of elements that are in both of a and
     * b.
     */
    public static List<Integer> intersect(List<Integer> a, List<Integer> b) {
        // Adds one entry per equal pair, so a value repeated in both lists appears more than once.
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i : a) {
            for (int j : b) {
                if (i == j) {
                    result.add(j);
                }
            }
        }
        return result;
    }

    /**
     * Returns the list of elements that are either in a or
     * b or both.
     */
    public static List<Integer> union(List<Integer> a, List<Integer> b) {
        List<Integer> result = new LinkedList<Integer>();
        result.addAll(a);
        for (int i : b) {
            if (!result.contains(i)) {
                result.add(i);
            }
        }
        return result;
    }

}
