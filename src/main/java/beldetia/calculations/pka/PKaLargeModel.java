package beldetia.calculations.pka;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 *      The PKaLargeModel is class needed for the pKa calculation of large molecules such as proteins, peptides and nucleic acids.
 *      The model based pka calculation approach of this component is a continuation of the Henderson-Hasselbalch equation.
 *
 */

public class PKaLargeModel {

    /**
     * Progress increments per pH step for pKa and pI runs. calcMacropKa overwrites both from its
     * sweep range, and because they are static they are shared by every instance.
     */
    private static double CALCSTATUS_PKA_STEP = 100.0 / 30.0;
    private static double CALCSTATUS_PI_STEP = 100.0 / 36.0;

    // ionization states
    /**
     * acidic ionization state.<br>
     *     
     */
    public static final int ACIDIC = -1;

    /**
     * basic ionization state.<br>
     *     
     */
    public static final int BASIC = 1;

    /**
     * unknown ionization state.<br>
     *     
     */
    public static final int UNKNOWN = -2;

    /**
     * Selects how getpKaSet builds its answer: STATICpKaPREFIX returns one cutoff-filtered value,
     * DYNAMICpKaPREFIX picks up to two values according to the atom's charge in the input
     * molecule.
     */
    private int pKaPrefixType = 1;
    public static final int STATICpKaPREFIX = 1;
    public static final int DYNAMICpKaPREFIX = 2;

    /**
     * True only while calcIsoelectricPoint runs. It fixes the sweep to pH -2..18, routes progress
     * to calcStatuspI and lets setpKaOfpI fill pKaOfpI.
     */
    private boolean pIcalc = false;
    private MProgressMonitor progressMonitor = null;


    /**
     * Supplies per-atom correction terms. calcProteinMicropKa creates it on a first pass when a
     * correction path is set and IntrinsicIonization reports no critical error.
     */
    private Ionizer ionizer;

    /**
     * Micro pKa engine. A new one is built on the first pass after setMolecule; later passes hand
     * it the modified molecule through setMolecule.
     */
    private IntrinsicIonization pkalc;
    /**
     * Neutralized working clone. setTemporarlyIonState changes its charges and hydrogens between
     * pH steps, and getMicroGroupMolecule clones it for each microstate recalculation.
     */
    private Molecule protein = null;
    private String pKaDirectoryPath = null;
    /**
     * Atom count of the molecule last passed to calcProteinMicropKa; it sizes the per-atom micro
     * arrays.
     */
    int MOLATOMS;
    /**
     * A basic pKa is reported only above BCUTOFF and an acidic one only below ACUTOFF.
     * calcMacropKa also uses both, truncated to int and clamped to -10 and 60, as its sweep
     * limits.
     */
    private double BCUTOFF = -100;
    private double ACUTOFF = 200.0;
    /**
     * Basic and acidic micro pKa values of the current pass, sorted ascending by sortMicropKa;
     * bInd and aInd hold the matching atom indexes.
     */
    double[] BpKa = null, ApKa = null;
    int[] bInd = null, aInd = null;
    /**
     * GCOrigin caps the group count and GC is the count in use. bCutIndex is the first sorted
     * basic entry not below pH-3, and aCutIndex is the last acidic entry not above pH+3. aGCount
     * and bGCount are the numbers of acidic and basic groups chosen.
     */
    int bCount = 0, aCount = 0, GCOrigin = 8, GC, bCutIndex = -1, aCutIndex = -1, aGCount, bGCount;
    /**
     * gpKa and gAtoms list the chosen groups' micro pKa and atom index. They are filled bases
     * first, then acids, and finally re-sorted by pKa.
     */
    double[] gpKa = null;
    /**
     * ionType marks the chosen atoms BASIC or ACIDIC and leaves every other atom at 0.
     */
    int[] gAtoms = null, ionType = null;



    /**
     * pH of the current sweep step, set by calcProteinIonization and read by the window and
     * ionization tests.
     */
    double pH;


    /**
     * Per microstate row: entries 0..GC-1 hold the ionization type at each group position, or
     * UNKNOWN. Entry GC holds its level, GC+1 and GC+2 the first and last microstate index of that
     * level, GC+3 the acids present plus the bases absent, GC+4 the highest occupied position and
     * GC+5 that position's type. gAtomInfo holds the atom at each occupied position.
     */
    int[][] gInfo = null, gAtomInfo = null;


    /**
     * iLInfo is the level triple last read. check caches the lower-position atoms of the last
     * recalculated microstate, so isNewCalc can skip repeated work.
     */
    int[] iLInfo = null, check = null;
    /**
     * gMicropka[g-1] is the pKa that turns microstate g's parent into g.
     */
    double[] gMicropka = null;
    /**
     * Number of subsets of the chosen groups, 2^GC.
     */
    int gCount;
    /**
     * gdist first holds each microstate's linear ratio to microstate 0 at index g-1, and after
     * calcGroupDistribution its percentage at index g. gOrd orders the microstate ids; its first
     * entry serves as the reference.
     */
    double[] gdist = null;
    int[] gOrd = null;

    double protonConc;

    /**
     * Set by getCuttingIndexes; false when no basic (or no acidic) micro pKa falls inside the pH ±
     * 3 window.
     */
    boolean aExist=false, bExist=false;
    /**
     * Per pH point: the net charge, and in pHChg the summed negative [0] and positive [1]
     * contributions. Every value includes fpchg - fnchg.
     */
    double[] pHCharge = null;
    double[][] pHChg = null;
    /**
     * Default pH range 0..14 sampled every 0.5 units, which gives 29 points.
     */
    double pHLower=0.0, pHUpper=14.0;
    double pHStepSize=0.5;
    int pHStepCount;
    private double[] pHPoints = null;


    /**
     * Per atom: microK and micropKaType give the main micro pKa. Amphoteric atoms keep their other
     * value and its type in secondMicropKa and secondMicropKaType.
     */
    int[] micropKaType = null, secondMicropKaType = null;
    double[] microK = null, secondMicropKa = null;

    /**
     * Passed to IntrinsicIonization on each first pass.
     */
    double temp = 298.0;

    /**
     * microSpec[g] is the bitmask of groups in microstate g; microSpecInfo[level] holds that
     * level, its first index and its last index.
     */
    int[] microSpec = null;
    int[][] microSpecInfo = null;
    /**
     * Atom indexes, in ascending order, that occupy a group position in any microstate of the
     * current step.
     */
    int[] ionizableAtoms = null;
    /**
     * Macro pKa values of the current step, one per pass between neighbouring charge classes;
     * gMacropKaSign holds the kind of each.
     */
    double[] macropKa = null;
    int ionCount;
    double sumMolecule;
    /**
     * Molecule class of the current step from getGroupCounts (both kinds, bases only, or acids
     * only), cleared before each step. symmetric marks microstates that share a step pKa at the
     * same level.
     */
    boolean zwitterIon, bMolecule, aMolecule, symmetric = false;
    /**
     * TOLERANCE bounds the equal-population tests in setDegIndex; TO holds the resulting
     * per-microstate weights.
     */
    double TOLERANCE = 0.001;
    double[] TO = null;


    /**
     * Atom chosen for each macropKa entry by assignGroup.
     */
    int[] macropKaAtoms = null;


    int[] gMacropKaSign = null;
    /**
     * Per-atom final acidic and basic macro pKa values; NaN means none.
     */
    double[] gAMacropKa = null, gBMacropKa = null;
    /**
     * Per-atom ionization type taken from any microstate seen so far. It decides where assignGroup
     * stores a value and whether IonizeAcidicAtoms or IonizeBasicAtoms applies.
     */
    int[] pKaType = null;
    int[] mAcidicGCIndex = null, mBasicGCIndex=null;
    /**
     * True from setMolecule until the first full micro pKa pass has built the H-bond table.
     */
    private boolean proteinStart;
    int acidpKaCount, basepKaCount;
    double isoPoint;
    /**
     * Set when the charge curve reaches at least ±0.01 on both sides; calcIsoelectricPoint
     * searches for a crossing only then.
     */
    boolean chgCond;
    double calcStatuspKa, calcStatuspI;
    /**
     * Percentage of each macrospecies at each pH point.
     */
    double[][] X = null;
    /**
     * Net charge of each macrospecies, index 0 being the least protonated.
     */
    int[] macroSpecCharge = null;
    /**
     * Micro pKa values stored on the first pass for atoms of selected IntrinsicIonization types,
     * together with the atom index and kind; correctAraN puts them back.
     */
    int[] initNIndex = null;
    double[] initNpKa = null;
    int[] initNType = null;

    /**
     * Tells excludeNH which value of an amphoteric site to drop: BASIC drops the basic one, ACIDIC
     * or UNKNOWN drop the acidic one.
     */
    int exNHType = UNKNOWN;
    boolean tautomerCalculation = false;
    /**
     * Reference pH for choosing an amphoteric site's main pKa: the acidic value wins when the mean
     * of both values lies below majpH.
     */
    double majpH = 7.4;
    /**
     * Caller's molecule as given; getpKaSet reads atom charges from it.
     */
    Molecule molCopy;

    /**
     * True only inside getMajorMicroSpecies. It narrows the sweep to majpH ± 6 and selects
     * aromatize(1).
     */
    boolean majorMsCalc;


    /**
     * structureError is set by neutralize when dearomatization leaves a carbanion with a multiple
     * bond. createCenterInfo and correctionInfoAvailable gate the Ionizer corrections.
     */
    boolean structureError, createCenterInfo = false, correctionInfoAvailable = false;
    /**
     * Before calcGroupDistribution, gdistMan[g-1] is minus log10 of microstate g's population over
     * that of microstate 0. Afterwards gdistMan[g] is log10 of g's percentage.
     */
    double[] gdistMan;

    /**
     * Fixed positive and negative charges counted by neutralize; they are added to every curve
     * charge and macrospecies charge.
     */
    int fpchg, fnchg;
    double pKaSigma = 0.3;
    double[] metalIonpKa;
    int actAtomIndex;
    /**
     * Per atom, the acidic [0] and basic [1] pKa inside -2..18, filled after a pI run.
     */
    double[][] pKaOfpI;
    /**
     * Result of the last IonizeAcidicAtoms call: Oxidized after deprotonation, Reduced after
     * reprotonation, otherwise UNKNOWN.
     */
    int ionizationOccured;
    int Oxidized = ACIDIC;
    int Reduced = BASIC;



    /**
        *	Sets the progress monitor.           
        */

        public void setProgressMonitor(MProgressMonitor pmon)
        {
                // initProgressMonitor later replaces this with pmon.newInstance() at the start of
                // each run.
                progressMonitor = pmon;
        }

    /**
        *	Sets the input molecule.           
        */

        public void setMolecule(Molecule m) {
                // The caller's object is kept for getMolecule and getpKaSet; all calculation works
                // on the clone.
                molCopy = m;
                protein = m.cloneMoleculeWithDocument();

                // Makes the next calcProteinMicropKa build a fresh IntrinsicIonization for this
                // molecule.
                proteinStart = true;

                // Moves charged heteroatoms to their neutral form and records fixed charges in
                // fpchg and fnchg before any pKa work.
                neutralize(protein);
        }

    /**
        *	Returns the molecule.           
        */

        public Molecule getMolecule() {
                return molCopy;
        }


    /**
        *	Sets the pH value.           
        */

        public void setpH(double pH) { this.pH = pH;
        }

    /**
        *	Sets the lower pH limit.           
        */

        public void setpHL(double pHL) { pHLower = pHL;
        }


    /**
        *	Sets the upper pH limit.           
        */

        public void setpHU(double pHU) { pHUpper = pHU;

        }

    /**
        *	Sets the pH step size.           
        */

        public void setpHS(double pHS) { pHStepSize = pHS;
        }


    /**
        *	Returns the pH step count.           
        */

        public int getSize() { return pHStepCount;
        }

    /**
        *	Sets the basic pKa lower limit.  <br>	  
        *   	Basic pKa of a chemical group will only be calculated, if it is higher than BCUTOFF.        
        */

        public void setBasicpKaLowerLimit(double bpka) { BCUTOFF = bpka;
        }

    /**
        *	Sets the acidic pKa upper limit.  <br>	  
        *   	Acidic pKa of a chemical group will only be calculated, if it is lower than ACUTOFF.   
        */

        public void setAcidicpKaUpperLimit(double apka) { ACUTOFF = apka;
        }


    /**
        *	Sets the temperature.           
        */

        public void setTemperature(double Temp) {  temp = Temp;
        }

    /**
        *	Returns the temperature.           
        */

        public double getTemperature() { return temp;
        }


        /**
        *	Returns the error state of the pKa calculation procedure.  <br> 
        *   	Should not run pKa calculation, if criticalErrorOccuredForStructure is true.         
        */

        public boolean getCriticalErrorFlag() { return pkalc != null && pkalc.getCriticalErrorFlag();
        }


    /**
        *	Sets the pKa prefix type (STATICpKaPREFIX or DYNAMICpKaPREFIX).<br>          
        */

        public void setpKaPrefixType(int pKaPtype) {  pKaPrefixType = pKaPtype;
        }

    /**
        *	Returns the pKa prefix type (STATICpKaPREFIX or DYNAMICpKaPREFIX).<br>           
        */

        public int getpKaPrefixType() { return pKaPrefixType;
        }

    public void setTautomerCalcFlag(boolean tauCalc) {
            tautomerCalculation = tauCalc;
    }


        /**
        *	Sets the path of the correction library. <br>		  
        *   	Input molecule will be matched with a known molecule contained by the correction file, in case of correction file is available.
        */

        public void setCorrectionLibraryAbsolutePath(String path) {
                // createCenterInfo follows whether a path is given; it takes effect when the next
                // first pass builds an Ionizer.
                pKaDirectoryPath = path;
                createCenterInfo = path != null;
                // An Ionizer left from an earlier pass gets the new path at once.
                if (ionizer != null) {
                        ionizer.setCorrectionLibraryAbsolutePath(path);
                }
        }


    private void initArrays(Molecule m) {

        // Sizes come from bCount and aCount after excludeNH has lowered them, so storesMpKa fills
        // exactly these slots.
        BpKa = new double[bCount];
        ApKa = new double[aCount];
        bInd = new int[bCount];
        aInd = new int[aCount];
        gpKa = new double[GC];

        gAtoms = new int[GC];
        MOLATOMS = m.getAtomCount();

        // A fresh zero array on each pass; only the chosen atoms are later marked BASIC or ACIDIC.
        ionType = new int[MOLATOMS];

    }



    private void setpHInfo() {

        // Example: range 0..14 with step 0.5 gives 28 steps and 29 points. A step of zero gives
        // Infinity, which the int cast turns into Integer.MAX_VALUE, and the +1 below then
        // overflows.
        pHStepCount = (int) Math.round( ( pHUpper - pHLower)/pHStepSize);

        pHPoints = new double[pHStepCount+1];

        // Each point is computed from its index, so rounding errors do not accumulate over the
        // range.
        for (int i=0;i<=pHStepCount;i++) { pHPoints[i] = pHLower+i*pHStepSize; }

        pHCharge = new double[pHStepCount+1];
        pHChg = new double[pHStepCount+1][2];


    }

    /*** A neutralization function of the molecule object which will be examined   ****/

