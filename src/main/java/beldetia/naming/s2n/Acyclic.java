package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Substitutive naming of an acyclic structure (P-44.3, P-61 ... P-66): finds its characteristic
 * groups, chooses the principal chain, and builds the chain part with its branches, groups and
 * ethers as substituents, recursively.
 * <p>
 * The atoms are classified as groups (of the {@link GroupDictionary}, or single atoms: halogens,
 * =O, -OH, -SH, amines, imines), ether atoms (-O-, -S- between two parts), and the skeleton the
 * chains are made of: the carbon atoms, with those of the groups that hold their carbon (COOH,
 * CHO, CN); without carbon, the atoms of the most senior parent hydride element.
 */
class Acyclic {

    /**
     * OTHER is 0, the default of a new int array, so atoms not yet classified count as OTHER.
     */
    private static final int OTHER = 0;
    private static final int SKELETON = 1;
    private static final int GROUP = 2;
    private static final int ETHER = 3;

    /** The molecule to name, or that the branch is cut from. */
    final Molecule m;
    /** The atom bearing the free valence: the start of a branch or a radical of the molecule. */
    MolAtom radical;
    /** The bond to the parent of a branch (possibly to an atom outside m). */
    MolBond rootBond;
    /** The atom of the parent a branch hangs from (in m or outside it). */
    private MolAtom root;
    private final int[] atomIndexMap;
    /** The atoms of m bonded to other parts of the molecule (as indexes of m). */
    int[] substituted;
    private final TopologyAnalyser ta;

    /**
     * Filled as parts are made; simple groups are registered under their atom in the whole
     * molecule. The same map is given to every chain and group made here.
     */
    private final HashMap<MolAtom, Part> owners = new HashMap<>();

    /**
     * region holds the atoms of this tree or branch. placed marks atoms already taken by a part;
     * atoms outside the region start as placed.
     */
    private boolean[] region;
    private int[] kind;
    private Group[] groupOf;
    private boolean hasCarbon;
    private int centralElement;
    private boolean[] placed;
    /**
     * Groups in this list are kept out of dictionary matching. It only grows, across
     * reclassifications.
     */
    private final ArrayList<Group> dropped = new ArrayList<>();

    /** A characteristic group found in the molecule. */
    private static class Group {
        GroupMatch match;
        /** The atom the group is attached by (in m). */
        MolAtom radical;
        /**
         * Indexes in m. For a dictionary match the first is the atom the group is attached by.
         */
        int[] atoms;
        /**
         * True for a group that holds its carbon (COOH, CHO, CN).
         */
        boolean eat;
        /**
         * Lower is more senior. Groups at 0 or below are not counted as suffixes when chains are
         * compared.
         */
        int juniority;
    }

    /**
     * A tree of the molecule between other parts (start null), or a branch from start cut off
     * through rootBond; parts are the parts found so far, substituted the atoms of m bonded to them.
     */
    Acyclic(Molecule m, MolAtom start, MolBond rootBond, int[] atomIndexMap, ArrayList<Part> parts,
            IntVector substituted, TopologyAnalyser ta) {
        this.m = m;
        this.radical = start;
        this.rootBond = rootBond;
        this.atomIndexMap = atomIndexMap;
        this.substituted = substituted == null ? null : substituted.toArray();
        this.ta = ta;
        if (rootBond != null && start != null) {
            MolAtom s = SubmoleculeBuilder.originalAtom(start);
            // The bond may join the original atom or the local copy of start, so both are tested.
            // root is the other end.
            root = rootBond.getAtom1() == s || rootBond.getAtom1() == start ? rootBond.getAtom2() : rootBond.getAtom1();
        }
    }

    Acyclic(Molecule m, MolAtom start, MolBond rootBond, int[] atomIndexMap, ArrayList<Part> parts, TopologyAnalyser ta) {
        this(m, start, rootBond, atomIndexMap, parts, null, ta);
    }

