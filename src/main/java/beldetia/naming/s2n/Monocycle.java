/*
 * Names a single ring and builds its candidate numberings, each a pair of descriptor and atom
 * order. initialize sets saturation, a retained name for a ring with exactly one heteroatom, and a
 * triple-bond block on Hantzsch-Widman naming; recognize, nameDescriptor and ignoreHeteroAtoms
 * read these fields. A stem is a retained name, else a Hantzsch-Widman prefix and stem, else
 * "[n]annulene" or a cyclo name, and namePrefix adds heteroatom prefixes or locants. Every chosen
 * start atom gives two numberings, one per ring direction, taken from heteroatoms, modifiers,
 * dehydro atoms or spiro atoms.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A single ring, named by a retained name, by Hantzsch-Widman rules or by its
 * size (cycloalkane, annulene).
 */
@SuppressWarnings("serial")
class Monocycle extends SimplePart {

    private boolean saturated;

    /** retained name, if any */
    private String retainedName;

    /**
     * Set when there is no retained name and the ring has a triple bond; it turns off
     * Hantzsch-Widman naming in getName and ignoreHeteroAtoms.
     */
    private boolean forbidHW;

    Monocycle(Molecule m, int[] atomIndexMap) {
        super(m, atomIndexMap);
    }

    /**
     * A ring with two or more heteroatoms never gets a retained name here, so for it forbidHW
     * depends only on the triple bond.
     */
    @Override
	protected void initialize() {
        IntVector heteroatoms = HeteroAnalyser.findHeteroAtoms(originalMolecule);

        saturated = SaturationAnalyser.isSaturated(originalMolecule);
        // a single heteroatom may give a retained name
        if (heteroatoms.size() == 1) {
            retainedName = RetainedHeteroMonocycle.retainedName(getAtomCount(), originalMolecule.getAtom(heteroatoms.get(0)).getAtno(), saturated);
        }

        if (retainedName == null && SaturationAnalyser.hasTripleBond(originalMolecule)) {
            // rings with a triple bond are not named by Hantzsch-Widman rules
            forbidHW = true;
        }
    }


    /**
     * Non-Hantzsch-Widman rings return one pair with both entries null, left for
     * addMissingNumbering to fill; Hantzsch-Widman rings are numbered from their most senior
     * heteroatoms with a null descriptor.
     */
    @Override
	int[][][] recognize() {
        if (!isHantzschWidman()) {
            return new int[][][] { { null, null } };
        }

        ArrayList<int[][]> numberings = new ArrayList<int[][]>();
        numberFromHeteroatoms(null, numberings);

        return numberings.toArray(new int[numberings.size()][][]);
    }

    /**
     * Requires more than one heteroatom, excludes an all-heteroatom ring whose first and last
     * entries share an element, and excludes two heteroatoms in a three-membered ring. Two
     * heteroatoms in a six-membered ring give true; two in a three-membered ring give false.
     */
    @Override
	boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        int heteros = heteroAtoms.length;
        int total = originalMolecule.getAtomCount();

