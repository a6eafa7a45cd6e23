package beldetia.calculations.pka;

import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The small pKa model: micro pKa values of the ionizable atoms, the microspecies they form, their
 * distribution at a given pH, the macro pKa values and the isoelectric point.
 * <p>
 * The intrinsic micro pKa values are calculated by {@link IntrinsicIonization} on the neutral form
 * of the molecule. Each ionizable atom (site) is either an acid, giving an anion, or a base,
 * giving a cation; an atom that has both an acidic and a basic pKa takes the role that is ionized
 * at the major pH (as in {@link PKaLargeModel}). A microspecies is a subset of ionized sites. Its
 * pH independent log weight is the sum of -pKa over its deprotonated acids and +pKa over its
 * protonated bases, corrected by the electrostatic interaction of each pair of ionized sites:
 * like charges repel and opposite charges attract by W(d) pKa units, where d is the number of
 * bonds between the sites. W is derived from the difference of the first and second pKa values
 * of dicarboxylic acids and of phosphoric acid, less the statistical factor (W(2) 4.6 from
 * phosphoric acid 2.15 / 7.20, W(3) 2.3 from oxalic acid 1.25 / 4.14 and from the micro constants
 * of glycine, W(4) 1.5 malonic, W(5) 0.85 succinic, W(6) 0.5 glutaric, beyond that 3.5/d;
 * experimental values of the CRC Handbook of Chemistry and Physics).
 * <p>
 * At pH the weight of a microspecies is 10^(logw - h pH), h being its proton excess. A macro pKa
 * is log10(Z(h) / Z(h - 1)), Z(h) the summed weights of the microspecies with proton excess h,
 * and it is assigned to the site whose ionization changes most in that step.
 */
public class Ionizer {

    /** Acidic ionization. */
    public static final int ACIDIC = -1;

    /** Basic ionization. */
    public static final int BASIC = 1;

    /** No ionization. */
    public static final int UNKNOWN = -2;

    /**
     * Restored by setDefaultMajpH. It decides the role of amphoteric atoms in getRole.
     */
    private static final double DEFAULT_MAJOR_PH = 7.4;

    /** Micro pKa values are reported instead of macro values when set. */
    public boolean micropKaCalc = false;

    /** True once a microspecies distribution has been calculated. */
    public boolean speciesDistribution = false;

    /** Number of microspecies. */
    public int microSpecCount = 0;

    private Molecule inputMol;
    private Molecule mol;
    private IntrinsicIonization pkalc;
    private boolean criticalError = false;
    private boolean hValenceError = false;

    private int pKaPrefixType = PKaLargeModel.STATICpKaPREFIX;
    private double acidicpKaUpperLimit = 20.0;
    private double basicpKaLowerLimit = -10.0;
    private double temperature = 298.0;
    private int maxIons = 8;
    private int maxIonsCounter = 0;
    private boolean ionOverflow = false;
    private boolean largeModel = false;
    private boolean largeModelFlag = false;
    private boolean tautomerCalculation = false;
    private boolean tautomerFlag = false;
    private boolean mspHCalc = false;
    private boolean logDFlag = false;
    private int aromatizationType = -1;
    private double majorpH = DEFAULT_MAJOR_PH;

    private String correctionLibraryPath = null;
    private PKaTrainingResult correctionData = null;
    private String[][] centers = null;

    /** Intrinsic micro pKa values by atom, NaN where the atom has none. */
    private double[] apKa, bpKa;

    private int[] siteAtom = new int[0];
    private int[] siteType = new int[0];
    private double[] sitepKa = new double[0];
    private double[][] interaction;

    private int[] states;
    private double[] logw;
    private int[] protonExcess;
    private Molecule[] species;
    private double[] msDist;
    private Integer[] sortedIndex;
    private int[] degIndex;

    private double[] macropKa = new double[0];
    private int[] macroSite = new int[0];
    private boolean pKaCalculated = false;

    public Ionizer() {
    }

    // ---------------------------------------------------------------- settings

    /**
     * Sets the molecule; the previous results are dropped.
     */
    public void setMolecule(Molecule m) {
        inputMol = m;
        mol = null;
        pkalc = null;
        criticalError = false;
        // The centers belong to the atoms of the previous molecule. Clearing them lets
        // initMsCalculation compute them again for the new one. The loaded correction data is
        // kept.
        centers = null;
        siteAtom = new int[0];
        siteType = new int[0];
        sitepKa = new double[0];
        states = null;
        species = null;
        msDist = null;
        sortedIndex = null;
        degIndex = null;
        macropKa = new double[0];
        macroSite = new int[0];
        microSpecCount = 0;
        speciesDistribution = false;
        // The intrinsic arrays are not cleared here. The false flag makes ensurepKa recalculate
        // before any result is read.
        pKaCalculated = false;
        ionOverflow = false;
        maxIonsCounter = 0;
    }

    public Molecule getMolecule() {
        return inputMol;
    }

    /** 1: static pKa prefix, 2: dynamic. */
    public void setpKaPrefixType(int type) {
        pKaPrefixType = type;
    }

    public void setAcidicpKaUpperLimit(double limit) {
        acidicpKaUpperLimit = limit;
    }

    public void setBasicpKaLowerLimit(double limit) {
        basicpKaLowerLimit = limit;
    }

    public void setTemperature(double t) {
        temperature = t;
    }

    public void setMaxIons(int max) {
        maxIons = max;
    }

    public int getMaxIons() {
        return maxIons;
    }

    /** The number of ionizable atoms found, which may exceed the limit. */
    public int getMaxIonsCounter() {
        return maxIonsCounter;
    }

    /** True when more atoms are ionizable than the limit allows. */
    public boolean getIonOverflowStatus() {
        return ionOverflow;
    }