    /** The branch from start, away from root (both in m), naming a group systematically. */
    Acyclic(Molecule m, int[] atomIndexMap, MolAtom root, MolAtom start, TopologyAnalyser ta) {
        this.m = m;
        this.radical = start;
        this.root = root;
        this.rootBond = root.getBondTo(start);
        this.atomIndexMap = atomIndexMap;
        this.ta = ta;
    }

    /** Names the whole acyclic molecule. */
    static Part create(Molecule m) {
        // Only the first atom reported as a radical is taken as the radical.
        Acyclic a = new Acyclic(m, null, null, null, null, null, null);
        for (int i = 0; i < m.getAtomCount() && a.radical == null; i++) {
            if (Chem.isRadical(m.getAtom(i))) {
                a.radical = m.getAtom(i);
            }
        }
        return a.create(true, false);
    }

    /** True for a chain made of an amine nitrogen. */
    static boolean isAmine(MolAtom[] chain) {
        // A single uncharged nitrogen with only single, non-ring bonds.
        if (chain.length != 1 || chain[0].getAtno() != 7 || chain[0].getCharge() != 0) {
            return false;
        }
        for (int i = chain[0].getBondCount(); --i >= 0;) {
            if (chain[0].getBond(i).getType() != MolBond.SINGLE || Chem.isRingBond(chain[0].getBond(i))) {
                return false;
            }
        }
        return true;
    }

    MolAtom global(MolAtom local) {
        return SubmoleculeBuilder.originalAtom(local);
    }

    // ------------------------------------------------------------ entry points

    /**
     * The part of the molecule (complete) or of a tree between other parts: the principal chain,
     * or the only group or ether of the tree.
     */
    Part create(boolean complete, boolean tree) {
        classify();
        // A lone atom other than carbon is a mononuclear parent. A lone carbon goes on as a
        // one-atom chain.
        if (complete && m.getAtomCount() == 1 && m.getAtom(0).getAtno() != 6) {
            return new MonoNuclear(m);
        }
        MolAtom[] chain = findChain(null);
        if (chain == null) {
            return lonePart();
        }
        // Only a tree between other parts can give its principal group to another part.
        Group g = tree ? principalGroupOnOtherPart() : null;
        if (g != null) {
            // the principal group is attached to another part (a ring), whose suffix it becomes
            return placeGroup(g, null, null, false, true);
        }
        return chainPart(chain, null, null, null);
    }

    /** The branch starting at the start atom, as a substituent. */
    Part branch() {
        classify();
        int r = root == null ? -1 : m.indexOf(root);
        if (r >= 0) {
            // The parent atom is marked placed so the branch does not grow back into it.
            placed[r] = true;
        }
        return buildBranch(root, radical, rootBond);
    }

    // ------------------------------------------------------------ classification

