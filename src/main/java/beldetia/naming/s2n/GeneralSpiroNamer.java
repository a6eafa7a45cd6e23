package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

abstract class GeneralSpiroNamer extends SubstituablePart {
    /**
     * The ring tree.
     */
    protected RingSystemRecognizer.RingTree tree;
    /**
     * The fixed numbering of the whole compound.
     */
    protected int[] numbering;
    /**
     * Primes assigned to the atoms of all rings.
     */
    protected int[] primes;
    /**
     * The name components (subrings) of this part.
     */
    ArrayList<NameComponent> components;
    /**
     * Modifiers in this part.
     */
    Modifiers modifiers;

    /**
     * Creates the namer for spiro rings.
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
        // A single shared spiro atom among three rings means one central atom joins all three,
        // which the mono-spiro namer handles as its own case.
        if (tree.size == 3 &&                        // three ring spiro with
            tree.threeRingSpiroAtoms.size() == 1) {  // a central spiro atom
            return new MonoSpiroNamer(tree, m);
        }
        // A null return means the tree is not branched, so the unbranched namer is the fallback.
        GeneralSpiroNamer res = BranchedSpiroNamer.create(tree, m);
        if (res != null) {
            return res;
        }
        return new UnbranchedSpiroNamer(tree, m);
    }

    protected GeneralSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(m);
        this.tree = tree;
        // Both arrays are indexed by atom index in the original compound, not by local component
        // index.
        numbering = new int[originalMolecule.getAtomCount()];
        primes = new int[originalMolecule.getAtomCount()];
        components = new ArrayList<NameComponent>(tree.size);
    }

    /**
     * Gets a name component by its sequence number.
     */
    NameComponent component(int index) {
        return components.get(index);
    }

    /**
     * Gets the string describing this part.
     */
    @Override
    String getName() {
        // Order matters: the components must exist before numbering, and numbering must be fixed
        // before modifiers print their locants.
        getPartNames();
        computeNumbering();
        finalizeModifiers();
        StringBuffer name = new StringBuffer();
        computeName(name);
        return name.toString();
    }

    /**
     * Determines the numbering of the whole compound and sets the primes
     * for all atoms.
     */
    protected void computeNumbering() {
        // Components are walked from last to first, and the component index becomes its prime
        // count, so the first component gets no prime.
        int i = components.size();
        while (--i >= 0) {
            NameComponent component = components.get(i);
            setNumbering(component, i);
        }
    }

    /**
     * Constructs the name of the part.
     */
    protected void computeName(StringBuffer name) {
        // nameAll runs first because it fixes each component's numbering and local spiro atoms,
        // which the prefix and hetero steps below read.
        String components = nameAll();
        modifiers.printPrefix(numbering, primes, name);
        // Two-ring spiro compounds name hetero atoms with global locants; larger ones only add
        // lambda markers here, since their hetero prefixes go inside each component name.
        if (tree.size == 2) { // biSpiro
            HeteroAnalyser.nameHeteroAtoms(originalMolecule, numbering, primes, false, name);
        } else {
            HeteroAnalyser.addLambdas(originalMolecule, numbering, primes, name);
        }
        // Example: a five-ring tree with one three-ring spiro atom gives 5 - 1 - 1 = 3, so a "tri"
        // multiplier is added.
        int spiroCount = getSpiroCount();
        if (spiroCount > 1) {
            name.append(Chem.greek(spiroCount));
        }
        name.append("spiro[");
        name.append(components);
        name.append(']');
        modifiers.printSuffix(numbering, primes, true, false, name);
    }

    private int getSpiroCount() {
        // number of all spiros except some three-ring spiro atoms
        return tree.size - 1 - tree.threeRingSpiroAtoms.size();
    }

    void getPartNames() {
        // Components are computed only once; later calls reuse the list, so an empty list is what
        // marks the not-yet-computed state.
        if (components.size() == 0) {
            computePartNames();
        }
    }

    /**
     * Constructs the components (subrings) of this part.
     */
    abstract void computePartNames();