    private void neutralize(Molecule m) {

        int atomCount = m.getAtomCount();
        // The fixed-charge counters restart for each molecule neutralized.
        fpchg = 0; fnchg=0;
        boolean dearomaOccurred = false;
        for (int atom=0;atom<atomCount;atom++) {

            MolAtom a = m.getAtom(atom);
            int pCount = a.getAtno(), charge = a.getCharge();
            boolean single = false;
            int bc =a.getBondCount();
            // An anion with neither bonds nor hydrogens is treated like a heteroatom, whatever its
            // element.
            if (isSingleAnion(a, charge)) { single = true; }

            // Only O, N, S, P, such isolated anions and carbanions are neutralized; other elements
            // reach the final else branch.
            if ((pCount==8 || pCount==7 || pCount==16 || pCount==15 || single || (pCount==6 && charge==-1))) {

                    if (charge != 0) {

                            int implicitHCount = a.getImplicitHcount();

                            dearomaOccurred =false;

                            // For an anion, v is the neighbour count after adding one hydrogen per
                            // negative charge; v-absChg below is the bonds plus the current
                            // hydrogens.
                            if (charge < 0) {
                                    int absChg=-1*charge;
                                    int v = bc  + (implicitHCount + absChg);
                                    // An aromatic carbanion needs explicit bonds before a hydrogen
                                    // can be added. The atom is fetched again after dearomatize,
                                    // and if any of its bonds is still multiple the molecule is
                                    // flagged and neutralization stops.
                                    if (pCount==6 && a.hasAromaticBond()) { m.dearomatize(); dearomaOccurred =true;
                                            a = m.getAtom(atom);
                                            if ( isUnsaturated(a) ) { structureError=true; return; }
                                    }

                                    if (bc != 0) {
                                            // Oxygen anions of nitro or tertiary N-oxide ylides
                                            // stay charged and uncounted, because isYLIDE_Nitrogen
                                            // also keeps their positive nitrogen out of fpchg.
                                            if (isYLIDENO2(charge, v-absChg, a) || isYLIDETMAO(charge, v-absChg, a)) { continue; }
                                            // An aromatic N-oxide oxygen also stays charged, but
                                            // it counts as a fixed negative charge.
                                            if (isYLIDEPYRRNO(charge,v-absChg, a)) { fnchg++; continue; }
                                    }

                                    // Example: an O- with no hydrogens becomes a neutral OH.
                                    a.setImplicitHcount(implicitHCount + absChg);
                                    a.setCharge(0);
                            } else {
                                    if (implicitHCount > 0) {
                                            // Subtracting the positive charge removes that many
                                            // hydrogens; an NH3+ with three implicit hydrogens
                                            // becomes NH2.
                                            a.setImplicitHcount(implicitHCount - charge);
                                            a.setCharge(0);
                                    } else {
                                            if (bc!=0) {
                                                    // A cation without hydrogens cannot be neutralized,
                                                    // so it counts as a fixed positive charge unless it
                                                    // is an ylide nitrogen.
                                                    if (! isYLIDE_Nitrogen(a, charge)) { fpchg++;
                                                    }
                                            }
                                    }
                            }

                    } else if (bc != 0) {
                            // A neutral heteroatom whose first neighbour is the positive nitrogen
                            // of a nitro, tertiary N-oxide or aromatic N-oxide shape loses one
                            // hydrogen and goes back to its -1 ylide form.
                            if (isProtonatedNO2(a)) {
                                    int implicitHCount = a.getImplicitHcount();
                                    if (implicitHCount != 0) {
                                            a.setImplicitHcount(implicitHCount - 1); a.setCharge(-1);
                                    }

                            } else if (isProtonatedTMAO(a)) {
                                    int implicitHCount = a.getImplicitHcount();
                                    if (implicitHCount != 0) {
                                            a.setImplicitHcount(implicitHCount - 1); a.setCharge(-1);
                                    }

                            } else if (isProtonatedPYRRNO(a)) {
                                    int implicitHCount = a.getImplicitHcount();
                                    if (implicitHCount != 0) {
                                            a.setImplicitHcount(implicitHCount - 1); a.setCharge(-1);
                                    }
                            }
                    }

            } else {

                    // Other elements only add positive charges to fpchg; their negative charges
                    // are not counted.
                    if (charge > 0) { fpchg += charge; }
            }
        }
        // Re-aromatization uses aromatize(1) during a major microspecies run, and the default
        // method otherwise.
        if (dearomaOccurred) {
                if (majorMsCalc) {m.aromatize( 1 );} else { m.aromatize(); }
        }
        return;
    }



    private int getValCount(MolAtom a) {
        int y=0;
        for (int i=0;i<a.getBondCount();i++) {
            y = y  + a.getBond(i).getType();
        }
        return y;
    }


    /**
     * True when any bond of the atom has a type above single.
     */
    private boolean isUnsaturated(MolAtom a) {
        for (int i=0;i<a.getBondCount();i++) {
            if ( a.getBond(i).getType()> 1 ) { return true; }
        }
        return false;
    }

    /**
     * True only for a negative atom with neither bonds nor implicit hydrogens.
     */
    private boolean isSingleAnion(MolAtom a, int chg) {
        if (! (chg<0 && a.getImplicitHcount()==0 && a.getBondCount() ==0 ) ) {
            return false;
        } else {
            return true;
        }
    }


    /**
        *	Needed method for each pKa calculation procedure.  <br> 
        *       Calculates the group distribution of the protein at the given pH value.
        */

    public void calcProteinIonization(double ph) {
            // Micro pKa values are recomputed on the working molecule as the previous pH step left
            // it.
            calcMicropKa(protein);

            setpH(ph);

            // Each call starts from the full group budget of eight.
            GC = GCOrigin;

            // UNKNOWN makes excludeNH drop the acidic value of amphoteric sites close to this pH.
            exNHType = UNKNOWN;

            calcInitAtomSet(protein);

            // With fewer candidate groups than the budget, GC shrinks to the number found.
            if (aGCount+bGCount < GCOrigin) {
                    GC = aGCount + bGCount;
            }
            // With no candidate groups nothing below runs, and the distribution fields keep their
            // earlier contents.
            if (GC!= 0) {

                    initGAtomInfo();


                    // Microstates 1..GC each hold a single group, so their step pKa is that
                    // group's own micro pKa.
                    for (int j=0;j<GC;j++) { gMicropka[j] = gpKa[j]; }

                    // Decodes each microstate's bitmask into gInfo and gAtomInfo; this must come
                    // before reCalcAtomSet, which reads those rows.
                    for (int gIndex=0;gIndex<gCount;gIndex++) { setGroupInfo(gIndex); }

                    // For a microstate with two or more groups, the step pKa of its highest group
                    // is recomputed on a molecule whose lower groups are already ionized, which
                    // brings in site interaction.
                    for (int gIndex=0;gIndex<gCount;gIndex++) {
                            if (gInfo[gIndex][GC] > 1) {
                                    reCalcAtomSet(gIndex, isNewCalc(gIndex));
                            }
                    }

                    symmetric = isSymmetric();

                    // Builds the log population ratios of all microstates relative to microstate 0
                    // and orders them.
                    calcRatios();

                    // Turns those ratios into percentages in gdist and log10 percentages in
                    // gdistMan.
                    calcGroupDistribution();

            }
    }

    /**
     * Called before an acidic atom is deprotonated. Sets pkalc's ARACH flag when the atom's
     * acid-type entry [5] is 4 and entry [8] is at least 0, and the atom is a carbon whose bonds
     * plus hydrogens number four.
     */
    private void setRingTypeMayChange(int ai, MolAtom a) {

            if (pkalc.pkaAcidType[ai][5]==4 && pkalc.pkaAcidType[ai][8] >= 0) {
                    if (a.getAtno() ==6) {
                            int y = a.getBondCount() + a.getImplicitHcount();
                            if (y==4) { pkalc.setARACHFlag(true);
                            }
                    }
            }
    }



    private void initGAtomInfo() {


        // Example: GC=3 gives 8 microstates, and each gInfo row is GC+6 wide.
        gCount = (int) Math.pow(2, GC);

        // Fills microSpec and microSpecInfo, which setGroupInfo reads later.
        calcProteinGroups();


        gAtomInfo = new int[gCount][GC];
        gMicropka = new double[gCount];
        gInfo = new int[gCount][GC+6];
        iLInfo = new int[3]; check = new int[GC];

        // Every entry starts as UNKNOWN so that unoccupied positions can be recognized.
        for (int gIndex=0;gIndex < gCount; gIndex++) {

            gMicropka[gIndex] = UNKNOWN;
            for(int i=0; i<GC; i++) { gAtomInfo[gIndex][i] = UNKNOWN; }
            for(int i=0; i<GC+6; i++) { gInfo[gIndex][i] = UNKNOWN; }
        }


        for (int i=0; i<3; i++) { iLInfo[i] = UNKNOWN; }
        for (int i=0; i<GC; i++) {check[i]=UNKNOWN; }



    }


    /**
     * Returns true when the atoms at positions below this microstate's highest group differ from
     * the prefix cached in check, and then caches the new prefix. Siblings that differ only in
     * their highest group share one recalculation: with GC=3, after {0,1} check holds [atom0,
     * UNKNOWN, UNKNOWN], and {0,2} finds positions 0 and 1 equal, so it returns false.
     */
    private boolean isNewCalc(int gIndex) {

        int lbp = getLargestGroupPos(gIndex);
        for (int i=0; i<lbp; i++) {
            if (gAtomInfo[gIndex][i] != check[i]) {

                for (int j=0; j<GC; j++) { check[j] = UNKNOWN; }
                for (int j=0; j<lbp; j++) { check[j] = gAtomInfo[gIndex][j]; }

                return true;
            }
        }

        return false;

    }


    private int getParentGroup(int child) {
            for(int i=0; i<child; i++) { }
            return 0;

    }

    /**
        *	Sets the group information arrays of the PKaLargeModel object.        
        */

    public void setGroupInfo(int gIndex) {

        // j walks the bit values 1, 2, 4, … while bitCount is the matching group position.
        int j=1, mSpecies = getProteinGroupIndex(gIndex), bitCount = 0, ionDegree=0, yy, ac=0, bc=0, lastAddedAtomgIndex=UNKNOWN;

        while (bitCount < GC) {

            if ((mSpecies & j) == j) {

                ionDegree++;
                // The type comes from ionType for the group atom chosen by calcInitAtomSet.
                yy = ionType[gAtoms[bitCount]];
                if (yy==BASIC) { gInfo[gIndex][bitCount] = yy; }
                else { gInfo[gIndex][bitCount] = yy; }
                gAtomInfo[gIndex][bitCount] = gAtoms[bitCount];
                if (yy==ACIDIC) { ac++; } else { bc++; }
                // Ends as the highest occupied position, the group that distinguishes this
                // microstate from its parent.
                lastAddedAtomgIndex = bitCount;

            }

            bitCount++;
            j = 2*j;
        }


        iLInfo =  getProteinGroupInfo(ionDegree);


        gInfo[gIndex][GC] = iLInfo[0]; gInfo[gIndex][GC+1] = iLInfo[1]; gInfo[gIndex][GC+2] = iLInfo[2];
        // Acids present plus bases absent. Example with two bases and one acid: microstate {base
        // 0, acid 2} gives 1 + (2 - 1) = 2.
        gInfo[gIndex][GC+3] = ac + (bGCount-bc);
        gInfo[gIndex][GC+4] = lastAddedAtomgIndex;
        if (lastAddedAtomgIndex != UNKNOWN) { gInfo[gIndex][GC+5] = ionType[gAtoms[lastAddedAtomgIndex]]; }
        // Microstate 0 holds no group: every base counts as absent, and its type falls back to
        // BASIC if any base exists, else ACIDIC.
        if (gIndex == 0) {
                gInfo[gIndex][GC+3] = bGCount;
                if (bGCount != 0) { gInfo[gIndex][GC+5] = BASIC; }
                else { gInfo[gIndex][GC+5] = ACIDIC; }
        }


    }





    /**
     * Sets gMicropka[gIndex-1], the step pKa that adds the highest group of microstate gIndex.
     * When newC is true, micro pKa values are recomputed on a clone whose lower groups are
     * ionized, and the highest group's atom is then looked up in the recomputed sorted lists.
     * Recalculation overwrites gAtoms and ionType, so both are saved first and restored; BpKa,
     * ApKa, bInd, aInd and microK keep the recomputed values that are read below.
     */
    private void reCalcAtomSet(int gIndex, boolean newC) {

        int lbp = getLargestGroupPos(gIndex), oLbp=lbp;
        // excludeNH drops the value of the opposite kind, so an amphoteric atom keeps the pKa of
        // the same kind as this group.
        exNHType = gInfo[gIndex][lbp]==BASIC ? ACIDIC : BASIC;

        int [] tempGAtoms = new int[gAtoms.length];
        int[] tempIonType = new int[ionType.length];

        for (int i=0;i<gAtoms.length;i++) { tempGAtoms[i] = gAtoms[i]; }
        for (int i=0;i<ionType.length;i++) { tempIonType[i] = ionType[i]; }

        if (newC) {


                Molecule prot = getMicroGroupMolecule(gIndex);


                calcMicropKa(prot);


                calcInitAtomSet(prot);

        }



        // correctLbp may switch bMolecule and aMolecule; its result is then replaced by -1, so the
        // restore branch below runs.
        lbp = correctLbp(gIndex, oLbp);
        lbp=-1;
        if (lbp >= 0) {


                gAtomInfo[gIndex][oLbp] = gAtoms[lbp];
                gMicropka[gIndex - 1] = gpKa[lbp];

                gInfo[gIndex][oLbp] = ionType[gAtoms[lbp]];

        } else {


                for (int i=0; i<gAtoms.length; i++) { gAtoms[i] = tempGAtoms[i]; }
                for (int i=0; i<ionType.length; i++) { ionType[i] = tempIonType[i]; }

                if (gInfo[gIndex][oLbp]==BASIC) {

                        int i = 0;
                        try {
                                // Linear search for the atom among the recomputed basic entries.
                                // If it is absent the index runs past the array, and the catch
                                // takes the atom's recomputed microK instead.
                                while(bInd[i] != gAtomInfo[gIndex][oLbp]) { i++; }
                                gMicropka[gIndex-1] = BpKa[i];
                        }
                        catch(ArrayIndexOutOfBoundsException e) {

                                int aindx = gAtomInfo[gIndex][oLbp];

                                gMicropka[gIndex-1] = microK[aindx];
                        }


                } else if (gInfo[gIndex][oLbp]==ACIDIC) {

                        int i = 0;
                        try {
                                // Same lookup among the recomputed acidic entries, with the same
                                // fallback.
                                while(aInd[i] != gAtomInfo[gIndex][oLbp]) { i++; }
                                gMicropka[gIndex-1] = ApKa[i];
                        }
                        catch(ArrayIndexOutOfBoundsException e) {

                                int aindx = gAtomInfo[gIndex][oLbp];

                                gMicropka[gIndex-1] = microK[aindx];
                        }

                }


        }

    }



