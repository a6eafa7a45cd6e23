/*
 * Matches a query molecule atom by atom into a target and hands out the hits one per call. The
 * setters only store the query, target, exclusions, transformer and pre-mapped pairs, and drop the
 * running Enumeration. The next findFirstHit or findNextHit builds a new one: it transforms a copy
 * of the target, brings the query to the transformer's aromatization, wraps both in Side tables,
 * orders the query atoms and backtracks depth-first, resuming where it stopped on each later call.
 * In superstructure search the two Sides swap roles, and hits are translated back to original atom
 * indexes through the transformer's index mapper. A stop flag and an optional timeout end the
 * backtracking.
 */
package beldetia.sss.search;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.screen.ScreenMol;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.model.ChemicalStructure;
import com.beldetia.search.model.MoleculeGraphWrapper;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The atom-by-atom structure search: matches the query in the target as the search options say
 * and enumerates the hits one by one.
 * <p>
 * The query atoms are taken in breadth-first order and each is tried on the unused target atoms
 * next to the image of an already matched neighbour (on every target atom when it starts a new
 * query fragment); an atom pair is kept when the atoms match (element, atom list, query atom,
 * charge, isotope, radical, query properties such as hydrogen count, connections and ring
 * membership) and every query bond to the matched atoms has a matching target bond (bond type,
 * query bond type, ring or chain topology, the vague bond level). A complete mapping is a hit if
 * the search type's whole-structure conditions, the stereo conditions and the user comparators
 * hold. Plain explicit hydrogens are counted on their heavy neighbours, unless implicit hydrogen
 * matching is switched off.
 */
public class BaseMolSearch implements StructureMatcher, Licensable {

    private final SearchSettings searchSettings;
    private Transformer transformer;
    private Molecule query;
    private int[] excludedQueryAtoms;
    private Molecule target;
    private int[] excludedTargetAtoms;
    /**
     * Keyed by query atom index, so a second addMatch for the same query atom replaces the earlier
     * target atom; the pairs are ignored in superstructure search.
     */
    private final Map<Integer, Integer> preMatch = new LinkedHashMap<Integer, Integer>();
    private String licenseEnvironment = "";
    private boolean origTargetMayBeMarkush = true;
    /**
     * Volatile so that a stop() from another thread is seen by the loop in nextMapping, which
     * polls the flag on every step.
     */
    private volatile boolean stopped;

    /** The running hit enumeration; null until the first hit is asked for. */
    private Enumeration enumeration;

    public BaseMolSearch(MolSearchOptions options) {
        this(new SearchSettings(options));
    }

    public BaseMolSearch(Transformer transformer, MolSearchOptions options) {
        this(new SearchSettings(options));
        this.transformer = transformer;
    }

    /**
     * The options are read from these settings only when an Enumeration is built, at the first hit
     * request after a setter.
     */
    public BaseMolSearch(SearchSettings searchSettings) {
        this.searchSettings = searchSettings;
    }

    public SearchSettings getSearchSettings() {
        return searchSettings;
    }

    public void setQuery(Molecule query) {
        setQuery(query, null);
    }

