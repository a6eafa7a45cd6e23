package beldetia.core.calculations;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.common.util.Pair;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.Smolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ElementalAnalysisCalc {

    private final Log log = LogFactory.getLog(ElementalAnalysisCalc.class);
    /**
     * Exclusive upper bound for atomic numbers counted as elements.
     */
    private static final int ELEMENT_COUNT = PeriodicSystem.getElementCount();
    /**
     * Regex pattern for formulas. Here is a full breakdown of the generated regex:
     * <pre>
     * (
     * [1-9]\d*\(                       - integer immediately followed by a '(' - multiple-formulas
     * (
     * ([A-Z][a-z]?([1-9]\d*)?)|        - element symbol optionally followed by an integer - element/elements in REGEX_formula_block group
     * (\[\d+[A-Z][a-z]?\]([1-9]\d*)?)  - integer in '[]' followed by an element symbol optionally followed by an integer - element/elements in REGEX_formula_block group
     * )+                               - [END] REGEX_formula_block
     * \)|                              - end of REGEX_formula_block_par group
     * (([A-Z][a-z]?([1-9]\d*)?)|(\[\d+[A-Z][a-z]?\]([1-9]\d*)?))+  - REGEX_formula_block (multiple-formulas without repetition count)
     * )
     * (                                - group for multiple fragments of the formula
     * \.[1-9]\d*\((([A-Z][a-z]?([1-9]\d*)?)|(\[\d+[A-Z][a-z]?\]([1-9]\d*)?))+\)|        - multifragment formula block with repetition count
     * \.(([A-Z][a-z]?([1-9]\d*)?)|(\[\d+[A-Z][a-z]?\]([1-9]\d*)?))+                     - multifragment formula block without repetition count
     * )*
     * </pre>
     */
    private static final String REGEX_FORMULA_ELEMENT = "([A-Z][a-z]?([1-9]\\d*)?)|(\\[\\d+[A-Z][a-z]?\\]([1-9]\\d*)?)";
    private static final String REGEX_FORMULA_BLOCK = "(([A-Z][a-z]?([1-9]\\d*)?)|(\\[\\d+[A-Z][a-z]?\\]([1-9]\\d*)?))+";
    private static final String REGEX_FORMULA_BLOCK_PAR = "[1-9]\\d*\\(" + REGEX_FORMULA_BLOCK + "\\)";
    private static final String REGEX_FORMULA = "(" + REGEX_FORMULA_BLOCK_PAR + "|" + REGEX_FORMULA_BLOCK + ")"
            + "(\\." + REGEX_FORMULA_BLOCK_PAR + "|" + "\\." + REGEX_FORMULA_BLOCK + ")*";
    /**
     * components of REGEX_formula_block
     * <pre>
     * [A-Za-z]+       element symbol
     * (?<=\[)\d+      integer immediately after a '[' character
     * \d+$            integer at the end of the string
     * ^\d+            integer at the start of the string
     * </pre>
     */
    private static final String REGEX_ELEMENT_SYMBOL = "[A-Za-z]+";
    private static final String REGEX_MASSNO = "(?<=\\[)\\d+";
    private static final String REGEX_POSITIVE_INTEGER_AT_END = "\\d+$";
    private static final String REGEX_GROUP_COUNT = "^\\d+";
    /**
     * Subtracted once per unit of positive charge in mass and exactMass.
     */
    private static final BigDecimal ELECTRON_MASS = new BigDecimal("0.0005485799");
    /**
     * Significant digits of the rescaled natural abundances.
     */
    private static final int ABUNDANCE_PRECISION = 10;
    /**
     * Parallel arrays: only the first length entries are valid, one per element and mass number,
     * with 0 meaning natural composition.
     */
    private int[] atno;
    private int[] massno;
    private int[] count;
    private int length = -1;
    private int charge = 0;
    private int multicenterConnectionCount = 0;
    private MoleculeGraph mol;
    private boolean hasCarbon = false;
    private boolean sorted = false;
    private boolean initialized = false;
    /**
     * filter[i] true keeps atom i; null keeps all atoms.
     */
    private boolean[] filter;
    private Vector<Sgroup> polymerSgroups = null;
    private boolean hasUndefinedRepeatCountPolymer = false;
    private String inputFormula;
    /**
     * Compiled patterns used for initialization from formula string (for string-only molecules)
     */
    private Pattern formulaPattern = null;
    private Pattern formulaElementPattern = null;
    private Pattern elementSymbolPattern = null;
    private Pattern massNoPattern = null;
    private Pattern countPattern = null;
    private Pattern groupCountPattern = null;
    /**
     * Set by dotFormula: order[k] is the fragment index written at position k.
     */
    private int[] order = null;

    /**
     * Collect the element counts from the molecule graph
     */
    private void initialize() {
        int atomCount = mol.getAtomCount();
        boolean filtered = (filter != null);

        charge = 0;
        // Each atom adds at most one entry and implicit hydrogens at most one more, so atomCount +
        // 1 entries always suffice. Arrays are reused when large enough, and length == -1 marks
        // arrays never allocated.
        if ((length == -1) || (atno == null) || (atno.length < atomCount + 1)) {
            atno = new int[atomCount + 1];
            massno = new int[atomCount + 1];
            count = new int[atomCount + 1];
        }

        length = 0;
        int implicit = 0;
        hasCarbon = false;
        for (int i = 0; i < atomCount; i++) {
            if (filtered && !filter[i]) {
                continue;
            }

            MolAtom ma = mol.getAtom(i);
            int atomicNumber = ma.getAtno();

            // Charge is summed for every atom passing the filter, including atoms whose atomic
            // number is outside the range below and so are not counted as an element.
            charge += ma.getCharge();

            // Only atomic numbers 1..ELEMENT_COUNT-1 become entries; other atoms add neither
            // element count nor implicit hydrogens.
            if (atomicNumber > 0 && atomicNumber < ELEMENT_COUNT) {
                int m = ma.getMassno();
                storeAtom(atomicNumber, m, 1);
                implicit += ma.getImplicitHcount();
                if (atomicNumber == 6) {
                    hasCarbon = true;
                }
            }
        }
        // Bond orders from the central atoms of multicenter groups reduce the implicit hydrogen
        // total. For example, 3 implicit H and one single bond to a central atom leave 2.
        // Hydrogens are stored only when the result stays positive.
        implicit -= this.multicenterConnectionCount;
        if (implicit > 0) {
            // Implicit hydrogens get mass number 0 and so merge with explicit natural-composition
            // hydrogens.
            storeAtom(1, 0, implicit);
        }

        sorted = false;
        // Collecting polymer groups also sets hasUndefinedRepeatCountPolymer, which every public
        // query checks right after initialization.
        polymerSgroups = collectPolymerSgroups();
        initialized = true;
    }

    /**
     * Parses inputFormula into the parallel arrays. The whole string must first match
     * REGEX_FORMULA, then each dot-separated fragment is scanned token by token. Entries are not
     * merged, so the same element may appear more than once; formatting sums adjacent entries
     * after sorting. For example, "2(CH3)" gives C count 2 and H count 6.
     */
    private boolean initializeFromFormula() {
        if (this.inputFormula == null) {
            return false;
        }
        initializeRegexPatterns();
        Matcher formulaMatcher = formulaPattern.matcher(this.inputFormula);
        if (!formulaMatcher.matches()) {
            return false;
        }
        IntVector atnoVector = new IntVector();
        IntVector massnoVector = new IntVector();
        IntVector countVector = new IntVector();
        String[] fragments = this.inputFormula.split("\\.");
        for (String frag : fragments) {
            Matcher groupCountMatcher = this.groupCountPattern.matcher(frag);
            // A leading integer multiplies every count in the fragment; fragments without one
            // count once.
            int groupCount = groupCountMatcher.find() ? Integer.parseInt(groupCountMatcher.group()) : 1;
            Matcher formulaElementMatcher = this.formulaElementPattern.matcher(frag);
            ArrayList<String> elementsInFormula = new ArrayList<String>();
            // The element pattern needs a letter or '[', so the group count and parentheses are
            // never taken as tokens.
            while (formulaElementMatcher.find()) {
                elementsInFormula.add(formulaElementMatcher.group());
            }
            for (int i = 0; i < elementsInFormula.size(); i++) {
                String elementInfo = elementsInFormula.get(i);
                Matcher elementSymbolMatcher = this.elementSymbolPattern.matcher(elementInfo);
                Matcher massNoMatcher = this.massNoPattern.matcher(elementInfo);
                // The count is the token's trailing integer, so "[13C]" counts 1 and "[13C]2"
                // counts 2. The mass number is the integer right after '['.
                Matcher countMatcher = this.countPattern.matcher(elementInfo);
                if (elementSymbolMatcher.find()) {
                    String elementSymbol = elementSymbolMatcher.group();
                    int atomNo = PeriodicSystem.findAtomicNumber(elementSymbol);
                    // An unknown symbol clears the arrays and rejects the whole formula.
                    if (atomNo == -1) {
                        this.atno = null;
                        this.massno = null;
                        this.count = null;
                        initialized = false;
                        return false;
                    }
                    atnoVector.add(atomNo);
                    // D and T fix the mass number to 2 and 3; a bracketed mass number on them
                    // rejects the formula.
                    if (elementSymbol.equalsIgnoreCase("D") || elementSymbol.equalsIgnoreCase("T")) {
                        // mass number should not be defined in this case
                        if (massNoMatcher.find()) {
                            return false;
                        }
                        massnoVector.add(elementSymbol.equalsIgnoreCase("D") ? 2 : 3);
                    } else {
                        massnoVector.add(massNoMatcher.find() ? Integer.parseInt(massNoMatcher.group()) : 0);
                    }
                    countVector.add((countMatcher.find() ? Integer.parseInt(countMatcher.group()) : 1) * groupCount);
                }
            }
        }
        this.atno = atnoVector.toArray();
        this.massno = massnoVector.toArray();
        this.count = countVector.toArray();
        length = atno.length;
        hasCarbon = atnoVector.contains(6);
        // A formula with no element tokens is rejected.
        return length > 0;
    }

    private void initializeRegexPatterns() {
        if (this.formulaPattern == null) {
            // compile all needed regular expressions
            this.formulaPattern = Pattern.compile(REGEX_FORMULA);
            this.formulaElementPattern = Pattern.compile(REGEX_FORMULA_ELEMENT);
            this.elementSymbolPattern = Pattern.compile(REGEX_ELEMENT_SYMBOL);
            this.massNoPattern = Pattern.compile(REGEX_MASSNO);
            this.countPattern = Pattern.compile(REGEX_POSITIVE_INTEGER_AT_END);
            this.groupCountPattern = Pattern.compile(REGEX_GROUP_COUNT);
        }
    }

    /**
     * Retrieves element by element number and mass number
     *
     * @param z	element number
     * @param m	mass number (0 for natural isotope composition)
     * @return index of data element
     */
    private int indexOf(int z, int m) {
        for (int i = 0; i < length; i++) {
            if ((atno[i] == z) && (massno[i] == m)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Create new data element or increase count
     *
     * @param z	element number
     * @param m	mass number (0 for natural isotope composition)
     * @param c	number of atoms
     */
    private void storeAtom(int z, int m, int c) {
        int i = indexOf(z, m);
        if (i == -1) {
            i = length++;
            atno[i] = z;
            massno[i] = m;
            count[i] = 0;
        }
        count[i] += c;
    }

    private void sort() {
        if (length > 1) {
            quickSort(0, length - 1);
        }
        sorted = true;
    }

    /**
     * Compares the elements at position i and j of array atno by their order in formula
     * that is carbon first, hydrogen second, other elements ordered alphabetically.
     * When there are no carbon atoms in the molecule, the order of hydrogyen is alphabetic
     * as well.
     *
     * @param i position of first element
     * @param j position of second element
     * @return negative if i less than j in formula order, 0 if i = j, and positive if i greater than j
     */
    private int compare(int i, int j) {
        // Within one element, entries are ordered by mass number, so natural composition (0)
        // precedes explicit isotopes.
        if (atno[i] == atno[j]) {
            return massno[i] - massno[j];
        } else if (hasCarbon) {
            if (atno[i] == 6) {
                return -1;
            } else if (atno[j] == 6) {
                return 1;
            } else if (atno[i] == 1) {
                return (atno[j] == 6) ? 1 : -1;
            } else if (atno[j] == 1) {
                return (atno[i] == 6) ? -1 : 1;
            }
        }
        // Without carbon, hydrogen is ordered alphabetically with the rest; for example, HCl is
        // written ClH.
        return PeriodicSystem.getSymbol(atno[i]).compareTo(
                        PeriodicSystem.getSymbol(atno[j]));
    }

    /**
     * Swaps the elements at position i and j of the three arrays atno, massno, and count.
     *
     * @param i position of first element
     * @param j position of second element
     */
    private void swap(int i, int j) {
        int t = atno[i];
        atno[i] = atno[j];
        atno[j] = t;
        t = massno[i];
        massno[i] = massno[j];
        massno[j] = t;
        t = count[i];
        count[i] = count[j];
        count[j] = t;
    }

    /**
     * Quicksort using the compare and swap methods.
     *
     * @param min start index
     * @param max last index
     */
    private void quickSort(int min, int max) {
        if (min >= max) {
            return;
        }

        // select and place the pivot to the first position
        swap(min, (min + max) / 2);

        // quicksort partition method
        int last = min;
        // Invariant: positions min+1..last hold entries that sort before the pivot.
        for (int i = min + 1; i <= max; i++) {
            if (compare(min, i) > 0) {
                if (last + 1 == i) {
                    last++;
                } else {
                    last++;
                    swap(last, i);
                }
            }
        }
        if (min != last) {
            // The pivot lands in its final position at last and is excluded from both recursive
            // ranges.
            swap(min, last);
        }

        // quicksort both parts
        quickSort(min, last - 1);
        quickSort(last + 1, max);
    }

    /**
     * Round the value to the needed precision.
     *
     * @param result the value to round
     * @param precision the precision to round
     * @return the rounded value
     */
    private double round(BigDecimal result, int precision) {
        // HALF_UP rounding, e.g. 12.0105 at precision 3 gives 12.011.
        BigDecimal rounded = result.setScale(precision, BigDecimal.ROUND_HALF_UP);
        return rounded.doubleValue();
    }

    /**
     * @return the underlying smolecule
     */
    public Smolecule getSmolecule() {
        return this.mol.smol();
    }
    /* *************************************************************************
     * Public methods.
     ***************************************************************************
     */

    /**
     * Create new calculator based on a formula. Only simple, well-defined formulas are accepted!
     * Formulas containing brackets, radicals or ions may not be accepted.
     *
     * @param formula valid formula, can not be null
     * @throws IllegalArgumentException if formula is not valid
     */
    public void setMolecule(String formula) throws IllegalArgumentException {
        // Resets filter, state and inputFormula through the general setter first. inputFormula
        // must be assigned afterwards, because that setter clears it.
        setMolecule((MoleculeGraph) null,
                null,
                true,
                true);
        //Cleaning up after previous initializations of a Molecule
        this.inputFormula = formula;
        this.hasUndefinedRepeatCountPolymer = false;
        this.polymerSgroups = null;
        this.sorted = false;
        
        // Parsing happens here, so an invalid formula fails at once instead of on the first query.
        initialized = initializeFromFormula();
        if (!initialized) {
            throw new IllegalArgumentException("Invalid formula: " + this.inputFormula);
        }
    }

    /**
     * Create new calculator based on a molecule graph.
     *
     * @param mol	the input molecule, can be null
     */
    public void setMolecule(MoleculeGraph mol) {
        this.setMolecule(mol, null, true, true);
    }

    /**
     * Count multicenter bond connections
     *
     * @param m the molecule
     * @return the total multicenter bond connections
     */
    private int countMultiCenterConnections(Molecule m) {
        int result = 0;
        for (Sgroup sg : m.getSgroupArray()) {
            if (sg instanceof MulticenterSgroup) {
                MulticenterSgroup mcsg = (MulticenterSgroup) sg;
                // With a filter, only the groups whose central atom it keeps are counted.
                if (filter != null && !filter[m.indexOf(mcsg.getCentralAtom())]) {
                    continue;
                }
                for (int i = 0; i < mcsg.getCentralAtom().getBondCount(); i++) {
                    MolBond bond = mcsg.getCentralAtom().getBond(i);
                    // Coordinate bonds are skipped; every other bond of the central atom adds its
                    // bond type value.
                    if (bond.isCoordinate()) {
                        continue;
                    }
                    int type = bond.getType();
                    result += type;

                }
            }
        }
        return result;
    }

    /**
     * Create new calculator based on a molecule graph.
     *
     * @param mol the input molecule
     * @deprecated Smolecule is no longer supported
     */
    @Deprecated
    public void setMolecule(Smolecule mol) {
        throw new UnsupportedOperationException("smolecule is not supported any more");
    }

    /**
     * Create new calculator based on a molecule graph.
     *
     * @param mol the molecule graph, can be null
     * @param filter boolean filter for molecule atoms
     * @param resetMulticenterCount reset multicenter connection
     * count based on the molecule
     * @param expandSgroups whether
     * {@link #replaceAllExactSRUToMultiple(beldetia.struc.Molecule)} and
     * {@link beldetia.struc.Molecule#ungroupSgroups(java.util.EnumSet)} are needed
     */
    protected void setMolecule(MoleculeGraph mol, boolean[] filter,
                               boolean resetMulticenterCount, boolean expandSgroups) {
        if (log.isTraceEnabled()) {
            log.trace("setMolecule");
            log.trace(mol);
            log.trace("  filter:                " + Arrays.toString(filter));
            log.trace("  resetMulticenterCount: " + resetMulticenterCount);
            log.trace("  expandSgroups:         " + expandSgroups);
        }
        this.filter = filter;
        this.initialized = false;
        this.hasUndefinedRepeatCountPolymer = false;
        this.inputFormula = null;
        if (mol instanceof Molecule) {
            Molecule m = (Molecule) mol;
            if (log.isTraceEnabled()) {
                log.trace("  sgroup count: " + m.getSgroupCount());
            }
            // When S-groups are present, a clone is edited, so expanding groups never alters the
            // caller's molecule.
            if (m.getSgroupCount() > 0) {
                m = m.clone();
                if (expandSgroups) {
                    // Integer-subscript SRUs become Multiple groups first, so the ungrouping below
                    // expands them into repeated atoms.
                    ElementalAnalysisCalc.replaceAllExactSRUToMultiple(m, log);
                    if (log.isTraceEnabled()) {
                        log.trace("After replacing exact SRUs:");
                        log.trace(m);
                    }
                    EnumSet<SgroupType> sgroupTypesToUngroup = EnumSet.allOf(SgroupType.class);
                    // Multicenter groups are kept so countMultiCenterConnections can still find
                    // them.
                    sgroupTypesToUngroup.remove(SgroupType.MULTICENTER);
                    // SRUs are kept for the polymer formula
                    sgroupTypesToUngroup.remove(SgroupType.SRU);
                    m.ungroupSgroups(sgroupTypesToUngroup);
                    if (log.isTraceEnabled()) {
                        log.trace("After ungroup sgroups:");
                        log.trace(m);
                    }
                }
                mol = m;
            }
            // When false, the count from the previous molecule stays in effect.
            if (resetMulticenterCount) {
                this.multicenterConnectionCount = countMultiCenterConnections(m);
            }
            if (log.isTraceEnabled()) {
                log.trace("Molecule:");
                log.trace("  atomCount:                  " + m.getAtomCount());
                log.trace("  bondCount:                  " + m.getBondCount());
                log.trace("  multicenterConnectionCount: " + this.multicenterConnectionCount);
            }

        }
        this.mol = mol;
    }

    /**
     * Exact repetition count SRUs are replaced by Multiple
     *
     * @param molecule molecule with S groups
     */
    private static void replaceAllExactSRUToMultiple(final Molecule molecule, final Log loggerOrNull) {
        if ((loggerOrNull != null) && loggerOrNull.isTraceEnabled()) {
            loggerOrNull.trace("replaceAllExactSRUToMultiple()");
        }
        for (final Sgroup group : molecule.getSgroupArray()) {
            if ((loggerOrNull != null) && loggerOrNull.isTraceEnabled()) {
                loggerOrNull.trace("  Process group " + group.toString());
                loggerOrNull.trace("    is repeating group:     " + (group instanceof RepeatingUnitSgroup));
            }
            if (group instanceof RepeatingUnitSgroup) {
                final RepeatingUnitSgroup sru = (RepeatingUnitSgroup) group;
                if ((loggerOrNull != null) && loggerOrNull.isTraceEnabled()) {
                    loggerOrNull.trace("    exact repetition count: " + ElementalAnalysisCalc.isExactRepetitionCount(sru));
                    loggerOrNull.trace("    sru internals:");
                    loggerOrNull.trace(sru.internalsToString());
                }
                // Only SRUs with an integer subscript are replaced; others remain and later mark
                // the repeat count as undefined.
                if (ElementalAnalysisCalc.isExactRepetitionCount(sru)) {
                    ElementalAnalysisCalc.replaceSRUToMultiple(molecule, sru);
                    if ((loggerOrNull != null) && loggerOrNull.isTraceEnabled()) {
                        loggerOrNull.trace("    After replaceSRUToMultiple() returned:");
                        loggerOrNull.trace(molecule);
                    }
                }
            }
        }
    }

    @SuppressWarnings({"unused"})
    private static void replaceAllExactSRUToMultiple(final Molecule molecule) {
        ElementalAnalysisCalc.replaceAllExactSRUToMultiple(molecule, null);
    }

    /**
     * Moves atoms, subscript, children and the parent link of the SRU onto a new Multiple group,
     * then ungroups the SRU.
     */
    private static void replaceSRUToMultiple(final Molecule molecule, final RepeatingUnitSgroup sru) {
        final MultipleSgroup multiple = (MultipleSgroup) SgroupFactory.createSgroup(molecule, SgroupType.MULTIPLE);
        for (final MolAtom atom : sru.getAtomArray()) {
            multiple.add(atom);
        }
        multiple.setSubscript(sru.getSubscript());
        multiple.setXState(2);
        // Children are copied into an array first, because they are removed from the SRU while
        // being moved.
        final Sgroup[] childrens = new Sgroup[sru.getChildSgroupCount()];
        for (int i = 0; i < childrens.length; i++) {
            childrens[i] = sru.getChildSgroup(i);
        }
        for (int i = 0; i < childrens.length; i++) {
            sru.removeChildSgroup(childrens[i]);
            multiple.addChildSgroup(childrens[i]);
        }
        if (sru.getParentSgroup() != null) {
            sru.getParentSgroup().addChildSgroup((multiple));
        }
        molecule.ungroupSgroup(sru);
        molecule.addSgroup(multiple, true);
    }

    /**
     * True for any subscript Integer.parseInt accepts, such as "3", "0" or "-2"; null or "n"
     * throws NumberFormatException and gives false.
     */
    private static boolean isExactRepetitionCount(final RepeatingUnitSgroup sru) {
        try {
            Integer.parseInt(sru.getSubscript());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the total number of atoms.
     *
     * @return total number of atoms in formula
     */
    public int atomCount() {
        if (!initialized) {
            initialize();
        }
        // -1 signals a polymer with undefined repeat count; callers must check it before doing
        // arithmetic.
        if (this.hasUndefinedRepeatCountPolymer) {
            return -1;
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            result += count[i];
        }
        return result;
    }

    /**
     * Returns total number of atoms of element z in formula
     *
     * @param z	element number
     * @return number of atoms of element with element number z
     */
    public int atomCount(int z) {
        if (!initialized) {
            initialize();
        }
        if (this.hasUndefinedRepeatCountPolymer) {
            return -1;
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            if (atno[i] == z) {
                result += count[i];
            }
        }
        return result;
    }

    /**
     * Returns total number of atoms of element z with mass number m
     *
     * @param z	element number
     * @param m	mass number (0 for natural isotope composition)
     * @return number of atoms of element with element number z
     */
    public int atomCount(int z, int m) {
        if (!initialized) {
            initialize();
        }
        if (this.hasUndefinedRepeatCountPolymer) {
            return -1;
        }
        int i = indexOf(z, m);
        if (i >= 0) {
            return count[i];
        } else {
            return 0;
        }
    }

    /**
     * Returns the molecular mass (molecular weight)
     *
     * @return molecular mass (molecular weight)
     */
    public double mass() {
        if (!initialized) {
            initialize();
        }
        if (this.hasUndefinedRepeatCountPolymer) {
            return Double.NaN;
        }
        BigDecimal result = new BigDecimal(0);

        for (int i = 0; i < length; i++) {
            // The double goes through String.valueOf, so BigDecimal gets the short decimal form
            // rather than the full binary expansion.
            BigDecimal mass = new BigDecimal(String.valueOf(PeriodicSystem.getMass(atno[i], massno[i])));
            BigDecimal atomCount = new BigDecimal(count[i]);
            result = result.add(mass.multiply(atomCount));
        }
        // Electron mass is subtracted once per unit of positive charge and added once per unit of
        // negative charge.
        result = correctMassWithCarge(result);
        // The result is rounded to the precision of the least precise entry.
        return round(result, massPrecision());
    }

    private BigDecimal correctMassWithCarge(BigDecimal result) {
        BigDecimal charge1 = new BigDecimal(charge);
        return result.subtract(charge1.multiply(ELECTRON_MASS));
    }

    /**
     * Returns the precision of the mass value.
     *
     * @return precision of mass
     */
    public int massPrecision() {
        if (!initialized) {
            initialize();
        }
        if (this.hasUndefinedRepeatCountPolymer) {
            return -1;
        }
        // With no entries the precision is 0.
        int result = 0;
        if (length > 0) {
            result = PeriodicSystem.getMassPrecision(atno[0], massno[0]);
        }
        for (int i = 1; i < length; i++) {
            if (result > PeriodicSystem.getMassPrecision(atno[i], massno[i])) {
                result = PeriodicSystem.getMassPrecision(atno[i], massno[i]);
            }
        }
        return result;
    }

    /**
     * Returns the exact (monoisotopic) mass
     *
     * @return exact molecular mass
     */
    public double exactMass() {
        if (!initialized) {
            initialize();
        }
        if (this.hasUndefinedRepeatCountPolymer) {
            return Double.NaN;
        }
        BigDecimal result = new BigDecimal(0);
        for (int i = 0; i < length; i++) {
            int m;
            if (massno[i] > 0) {
                m = massno[i];
            } else {
                // Natural-composition entries use the most frequent natural isotope; -1, meaning
                // none, falls back to mass number 0.
                m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
                if (m == -1) {
                    m = 0;
                }
            }
            BigDecimal mass = new BigDecimal(String.valueOf(PeriodicSystem.getMass(atno[i], m)));
            BigDecimal atomCount = new BigDecimal(count[i]);
            result = result.add(mass.multiply(atomCount));
        }
        result = correctMassWithCarge(result);
        return round(result, exactMassPrecision());
    }

    /**
     * Returns the precision of the exact mass value.
     *
     * @return precision of exact mass
     */
    public int exactMassPrecision() {
        if (!initialized) {
            initialize();
        }
        if (this.hasUndefinedRepeatCountPolymer) {
            return -1;
        }
        int result = 0;
        if (length > 0) {
            int m;
            if (massno[0] == 0) {
                m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[0]);
            } else {
                m = massno[0];
            }
            result = PeriodicSystem.getMassPrecision(atno[0], m);
            for (int i = 1; i < length; i++) {
                if (massno[i] == 0) {
                    m = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
                } else {
                    m = massno[i];
                }
                if (result > PeriodicSystem.getMassPrecision(atno[i], m)) {
                    result = PeriodicSystem.getMassPrecision(atno[i], m);
                }
            }
        }
        return result;
    }

    /**
     * Returns the chemical formula with no repeating (multiple) groups.
     *
     * @return chemical formula without repeating (multiple) groups
     */
    public String formula() {
        return formula(0);
    }

    /**
     * Returns the chemical formula with no repeating (multiple) groups.
     *
     * @param digits	minimum number of digits in element counts, e.g. 00, 01,
     * ... 09, 10, 11
     * @return chemical formula without repeating (multiple) groups
     */
    public String formula(int digits) {
        if (!initialized) {
            initialize();
        }
        // Polymers with undefined repeat count are written with bracketed repeating units instead.
        if (this.hasUndefinedRepeatCountPolymer) {
            return getPolymerFormula(false, false, 0);
        } else {
            return generateFormula(digits);
        }
    }

    private String generateFormula(int digits) {
        if (!initialized) {
            initialize();
        }
        if (!sorted) {
            sort();
        }
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumIntegerDigits(digits);
        // Grouping is off so counts of 1000 or more print without separators.
        formatter.setGroupingUsed(false);

        StringBuffer result = new StringBuffer();
        // z starts at 0, which no entry has, so nothing is written before the first symbol.
        int z = 0;
        int c = 0;
        for (int i = 0; i < length; i++) {
            // Sorting makes entries of one element adjacent, so isotopes of an element are summed
            // under one symbol here.
            if (z != atno[i]) {
                // With digits <= 1 a count of 1 is omitted, as in CH4. With more digits every
                // count is padded, e.g. digits 2 gives C01H04.
                if (digits <= 1) {
                    if (c > 1) {
                        result.append(c);
                    }
                } else if (c > 0) {
                    result.append(formatter.format(c));
                }
                c = 0;
                result.append(PeriodicSystem.getSymbol(atno[i]));
            }
            c += count[i];
            z = atno[i];
        }
        if (digits <= 1) {
            if (c > 1) {
                result.append(c);
            }
        } else if (c > 0) {
            result.append(formatter.format(c));
        }
        return result.toString();
    }

    /**
     * Returns the chemical formula including isotope symbols with no repeating
     * (multiple) groups. Symbol D is used for <sup>2</sup>H and T for
     * <sup>3</sup>H.
     *
     * @return chemical formula without repeating (multiple) groups
     */
    public String isotopeFormula() {
        return isotopeFormula(true);
    }

    /**
     * Returns the chemical formula including isotope symbols with no repeating
     * (multiple) groups.
     *
     * @param symbolD if <code>true</code> <sup>2</sup>H is written as D and
     * <sup>3</sup>H as T.
     * @return chemical formula without repeating (multiple) groups
     */
    public String isotopeFormula(boolean symbolD) {
        if (!initialized) {
            initialize();
        }
        if (this.hasUndefinedRepeatCountPolymer) {
            return getPolymerFormula(symbolD);
        } else {
            return generateIsotopeFormula(symbolD);
        }
    }

    private String generateIsotopeFormula(boolean symbolD) {
        if (!initialized) {
            initialize();
        }
        if (!sorted) {
            sort();
        }
        StringBuffer result = new StringBuffer();
        int c = 0;		// counter variable for numbers of same elements
        int z = 0;		// atomic number (element)
        int m = 0;		// massnumber (isotope)
        for (int i = 0; i < length; i++) {
            // Each mass number gets its own symbol, e.g. C5[13C]H6, with natural composition
            // first.
            if ((z != atno[i]) || (m != massno[i])) {
                writeIsotopeElement(symbolD, result, c, z, m);
                c = 0;
            }
            c += count[i];
            z = atno[i];
            m = massno[i];
        }
        writeIsotopeElement(symbolD, result, c, z, m);
        return result.toString();
    }

    /**
     * This method writes the isotop element to the buffer.
     *
     * @param symbolD if <code>true</code> <sup>2</sup>H is written as D and
     * <sup>3</sup>H as T.
     * @param result buffer to write
     * @param c element (number of atoms) counter
     * @param z atomic number (element)
     * @param m mass number (isotope)
     */
    private void writeIsotopeElement(boolean symbolD, StringBuffer result, int c, int z, int m) {
        if (symbolD && (z == 1) && (m == 2)) {		// deuterium
            result.append('D');		// short symbol D instead of [2H]
        } else if (symbolD && (z == 1) && (m == 3)) {	// tritium
            result.append('T');		// short symbol T instead of [3H]
        } else {
            // Other isotopes are written in brackets with the mass number first, e.g. [13C]2; mass
            // number 0 writes the bare symbol.
            if (m > 0) {
                result.append('[');
                result.append(m);
            }
            result.append(PeriodicSystem.getSymbol(z));
            if (m > 0) {
                result.append(']');
            }
        }
        if (c > 1) {
            result.append(c);
        }
    }

    /**
     * Returns the chemical formula with no repeating (multiple) groups all
     * fragments separated by a single dot.
     *
     * @return chemical formula without repeating (multiple) groups
     */
    public String dotDisconnectedFormula() {
        return dotFormula(false, true);
    }

    /**
     * Returns the chemical formula with no repeating (multiple) groups all
     * fragments separated by a single dot and the repeatitions expressed by
     * multiplication factors.
     *
     * @return chemical formula without repeating (multiple) groups
     */
    public String dotDisconnectedFormulaWithGrouping() {
        if (this.mol == null && this.inputFormula != null) {
            return generateGroupedDotFormulaFromInputFormula();
        }
        // dotFormula must run first: it fills order, which checkMultiplications uses to map
        // positions in formulaArray to indexes in frags.
        String origFormula = dotFormula(false, true);
        String[] formulaArray = origFormula.split("\\.");
        List<int[]> repetition = checkMultiplicationInFormulaString(formulaArray);
        Molecule[] frags = mol.clone().findFrags(Molecule.class, 2);
        int[] repCount = checkMultiplications(formulaArray, frags, repetition);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < formulaArray.length; ++i) {
            // Entries with count 0 write nothing, so this check keeps a dot already written from
            // being doubled.
            if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) != '.')) {
                sb.append(".");
            }
            if (repCount[i] > 1) {
                sb.append(repCount[i]).append("*").append(formulaArray[i]);
            } else if (repCount[i] == 1) {
                sb.append(formulaArray[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Counts move forward along the pairs. For three equal entries, the pairs (0,1), (0,2) and
     * (1,2) turn {1,1,1} into {0,0,3}, printed as 3*formula. Entries left at 0 are skipped.
     */
    private int[] checkMultiplications(String[] array, Molecule[] frags, List<int[]> repetitions) {
        int[] multipl = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            multipl[i] = 1;
        }
        for (int i = 0; i < repetitions.size(); i++) {
            int[] rep = repetitions.get(i);
            int first = rep[0];
            int second = rep[1];
            if (equals(frags[order[first]], frags[order[second]])) {
                multipl[second] += multipl[first];
                multipl[first] = 0;
            }
        }
        return multipl;
    }

    /**
     * Fragments count as equal when they have the same number of graph invariant classes and the
     * same sorted multiset of class sizes; the invariant values themselves are not compared.
     * getGrinv must return invariants in 0..count-1, because they index the count arrays.
     */
    private boolean equals(Molecule frag1, Molecule frag2) {
        int[] graphinvariants1 = new int[frag1.getAtomCount()];
        int diffGrinv1 = frag1.getGrinv(graphinvariants1);
        int[] graphinvariants2 = new int[frag2.getAtomCount()];
        int diffGrinv2 = frag2.getGrinv(graphinvariants2);

        if (diffGrinv1 != diffGrinv2) {
            return false;
        }

        int[] grinvMultipl1 = new int[diffGrinv1];
        int[] grinvMultipl2 = new int[diffGrinv2];

        for (int i = 0; i < graphinvariants1.length; i++) {
            grinvMultipl1[graphinvariants1[i]]++;
        }
        for (int i = 0; i < graphinvariants2.length; i++) {
            grinvMultipl2[graphinvariants2[i]]++;
        }
        Arrays.sort(grinvMultipl1);
        Arrays.sort(grinvMultipl2);

        return Arrays.equals(grinvMultipl1, grinvMultipl2);

    }

    /**
     * Returns the chemical formula including isotope symbols of a molecule with
     * multiple fragmens as a disconnected formula. Symbol D is used for
     * <sup>2</sup>H and T for <sup>3</sup>H.
     *
     * @return chemical formula of the fragments separated by a single dot
     */
    public String dotDisconnectedIsotopeFormula() {
        return dotFormula(true, true);
    }

    /**
     * Returns the chemical formula including isotope symbols of a molecule with
     * multiple fragmens as a disconnected formula.
     *
     * @param symbolD if <code>true</code> <sup>2</sup>H is written as D and
     * <sup>3</sup>H as T.
     * @return chemical formula of the fragments separated by a single dot
     */
    public String dotDisconnectedIsotopeFormula(boolean symbolD) {
        return dotFormula(true, symbolD);
    }

    private String dotFormula(boolean isotopeFormula, boolean symbolD) {
        if (this.mol == null && this.inputFormula != null) {
            return generateDotFormulaFromInputFormula(isotopeFormula, symbolD);
        }
        int fragCount = mol.getFragCount(2);
        // A single fragment leaves order untouched. Order is read only for repeated fragments,
        // which need at least two.
        if (fragCount < 2) {
            if (isotopeFormula) {
                return isotopeFormula(symbolD);
            } else {
                return formula();
            }
        }
        ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
        // For each fragment, the filter selects the fragment's atoms, intersected with this
        // calculator's own filter.
        boolean[] atomFilter = new boolean[mol.getAtomCount()];
        String[] formulas = new String[fragCount];
        int[] carbons = new int[fragCount];
        int[] atoms = new int[fragCount];

        for (int i = 0; i < fragCount; i++) {
            int nfrags = mol.getAtomCount();
            for (int j = 0; j < nfrags; j++) {
                atomFilter[j] = mol.getFragIds(2)[j] == i;
            }
            if (filter != null) {
                for (int j = 0; j < nfrags; j++) {
                    atomFilter[j] &= filter[j];
                }
            }
            // The same instance is reused for every fragment; setMolecule clears its state and
            // initialize rebuilds the counts.
            elemanal.setMolecule(mol, atomFilter, true, true);
            elemanal.initialize();
            if (isotopeFormula) {
                formulas[i] = elemanal.isotopeFormula(symbolD);
            } else {
                formulas[i] = elemanal.formula();
            }
            atoms[i] = elemanal.atomCount();
            carbons[i] = elemanal.atomCount(6);
        }

        // Insertion sort into order: more carbons first, then more atoms, then formula in string
        // order. For example, CH4, C2H6O and C2H6 have carbons 1, 2, 2 and atoms 5, 9, 8, giving
        // C2H6O.C2H6.CH4. order[0] starts as 0 from array initialization.
        order = new int[fragCount];
        for (int i = 1; i < fragCount; i++) {
            int pos;
            for (pos = i; pos > 0 && carbons[i] > carbons[order[pos - 1]]; pos--) {
                order[pos] = order[pos - 1];
            }
            for (; pos > 0 && carbons[i] == carbons[order[pos - 1]] && atoms[i] > atoms[order[pos - 1]]; pos--) {
                order[pos] = order[pos - 1];
            }
            for (; pos > 0 && carbons[i] == carbons[order[pos - 1]] && atoms[i] == atoms[order[pos - 1]] && formulas[i].compareTo(formulas[order[pos - 1]]) < 0; pos--) {
                order[pos] = order[pos - 1];
            }
            order[pos] = i;
        }

        StringBuffer result = new StringBuffer(formulas[order[0]]);
        for (int i = 1; i < fragCount; i++) {
            result.append(".");
            result.append(formulas[order[i]]);
        }
        return result.toString();
    }

    private String generateDotFormulaFromInputFormula(boolean isotopeFormula, boolean symbolD) {
        if (!this.inputFormula.contains(".")) {
            return isotopeFormula ? isotopeFormula(symbolD) : formula();
        }
        String[] fragments = this.inputFormula.split("\\.");
        StringBuilder sb = new StringBuilder();
        // Each fragment is parsed on its own, so a group count stays inside its fragment:
        // "2(CH3).H2O" gives "C2H6.H2O". Fragments keep input order.
        for (String formula : fragments) {
            ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
            elemanal.setMolecule(formula);
            sb.append((sb.length() > 0) ? "." : "");
            sb.append(isotopeFormula ? elemanal.isotopeFormula(symbolD) : elemanal.formula());
        }
        return sb.toString();
    }

    private String generateGroupedDotFormulaFromInputFormula() {
        String dotFormula = generateDotFormulaFromInputFormula(false, true);
        String[] fragments = dotFormula.split("\\.");
        Map<String, Integer> repetitions = new HashMap<String, Integer>();
        for (String formula : fragments) {
            if (repetitions.containsKey(formula)) {
                repetitions.put(formula, repetitions.get(formula) + 1);
            } else {
                repetitions.put(formula, 1);
            }
        }
        StringBuilder sb = new StringBuilder();
        // HashMap iteration decides the fragment order, so it need not follow the input. For
        // example, "CH4.CH4.H2O" gives 2*CH4 and H2O in unspecified order.
        for (Map.Entry<String, Integer> frag : repetitions.entrySet()) {
            if (sb.length() != 0) {
                sb.append(".");
            }
            if (frag.getValue() == 1) {
                sb.append(frag.getKey());
            } else {
                sb.append(frag.getValue() + "*" + frag.getKey());
            }
        }
        return sb.toString();
    }

    /**
     * Returns the elemental compisition sorted as formula ordering
     *
     * @param precision precision of percentages
     * @return element percentages
     */
    public String composition(int precision) {
        // mass() must come first: it initializes and sets hasUndefinedRepeatCountPolymer, which is
        // checked next.
        double mm = mass();
        if (this.hasUndefinedRepeatCountPolymer) {
            return "N/A";
        }
        if (!sorted) {
            sort();
        }
        StringBuffer result = new StringBuffer();
        int z = 0;
        double m = 0.0;
        NumberFormat formatter = NumberFormat.getInstance();
        // Only the maximum number of fraction digits is set, so trailing zeros are dropped.
        formatter.setMaximumFractionDigits(precision);
        for (int i = 0; i < length; i++) {
            if (z != atno[i]) {
                if (m > 0) {
                    result.append(" (");
                    result.append(formatter.format(m / mm * 100.0));
                    result.append("%)");
                }
                m = 0.0;
                if (i > 0) {
                    result.append(", ");
                }
                result.append(PeriodicSystem.getSymbol(atno[i]));
            }
            // Percentages divide by the charge-corrected, rounded total mass. For example, with a
            // total of 18.015 and hydrogen at 2 × 1.008, hydrogen is about 11.19%.
            m += PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
            z = atno[i];
        }
        if (length > 0) {
            result.append(" (");
            result.append(formatter.format(m / mm * 100.0));
            result.append("%)");
        }
        return result.toString();
    }

    /**
     * Returns the elemental compisition including isotope symbols by the
     * formula ordering.
     *
     * @param precision precision of percentages
     * @return element percentages
     */
    public String isotopeComposition(int precision) {
        return isotopeComposition(precision, true);
    }

    /**
     * Returns the elemental compisition including isotope symbols by the
     * formula ordering.
     *
     * @param precision precision of percentages
     * @param symbolD if <code>true</code> <sup>2</sup>H is written as D and
     * <sup>3</sup>H as T.
     * @return element percentages
     */
    public String isotopeComposition(int precision, boolean symbolD) {
        double mm = mass();
        if (this.hasUndefinedRepeatCountPolymer) {
            return "N/A";
        }
        if (!sorted) {
            sort();
        }
        StringBuffer result = new StringBuffer();
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(precision);
        // One item per entry, so isotopes of the same element get separate percentages.
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                result.append(", ");
            }
            if (symbolD && (atno[i] == 1) && (massno[i] == 2)) {
                result.append('D');
            } else if (symbolD && (atno[i] == 1) && (massno[i] == 3)) {
                result.append('T');
            } else {
                if (massno[i] > 0) {
                    result.append('[');
                    result.append(massno[i]);
                }
                result.append(PeriodicSystem.getSymbol(atno[i]));
                if (massno[i] > 0) {
                    result.append(']');
                }
            }
            result.append(" (");
            double m = PeriodicSystem.getMass(atno[i], massno[i]) * count[i] / mm * 100.0;
            result.append(formatter.format(m));
            result.append("%)");
        }
        return result.toString();
    }

    String getPolymerFormula() {
        return this.getPolymerFormula(true, true, 0);
    }

    /**
     * Returns the polymer formula of the molecule with SRUs.
     *
     * @param symbolD if <code>true</code> <sup>2</sup>H is written as D and
     * <sup>3</sup>H as T.
     * @return the polymer formula of the molecule with SRUs
     */
    String getPolymerFormula(boolean symbolD) {
        return this.getPolymerFormula(true, symbolD, 0);
    }

    /**
     * Returns the polymer formula of the molecule with SRUs.
     *
     * @param isotopeFormula if <code>true</code> method returns the isotope
     * formula otherwise the formula
     * @param symbolD if <code>true</code> <sup>2</sup>H is written as D and
     * <sup>3</sup>H as T.
     * @param digits	minimum number of digits in element counts, e.g. 00, 01,
     * ... 09, 10, 11
     * @return the polymer formula of the molecule with SRUs, or an empty string
     * if there is no molecule
     */
    String getPolymerFormula(boolean isotopeFormula, boolean symbolD, int digits) {
        if (this.mol == null) {
            return "";
        }
        if (!initialized) {
            initialize();
        }
        // SRUs are switched to state 2 during the computation and back to 1 before returning.
        setXStateOnSgroups(this.polymerSgroups, 2);
        ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
        // Without SRUs the result is the plain formula of the filtered molecule.
        if (this.polymerSgroups.isEmpty()) {
            elemanal.setMolecule(mol, filter, true, true);
            if (isotopeFormula) {
                return elemanal.generateIsotopeFormula(symbolD);
            } else {
                return elemanal.generateFormula(digits);
            }
        }
        // Ascending atom count puts inner SRUs before the ones containing them. Each atom is
        // claimed by the first, smallest group that holds it, so nested atoms count only in the
        // innermost group.
        sortBySize(this.polymerSgroups);
        int atomCount = mol.getAtomCount();
        int sgroupCount = this.polymerSgroups.size();
        boolean[] atomFilter = new boolean[atomCount];
        java.util.BitSet notUsedAtoms = new BitSet(atomCount);

        // Atoms outside the filter are marked used from the start and never appear in any part.
        if (this.filter == null) {
            notUsedAtoms.set(0, atomCount, true);
        } else {
            for (int i = 0; i < this.filter.length; i++) {
                notUsedAtoms.set(i, this.filter[i]);
            }
        }
        String[] formulas = new String[sgroupCount + 1];// one per Sgroup + one for the atoms out of Sgroups
        for (int i = 0; i < sgroupCount; i++) {
            Sgroup sg = this.polymerSgroups.get(i);
            for (int j = 0; j < atomCount; j++) {
                atomFilter[j] = false;// by default the filter doesn't contain the atom
                if (notUsedAtoms.get(j)) {
                    MolAtom ma = mol.getAtom(j);
                    if (sg.contains(ma)) {
                        atomFilter[j] = true;
                        notUsedAtoms.set(j, false);// if the atom is in the Sgroup it is marked, not to be in the atomFilter next time
                    }
                }
            }
            // sgroup atoms are added to elemanal
            elemanal.setMolecule(mol, atomFilter, true, false);
            // setMolecule runs without expansion, so the filtered atoms are counted as they stand
            // in mol.
            if (isotopeFormula) {
                formulas[i] = elemanal.generateIsotopeFormula(symbolD);
            } else {
                formulas[i] = elemanal.generateFormula(digits);
            }
        }
        // out of Sgroup atoms are calculated
        for (int i = 0; i < atomCount; i++) {
            atomFilter[i] = notUsedAtoms.get(i);
        }
        elemanal.setMolecule(mol, atomFilter, true, false);
        if (isotopeFormula) {
            formulas[formulas.length - 1] = elemanal.generateIsotopeFormula(symbolD);
        } else {
            formulas[formulas.length - 1] = elemanal.generateFormula(digits);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(writeSgroups(formulas, this.polymerSgroups));
        // Atoms outside every SRU are written last, after the bracketed groups.
        sb.append(formulas[formulas.length - 1]);
        setXStateOnSgroups(this.polymerSgroups, 1);
        return sb.toString();
    }

    private void setXStateOnSgroups(Vector<Sgroup> polymerSgroups, int state) {
        for (Sgroup s : polymerSgroups) {
            s.setXState(state);
        }
    }

    private String writeSgroups(String[] formulas, Vector<Sgroup> polymerSgroups) {
        BitSet notWrittenSgroups = new BitSet(polymerSgroups.size());
        notWrittenSgroups.set(0, polymerSgroups.size(), true);
        StringBuffer sb = new StringBuffer();
        // Each pass starts at the largest unwritten group and writes its descendants inside it;
        // groups not reached are written by later passes.
        while (notWrittenSgroups.cardinality() > 0) {
            sb.append(writeSgroupAndChildren(formulas, polymerSgroups, notWrittenSgroups,
                                             notWrittenSgroups.length() - 1));//return to last element, it has to be the biggest
        }
        return sb.toString();
    }

    private String writeSgroupAndChildren(String[] formulas, Vector<Sgroup> polymerSgroups, BitSet notWrittenSgroups, int index) {
        // A group left without atoms writes nothing, not even its children; those are written by
        // later passes of writeSgroups.
        if ("".equals(formulas[index])) {//Sgroup without atoms
            notWrittenSgroups.set(index, false);
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Sgroup sg = polymerSgroups.get(index);
        sb.append("(");
        for (int i = index - 1; i >= 0; i--) {// from the biggest to the smallest to find children
            if (notWrittenSgroups.get(i)) {
                Sgroup child = polymerSgroups.get(i);
                if (child.isDescendantOf(sg)) {
                    sb.append(writeSgroupAndChildren(formulas, polymerSgroups, notWrittenSgroups, i));
                }
            }
        }

        // The child formulas come before the group's own atoms. For example, an inner (C2H4)n
        // inside a group of CH2 with subscript m gives ((C2H4)nCH2)m.
        sb.append(formulas[index] + ")" + sg.getSubscript());
        notWrittenSgroups.set(index, false);
        return sb.toString();
    }

    /**
     * Bubble sort by ascending atom count; groups of equal size keep their order.
     */
    private void sortBySize(Vector<Sgroup> polymerSgroups) {
        boolean change = false;
        do {
            change = false;
            for (int i = 0; i < polymerSgroups.size() - 1; i++) {
                Sgroup s1 = polymerSgroups.get(i);
                Sgroup s2 = polymerSgroups.get(i + 1);
                if (s1.getAtomCount() > s2.getAtomCount()) {
                    polymerSgroups.set(i, s2);
                    polymerSgroups.set(i + 1, s1);
                    change = true;
                }
            }
        } while (change);
    }

    private Vector<Sgroup> collectPolymerSgroups() {
        Vector<Sgroup> result = new Vector<Sgroup>();
        if (!(mol instanceof Molecule)) {
            return result;
        }
        for (Sgroup sg : ((Molecule) mol).getSgroupArray()) {
            switch (sg.getSgroupType()) {
            case SRU:
                // Any SRU still present marks the repeat count undefined. After expansion in
                // setMolecule, only SRUs with a non-integer subscript remain.
                this.hasUndefinedRepeatCountPolymer = true;
                result.add(sg);
                break;
            default:
                break;
            }
        }
        return result;
    }

    /**
     * Collects pairs (i, j) with i < j whose formula strings are identical; structure is checked
     * later in checkMultiplications.
     */
    private List<int[]> checkMultiplicationInFormulaString(String[] array) {

        LinkedList<int[]> result = new LinkedList<int[]>();
        for (int i = 0; i < array.length - 1; i++) {
            for (int j = i + 1; j < array.length; j++) {
                if (array[i].equals(array[j])) {
                    result.add(new int[]{i, j});
                }
            }
        }
        return result;
    }

    public List<Pair<BigDecimal, BigDecimal>> calcIsotopeDistribution(boolean exactMass) {
        int fragCount = mol.getFragCount(2);
        boolean[] atomFilter = new boolean[mol.getAtomCount()];
        List<Pair<BigDecimal, BigDecimal>> allDistributions = new ArrayList<Pair<BigDecimal, BigDecimal>>();
        for (int i = 0; i < fragCount; i++) {
            int atomCount = mol.getAtomCount();
            int overalCharge = 0;
            for (int j = 0; j < atomCount; j++) {
                atomFilter[j] = mol.getFragIds(2)[j] == i;
                if (atomFilter[j]) {
                    overalCharge += mol.getAtom(j).getCharge();
                }
            }
            // The filter narrows the atoms only after the charge has been summed, so filtered-out
            // atoms of the fragment still count toward overalCharge.
            if (filter != null) {
                for (int j = 0; j < atomCount; j++) {
                    atomFilter[j] &= filter[j];
                }
            }
            ElementalAnalysisCalc elemanal = new ElementalAnalysisCalc();
            elemanal.setMolecule(mol, atomFilter, true, true);
            elemanal.initialize();

            List<Pair<BigDecimal, BigDecimal>> dist = elemanal.dist(exactMass);
            for (Pair<BigDecimal, BigDecimal> data : dist) {
                // Masses are divided by the summed formal charge of the fragment, giving mass per
                // charge; neutral fragments keep plain masses. Each fragment is normalized on its
                // own before merging, so coinciding peaks of different fragments add up and can
                // exceed 1.
                Pair<BigDecimal, BigDecimal> correctedData = new Pair(overalCharge == 0 ? data.left() : data.left().divide(BigDecimal.valueOf(overalCharge), MathContext.DECIMAL64), data.right());
                mergeTo(allDistributions, correctedData);
            }
        }
        sort(allDistributions);
        return allDistributions;
    }
    
    /**
     * Builds the distribution one atom at a time, starting from a single peak at mass 0 with
     * probability 1. Atoms of natural composition branch over every isotope, while atoms with a
     * fixed mass number only shift all peaks. For example, in nominal mode with isotopes 35 and 37
     * at abundances 0.75 and 0.25, two such atoms give 70: 0.5625, 72: 0.375 and 74: 0.0625.
     */
    private List<Pair<BigDecimal, BigDecimal>> dist(boolean exactMass) {
        List<Pair<BigDecimal, BigDecimal>> masses = new ArrayList<Pair<BigDecimal, BigDecimal>>();
        masses.add(new Pair(BigDecimal.ZERO, BigDecimal.ONE));
        for (int i = 0; i < this.length; i++) {
            int atNo = this.atno[i];
            final int amount = this.count[i];
            if (this.massno[i] == 0) {
                Map<BigDecimal, BigDecimal> isotopes = getIsotopeMap(atNo, exactMass);
                // Each atom multiplies the peak count by up to the isotope count before merging
                // and pruning, so the work grows with atom count times the number of peaks held.
                for (int j = 0; j < amount; j++) {
                    List<Pair<BigDecimal, BigDecimal>> newMasses = new ArrayList<Pair<BigDecimal, BigDecimal>>();
                    for (Map.Entry<BigDecimal, BigDecimal> isotope : isotopes.entrySet()) {
                        for (Pair<BigDecimal, BigDecimal> mass : masses) {
                            BigDecimal newMass = mass.left().add(isotope.getKey());
                            BigDecimal newProbability = mass.right().multiply(isotope.getValue());
                            Pair<BigDecimal, BigDecimal> md = new Pair(newMass, newProbability);
                            mergeTo(newMasses, md);
                        }
                    }

                    // removing pairs having zero abundance
                    Iterator<Pair<BigDecimal, BigDecimal>> e = newMasses.iterator();
                    while (e.hasNext()) {
                        Pair<BigDecimal, BigDecimal> x = e.next();
                        // Peaks below 1e-10 are dropped after every atom to keep the list small.
                        // Their probability is not redistributed to the remaining peaks.
                        if (x.right().doubleValue() < 1.e-10) {
                            e.remove();
                        }
                    }
                    masses = newMasses;
                }
            } else {
                BigDecimal isotopeMass = null;
                if (exactMass) {
                    isotopeMass = new BigDecimal(
                            PeriodicSystem.getMass(atNo, this.massno[i])).setScale(
                            PeriodicSystem.getMassPrecision(atNo, this.massno[i]), RoundingMode.HALF_UP);
                } else {
                    isotopeMass = BigDecimal.valueOf(this.massno[i]);
                }
                List<Pair<BigDecimal, BigDecimal>> newMasses = new ArrayList<Pair<BigDecimal, BigDecimal>>();
                for (Pair<BigDecimal, BigDecimal> p : masses) {
                    newMasses.add(new Pair<BigDecimal, BigDecimal>(p.left().add(isotopeMass), p.right()));
                }
                masses = newMasses;
            }
        }
        return normalize(masses);
    }

    private static List<Pair<BigDecimal, BigDecimal>> normalize(List<Pair<BigDecimal, BigDecimal>> list) {
        Iterator<Pair<BigDecimal, BigDecimal>> e = list.iterator();
        BigDecimal max = BigDecimal.ZERO;
        while (e.hasNext()) {
            Pair<BigDecimal, BigDecimal> next = e.next();
            if (next.right().compareTo(max) > 0) {
                max = next.right();
            }
        }
        List<Pair<BigDecimal, BigDecimal>> normalized = new ArrayList<Pair<BigDecimal, BigDecimal>>();
        for (Iterator<Pair<BigDecimal, BigDecimal>> e2 = list.iterator(); e2.hasNext();) {
            Pair<BigDecimal, BigDecimal> ms = e2.next();
            normalized.add(new Pair<BigDecimal, BigDecimal>(ms.left(),
                    ms.right().divide(max, 4)));
        }
        return normalized;
    }

    /**
     * Bubble sort by ascending mass; abundances play no part in the order.
     */
    private void sort(List<Pair<BigDecimal, BigDecimal>> list) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 1; i < list.size(); i++) {
                if (list.get(i).left().compareTo(list.get(i - 1).left()) == -1) {
                    swap(list, i, i - 1);
                    changed = true;
                }
            }
        }
    }

    private void swap(List<Pair<BigDecimal, BigDecimal>> list, int i, int j) {
        Pair<BigDecimal, BigDecimal> tmp = list.get(i);
        list.set(i, list.get(j));
        list.set(j, tmp);
    }

    /**
     * Peaks merge when their masses compare equal regardless of scale. A merged peak is removed
     * and re-appended at the end, so list order is not kept and callers sort afterwards.
     */
    private static void mergeTo(List<Pair<BigDecimal, BigDecimal>> list,
                                Pair<BigDecimal, BigDecimal> value) {
        int index = indexOf(list, value);
        if (index > -1) {
            Pair<BigDecimal, BigDecimal> old = list.get(index);
            list.remove(index);
            list.add(new Pair(value.left(), value.right().add(old.right())));
        } else {
            list.add(value);
        }
    }

    private static int indexOf(List<Pair<BigDecimal, BigDecimal>> newMasses,
                               Pair<BigDecimal, BigDecimal> md) {
        BigDecimal mass = md.left();
        for (int i = 0; i < newMasses.size(); i++) {
            Pair<BigDecimal, BigDecimal> bi = newMasses.get(i);
            BigDecimal biMass = bi.left();
            if (mass.compareTo(biMass) == 0) {
                return i;
            }
        }
        return -1;
    }

    private static Map<BigDecimal, BigDecimal> getIsotopeMap(int atNo, boolean exactMass) {
        // Abundances are divided by the sum of all positive abundances, so the isotopes used sum
        // to 1. For example, 60 and 30 become 0.6666666667 and 0.3333333333 at 10 significant
        // digits.
        double scale = getScaleFactor(atNo);
        Map<BigDecimal, BigDecimal> isotopes = new HashMap<BigDecimal, BigDecimal>();
        // Isotopes with zero abundance are skipped. An element with no positive abundance gives an
        // empty map, and dist then keeps no peaks at all.
        for (int j = 0; j < PeriodicSystem.getIsotopeCount(atNo); j++) {
            int iso = PeriodicSystem.getIsotope(atNo, j);
            if (PeriodicSystem.getAbundance(atNo, iso) > 0.0D) {
                BigDecimal abundance = new BigDecimal(
                        PeriodicSystem.getAbundance(atNo, iso) / scale,
                        new MathContext(ABUNDANCE_PRECISION, RoundingMode.HALF_UP));
                if (exactMass) {
                    // The exact mass keeps getMassPrecision decimal places.
                    BigDecimal mass = new BigDecimal(
                            PeriodicSystem.getMass(atNo, iso)).setScale(
                            PeriodicSystem.getMassPrecision(atNo, iso), RoundingMode.HALF_UP);
                    isotopes.put(mass, abundance);
                } else {
                    isotopes.put(BigDecimal.valueOf(iso), abundance);
                }
            }
        }
        return isotopes;
    }

    /**
     * Sum of the element's positive natural abundances; 0 when there are none.
     */
    private static double getScaleFactor(int atNo) {
        DoubleVector dv = new DoubleVector();
        for (int j = 0; j < PeriodicSystem.getIsotopeCount(atNo); j++) {
            int iso = PeriodicSystem.getIsotope(atNo, j);
            if (PeriodicSystem.getAbundance(atNo, iso) > 0.0D) {
                dv.add(PeriodicSystem.getAbundance(atNo, iso));
            }
        }
        double sum = 0;
        for (double d : dv.toArray()) {
            sum += d;
        }
        return sum;
    }
}
