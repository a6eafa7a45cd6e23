package beldetia.calculations;

import beldetia.calculations.pka.Ionizer;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.DearomatizePlus;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.calculations.tautomerization.TautomerizationObserver;
import com.beldetia.calculations.tautomerization.TautomerizationObserverFactory;

/**
 * Generates tautomers, and finds the most stable tautomer, etc.
 * <hr>
 * <pre>
 *   The user gets exclusive control over the operation by the <i>public</i> methods of
 *   this class.
 * </pre>
 * <hr>
 */
public final class Tautomerization {

	/**
	 * NaN means no time limit, and generateCanonicTautomer then runs in the caller's thread.
	 */
	private double timeLimit = Double.NaN;
	private double elapsedTime;
	
	boolean aromatizalj = true; // aromatize the dearomatized structure

	private Molecule inputMol;
	private Molecule actMol;
	private Molecule resultCanonicMol;
	
	/** Sgroup property name */
	public static final String SGROUP_PROPERTY_NAME = "BEC";
	/** Sgroup property name of the normal canonical tautomer */
	public static final String NORMAL_CANONICAL_SGROUP_PROPERTY_NAME = "TNC";
	/** not transfered electron symbol */
	public static final String ELECTRON_SEPARATOR = "e";
	/** Deuterium */
	public static final String DEUTERIUM_SEPARATOR = "D";
	/** Tricium */
	public static final String TRICIUM_SEPARATOR = "T";

	private MProgressMonitor progressMonitor = null;

	Molecule mol; // targetm. mol (transformed mol.)
	Molecule oMol; // aromatic input of mol.
	Molecule neutraloMol; // if the mol.is aromatic
	Molecule fMol; // actual branch (child)
	Molecule parentM; // input parent molecule
	Molecule childM; // product molecule.
	MolAtom[] atomArray;
	MolAtom[] oAtoms; // aromatic input array of MolAtoms.
	int[] atomIndexMap;
	Interaction HBDA; // Mutually defined donors and acceptors
	private Charge charge; // Charge properties
	private PolarGroups polarGroups; // Mutual polar groups
	private boolean criticalError; // a critical error flag
	private RingAnalyzer rings; // SSSR
	private Ionizer ionizer;

	LonePairCounter LPc;
	DearomatizePlus DP;
	CanonicTautomer canT;
	CanonicTautomer canonicTautomer; // canonic tautomer

	CanonicResonant canonicResonant;

	int[][] cHtab; // connectivity-H best table
	int[][] ocHtab; // connectivity-H base table; molAtom order - molecule order match.
	int[] Acceptors; // total list of acceptors; list contents - Molecule allocation.
	int[] Donors; // total list of donors; list contents - Molecule allocation
	int[] DonAcc; // total list of donors and acceptors;

	int dCount; // donor count
	int aCount; // acceptor count
	protected int[][] tAtoms;// grouping of atoms of input molecule
	protected int[][] tPath;// grouping of shortest paths with endpoints of
	protected int[][] latentPath;// paths used to generate final

	// combined and simple flavours of tautomers
	int atomCount; // mol. atom count (oMol);
	int[] sumTautomer;
	int tautomerCount; // total properly tautomeric couple (shs tautomers)
	int latentTauCount; // latent couples
	int sphereSize;
	int[][] di;// mutual distances btwn atoms
	int[] delocAble;
	int[] sAtom;// delocalizable gathered atoms
	int[] aAtom;// array of the original donors and acceptors

	int[][] tCharge;
	// tautomeric related charge state properties
	int[][] tHCount; // hydrogen count (atom match and implicit)
	int[][] tExpHCount; // expH atomic values (atom match)
	int[][] tECount; // electron (delocalized) count (atom match)
	int[][] tLPCount; // atomic lp count (atom match)
	int[][] tRCount; // real radical (possible unpaired electron) count (atom match)
	int[][] implicitRCount; // implicit radical (valence hole) count (atom match)
	int[][] initBonds; // initial real bonds between atoms; bondecount
	String[] tSmiles; // tautomer smiles strings for comparison
	int[] tExist; // permanent tautomer existence flag
	int[] initCharge; // initial atomic charge rev (atom match), before changes
	int[] initHCount; // initial implicit hydrogen count (atom match), before changes
	int[] hydrogenType; // hydrogen type for deuterium-tritium separation
	int[] initECount; // initial electron count (atom match), before changes
	int[] initLPCount; // initial lp count (atom match), before changes
	int[] initRCount; // initial real radical count (atom match), before
						// changes
	int[] gn; // generic number of donors; dependent in source conditions, the complexity.
	int[] nbCount; // nb count - large coordination
	int[] protonC; // proton type characteristics
	double[] mass; // heavy isotope mass
	int[] donorType; // type of the donor;
	int[] acceptorType; // type of acceptor
	int[] notSpontanDonor; // non spontan donor (dependent on KIP factor)
	int[] biasedDonor; // biased donor
	int[] notSpontanAcceptor; // non spontan acceptor (dependent on KIP factor)
	int[][][] tCtab; // matrix containing arrays of bond orders as given in
						// tBtab
	int[][][] tBtab; // matrix containing the start-end atoms over tAtoms
						// indexes
	// and resulting bond order
	int aSize; // array size of tAtoms;
	int actMultiplicity; // molecule multiplicity - radical calculation
	double pH = Double.NaN;
	double calcStatus; // calculation load status