    /**
     * ra and rb are the numbers of acidic and basic candidates inside the pH window. Returns -1
     * when the group's kind contradicts the current molecule class (switching between bMolecule
     * and aMolecule), when fewer candidates than GC exist, or when a zwitterion group's atom type
     * differs; otherwise returns lbp unchanged.
     */
    private int correctLbp(int gInd, int lbp) {

        int ra = aCutIndex+1, rb = bCount - bCutIndex;


        if (bMolecule) {


                if (gInfo[gInd][lbp]==ACIDIC) { bMolecule = false; aMolecule = true; return -1; } else {
                        if (rb < GC) { return -1; }
                }


        } else if (aMolecule) {

                if (gInfo[gInd][lbp]==BASIC) { bMolecule = true; aMolecule = false; return -1; } else {
                        if (ra < GC) { return -1; }
                }


        } else if (zwitterIon) {

                if (gInfo[gInd][lbp]==BASIC) {

                        if (rb < GC) { return -1; } else {
                                if (ionType[gAtoms[lbp]] != BASIC) { return -1; }
                        }


                } else if (gInfo[gInd][lbp]==ACIDIC) {

                        if (ra < GC) { return -1; } else {
                                if (ionType[gAtoms[lbp]] != ACIDIC) { return -1; }
                        }

                }

        }

        return lbp;

    }


    private Molecule getMicroGroupMolecule(int gIndex) {
            // Each call clones the working molecule, so the recalculation never alters protein.
            Molecule mgroup = protein.cloneMoleculeWithDocument();
            setGroupIonizationState(gIndex, mgroup);
            return mgroup;
    }


    private void setGroupIonizationState(int gIndex, Molecule m) {

        // Only positions below the highest group are ionized, which leaves that group neutral for
        // the pKa being recomputed.
        int lbp = getLargestGroupPos(gIndex);
        for (int j=0; j<lbp; j++) {
            if (gInfo[gIndex][j] == ACIDIC) {
                MolAtom a = m.getAtom(gAtomInfo[gIndex][j]);

                // The four-neighbour test counts implicit hydrogens, so it must run before
                // removeHydrogen.
                setRingTypeMayChange(gAtomInfo[gIndex][j], a);

                removeHydrogen(a);
            } else if (gInfo[gIndex][j] == BASIC) {
                MolAtom a = m.getAtom(gAtomInfo[gIndex][j]);

                addHydrogen(a);
            }
        }
    }




    /**
     * Drops one implicit hydrogen when there is one and always sets the charge to -1, so an atom
     * without hydrogens still becomes an anion.
     */
    private void removeHydrogen(MolAtom a) {

        int actualHcount = a.getImplicitHcount();
        if (actualHcount!=0) {
                a.setImplicitHcount(actualHcount-1);
        }
        a.setCharge(-1);
    }

    /**
     * Adds a hydrogen and a +1 charge to any non-carbon atom. The oxygen of a tertiary or aromatic
     * N-oxide ylide instead gets exactly one hydrogen and charge 0, leaving the nitrogen's +1 as
     * the group charge. Carbon atoms are left unchanged.
     */
    private void addHydrogen(MolAtom a) {

            if (isYLIDETMAO(a.getCharge(), a.getBondCount()+a.getImplicitHcount(), a)) {
                    a.setImplicitHcount(1); a.setCharge(0); return;
            }
            if (isYLIDEPYRRNO(a.getCharge(), a.getBondCount()+a.getImplicitHcount(), a)) {
                    a.setImplicitHcount(1); a.setCharge(0); return;
            }
            if (a.getAtno()!=6) {
                    int actualHcount = a.getImplicitHcount();
                    a.setImplicitHcount(actualHcount+1);
                    a.setCharge(1);
            }
    }

    /**
     * Reverse of addHydrogen for a cation: one hydrogen comes off if present, and the charge
     * becomes 0.
     */
    private void neutralizeCation(MolAtom a) {

            int actualHcount = a.getImplicitHcount();
            if (actualHcount!=0) {
                    a.setImplicitHcount(actualHcount-1);
            }
            a.setCharge(0);
    }

    /**
     * Reverse of removeHydrogen: one hydrogen is added and the charge becomes 0.
     */
    private void neutralizeAnion(MolAtom a) {

            a.setImplicitHcount(a.getImplicitHcount()+1);
            a.setCharge(0);
    }


    /**
     * Returns the highest position holding a group, or 0 for the empty microstate.
     */
    private int getLargestGroupPos(int gIndex) {


        int i;
        int maxPos = 0;
        for(i=0; i<GC; i++) {
            if (gInfo[gIndex][i] != UNKNOWN) { maxPos = i; }
        }

        return maxPos;

    }


    /**
     * Fills microK, micropKaType and the second-pKa arrays for the given molecule.
     */
    private void calcMicropKa(Molecule prot) {
            calcProteinMicropKa(prot);

    }

    /*** Calculation of the necessary parameter values of the Initialization data set ****/

    private void calcInitAtomSet(Molecule prot) {

        // Must run before initArrays because it lowers aCount and bCount, which size the sorted
        // arrays; it reads the pH the caller has already set.
        excludeNH();

        initArrays(prot);

        // Fills BpKa and ApKa in atom order; the two sorts then put each list in ascending pKa
        // order.
        storesMpKa();

        sortMicropKa(BpKa, bInd, 0, BpKa.length);
        sortMicropKa(ApKa, aInd, 0, ApKa.length);

        // Keeps only the window pH ± 3 within each sorted list.
        getCuttingIndexes();

        // Splits the GC budget between acids and bases.
        getGroupCounts();

        if (bExist) { setMainBaseAtoms(); }
        if (aExist) { setMainAcidAtoms(); }

        int G_C = bGCount + aGCount;

        // The selected groups end in ascending pKa order with both kinds mixed; an atom's index in
        // gAtoms is the group position used by the bitmasks.
        sortMicropKa(gpKa, gAtoms, 0, G_C);


    }





    /**
     * Handles an atom with two usable pKa values when both are within reach of the current pH
     * (acid pKa below pH+3 and base pKa above pH-3): one value is set to NaN and its count
     * lowered, so the atom is not offered as both kinds. Example at pH 7 with acid 9 and base 5: 9
     * < 10 and 5 > 4, so with exNHType UNKNOWN the acidic 9 is dropped.
     */
    private void excludeNH() {


            for (int i=0; i<MOLATOMS; i++) {

                    if (!Double.isNaN(secondMicropKa[i]) && !Double.isNaN(microK[i]) ) {

                            if (secondMicropKaType[i] == ACIDIC) {

                                    double a = secondMicropKa[i];
                                    double b = microK[i];

                                    if (a<pH+3 && b>pH-3) {

                                            if (exNHType==BASIC) { microK[i] = Double.NaN; bCount--; }
                                            else if (exNHType==ACIDIC || exNHType==UNKNOWN) { secondMicropKa[i] = Double.NaN; aCount--; }

                                    }
                            } else {

                                    double a = microK[i];
                                    double b = secondMicropKa[i];

                                    if (a<pH+3 && b>pH-3) {

                                            if (exNHType==BASIC) { secondMicropKa[i] = Double.NaN; bCount--; }
                                            else if (exNHType==ACIDIC || exNHType==UNKNOWN) { microK[i] = Double.NaN; aCount--; }

                                    }
                            }



                    }
            }

    }


    /**
     * Walks atoms in index order. The slot counts match bCount and aCount only after excludeNH has
     * updated both.
     */
    private void storesMpKa() {

        int bj = 0, aj = 0;
        for(int i=0; i<MOLATOMS; i++) {

            double bpk = getGroupMicropKa(i, BASIC);

            if (!Double.isNaN(bpk)) {
                BpKa[bj] = bpk; bInd[bj] = i; bj++;
            }

            double apk = getGroupMicropKa(i, ACIDIC);

            if (!Double.isNaN(apk)) {
                ApKa[aj] = apk; aInd[aj] = i; aj++;
            }

        }

    }

    /**
     * Ascending selection sort over [from, to) that moves each atom index together with its value;
     * the <= test picks the last of several equal minima. Example: [3,1,2] becomes [1,2,3].
     */
    private void sortMicropKa(double[] mpka, int[] index, int from, int to) {

        for (int i=from; i<to-1; i++) {
            int k=i;
            double p=mpka[i];
            int ind=index[i];
            for (int j=i+1; j < to; j++) {
                if (mpka[j]<=p) {
                    k=j; p=mpka[j]; ind=index[j];
                }
            }
            if (k!=i) {
                mpka[k] = mpka[i]; mpka[i] = p;
                index[k] = index[i]; index[i] = ind;
            }
        }

    }

    /**
     * Scans the basic list from the top for the first value below pH-3, so the bases from
     * bCutIndex up stay; if even the highest is below, no base exists. Acids are scanned from the
     * bottom for the first value above pH+3. Example at pH 7: bases [2,5,9] give bCutIndex 1, and
     * acids [3,6,12] give aCutIndex 1. With no cut found, every entry is kept.
     */
    private void getCuttingIndexes() {


        bCutIndex = -1; int i = bCount-1; aExist = true; bExist = true;
        while( bCutIndex== -1 && i>=0) {
            if (BpKa[i]< pH-3) { bCutIndex = i+1;
                if (i == bCount-1) { bExist=false; i = -1; }
            }
            i--;
        }

        if (bCount == 0) {
                bExist=false;
                bCutIndex = 0;
        } else if (! bExist) {
                bCount = 0;
                bCutIndex = 0;
        } else if (bCutIndex== -1) {
                bCutIndex = 0;
        }

        aCutIndex = -1; i = 0;

        while(aCutIndex == -1 && i<aCount) {
            if (ApKa[i]> pH+3) { aCutIndex = i-1;
                if (i==0) { aExist = false; i = aCount; }
            }
            i++;
        }

        if (aCount == 0) {
                aExist = false;
        } else if (! aExist) {
                aCount = 0;
        } else if (aCutIndex == -1) {
                aCutIndex = aCount-1;
        }


    }



    /**
     * a and b are the window counts. Each kind gets a share of GC, rounded up by the +0.5 and
     * capped by what exists, with the integer division done first: for a=2, b=3 and GC=8, 8*2/5 is
     * 3, rounded to 4 and capped to 2, while the bases get 5 capped to 3. The loop then grows the
     * smaller side or trims the larger one until the sum equals GC or no candidate is left.
     */
    private void getGroupCounts() {


        int a=0, b=0;

        a=aCutIndex+1; b=bCount-bCutIndex;

        if (! aExist) { a=0; aGCount = 0; } else { aGCount = Math.round(0.5f + GC*a/(a+b));
                if (aGCount > a) { aGCount = a; }
                if (! bExist && a>GC) { aGCount = GC; }
        }

        if (! bExist) { b=0; bGCount = 0; } else { bGCount = Math.round(0.5f + GC*b/(a+b));
                if (bGCount > b) { bGCount = b; }
                if (! aExist && b>GC) { bGCount = GC; }
        }



        int s = aGCount + bGCount; boolean full = false;
        if (aExist && bExist) {


                do {

                    if (s<GC) {
                        if (aGCount<bGCount) { if (aGCount+1<=a) { aGCount++; } else if (bGCount+1<=b) { bGCount++; } else full=true; }
                        else                 { if (bGCount+1<=b) { bGCount++; } else if (aGCount+1<=a) { aGCount++; } else full=true; }
                        s++;
                    } else if (s>GC) {
                        if (aGCount>bGCount) { aGCount--; } else { bGCount--; }
                        s--;
                    }

                } while (s!=GC && !full); }

            // Molecule class read by correctLbp and calcMacropKa.
            if (bGCount!=0 && aGCount!=0) { zwitterIon = true; }
            else if (bGCount!=0) { bMolecule = true; }
            else if (aGCount!=0) { aMolecule = true; }

    }





    /**
     * If the budget is not filled, bases are taken upward from bCutIndex; if it is filled exactly,
     * the bGCount highest basic pKa values are taken. Bases occupy positions 0..bGCount-1.
     */
    private void setMainBaseAtoms() {


            if (bGCount + aGCount < GC) {
                    for(int k=0; k<bGCount; k++) {
                            gpKa[k] = BpKa[bCutIndex+k];
                            gAtoms[k] = bInd[bCutIndex+k];

                            ionType[gAtoms[k]] = BASIC;

                    }
            } else if (bGCount + aGCount == GC) {
                    for(int k=0; k<bGCount; k++) {
                            gpKa[k] = BpKa[bCount-1-k];
                            gAtoms[k] = bInd[bCount-1-k];
                            ionType[gAtoms[k]] = BASIC;

                    }
            }

    }




    /**
     * Acids fill the positions after the bases, starting at aCutIndex and moving down, so the
     * acids nearest the top of the window come first; both branches fill the same way.
     */
    private void setMainAcidAtoms() {


            if (bGCount + aGCount < GC) {
                    int r = 0;
                    for(int k=bGCount; k<bGCount+aGCount; k++) {
                            gpKa[k] =  ApKa[aCutIndex-r];
                            gAtoms[k] = aInd[aCutIndex-r];
                            ionType[gAtoms[k]] = ACIDIC;
                            r++;
                    }
            } else if (bGCount + aGCount == GC) {
                    int r = 0;
                    for(int k=bGCount; k<bGCount+aGCount; k++) {
                            gpKa[k] = ApKa[aCutIndex-r];
                            gAtoms[k] = aInd[aCutIndex-r];
                            ionType[gAtoms[k]] = ACIDIC;
                            r++;
                    }
            }

    }



    private void calcGroupDistribution() {

        // mr[g] becomes minus log10 of microstate g's population over that of the reference
        // gOrd[0], whose own entry stays 0.
        double[] mr = new double[gCount]; double ln10 = 2.302585092994046;
        // gdistMan is still indexed by g-1 here, so the reference's entry sits at gOrd[0]-1;
        // microstate 0 has no entry and a log ratio of 0.
        int argD = gOrd[0]-1<0 ? 0 : gOrd[0]-1;

        for (int i=1;i<gCount;i++) {
            int argN = gOrd[i]-1<0 ? 0 : gOrd[i]-1;
            double ratio;

            // Example, one base of pKa 9 at pH 7: gdistMan[0] is -2, sorting makes microstate 1
            // the reference, and microstate 0 gets mr 2.
            if (gOrd[i]==0) { ratio = -gdistMan[argD]; } else {
                if (gOrd[0]-1<0) { ratio = gdistMan[argN]; } else {
                    ratio = gdistMan[argN]-gdistMan[argD];
                }
            }

            mr[gOrd[i]] = ratio;
        }

        double sum =0.0;

        for (int i=0;i<gCount;i++) {
            sum += Math.pow(10, -mr[i]);
        }

        // Continuing the example, sum is 1.01, so gdist is about 0.99 % for the neutral state and
        // 99.01 % for the protonated one.
        double c = 100.0/sum;

        // c is log10(100/sum), so gdistMan[g] below is log10 of g's percentage.
        c = Math.log(c)/ln10;

        for (int i=0;i<gCount;i++) {
            gdist[i] = 100.0*Math.pow(10, -mr[i])/sum;
            gdistMan[i] = c - mr[i];
        }


    }





    /**
     * Counts the protonated bases in microstate gIndex.
     */
    private int getBaseGroupCharge(int gIndex) {
            int gCharge = 0;
            for (int i=0; i<GC; i++) {
                    if (gInfo[gIndex][i] == BASIC) { gCharge++; }
            }

            return gCharge;

    }



