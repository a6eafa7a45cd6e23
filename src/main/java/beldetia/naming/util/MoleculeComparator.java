/*
 * Decides whether two molecules are the same structure under a set of tolerances chosen beforehand
 * with chained builder calls. Each comparison first exports both molecules to SMILES (or SMARTS
 * for queries) text and compares the strings. If InChI standardization is on, it can then compare
 * InChI strings with some layers removed according to the flags. When that is not enough, eq
 * clones the molecules and applies each enabled transformation to both in a fixed order, comparing
 * again after each one that changed something. The changes build on each other, so later steps see
 * the output of earlier ones.
 */
package beldetia.naming.util;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.TernaryBoolean;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.s2n.Chem;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public class MoleculeComparator {

    /**
     * Fragment search mode passed to both getFragCount and findFrags, so fragment counting and
     * fragment splitting agree.
     */
    private static final int FRAGMENTATION_TYPE = 1;

    /**
     * Matches an allene centre written as =[C@]= or =[C@@]= in SMILES; if either string has one,
     * eqSmiles answers false instead of deferring to InChI.
     */
    private static final Pattern ALLENE_PARITY = Pattern.compile("=\\[C@@?\\]=");
    /**
     * Matches a '|' followed later by 'C:' in the extended SMILES text; like ALLENE_PARITY, a
     * match makes eqSmiles return false rather than unknown.
     */
    private static final Pattern COORDINATION = Pattern.compile("\\|.*C:");
    /**
     * Its length (6) is used to cut the prefix and version part off InChI strings.
     */
    private static final String INCHI_PREFIX = "InChI=";

    /**
     * All options start off and are only ever switched on by the builder methods below; nothing
     * resets them, so a configured instance keeps them for every later call.
     */
    private boolean ignoreDuplicateFragments = false;
    private boolean ignoreCisTrans = false;
    private boolean ignoreRelativeStereoDifferences = false;
    private boolean ignoreSmallFragments = false;
    private boolean ignoreCoordinative = false;
    private boolean ignoreStereo = false;
    private boolean neutralizeIons = false;
    private boolean ignoreCharges = false;
    private boolean ignoreHydrogens = false;
    private boolean ignoreProtons = false;
    private boolean anomerize = false;
    private boolean ignoreBondTypes = false;
    private boolean ignoreBrackets = false;
    private boolean equateAttachmentPointsAndRadicals = false;
    private boolean useInchiStandardization = false;

    /*
     * InChI specific flags.
     */
    private boolean strict = false;

    /**
     * Fragments that occur more than once are compared only once.
     */
    public MoleculeComparator ignoreDuplicateFragments() {
        ignoreDuplicateFragments = true;
        return this;
    }

    /**
     * Small fragments (at most 5 heavy atoms) that are clearly smaller than the biggest fragment are not taken into account.
     */
    public MoleculeComparator ignoreSmallFragments() {
        ignoreSmallFragments = true;
        return this;
    }

    /**
     * Ignores coordinate bonds.
     */
    public MoleculeComparator ignoreCoordinative() {
        ignoreCoordinative = true;
        return this;
    }

    /**
     * True only on Windows or Linux; useInchiStandardization refuses to enable on other platforms.
     */
    public static boolean isInchiAvailable() {
        return (BasicEnvironment.isWindows() || BasicEnvironment.isLinux());
    }

    /**
     * Compares InChI strings when the generated SMILES strings differ.
     */
    public MoleculeComparator useInchiStandardization() {
        if(!isInchiAvailable()) {
            throw new UnsupportedOperationException("InChI export is supported only on Windows and Linux.");
        }

        useInchiStandardization = true;
        return this;
    }

    /**
     * InChI comparison including auxiliary information. Requires InChI standardization.
     */
    public MoleculeComparator strict() {
        // Not checked here: eq throws IllegalArgumentException on the first comparison if strict
        // is set without useInchiStandardization, so the two builders may be called in either
        // order.
        strict = true;
        return this;
    }


    /**
     * Ignores double bond stereo, that is, the cis/trans flags (/, \).
     */
    public MoleculeComparator ignoreCisTrans() {
        ignoreCisTrans = true;
        return this;
    }

    /**
     * Removes the absolute stereo flag when the two molecules differ in it.
     */
    public MoleculeComparator ignoreRelativeStereoDifferences() {
        ignoreRelativeStereoDifferences = true;
        return this;
    }

    public MoleculeComparator ignoreStereo() {
        ignoreStereo = true;
        return this;
    }

    public MoleculeComparator neutralizeIons() {
        neutralizeIons = true;
        return this;
    }

    public MoleculeComparator ignoreProtons() {
        this.ignoreProtons = true;
        return this;
    }

    /**
     * Neutralizes and removes free protons (H+).
     */
    public MoleculeComparator ignoreCharges() {
        // Also turns on neutralizeIons and ignoreProtons, so eq runs both neutralize passes and
        // eqInChI drops both the p and q layers.
        this.ignoreCharges = true;
        this.neutralizeIons = true;
        this.ignoreProtons = true;
        return this;
    }

    public MoleculeComparator ignoreHydrogens() {
        this.ignoreHydrogens = true;
        return this;
    }

    /**
     * Opens the ring at an anomeric carbon atom that has two oxygen neighbours, turning it into a carbonyl.
     * Carbon atoms with more than two oxygen neighbours are not handled.
     */
    public MoleculeComparator anomerize() {
        this.anomerize = true;
        return this;
    }

    public MoleculeComparator ignoreBondTypes() {
        this.ignoreBondTypes = true;
        return this;
    }

    public MoleculeComparator ignoreBrackets() {
        this.ignoreBrackets = true;
        return this;
    }

    public MoleculeComparator equateAttachmentPointsAndRadicals() {
        this.equateAttachmentPointsAndRadicals = true;
        return this;
    }

    /**
     * Uses a comparator with every option off, so only the exported SMILES (or SMARTS) strings
     * decide.
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        return new MoleculeComparator().eq(m1, m2);
    }

    /**
     * Sizes must match, then each member of s1 must have some member of s2 that eq accepts; two
     * empty sets are equal.
     */
    public boolean eq(Set<Molecule> s1, Set<Molecule> s2) {
        if(s1.size() != s2.size()) {
            return false;
        }
        for (Molecule m1 : s1) {
            if(!contains(s2, m1)) {
                return false;
            }
        }
        return true;
    }

    private boolean contains(Collection<Molecule> s2, Molecule m1) {
        for (Molecule m2 : s2) {
            if(eq(m1, m2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First compares m1's exported SMILES text directly with smiles2, which avoids parsing. If
     * that differs or the export throws IOException, smiles2 is imported and the full eq with all
     * transformations runs. Unparsable smiles2 ends in IllegalArgumentException wrapping the
     * MolFormatException.
     */
    public boolean eq(Molecule m1, String smiles2) {
        try {
            String smiles1 = computeSmiles(m1);
            if(smiles1.equals(smiles2)) {
                return true;
            }
        } catch (IOException e) {
            // Falls back to structure comparison.
        }
        try {
            Molecule m2 = MolImporter.importMol(smiles2);
            return eq(m1, m2);
        } catch (MolFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean eq(Molecule m1, Molecule m2) {
        // Two nulls are equal; a null and a non-null are not.
        if(m1 == null || m2 == null) {
            return m1 == m2;
        }
        if(!useInchiStandardization && strict) {
            throw new IllegalArgumentException("InChI standardization is required for strict option.");
        }
        // Untransformed molecules are tried first; the caller's molecules are not modified,
        // because the transformations below work on clones.
        if(eqImplementation(m1, m2)) {
            return true;
        }
        
        // From here m1 and m2 are clones that every transformation mutates in place, so the steps
        // accumulate: after ignoreCisTrans runs, the bracket, fragment and charge steps all see
        // molecules without cis/trans flags. Reordering the steps changes which combinations get
        // compared.
        m1 = m1.clone();
        m2 = m2.clone();
        // Runs only when the absolute stereo flags differ; if they agree, clearing them cannot
        // help.
        if(ignoreRelativeStereoDifferences && m1.isAbsStereo() != m2.isAbsStereo()) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::removeAbsStereoFlag)) {
                return true;
            }
        }
        if(ignoreCisTrans) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::removeCisTransInfo)) {
                return true;
            }
        }
        if(equateAttachmentPointsAndRadicals) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::convertAttachmentPointsToRadicals)) {
                return true;
            }
        }
        if(ignoreBrackets) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::removeBrackets)) {
                return true;
            }
        }
        // The first pass keeps single-atom fragments even when they repeat; the second pass also
        // collapses repeated single atoms.
        if(ignoreDuplicateFragments) {
            if(eqAfterTransformation(m1, m2, m -> removeDuplicateFragments(m, false))) {
                return true;
            }
        }
        if(ignoreDuplicateFragments) {
            if(eqAfterTransformation(m1, m2, m -> removeDuplicateFragments(m, true))) {
                return true;
            }
        }
        if(ignoreSmallFragments) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::removeSmallFragments)) {
                return true;
            }
        }
        // The ionsOnly pass neutralizes only atoms that isIon accepts; the ignoreCharges pass
        // after it neutralizes every atom.
        if(neutralizeIons) {
            if(eqAfterTransformation(m1, m2, m -> neutralize(m, true))) {
                return true;
            }
        }
        if(ignoreCharges) {
            if(eqAfterTransformation(m1, m2, m -> neutralize(m, false))) {
                return true;
            }
        }
        if(ignoreDuplicateFragments && neutralizeIons) { // Neutralization can make duplicate fragments.
            if(eqAfterTransformation(m1, m2, m -> removeDuplicateFragments(m, true))) {
                return true;
            }
        }
        if(anomerize) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::anomerize)) {
                return true;
            }
        }
        if(ignoreBondTypes) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::changeBondsToSingle)) {
                return true;
            }
        }
        if(ignoreCoordinative) {
            if(eqAfterTransformation(m1, m2, MoleculeComparator::fixOxygenWithValence3)) {
                return true;
            }
        }

        // Reached when no enabled transformation made the molecules compare equal.
        return false;
    }

    /**
     * Both molecules are always transformed, even when the first reports a change, so they stay in
     * step for later transformations. The comparison is skipped when neither changed, since it
     * would repeat the previous result.
     */
    private boolean eqAfterTransformation(Molecule m1, Molecule m2, Function<Molecule, Boolean> transformation) {
        boolean changed1 = transformation.apply(m1);
        boolean changed2 = transformation.apply(m2);
        return (changed1 || changed2) && eqImplementation(m1, m2);
    }

    /**
     * Strips each H symbol and the digits after it, repeating until no 'H' is left. When the H
     * group ends the formula or a dot-separated component, a preceding dot and multiplier digit go
     * too, so no empty component remains. Example: C2H4O2.H2 becomes C2O2.H2 and then C2O2;
     * C2O2.2H2 loses .2H2 to give C2O2.
     */
    private String removeHydrogenFromFormula(String formula) {
        for (;;) {
            int hIndex = formula.indexOf('H');
            if (hIndex == -1) {
                break;
            }
            int len = formula.length();
            int afterH = hIndex + 1;
            while (afterH < len && Character.isDigit(formula.charAt(afterH))) {
                afterH++;
            }
            if (afterH == formula.length() || formula.charAt(afterH) == '.') {
                // Only a single multiplier digit directly after the dot is stepped back over.
                if (hIndex > 1 && Character.isDigit(formula.charAt(hIndex - 1)) && formula.charAt(hIndex - 2) == '.') {
                    hIndex--;
                }
                if (hIndex > 0 && formula.charAt(hIndex - 1) == '.') {
                    hIndex--;
                }
            }
            formula = formula.substring(0, hIndex) + formula.substring(afterH);
        }
        return formula;
    }

    private boolean eqInChI(Molecule m1, Molecule m2) {
        // Strict keeps the auxiliary information in the export, while AuxNone leaves it out; Woff
        // is used in both cases.
        String inchiFormat = strict ? "inchi:Woff" : "inchi:AuxNone,Woff";
        String inchi1;
        String inchi2;
        try {
            inchi1 = MolExporter.exportToFormat(m1, inchiFormat);
            inchi2 = MolExporter.exportToFormat(m2, inchiFormat);
        } catch (IOException e) {
            return false;
        }
        int inchiPrefixLength = INCHI_PREFIX.length();
        // Compares the first eight characters, e.g. InChI=1S against InChI=1/. When they differ,
        // both are rewritten to the InChI=1/ form so a standard and a non-standard InChI can still
        // match.
        if(!inchi1.substring(0, inchiPrefixLength + 2).equals(inchi2.substring(0, inchiPrefixLength + 2))) {
            inchi1 = removeInchiS(inchi1);
            inchi2 = removeInchiS(inchi2);
        }
        // ignoreStereo removes the b, t, m and s layers; otherwise ignoreCisTrans removes only b.
        if(ignoreStereo) {
            inchi1 = removeInchiParts(inchi1, "btms");
            inchi2 = removeInchiParts(inchi2, "btms");
        } else if(ignoreCisTrans) {
            inchi1 = removeInchiParts(inchi1, "b");
            inchi2 = removeInchiParts(inchi2, "b");
        }
        if(ignoreProtons) {
            inchi1 = removeInchiParts(inchi1, "p");
            inchi2 = removeInchiParts(inchi2, "p");
        }
        if(ignoreCharges) {
            inchi1 = removeInchiParts(inchi1, "q");
            inchi2 = removeInchiParts(inchi2, "q");
        }
        // Drops the h layer, then the H counts inside the formula layer.
        if(ignoreHydrogens) {
            inchi1 = removeInchiParts(inchi1, "h");
            inchi2 = removeInchiParts(inchi2, "h");
            inchi1 = removeHydrogenFromInChIFormula(inchi1);
            inchi2 = removeHydrogenFromInChIFormula(inchi2);
        }
        return inchi1.equals(inchi2);
    }

    /**
     * Example: InChI=1S/CH4O/... becomes InChI=1/CH4O/..., by skipping the nine characters of
     * InChI=1S/; other strings are returned unchanged.
     */
    private String removeInchiS(String inchi) {
        return inchi.startsWith("InChI=1S/") ? "InChI=1/" + inchi.substring(INCHI_PREFIX.length() + 3) : inchi;
    }

    /**
     * The formula is the text between the first and second '/'. For example, InChI=1/C2H6O/c1-2-3
     * gives C2H6O, which is rewritten to C2O. Any ';' characters left at the very end of the whole
     * string are then trimmed.
     */
    private String removeHydrogenFromInChIFormula(String inchi) {
        int formulaStart = inchi.indexOf('/');
        int formulaEnd = inchi.indexOf('/', formulaStart + 1);
        if(formulaEnd == -1) {
            formulaEnd = inchi.length();
        }
        String formula = inchi.substring(formulaStart + 1, formulaEnd);
        formula = removeHydrogenFromFormula(formula);
        inchi = inchi.substring(0, formulaStart + 1) + formula + inchi.substring(formulaEnd);
        inchi = removeTrailingEmptyFragments(inchi);
        return inchi;
    }

    private String removeTrailingEmptyFragments(String inchi) {
        while (inchi.endsWith(";")) {
            inchi = inchi.substring(0, inchi.length() - 1);
        }
        return inchi;
    }

    /**
     * For each letter, removes the first '/'+letter occurrence up to, but not including, the next
     * '/', or to the end. Example: InChI=1/CH4O/c1-2/h2H,1H3 with "h" gives InChI=1/CH4O/c1-2. A
     * letter with no matching layer is skipped.
     */
    private static String removeInchiParts(String inchi, String parts) {
        for (int i = 0; i < parts.length(); i++) {
            char part = parts.charAt(i);
            int start = inchi.indexOf("/" + part);
            if(start != -1) {
                // The search starts two characters past the match so the layer's own leading '/'
                // is not found again.
                int end = inchi.indexOf("/", start + 2);
                if(end == -1) {
                    end = inchi.length();
                }
                inchi = inchi.substring(0, start) + inchi.substring(end);
            }
        }
        return inchi;
    }

    /**
     * Format options grow with the flags: ignoreCoordinative appends -m, and ignoreStereo appends
     * 0,-e instead of +e, so the same molecule yields different strings under different settings.
     */
    private String computeSmiles(Molecule m) throws IOException {
        StringBuilder format = new StringBuilder("cxsmiles:u");
        if (ignoreCoordinative) {
            format.append(",-m");
        }
        if (ignoreStereo) {
            format.append(",0,-e");
        } else {
            format.append(",+e");
        }
        return MolExporter.exportToFormat(m, format.toString());
    }

    /**
     * Used for query molecules, which eqSmiles never compares against non-query ones.
     */
    private static String computeSmarts(Molecule m) throws IOException {
        return MolExporter.exportToFormat(m, "cxsmarts:u");
    }

    /**
     * InChI is consulted only when standardization is on and the SMILES result is not a definite
     * false, i.e. an export failed, or the strings differed with no allene or coordination match.
     */
    private boolean eqImplementation(Molecule m1, Molecule m2) {
        TernaryBoolean eqSmiles = eqSmiles(m1, m2);
        return eqSmiles.isTrue() || eqSmiles.canBeTrue() && useInchiStandardization && eqInChI(m1, m2);
    }

    /**
     * TRUE when the exported strings are identical. FALSE when exactly one molecule is a query, or
     * when the strings differ and InChI is off or a pattern match rules InChI out. UNKNOWN when an
     * export throws, or when the strings differ with InChI on.
     */
    private TernaryBoolean eqSmiles(Molecule m1, Molecule m2) {
        boolean isQuery1 = m1.isQuery();
        boolean isQuery2 = m2.isQuery();
        if (isQuery1 != isQuery2) {
            return TernaryBoolean.FALSE;
        }
        String s1;
        String s2;
        try {
            if (isQuery1) {
                s1 = computeSmarts(m1);
                s2 = computeSmarts(m2);
            } else {
                s1 = computeSmiles(m1);
                s2 = computeSmiles(m2);
            }
        } catch (Exception e) {
            return TernaryBoolean.UNKNOWN;
        }
        if(s1.equals(s2)) {
            return TernaryBoolean.TRUE;
        } else if(useInchiStandardization) {
            boolean hasAlleneParity = ALLENE_PARITY.matcher(s1).find() || ALLENE_PARITY.matcher(s2).find();
            boolean hasCoordinationBond = COORDINATION.matcher(s1).find() || COORDINATION.matcher(s2).find();
            return hasAlleneParity || hasCoordinationBond ? TernaryBoolean.FALSE : TernaryBoolean.UNKNOWN;
        } else {
            return TernaryBoolean.FALSE;
        }
    }

    /**
     * Reports a change unconditionally; eq calls it only when the two flags differ.
     */
    private static boolean removeAbsStereoFlag(Molecule m) {
        m.setAbsStereo(false);
        return true;
    }

    /**
     * Returns true only if some double bond was rewritten, so eqAfterTransformation skips the
     * comparison when both molecules already carried that flag value.
     */
    private static boolean removeCisTransInfo(Molecule m) {
        boolean changed = false;
        for (MolBond b : m.bonds()) {
            // sets the double bond stereo flags to "cis or trans"
            if(b.getType() == 2 && ((b.getFlags() & 0x1c0) != 192)) {
                b.setFlags(192, 448);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Sets charge and implicit hydrogen count to 0 on the chosen atoms: with ionsOnly, only atoms
     * isIon accepts; otherwise every atom. Any visited atom counts as a change, even one that was
     * already neutral.
     */
    private boolean neutralize(Molecule m, boolean ionsOnly) {
        if(!shouldNeutralize(m, ionsOnly)) {
            return false;
        }
        boolean changed = false;
        for (MolAtom a : m.atoms()) {
            if(ionsOnly && !isIon(a)) {
                continue;
            }
            a.setCharge(0);
            a.setImplicitHcount(0);
            changed = true;
        }
        return changed;
    }

    /**
     * With ionsOnly the molecule needs at least one ion; without it, ignoreCharges alone is
     * enough.
     */
    private boolean shouldNeutralize(Molecule m, boolean ionsOnly) {
        return ignoreCharges && !ionsOnly || hasIon(m);
    }

    private static boolean hasIon(Molecule m) {
        return m.atoms().stream().anyMatch(MoleculeComparator::isIon);
    }

    /**
     * Sodium (atomic number 11) with one hydrogen counts as an ion even when uncharged. Otherwise
     * a charged atom qualifies if it is a chalcogen with charge -1, has no bonds, or has as many
     * bonds as explicit hydrogens.
     */
    private static boolean isIon(MolAtom a) {
        if(a.getAtno() == 11 && Chem.getHCount(a) == 1) {
            // Sodium with one hydrogen
            return true;
        }
        if(a.getCharge() == 0) {
            return false;
        }
        if(Chem.isChalcogen(a.getAtno()) && a.getCharge() == -1) {
            // Negatively charged chalcogen atoms.
            return true;
        }
        if(a.getBondCount() == 0) {
            return true;
        }
        return a.getBondCount() == a.getExplicitHcount();
    }

    /**
     * Ungroups every SRU Sgroup and leaves other Sgroup types; returns false if none was SRU.
     */
    private static boolean removeBrackets(Molecule mol) {
        if(mol.getSgroupCount() == 0) {
            return false;
        }
        boolean changed = false;
        for (Sgroup g : mol.getSgroupArray()) {
            if(g.getSgroupType() == SgroupType.SRU) {
                mol.ungroupSgroup(g);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Splits a clone into fragments and keeps the first of each group that a default comparator
     * calls equal. Repeated single-atom fragments survive unless removeAlsoMonoAtomic is set:
     * fragments A, A, Na, Na give A, Na, Na without it and A, Na with it. When something was
     * dropped, m is cleared and rebuilt by fusing the kept fragments.
     */
    private static boolean removeDuplicateFragments(Molecule m, boolean removeAlsoMonoAtomic) {
        if (getFragCount(m) == 1) {
            return false;
        }
        Molecule[] frags = findFrags(m.clone()); // m is changed heavily for frag search
        List<Molecule> uniqueFrags = new ArrayList<>();
        // A default comparator, so fragments are matched on their SMILES (or SMARTS) alone.
        MoleculeComparator mc = new MoleculeComparator();
        boolean changed = false;
        for (Molecule frag : frags) {
            if (frag.getAtomCount() == 1 && !removeAlsoMonoAtomic || !mc.contains(uniqueFrags, frag)) {
                uniqueFrags.add(frag);
            } else {
                changed = true;
            }
        }
        if (!changed) {
            return false;
        }
        m.clear();
        uniqueFrags.forEach(frag -> m.fuse(frag, false));
        return true;
    }

    /**
     * Size counts heavy atoms as atom count minus explicit hydrogens. Example: with fragments of
     * 20 and 3 heavy atoms, 3 <= 5 and 3 < 19, so the small one is dropped; with 6 and 5, 5 < 5 is
     * false and both stay.
     */
    private static boolean removeSmallFragments(Molecule m) {
        if (getFragCount(m) == 1) {
            return false;
        }
        Molecule[] frags = findFrags(m.clone()); // m is changed heavily for frag search
        List<Molecule> fragsToKeep = new ArrayList<>();

        int biggestAtomCount = 0;
        for (Molecule frag : frags) {
            biggestAtomCount = Math.max(biggestAtomCount, frag.getAtomCount() - frag.getExplicitHcount());
        }
        boolean changed = false;
        for (Molecule frag : frags) {
            int size = frag.getAtomCount() - frag.getExplicitHcount();
            if (size <= 5 && size < biggestAtomCount - 1) { // fragments with up to 5 heavy atoms are dropped unless nearly as big as the biggest
                changed = true;
            } else {
                fragsToKeep.add(frag);
            }
        }

        if(!changed) {
            return false;
        }
        m.clear();
        fragsToKeep.forEach(frag -> m.fuse(frag, false));
        return true;
    }

    private static int getFragCount(Molecule m) {
        return m.getFragCount(FRAGMENTATION_TYPE);
    }

    private static Molecule[] findFrags(Molecule m) {
        return m.findFrags(Molecule.class, FRAGMENTATION_TYPE);
    }

    /**
     * Scans carbons with exactly three bonds for two oxygen neighbours. If one oxygen is terminal
     * and the other is joined to the carbon by a ring bond, that ring bond is removed and the
     * terminal C–O bond becomes double. Only the first such centre is changed per call. A carbon
     * with a third oxygen neighbour ends the whole scan with false.
     */
    private static boolean anomerize(Molecule m) {
        for (MolAtom a : m.getAtomArray()) {
            if(a.getAtno() == 6 && a.getBondCount() == 3) {
                MolAtom o1 = null;
                MolAtom o2 = null;
                for (MolAtom n : a.getLigands()) {
                    if(n.getAtno() == 8) {
                        if(o1 == null) {
                            o1 = n;
                        } else if(o2 == null) {
                            o2 = n;
                        } else {
                            return false;
                        }
                    }
                }
                if(o2 != null) {
                    MolBond b1 = a.getBondTo(o1);
                    MolBond b2 = a.getBondTo(o2);
                    // Tries both roles: first o2 as the terminal oxygen with the ring bond to o1,
                    // then the reverse.
                    if (anomerize(m, b1, b2, o2)) {
                        return true;
                    }
                    if (anomerize(m, b2, b1, o1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean anomerize(Molecule m, MolBond b1, MolBond b2, MolAtom o2) {
        if(o2.getBondCount() == 1 && m.isRingBond(m.indexOf(b1))) {
            m.removeBond(b1);
            b2.setType(2);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets every bond type other than 1 to 1; returns false if all bonds were already type 1.
     */
    private static boolean changeBondsToSingle(Molecule m) {
        boolean changed = false;
        for (MolBond b : m.bonds()) {
            if(b.getType() != 1) {
                b.setType(1);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * For each oxygen with charge +1 and valence 3, every bond to a metal neighbour is set to type
     * 9 and the oxygen's charge to 0. The metal's implicit hydrogen count is read before these
     * changes and written back after them.
     */
    private static boolean fixOxygenWithValence3(Molecule m) {
        boolean found = m.atoms().stream().anyMatch(MoleculeComparator::isOxygenWithValence3);
        if(!found) {
            return false;
        }
        boolean changed = false;
        for (MolAtom a : m.getAtomArray()) {
            if(isOxygenWithValence3(a)) {
                for (MolAtom n : a.getLigands()) {
                    if(PeriodicSystem.isMetal(n.getAtno())) {
                        int oldImplicitH = n.getImplicitHcount();
                        a.getBondTo(n).setType(9);
                        a.setCharge(0);
                        n.setImplicitHcount(oldImplicitH);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean isOxygenWithValence3(MolAtom a) {
        return a.getAtno() == 8 && a.getCharge() == 1 && a.getValence() == 3;
    }

    /**
     * Removes every attachment point atom and marks its single neighbour as a monovalent radical;
     * a neighbour that already has a radical raises IllegalArgumentException. Returns true
     * whenever any attachment point existed.
     */
    private static boolean convertAttachmentPointsToRadicals(Molecule m) {
        if(!hasAttachmentPoint(m)) {
            return false;
        }
        // Walking the indices downwards keeps the positions of unvisited atoms valid after
        // removeAtom(i).
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            if(isAttachmentPoint(a)) {
                MolAtom parent = a.getLigand(0);
                if(parent.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
                    throw new IllegalArgumentException("Unsupported: Attachement point connected to radical");
                }
                parent.setRadicalValue(AtomProperty.Radical.MONOVALENT);
                m.removeAtom(i);
            }
        }
        return true;
    }

    private static boolean hasAttachmentPoint(Molecule m) {
        return m.atoms().stream().anyMatch(MoleculeComparator::isAttachmentPoint);
    }

    /**
     * Requires exactly one bond, so getLigand(0) in convertAttachmentPointsToRadicals is the
     * partner on that bond.
     */
    private static boolean isAttachmentPoint(MolAtom a) {
        int atno = a.getAtno();
        return (atno == 138 || atno == 131 || atno == 134) && a.getBondCount() == 1;
    }
}