	final int EMPTY = -100;
	final int UNKNOWN = -1;
	final int KNOWN = 1;
	final int DELOCABLE = 1; // gather "rules"
	final int DONOR = -1;
	final int ACCEPTOR = 1;
	final int NOTEXIST = -1;
	final int SIMPLETAUTOMER = 1;
	final int COMBINEDTAUTOMER = 2;
	final int LATENTTAUTOMER = 3;
	final int XXXH = 100000;// XXX H
	final int HT = 10; // charging correction factors for XXXH and NbH algorithm.

	int Tmax = 5000;
	boolean tauStop;
	// stop for combined tau. generation
	boolean latentTauStop; // stop for latent tau generation
	boolean baseTautomer;
	boolean latentTautomer; // the actual tautomer is the latent one with
							// exotic
	// moieties
	boolean latentTCreation;// flag to indicate the creation of the latent
							// molecule (reverse status as latentTautomer)
	boolean restrict; // up-down parity restriction status
	boolean pathCheck; // tautomeric path check flag.
	boolean OpenChine; // open chain tautomerism switcher.
	boolean pathCheckAliAcc; // acceptor doesn't create atromatic groups
	boolean chargeFlag; // general charge status - tau. couple contains atoms
						// with (+) or (-) charge.
	boolean falseTautomer; // non-tautomerization error exists
	boolean commonParentAtom; // general parent atom creating tau. couple.
	boolean DDorAACouple; // main flag symmetric don-don (acc-acc) tautomerism
	boolean allowPosResonance; // positive charge delocalization is allowed
	boolean radicalExist; // target molecule has radical
	boolean TauCreated; // tautomer is created
	boolean itStep; // step value
	boolean methylDonor;

	// system of charge properties
	boolean postFilterStep; // post step is performed
	boolean resChgCalc;

	// prestandard treatment activator flags.
	int ActDonorType;
	int ActAcceptorType;

	final int RADICAL = 1;
	final int BOND = 2;
	final int LP = 3;
	final int HOLE = 4;
	final int HOLELP = 5;// hole to lone pair spiral
	final int RADLP = 6;
	final int RADRAD = 7;// radical to radical spiral from one atom to another -
	// unit distance
	final int RADJUMP = 8;
	final int LP_RADJUMP = 9;
	final int LP_COORDINATIVE = 10;
	final int MAXMULTIPLICITY = 6;

	// boolean accessors
	boolean chargeResonance = true; // generate also charge displacement moieties
	boolean allowSymmetryFiltering = true; // this allows symmetry filtering
	boolean getResStructures = false; // outputs also charge filtered (resonant)
	boolean getMajorRestructures = true; // outputs also the latent tautomeric structures.
	boolean storeAtomIndex = false; // outputs the order of atoms for
									// canonicalization of the molecule.
	boolean dominantTautomerization = false; // generates the dominant tautomer only
	int fixBondType;
	int crossAtom;
	int mainPath; // represents the tType definition
	int parentT1; // tautomeric parent atom on path tPath
	int parentT2; // tautomeric final atom on path tPath
	int tautomerType; // represents the tType definition of an act. tautomer
	int tCount; // shortest? tau counter
	int degCount = 0;
	int[] IslandIndex;
	boolean CanonicalParentConserved = true;