    /**
     * Returns the full spiro name of the compound.
     */
    private String nameAll() {
        StringBuilder res = new StringBuilder();
        // we use single primes only so a string would suffice
        // to carry the information
        String primes = "";
        // i == 0 selects the low multiplier form, which only the first component receives.
        int i = 0; // the sequence number of name component
        int multiCount = 1;
        ListIterator<NameComponent> it = components.listIterator();
        while (it.hasNext()) {
            NameComponent component = it.next();
            int[] numbering = component.getNumbering();
            String fullName = component.getFullName(i == 0);
            // determine if this and the next part are the same
            NameComponent next = null;
            // Peek at the next component and then step back, so the iterator's position does not
            // change.
            if (it.hasNext()) {
                next = it.next();
                it.previous();
            }
            // Consecutive components with equal full names are merged under one multiplier, and
            // their locants are joined with ':' instead of '-'.
            boolean multi = next == null ? false : fullName.equals(next.getFullName(i == 0));
            if (multi) {
                // same as the next one
                multiCount++;
            }
            if (i > 0) {
                res.append(Util.locant(getSecondSpiroLocant(i, component.localSpiroAtoms, numbering)));
                res.append(getSecondPrime(i, primes)).append(multi ? ':' : '-');
            }
            // part name
            char startChar = '-';
            if (!multi) {
                String lead = null;
                // When the run started at the first component, the locants already written belong
                // to the run, so they are moved behind the multiplied group.
                if (multiCount > 1) {
                    if (multiCount == i + 1) {
                        // extract leading spiro locants
                        lead = res.substring(0, res.length() - 1);
                        res.setLength(0);
                    }
                    res.append(Chem.complexMultiplier(multiCount)).append('(');
                }
                res.append(fullName);
                if (multiCount > 1) {
                    res.append(')');
                }
                if (lead != null) {
                    res.append('-').append(lead);
                    startChar = ':';
                }
                multiCount = 1;
            }
            if (it.hasNext()) {
                if (!multi) {
                    res.append(startChar);
                }
                res.append(Util.locant(getFirstSpiroLocant(i, component.localSpiroAtoms, numbering)));
                res.append(getFirstPrime(i, primes)).append(',');
                // Each later component gets one more prime, so components are told apart as x, x',
                // x'' and so on.
                primes = primes + "'";
            }
            i++;
        }
        return res.toString();
    }

    protected String getFirstPrime(int rank, String rankPrime) {
        return rankPrime;
    }

    protected String getSecondPrime(int rank, String rankPrime) {
        return rankPrime;
    }