    /**
     * Counts the deprotonated acids in microstate gIndex.
     */
    private int getAcidicGroupCharge(int gIndex) {
            int gCharge = 0;
            for (int i=0; i<GC; i++) {
                    if (gInfo[gIndex][i] == ACIDIC) { gCharge++; }
            }

            return gCharge;
    }



    /**
     * Returns [acids present, bases present]; calcMacropKa compares acids minus bases.
     */
    private int[] getZwitterGroupCharge(int gIndex) {
            int[] gCharge = new int[2];
            gCharge[0] = 0; gCharge[1] = 0;
            for (int i=0; i<GC; i++) {
                    if (gInfo[gIndex][i] == BASIC) { gCharge[1]++; }
                    else if (gInfo[gIndex][i] == ACIDIC) { gCharge[0]++;
                    }
            }

            return gCharge;
    }





    /**
     * Builds the log ratios in microstate index order. calcProteinGroups places each level after
     * the one below it, so a parent's value is ready before its children read it. sortGroupRatios
     * then picks the reference.
     */
    private void calcRatios() {


            gdist = new double[gCount]; gdistMan = new double[gCount];


            gOrd = new int[gCount];

            for (int gIndex=0; gIndex<gCount; gIndex++) {
                    gOrd[gIndex] = gIndex;
            }


            for (int gIndex = 1; gIndex<gCount; gIndex++) {

                    // gdist[g-1] gets the linear ratio of microstate g to microstate 0.
                    gdist[gIndex-1] = calcGroupRatios(gIndex);
            }

            sortGroupRatios();

    }




    /**
     * The first pass moves every microstate more populated than microstate 0 (negative value) to
     * the front; the second moves each later, lower-valued state ahead of an earlier one. This
     * steers gOrd[0] toward a well-populated reference for calcGroupDistribution.
     */
    private void sortGroupRatios() {


            for (int i=0; i<gCount-1; i++) {
                    double ratio = gdistMan[i];
                    if (ratio<0) {
                            changeGroupRatioOrder(0, i+1); }
            }


            for (int i=0; i<gCount-1; i++) {
                    for (int j=i+1; j<gCount-1; j++) {
                            double ratio = gdistMan[j]-gdistMan[i];
                            if (ratio<0) {
                                    changeGroupRatioOrder(i+1, j+1);
                            }
                    }
            }


    }



    /**
     * Finds the positions a and b of the two ids in gOrd. If b lies more than one place after a,
     * id2 is lifted to position a and the entries between shift right; adjacent entries swap; if b
     * precedes a, nothing changes. Example: [0,1,2,3] with ids 0 and 3 becomes [3,0,1,2].
     */
    private void changeGroupRatioOrder(int ratioIndex1, int ratioIndex2) {

            int a, b;

            for (a=0;gOrd[a] != ratioIndex1; a++) { }

            for (b=0;gOrd[b] != ratioIndex2; b++) { }

            if (b-a>1) {
                    int c = gOrd[b];
                    int i = 0;
                    while(b-i > a) {
                            gOrd[b-i] = gOrd[b-i-1]; i = i+1;
                    }
                    gOrd[a] = c;

            } else if (b>a) {
                    int c = gOrd[a];
                    gOrd[a] = gOrd[b];
                    gOrd[b] = c;

            }

    }



    /**
     * Multiplies the parent's ratio by 10^(pH-pKa) when the added group is basic, or by
     * 10^(pKa-pH) when it is acidic, and adds the same exponent to the parent's log value. Example
     * at pH 7: adding a base of pKa 9 to microstate 0 gives 0.01 and -2; adding an acid of pKa 4
     * to that state gives -2 + (4 - 7) = -5.
     */
    private double calcGroupRatios(int ChildgIndex) {

    double ratio;
    int lbp = getLargestGroupPos(ChildgIndex);

    // pg is 0 for level-1 microstates, so their ratio starts from 1.
    int pg = getParentGroup(ChildgIndex, lbp);

    if (pg==0) { ratio = 1.0;
    } else { ratio = gdist[pg-1];
    }

    // Step pKa set in calcProteinIonization or reCalcAtomSet.
    double pKa = gMicropka[ChildgIndex-1];


    if (gInfo[ChildgIndex][lbp]==BASIC) {
            ratio = ratio*Math.pow(10, pH-pKa);
            gdistMan[ChildgIndex-1] = gdistMan[ChildgIndex-1] + pH-pKa;
    } else if (gInfo[ChildgIndex][lbp]==ACIDIC) {
            ratio = ratio*Math.pow(10, pKa-pH);
            gdistMan[ChildgIndex-1] = gdistMan[ChildgIndex-1] + pKa-pH;
    }


    if (pg==0) { gdistMan[ChildgIndex-1] = gdistMan[ChildgIndex-1] + 0;
    } else { gdistMan[ChildgIndex-1] = gdistMan[ChildgIndex-1] + gdistMan[pg-1];
    }


    return ratio;
    }


    /**
     * Finds a microstate one level lower that matches the child at every position except lbp. For
     * a level-1 child, the row of microstate 0 is all UNKNOWN and matches, giving 0; 0 is also the
     * result when nothing matches.
     */
    private int getParentGroup(int ChildGindex, int lbp) {

        int parentiL = gInfo[ChildGindex][GC]-1;

        int c = 0;

        for (int gIndex=0;gIndex<gCount;gIndex++) {

            if (gInfo[gIndex][GC]==parentiL) {

                    c = 0;

                    for (int i=0; i<GC; i++) {

                        if(i!=lbp && gInfo[gIndex][i]==gInfo[ChildGindex][i]) { c++; }

                    }

            }

            if (c==GC-1) { return gIndex; }

        }

        return 0;
    }



    /**
     * Repeats the ratio, ordering and percentage steps at newpH while keeping the current step pKa
     * values, so assignGroup can read populations at each macro pKa. It relies on
     * calcProteinIonization having run for this sweep step.
     */
    public void recalcGroupDistribution(double newpH) {


        for (int i=0; i<gCount; i++) {
            gOrd[i] = i;
        }

        for (int i=0; i<gCount; i++) {
            // Both arrays are zeroed because parent values are added into them.
            gdist[i] = 0.0; gdistMan[i] = 0.0;
        }

        int ab = 0;
        for (int i=1; i<gCount; i++) {


            int lbp = getLargestGroupPos(i);

            int pg = getParentGroup(i, lbp);

            double ratio;
            if (pg==0) { ratio = 1.0;
            } else { ratio = gdist[pg-1];
            }

            double k = gMicropka[i-1];



            ab = isBaseorAcid(i, lbp);
            if (ab == BASIC) {
                    ratio = ratio * Math.pow(10, newpH-k);
                    gdistMan[i-1] = gdistMan[i-1] + newpH-k;
            } else if (ab == ACIDIC) {
                    ratio = ratio * Math.pow(10, k-newpH);
                    gdistMan[i-1] = gdistMan[i-1] + k-newpH;
            }

            gdist[i-1] = ratio;


            if (pg==0) { gdistMan[i-1] = gdistMan[i-1] + 0;
            } else { gdistMan[i-1] = gdistMan[i-1] + gdistMan[pg-1]; }


        }



        for (int i=0; i<gCount-1; i++) {

            double ratio = gdistMan[i];
            if (ratio<0) { changeGroupRatioOrder(0, i+1); }

        }




        for (int i=0; i<gCount-1; i++) {
            for (int j=i+1; j<gCount-1; j++) {

                double ratio = gdistMan[j]-gdistMan[i];

                if (ratio<0) { changeGroupRatioOrder(i+1, j+1); }

            }
        }

            calcGroupDistribution();

    }


    /**
     * Returns 0 when the position holds no group.
     */
    private int isBaseorAcid(int ChildgIndex, int lbp) {
            if (gInfo[ChildgIndex][lbp] == BASIC) { return BASIC; }
            else if (gInfo[ChildgIndex][lbp] == ACIDIC) { return ACIDIC; }
            return 0;

    }


    /*** Calculation of the basic and acidic pKa values of each molecular group of the considered molecule.
    * That means
    * <ul>
    *		<li>Calculation of the intrinsic microscopic pKa (pKa<sub>o</sub>) value of each molecule</li>
    *		<li>Calculation of the effective (cooperative) microscopic pKa (pKa<sub>m</sub>)
    * </ul>
    * values of each molecule.
    ****/

    private void calcProteinMicropKa(Molecule prot) {

        // First pass after setMolecule: a new engine for this molecule.
        if (proteinStart == true) { pkalc = new IntrinsicIonization(prot);


                pkalc.setpKaModelType(1);

                pkalc.setTemperature(temp);

                // Corrections are prepared only with a library path and no critical error;
                // correctionInfoAvailable then says whether any centers were found for the
                // molecule.
                if (createCenterInfo && ! pkalc.getCriticalErrorFlag()) {

                    ionizer = new Ionizer();
                    ionizer.setCorrectionLibraryAbsolutePath(pKaDirectoryPath);
                    ionizer.setCorrectionParameters();
                    ionizer.setCenters(prot);

                    correctionInfoAvailable = ionizer.isCenterInfoAvailable();

            }
        } else { pkalc.setMolecule(prot);

        }

        // Per-atom arrays are rebuilt on every pass, with types UNKNOWN and second values NaN, so
        // nothing carries over from the previous molecule state.
        MOLATOMS = prot.getAtomCount();

        micropKaType = new int[MOLATOMS];
        microK = new double[MOLATOMS]; secondMicropKa = new double[MOLATOMS];
        secondMicropKaType = new int[MOLATOMS];
        for (int i=0;i<MOLATOMS;i++) { micropKaType[i] = UNKNOWN; secondMicropKa[i] = Double.NaN;
        secondMicropKaType[i]=UNKNOWN; }

        // On a critical error every type stays UNKNOWN, so no group is found later.
        if (pkalc.getCriticalErrorFlag()) { return; }

        if (proteinStart == true) {

                // The first calculation supplies the values that storeInitMicropKa keeps and that
                // seed the H-bond table; the second one, run after the table exists, gives the
                // values actually used.
                getProteinMicropka(prot);

                storeInitMicropKa();

                pkalc.initGeneralHBondTable(microK);

                pkalc.storepk0(microK);

                pkalc.setHBondTable();

                getProteinMicropka(prot);

                proteinStart = false;


        } else {



                // Later passes refresh the correction centers for the current ionization state,
                // clear cyanoInc and rebuild the H-bond table before computing.
                if (createCenterInfo && correctionInfoAvailable) {

                    ionizer.setCorrectionLibraryAbsolutePath(pKaDirectoryPath);
                    ionizer.setCenters(prot);
                    for (int i=0; i<prot.getAtomCount(); i++) {
                            pkalc.cyanoInc[i] = 0.0; }

                    pkalc.setHBondTable();
            }


            getProteinMicropka(prot);


            pkalc.storepk0(microK);


        }


        // Adds pkalc.cyanoInc to each second micro pKa; NaN entries stay NaN.
        CorrectSecMacpKa();


    }



    private void CorrectSecMacpKa() {

        for (int i=0; i<MOLATOMS; i++) {
                secondMicropKa[i] = secondMicropKa[i] + pkalc.cyanoInc[i];
        }

    }





    /**
     * Counts, then fills, the atoms whose IntrinsicIonization type entries match the codes tested
     * here, storing their first-pass pKa. For codes 5 and 29 the stored value and kind follow
     * micropKaType: acidic atoms keep microK, others their second value marked BASIC. With no
     * match the arrays are not reallocated.
     */
    private void storeInitMicropKa() {

        int k=0;
        for (int i=0; i<MOLATOMS; i++) {
            if (pkalc.pkaAcidType[i][5] == 2) {

                if(pkalc.pkaAcidType[i][0]==0) { k++;
                } else if(pkalc.pkaAcidType[i][0]==5) { k++;
                } else if(pkalc.pkaAcidType[i][0]==29) { k++;
                }

            } else if (pkalc.pkaBasicType[i][0]==200) { k++;

            } else {

                if (pkalc.pkaAcidType[i][5] == 1) {
                    if(pkalc.pkaAcidType[i][7]==10) { k++; }
                } else if (pkalc.pkaAcidType[i][5] == 3) {
                    if(pkalc.pkaAcidType[i][7]==10) { k++; }
                }


            }
        }


        if (k !=0) {

            initNIndex = new int[k];
            initNpKa = new double[k];
            initNType = new int[k];

            k=0;
            for (int i=0; i<MOLATOMS; i++) {
                if (pkalc.pkaAcidType[i][5] == 2) {

                    if(pkalc.pkaAcidType[i][0]==0) {
                            initNIndex[k] = i;
                            initNpKa[k] = microK[i];
                            initNType[k] = ACIDIC;
                            k++;

                    } else if(pkalc.pkaAcidType[i][0]==5) {
                            initNIndex[k] = i;
                            if (micropKaType[i] == ACIDIC) {
                                    initNpKa[k] = microK[i];
                                    initNType[k] = ACIDIC;
                            } else {
                                    initNpKa[k] = secondMicropKa[i];
                                    initNType[k] = BASIC;
                            }
                            k++;



                    } else if(pkalc.pkaAcidType[i][0]==29) {
                            initNIndex[k] = i;
                            if (micropKaType[i] == ACIDIC) {
                                    initNpKa[k] = microK[i];
                                    initNType[k] = ACIDIC;
                            } else {
                                    initNpKa[k] = secondMicropKa[i];
                                    initNType[k] = BASIC;
                            }
                            k++;

                    }


                } else if (pkalc.pkaBasicType[i][0]==200) {
                        initNIndex[k] = i;
                        initNpKa[k] = microK[i];
                        initNType[k] = ACIDIC;
                        k++;

                } else {

                    if (pkalc.pkaAcidType[i][5] == 1) {
                        if(pkalc.pkaAcidType[i][7]==10) {
                                initNIndex[k] = i;
                                initNpKa[k] = microK[i];
                                initNType[k] = ACIDIC;
                                k++;
                        }
                    } else if (pkalc.pkaAcidType[i][5] == 3) {
                        if(pkalc.pkaAcidType[i][7]==10) {
                                initNIndex[k] = i;
                                initNpKa[k] = microK[i];
                                initNType[k] = ACIDIC;
                                k++;
                        }
                    }


                }
            }



        }


    }


    /**
     * True when two microstates other than 0 have step pKa values within 1e-8 of each other on the
     * same level; assignGroup then weights populations through setDegIndex.
     */
    private boolean isSymmetric() {

        for (int i=1; i<gCount-1; i++) {
            for (int j=i+1; j<gCount; j++) {
                if (Math.abs(gMicropka[i-1]-gMicropka[j-1]) < 1E-8) {
                    int a1 = gInfo[j][GC]; int a2 = gInfo[i][GC];
                    if (a1==a2) { return true; }

                }
            }
        }
        return false;
    }