	// rational tautomerization
	boolean canTaur; // canonic tau is on board
	boolean canReso; // canonic resonance generation is on board
	double[] tauRatio; // tautomerization ratio value using Cs
	int[][] tauND; // ratio for the smallest value 2D
	double[] tauDist;
	int[] tauDistOrder;
	boolean majorTautomericFormAvailable;
	boolean pHTauDistAvailable;
	boolean dominantTauDistCalc = false;
	double tauMinValue = 0.00001;
	double pHLower = 0.00;
	double pHUpper = 14.00;
	double pHStepSize = 1.00;
	double[] pHPoints = null;
	int pHStepCount;
	double[][][] pHTauDistVal;
	Molecule[][] pHTauDistMol;
	int[][] pHTauDistInfo;
	int[] shortTauIndex;
	int sumMspCount;
	int sumTauRatioCount;
	int domTauCount;
	boolean molSymmetry;
	int[] atomSymInfo;
	int[] daSymInfo;

	// advanced parameters
	int pL = 4; // optimal path lenght criteria
	boolean applyPathLengthCriteria = true;// apply pathlength criteria
	final double mpKaTol = 17.0;// use almost all tautomers - extension is not
								// infinite!!
	int chgCount;

	protected boolean protectExpH = true;
	boolean protectAromacity = true; // protection of the aromaticity
	boolean oneCR4Allowed = false;
	boolean protectCharge = false; // allow all charged species delocalizable
	boolean excludeAntiAromaticity = true; // original behaviour
	boolean protectRadicalCount = true; // maintain radical count
	boolean impHFlag = true; // implicit hydrogen

	// aromaticity, antiaromaticity
	int AraOx; // aromatic ox status; TRUE when AraOx = 1;
	// aromatic lone pair on nitrogen flag
	int actRInd; // active ring index at findAromaticRing.

	boolean tauError;
	boolean structError;
	int[] scIndx;
	double[] tauScore; // tautomerization score for sub-sequental filtermetrics
	int[] tauProp;
	
	boolean canonicParentProtected = true;
	boolean canonicType = false;
	int sMax = 200;// max sgroups
	int combMax = 200;// max combined
	int latMax = 200;// max latent
	boolean sTStop;
	boolean cTStop;
	boolean lTStop;
	int nGPACount; // no-generic protection (secondary) count for imine move
	int[] nGenProtAra;// buffering array for nonGeneric protection of aromaticity.
	int exclAra; 
	int araCount; // aromatc ring count
	int[] exAra; // exocyclic aromatic ring-acceptor (inert sg)
	int[] oddAra; // odd ring not ksp for neutralization
	int exclAli;
	int[] exAli;
	int[] heteroD; // hetero atom donors 
	int[] heteroA; // hetero atom acceptors (protect aromaticy)
	boolean[] forcedA; // forced atom protection
	int[] araIsland; // impregnable aromaticity couple.
	int[] protectedDB; // just regisegistraion of accepted dbond across multiple acceptors - level II
	int[] parityOfAtom; // mirror type of chirality (stereoisomerism)
	int[] wux; // dependent on protectCisTransinfo
	int[] wuxType;
	final int TetraWavy = 1; // tetrahedral wavy of chirility
	final int UnspecEZ = 2; // Unspecified EZ Bond
	final int CorT = 3; // wobbly C or T bond.
	final int CrossX = 4; // cross
	boolean tSearch;
	boolean insulatorAtom; // now used only for neutralization
	int tauCoupleType;
	final int SIMPLE = 1;
	final int COMB = 2;
	final int LATENT = 3;

	public final int MINORNORMAL = 11;
	public final int PHOTONORMAL = 12;
	public final int UNSUPPORTED = 20;
	public final int STABILIZED = 30;
	public final int SEMI_STABILIZED = 30;

	int islandCount;

	boolean protectCisTransinfo = false; // cis-trans, is the global stereochemical protection
	boolean excludeChiralCenters = false; // used also in nonStdcalc
	boolean genericCalc;// used also for interior purpose
	boolean nGeneric = false;// no generic filter; not-really generic set
	boolean stdCalc;
	boolean excludeStrictChiralCenters = false;
	int[] lAra; // double sized aromatic index MolAtom numbers
	int[] CAtIndx; // atom index (molecule order) with explicit hydrogens generate molecule.
	int[] indxShift; // indxShift transfer betwen oMol
	int[] newOldIndexMap; // aromatic input to dearomatized output index correlation/remapping 
	int[] oldNewIndexMap; // dearomatized input to aromatic output index correlation
	int[] aA; // actual advanced acceptors - for stereochemistry stuff...
	int[][] tauCouples;
	int[] initExpHCount;
	