    @Override
    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        this.query = query;
        this.excludedQueryAtoms = excludedQueryAtoms;
        // Dropping the enumeration makes the next findNextHit rebuild everything for the new query
        // instead of continuing the hits of the old one; every setter below does the same.
        enumeration = null;
    }

    /**
     * Wraps a plain molecule; the two-argument setter turns it back into a Molecule through
     * asMolecule.
     */
    public void setTarget(Molecule target) {
        setTarget(new MoleculeGraphWrapper(target), null);
    }

    @Override
    public void setTarget(ChemicalStructure target, int[] excludedTargetAtoms) {
        // A null target is stored as null and is only rejected later, by findNextHit with a
        // SearchException.
        this.target = target == null ? null : target.asMolecule();
        this.excludedTargetAtoms = excludedTargetAtoms;
        enumeration = null;
    }

    @Override
    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
        enumeration = null;
    }

    @Override
    public void clearMatch() {
        preMatch.clear();
        enumeration = null;
    }

    @Override
    public void addMatch(int queryAtomIndex, int targetAtomIndex) {
        // An index that falls outside the transformed target leaves that query atom with no
        // candidate, so the search then finds no hit.
        preMatch.put(queryAtomIndex, targetAtomIndex);
        enumeration = null;
    }

    @Override
    public void stop() {
        // Only raises the flag: nextMapping returns false at its next step, next() then marks the
        // enumeration done, and the flag is cleared only when findNextHit builds a new
        // enumeration.
        stopped = true;
    }

    @Override
    public boolean isMatching() throws SearchException {
        // Goes through findFirstHit and so restarts the enumeration; a later findNextHit returns
        // the second hit, not the first.
        return findFirstHit() != null;
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // Discarding the enumeration makes this a full restart, even in the middle of an
        // enumeration.
        enumeration = null;
        return findNextHit();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // Built lazily, so the setters may be called in any order; query and target must both be
        // set by the time a hit is asked for.
        if (enumeration == null) {
            if (query == null) {
                throw new SearchException("Query is not set");
            }
            if (target == null) {
                throw new SearchException("Target is not set");
            }
            // Clearing the flag here lets a stopped search run again once it is restarted.
            stopped = false;
            enumeration = new Enumeration();
        }
        return enumeration.next();
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure Search", licenseEnvironment);
    }

    @Override
    public void setOrigTargetMayBeMarkush(boolean origTargetMayBeMarkush) {
        this.origTargetMayBeMarkush = origTargetMayBeMarkush;
    }

    /**
     * Brings a copy of the query to the aromatization of the transformer, and a copy of the
     * target through the transformer.
     */
    private static Molecule prepareQuery(Molecule query, Transformer transformer) {
        // Only a transformer that also supplies aromatization data changes the query; the query is
        // cloned before aromatizing so the caller's molecule stays as it is, and with no method,
        // or NONE, the caller's query object itself is used.
        if (transformer instanceof AromatizationDataProvider) {
            AromatizationMethod m = ((AromatizationDataProvider) transformer).getAromatizationMethod();
            if (m != null && m != AromatizationMethod.NONE) {
                Molecule q = query.cloneMolecule();
                q.aromatize(m.getCode());
                return q;
            }
        }
        return query;
    }

    /** One side of the matching: the atoms, bonds and the properties the matching reads. */
    private static final class Side {
        final Molecule mol;
        final int n;
        final MolAtom[] atoms;
        /**
         * Neighbour atom indexes per atom, from the connection table; nbrBond holds, at the same
         * positions, the index of the bond to that neighbour.
         */
        final int[][] nbr;
        final int[][] nbrBond;
        /**
         * Atoms that take part in the matching; excluded atoms, lone pairs, multicenters and
         * folded or ignored hydrogens are false.
         */
        final boolean[] active;
        /** Atom index of the heavy atom a folded hydrogen belongs to, else -1. */
        final int[] foldedOn;
        /**
         * Per heavy atom, the number of plain hydrogens folded onto it; totalH adds the implicit
         * hydrogen count for element atoms.
         */
        final int[] foldedH;
        final int[] totalH;
        final int[] ringCount;
        /**
         * Size of the smallest SSSR ring through the atom, 0 when it lies in none; ringCount
         * counts those rings.
         */
        final int[] smallestRing;
        /**
         * Number of ring bonds at each atom; ringBond flags the ring bonds by bond index.
         */
        final int[] ringBonds;
        final boolean[] ringBond;
        /**
         * Counts of active atoms and of bonds with both ends active, which the full and duplicate
         * searches compare between the two sides.
         */
        int activeCount;
        int activeBondCount;

        Side(Molecule m, int[] excluded, int implicitHMode) {
            // An R-group molecule is matched through its root structure only.
            mol = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
            n = mol.getAtomCount();
            atoms = mol.getAtomArray();
            int[][] ctab = mol.getCtab();
            nbr = new int[n][];
            nbrBond = new int[n][];
            for (int i = 0; i < n; i++) {
                nbr[i] = ctab[i];
                nbrBond[i] = new int[ctab[i].length];
                for (int k = 0; k < ctab[i].length; k++) {
                    nbrBond[i][k] = mol.indexOf(atoms[i].getBondTo(atoms[ctab[i][k]]));
                }
            }
            active = new boolean[n];
            foldedOn = new int[n];
            foldedH = new int[n];
            Arrays.fill(active, true);
            Arrays.fill(foldedOn, -1);
            // Excluded indexes outside 0..n-1 are skipped.
            if (excluded != null) {
                for (int e : excluded) {
                    if (e >= 0 && e < n) {
                        active[e] = false;
                    }
                }
            }
            // Lone pairs and multicenters are never active; in IGNORE mode every hydrogen is
            // dropped; unless matching is DISABLED, a plain hydrogen with exactly one neighbour, a
            // non-hydrogen, is folded onto it. The loop does not look at active, so an excluded
            // plain hydrogen is still folded and counted. A carbon with two drawn plain hydrogens
            // and one implicit hydrogen ends with foldedH 2 and totalH 3.
            for (int i = 0; i < n; i++) {
                int z = atoms[i].getAtno();
                if (z == MolAtom.LP || z == MolAtom.MULTICENTER) {
                    active[i] = false;
                } else if (z == 1 && implicitHMode == SearchConstants.IMPLICIT_H_MATCHING_IGNORE) {
                    active[i] = false;
                } else if (z == 1 && implicitHMode != SearchConstants.IMPLICIT_H_MATCHING_DISABLED
                        && isPlainHydrogen(atoms[i]) && nbr[i].length == 1
                        && atoms[nbr[i][0]].getAtno() != 1) {
                    active[i] = false;
                    foldedOn[i] = nbr[i][0];
                    foldedH[nbr[i][0]]++;
                }
            }
            totalH = new int[n];
            for (int i = 0; i < n; i++) {
                // Query atoms (atno LIST and above) count only their folded hydrogens.
                totalH[i] = foldedH[i] + (atoms[i].getAtno() < MolAtom.LIST ? atoms[i].getImplicitHcount() : 0);
            }
            int bc = mol.getBondCount();
            ringBond = new boolean[bc];
            ringBonds = new int[n];
            // Each ring bond is counted at both of its atoms.
            for (int b = 0; b < bc; b++) {
                ringBond[b] = mol.isRingBond(b);
                if (ringBond[b]) {
                    ringBonds[mol.indexOf(mol.getBond(b).getAtom1())]++;
                    ringBonds[mol.indexOf(mol.getBond(b).getAtom2())]++;
                }
            }
            ringCount = new int[n];
            smallestRing = new int[n];
            for (int[] ring : mol.getSSSR()) {
                for (int a : ring) {
                    ringCount[a]++;
                    if (smallestRing[a] == 0 || ring.length < smallestRing[a]) {
                        smallestRing[a] = ring.length;
                    }
                }
            }
            // A bond is counted once, from its lower-index atom, and only when both ends are
            // active; ethanol with its drawn hydrogens folded gives 3 active atoms and 2 active
            // bonds.
            for (int i = 0; i < n; i++) {
                if (active[i]) {
                    activeCount++;
                    for (int k = 0; k < nbr[i].length; k++) {
                        if (nbr[i][k] > i && active[nbr[i][k]]) {
                            activeBondCount++;
                        }
                    }
                }
            }
        }

        /** Number of active neighbours. */
        int activeDegree(int i) {
            int d = 0;
            for (int k : nbr[i]) {
                if (active[k]) {
                    d++;
                }
            }
            return d;
        }

        /** Number of non-hydrogen neighbours. */
        int heavyDegree(int i) {
            // Inactive heavy neighbours, such as excluded atoms, are counted too.
            int d = 0;
            for (int k : nbr[i]) {
                if (atoms[k].getAtno() != 1) {
                    d++;
                }
            }
            return d;
        }

        /** The bond index between two atoms, or -1. */
        int bondBetween(int i, int j) {
            for (int k = 0; k < nbr[i].length; k++) {
                if (nbr[i][k] == j) {
                    return nbrBond[i][k];
                }
            }
            return -1;
        }

        /**
         * Judged by aromatic bond types only, not by the atom's query aromaticity.
         */
        boolean isAromatic(int i) {
            for (int b : nbrBond[i]) {
                if (mol.getBond(b).getType() == MolBond.AROMATIC) {
                    return true;
                }
            }
            return false;
        }

        boolean isUnsaturated(int i) {
            for (int b : nbrBond[i]) {
                int t = mol.getBond(b).getType();
                if (t == MolBond.DOUBLE || t == MolBond.TRIPLE || t == MolBond.AROMATIC) {
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean contains(int[] list, int z) {
        if (list != null) {
            for (int x : list) {
                if (x == z) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the lists as sets of values in any order, a null list equal to an empty one; the
     * clones keep the atoms' own arrays unsorted.
     */
    private static boolean sameList(int[] a, int[] b) {
        int[] x = a == null ? new int[0] : a.clone();
        int[] y = b == null ? new int[0] : b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    /** A hydrogen with no charge, isotope, radical or query feature. */
    private static boolean isPlainHydrogen(MolAtom a) {
        // Only such hydrogens are folded onto their neighbours in Side.
        return a.getAtno() == 1 && a.getCharge() == 0 && a.getMassno() == 0 && a.getRadical() == 0
                && !a.hasQProps();
    }

    /** The running enumeration of the hits of the current query and target. */
    private final class Enumeration {
        private final MolSearchOptions opts;
        private final int searchType;
        /**
         * True in superstructure search: q is then built from the target and t from the query, so
         * the code below always matches q into t.
         */
        private final boolean swapped;
        private final Side q;
        private final Side t;
        private final Molecule origQuery;
        private final Molecule origTarget;
        private final AtomIndexMapper targetMapper;
        private final List<MolComparator> comparators;
        private final long timeout;
        private long deadline;
        /**
         * Memoizes atomsMatch per atom pair for the life of the enumeration: 0 not yet computed, 1
         * match, 2 no match.
         */
        private final byte[][] atomMatchCache;
        private final int[] order;
        /**
         * parent[k] is the query atom whose target image supplies the candidates of order[k], -1
         * for the first atom of each fragment.
         */
        private final int[] parent;
        private final int[] map;
        /**
         * map gives the target atom of each q atom and used the q atom of each target atom, -1
         * when free; assign and unassign change both together.
         */
        private final int[] used;
        private final int[][] cand;
        /**
         * Candidate target atoms per depth and the position of the next one to try, so
         * backtracking resumes after the last candidate tried.
         */
        private final int[] candPos;
        /**
         * -1 before the first mapping; equals order.length while a complete mapping is being
         * reported.
         */
        private int depth = -1;
        private boolean done;
        /**
         * Keys of the hits already reported, used to drop repeated target atom sets.
         */
        private final Set<String> seen = new HashSet<String>();
        private final boolean similarity;
        private final int chargeMode, isotopeMode, radicalMode, vague, hCountMode, stereoType;
        private final boolean exactQueryAtom, exactBond, atomTypes, queryProps;

        Enumeration() throws SearchException {
            opts = searchSettings.getSearchOptions();
            searchType = opts.getSearchType();
            // Duplicate search forces exact charge, isotope, radical, atom and bond matching,
            // equal hydrogen counts, and exact instead of specific stereo.
            boolean duplicate = searchType == SearchConstants.DUPLICATE;
            chargeMode = duplicate ? SearchConstants.MATCH_EXACT : opts.getChargeMatching();
            isotopeMode = duplicate ? SearchConstants.MATCH_EXACT : opts.getIsotopeMatching();
            radicalMode = duplicate ? SearchConstants.MATCH_EXACT : opts.getRadicalMatching();
            exactQueryAtom = duplicate || opts.isExactQueryAtomMatching()
                    || opts.getOption("exactAtomMatching") == 1;
            exactBond = duplicate || opts.isExactBondMatching();
            // Exact bond matching turns the vague bond level off; level 5 accepts any bond pair in
            // bondTypesMatch.
            vague = exactBond ? 0 : opts.getVagueBondLevel();
            hCountMode = duplicate ? SearchConstants.HCOUNT_MATCHING_EQUAL
                    : (int) opts.getOption("HCountMatching");
            stereoType = duplicate && opts.getStereoSearchType() == SearchConstants.STEREO_SPECIFIC
                    ? SearchConstants.STEREO_EXACT : opts.getStereoSearchType();
            atomTypes = opts.getOption("atomTypeMatching") == 1;
            queryProps = opts.getOption("queryPropertyMatching") == 1;
            comparators = new ArrayList<MolComparator>(opts.getUserComparators());
            // A negative timeout means no deadline, as next() reads it.
            timeout = opts.getOption("timeoutLimitMilliseconds");

            origQuery = query;
            origTarget = target;
            Molecule tq = prepareQuery(query, transformer);
            Molecule tt = target;
            AtomIndexMapper mapper = null;
            if (transformer != null) {
                // The target is cloned before transforming so the caller's molecule stays
                // unchanged; the mapper translates atom indexes between the copy and the original.
                tt = target.cloneMolecule();
                mapper = transformer.transform(tt);
            }
            targetMapper = mapper;
            int hMode = opts.getImplicitHMatching();
            swapped = searchType == SearchConstants.SUPERSTRUCTURE;
            Side qs = new Side(tq, excludedQueryAtoms, hMode);
            Side ts = new Side(tt, mapExcluded(excludedTargetAtoms), hMode);
            q = swapped ? ts : qs;
            t = swapped ? qs : ts;
            // Comparators see the original molecules, in swapped roles for superstructure search,
            // and get original target atom indexes through mapBack.
            for (MolComparator c : comparators) {
                c.setQuery(swapped ? origTarget : origQuery);
                c.setTarget(swapped ? origQuery : origTarget);
            }
            similarity = searchType == SearchConstants.SIMILARITY;
            // One byte per atom pair, q.n times t.n bytes.
            atomMatchCache = new byte[q.n][t.n];
            map = new int[q.n];
            used = new int[t.n];
            Arrays.fill(map, -1);
            Arrays.fill(used, -1);
            // Reads q, swapped and preMatch, so it has to run after those are set.
            int[][] o = computeOrder();
            order = o[0];
            parent = o[1];
            cand = new int[order.length][];
            candPos = new int[order.length];
        }

        /** Maps excluded original target atoms onto the transformed target. */
        private int[] mapExcluded(int[] excluded) {
            // Without a transformer the indexes already refer to the matched target.
            if (excluded == null || targetMapper == null) {
                return excluded;
            }
            int[] r = new int[excluded.length];
            for (int i = 0; i < excluded.length; i++) {
                r[i] = targetMapper.getOldToNew().map(excluded[i]);
            }
            return r;
        }

        /** Breadth-first order of the active query atoms, pre-matched and rare atoms first. */
        private int[][] computeOrder() {
            // Each round picks one start atom and adds its fragment breadth-first, recording
            // parents, until every active query atom is placed; inactive atoms never enter the
            // order. The start is the lowest-index unplaced pre-matched atom (not in
            // superstructure search), else the unplaced active atom of highest rank, ties going to
            // the lower index; with keepQueryOrder it is just the first unplaced active atom.
            boolean keep = opts.getOption("keepQueryOrder") == 1;
            List<Integer> ord = new ArrayList<Integer>();
            List<Integer> par = new ArrayList<Integer>();
            boolean[] in = new boolean[q.n];
            while (true) {
                int start = -1;
                for (int i = 0; i < q.n && !swapped; i++) {
                    if (q.active[i] && !in[i] && preMatch.containsKey(i)) {
                        start = i;
                        break;
                    }
                }
                for (int i = 0; i < q.n && start < 0; i++) {
                    if (q.active[i] && !in[i]) {
                        start = i;
                    }
                    if (start >= 0 && !keep) {
                        for (int j = i + 1; j < q.n; j++) {
                            if (q.active[j] && !in[j] && rank(j) > rank(start)) {
                                start = j;
                            }
                        }
                    }
                }
                if (start < 0) {
                    break;
                }
                int head = ord.size();
                ord.add(start);
                par.add(-1);
                in[start] = true;
                while (head < ord.size()) {
                    int a = ord.get(head++);
                    for (int b : q.nbr[a]) {
                        if (q.active[b] && !in[b]) {
                            in[b] = true;
                            ord.add(b);
                            par.add(a);
                        }
                    }
                }
            }
            int[][] r = new int[2][ord.size()];
            for (int i = 0; i < ord.size(); i++) {
                r[0][i] = ord.get(i);
                r[1][i] = par.get(i);
            }
            return r;
        }

        /** Rarer (heteroatoms) and more connected query atoms are matched first. */
        private int rank(int i) {
            int z = q.atoms[i].getAtno();
            // Carbon scores 0, any other element 10 and query atoms -10, plus the active degree: a
            // nitrogen with three active neighbours scores 13 and a carbon with three scores 3, so
            // the nitrogen comes first.
            return (z == 6 ? 0 : z < MolAtom.LIST ? 10 : -10) + q.activeDegree(i);
        }

        SearchHit next() throws SearchException {
            if (done) {
                return null;
            }
            // Set per call, so the timeout limits the time to each hit rather than to the whole
            // enumeration.
            deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            // Similarity search compares fingerprints of the whole molecules and maps no atoms, so
            // its single hit has -1 for every query atom.
            if (similarity) {
                done = true;
                return similar() ? new SearchHit(emptyHit()) : null;
            }
            // This search type returns one empty hit without matching anything.
            if (searchType == SearchConstants.NO_ABAS) {
                done = true;
                return new SearchHit(emptyHit());
            }
            if (order.length == 0) {
                // nothing to match: an empty query is found in any target, in full searches only
                // in an empty one
                done = true;
                boolean whole = searchType == SearchConstants.FULL || searchType == SearchConstants.DUPLICATE;
                return !whole || t.activeCount == 0 ? new SearchHit(buildHit()) : null;
            }
            while (nextMapping()) {
                if (accept()) {
                    int[] hit = buildHit();
                    // Unless order sensitive, mappings onto the same target atom set give one hit;
                    // benzene in benzene has 12 atom mappings but is reported once.
                    if (opts.isOrderSensitiveSearch() || seen.add(key(hit))) {
                        return new SearchHit(hit);
                    }
                }
            }
            done = true;
            return null;
        }

        /**
         * Sized by the original query, also in superstructure search.
         */
        private int[] emptyHit() {
            int[] h = new int[origQuery.getAtomCount()];
            Arrays.fill(h, -1);
            return h;
        }

        /** The target atom set of a hit (or its first atom for distinct first atom matching). */
        private String key(int[] hit) {
            if (opts.getOption("distinctFirstAtomMatching") == 1) {
                return String.valueOf(hit.length > 0 ? hit[order[0]] : -1);
            }
            // Sorting a copy makes the key independent of which query atom got which target atom.
            int[] s = hit.clone();
            Arrays.sort(s);
            return Arrays.toString(s);
        }

        /** Advances the depth-first search to the next complete mapping. */
        private boolean nextMapping() throws SearchException {
            // The first call starts at depth 0; after a complete mapping was returned, its last
            // assignment is undone so the search goes on with the next candidate of the last query
            // atom.
            if (depth < 0) {
                depth = 0;
                initCandidates(0);
            } else if (depth == order.length) {
                depth--;
                unassign(order[depth]);
            }
            int steps = 0;
            while (depth >= 0) {
                if (stopped) {
                    return false;
                }
                // The clock is read only every 1024 steps; running out of time throws instead of
                // ending the enumeration quietly.
                if ((++steps & 0x3ff) == 0 && System.currentTimeMillis() > deadline) {
                    throw new SearchException("Search timed out");
                }
                if (depth == order.length) {
                    return true;
                }
                int qa = order[depth];
                boolean assigned = false;
                // Candidates failing feasible are skipped; the first feasible one is assigned and
                // the next depth gets fresh candidates.
                while (candPos[depth] < cand[depth].length) {
                    int ta = cand[depth][candPos[depth]++];
                    if (feasible(qa, ta)) {
                        map[qa] = ta;
                        used[ta] = qa;
                        depth++;
                        if (depth < order.length) {
                            initCandidates(depth);
                        }
                        assigned = true;
                        break;
                    }
                }
                // With no candidate left, step back and free the previous atom; its candPos still
                // points past the candidate it had, so the next one is tried.
                if (!assigned) {
                    depth--;
                    if (depth >= 0) {
                        unassign(order[depth]);
                    }
                }
            }
            // Depth below 0: every candidate at the first level is used up.
            return false;
        }

        private void unassign(int qa) {
            used[map[qa]] = -1;
            map[qa] = -1;
        }

        private void initCandidates(int k) {
            int qa = order[k];
            // A pre-mapped atom gets one candidate, mapped into the transformed target, or none if
            // it falls outside; an atom with a parent tries the neighbours of the parent's image,
            // using the Side's own array, which must therefore not be changed; a fragment start
            // tries every target atom.
            Integer pre = swapped ? null : preMatch.get(qa);
            candPos[k] = 0;
            if (pre != null) {
                int ta = targetMapper == null ? pre : targetMapper.getOldToNew().map(pre);
                cand[k] = ta >= 0 && ta < t.n ? new int[] {ta} : new int[0];
            } else if (parent[k] >= 0) {
                cand[k] = t.nbr[map[parent[k]]];
            } else {
                int[] all = new int[t.n];
                for (int i = 0; i < t.n; i++) {
                    all[i] = i;
                }
                cand[k] = all;
            }
        }

        /**
         * Cheap tests come first: the target atom must be active and free and have at least as
         * many active neighbours as the query atom, then the cached atom test, then each already
         * mapped query neighbour needs a matching bond to its image. Bonds to neighbours mapped
         * later are checked when those are assigned.
         */
        private boolean feasible(int qa, int ta) {
            if (!t.active[ta] || used[ta] >= 0) {
                return false;
            }
            if (t.activeDegree(ta) < q.activeDegree(qa)) {
                return false;
            }
            byte c = atomMatchCache[qa][ta];
            if (c == 0) {
                c = atomsMatch(qa, ta) ? (byte) 1 : (byte) 2;
                atomMatchCache[qa][ta] = c;
            }
            if (c != 1) {
                return false;
            }
            for (int k = 0; k < q.nbr[qa].length; k++) {
                int qn = q.nbr[qa][k];
                if (map[qn] >= 0) {
                    int tb = t.bondBetween(ta, map[qn]);
                    if (tb < 0 || !bondsMatch(q.nbrBond[qa][k], tb)) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean atomsMatch(int qi, int ti) {
            MolAtom qa = q.atoms[qi];
            MolAtom ta = t.atoms[ti];
            // Elements are compared only with the atom type option on.
            if (atomTypes && !atomTypesMatch(qa, ta)) {
                return false;
            }
            if (!propertyMatches(chargeMode, qa.getCharge(), ta.getCharge())
                    || !propertyMatches(isotopeMode, qa.getMassno(), ta.getMassno())
                    || !propertyMatches(radicalMode, qa.getRadical(), ta.getRadical())) {
                return false;
            }
            if (!hydrogensMatch(qi, ti)) {
                return false;
            }
            if (queryProps && !queryPropertiesMatch(qi, ti)) {
                return false;
            }
            for (MolComparator mc : comparators) {
                // In superstructure search qi is a target atom, so that side is the one mapped
                // back to original indexes.
                boolean ok = swapped ? mc.compareAtoms(mapBack(qi), ti) : mc.compareAtoms(qi, mapBack(ti));
                if (!ok) {
                    return false;
                }
            }
            return true;
        }

        /**
         * IGNORE accepts all values, EXACT needs equal values, any other mode lets a query value
         * of 0 match anything: a neutral query atom matches a +1 target atom, a +1 query atom does
         * not match a neutral one.
         */
        private boolean propertyMatches(int mode, int qv, int tv) {
            switch (mode) {
                case SearchConstants.MATCH_IGNORE:
                    return true;
                case SearchConstants.MATCH_EXACT:
                    return qv == tv;
                default:
                    return qv == 0 || qv == tv;
            }
        }

        /**
         * A query element must equal the target element. Otherwise, with exact matching or a
         * target that is itself a query atom, both must be the same kind: lists compared as sets,
         * pseudo atoms by alias (two missing aliases compare equal), R-groups by number only with
         * exact matching. Else the query atom's meaning applies: list membership, not-list
         * exclusion, any atom but hydrogen, hetero as neither hydrogen nor carbon, star and
         * R-group matching anything.
         */
        private boolean atomTypesMatch(MolAtom qa, MolAtom ta) {
            int qz = qa.getAtno();
            int tz = ta.getAtno();
            boolean plainTarget = tz > 0 && tz < MolAtom.LIST;
            if (qz > 0 && qz < MolAtom.LIST) {
                return qz == tz;
            }
            if (exactQueryAtom || !plainTarget) {
                if (qz != tz) {
                    return false;
                }
                if (qz == MolAtom.LIST || qz == MolAtom.NOTLIST) {
                    return sameList(qa.getList(), ta.getList());
                }
                if (qz == MolAtom.PSEUDO) {
                    return String.valueOf(qa.getAliasstr()).equals(String.valueOf(ta.getAliasstr()));
                }
                return qz != MolAtom.RGROUP || qa.getRgroup() == ta.getRgroup() || !exactQueryAtom;
            }
            switch (qz) {
                case MolAtom.LIST:
                    return contains(qa.getList(), tz);
                case MolAtom.NOTLIST:
                    return !contains(qa.getList(), tz);
                case MolAtom.ANY:
                    return tz != 1;
                case MolAtom.HETERO:
                    return tz != 1 && tz != 6;
                case MolAtom.STAR:
                case MolAtom.RGROUP:
                    return true;
                default:
                    return false;
            }
        }

        /** Query hydrogen counts (drawn hydrogens and the H property) against the target's. */
        private boolean hydrogensMatch(int qi, int ti) {
            // The query needs at least its folded hydrogens, raised to its H property (0 to 255)
            // when query properties are on; a query carbon with two drawn hydrogens matches a
            // target CH3 atom with totalH 3.
            int need = q.foldedH[qi];
            int hProp = q.atoms[qi].getQPropAsInt("H");
            if (queryProps && hProp >= 0 && hProp < 256) {
                need = Math.max(need, hProp);
            }
            // Equal counts are demanded only in equal mode, and only for atoms with an H property
            // or in duplicate search; an H property turns this on even with query property
            // matching off.
            boolean equal = hCountMode == SearchConstants.HCOUNT_MATCHING_EQUAL
                    && (hProp >= 0 || searchType == SearchConstants.DUPLICATE);
            // A duplicate query atom without H property must match its own total hydrogen count,
            // implicit ones included.
            if (searchType == SearchConstants.DUPLICATE && hProp < 0) {
                need = q.totalH[qi];
            }
            if (opts.getImplicitHMatching() == SearchConstants.IMPLICIT_H_MATCHING_IGNORE) {
                return true;
            }
            return equal ? t.totalH[ti] == need : t.totalH[ti] >= need;
        }

        /**
         * A property is checked only with a value from 0 to 255, except R 256, meaning in some
         * ring, and rb or s -2, meaning the query atom's own value; rb from 4 and s from 6 mean at
         * least that many. D counts all drawn neighbours, X adds implicit hydrogens, r is the
         * smallest SSSR ring size, u 1 needs a double, triple or aromatic bond.
         */
        private boolean queryPropertiesMatch(int qi, int ti) {
            MolAtom qa = q.atoms[qi];
            if (!qa.hasQProps()) {
                return true;
            }
            int v = qa.getQPropAsInt("h");
            if (v >= 0 && v < 256 && !(t.atoms[ti].getImplicitHcount() >= v)) {
                return false;
            }
            v = qa.getQPropAsInt("D");
            if (v >= 0 && v < 256 && t.nbr[ti].length != v) {
                return false;
            }
            v = qa.getQPropAsInt("X");
            if (v >= 0 && v < 256 && t.nbr[ti].length + t.atoms[ti].getImplicitHcount() != v) {
                return false;
            }
            v = qa.getQPropAsInt("R");
            if (v == 256 ? t.ringCount[ti] == 0 : v >= 0 && v < 256 && t.ringCount[ti] != v) {
                return false;
            }
            v = qa.getQPropAsInt("r");
            if (v >= 0 && v < 256 && t.smallestRing[ti] != v) {
                return false;
            }
            v = qa.getQPropAsInt("rb");
            if (v == -2 ? t.ringBonds[ti] != q.ringBonds[qi]
                    : v >= 0 && v < 256 && (v >= 4 ? t.ringBonds[ti] < 4 : t.ringBonds[ti] != v)) {
                return false;
            }
            v = qa.getQPropAsInt("s");
            if (v == -2 ? t.heavyDegree(ti) != q.heavyDegree(qi)
                    : v >= 0 && v < 256 && (v >= 6 ? t.heavyDegree(ti) < 6 : t.heavyDegree(ti) != v)) {
                return false;
            }
            v = qa.getQPropAsInt("u");
            if (v == 1 && !t.isUnsaturated(ti)) {
                return false;
            }
            int arom = qa.getQueryAromaticity();
            if (arom == MolAtom.AROMATIC && !t.isAromatic(ti)
                    || arom == MolAtom.ALIPHATIC && t.isAromatic(ti)) {
                return false;
            }
            return true;
        }

        private boolean bondsMatch(int qb, int tb) {
            MolBond b = q.mol.getBond(qb);
            MolBond c = t.mol.getBond(tb);
            // A query bond flagged ring needs a target ring bond, one flagged chain a non-ring
            // bond; unflagged bonds may be either.
            int topo = b.getFlags() & MolBond.TOPOLOGY_MASK;
            if (topo == MolBond.TOPOLOGY_RING && !t.ringBond[tb]
                    || topo == MolBond.TOPOLOGY_CHAIN && t.ringBond[tb]) {
                return false;
            }
            if (!bondTypesMatch(b.getType(), c.getType(), t.ringBond[tb])) {
                return false;
            }
            for (MolComparator mc : comparators) {
                // Comparators get bond indexes of the matched sides, not mapped back to the
                // original molecules.
                if (!mc.compareBonds(qb, tb)) {
                    return false;
                }
            }
            return true;
        }

        private boolean bondTypesMatch(int qt, int tt, boolean ring) {
            // Equal types, vague level 5 or bond type matching switched off accept the pair.
            if (qt == tt || vague == 5 || opts.getOption("bondTypeMatching") == 0) {
                return true;
            }
            if (exactBond) {
                return false;
            }
            boolean tKekule = tt == MolBond.SINGLE || tt == MolBond.DOUBLE;
            boolean qKekule = qt == MolBond.SINGLE || qt == MolBond.DOUBLE;
            // Level 4 lets single or double match aromatic either way, level 3 only on target ring
            // bonds: a query double bond matches an aromatic ring bond at level 3, an aromatic
            // chain bond only at level 4.
            if ((vague == 4 || vague == 3 && ring)
                    && (qKekule && tt == MolBond.AROMATIC || qt == MolBond.AROMATIC && tKekule)) {
                return true;
            }
            switch (qt) {
                case MolBond.ANY:
                    return true;
                case MolBond.SINGLE_OR_DOUBLE:
                    return tKekule || tt == MolBond.AROMATIC;
                case MolBond.SINGLE_OR_AROMATIC:
                    return tt == MolBond.SINGLE || tt == MolBond.AROMATIC;
                case MolBond.DOUBLE_OR_AROMATIC:
                    return tt == MolBond.DOUBLE || tt == MolBond.AROMATIC;
                default:
                    return false;
            }
        }

        /** The whole-structure, stereo and fragment conditions of a complete mapping. */
        private boolean accept() {
            // As the mapping is one to one, equal counts of active atoms and bonds mean the target
            // has no atom or bond left over.
            if (searchType == SearchConstants.FULL || searchType == SearchConstants.DUPLICATE) {
                if (q.activeCount != t.activeCount || q.activeBondCount != t.activeBondCount) {
                    return false;
                }
            } else if (searchType == SearchConstants.FULL_FRAGMENT) {
                // Each active neighbour of a mapped target atom must be mapped too, and the bonds
                // among mapped atoms must number as many as the query's; an ethane query against a
                // propane fragment fails, its third carbon being unmapped.
                int bonds = 0;
                for (int qa : order) {
                    int ta = map[qa];
                    for (int k : t.nbr[ta]) {
                        if (t.active[k]) {
                            if (used[k] < 0) {
                                return false;
                            }
                            // k > ta counts each bond once.
                            if (k > ta) {
                                bonds++;
                            }
                        }
                    }
                }
                int qBonds = 0;
                for (int qa : order) {
                    for (int k : q.nbr[qa]) {
                        if (q.active[k] && k > qa) {
                            qBonds++;
                        }
                    }
                }
                if (bonds != qBonds) {
                    return false;
                }
            }
            // The consistency check takes original target atom indexes.
            if (!swapped && origTarget instanceof Supergraph) {
                // a hit on a Markush supergraph may take one member of each R-group occurrence
                int[] atoms = new int[order.length];
                for (int k = 0; k < order.length; k++) {
                    atoms[k] = mapBack(map[order[k]]);
                }
                if (!((Supergraph) origTarget).isConsistentHit(atoms)) {
                    return false;
                }
            }
            return stereoMatches();
        }

        private boolean stereoMatches() {
            if (stereoType == SearchConstants.STEREO_IGNORE) {
                return true;
            }
            // A tetrahedral centre counts as same when the target parity equals the query parity
            // corrected for neighbour order, else as inverted. A query centre without parity is
            // skipped, though exact stereo then wants none in the target; a query parity with none
            // in the target rejects the mapping.
            int same = 0;
            int inverted = 0;
            if (opts.getOption("ignoreTetrahedralStereo") != 1) {
                for (int qa : order) {
                    int qp = parity(q, qa);
                    int tp = parity(t, map[qa]);
                    if (qp == 0) {
                        if (stereoType == SearchConstants.STEREO_EXACT && tp != 0) {
                            return false;
                        }
                        continue;
                    }
                    if (tp == 0) {
                        return false;
                    }
                    if (permutationIsOdd(qa)) {
                        // The query parity is flipped when the target neighbours lie in an odd
                        // permutation of the query's order.
                        qp = 3 - qp;
                    }
                    if (qp == tp) {
                        same++;
                    } else {
                        inverted++;
                    }
                }
            }
            // Diastereomer needs both counts nonzero, enantiomer no same centre, any other type no
            // inverted centre: two query centres against a target with one inverted give same 1
            // and inverted 1, a diastereomer hit but no hit of the other types.
            switch (stereoType) {
                case SearchConstants.STEREO_DIASTEREOMER:
                    if (same == 0 || inverted == 0) {
                        return false;
                    }
                    break;
                case SearchConstants.STEREO_ENANTIOMER:
                    if (same > 0) {
                        return false;
                    }
                    break;
                default:
                    if (inverted > 0) {
                        return false;
                    }
            }
            return doubleBondStereoMatches();
        }

        /** Odd or even parity of an atom, 0 if it has none or either. */
        private int parity(Side s, int i) {
            int p = s.mol.getParity(i) & StereoConstants.PARITY_MASK;
            return p == StereoConstants.PARITY_ODD || p == StereoConstants.PARITY_EVEN ? p : 0;
        }

        /**
         * Whether the target neighbours, taken in the order of their query counterparts, are an
         * odd permutation of their own index order. Hydrogens (and the unmatched target
         * neighbour standing for the query's implicit hydrogen) count as the last neighbour.
         */
        private boolean permutationIsOdd(int qa) {
            // The target images of the query neighbours are listed in query index order, hydrogens
            // last, with a placeholder per unmapped neighbour; heavy target neighbours with no
            // query counterpart fill a placeholder or go at the end. The parity of the inversion
            // count decides: images 7, 5, 9 have one inversion, so odd.
            int ta = map[qa];
            int[] qn = q.nbr[qa].clone();
            long[] keys = new long[qn.length];
            for (int i = 0; i < qn.length; i++) {
                keys[i] = q.atoms[qn[i]].getAtno() == 1 ? Long.MAX_VALUE : qn[i];
            }
            int[] idx = sortedIndexes(keys);
            List<Integer> tn = new ArrayList<Integer>();
            for (int i : idx) {
                int qnb = qn[i];
                int m = map[qnb];
                tn.add(m >= 0 ? m : Integer.MAX_VALUE);
            }
            for (int k : t.nbr[ta]) {
                if (!tn.contains(k) && t.atoms[k].getAtno() != 1) {
                    int h = tn.indexOf(Integer.MAX_VALUE);
                    if (h >= 0) {
                        tn.set(h, k);
                    } else {
                        tn.add(k);
                    }
                }
            }
            long[] tk = new long[tn.size()];
            for (int i = 0; i < tk.length; i++) {
                int a = tn.get(i);
                // Placeholders and hydrogens get keys above every atom index.
                tk[i] = a == Integer.MAX_VALUE || t.atoms[a].getAtno() == 1 ? Long.MAX_VALUE - i : a;
            }
            int inversions = 0;
            for (int i = 0; i < tk.length; i++) {
                for (int j = i + 1; j < tk.length; j++) {
                    if (tk[i] > tk[j]) {
                        inversions++;
                    }
                }
            }
            return (inversions & 1) == 1;
        }

        private int[] sortedIndexes(long[] keys) {
            Integer[] idx = new Integer[keys.length];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
            }
            // Arrays.sort on objects is stable, so equal keys, such as two hydrogens, keep their
            // order.
            Arrays.sort(idx, (a, b) -> Long.compare(keys[a], keys[b]));
            int[] r = new int[idx.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = idx[i];
            }
            return r;
        }

        /** Cis/trans stereo of the query double bonds the double bond stereo mode selects. */
        private boolean doubleBondStereoMatches() {
            int mode = (int) opts.getOption("doubleBondStereo");
            if (mode == StereoConstants.DBS_NONE || opts.getOption("ignoreDoubleBondStereo") == 1) {
                return true;
            }
            boolean marks = false;
            // In marked mode, once any query bond carries the care flag only flagged double bonds
            // are checked; with no flag all of them are.
            for (int b = 0; b < q.mol.getBondCount() && mode == StereoConstants.DBS_MARKED; b++) {
                marks |= (q.mol.getBond(b).getFlags() & MolBond.STEREO2_CARE) != 0;
            }
            for (int b = 0; b < q.mol.getBondCount(); b++) {
                MolBond qb = q.mol.getBond(b);
                if (qb.getType() != MolBond.DOUBLE
                        || marks && (qb.getFlags() & MolBond.STEREO2_CARE) == 0) {
                    continue;
                }
                int a2 = q.mol.indexOf(qb.getAtom1());
                int a3 = q.mol.indexOf(qb.getAtom2());
                // Double bonds whose ends or reference ligands are not all mapped, or whose query
                // stereo is neither cis nor trans, are skipped.
                if (map[a2] < 0 || map[a3] < 0) {
                    continue;
                }
                int a1 = heavyLigand(q, a2, a3);
                int a4 = heavyLigand(q, a3, a2);
                if (a1 < 0 || a4 < 0 || map[a1] < 0 || map[a4] < 0) {
                    continue;
                }
                // Both sides are read against the same ligands, the target through the images of
                // the query's ligands.
                int qs = q.mol.getStereo2(qb, q.atoms[a1], q.atoms[a4]) & StereoConstants.CTUMASK;
                if (qs != StereoConstants.CIS && qs != StereoConstants.TRANS) {
                    continue;
                }
                int tb = t.bondBetween(map[a2], map[a3]);
                int ts = t.mol.getStereo2(t.mol.getBond(tb), t.atoms[map[a1]], t.atoms[map[a4]])
                        & StereoConstants.CTUMASK;
                if (qs != ts) {
                    return false;
                }
            }
            return true;
        }

        /**
         * First active neighbour other than the bond partner, -1 if there is none.
         */
        private int heavyLigand(Side s, int a, int other) {
            for (int k : s.nbr[a]) {
                if (k != other && s.active[k]) {
                    return k;
                }
            }
            return -1;
        }

        /** The transformed target atom index mapped back to the original target. */
        private int mapBack(int ti) {
            // Negative indexes, meaning unmatched, pass through unchanged.
            return targetMapper == null || ti < 0 ? ti : targetMapper.getNewToOld().map(ti);
        }

        /**
         * The hit over the original query atoms (over the target atoms in superstructure
         * search): the matched atom, for a drawn hydrogen an unused drawn hydrogen of the matched
         * atom, else -1.
         */
        private int[] buildHit() {
            int[] hit = new int[q.n];
            Arrays.fill(hit, -1);
            BitSet hUsed = new BitSet();
            // Indexed by q atoms; a folded query hydrogen takes an unused folded hydrogen next to
            // the image of its heavy atom, hUsed keeping two query hydrogens from sharing one.
            for (int i = 0; i < q.n; i++) {
                if (map[i] >= 0) {
                    hit[i] = map[i];
                } else if (q.foldedOn[i] >= 0 && map[q.foldedOn[i]] >= 0) {
                    for (int k : t.nbr[map[q.foldedOn[i]]]) {
                        if (t.foldedOn[k] >= 0 && !hUsed.get(k)) {
                            hUsed.set(k);
                            hit[i] = k;
                            break;
                        }
                    }
                }
            }
            // Values become original target atoms; in superstructure search the hit, indexed by
            // transformed target atoms, is re-indexed by original target atoms.
            if (!swapped) {
                for (int i = 0; i < hit.length; i++) {
                    hit[i] = mapBack(hit[i]);
                }
            } else if (targetMapper != null) {
                int[] r = new int[origTarget.getAtomCount()];
                Arrays.fill(r, -1);
                for (int i = 0; i < hit.length; i++) {
                    int o = mapBack(i);
                    if (o >= 0 && o < r.length) {
                        r[o] = hit[i];
                    }
                }
                hit = r;
            }
            return hit;
        }

        /** Similarity search: the dissimilarity of the fingerprints is within the threshold. */
        private boolean similar() {
            // 64-byte fingerprints, paths of up to 5 bonds, 2 bits per pattern, the default ring
            // size limit, taken from aromatized copies.
            byte[] a = ScreenMol.fingerprint(q.mol, 64, 5, 2, -1, true);
            byte[] b = ScreenMol.fingerprint(t.mol, 64, 5, 2, -1, true);
            int common = 0;
            int union = 0;
            for (int i = 0; i < a.length; i++) {
                common += Integer.bitCount((a[i] & b[i]) & 0xff);
                union += Integer.bitCount((a[i] | b[i]) & 0xff);
            }
            // Tanimoto is common bits over union bits, 1 when both are empty: 30 common of 40
            // gives 0.75, dissimilarity 0.25, accepted at a threshold of 0.25 or more.
            float tanimoto = union == 0 ? 1 : (float) common / union;
            return 1 - tanimoto <= opts.getDissimilarityThreshold();
        }
    }
}
