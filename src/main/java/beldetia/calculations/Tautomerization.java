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
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolBond;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.util.moleculeutil.MoleculeGraphUtil;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Generates tautomers, and finds the most stable tautomer, etc.
 * <hr>
 * <pre>
 *   The user gets exclusive control over the operation by the <i>public</i> methods of
 *   this class.
 * </pre>
 * <hr>
 * This class is a Programming Interface of Tautomer Structure Generator
 * Tautomer and resonance structure calculation.
 * Atom indices are valid only below oMol.getAtomCount(). cHtab entries at or above that count are
 * skipped everywhere. Several boolean helpers also leave a second result in actAtomIndx or actAcc,
 * so callers must read it straight after the helper.
 * Internal class to make modified molecule graph for tautomerization
 * Bond checks read fMol when they test for aromatic bonds (type 4) and oMol when they test for
 * single (1) or double (2) bonds, so the two molecules must keep the same atom indexing.
 * Path-template checks for tautomer generation, run on the aromatic form fMol with the Kekulé form
 * oMol used where bond alternation matters. Ancestors are read through di[x][2], where -1 means no
 * parent.
 * Tautomer calculation. The helper methods below test donor and acceptor
 * atoms, aromatic atoms and exclusions, and set up the initial counts of
 * bonds, hydrogens, electrons, lone pairs and radicals used by the tautomer
 * search.
 * Enumerates keto-enol and other possible tautomers for a given molecule.
 * The JChem tautomerization class calculates tautomers of molecules
 * It is based on the <CODE>beldetia.struc.Molecule</CODE> class, therefor it accepts
 * structures which can be created with it.
 * <B>Tautomerism detector</B> and <B>Dominant tautomer structure calculator</B> class. It can generate
 * tautomers of a given structure by proton and double/single bond movement, and it estimates the
 * relative stability of each generated tautomer, also considering a given pH value.
 * The tautomer list is sorted by the relative stability in a descending order.
 */
/*
 * Routines that extend the donor and acceptor lists with carbon atoms that can take part in
 * aromatic delocalization, and helpers that count unsaturated bonds around an atom.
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

	/**
	 * The actual input structure.
	 * Input molecule
	 * Contains the molecule set at the calculator. It can be null.
	 */
	//the molecule to analyze
	Molecule mol; // targetm. mol (transformed mol.)
	/**
	 * Working copy of the input structure.
	 * Path tests follow di[x][2] from atom to atom. For example, with di[5][2]=3 and di[3][2]=8, a
	 * call with Acc=5 visits 5, 3 and 8 before comparing di[8][2] with araC. Bond types from
	 * getType are 1 single, 2 double, 3 triple and 4 aromatic. protonC 6 is carbon and 7 nitrogen.
	 */
	// variables for internal use
	// KEKULE ORIGINAL MOLECULE
	Molecule oMol; // aromatic input of mol.
	Molecule neutraloMol; // if the mol.is aromatic
	/**
	 * The fix molecule structure copy.
	 */
	// aromatic form of oMol
	Molecule fMol; // actual branch (child)
	//the parant tautomator
	Molecule parentM; // input parent molecule
	//the child tautomator
	Molecule childM; // product molecule.
	MolAtom[] atomArray;
	/**
	 * @var MolAtom[] oAtoms Variable only used if mapping to tautomers is required. Contains all the atoms refered by the atom matrix
	 * of the original molecule.
	 */
	MolAtom[] oAtoms; // aromatic input array of MolAtoms.
	/**
	 * @var int[] atomIndexMap Mapping of atom indices taking account the added hydrogen atoms.
	 *               (i.e. in a tautomer if x is a migrating group supposed to be bonded originally to the atom 0,
	 *                atomIndexMap[x]=-1, and if x is bonded originally to the atom 2 atomIndexMap[x]=2)
	 */
	int[] atomIndexMap;
	// H-bond Acceptor Donor (calc)
	Interaction HBDA; // Mutually defined donors and acceptors
	/* query interface of Charge class */
	// instance of a charge calculation
	private Charge charge; // Charge properties
	private PolarGroups polarGroups; // Mutual polar groups
	/**
	 * This boolean is switched on if an error occurs durring the computation which prevents the calculation to be finished.
	 */
	private boolean criticalError; // a critical error flag
	/* query interface of RingAnalyzer class */
	// instance of a ring analyzer
	private RingAnalyzer rings; // SSSR
	//the ionizer object
	private Ionizer ionizer;

	/* query interface of LonePairCounter */
	LonePairCounter LPc;
	DearomatizePlus DP;
	CanonicTautomer canT;
	CanonicTautomer canonicTautomer; // canonic tautomer

	CanonicResonant canonicResonant;

	/**
	 * Neighbour table. Entries at or above atomCount are skipped by most checks and counted as
	 * hydrogens in isToluolLike.
	 * Every neighbour scan here skips indices at or above atomCount.
	 * A two dimensional array which stores the neighbour atom indices of
	 * each atom (identified by the atom index). Indices not less than
	 * <code>atomCount</code> are skipped by the methods below.
	 * <p>
	 * <code>[atom][(neighbourAtomIndex, neighbourAtomIndex, ...),...]</code>
	 * Contains the neighbour atom indexes of each atom. Used only
	 * for internal calculations.
	 * Neighbour indices per atom; values at or above atomCount denote H atoms.
	 *@var Array[][int] cHtab Atom connection array describing the atom connection table.
	 */
	// Contains the atoms connected to each other
	// neighbour table
	// 1st: atom index; 2nd-> neighbours
	//Parent Structures values
	//atom connection table
	//connection table
	int[][] cHtab; // connectivity-H best table
	/**
	 * 2-dimension array to describe the original molecule containing all the hydrogens.
	 */
	int[][] ocHtab; // connectivity-H base table; molAtom order - molecule order match.
	/**
	 * Array of identified acceptors in molecule
	 * Array contains regarded acceptor indexes.
	 * @var indices of the hydrogen acceptor atoms.
	 */
	// Acceptor array
	// final table
	int[] Acceptors; // total list of acceptors; list contents - Molecule allocation.
	// Donor array
	/**
	 * Array of identified donors in molecule
	 * Array contains regarded donor indexes.
	 */
	int[] Donors; // total list of donors; list contents - Molecule allocation
	// Donor and acceptor array
	int[] DonAcc; // total list of donors and acceptors;

	// donor counter
	// Donor count
	/**
	 * Number of donor atoms
	 * Size of <CODE>Donors</CODE> array.
	 */
	//number of Donors and acceptors
	//Donor atom count
	int dCount; // donor count
	// Acceptor counter
	// Acceptor count
	/**
	 * Number of acceptor atoms
	 * Size of <CODE>Acceptors</CODE> array.
	 */
	//Acceptor atom count
	int aCount; // acceptor count
	/**
	 * One row per tautomer, with the acceptor marked 1 and the donor marked -1 at their
	 * donor/acceptor indices.
	 * It contains all tautomers based on donors and acceptors couples
	 * (see <CODE>tauCouples</CODE> array too).
	 * Used only for tautomer internal calculations.
	 */
	//donor and acceptor sites
	protected int[][] tAtoms;// grouping of atoms of input molecule
	/**
	 * The tautomers paths.
	 *
	 * Keeps all atom indices of all tautomer path in rows
	 */
	//path between donor and acceptor sites
	//the path btw donors and acceptors
	// stores the tautomer paths
	protected int[][] tPath;// grouping of shortest paths with endpoints of
	/**
	 * The new paths, which created at latent tautomerization.
	 *
	 */
	protected int[][] latentPath;// paths used to generate final

	// combined and simple flavours of tautomers
	/**
	 * Number of atoms
	 * Regarded atom count.
	 * @var Number of heavy atoms in the atom array of the actual input.
	 */
	// Atom count
	// AtomCount of fMol
	// atomCount in the original molecule (including    explicit H's)
	int atomCount; // mol. atom count (oMol);
	int[] sumTautomer;
	// tautomer number except input
	/**
	 * The total count of tautomers.
	 *
	 * Actual number of created tautomers
	 */
	//number of found tautomers
	// number of tautomer molecules including original (or f-tautomer)
	int tautomerCount; // total properly tautomeric couple (shs tautomers)
	/**
	 * This value represents the count of latent tautomers.
	 *
	 */
	int latentTauCount; // latent couples
	/**
	 * Number of atoms stored in sAtom
	 * @var volume variable at calculation of shortest topological pathes
	 */
	// Number of atoms in the delocalization sphere of the keyAtom
	int sphereSize;
	/**
	 * Path data of the atoms in the sphere of the actual root atom.<br>
	 * di[atom][1]: topological distance from the root atom<br>
	 * di[atom][2]: parent atom on the path
	 * Per-atom discrimination data used during the tautomer calculation.
	 * di[atomIndex][1] is the distance from the start atom, di[atomIndex][2] is the preceding atom
	 * di[a] holds {reached flag 1, bond distance from the search start, predecessor atom}. Each
	 * calcDelocPath or getChain call rebuilds it.
	 * @var di Distance Table 2-dimensioned array for storing the length to every atom during the shortest path calculation.
	 *            (*1 bond exist)
	 */
	// Contains the distances to the keyAtom, and the parent of every atom
	// delta refining
	// distance table
	// [atom][1]: path distance, [atom][2]: preceding atom on the path
	//ATOM DateInfos
	// (original atomindex, i) :
	//  original atomindex
	//  original atomOrder i-th in depth-first search (root is 0)
	//  father atomindex
	//  TauCode of new atom in tautooutput, negativ TauCode represents 
	//     that is is a rubbish tautomer or isolated atom
	//     which hasnt forced-protonated
	//  index in state-table
	int[][] di;// mutual distances btwn atoms
	// Delocalization flag for every atom
	/**
	 * a: sp3 nonaromatic atom's D, A property V.=-1 if nbcount >atm donors or atm accp V.=1 if atm is
	 * unsaturated and contains acidic hydrogen atom.
	 * delocAble[atomIndex] == -1 marks an atom excluded from delocalization.
	 */
	/* delocalization ability */
	int[] delocAble;
	/**
	 * sAtom array - operation parameter
	 * sphereSize variable - operation parameter
	 * Sphere array of an atom (path concept implementation)
	 * The atom indices are the elements of this array
	 * sAtom is the search queue in visiting order, with -1 past its end. It must hold at least
	 * atomCount entries.
	 */
	// Contains the atoms that are in sphereSize from keyAtom
	int[] sAtom;// delocalizable gathered atoms
	/**
	 * Array used to identify aromatic atoms.<br>
	 * aAtom[atomIndex]=1: aromatic atom
	 */
	int[] aAtom;// array of the original donors and acceptors

	/**
	 * Contains the charge centres of all tautomers.
	 *
	 */
	// the 'charge centres' of all tautomers
	int[][] tCharge;
	// tautomeric related charge state properties
	// the current H count of tautomers
	int[][] tHCount; // hydrogen count (atom match and implicit)
	int[][] tExpHCount; // expH atomic values (atom match)
	// extra electron count
	int[][] tECount; // electron (delocalized) count (atom match)
	// LP count
	int[][] tLPCount; // atomic lp count (atom match)
	// explicit radical count
	int[][] tRCount; // real radical (possible unpaired electron) count (atom match)
	/**
	 * This value contains valence conpensation H atoms.
	 *
	 */
	// implicit radical count
	int[][] implicitRCount; // implicit radical (valence hole) count (atom match)
	/**
	 * Initial bond types of atoms towards their delocalizable neighbours.<br>
	 * initBonds[atomIndex][k]=bondType
	 */
	int[][] initBonds; // initial real bonds between atoms; bondecount
	String[] tSmiles; // tautomer smiles strings for comparison
	// tautomer exists index
	int[] tExist; // permanent tautomer existence flag
	// the charge of the init molecule
	// initial charge status of oMol
	int[] initCharge; // initial atomic charge rev (atom match), before changes
	// the h count of the init molecule
	int[] initHCount; // initial implicit hydrogen count (atom match), before changes
	int[] hydrogenType; // hydrogen type for deuterium-tritium separation
	/**
	 * The init valency electrons of the given structure
	 *
	 */
	int[] initECount; // initial electron count (atom match), before changes
	/** Number of lone pairs */
	// the lp count of the init molecule
	int[] initLPCount; // initial lp count (atom match), before changes
	// the radical count of the init molecule
	int[] initRCount; // initial real radical count (atom match), before
						// changes
	int[] gn; // generic number of donors; dependent in source conditions, the complexity.
	// neigbourcount
	//neighbour count of every atom = (size(cHtab))
	/**
	 * Number of neighbours of each atom
	 */
	// neighbour count -> explicit | implicit
	int[] nbCount; // nb count - large coordination
	/**
	 * Array containing the number of protons (atomic number) of each atom.
	 * The init proton count of the given structure.
	 * Proton count (Z)
	 */
	// Heavy atom proton count
	// protonsCount
	// atomic numbers
	//protonC[ali]=atomic number of ali
	//proton counts of every atoms
	// the proton count of the atoms
	// atomic numbers of the atoms
	int[] protonC; // proton type characteristics
	double[] mass; // heavy isotope mass
	int[] donorType; // type of the donor;
	int[] acceptorType; // type of acceptor
	int[] notSpontanDonor; // non spontan donor (dependent on KIP factor)
	int[] biasedDonor; // biased donor
	int[] notSpontanAcceptor; // non spontan acceptor (dependent on KIP factor)
	/**
	 * Here store the tautomer bonding partners of atom
	 *
	 */
	//new Connection table
	int[][][] tCtab; // matrix containing arrays of bond orders as given in
						// tBtab
	//new bond table
	/**
	 * single(1)-double(2)-triple(3)-delocalised(4)-undefined(0)
	 */
	// cached bond types of the tautomers
	int[][][] tBtab; // matrix containing the start-end atoms over tAtoms
						// indexes
	// and resulting bond order
	/**
	 * The size of <CODE>tAtoms</CODE> matrix.
	 *
	 */
	int aSize; // array size of tAtoms;
	int actMultiplicity; // molecule multiplicity - radical calculation
	/**
	 * It can be used at a pH calculation as standard pH of the environment.
	 * @value Double value containing the given pH value in the actual calculation.
	 *        The default value is NaN.
	 */
	// dynamic information
	// pH value
	double pH = Double.NaN;
	/**
	 * The progress current state of calculation case.
	 */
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

	/**
	 * It contains the maximum possibility of tautomer structures.
	 * Caps the total number of microspecies collected over all dominant tautomers.
	 */
	// the maximum number of microspecies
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
	// Restrict 1,3 bonds, just for delocAble[ai] calculation
	/**
	 * delocability of a root atom flag
	 */
	boolean restrict; // up-down parity restriction status
	boolean pathCheck; // tautomeric path check flag.
	/**
	 * Donor and acceptor are directly bonded and not both ring atoms
	 */
	boolean OpenChine; // open chain tautomerism switcher.
	boolean pathCheckAliAcc; // acceptor doesn't create atromatic groups
	boolean chargeFlag; // general charge status - tau. couple contains atoms
						// with (+) or (-) charge.
	boolean falseTautomer; // non-tautomerization error exists
	boolean commonParentAtom; // general parent atom creating tau. couple.
	boolean DDorAACouple; // main flag symmetric don-don (acc-acc) tautomerism
	boolean allowPosResonance; // positive charge delocalization is allowed
	/**
	 * boolean value to determine the molecule has atom with free radical electron.
	 */
	// molecule contains radical center
	boolean radicalExist; // target molecule has radical
	/**
	 * Tells the program that at least one tautomer path is created
	 */
	boolean TauCreated; // tautomer is created
	boolean itStep; // step value
	boolean methylDonor;

	// system of charge properties
	boolean postFilterStep; // post step is performed
	boolean resChgCalc;

	// prestandard treatment activator flags.
	/**
	 * type of active dononr accept atom which makes the tautomerization.
	 */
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
	/**
	 * If it's true then the symmetric structures are eliminated from the structure space
	 */
	boolean allowSymmetryFiltering = true; // this allows symmetry filtering
	// default non capability
	/**
	 * Determines, whether the calculation type is the resonance structure calc.
	 */
	boolean getResStructures = false; // outputs also charge filtered (resonant)
	/**
	 * Determines what kind of restructures are getting from <CODE>getTautomericSet</CODE> method.
	 * This value is ture when all restructures are dominant, false if all forms are regarded.
	 *
	 */
	boolean getMajorRestructures = true; // outputs also the latent tautomeric structures.
	// default non capability
	boolean storeAtomIndex = false; // outputs the order of atoms for
									// canonicalization of the molecule.
	// default non capability
	//Autom Option: dominant tautomer or distribution calculation
	/**
	 * Option parameter value which indicates to get dominant tautomer instead of all tautomer.
	 *
	 */
	boolean dominantTautomerization = false; // generates the dominant tautomer only
	int fixBondType;
	//id of crossAtom
	int crossAtom;
	int mainPath; // represents the tType definition
	/**
	 * Index of the parent tautomer
	 */
	int parentT1; // tautomeric parent atom on path tPath
	int parentT2; // tautomeric final atom on path tPath
	/**
	 * Final, used internal the tautomer type.
	 *
	 */
	// kind of tautomerization: 1 simple, 2 donor-acceptor, 3 resonant
	// the actual tautomerization setup
	int tautomerType; // represents the tType definition of an act. tautomer
	//similar like a latent tautomerCount but trying other upatoms states
	int tCount; // shortest? tau counter
	// degenerated counter
	int degCount = 0;
	/**
	 * 0 means the atom is unassigned and can still be chosen as a key atom. -1 means its island
	 * was dropped. A positive value is the island number.
	 */
	// The tautomeric island index for all atoms
	// it is equal zero if the atom isn't member of the aromatic island
	// otherwise each kind of aromatic island has an own IslandIndex
	int[] IslandIndex;
	boolean CanonicalParentConserved = true;

	// rational tautomerization
	/**
	 * Changeable parameter. It can be set to false by the proton tautomerization, if radical structure can not be
	 * tautomer structure any more at a given donor atom case.
	 *
	 */
	boolean canTaur; // canonic tau is on board
	/**
	 * Flag showing, if structure can result in resonant structures.
	 */
	boolean canReso; // canonic resonance generation is on board
	//contains the tau ratios in associated tauND index
	double[] tauRatio; // tautomerization ratio value using Cs
	//contains the Taut index of neighbouring taut form donor and acceptors;
	int[][] tauND; // ratio for the smallest value 2D
	// all tautomers distribution
	//contains the distribution over all distinct taut forms
	double[] tauDist;
	//tauDist[i] tauratio(eq to the probability) of taut form i 
	//the order of taut forms according to their probabilities
	int[] tauDistOrder;
	//tauDistOtder[i] = j order level of taut form i.
	boolean majorTautomericFormAvailable;
	boolean pHTauDistAvailable;
	boolean dominantTauDistCalc = false;
	/**
	 * Microspecies below this distribution value are dropped, except the one at index 0.
	 */
	// minimal MSp value
	double tauMinValue = 0.00001;
	// state variables
	double pHLower = 0.00;
	double pHUpper = 14.00;
	double pHStepSize = 1.00;
	double[] pHPoints = null;
	int pHStepCount;
	// distribution values of the microspecies
	double[][][] pHTauDistVal;
	// per dominant tautomer
	Molecule[][] pHTauDistMol;
	/**
	 * For each dominant tautomer: the first and last flat microspecies index (both inclusive) and
	 * the offset of the reference microspecies used for scaling.
	 */
	// lower bound, upper bound, reference index
	int[][] pHTauDistInfo;
	// maps a tautomer index to its element of tauDist
	int[] shortTauIndex;
	// sum of microSpecies
	int sumMspCount;
	int sumTauRatioCount;
	// dominant tautomer count;
	int domTauCount;
	// molecular symmetry (off/on), default is off
	boolean molSymmetry;
	int[] atomSymInfo;
	int[] daSymInfo;

	// advanced parameters
	/**
	 * Maximal path length
	 * Maximum path length of the tauto shift
	 * @var Maximal path length of the proton migration.
	 */
	//path limit
	int pL = 4; // optimal path lenght criteria
	boolean applyPathLengthCriteria = true;// apply pathlength criteria
	final double mpKaTol = 17.0;// use almost all tautomers - extension is not
								// infinite!!
	// Acceptor that can be changed to donor - acceptor
	int chgCount;

	/**
	 * Flag if the explicit hydrogens of the input are to be kept.
	 */
	// protection of the explicitH's,
	// default is on
	protected boolean protectExpH = true;
	/**
	 * Flag if the option ArA atoms are protected is used.
	 */
	// When protectAromacity set TRUE, aromatic rings are protected in island search
	boolean protectAromacity = true; // protection of the aromaticity
	boolean oneCR4Allowed = false;
	boolean protectCharge = false; // allow all charged species delocalizable
	boolean excludeAntiAromaticity = true; // original behaviour
	boolean protectRadicalCount = true; // maintain radical count
	boolean impHFlag = true; // implicit hydrogen

	// aromaticity, antiaromaticity
	// last found exocyclic double bonded neighbour
	int AraOx; // aromatic ox status; TRUE when AraOx = 1;
	// aromatic lone pair on nitrogen flag
	// index of the current non aromatic ring
	int actRInd; // active ring index at findAromaticRing.

	boolean tauError;
	//Warnings
	boolean structError;
	// tautomer scoring index array
	int[] scIndx;
	// contains the relative stability for each canonic tautomer
	double[] tauScore; // tautomerization score for sub-sequental filtermetrics
	// contains the properties for each canonic tautomer 
	int[] tauProp;
	
	boolean canonicParentProtected = true;
	// set while createCanonicTautomer runs for the most stable tautomer
	boolean canonicType = false;
	/**
	 * Maximum size of canonic structure space for keto-silic
	 */
	int sMax = 200;// max sgroups
	/**
	 * Maximal size of structure space for combined (keto-silic + acido-basic + ACE ) type
	 */
	int combMax = 200;// max combined
	/**
	 * Maximal size of structure space for latent tautomers
	 */
	int latMax = 200;// max latent
	boolean sTStop;
	boolean cTStop;
	boolean lTStop;
	// changed on loops
	// Count of aromatic acceptors that can be changed to neutral aromatic donors
	int nGPACount; // no-generic protection (secondary) count for imine move
	// Aromatic acceptors that can be changed to neutral aromatic donors
	int[] nGenProtAra;// buffering array for nonGeneric protection of aromaticity.
	// Excluded aromatic atom count
	// num.of excluded aromatic atoms
	// number of excluded aromatic acceptors
	/********************************
	 * add results            GENERIC
	 *********************************
	 */
	int exclAra; 
	int araCount; // aromatc ring count
	// Excluded aromatic atoms array
	// it contains the excluded aromatic atoms
	int[] exAra; // exocyclic aromatic ring-acceptor (inert sg)
	// Odd aromatic atom array
	int[] oddAra; // odd ring not ksp for neutralization
	// Excluded aliphatic atom count
	// number of excluded aliphatic acceptors
	int exclAli;
	// Excluded aliphatic atoms array
	int[] exAli;
	// Hetero donors
	// equals to -1 ( if it is not donor ) or 7 or 8 ( which is the number of 
	// protons to be put on it )
	int[] heteroD; // hetero atom donors 
	// Hetero acceptors
	// equals to -1 ( if it is not an Ij accp ) or 7 or 8 ( which is the number of 
	// protons to be put on it )
	int[] heteroA; // hetero atom acceptors (protect aromaticy)
	// Carbanion or carbene can be formed
	/**
	 * forced Acceptors: it is equal to true if it loses its proton and true any rules
	 */
	// acceptors confirmed as true
	// forcedA[ali]= true if acceptor exist beta or ortho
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

	// Island count;
	int islandCount;

	boolean protectCisTransinfo = false; // cis-trans, is the global stereochemical protection
	boolean excludeChiralCenters = false; // used also in nonStdcalc
	// true: generic, false: genuine tautomerization
	/**
	 * generic calc flag
	 */
	boolean genericCalc;// used also for interior purpose
	boolean nGeneric = false;// no generic filter; not-really generic set
	boolean stdCalc;
	boolean excludeStrictChiralCenters = false;
	// latent aromatic
	int[] lAra; // double sized aromatic index MolAtom numbers
	int[] CAtIndx; // atom index (molecule order) with explicit hydrogens generate molecule.
	// stores the number of hidden H's at current atom index
	int[] indxShift; // indxShift transfer betwen oMol
	int[] newOldIndexMap; // aromatic input to dearomatized output index correlation/remapping 
	int[] oldNewIndexMap; // dearomatized input to aromatic output index correlation
	int[] aA; // actual advanced acceptors - for stereochemistry stuff...
	int[][] tauCouples;
	// helper variables
	int[] initExpHCount;
	
	// aromatic atom count of the parent latent molecule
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
	/**
	 * After the tautomerization canonize the structures.
	 * Standard canonic tautomer generation
	 */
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
	//======Ring non-aromatic chain tautomerization ======
	boolean ringChainTau = true;
	
	// active variables
	int tRingCount;
	int tRIndex;
	/*operation arrays and paramteres for calculations */
	// for step #3 search
	/**
	 * isAlphaBetaAraAccExist writes actAtomIndx before it knows the result, so the field can
	 * change even when that helper returns false.
	 * Several checks overwrite this as a side effect, so each method reads it right after the call
	 * whose result it needs; inserting another check between the two changes which atom is read.
	 * Atom index that complies an observed criteria is stored temporarly at the call of actual method
	 */
	// atom found by the last neighbor check
	int actAtomIndx;
	/**
	 * Aromatic non-carbon neighbour marked by isAcorDonNbExist, -1 if none
	 */
	int actInertAraX;
	int actkeyatom; // actual keyatom, the original source of the proton - activator
	int actBType;
	// if an atom is donor or not ?
	/**
	 * Callers read these act* fields right after the helper call they follow.
	 * isForcedKetoAraNbExist and isForcedKetoAliNbExist fill actAcc this way, so a further helper
	 * call in between may replace the value that gets read.
	 */
	int actDon;
	int actAcc;
	int actCDonor;
	int actFalseCarbonAcceptor;
	int actFalseHeteroAcceptor;
	int actIndex;
	// forced acceptor found by the last forced acceptor check
	int actForcedA;
	int actOverLapIslanIndex;
	int actExclAraCount;
	int actCommonNb; // common neighbour between donor and acceptor
	int actAraAcc;
	MolAtom actMolAtom;
	int[][] ringTauInfo;// 1D ringCount; 2D: TautomerCount
	int[][] ringTauCounter;
	int[] rsize; // ring size for steric optimization
	/**
	 * Logical array flagging the atoms of the unprotected 5-membered aromatic rings
	 * that have a phenol-like neighbour.
	 */
	//unprotonated acceptors
	boolean[] upari; // CT position.
	boolean[] su_up; // substiuent up
	boolean ringTauStep = false;
	int actRingLpAtom; // exocyclicAtomLp
	int actRing; // ring invoked
	int actTindex;
	
	private int[] aza; // aza index structure contains exocyclic imineNot before reachable by path.

	int[] spl; // storing the standard pathLength for each tautomer couple.
	/**
	 * this flag is switch on if the engine is expected to route the tautomerization operation only on
	 * setting up the pathlength resulting the lowest number of possible tautomers.
	 */
	// set while the most stable tautomer is calculated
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
	/**
	 * One slot per ring of charge.nonAring, holding the deprotonated carbon's atom index or -1.
	 */
	// normal off-electron bonding atoms
	int[] vv;// used for comparing path order or direction
	
	boolean resonantMsFilltering;
	// for resonant microstates filtering only
	// new variables
	int[] TdegCount;
	boolean oddDist;
	// count of the saturated neutral carbons found
	int actCCount; // common carbon atoms
	boolean ChangeYlide = false;
	int kIncType;
	//--  electron bookkeeping parameters --
	// ulin C (-)
	int araCpCount;
	// ara non-c with charge (-)
	// equals to sp3 & sp2 focalpoint
	int araXCount;
	// terminal non-carbons (X)
	int araTXCount;
	// exocyclos bond types
	int araExoDbCount;
	// ara atom cros join
	int araCrCount;
	// ara exocyclos bond types
	int araExoSgCount;
	// ara jumper line center atom
	int araJCCount;
	boolean[] araID;
	int isoStericIndex;
	boolean majorTauSearching = false; // overriding mechanism for tau search
	
	int actPIndex;
	int actCIndex;

	private static final TautomerizationObserver OBSERVER = TautomerizationObserverFactory.getObserverOrNull();

	int loopCount;
	
	boolean saltFlag;
	// set by isAraDBondFixed when a path atom fixes the double bond position
	boolean criticPathAtom; //criticalPathAtoms
	/**
	 * Set by the four-argument isAraOpen when a distance-4 path is blocked, and read by the
	 * two-argument overload to retry.
	 */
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

    public void setRingChainTautomerizationAllowed(boolean rct) {
        this.ringChainTau = rct;
    }

    public void setKetenFormationAllowed(boolean allowKF) {
        this.ketenAllowed = allowKF;
    }

    public void setRationalTautomerGeneration(boolean rt) {
        this.ratTau = rt;
    }

    public void setTakeNormalGenericTautomer(boolean ng) {
        // When rational generation is on, ng is ignored and nGeneric is forced true, so call
        // setRationalTautomerGeneration first; changing ratTau later does not revisit nGeneric.
        if (this.ratTau)
            this.nGeneric = true;
        else 
            this.nGeneric = ng;
    }

    public void setProtectStableGroups(boolean fixSG) {
        this.protectStableGroups = fixSG;
    }

    public void setProtectEsterGroups(boolean fixEG) {
        this.protectEsterGroups = fixEG;
    }

    public void setProtectAmideGroups(boolean fixAG) {
        this.protectAmideGroups = fixAG;
    }

    public void setProtectAraDiaza(boolean fixAD) {
        this.protectAraDiaza = fixAD;
    }

    public void setProtectSulfurAcidGroups(boolean fixSAG) {
        this.protectSulfuracidGroups = fixSAG;
    }

    public void setStdCanonicFlag(boolean stdCan) {
        this.stdCanonic = stdCan;
    }

    public void setStdCalcFlag(boolean s) {
        this.stdCalc = s;
    }

    public void setProtectCOOHGroups(boolean fixCOOH) {
        this.protectCOOH = fixCOOH;
    }

    public void setProtectGlyoximGroups(boolean fixGlyox) {
        this.protectGlyoxim = fixGlyox;
    }

    public void setProtectNitrosoGroups(boolean fixNitroso) {
        this.protectNitroso = fixNitroso;
    }

    public void setProtectAllTetrahedralStereoCenters(boolean ecc) {
        this.excludeChiralCenters = ecc;
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean escc) {
        this.excludeStrictChiralCenters = escc;
    }

    public void setProtectDoubleBondStereo(boolean dct) {
        this.protectCisTransinfo = dct;
    }

    public void setParentOfCanonicalStructureConserved(boolean pcsc) {
        this.canonicParentProtected = pcsc;
    }

    public void setCanonicTautomerType(boolean Ctype) {
        this.canonicType = Ctype;
    }

    public void setTautomerPathLengthCriteria(int p) {
        this.pL = p;
    }

    public void setWigglyBondVisibility(boolean sWb) {
        showWigglyBond = sWb;
    }

    public boolean isParentOfCanonicalStructureConserved() {
        return this.CanonicalParentConserved;
    }

    public void setProgressMonitor(MProgressMonitor pmon) {
        this.progressMonitor = pmon;
    }

    public void setMolecule(Molecule m) {
        // The reference is kept, not copied. The input copy is taken only on the first call; later
        // molecules leave inputMol unchanged unless setRowInputMolecule replaces it.
        this.mol = m;
        if (this.inputMol == null)
            this.inputMol = mol.cloneMoleculeWithDocument();
        // Recomputed on every call, overriding an earlier setProteinFlag; call setProteinFlag
        // after setMolecule to force the flag.
        this.isProtein = isProtein(mol);
    }

    public static final boolean isProtein(Molecule molecule) {
        // Protein handling applies only to PDB input with more than 500 atoms and coordinates
        // beyond 2D. A null input format fails the first test without an exception.
        return "pdb".equalsIgnoreCase(molecule.getInputFormat())
                && molecule.getAtomCount() > 500
                && molecule.getDim() > 2;
    }

    public boolean getProteinFlag() {
        return this.isProtein;
    }

    public void setProteinFlag(boolean p) {
        this.isProtein = p;
    }

    public void setRowInputMolecule(Molecule m) {
        this.inputMol = m.cloneMoleculeWithDocument();
    }

    /**
     * Counts the input as one species on top of tautomerCount, and adds tRingCount ring-chain
     * forms when ring-chain tautomerization is on. The pH-dominant mode subtracts one. Example:
     * tautomerCount 7, tRingCount 2, ring-chain on and pH mode active gives 7 + 1 - 1 + 2 = 9. A
     * protein always reports 1.
     */
    public int getTCount() {
        
        if (isProtein)
            return 1;
        
        int a = 0;
        int rc = 0;
        
        if (ringChainTau)
            rc = this.tRingCount;
        
        if (dominantTautomerization && !Double.isNaN(pH) && pHTauDistAvailable)
            a = -1;
        
        if (this.tautomerCount >= 1) {
            // Clamping writes back to tautomerCount, so after this call getTMolecule treats index
            // Tmax as the input form. Example: Tmax 4999 from setMaxSpeciesCount(5000) with 6000
            // found gives 5000 + a + rc.
            if (this.tautomerCount > this.Tmax) {
                tautomerCount = Tmax;
                return Tmax + 1 + a + rc;
            }
            return this.tautomerCount + 1 + a + rc;
        }
        // With no tautomer the pH adjustment is not applied; only the input and the ring-chain
        // forms are counted.
        return 1 + rc;
    }

    public int getDegenerateTCount() {
        return degCount;
    }

    public void setApplyPathLengthCriteria(boolean b) {
        this.applyPathLengthCriteria = b;
    }

    public void protectExplicitHydrogens(boolean protectH) {
        this.protectExpH = protectH;
    }

    /**
     * @return true if explicit hydrogens are protected (default is true)
     */
    public boolean getExplicitHFlag() {
        return this.protectExpH;
    }

    public void protectAromaticity(boolean pa) {
        this.protectAromacity = pa;
    }

    public void protectCharge(boolean pc) {
        this.protectCharge = pc;
    }

    protected void protectRadicalCount(boolean pr) {
        this.protectRadicalCount = pr;
    }

    public void excludeAntiAroma(boolean aa) {
        this.excludeAntiAromaticity = aa;
    }

    protected void setMaxAllowedTauTypeCount(int s, int c, int l) {
        this.sMax = s;
        this.combMax = c;
        this.latMax = l;
    }

    public void setSymmetryFiltering(boolean filtering) {
        this.allowSymmetryFiltering = filtering;
    }

    public void setResonantCalc(boolean resStruc) {
        this.getResStructures = resStruc;
    }

    protected void setResChargeCalc(boolean rchg) {
        this.resChgCalc = rchg;
    }

    public void setMajorResonantCalc(boolean majorResStruc) {
        this.getMajorRestructures = majorResStruc;
    }

    public void setTakeDominantTautomers(boolean dominantTau) {
        this.dominantTautomerization = dominantTau;
        // Enabling dominant tautomers also turns on rational generation; disabling leaves ratTau
        // as it was.
        if (this.dominantTautomerization)
            this.ratTau = true;
    }

    public void setTakeMajorTautomer(boolean major) {
        this.majorTauSearching = major;
    }

    public void setStoreAtomIndex(boolean sAimp) {
        this.storeAtomIndex = sAimp;
    }

    public int[] getAtomIndexMap() {
        return this.atomIndexMap;
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    public void setMaxSpeciesCount(int maxCount) {
        // Tmax excludes the input species, so setMaxSpeciesCount(10) allows 9 tautomers and
        // getTCount reports at most 10 before the ring-chain and pH adjustments.
        this.Tmax = maxCount - 1; // except the original
    }

    public boolean getCriticalErrorFlag() {
        // Once donor and acceptor sites have been built, tauError no longer counts toward the
        // critical error.
        if (HBDA != null)
            return criticalError;
        else
            return tauError || criticalError;

    }

    public void setCriticalErrorFlag(boolean cr) {
        criticalError = cr;
    }

    protected void setCanTaur(boolean cT) {
        canTaur = cT;
    }

    protected void setCanReso(boolean cR) {
        canReso = cR;
    }

    /**
     * Returns the tautomer structure with the given index,
     * or null if a critical error occurred.
     */
    public Molecule getTMolecule(int tIndex) {
        
        // A protein has only index 0, returned as a fresh clone; any other index gives null.
        if (isProtein)
            return tIndex == 0 ? mol.cloneMoleculeWithDocument() : null;
        
        //check inbuild safety
        if (getCriticalErrorFlag())
            return null;
        // The incoming index is remapped to a parent tautomer index before any other mapping, and
        // the result is kept in actTindex.
        if (ringChainTau) {
            tIndex = calcParentTauIndex(tIndex);
            actTindex = tIndex;
        }
        // In pH mode the index goes through shortTauIndex and the result is returned directly,
        // bypassing symmetry filtering. If the pH distribution is missing or no tautomer exists,
        // control falls through to the generic path below.
        if (dominantTautomerization && !Double.isNaN(pH)) {
            if (pHTauDistAvailable && tautomerCount > 0) {
                int shortInd = shortTauIndex[tIndex];
                Molecule m = getpHTauMolecule(shortInd);
                setWigglyBond(m);
                return m;
            }
        } else if (this.dominantTautomerization && majorTautomericFormAvailable) {
            if (tautomerCount > 0) {
                int shortInd = shortTauIndex[tIndex];
                tIndex = shortInd;
            } else if (tautomerCount == 0) {
                // Returns the stored input object, not a copy, so the caller shares it with later
                // calls.
                if (isRxnMolecule()){
                    setInputCatIndex();    
                    return this.inputMol;
                } else {
                    Molecule m = this.oMol.cloneMoleculeWithDocument();
                    if (protectExpH)
                        setExplicitHydrogens(m, -1);
                    setWigglyBond(m);
                    return m;
                }
            }
        }

        if (tautomerCount == 0) {
            if (!ringChainTau) {
                // Same stored input object as above, shared with the caller.
                setInputCatIndex();
                return this.inputMol;
            } else if (this.getRingTauFlag()) {
                Molecule m = this.oMol.cloneMoleculeWithDocument();
                createRingChainTautomers(m, -1);
                if (protectExpH)
                    setExplicitHydrogens(m, -1);
                setWigglyBond(m);
                return m;
            }
        }
        // Each call adds 25 divided by the tautomer count, so fetching every index adds about 25
        // in total; for example, 50 tautomers add 0.5 per call.
        incProgressValue(25 / (double)tautomerCount);
        
        if (allowSymmetryFiltering) {
            // Index tautomerCount is the last one and stands for the input form, rebuilt from oMol
            // rather than looked up in tExist.
            if (tIndex == tautomerCount) {
                Molecule m = this.oMol.cloneMoleculeWithDocument();
                if (getRingTauFlag())
                    createRingChainTautomers(m, -1);
                if (protectExpH)
                    setExplicitHydrogens(m, -1);
                setWigglyBond(m);
                return m;
            }
            // Other indexes pass through tExist, which maps filtered positions to generated
            // tautomer indexes.
            Molecule m = createTMolecule(tExist[tIndex], true);
            return m;
        }

        if (tIndex == tautomerCount) {
            Molecule m = this.oMol.cloneMoleculeWithDocument();
            if (getRingTauFlag())
                createRingChainTautomers(m, -1);
            if (protectExpH)
                setExplicitHydrogens(m, -1);
            return setWigglyBond(m);
        } else {
            return createTMolecule(tIndex, true);
        }

    }

    /**
     * Leaves the index unchanged when no filter table exists or ti falls outside it.
     */
    public int getSymmetriFillteredIndex(int ti) {
        int indx = ti;
        if (tExist == null)
            return ti;
        try {
            indx = tExist[ti];
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return indx;
    }

    private int getConvertedTauIndex(int tIndex) {
        if (this.dominantTautomerization && !Double.isNaN(pH)) {
            if (pHTauDistAvailable && tautomerCount > 0) {
                // This pH-mode result skips the tExist mapping applied below.
                int shortInd = shortTauIndex[tIndex];
                return shortInd;
            }
        } else if (this.dominantTautomerization && majorTautomericFormAvailable) {
            if (tautomerCount > 0) {
                int shortInd = shortTauIndex[tIndex];
                tIndex = shortInd;
            }
        }
        if (allowSymmetryFiltering) {
            // -1 marks the input form, matching the last index used by getTMolecule.
            if (tIndex == tautomerCount)
                return -1;
            return this.tExist[tIndex];
        } else {
            if (tIndex == tautomerCount)
                return -1;
            return tIndex;
        }
    }

    public void setChargeResonanceFlag(boolean chrFlag) {
        this.chargeResonance = chrFlag;
    }

    /**
     * Order matters: Charge needs the polar groups, and the polar groups then take rings and
     * aromatic atoms back from Charge. Aromatization type 2 is used here, in the ring analyzer and
     * in setCommonForm.
     */
    private void calcDonorAcceptorSites() {
        HBDA = new Interaction();
        HBDA.setMolecule(this.oMol);
        HBDA.setExcludeSulfur(false);
        HBDA.setAromatizationType(2);
        HBDA.calcTautomerAcceptorDonorCount();
        HBDA.setResonanceFlag(this.getResStructures);
        polarGroups = new PolarGroups(this.oMol);
        polarGroups.setGroups();
        charge = new Charge(this.oMol, polarGroups);
        charge.setAromatizationType(2);
        charge.initChargeCalc();
        polarGroups.setRings(charge.getRings());
        polarGroups.setsAraAtoms(charge.sAra);
        rings = new RingAnalyzer(this.oMol, 2);

        // Critical tests
        criticalError = CriticalErrorCalculation.calculate(this.oMol);
        // On a critical error the donor and acceptor arrays and counts keep their previous values,
        // so check the flag before using them.
        if (criticalError)
            return;

        Acceptors = HBDA.getTautomerAbleAcceptorAtoms();
        Donors = HBDA.getTautomerAbleDonorAtoms();
        dCount = Donors.length;
        aCount = Acceptors.length;
        atomCount = this.oMol.getAtomCount();
    }

    public void setExternalADFlag(boolean ad) {
        this.exAD = ad;
    }

    public void setExternalADCouples(int[] adc) {
        this.exADCouples = adc;
    }

    public int getImplicitizedAtomCount() {
        return atomCount;
    }

    private void printDonAcc() {   
        System.err.println("DONOR");
         for (int i = 0; i < dCount; i++) {
     System.err.println(Donors[i]);
       }
     System.err.println("ACCEPTOR");
         for (int i = 0; i < aCount; i++) {
     System.err.println(Acceptors[i]);
       }
    }

    /**
     * Neutralizes each charged atom with fewer than six bonds by adjusting implicit hydrogens. It
     * leaves the atom charged when a charged neighbor forms a pair not covered by the exceptions,
     * and then marks resonance as recommended. Needs araID from setCanonicResonant and atomCount
     * taken from oMol.
     */
    private void setNeutralState() {
        resonanceRecomended = false;
        oMolNeutralized = false;
        for (int i = 0; i < atomCount; i++) {
            MolAtom a = this.oMol.getAtom(i);
            int charge = a.getCharge();
            if (charge != 0) {
                int pc = a.getAtno();
                int bc = a.getBondCount();
                if (bc < 6) {
                    boolean bukta = false;
                    for (int j = 0; j < bc; j++) {
                        MolBond actBond = a.getBond(j);
                        MolAtom aa = actBond.getOtherAtom(a);
                        int chg = aa.getCharge();
                        if (aa.getCharge() != 0) {
                        // The aromatic-nitrogen and aliphatic-carbon exceptions test the centre
                        // atom i; the nitronic test checks the neighbor.
                        if (!isChgAraN(i) && !isChgAliC(i) && !isNitronicAnion(aa, chg)) {
                                    bukta = true;
                                    resonanceRecomended = true;
                        }
                        }
                    }
                    if (!bukta) {
                        // Only O, N, S, P and a carbanion are neutralized; other charged elements
                        // just recommend resonance.
                        if (pc == 8 || pc == 7 || pc == 16 || pc == 15 || (pc == 6 && charge == -1)) {
                            int implicitHCount = a.getImplicitHcount();
                            // Example: an O with charge -1 and no implicit hydrogen becomes
                            // neutral with one implicit hydrogen.
                            if (charge < 0) {
                                int absChg = -1 * charge;
                                a.setImplicitHcount(implicitHCount + absChg);
                                a.setCharge(0);
                                oMolNeutralized = true;
                            } else if (implicitHCount > 0) {
                         // Example: an N with charge +1 and three implicit hydrogens keeps two.
                         // Skipped when the charge exceeds the hydrogen count or the atom carries
                         // an explicit hydrogen in mol.
                         if (charge <= implicitHCount && !isExpHCharged(i)) {
                              a.setImplicitHcount(implicitHCount - charge);
                                    a.setCharge(0);
                                    oMolNeutralized = true;
                                }
                            } else {
                                resonanceRecomended = true;
                            }
                } else {
                            resonanceRecomended = true;
                        }
                    }
                }
            }
        }
    }

    private boolean isChgAraN(int ai) {
        if (!araID[ai])
          return false;
        MolAtom a = oMol.getAtom(ai);
        if (a.getAtno() == 7 && a.getCharge() == -1)
            return true;
        return false;
    }

    private boolean isChgAliC(int ai) {
        if (araID[ai])
            return false;
        MolAtom a = oMol.getAtom(ai);
        if (a.getAtno() == 6 && a.getCharge() == -1)
            return true;
        return false;
    }

    /**
     * Maps the oMol index back to mol, because explicit hydrogens are only present there.
     */
    private boolean isExpHCharged(int ai) {
        int oidx = getExpAtomIdx(ai);
        MolAtom a = this.mol.getAtom(oidx);
        int bc = a.getBondCount();
        for (int j = 0; j < bc; j++) {
            MolBond b = a.getBond(j);
            MolAtom aa = b.getOtherAtom(a);
            if (aa.getAtno() == 1)
                return true;
        }
        return false;
    }

    /**
     * True only for an N+ with three connections in total, at least one double bond, and exactly
     * two single-bonded non-carbon neighbors with charge -1.
     */
    private boolean isNitronicAnion(MolAtom a, int chg) {
        int pc = a.getAtno();
        boolean db = false;
        boolean ac = false;
        
        if (pc == 7 && chg == 1) {
            int bc = a.getBondCount(); 
            int v = bc + a.getImplicitHcount();
            if (v == 3) {
                if (isDBExist(a, bc))
                    db = true;               
                if (countNbXAnion(a, bc) == 2)
                    ac = true;   
            }
        }
               if (db && ac)
                return true;
   
        return false;
    }

    private boolean isDBExist(MolAtom a, int bc) {
        for (int i = 0; i < bc; i++) {
            MolBond mb = a.getBond(i);
            if (mb.getType() == 2)
                return true;
        }
        return false;
    }

    private int countNbXAnion(MolAtom a, int bc) {
        int chgc = 0;
        for (int i = 0; i < bc; i++) {
            MolBond mb = a.getBond(i);
            if (mb.getType() == 1) {
                MolAtom aa = mb.getOtherAtom(a);
                int pc = aa.getAtno();
                if (pc != 6 && aa.getCharge() == -1)
                    ++chgc;
            }
        }
        return chgc;
    }

    protected Molecule getNeutraloMol() {
        return this.neutraloMol;
    }

    /**
     * The parameter shadows the mol field, which is not changed here. A critical error from the
     * resonance step sets the flag, but a clean run never clears it.
     */
    public Molecule setCanonicResonant(Molecule mol) { 
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(mol);
        cr.setParentOfCanonicalStructureConserved(true);
        if (canTaur)
            cr.setWigglyBondVisibility(false);
      
        cr.protectSulfurAcidGroups(protectSulfuracidGroups);
        cr.protectAmideGoups(protectAmideGroups);
        cr.protectAraDiaza(protectAraDiaza);
        cr.protectCOOHGroups(protectCOOH);
        cr.protectGlyoximGroups(protectGlyoxim);
        cr.protectNitrosoGroups(protectNitroso);
        cr.setCalcAbleType(canTaur || this.dominantTauDistCalc);
        cr.calcCanonicalResonant();
        
        // araID must be set here before setNeutralState, which indexes it by oMol atom.
        araID = cr.getResAraAtomIndex();
        mol = cr.getCanonicResonant();
        noResonant = cr.isThesame();

        if (cr.getCriticalErrorFlag())
            this.criticalError = true;
      
        setSaltFlag(cr.getSaltFlag());
        return mol;
    }

    public boolean getSaltFlag() {
        return this.saltFlag;
    }

    private void setSaltFlag(boolean s) {
        this.saltFlag = s;
    }

    private void setCommonForm() {
    // Runs only when a dominant distribution or a tautomer calculation is requested; otherwise
    // oMol keeps its form and neutraloMol stays unset.
    if (dominantTauDistCalc || canTaur) {
            oMol = setCanonicResonant(oMol);
            if (criticalError)
                return;
      
        if (dominantTauDistCalc || this.partialNeutralization
                    || canTaur) {
            if (!isStandardization()) {
                    // The canonical resonant form can change the atom count, so atomCount is
                    // reread before neutralizing.
                    atomCount = oMol.getAtomCount();
                    if (!this.protectCharge && !saltFlag) {
                        setNeutralState();
                }
            } else {
                atomCount = oMol.getAtomCount();
                if (!this.protectCharge && !saltFlag) {
                setNeutralState();
            }
          
            }
        }
      
        // neutraloMol refers to the same object as oMol, so the aromatization below also applies
        // to it.
        neutraloMol = oMol;     
        oMol.aromatize(2);
        }
    }

    private int getExpHBaseAtomIndex(MolAtom hi) {
        MolAtom ba = null;
        try {
            MolBond b = hi.getBond(0);
            ba = b.getOtherAtom(hi);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
        // The index is taken in oMol; an H without bonds gives -1 through the caught exception.
        return this.oMol.indexOf(ba);
    }

     /**
      * Returns the position in aA of the item-th (0-based) entry equal to ba. Example: aA {3, 5,
      * 3}, ba 3, item 1 gives 2. No match gives 0, the same as a real hit at position 0.
      */
     private int getExpHindex(int ba, int item) {
        int c = 0;
        for (int i = 0; i < aA.length; i++) {
            if (aA[i] == ba) {
                if (c == item)
                    return i;
                else
                    c++;
            }  
        }
        return 0;
    }

  /**
   * Skipped for the normal generic tautomer. IslandIndex is read by atom index of g and must cover
   * every atom.
   */
  private void runSpecificDearomatization(Molecule g) {
    if (nGeneric)
       return;
    int ac = g.getAtomCount();
    
    for (int i = 0; i < ac; i++) {
      if (isArA(i) && isKetoAra(i)) {
    MolAtom a = g.getAtom(i);
        
    
        for (int j = 0; j < a.getBondCount(); j++) {
      MolBond b = a.getBond(j);
      if (b.getType() == MolBond.AROMATIC) { 
              // An aromatic bond becomes single when either end has a nonzero island index.
              if (IslandIndex[i] != 0) {
                b.setType(MolBond.SINGLE);
              } else {  
          if (IslandIndex[g.indexOf(b.getOtherAtom(a))] != 0)
                b.setType(MolBond.SINGLE);
              }
            }
          }
        }
      }
  }

    /**
     * Am and Km must list atoms in the same order. Each aromatic bond of Am takes the type of the
     * Kekule bond to the same neighbor index, and stays aromatic when none is found.
     */
    private void setKekuleBondPattern(Molecule Am, Molecule Km) {
    for (int i = 0; i < Am.getAtomCount(); i++) {
        if (isArA(i)) {
        MolAtom a = Am.getAtom(i);
        MolAtom ka = Km.getAtom(i); // Kekule form
        
          for (int j = 0; j < a.getBondCount(); j++) {
            MolBond AactBond = a.getBond(j);
            
            if (AactBond.getType() == MolBond.AROMATIC) {
              MolAtom aa = AactBond.getOtherAtom(a);
              int ai = Am.indexOf(aa);

              // look for the bond to the same neighbour in the Kekule molecule
          boolean find = false;
              for (int k = 0; !find && k < ka.getBondCount(); k++) {
                
                MolBond KactBond = ka.getBond(k);
                aa = KactBond.getOtherAtom(ka); 
                int ki = Km.indexOf(aa);
          
                if (ki == ai) {
                  int bt = KactBond.getType();
                  AactBond.setType(bt);
                  find = true;
            }
          }
        }
      }
    }
  }
  }

    /**
     * Saves (init) or restores the settings that are overridden in rational tautomerization mode.
     */
    private void setRatTauConditions(boolean init) {
        // This runs on every call, whether or not ratTau is set. With no calculation type chosen
        // it turns dominantTautomerization on and sets allTau, so the restore call can change that
        // flag too.
        if (!getResStructures && !dominantTautomerization && !canTaur && !canReso && !genericCalc) {
            allTau = true;
            dominantTautomerization = true;
        } else {
            allTau = false;
        }
        if (!ratTau) {
            return;
        }
        if (init) {
            // Slots 0 to 12 of osetting must match between the save and restore branches; a new
            // flag needs the same index in both. pL is kept separately in opL.
            osetting = new boolean[15];
            opL = pL;
            osetting[0] = showWigglyBond;
            osetting[1] = ketenAllowed;
            osetting[2] = protectAmideGroups;
            osetting[3] = protectAraDiaza;
            osetting[4] = protectSulfuracidGroups;
            osetting[5] = protectCOOH;
            osetting[6] = protectAromacity;
            osetting[7] = protectCharge;
            osetting[8] = excludeAntiAromaticity;
            osetting[9] = protectEsterGroups;
            osetting[10] = stdCanonic;
            osetting[11] = protectGlyoxim;
            osetting[12] = protectNitroso;

            // protectCharge is saved and restored but not overridden here.
            pL = 4;
            showWigglyBond = true;
            ketenAllowed = false;
            protectAmideGroups = true;
            protectAraDiaza = true;
            protectSulfuracidGroups = true;
            protectCOOH = true;
            protectAromacity = true;
            excludeAntiAromaticity = true;
            protectEsterGroups = true;
            stdCanonic = true;
            protectGlyoxim = true;
            protectNitroso = true;
        } else {
            // osetting is allocated only by an init call, so a restore must follow an init in
            // rational mode.
            pL = opL;
            showWigglyBond = osetting[0];
            ketenAllowed = osetting[1];
            protectAmideGroups = osetting[2];
            protectAraDiaza = osetting[3];
            protectSulfuracidGroups = osetting[4];
            protectCOOH = osetting[5];
            protectAromacity = osetting[6];
            protectCharge = osetting[7];
            excludeAntiAromaticity = osetting[8];
            protectEsterGroups = osetting[9];
            stdCanonic = osetting[10];
            protectGlyoxim = osetting[11];
            protectNitroso = osetting[12];
        }
    }

    /**
     * Sets the calculation type flags.
     * @param dF dominant tautomerization
     * @param gF generic calculation
     * @param ctF canonical tautomer
     * @param crF canonical resonance
     * @param rsF resonance structures
     */
    public void resetTauTypeFlags(boolean dF, boolean gF, boolean ctF, boolean crF, boolean rsF) {
        dominantTautomerization = dF;
        genericCalc = gF;
        canTaur = ctF;
        canReso = crF;
        getResStructures = rsF;
    }

    /**
     * Builds a fresh engine with default settings on each call.
     */
    public static boolean isTautomerAble(Molecule m) {
        Tautomerization t = new Tautomerization();
        t.setMolecule(m);
        return t.isTauAbleMolecule();
    }

    /**
     * Reads mol, so ai must be an index into the input structure, not oMol.
     */
    private boolean isLigandBondExist(int ai) {
        MolAtom a = mol.getAtom(ai);
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 9) {
                return true;
            }
        }
        return false;
    }

    private boolean isAcceptorLigandType(int acc) {
        if (isLigandBondExist(acc) ) {
            return true;
        }
        return false;
    }

    /**
     * Without a Charge object no metal check is possible and the result is false. Neighbour
     * indices at or above atomCount are not heavy atoms and are skipped.
     */
    private boolean isMetalNbExist(int ai) {
        if (charge == null) {
            return false;
        }

        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && charge.isAnyMetal(protonC[nb], mol.getAtom(nb))) {
                return true;
            }
        }
        return false;
    }

    /**
     * actAtomIndx ends as the index of the last neighbour examined, which on success is the metal.
     */
    private boolean isMetalNbExist(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond mb = a.getBond(i);
            MolAtom aa = mb.getOtherAtom(a);
            actAtomIndx = m.indexOf(aa);
            if (CriticalErrorCalculation.isMetal(aa.getAtno(), aa)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAtomHasCoordinateBond(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond mb = a.getBond(i);
            if (mb.getType() == 9) {
                return true;
            }
        }
        return false;
    }

    private void initCalc() {

        // Any explicit calculation type switches ring-chain tautomerism off.
        if (getResStructures || dominantTautomerization || canTaur || canReso || genericCalc) {
            ringChainTau = false;
        }

        oMol = mol.cloneMoleculeWithDocument();
        int ac = oMol.getAtomCount();
        expHCount = oMol.getExplicitHcount();
        // When every atom is an explicit hydrogen, the count is zeroed so nothing is implicitized
        // and protectExpH ends up false.
        if (ac == expHCount) {
            expHCount = 0;
        }
        boolean imp = false;
        // Called while oMol still holds the explicit hydrogens counted above.
        initExpHandMapping();
        if (expHCount != 0 && impHFlag == true) {
            protectExpH = true;
        } else {
            protectExpH = false;
        }
        // With a pH set, hydrogens are implicitized here, and imp keeps the step below from
        // running again.
        if (!Double.isNaN(pH)) {
            implicitize(oMol);
            imp = true;
        }
        majorTautomericFormAvailable = false;
        pHTauDistAvailable = false;
        molSymmetry = false;

        ac = 0;
        int impH = 0;

        // Taken before the remaining implicitization and setCommonForm, so that indexOf afterwards
        // shows which original atoms survived.
        if (storeAtomIndex) {
            oAtoms = oMol.getAtomArray();
            ocHtab = MoleculeGraphUtil.createCHTable(oMol);
            ac = mol.getAtomCount();
            impH = mol.getImplicitHcount();

        }
        // In resonance mode explicit hydrogens are implicitized only when impHFlag is set.
        if (imp == false && (expHCount != 0)) {
            if (getResStructures) {
                if (impHFlag) {
                    implicitize(oMol);
                }
            } else {
                implicitize(oMol);
            }
        }

        // Stops before setCommonForm and marks the run as a tautomer error.
        if (criticalError) {
            tauError = true;
            return;
        }
        setCommonForm();

        // storeAtomIndex is cleared so the mapping is built once per request.
        if (storeAtomIndex) {
            storeAtomIndex = false;
            cHtab = MoleculeGraphUtil.createCHTable(oMol);
            // Slots number the atoms of mol plus its implicit hydrogens; 5 atoms and 3 implicit H
            // give 8 slots. -2 marks a slot not yet mapped.
            atomIndexMap = new int[ac + impH];
            boolean[] used = new boolean[ac + impH];
            for (int i = 0; i < ac + impH; i++) {
                atomIndexMap[i] = -2;
            }
            for (int i = 0; i < ac + impH; i++) {
                used[i] = false;
            }
            int acc = oMol.getAtomCount();
            // An original atom still present in oMol maps to its new index; one removed by
            // implicitization gets -1.
            for (int i = 0; i < oAtoms.length; i++) {
                int newIndex = oMol.indexOf(oAtoms[i]);
                atomIndexMap[i] = newIndex;
            }
            // A removed atom takes the first unused neighbour index of its first original
            // neighbour's new position, among indices at or above the oMol atom count. The used
            // array keeps two removed atoms off the same index. This relies on that first
            // neighbour having been mapped.
            for (int i = 0; i < oAtoms.length; i++) {
                int newIndex = oMol.indexOf(oAtoms[i]);
                if (newIndex == -1) {
                    int nb = ocHtab[i][0];
                    int newai = atomIndexMap[nb];

                    boolean find = false;
                    for (int k = 0; k < cHtab[newai].length && find == false; k++) {
                        int nnb = cHtab[newai][k];
                        if (nnb >= acc) {
                            if (!used[nnb]) {
                                atomIndexMap[i] = nnb;
                                used[nnb] = true;
                                find = true;
                            }
                        }
                    }
                }
            }
            // Slots never written by the passes above get a new index by the same rule.
            for (int i = 0; i < ac + impH; i++) {
                if (atomIndexMap[i] == -2) {
                    int nb = ocHtab[i][0];
                    int newai = atomIndexMap[nb];
                    boolean find = false;
                    for (int k = 0; k < cHtab[newai].length && find == false; k++) {
                        int nnb = cHtab[newai][k];
                        if (nnb >= acc) {
                            if (!used[nnb]) {
                                atomIndexMap[i] = nnb;
                                used[nnb] = true;
                                find = true;
                            }
                        }
                    }
                }
            }
        }
        // calcDonorAcceptorSites may set criticalError; the run stops before fMol is built.
        calcDonorAcceptorSites();

        if (criticalError) {
            return;
        }

        if (genericCalc) {
            setJumperCarbon();
            setSemiIonizedGenericAraAsDonor();
        }
        setArAtoms();

        // Cloned after setArAtoms and before dearomatize, so fMol keeps the aromatic form.
        fMol = oMol.cloneMoleculeWithDocument();

        sTStop = false;
        cTStop = false;
        lTStop = false;
        tauStop = false;
        latentTauStop = false;
        postFilterStep = false;

        if (getResStructures) {
            setTakeDominantTautomers(false);
        }

        if (araCount != 0) {
            dearomatize(oMol, inputMol);
        }

        setBasicInfo();

        setProtonCount();
        setMassNumber();
        setRCount();
        setInitHCount();
        setNbCount();
        setInitCharge();
        setGroupNumber();
        setUnProtectetedHuckelRings(charge, fMol);
        if (radicalExist) {
            extendDonAccCount();
        }
        if (getResStructures) {
            extendLPDonors();
        }

        if (!getResStructures && araCount != 0) {
            addHyperConjugateCarbon();
        }
        if (getResStructures) {
            reduceHDonors();
        }
        setDelocAbleAtoms();

        if (!getResStructures) {
            reduceAraAcc();
        }
        setInitECount();
        setInitBonds();
        extendAccCount();
        setChargeFlag();

        if (chargeFlag) {
            excludeDualAccDonAtoms();
        }
        extendHeteroAcceptors();

        // Donor and acceptor reduction depends on charges and radicals; in the charged or radical
        // case only canonical tautomer mode still reduces.
        if (!chargeFlag && !radicalExist) {
            reduceDonAccCount();
        } else if (canTaur) {
            reduceDonAccCount();
        } else if (canResCanTaur || canReso) {
            reducePyracationAcceptor();
        }

        if (canTaur && ratTau) {
            excludeEtenBond();
        }
        if (getResStructures == false) {
            if (protectStableGroups) {
                fixStableGroupsWithoutpKa();
            } else {
                if (protectEsterGroups || ratTau == true) {
                    fixEsterGroupsWithoutpKa();
                }
            }
        }
        // Reallocated each run; in resonance mode no islands are computed, so every entry stays 0.
        IslandIndex = new int[oMol.getAtomCount()];
        islandCount = 0;
        if (!getResStructures) {
            setDonAccIslands();
        }

        if (!getResStructures && protectAromacity) {
            excludeCarbonAraAceptors();
        }

        if (dominantTautomerization) {
            setDominanceConditions();
            excludeNonSpontanDonAcc();
        }

        if (canTaur && ratTau) {
            excludeFixXH();
        }

        if (canTaur && !dominantTautomerization) {
            resetArrays();
        } else if (canTaur) {
            resetArrays();
        }
        excludeRNO();
        if (exAD) {
            delNotIonizableDASites();
        }
        setDonAccArray();
        addCTinfo();

        setInitHDTCount(expHCount);

        if (canTaur || dominantTautomerization) {
            oneCR4Allowed = false;
        }

        setStandardPathLength();

        initCatIndex(atomCount);
    }

    /**
     * Keeps only acceptors with delocAble 1, in their original order; the array is replaced by one
     * of exact length, which may be empty.
     */
    private void reduceAraAcc() {
        int[] ta = new int[aCount];
        int j = 0;
        for (int i = 0; i < aCount; i++) {
            int a = Acceptors[i];
            if (delocAble[a] == 1) {
                ta[j] = a;
                j++;
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    /**
     * Relies on isDBonded leaving the double-bond partner for getActAtomIndex.
     */
    private boolean isLimitedDBond(int acc) {
        if (rings.isInRing()[acc] && protonC[acc] == 6) {
            if (isDBonded(acc)) {
                int adb = getActAtomIndex();
                if (protonC[adb] == 6 && !isArA(adb)) {
                    if (isTerminalDB(acc, adb)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when adb has at least one heavy neighbour besides acc and every such neighbour is
     * a carbon with no hydrogen and exactly four connection entries.
     */
    private boolean isTerminalDB(int acc, int adb) {
        int L = cHtab[adb].length;
        boolean cond = false;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[adb][i];
            if (nb < atomCount && nb != acc) {
                if (isHExist(nb)) {
                    return false;
                }
                if (protonC[nb] != 6) {
                    return false;
                }
                if (cHtab[nb].length != 4) {
                    return false;
                }
                cond = true;
            }
        }
        if (cond) {
            return true;
        }
        return false;
    }

    /**
     * actDon holds the last jumper carbon tested, even when the result is false.
     */
    private boolean isJumperNbExist(int ai, int ref) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref) {
                if (isJumperCarbon(nb)) {
                    actDon = nb;
                    if (isNGenAble(actDon)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isJumperNbExist(int ai, int f1, int f2) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != f1 && nb != f2) {
                if (isJumperCarbon(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAraDonorNbExist(int ai, int ref) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref) {
                if (isHExist(nb)) {
                    if (isArA(nb) && isDonor(nb)) {
                        actDon = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * actDon is overwritten before the isNGenAble test, so on false it may hold a rejected donor.
     */
    private boolean isDonorNbExist(int ai, int ref) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref) {
                if (isHExist(nb)) {
                    if (isDonor(nb)) {
                        actDon = nb;
                        if (isNGenAble(actDon)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike the two-argument version, actDon is written only on success.
     */
    private boolean isDonorNbExist(int ai) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isHExist(nb)) {
                    if (isDonor(nb)) {
                        if (isNGenAble(nb)) {
                            actDon = nb;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * With hetero set, carbon donors are ignored; actDon is not touched.
     */
    private boolean isDonorNbExist(int ai, boolean hetero) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isHExist(nb)) {
                    if (hetero) {
                        if (isDonor(nb) && protonC[nb] != 6) {
                            return true;
                        }
                    } else {
                        if (isDonor(nb)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * First hydrogen-bearing donor neighbour, or -1 when there is none.
     */
    private int getDonorNb(int ai) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isHExist(nb)) {
                    if (isDonor(nb)) {
                        return nb;
                    }
                }
            }
        }
        return -1;
    }

    private boolean isEitherDorA(int a) {
        if (!isDonor(a) && !isAcceptor(a)) {
            return false;
        }
        return true;
    }

    private boolean isSingleAraNbExist(int ai) {
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    if (!isEitherDorA(nb)) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The result has the ring's length. Slots after the last collected atom hold 0, and the caller
     * gets no count.
     */
    private int[] collectAorDNbJoiningAring(int riIndx) {
        int[] ad = new int[charge.aAtoms[riIndx].length];
        int j = 0;

        for (int i = 0; i < charge.aAtoms[riIndx].length; i++) {
            int ra = charge.aAtoms[riIndx][i];
            if (delocAble[ra] == 1) {
                if (isAorDNbExist(riIndx, ra)) {
                    ad[j] = getActAtomIndex();
                    j++;
                } else {
                    if (protonC[ra] != 6 && isDonor(ra)) {
                        ad[j] = ra;
                        j++;
                    } else if (genericCalc) {
                        if (isForcedAraAtom(ra)) {
                            ad[j] = ra;
                            j++;
                        }
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Filters Acceptors, keeping their order. Non-nitrogen acceptors and non-aromatic nitrogens
     * always stay. An aromatic nitrogen outside any aromatic ring stays unless it is also a donor.
     * An aromatic nitrogen in a ring stays only if a delocalisation path from it reaches a donor.
     */
    private void checkHeteroAraAcceptor() {

        int j = 0;
        int[] ta = new int[atomCount];
        int ri;
        int[] usedAra = new int[atomCount];
        int[] ca = new int[atomCount];

        // These markers are only compared for equality in ca; -1 means the atom was never judged.
        int accepted = 100;
        int unAccepted = 1;

        for (int i = 0; i < atomCount; i++) {
            usedAra[i] = -1;
            ca[i] = -1;
        }

        for (int i = 0; i < aCount; i++) {
            int a = Acceptors[i];
            if (protonC[a] != 7) {
                ta[j] = a;
                j++;
                usedAra[a] = 1;
            } else {
                if (isArA(a)) {
                    if (usedAra[a] == -1) {
                        ri = charge.getLargestAraRingIndex(a);
                        if (ri == -1) {
                            if (usedAra[a] == -1) {
                                if (isDonor(a)) {
                                } else {
                                    ta[j] = a;
                                    j++;
                                }
                                usedAra[a] = 1;
                            }
                            continue;
                        }
                        // When the ring has no joining acceptor or donor neighbour, every ring
                        // atom is marked used. Every aromatic nitrogen of that ring, including
                        // ones later in the list, is then dropped.
                        if (!isAorDNbJoining(ri)) {
                            for (int h = 0; h < charge.aAtoms[ri].length; h++) {
                                int ra = charge.aAtoms[ri][h];
                                usedAra[ra] = 1;
                            }
                        } else {
                            int[] ad = new int[charge.aAtoms[ri].length];
                            ad = collectAorDNbJoiningAring(ri);
                            calcDelocPathInAraRing(a, ri, ad);
                            if (isAraAccPathToDonExist(ad, ri)) {
                                ta[j] = a;
                                j++;
                                ca[a] = accepted;
                            } else {
                                ca[a] = unAccepted;
                            }
                            usedAra[a] = 1;
                        }
                    }
                } else {
                    ta[j] = a;
                    j++;
                    usedAra[a] = 1;
                }
            }
        }

        // rejected aromatic acceptors next to an accepted one are accepted too
        for (int i = 0; i < atomCount; i++) {
            // A second pass restores a rejected aromatic nitrogen if a direct neighbour was
            // accepted in the first pass.
            if (ca[i] == unAccepted) {
                if (isAccNbExist(i, ca, accepted)) {
                    ta[j] = i;
                    j++;
                }
            }
        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    private boolean isAccNbExist(int ai, int[] af, int accepted) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (af[nb] == accepted) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the sphere left by calcDelocPathInAraRing for the same acceptor. It succeeds when an
     * atom at an even distance of at most pL is a donor or an acceptor carrying hydrogen. With pL
     * = 4 only distances 2 and 4 count.
     */
    private boolean isAraAccPathToDonExist(int[] ADatoms, int rindx) {
        for (int j = 0; j < sphereSize; j++) {
            int sa = sAtom[j];
            if (di[sa][1] <= pL && !isOddNumber(di[sa][1])) {
                if (isArA(sa) && isDonor(sa)) {
                    return true;
                }
                if (isDonor(sa)) {
                    return true;
                }

                if (isAcceptor(sa) && isHExist(sa)) {
                    return true;
                }

            }
        }
        return false;
    }

    private boolean isRingSubstituent(int ai, int[] ADatoms) {
        for (int i = 0; i < ADatoms.length; i++) {
            if (ai == ADatoms[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first walk from acc over atoms of aromatic ring rindx and atoms listed in ADs,
     * entering only atoms with delocAble 1. di[x][0] marks a visit, di[x][1] holds the distance
     * from acc and di[x][2] the atom it was reached from. sAtom is the queue and must be allocated
     * with at least atomCount slots before the call.
     */
    public void calcDelocPathInAraRing(int acc, int rindx, int[] ADs) {
        int actAtom = acc;
        sphereSize = 0;

        di = new int[atomCount][3];

        for (int i = 0; i < atomCount; i++) {
            sAtom[i] = -1;
        }

        int distance = 1;
        boolean sChange = true;
        int i = 0;
        int y = atomCount + 1;
        boolean direction = false;
        while (distance < y & sChange) {

            sChange = false;
            int length = cHtab[actAtom].length;
            for (int j = 0; j < length; j++) {
                int pa = cHtab[actAtom][j];

                if (pa >= atomCount) {
                    continue;
                }
                if (isArA(pa) || isRingSubstituent(pa, ADs)) {
                    if (isTheSameAraRing(rindx, pa) || isRingSubstituent(pa, ADs)) {
                        // the bond order at the starting acceptor decides whether the path is followed
                        if (actAtom == acc) {

                            // The direction flag is set only while acc itself is being expanded,
                            // one neighbour at a time. Later atoms reuse whatever value it held
                            // after acc's last qualifying neighbour, so a walk goes on only if
                            // that neighbour is joined to acc by bond type 2.
                            int bo = getBond(acc, pa).getType();
                            if (bo == 2) {
                                direction = true;
                            } else {
                                direction = false;
                            }
                        }
                        if (direction) {
                            if (di[pa][0] != 1) {
                                if (pa != acc) {
                                    if (delocAble[pa] == 1) {

                                        di[pa][0] = 1;
                                        di[pa][1] = distance;
                                        di[pa][2] = actAtom;

                                        sAtom[sphereSize] = pa;
                                        sphereSize++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty queue slot (-1) or i reaching atomCount ends the walk. The next distance is
            // always one more than that of the atom being expanded.
            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;

            if (i == atomCount) {
                sChange = false;
            }

        }
        // acc is marked with distance 0 only when some atom was reached, so an isolated acceptor
        // leaves di all zero.
        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;
        }
    }

    private void initUpari(Molecule m) {
        int ac = m.getAtomCount();
        upari = new boolean[ac];
        for (int i = 0; i < ac; i++) {
            upari[i] = false;
        }
    }

    /**
     * upari is resized to the atom count of m and cleared; with no aromatic rings everything stays
     * false. charge must not be null.
     */
    public void setUnProtectetedHuckelRings(Charge charge, Molecule m) {
        int ac = m.getAtomCount();
        upari = new boolean[ac];
        for (int i = 0; i < ac; i++) {
            upari[i] = false;
        }
        if (charge.aAtoms == null) {
            return;
        }
        int c = charge.aAtoms.length;
        for (int i = 0; i < c; i++) {
            int j = 0;
            boolean find = false;

            // Only five-membered aromatic rings are considered, and only when some ring atom has a
            // phenol-like neighbour.
            if (charge.aAtoms[i].length == 5) {
                for (; j < charge.aAtoms[i].length && find == false; j++) {
                    int ra = charge.aAtoms[i][j];
                    MolAtom a = m.getAtom(ra);
                    if (isPhenolLikeNbExist(a)) {
                        find = true;
                    }
                }
                if (find) {
                    for (j = 0; j < charge.aAtoms[i].length; j++) {
                        int ra = charge.aAtoms[i][j];
                        // Ring atoms shared with another aromatic ring, as isCrossAra reports, are
                        // left unflagged.
                        if (!isCrossAra(ra, m)) {
                            upari[ra] = true;
                        }
                    }
                }
            }
        }
    }

    private boolean isPhenolLikeNbExist(MolAtom a){
    	int L=a.getBondCount();
    	for(int ii=0;ii<L;ii++){
    		MolBond b=a.getBond(ii);
    		MolAtom aa=b.getOtherAtom(a);
    		if(isOHLike(aa)) return true;
    	}
        return false;
    }

    private boolean isCrossAra(int a,Molecule m){
    	MolAtom at=m.getAtom(a);
    	if(!at.hasAromaticBond()) return false;
    	if(at.getBondCount()<3) return false;
    	int L=at.getBondCount();
    	int c=0;
    	for(int i=0;i<L;i++){
    		if(at.getBond(i).getType()==MolBond.AROMATIC)
    			c++;
    	}
    	// True only for exactly three aromatic bonds.
    	if(c==3) return true;
    	return false;
    }

    private boolean isIonizable(int ai){
    	for(int i=0;i<exADCouples.length;i++){
    		if(exADCouples[i]==ai) return true;
    	}
    	return false;
    }

     private void delNotIonizableDASites(){
    	int[] td=new int[dCount];
    	int j=0;
     	for(int i=0;i<dCount;i++){
     	  int a=Donors[i];
  	 	  // Donors must be in exADCouples and have a negative initial charge. Acceptors only need
  	 	  // to be in exADCouples.
  	 	  if(isIonizable(a) && initCharge[a]<0){
  	 		  td[j]=a;j++;
  	 	  }
     	}
     	// Donors is rebuilt at exact length, and dCount is updated with it so the two stay in
     	// step.
     	dCount=j;
     	Donors=new int[dCount];
     	for(int i=0;i<dCount;i++){
     	    Donors[i]=td[i];
     	}
     	int[] ta=new int[aCount];
    	j=0;
     	for(int i=0;i<aCount;i++){
     	  int a=Acceptors[i];
  	 	  if(isIonizable(a)){
  	 		  ta[j]=a;j++;
  	 	  }
     	}
     	aCount=j;
     	Acceptors=new int[aCount];
     	for(int i=0;i<aCount;i++){
     	    Acceptors[i]=ta[i];
     	}
   	 }

     private int getNewIndex(int oldIndex){
    	 return oldNewIndexMap[oldIndex];
    }

     private int getOldIndex(int newIndex){
    	 return newOldIndexMap[newIndex];
    }

     private int getImpIndex(int expIndex){
    	 if(expHCount==0) return expIndex;
    	 for(int i=0;i<indxShift.length;i++){
    		// indxShift holds minus the count of removed hydrogens that precede each kept atom, so
    		// i - indxShift[i] gives back the old index. For example, if only old atom 2 is
    		// removed, new atom 4 has shift -1 and 4 - (-1) = 5. Returns -1 when no kept atom maps
    		// to expIndex.
    		if(i-indxShift[i]==expIndex) return i ;
    	 }
    	 return -1;
    }

    private boolean isAtomToBeCleaned(int newIndex){
        int oldIndex=getOldIndex(newIndex);
        int ac=aA.length;
        // The last expHCount new positions, and every atom with a base-atom entry in aA, are
        // cleaned.
        if(newIndex>=ac-expHCount) return true;
        if(aA[oldIndex]!=-1)        return true;
    	return false;
    }

    private void initCatIndex(int ac){
    	CAtIndx=new int[ac];
    	for(int i=0;i<ac;i++){
    		CAtIndx[i]=i;
    	}
    }

    private void setInputCatIndex(){
    	CAtIndx=new int[inputMol.getAtomCount()];
    	for(int i=0;i<inputMol.getAtomCount();i++){
    		CAtIndx[i]=i;
    	}
    }

    private void setCAtIndx(MoleculeGraph m,int ac){
    	initCatIndex(ac);
    	boolean[] c=new boolean[ac];
    	for(int i=0;i<ac;i++) c[i]=false;
    	int k=0;
    	for(int i=0;i<ac;i++){
    		if(!isAtomToBeCleaned(i)){
    			  c[i]=true;k++;
    		   }else c[i]=false;
    	}
    	// If every atom is cleaned, CAtIndx keeps the identity map set by initCatIndex instead of
    	// becoming empty.
    	if(k!=0){
    		CAtIndx=new int[k];k=0;
    		for(int i=0;i<ac;i++){
    		   if(c[i]){
    			   CAtIndx[k]=i;k++;
    		   }
    	     }
    	 }
    }

    private void printCAtIndex(){
        for(int i=0;i<CAtIndx.length;i++){
        	System.err.println("CATTTT  "+CAtIndx[i]);
        }
        System.err.println();
     }

    private void setBasicInfo(){
 		setLPCount();
 		cHtab = MoleculeGraphUtil.createCHTable(oMol);
 		atomArray=oMol.getAtomArray();
 		// sAtom uses the atomCount field, which must already be set.
 		sAtom=new int[atomCount];  		
    }

    private void printExpHMapIndex(){
        System.err.println("New ===> Old map");
        for(int i=0;i<newOldIndexMap.length;i++){
            System.err.println("New atom id = "+i+ "  Old atom id= "+newOldIndexMap[i]);
        }   
        System.err.println("Old ===> new map");
        for(int i=0;i<oldNewIndexMap.length;i++){
            System.err.println("Old atom id = "+i+ "  New atom id= "+oldNewIndexMap[i]);
        }   
       
    }

     private void resetOldNewMapArrays(int oldExpHIndex,int newExpHIndex){
        oldNewIndexMap[oldExpHIndex]=newExpHIndex;
    }

    private void resetNewOldMapArray(){
    	if(expHCount==0) return;
    	if(oldNewIndexMap==null) return;
        int L=oldNewIndexMap.length;
        int s=L;
        int c=0;
        for(int i=0;i<L;i++){
        	if(oldNewIndexMap[i]==-1) c++;
        }
    	// With genericCalc the array holds only the mapped atoms. Otherwise it keeps the full old
    	// length, and slots no old atom maps to stay 0.
    	if(genericCalc) s=L-c;
        newOldIndexMap=new int[s];
        for(int i=0;i<L;i++){
        	if(oldNewIndexMap[i]!=-1)
        		newOldIndexMap[oldNewIndexMap[i]]=i;
        }
    }

    private void initExpHandMapping(){
        int ac=oMol.getAtomCount();
        aA=new int[ac];
        // eH is filled once per atom with atno 1, so expHCount must equal the number of such atoms
        // in oMol, or the writes into eH overrun.
        int eH[]=new int[expHCount];
        int y=0;
        if(expHCount!=0){
           int q=0;
           for(int h=0;h<ac;h++){
               MolAtom a=oMol.getAtom(h);
               int pc=a.getAtno();
               aA[h]=-1;
               if(pc==1){
            	   eH[q]=h;
            	   aA[h]=getExpHBaseAtomIndex(a);
            	   if(isUnImplicitableH(a)) {
            		   // out-of-range index: this H stays explicit
            		   eH[q]=100000;
            		   y++;
            	   }
            	   q++;
               }
            }
        }
       // Kept atoms are the heavy atoms plus the y hydrogens that stay explicit. For example, 10
       // atoms with 3 explicit H, of which 1 stays, gives 8.
       indxShift = new int[ac-expHCount+y];
       newOldIndexMap=new int[ac-expHCount+y];
       oldNewIndexMap =new int[ac];
       setIndexShift(eH);
    }

    private void setIndexShift(int[] eH){
       int ac=oMol.getAtomCount();
       int k=0;
       for(int i=0;i<ac;i++){
            MolAtom a=oMol.getAtom(i);
            // Removed hydrogens map to -1 in oldNewIndexMap and get no new index. Every other atom
            // gets the next new index k.
            if(a.getAtno()==1 &&  isImplicitableH(eH,i)) oldNewIndexMap[i]=-1;
            else{
                int shift=0;
                for(int j=0;j<expHCount;j++){
                    if(eH[j] < i) shift++;
                }
                indxShift[k]=-shift;
                newOldIndexMap[k]=i;
                oldNewIndexMap[i]=k;
                k++;
            }
       }
    }

    /**
     * A hydrogen stays explicit if it is charged +1 or -1, has radical 1, has its own explicit H
     * count, or has more than one bond.
     */
    private boolean isUnImplicitableH(MolAtom a) {
    	if(a.getCharge()==1) return true;
    	else if(a.getCharge()==-1) return true;
		else if (a.getRadical()==1) {
    		return true;
    	} else if (a.getExplicitHcount() != 0) {
    		return true;
    	} else if (a.getBondCount() > 1) {
			return true;
		}	
		return false;
	}

    private boolean isImplicitableH(int[] eH, int ai){
       for(int i=0;i<expHCount;i++){
          if(eH[i]==ai) return true;
       }
       return false;
    }

    protected void  setImplicitizeFlag(boolean impHf){
    	impHFlag=impHf;
    }

    private void implicitize(Molecule m) { 
    	  boolean success=false;
    	  success = Hydrogenize.convertExplicitHToImplicit(m, 48127);
    	  if (!success) {
   			   criticalError = true;   		
    	  }
    	  // criticalError is only ever set here, never cleared. Leftover explicit hydrogens count
    	  // as failure even when the conversion reports success.
    	  if (m.getExplicitHcount() > 0) {
   	           criticalError = true;   		
    	  }
     }

    private void resetArrays(){
    	// Rebuilds the connection table and atom array from the current oMol before the per-atom
    	// data is recomputed.
    	setLPCount();
        cHtab = MoleculeGraphUtil.createCHTable(oMol);
        atomArray=oMol.getAtomArray();
        setInitHCount();
        setNbCount();
        setInitCharge();
        setDelocAbleAtoms();
        setInitECount();
        setInitBonds();
    }

    private void setDominanceConditions(){
        // Works on a clone, so the dearomatize and aromatize calls and the pKa run leave oMol
        // unchanged.
        Molecule ooMol=oMol.cloneMoleculeWithDocument();
        int atomCount=ooMol.getAtomCount();
        notSpontanDonor=new int[atomCount];
        biasedDonor= new int[atomCount];
        notSpontanAcceptor= new int[atomCount];
        ionizer=new Ionizer();
        ionizer.setpKaPrefixType(1);
        ooMol.dearomatize();
        ooMol.aromatize(1);
        ionizer.setMolecule(ooMol);
        ionizer.setLargeModelFlag(true);
        ionizer.setTautomerCalculationFlag(true);
        ionizer.micropKaCalc = true;
		ionizer.calculatepKa(0);
        // The large-model and tautomer flags are on only for this one pKa calculation.
        ionizer.setLargeModelFlag(false);
        ionizer.setTautomerCalculationFlag(false);
        charge.setCriticalErrorFlag(ionizer.getCriticalErrorFlag());
        criticalError=ionizer.getCriticalErrorFlag();
        // On error the three arrays are returned all zero, so no site is excluded.
        if(criticalError){
        	return;
        }
         // pKa based exclusion of donor and acceptor sites
         for(int i=0;i<atomCount;i++){
        	if(!isDonor(i) && !isAcceptor(i)){
        		notSpontanDonor[i]=-1;
        		notSpontanAcceptor[i]=-1;
        		biasedDonor[i]=-1;
        	} else { 
        		int[] pkaBasicType=ionizer.getBasicPKaType(i);
                int type=polarGroups.carboxy[i];
                int prop=polarGroups.groupProperty[i];
                int gType=polarGroups.groupType[i];
                int gi=polarGroups.groupIndex[i];
                double apKa=ionizer.getpKa(i, -1);
                int bType= pkaBasicType[0];
                int sbType =pkaBasicType[1];
                int semiAraType =pkaBasicType[7];
                // Empty branches keep the default 0 for the site, meaning it is not excluded.
                if (type==1600 || prop==9700){
                } else 	if (type==1800) {
                       notSpontanAcceptor[i]=-1;
                       notSpontanDonor[i]=-1;
                }
	 		    else 	if (type==800 || gType==850) 
	       	 	{
	 		    	if( !isGuanidineNbExist(i,gi)) {
                        notSpontanAcceptor[i]=-1;
                        notSpontanDonor[i]=-1;
	 		    	}
	 		    }	else 	if (type==200 && prop==409 && gType==13)
                {
                        notSpontanAcceptor[i]=-1;
                        notSpontanDonor[i]=-1;
                } else 	if (bType==1000) {
 	 			  	if(sbType==20 || sbType==25 || sbType==250) {
 	 			 	 	if(semiAraType==-1) {
 	 			 	 		int aza=getAza(i);
 		 			  		if(aza!=-1){ 
 		 			            notSpontanAcceptor[i]=-1;
 		 			           notSpontanDonor[i]=-1; 			  		
 		 		 			  	} else if(rings.isInRing()[i] && apKa<25) {
 		 		 			} else if(apKa<22){
 		 		 			} else {
 		 		 	            notSpontanAcceptor[i]=-1;
 		 		 	           notSpontanDonor[i]=-1;
 		 		 			}
 		 		 		}else {
 		 		 			if(apKa<25) {
 		 		 			} else {
 		 		 	            notSpontanAcceptor[i]=-1;
 		 		 	           notSpontanDonor[i]=-1; 			  		
 		 		 			}
 		 		 		}				  		
 	 			 	}	
		 		} else if(Double.isNaN(apKa)) {
		 			if(protonC[i]==6) {
		 				 if (cHtab[i].length==4) {
		 					biasedDonor[i]=1;
		 				}else {
		  			     	if (initRCount[i]==0) {
		  			   		    if(isCX(type)) {
		 				 			notSpontanAcceptor[i]=-1;
		 				 		}
		 				 		notSpontanDonor[i]=-1;
		 				 	}
		 				 }
		 			} else {
		 					notSpontanDonor[i]=-1;
		 			}						 
		 		} else 	if (apKa>17){					  
		 			notSpontanDonor[i]=-1;
		 		} else if (type==300){
		 			if(prop==600 || prop==800){						  					
		 			} else  {
	 				 	notSpontanDonor[i]=-1;
		 			}
	 		    } else if (type==200 || type==800 || type==500 || type==600 || type==700 ){
		 	 	    if(!isArA(i)){
		 			  if(apKa>7) {
			 			  if(rings.isInRing()[i]){	
			 		        int ri=rings.getLargestRingIndex(i);
			 		        int ra=charge.isSemiAromaticRing(ri);
			 			    if(ra==200 || ra==100) {     			 			    	
			 		        }  else if(apKa<10){ 			 			    
			 		        }  else {
				 	 			 notSpontanDonor[i]=-1;
			 			   	}
			 		     } else if(apKa<10){
			 		     } else if(type==200 || type==500) {
			 		            notSpontanAcceptor[i]=-1;
			 		            notSpontanDonor[i]=-1; 			  		 
			 		     } else {
			 		    	 notSpontanDonor[i]=-1;
			 		     }
			 		  }					 
		 	 	   }					 
		 	 	} 						 
                if (type==400) {
                	notSpontanAcceptor[i]=-1;
                } else if (type==2) {
                	int s=getNb(i);
                	if(s!=-1) {
                		// A NaN pKa fails the < 7 test, so the acceptor is excluded as well.
                		if(!(ionizer.getpKa(s, -1)<7)) notSpontanAcceptor[i]=-1;
                	} else {
                		notSpontanAcceptor[i]=-1;
                	}
                } else if (type==300 && gType!=870) {
                	notSpontanAcceptor[i]=-1;
                }
        	}
         } 
         // Any site still allowed as acceptor whose protonC is not 6 gets its donor flag reset to
         // 0, which overrides the donor exclusions made above.
         for(int i=0;i<atomCount;i++){
             if(notSpontanAcceptor[i]!=-1){
            	 if(protonC[i]!=6)  notSpontanDonor[i]=0;
             }
            }
     }

    private boolean isCX(int CarbonType) {
    	if (CarbonType==1600) return true;
    	if (CarbonType==1500) return true;
    	if (CarbonType==1) return true;
    	return false;
    }

    private int getNb(int ai){
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
            int nb=cHtab[ai][i];
            // Table entries at or above the atom count are not atoms of oMol and are skipped.
            if(nb<ac){
            	int L=cHtab[nb].length;	
            	if (L==3){
            		for(int j=0;j<cHtab[nb].length;j++){
            			int nnb=cHtab[nb][j];
            			if(nnb<ac){
            				// The type 2 caller passes an atom whose carboxy is 2, so ai itself is
            				// never returned. Only neighbours with exactly three table entries are
            				// searched through.
            				if (polarGroups.carboxy[nnb]!=2) 
            					return nnb;
            			}
            		}
            	}
            }
        }
        return -1;
    }

    private int getNb(int ai, int f1, int f2){
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
            int nb=cHtab[ai][i];
            if(nb<ac) {
            	if(nb!=f1 && nb!=f2)
            		return nb;
            }
        }
        return -1;
    }

    private int getNb(int ai, int f1){
        int nb=-1;
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
        	nb=cHtab[ai][i];
            if(nb<ac) {
            	if(nb!=f1)
            		return nb;
            }
        }
        return -1;
    }

    private int getAliNb(int ai, int f1){
        int nb=-1;
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
        	nb=cHtab[ai][i];
            if(nb<ac && nb!=f1 && !isArA(nb))
        		return nb;
        }
        return -1;
    }

    private int getAliNb(int ai, int f1, int f2){
        int nb=-1;
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[ai].length;i++){
        	nb=cHtab[ai][i];
            if(nb<ac && !isArA(nb) )
            	if(nb!=f1 && nb!=f2)
            		return nb;
        }
        return -1;
    }

  	private boolean isDiazoLike(int c) {
    	int ac=oMol.getAtomCount();
        for(int i=0;i<cHtab[c].length;i++){
        	int nb=cHtab[c][i];
            if(nb<ac && polarGroups.groupProperty[nb]==3650){
                return true;
            }
        }
  		
  		return false;
  	}

   private void excludeCarbonAraAceptors()   {
        // Sized by atom count, not aCount, because ring atoms that were not in Acceptors can be
        // added here.
        int[] ta=new int[oMol.getAtomCount()];
   	    int j=0;	
   	    int[] used=new int[oMol.getAtomCount()];	
      	for(int i=0;i<aCount;i++){
       	    int    a=Acceptors[i];
       	    if(isArA(a)){
       	    	// Each all-carbon ring is handled once. Its atoms are marked used, so later
       	    	// acceptors in it are skipped.
       	    	if(used[a]==1) continue;
	       		int ri=charge.getLargestRing(a);
	       		if(isCarbonAraRing(ri)){
	       			for(int k=0;k<charge.aAtoms[ri].length;k++){
	       				// In an all-carbon aromatic ring, only ring atoms with a neighbour of
	       				// group property 3650 become acceptors. The triggering acceptor is dropped
	       				// unless it is one of them.
	       				if(isDiazoLike(charge.aAtoms[ri][k])){
	      	   			  ta[j]=charge.aAtoms[ri][k];j++;
	       				}
	      	   			  used[charge.aAtoms[ri][k]]=1;
	       			}	       			
       			} else {
         	      ta[j]=a;j++;
       	   	      }
       	    } else {
           	      ta[j]=a;j++;
       	    }
       	}
         aCount=j;
     	 Acceptors=new int[aCount];
        for(int i=0;i<aCount;i++){
    	    Acceptors[i]=ta[i];
       	}
  }

  private void reducePyracationAcceptor(){
       int[] ta=new int[aCount];
       int j=0;
       for(int i=0;i<aCount;i++){
    	   int a=Acceptors[i];
    	   if(isArA(a)){
    		   if(protonC[a]==7){
    			   int z=isResAblePyrrCation(a);
    			   // Aromatic acceptors whose protonC is 7 are kept only when isResAblePyrrCation
    			   // gives 0 or 1.
    			   if(z==1 || z==0){
    	         	     ta[j]=a;j++;
     			   }
    		   } else {
         	        ta[j]=a;j++;
    		   }
    	   } else {
     	            ta[j]=a;j++;
           }
    	        	
       }
      aCount=j;
	  Acceptors=new int[aCount];
		for(int i=0;i<aCount;i++){
			Acceptors[i]=ta[i];
       }
  }

  private void reduceDonAccCount()   {
		int[] td=new int[dCount];
		int j=0;
		for(int i=0;i<dCount;i++){
			int    a=Donors[i];
			if(isArA(a)){
				if(protonC[a]==7){
					if(!isNMePyrroleType(a)){
						td[j]=a;j++;
					}
				} else if(protonC[a]!=6){
					td[j]=a;j++;
				} else if(initCharge[a]!=0){
					td[j]=a;j++;
				}
			} else {
		        td[j]=a;j++;
		    }
		}
		dCount=j;
		Donors=new int[dCount];
		for(int i=0;i<dCount;i++){
			Donors[i]=td[i];
		}
		int[] ta=new int[aCount];
		j=0;
		for(int i=0;i<aCount;i++){
		    int    a=Acceptors[i];
		    if(isArA(a)){
			    if(protonC[a]==7){
				    if(!isNMePyrroleType(a)){
		        	     ta[j]=a;j++;
				    }
			    } else if(protonC[a]!=6){
					ta[j]=a;j++;
				} else if(initCharge[a]!=0){
					ta[j]=a;j++;
				}
		    } else {
		      	     ta[j]=a;j++;
		    }
	    }
		aCount=j;
		Acceptors=new int[aCount];
		for(int i=0;i<aCount;i++){
			Acceptors[i]=ta[i];
	    }
		        	
 }

  	private boolean isCarbonAraRing(int ri){
  		// Returns false if ri is outside aAtoms or aAtoms is null. A ring with no atoms returns
  		// true.
  		if(charge.aAtoms!=null &&  charge.aAtoms.length>ri){
  			for(int i=0;i<charge.aAtoms[ri].length;i++){
  				int ra=charge.aAtoms[ri][i];
  				if(!charge.getSymbol(ra).equals("C")) return false;
  			}
  		} else  return false;
  		return true;
  		
  	}

private void excludeEtenBond() {
      int[] ta=new int[aCount];
      int j=0;
      for(int i=0;i<aCount;i++){
   	     int    a=Acceptors[i];
         boolean find=false;      	
   	     if(!isArA(a)){
   	    	if(protonC[a]==6 && isDBonded(a)){
   			   // The partner atom is read through getActAtomIndex only after isDBonded(a) has
   			   // passed, so these two calls must stay in this order.
   			   int aa=getActAtomIndex();
   			   if(protonC[aa]==6 && !isArA(aa)){
   			       if(isIsolatedCCBond(a,aa)) find=true;
   			   } 
   		    } 
      	    if(!find)  {
       	       ta[j]=a;j++;
       	    }
   	     }else   {
   	    	ta[j]=a;j++;
   	    }	
    }
     aCount=j;
 	 Acceptors=new int[aCount];
    for(int i=0;i<aCount;i++){
	    Acceptors[i]=ta[i];
   	}
}

private void excludeFixXH(){
	int[] td=new int[dCount];
	int j=0;
	for(int i=0;i<dCount;i++){
		int    don=Donors[i];
		boolean find=false;
	    if(!isArA(don)){
		   if(isRCH2(don) ) {
			   if( isRXHNbExist(don) && !isCH2InDelocRing(don)) {
				  find=true;
			   }
		   } else if(isRXH(don) && isRCH2NbExist(don) ) {
			   if(!isAccNbExist(actAtomIndx) && !isCH2InDelocRing(don)) {
			           find=true;
			   }
		   }
		   if(!find) {
		      td[j]=don;j++;
		   }
		} else {
			td[j]=don;j++;		    	
		}
	}
  dCount=j;
  Donors=new int[dCount];
  for(int i=0;i<dCount;i++){
	Donors[i]=td[i];
 }
}

private boolean isAccNbExist(int ai){
	for(int i=0;i< cHtab[ai].length;i++){
	    int nb=cHtab[ai][i];
	    if(nb<atomCount){
	    	if(isAcceptor(nb)) return true;
	    }
	}
	return false;
}

private boolean isForcedAliAccNbExist(int ai, int ref){
  // actForcedA is reset on every call, including ai == -1, so after a false return it is -1.
  actForcedA=-1;      
  if(ai==-1) return false;
  for(int i=0;i< cHtab[ai].length;i++){
	    int nb=cHtab[ai][i];
	    if(nb<atomCount ){
	    	if(isAcceptor(nb) && nb!=ref){
	    		if(forcedA[nb] && !isArA(nb)) {
	    			actForcedA=nb;
	    			return true;
	    		}
	    	}
	    }
      }
      return false;
}

private boolean isForcedAccNbExist(int ai, int ref){
 	  actForcedA=-1;      
  	  if(ai==-1) return false;
	  for(int i=0;i< cHtab[ai].length;i++){
	        int nb=cHtab[ai][i];
            if(nb<atomCount ){
            	if(isAcceptor(nb) && nb!=ref){
            		if(forcedA[nb]) {
            			actForcedA=nb;
            			return true;
            		}
            	}
            }
	    }
	    return false;
	}

    private boolean isForcedAccNbExist(int ai, int ref1, int ref2) {
        // actForcedA is reset on every call, including ai == -1.
        actForcedA = -1;
        if (ai == -1) {
            return false;
        }
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isAcceptor(nb) && nb != ref1 && nb != ref2 && forcedA[nb]) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isTwoForcedAccNbExist(int ai, int ref1) {
        int forcedCount = 0;
        if (ai == -1) {
            return false;
        }
        if (ref1 == -1) {
            return false;
        }
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref1 && forcedA[nb]) {
                forcedCount++;
            }
        }
        // Exactly two; three forced neighbours give false. Unlike isForcedAccNbExist, the
        // neighbours need not be acceptors.
        if (forcedCount == 2) {
            return true;
        }
        return false;
    }

    private boolean isAccNbExist(int ai, int ref) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isAcceptor(nb) && nb != ref) {
                    // The first matching acceptor is kept in actAcc. On false, actAcc keeps its
                    // old value.
                    actAcc = nb;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if a given atom is bonded to a heteroatom capable to be a tautomer hydrogen source.
     * @param a atom index
     * @return true if an R-X-H atom is found next to the input atom
     */
    private boolean isHeteroDonorNbExist(final int a) {
        if (isRXHNbExist(a)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if an atom is bonded to an R-X-H atom.
     * @param a atom index
     * @return true if an R-X-H atom found in the neighbourhood of it
     */
    private boolean isRXHNbExist(int a) {
        for (int ii = 0; ii < cHtab[a].length; ii++) {
            int nb = cHtab[a][ii];
            if (nb < atomCount) {
                if (isRXH(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if each neighbour of the atom inside the molecule is a four-connected
     * carbon bearing implicit hydrogens. The last such neighbour is stored in actAtomIndx.
     * @param a atom index
     * @return true if every neighbour is such a carbon
     */
    private boolean isRCH2NbExist(final int a) {

        for (int ii = 0; ii < cHtab[a].length; ii++) {
            int nb = cHtab[a][ii];
            if (nb < atomCount) {
                if (isRCH2(nb)) {
                    actAtomIndx = nb;
                } else {
                    return false;
                }
            }
        }
        // An atom with no in-molecule neighbours yields true and leaves actAtomIndx unchanged.
        return true;
    }

    private boolean isRXH(int a) {
        // Non-carbon, isDBonded false, and at least one implicit hydrogen.
        if (protonC[a] != 6) {
            if (!isDBonded(a)) {
                if (atomArray[a].getImplicitHcount() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRCH2(int a) {

        if (protonC[a] != 6) {
            return false;
        }
        // The length counts every neighbour entry, including those at or above atomCount. At least
        // one implicit hydrogen is also required.
        if (cHtab[a].length != 4) {
            return false;
        }

        int impHc = atomArray[a].getImplicitHcount();

        if (impHc == 0) {
            return false;
        }

        return true;

    }

    private boolean isCH2InDelocRing(int ch2) {
        int i, y, ra, nc = 0, c = 0, ec = 0;
        if (charge.getRings().isInRing()[ch2]) {
            y = charge.getSmallestRingIndex(ch2);
            for (i = 0; i < charge.nonAring[y].length; i++) {
                ra = charge.nonAring[y][i];
                if (charge.isDelocable(ra)) {
                    c++;
                    if (isExceptionCarbon(ra, y)) {
                        ec++;
                    }
                } else if ((cHtab[ra].length == 4) && (protonC[ra] == 6)) {
                    nc++;
                }
            }
            // True when exactly one atom of the smallest ring is not delocable, e.g. five
            // delocable atoms in a six-membered ring.
            if (charge.nonAring[y].length - c == 1) {
                return true;
            }
        }
        // Outside a ring ec and nc stay 0, so this is false. Otherwise it is true when two
        // delocable ring atoms carry an exocyclic double-bonded heteroatom and two others are
        // four-connected carbons.
        if (ec == 2 && nc == 2) {
            return true;
        }
        return false;
    }

    private boolean isExceptionCarbon(int ai, int rind) {
        if (isAliringExoX(ai, rind)) {
            return true;
        }
        return false;
    }

    private boolean isAliringExoX(int ra, int rind) {
        for (int i = 0; i < cHtab[ra].length; i++) {
            int nb = cHtab[ra][i];
            if (nb < atomCount) {
                if (!charge.getRings().isInRing()[nb]) {
                    if (protonC[nb] != 6 && getBondType(ra, nb) == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false if any neighbour of the two atoms is charged, a heteroatom donor
     * or an acceptor belonging to a polar group.
     * @param a index of the first atom
     * @param aa index of the second atom
     * @return true if no such neighbour is found
     */
    private boolean isIsolatedCCBond(int a, int aa) {
        int i, nb, c = 0;
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                // The else-if chain counts each neighbour at most once. Since a and aa are
                // neighbours of each other, each bond atom is tested as well.
                if (atomArray[nb].getCharge() != 0) {
                    c++;
                } else if (isDonor(nb) && protonC[nb] != 6) {
                    c++;
                } else if (isAcceptor(nb) && charge.getPolarGroups().carboxy[nb] != -1) {
                    c++;
                }
            }
        }
        for (i = 0; i < cHtab[aa].length; i++) {
            nb = cHtab[aa][i];
            if (nb < atomCount) {
                if (atomArray[nb].getCharge() != 0) {
                    c++;
                } else if (isDonor(nb) && protonC[nb] != 6) {
                    c++;
                } else if (isAcceptor(nb) && charge.getPolarGroups().carboxy[nb] != -1) {
                    c++;
                }
            }
        }
        if (c == 0) {
            return true;
        }
        return false;
    }

    protected void setCanResGenForCanTaur(boolean crgfct) {
        canResCanTaur = crgfct;
    }

    /**
     * Checks a polar group of type 1870 for a stabilizing substituent on its aromatic ring.
     *
     * @param ai atom index of the polar group atom
     * @return 1 if the group has such a substituent, -1 if it has none, 0 if the group
     * is not of this type or resonance handling is off
     */
    private int isResAblePyrrCation(int ai) {

        if (!(canResCanTaur || canReso)) {
            return 0;
        }
        int type = charge.getPolarGroups().carboxy[ai];

        if (type == 1870) {
            // calcDelocPath runs first; isAnilSubExist then reads di[ra][1] for the ring atoms.
            calcDelocPath(ai, -1, -1);
            if (isAnilSubExist(ai)) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    private boolean isAnilSubExist(int ai) {
        int i, ra, ind = charge.getLargestAraRingIndex(ai);
        if (ind != -1) {
            for (i = 0; i < charge.aAtoms[ind].length; i++) {
                ra = charge.aAtoms[ind][i];
                // For odd di[ra][1] the neighbours are searched. For even di[ra][1] the ring atom
                // itself counts when it is a non-carbon that isSingleBonded accepts.
                if ((di[ra][1] % 2 == 1)) {
                    if (isAnilNAvailable(ra)) {
                        return true;
                    }
                } else {
                    if (protonC[ra] != 6) {
                        if (isSingleBonded(ra)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isAnilNAvailable(int ra) {
        int i, type, nb;

        // Reads charge.cHtab, not this class's cHtab.
        for (i = 0; i < charge.cHtab[ra].length; i++) {
            nb = charge.cHtab[ra][i];
            if (nb < atomCount) {
                type = charge.getPolarGroups().carboxy[nb];
                // Polar group type 880 is accepted outright. Any other neighbour must be a
                // single-bonded non-carbon with initial hydrogens or a negative initial charge.
                if (type == 880) {
                    return true;
                }
                if (protonC[nb] != 6) {
                    if (isSingleBonded(nb)) {
                        if (initHCount[nb] != 0 || initCharge[nb] < 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the atom carries no hydrogen, has three neighbours and no charge,
     * as the nitrogen of an N-substituted pyrrole.
     * @param ai atom index
     * @return true if the atom matches
     */
    private boolean isNMePyrroleType(int ai) {
        if (initHCount[ai] == 0 && cHtab[ai].length == 3 && initCharge[ai] == 0) {
            return true;
        }
        return false;
    }

    // periodic table group numbers indexed by atomic number
    private void setGroupNumber() {
        // Indexed by atomic number up to 138. Elements not listed, such as transition metals, stay
        // 0. Hydrogen is 1, carbon 4, nitrogen 5, noble gases 8.
        gn = new int[139];
        gn[1] = 1;
        gn[3] = 1;
        gn[11] = 1;
        gn[19] = 1;
        gn[37] = 1;
        gn[55] = 1;
        gn[87] = 1;
        gn[4] = 2;
        gn[12] = 2;
        gn[20] = 2;
        gn[38] = 2;
        gn[56] = 2;
        gn[88] = 2;
        gn[5] = 3;
        gn[6] = 4;
        gn[14] = 4;
        gn[7] = 5;
        gn[15] = 5;
        gn[33] = 5;
        gn[8] = 6;
        gn[16] = 6;
        gn[34] = 6;
        gn[52] = 6;
        gn[9] = 7;
        gn[17] = 7;
        gn[35] = 7;
        gn[53] = 7;
        gn[85] = 7;
        gn[2] = 8;
        gn[10] = 8;
        gn[18] = 8;
        gn[36] = 8;
        gn[54] = 8;
        gn[86] = 8;
    }

    /**
     * setGroupNumber must have run first. A protonCount outside 0..138 throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int getGroupNumber(int protonCount) {
        return gn[protonCount];
    }

    private void extendAccCount() {
        int[] ta = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            boolean v = true;
            // An acceptor is taken first; a non-donor with an empty shell is taken too. Acceptors
            // and aCount are rebuilt in atom index order.
            if (isAcceptor(i)) {
                ta[j] = i;
                j++;
                v = false;
            }
            if (!isDonor(i) && v) {
                if (isEmptyShell(i)) {
                    ta[j] = i;
                    j++;
                }
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    private boolean isVinil(int a) {
        int i, nb, b;
        if (delocAble[a] == -1) {
            return false;
        }
        if (protonC[a] != 7) {
            return false;
        }
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                b = getBond(a, nb).getType();
                if (b == 2 || b == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isEmptyShell(int a) {
        int be; // bond electrons number
        if (delocAble[a] == -1) {
            return false;
        }
        int i, nb, lpc = initLPCount[a];
        // Electrons around the atom: 2 per lone pair, 2 per initial hydrogen, 1 per radical, and 2
        // times the bond type per in-molecule bond, so a type 4 bond adds 8. Neutral BH3 gives 6
        // and is empty. NH4+ gives 8 with charge +1 and atomic number 7, so it is not. PH4+ gives
        // 8 with charge +1, atomic number above 9 and group 5, so it is.
        be = 2 * lpc;
        be += 2 * initHCount[a];
        be += initRCount[a];
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                be += 2 * getBond(a, nb).getType();
            }
        }
        if (be < 8) {
            return true;
        } else if (be == 8) {
            if (initCharge[a] > 1) {
                return true;
            } else if (initCharge[a] != 0 &&
                    (protonC[a] > 9 && getGroupNumber(protonC[a]) >= 5)) {
                return true;
            }
        }
        return false;
    }

    private void excludeRNO() {
        int i, k, type, a, nb, c;
        int[] ta = new int[aCount];
        for (i = 0; i < aCount; i++) {
            a = Acceptors[i];
            // A neutral four-connected nitrogen of polar group type 1200 is dropped together with
            // every double-bonded partner.
            if (protonC[a] == 7 && initCharge[a] == 0 && cHtab[a].length == 4) {
                type = polarGroups.carboxy[a];
                if (type == 1200) {
                    for (k = 0; k < cHtab[a].length; k++) {
                        nb = cHtab[a][k];
                        if (nb < atomCount) {
                            if (getBond(nb, a).getType() == 2) {
                                ta[i] = -1;
                                ta[getAcceptorIndex(nb)] = -1;
                            }
                        }
                    }
                }
            }
        }
        c = 0;
        // Marks are counted per acceptor slot, so a partner marked by two nitrogens is removed
        // only once.
        for (i = 0; i < aCount; i++) {
            if (ta[i] == -1) {
                c++;
            }
        }
        int j;
        int[] r = new int[aCount - c];
        j = 0;
        for (i = 0; i < aCount; i++) {
            if (ta[i] != -1) {
                r[j] = Acceptors[i];
                j++;
            }
        }
        aCount -= c;
        Acceptors = new int[aCount];
        for (i = 0; i < aCount; i++) {
            Acceptors[i] = r[i];
        }
    }

    private void extendDonAccCount() {
        int[] td = new int[atomCount];
        int j = 0; //don
        for (int i = 0; i < atomCount; i++) {
            // Radical atoms are always donors; as acceptors they need isAcceptor and not isDonor.
            // Both arrays follow atom index order.
            if (initRCount[i] != 0) {
                td[j] = i;
                j++;
            } else if (isDonor(i)) {
                td[j] = i;
                j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

        int[] ta = new int[atomCount];
        j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (initRCount[i] != 0) {
                if (isAcceptor(i) && !isDonor(i)) {
                    ta[j] = i;
                    j++;
                }
            } else {
                if (isAcceptor(i)) {
                    ta[j] = i;
                    j++;
                }
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    private void extendLPDonors() {
        int[] td = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                td[j] = i;
                j++;
            } else if (initLPCount[i] != 0) {
                // Atoms with lone pairs become donors unless they are acceptors or of polar group
                // type 1400.
                if (!isAcceptor(i) && polarGroups.carboxy[i] != 1400) {
                    td[j] = i;
                    j++;
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
    }

    private void addHyperConjugateCarbon() {
        int i, j;
        int[] td = new int[atomCount];
        j = 0;
        for (i = 0; i < atomCount; i++) {
            if (!isDonor(i) && isToluolLike(i)) {
                td[j] = i;
                j++;
            }
        }
        // Toluene-like carbons are appended after the existing donors, whose order is kept. Donors
        // and dCount must already be set.
        int[] dd = new int[dCount + j];
        for (i = 0; i < dCount; i++) {
            dd[i] = Donors[i];
        }
        Donors = new int[dCount + j];
        for (i = 0; i < dCount; i++) {
            Donors[i] = dd[i];
        }
        for (i = dCount; i < dCount + j; i++) {
            Donors[i] = td[i - dCount];
        }
        dCount = dCount + j;

    }

    private void excludeDualAccDonAtoms() {
        int c, i, k;
        int[] y = new int[aCount];
        for (i = 0; i < aCount; i++) {
            y[i] = Acceptors[i];
        }
        c = 0;
        for (i = 0; i < dCount; i++) {
            // A negatively charged donor that is also an acceptor leaves Acceptors. The copy loop
            // walks the old length, aCount + c.
            if (isAcceptor(Donors[i])) {
                if (atomArray[Donors[i]].getCharge() < 0) {
                    y[getAcceptorIndex(Donors[i])] = -1;
                    c++;
                }
            }
        }
        if (c != 0) {
            aCount = aCount - c;
            Acceptors = new int[aCount];
            k = 0;
            for (i = 0; i < aCount + c; i++) {
                if (y[i] != -1) {
                    Acceptors[k] = y[i];
                    k++;
                }
            }
        }
    }

    private void extendHeteroAcceptors() {
        int[] ta = new int[atomCount];
        int j = 0;
        boolean a, d;
        for (int i = 0; i < atomCount; i++) {
            // Appends, after the current acceptors, hydrogen-free non-carbons that are not isArA,
            // are neither acceptor nor donor, and are double bonded.
            if (initHCount[i] == 0 && protonC[i] != 6) {
                if (!isArA(i)) {
                    a = isAcceptor(i);
                    d = isDonor(i);
                    if (!a && !d && isDoubleBondedAtom(i)) {
                        ta[j] = i;
                        j++;
                    }
                }
            }
        }
        if (j != 0) {
            int[] ac = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                ac[i] = Acceptors[i];
            }
            Acceptors = new int[aCount + j];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ac[i];
            }
            for (int i = aCount; i < aCount + j; i++) {
                Acceptors[i] = ta[i - aCount];
            }
            aCount += j;
        }
    }

    private boolean isToluolLike(int ai) {
        int h = 0;
        int a = 0;
        if (isArA(ai)) {
            return false;
        }
        if (protonC[ai] != 6) {
            return false;
        }
        if (cHtab[ai].length != 4) {
            return false;
        }
        // Entries at or above atomCount are counted as hydrogens. The carbon needs at least one of
        // them and at least one isArA neighbour.
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    a++;
                }
            } else {
                h++;
            }
        }
        if (h > 0 && a > 0) {
            return true;
        }
        return false;
    }

    private void reduceHDonors() {
        int[] td = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                // Carbon and silicon donors are kept only when not four-connected; all other
                // donors are kept.
                if (protonC[i] == 6 || protonC[i] == 14) {
                    if (cHtab[i].length != 4) {
                        td[j] = i;
                        j++;
                    }
                } else {
                    td[j] = i;
                    j++;
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
    }

    private boolean getGroupHeteroCount(int gi, int maxSize, int maxHCount, int ai, boolean limit) {
        // Polar group type 1700 is rejected unless stdCanonic is set. Size and heteroatom count
        // are enforced only when limit is true. A heteroatom next to the group but outside it
        // always rejects.
        if (polarGroups.groupType[ai] == 1700) {
            if (!stdCanonic) {
                return false;
            }
        }
        int i = -1, a, L = polarGroups.groups[gi].length;
        if (L != maxSize) {
            if (limit) {
                return false;
            }
        }
        int c = 0;
        for (i = 0; i < L; i++) {
            a = polarGroups.groups[gi][i];
            if (protonC[a] != 6) {
                c++;
            }
        }
        if (c != maxHCount) {
            if (limit) {
                return false;
            }
        }
        for (i = 0; i < L; i++) {
            a = polarGroups.groups[gi][i];
            if (isHeteroNbExist(a, gi)) {
                return false;
            }
        }
        return true;
    }

    private boolean isHeteroNbExist(int a, int gi) {
        int i, nb;
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                if (polarGroups.groupIndex[nb] != gi) {
                    if (protonC[nb] != 6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isInstableRing(int ai) {

        int i, ra, ri, info;
        int gi = polarGroups.groupIndex[ai];
        int L = polarGroups.groups[gi].length;
        actRing = -1;
        for (i = 0; i < L; i++) {
            ra = polarGroups.groups[gi][i];
            if (rings.isInRing()[ra]) {
                ri = charge.getSmallestRingIndex(ai);
                info = charge.isSemiAromaticRing(ri);
                if (info == 4 || info == 8) {
                    return true;
                } else if (info != 0) {
                    actRing = info;
                }
            }
        }
        return false;
    }

    private boolean isPreSulfImide(int ai) {
        if (polarGroups.groupProperty[ai] == 9700) {
            return true;
        }
        return false;
    }

    private int getHeteroCount(int ri) {
        int i, ra, c = 0;
        for (i = 0; i < charge.nonAring[ri].length; i++) {
            ra = charge.nonAring[ri][i];
            if (protonC[ra] != 6) {
                c++;
            }
        }
        return c;
    }

    private void initJUmperC() {
        int i, L = charge.nonAring.length;
        vv = new int[L];
        for (i = 0; i < L; i++) {
            vv[i] = -1;
        }
    }

    /**
     * For each ring of five or more atoms, deprotonates at most one four-connected carbon bearing
     * implicit hydrogen and records it in vv by ring index. A ring whose candidate fails a later
     * check is restored and keeps -1.
     */
    private int setJumperCarbon() {
        int i, j, v, ra, hc, jj, LL, L = charge.nonAring.length;
        vv = new int[L];
        for (i = 0; i < L; i++) {
            vv[i] = -1;
        }
        boolean ionisation = false;
        MolAtom a;
        for (i = 0; i < L; i++) {
            LL = charge.nonAring[i].length;
            if (LL < 5) {
                continue;
            }
            boolean next = false;
            jj = 0;
            v = 0;
            for (j = 0; j < LL && !next; j++) {
                ra = charge.nonAring[i][j];
                a = oMol.getAtom(ra);
                // Explicit bonds plus implicit hydrogens. With hc == 4 the carbon counts as
                // four-connected.
                hc = a.getBondCount();
                hc += a.getImplicitHcount();
                // only four-connected carbons are candidates
                if (a.getAtno() != 6 || hc != 4) {
                    continue;
                }
                hc = a.getImplicitHcount();
                // A carbon without implicit hydrogen ends the ring, and so does a second candidate
                // after one was already deprotonated. If jj == 1 when next is set, the undo below
                // runs.
                if (hc == 0 || jj != 0) {
                    next = true;
                    continue;
                }

                hc = getPieCount(i, true);
                if (hc % 4 == 0 &&
                        !isProtected(ra)) {
                    // Pi count plus two over ring size must stay at or below 1.20. A five-membered
                    // ring with a count of 4 gives 6/5 = 1.2 and passes, because 6.0/5.0 and the
                    // literal round to the same double. A count of 8 gives 10/5 = 2.0 and fails.
                    double check = (double) (hc + 2) / (double) LL;
                    if (check <= 1.20) {
                        hc = a.getImplicitHcount();
                        // This changes oMol at once: one implicit hydrogen is removed and the
                        // charge set to -1 before the rest of the ring is seen. A later stop in
                        // the same ring must restore both.
                        a.setImplicitHcount(hc - 1);
                        a.setCharge(-1);
                        v = ra;
                        jj++;
                    }
                } else {
                    next = true;
                }
            }
            if (!next && jj == 1) {
                vv[i] = v;
                ionisation = true;
            } else {
                if (next && jj == 1) {
                    // undo the deprotonation of this ring
                    a = oMol.getAtom(v);
                    hc = a.getImplicitHcount();
                    a.setImplicitHcount(hc + 1);
                    a.setCharge(0);
                    vv[i] = -1;
                }
            }
        }
        // Re-aromatization runs once, after all rings are done. rings is fetched again so later
        // ring lookups see the charged structure.
        if (ionisation) {
            oMol.aromatize(2);
            charge.resetRings();
            rings = charge.getRings();
        }
        // The result is always -1. Callers learn the outcome from vv and from oMol.
        return -1;
    }

    private boolean isJumperCarbon(int ai) {
        // A null vv means no jumper carbons. The -1 slots never match an atom index.
        if (vv != null) {
            for (int i = 0; i < vv.length; i++) {
                if (vv[i] == ai) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isJumperCarbon0(int ai) {
        if (protonC[ai] == 6 && isArA(ai)) {
            if (isHExist(ai)) {
                if (charge.cHtab[ai].length == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setFalseAraJumperCarbon(int jc) {
        if (!genericCalc) {
            return;
        }
        // Acts only for generic calculation, on atoms with IslandIndex 0 that are recorded in vv.
        // Every type 4 bond of the atom in oMol becomes type 1.
        if (IslandIndex[jc] != 0) {
            return;
        }
        if (!isJumperCarbon(jc)) {
            return;
        }
        MolAtom a = oMol.getAtom(jc);
        MolBond mb;
        for (int i = 0; i < a.getBondCount(); i++) {
            mb = a.getBond(i);
            if (mb.getType() == 4) {
                mb.setType(1);
            }
        }
    }

    private void setJumperCarbon2() {
        int i, j, k, ra, c, LL, y, d, ec, L = charge.nonAring.length;
        int[] v = new int[atomCount];
        boolean ionisation = false;
        MolAtom a;
        for (i = 0; i < L; i++) {
            LL = charge.nonAring[i].length;
            // Allocated before the size check. d never exceeds LL.
            int[] s = new int[LL];
            if (LL < 5) {
                continue;
            } else {
                c = 0;
                ec = 0;
                d = 0;
                for (j = 0; j < LL; j++) {
                    ra = charge.nonAring[i][j];
                    if (delocAble[ra] == 1) {
                        c++;
                    } else {
                        if (protonC[ra] == 6 && !isProtected(ra)) {
                            s[d] = ra;
                            d++;
                        }
                    }
                }
                // y is the number of non-delocable ring atoms. ec is computed only when these are
                // exactly the d unprotected carbons.
                y = LL - c;
            }
            if (d == 1) {
                if (y == 1) {
                    ec = getPieCount(i, false);
                }
            } else if (d == 2) {
                if (y == 2) {
                    ec = getPieCount(i, false);
                }
            }
            // One carbon needs a count that is a nonzero multiple of 4, two carbons a nonzero
            // multiple of 6. Otherwise ec stays 0 and the ring is left as it is.
            if (d == 1 && ec >= 4 && ec % 4 == 0) {
                v[s[0]] = 1;
                a = oMol.getAtom(s[0]);
                // The hydrogen count is written back as read, so only the charge changes to -1.
                k = a.getImplicitHcount();
                a.setImplicitHcount(k);
                a.setCharge(-1);
                ionisation = true;
            }
            if (d == 2 && ec >= 6 && ec % 6 == 0) {
                v[s[0]] = 1;
                a = oMol.getAtom(s[0]);
                k = a.getImplicitHcount();
                a.setImplicitHcount(k);
                a.setCharge(-1);
                v[s[1]] = 1;
                a = oMol.getAtom(s[1]);
                k = a.getImplicitHcount();
                a.setImplicitHcount(k);
                a.setCharge(-1);
                ionisation = true;
            }

        }
        if (ionisation) {
            oMol.aromatize(2);
            charge.resetRings();
        }
    }

    /**
     * Appends to the end of Donors the atoms in vv that are not -1 and not already donors, keeping
     * the existing order. Example: Donors {3, 7} and vv {-1, 5, 7} give Donors {3, 7, 5} and
     * dCount 3. When nothing is added, Donors and dCount are left unchanged.
     */
    private void setSemiIonizedGenericAraAsDonor() {
        int[] td = new int[vv.length];
        int j = 0;
        for (int i = 0; i < vv.length; i++) {
            if (vv[i] != -1 && !isDonor(vv[i])) {
                // need to add this N
                td[j] = vv[i];
                j++;
            }
        }
        if (j != 0) {
            dCount = Donors.length + j;
            int[] d = new int[Donors.length];
            for (int i = 0; i < Donors.length; i++) {
                d[i] = Donors[i];
            }
            Donors = new int[dCount];
            for (int i = 0; i < d.length; i++) {
                Donors[i] = d[i];
            }
            for (int i = 0; i < j; i++) {
                Donors[i + d.length] = td[i];
            }
        }
        
    }

    /**
     * True only when excludeChiralCenters is set and the atom's input local parity is nonzero.
     */
    private boolean isProtected(int ai) {
        if (!excludeChiralCenters) {
            return false;
        }
        int par = getInputLocalParity(ai);
        if (par != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Sets actRInd to ri and clears actCCount as side effects. Only positive contributions are
     * summed. k counts ring atoms that are not carbon or that have a charge.pg.carboxy type other
     * than -1.
     */
    private int getPieCount(int ri, boolean mode) {
        int k = 0;
        int pie = 0;
        int sum = 0;
        actRInd = ri;
        actCCount = 0;
                for (int i = 0; i < charge.nonAring[ri].length; i++) {
                    int ra = charge.nonAring[ri][i];
                    MolAtom a = oMol.getAtom(ra);
                    int chg = a.getCharge();
                    int bc = a.getBondCount() + a.getImplicitHcount();
                    int pc = a.getAtno();
                    if (pc != 6 || charge.pg.carboxy[ra] != -1) {
                        k++;
                    }
                    pie = getNonAraPieCount(ra, chg, bc, -1, -1, pc);
                    if (pie > 0) {
                        sum = sum + pie;
                    }
                }
        if (k == 0 && mode == true) {
            // the ring holds only carbons outside polar groups
            return 1;
        }
        else {
            return sum;
                    }
                }

    /**
     * Sets the charge of every atom listed in vv to zero, skipping -1 entries. Atoms for which
     * isAnyBonded is false also get one more implicit hydrogen.
     */
    private void chgBack() {
        for (int i = 0; i < vv.length; i++) {
            if (vv[i] != -1) {
        MolAtom a = oMol.getAtom(vv[i]);
                if (!isAnyBonded(vv[i])) {
        int y = a.getImplicitHcount();
        a.setImplicitHcount(y + 1);
                }
        a.setCharge(0);
            }
        }

    }

    /**
     * True when any neighbour of an aromatic atom of ring ri has groupProperty equal to type.
     * Neighbour entries not below atomCount are never looked up.
     */
    private boolean isTypeOfAraRingSub(int ri, int type) {
        for (int k = 0; k < charge.aAtoms[ri].length; k++) {
            int ra = charge.aAtoms[ri][k];
            for (int j = 0; j < cHtab[ra].length; j++) {
                if (cHtab[ra][j] < atomCount) {
        int prop = polarGroups.groupProperty[cHtab[ra][j]];
                    if (prop == type) {
                return true;
            }
        }
            }
        }
        return false;
    }

    /**
     * Returns the first aromatic neighbour, or -1 when there is none.
     */
    private int getAraNb(int ai) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && isArA(nb)) {
                return nb;
            }
        }
        return -1;
    }

    /**
     * For an aromatic neighbour, its largest ring is checked directly. For a non-aromatic
     * neighbour with property 3800, the ring of that neighbour's first aromatic neighbour is
     * checked, one hop only.
     */
    private boolean isPhenolicOHExist(int ai) {
        int nb;
        int nnb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
        int ri = charge.getLargestRing(nb);
        if (isTypeOfAraRingSub(ri, 950)) {
            return true;
        }
                }
                else {
        if (polarGroups.groupProperty[nb] == 3800) {
                    nnb = getAraNb(nb);
                    if (nnb != -1) {
            int ri = charge.getLargestRing(nnb);
            if (isTypeOfAraRingSub(ri, 950)) {
                return true;
            }
        }
        }
        }
            }
        }
        return false;
    }

    private boolean isAraDiazaExist(int ai) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && isArA(nb)) {
        int ri = charge.getLargestRing(nb);
                if (isTypeOfAraRingSub(ri, 3800)) {
            return true;
                }
        }
            }
        return false;
    }

    private void fixEsterGroupsWithoutpKa() {
        int gtype;
        // Each atom is written at most once into td or ta, so atomCount slots always suffice, and
        // the lists come out in ascending atom order.
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int j = 0, k = 0;
        int[] used = new int[polarGroups.groups.length];
        boolean[] gState = new boolean[polarGroups.groups.length];
        for (int i = 0; i < polarGroups.groups.length; i++) {
            used[i] = -1;
            gState[i] = false;
        }
        int ms;
        int mhc;
        // exclude is not reset for each atom. An atom whose groupIndex is negative takes the value
        // left by the previous atom, and the first such atom takes the starting value, true.
        boolean exclude = true;
        // Left set after this pass; nothing here clears it.
        latentAtomBlocked = true;
        // The decision for a polar group is made once, on the lowest-indexed atom of that group
        // reached here. Later atoms of the group reuse gState through used, so the per-atom checks
        // of that first atom settle the whole group.
        for (int i = 0; i < atomCount; i++) {
            // Defaults passed to getGroupHeteroCount, restored for every atom.
            ms = 3;
            mhc = 2;
                if (isDonor(i)) {
        int type = polarGroups.carboxy[i];
                    if (type == -1) {
                        td[j] = i;
                        j++;
                    }
                    else {
        int prop = polarGroups.groupProperty[i];
                        gtype = polarGroups.groupType[i];
                        // The atom is kept directly and used[gi] is not marked, so this shortcut
                        // sets nothing for the other atoms of the group.
                        if (prop == 950 && dominantTautomerization && isAraDiazaExist(i)) {
                            td[j] = i;
                            j++;
                        }
                        else {                          
                    int gi = polarGroups.groupIndex[i];
            boolean sa = false;
            if (isArA(i)) {
                sa = true;
            }
                    if (gi >= 0) {
                        if (used[gi] == -1) {

                            boolean preExcluded = false;
                            if (type == 200 && (ratTau || stdCanonic)) {
                                if (isInstableRing(i)) {
                                    gState[gi] = false;
                                    exclude = false;
                                    preExcluded = true;
                                }
                                else if (isPreSulfImide(i)) {
                                    gState[gi] = false;
                                    exclude = false;
                                    preExcluded = true;
                                }

                            }
                            boolean limit = true;
                            if (type == 1300 && (ratTau || stdCanonic)) {
                                limit = false;
                                exclude = true;
                                gState[gi] = true;
                            }
                            else if (isYlideness(type, prop, gtype)) {
                                limit = false;
                                exclude = true;
                                gState[gi] = true;
                                // continue drops this atom from both lists and leaves used[gi] at
                                // -1, so the next atom of the same group goes through the whole
                                // evaluation again.
                                continue;
                            }
                            else if (type == 300 && prop == 700) {
                                ms = 4;
                                mhc = 4;
                            }
                            else if (type == 800) {
                                limit = false;
                                exclude = true;
                                gState[gi] = true;
                            }
                            else if (type == 300) {
                                limit = false;
                            }
                            else if (type == 200 && gtype == 850) {
                                limit = false;
                            }
                            else if (gtype == 21 && prop == 422) {
                                mhc = 3;

                            }
                            else if (gtype == 19) {
                                limit = false;
                            }
                            else if (gtype == 10) {
                                limit = false;
                            }
                            else if (type == 880) {
                                limit = false;
                            }
                            else if (type == 200 && prop == 410 && gtype == 13) {
                                limit = false;
                                if (actRing != -1) {
                                    if (!preExcluded) {
                                        exclude = true;
                                        gState[gi] = true;
                                    }
                        }
                            }
                            
                            // This result always overwrites exclude and gState. The branches above
                            // therefore act only through limit, ms, mhc and preExcluded, and a
                            // pre-excluded group always ends with exclude false.
                            if (getGroupHeteroCount(gi, ms, mhc, i, limit) && !preExcluded) { 
                        exclude = true;
                                    gState[gi] = true;                               
                            }
                            else {
                                exclude = false;
                                gState[gi] = false;
                            }
                            used[gi] = 0;
                        }
                        else {
                if (gState[gi]) {
                    exclude = true;

    } else {
                    exclude = false;
                }
                        }
                    } // gi >= 0
                    // exclude true only means the atom must still pass the filter below. exclude
                    // false keeps the atom unconditionally, which is how a pre-excluded group
                    // stays in the list.
                    if (exclude) {
                        // Each protect flag, when set, removes more group kinds. Aromatic atoms
                        // (sa) bypass the amide and aromatic diaza protections. Double-bonded
                        // carbons stay only while ketenAllowed is set.
                        if (type != 100 && type != 1300 && type != 1880 && !(type == 1200 && prop == 1950) && (!isDBCarbon(i) || ketenAllowed) && type != 2 && type != 1830 && !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 && (!protectAmideGroups || sa || ((type == 200 || type == 500) ? isReactiveStableGroup(i, gi) : (gtype != 10 || prop != 411))) && (!protectAraDiaza || sa || ((type != 1700 || prop != 3800) && type != 880)) && (!protectSulfuracidGroups || ((type != 300 || prop != 700) && type != 800)) && (!protectCOOH || (type != 300 || gtype != 17 || prop == 800)) && (!protectGlyoxim || type != 1800) && (!protectNitroso || type != 1200)) {
                            td[j] = i;
                            j++;
                        }
                    }
                    else {
                        td[j] = i;
                        j++;
                    }
            }
    }
            } // Donor
                else if (isAcceptor(i)) {
        int type = polarGroups.carboxy[i];
                       if (type == -1) {
                           ta[k] = i;
                           k++;
        }
        else {
        int prop = polarGroups.groupProperty[i];
                          gtype = polarGroups.groupType[i];
                        // Same shortcut as on the donor side, with the phenolic check in place of
                        // the aromatic diaza one.
                        if (prop == 3800 && dominantTautomerization && isPhenolicOHExist(i)) {
                            ta[k] = i;
                            k++;
                        }
                        else {                         
        int gi = polarGroups.groupIndex[i];
            boolean sa = false;
            if (isArA(i)) {
                    sa = true;
                }
                    if (gi >= 0) {
            if (used[gi] == -1) {
                                boolean preExcluded = false;
                if (type == 200 && (ratTau || stdCanonic)) {
                                    if (isInstableRing(i)) {
                        gState[gi] = false;
                        exclude = false;
                                        preExcluded = true;
                    }
                                }
                                boolean limit = true;
                                if (type == 1300 && (ratTau || stdCanonic)) {
                                    limit = false;
                                    exclude = true;
                        gState[gi] = true;
                                } 
                                else if (isYlideness(type, prop, gtype)) {
                                    limit = false;
                                    exclude = true;
                                    gState[gi] = true;
                                    continue;
                                }
                                else if (type == 300 && prop == 700) {
                                    ms = 4;
                                    mhc = 4;
                                }
                                else if (type == 800) {
                                    limit = false;
                                    exclude = true;
                                    gState[gi] = true;
                                }
                                else if (type == 300) {
                                    limit = false;
                                }
                                else if (type == 200 && gtype == 850) {
                                    limit = false;
                                }
                                else if (gtype == 21 && prop == 422) {
                                    mhc = 3;                                    
                                }
                                else if (gtype == 19) {
                                    limit = false;
                                }
                                else if (type == 400) {
                                limit = false;
                        }
                                else if (gtype == 10) {
                                    limit = false;
                                }
                                else if (type == 200 && (prop == 410 || prop == 409) && gtype == 13) {
                                    limit = false;
                                    if (actRing != -1) {
                                        if (!preExcluded) {
                                            exclude = true;
                                            gState[gi] = true;
                                        }
                        }
                                }
                                else if (type == 1 && (prop == 421 || prop == 4500) && !isDiAcetonLike(i)) {
                    limit = false;
                    exclude = true;
                        gState[gi] = true;
                    }
                               
                                if (getGroupHeteroCount(gi, ms, mhc, i, limit) && !preExcluded) {
                        exclude = true;
                                        gState[gi] = true;
                                }
                                else {
                                    exclude = false;
                                    gState[gi] = false;
                    }
                            used[gi] = 0;
                        }
                        else {
                  if (gState[gi]) {
                      exclude = true;

          } else {
                      exclude = false;
                  }
              }
                    }
                    if (exclude) {                                                         
                        // Same filter as for donors, with these differences: there is no keten
                        // check, type 400 replaces 880 under protectAraDiaza, and there are extra
                        // clauses for prop 422 with gtype 21 and for type 1 groups unless
                        // isDiAcetonLike holds.
                        if (type != 100 && type != 1300 && type != 1880 && !(type == 1200 && prop == 1950) && type != 2 && type != 1830 && !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 && (!protectAmideGroups || sa || ((type == 200 || type == 500) ? isReactiveStableGroup(i, gi) : (gtype != 10 || prop != 411))) && (!protectAraDiaza || sa || ((type != 1700 || prop != 3800) && type != 400)) && (!protectSulfuracidGroups || ((type != 300 || prop != 700) && type != 800 && (prop != 422 || gtype != 21))) && (!protectCOOH || (type != 300 || gtype != 17 || prop == 800) && (type != 1 || (prop != 421 && prop != 4500) || isDiAcetonLike(i))) && (!protectGlyoxim || type != 1800) && (!protectNitroso || type != 1200)) {
                            ta[k] = i;
                            k++;
                        }
                    }
                    else {
                        ta[k] = i;
                        k++;
    }
            }
        }
}
            }
        // The previous Donors and Acceptors are replaced entirely, and dCount and aCount match the
        // new lengths.
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
    Donors[i] = td[i];
}
        aCount = k;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    /**
     * Active only under ratTau or stdCanonic; group type 600 never counts.
     */
    private boolean isYlideness(int t, int p, int g) {
        if (!ratTau && !stdCanonic) {
            return false;
        }
        if ((t == 1880 || t == 1200 || t == 100) && (p == 1950 || p == 4000 || p == 1880) && g != 600) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * When ai is not carbon, the last carbon neighbour found is used, because the loop does not
     * stop at the first. The atoms two bonds from that carbon are then checked.
     */
    private boolean isDiAcetonLike(int ai) {

        int carb = ai;
        if (protonC[carb] != 6) {
            // not carbon, find for neighbor carbon
            for (int i = 0; i < cHtab[ai].length; i++) {
                int nb = cHtab[ai][i];  
                if (nb < atomCount && protonC[nb] == 6) {
                    carb = nb;
    }
            }
            if (protonC[carb] != 6) {
                return false;
            }
        }
        for (int i = 0; i < cHtab[carb].length; i++) {
            int nb = cHtab[carb][i];
            if (nb < atomCount) {
                for (int j = 0; j < cHtab[nb].length; j++) {
    int nnb = cHtab[nb][j];
                    if (nnb < atomCount && nnb != carb) {
                        if (polarGroups.groupProperty[nnb] == 4500 || polarGroups.groupProperty[nnb] == 421 || polarGroups.carboxy[nnb] == 2) {
                            return true;
                        }
                        if ((polarGroups.groupType[nnb] == 21 || polarGroups.groupType[nnb] == 18) && polarGroups.carboxy[nnb] == 1) {
                            return true;
                        }
                    } 
            }
        }
        }
        return false;
    }

    /**
     * Depends on the actAtomIndx field: isKetoX compares against that atom, and its neighbours are
     * checked before those of ai.
     */
    private boolean isReactiveStableGroup(int ai, int gi) {
        if (isKetoX(ai)) {
            // look for a double bonded neighbour outside the group
            if (isStableAccNbExist(actAtomIndx, gi)) {
                return true;
            }
            else if (isStableAccNbExist(ai, gi)) {
                return true;
            }
        }
        else {
            if (isGuanidineNbExist(ai, gi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only double-bonded neighbours outside group gi whose carboxy type is 1600 count.
     */
    private boolean isGuanidineNbExist(int ai, int gi) {
        int nb;
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && isDBonded(nb)) {
                // double bonded neighbour
                if (polarGroups.groupIndex[nb] != gi && polarGroups.carboxy[nb] == 1600) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The parameter hides the field of the same name, so the atom examined is always the one
     * passed in.
     */
    private boolean isStableAccNbExist(int actAtomIndx, int gi) {
        int nb;
        int z = actAtomIndx;
        int L = cHtab[z].length;
        for (int i = 0; i < L; i++) {
            nb = cHtab[z][i];
            if (nb < atomCount && isDBonded(nb)) {
                if (polarGroups.groupIndex[nb] != gi) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isKetoX(int ai) {
        // double bonded atom where it or the active atom is not a carbon
        if (isDBonded(ai)) {
            MolAtom a = oMol.getAtom(ai);
            MolAtom aa = oMol.getAtom(actAtomIndx);
            int pca = a.getAtno();
            int pcaa = aa.getAtno();
            if (pca != 6 || pcaa != 6) {
                return true;
            }
            
        }
        return false;
    }

    private void fixStableGroupsWithoutpKa() {
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int j = 0;
        int k = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
        int type = polarGroups.carboxy[i];
        int prop = polarGroups.groupProperty[i];
                int gtype = polarGroups.groupType[i];
                // Unlike the acceptor side, double-bonded carbons are dropped unless ketenAllowed
                // is set. A type 1200 atom is dropped when it has four cHtab entries, counting
                // entries at or beyond atomCount.
                if ((!isDBCarbon(i) || ketenAllowed) && (type != 1200 || cHtab[i].length != 4) && prop != 422 && type != 1400 && type != 2 &&
                        type != 1830 && !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 &&
                        type != 700 && type != 600 && type != 100 && type != 1300) {
                    // Properties 600 and 800 are tested before the type exclusions below, so such
                    // donors are kept even with type 300, 1000, 400 or 800. Acceptors with
                    // property 600 are always dropped.
                    if (prop == 600) {
                        td[j] = i;
                j++;
            }
                    else if (prop == 800) {
                        td[j] = i;
                        j++;
                    }
                    else if (type == 300 && gtype == 870) {
                        td[j] = i;
                        j++;
    }
                    else if (type != 300 && type != 1000 && type != 400 && type != 800) {
                        if (type == 200 || type == 500) {
                            // Property 409 is kept only in a delocalisable ring; other properties
                            // are always kept.
                            if (prop != 409 || isPartOfDelocAbleRing(i)) {
                                td[j] = i;
                                j++;
                            }
                        }
                        else {
                            td[j] = i;
                            j++;
                        }
                    }

    }
    }
            else if (isAcceptor(i)) {
                int type = polarGroups.carboxy[i];
    int prop = polarGroups.groupProperty[i];
    int gtype = polarGroups.groupType[i];
                if ((type != 1200 || cHtab[i].length != 4) && prop != 422 && type != 1400 && type != 2 && type != 1830 && 
                        !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 && type != 100 &&
                        type != 1300 && prop != 600 && type != 700 && type != 600) {
                    if (type == 200 || type == 500) {  
                        if (prop != 409 || isPartOfDelocAbleRing(i)) {
                            ta[k] = i;
                            k++;
    }
}
                    else if (type == 300 && gtype == 870) {
                        ta[k] = i;
                        k++;
                    }
                    else if (type != 300 && type != 1000 && type != 400 && type != 800) {
                        ta[k] = i;
                        k++;
}
                }                
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
    Donors[i] = td[i];
}
        aCount = k;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
        
    }

    /**
     * Aromatic atoms count, and ring atoms count unless isStableRing holds. Chain atoms with
     * protonC 7 never count. Otherwise the first aromatic or ring neighbour decides, and later
     * neighbours are not examined.
     */
    private boolean isPartOfDelocAbleRing(int ai) {
        if (isArA(ai)) {
            return true;
        }
        if (rings.isInRing()[ai]) {
            return !isStableRing(ai);
        }
        else {
            if (protonC[ai] == 7) {
    return false;
            }
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    return true;
                }
                if (rings.isInRing()[nb]) {
                    return !isStableRing(nb);
                }
              }
        }
        return false;
        }

    /**
     * Drops donors and acceptors whose notSpontanDonor and notSpontanAcceptor entries are both -1,
     * keeping the order of the rest. Example: Donors {2, 5, 9} with atom 5 marked give {2, 9} and
     * dCount 2. Requires dCount and aCount to equal the array lengths.
     */
    private void excludeNonSpontanDonAcc() {
        int[] td = new int[dCount];
        int k = 0;
        for (int i = 0; i < dCount; i++) {
            int a = Donors[i];
            td[i] = a;
            if (notSpontanDonor[a] == -1 && notSpontanAcceptor[a] == -1) {
                td[i] = -1;
                k++;
            }
        }
        int d = dCount - k;
        Donors = new int[d];
        k = 0;
        for (int i = 0; i < dCount; i++) {
            if (td[i] != -1) {
                Donors[k] = td[i];
                k++;
            }
        }
        dCount = d;
        int[] ta = new int[aCount];
        k = 0;
        for (int i = 0; i < aCount; i++) {
            int a = Acceptors[i];
            ta[i] = a;
            if (notSpontanDonor[a] == -1 && notSpontanAcceptor[a] == -1) {
                ta[i] = -1;
                k++;
            }
        }
        d = aCount - k;
        Acceptors = new int[d];
        k = 0;
        for (int i = 0; i < aCount; i++) {
            if (ta[i] != -1) {
                Acceptors[k] = ta[i];
                k++;
            }
        }
        aCount = d;
    }

    private boolean isStableRing(int ai) {
        // true when every neighbour that is not an aliphatic carbon
        // belongs to the same polar group as the atom
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {    
                // A neighbour with protonC 6 and exactly four cHtab entries counts as aliphatic
                // carbon and is skipped.
                if (protonC[nb] != 6 || cHtab[nb].length != 4) {
                    // this is not aliphatic carbon - check group index
                    if (polarGroups.groupIndex[nb] != polarGroups.groupIndex[ai]) {
                // at least one neighbour is not part of the same pol group
                return false;
                    }
            }
        }
        }
        // Also returned for an atom without neighbours.
        return true;
    }

    /**
     * Snapshot of the starting charges. setChargeFlag reads initCharge and chgCount, so this must
     * run first.
     */
    private void setInitCharge() {
        initCharge = new int[atomCount];
        chgCount = 0;
        for (int i = 0; i < atomCount; i++) {
            initCharge[i] = atomArray[i].getCharge();
           if (initCharge[i] != 0) {
               chgCount++;
           }
        }
    }

    private boolean getChargeFlag() {
        return this.chargeFlag;
    }

    private void setChargeFlag() {
    // Checks the charges of the starting molecule. When charged donor or
    // acceptor states take part in the resonance, the donor and acceptor
    // lists are reduced before the structures are generated.
        this.chargeFlag = false;
        // The order of the early returns matters. protectCharge wins unless getResStructures is
        // set, and getResStructures sets the flag only while chargeResonance is on.
        if (protectCharge && !getResStructures) {
            return;
        }

        if (!chargeResonance) {
            return;
        }
        if (getResStructures) {
            chargeFlag = true;
            return;
        }
        // Relies on setInitCharge having run. chgCount also bounds d, since only charged atoms can
        // be stored in it.
        if (this.chgCount == 0) {
            return;
        }
        boolean nCharge = false;
        boolean pCharge = false;
        boolean rXdb = false;
        // Unfilled slots stay -1, so setAccPlusKeto receives an array of chgCount entries padded
        // with -1.
        int[] d = new int[this.chgCount];
        for (int x = 0; x < chgCount; x++) {
            d[x] = -1;
        }
        int k = 0;
        for (int i = 0; i < this.atomCount; i++) {
            // Charged atoms for which isDelocNeighbours is false are ignored entirely.
            if (initCharge[i] != 0 && isDelocNeighbours(i)) {
                if (isDonor(i) || isAcceptor(i)) {
                    this.chargeFlag = true;
                    if (initCharge[i] < 0) {
                        nCharge = true;
                    }
                    else if (initCharge[i] > 0) {
                        if (isDBonded(i)) {
                            pCharge = true;
                        }
                        else if (isEmptyShell(i)) {
                            pCharge = true;
                        }
                        else if (isVinil(i)) {
                            pCharge = true;
                        }
                    }
                }
                else if (initCharge[i] > 0 && isDBonded(i)) {
                    d[k] = i;
                    k++;
                    rXdb = true;
                }
            }
        }
        
        // The flag set while scanning survives only when reduceDonAccCount runs; otherwise the
        // final else clears it. chargeFlag thus ends true exactly when the lists were reduced.
        if (nCharge && rXdb) {
            setAccPlusKeto(d);
            this.chargeFlag = true;
            reduceDonAccCount();
            return;
        }
        else if (pCharge) {
            this.chargeFlag = true;
            reduceDonAccCount();
            return;
        }
        else if (pCharge && nCharge) {
            if (pCharge && nCharge) {
                this.chargeFlag = true;
                reduceDonAccCount();
                return;   
            }
        }
        else {
            this.chargeFlag = false;
        }
    
    }

    /**
     * Appends the entries of p[0..chgCount) that are not -1 after the existing acceptors.
     * Duplicates are not filtered. The buffer has atomCount slots, so the total must not exceed
     * atomCount.
     */
    private void setAccPlusKeto(int[] p) {

        int[] ta = new int[atomCount];
        for (int i = 0; i < aCount; ++i) {
            ta[i] = Acceptors[i];
        }

        int j = aCount;
        for (int i = 0; i < chgCount; ++i) {
            if (p[i] != -1) {
                ta[j] = p[i];
                j++;
            }
        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; ++i) {
            Acceptors[i] = ta[i];
        }
    }

    /**
     * Matches only bond type 2. The first such neighbour is recorded through setActAtomIndex.
     */
    private boolean isDBondedExactly(int ai) {

        for (int i = 0; i < cHtab[ai].length; ++i) {
            int nb = cHtab[ai][i];

            if (nb < atomCount) {
                int bt = getBond(ai, nb).getType();

                if (bt == 2) {
                    setActAtomIndex(nb);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches any bond type above 1, skipping neighbour f. The first match is recorded through
     * setActAtomIndex.
     */
    private boolean isDBonded(int ai, int f) {

        for (int i = 0; i < cHtab[ai].length; ++i) {
            int nb = cHtab[ai][i];

            if (nb < atomCount) {
                if (nb != f) {
                    int bt = getBond(ai, nb).getType();

                    if (bt > 1) {
                        setActAtomIndex(nb);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isDBonded(int ai) {

        for (int i = 0; i < cHtab[ai].length; ++i) {
            int nb = cHtab[ai][i];

            if (nb < atomCount) {
                int bt = getBond(ai, nb).getType();

                if (bt > 1) {
                    setActAtomIndex(nb);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isDelocNeighbours(int a) {

        for (int i = 0; i < cHtab[a].length; ++i) {
            int nb = cHtab[a][i];

            if (nb < atomCount) {
                if (delocAble[nb] == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    // Note: Atom order is: First donors, after acceptors
    private void setDonAccArray() {

        int i = 0;
        int j = 0;
        DonAcc = new int[dCount + aCount];

        // add donors first
        for (; i < dCount; ++i) {
            DonAcc[i] = Donors[i];
        }

        // add acceptors
        while (i < (dCount + aCount)) {
            DonAcc[i] = Acceptors[j];
            i++;
            j++;
        }
    }

    private void setDonAccIslands() {

        int x, x0, p, p0, dc, dc0, fa, dd0, aa0;
        int d0, a0, w0, wc;

        excludeSaturatedAliCarbonDonors();

        // Donor and acceptor array from D and A arrays
        setDonAccArray();

        // createSaturatedAliCarbonDonors while any change occured in D array
        int initDc = dCount;
        boolean nextLoop = false;

        int ii = 0;

        // In non-generic mode this runs once. In generic mode it repeats while dCount changes.
        do {
            createSaturatedAliCarbonDonors();
            setDonAccArray();
            
            if (dCount != initDc) {
                nextLoop = true;
            } else {
                nextLoop = false;
            }

            ++ii;
            initDc = dCount;

            if (!genericCalc) {
                nextLoop = false;
            }

            // at most three passes
        } while (nextLoop && (ii < 3));

        // no hetero donors at start
        heteroD = new int[dCount];
        for (int i = 0; i < dCount; ++i) {
            heteroD[i] = -1;
        }

        // all acceptors are hetero acceptor candidates at start
        heteroA = new int[aCount];
        forcedA = new boolean[atomCount];
        int fAcount = 0;

        for (int i = 0; i < atomCount; ++i) {
            forcedA[i] = false;
        }

        for (int i = 0; i < aCount; ++i) {
            heteroA[i] = Acceptors[i];
        }

        x = 0; p = 0; x0 = 0; p0 = 0;
        dc = 0; dc0 = dCount; dd0 = dCount; aa0 = aCount;
        d0 = dd0 + 1; a0 = aa0 + 1;

        boolean next = false;
        loopCount = 0;
        exclAra = 0;
        exAra = new int[0];
        oddAra = new int[0];

        exAli     = new int[0];
        exclAli   = 0;
        nGPACount = 0;
        nGenProtAra = new int[0];

        while (true) {

            // d0 and a0 start one above dd0 and aa0, so the first pass always runs. After that,
            // the loop stops only when a pass leaves the donor and acceptor counts unchanged and
            // next is false.
            if ((dd0 == d0) && (aa0 == a0)) {
                if (!next) {
                    break;
                }
            }

            d0 = dCount;
            a0 = aCount;

            // True Nitrogens are stored in heteroD and heteroA arrays
            setTrueHeteroDonor();
            setTrueHeteroAcceptor();

            // Adding latent aliphatic or aromatic CH to DonorAcceptor array
            addLatentCarbonAraAcceptors();    
            dc0 = dCount;
            dc = 0;

            while (dc0 != dc) {
                dc = dCount;
                addTerminalCarbonAliDonors();
                dc0 = dCount;
            }

            dc0 = dCount;
            // dc starts above dc0, so each of these loops runs at least once and then repeats
            // until a pass adds no donor.
            dc = dc0 + 1;

            while (dc0 != dc) {
                dc = dCount;
                addLatentCarbonAliDonors();       // Latent aromatic carbon is changed to protonated aliphatic donor
                dc0 = dCount;
            }

            dc0 = dCount;
            dc = dc0 + 1;

            while (dc0 != dc) {
                dc = dCount;
                addLatentToluolCarbon3();         // Neighbour of toluenic carbon is changed to donor when structure can be changed to carbanion
                dc0 = dCount;
            }

            dd0 = dCount;
            aa0 = aCount;

            // repeat while the hetero acceptor or donor count changes
            x = 0; p = 0; fa = 0;

            for (int y = 0; y < heteroA.length; ++y) {
                if (heteroA[y] != -1) {
                    ++x;
                    if (forcedA[heteroA[y]]) {
                        ++fa;
                    }
                }
            }

            for (int y = 0; y < heteroD.length; ++y) {
                if (heteroD[y] != -1) {
                    ++p;
                }
            }

            next = false;

            // next is set when the number of filled hetero donor or hetero acceptor slots changes.
            // A value of -1 marks an empty slot.
            if ((x != x0) || (p != p0)) {
                next = true;
                x0 = x;
                p0 = p;
            }

            loopCount++;

            // In generic mode, next is cleared once loopCount exceeds 3, but the loop still
            // repeats while the donor or acceptor counts change. Below that limit, a change in the
            // number of forced hetero acceptors also forces another pass.
            if (genericCalc) {
                if (loopCount > 3) {
                    next = false;
                } else {
                    if (fa != fAcount) {
                        next = true;
                        fAcount = fa;
                    }
                }
            }
        }

        // Find and remove false donor and acceptor atoms
        initExclAli(dCount + aCount);
        w0 = dCount + aCount;
        wc = w0 + 1;

        // wc starts above w0 to force the first pass. The loop repeats while
        // excludeFalseDonAccAtom shrinks the total. Removals by excludeTerminalDBondedAtom are
        // picked up in the next pass's wc.
        while (w0 < wc) {
            wc = dCount + aCount;
            excludeFalseDonAccAtom();
            w0 = dCount + aCount;

            excludeTerminalDBondedAtom();
        }

        // Find and remove false heteroatom donors from Donors array
        excludeFalseHeteroDonor();

        // Find and remove false heteroatom aromatic acceptors from Acceptors array
        excludeFalseHeteroAraAcceptor();

        // Find and remove false aliphatic or aromatic acceptors
        excludeFalseAli_ArAAcceptor();

        // Exclude atoms from island calculation, which are not in tautomerism
        excludeLoneDA();

        // Set-up donor and acceptor array
        setDonAccArray();

        // Save initial explicit H counts and bonds
        setInitECount();
        setInitBonds();

        // Without donors or acceptors, and when no ketene can exist, no tautomer can form
        if (((dCount == 0) || (aCount == 0)) && (!isKetenCanExist(0))) {
            excludeAllDA();
        }

        // Set exAra values, when all aromatic ring was excluded
        extendExAra();
    }

    /**
     * size must be at least exAli.length. Existing entries are kept and new slots are set to -1.
     */
    private void initExclAli(int size) {

        int L = exAli.length;
        int[] er = new int[L];

        for (int i = 0; i < L; ++i) {
            er[i] = exAli[i];
        }

        exAli = new int[size];

        for (int i = 0; i < L; ++i) {
            exAli[i] = er[i];
        }

        for (int i = L; i < size; ++i) {
            exAli[i] = -1;
        }
    
    }

    private int getHeteroKetenAcc() {
    	
        // get hetero ketene
        for (int i = 0; i < aCount; ++i) {

            int a = Acceptors[i];

            // A protonC value of 6 excludes carbon. Only acceptors not yet in an island and
            // carrying implicit H qualify. The match is also stored in actAtomIndx.
            if ((IslandIndex[a] == 0) && (protonC[a] != 6) && isHExist(a)) {
                if (polarGroups.groupProperty[a] == 3200) {
                    actAtomIndx = a;
                    return a;
                }
            }
        }

        return -1;
    }

    private boolean isKetenCanExist(int islandIndx) {
    	
        if (aCount != 0) {
            for (int i = 0; i < aCount; ++i) {
                int a = Acceptors[i];

                if ((IslandIndex[a] == islandCount) && (protonC[a] != 6) && isHExist(a)) {
                    if (polarGroups.groupProperty[a] == 3200) {
                        return true;
                    }
                }
            }
        }

        if (isKeteneCanBeFormed(islandIndx)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the island has both a non-ring, non-aromatic multiply bonded acceptor
     * with implicit H and a non-ring, non-aromatic multiply bonded acceptor without H that is not
     * carbon.
     */
    private boolean isKeteneCanBeFormed(int islandIndx) {
    	
        if (aCount != 0) {
            boolean cond1 = false;
            boolean cond2 = false;

            for (int i = 0; i < aCount; ++i) {
                int a = Acceptors[i];

                if ((IslandIndex[a] == islandCount) && isDBonded(a) && !isArA(a)) {
                    if (isHExist(a)) {
                        if (!rings.isInRing()[a]) {
                            cond2 = true;
                        }
                    } else if (protonC[a] != 6) {
                        if (!rings.isInRing()[a]) {
                            cond1 = true;
                        }
                    }
                }
            }

            if (cond1 && cond2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only implicit hydrogens are counted.
     */
    private boolean isHExist(int ai) {

        MolAtom a = oMol.getAtom(ai);
        int hc = a.getImplicitHcount();

        if (hc > 0) {
            return true;
        }

        return false;
    }

    private int getExAraIndx(int ai) {
    	
        // get excluded aromatic atom index
        for (int i = 0; i < exclAra; ++i) {
            if (exAra[i] == ai) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the first exclAra entries are searched.
     */
    private boolean isExAraAtom(int ai) {

        for (int i = 0; i < exclAra; ++i) {
            if (exAra[i] == ai) {
                return true;
            }
        }

        return false;
    }

    // exclude all donors, acceptors, used by tautomerization
    private void excludeAllDA() {

        dCount = 0;
        // Counts and arrays are emptied together, so every donor or acceptor loop becomes a no-op.
        Donors = new int[0];

        aCount = 0;
        Acceptors = new int[0];
    }

    // identify tautomeric centers
    // Search islands
    private void setTauIslands() {

        int keyAtom, size0;
        boolean find;
        size0 = dCount + aCount;

        tSearch = true;
        islandCount = 0;
        keyAtom = 0;

        clearFalseAraIslands();

        // collect donor and acceptor atoms
        int[] tauAtoms = new int[size0]; // first find a key donor
        int[] uk = new int[size0];

        for (int i = 0; i < size0; ++i) {
            tauAtoms[i] = getDonAccAtom(i);
            uk[i] = -1;
        }

        find = false;

        if (size0 != 0) {
            find = true;
            islandCount = 1;

            // get key donor
            keyAtom = getDonorKeyAtom(tauAtoms);
            setKeyatom(keyAtom);

            if (keyAtom == -1) {
                find = false;
            }
        }

        // All zeros here, meaning no atom belonged to an island before the first round.
        int[] temp = new int[IslandIndex.length];

        while (find) {

            restrict = false;
            calcDelocPath(keyAtom, -1, -1);
            IslandIndex[keyAtom] = islandCount;
            setNGenAraAliCouples();

            int j = 0; // keyAtom
            int ya = 0, yd = 0; // acceptor count, donor count

            if (isDonor(keyAtom)) {
                ++yd;
            }

            if (isAcceptor(keyAtom)) {
                ++ya;
            }

            while (j < sphereSize) {

                int sa = sAtom[j];

                // In nGeneric mode, sphere atoms are only counted here and never assigned. Their
                // island membership comes from setNGenAraAliCouples above.
                if (nGeneric) {
                    if (isAcceptor(sa)) {
                        ++ya;
                    }
                    if (isDonor(sa)) {
                        ++yd;
                    }

                    ++j;
                    continue;
                }

                if (IslandIndex[sa] == islandCount) {
                    ++j;
                    continue;
                }

                if (isDonor(sa)) {
                    IslandIndex[sa] = islandCount;
                    ++yd;
                } else if (isAcceptor(sa)) {
                    if (nGeneric) {
                        ++ya;
                        if (!isArA(sa)) {
                            IslandIndex[sa] = islandCount;
                        }
                    } else {
                        IslandIndex[sa] = islandCount;
                        ++ya;
                    }
                } else if (isExcludedAtom(sa)) {

                    if (isArA(sa)) {
                        if (!nGeneric) {
                            if (isOddAra(sa)) {
                                IslandIndex[sa] = islandCount;
                            }
                        }
                    } else {
                        if (!isEndExclAli(sa)) {
                            IslandIndex[sa] = islandCount;
                        }
                    }
                }

                ++j;
            }

            // drop the island when it has no donor or no acceptor, unless a ketene can exist
            if (((ya == 0) || (yd == 0)) && !isKetenCanExist(islandCount)) { // the ketene option

                // delete all atoms, donors and acceptors from island
                for (int i = 0; i < atomCount; ++i) {
                    if (IslandIndex[i] == islandCount) {
                        IslandIndex[i] = -1;
                    }
                }

                --islandCount;
            }

            // merge an island that overlaps an earlier one into the earlier island
            if (isOverlapOccured(temp, IslandIndex)) {
                // This must run before islandCount is decremented, because it moves the atoms
                // still marked with the current islandCount into the overlapped island.
                cleanIslandOverlap(temp);
                --islandCount;
            }

            for (int i = 0; i < atomCount; ++i) {
                temp[i] = IslandIndex[i];
            }

            find = false;
            // Every key atom leaves its round with a nonzero IslandIndex, and getDonorKeyAtom only
            // returns atoms still at 0, so this loop ends.
            keyAtom = getDonorKeyAtom(tauAtoms);

            if (keyAtom != -1) {
                find = true;
                ++islandCount;
                setKeyatom(keyAtom);
            }
        }

        tSearch = false;
    }

    private boolean isOverlapOccured(int[] t, int[] a) {

        for (int i = 0; i < atomCount; ++i) {

            // Only atoms assigned before this round are checked. The first mismatch decides which
            // earlier island receives the merge.
            if ((t[i] != 0) && (a[i] != t[i])) {
                actOverLapIslanIndex = t[i];
                return true;
            }
        }

        return false;
    }

    private void cleanIslandOverlap(int[] t) {

        for (int i = 0; i < atomCount; ++i) {

            if (t[i] != 0) { // when atom value is not zero in t array
                if (IslandIndex[i] != t[i]) { // set to the previous value
                    IslandIndex[i] = t[i];
                }
            } else { // when atom value is zero in previous array, set to the overlapped island value
                if (IslandIndex[i] == islandCount) {
                    IslandIndex[i] = actOverLapIslanIndex;
                }
            }
        }
    }

    private boolean isTheSameIsland(int ky) {

        if (nGeneric) {
            if (isSphereAtom(ky)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unassigned donors are tried first. The hetero ketene acceptor is tried only when none is
     * left. actIndex records the donor's position in t, or stays -1.
     */
    private int getDonorKeyAtom(int[] t) {

        actIndex = -1;

        for (int i = 0; i < t.length; ++i) {

            if (isDonor(t[i])) {
                if (IslandIndex[t[i]] == 0) {
                    actIndex = i;
                    return t[i];
                }
            }
        }

        if (aCount != 0) {
            return getHeteroKetenAcc();
        }

        return -1;
    }

    private void setNGenAraAliCouples() {
        if (nGeneric && protectAromacity) {

            int[] z = collectAraAliAcceptors();
            // Row r holds parent atoms at distance r + 1 from the key atom. Acceptors lie at
            // distance 2 or 4, so three rows are enough. Row 0 is never walked further, so the key
            // atom is not added here.
            int[][] yy = new int[3][];

            // add A4 and A2 acceptors and their parent atoms to the island
            int i = 0;

            while (i < z.length) {
                int ai = z[i];

                if (!isNGenAbleAttack(ai, getKeyatom(), di[ai][1])) {
                    ++i;
                    continue;
                }

                IslandIndex[ai] = islandCount;

                int child = ai;
                int d = di[child][1] - 1;
                // A child must have at most six matching neighbours, because the parent buffer has
                // six slots.
                int[] y = getAliOrAraParentAtdist(child, d);

                if (y.length == 0) {
                    ++i;
                    continue;
                }

                int k = d - 1;

                // Only the row of the direct parents is reset for each acceptor. Lower rows are
                // appended to, so they keep atoms from earlier acceptors.
                yy[d - 1] = new int[y.length];
                for (int t = 0; t < yy[d - 1].length; ++t) {
                    yy[d - 1][t] = -1;
                }

                int j;

                for (j = 0; j < y.length; ++j) {
                    // add all parent atoms to island of A atoms
                    yy[d - 1][j] = y[j];

                    int bi = yy[d - 1][j];
                    IslandIndex[bi] = islandCount;
                }

                for (; k > 0; --k) {
                    for (int r = 0; r < yy[k].length; ++r) {
                        child = yy[k][r];
                        d = di[child][1] - 1;

                        y = getAliOrAraParentAtdist(child, d);

                        int s;
                        if (yy[d - 1] != null) {
                            s = yy[d - 1].length;
                        } else {
                            s = 0;
                        }
                        int L = y.length + s;

                        int[] temp = new int[s];

                        for (int ii = 0; ii < s; ++ii) {
                            temp[ii] = yy[d - 1][ii];
                        }

                        yy[d - 1] = new int[L];
                        for (int t = 0; t < yy[d - 1].length; ++t) {
                            yy[d - 1][t] = -1;
                        }

                        for (int ii = 0; ii < s; ++ii) {
                            yy[d - 1][ii] = temp[ii];
                        }

                        for (j = 0; j < y.length; ++j) {
                            // add all parent atoms to island of A atoms
                            yy[d - 1][j + s] = y[j];

                            int bi = yy[d - 1][j + s];
                            IslandIndex[bi] = islandCount;
                        }
                    }
                }

                ++i;
            }

            // add the smallest aromatic ring of aromatic A1 acceptors to the island
            z = collectA1(1);

            for (i = 0; i < z.length; ++i) {
                int ai = z[i];
                int ri = charge.getSmallestAraRingIndex(ai);

                // -1 means the atom has no aromatic ring, so nothing is added.
                if (ri != -1) {
                    for (int j = 0; j < charge.aAtoms[ri].length; ++j) {
                        int ra = charge.aAtoms[ri][j];
                        IslandIndex[ra] = islandCount;
                    }
                }
            }
        }
    }

    private void setKeyatom(int k) {
        actkeyatom = k;
    }

    private int getKeyatom() {
        return actkeyatom;
    }

    private int[] collectAraAliAcceptors() {
        int[] res = collectA4orA2();
        return res;
    }

    private int[] collectA4orA2() {

        int[] z = new int[aCount];

        for (int i = 0; i < aCount; ++i) {
            z[i] = -1;
        }

        int j = 0;

        int L = di.length;

        for (int i = 0; i < L; ++i) {
            // Takes acceptors at distance 4 or 2 from the key atom that are either not carbon or
            // are carbon flagged in forcedA.
            if (((di[i][1] == 4) || (di[i][1] == 2))
                    && ((protonC[i] != 6) || ((protonC[i] == 6) && forcedA[i])) && isAcceptor(i)) {
                if (isArA(i)) {
                    z[j] = i;
                    ++j;
                } else if (isArA(di[i][2])) {
                    z[j] = i;
                    ++j;
                } else {
                    z[j] = i;
                    ++j;
                }
            }
        }

        int[] rr = new int[j];
        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }
        return rr;
    }

    private int[] collectA1(int d) {

        int[] z = new int[aCount];

        for (int i = 0; i < aCount; ++i) {
            z[i] = -1;
        }

        int j = 0;

        int L = di.length;

        for (int i = 0; i < L; ++i) {
            if ((di[i][1] == 1) && (protonC[i] != 6) && isAcceptor(i)) {

                // aromatic acceptor bonded to the aromatic key atom by an aromatic bond
                if (isArA(i) && isArA(getKeyatom()) && (getBond(fMol, i, getKeyatom(), false).getType() == 4)) {
                    z[j] = i;
                    ++j;
                }
            }
        }

        int[] rr = new int[j];
        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }
        return rr;
    }

    private int[] getAraParentAtdist(int child, int d) {

        int L = cHtab[child].length;
        int[] z = {-1, -1, -1, -1, -1, -1};

        int j = 0;

        for (int i = 0; i < L; ++i) {
            int ai = cHtab[child][i];

            // Unlike getAliOrAraParentAtdist, this method requires the parent itself to be
            // aromatic in both cases.
            if (ai < atomCount && isArA(ai) && di[ai][1] == d && ((di[child][2] == ai) || isAraNb(child, ai))) {
                z[j] = ai;
                ++j;
            }
        }

        int[] rr = new int[j];

        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }

        return rr;
    }

    private boolean isAraNb(int a1, int a2) {

        int L = cHtab[a1].length;

        for (int i = 0; i < L; ++i) {
            int nb = cHtab[a1][i];

            // Bond type 4 is the aromatic bond type. The bond is looked up in fMol.
            if (nb < atomCount && (nb == a2) && isArA(a2) && (getBond(fMol, nb, a1, false).getType() == 4)) {
                return true;
            }
        }

        return false;
    }

    private int[] getAliOrAraParentAtdist(int child, int d) {

        int L = cHtab[child].length;
        int[] z = {-1, -1, -1, -1, -1, -1};

        int j = 0;

        for (int i = 0; i < L; ++i) {
            int ai = cHtab[child][i];

            // A parent is the recorded parent di[child][2], or any aromatic neighbour at distance
            // d joined to the child by an aromatic bond.
            if (ai < atomCount && di[ai][1] == d && ((di[child][2] == ai) || (isAraNb(child, ai) && isArA(ai)))) {
                z[j] = ai;
                ++j;
            }
        }

        int[] rr = new int[j];

        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }

        return rr;
    }

    /**
     * A null or empty oddAra means there is no odd aromatic atom.
     */
    private boolean isOddAra(int ai) {
        if (oddAra == null) {
            return false;
        }

        if (oddAra.length == 0) {
            return false;
        }

        for (int i = 0; i < oddAra.length; ++i) {
            if (oddAra[i] == ai) {
                return true;
            }
        }

        return false;
    }

    private void clearFalseAraIslands() {

        int ind = 0;
        int[] used = new int[atomCount];

        for (int i = 0; i < atomCount; ++i) {
            if (isArA(i)) {
                if (used[i] == 0) {
                    ind = charge.getLargestAraRingIndex(i);

                    if (ind != -1) {
                        int c = 0;
                        for (int j = 0; j < charge.aAtoms[ind].length; ++j) {
                            int a = charge.aAtoms[ind][j];
                            // used marks every atom of the examined ring, so each ring is checked
                            // once. For each atom, only its largest aromatic ring is examined.
                            used[a] = 1;
                            if (isExAraAtom(a)) {
                                ++c;
                            }
                        }

                        // A ring is excluded only when every one of its atoms is an excluded
                        // aromatic atom.
                        if (c == charge.aAtoms[ind].length) {
                            excludeAraRing(ind);
                        }
                    }
                }
            }
        }
    }

    private void excludeAraRing(int ind) {

        for (int j = 0; j < charge.aAtoms[ind].length; ++j) {
            int a = charge.aAtoms[ind][j];
            // getExAraIndx returns -1 for an atom not in exAra, so every ring atom must be listed
            // there. clearFalseAraIslands checks this before calling. Entries become -1 instead of
            // being removed, so exclAra stays the same and these atoms no longer match
            // isExAraAtom.
            exAra[getExAraIndx(a)] = -1;
        }
    }

    // mark data sgroups on tautomeric islands
    private void createDataSgroups() {
        int hd, ht, indx;
        int[] hType = new int[10];

        hd = 0; ht = 0;

        for (int i = 0; i < islandCount; ++i) {
            // find MolAtoms array for i-th island
            MolAtom[] a = getIslandMolAtoms(i + 1);
            DataSgroup dsg = new DataSgroup(oMol);
            hd = 0; ht = 0;
            for (int j = 0; j < a.length; ++j) {
                oMol.setSgroupParent(a[j], dsg, true);
                indx = oMol.indexOf(a[j]);
                if (isDonor(indx) || isAcceptor(indx) || (initExpHCount[indx] != 0)) {
                    hType = getExpHDTCountTypes(initExpHCount[indx]);
                    hd += hType[1] + hType[4];
                    ht += hType[0] + hType[5];

                    // This call must come after getExpHDTCountTypes has read initExpHCount[indx],
                    // because it rewrites that entry from the same counts.
                    removeIsotopeHydrogens(hType, indx);
                }
            }
            dsg.setFieldName("BEC");
            String be = String.valueOf(getBondingElectronCount(i + 1));
            // The data holds the bonding electron count followed by hd and ht. For example, 6, 1
            // and 0 give "6e1D0T".
            be = be + "e" + String.valueOf(hd) + "D" + String.valueOf(ht) + "T";
            dsg.setData(be);
        }

        setAnyBondType(); // set back aromatic bonds
        chgBack(); // restore the original protonation state
        // setting back original explicit H architecture
        setExplicitHydrogens(oMol, -1);
    }

    // delete deuterium and tritium counts from the initial explicit H counts
	private void removeIsotopeHydrogens(int[] hType, int aindx) {

        // initExpHCount packs counts into decimal places weighted 100000, 10000, 10 and 1, taken
        // from hType[5], hType[4], hType[1] and hType[0]. With hType[5]=1, hType[4]=0, hType[1]=2
        // and hType[0]=0, this subtracts 100020 and leaves the other places unchanged.
        initExpHCount[aindx] += -100000 * hType[5] - 10000 * hType[4] - 10 * hType[1] - hType[0];
    }

    //--------------------------
    //BOOKKEEPING functions for KEKKUL formula
    //-------------------------



    private int getBondingElectronCount(int rIndex){
        
        int sing=0;
        int doub=0;
        int trip=0;
        int bt;
        int kInc=0;

        int islandAraCount;
        // This call must come before the kInc formula, since it fills the X, C+, cross, terminal
        // and jumper counters that the formula reads.
        islandAraCount=getIslandAraCount(rIndex);

        // These are reset here because isElectronCountContributor increments them while the loop
        // below runs.
        araExoDbCount=0;
        araExoSgCount=0;

        for (int aind = 0; aind < atomCount; aind++) {
            if (IslandIndex[aind] == rIndex) {
                for (int kk = 0; kk < cHtab[aind].length; kk++) {
                    int nb = cHtab[aind][kk];
                    if (nb < atomCount) {
                        if (IslandIndex[nb] == rIndex) {
                            bt = getBond(nb, aind).getType();
                            // This call counts exocyclic single and double bonds as a side effect,
                            // besides filtering the bond.
                            if (isElectronCountContributor(nb, aind,rIndex)) {
                                switch (bt) {
                                    case 1:
                                        sing++;
                                        break;
                                    case 2:
                                        doub++;
                                        break;
                                    case 3:
                                        trip++;
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // bookkeeping using Kekkul formula:
        // +3*ar#
        // -X (aromatic non-C and aromatic C with negative charge)
        // -C_lin+ (linear aromatic C with positive charge)
        // +C_crossJ (cross junction atoms)
        // +2*exocyclic double bonds
        // +exocyclic single bonds
        // -terminal non-C
        // -jumper carbons

        kInc=0;
                kInc = 3 * islandAraCount;
                kInc = kInc
                        - getIslandAraXCount()
                        - getIslandAraCplusCount()
                        + getIslandAraCrossCount()
                        + 2 * getIslandAraExoDbCount()
                        + getIslandAraExoSgCount()
                        - getIslandAraTXCount()
                        - getIslandAraJumperCarbonCount();

                int sumE=kInc+sing+2*doub+3*trip;
                // Bonds inside the island are met once from each end, so sing, doub and trip each
                // count every bond twice. An odd total is rounded down to the next even number,
                // e.g. 13 becomes 12.
                if (isOddNumber(sumE)){
                   sumE=sumE-1;
                }


        return sumE;
    }

    private int getIslandAraCount(int rIndex){
        int c=0;
        int i,y,t;
        int ac=oMol.getAtomCount();
        int chg,pc;
        int araX=0;
        int araCp=0;
        int araCr=0;
        int araTX=0;
        int araJC=0;
        for (i=0;i<ac;i++){
            if (isArA(i))
                if (IslandIndex[i]==rIndex){
                    c++;
                    // Atoms with exactly one double bond are sorted only by island neighbour
                    // count: 3 makes a cross junction and 1 makes a terminal atom. Other atoms are
                    // sorted by element and charge.
                    if (!isDBondedExactly(i)){
                        chg=oMol.getAtom(i).getCharge();
                        pc=oMol.getAtom(i).getAtno();
                        if ((pc!=6))
                            {
                                araX++;
                                if (isTerminalAraX(i,rIndex)) araTX++;
                            }
                        else
                        if ((pc==6)&&(chg==-1))
                            {
                                araX++;
                                t=getIslandNbCount(i,rIndex);
                                if (t==3) araCr++;
                                if (t==1) araJC++;
                            }
                        else
                        if ((pc==6)&&(chg==1))
                            araCp++;
                    }
                    else{
                        y=getIslandNbCount(i,rIndex);
                        if (y==3) araCr++;
                        else
                        if (y==1) araTX++;
                            }
                 }
        }

        setIslandAraXCount(araX);
        setIslandAraTXCount(araTX);
        setIslandAraCplusCount(araCp);
        setIslandAraCrossCount(araCr);
        setIslandAraJumperCarbonCount(araJC);

        return c;

    }

    private boolean isTerminalAraX(int ai, int rIndex){
        int t;
        t=getIslandNbCount(ai,rIndex);
        if (t==1) return true;
        return false;
    }

    private int getIslandNbCount(int ai, int rIndex){
        int v=0;
        int nb,i,ac;
        ac=oMol.getAtomCount();
            for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            // Table entries at or above the atom count are skipped. With rIndex 0 this counts
            // neighbours outside every island.
            if (nb<ac){
                if (IslandIndex[nb]==rIndex){v++;}
            }
        }
            return v;
    }

    private void printKekkuleBookkeeping(int iac, int sing, int doub, int trip){
        // P R I N T : just displaying kekule electron bookkeeping

        System.err.println("ARA Count = "+ iac);
        // This only writes to standard error and changes no field.
        int kInc = 3*iac;
        System.err.println("3times ara count = "+kInc );

        System.err.println("SINGLE BOND INC. (R-R)=" + sing);
        System.err.println("DOUBLE BOND INC. (R=R) ="+2*doub);
        System.err.println("TRIPLE BOND INC. (RR) ="+3*trip);

        System.err.println("ARAX (-LP)= -"+araXCount);
        System.err.println("ARATX INC.= -"+araTXCount);
        System.err.println("ARACP= -"+ araCpCount);

        System.err.println("EXO.DB.COUNT (ARA=R) INC.= "+ araExoDbCount);
        System.err.println("ARA4= "+ araCrCount);
        System.err.println("EXO.SG.COUNT (ARA - R) INC.= "+ araExoSgCount/2);
        System.err.println("ARA JUMPER COUNT INC.= "+ araJCCount);
    }

    private void setIslandAraCrossCount(int araCr){
        araCrCount=araCr;
    }

    private void setIslandAraXCount(int araX){
        araXCount=araX;
    }

    private void setIslandAraTXCount(int araTX){
        araTXCount=araTX;
    }

    private void setIslandAraJumperCarbonCount(int araJC){
        araJCCount=araJC;
    }

    private int getIslandAraJumperCarbonCount(){
        return araJCCount;
    }

    private int getIslandAraXCount(){
        return araXCount;
    }

    private void setIslandAraCplusCount(int araCp){
        araCpCount=araCp;
    }

    private int getIslandAraCplusCount(){
        return araCpCount;
    }

    private int getIslandAraCrossCount(){
        return araCrCount;
    }

    private int getIslandAraExoDbCount(){
        // Each exocyclic bond is seen from both of its atoms in getBondingElectronCount, so
        // halving gives one count per bond. Ten directed sightings give 5.
        return araExoDbCount/2;
    }

    private int getIslandAraExoSgCount(){
        return araExoSgCount/2;
    }

    private int getIslandAraTXCount(){
        return araTXCount;
    }

    private boolean isElectronCountContributor(int a1, int a2, int rIndex){
        int x;
        // The bond type is taken from mol rather than from oMol. Type 4 (aromatic) never
        // contributes.
        x=getBondType(getBond(mol, a1,a2, true));
        if (x==4)return false;

        if (x==2){
            // joining: a1 and a2

            // both of them is Ar ?
            if( (isArA(a1)) && (isArA(a2)) ) {
                    return false;
            }else if ( (isArA(a1)) || (isArA(a2)) ) {araExoDbCount++;return false;}
        }
        else
        if (x==1){
            // both of them are joining exocyclos: no contribution here
            if( (isArA(a1)) && (isArA(a2)) ) {
                    return false;
            }else if ( (isArA(a1)) || (isArA(a2)) ) {araExoSgCount++;return false;}

        }

            return true;
    }

    private MolAtom[] getIslandMolAtoms(int indx){
        int i,c,k;
        MolAtom[] y;
            c=0;
            for (i=0;i<atomCount;i++){
                if (IslandIndex[i]==indx) c++;
            }
        // Two passes are made, one to size the array and one to fill it in atom order. An island
        // with no atoms gives an empty array.
        y=new MolAtom[c];   
        k=0;
            for (i=0;i<atomCount;i++){
                if (IslandIndex[i]==indx) {y[k]=oMol.getAtom(i);k++;}
            }
        return y;
    }

    private void setAnyBondType(){
    
        MolAtom a;
        MolAtom aa;
        int  i, indx,j,aindx;
        MolBond actBond;

        // Aromatization runs before any bond type is rewritten below. runSpecificDearomatization
        // then acts on the result.
        if (aromatizalj)
            oMol.aromatize(2);


        // clear any bond in any island 
        for (indx=0;indx<islandCount;indx++){

            // is dearomatizing
            for (i=0;i<atomCount;i++){
                // Islands are numbered from 1, and 0 means no island, so island indx is stored as
                // indx+1. Bonds with both ends in the island become type 0 (any).
                if (IslandIndex[i]==indx+1){
                    a=oMol.getAtom(i);

                    for (j=0;j<a.getBondCount();j++){
                        actBond=a.getBond(j);
                        aa=actBond.getOtherAtom(a);
                        aindx=oMol.indexOf(aa);

                        if (IslandIndex[aindx]==indx+1)
                            actBond.setType(0);
                    }
                }

                else


                // any parent atom ?
                if (isArA(i)){
                // protonC holds atomic numbers, so 6 is carbon. Aromatic atoms outside the current
                // island are revisited on every island pass.
                if (protonC[i]!=6){
                    if (isParDearaAtom(i)){
                        a=oMol.getAtom(i);
                        for (j=0;j<a.getBondCount();j++){
                            actBond=a.getBond(j);
                            aa=actBond.getOtherAtom(a);
                            aindx=oMol.indexOf(aa);
                            if (isArA(aindx)) {
                                actBond.setType(1);
                                if (getBond(mol, i,aindx, true).getType()==4) ;
                            }
                        }

                    }
                }
                else{
                    setFalseAraJumperCarbon(i);
                }
                }
 
            }
       
        }



        runSpecificDearomatization(oMol);

        
        return ;
    }

    private boolean isAnyBonded(int ai){
        MolAtom a;
        int j;
        MolBond b;
        a=oMol.getAtom(ai);
        for (j=0;j<a.getBondCount();j++){
            b=a.getBond(j);
            // Type 0 is the "any" bond set by setAnyBondType.
            if (b.getType()==0) return true;
        }

        return false;
    }

    private boolean isParDearaAtom(int i){
        boolean c=false;
        // Only N, O or S atoms marked non-delocable qualify, and only when some neighbour lies in
        // an island.
        if (protonC[i]==7){
                if (delocAble[i]==-1) c=true;}
        else if (((protonC[i]==8))||((protonC[i]==16))){
            if (delocAble[i]==-1) {c=true;}
        }

        if (c){
            if (isNbIslandMember(i))
                return true;
        }
        return false;
    }

    private boolean isNbIslandMember(int ai){
        int i;
        int nb,ac;
        ac=oMol.getAtomCount();
        for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            if (nb<ac){
                if (IslandIndex[nb]!=0) return true;
            }
        }
        return false;
    }

    private void excludeSaturatedAliCarbonDonors(){
        int i,a,j;
        int[] td=null;
        // Sized by atomCount because the filtered list can never be longer than that.
        td=new int[atomCount];
        j=0;
        for (i=0;i<dCount;i++){
            a=Donors[i];
            if (!isArA(a)){
                if (protonC[a]==6){
                    // A non-aromatic carbon with four table neighbours is saturated. It is dropped
                    // and marked non-delocable, while every other donor keeps its order.
                    if (cHtab[a].length!=4){
                        td[j]=a;
                        j++;
                    }
                    else{
                        // important setting
                        // this can't be donated up: saturated aliphatic carbon donor
                        delocAble[a]=-1;
                    }
                }
                else{td[j]=a;j++;}
            }
            else{td[j]=a; j++;}
        }
            dCount=j;
            Donors=null;
            Donors=new int[dCount];
            for (i=0;i<dCount;i++) Donors[i]=td[i];
        
    }

    private void createSaturatedAliCarbonDonors(){
            int i,t,j,v;
            int[] td=null;
            int[] z=new int[4];
            boolean find;

            td=new int[atomCount];
            j=0;

            // Donors is rebuilt from scratch over all atoms, not filtered from the previous list.
            for (i=0;i<atomCount;i++){
                // just select normal donors for chemical core
               if (isDonor(i)){
                   td[j]=i;
                   j++;
               }
               else
                // C of CH, CH2,CH3 joining to Hetero Acceptor or exoD atom
                // is excluded from donor list if it has not Hetero acceptor
                // as 2nd neighbour
                if ((protonC[i]==6)&&(cHtab[i].length==4)&&(isHExist(i))){
                    // The plain path search runs unrestricted. Only the isomer retry for ring
                    // atoms sets restrict.
                    restrict=false;
                    calcDelocPath(i,-1,-1);

                    t=getUnsaturatedBondCount(i);
                    if (isHeteroAcceptorExist(t,i)){
                        td[j]=i;
                        delocAble[i]=1;
                        j++;
                        continue;
                    }

                    // try isomers for CH and CH2 atoms
                    if (rings.isInRing()[i]){
                        // search again on isomer forms
                        restrict=true;
                        z=getNbSphereAtoms(nbCount[i]);
                            find=false;
                            // The search stops at the first ring neighbour that yields a hetero
                            // acceptor, so an atom is added to Donors at most once.
                            for (v=0;(v<4)&&(!find);v++)
                            {
                            // Unused slots of z hold -1.
                            if (z[v]!=-1){
                            if (rings.isInRing()[z[v]]){
                                calcDelocPath(i, z[v],i);

                                t=getUnsaturatedBondCount(i);
                                    if (isHeteroAcceptorExist(t,i)){
                                        td[j]=i;
                                        delocAble[i]=1;
                                        j++;
                                        find=true;
                                    }
                            }
                            }
                        }
                    }
                }
            }

            // the new donors should build alone
            dCount=j;
            Donors=null;
            Donors=new int[dCount];
            for (i=0;i<dCount;i++) Donors[i]=td[i];
            
    }

    /**
     * Returns true if the bond between acc and its parent atom
     * in the delocalization path is higher than single.
     */

    private boolean isDBDirectionRight(int acc){
        int parent;
        // di[acc][2] holds acc's parent on the delocalization path.
        parent=di[acc][2];
        if (getBond(parent,acc).getType()>1) return true;
        return false;
    }

    //
    // This method deletes those Hetero Donor atoms
    // which cannot be used as hetero acceptor feedback base in any delocalization form
    // Call method after heteroD table
     private void excludeFalseHeteroDonor(){
         int a,j,i;
         int[] td=null;

           td=new int[atomCount];
           j=0;
           for (i=0;i<dCount;i++){
               a=Donors[i];
               // heteroD is read at the donor's position i in Donors, not at the atom index a.
               // heteroD must therefore be filled in the same order as the current Donors list.
               if (heteroD[i]!=-1)
                  {td[j]=a;j++;}
           }
           dCount=j;
           Donors=null;
           Donors=new int[dCount];
           for (i=0;i<dCount;i++) Donors[i]=td[i];


    }

    private void excludeFalseAli_ArAAcceptor(){
         int a,j,i;
          int[] ta=null;
         // drop excluded aromatic and aliphatic acceptors
       ta=new int[atomCount];
       j=0;
       for (i=0;i<aCount;i++){
            a=Acceptors[i];   
           if (isArA(a)){
               if (!isExclAra(a)){ta[j]=a;j++;}
           }
           else{
               if (!isExclAli(a)) {ta[j]=a;j++;}
           }
       }
       aCount=j;
       Acceptors=null;
       Acceptors=new int[aCount];
       for (i=0;i<aCount;i++) Acceptors[i]=ta[i];

    }

    // spec handle for donor ara atoms: mark exclarA
        // this method could use and add ara donors into the exclarA tab list
    private void excludeFalseHeteroAraAcceptor(){
         int a,j,i,k,h,ra,ri;
          int[] ta=null;
          int[] ea;
          int[] exa=null;
          boolean yy;
         // delete single bonded hetero of ARA
       ta=new int[atomCount];
       j=0;


       k=0;
       exa=new int[atomCount];
       // usedAra Refiner (flag table)
       int[] usedAra=new int[atomCount];
       // usedAra ensures each aromatic atom is decided once. A whole ring is marked as soon as any
       // member is handled, so its other members are skipped later.
       for (i=0;i<atomCount;i++) usedAra[i]=-1;

       for (i=0;i<aCount;i++){
            a=Acceptors[i];
            yy=false;

            if (isArA(a))
                yy=true;
            
            // heteroA is read at the acceptor's position i in Acceptors, not at the atom index.
            if ((yy)&&(heteroA[i]==-1)){
                
                // check across used ara value
                if (usedAra[a]==-1){
                    exa[k]=a;
                    k++;
                    usedAra[a]=1;
                }
            }else
            if (yy){
                // not single bonded ara hetero: if too need to check create points
                // two neigbour A and bidentate AA
                // check across used ara value
                if (usedAra[a]==-1){

                    // set the largest ara ring index (mark is done here)
                    ri=charge.getLargestAraRingIndex(a);


                    if (ri!=-1){
                        // if there is an acc or don feedback point for the ring
                        if (isAorDNbJoining(ri)){
                            for (h=0;h<charge.aAtoms[ri].length;h++){
                                ra=charge.aAtoms[ri][h];
                                // exclude single bonded
                                if (!singleBondedHeteroAra(ra)){
                                    if (usedAra[ra]==-1){
                                        if ((delocAble[ra]==1)&&(!isDonor(ra))&&(isAcceptor(ra))){
                                            ta[j]=ra;
                                            j++;
                                        }
                                    }
                                }
                                usedAra[ra]=1;
                            }
                        }else{
                            for (h=0;h<charge.aAtoms[ri].length;h++){
                                ra=charge.aAtoms[ri][h];
                                if (usedAra[ra]==-1){
                                    exa[k]=ra;
                                    k++;
                                }
                                usedAra[ra]=1;
                            }

                        }
                    }else{
                        // some aromatic donor or acceptor atom
                        if (usedAra[a]==-1){
                            if (( (!isDonor(a) ) ) && (isAcceptor(a)) ){
                                    ta[j]=a;
                                    j++;
                            }
                            usedAra[a]=1;
                        }
                    }


                }
            }
            else{
                // Non-aromatic acceptors are always kept here.
                ta[j]=a;j++;
                usedAra[a]=1;
            }
       }

       // When no atom was added to exa, both exAra and Acceptors stay unchanged. The old exAra
       // entries keep their places and the new ones follow, e.g. exclAra 2 and k 3 give a length
       // of 5 with new atoms at 2..4.
       if (k!=0){
            ea=new int[exclAra];
            for (i=0;i<exclAra;i++) ea[i]=exAra[i];
            exAra=null;
            exAra=new int[exclAra+k];
            for (i=0;i<exclAra;i++) exAra[i]=ea[i];
            for (i=exclAra;i<(exclAra+k);i++) exAra[i]=exa[i-exclAra];
            exclAra+=k;


           aCount=j;
           Acceptors=null;
           Acceptors=new int[aCount];
           for (i=0;i<aCount;i++) Acceptors[i]=ta[i];
        
         }
    }

    private boolean isNbAraRingExist(int ri, int[] u){
        int h,ra;
        for (h=0;h<charge.aAtoms[ri].length;h++){
            ra=charge.aAtoms[ri][h];
            if (u[ra]==1) return true;
        }
        return false;
    }

    private boolean singleBondedHeteroAra(int ra){
        int i,nb,ac,bt;
            // Only non-carbons qualify, and only if every bond to them is single. A carbon always
            // gives false.
            if (protonC[ra]!=6){
            ac=oMol.getAtomCount();
            for (i=0;i<cHtab[ra].length;i++){
            nb=cHtab[ra][i];
            if (nb<ac){
            bt=getBond(ra,nb).getType();
            if (bt!=1){ return false;}
            }}
            return true;
            }
    return false;
    }

         private boolean isAorDNbJoining(int riIndx){
        int i,ra;
        boolean cond;

        cond=false;
        for (i=0;i<charge.aAtoms[riIndx].length;i++){
            ra=charge.aAtoms[riIndx][i];
            // not in the same ring: it's an OK feedback point
            if (isAorDNbExist(riIndx,ra)) cond=true;else

            if ((protonC[ra])!=6){
                if (isDonor(ra)) cond=true;else
                if ((isAcceptor(ra))&&(forcedA[ra])) cond=true;
            }
            else{
                    // Carbon ring atoms can serve as feedback points only in a generic
                    // calculation.
                    if (genericCalc){
                        if (isForcedAraAtom(ra)) cond=true;else
                        if ((forcedA[ra])) cond=true;else
                        {
                            if ((protonC[ra])==6) if (isAcceptor(ra)) cond=true;

                        }
                    }

                }

            }
        return cond;
    }

    private boolean isForcedAraAtom(int ra){
        int i;
        for (i=0;i<vv.length;i++)
            if (vv[i]==ra) return true ;    
        return false;
    }

    // checks the neighbours of ai outside the ring for an acceptor or donor
    private boolean isAorDNbExist(int rIndex, int ai){
        int i,nb;

        for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            if (nb<atomCount){
                if (!isArA(nb))
                {
                    // A successful check records the neighbour through setActAtomIndex. Callers
                    // read it back from actAtomIndx.
                    if ( (isAcceptor(nb))||(isDonor(nb))  ) {setActAtomIndex(nb); return true;}
                }
                else

                    if (!isTheSameAraRing(rIndex,nb))
                    {
                        if ( (isAcceptor(nb))||(isDonor(nb))  ) {setActAtomIndex(nb); return true;}}


            }
        }
        return false;
    }

    /**
     * Returns true if a neighbour of ai other than ref is an acceptor or donor.
     * An aromatic non-carbon neighbour met on the way is stored in actInertAraX.
     */
    private boolean isAcorDonNbExist(int ai, int ref){
       int nb,i;

        // This is reset on each call. Only an aromatic non-carbon seen before any acceptor or
        // donor neighbour stays recorded, and the last such one wins.
        actInertAraX=-1;
        
        for (i=0;i<cHtab[ai].length;i++){
            nb=cHtab[ai][i];
            if (nb<atomCount)
            if (nb!=ref)
            {
                if ((isAcceptor(nb))||(isDonor(nb))) return true;else

                    // let thru exa inert X
                 if (isArA(nb))
                     if (protonC[nb]!=6)
                         actInertAraX=nb;
            }
        }

        return false;
    }

    // focusing on exocyclo keto
    private boolean isExocyclicKeto(int a, int b){
        int bt;
        // non ring, non ara atom b doubly bonded to a
        if (!isArA(b)){
            if (!rings.isInRing()[b]){
                bt=getBond(a,b).getType();
                if (bt==2) return true;
            }
        }
        return false;
    }

    private boolean isTheSameAraRing(int ri, int ai){
        int i;
        // -1 means no ring, which never matches.
        if (ri==-1) return false;
        for (i=0;i<charge.aAtoms[ri].length;i++)
            if (charge.aAtoms[ri][i]==ai) return true;
        return false;
    }

    private boolean isDiBetaAliAraAccExist(int a){
        int Y;

        // it's disabled only if its araatom was joining exocyclic db bond
        // this is an exception 
        if (isArA(a))
            if (isDBondedExactly(a)   ) {
                    // This relies on actAtomIndx already holding the atom found by an earlier
                    // search call.
                    Y=actAtomIndx;
                    if (!forcedA[Y]) return false;
            }

        if  ( (isDonorAbleBetaAraAccExist(a))  )
             {
            if   (isBetaAliXAccExist(a)) return true;
         }
            else return false;
        return false;
    }

    // aromatic a with an alpha N donor and two alpha aromatic acceptors in a chain
    private boolean isDonAccAccExist(int a){
        int actAcc1,actDon;
        if (!isArA(a)) return false;

        if  ( (isAlphaAraDonExist(a))  ) {
            // Each search call overwrites actAtomIndx, so its value is copied out at once. The
            // chain is a with an N donor and an acceptor acc1, and acc1 with a second acceptor.
            actDon=actAtomIndx;
            if (protonC[actDon]==7)
            if  ( (isAlphaAraAccExist(a,true))  ) {
            actAcc1=actAtomIndx;
            if  ( (isAlphaAraAccExist(actAcc1,true))  )
                return true;
            }
            }
        
        else return false;
        return false;
    }

    // aromatic a with an aliphatic neighbour having an alpha X acceptor
    // and an aromatic neighbour having an alpha aliphatic donor
    private boolean isDiBetaAliAliDonAccExist(int a){
        int i,nb;
        boolean cond1,cond2;
        if (!isArA(a)) return false;

        cond1=false;
        cond2=false;
        for (i=0;i<cHtab[a].length;i++){
            nb=cHtab[a][i];
            if (nb<atomCount){
                if (!isArA(nb)){
                if (isAlphaAliXAccExist(nb,a)) cond1=true;
                }
                else{
                    if (isAlphaAliDonExist(nb,a)) cond2=true;
                }
            }
        }
        // The two conditions must hold through different kinds of neighbour, one aliphatic and one
        // aromatic.
        if ((cond1) && (cond2)) return true;
        return false;
    }

	private void setTrueHeteroAcceptor() {
		if (!genericCalc) {
			return;
		}
		// ta collects the acceptors that survive; c, cc and r collect newly excluded aromatic,
		// odd-distance aromatic and excluded aliphatic atoms. Every slot starts at -1, so
		// isArrayElem only matches entries written in this pass.
		int[] ta = new int[atomCount];
		int j = 0;
		int[] c = new int[araCount];
		int[] cc = new int[araCount];
		int aliCount = atomCount - araCount;
		int[] r = new int[aliCount];
		for (int i = 0; i < araCount; i++) {
			c[i] = -1;
			cc[i] = -1;
		}
		for (int i = 0; i < aliCount; i++) {
			r[i] = -1;
		}
		for (int i = 0; i < atomCount; i++) {
			ta[i] = -1;
		}
		int exclAraCount = 0;
		int oddAraCount = 0;
		int exclAliCount = 0;
		boolean aktAgain = false;
		for (int i = 0; i < aCount; i++) {
			int a = Acceptors[i];
			if (aAtom[a] == 1) { //aromatic C; N or O
				if (protonC[a] != 6) { // aromatic hetero atom
					restrict = true;
					pathCheck = true;
					if (isAraDonorDefined(a, ta, null)) {
						restrict = false;
					}
					// The one-way case passes actAtomIndx as read right after isOneWayAraNitrogen.
					if (isOneWayAraNitrogen(a)) {
						calcDelocPath(a, actAtomIndx, a);
					} else {
						calcDelocPath(a, -1, -1);
					}
					int t = getUnsaturatedBondCount(a);
					if (isDonorOrAraAccExist(t, a, ta)) {
						if (!isArrayElem(ta, a)) {
							ta[j] = a;
							j++;
						}
					} else if (is2AraAccNbExist(a)) {
						if (!isExcludedAtom(a)) {
							c[exclAraCount] = a;
							exclAraCount++;
						}
						// oddDist is left by isDonorOrAraAccExist, which resets it on entry and
						// sets it only for a sphere atom at an odd distance above 1.
						if (oddDist) {
							if (!isOddAra(a)) {
								cc[oddAraCount] = a;
								oddAraCount++;
							}
						}
					} else if (isBetaAraAccExist(a)) {
						if (!isArrayElem(ta, a)) {
							ta[j] = a;
							j++;
						}
					} else if (loopCount > 1) {
						heteroA[i] = -1;
						if (!isExcludedAtom(a)) {
							c[exclAraCount] = a;
							exclAraCount++;
						}
						if (oddDist) {
							if (!isOddAra(a)) {
								cc[oddAraCount] = a;
								oddAraCount++;
							}
						}
					} else {
						ta[j] = a;
						j++;
					}
				} else { // pure aromatic carbons
					if (!isArrayElem(ta, a)) {
						ta[j] = a;
						j++;
					}
					if (isBetaHeteroAraAccExist(a)) {
						// actAtomIndx is read straight after isBetaHeteroAraAccExist, so no call
						// that writes actAtomIndx may go between them.
						if (!isArrayElem(ta, actAtomIndx)) {
							ta[j] = actAtomIndx;
							// Forcing depends only on forcedA of the aromatic carbon a; the first
							// argument is not used.
							if (isTrueAraAcc(actAtomIndx, a)) {
								forcedA[actAtomIndx] = true;
							}
							j++;
						}
					} else if (isAlphaBetaAraAccExist(a, ta)) {
						if (!isExcludedAtom(actAtomIndx)) {
							c[exclAraCount] = actAtomIndx;
							exclAraCount++;
						}
						if (!isOddAra(actAtomIndx)) {
							cc[oddAraCount] = actAtomIndx;
							oddAraCount++;
						}
					}
				}
			} else if (!isArrayElem(ta, a)) {
				ta[j] = a;
				j++;
				// Reset here as well as inside isTrueAliAcc, because the P/S keto path there can
				// return true before its own reset. Without this, stale values from the previous
				// acceptor would be read at the checks below.
				actFalseCarbonAcceptor = -1;
				actFalseHeteroAcceptor = -1;
				if ((genericCalc) && (!forcedA[a])) {
					// pathCheckAliAcc is on only for this calcDelocPath call.
					pathCheckAliAcc = true;
					restrict = true;
					pathCheck = true;
					calcDelocPath(a, -1, -1);
					pathCheckAliAcc = false;
					if (isTrueAliAcc(a, pL)) {
						forcedA[a] = true;
						if (isExcludedAtom(a)) {
							aktAgain = true;
						}
					}
					if (actFalseCarbonAcceptor != -1) {
						if (!isExcludedAtom(a)) {
							r[exclAliCount] = a;
							exclAliCount++;
						}
					}
					if (actFalseHeteroAcceptor != -1) {
						if (!isExcludedAtom(a)) {
							r[exclAliCount] = a;
							exclAliCount++;
						}
					}
				}
			}
		}
		// Appends c to exAra; exclAra becomes the full new length.
		if (exclAraCount != 0) {
			int L = exAra.length;
			int[] ea = new int[L];
			for (int i = 0; i < L; i++) {
				ea[i] = exAra[i];
			}
			exAra = new int[L + exclAraCount];
			for (int i = 0; i < L; i++) {
				exAra[i] = ea[i];
			}
			for (int i = L; i < L + exclAraCount; i++) {
				exAra[i] = c[i - L];
			}
			exclAra = exclAraCount + L;
		}
		int cc1 = 0;
		// An aliphatic acceptor that was already excluded but has now been forced sets aktAgain,
		// so exAli is rebuilt even when nothing new was excluded. The rebuild drops every forced
		// entry and then appends r. For example, with L = 3, one forced entry and 2 new ones, the
		// new length is 3 + 2 - 1 = 4.
		if ((exclAliCount != 0) || (aktAgain)) {
			int L = exAli.length;
			int[] er = new int[L];
			for (int i = 0; i < L; i++) {
				er[i] = exAli[i];
				if (forcedA[exAli[i]]) {
					er[i] = -1;
					cc1++;
				}
			}
			exAli = new int[L + exclAliCount - cc1];
			int k = 0;
			for (int i = 0; i < L; i++) {
				if (er[i] != -1) {
					exAli[k] = er[i];
					k++;
				}
			}
			for (int i = k; i < k + exclAliCount; i++) {
				exAli[i] = r[i - k];
			}
			exclAli = exAli.length;
		}
		// Acceptors and heteroA are replaced only when the kept count differs. heteroA then
		// becomes a plain copy, which also clears any -1 marks set in the loop.
		if (j != aCount) {
			Acceptors = new int[j];
			for (int i = 0; i < j; i++) {
				Acceptors[i] = ta[i];
			}
			aCount = j;
			heteroA = new int[aCount];
			for (int i = 0; i < aCount; i++) {
				heteroA[i] = Acceptors[i];
			}
		}
		// pathCheck stays on only for the path calculations in the loop above.
		pathCheck = false;
		// Appends cc to oddAra; no count field is updated here.
		if (oddAraCount != 0) {
			int L = oddAra.length;
			int[] co = new int[L];
			for (int i = 0; i < L; i++) {
				co[i] = oddAra[i];
			}
			oddAra = new int[oddAraCount + L];
			for (int i = 0; i < L; i++) {
				oddAra[i] = co[i];
			}
			for (int i = L; i < L + oddAraCount; i++) {
				oddAra[i] = cc[i - L];
			}
		}
	}

	private boolean isTrueAraAcc(int aliAcc, int beta) {
		if (forcedA[beta]) {
			return true;
		}
		return false;
	}

	/**
	 * Scans sphere atoms at even distances up to y; the caller passes pL. On failure a carbon
	 * acceptor is always recorded in actFalseCarbonAcceptor. A hetero acceptor is recorded in
	 * actFalseHeteroAcceptor only when no sphere atom got past the filters (s false).
	 */
	private boolean isTrueAliAcc(int aliAcc, int y) {
		int j = 0;

		// The result is not used.
		isTerminal(aliAcc);
		// phosphorus or sulfur keto type acceptor
		if ((protonC[aliAcc] == 15) || (protonC[aliAcc] == 16)) {
			if (isPSKetoType(aliAcc)) {
				if (isAlphaBeta_HExist(aliAcc)) {
					return true;
				}
			}
		}

		actFalseCarbonAcceptor = -1;
		actFalseHeteroAcceptor = -1;
		boolean s = false;
		boolean checkCarbon = false;
		boolean checkX = false;
		if (protonC[aliAcc] == 6) {
			checkCarbon = true;
		} else {
			checkX = true;
		}
		while (j < sphereSize) {
			int sa = sAtom[j];
			if (isExclAli(sa)) {
				j++;
				continue;
			}
			if (isGProtAraC(sa)) {
				j++;
				continue;
			}
			if ((di[sa][1] > y) || (isOddNumber(di[sa][1]))) {
				j++;
				continue;
			}
			if ((!isDonor(sa)) && (!isAcceptor(sa))) {
				j++;
				continue;
			}
			// For a carbon acceptor, carbon acceptors in the sphere are skipped, and carbon donors
			// count only if isNGenAble.
			if (protonC[sa] == 6) {
				if (protonC[aliAcc] == 6) {
					if (isAcceptor(sa)) {
						j++;
						continue;
					}
					if (isDonor(sa)) {
						if (!isNGenAble(sa)) {
							j++;
							continue;
						}
					}
				}
			}
			s = true;
			if (di[sa][1] == 4) {
				if (checkCarbon) {
					if (isDonor(sa)) {
						if (!isNGenAbleAttack(aliAcc, sa, di[sa][1])) {
							j++;
							continue;
						}
						if (isJumperCarbon(sa)) {
							j++;
							continue;
						}
						if (isTauPathAllowed_69(aliAcc, sa)) {
							return true;
						}
						if (isTauPathAllowed_44(aliAcc, sa))
						{
							return true;
						}
					}
				}
				if (isTauPathAllowed26(aliAcc, sa)) {
					if (!isNGenAbleAttack(aliAcc, sa, di[sa][1])) {
						j++;
						continue;
					}
					return true;
				}
				if (isTauPathAllowed27(aliAcc, sa)) {
					if (!isNGenAbleAttack(aliAcc, sa, di[sa][1])) {
						j++;
						continue;
					}
					if (protonC[sa] == 6) {
						if (checkCarbon) {
							j++;
							continue;
						}
					}
					return true;
				}
				if (isTauPathAllowed_27(aliAcc, sa)) {
					if (!isNGenAbleAttack(aliAcc, sa, di[sa][1])) {
						j++;
						continue;
					}
					return true;
				}
				if (!isTauPathAllowed20(aliAcc, sa)) {
					j++;
					continue;
				} else if (!isTauPathAllowed25(aliAcc, sa)) {
					j++;
					continue;
				}
			} else if (di[sa][1] == 2) {
				if (checkCarbon) {
					if (!isNGenAbleAttack(aliAcc, sa, di[sa][1])) {
						j++;
						continue;
					}
					if (isTauPathAllowed60(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed61(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed64(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed66(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed67(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed68(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed_60(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed_61(aliAcc, sa)) {
						return true;
					}
					if (isTauPathAllowed_63(aliAcc, sa)) {
						return true;
					}
					if (isTaupathAllowed1(aliAcc, sa)) {
					}
				}
				if (!isNGenAbleAttack(aliAcc, sa, di[sa][1])) {
					j++;
					continue;
				}
			}
			if (isAcceptor(sa)) {
				if (protonC[sa] != 6) {
					if (checkCarbon) {
						if (di[sa][1] == 2) {
							j++;
							continue;
						}
					}
					if (forcedA[sa]) {
						if (isTauPathAllowed57(aliAcc, sa)) {
							return true;
						}
						j++;
						continue;
					}
				} else {
					if (di[sa][1] == 4) {
						if (!isTauPathAllowed30(aliAcc, sa)) {
							j++;
							continue;
						}
						if (!isNGenAble(sa)) {
							j++;
							continue;
						}
						return true;
					}
					if (isArA(sa)) {
						if (!isNGenAble(sa)) {
							j++;
							continue;
						}
						return true;
					}
					if (forcedA[sa]) {
						return true;
					}
					if (!isNGenAble(sa)) {
						j++;
						continue;
					}
					if (isTaupathAllowed_1(aliAcc, sa)) {
						return true;
					}
				}
			} else if ((isDonor(sa)) && (di[sa][1] == 2)) {
				if (!isNGenAble(sa)) {
					j++;
					continue;
				}
				// t precedes sa on the path. If t is directly bonded to aliAcc, a double or triple
				// bond t-aliAcc (types 2, 3) accepts at once.
				int t = di[sa][2];
				if (di[t][2] == aliAcc) {
					int z = getBond(fMol, t, aliAcc).getType();
					if ((2 == z) || (3 == z)) {
						return true;
					}
				}
				if (isTauPathAllowed_62(aliAcc, sa)) {
					return true;
				}
			} else if ((isDonor(sa)) && (di[sa][1] == 4)) {
				if (!isNGenAble(sa)) {
					j++;
					continue;
				}
				if (isTauPathAllowed_64(aliAcc, sa)) {
					return true;
				}
			} else {
				// Reached by a donor at an even distance other than 2 or 4, which is accepted
				// without further path checks.
				return true;
			}
			j++;
		}
		if (checkCarbon) {
			actFalseCarbonAcceptor = aliAcc;
		} else {
			if (!s) {
				actFalseHeteroAcceptor = aliAcc;
			}
		}
		return false;
	}

	private boolean isExclAli(int ai) {
		for (int i = 0; i < exclAli; i++) {
			if (exAli[i] == ai) {
				return true;
			}
		}
		return false;
	}

	private boolean isExclAra(int ai) {
		for (int i = 0; i < exclAra; i++) {
			if (exAra[i] == ai) {
				return true;
			}
		}
		return false;
	}

	private boolean isPSKetoType(int ai) {
		if (isDBonded(ai)) {
			// actAtomIndx is read here, not set; it holds whatever isDBonded or an earlier call
			// left in it.
			if (protonC[actAtomIndx] != 6) {
				return true;
			} else {
				if (isDonorNbExist(ai, true)) {
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * Ring atoms never qualify. This looks for a non-aromatic H-bearing neighbour that is
	 * isNGenAble, followed by a non-aromatic H-bearing atom beyond it. That atom must not be
	 * double bonded, unless the neighbour is actAtomIndx or the atom is outside rings.
	 */
	private boolean isAlphaBeta_HExist(int ai) {
		if (rings.isInRing()[ai]) {
			return false;
		}
		for (int i = 0; i < cHtab[ai].length; i++) {
			int nb = cHtab[ai][i];
			// Neighbour indices at or past atomCount are skipped, so only atoms below atomCount
			// are examined.
			if (nb >= atomCount) {
				continue;
			}
			if (isNGenAble(nb)) {
				if (isHExist(nb)) {
					if (isArA(nb)) {
						continue;
					}
					for (int j = 0; j < cHtab[nb].length; j++) {
						int nnb = cHtab[nb][j];
						if (nnb >= atomCount) {
							continue;
						}
						if (isHExist(nnb)) {
							if (isArA(nnb)) {
								continue;
							}
							if (!isDBonded(nnb)) {
								return true;
							} else {
								if (actAtomIndx == nb) {
									return true;
								} else {
									if (!rings.isInRing()[nnb]) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Counts neighbours with delocAble 1; true only for exactly one.
	 */
	private boolean isTerminal(int a1) {
		int y = 0;
		for (int i = 0; i < cHtab[a1].length; i++) {
			int nb = cHtab[a1][i];
			if (nb >= atomCount) {
				continue;
			}
			if (delocAble[nb] == 1) {
				y++;
			}
		}
		if (y == 1) {
			return true;
		}
		return false;
	}

	private boolean isArrayElem(int[] array, int elem) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == elem) {
				return true;
			}
		}
		return false;
	}

	/**
	 * c is the unsaturated bond count; zero returns false at once. The search radius is pL, or 2*c
	 * when c < pL/2: with pL = 4, c = 1 gives 2 and c = 2 gives 4. Most true results also set
	 * forcedA[acc]; the ring-neighbour case at distance 1 does not.
	 */
	private boolean isDonorOrAraAccExist(int c, int acc, int[] ta) {
		int j = 0;
		oddDist = false;
		if (c == 0) {
			return false;
		}
		int y = pL;
		if (c < pL / 2) {
			y = 2 * c;
		}
		while (j < sphereSize) {
			int sa = sAtom[j];
			if (di[sa][1] > y) {
				j++;
				continue;
			}
			// Odd distances are never used as donors or acceptors. Distance 1 gets the special
			// aromatic and ring checks, and larger odd distances only set oddDist.
			if (isOddNumber(di[sa][1])) {
				if (di[sa][1] == 1) {
					if (isGProtAraC(sa)) {
						j++;
						continue;
					}
					if (isArA(sa)) {
						if (isTauPathAllowed58(acc, sa)) {
							return true;
						}
						// A furan-like loop forces acc even when isTauPathAllowed43 fails; that
						// failure is reported via actFalseCarbonAcceptor.
						if (isDonor(sa)) { // furan case
							if (isFiveMemAraLoopExist(acc, sa)) {
								if (!isTauPathAllowed43(acc)) {
									actFalseCarbonAcceptor = acc;
								}
								forcedA[acc] = true;
								return true;
							}
						}
					}
					if (rings.isInRing()[sa] && rings.isInRing()[acc]) {
						return true;
					}
				} else {
					oddDist = true;
				}
				j++;
				continue;
			}
			if (isDonor(sa)) {
				if (isTauPathAllowed52(acc, sa)) {
					if (!isNGenAbleAttack(acc, sa, di[sa][1])) {
						j++;
						continue;
					}
					forcedA[acc] = true;
					return true;
				}
				if (di[sa][1] == 4) {
					if (!isNGenAbleAttack(acc, sa, di[sa][1])) {
						j++;
						continue;
					}
					if (isTauPathAllowed59(acc, sa, di[sa][1])) {
						forcedA[acc] = true;
						return true;
					}
					if (isTauPathAllowed_52(acc, sa)) {
						forcedA[acc] = true;
						return true;
					}
					if (isTauPathAllowed44(sa, acc)) {
						forcedA[acc] = true;
						return true;
					}
					if (!isTauPathAllowed54(acc, sa)) {
						j++;
						continue;
					}
				} else if (di[sa][1] == 2) {
					if (!isNGenAbleAttack(acc, sa, di[sa][1])) {
						j++;
						continue;
					}
					if (isTauPathAllowed_45(acc, sa)) {
						forcedA[acc] = true;
						return true;
					}
					if (isTauPathAllowed56(acc, sa)) {
						forcedA[acc] = true;
						return true;
					}
				}
				if (!isNGenAbleAttack(acc, sa, di[sa][1])) {
					j++;
					continue;
				}
			} else if (isAcceptor(sa)) {
				if (isArA(sa)) {
					if (!isNGenAbleAttack(acc, sa, di[sa][1])) {
						j++;
						continue;
					}
					if (isTauPathAllowed53(acc, sa, di[sa][1])) {
						forcedA[acc] = true;
						return true;
					}
					if (isTauPathAllowed44(sa, acc)) {
						forcedA[acc] = true;
						return true;
					}
				}
			}
			j++;
		}
		return false;
	}

	private boolean isDonorAbleBetaAraAccExist(int a) {
		for (int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if (nb >= atomCount) {
				continue;
			}
			if ((isArA(nb)) && (delocAble[nb] == 1)) {
				for (int j = 0; j < cHtab[nb].length; j++) {
					int nnb = cHtab[nb][j];
					if (nnb >= atomCount) {
						continue;
					}
					if (nnb != a) {
						if ((isArA(nb)) &&
								(isArA(nnb)) &&
								(isAcceptor(nnb))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isAlphaAliXAccExist(int root, int a) {
		for (int i = 0; i < cHtab[root].length; i++) {
			int nb = cHtab[root][i];
			if (nb >= atomCount) {
				continue;
			}
			if (!isArA(nb)) {
				if (nb != a) {
					if ((isAcceptor(nb)) && (protonC[nb] != 6)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isAlphaAliDonExist(int root, int a) {
		for (int i = 0; i < cHtab[root].length; i++) {
			int nb = cHtab[root][i];
			if (nb >= atomCount) {
				continue;
			}
			if (!isArA(nb)) {
				if (nb != a) {
					if (isDonor(nb)) {
						return true;
					}
				}
			} else {
				if (isJumperCarbon(nb)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * On success actAtomIndx holds the aromatic donor found.
	 */
	private boolean isAlphaAraDonExist(int root) {
		for (int i = 0; i < cHtab[root].length; i++) {
			int nb = cHtab[root][i];
			if (nb >= atomCount) {
				continue;
			}
			if (isArA(nb)) {
				if (isDonor(nb)) {
					actAtomIndx = nb;
					return true;
				}
			}
		}
		return false;
	}

	private boolean isAlphaHeteroAccExist(int araC) {
		// Reset first, so a false result leaves actAraAcc at -1.
		actAraAcc = -1;
		for (int i = 0; i < cHtab[araC].length; i++) {
			int nb = cHtab[araC][i];
			if (nb >= atomCount) {
				continue;
			}
			if (isArA(nb)) {
				if ((protonC[nb] != 6) && (isAcceptor(nb))) {
					actAraAcc = nb;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With araCond, the aromatic acceptor must be joined to root by a bond of type 4 in mol. On
	 * success actAtomIndx holds it.
	 */
	private boolean isAlphaAraAccExist(int root, boolean araCond) {
		for (int i = 0; i < cHtab[root].length; i++) {
			int nb = cHtab[root][i];
			if (nb >= atomCount) {
				continue;
			}
			if (isArA(nb)) {
				if (isAcceptor(nb)) {
					if (araCond) {
						if (getBond(mol, nb, root, true).getType() == 4) {
							actAtomIndx = nb;
							return true;
						}
					} else {
						actAtomIndx = nb;
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isBetaAliXAccExist(int a) {
		// Uses oMol's atom count as the index limit rather than atomCount.
		int ac = oMol.getAtomCount();
		for (int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if (nb >= ac) {
				continue;
			}
			if (!isArA(nb)) {
				for (int j = 0; j < cHtab[nb].length; j++) {
					int nnb = cHtab[nb][j];
					if (nnb >= ac) {
						continue;
					}
					if (nnb != a) {
						if ((!isArA(nnb)) && (isAcceptor(nnb))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * a == -1 returns false; donor f is ignored.
	 */
	private boolean isBetaAliDonExist(int a, int f) {
		if (a == -1) {
			return false;
		}
		int ac = oMol.getAtomCount();
		for (int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if (nb >= ac) {
				continue;
			}
			if (!isArA(nb)) {
				for (int j = 0; j < cHtab[nb].length; j++) {
					int nnb = cHtab[nb][j];
					if (nnb >= ac) {
						continue;
					}
					if (nnb != a) {
						if ((!isArA(nnb)) && (isDonor(nnb)) && (nnb != f)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isBetaAliDonOnAlphaAraExist(int ara) {
		if (ara == -1) {
			return false;
		}
		int ac = oMol.getAtomCount();
		for (int i = 0; i < cHtab[ara].length; i++) {
			int nb = cHtab[ara][i];
			if (nb >= ac) {
				continue;
			}
			if (isArA(nb)) {
				for (int j = 0; j < cHtab[nb].length; j++) {
					int nnb = cHtab[nb][j];
					if (nnb >= ac) {
						continue;
					}
					if (!isArA(nnb)) {
						if ((isDonor(nnb))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same as the single-argument form, but the aromatic neighbour f is not searched through.
	 */
	private boolean isBetaAliDonOnAlphaAraExist(int ara, int f) {
		if (ara == -1) {
			return false;
		}
		int ac = oMol.getAtomCount();
		for (int i = 0; i < cHtab[ara].length; i++) {
			int nb = cHtab[ara][i];
			if (nb >= ac) {
				continue;
			}
			if (isArA(nb)) {
				if (nb != f) {
					for (int j = 0; j < cHtab[nb].length; j++) {
						int nnb = cHtab[nb][j];
						if (nnb >= ac) {
							continue;
						}
						if (!isArA(nnb)) {
							if ((isDonor(nnb))) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

    /**
     * An input of -1 returns false. f is skipped among the aromatic neighbours. The first
     * aliphatic acceptor found next to one of them goes into actAcc, in cHtab order.
     */
    private boolean isBetaAliAccOnAlphaAraExist(int ara, int f) {
        if (ara == -1) {
            return false;
        }
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            if (nb < ac && isArA(nb)) {
                if (nb == f) {
                    continue;
                }
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && !isArA(nnb) && isAcceptor(nnb)) {
                        actAcc=nnb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first aliphatic donor reached through a double bond, by bond type in fMol, to an
     * aliphatic neighbour, or -1. When there are several, cHtab order decides.
     */
    private int getBetaAliDon(int a) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < ac && !isArA(nb)) {
                if (getBond(fMol, a, nb, false).getType() == 2) {
                    for (int j = 0; j < cHtab[nb].length; j++) {
                        int nnb = cHtab[nb][j];
                        if (nnb < ac && nnb != a && !isArA(nnb)) {
                            if (isDonor(nnb)) {
                                return nnb;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    private boolean isBetaAraAccExist(int acc) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc) {
                        if (isArA(nb) && isArA(nnb)) {
                            if (isAcceptor(nnb) && isNGenAbleAttack(nb, nnb, 2)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only neutral two-connected nitrogens next to acc are followed. The last one examined stays
     * in actAtomIndx.
     */
    private boolean isAlphaBetaAraAccExist(int acc, int[] ta) {
        if (isGProtAraC(acc)) {
            return false;
        }
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)&&isPyrnitrogen(nb)) {
                actAtomIndx = nb;
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc && isArA(nnb)) {
                        if (isAcceptor(nnb) || isEvenDefined(nnb, ta)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Neutral two-connected aromatic nitrogen
    private boolean isPyrnitrogen(int araN){
        if (cHtab[araN].length==2 && protonC[araN]==7 && atomArray[araN].getCharge()==0) return true;
        return false;
    }

    /**
     * A single inert aromatic neighbour ends the search with false before the second pass runs.
     * The first two-connected nitrogen two bonds away goes into actAtomIndx.
     */
    private boolean isBetaHeteroAraAccExist(int acc) {
        if (isGProtAraC(acc)) {
            return false;
        }
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)) {
                if (isInertAra(nb)) {
                    return false;
                }
            }
        }
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc) {
                        if (isArA(nb) && isArA(nnb)) {
                            if (protonC[nnb] == 7 && cHtab[nnb].length ==2 ) {
                                actAtomIndx=nnb;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Aromaticity is ignored. Any non-carbon acceptor two bonds away counts, and acc itself is
     * excluded.
     */
    private boolean isBetaHeteroAccExist(int acc) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc) {
                        if (protonC[nnb] != 6 && isAcceptor(nnb)) {
                            actAtomIndx=nnb;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * heteroD is indexed like Donors and needs at least dCount entries. Slots that are not set
     * keep their earlier value. Carbon donors are kept when isNGenAble holds. Other donors are
     * kept when not single-bonded alpha atoms, or when a beta acceptor or a qualifying neighbour
     * exists.
     */
    private void setTrueHeteroDonor() {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < dCount; i++) {
            int a = Donors[i];
            if (protonC[a] != 6) {
                if (isSingleBondedAlphaAtom(a)) {
                    if (isBetaAcceptor(a)) {
                        heteroD[i] = a;
                    } else {
                        for (int j = 0; j < cHtab[a].length; j++) {
                            int nb = cHtab[a][j];
                            if (nb < ac) {
                                if (protonC[nb] == 6) {
                                    if (isNGenAble(nb)) {
                                        if (isDonor(nb) || isAcceptor(nb)) {
                                            heteroD[i] = a;
                                        }
                                    }
                                } else {
                                    if (isDonor(nb) && isHeteroDCorrect(nb)){
                                        heteroD[i] = a;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    heteroD[i] = a;
                }
            } else {
                if (isNGenAble(a)) {
                    heteroD[i] = a;
                }
            }
        }
    }

    private boolean isAccGroupMember(int don, int acc){
        int gIndacc=polarGroups.groupIndex[acc];
        int gIndon=polarGroups.groupIndex[don];
        if (gIndacc==gIndon) return true;
        return false;
    }

    /**
     * With nGeneric off, every attack is allowed. Otherwise the earlier checks win: the
     * aromatic-donor, aliphatic-acceptor case, then the carboxy codes, then group membership, then
     * the refusal of a 2150 pair. Moving a check changes the results.
     */
    private boolean isNGenAbleAttack(int acc, int don, int dist) {
        if (!nGeneric) {
            return true;
        }

        if (isArA(don) && !isArA(acc)) {
            int pc=protonC[don];
            if (pc==6){
                int pc1=protonC[acc];
                if (isAraKeto2(acc) && pc1 !=6) return true;
                return false;
            }
            if (isAraKeto2(acc)) return true;
        }

        // The code -1 is the only one that takes the element-based tests. Any other code only
        // tests for the 950 donor with 1700 acceptor pair.
        if (polarGroups.carboxy[don] == -1) {
            int pc = protonC[don];
            if ((pc == 7 || pc == 15) && protonC[acc] != 6) return true;
            if (isNbKETOExist(don) && (isDonor(don) || forcedA[acc])) {
                if (isArA(acc) && pc == 6) return false;
                return true;
            }
            if (isJumperCarbon(don)) return true;
        } else {
            if (polarGroups.carboxy[don] == 950 && polarGroups.carboxy[acc] == 1700) return true;
        }

        if (isAccGroupMember(don,acc))  return true;
        if (polarGroups.carboxy[acc] == 2150 && polarGroups.carboxy[don] == 2150) return false;

        // An acceptor with chargeState 900 and no initial hydrogens is refused.
        if (polarGroups.chargeState[acc] == 900) {
            if (initHCount[acc] == 0) return false;
        }

        // For a non-carbon aliphatic donor, any non-carbon acceptor is allowed, aromatic or not. A
        // carbon acceptor is allowed only when it is aliphatic.
        if (protonC[don] != 6 && !isArA(don)) {
            if (protonC[acc] != 6) {
                if (!isArA(acc)) {
                    return true;
                }
                if (isArA(acc)) {
                    return true;
                }
            } else {
                if (!isArA(acc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Atoms whose carboxy code is not -1 always pass, except aromatic atoms for which isGProtAraC
     * holds.
     */
    private boolean isNGenAble(int ai) {
        if (!nGeneric) return true;
        if (isArA(ai) && isGProtAraC(ai)) return false;

        if (polarGroups.carboxy[ai] == -1) {
            if (isNbKETOExist(ai) && (isDonor(ai) || forcedA[ai])) return true;
            if (isJumperCarbon(ai)) return true;
            return false;
        }
        return true;
    }

    /**
     * Only an aromatic carbon acceptor is refused, and only when nGeneric and protectAromacity are
     * both on.
     */
    private boolean isNGenAbleAra(int ai) {
        if (!nGeneric) return true;
        if (!protectAromacity) return true;
        if (!isArA(ai)) return true;
        if (!isAcceptor(ai)) return true;
        if (protonC[ai] == 6) return false;
        return true;
    }

    /**
     * True when a neighbour is a carbon with carboxy code 1.
     */
    private boolean isNbKETOExist(int ai) {
        int l = cHtab[ai].length;
        int ac = oMol.getAtomCount();
        for (int i = 0; i < l; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac && polarGroups.carboxy[nb] == 1 && protonC[nb] == 6) return true;
        }
        return false;
    }

    private boolean isAraOpen(int sa, int acc) {
        int dist = di[sa][1];
        int donNb = di[sa][2];
        boolean r = isAraOpen(sa, acc, dist, donNb);
        // Retried only for ring atoms, and only after the four-argument check set blockerDonNb.
        // The other neighbour from getNb is used only when its di[..][1] equals that of the first
        // neighbour, so both sit at the same distance. Its result replaces the first one, even
        // when the first was true.
        if (blockerDonNb && rings.isInRing()[sa]) {
            int donNb_ = getNb(sa, donNb);
            if (donNb_ != -1) {
                if (di[donNb_][1] == di[donNb][1]) {
                    r = isAraOpen(sa, acc, dist, donNb_);
                }
            }
        }

        return r;
    }

    /**
     * Every case except an aromatic target passes: generic calculation off, target -1 or a
     * non-aromatic target all return true. The branch taken depends on whether the donor and its
     * neighbour are aromatic and on dist. The method can write forcedA[target] and blockerDonNb as
     * side effects.
     */
    private boolean isAraOpen(int don, int target, int dist, int donNb) {
        if (genericCalc && target != -1) {
            if(isArA(target)){
                int y = -1;

                // Reset here so that only a blocked distance-4 path in this call leaves the flag
                // set for the caller's retry.
                blockerDonNb = false;
                if (isArA(donNb) && !isArA(don)) {
                    if (di[don][1] == 4) {
                        if (isTauPathAllowed44(don, target)) {
                            return true;
                        }
                    }
                    if (di[don][1] == 2) {
                        if (isTauPathAllowed45(don, target)) {
                            return true;
                        }
                    }

                    // Across a fixed bond, the only accepted case is distance 2 where the
                    // neighbour's chain atom is actAtomIndx. actAtomIndx holds whatever an earlier
                    // helper stored, so the order of calls matters.
                    if (isFixedBond(donNb, don)) {
                        if (di[donNb][2] == actAtomIndx && di[don][1] == 2) return true;
                        return false;
                    }

                    if (di[don][1] == 4) {
                        if (!isTauPathAllowed(don, target)) {
                            return false;
                        }
                    }
                    if (di[don][1] == 2) {
                    }
                    return false;
                }

                if (isArA(don)) {
                    if (dist == 2) {
                        if (isTauPathAllowed_3(don, target)) {
                            return true;
                        }

                        if (!isTauPathAllowed3(don, target)) {
                            return false;
                        }

                    } else {
                        if (isTauPathAllowed21(don, target)){
                            return true;
                        }
                        if (!isTauPathAllowed2(don, target)) {
                            return false;
                        }
                        if (isTauPathAllowed_21(don, target)) {
                            return true;
                        }
                        if (isTauPathAllowed22(don, target)) {
                            return true;
                        }
                        if (isTauPathAllowed_22(don, target)) {
                            return true;
                        }
                    }
                    return false;
                }

                if (dist == 2) {
                    if (!isDBonded(donNb)) {
                        if (isTauPathAllowed72(don, target)) {
                            return true;
                        }
                        return false;
                    } else {
                        // When actAtomIndx is the donor or the target, this case is not tested and
                        // the method ends in the final true.
                        if (actAtomIndx != don && actAtomIndx != target) {
                            y = getDonorNb(actAtomIndx);
                            if (y != -1) {
                                if (!isTauPathAllowed100(don, y, target)) {
                                    return false;
                                }
                                return true;
                            } else {
                                if (isTauPathAllowed100(don, -1, target)) {
                                    return true;
                                }
                                return false;
                            }
                        }
                    }
                }
                if (dist == 4) {
                    if (!isDBonded(donNb)) {
                        if (isTauPathAllowed70(don, target)) {
                            return true;
                        }
                        if (isTauPathAllowed71(don, target)) {
                            return true;
                        }
                        return false;
                    } else {
                        if (actAtomIndx != don && actAtomIndx != target) {
                            y = getDonorNb(actAtomIndx);
                            if (y != -1) {
                                if (isTauPathAllowed90(y, target)) {
                                    return true;
                                }
                                if (isTauPathAllowed91(don, target)) {
                                    return true;
                                }
                                if (isTauPathAllowed92(don, target)) {
                                    return true;
                                }
                                if (isTauPathAllowed28(don, target)) {
                                    return true;
                                }
                                return false;

                            } else {
                                // If the atom stored in actAtomIndx is nearer than the donor by
                                // di[..][1], the path is checked from that atom. Otherwise the
                                // checks start from the donor and its neighbour.
                                if (di[actAtomIndx][1] < di[don][1]) {
                                    if (isArA(di[actAtomIndx][2]) && !isArA(actAtomIndx)) {
                                        if (!isTauPathAllowed96(actAtomIndx, target)) {
                                            return false;
                                        }
                                    } else if (isArA(di[actAtomIndx][2]) && isArA(actAtomIndx)) {
                                        if (!isTauPathAllowed97(actAtomIndx, target)) {
                                            return false;
                                        }
                                    } else if (!isTauPathAllowed95(actAtomIndx, target)) {
                                        return false;
                                    }
                                    // This marks the target as a forced acceptor. Later calls to
                                    // isNGenAble, isNGenAbleAttack and the path checks read
                                    // forcedA, so this changes their outcome.
                                    if (isTauPathAllowed97(actAtomIndx, target)) {
                                        forcedA[target] = true;
                                    }
                                    return true;
                                } else {
                                    if (isTauPathAllowed98(don, donNb, target)) {
                                        return true;
                                    }
                                    if (isTauPathAllowed99(don, donNb, target)) {
                                        return true;
                                    }
                                    // lets the caller retry through another neighbour of the donor
                                    blockerDonNb = true;
                                    return false;
                                }
                            }
                        }
                    }
                }
                return true;
            }
            return true;
        } else
            return true;
    }

    private boolean isTauPathAllowed12(int aliAcc, int araC) {
        if (protonC[aliAcc] != 15) return false;
        final int t = di[aliAcc][2];
        if (getBond(fMol, aliAcc, t, false).getType() == 1) {
            if (forcedA[aliAcc]) return true;
        }
        return false;
    }

    /**
     * Returns false only for element 16 single-bonded to its chain atom, when that atom is neither
     * forced nor an acceptor and the atom has no forced non-carbon neighbour.
     */
    private boolean isTauPathAllowed11(int aliAcc, int aliCDon) {
        if (protonC[aliAcc] != 16) return true;
        final int t = di[aliAcc][2];
        if (getBond(fMol, aliAcc, t, false).getType() != 1) return true;
        if (forcedA[aliAcc]) return true;
        if (isAcceptor(t)) return true;
        int y = getForcedHA(aliAcc);
        if (y != -1) {
            return true;
        } else {
            return false;
        }
    }

    // First non-carbon neighbour forced to be an acceptor, or -1
    private int getForcedHA(int ai) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                if (forcedA[nb] && protonC[nb] != 6) {
                    return nb;
                }
            }
        }
        return -1;
    }

    /**
     * Follows the chain in column 2 of di: aliDon, donNb, ara1, ara2, then araC. Both middle atoms
     * must be aromatic.
     */
    private boolean isTauPathAllowed70(int aliDon, int araC) {
        final int donNb = di[aliDon][2];
        final int ara1 = di[donNb][2];
        if (!isArA(ara1)) return false;
        int ara2 = di[ara1][2];
        if (!isArA(ara2)) return false;
        if (di[ara2][2] != araC) {
            return false;
        }
        if (protonC[donNb] != 6) {
            if (isDonor(donNb)) {
                return true;
            }
        } else {
            if (this.isBetaHeteroAccExist(donNb)) {
                return true;
            }
        }

        if (isBetaAliDonOnAlphaAraExist(ara1)) return true;
        return false;
    }

    private boolean isTauPathAllowed71(int aliDon, int araC) {
        final int donNb = di[aliDon][2];
        final int ara1 = di[donNb][2];
        if (!isArA(ara1)) return false;
        final int ara2 = di[ara1][2];
        if (!isArA(ara2)) return false;
        if (di[ara2][2] != araC) return false;
        int Z = getBetaDonOrAcc(ara1);
        if (Z != -1 && isBetaNbAccExist(donNb, aliDon, ara1, Z)) return true;
        return false;
    }

    /**
     * Distance-2 form: the donor's chain atom must lead straight to araC.
     */
    private boolean isTauPathAllowed72(int aliDon, int araC) {
        final int donNb = di[aliDon][2];
        if (di[donNb][2] != araC) return false;
        int Z = getBetaDonOrAcc(araC);
        if (Z != -1 && isBetaNbAccExist(donNb, aliDon, araC, Z)) return true;
        return false;
    }

    /**
     * A double bond between araC and araAc is enough. Otherwise a set actInertAraX refuses the
     * path unless an acceptor or donor neighbour exists.
     */
    private boolean isTauPathAllowed_89(int araAc, int aliCH) {
        final int araC = di[araAc][2];
        if (!isArA(araC)) return false;
        if (protonC[araC] != 6) return false;
        if (getBond(fMol, araC, aliCH, false).getType() != 1) return false;
        if (di[araC][2] != aliCH) return false;
        if (getBond(araC, araAc).getType() == 2) {
            return true;
        }

        if (this.isDBondedExactly(araAc)) {
            if (isArA(actAtomIndx)) {
                if (isAcorDonNbExist(actAtomIndx, araAc)) return true;
                if (actInertAraX != -1) return false;
            }
        }
        return true;
    }

    private boolean isTauPathAllowed_88(int araDon, int aliCH) {
        final int araC = di[araDon][2];
        if (!isArA(araC)) return false;
        if (protonC[araC] != 6) return false;
        if (getBond(fMol, araC, aliCH, false).getType() != 1) return false;
        if (di[araC][2] != aliCH) return false;
        return true;
    }

    /**
     * Bond type 4 is the aromatic bond order. A keto-like araC is refused first.
     */
    private boolean isTauPathAllowed88(int aliAcc, int araC) {
        final int ara = di[aliAcc][2];
        if (!isArA(ara)) return false;
        if (getBond(fMol, ara, aliAcc, false).getType() != 1) return false;
        if (di[ara][2] != araC) return false;
        if (isAraKeto(araC)) return false;
        if (getBond(fMol, ara, araC, false).getType() == 4) return true;
        return false;
    }

    /**
     * A carbon chain atom never passes. Only a non-carbon aliphatic donor, or a forced acceptor,
     * that leads to araC passes.
     */
    private boolean isTauPathAllowed87(int aliAcc, int araC) {
        final int donNb = di[aliAcc][2];
        if (isArA(donNb)) return false;
        if (!isDonor(donNb)) {
            if (!isAcceptor(donNb)) return false;
            if (!forcedA[donNb]) return false;
        }
        if (di[donNb][2] != araC) return false;

        if (protonC[donNb] == 6) {
            if (getBond(fMol, donNb, araC, false).getType() != 1) return false;
            return false;
        }
        return true;
    }

    /**
     * The bound comes from fMol, not oMol. Every neighbour other than ex1 and ex2 is tested
     * against ex3.
     */
    private boolean isBetaNbAccExist(int ai, int ex1, int ex2,int ex3) {
        final int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int z = cHtab[ai][i];
            if (z < ac && (z != ex1 & z != ex2)) {
                if (isAccNbExist(z,ex3)) return true;
            }
        }
        return false;
    }

    private boolean isTauPathAllowed80(int aliAcc, int araC) {
        final int aliAcc_nb = di[aliAcc][2];
        if (isArA(aliAcc_nb)) return false;
        if (!isDonor(aliAcc_nb)) return false;
        final int ara1 = di[aliAcc_nb][2];
        if (!isArA(ara1)) return false;
        if (protonC[aliAcc_nb] != 6) {
            if (isDonor(aliAcc_nb)) {
                return true;
            }
        } else {
            if (this.isBetaHeteroAccExist(aliAcc_nb)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chain runs aliAcc, donor, aliphatic R1, aromatic ara1, then araC. When R1 has an
     * acceptor neighbour, actAcc is read at once and must be forced.
     */
    private boolean isTauPathAllowed81(int aliAcc, int araC) {
        final int aliAcc_nb = di[aliAcc][2];
        if (!isDonor(aliAcc_nb)) return false;
        if (isArA(aliAcc_nb)) return false;
        final int R1 = di[aliAcc_nb][2];
        if (isArA(R1)) return false;
        final int ara1 = di[R1][2];
        if (!isArA(ara1)) return false;

        if (isAccNbExist(R1,ara1)) {
            if (!forcedA[actAcc])
                return false;
        }
        if (di[ara1][2] != araC) return false;
        if (getBond(fMol, R1, aliAcc_nb, false).getType() != 1) return false;
        if (isDonDonExist(aliAcc_nb,R1)) return true;
        return false;
    }

    /**
     * This is the double-bond variant: the chain atom must be a forced acceptor double-bonded to
     * R1, and R1 needs a donor neighbour.
     */
    private boolean isTauPathAllowed82(int aliAcc, int araC) {
        final int aliAcc_nb = di[aliAcc][2];
        if (isArA(aliAcc_nb)) return false;
        final int R1 = di[aliAcc_nb][2];
        if (isArA(R1)) return false;
        final int ara1 = di[R1][2];
        if (!isArA(ara1)) return false;
        if (di[ara1][2] != araC) return false;
        if (!this.isAcceptor(aliAcc_nb)) return false;
        if (getBond(fMol, R1, aliAcc_nb, false).getType() != 2) return false;
        if (!forcedA[aliAcc_nb]) return false;
        if (!this.isDonorNbExist(R1)) return false;
        if (isDonDonExist(aliAcc_nb,R1)) return true;
        return false;
    }

    // 5.3.2 o
    private boolean isTauPathAllowed83(int Acc, int araC) {
        if (!forcedA[Acc]) {
            return false;
        }
        int any = di[Acc][2];
        int X = di[any][2];
        if (X == -1) {
            return false;
        }
        int ara = di[X][2];
        if (!isArA(ara)) {
            return false;
        }
        //         E=?       b2 db
        //       /  /       /
        //D=0--R1=b1--X=R2
        //  |
        //xh
        int t = getBond(fMol, any, Acc, false).getType();
        boolean inv = false;
        // With a single bond, any must be a donor next to an acceptor. inv then makes the 82.2
        // step take yy from getAcceptorNb instead of getDonorNb.
        if (t == 1) {
            // beta-donor(R2) is on alphaC(ara)...
            if (isBetaDonorOnAlphaAliExist(Acc, X) && isForcedAccNbExist(X, ara, any)
                    && getBond(fMol, ara, X, false).getType() == 1) {
                return true;
            }
            if (!isDonor(any)) {
                return false;
            }
            int y = getAcceptorNb(Acc, any, -1);
            if (!isAcceptor(y)) {
                return false;
            }
            inv = true;
        } else if (t != 2 && t != 3) {
            return false;
        }

        // The path is walked again from any, not from X: ara1, then ara2, and then di[ara2][2]
        // must equal araC.
        int ara1 = di[any][2];
        if (!isArA(ara1)) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (di[ara2][2] != araC) {
            return false;
        }
        int a = getNb(ara1, any, ara2);
        if (isArA(a)) {

            // forced aca5
            if (isForcedAccNbExist(a, ara1)) {
                MolBond b = getBond(fMol, actForcedA, a, false);
                if (b != null && b.getType() == 1) {
                    // Alternation is read from oMol, not fMol, and must be single-double or
                    // double-single. A keto atom at either end rejects.
                    t = getBond(oMol, a, ara1, false).getType();
                    int tt = getBond(oMol, ara1, ara2, false).getType();
                    if (((t == 1 && tt == 2) || (t == 2 && tt == 1))
                            && (!isAraKeto(a) && !isAraKeto(ara2))) {
                        return true;
                    }
                }
            }
            // forced donor 8.3.1
            if (isDonorNbExist(a) && forcedA[ara1]) {
                MolBond b = getBond(fMol, actDon, a, false);
                if (b != null && b.getType() == 1) {
                    t = getBond(oMol, a, ara1, false).getType();
                    int tt = getBond(oMol, ara1, ara2, false).getType();
                    if (((t == 1 && tt == 2) || (t == 2 && tt == 1))
                            && (!isAraKeto(a) && !isAraKeto(ara2))) {
                        return true;
                    }
                }
            }
        }
        // <<< 83

        // >>> dd 82.1
        if (isDonDonExist(Acc, any) && !rings.isInRing()[Acc]) {
            return true;
        }

        // 82.2
        int y = getDonorNb(any, ara1);
        if (y != -1) {
            int yy;
            if (!inv) {
                yy = getDonorNb(Acc, any);
            } else {
                yy = getAcceptorNb(Acc, any, -1);
            }
            if (forcedA[Acc]) {
                if (isHeteroDonorNbExist(y)) {
                    return true;
                }
                // dd4a
                if (isDonorNbExist(y) && isForcedAccNbExist(ara1, any)
                        && protonC[actForcedA] != 6) {
                    return true;
                }
            }

            // dd4
            if (isAccNbExist(y, any)) {
                // A carbon acceptor needs a common acceptor neighbour with yy, and yy must not be
                // carbon. A hetero acceptor needs only a single bond to y.
                if (protonC[actAcc] == 6) {
                    if (isCommonNbExist(yy, actAcc) && isAcceptor(actCommonNb)) {
                        if (protonC[yy] == 6) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    if (getBond(fMol, y, actAcc, false).getType() != 1) {
                        return false;
                    }
                    return true;
                }
            } else {
                return false;
            }
        } else {
            // 82.3
            y = getAcceptorNb(any, Acc, ara1);
            if (y != -1) {
                // Only a non-carbon atom double-bonded to y can lead on to the donor-donor test.
                int yy = getDbondedNb(y);
                if (yy != -1 && protonC[yy] != 6) {
                    if (isDonDonExist(yy, y)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the first neighbour in cHtab order that has a double bond to ai in fMol, or -1 if
     * there is none. Entries at or above oMol's atom count are skipped.
     */
    private int getDbondedNb(int ai) {
        int L = cHtab[ai].length;
        int ac = oMol.getAtomCount();
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac && getBond(fMol, ai, nb, false).getType() == 2) {
                return nb;
            }
        }
        return -1;
    }

    // 5.3.2 
    private boolean isTauPathAllowed84(int Acc, int araC) {
        if (!forcedA[Acc]) {
            return false;
        }
        int any = di[Acc][2];
        int R1 = di[any][2];
        if (!isDonor(R1)) {
            return false;
        }
        if (isArA(R1)) {
            return false;
        }
        int ara2 = di[R1][2];
        if (!isArA(ara2)) {
            return false;
        }
        if (di[ara2][2] != araC) {
            return false;
        }
        int t = getBond(fMol, Acc, any, false).getType();
        if (t != 2 && t != 3) {
            return false;
        }
        return true;
    }

    // 5.3.2 
    private boolean isTauPathAllowed86(int aliAcc, int araC) {
        int R1 = di[aliAcc][2];
        if (!isArA(R1)) {
            return false;
        }
        if (getBond(fMol, R1, aliAcc, false).getType() != 1) {
            return false;
        }
        int ara1 = di[R1][2];
        if (getBond(fMol, R1, ara1, false).getType() != 4) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (getBond(fMol, ara1, ara2, false).getType() != 4) {
            return false;
        }
        if (di[ara2][2] != araC) {
            return false;
        }
        if (getBond(fMol, ara2, araC, false).getType() != 4) {
            return false;
        }
        return true;
    }

    // 5.3.2 
    private boolean isTauPathAllowed85(int aliAcc, int araC) {
        int R1 = di[aliAcc][2];
        if (isArA(R1)) {
            return false;
        }
        if (!isAcceptor(R1)) {
            return false;
        }
        int R2 = di[R1][2];
        if (getBond(fMol, R1, R2, false).getType() != 2) {
            return false;
        }
        int ara = getAra(R2);
        if (ara == -1) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        return true;
    }

    // 5.3.2
    private boolean isTauPathAllowed_85(int aliAcc, int araC) {
        int R1 = di[aliAcc][2];
        if (isArA(R1)) {
            return false;
        }
        if (!isDonor(R1)) {
            return false;
        }
        int R2 = di[R1][2];
        if (getBond(fMol, R1, R2, false).getType() != 1) {
            return false;
        }
        if (isArA(R2)) {
            return false;
        }
        if (!isDBonded(R2)) {
            return false;
        }
        int ara = getAra(R2);
        if (ara == -1) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        return true;
    }

    // 5.3.5
    private boolean isTauPathAllowed90(int donNb, int araC) {
        if (di[donNb][2] != araC) {
            return false;
        }
        if (protonC[donNb] != 6) {
            return true;
        } else {
            if (isBetaHeteroAccExist(donNb)) {
                return true;
            }
        }
        return false;
    }

    // 5.3.5
    private boolean isTauPathAllowed91(int DON, int araC) {
        //         b2  
        //       // \
        //Xi=R2---R1--E=?
        int any = di[DON][2];
        int ara1 = di[any][2];
        if (!isArA(ara1)) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (di[ara2][2] != araC) {
            return false;
        }
        int y = getBetaDon(ara1);
        // Any other beta donor on ara1 allows the path at once. If there is none, or it is DON
        // itself, the R1/b2 pattern with an isArA forced acceptor is required.
        if (y == -1 || y == DON) {

            int R = -1, d = -1, a = -1;
            if (isDBondedExactly(any)) {
                R = actAtomIndx; // R1
                if (isDonorNbExist(R, -1)) {
                    d = actDon;  // beta Xi:=o -> b2
                    if (isForcedAccNbExist(ara1, any)) {
                        // forced acc is not on X!
                        if (isArA(actForcedA)) {
                            a = actForcedA;
                            return (true);
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    // 5.3.5
    private boolean isTauPathAllowed92(int DON, int araC) {
        // R comes from actAtomIndx as left by the caller; nothing in this method sets it before
        // the read.
        int any = di[DON][2];
        int R = actAtomIndx;
        if (!forcedA[R]) {
            return false;
        }
        int ara1 = di[any][2];
        if (!isArA(ara1)) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (!isArA(ara2)) {
            return false;
        }
        if (getBond(fMol, ara1, ara2, false).getType() != 4) {
            return false;
        }
        if (getBond(fMol, ara2, araC, false).getType() != 4) {
            return false;
        }
        if (getBond(fMol, any, ara1, false).getType() != 1) {
            return false;
        }
        if (di[ara2][2] != araC) {
            return false;
        }
        // A non-carbon donor next to R accepts before the donor-donor and acceptor checks run.
        if (forcedA[R] && isDonorNbExist(R) && protonC[actDon] != 6) {
            return true;
        }
        if (!isDonDonExist(R, any)) {
            return false;
        }
        if (isAccNbExist(R, any)) {
            if (protonC[actAcc] == 6) {
                return false;
            }
            if (getBond(fMol, actAcc, R, false).getType() != 1) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    // 5.3.5
    private boolean isTauPathAllowed95(int aliAcc, int araC) {
        //
        //Xi=aliAcc---aliAcc_nb-na.eq.araC 

        int aliAcc_nb = di[aliAcc][2];
        if (di[aliAcc_nb][2] != araC) {
            return false;
        }
        if (isArA(aliAcc) || isArA(aliAcc_nb)) {
            return false;
        }
        // Acceptor is tested before donor, so an atom that is both only gets the acceptor rules.
        if (isAcceptor(aliAcc_nb)) {// os acc Xi=aliAcc_nb-na.eq.araC 
            if (forcedA[aliAcc_nb]) {
                if (protonC[aliAcc_nb] != 6) {
                    return true;
                }
            } else {
                // An unforced acceptor needs a beta donor, and then either that donor or aliAcc_nb
                // itself must be non-carbon.
                int y = getBetaAliDon(aliAcc_nb);
                if (y != -1) {
                    if (protonC[y] != 6) {
                        return true;
                    }
                    if (protonC[aliAcc_nb] != 6) {
                        return true;
                    }
                }
            }
        } else if (isDonor(aliAcc_nb)) {
            if (protonC[aliAcc_nb] != 6) {
                return true;
            }
        }
        return false;
    }

    // 4.4
    private boolean isTauPathAllowed96(int aliAcc, int araC) {
        //           b2
        //          //
        //Xi=aliAcc--ara1---ara2eq.araC 
        //
        //   Tautomer-Class:   4.4
        //Legal transformations:   4.2.1 (if possible ...   4.2.2 (if possible)),  5.3.4, 5.3.5
        //Acceptor-Pattern:   O=-ar < N=+ar    N=-ar < N+
        //Donor-Pattern:   N=-ar < N+ketoar
        //    eq.o?(always - because of escape rules <<<--) 
        //+
        //Xi=O+-.... 
        //Xi=O*---+O 
        //and positive ar-N as opposite from negative atom
        int ara = di[aliAcc][2];
        if (!isArA(ara)) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        // Only neutral carbon or nitrogen with charge +1 at ara passes; any other element or
        // charge fails.
        int chg = getCharge(ara);
        if (protonC[ara] == 6) {
            if (chg == 0) {
                return true;
            }
        } else if (protonC[ara] == 7) {
            if (chg == 1) {
                return true;
            }
        }
        return false;
    }

    // 5.3.4 r0
    private boolean isTauPathAllowed97(int aliAcc, int araC) {
        //Xi=aliAcc--ara
        int ara = di[aliAcc][2];
        if (!isArA(ara)) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        if (getBond(fMol, ara, aliAcc, false).getType() != 4) {
            return false;
        }
        return true;
    }

    // keto r1
    private boolean isTauPathAllowed98(int don, int donNb, int araC) {
        boolean jumper = false;
        //XH/\       r1
        //| X=b1  xh.eq.ara2-ar -> ara1:=araC
        //ara2--/
        if (!isDonorNbExist(donNb, don)) {
            if (!isJumperNbExist(donNb, don)) {
                return false;
            }
            jumper = true;
        }
        int don2 = di[donNb][2];
        if (!isDonor(don2)) {
            return false;
        }
        int ara1 = di[don2][2];
        if (!isArA(ara1)) {
            return false;
        }
        if (getBond(fMol, ara1, don2, false).getType() != 1) {
            return false;
        }
        int t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        if (jumper) { // >>> 46
            // An atom next to ara1 that is not isArA and is double-bonded to it also needs
            // isBetaAliDonOnAlphaAraExist(araC, ara1).
            t = getNb(ara1, araC, don2);
            if (!isArA(t)) {
                if (getBond(fMol, ara1, t, false).getType() == 2) {
                    if (!isBetaAliDonOnAlphaAraExist(araC, ara1)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // keto r2 / r4
    private boolean isTauPathAllowed99(int don, int donNb, int araC) {
        //      ara2-ar -> ara1:=araC
        //xh.eq.OH:R1=b1
        int ara2 = di[donNb][2];
        if (ara2 == -1) {
            return false;
        }
        int ara1 = di[ara2][2];
        if (ara1 == -1) {
            return false;
        }
        int t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        int ara = getAraNb(ara2, donNb, ara1);
        if (ara == -1) {
            return false;
        }
        if (!isDonorNbExist(ara, don)) {
            return false;
        }
        // r4 check
        t = getNb(ara1, araC, ara2);
        if (t != -1 && !isArA(t)) {
            if (getBond(fMol, ara1, t, false).getType() == 2) {
                if (!isBetaAliDonOnAlphaAraExist(araC, ara1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same path as the two-argument overload, but accNb is given and no jumper carbon is allowed
     * at ara2. Any ara with a donor neighbour accepts.
     */
    private boolean isTauPathAllowed_99(int acc, int accNb, int araC) {
        // ---------
        // R4.eq.acc     >>> X=R3:=acc1
        //  H            >>>R7=R6-R5:=acc3
        // xh.eq.acc2-ar -> ar.eq.araC
        // check for acc3
        int t = getBond(fMol, acc, accNb, false).getType();
        if (t != 2) {
            return false;
        }
        int ara2 = di[accNb][2];
        if (ara2 == -1) {
            return false;
        }
        t = getBond(fMol, ara2, accNb, false).getType();
        if (t != 1) {
            return false;
        }
        int ara1 = di[ara2][2];
        if (ara1 == -1) {
            return false;
        }
        t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        int ara = getAraNb(ara2, ara1);
        if (ara == -1) {
            return false;
        }
        if (!isDonorNbExist(ara)) {
            return false;
        }
        return true;
    }

    // keto r5 / r6
    private boolean isTauPathAllowed_99(int acc, int araC) {
        // R4.eq.acc     >>> X=R3:=acc1
        //  H            >>>R7=R6-R5:=acc3
        // xh.eq.acc2-ar -> ar.eq.araC

        int accNb = di[acc][2]; // R3
        int t = getBond(fMol, acc, accNb, false).getType();
        if (t != 2) {
            return false;
        }
        int ara2 = di[accNb][2];
        if (ara2 == -1) {
            return false;
        }
        t = getBond(fMol, ara2, accNb, false).getType();
        // j2 marks a jumper carbon at ara2 in place of a single bond; only r-1 and r4 use it.
        boolean j2 = false;
        if (t != 1) {
            if (!isJumperCarbon(ara2)) {
                return false;
            }
            j2 = true;
        }
        int ara1 = di[ara2][2];
        if (ara1 == -1) {
            return false;
        }
        t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        int ara = getAraNb(ara2, ara1);
        if (ara == -1) {
            return false;
        }
        if (!isDonorNbExist(ara)) {
        }


        // r1
        if (isRingKetoType1(acc, accNb, ara, ara2)) {
            return true;
        }
        // r2
        if (isRingKetoType2(acc, accNb, ara, ara2)) {
            return true;
        }
        // r3
        if (isRingKetoType3(acc, accNb, ara, ara2)) {
            return true;
        }

        // r-1
        if (isRingKetoType_1(ara1, araC, j2)) {
            return true;
        }

        // r4
        if (isRingKetoType4(ara1, araC, j2, ara2)) {
            return true;
        }

        return false;
    }

    // r-1 and r1...r5: ring keto
    private boolean isRingKetoType_1(int ara1, int araC, boolean j2) {
        // Reads oMol: the ara1-araC bond must be double there, and it counts only with a jumper at
        // ara2.
        if (getBond(oMol, ara1, araC, false).getType() == 2) {
            if (j2) {
                return true;
            }
        }
        return false;
    }

    // r4
    private boolean isRingKetoType4(int ara1, int araC, boolean j2, int ara2) {
        int t;
        if (j2) {
            // Only with a jumper: the neighbour of ara1 other than ara2 and araC must be isArA and
            // forcedA.
            t = getNb(ara1, ara2, araC);
            if (isArA(t) && forcedA[t]) {
                return true;
            }
        }
        return false;
    }

    // r5
    private boolean isRingKetoType5(int xh, int ara1, int araC, int ara2, int ara3) {
        // forced path (prev.path)+3jumps to 
        boolean j2 = isJumperCarbon(ara3);
        boolean c1 = false, c2 = false, c3 = false, c4 = false;
        // When ara3 is no jumper carbon, the method returns true without any check.
        if (j2) {
            int t = getNb(ara2, ara1, ara3);
            if (t == -1) {
                return false;
            }
            if (isArA(t) && !forcedA[t]) {
                return false;
            }
            if (!forcedA[ara1]) {
                return false;
            }
            if (!forcedA[ara2]) {
                return false;
            }
            t = getNb(ara3, ara2, xh);
            if (t == -1) {
                return false;
            }
            if (!forcedA[t]) {
                return false;
            }
        }
        return true;
    }

    // r1
    private boolean isRingKetoType1(int acc, int accNb, int ara, int ara2) {
        int t = -1;
        // The double-bond partner X must differ from ara, and zz must be forcedA and single-bonded
        // to actAcc. A missing bond leaves t at -1, which fails.
        if (isForcedAliAccNbExist(ara, ara2)) {
            if (isDBondedExactly(actForcedA)) {
                int X = actAtomIndx;
                if (X != -1 && X != ara) {
                    int zz = getNb(accNb, ara2, acc);
                    if (zz != -1) {
                        if (!forcedA[zz]) {
                            return false;
                        }
                        MolBond b = getBond(fMol, zz, actAcc, false);
                        if (b != null) {
                            t = b.getType();
                        }
                        if (t == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // r2
    private boolean isRingKetoType2(int acc, int accNb, int ara, int ara2) {
        int t = -1;
        // actAcc is set by isForcedKetoAraNbExist; vv must be isArA and joined to it by a type 4
        // bond.
        if (isForcedKetoAraNbExist(ara)) {
            int vv = getNb(accNb, ara2, acc);
            if (isArA(vv)) {
                int X = actAcc;
                MolBond b = getBond(fMol, vv, X, false);
                if (b != null) {
                    t = b.getType();
                }
                if (t == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    // r3
    private boolean isRingKetoType3(int acc, int accNb, int ara, int ara2) {
        int t = -1;
        // A vv that is not isArA must be double-bonded to actAcc, and the donor test is tried in
        // both directions.
        if (isForcedKetoAliNbExist(ara)) {
            int vv = getNb(accNb, ara2, acc);
            if (vv != -1) {
                if (!isArA(vv)) {
                    int X = actAcc;
                    MolBond b = getBond(fMol, vv, X, false);
                    if (b != null) {
                        t = b.getType();
                    }
                    if (t == 2) {
                        if (isDonDonOrDonForcedAExist(vv, X)) {
                            return true;
                        }
                        if (isDonDonOrDonForcedAExist(X, vv)) {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    // forced r2
    private boolean isForcedKetoAraNbExist(int ara) {
        // Only the atom from getAliNb(ara, -1) is tried, and actAcc is written only on success.
        int t = getAliNb(ara, -1);
        int xx;
        if (t != -1 && isDBondedExactly(t) && forcedA[actAtomIndx]) {
            xx = getNb(t, actAtomIndx, ara);
            if (isArA(xx)) {
                actAcc = xx;
                return true;
            }
        }
        return false;
    }

    // forced r3
    private boolean isForcedKetoAliNbExist(int ara) {
        // Like the r2 helper, but xx must exist and must not be isArA.
        int t = getAliNb(ara, -1);
        int xx = -1;
        if (t != -1 && isDBondedExactly(t) && forcedA[actAtomIndx]) {
            xx = getNb(t, actAtomIndx, ara);
            if (xx != -1 && !isArA(xx)) {
                actAcc = xx;
                return true;
            }
        }
        return false;
    }

    // 5.3.5
    private boolean isTauPathAllowed100(int aliDon, int DON, int araC) {
        // H
        //|
        //b1=(>N<)
        //..    \
        //.      Xi=b2
        //.........Xi2...=ara2...ara1=araC

        int donNb = di[aliDon][2];
        if (isArA(donNb)) {
            return false;
        }
        if (di[donNb][2] != araC) {
            return false;
        }
        if (protonC[donNb] != 6) {
            if (forcedA[donNb]) {
                return true;
            }
        }
        if (isAlphaHeteroAccExist(araC)) {
            if (forcedA[actAraAcc]) {
                return true;
            }
        }
        // The -1 check keeps protonC from being indexed with -1, which would throw.
        if (DON != -1) { // normally it should be tested!
            if (protonC[DON] != 6) {
                return true;
            }
        }
        int y = getBetaDon(araC);
        if (y != -1) {
            return true;
        }
        return false;
    }

    // r4    
    private boolean isTauPathAllowed_44(int aliC, int don) {
        //
        //                           R=aliC
        //             R1H -   - - -/
        //                          / db
        //H-+N-----+C---C---C---P=?
        //    ...   R2  R3  R4
        //      .
        //  .........R5 -ar - R6 - ar.eq.araC 
        //check D: -R
        //check E: donor-ar

        if (isArA(don)) {
            return false;
        }
        //Xi=O--R
        if (isArA(aliC)) {
            return false;
        }

        // All three steps from don must be isArA, and ara1 must be forcedA or a donor.
        int ara3 = di[don][2]; // R4
        int ara2 = di[ara3][2]; // R3
        int ara1 = di[ara2][2];
        if (!isArA(ara1)) {
            return false;
        }

        if (!isArA(ara2)) {
            return false; // F= exclude ^
        }

        if (!isArA(ara3)) {
            return false; // F= exclude ^
        }
        if (!forcedA[ara1] && !isDonor(ara1)) {
            return false;
        }

        if (ara1 == -1) {
            return false;
        }

        //Xi=O-R
        if (getBond(fMol, ara1, aliC, false).getType() != 1) {
            return false;
        }

        if (!isDBondedExactly(aliC)) {
            return false;
        }
        int R = actAtomIndx; // R1
        if (!forcedA[R]) {
            return false;
        }

        return true;
    }

	/**
	 * The path follows di[i][2] from XH through ara3, ara2 and ara1 back to araC. di[XH][1] must
	 * be 4, and the bonds ara1-araC and ara1-ara2 must be aromatic in fMol.
	 */
	private boolean isTauPathAllowed44(int XH, int araC) {
		if (di[XH][1] != 4) {
			return false;
		}
		if (!isArA(araC)) {
			return false;
		}
		int ara3 = di[XH][2];
		if (!isArA(ara3)) {
			return false;
		}
		int ara2 = di[ara3][2];
		if (!isArA(ara2)) {
			return false;
		}
		int ara1 = di[ara2][2];
		if (!isArA(ara1)) {
			return false;
		}
		if (araC != di[ara1][2]) {
			return false;
		}
		if (getBond(fMol, ara1, araC, false).getType() != 4) {
			return false;
		}
		if (getBond(fMol, ara1, ara2, false).getType() != 4) {
			return false;
		}
		// Y stays -1 unless araC passes isDBondedExactly. So the Y == ara1 test further down fails
		// whenever araC had no exact double bond.
		int Y = -1;
		int YY = -1;
		int t = -1;
		if (isDBondedExactly(araC)) {
			// Y is read from actAtomIndx directly after isDBondedExactly. Keep nothing that may
			// change actAtomIndx between the two.
			Y = actAtomIndx;
			if (isArA(Y)) {
				if (Y == ara1) {
					if (isDBondedExactly(ara2) && actAtomIndx == ara3) {
						return true;
					}
				} else {
					if (isDBondedExactly(ara3)) {
						YY = actAtomIndx;
						MolBond b = getBond(fMol, Y, YY, false);
						t = -1;
						if (b != null) {
							t = b.getType();
						}
						if (t == 4) {
							return true;
						}
					}
				}
			} else {
				if (forcedA[Y] == false) {
					return false;
				}
			}
		}
		if (isJumperCarbon(ara3)) {
		}
		if (isRingKetoType5(XH, ara1, araC, ara2, ara3)) {
			return true;
		}
		// Reset here so that the check below sees only what the isAraDBondFixed calls on this path
		// set.
		criticPathAtom = false;
		t = getNb(ara1, araC, ara2);
		int alpha1 = t;
		if (isAraDBondFixed(t, ara2, ara3) == false) {
			return false;
		}
		t = getNb(ara3, XH, ara2);
		if (isDonor(ara2) == false) {
			if (isAraDBondFixed(t, ara2, ara3) == false) {
				return false;
			}
			// criticPathAtom is true if either of the two isAraDBondFixed calls above hit an
			// inert, keto or single-bonded ArA atom.
			if (forcedA[ara2] && criticPathAtom == true) {
				return true;
			}
			// alpha1 == -1 means getNb found no further neighbour of ara1.
			if (forcedA[ara2] && forcedA[XH] && alpha1 == -1) {
				return true;
			}
			if (isForcedAccNbExist(ara2, ara1, ara3)) {
				return true;
			}
		} else {
			if (isJumperCarbon(ara2) == false) {
				return true;
			}
			if (isAcceptor(XH)) {
				if (Y == ara1) {
					return true;
				}
				return false;
			}
		}
		if (t != -1) {
			int tt = getNb(t, ara3);
			if (isAraDBondFixed(tt, ara2, ara3) == false) {
				return false;
			}
		}
		if (isAraDBondFixed(ara2, ara2, ara3) == false) {
			return false;
		}
		// This is only tested when ara1 has an alpha neighbour. Cross-aromatic ara1 and ara2 with
		// a non-cross araC that share a common neighbour reject the path.
		if (isDonor(XH) && alpha1 != -1) {
			int alpha1_d = getNb(ara3, ara2, XH);
			if (alpha1_d != -1) {
				if (isCommonNbExist(alpha1, alpha1_d)) {
					if (isCrossAra(ara1, fMol) && isCrossAra(ara2, fMol)
							&& !isCrossAra(araC, fMol)) {
						return false;
					}
				}
			}
		}
		t = alpha1;
		if (t != -1) {
			if (isArA(t)) {
			}
			else {
				// non-aromatic alpha neighbour double bonded to ara1
				if (getBond(fMol, ara1, t, false).getType() == 2) {
					if (isBetaAliDonOnAlphaAraExist(araC, ara1) == false) {
						return false;
					}
				}
			}
		}
		if (isAcceptor(XH)) {
			if (isArA(XH)) {
				if (forcedA[XH] == false && isAcceptor(araC) && !forcedA[araC]) {
					return false;
				}
			} else {
				if (getBond(fMol, ara3, XH, false).getType() == 2) {
					if (isDonor(ara2)) {
						return true;
					}
					if (isCrossAra(ara1, fMol) && isCrossAra(ara2, fMol)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Non-ArA atoms always pass. For inert or keto ArA atoms, the b1-b2 bond in oMol must be
	 * double, or b1 must have two forced acceptor neighbours. For single-bonded ArA atoms, b1-b2
	 * must be double. The three ArA branches set criticPathAtom to true and never clear it.
	 */
	private boolean isAraDBondFixed(int ai, int b1, int b2) {
		int ref1;
		if (isArA(ai) == false) {
			return true;
		}
		if (isInertAra(ai)) {
			criticPathAtom = true;
			if (getBond(oMol, b1, b2, false).getType() == 2) {
				return true;
			}
			ref1 = di[b1][2];
			if (isTwoForcedAccNbExist(b1, ref1)) {
				return true;
			}
			return false;
		}
		if (isAraKeto(ai)) {
			criticPathAtom = true;
			if (getBond(oMol, b1, b2, false).getType() == 2) {
				return true;
			}
			ref1 = di[b1][2];
			if (isTwoForcedAccNbExist(b1, ref1)) {
				return true;
			}
			return false;
		}
		if (isSingleBondedAra(ai)) {
			criticPathAtom = true;
			if (getBond(oMol, b1, b2, false).getType() != 2) {
				return false;
			}
		}
		return true;
	}

	private boolean isSingleBondedAra(int ai) {
		int t = protonC[ai];
		if (t == 16) {
			return true;
		}
		if (t == 8) {
			return true;
		}
		if (t == 34) {
			return true;
		}
		if (t == 52) {
			return true;
		}
		return false;
	}

	private boolean isInertAra(int ara) {
		// A delocAble value of -1 marks an atom as inert. Any other value, including 0, does not.
		if (delocAble[ara] == -1) {
			return true;
		}
		return false;
	}

	private boolean isTauPathAllowed45(int XH, int araC) {
		int ara1 = di[XH][2];
		if (araC != di[ara1][2]) {
			return false;
		}
		int t = getNb(ara1, araC, -1);
		// Both the neighbour t of ara1 and t's own next neighbour tt must keep the double bond
		// position fixed.
		if (isAraDBondFixed(t, ara1, araC) == false) {
			return false;
		}
		int tt = getNb(t, ara1, -1);
		if (isAraDBondFixed(tt, ara1, araC) == false) {
			return false;
		}

		if (isDBondedExactly(araC)) {
			int Y = actAtomIndx;
			if (isArA(Y) == false) {
				if (isDonorNbExist(Y)) {
					if (isForcedAccNbExist(ara1, araC)) {
						return true;
					}
				} else {
					if (forcedA[Y] == false) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean isTauPathAllowed_45(int araX, int XH) {
		int ara1 = di[XH][2];
		// -1 ends the di chain, and the path then needs at least one more atom.
		if (ara1 == -1) {
			return false;
		}
		if (isArA(XH)) {
			if (getBond(fMol, ara1, XH, false).getType() != 4) {
				return false;
			}
		} else {
			if (getBond(fMol, ara1, XH, false).getType() != 1) {
				return false;
			}
		}
		if (araX != di[ara1][2]) {
			return false;
		}
		return true;
	}

	private boolean isTauPathAllowed(int XH, int araC) {
		int donNb = di[XH][2];
		// The path is refused when XH's neighbour and araC's getR result share a common atom.
		int araCNb = getR(araC);
		if (araCNb != -1) {
			if (getCommon(donNb, araCNb) != -1) {
				return false;
			}
		}
		return true;
	}

	private boolean isTauPathAllowed50(int AliAcc, int araC) {
		// This method relies on actAtomIndx having been set by the caller before entry. It reads
		// no state of its own for this.
		int AliAcc_nb = actAtomIndx;
		int AliAcc_nnb = getAraOnDist(AliAcc_nb, 2);
		if (AliAcc_nnb != -1) {
			if (isAcceptor(AliAcc_nnb)) {
				return true;
			}
			if (protonC[araC] == 6) {
				if (isDonHDonExist(AliAcc_nb, AliAcc_nnb)) {
					return true;
				}
			} else {
				if (isDonDonExist(AliAcc_nb, AliAcc_nnb)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isTauPathAllowed_51(int aliAcc, int araC) {
		return isTauPathAllowed44(aliAcc, araC);
	}

	private boolean isTauPathAllowed51(int aliAcc, int araC) {
		if (forcedA[aliAcc] == false) {
			return false;
		}
		// anyAra is likewise taken from actAtomIndx, as left by the caller.
		int anyAra = actAtomIndx;
		if (isArA(anyAra) == false) {
			return false;
		}
		int ara1 = di[anyAra][2];
		int ara2 = di[ara1][2];
		// An aromatic ara1-ara2 bond is accepted. A single bond is accepted only if ara1 is a
		// jumper carbon. Any other type rejects the path.
		int t = getBond(fMol, ara1, ara2, false).getType();
		if (t == 4) {
		} else if (t == 1) {
			if (isJumperCarbon(ara1) == false) {
				return false;
			}
		} else {
			return false;
		}
		if (getBond(fMol, ara2, araC, false).getType() != 4) {
			return false;
		}
		if (getBond(fMol, anyAra, ara1, false).getType() != 4) {
			return false;
		}
		if (di[ara2][2] != araC) {
			return false;
		}
		if (isArA(ara1) == false) {
			return false;
		}
		if (isArA(ara2) == false) {
			return false;
		}
		return true;
	}

	private boolean isTauPathAllowed_52(int araAcc, int aliDon) {
		if (di[aliDon][1] != 4) {
			return false;
		}
		int Y = aliDon;
		int any3 = di[Y][2];
		int any2 = di[any3][2];
		int Ara1 = di[any2][2];
		int t = getBond(fMol, any2, any3, false).getType();
		boolean type_2 = false;
		// The any2-any3 bond may be single or double. Double (type_2) loosens the later donor and
		// forced-acceptor rules.
		if (t == 1) {
		} else if (t == 2) {
			type_2 = true;
		} else {
			return false;
		}
		if (getBond(fMol, araAcc, Ara1, false).getType() != 4) {
			return false;
		}
		if (getBond(fMol, Ara1, any2, false).getType() != 1) {
			return false;
		}
		if (isDonor(Y) == false) {
			return false;
		}
		if (isDonor(any3) == false) {
			if (type_2 == false) {
				return false;
			}
		}
		if (isArA(Ara1) == false) {
			return false;
		}
		if (isArA(Y) || isArA(any3)) {
			return false;
		}
		if (isForcedAccNbExist(any2, any3) == false) {
			if (type_2 == false) {
				return false;
			}
			if (isDonorNbExist(any2) == false) {
				return false;
			}
			// actDon is read right after isDonorNbExist(any2). Keep this order.
			if (protonC[actDon] == 6) {
				return false;
			}
		}
		if (isDBondedExactly(Ara1)) {
			if (actAtomIndx == araAcc) {
				return true;
			}
			// When Ara1's double bond partner is not araAcc, the path is refused if an inert atom
			// sits next to either end.
			t = getAraNb(araAcc, Ara1);
			int tt = getAraNb(t, araAcc);
			if (isInertAra(tt)) {
				return false;
			}
			t = getAraNb(actAtomIndx, Ara1);
			if (isInertAra(t)) {
				return false;
			}
		}
		return true;
	}

	private boolean isTauPathAllowed52(int araAcc, int aliDon) {
		if (di[aliDon][1] != 4) {
			return false;
		}
		int Y = aliDon;
		int any3 = di[Y][2];
		int any2 = di[any3][2];
		int Ara1 = di[any2][2];
		// This variant checks explicit double and single bonds in oMol, whereas
		// isTauPathAllowed_52 checks the aromatic form in fMol.
		int t = getBond(oMol, any2, any3, false).getType();
		if (t != 2) {
			return false;
		}
		if (getBond(oMol, araAcc, Ara1, false).getType() != 2) {
			return false;
		}
		if (getBond(oMol, Ara1, any2, false).getType() != 1) {
			return false;
		}
		if (isDonor(Y) == false) {
			return false;
		}
		if (isArA(Ara1) == false) {
			return false;
		}
		if (isArA(Y) || isArA(any3)) {
			return false;
		}
		return true;
	}

	private boolean isTauPathAllowed_53(int araAcc, int araC, int d) {
		if (d != 1) {
			return false;
		}
		if (araC == -1) {
			return false;
		}
		int Ara1;
		// If di[araC][1] is 0, the anchor Ara1 is taken from araAcc's chain instead of araC's.
		if (di[araC][1] == 0) {
			Ara1 = di[araAcc][2];
		} else {
			Ara1 = di[araC][2];
		}
		if (protonC[araC] != 6) {
			return false;
		}
		if (forcedA[araAcc] == false) {
			return false;
		}
		int z = getAraNb(araAcc, Ara1);
		if (z == -1) {
			return false;
		}
		if (isJumperCarbon(z) == false) {
			return false;
		}
		int zz = getAraNb(Ara1, araAcc);
		if (zz == -1) {
			return false;
		}
		if (isCommonNbExist(z, zz)) {
			return true;
		}
		return false;
	}

	private boolean isTauPathAllowed53(int araAcc, int araC, int d) {
		if (d != 2) {
			return false;
		}
		int Ara1;
		if (di[araC][1] == 0) {
			Ara1 = di[araAcc][2];
		} else {
			Ara1 = di[araC][2];
		}
		if (protonC[araC] != 6) {
			return false;
		}
		int t = getBond(oMol, araAcc, Ara1, false).getType();
		int tt = getBond(oMol, araC, Ara1, false).getType();
		// Allowed bond pairs are (double, single), (single, double), or single plus a
		// jumper-carbon five-membered loop or a cross-aromatic Ara1. Other types of t skip this
		// check.
		if (t == 2) {
			if (tt != 1) {
				return false;
			}
		} else if (t == 1) {
			if (tt == 2) {
			} else
			{
				if (isJumperCarbon(Ara1) && isFiveMemAraLoopExist(araAcc, Ara1)) {
					return true;
				}
				if (isCrossAra(Ara1, fMol) == false) {
					return false;
				}
			}
		}
		if (forcedA[araAcc]) {
			return true;
		}
		if (isDonor(araC)) {
			return true;
		}
		if (isDBondedExactly(araC)) {
			if (isDonorNbExist(actAtomIndx) == false) {
				return false;
			}
		}
		return true;
	}

	private boolean isTauPathAllowed54(int araAcc, int aliDon) {
		if (di[aliDon][1] != 4) {
			return false;
		}
		int Y = aliDon;
		int Ara3 = di[Y][2];
		int Ara2 = di[Ara3][2];
		int Ara1 = di[Ara2][2];
		if (getBond(fMol, Ara2, Ara3, false).getType() != 4) {
			return false;
		}
		if (getBond(fMol, araAcc, Ara1, false).getType() != 4) {
			return false;
		}
		if (getBond(fMol, Ara1, Ara2, false).getType() != 4) {
			return false;
		}
		if (isDonor(Y) == false) {
			return false;
		}
		// both inner atoms are ring fusion atoms
		if (is3AraBonded(Ara1) && is3AraBonded(Ara2)) {
			return false;
		}
		return true;
	}

	private boolean is3AraBonded(int parent) {
		int c = 0;
		// The row length of cHtab gives the neighbour count of parent. Indices at or beyond the
		// atom count are not counted.
		int L = cHtab[parent].length;
		int ai;
		int ac = oMol.getAtomCount();
		for (int i = 0; i < L; i++) {
			ai = cHtab[parent][i];
			// skip neighbour indices beyond the real atoms
			if (ai < ac)
			{
				if (isArA(ai) && getBond(fMol, ai, parent, false).getType() == 4) {
					c++;
				}
			}
		}
		// The count must be exactly 3. An atom with 4 aromatic ArA neighbours does not count.
		if (c == 3) {
			return true;
		}
		return false;
	}

	private boolean isTauPathAllowed55(int AliAcc, int araC) {
		int any = actAtomIndx;
		if (isArA(any)) {
			return false;
		}
		int ara1 = di[any][2];
		if (isArA(ara1) == false) {
			return false;
		}
		int ara = di[ara1][2];
		if (di[ara][2] != araC) {
			return false;
		}
		if (getBond(fMol, ara, ara1, false).getType() != 4) {
			return false;
		}
		if (getBond(fMol, ara, araC, false).getType() != 4) {
			return false;
		}
		if (isInvertableAcc(any)) {
			if (isHDonDonExist(AliAcc, any)) {
				return true;
			}
			// actAcc and actDon are read right after isHDonAccExist. Keep this order.
			if (isHDonAccExist(AliAcc, any) && isDonDonExist(actAcc, actDon))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isTauPathAllowed56(int acc, int D) {
		int X = acc;
		if (isArA(acc) && isArA(D)) {
			return false;
		}
		if (isDBondedExactly(X) == false) {
			return false;
		}
		int A2 = actAtomIndx;
		if (A2 != -1) {
			if (isDonorNbExist(A2)) {
				return true;
			}
			int A1 = di[D][2];
			if (isDBondedExactly(A1)) {
				int Y = actAtomIndx;
				if (isDonorNbExist(Y)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	private boolean isTauPathAllowed58(int acc, int D) {
		int Z = -1;
		if (acc == -1) {
			return false;
		}
		int X = acc;
		if (isArA(acc) || isArA(D)) {
		} else {
			return false;
		}
		if (protonC[acc] == 6 || protonC[D] == 6) {
			return false;
		}
		if (getBond(oMol, X, D, false).getType() != 1) {
			return false;
		}
		int A1 = getAraChildOfParent(D);
		if (A1 == -1) {
			return false;
		}
		if (getBond(oMol, D, A1, false).getType() != 1) {
			return false;
		}
		int Y = getAraChildOfParent(X, D);
		Z = getAraChildOfParent(Y);
		// If A1 is not adjacent to Z, the other child of Y next to Z is taken instead. It may be
		// -1, which the next check rejects.
		if (isNbAtoms(oMol, A1, Z) == false) {
			Z = getAraChildOfParent(Y, Z);
		}
		if (Z == -1) {
			return false;
		}
		if (getBond(fMol, Y, Z, false).getType() != 4) {
			return false;
		}
		return true;
	}

	private boolean isTauPathAllowed57(int acc, int Y) {
		int A1;
		int X = acc;
		if (isDBondedExactly(X) == false) {
			return false;
		}
		int A2 = actAtomIndx;
		if (A2 != -1) {
			if (isDonorNbExist(A2)) {
				return true;
			}
			if (forcedA[Y]) {
				if (di[Y][2] == A2) {
					if (getBond(fMol, A2, Y, false).getType() == 1) {
						return true;
					}
				}
			}
			A1 = di[Y][2];
			if (isDonorNbExist(Y) == false) {
				return false;
			}
			if (isDonorNbExist(A1) == false) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean isTauPathAllowed59(int araAcc, int don, int d) {
		if (d != 4) {
			return false;
		}
		if (protonC[don] == 6 || protonC[araAcc] == 6) {
			return false;
		}
		if (isArA(don)) {
			return false;
		}
		int any1 = di[don][2];
		if (isArA(any1)) {
			return false;
		}
		if (isDBonded(any1) == false) {
			return false;
		}
		int any2 = di[any1][2];
		// any2 must be the same atom that isDBonded(any1) left in actAtomIndx.
		if (any2 != actAtomIndx) {
			return false;
		}
		if (isArA(any2)) {
			return false;
		}
		int ara1 = di[any2][2];
		if (isArA(ara1) == false) {
			return false;
		}
		if (isDBondedExactly(ara1)) {
			if (actAtomIndx == araAcc) {
				return true;
			}
			int t = getAraNb(araAcc, ara1);
			int tt = getAraNb(t, araAcc);
			if (isInertAra(tt)) {
				return false;
			}
			t = getAraNb(actAtomIndx, ara1);
			if (isInertAra(t)) {
				return false;
			}
			return true;
		}
		return true;
	}

	private boolean isTauPathAllowed5(int XH, int araC) {
		int donNb = di[XH][2];
		if (isDBonded(donNb)) {
			int p = di[actAtomIndx][2];
			// p is the next atom after donNb's double-bond partner. It must have di[p][1] == 1 and
			// be double bonded to araC.
			if (di[p][1] == 1) {
				if (isDBonded(p) && actAtomIndx == araC) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private boolean isTaupathAllowed1(int aliAccH, int x) {
		int any = di[x][2];
		if (isAcceptor(aliAccH) == false) {
			return false;
		}
		if (isHExist(aliAccH) == false) {
			return false;
		}
		if (isArA(aliAccH)) {
			return false;
		}
		// Ring atoms are excluded, and the ketenAllowed flag turns this path off entirely.
		if (rings.isInRing()[aliAccH]) {
			return false;
		}
		if (ketenAllowed == false) {
			return false;
		}
		if (getBond(fMol, any, aliAccH, false).getType() != 1) {
			return false;
		}
		if (getBond(fMol, any, x, false).getType() != 2) {
			return false;
		}
		return true;
	}

	/**
	 * This mirrors isTaupathAllowed1 with the argument roles swapped: the H-bearing acceptor is
	 * the second argument.
	 */
	private boolean isTaupathAllowed_1(int aliAcc, int ach) {
		int x = aliAcc;
		int any = di[ach][2];
		if (isAcceptor(ach) == false) {
			return false;
		}
		if (isHExist(ach) == false) {
			return false;
		}
		if (isArA(ach)) {
			return false;
		}
		if (rings.isInRing()[ach]) {
			return false;
		}
		if (ketenAllowed == false) {
			return false;
		}
		if (getBond(fMol, any, ach, false).getType() != 1) {
			return false;
		}
		if (getBond(fMol, any, x, false).getType() != 2) {
			return false;
		}
		return true;
	}

	private boolean isTauPathAllowed2(int araXH, int araC) {
		int XH_nb = di[araXH][2];
		int XH_nnb = getR(XH_nb);
		if (XH_nnb != -1) {
			int t = di[XH_nnb][2];
			if (di[t][1] == 1) {
				return false;
			}
		}
		return true;
	}

	private boolean isTauPathAllowed20(int AliAcc, int araC) {
		if (isArA(araC) == false) {
			return true;
		}
		int araC_nb = getR(araC);
		if (araC_nb != -1) {
			int t = di[araC_nb][2];
			if (di[t][1] == 2) {
				int tt = di[t][2];
				if (di[tt][1] == 1) {
					if (getBond(fMol, AliAcc, tt, false).getType() == 1) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean isTauPathAllowed21(int araXH, int araC) {
		int ara1 = di[araXH][2];
		int DON = di[ara1][2];
		// The ara1-DON and ara2-DON bonds must both be single, with DON a non-aromatic donor
		// between two ArA atoms.
		if (getBond(fMol, ara1, DON, false).getType() != 1) {
			return false;
		}
		if (isArA(ara1) == false) {
			return false;
		}
		if (isArA(DON)) {
			return false;
		}
		if (isDonor(DON) == false) {
			return false;
		}
		int ara2 = di[DON][2];
		if (isArA(ara2) == false) {
			return false;
		}
		if (getBond(fMol, ara2, DON, false).getType() != 1) {
			return false;
		}
		if (di[ara2][1] != 1) {
			return false;
		}
		if (di[ara2][2] != araC) {
			return false;
		}
		if (isDBondedExactly(ara1) && isArA(actAtomIndx)) {
			return true;
		}
		if (isJumperCarbon(ara1)) {
			return true;
		}
		return false;
	}

	private boolean isTauPathAllowed_21(int araXH, int araC) {
		int ara1 = di[araXH][2];
		if (isDBondedExactly(ara1) == false) {
			return false;
		}
		int any1 = actAtomIndx;
		int any2 = di[any1][2];
		if (any2 == -1) {
			return false;
		}
		if (isArA(any1)) {
			return false;
		}
		if (isArA(any2)) {
			return false;
		}
		if (getBond(fMol, any2, araC, false).getType() != 1) {
			return false;
		}
		if (isDBondedExactly(any2) == false) {
			return false;
		}
		if (isBetaAliDonOnAlphaAraExist(araC)) {
			return true;
		}
		return false;
	}

	private boolean isTauPathAllowed22(int araXH, int araC) {
		int ara1 = di[araXH][2];
		if (isArA(ara1) == false) {
			return false;
		}
		int any1 = di[ara1][2];
		int any2 = di[any1][2];
		if (any2 == -1) {
			return false;
		}
		if (isArA(any1) == false) {
			return false;
		}
		if (isArA(any2) == false) {
			return false;
		}
		if (getBond(fMol, any2, any1, false).getType() != 1) {
			return false;
		}
		return true;
	}

	/**
	 * This is the same as isTauPathAllowed22, except that the any1-any2 bond must be aromatic (4)
	 * rather than single.
	 */
	private boolean isTauPathAllowed_22(int araXH, int araC) {
		int ara1 = di[araXH][2];
		if (isArA(ara1) == false) {
			return false;
		}
		int any1 = di[ara1][2];
		int any2 = di[any1][2];
		if (any2 == -1) {
			return false;
		}
		if (isArA(any1) == false) {
			return false;
		}
		if (isArA(any2) == false) {
			return false;
		}
		if (getBond(fMol, any2, any1, false).getType() != 4) {
			return false;
		}
		return true;
	}

    /**
     * Checks if tautomerization path can be allowed by a path template number 25.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed25(int aliAcc, int aliDon) {
        // An aromatic donor always passes. Otherwise both ends need an aromatic neighbor, and the
        // acceptor's aromatic neighbor must itself be an acceptor.
        if (isArA(aliDon)) {
            return true;
        }
        int t = getAra(aliDon);
        if (t != -1) {
            //donor was not aromatic but has an aromatic neighbor
            int tt = getAra(aliAcc);
            if (tt != -1 && isAcceptor(tt)) {
                //acceptor but has an aromatic neighbor
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 30.
     *
     * @param AliAcc Index of the acceptor.
     * @param AliC Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed30(int AliAcc, int AliC) {
        if (isArA(AliC)) {
            return true;
        }
        //alic not aromatic
        int AliC_nb = getAra(AliC); //any aromatic neighbor
        if (AliC_nb == -1) {
            return true;
        }
        // Rejects only one shape: the donor's aromatic neighbor has a parent at order 2, whose
        // parent is at order 1 and is single bonded to the acceptor. Every other case passes.
        int t = di[AliC_nb][2]; //atomX= 1st internal node
        if (di[t][1] != 2) {
            return true;
        }
        int tt = di[t][2]; //atomY 2nd internal node
        if (di[tt][1] != 1) {
            return true;
        }
        //single bond between acceptor and atom Y
        int b = getBond(fMol, AliAcc, tt, false).getType();
        if (b == 1) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 40.
     *
     * @param aliAcc Index of the acceptor.
     * @param araC Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed40(int aliAcc, int araC) {
        // Uses whatever atom the last neighbor check left in actAtomIndx. If that atom comes later
        // in search order than the acceptor, the acceptor's parent is used instead.
        int aliAcc_nb = actAtomIndx;
        if (di[aliAcc_nb][1] > di[aliAcc][1]) {
            aliAcc_nb = di[aliAcc][2]; //ACTIVEATOM to upper node
        }
        if (isArA(aliAcc_nb)) {
            return false;
        }
        int t = di[aliAcc_nb][2]; // next-next atom
        // When the atom two steps from the acceptor is the donor, the donor needs a donor two
        // bonds away across an aromatic bond.
        if (t == araC) {
            int y = getBetaDon(araC);
            if (y != -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 60.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_60(int aliC, int aliAcc) {
        if (!forcedA[aliAcc]) {
            return false;
        }
        int Y = di[aliAcc][2];
        if (!isDBonded(aliAcc)) {
            return false;
        }
        if (Y != actAtomIndx) {
            return false;
        }
        if (isArA(Y) && isArA(aliC) && isDBondedExactly(aliC) && isDBondedExactly(Y)) {
            return false;
        } //xxCC(OH)=CCCC=C1C=C(OH)CC1
        // This call sets actAtomIndx again, so X on the next lines is aliC's double-bond partner.
        // Y was taken from the earlier isDBonded(aliAcc) call, before the checks on the line above
        // could overwrite it.
        if (!isDBonded(aliC)) {
            return false;
        }

        int X = actAtomIndx;
        if (!isForcedAccNbExist(X, aliC)) {
            if (!isArA(aliC)) {
                // When X has no forced-acceptor neighbor, another aromatic neighbor of aliC
                // (neither X nor Y) is tried. If there is none, getAraNb returns -1 and the path
                // is still allowed.
                return false;
            }
            X = getAraNb(aliC, X, Y);
            if (X != -1 && !isForcedAccNbExist(X, aliC)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets an aromatic (not X, not Y) neighbor for any.
     *
     * @param any Index of the origin atom.
     * @param X Index of the denied neighbor.
     * @param Y Index of the denied neighbor.
     * @return Index of the aromatic neighbor, -1 if there is no one.
     */
    private int getAraNb(int any, int X, int Y) {
        // The bound here is oMol's atom count, not atomCount.
        int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[any].length; i++) {
            int nb = cHtab[any][i];
            if (nb < ac) {
                if (isArA(nb) && nb != X && nb != Y) {
                    return nb;
                }
            }
        }
        return -1;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 60.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed60(int aliAcc, int aliDon) {
        int any2 = aliDon;
        int any1 = di[any2][2];
        if (!isDonor(any2)) {
            return false;
        }
        if (!isDonor(any1)) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        // X is the acceptor's double-bond partner and may not be the donor's parent. A non-carbon
        // X must be an acceptor with a non-carbon donor. A carbon X needs both the donor and its
        // parent to be non-carbon.
        int X = actAtomIndx;
        if (X == any1) {
            return false;
        }
        if (protonC[X] != 6) {
            if (!isAcceptor(X)) {
                return false;
            }
            if (protonC[any2] == 6) {
                return false;
            }
        } else {
            if (protonC[any1] == 6) {
                return false;
            }
            if (protonC[any2] == 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 63.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_63(int aliC, int aliAcc) {
        int any = di[aliAcc][2];
        if (!isDonDonExist(aliC, -1)) {
            return false;
        }
        if (!isDBondedExactly(aliC)) {
            return false;
        }
        int X = actAtomIndx;
        // X is aliC's only double-bond partner. The acceptor's parent must be single bonded to
        // aliC and double bonded to the acceptor.
        if (!forcedA[X]) {
            return false;
        }
        if (getBond(fMol, any, aliC, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, any, aliAcc, false).getType() != 2) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 61.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed61(int aliAcc, int aliDon) {
        int any = aliDon;
        int X = di[any][2];
        if (!isDonor(any)) {
            return false;
        }
        if (protonC[any] == 6) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        if (X != actAtomIndx) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 61.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_61(int aliC, int aliAcc) {
        if (!forcedA[aliAcc]) {
            return false;
        }
        if (protonC[aliAcc] == 6) {
            return false;
        }
        int X = di[aliAcc][2];
        if (X == -1) {
            return false;
        }
        if (getBond(fMol, X, aliAcc, false).getType() != 1) {
            return false;
        }
        if (!isDBondedExactly(aliC)) {
            return false;
        }
        int Y = actAtomIndx;
        if (Y == -1) {
            return false;
        }
        // When the acceptor's parent is the same atom as aliC's double-bond partner, the extra
        // bond and forced-acceptor checks are skipped.
        if (X != Y) {
            if (getBond(fMol, X, aliC, false).getType() != 1) {
                return false;
            }
            if (!(forcedA[Y] || forcedA[aliC])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 62.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed62(int aliAcc, int aliDon) {
        int Y = aliDon;
        // Assumes the donor has at least three ancestors; a -1 parent here would be used as an
        // array index.
        int any3 = di[Y][2];
        // any2 and any3 are the donor's grandparent and parent, and they must be double bonded to
        // each other.
        int any2 = di[any3][2];
        int any1 = di[any2][2];
        if (getBond(fMol, any2, any3, false).getType() != 2) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (!isDonor(any1)) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == any1) {
            return false;
        }
        if (protonC[X] != 6) {
            if (!isAcceptor(X)) {
                return false;
            }
            if (protonC[Y] == 6) {
                return false;
            }
        } else {
            if (protonC[any1] == 6) {
                return false;
            }
            if (protonC[any2] == 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 62.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_62(int aliAcc, int aliDon) {
        int Y = aliDon;
        int any2 = di[Y][2];
        if (!isDBondedExactly(aliAcc)) {
            return false;
        }
        int any1 = actAtomIndx;
        if (!isForcedAccNbExist(any1, -1)) {
            return false;
        }
        // actForcedA is set by the isForcedAccNbExist call just above and must be read before any
        // other forced-acceptor check.
        int forced1 = actForcedA;
        if (!isCommonNbExist(forced1, Y)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 64.
     *
     * @param aliAcc Index of the acceptor.
     * @param araDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_64(int aliAcc, int araDon) {
        // Assumes araDon has three ancestors; X is the third one up.
        int ara1 = di[araDon][2];
        int ara2 = di[ara1][2];
        int X = di[ara2][2];
        if (isDBondedExactly(aliAcc)) {
            int Z1 = actAtomIndx;
            if (isDBondedKeto(Z1)) {
                if (isDonor(X)) {
                    return true;
                }
                if (forcedA[X]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 63.
     *
     * @param araAcc Index of the aromatic acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed63(int araAcc, int aliDon) {
        int Y = aliDon;
        if (protonC[Y] != 6) {
            return false;
        }
        // Y must be the fourth ancestor of araAcc: araAcc, X, any1, any2, Y. X must be joined to
        // araAcc by bond type 4, the library's aromatic bond type.
        int X = di[araAcc][2];
        if (getBond(fMol, X, araAcc, false).getType() != 4) {
            return false;
        }
        int any1 = di[X][2];
        if (any1 == -1) {
            return false;
        }
        int any2 = di[any1][2];
        if (any2 == -1) {
            return false;
        }
        if (Y != di[any2][2]) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 64.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed64(int aliAcc, int aliDon) {
        int Y = aliDon;
        int any1 = di[Y][2];
        if (any1 == -1) {
            return false;
        }
        // any2 is another child of the donor's parent, and Z is a child of any2. Z and the
        // acceptor's double-bond partner X may not both be carbon (atomic number 6).
        int any2 = getChildOfParent(any1, Y);
        if (any2 == -1) {
            return false;
        }
        if (getBond(fMol, any2, any1, false).getType() != 2) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == -1) {
            return false;
        }
        int Z = getChildOfParent(any2, any1);
        if (Z == -1) {
            return false;
        }
        if (protonC[Z] == 6 && protonC[X] == 6) {
            return false;
        }
        if (!isDonor(Z)) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (protonC[Y] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 65.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed65(int aliAcc, int aliDon) {
        int Y = aliDon;
        int Z = di[Y][2];
        int any2 = di[Z][2];
        int any1 = di[any2][2];
        // Chain from the donor upward: Y, Z, any2, any1, Q, any3. Z, any2 and any1 are assumed to
        // exist; only Q and any3 are tested for -1.
        int Q = di[any1][2];
        if (Q == -1) {
            return false;
        }
        int any3 = di[Q][2];
        if (any3 == -1) {
            return false;
        }
        if (!isDonor(any3)) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        // Required bond pattern along the chain: Y-Z single, Z-any2 double, any2-any1 single,
        // any1-Q double, Q-any3 single.
        if (getBond(fMol, any2, any1, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, Q, any3, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, Z, Y, false).getType() != 1) {
            return false;
        }
        if (getBond(fMol, any1, Q, false).getType() != 2) {
            return false;
        }
        if (getBond(fMol, any2, Z, false).getType() != 2) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == -1) {
            return false;
        }
        if (protonC[X] == 6 && protonC[any3] == 6) {
            return false;
        }
        if (protonC[Y] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 66.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed66(int aliAcc, int aliDon) {
        int Y = aliDon;
        int any1 = di[Y][2];
        if (any1 == -1) {
            return false;
        }
        int any2 = getChildOfParent(any1, Y);
        if (any2 == -1) {
            return false;
        }
        if (getBond(fMol, any2, any1, false).getType() != 2) {
            return false;
        }
        if (!isDBonded(aliAcc)) {
            return false;
        }
        int X = actAtomIndx;
        if (X == -1) {
            return false;
        }
        // Z is a child of the donor. A carbon Z is rejected when X is also carbon, and otherwise
        // needs isNGenAble.
        int Z = getChildOfParent(Y, any1);
        if (Z == -1) {
            return false;
        }
        if (!isDonor(Z)) {
            return false;
        }
        if (protonC[Z] == 6) {
            if (protonC[X] == 6) {
                return false;
            } else if (!isNGenAble(Z)) {
                return false;
            }
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (protonC[any2] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 67.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed67(int aliAcc, int aliDon) {
        int Y = aliDon;
        int X = di[Y][2];
        if (!isDBonded(aliAcc)) {
            return false;
        }
        if (X != actAtomIndx) {
            return false;
        }
        // any1 is a child of the acceptor other than X. Its double-bond partner any2 may not be
        // carbon.
        int any1 = getChildOfParent(aliAcc, X);
        if (any1 == -1) {
            return false;
        }
        if (!isDBonded(any1)) {
            return false;
        }
        int any2 = actAtomIndx;
        if (getBond(fMol, any2, any1, false).getType() != 2) {
            return false;
        }
        if (!isDonor(Y)) {
            return false;
        }
        if (protonC[any2] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 68.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed68(int aliAcc, int aliDon) {
        int X = aliDon;
        int Z = aliAcc;
        // Only a donor at search order 2 qualifies, with donor=parent and parent=acceptor both
        // double bonds.
        if (di[aliDon][1] != 2) {
            return false;
        }
        int Y = di[X][2];
        if (Y == -1) {
            return false;
        }
        if (getBond(fMol, X, Y, false).getType() != 2) {
            return false;
        }
        if (getBond(fMol, Y, Z, false).getType() != 2) {
            return false;
        }
        if (protonC[aliDon] == 6) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 69.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_69(int aliAcc, int aliDon) {
        // Template 44 takes the donor as its first argument, the reverse of this method's order.
        int any1 = di[aliDon][2];
        if (isArA(any1)) {
            return isTauPathAllowed44(aliDon, aliAcc);
        } else {
            return isTauPathAllowed69(aliAcc, aliDon);
        }
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 69.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed69(int aliAcc, int aliDon) {
        // The donor's parent and the acceptor must each have exactly one double-bond partner, and
        // both partners must be aromatic.
        int any1 = di[aliDon][2];
        if (!isDBondedExactly(any1)) {
            return false;
        }
        int ara1 = actAtomIndx;
        if (!isArA(ara1)) {
            return false;
        }
        if (!isDBondedExactly(aliAcc)) {
            return false;
        }
        int ara2 = actAtomIndx;
        if (!isArA(ara2)) {
            return false;
        }
        return true;
    }

    /**
     * Gets the first available child of a parent atom in the cHtab.
     * (If parent is -1, -1 is returned)
     *
     * @param parent Parent of the searched child.
     * @param f Atom index to be ignored during search.
     * @return Index of the first available child, -1 if there is no one.
     */
    private int getChildOfParent(int parent, int f) {

        if (parent == -1) {
            return parent;
        }
        // Returns the first match in cHtab order, so the result depends on neighbor order. Entries
        // at or above atomCount are skipped.
        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (ai != f) {
                    if (di[ai][2] == parent) {
                        return ai;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets the first available aromatic child of a parent atom in the cHtab.
     * (If parent is -1, -1 is returned)
     *
     * @param parent Parent of the searched child.
     * @param f Atom index to be ignored during search.
     * @return Index of the first available aromatic child, -1 if there is no one.
     */
    private int getAraChildOfParent(int parent, int f) {
        if (parent == -1) {
            return parent;
        }

        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (ai != f) {
                    if (isArA(ai)) {
                        if (di[ai][2] == parent) {
                            return ai;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets the first available child of a parent atom in the cHtab.
     *
     * @param parent Parent of the searched child.
     * @return Index of the first available child, -1 if there is no one.
     */
    private int getChildOfParent(int parent) {
        if (parent == -1) {
            return parent;
        }
        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (di[ai][2] == parent) {
                    return ai;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the first available aromatic child of a parent atom in the cHtab.
     *
     * @param parent Parent of the searched child.
     * @return Index of the first available aromatic child, -1 if there is no one.
     */
    private int getAraChildOfParent(int parent) {
        if (parent == -1) {
            return parent;
        }
        int L = cHtab[parent].length;
        for (int i = 0; i < L; i++) {
            int ai = cHtab[parent][i];
            if (ai < atomCount) {
                if (di[ai][2] == parent && isArA(ai)) {
                    return ai;
                }
            }
        }
        return -1;
    }

    /**
     * Gets an aromatic neighbor of ai except for f.
     *
     * @param ai Parent atom index.
     * @param f Atom index to be denied.
     * @return Index of an aromatic (not f) neighbor, -1 if there is no one.
     */
    private int getAraNb(int ai, int f) {
        if (ai == -1) {
            return ai;
        }
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (nb != f) {
                    if (isArA(nb)) {
                        return nb;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 26.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed26(int aliAcc, int aliDon) {
        if (!(isDBondedExactly(aliAcc))) {
            return false;
        }
        if (isArA(aliAcc)) {
            return false;
        }
        int any = actAtomIndx;
        if (isArA(any)) {
        }

        int ara2 = di[aliDon][2];
        if (!isArA(ara2)) {
            return false;
        }

        boolean jc = false;
        boolean ac = false;
        // An aromatic donor must be a jumper carbon or have an acceptor passing isAraKeto2,
        // otherwise the path is rejected. A non-aromatic donor sets neither flag.
        if (isArA(aliDon)) {
            if (isJumperCarbon(aliDon)) {
                jc = true;
            } else if (isAraKeto2(aliAcc)) {
                ac = true;
            } else {
                return false;
            }
        }

        int ara1 = di[ara2][2];
        if (!isArA(ara1)) {
            return false;
        }
        if (any != di[ara1][2]) {
            return false;
        }
        if (getBond(fMol, any, ara1, false).getType() != 4) {
            return false;
        }
        if (getBond(fMol, ara1, ara2, false).getType() != 4) {
            return false;
        }

        // A jumper-carbon donor passes regardless of the bond type to ara2. A donor that passed
        // only through isAraKeto2 needs the Kekulé check below.
        if (getBond(fMol, ara2, aliDon, false).getType() == 1 || jc == true) {
            return true;
        } else if (ac) {
            // fMol shows the ring only as aromatic bonds, so the Kekulé molecule oMol is checked
            // for the single-then-double pattern ara2-aliDon, ara1-ara2.
            if (getBond(oMol, ara2, aliDon, false).getType() == 1 && getBond(oMol, ara1, ara2, false).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 27.
     *
     * @param aliAcc Index of the acceptor.
     * @param aliDon Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed27(int aliAcc, int aliDon) {
        int r1 = -1; //x-Ar-don
        int any = di[aliDon][2];
        if (any == -1) {
            return false;
        }

        // r1 is the atom two bonds from the donor. For a non-aromatic parent bonded to the donor
        // by a non-single bond, r1 is the parent's parent. For a single bond, r1 is the parent's
        // only double-bond partner. Otherwise r1 stays -1 and the path is rejected.
        int t = getBond(fMol, any, aliDon, false).getType();
        if (!isArA(any)) {
            if (t != 1) {
                r1 = di[any][2];
            } else if (isDBondedExactly(any)) {
                r1 = actAtomIndx;
            }
        } else {
            r1 = di[any][2];
        }
        if (r1 == -1) {
            return false;
        }

        int r2 = di[r1][2];

        // A donor that is also an acceptor may only pass when it is a forced acceptor.
        if (isAcceptor(aliDon) && !forcedA[aliDon]) {
            return false;
        }
        if (di[r2][2] != aliAcc) {
            return false;
        }
        if (isArA(aliDon)) {
            return false;
        }
        if (isArA(aliAcc)) {
            return false;
        }
        if (isArA(r2)) {
            return false;
        }

        // Acceptor bond to r2: a double bond goes on to the checks below. A single bond passes
        // only when r1 is a donor and forced-acceptor neighbors exist for both r2 (aliAcc
        // excluded) and aliAcc. Any other type rejects.
        t = getBond(fMol, r2, aliAcc, false).getType();
        if (t == 2) {
        } else if (t == 1) {
            if (isDonor(r2) || forcedA[r2]) {
                return false;
            } else if (isDonor(r1)) {
                if (!isForcedAccNbExist(r2, aliAcc)) {
                    return false;
                }
                if (!isForcedAccNbExist(aliAcc, -1)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
        //r2==ACCEPOR DOUBLEBOND
        t = getBond(fMol, any, r1, false).getType();
        // An aromatic r1 needs an aromatic bond to any. A non-aromatic r1 passes with a double
        // bond, or with a single bond if r1 and the donor are both forced acceptors or any is a
        // donor, and r1 has exactly one double bond.
        if (isArA(r1)) {
            if (t != 4) {
                return false;
            }
        } else {
            if (t == 2) {
            } else if (t == 1) {
                if ((forcedA[r1] && forcedA[aliDon])
                        || isDonor(any)) {
                } else {
                    return false;
                }
                if (!isDBondedExactly(r1)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 27.
     *
     * @param aliC Index of the carbon atom.
     * @param aliAcc Index of the acceptor.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed_27(int aliC, int aliAcc) {
        int any = di[aliAcc][2];
        if (isArA(aliAcc)) {
            return false;
        }
        if (!isForcedAccNbExist(any, -1)) {
            return false;
        }
        // r1 comes from the forced-acceptor check above and r2 from isDBonded(aliC) below. Each is
        // read right after the call that sets it.
        int r1 = actForcedA;
        if (!isArA(r1)) {
            return false;
        }
        if (!forcedA[aliAcc]) {
            return false;
        }
        if (!isDBonded(aliC)) {
            return false;
        }
        int r2 = actAtomIndx;
        if (!isArA(r2)) {
            return false;
        }

        if (getBond(fMol, r1, r2, false).getType() != 4) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 28.
     *
     * @param aliDon Index of the donor (final protonation atom).
     * @param araC Index of the aromatic carbon atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed28(int aliDon, int araC) {
        // Walks four ancestors up from the donor; the fourth must be araC. Assumes any, r1 and r2
        // exist.
        int any = di[aliDon][2];
        int r1 = di[any][2];
        int r2 = di[r1][2];

        if (isAcceptor(aliDon) && !forcedA[aliDon]) {
            return false;
        }
        if (di[r2][2] != araC) {
            return false;
        }
        if (isArA(aliDon)) {
            return false;
        }
        if (!isArA(araC)) {
            return false;
        }
        if (!isArA(r2)) {
            return false;
        }
        if (getBond(fMol, r2, araC, false).getType() != 4) {
            return false;
        }
        if (isArA(r1)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 43.
     *
     * @param araC Index of the aromatic carbon atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed43(int araC) {
        // Only restricts when nGeneric and protectAromacity are both set and araC is carbon. An
        // aromatic carbon with exactly one double bond is then rejected.
        if (nGeneric && protectAromacity && protonC[araC] == 6) {
            if (isArA(araC) && isDBondedExactly(araC)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 42.
     *
     * @param araC Index of the aromatic carbon atom.
     * @param any1 Index of the next atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed42(int araC, int any1) {
        if (any1 == -1) {
            return false;
        }

        if (!isArA(araC)) {
            return false;
        }
        int acc = any1;
        if (!isAcceptor(acc)) {
            return false;
        }
        // don is the first child of araC other than the acceptor, in cHtab order.
        int don = getChildOfParent(araC, acc);
        if (!isDonor(don)) {
            return false;
        }
        return true;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 41.
     *
     * @param aliAcc Index of the acceptor.
     * @param araC Index of the aromatic carbon atom.
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed41(int aliAcc, int araC) {
        // Same rule as template 40: actAtomIndx comes from the last neighbor check, and it is
        // replaced by the acceptor's parent when it comes later in search order.
        int aliAcc_nb = actAtomIndx;
        if (di[aliAcc_nb][1] > di[aliAcc][1]) {
            aliAcc_nb = di[aliAcc][2]; //ACTIVEATOM to father
        }
        if (!isArA(aliAcc_nb)) {
            return false;
        }
        int t = di[aliAcc_nb][2];

        boolean ketoAraC = isDBondedExactly(araC);
        // Read right after isDBondedExactly(araC) on the line above; moving that call changes Y.
        int Y = actAtomIndx; // tauoutputatom index
        if (isArA(Y)) {
            ketoAraC = false;
        }

        if (t == araC) {
            // The path passes through a jumper carbon aromatically bonded to aliAcc_nb, or a beta
            // donor of araC other than tt when araC is not keto, or forced acceptors on both ends,
            // or a forced-acceptor neighbor of Y when the acceptor is forced.
            int tt = getNb(aliAcc_nb, aliAcc, araC);
            if (isJumperCarbon(tt) && getBond(fMol, tt, aliAcc_nb, false).getType() == 4) {
                return true;
            }
            int y = getBetaDon(araC, tt);
            if (y != -1 && !ketoAraC) {
                return true;
            } else if (forcedA[aliAcc] && forcedA[araC]) {
                return true;
            } else if (isForcedAccNbExist(Y, araC) && forcedA[aliAcc]) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Gets a donor which is a neighbor of a neighbor connected to araC with an aromatic bond.
     *
     * @param araC Index of the aromatic carbon atom.
     * @return Index of a donor that is a neighbor of an aromatically bonded neighbor of araC, -1 if there is no one.
     */
    private int getBetaDon(int araC) {
        // araC itself is not excluded, so it can be returned when it is a donor.
        int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[araC].length; i++) {
            int z = cHtab[araC][i];
            if (z < ac) {
                if (isAraBondExist(fMol, araC, z, false)) {
                    for (int j = 0; j < cHtab[z].length; j++) {
                        int zz = cHtab[z][j];
                        if (zz < ac) {
                            if (isDonor(zz)) {
                                return zz;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets an atom that is a donor and a neighbor of a neighbor of ai and not f1.
     *
     * @param ai Index of the origin atom.
     * @param f1 Index of the denied atom.
     * @return Index of a donor (but not f1) that is a neighbor of a neighbor of ai, -1 if there is no one.
     */
    private int getBetaDon(int ai, int f1) {
        // ai is excluded only when it equals f1, so it can be returned as its own beta donor.
        int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int z = cHtab[ai][i];
            if (z < ac) {

                for (int j = 0; j < cHtab[z].length; j++) {
                    int zz = cHtab[z][j];
                    if (zz < ac) {
                        if (isDonor(zz) && zz != f1) {
                            return zz;
                        }
                    }
                }

            }
        }
        return -1;
    }

    /**
     * Gets an atom (not araC) that is a donor or an acceptor and a neighbor of a neighbor
     * connected to araC with an aromatic bond.
     *
     * @param araC Index of the aromatic carbon atom.
     * @return Index of a donor or acceptor that is a neighbor of an aromatically bonded neighbor of araC, -1 if there is no one.
     */
    private int getBetaDonOrAcc(int araC) {
        int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[araC].length; i++) {
            int z = cHtab[araC][i]; //Z= neighbor of araC
            if (z < ac) {
                if (isAraBondExist(fMol, araC, z, false)) {
                    for (int j = 0; j < cHtab[z].length; j++) { //zz=neighbor of Z
                        int zz = cHtab[z][j];
                        if (zz < ac) {
                            // Unlike getBetaDon, araC itself is skipped.
                            if (zz != araC) {
                                if (isDonor(zz) || isAcceptor(zz)) {
                                    return zz;
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Checks if tautomerization path can be allowed by a path template number 3.
     *
     * @param araAcc Index of the acceptor.
     * @param araC Index of the donor (final protonation atom).
     * @return true, if path is allowed, else false.
     */
    private boolean isTauPathAllowed3(int araAcc, int araC) {
        // Rejected only when the donor equals getR of the acceptor's parent.
        int araAcc_nb = di[araAcc][2];
        int araAcc_nnb = getR(araAcc_nb);

        if (araAcc_nnb != -1) {
            if (araC == araAcc_nnb) {
                return false; //final condition
            }
        }
        return true;
    }

/**
 * Requires any = di[XH][2] with di[any][2] == araC, and both bonds to any of type 4.
 */
private boolean isTauPathAllowed_3(int XH, int araC){

    int any = di[XH][2];
    if(!isArA(any)) return false;
    if(araC != di[any][2]) return false;
    if(getBond(fMol, araC, any, false).getType()!=4) return false;
    if(getBond(fMol, XH, any, false).getType()!=4) return false;
    if(isDBondedExactly(araC)){
       // Y is read from actAtomIndx straight after isDBondedExactly(araC). A call placed between
       // them could overwrite it. The same holds for Z1 below.
       int Y = actAtomIndx;
       if(!isArA(Y)){
          if(forcedA[any]){
             if(protonC[Y] == 6 && protonC[any] == 6) return false;
          }else{ // not forcedA
             if(isJumperCarbon(any)){
                if(protonC[Y] == 6) return false;
             }else{ // not jumper
                if(!isDBondedExactly(any))return false;
                int Z1 = actAtomIndx;
                if(!isDonorNbExist(Z1)) return false;
                if(protonC[Y] == 6 && protonC[actDon] == 6) return false;
             }
          }
       }
    }
    return true;

}

/**
 * First tries the path through di[araAcc][2]. Only if that fails, and araAcc is aromatic, does it
 * retry through a second neighbour. That neighbour must be on a type 4 bond with the same
 * di[..][1] value.
 */
private boolean isTauPathAllowed35_A(int araAcc, int araC){
int accNb1 = di[araAcc][2];
boolean r = isTauPathAllowed35(araAcc, araC, accNb1);
if(!r){
  if(isArA(araAcc)){
    int accNb2 = getNb(araAcc, accNb1);
    if(accNb2 != -1){
      if(getBond(fMol, accNb2, araAcc, false).getType() ==4){
        if(di[accNb2][1] == di[accNb1][1]){
           r = isTauPathAllowed35(araAcc, araC, accNb2);
        }
      }
    }
  }

}
return r;
}

private boolean isTauPathAllowed35(int araAcc, int araC, int ara1){
   // ara ara alpha ara (2,3) path
   int ara2 = di[ara1][2];
   int ara3 = di[ara2][2];
   if(isArA(ara1)){
      if(isArA(ara2)){
        if(isArA(ara3)){

           if(getBond(fMol, ara1, ara2, false).getType() != 4) return false;
           if(getBond(fMol, ara3, araC, false).getType() != 4) return false;
           int t = getBond(fMol, ara2, ara3, false).getType();
           // Only bond types 4 and 1 between ara2 and ara3 continue. A type 1 bond is rejected
           // only when the nested checks end in a mismatch.
           switch (t){
           case 4:
           break;
           case 1:
              if(!isJumperCarbon(ara2)){
              if(!isBetaAliDonOnAlphaAraExist(araAcc, ara1)){
              if(!isJumperNbExist(ara2, ara1, ara3)){
                 if(isAraDonorNbExist(araAcc, ara1)){
                    if(di[actDon][1] != di[araAcc][1]) return false;
                 }else{
                    if(!isDonor(ara1)) return false;
                    if(!isAraAccNbExist(araAcc, -1)) return false;
                    if(di[actAcc][1] != di[araAcc][1]) return false;
                 }
              }}}
           break;


           default: return false;
           }

           if(di[ara3][2] != araC) return false;
           if(isKetoAra(ara1)) return false;
           if(isKetoAra(ara2)) return false;
           if(isKetoAra(ara3)) return false;

           int tt = -1;
           // These checks apply only when araC is not forcedA. Otherwise the path is accepted once
           // the keto tests pass.
           if(!forcedA[araC]){
             if(isAcceptor(araAcc)){
                if(!forcedA[araAcc]) return false;
             }
             if(forcedA[araAcc]){
               if(!isBetaAliDonOnAlphaAraExist(araAcc, ara1)){
                 if(!isBetaAliAccOnAlphaAraExist(araAcc, ara1)){
                   if(isDBondedExactly(araC)){
                     // t now holds the partner found by isDBondedExactly(araC). The bond type
                     // stored in t by the switch above is no longer available below this line.
                     t = actAtomIndx;
                     if(t == ara3){
                       if(isDBondedExactly(ara2)){
                          tt = actAtomIndx;
                          if(tt != ara1) return false;
                          return true;
                       }else return false;
                     }
                     tt = getNb(ara1, ara2, araAcc);
                     if(tt == -1) return false;
                     if(isDBondedExactly(tt)){
                        MolBond b =  getBond(oMol, t, tt, false);
                        if(b!= null){
                          if(b.getType()==1) return true;
                       }
                       return false;
                     }

                     return false;
                   }
                   return false;
                 }
                 if(forcedA[actAcc]) return true;
                 return false;

               }


             }
           }
           return true;
         }
      }
   }
   return false;

}

private boolean isTauPathAllowed36(int araAcc, int araC){
   // ara ara alpha ara (2,3) path



   int ara1 = di[araAcc][2];
   // The atom two steps along di from araAcc must be a non-aromatic donor, joined by single bonds
   // to aromatic atoms on both sides.
   int DON = di[ara1][2];
   int ara3 = di[DON][2];
   if(!isDonor(DON))return false;
   if(isArA(ara1)){
      if(!isArA(DON)){
         if(isArA(ara3)){
           if(getBond(fMol, ara1, DON, false).getType() != 1) return false;
           if(getBond(fMol, DON, ara3, false).getType() != 1) return false;
           if(di[ara3][2] != araC) return false;
           if(isKetoAra(ara1)) return false;
           if(isKetoAra(DON)) return false;
           if(isKetoAra(ara3)) return false;
           return true;
         }
      }
   }
   return false;
}

/**
 * True when a non-aromatic neighbour is joined to ai by a type 2 bond. Neighbour indices at or
 * above the atom count are skipped.
 */
private boolean isKetoAra(int ai){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[ai].length; i++){
 int z =cHtab[ai][i];
 if(z<ac){
 if(!isArA(z)){
  if(getBond(fMol, z, ai, false).getType()==2){
   return true;

  }
 }
 }
}
return false;
}

/**
 * Returns di[dNb][2] only when that atom's own entry at [2] is aNb; otherwise returns -1.
 */
private int getCommon(int dNb, int aNb){
int common = di[dNb][2];
if(di[common][2] == aNb) return common;
return -1;
}

private int getR(int araC){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[araC].length; i++){
 int z =cHtab[araC][i];
 if(z<ac){
 if(!isAraBondExist(fMol, araC, z, false)){
   // not an aromatic (1.5) bond
   if(actBType == 1){
   return z;}
 }
 }
}
return -1;}

private int getAra(int AliC){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[AliC].length; i++){
 int z =cHtab[AliC][i];
 if(z<ac){
 if(isArA(z)){
   return z;
 }
 }
}

return -1;
}

private int getAraOnDist(int AliC, int d){
int ac = fMol.getAtomCount();
for(int i=0; i<cHtab[AliC].length; i++){
 int z =cHtab[AliC][i];
 if(z<ac){
 if(isArA(z) && di[z][1] == d){
   return z;
 }
 }
}

return -1;
}

private boolean isFixedBond(int donNb, int don){
  // det. forced arc
  if(isDBonded(donNb)){
    if(isAraAccNbExist(donNb, actAtomIndx))return false;
    if(isAraDonNbExist(donNb, don))return false;

        // actAtomIndx is expected to still hold the partner found by isDBonded(donNb), so the two
        // calls above must leave it unchanged.
        if(isInertAraExist(actAtomIndx, donNb)) return true;
  }
  return false;
}

/**
 * True as soon as an aromatic neighbour other than donNb, on an aromatic bond, has delocAble not
 * equal to 1 or has a non-delocAble aromatic neighbour of its own.
 */
private boolean isInertAraExist(int ai, int donNb){
for(int i=0; i<cHtab[ai].length; i++){
 int nb = cHtab[ai][i];
 if(nb>=atomCount) continue;
 if(isArA(nb) && nb!= donNb){
   if(isAraBondExist(fMol, nb, ai, false)){
     if(delocAble[nb] !=1) return true;
     if(!isDelocAbleAraNbExist(nb,ai)) return true;
   }
 }
}
return false;
}

/**
 * Also true when ai has no aromatic neighbour on an aromatic bond besides ref.
 */
private boolean isDelocAbleAraNbExist(int ai, int ref){
for(int i=0; i<cHtab[ai].length; i++){
 int nb = cHtab[ai][i];
 if(nb>=atomCount) continue;
 if(isArA(nb) && nb!= ref){
   if(isAraBondExist(fMol, nb, ai, false)){
     if(delocAble[nb] !=1) return false;
   }
 }
}
return true;
}

private boolean isAraKeto(int ai){
 // isDBonded means: aromatic  atom is attached to sp2
 if(isDBonded(ai)&& !isArA(actAtomIndx)) return true;
 return false;
}

private boolean isAraKeto2(int ai){
 // isDBonded means: aromatic  atom is attached to sp2
 // the sp2 is also aromatic
 if(isDBonded(ai)&& isArA(actAtomIndx)) return true;
 return false;
}

private boolean isAliDonOpen(int araDA, int target){
 if(target==-1)return false;
 if(araDA ==-1) return false;

 // Only a donor at distance 2, or an acceptor at distance 2 or 4, can open a path. Any other case
 // gives false.
 if(isDonor(araDA)){
    if(di[araDA][1] == 2){
       if(isTauPathAllowed_88(araDA, target)) return true;
    }
 }else if(isAcceptor(araDA)){
    if(di[araDA][1] == 2){
       if(isTauPathAllowed_89(araDA, target)) return true;
    }else if(di[araDA][1] == 4){
       if(isTauPathAllowed63(araDA, target)) return true;
    }
    return false;
 }else{ // isn't donor or acceptor!
    return false;
 }


 return false;
}

private boolean isAraAccOpen(int acc, int target){

 // Without genericCalc every acceptor counts as open.
 if(!genericCalc){
    return true;
 }

 // With no target, the result depends on the path to actCDonor when one is set; otherwise the
 // acceptor is open.
 if(target ==-1) {
  if(actCDonor!=-1){
    if(isTauPathAllowed11(acc,actCDonor)) return true;
    return false;
  }
  return true;

 }




if(isAcceptor(acc)){

      if(isArA(acc)){
         if(di[acc][1]==4){

         if(isAcceptor(target)) return true;
           if(isTauPathAllowed35_A(acc, target)) return true;
           if(isTauPathAllowed36(acc, target)) return true;
           return false;
         }else{
         if(di[acc][1]==2){ //distance=2
          if(!isTauPathAllowed3(acc, target)) return false;
          if(!isTauPathAllowed53(acc, target, di[acc][1])) return false;
         }
         }
      }else{
        if(!isDBonded(acc)){
          return false;
        }else{
            // actAtomIndx is the double bonded partner found by isDBonded
            if(di[actAtomIndx][1] > di[acc][1]){
              if(forcedA[acc]){

               if(di[acc][1]==4){

                if(isTauPathAllowed85(acc, target)) return true;
                if(isTauPathAllowed86(acc, target)) return true;
                if(isTauPathAllowed_85(acc, target)) return true;
                if(isTauPathAllowed80(acc, target)) return true;
                if(isTauPathAllowed83(acc, target)) return true;
               }
              }else{
               if(di[acc][1]==4){
                if(isTauPathAllowed82(acc, target)) return true;
                if(isTauPathAllowed81(acc, target)) return true;

                if(!isTauPathAllowed80(acc, target)) return false;

               }
              }
              if(di[acc][1]==2){
               if(forcedA[acc]){
                if(isTauPathAllowed12(acc, target)) return true;
               if(isTauPathAllowed87(acc, target)) return true;
               if(isTauPathAllowed88(acc, target)) return true;
              }
              }
              return false;
            }else{
               if(forcedA[acc]){
                  if(di[acc][1]==4){ //no 1.3 path
                    if(isTauPathAllowed_51(acc, target)) return true;
                    if(isTauPathAllowed83(acc, target)) return true;

                    if(isTauPathAllowed84(acc, target)) return true;

                    if(acc == 11){
                       int i = 5;
                    }
                    if(isTauPathAllowed_99(acc, target)) return true;


                    if(!isTauPathAllowed(acc, target)) return false;
                    if(!isTauPathAllowed50(acc, target)) return false;
                    if(!isTauPathAllowed_99(acc,di[acc][2], target)) return false;
                    return false;

                  }else if(di[acc][1]==2){//ac-ara = 2
                    if(isTauPathAllowed40(acc, target)) return true;
                    if(isTauPathAllowed41(acc, target)) return true;
                    if(isTauPathAllowed_60(target, acc)) return true;

                      return false;
                  }
               }else{
                if(forcedA[acc]) return false;
                 // not forced acc
                 if(di[acc][1]==4){
                  // ac =4
                     if(!isTauPathAllowed55(acc, target)) return false;
                 }else return false;
               }
            }


        }
      }
}



// Anything not rejected above, including atoms that are not acceptors, counts as open.
return true;
}

private boolean isHDonDonExist(int ai, int ref){


 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isHeteroDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(isDonor(nnb) && nnb != ai) return true;
      if(forcedA[nnb] && nnb != ai) return true;
     }
  }
 }
 return false;
}

private boolean isHDonAccExist(int ai, int ref){
 // Both results are reset to -1 first. On a false result actDon may still hold the last hetero
 // donor scanned, while actAcc stays -1.
 actDon =-1;
 actAcc =-1;
 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isHeteroDonor(nb) && nb!=ref){
    actDon=nb;
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;
      if(isAcceptor(nnb) && nnb != ai) {
        actAcc = nnb;
        return true;}
     }
  }
 }
 return false;
}

private boolean isDonForcedAExist(int ai, int ref){
 // Clears actDon and actAcc even though this method sets neither, so callers read -1 after it.
 actDon =-1;
 actAcc =-1;
 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;
      if(forcedA[nnb] && nnb != ai) return true;
     }
  }
 }
 return false;
}

private boolean isDonDonOrDonForcedAExist(int ai, int ref){
 // As above, actDon and actAcc are only cleared here, never set.
 actDon =-1;
 actAcc =-1;
 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(forcedA[nnb] && nnb != ai) return true;
      if(isDonor(nnb) && nnb != ai) return true;
     }
  }
 }
 return false;
}

private boolean isDonDonExist(int ai, int ref){

 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(isDonor(nnb) && nnb != ai) return true;
     }
  }
 }
 return false;
}

private boolean isDonHDonExist(int ai, int ref){

 for(int i=0; i<cHtab[ai].length; i++){
  int nb =cHtab[ai][i];
  if(nb>=atomCount) continue;
  if(isDonor(nb) && nb!=ref){
     for(int j=0; j<cHtab[nb].length; j++){
      int nnb =cHtab[nb][j];
      if(nnb>=atomCount) continue;

      if(isDonor(nnb) && nnb != ai && protonC[nnb] != 6) return true;
     }
  }
 }
 return false;
}

/**
 * A donor counts as hetero only when its protonC value is not 6.
 */
private boolean isHeteroDonor(int y){

  if(protonC[y] != 6){
  if(isDonor(y)){
     return true;
  }
  }
 return false;
}

private boolean isInvertableAcc(int db_a){
   if(forcedA[db_a]) return true;
   return false;
}

private boolean isAraBondExist(Molecule m, int a1, int a2, boolean takeExpHShift){
 MolBond mb = getBond(m, a1, a2, takeExpHShift);

         if(mb == null) return false;
       int bt = mb.getType();
       if(bt==4){
       // actBType changes only when the bond exists and is not type 4. getR reads it right after a
       // false result, and a missing bond leaves the previous value in place.
       return true;}else{actBType = bt; return false;}

}

private boolean isBetaDonorOnAlphaAraExist(int target, int accNb){

for(int i=0; i<cHtab[target].length; i++){
 int nb = cHtab[target][i];
 if(nb>= atomCount) continue;
 if(isArA(nb)){
 if(isAraBondExist(fMol, nb, target, false)){
   int donNb = getDonorNb(nb, target);
   if(donNb != -1){
     if(!isFixedBond(donNb,-1)) return true;
   }
 }
 }
}
return false;


}

private boolean isBetaDonorOnAlphaAliExist(int ai, int ref){
for(int i=0; i<cHtab[ai].length; i++){
 int nb = cHtab[ai][i];
 if(nb>= atomCount) continue;
 if(!isArA(nb) && nb != ref){
     int donNb = getDonorNb(nb, ai);
     if(donNb != -1){
       if(!isFixedBond(donNb,-1)) return true;
     }
 }
}
return false;
}

/**
 * Returns the first neighbour in cHtab order, other than ref, that is a donor or a jumper carbon,
 * or -1 if there is none.
 */
private int getDonorNb(int ai, int ref){
   int L = cHtab[ai].length;
   for(int i=0; i<L;i++){
   int nb =cHtab[ai][i];
   if(nb >= atomCount) continue;
   if(nb != ref){
     if(isDonor(nb)) return nb;
     if(isJumperCarbon(nb)){
        return nb;
     }
   }}
   return -1;


}

/**
 * Returns the first acceptor neighbour other than ref1 and ref2, or -1 if there is none.
 */
private int getAcceptorNb(int ai, int ref1, int ref2){
   int L = cHtab[ai].length;
   for(int i=0; i<L;i++){
   int nb =cHtab[ai][i];
   if(nb >= atomCount) continue;
   if(nb != ref1)
   if(nb != ref2)
   if(isAcceptor(nb))return nb;
   }
   return -1;
}

private boolean isHeteroDCorrect(int ai){
 for(int i=0; i<heteroD.length;i++){
  if(heteroD[i] == ai) return true;
 }
 return false;
}

private boolean isHeteroACorrect(int ai) {
 for(int i=0; i<heteroA.length;i++){
  if(heteroA[i] == ai) return true;
 }
 return false;
}

/**
 * True only when every initial bond is 1 and the atom has a nonzero H count, R count or charge. An
 * atom with no initial bonds gives false.
 */
private boolean isSingleBondedAlphaAtom(int a){
 boolean c = false;
 for(int i=0; i<initBonds[a].length;i++){
   if(initBonds[a][i] != 1) return false;
 if(initHCount[a]!=0 || initRCount[a] !=0 || initCharge[a]!=0){
   c=true;
 }
 }
 if(c==true) return true;
return false;
}

private boolean isBetaAcceptor(int a){
 boolean cond1 = false;
 for(int i=0; i<cHtab[a].length;i++){
   int nb = cHtab[a][i];
   if(nb>=atomCount) continue;

   if(isDBonded(nb)){
     cond1 = true;
   }else{
     if(isDonor(nb) || isAcceptor(nb)){
       cond1= true;
     }
   }


   // cond1 is not reset per neighbour, so once one neighbour sets it, every later neighbour also
   // takes this branch.
   if(cond1){

     for(int j=0; j<cHtab[nb].length;j++){
      int nnb = cHtab[nb][j];
      if(nnb>=atomCount) continue;
      if(nnb == a)continue;
       if(isAcceptor(nnb)) return true;

       if(isArA(nb) && isArA(nnb)){
         if(getBond(nb, nnb).getType()==2){
           // ara ara doublebond is allowed here
           if(protonC[a]!=6) return true;
           if(protonC[nnb]!=6) return true;
         }
       }else if(isArA(nnb) && getBond(nb, nnb).getType()==2){
         return true;
       }
     }
   } else{
    // ara -R

     if(isArA(nb)){
        if(!isSingleBondedAlphaAtom(nb))return true;
     }
   }
 }
 return false;
}

private void excludeLoneDA(){
   int k=0;
   // t has atomCount slots and is reused for acceptors after the donors are copied out. So dCount
   // and aCount must each be at most atomCount.
   int t[] = new int[atomCount];
   for(int i=0; i<dCount; i++){
     int a = Donors[i];
     boolean find =false;
     for(int j=0; (j<cHtab[a].length) && !find; j++){
      int nb = cHtab[a][j];
      if(nb >= atomCount) continue;
      if(isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb)){
       find = true;
       t[k] = a;
       k++;
      }
     }
   }
   // The inner loop stops at the first qualifying neighbour, so each atom is copied to t at most
   // once, k never exceeds the old count, and order is kept. Example: Donors {3, 7, 9} where only
   // 7 has a donor, acceptor or excluded neighbour gives Donors {7} and dCount 1.
   dCount = k;
   Donors = new int[dCount];
   for(int i=0; i<dCount; i++){
     Donors[i] = t[i];
   }

   k=0;
   for(int i=0; i<aCount; i++){
     int a = Acceptors[i];
     boolean find =false;
     for(int j=0; (j<cHtab[a].length) && !find; j++){
      int nb = cHtab[a][j];
      if(nb >= atomCount) continue;
      if(isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb)){
       find = true;
       t[k] = a;
       k++;
      }
     }
   }
   aCount = k;
   Acceptors = new int[aCount];
   for(int i=0; i<aCount; i++){
     Acceptors[i] = t[i];
   }

}

	  /**
	   * Scans aromatic carbons that are neither donor nor acceptor. Each one either becomes a new
	   * acceptor (collected in ta), or becomes a candidate for exAra and oddAra. The lists are
	   * grown only after the scan, so the checks inside the loop still see the old lists.
	   */
	  private void addLatentCarbonAraAcceptors() {
		  int[] c  = new int[araCount];
		  int[] cc = new int[araCount];
		  for (int i = 0; i < araCount; i++) {
			  c[i] = -1;
			  cc[i] = -1;
		  }
		  int j = 0;
		  int[] ta = new int[atomCount];
		  for (int i = 0; i < atomCount; i++) {
			  ta[i] = -1;
		  }
		  int exclAraCount = 0;
		  int oddAraCount = 0;
		  int ngC = 0;
		  int ng[] = new int[araCount];
		  for (int i = 0; i < araCount; i++) {
			  ng[i] = -1;
		  }
		  for (int i = 0; i < atomCount; i++) {
			  if (aAtom[i] == 1 && protonC[i] == 6) {
				  boolean ff = false;
			   	  // Reset for every atom. The checks below may set it, and a value other than -1
			   	  // afterwards puts the atom in ng unless nGenProtAra already holds it.
			   	  actFalseCarbonAcceptor = -1;
				  if (!isDonor(i) && !isAcceptor(i)) {
					  restrict = true;
					  // Path checking is switched on only for the non-generic calculation. It is
					  // switched off again once the scan ends.
					  if (!genericCalc) {
						  pathCheck = true;
		              }
					  if (isAraDonorDefined(i,ta,cc)) {
						  restrict = false;
					  }
					  calcDelocPath(i,-1,-1);	
					  int t = getUnsaturatedBondCount(i);
					  // The acceptor tests are skipped when a hetero atom is found on the path, or
					  // when upari marks the atom outside generic mode. The atom is then taken as
					  // an acceptor directly.
					  if (!isHeteroExist(t,i) && (!upari[i] || genericCalc)) {
					    if (isDiBetaAliAraAccExist(i)) {
					    	ff = true;
					    	ta[j] = i;
					    	j++;
					    } else if (isDiBetaAliAliDonAccExist(i)) {
						    ff = true;
					    	ta[j] = i;
					    	j++;					    	
					    } else if (isDonAccAccExist(i)) {
					    	ff = true;
					    	ta[j] = i;
					    	j++;					    						    	
					    }
					  } else {
						  ff = true;
					      ta[j] = i;
				    	  j++;					    						    						  
					  }
					  // Only carbons that did not become acceptors are offered to exAra and
					  // oddAra.
					  if (!ff) {
						  if (!isExcludedAtom(i)) {
							  c[exclAraCount] = i;
							  exclAraCount++;
						  }
						  if (oddDist) {
							  if (!isOddAra(i)) {
								  cc[oddAraCount] = i;
								  oddAraCount++;
							  }
						  }
						  
					  }
					  if (actFalseCarbonAcceptor != -1) {
						  if (!isGProtAraC(i)) {
							  ng[ngC] = i;
							  ngC++;
						  }
					  }

				  }
			  }
		  }
		  pathCheck = false;
		  if (exclAraCount != 0) {
			  int L = exAra.length;
			  int[] ea = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  ea[i] =  exAra[i];
			  }
			  exAra = new int[L + exclAraCount];
			  for (int i = 0; i < L; i++) {
				  exAra[i] = ea[i];
			  }
			  for (int i = L; i < L + exclAraCount; i++) {
				  exAra[i] = c[i-L];
			  }
			  // exclAra mirrors exAra.length after growth, for example 3 old entries plus 2 new
			  // ones gives 5.
			  exclAra = exclAraCount + L;
		  }
		  if (oddAraCount != 0) {
			  int L = oddAra.length;
			  int[] co = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  co[i] =  oddAra[i];
			  }
			  oddAra = new int[oddAraCount+L];
			  for (int i = 0; i < L; i++) {
				  oddAra[i] = co[i];
			  }
			  for (int i = L; i < L + oddAraCount; i++) {
				  oddAra[i] = cc[i-L];
			  }

		  }
		  if (j != 0) {
			  int ac[] = new int[aCount];
			  for (int i = 0; i < aCount; i++) {
				  ac[i] = Acceptors[i];
			  }
			  // Acceptors and heteroA grow by the same j, so they stay index-aligned. aCount is
			  // raised only after both copy loops, because they read the old size.
			  Acceptors = new int[aCount+j];
			  for (int i = 0; i < aCount; i++) {
				  Acceptors[i] = ac[i];
			  }
			  for (int i = aCount; i < aCount+j; i++) {
				  Acceptors[i] = ta[i-aCount];
			  }
			  int[] ha = new int[aCount];
			  for (int i = 0; i < aCount; i++) {
				  ha[i] = heteroA[i];
			  }
			  heteroA = new int[aCount+j];
			  for (int i = 0; i < aCount; i++) {
				  heteroA[i] = ha[i];
			  }
			  for (int i = aCount; i < aCount + j; i++) {
				  heteroA[i] = ta[i-aCount];
			  }
			  aCount= aCount + j;
		  }
		  boolean find = false;
		  int k = 0;
		  // soa marks where this second pass starts writing in cc. Only the entries from soa
		  // onward are appended to oddAra below.
		  int soa = oddAraCount;
		  // Runs after Acceptors has been extended and before the second pass, which walks the
		  // pruned exAra.
		  resetExAra();
		  for (int i = 0;i < exAra.length; i++) {
			  int u = exAra[i];
			  if (!isOddAra(u)) {
				  // An aromatic carbon qualifies for oddAra only through the other two tests.
				  if (is2AraAccNbExist(u) && protonC[u] != 6) {
					  cc[oddAraCount] = u;
					  oddAraCount++;
					  find = true;
					  k++;
				  } else if (isAraAccAlidonNbExist(u)) {
					  cc[oddAraCount] = u;
					  oddAraCount++;
					  find = true;
					  k++;					  
				  } else if (isAraChgJumperCAraAccNbExist(u)) {
					  cc[oddAraCount] = u;
					  oddAraCount++;
					  find = true;
					  k++;		
				  }
			  }
		  }
		  if (find) {
			  int L = oddAra.length;
			  int[] co = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  co[i] =  oddAra[i];
			  }
			  oddAra = new int[k + L];
			  for (int i = 0; i < L; i++) {
				  oddAra[i] = co[i];
			  }
			  for (int i = L; i < L + k ; i++) {
				  oddAra[i] = cc[soa + (i-L)];
			  }
		  }
		  if (ngC != 0) {
			  int L = nGenProtAra.length;
			  int[] co = new int[L]; 
			  for (int i = 0; i < L; i++) {
				  co[i] =  nGenProtAra[i];
			  }
              nGenProtAra = new int[ngC + L];
			  for (int i = 0; i < L; i++) {
				  nGenProtAra[i] = co[i];
			  }
			  for (int i = L; i < L + ngC ; i++) {
				  nGenProtAra[i] = ng[i-L];
			  }
			  nGPACount = L + ngC;
		  }
	  }

	  private boolean isGProtAraC(int ai) {
		  // Always false outside nGeneric mode, whatever nGenProtAra holds.
		  if (!nGeneric) {
			  return false;
		  }
		  int L = nGenProtAra.length;
		  for (int i = 0; i < L; i++) {
			  if (nGenProtAra[i] == ai) {
				  return true;
			  }
		  }
		  return false;
	  }

	  /**
	   * Removes from exAra the atoms that are now acceptors and pass isNGenAbleAra. -1 marks a
	   * removed slot during compaction, which relies on atom indices being non-negative. Example:
	   * exAra {4,9,12} with 9 removed becomes {4,12} and exclAra 2.
	   */
	  private void resetExAra() {
		  int rCount = 0;
		  for (int i = 0; i < exAra.length;i++) {
			  int u = exAra[i];
			  if (isAcceptor(u) && isNGenAbleAra(u)) {
				  exAra[i] = -1;
				  rCount++;
			  }
		  }
		  if (rCount != 0) {
			  int L = exAra.length;
		      int[] ea = new int[L-rCount]; 
		      int j = 0;
		      for (int i = 0; i < L; i++) {
			      if (exAra[i] != -1) {
		              ea[j] = exAra[i];
		              j++;
		          }
		      }
			  exAra = new int[L-rCount];
			  for (int i = 0; i < exAra.length;i++) {
				  exAra[i] = ea[i];
			  }
			  exclAra = exAra.length;
		  }
	  }

	  /**
	   * True only for exactly one aromatic acceptor neighbour and exactly one aromatic jumper
	   * carbon. A neighbour that is an acceptor is never counted as a jumper.
	   */
	  private boolean isAraChgJumperCAraAccNbExist(int ai) {
		  int c = 0;
		  int cc = 0;
		  // Entries of cHtab at or above atomCount are skipped here and in the other neighbour
		  // scans.
		  for (int h = 0; h < cHtab[ai].length; h++){
			  int nb = cHtab[ai][h];
			  if (nb < atomCount && isArA(nb)) {
				  if (isAcceptor(nb)) {
					  c++;
				  } else if (isJumperCarbon(nb)) {
					  cc++;
				  }
			  }
		  }
		  if (c == 1 && cc == 1) {
			  return true;
		  }
		  return false;
	  }

	  private boolean isAraAccAlidonNbExist(int ai) {
		  int c = 0;
		  int cc = 0;
		  for (int h = 0; h < cHtab[ai].length; h++){
			  int nb = cHtab[ai][h];
			  if (nb < atomCount) {
				  if (isArA(nb)) {
					  if (isAcceptor(nb)) {
						  c++;
					  }
				  } else {
					  if (isDonor(nb)) {
						  cc++;
					  }
				  }
			  }
		  }
		  if (c == 1 && cc == 1) {
			  return true;
		  }
		  return false;
	  }

	  /**
	   * Counts aromatic acceptor neighbours and needs exactly two. An atom with just two
	   * neighbours also passes with one aromatic acceptor (the last one found, which must not be
	   * carbon) plus an aromatic non-acceptor joined by a type-4 bond.
	   */
	  private boolean is2AraAccNbExist(int u) {
		  int c = 0;
		  int q = - 1;
		  int known = -1;
		  int L = cHtab[u].length;
		  for (int h = 0; h < L; h++){
			  int nb = cHtab[u][h];
			  if (nb < atomCount && isArA(nb)){
				  if (isAcceptor(nb)) {
					  known = nb;
					  c++;
				  } else {
					  q = nb;
				  }
			  }
		  }
		  if (q != -1 && known != -1) {
			  if (protonC[known] != 6  && getBond(mol,q,u,true).getType() == 4 && L == 2) {
			    c++;
			  }
		  }
		  if (c == 2) {
			  return true;
		  }
		  return false;
	  }

	  /**
	   * Side effect: leaves the first matching neighbour in actAcc.
	   */
	  private boolean isAraAccNbExist(int ai, int ref) {
		  int L = cHtab[ai].length;
		  for (int i = 0; i < L;i++){		 
		     int nb = cHtab[ai][i]; 
		     if (nb < atomCount && isArA(nb) && (nb != ref) && isAcceptor(nb)) {
		    	 actAcc = nb;
		    	 return true;
		     }
		  }
		  return false;		  
	  }

	  private boolean isAraDonNbExist(int ai, int ref) {
		  // Without a reference atom the answer is always false.
		  if (ref == -1) {
			  return false;
		  }
		  int L = cHtab[ai].length;
		  for (int i = 0; i < L;i++){		 
		     int nb = cHtab[ai][i]; 
		     if (nb < atomCount && isArA(nb) && (nb != ref) && isDonor(nb)) {
		    	 return true;
		     }
		  }
		  return false;
	  }

	  private boolean isOneWayAraNitrogen(int ai){
		  if (protonC[ai] == 7 && getCharge(ai) == 1 && isDBondedExactly(ai) && isAliBondExist(ai)) { 
			  return true;
		  }
		  return false;
	  }

	  /**
	   * Side effect: leaves the first non-aromatic neighbour in actAtomIndx.
	   */
	  private boolean isAliBondExist(int ai) {
		  for (int i = 0; i < cHtab[ai].length;i++) {
			  int nb = cHtab[ai][i];
			  if (nb < atomCount && !isArA(nb)) {
				  actAtomIndx = nb;
				  return true;
			  }
		  }
		  return false;
	  }

	  /**
	   * Follows type-4 bonds to delocAble neighbours and looks up to two bonds away, never
	   * stepping back to ai. True at the first donor, acceptor or odd aromatic atom found there.
	   * At the first step only a donor or an odd aromatic atom counts.
	   */
	  private boolean isAraDonorDefined(int ai, int[] ta, int[] cc) {
		  int i = 0;
		  boolean find = false;
	      while (i < cHtab[ai].length && !find)    {
		      int nb = cHtab[ai][i];
		      if (nb < atomCount) {
			     MolBond mb = getBond(mol,nb,ai,true);
			     if (getBondType(mb) == 4) {
			        if (delocAble[nb] != 1) {
				       i++;
				       continue;                                      
				    } 
				    int j = 0;    
                    if (isArA(nb)) {
                    	if (isDonor(nb)) {
                            return true;	
                    	}
                        if (isEvenDefinedOddAra(nb,cc)) {
    						return true;
    					}
                        while (j < cHtab[nb].length && !find) {
                    	    int nnb = cHtab[nb][j];
                    	    if (nnb < atomCount && nnb != ai) {
                        	   mb = getBond(mol,nnb,nb,true);
                    		   if (getBondType(mb) == 4) {
                    			 if (isArA(nnb)) {							 
									if (isEvenDefined(nnb,ta))  {
                    					return true;
                    				}
									if (isDonor(nnb)) {
										return true;
									}
                    				if (isEvenDefinedOddAra(nnb,cc)) {
                        				return true;
                        			}
                    			 }	
                    		   }
                    	    }
                    	    j++;
                        }
                    }
			     }
		      }
		      i++;
	      }
	      return false;
	  }

	  private boolean isEvenDefined(int nnb, int[] ta) {
		  if (isAcceptor(nnb)){
			  return true;
		  }
		  return false;
	  }

	  private boolean isEvenDefinedOddAra(int ai, int[] cc) {
		  if (isExistingOddAra(ai))  {
  			return true;
  		  }  
		  return false;
	  }

      private boolean isExistingOddAra(int ai) {
          if (isOddAra(ai)) {
          	return true;
          } 
          return false;
      }

	  /**
	   * For each non-aromatic donor with a heteroD entry, tries the terminal carbons from
	   * getNewTerminalCarbonDonor (up to four, ended by -1). used keeps a carbon from being added
	   * twice.
	   */
	  private void addTerminalCarbonAliDonors() {
		  int[] td = new int[atomCount];
		  int[] used = new int[atomCount];
		  int j = 0;
		  int k = 0;
		  int[] y = new int[4];
		  int[] z = new int[4];
		  for (int i = 0; i < dCount; i++) {
			  int a = Donors[i];
  			  if (heteroD[i] != -1 && !isArA(a)) {
				  y = getNewTerminalCarbonDonor(a);
				  if (y != null) {
					  k = 0;
					  int c = 0;
					  while (y[k] != -1 && k < 4) {
						  restrict = false;
						  calcDelocPath(y[k],-1,-1);
						  c = getActiveUnsaturatedBondCount(y[k]);
						  if (used[y[k]] == 0) {
							  actCDonor = y[k];
							  if (isHeteroExist(c,-1)) {
								  td[j] = y[k];
								  used[y[k]] = 1;
								  j++;
							  } else if (rings.isInRing()[y[k]]) {
								  restrict = true;
								  z = getNbSphereAtoms(nbCount[y[k]]);
								  boolean find = false;
								  for (int v = 0; v < 4 && !find; v++) {
									  if (z[v] != -1 && rings.isInRing()[z[v]]) {
										  calcDelocPath(y[k],z[v],y[k]);
										  c = getActiveUnsaturatedBondCount(y[k]);
										  actCDonor = y[k];
										  if (isHeteroExist(c,-1)) {
											  td[j] = y[k];
								              used[y[k]] = 1;
											  j++;
											  find = true;
										  }
									  }
								  }			
							  }				
						  }
						  actCDonor = -1;
						  k++;
					  }
				  }
			  }
		  }	
		  if (j != 0) {
		      int[] d = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  d[i] = Donors[i];
			  }
			  // Donors and heteroD grow together. The new carbons are marked delocAble so later
			  // scans treat them as delocalizable, and dCount is raised last because the copy
			  // loops read the old size.
			  Donors = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  Donors[i] = d[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  Donors[i] = td[i-dCount];
				  delocAble[td[i-dCount]] = 1;
			  }
			  int[] h = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  h[i] = heteroD[i];
			  }
			  heteroD = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  heteroD[i] = h[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  heteroD[i] = td[i-dCount];
			  }
			  dCount = dCount + j;				  
		  }
	  }

	  /**
	   * Adds at most one carbon: the first one with four neighbour entries, a hydrogen, an
	   * aromatic neighbour and isNGenAble that reaches a hetero donor. Only carbons still marked
	   * delocAble -1 are tried.
	   */
	  private void addLatentToluolCarbon3() {
		  int newd = -1;
		  int i = 0; 
		  boolean find = false;
		  int[] y = new int[4];
		  int v = 0;
		  while (i < atomCount && !find) {
			  if (!isDonor(i) && protonC[i] == 6  && delocAble[i] == -1) {
				  if (cHtab[i].length == 4) {
					  if (isHExist(i) && isAlphaAraExist(i) && isNGenAble(i)) {  
						  restrict = false;
						  calcDelocPath(i,-1,-1);
						  int c = getUnsaturatedBondCount(i);
						  actCDonor = i;
				          if (isHeteroDonorExist(c)) {
				        	  newd = i;
				        	  find = true;
				          } else if (rings.isInRing()[i]) {
				        	  restrict = true;
				        	  y = getNbSphereAtoms(nbCount[i]);
							  v = 0;
						      find = false;
							  for (; v < 4 && !find; v++) {
								  if (y[v] != -1 && rings.isInRing()[y[v]]) {
									 calcDelocPath(i,y[v],i);
									 c = getUnsaturatedBondCount(i);
									 actCDonor = i;
									 if (isHeteroDonorExist(c)) {
										 newd = i;
										 find = true;
									 }
								  } 
							  }			
				          }
				      }
				  }
			  }
			  actCDonor = -1;
			  i++;
		  }
		  if (find) {
			      int[] d = new int[dCount];
				  for (i = 0; i < dCount; i++) {
					  d[i] = Donors[i];
				  }
				  Donors = new int[dCount+1];
				  for (i = 0; i < dCount; i++) {
					  Donors[i] = d[i];
				  }
				  Donors[dCount] = newd;
				  delocAble[newd] = 1;
 			     int[] h = new int[dCount];
				  for (i = 0; i < dCount; i++) {
					  h[i] = heteroD[i];
				  }
				  heteroD = new int[dCount+1];
				  for (i = 0; i < dCount; i++) {
					  heteroD[i] = h[i];
				  }
				  heteroD[dCount] = newd;
				  dCount = dCount + 1;				  
			  }
	  }

	  private boolean isAlphaAraExist(int ai) {
		  for (int i = 0; i < cHtab[ai].length; i++) {
			  int nb = cHtab[ai][i];
			  if (nb < atomCount && isArA(nb)) {
				  return true;
			  }
		  }
		  return false;
	  }

	  /**
	   * Same search as the terminal donor routine, but it starts from non-aromatic acceptors. It
	   * also uses the plain unsaturated count and isHeteroDonorExist.
	   */
	  private void addLatentCarbonAliDonors() {
		  int[] td = new int[atomCount];
		  int[] used = new int[atomCount];
		  int j = 0;
		  int k = 0;
		  int[] y = new int[4];
		  int[] z = new int[4];
		  for (int i = 0; i < aCount; i++) {
			  int a = Acceptors[i];
  			  if (!isArA(a)) {
  				  y = getNewTerminalCarbonDonor(a);
				  if (y != null) {
					  k = 0;
					  int c = 0;
					  while (y[k] != -1 && k < 4) {
						  restrict = false;
						  calcDelocPath(y[k],-1,-1);
						  c = getUnsaturatedBondCount(y[k]);
						  if (used[y[k]] == 0) {
							  actCDonor = y[k];
							  if (isHeteroDonorExist(c)) {
								  td[j] = y[k];
								  used[y[k]] = 1;
								  j++;
							  } else if (rings.isInRing()[y[k]]) {
								  restrict = true;
								  z = getNbSphereAtoms(nbCount[y[k]]);
								  boolean find = false;
								  for (int v = 0; v < 4 && !find; v++) {
									  if (z[v] != -1 && rings.isInRing()[z[v]]) {
										  calcDelocPath(y[k],z[v],y[k]);
										  c = getUnsaturatedBondCount(y[k]);
										  actCDonor = y[k];
										  if (isHeteroDonorExist(c)) {
											  td[j] = y[k];
								              used[y[k]] = 1;
											  j++;
											  find = true;
										  }
									  }
								  }			
							  }				
						  }
						  actCDonor = -1;
						  k++;
					  }
				  }
			  }
		  }	
		  if (j != 0) {
		      int[] d = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  d[i] = Donors[i];
			  }
			  Donors = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  Donors[i] = d[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  Donors[i] = td[i-dCount];
				  delocAble[td[i-dCount]] = 1;
			  }
			  int[] h = new int[dCount];
			  for (int i = 0; i < dCount; i++) {
				  h[i] = heteroD[i];
			  }
			  heteroD = new int[dCount+j];
			  for (int i = 0; i < dCount; i++) {
				  heteroD[i] = h[i];
			  }
			  for (int i = dCount; i < dCount + j; i++) {
				  heteroD[i] = td[i-dCount];
			  }
			  dCount = dCount + j;				  
		  }
	  }

	  /**
	   * Returns up to L sphere atoms whose di entry [1] equals 1, padded with -1. Callers read
	   * only the first four slots.
	   */
	  private int[] getNbSphereAtoms(int L) {
		  int k = 0;
		  int[] z = new int[]{-1,-1,-1,-1,-1,-1};
		  for (int i = 0; i < sphereSize && k < L;i++) {
			  int sa = sAtom[i];
			  if (di[sa][1] == 1) {
				  z[k] = sa;
				  k++;
			  } 
		  }
		  return z;
	  }

	  /**
	   * Counts neighbours that are the key atom or sphere atoms. The result is negated when all of
	   * them are excluded or are protected aromatic carbons, and it is 0 when there are none.
	   */
	  private int getNbSphereAtomCount(int ai) {
		  int k = 0;
		  int L = cHtab[ai].length;
		  int kk = getKeyatom();
		  int ex = 0;
		  for (int i = 0; i < L;i++) {
			  int nb = cHtab[ai][i];
			  if (nb < atomCount) {
				   if (kk == nb) {
					  if (isExcludedAtom(nb)) {
						  ex++;
					  } else if (isGProtAraC(nb)) {
						  ex++;
					  }
					  k++;
				  } else if (isSphereAtom(nb))    {
					  if (isExcludedAtom(nb)) {
						  ex++;
					  } else if (isGProtAraC(nb)) {
						  ex++;
					  }
					  k++;
				  }
			  }
		  }
		  if (ex == k) {
			  return -k;
		  }
		  return k;
	  }

	  private boolean isSphereAtom(int ai) {
		  for (int i = 0; i < sphereSize;i++) {
			  int sa = sAtom[i];
			  if (sa == ai) {
				  return true;
			  }  
		  }
		  return false;
	  }

	  private int getActiveUnsaturatedBondCount(int a) {
		  int z = 0;
		  if (!genericCalc) {
			  z = getUnsaturatedBondCount(a);
		  } else {
			  // Java evaluates the call before reading actExclAraCount, so the count is the fresh
			  // one. Example: 6 bonds and 3 excluded aromatic hits give 6 - 1 = 5, since 3/2
			  // truncates to 1.
			  z = getUnsaturatedBondCount(a) - actExclAraCount/2;
		  }
		  return z;
	  }

	  /**
	   * Adds 2 per type-3 entry and 1 per other entry except 1, over the sphere atoms and atom a.
	   * Each bond is seen from both ends, so the sum is halved. Example: one triple bond between
	   * two sphere atoms gives 2+2 = 4, which returns 2.
	   */
	  private int getUnsaturatedBondCount(int a) {
		  int c = 0;
		  int i = 0; 
		  // Reset here on every call. getActiveUnsaturatedBondCount depends on that reset.
		  actExclAraCount = 0;
		  while (i < sphereSize) {
			    int sa = sAtom[i];
				for (int j = 0; j < initBonds[sa].length;j++) {
					if (initBonds[sa][j] == 3) {
						c = c + 2;
					} else if (initBonds[sa][j] != 1) {
						c++;
						if (isArA(sa) && isExclAra(sa)) {
							actExclAraCount++;
						}
					}
				}
			i++;
		  }
		  for (int j = 0; j < initBonds[a].length;j++) {
					if (initBonds[a][j] == 3) {
						c = c + 2;
					} else if (initBonds[a][j] != 1) {
						c++;
					}
		  }
		  return (c/2);
	  }

	/**
	 * True if one or more acceptor or donor atom are reachable from this atom.
	 *
	 * <p>The reachability search is limited to <code>pL</code> number of bonds
	 * from the original atom.
	 * <p>The donor or acceptor atoms should not have odd topological
	 * distance from the original atom, apart from some accepted cases.
	 *
	 * @param c count of unsaturated bonds originated from <code>ai</code>
	 * @param ai the original atom
	 */
	private boolean isHeteroExist(int c, int ai) {
		int j = 0;
		// oddDist, forcedA and actFalseCarbonAcceptor are side results of this search; oddDist is
		// reset on every call, so callers must read it before the next search.
		oddDist = false;
		if (c == 0) {
			return false;
		}
		int y = pL;
		// The search depth is two bonds per unsaturated bond, capped at pL. With pL = 4, c = 1
		// gives y = 2, while c = 2 or more gives y = 4.
		if (c < (pL / 2)) {
			y = 2 * c;
		}
		int carbonD = 0;
		boolean terminalBonded = false;
		boolean criticalAcc = false;
		isAllowedOddDist(ai);
		if (isTerminalDBondedAtom(ai)) {
			terminalBonded = true;
		}
		boolean condition = false;
		while (j < sphereSize) {
			int sa = sAtom[j];
			if (protonC[sa] == 6) {
				j++;
				continue;
			}
			if (di[sa][1] > y) {
				j++;
				continue;
			}
			// At odd distance the method returns true only through isPyrroleCounterLoopExist or
			// isTauPathAllowed_53; other odd hits only set oddDist, and the scan goes on.
			if (isOddNumber(di[sa][1])) {
				/* accepts odd path as allowed in some cases */
				if (isDonor(sa)) {
					// With no original atom (ai == -1), an odd-distance donor is never accepted.
					if (ai == -1) {
						j++;
						continue;
					}
					// This case returns true without the isHeteroDCorrect test that other
					// odd-distance donors need.
					if (isPyrroleCounterLoopExist(sa, pL, di[sa][1])) {
						if (!isTauPathAllowed43(ai)) {
							actFalseCarbonAcceptor = ai;
						}
						return true;
					}
					if (isHeteroDCorrect(sa)) {
						oddDist = true;
						// LOOP 43
						if (!isTauPathAllowed43(ai)) {
							actFalseCarbonAcceptor = ai;
						}
					} // if LOOP43
				} // if donor
				else { // acceptor
					if (isHeteroACorrect(sa)) {
						if (isArA(sa)) {
							if (!isTauPathAllowed43(ai)) {
								actFalseCarbonAcceptor = ai;
							}
							 // LOOP 53
							if (isTauPathAllowed_53(sa, ai, di[sa][1])) {
								// The original atom is marked in forcedA, which isActiveAtom and
								// isTidedAliAcc read later.
								forcedA[ai] = true;
								return true;
							}
							oddDist = true;
						} else {
							if (forcedA[sa]) {
								oddDist = true;
							}
							if (isTauPathAllowed42(ai, sa)) {
								oddDist = true;
							}
						}
					}
				}
			} else { // even number
				if (isDonor(sa)) {
					if (isHeteroDCorrect(sa)) {
						if (isAraOpen(sa, ai)) {
							if (ai != -1) {
								if (!isTauPathAllowed43(ai)) {
									actFalseCarbonAcceptor = ai;
								}
								if (isArA(ai)) {
									forcedA[ai] = true;
								}
							}
							return true;
						}
					}
				} else { // acceptor
					if (isHeteroACorrect(sa)) {
						if (isAraAccOpen(sa, ai)) {
							if (ai != -1) {
								if (!isTauPathAllowed43(ai))
								{
									actFalseCarbonAcceptor = ai;
								}
								forcedA[ai] = true;
							}
							return true;
						}
					}
				}//else
			}//else
			j++;
		}// while
		if (terminalBonded && !oddDist) {
			oddDist = false;
		}
		return false;
	}

	/**
	 * True if it is allowed to move a charged center among a path from an
	 * original atom with odd path length.
	 *
	 * <p>An aromatic carbon with a donor or acceptor atom as neighbour is
	 * always allowed.
	 *
	 * @param ai original atom
	 * @return <code>true</code> if allowed
	 */
	private boolean isAllowedOddDist(int ai) {
		if (ai == -1) {
			return false;
		}
		if (!isArA(ai)) {
			return false;
		}
		if (!(protonC[ai] == 6)) {
			return false;
		}
		for (int i=0;i<cHtab[ai].length;i++) {
			int nb = cHtab[ai][i];
			if (nb < atomCount) {
				if (isAcceptor(nb) || isDonor(nb)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if the <code>pa</code> atom could store credit charge from the
	 * <code>root</code> atom.
	 *
	 * @param pa pre atom
	 * @param root root atom
	 * @return <code>true</code> if this must be accepted as a valid situation
	 * for the donor atom
	 */
	private boolean isCreditAraAcceptor(int pa, int root) {
		if (!isArA(root)) {
			return false;
		}
		if (!genericCalc) {
			return false;
		}
		if (protonC[root] != 6) {
			return false;
		}
		boolean critical = false;
		// Credit is given only when pa is aromatic, one bond from the root, and joined to it by an
		// aromatic bond.
		if ((di[pa][1] == 1) && (this.isArA(pa))) {
			MolBond mb = getBond(mol, pa, root, true);
			if ((getBondType(mb) == MolBond.AROMATIC) && isAlphaAliDonExist(pa, root)) {
				critical = true;
			}
		}
		return critical;
	}

	/**
	 *
	 * @param candidate start atom of the backward path walk
	 * @param criticalAcc atom where the walk stops
	 * @return true if there are two or more donors between two atoms in a ring
	 */
	private boolean isRightAraDA(int candidate, int criticalAcc) {
		int parent = di[candidate][2];
		int c = 0;
		// The walk follows parent links in di until it reaches criticalAcc, so criticalAcc must
		// lie on the parent chain of candidate; only donors at even distance are counted.
		while (parent != criticalAcc) {
			if (isDonor(parent) && !isOddNumber(di[parent][1])) {
				if (parent != criticalAcc) {
					c++;
				}
			}
			parent = di[parent][2];
		}
		if (c >= 2) {
			return true;
		}
		return false;
	}

	/**
	 * True if the aromatic nitrogen donor has exactly two aromatic acceptor
	 * neighbours and one of them has an alpha aromatic acceptor at the same
	 * distance.
	 *
	 * @param sa aromatic nitrogen donor
	 * @param pL maximal path length
	 * @param dist distance of <code>sa</code> from the original atom
	 */
	private boolean isPyrroleCounterLoopExist(int sa, int pL, int dist) {
		if (protonC[sa] != 7) {
			return false;
		}
		if (!isArA(sa)) {
			return false;
		}
		// With pL = 4, only dist = 1 passes, since 1 + 3 = 4; dist = 3 gives 6 and fails.
		if (dist + 3 > pL) {
			return false;
		}
		int sideCond = 0;
		int acc1, acc2;
		boolean accCond = false;
		for (int i = 0; i < cHtab[sa].length; i++) {
			int nb = cHtab[sa][i];
			if (nb < atomCount) {
				if (isArA(nb) && isAcceptor(nb)) {
					acc1 = nb;
					sideCond++;
					if (isAlphaAraAccExist(acc1, true)) {
						// acc2 is the atom left in actAtomIndx by isAlphaAraAccExist, so nothing
						// may run between that call and this read.
						acc2 = actAtomIndx;
						if (di[acc2][1] == di[acc1][1]) {
							accCond = true;
						}
					}
				}
			}
		}
		// Exactly two aromatic acceptor neighbours are required; a third one makes the result
		// false even when accCond holds.
		if (accCond && (sideCond == 2)) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param araAcc nitrogen acceptor
	 * @param araDon aromatic jumper carbon donor
	 * @return true if the aromatic neighbours of the two atoms have a
	 * common neighbour
	 */
	private boolean isFiveMemAraLoopExist(int araAcc, int araDon) {
		if (araAcc == -1) {
			return false;
		}
		if (protonC[araAcc] != 7) {
			return false;
		}
		if (!isArA(araDon)) {
			return false;
		}
		if (!isJumperCarbon(araDon)) {
			return false;
		}
		if (di[araDon][1] != 1) {
			return false;
		}
		int Z = getAraNb(araDon, araAcc);
		if (Z == -1) {
			return false;
		}
		int X = getAraNb(araAcc, araDon);
		if (X == -1) {
			return false;
		}
		if (isCommonNbExist(X, Z)) {
			return true;
		}
		return false;
	}

	/**
	 * True if specified atom is a nitrogen, which has a non-single bond
	 * and an acceptor neighbour.
	 *
	 * <p>The role of this question is to exclude tautomers like:
	 * <pre>
	 * <--->O-->N=O-->
	 * </pre>
	 *
	 * @param sa specified atom index
	 * @param m input molecule
	 * @return <code>true</code> if such a nitrogen was found.
	 */
	private boolean isPreHeteroAcc(int sa, Molecule m) {
		boolean cond1 = false;
		boolean cond2 = false;
		if (m.getAtom(sa).getAtno() != 7) {
			return false;
		}
		int L = cHtab[sa].length;
		// A neutral nitrogen passes only with exactly two neighbour entries; a charged one passes
		// with any count.
		if ((L != 2) && (atomArray[sa].getCharge() == 0)) {
			return false;
		}
		int bt;
		for (int i = 0; i < L; i++) {
			int nb = cHtab[sa][i];
			if (nb < atomCount) {
				bt = getBond(sa, nb).getType();
				if (bt != MolBond.SINGLE) {
					cond1 = true;
				}
				if (isAcceptor(nb)) {
					cond2 = true;
				}
			}
		}
		if (cond1 && cond2) {
			return true;
		}
		return false;
	}

	/**
	 * True if a heteroatom acceptor atom could be found starting from the
	 * <code>ai</code> atom within <code>pL</code> distance.
	 *
	 * @param c count of unsaturated bonds originated from <code>ai</code>
	 * @param ai the original atom
	 */
	private boolean isHeteroAcceptorExist(int c, int ai) {
		int j = 0;
		if (c == 0) {
			return false;
		}
		int y = pL;
		if (c < (pL / 2)) {
			y = 2 * c;
		}
		while (j < sphereSize) {
			int sa = sAtom[j];
			if (protonC[sa] == 6) {
				j++;
				continue;
			}
			if (di[sa][1] > y) {
				j++;
				continue;
			}
			if (isOddNumber(di[sa][1])) {
				j++;
				continue;
			}
			if (isAcceptor(sa)) {
				if (isArA(sa)) {
					// Only even distances are tested. Aromatic acceptors also need a double bond
					// and isAliDonOpen; aliphatic ones need an unsaturated bond toward the root.
					if (isDoubleBondedAraAtom(sa) && isAliDonOpen(sa, ai)) {
						return true;
					}
				} else {
					if (isUnsaturatedAcceptor(sa, di[sa][1])) {
						return true;
					}
				}
			} else {
				if (isDonor(sa) && isArA(sa)) {
					if (isAliDonOpen(sa, ai)) {
						return true;
					}
				}
			}
			j++;
		}
		return false;
	}

	/**
	 * True if a heteroatom donor atom could be found starting from a
	 * carbon atom within <code>pL</code> distance.
	 *
	 * @param c count of unsaturated bonds originated from the carbon atom
	 */
	private boolean isHeteroDonorExist(int c) {
		int j = 0;
		if (c == 0) {
			return false;
		}
		int y = pL;
		if (c < (pL / 2)) {
			y = 2 * c;
		}
		while (j < sphereSize) {
			int sa = sAtom[j];
			if (protonC[sa] == 6) {
				j++;
				continue;
			}
			if (di[sa][1] > y) {
				j++;
				continue;
			}
			if (isOddNumber(di[sa][1])) {
				j++;
				continue;
			}
			if (isDonor(sa)) {
				if (isHeteroDCorrect(sa)) {
					return true;
				}
			} else { // acceptor
				if (isAcceptor(sa)) {
					if (isHeteroACorrect(sa)) {
						if (actCDonor != -1) {
							// When actCDonor is set, the first correct acceptor in sphere order
							// decides the result, and later atoms are not examined.
							return isAraAccOpen(sa, -1);
						}
						return true;
					}
				}
			}
			j++;
		}
		return false;
	}

	/**
	 * True if an acceptor atom is bonded with a non-single bond to a
	 * neighbour, which is accessed by a distance less than <code>dist</code>
	 * from the original atom.
	 *
	 * @param acc acceptor atom
	 * @param dist search within this distance
	 * @return <code>true</code> if an unsaturated acceptor was found
	 */
	private boolean isUnsaturatedAcceptor(int acc, int dist) {
		int bt, nb;
		for (int i = 0; i < cHtab[acc].length; i++) {
			nb = cHtab[acc][i];
			if (nb < atomCount) {
				bt = getBond(acc, nb).getType();
				// A neighbour at a smaller distance lies toward the root, e.g. an acceptor at
				// distance 2 whose multiple bond goes to an atom at distance 1.
				if (bt != MolBond.SINGLE && (di[nb][1] < dist)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the neighbours of an atom, which could be new carbon donors.
	 * <p>Such a neighbour is a non-aromatic carbon with hydrogens and four
	 * neighbours, which passes <code>isNGenAble</code>. The result is given
	 * only if the atom also has a donor, acceptor or aromatic neighbour.
	 *
	 * @param a the original atom
	 * @return array of new potential donor atoms (unused slots are -1), or null
	 */
	private int[] getNewTerminalCarbonDonor(int a) {
		int c = 0, nb, k = 0;
		int[] y = new int[]{-1, -1, -1, -1, -1, -1};
		for (int i = 0; i < cHtab[a].length; i++) {
			nb = cHtab[a][i];
			if (nb < atomCount) {
				if ((isDonor(nb)) || (isAcceptor(nb))) {
					c++;
				} else {
					if (isArA(nb)) {
						c++;
					} else {
						if (initHCount[nb] != 0) {
							if ((protonC[nb] == 6) &&
									(cHtab[nb].length == 4) &&
									isNGenAble(nb)) {
								// Only six slots exist, so at most six qualifying neighbours fit;
								// callers must stop at the first -1.
								y[k] = nb;
								k++;
							}
						}
					}
				}
			}
		}
		// A result needs both a candidate carbon and at least one donor, acceptor or aromatic
		// neighbour.
		if ((c == 0) || (k == 0)) {
			return null;
		}
		return y;
	}

	/**
	 * Excludes useless donors and acceptors between Donor and Acceptor
	 * arrays.
	 *
	 */
	private void excludeFalseDonAccAtom() {
		if (!genericCalc) {
			return;
		}
		int[] td = new int[atomCount];
		int a, t, j, h[];
		j = 0;
		h = new int[dCount];

		//donor
		for (int i = 0; i < dCount; i++) {
			a = Donors[i];
			if (protonC[a] == 6) {
				if (!isExcludedAtom(a)) {
					// isJustCarbon may leave restrict set to true, so it is cleared before each
					// new path calculation.
					restrict = false;
					// Path data for this atom must be built before the unsaturated bond count and
					// the isJustCarbon test, which read it.
					calcDelocPath(a, -1, -1);
					t = getUnsaturatedBondCount(a);
					if (isJustCarbon(a, t)) {
						heteroD[i] = -1;
					} else {
						td[j] = a;
						h[j] = heteroD[i];
						j++;
					}
				}
			} else {
				td[j] = a;
				h[j] = heteroD[i];
				j++;
			}
		}

		// Donors and heteroD are rebuilt together, so index i still pairs a donor with its heteroD
		// entry.
		dCount = j;
		Donors = new int[dCount];
		for (int i = 0; i < dCount; i++) {
			Donors[i] = td[i];
		}
		heteroD = new int[dCount];
		for (int i = 0; i < dCount; i++) {
			heteroD[i] = h[i];
		}
		// acceptor
		int[] ta = new int[atomCount];
		int[] ha = new int[aCount];
		j = 0;

		for (int i = 0; i < aCount; i++) {
			a = Acceptors[i];
			if (protonC[a] == 6) {
				if (!isExcludedAtom(a)) {
					restrict = false;
					calcDelocPath(a, -1, -1);
					t = getUnsaturatedBondCount(a);
					if (isJustCarbon(a, t))
					{
						heteroA[i] = -1;
					}
					else
					{
						if (isBlockedDBondedAcceptor(a)) {
							if (!isActiveKetenCreator(a, true)) {
								heteroA[i] = -1;
								// A blocked double bonded carbon acceptor is dropped unless
								// isActiveKetenCreator accepts it.
								continue;
							}
						}
						ta[j] = a;
						ha[j] = heteroA[i];
						j++;
					}
				}
			} else {
				if (isExclAli(a)) {
					heteroA[i] = -1;
				} else {
					if (isTidedAliAcc(a)) {
						heteroA[i] = -1;
					} else {
						ta[j] = a;
						ha[j] = heteroA[i];
						j++;
					}
				}
			}
		}
		aCount = j;
		Acceptors = new int[aCount];
		for (int i = 0; i < aCount; i++) {
			Acceptors[i] = ta[i];
		}
		heteroA = new int[aCount];
		for (int i = 0; i < aCount; i++) {
			heteroA[i] = ha[i];
		}
	}

	/**
	 * @param ai aliphatic atom
	 * @return true if the ring atom is exclusively double bonded and the atom
	 * stored in <code>actAtomIndx</code> is aromatic or an excluded aliphatic atom
	 *
	 */
	private boolean isTidedAliAcc(int ai) {
		if (!genericCalc) {
			return false;
		}
		// Aromatic, forced and already excluded atoms are never reported, and only ring atoms are
		// tested.
		if (isArA(ai) || forcedA[ai] || isExclAli(ai)) {
			return false;
		}
		if (!charge.isInRing()[ai]) {
			return false;
		}
		// is an acceptor exclusively double bonded
		if (isDBondedExactly(ai)) {
			// actAtomIndx is read as isDBondedExactly left it, so the two steps must stay
			// adjacent.
			int a = actAtomIndx;
			if (isArA(a)) {
				return true;
			}
			if (isExclAli(a)) {
				return true;
			}

		} else {
			return false;
		}
		return false;
	}

	/**
	 * True if the atom is an exclusively double bonded, non-aromatic,
	 * non-ring carbon with hydrogens.
	 *
	 * @param a the atom
	 * @param active the test is done only if true
	 */
	private boolean isActiveKetenCreator(int a, boolean active) {
		if (!active) {
			return false;
		}
		if (protonC[a] != 6) {
			return false;
		}
		if (!isDBondedExactly(a)) {
			return false;
		}
		if (!isHExist(a)) {
			return false;
		}
		if (isArA(a)) {
			return false;
		}
		if (charge.isInRing()[a]) {
			return false;
		}
		return true;
	}

	/**
	 * Stores one new atom Idx in the exAra array (excluded aromatic
	 * atom array).
	 *
	 * @param ai the atom to store
	 */
	private void addExclAraAtoms(int ai) {
		int[] ea = new int[exclAra];
		for (int i = 0; i < exclAra; i++) {
			ea[i] = exAra[i];
		}
		// exAra grows by one per call with a full copy, and duplicates are not checked here;
		// isJustCarbon checks isExcludedAtom before calling.
		exAra = new int[exclAra + 1];
		for (int i = 0; i < exclAra; i++) {
			exAra[i] = ea[i];
		}
		exAra[exclAra] = ai;
		exclAra++;
	}

	private void extendExAra() {
		for (int i = 0; i < atomCount; i++) {
			// Aromatic atoms already removed from delocalization are added to exAra.
			if (delocAble[i] == -1) {
				if (isArA(i)) {
					addExclAraAtoms(i);
				}
			}
		}
	}

	/**
	 * True if no active donor, acceptor or heteroatom is in the sphere of
	 * the original carbon atom.
	 *
	 * @param ai original atom
	 * @param c count of unsaturated bonds
	 */
	private boolean isJustCarbon(int ai, int c) {
		if (ChangeYlide) {
			if (atomArray[ai].getCharge() < 0) {
				return false;
			}
		}
		if (upari[ai]) {
			return false;
		}
		int z[] = new int[4];
		boolean active = isActiveAtom(c, ai);
		boolean notIns = false;
		if (!insulatorAtom) {
			notIns = true;
		}
		if (!active) {
			if (rings.isInRing()[ai] || isChargedAra(ai)) {
				restrict = true;
				// The loop below reads four entries, so this result must have at least four, with
				// -1 for unused ones.
				z = getNbSphereAtoms(nbCount[ai]);
				boolean find = false;
				for (int v = 0; v < 4; v++) {
					if (find) {
						continue;
					}
					if (z[v] == -1) {
						continue;
					}
					if (rings.isInRing()[z[v]] || isChargedAra(z[v])) {

						// Each retry rebuilds the path data with a neighbouring sphere atom as the
						// second start; after the first active result, the remaining entries are
						// skipped.
						calcDelocPath(ai, z[v], ai);

						c = getUnsaturatedBondCount(ai);
						active = isActiveAtom(c, ai);
						if (active) {
							find = true;
						}
						if (!insulatorAtom) {
							notIns = true;
						}
					}
				}
			}
		}

		if (active) {
			return false;
		} else {
			// Carbons with four neighbour entries and jumper carbons get delocAble -1 instead of
			// an entry in an exclusion array.
			if (cHtab[ai].length != 4 && !isJumperCarbon(ai)) {
				if (!isTerminalDBCarbonAcceptor(ai)) {
					if (notIns && !isExcludedAtom(ai)) {
						if (!isArA(ai)) {
							// exAli is not grown here, unlike exAra, so it must already have room
							// for one more entry.
							exAli[exclAli] = ai;
							exclAli++;
						} else {
							addExclAraAtoms(ai);
						}
					}
				}
			} else {
				delocAble[ai] = -1;
			}
		}
		// Every inactive atom returns true, whether or not it was recorded as excluded.
		return true;
	}

	/**
	 * Identifies the
	 * charged aromatic atom.
	 *
	 * @param ai the original atom
	 * @return <code>true</code> if the atom is aromatic and charged
	 */
	private boolean isChargedAra(int ai) {
		if (isArA(ai)) {
			if (atomArray[ai].getCharge() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Terminal double or triple bonded acceptor atom.
	 *
	 */
	private boolean isTerminalDBCarbonAcceptor(int ai) {
		int bt, nb;
		int c = 0;
		for (int i = 0; i < cHtab[ai].length; i++) {
			nb = cHtab[ai][i];
			if (nb < atomCount) {
				bt = getBond(ai, nb).getType();
				if ((bt == MolBond.DOUBLE) || (bt == MolBond.TRIPLE)) {
					// c is recounted over the same neighbours for each multiple bond, so it only
					// matters that one exists; without a double or triple bond, c stays 0 and the
					// result is false.
					c = 0;
					for (int j = 0; j < cHtab[ai].length; j++) {
						int nnb = cHtab[ai][j];
						if (nnb < atomCount) {
							if (isDonor(nnb)||
									(isAcceptor(nnb)) ||
									(isExcludedAtom(nnb))) {
								c++;
							}
						}
					}
				}
			}
		}
		if (c == 1) {
			return true;
		}
		return false;
	}

	/**
	 * @param ai aliphatic atom
	 * @return true if the double bonded carbon partner of the atom is a
	 * terminal non-acceptor atom, or if no neighbour of the atom is a donor,
	 * acceptor or excluded atom (also when the atom is not double bonded)
	 *
	 */
	private boolean isBlockedDBondedAcceptor(int ai) {
		int c = 0, nb;
		boolean db = false;
		int critical = -1;
		if (isDBonded(ai)) {
			db = true;
			// actAtomIndx is read as isDBonded left it.
			if (protonC[actAtomIndx] == 6) {
				critical = actAtomIndx;
				if (isTerminalDBondedAtom(critical)) {
					if (!isAcceptor(critical)) {
						return true;
					}
				}
			}
		}
		if (db) {
			for (int i = 0; i < cHtab[ai].length; i++) {
				nb = cHtab[ai][i];
				if (nb < atomCount) {
					if ((isDonor(nb)) || (isAcceptor(nb))) {
						c++;
					} else {
						if (isExcludedAtom(nb)) {
							c++;
						}
					}
				}
			}
		}
		// An atom that is not double bonded leaves c at 0 and is reported as blocked.
		if (c == 0) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param ai the atom
	 * @return true if exactly one neighbour of the atom is a donor, an
	 * acceptor or an excluded atom
	 *
	 */
	private boolean isTerminalDBondedAtom(int ai) {
		int nb;
		if (ai == -1) {
			return false;
		}
		int c = 0;
		for (int i = 0; i < cHtab[ai].length; i++) {
			nb = cHtab[ai][i];
			if (nb < atomCount) {
				if ((isDonor(nb)) || (isAcceptor(nb)) ||
						(isExcludedAtom(nb))) {
					c++;
				}
			}
		}
		if (c == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Removes from exAli all atoms, which are terminal double bonded atoms.
	 */
	private void excludeTerminalDBondedAtom() {
		int i, k, exa[], y;
		exa = new int[exclAli];
		k = 0;
		for (i = 0; i < exclAli; i++) {
			if (isTerminalDBondedAtom(exAli[i])) {
				exa[i] = -1;
				k++;
			} else {
				exa[i] = exAli[i];
			}
		}
		if (k != 0) {
			exclAli -= k;
			exAli = new int[exclAli];
			y = 0;
			// The copy runs over the old length, exclAli + k, and skips the -1 marks.
			for (i = 0; i < exclAli + k; i++) {
				if (exa[i] != -1) {
					exAli[y] = exa[i];
					y++;
				}
			}
		}
	}

	/**
	 * True if any active donor or acceptor atom is in the sphere of this atom.
	 *
	 * @param ai original atom
	 * @param c count of unsaturated bonds originated from <code>ai</code>
	 */
	private boolean isActiveAtom(int c, int ai) {
		if (c == 0) {
			return false;
		}
		int y = pL;
		if (c < (pL / 2)) {
			y = 2 * c;
		}
		int sa;
		int j = 0;
		boolean active = false;
		insulatorAtom = true;
		while (j < sphereSize) {
			sa = sAtom[j];
			if (protonC[sa] == 6) {
				j++;
				continue;
			}
			if (di[sa][1] > y) {
				j++;
				continue;
			}
			if (isOddNumber(di[sa][1])) {
				if (isJumperCarbon(ai)) {
					if (di[sa][1] == 1) {
						active = true;
					}
				} else {
					if (forcedA[sa]) {// LOOP54
						if (isJumperNbExist(sa, ai)) {
							if (di[sa][1] == 1) {
								active = true;
							}
						}
					}
				}
			} else {
				// Any non-carbon at even distance within y makes the atom active.
				active = true;
			}
			// insulatorAtom turns false as soon as any non-carbon lies within y, even if it does
			// not make the atom active.
			insulatorAtom = false;
			j++;
			continue;
		}
		if (active) {
			return true;
		}
		return false;
	}

	/**
	 * True if the atom is stored in the excluded aromatic or aliphatic atom array.
	 */
	private boolean isExcludedAtom(int ai) {
		int i;
		// Aromatic atoms are looked up only in exAra, and the others only in exAli.
		if (isArA(ai)) {
			for (i = 0; i < exclAra; i++) {
				if (exAra[i] == ai) {
					return true;
				}
			}
		} else {
			for (i = 0; i < exclAli; i++) {
				if (exAli[i] == ai) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts and stores the initial amount of implicit hydrogens on every atom.
	 *
	 */
	private void setInitHCount() {
		initHCount = new int[atomCount];
		for (int i = 0; i < atomCount; i++) {
			initHCount[i] = atomArray[i].getImplicitHcount();
		}
	}

	/**
	 * Computes the delocalized electron count
	 *
	 */
	private void setInitECount() {
		initECount = new int[atomCount];
		for (int i = 0; i < atomCount; i++) {
			initECount[i] = 0;
			// Atoms excluded from delocalization keep 0, so delocAble must be set before this
			// runs.
			if (delocAble[i] != -1) {
				initECount[i] = getBondingECount(i);
			}
		}
	}

	private int getBondingECount(int ai) {
		int bt, nb, c = 0;
		for (int i = 0; i < cHtab[ai].length; i++) {
			nb = cHtab[ai][i];
			if (nb < atomCount) {
				bt = getBond(ai, nb).getType();
				/* bond type 9 is counted as a single bond. */
				if (bt == 9) {
					bt = MolBond.SINGLE;
				}
				if (delocAble[nb] != -1) {
					// The bond type is used as its order, and each order counts two electrons. For
					// example, one double and one single bond to delocalizable neighbours give 2*2
					// + 2*1 = 6.
					c = c + 2 * bt;
				}
			}
		}
		return c;
	}

	/**
	 * Stores the neighbour count of each atom without its implicit hydrogens.
	 */
	private void setNbCount() {
		nbCount = new int[atomCount];
		for (int i = 0; i < atomCount; i++) {
			// The length of cHtab[i] counts every entry, so implicit hydrogens are taken off here.
			nbCount[i] = cHtab[i].length - atomArray[i].getImplicitHcount();
		}
	}

	private void setProtonCount() {
		protonC = new int[atomCount];
		for (int i = 0; i < atomCount; i++) {
			protonC[i] = atomArray[i].getAtno();
		}
	}

	private void setMassNumber() {
		mass = new double[atomCount];
		for (int i = 0; i < atomCount; i++) {
			mass[i] = atomArray[i].getMass();
		}
	}

	/**
	 * Stores aromatic atoms in the molecule.
	 */
	private void setArAtoms() {
		aAtom = new int[atomCount];
		araCount = 0;
		for (int i = 0; i < atomCount; i++) {
			// Aromaticity comes from oMol, not mol, and any aromatic bond marks the atom; oMol
			// must have at least atomCount atoms in the same order.
			if (oMol.getAtom(i).hasAromaticBond()) {
				aAtom[i] = 1;
				araCount++;
			}
		}
	}

	/**
	 * Stores the initial bond types towards delocalizable neighbours.
	 */
	private void setInitBonds() {
		initBonds = new int[atomCount][];
		for (int i = 0; i < atomCount; i++) {
			int s = 0;
			for (int x = 0; x < cHtab[i].length; x++) {
				if (cHtab[i][x] < atomCount) {
					if (delocAble[cHtab[i][x]] != -1) {
						s++;
					}
				}
			}
			// The count pass uses the same filter as the fill pass, so k ends at s and entries
			// follow the order of cHtab[i].
			initBonds[i] = new int[s];
			int nb, bond, k = 0;
			for (int j = 0; j < cHtab[i].length; j++) {
				nb = cHtab[i][j];
				if (nb < atomCount) {
					if (delocAble[nb] != -1) {
						bond = getBond(i, nb).getType();
						initBonds[i][k] = bond;
						k++;
					}
				}
			}
		}
	}

	private void setLPCount() {
		initLPCount = new int[atomCount];
		LPc = new LonePairCounter();
		// The array allocated above is replaced by the one returned for oMol.
		initLPCount = LPc.getLonePairCount(oMol);
	}

	/**
	 *
	 * Counts and stores the initial amount of radicals on each atom.
	 *
	 */
	private void setRCount() {
		radicalExist = false;
		initRCount = new int[atomCount];
		int rc;
		for (int i = 0; i < atomCount; i++) {
			if (protonC[i] != 130) {
				rc = atomArray[i].getRadical();
				switch (rc) {
					case 1:
						rc = 1;
						break;
					case 2:
						rc = 2;
						break;
					case 3:
						rc = 3;
						break;
					case 6:
						rc = 2;
						break;
					case 7:
						rc = 3;
						break;
					case 10:
						rc = 2;
						break;
					case 11:
						rc = 3;
						break;
					default:
						rc = 0;
				}

				if (rc != 0) {
					radicalExist = true;
				}
				initRCount[i] = rc;
			}
		}
		// With getResStructures set, radicalExist is true even when no atom has a radical.
		if (getResStructures) {
			radicalExist = true;
		}
	}

    protected int getRadCount(int tindex) {
        if (radicalExist) {
            int rc = 0;
            // The index equal to tautomerCount reads the initial radical counts instead of a
            // stored tautomer. Without radicals the result is 0 and nothing is summed.
            if (tindex == tautomerCount) {
                for (int i = 0; i < atomCount; ++i) {
                    rc += initRCount[i];
                }
            } else {
                for (int i = 0; i < atomCount; ++i) {
                    rc += getResonantRCount(i, tindex);
                }
            }
            return rc;
        }
        return 0;
    }

    private void initSimpleTauCreation() {
        
        this.baseTautomer = true;
        this.latentTCreation = false;
        this.DDorAACouple = false;
        // tautomerType 1 enables the charge-migration rule, the aromatic bridge test and the
        // anionic donor case in setDonorType.
        this.tautomerType = 1;
    }

    private void createSimpleTautomers() {
        this.initSimpleTauCreation();
        
        int i;
        for (i = 0; i < this.dCount && !isTauStop(); ++i) {	/* AD couples */
            for (int j = 0; j < this.aCount && !isTauStop(); ++j) {
                int a = this.Acceptors[j];
                int d = this.Donors[i];
                // Only atoms with the same IslandIndex are paired. Each pair is tried in both
                // directions by swapping the donor and acceptor roles.
                if (this.IslandIndex[a] == this.IslandIndex[d]) {	/* same '*' */
                    this.createDelocIsland(d, a);
                    a = this.Donors[i];
                    d = this.Acceptors[j];
                    this.createDelocIsland(d, a);
                }
            }
        }
        
        // DDorAACouple stays true after these loops. The j > i bounds visit each unordered pair
        // once, and the role swap covers the other direction.
        this.DDorAACouple = true; /* AA and DD couple */
        for (i = 0; i < this.dCount - 1 && !isTauStop(); ++i) {	/* DD couples */
            for (int j = i + 1; j < this.dCount && !isTauStop(); ++j) {
                int a = this.Donors[j];
                int d = this.Donors[i];
                if (this.IslandIndex[a] == this.IslandIndex[d]) {
                    this.createDelocIsland(d, a);
                    a = this.Donors[i];
                    d = this.Donors[j];
                    this.createDelocIsland(d, a);
                }
            }
        }
        for (i = 0; i < this.aCount - 1 && !isTauStop(); ++i) {	/* AA couples */
            for (int j = i + 1; j < this.aCount && !isTauStop(); ++j) {
                int a = this.Acceptors[j];
                int d = this.Acceptors[i];
                if (this.IslandIndex[a] == this.IslandIndex[d]) {
                    this.createDelocIsland(d, a);
                    a = this.Acceptors[i];
                    d = this.Acceptors[j];
                    this.createDelocIsland(d, a);
                }
            }
        }

        // The reverse latent path is set only when at least one tautomer exists and latent
        // creation has not been stopped.
        if (this.tautomerCount != 0) {	/* has tautomer and !latentTauStop */
            if (!this.latentTauStop) {
                this.setReverseLPath(this.latentTauCount);
            }
        }

    }

    private int getExpectedTauCount() {
        int c = 0;
        for (int i = 0; i < this.getTCount(); ++i) {
            if (this.tauCouples[i][0] == 0 && this.tauCouples[i][1] == 0) {
                ++c;
            }
        }
        // Numerically rr equals aCount * c: with aCount 3, dCount 2, c 4 it is 1.5 * 8 = 12. With
        // dCount 0, s2 is 0.0 and s3 is infinite or NaN, so rr is NaN and the cast returns 0.
        double s1 = (double) c / this.dCount;
        double s2 = this.dCount * c; /* dCount*c */
        double s3 = (double) this.aCount / this.dCount;	/* aCount / dCount */
        double rr = s3 * s2;
        return (int) rr;
    }

    private void setDonorType(int don, int ti) {	/* check valenceDonor */

        this.donorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.donorType[i] = -1;
        }

        // tPath layout: index 0 is the acceptor, index 1 its neighbour, the last index the donor
        // and the one before it the donor's neighbour. A path therefore needs at least two atoms;
        // with exactly two, don equals accNb and the donor is bonded straight to the acceptor.
        int donNb = this.tPath[ti][this.tPath[ti].length - 2]; /* don's neighbour */
        int acc = this.tPath[ti][0];	/* AcceptorIndex */
        int accNb = this.tPath[ti][1];	/* acc's neighbour */
        int lpc = this.getParentLPCount(don);
        int pchg;
        int dbc = 0;
        this.methylDonor = false;
        // actMultiplicity says how many donorType/acceptorType entries the callers read: 1 by
        // default, 6 for a radical donor or when resonance structures are requested. Entries left
        // at -1 are disabled.
        this.actMultiplicity = 1;

        if (this.radicalExist) {
            if (this.getParentRCount(don) > 0) {
                this.donorType[4] = 8;
                this.donorType[5] = 7;
                if (this.getBondType(acc, accNb) > 1) {
                    this.donorType[0] = 1;
                }
                this.actMultiplicity = 6;
            }
        }
        if (this.getResStructures) {
            if (this.isCoordinativeBondExist(don)) {
                for (int i = 0; i < 6; ++i) {
                    this.donorType[i] = 10;
                    return;
                }
            }
            this.actMultiplicity = 6;
            pchg = this.getParentCharge(don);
            dbc = this.getParentBType(don, donNb);

            if (lpc > 0) {
                this.donorType[1] = 3;
            }

            if (pchg < 0) {
                if (lpc > 0) {
                    this.donorType[1] = 3;
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                    if (this.donorType[0] == 1) {
                        this.donorType[3] = 6;
                    }
                }
            }

            if (dbc > 1) {
                if (pchg == 0 || pchg > 0)
                {
                    this.donorType[2] = 2;
                }
                if (this.donorType[0] == 1) {
                    this.donorType[3] = 6;
                }
            }

            if (pchg == 0) {
                if (this.isSingleBonded(don)) {
                    if (this.protonC[don] != 6 && lpc > 0) {
                        if (this.isMetalNbExist(don)) {
                            this.donorType[1] = 10;
                        } else {
                            this.donorType[1] = 3;
                        }
                    }
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                } else {

                    this.donorType[2] = 2;
                }
            }

        } /* NOT GETRESTRUCTURES */ else {
            if (!this.getChargeFlag() && !this.radicalExist) {
                if (this.isSingleBonded(don)) {
                    if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                        this.methylDonor = true;
                        this.donorType[0] = 3;
                    } else if (lpc > 0) {
                        pchg = this.getParentCharge(don);
                        if (this.getParentHCount(don) != 0) {
                            this.methylDonor = true;
                            this.donorType[0] = 3;
                        } else if (this.tautomerType == 1 && pchg == -1) {
                            this.donorType[0] = 3; /* allows rsNao-*/

                        }
                    } else if (this.protonC[don] > 10 && this.getParentHCount(don) != 0) {
                        this.methylDonor = true;
                        this.donorType[0] = 3;

                    }
                } else if (lpc > 0) {
                    if (this.getParentHCount(don) != 0) {
                        if (this.isTerminalKetene(don)) {
                            this.donorType[0] = 3;
                        }
                    } else if (this.getParentCharge(don) < 0) {
                        this.donorType[0] = 3; /* allows rsNao- */

                    }
                } else if (this.isCHdbX(don)) {
                    this.donorType[0] = 3;
                }
            } else {
                pchg = this.getParentCharge(don);
                dbc = this.getBondType(don, donNb);
                if (this.donorType[0] != 1)
                {
                    if (pchg < 0) {
                        if (lpc != 0)
                        {
                            if (this.isRightLP(don)) {
                                this.donorType[0] = 3;
                            } else if (dbc > 1) {
                                this.donorType[0] = 2;
                            }
                        }
                        else if (dbc > 1) {
                            this.donorType[0] = 2;
                        }
                    } else if (pchg == 0) {
                        if (this.isSingleBonded(don)) {
                            if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                                this.methylDonor = true;
                                this.donorType[0] = 3;

                            } else if (lpc > 0) {
                                this.donorType[0] = 3;
                            }
                        } else if (dbc > 1) {
                            this.donorType[0] = 2; /*0/0& C=N ->CH3*/
                        } else if (dbc == 1) {
                            if (this.protonC[don] == 16 && this.getParentHCount(don) != 0) {
                                this.donorType[0] = 3;
                            }
                        }
                    }
                } else if (dbc > 1 && don == accNb) {
                    this.donorType[0] = 6;
                }
            }
        }
    }

    private boolean isCoordinativeBondExist(int ai) { /* --- */
        int nb;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            nb = this.cHtab[ai][i];
            // cHtab can list indices at or above atomCount; every neighbour loop skips them.
            if (nb >= this.atomCount) {
                continue;
            }
            if (this.getParentBType(ai, nb) == 9) {
                return true;
            }
        }
        return false;
    }

    private boolean isCHdbX(int a) {
        if (this.isArA(a)) {
            return false;
        }

        if (this.getParentHCount(a) == 0) {
            return false;
        }

        int nb, bt;
        if (this.protonC[a] == 6) {
            if (this.nbCount[a] != 2) {
                return false;
            }
            for (int i = 0; i < this.cHtab[a].length; ++i) {
                nb = this.cHtab[a][i];
                if (nb < this.atomCount) {
                    bt = this.getParentBType(nb, a);
                    if (bt == 2) {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    private boolean isTerminalKetene(int a) {
        // Only protonC 7 atoms with a single neighbour can qualify.
        if (this.protonC[a] != 7) {
            return false;
        }

        if (this.nbCount[a] != 1) {
            return false;
        }

        if (this.isParentTerminalKetene(a)) {
            return true;
        }

        return false;
    }

    private boolean isParentTerminalKetene(int a) {
        int bt, nb;

        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }

            // A neighbour with protonC above 7 ends the search with false, even when a later
            // neighbour would match.
            if (this.protonC[nb] > 7) {
                return false;
            }

            // True when a neighbour double bonded to a has a second double bond to another atom.
            bt = this.getParentBType(nb, a);

            if (bt == -1) {
                return false;
            } else if (bt == 2) {
                int nnb;
                for (int j = 0; j < this.cHtab[nb].length; ++j) {
                    nnb = this.cHtab[nb][j];
                    if (nnb >= this.atomCount || nnb == a) {
                        continue;
                    }
                    bt = this.getParentBType(nnb, nb);

                    if (bt == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isResonantTerminalKetene(int a, int ti) {
        int bt, nb;
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }

            if (this.protonC[nb] > 7) {
                return false;
            }

            // Same test as isParentTerminalKetene but on the bond orders of tautomer ti.
            bt = this.getResonantBondType(nb, a, ti);
            if (bt == -1) {
                return false;
            } else if (bt == 2) {

                int nnb;
                for (int j = 0; j < this.cHtab[nb].length; ++j) {
                    nnb = this.cHtab[nb][j];
                    if (nnb >= this.atomCount || nnb == a) {
                        continue;
                    }

                    bt = this.getResonantBondType(nnb, nb, ti);

                    if (bt == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isRightLP(int don) {
        // An aromatic donor's lone pair counts only when all its bonds are single.
        if (this.isArA(don)) {
            if (!this.isSingleBonded(don)) {
                return false;
            }
        }
        return true;
    }

    private boolean isHSender(int don) {
        // This reads ActDonorType and ActAcceptorType, so it is only meaningful during the
        // multiplicity loop in storeSimpleADorAAorDD.
        if (!this.getResStructures) {
            // Charge -1 stops a methyl donor from sending its proton.
            if (this.methylDonor && (this.getParentCharge(don) != -1)) {
                return true; /* methyl */
            }
            if (this.ActDonorType == 3 && this.ActAcceptorType == 3) {
                if (this.getParentCharge(don) < 0) /*charged */ {
                    return false;
                }

                if (this.getParentHCount(don) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setAcceptorType(int acc, int ti) {	/* check valenceAcceptor */

        int accNb = this.tPath[ti][1];
        int don = this.tPath[ti][this.tPath[ti].length - 1];
        int pchg;
        this.acceptorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.acceptorType[i] = -1;
        }
        int accType = -1;
        boolean find = false;
        // QUESTION marks a positive acceptor doubly bonded to an adjacent donor; the loop below
        // resolves it per entry to 4 for donor type 3 and 5 otherwise.
        int QUESTION = -2;
        boolean RadAcc = false; /* true if parent radicalCount > 0 */

        /* ###### ChargeFull ######### */
        if (this.getChargeFlag() || this.radicalExist) {
            if (this.isCoordinativeBondExist(acc)) {
                for (int i = 0; i < 6; ++i) {
                    this.acceptorType[i] = 10;
                }
            }
            if (this.getParentRCount(acc) > 0) {
                RadAcc = true;
            }
            pchg = this.getParentCharge(acc);
            if (pchg > 0) {
                if (this.getBondType(acc, accNb) > 1) {
                    if (don == accNb) {
                        accType = QUESTION;
                        find = true;
                    } else {
                        if (this.isSingleBonded(acc)) {
                            accType = 4;
                        } else {
                            accType = 5;
                        }
                        find = true;
                    }
                } else {
                    accType = 4;
                    find = true;
                }

            } else if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                if (this.protonC[acc] != 6) {
                    if (this.isMetalNbExist(acc)) {
                        accType = 10;
                    }
                }
                find = true;
            } else {
                if (this.isNeutralHole(acc, ti)) {
                    accType = 4;
                    find = true;
                }
            }
        } else /* ################## NEUTRAL ACCEPTOR ###################### */ {
            if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                find = true;
            } else {

                if (this.isNeutralHole(acc, ti)) {
                    accType = 4;
                    find = true;
                }
            }
        }
        // An acceptor that matched none of the cases above gets type 3.
        if (!find) {
            accType = 3;
        }

        for (int i = 0; i < this.actMultiplicity; ++i) {
            // Types 8, 7 and 6 are kept only when the donor is bonded directly to the acceptor; 8
            // and 7 also need a radical on the acceptor. Otherwise the entry is disabled with -1.
            if (this.donorType[i] == 8) /* di-radical 7 VisibleProton */ {
                if (don == accNb && RadAcc) {
                    this.acceptorType[i] = 8;
                } else {
                    this.donorType[i] = -1;
                }
            } else if (this.donorType[i] == 3 && accType == QUESTION) {
                this.acceptorType[i] = 4;
            } //OXI
            else if (this.donorType[i] == 6) {
                if (don == accNb) {
                    this.acceptorType[i] = 6;
                } else {
                    this.donorType[i] = -1;
                }

            } /* END CASE 6 OXI*/ else if (accType == QUESTION) {
                this.acceptorType[i] = 5;
            } else {
                this.acceptorType[i] = accType;
            }

            if (this.donorType[i] == 1) {
                if (don == accNb) {
                    if (accType != 1) {
                        this.donorType[i] = -1;
                        this.acceptorType[i] = -1;
                    }
                }
            }

            if (this.donorType[i] == 7) /* VISIBLE PROTON */ {
                if (don == accNb) {
                    if (RadAcc) {
                        this.acceptorType[i] = 7;
                    } else {
                        this.donorType[i] = -1;
                        this.acceptorType[i] = -1;
                    }
                } else {
                    this.donorType[i] = -1;
                    this.acceptorType[i] = -1;
                }
            }  // END CASE 7 VisibleProton


        }	// END FOR

    }

    private boolean isNeutralHole(int a, int ti) {

        // A hole needs no lone pair, no radical and a bonding electron count below a full shell.
        if (this.getParentLPCount(a) != 0) {
            return false;
        }
        if (this.getParentRCount(a) != 0) {
            return false;
        }

        int be = this.getBondingECount(a, ti);

        if (this.isOpenShell(a, be)) {
            return true;
        }
        return false;
    }

    private int getBondingECount(int a, int ti) {
        int be = 2 * this.getParentECount(a);
        be += 2 * this.getParentHCount(a);
        int nb;
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }

            // Only bonds to neighbours with delocAble -1 count; bonds inside the delocalised
            // system are left out because the tautomer changes them.
            if (this.delocAble[nb] == -1) {
                be += 2 * this.getBond(a, nb).getType();
            }
        }
        return be;
    }

    private int getValenceCount(int a, int ti) {

        // Atoms outside the donor/acceptor list give -1, which every shell limit below treats as
        // open.
        int ai = this.getDonAccIndex(a);
        if (ai == -1) {
            return -1;
        }
        int RAD1Count = 0;
        int RAD2Count = 0;

        if (this.radicalExist) {
            RAD1Count = this.tRCount[ti][ai];
        }
        RAD2Count = this.implicitRCount[ti][ai];
        int lpc;
        lpc = this.tLPCount[ti][ai];

        int be;
        // Electron count: 2 per E count, 2 per hydrogen, 2 per bond order to non-delocalisable
        // neighbours, 2 per lone pair, plus the radical counts. With one H, one lone pair and two
        // single bonds that is 2 + 4 + 2 = 8.
        be = 2 * this.tECount[ti][a];
        be += 2 * this.tHCount[ti][ai];
        int nb;
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }
            if (this.delocAble[nb] == -1) {
                be += 2 * this.getBond(a, nb).getType();
            }
        }

        be += RAD1Count + 2 * lpc + RAD2Count;

        return be;
    }

    private boolean isOpenShell(int a, int ve) {

        // Limits: 8 electrons for protonC up to 10; above that, 12 when the gn value exceeds 5,
        // otherwise 10. A count below the limit is an open shell.
        if (this.protonC[a] <= 10) {
            if (ve < 8) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            if (ve < 12) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] <= 5) {
            if (ve < 10) {
                return true;
            }
        }
        return false;
    }

    private boolean isRightShell(int ai, int ti) {

        int a = this.getDonAccAtom(ai);
        // Atoms that are not on this tautomer's path keep their shell and are accepted, as are
        // atoms with a radical in the parent.
        if (!this.isPathAtom(a, ti)) {
            return true;
        }

        if (this.radicalExist && this.getParentRCount(a) > 0) {
            return true;
        }

        int ve = this.getValenceCount(a, ti);
        // For protonC up to 10 exactly 8 is accepted, and fewer only for protonC 6. Heavier atoms
        // need an even count no larger than their limit.
        if (this.protonC[a] <= 10) {
            if (ve == 8) {
                return true;
            }
            if (ve < 8) {
                if (this.protonC[a] == 6) {
                    return true;
                }
                return false;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            if (ve <= 12) {
                if (!this.isOddNumber(ve)) {
                    return true;
                }
            }
        } else if (this.gn[this.protonC[a]] <= 5) {
            if (ve <= 10) {
                if (!this.isOddNumber(ve)) {
                    return true;
                }
            }
        }
        return false;

    }

    private boolean isPreferedBondChange(int td, int ta, int d, int a) {

        // A donor type of -1 marks a disabled multiplicity entry.
        if (this.ActDonorType == -1) {
            return false;
        }

        if (!this.getResStructures) {

            int chgd = this.getParentCharge(d);
            int chga = this.getParentCharge(a);

            // Outside resonance mode a charged donor or acceptor allows only donor type 3 with
            // acceptor type 3 or 5.
            if (chgd != 0 || chga != 0) {
                if (td != 3) {
                    return false;
                }
                if (ta != 3 && ta != 5) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * --------------------- 
     * STORE SIMPLE AD OR DD OR AA TAUTOMERS 
     * ---------------------
     *
     */
    private void storeSimpleADorAAorDD(int d, int a, int ti) {
        // The slot at index tautomerCount is the working slot: a candidate is built there and
        // becomes a tautomer only when setSimpleTauCounter increments tautomerCount, after which
        // actT moves on to the next free slot.
        int actT = this.tautomerCount; /* tautomerCount has to increase */

        int ai = this.getDonAccIndex(a); /* acc's  index in tAtoms */
        int di = this.getDonAccIndex(d);
        this.tAtoms[actT][ai] = 1;
        this.tAtoms[actT][di] = -1;
        boolean lpStored = false;
        boolean find = false;
        this.setDonorType(d, actT);
        this.setAcceptorType(a, actT);

        this.TauCreated = false;
        this.ActAcceptorType = -1;
        this.ActDonorType = -1;
        if (this.isAllowedCouple(d, a, actT)) {
            for (int i = 0; i < this.actMultiplicity && !isTauStop(); ++i) {
                ActDonorType = this.donorType[i];
                this.ActAcceptorType = this.acceptorType[i];

                this.latentTautomer = false;
                this.TauCreated = false;
                if (this.isPreferedBondChange(this.ActDonorType, this.ActAcceptorType, d, a)) {
                    this.CopyPath(actT, ti);
                    this.setTautomer(actT);
                    if (this.isTautomerRight(actT)) {
                        this.setSimpleTauCounter(actT, d, a);
                        // getExpectedTauCount counts the couples whose two entries are both 0, so
                        // every couple that passes isTautomerRight here is counted, even when
                        // setSimpleTauCounter then rejects it.
                        this.tauCouples[actT][0] = 0; // invalid
                        this.tauCouples[actT][1] = 0; // invalid
                    }
                }
                // The latent path is stored at most once per donor/acceptor couple, whether or not
                // any multiplicity entry produced a tautomer.
                if (!this.TauCreated && !lpStored) {// store the latent path once
                    this.latentTautomer = true;
                    this.storeLatentPath(d, a, actT);
                    lpStored = true;
                }
                if (this.TauCreated) {
                    find = true;
                    if (!lpStored) {// store the latent path once
                        this.latentTautomer = true;
                        this.storeLatentPath(d, a, actT);
                        lpStored = true;
                    }
                    // A tautomer was just committed, so tautomerCount has already moved on; the
                    // acceptor +1 and donor -1 marks are written again into the new working slot
                    // for the next multiplicity entry.
                    actT = this.tautomerCount;
                    this.tAtoms[actT][ai] = 1;
                    this.tAtoms[actT][di] = -1;
                }
            }

            // The working slot at actT has not become a tautomer at this point, whichever path led
            // here.
            this.resetTa(actT);
        } /* IsAllowedCouple */ else {

            this.resetTa(actT);
            this.latentTautomer = true;
            this.storeLatentPath(d, a, actT);
        }

        this.setTauStop(this.tautomerCount);
        if (find) {
            TauCreated = true;
        }
    }

    private void CopyPath(int tnew, int texist) {
        // An existing path is never overwritten. The copy is element by element, so later edits to
        // tPath[tnew] leave tPath[texist] unchanged.
        if (this.tPath[tnew] == null) /* actual tautomer has no path */ {

            int L = this.tPath[texist].length;
            this.tPath[tnew] = new int[L];
            for (int i = 0; i < L; ++i) {
                this.tPath[tnew][i] = this.tPath[texist][i];
            }
        }
    }

    private boolean isIsoSter(int d, int a) {

        if (this.polarGroups.groupProperty[d] == 950) {
            if (this.polarGroups.groupProperty[a] == 3800) {
                return true;
            }
        }
        return false;
    }

    private boolean isChgMigrated(int ai, int ti) {
        // Only in tautomerType 1: an atom whose hydrogen count did not change but whose parent
        // charge is negative has moved charge rather than a proton.
        if (this.tautomerType == 1) {
            if (!this.isHMigrated(ai, ti)) {
                if (this.getParentCharge(ai) < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isHMigrated(int ai, int ti) {

        if (this.initHCount[ai] != this.getResonantHCount(ai, ti)) {
            return true;
        }
        return false;
    }

    /**
     * ---------------------
     * SET SIMPLE TAU COUNTER
     * ---------------------
     */
    private void setSimpleTauCounter(int ti, int d, int a) {
        this.setBaseHCount(ti);

        // chargeFlag is swapped for the charge-migration result while the counts and checks below
        // run, and restored at the end so the caller's value survives.
        boolean s = this.chargeFlag;
        this.chargeFlag = this.isChgMigrated(d, ti);


        this.setBaseTauCharge(ti);

        this.setTauLPCount(ti);

        if (this.getResStructures && this.getMajorRestructures) {
            if (!this.falseTautomer) {
                this.isLowEnergyLewisStructure(ti);
            }
        }

        if (!this.getResStructures && this.protectRadicalCount) {
            this.isRadicalCountChanged(ti); /* falseTau */
        }

        if (!this.falseTautomer && !this.getResStructures) {
            if (this.protectAromacity) {
                if (!this.isIsoSter(d, a)) {/* protected Sugar dehidrogen*/

                    // When protection applies, the candidate is rejected whenever it has fewer
                    // aromatic atoms than araCount, whatever isDBAraBridgeCreated returns.
                    if (!this.upari[a]) {
                        if (!this.oneCR4Allowed) {
                            int ac = this.getAromaticAtomCount(ti);
                            if (this.araCount > ac) {
                                if (this.isDBAraBridgeCreated(ti, d, a)) {

                                    this.falseTautomer = true;
                                } else {
                                    this.falseTautomer = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!this.falseTautomer && !this.getResStructures) {
            if (this.excludeAntiAromaticity) {
                this.isAntiAromatic(ti);
            }
        }

        // This increment is the only place a tautomer is committed; it needs every check above to
        // have passed and no equal tautomer to exist already.
        if (!this.falseTautomer && !this.isTauExistYet(ti)) {
            this.tautomerCount++; /* ^^^^^^^^^^^^^^^^^^^^^^^^^^ TAUTOMER CREATION !!! ^^^^^^^^^^^^^^^^^^^^^^^^^^ */
            this.TauCreated = true;
        }


        this.chargeFlag = s;
    }

    private boolean isDBAraBridgeCreated(int tchild, int d, int a) {
        int a1 = 0, a2 = 0;
        if (this.tautomerType == 1) {

            // Looks at each consecutive pair of path atoms that are both aromatic.
            for (int i = 0; i < this.tPath[tchild].length - 1; ++i) {
                a1 = this.tPath[tchild][i];
                a2 = this.tPath[tchild][i + 1];

                if (this.isArA(a1) && this.isArA(a2)) {

                    // A bond that was not type 4 in the input but is double in the tautomer counts
                    // as a bridge.
                    if (this.getInputBondType(a1, a2) != 4) {
                        if (this.getResonantBondType(a1, a2, tchild) == 2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void isLowEnergyLewisStructure(int ti) {
        int size = this.dCount + this.aCount;
        int i = 0;

        // A radical increase marks the candidate false but does not return, so the early returns
        // below still run and skip the remaining checks.
        if (this.isRadicalCountIncreased(ti)) {
            this.falseTautomer = true;
        }
        // A structure with fewer charges, or below with fewer radicals, is taken as lower energy
        // and skips every later check.
        if (this.isChgCountDecreased(ti)) {
            return;
        }

        if (this.isRadCountDecreased(ti)) {
            return;
        }

        if (!this.getResStructures) {
            if (this.isAromationBreaked(ti)) {
                this.falseTautomer = true;
            }
        }

        if (this.isMultiChargeFormed(ti)) {
            this.falseTautomer = true;
        }

        if (this.isRingKetenFormed(ti)) {
            this.falseTautomer = true;
        }

        // Each donor/acceptor index is checked until the first rule rejects the candidate. A wrong
        // shell is tolerated when isNO2Form accepts it.
        while (i < size && !this.falseTautomer) {
            if (!this.isRightShell(i, ti)) {
                if (!this.isNO2Form(i, ti)) {
                    this.falseTautomer = true;
                }
            }

            if (this.isChargeRepulsionCouple(i, ti)) {
                this.falseTautomer = true;
            }

            if (this.isCarbonChegedBond(i, ti)) {
                this.falseTautomer = true;
            }

            if (this.tautomerType != 2) {
                if (this.isAllowedChargeFormation(i, ti)) {
                    this.falseTautomer = true;
                }
            }
            ++i;
        }
    }

    private boolean isChgCountDecreased(int ti) {
        // For tautomerType 2 a decrease is never reported.
        if (this.tautomerType != 2) {
            int size = this.dCount + this.aCount;
            int pChgCount = 0; // parrent charge count
            int cChgCount = 0; // curr / resonant charge count
            int c;
            // Absolute charges are summed over donors and acceptors: a parent with +1 and -1 gives
            // 2, so a neutral tautomer, giving 0, counts as a decrease.
            for (int i = 0; i < size; ++i) {
                int a = this.getDonAccAtom(i);
                c = this.getParentCharge(a);
                if (c < 0) {
                    pChgCount += -1 * c;
                } else {
                    pChgCount += c;
                }
                c = this.getResonantCharge(a, ti);
                if (c < 0) {
                    cChgCount += -1 * c;
                } else {
                    cChgCount += c;
                }
            }

            if (cChgCount < pChgCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * The system determines the radical count of the donor and acceptor atoms
     * before and after the chemical structure change (not for combined tautomers).
     * If the radical count is decreasing then the chemical structure is considered as an invalid tautomer.
     *
     * @param ti The index of the actual tautomer
     * @return True if the radical count is decreasing.
     */

    private boolean isRadCountDecreased(int ti) {
        // Combined tautomers (type 2) are never rejected here. Radical counts are compared by
        // magnitude, so their sign is ignored.
        if (tautomerType != 2) {
            int size = dCount + aCount;
            int pRCount = 0;
            int cRCount = 0;
            for (int i = 0; i < size; i++) {
                int a = getDonAccAtom(i);
                int c = getParentRCount(a);
                if (c < 0)
                    pRCount += -1 * c;
                else
                    pRCount += c;
                c = getResonantRCount(a, ti);
                if (c < 0)
                    cRCount += -1 * c;
                else
                    cRCount += c;
            }
            if (cRCount < pRCount)
                return true;
        }
        return false;
    }

    /**
     * Checks whether the given donor/acceptor atom forms an NO2 type group in the actual tautomer.
     *
     * @param ai The index of the donor/acceptor atom
     * @param ti The index of the actual tautomer
     * @return True if an NO2 type form is detected.
     */

    private boolean isNO2Form(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int bc = getBECount(a, ai, ti);
        return isNO2TypeForm(a, bc, ti);
    }

    /**
     * @param ti The index of the actual tautomer
     * @return True if the broken aromaticity is detected.
     */

    private boolean isAromationBreaked(int ti) {
        int z = 0;
        int y = 0;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                if ((isArA(i))) {
                    // protonC holds atomic numbers: 6 is carbon and 7 is nitrogen.
                    if (protonC[i] == 6) {
                        boolean pe = false;
                        if (isParentCarbonExocylic(i)) {
                            z++;
                            pe = true;
                        }
                        boolean che = false;
                        if (isChildCarbonExocylic(i, ti)) {
                            y++;
                            che = true;
                        }
                        // An aromatic carbon stays valid only if it is charged, keeps a double
                        // bond into the ring, has a hidden hole, or has an exocyclic C=C in the
                        // parent or the child.
                        boolean valid = getResonantCharge(i, ti) != 0 || isPzBondExist(i, ti) || isHiddenHole(i, ti) || pe || che;
                        if (!valid)
                            return true;

                    } else if (protonC[i] == 7) {
                        boolean valid = getResonantLPCount(i, ti) != 0 ||
                                getResonantCharge(i, ti) < 0 ||
                                isPzBondExist(i, ti) ||
                                isNPlusHole(i, ti);
                        if (!valid)
                            return true;
                    }
                }
            }
        }
        // Aromaticity counts as kept only when the number of aromatic carbons with an exocyclic
        // C=C is the same before and after. The both-zero case is a special case of z == y.
        if ((z == 0 && y == 0) || (z == y)) {
            return false;
        }
        return true;
    }

    private boolean isPzBondExist(int i, int ti) {
        for (int j = 0; j < tCtab[ti][i].length; j++) {
            int a2 = tCtab[ti][i][j];
            if (tBtab[ti][i][j] == 2 && (isArA(a2))) {
                return true;
            }
        }
        return false;
    }

    private boolean isDoubleBondedAtom(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                int bt = getBond(ai, nb).getType();
                if (bt >= 2)
                    return true;
            }
        }
        return false;
    }

    private boolean isDoubleBondedAraAtom(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                int bt = getBond(mol, ai, nb, true).getType();
                if (bt > 1)
                    return true;
            }
        }
        return false;
    }

    private boolean isHiddenHole(int i, int ti) {
        // Only the first double bond to a non-aromatic, more electronegative neighbour decides the
        // result. It is true only if that neighbour is acyclic.
        for (int j = 0; j < tCtab[ti][i].length; j++) {
            int a2 = tCtab[ti][i][j];
            if (tBtab[ti][i][j] == 2 && !isArA(a2)) {
                int en1 = MolAtom.electronegOf(protonC[i]);
                int en2 = MolAtom.electronegOf(protonC[a2]);
                if (en2 > en1) {
                    if (!rings.isInRing()[a2])
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }

    private boolean isParentCarbonExocylic(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount && !isArA(nb)) {
                if (protonC[nb] == 6) {
                    int bt = getParentBType(nb, a);
                    if (bt == 2) {
                        // Remembers the last exocyclic partner found. It is overwritten by later
                        // calls to either exocyclic check.
                        AraOx = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isChildCarbonExocylic(int a, int tChild) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount && !isArA(nb)) {
                if (protonC[nb] == 6) {
                    int bt = getResonantBondType(a, nb, tChild);
                    if (bt == 2) {
                        AraOx = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isNPlusHole(int a, int ti) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int bt = getResonantBondType(a, nb, ti);
                // Any non-single bond means this is not a positive N hole. An atom with only
                // single bonds qualifies if its charge is positive.
                if (bt != 1) return false;
            }
        }
        if (getResonantCharge(a, ti) > 0) return true;
        return false;
    }

    private boolean isMultiChargeFormed(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            int ai = getDonAccAtom(i);
            // Only atoms up to atomic number 10 are checked. A charge of magnitude 2 or more on
            // any of them rejects the tautomer.
            if (protonC[ai] <= 10) {
                int chg = getResonantCharge(ai, ti);
                if (chg >= 2 || chg <= -2)
                    return true;
            }
        }
        return false;
    }

    /**
     * Ring ketene formation is rejected in this method.
     * Ring atoms with two or more multiple bonds to ring neighbours are typical for this tautomer.
     *
     * @param ti The index of the actual tautomer
     * @return True if a ring ketene is formed.
     */

    private boolean isRingKetenFormed(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            int ai = getDonAccAtom(i);
            int c = 0;
            if (rings.isInRing()[ai] && tCtab[ti][ai] != null) {
                for (int j = 0; j < cHtab[ai].length; j++) {
                    int nb = cHtab[ai][j];
                    if (nb < atomCount && rings.isInRing()[nb]) {
                        int bt = getResonantBondType(ai, nb, ti);
                        // Ring neighbours joined by bonds of type 9 are not counted.
                        if (bt >= 2 && bt != 9)
                            c++;
                    }
                }
                // Two or more multiple bonds from one ring atom to ring neighbours mark a ring
                // ketene.
                if (c >= 2) return true;
            }
        }
        return false;
    }

    /**
     * Invalid tautomer structures are handle in this method.
     * The radical count is calculated before and after chemical structure change.
     * If the former is increased, then the tautomer is invalid.
     *
     * @param ti The id of the tautomer form.
     * @return true if the radical count is increased.
     */

    private boolean isRadicalCountIncreased(int ti) {
        if (radicalExist) {
            int size = dCount + aCount;
            int rc = 0;
            int ac = 0;
            for (int i = 0; i < size; i++) {
                int a = getDonAccAtom(i);
                // implicitRCount is indexed by donor/acceptor position i, while the other arrays
                // are indexed by atom. This check runs only when the molecule had radicals.
                rc += getResonantRCount(a, ti) + implicitRCount[ti][i];
                ac += initRCount[a];
            }
            if (rc > ac)
                return true;
        }
        return false;
    }

    /**
     * Invalid tautomer structures are handle in this method.
     * The charge repulsion are calculated here. In case of ylides this rule dont apply.
     * If the repulsion is detected than the tautomer is invalid.
     *
     * @param ti The id of the tautomer form.
     * @return true if there is charge repulsion.
     */

    private boolean isChargeRepulsionCouple(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0)
            return false;
        // Repulsion is excused when a terminal ketene is broken, or when an ylide-like bond exists
        // at this atom or at a charged neighbour.
        if (isKetenBreaked(a, ti))
            return false;
        if (isYlideLikeBondExist(a, chg, ti))
            return false;
        boolean cond = false;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                if (chgNb != 0) {
                    if (isYlideLikeBondExist(nb, chgNb, ti))
                        return false;
                    if ((chg < 0 && chgNb < 0) || (chg > 0 && chgNb > 0)) {
                        if (isKetenBreaked(nb, ti))
                            return false;
                        // Like charges on neighbours count as repulsion only if the two atoms did
                        // not start with equal charges.
                        if (!isThisInitChg(a, nb)) {
                            cond = true;
                        }
                    }
                }
            }
        }
        if (cond)
            return true;
        return false;
    }

    private boolean isYlideLikeBondExist(int a, int chga, int ti) {
        int L = cHtab[a].length;
        if (chga == 0)
            return false;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                // Any neighbour with a different nonzero charge qualifies, so +1 next to +2 counts
                // as well as +1 next to -1.
                if (chgNb != 0 && chgNb != chga)
                    return true;
            }
        }
        return false;
    }

    private boolean isThisInitChg(int a1, int a2) {
        // The negations cancel, so this is true exactly when both initial charges are equal.
        if (-initCharge[a1] == -initCharge[a2]) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isKetenBreaked(int ai, int ti) {
        if (isParentTerminalKetene(ai) && !isResonantTerminalKetene(ai, ti))
            return true;
        else
            return false;
    }

    /**
     * The method is examining charged carbons bonded to differently charged carbons.
     *
     * @param ai The id of the carbon atom.
     * @param ti The id of the tautomer form.
     * @return true if there is chained charged carbon.
     */

    private boolean isCarbonChegedBond(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0)
            return false;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                // Only carbon bonded to carbon counts, when both are charged and the charges
                // differ.
                if (chg != chgNb && chgNb != 0 && protonC[a] == 6 && protonC[a] == protonC[nb]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Some tautomer forms are allowed only.
     *
     * @param ai The id of the carbon atom.
     * @param ti The id of the tautomer form.
     * @return true if the chemical structure formation is allowed.
     */

    private boolean isAllowedChargeFormation(int ai, int ti) {
        int L = tPath[ti].length;
        // tPath stores the acceptor first and the donor last.
        int don = tPath[ti][L - 1];
        int acc = tPath[ti][0];
        int donChg = getResonantCharge(don, ti);
        int accChg = getResonantCharge(acc, ti);
        // A charge pair is allowed only for donor type 2 with acceptor type 3, and only when the
        // acceptor is no more electronegative than the donor.
        if (donChg != 0 && accChg != 0 && (ActDonorType == 2 &&
                ActAcceptorType == 3)) {
            int Enacc = MolAtom.electronegOf(protonC[acc]);
            int Endon = MolAtom.electronegOf(protonC[don]);
            if (Enacc < Endon)
                return true;
            else if (Enacc == Endon)
                return true;
        }
        return false;
    }

    /**
     * The identical latent path couples are filtered.  Filtering like basic tautomers is applied here.
     *
     * @param ltc The id of the latent tautomer form.
     */

    private void setReverseLPath(int ltc) {
        // The bound ltc is fixed at the call, so reversed copies appended here are not reversed
        // again. For example, path {3,5,8} adds {8,5,3} unless that reverse is already stored.
        for (int i = 0; i < ltc && !latentTauStop; i++) {
            int L = latentPath[i].length;
            if (!isReverseLPathStoredYet(latentPath[i][L - 1], latentPath[i][0], i, ltc)) {
                latentPath[latentTauCount] = new int[L];
                for (int j = 0; j < L; j++) {
                    latentPath[latentTauCount][j] = latentPath[i][L - 1 - j];
                }
                latentTauCount++;
                setLatentTauStop(latentTauCount);
            }
        }
    }

    /**
     * New tautomers are generated from disjunctive tautomers. E.g. reverse donor acceptor couples.
     */


    private void createCombinedTautomers() {
        // Combined tautomers are not made during the resonance charge calculation.
        if (resChgCalc) return;
        tautomerType = 2;
        if (tautomerCount != 0) {
            baseTautomer = false;
            int actTCount = tautomerCount;
            boolean search = true;
            int p2 = 0;
            // Each round pairs existing tautomers. After the first round, j runs only over
            // tautomers added in the previous round, so pairs of two older tautomers are not
            // retried. The loop ends when a round adds nothing or the tautomer limit is reached.
            while (search && !isTauStop()) {
                boolean find = false;
                for (int i = 0; i < actTCount && !isTauStop(); i++) {
                    for (int j = p2; j < actTCount && !isTauStop(); j++) {
                        if (i != j) {
                            parentT1 = i;
                            parentT2 = j;
                            if (isNewADCombination(i, j)) {
                                addTautomers(i, j);
                                if (!falseTautomer) {
                                    tauCouples[tautomerCount][0] = parentT1;
                                    tauCouples[tautomerCount][1] = parentT2;
                                    tautomerCount++;
                                    setTauStop(tautomerCount);
                                    find = true;
                                } else {
                                    // A rejected candidate leaves its slot at tautomerCount, which
                                    // is cleared so the next pair can reuse it.
                                    resetTa(tautomerCount);
                                }
                            }
                        }
                    }
                }
                if (!find) {
                    search = false;
                } else {
                    p2 = actTCount;
                    actTCount = tautomerCount;
                }
            }
        }
    }

    private void countRingChainTautomers() {
        int tc = getTCount();
        tRingCount = 0;
        int g = 0;

        rsize = new int[2];
        rsize[0] = 5;
        rsize[1] = 6;
        int L = rsize.length;
        ringTauInfo = new int[tc][L];
        ringTauCounter = new int[tc][L];

        for (int j = 0; j < L; j++) {
            for (int i = 0; i < tc; i++) {
                int y = getConvertedTauIndex(i);
                g = tRingCount;
                countRingChainTautomers(oMol, y, rsize[j]);
                // Per tautomer and per ring size, this keeps how many closures were found.
                // tRingCount keeps the running total across all of them.
                ringTauInfo[i][j] += tRingCount - g;
            }
        }
    }

    private void countRingChainTautomers(Molecule m, int texist, int size) {

        boolean bt;
        int j = 0;

        for (int i = 0; i < atomCount; i++) {
            int lpc, hc;
            if (texist != -1) {
                lpc = getResonantLPCount(i, texist);
                hc = getResonantHCount(i, texist);
            } else {
                lpc = initLPCount[i];
                hc = initHCount[i];
            }

            // A chain start must be non-aromatic, acyclic, carry a lone pair and at least one
            // hydrogen, and have no multiple bond.
            if (!isArA(i) && lpc != 0 && !rings.isInRing()[i] && hc > 0) {
                if (texist != -1)
                    bt = isResonantDBExist(i, texist);
                else
                    bt = isDBonded(i);
                if (!bt) {
                    getChain(m, i);
                    j = 0;
                    while (j < sphereSize) {
                        int sa = sAtom[j];
                        // The search on this chain stops when a first-sphere neighbour is
                        // aromatic.
                        if (di[sa][1] == 1 && isArA(sa)) {
                            j = sphereSize;
                            continue;
                        }

                        // The target atom lies size-1 bonds away, so the new bond closes a ring of
                        // size atoms. For example, for size 5 the start, three chain atoms and the
                        // target make five.
                        if (di[sa][1] == size - 1) {
                            int type = polarGroups.carboxy[sa];
                            int gIndx = polarGroups.groupIndex[sa];
                            MolAtom u = m.getAtom(sa);
                            if ((type == 1 ||
                                    type == 200 ||
                                    type == 300 ||
                                    type == 2 ||
                                    type == 500)
                                    && u.getSymbol().equals("C")
                            ) {
                                if (texist != -1)
                                    bt = isResonantDBExist(sa, texist);
                                else
                                    bt = isDBonded(sa);
                                if (bt) {
                                    // x is the multiple-bond partner stored by the check just
                                    // above. A ring closure counts only if that partner belongs to
                                    // the same polar group, with the same type and index.
                                    int x = getActAtomIndex();
                                    int type2 = polarGroups.carboxy[x];
                                    int gIndx2 = polarGroups.groupIndex[x];
                                    if (type == type2 && gIndx == gIndx2)
                                        tRingCount++;
                                }
                            }
                        }
                        j++;
                    }
                }
            }
        }
    }

    private boolean isResonantDBExist(int ai, int texist) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (getResonantBondType(ai, nb, texist) > 1) {
                    setActAtomIndex(nb);
                    return true;
                }
            }
        }
        return false;
    }

    private void setActAtomIndex(int ai) {
        actAtomIndx = ai;
    }

    private int getActAtomIndex() {
        return actAtomIndx;
    }

    private void setRingTauFlag(boolean rts) {
        ringTauStep = rts;
    }

    private boolean getRingTauFlag() {
        return ringTauStep;
    }

    private void setParentTauIndex(int ri) {
        tRIndex = ri;
    }

    /**
     * Indices past tautomerCount refer to ring-chain tautomers, so the parent is found by summing
     * each tautomer's ring-chain counts until the overflow is covered. For example, with
     * tautomerCount 3 and rIndex 5, y is 2; rows {1,0} and {0,1} bring the sum to 2 at i = 2, so
     * the parent index is 1. When rIndex equals tautomerCount, y is 0 and the index is returned
     * unchanged.
     */
    private int calcParentTauIndex(int rIndex) {
        int y = rIndex - tautomerCount;
        int tauIndx = rIndex;
        setRingTauFlag(false);
        int L = rsize.length;
        if (y > 0) {
            int sum = 0;
            int i = 0;
            int j;
            while (i <= tautomerCount && sum < y) {
                for (j = 0; j < L; j++) {
                    sum += ringTauInfo[i][j];
                }
                i++;
            }

            tauIndx = i - 1;
            setRingTauFlag(true);
        }
        setParentTauIndex(tauIndx);
        return tauIndx;
    }

    private void setActRingLpAtom(int i) {
        actRingLpAtom = i;
    }

    private int getActRingLpAtom() {
        return actRingLpAtom;
    }

    private void setActTindex(int i) {
        actTindex = i;
    }

    private int getActTindex() {
        return actTindex;
    }

    /**
     * Now there are only 5 and 6 membered rings.
     */


    private void createRingChainTautomers(Molecule m, int texist) {
        boolean bt;
        int j = 0;
        int actCount = 0;
        int s;
        if (texist == -1)
            s = getTCount() - tRingCount - 1;
        else
        {
            s = texist;
            s = getActTindex();
        }

        // Nothing is done for a tautomer index without a counter row.
        if (s >= ringTauCounter.length)
            return;
        int actSize = 5;
        int sizeIndex = 0;
        boolean find = false;
        // The first ring size whose counter has not reached its found count is used. If every size
        // is done, the size stays 5 with index 0.
        for (int k = 0; k < rsize.length && !find; k++) {
            if (ringTauCounter[s][k] != ringTauInfo[s][k]) {
                actSize = rsize[k];
                sizeIndex = k;
                find = true;
            }
        }

        for (int i = 0; i < atomCount; i++) {
            int lpc, hc;
            if (texist != -1) {
                lpc = getResonantLPCount(i, texist);
                hc = getResonantHCount(i, texist);
            } else {
                lpc = initLPCount[i];
                hc = initHCount[i];
            }

            if (!isArA(i) && lpc != 0 && !rings.isInRing()[i] && hc > 0) {
                if (texist != -1)
                    bt = isResonantDBExist(i, texist);
                else
                    bt = isDBonded(i);
                if (!bt) {
                    getChain(m, i);
                    j = 0;
                    setActRingLpAtom(i);
                    while (j < sphereSize) {
                        int sa = sAtom[j];
                        if (di[sa][1] == 1 && isArA(sa)) {
                            j = sphereSize;
                            continue;
                        }
                        if (di[sa][1] == actSize - 1) {
                            int type = polarGroups.carboxy[sa];
                            int gIndx = polarGroups.groupIndex[sa];
                            MolAtom u = m.getAtom(sa);
                            if ((type == 1 ||
                                    type == 200 ||
                                    type == 300 ||
                                    type == 2 ||
                                    type == 500
                            )
                                    &&
                                    u.getSymbol().equals("C")) {
                                if (texist != -1)
                                    bt = isResonantDBExist(sa, texist);
                                else
                                    bt = isDBonded(sa);
                                if (bt) {
                                    int x = getActAtomIndex();
                                    int type2 = polarGroups.carboxy[x];
                                    int gIndx2 = polarGroups.groupIndex[x];
                                    if (type == type2 && gIndx == gIndx2) {
                                        // Closures already produced are skipped by counting
                                        // matches, so each call builds the next one in order.
                                        if (ringTauCounter[s][sizeIndex] == actCount) {
                                            // The structure is changed in place. One multiple bond
                                            // at the target is lowered, the target is bonded to
                                            // the chain start, and one implicit hydrogen is taken
                                            // from the start atom when it has any.
                                            reduceBondOrder(m, sa);
                                            MolAtom a = m.getAtom(sa);
                                            MolAtom g = m.getAtom(i);
                                            MolBond b = new MolBond(a, g);
                                            m.add(b);
                                            MolAtom at = m.getAtom(i);
                                            hc = at.getImplicitHcount();
                                            if (hc != 0)
                                                at.setImplicitHcount(hc - 1);
                                            ringTauCounter[s][sizeIndex]++;
                                            setActRingLpAtom(i);

                                            // Only one ring-chain tautomer is built per call.
                                            return;
                                        } else
                                            actCount++;
                                    }

                                }
                            }
                        }
                        j++;
                    }
                }
            }
        }
    }

    private void reduceBondOrder(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        int bc = a.getBondCount();
        for (int j = 0; j < bc; j++) {
            MolBond b = a.getBond(j);
            int bt = b.getType();
            // Only the first bond above order one is lowered, by one step, so a double bond
            // becomes single.
            if (bt > 1) {
                b.setFlags(bt - 1);
                return;
            }
        }
    }

    /**
     * Latent tautomers are generated from standard tautomers
     */


    private void createLatentTautomers() {
        if (resChgCalc) return;
        latentTCreation = true;
        baseTautomer = true;
        tautomerType = 3;
        itStep = true;
        // Without any base tautomer there is nothing to apply latent paths to.
        if (tautomerCount == 0) itStep = false;
        while (itStep) {
            itStep = false;
            for (int i = 0; i < latentTauCount && !isTauStop(); i++) {
                makeLatentTau(i, tautomerCount);
            }
        }
    }

    private void printLPath(int id) {
        System.err.println();
        for (int i = 0; i < latentPath[id].length; i++) {
            System.err.print(latentPath[id][i] + " ");
        }
        System.err.println();
    }

    /**
     * Applies the latent path to each existing tautomer, storing the new tautomers found.
     *
     * @param i The index of the latent path
     * @param actTCount The index where the next new tautomer is stored
     */

    private void makeLatentTau(int i, int actTCount) {
        // actTCount is the slot being filled. It only advances when a candidate passes every check
        // and is not a duplicate.
        setLatentPath(i, actTCount);
        for (int j = 0; j < tautomerCount && !isTauStop(); j++) {
            boolean latentPTauAble = isLatentPathExist(i, j, actTCount);
            if (latentPTauAble) {
                int acc = tPath[actTCount][0];
                int don = tPath[actTCount][tPath[actTCount].length - 1];
                for (int k = 0; k < actMultiplicity && !isTauStop(); k++) {
                    ActDonorType = donorType[k];
                    ActAcceptorType = acceptorType[k];
                    if (isPreferedBondChange(ActDonorType, ActAcceptorType, don, acc)) {
                        copytCtab(j, actTCount);
                        if (!falseTautomer) {
                            setEmptyTBtab(actTCount);
                            setNewTBtab(actTCount);
                            if (isTautomerRight(actTCount)) {
                                setLatentTauCounter(j, actTCount);
                                if (!falseTautomer) {
                                    if (!isTauExistYet(actTCount)) {
                                        actTCount++;
                                        setTauStop(actTCount);
                                        if (!isTauStop()) {
                                            tauCouples[actTCount - 1][0] = j;
                                            tauCouples[actTCount - 1][1] = -1;
                                            setLatentPath(i, actTCount);
                                            // Any new tautomer makes createLatentTautomers repeat
                                            // the whole pass, so latent paths are also applied to
                                            // tautomers found by latent paths.
                                            itStep = true;
                                        } else
                                            itStep = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The last, unfilled slot is cleared before tautomerCount is moved up to cover the
        // accepted tautomers.
        resetTa(actTCount);
        tautomerCount = actTCount;
    }

    private void setLatentTauCounter(int j, int actTCount) {
        int acc = tPath[actTCount][0];
        setLTauCharge(j, actTCount);
        setLTauHCount(j, actTCount);
        setTauLPCount(actTCount);
        // Each check can set falseTautomer, and later checks are skipped once it is set. The
        // radical check still runs.
        if (getResStructures && getMajorRestructures && !falseTautomer) {
            isLowEnergyLewisStructure(actTCount);
        }
        if (!getResStructures && protectRadicalCount) {
            isRadicalCountChanged(actTCount);
        }
        if (!falseTautomer && !getResStructures) {
            if (protectAromacity) {
                // A drop in aromatic atom count rejects the tautomer, unless the acceptor is
                // marked in upari or oneCR4Allowed is set.
                if (!upari[acc] && !oneCR4Allowed) {
                    if (actAraCount > getLatentChildAromaticAtomCount(actTCount, actAraCount)) {
                        falseTautomer = true;
                    }
                }
            }
        }
        if (!falseTautomer && !getResStructures && excludeAntiAromaticity) {
            isAntiAromatic(actTCount);
        }
        // Atoms are recorded only for tautomers that passed every check.
        if (!falseTautomer)
            addLTatoms(j, actTCount);
    }

    /**
     * Returns true when tautomer child matches any tautomer with a lower index, or matches the
     * original molecule.
     */
    private boolean isTauExistYet(int child) {
        for (int parent = 0; parent < child; parent++) {
            boolean NextTau = false;
            for (int j = 0; j < atomCount && NextTau == false; j++) {
                // A row that is null in only one of the two tautomers counts as a difference. Rows
                // that are null in both are skipped.
                if (tBtab[child][j] != null) {
                    if (tBtab[parent][j] != null) {
                        int Lexist = tBtab[parent][j].length;
                        int Lnew = tBtab[child][j].length;
                        if (Lexist == Lnew) {
                            int k = 0;
                            if (getResonantCharge(j, child) != getResonantCharge(j, parent)) {
                                NextTau = true;
                            }
                            if (getResonantHCount(j, child) != getResonantHCount(j, parent)) {
                                NextTau = true;
                            }
                            // Radical counts are compared only when the molecule has radicals.
                            if (radicalExist && getResonantRCount(j, child) != getResonantRCount(j, parent)) {
                                NextTau = true;
                            }
                            for (; k < Lexist && NextTau == false; k++) {
                                int x;
                                if (tBtab[parent][j][k] != tBtab[child][j][k]) {
                                    x = tCtab[parent][j][k];
                                    // Bond differences are ignored when isArA holds for both ends.
                                    // The neighbour x is read from the parent's table, so both
                                    // tables must list the neighbours of j in the same order.
                                    if (isArA(j) == false || isArA(x) == false) {
                                        NextTau = true;
                                    }
                                }
                            }
                        }
                    } else NextTau = true;
                } else if (tBtab[parent][j] != null) NextTau = true;
            }
            if (NextTau == false) return true;
        }
        if (isOriginalMol(child) == true) return true;
        return false;
    }

    private boolean isOriginalMol(int tChild) {
        for (int i = 0; i < atomCount; i++) {
            if (tBtab[tChild][i] != null) {
                int L = initBonds[i].length;
                if (L != tBtab[tChild][i].length) return false;
                int k = 0;
                if (initCharge[i] != getResonantCharge(i, tChild)) return false;
                if (initHCount[i] != getResonantHCount(i, tChild)) return false;
                if (initRCount[i] != getResonantRCount(i, tChild)) return false;
                for (; k < L; k++) {
                    if (initBonds[i][k] != tBtab[tChild][i][k]) {
                        int x = tCtab[tChild][i][k];
                        if (isArA(i) == false || isArA(x) == false) return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isDonorOrAcceptor(int ai) {
        if (isDonor(ai) == false && isAcceptor(ai) == false) return false;
        return true;
    }

    /**
     * lAra is replaced by a zeroed array and parentT1 is set to texist before any check, even when
     * the path is rejected. The first atom of tPath[tnew] is the acceptor and the last is the
     * donor.
     */
    private boolean isLatentPathExist(int lti, int texist, int tnew) {
        lAra = new int[atomCount];
        int x = 0;
        // Rejects the path as soon as two consecutive atoms are neither donor nor acceptor. The
        // counter resets at each donor or acceptor.
        for (int i = 0; i < latentPath[lti].length; i++) {
            if (isDonorOrAcceptor(latentPath[lti][i]) == false) x++; else x = 0;
            if (x == 2) return false;
        }
        // The length limit applies only when resonance structures are not requested. With pL = 4,
        // a latent path may hold at most 5 atoms, i.e. 4 bonds.
        if (getResStructures == false && applyPathLengthCriteria) {
            if (latentPath[lti].length > pL + 1) return false;
        }
        parentT1 = texist;
        int acc = tPath[tnew][0];
        int don = tPath[tnew][tPath[tnew].length - 1];
        setLatentAromaticAtom(parentT1);
        if (isLatentPathBracked(actLatent, lti)) return false;
        if (!getResStructures) setLatentUpari(acc, don, actLatent, tnew);
        setDonorType(don, tnew);
        setAcceptorType(acc, tnew);
        if (isAllowedCouple(don, acc, tnew) == false) return false;
        int c = 0;
        // At least one of the actMultiplicity acceptor slots must have received a type, otherwise
        // the path is rejected.
        for (int i = 0; i < actMultiplicity; i++) if (acceptorType[i] != -1) c++;
        if (c == 0) return false;
        return true;
    }

    /**
     * True when an inner carbon of the path has a double bond to an atom outside the path. The two
     * end atoms are not checked.
     */
    private boolean isLatentPathBracked(Molecule m, int lpath) {
        int L = latentPath[lpath].length;
        int ac = m.getAtomCount();
        for (int i = 1; i < L - 1; i++) {
            int ai = latentPath[lpath][i];
            MolAtom a = m.getAtom(ai);
            if (a.getAtno() == 6) for (int j = 0; j < cHtab[ai].length; j++) {
                int nb = cHtab[ai][j];
                // Neighbours whose index is at or above the atom count of m are skipped.
                if (nb < ac) if (isLatentPathAtom(nb, lpath) == false) if (getBond(m, nb, ai).getType() == 2) return true;
            }
        }
        return false;
    }

    private boolean isLatentPathAtom(int nb, int lpath) {
        for (int i = 0; i < latentPath[lpath].length; i++) {
            int li = latentPath[lpath][i];
            if (li == nb) return true;
        }
        return false;
    }

    /**
     * upari for the acceptor, and for the donor's single neighbour, starts false. It becomes true
     * only for an OH-like donor whose neighbour and acceptor both have lAra equal to 1 and the
     * acceptor is not cross-aromatic.
     */
    private void setLatentUpari(int acc, int don, Molecule m, int tnew) {
        upari[acc] = false;
        int L = tPath[tnew].length;
        if (lAra[acc] != 1) return;
        if (isCrossAra(acc, m) == true) return;
        MolAtom aDon = m.getAtom(don);
        if (isOHLike(aDon)) {
            MolBond b = aDon.getBond(0);
            MolAtom donNb = b.getOtherAtom(aDon);
            int donNbIndx = m.indexOf(donNb);
            if (lAra[donNbIndx] != 1) return;
            int j = 0;
            MolAtom[] nb1 = new MolAtom[2];
            for (int i = 0; i < donNb.getBondCount(); i++) {
                MolBond b1 = donNb.getBond(i);
                MolAtom aa = b1.getOtherAtom(donNb);
                if (!aDon.equals(aa)) {
                    nb1[j] = aa;
                    j++;
                }
            }
            upari[donNbIndx] = false;
            // For a five-atom path, the acceptor and the donor's neighbour must share the same
            // aromatic X-H neighbour. For other lengths, it is enough that either one has such a
            // neighbour.
            if (L == 5) {
                if (isAraXHNbexist(acc, m)) {
                    // The match is kept in a local because the next isAraXHNbexist call overwrites
                    // actMolAtom.
                    MolAtom ac = actMolAtom;
                    if (isAraXHNbexist(donNbIndx, m)) {
                        MolAtom ad = actMolAtom;
                        if (ac.equals(ad)) {
                            upari[acc] = true;
                            upari[donNbIndx] = true;
                        }
                    }
                }
            } else {
                if (isAraXHNbexist(acc, m)) {
                    upari[acc] = true;
                    upari[donNbIndx] = true;
                } else if (isAraXHNbexist(donNbIndx, m)) {
                    upari[acc] = true;
                    upari[donNbIndx] = true;
                }
            }
        }
    }

    /**
     * Stores the first matching neighbour in actMolAtom as a side result.
     */
    private boolean isAraXHNbexist(int ai, Molecule m) {
        MolAtom a = m.getAtom(ai);
        int L = a.getBondCount();
        for (int i = 0; i < L; i++) {
            MolBond b = a.getBond(i);
            MolAtom aa = b.getOtherAtom(a);
            if (isAraXH(aa)) {
                actMolAtom = aa;
                return true;
            }
        }
        return false;
    }

    /**
     * Matches O, S, Se or Te with exactly one bond and either one implicit H or a -1 charge.
     */
    private boolean isOHLike(MolAtom a) {
        int pc = a.getAtno();
        if (pc == 8 || pc == 16 || pc == 34 || pc == 52) if (a.getBondCount() == 1 && a.getImplicitHcount() == 1) return true; else if (a.getBondCount() == 1 && a.getCharge() == -1) return true;
        return false;
    }

    /**
     * Aromatic O, S, Se or Te needs two bonds. Aromatic N needs two bonds plus one implicit H or a
     * -1 charge. Carbon never matches.
     */
    private boolean isAraXH(MolAtom aa) {
        if (aa.hasAromaticBond() == false) return false;
        int pc = aa.getAtno();
        if (pc == 6 || pc == 8 || pc == 16 || pc == 34 || pc == 52) {
            if (pc == 6) return false;
            if (aa.getBondCount() == 2) return true;
        } else if (pc == 7) if (aa.getBondCount() == 2 && aa.getImplicitHcount() == 1) return true; else if (aa.getBondCount() == 2 && aa.getCharge() == -1) return true;
        return false;
    }

    /**
     * When the charge flag is set, charge decides first: negative means donor, positive means not.
     * Otherwise a radical, or the absence of any multiple bond in the parent, makes the atom a
     * donor.
     */
    private boolean isParentDonorNow(int a, int texist) {
        if (getChargeFlag()) {
            if (getParentCharge(a) < 0) return true; else if (getParentCharge(a) > 0) return false;
        }
        if (getParentRCount(a) > 0) return true;
        for (int i = 0; i < tCtab[texist][a].length; i++) {
            int nb = tCtab[texist][a][i];
            if (getBondType(nb, a) > 1) return false;
        }
        return true;
    }

    private int getResonantLPCount(int a, int texist) {
        int ai = getDonAccIndex(a);
        if (ai != -1) return tLPCount[texist][ai]; else return initLPCount[a];
    }

    private int getResonantRCount(int a, int texist) {
        if (radicalExist == false) return initRCount[a];
        int ai = getDonAccIndex(a);
        if (ai != -1) return tRCount[texist][ai]; else return initRCount[a];
    }

    private int getParentRCount(int a) {
        // tautomerType 1 reads the input state and 3 reads parentT1. Type 2 reads whichever parent
        // contains the atom, preferring parentT1. Anything else falls back to the input state.
        if (tautomerType == 1) return initRCount[a]; else if (tautomerType == 3) return getResonantRCount(a, parentT1); else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return getResonantRCount(a, parentT1); else if (tAtoms[parentT2][ai] != 0) return getResonantRCount(a, parentT2);
            }
        }
        return initRCount[a];
    }

    /**
     * Atoms without a donor/acceptor slot, and tautomers without a charge table, report the input
     * charge.
     */
    private int getResonantCharge(int a, int texist) {
        int ai = getDonAccIndex(a);
        if (ai != -1) if (tCharge[texist] == null) return initCharge[a]; else return tCharge[texist][ai];
        return initCharge[a];
    }

    private int getParentCharge(int a) {
        if (tautomerType == 1) return initCharge[a]; else if (tautomerType == 3) return getResonantCharge(a, parentT1); else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return getResonantCharge(a, parentT1); else if (tAtoms[parentT2][ai] != 0) return getResonantCharge(a, parentT2);
            }
        }
        return initCharge[a];
    }

    private int getResonantHCount(int a, int texist) {
        if (getResStructures) return initHCount[a];
        int ai = getDonAccIndex(a);
        if (ai != -1) return tHCount[texist][ai]; else return initHCount[a];
    }

    private int getParentHCount(int a) {
        if (getResStructures) return initHCount[a];
        if (tautomerType == 1) return initHCount[a]; else if (tautomerType == 3) return getResonantHCount(a, parentT1); else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return getResonantHCount(a, parentT1); else if (tAtoms[parentT2][ai] != 0) return getResonantHCount(a, parentT2);
            }
        }
        return initHCount[a];
    }

    private int getParentECount(int a) {
        if (tautomerType == 1) {
            // The input count is halved, e.g. 4 becomes 2. tECount is indexed by atom, not by
            // donor/acceptor slot.
            int inc = initECount[a] / 2;
            return inc;
        } else if (tautomerType == 3) return tECount[parentT1][a]; else if (tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (tAtoms[parentT1][ai] != 0) return tECount[parentT1][a]; else if (tAtoms[parentT2][ai] != 0) return tECount[parentT2][a];
            }
        }
        return initECount[a] / 2;
    }

    private int getParentLPCount(int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) return initLPCount[a]; else if (tautomerType == 1) {
            int lpc = initLPCount[a];
            return lpc;
        } else if (tautomerType == 3) {
            // Half the implicit radical count is added, e.g. 1 lone pair and 2 implicit radicals
            // give 2.
            int lpc = tLPCount[parentT1][ai] + implicitRCount[parentT1][ai] / 2;
            return lpc;
        } else if (tautomerType == 2 && ai != -1) if (tAtoms[parentT1][ai] != 0) {
            int lpc = tLPCount[parentT1][ai] + implicitRCount[parentT1][ai] / 2;
            return lpc;
        } else if (tAtoms[parentT2][ai] != 0) {
            int lpc = tLPCount[parentT2][ai] + implicitRCount[parentT2][ai] / 2;
            return lpc;
        }
        return initLPCount[a];
    }

    private void setLatentPath(int lti, int ti) {
        int L = latentPath[lti].length;
        int ai = getDonAccIndex(latentPath[lti][0]);
        int di = getDonAccIndex(latentPath[lti][L - 1]);
        // The first path atom is marked acceptor (1) and the last is marked donor (-1).
        tAtoms[ti][ai] = 1;
        tAtoms[ti][di] = -1;
        tPath[ti] = new int[latentPath[lti].length];
        for (int j = 0; j < latentPath[lti].length; j++) {
            tPath[ti][j] = latentPath[lti][j];
        }
    }

    /**
     * Copies only the connection table; the child's bond rows stay null. falseTautomer is set when
     * the acceptor or donor has no row in the parent.
     */
    private void copytCtab(int parenT, int childT) {
        tCtab[childT] = new int[atomCount][];
        tBtab[childT] = new int[atomCount][];
        int acc = tPath[childT][0];
        int don = tPath[childT][tPath[childT].length - 1];
        int check = 0;
        falseTautomer = false;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[parenT][i] != null) {
                tCtab[childT][i] = new int[tCtab[parenT][i].length];
                for (int j = 0; j < tCtab[parenT][i].length; j++) {
                    tCtab[childT][i][j] = tCtab[parenT][i][j];
                }
                if (i == acc || i == don) check++;
            }
        }
        if (check != 2) falseTautomer = true;
    }

    /**
     * Modifies m in place and returns the same object.
     */
    public Molecule setParityandRSFlag(Molecule m) {
        return setWigglyBond(m);
    }

    private Molecule setWigglyBond(Molecule m) {
        Molecule inp = null;
        // The clone is taken before aromatize so that dearomatize can restore the input Kekule
        // form.
        if (protectKekuleForm) {
            inp = m.cloneMolecule();
        }
        m.aromatize(2);
        int ac = m.getAtomCount();
        int[] used = new int[ac];
        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != 1) {
                if (i >= parityOfAtom.length) {}
                int bc = a.getBondCount();
                int h = a.getImplicitHcount();
                int h1 = a.getExplicitHcount();
                if (parityOfAtom[i] == 3 && bc + h == 4) setWUXBond(bc + h, a, m);
                if (isDonor(i) || isAcceptor(i) || isExcludedAtom(i)) {
                    setChiralCenterParity(i, m, bc + h, h1);
                    MolBond w = null;
                    boolean cond2 = false;
                    int y = 0;
                    for (int j = 0; j < bc; j++) {
                        MolBond mb = a.getBond(j);
                        y = mb.getType();
                        if (y == 2 && protectedDB[i] != -1) {
                            MolAtom aa = mb.getOtherAtom(a);
                            int indx1 = m.indexOf(a);
                            int indx2 = m.indexOf(aa);
                            // A double bond is handled unless both of its atoms were already
                            // marked by an earlier double bond.
                            if (used[indx1] != -1 || used[indx2] != -1) if (m.canBeCT(indx1, indx2)) {
                                if (showWigglyBond && !dominantTautomerization) {
                                    setXBond(mb);
                                } else setMissedCisorTrans(mb, indx1, indx2);
                                used[indx1] = -1;
                                used[indx2] = -1;
                            }
                        }
                        // flags without the cis/trans bits (0x1c0)
                        int uu = mb.getFlags() & ~0x1c0;
                        if (uu == 49) w = mb;
                        if (y == 2) cond2 = true;
                    }
                    // Applied only when the atom has no double bond and isWavy is false for the
                    // pair.
                    if (w != null && cond2 == false) {
                        MolAtom aa = w.getOtherAtom(a);
                        if (isWavy(aa, a, m)) continue;
                        w.setFlags(1);
                    }
                } else {
                    setChiralCenterParity(i, m, bc + h, h1);
                    // For three-coordinate atoms, the input cis/trans is restored only when no wux
                    // bond was set.
                    if (bc + h == 3) {
                        boolean wux = setWUXBond(bc + h, m.getAtom(i), m);
                        if (wux == false) {
                            setInputCisorTrans(m, m.getAtom(i), i, bc);
                        }
                    }
                }
            }
        }
        CleanUtil.setCTWigglyBond(m);
        dearomatize(m, inp);
        SmilesImport.fixCisInSmallRings(m);
        m.stereoClean();
        return m;
    }

    private void setInputCisorTrans(Molecule m, MolAtom a2, int indx1, int bc) {
        for (int i = 0; i < bc; i++) {
            MolBond mb = a2.getBond(i);
            int type = mb.getType();
            if (type == 2) {
                MolAtom a3 = mb.getOtherAtom(a2);
                int indx2 = m.indexOf(a3);
                if (m.canBeCT(indx1, indx2)) {
                    setMissedCisorTrans(mb, indx1, indx2);
                }
            }
        }
    }

    /**
     * Copies the cis/trans bits of the old bond between the same atoms when that bond is still
     * double and neither atom has wuxType 2. Otherwise the bond gets setXBond. Always returns
     * false.
     */
    private boolean setMissedCisorTrans(MolBond mb, int indx2, int indx3) {
        MolAtom a1, a4;
        int f = mb.getFlags() & 0x1c0;
        if (f == 0 || f != 0) {
            MolBond old = getBond(indx2, indx3);
            if (old.getType() == 2) {
                int ff = old.getFlags() & 0x1c0;
                a1 = mb.getCTAtom1();
                a4 = mb.getCTAtom4();
                if (wuxType[indx2] != 2 && wuxType[indx3] != 2) {
                    mb.setStereo2Flags(a1, a4, ff);
                } else setXBond(mb);
            } else setXBond(mb);
        }
        return false;
    }

    /**
     * True when either atom is a four-coordinate centre with parity 3, or a three-coordinate atom
     * with wuxType 1 or 2.
     */
    private boolean isWavy(MolAtom aa, MolAtom a, Molecule m) {
        int bc = aa.getBondCount() + aa.getImplicitHcount();
        int indx2 = m.indexOf(aa);
        int indx1 = m.indexOf(a);
        if (parityOfAtom[indx2] == 3 && bc == 4) return true;
        if ((wuxType[indx2] == 1 || wuxType[indx2] == 2) && bc == 3) return true;
        bc = a.getBondCount() + a.getImplicitHcount();
        if (parityOfAtom[indx1] == 3 && bc == 4) return true; else if ((wuxType[indx1] == 1 || wuxType[indx1] == 2) && bc == 3) return true;
        return false;
    }

    private boolean setWUXBond(int bc, MolAtom a, Molecule m) {
        int inda = m.indexOf(a);
        // wux holds the index of the neighbour whose bond is marked, or -1 for none.
        if (wux[inda] == -1) return false;
        // Precedence is (canTaur && !dominantTautomerization) || canReso. In those cases
        // four-coordinate atoms get no bond mark.
        if (canTaur && dominantTautomerization == false || canReso) if (bc == 4) return false;
        MolBond mb = null;
        int j = 0;
        if (wuxType[inda] == 3) {
            for (; j < bc; j++) {
                mb = a.getBond(j);
                MolAtom aa = mb.getOtherAtom(a);
                if (wux[inda] == m.indexOf(aa)) {
                    setCTUBond(mb);
                    return true;
                }
            }
        }
        if (wuxType[inda] == 4) {
            for (; j < bc; j++) {
                mb = a.getBond(j);
                MolAtom aa = mb.getOtherAtom(a);
                if (wux[inda] == m.indexOf(aa)) {
                    setXBond(mb);
                    return true;
                }
            }
        }
        if (wuxType[inda] == 1 || wuxType[inda] == 2) {
            for (; j < bc; j++) {
                mb = a.getBond(j);
                MolAtom aa = mb.getOtherAtom(a);
                if (wux[inda] == m.indexOf(aa)) {
                    setWavyBond(mb, bc);
                    return true;
                }
            }
        }
        return false;
    }

    private void setXBond(MolBond mb) {
        MolAtom a1;
        MolAtom a4;
        a1 = mb.getCTAtom1();
        a4 = mb.getCTAtom4();
        mb.setStereo2Flags(a1, a4, 192);
    }

    private void setCTUBond(MolBond mb) {
        MolAtom a1;
        MolAtom a4;
        a1 = mb.getCTAtom1();
        a4 = mb.getCTAtom4();
        mb.setStereo2Flags(a1, a4, 448);
    }

    private void setWavyBond(MolBond mb, int bc) {
        MolAtom x = mb.getAtom1();
        // A nitrogen at atom1 with three substituents and non-positive charge keeps its flags.
        if (x.getAtno() == 7 && bc == 3 && x.getCharge() <= 0) return;
        mb.setFlags(48, 48);
    }

    /**
     * Parity -1 or 3 leaves the atom unchanged. With an explicit H, chirality is copied from mol
     * through newOldIndexMap; otherwise the stored parity is set. In both cases the parity is also
     * written under flag mask 7.
     */
    private void setChiralCenterParity(int i, Molecule m, int bc, int expHc) {
        if (parityOfAtom[i] == -1) return;
        if (parityOfAtom[i] == 3) return;
        if (bc == 4) {
            if (expHc != 0) {
                int oldPAr = parityOfAtom[i];
                m.setChirality(i, mol.getChirality(newOldIndexMap[i]));
                MolAtom a = m.getAtom(i);
                a.setFlags(oldPAr, 7);
            } else {
                int oldPAr = parityOfAtom[i];
                m.setParity(i, oldPAr);
                MolAtom a = m.getAtom(i);
                a.setFlags(oldPAr, 7);
            }
            if (molAbsStereo == true) {
                m.setAbsStereo(true);
            }
        } else setParityOfIrregularCenters(i, m, bc, expHc);
    }

    private void setParityOfIrregularCenters(int i, Molecule m, int bc, int expHc) {
        // Only three-coordinate non-carbon centres are handled; all others are left untouched.
        if (bc == 3 && m.getAtom(i).getAtno() != 6) {
            if (expHc == 0) {
                m.setParity(i, parityOfAtom[i]);
                MolAtom a = m.getAtom(i);
                a.setFlags(parityOfAtom[i], 7);
            } else {
                m.setChirality(i, mol.getChirality(newOldIndexMap[i]));
                int oldPAr = parityOfAtom[i];
                MolAtom a = m.getAtom(i);
                a.setFlags(oldPAr, 7);
            }
            if (molAbsStereo == true) {
                m.setAbsStereo(true);
            }
        }
    }

    /**
     * protectEnhancedStereo selects the mode: 1 keeps atoms with at least four neighbours, 2 keeps
     * atoms that are in a stereo group (or all such atoms when the molecule is absolute), and 3
     * keeps none. A kept atom has a nonzero enhance value, and its wedges are left alone.
     */
    private void deleteWedgeBond(int protectEnhancedStereo, boolean molAbsStereo) {


        int enhance = 0;
        int f = 0;

        for (int i = 0; i < atomCount; i++) {
            MolAtom a = oMol.getAtom(i);
            enhance = 0;
            wux[i] = -1;
            int L = cHtab[i].length;
            if (protectEnhancedStereo == 1 && L >= 4) {
                enhance = 11;
            }
            else if (protectEnhancedStereo == 2 && L >= 4) {
                if (molAbsStereo)
                    enhance = 111;
                else
                    enhance = a.getStereoGroupType();
            }

            int bc = a.getBondCount();
            int j = 0;
            // Only atoms with a nonzero input parity lose their wedges. The atom's low three flag
            // bits and the bond's 0x0030 bits are cleared, and the wedge partner is recorded in
            // wux with type 1.
            int par = getInputLocalParity(i);
            if (par != 0 && enhance == 0) {
                for (; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    if (mb.getStereo1(a) != 0) {
                        wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                        wuxType[i] = 1;
                        a.setFlags(0, 0x0007);
                        mb.setFlags(0, 0x0030);

                    }
                } //possible heavy or proton attached wedge bond

            } //parity
            else if ((bc + a.getImplicitHcount()) == 3) {
                for (; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    f = (mb.getFlags() & 0x0030);

                    if (f == 0x0030) {
                        wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                        wuxType[i] = 2;
                    }

                    else {
                        f = (mb.getFlags() & 0x01c0);
                        if (f == 0x01c0) {
                            wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                            wuxType[i] = 3;
                        }

                        else if (f == 0x00c0) {
                            wux[i] = oMol.indexOf(mb.getOtherAtom(a));
                            wuxType[i] = 4;
                        }
                    }
                }

            }
        }
        // Runs once, after every atom's flags have been edited, so that the stereo state of the
        // molecule matches the cleared flags.
        oMol.stereoClean();
    }

    /**
     * The parity, protection and wedge arrays must be allocated before setInputChirality fills
     * parityOfAtom. The donor/acceptor lists are rebuilt, and the init data recomputed, only when
     * an atom was actually excluded.
     */
    private void addCTinfo() {
        protectedDB = new int[atomCount];
        parityOfAtom = new int[atomCount];
        wux = new int[atomCount];
        wuxType = new int[atomCount];
        setInputChirality();
        boolean ff = false;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i) || isAcceptor(i)) {
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount) {
                        // An atom already marked -1 is skipped as a neighbour, so a protected
                        // double bond is only registered once.
                        if (protectedDB[nb] == -1)
                            continue;
                        MolBond mb = getBond(nb, i);
                        if (mb.getType() == 2) {
                            // When protectCisTransinfo is set, a donor/acceptor double bond with
                            // explicit cis/trans stereo is frozen on both ends.
                            if (oMol.getStereo2(mb) != 0) {
                                if (protectCisTransinfo) {
                                    ff = true;
                                    protectedDB[nb] = -1;
                                    protectedDB[i] = -1;
                                }
                            } else {
                                if (oMol.canBeCT(nb, i)) {
                                    int ridx = isAliphaticRingDB(nb, i);
                                    if (ridx != -1) {
                                        int size = charge.nonAring[ridx].length;
                                        // A double bond that could be cis/trans but has no stereo
                                        // is frozen only inside a non-aromatic ring of more than
                                        // seven atoms.
                                        if (protectCisTransinfo) {
                                            if (size > 7)
                                            {
                                                ff = true;
                                                protectedDB[nb] = -1;
                                                protectedDB[i] = -1;
                                            }
                                        }
                                    } //if aliphatic ring
                                } //canbe ct
                            } //no stereo
                        } //dbl

                    } //non-copy atom
                } //for neighbours
            } //do or acc
        } //for atoms
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int nd = 0;
        int na = 0;
        boolean findD = false;
        boolean findA = false;
        molAbsStereo = false;
        // Frozen atoms become non-delocalisable and are dropped from the donor and acceptor lists.
        // setDonAccArray, setInitECount and setInitBonds must then run again so they match the
        // shortened lists.
        if (ff) {
            for (int i = 0; i < atomCount; i++) {
                if (protectedDB[i] == -1)
                    delocAble[i] = -1;
                if (isDonor(i)) {
                    if (protectedDB[i] != -1) {
                        td[nd] = i;
                        nd++;
                    }

                }
                if (isAcceptor(i)) {
                    if (protectedDB[i] != -1) {
                        ta[na] = i;
                        na++;
                    }

                }
            }
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++) {
                Donors[i] = td[i];

            }
            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ta[i];

            }
            setDonAccArray();
            setInitECount();
            setInitBonds();
        } //CT information
        for (int i = 0; i < atomCount; i++) {
            ta[i] = 0;
            td[i] = 0;
        }
        nd = 0;
        na = 0;
        findD = false;
        findA = false;
        if (oMol.isAbsStereo())
            molAbsStereo = true;
        // Non-strict exclusion removes every donor or acceptor that has any nonzero input parity.
        if (excludeChiralCenters) {
            for (int i = 0; i < atomCount; i++) {
                int par = getInputLocalParity(i);
                oMol.getAtom(i);
                if (isDonor(i)) {
                    if (par != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    }
                    else {
                        td[nd] = i;
                        nd++;
                    }

                }
                else if (isAcceptor(i)) {
                    if (par != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    }
                    else {
                        ta[na] = i;
                        na++;
                    }

                }
            } //for atoms
            deleteWedgeBond(1, molAbsStereo);
        } //parity
        else if (excludeStrictChiralCenters) {
            for (int i = 0; i < atomCount; i++) {
                int par = getInputLocalParity(i);
                MolAtom ma = oMol.getAtom(i);
                int enhance;

                if (molAbsStereo)
                    enhance = 111;
                else
                    enhance = ma.getStereoGroupType();

                if (isDonor(i)) {
                    if (par != 0 && enhance != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    }
                    else {
                        td[nd] = i;
                        nd++;
                    }

                } else if (isAcceptor(i)) {
                    if (par != 0 && enhance != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    }
                    else {
                        ta[na] = i;
                        na++;
                    }

                }
            } //for atoms
            deleteWedgeBond(2, molAbsStereo);
        } //parity
        else { //no protect
            // With no protection, chiral labels are stripped first, and then all wedges on atoms
            // with parity are removed (mode 3).
            deleteChiralLabel();
            deleteWedgeBond(3, molAbsStereo);
        }
        // Donors is replaced only when at least one donor was excluded. Otherwise the list built
        // earlier is kept.
        if (findD) {
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++) {
                Donors[i] = td[i];
            }
        }
        if (findA) {
            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ta[i];
            }
        }

        if (findD || findA) {
            setDonAccArray();
            setInitECount();
            setInitBonds();
        }
    }

    /**
     * Returns the non-aromatic ring index only when both atoms of the bond are in that same ring,
     * otherwise -1.
     */
    private int isAliphaticRingDB(int nb, int i) {

        if (rings.isInRing()[nb] && rings.isInRing()[i]) {

            int ri = charge.getNonARingIndex(nb);
            if (isTheSameAliphaticRing(ri, i))
                return ri;

        }
        return -1;
    }

    /**
     * Looks for the ring neighbour of A2, other than A3, that lies in the same non-aromatic ring
     * ridx.
     */
    private int getA1Indx(int A2, int A3, int ridx) {
        int A1 = 0;

        for(int i=0; i<cHtab[A2].length; i++) {
            A1 = cHtab[A2][i];
            if(A1<atomCount) {
              if(rings.isInRing()[A1])
                if(A1 != A3)
                  if(isTheSameAliphaticRing(ridx, A1))
                    return A1;
            } //atom is in atomCount range

        }
        return A1;

    }

    /**
     * Mirror of getA1Indx: looks for the ring neighbour of A3, other than A2, in ring ridx.
     */
    private int getA4Indx(int A2, int A3, int ridx) {
        int A4 = 0;

        for(int i=0; i<cHtab[A3].length; i++) {
            A4 = cHtab[A3][i];
            if(A4<atomCount) {
              if(rings.isInRing()[A4])
                if(A4 != A2)
                  if(isTheSameAliphaticRing(ridx, A4))
                    return A4;
            } //atom is in atomCount range

        }
        return A4;

    }

    /**
     * A ring index of -1 means "no ring" and never matches.
     */
    private boolean isTheSameAliphaticRing(int ri, int ai) {

        if(ri == -1)
            return false;

        for(int i=0; i<charge.nonAring[ri].length; i++) {
            if(charge.nonAring[ri][i] == ai)
                return true;
        }

        return false;

    }

    /**
     * Input parity 1, 2 and 3 are stored as is. Any other value, including 0 for no parity, is
     * stored as -1.
     */
    private void setInputChirality() {
        final int ODD = 1;
        final int EVEN = 2;
        final int EITHER = 3;


        for (int i = 0; i < atomCount; i++) {
            switch (getInputLocalParity(i)) {
                case ODD:
                    parityOfAtom[i] = ODD;
                    break;

                case EVEN:
                    parityOfAtom[i] = EVEN;
                    break;

                case EITHER:
                    parityOfAtom[i] = EITHER;
                    break;

                default:
                    parityOfAtom[i] = -1;
                    break;
            }
        }

    }

    private void deleteChiralLabel( ) {


        // For an absolute molecule, only the absolute flag is dropped and stereo groups are left
        // untouched. For other molecules, donors and acceptors with parity lose their stereo
        // group, while all other atoms keep theirs.
        if(oMol.isAbsStereo()) {
            setInputChirality();
            oMol.setAbsStereo(false);
            return;

        }

        int enhance = 0;

        for(int i=0; i<atomCount; i++) {

            int par = getInputLocalParity(i);
            MolAtom ma = oMol.getAtom(i);
            enhance = ma.getStereoGroupType();

            if(isDonor(i)) {
                if (par != 0) {
                    parityOfAtom[i] = par;
                    if (enhance != 0)
                        ma.setStereoGroupType(0);
                }

            }
            else if(isAcceptor(i)) {
                if (par != 0) {
                    parityOfAtom[i] = par;
                    if (enhance != 0)
                        ma.setStereoGroupType(0);
                }

            }
            else {
                if (par != 0)
                    parityOfAtom[i] = par;

            }

        }


    }

    /**
     * Calculates the donor-acceptor couples and the tautomers; does nothing for proteins.
     *
     */
    public void createDACouples() {
        if(isProtein)
            return;
        calculateDACouples(); //init in this method

    }

    /**
     * Runs the same error checks, in the same order, as calculateDACouples, without calculating
     * anything. A structure error is escalated into the critical flag of the Charge object.
     */
    private boolean isTauAbleMolecule() {
        initCalc();

        if (criticalError)
            return false;

        if (structError) {
            charge.setCriticalErrorFlag(true);
            return false;
        }

        if (charge.getCriticalErrorFlag())
            return false;

        return isTauAble();
    }

    private void calculateDACouples() {

        // Rat tautomer conditions apply only outside resonance mode. They are switched on here and
        // off again at the end of the method.
        if(! getResStructures && ratTau)
            setRatTauConditions(true);

        initCalc();
        tautomerCount = latentTauCount = 0;
        tCount = 0;
        tRingCount = 0;

        if(criticalError) {
            return;
        }

        if(structError) {
            charge.setCriticalErrorFlag(true);
            return;
        }

        if(charge.getCriticalErrorFlag()) {
            return;
        }

        if(isTauAble()) {
            initProgressMonitor();
            setProgressValue(10);

            setDACalcVariables();
            createSimpleTautomers();
            setProgressValue(35);
            createCombinedTautomers();
            if (latentTauCount == 0)
                setProgressValue(65);
            else
                setProgressValue(40);


            // Latent tautomers are skipped only when resonance forms are requested, only major
            // ones are wanted, and the structure can resonate.
            boolean LatCreation = true;
            if (isNormalCanonic()) {
            }


            if (getResStructures) {
                if (getMajorRestructures) {
                    if (canReso) {
                        LatCreation = false; //only major reso forms are required
                    }
                }
            }

            // upari is snapshotted before latent tautomer creation and restored afterwards, so
            // changes made while creating latent tautomers do not persist. After the restore,
            // upari refers to the snapshot array itself.
            storeUp();
            if (LatCreation) {
                createLatentTautomers();
                tautomerType = -1;
            }
            setBackUp();

            setProgressValue(70);
            if (allowSymmetryFiltering) {
                postFiltering();
            }


            if (ringChainTau) {
                countRingChainTautomers();
            }

            setProgressValue(75);
            getExpectedTauCount();
        }
        else
            //needed if no tautomer structures but reso only or 1 donor\acceptor
        {
            initProgressMonitor();
            if (ringChainTau) {
                countRingChainTautomers();
            }
        }
        setProgressValue(100);


        // A dominant-tautomer run computes the distribution only when a pH has been set (not NaN).
        // A distribution run always computes it.
        if (dominantTauDistCalc) {
            calcTautomerDistr();
        }
        else if (dominantTautomerization) {
            if (!Double.isNaN(pH)) {
                calcTautomerDistr();
            }
        }
        if(! getResStructures && ratTau)
            setRatTauConditions(false);

        return;
    }

    private void storeUp() {
        su_up = new boolean[upari.length];
        for(int i=0; i<upari.length; i++) {
            su_up[i] = upari[i];
        }
        return;
    }

    private void setBackUp() {
        upari = su_up;
        return;
    }

    private boolean isRxnMolecule() {
        if(mol instanceof RxnMolecule)
            return true;
        else
            return false;
    }

    /**
     * Reaction molecules are never tautomerisable. Otherwise the molecule needs a donor and an
     * acceptor, or one of them plus a charge, a radical or canTaur, or at least two donors or two
     * acceptors.
     */
    private boolean isTauAble() {

        if (isRxnMolecule())
            return false;

        if ((dCount > 0) && (aCount > 0))
            return true;
        else if (
                ((aCount > 0) || (dCount > 0)) &&
                        getChargeFlag())
            return true;
        else if (
                ((aCount > 0) || (dCount > 0)) && canTaur)
            return true;
        else if (
                ((aCount > 0) || (dCount > 0)) &&
                        radicalExist) //two radical molecules can have tautomers
            return true;
        else if ((dCount > 1) || (aCount > 1)) {
            return true;
        } else
            return false;
    }

    private void setDACalcVariables() {

        // One slot is added on top of the estimate. For dominant tautomers the estimate is capped
        // at 500, and also at Tmax when that is lower.
        aSize = getSize(dCount, aCount) + 1;
        if (dominantTautomerization) {
            if (aSize > 500) {
                aSize = 500;
                if (aSize > Tmax)
                    aSize = Tmax;
            }

        }


        int size = dCount + aCount;

        tAtoms = new int[aSize][size];
        latentPath = new int[aSize][];
        tPath = new int[aSize][];
        tCtab = new int[aSize][][];
        tBtab = new int[aSize][][];
        tCharge = new int[aSize][];
        tHCount = new int[aSize][];
        tExpHCount = new int[aSize][];
        tECount = new int[aSize][];
        tLPCount = new int[aSize][];
        tRCount = new int[aSize][];
        implicitRCount = new int[aSize][];
        sumTautomer = new int[size];
        // Each row of tauCouples holds one donor-acceptor pair, indexed like the other
        // per-tautomer arrays.
        tauCouples = new int[aSize][2];
    }

    // estimates the size of the tautomer arrays from the donor and acceptor counts
    private int getSize(int dC, int aC) {
        int s = 0; //size of array

        int dif = (dC > aC) ? dC - aC : aC - dC; //abolute diff of acc and don size

        if (dif != 0) { //tautomers number of pendant donors is constant(acc>don) or that of acceptors(don>acc)
            if (dC > aC) //pendant don number: dC*dC, acc number aC*aC
                s = dC * dC * (dC * dC);
            else //pendant acc: aC*aC, donor dC*dC
                s = aC * aC * (aC * aC);
        } else { //dC==aC
            s = dC * aC * (dC * aC);
        }

        if (dC == 0) {
            s = aC * aC * (aC * aC);
        } else if (aC == 0) {
            s = dC * dC * (dC * dC);
        } else if (getChargeFlag()) {
            if (aC > dC) {
                s = aC * aC * (dC * aC);
            } else if (dC > aC) {
                s = dC * dC * (aC * dC);
            }
        }

        if (getChargeFlag() || radicalExist)
            s = 3 * s;

        // The Tmax cap is applied before the small-size floor, so a result below 60 always becomes
        // 100.
        if (s > Tmax) {
            s = Tmax;
        }
        if (s < 60) {
            s = 100;
        } //standard size if structure is small
        return s;
    }

    private void initProgressMonitor() {
        if (progressMonitor != null) {
            // A fresh monitor instance is used for every calculation run, reset to the range
            // 0..100.
            progressMonitor = progressMonitor.newInstance();
            progressMonitor.initProgressMonitor("calculation in progress ...",
                    0, 100);
        }
        setProgressValue(0);
    }

    private void setProgressValue(double value) {
        calcStatus = value;
        if (progressMonitor != null)
            progressMonitor.setProgressValue((int) calcStatus);
    }

    private void incProgressValue(double value) {
        setProgressValue(calcStatus + value);
    }

    private void resetTa(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++)
            tAtoms[ti][i] = 0;

    }

    /**
     * tCtab keeps only neighbours with index below atomCount and di[..][0] == 1. Atoms failing
     * that keep a null row, which later loops must check for.
     */
    private void setTautomer(int ti) {
        tCtab[ti] = new int[atomCount][]; // reset
        tBtab[ti] = new int[atomCount][]; // reset
        for (int i = 0; i < atomCount; i++) {
            if (di[i][0] == 1) {
                int c = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount && di[nb][0] == 1)
                        c++;
                }
                tCtab[ti][i] = new int[c];
                int k = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount && di[nb][0] == 1) {
                        tCtab[ti][i][k] = nb;
                        k++;
                    }
                }
            }
        }
        // The empty bond table must exist before setNewTBtab writes bond types into it.
        setEmptyTBtab(ti);
        setNewTBtab(ti);
    }

    /***********************
     Tautomer basic calculation block
     *************************/
    //new tBTab for new tautomer
    private void setNewTBtab(int tnew) {
        // The path runs from the acceptor at index 0 to the donor at the last index. Both ends of
        // each terminal bond are written, so the table stays symmetric.
        int acc = tPath[tnew][0],
                a2 = tPath[tnew][1]; //ajusted acceptor atom
        int ind = getTCtabIndex(acc, a2, tnew); //idx of acc atom in tCtab[tnew]
        tBtab[tnew][acc][ind] = getAccBtype(acc, a2); //get acc atom btype
        ind = getTCtabIndex(a2, acc, tnew);
        tBtab[tnew][a2][ind] = getAccBtype(acc, a2);

        int L = tPath[tnew].length;
        int a3 = tPath[tnew][L - 2],
                don = tPath[tnew][L - 1];
        ind = getTCtabIndex(a3, don, tnew);
        tBtab[tnew][a3][ind] = getDonorBtype(a3, don);
        ind = getTCtabIndex(don, a3, tnew);
        tBtab[tnew][don][ind] = getDonorBtype(a3, don);

        // Must run before the rest bonds are set, because the single bonds fixed here can change
        // how the remaining bonds are assigned.
        setFixableSingleCarbonBond(tnew); // may affect the restbond setting


        setFixAbleDonors(tnew, don);
        setLatentFixablePAthBond(don, acc, tnew); //latentpath
        setNotFixBonds(tnew);
        setTRestBonds(tnew);

        return;
    }

    private int getFixableCoordinativeBond(int don, int acc, int ti) {
        // A common coordinative atom is searched for only when both active types are 10. Otherwise
        // the result is -1.
        if (ActDonorType == 10 &&
                ActAcceptorType == 10) {
            int com = getCommonCoordinativeAtom(acc, don, ti);
            return com;
        }
        return -1;
    }

    /**
     * Returns a neighbour of ac that is also bonded to don and is not on the path, or -1 if there
     * is none.
     */
    private int getCommonCoordinativeAtom(int ac, int don, int ti) {
        for (int i = 0; i < cHtab[ac].length; i++) {
            int nb = cHtab[ac][i];
            if (nb < atomCount) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < atomCount && nnb == don && !isPathAtom(nb, ti))
                        return nb;
                }
            }
        }
        return -1;
    }

    private void setLatentFixablePAthBond(int don, int acc, int tnew) { // between don and acc atom! include th end
        int L = tPath[tnew].length;
        int prev = -1, next = -1;

        int accNb = tPath[tnew][1]; // acceptor neighbour
        int sb = getResonantBondType(acc, accNb, tnew);
        boolean dec = false;
        int pb = getParentBType(acc, accNb);
        // If the acceptor bond's order did not change, the inner path is left as it is.
        if (pb == sb) {
            dec = true; return;
        }
        // The inner bonds alternate against the change at the acceptor end. For example, if acc=a1
        // goes from 2 to 1, then a1-a2 goes from 1 to 2 and a2-a3 from 2 to 1.
        if (pb > sb)
            dec = true;
        else
            dec = false;

        for (int i = 1; i < L - 2; i++) {
            int ai = tPath[tnew][i];
            next = tPath[tnew][i + 1];
            // Only bonds not yet set (type <= 0) are changed. A parent single bond is never
            // lowered, but the alternation still flips.
            if (getResonantBondType(ai, next, tnew) <= 0) {
                int ind0 = getTCtabIndex(ai, next, tnew);
                int ind1 = getTCtabIndex(next, ai, tnew);
                // get parent bond type according to paths
                pb = getParentBType(ai, next);
                if (dec) {
                    tBtab[tnew][ai][ind0] = pb + 1;
                    tBtab[tnew][next][ind1] = pb + 1;
                } else {
                    if (pb != 1) {
                        tBtab[tnew][ai][ind0] = pb - 1;
                        tBtab[tnew][next][ind1] = pb - 1;
                    }
                }
                dec = !dec; //onwards
            }

        }

        // Bonds between path atoms that are not consecutive on the path (ring closures) get their
        // parent type back. prev and next exclude the path's own bonds.
        for (int i = 0; i < L - 1; i++) { //again the inner loop
            int ai = tPath[tnew][i];
            next = tPath[tnew][i + 1];
            for (int j = 0; j < cHtab[ai].length; j++) {
                int nb = cHtab[ai][j];
                if (isPathAtom(nb, tnew))
                    if (nb != next)
                        if (nb != prev) {
                            int ind0 = getTCtabIndex(ai, nb, tnew);
                            tBtab[tnew][ai][ind0] = getParentBType(ai, nb);
                            int ind1 = getTCtabIndex(nb, ai, tnew);
                            tBtab[tnew][nb][ind1] = tBtab[tnew][ai][ind0];
                        }
            }
            prev = ai;
        }

        return;

    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //Bond tab setting: setting local bond tab rules for each atom independently
    //////////////////////////////////////////////////////////////////////////////////////////
    //set fix single carbon bond of three-connected Arang carbon atoms
    private void setFixableSingleCarbonBond(int tnew) {
        for (int i = 0; i < atomCount; i++) {
            if (isArA(i)) {
                if ((cHtab[i].length == 3) && getAraNbCount(i) == 3) {

                    // The active-atom check applies only in the resonant-double-bond branch. Here
                    // every tautomer bond of the atom is forced single. The condition covers an
                    // aromatic carbon with three aromatic neighbours where initECount/2 is 2.
                    if ((initECount[i] / 2 == 2) && protonC[i] == 6) {
                        if (tCtab[tnew][i] != null) {
                            for (int j = 0; j < tCtab[tnew][i].length; j++) {
                                int a2 = tCtab[tnew][i][j]; //neighbour by atom
                                int ind0 = getTCtabIndex(i, a2, tnew);
                                tBtab[tnew][i][ind0] = 1;
                                int ind1 = getTCtabIndex(a2, i,
                                        tnew);
                                tBtab[tnew][a2][ind1] = 1;
                            }
                        }
                    } else if (isResonantDBExist(i, tnew) && protonC[i] == 6) {
                        if (tCtab[tnew][i] != null) {
                            for (int j = 0; j < tCtab[tnew][i].length; j++) {
                                int a2 = tCtab[tnew][i][j]; //neighbour by atom
                                // The bond to the active atom (actAtomIndx) is not forced single.
                                if (a2 != actAtomIndx) {
                                    int ind0 = getTCtabIndex(i, a2, tnew);
                                    tBtab[tnew][i][ind0] = 1;
                                    int ind1 = getTCtabIndex(a2, i, tnew);
                                    tBtab[tnew][a2][ind1] = 1;
                                }
                            }
                        }

                    }
                } //arata
            } //Aromatic atoms.
        } //for atoms.

        return;
    }

	private void setFixAbleDonors(final int tnew, final int actDon) {

		if(getResStructures && isArA(actDon) && ActDonorType == 2) { //donor fix able
			int pc = protonC[actDon];
			// protonC holds the element's proton count. Only an aromatic carbon or silicon donor
			// of type 2 has all its bonds forced to single.
			if(pc == 6 || pc == 14) { //el.C or el Si => all bonds of the donor are set single
				for(int j = 0; j < tCtab[tnew][actDon].length; j++) {
					int a2 = tCtab[tnew][actDon][j];
					// Every bond is stored twice, once from each end. Both entries must stay
					// equal, which is why the mirror slot is looked up and written here and below.
					tBtab[tnew][actDon][j] = 1;
					int ind = getTCtabIndex(a2, actDon, tnew);
					tBtab[tnew][a2][ind] = tBtab[tnew][actDon][j];
				}
			}
		}

		if(tautomerType == 1) {
			final int L = tPath[tnew].length;
			// Second to last path atom, taken as the donor's neighbour. The path must hold at
			// least two atoms.
			int donNb = tPath[tnew][L - 2];

			for(int a1 = 0; a1 < atomCount; a1++) {
				if(isArA(a1) && tCtab[tnew][a1] != null) {
					boolean cond = false;
					boolean cond2 = false;
					boolean cond3 = false;

					boolean sb = isSingleBonded(a1);

					if(!isEmptyBond(tnew, a1)) {
						if(isFixableAraAliBond(tnew, a1)) {
							cond2 = true;
						}
						else if(a1 == actDon && (nbCount[a1] == 2) && sb) {
							cond3 = true;
						}
						else {
							cond = false;
						}
					}
					else {
						if(a1 == actDon) {
							cond = false;
						}
						else if(isDonor(a1) && sb) {
							cond = true;
						}
						else if(getParentRCount(a1) > 0 && sb) {
							cond = true;
						}
						else if(nbCount[a1] == 2) {
							if(sb) {
								cond = true;
							}
						}
						else if(nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
							cond = true;
						}
					}

					if(cond) {//set fix bonds
						for(int j = 0; j < tCtab[tnew][a1].length; j++) {
							int a2 = tCtab[tnew][a1][j];
							tBtab[tnew][a1][j] = getUnUsedBondType(a1,a2);
							int ind = getTCtabIndex(a2, a1, tnew);
							tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
						}
					}
					else if(cond2) { //same as parent
						for(int j = 0; j < tCtab[tnew][a1].length; j++) {
							int a2 = tCtab[tnew][a1][j];
							if(isArA(a2)) {
								tBtab[tnew][a1][j] = getParentBType(a1, a2);
								int ind = getTCtabIndex(a2, a1, tnew);
								tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
							}
						}
					}
					else if(cond3) { //same as parent, except the bond to the donor neighbour
						for(int j = 0; j < tCtab[tnew][a1].length; j++) {
							int a2 = tCtab[tnew][a1][j];
							if(a2 != donNb) {
								tBtab[tnew][a1][j] = getParentBType(a1, a2);
								int ind = getTCtabIndex(a2, a1, tnew);
								tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
							}
						}
					}

				}//end of isArA()
			}
		}
		else if(tautomerType == 2) {
			for(int a1 = 0; a1 < atomCount; a1++) {//set unused bonds
				if(isArA(a1) && tCtab[tnew][a1] != null) {
					boolean cond = false;
					boolean sb = isSingleBonded(a1);
					if(!isEmptyBond(tnew, a1)) {
						cond = false;
					}
					else {
						if(isDonor(a1) && sb) {
							cond = true;
						}
						else if(getParentRCount(a1) > 0 && sb) {
							cond = true;
						}
						else if(nbCount[a1] == 2) {
							if(sb) {
								cond = true;
							}
						}
						else if(nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
							cond = true;
						}
					}

					if(cond) {//set fix bonds
						for(int j = 0; j < tCtab[tnew][a1].length; j++) {
							int a2 = tCtab[tnew][a1][j];
							tBtab[tnew][a1][j] = getUnUsedBondType(a1,a2);
							int ind = getTCtabIndex(a2, a1, tnew);
							tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
						}
					}
				}
			}

		}
		else if(tautomerType == 3) {//set to parent
			for(int a1 = 0; a1 < atomCount; a1++) {
				if(isArA(a1) && tCtab[tnew][a1] != null) {
					boolean cond = false;

					boolean sb = isSingleBonded(a1);

					if(!isEmptyBond(tnew, a1)) {
						cond = false;
					}
					else {
						if(a1 == actDon) {
							cond = false;
						}
						else if(isDonor(a1) && sb) {
							if(isParentDonorNow(a1, parentT1)) { //now is donor
								cond = true;
							}
						}
						else if(getParentRCount(a1) > 0 && sb) {
							cond = true;
						}
						else if(nbCount[a1] == 2) {
							if(sb) {
								cond = true;
							}
						}
						else if(nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
							cond = true;
						}
					}

					if(cond) {//set fix bonds
						for(int j = 0; j < tCtab[tnew][a1].length; j++) {
							// Copies parent tautomer parentT1 by neighbour position j. This
							// assumes tnew and parentT1 list each atom's neighbours in the same
							// order.
							tBtab[tnew][a1][j] = getParentBondType(a1, j, parentT1);//set parent
							int a2 = tCtab[tnew][a1][j];
							int ind = getTCtabIndex(a2, a1, tnew);
							tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
						}
					}
				}
			}
		}
	}//end of setFixAbleDonors(int tnew, int actDon)

	private boolean isEmptyBond(int ti, int a1) {

		// An atom with no tautomer neighbours counts as empty.
		for(int j = 0; j < tCtab[ti][a1].length; j++) {
			if(tBtab[ti][a1][j] != -100) {
				return false;
			}
		}

		return true;
	}

	/**
	 * False if any fixed bond goes to an aromatic atom, or any empty bond lies on a path. True
	 * needs at least one fixed non-aromatic bond.
	 */
	private boolean isFixableAraAliBond(int ti, int a1) { // true if only non-aromatic neighbours are fixed and no empty bond is a path bond
		boolean find = false;
		for(int j = 0; j < tCtab[ti][a1].length; j++) {
			int a2 = tCtab[ti][a1][j];
			if(tBtab[ti][a1][j] != -100) {
				if(isArA(a2)) {
					return false; //not ok
				}
				else { //is not ara
					find = true;//here find not empty fix able ok
				}
			}
			else {//is empty bonded
				if(isPathBond(a1, a2, ti)) {
					return false;
				}
			}
		}
		return find;
	}

	private boolean isSingleBonded(final int a){
		for(int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			// Neighbour indices at or above atomCount are skipped. A parent type of -1 falls back
			// to the stored bond's type.
			if(nb < atomCount) {
				int bt = getParentBType(nb, a);
				if(bt == -1) bt = getBond(nb,a).getType();

				if(bt != 1) {
					return false;
				}
			}
		}
		return true;
	}

	private int getDonorBtype(final int nbDon, final int don) {
		int bt = getBondType(nbDon, don);
		// Types above 3 are aromatic, so a fixed order is returned. Otherwise the order moves by
		// one. Example: type 2 with bt 2 gives 1. Unlisted donor types, and types 7 and 10 on
		// aromatic bonds, give -1.
		if(bt > 3) {
			if(ActDonorType == 1) {
				return 2;
			}
			else if(ActDonorType == 2) {
				return 1;
			}
			else if(ActDonorType == 3) {
				return 2;
			}
			else if(ActDonorType == 6) {
				return 1;
			}
			else if(ActDonorType == 8) {
				return getParentBType(don, nbDon);
			}
		}
		else { //bt <= 3
			if(ActDonorType == 1) {
				return bt + 1;
			}
			else if(ActDonorType == 2) {
				return bt - 1;
			}
			else if(ActDonorType == 3) {
				return bt + 1;
			}
			else if(ActDonorType == 6) {
				return bt - 1;
			}
			else if(ActDonorType == 8) {
				return bt;
			}
			else if(ActDonorType == 7) {
				return bt + 1;
			}
			else if(ActDonorType == 10) {
				return bt + 1;
			}
		}
		return -1;
	}

	private int getAccBtype(final int acc, final int a2) {
		int bt = getBondType(acc, a2);
		if(bt > 3) {
			if(ActAcceptorType == 4) {
				return 2;
			}
			else if(ActAcceptorType == 5) {
				return 1;
			}
			else if(ActAcceptorType == 3) {
				return 1;
			}

			else if(ActAcceptorType == 6) {
				return 1;
			}
			else if(ActAcceptorType == 8) {
				return getParentBType(acc, a2);
			}
		}
		else { //bt <= 3
			if(ActAcceptorType == 4) {
				return bt + 1;
			}
			else if(ActAcceptorType == 5) {
				return bt - 1;
			}
			else if(ActAcceptorType == 3) {
				// A type 3 aromatic acceptor always ends single, whatever its input order.
				if(isArA(acc)) return 1;
				else return bt - 1;
			}
			else if(ActAcceptorType == 6) {
				return bt - 1;
			}
			else if(ActAcceptorType == 8) {
				return bt;
			}
			else if(ActAcceptorType == 7) {
				return bt + 1;
			}
			else if(ActAcceptorType == 10) {
				return bt - 1;
			}
		}
		return -1;
	}

	private boolean isArabondFixable(int a1, int a2, int ti) {
		if(isArA(a1)) {
			for(int i = 0; i < cHtab[a1].length; i++) {
				int nb = cHtab[a1][i];
				if(nb == a2) {
					if(isArA(nb) && tautomerType == 1) {
						// Applies only to tautomer type 1 and to bonds that are aromatic (4) in
						// the input.
						if(getInputBondType(a1, nb) == 4) {
							if(isFixedAra(a1, a2, ti)) {
								return true;
							}
							if(isFixedAra(a2, a1, ti)) {
								return true;
							}
							if(isDBExist(a1, ti)) {
								return true;
							}
							if(isDBExist(a2, ti)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	private boolean isFixedAra(int ai, int ar, int ti) {
		int b1 = tBtab[ti][ai].length;
		int c = 0; int j = 0;
		for(int i = 0; i < b1; i++) {
			if(tCtab[ti][ai] != null) {
				int a = tCtab[ti][ai][i];
				if(isArA(a) && a != ar) {
					j++;
					if(tBtab[ti][ai][i] != -100) c++;
				}
			}
		}
		// Also true when there is no other aromatic neighbour, since both counts stay 0.
		if(j == c) {
			return true;
		}
		return false;
	}

	private boolean isDBExist(int ai, int ti) {
		int b1 = tBtab[ti][ai].length;
		for(int i = 0; i < b1; i++) {
			if(tCtab[ti][ai] != null) {
				int a = tCtab[ti][ai][i];
				// Also true when an aromatic ai has a double bond and is carbon, or nitrogen with
				// charge +1.
				if(isArA(a) && tBtab[ti][ai][i] == 2) {
					return true;
				}
				else if(isArA(ai) && tBtab[ti][ai][i] == 2) {
					if(protonC[ai] == 6) {
						return true;
					}
					else if(protonC[ai] == 7 && getParentCharge(ai) == 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private int getParentBondType(int a1, int a2i, int texist) {
		return this.tBtab[texist][a1][a2i];
	}

	private boolean isCrossBond(int a1, int a2, int ti) {
		int c = 0;
		crossAtom = -1;
		int L1 = tCtab[ti][a1].length;
		int L2 = tCtab[ti][a2].length;

		if(L1 > 2){
			c++;
			crossAtom = a1;
		}
		if(L2 > 2) {
			c++;
			crossAtom = a2;
		}
		if(c == 2) {
			// Side effect: crossAtom is reset to -1 and then set to the last atom with more than
			// two tautomer neighbours. When both qualify, it ends as a2. isFixableBond reads
			// crossAtom, so this must run for the same pair first.
			return true;
		}
		return false;
	}

	private int getNbInc(int ai, int tnew) {
		// Neighbours missing from this tautomer's table plus the child H count. Both count as
		// bonds already settled at the atom.
		int d =	nbCount[ai] - tCtab[tnew][ai].length + getChildHcount(ai,tnew);
		return d;
	}

	private boolean isFixableBond(int a1, int a2, int ti) {
		int b1 = tBtab[ti][a1].length;
		int c1 = 0;
		int c2 = 0;

		// -100 marks a bond type not yet assigned. Any assigned type above 1 (double) makes the
		// bond fixable at once, before neighbour counts matter.
		for(int i = 0; i < b1; i++) {
			if(tBtab[ti][a1][i] != -100) {
				c1++;
				if(tBtab[ti][a1][i] > 1) return true;//double bond exist
			}
		}

		if(c1 != 0)
			c1 += getNbInc(a1,ti);
		else {
			if(isNotDelocAraNbExist(a1)) { // non-delocalizable aromatic neighbour exists
				c1 += getNbInc(a1, ti);
			}
		}

		b1 = tBtab[ti][a2].length;
		for(int i = 0; i < b1; i++) {
			if(tBtab[ti][a2][i] != -100) {
				c2++;
				if(tBtab[ti][a2][i] > 1) return true;//double bond exist
			}
		}

		if(c2 != 0)
			c2 += getNbInc(a2,ti);
		else {
			if(isNotDelocAraNbExist(a2)) { // non-delocalizable aromatic neighbour exists
				c2 += getNbInc(a2, ti);
			}
		}

		// crossAtom comes from the latest isCrossBond call. At a cross atom, one fixed bond of its
		// own is not enough; it needs more than one, or the partner needs at least one.
		if(crossAtom == -1) { //is not crossBond
			if(c1 >= 1 || c2 >= 1) return true;
		}
		else {
			if(crossAtom == a1) {
				if(c2 >= 1 || c1 > 1)return true;
			}
			else if(crossAtom == a2) {
				if(c1 >= 1 || c2 > 1) return true;
			}
		}

		return false;
	}

	private boolean isNotDelocAraNbExist(int ai) {

		if(!isArA(ai)) return false;

		for(int i = 0; i < cHtab[ai].length; i++) {
			int nb = cHtab[ai][i];
			// delocAble -1 marks an aromatic atom that cannot take part in delocalization.
			if(isArA(nb) && delocAble[nb] == -1 && getInputBondType(nb, ai) == 4) {
				return true;
			}
		}

		return false;
	}

	private boolean isFixAbleCrossBond(int a1, int a2, int ti) {
		int c1 = 0;
		int c2 = 0;
		int b1 = tBtab[ti][a1].length;
		for(int i = 0; i < b1; i++) {
			if(tBtab[ti][a1][i] != -100) {
				c1++;
				if(tBtab[ti][a1][i] > 1) return true;//double bond exist
			}
		}
		int b2 = tBtab[ti][a2].length;
		for(int i = 0; i < b2; i++) {
			if(tBtab[ti][a2][i] != -100) {
				c2++;
				if(tBtab[ti][a2][i] > 1) return true;//double bond exist
			}
		}
		// False only when both atoms still have at least two unassigned bonds. Example: 3 bonds
		// with 1 assigned leaves 2 open.
		if(c2 < b2 - 1 && c1 < b1 - 1) {
			return false;
		}
		return true;
	}

	private boolean isFixAbleCommonBond(int a1, int a2) {
		return true;
	}

	private void setTRestBonds(int ti) {
		for(int i = 0; i < atomCount; i++) {
			if(tCtab[ti][i] != null)
			for(int j = 0; j < tCtab[ti][i].length; j++) {
				if(tBtab[ti][i][j] == -100) {//empty value set bond to input
					int a = getTCtabAtomIndex(i, j, ti);
					tBtab[ti][i][j] = getUnCoveredBondType(i,a);
					int ind = getTCtabIndex(a, i, ti);
					tBtab[ti][a][ind] = tBtab[ti][i][j];
					if(isArA(i) || isArA(a)) {
						// setNotFixBonds may change other entries of tautomer ti while this loop
						// is still scanning it.
						setNotFixBonds(ti);
					}
				}
			}
		}

	}

	private int getUnCoveredBondType(final int a, final int b) {
		if(!isArA(a) && !isArA(b)) {
			return getBondType(a, b);
		}
		else {
			return getParentBType(a, b);
		}
	}

	private int getUnUsedBondType(int a, int b) {

		if(!isArA(a) && !isArA(b)) {
			return getBondType(a, b);
		}
		else {
			if(protectKekuleForm) {
				return getBond(a, b).getType();
			}
			else {
				return 1;
			}
		}
	}

	private void printTBtab(int ti) {    	//print bond table
		System.err.println();
		for(int i = 0; i < atomCount; i++) {
			if(tBtab[ti][i] != null) {
				for(int j = 0; j < tBtab[ti][i].length; j++) {
					int a = getTCtabAtomIndex(i, j, ti);
					int x = i, y = a;
					System.err.println("T =" + ti + "  a1=" + x + " a2=" + y + " btype = " + tBtab[ti][i][j]);
				}
			}
		}
		System.err.println();
	}

	private int getTBtabValue(int a1, int a2, int ti) {
		int type1 = 0; int type2 = 0;
		int type2Count = 0;
		boolean onlyDB = false;
		boolean oneORtwo = false;
		int t1 = 0;
		int t2 = 0;
		int emptyCount = 0;
		int L = tBtab[ti][a1].length;
		boolean critical = false;
		for(int i = 0; i < L; i++) {

			if(tBtab[ti][a1][i] == 2) {
				type1 = 1;
				t1++;
			}

			else if(tBtab[ti][a1][i] == 1) {
				if(isDBondAble(ti, a1) && isDBondAble(ti, a2)) {
					type2 = 2;
					type2Count++;
					t2++;
				}
				else {
					type1 = 1;
					t1++;
				}
			}
			else if(tBtab[ti][a1][i] == -100) {
				emptyCount++;
			}
		}

		// Critical means a1 has three bonds, two still unassigned, and at least one single bond
		// whose ends can both take a double bond. If a2 matches the same pattern, the result stays
		// -100 and the bond is left open.
		if(L == 3 && emptyCount == 2 && type2Count > 0) {
			critical = true;
		}

		// Atoms flagged in polarGroups get special handling when aromatic: a positive charge
		// forces a single bond, otherwise a double.
		boolean type = (polarGroups.carboxy[a1] == 1200 | polarGroups.groupProperty[a1] == 4000);

		if(t2 == 1 && t1 == 1) {
			if(type && isArA(a1)) {
				if(getParentCharge(a1) == 1) return 1;
				else return 2;
			}
		}
		else if(t2 == 0 && t1 == 1) {
			if(type && isArA(a1)) {
				if(this.isDBExist(a1, ti)) {
					return 1;
				}
				else {
					oneORtwo = true;
				}
			}
		}

		if(t1 == 0 && t2 != 0) {
			onlyDB = true;
		}

		type2Count = 0;
		emptyCount = 0;
		int t21 = 0;
		int t22 = 0;
		L = tBtab[ti][a2].length;
		for(int i = 0; i < L; i++) {

			if(tBtab[ti][a2][i] == 2) {
				type1 = 1;
				t21++;
			}
			else if(tBtab[ti][a2][i] == 1) {
				if(isDBondAble(ti, a2) && isDBondAble(ti, a1)) {
					type2 = 2;
					type2Count++;
					t22++;
				}
				else {
					type1 = 1;
					t21++;
				}
			}

			else if(tBtab[ti][a2][i] == -100) {
				emptyCount++;
			}
		}

		if(L == 3 && emptyCount == 2 && type2Count > 0 && critical) {
			return -100;// equal rings exception
		}

		if(t21 == 0 && t22 != 0) {
			onlyDB = true;
		}

		type = (polarGroups.carboxy[a2] == 1200 | polarGroups.groupProperty[a2] == 4000);

		if(t22 == 1 && t21 == 1) {
			if(type && isArA(a2)) {
				if(getParentCharge(a2) == 1) return 1;
				else return 2;
			}
		}
		else if(t22 == 0 && t21 == 1) {
			if(type && isArA(a2)) {
				if(this.isDBExist(a2, ti)) {
					return 1;
				}
				else {
					oneORtwo = true;
				}
			}
		}

		if(oneORtwo && onlyDB) {
			return 2;
		}
		// A plain single or double on either atom outweighs a double-bondable single, so 1 wins
		// over 2.
		if(type1 != 0) return 1;
		if(type2 != 0) return 2;

		return -100;
	} //end of getTBtabValue

	/**
	 * isCorrectCombination must run first: it fills sumTautomer, which isTautomerCreatedYet then
	 * reads. Reordering these checks would compare against a stale sum.
	 */
	private boolean isNewADCombination(int t1i, int t2i) {
		if(isCorrectCombination(t1i, t2i)) { //from two exist parent
			if(!isCommonADExist(t1i, t2i)) {
				if(!isTautomerCreatedYet(sumTautomer)) {
					if(!isAllowedDelocalization(t1i, t2i)) {
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}

	private boolean isCommonADExist(int t1i, int t2i) {
		int size = dCount + aCount;

		for(int i = 0; i < size; i++) {
			// A site shared with the same nonzero role in both parents means they overlap and
			// cannot be combined.
			if(tAtoms[t1i][i] != 0 || tAtoms[t2i][i] != 0) {// min one is not null then
				if(tAtoms[t1i][i] == tAtoms[t2i][i]) {
					return true;
				}
			}
		}
		return false;
	}

//Donor / Acceptor count changes of both parents must be consistent
	private boolean isCorrectCombination(int t1, int t2) {
		int c1[] = getTautomerDACount(this.tAtoms[t1]);
		int c2[] = getTautomerDACount(this.tAtoms[t2]);
		setSumTautomer(t1, t2);
		int s[] = getTautomerDACount(sumTautomer);

		// Index 0 counts -1 sites and index 1 counts +1 sites. Each parent must differ from the
		// sum by the same amount in both. Example: parents {1,1} and {1,1}, sum {2,2} gives -1
		// each.
		if(((c1[0] - s[0] == c1[1] - s[1]) && (c2[0] - s[0] == c2[1] - s[1]))) {
			return true;
		}
		return false;
	}

	private void setSumTautomer(int t1, int t2) {
		int size = dCount + aCount;

		for(int i = 0; i < size; i++) {
			sumTautomer[i] = 0;
			if(tAtoms[t1][i] != 0) {
				sumTautomer[i] = tAtoms[t1][i];
			}
			// Where both parents set a site, t2 wins.
			if(tAtoms[t2][i] != 0) {
				sumTautomer[i] = tAtoms[t2][i];
			}
		}
	}

//Check is this tautomer created yet.
	private boolean isTautomerCreatedYet(int[] t) {
		int size = dCount + aCount;
		for(int i = 0; i < tautomerCount; i++) {
			int c = 0;
			boolean passed = false;
			for(int j = 0; j < size && !passed; j++) {
				if(this.tAtoms[i][j] == t[j]) {
					c++;
				}
				else passed = true;
			}
			// Only the first tautomerCount slots are compared. A mismatch stops the inner loop
			// early.
			if(c == size) {
				return true;  // molecule already created
			}
		}
		return false;
	}

	private int[]  getTautomerDACount(int[] t) {
		int a[] = {0,0};
		int size = dCount + aCount;
		for(int i = 0; i < size; i++) {
			if(t[i] == -1) {
				a[0]++;
			}
			else if(t[i] == 1) {
				a[1]++;
			}
		}
		return a;
	}

	private void addTautomers(int t1, int t2) {//create tautomer from t1 and t2 tautomer data

		// All steps write into slot tautomerCount, which is not advanced here. The caller must
		// advance it after this returns.
		addTAtoms(t1, t2, this.tautomerCount);
		addTPathes(t1, t2);
		addLPCount(t1, t2, this.tautomerCount);
		addRCounts(t1, t2, this.tautomerCount);        	// radical dot counts
		addCharges(t1, t2, this.tautomerCount);        //gem atoms and molecule charges
		addHCounts(t1, t2, this.tautomerCount);        // gem protons and molecule protons
		falseTautomer = false;

		if(getResStructures && getMajorRestructures) {
			isLowEnergyLewisStructure(this.tautomerCount);
		}
	}

	private void addTAtoms(int t1, int t2, int tnew) {

		int size = dCount + aCount;
		for(int i = 0; i < size; i++) {
			if(tAtoms[t1][i] != 0) {
				tAtoms[tnew][i] = tAtoms[t1][i];
			}
			if(tAtoms[t2][i] != 0) {
				tAtoms[tnew][i] = tAtoms[t2][i];
			}
		}
	}

	private void addLTatoms(int texist, int tnew) {

		int size = dCount + aCount;
		for(int i = 0; i < size; i++) {
			// sumTautomer is scratch space and is overwritten. On a conflict the tnew value wins.
			sumTautomer[i] = 0;
			if(tAtoms[texist][i] != 0) {
				sumTautomer[i] = tAtoms[texist][i];
			}
			if(tAtoms[tnew][i] != 0) {
				sumTautomer[i] = tAtoms[tnew][i];
			}
		}

		for(int i = 0; i < size; i++) {
			tAtoms[tnew][i] = sumTautomer[i];
		}
	}

	private void addTPathes(final int t1, final int t2) {//join the paths of t1 and t2 into the new tautomer

		// The paths are concatenated in order t1 then t2. Example: lengths 3 and 4 give 7, and t2
		// fills indices 3 to 6.
		tPath[this.tautomerCount] = new int[tPath[t1].length + tPath[t2].length]; //path between atoms
		int i = 0;

		for(; i < tPath[t1].length; i++) {
			tPath[this.tautomerCount][i] = tPath[t1][i];
		}

		for(int j = 0; j < tPath[t2].length; j++) {
			tPath[this.tautomerCount][i] = tPath[t2][j];
			i++;
		}
	}

    /**
     * Builds the combined tautomer in slot tautomerCount from parents t1i and t2i. When the
     * parents share an atom, their fixed bonds are merged and the remaining bonds are re-derived.
     * Otherwise the parents' bond types are copied unchanged. The result is accepted only if
     * isTautomerRight passes.
     */
    private boolean isAllowedDelocalization(int t1i, int t2i) {
        // Allocates only the outer arrays. An atom row stays null unless one of the parents lists
        // that atom.
        tCtab[tautomerCount] = new int[atomCount][];
        tBtab[tautomerCount] = new int[atomCount][];
        setCombinedTCtab(t1i, t2i);
        if (commonParentAtom) {
            setEmptyTBtab(tautomerCount);
            setFixTBonds(t1i, t2i);
            if (falseTautomer) {
                return false;
            }
            setFixAbleDonors(tautomerCount, 0);
            setNotFixBonds(tautomerCount);
            setTRestBonds(tautomerCount);
        } else {
            addTBTabs(tautomerCount);
        }
        if (isTautomerRight(tautomerCount)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used only when the parents share no atom, so each atom row comes from exactly one parent,
     * with t1 checked first. Each bond is written in both directions so the two rows agree.
     */
    private void addTBTabs(int t) {
        int t1i = parentT1;
        int t2i = parentT2;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tBtab[t][i] = new int[tCtab[t1i][i].length];
            } else if (tCtab[t2i][i] != null) {
                tBtab[t][i] = new int[tCtab[t2i][i].length];
            }
        }
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t1i][i][j];
                    int a2 = getTCtabAtomIndex(i, j, t);
                    int ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t1i][i][j];
                }
            } else if (tCtab[t2i][i] != null) {
                for (int j = 0; j < tCtab[t2i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t2i][i][j];
                    int a2 = getTCtabAtomIndex(i, j, t);
                    int ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t2i][i][j];
                }
            }
        }
    }

    /**
     * Any slot left at -100 or -1 makes bt <= 0 and rejects the tautomer. The per-atom electron
     * sum must match the parent unless the atom is a donor or acceptor of the relevant paths. The
     * hydrogen changes must also cancel out.
     */
    private boolean isTautomerRight(int ti) {
        int ChildECount = 0;
        int ParentECount = 0;
        int hBalance = 0;
        int parentInc = 0;
        tECount[ti] = new int[atomCount];
        int ad = 0;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                boolean find = false;
                ad = 0;
                int childInc = 0;
                for (int j = 0; j < tBtab[ti][i].length; j++) {
                    int bt = tBtab[ti][i][j];
                    int aj = tCtab[ti][i][j];
                    if (bt <= 0) {
                        return false;
                    }
                    // An aromatic bond is allowed only between two aromatic atoms.
                    if (bt == 4) {
                        if (!isArA(i) || !isArA(aj)) {
                            return false;
                        }
                        find = true;
                    } else if (bt == 3) {
                        if (isTenValencedNitrogen(i, aj)) {
                            return false;
                        }
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    } else if (bt == 9) {
                        ad++;
                        childInc++;
                    } else {
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    }
                }
                parentInc = getParentECount(i);
                ParentECount += parentInc;
                // Because ad and childInc grow together, this resets childInc to parentInc. So an
                // atom with an aromatic bond never counts as changed.
                if (find) {
                    childInc += parentInc - ad;
                }
                ChildECount += childInc;
                tECount[ti][i] = childInc;
                if (childInc != parentInc) {
                    if (!isADTauAtom(ti, i)) {
                        return false;
                    }
                    // Tautomers of type 2 may not change the electron count of any atom.
                    if (tautomerType == 2) {
                        return false;
                    }
                    hBalance += getHCountChange(i, ti, childInc, parentInc);
                    if (falseTautomer) {
                        return false;
                    }
                }
            }
        }
        // A negative correction raises the child total. For example, 8 - (-2) = 10 is then
        // compared with the parent total.
        if (tautomerType == 1 || tautomerType == 3) {
            ChildECount -= getBondCorr();
        }
        if (ChildECount == ParentECount && hBalance == 0) {
            return true;
        } else {
            return false;
        }
    }

    // a triple bond is not allowed on a nitrogen that already has more than four electrons or three neighbours
    private boolean isTenValencedNitrogen(int i, int aj) {
        // Only i is examined when it is a nitrogen, and aj is examined only otherwise.
        if (protonC[i] == 7) {
            int y = getParentECount(i);
            if (y > 4) {
                return true;
            }
            if (nbCount[i] == 3) {
                return true;
            }
        } else if (protonC[aj] == 7) {
            int y = getParentECount(aj);
            if (y > 4) {
                return true;
            }
            if (nbCount[aj] == 3) {
                return true;
            }
        }
        return false;
    }

    private int getBondCorr() {
        if (ActDonorType == 2 && ActAcceptorType == 5) {
            return -2;
        }
        if (ActDonorType == 2 && ActAcceptorType == 3) {
            return -2;
        }
        if (ActDonorType == 3 && ActAcceptorType == 4) {
            return 2;
        }
        if (ActDonorType == 6 && ActAcceptorType == 6) {
            return -2;
        }
        if (ActDonorType == 7 && ActAcceptorType == 7) {
            return 2;
        }
        return 0;
    }

    /**
     * The donor is the last atom of the path and the acceptor is the first. When the donor sends a
     * hydrogen, the donor scores -1 and the acceptor +1, so both changing gives a balance of 0. A
     * change on any other atom is rejected through falseTautomer.
     */
    private int getHCountChange(int a, int ti, int cInc, int pInc) {
        falseTautomer = false;
        int L = tPath[ti].length;
        int don = tPath[ti][L - 1];
        int acc = tPath[ti][0];
        if (isHSender(don)) {
            if (a == don) {
                return -1;
            } else if (a == acc) {
                return 1;
            }
            falseTautomer = true;
            return 0;
        }
        int chiledChg = getChildCharge(a, ti);
        int parentChg = getParentCharge(a);
        // A changed charge accounts for the electron difference without any hydrogen moving.
        if (chiledChg != parentChg) {
            return 0;
        }
        // A count change without a charge change is accepted only as a radical gain or loss.
        // Anything else sets falseTautomer.
        if (cInc > pInc) {
            if (isDeRadicalized(a, ti)) {
                return 0;
            }
            falseTautomer = true;
            return 0;
        } else if (cInc < pInc) {
            if (isRadicalized(a, ti)) {
                return 0;
            }
            falseTautomer = true;
            return 0;
        }
        falseTautomer = true;
        return 0;
    }

    /**
     * Applies only when a radical exists. For donor type 1 only the acceptor may gain a radical,
     * and for type 6 either end may.
     */
    private boolean isRadicalized(int a, int tChild) {
        if (!radicalExist) {
            return false;
        }
        if (ActDonorType == 1) {
            int acc = tPath[tChild][0];
            if (a == acc) {
                return true;
            }
        }
        if (ActDonorType == 6) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            int acc = tPath[tChild][0];
            if (a == don || a == acc) {
                return true;
            }
        }
        return false;
    }

    private boolean isDeRadicalized(int a, int tChild) {
        if (!radicalExist) {
            return false;
        }
        if (ActDonorType == 1) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            if (a == don) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the molecule's bond when this tautomer does not list atom a. Returns -1 when a
     * is listed but b is not its neighbour.
     */
    private int getResonantBondType(int a, int b, int texist) {
        int ind = 0;
        if (tCtab[texist][a] != null) {
            for (; ind < tCtab[texist][a].length; ind++) {
                if (tCtab[texist][a][ind] == b) {
                    return tBtab[texist][a][ind];
                }
            }
        } else {
            return getBond(a, b).getType();
        }
        return -1;
    }

    private int getParentBType(int a, int b) {
        if (tautomerType == 1) {
            return getBond(a, b).getType();
        } else if (tautomerType == 2) {
            // For type 2, parentT1 is searched before parentT2, so the first parent wins if both
            // hold the bond.
            int p = parentT1;
            for (int i = 0; i < 2; i++) {
                int ind = 0;
                if (tCtab[p][a] != null) {
                    for (; ind < tCtab[p][a].length; ind++) {
                        if (tCtab[p][a][ind] == b) {
                            return tBtab[p][a][ind];
                        }
                    }
                }
                p = parentT2;
            }
        } else if (tautomerType == 3) {
            int ind = 0;
            if (tCtab[parentT1][a] != null) {
                for (; ind < tCtab[parentT1][a].length; ind++) {
                    if (tCtab[parentT1][a][ind] == b) {
                        return tBtab[parentT1][a][ind];
                    }
                }
            }
        }
        return -1;
    }

    private boolean isADTauAtom(int ti, int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) {
            return false;
        }
        if (tautomerType == 1) {
            if (tAtoms[ti][ai] != 0) {
                return true;
            }
        } else if (tautomerType == 3) {
            if (tAtoms[parentT1][ai] != 0 || tAtoms[ti][ai] != 0) {
                return true;
            }
        } else {
            if (tautomerType == 2) {
                if (tAtoms[parentT1][ai] != 0 || tAtoms[parentT2][ai] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entries come from t1i first. An atom that is also present in t2i keeps the t1i row and only
     * sets commonParentAtom. The rows are copied, so later changes do not touch the parents.
     */
    private void setCombinedTCtab(int t1i, int t2i) {
        commonParentAtom = false;

        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tCtab[tautomerCount][i] = new int[tCtab[t1i][i].length];
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tCtab[tautomerCount][i][j] = tCtab[t1i][i][j];
                }
            }
        }
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t2i][i] != null) {
                if (tCtab[tautomerCount][i] == null) {
                    tCtab[tautomerCount][i] = new int[tCtab[t2i][i].length];
                    for (int j = 0; j < tCtab[t2i][i].length; j++) {
                        tCtab[tautomerCount][i][j] = tCtab[t2i][i][j];
                    }

                } else {
                    commonParentAtom = true;
                }
            }
        }
    }

    private void setEmptyTBtab(int ti) {
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                tBtab[ti][i] = new int[tCtab[ti][i].length];
                for (int j = 0; j < tCtab[ti][i].length; j++) {
                    // -100 marks a bond type that is not assigned yet. setNotFixBonds later
                    // replaces it.
                    tBtab[ti][i][j] = -100;
                }
            }
        }
    }

    /**
     * Copies the bonds of every atom marked 1 or -1 in each parent, mirrored on both ends. A
     * parent atom without a row rejects the tautomer.
     */
    private void setFixTBonds(int t1i, int t2i) {
        int t = tautomerCount;
        int size = dCount + aCount;
        falseTautomer = false;
        int i;

        for (i = 0; i < size; i++) {
            if (tAtoms[t1i][i] == 1 || tAtoms[t1i][i] == -1) {
                int ai = getDonAccAtom(i);
                if (tCtab[t1i][ai] == null) {
                    falseTautomer = true;
                    return;
                }
                for (int j = 0; j < tCtab[t1i][ai].length; j++) {
                    tBtab[t][ai][j] = tBtab[t1i][ai][j];
                    int a2 = getTCtabAtomIndex(ai, j, t);
                    int ind = getTCtabIndex(a2, ai, t);
                    tBtab[t][a2][ind] = tBtab[t1i][ai][j];
                }
            }
        }

        for (i = 0; i < size && !falseTautomer; i++) {
            if (tAtoms[t2i][i] == 1 || tAtoms[t2i][i] == -1) {
                int ai = getDonAccAtom(i);
                if (tCtab[t2i][ai] == null) {
                    falseTautomer = true;
                    return;
                }
                for (int j = 0; j < tCtab[t2i][ai].length; j++) {
                    int a2 = getTCtabAtomIndex(ai, j, t);
                    int adInd = getDonAccIndex(a2);
                    // A t2 bond that differs from the value already set for a t1 tautomer atom
                    // marks a conflict. This atom is still finished, and the loop condition then
                    // stops the pass.
                    if (adInd != -1 && tAtoms[t1i][adInd] != 0 && tBtab[t2i][ai][j] != tBtab[t][ai][j]) {
                        falseTautomer = true;
                    }
                    tBtab[t][ai][j] = tBtab[t2i][ai][j];
                    int ind = getTCtabIndex(a2, ai, t);
                    tBtab[t][a2][ind] = tBtab[t2i][ai][j];
                }
            }
        }
    }

    /**
     * Repeats full passes because a bond's type can depend on neighbours resolved in the same
     * pass. A slot that gets -100 again is recounted on the next pass. The loop ends once a pass
     * handles as many slots as the previous one, which is 0 at once if none were open.
     */
    private void setNotFixBonds(int ti) {
        boolean ready = false;
        int e0 = 0;
        while (!ready) {
            int e = 0;
            for (int i = 0; i < atomCount; i++) {
                if (tCtab[ti][i] != null) {
                    for (int j = 0; j < tBtab[ti][i].length; j++) {
                        if (tBtab[ti][i][j] == -100) {
                            int a2 = getTCtabAtomIndex(i, j, ti);
                            tBtab[ti][i][j] = getNotFixBondType(i, a2, ti);
                            int ind = getTCtabIndex(a2, i, ti);
                            tBtab[ti][a2][ind] = tBtab[ti][i][j];
                            e++;
                        }
                    }
                }
            }
            if (e == e0) {
                ready = true;
            } else {
                e0 = e;
            }
        }
    }

    /**
     * Returns null when the two atoms are not bonded.
     */
    private MolBond getBondBetweenTwoAtoms(Molecule m, int a1Indx, int a2Indx) {
        MolAtom a1 = m.getAtom(a1Indx);
        MolAtom a2 = m.getAtom(a2Indx);
        MolBond f = null;
        int g = a1.getBondCount();
        for (int i = 0; i < g; i++) {
            f = a1.getBond(i);
            MolAtom x = f.getOtherAtom(a1);
            if (x.equals(a2)) {
                return f;
            }
        }
        return null;
    }

    /**
     * With explicit hydrogens added, table indices are shifted by indxShift to map back to mol. A
     * missing bond gives -1.
     */
    private int getInputBondType(int a1, int a2) {
        if (expHCount == 0) {
            return getBond(mol, a1, a2).getType();
        }

        int a1_inmol = a1 - indxShift[a1];
        int a2_inmol = a2 - indxShift[a2];
        MolBond z = getBondBetweenTwoAtoms(mol, a1_inmol, a2_inmol);
        if (z != null) {
            return z.getType();
        } else {
            return -1;
        }
    }

    private int getNotFixBondType(int a1, int a2, int ti) {
        //tautomerType=1-sima 2-Gu e=bc+bd 3-CH e=bp+bc-bd

        if (tautomerType == 1 && ActDonorType == 10 && ActAcceptorType == 10) {
            int don = tPath[ti][tPath[ti].length - 1];
            int acc = tPath[ti][0];
            int com = getFixableCoordinativeBond(don, acc, ti);
            if (a1 == don && a2 == com || a2 == don && a1 == com) {
                fixBondType = 9;
                return fixBondType;
            } else if (a1 == acc && a2 == com || a2 == acc && a1 == com) {
                fixBondType = 1;
                return fixBondType;
            }
        }

        // An aromatic bond with neither end on the path keeps the molecule's bond type in these
        // cases: the input bond is not aromatic, either atom is exocyclic, or the Kekule form is
        // protected.
        if (tautomerType == 1 && isArA(a1) && isArA(a2)) {
            if (!isPathAtom(a1, ti) && !isPathAtom(a2, ti)) {
                if (getInputBondType(a1, a2) != 4) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                } else if (isExocyclic(a1, ti, 1)) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                } else if (isExocyclic(a2, ti, 1)) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                } else if (protectKekuleForm) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                }
            }
            if (!isArabondFixable(a1, a2, ti)) {
                return -100;
            }
        }

        // -1 means isChangeAbleBond set no explicit type, so the table value is used instead.
        fixBondType = -1;

        if (isChangeAbleBond(a1, a2, ti)) {
            if (fixBondType != -1) {
                return fixBondType;
            } else {
                return getTBtabValue(a1, a2, ti);
            }
        } else {
            return -100;
        }
    }

    private int getTCtabIndex(int a1, int a2, int ti) {
        if (tCtab[ti][a1] != null) {
            for (int i = 0; i < tCtab[ti][a1].length; i++) {
                if (tCtab[ti][a1][i] == a2) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getTCtabAtomIndex(int ai, int aai, int ti) {
        return tCtab[ti][ai][aai];
    }

    /**
     * The order matters because the checks set fixBondType and mainPath as side effects. The
     * base-tautomer acceptor rule comes before the cross-bond and fixable-bond checks.
     */
    private boolean isChangeAbleBond(int a1, int a2, int ti) {
        if (!isArA(a1) || !isArA(a2)) {
            if (isPathBond(a1, a2, ti)) {
                if (isCommonBond(a1, a2)) {
                    if (isFixAbleCommonBond(a1, a2)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Must run before isNbPathBondExist, which reads the mainPath set here.
                    if (isSeparatorBond(a1, a2, ti)) {
                        fixBondType = getBondType(a1, a2);
                        return true;
                    } else if (isNbPathBondExist(a1, a2, mainPath)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else if (isRestBond(a1, a2, ti)) {
                fixBondType = getBondType(a1, a2);
                return true;
            }
        }
        if (baseTautomer && (tPath[ti][0] == a1 || tPath[ti][0] == a2)) {
            fixBondType = 1;
            return true;
        }
        if (isCrossBond(a1, a2, ti)) {
            if (isFixAbleCrossBond(a1, a2, ti)) {
                return true;
            } else {
                return false;
            }
        }
        if (isFixableBond(a1, a2, ti)) {
            return true;
        }

        return false;
    }

    private boolean isPathBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isRestBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets mainPath even when it returns false, to ti for a base tautomer. Returns true only when
     * the two atoms lie on different parent paths.
     */
    private boolean isSeparatorBond(int a1, int a2, int ti) {
        if (baseTautomer) {
            mainPath = ti;
            return false;
        }
        int t = parentT1;
        int c = 0;
        int p1 = -1, p2 = -1;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a1) {
                    c++;
                    p1 = t;
                    mainPath = p1;
                }
            }
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a2) {
                    c++;
                    p2 = t;
                    mainPath = p2;
                }
            }
            t = parentT2;
        }
        if (c == 2 && p1 >= 0 && p2 >= 0 && p1 != p2) {
            return true;
        }

        return false;
    }

    private boolean isCommonBond(int a1, int a2) {
        if (baseTautomer) {
            return false;
        } else if (isCombinedPathAtom(a1) && isCombinedPathAtom(a2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the atom is counted twice over both parent paths, normally once in each.
     */
    private boolean isCombinedPathAtom(int a) {
        int t = parentT1;
        int c = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a) {
                    c++;
                }
            }
            t = parentT2;
        }
        if (c == 2) {
            return true;
        }
        return false;
    }

    /**
     * Tries each end in turn and skips the bond itself. It looks for a neighbouring main-path bond
     * that already has a type, then derives this bond from it.
     */
    private boolean isNbPathBondExist(int a1, int a2, int mPath) {
        int a = a1, aa = a2, ti = mPath;
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < tCtab[mPath][a].length; i++) {
                int nb = tCtab[mPath][a][i];
                if (nb == aa) {
                    continue;
                }
                if (isMainPathAtom(nb, mPath)) {
                    if (isMainPathBond(a1, nb, mPath)) {
                        if (tBtab[ti][a][i] != -100) {
                            fixSinglePathBond(a, aa, i, ti);
                            return true;
                        }
                    }
                }
            }
            a = a2;
            aa = a1;
        }
        return false;
    }

    /**
     * If the neighbour's order dropped, this bond goes up by one. Otherwise it goes down by one,
     * but never below single: 2 becomes 1, and 1 stays 1.
     */
    private void fixSinglePathBond(int a, int aa, int i, int ti) {
        int bt = getBondType(aa, a);
        if (isNbDecreased(a, i, ti)) {
            fixBondType = bt + 1;
        } else {
            if (bt > 1) {
                fixBondType = bt - 1;
            } else {
                fixBondType = bt;
            }
        }
    }

    /**
     * For an input order above 3, a decrease means the new type is exactly single. Otherwise it is
     * a plain numeric drop, for example 2 to 1.
     */
    private boolean isNbDecreased(int a, int nbi, int ti) {

        int nb = tCtab[ti][a][nbi];
        int bt1 = getBondType(a, nb);
        int bt2 = tBtab[ti][a][nbi];
        if (bt1 > 3) {
            if (bt2 == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            if (bt1 > bt2) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only the donor end of the path, for tautomer types 1 and 3.
     */
    private boolean isSingleBondAllowed(int ti, int ai) {
        int don;
        if (tautomerType == 1) {//sima
            don = tPath[ti][tPath[ti].length - 1];
            if (ai == don) {
                return true;
            }
        } else if (tautomerType == 3) {//CH
            don = tPath[ti][tPath[ti].length - 1];
            if (ai == don) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 for the first path atom or an atom not on the path.
     */
    private int getPrevPathAtom(int ai, int tIndex) {
        int aindex = getPathAtomIndex(ai, tIndex);
        if (aindex != -1 && aindex != 0) {
            return tPath[tIndex][aindex - 1];
        } else {
            return -1;
        }
    }

    private int getPathAtomIndex(int ai, int tIndex) {
        for (int i = 0; i < tPath[tIndex].length; i++) {
            if (tPath[tIndex][i] == ai) {
                return i;
            }
        }
        return -1;
    }

    private boolean isDBondAble(int tnew, int a) {
        int t = polarGroups.carboxy[a];
        if (isArA(a)) {
            if (ActDonorType == 2 || ActDonorType == 6) {
                if (isSingleBondAllowed(tnew, a)) {
                    return false;
                } else if (isSingleBonded(a)) {
                    return false;
                } else {
                    return true;
                }
            } else if (isSingleBonded(a)) {
                return false;
            }
        } else {
            // Atoms with these carboxy values take a double bond only when getResStructures is
            // set.
            if (t == 1000 || t == 1100) {
                if (getResStructures) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean isAcceptor(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return true;
            }
        }
        return false;
    }

    protected boolean isDonor(int a) {
        for (int i = 0; i < dCount; i++) {
            if (Donors[i] == a) {
                return true;
            }
        }
        return false;
    }

    private int getAcceptorIndex(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return i;
            }
        }
        return -1;
    }

    private int getDonAccAtom(int DonAccIndex) {
        return DonAcc[DonAccIndex];
    }

    private int getDonAccIndex(int a) {
        for (int i = 0; i < dCount + aCount; i++) {
            if (DonAcc[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A base tautomer uses its own path. A combined one uses the union of both parent paths, and
     * tIndex is then ignored.
     */
    private boolean isPathAtom(int a, int tIndex) {
        if (baseTautomer) {
            for (int i = 0; i < tPath[tIndex].length; i++) {
                if (tPath[tIndex][i] == a) {
                    return true;
                }
            }
        } else {
            int t = parentT1;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < tPath[t].length; j++) {
                    if (tPath[t][j] == a) {
                        return true;
                    }
                }
                t = parentT2;
            }
        }
        return false;
    }

	private boolean isMainPathAtom(int a, int pi) {
		for(int i=0; i < tPath[pi].length; i++) {
			if(tPath[pi][i] == a) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If a1 is not in the path, ind stays 0; if it occurs twice, the last index is used.
	 */
	private boolean isMainPathBond(int a1, int nb, int pIndex) {
		int ind = 0;
		int L = tPath[pIndex].length;
		for(int i=0; i < L; i++) {
			if(tPath[pIndex][i] == a1) {
				ind = i;
			}
		}
		if(ind-1 >= 0) {
			if(tPath[pIndex][ind-1] == nb) {
				return true;
			}
		}
		if(ind+1 < L) {
			if(tPath[pIndex][ind+1] == nb) {
				return true;
			}
		}
		return false;
	}

	private boolean isAllowedCouple(int don, int acc, int ti) {
		if(don == 4 && acc == 2) {
			int i = 777;
		}
		int donChg = getParentCharge(don);
		int accChg = getParentCharge(acc);
		int an1 = protonC[don];
		int an2 = protonC[acc];
		// Resonance structures never use a methyl donor.
		if(getResStructures && methylDonor) {
			return false;
		}
		if(isCoordinativeBondError(don, acc)) {
			return false;
		}
		if(donChg < 0 && accChg == 0 && charge.getPolarGroups().getGroupType()[don] == 600 &&
		   charge.getPolarGroups().getCarboxy()[acc] == 1200) {
			return false;
		}
		if(!ketenAllowed && !getResStructures) {
			if(an1 == 6 && isDBCarbon(don)) {
				return false;
			}
		}
		if(dominantTautomerization) {
			int rdc = 0;
			if(radicalExist) {
				rdc = getParentRCount(don);
			}	
			if(biasedDonor[don] == 1 && rdc == 0) {
				if(!isMicropKaCorrect(don)) {
					return false;
				}
			} else if(notSpontanDonor[don] == -1 && accChg == 0) {
				if(rdc == 0) {
					return false;
				}
			} else if(isDBCarbon(don)) {
				return false;
			}
			if(notSpontanAcceptor[acc] == -1) {
				return false;
			}
			if(isAraCAcc(acc)) {
				if(protectAromacity) {
					if(!upari[acc]) {
						return false;
					}
				}
			}
		}
		if(!getResStructures) {
			if(getChargeFlag()) {
				if(accChg != 0 && donChg == 0) {
					if(accChg > 0 && an2 == 7) {
						if(isCationAccOk(acc)) {
							return true;
						}						
					}
					return false;
				} else if(accChg == 0 && donChg < 0) {
					return true;
				} else if(accChg == 0 && donChg != 0) {
					return false;
				}					
			}
			if(isDBCarbon(don)) {
				if(isN5(ti)) {
					return false;						
				}
			}
			if(isN5Forbidden(ti)) {
				return false;
			}
		}
		int donLPc = getParentLPCount(don);
		int rDon = getParentRCount(don);
		int rAcc = getParentRCount(acc);
		// Any radical on donor or acceptor accepts the couple; opposite charges accept; equal
		// signs reject.
		if(rDon <=0 && rAcc <= 0) {
			if(donChg < 0 && accChg > 0) {
				return true;
			} else if(donChg > 0 && accChg > 0) {
				return false;
			} else if(donChg < 0 && accChg < 0) {
				return false;
			}
			if(an1 == 6 && accChg > 0) {
				if(isArA(don)) {
					return true;
				} else if(isDBCarbon(don)) {
					return true;
				}
				return false;
			}
			if(!getResStructures) {
				if(isArA(acc)) {
					if(donChg == 0 && donLPc == 0 && rDon == 0 && getParentHCount(don) == 0) {
						return false;
					}
				}
			}
		} else {
			return true;
		}
		// A positive donor with a neutral acceptor is accepted. Other pairs reach the element
		// checks only if the donor is neutral or positive and the acceptor neutral or negative;
		// every other pairing is accepted here.
		if(donChg >= 0 && accChg <= 0) {
			if(donChg > 0 && accChg == 0) {
				return true;
			}
		} else {
			return true;
		}
		// Carbon-to-carbon shifts are allowed only for resonance structures.
		if(an1 == 6 && an2 == 6) {
			if(getResStructures) {
				return true;
			}
			return false;
		} else if(an1 == 6) {
			if(getResStructures) {
				return true;
			}
			if(isACEdgeCorrect(ti)) {
				if(isRingEtenHdonor(don, donChg)) {
					return false;
				}
				if(isPreamideConflict(don, acc)) {
					return false;
				}
				if(isEster1Conflict(don, acc)) {
					return false;
				}
				return true;
			}
			return false;
		} else if (an2 == 6) {
			if(isArA(acc)) {
				if(getResStructures) {
					return true;
				}
				if(protectAromacity) {
					if(upari[acc]) {
						if(isArA(don)) {
							if(isNonamePyrNH6(don)) {
								return true;
							}
							return false;
						} else {
							if(tautomerType == 3) {
								if(upariNbExist(don)) {
									return true;
								}
								return false;
							} else {
								// upariNbExist stores the matching neighbour in actAtomIndx, which
								// the ring lookup below reads, so the call order matters.
								if(upariNbExist(don)) {
									int rindx = charge.getLargestAraRingIndex(actAtomIndx);
									if(isTheSameAraRing(rindx, acc)) {
										return true;
									}
									return false;									
								}
								return false;
							}						
						}						
					} else if(!oneCR4Allowed) {
						return false;
					}
				}
			} else {
				if(isPreamideConflict(don, acc)) {
					return false;
				}
			}
		} else if(an1 != 6 || an2 != 6){
			if(getResStructures) {
				return true;
			}
			if(isPreamideConflict(don, acc)) {
				return false;										
			}
		}
		return true;						
	}

		private boolean isNonamePyrNH6(int ara_don) {
		int rindx = charge.getSmallestAraRingIndex(ara_don);
		int size = charge.aAtoms[rindx].length;
		// Five-membered aromatic rings never qualify.
		if(size == 5) {
			return false;						
		}
		int type = polarGroups.carboxy[ara_don];
		if(type != -1 && type != 950) {
			return false;
		}
		int L = nbCount[ara_don] + getParentHCount(ara_don);
		int chg = getParentCharge(ara_don);
		int pc = protonC[ara_don];
		// Nitrogen qualifies when neutral with three connections, or negative with two.
		if(pc == 7) {
			if(L == 3 && chg == 0) {
				return true;
			} else if(L == 2 && chg < 0) {
				return true;
			}
		}
		return false;		
	}

	private boolean isCoordinativeBondError(int don, int acc) {
		boolean cond1 = false;
		boolean cond2 = false;
		// Returns true when exactly one of donorType and acceptorType contains type 10 anywhere,
		// whatever don and acc are.
		for(int i=0; i < donorType.length; i++) {
			if(donorType[i] == 10) {
				cond1 = true;
			}
		}		
		for(int i=0; i < acceptorType.length; i++) {
			if(acceptorType[i] == 10) {
				cond2 = true;
			}
		}	
		if(cond1 && !cond2) {
			return true;
		} else if(cond2 && !cond1) {
			return true;
		}
		return false;
	}

	private boolean upariNbExist(int don) {
		for(int i=0; i < cHtab[don].length; i++) {
			int nb = cHtab[don][i];
			// Neighbour entries not below atomCount are skipped.
			if(nb < atomCount) {
				if(upari[nb]) {
					actAtomIndx = nb;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only checked when ratTau is set
	 */
	private boolean isPreamideConflict(int d, int a) {
		if(ratTau) {
			if(polarGroups.groupType[a] == 870 || polarGroups.groupType[d] == 870) {
				if(polarGroups.groupIndex[d] != polarGroups.groupIndex[a]) {
					return true;
				}
			}	
		}
		return false;	
	}

	/**
	 * Only checked when ratTau is set
	 */
	private boolean isEster1Conflict(int d, int a) {
		if(ratTau) {
			if(polarGroups.carboxy[a] == 1830 && protonC[d] == 6) {
				return true;
			}
		}	
		return false;	
	}

	private boolean isCationAccOk(int acc) {
		// A cationic acceptor is usable if it carries a hydrogen or a multiple bond.
		if(getParentHCount(acc) != 0) {
			return true;
		}
		for(int i=0; i < cHtab[acc].length; i++) {
			int nb = cHtab[acc][i];
			if(nb < atomCount) {
				int bt = getParentBType(nb, acc);
				if(bt > 1) {									
					return true;
				}				
			}
		}
		return false;		
	}

	private boolean isN5(int ti) {
		// Checks whether the atom before the donor is neutral and multiply bonded to it; the path
		// must hold at least two atoms.
		int L = tPath[ti].length;
		int d = tPath[ti][L-1];
		int n5 = tPath[ti][L-2];
		int bt = getParentBType(n5, d);
		if(bt > 1) {
			if(getParentCharge(n5) == 0) {
				return true;
			}
		}
		return false;		
	}

 	private boolean isN5Forbidden(int ti) {
		int ac = tPath[ti][0];
		for(int i=0; i < tPath[ti].length; i++) {
			int n5 = tPath[ti][i];
			// Looks at three-connected nitrogens on the path, counting multiply bonded oxygens and
			// multiply bonded atoms off the path.
			if(protonC[n5] == 7 && nbCount[n5] == 3) {
				int oc = 0;
				int any = 0;
				boolean cond = false;
				for(int j=0; j < cHtab[n5].length; j++) {
					int nb = cHtab[n5][j];
					if(nb < atomCount) {
						int bt = getParentBType(n5, nb);
						if(bt > 1) {
							if(protonC[nb] == 8) {
								oc++;
								if(nb == ac) {
									cond = true;
								}
							} else {
								if(nb == ac) {
									cond = true;
								}
								if(!isPathAtom(nb, ti)) {
									any++;
								}
							}	
						}
					}
				}
				if(oc == 1 && any == 1) {
					if(!cond) {
						return true;
					} else if(protonC[ac] == 8) {
						return true;
					}
				} else if(oc == 0 && any >= 2) {
					return true;
				}
			}
		}
		return false;		
	}

	private boolean isRingEtenHdonor(int cDon, int dChg) {
		if(protonC[cDon] != 6) {
			return false;
		}
		int hc = getParentHCount(cDon);
		if(hc == 0) {
			return false;
		}
		int n = nbCount[cDon] + hc;
		// A neutral ring carbon with a hydrogen and fewer than four connections is refused as a
		// donor.
		if(dChg == 0 && n < 4 && rings.isInRing()[cDon]) {
			return true;
		}
		return false;
	}

	private boolean isDBCarbon(int don) {
		// Connections include hydrogens, so CH2 with one heavy neighbour counts 3 and passes when
		// neutral.
		int n = nbCount[don] + getParentHCount(don);
		int chg = getParentCharge(don);
		int pc = protonC[don];
		if(pc == 6) {
			if(n < 4 && chg == 0) {
				return true;
			} else if(n == 2 && chg < 0) {
				return true;
			}
		}
		return false;		
	}

	private boolean isMicropKaCorrect(int don) { 
		if(tautomerType == 3) {
			// Only type 3 donors with four connections, neighbours plus hydrogens, get a micro pKa
			// check; all others fail.
			int n = nbCount[don] + getParentHCount(don);
			if(n == 4) {
				// protectExpH is switched off only while the parent tautomer is built, then
				// restored before returning.
				boolean p = protectExpH;
				protectExpH = false;
				Molecule m = createTMolecule(parentT1, true);
				ionizer = new Ionizer();
				ionizer.setpKaPrefixType(1);
				m.dearomatize();
				m.aromatize(1);
				ionizer.setMolecule(m);
				ionizer.setLargeModelFlag(true);
				ionizer.setTautomerCalculationFlag(true);
				ionizer.micropKaCalc = true;
				ionizer.calculatepKa(0.0);
				ionizer.setLargeModelFlag(false);
				ionizer.setTautomerCalculationFlag(false);				
				double apKa = ionizer.getpKa(don, -1);
				protectExpH = p;
				// A missing pKa or an acidic pKa above 17 rejects the donor.
				if(Double.isNaN(apKa)) {
					return false;
				} else if(apKa > 17) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isAraCAcc(int acc) {
		if(tautomerType == 3 && protonC[acc] == 6) {
			boolean p = protectExpH;
			protectExpH = false;
			Molecule m = createTMolecule(parentT1, true);
			m.aromatize(1);
			MolAtom a = m.getAtom(acc);
			protectExpH = p;
			if(a.hasAromaticBond()) {
				return true;
			}
		}
		return false;
	}

	private boolean isCommonNbExist(int a, int d) {
		// An index of -1 means no atom; a found neighbour is left in actCommonNb.
		if(a != -1 && d != -1) {
			for(int i=0; i < cHtab[a].length; i++) {
				if(cHtab[a][i] < atomCount) {
					for(int j=0; j < cHtab[d].length; j++) {						
						if(cHtab[a][i] == cHtab[d][j]) {
							actCommonNb = cHtab[a][i];
							return true;						
						}
					}
				}
			}
			return false;	
		}
		return false;
	}

	private boolean isHiddenSymmetric(int a, int d) {

		// Both atoms must be the same element with equal mass, be terminal with equal initial
		// charge and radical count, and share a neighbour.
		if(protonC[a] != protonC[d]) {
			return false;
		}
		if(isIsotopeCouple(a, d)) {
			return false;
		}
		if(nbCount[a] != 1) {
			return false;
		}
		if(nbCount[d] != 1) {
			return false;
		}
		if(initCharge[a] != initCharge[d]) {
			return false;
		}
		if(initRCount[a] != initRCount[d]) {
			return false;
		}
		if(isCommonNbExist(a, d)) {
			return true;
		}
		return false;
	}

	private boolean isIsotopeCouple(int don, int acc) {
		if(protonC[don] == protonC[acc] && mass[don] != mass[acc]) {
			return true;
		}
		return false;		
	}

	/**
	 * Accept the donor and acceptor atom, below creates a path between this two atoms (from 
	 * the single and double bond system point of view
	 * The principal atom is the donor
	 * Create a secondary tautomer path with restricted neighbour atoms.
	 * The neighbour atoms(P.A.) are the real donor and acceptor atoms
	 * 
	 * @param donor
	 * @param acceptor
	 * @return true if a tautomer path is created
	 */
	private boolean createDelocIsland(int donor, int acceptor) {
		if(donor == acceptor) {
			return false;
		}
		// Carbon-carbon couples need a charge flag or a radical to form a path.
		if(!getChargeFlag() && !radicalExist) {
			if(protonC[donor] == 6 && protonC[acceptor] == 6) {
				return false;
			}
		}
		if(allowSymmetryFiltering) {
			if(isHiddenSymmetric(acceptor, donor)) {
				return false;
			}
		}
		boolean stop = false;
		int s = 0;
		int[] p = null;
		// t is the slot the next path will be written to; it is read again after the neighbour
		// branch because storing may advance tautomerCount.
		int t = tautomerCount;
		int resA = -1;
		int resB = -1;
		restrict = false;
		if(isNbAtoms(donor, acceptor)) {
			// Directly bonded open-chain couples are refused unless charges or radicals are in
			// play; otherwise the two-atom path is the only one tried.
			if(OpenChine && !getChargeFlag() && !radicalExist) {
				return false;					
			}
			if(setResNeighBours(donor, acceptor)) {
				calcDelocPath(acceptor, resA, resB);
				if(isContiniousIsland(donor)) {
					storeSimpleADorAAorDD(donor, acceptor, t);
				}
			}
			t = tautomerCount;
			if(OpenChine) {
				return true;
			} else {
				restrict = true;
				resA = donor;
				resB = acceptor;			
			}		
		}
		// Retry loop: the first path found is copied into p, then each pass blocks bond
		// p[k+1]-p[k] through resA/resB to look for an alternative path. The loop ends when no
		// path reaches the donor, once k passes L-2, or after a single retry for paths of three
		// atoms or fewer.
		int k = 0;
		int L = 0;
		while(!stop) {
			calcDelocPath(acceptor, resA, resB);
			if(isContiniousIsland(donor)) {
				setResPath(donor, acceptor);
				if(isPathTauable(t, donor)) {
					return true;
				} else if(k == 0) {
					p = new int[tPath[t].length];
					for(int j=0; j < tPath[t].length; j++) {
						p[j] = tPath[t][j];
					}
					s = p.length-3;
					L = p.length;
				}
				if(s > 0) {
					if(k <= L-2) {
						resA = p[k+1];
						resB = p[k];
						restrict = true;
					} else {
						stop = true;
					}
				} else {
					if(k == 0) {
						restrict = true;
						resA = p[2];
						resB = p[1];
					} else {
						stop = true;
					}
				}
			} else {
				// If the first search already misses the donor, no retries are made.
				if(k == 0) {
					stop = true;
				} else {
					if(s > 0) {
						if(k <= L-2) {
							resA = p[k+1];
							resB = p[k];
							restrict = true;
						} else {
							stop = true;
						}
					} else {
						stop = true;
					}
				}
			}
			k++;
		} 
		return false;
	}

	/**
	 * param d Atome count of the path 
	 * @return true is if atom count is odd, otherwise false
	 */
	protected boolean isOddNumber(int d) {
		
		// The lowest bit decides parity, so 5 gives 1 (odd) and 4 gives 0 (even); in two's
		// complement a negative odd value such as -3 also gives 1.
		int y = d & 1; //AND logic function
		if(y == 1) {
			return true;
		}
		return false;		
	}

	/**
	 * param a1 Donor atom index
	 * param a2 Acceptor atom index
	 * return true, if a1 and a2 atom is directly connected otherwise false
	 */
	private boolean isNbAtoms(int a1, int a2) {
		
		// OpenChine is reset on every call and set only for bonded atoms that are not both
		// aromatic and not both ring atoms.
		OpenChine = false;		
		for(int i=0; i < cHtab[a1].length; i++) {
			if(cHtab[a1][i] == a2) {
				if(isArA(a1) && isArA(a2)) {
					return true;
				}
				if(rings.isInRing()[a1] && rings.isInRing()[a2]) {
					return true;
				} else {
					OpenChine = true;				
					return true;
				}				
			}
		}
		return false;
	}

	/**
	 * To check if the donor is among the atoms of the sAtom array
	 */
	private boolean isContiniousIsland(int donor) {
		
		boolean find = false;
		for(int m=0; m < sphereSize && !find; m++) {
			if(sAtom[m] == donor) {
				find = true;
			}
		}
		if(!find) {
			return false;
		} else {			
			return true;
		}		
	}

	private boolean setResNeighBours(int don, int acc) {
		boolean allowed = false;
		if(getBondType(don, acc) != 1) {
			allowed = true;
		} else if(getParentCharge(don) != 0 && getParentCharge(acc) != 0) {
			allowed = true;			
		} else if(getParentLPCount(don) != 0) {
			allowed = true;			
		} else if(getParentRCount(don) != 0) {
			allowed = true;			
		}
		if(allowed) {
			// Stores a two-atom path, acceptor first, in the current slot without advancing
			// tautomerCount.
			tPath[tautomerCount] = new int[2];
			tPath[tautomerCount][0] = acc;
			tPath[tautomerCount][1] = don;
			return true;
		}
		return false;
	}

	/**
	 * Accept the donor and acceptor atom, below creates a path between this two atoms (from 
	 * the single and double bond system point of view
	 * 
	 * @param donor
	 * @param acceptor
	 */
	private void setResPath(int donor, int acceptor) {
		int aDest = donor;
		int[] endAtom = new int[atomCount];
		int[] path = new int[atomCount];
		path[0] = acceptor;
		/** Length of the path */
		int pLe = 0;
		boolean find = false;
		for(int i=0; i < sphereSize && !find; i++) {
			int aStart = sAtom[i];
			// Walks start at atoms one step from the start atom and follow the preceding-atom
			// links in di[..][2] toward the donor.
			if(di[aStart][1] == 1) { // Tips of the 'path tree' is searched
				int j = 0;
				pLe = 1;
				path[pLe] = aStart;
				while(j < sphereSize && !find) {
					int a = aStart;
					pLe = 2;
					for(int k=0; k < sphereSize && !find; k++) {
						int b = sAtom[k];
						if(b != a && endAtom[b] != -1) {
							int root = di[b][2];
							if(root == a) {
								a = b;
								if(a == aDest) {
									find = true;
								}
								path[pLe] = b;
								pLe++;									
							}
						}
					}
					j++;
					// Marks the atom where a walk ended so later walks skip it.
					endAtom[a] = -1;
				}				
			}
		}
		// If the donor is never reached, tPath[tautomerCount] is left unchanged.
		if(find) {
			tPath[tautomerCount] = new int[pLe];
			for(int f=0; f < pLe; f++) {
				tPath[tautomerCount][f] = path[f];
			}
		}
	}

	/**
	 * Accept and checks the path for the tautomeric transfer between
	 * the donor and the acceptor (first atom of the path).
	 * Paths that are too long, odd paths (unless positive resonance is allowed)
	 * and paths touching a bond of type 9 are rejected. A path with a
	 * double or triple side bond is stored as a latent path.
	 * 
	 * @param ti Tautomer index
	 * @param don Donor atom index
	 * @return True if the path is acceptable otherwise false
	 */	
	private boolean isPathTauable(int ti, int don) {
		// The local int di below shadows the di field, so the donor's distance from the start atom
		// must be read through this.di; that distance decides whether the path is odd.
		boolean odd = isOddNumber(this.di[don][1]);
		int acc = tPath[ti][0];
		int di = getDonAccIndex(don);
		int ai = getDonAccIndex(acc);
		int ppL = pL;
		// Under stdCanonic the per-couple limits from spl replace pL: the smaller of the donor and
		// acceptor limits is used, except that the acceptor limit applies when the acceptor's
		// carboxy type is 1 or when the two atoms are bonded and the acceptor is a ring atom.
		if(stdCanonic) {
			int ppL1 = spl[di];
			int ppL2 = spl[ai];
			if(ppL1 <= ppL2) {
				int type = polarGroups.carboxy[acc];
				if(type == 1) {
					ppL = ppL2;
				} else if(isNbAtoms(don, acc)) {
					if(charge.isInRing()[acc]) {
						ppL = ppL2;
					} else {
						ppL = ppL1;
					}
				} else {
					ppL = ppL1;
				}
			} else {
				ppL = ppL2;
			}
		}
		if(!getResStructures) {
			if(applyPathLengthCriteria) {
				if(!isIsoSter(don, acc)) {
					// The path holds ppL+1 atoms at most; with the default pL of 4, a 5-atom path
					// passes and a 6-atom path is rejected. Isosteric couples and resonance
					// structures are exempt.
					if(tPath[ti].length > ppL+1) {
						return false;						
					}
				}
			}
		}
		// With positive resonance allowed, odd paths are kept and only paths of fewer than 3 atoms
		// are rejected.
		if(allowPosResonance) {
			if(tPath[ti].length < 3) {
				return false;
			}
		} else {
			if(odd) {
				return false;
			}
		}	
		if(isCBInThePath(ti)) {
			return false;
		}
		// Only interior atoms are scanned; index 0 is the acceptor and the last index is the
		// donor.
		int F = 1;
		int L = tPath[ti].length-1;		
		for(int i = F; i < L; i++) {
			int a1 = tPath[ti][i];
			for(int j=0; j < cHtab[a1].length; j++) {
				int nb = cHtab[a1][j];
				if(nb < atomCount && !isPathAtom(nb, ti)) {
					int bt1 = getBondType(a1, nb);
					if(bt1 == 2 || bt1 == 3) {
						int a2 = getPrevPathAtom(a1, ti);
						int bt2 = getBondType(a2, a1);
						// A double or triple side bond next to a single path bond turns the shift
						// into a latent tautomer; the path is stored as latent and is not reported
						// as created here.
						if(bt2 == 1) {
							latentTautomer = true;
							storeLatentPath(don, acc, ti);
							return false;								
						}
					}
				}
			}			
		}
		storeSimpleADorAAorDD(don, acc, ti);
		// Returns true only when TauCreated is set after storing.
		if(!TauCreated) {
			return false;						
		}
		return true;
	}

	private boolean isCBInThePath(int ti) {
		int F = 1;
		int L = tPath[ti].length-1;		
		for(int i = F; i < L; i++) {
			int a1 = tPath[ti][i];
			for(int j=0; j < cHtab[a1].length; j++) {
				int nb = cHtab[a1][j];
				// Any bond of type 9 on an interior atom, even to an atom off the path, rejects
				// the path.
				if(nb < atomCount) {
					int bt1 = getBondType(a1, nb);
					if(bt1 == 9) {
						return true;
					}
				}
			}
		}
		return false;		
	}

	private boolean isACEdgeCorrect(int ti) {
		int a1 = tPath[ti][0];
		int a2 = tPath[ti][1];
		if(getChargeFlag()) {
			if(getParentCharge(a1) > 0) {
				return true;
			}
		}			
		// The first bond of the path joins the acceptor to the next atom; a single bond there is
		// accepted only in the cases below.
		if(getBondType(a2, a1) == 1) {
			if(tautomerType == 1) {
				if(isDonor(a2) || isAcceptor(a2)) {
					return true;
				}
			} else if(tautomerType == 3) {
				if(isArA(a1)) {
					return true;
				}
			}
			return false;
		} else {

			return true;
		}		
	}

	private int getBondType(int a, int b) {
		// During latent creation, bond orders come from the parent tautomer tables; if a has no
		// row, aromatic pairs count as 4, and if b is not in a's row, the molecule bond is used.
		if(latentTCreation) {
			int ind = 0;
			if(tCtab[parentT1][a] == null) {
				if(isArA(a) && isArA(b)) {
					return 4;
				}
				return getBond(a, b).getType();
			}
			for(; ind < tCtab[parentT1][a].length; ind++) {
				if(tCtab[parentT1][a][ind] == b) {
					return tBtab[parentT1][a][ind];
				}
			}					
		} else {
			if(isArA(a) && isArA(b)) {
				return 4;
			}
		}	
		return getBond(a, b).getType();
	}

	private void setTauStop (int tc) {
	
		// The last slot stops generation; with aSize 100 the stop comes at tc 99.
		if(tc >= (aSize-1)) {
			tauStop = true;
		}
		setTypeLimit(tc);
	}

	private void setTypeLimit (int tc) {
		if(stdCanonic || canReso) {
			// Limits are cumulative: with the defaults, simple, combined and latent generation
			// stop at 200, 400 and 600.
			if(tc >= (sMax + combMax + latMax)) {
				lTStop = true;
			}
			if(tc >= (sMax + combMax)) {
				cTStop = true;
			}
			if(tc >= sMax) {
				sTStop = true;
			}			
		}
	}

    /**
     * Storing stops once the count reaches aSize - 1. In stdCanonic or canReso mode it also stops
     * once the count passes latMax, for example at 201.
     */
    private void setLatentTauStop(int ltc) {
        if (ltc >= aSize - 1)
            latentTauStop = true;
        else if ((stdCanonic || canReso) && ltc > latMax)
            latentTauStop = true;
    }

    /**
     * tauStop ends any of types 1 to 3. In stdCanonic or canReso mode each of these types also has
     * its own stop flag. Any other type never stops here.
     */
    private boolean isTauStop() {
        if ((tautomerType == 1 || tautomerType == 2) && tauStop)
            return true;
        else if ((tautomerType == 3) && tauStop)
            return true;
        else if (stdCanonic || canReso) {
            if (tautomerType == 1)
                return sTStop;
            else if (tautomerType == 2)
                return cTStop;
            else if (tautomerType == 3)
                return lTStop;
        }
        return false;
    }

    private void storeLatentPath(int don, int acc, int ti) {
        setTauStop(tautomerCount);
        setLatentTauStop(latentTauCount);
        if (isLatentPathStoredYet(don, acc, ti)) {
            latentTautomer = false;
        } else {
            // A path is copied only while latentTautomer is set and the stop is not reached, so
            // latentTauCount never exceeds aSize - 1. The flag is cleared after storing or on a
            // duplicate, but it stays set when the stop refuses the store.
            if (latentTautomer && (!latentTauStop)) {
                int L = tPath[ti].length;
                latentPath[latentTauCount] = new int[L];
                for (int i = 0; i < L; i++)
                    latentPath[latentTauCount][i] = tPath[ti][i];
                latentTauCount++;
                latentTautomer = false;
                setLatentTauStop(latentTauCount);
            }
        }
    }

    private boolean isLatentPathStoredYet(int don, int acc, int ti) {
        int L = tPath[ti].length;
        int c = 0;
        for (int i = 0; i < latentTauCount; i++) {
            if (latentPath[i].length == L) {
                // A stored path counts as a duplicate only when it has the same length, acc first,
                // don last and the same atoms in the same order.
                if ((latentPath[i][0] == acc) && (latentPath[i][L - 1] == don)) {
                    c = 0;
                    for (int j = 0; j < L; j++) {
                        if (latentPath[i][j] == tPath[ti][j])
                            c++;
                    }
                    if (c == L)
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isReverseLPathStoredYet(int don, int acc, int ti, int ltc) {
        int L = latentPath[ti].length;
        int c = 0;
        for (int i = 0; i < ltc; i++) {
            if (latentPath[i].length == L && i != ti) {
                if ((latentPath[i][0] == don) && (latentPath[i][L - 1] == acc)) {
                    c = 0;
                    for (int j = 0; j < L; j++) {
                        // This compares against latentPath[ti] reversed, so [3,5,7] matches a
                        // stored [7,5,3]. Entry ti is skipped so that it is not matched with
                        // itself.
                        if (latentPath[i][j] == latentPath[ti][L - 1 - j])
                            c++;
                    }
                    if (c == L) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * delocAble holds 1 for atoms that pass isRightAtom and -1 for all others.
     */
    private void setDelocAbleAtoms() {
        delocAble = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            delocAble[i] = -1;
            if (isRightAtom(i))
                delocAble[i] = 1;
        }
    }

    /**
     * protonC holds the atomic number, and the length of an atom's cHtab row is used as its
     * neighbour count.
     */
    private boolean isRightAtom(int atom) {
        int protonCount = protonC[atom];
        if (protonCount == 1) { // H atom
            return false;
        }
        // Without getResStructures, N or P with three neighbours needs H, a double bond, a
        // radical, or aromaticity plus a charge or double bond. With four neighbours it qualifies
        // only when neutral, and with any other count it always qualifies.
        if ((protonCount == 7) || (protonCount == 15)) { // N && P
            if (cHtab[atom].length == 3) {
                if (getResStructures) {
                    return true;
                } else {
                    if (isHExist(atom))
                        return true;
                    else if (isArA(atom)) {
                        if (atomArray[atom].getCharge() != 0)
                            return true;
                        else
                            return isDBonded(atom);
                    } else if (isDBonded(atom))
                        return true;
                    else if (isRadical(atom))
                        return true;
                    return false;
                }
            } else if (cHtab[atom].length != 4) {
                return true;
            } else if (cHtab[atom].length == 4) {
                if (atomArray[atom].getCharge() == 0)
                    return true;
                else
                    return false;
            }
        } else if (protonCount == 6) { // C
            // Carbon with four neighbours qualifies only as a donor or acceptor; with any other
            // count it always qualifies.
            if (cHtab[atom].length != 4) {
                return true;
            } else if ((isAcceptor(atom)) || (isDonor(atom)))
                return true;
            else
                return false;
        } else if (getResStructures) {
            return true;
        } else {
            if (isDBonded(atom))
                return true;
            else if (isHExist(atom))
                return true;
            else if (isRadical(atom))
                return true;
            else if (atomArray[atom].getCharge() != 0)
                return true;
        }
        return false;
    }

    public void calcDelocPath(int acc, int resA, int resB) {
        int actAtom = acc;
        sphereSize = 0;
        allowPosResonance = false;
        // di is reallocated on every call, so earlier search results are lost.
        di = new int[atomCount][3];
        for (int i = 0; i < atomCount; i++)
            sAtom[i] = -1;
        int distance = 1;
        boolean sChange = true;
        boolean jump = false;
        int i = 0;
        int y = atomCount + 1;

        // This caps the depth for the generic aliphatic-acceptor search. With pL 4 the loop stops
        // once distance reaches 5, so atoms up to 4 bonds away are recorded.
        if ((genericCalc) && (pathCheckAliAcc))
            y = pL + 1;

        // The search is breadth-first over cHtab: the neighbours of the current atom get a
        // distance, then the next queued atom becomes current. It stops when the queue runs out,
        // the depth cap is reached or atomCount atoms have been dequeued.
        while ((distance < y) & (sChange)) {
            sChange = false;
            int length = cHtab[actAtom].length;
            for (int j = 0; j < length; j++) {
                int pa = cHtab[actAtom][j];
                jump = false;
                // Indices at or above atomCount in cHtab are not searched.
                if (pa < atomCount) {
                    if (restrict) {
                        // Only the step from resB to resA is cut; the step from resA to resB may
                        // still be walked.
                        if ((actAtom == resB) && (pa == resA)) {
                            jump = true;
                        }
                        if (pathCheck) {
                            // isPathBlockingAliAtom reads di while this search is still running,
                            // so its distance checks see only atoms reached so far.
                            if (isPathBlockingAliAtom(pa, acc, oMol)) {
                                jump = true;
                            }
                        }
                    }
                    if (tSearch) {
                        if (isExclAli(actAtom) && (isExclAli(pa))) {
                            jump = true;
                        } else if (isExclAra(pa) && isExclAra(actAtom)) {
                            int t = getBond(fMol, pa, actAtom, false).getType();
                            if (t != 4) {
                                jump = true;
                            }
                            if (isDBondedExactly(pa) && (!forcedA[actAtomIndx])) {
                                if (isEcxlAraNbExist(pa, actAtom)) {
                                    jump = true;
                                }
                            }
                        } else if (isExclAra(pa)) {
                            if (isDBondedExactly(pa) && isExclAra(actAtomIndx)) {
                                if (isEcxlAraNbExist(actAtomIndx, pa))
                                    if (allOtherNbExcluded(pa, actAtom)) {
                                        jump = true;
                                    }
                            }
                        } else if (isExclAli(pa)) {
                            if (allOtherNbExcluded(pa, actAtom))
                                jump = true;
                        }
                    }
                    if (!jump) {
                        // The start atom is never queued and every other atom is queued at most
                        // once, so sphereSize stays below atomCount.
                        if ((di[pa][0] != 1) && (pa != acc)) {
                            if (delocAble[pa] == 1) {
                                if (!isBlocking(pa)) {
                                    di[pa][0] = 1;
                                    di[pa][1] = distance;
                                    di[pa][2] = actAtom;
                                    sAtom[sphereSize] = pa;
                                    sphereSize++;
                                    if (initCharge[pa] > 0)
                                        allowPosResonance = true;
                                }
                            }
                        }
                    }
                }
            }
            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
            } else
                sChange = false;
            i++;
            if (i == atomCount) {
                sChange = false;
            }

        }
        // The start gets reached flag 1 and distance 0 only when some atom was reached; otherwise
        // di[acc] stays all zero.
        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;
            if (initCharge[acc] > 0)
                allowPosResonance = true;
        }
        // A positive initial charge on any reached atom or on the start allows positive resonance.
        // getResStructures always allows it.
        if (getResStructures) {
            allowPosResonance = true;
        }
    }

    private boolean isEcxlAraNbExist(int pa, int actAtom) {
        int L = cHtab[pa].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[pa][i];
            if (nb < atomCount && nb != actAtom) {
                if (isArA(nb)) {
                    if (isExclAra(nb))
                        return true;
                }

            }
        }
        return false;
    }

    /**
     * True only for an excluded aliphatic atom whose sphere count is negative.
     */
    private boolean isEndExclAli(int pa) {
        int nbc = 0;
        if (isExclAli(pa))
            nbc = getNbSphereAtomCount(pa);
        if (nbc < 0)
            return true;
        return false;
    }

    /**
     * Outside tSearch nothing blocks. Donors and acceptors never block. Excluded non-aromatic
     * atoms block only as terminals, excluded aromatic atoms pass only when isOddAra holds, and
     * all other atoms pass only when isGProtAraC holds.
     */
    private boolean isBlocking(int ai) {
        if (tSearch) {
            if (isDonor(ai))
                return false;
            if (isAcceptor(ai))
                return false;
            if (isExcludedAtom(ai)) {
                if (!isArA(ai)) {
                    if (isExcludedTerminal(ai))
                        return true;
                    else
                        return false;
                } else {
                    if (isOddAra(ai))
                        return false;
                }
            } else {
                if (isGProtAraC(ai))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Also true when pa has no neighbour other than ref.
     */
    private boolean allOtherNbExcluded(int pa, int ref) {
        int L = cHtab[pa].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[pa][i];
            if (nb < atomCount) {
                if (nb != ref)
                    if (!isExcludedAtom(nb))
                        return false;
            }
        }
        return true;

    }

    /**
     * This applies only in nGeneric mode. Terminal means exactly one neighbour of any
     * tautomer-path kind.
     */
    private boolean isExcludedTerminal(int ai) {
        if (!nGeneric)
            return false;

        int c = 0;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                c = c + (isAnyTauPathKind(nb));
            }
        }
        if (c == 1)
            return true;
        return false;
    }

    /**
     * Returns 0 or 1 so that callers can sum the results.
     */
    private int isAnyTauPathKind(int ai) {
        if (isDonor(ai))
            return 1;
        if (isAcceptor(ai))
            return 1;
        if (isExcludedAtom(ai))
            return 1;
        if (isGProtAraC(ai))
            return 1;
        return 0;
    }

    private boolean isTwoAtomsNb(int a1, int a2) {
        for (int i = 0; i < cHtab[a1].length; i++) {
            if (cHtab[a1][i] == a2)
                return true;
        }
        return false;
    }

    private boolean isTwoForcedANbExist(int pa) {
        boolean x = isForcedAccNbExist(pa, -1);
        if (x) {
            x = isForcedAccNbExist(pa, actForcedA);
            if (x)
                return true;
        }
        return false;
    }

    /**
     * Outside genericCalc nothing blocks. With pathCheckAliAcc, a neighbour of target or an atom
     * with two forced-acceptor neighbours passes.
     */
    private boolean isPathBlockingAliAtom(int pa, int target, Molecule m) {
        if (!genericCalc)
            return false;

        if (pathCheckAliAcc) {
            if (isTwoAtomsNb(pa, target))
                return false;
            if (isTwoForcedANbExist(pa))
                return false;
        }

        // Atoms of atomic number 15, 16, 33, 34 or 52 that fit isAccDonDon pass.
        if (isHasDshellDonDon(pa, m))
            return false;

        // pa blocks only when cond1 holds and no rescue rule fires. cond1 means a double or triple
        // bond to a neighbour that has no other bond. A rescue always wins over cond1.
        boolean cond1 = false;
        boolean rescue = false;
        boolean paHasAccNb = false;
        boolean carbonDonorNb = false;
        boolean anyExist = false;
        int carbonDonor = 0;
        int carbonDonorCount = 0;

        // The flags below are set while the neighbours are scanned. Rules that read paHasAccNb,
        // carbonDonorNb, carbonDonor or carbonDonorCount therefore see only neighbours that come
        // earlier in cHtab order, so reordering cHtab can change the result. An aromatic pa never
        // blocks.
        if (!isArA(pa)) {
            for (int i = 0; i < cHtab[pa].length; i++) {
                int nb = cHtab[pa][i];
                if (nb < atomCount) {
                    MolBond b = getBond(m, nb, pa);
                    int bt = b.getType();
                    if (bt == 2 || bt == 3) { //DB or TB
                        int bc = 0;
                        if (m.getAtom(nb).getBondCount() == 1) {
                            cond1 = true;
                            bc = m.getAtom(pa).getBondCount();
                            if (bc == 2) {
                                rescue = true;
                            } else if (bc == 3) {
                                // This needs two carbon-donor counts from earlier neighbours. A
                                // carbon donor that also has a carbon donor neighbour counts
                                // twice.
                                if (carbonDonorCount >= 2)
                                    rescue = true;
                            }
                            if (bc == 4) {
                                if (forcedA[nb])
                                    rescue = true;
                            }
                            if (isAccDonPa(-1, target, true)) {
                                rescue = true;
                            }
                        } else {
                            if (isDonorNbExist(nb)) {
                                rescue = true;
                            }
                        }

                        if ((m.getAtom(nb).getAtno() != 6) && isAcceptor(nb)) {
                            paHasAccNb = true;
                            bc = m.getAtom(pa).getBondCount();
                            if ((m.getAtom(pa).getAtno() == 7) && (bc == 3)) {
                                rescue = true;
                            }

                            if (carbonDonorNb) {
                                if (isDistCorrect(carbonDonor))
                                    rescue = true;
                                else if (isAccDonPa(carbonDonor, target, false)) {
                                    rescue = true;
                                }
                            }
                        }
                    } else if (bt == 1) { //single
                        if (m.getAtom(nb).getAtno() == 6) { //carbon
                            if (isDonor(nb)) {
                                if (isNbHeteroDonorExist(nb, pa, m)) {
                                    rescue = true;
                                } else if (isNbHeteroAccExist(nb, pa, m)) {
                                    rescue = true;
                                } else {
                                    if (paHasAccNb) {
                                        if (isDistCorrect(nb)) {
                                            rescue = true;
                                        }
                                    }
                                }
                                if (isDonorHasDonorNb(nb, pa, m)) {
                                    carbonDonorCount++;
                                    if (paHasAccNb) {
                                        rescue = true;
                                    }
                                }
                                carbonDonorNb = true;
                                carbonDonor = nb;
                                carbonDonorCount++;
                            } else {
                                if (isAcceptor(nb)) {
                                    if (isAccHeteroAccExist(nb, pa, m)) {
                                        if (m.getAtom(nb).getAtno() != 6) {
                                            // actAtomIndx was set by the isAccHeteroAccExist call
                                            // just above to the matching acceptor, so this call
                                            // must stay right after it.
                                            if (isAccAccD(1, nb, actAtomIndx)) {
                                                rescue = true;
                                            }
                                        } else {
                                            if (m.getAtom(pa).getAtno() == 15) {
                                                rescue = true;
                                            } else {
                                                if (isAccAccD(2, nb, actAtomIndx)) {
                                                    rescue = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            if (isDonor(nb)) {
                                anyExist = false;
                                if (paHasAccNb) {
                                    anyExist = true;
                                } else if (isAccNbExist(nb)) {
                                    anyExist = true;
                                }
                                if (anyExist) {
                                    if (isDonorNbExist(nb, pa))
                                        rescue = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (rescue)
            return false;
        if (cond1)
            return true;
        return false;
    }

    /**
     * True when d was reached in the current search exactly two bonds from its start.
     */
    private boolean isDistCorrect(int d) {
        if ((di[d][0] == 1) && (di[d][1] == 2)) {
            return true;
        }
        return false;
    }

    private boolean isAccDonPa(int don, int target, boolean getAlpha) {
        // With getAlpha the don argument is ignored and every donor neighbour of target is tried.
        if (getAlpha) {
            for (int i = 0; i < cHtab[target].length; i++) {
                int nb = cHtab[target][i];
                if (isDonor(nb)) {
                    if (isA_Don_Pa(nb, target)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return isA_Don_Pa(don, target);
        }


    }

    /**
     * don must have been reached one bond from the start with target as its predecessor, so this
     * holds only when target is the search start.
     */
    private boolean isA_Don_Pa(int don, int target) {
        if ((di[don][0] == 1) && (di[don][1] == 1)
                && (di[don][2] == target))
            return true;
        return false;
    }

    private boolean isHasDshellDonDon(int ai, Molecule m) {
        int pc = m.getAtom(ai).getAtno();
        if (pc == 15 || pc == 16 || pc == 33 || pc == 34 || pc == 52)
            if (isAccDonDon(ai)) {
                return true;
            }
        return false;
    }

    /**
     * True when a donor or H-bearing neighbour leads on to another such atom or to a keten
     * pattern. Also true when a non-donor neighbour is a keten centre, when there are exactly two
     * acceptor neighbours plus more than one donor neighbour, or via isTriAccDon.
     */
    private boolean isAccDonDon(int acc) {
        int nbac = 0;
        int nbdon = 0;
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < atomCount) {
                if ((isDonor(nb)) || (isHExist(nb))) {
                    nbdon++;
                    for (int ii = 0; ii < cHtab[nb].length; ii++) {
                        int nnb = cHtab[nb][ii];
                        if (nnb < atomCount) {
                            if (nnb != acc) {
                                if ((isDonor(nnb)) || (isHExist(nnb)))
                                    return true;
                                else {
                                    if (isKeten(nnb, nb))
                                        return true;
                                }
                            }
                        }
                    }
                } else {
                    if (isKeten(nb, acc))
                        return true;
                    else {
                        if (isAcceptor(nb))
                            nbac++;
                    }
                }
            }
        }
        // nbac counts only neighbours that are neither donors nor H-bearing.
        if (nbac == 2) {
            if (nbdon > 1)
                return true;
        }
        if (isTriAccDon(acc))
            return true;
        return false;
    }

    /**
     * True when ai has exactly two neighbours for which isDBondedExactly holds and one of them is
     * acc.
     */
    private boolean isKeten(int ai, int acc) {
        int c = 0;
        boolean cond = false;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isDBondedExactly(nb)) {
                    c++;
                    if (nb == acc)
                        cond = true;
                }
            }
        }
        if ((c == 2) && (cond))
            return true;
        return false;
    }

    /**
     * With rdc 1, any donor neighbour of acc2 other than acc1 is enough. Any other rdc also needs
     * that donor to have a donor or H-bearing neighbour besides acc2.
     */
    private boolean isAccAccD(int rdc, int acc1, int acc2) {
        for (int i = 0; i < cHtab[acc2].length; i++) {
            int nb = cHtab[acc2][i];
            if (nb < atomCount && nb != acc1) {
                if (isDonor(nb)) {
                    if (rdc == 1)
                        return true;
                    else {
                        for (int ii = 0; ii < cHtab[nb].length; ii++) {
                            int nnb = cHtab[nb][ii];
                            if (nnb < atomCount && nnb != acc2) {
                                if ((isDonor(nnb)) || (isHExist(nnb)))
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isNbHeteroDonorExist(int don1, int pa, Molecule m) {
        int L = cHtab[don1].length;
        // A donor without exactly four neighbours is considered only when it is charged.
        if (L != 4) {
            int chg = m.getAtom(don1).getCharge();
            if (chg == 0)
                return false;
        }
        for (int i = 0; i < cHtab[don1].length; i++) {
            int nb = cHtab[don1][i];
            if (nb < atomCount && nb != pa) {
                if (isDonor(nb)) {
                    if (m.getAtom(nb).getAtno() != 6)
                        return true;
                    else if (isAcceptor(pa))
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isNbHeteroAccExist(int don1, int pa, Molecule m) {
        int L = cHtab[don1].length;
        if (L != 4) {
            int chg = m.getAtom(don1).getCharge();
            if (chg == 0)
                return false;
        }
        for (int i = 0; i < cHtab[don1].length; i++) {
            int nb = cHtab[don1][i];
            if (nb < atomCount && nb != pa) {
                if (isAcceptor(nb)) {
                    if (m.getAtom(nb).getAtno() != 6)
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isDonorHasDonorNb(int don1, int pa, Molecule m) {
        int L = cHtab[don1].length;
        // As in the two methods above, a neutral donor without exactly four neighbours gives
        // false.
        if (L != 4) {
            int chg = m.getAtom(don1).getCharge();
            if (chg == 0)
                return false;
        }
        for (int i = 0; i < cHtab[don1].length; i++) {
            int nb = cHtab[don1][i];
            if (nb < atomCount && nb != pa) {
                if ((isDonor(nb)) || isPreDonor(nb)) {
                    if (m.getAtom(nb).getAtno() == 6)
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isPreDonor(int ai) {
        int L = cHtab[ai].length;
        if (L == 4)
            if (isHExist(ai))
                return true;
        return false;
    }

    /**
     * A hetero acceptor neighbour needs a double bond to acc1. A carbon acceptor neighbour also
     * needs H on both atoms.
     */
    private boolean isAccHeteroAccExist(int acc1, int pa, Molecule m) {
        for (int i = 0; i < cHtab[acc1].length; i++) {
            int nb = cHtab[acc1][i];
            if (nb < atomCount && nb != pa) {
                if (isAcceptor(nb)) {
                    if (m.getAtom(nb).getAtno() != 6) {
                        if (getBond(m, acc1, nb).getType() == 2) {
                            // Side effect: actAtomIndx receives the matched acceptor, which
                            // isAccAccD reads in isPathBlockingAliAtom.
                            actAtomIndx = nb;
                            return true;
                        }
                    } else {
                        if (isHExist(acc1) && isHExist(nb)) {
                            if (getBond(m, acc1, nb).getType() == 2) {
                                actAtomIndx = nb;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isTriAccDon(int pa) {
        for (int i = 0; i < cHtab[pa].length; i++) {
            int nb = cHtab[pa][i];
            if (nb < atomCount) {
                if (isTripleBondExist(nb)) {
                    // isTripleBondExist has just set actAtomIndx to the triple-bond partner of nb,
                    // so these checks look at that partner's neighbours. The call order must be
                    // kept.
                    if (isDonorNbExist(actAtomIndx))
                        return true;
                    if (isAcceptorNbExist(actAtomIndx, nb))
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isTripleBondExist(int ai) {
        if (isArA(ai))
            return false;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                // Side effect: actAtomIndx receives the triple-bonded neighbour, for the caller to
                // read.
                if (getBond(ai, nb).getType() == 3) {
                    actAtomIndx = nb;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAcceptorNbExist(int ai, int t) {
        if (isArA(ai))
            return false;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != t) {
                if (isAcceptor(nb))
                    return true;
            }
        }
        return false;
    }

    /**
     * This is the same breadth-first walk as calcDelocPath, but over the molecule's bonds, with no
     * filtering and no depth cap. m.indexOf must give indices below atomCount.
     */
    private void getChain(Molecule m, int acc) {
        int actAtom = acc;
        sphereSize = 0;
        di = new int[atomCount][3];
        for (int i = 0; i < atomCount; i++)
            sAtom[i] = -1;
        int distance = 1;
        boolean sChange = true;
        int i = 0;
        int y = atomCount + 1;
        MolAtom a = m.getAtom(actAtom);
        int bc = a.getBondCount();
        while ((distance < y) & (sChange)) {
            sChange = false;

            for (int j = 0; j < bc; j++) {
                MolBond b = a.getBond(j);
                MolAtom aa = b.getOtherAtom(a);
                int pa = m.indexOf(aa);
                if ((di[pa][0] != 1) && (pa != acc)) {
                    di[pa][0] = 1;
                    di[pa][1] = distance;
                    di[pa][2] = actAtom;
                    sAtom[sphereSize] = pa;
                    sphereSize++;
                }
            }
            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
                a = m.getAtom(actAtom);
                bc = a.getBondCount();
            } else
                sChange = false;
            i++;
            if (i == atomCount) {
                sChange = false;
            }

        }
        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;
        }


    }

    private boolean isArA(int atom, Molecule m) {
        MolAtom a = m.getAtom(atom);
        if (a.hasAromaticBond()) {
            return true;
        }
        return false;
    }

    /**
     * -1 and out-of-range indices are never aromatic. In type 3, lAra also marks atoms as
     * aromatic.
     */
    private boolean isArA(int atom) {
        if (atom == -1)
            return false;
        if (atom >= atomCount)
            return false;
        if (aAtom[atom] == 1)
            return true;
        if (this.tautomerType == 3) {
            if (lAra[atom] == 1)
                return true;
        }
        return false;
    }

	/**
	 * Atom properties are cleared on the passed molecule itself before export. Only the first
	 * whitespace-separated token is returned, which is the SMILES without the CXSMILES extension.
	 * Returns null if export fails.
	 */
	private String getSmiles(Molecule mol){
		try{			
			clearAtomProperties(mol);
			String cxsmiles = MolExporter.exportToFormat(mol,"cxsmiles");
			StringTokenizer st = new StringTokenizer(cxsmiles);
			return st.nextToken();
		}catch(IllegalArgumentException|IOException e) {
			return null;
		}
	}

	private static void clearAtomProperties(Molecule mol) {
		MolAtom[] atoms = mol.getAtomArray();
		for (MolAtom atom : atoms) {
			atom.clearProperties();
		}
	}

	/**
	 * Collapses duplicate tautomers by SMILES. Explicit hydrogen protection is switched off and
	 * postFilterStep is set for the whole run, and both are restored at the end. postFilterStep
	 * also stops createTMolecule from adding ring-chain tautomers.
	 */
	private void postFiltering(){
	  degCount = 0;
	  boolean pexpH = protectExpH;
	  protectExpH = false;
	  postFilterStep = true;
	  tSmiles = new String[tautomerCount+1];
	  tExist  = new int[tautomerCount+1];
	  TdegCount = new int[tautomerCount+1];
	  for (int i=0; i<=tautomerCount; i++) tExist[i] = i;
	  Molecule m = oMol.cloneMoleculeWithDocument();  
	  setWigglyBond(m);
	  m.aromatize(2);
	  String s = getSmiles(m);	  
	  // If the input cannot be exported the count is set to 0, so the loop below does nothing and
	  // no tautomers remain.
	  if (s == null) {
		  tautomerCount =0;
		  postFilterStep = false;
		  protectExpH = pexpH;
	  }
	  tCount = 1;
	  for (int i=0; i<tautomerCount; i++){
		   m = createTMolecule(i,true);
		   m.aromatize(2);
		   tSmiles[i] = getSmiles(m);
		   // A repeat of an earlier tautomer is marked in tauCouples as {-1, first index} and
		   // counted against that first one in TdegCount.
		   int indx = isExistYet(tSmiles[i],i);
		   if (indx == -1){
			   // A new SMILES is kept only if it differs from the input. tExist[k] then holds the
			   // original index of the k-th kept tautomer.
			   if (! s.equals(tSmiles[i])) {
				   tExist[tCount-1] = i;
				   tCount++;
			   }
		   }else{
			   tauCouples[i][0] = -1;
			   tauCouples[i][1] = indx;
			   degCount++;
			   TdegCount[indx]++;
		   }	   
	  }
	  // tCount started at 1, so this is the number of kept tautomers.
	  tautomerCount = tCount-1;
	  postFilterStep = false;
	  protectExpH = pexpH;
  }

  /**
   * Returns the first earlier index with the same SMILES, or -1. Only indexes below actInd are
   * compared.
   */
  private int isExistYet(String smiles,int actInd){
	  for (int i=0; i<actInd; i++){
		  if (tSmiles[i].equals(smiles)) return i;
	  }
	  return -1;
  }

   /**
      creates the ith tautomer molecule
      @param ti  the index of actual tautomer
      @param p whether to build it on a clone of the original molecule
    */
   private Molecule createTMolecule(int ti, boolean p){      
      // With p false the changes are made directly on oMol.
      Molecule m = null;   
       if (p) m = oMol.cloneMoleculeWithDocument();
      else m = oMol;
      for (int i=0; i<atomCount; i++){  
        if (tBtab[ti][i]!=null){
         for (int j=0; j<tBtab[ti][i].length; j++){
            int bt = tBtab[ti][i][j];
            int nb = getTCtabAtomIndex(i,j,ti);
            MolBond actBond = getBond(m,nb,i);
            int btt = actBond.getType();
            if (btt == 9 && bt == 9) {   
             actBond.setFlags(bt);   
             actBond.swap();             
            } else {
              if (bt == 9 && ! isDirChange(m,nb)){
                 actBond.setFlags(bt);
              }
              actBond.setFlags(bt);         
            }
         }
        }
      }     
      // Charges, radicals and hydrogen counts are set after all bonds are changed and before
      // explicit hydrogens are added, because isChargeMissing reads the bond and implicit hydrogen
      // counts.
      setTauCharge(m,ti);
      setTauRadical(m,ti);
      setTauH(m,ti);

  	  if (!postFilterStep) {
  		  if (ringChainTau && getRingTauFlag()) createRingChainTautomers(m, ti);
  	  } 
      
      if (protectExpH) setExplicitHydrogens(m,ti);
      setWigglyBond(m);
      return m;   
   }

   private boolean isDirChange(Molecule m, int a1){
      MolAtom ma = m.getAtom(a1);
      if (CriticalErrorCalculation.isMetal(ma.getAtno(),ma) && isAtomHasCoordinateBond(m,a1)) return true;
      return false;
   }

  private void setTauCharge(Molecule m, int ti) {
    int size = dCount + aCount;
    for (int i = 0; i < size; i++) {
      int ai = getDonAccAtom(i);
      MolAtom a = m.getAtom(ai);
      int actualCharge = a.getCharge();
      int tc = getResonantCharge(ai, ti);
      if (actualCharge != tc)  a.setCharge(tc);
    }
  }

  private void setTauRadical(Molecule m, int ti){
    int size = dCount + aCount;
    for (int i=0; i<size; i++){
      int ai = getDonAccAtom(i);
      MolAtom a = m.getAtom(ai);
      int rc = getResonantRCount(ai,ti) + implicitRCount[ti][i];
      // rc sums the resonant and implicit radical counts. For 4 and 5 the value set depends on the
      // sign of the resonant charge, and any value above 5 falls to the default.
      switch (rc){
        case 0: a.setRadical(0); break;
        case 1: a.setRadical(1); break;
        case 2: a.setRadical(6); break;
        case 3: if (tLPCount[ti][i] != 0) {
                  a.setRadical(1);
                } else {
                  a.setRadical(3);
                }
                break;
        case 4: int rchg = getResonantCharge(ai,ti);
                if (rchg == 0 || rchg < 0) {
                  a.setRadical(0);
                  break;
                } else {
                  if (rchg > 0) {
                    a.setRadical(6);
                  }
                  break;
                }
        case 5: rchg = getResonantCharge(ai,ti);
                if (rchg == 0 || rchg < 0) {
                  a.setRadical(1);
                  break;
                } else {
                  if (rchg > 0) {
                    a.setRadical(6);
                  }
                  break;
                }
        default: a.setRadical(3); break;
      }
    }
  }

  private void setTauH(Molecule m, int ti){
    int size = dCount + aCount;
    for (int i=0; i<size; i++){
      int ai = getDonAccAtom(i);
      MolAtom a = m.getAtom(ai);
      int actualHCount = a.getImplicitHcount();
      int hc;
      // In resonance mode every tautomer keeps the input hydrogen count.
      if (getResStructures) hc = initHCount[ai];
      else hc = tHCount[ti][i];
      if (actualHCount != hc) a.setImplicitHcount(hc);
 
      if (!getResStructures && hc != 0 && protonC[ai] != 6 && protonC[ai] != 7 && protonC[ai] != 8) {
        // Sets the computed valence and then -1, which asks for recalculation. This is skipped
        // when protonC of the atom is 6, 7 or 8.
        int vc = getBEC(ti, ai);
        a.setValenceProp(vc);
        a.setValenceProp(-1); //recalculate
      }
    }
  }

   private boolean isNbAtoms(Molecule m, int a1, int a2){
      if (a1 == -1 || a2 == -1) return false;
      MolAtom a = m.getAtom(a1);
      MolAtom aa = m.getAtom(a2);
      for (int i=0; i<a.getBondCount(); i++){
         MolBond b = a.getBond(i);
         if (b.getOtherAtom(a) == aa) return true;
      }
      return false;
   }

  /**
   * a is an atom index here, and tECount is indexed by it, while tHCount uses the donor/acceptor
   * index. Neighbours at or beyond atomCount are skipped. With a nonzero tECount, only bonds to
   * atoms whose delocAble is -1 are added.
   */
  private int getBEC(int ti, int a) {
    int be = 0;
    int ai = getDonAccIndex(a);
    if (tECount[ti][a] == 0) {
      be += tHCount[ti][ai];
      for (int i = 0; i < cHtab[a].length; i++) {
        int nb = cHtab[a][i];
        if (nb < atomCount) {
          be += getBond(a, nb).getType();
        }
      }
    } else {
      be = tECount[ti][a];
      be += tHCount[ti][ai];
      for (int i = 0; i < cHtab[a].length; i++) {
        int nb = cHtab[a][i];
        if (nb < atomCount && delocAble[nb] == -1) {
          be += getBond(a, nb).getType();
        }
      }
    }
    return be;
  }

  private int[] getExplicitHydrogenType(int idx) {
    int oidx = getExpAtomIdx(idx);
    MolAtom a = mol.getAtom(oidx);
    //0:T 1:D 2:H0 3:H1 4:H2 5:H3 6:H4 7:H5 8:H6 9:OTHER
    int[] htype = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int bc = a.getBondCount();
    int j = 0;
    while (j < bc) {
      MolBond b = a.getBond(j);
      MolAtom aa = b.getOtherAtom(a);
      // Hydrogens that cannot be made implicit count as type 9 before any isotope check. Mass
      // numbers above 6 are not counted.
      if (aa.getAtno() == 1 && isUnImplicitableH(aa)) {
        htype[9]++;
      } else {
        if (aa.getSymbol().equals("H")) {
          int m = aa.getMassno();
          switch (m) {
            case 0:
              htype[2]++;
              break;
            case 1:
              htype[3]++;
              break;
            case 2:
              htype[4]++;
              break;
            case 3:
              htype[5]++;
              break;
            case 4:
              htype[6]++;
              break;
            case 5:
              htype[7]++;
              break;
            case 6:
              htype[8]++;
              break;
          }
        } else if (aa.getSymbol().equals("D")) {
          htype[1]++;
        } else if (aa.getSymbol().equals("T")) {
          htype[0]++;
        }
      }
      j++;
    }
    return htype;
  }

  /**
   * Adds the explicit hydrogens of the given tautomer to the molecule.
   */
  public void setExplicitHydrogens(Molecule m, int ti) {
    addExplicitHydrogens(m, ti);
  }

  private int getExpAtomIdx(int ai) {
    return ai - indxShift[ai];
  }

  private int getInputLocalParity(int ai) {
    return mol.getLocalParity(getExpAtomIdx(ai));
  }

   /**
    * Uses the counts of tautomer ti, or the input counts when ti is -1 or the atom is not a
    * donor/acceptor. ac is read before any atom is added, so the new hydrogens are never visited
    * themselves and each one lands at index ac + addedHcount.
    */
   private void addExplicitHydrogens(MoleculeGraph m, int ti){
      int ac = m.getAtomCount();
      int y = 0;
      int[] htype = new int[10];
      int addedHcount = 0;

      for (int i=0; i<ac; i++){
         int removedH = 0;
         
         // The active ring-chain lone-pair atom gets one hydrogen fewer.
         if (ringChainTau && getRingTauFlag() && getActRingLpAtom() == i) removedH= -1;
         if (ti != -1){
            int indx = getDonAccIndex(i);
            if (indx != -1){
               y = getExpHDTCount(tExpHCount[ti][indx]) + removedH;
               htype = getExpHDTCountTypes(tExpHCount[ti][indx]);
            }else{  
               y = getExpHDTCount(initExpHCount[i]) + removedH;
               htype = getExpHDTCountTypes(initExpHCount[i]);
            }
         }else{
            y = getExpHDTCount(initExpHCount[i]) + removedH;
            htype = getExpHDTCountTypes(initExpHCount[i]);
         }


        int t = 0;
        MolAtom g = m.getAtom(i);
        for (int j=0; j<y; j++){

         MolAtom a = new MolAtom(1);
         m.add(a);
         MolBond b = new MolBond(a,g);
         m.add(b);
         
         try{
            a = m.getAtom(addedHcount+ac);   
         }catch(ArrayIndexOutOfBoundsException e){
            continue;
         }

         resetOldNewMapArrays(getExpHindex(newOldIndexMap[i],j),addedHcount+ac);
         addedHcount++;     

         boolean find = false;
         String ht = "H";
         // t is not reset between hydrogens of the same atom, so types are handed out in index
         // order: all T first, then D, H0, H1 and so on, each taking one from its count.
         while (!find && t <10){  
           if (htype[t] != 0){
             if (t == 2){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(0);
             }else if (t == 3){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(1);
             } else if (t == 1){
                ht = "D";
                a.setSpecIsotopeSymbolPreferred(true);
                a.setMassno(2);
             } else if (t == 0){
                ht = "T";
                a.setSpecIsotopeSymbolPreferred(true);
                a.setMassno(3);
             } else if (t == 4){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(2);
             } else if (t == 5){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(3);
             } else if (t == 6){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(4);
             } else if (t == 7){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(5);
             } else if (t == 8){
                ht = "H";
                a.setSpecIsotopeSymbolPreferred(false);
                a.setMassno(6);
             }
             htype[t]--;
             find = true;
           }else t++;
        }
        // Runs after the new bond is added, so the bond count checked in isChargeMissing already
        // includes this hydrogen.
        if (find && isChargeMissing(g)) g.setCharge(1);
    }
  }
  // Map arrays and fixed-atom indexes are refreshed once all hydrogens are in place.
  resetNewOldMapArray();

  setCAtIndx(m,m.getAtomCount());
}

  /**
   * Applies only after the input was neutralized. A neutral nitrogen is reported as missing its +1
   * when bonds plus implicit hydrogens make four, or when it has one of the listed patterns, for
   * example one double bond and two single bonds.
   */
  private boolean isChargeMissing(MolAtom a){
    if (oMolNeutralized) {
      int pc = a.getAtno();
      if (pc == 7 && a.getCharge() == 0) {
        int bc = a.getBondCount();
        int impHc = a.getImplicitHcount();
        if (bc + impHc == 4) return true;
        int sc = 0;
        int dc = 0;
        int tc = 0;
        for (int i = 0; i < bc; i++) {
          MolBond mb = a.getBond(i);
          int bt = mb.getType();
          if (bt == 1) sc++;
          else if (bt == 2) dc++;
          else if (bt == 3) tc++;
        }
        if (dc == 1 && sc == 2) return true;
        if (dc == 1 && impHc == 2) return true;
        if (dc == 1 && sc == 1 && impHc == 1) return true;
        if (tc == 1 && sc == 1) return true;
        if (tc == 1 && impHc == 1) return true;
      }
    }
    return false;
  }

  /**
   * Decodes a packed count. The decimal digit at 10^i holds the number of hydrogens of type i, in
   * the order of getExplicitHydrogenType. Each count must stay below 10, and the 10^9 digit at
   * most 2 to fit an int. Example: 1000000012 gives T=2, D=1 and other=1, so the sum is 3.
   */
  private int getExpHDTCount(int hType) {
    if (hType == 0) return 0;
    int[] y = new int[10];
    int m = 1000000000;
    int s = 0;
    int sum = 0;
    for (int i = 9; i >= 0; i--) {
      y[i] = (hType - s) / m;
      s += y[i] * m;
      m = m/10;
      sum +=y[i];
    }
    // In generic mode plain hydrogens (types 2 and 3) are not counted. Type 9 is never counted.
    if (genericCalc) {
      sum = sum - y[2] - y[3];
    }
    sum -= y[9];
    return sum;
  }

  /**
   * Same digit decoding as getExpHDTCount, returning the ten counts. Zero gives all zeros.
   */
  private int[] getExpHTypes(int hType){
     int[] y = new int[10];
     if (hType == 0) return y;    
     int m = 1000000000;
     int s = 0;
     for (int i=9; i>=0; i--){
       y[i] = (hType - s)/ m;
       s+= y[i]*m;
       m = m/10;
     }
     return y;
  }

  /**
   * Returns the atom indexes to be kept fixed during partial clean.
   */
  public int[] getFixedAtomIndexesForPartialClean() {
    return CAtIndx;
  }

  private int getChildCharge(int a, int tnew){
    int aind = getDonAccIndex(a);
    // Atoms outside the donor/acceptor set keep their input charge.
    if (aind == -1) return initCharge[a];
    if (ActDonorType == 1 || ActDonorType == 6) {
      return getParentCharge(a);
    } else {
      if (tautomerType == 1) {
        //a vizsgált chain:
        int don = tPath[tnew][tPath[tnew].length - 1];
        int acc = tPath[tnew][0];
        if (isHSender(don)) return getParentCharge(a);
        if (initCharge[don] < 0 || initCharge[acc] > 0) {
          int dchg = initCharge[don] + 1;
          int achg = initCharge[acc] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        if (getResStructures) {
          int dchg = initCharge[don] + 1;
          int achg = initCharge[acc] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        return initCharge[a];
      } else if (tautomerType == 2) {
        // A combined tautomer takes the charge from the parent that has this atom in tAtoms, T1
        // first, and otherwise any nonzero parent charge.
        int a1 = tAtoms[parentT1][aind];
        int a2 = tAtoms[parentT2][aind];
        if (a1 != 0) return tCharge[parentT1][aind];
        if (a2 != 0) return tCharge[parentT2][aind];
        if (tCharge[parentT1][aind] != 0) return tCharge[parentT1][aind];
        if (tCharge[parentT2][aind] != 0) return tCharge[parentT2][aind];
      } else if (tautomerType == 3) {
        //a vizsgált helyettesítés
        int don = tPath[tnew][tPath[tnew].length - 1];
        int acc = tPath[tnew][0];
        if (isHSender(don)) return getParentCharge(a);

        int di = getDonAccIndex(don);
        int ai = getDonAccIndex(acc);

        if (tCharge[parentT1][di] < 0 || tCharge[parentT1][ai] > 0) {
          int dchg = tCharge[parentT1][di] + 1;
          int achg = tCharge[parentT1][ai] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        if (getResStructures) {
          int dchg = tCharge[parentT1][di] + 1;
          int achg = tCharge[parentT1][ai] - 1;
          if (a == don) return dchg;
          if (a == acc) return achg;
        }
        return tCharge[parentT1][aind];
      }
    }
    return initCharge[a];
  }

  private void setBaseTauCharge(int ti){
    int size = dCount+aCount;
    tCharge[ti] = new int[size];
    for (int i=0; i<size; i++){
      tCharge[ti][i] = initCharge[getDonAccAtom(i)];
    }
    //a vizsgált helyettesítés
    boolean change = true;
    int don = tPath[ti][tPath[ti].length-1];
    int acc = tPath[ti][0];

    //felétel ellenorzés:
    if (ActDonorType == 1 || ActDonorType == 6 || ActDonorType == 7 || ActDonorType == 10) change = false;
    if (ActAcceptorType == 10) change = false;
    if (isHSender(don)) change = false;

    if (change) {
      if (getResStructures) {
        int di = getDonAccIndex(don);
        int ai = getDonAccIndex(acc);
        tCharge[ti][ai] = initCharge[acc] - 1;
        tCharge[ti][di] = initCharge[don] + 1;
      } else if (initCharge[don] < 0 || initCharge[acc] > 0) {
        int di = getDonAccIndex(don);
        int ai = getDonAccIndex(acc);
        tCharge[ti][ai] = initCharge[acc] - 1;
        tCharge[ti][di] = initCharge[don] + 1;
      }
    }
  }

  /**
   * Like setBaseTauCharge, but starts from tautomer texist instead of the input.
   */
  private void setLTauCharge(int texist, int tnew){
    int size = dCount+aCount;
    tCharge[tnew] = new int[size];
    for (int i=0; i<size; i++){
      tCharge[tnew][i] = tCharge[texist][i];
    }
    boolean change = true;
    int don = tPath[tnew][tPath[tnew].length-1];
    int acc = tPath[tnew][0];

    //felétel ellenorzés:
    if (ActDonorType == 1 || ActDonorType == 6 || ActDonorType == 7 || ActDonorType == 10) change = false;
    if (ActAcceptorType == 10) change = false;
    if (isHSender(don)) change = false;

    if (change) {
      int di = getDonAccIndex(don);
      int ai = getDonAccIndex(acc);
      if (getResStructures) {
        tCharge[tnew][di] = tCharge[texist][di] + 1;
        tCharge[tnew][ai] = tCharge[texist][ai] - 1;
      } else if (tCharge[texist][di] < 0 || tCharge[texist][ai] > 0) {
        tCharge[tnew][di] = tCharge[texist][di] + 1;
        tCharge[tnew][ai] = tCharge[texist][ai] - 1;
      }
    }
 }

  /**
   * Per atom, the charge from t1 wins if t1 has the atom in tAtoms, then t2. Otherwise the first
   * nonzero charge is used, and if none applies the entry stays 0.
   */
  private void addCharges(int t1, int t2, int tnew){
    int size = dCount +aCount;
    tCharge[tnew] = new int[size];
    for (int i=0; i<size; i++){
      int a1 = tAtoms[t1][i];
      int a2 = tAtoms[t2][i];
      if (a1 != 0) tCharge[tnew][i] = tCharge[t1][i];
      else if (a2 != 0) tCharge[tnew][i] = tCharge[t2][i];
      else if (tCharge[t1][i] != 0) tCharge[tnew][i] = tCharge[t1][i];
      else if (tCharge[t2][i] != 0) tCharge[tnew][i] = tCharge[t2][i];
    }
  }

   private void setBaseHCount(int ti){
    int size = dCount +aCount;
    tHCount[ti]    = new int[size];
    tExpHCount[ti] = new int[size];
    for (int i=0; i<size; i++){
      int indx = getDonAccAtom(i);
      tHCount[ti][i] = initHCount[indx];
      tExpHCount[ti][i] = initExpHCount[indx];
    }

  boolean Change = true;
  int don = tPath[ti][tPath[ti].length-1];
  int acc = tPath[ti][0];

  //feltétel ellenörzés:
  if (ActDonorType == 1 || ActDonorType == 2 || ActDonorType == 6 || ActDonorType == 8 || ActDonorType == 7 || ActDonorType == 10) Change = false;
  if (getResStructures) Change = false;
  if (!isHSender(don)) Change = false;

  // One hydrogen moves from donor to acceptor, so the total is unchanged: donor 2 and acceptor 0
  // become 1 and 1. This happens only outside resonance mode for a hydrogen-sending donor, when
  // both atoms are neutral, or with methylDonor when the donor is neutral and the acceptor
  // charged. Explicit counts shift only if the donor has explicit hydrogens.
  if (Change) {          
      int di = getDonAccIndex(don);
      int ai = getDonAccIndex(acc);

	  if (initCharge[don]==0 && initCharge[acc]==0)
	  {
	    tHCount[ti][ai] = initHCount[acc] + 1;
	    tHCount[ti][di] = initHCount[don] - 1;
	    if (initExpHCount[don]!=0)
	    {
	      tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],-1);
	      tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],1);
	    }
	  }else if (initCharge[don] == 0 && initCharge[acc] != 0 && methylDonor){	    
	    tHCount[ti][ai] = initHCount[acc]+1;
	    tHCount[ti][di] = initHCount[don]-1;
	    if (initExpHCount[don]!=0) {
	      tExpHCount[ti][di] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],-1);
	      tExpHCount[ti][ai] = setExpHDTCount(initExpHCount[don], initExpHCount[acc],1);
	    }
	  }
    }
   }

	/**
	 * The new tautomer starts as a copy of texist. One H then moves from the donor (the last path
	 * atom) to the acceptor (the first path atom). This happens only for H-sending donors of types
	 * other than 1, 2, 6, 7 or 8, and never for resonant structures.
	 */
	private void setLTauHCount(int texist, int tnew) {
		int size = dCount + aCount;
		tHCount[tnew] = new int[size];
		tExpHCount[tnew] = new int[size];
		for (int i = 0; i < size; i++) {
			tHCount[tnew][i] = tHCount[texist][i];
			tExpHCount[tnew][i] = tExpHCount[texist][i];
		}
		boolean Change = true; // for all H move tautomer
		int don = tPath[tnew][tPath[tnew].length - 1];
		int acc = tPath[tnew][0];
		if (ActDonorType == 1 || ActDonorType == 2 || ActDonorType == 6
				|| ActDonorType == 8 || ActDonorType == 7) {
			Change = false;
		}
		if (getResStructures) {
			Change = false;
		}
		if (!isHSender(don)) {
			Change = false;
		}

		if (Change) {
			int di = getDonAccIndex(don);
			int ai = getDonAccIndex(acc);
			int donChg = getResonantCharge(don, texist);
			int accChg = getResonantCharge(acc, texist);
			if (donChg == 0 && accChg == 0) { // neutral-neutral tau charge
				tHCount[tnew][di] = tHCount[texist][di] - 1;
				tHCount[tnew][ai] = tHCount[texist][ai] + 1;
				// set the expl.H count of donor/acceptor atom for the calc.
				// of new bonds' expl. H count
				if (tExpHCount[texist][di] != 0) {
					tExpHCount[tnew][di] = setExpHDTCount(tExpHCount[texist][di], tExpHCount[texist][ai], -1);
					tExpHCount[tnew][ai] = setExpHDTCount(tExpHCount[texist][di], tExpHCount[texist][ai], 1);
				}
			}
			else if (donChg == 0 && accChg != 0 && methylDonor) { // neutral-charged in case of methyl migration
				tHCount[tnew][di] = tHCount[texist][di] - 1;
				tHCount[tnew][ai] = tHCount[texist][ai] + 1;
				if (tExpHCount[texist][di] != 0) {
					tExpHCount[tnew][di] = setExpHDTCount(tExpHCount[texist][di], tExpHCount[texist][ai], -1);
					tExpHCount[tnew][ai] = setExpHDTCount(tExpHCount[texist][di], tExpHCount[texist][ai], 1);
				}
			}
		}
	}

	/**
	 * Merges two parent tautomers. A position takes t1's value if it is in t1's donor-acceptor
	 * set, otherwise t2's. Failing both, it takes the first non-zero count. Otherwise it stays 0.
	 */
	private void addHCounts(int t1, int t2, int tnew) {
		int size = dCount + aCount;
		tHCount[tnew] = new int[size];
		tExpHCount[tnew] = new int[size];
		for (int i = 0; i < size; i++) {
			if (tAtoms[t1][i] != 0) {
				tHCount[tnew][i] = tHCount[t1][i];
				tExpHCount[tnew][i] = tExpHCount[t1][i];
			} else if(tAtoms[t2][i] != 0) {
				tHCount[tnew][i] = tHCount[t2][i];
				tExpHCount[tnew][i] = tExpHCount[t2][i];
			} else if (tHCount[t1][i] != 0) {
				tHCount[tnew][i] = tHCount[t1][i];
				tExpHCount[tnew][i] = tExpHCount[t1][i];
			} else if(tHCount[t2][i] != 0) {
				tHCount[tnew][i] = tHCount[t2][i];
				tExpHCount[tnew][i] = tExpHCount[t2][i];
			}
		}
	}

	/**
	 * Each atom's explicit H types are packed as decimal digits: count of type j times 10^j. For
	 * example, one H of type 0 and two of type 2 give 201. Each count must stay below 10, or it
	 * spills into the next type's digit.
	 */
	private void setInitHDTCount(int exph) {
		int y = oMol.getAtomCount();
		initExpHCount = new int[y];
		int[] h = new int[10];
		if (exph != 0 && protectExpH) {
			for (int i = 0; i < y; i++) {
				h = getExplicitHydrogenType(i);
				int m = 1;
				for (int j = 0; j < 10; j++) {
					initExpHCount[i] += h[j] * m;
					m *= 10;
				}
			}
		}
	}

	/**
	 * Moves one explicit H between packed values from setInitHDTCount. The type is read from the
	 * donor's digits in the order 2, 3, 1, 0, then 4 to 9. For a donor with type 2 present, 201
	 * becomes 101 and the acceptor gains 100. Any lg other than -1 or 1 returns -1.
	 */
	private int setExpHDTCount(int dHType, int aHType, int lg) {
	// donor and acceptor expl. H type: lg = -1 decreases the donor value,
	// lg = +1 increases the acceptor value by the first present expl. H type
		
		int[] h = new int[10];
		h = getExpHTypes(dHType);
		switch (lg) {
		case -1:
			if (h[2] != 0) {
				dHType -= 100;
			} else if (h[3] != 0) {
				dHType -=1000;
			} else if (h[1] != 0) {
				dHType -= 10;
			} else if (h[0] != 0) {
				dHType -= 1;
			} else if (h[4] != 0) {
				dHType -= 10000;
			} else if (h[5] != 0) {
				dHType -= 100000;
			} else if (h[6] != 0) {
				dHType -= 1000000;
			} else if (h[7] != 0) {
				dHType -= 10000000;
			} else if (h[8] != 0) {
				dHType -= 100000000;
			} else if (h[9] != 0) {
				dHType -= 1000000000;
			}
			return dHType;
		case 1:
			if (h[2] != 0) {
				aHType += 100;
			} else if (h[3] != 0) {
				aHType += 1000;
			} else if (h[1] != 0) {
				aHType += 10;
			} else if (h[0] != 0) {
				aHType += 1;
			} else if (h[4] != 0) {
				aHType += 10000;
			} else if (h[5] != 0) {
				aHType += 100000;
			} else if (h[6] != 0) {
				aHType += 1000000;
			} else if (h[7] != 0) {
				aHType += 10000000;
			} else if (h[8] != 0) {
				aHType += 100000000;
			} else if (h[9] != 0) {
				aHType += 1000000000;
			}
			return aHType;
		}
		return -1;
	}

	private int[] getExpHDTCountTypes(int hType) {
		int[] h = new int[10];
		if (hType == 0) { // no expl. H count
			return h;
		}
		h = getExpHTypes(hType);
		if(genericCalc) { // there are no special expl. H types in this case
			h[2] = 0;
			h[3] = 0;
		}
		return h;
	}

	/**
	 * Gives the H count of atom a in tautomer tnew, following the same move rules as
	 * setLTauHCount. Atoms outside the donor-acceptor set keep their initial count.
	 */
	private int getChildHcount(int a, int tnew) {
		if (getResStructures) {
			return initHCount[a];
		}
		if (ActDonorType != 1 && ActDonorType != 6 && ActDonorType != 8
				&& ActDonorType != 2 && ActDonorType != 7) {
			int aind = getDonAccIndex(a);
			if (aind == -1) {
				return initHCount[a];
			}
			if(tautomerType == 1) {
				int don = tPath[tnew][tPath[tnew].length - 1];
				int acc = tPath[tnew][0];
				if (!isHSender(don))
					return getParentHCount(a);
				// not consider expl.H count for the type
				if (initCharge[don] == 0 && initCharge[acc] == 0) {
					int dHc = initHCount[don] - 1;
					int aHc = initHCount[acc] + 1;
					if (a == don)
						return dHc;
					if (a == acc)
						return aHc;
				} else if (initCharge[don] == 0 && initCharge[acc] < 0 && methylDonor) {
					int dHc = initHCount[don] - 1;
					int aHc = initHCount[acc] + 1;
					if (a == don)
						return dHc;
					if (a == acc)
						return aHc;
				}
				return initHCount[a];
			} else if(tautomerType == 2) {
				int a1 = tAtoms[parentT1][aind];
				int a2 = tAtoms[parentT2][aind];
				if (a1 != 0) {
					return tHCount[parentT1][aind];
				} else if (a2 != 0) {
					return tHCount[parentT2][aind];
				} else if (tHCount[parentT1][aind] != 0) {
					return tHCount[parentT1][aind];
				} else if (tHCount[parentT2][aind] != 0) {
					return tHCount[parentT2][aind];
				}
			} else if(tautomerType == 3) {
				int don = tPath[tnew][tPath[tnew].length - 1];
				int acc = tPath[tnew][0];
				if (!isHSender(don))
					return getParentHCount(a);
				int di = getDonAccIndex(don);
				int ai = getDonAccIndex(acc);
				int donChg = getResonantCharge(di,parentT1);
				int accChg = getResonantCharge(ai,parentT1);
				if (donChg == 0 && accChg == 0) {
					int dHc = tHCount[parentT1][di] - 1;
					int aHc = tHCount[parentT1][ai] + 1;
					if (a == don)
						return dHc;
					if (a == acc)
						return aHc;
				} else if (donChg == 0 && accChg < 0  && methylDonor) {
					int dHc = tHCount[parentT1][di] - 1;
					int aHc = tHCount[parentT1][ai] + 1;
					if (a == don)
						return dHc;
					if (a == acc)
						return aHc;
				}
				return tHCount[parentT1][aind];
			}
			// This is reached for tautomerType 2 when all four candidates are zero, or for an
			// unknown type.
			return 0;
		}
		return getParentHCount(a);
		
	}

	private void addRCounts(int t1, int t2, int tnew) {
		int size = dCount + aCount;
		tRCount[tnew] = new int[size];
		if (radicalExist) {
			for (int i = 0; i < size; i++) {
				int a1 = tAtoms[t1][i];
				int a2 = tAtoms[t2][i];
				if (a1 != 0)
					tRCount[tnew][i] = tRCount[t1][i];
				else {
					if (a2 != 0) {
						tRCount[tnew][i] = tRCount[t2][i];
					} else { // not a donor acceptor pair
						if (tRCount[t1][i] != 0) {
							tRCount[tnew][i] = tRCount[t1][i];
						} else if (tRCount[t2][i] != 0) {
							tRCount[tnew][i] = tRCount[t2][i];
						}
					}
				}
			}
		}
	}

	/**
	 * Atoms other than the donor and acceptor inherit counts from the input (simple type) or from
	 * parentT1. Only the donor and acceptor shells are rebuilt. The acceptor is skipped once the
	 * donor fails.
	 */
	private void setTauLPCount(int tnew) {
		falseTautomer = false;
		int size = dCount + aCount;
		int don = tPath[tnew][tPath[tnew].length - 1];
		int acc = tPath[tnew][0];
		tLPCount[tnew] = new int[size];
		tRCount[tnew] = new int[size];
		implicitRCount[tnew] = new int[size];
		for (int i = 0; i < size; i++) {
			int ai = getDonAccAtom(i);
			if (ai != don && ai != acc) {
				if(tautomerType == 1) {
					tLPCount[tnew][i] = initLPCount[ai];
					tRCount[tnew][i] = initRCount[ai];
					implicitRCount[tnew][i]=0;
				} else{
					tLPCount[tnew][i] = tLPCount[parentT1][i];
					tRCount[tnew][i] = tRCount[parentT1][i];
					implicitRCount[tnew][i]= implicitRCount[parentT1][i]; }
			}
		}
		setShell(don, tnew);
		if (!falseTautomer) {
			setShell(acc, tnew);
		}
	}

	private void addLPCount(int t1, int t2, int tnew) {
		int size = dCount + aCount;
		tLPCount[tnew] = new int[size];
		implicitRCount[tnew] = new int[size];

		for (int i = 0; i < size; i++) {
			int a1 = tAtoms[t1][i];
			int a2 = tAtoms[t2][i];
			if (a1 != 0)
				tLPCount[tnew][i] = tLPCount[t1][i];
			else if(a2 != 0) {
				tLPCount[tnew][i] =	tLPCount[t2][i];
			} else { // not a donor acceptor pair
				if (tLPCount[t1][i] != 0) {
					tLPCount[tnew][i] = tLPCount[t1][i];
				} else if (tLPCount[t2][i] != 0) {
					tLPCount[tnew][i] = tLPCount[t2][i];
				}
			}
		}
		for (int i = 0; i < size; i++) {
			int a1 = tAtoms[t1][i];
			int a2 = tAtoms[t2][i];
			if (a1 != 0)
				implicitRCount[tnew][i] = implicitRCount[t1][i];
			else if(a2 != 0) {
				implicitRCount[tnew][i] = implicitRCount[t2][i];
			} else { // not a donor acceptor pair
				if (implicitRCount[t1][i] != 0) {
					implicitRCount[tnew][i] = implicitRCount[t1][i];
				} else if (implicitRCount[t2][i] != 0) {
					implicitRCount[tnew][i] = implicitRCount[t2][i];
				}
			}
		}
	}

	/**
	 * Atoms up to proton number 10 get 4 cells. Heavier atoms fall back to 5 and then 6 cells only
	 * while the smaller shell fails. Each setCells call resets falseTautomer.
	 */
	private void setShell(int a, int ti) {
		int ai = getDonAccIndex(a); // temp index
		int bc = getBECount(a, ai, ti);
		if (protonC[a] <= 10) {
			setCells(4, a, ai, bc, ti); // behave as in the IV group
		} else if (protonC[a] > 10) {
			setCells(4, a, ai, bc, ti); // set the valence shell as in the IV
			// group, then try the larger shells
			if (falseTautomer) {
				setCells(5, a, ai, bc, ti);
				if (falseTautomer) {
					setCells(6, a, ai, bc, ti); // use the maximum cell count
				}
			}
		}
	}

	/**
	 * A neutral N with bond electron count 5 is an NO2-like form in two cases: it has a double
	 * bond to an O whose neighbour count is not 2, or it has both a triple and a double bond.
	 */
	private boolean isNO2TypeForm(int a, int bc, int ti) {
		if (protonC[a] == 7 && bc == 5) {
			int chg = getResonantCharge(a, ti);
			if (chg == 0) {
				boolean cond1 = false;
				boolean cond2 = false;
				boolean cond3 = false;
				for (int i = 0; i < cHtab[a].length; i++) {
					int nb = cHtab[a][i];
					if (nb < atomCount) { // not H atom
						int bt = getResonantBondType(nb, a, ti);
						if (bt == 2 && protonC[nb] == 8) { // double O
							if (cHtab[nb].length != 2) {
								cond1 = true;
							}
						}
						else if(bt == 3) {
							cond2 = true;
						}
						else if(bt == 2) {
							cond3 = true;
						}
					}
				}
				if (cond1)
					return true;
				if (cond2 && cond3)
					return true;
			}

		}
		return false;
	}

	/**
	 * Checks a valence shell of cellCount cells for one atom. It sets falseTautomer when the
	 * electrons cannot fit, then stores the lone pair and radical counts for tautomer ti.
	 */
	private void setCells(int cellCount, int a, int ai, int bc, int ti) {
		int ck = cellCount;
		falseTautomer = false;
		int chg = getResonantCharge(a, ti);
		int chgC = chg; // charge copy
		if (chg < 0)
			chgC = -chgC;
		int pc = protonC[a];
		int rc = 0; // the radical count
		int lp = 0; // the lp count

		int extraChg = 0; // the extra charge count
		int maxECount = gn[pc];
		if (maxECount == 0) {
			falseTautomer = true;
			return; // no valence electrons
		}
		int[] s = new int[ck];
		int i = 0, k = 0;
		// Valence electrons are dealt round-robin over the cells. For example, 5 electrons in 4
		// cells give {2,1,1,1}.
		while (i < maxECount) {
			s[k]++;
			i++;
			k++;
			if (k == ck) {
				k = 0;
			}
		}
		// A negative charge adds electrons to empty cells from the last one back, then pairs up
		// half-filled cells from the first one.
		if (chg < 0) {
			i = 0;
			for (k = ck - 1; i < chgC && k >= 0; k--) {
				if (s[k] == 0) {
					s[k]++;
					i++;
				}
			}
			if (i != chgC) {
				for (k = 0; i < chgC && k < ck; k++) {
					if (s[k] == 1) {
						s[k]++;
						i++;
					}
				}
			}
			if (i != chgC)
				falseTautomer = true;
		}
		i = 0;
		int sum = 0;
		for (; i < ck; i++)
			sum += s[i];
		// More than two electrons per cell cannot fit in this shell.
		if (sum > 2 * ck)
			falseTautomer = true;

		// This stops, because maxECount > 0 always leaves s[0] occupied.
		for (k = ck - 1; s[k] == 0; k--); // move till the last occupied cell

		// One electron per bond order is taken from the top cells downward. Taking a whole pair
		// counts as an extra charge. For example, {2,1,1,1} with bc = 3 leaves {2,0,0,0}: one lone
		// pair, no radical.
		for (i = 0; i < bc; i++, k--) { // bc is the BE count for the top
			// atom , done without considering valence rules and orbital types
			if (k >= 0) {
				if (s[k] == 1) {
					s[k]--;
				} else if (s[k] == 2) {
					s[k] -= 2;
					extraChg++;
				}
			} else {
				falseTautomer = true;
			}
		}
		i = 0;
		k = 0;
		// A positive charge first removes electrons from pairs. The part already paid by extraChg
		// is taken off first.
		if (chg > 0) {
			if (extraChg > chg) {
				falseTautomer = true;
			}
			// shift off the extraChg count from the positive charge
			chgC = chgC - extraChg;

			int c = 0;
			for (; i < chgC && k < ck; k++) {
				if (s[k] == 2) {
					s[k]--;
					i++;
					c++;
				}
			}
			if (c != chgC) {
				i = c - 1;
				for (k = 0; i < chgC && k < ck; k++) {
					if (s[k] == 1) {
						s[k]--;
						i++;
						c++;
					}
				}
			}
			if (c != chgC)
				falseTautomer = true;
		} else {
			// A neutral or negative atom may give a full pair only in a coordinative bond shift
			// step.
			if(extraChg != 0 && !isCoordinativeBondShiftStep()) {
				falseTautomer= true;
			}
		}

		i = 0; // count the radicals and lone pairs
		rc = 0;
		lp = 0;
		for (; i < ck; i++) {
			if (s[i] == 1)
				rc++;
			else if (s[i] == 2)
				lp++;
		}
		tLPCount[ti][ai] = lp;
		// Without explicit radicals in the input, single electrons are recorded as implicit
		// radicals.
		if (radicalExist) {
			tRCount[ti][ai] = rc;
		} else {
			if (rc != 0) {
				implicitRCount[ti][ai] = rc;
			}
		}
	}

	private boolean isCoordinativeBondShiftStep() {
		if (ActDonorType == 10 && ActAcceptorType == 10)
			return true;
		return false;
	}

	/**
	 * The bond electron count is the extra electrons, plus the H count, plus the bond orders to
	 * non-delocalised heavy neighbours.
	 */
	private int getBECount(int a, int ai, int ti) {
		int be = tECount[ti][a];
		be += tHCount[ti][ai];
		for (int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			// Neighbour indices at or above atomCount are H atoms.
			if (nb < atomCount && delocAble[nb] == -1) { // not delocalised, non-H neighbour
				be += getBond(a, nb).getType();
			}
		}
		return be;
	}

	private Molecule getMajorTautomericForm() {
		if(majorTautomericFormAvailable) return getTMolecule(0);
		return null;
	}

	/**
	 * It calculates a canonic structure which is a major structure for most molecules ('most stable tautomer'). 
	 * @return the most stable canonic tautomer structure
	 */
	public Molecule calcMostStableTautomer() {
		mol = calcCanonicResonantRepresentator();
		mol.aromatize(2);
		// The previous canonicType is kept and restored after createCanonicTautomer. ratTau is
		// cleared afterward.
		boolean pCt = canonicType; 
		canonicType = true;
		ratTau = true;
		Molecule m = createCanonicTautomer();
		canonicType = pCt;
		ratTau = false;
		return m;
	}

	/**
	 * It calculates the major form according to the specified pH.
	 * @param m the molecule
	 * @return the most stable molecule for the specified pH
	 */
	public Molecule calcMajorTautomer(Molecule m) {
		// The work is done on a clone, so the caller's molecule is left unchanged. The input
		// itself is returned when there is a single tautomer and no pH.
		Molecule mm = m.cloneMoleculeWithDocument();
		setMolecule(mm);
		calcDominantTautomerDistribution();
		int tc = getTCount();
		if (tc == 1) {
			if (Double.isNaN(pH)) {
				return m;
			}
			getMajorTautomericForm();
		}
		return getMajorTautomericForm();
	}

	/**
	 * @param ti the index of the tautomer (parameter gets values 0..getTCount() - 1)
	 * @return The tautomer distribution between 0.0..100.0 for a tautomer
	 */
	public double getTauDistribution(int ti) {
		// A lone tautomer always gets 100. Otherwise, indices go through shortTauIndex whenever
		// the shortened distribution is available.
		if (getTCount() == 1)
			return 100;
		if(dominantTautomerization && !Double.isNaN(pH)) {
			if(pHTauDistAvailable) {
				int shortInd = shortTauIndex[ti];
				return tauDist[shortInd];
			}
			return tauDist[ti];
		}
		if(majorTautomericFormAvailable) {
			int shortInd = shortTauIndex[ti];
			return tauDist[shortInd];
		}
		return tauDist[ti];
	}

	private Molecule getTauDistMolecule(int ti) {
		if(getTCount() == 1)
			return oMol;
		if(majorTautomericFormAvailable) 
			return getTMolecule(ti);
		return null;
	}

	/**
	 * It calls the <code>calcCanonicResonantRepresentator</code> method for the given molecule,
	 * using {@link beldetia.calculations.CanonicResonant}.
	 * @return the canonical resonant structure
	 */
	public Molecule calcCanonicRes() {
		return calcCanonicResonantRepresentator();
	}

	private Molecule calcCanonicResonantRepresentator() {
		CanonicResonant cr = new CanonicResonant();
		cr.setMolecule(mol);
		cr.setParentOfCanonicalStructureConserved(true);
		cr.calcCanonicalResonant();
		return cr.getCanonicResonant();
	}

	/**
	 * Calculation of the predominance of the tautomeric structures. Can be useful to find 
	 * the major tautomer, especially if <code>getTCount()</code> returns with more than one tautomers.
	 *
	 */
	public void calcDominantTautomerDistribution() {
		setTakeDominantTautomers(true);
		setSymmetryFiltering(true);
		dominantTauDistCalc = true;
		createDACouples();
		dominantTauDistCalc = false;
		ratTau = false;
	}

	/** 
	 * Sets the resonant ion filtering used in the resonant calculation done during the tautomerization.
	 * @param rif resonant ionization
	 */
	public void resonantIonFiltering(boolean rif) {
		resonantMsFilltering = rif;
	}

	/**
	 * Explicit H protection is switched off while the distribution is computed.
	 */
	private void calcTautomerDistr() {
		boolean pexpH = protectExpH;
		protectExpH = false;
		boolean ready = false;
		majorTautomericFormAvailable = false;
		pHTauDistAvailable = false;
		// With no tautomers, the input is the major form. Without a pH, nothing else is computed.
		if(tautomerCount == 0) { // no tautomer structure
			majorTautomericFormAvailable = true;
			if(Double.isNaN(pH)) {
				ready = true;
			}
		}
		if(criticalError) return;

		if(!ready) {
			int tc = getTCount();
			tauScore = new double[tc];
			scIndx = new int[tc];
			tauProp = new int[tc];
			canT = new CanonicTautomer();
			Molecule[] rt = new Molecule[tc];
			for (int i = 0; i < tc; i++) {
				rt[i] = getTMolecule(i);
				scIndx[i] = i;
			}
			// calcTautomerScore receives this object, so it is bracketed by storeUp and setBackUp.
			storeUp();
			tauScore = canT.calcTautomerScore(rt, this);
			tauProp = canT.getTauProp();
			setBackUp();
			sortTauScore(tc);
			calcTauDistr();
			if (charge.getCriticalErrorFlag()) return;
			
			if (!Double.isNaN(pH)) {
				calTaupHDistribution(pH);
			} else {
				setShortIndex(tautomerCount + 1);
			}
		}
		protectExpH = pexpH;
	}

	/**
	 * Selection sort that keeps scIndx paired with tauScore. Because of >=, the last of equal
	 * scores is moved forward. For example, scores {1,3,2} become {3,2,1}, and scIndx becomes
	 * {1,2,0}.
	 */
	private void sortTauScore(int tc) { // decreasing order: the biggest tauscore 
		// is the first
		int w1 = 0;
		for (int i = 0; i < tc; i++) {
			int kk = i;
			double p = tauScore[i];
			for (int jj = i + 1; jj < tc; jj++) {
				if (tauScore[jj] >= p) {
					kk = jj;
					p = tauScore[jj];
					w1 = scIndx[jj];
				}
			}
			if (kk != i) {
				tauScore[kk] = tauScore[i];
				tauScore[i] = p;
				scIndx[kk] = scIndx[i];
				scIndx[i] = w1;
			}
		}
	}

	/**
	 * Builds a ratio for each pair of tautomer forms in scIndx order, fills missing ratios through
	 * shared forms, then ranks the forms and sets tauDist.
	 */
	private void calcTauDistr() {
		boolean stop, missingRatio;
		int x, y, ratioCount, tauCount;
		int acc, don;
		int[] at = { -1, -1, -1};
		double R, U, L, ka_enol, ka_keto, pka1, pka2, corr;
		int ii, jj, i, j, cc, maxCycle, D1;
		int pInd, cInd;
		Molecule dpM, dcM;
		boolean outOfRange;
		tauCount = getTCount();
		// One slot per unordered pair: 4 forms give 4*3/2 = 6 ratios. A pair left out by the
		// continue below uses no slot, so trailing slots stay 0.0.
		ratioCount = tauCount * (tauCount - 1) / 2;
		tauRatio = new double[ratioCount];
		tauND = new int[ratioCount][2];
		x = 0;
		y = 0;
		missingRatio = false;
		// U is passed as the acidic upper limit and L as the basic lower limit for every pKa
		// calculation below.
		U = 50;
		L = -10;
		for (i = 0; i < tauCount; i++) {
			ii = scIndx[i];
			parentM = getTMolecule(ii);
			pInd = ii;
			actPIndex = pInd;
			// The clones are taken before aromatize, so getActADCouple compares bond types of the
			// forms as returned by getTMolecule.
			dpM = parentM.cloneMoleculeWithDocument();
			parentM.aromatize(1);

			for (j = i + 1; j < tauCount; j++) {
				jj = scIndx[j];
				childM = getTMolecule(jj);
				cInd = jj;
				actCIndex = cInd;
				dcM = childM.cloneMoleculeWithDocument();
				childM.aromatize(1);
				at = getActADCouple(dpM, dcM);
				outOfRange = false;

				if (at != null) {
					if (!(at[0] == -1 || at[1] == -1)) {
						acc = at[0];
						don = at[1];
						R = 1.0;
						// calcpKa replaces the ionizer, so the isosteric type must be read here
						// from the parent's ionizer, before the child's calculation.
						calcpKa(parentM, true, false, U, L);
						setIsoSterType(don, acc, ionizer);
						pka1 = ionizer.getpKa(don, -1);

						if (Double.isNaN(pka1)) {
							// A missing pKa becomes U + 10 = 60, a Ka of 1e-60. The pair is kept
							// only if the atom's implicit H count is the same in both forms.
							pka1 = U + 10;
							outOfRange = true;
							if (getHChange(don, parentM, childM) == 0) {
								//take out if you want to consider keep the ka to zero for sulf.group
							} else
								continue;
						}

						calcpKa(childM, true, false, U, L);
						// This reads the child's ionizer and may overwrite the index set by
						// setIsoSterType with 300.
						setSulfImidProtection(acc, ionizer);
						pka2 = ionizer.getpKa(acc, -1);
						if (Double.isNaN(pka2)) {
							pka2 = U + 10;
							outOfRange = true;
							if (getHChange(acc, parentM, childM) == 0) {
								//take out if you want to consider keep the ka to zero for sulf.group
							} else
								continue;
						}

						ka_enol = Math.pow(10, -pka1);
						ka_keto = Math.pow(10, -pka2);
						// R = 10^(pka2 - pka1); pka1 = 9 and pka2 = 4 give R = 1e-5 before
						// correction.
						R = ka_enol / ka_keto;
						tauND[x][0] = cInd;
						tauND[x][1] = pInd;

						D1 = getDist(acc, don, tCount);
						corr = getCorrFact(D1, acc, don);
						R = R * corr;
						tauRatio[x] = R; //fowrard
						x++;
						y++;
					}
				} else {//parI and childI pair does not 
					//represent an A/D couple.
					tauRatio[x] = 0.0;//forward
					tauND[x][0] = pInd;
					tauND[x][1] = cInd;
					x++;
					missingRatio = true;
				}
			}
		}
		tauDist = new double[tauCount];
		tauDistOrder = new int[tauCount];
		// Up to 10 passes. Each pass can only chain ratios already present, so a ratio may need
		// several passes to appear.
		if (missingRatio) {
			stop = false;
			maxCycle = 10;
			cc = 0;
			while (!stop) {
				if (cc < maxCycle) { //idx, sorted.
					// The descending sort moves the zero entries behind the y found ratios, which
					// setMissingTauRatio relies on.
					sortTauRatio(ratioCount);
					//set tau ratios, if signal 0, use (t1/keto)*(enol/t3) eq t1*t3
					setMissingTauRatio(ratioCount, y);
					//there can be descepancies on large missing ratio cases.
					y = getExistingTauRatioCount(ratioCount);
					if (y == ratioCount)
						stop = true;
					cc++;
				} else
					stop = true;
			}
		}
		// With no ratio slot written, tauDist and tauDistOrder stay all zero.
		if (x != 0) {
			sortTauRatio(ratioCount);//idx, sorted.
			//set the tauOrder according to tauRatio
			for (i = 0; i < tauCount; i++) {
				tauDistOrder[i] = getTauOrder(i, ratioCount);
			}

			setTauOrder(tauCount, ratioCount);
			//set the tauDist according to tauRatio 
			setTauDist(tauCount, ratioCount);
		}
		majorTautomericFormAvailable = true;
	}

	/**
	 * Implicit H count of atom ai in the parent minus that in the child.
	 */
	private int getHChange(int ai, Molecule p, Molecule c) {
		int y = 0, yy = 0;
		MolAtom a = p.getAtom(ai);
		y = a.getImplicitHcount();
		a = c.getAtom(ai);
		yy = a.getImplicitHcount();
		return y - yy;
	}

	private void setIsoSterPyrrolePyridine(int ara_don, int ara_acc, Ionizer io) {
		int zz, z;
		if (io.isNHACID(ara_don)) {
			zz = (io.getAcidicPKaType(ara_don))[0];
			if (zz == 0) {
				z = (io.getBasicPKaType(ara_acc))[0];
				if ((z == 500) || (z == 600)) {
					isoStericIndex = 101;
				}
			}
		}
	}

	private void setIsoSterAraCHPyridine(int c_don, int ara_acc, Ionizer io) {
		int z;
		if (io.isCHACID(c_don)) {
			z = (io.getBasicPKaType(ara_acc))[0];
			if ((z == 500) || (z == 600)) {
				isoStericIndex = 102;
			}
		}
	}

	/**
	 * Reset for each pair so a type from an earlier pair is not reused in getCorrFact.
	 */
	private void setIsoSterType(int don, int acc, Ionizer io) {
		isoStericIndex = 0;
		if (io.isOHACID(don))
			setIsoSterCarboxyl(don, io);
		else
			if (io.isNHACID(don)) {
				setIsoSterEnAmine(don, acc, io);
			}
		//If both acc and donor are aromatic atoms.
		if (isArA(don, parentM) && isArA(acc, childM)) {
			if (io.isNHACID(don))
				setIsoSterPyrrolePyridine(don, acc, io);
			else
				if (io.isCHACID(don))
					setIsoSterAraCHPyridine(don, acc, io);
		}
	}

	private void setIsoSterCarboxyl(int don, Ionizer io) {
		int[] pkaAcidType;
		int aType, saType, alphaAtom, betaAtom;
		pkaAcidType = io.getAcidicPKaType(don);
		aType = pkaAcidType[0];
		saType = pkaAcidType[7];
		alphaAtom = pkaAcidType[8];
		betaAtom = pkaAcidType[4];
		if (aType == 13) {
			if (rings.isInRing()[alphaAtom]) {
				//the Beta_nb isn't a hetero atom of groups	
				if (saType == 3) {
					isoStericIndex = 1;
				} else
					if (saType == 33) {
						isoStericIndex = 2;
					} else
						if (saType == 304) {
							isoStericIndex = 1;
						} else
							if ((betaAtom != -1)
								&& (isIsoSterNbExist(betaAtom, io))) {
								isoStericIndex = 3;
							}
			}
		} else
			if (aType == 6) {
				if (saType == 70) {
					isoStericIndex = 1;
				}
			}

	}

	private void setSulfImidProtection(int acc, Ionizer io) {
		int prop;
		prop = (io.getPolarGroups()).groupProperty[acc];
		if (prop == 9700) {
			isoStericIndex = 300;
		}
	}

	private void setIsoSterEnAmine(int don, int acc, Ionizer io) {
		int prop = 0, t;
		prop = (io.getPolarGroups()).groupProperty[don];
		if (prop == 8000) {
			isoStericIndex = 100;
		}
		if (io.isNHACID(don) && !io.isArA(don)) { //its nonaromat
			t = io.getCarboxy(don);
			if (
				t != 1600
					&& t != 1500) {
				if (io.getsAra(don) == 1) { //no aromatic present with X ==CH-NH-Y
					if (!isKetoRing(don)
						&& upari[acc]) {//not a keto ring and the acceptor is unprotonated
						isoStericIndex = 250;
					}
				} else {
					isoStericIndex = 200;
				}
			}
		}

	}

	/**
	 * False without ring data, outside a ring, or for a five-membered ring.
	 */
	private boolean isKetoRing(int ai) {
		int y;
		int[] ra = null;

		if (rings == null)
			return false;

		if (rings.isInRing()[ai]) {
			y = rings.getSmallestRingIndex(ai);
			ra = rings.getAliphaticRing(y);
		}
		if (ra == null)
			return false;
		if (ra.length == 5)
			return false;
		for (int i = 0; i < ra.length; i++) {
			if (isDBondedKeto(ra[i]))
				return true;
		}
		return false;
	}

	private boolean isDBondedKeto(int ai) {
		int pc, nb, L;
		L = cHtab[ai].length;
		for (int i = 0; i < L; i++) {
			nb = cHtab[ai][i];
			// Neighbour indices at or above atomCount are skipped.
			if (nb < atomCount) {
				if (!isArA(nb)) {
					if (getBondType(ai, nb) == 2) {
						pc = (mol.getAtom(nb)).getAtno();
						if ((pc == 8) || (pc == 16))
							return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isIsoSterNbExist(int beta, Ionizer io) {
		int prop, nb;
		for (int i = 0; i < cHtab[beta].length; i++) {
			nb = cHtab[beta][i];
			if (nb < atomCount) {
				prop = (io.getPolarGroups()).groupProperty[nb];
				if (prop == 8000)
					return true;
			}
		}
		return false;
	}

	/**
	 * Distances 1 to 3 always decay, e.g. D = 2 gives 1.0206 * e^-0.0632 ≈ 0.958. From D = 4 a
	 * neutral carbon acceptor decays with an oxygen donor and gets 0.0001 otherwise; any other
	 * acceptor keeps 1.0. The tauProp and isosteric factors multiply on top.
	 */
	private double getCorrFact(int D, int acc, int don) {
		double corr = 1.0;
		MolAtom a;
		if (D == 0) {
		} else {
			if (D >= 4) {
				a = childM.getAtom(acc);
				if (a.getCharge() == 0) { //acceptor atom in childM is not a charged atom
					if (isCacc(acc)) {
						if (protonC[don] == 8) { // donor atom is oxygen.
							corr = 1.0206 * Math.pow(2.718282, -0.0316 * D);
						} else
							corr = 0.0001;
					}
				}
			} else
				corr = 1.0206 * Math.pow(2.718282, -0.0316 * D);
		}

		if (tauProp[actPIndex] == 20
			&& tauProp[actCIndex] != 20) {
			corr = corr * 10000000000.0;
		}
		if (tauProp[actPIndex] != 20
			&& tauProp[actCIndex] == 20) {
			corr = corr * 0.0000000001;
		}

		if (tauProp[actPIndex] == 20
			&& tauProp[actCIndex] == 20) {
		}

		// A child with tauProp 30, or a parent with 30 when the child lacks it, returns here and
		// skips the isosteric factors.
		if (tauProp[actCIndex] == 30) {
			corr = corr * 10000000000.0;
			return corr;
		} else
			if (
				(tauProp[actCIndex] != 30)
					&& (tauProp[actPIndex] == 30)) {
			corr = corr * 0.00001;
			return corr;
		}

		switch (isoStericIndex) {
			case 1 :
				{
					corr = corr * 0.000002; //case 1
					return corr;
				}
			case 2 :
				{
					corr = corr * 0.000001; //case 2
					return corr;
				}
			case 3 :
				{
					corr = corr * 0.0001; //case 3
					return corr;
				}
			case 100 :
				{
					corr = corr * 0.000001;
					return corr;
				}
			case 101 :
				{
					corr = corr * 0.00001;
					return corr;
				}
			case 102 :
				{
					corr = corr * 0.00001;
					return corr;
				}
			case 200 :
				{
					corr = corr * 0.0000001;
					return corr;
				} //N-aromat/unconj.acceptor
			case 250 :
				{
					corr = corr * 10000000000.0;
					return corr;
				}
			case 300 :
				{
					corr = corr * 0.0000001;
					return corr;
				} //sulfimide
			default :
				{
					if (tauProp[actPIndex] == 12) {
						corr = corr * 0.00000000001; //enolaromat more stabil, cc2-pyrimidinol
						return corr;
					}
					if (tauProp[actCIndex] == 12) {
						corr = corr * 0.00000000001; //enolaromat more stabil, cc2-pyrimidinol
						return corr;
					}
					if (tauProp[actPIndex] == 11) {
						corr = corr * 0.005;
						return corr;
					}
					if (tauProp[actCIndex] == 11) {
						corr = corr * 0.005;
					}
					return corr;
				}
		}

	}

	private boolean isCacc(int acc) {
		if (protonC[acc] == 6)
			return true;
		else
			return false;
	}

	/**
	 * Counts the pairs this form loses: ratio below 1 when it is listed first, above 1 when listed
	 * second. Order 0 means it loses none.
	 */
	private int getTauOrder(int ti, int rc) {
		int N, c;
		N = ti;
		c = 0;
		for (int i = 0; i < rc; i++) {
			int N_exist = tauND[i][0];
			if (N == N_exist) {
				if (tauRatio[i] < 1.0) {
					c++;
				}
			} else
				if (N == tauND[i][1]) {
					if (tauRatio[i] > 1.0) {
						c++;
					}
				}
		}
		return c;
	}

	private int getExistingTauRatioCount(int ratioCount) {
		int c = 0;
		for (int i = 0; i < ratioCount; i++) {
			if (tauRatio[i] != 0.0)
				c++;
		}
		return c;
	}

	/**
	 * Up to 10 passes that separate forms sharing an order value, using the pair ratio to decide
	 * which one moves.
	 */
	private void setTauOrder(int tc, int rc) {
		int i, j, w1, w2, c, maxCycle;
		boolean run;
		run = true;
		c = 0;
		maxCycle = 10;
		scaleTauIndex(tc);
		while (c < maxCycle && run) {
			run = false;
			for (i = 0; i < tc; i++) {
				w1 = tauDistOrder[i];
				for (j = 0; j < tc; j++) {
					w2 = tauDistOrder[j];
					if (j != i && w1 == w2) { //compare the same taut forms each ot
						if (getTauRatio(i, j, rc) > 1.0) {
							if (w2 <= tc - 1) {
								if (isPreviousTauOrderExist(w2, tc)) {
									tauDistOrder[j]++; //this number are increased again and again until 
								} else
									if (!isPreviousTauOrderExist(w2, tc)) {
										if (w2 != 0)
											tauDistOrder[i]--; //this number is again and again decreased
										else
											tauDistOrder[j]++; //this number is again and again increased
									} else if (isPreviousTauOrderExist(w2, tc)) {
										tauDistOrder[j]++;
									}
							} else {
								tauDistOrder[i]--; //and so no number can be lower then zero;
							}
							run = true;
						} else { //szinte csak ha R=1
							if (w2 <= tc - 1) {
								if (!isNextTauOrderExist(w2, tc)) {
									tauDistOrder[i]++; //this number are increased again and again until 
								} else
									if (!isPreviousTauOrderExist(w2, tc)) {
										if (w2 != 0)
											tauDistOrder[j]--; //this number is again and again decreased 
										else
											tauDistOrder[i]++; //this number is again and again increased
									} else if (isPreviousTauOrderExist(w2, tc)) {
										tauDistOrder[i]++;
									}
							} else {
								tauDistOrder[j]--; //and so no number can be lower then zero;
							}
							run = true;
						}
					}
				}
			}
			c++;
		}
	}

	/**
	 * Closes gaps in the order values, e.g. {0,2,2,5} becomes {0,1,1,2}. Values must lie in
	 * 0..tc-1 because they index a.
	 */
	private void scaleTauIndex(int tc) {
		int[] a;
		int[] h;
		int i, j, b, c, n, hole;
		if (tc == 1)
			return;
		a = new int[tc];
		h = new int[tc];
		for (i = 0; i < tc; i++) {
			b = tauDistOrder[i];
			c = 0;
			for (j = 0; j < tc; j++) {
				n = tauDistOrder[j];
				if (n < b)
					a[n] = 1;
			}
			for (j = 0; j < tc; j++)
				if (a[j] == 1)
					c++;
			hole = b - c;
			for (j = 0; j < tc; j++)
				a[j] = 0;
			h[i] = hole;
		}
		for (i = 0; i < tc; i++)
			tauDistOrder[i] = tauDistOrder[i] - h[i];
	}

	private boolean isPreviousTauOrderExist(int j, int tc) {
		int z = j - 1;
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == z)
				return true;
		}
		return false;
	}

	private boolean isNextTauOrderExist(int j, int tc) {
		int z = j + 1;
		for (int i = 0; i < tc; i++) {
			if (tauDistOrder[i] == z)
				return true;
		}
		return false;
	}

	/**
	 * The taut form with order zero gets 100.0; the forms paired with it
	 * get their value through the tau ratio of the pair, then the
	 * distribution is normalized to 100.
	 *
	 * The tauRatios and the distribution <tauDist> contain only
	 * the information which is realized with the largest ratio
	 * value, and this must NOT be confused
	 * as the principal taut form. 
	 */
	private void setTauDist(int tc, int rc) {
		int i, maxIndex, Ti;
		double sum;
		// If several forms have order 0, the last one is the reference. Forms not paired with it
		// stay at zero.
		maxIndex = -1;
		for (i = 0; i < tc; i++) {
			if (tauDistOrder[i] == 0) {
				tauDist[i] = 100.0;
				maxIndex = i;
			}
		}
		for (i = 0; i < rc; i++) {
			if (tauND[i][0] == maxIndex) {
				Ti = tauND[i][1];
				tauDist[Ti] = tauDist[maxIndex] / tauRatio[i];
			}
			if (tauND[i][1] == maxIndex) {
				Ti = tauND[i][0];
				tauDist[Ti] = tauDist[maxIndex] * tauRatio[i];
			}
		}
		// Rescales to percent: 100 and 25 sum to 125 and become 80 and 20.
		sum = 0;
		for (i = 0; i < tc; i++) {
			sum = sum + tauDist[i];
		}
		for (i = 0; i < tc; i++) {
			tauDist[i] = 100 * tauDist[i] / sum;
		}
	}

	private void setMissingTauRatio(int rc, int y) {
		int p, c;
		for (int i = y; i < rc; i++) {
			if (tauRatio[i] == 0.0) { //no tau ratio was found.
				p = tauND[i][0];
				c = tauND[i][1];
				tauRatio[i] = getMissingTauRatio(p, c, y);
			}
		}
	}

	private double getMissingTauRatio(int p, int c, int y) {
		//the biggest cooccurence
		return getLargestTauRatio(p, c, y);
	}

	/**
	 * Chains two known ratios through a shared form x, inverting a ratio stored in the other
	 * direction: 100 * 0.1 = 10. Only the first y entries are used. Returns 0.0 when no chain
	 * exists, so the entry stays missing for the next pass.
	 */
	private double getLargestTauRatio(int p, int c, int y) {
		int x;
		double r1, r2, R, Rmax;
		x = -1;
		r1 = 0.0;
		r2 = 0.0;
		R = 0.0;
		Rmax = 0.0;
		for (int i = 0; i < y; i++) {
			if (tauND[i][0] == p) {
				x = tauND[i][1];
				r1 = tauRatio[i];
				r2 = -1;
				for (int j = 0; j < y; j++) {
					if (tauND[j][0] == x && tauND[j][1] == c) {
						r2 = tauRatio[j];
						R = r1 * r2;
						if (R > Rmax)
							Rmax = R;
					} else
						if (tauND[j][0] == c && tauND[j][1] == x) {
							r2 = tauRatio[j];
							R = r1 * (1 / r2);
							if (R > Rmax)
								Rmax = R;
						}
			}	} else
				if (tauND[i][1] == p) {
					x = tauND[i][0];
					r1 = tauRatio[i];
					r2 = -1;
					for (int j = 0; j < y; j++) {
						if (tauND[j][0] == x && tauND[j][1] == c) {
							r2 = tauRatio[j];
							R = (1 / r1) * r2;
							if (R > Rmax)
								Rmax = R;
						} else
							if (tauND[j][0] == c && tauND[j][1] == x) {
								r2 = tauRatio[j];
								R = (1 / r1) * (1 / r2);
								if (R > Rmax)
									Rmax = R;
							}
			}	}
		}
		return Rmax;
	}

	/**
	 * The ratio of N over D1 in stored orientation, its inverse if stored reversed, 1.0 for the
	 * same form and 0.0 if the pair is absent.
	 */
	private double getTauRatio(int N, int D1, int rc) {
		int N_exist;
		int D_exist;
		if (N == D1)
			return 1.0;
		else {
			for (int i = 0; i < rc; i++) {
				N_exist = tauND[i][0];
				D_exist = tauND[i][1];
				if (N == N_exist && D1 == D_exist) {
					return tauRatio[i];
				} else
					if (N == D_exist && D1 == N_exist) {
						return 1 / tauRatio[i];
					}
			}
		}
		return 0.0; //no tau ratio was found.
	}

	/**
	 * Selection sort, descending, moving tauND with its ratio. With equal ratios the last one
	 * found is taken.
	 */
	private void sortTauRatio(int ratioCount) {
		double p;
		int w1 = 0, w2 = 0, kk;
		for (int i = 0; i < ratioCount; i++) {
			kk = i;
			p = tauRatio[i];
			for (int jj = i + 1; jj < ratioCount; jj++) {
				if (tauRatio[jj] >= p) {
					kk = jj;
					p = tauRatio[jj];
					w1 = tauND[jj][0];
					w2 = tauND[jj][1];
				}
			}
			if (kk != i) {
				tauRatio[kk] = tauRatio[i];
				tauRatio[i] = p;
				tauND[kk][0] = tauND[i][0];
				tauND[kk][1] = tauND[i][1];
				tauND[i][0] = w1;
				tauND[i][1] = w2;
			}
		}
	}

	//looking for active donor-acceptor atoms.
	public int[] getActADCouple(Molecule p, Molecule c) {
		// AD holds acceptor, donor and a charge flag. null means more than two atoms change, both
		// are carbon, or no path links them. -1 means fewer than two changed.
		int[] AD;
		AD = new int[3];
		int size, k, ai, acc, don, pc, cc, chg1, chg2, D;
		MolAtom a1, a2;
		AD[0] = -1;
		AD[1] = -1;
		AD[2] = -1;
		size = dCount + aCount;
		k = 0;
		acc = 0;
		don = 0;
		for (int i = 0; i < size; i++) {
			ai = getDonAccAtom(i);
			a1 = p.getAtom(ai); //parent
			a2 = c.getAtom(ai); //child
			pc = getTauBondType(a1);
			cc = getTauBondType(a2);
			if (pc != cc) {
				if (pc > cc)
					acc = ai;
				else
					don = ai;
				k++;
				// The acceptor is the atom whose summed bond order drops from parent to child.
				if (k == 2) {
					AD[0] = acc;
					AD[1] = don;
				}
				//this is the case when at least three tautomers are
				//present and possible acceptor-donor pairs each other in one
				//molecule
				else
					if (k > 2)
						return null;
			}
		}
		// Flag 1 or 2 marks opposite charges on the pair in the parent or in the child.
		if (AD[0] != -1 && AD[1] != -1) {
			if (protonC[AD[0]] == 6 && protonC[AD[1]] == 6) {
				return null;
			}
			D = getDist(AD[0], AD[1], tCount);
			if (D == 0)
				return null;
			a1 = p.getAtom(AD[0]);
			a2 = p.getAtom(AD[1]);
			chg1 = a1.getCharge();
			chg2 = a2.getCharge();
			if (chg1 * chg2 < 0) {
				AD[2] = 1; //parent molecule contains charged Atoms
			} else {
				a1 = c.getAtom(AD[0]);
				a2 = c.getAtom(AD[1]);
				chg1 = a1.getCharge();
				chg2 = a2.getCharge();
				if (chg1 * chg2 < 0) {
					AD[2] = 2; //child molecule contains charged Atoms
				}
			}
		}
		return AD;
	}

	/**
	 * Sums bond types 1 to 4 over bonds to non-hydrogen atoms.
	 */
	private int getTauBondType(MolAtom a) {
		int ne, t, max;
		MolBond b;
		MolAtom aa;
		max = 0;
		ne = a.getBondCount();
		for (int i = 0; i < ne; i++) {
			b = a.getBond(i);
			aa = b.getOtherAtom(a);
			t = b.getType();
			if ((t >= 1) && (t <= 4) && (aa.getAtno() != 1))
				max = max + t;
		}
		return max;
	}

	/**
	 * Returns the bond count of the first tPath entry with these endpoints in either order: 4
	 * atoms give 3. Returns 0 when no entry connects them.
	 */
	private int getDist(int ac, int don, int tc) {
		int ti, d, a, L, Lmin;
		boolean find;
		find = false;
		Lmin = 1000;
		for (int i = 0; (!find && i < tc); i++) {
			ti = i;
			if (tPath[ti] != null) {
				L = tPath[ti].length;
				a = tPath[ti][0];
				d = tPath[ti][L - 1];
				if (
					(a == ac && d == don || d == ac && a == don)
						&& (L < Lmin)) {
					Lmin = L;
					find = true;
				}
			}
		}
		if (!find)
			return 0;
		else
			return Lmin - 1;
	}

	/**
	 * Dearomatizing first makes aromatize start from one form whatever state m was in. A fresh
	 * Ionizer is made on each call.
	 */
	private void calcpKa(Molecule m, boolean micpKa, boolean onlyMsp, double acutoff, double bcutoff) {
		/*recalculate the taut forms with the Ionizer prefixing pKa*/
		m.dearomatize();
		m.aromatize(1);
		ionizer = new Ionizer();
		ionizer.setpKaPrefixType(1);
		ionizer.setBasicpKaLowerLimit(bcutoff);
		ionizer.setAcidicpKaUpperLimit(acutoff);
		ionizer.setMolecule(m);
		ionizer.micropKaCalc = micpKa;
        
		ionizer.setTautomerCalculationFlag(true);
		ionizer.setTautomerFlag(resonantMsFilltering);
		if (onlyMsp) {
			ionizer.calcMicroSpecies();
		} else
			ionizer.calculatepKa(0.0);
		molSymmetry = ionizer.isSymmetric();
		if (ionizer.getCriticalErrorFlag()) {
			charge.setCriticalErrorFlag(true);
		}

	}

	/**
	 * Runs a single-point distribution at pH, then restores the default range 0 to 14 with step 1.
	 */
	private void calTaupHDistribution(double pH) {
		pHStepSize = 0.0;
		pHLower = pH;
		pHUpper = pH;
		calTaupHDistribution();
		//reset to default values
		pHStepSize = 1.0;
		pHLower = 0.0;
		pHUpper = 14.0;
	}

	private void calTaupHDistribution() // calculates the Tau distribution for
	// different pHvalues
	{
		int i, j;
		// domTauCount ends equal to this count.
		int tauCount = getTCount();

		domTauCount = 0;
		sumMspCount = 0;

		for (i = 0; i < tauCount; i++) {

			domTauCount++;
		}

		// pHPoints is built before the per-tautomer work.
		setpH();

		pHTauDistVal = new double[domTauCount][][];
		pHTauDistMol = new Molecule[domTauCount][];
		pHTauDistInfo = new int[domTauCount][3];

		int actDomy = 0; // needed to store the current domTau Index
		int k = 0;


		// No new dominant tautomer is started once Tmax microspecies are collected. A tautomer
		// already started is still added whole, so sumMspCount can end above Tmax.
		for (actDomy = 0; actDomy < domTauCount && sumMspCount < Tmax; actDomy++) {

			Molecule m = getTauDistMolecule(actDomy);
            calcpKa(m,false,true, 200, -100);
		    setSymmetryInfo();
		    int ionCount = ionizer.getIonizableAtomCount();

		    if (ionCount != 0) {
		    	ionizer.calcMsDistribution(pHLower);
		    	m.dearomatize();
		    	// k equals actDomy here, because both advance once per pass.
		    	setMolpHVaule(k, m, ionizer);
		    	k++;
		    } else {
		    	m.dearomatize();
		    	setSingleMolpHValue(k, m);
		    	k++;
		    }
		}

		if (tautomerCount != 0) {
			double sum = 0.0;

			// Must run before tauDist is replaced below, because here tauDist still holds one
			// share per dominant tautomer. actDomy is the number of tautomers actually processed,
			// which can be less than domTauCount once Tmax is reached.
			for (i = 0; i < actDomy; i++) {
				double f = tauDist[i];
				int g = pHTauDistInfo[i][2];
				double d = pHTauDistVal[i][g][0];
				// The scale factor maps this tautomer's microspecies onto its tautomer share, so
				// the reference microspecies (offset g) becomes tauDist[i]. For example,
				// tauDist[i] = 0.6 and a reference value of 50 give c = 0.012, so values 50 and 30
				// become 0.6 and 0.36.
				double c = f / d;
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];

				for (j = 0; j <= N; j++) {

					pHTauDistVal[i][j][0] = c * pHTauDistVal[i][j][0];
					sum = sum + pHTauDistVal[i][j][0];
				}
			}

			for (i = 0; i < actDomy; i++) {
				int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];

				for (j = 0; j <= N; j++) {

					// Turns the scaled values into percentages of the total over all kept
					// microspecies, so the values sum to 100.
					pHTauDistVal[i][j][0] = (100.0 * pHTauDistVal[i][j][0]) / sum;
				}
			}

		}
		// With no microspecies, the tautomer count becomes 0 and the distribution is still marked
		// available.
		if (sumMspCount == 0) {
			tautomerCount = sumMspCount;
			pHTauDistAvailable = true;
			return;
		}

		// From here tauDist holds one entry per microspecies instead of one per dominant tautomer,
		// filled in the order of the pHTauDistInfo ranges.
		tauDist = new double[sumMspCount];
		int z = 0;

		for (i = 0; i < actDomy; i++) {
			int N = pHTauDistInfo[i][1] - pHTauDistInfo[i][0];
			for (j = 0; j <= N; j++) {
				tauDist[z] = pHTauDistVal[i][j][0];
				z++;
			}
		}

		tautomerCount = sumMspCount;
		setShortIndex(tautomerCount);// sorts the tautomer indices by distribution
		pHTauDistAvailable = true;
	}

	private void setSingleMolpHValue(int domTauInd, Molecule dTau)
	{

		int maxDomMspCount = 1;
		pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
	    pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];

	    pHTauDistInfo[domTauInd][0] = sumMspCount;
	    // One microspecies at 100 percent, so the range is [sumMspCount, sumMspCount] and its
	    // reference offset is 0.
	    pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;

	    pHTauDistMol[domTauInd][0] = dTau;
	    pHTauDistVal[domTauInd][0][0] = 100.0;
	    pHTauDistInfo[domTauInd][2] = 0;



	    sumMspCount = sumMspCount + maxDomMspCount;
	}

	private void setMolpHVaule(int domTauInd, Molecule dTau, Ionizer io) {
   		int i;
   		int msCount = ionizer.getMicroSpeciesCount ();
   		int maxDomMspCount = 0;
   		// The first pass marks each kept microspecies with its own index and the rest with -1, so
   		// the arrays below can be sized exactly.
   		int []mspInd = new int[msCount];
   		for (i = 0; i < msCount; i++)
   		{
           mspInd[i] = -1;
           if (getMspDegIndex(i) != 0)	{
               if (!isDeletAbleMsp(i, io, dTau)) {
	        	   mspInd[i] = i;
	        	   maxDomMspCount++;
   			   }
   		   }
   		}

   		//  Choose the dominant MSp

   	    pHTauDistVal[domTauInd] = new double[maxDomMspCount][3];
   	    pHTauDistMol[domTauInd] = new Molecule[maxDomMspCount];

   	    int k = 0;

   	    pHTauDistInfo[domTauInd][0] = sumMspCount;
   	    pHTauDistInfo[domTauInd][1] = sumMspCount + maxDomMspCount - 1;
   	    pHTauDistInfo[domTauInd][2] = 0;

   	    for (i = 0; i < msCount; i++) {
   	      if (mspInd[i] != -1)	{
   	        double d = ionizer.getMsDist (i);
   	        int deg = getMspDegIndex(i);
   	        if (deg != 0) {
   	          Molecule m = ionizer.getMicroSpecies (i);
   	          m.dearomatize ();
   	          pHTauDistMol[domTauInd][k] = m;
   	          // Weighted by the degeneracy index, which is 1 when symmetry is off.
   	          pHTauDistVal[domTauInd][k][0] = d * deg;
   	          k++;
   	        }
   	      }
   	    }

   	     sumMspCount = sumMspCount + maxDomMspCount;
   	 }

	private boolean isDeletAbleMsp (int mspInd, Ionizer io, Molecule dTau) {

		//    determines structures to be deleted based on MSDistribution and
		// structure

      if (mspInd == 0)         // no deletion of T0 allowed
        return false;

      double d = ionizer.getMsDist (mspInd);

      // At or above tauMinValue a microspecies is kept unless it is an unstable resonance form.
      // Below it, the microspecies is always deleted.
      if (d >= tauMinValue) {
        if (!isStableResForm(io, mspInd, dTau))	{
          return true;
        }
        return false;
      } else
        return true;
    }

	private boolean isStableResForm (Ionizer io, int mspInd, Molecule parent) {
		int i;
        int pc;
        boolean stable = true;

        // r[0] lists ionized atom indices, with -1 for an empty slot. r[1][i] == -1 is read as a
        // negative charge on that atom.
        int[][] r = io.getSpeciesIonizedAtoms (mspInd);
        int L = r[0].length;

        for (i = 0; i < L; i++) {

          int ai = r[0][i];
          if (ai != -1) {
              int type = io.getCarboxy (ai);
              int group = io.getPolarGroupType(ai);
              // A carbanion in these groups always makes the form unstable. Elsewhere, only a ring
              // carbanion that isMinorCarbAnionForm accepts does.
              if ((type == 1200) || (group == 580)) {
                if (r[1][i] == -1) { // deleatble if C-
                  pc = protonC[ai];
                  if (pc == 6) {
                     stable = false;
                  }
                }
              } else {
                if (r[1][i] == -1) { //C- deleatble !!!
                  pc = protonC[ai];
                  if (pc == 6) {
                    if (io.isInRing (ai)) {
                    	int y = io.getSmallestRingIndex(ai);
                    	if (isMinorCarbAnionForm(ai, y, io, parent)) {
                    		stable = false;
                    	}
                    }
                  }
                }
              }
          }
        }
        return stable;
    }

	private boolean isNbExoRingAtom (int ra, int rind, Ionizer io, Molecule parent) {
        int i, nb;
        int L = cHtab[ra].length;

        for (i = 0; i < L; i++) {
            nb = cHtab[ra][i];
            // Neighbour indices at or above atomCount are skipped.
            if (nb < atomCount)
                if (io.getCarboxy(nb) == 1)
                    return true;
        }
        return false;
    }

	private boolean isMinorCarbAnionForm (int ra,  int rind, Ionizer io, Molecule parent) {

        int i;

        if (isNbExoRingAtom(ra, rind, io, parent)) {
            return true;
        }

        int []r = io.getAliRing(rind);
        int kc = 0;
        int dc = 0;

        for (i = 0; i < r.length; i++) {
            int ri = r[i];
            if (io.delocable(ri) == 1) {
            	dc++;
            }

            if (io.getCarboxy(ri) == 1) {
            	kc++;
            }
        }

        // The form is minor only when every ring atom is delocable and at least one has carboxy
        // type 1.
        if (dc == r.length) {
            if (kc != 0) {
               return true;
            }
        }

        return false;
    }

	private void setpH () {

        double dpH = pHUpper - pHLower;
        // A step larger than the range, or a zero step, leaves the single point pHLower. Otherwise
        // 0 to 14 with step 1 gives 14 steps and 15 points, while step 3 gives round(4.67) = 5
        // steps and points 0 to 15.
        if (pHStepSize > dpH || pHStepSize == 0)
          pHStepCount = 0;
        else
          pHStepCount = (int)Math.round (dpH / pHStepSize);

        pHPoints = new double[pHStepCount + 1];

        for (int i = 0; i <= pHStepCount; i++)
          pHPoints[i] = pHLower + i * pHStepSize;
    }

    private Molecule getpHTauMolecule (int ti) {

      // Returns the microspecies structure for the given index of all the
      // microSpieces
      // if pH is set it returns (pH depending MSp. structure)

      int p = getMainMspSet(ti);
      // The flat index ti becomes dominant set p and an offset within it. For example, range [4,
      // 7] maps ti = 6 to offset 2.
      int ind = getMspIndex (p, ti);

      if (protectExpH) {
        // Explicit hydrogens are set only when no pH is given.
        if (Double.isNaN (pH)) {
            setExplicitHydrogens(pHTauDistMol[p][ind], ti);
        }
      }

      return pHTauDistMol[p][ind];
    }

	private int getMainMspSet (int ind) {
        int i;

        for (i = 0; i < domTauCount; i++) {
        	int begin = pHTauDistInfo[i][0];
        	int end = pHTauDistInfo[i][1];

          // Ranges are inclusive at both ends.
          if (ind <= end && ind >= begin) {
        	  return i;
          } else {
        	  continue;
          }
        }

        // -1 when ind lies in no range.
        return -1;
    }

	private int getMspIndex (int dTauInd, int ind) {
        return ind - pHTauDistInfo[dTauInd][0];
    }

	private void setShortIndex (int t) {
        shortTauIndex = new int [t];

          for (int i = 0; i < t; i++) {
        	  shortTauIndex[i] = i;
          }

         // Sorts a copy so tauDist keeps its order. shortTauIndex ends with the indices in
         // descending distribution order.
         double[] x = new double[t];


        for (int i = 0; i < t; i++) {
          x[i] = tauDist[i];
        }

        boolean changed = true;

        // Passes repeat until one makes no swap.
        while (changed) {
          changed = false;
          for (int i = 0; i < t; i++) {
        	  for (int j = i + 1; j < t; j++) {
              if (x[j] > x[i]) {
                int tmpIndex = shortTauIndex[i];
                shortTauIndex[i] = shortTauIndex[j];
                shortTauIndex[j] = tmpIndex;
                double tmpValue = x[i];
                x[i] = x[j];
                x[j] = tmpValue;
                changed = true;
              }
        	  }
          }
        }

      }

	private void setSymmetryInfo() {
        if (molSymmetry) {
           ionizer.setDegIndex();
        }

      }

	private int getMspDegIndex (int mspInd) {

        if (molSymmetry) {
           return ionizer.getDegIndex(mspInd);
		}


        // With symmetry off, every microspecies counts once and none is dropped for a zero
        // degeneracy.
        return 1;
      }

	private void isRadicalCountChanged (int ti) {
        if (!radicalExist) {
        	return;
        }

        int i, ai;
        int cr = 0; // sum of neutral radicals
        int pr = 0; // in parent forM

        // Only tautomer types 1 and 3 are checked. A mismatch sets the flag, which is never
        // cleared here.
        if (tautomerType == 1 || tautomerType == 3) {
          for (i = 0; i < tPath[ti].length; i++) {
        	ai = tPath[ti][i];
            cr += getResonantRCount(ai, ti);
            pr += getParentRCount(ai);
          }

          if (cr != pr)
            falseTautomer = true;
        }
    }

	private int getAraNbCount (int ai) {

        int nb, i, c = 0;

        for (i = 0; i < cHtab[ai].length; i++) {
        	nb = cHtab[ai][i];
          if (isArA(nb)) {
        	int bt = getInputBondType(ai, nb);
            // Counts aromatic neighbours joined by input bond type 4.
            if (bt == 4)
            	c++;
          }
        }

        return c;
    }

	private boolean isRadical (int ai)	{

        if (atomArray[ai].getRadical() != 0)
          return true;

       return false;
    }

	private void isAntiAromatic (int ti) {

    	int i, k, y;

    	int c = 0; // pi-electron count
    	int p = 0; // pi-electron count (paren)
    	int pp = 0; // pi-electron count (paren, general)

    	int ac = tPath[ti].length;

    	int []w = new int[ac];

    	for (i = 0; i < ac; i++) {
    		w[i] = -1;
    	}

    	int chg, L;

    	if (tautomerType == 1 || tautomerType == 3) {
    		for (i = 0; i < ac; i++) {

    			int ai = tPath[ti][i];

    			if (!isArA(ai) && rings.isInRing()[ai]) {

    				actRInd = charge.getNonARingIndex(ai);
    				boolean stop = false;
    				// w records the non-aromatic rings already summed, so such a ring is not
    				// summed again for this tautomer.
    				for (k = 0; k < ac; k++) {
    					if (w[k] == actRInd)
    						stop = true;
    				}

    				if (!stop) {

    					c = 0;
    					p = 0;

    					// Resonant form
    					chg = getResonantCharge(ai, ti);
    	            	L = nbCount[ai] + getResonantHCount(ai, ti); // all atom (explicit) bond count
    	                c = getNonAraPieCount(ai, chg, L, ti,0, protonC[ai]);


    	                // -1 means the atom has no listed pi count, so this ring check is skipped.
    	                if (c != -1) {


    	                	// Parent form
    	                	chg = getParentCharge(ai);
    	                    L = nbCount[ai] + getParentHCount(ai);
    	                    p = getNonAraPieCount(ai, chg, L, ti, 1, protonC[ai]);

    	                    if (c != p) {

    	                    	y = 0;
    	                    	pp = 0;
    	                    	stop = false;
    	                    	int LL = charge.nonAring[actRInd].length;

    	                    	for (int j = 0; j < LL && !stop; j++) {

    	                    		int ri = charge.nonAring[actRInd][j];

    	                    		// Resonant form
    	                    		chg = getResonantCharge(ri, ti);
    	                    		L = nbCount[ri] + getResonantHCount(ri, ti); // all atom (explicit) bond count
    	                            int z = getNonAraPieCount(ri, chg, L, ti, 0, protonC[ri]);

    	                            // Parent
    	                            L = nbCount[ri] + getParentHCount(ri);
    	                            chg = getParentCharge(ri);
    	                            pp += getNonAraPieCount(ri, chg, L, ti, 1, protonC[ri]);
    	                       	    // Any ring atom without a listed pi count stops the sum and
    	                       	    // skips the test for this ring.
    	                       	    if (z == -1) {
    	                       	    	stop = true;
    	                       	    }
    	                            y += z;
    	                    	}

    	                    	// w[i] is set only when the atom pi counts differed, so a ring
    	                    	// whose atom counts matched may be examined again from another
    	                    	// atom.
    	                    	w[i] = actRInd;

    	                    	if (!stop) {
    	                    	  // The flag is set only when the resonant ring count is a
    	                    	  // multiple of 4 and differs from the parent ring count.
    	                    	  if (isAntic (y)) {
    	                    	    if (y != pp) {
    	                    	      falseTautomer = true;
    	                    	      return;
                            	    }
    	                    	   }
    	                    	}
    	                    }
    	                }
    				}
    			}
    		}
    	}
    }

	private boolean isAntic (int y) {

    	int d;

    	// True for multiples of 4 from 4 upward: 4 and 8 give true, 0 and 6 give false.
    	if (y < 4) {
    		return false;
    	}
     d = y/4;

     int c = y - 4 * d;

     if (c == 0) {
    	 return true;
     }

     return false;

    }

	/**
	 * Returns the pi electrons atom ai adds to its ring, given charge chg and total bond count L
	 * including hydrogens, or -1 for any case not listed. type selects resonant (0) or parent (1)
	 * bonds. Atomic numbers 6 and 14 share rules.
	 */
	private int getNonAraPieCount (int ai, int chg, int L, int ti, int type, int pc) {

        int piEcount;

       switch (pc) {
           case 6 :
           case 14:
               if (chg == -1) {
                   if (L == 3) {
                       piEcount = 2;
                       return piEcount;
                   }
              
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
         
               else if (chg == 1) {
                   if (L == 3) {
                       piEcount = 0;
                       return piEcount;
                   }
               
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
         
               else if (chg == 0) {
            	   if (L == 4) {
                       piEcount = -1;
                       // Side effect: each saturated neutral carbon found raises actCCount.
                       actCCount++;
                       return piEcount;
            	   }
         
                   else if (L == 3) {
                       // An exocyclic double bond to a non-carbon partner (AraOx, set by
                       // isExocyclic) contributes no pi electron.
                       if (isExocyclic(ai, ti, type)) {
                           if (getPc(AraOx) != 6) {
                               piEcount = 0;               
                               return piEcount;
                           }
                       }
               
                       piEcount = 1;
                       return piEcount;
                   }
               
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
               break;
           
           case 7:
               if (chg == 0) {
            	   if (L == 3) {
                       piEcount = 2;
                       return piEcount;
            	   }
               
                   else if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
         
               else if (chg == 1) {
            	   if (L == 3) {
                       piEcount = 1;
                       return piEcount;
            	   }
               
                   else if (L == 4) {
                       piEcount = -1;
                       return piEcount;
                   }
               }
         
               else if (chg == -1) {
                   if (L == 2) {
                       piEcount = 2;
                       return piEcount;
                   }
               }
               break;
           case 8:
               if (chg == 0) {
            	   if (L == 2) {
                       piEcount = 2;
                       return piEcount;
            	   }
               }
         
               else if (chg == 1) {
            	   if (L == 2) {
                       piEcount = 1;
                       return piEcount;
            	   }
               
                   else if (L == 3) {
                       piEcount = 2;
                       return piEcount;
                   }
               }
               break;
         }
       
       switch (pc) {
           case 16:
               if (chg == 0) {
                   if (L == 2) {
                       piEcount = 2;
                       return piEcount;
                   } else if (L == 3) {
                       piEcount = 1;
                       return piEcount;
                   }
               }
               else if (chg == 1) {
                   if (L == 2) {
                       piEcount = 1;
                       return piEcount;
                   } else if (L == 3) {
                       piEcount = 0;
                       return piEcount;
                   }
               }
               break;
       }
       
       return -1;
   }

	private int getPc (int ai) {
        MolAtom a = oMol.getAtom(ai);
        return a.getAtno();
    }

	/**
	 * type 0 checks tautomer bonds, 1 parent bonds and -1 input bonds, and AraOx is set to the
	 * partner found. For types 0 and 1, a carbon partner, or a non-carbon partner outside any
	 * ring, counts as exocyclic; a non-carbon ring partner does not.
	 */
	private boolean isExocyclic (int ai, int ti, int type) {

          if (type == 0) {  // resonant form
            if (isNonAraChildExocylic(ai, ti)) {
                  if (protonC[AraOx] != 6) {
                    if (rings.isInRing()[AraOx]) {
                      return false;
                    } else {
                      return true;
                    }
                  } else {
                    return true;
                  }
            }
          } else {
            if (type == 1) {
              if (isNonAraParentExocylic(ai)) {
                if (protonC[AraOx] != 6) {
                  if (rings.isInRing()[AraOx]) {
                    return false;
                  } else {
                    return true;
                  }
                } else {
                  return true;
                }
              }
            }
          }

          if (type == -1) {
            return isExoDBonded(ai);
          }

        return false;
    }

	private boolean isNonAraChildExocylic (int a, int tChild) {
        int i;
        int nb;

        for (i = 0; i < cHtab[a].length; i++) {
          nb = cHtab[a][i];
          if (nb < atomCount && !isArA(nb)) {      //non aromatic nb

            if (!rings.isInRing()[nb]) {
          	  int bt = getResonantBondType(a, nb, tChild);
              if (bt == 2) {
          	    AraOx = nb;
          	    return true;
              }
            } else if (rings.isInRing()[nb]) {
          	  int ri = charge.getNonARingIndex(nb);
          	  // Depends on actRInd being the ring under test. A double-bonded neighbour in another
          	  // non-aromatic ring counts as exocyclic.
          	  if (ri != actRInd) {
            	  int bt = getResonantBondType(a, nb, tChild);
            	  if (bt == 2) {
            		AraOx = nb;
            		return true;
            	  }
          	  }
            }
          }
        }
        return false;
    }

	private boolean isExoDBonded (int a) {
        int i;

        MolAtom a1 = oMol.getAtom(a);
        int bc = a1.getBondCount();

        for (i = 0; i < bc; i++) {
        	MolBond b = a1.getBond(i);
            MolAtom a2 = b.getOtherAtom(a1);
            int nb = oMol.indexOf(a2);
          if (nb < atomCount && !a2.hasAromaticBond()) {     // non aromatic
            if (!rings.isInRing()[nb]) {
          	  int bt = getInitBondType(a, nb);
          	  if (bt == 2) {
          		AraOx = nb;
          		return true;
          	  }
            } else if (rings.isInRing()[nb]) {
          	  int ri = charge.getNonARingIndex(nb);
          	  if (ri != actRInd) {
            	  int bt = getInitBondType(a, nb);
            	  if (bt == 2) {
            		AraOx = nb;
            		return true;
            	  }
          	  }
            }
          }
        }
        return false;
    }

   private int getInitBondType (int a, int aa) {
       int i;

     MolAtom a1 = oMol.getAtom(a);
     int bc = a1.getBondCount();

     for (i = 0; i < bc; i++) {
    	 MolBond b = a1.getBond(i);
       MolAtom a2 = b.getOtherAtom(a1);
       int nb = oMol.indexOf(a2);
       if (nb == aa) {
         return b.getType();
       }
     }

     // -1 when the two atoms are not bonded in oMol.
     return -1;
   }

	private boolean isNonAraParentExocylic (int a) {
        int i;
        int nb;

        for (i = 0; i < cHtab[a].length; i++) {
          nb = cHtab[a][i];
          if (nb < atomCount && !isArA(nb)) {      //non aromatic nb

            if (!rings.isInRing()[nb]) {
          	  int bt = getParentBType(nb, a);
          	  if (bt == 2) {
          		AraOx = nb;
          		return true;
          	  }
            } else if (rings.isInRing()[nb]) {
          	  int ri = charge.getNonARingIndex(nb);
          	  if (ri != actRInd) {
            	  int bt = getParentBType(nb, a);
            	  if (bt == 2) {
            		AraOx = nb;
            		return true;
            	  }
          	  }
            }
          }
        }
        return false;
   }

	private void setLatentAromaticAtom (int parent) {
        int i;

         actLatent = getLatentTMolecule(parent);
         actLatent.aromatize(2);
         // lAra entries are only ever set to 1 here. actAraCount counts the aromatic atoms among
         // the first atomCount.
         actAraCount = 0; // reset actAra count

        for (i = 0; i < atomCount; i++) {
    	  MolAtom a = actLatent.getAtom(i);
          if (a.hasAromaticBond()) {
        	  lAra[i] = 1;
        	  actAraCount++;
          }
        }

    }

	private int getAromaticAtomCount (int ti) {
        int i;

        Molecule m = getLatentTMolecule(ti);
         m.aromatize(2);
         int c = 0;

        for (i = 0; i < atomCount; i++) {
    	  MolAtom a = m.getAtom(i);
          if (a.hasAromaticBond())
        	  c++;
        }

        return c;
    }

	private int getLatentChildAromaticAtomCount (int ti, int pAraCount) {

        Molecule m = getLatentTMolecule(ti);
         m.aromatize(2);
         int c = 0;
         int x = 0;

        for (int i = 0; i < atomCount; i++) {
    	 MolAtom a = m.getAtom(i);
          if (a.hasAromaticBond()) {
        	  c++;
        	  if (lAra[i] == 1)
        		  x++;
          }
        }

        // The count is returned only when exactly pAraCount of the child's aromatic atoms were
        // marked in lAra, otherwise -1.
        if (x == pAraCount)
          return c;

        return -1;
    }

	private Molecule getLatentTMolecule (int ti) {

        Molecule m = null;
        // Works on a clone so oMol keeps its bonds. Cached bond types from tBtab[ti] are applied
        // first, then charges, radicals and hydrogens.
        m = oMol.cloneMoleculeWithDocument();

      for (int i = 0; i < atomCount; i++) {
        // Atoms without cached bond types keep their bonds from oMol.
        if (tBtab[ti][i] == null) continue;

        for (int j = 0;j < tBtab[ti][i].length; j++) {
        	int bt = tBtab[ti][i][j];
            int nb = getTCtabAtomIndex(i, j, ti);
            MolBond actBond = getBond(m, nb, i);
            actBond.setFlags(bt);
        }
      }
      setTauCharge(m, ti);
   	  setTauRadical(m, ti);
   	  setTauH(m, ti);

	  return m;
    }

	private int getAza(int index) {
		// Computed once from the charge molecule and reused for later calls.
		if (aza == null) {
			aza = Aza.calculate(charge.getMolecule());
		}
		// Out-of-range indices give -1.
		if (index >= 0 && index < aza.length) {
			return aza[index];
		}
		return -1;
	}

	private int getBondType (MolBond b) {

         if (b != null) return b.getType();
            return -1;
    }

    private MolBond getBond (int atom1, int atom2) { // uses real indexing -> oMol
    	return getBond(oMol, atom1, atom2);
    }

	private MolBond getBond (Molecule m, int atom1, int atom2, boolean expHCheck) {

        int ni1 = atom1, ni2 = atom2;

        if (expHCheck) {
          // Maps indices past hidden hydrogens, so atom 10 with indxShift 2 becomes 8.
          ni1 = ni1 - indxShift[ni1];
          ni2 = ni2 - indxShift[ni2];
        }

        return getBond(m, ni1, ni2);
    }

	private MolBond getBond (Molecule molecule, int atom1, int atom2) {

        int ac = molecule.getAtomCount();
        MolBond mb = null;

        // null when either index is at or beyond this molecule's atom count.
        if ((atom1 < ac) && (atom2 < ac)) {

           MolAtom a1 = molecule.getAtom(atom1);
           MolAtom a2 = molecule.getAtom(atom2);
           mb = a1.getBondTo(a2);
        }

        return mb;
    }

	private int getCharge (int ai) {
	    // The initial charge in oMol, not the charge in a tautomer.
	    return initCharge[ai];
	}
}