	int actAraCount;
	boolean ketenAllowed = true;
	boolean protectStableGroups = false;
	boolean protectEsterGroups = true;
	boolean protectAmideGroups = false;
	boolean protectSulfuracidGroups = false;
	boolean protectCOOH = false;
	boolean protectAraDiaza = false; // not to destroy aromaticity
	boolean protectGlyoxim = false; // not to destroy glyoxime as a chelat; special aliphatic mole
	boolean protectNitroso = false;
	boolean stdCanonic = false; // standard canonic - parent of the normal canonic form
	// stdCanon is only for standardization.
	boolean resonanceRecomended;
	boolean oMolNeutralized; // if this is true - no extra dearomatize command - otherwise canonicalNeutralized results.
	boolean noResonant;
	boolean molAbsStereo; // absolute steric element is amongst us.
	int expHCount;
	boolean partialNeutralization = false;
	boolean showWigglyBond = true;
	boolean protectKekuleForm = false;
	boolean ringChainTau = true;
	
	// active variables
	int tRingCount;
	int tRIndex;
	int actAtomIndx;
	int actInertAraX;
	int actkeyatom; // actual keyatom, the original source of the proton - activator
	int actBType;
	int actDon;
	int actAcc;
	int actCDonor;
	int actFalseCarbonAcceptor;
	int actFalseHeteroAcceptor;
	int actIndex;
	int actForcedA;
	int actOverLapIslanIndex;
	int actExclAraCount;
	int actCommonNb; // common neighbour between donor and acceptor
	int actAraAcc;
	MolAtom actMolAtom;
	int[][] ringTauInfo;// 1D ringCount; 2D: TautomerCount
	int[][] ringTauCounter;
	int[] rsize; // ring size for steric optimization
	boolean[] upari; // CT position.
	boolean[] su_up; // substiuent up
	boolean ringTauStep = false;
	int actRingLpAtom; // exocyclicAtomLp
	int actRing; // ring invoked
	int actTindex;
	
	private int[] aza; // aza index structure contains exocyclic imineNot before reachable by path.

	int[] spl; // storing the standard pathLength for each tautomer couple.
	boolean ratTau = false; // rational tautomerization
	boolean[] osetting; // original aromacity setting for rational tautom.
	int opL; // original pathlength
	boolean allTau = true; // all tautomerization...

	private boolean isProtein = false;
	private boolean canResCanTaur = false;
	Molecule actLatent;
	boolean latentAtomCheck = false;
	int actLatentAtom;
	boolean latentAtomBlocked;
	boolean exAD; // exocyclic AD 
	int[] exADCouples;
	int[] vv;// used for comparing path order or direction
	
	boolean resonantMsFilltering;
	// for resonant microstates filtering only
	// new variables
	int[] TdegCount;
	boolean oddDist;
	int actCCount; // common carbon atoms
	boolean ChangeYlide = false;
	int kIncType;
	int araCpCount;
	int araXCount;
	int araTXCount;
	int araExoDbCount;
	int araCrCount;
	int araExoSgCount;
	int araJCCount;
	boolean[] araID;
	int isoStericIndex;
	boolean majorTauSearching = false; // overriding mechanism for tau search
	
	int actPIndex;
	int actCIndex;

	private static final TautomerizationObserver OBSERVER = TautomerizationObserverFactory.getObserverOrNull();

	int loopCount;
	
	boolean saltFlag;
	boolean criticPathAtom; //criticalPathAtoms
	boolean blockerDonNb;

	/** Creates and sets a Tautomerization object.*/
	public Tautomerization() {
		// The observer is optional and may be null, so every use is guarded.
		if (OBSERVER != null)
			OBSERVER.constructor();
	}

	/**
	*  Sets time limit to be used for tautomers generation
	*/
	public void setTimeLimit(double t) {
		this.timeLimit = t;
	}

	/**
	*  Gets the time limit used for tautomers generation
	*/
	public double getTimeLimit() {
		return this.timeLimit;
	}

	/**
	*  Sets whether the Kekule bond pattern of the input is kept when
	*  the structure is dearomatized
	*/

	public void setProtectKekuleForm(boolean pkf) {
		this.protectKekuleForm = pkf;
	}

	/**
	*  Returns the new-to-old atom index map, or null if a critical error occurred
	*/
	public int[] getNewOldIndexMap() {
		// The map is withheld after a critical error because it may not match the returned
		// structure.
		if (getCriticalErrorFlag())
			return null;
		return newOldIndexMap;
	}
	
	 /**
    *  Returns the old-to-new atom index map, or null if a critical error occurred
    */
	public int[] getOldNewIndexMap() {
		if (getCriticalErrorFlag())
			return null;
		return oldNewIndexMap;
	}