    /**
     * Sets, for each atom, its main micro pKa and kind, and for amphoteric atoms a second value,
     * counting the basic and acidic values found in bCount and aCount.
     */
    private void getProteinMicropka(Molecule prot) {


            double charge=0.0;

            // The counts restart here; each usable pKa below adds one, and an amphoteric atom adds
            // to both.
            aCount = 0; bCount = 0;

            double[] corr = new double[2]; int jj = 0;
            for (int i=0; i<MOLATOMS; i++) {

                    double apka=Double.NaN, bpka=Double.NaN;

                    MolAtom a = prot.getAtom(i); charge = a.getCharge();


                    // Charged atoms are skipped unless isTMAO or isPYRRNO matches them.
                    if (charge==0 || isTMAO(i) || isPYRRNO(i)) {
                            // corr[0] adjusts the basic value and corr[1] the acidic one; without
                            // corrections both stay 0.
                            if (createCenterInfo && correctionInfoAvailable)   {
                            corr = ionizer.getCenterCorrection(i);
                            }

                            apka = pkalc.getAcidicpKa(i) + corr[1];
                            bpka = pkalc.getBasicpKa(i) + corr[0];


                    }


                    boolean acid=false, base=false;
                    if (Double.isNaN(bpka) && Double.isNaN(apka)) {

                    } else {

                            if (!Double.isNaN(bpka) && !Double.isNaN(apka)) {

                                    // With both values present, the acidic one becomes main when
                                    // their mean lies below majpH. Example with majpH 7.4, acid 4
                                    // and base 9: 14.8 - 13 > 0, so acid 4 is main and 9 is stored
                                    // as the second, basic value.
                                    if (2.0*majpH - (bpka + apka) > 0.0) {

                                            // A value at or beyond ±1E8 does not count as
                                            // ionizable, so the other kind becomes main.
                                            if (apka < 1E8) {

                                                    acid = true;  aCount++;
                                                    secondMicropKa[i] = bpka;
                                                    secondMicropKaType[i] = BASIC; bCount++;

                                            } else {
                                                    if (bpka > -1E8) { base = true;  bCount++;
                                                            secondMicropKa[i] = apka;
                                                            secondMicropKaType[i] = ACIDIC; aCount++;

                                                    }
                                            }

                                    } else if (bpka > -1E8) {

                                            base = true;  bCount++;
                                            secondMicropKa[i] = apka;
                                            secondMicropKaType[i] = ACIDIC; aCount++;


                                    } else if (apka < 1E8) {

                                            acid = true;  aCount++;
                                            secondMicropKa[i] = bpka;
                                            secondMicropKaType[i] = BASIC; bCount++;

                                    }



                            } else if (bpka > -1E8) {
                                    // With one value, it counts only inside ±1E8; a value outside
                                    // instead marks the pkalc type entry ACIDIC.
                                    base = true;  bCount++;
                            } else if (apka < 1E8) {
                                    acid = true;  aCount++;
                            } else if (!Double.isNaN(bpka)) { pkalc.pkaBasicType[i][0] = ACIDIC;
                            } else if (!Double.isNaN(apka)) {  pkalc.pkaAcidType[i][0] = ACIDIC;
                            }


                            if (acid) {
                                    microK[i] = apka; micropKaType[i] = ACIDIC;
                            } else if (base) {
                                    microK[i] = bpka; micropKaType[i] = BASIC;

                            }

                            // pkaAtomIndex maps the atom to pkalc's own index for its pKaType
                            // record.
                            jj = pkalc.pkaAtomIndex[i];
                            pkalc.pKaType[jj] = micropKaType[i];

                            // May restore the first-pass value when pkalc flagged a protonation or
                            // deprotonation change.
                            correctAraN(i);

                    }



            }


    }


    /**
     * True when pkalc's polar group arrays hold codes 1880 and 1900 for the atom. Such atoms are
     * evaluated even when charged, and IonizeAcidicAtoms never reprotonates them.
     */
    private boolean isTMAO(int ai) {
            if (pkalc.getPolarGroups().getCarboxy()[ai] == 1880 && pkalc.getPolarGroups().getGroupProperty()[ai] == 1900) { return true; }
            return false;
    }



    /**
     * Same test with codes 1880 and 4000, used in the same places as isTMAO.
     */
    private boolean isPYRRNO(int ai) {
            if (pkalc.getPolarGroups().getCarboxy()[ai] == 1880 && pkalc.getPolarGroups().getGroupProperty()[ai] == 4000) { return true; }
            return false;
    }


    /**
     * When pkalc flags deprotonation, microK is reset to the stored first-pass value; when it
     * flags protonation, microK (acidic atoms) or secondMicropKa (others) is reset. An UNKNOWN
     * result from getInitMpKa leaves the value alone, and each flag is cleared after use.
     */
    private void correctAraN(int atom) {

            if (pkalc.deprotonation) {
                    double r = getInitMpKa(atom); if (r != UNKNOWN) {
                            microK[atom] = getInitMpKa(atom);
                    }
                    pkalc.deprotonation = false;
            }

            if (pkalc.protonation) {
                    double rr = getInitMpKa(atom); if (micropKaType[atom] == ACIDIC) {if (rr != UNKNOWN) { microK[atom] = getInitMpKa(atom); } }
                    else if(rr!=UNKNOWN) { secondMicropKa[atom] = getInitMpKa(atom); }

                    pkalc.protonation = false;
            }


    }


    /**
     * Returns UNKNOWN when nothing was stored, and NaN when the atom is not among the stored
     * atoms.
     */
    private double getInitMpKa(int atom) {
            if (initNIndex == null) { return UNKNOWN; }
            for(int i=0; i<initNIndex.length; i++) {
                    if(initNIndex[i] == atom) {
                            return initNpKa[i]; }
            }
            return Double.NaN;
    }




    /**
    * Get ionization type of a group of atoms which also indicates stronger pka value if the group has more than one pkas.
    * Possible types:
    *        <ul>
    *          <li>UNKNOWN(-2)
    *          <li>BASIC(1)
    *          <li>ACIDIC(-1)
    *         </ul>
    * @see #getMacropKa(int,int) getMacropKa(atomIndex, ionType)
    */



    public int getMacropKaType(int atomIndex) {

        // Same choice as for micro pKa: acidic when the mean of both values lies below majpH, so 4
        // and 9 with majpH 7.4 give ACIDIC. The arrays exist only after calcMacropKa or
        // calcMetalIonChargeDistribution.
        double b = gBMacropKa[atomIndex]; double a = gAMacropKa[atomIndex];

            if (!Double.isNaN(b) && ! Double.isNaN(a)) {
                    if (2.0*majpH - (a + b) > 0.0) { return ACIDIC; } else {
                            return BASIC; }
            } else if (! Double.isNaN(b)) { return BASIC;
            }
            else if (! Double.isNaN(a)) { return ACIDIC;
            }

        return UNKNOWN;

    }

    /**
    * Get pka value of the given atom which has a stronger pKa value than its pair-pka value if it has.
    * @see #getpKaSet(int,int)
    */


    public double getMacropKa(int atomIndex) {

        // Returns the value chosen by the same mean-versus-majpH rule, without the cutoffs that
        // getMacropKa(int,int) applies.
        double b = gBMacropKa[atomIndex]; double a = gAMacropKa[atomIndex];

        if (!Double.isNaN(b) && ! Double.isNaN(a)) {
                if (2.0*majpH - (a + b) > 0.0) { return a; } else {
                        return b; }
        } else if (! Double.isNaN(b)) { return b;
        } else if (! Double.isNaN(a)) { return a;
        } else { return Double.NaN;
        }

    }

    /**
    * To get all pka values for a given ionization group of the given atom
    *	<ul>
    *		<li>
    *   		ACIDIC = -1
    *		</li>
    *		<li>
    *   		BASIC = 1
    *		</li>
    *	</ul>
    *	Twice response is also available for partial ionizable sites.
    */

    public double[] getpKaSet(int atomIndex, int type) {

        double[] result = null;
        double[] K = {0.0, 0.0}; K[0] = Double.NaN; K[1] = Double.NaN;
        int s = 0, chg = 0;
        double apKa = getMacropKa(atomIndex, ACIDIC);
        double bpKa = getMacropKa(atomIndex, BASIC);


        // DYNAMIC mode uses the atom's charge in the caller's molecule. For ACIDIC, a cation
        // reports its acidic and then its basic value, and a neutral atom its acidic value; for
        // BASIC, an anion reports acidic then basic, and a neutral atom its basic value. Every
        // other combination gives null.
        if ( pKaPrefixType == DYNAMICpKaPREFIX ) {

            if ( ! Double.isNaN(apKa) || ! Double.isNaN(bpKa) ) {

                Molecule m = getMolecule();
                MolAtom a = m.getAtom(atomIndex);
                chg = a.getCharge();


                if ( type == ACIDIC ) {

                    if ( chg > 0 ) {


                        if ( ! Double.isNaN(apKa) ) {
                            K[0] = apKa; s++;
                            if ( ! Double.isNaN(bpKa) ) { K[1] = bpKa; s++; }
                        }

                   } else if ( chg == 0 ) {

                        if ( ! Double.isNaN(apKa) ) {

                                if (Double.isNaN(K[0])) { K[0] = apKa; s++; }  else if (Double.isNaN(K[1])) { K[1] = apKa; s++; }

                        }

                   }




                } else if ( type == BASIC ) {

                    if ( chg < 0 ) {


                        if ( ! Double.isNaN(apKa) ) {
                            K[0] = apKa; s++;
                            if ( ! Double.isNaN(bpKa) ) { K[1] = bpKa; s++; }
                        }

                   } else if ( chg == 0 ) {

                        if ( ! Double.isNaN(bpKa) ) {

                                if (Double.isNaN(K[0])) { K[0] = bpKa; s++; }  else if (Double.isNaN(K[1])) { K[1] = bpKa; s++; }

                        }

                   }


                }



            }

        } else if ( pKaPrefixType == STATICpKaPREFIX ) {


            // STATIC mode returns one cutoff-filtered value, or null.
            double p = getMacropKa(atomIndex, type);

            if ( ! Double.isNaN(p) ) {

                result = new double[1];
                result[0] = p;
            }

            return result;

        }







        // Nothing collected gives null.
        if ( Double.isNaN(K[0]) ) { return null; }


        result = new double[s];

        if ( s == 1 ) {

            result[0] = K[0];

        } else if ( s == 2 ) {

            result[0] = K[0]; result[1] = K[1];

            // Two values are ordered ascending for a cation and descending for an anion.
            if ( chg > 0 ) {

                if (result[0] > result[1]) {
                    double c = result[0];
                    result[0] = result[1]; result[1] = c;
                }

            } else if ( chg < 0 ) {

                if (result[0] < result[1]) {
                    double b = result[0];
                    result[0] = result[1]; result[1] = b;
                }

            }

        }

        return result;


    }

    /**
    * To get a pka value.
    * @see #getpKaSet(int,int)
    */

    public double getMacropKa(int atomIndex, int type) {


            // A value is returned only when it is above BCUTOFF (basic) or below ACUTOFF (acidic);
            // with the defaults -100 and 200, only values outside that range are withheld.
            if (type==BASIC) {
                    if (! Double.isNaN(gBMacropKa[atomIndex]) && gBMacropKa[atomIndex] > BCUTOFF) { return gBMacropKa[atomIndex];
                    }
            } else if (type==ACIDIC) {
                    if (! Double.isNaN(gAMacropKa[atomIndex]) && gAMacropKa[atomIndex] < ACUTOFF) { return gAMacropKa[atomIndex];
                    }
            }

            return Double.NaN;

    }

    /**
    * Get the lowest pka value from the acidic pka set.
    * @see #getpKaSet(int,int)
    */

    public double getStrongestAcidicMacropKa() {

        // Lowest acidic value below ACUTOFF over all atoms, or NaN when there is none.
        int m = gAMacropKa.length;

        double minApKa = 1E100;
        boolean exist = false;

        for (int i=0; i<m; i++) {

            if (! Double.isNaN(gAMacropKa[i])) {

                if (gAMacropKa[i] < ACUTOFF) {

                    if (gAMacropKa[i] < minApKa) { minApKa = gAMacropKa[i]; exist = true; }

                }

            }

        }

        if ( ! exist ) { minApKa = Double.NaN; }

        return minApKa;
    }




    /**
     * Returns microK when the requested kind matches the atom's main kind, otherwise its second
     * value; atoms without a type give NaN.
     */
    private double getGroupMicropKa(int atomIndex, int type) {

        int type1 = getGrouppKaType(atomIndex);

        double pKa = Double.NaN;

        if ( type1 != UNKNOWN ) {

            if (type == type1) { pKa = microK[atomIndex]; } else {
                    if(!Double.isNaN(secondMicropKa[atomIndex])) { pKa = secondMicropKa[atomIndex]; }
            }

            return pKa;

       }

    return Double.NaN;
    }



    private int getGrouppKaType(int atomIndex) {
            return micropKaType[atomIndex];
    }




    private double addTempCorrection(int atomIndex, double micropKa) {
            return micropKa;
    }


    /*** Define the microspecies of each molecule.                                   ****/

    private void calcProteinGroups() {

        // Lists every subset of the GC groups exactly once, ordered by level. Example GC=3: index
        // 0 is empty, 1..3 are {0},{1},{2}, 4..6 are {0,1},{0,2},{1,2}, and 7 is {0,1,2}.
        microSpec = new int[gCount];
        microSpecInfo = new int[GC+1][3];

        int N=GC, ionizationLevel=1, startMsIndex=1, finalMsIndex=1;
        int[] parentInfo = {0, 0, 0};

        int i, bitPos, parent, parentCount, parentMsIndex;

        // Level 1: microstate k+1 holds only group k.
        for (bitPos=0;bitPos<N;bitPos++) {
            setMsBit(bitPos, finalMsIndex);
            finalMsIndex++;
        }
        setMsInfo(ionizationLevel, startMsIndex, finalMsIndex-1);

        ionizationLevel=2;


        while(ionizationLevel<N) {
            parentInfo = getProteinGroupInfo(ionizationLevel-1);
            parentCount = parentInfo[2]-parentInfo[1]+1;
            for (parent=0;parent<parentCount;parent++) {
                parentMsIndex = parent+parentInfo[1];
                bitPos = getLargestBitPos(parentMsIndex);
                // A child adds a position above the parent's highest one, so no subset is produced
                // twice.
                for (i=bitPos+1;i<N;i++) {
                    copyParent(parentMsIndex, finalMsIndex);
                    setMsBit(i, finalMsIndex);
                    finalMsIndex++;
                }
            }
            startMsIndex=parentInfo[2]+1;
            setMsInfo(ionizationLevel, startMsIndex, finalMsIndex-1);
            ionizationLevel++;
        }
        // The full set is written directly, since the loop stops below level GC.
        microSpec[gCount-1] = gCount-1;
        setMsInfo(GC, finalMsIndex, finalMsIndex);
        // Microstate 0 is the empty set at level 0.
        microSpec[0] = 0;
        setMsInfo(0, 0, 0);

    }

    /**
    *       Get group index in binary format of a given global index of the group
    */


    public int getProteinGroupIndex(int gIndex) {
            return microSpec[gIndex];
    }


    /**
    *       Get group information containing the properties of the requested groups
    */



    public int[] getProteinGroupInfo(int ionizationLevel) {
            // Returns the row itself: level, first index, last index.
            return microSpecInfo[ionizationLevel];
    }

    /**
    *   Set group index (1/0) in the binary format.     
    */

    private void setMsBit(int bitPos, int MsIndex) {
            // Converts the position into its bit value, so 2 becomes 4, and ORs it into the mask.
            bitPos = (int) Math.pow( 2.0, bitPos);
            microSpec[MsIndex] = microSpec[MsIndex] | bitPos;
    }

