package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The heteroatoms of a ring or chain: where they are, whether a ring takes a Hantzsch-Widman
 * name, their "a" prefixes in order of seniority, and the lambda notation of non-standard
 * bonding numbers (P-22.2.2, P-31.1.4.2.4).
 */
class HeteroAnalyser {

    private final SimplePart part;

    /** Set by {@link #print} when the heteroatoms make the whole name of the part (disilane). */
    boolean completeName;

    HeteroAnalyser(SimplePart part) {
        this.part = part;
    }

    /** A heteroatom of a skeleton, by its element, with its locant and lambda bonding number. */
    static class HeteroAtom {
        final int atno;
        int locant;
        /**
         * -1 means the standard bonding number, which is not cited.
         */
        int lambda = -1;

        HeteroAtom(int atno) {
            this.atno = atno;
        }

        HeteroAtom(MolAtom a, int locant) {
            this(a.getAtno());
            this.locant = locant;
            this.lambda = lambdaValence(a);
        }

        @Override
        public String toString() {
            return MolAtom.nameOf(atno);
        }
    }

    /**
     * The heteroatom part of the name of the part: the locants of the heteroatoms of a ring named
     * by its stem (1,3-oxazole), the replacement prefixes of the others (2-oxa, 1-aza), or the
     * whole name of a chain of one heteroatom element (trisilane, completeName is then set).
     */
    String print(int[] descriptor, int[] numbering) {
        Molecule m = part.originalMolecule;
        HeteroAtom[] heteroAtoms = findSortedHeteroAtoms(m, numbering, part.primes);
        StringBuffer res = new StringBuffer();
        if (heteroAtoms.length == 0) {
            return "";
        }
        // When the part's name already covers the heteroatoms, only their locants are printed.
        // This happens only if the part asks for them or a lambda must be cited.
        if (part.ignoreHeteroAtoms()) {
            if (part.printHeteroLocations(heteroAtoms) || hasLambda(heteroAtoms)) {
                printHeteroAtomLocations(heteroAtoms, false, true, false, res);
            }
            return res.toString();
        }
        // An acyclic part made only of heteroatoms of one element is named whole. Example: three
        // Si atoms give "trisilane".
        if (heteroAtoms.length == m.getAtomCount() && !part.cyclic()) {
            boolean same = true;
            for (HeteroAtom h : heteroAtoms) {
                same &= h.atno == heteroAtoms[0].atno;
            }
            if (same) {
                completeName = true;
                // A nitrogen chain uses "azane" instead of the base name of the atom.
                String base = heteroAtoms[0].atno == 7 ? "azane"
                        : MonoNuclear.baseName(m.getAtom(0), null, false, true, false);
                // One atom takes no multiplier.
                return (heteroAtoms.length > 1 ? Chem.multiplier(heteroAtoms.length) : "") + base;
            }
        }
        // a single heteroatom of a monocycle is at position 1 (oxacyclododecane)
        printReplacementPrefixes(heteroAtoms, numbering != null && !(part instanceof Monocycle && heteroAtoms.length == 1), false, res);
        return res.toString();
    }