        return heteros > 1 && (heteros != total || heteroAtoms[0].atno != heteroAtoms[heteros - 1].atno)
                && !(heteros == 2 && total == 3);
    }

    /**
     * Writes nothing for a ring without heteroatoms. Full heteroatom prefixes come from
     * HeteroAnalyser.print only when printHeteros is set and ignoreHeteroAtoms is false; otherwise
     * only heteroatom locants may be written.
     */
    @Override
	void namePrefix(int[] descriptor, int[] numbering, boolean bracket, boolean global, boolean printHeteros,
                    boolean printLambdas, StringBuffer to) {
        HeteroAnalyser ha = new HeteroAnalyser(this);
        HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, numbering, primes, global);

        if (heteroAtoms.length == 0) {
            return;
        }

        if (printHeteros && !ignoreHeteroAtoms()) {
            to.append(ha.print(descriptor, numbering));
        } else if (printLambdas && ha.hasLambda(heteroAtoms) || printHeteroLocations(heteroAtoms)) {
            ha.printHeteroAtomLocations(heteroAtoms, bracket, printLambdas, false, to);
        } else {
            return;
        }
    }

    @Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        return nameDescriptor(descriptor, numbering, saturatedBase, omitSuffix, false);
    }

    /**
     * With omitSuffix only "cyclo" is returned; a retained name wins over the systematic name,
     * which uses the saturated field and never the benzo form.
     */
    @Override
	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix, boolean asFusedComponent) {
        if (omitSuffix) {
            return "cyclo";
        }
        int len = originalMolecule.getAtomCount();

        HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, numbering, null);
        String name = retainedName;
        if (heteroAtoms.length == 1 && !saturatedBase) {
            // Replaces the retained name from initialize for this unsaturated call only; a
            // saturatedBase call uses the one from initialize.
            name = RetainedHeteroMonocycle.retainedName(len, heteroAtoms[0].atno, false);
        }

        if (name != null) {
            return name;
        } else {
            return getName(originalMolecule, numbering, saturated, saturatedBase, false, asFusedComponent, len, heteroAtoms, forbidHW);
        }
    }

    /**
     * Computes saturation itself and uses a saturated retained name only when the ring is
     * saturated and saturatedBase is set; forbidHW is passed as false, so a triple bond does not
     * block Hantzsch-Widman naming here.
     */
    static String getName(Molecule originalMolecule, int[] numbering, boolean saturatedBase, boolean benzo, boolean asFusedComponent, int len) {
        boolean saturated = SaturationAnalyser.isSaturated(originalMolecule);
        HeteroAnalyser.HeteroAtom[] heteroAtoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, numbering, null);

        // a single heteroatom may give a retained name
        if (heteroAtoms.length == 1) {
            String retainedName = RetainedHeteroMonocycle.retainedName(len, heteroAtoms[0].atno, saturated && saturatedBase);
            if (retainedName != null) {
                return retainedName;
            }
        }
        return getName(originalMolecule, numbering, saturated, saturatedBase, benzo, asFusedComponent, len, heteroAtoms, false);
    }

    /**
     * A ring with heteroatoms, at most 10 atoms, no block and accepted by
     * HeteroAnalyser.hantzschWidmann gets prefixes plus a Hantzsch-Widman stem, saturated only
     * when saturated and saturatedBase both hold. Otherwise an all-carbon fused component of 10
     * atoms becomes "[10]annulene", and anything else "cyclo" plus the carbon-chain name for len.
     */
    static String getName(Molecule originalMolecule, int[] numbering, boolean saturated, boolean saturatedBase, boolean benzo, boolean asFusedComponent,
                          int len, HeteroAnalyser.HeteroAtom[] heteroAtoms, boolean forbidHW) {
        StringBuffer res = new StringBuffer();
        boolean isHetero = heteroAtoms != null && heteroAtoms.length > 0;

        // Hantzsch-Widman name
        if (isHetero && len <= 10 && !forbidHW && HeteroAnalyser.hantzschWidmann(originalMolecule)) {
            HeteroAnalyser.heteroNamePrefix(heteroAtoms, true, res);
            if (saturatedBase && saturated) {
                Util.appendRemovingVowel(Chem.saturatedHantzschWidman(len, heteroAtoms), res);
            } else {
                Util.appendRemovingVowel(Chem.unsaturatedHantzschWidman(len, heteroAtoms), res);
            }
            return res.toString();
        }
        // Benzo names keep heteroatom prefixes even when the Hantzsch-Widman branch was skipped,
        // for example for a ring of more than 10 atoms.
        if (benzo && heteroAtoms != null) {
            HeteroAnalyser.heteroNamePrefix(heteroAtoms, true, res);
        }
        if (asFusedComponent && !isHetero) {
            res.append("[").append(len).append("]annulene");
        } else {
            // "ine" is used only for an unsaturated ring in benzo naming; every other case ends in
            // "ane".
            res.append("cyclo").append(Chem.carbonChainName(len, benzo && !saturated ? "ine" : "ane"));
        }
        return res.toString();
    }

    private boolean isHantzschWidman() {
        return ignoreHeteroAtoms() && HeteroAnalyser.hasHeteroAtoms(originalMolecule);
    }

    /**
     * True when the first SSSR ring has at most 10 atoms, HeteroAnalyser accepts the ring and no
     * triple bond blocks it; namePrefix then writes no full heteroatom prefixes.
     */
    @Override
	boolean ignoreHeteroAtoms() {
        return originalMolecule.getSSSR()[0].length <= 10 && HeteroAnalyser.hantzschWidmann(originalMolecule) && !forbidHW;
    }

    /**
     * Outside Hantzsch-Widman naming, a ring with heteroatoms needs locants for any locant and a
     * carbocycle only for two or more, so a cyclohexane with one substituent gets none.
     */
    @Override
	boolean needsLocants() {
        if (isHantzschWidman()) {
            return true;
        }
        int locants = modifiers.getNumberOfLocants();
        if (HeteroAnalyser.hasHeteroAtoms(originalMolecule)) {
            return locants != 0;
        }
        return locants > 1;
    }

    /**
     * Acts only on a single pair whose numbering is still null. prioritizeSpiro needs exactly one
     * spiro atom or throws; otherwise heteroatoms, then dehydro atoms, then every spiro atom are
     * tried, and the first source giving candidates wins, else results is returned unchanged.
     */
    @Override
	int[][][] addMissingNumbering(int[][][] results, IntVector spiroAtoms, boolean prioritizeSpiro) {
        if (results.length > 1 || results[0][1] != null) {
            return results;
        }

        int[] descriptor = results[0][0];
        int len = originalMolecule.getAtomCount();
        int[] numberingLeft, numberingRight;

        // number from the single spiro atom
        if (prioritizeSpiro) {
            if (spiroAtoms.size() != 1) {
                throw new S2NRuntimeException.UnexpectedFailure("Not handled yet");
            }

            int start = spiroAtoms.get(0);
            numberingLeft = Util.leftRingNumbering(start, len);
            numberingRight = Util.rightRingNumbering(start, len);
            return new int[][][] { { descriptor, numberingLeft }, { descriptor, numberingRight } };
        }

        ArrayList<int[][]> numberings = new ArrayList<int[][]>();

        // find any (possibly multiple) hetero atoms or dehydro atoms, try all
		// their numbering clockwise & counter-clockwise
        numberFromHeteroatoms(descriptor, numberings);

        if (numberings.size() == 0) {
            numberFromDehydroAtoms(descriptor, numberings);
        }

        if (numberings.size() == 0 && spiroAtoms != null) {
            for (int i = 0; i < spiroAtoms.size(); i++) {
                int start = spiroAtoms.get(i);

                numberingLeft = Util.leftRingNumbering(start, len);
                numberingRight = Util.rightRingNumbering(start, len);

                numberings.add(new int[][] { descriptor, numberingLeft });
                numberings.add(new int[][] { descriptor, numberingRight });
            }
        }

        if (numberings.size() == 0) {
            return results;
        }

        return numberings.toArray(new int[0][][]);
    }

    /**
     * Same precondition as the spiro overload; the first non-empty tier is returned: ending locant
     * alone, then suffix locants and suffix atoms, then double and triple bonds, then roots of
     * directly attached substituents. A suffix on atom 2 gives the two numberings from atom 2 and
     * bonds are never checked.
     */
    @Override
	int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
        if (results.length > 1 || results[0][1] != null) {
            return results;
        }

        int[] descriptor = results[0][0];

        // number from where needed
        ArrayList<int[][]> res = new ArrayList<int[][]>();

        // ending locant, then suffixes
        if (modifiers.getEnding() != null && modifiers.endingLocant != -1) {
            addNumberingsFrom(modifiers.endingLocant, descriptor, res);
            return res.toArray(new int[0][][]);
        }

        if (modifiers.suffixLocants != null) {
            addNumberingsFrom(modifiers.suffixLocants, descriptor, res);
        }
        if (!modifiers.suffixes.isEmpty()) {
            for (Modifiers.Suffix s : modifiers.suffixes) {
                addNumberingsFrom(s.atom, descriptor, res);
            }
        }

        if (res.size() != 0) {
            return res.toArray(new int[0][][]);
        }

        // double, triple bonds
        addNumberingsFrom(modifiers.bonds2, descriptor, res);
        addNumberingsFrom(modifiers.bonds3, descriptor, res);

        if (res.size() != 0) {
            return res.toArray(new int[0][][]);
        }

        // substituent groups attached directly
        addNumberingsFrom(Substituent.getDirectRoots(modifiers.substituents), descriptor, res);

        if (res.size() != 0) {
            return res.toArray(new int[0][][]);
        }

        return results;
    }

    private void addNumberingsFrom(IntVector starts, int[] descriptor, ArrayList<int[][]> res) {
        addNumberingsFrom(starts.toArray(), descriptor, res);
    }

    /**
     * Null arrays and -1 entries are skipped; entries are read last to first, so candidates come
     * out in reverse order of starts.
     */
    private void addNumberingsFrom(int[] starts, int[] descriptor, ArrayList<int[][]> res) {
        if (starts == null) {
            return;
        }

        for (int i = starts.length; --i >= 0; ) {
            if (starts[i] != -1) {
                addNumberingsFrom(starts[i], descriptor, res);
            }
        }
    }

    /**
     * Both candidates share the same descriptor array.
     */
    private void addNumberingsFrom(int start1, int[] descriptor, ArrayList<int[][]> res) {
        int len = originalMolecule.getAtomCount();
        int[] numberingLeft, numberingRight;

        numberingLeft = Util.leftRingNumbering(start1, len);
        numberingRight = Util.rightRingNumbering(start1, len);
        res.add(new int[][] { descriptor, numberingLeft });
        res.add(new int[][] { descriptor, numberingRight });
    }

    /**
     * Only non-carbon atoms of highest Chem.seniority become starts. A more senior atom clears the
     * list, so it must hold nothing worth keeping: atoms at indexes 1 and 4 with seniorities 2 and
     * 5 add two candidates, then index 4 clears them and adds its own two; a tie adds two more.
     */
    private void numberFromHeteroatoms(int[] descriptor, ArrayList<int[][]> numberings) {
        int bestSeniority = -1;
        int[] numberingLeft, numberingRight;

        int len = originalMolecule.getAtomCount();

        int start;
        for (start = 0; start < len; start++) {
            int atno = originalMolecule.getAtom(start).getAtno();
            if (atno != 6) {
                int seniority = Chem.seniority(atno);

                if (seniority >= bestSeniority) {
                    if (seniority > bestSeniority) {
                        bestSeniority = seniority;
                        numberings.clear();
                    }

                    numberingLeft = Util.leftRingNumbering(start, len);
                    numberingRight = Util.rightRingNumbering(start, len);
                    numberings.add(new int[][] { descriptor, numberingLeft });
                    numberings.add(new int[][] { descriptor, numberingRight });
                }
            }
        }
    }

    private void numberFromDehydroAtoms(int[] descriptor, ArrayList<int[][]> numberings) {
        int[] dehydroAtoms = modifiers.getDehydroAtoms();
        int[] numberingLeft, numberingRight;
        if (dehydroAtoms == null) {
            return;
        }
        int len = originalMolecule.getAtomCount();
        for (int dehydroAtom : dehydroAtoms) {
            numberingLeft = Util.leftRingNumbering(dehydroAtom, len);
            numberingRight = Util.rightRingNumbering(dehydroAtom, len);
            numberings.add(new int[][] { descriptor, numberingLeft });
            numberings.add(new int[][] { descriptor, numberingRight });
        }
    }

    @Override
	boolean cyclic() {
        return true;
    }

    /**
     * Only rings of eight or more atoms print bond stereochemistry.
     */
    private boolean isLongRing() {
        return originalMolecule.getAtomCount() >= 8;
    }

    @Override
	boolean printBondStereochemistry() {
        return isLongRing();
    }

    @Override
	boolean printBondsAsSuffixes() {
        return !isHantzschWidman();
    }

    /**
     * that must not be benzene, must be a Monocycle and must have the same atom count; above 10
     * atoms that suffices. Otherwise getSingleHeteroAtom must match and not be -1, with equal
     * saturation: two equally saturated cyclohexanes both give 0 and match, while rings with two
     * or more heteroatoms give -1 and never match.
     */
    @Override
	boolean isSameRingSystem(Part that) {
        if (that.isBenzene()) {
            return false;
        } else if (!(that instanceof Monocycle)) {
            return false;
        }

        Monocycle cycle = (Monocycle) that;

        if (originalMolecule.getAtomCount() != cycle.originalMolecule.getAtomCount()) {
            return false;
        }

        // large rings with equal atom count
        else if (getAtomCount() > 10) {
            return true;
        }

        int hetero1 = getSingleHeteroAtom(originalMolecule);
        int hetero2 = getSingleHeteroAtom(cycle.originalMolecule);
        if (hetero1 == hetero2 && hetero1 != -1) {
            if (SaturationAnalyser.saturation(originalMolecule) != SaturationAnalyser.saturation(that.originalMolecule)) {
                return false;
            }
            // hetero rings of equal atom count with identical hetero atoms are
            // same ring systems
            else {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 0 for an all-carbon ring, the atomic number of a lone non-carbon atom, or -1 once a
     * second non-carbon atom appears, even of the same element.
     */
    private static Integer getSingleHeteroAtom(Molecule m) {
        int res = 0;
        for (MolAtom a : m.getAtomArray()) {
            if (a.getAtno() != 6) {
                if (res != 0) {
                    return -1;
                }
                res = a.getAtno();
            }
        }
        return res;
    }

}