    /**
    * Get the position of the bit that represents the largest protonated atom of the group indicated by the given group index.     
    */

    private int getLargestBitPos(int globalMsIndex) {
            // Returns the highest set bit position of the mask, or 0 for an empty mask.
            int i=1;
            int mSpecies = microSpec[globalMsIndex];
            int bitCount = 0, maxBitPos = 0;
            while (bitCount < GC) {
                maxBitPos =   ((mSpecies & i) == i)   ? bitCount : maxBitPos;
                bitCount++; i = 2*i;
            }

         return maxBitPos;
    }

    /**
    * Set group information       
    */

    private void setMsInfo(int ionizationLevel, int fistIndex, int lastIndex) {

            microSpecInfo[ionizationLevel][0] = ionizationLevel;
            microSpecInfo[ionizationLevel][1] = fistIndex;
            microSpecInfo[ionizationLevel][2] = lastIndex;

    }

    /**
    * Copy child-group values from parents group       
    */

    private void copyParent(int parent, int child) {
            // A child starts from its parent's mask before setMsBit adds one bit.
            microSpec[child] = microSpec[parent];
    }


    /**
        *	Calculates the pH-dependent charge using the given values as acidic pKa values.      
        */
        public void calcMetalIonChargeDistribution(double[] mpKa)
        {

                // Skips the micro and macro pKa sweep; the given values are used directly as
                // acidic macro pKa values, indexed by atom.
                setAcidicpKaValueOfMetalIons(mpKa);

                // now calc necessary charge and micropKa arrays
                runCalcChargepHDist();
        }

        /**
         * Resets both macro pKa arrays to NaN, then stores mpKa[i] as the acidic value of atom i
         * and marks that atom ACIDIC; acidpKaCount grows by one per value.
         */
        private void setAcidicpKaValueOfMetalIons(double[] mpKa)
        {
                // size is the larger of the atom count and mpKa.length; only the given mpKa
                // values are copied.
                int size = protein.getAtomCount() > mpKa.length ? protein.getAtomCount() : mpKa.length;

                gAMacropKa = new double[size];
                gBMacropKa = new double[size];
                pKaType = new int[size];

                for (int i=0; i<size; i++) {

                    gAMacropKa[i] = Double.NaN;
                    gBMacropKa[i] = Double.NaN;
            }

                for (int i=0; i<mpKa.length; i++)
                {
                        gAMacropKa[i] = mpKa[i];
                        pKaType[i] = ACIDIC;
                        acidpKaCount++;
                }
        }


    /**
    * To calculate all pkas of all acidic and basic atoms.    
    */

    public void calcMacropKa() {
            // Outside a pI run, pKa progress restarts at 0.
            if (!pIcalc) {calcStatuspKa = 0; initProgressMonitor();}
            int m=protein.getAtomCount();

            // Fresh per-atom results: every value starts as NaN and every type as UNKNOWN.
            gAMacropKa = new double[m];
            gBMacropKa = new double[m];
            pKaType = new int[m];
            mAcidicGCIndex = new int[m];
            mBasicGCIndex = new int[m];

            for (int i=0; i<m; i++) {

                    gAMacropKa[i] = Double.NaN;
                    gBMacropKa[i] = Double.NaN;
                    pKaType[i] = UNKNOWN;
            }

            int loopCount = 0;
            // Sweep limits come from the cutoffs, truncated to int and clamped; the defaults -100
            // and 200 give -10 and 60.
            int lph = (int) BCUTOFF;
            if (lph < -10) { lph = -10; }
            int hph = (int) ACUTOFF;
            if (hph > 60) { hph = 60; }


            // A major microspecies run uses majpH ± 6 clamped to -2..18, so majpH 7.4 gives 1 to
            // 13; a pI run uses -2..18.
            if (majorMsCalc) {lph = (int)(majpH-6); if (lph < -2) { lph = -2; } hph = (int)(majpH+6); if (hph > 18) { hph = 18; } }
            if(pIcalc) {lph = -2; hph = 18; }


            CALCSTATUS_PKA_STEP = 100.0/(hph - lph); CALCSTATUS_PI_STEP = 100.0/(hph - lph + 6);

            double pp, phs=1.0;
            int FORWARD = 1, BACKWARD =-1;
            int direction = FORWARD;
            if (direction == FORWARD) { pp = lph; phs = 1; } else { pp =  hph; phs = -1; }
            // The step ends as 0.5 pH units going upward, with pp running from lph while it stays
            // below hph; 1 to 13 gives 24 steps.
            phs=0.5;

            while( isContiniue(direction, pp, lph, hph) == true) {

                    // getGroupCounts only ever sets these flags, so they are cleared before each
                    // step.
                    zwitterIon = false;
                    bMolecule = false;
                    aMolecule = false;

            // Selects the groups and computes microstate populations at pH pp.
            calcProteinIonization(pp);

            // Also records BASIC or ACIDIC in pKaType for every atom seen in a microstate.
            setIonizableAtoms();


                    double ln10 = 2.302585092994046;

                    // Proton concentration at this step's pH.
                    double H = Math.pow(10, -pH);

                    macropKa = new double[GC];
                    gMacropKaSign = new int[GC];


                    int pKaInd = 1;
                    String ttr = "";

                    // startCharge is the number of acids in the all-groups microstate; zwitterion
                    // passes compare acids minus bases against it.
                    int[] cc = getZwitterGroupCharge(gCount-1); int startCharge = cc[0];


                    // Each pass derives one macro pKa between two neighbouring charge classes. N
                    // sums the populations of the less protonated class and D1 those of the more
                    // protonated one, so the pKa is pH + log10(D1/N). Example, one base of pKa 9
                    // at pH 7: N 0.99 and D1 99.01 give 9.
                    while( pKaInd<=GC ) {
                        double N = 0.0, D1 = 0.0;
                        int lostP = 0;

                        double maxN = -1E10, maxD = -1E10;

                        for(int gIndex=0; gIndex<gCount; gIndex++) {

                            if (zwitterIon) {
                                cc = getZwitterGroupCharge(gIndex);


                                if (cc[0]-cc[1] == startCharge) {
                                    if (gdistMan[gIndex] > maxN) { maxN = gdistMan[gIndex]; }
                                    N+=gdist[gIndex];
                                }

                                if (cc[0]-cc[1] == startCharge -1) {
                                    if (gdistMan[gIndex] > maxD) { maxD = gdistMan[gIndex]; }
                                    D1+=gdist[gIndex];
                                }

                            } else if (bMolecule) {


                                int c = getBaseGroupCharge(gIndex);
                                if (c == pKaInd) {
                                    if (gdistMan[gIndex] > maxD) { maxD = gdistMan[gIndex]; }
                                    D1+=gdist[gIndex];
                                } else if (c == pKaInd -1) {
                                    if (gdistMan[gIndex] > maxN) { maxN = gdistMan[gIndex]; }
                                    N+=gdist[gIndex];
                                }


                            } else if (aMolecule) {


                                int c = getAcidicGroupCharge(gIndex);


                                if (c == pKaInd) {

                                    if (gdistMan[gIndex] > maxN) { maxN = gdistMan[gIndex]; }
                                    N+=gdist[gIndex];
                                } else if (c == pKaInd -1) {

                                    if (gdistMan[gIndex] > maxD) { maxD = gdistMan[gIndex]; }
                                    D1+=gdist[gIndex];
                                }


                            }

                    }

            // When the populations underflow to 0, the largest log10 percentages of each class
            // stand in, and the same formula is applied through t = 10^(N - D1).
            if (N == 0) {

                N = maxN;
                if (D1==0) { D1 = maxD; } else { D1 = Math.log(D1)/ln10; }
                double t = Math.pow(10, N-D1);

                macropKa[pKaInd-1] =  -Math.log(H*t)/ln10;

            } else {
                macropKa[pKaInd-1] =  -Math.log(H*N/D1)/ln10;
            }

            // For zwitterions, the kind follows the sign of the remaining acids-minus-bases count,
            // which drops by one per pKa.
            if  (zwitterIon) {
                if (startCharge > 0) { gMacropKaSign[pKaInd-1] = ACIDIC; }
                else { gMacropKaSign[pKaInd-1] = BASIC; }
            } else if (aMolecule) { gMacropKaSign[pKaInd-1] = ACIDIC;
            } else if (bMolecule) { gMacropKaSign[pKaInd-1] = BASIC;
            }


            pKaInd++; startCharge--;
            }



            // Maps each macro pKa to an atom and writes it into gAMacropKa or gBMacropKa; a later
            // step overwrites an atom's earlier value.
            assignGroup(loopCount);


            // Changes the working molecule's charges according to the new macro pKa values, so the
            // next step's micro pKa values see them.
            setTemporarlyIonState(m, protein);

            calcStatuspKa = calcStatuspKa + CALCSTATUS_PKA_STEP;
            calcStatuspI = calcStatuspI + CALCSTATUS_PI_STEP;

      setProgressValue(pIcalc ? calcStatuspI : calcStatuspKa);

      pp = pp + phs;
            loopCount++;

            }

            // Counts the atoms that ended with an acidic or a basic value.
            acidpKaCount = 0; basepKaCount = 0;

            for (int i=0; i<m; i++) {
                if (! Double.isNaN(gAMacropKa[i])) { acidpKaCount++; }
                    if (!  Double.isNaN(gBMacropKa[i])) { basepKaCount++; }
            }

      calcStatuspKa = 100.0;
      if (!pIcalc) setProgressValue(calcStatuspKa);
    }



    private double[] getSign(int gIndxD) {

        int lostPD = gInfo[gIndxD][GC+3]; int iLd = gInfo[gIndxD][GC];
        double[] RD = new double[2]; double RDc = 0.0, RDa = 0.0;

        for (int i=0; i<gCount; i++) {

            int y = gInfo[i][GC+3];

            if ( y == lostPD+1 ) {

                int iL = gInfo[i][GC];

                if (iL == iLd-1 || iL == iLd+1) {

                    int x = getDiffType(i,gIndxD);

                    if (x == 2) { RDc += gdist[i]/gdist[gIndxD];
                    } else if (x == 3) { RDa += gdist[i]/gdist[gIndxD];
                    }

                }

            }

        }


        RD[0] = RDc; RD[1] = RDa;
        return RD;

    }




    private int getDiffType(int gn, int gd) {

        int t = UNKNOWN, c = 0;

    for (int i=0; i<GC; i++) {

        if (gInfo[gn][i] != gInfo[gd][i]) {

            if (gInfo[gd][i]==ACIDIC && gInfo[gn][i]==UNKNOWN) { t = 1; c++; }
            else if (gInfo[gd][i]==BASIC && gInfo[gn][i]==UNKNOWN) { t = 2; c++; }
            else if (gInfo[gd][i]==UNKNOWN && gInfo[gn][i]==ACIDIC) { t = 3; c++; }
            else if (gInfo[gd][i]==UNKNOWN && gInfo[gn][i]==BASIC) { t = 4; c++; }

        }

    }


    if(c>1) { return UNKNOWN; }
    return t;
    }

    /**
     * Direction 1 continues while s is below h; any other direction continues while s is above l.
     */
    private boolean isContiniue(int dir, double s, double l, double h)
    {
        if (dir == 1) { if(s<h) { return true; }  }
        else           { if(s>l) { return true; }  }

        return false;
    }


    /**
     * Returns the field itself; changes made by the caller alter what later calculations read.
     */
    public double[] getAcidicpKa() {
        return gAMacropKa;
    }

    public double[] getBasicpKa() {
        return gBMacropKa;
    }





    /**
     * Applies IonizeAcidicAtoms or IonizeBasicAtoms to every typed atom. Deprotonating an atom
     * whose pkalc acid-type code is 120 triggers one re-aromatization afterwards.
     */
    private void setTemporarlyIonState(int molAtoms, Molecule m) {



        boolean newa = false;
        for (int atom=0;atom < molAtoms;atom++) {

            if (pKaType[atom]== ACIDIC) {

                IonizeAcidicAtoms(atom);

                if (ionizationOccured == Oxidized) {
                    int t = pkalc.pkaAcidType[atom][0];

                    if (t==120) { newa = true;  }

                }

            } else if (pKaType[atom]== BASIC) {
                IonizeBasicAtoms(atom);

            }

        }



        if(newa) { setNewAromaticState(m); }

    }

    /**
     * Re-perceives aromaticity on the changed molecule, then lets pkalc rebuild its ring data.
     */
    private void setNewAromaticState(Molecule m) {

        m.dearomatize();
        if (majorMsCalc) {m.aromatize( 1 );} else { m.aromatize(); }
        pkalc.charge.resetRings(m);



    }



    /**
     * n marks the atoms found at any occupied group position, and ionizableAtoms lists them in
     * ascending order. pKaType is only set here, so types from earlier steps of the sweep remain.
     */
    private void setIonizableAtoms() {

        ionCount = 0; int n[] = new int[MOLATOMS];

        for(int gIndex=0; gIndex<gCount; gIndex++) {

                for (int i=0; i<GC; i++) {
                        if (gAtomInfo[gIndex][i] != UNKNOWN) {
                                n[gAtomInfo[gIndex][i]] = 1;

                                if (gInfo[gIndex][i] == BASIC) { pKaType[gAtomInfo[gIndex][i]] = BASIC;
                                } else if (gInfo[gIndex][i] == ACIDIC) { pKaType[gAtomInfo[gIndex][i]] = ACIDIC;
                                }

                        }

                }


        }

        for(int i=0; i<MOLATOMS; i++) { if (n[i]==1) { ionCount++; } }

        ionizableAtoms = new int[ionCount];
        int k = 0;

        for(int i=0; i<MOLATOMS; i++) {
                if (n[i] ==1) { ionizableAtoms[k] = i; k++; }
        }

    }

    /**
     * For each defined macro pKa, recomputes populations at a pH equal to that pKa and sums, per
     * ionizable atom, the percentages of microstates that contain it (weighted by TO when
     * symmetric). The unassigned atom whose sum is closest to 50 % receives the pKa, since a site
     * is half ionized at its pKa; on ties the earlier atom stays. Example: a base of pKa 9 gives
     * its atom about 50 % at pH 9, so it is picked.
     */
    private void assignGroup(int loopCount) {

        int m=protein.getAtomCount(); int mpKaCount=0;
        double[] msdistSum = new double[m];
        boolean[] alreadyIonized = new boolean[m];
        macropKaAtoms = new int[GC];

        for (int i=0; i<m; i++) {
                alreadyIonized[i] = false;
        }


        if (symmetric) { TO = new double[gCount]; }


    for (int i=0; i<GC; i++) {

        if (!Double.isNaN(macropKa[i])) {

                        if (symmetric) { setDegIndex(); }

                        recalcGroupDistribution(macropKa[i]);


                        double min=1.0E10;

                        for (int j=0; j<ionCount; j++) {
                            int atomIndex = ionizableAtoms[j];

                            for(int gIndex=0; gIndex<gCount; gIndex++) {
                            for (int k=0; k<GC; k++) {
                                    if (gAtomInfo[gIndex][k] == atomIndex ) {


                                            if (symmetric) { msdistSum[atomIndex] += TO[gIndex]*gdist[gIndex]; } else {
                                                    msdistSum[atomIndex] += gdist[gIndex];
                                            }


                                    }
                            }
                            }



                            // Distance from half ionization; the sum is reset afterwards for the
                            // next macro pKa.
                            msdistSum[atomIndex] = 50-msdistSum[atomIndex];


                            double d=Math.abs(msdistSum[atomIndex]);

                            if (d<min && alreadyIonized[atomIndex]==false) { min=d;
                                macropKaAtoms[mpKaCount] = atomIndex;
                            }

                            msdistSum[atomIndex]= 0.0;


                        }


                        alreadyIonized[macropKaAtoms[mpKaCount]] = true;

                        mpKaCount++;


                    }

            }

        for (int i=0; i<GC; i++) {
                // The value lands in the acidic or basic array according to the atom's pKaType.
                if (pKaType[macropKaAtoms[i]]== ACIDIC) {

                        gAMacropKa[macropKaAtoms[i]] = macropKa[i];

                } else if (pKaType[macropKaAtoms[i]]== BASIC) {

                        gBMacropKa[macropKaAtoms[i]] = macropKa[i];

                }
        }

    }


