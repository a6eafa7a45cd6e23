/*
 * Finds a maximum common edge substructure by exhaustive branch and bound. setMolecules must be
 * called before find, which fills the arrays that search, connected and bondMapping share. search
 * visits query atoms in breadth-first order, tries each free compatible target atom and then
 * leaves the atom out, and keeps the mapping with the most matched bonds. Bonds are then mapped
 * from the atom mapping, and small fragments may be dropped.
 */
package com.beldetia.search.mcs;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maximum common (edge) substructure of two molecules: the mapping of query atoms on target atoms
 * that has the most query bonds matched by target bonds. A branch and bound search over the query
 * atoms (each mapped on a compatible target atom or left out) keeps the best mapping; it stops
 * at a time limit with the best found so far.
 */
public class MaxCommonSubstructure {

    /**
     * Wall-clock budget for one find call; once it passes, search unwinds and the best mapping
     * found so far is returned.
     */
    private static final long TIME_LIMIT_MILLIS = 5000;

    private final McsSearchOptions options;
    private Molecule query;
    private Molecule target;

    private MolAtom[] qa;
    private MolAtom[] ta;
    private int[][] qNbr;
    private int[][] tNbr;
    private int[] order;
    private int[] bondsFrom;
    /**
     * map[q] is the target atom index of query atom q, or -1; used marks target atoms already
     * taken, so the mapping stays one-to-one.
     */
    private int[] map;
    private boolean[] used;
    private int[] best;
    private int bestScore;
    private long deadline;

    private MaxCommonSubstructure(McsSearchOptions options) {
        this.options = options;
    }