    private void classify() {
        int n = m.getAtomCount();
        // the atoms of a tree keep their hydrogens, not those of a molecule cut there
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            MolAtom g = global(a);
            if (g != a && a.getImplicitHcount() != g.getImplicitHcount()) {
                a.setImplicitHcount(g.getImplicitHcount());
            }
        }
        region = new boolean[n];
        int start = radical == null ? -1 : m.indexOf(radical);
        int r = root == null ? -1 : m.indexOf(root);
        if (start >= 0 && rootBond != null) {
            // The branch is every atom reachable from start without passing root.
            markRegion(start, r);
        } else {
            java.util.Arrays.fill(region, true);
        }
        // Classification is repeated while dropTurnedGroups drops a group: at most six passes, and
        // the drop test is skipped after the last one.
        for (int attempt = 0;; attempt++) {
            classifyAtoms(rootBond != null ? start : -1);
            if (attempt > 4 || !dropTurnedGroups()) {
                break;
            }
        }
        // placed is rebuilt here, because dropTurnedGroups leaves it changed.
        placed = new boolean[n];
        for (int i = 0; i < n; i++) {
            placed[i] = !region[i];
        }
    }

    private void markRegion(int start, int exclude) {
        IntVector stack = new IntVector();
        stack.add(start);
        region[start] = true;
        while (!stack.isEmpty()) {
            MolAtom a = m.getAtom(stack.removeLast());
            for (int i = a.getBondCount(); --i >= 0;) {
                int j = m.indexOf(a.getLigand(i));
                // Ligands outside m give -1 and are not followed. root may also be outside m,
                // which makes exclude -1.
                if (j >= 0 && j != exclude && !region[j]) {
                    region[j] = true;
                    stack.add(j);
                }
            }
        }
    }

    private void classifyAtoms(int start) {
        int n = m.getAtomCount();
        kind = new int[n];
        groupOf = new Group[n];
        // Atoms of dropped groups may not be matched again, so a new pass has to read them
        // differently.
        boolean[] allowed = region.clone();
        for (Group g : dropped) {
            for (int i : g.atoms) {
                allowed[i] = false;
            }
        }
        boolean[] used = new boolean[n];
        ArrayList<GroupMatch> matches = GroupDictionary.find(m, allowed, used, start);
        for (GroupMatch match : matches) {
            Group g = new Group();
            g.match = match;
            g.radical = m.getAtom(match.map[0]);
            g.atoms = match.map;
            g.eat = match.group.eatCarbon;
            // Made only to read the group's suffix juniority.
            CharacteristicGroup probe = CharacteristicGroup.create(null, null, g.radical, match.group, false, null);
            g.juniority = probe.suffixJuniority();
            for (int i : g.atoms) {
                kind[i] = GROUP;
                groupOf[i] = g;
            }
        }
        hasCarbon = false;
        centralElement = 0;
        // The central element is the most senior parent hydride element among the non-group atoms.
        // Any carbon overrides it below.
        for (int i = 0; i < n; i++) {
            if (region[i] && kind[i] != GROUP) {
                int atno = m.getAtom(i).getAtno();
                if (atno == 6) {
                    hasCarbon = true;
                } else if (Chem.parentSeniority(atno) > Chem.parentSeniority(centralElement)) {
                    centralElement = atno;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // A group holding its carbon makes the tree a carbon one even when no other carbon is
            // left.
            if (region[i] && kind[i] == GROUP && groupOf[i].eat && m.getAtom(i) == groupOf[i].radical) {
                hasCarbon = true;
            }
        }
        if (hasCarbon) {
            centralElement = 6;
        }
        // bonded to another part, atoms that can be groups or ethers are not taken as the skeleton
        boolean attached = ta != null || rootBond != null;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (region[i] && kind[i] != GROUP && a.getAtno() == centralElement && !(centralElement != 6 && attached
                    && (isEther(a) || isSimpleGroupAtom(a) || Chem.isHalogen(a) && neighbourCount(a) == 1))) {
                kind[i] = SKELETON;
            }
        }
        for (int i = 0; i < n; i++) {
            if (!region[i] || kind[i] != OTHER) {
                continue;
            }
            MolAtom a = m.getAtom(i);
            // The order decides between roles: a terminal halogen first, then an ether atom, then
            // a single-atom group.
            if (Chem.isHalogen(a) && neighbourCount(a) == 1) {
                addSimpleGroup(i);
            } else if (isEther(a)) {
                kind[i] = ETHER;
            } else if (isSimpleGroupAtom(a)) {
                addSimpleGroup(i);
            }
        }
        // In a tree without carbon, a branch start with no role becomes skeleton, so the branch
        // has a chain to start from.
        if (start >= 0 && kind[start] == OTHER && !hasCarbon) {
            kind[start] = SKELETON;
        }
    }

    private void addSimpleGroup(int i) {
        Group g = new Group();
        g.radical = m.getAtom(i);
        g.atoms = new int[] {i};
        MolBond bond = firstBond(g.radical);
        Part probe = Chem.isHalogen(g.radical) ? new Halogen(null, g.radical) : SimpleGroup.create(bond, g.radical);
        g.juniority = probe.suffixJuniority();
        kind[i] = GROUP;
        groupOf[i] = g;
    }

    /** The bond of the atom to its neighbour (the parent bond of a branch start counts). */
    private MolBond firstBond(MolAtom a) {
        if (a == radical && rootBond != null) {
            return rootBond;
        }
        MolBond best = null;
        // A local atom with no bonds left after cutting is read through its original atom. The
        // highest-order bond is taken, so a terminal =O gives its double bond.
        MolAtom atom = a.getBondCount() > 0 ? a : global(a);
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolBond b = atom.getBond(i);
            if (best == null || b.getType() > best.getType()) {
                best = b;
            }
        }
        return best;
    }

    /** The neighbours of the atom in the whole molecule (with those in other parts). */
    private int neighbourCount(MolAtom a) {
        MolAtom g = global(a);
        // The larger of the two counts is taken, so an atom cut off from a neighbouring part is
        // not seen as terminal.
        return Math.max(a.getBondCount(), g.getBondCount());
    }

    /** Single-atom groups: a terminal O, S, Se, Te, N, or a nitrogen between carbon atoms (amine, imine). */
    private boolean isSimpleGroupAtom(MolAtom a) {
        int atno = a.getAtno();
        int n = neighbourCount(a);
        if (n == 1) {
            MolBond b = firstBond(a);
            if (b.getType() == MolBond.SINGLE) {
                // Terminal by a single bond: neutral O, S, Se, Te or N, or an N with charge +1 or
                // -1. By a double bond only the neutral ones count.
                return (atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 7)
                        && (a.getCharge() == 0 || atno == 7 && Math.abs(a.getCharge()) == 1);
            }
            return b.getType() == MolBond.DOUBLE && a.getCharge() == 0 && (atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 7);
        }
        // Not terminal: only a neutral nitrogen qualifies. All its neighbours must be carbons
        // outside groups, with no bond above double and at most one double bond.
        if (atno != 7 || a.getCharge() != 0) {
            return false;
        }
        int doubles = 0;
        MolAtom g = global(a);
        for (int j = g.getBondCount(); --j >= 0;) {
            MolBond b = g.getBond(j);
            if (b.getOtherAtom(g).getAtno() != 6 || b.getType() > 2) {
                return false;
            }
            // Neighbours outside m have no local atom and skip the group test.
            MolAtom local = SubmoleculeBuilder.localAtom(b.getOtherAtom(g), m);
            if (local != null && kind[m.indexOf(local)] == GROUP) {
                return false;
            }
            doubles += b.getType() == MolBond.DOUBLE ? 1 : 0;
        }
        return doubles <= 1;
    }

    private boolean isEther(MolAtom a) {
        int atno = a.getAtno();
        // Uncharged chalcogen other than Po (84), no hydrogens, exactly two neighbours in the
        // whole molecule, joined only by single bonds.
        if (!Chem.isChalcogen(atno) || atno == 84 || a.getCharge() != 0 || Chem.getHCount(a) != 0
                || neighbourCount(a) != 2) {
            return false;
        }
        MolAtom g = global(a);
        for (int j = g.getBondCount(); --j >= 0;) {
            if (g.getBond(j).getType() != MolBond.SINGLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the groups that the chain reaches through another atom than the one they are
     * attached by (as the O of an ester seen from its alkyl side); true if any was dropped.
     */
    private boolean dropTurnedGroups() {
        // Set here for the findChain call below; classify resets it afterwards.
        placed = new boolean[m.getAtomCount()];
        for (int i = 0; i < placed.length; i++) {
            placed[i] = !region[i];
        }
        int r = root == null ? -1 : m.indexOf(root);
        if (r >= 0) {
            placed[r] = true;
        }
        IntVector front = new IntVector();
        if (radical != null && rootBond != null) {
            int s = m.indexOf(radical);
            Group g = groupOf[s];
            // A branch that starts on an atom of a group other than the one it is attached by is
            // dropped right away.
            if (g != null && g.radical != radical) {
                dropped.add(g);
                return true;
            }
            front.add(s);
        } else {
            MolAtom[] chain = findChain(null);
            if (chain == null) {
                return false;
            }
            for (MolAtom a : chain) {
                front.add(m.indexOf(a));
            }
        }
        boolean[] seen = placed.clone();
        for (int i = 0; i < front.size(); i++) {
            seen[front.get(i)] = true;
        }
        // Walks out from the chain or the branch start. After the first drop it returns, and the
        // caller reclassifies.
        while (!front.isEmpty()) {
            int i = front.removeLast();
            MolAtom a = m.getAtom(i);
            for (int j = a.getBondCount(); --j >= 0;) {
                int k = m.indexOf(a.getLigand(j));
                if (k < 0 || seen[k]) {
                    continue;
                }
                Group g = groupOf[k];
                // Steps inside the same group are allowed; only entering a different group through
                // a non-attaching atom drops it.
                if (g != null && groupOf[i] != g && g.radical != m.getAtom(k)) {
                    dropped.add(g);
                    return true;
                }
                seen[k] = true;
                front.add(k);
            }
        }
        return false;
    }

    // ------------------------------------------------------------ the principal chain

    /**
     * The principal chain in the unplaced atoms (all of the region), holding the atom must if
     * given, chosen by the rules of {@link ChainComparator}; null without skeleton atoms.
     */
    private MolAtom[] findChain(MolAtom must) {
        int n = m.getAtomCount();
        boolean[] eligible = new boolean[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            // placed is null on the first call, made before any classification.
            eligible[i] = region[i] && (placed == null || !placed[i]) && isChainAtom(i);
            any |= eligible[i];
        }
        // If must cannot be in a chain, there is no chain holding it.
        if (must != null && !eligible[m.indexOf(must)]) {
            return null;
        }
        if (!any) {
            return null;
        }
        // radical is set to must while the candidates are compared, since ChainComparator is given
        // this object. It is restored before returning.
        MolAtom keep = radical;
        if (must != null) {
            radical = must;
        }
        MolAtom[] best = null;
        IntVector leaves = new IntVector();
        // Chain ends are atoms with at most one eligible neighbour. A lone eligible atom is a
        // chain of one, from a pair with itself.
        for (int i = 0; i < n; i++) {
            if (eligible[i] && eligibleDegree(i, eligible) <= 1) {
                leaves.add(i);
            }
        }
        MolAtom needed = must != null ? must : radical != null && radical.getParent() == m
                && eligible[m.indexOf(radical)] ? radical : null;
        for (int x = 0; x < leaves.size(); x++) {
            // Both orders of each pair are tried, so both directions of numbering are compared.
            for (int y = 0; y < leaves.size(); y++) {
                MolAtom[] path = path(leaves.get(x), leaves.get(y), eligible);
                if (path == null || needed != null && Util.indexOf(needed, path) == -1) {
                    continue;
                }
                // Only a strictly better path replaces the best one; on a tie the earlier path
                // stays.
                if (best == null || ChainComparator.compare(path, path.length, best, this) < 0) {
                    best = path;
                }
            }
        }
        radical = keep;
        return best;
    }

    private boolean isChainAtom(int i) {
        if (kind[i] == SKELETON) {
            return true;
        }
        Group g = groupOf[i];
        return g != null && g.eat && g.radical == m.getAtom(i);
    }

    private int eligibleDegree(int i, boolean[] eligible) {
        int res = 0;
        MolAtom a = m.getAtom(i);
        for (int j = a.getBondCount(); --j >= 0;) {
            int k = m.indexOf(a.getLigand(j));
            if (k >= 0 && eligible[k]) {
                res++;
            }
        }
        return res;
    }

    /** The path between two atoms over the eligible atoms, null if they are not connected. */
    private MolAtom[] path(int from, int to, boolean[] eligible) {
        int n = m.getAtomCount();
        int[] prev = new int[n];
        // -2 marks an atom not reached yet, and -1 marks the start.
        java.util.Arrays.fill(prev, -2);
        prev[from] = -1;
        IntVector queue = new IntVector();
        queue.add(from);
        // The search stops once the target is reached. In a tree the path found is the only one.
        for (int q = 0; q < queue.size() && prev[to] == -2; q++) {
            MolAtom a = m.getAtom(queue.get(q));
            for (int j = a.getBondCount(); --j >= 0;) {
                int k = m.indexOf(a.getLigand(j));
                if (k >= 0 && eligible[k] && prev[k] == -2) {
                    prev[k] = queue.get(q);
                    queue.add(k);
                }
            }
        }
        if (prev[to] == -2) {
            return null;
        }
        IntVector p = new IntVector();
        for (int k = to; k != -1; k = prev[k]) {
            // Each atom is put in front, so the path runs from `from` to `to`.
            p.add(0, k);
        }
        MolAtom[] res = new MolAtom[p.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = m.getAtom(p.get(i));
        }
        return res;
    }

    /**
     * The most senior suffix group the chain would bear and how many of them: [juniority, count].
     * A group holding its carbon counts if that carbon is in the chain; on a branch atom only
     * when there are more than two of them (as in propane-1,2,3-tricarboxylic acid).
     */
    int[] chainSeniority(MolAtom[] chain, int len) {
        ArrayList<Group> inChain = new ArrayList<>();
        ArrayList<Group> attached = new ArrayList<>();
        for (int c = 0; c < len; c++) {
            Group own = groupOf[m.indexOf(chain[c])];
            if (own != null && own.juniority > 0) {
                inChain.add(own);
            }
        }
        for (int c = 0; c < len; c++) {
            for (int j = chain[c].getBondCount(); --j >= 0;) {
                int k = m.indexOf(chain[c].getLigand(j));
                if (k < 0 || placed != null && placed[k]) {
                    continue;
                }
                Group g = groupOf[k];
                if (g != null && g.juniority > 0 && g.radical == m.getAtom(k) && !inChain.contains(g)
                        && !attached.contains(g)) {
                    attached.add(g);
                }
            }
        }
        int[] all = best(inChain, attached, true);
        // Attached groups holding their carbon count only when more than two share the best
        // juniority. With two attached COOH the count is 2, and the result is recomputed without
        // them.
        if (all[1] > 2) {
            return all;
        }
        return best(inChain, attached, false);
    }

    /** The lowest juniority and its count, of the groups in the chain and those attached. */
    private static int[] best(ArrayList<Group> inChain, ArrayList<Group> attached, boolean eatAttached) {
        // With no groups the result is [Integer.MAX_VALUE, 0].
        int best = Integer.MAX_VALUE;
        int count = 0;
        ArrayList<Group> groups = new ArrayList<>(inChain);
        for (Group g : attached) {
            if (eatAttached || !g.eat) {
                groups.add(g);
            }
        }
        for (Group g : groups) {
            if (g.juniority < best) {
                best = g.juniority;
                count = 0;
            }
            if (g.juniority == best) {
                count++;
            }
        }
        return new int[] {best, count};
    }

    // ------------------------------------------------------------ building the parts

    private Part chainPart(MolAtom[] chain, MolAtom start, MolAtom root, MolBond rootBond) {
        for (MolAtom a : chain) {
            // The chain atoms are marked first, so no branch walks back into the chain.
            placed[m.indexOf(a)] = true;
        }
        ArrayList<Part> branches = new ArrayList<>();
        for (int k = 0; k < chain.length; k++) {
            MolAtom c = chain[k];
            int ci = m.indexOf(c);
            if (kind[ci] == GROUP) {
                // The neighbouring chain atom given to the group: the previous one, or else the
                // next, or null for a one-atom chain.
                MolAtom alternate = k > 0 ? chain[k - 1] : k + 1 < chain.length ? chain[k + 1] : null;
                branches.add(placeGroup(groupOf[ci], c, alternate, false, true));
            }
            for (int j = 0; j < c.getBondCount(); j++) {
                MolAtom y = c.getLigand(j);
                int yi = m.indexOf(y);
                // Atoms placed by earlier branches of this loop are skipped, so a shared neighbour
                // is taken only once.
                if (yi < 0 || placed[yi]) {
                    continue;
                }
                branches.add(branchAt(c, y));
            }
        }
        Part[] b = branches.isEmpty() ? null : branches.toArray(new Part[0]);
        Part res = Chain.create(m, owners, atomIndexMap, start, rootBond, chain, b, null);
        // Only a branch records the atom of the parent it hangs from.
        if (start != null) {
            res.root = root;
        }
        return res;
    }

    /** The substituent at y on the atom c of a chain or group. */
    private Part branchAt(MolAtom c, MolAtom y) {
        int yi = m.indexOf(y);
        if (kind[yi] == GROUP && groupOf[yi].radical == y) {
            Group g = groupOf[yi];
            // a group holding its carbon off the chain is named as a prefix with that carbon
            return placeGroup(g, c, g.eat ? c : null, false, false);
        }
        return buildBranch(c, y, c.getBondTo(y));
    }

    /** The substituent from start, hanging from root through the bond. */
    private Part buildBranch(MolAtom root, MolAtom start, MolBond bond) {
        int si = m.indexOf(start);
        switch (kind[si]) {
            case GROUP:
                if (groupOf[si].radical == start) {
                    Group g = groupOf[si];
                    return placeGroup(g, root, g.eat ? root : null, true, false);
                }
                throw new S2NRuntimeException.UnsupportedStructureException("group attached by an unusual atom");
            case ETHER:
                return ether(root, start);
            case SKELETON:
                // A skeleton atom other than carbon in a tree with carbon is named as a single
                // atom.
                if (start.getAtno() == 6 || !hasCarbon) {
                    MolAtom[] chain = findChain(start);
                    if (chain != null) {
                        return chainPart(chain, start, root, bond);
                    }
                }
                return chainPart(new MolAtom[] {start}, start, root, bond);
            default:
                return chainPart(new MolAtom[] {start}, start, root, bond);
        }
    }

    /** An ether (or peroxide) atom on root, named as a prefix with the part on its other side. */
    private Part ether(MolAtom root, MolAtom atom) {
        placed[m.indexOf(atom)] = true;
        MolAtom other = otherSide(atom, root);
        MolAtom atom2 = null;
        // Two adjacent ether atoms of the same element form one substituent.
        if (other != null && kind[m.indexOf(other)] == ETHER && other.getAtno() == atom.getAtno()) {
            atom2 = other;
            placed[m.indexOf(atom2)] = true;
            other = otherSide(atom2, atom);
        }
        MolAtom last = atom2 != null ? atom2 : atom;
        Part substituent;
        if (other != null) {
            substituent = buildBranch(last, other, last.getBondTo(other));
        } else {
            substituent = outsidePart(last);
        }
        if (substituent == null) {
            throw new S2NRuntimeException.UnsupportedStructureException("ether without substituent");
        }
        // The parent is saved because building the ether substituent may change it. It is put back
        // when the other side is an outside part.
        Part parentBefore = substituent.getParent();
        Part res = atom2 == null ? new EtherSubstituent(root, atom, substituent)
                : new EtherSubstituent(root, atom, atom2, substituent);
        if (other == null) {
            // the other part is attached later, when it is not the parent itself
            substituent.setParent(parentBefore);
        }
        return res;
    }

    /** The neighbour of atom in the region that is not from (and not placed), or null. */
    private MolAtom otherSide(MolAtom atom, MolAtom from) {
        for (int j = atom.getBondCount(); --j >= 0;) {
            MolAtom l = atom.getLigand(j);
            int li = m.indexOf(l);
            if (l != from && li >= 0 && region[li] && !placed[li]) {
                return l;
            }
        }
        return null;
    }

    /** The part of the molecule bonded to the atom from outside this tree, or null. */
    private Part outsidePart(MolAtom a) {
        if (ta == null) {
            return null;
        }
        MolAtom g = global(a);
        for (int j = g.getBondCount(); --j >= 0;) {
            MolAtom l = g.getLigand(j);
            // Neighbours inside the tree, and the root this branch hangs from, are not outside
            // parts.
            if (SubmoleculeBuilder.localAtom(l, m) == null && (root == null || global(root) != l)) {
                Part p = ta.getOwner(l);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Makes the part of a group attached at root (null if outside), with the substituents on its
     * other atoms.
     */
    private CharacteristicGroup placeGroup(Group g, MolAtom root, MolAtom alternateRoot, boolean asPrefix, boolean inChain) {
        CharacteristicGroup res;
        // root may be an atom outside m. The group is then created without a local root.
        boolean rootInM = root != null && m.indexOf(root) >= 0;
        if (g.match != null) {
            res = CharacteristicGroup.create(rootInM ? root : null, alternateRoot, g.radical, g.match.group, asPrefix, null);
            res.root = root;
            res.atoms = g.match.getAtoms(this);
            res.originalMolecule = m;
            res.owners = owners;
            if (!inChain) {
                // Only a group in the chain keeps its carbon.
                res.eatCarbon = false;
            }
            res.ezBond = g.match.getEZBond(this, res);
            g.match.setSpecialLocants(this, res);
            g.match.setOwners(m, owners, res);
        } else {
            // The bond to root if root is in m, rootBond if root is outside, else the atom's own
            // first bond.
            MolBond bond = rootInM ? root.getBondTo(g.radical) : root == null ? null : rootBond;
            if (bond == null) {
                bond = firstBond(g.radical);
            }
            res = (CharacteristicGroup) SimpleGroup.create(bond, g.radical);
            res.root = root;
            res.asPrefix = asPrefix || res instanceof Halogen;
            res.originalMolecule = m;
            res.owners = owners;
            owners.put(global(g.radical), res);
        }
        // All group atoms are placed before its substituents are built, so no branch enters the
        // group again.
        for (int i : g.atoms) {
            placed[i] = true;
        }
        ArrayList<Part> subs = new ArrayList<>();
        for (int i : g.atoms) {
            MolAtom a = m.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom z = a.getLigand(j);
                int zi = m.indexOf(z);
                if (zi < 0 || placed[zi] || z == root) {
                    continue;
                }
                subs.add(branchAt(a, z));
            }
            if (a != g.radical) {
                // An outside part bonded to a non-attaching atom is added to the group on its own,
                // and its former parent is then restored. It is taken out of subs so the last
                // addSubstituents call does not add it again.
                Part outside = outsidePart(a);
                if (outside != null && !subs.contains(outside)) {
                    Part parentBefore = outside.getParent();
                    outside.root = a;
                    subs.add(outside);
                    res.addSubstituents(new Part[] {outside});
                    outside.setParent(parentBefore);
                    subs.remove(outside);
                }
            }
        }
        res.addSubstituents(subs.toArray(new Part[0]));
        return res;
    }

    /** The most senior group of the tree when it is bonded to another part by its own atom, or null. */
    private Group principalGroupOnOtherPart() {
        Group best = null;
        boolean onOther = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            Group g = groupOf[i];
            if (g == null || g.radical != m.getAtom(i) || g.juniority <= 0) {
                continue;
            }
            boolean other = outsidePart(g.radical) != null;
            // Lowest juniority wins. On a tie a group bonded to another part is preferred, and the
            // result is kept only if the winner is bonded to one.
            if (best == null || g.juniority < best.juniority || g.juniority == best.juniority && other && !onOther) {
                best = g;
                onOther = other;
            }
        }
        return onOther ? best : null;
    }

    /** A tree without skeleton: its only group, or an ether between two other parts. */
    private Part lonePart() {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (!region[i]) {
                continue;
            }
            if (kind[i] == GROUP && groupOf[i].radical == m.getAtom(i)) {
                // A lone group hangs from root only when this is a branch.
                MolAtom start = radical != null && rootBond != null ? root : null;
                return placeGroup(groupOf[i], start, null, start != null, true);
            }
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (region[i] && kind[i] == ETHER && ta != null) {
                MolAtom g = global(m.getAtom(i));
                ArrayList<Part> ends = new ArrayList<>();
                for (int j = g.getBondCount(); --j >= 0;) {
                    Part p = ta.getOwner(g.getLigand(j));
                    if (p != null) {
                        ends.add(p);
                    }
                }
                // An ether atom becomes the parent only when exactly two neighbours belong to
                // parts.
                if (ends.size() == 2) {
                    return new EtherParent(m, null, g.getAtno(), ends.get(0), ends.get(1), g);
                }
            }
        }
        // A single atom with no other role is named as a mononuclear parent.
        if (m.getAtomCount() == 1) {
            return new MonoNuclear(m);
        }
        throw new S2NRuntimeException.UnsupportedStructureException("acyclic part without a parent chain");
    }
}