    /** Replacement prefixes with their locants, each element in order of seniority: "2,5-dioxa-8-aza". */
    private static void printReplacementPrefixes(HeteroAtom[] heteroAtoms, boolean locants, boolean halogens, StringBuffer res) {
        boolean[] done = new boolean[heteroAtoms.length];
        for (;;) {
            int best = -1;
            for (int i = 0; i < heteroAtoms.length; i++) {
                // Each pass picks the most senior element left; on ties the earlier atom wins. All
                // atoms of that element are then marked done, so there is one pass per element.
                if (!done[i] && (best == -1 || Chem.seniority(heteroAtoms[i].atno) > Chem.seniority(heteroAtoms[best].atno))) {
                    best = i;
                }
            }
            if (best == -1) {
                return;
            }
            int atno = heteroAtoms[best].atno;
            IntVector loc = new IntVector();
            StringBuffer lambdas = new StringBuffer();
            for (int i = 0; i < heteroAtoms.length; i++) {
                if (!done[i] && heteroAtoms[i].atno == atno) {
                    done[i] = true;
                    loc.add(heteroAtoms[i].locant);
                    if (heteroAtoms[i].lambda > 0) {
                        if (lambdas.length() > 0) {
                            lambdas.append(',');
                        }
                        lambdas.append(Util.locant(heteroAtoms[i].locant));
                        printLambda(heteroAtoms[i].lambda, false, lambdas);
                    }
                }
            }
            if (res.length() > 0) {
                Util.appendDash(res);
            }
            if (locants) {
                int[] l = loc.toArray();
                // Sorted so the locants print in ascending order whatever order the atoms came in.
                Arrays.sort(l);
                Util.printLocants(l, res);
                res.append('-');
            }
            // The lambda locants come after the plain locants and before the prefix.
            if (lambdas.length() > 0) {
                res.append(lambdas).append('-');
            }
            String prefix = Chem.aPrefixForAtom(atno, false, halogens);
            // An element with no replacement prefix aborts the whole name.
            if (prefix == null) {
                throw new S2NRuntimeException.UnsupportedStructureException("no replacement prefix for " + MolAtom.nameOf(atno));
            }
            res.append(Chem.diMultiplier(loc.size())).append(prefix);
        }
    }

    /** The sorted locants of the heteroatoms of the part in the numbering. */
    int[] heteroAtomLocations(int[] numbering, int[] primes) {
        return locants(findSortedHeteroAtoms(part.originalMolecule, numbering, primes));
    }

    /** Prints locants as "1,3-". */
    static void printHeteroAtomLocations(int[] locants, boolean bracket, StringBuffer to) {
        if (locants.length == 0) {
            return;
        }
        if (bracket) {
            to.append('[');
        }
        Util.printLocants(locants, to);
        to.append(bracket ? "]" : "-");
    }

    /** Prints the locants of the heteroatoms, with their lambda bonding numbers if asked: "1,3-", "1λ⁴,3-". */
    static void printHeteroAtomLocations(HeteroAtom[] heteroAtoms, boolean bracket, boolean printLambdas, boolean plain, StringBuffer to) {
        if (heteroAtoms.length == 0) {
            return;
        }
        if (bracket) {
            to.append('[');
        }
        for (int i = 0; i < heteroAtoms.length; i++) {
            if (i > 0) {
                to.append(',');
            }
            to.append(Util.locant(heteroAtoms[i].locant));
            if (printLambdas) {
                printLambda(heteroAtoms[i].lambda, plain, to);
            }
        }
        to.append(bracket ? "]" : "-");
    }

    boolean hasLambda(HeteroAtom[] heteroAtoms) {
        for (HeteroAtom h : heteroAtoms) {
            if (h.lambda > 0) {
                return true;
            }
        }
        return false;
    }

    /** The heteroatoms with their locants in the numbering, as compared by {@link #compareHeteroAtoms}. */
    static HeteroAtom[] findHeteroAtoms(Molecule m, int[] numbering, int[] primes) {
        return findSortedHeteroAtoms(m, numbering, primes);
    }

    /** The heteroatoms sorted by locant (by seniority without numbering). */
    static HeteroAtom[] findSortedHeteroAtoms(Molecule m, int[] numbering, int[] primes) {
        return findSortedHeteroAtoms(m, numbering, primes, true);
    }