	/**
	 * Concatenates the per-fragment atom index arrays into one CAtIndx, shifting each fragment's
	 * entries by the atom count of all earlier fragments. Example: fragments of 3 and 2 atoms with
	 * rows {0,1,2} and {1,0} give {0,1,2,4,3}. fac must equal the summed row lengths, and x[i]
	 * must be the atom count of fragment i.
	 */
	private void setMultiCatIndex(int[][] yy, int fgc, int fac, int[] x) {
		// this is the MultiMolecule part...
		CAtIndx = new int[fac];
		int s = 0;
		int k = 0;
				
	for(int i=0;i< fgc;i++){
	for(int j=0;j<(yy[i]).length;j++){
		CAtIndx[k] = yy[i][j] + s;			
		k++;
		}
	// The offset grows after the row is copied, so fragment 0 is never shifted.
	s = s + x[i];			
	}
	}

	/**
	 * Creates a Molecule representing generic standard tautomer of the
	 * provided structure or molecule container.
	 * 
	 * @return a Molecule (or other container) representing generic standard
	 *         tautomer provided a molecule container is not found protein. The
	 *         original result is given in such a case.
	 */
	public Molecule createGenericTautomer() {
		Molecule m = mol.cloneMoleculeWithDocument(); // initialMolecule
		Molecule res = new Molecule(); // test the multi molecule structure
		
		if (isProtein) {
			return m;
		} else {
			// The fragmentation type passed here must match the one given to findFrags. yy and x
			// are sized from y but indexed by frags.length.
			int y = mol.getFragCount(1);
			boolean overAllError = false;

			// Only multi-fragment input is split. A single fragment goes straight to
			// createGenericTautomerMain with the clone.
			if (y > 1) {
				int[][] yy = new int[y][];
				int[] x = new int[y];
				int fac = 0;
				MoleculeGraph[] frags = mol
						.findFrags(Molecule.class, 1);
				MoleculeGraph frag = frags[0];
				for (int i = 0; i < frags.length; i++) {
					frag = frags[i];
					m = (Molecule)frag;
					Molecule r = createGenericTautomerMain(m);
					if (criticalError) {
						initCatIndex(r.getAtomCount());
						// A failing fragment is still fused into the result. overAllError makes
						// the flag set after the loop report a failure in any fragment, not only
						// the last.
						overAllError = true;
					}
					res.fuse(r);
					x[i] = r.getAtomCount();
					fac += CAtIndx.length;
					yy[i] = new int[CAtIndx.length];
					// yy[i] keeps a reference to the current CAtIndx, and the array allocated just
					// above is dropped. Rows stay distinct only while each per-fragment call
					// assigns a new array to CAtIndx.
					yy[i] = CAtIndx;
				}
				setMultiCatIndex(yy, y, fac, x);
				setCriticalErrorFlag(overAllError);
				return res;
			} else {
				Molecule r = createGenericTautomerMain(m);
				return r;
			}
		}
	}

	/**
	 * Temporarily overrides the protection flags for the generic run and restores them before
	 * returning. Callers see their own settings again after a normal return.
	 */
	private Molecule createGenericTautomerMain(Molecule mm) {
		// save the environmental variables before overriding them
		boolean pEster = protectEsterGroups;
		boolean pCisTrans = protectCisTransinfo;
		boolean pAromacity = protectAromacity;
		boolean pAntiAra = excludeAntiAromaticity;
		boolean pSChiralCent = excludeStrictChiralCenters;
		

		// Without nGeneric, every protection is switched off so that the widest tautomer set is
		// covered. With nGeneric, aromaticity, anti-aromaticity, ester groups and strict chiral
		// centres are protected instead.
		if (!nGeneric) {
			protectEsterGroups = false;
			protectCisTransinfo = false;
			protectAromacity = false;
			excludeAntiAromaticity = false;
			excludeStrictChiralCenters = false;
			
		} else {
			
			protectAromacity = true;
			excludeAntiAromaticity = true;
			protectCisTransinfo = false;
			protectEsterGroups = true;
			excludeStrictChiralCenters = true;
		}

		

		genericCalc = true;
		setMolecule(mm);
		initCalc();
		if (criticalError) {
			return mm;
		}
		setTauIslands(); // tautomeric islands
		// With no tautomeric islands, no data Sgroups are made. The structure is returned with
		// charges set back, explicit hydrogens handled and, when aromatizalj is set,
		// re-aromatized.
		if (islandCount != 0) {
			createDataSgroups();
		} else {
			chgBack();
			setExplicitHydrogens(oMol, -1);
			if (aromatizalj) {
				oMol.aromatize(2);
			}
		}

		genericCalc = false;

		//restore back the original environmental protection set
		protectEsterGroups = pEster;
		protectCisTransinfo = pCisTrans;
		protectAromacity = pAromacity;
		excludeAntiAromaticity = pAntiAra;
		excludeStrictChiralCenters = pSChiralCent;
		
		
		// The result is oMol, the working copy built by setMolecule and initCalc, not the mm
		// argument.
		return oMol;
	}

	
	/**
	*  Neutralization of the targetMolecule is performed. Only the molecule (and not the descendants given by createTautomers command)
	*/

