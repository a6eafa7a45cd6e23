package com.beldetia.search.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Breadth-first search over the atoms of a molecule graph.
 */
public class MolBreadthFirstSearch {

    private final MoleculeGraph graph;
    /**
     * Holds the distances of the last run only; each run clears it.
     */
    private final Map<MolAtom, Integer> distance = new HashMap<MolAtom, Integer>();

    public MolBreadthFirstSearch(MoleculeGraph graph) {
        this.graph = graph;
    }

    /**
     * Searches from one atom until the other is reached (or all atoms of the graph reachable
     * from it are visited).
     *
     * @param from the start atom
     * @param to the atom looked for
     * @return whether it was reached
     */
    public boolean run(MolAtom from, MolAtom to) {
        distance.clear();
        ArrayDeque<MolAtom> queue = new ArrayDeque<MolAtom>();
        distance.put(from, 0);
        queue.add(from);
        // Stops as soon as the target is reached, so atoms farther away than it may have no
        // distance recorded.
        while (!queue.isEmpty() && !distance.containsKey(to)) {
            MolAtom a = queue.poll();
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom b = a.getBond(k).getOtherAtom(a);
                // Only atoms of the graph are followed; bonds leading out of it are skipped. The
                // start atom itself is not checked.
                if (graph.contains(b) && !distance.containsKey(b)) {
                    distance.put(b, distance.get(a) + 1);
                    queue.add(b);
                }
            }
        }
        // True at once, with distance 0, when from and to are the same atom.
        return distance.containsKey(to);
    }

    /**
     * @param atom an atom
     * @return its number of bonds from the start atom, empty if the last search did not reach it
     */
    public Optional<Integer> getDistance(MolAtom atom) {
        return Optional.ofNullable(distance.get(atom));
    }
}
