/*
 * Computes partial charges on every atom of a molecule, implicit hydrogens included, by repeatedly
 * moving charge from less to more electronegative neighbours. Each atom's electronegativity is a
 * quadratic in its current charge, with coefficients from AOE (sigma) or piAOE (pi) chosen by a
 * per-atom type. calcCharges first runs initChargeCalc, which finds rings, builds the polar
 * groups, marks delocalizable atoms and assigns types. It then spreads formal charges with
 * setInitialCharge, runs nine damped sigma sweeps, seeds the formal charges again and runs nine
 * damped pi sweeps, in which aromatic atoms pass their share to chosen ring positions through
 * mesomerEffect. Many methods share scratch fields (sAtoms, sphSize, delocIsland, ringIndex,
 * ringSize), so each search result must be read before the next search runs. baseInfoAvailable
 * lets a repeat run skip the structural setup, and calcMajorResonanceCharge averages the charges
 * over resonance contributors for each fragment.
 */
package beldetia.calculations;

import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;

///
/// class Charge implements the charge and the electronegativity
/// calculations. The steps of the calculation are the following
/// 1) find aromatic and non-aromatic rings, set the polar group properties
/// 2) set the sigma and pi electronegativity types
/// 3) calculate the sigma charges ( inductive effect )
/// 4) calculate the pi charges ( resonance effect )
/// 5) add the charges of complex valence states
/// Optionally the charges are averaged over the major resonance forms of the molecule.
///
public class Charge {

    /**
     * Leaves every field unset; initChargeCalc returns at once while mol is null, so setMolecule
     * must run before calcCharges.
     */
    public Charge() {}

    ///
    /// The constructor sets the molecule and the polar groups.
    ///
    public Charge( Molecule m, PolarGroups pg ) {
        // Goes through setMolecule so the ring analyzer is dropped and the critical error flag is
        // computed for the new molecule.
        this();
        setMolecule(m);
        // initChargeCalc replaces pg through setCarboxylGroup whenever baseInfoAvailable is false,
        // so the groups passed here are used only while base information is being reused.
        this.pg = pg;
    }

    /**
     * Built lazily by getRings with the aromatization type current at that moment; setting it to
     * null forces a rebuild on the next getRings call.
     */
    private RingAnalyzer rings;
    private Tautomerization resonance;

    protected Molecule mol;

    protected PolarGroups pg;

    /**
     * Refreshed from the molecule by initMolArrays on every initChargeCalc and initHMOCalc call.
     */
    public MolAtom[] atomArray;

    /**
     * Running per-atom sum of damped charge transfers; calcSigmaCharge and calcPiCharge copy it
     * into Qsigma or Qpi after each sweep.
     */
    private double[] accumCharge;

    protected int[][] aAtoms; // arom rings
    private int[][] spp; // aromatic atoms with their stereo positions
    protected int[][] nonAring; // non-arom rings
    /**
     * One row per atom listing its neighbour indices; any index at or above MOLATOMS stands for an
     * implicit hydrogen, which getSymbol reports as "H" and isImplicitHBond treats as a single
     * bond.
     */
    public int[][] cHtab; // connection table

    /**
     * Sized MOLATOMS + IMPLICITH: heavy atoms come first, implicit hydrogens follow. Qsum must be
     * refreshed through setTotalCharge after every change to Qsigma or Qpi.
     */
    protected double[] Qsigma,Qpi,Qsum;

    protected String[] aSymbol;

    /**
     * Each heavy atom's share of the formal charges, cleared and rebuilt by every setInitialCharge
     * call before being added to Qsigma.
     */
    private double[] spsChg;

    private boolean complexAtomCharge = false;
    /**
     * Holds, per atom, the part of the formal charge beyond plus or minus one; setComplexCharge
     * adds it to Qsigma after the pi step.
     */
    private int[] complexCharge = null;

    public int MOLATOMS;
    protected int IMPLICITH;
    protected int aRingNumber;
    protected int multiRing;

    /**
     * When true, initChargeCalc skips ring finding, group building and array allocation and only
     * refreshes delocalization and types; finishChargeCalc sets it to pKaCalc after every full
     * calculation.
     */
    protected boolean baseInfoAvailable = false;
    /**
     * Holds four blocks of seven slots; setStereoPosSMR fills the blocks from araDist rows 1, 3, 5
     * and 7, while the other setters use only the first three slots.
     */
    int[] stereoPos = null;
    double[] EWD;
    int[] arIndex;
    int[] atIndex;
    /**
     * Per heavy atom: 1 marks an atom that takes part in pi transfer, -1 one that does not; the
     * HMO path also writes 0 to exclude atoms.
     */
    public int[] delocAble;
    private int[] delocIsland;
    protected int[] sigmaAtomType;
    private int[] piAtomType;
    /**
     * One row per aromatic atom (reached through atIndex) with up to three triples of partner
     * atom, aromatic ring index and ring size, read by calcPiCharge for aromatic bonds.
     */
    public int[][] RRPairs;
    private boolean resetRingsOccured = false;
    /**
     * Row number is the count of aromatic bonds from the start atom of getAtomDistances; each row
     * stores up to seven atoms, -1 where empty.
     */
    private int[][] araDist = null; /* contains the arranged atom distances in aromatic ring */
    /**
     * Result of the latest island search; only the first sphSize entries are valid, and every
     * search method overwrites it.
     */
    public int[] sAtoms = null;
    protected int[] sAra,sAraRIndx;
    /**
     * Records which electronegativity decrease was applied to an atom (100, 1, 2, 3 or 4) so
     * reSetDecreasedEleNeType can apply it again when base information is reused.
     */
    private int[] piDecType = null;
    private int sphSize;
    boolean hValenceError;
    boolean resonanceCharge;
    protected boolean criticalError;
    private boolean mSucces;
    /**
     * Written by getRingInfo and getLargestRing, or copied from RRPairs, and read by the next
     * mesomerEffect call.
     */
    private int ringSize, ringIndex;

    /**
     * Returns the critical error condition.
     *
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }


    /**
     * Sets the critical error flag.
     *
     */
    public void setCriticalErrorFlag(boolean error){
        criticalError = error;
    }


    /**
     * Number of atoms in the latest island from calcExtendedDelocPath or getResonanceIsland;
     * calcHMO runs the HMO step only when it exceeds one.
     */
    public int maxDelocLength = 0;
    public int[] hyperC;
    /**
     * Set to 1 by isRightAtom for an sp3 carbon accepted as hyperconjugating; such atoms get no pi
     * electronegativity from getPiOEN.
     */
    public int[] hconj;
    /**
     * Per island atom, the sum of squared eigenvector coefficients over the occupied orbitals;
     * ccsum is their total and the two give each atom's share in calcHMO.
     */
    double[] cc;
    double ccsum = 0;
    int semiACount;
    boolean pKaCalc = false,takeMajorRes;

    boolean allowHypConj = false;
    /* aromatization type passed to the RingAnalyzer */
    protected int aromatizationType = -1;
    int[] reParAtom = null;
    int actHc;
    /*
	 *  electronegativity coefficients a, b, c of a + b*q + c*q*q, indexed by the sigma atom type
	 */
    private final static double[][] AOE = {
            {7.17,		6.24,		-0.56},
            {7.98,		9.18,		1.88},
            {8.79,		9.32,		1.51},
            {10.39,		9.45,		0.73},
            {11.54,		10.82,		1.36},
            {12.87,		11.15,		0.85},
            {15.68,		11.7,		-0.27},
            {14.18,		12.92,		1.39},
            {17.07,		13.79,		0.47},
            {14.66,		13.85,		2.31},
            {11.0,		9.69,		1.35},
            {10.08,		8.47,		1.16},
            {9.9,		7.96,		0.96},
            {10.14,		9.13,		1.38},
            {12.32,		11.195,		1.335},
            {15.68,		11.7,		-0.27},
            {12.76,		11.62,		1.25},
            {7.1,		6.57,		2.63},
            {7.9,		6.81,		2.04},
            {9.06,		7.07,		0.05},
            {5.98,		6.82,		1.6},
            {6.33,		7.16,		1.42},
            {7.33,		7.75,		1.47},
            {7.11,		7.13,		1.3},
            {6.42,		6.81,		1.32},
            {11.24,		9.02,		0.26},
            {9.66,		8.53,		0.73},
            {9.47,		8.52,		0.93},
            {8.9,		8.23,		0.95},
            {4.09,		3.805,		0.25},
            {4.04,		3.88,		0.23},
            {3.3,		3.99,		0.85},
            {6.52,		5.45,		0.75},
            {5.37,		4.95,		0.86},
            {4.47,		4.95,		0.94},
            {3.8,		5.05,		1.46},
            {10.88,		9.34,		1.2},
            {8.79,		9.32,		1.51},
            {10.12,		8.12,		0.234},
            {8.69,		7.68,		0.65},
            {8.52,		7.67,		0.83},
            {8.01,		7.41,		0.85},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {6.52,		5.45,		0.75},
            {15.68,		11.7,		-0.27},
            {6.52,		5.45,		0.75}
    };

    /*
	 *  electronegativity coefficients a, b, c of a + b*q + c*q*q, indexed by the pi atom type
	 */
    private final static double[][] piAOE = {
            {10.09, 	11.73, 		2.87},
            {7.73, 		8.16, 		1.81},
            {7.95, 		9.73, 		2.67},
            {5.6, 		8.93, 		2.94},
            {10.09,		11.73,		2.87},
            {5.9, 		6.1, 		1.26},
            {4.95, 		6.23, 		2.03},
            {6.77, 		7.42, 		1.57},
            {2.6, 		3.8, 		1.22},
            {4.63, 		4.28, 		1.08},
            {3.27,		5.05, 		0.68},
            {5.26, 		8.4, 		2.76},
            {7.91, 		14.76, 		6.85},
            {6.6, 		10.32, 		3.72},
            {4.54,		11.86,		7.32},
            {7.34, 		13.86, 		9.64},
            {6.5, 		9.69, 		5.49},
            {5.2, 		9.68, 		4.48},
            {4.95, 		8.81, 		3.86},
            {5.07,		5.56,		1.17},
            {7.34,		13.86,		9.64},
            {7.91,		8.38,		1.36},
            {6.5, 		9.69, 		5.49},
            {4.54,   	11.86, 		7.32},
            {5.64,		0.0,		1.1654},
            {4.64,		0.0,		1.1654},
            {7.95,		9.73,		2.67}
    };

    public void setTakeMajorResonanceContributors(boolean majorRes){
        takeMajorRes = majorRes;
    }

    /**
     * Sets the molecule for charge calculation.
     *
     */
    public void setMolecule(Molecule m){
        // Replaces the molecule without touching baseInfoAvailable, so a caller reusing base
        // information must keep the atom order unchanged.
        mol = m;
        rings = null;
        hValenceError = false;
        // While this flag is set, initChargeCalc stops after allocating the charge arrays and each
        // charge getter returns 0.0.
        criticalError = CriticalErrorCalculation.calculate( mol);
    }

    /**
     * Sets the polar groups for charge calculation.
     *
     */
    public void setPolGroups( PolarGroups pg){
        this.pg = pg;
    }

    public boolean isAnyMetal(int pc,MolAtom a) {
		return CriticalErrorCalculation.isMetal(pc, a);
	}

	public boolean isAnyHydron(int pc) {
        return CriticalErrorCalculation.isHydron(pc);
    }


    /**
     * Returns the molecule.
     */
    public Molecule getMolecule(){
        return mol;
    }

    /**
     * Returns true if valence error occur, false otherwise.
     *
     */

    public boolean getHValenceError(){
        return hValenceError;
    }

    /**
     * Initializes the calculation.
     */
    public void initChargeCalc(){
        // With no molecule the method does nothing, so arrays from any earlier run stay in place.
        if ( mol == null) return;
        MOLATOMS = mol.getAtomCount();
		IMPLICITH = mol.getImplicitHcount();
		// Charge arrays are allocated and zeroed before the error check, so a failed molecule
		// still leaves arrays of the right length.
		initArrays();
		if (criticalError)	return;


        // First-run setup; the order matters: aSymbol must be filled before getSymbol is used, and
        // the rings must exist before setCarboxylGroup passes them to the polar groups.
        if ( !baseInfoAvailable){
			complexCharge = new int[MOLATOMS];
			araDist = new int[9][7];
			stereoPos = new int[28];
			hconj = new int[MOLATOMS];
            piAtomType = new int[MOLATOMS];
			sigmaAtomType = new int[MOLATOMS];
			piDecType = new int[MOLATOMS];
			aSymbol = new String[MOLATOMS];
			sAra = new int[MOLATOMS];
			sAraRIndx = new int[MOLATOMS];
			spsChg = new double[MOLATOMS];
			setProtonCount();
            getAraAndAliRings();
            setCarboxylGroup();
			// Cleared before the scan so a flag from a previous molecule does not trigger
			// setComplexCharge.
			complexAtomCharge = false;
			getComplexAtomCharge();
		}
        // A full run rebuilds delocAble from isRightAtom and then removes hyperconjugating carbons
        // that meet a breaker group; a reuse run only refreshes the N, P and C entries.
        if (!baseInfoAvailable) {
            setDelocAbleAtoms();
			cancelFalseHConjCarbon();
		} else {
			resetDelocAbleAtoms();
		}
        // RRPairs depends on the ring lists, so it is rebuilt on a full run and after resetRings
        // even when base information is reused.
        if (!baseInfoAvailable || resetRingsOccured) {
            setRingResonance();
			resetRingsOccured = false;
		}
        // Types are reassigned on every run because they depend on valence states and polar groups
        // of the current molecule.
        setEleneType();
		// Both steps need sigmaAtomType, delocAble and hconj, which is why they run only after
		// setEleneType.
		if (!baseInfoAvailable) {
			setSemiAraAtoms();
			setComplexGoupProperty();
		}
    }


    /**
     * Rewrites pg.groupProperty codes for semi-aromatic atoms: ring atoms with carboxy code 2 get
     * 412, and nitrogens with code 200 or 500 whose property is 411 get 420. It reads sAra, so
     * setSemiAraAtoms must run first.
     */
    private void setComplexGoupProperty(){
        boolean[] isInRing = getRings().isInRing();
        for(int i = 0; i < MOLATOMS; i ++){
            if(pg.carboxy[i] == 2){
                if(isInRing[i]){
                    if(sAra[i] == 1){
                        pg.groupProperty[i] = 412;
                    }
                }
            } else if( (pg.carboxy[i] == 200 || pg.carboxy[i] == 500) && getSymbol(i).equals("N") ){
                if(sAra[i] == 1){
                    if(pg.groupProperty[i] == 411){
                        pg.groupProperty[i] = 420;
                    }
                }
            }
        }
    }


    /**
     * Copies each heavy atom's symbol into aSymbol; getSymbol reads only this cache, so typing
     * methods depend on it.
     */
    private void setProtonCount(){
        MolAtom a;
        for( int i = 0; i < MOLATOMS; i ++){
            a = mol.getAtom(i);
            aSymbol[i] = a.getSymbol();
        }
    }


    private void setEleneType(){
        // Sigma types are set for all atoms first because the pi pass may overwrite a sigma type
        // through setDecreasedEleNeType.
        for( int i = 0; i < MOLATOMS; i ++){
			setSigmaEleNeType(i); // uses  pg and isArA
        }
        for( int i = 0; i < MOLATOMS; i ++){
            if( delocAble[i] == 1){
                setPiEleNeType(i);
                // A full run finds decreases by searching around the atom; a reuse run replays the
                // decrease stored in piDecType.
                if ( !baseInfoAvailable)
                    setDecreasedEleNeType(i);
				else
					reSetDecreasedEleNeType(i);
			}
        }
    }

    public void calcCharges(){
        initChargeCalc();
        if (criticalError) return;
        // The first seeding puts the formal charges into Qsigma so the sigma sweeps start from
        // them.
        setInitialCharge();
        calcSigmaCharge();
        // calcSigmaCharge overwrites Qsigma with its accumulated transfers only, so the formal
        // charges are spread again, now with the electronegativities of the charged state, before
        // the pi sweeps.
        setInitialCharge();
        calcPiCharge();
        // Charge beyond plus or minus one is added only at the end, after both transfer steps.
        if (complexAtomCharge)
            setComplexCharge();
        finishChargeCalc();
    }

    public boolean debug = false;

    /**
     * Writes each heavy atom's Qsum and Qpi and the summed heavy-atom charge to standard error.
     */
    private void printChg(){
        if (!debug) {}
        System.out.flush();
        double c = 0.0;
        for (int i = 0; i < MOLATOMS; i ++) {
            System.err.println("Atom " + (i + 1) + "   Qsum  " + Qsum[i] + "  Qpi " + Qpi[i]);
            c += Qsum[i];
        }
        System.err.println("molecule chg= " + c);
        System.err.flush();
    }