    /**
     * Builds per-microstate weights from the current populations. Within each level, the first of
     * several equally populated microstates gets their count as weight and the others 0, so only
     * that one contributes, scaled by how many there are. Microstates 0 and gCount-1 weigh 1.
     */
    private void setDegIndex() {

        for (int k=1; k<gCount; k++) {
                TO[k] = gdist[k];
        }

        int fi = 1, ms = 1, tms, ams;
        for (int i=1; i<GC; i++) {

                // fi steps through the binomial level sizes: GC=3 gives 3, then 3.
                fi = fi * (GC+1-i)/i;

                for (int k=0; k<fi; k++) {

                        int d = 1;
                            ams = k + ms;

                            for (int j=k+1; j<fi; j++) {

                                tms = j + ms;
                                // Two positive values within TOLERANCE merge when both exceed
                                // TOLERANCE; smaller values merge only if their relative
                                // difference is also below TOLERANCE.
                                if (Math.abs(TO[ams]-TO[tms]) < TOLERANCE && TO[ams] > 0.0 && TO[tms] > 0.0)  {

                                    if (TO[ams] > TOLERANCE && TO[tms] > TOLERANCE ) {
                                            TO[tms] = -1.0; d++;
                                    } else if (Math.abs(1.0-TO[ams]/TO[tms]) < TOLERANCE) {
                                            TO[tms] = -1.0; d++;
                                    }

                                }
                            }

                        if (TO[ams] != -1.0) { TO[ams] = d; }
                                             else { TO[ams] = 0.0; }

                }
                ms +=fi;
        }

        TO[0] = 1; TO[gCount-1] = 1;

    }




    /**
     * Passes the new charge to pkalc's polar group data, so later micro pKa passes see it.
     */
    private void setGroupChargeState(int ai, int charge) {

                    pkalc.getPolarGroups().setChargeState(ai,charge);
    }

    /**
     * Deprotonates the atom when its acidic macro pKa lies more than 3 units below the pH;
     * otherwise reprotonates a -1 atom unless isNeutralizable rejects it. Example at pH 7.5: pKa 4
     * < 4.5 leads to deprotonation, while pKa 5 leaves or restores the neutral form.
     */
    private void IonizeAcidicAtoms(int atom) {

            int charge = 0; ionizationOccured = UNKNOWN; double phShift = 0.0;

            if (zwitterIon) { phShift = 3.0; } else { phShift = 3.0; }

            if (!Double.isNaN(gAMacropKa[atom])) {

                    MolAtom a = protein.getAtom(atom); charge = a.getCharge();

                    if(gAMacropKa[atom] < pH-phShift) {

                            a = protein.getAtom(atom);
                            if(charge != -1) {

                                    removeHydrogen(a);
                                    setGroupChargeState(atom, -1);


                                    ionizationOccured = Oxidized;
                            }

                    } else {

                            a = protein.getAtom(atom);
                            if(charge == -1 && isNeutralizable(atom)) {
                                    neutralizeAnion(a); setGroupChargeState(atom, 0);

                                    ionizationOccured = Reduced;
                            }
                    }
            }


    }



    /**
     * False for atoms matched by isTMAO or isPYRRNO, which keep their -1 charge.
     */
    private boolean isNeutralizable(int atom) {
            if (isTMAO(atom)) {  return false; }
            if (isPYRRNO(atom)) { return false; }
            return true;
    }


    /**
     * Protonates the atom when its basic macro pKa exceeds pH + 3, otherwise neutralizes a +1
     * atom. Example at pH 5: pKa 9 > 8 leads to protonation.
     */
    private void IonizeBasicAtoms(int atom) {

            double charge=0.0, phShift;

            if (zwitterIon) { phShift = 3.0; } else { phShift = 3.0; }

            if (!Double.isNaN(gBMacropKa[atom])) {

                    MolAtom a = protein.getAtom(atom); charge = a.getCharge();

                    if(gBMacropKa[atom] > pH + phShift)
                    {
                            a = protein.getAtom(atom);

                            if(charge != 1) {

                                    addHydrogen(a); setGroupChargeState(atom, 1);

                            }

                    }
                    else {

                            a = protein.getAtom(atom);
                            if(charge == 1) { neutralizeCation(a); setGroupChargeState(atom, 0); }
                    }
            }
    }



        /**
    *       Returns the number of pH steps within the requested pH range.      
    */

        public int getpHStepCount() { return pHStepCount;
        }


        /**
    *       Returns the number of the existing macroscopic species.      
    */

        public int getMacroSpeciesCount() { return acidpKaCount + basepKaCount + 1;
        }


        /**
    *       Returns the percent distribution of the macro species at each pH step.<br>  
    *       First index is the macro species, second index is the pH step.<br>       
    */

        public double[][] getMacroSpeciesDistribution() {  return X;
        }


        /**
    *       Returns the percent distribution of the indicated macro species at each pH step.              
    */

        public double[] getMacroSpeciesDistribution(int msIndex) {  return X[msIndex];
        }


        /**
         * Example with one acidic and two basic pKa values and no fixed charges: indices 0..3 get
         * -1, 0, 1 and 2.
         */
        private void setMacroSpeciesCharge() {

            int n = acidpKaCount+basepKaCount;

            macroSpecCharge = new int[n+1];

            int q = 0;

            for (int i=n; i>=0; i--) {
                    // Species are ordered from most deprotonated (index 0) to most protonated;
                    // each one has one unit more charge, shifted by the fixed charges.
                    macroSpecCharge[i] = basepKaCount-q+fpchg-fnchg;
                    q++;
            }

        }

    /**
    *       Returns all charge values of the molecule at every macro pka species.               
    */

        public int[] getMacroSpeciesCharge() { return macroSpecCharge;
        }


        /**
    *       To get charge value of a given macro micropKa index(msIndex) of the molecule           
    */

        public int getMacroSpeciesCharge(int msIndex) { return macroSpecCharge[msIndex];
        }

        /**
    *       To calculate distribution of the microspecies where the species will be separated wrt to its macro-micro pKa values       
    */

        public void calcMacroSpeciesDistribution() {

            // Rebuilds the pH points from the current range settings.
            setpHInfo();

            setMacroSpeciesCharge();

            int c=acidpKaCount+basepKaCount;

            double[] mpKa = new double[c];
            int[] mpKaInd = new int[c];
            int[] mpKaType = new int[c];


            int m = gAMacropKa.length; int z=0;

            // Acidic values are gathered first, then basic ones, each with its atom and kind.
            for (int i=0; i<m; i++) {
                    if (!Double.isNaN(gAMacropKa[i])) {

                            mpKa[z] = gAMacropKa[i];
                            mpKaInd[z] = i;
                            mpKaType[z] = ACIDIC;
                            z++;

                    }
            }


            for (int i=0; i<m; i++) {
                    if (!Double.isNaN(gBMacropKa[i])) {

                            mpKa[z] = gBMacropKa[i];
                            mpKaInd[z] = i;
                            mpKaType[z] = BASIC;
                            z++;

                    }
            }


            // Ascending selection sort that moves the atom index and kind along with each value;
            // 9, 4 becomes 4, 9.
            for (int i=0; i<c-1; i++) {
                    int k=i; double p=mpKa[i]; int ind1=mpKaInd[i]; int ind2=mpKaType[i];
                    for (int j=i+1; j<c; j++) { if (mpKa[j]<=p) { k=j; p=mpKa[j]; ind1=mpKaInd[j]; ind2=mpKaType[j]; }
                    }
                    if (k!=i) { mpKa[k]=mpKa[i]; mpKa[i]=p;  mpKaInd[k]=mpKaInd[i]; mpKaInd[i]=ind1; mpKaType[k]=mpKaType[i]; mpKaType[i] = ind2;  }
            }



        int n=c;
            X = new double[n+1][pHStepCount+1];
            double[][] Rx = new double[n+1][pHStepCount+1];

            double logX0,r,sumpKa,sumpH,sum,y;

            for (int phStep=0; phStep<=pHStepCount; phStep++) {

                    // Weights are kept as log10 relative to species 0 at log 2; species i has
                    // gained protons at the i highest pKa values, so its log weight is 2 - i*pH +
                    // sum of those pKa values.
                    logX0 = 2;
                X[0][phStep] = logX0;

                    for (int i=1; i<=n; i++) {
                            sumpKa = 0;
                            sumpH = i*pHPoints[phStep];
                            // Adds the i highest pKa values. Example with pKa 4 and 9 at pH 7: the
                            // weights are 2, 2 - 7 + 9 = 4 and 2 - 14 + 13 = 1, so species 1 holds
                            // about 98.9 %.
                            for (int j=n-1; j>=n-i; j--) { sumpKa += mpKa[j]; }
                            r=logX0-sumpH+sumpKa;
                            X[i][phStep] = r;
                    }



                    sum = 0;
                    for (int k=0; k<=n; k++) {

                            sum = 0;
                            for (int i=0; i<=n; i++) {
                                    // The percentage of species k is 100 divided by the sum of
                                    // 10^(X_i - X_k); a term whose exponent is below -80 adds
                                    // nothing.
                                    y = X[k][phStep]-X[i][phStep];

                                    if (y > 80.0) { sum +=0;
                                } else if (y > -80.0){
                                        sum += Math.pow(10, -y);
                                }

                            }
                            // Results go to Rx so the log weights in X stay intact until every
                            // species at this pH point is done.
                            Rx[k][phStep] = 100/sum;

                    }


                    for (int i=0; i<=n; i++) {
                            X[i][phStep] = Rx[i][phStep];
                    }


            }

    }




        /**
    *       Returns all pka values (acidic and basic) of the molecule at isoelectric point.                
    */

        public double[][] getpKaOfpI() { if (calcStatuspI==100.0) { return pKaOfpI; } else { return null; } }

        /**
    *       Sets all pka values of the molecule at isoelectric point.       
    */


        public void setpKaOfpI() {


                // One row per atom of the last micro pass, both entries NaN by default.
                pKaOfpI = new double[MOLATOMS][2];

                for (int i=0; i<MOLATOMS; i++) {
                        pKaOfpI[i][0] = Double.NaN; pKaOfpI[i][1] = Double.NaN;
                }

                // Filled only during a pI run, keeping acidic values below 18 and basic values
                // above -2, the limits of that run's sweep.
                if (pIcalc) {
                        for (int i=0; i<MOLATOMS; i++) {
                                if (!Double.isNaN(gAMacropKa[i])) {

                                        if (gAMacropKa[i] < 18.0) {
                                        pKaOfpI[i][0] = gAMacropKa[i];
                                        }
                                }
                        }

                        for (int i=0; i<MOLATOMS; i++) {
                                if (!Double.isNaN(gBMacropKa[i])) {

                                        if (gBMacropKa[i] > -2.0) {
                                        pKaOfpI[i][1] = gBMacropKa[i];
                                        }
                                }
                        }

                }

        }



         /**
        *	Calculates the macro pKa values and the charge of the molecule over the pH range.      
        */

        public void calcChargepHDist() {


                // first calc the necessary acidic and basic pKa values.
                calcMacropKa();

                // now calc necessary charge and micropKa arrays
                runCalcChargepHDist();

        }

        /**
         * At each pH point, sums the charged fraction of every macro pKa: an acid adds -s/(1+s)
         * with s = 10^(pH - pKa), and a base adds s/(1+s) with s = 10^(pKa - pH). Example: an acid
         * of pKa 4 at pH 4 adds -0.5. The local aCount shadows the field, whereas bCount here
         * writes the field.
         */
        private void runCalcChargepHDist()
        {

                setpHInfo();
                int c = acidpKaCount + basepKaCount;
                double[] mpKa = new double[c];
                int[] mpKaType = new int[c];
                int m = gAMacropKa.length;
                int z = 0;
                int aCount = 0;

                for (int i=0; i<m; i++)
                {
                        if (!Double.isNaN(gAMacropKa[i]))
                        {
                                mpKa[z] = gAMacropKa[i];
                                mpKaType[z] = ACIDIC;
                                z++;
                        }
                }
                aCount = z;

                for (int i=0; i<m; i++)
                {
                        if (!Double.isNaN(gBMacropKa[i]))
                        {
                                mpKa[z] = gBMacropKa[i];
                                mpKaType[z] = BASIC;
                                z++;
                        }
                }
                bCount = z - aCount;


        calcStatuspI = 90.0; setProgressValue(calcStatuspI);


                int n = c;
                int y = 0;
                double chg = 0, s, pka;
                double minM = 0.0;
                double maxP = 0.0;
                double ph, tresHoldChg, chgM, chgP;
                tresHoldChg = 0.01; chgCond = false;
                while(y<=pHStepCount)
                {
                        chg = 0;
                        ph = Math.pow(10, -pHPoints[y]);

                        chgM = 0.0; chgP = 0.0;
                        for (int i=0; i<n; i++)
                        {
                            if (mpKaType[i] == ACIDIC) {
                                pka = Math.pow(10, -mpKa[i]);
                                s = pka/ph;
                                chg += -s/(1+s);

                                chgM += -s/(1+s);


                            } else if (mpKaType[i] == BASIC) {
                                pka = Math.pow(10, -mpKa[i]);
                                s = ph/pka;
                                chg += s/(1+s);

                                chgP += s/(1+s);

                            }
                        }

                        pHCharge[y] = chg + fpchg - fnchg;
                        pHChg[y][0] = chgM + fpchg - fnchg;
                        pHChg[y][1] = chgP + fpchg - fnchg;

                        // Tracks the most negative and most positive contributions over the range
                        // for the pI precondition.
                        if (chgM < minM) { minM = chgM; }
                        if (chgP > maxP) { maxP = chgP; }

    y=y+1;
                }

                setTresholCondition(minM, maxP, tresHoldChg);


        calcStatuspI = 97.0; setProgressValue(calcStatuspI);


        }

        private void printChg()
        {
                int y = pHCharge.length;
                for (int x=0; x<y; x++)
                {
                        System.err.println(pHCharge[x] + "\t" + pHChg[x][0] + "\t" + pHChg[x][1]);
                }

        }

        /**
         * Sets chgCond when the negative part reaches -tresHoldChg and the positive part
         * +tresHoldChg, here -0.01 and 0.01; runCalcChargepHDist clears it first.
         */
        private void setTresholCondition(double minM, double maxP, double tresHoldChg)
        {
                if (minM <= -tresHoldChg && maxP >= tresHoldChg) { chgCond = true; }
        }