	public void setPartialNeutralization(boolean pn) {
		this.partialNeutralization = pn;
	}

	public void setTauMinValue(double tm) {
	//dominant (most stable) tautomer determination
		tauMinValue = tm;
	}

	/**
	 * The Kekule pattern is copied from k only when protectKekuleForm is on and k is non-null. It
	 * must happen before dearomatize() so that the copied bonds guide the result.
	 */
	private void dearomatize(Molecule m, Molecule k) {
		if (k != null && protectKekuleForm) {
			setKekuleBondPattern(m, k);
		}
		
		m.dearomatize();
	}

	/**
	 * Returns {negative, positive without implicit H, positive with implicit H}. Only charge
	 * exactly -1 counts as negative, and only charges above +1 count as positive. A +1 atom is
	 * counted nowhere.
	 */
	private int[] setFragChgFlag(Molecule m) {
		int[] f = new int[3];
		int n = 0; // negative counter
		int ph = 0;
		int p = 0; // positive count
		int ac = m.getAtomCount();
		int chg = 0;
		for (int i = 0; i < ac; i++) {
			chg = m.getAtom(i).getCharge();
			if (chg == -1) {
				n++;
			} else if (chg > 1) {
				// positive species with H
				if (m.getAtom(i).getImplicitHcount() != 0) {
					ph++;
				} else {
					p++;
				}
			}
		}

		f[0] = n;
		f[1] = p;
		f[2] = ph;
		return f;
	}

	/**
	 *  Canonicalization of tautomers
	 *
	 *@return    a canonical tautomer for a given Molecule or other allowed
	 *      container
	 */
	public Molecule createCanonicTautomer() {
		Molecule m = mol.cloneMoleculeWithDocument(); // initialMolecule
		Molecule res = new Molecule(); // test the multi molecule structure
		
		if (isProtein) {
			return m;
		} else {
			// Fragments are found with type 0 here, unlike the type 1 used by
			// createGenericTautomer, so the two methods may split the same input differently.
			int y = m.getFragCount(0);
			int[][] fragChg = new int[y][3];
			boolean overAllError = false;

			if (y > 1) {

				int[][] yy = new int[y][];
				int[] x = new int[y];
				int fac = 0;
				MoleculeGraph[] frags = m
						.findFrags(Molecule.class, 0);
				MoleculeGraph frag = frags[0];

				for (int i = 0; i < frags.length; i++) {
					fragChg[i] = setFragChgFlag((Molecule)frags[i]); // anion and cation handling

				}

				for (int i = 0; i < frags.length; i++) {
					frag = frags[i];
					m = (Molecule)frag;

					Molecule r = generateCanonicTautomer(m);
					if (tauError) {
						initCatIndex(r.getAtomCount());
						overAllError = true;
					}

					// When a fragment yields no tautomer, the original fragment is fused in its
					// place so that the atom counts in x still line up with res.
					if (r == null) {
						res.fuse(frags[i]);
						x[i] = frags[i].getAtomCount();
					} else {

						res.fuse(r);
						x[i] = r.getAtomCount();
					}
					fac += CAtIndx.length;
					yy[i] = new int[CAtIndx.length];
					yy[i] = CAtIndx;

				}
				// new index creation.
				setMultiCatIndex(yy, y, fac, x);
				// A per-fragment tauError takes precedence. Otherwise the flag left by the last
				// fragment's run decides.
				if (!overAllError) {
					overAllError = getCriticalErrorFlag();
				}
				
				setCriticalErrorFlag(overAllError);
				return res;
			} else {

				Molecule r = generateCanonicTautomer(m);
				
				return r;
			}
		}
	}