    /** The large model is asked for when the ionizable atoms overflow. */
    public void setModelType(boolean large) {
        largeModel = large;
    }

    /** Uses the parameters of the large model for the intrinsic pKa values. */
    public void setLargeModelFlag(boolean b) {
        largeModelFlag = b;
    }

    public void setmicropKaCalc(boolean b) {
        micropKaCalc = b;
    }

    public void setTautomerCalculationFlag(boolean b) {
        tautomerCalculation = b;
    }

    /** Set when the microspecies of a tautomer set are filtered by resonance. */
    public void setTautomerFlag(boolean b) {
        tautomerFlag = b;
    }

    /** The microspecies and their distribution are calculated with the pKa values. */
    public void setMspHCalc(boolean b) {
        mspHCalc = b;
    }

    /** Set while the logD calculation walks over the pH points. */
    public void setlogDFlag(boolean b) {
        logDFlag = b;
    }

    public void setAromatizationType(int t) {
        aromatizationType = t;
    }

    /** The pH deciding the role of atoms that are both acidic and basic. */
    public void setMajorpH(double pH) {
        majorpH = pH;
    }

    public double getMajorpH() {
        return majorpH;
    }

    public void setDefaultMajpH() {
        majorpH = DEFAULT_MAJOR_PH;
    }

    public boolean getCriticalErrorFlag() {
        // Errors of the intrinsic calculation count as well.
        return criticalError || (pkalc != null && pkalc.getCriticalErrorFlag());
    }

    public boolean hasCriticalError() {
        return getCriticalErrorFlag();
    }

    public boolean getHValenceError() {
        return hValenceError;
    }

    /** Reported when an aromatic aza ring cannot be handled; the small model handles all. */
    public boolean getAromaticAzaError() {
        // Always false in this model.
        return false;
    }

    // ---------------------------------------------------------------- correction library

    /**
     * Sets the correction library by its ID: the file ID.pkadata of the training directory. An
     * empty or null ID means no correction.
     */
    public void setCorrectionLibrary(String id) {
        // Cleared first, so an empty ID leaves no correction active. A load that throws leaves
        // only the path set.
        correctionData = null;
        correctionLibraryPath = null;
        if (id != null && id.length() > 0) {
            File f = new File(DotfileUtil.getDotFile("calculations/training/"), id + ".pkadata");
            if (!f.exists()) {
                // the pKa training writes the library under the lower-cased ID
                f = new File(f.getParentFile(), id.toLowerCase() + ".pkadata");
            }
            setCorrectionLibraryAbsolutePath(f.getAbsolutePath());
            setCorrectionParameters();
        }
    }

    public void setCorrectionLibraryAbsolutePath(String path) {
        correctionLibraryPath = path;
    }

    public String getCorrectionLibraryAbsolutePath() {
        return correctionLibraryPath;
    }

    public void setCorrectionData(PKaTrainingResult data) {
        correctionData = data;
    }

    /**
     * Loads the correction library from the path set.
     *
     * @throws IllegalArgumentException if the library cannot be read
     */
    public void setCorrectionParameters() {
        if (correctionLibraryPath == null) {
            return;
        }
        try {
            correctionData = PKaTrainingUtil.loadCorrectionData(new File(correctionLibraryPath));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the pKa correction library " + correctionLibraryPath, e);
        }
    }

    /**
     * Computes the center descriptors of the atoms of m for the correction library.
     */
    public void setCenters(Molecule m) {
        centers = new String[m.getAtomCount()][];
        for (int i = 0; i < centers.length; i++) {
            centers[i] = getCenterParameters(m, i);
        }
    }

    public boolean isCenterInfoAvailable() {
        return correctionData != null && centers != null;
    }

    /**
     * The corrections of the basic (index 0) and acidic (index 1) pKa of the atom, 0 where the
     * library has none.
     */
    public double[] getCenterCorrection(int atom) {
        double[] corr = new double[2];
        // An atom outside the center table, or a missing library, gives zero corrections.
        if (!isCenterInfoAvailable() || atom >= centers.length) {
            return corr;
        }
        // The element comes from the input molecule if the index fits, otherwise from the
        // neutralized copy, and is 6 when neither exists.
        int atno = inputMol != null && atom < inputMol.getAtomCount() ? inputMol.getAtom(atom).getAtno()
                : (mol != null ? mol.getAtom(atom).getAtno() : 6);
        double b = correctionData.getCorrectionFactor(centers[atom], getPKaType(atno, BASIC).getIndex(), 0);
        double a = correctionData.getCorrectionFactor(centers[atom], getPKaType(atno, ACIDIC).getIndex(), 0);
        // A center the library does not know (NaN) adds nothing.
        corr[0] = Double.isNaN(b) ? 0 : b;
        corr[1] = Double.isNaN(a) ? 0 : a;
        return corr;
    }

    /**
     * The correction library type of an ionization center of the given element.
     */
    static PKaTrainingResult.PKaType getPKaType(int atno, int type) {
        // Acids map by element, and every element not listed maps to HALOAc. Bases that are not O,
        // S, P or C map to NBasic, so selenium is SHAc as an acid but NBasic as a base.
        if (type == ACIDIC) {
            switch (atno) {
                case 8: return PKaTrainingResult.PKaType.OHAc;
                case 16: case 34: return PKaTrainingResult.PKaType.SHAc;
                case 7: return PKaTrainingResult.PKaType.NHAc;
                case 6: return PKaTrainingResult.PKaType.CHAc;
                default: return PKaTrainingResult.PKaType.HALOAc;
            }
        }
        switch (atno) {
            case 8: return PKaTrainingResult.PKaType.OBasic;
            case 16: return PKaTrainingResult.PKaType.SBasic;
            case 15: return PKaTrainingResult.PKaType.PBasic;
            case 6: return PKaTrainingResult.PKaType.CBasic;
            default: return PKaTrainingResult.PKaType.NBasic;
        }
    }