    /**
     * As {@link #findSortedHeteroAtoms(Molecule, int[], int[])}; unless global, the heteroatoms
     * of spiro components whose names hold them are left out.
     */
    static HeteroAtom[] findSortedHeteroAtoms(Molecule m, int[] numbering, int[] primes, boolean global) {
        ArrayList<HeteroAtom> res = new ArrayList<>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (isHetero(a) && (global || primes == null || !GeneralSpiroNamer.getBit(primes[i], 1))) {
                res.add(new HeteroAtom(a, Util.locant(i, numbering, primes)));
            }
        }
        // Ordered by locant first. Equal locants, as when there is no numbering, are ordered most
        // senior element first.
        res.sort((x, y) -> x.locant != y.locant ? Util.setComparison(new int[] {x.locant}, new int[] {y.locant})
                : Chem.seniority(y.atno) - Chem.seniority(x.atno));
        return res.toArray(new HeteroAtom[0]);
    }

    /** Compares the locant sets of the heteroatoms, then their locants in order of seniority. */
    static int compareHeteroAtoms(HeteroAtom[] a, HeteroAtom[] b) {
        // The whole locant set decides first. Only on a tie do the locants taken in seniority
        // order decide. Example: O and N at {1,3} tie on the set; with oxygen senior to nitrogen,
        // [1,3] for 1-oxa-3-aza beats [3,1].
        int diff = Util.setComparison(locants(a), locants(b));
        if (diff != 0) {
            return diff;
        }
        return Util.pointToPointComparison(locantsBySeniority(a), locantsBySeniority(b));
    }

    private static int[] locants(HeteroAtom[] heteroAtoms) {
        int[] res = new int[heteroAtoms.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = heteroAtoms[i].locant;
        }
        return res;
    }

    private static int[] locantsBySeniority(HeteroAtom[] heteroAtoms) {
        HeteroAtom[] sorted = heteroAtoms.clone();
        Arrays.sort(sorted, (x, y) -> x.atno != y.atno ? Chem.seniority(y.atno) - Chem.seniority(x.atno)
                : Util.setComparison(new int[] {x.locant}, new int[] {y.locant}));
        return locants(sorted);
    }

    /**
     * The numberings that give the lowest locants to the heteroatoms, all together and then in
     * order of seniority (P-31.1.4.2.4), then to the free valence.
     */
    static int[][][] bestHeteroResults(Molecule m, MolAtom radical, int[][][] candidates) {
        // && binds tighter than ||. The candidates are returned as they are when there are fewer
        // than two, when the first has no numbering, or when there are neither heteroatoms nor a
        // free valence to compare.
        if (candidates.length < 2 || candidates[0][1] == null || !hasHeteroAtoms(m) && radical == null) {
            return candidates;
        }
        int r = radical == null ? -1 : m.indexOf(radical);
        ArrayList<int[][]> res = new ArrayList<>();
        for (int[][] c : candidates) {
            // Candidates without a numbering (c[1] null) take no part and are dropped from the
            // result.
            if (c[1] == null) {
                continue;
            }
            if (res.isEmpty()) {
                res.add(c);
                continue;
            }
            // All kept candidates tie, so comparing with the first is enough.
            int[] best = res.get(0)[1];
            int diff = compareHeteroAtoms(findHeteroAtoms(m, c[1], null), findHeteroAtoms(m, best, null));
            // A full tie on heteroatoms is broken by the lower locant of the free valence.
            if (diff == 0 && r >= 0) {
                diff = Util.setComparison(new int[] {c[1][r]}, new int[] {best[r]});
            }
            // A strictly better candidate discards the ties collected so far; an equal one joins
            // them.
            if (diff < 0) {
                res.clear();
            }
            if (diff <= 0) {
                res.add(c);
            }
        }
        // If no candidate had a numbering, the input comes back unchanged.
        return res.isEmpty() ? candidates : res.toArray(new int[0][][]);
    }

    static int[][][] bestHeteroResults(Molecule m, int[][][] candidates) {
        return bestHeteroResults(m, null, candidates);
    }

    /** Prefixes naming the heteroatoms of the molecule in the numbering: "1,4-dioxa", "2λ⁴-thia". */
    static void nameHeteroAtoms(Molecule m, int[] numbering, int[] primes, boolean bracket, StringBuffer res) {
        // global is false, so heteroatoms of spiro components already cited in their own names are
        // left out.
        HeteroAtom[] heteroAtoms = findSortedHeteroAtoms(m, numbering, primes, false);
        if (heteroAtoms.length == 0) {
            return;
        }
        int start = res.length();
        printReplacementPrefixes(heteroAtoms, numbering != null, false, res);
        // Brackets are added only if some prefix was printed.
        if (bracket && res.length() > start) {
            res.insert(start, '(').append(')');
        }
    }

    /** The lambda bonding numbers of the heteroatoms with non-standard ones: "1λ⁴,3λ⁴-". */
    static void addLambdas(Molecule m, int[] numbering, int[] primes, StringBuffer res) {
        ArrayList<HeteroAtom> lambdas = new ArrayList<>();
        for (HeteroAtom h : findSortedHeteroAtoms(m, numbering, primes)) {
            if (h.lambda > 0) {
                lambdas.add(h);
            }
        }
        if (!lambdas.isEmpty()) {
            printHeteroAtomLocations(lambdas.toArray(new HeteroAtom[0]), false, true, false, res);
        }
    }

    private static boolean isHetero(MolAtom a) {
        int atno = a.getAtno();
        // Carbon, hydrogen and atomic numbers above 118, which no element has, are not
        // heteroatoms.
        return atno != 6 && atno != 1 && atno < 119;
    }

    static boolean hasHeteroAtoms(Molecule m) {
        for (MolAtom a : m.getAtomArray()) {
            if (isHetero(a)) {
                return true;
            }
        }
        return false;
    }

    /** The indexes of the heteroatoms of the molecule. */
    static IntVector findHeteroAtoms(Molecule m) {
        IntVector res = new IntVector();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (isHetero(m.getAtom(i))) {
                res.add(i);
            }
        }
        return res;
    }

    /**
     * True if the ring takes a Hantzsch-Widman name: 3 to 10 members, with heteroatoms that all
     * have an "a" prefix allowed there (P-22.2.2.1.1).
     */
    static boolean hantzschWidmann(Molecule m) {
        int size = m.getAtomCount();
        // A Hantzsch-Widman ring has 3 to 10 members and at least one heteroatom.
        if (size < 3 || size > 10 || !hasHeteroAtoms(m)) {
            return false;
        }
        for (MolAtom a : m.getAtomArray()) {
            if (isHetero(a) && Chem.aPrefixForAtom(a.getAtno(), true, false) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the "a" prefixes of the heteroatoms, most senior first, each with its multiplier
     * ("dioxa", "oxaza"); a final "a" is elided before a vowel, and in a Hantzsch-Widman name
     * before the stem.
     */
    static void heteroNamePrefix(HeteroAtom[] heteroAtoms, boolean hantzschWidman, StringBuffer res) {
        boolean[] done = new boolean[heteroAtoms.length];
        while (true) {
            int best = -1;
            for (int i = 0; i < heteroAtoms.length; i++) {
                if (!done[i] && (best == -1 || Chem.seniority(heteroAtoms[i].atno) > Chem.seniority(heteroAtoms[best].atno))) {
                    best = i;
                }
            }
            if (best == -1) {
                return;
            }
            int count = 0;
            int atno = heteroAtoms[best].atno;
            for (int i = 0; i < heteroAtoms.length; i++) {
                if (!done[i] && heteroAtoms[i].atno == atno) {
                    done[i] = true;
                    count++;
                }
            }
            // Halogen prefixes are allowed only outside Hantzsch-Widman names.
            String prefix = Chem.aPrefixForAtom(atno, hantzschWidman, !hantzschWidman);
            if (prefix == null) {
                throw new S2NRuntimeException("No replacement prefix for " + MolAtom.nameOf(atno));
            }
            Util.appendRemovingVowel(Chem.diMultiplier(count) + prefix, res);
        }
    }

    /** The bonding number to give in lambda notation, or -1 if it is the standard one. */
    static int lambdaValence(MolAtom a) {
        a = SubmoleculeBuilder.originalAtom(a);
        return Chem.hasNonStandardBondingNumber(a) ? Chem.getRealValence(a) : -1;
    }

    /**
     * Indexed by digit value: ¹, ² and ³ come from Latin-1, the other digits from the superscript
     * block.
     */
    private static final String SUPERSCRIPTS = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";

    /** Appends λ with the bonding number, in superscript digits unless plain is asked for. */
    static void printLambda(int valence, boolean plain, StringBuffer res) {
        // Values of zero or below, including -1 for a standard bonding number, print nothing.
        if (valence <= 0) {
            return;
        }
        res.append('\u03bb');
        String digits = Integer.toString(valence);
        if (plain) {
            res.append(digits);
        } else {
            for (int i = 0; i < digits.length(); i++) {
                // Each decimal digit is mapped on its own. Example: 4 gives "λ⁴" and 10 gives
                // "λ¹⁰".
                res.append(SUPERSCRIPTS.charAt(digits.charAt(i) - '0'));
            }
        }
    }
}