	private Molecule generateCanonicTautomer(Molecule mm) {
		canTaur = true;
		setRatTauConditions(true);
		setTargetMol(mm);

		long start = System.currentTimeMillis();

		// NaN, the default, means no limit, and the calculation runs directly in the calling
		// thread.
		if (!Double.isNaN(getTimeLimit())) {
			start = System.currentTimeMillis();
			// timeLimit is in seconds and is cast to long before scaling, so the fraction is
			// dropped: 2.5 gives an end time 2000 ms ahead.
			long endTime = System.currentTimeMillis() + (long)1000 * (long)timeLimit;

			// The worker runs calculateCanonicTau on this same object, so it writes
			// resultCanonicMol, CAtIndx and tauError while this thread waits. Until it finishes,
			// resultCanonicMol still holds the input, which calculateCanonicTau assigns first.
			TimeLimitedTask t = new TimeLimitedTask(this);
			t.start();

			// This is a busy wait with no sleep. It ends when the worker thread dies or the
			// deadline passes, whichever comes first. The worker is not stopped at the deadline.
			while ((System.currentTimeMillis() < endTime) && (t.isAlive())) {
				// wait for time-limited canonicalization
			}

			double calct = (double) (System.currentTimeMillis() - start) * 0.001;
			// tauError is set from the measured wall time, not from whether the worker finished. A
			// run that ends just under the limit keeps the error flag the worker left.
			if (calct >= this.timeLimit) {
				tauError = true;
			}

		} else {
			calculateCanonicTau();
		}

		setElapsedTime((double) (System.currentTimeMillis() - start) * 0.001);
		return getResultCanonicMol();

	}

	
	private void setElapsedTime(double e) {
		this.elapsedTime = e;
	}

	
	private double getElapsedTime() {
		return this.elapsedTime;
	}
	
	
	private void calculateCanonicTau() {
		resultCanonicMol = actMol;
		tauError = false;
		canonicTautomer = new CanonicTautomer();
		if (isStandardization()) {
			canonicTautomer.stdCalc = true;
		}
		// With canonicParentProtected set, CanonicTautomer works on a clone, so actMol is left
		// unchanged. Otherwise it receives actMol itself.
		if (canonicParentProtected) {
			canonicTautomer.setMolecule(actMol
					.cloneMoleculeWithDocument());
		} else {
			canonicTautomer.setMolecule(actMol);
		}
		canonicTautomer.setCanonicType(canonicType);
		canonicTautomer.setTautomerPathLengthCriteria(pL);
		// Rational tautomerization always hides wiggly bonds, whatever showWigglyBond is set to.
		if (ratTau) {
			canonicTautomer.setWigglyBondVisibility(false);
		} else {
			canonicTautomer.setWigglyBondVisibility(showWigglyBond);
		}
		canonicTautomer.protectAmideGoups(protectAmideGroups);
		canonicTautomer.protectAraDiaza(protectAraDiaza);
		canonicTautomer.protectSulfurAcidGroups(protectSulfuracidGroups);
		canonicTautomer.protectCOOHGroups(protectCOOH);
		canonicTautomer.protectGlyoximGroups(protectGlyoxim);
		canonicTautomer.protectNitrosoGroups(protectNitroso);
		canonicTautomer.setRatTauFlag(ratTau);
		// Standard canonic mode forbids ketens even when ketenAllowed is true.
		if (stdCanonic) {
			canonicTautomer.setKetenFormationAllowed(false);
		} else {
			canonicTautomer.setKetenFormationAllowed(ketenAllowed);
		}
		canonicTautomer.setStdCanonicFlag(stdCanonic);
		canonicTautomer
				.setParentOfCanonicalStructureConserved(canonicParentProtected);
		canonicTautomer.setPartialNeutralization(partialNeutralization);
		canonicTautomer.protectAromaticAtomCount(protectAromacity);
		canonicTautomer.protectAntiAromaticAtomCount(excludeAntiAromaticity);
		canonicTautomer.excludeChargedAtoms(protectCharge);
		canonicTautomer.protectCT(protectCisTransinfo);
		canonicTautomer.excludeStrictChiralCenter(excludeStrictChiralCenters);
		canonicTautomer.excludeChiralCenter(excludeChiralCenters);
		canonicTautomer.calcCanonicalTautomer();
		tauError = canonicTautomer.getCriticalErrorFlag();
		// Rational conditions are switched off before the result is read. Every canonic run
		// therefore ends with them off, even if ratTau was set by the caller.
		setRatTauConditions(false);
		Molecule m = canonicTautomer.getCanonicalTautomer();
		setResultCanonicMol(m);
		// CAtIndx is replaced by the canonicaliser's index, and the fragment loops read it right
		// after each call.
		CAtIndx = canonicTautomer.getcatIndx();
		
	}

	private void setResultCanonicMol(Molecule m) {
		this.resultCanonicMol = m;
	}

	
	private Molecule getResultCanonicMol() {
		return this.resultCanonicMol;
	}