    public static MaxCommonSubstructure newInstance() {
        return new MaxCommonSubstructure(new McsSearchOptions.Builder().build());
    }

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) {
        return new MaxCommonSubstructure(options);
    }

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
    }

    /** @return the common substructure found */
    public McsSearchResult find() {
        qa = query.getAtomArray();
        ta = target.getAtomArray();
        qNbr = query.getCtab();
        tNbr = target.getCtab();
        order = bfsOrder();
        int[] pos = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            pos[order[i]] = i;
        }
        // bondsFrom[i] counts the query bonds whose later end in the order sits at position i or
        // after; for a chain 0-1-2 in that order it is 2, 2, 1, and 0 at the end.
        bondsFrom = new int[order.length + 1];
        for (int i = order.length - 1; i >= 0; i--) {
            bondsFrom[i] = bondsFrom[i + 1];
            for (int o : qNbr[order[i]]) {
                if (pos[o] < i) {
                    bondsFrom[i]++;
                }
            }
        }
        map = new int[qa.length];
        used = new boolean[ta.length];
        Arrays.fill(map, -1);
        // bestScore starts at -1 so that the first complete mapping is kept, even an empty one
        // with score 0.
        best = map.clone();
        bestScore = -1;
        deadline = System.currentTimeMillis() + TIME_LIMIT_MILLIS;
        search(0, 0);
        int[] atoms = best;
        int[] bonds = bondMapping(atoms);
        // In connected mode the result is already one piece, so fragments are pruned only
        // otherwise; the bond mapping is recomputed because atoms were unmapped.
        if (!options.connectedMode && options.minFragmentSize > 1) {
            dropSmallFragments(atoms, bonds);
            bonds = bondMapping(atoms);
        }
        return new McsSearchResult(query, atoms, bonds);
    }

    /**
     * Breadth-first order, component by component, so that within a component each atom after the
     * first has an earlier neighbour and can gain bonds when it is mapped.
     */
    private int[] bfsOrder() {
        List<Integer> ord = new ArrayList<Integer>();
        boolean[] in = new boolean[qa.length];
        for (int s = 0; s < qa.length; s++) {
            if (in[s]) {
                continue;
            }
            int head = ord.size();
            ord.add(s);
            in[s] = true;
            while (head < ord.size()) {
                for (int b : qNbr[ord.get(head++)]) {
                    if (!in[b]) {
                        in[b] = true;
                        ord.add(b);
                    }
                }
            }
        }
        int[] r = new int[ord.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = ord.get(i);
        }
        return r;
    }

    /** Query bonds to atoms from position k on in the order: the most that can still be gained. */
    private int remainingBonds(int k) {
        return k < order.length ? bondsFrom[k] : 0;
    }

    private void search(int k, int score) {
        if (System.currentTimeMillis() > deadline) {
            return;
        }
        if (k == order.length) {
            if (score > bestScore && (!options.connectedMode || connected())) {
                bestScore = score;
                best = map.clone();
            }
            return;
        }
        // Bound: even if every remaining bond were matched, the score could not exceed the best,
        // so the branch is cut; with bestScore 2 and score 0 at k=1 of the chain above, 0+2<=2
        // prunes.
        if (score + remainingBonds(k) <= bestScore) {
            return;
        }
        int q = order[k];
        for (int t = 0; t < ta.length; t++) {
            if (!used[t] && atomsMatch(qa[q], ta[t])) {
                // Only neighbours mapped earlier count, so each bond is scored once, when its
                // later end is mapped, just as bondsFrom counts it.
                int gain = 0;
                for (int o : qNbr[q]) {
                    if (map[o] >= 0) {
                        MolBond tb = ta[t].getBondTo(ta[map[o]]);
                        if (tb != null && bondsMatch(qa[q].getBondTo(qa[o]), tb)) {
                            gain++;
                        }
                    }
                }
                map[q] = t;
                used[t] = true;
                search(k + 1, score + gain);
                used[t] = false;
                map[q] = -1;
            }
        }
        // The branch where this query atom stays unmapped, needed because the best mapping may
        // leave some atoms out.
        search(k + 1, score);
    }

    /** Whether the mapped query atoms, joined by matched bonds, form one piece. */
    private boolean connected() {
        // Unmapped atoms are skipped; an empty mapping counts as connected.
        int[] comp = components(map);
        int c = -1;
        for (int i = 0; i < comp.length; i++) {
            if (map[i] >= 0) {
                if (c >= 0 && comp[i] != c) {
                    return false;
                }
                c = comp[i];
            }
        }
        return true;
    }

    /** Component index of each mapped query atom over the matched bonds. */
    private int[] components(int[] m) {
        int[] comp = new int[qa.length];
        Arrays.fill(comp, -1);
        int c = 0;
        for (int s = 0; s < qa.length; s++) {
            if (m[s] < 0 || comp[s] >= 0) {
                continue;
            }
            List<Integer> stack = new ArrayList<Integer>();
            stack.add(s);
            comp[s] = c;
            while (!stack.isEmpty()) {
                int a = stack.remove(stack.size() - 1);
                for (int o : qNbr[a]) {
                    // Two mapped neighbours join a component when their target atoms are bonded;
                    // bond types are not compared here.
                    if (m[o] >= 0 && comp[o] < 0 && ta[m[a]].getBondTo(ta[m[o]]) != null) {
                        comp[o] = c;
                        stack.add(o);
                    }
                }
            }
            c++;
        }
        return comp;
    }

    private void dropSmallFragments(int[] atoms, int[] bonds) {
        int[] comp = components(atoms);
        int[] size = new int[qa.length + 1];
        for (int i = 0; i < comp.length; i++) {
            if (comp[i] >= 0) {
                size[comp[i]]++;
            }
        }
        for (int i = 0; i < comp.length; i++) {
            if (comp[i] >= 0 && size[comp[i]] < options.minFragmentSize) {
                atoms[i] = -1;
            }
        }
    }

    /**
     * For each query bond, the index of the target bond between the images of its ends, or -1 if
     * an end is unmapped, no such bond exists or the types differ.
     */
    private int[] bondMapping(int[] atoms) {
        int[] r = new int[query.getBondCount()];
        for (int b = 0; b < r.length; b++) {
            MolBond qb = query.getBond(b);
            int a1 = atoms[query.indexOf(qb.getAtom1())];
            int a2 = atoms[query.indexOf(qb.getAtom2())];
            MolBond tb = a1 >= 0 && a2 >= 0 ? ta[a1].getBondTo(ta[a2]) : null;
            r[b] = tb != null && bondsMatch(qb, tb) ? target.indexOf(tb) : -1;
        }
        return r;
    }

    private boolean atomsMatch(MolAtom a, MolAtom b) {
        if (options.atomTypeMatching && a.getAtno() != b.getAtno()) {
            return false;
        }
        // List query atoms, with atomic numbers at or above MolAtom.LIST, need an identical list
        // on the target side in exact mode.
        if (options.exactQueryAtomMatching && a.getAtno() >= MolAtom.LIST
                && !Arrays.equals(a.getList(), b.getList())) {
            return false;
        }
        return (!options.chargeMatching || a.getCharge() == b.getCharge())
                && (!options.isotopeMatching || a.getMassno() == b.getMassno())
                && (!options.radicalMatching || a.getRadical() == b.getRadical())
                && (!options.atomMapMatching || a.getAtomMap() == b.getAtomMap());
    }

    private boolean bondsMatch(MolBond a, MolBond b) {
        return !options.bondTypeMatching || a.getType() == b.getType();
    }
}