    public void calcMajorResonanceCharge(){
        // One clone is split into fragments and the other restores the full molecule afterwards,
        // since setMolecule replaces mol while each fragment is processed.
        Molecule m = mol.cloneMoleculeWithDocument();
        Molecule oMol = mol.cloneMoleculeWithDocument();
        int M = mol.getAtomCount();
        int H = mol.getImplicitHcount();
        double[] Q1 = new double[M];
        double[] Q2 = new double[M];
        double[] Q3 = new double[M];
        // Implicit-hydrogen charges are gathered separately because each fragment stores them
        // after its own heavy atoms, while the full molecule stores them after all heavy atoms.
        double[] Q11 = new double[H];
        double[] Q22 = new double[H];
        double[] Q33 = new double[H];
        int shift1 = 0;
        int shift11 = 0;
        if (m.getFragCount(1) > 1) {
            MoleculeGraph[] frags = m.findFrags(Molecule.class, 1);
            MoleculeGraph frag = frags[0];
            for (int i = 0; i < frags.length; i ++) {
                frag = frags[i];
                setMolecule((Molecule) frag);
                int actM = mol.getAtomCount();
                int actH = mol.getImplicitHcount();
                setMajorResonanceCharge();
                // Heavy atoms of fragment after fragment fill consecutive slots; with fragments of
                // 3 and 2 heavy atoms, the first fills slots 0 to 2 and the second slots 3 to 4.
                for (int j = 0; j < actM; j ++) {
                    Q1[j + shift1] = Qsum[j];
                    Q2[j + shift1] = Qsigma[j];
                    Q3[j + shift1] = Qpi[j];
                }
                shift1 += actM;
                for (int j = 0; j < actH; j ++) {
                    // A fragment's implicit hydrogens sit after its actM heavy atoms, so slot j +
                    // actM of its arrays maps to slot j + shift11 of the hydrogen block.
                    Q11[j + shift11] = Qsum[j + actM];
                    Q22[j + shift11] = Qsigma[j + actM];
                    Q33[j + shift11] = Qpi[j + actM];
                }
                shift11 += actH;
            }
            // Recalculating the whole molecule restores atom arrays, rings and types for it; its
            // charge arrays are then replaced by the values gathered fragment by fragment.
            setMolecule(oMol);
            calcCharges();
            Qsum = new double[M + H];
            Qsigma = new double[M + H];
            Qpi = new double[M + H];
            for (int i = 0; i < M; i ++) {
                Qsum[i] = Q1[i];
                Qsigma[i] = Q2[i];
                Qpi[i] = Q3[i];
            }
            for (int i = M; i < M + H; i ++) {
                Qsum[i] = Q11[i - M];
                Qsigma[i] = Q22[i - M];
                Qpi[i] = Q33[i - M];
            }
        } else {
            // A single fragment is averaged in place, then the original molecule is set again,
            // which resets rings and the critical error flag but keeps the averaged charges.
            setMajorResonanceCharge();
            setMolecule(oMol);
        }
    }