	private void setTargetMol(Molecule m) {
		this.actMol = m;
	}

	private Molecule getTargetMol() {
		return this.actMol;
	}

	class TimeLimitedTask extends Thread {
		Tautomerization ct;

		public TimeLimitedTask(Tautomerization ct) {
			this.ct = ct;
		}

		private void runCalc() {
			ct.calculateCanonicTau();
		}

		@Override
		public void run() {
			runCalc();
			// The interrupt flag is set first so that join() on the current thread throws
			// InterruptedException at once. A thread joining itself would otherwise wait for its
			// own end forever.
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
	}

	
	/**
	 * This runs on mol, or on a clone of it when canonicParentProtected is set, and it leaves
	 * tauError from the resonance run.
	 */
	protected Molecule createCanonicResonant() {
		canonicResonant = new CanonicResonant();
		if (canonicParentProtected) {
			canonicResonant
					.setMolecule(mol.cloneMoleculeWithDocument());
		} else {
			canonicResonant.setMolecule(mol);
		}
		canonicResonant
				.setParentOfCanonicalStructureConserved(canonicParentProtected);
		canonicResonant.calcCanonicalResonant();
		tauError = canonicResonant.getCriticalErrorFlag();
		return canonicResonant.getCanonicResonant();
	}

	/**
	 * This is true only when both ratTau and canTaur are set, neither dominantTautomerization nor
	 * allTau is set, and the run is neither generic nor standard. With the default allTau of true,
	 * it returns false.
	 */
	private boolean isNormalCanonic() {
		if ((ratTau) && (canTaur)) {
			if (!dominantTautomerization && !allTau) {
				if ((!genericCalc) && (!stdCalc)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Both stdCanonic and stdCalc must be set. createStandardTautomer sets them together and
	 * clears them together.
	 */
	private boolean isStandardization() {
		if ((stdCanonic) && (stdCalc)) {
			return true;
		} else {
			return false;
		}
	}

	
	
	
	/**
	 * Creates a Molecule representing a standard canonic tautomer of
	 * the provided structure or molecule container.
	 * 
	 * @return a Molecule (or other container) representing standard tautomer.
	 *         Genericity is not preserved
	 */
	public Molecule createStandardTautomer() {

		
		// Only pL, showWigglyBond, ratTau and ketenAllowed are saved and restored. The protect
		// flags and stdCanonic are set to false afterwards whatever they held before, so an
		// earlier true setting of them does not survive this call.
		int opL = pL;
		boolean sWb = showWigglyBond;
		boolean r = ratTau;
		showWigglyBond = true;
		boolean ka = ketenAllowed;

		// The standard form always uses path length 4 and forbids keten formation, independent of
		// the caller's settings.
		pL = 4;
		ketenAllowed = false;
		protectAmideGroups = true;
		protectAraDiaza = true; // protect not to destroy aadiaza tautomer...
		protectSulfuracidGroups = true;
		protectCOOH = true;
		protectGlyoxim = true;
		protectNitroso = true;
		stdCanonic = true;
		stdCalc = true;
		ratTau = true;

		Molecule st = createCanonicTautomer();

		// restore back default settings.
		pL = opL;
		showWigglyBond = sWb; 
		protectAmideGroups = false;
		protectAraDiaza = false;
		protectSulfuracidGroups = false;
		protectCOOH = false;
		protectGlyoxim = false; 
		protectNitroso = false;
		stdCanonic = false;
		ketenAllowed = ka;
		stdCalc = false;
		ratTau = r;
		

		return st;
	}

	
	
	/**
	 * spl has one entry per donor, in indexes 0 to dCount-1, followed by one entry per acceptor.
	 * Every entry starts at pL.
	 */
	private void setStandardPathLength() {
		spl = new int[dCount + aCount];
		for (int i = 0; i < dCount; i++) {
			int da = getDonAccAtom(i);
			spl[i] = pL;
			// For these ring donors the limit is fixed at 2 regardless of pL, so with the default
			// pL of 4 they get 2 and all others get 4.
			if (protonC[da] == 6 && charge.isInRing()[da]) { // ring carbon donor
				spl[i] = 2; // reduced path length
			}
		}
		for (int j = dCount; j < spl.length; j++) {
			spl[j] = pL;
		}
	}

	
	
	
	
	
	/**
	 *  Returns the current state of tautomeric ring chain shift.
	 */

	public boolean isRingChainTauotmerizationAllowed() {
		return this.ringChainTau;
	}

}