    /**
     * Center descriptors of an atom: its element with its charge, hydrogen and connection count,
     * and the same for the first and the second shell of neighbours. A charged center is also
     * listed with the CHARGE+ / CHARGE- prefix so that the neutral and the charged forms match.
     */
    static String[] getCenterParameters(Molecule m, int atom) {
        MolAtom a = m.getAtom(atom);
        List<String> list = new ArrayList<String>();
        String self = atomCode(a);
        list.add(self);
        // Each neighbour entry is the bond type followed by the atom code. Sorting makes the
        // descriptor independent of the bond order of the atom.
        StringBuilder shell1 = new StringBuilder(self).append('(');
        List<String> nbs = new ArrayList<String>();
        List<String> nbs2 = new ArrayList<String>();
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            MolAtom n = b.getOtherAtom(a);
            nbs.add(b.getType() + atomCode(n));
            for (int j = 0; j < n.getBondCount(); j++) {
                MolBond b2 = n.getBond(j);
                MolAtom n2 = b2.getOtherAtom(n);
                // Only the bond back to the center is excluded. A ring atom reached through two
                // neighbours is listed twice.
                if (n2 != a) {
                    nbs2.add(b2.getType() + atomCode(n2));
                }
            }
        }
        java.util.Collections.sort(nbs);
        java.util.Collections.sort(nbs2);
        for (String s : nbs) {
            shell1.append(s).append(',');
        }
        shell1.append(')');
        list.add(shell1.toString());
        StringBuilder shell2 = new StringBuilder(shell1).append('(');
        for (String s : nbs2) {
            shell2.append(s).append(',');
        }
        shell2.append(')');
        list.add(shell2.toString());
        // A charged center ends up with six descriptors: the three plain ones plus the same three
        // with the prefix.
        if (a.getCharge() != 0) {
            String prefix = a.getCharge() > 0 ? "CHARGE+_" : "CHARGE-_";
            int n = list.size();
            for (int i = 0; i < n; i++) {
                list.add(prefix + list.get(i));
            }
        }
        return list.toArray(new String[list.size()]);
    }

    private static String atomCode(MolAtom a) {
        int h = a.getImplicitHcount() + a.getExplicitHcount();
        // X is the bond count plus the implicit hydrogens, because explicit hydrogens are already
        // bonded atoms. A hydroxyl O with one implicit H and one bond gives "OH1X2".
        return a.getSymbol() + "H" + h + "X" + (a.getBondCount() + a.getImplicitHcount())
                + (a.getCharge() == 0 ? "" : (a.getCharge() > 0 ? "+" : "-"));
    }

    // ---------------------------------------------------------------- intrinsic micro pKa

    /**
     * Calculates the intrinsic micro pKa values and selects the ionizable atoms; no microspecies
     * are built.
     */
    public void initMsCalculation() {
        if (inputMol == null) {
            throw new IllegalStateException("No molecule set.");
        }
        // All work happens on a copy, so neutralize never touches the caller's molecule.
        mol = inputMol.cloneMoleculeWithDocument();
        hValenceError = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // A valence error is only recorded; the calculation goes on.
            if (mol.getAtom(i).hasValenceError()) {
                hValenceError = true;
            }
        }
        neutralize(mol);
        int n = mol.getAtomCount();
        apKa = new double[n];
        bpKa = new double[n];
        Arrays.fill(apKa, Double.NaN);
        Arrays.fill(bpKa, Double.NaN);
        siteAtom = new int[0];
        siteType = new int[0];
        sitepKa = new double[0];
        maxIonsCounter = 0;
        ionOverflow = false;
        criticalError = false;
        pkalc = new IntrinsicIonization(mol);
        // Returns with empty site arrays, so every per-site result stays empty.
        if (pkalc.getCriticalErrorFlag()) {
            criticalError = true;
            return;
        }
        pkalc.setTemperature(temperature);
        pkalc.setTautomerCalcFlag(tautomerCalculation);
        pkalc.setpKaModelType(largeModelFlag ? 1 : 0);
        // Centers are built once, from the neutralized copy, unless setCenters ran before.
        if (correctionData != null && centers == null) {
            setCenters(mol);
        }
        calcIntrinsicpKa();
        // The hydrogen bond table is built from the first values, then they are calculated again
        // with its increments, as the large model does.
        double[] microK = new double[n];
        // Roles come from the first pass; atoms that do not ionize enter the table as 0.
        for (int i = 0; i < n; i++) {
            int role = getRole(i);
            microK[i] = role == ACIDIC ? apKa[i] : (role == BASIC ? bpKa[i] : 0.0);
        }
        // Without active atoms the first-pass values stand.
        if (pkalc.pkaActiveAtoms != null) {
            pkalc.initGeneralHBondTable(microK);
            pkalc.storepk0(microK);
            pkalc.setHBondTable();
            calcIntrinsicpKa();
        }
        selectSites();
    }

    private void calcIntrinsicpKa() {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            double[] corr = isCenterInfoAvailable() ? getCenterCorrection(i) : new double[2];
            double a = pkalc.getAcidicpKa(i);
            double b = pkalc.getBasicpKa(i);
            // Magnitudes above 1e8 count as no value. The library correction is added only to real
            // values.
            apKa[i] = Double.isNaN(a) || Math.abs(a) > 1e8 ? Double.NaN : a + corr[1];
            bpKa[i] = Double.isNaN(b) || Math.abs(b) > 1e8 ? Double.NaN : b + corr[0];
        }
    }

    /**
     * The role of an atom within the limits: ACIDIC, BASIC or UNKNOWN. An atom with both pKa
     * values is acidic when the mean of its two values lies below the major pH.
     */
    private int getRole(int atom) {
        boolean acid = !Double.isNaN(apKa[atom]) && apKa[atom] <= acidicpKaUpperLimit;
        boolean base = !Double.isNaN(bpKa[atom]) && bpKa[atom] >= basicpKaLowerLimit;
        if (acid && base) {
            // This is the mean test (a + b) / 2 < pH, done without division. Example: acid 9, base
            // 3 at pH 7.4 gives a mean of 6, so the atom is acidic; a mean equal to the pH gives
            // BASIC.
            return 2.0 * majorpH - (apKa[atom] + bpKa[atom]) > 0 ? ACIDIC : BASIC;
        }
        return acid ? ACIDIC : (base ? BASIC : UNKNOWN);
    }

    private void selectSites() {
        List<int[]> sites = new ArrayList<int[]>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int role = getRole(i);
            if (role != UNKNOWN) {
                sites.add(new int[]{i, role});
            }
        }
        maxIonsCounter = sites.size();
        // maxIonsCounter keeps the full count even when sites are dropped.
        if (sites.size() > maxIons) {
            ionOverflow = true;
            // keep the sites that ionize most readily: strong acids and strong bases first
            sites.sort((x, y) -> Double.compare(strength(y), strength(x)));
            // A negative limit keeps no site.
            sites = new ArrayList<int[]>(sites.subList(0, Math.max(maxIons, 0)));
            // Sorted back by atom index, so the site order, and with it the state bits, follow the
            // atom order.
            sites.sort((x, y) -> Integer.compare(x[0], y[0]));
        }
        int k = sites.size();
        siteAtom = new int[k];
        siteType = new int[k];
        sitepKa = new double[k];
        for (int i = 0; i < k; i++) {
            siteAtom[i] = sites.get(i)[0];
            siteType[i] = sites.get(i)[1];
            sitepKa[i] = siteType[i] == ACIDIC ? apKa[siteAtom[i]] : bpKa[siteAtom[i]];
        }
        // Atoms in different fragments stay at Integer.MAX_VALUE, which gives no interaction.
        int[][] d = getTopologicalDistances(mol);
        interaction = new double[k][k];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < k; j++) {
                if (i != j) {
                    // The matrix is symmetric, because the distances are.
                    interaction[i][j] = getInteraction(d[siteAtom[i]][siteAtom[j]]);
                }
            }
        }
    }

    private double strength(int[] site) {
        return site[1] == ACIDIC ? -apKa[site[0]] : bpKa[site[0]];
    }

    /**
     * Electrostatic interaction of two unit charges d bonds apart, in pKa units.
     */
    static double getInteraction(int d) {
        switch (d) {
            case 0: return 0;
            case 1: return 6.0;
            case 2: return 4.6;
            case 3: return 2.3;
            case 4: return 1.5;
            case 5: return 0.85;
            case 6: return 0.5;
            // Beyond six bonds 3.5/d continues the table: d = 7 gives 0.5 and d = 10 gives 0.35.
            // Unreachable or negative distances give 0.
            default: return d > 0 && d < Integer.MAX_VALUE ? 3.5 / d : 0;
        }
    }

    private static int[][] getTopologicalDistances(Molecule m) {
        int n = m.getAtomCount();
        int[][] d = new int[n][n];
        for (int s = 0; s < n; s++) {
            Arrays.fill(d[s], Integer.MAX_VALUE);
            d[s][s] = 0;
            // A queue of n slots is enough, because each atom is queued at most once per source.
            int[] queue = new int[n];
            int head = 0, tail = 0;
            queue[tail++] = s;
            while (head < tail) {
                int a = queue[head++];
                MolAtom at = m.getAtom(a);
                for (int b = 0; b < at.getBondCount(); b++) {
                    // Atoms that indexOf cannot find are skipped.
                    int o = m.indexOf(at.getBond(b).getOtherAtom(at));
                    if (o >= 0 && d[s][o] == Integer.MAX_VALUE) {
                        d[s][o] = d[s][a] + 1;
                        queue[tail++] = o;
                    }
                }
            }
        }
        return d;
    }

    /**
     * Neutralizes the ionized groups that can take or lose a proton: anions gain hydrogens,
     * cations with hydrogens lose them. The charge separated N-oxide and nitro oxygens and the
     * cations without hydrogens stay.
     */
    private static void neutralize(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int chg = a.getCharge();
            int atno = a.getAtno();
            if (chg == 0 || isIonicYlideNO2(chg, a)) {
                continue;
            }
            // Only anions of O, N, S, P, C and Se take protons. A carbon anion with an aromatic
            // bond stays charged.
            if (chg < 0 && (atno == 8 || atno == 7 || atno == 16 || atno == 15 || atno == 6 || atno == 34)) {
                if (atno == 6 && a.hasAromaticBond()) {
                    continue;
                }
                // An O- with no implicit hydrogen becomes a neutral O with one implicit hydrogen.
                a.setImplicitHcount(a.getImplicitHcount() - chg);
                a.setCharge(0);
            } else if (chg > 0 && a.getImplicitHcount() >= chg
                    && (atno == 7 || atno == 8 || atno == 16 || atno == 15)) {
                // A cation is neutralized only when it has at least as many implicit hydrogens as
                // charge, so quaternary and carbon cations stay.
                a.setImplicitHcount(a.getImplicitHcount() - chg);
                a.setCharge(0);
            }
        }
    }

    // ---------------------------------------------------------------- pKa

    public void calculatepKa() {
        calculatepKa(majorpH);
    }

    /**
     * Calculates the pKa values; with {@link #setMspHCalc(boolean)} also the microspecies and
     * their distribution at the given pH.
     */
    public void calculatepKa(double pH) {
        // Always starts from scratch; the pH matters only for the distribution.
        initMsCalculation();
        if (getCriticalErrorFlag()) {
            return;
        }
        buildMicroSpecies();
        calcMacropKa();
        pKaCalculated = true;
        if (mspHCalc) {
            calcMsDistribution(pH);
        }
    }

    /**
     * Recalculates the pKa values of the molecule (the microspecies are kept when they exist).
     */
    public void calcpKa(double pH) {
        // Keeps the existing microspecies and intrinsic values, so changed limits, temperature or
        // corrections take effect only through calculatepKa.
        if (states == null || mol == null) {
            calculatepKa(pH);
            return;
        }
        calcMacropKa();
        pKaCalculated = true;
    }

    /**
     * The pKa value of the atom for the given type (ACIDIC or BASIC): the macro value assigned to
     * the atom, or with micro pKa calculation its micro value. NaN if there is none.
     */
    public double getpKa(int atom, int type) {
        // May trigger the whole calculation through ensurepKa.
        double[] set = getpKaSet(atom, type);
        if (set != null && set.length > 0) {
            return set[0];
        }
        // The array may be null before any calculation.
        if (apKa == null || atom < 0 || atom >= apKa.length) {
            return Double.NaN;
        }
        // atoms outside the microspecies (amphoteric atoms in their second role) keep their
        // intrinsic value
        return type == ACIDIC ? apKa[atom] : (type == BASIC ? bpKa[atom] : Double.NaN);
    }

    /**
     * The most significant pKa value of the atom: of the type the atom is ionized as.
     */
    public double getpKa(int atom) {
        int type = getpKaType(atom);
        return type == UNKNOWN ? Double.NaN : getpKa(atom, type);
    }

    /**
     * ACIDIC, BASIC, or UNKNOWN if the atom is not ionizable.
     */
    public int getpKaType(Integer atom) {
        ensurepKa();
        for (int i = 0; i < siteAtom.length; i++) {
            // atom is unboxed here and must not be null.
            if (siteAtom[i] == atom) {
                return siteType[i];
            }
        }
        return UNKNOWN;
    }

    /**
     * The pKa values of the atom of the given type, in increasing order; an empty array if none.
     */
    public double[] getpKaSet(int atom, int type) {
        ensurepKa();
        List<Double> values = new ArrayList<Double>();
        for (int i = 0; i < siteAtom.length; i++) {
            if (siteAtom[i] != atom || siteType[i] != type) {
                continue;
            }
            // Micro mode gives one value per site. Macro mode gives every step assigned to the
            // site, which can be several or none.
            if (micropKaCalc) {
                values.add(sitepKa[i]);
            } else {
                for (int s = 0; s < macroSite.length; s++) {
                    if (macroSite[s] == i) {
                        values.add(macropKa[s]);
                    }
                }
            }
        }
        double[] r = new double[values.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = values.get(i);
        }
        Arrays.sort(r);
        return r;
    }

    private void ensurepKa() {
        // After a critical error nothing is recalculated, and the results stay empty.
        if (!pKaCalculated && inputMol != null && !criticalError) {
            calculatepKa(majorpH);
        }
    }

    /** The intrinsic micro pKa of the atom in its role, 0 if it is not ionizable. */
    public double getMpk0(int atom) {
        // When the intrinsic calculation stored values, these are the first-pass table, with 0 for
        // atoms that do not ionize.
        if (pkalc != null && pkalc.mpk0 != null && atom < pkalc.mpk0.length) {
            return pkalc.mpk0[atom];
        }
        for (int i = 0; i < siteAtom.length; i++) {
            if (siteAtom[i] == atom) {
                return sitepKa[i];
            }
        }
        return 0;
    }

    public int getIonizableAtomCount() {
        return siteAtom.length;
    }

    public int[] getIonizableAtoms() {
        return siteAtom.clone();
    }

    public int[] getpKaAtoms() {
        return siteAtom.clone();
    }

    /**
     * True if the neutral form of the molecule is mainly a zwitterion: a basic site is stronger
     * as a base than an acidic site is as an acid (its pKa is higher).
     */
    public boolean isTrueZwitterIon() {
        for (int i = 0; i < siteAtom.length; i++) {
            for (int j = 0; j < siteAtom.length; j++) {
                if (siteType[i] == BASIC && siteType[j] == ACIDIC
                        && sitepKa[i] + interaction[i][j] > sitepKa[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if two ionizable atoms of the same type have the same micro pKa.
     */
    public boolean isSymmetric() {
        for (int i = 0; i < siteAtom.length; i++) {
            for (int j = i + 1; j < siteAtom.length; j++) {
                // Values within 1e-8 count as equal.
                if (siteType[i] == siteType[j] && Math.abs(sitepKa[i] - sitepKa[j]) < 1e-8) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- microspecies

    /**
     * Calculates the intrinsic pKa values and builds the microspecies.
     */
    public void calcMicroSpecies() {
        initMsCalculation();
        if (getCriticalErrorFlag()) {
            states = new int[0];
            microSpecCount = 0;
            return;
        }
        buildMicroSpecies();
        calcMacropKa();
        pKaCalculated = true;
    }

    private void buildMicroSpecies() {
        int k = siteAtom.length;
        // The count doubles with each site: 8 sites give 256 microspecies. k must stay below 31
        // for the int shift, which maxIons has to ensure.
        int count = 1 << k;
        states = new int[count];
        logw = new double[count];
        protonExcess = new int[count];
        species = new Molecule[count];
        for (int s = 0; s < count; s++) {
            // The state index is its own bit mask: bit i set means site i is ionized, and state 0
            // is the neutral form.
            states[s] = s;
            double w = 0;
            int h = 0;
            for (int i = 0; i < k; i++) {
                if ((s & (1 << i)) == 0) {
                    continue;
                }
                if (siteType[i] == ACIDIC) {
                    w -= sitepKa[i];
                    h--;
                } else {
                    w += sitepKa[i];
                    h++;
                }
                for (int j = i + 1; j < k; j++) {
                    if ((s & (1 << j)) != 0) {
                        // like charges repel, opposite charges attract
                        w -= siteType[i] * siteType[j] * interaction[i][j];
                    }
                }
            }
            // Example, one acid of pKa 4.0: state 0 has logw 0 and h 0, state 1 has logw -4 and h
            // -1. At pH 4 both weigh the same.
            logw[s] = w;
            protonExcess[s] = h;
        }
        microSpecCount = count;
        msDist = null;
        sortedIndex = null;
        degIndex = null;
        speciesDistribution = false;
    }

    /**
     * The macro pKa values from the proton excess classes of the microspecies.
     */
    private void calcMacropKa() {
        int k = siteAtom.length;
        if (states == null) {
            buildMicroSpecies();
        }
        int nA = 0, nB = 0;
        for (int i = 0; i < k; i++) {
            if (siteType[i] == ACIDIC) {
                nA++;
            } else {
                nB++;
            }
        }
        int levels = nA + nB + 1;
        double[] logZ = new double[levels];
        double[][] fraction = new double[levels][k];
        double max = Double.NEGATIVE_INFINITY;
        for (double w : logw) {
            max = Math.max(max, w);
        }
        double[] z = new double[levels];
        for (int s = 0; s < states.length; s++) {
            // Level 0 has every acid deprotonated and no base protonated; the top level is nA +
            // nB. Every level has at least one state.
            int level = protonExcess[s] + nA;
            // Subtracting the maximum keeps pow from overflowing; it is added back in logZ.
            double w = Math.pow(10, logw[s] - max);
            z[level] += w;
            for (int i = 0; i < k; i++) {
                if ((states[s] & (1 << i)) != 0) {
                    fraction[level][i] += w;
                }
            }
        }
        for (int l = 0; l < levels; l++) {
            logZ[l] = Math.log10(z[l]) + max;
            for (int i = 0; i < k; i++) {
                fraction[l][i] /= z[l];
            }
        }
        macropKa = new double[levels - 1];
        macroSite = new int[levels - 1];
        for (int l = 1; l < levels; l++) {
            // proton excess l - nA loses a proton
            macropKa[l - 1] = logZ[l] - logZ[l - 1];
            int best = -1;
            double change = -1;
            for (int i = 0; i < k; i++) {
                // the ionized state of an acid grows, that of a base shrinks, when the proton goes
                double c = siteType[i] == ACIDIC ? fraction[l - 1][i] - fraction[l][i]
                        : fraction[l][i] - fraction[l - 1][i];
                // equivalent sites take the successive steps in turn
                if (c > change + 1e-9 || (c > change - 1e-9 && isAssigned(best, l - 1) && !isAssigned(i, l - 1))) {
                    change = c;
                    best = i;
                }
            }
            macroSite[l - 1] = best;
        }
    }

    private boolean isAssigned(int site, int steps) {
        for (int s = 0; s < steps; s++) {
            if (macroSite[s] == site) {
                return true;
            }
        }
        return false;
    }

    public int getMicroSpeciesCount() {
        return microSpecCount;
    }

    /**
     * The microspecies in the order of generation (the neutral form first).
     */
    public Molecule getMicroSpecies(int index) {
        // Built on first use and cached. The caller gets a copy, so edits never reach the cache.
        if (species[index] == null) {
            species[index] = createSpecies(states[index]);
        }
        return species[index].cloneMoleculeWithDocument();
    }

    /** The microspecies of the unsorted index, as used with {@link #getMsDist(int)}. */
    public Molecule getMspHMolecule(int index) {
        return getMicroSpecies(index);
    }

    private Molecule createSpecies(int state) {
        Molecule m = mol.cloneMoleculeWithDocument();
        List<MolAtom> removed = new ArrayList<MolAtom>();
        for (int i = 0; i < siteAtom.length; i++) {
            if ((state & (1 << i)) == 0) {
                continue;
            }
            MolAtom a = m.getAtom(siteAtom[i]);
            if (siteType[i] == ACIDIC) {
                // Implicit hydrogens go first, then one explicit H atom not yet chosen.
                if (a.getImplicitHcount() > 0) {
                    a.setImplicitHcount(a.getImplicitHcount() - 1);
                } else {
                    for (int b = 0; b < a.getBondCount(); b++) {
                        MolAtom h = a.getBond(b).getOtherAtom(a);
                        if (h.getAtno() == 1 && !removed.contains(h)) {
                            removed.add(h);
                            break;
                        }
                    }
                }
                a.setCharge(a.getCharge() - 1);
            } else {
                a.setImplicitHcount(a.getImplicitHcount() + 1);
                a.setCharge(a.getCharge() + 1);
            }
        }
        // Hydrogens are removed after the loop, so the siteAtom indices stay valid while the
        // species is built.
        for (MolAtom h : removed) {
            m.removeAtom(h);
        }
        return m;
    }

    /**
     * The ionized atoms of the microspecies: row 0 the atom indices, row 1 the charge signs (-1
     * for an anion, 1 for a cation); -1 atoms fill the unused slots.
     */
    public int[][] getSpeciesIonizedAtoms(int index) {
        int k = siteAtom.length;
        // In the unused slots row 1 stays 0.
        int[][] r = new int[2][k];
        Arrays.fill(r[0], -1);
        int c = 0;
        for (int i = 0; i < k; i++) {
            if ((states[index] & (1 << i)) != 0) {
                r[0][c] = siteAtom[i];
                r[1][c] = siteType[i] == ACIDIC ? -1 : 1;
                c++;
            }
        }
        return r;
    }

    /**
     * The distribution (in percent) of the microspecies at the pH, also sorted decreasingly.
     */
    public void calcMsDistribution(double pH) {
        if (states == null) {
            calcMicroSpecies();
        }
        // No states remain after a critical error.
        if (states == null || states.length == 0) {
            msDist = new double[0];
            sortedIndex = new Integer[0];
            return;
        }
        msDist = getDistribution(pH);
        recalcSpeciesOrder(pH);
        speciesDistribution = true;
    }

    private double[] getDistribution(double pH) {
        int count = states.length;
        double[] lw = new double[count];
        double max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < count; s++) {
            // Log weight at the pH: logw - h * pH. A state with one proton fewer gains pH units.
            lw[s] = logw[s] - protonExcess[s] * pH;
            max = Math.max(max, lw[s]);
        }
        double sum = 0;
        double[] d = new double[count];
        for (int s = 0; s < count; s++) {
            d[s] = Math.pow(10, lw[s] - max);
            sum += d[s];
        }
        for (int s = 0; s < count; s++) {
            // The values sum to 100.
            d[s] = 100.0 * d[s] / sum;
        }
        return d;
    }

    /**
     * Orders the microspecies by their distribution at the pH, the most abundant first.
     */
    public void recalcSpeciesOrder(double pH) {
        if (states == null) {
            return;
        }
        // The order uses this pH, while msDist keeps the pH of the last calcMsDistribution.
        final double[] d = getDistribution(pH);
        sortedIndex = new Integer[states.length];
        for (int i = 0; i < sortedIndex.length; i++) {
            sortedIndex[i] = i;
        }
        // The object sort is stable, so equal abundances keep the order of generation.
        Arrays.sort(sortedIndex, (x, y) -> Double.compare(d[y], d[x]));
    }

    /** Distribution (percent) of the microspecies of the unsorted index. */
    public double getMsDist(int index) {
        return msDist[index];
    }

    /** Distribution (percent) of the microspecies at the pH, by unsorted index. */
    public double[] getMspH(double pH) {
        calcMsDistribution(pH);
        return msDist.clone();
    }

    public Molecule getSortedMicroSpecies(int index) {
        // sortedIndex exists only after calcMsDistribution or recalcSpeciesOrder.
        return getMicroSpecies(sortedIndex[index]);
    }

    public double getSortedMsDistribution(int index) {
        return msDist[sortedIndex[index]];
    }

    /** The most abundant microspecies at the last pH. */
    public Molecule getMainMicroSpecies() {
        return getSortedMicroSpecies(0);
    }

    /**
     * The most abundant microspecies of m at the pH; m itself (a copy) when it has no ionizable
     * atom.
     */
    public Molecule getMajorMicroSpecies(double pH, Molecule m) {
        // Compared by identity: a different instance with the same structure is calculated again.
        if (inputMol != m || states == null) {
            setMolecule(m);
            calcMicroSpecies();
        }
        if (getCriticalErrorFlag() || siteAtom.length == 0) {
            // The copy is of m as given, not neutralized.
            return m.cloneMoleculeWithDocument();
        }
        calcMsDistribution(pH);
        return getSortedMicroSpecies(0);
    }

    /**
     * The isoelectric point: the pH at which the mean charge of the microspecies is zero, found by
     * bisection on [0, 14]; without a sign change, the pH of the smallest absolute charge.
     */
    public double calcpI() {
        if (states == null) {
            calcMicroSpecies();
        }
        double lo = 0, hi = 14;
        double clo = getMeanCharge(lo), chi = getMeanCharge(hi);
        // Same sign at both ends: scans 141 points in steps of 0.1. The 14.0001 bound lets the
        // summed steps still reach 14. Ties keep the lowest pH.
        if (clo * chi > 0) {
            double best = lo, bestAbs = Math.abs(clo);
            for (double pH = 0; pH <= 14.0001; pH += 0.1) {
                double c = Math.abs(getMeanCharge(pH));
                if (c < bestAbs) {
                    bestAbs = c;
                    best = pH;
                }
            }
            return best;
        }
        // 60 halvings narrow the interval of 14 to about 1e-17, below double resolution.
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            double cm = getMeanCharge(mid);
            if (cm * clo > 0) {
                lo = mid;
                clo = cm;
            } else {
                hi = mid;
            }
        }
        return 0.5 * (lo + hi);
    }

    private double getMeanCharge(double pH) {
        double[] d = getDistribution(pH);
        double c = 0;
        for (int s = 0; s < states.length; s++) {
            // The charge is relative to the neutralized form. Charges that neutralize leaves are
            // not counted.
            c += d[s] / 100.0 * protonExcess[s];
        }
        return c;
    }

    /**
     * Marks degenerate microspecies (same weight and charge, as the mono anions of a symmetric
     * diacid): the first of a group gets the size of the group, the others 0.
     */
    public void setDegIndex() {
        int count = states.length;
        degIndex = new int[count];
        boolean[] used = new boolean[count];
        for (int s = 0; s < count; s++) {
            if (used[s]) {
                continue;
            }
            int n = 1;
            for (int t = s + 1; t < count; t++) {
                // Members of a group need the same proton excess and log weights within 1e-8; they
                // need not be adjacent.
                if (!used[t] && protonExcess[t] == protonExcess[s] && Math.abs(logw[t] - logw[s]) < 1e-8) {
                    used[t] = true;
                    n++;
                }
            }
            degIndex[s] = n;
        }
    }

    public int getDegIndex(int index) {
        // Without setDegIndex every species counts as 1.
        return degIndex == null ? 1 : degIndex[index];
    }

    // ---------------------------------------------------------------- atom typing

    public int getCarboxy(int atom) {
        return getPolarGroups().getCarboxy()[atom];
    }

    public int getPolarGroupProperty(int atom) {
        return getPolarGroups().getGroupProperty()[atom];
    }

    public int getPolarGroupType(int atom) {
        return getPolarGroups().getGroupType()[atom];
    }

    public int getGroupType(int atom) {
        return getPolarGroupType(atom);
    }

    /** The carboxy (functional group) codes of the atoms. */
    public int[] getSpecialGroups() {
        return getPolarGroups().getCarboxy();
    }

    public PolarGroups getPolarGroups() {
        return getCalc().getPolarGroups();
    }

    public int getpKaBasicType(int atom, int column) {
        return getCalc().pkaBasicType[atom][column];
    }

    public int[] getBasicPKaType(int atom) {
        return getCalc().pkaBasicType[atom];
    }

    public int[] getAcidicPKaType(int atom) {
        return getCalc().pkaAcidType[atom];
    }

    private int getAcidAtomType(int atom) {
        IntrinsicIonization c = getCalc();
        if (c.acidAtomType == null) {
            // The type table is expected from a getAcidicpKa call; if it is still null, the type
            // is 0.
            c.getAcidicpKa(atom);
        }
        return c.acidAtomType == null ? 0 : c.acidAtomType[atom];
    }

    public boolean isOHACID(int atom) {
        return getAcidAtomType(atom) == IntrinsicIonization.OHACID;
    }

    public boolean isNHACID(int atom) {
        return getAcidAtomType(atom) == IntrinsicIonization.NHACID;
    }

    public boolean isCHACID(int atom) {
        return getAcidAtomType(atom) == IntrinsicIonization.CHACID;
    }

    public boolean isArA(int atom) {
        return getCalc().isArA(atom);
    }

    public int getsAra(int atom) {
        return getCalc().sAra[atom];
    }

    public boolean isInRing(int atom) {
        return getCalc().isInRing[atom];
    }

    public int delocable(int atom) {
        return getCalc().delocAble[atom];
    }

    public int getValenceState(int atom) {
        return getCalc().getValenceState(atom);
    }

    public int getlogPHBondCount() {
        return getCalc().getlogPHBondCount();
    }

    public int findSmallestAraRing(int atom) {
        return getCalc().charge.getRings().findSmallestAraRing(atom);
    }

    public int getSmallestRingIndex(int atom) {
        return getCalc().charge.getRings().getSmallestRingIndex(atom);
    }

    public int[] getAraRing(int ringIndex) {
        return getCalc().charge.getRings().getAraRing(ringIndex);
    }

    public int[] getAliRing(int ringIndex) {
        return getCalc().charge.getRings().getAliphaticRing(ringIndex);
    }

    public int[][] getAraAtoms() {
        return getCalc().aAtoms;
    }

    /** True if the aromatic ring has an atom other than carbon. */
    public boolean isHeteroAraRing(int ringIndex) {
        for (int a : getAraRing(ringIndex)) {
            if (getCalc().getAtno(a) != 6) {
                return true;
            }
        }
        return false;
    }

    private IntrinsicIonization getCalc() {
        if (pkalc == null) {
            // Lazy start; throws IllegalStateException when no molecule is set.
            initMsCalculation();
        }
        return pkalc;
    }

    // ---------------------------------------------------------------- static helpers

    /**
     * True if the molecule is a salt: it has several fragments, and both positive and negative
     * charges sit in different fragments.
     */
    public static boolean isSalt(Molecule m) {
        if (m == null || m.getFragCount() < 2) {
            return false;
        }
        int[] frag = m.getFragIds(0);
        int n = m.getFragCount();
        int[] pos = new int[n + 1], neg = new int[n + 1];
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Fragment ids are clamped into 0..n, so out-of-range ids share the end slots.
            int f = Math.min(Math.max(frag[i], 0), n);
            if (a.getCharge() > 0 && !isIonicYlideNO2(a.getCharge(), a)) {
                pos[f]++;
            } else if (a.getCharge() < 0 && !isIonicYlideNO2(a.getCharge(), a)) {
                neg[f]++;
            }
        }
        for (int f = 0; f <= n; f++) {
            for (int g = 0; g <= n; g++) {
                // The two charges must be in different fragments. A zwitterion beside a neutral
                // fragment is not a salt.
                if (f != g && pos[f] > 0 && neg[g] > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for the charges of the charge separated nitro, N-oxide and nitroso groups that do not
     * take part in protonation: a terminal O- (or S-) bound to N+, and an N+ that is bound to O-
     * or doubly bound to O.
     */
    public static boolean isIonicYlideNO2(int charge, MolAtom a) {
        // Only a terminal O- or S- without hydrogen whose single neighbour is N+.
        if (charge < 0 && (a.getAtno() == 8 || a.getAtno() == 16) && a.getBondCount() == 1
                && a.getImplicitHcount() == 0) {
            MolAtom n = a.getBond(0).getOtherAtom(a);
            return n.getAtno() == 7 && n.getCharge() > 0;
        }
        if (charge > 0 && a.getAtno() == 7) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                MolAtom o = b.getOtherAtom(a);
                // An N+ with no O- neighbour and no double-bonded O, such as ammonium, is not
                // matched.
                if (o.getAtno() == 8 && (o.getCharge() < 0 || b.getType() == MolBond.DOUBLE)) {
                    return true;
                }
            }
        }
        return false;
    }
}