    /**
     * Returns the local first spiro locant for a component.
     *
     * @param localSpiroAtoms determines which of the possibly several spiro atoms
     * is passed to the next component
     */
    abstract int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering);

    /**
     * Returns the local second spiro locant for a component.
     */
    abstract int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering);

    /**
     * Represents a name component of a spiro compound.
     */
    class NameComponent {
        /**
         * The structure in question.
         */
        SimplePart part;
        /**
         * The name of the component.
         */
        String name;
        /**
         * The possible descriptor and numbering pairs.
         */
        int[][][] results;
        /**
         * The local numbering of the atoms in the component.
         */
        private int[] numbering;
        /**
         * The numbering descriptor corresponding to {@link #numbering}.
         */
        private int[] descriptor;

        NameComponent(SimplePart part, int[] atomIndexMap) {
            this.part = part;
            this.atomIndexMap = atomIndexMap;
        }

        /**
         * The local indices of the spiro atoms in the component.
         */
        IntVector localSpiroAtoms = new IntVector();
        /**
         * Maps the atoms of the component to the indices of the atoms in
         * the original compound.
         */
        int[] atomIndexMap;

        /**
         * Adds a new spiro atom. The spiro atom is expected to be
         * an atom of the original compound.
         */
        void addSpiroAtom(int spiroAtom) {
            localSpiroAtoms.add(Util.indexOf(spiroAtom, atomIndexMap));
        }

        /**
         * Adds a new spiro atom to a specific place in the list.
         * The spiro atom is expected to be an atom of the original compound.
         */
        void addSpiroAtom(int spiroAtom, int index) {
            localSpiroAtoms.add(index, Util.indexOf(spiroAtom, atomIndexMap));
        }

        int[] getNumbering() {
            return getNumbering(false);
        }

        /**
         * Returns the numbering of this component. Among the possible
         * results the one giving the lowest locants to the spiro atoms is
         * chosen, then the one preferred by the saturation modifiers.
         */
        int[] getNumbering(boolean canReorder) {
            if (numbering == null) {
                // The first result is the default; later ones replace it only if they give lower
                // spiro locants, or win on modifiers when locants tie.
                numbering = results[0][1];
                descriptor = results[0][0];
                IntVector bestLSA = reorderSpiroAtoms(canReorder, numbering);
                Modifiers modifiers = null;
                for (int i = 1; i < results.length; i++) {
                    int[] cur = results[i][1];
                    IntVector curLSA = reorderSpiroAtoms(canReorder, cur);
                    // Saturation analysis is costly, so it is done lazily and at most once, and
                    // only when the spiro locants tie.
                    int diff = Util.pointToPointComparison(numbering, cur,
                        bestLSA, curLSA);
                    if (diff == 0) {
                        if (modifiers == null) {
                            modifiers = new Modifiers(GeneralSpiroNamer.this);
                            SaturationAnalyser.analyse(part, modifiers);
                        }
                        diff = modifiers.compare(numbering, null, cur, null);
                    }
                    // A full tie is broken at random, so the same input may take either of two
                    // equivalent numberings.
                    if (diff > 0 || (diff == 0 && Util.randomBoolean())) {
                        numbering = cur;
                        descriptor = results[i][0];
                        bestLSA = curLSA;
                    }
                }
                // The chosen result's spiro-atom order is kept, so this method changes
                // localSpiroAtoms as a side effect.
                localSpiroAtoms = bestLSA;
            }
            return numbering;
        }

        /**
         * Returns the low-hetero descriptor corresponding to the numbering.
         */
        int[] getDescriptor() {
            getNumbering(); // set localSpiroAtoms
            return descriptor;
        }

        /**
         * Reorders the local spiro atoms so that neighbouring components
         * with the same name get increasing locants.
         */
        IntVector reorderSpiroAtoms(boolean canReorder, int[] numbering) {
            // With a single spiro atom there is nothing to reorder; the list itself is returned,
            // not a copy.
            if (!canReorder || localSpiroAtoms.size() == 1) {
                return localSpiroAtoms;
            }
            IntVector res = localSpiroAtoms;
            for (int i = 0; i < components.size() - 1; i++) {
                if (component(i).name.equals(component(i+1).name)) {
                    if (numbering[res.get(i)] > numbering[res.get(i+1)]) {
                        // Copy on first swap so that the shared list is left as it was while
                        // results are being compared.
                        if (res == localSpiroAtoms) {
                            res = localSpiroAtoms.clone();
                        }
                        int tmp = res.get(i);
                        res.set(i, res.get(i+1));
                        res.set(i+1, tmp);
                        if (i > 0) {
                            // Step back after a swap so earlier pairs are checked again, which
                            // gives a bubble-sort order; at i == 0 the loop just continues
                            // forward.
                            i -= 2;
                        }
                    }
                }
            }
            return res;
        }

        /**
         * Gets the full name of the component. If the part is hetero and
         * the rules of hetero numbering apply the full name includes the
         * numbered hetero prefixes, otherwise it describes the component
         * only.
         *
         * @param lowMultiplier determines if the multiplier of the hetero
         * prefixes should be low as in spiro nomenclature.
         */
        String getFullName(boolean lowMultiplier) {
            StringBuffer res = new StringBuffer();
            // With more than two rings, hetero atoms are named with the component's own locants
            // and written in front of its name.
            if (tree.size > 2 && !part.ignoreHeteroAtoms()) {
                HeteroAnalyser.nameHeteroAtoms(part.originalMolecule, getNumbering(),
                    null, !lowMultiplier, res);
                // A trailing vowel of the prefix is dropped before a name that starts with a
                // vowel.
                if (Util.isVowel(name.charAt(0))) {
                    Util.removeTrailingVowel(res);
                }
            } else {
                part.namePrefix(getDescriptor(), getNumbering(), !lowMultiplier, false, false, true, res);
            }
            res.append(name);
            return res.toString();
        }

        int compareTo(NameComponent that) {
            if (this == that) {
                return 0;
            }
            int diff = this.name.compareTo(that.name);
            if (diff != 0) {
                return diff;
            }
            return Util.pointToPointComparison(this.getDescriptor(), that.getDescriptor());
        }
    }

    /**
     * Describes a recognized monocyclic or fused structure.
     */
    protected NameComponent nameRingSystem(int node, RingSystem rs) {
        NameComponent component = molecule(rs);
        SimplePart part = component.part;
        int[][][] result = recognize(component, rs.spiroAtoms);
        int[][][] bestResults = HeteroAnalyser.bestHeteroResults(part.originalMolecule, result);
        // Any of the equally best results may seed the name; getNumbering later chooses among all
        // of them.
        int idx = Util.randomInt(bestResults.length);
        int[] descriptor = bestResults[idx][0];
        int[] numbering = bestResults[idx][1];
        component.name = nameDescriptor(part, descriptor, numbering);
        component.results = bestResults;
        setAtomFlags(component);
        return component;
    }

    /**
     * Inserts a component into the alphabetically sorted list of components.
     */
    void insertSorted(NameComponent component) {
        ListIterator<NameComponent> it = components.listIterator();
        while (it.hasNext()) {
            NameComponent other = it.next();
            // Ties on the plain name are settled by the full name, which includes the hetero
            // prefixes.
            int diff = component.name.compareTo(other.name);
            if (diff == 0) {
                diff = component.getFullName(false).compareTo(other.getFullName(false));
            }
            // Inserting before the first larger entry keeps the list sorted; equal entries go
            // after the existing ones.
            if (diff < 0) {
                it.previous();
                it.add(component);
                return;
            }
        }
        components.add(component);
    }

    /**
     * Determines the numbering of a ring component. If there are several
     * equivalent numberings then the one which gives the lowest locants
     * to the spiro atoms is selected.
     */
    int[][][] recognize(NameComponent component, IntVector spiroAtoms) {
        SimplePart part = component.part;
        int[][][] results = part.recognize();
        // filter the spiroAtoms to get the component related spiro atoms
        IntVector localSpiroAtoms = new IntVector();
        for (int i = 0; i < spiroAtoms.size(); i++) {
            localSpiroAtoms.add(Util.indexOf(spiroAtoms.get(i), component.atomIndexMap));
        }
        boolean prioritizeSpiro = tree.size == 2 && !part.ignoreHeteroAtoms();
        results = part.addMissingNumbering(results,
            localSpiroAtoms, prioritizeSpiro);
        ArrayList<int[][]> best = new ArrayList<int[][]>();
        for (int i = 0; i < results.length; i++) {
            addResult(localSpiroAtoms, results[i], best);
        }
        return best.toArray(new int[0][][]);
    }

    /**
     * Compares two numberings by the locants of the spiro atoms.
     */
    int compareResults(IntVector localSpiroAtoms, int[] numbering1, int[] numbering2) {
        return Util.setComparison(numbering1, numbering2, localSpiroAtoms);
    }

    void addResult(IntVector spiroAtoms, int[][] newResult, ArrayList<int[][]> results) {
        // Only results tied for the lowest spiro locants are kept; a better one clears the list.
        if (results.size() == 0) {
            results.add(newResult);
        } else {
            int[][] best = results.get(0);
            int diff = compareResults(spiroAtoms, best[1], newResult[1]);
            if (diff == 0) {
                results.add(newResult);
            } else if (diff > 0) {
                results.clear();
                results.add(newResult);
            }
        }
    }

    /**
     * Names a descriptor.
     */
    String nameDescriptor(SimplePart part, int[] descriptor, int[] numbering) {
        return part.nameDescriptor(descriptor, numbering, true, false);
    }

    /**
     * Creates a name component from the atoms of a ring system.
     */
    NameComponent molecule(RingSystem rs) {
        SubmoleculeBuilder res = rs.computeMolecule(originalMolecule);
        int[] atomIndexMap = res.atomIndexMap.toArray();
        SimplePart part = rs.create(res.getMolecule(), atomIndexMap);
        return new NameComponent(part, atomIndexMap);
    }

    /**
     * Sets the flags of all atoms in a component.
     */
    private void setAtomFlags(NameComponent component) {
        boolean ignoreHeteroAtoms = component.part.ignoreHeteroAtoms();
        for (int i = 0; i < component.part.originalMolecule.getAtomCount(); i++) {
            boolean isSpiro = component.localSpiroAtoms.indexOf(i) != -1;
            // Prime 0 is written here; setNumbering later overwrites it with the component's real
            // prime.
            component.part.primes[i] = encode(0, ignoreHeteroAtoms, isSpiro);
        }
    }

    /**
     * Sets the atom numbering according to the numbering in a component.
     */
    private void setNumbering(NameComponent component, int prime) {
        int[] localNumbering = component.getNumbering();
        boolean ignoreHeteroAtoms = component.part.ignoreHeteroAtoms();
        for (int i = 0; i < localNumbering.length; i++) {
            // global atom index
            int index = component.atomIndexMap[i];
            numbering[index] = localNumbering[i];
            boolean isSpiro = component.localSpiroAtoms.indexOf(i) != -1;
            // The same flag word is stored in the component's local table and in the global table.
            component.part.primes[i] = primes[index] =
                encode(prime, ignoreHeteroAtoms, isSpiro);
        }
    }

    /**
     * Encodes the flags for ignored hetero atoms and spiro center.
     */
    static int encode(int i, boolean b1, boolean b2) {
        if (b1) {
            // Bit 31 marks ignored hetero atoms and bit 30 marks spiro atoms; decode2 masks both
            // out to get the prime count.
            i |= Integer.MIN_VALUE;
        }
        if (b2) {
            i |= 0x40000000;
        }
        return i;
    }

    static int decode2(int i) {
        return i & 0x3fffffff;
    }

    static boolean getBit(int i, int bit) {
        // Example: bit 1 tests 1 << 31, the ignored-hetero flag, and bit 2 tests the spiro flag.
        return (i & (1 << (32-bit))) != 0;
    }

    @Override
    int parentSeniority() {
        // Fewer spiro junctions give a higher seniority.
        return 0x10000000 + (0x08000000 - getSpiroCount());
    }

    @Override
    int compareSeniority(Part other) {
        if (!(other instanceof GeneralSpiroNamer)) {
            return 0;
        }
        GeneralSpiroNamer that = (GeneralSpiroNamer) other;
        this.getPartNames();
        that.getPartNames();
        Part[] thisComponents = getComponentsSortedByParentSeniority(this.components);
        Part[] thatComponents = getComponentsSortedByParentSeniority(that.components);
        // Loops over the component count that both parts have.
        for (int i = 0; i < Math.min(thisComponents.length, thatComponents.length); i++) {
            int diff = ParentFinder.compareCyclic(thisComponents[i], thatComponents[i]);
            if (diff != 0) {
                return diff;
            }
        }
        // If the seniority-sorted components tie, the alphabetical order is compared next.
        thisComponents = getComponents(this.components);
        thatComponents = getComponents(that.components);
        for (int i = 0; i < Math.min(thisComponents.length, thatComponents.length); i++) {
            int diff = ParentFinder.compareCyclic(thisComponents[i], thatComponents[i]);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    static Part[] getComponents(ArrayList<NameComponent> components) {
        Part[] res = new Part[components.size()];
        int n = 0;
        for (NameComponent c : components) {
            res[n++] = c.part;
        }
        return res;
    }

    static Part[] getComponentsSortedByParentSeniority(ArrayList<NameComponent> components) {
        Part[] res = getComponents(components);
        Arrays.sort(res, ParentFinder::compareCyclic);
        return res;
    }

    @Override
    Modifiers getModifiers() {
        if (modifiers != null) {
            // Substituents are added after each call, so ones recorded since the last call are not
            // lost.
            addSubstituents();
            return modifiers;
        }
        modifiers = new Modifiers(this);
        getPartNames();
        int i = components.size();
        while (--i >= 0) {
            NameComponent component = components.get(i);
            // Walked in reverse, as in computeNumbering.
            SaturationAnalyser.analyse(component.part, component.atomIndexMap,
                component.localSpiroAtoms, modifiers);
        }
        SimplePart.analyseAtoms(originalMolecule, modifiers);
        addSubstituents();
        return modifiers;
    }

    private void finalizeModifiers() {
        getModifiers();
        if (radical != null) {
            // A radical's attachment atom takes the ending; if there is none, a suffix group is
            // looked up.
            modifiers.setEnding(originalMolecule.indexOf(radical), ending);
        } else {
            modifiers.findSuffixGroup();
        }
    }

    private void addSubstituents() {
        if (substituents != null) {
            int i = substituents.length;
            while (--i >= 0) {
                // The array is cleared after use, so each substituent is added only once.
                addSubstituent(substituents[i]);
            }
            substituents = null;
        }
    }

    @Override
    void addSubstituent(Part substituent, int root) {
        modifiers.addSubstituent(root, substituent);
    }

    @Override
    boolean cyclic() {
        return true;
    }
}