        private boolean ispIChgCondSatisfied()
        {
                return chgCond;
        }



/**
        *    Calculates the major microspecies at a specified pH level.               
        */






    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {

        // majpH also steers the main-pKa choice for amphoteric atoms and the sweep limits.
        majpH = pH;

            // The returned molecule is this neutralized clone; setMolecule below works on a
            // further clone of it.
            Molecule mainMSp = mol.cloneMoleculeWithDocument(); majorMsCalc = true;
        neutralize(mainMSp); structureError=false;

        setMolecule(mainMSp);







        // Upper and lower pH both become pH, so the charge tables hold a single point at index 0.
        setpHU(pH); setpHL(pHUpper); setpHS(1.0);



        // Runs the full sweep, limited to majpH ± 6 by majorMsCalc.
        calcChargepHDist();

        // Rounded expected numbers of negative and positive charges at pH, fixed charges included.
        int minusCount = (int) (-Math.round(pHChg[0][0]));
        int plusCount = (int) Math.round(pHChg[0][1]);



        int m = gAMacropKa.length;

        int[] ionAtoms = new int[m];
        int acc=0, bcc=0;

        for(int i=0; i<m; i++) {
                // Every acid with pKa below pH is deprotonated.
                if (!Double.isNaN(gAMacropKa[i]) && pH > gAMacropKa[i]) { ionAtoms[i] = ACIDIC; acc++; }
        }



        int np = minusCount-fnchg;
        // When fewer acids than expected are charged, the next-lowest acidic values are added one
        // at a time until the count is reached or none remain.
        if (acc<np) {
                int y=0; boolean bingo=false;
                while(! bingo) {
                        y= getAcidicExcesspKaIndex(acc);
                        if (y != -1) { ionAtoms[y] = ACIDIC; acc++; }
                        if ( acc == minusCount || y == -1 ) { bingo = true; }
            }
            }



        // Every base with pKa above pH is protonated; a shortfall is filled from the highest
        // remaining basic values downward.
        for(int i=0; i<m; i++) { if (!Double.isNaN(gBMacropKa[i]) && pH < gBMacropKa[i]) { ionAtoms[i] = BASIC; bcc++; } }

        int cp = plusCount-fpchg;
        if (bcc<cp) {
                int y=0; boolean bingo=false;
                while(! bingo) {
                        y= getBasicExcesspKaIndex(bcc);
                        if (y != -1) { ionAtoms[y] = BASIC; bcc++; }
                        if ( bcc == plusCount || y == -1 ) { bingo = true; }

            }
            }




        // Applies the chosen states to the clone, skipping atoms that already carry the target
        // charge.
        for(int i=0; i<m; i++) {
                if (ionAtoms[i] == BASIC) {
                        MolAtom a = mainMSp.getAtom(i);
                int chg = a.getCharge();
                if (chg != 1) {  addHydrogen(a); }
                } else if (ionAtoms[i] == ACIDIC) {
                        MolAtom a = mainMSp.getAtom(i);
                int chg = a.getCharge();
                if (chg != -1) {  removeHydrogen(a); }



                }
        }


        // Restores normal aromatization and sweep limits for later calls; majpH keeps the new
        // value.
        majorMsCalc = false;

        return mainMSp;

    }

    /**
     * Returns the atom holding the item-th lowest acidic value, counting from 0, or -1.
     * Arrays.sort puts NaN last, so only real values are ranked. Example: [NaN, 5, 3] with item 1
     * sorts to [3, 5, NaN] and returns atom 1. Equal values map to the first atom that has them.
     */
    private int getAcidicExcesspKaIndex(int item) {

        int L = gAMacropKa.length;
        double[] pKa = new double[L];
        for (int i=0; i<L; i++) { pKa[i] = gAMacropKa[i]; }
        Arrays.sort(pKa);

        int i=0;
            for (Double p : pKa) {
                    if (!Double.isNaN(p)) {

                if (i == item) {
                    for (int j=0; j<L; j++) {
                        if (p == gAMacropKa[j] ) { return j; }

                    }
                }
                        i++;
            }
            }

            return -1;

    }

    /**
     * Returns the atom holding the item-th highest basic value, or -1. nc counts the NaN values at
     * the sorted end so the rank skips them. Example [NaN, 9, 6]: item 0 gives 9 (atom 1) and item
     * 1 gives 6 (atom 2).
     */
    private int getBasicExcesspKaIndex(int item) {

        int L = gBMacropKa.length;
        double[] pKa = new double[L];
        for (int i=0; i<L; i++) { pKa[i] = gBMacropKa[i]; }
        int nc = 0;
        Arrays.sort(pKa);

        for (int i=L-1; i>=0; i--) {
                double p = pKa[i];
                    if (!Double.isNaN(p)) {

                if (L-nc-i-1 == item) {
                    for (int j=0; j<L; j++) {
                        if (p == gBMacropKa[j] ) { return j; }

                    }
                }

            } else {
                        nc++;
            }
            }

            return -1;

    }


        /**
        *	@return the charge values at the actual pH range      
        */

        public double[] getChargepHDistribution() { 	return pHCharge;
        }


        /**
        *	@return the charge values (negative and positive) at the actual pH range      
        */

        public double[][] getNPChargepHDistribution() { 	return pHChg;
        }

        /**
        *	@return the pH values within the actual pH range      
        */

        public double[] getpHPoints() { 	return pHPoints;
        }


    /**
    * To calculate the isoelectric point.   
    */

    public void calcIsoelectricPoint() {

        // Switches calcMacropKa to the -2..18 sweep and to pI progress.
        pIcalc = true;

            calcStatuspI = 0.0;
            initProgressMonitor();
            // Charges are evaluated over the configured range, by default 0..14 every 0.5.
            calcChargepHDist();
            int phStep;

            // On a critical error the method returns before any pI is set.
            if (pkalc.getCriticalErrorFlag()) { return; }

      double m, b, pI=Double.NaN;


          // Without both charge signs on the curve, no crossing is searched and the pI stays NaN.
          boolean practical = ispIChgCondSatisfied();

            // Linear interpolation between two points where the charge changes sign; a later
            // crossing replaces an earlier one. Example: +0.4 at pH 6.0 and -0.2 at 6.5 give slope
            // -1.2, intercept 7.6 and pI 6.33.
            for (phStep=0; phStep<pHStepCount && practical; phStep++) {

                    if ( pHCharge[phStep] > 0.00 && pHCharge[phStep+1] < 0.00 ) {

                            m = (pHCharge[phStep]-pHCharge[phStep+1])/(pHPoints[phStep]-pHPoints[phStep+1]);
                            b = pHCharge[phStep] - m*pHPoints[phStep];
                            pI = -b/m;

                    } else if ( pHCharge[phStep] < 0.00 && pHCharge[phStep+1] > 0.00 ) {

                            m = (pHCharge[phStep]-pHCharge[phStep+1])/(pHPoints[phStep]-pHPoints[phStep+1]);
                            b = pHCharge[phStep] - m*pHPoints[phStep];
                            pI = -b/m;
                    }

            }

            setpI(pI);
            // pKaOfpI is filled while pIcalc is still true.
            setpKaOfpI();
            calcStatuspI = 100.0;
      setProgressValue(calcStatuspI);

      pIcalc = false;
    }

        /**
    *	Detects a negatively charged single bonded atom attached to a positively charged
    *	nitrogen with three neighbours and a double bonded oxygen (nitro group).
    */

        private boolean isYLIDENO2(int chg, int nbCount, MolAtom a) {

        MolAtom aa=null;
            // nbCount is bonds plus hydrogens; only bond 0 is read, so the atom needs at least one
            // bond.
            if (chg == -1 && nbCount == 1) {

            MolBond b = a.getBond (0);
                aa = b.getOtherAtom(a);


                if (aa.getCharge() == 1) {

                    int pc = aa.getAtno();

                        if (pc==7) {

                        int bc = aa.getBondCount()+aa.getImplicitHcount();

                        // Three neighbours and a double bond to oxygen identify the nitro
                        // nitrogen.
                        if ( bc == 3 && isDBExist(aa,8) ) { return true; }

                            }

                }


        }

        return false;

    }

    /**
     * With an element number, true only if a double bond leads to that element; with -1, true if
     * any double bond exists.
     */
    private boolean isDBExist(MolAtom a, int type) {

        boolean db = false;

        for (int i=0; i<a.getBondCount(); i++) {

            MolBond b = a.getBond(i);

            if ( b.getType()==2 ) {

                MolAtom aa = b.getOtherAtom(a);
                int pc = aa.getAtno();

                if ( pc == type ) { return true; }
                db = true;

            }

        }

        if ( type != -1 ) { return false; }

        return db;

    }

        /**
    *	Detects an atom attached to a positively charged nitrogen with three neighbours
    *	and a double bonded oxygen (protonated nitro group).
    */

        private boolean isProtonatedNO2(MolAtom a) {

        MolAtom aa=null;

            // Only the first bond is inspected; callers reach here only for atoms that have bonds.
            MolBond b = a.getBond (0);
                aa = b.getOtherAtom(a);


                if (aa.getCharge() == 1) {

                    int pc = aa.getAtno();

                        if (pc==7) {

                        int bc = aa.getBondCount()+aa.getImplicitHcount();

                        if ( bc == 3 && isDBExist(aa,8) ) { return true; }

                            }

                }

        return false;

    }


        /**
    *	Detects an atom attached to a positively charged nitrogen with four neighbours
    *	and no double bond (protonated N-oxide of a tertiary amine).
    */

        private boolean isProtonatedTMAO(MolAtom a) {

        MolAtom aa=null;

            MolBond b = a.getBond (0);
                aa = b.getOtherAtom(a);


                if (aa.getCharge() == 1) {

                    int pc = aa.getAtno();

                        if (pc==7) {

                        int bc = aa.getBondCount()+aa.getImplicitHcount();

                        // Four neighbours, hydrogens included, and no double bond.
                        if ( bc == 4 && !isDBExist(aa,-1)) { return true; }

                            }

                }

        return false;

    }


        /**
    *	@return true if the positively charged nitrogen is part of an ylide-like group,
    *	so its charge is not counted as a fixed positive charge.
    */

        private boolean isYLIDE_Nitrogen(MolAtom a, int chg) {

        int bc = a.getBondCount();

            // A nitrogen with four bonds, no hydrogens, no double bond and a negatively charged
            // non-carbon neighbour counts as an ylide nitrogen.
            if ( bc == 4 && !isHExist(a) && !isDBExist(a,-1) && XMinusNbExist(a,bc)) { return true; }

            int v=bc+a.getImplicitHcount();

        // Otherwise a positive atom with three or more neighbours counts when it has both a
        // double-bonded and a single-bonded oxygen.
        if ( v >= 3 && chg==1) {


            int type = 0;
            boolean ketoO=false, singleO=false;

            for (int i=0;i<bc;i++) {
                MolBond b = a.getBond(i);
                int bt = b.getType();

                if ( bt==2 ) {

                    MolAtom aa = b.getOtherAtom(a);
                    int pc = aa.getAtno();

                        if (pc==8) { ketoO = true; }

                } else if ( bt==1 ) {

                    MolAtom aa = b.getOtherAtom(a);
                    int pc = aa.getAtno();

                        if (pc==8) { singleO = true; }

                }
            }


                    if ( ketoO && singleO ) { return true; }


                    return false;

        }

        return false;

    }


    /**
     * Looks only at implicit hydrogens.
     */
    private boolean isHExist(MolAtom a) {

        if ( a.getImplicitHcount() != 0 ) { return true; }
        return false;
    }

        /**
    *	Returns true if a non-carbon neighbour carries a negative charge.      
    */

        private boolean XMinusNbExist(MolAtom a, int bc) {

        for (int i=0;i<bc;i++) {

            MolBond b = a.getBond(i);
            MolAtom aa = b.getOtherAtom(a);
            int pc = aa.getAtno();

            // Carbon neighbours are ignored, so a carbanion neighbour does not count.
            if ( pc !=6 && aa.getCharge() == -1) { return true; }

        }


        return false;

    }




        /**
    *	Detects a negatively charged single bonded atom attached to a positively charged
    *	nitrogen with four neighbours and no double bond (N-oxide of a tertiary amine).
    */

        private boolean isYLIDETMAO(int chg, int nbCount, MolAtom a) {


        MolAtom aa=null;
            if (chg == -1 && nbCount == 1) {

            MolBond b = a.getBond (0);
                aa = b.getOtherAtom(a);

                if (aa.getCharge() == 1) {

                    int pc = aa.getAtno();

                        if (pc==7) {

                        int bc = aa.getBondCount()+aa.getImplicitHcount();

                        if ( bc == 4 && !isDBExist(aa,-1)) { return true; }

                            }

                }

            }

        return false;

    }


        /**
    *	Detects a negatively charged single bonded atom attached to a positively charged
    *	aromatic nitrogen with three neighbours (aromatic N-oxide).
    */

        private boolean isYLIDEPYRRNO(int chg, int nbCount, MolAtom a) {


        MolAtom aa=null;
            if (chg == -1 && nbCount == 1) {

            MolBond b = a.getBond (0);
                aa = b.getOtherAtom(a);

                if (aa.getCharge() == 1) {

                    int pc = aa.getAtno();

                        if (pc==7) {

                        int bc = aa.getBondCount()+aa.getImplicitHcount();

                        // hasAromaticBond sets this apart from the nitro test, which needs a
                        // double bond to oxygen.
                        if ( bc == 3 && aa.hasAromaticBond() ) { return true; }

                            }

                }

            }

        return false;

    }



    /**
     * Protonated counterpart of isYLIDEPYRRNO: true when the atom's first neighbour is a positive
     * aromatic nitrogen with three neighbours.
     */
    private boolean isProtonatedPYRRNO(MolAtom a) {

        MolAtom aa=null;

            MolBond b = a.getBond (0);
                aa = b.getOtherAtom(a);

                if (aa.getCharge() == 1) {

                    int pc = aa.getAtno();

                        if (pc==7) {

                        int bc = aa.getBondCount()+aa.getImplicitHcount();

                        if ( bc == 3 && aa.hasAromaticBond() ) { return true; }

                            }

                }


        return false;

    }



    private void setpI(double pi) { 	isoPoint = pi;	}

    /**
    *   @return the isoelectric point
    */

    public double getpI() { 		return isoPoint;		}




    public double getCalcStatuspKa() { 		return calcStatuspKa;		}

    /**
     * Reaches 100 only at the end of calcIsoelectricPoint, which getpKaOfpI checks.
     */
    public double getCalcStatuspI() { return calcStatuspI;		}

    /**
     * A fresh monitor instance for each run, ranged 0..100.
     */
    private void initProgressMonitor() {

            if (progressMonitor != null) {
                    progressMonitor = progressMonitor.newInstance();
                    progressMonitor.initProgressMonitor("calculation in progress ...", 0, 100);
            }

            setProgressValue(0);
    }


    /**
     * Fractions are truncated to whole percent.
     */
    private void setProgressValue(double value) {
            if (progressMonitor != null ) {
                    progressMonitor.setProgressValue((int)value);
            }
    }


}