    private void setMajorResonanceCharge(){
        // resonanceCharge makes setRingResonance return early and makes calcPiCharge skip the
        // RRPairs lookup; aromatization type 2 matches the aromatize(2) call applied to each
        // contributor.
        resonanceCharge = true;
        aromatizationType = 2;
        resonance = new Tautomerization();
        resonance.setMolecule(mol);
        resonance.setSymmetryFiltering(false);
        resonance.setResChargeCalc(true);
        resonance.setResonantCalc(true);
        resonance.setMajorResonantCalc(true);
        resonance.setStoreAtomIndex(true);
        resonance.createDACouples();
        // If the resonance set-up reports an error, the flags are restored and a plain calculation
        // is made instead.
        if (resonance.getCriticalErrorFlag()) {
            resonanceCharge = false;
            aromatizationType = -1;
            resonance.setResChargeCalc(false);
            calcCharges();
            return;
        }
        // aImp[j] gives the index in each contributor whose charges are accumulated at position j
        // of the result.
        int[] aImp = resonance.getAtomIndexMap();
        // The extra 100 slots give room for contributor indices beyond the mapped length.
        double[] resQtot = new double[aImp.length + 100];
        double[] resQsigma = new double[aImp.length + 100];
        double[] resQpi = new double[aImp.length + 100];
        int resCount = resonance.getTCount();
        // A single contributor is treated as none, so the charges come from one plain calculation
        // on the current molecule.
        if (resCount == 1) resCount = 0;
        for (int i = 0; i < resCount; i ++) {
            // mol is replaced directly, without setMolecule, so the critical error flag and ring
            // analyzer are not recomputed for each contributor.
            mol = resonance.getTMolecule(i);
            mol.aromatize(2);
            calcCharges();
            for (int j = 0; j < MOLATOMS + IMPLICITH; j ++) {
                // Positions whose mapping or charge entry is out of range add nothing to the sums.
                try {
                    resQtot[j] += Qsum[aImp[j]];
                    resQsigma[j] += Qsigma[aImp[j]];
                    resQpi[j] += Qpi[aImp[j]];
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
        }
        // Base information is cleared so the next calculation rebuilds all structure for whatever
        // molecule is set then.
        baseInfoAvailable = false;
        aromatizationType = -1;
        if (resCount == 0)
            calcCharges();
        if (resCount != 0) {
            for (int j = 0; j < MOLATOMS + IMPLICITH; j ++) {
                // Plain average over contributors: Qsum values of 0.2, 0.1 and 0.3 at one atom
                // give 0.6 / 3 = 0.2.
                Qsum[j] = 1.0 / resCount * resQtot[j];
                Qsigma[j] = 1.0 / resCount * resQsigma[j];
                Qpi[j] = 1.0 / resCount * resQpi[j];
            }
        }
        resonanceCharge = false;
        resonance.setResChargeCalc(false);
    }

    /**
     * Only charges beyond plus or minus one are recorded: +3 stores 2 and -2 stores -1, while
     * charges of -1, 0 and +1 store nothing.
     */
    private void getComplexAtomCharge(){
        for (int i = 0; i < MOLATOMS; i ++) {
            int charge = atomArray[i].getCharge();
            if (charge > 1) {
                complexCharge[i] = charge - 1;
                complexAtomCharge = true;
            } else if (charge < -1) {
                complexCharge[i] = charge + 1;
                complexAtomCharge = true;
            }
        }
    }

    /**
     * Adds the stored excess to Qsigma and refreshes Qsum for each affected atom; atoms with no
     * excess are left alone.
     */
    private void setComplexCharge(){
        for (int i = 0; i < MOLATOMS; i ++) {
            if (complexCharge[i] != 0) {
                Qsigma[i] += complexCharge[i];
                setTotalCharge(i);
            }
        }
    }

    private void finishChargeCalc(){
        // In pKa mode the next run reuses rings, groups and arrays; otherwise everything is
        // rebuilt.
        baseInfoAvailable = pKaCalc;
    }

    public void setBaseInfo(boolean bi){
        baseInfoAvailable = bi;
    }

    /**
     * Rebuilds delocAble from scratch and again drops failing hyperconjugating carbons; called
     * after calcHMO because its island search writes 0 into delocAble.
     */
    private void resetDelocableAtoms(){
        setDelocAbleAtoms();
        cancelFalseHConjCarbon();
    }

    /**
     * A carbon marked as hyperconjugating loses both marks when a breaker group lies within three
     * bonds along non-delocalizable atoms. The search overwrites sAtoms, sphSize and delocIsland.
     */
    private void cancelFalseHConjCarbon(){
        for (int i = 0; i < MOLATOMS; i ++) {
            if (hconj[i] == 1 && isHyperConjugationBreaked(i, 3)) {
                hconj[i] = 0;
                delocAble[i] = -1;
            }
        }
    }

    public int getAtomCount(){
        return mol.getAtomCount();
    }


    /**
     * True when any heavy neighbour passes isVinilLike; implicit hydrogens are skipped.
     */
    private boolean isVinilNb(int a){
        for(int i = 0; i < cHtab[a].length; i ++){
            int nb = cHtab[a][i];
            if(nb < MOLATOMS){
                if( isVinilLike(nb))
                   return true;
            }
        }
        return false;
    }


    /* sets the sigma atom types according to the number of neighbouring atoms */
    protected void setSigmaEleNeType(int atom) {

        String symb;
        int na, vs;
        symb = getSymbol(atom);
        // cHtab rows include implicit hydrogens, so na counts every connection, not only heavy
        // neighbours.
        na = cHtab[atom].length;
        // Sum of bond types, with each implicit hydrogen counting one; for example 10 for an
        // aromatic nitrogen with two aromatic bonds and one implicit hydrogen.
        vs = getValenceState(atom);

        // A hydrogen with more than one neighbour still gets type 0 but raises hValenceError.
        if (symb.equals("H")) /* hydrogen */ {
            sigmaAtomType[atom] = 0;
            if (na > 1) hValenceError = true;
        } else if (symb.equals("C")) /* carbon */ {
            // Four connections give type 1, three give 2 (or 1 for a cation), two give 3; any
            // other count leaves the entry as it was.
            if (na == 4) /* sp3 */ {
                sigmaAtomType[atom] = 1;
            } else if (na == 3) /* sp2 */ {
                if (atomArray[atom].getCharge() == 1) {				   // + charge
                    sigmaAtomType[atom] = 1;
                } else {
                    sigmaAtomType[atom] = 2;
                }
            } else if (na == 2) /* sp1 */ {
                sigmaAtomType[atom] = 3;
            }
        } else if (symb.equals("N")) /* nitrogen */ {
            // Four-connected nitrogen gets type 15 unless its polar group code is 1200, which
            // gives 5.
            if (na == 4) /* 4 neighbours */ {
                if (pg.carboxy[atom] == 1200) {
                    sigmaAtomType[atom] = 5;
                } else {
                    sigmaAtomType[atom] = 15;
                }
            } else if (na == 3) /* 3 neighbours */ {
                // Three-connected aromatic nitrogen gets 5 when it is a cation or has valence
                // state 10, otherwise 14.
                if (isArA(atom)) {
                    int ind;
                    if (atomArray[atom].getCharge() == 1) {
                        ind = 5;
                    } else if (vs == 10) {
                        ind = 5;
                    } else {
                        ind = 14;
                    }
                    sigmaAtomType[atom] = ind;
                } else if (vs == 5) {
                    sigmaAtomType[atom] = 5;
                } else if (atomArray[atom].getCharge() == 1) {
                    sigmaAtomType[atom] = 5;
                } else if (pg.carboxy[atom] == 1200) {
                    sigmaAtomType[atom] = 5;
                } else {
                    sigmaAtomType[atom] = 4;
                }
            } else if (na == 2) /* 2 neighbours */ {
                // Two-connected nitrogen gets 8 only when its group code is 400 and its charge
                // state code is 900; all other cases give 5.
                if (pg.carboxy[atom] == 400) {
                    if (pg.chargeState[atom] == 900) {
                        sigmaAtomType[atom] = 8;
                    } else {
                        sigmaAtomType[atom] = 5;
                    }
                } else {
                    sigmaAtomType[atom] = 5;
                }
            } else if (na == 1) /* 1 neighbour */ {
                sigmaAtomType[atom] = 6;
            }
        } else if (symb.equals("O")) /* oxygen */ {
            if (na == 2) /* 2 neighbours */ {
                if (vs == 3) {
                    sigmaAtomType[atom] = 7;
                } else {
                    sigmaAtomType[atom] = 7;
                }
            } else if (na == 1){
                // Terminal oxygen with valence state 1 gets 16; otherwise it gets 16 when
                // isEquivalent finds a -1 atom two bonds away in a carboxyl-type group, and 8 when
                // it does not.
                if(vs == 1) {
                    sigmaAtomType[atom] = 16;
                } else {
                    if(isEquivalent(atom)){
                        sigmaAtomType[atom] = 16;
                    } else {
                        sigmaAtomType[atom] = 8;
                    }
                }
            } else if( na == 3 && atomArray[atom].getCharge() == 1){
                        if( getRings().isInRing()[atom] ){
                            if( isVinilNb( atom) ){
                                sigmaAtomType[atom] = 7;
                            } else {
                                sigmaAtomType[atom] = 8;
                            }
                        } else {
                            sigmaAtomType[atom] = 8;
                        }
            }
        } else if (symb.equals("F")) /* fluorine */ {
            sigmaAtomType[atom] = 9;
        } else if (symb.equals("Cl")) /* chlorine */ {
            sigmaAtomType[atom] = 10;
        } else if (symb.equals("Br")) /* bromine */ {
            sigmaAtomType[atom] = 11;
        } else if (symb.equals("I")) /* iodine */ {
            sigmaAtomType[atom] = 12;
        } else if (symb.equals("Si")) /* silicon */ {
            if (na == 4) { /* 4 neighbours */
                sigmaAtomType[atom] = 17;
            } else if (na == 3) { /* 3 neighbours */
                sigmaAtomType[atom] = 18;
            } else if (na == 2) { /* 2 neighbours */
                sigmaAtomType[atom] = 19;
            }
        } else if (symb.equals("B")) /* boron */ {
            if (na == 1) { /* 1 neighbour */
                sigmaAtomType[atom] = 23;
            } else if (na == 2) { /* 2 neighbours */
                if(!isArA(atom))
                    sigmaAtomType[atom] = 22;
                else {
                    sigmaAtomType[atom] = 24;
                }
            } else if (na == 3) { /* 3 neighbours */
                sigmaAtomType[atom] = 21;

            } else { /* 4 neighbours */
                sigmaAtomType[atom] = 20;
            }
        } else if (symb.equals("P")) /* phosphorus */ {
            if (na == 1) { /* 1 neighbour */
                sigmaAtomType[atom] = 25;
            } else if (na == 2) { /* 2 neighbours */
                sigmaAtomType[atom] = 26;
            } else if (na == 3) { /* 3 neighbours */
                if(!isArA(atom))
                    sigmaAtomType[atom] = 28;
            } else { /* 4 neighbours */
                sigmaAtomType[atom] = 27;
            }
        } else if (symb.equals("Mg")) /* magnesium */ {
            if (na == 1) { /* 1 neighbour */
                sigmaAtomType[atom] = 30;
            } else if (na == 2) { /* 2 neighbours */
                sigmaAtomType[atom] = 29;
            } else { /* more neighbours */
                sigmaAtomType[atom] = 31;
            }
        } else if (symb.equals("Al")) /* aluminium */ {
            if (na == 2) { /* 2 neighbours */
                sigmaAtomType[atom] = 32;
            } else {
                sigmaAtomType[atom] = 33;
            }
        } else if (symb.equals("Be")) /* beryllium */ {
            if (na == 1) { /* 1 neighbour */
                sigmaAtomType[atom] = 34;
            } else if (na == 2) { /* 2 neighbours */
                sigmaAtomType[atom] = 35;
            }
        } else if (symb.equals("S") || symb.equals("Se") || symb.equals("Te")) {
            if (na == 3) /* 3 neighbours */ {
                sigmaAtomType[atom] = 37;
            } else if (na == 1 || na == 4) /* 1 or 4 neighbours */ {
                sigmaAtomType[atom] = 36;
            } else if (na == 2) /* 2 neighbours */ {
                if (isArA(atom)){
                    sigmaAtomType[atom] = 36;
                } else {
                    sigmaAtomType[atom] = 13;
                }
            }
        } else if (symb.equals("As")) /* arsenic */ {
            if (na == 1) { /* 1 neighbour */
                sigmaAtomType[atom] = 38;
            } else if (na == 2) { /* 2 neighbours */
                sigmaAtomType[atom] = 39;
            } else if (na == 3) { /* 3 neighbours */
                if(! isArA(atom))
                    sigmaAtomType[atom] = 41;
            } else { /* 4 neighbours */
                sigmaAtomType[atom] = 40;
            }
        } else if (symb.equals("Se") || symb.equals("Te")) {
                sigmaAtomType[atom] = 42;
        } else if (symb.equals("Hg")) {
                sigmaAtomType[atom] = 43;
        } else if (symb.equals("Na")) {
                sigmaAtomType[atom] = 44;
        } else if (symb.equals("Co")) {
                sigmaAtomType[atom] = 45;
        } else if (symb.equals("Ca")) {
                sigmaAtomType[atom] = 46;
        } else if (symb.equals("Bi")) {
                sigmaAtomType[atom] = 47;
        } else if (symb.equals("Cd")) {
                sigmaAtomType[atom] = 48;
        } else if (symb.equals("Fe")) {
                sigmaAtomType[atom] = 49;
        } else if (symb.equals("Ag")) {
                sigmaAtomType[atom] = 50;
        } else if (symb.equals("Pb")) {
                sigmaAtomType[atom] = 51;
        } else if (symb.equals("K")) {
                sigmaAtomType[atom] = 52;
        } else if (symb.equals("Ba")) {
                sigmaAtomType[atom] = 53;
        } else if (symb.equals("Sr")) {
                sigmaAtomType[atom] = 54;
        } else if (symb.equals("Zn")) {
                sigmaAtomType[atom] = 55;
        } else if (symb.equals("Ni")) {
                sigmaAtomType[atom] = 56;
        } else if (symb.equals("Tl")) {
                sigmaAtomType[atom] = 57;
        } else if (symb.equals("Sb")) {
                sigmaAtomType[atom] = 58;
        } else if (symb.equals("Cu")) {
                sigmaAtomType[atom] = 59;
        } else if (symb.equals("Mn")) {
                sigmaAtomType[atom] = 60;
        } else if (symb.equals("Au")) {
                sigmaAtomType[atom] = 61;
        } else if (symb.equals("Cr")) {
                sigmaAtomType[atom] = 62;
        } else if (symb.equals("Pt")) {
                sigmaAtomType[atom] = 63;
        } else { /* atom is other than the previous atoms */
            // Any element not named above falls back to the last type, whose row is shared with
            // the metal types.
            sigmaAtomType[atom] = 64;
        }
    }

    /**
     * Returns the symbol of the identified atom or returns "H" if atom index is set greater than the number of heavy atoms of
     * the molecule.
     */
    public String getSymbol(int i){
        if ( i >= MOLATOMS) return "H";
        return aSymbol[i];
    }

    public double getSigmaCharge(int i){
		if (criticalError) return 0.0;
        return Qsigma[i];
    }

    public double getPiCharge(int i){
		if (criticalError) return 0.0;
        return Qpi[i];
    }

    public double getTotalCharge(int i){
		if (criticalError) return 0.0;
        return Qsum[i];
    }

    /**
     * Electronegativity at the atom's current charge; indices of implicit hydrogens return NaN.
     */
    public double getSigmaOEN(int atomIndex) {
		if (criticalError) return 0.0;
		if (atomIndex < MOLATOMS)
            return getSigmaTypeEleNe(atomIndex)[0];
		else
            return Double.NaN;
    }

    /**
     * Only delocalizable atoms that are not hyperconjugating carbons have a pi value; all others
     * return NaN.
     */
    public double getPiOEN(int atomIndex) {
		if (criticalError) return 0.0;
		if (atomIndex < MOLATOMS && delocAble[atomIndex] == 1
					&& hconj[atomIndex] != 1)
            return getPiTypeEleNe(piAtomType[atomIndex], atomIndex)[0];
		else
            return Double.NaN;
    }

    /*
	 *  It returns the electronegativity of the implicit H atoms
	 *  of the given heavy atom.
	 */
    public double getImplicitHydrogenEON(int heavyAtomIndex){
		// Averages the charges of the atom's implicit hydrogens and evaluates the hydrogen row.
		// Two hydrogens of 0.05 each give rc = 0.05 and 7.17 + 0.312 - 0.0014 = 7.4806.
		double rc = (heavyAtomIndex < MOLATOMS) ? getResultantImplicitHCharge(heavyAtomIndex) : Double.NaN;
		// actHc is set by the getResultantImplicitHCharge call just above; with no implicit
		// hydrogens it is 0 and NaN is returned.
		if (heavyAtomIndex < MOLATOMS && actHc != 0) {
			rc = rc/actHc;
			double r = AOE[0][0] + AOE[0][1] * rc + AOE[0][2] * rc * rc;
			return r;
		} else
            return Double.NaN;
	}


    /**
     * Stores isEWDAtom scores for non-aromatic atoms; aromatic atoms keep 0.
     */
    private void setAliphaticEWDAtoms() {
        EWD = new double[MOLATOMS];
		for (int i = 0; i < MOLATOMS; i ++) {
            if (!isArA(i))
                EWD[i] = isEWDAtom(i);
		}
	}
    /**
     * Adds the electronegativity difference to each heavy neighbour and 0.3 times each neighbour's
     * difference to its other heavy neighbours, then divides by 10 and negates. With values 25, 30
     * and 35 along a chain: (25 - 30) + 0.3 * (30 - 35) = -6.5, giving 0.65.
     */
    private double isEWDAtom(int ai) {
		int pc = atomArray[ai].getAtno();
		int nb;
		int en1 = MolAtom.electronegOf(pc);
		int en2,en3,nnb;
        double ediff = 0.0;
        int j;
        for (int i = 0; i < cHtab[ai].length; i ++) {
			nb = cHtab[ai][i];
			if (nb < MOLATOMS) {
				pc = atomArray[nb].getAtno();
				en2 = MolAtom.electronegOf(pc);
				ediff += en1 - en2 * 1.0;
				for (j = 0; j < cHtab[nb].length; j ++) {
					nnb = cHtab[nb][j];
					if (nnb < MOLATOMS && nnb != ai) {
						pc = atomArray[nnb].getAtno();
						en3 = MolAtom.electronegOf(pc);
						ediff += 0.3 * (en2 - en3);
					}
				}
			}
		}
		ediff /= 10.0;
		return -ediff;
	}

    /**
     * Every heavy atom starts at -1 and becomes 1 when isRightAtom accepts it; that call also sets
     * hconj for hyperconjugating carbons.
     */
    private void setDelocAbleAtoms(){
        delocAble = new int[MOLATOMS];
        for( int i = 0; i < MOLATOMS; i ++){
            delocAble[i] = -1;
            if( isRightAtom(i))
                delocAble[i] = 1;
        }
    }

    /**
     * Marks every atom of a non-aromatic ring that isSemiAromaticRing scores 100 or 200; an atom
     * in several such rings keeps the last ring index in sAraRIndx.
     */
    private void setSemiAraAtoms(){
		semiACount = 0;
        if ( nonAring == null ) return;
		if (nonAring.length == 0) return;
		int rc = nonAring.length;
		int k = 0, r;
		for (int i = 0; i < rc; i ++) {
            r = isSemiAromaticRing(i);
			if (r == 100 || r == 200) {
				semiACount ++;
				for (int j = 0; j < nonAring[i].length; j ++) {
					k = nonAring[i][j];
					sAra[k] = 1;
					sAraRIndx[k] = i;
				}
			}
		}
	}


    public int getSemiAromaticRingCount() {
        return semiACount;
	}

    /**
     * Repeats the isRightAtom rules for N, P and C only; a four-connected carbon with hconj set
     * keeps its previous value, and other elements are not touched.
     */
    private void resetDelocAbleAtoms(){
		for (int atom = 0; atom < MOLATOMS; atom ++) {
            if ( getSymbol(atom).equals("N")){
                if( pg.carboxy[atom] == 1200){
                    delocAble[atom] = 1;
                } else if( cHtab[atom].length != 4){
                    delocAble[atom] = 1;
                } else
                    if ( cHtab[atom].length == 4){
                        if (atomArray[atom].getCharge() == 0){
                            delocAble[atom] = 1;
                        } else {
                            delocAble[atom] = -1;
                        }
                    } else {
                        delocAble[atom] = -1;
                    }
            } else if (getSymbol(atom).equals("P")) {
					delocAble[atom] = 1;
            } else if (getSymbol(atom).equals("C")) {
                    if (cHtab[atom].length != 4) {
                        delocAble[atom] = 1;
                    } else if (hconj[atom] != 1)
                        delocAble[atom] = -1;
            }
        }
    }



    /**
     * Sums Qsum over the atom's implicit hydrogens and counts them in actHc; NaN is returned when
     * the sum is exactly zero, including when the atom has none.
     */
    public double getResultantImplicitHCharge(int heavyAtom){
		double sum = 0.0;
		actHc = 0;
        for (int i = 0; i < cHtab[heavyAtom].length; i ++) {
			int nb = cHtab[heavyAtom][i];
			if(nb >= MOLATOMS){
                sum += Qsum[nb];
				actHc ++;
			}
		}
		if (sum == 0.0)
            return Double.NaN;
		else
			return sum;
	}

    /**
     * chgType 0 sums total, 1 sigma and 2 pi charge over the ring from getLargestAraRingIndex; any
     * other type, or a non-aromatic atom, gives 0.0.
     */
    public double getAromaticSystemCharge(int atomIndex, int chgType) {
		double chg = 0.0;
        if(isArA(atomIndex)){
            int rIndex = getLargestAraRingIndex(atomIndex);
			for(int i = 0; i < aAtoms[rIndex].length; i ++){
				if(chgType == 0){
					chg += Qsum[aAtoms[rIndex][i]];
				} else
					if(chgType == 1) {
				chg += Qsigma[aAtoms[rIndex][i]];
					} else
						if(chgType == 2) {
				chg += Qpi[aAtoms[rIndex][i]];
						}
			}
		}
		return chg;
	}

    /**
     * Same sums as getAromaticSystemCharge, but over the first ring in list order that contains
     * the atom.
     */
    public double getAromaticRingCharge(int atomIndex, int chgType){
		double chg = 0.0;
        if(isArA(atomIndex)){
            int rIndex = findSmallestAraRing(atomIndex);
			for(int i = 0; i < aAtoms[rIndex].length; i ++){
				if(chgType == 0){
					chg += Qsum[aAtoms[rIndex][i]];
				} else
					if(chgType == 1) {
				chg += Qsigma[aAtoms[rIndex][i]];
					} else
						if(chgType == 2) {
				chg += Qpi[aAtoms[rIndex][i]];
						}
			}
		}
        return chg;
    }


    /**
     * Adds the atom's total charge to that of every hydrogen neighbour, whether explicit or
     * implicit, since getSymbol reports implicit indices as "H".
     */
    public double getAccumulatedCharge(int i) {
		if (criticalError) return 0.0;
		double sum = getTotalCharge(i);
		for (int j = 0; j < cHtab[i].length; j ++) {
            if (getSymbol(cHtab[i][j]).equals("H")) {
                    sum += getTotalCharge(cHtab[i][j]);
            }
        }
		return sum;
	}

	/**
	 * Replaces mol without recomputing the critical error flag, rebuilds the ring lists and sets
	 * resetRingsOccured so the next initChargeCalc rebuilds RRPairs.
	 */
	public void resetRings(Molecule m){
        rings = null;
        mol = m;
		getAraAndAliRings();
		resetRingsOccured = true;
    }

	public void resetRings(){
        rings = null;
		getAraAndAliRings();
		resetRingsOccured = true;
    }

	/**
	 * arIndex maps the k-th aromatic atom to its atom index and atIndex maps back; with no
	 * aromatic atoms both keep whatever they held before.
	 */
	private void getAraAndAliRings(){
		aAtoms = getRings().getAromaticRings(); // ring[i][j] array of aromatic atoms
		aRingNumber = aAtoms.length;						// aromatic ring count
		nonAring = getRings().getNonAromaticRings();
		if(getArCount() != 0){
			arIndex = new int[getArCount()];
			atIndex = new int[MOLATOMS];
			int k = 0;
			for(int i = 0; i < MOLATOMS; i ++){
				if(isArA(i)){
					arIndex[k] = i;
					atIndex[i] = k;
					k ++;
				}
			}
		}
	}


    /**
     * Scores a non-aromatic ring by the delocalizable, non-hyperconjugating members it contains,
     * each adding 1 or 2. Returns -1 for a bad index, 0 when a blocking atom is found, 100 or 200
     * for a qualifying ring and the raw score otherwise.
     */
    public int isSemiAromaticRing(int rIndex) {
		if(rIndex == -1) return -1;
		if (nonAring == null) return -1;
		if (nonAring.length > rIndex) {
            int r = 0, d = 0, ra;
			boolean thioKeto = false;
            boolean noSemiAra = false;
			int carbonCount = 0;
			for (int i = 0; i < nonAring[rIndex].length; i ++) {
				ra = nonAring[rIndex][i];
				if (delocAble[ra] == 1 && hconj[ra] != 1) {
					d ++;
					if (pg.groupType[ra] == 18
								|| pg.groupType[ra] == 11)
						thioKeto = true;
					// A type 2 nitrogen adds 2; a type 2 atom adds 1 when it has no polar group
					// code, or has code 1700, 1500, 1600, 2 or 300 without isKetoLikeN.
					switch(sigmaAtomType[ra]) {
						case 2: {
							if (getSymbol(ra).equals("N")) {
								r += 2;
							} else if (pg.carboxy[ra] == -1) {
								r ++;
								carbonCount ++;
							} else if (pg.carboxy[ra] == 1700 || pg.carboxy[ra] == 1500
									   || pg.carboxy[ra] == 1600 || pg.carboxy[ra] == 2
									   || pg.carboxy[ra] == 300) {
                            	if (!isKetoLikeN(ra)) {
									r ++;
									carbonCount ++;
								}
							}
							break;
						}
						case 4: {
							if(pg.carboxy[ra] != 1200)
									r += 2;
							break;
						}
						// Type 5 adds 2 for an anion and 1 otherwise; types 7 and 13 add 2 only
						// for the listed group codes, and type 14 always adds 2.
						case 5: {
							if (atomArray[ra].getCharge() == -1)
								r += 2;
							else
								r ++;
							break;
						}
						case 7: {
							if (pg.carboxy[ra] == 1000 || pg.carboxy[ra] == 1100)
								r += 2;
							else if (pg.carboxy[ra] == 2)
								r += 2;
							else if (pg.carboxy[ra] == 600)
								r += 2;
							break;
						}
						case 13:	{
                            if (pg.carboxy[ra] == 1000 || pg.carboxy[ra] == 1100)
									r += 2;
							else if (pg.carboxy[ra] == 2)
								r += 2;
                            else if (pg.carboxy[ra] == 600)
                                    r += 2;
							else if (pg.carboxy[ra] == 300)
								r += 2;
							break;
						}
						case 14: {
							r += 2;
							break;
						}
						case 18: {
                            if (pg.carboxy[ra] == -1)
                                r++;
							break;
                        }
						case 22: {
                            if (pg.carboxy[ra] == -1) {
							r++;
							}
                            break;
                        }
						case 26: {
                            if (pg.carboxy[ra] == -1) {
							r++;
							}
                            break;
                        }
						// An aromatic type 36 atom adds 2, while a non-aromatic one with property
						// 422 or 3500 makes the whole ring score 0.
						case 36: {
							if (isArA(ra))
								r += 2;
                            else if (pg.groupProperty[ra] == 422
										 || pg.groupProperty[ra] == 3500)
                                noSemiAra = true;
							break;
						}
						default: {
							if (isArA(ra) && getSymbol(ra).equals("Te"))
								r += 2;
							break;
						}
					}
				}
        	}
			if (noSemiAra) return 0;
            // Qualifies only when every ring atom was counted and not all counted atoms were
            // carbons from the carbon cases. A five-membered ring of four plain carbons (1 each)
            // and one type 4 nitrogen (2) gives r = 6, d = 5, carbonCount = 4, so 100.
            if (d == nonAring[rIndex].length && carbonCount != d) {
				// The accepted scores are 6, 10, 14, 18, 22 and 26, each of the form 4n + 2; 200
				// is returned instead of 100 when a group type 18 or 11 atom was seen.
				if (r == 6 || r == 10 || r == 14 || r == 18 || r == 22 || r == 26) {
					if (thioKeto) return 200; else return 100;
				} else return r;
			} else
                return r;
		} else
            return -1;
    }


    /**
     * True when a neighbour of C in the same polar group, and not in a ring, is double-bonded to
     * C; implicit hydrogens are skipped.
     */
    private boolean isKetoLikeN(int C) {
		int gInd = pg.groupIndex[C];
		for (int i = 0; i < cHtab[C].length; i ++) {
			int nb = cHtab[C][i];
            if (nb < MOLATOMS) {
                if (pg.groupIndex[nb] == gInd
						&& !getRings().isInRing()[nb]) {
                    if (getBondType(nb, C) == 2) {
						return true;
					}
				}
			}
		}
		return false;
	}


    public int getARingNum(){ // length of aAtoms
        return aRingNumber;
    }

    /**
     * Returns 1.23 when any non-aromatic ring of four or five atoms contains the atom, and 0.0
     * otherwise.
     */
    public double getSpecNonARingIncrement(int atomIndex){
        for ( int i = 0; i < nonAring.length; i ++){
            for ( int j = 0; j < nonAring[i].length; j ++){
                int ra = nonAring[i][j];
                if ( ra == atomIndex){
                    if ( nonAring[i].length == 5) return 1.23;
                    else
                    if ( nonAring[i].length == 4) return 1.23;
                }
            }
        }
        return 0.0;
    }

	/**
	 * Smallest non-aromatic ring containing the atom other than ring rIndx; among rings of equal
	 * size the first listed wins, and -1 means none.
	 */
	protected int getSmallestExclusiveRingIndex(int atomIndex, int rIndx){
        int size = 1000; int rInd = -1;
        for( int i = 0; i < nonAring.length; i ++){
            for ( int j = 0; j < nonAring[i].length; j ++){
                int ra = nonAring[i][j];
                if( ra == atomIndex){
					if (nonAring[i].length < size && rIndx != i) {
						size = nonAring[i].length;
                    	rInd = i;
					}
				}
			}
        }
		return rInd;
	}


    protected int getSmallestRingIndex(int atomIndex) {
        return getNonARingIndex(atomIndex);
    }

    protected int getNonARingIndex(int atomIndex){ // index of smallest ring
        int size = 1000; int rInd = -1;
        // multiRing counts how often a strictly smaller ring was found, not how many rings contain
        // the atom: sizes 6 then 5 give 2, sizes 5 then 6 give 1.
        multiRing = 0;
        for( int i = 0; i < nonAring.length; i ++){
            for ( int j = 0; j < nonAring[i].length; j ++){
                int ra = nonAring[i][j];
                if( ra == atomIndex){
                    if( nonAring[i].length < size){
                        size = nonAring[i].length;
                        rInd = i;                     // index of smallest ring
                        multiRing ++;
                    }
                }
            }
        }
        return rInd;
    }

    public int getAllNonAringIndex(int atomIndex){ // number of rings of size at most 6 containing the atom
        int size;
        int ringCount = 0;
        for( int i = 0; i < nonAring.length; i ++){
            for ( int j = 0; j < nonAring[i].length; j ++){
                int ra = nonAring[i][j];
                size = nonAring[i].length;
                if( ra == atomIndex && size <= 6){
                    ringCount ++;
                }


            }
        }
        return ringCount;
    }

    /**
     * All charge arrays are reallocated and zeroed on every run, so each calculation starts from
     * zero charge.
     */
    protected void initArrays(){
        accumCharge = new double[MOLATOMS+IMPLICITH];
        Qsigma = new double[MOLATOMS+IMPLICITH];
        Qpi = new double[MOLATOMS+IMPLICITH];
        Qsum = new double[MOLATOMS+IMPLICITH];
		initMolArrays();
    }

    private void initMolArrays(){
        atomArray = mol.getAtomArray();
        cHtab = MoleculeGraphUtil.createCHTable( mol);
    }

	/**
	 * In pKa mode setInitialCharge uses carbonDispersion for carbons and leaves aromatic N and P
	 * charges in place, and base information is kept between runs.
	 */
	public void setChargeCalcType(boolean pKaCalc) {
        this.pKaCalc = pKaCalc;
	}

	protected void allowHMOHypConj(boolean alloHc){
		allowHypConj = alloHc;
	}

	/**
	 * Set-up for island searches without a charge calculation; cHtab must exist before
	 * setCarboxylGroup and setDelocAbleAtoms, which read connections and group codes.
	 */
	public void initHMOCalc(){
        MOLATOMS = mol.getAtomCount();
		IMPLICITH = mol.getImplicitHcount();
		hconj = new int[MOLATOMS];
        aSymbol = new String[MOLATOMS];
		setProtonCount();
        getAraAndAliRings();
		initMolArrays();					/* sets the cHtab */
        setCarboxylGroup();
		setDelocAbleAtoms(); 		/* sets the delocAble array */
		addBrI();
		// Without hyperconjugation, atoms outside the allowed element list are set to 0; with it,
		// every +1 atom is made delocalizable instead.
		if (!allowHypConj) {
			for (int i = 0; i < MOLATOMS; i ++)
				if (!isAllowedElement(i)) delocAble[i] = 0;
		} else
			addAminCations();
    }


	/**
	 * Accepts atomic numbers 5, 6, 7, 8, 9, 14, 15, 16 and 17, that is B, C, N, O, F, Si, P, S and
	 * Cl.
	 */
	private boolean isAllowedElement(int ai) {
		MolAtom a = mol.getAtom(ai);
		int pc = a.getAtno();
		if (pc == 6 || pc == 7 || pc == 8 || pc == 16)
			return true;
		else if (pc == 9 || pc == 17)
			return true;
		else if (pc == 5 || pc == 15 || pc == 14)
			return true;
		else
			return false;
	}

    /**
     * True for a four-connected carbon with at least one aromatic heavy neighbour and no aromatic
     * anion among its neighbours.
     */
    private boolean isSuperConjugate(int atom){
        String symbol = getSymbol(atom);
		boolean found = false;
		if(symbol.equals("C") & cHtab[atom].length == 4){
            for(int i = 0; i < 4; i ++){
                int nb = cHtab[atom][i];
				if(nb < MOLATOMS){
					if(isArA(nb)){
						if (atomArray[nb].getCharge() < 0)
							return false;
						found = true;
					}
				}
			}
		}
		return found;
    }


	private void addBrI(){
		for(int i = 0; i < MOLATOMS; i ++){
			if(getSymbol(i).equals("I") || getSymbol(i).equals("Br"))
				delocAble[i] = 1;
		}
	}


	/**
	 * Marks every atom with formal charge +1 as delocalizable, whatever its element.
	 */
	private void addAminCations(){
		int charge = 0;
        for( int i = 0; i < MOLATOMS; i ++){
			charge = atomArray[i].getCharge();
			if(charge == 1)
                delocAble[i] = 1;
        }
    }

	/**
	 * Temporarily makes carbons next to aromatic rings delocalizable, searches the whole connected
	 * island from startAtom, then removes the hyperconjugation marks of island members. sAtoms and
	 * sphSize keep the island for calcHMO.
	 */
	public void calcHMODelocIsland(int startAtom){
        extendWithHyperCon();
		calcExtendedDelocPath(startAtom, MOLATOMS);
            delFalseHyperC();
	} // calcHMODelocIsland

	private void delFalseHyperC(){
		int a;
		for (int i = 0; i < sphSize; i ++){
			a = sAtoms[i];
			if(hyperC[a] == 1) {
				delocAble[a] = 0;
				hyperC[a] = 0;
			}
		}
	}

    /**
     * Spreads one atom's formal charge over its island in proportion to its weight in the occupied
     * Hückel orbitals; an island of one atom keeps the whole charge.
     */
    private void calcHMO(int atom){
		int a,ind;
		int charge = atomArray[atom].getCharge();
		double[] hmoCharge = new double[MOLATOMS];
		int k = 0;
        calcHMODelocIsland(atom);
		if (maxDelocLength > 1) {
			Molecule mm = mol.cloneMoleculeWithDocument();
			HMO hmo = new HMO(mm);
			hmo.setHMOCalcType(false);
			hmo.setHMOVariables(MOLATOMS,mm,sAtoms,maxDelocLength,hyperC,pg.carboxy);
			hmo.calcHMO(mm);
			hmoCharge = hmo.getTotalCharge();
            if (hmoCharge != null) {
                double[][] eig = new double[maxDelocLength+1][maxDelocLength+1];
			eig = hmo.getEigenVector();
			int homo = 0;
			// homo becomes one less than the last orbital index whose orbType is 1, and orbitals 0
			// to homo are summed as occupied.
			for ( int j = 0; j < maxDelocLength+1; j ++)
					if (hmo.orbType[j] == 1)
					homo = j-1;
			k = 0;
			ccsum = 0;
			cc = new double[maxDelocLength+1];
			for (int i = 0; i < sphSize; i ++) {
                a = sAtoms[i];
					// hmo.map is read as 1-based, so one is subtracted to get the eigenvector row.
					ind = hmo.map[a]-1;
                    for (int j = 0; j <= homo; j ++) {
						cc[k] += eig[ind][j]*eig[ind][j];
					}
					ccsum += cc[k];
					k ++;
			}
			k = 0;
			for (int i = 0; i < sphSize; i ++) {
                a = sAtoms[i];
					// Three atoms with weights 0.5, 0.25 and 0.25 and charge +1 receive 0.5, 0.25
					// and 0.25.
					spsChg[a] += (charge*cc[k])/ccsum;
				k ++;
			}
			}
		} else {
			spsChg[atom] += charge;
		}
	} // calcHMO

    public void setInitialCharge(){
		int charge;
        // spsChg is cleared first because this method runs twice per calculation and each run must
        // rebuild the shares.
        for(int i = 0; i < MOLATOMS; i ++ ) spsChg[i] = 0.0;
		for(int i = 0 ; i < MOLATOMS; i ++){
			charge = atomArray[i].getCharge();
			if(charge != 0){
				// Non-aromatic charged O and S: anions next to a vinyl-like system go through
				// setVinilCharge, others through chargeDispersion over three bonds; cations always
				// use chargeDispersion; aromatic ones keep their charge.
				if(getSymbol(i).equals("O") || getSymbol(i).equals("S")){
                    if(!isArA(i)) {
						if(charge < 0) {
							if ( isVinilLike(i) ) {
								if (!setVinilCharge( i, 4)) {
									spsChg[i] += charge;
								}
							} else {
								try {
                                    // An anion whose first connection is semi-aromatic keeps its
                                    // charge; an index error from an implicit-hydrogen or absent
                                    // first neighbour also leaves the whole charge on the atom.
                                    if (sAra[cHtab[i][0]] != 1) {
										chargeDispersion(i,charge, 3);
                                    } else {
									spsChg[i] += charge;
                                    }
								} catch (ArrayIndexOutOfBoundsException ex) {
									spsChg[i] += charge;
                            }
							}
                        } else if(charge > 0){
							chargeDispersion(i, charge, 3);
						}
                    } else {
						spsChg[i] += charge;
					}
				} else if(getSymbol(i).equals("C")){
					// In pKa mode every carbon except an aromatic anion uses the electronegativity
					// split; otherwise the HMO split runs and delocAble is rebuilt because the
					// island search altered it.
					if (pKaCalc && (!isArA(i) || !(charge < 0))) {
						carbonDispersion(i,charge);
					} else {
						calcHMO(i);
						resetDelocableAtoms();
					}
                } else if(getSymbol(i).equals("N") || getSymbol(i).equals("P")){
                    // Aromatic N or P spreads its charge over its ring only outside pKa mode;
                    // non-aromatic cations share with nearby nitrogens, and anions other than
                    // group types 11 and 12 spread over two bonds.
                    if(isArA(i)){
						if (!pKaCalc) {
							heteroDispersion(i,charge);
						} else {
							spsChg[i] += charge;
						}
                    } else {
						if(charge > 0) {
							setAzaCorrection(i,charge);
                        } else { // negative charge
                            if (pg.groupType[i] == 11
										|| pg.groupType[i] == 12) {
                                        spsChg[i] += charge;
                            } else {
								chargeDispersion(i,charge, 2);
						    }
						}
					}
                } else {
						// Other elements keep their charge clamped to the range -1 to +1;
						// setComplexCharge adds any excess later.
						if(charge > 1)
							charge = 1;
						else if(charge < -1)
							charge = -1;
						spsChg[i] += charge;
				}
			}
		}// for
        // Shares are added to Qsigma, so the second call per calculation stacks them on top of the
        // sigma transfer result.
        for(int i = 0; i < MOLATOMS; i ++){
			Qsigma[i] += spsChg[i];
			setTotalCharge(i);
        }
    } // setInitialCharge

    /**
     * True when a heavy neighbour is aromatic, or is a carbon with a carbon or nitrogen neighbour
     * joined to it by a double bond.
     */
    private boolean isVinilLike(int atom){
        int nnb;
        int nb;
        for ( int k = 0; k < cHtab[atom].length; k ++ ){
            nb = cHtab[atom][k];
            if (nb < MOLATOMS ) {
                if (isArA(nb))
                    return true;
                if (getSymbol(nb).equals("C")) {
					nnb = 0;
					for (int i = 0; i < cHtab[nb].length; i ++) {
                        nnb = cHtab[nb][i];
                        if ((getSymbol(nnb).equals("C") || getSymbol(nnb).equals("N"))
									&& getBondType(nnb, nb) == 2)
                                return true;
                    } 
				}
			}
		}
        return false;
    }



    /**
     * The charge is split evenly between the atom and each N or P neighbour that isWithDrawed
     * rejects. With two such neighbours j = 3 and every atom gets charge / 3; with none the atom
     * keeps it all.
     */
    private void setAzaCorrection(int atom, double charge){
        int    j = 1;
		int nb;
        for (int i = 0; i < cHtab[atom].length; i ++) {
            nb = cHtab[atom][i];
            if ((getSymbol(nb).equals("N") || getSymbol(nb).equals("P")) && !isWithDrawed(nb))
                j ++;
        }

		if (j != 1) {
			for (int i = 0; i < cHtab[atom].length; i ++) {
				nb = cHtab[atom][i];
				if ((getSymbol(nb).equals("N") || getSymbol(nb).equals("P")) && !isWithDrawed(nb))
					spsChg[nb] += charge/(j*1.0);
			}
		}
		spsChg[atom] += charge/(j*1.0);
    }


	/**
	 * True when the atom itself or any heavy neighbour has a polar group code other than -1.
	 */
	private boolean isWithDrawed(int a){
		boolean withDrawed = false;
		if (pg.carboxy[a] != -1) return true;
        for (int i = 0; i < cHtab[a].length; i ++) {
			int nb = cHtab[a][i];
            if (nb < MOLATOMS && pg.carboxy[nb] != -1) {
                withDrawed = true;

            }
        }
        return withDrawed;
	}

    /**
     * A carbanion shares its charge, weighted by sigma electronegativity, with each neighbour
     * whose group code is 100 or 1300 and that neighbour's other neighbours. Weights 8, 10, 12 and
     * 12 give the carbon -8 / 42, about -0.19, for a charge of -1.
     */
    private void carbonDispersion(int carbon, double charge){
        double[] a = {0, 0};
		if (charge < 0 ) {
            double sum = 0.0;
            double[] elene = new double[MOLATOMS];
			a = getSigmaTypeEleNe(carbon);
			elene[carbon] = a[0];
			sum += elene[carbon];
			for (int i = 0; i < cHtab[carbon].length; i ++) {
                int nb1 = cHtab[carbon][i];
                if (nb1 < MOLATOMS) {
                    int type = pg.carboxy[nb1];
                    if (type == 100 || type == 1300) {
                    	for (int j = 0; j < cHtab[nb1].length; j ++) {
                        	int nb2 = cHtab[nb1][j];
                        	if (nb2 != carbon) {
								a = getSigmaTypeEleNe(nb2);
                            	elene[nb2] = a[0];
                            	sum += elene[nb2];
							}
						}
						a = getSigmaTypeEleNe(nb1);
						elene[nb1] = a[0];
						sum += elene[nb1];
					}
				}
			}
			for (int i = 0; i < MOLATOMS; i ++)
				if (elene[i] != 0)
					spsChg[i] += charge*elene[i]/sum;
		} else
			spsChg[carbon] += charge;
	}


    /**
     * Spreads a total of -1 over the resonance island around the atom, weighted by sigma
     * electronegativity. Returns false, placing nothing, for sulfur or when the island holds an
     * ungrouped nitrogen or an atom with group code 200 or 500.
     */
    private boolean setVinilCharge(int atom, int deep) {
        getResonanceIsland(atom,deep);
        double[] a = {0, 0};
        double sum = 0.0;
        double[] elene = new double[MOLATOMS];
        int i = 0, n;
        if(getSymbol(atom).equals("S"))
            return false;
        for ( ; i < sphSize; i ++){
            n = sAtoms[i];
            if (getSymbol(n).equals("N") && pg.carboxy[n] == -1)
                return false;
            if (pg.carboxy[n] == 200 || pg.carboxy[n] == 500)
                return false;
            a = getSigmaTypeEleNe( n);
            elene[n] = a[0];
            sum += elene[n];
        }
        for ( i = 0; i < sphSize; i ++){
            n = sAtoms[i];
            spsChg[n] += -1.0*elene[n]/sum;
        }
        return true;
    }


    /**
     * Anions share in proportion to electronegativity and cations in inverse proportion. For +1
     * over atoms of electronegativity 8 and 12: sum = 20, S = 2.5 + 1.667, shares 0.6 and 0.4; for
     * -1 the shares are -0.4 and -0.6. An empty island places nothing.
     */
    private void chargeDispersion(int atom,double charge, int deep){
        if ( isEquivalent(atom))
            getCarboxyDelIsland(atom);
        else
            getDelocalizationIsland(atom,deep);
        double[] a = {0, 0};
        double sum = 0.0, S = 0.0;
        double[] elene = new double[MOLATOMS];
        int i = 0, n;
        for  (i = 0; i < sphSize; i ++) {
            n = sAtoms[i];

            a = getSigmaTypeEleNe(n);
            elene[n] = a[0];
            sum += elene[n];
        }
        if(charge < 0) {
            for ( i = 0; i < sphSize; i ++) {
                n = sAtoms[i];
                spsChg[n] += charge*elene[n]/sum;
            }
        } else if (charge > 0) {
            for ( i = 0; i < sphSize; i ++) {
                n = sAtoms[i];
                S += sum/elene[n];
            }
            for ( i = 0; i < sphSize; i ++) {
                n = sAtoms[i];
                spsChg[n] += (charge*sum)/(S*elene[n]);
            }
        }
    }

    /**
     * True for a carboxyl-type atom with a -1 atom among its neighbours' neighbours; that set
     * includes the atom itself.
     */
    private boolean isEquivalent(int ai){
        if ( isCarboxyl( ai)){
            int nb,nnb;
            for ( int i = 0; i < cHtab[ai].length; i ++){
                nb = cHtab[ai][i];
                if ( nb < MOLATOMS) {
                    for ( int j = 0; j < cHtab[nb].length; j ++){
                        nnb = cHtab[nb][j];
                        if ( nnb < MOLATOMS) {
                            if ( atomArray[nnb].getCharge() == -1)
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Group codes 300, 600 and 700 qualify directly; codes 100 and 1300 qualify only with group
     * property 1880.
     */
    private boolean isCarboxyl( int ai){
        boolean t = false;
        if ( pg.carboxy[ai] == 300) t = true; else
            if ( pg.carboxy[ai] == 600) t = true; else
                if ( pg.carboxy[ai] == 700) t = true; else
                    if ( pg.carboxy[ai] == 100) {
                        if ( pg.groupProperty[ai] == 1880) t = true;
                    } else
                    if ( pg.carboxy[ai] == 1300 && pg.groupProperty[ai] == 1880) t = true;
        return t;
    }

    private boolean isYlideNO2(int ai){
        if ( (pg.carboxy[ai] == 100 || pg.carboxy[ai] == 1300) && pg.groupProperty[ai] == 1880)
            return true;
        else return false;
    }

    /**
     * Island of the atom, its first neighbour and that neighbour's other oxygens that are anions,
     * neutral and singly connected, or have group code 300. The array length, one more than the
     * neighbour's connection count, bounds the members.
     */
    private void getCarboxyDelIsland(int oh){
        int        nnb,nb;
        double ch;
        nb = cHtab[oh][0];
        int        L = cHtab[nb].length + 1;
        sAtoms = new int[L];
        sphSize = 0;
        sAtoms[sphSize] = oh;       //-OH
        sphSize ++;
        sAtoms[sphSize] = nb;
        sphSize ++;
        for ( int i = 0; i < cHtab[nb].length; i ++){
            nnb = cHtab[nb][i];
            if ( nnb < MOLATOMS && nnb != oh) {
                if ( getSymbol(nnb).equals("O") ){
                    ch = atomArray[nnb].getCharge();
                    if ( ch == -1.0) {
                        sAtoms[sphSize] = nnb;
                        sphSize ++;
                    } else if ( isKeto( nnb, ch)) {
                        sAtoms[sphSize] = nnb;
                        sphSize ++;
                    } else if ( pg.carboxy[nnb] == 300) {
                        sAtoms[sphSize] = nnb;
                        sphSize ++;
                    }
                }
            }
        }
    }

    private boolean isKeto( int o, double ch){
        if ( ch == 0.0 && cHtab[o].length == 1) return true; else
            return false;
    }


    /**
     * hyperC is reallocated each time, so only marks from this call remain.
     */
    public void extendWithHyperCon(){
        hyperC = new int[MOLATOMS];
        for ( int i = 0; i < MOLATOMS; i ++) {
            if( isSuperConjugate(i)){
                delocAble[i] = 1;
                hyperC[i] = 1;
            }
        }
    }


    /**
     * Breadth-first search from a delocalizable start over delocalizable, non-aromatic atoms
     * without group code 1400, up to maxDistance bonds. delocIsland holds each member's distance,
     * and a non-delocalizable start gives an empty island.
     */
    protected void getDelocalizationIsland(int atom, int maxDistance){
        int sphereAtom,actAtom = atom;
        delocIsland = new int[MOLATOMS];
        sAtoms = new int[MOLATOMS];
        for ( int i = 0; i < MOLATOMS; i ++) sAtoms[i] = -1;
        int distance = 1;
        boolean  sChange = true;
        int i = 0;
        sphSize = 0;

        if(delocAble[atom] == 1) {
            sAtoms[sphSize] = atom;
            sphSize ++;
        } else {
            sChange = false;
            }
        while(distance < maxDistance +1 & sChange){
            sChange = false;
            if(actAtom != -1){
                for (int j = 0, length = cHtab[actAtom].length; j < length; j ++){
                    sphereAtom = cHtab[actAtom][j];
                    if(sphereAtom < MOLATOMS && delocIsland[sphereAtom] == 0 & sphereAtom != atom
                            && delocAble[sphereAtom] == 1 && !isArA(sphereAtom) &&
                            pg.carboxy[sphereAtom] != 1400) {
						delocIsland[sphereAtom] = distance;
						sAtoms[sphSize] = sphereAtom;
						sphSize ++;
                    }
                }
            }
            // The queue is walked from index 0, so the start atom is taken again once; its
            // neighbours are already marked, so nothing is added twice.
            if(sAtoms[i] != -1){
				actAtom = sAtoms[i];
				distance = delocIsland[actAtom] + 1;
				sChange = true;
            } else {
				sChange = false;
            }
			i ++;
			if (i == MOLATOMS) sChange = false;
        }
		delocIsland[atom] = 0;
		} // getDelocalizationIsland

	protected int getSphereSize(){
		return sphSize;
	}


    /**
     * Like getDelocalizationIsland, but beyond the first shell an atom joins only if it has group
     * code 2, 300, 100 or 1300, or if its bond to the current atom differs in type from the
     * current atom's bond to its parent and it is not bonded only by single bonds.
     */
    protected void getResonanceIsland(int atom, int maxDistance) {
        int        sphereAtom, actAtom = atom;
        delocIsland = new int[MOLATOMS];
        sAtoms = new int[MOLATOMS];
        int[]             par = new int[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++) {
            sAtoms[i] = -1;
        }
        int             distance = 1;
        boolean             sChange = true;
        int       i = 0;
        int     parentAtom = -1;
        sphSize = 0;
        if (delocAble[atom] == 1) {
            sAtoms[sphSize] = atom;
            sphSize ++;
        } else {
            sChange = false;
        }
        while (distance < maxDistance + 1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                int        length = cHtab[actAtom].length;
                for (int j = 0; j < length; j++) {
                    sphereAtom = cHtab[actAtom][j];
                    if (sphereAtom < MOLATOMS &&
							delocIsland[sphereAtom] == 0 & sphereAtom != atom
                            && delocAble[sphereAtom] == 1
                            && !isArA(sphereAtom)) {
                        if (parentAtom == -1) {
                            delocIsland[sphereAtom] = distance;
                            sAtoms[sphSize] = sphereAtom;
                            par[sphereAtom] = actAtom;
                            sphSize++;
                        } else {
                            boolean       cond = false;
                            // For O-C=C: from C1, reached from O by a single bond, C2 joins
                            // through its double bond because the types differ (1 and 2).
                            int bParent = getBondType(parentAtom, actAtom);
                            int bChild = getBondType(sphereAtom, actAtom);
                            boolean singleBonded = isSingleBonded( sphereAtom);
                            if (
                                    pg.carboxy[sphereAtom] == 2
                                            || pg.carboxy[sphereAtom] == 300
                                            || pg.carboxy[sphereAtom] == 100
                                            || pg.carboxy[sphereAtom] == 1300) {
                                cond = true;

                            } else
								if (bParent != bChild && ! singleBonded) {
                                     cond = true;
								}
                            if (cond) {
                                delocIsland[sphereAtom] = distance;
                                sAtoms[sphSize] = sphereAtom;
                                par[sphereAtom] = actAtom;
                                sphSize++;
                            }
                        }
                    }
                }
            }
            if (i + 1 == MOLATOMS) {
                sChange = false;
            } else if (sAtoms[i + 1] != -1) {
                actAtom = sAtoms[i + 1];
                parentAtom = par[actAtom];
                distance = delocIsland[actAtom] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i ++;
            if (i == MOLATOMS) {
                sChange = false;
            }
        }
        delocIsland[atom] = 0;
        // maxDelocLength includes the start atom.
        maxDelocLength = sphSize;
    } // getResonanceIsland

    /**
     * True when every heavy-atom bond is single; bonds to implicit hydrogens are ignored.
     */
    protected boolean isSingleBonded( int a){
        int nb, bt;
        for( int i = 0; i < cHtab[a].length; i ++){
            nb = cHtab[a][i];
            if ( nb < MOLATOMS) {
                bt = getBondType( a, nb);
                if( bt != 1) return false;
            }
        }
        return true;
    }

	public void calcExtendedDelocPath(int atom, int maxDistance) {
        int        sphereAtom,actAtom = atom;
        boolean bb = true, vv;
        // When hyperconjugation is off and hyperC exists, every marked carbon met by the search is
        // dropped from delocAble and unmarked instead of joining the island.
        if ( !allowHypConj) {
            if ( hyperC == null) bb = true; else bb = false;
        }
        delocIsland = new int[MOLATOMS];
        sAtoms = new int[MOLATOMS];
        for ( int i = 0; i < MOLATOMS; i ++) sAtoms[i] = -1;
        int distance = 1;
        boolean  sChange = true;
        int i = 0;
    	maxDelocLength = 0;
    	sphSize = 0;
        // Unlike getDelocalizationIsland this search also crosses aromatic atoms and has no
        // group-code limit; a non-delocalizable start leaves maxDelocLength at 0.
        if(delocAble[atom] == 1) {
			sAtoms[sphSize] = atom;
			sphSize ++;
		} else {
			sChange = false;
		}

        while(distance < maxDistance +1 & sChange){
            sChange = false;
            if(actAtom != -1){
				for (int j = 0, length = cHtab[actAtom].length; j < length; j ++){
                    sphereAtom = cHtab[actAtom][j];
					if(sphereAtom < MOLATOMS && delocIsland[sphereAtom] == 0 & sphereAtom != atom) {
						vv = true;
						if (!bb && hyperC[sphereAtom] == 1) {
							vv = false;
							delocAble[sphereAtom] = 0;
							hyperC[sphereAtom] = 0;
						}
						if(delocAble[sphereAtom] == 1 && vv){
							delocIsland[sphereAtom] = distance;
							sAtoms[sphSize] = sphereAtom;
							sphSize ++;
						}
                    }
                }
            }
            if(sAtoms[i] != -1){
				actAtom = sAtoms[i];
				distance = delocIsland[actAtom] + 1;
				sChange = true;
            } else {
				sChange = false;
            }
			i ++;
			if (i == MOLATOMS) sChange = false;
        }
		if (sphSize != 0) {
			delocIsland[atom] = 0;
			maxDelocLength = sphSize;
		}
		} // calcExtendedDelocPath




	/**
	 * Walks up to deep bonds from the carbon through non-delocalizable atoms only, skipping
	 * directions that begin at an aromatic neighbour. Returns true at the first delocalizable atom
	 * that isHyperConjBreaker accepts.
	 */
	private boolean isHyperConjugationBreaked(int atom, int deep){
        int sphereAtom, actAtom = atom;
		delocIsland = new int[MOLATOMS];
        sAtoms = new int[MOLATOMS];
        for ( int i = 0; i < MOLATOMS; i ++) sAtoms[i] = -1;
        int distance = 1;
        boolean  sChange = true, direction = false;
        int i = 0;
		sphSize = 0;
        if(delocAble[atom] == 1) {
            sAtoms[sphSize] = atom;
            sphSize ++;
        } else {
            sChange = false;
        }
        while(distance < deep +1 & sChange){
            sChange = false;
            if(actAtom != -1){
                for (int j = 0, length = cHtab[actAtom].length; j < length; j ++){
                    sphereAtom = cHtab[actAtom][j];
					if(sphereAtom < MOLATOMS){
                        // The direction flag is set per first-shell neighbour; after the first
                        // step it is forced true, so only the first bond is filtered.
                        if(actAtom == atom){
							if(!isArA(sphereAtom))
								direction = true;
							else
								direction = false;
                        }
						if(direction && delocIsland[sphereAtom] == 0 && sphereAtom != atom) {
                            if(delocAble[sphereAtom] == -1) {
								delocIsland[sphereAtom] = distance;
								sAtoms[sphSize] = sphereAtom;
								sphSize ++;
                            } else {
								if ( isHyperConjBreaker(sphereAtom))
									return true;
							}
                        }
                    }
                }
            }
            if(sAtoms[i] != -1){
				actAtom = sAtoms[i];
				distance = delocIsland[actAtom] + 1;
				sChange = true;
				direction = true;
            } else {
				sChange = false;
            }
			i ++;
			if (i == MOLATOMS) sChange = false;
        }
		delocIsland[atom] = 0;
		return false;
    } // isHyperConjugationBreaked




    /**
     * Accepts group codes 1, 2, 100, 200, 300, 400, 500, 600, 700, 800, 1200 and 1300.
     */
    private boolean isHyperConjBreaker(int atom){
		int t = pg.carboxy[atom];
        switch(t) {
		case 1 : 	return true;
		case 2 : 	return true;
		case 100 : 	return true;
		case 200 : 	return true;

		case 300 : 	return true;
		case 400 : 	return true;
		case 500 : 	return true;
		case 600 : 	return true;
		case 700 : 	return true;

		case 800 : 	return true;
		case 1200 : return true;
		case 1300 : return true;
		default	: 	return false;
		}
    }//isHyperConjBreaker()



	/**
	 * Walks up to deep bonds away from aromatic neighbours, marking in v the atoms reachable from
	 * the start through atoms that are not -1 in delocAble. True when such a marked atom at two or
	 * more bonds is a breaker group; sAtoms and delocIsland stay for the decrease setters.
	 */
	private boolean isVinilAliphaticIsland(int atom, int deep) {
        int sphereAtom, actAtom = atom;
		sphSize = 0;
		delocIsland = new int[MOLATOMS];
        sAtoms = new int[MOLATOMS];
		int[] v = new int[MOLATOMS];
        for ( int i = 0; i < MOLATOMS; i ++) {sAtoms[i] = -1; v[i] = -1;}
        int distance = 1;
        boolean  sChange = true, direction = false;
        int i = 0;
		boolean vinilPathBreaked = false;
		if (delocAble[atom] != -1) {
			v[actAtom] = 1;
		}
        while(distance < deep +1 & sChange){
            sChange = false;
            if(actAtom != -1){
                for (int j = 0, length = cHtab[actAtom].length; j < length; j ++){
                    sphereAtom = cHtab[actAtom][j];
					if(sphereAtom < MOLATOMS){
						if(actAtom == atom){
							if(!isArA(sphereAtom))
								direction = true;
							else
								direction = false;
                        }
						if(direction && delocIsland[sphereAtom] == 0 && sphereAtom != atom) {
							delocIsland[sphereAtom] = distance;
							sAtoms[sphSize] = sphereAtom;
							sphSize ++;
							if( delocAble[sphereAtom] != -1) {
								if( v[actAtom] == 1) {
									v[sphereAtom] = 1;
									if ( distance > 1 && isVinilBrakerGroup(sphereAtom))
										vinilPathBreaked = true;
								}
                            }
                        }
                    }
                }
            }
            if(sAtoms[i] != -1){
				actAtom = sAtoms[i];
				distance = delocIsland[actAtom] + 1;
				sChange = true;
				direction = true;
            } else {
				sChange = false;
            }
			i ++;
        }
        delocIsland[atom] = 0;
		return vinilPathBreaked;
    } //isVinilAliphaticIsland()



    /**
     * Same code list as isHyperConjBreaker.
     */
    private boolean isVinilBrakerGroup(int atom){
		int t = pg.carboxy[atom];
        switch(t) {
		case 1 : 	return true;
		case 2 : 	return true;
		case 100 : 	return true;
		case 200 : 	return true;
		case 300 : 	return true;
		case 400 : 	return true;
		case 500 : 	return true;
		case 600 : 	return true;
		case 700 : 	return true;
		case 800 : 	return true;
		case 1200 : return true;
		case 1300 : return true;
		default	: 	return false;
		}
    }


    /**
     * Breadth-first search along aromatic bonds (type 4) from the atom, storing at most seven
     * atoms per distance in araDist. The local sphSize shadows the field, so the field is left
     * alone.
     */
    private void getAtomDistances(int atom, int MAXSPHERE){
        int sphSize = 0, actAtom = atom, sphereAtom = 0;
        int[] dist = new int[MOLATOMS];
        int[] used = new int[MOLATOMS];
        int distance;
        int[] sphere = new int[MOLATOMS];
        boolean  sChange = true;
        int i = 0, maxNb = 7 , k;
        for (int a = 0; a < MOLATOMS; a ++) sphere[a] = -1;
        for (int a = 0; a < 8; a ++) {
            araDist[a][0] = -1;
            araDist[a][1] = -1;
            araDist[a][2] = -1;
            araDist[a][3] = -1;
            araDist[a][4] = -1;
            araDist[a][5] = -1;
            araDist[a][6] = -1;
        }
        distance = 1;
        k = 0;
        while(distance < MAXSPHERE+1 & sChange){
            sChange = false;
            if(actAtom != -1){
                for (int b = 0, length = cHtab[actAtom].length; b < length; b ++){
                    sphereAtom = cHtab[actAtom][b];
                    if(sphereAtom < MOLATOMS && getBondType(actAtom, sphereAtom) == 4 &&
                            used[sphereAtom] != 1 && sphereAtom != atom && k < maxNb){
						dist[sphereAtom] = distance;
                        used[sphereAtom] = 1;
                        araDist[distance][k] = sphereAtom;
                        sphere[sphSize] = sphereAtom;
                        sphSize ++;
                        k ++;
                    }
                }
            }
            if(sphere[i] != -1){
				actAtom = sphere[i];
				distance = dist[actAtom] + 1;
                // k moves to the first free slot of the row for the next distance, and the search
                // stops once that row is full.
                for (k = 0; k < maxNb && araDist[distance][k] != -1; k ++);
				if(k < maxNb) {
					sChange = true;
				} else
					sChange = false;
            } else
                sChange = false;
			i ++;
		}
    } // getAtomDistances



    /**
     * Scans rings from the last listed to the first and returns the first that contains the atom,
     * or -1.
     */
    protected int getLargestAraRingIndex(int atom) {
        int rIndex = -1;
        int j = 0;
        int i = aRingNumber - 1;
        boolean find = false;
        for ( ; i  > -1 && !find; i --) {
            for ( j = 0; j < aAtoms[i].length && !find; j ++) {
                if ( aAtoms[i][j] == atom) {
                    rIndex = i;
                    find = true;
                }
            }
        }
        return rIndex;
    }

    public int[] findLargestAraRingInfo(int atom) {
        boolean notFind = true;
        int     i = 0;
        int[] ringInfo = {-1, -1, -1, -1, -1}; /* aromatic ring index, heteroatom flag, nitrogen count,
                                                  last nitrogen atom index, count of heteroatoms*/

        ringInfo[0] = getLargestAraRingIndex(atom);
		ringInfo = getRInfo(ringInfo);
        return ringInfo;
    }

    /**
     * Uses the first listed aromatic ring containing the atom and fills the remaining fields
     * through getRInfo.
     */
    public int[] findLargestRing(int atom) {
        boolean     notFind = true;
        int         i = 0, j = 0;
        int[] ringInfo = {-1, -1, -1, -1, -1}; /* aromatic ring index, heteroatom flag,
												   nitrogen count, last nitrogen atom index,
												   count of heteroatoms*/
        for (i = 0; notFind && i < aRingNumber; i++) {
            for (j = 0; j < aAtoms[i].length; j++) {
                if (aAtoms[i][j] == atom) {
                    notFind = false;
                    ringInfo[0] = i;
            }
        }

        }
		ringInfo = getRInfo(ringInfo);
        return ringInfo;
    }

	/**
	 * For a ring C, C, N, C, O: r[1] = 1, r[2] = 1 nitrogen, r[3] = that nitrogen's index and r[4]
	 * = 2 heteroatoms; with no ring all fields stay -1.
	 */
	private int[] getRInfo(int[] r) {
		if (r[0] != -1) {
            int ringIndex = r[0];
			int ncount = 0, xcount = 0;
            for ( int i = 0; i < aAtoms[ringIndex].length; i ++){
                if( !getSymbol(aAtoms[ringIndex][i]).equals("C")) {
                    r[1] = 1;
                    if ( getSymbol(aAtoms[ringIndex][i]).equals("N")) {
                        ncount ++;
                        r[3] = aAtoms[ringIndex][i];
                    }
                    xcount ++;
                }
            }
            r[4] = xcount;
            r[2] = ncount;

        }
		return r;
	}

    protected int getSmallestAraRingIndex(int atom){
        return findSmallestAraRing(atom);
    }

    /**
     * Returns the first listed aromatic ring containing the atom, or -1.
     */
    protected int findSmallestAraRing(int atom) {
        int         i = 0, j = 0;
        for (i = 0; i < aRingNumber; i++) {
            for (j = 0; j < aAtoms[i].length; j++) {
                if (aAtoms[i][j] == atom) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the largest aromatic ring of the given atom. If the atom is not aromatic, the last stored
     * ring index is returned.
     *
     */
    protected int getLargestRing( int atom){
        int i,j;
        // Ties keep the first listed ring; for a non-aromatic atom ringIndex keeps its last value.
        int rSize = 0;
        if ( isArA(atom)) {
        for( i = 0; i < aRingNumber; i ++){
            for( j = 0; j < aAtoms[i].length; j ++){
                if( aAtoms[i][j] == atom){
                    if ( rSize < aAtoms[i].length) {
                        rSize = aAtoms[i].length;
                        ringIndex = i;
                    }
                }
            }
        }
        }
        return ringIndex;
    }


    /**
     * A negative charge on an aromatic N or P is spread over its ring by sigma electronegativity;
     * a positive charge stays on the atom.
     */
    private void heteroDispersion(int atom, double charge){
        int[] ringInfo = findLargestRing(atom);
        double[] a = {0, 0};
        double sum = 0.0;
        if(ringInfo[1] == 1){
            int size = aAtoms[ringInfo[0]].length;
            for(int i = 0; i < size; i ++){
                int aAtom = aAtoms[ringInfo[0]][i];
                a = getSigmaTypeEleNe( aAtom);
                sum += a[0];
            }
            if(charge < 0) {
                for(int i = 0; i < size; i ++){
                    int aAtom = aAtoms[ringInfo[0]][i];
                    a = getSigmaTypeEleNe( aAtom);
                    spsChg[aAtom] += (charge*a[0])/(sum);
                }
            }
            if(charge > 0)
                spsChg[atom] += charge;

        }
    }

    /**
     * Scans rings from the last listed; fields are ring index, heteroatom flag, nitrogen count and
     * last nitrogen index, each -1 when unset.
     */
    public int[] findLargestHeteroRing(int atom){
        int         i = aRingNumber-1, j = 0;
        int[] ringInfo = {-1, -1, -1, -1};
        boolean find = false;
        for ( ; i > -1 && ! find; i --){
            for (j = 0; j < aAtoms[i].length && !find; j ++){
                if(aAtoms[i][j] == atom) {
                    ringInfo[0] = i;
                    find = true;
                }
            }
        }
        if(ringInfo[0] != -1){
            int ringIndex = ringInfo[0];
            int ncount = 0;
            for(i = 0; i < aAtoms[ringIndex].length; i ++){
                if(!getSymbol(aAtoms[ringIndex][i]).equals("C")) {
                    ringInfo[1] = 1;
                    if ( getSymbol(aAtoms[ringIndex][i]).equals("N")) {
                        ncount ++;
                        ringInfo[3] = aAtoms[ringIndex][i];
                    }
                }
            }
            ringInfo[2] = ncount;
        }
        return ringInfo;
    }

    private void setSigmaCharge(int i, double q){
        Qsigma[i] = q;
    }

    private void setPiCharge(int i, double q){
        Qpi[i] = q;
    }

    /**
     * Must follow every change to Qsigma or Qpi; getTotalCharge reads only Qsum.
     */
    private void setTotalCharge(int i){
        Qsum[i] = Qpi[i] + Qsigma[i];
    }

    /**
     * Uses the first listed ring containing the atom; a non-aromatic atom returns size 0 and the
     * previous ring index. It also writes the ringSize and ringIndex fields used by mesomerEffect.
     */
    public int[] getRingInfo(int atom){
        int i,j;
        ringSize = 0;
        if ( !isArA(atom)) return new int[]{ringSize,ringIndex};
        for( i = 0; i < aRingNumber && ringSize == 0; i ++){
            for( j = 0; j < aAtoms[i].length; j ++){
                if( aAtoms[i][j] == atom){
                    ringSize = aAtoms[i].length;
                    ringIndex = i;
                }
            }
        }
        return new int[]{ringSize,ringIndex};
    }

    /**
     * Spreads an aromatic atom's pi share over ring positions: odd rings use setStereoPosFMR, even
     * rings setStereoPosSMR, and a size of 0 calls neither.
     */
    private void mesomerEffect(int ara, double inputCharge, double itStep, boolean innerRes){
        setMesomerFlag( false);
        double[] aoe = {0,0};
        double plusM = 0.0, minusM = 0.0;
        if (isOddNumber(ringSize))
            setStereoPosFMR(ara,ringIndex);
        else    // even ring number
            if ( ringSize != 0)
                setStereoPosSMR(ara,ringIndex, innerRes);
        double[] arEleNe = new double[stereoPos.length];
        double Wj;
        int k = 0;
        for ( int j = 0; j < stereoPos.length; j ++) {
            if ( stereoPos[j] != -1) {
                aoe = getPiTypeEleNe( piAtomType[stereoPos[j]], stereoPos[j]);
                plusM += aoe[0];
                minusM += 1.0/aoe[0];
                arEleNe[k] = aoe[0];
                k ++;
            }
        }
        k = 0;
        for ( int j = 0; j < stereoPos.length; j ++) {
            if ( stereoPos[j] != -1) {
                // Negative shares favour more electronegative positions and positive ones less
                // electronegative positions. Two positions of 8 and 12 with input -0.2 at step 1
                // gain -0.2 * 0.4 * 0.5 = -0.04 and -0.06.
                Wj = (inputCharge < 0) ? arEleNe[k]/plusM : (1.0)/(arEleNe[k]*minusM);
                if ( Wj > 1.0 ) Wj = 0.95 ; else if ( Wj < -1.0) Wj = -0.95;
                accumCharge[stereoPos[j]] += Wj*inputCharge*Math.pow(0.5, itStep);
                // The flag reports whether any position received charge; calcPiCharge reads it to
                // decide whether the share stays on the atom.
                setMesomerFlag( true);
                k ++;
            }
        }
    }

    private void setMesomerFlag( boolean f){
        mSucces = f;
    }

    private boolean getMesomerFlag(){
        return mSucces;
    }

    /**
     * This method either returns true if the given number is odd, and false otherwise.
     *
     */
    private boolean isOddNumber(int d){
        // The lowest bit is set exactly for odd numbers.
        int y = (d & 1);
        return (y == 1);
    }

	protected boolean isArA(int atom){
        return getRings().isAra(atom);
    }

    private int getArCount(){
        return getRings().getAromaticAtomCount();
    }

    /**
     * Returns the ring analyzer of the molecule, creating it with the current
     * aromatization type on first use.
     *
     */
    public RingAnalyzer getRings(){
        // The aromatization type is captured only when the analyzer is built; setAromatizationType
        // clears it so the next call uses the new type.
        if ( rings == null)
            rings = new RingAnalyzer(getMolecule(),aromatizationType);
        return rings;
    }

    /**
     * Nine sweeps, with alpha from 1 to 9 and a damping of 0.5^alpha, over heavy atoms and
     * implicit hydrogens; cHtab must have a row for each implicit hydrogen too.
     */
    private void calcSigmaCharge(){
        double[] Ai = {0, 0};
        double[] Aj = {0, 0};
        double sum1 = 0.0;
        double alpha = 1.0;
        do {
            for(int  i = 0; i < MOLATOMS+IMPLICITH; i ++){
                Ai = getSigmaTypeEleNe(i);
                sum1 = 0.0;
                for(int j = 0; j < cHtab[i].length; j ++){

                    int an = cHtab[i][j];
                    Aj = getSigmaTypeEleNe(an);
                    // Each difference is divided by the divisor of the less electronegative atom.
                    // Type 1 (7.98, divisor 19.04) next to type 7 (14.18) at zero charge gains 6.2
                    // / 19.04 = 0.326 times 0.5, about 0.163, in the first sweep.
                    if(Aj[0] > Ai[0])
                        sum1 += (Aj[0]-Ai[0])/Ai[1];
                    else
                        sum1 += (Aj[0]-Ai[0])/Aj[1];
                } // for(int j...)
                accumCharge[i] += sum1*Math.pow(0.5,alpha);
            } // for(int i...)
            alpha += 1.0;
            // Charges are updated only after the whole sweep, so every atom in a sweep sees the
            // previous sweep's charges.
            for(int i = 0; i < MOLATOMS+IMPLICITH; i ++){
                setSigmaCharge( i, accumCharge[i]);
                setTotalCharge(i);
            } // for(int i...)
        } while (alpha < 10);
    } // calcSigmaCharge


    /**
     * Decides delocAble: H, I, Br, Si, Ge and Sn are excluded, a nitrogen only when it is
     * four-connected and charged without code 1200, and a four-connected carbon unless it is
     * hyperconjugating, which also sets hconj.
     */
    public boolean isRightAtom(int atom){
		if (getSymbol(atom).equals("H")) return false;
		if (getSymbol(atom).equals("I")) return false;
		if (getSymbol(atom).equals("Br")) return false;
        if(getSymbol(atom).equals("N")){
            if( pg.carboxy[atom] == 1200)
                return true;
            else if( cHtab[atom].length != 4) {
                return true;
            } else
                if ( cHtab[atom].length == 4){
                    if (atomArray[atom].getCharge() == 0)
                        return true;
                    else
                        return false;
                }
                else {
                    return false;
                }
        } else if (getSymbol(atom).equals("P")) {
            return true;
        } else if (getSymbol(atom).equals("C")) {
            if (cHtab[atom].length != 4) {
                return true;
            } else if ( isHyperconjugate(atom)) {
				hconj[atom] = 1;
                return true;
            } else {
                return false;
            }
        } else if (getSymbol(atom).equals("Si") || getSymbol(atom).equals("Ge") || getSymbol(atom).equals("Sn") ) {
            return false;
        } else {
            return true;
        }
    }

    /*
	 *  it decides if an sp3 hybrid carbon atom, bonded only to carbons and
	 *  hydrogens and to at least one aromatic atom, takes part in hyperconjugation
	 *
	 */
    private boolean isHyperconjugate(int atom) {
		int nb;
		String symbol;
        boolean hypCond = false;
		int nbCounter = 0;
		if (getSymbol(atom).equals("C") && cHtab[atom].length == 4) {
			for (int i = 0; i < cHtab[atom].length; i ++) {
				nb = cHtab[atom][i];
				if (nb >= MOLATOMS)
					symbol = "H";
				else
					symbol = getSymbol(nb);
				if (isArA(nb)) {
					if (atomArray[nb].getCharge() < 0)
						return false;
					nbCounter ++;
					hypCond = true;
				} else if (!symbol.equals("C") && !symbol.equals("H"))
					return false;
				else if (symbol.equals("C") && cHtab[nb].length == 4)
					nbCounter ++;
				else if (!symbol.equals("H"))
					return false;
				else
					nbCounter ++;
			}
			// Every connection must be an aromatic non-anion, a four-connected carbon or a
			// hydrogen, and at least one must be aromatic; a methyl on an aromatic ring gives
			// three hydrogens plus one aromatic neighbour, so the count is 4.
			if (nbCounter == 4 & hypCond)
				return true;
		}
		return false;
	}


	/**
	 * Aromatic bonds count 4 in getValenceState, so an atom with three aromatic bonds scores 12.
	 * For each such neighbour of another aromatic atom, accepted rings of the neighbour not shared
	 * with that atom are stored in the neighbour's RRPairs row, three at most.
	 */
	private void setRingResonance() {
		if ( resonanceCharge ) return;
		if ( getArCount() == 0 ) return;
        RRPairs = new int[getArCount()][9];
        // Every slot starts at -1 so calcPiCharge finds no partner where none was stored.
        for ( int i = 0; i < 9; i ++)
            for ( int j = 0; j < getArCount(); j ++)
                RRPairs[j][i] = -1;
        int[] rIndex1, rIndex2;
        int nb;
        boolean sRing;
        for ( int i = 0; i < getArCount(); i ++) {
            int ai = arIndex[i];
            if ( isArA(ai) && getValenceState(ai) != 12) {
                for ( int j = 0; j < cHtab[ai].length; j ++) {
                    nb = cHtab[ai][j];
                    if ( getValenceState(nb) == 12) {
                        rIndex1 = getRings(nb);
                        if ( CheckHeteroAtoms( rIndex1)) {
                            rIndex2 = getRings(ai);
                            sRing = ! findRingDiff(rIndex1,rIndex2);
                            for ( int k = 0; k < 3 & ! sRing; k ++){
                                if (rIndex1[k] != rIndex2[k] && rIndex1[k] != -1) {
                                    sRing = true; int ind = atIndex[nb];
                                    if (RRPairs[ind][0] == -1){
                                        RRPairs[ind][0] = ai;
                                        RRPairs[ind][1] = rIndex1[k];
                                        RRPairs[ind][2] = aAtoms[rIndex1[k]].length;
                                    }
                                    else if (RRPairs[ind][3] == -1){
                                        RRPairs[ind][3] = ai;
                                        RRPairs[ind][4] = rIndex1[k];
                                        RRPairs[ind][5] = aAtoms[rIndex1[k]].length;
                                    }
                                    else if (RRPairs[ind][6] == -1){
                                        RRPairs[ind][6] = ai;
                                        RRPairs[ind][7] = rIndex1[k];
                                        RRPairs[ind][8] = aAtoms[rIndex1[k]].length;
                                    }
                                }
                        }
                    }
                }
            }
			}
		}
	}


	/**
	 * Counts rIndex1 entries also in rIndex2 plus empty slots; true when the sum is under 3,
	 * meaning rIndex1 holds a ring rIndex2 lacks. {2, 5, -1} against {2, -1, -1} gives 2, so true.
	 */
	private boolean findRingDiff(int[] rIndex1, int[] rIndex2){
		int common = 0;
        for ( int j = 0; j < 3; j ++)
                for ( int i = 0; i < 3; i ++) {
                    if (rIndex1[i] == rIndex2[j] && rIndex1[i] != -1) common ++;
				}
        for ( int i = 0; i < 3; i ++) if (rIndex1[i] == -1) common ++;
		if (common < 3) return true; else return false;
	}


    /**
     * Checks up to three rings: two six-membered rings holding heteroatoms, or one five-membered
     * ring holding the only heteroatom, give false. A five-membered ring with several heteroatoms
     * sets false first, but a later rule can turn it back to true.
     */
    private boolean CheckHeteroAtoms( int[] rIndex1){
        int     hCount, totHCount = 0, L, j, ri;
        boolean ringRes = true;
        int     sixCount = 0, fiveCount = 0;
        for ( int i = 0; i < 3; i ++) {
            hCount = 0;
            ri = rIndex1[i];
            if (ri != -1) {
                L = aAtoms[ri].length;
                for ( j = 0; j < L; j++) {
                    if ( ! getSymbol(aAtoms[ri][j]).equals("C")) {
                        hCount ++; totHCount ++;
                    }
                }
                if ( hCount > 1) {
                    if ( L == 6) sixCount ++;
                    if ( L == 5) ringRes = false;
                } else
                    if ( hCount == 1) {
                        if ( L == 6) sixCount ++;
                        if ( L == 5) fiveCount ++;
                    }
                }
            }
        if ( sixCount > 1)  ringRes = false; else
            if ( fiveCount == 1 & totHCount == 1) ringRes = false; else
                if ( sixCount == 1 & totHCount > 1 & fiveCount == 0) ringRes = true; else
                    if ( totHCount == 0) ringRes = false;
        return ringRes;
    }


	/**
	 * Up to three aromatic rings of at most six atoms that contain the atom, in list order, with
	 * -1 in unused slots.
	 */
	private int[] getRings(int atom) {
		int ringCount = 0, j = 0, L;
        int[] rIndex = {-1,-1,-1};
        boolean ringFind;
        for ( int i = 0; ringCount < 3 & i < aRingNumber; i ++) {
			ringFind = false;
			j = 0;
			L = aAtoms[i].length;
			if (L <= 6) {
                for ( ; j < L && !ringFind; j ++) {
                    if (aAtoms[i][j] == atom) {
                        rIndex[ringCount] = i;
                        ringFind = true;
                        ringCount ++;
                    }
                }
            }
        }
        return rIndex;
    }


    /**
     * Nine damped sweeps like calcSigmaCharge, but only between delocalizable heavy atoms and with
     * pi electronegativities; an aromatic atom may send its share to ring positions instead of
     * keeping it.
     */
    private void calcPiCharge(){
		double[] Ai = {0, 0};
		double[] Aj = {0, 0};
		double sum1 = 0.0;
		double sum,sb, diff;
		int bondOrder;
        double alpha = 1.0;
        int ind;
        // Only the heavy-atom part is cleared; the implicit-hydrogen entries keep their sigma sums
        // but are not read here.
        for ( int i = 0; i < MOLATOMS; i ++) accumCharge[i] = 0.0;
        setSpArray();
        do {
            for(int  i = 0; i < MOLATOMS; i ++){
				if(delocAble[i] == 1){
					Ai = getPiTypeEleNe( piAtomType[i], i);
					sum1 = 0.0;
					sb = sum1;
					for(int j = 0; j < cHtab[i].length; j ++){
                        int an = cHtab[i][j];
						if((an < MOLATOMS) && (delocAble[an] == 1)) {
							Aj = getPiTypeEleNe( piAtomType[an], an);
							diff = Aj[0]-Ai[0];
							sum = (Aj[0] > Ai[0]) ? diff/Ai[1] : diff/Aj[1];
								// An aromatic atom with a non-aromatic delocalizable neighbour
								// passes its share to positions of its own ring.
								if (isArA(i) && !isArA(an)) {
									getRingInfo(i);
                                    mesomerEffect(i,sum,alpha, false);
                                }
								else if (isArA(i) && isArA(an)){
									// A non-aromatic bond between aromatic atoms passes the share
									// on when it links two rings biphenyl-style or lies inside one
									// ring; an aromatic bond passes it only to a partner recorded
									// in RRPairs.
									bondOrder = getBondType(i,an);
									if (bondOrder != 4){
                                        if ( isBiphenylBond(i,an)){
                                            getRingInfo(i);
                                            mesomerEffect(i,sum,alpha, true);
                                        } else if (isAraBondExist(i,an)) {
                                            getRingInfo(i);
                                            mesomerEffect(i,sum,alpha, true);
                                        }
                                    }
									else {
										if (!resonanceCharge) {
                                            ind = atIndex[i];
											if (RRPairs[ind][0] == an) {
												ringIndex = RRPairs[ind][1];
												ringSize = RRPairs[ind][2];
												mesomerEffect(i,sum,alpha, true);
											}
											else if (RRPairs[ind][3] == an) {
												ringIndex = RRPairs[ind][4];
												ringSize = RRPairs[ind][5];
												mesomerEffect(i,sum,alpha, true);
											}
											else if (RRPairs[ind][6] == an) {
												ringIndex = RRPairs[ind][7];
												ringSize = RRPairs[ind][8];
												mesomerEffect(i,sum,alpha, true);
											}
											else
                                                sum1 += sum;
                                        }
										else
                                            sum1 += sum;
                                    }
                                }
								else
                                    sum1 += sum;
                                // When this neighbour added nothing to sum1 and the mesomer flag
                                // is false, the share stays on the atom itself.
                                if ( sb == sum1 && ! getMesomerFlag())
                                    sum1 += sum;
								sb = sum1;
                            }
						} // for(int j...)
                    accumCharge[i] += sum1*Math.pow(0.5,alpha);
                }
            } // for(int i...)
            alpha += 1.0;
            for(int i = 0; i < MOLATOMS; i ++){
                setPiCharge( i, accumCharge[i]);
                setTotalCharge(i);
            } // for(int i...)
        } while (alpha < 10);
    } // calcPiCharge


	/**
	 * True when both atoms report the same ring from getLargestAraRingIndex.
	 */
	private boolean isAraBondExist(int a1, int a2) {
		if (getLargestAraRingIndex(a1) == getLargestAraRingIndex(a2))
			return true;
		return false;
	}


    /**
     * One row per aromatic atom: the atom, then three stereo positions, rebuilt at -1 before every
     * pi step.
     */
    private void setSpArray(){
        int k = 0;
        for ( int i = 0; i < MOLATOMS; i ++)
            if ( isArA(i)) k ++;
        spp = new int[k][4];
        k = 0;
        for ( int i = 0; i < MOLATOMS; i ++)
            if ( isArA(i)) {
                spp[k][0] = i;
                spp[k][1] = -1; spp[k][2] = -1; spp[k][3] = -1;
                k ++;
            }
    }

    /**
     * True when the atoms' first rings differ and each atom has exactly two aromatic neighbours
     * joined by aromatic bonds.
     */
    private boolean isBiphenylBond( int a1, int a2){
        if ( findSmallestAraRing(a1) == findSmallestAraRing(a2) ) return false;
        if ( isDiAra( a1) && isDiAra( a2)) return true; else return false;
    }

    private boolean isDiAra( int a1){
        int c = 0;
        int nb;
        for ( int i = 0; i < cHtab[a1].length; i ++){
            nb = cHtab[a1][i];
            if ( isArA(nb) && getBondType( nb, a1) == 4) c ++;
        }
        if ( c == 2) return true; else return false;
    }

    /*
	 * returns the valence state of an atom: the sum of its bond orders, each implicit H bond counting one
	 *
	 */
    public int getValenceState(int atom1){
		// A carbon with one double bond, one single bond and one implicit hydrogen scores 2 + 1 +
		// 1 = 4.
		int j = cHtab[atom1].length;
		int valence = 0;
        for (int i = 0; i < j; i ++){
            int atom2 = cHtab[atom1][i];
            if ( isImplicitHBond( atom1, atom2))
                valence++;
            else
                valence += getBondType(atom2, atom1);
		}
		return valence;
	}

    /**
     * For odd rings: returns cleared positions when there is no ring, sp is itself a single-bonded
     * ring atom, or sp has no spp row. If a ring neighbour passes isSingleBondedAraAtom, the
     * targets are both ring neighbours and that atom's other ring neighbour; otherwise, with two
     * ring neighbours, one of them and its single-bonded ring neighbour.
     */
    private int[] setStereoPosFMR(int sp, int rIndex){
        int   ind, nb;
        boolean find = false;
        int   j = 0;
        for ( int i = 0; i < stereoPos.length; i ++) stereoPos[i] = -1;
        if ( rIndex == -1) return stereoPos;
        if ( isSingleBondedAraAtom(sp)) return stereoPos;
        ind = getSpIndex(sp);
        if ( ind == -1) return stereoPos;
        int   L = cHtab[sp].length;
        int[] x = {-1, -1, -1, -1};
        int   k, xx = -1;
        for ( k = 0; k < L; k ++) {
            nb = cHtab[sp][k];
            if ( nb < MOLATOMS && isArA(nb) && isInThisRing( nb, rIndex)) {
                x[j] = nb;
                if ( isSingleBondedAraAtom(nb)) {
                    find = true;
                    xx = nb;
                }
                j ++;
            }
        }
        if ( find) {
            stereoPos[0] = x[0];
            stereoPos[1] = x[1];
            for ( int i = 0; i < cHtab[xx].length; i ++) {
                nb = cHtab[xx][i];
                if ( nb < MOLATOMS && nb != sp && isInThisRing(nb,rIndex)) stereoPos[2] = nb;
            }
            spp[ind][1] = stereoPos[0];
            spp[ind][2] = stereoPos[1];
            spp[ind][3] = stereoPos[2];
            return stereoPos;
        }
        int z = -1;
        if ( j == 2) {
            z = isXNbExist( x[0], sp, rIndex);
            if ( z != -1) {
                stereoPos[0] = x[0];
                stereoPos[1] = z;
            } else {
                z = isXNbExist( x[1], sp, rIndex);
                if ( z != -1 ) {
                    stereoPos[0] = x[1];
                    stereoPos[1] = z;
                }
            }
        }
        spp[ind][1] = stereoPos[0];
        spp[ind][2] = stereoPos[1];
        spp[ind][3] = stereoPos[2];
        return stereoPos;
    }

    private int getSpIndex(int sp){
        for ( int i = 0; i < spp.length; i ++)
            if ( spp[i][0] == sp) return i;

        return -1;
    }

    /**
     * Returns a ring neighbour of a, other than sp, that passes isSingleBondedAraAtom, or -1.
     */
    private int isXNbExist(int a, int sp, int ri){
        for ( int i = 0; i < cHtab[a].length; i ++){
            int nb = cHtab[a][i];
            if ( nb < MOLATOMS && isArA(nb) && isInThisRing(nb, ri) && nb != sp) {
                if ( isSingleBondedAraAtom(nb)) return nb;
            }
        }
        return -1;
    }

    private boolean isInThisRing(int nb, int rIndex){
        for ( int i = 0; i < aAtoms[rIndex].length; i ++){
            int a = aAtoms[rIndex][i];
            if ( a == nb) return true;
        }
        return false;
    }

    /**
     * For even rings: outside inner resonance, a hetero ring uses set3Pos, while a carbon ring in
     * an atom whose last ring is hetero takes the atoms one, three, five and seven aromatic bonds
     * away, in blocks of seven. Every other case uses set3Pos.
     */
    private int[] setStereoPosSMR(int sp, int rIndex, boolean innerRes){
        for ( int j = 0; j < stereoPos.length; j ++) stereoPos[j] = -1;
            if ( ! innerRes) {
                if ( isHeteroRing(rIndex)){
                    set3Pos( rIndex, sp);
                } else
                    if ( isLargestHeteroRing( sp)) {
                        getAtomDistances(sp,7);
                        int m = 0, k = 0;
                        for ( int j = 0; j < stereoPos.length; j += 7) {
                            k = 2*m + 1;
                            stereoPos[j] = araDist[k][0];
                            stereoPos[j+1] = araDist[k][1];
                            stereoPos[j+2] = araDist[k][2];
                            stereoPos[j+3] = araDist[k][3];
                            stereoPos[j+4] = araDist[k][4];
                            stereoPos[j+5] = araDist[k][5];
                            stereoPos[j+6] = araDist[k][6];
                            m ++;
                        }
                    } else
            			set3Pos( rIndex, sp);
            } else
            	set3Pos( rIndex, sp);
        return stereoPos;
    }

    private boolean isLargestHeteroRing( int atom){
        int         i = aRingNumber-1, j = 0;
        int[] ringInfo = {-1, -1, -1, -1};
        boolean find = false;
        for ( ; i > -1 && ! find; i --){
            for (j = 0; j < aAtoms[i].length && !find; j ++){
                if(aAtoms[i][j] == atom) {
                    ringInfo[0] = i;
                    find = true;
                    if ( isHeteroRing( i)) return true;
                }
            }
        }
        return false;
    }

    private boolean isHeteroRing( int rIndex){
        for ( int i = 0; i < aAtoms[rIndex].length; i ++)
            if ( ! getSymbol(aAtoms[rIndex][i]).equals("C")) return true;
        return false;
    }

    /**
     * Slots 0 and 1 take the key atom's ring neighbours, and slot 2 the first ring atom neither
     * one of them nor bonded to them; in a six-membered ring this gives the two ortho atoms and
     * the para atom.
     */
    private void set3Pos(int rIndex, int keyAtom ){
        int  L = cHtab[keyAtom].length; int k;
        int[] nb = new int[L];
        for ( k = 0; k < L; k ++) nb[k] = cHtab[keyAtom][k];
        for ( int i = 0; i < aAtoms[rIndex].length; i ++) {
            int ra = aAtoms[rIndex][i];
            k = 0;
            do {
                if (ra == nb[k]) {
                    if (stereoPos[0] == -1)
                        stereoPos[0] = nb[k];
                    else
                        stereoPos[1] = nb[k];
                }
            } while (++k < L);
        }
        boolean find = false;
        for ( int i = 0; i < aAtoms[rIndex].length & ! find; i ++) {
            int ra = aAtoms[rIndex][i];
            find = true;
            for ( int j = 0; j < cHtab[ra].length; j ++)
                if ( cHtab[ra][j] == stereoPos[0]) find = false; else
                    if ( cHtab[ra][j] == stereoPos[1]) find = false; else
                        if ( ra == stereoPos[0] || ra == stereoPos[1]) find = false;
            if ( find) stereoPos[2] = ra;
        }
    }

    /**
     * Picks the pi type by atomic number: atoms whose pz orbital joins the system go through
     * getPzEleNe and lone-pair donors through getFreeEleNe. A four-connected carbon, which here
     * can only be hyperconjugating, gets type 14.
     */
    private void setPiEleNeType(int atom){
        int na = cHtab[atom].length, atno;
        atno = getAtno(atom);
        switch(atno) {
        case 4: case 5: case 11: case 12: case 13: case 14: case 33: case 80:
                getPzEleNe(atom,atno);
                break;
        case 6:
                if (na < 4)
                    getPzEleNe(atom,atno);
                else
                    piAtomType[atom] = 14;
                break;
        // Oxygen is a pz atom when aromatic, terminal, or two-connected with valence state 3;
        // otherwise a lone-pair donor.
        case 8:
        		if(isArA(atom) || na == 1 || (na == 2 && getValenceState(atom) == 3))
        			getPzEleNe(atom,atno);
                else
                    {getFreeEleNe( atom, atno);
                    }
                break;
        case 9: case 17: case 35: case 53:
                getFreeEleNe( atom, atno);
                break;
        case 16: case 34: case 52:
              if(isArA(atom) || na != getValenceState( atom))
            	  getPzEleNe(atom,atno);
              else {
              if ( atomArray[atom].getCharge() == - 1)
      				{getPzEleNe(atom,atno);
                }
      			else
	      	        {getFreeEleNe( atom, atno);
                  }
      		}
            break;
        case 15:
    		if(getValenceState(atom) == 3)
                {getFreeEleNe( atom, atno);
                }
            else
            	getPzEleNe(atom,atno);
            break;
        // Aromatic three-connected nitrogen is pz only as a cation or with code 1200, and an
        // aromatic two-connected anion is a donor. Non-aromatic nitrogen with three or more
        // connections is a donor unless its valence state is 5 or its code is 1200.
        case 7:
    		if (isArA(atom)) {
				if (na == 3) {
	    			if (atomArray[atom].getCharge() == 1 || pg.carboxy[atom] == 1200)
                    getPzEleNe( atom, atno);
    	        else
                    getFreeEleNe( atom, atno);
      	    	} else {
				if (atomArray[atom].getCharge() == -1)
                    getFreeEleNe( atom, atno);
              	  else
                  getPzEleNe(atom,atno);
        }
    		 }
            else
            	if (na >= 3 && getValenceState(atom) != 5 && pg.carboxy[atom] != 1200)
                getFreeEleNe( atom, atno);
       	   	else
            	getPzEleNe(atom,atno);
              break;
        default:getPzEleNe(atom,atno);
                break;
        }
	}

    /**
     * Elements not listed here keep whatever pi type they had.
     */
    protected void getFreeEleNe(int atom, int atno){
        if ( atno == 8)
            piAtomType[atom] = 12;
        else if (atno == 16 || atno == 34 || atno == 52)
            piAtomType[atom] = 13;
        else if( atno == 7 ){
            if ( pg.carboxy[atom] == 500 || pg.carboxy[atom] == 700)
                piAtomType[atom] = 20;
            else
                piAtomType[atom] = 14;
        } else if( atno == 15 )
            piAtomType[atom] = 23;
        else if( atno == 9 )
            piAtomType[atom] = 15;
        else if( atno == 17 )
            piAtomType[atom] = 16;
        else if( atno == 35 )
            piAtomType[atom] = 17;
        else if( atno == 53 )
            piAtomType[atom] = 18;
    }

    /**
     * True for a positively charged oxygen with one connection joined by a triple bond.
     */
    private boolean isCOType(int ox){
        if ( atomArray[ox].getCharge() == 1 && cHtab[ox].length == 1) {
            int nb = cHtab[ox][0];
            if ( nb < MOLATOMS)
                    { int bt = getBondType( nb, ox);
                        if ( bt == 3) return true; else return false;
                    }
        }
        return false;
    }

    /**
     * Sets the pi atom type of an atom whose pz orbital takes part in the delocalization.
     *
     */
    private void getPzEleNe(int atom, int atno){
        int nb = cHtab[atom].length;
		// Type 9 is the fallback for atomic numbers not listed below.
		piAtomType[atom] = 9;
		if(atno == 8)
            if ( isCOType(atom))
                piAtomType[atom] = 25;
			else
			piAtomType[atom] = (atomArray[atom].getCharge() == -1)? 4 : 0;
        else if((atno == 34) || (atno == 16) || (atno == 52))
			piAtomType[atom] = (nb == 3)? 11 : 1;
        else if( atno == 7 )
            piAtomType[atom] = 2;
        else if( atno == 14 )
            piAtomType[atom] = 5;
        else if( atno == 6 ) {
			if (atomArray[atom].getCharge() == 1) // carbocation
                piAtomType[atom] = 8;
			else if (atomArray[atom].getCharge() == -1) // carbanion
                piAtomType[atom] = 24;
			else piAtomType[atom] = 3;
        } else if( atno == 5 )
            piAtomType[atom] = 6;
        else if( atno == 15 )
            piAtomType[atom] = 7;
        else if( atno == 33 )
            piAtomType[atom] =  19;
        else if( atno == 12 )
            piAtomType[atom] =  8;
        else if( atno == 13 )
            piAtomType[atom] =  9;
        else if( atno == 80 )
            piAtomType[atom] =  9;
        else if( atno == 11 )
            piAtomType[atom] =  9;
        else if( atno == 27 )
            piAtomType[atom] =  9;
        else if( atno == 4 )
            piAtomType[atom] =  10;

    }

    private double[] getSigmaTypeEleNe(int atomIndex){
        double[] aoe = {0, 0};
        // Implicit hydrogens, and type 0 atoms below, use only Qsigma and a fixed divisor of
        // 20.02.
        if (atomIndex >= MOLATOMS) {
            int typeInd = 0;
			double q = Qsigma[atomIndex];
            aoe[0] = AOE[typeInd][0] + AOE[typeInd][1]*q + AOE[typeInd][2]*q*q;
            aoe[1] = 20.02;

        } else {
            int typeInd = sigmaAtomType[atomIndex];
            if (typeInd == 0) {
				double q = Qsigma[atomIndex];
            aoe[0] = AOE[typeInd][0] + AOE[typeInd][1]*q + AOE[typeInd][2]*q*q;
            aoe[1] = 20.02;
			} else {
				double q;
				q = Qpi[atomIndex]+Qsigma[atomIndex];
				aoe[0] = AOE[typeInd][0] + AOE[typeInd][1]*q + AOE[typeInd][2]*q*q;
            aoe[1] = AOE[typeInd][0] + AOE[typeInd][1] + AOE[typeInd][2];
            }
        }
        return aoe;
    }

    private double[] getPiTypeEleNe(int typeIndex, int atomIndex) {
        double aoe[] = {0, 0};
        double q = Qpi[atomIndex]+Qsigma[atomIndex];
        // Type 24 uses an exponential, 5.64 * e^(1.1654 q), which is 5.64 at zero charge; other
        // types use the quadratic, for example type 3 at q = 0.1 gives 5.6 + 0.893 + 0.0294 =
        // 6.5224.
        if (typeIndex == 24)
            aoe[0] = 5.64*Math.pow(2.718282, 1.1654*q);
        else
        aoe[0] = piAOE[typeIndex][0] + piAOE[typeIndex][1]*q + piAOE[typeIndex][2]*q*q;
        // The divisor is the row at q = 1, also for type 24, where it is 5.64 + 0 + 1.1654 =
        // 6.8054.
        aoe[1] = piAOE[typeIndex][0] + piAOE[typeIndex][1] + piAOE[typeIndex][2];
        return aoe;
    }

    /**
     * Only for lone-pair nitrogens of sigma type 4 linked to a hetero aromatic or semi-aromatic
     * system; isVinilAliphaticIsland runs first because both setters read the island it leaves in
     * sAtoms and delocIsland.
     */
    private void setDecreasedEleNeType( int atom){
        if ( piAtomType[atom] == 14 && sigmaAtomType[atom] == 4
				&& isAraConnect(atom)) {
			if (isVinilAliphaticIsland(atom,3))
				setVinilAliPiDecreas(atom);
            else
			    setSimpleAliPiDecreas(atom);
		}
    }

	/**
	 * Cases 3 and 4 add 0.2 to Qsigma before setInitialCharge and the first sigma sweep;
	 * calcSigmaCharge later overwrites Qsigma with its own sums.
	 */
	private void reSetDecreasedEleNeType( int atom) {
		switch(piDecType[atom]) {
        case 100	:	sigmaAtomType[atom] = 2; break;
        case 1		:	piAtomType[atom] = 21; break;
        case 2		:	piAtomType[atom] = 20; break;
        case 3		:	Qsigma[atom] += 0.2;
                        piAtomType[atom] = 22; break;
		case 4		:	Qsigma[atom] += 0.2;
			  			piAtomType[atom] = 17; break;
		default		:	break;
		}
	}

    /**
     * True for a non-aromatic atom with an aromatic neighbour whose first ring holds a heteroatom,
     * or with any aromatic neighbour while the atom's largest ring scores 100 or 200.
     */
    private boolean isAraConnect(int atom) {
        int nb;
        if (isArA(atom))
            return false;
        boolean            araConectionAvailable = false;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (nb < MOLATOMS && isArA(nb)) {
                int rIndex = findSmallestAraRing(nb);
                for (int j = 0; j < aAtoms[rIndex].length; j++) {
                    if (!getSymbol(aAtoms[rIndex][j]).equals("C")) return true;
                }
                araConectionAvailable = true;
            }
        }
        if (araConectionAvailable && getRings().isInRing()[atom]) {
            int info = isSemiAromaticRing(getRings().getLargestRingIndex(atom));
            if (info == 200 || info == 100) return true;
        }
        return false;
    }


    /**
     * At the first island atom two or three bonds away with code 1200, 100, 400, 1, 2 or 300, the
     * atom's sigma type becomes 2 and piDecType 100 is recorded.
     */
    private void setVinilAliPiDecreas( int atom) {
        int d,ka,t;
        boolean notFind = false;
        int j = 0;
        for ( j = 0; j < sphSize && !notFind; j ++) {
            ka = sAtoms[j];
            d = delocIsland[ka];
            if ( d == 2) {
                t = pg.carboxy[ka];
                  if (t == 1200 || t == 100 || t == 400) {
                    sigmaAtomType[atom] = 2;
                    notFind = true;
                    piDecType[atom] = 100;
                } else if ( t == 1 || t == 2 || t == 300) {
                    sigmaAtomType[atom] = 2;
                    notFind = true;
                    piDecType[atom] = 100;
                }
            } else if ( d == 3) {
                t = pg.carboxy[ka];
                if (t == 1200 || t == 100 || t == 400) {
                    sigmaAtomType[atom] = 2;
                    notFind = true;
                    piDecType[atom] = 100;
                } else if ( t == 1 || t == 2 || t == 300) {
                    sigmaAtomType[atom] = 2;
                    notFind = true;
                    piDecType[atom] = 100;
                }

            }
        }
    }



    /**
     * The first island atom two bonds away with code 1200, 100 or 400 gives pi type 21, and one
     * with code 1 or 2 gives 20; at three bonds they give 22 or 17 and also add 0.2 to Qsigma.
     */
    private void setSimpleAliPiDecreas(int atom) {
        int ka,t,d;
        boolean notFind = false;
        int j;
        for ( j = 0; j < sphSize && !notFind; j ++) {
            ka = sAtoms[j];
            d = delocIsland[ka];
            if ( d == 2) {
                t = pg.carboxy[ka];
                if (t == 1200 || t == 100 || t == 400) {
                    piAtomType[atom] = 21;
                    notFind = true;
                    piDecType[atom] = 1;
                } else if ( t == 1 || t == 2) {
                    piAtomType[atom] = 20;
                    notFind = true;
                    piDecType[atom] = 2;
                }
            } else if ( d == 3) {
                t = pg.carboxy[ka];
                if (t == 1200 || t == 100 || t == 400) {
                    Qsigma[atom] += 0.2;
                    piAtomType[atom] = 22;
                    notFind = true;
                    piDecType[atom] = 3;
                } else if ( t == 1 || t == 2) {
                    Qsigma[atom] += 0.2;
                    piAtomType[atom] = 17;
                    notFind = true;
                    piDecType[atom] = 4;
                }
            }
        }
    }


    /*
     * returns the number of aromatic neighbours bonded to the atom by aromatic bonds
     *
     */
    private int getAraNbCount(int ai) {
        int c = 0, bt, nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (isArA(nb)) {
                bt = getBondType(nb, ai);
                if (bt == 4) // aromatic
                    c++;
            }
        }
        return c;
    }

    /**
     * True when the atom has a double bond that is not aromatic to a heavy neighbour.
     */
    private boolean isArAOxideLike(int ai) {
        int nb, b;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < MOLATOMS) {
                if (!isAromaticBond(nb, ai)) {
                    b = getBondType(nb, ai);
                    if (b == 2) return true;
                }
            }
        }
        return false;
    }

    private boolean isRadical(int ai) {
        if (atomArray[ai].getRadicalValue() == AtomProperty.Radical.NO_RADICAL) return false;
        return true;
    }

    /**
     * True when any connection is an implicit hydrogen.
     */
    private boolean isImpHGiven(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            if (cHtab[ai][i] >= MOLATOMS) return true;
        }
        return false;
    }

    private boolean isAromaticBond(int a1, int a2) {
        int bt;
        // An ArrayIndexOutOfBoundsException from the lookup counts as no aromatic bond.
        try {
            bt = getBondType(a2, a1);
            if (bt != 4) return false;
            else
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }



	/**
	 * Bounds-checked read; outside the array, or with no code array, it returns -1.
	 */
	protected int getCarboxy(int atomIndex){
		if (pg.carboxy != null && atomIndex >= 0 && atomIndex < pg.carboxy.length)
            return pg.carboxy[atomIndex];
		else
            return -1;
    }

	protected boolean isDelocable(int atomIndex){
		if (delocAble != null && atomIndex >= 0 && atomIndex < delocAble.length)
            return (delocAble[atomIndex] > 0) ? true : false;
		else
            return false;
    }

	protected int getHConj(int atomIndex){
		if (hconj != null && atomIndex >= 0 && atomIndex < hconj.length)
            return hconj[atomIndex];
		else
			return -1;
	}

	/**
	 * Indices outside the atom array, such as implicit hydrogens, return 1, the atomic number of
	 * hydrogen.
	 */
	protected int getAtno(int index){
		if (index >= 0 && index < atomArray.length)
			return atomArray[index].getAtno();
		else
			return 1;
	}

    public PolarGroups getPolarGroups() {
		if (pg == null)
            setCarboxylGroup();
		return pg;
	}

	/**
	 * Builds the groups from the current molecule and passes the rings field as it stands, which
	 * is null until getRings has run.
	 */
	protected void setCarboxylGroup() {
        pg = new PolarGroups( mol);
		pg.setRings(rings);
		pg.setsAraAtoms(sAra);
        pg.setGroups();
	}

    public void setAromatizationType(int aromType) {
        aromatizationType = aromType;
        rings = null;
    }

    public int getLargestRingIndex(int atomIndex) {
        return getRings().getLargestRingIndex(atomIndex);
    }

    /**
     * Reads the rings field directly, so getRings must already have built the analyzer.
     */
    public boolean[] isInRing() {
        return rings.isInRing();
    }

    public int[] getSigmaAtomType() {
        return sigmaAtomType;
    }

    public int[] getSemiAromaticAtomIndexes() {
        return sAra;
    }

    public int[] getSemiAromaticAtomRIndexes() {
        return sAraRIndx;
    }

    /**
     * Both indices must be heavy atoms of mol; the lookup goes through the atom objects.
     */
    protected int getBondType(int atom1, int atom2) {
        return mol.getAtom(atom1).getBondTo(mol.getAtom(atom2)).getType();
    }

    private boolean isImplicitHBond(int atom1, int atom2) {
        return atom1 >= MOLATOMS || atom2 >= MOLATOMS;
    }

    private boolean isSingleBondedAraAtom(int i) {
		int pc = atomArray[i].getAtno();
		int chg = atomArray[i].getCharge();
		int L = cHtab[i].length;
		int ac;
		// True for C or Si with three connections and charge -1 or +1, or neutral with a
		// non-aromatic double bond; neutral two-connected S or O; neutral N with three
		// aromatic-bond neighbours or no such double bond, two-connected and radical, or
		// four-connected with three aromatic neighbours; N+ with that double bond; two-connected
		// non-radical N-.
		if (pc == 6 || pc == 14) {
			if (chg == -1) {
				if (L == 3) {
					if (getAraNbCount(i) == 3)
						return true;
					else
						return true;
				}
			} else if (chg == 1) {
				if (L == 3) {
					if (getAraNbCount(i) == 3)
						return true;
					else
						return true;
				}
			} else if (chg == 0) {
                if (L == 3 && isArAOxideLike(i)) {
					ac = getAraNbCount(i);
					if (ac == 2)
						return true;
					else
						return true;
				}
			}
		} else if (pc == 16) {
			if (chg == 0) {
				if (L == 2) {
					ac = getAraNbCount(i);
					if (ac == 2)
						return true;
					else
						return true;
				}
			}
		} else if (pc == 8) {	// O
			if (chg == 0) {
                if ( L == 2) {
                	ac = getAraNbCount(i);
					if (ac == 2)
						return true;
					else
						return true;
				}
			}
		} else if (pc == 7) {
			if (chg == 0) {
                if (L == 3) {
					if (getAraNbCount(i) == 3)
						return true;
					else if (!isArAOxideLike(i))
						return true;
				}
                else if (L == 2) {
					if (isRadical(i))
						return true;
				} else if (L == 4) {
                	ac = getAraNbCount(i);
					if (ac == 3)
						return true;
					else if (ac == 2 && isImpHGiven(i))
						return true;
				}
			} else if (chg == 1) {
				if (isArAOxideLike(i))
					return true;
				} else if (chg == -1) {
                if (L == 2)
					if (!isRadical(i))
						return true;
			}
		} else if (pc == 15) {
			if ( L == 5)
				return true;
		} else if (pc == 33) {
			if (chg == 0) {
				if ( L == 4) {
					if (getAraNbCount(i) == 3)
						return true;
					else
						return true;
				}
			}
		} else if (pc == 34 || pc == 52) {
			if (chg == 0) {
                if (L == 2) {
					ac = getAraNbCount(i);
					if (ac == 2)
						return true;
					else
						return true;
				} else if (L == 4) {
                	ac = getAraNbCount(i);
					if (ac == 3)
						return true;
					else if (ac == 4)
						return true;
					}
			}
		} else if (pc == 5) {
			if (chg == 0 && L == 3) {
				if (getAraNbCount(i) == 3)
					return true;
				else
					return true;
			}
		}
		return false;
	} // isSingleBondedAraAtom()

}
