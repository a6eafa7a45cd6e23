package beldetia.core.calculations;

import beldetia.core.util.BondTable;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.util.moleculeutil.TopologyUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Aromata {
	private static final int NONAROMATIC_MARKER = 10;

	public static final String NONAROMATIC = "NONAROMATIC";
	
    private static final Logger logger = Logger.getLogger(Aromata.class.getName());

    private static boolean DEBUG_DAYLIGHT = true;
    private static boolean DEBUG_CXN = false;
    private static boolean DEBUG_RINGDET = false;

	// Number of electrons added to the ring electron number by atoms
	private static final int[] ELECTRONS = new int[139];

	static {
		for (int i = 0; i < 139; i++) {
			ELECTRONS[i] = 0;
		}

		ELECTRONS[ /* 'N' */7] = 2;
		ELECTRONS[ /* 'O' */8] = 2;
		ELECTRONS[ /* 'P' */15] = 2;
		ELECTRONS[ /* 'S' */16] = 2;
		ELECTRONS[ /* 'SE' */34] = 2;
		ELECTRONS[ /* 'TE' */52] = 2;
	}

    /* aromatic bond type */
    private static final int AROMBOND = 4;

    private MoleculeGraph m_orig = null;
    private MoleculeGraph m = null;
    private static int RINGNUMBERLIMIT = 10000;
    private boolean replaceANYandOR_AROMATICbonds = true;
    private boolean setQueryAromaticBonds = true;
    private ArrayList<int[]> aromRing, nonAromRing;
    private int[][] aromRingIdx = null;
    private int[][] nonAromRingIdx = null;
    private int[] originalBondType = null;

    private long basicGrinvCC = 0;
    private long generalGrinvCC = 0;
    private long mdlGrinvCC = 0;

    public static final String DO_NOT_AROMATIZE = "DO_NOT_AROMATIZE";
    
    /**
     * Results of the general (Daylight like) aromaticity check of a ring.
	 */
	public static final int DL_ALIPHATIC = -1;
	public static final int DL_AROMATIC = -2;
	public static final int DL_UNKNOWN = -3;
	public static final int DL_AMBIGUOUS = -4;
	
	private static final int NOT_CALCULATED = 0;
	private static final int ATOM_ADDING_2_ELECTRONS = 2;
	private static final int ATOM_ADDING_0_ELECTRON = -4;
	private static final int QUERYAROMATOM = -5;
	private static final int MARKUSH_AMBIGUOUS = -6;
	private static final int AMBIGUOUS_FIVEM_RA = -7;
	private static final int AROMATOM_ADDING_2_ELECTRONS = -8;
	private static final int AROMATOM_ADDING_0_ELECTRON = -9;
	private static final int AMBIGUOUS_N = -10;
	private static final int AMBIGUOUS_N_WITH_AROMBOND = -11;
	private static final int ATOM_W_AROMBOND = -12;
	private static final int ATOM_W_S_A_BOND = -13;
	private static final int ATOM_W_D_A_BOND = -14;
	private static final int ATOM_W_S_D_BOND = -15;
	private static final int ATOM_W_ANYBOND = -16;
	private static final int AMBIGUOUS_BOND = -17;

	/* aromatization type */
	private static final int AROM_BASIC = 1;
	private static final int AROM_GENERAL = 2;
	private static final int AROM_LOOSE = 3;
	private static final int AROM_SUBSTRUCTURE = 4;
	private static final int AROM_AMBIGUOUS = 5;
	
    /* query aromaticity values */
    private static final int DOUBLE_OR_AROMATIC = 7;
	private static final int SINGLE_OR_AROMATIC = 6;
	private static final int SINGLE_OR_DOUBLE = 5;
	private static final int ANYBOND = 0;
	
    private static final Integer MARKER = Integer.valueOf(1);

	enum ResonanceAromaticity {
		UNKNOWN,
		AROMATIC,
		NONAROMATIC
	}
	
    public Aromata() {
        init();
    }

	/**
	 * In the resonance form every bond is either single or double.
	 * If a ring has only double bonds, it is aliphatic. If the ring has every
	 * atom in sp2 hybridization, it is aromatic, otherwise its a tricky case.
	 * Every bond of the aromatic rings is changed to aromatic bond.
	 *   
	 * @param mol
	 */
    public static void createResonanceAromaticForm(MoleculeGraph mol) {
		BitSet[] sssrBondsAsBitSet = mol.getSSSRBondsAsBitSet();
		// Ring is given as a vector of bond indexes.
		int[][] sssrBonds = TopologyUtil.convertSSSRBondSetsToConnectedBondIndexArray(sssrBondsAsBitSet, mol);
		int ringCount = sssrBonds.length;
		ResonanceAromaticity[] aromaticRing = new ResonanceAromaticity[ringCount];
		for (int i = 0; i < ringCount; i++) {
			int[] rBonds = sssrBonds[i];
			aromaticRing[i] = isCumulene(rBonds, mol);
			// This checks the conjugated form without odd cycle for Huckel+2.
			if (aromaticRing[i] == ResonanceAromaticity.UNKNOWN) {
				aromaticRing[i] = checkResonanceFormForConjugatedEvenRings(rBonds, sssrBondsAsBitSet, mol, aromaticRing);
				// The even-ring result is overwritten here by the odd-ring check, so only
				// checkResonanceFormForOddRings decides the first-round value; an even ring keeps
				// UNKNOWN and is retried in the loop below.
				aromaticRing[i] = checkResonanceFormForOddRings(rBonds, mol);
			}
		}
		// As a second round this checks some aliphatic forms for Huckel+2.
		for (boolean changed = true; changed;) {
			changed = checkAliphaticRings(aromaticRing, sssrBonds, sssrBondsAsBitSet, mol);
		}
		// Setting bonds in the molecule for aromatic rings. 
		for (int i = 0; i < ringCount; i++) {
			if (aromaticRing[i] == ResonanceAromaticity.AROMATIC) {
				int[] rBonds = sssrBonds[i];
				for (int j = 0; j < rBonds.length; j++) {
					MolBond b = mol.getBond(rBonds[j]);
					b.setType(4);
				}
			}
		}
	}

	/**
	 * Rechecks the rings with unknown aromaticity.
	 * 
	 * @param aromaticRing
	 *          the aromatization result for all ring
	 * @param sssrBonds
	 *          bond indexes for ring
	 * @param sssrBondsAsBitSet
	 *          bond index bits for ring
	 * @param mol
	 * @return true if a ring has been found aromatic
	 */
	private static boolean checkAliphaticRings(ResonanceAromaticity[] aromaticRing,
			int[][] sssrBonds, BitSet[] sssrBondsAsBitSet, MoleculeGraph mol) {
		boolean ringFound = false;
		int sssrLength = sssrBonds.length;
		for (int i = 0; i < sssrLength; i++) {
			if (aromaticRing[i] == ResonanceAromaticity.UNKNOWN) {
				aromaticRing[i] = checkResonanceFormForConjugatedEvenRings(sssrBonds[i],
						sssrBondsAsBitSet, mol, aromaticRing);
				if (aromaticRing[i] == ResonanceAromaticity.AROMATIC) {
					ringFound = true;
					break;
				}
			}
		}
		return ringFound;
	}
	
	/* Ring has even number of double and single bonds, else we cannot be aromatic
	 * Every double bond is ring atom of an aromatic ring and the only additional
	 * single bonds connects other aromatic rings.
	 * 
	 * @param bondIndexes
	 * @param mol
	 * @return AROMATIC if the double and single bond content is possibly aromatic
	 */
	private static ResonanceAromaticity checkResonanceFormForConjugatedEvenRings(int[] bondIndexes, BitSet[] sssrBondsAsBitSet, 
			MoleculeGraph m, ResonanceAromaticity[] aromaticRing) {
		int ringLength = bondIndexes.length;
		// Only ring sizes 6, 10, 14 and so on pass (length % 4 == 2), the sizes whose alternating
		// form holds 4n+2 pi electrons.
		if ((ringLength > 3) && (ringLength % 4 == 2)) {
			// At least 4 atoms and even number of bonds.
			MolAtom atomWithSingleBonds = null;
			MolBond prevBond = m.getBond(bondIndexes[ringLength - 1]);
			for (int i = 0; i < bondIndexes.length; i++) {
				MolBond b = m.getBond(bondIndexes[i]);
				BondType bondType = b.getBondType();
				switch (bondType) {
				case SINGLE:
					if (prevBond.getBondType() == BondType.SINGLE) {
						// Two adjacent single bonds share an sp3-like atom; the ring stays
						// possible only if that atom carries an exocyclic double bond belonging to
						// a ring already found aromatic.
						atomWithSingleBonds = getCommonAtom(prevBond, b);
						// An atom with two ring bonds and no third bond cannot take part in the
						// conjugation, so the ring is NONAROMATIC; with a third bond it is UNKNOWN
						// unless that bond qualifies.
						if (atomWithSingleBonds.getBondCount() == 3) {
							// In case of 3 connections get the third bond.
							MolBond thirdBond = getThirdBond(atomWithSingleBonds, b, prevBond);
							if (thirdBond != null 
									&& thirdBond.getBondType() == BondType.DOUBLE 
									&& isBondInAromaticRing(thirdBond, m, sssrBondsAsBitSet, aromaticRing)) {
								// Only the third bond is double and this is part of an aromatic ring.
								break;
							}
							return ResonanceAromaticity.UNKNOWN;
						}
						return ResonanceAromaticity.NONAROMATIC;
					}
					break;
				case DOUBLE:
					if (prevBond.getBondType() == BondType.DOUBLE) {
						// 2 directly connected double bonds cannot be aromatic
						return ResonanceAromaticity.NONAROMATIC;
					}
					break;
				default:
					// Not expecting other bond types here.
					break;
				}
				prevBond = b;
			}
			// If everything is OK till this point the ring is aromatic.
			return ResonanceAromaticity.AROMATIC;
		}
		return ResonanceAromaticity.UNKNOWN;
	}

	/**
	 * The given bond is in an aromaic ring
	 * @param bond
	 * @param m
	 * @param sssrBondsAsBitSet
	 * @return
	 */
	private static boolean isBondInAromaticRing(MolBond bond, MoleculeGraph m, BitSet[] sssrBondsAsBitSet, ResonanceAromaticity[] aromaticRing) {
		int bondIdx = m.indexOf(bond);
		if (bondIdx < 0) {
			return false;
		}
		for (int i = 0; i < aromaticRing.length; i++) {
			if (aromaticRing[i] == ResonanceAromaticity.AROMATIC && sssrBondsAsBitSet[i].get(bondIdx)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first bond of the atom other than the two given ones.
	 * @param a
	 * @param b1
	 * @param b2
	 * @return
	 */
	private static MolBond getThirdBond(MolAtom a, MolBond b1, MolBond b2) {
		MolBond b3 = null;
		MolBond[] ba = a.getBondArray();
		for (MolBond b : ba) {
			if (b != b1 && b != b2) {
				b3 = b;
				break;
			}
		}
		return b3;
	}

	/*
	 * Ring has odd number of double and single bonds, else we cannot be
	 * aromatic. Every double bond is ring atom of an aromatic ring. Single
	 * bonds are part of two aromatic bonds and optional charge. Charge is
	 * needed for odd electron number.
	 * 
	 * @param bondIndexes
	 * @param mol
	 * @return AROMATIC if the double and single bond content is possibly aromatic
	 */
	private static ResonanceAromaticity checkResonanceFormForOddRings(
			int[] bondIndexes, MoleculeGraph m) {
		int ringLength = bondIndexes.length;
		// Odd rings of five or more atoms can only be aromatic through a charged or lone-pair atom
		// between two single bonds, as in the cyclopentadienyl form.
		if ((ringLength > 3) && (ringLength % 2 == 1)) {
			int doubleBonCount = 0;
			int singleBondCount = 0;
			MolAtom atomWithSingleBonds = null;
			MolAtom chargedAtom = null;
			MolBond prevBond = m.getBond(bondIndexes[ringLength - 1]);
			for (int i = 0; i < bondIndexes.length; i++) {
				MolBond b = m.getBond(bondIndexes[i]);
				BondType bondType = b.getBondType();
				switch (bondType) {
				case SINGLE:
					if (prevBond.getBondType() == BondType.SINGLE) {
						atomWithSingleBonds = getCommonAtom(prevBond, b);
						MolAtom ligand1 = b.getOtherAtom(atomWithSingleBonds);
						MolAtom ligand2 = prevBond.getOtherAtom(atomWithSingleBonds);
						// Takes the charge from the two-single-bond atom itself or, failing that,
						// from one of its neighbours.
						chargedAtom = atomWithSingleBonds.getCharge() != 0 ? atomWithSingleBonds :
							ligand1.getCharge() != 0 ? ligand1 :
							ligand2.getCharge() != 0 ? ligand2 : null;
					}
					singleBondCount++;
					break;
				case DOUBLE:
					doubleBonCount++;
					if (prevBond.getBondType() == BondType.DOUBLE) {
						return ResonanceAromaticity.NONAROMATIC;
					}
					break;
				default:
					break;
				}
				prevBond = b;
			}
			// If we are OK till this point, and the atom with single bond has the charge.
			// number of double bond is even and for every single bond the atom has a charge.
			// chargedAtom could be ligand of one of the single bonds in case of substituted rings
			if (chargedAtom != null
					&& singleBondCount + doubleBonCount == ringLength
					&& doubleBonCount == ringLength / 2
					&& doubleBonCount % 2 == 0
					&& CHuckelAromatization.atomCanAddTwoElectrons(atomWithSingleBonds)) {
				return ResonanceAromaticity.AROMATIC;
			}
		}
		return ResonanceAromaticity.UNKNOWN;
	}

	/**
	 * The atom which connects 2 bond of a ring 
	 * @param b1
	 * @param b2
	 * @return
	 */
	private static MolAtom getCommonAtom(MolBond b1, MolBond b2) {
		return b1.getAtom1() == b2.getAtom1() ? b1.getAtom1() :
			b1.getAtom1() == b2.getAtom2() ? b1.getAtom1() : 
			b1.getAtom2() == b2.getAtom1() ? b1.getAtom2() :
			b1.getAtom2() == b2.getAtom2() ? b1.getAtom2() : null;
	}
	
	/**
	 * Every bond is double or single and no two double bonds are adjacent.
	 *
	 * @param bonds
	 * @param mol
	 * @return AROMATIC for alternating single and double bonds, UNKNOWN if two
	 *         single bonds are adjacent or the ring size does not fit,
	 *         otherwise NONAROMATIC
	 */
	private static ResonanceAromaticity isCumulene(int[] bonds, MoleculeGraph mol) {
		int l = bonds.length;
		// Sizes 6, 10, 14, ... only; any other length returns UNKNOWN without looking at atoms.
		if (l % 4 == 2) {
			ResonanceAromaticity aromaticity = ResonanceAromaticity.AROMATIC;
			// Starts at 0 so the first bond is never compared with the last; the ring's
			// wrap-around pair goes unchecked.
			int prevBondType = 0;
			for (int i = 0; i < l; i++) {
				MolBond b = mol.getBond(bonds[i]);
				if (atomCannotBeAromatic(b.getAtom1()) || atomCannotBeAromatic(b.getAtom2())) {
					return ResonanceAromaticity.NONAROMATIC;
				}
				int bondType = b.getType();
				if (bondType == 1) {
					if (prevBondType == bondType) {
						// It cannot be aliphatic yet, but if there are non aromatic atoms, that'll be decisive 
						aromaticity = ResonanceAromaticity.UNKNOWN;
					}
				} else if (bondType == 2) {
					if (prevBondType == bondType) {
						return ResonanceAromaticity.NONAROMATIC;
					}
				} else {
					// Neither single nor double bond
					return ResonanceAromaticity.NONAROMATIC;
				}
				prevBondType = b.getType();
			}
			return aromaticity;
		}
		return ResonanceAromaticity.UNKNOWN;
	}

	/**
	 * Neutral N or P with more than 3 bonds, or S, Se with more than 1 double
	 * bond cannot be aromatic.
	 * 
	 * @param atom
	 * @return
	 */
	private static boolean atomCannotBeAromatic(MolAtom atom) {
		int atno = atom.getAtno();
		if (((atno == 15) || (atno == 7))
				&& atom.getCharge() == 0 && atom.getBondCount() > 3) {
			// P or N with more than 3 bonds.
			return true;
		}
		if (((atno == 16) || (atno == 34))
				// twicesumbonds = 1 * 2 + 3 * 2
				&& atom.twicesumbonds(true, false) > 8) {
			// S Se has more than 1 double bond
			return true;
		}
		return false;
	}

	public final void setAmbiguousGeneralAromatization(boolean b) {
		this.replaceANYandOR_AROMATICbonds = b;
	}

	public final void setQueryAromatization(boolean change) {
		this.setQueryAromaticBonds = change;
	}

	public final long getBasicGrinvCC() {
		return basicGrinvCC;
	}

	public final void setBasicGrinvCC(long cc) {
		basicGrinvCC = cc;
	}

	public final long getGeneralGrinvCC() {
		return generalGrinvCC;
	}

	public final void setGeneralGrinvCC(long cc) {
		this.generalGrinvCC = cc;
	}

	public final long getMDLGrinvCC() {
		return mdlGrinvCC;
	}

	public final void setMDLGrinvCC(long cc) {
		this.mdlGrinvCC = cc;
	}

	private final void init() {
		this.aromRingIdx = null;
		this.nonAromRingIdx = null;
		originalBondType = null;
	}

	public final void setMol(MoleculeGraph mol) {
		this.m = mol;
		this.m_orig = mol;
		// Both cached counts are reset to -1 so stale values from an earlier molecule are not
		// reused.
		basicGrinvCC = -1;
		generalGrinvCC = basicGrinvCC;
		init();
	}

	public final int[][][] getRings() {
		int[][][] r = new int[2][][];
		r[0] = aromRingIdx;
		r[1] = nonAromRingIdx;
		return r;
	}

	public final void generalAromatize() {
		aromatize(true, true, -1, RINGNUMBERLIMIT, AROM_GENERAL, false);
		generalGrinvCC = this.m.getGrinvCC();
	}

	public final void basicAromatize() {
		// Basic and loose aromatization search rings of at most 18 atoms; -1 lifts the size limit.
		aromatize(true, true, 18, RINGNUMBERLIMIT, AROM_BASIC, false);
		basicGrinvCC = this.m.getGrinvCC();
	}

	public final void mdlAromatize() {
		aromatize(true, true, 18, RINGNUMBERLIMIT, AROM_LOOSE, false);
		mdlGrinvCC = this.m.getGrinvCC();
	}

	public final void substrAromatize() {
		aromatize(true, true, 18, -1, AROM_SUBSTRUCTURE, false);
	}

	public final void ambigAromatize() {
		aromatize(true, true, -1, RINGNUMBERLIMIT, AROM_AMBIGUOUS, false);
	}

	public final void aromatize() {
		aromatize(true, true, -1, -1, AROM_GENERAL, false);
	}

	/**
	 * Aromatizes the molecule.
	 * 
	 * @param setbonds
	 *          if bonds should be aromatized
	 * @param onlyAromAtoms
	 *          ring search is done only on aromatic atoms
	 * @param ringSize
	 *          ring size limit of the ring search
	 * @param ringNumberLimit
	 *          ring number limit of the ring search
	 * @param aromType
	 *          aromatization type
	 * @param calcRingAtomIdxes
	 *          if ring atom indexes should be generated
	 */
	public final void aromatize(boolean setbonds, boolean onlyAromAtoms,
			int ringSize, int ringNumberLimit, int aromType,
			boolean calcRingAtomIdxes) {
		boolean hascoordinate = false;
		for (int i = m.getBondCount() - 1; i >= 0; i--) {
			MolBond b = m.getBond(i);
			if (b.isCoordinate()) {
				hascoordinate = true;
				break;
			}
		}
		if (hascoordinate && onlyAromAtoms) {
			// Coordinate bonds are removed from a clone only; transferInfo copies aromatic types
			// back to the original at the end.
			m = removeCoordinativeBonds(m);
		}

		BondTable btab = m.getBondTable();
		int bondCount = m.getBondCount();
		// Bond types are saved before any change so a no-setbonds run and query rings can be
		// restored later.
		originalBondType = new int[bondCount];

		for (int i = 0; i < bondCount; i++) {
			MolBond bond = m.getBond(i);
			int bondType = bond.getType();

			originalBondType[i] = bondType;
		}

		if ((aromType == AROM_GENERAL) || (aromType == AROM_AMBIGUOUS)) {
			if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT) {
				logger.fine("General aromatization");
			}
			int[][] SSSR = m.getSSSR();
			BitSet ringBondSet = m.getSSSRBondSet();
			BitSet aromBondBitSet = daylightAromatizationWithBitSet(m, setbonds,
					ringNumberLimit, SSSR, calcRingAtomIdxes, btab,
					aromType == AROM_AMBIGUOUS, this.setQueryAromaticBonds,
					ringBondSet);
			if (calcRingAtomIdxes) {
				FindAllRings allringSearcher = new FindAllRings(m);
				searchAromaticAliphaticRings(allringSearcher, aromBondBitSet,
						ringSize, ringNumberLimit, btab);
			}
		} else if ((aromType == AROM_BASIC) || (aromType == AROM_LOOSE)) {
			if (logger.isLoggable(Level.FINE) && DEBUG_CXN) {
				logger.fine("Beldetia or Loose aromatization");
			}
			boolean queryMolecule = false;
			
			if (aromRing == null) {
				aromRing = new ArrayList<int[]>();
			} else {
				aromRing.clear();
			}
			if (nonAromRing == null) {
				nonAromRing = new ArrayList<int[]>();
			} else {
				nonAromRing.clear();
			}
			FindAllRings allringSearcher = new FindAllRings(m);
			allringSearcher.startRingSearch(ringSize, onlyAromAtoms, ringNumberLimit);
			int[][] ringIdxes = allringSearcher.getRings();
			// Query bonds in rings are first turned into aromatic bonds so the checks below can
			// treat them as plain bonds.
			if (replaceANYandOR_AROMATICbonds) {
				for (int j = ringIdxes.length - 1; j >= 0; j--) {
					int[] r = ringIdxes[j];
					queryMolecule = queryMolecule | replaceBonds(r, m, btab);
				}
			}
			for (int j = ringIdxes.length - 1; j >= 0; j--) {
				if (aromType == AROM_LOOSE ? isMDLAromatic(ringIdxes[j], m, btab)
						: isCxnAromatic(ringIdxes[j], m, btab)) {
					aromRing.add(ringIdxes[j]);
					setAromRing(m, ringIdxes[j], btab);
				} else {
					nonAromRing.add(ringIdxes[j]);
				}
			}
			// Each pass may aromatize rings that only qualify once neighbours were set aromatic;
			// stops when a pass moves no ring.
			for (int size; true;) {
				size = nonAromRing.size();
				for (int i = size - 1; i >= 0; i--) {
					int[] ring = nonAromRing.get(i);
					if (isAromatic(aromType, ring, m, btab)) {
						setAromRing(m, ring, btab);
						aromRing.add(ring);
						nonAromRing.remove(i);
					}
				}
				if (size <= nonAromRing.size()) {
					break;
				}
			}
			if (!setbonds) {
				resetToOriginal(originalBondType, m);
			} else {
				int aromS = aromRing.size();
				for (int i = 0; i < aromS; i++) {
					setAromAtoms(m, aromRing.get(i));
				}
				if (queryMolecule) {
					if (setQueryAromaticBonds) {
						setQueryAromaticBonds(m, aromRing,originalBondType);
					}
					int nonaromS = nonAromRing.size();
					for (int i = 0; i < nonaromS; i++) {
						resetChangedBonds(m, nonAromRing.get(i), originalBondType, btab);
					}
				}
			}
			// With onlyAromAtoms the search never saw all aliphatic rings, so an empty nonaromatic
			// list is reported instead.
			if (!onlyAromAtoms) {
				this.nonAromRingIdx = new int[nonAromRing.size()][];
				nonAromRing.toArray(nonAromRingIdx);
			} else {
				this.nonAromRingIdx = new int[0][];
			}
			this.aromRingIdx = new int[aromRing.size()][];
			aromRing.toArray(aromRingIdx);
		} else if (aromType == AROM_SUBSTRUCTURE) {
			if (logger.isLoggable(Level.FINE) && DEBUG_CXN) {
				logger.fine("Substructure aromatization");
			}
			if (aromRing == null) {
				aromRing = new ArrayList<int[]>();
			} else {
				aromRing.clear();
			}
			if (nonAromRing == null) {
				nonAromRing = new ArrayList<int[]>();
			} else {
				nonAromRing.clear();
			}
			FindAllRings allringSearcher = new FindAllRings(m);
			// Substructure mode searches rings of at most 9 atoms with no ring number limit.
			allringSearcher.startRingSearch(9, true, -1);
			int[][] ringIdxes = allringSearcher.getRings();
			for (int j = ringIdxes.length - 1; j >= 0; j--) {
				if (isSubstrAromatic(ringIdxes[j], m, btab)) {
					aromRing.add(ringIdxes[j]);
					setAromRing(m, ringIdxes[j], btab);
				} else {
					nonAromRing.add(ringIdxes[j]);
				}
			}
		} else {
			if (logger.isLoggable(Level.FINE) && DEBUG_RINGDET) {
				logger
						.fine("No aromatization just aromatic and aliphatic ring detection.");
			}
			if (calcRingAtomIdxes) {
				BitSet aromBondBitSet = new BitSet(bondCount);
				for (int i = 0; i < bondCount; i++) {
					if (m.getBond(i).getType() == 4) {
						aromBondBitSet.set(i);
					}
				}
				FindAllRings allringSearcher = new FindAllRings(m);
				searchAromaticAliphaticRings(allringSearcher, aromBondBitSet,
						ringSize, ringNumberLimit, btab);
			}
		}
		// True only when coordinate bonds were stripped and m is the clone.
		if (m != m_orig) {
			transferInfo(m, m_orig);
		}
	}

	void searchAromaticAliphaticRings(FindAllRings allringSearcher,
			BitSet aromBondBitSet, int ringSize, int ringNumberLimit, BondTable btab) {
		allringSearcher.startRingSearch(ringSize, false, ringNumberLimit);
		int[][] allrings = allringSearcher.getRings();
		// With no aromatic bond every ring found is aliphatic, so the split is skipped.
		if (isEmpty(aromBondBitSet)) {
			aromRingIdx = new int[0][0];
			nonAromRingIdx = allrings;
		} else {
			aromRing = new ArrayList<int[]>();
			nonAromRing = new ArrayList<int[]>();
			separateAromNonaromRings(allrings, aromRing, nonAromRing, aromBondBitSet, btab);
			aromRingIdx = new int[aromRing.size()][];
			aromRing.toArray(aromRingIdx);
			nonAromRingIdx = new int[nonAromRing.size()][];
			nonAromRing.toArray(nonAromRingIdx);
		}
	}

	/**
	 * General aromatization of the SSSR rings.
	 * 
	 * @param setbonds
	 *          if bonds should be aromatized
	 * @param ringNumberLimit
	 *          ring number limit of the fused ring generation
	 * @param SSSR
	 *          the SSSR rings as atom indexes
	 * @param calcRingAtomIdxes
	 *          if the aromatic bond set should be generated
	 * @return the bitset of aromatic bond indexes, or null if there is no ring
	 *         or neither setbonds nor calcRingAtomIdxes is set
	 */
	static final BitSet daylightAromatizationWithBitSet(final MoleculeGraph m,
			boolean setbonds, int ringNumberLimit, int[][] SSSR,
			boolean calcRingAtomIdxes, BondTable btab, boolean ambig5,
			boolean setQueryAromaticBonds, BitSet ringBondSet) {
		if (logger.isLoggable(Level.FINE) && DEBUG_DAYLIGHT) {
			logger.fine("General aromatization with bitset");
		}
		int sssrL = SSSR.length;
		// No SSSR ring means nothing to aromatize; callers must accept null.
		if (sssrL == 0) {
			return null;
		}
		int atomCount = m.getAtomCount();
		int[] aromValue = new int[sssrL];
		// edonation caches per-atom electron donation across rings; 0 (NOT_CALCULATED) means not
		// yet computed.
		int[] edonation = new int[atomCount];
		BitSet[] sssrAtomSetUA = new BitSet[sssrL];
		int[] conversion = new int[sssrL];

		int n = 0;
		for (int i = 0; i < sssrL; i++) {
			int[] r = SSSR[i];
			final int rl = r.length;
			final BitSet s = new BitSet(atomCount);
			for (int j = 0; j < rl; j++) {
				int idx = r[j];
				s.set(idx);
			}
			int dlArom = isDaylightAromatic(s, m, ringBondSet, edonation, null, ambig5);
			// A run of four single bonds around three 2-electron atoms forces the ring aliphatic
			// whatever isDaylightAromatic said.
			dlArom = checkFourConsecutiveSingleBond(r, edonation, m) ? DL_ALIPHATIC : dlArom; 
			aromValue[i] = dlArom;
			// Aromatic and unknown rings both enter the candidate list; conversion maps a
			// candidate index back to its SSSR index.
			if (dlArom == DL_AROMATIC) {
				conversion[n] = i;
				sssrAtomSetUA[n++] = s;
			} else if (dlArom == DL_UNKNOWN) {
				conversion[n] = i;
				sssrAtomSetUA[n++] = s;
			}
			if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) {
				logger.finer("Ring " + toString(r) + " "
						+ (dlArom == DL_AROMATIC ? "aromatic" : 
							dlArom == DL_ALIPHATIC ? "aliphatic" : " other"));
			}
		}
		generateRingSets(m, n, sssrAtomSetUA, conversion, aromValue,
				ringBondSet, edonation, ringNumberLimit, ambig5);
		if (setbonds || calcRingAtomIdxes) {
			BitSet aromBondSet = new BitSet(m.getBondCount());
			setAromRing(aromValue, m, SSSR, btab, setbonds, calcRingAtomIdxes, aromBondSet, setQueryAromaticBonds);
			m.valenceCheck();
			return aromBondSet;
		}
		return null;
	}

	/**
	 * Checking 4 consecutive single bond in case of easily detecting the
	 * non aromaticity of opened conjugated system.
	 * 
	 * @param r
	 *          ring atom indexes
	 * @param edonation
	 *          atom aromaticity state
	 * @param m
	 * @return true if the ring cannot be aromatic
	 */
	private static boolean checkFourConsecutiveSingleBond(int[] r, int[] edonation, MoleculeGraph m) {
		int rl = r.length;
		if (rl < 5) {
			return false;
		}
		for (int i = 0; i < rl; i++) {
			int prevprev = r[(i + rl - 2) % rl];
			int prev = r[(i + rl - 1) % rl];
			int current = r[i];
			int next = r[(i + 1) % rl];
			int nextnext = r[(i + 2) % rl];
			if (edonation[prev] == ATOM_ADDING_2_ELECTRONS &&
					 edonation[current] == ATOM_ADDING_2_ELECTRONS && 
					 edonation[next] == ATOM_ADDING_2_ELECTRONS &&
					 isAliphaticFragment(
							m.getAtom(prevprev), 
							m.getAtom(prev), 
							m.getAtom(current), 
							m.getAtom(next), 
							m.getAtom(nextnext))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * fused ring generation
	 * 
	 * @param m
	 *          molecule
	 * @param n
	 *          number of aromatic and unknown rings
	 * @param sssrAtomSetUA
	 *          atom sets of the aromatic and unknown rings
	 * @param conv
	 *          conversion from the generated ring set to sssr
	 * @param aromVal
	 * @param ringBondSet
	 * @param edonation
	 * @param ringNumberLimit
	 * @param ambig5
	 */
	static final void generateRingSets(final MoleculeGraph m, int n,
			BitSet[] sssrAtomSetUA, int[] conv, int[] aromVal, BitSet ringBondSet, int[] edonation, int ringNumberLimit,
			boolean ambig5) {
		// Fusing needs at least two candidate rings.
		boolean hasNonAromring = (n > 1);
		
		int generatedRingN = n;
		// if there is already too many rings in the original ring set.
		if (((ringNumberLimit < 0) || generatedRingN < ringNumberLimit)
				&& hasNonAromring) {
			boolean[] noNewringGenerated = new boolean[n];

			boolean someRingGenerated = true;
			ArrayList<ArrayList<BitSet>> generatedRingSystems =
					new ArrayList<ArrayList<BitSet>>(n);
			for (int i = 0; i < n; i++) {
				ArrayList<BitSet> ringSystem = new ArrayList<BitSet>();
				ringSystem.add(sssrAtomSetUA[i]);
				BitSet sssrGenerator = new BitSet(n);
				sssrGenerator.set(i);
				ringSystem.add(sssrGenerator);
				generatedRingSystems.add(ringSystem);
			}
			// bigger fused systems are generated from the smaller ones
			while (someRingGenerated) {
				for (int i = 0; i < n; i++) {
					if (aromVal[conv[i]] == DL_UNKNOWN
							&& !noNewringGenerated[i]) {
						ArrayList<BitSet> ringSystem = generatedRingSystems.get(i);
						// every possible bigger ring generated from the given ring set
						generateRingsBitSets(n, sssrAtomSetUA, ringSystem);
						// ringSystem holds pairs (atom set, generator set), so j steps by two: the
						// loop's j-- and the one at the end of the body.
						for (int j = ringSystem.size()-1; j >= 0; j--) {
							BitSet s = ringSystem.get(j - 1);
							BitSet g = ringSystem.get(j);
							int dlArom = isDaylightAromatic(s, m, ringBondSet, edonation, null, ambig5);
							if (dlArom == DL_AROMATIC) {
								// A fused system that is aromatic makes every SSSR ring it was
								// built from aromatic.
								setSSSRtoAromatic(g, aromVal, conv);
							}
							j--;
							generatedRingN++;
							// if there is too many rings in general
							if ((ringNumberLimit > 0) && generatedRingN >= ringNumberLimit) {
								return;
							}
						}
						// noNewringGenerated contains the info since the last check
						noNewringGenerated[i] = ringSystem.size() == 0;
					} else {
						generatedRingSystems.get(i).clear();
						noNewringGenerated[i] = true;
					}
				}
				// if there was no new ring for all sssr, the algorithm exists
				someRingGenerated = false;
				for (int i = 0; i < n; i++) {
					someRingGenerated = !noNewringGenerated[i];
					// if there was at least 1 new ring then stop this pass
					if (someRingGenerated) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Extends every generated ring with each overlapping sssr ring not yet in
	 * its generator.
	 * 
	 * @param sssrSetL
	 *          the number of sssr rings
	 * @param sssrA
	 *          the atom sets of the sssr rings
	 * @param generated
	 *          generated rings, as atom set and generator pairs
	 */
	static void generateRingsBitSets(int sssrSetL, BitSet[] sssrA,
			ArrayList<BitSet> generated) {
		// The list is consumed from the end as (atom set, generator) pairs; new pairs are appended
		// after them.
		for (int i=generated.size()-1; i>=0; i--) {
			BitSet generator = generated.get(i);
			generated.remove(i);
			BitSet s = generated.get(--i);
			generated.remove(i);
			BitSet orSet = (BitSet) s.clone();
			BitSet andSet = (BitSet) s.clone();
			for (int j = 0; j < sssrSetL; j++) {
				// andSet is the overlap with ring j; restoring it with or(s) below only works if s
				// was cleared first, so later overlaps may be wider than s alone.
				andSet.and(sssrA[j]);
				if (!isEmpty(andSet) && !generator.get(j)) {
					orSet.or(sssrA[j]);
					BitSet g = (BitSet) generator.clone();
					g.set(j);
					if (notYetGenerated(generated, g)) {
						generated.add(orSet);
						generated.add(g);
					}
					orSet = (BitSet) s.clone();
				}
				andSet.or(s);
			}
		}
	}

	/**
	 * 
	 * checks if this new ring was already generated in the current round of
	 * generation
	 * 
	 * @param generated
	 *          generated rings
	 * @param g
	 *          the generator of the ring
	 * @return true if the ring was not generated yet
	 */
	static final boolean notYetGenerated(ArrayList<BitSet> generated, BitSet g) {
		// Checks only generator entries at odd positions, matching the (atom set, generator) pair
		// layout.
		for (int i = generated.size()-1; i > 0; i--) {
			if (g.equals(generated.get(i--))) {
				return false;
			}
		}
		return true;
	}

	static final boolean isAromatic(int type, int[] r, MoleculeGraph mol,
			BondTable btab) {
		if (type == AROM_LOOSE) {
			return isMDLAromatic(r, mol, btab);
		}
		return isCxnAromatic(r, mol, btab) || hasOnlyAromBonds(r, mol, btab)
				|| isAzuleneRing(r, mol, btab);
	}
	
	static final boolean isCxnAromatic(int[] r, MoleculeGraph mol, BondTable btab) {
		int sum = 0;
		int pplusze = 0;
		int queryaromAtom = 0;
		final int rl = r.length;
		// Rings smaller than five atoms are never aromatic here.
		if (rl < 5) {
			return false;
		}
		for (int i = 0; i < rl; i++) {
			MolAtom atom = mol.getAtom(r[i]);
			if (atom.hasValenceError() || 
					!sp2(atom)) {
				return false;
			}
			int atomnumber = atom.getAtno();
			if (isAliphaticFragment(
					mol.getAtom(r[(i + rl - 2) % rl]), 
					mol.getAtom(r[(i + rl - 1) % rl]), 
					atom, 
					mol.getAtom(r[(i + 1) % rl]), 
					mol.getAtom(r[(i + 2) % rl]))) {
				return false;
			}
			if (atomnumber == 15) {
				int exocycylicAtno = exocyclicDoubleBondedLigand(mol
						.getAtom(r[(i + rl - 1) % rl]), atom, mol
						.getAtom(r[(i + 1) % rl]));
				if ((exocycylicAtno != -1)
						&& (exocycylicAtno != 8)) {
					return false;
				} else if (atom.getBondCount() == 3
						&& atom.getImplicitHcount() > 0) {
					return false;
				}
			} else if (atomnumber == 16) {
				if (atom.getValence() > 2 && atom.getCharge() == 0) {
					return false;
				}
			}
			if (!FindAllRings.aromAtom(atom)) {
				return false;
			}
			int ndbs = doubleBondNumberInRing(i, r, mol, btab);
			if (ndbs == 1) {
				// For an atom list (128) one electron is counted once if any listed element may be
				// aromatic.
				if (atomnumber == 128) {
					int[] list = atom.getList();
					int c = list.length;
					for (int k = 0; k < c; k++) {
						if (FindAllRings.aromElements(list[k])) {
							sum++;
							break;
						}
					}
				} else {
					sum++;
				}
			} else if (ndbs == 0) {
				int db = doubleBond(atom, mol);
				if (db > 1) {
					return false;
				}
				if (atom.getQueryAromaticity() == 1) {
					queryaromAtom++;
				}
				if (atomnumber == 129) {
					return false;
				}
				int c = 1;
				int[] list = null;
				if (atomnumber == 128) {
					list = atom.getList();
					c = list.length;
				}
				for (int k = 0; k < c; k++) {
					atomnumber = list != null ? list[k] : atomnumber;
					int plusze = 0;
					int charge = atom.getCharge();
					// ELECTRONS gives 2 for neutral N, O, P, S, Se, Te with valence below 4; every
					// other element gives 0.
					if (charge == 0 && atom.getValence() < 4 && atomnumber < 139) {
						plusze = ELECTRONS[atomnumber];
					}
					// Every element of an atom list must donate the same number of electrons,
					// otherwise the ring is not aromatic.
					if (k != 0 && plusze != pplusze) {
						return false;
					}
					if (plusze != 0) {
						if (k == 0) {
							sum += plusze;
						}
					} else if (atomnumber == 5) {
						if (charge != 0) {
							return false;
						}
					} else if (atomnumber == 6) {
						if (charge == -1 && k == 0) {
							sum += 2;
						} else if (charge != 1) {
							return false;
						}
					} else if (atomnumber == 7) {
						if (charge == -1 && k == 0) {
							sum += 2;
						} else {
							return false;
						}
					} else {
						return false;
					}
					pplusze = plusze;
				}
			} else {
				return false;
			}
			if (logger.isLoggable(Level.FINEST) && DEBUG_CXN) {
				logEDonation(r[i], ndbs);
			}
		}
		int huckelNo = sum % 4;
		if (logger.isLoggable(Level.FINE) && DEBUG_CXN) {
			logger.fine("Ossz e- " + sum + " huckelNo " + huckelNo);
		}
		// 4n+2 electrons give sum % 4 == 2; query aromatic atoms also allow a deficit, e.g. sum 4
		// and one query atom give 0 < 1.
		return huckelNo == 2 || huckelNo < queryaromAtom;
	}

	/**
	 * The atom cannot be aromatic if the four consecutive bonds of the five
	 * atom fragment around it are all single.
	 * 
	 * @param prevprev fragment first atom
	 * @param prev fragment second atom
	 * @param actual fragment middle atom
	 * @param next fragment fourth atom
	 * @param nextnext fragment last atom
	 * @return true if all four bonds are single
	 */
	private static boolean isAliphaticFragment(MolAtom prevprev, MolAtom prev, MolAtom actual,
			MolAtom next, MolAtom nextnext) {
		BondType type1 = prev.getBondTo(prevprev).getBondType();
		BondType type2 = actual.getBondTo(prev).getBondType();
		BondType type3 = actual.getBondTo(next).getBondType();
		BondType type4 = next.getBondTo(nextnext).getBondType();
		if (type1 == type2 && type2 == type3 && type3 == type4 && type4 == BondType.SINGLE) {
			return true;
		}
		return false;
	}

	/**
	 * searches for a double bond of the atom to a ligand other than its ring
	 * neighbors
	 * 
	 * @param former
	 *          the previous ring atom
	 * @param actual
	 *          the atom
	 * @param next
	 *          the next ring atom
	 * @return the atomic number of the exocyclic atom, or -1 if there is none
	 */
	private static int exocyclicDoubleBondedLigand(MolAtom former,
			MolAtom actual, MolAtom next) {
		for (int i = 0; i < actual.getBondCount(); i++) {
			MolBond b = actual.getBond(i);
			if (b.getType() == 2) {
				MolAtom atomligand = actual.getLigand(i);
				if ((atomligand != former) && atomligand != next) {
					return atomligand.getAtno();
				}
			}
		}
		return -1;
	}

	/*
	 * tries to calculate aromaticity according to resonance structure of
	 * substrucutre aromatization
	 */
	static final boolean isSubstrAromatic(int[] r, MoleculeGraph mol,
			BondTable btab) {
		int sum = 0;
		final int rl = r.length;
		if (rl < 5) {
			return false;
		}
		for (int i = 0; i < rl; i++) {
			MolAtom atom = mol.getAtom(r[i]);
			int atno = atom.getAtno();
			if (atno == 1) {
				return false;
			}
			int ndbs = doubleBondNumberInRing(i, r, mol, btab);
			if (ndbs == 1) {
				sum++;
			} else {
				return false;
			}
		}
		int huckelNo = sum % 4;
		return huckelNo == 2;
	}

	/**
	 * tries to calculate aromaticity according to resonance structure of MDL
	 * aromatization
	 */
	static final boolean isMDLAromatic(int[] r, MoleculeGraph mol, BondTable btab) {
		int sum = 0;
		final int rl = r.length;
		if (rl < 5) {
			return false;
		}
		for (int i = 0; i < rl; i++) {
			MolAtom atom = mol.getAtom(r[i]);
			if (atom.hasValenceError()) {
				return false;
			}
			int atno = atom.getAtno();
			if (atno == 1) {
				return false;
			}
			if (getSmallestRepeatingUnitSgroupForAtom(atom) != null) {
				return false;
			}
			int ndbs = doubleBondNumberInRing(i, r, mol, btab);
			if (ndbs == 1) {
				sum++;
			} else if (ndbs == 0) {
				// Only a carbanion donates a lone pair; a neutral sp3 carbon breaks the ring.
				if (atno == 6 && atom.getCharge() != -1) {
					return false;
				}
				sum += 2;
			} else {
				return false;
			}
		}
		int huckelNo = sum % 4;
		return huckelNo == 2;
	}

    public static int isDaylightAromatic(BitSet s, MoleculeGraph mol, BitSet ringBondSet, int[] edonation, String ms) {
    	return isDaylightAromatic(s, mol, ringBondSet, edonation, ms, false);
    }

    /**
     * tries to calculate aromaticity according to resonance structure of general
     * aromatization
     * 
     * @param s
     * @param mol
     * @param ringBondSet
     * @param edonation
     * @param ms
     * @param ambig5
     * @return DL_ALIPHATIC, DL_AROMATIC, DL_UNKNOWN or DL_AMBIGUOUS
     */
    private static final int isDaylightAromatic(BitSet s, MoleculeGraph mol, BitSet ringBondSet, int[] edonation,
            String ms, boolean ambig5) {
		if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) {
	        logger.finer("START new ring, size " + s.cardinality());
        }
        int sum = 0;
        int queryaromAtom = 0;
        int aromN = 0;
        int atom_SA = 0;
        boolean ambiguous_surely = false;
        boolean ambigInFiveM = false;
        boolean anybond = false;
        int atomCount = mol.getAtomCount();
        
        // No aromaticity if ring is in repeating unit or mixed.
        Sgroup smallestSgroup = null;
		boolean start = true;
        boolean sameSgroup = true;
        
		// The bound on atomCount stops at bits set beyond the molecule.
		for (int i = s.nextSetBit(0); (i < atomCount) && (i >= 0); i = s.nextSetBit(i + 1)) {
			if (start) {
				smallestSgroup = getSmallestRepeatingUnitSgroupForAtom(mol.getAtom(i));
				start = false;
			} else if (sameSgroup
					&& smallestSgroup != getSmallestRepeatingUnitSgroupForAtom(mol.getAtom(i))) {
				// The atom is not in the same repeating unit as the first one.
				sameSgroup = false;
			}
			
			int e = edonation[i];
			if (e == NOT_CALCULATED) {
				e = calculateElectronDonation(s, mol, ringBondSet, edonation, ms, ambig5, i);
				// Return early so aliphatic atoms are not stored in the cache here;
				// electronsAddednew stores its own value.
				if (e == DL_ALIPHATIC) {
					return DL_ALIPHATIC;
				}
			}
            if (e == DL_ALIPHATIC) {
				return DL_ALIPHATIC;
			} else if (e == DL_UNKNOWN) {
				ambiguous_surely = true;
			} else if (e == QUERYAROMATOM) {
                queryaromAtom++;
			} else if (e == AMBIGUOUS_N) {
				queryaromAtom++;
				sum++;
			} else if (e == AMBIGUOUS_N_WITH_AROMBOND) {
				sum++;
				aromN++;
			} else if (e == MARKUSH_AMBIGUOUS) {
				ambiguous_surely = true;
			} else if (e == ATOM_W_AROMBOND) {
				sum++;
			} else if (e == ATOM_W_S_A_BOND) {
				queryaromAtom++;
				atom_SA++;
			} else if (e == ATOM_W_D_A_BOND) {
				sum++;
                }
			else if (e == ATOM_W_S_D_BOND) {
				queryaromAtom++;
				ambiguous_surely = true;
			} else if (e == ATOM_W_ANYBOND) {
				anybond = true;
                queryaromAtom++;
			} else if (e == ATOM_ADDING_0_ELECTRON || e == AROMATOM_ADDING_0_ELECTRON) {
				// Adds no electron.
			} else if (e == AROMATOM_ADDING_2_ELECTRONS) {
				sum += 2;
			} else if (e == AMBIGUOUS_FIVEM_RA) {
				sum += 2;
				ambigInFiveM = true;
			} else {
				// Non-marker values are real electron counts (0, 1 or 2).
				sum += e;
			}
			if (!sameSgroup) {
				ambiguous_surely = true;
            }
        }
		if (ambiguous_surely) {
        	return DL_AMBIGUOUS;
		}
        int huckelNo = sum % 4;
        // Reduced mod 4 because each query atom can shift the count by up to 4 usefully.
        queryaromAtom = queryaromAtom % 4;
        
    	int specialCaseReturn = checkSpecialCases(s, edonation, sum, aromN, atom_SA, ambigInFiveM, anybond, atomCount, huckelNo);
        if (specialCaseReturn != 0) {
    		return specialCaseReturn;
    	}
        if (queryaromAtom > 0 && ((huckelNo + queryaromAtom) >= 2)) {
			return DL_AMBIGUOUS;
        } else {
			return DL_UNKNOWN;
        }
    }

	private static int calculateElectronDonation(BitSet s, MoleculeGraph mol, BitSet ringBondSet, int[] edonation, String ms, boolean ambig5, int i) {
		MolAtom a = mol.getAtom(i);
		if (a.hasValenceError()) {
			return DL_ALIPHATIC;
		}
		int e;
		int atno = a.getAtno();
		if (isDaylightAromaticAtom(atno)) {
			e = electronsAddednew(mol, i, ringBondSet, s, ms, ambig5);
			edonation[i] = e;
		} else if (aromElementsMarkushExt(a)) {
			if (ms != null) {
				a.putProperty(ms, MARKER);
			}
			e = MARKUSH_AMBIGUOUS;
		} else {
			return DL_ALIPHATIC;
		}
		return e;
	}

	/**
	 * 
	 * @param s
	 * @param edonation
	 * @param sum
	 * @param aromN
	 * @param atom_SA
	 * @param ambigInFiveM
	 * @param anybond
	 * @param atomCount
	 * @param huckelNo
	 * @return 0 if no special case.
	 */
	private static int checkSpecialCases(BitSet s, int[] edonation, int sum,
			int aromN, int atom_SA, boolean ambigInFiveM, boolean anybond,
			int atomCount, int huckelNo) {
		// If the ring size is on the edge of Huckel+2 then it is checked.
		// Ring size determines the possible size bias of the electrons
		// Plus also in case of one ambiguous n on the edge of values
		// temporary one more is electrons is allowed on each of the ambiguous n:
		int ringLength = s.cardinality();
		if (atom_SA == 0) {
			// Electron count may stray from ring size by 3 per eight atoms, e.g. a 10-ring allows
			// (10/8+1)*3 = 6.
			int allowed_electron_diff = ((ringLength / 8) + 1) * 3;
			if (huckelNo == 2) {
				// Settles ambiguous N with aromatic bonds to one electron once the ring is 4n+2.
				setAromN(s, edonation, 1);
				if (ambigInFiveM || anybond) {
					return DL_AMBIGUOUS;
				} else {
					return DL_AROMATIC;
				}
			} else if ((huckelNo + aromN) == 2
					&& (sum <= ringLength + allowed_electron_diff)
					&& (sum >= ringLength - allowed_electron_diff)) {
				// With one ambiguous N it is fixed as a two-electron donor, which raises sum to
				// the 4n+2 value.
				if (aromN == 1) {
					for (int i = s.nextSetBit(0); (i < atomCount) && (i >= 0);i = s.nextSetBit(i + 1)) {
						int e = edonation[i];
						if (e == AMBIGUOUS_N_WITH_AROMBOND) {
							edonation[i] = AROMATOM_ADDING_2_ELECTRONS;
							return DL_AROMATIC;
						}
					}
				}
				// If there was no solution at least this is it.
				return DL_AROMATIC;
			}
		}
		return 0;
	}
    
    static final void setAromN(BitSet s, int[] edonation, int type) {
        // sets the donation of the ambiguous n atoms with aromatic bonds
        for (int i = s.nextSetBit(0); (i < s.length()) && (i >= 0); i = s.nextSetBit(i + 1)) {
            int e = edonation[i];
			if (e == AMBIGUOUS_N_WITH_AROMBOND) {
				edonation[i] = type;
			}
        }
    }

    static final int electronsAddednew(MoleculeGraph mol, int idx,
            BitSet ringBondSet, BitSet s, String ms, boolean ambig5) {
        MolAtom atom = mol.getAtom(idx);
        if (atom.getBondCount() > 3) {
        	return DL_ALIPHATIC;
        }
        int e = 0;
        int charge = atom.getCharge();
        int atno = atom.getAtno();
        int[] idxes = { idx, -1 };
        int type = sp2new(idxes, s, mol, ringBondSet, ms);
        // idxes[1] is filled by sp2new with the exocyclic double bonded atom, or stays -1.
        int ext = idxes[1];
		if (type == ATOM_W_AROMBOND) {
			return ATOM_W_AROMBOND;
		}
		if (type == ATOM_W_ANYBOND) {
			return ATOM_W_ANYBOND;
		}
		if (type == ATOM_W_S_D_BOND) {
			return ATOM_W_S_D_BOND;
		}
		if (type == ATOM_W_S_A_BOND) {
			return ATOM_W_S_A_BOND;
		}
		if (type == ATOM_W_D_A_BOND) {
			return ATOM_W_D_A_BOND;
		}
		
		if (type == AROMATOM_ADDING_0_ELECTRON) {
			return AROMATOM_ADDING_0_ELECTRON;
		}
		if (type == AROMATOM_ADDING_2_ELECTRONS) {
			return AROMATOM_ADDING_2_ELECTRONS;
		}
		if (type == AMBIGUOUS_N) {
			return AMBIGUOUS_N;
		}
		if (type == AMBIGUOUS_N_WITH_AROMBOND) {
			return AMBIGUOUS_N_WITH_AROMBOND;
		}
		if (type == ATOM_ADDING_0_ELECTRON) {
			return ATOM_ADDING_0_ELECTRON;
		}
		if (type == ATOM_ADDING_2_ELECTRONS) {
			return ATOM_ADDING_2_ELECTRONS;
		}
		if (type == DL_ALIPHATIC) {
			return DL_ALIPHATIC;
		}
		if (type == MARKUSH_AMBIGUOUS) {
			return MARKUSH_AMBIGUOUS;
		}
		if (type == 1) {
			if ((atno == 16 || atno == 34)) {
				if (charge == 1 && atom.getValence() == 3) {
					return 1;
				}
				return DL_ALIPHATIC;
			} else if (atno == 7 || atno == 15) {
				if ((charge == 1 && atom.getValence() <= 5) || (charge == 0 && 
					(atom.getValence() <= 3 || (atom.getValence() == 5 && ext != -1 && mol.getAtom(ext).getAtno() == 8)))) { 
					return 1;
				} else if (atom.getBondCount() > 2) {
					// N or P with more than 2 bonds otherwise cannot be aromatic
					return DL_ALIPHATIC;
				}
			} else if (atno == 128) {
				int[] list = atom.getList();
				int l = list.length;
				for (int k = 0; k < l; k++) {
					if (MolAtom.isAromaticSMILESSubset(list[k])) {
						return 1;
					}
				}
				return DL_ALIPHATIC;
			} else {
				return 1;
			}
		} else {
			if (atom.getQueryAromaticity() == 1) {
				return QUERYAROMATOM;
			} else if (atno == 129) {
				return DL_UNKNOWN;
			}
			int plusze = electronsWithoutDoubleBond(atom, mol, ms, ambig5);
			if (plusze < 0) {
				return plusze;
			}
			e = plusze;
			if (e == 0) {
				// A single-bonded ring atom with no lone pair breaks the conjugation.
				return DL_ALIPHATIC;
			}
		}
		return e;
    }

    /**
     * Classifies a ring atom by its bonds for general aromatization.
     * 
     * @param idxes
     *          idxes[0] is the atom index, idxes[1] is set to the index of
     *          the exocyclic double bonded atom, if any
     * @param s
     *          the ring itself with atom indexes
     * @param m
     *          molecule
     * @param ringBondSet
     *          ring bond indexes
     * @param ms
     *          markush property key, or null
     * @return the electron donation of the atom or one of the internal markers
     */
    private static final int sp2new(int[] idxes, BitSet s, MoleculeGraph m,
            BitSet ringBondSet, String ms) {
        int idx = idxes[0];
        MolAtom a = m.getAtom(idx);
        // these atoms shouldn't be aromatic
        if (a.containsPropertyKey(DO_NOT_AROMATIZE)) {
            return DL_ALIPHATIC;
        }
        if (aromElementsMarkushExt(a)) {
            if (ms != null) {
				a.putProperty(ms, MARKER);
				return MARKUSH_AMBIGUOUS;
            } else {
            	return DL_ALIPHATIC;
            }
        }
        
        if (a.getBondCount() > 3) {
            return DL_ALIPHATIC;
        }
        if (a.isPseudo()) {
            String str = a.getAliasstr();
            if (str != null &&
            		(str.startsWith("M")
            		|| str.startsWith("X"))) {
                return DL_ALIPHATIC;
            }
        }
        int atno = a.getAtno();
        if (atno == 15 || atno == 7) {
            if (a.getValence() > 5) {
            	return DL_ALIPHATIC;
            }
        } else if (atno == 16 || atno == 34) {
            if (a.twicesumbonds(true, false) > 8) { // 8; 1 * 2 + 3 * 2
            	return DL_ALIPHATIC;
            }
        }
        
        int arombc = 0;
        int queryarombc = 0;
        int dbbc = 0;
        int edbbc = 0;
        int s_d_b = 0;
        int anyB = 0;

		int singleBondCount = 0;
		int singleOrAromBondCount = 0;

		int bc = a.getBondCount();
		for (int i = bc - 1; i >= 0; i--) {
			MolBond b = a.getBond(i);
			// In a SelectionMolecule only bonds inside the selection are counted.
			if (m.contains(b)) {
				int t = b.getType();
				if (b.getProperty(NONAROMATIC) != null
						 && isBondInRing(a, idx, s, b, m)) {
					return DL_ALIPHATIC;
				} else if (t == 1) {
					singleBondCount++;
				} else if (t == 4) {
					arombc++;
				} else if (t == 2) {
					dbbc++;
					MolAtom a2 = b.getOtherAtom(a);
					int otherIdx = m.indexOf(a2);
					if (otherIdx >= 0) {
						if (!(ringBondSet.get(m.indexOf(b)))) {
							edbbc++;
							idxes[1] = otherIdx;
						}
					}
				} else if (t == 3) {
					return DL_ALIPHATIC;
				} else if (t == ANYBOND) {
					if (ms != null) {
						a.putProperty(ms, MARKER);
					}
					anyB++;
				} else if (t == SINGLE_OR_AROMATIC) {
					if (ms != null) {
						a.putProperty(ms, MARKER);
					}
					queryarombc++;
				} else if (t == DOUBLE_OR_AROMATIC) {
					if (ms != null) {
						a.putProperty(ms, MARKER);
					}
					dbbc++;
					queryarombc++;
				} else if (t == SINGLE_OR_DOUBLE) {
					if (ms != null) {
						a.putProperty(ms, MARKER);
					}
                    s_d_b++;
				}
			}
		}

        if (a.getAtno() == 7) {
            if (arombc == 2) {
				if (anyB == 0 && s_d_b == 0) {
					if (queryarombc == 0 && ((a.getCharge() == 0 
							&& (a.getImplicitHcount() == 1 || singleBondCount == 1)) || a.getCharge() == -1)) {
						// Neutral N with one H or one single bond, or negative N
						return ATOM_ADDING_2_ELECTRONS;
					}
					// singleOrAromBondCount is never incremented, so this branch is not taken.
					if (singleOrAromBondCount == 1) {
						return ATOM_ADDING_2_ELECTRONS;
					}
					return 1;
				}
			} else if (arombc == 3) {
				int charge = a.getCharge();
				if (charge == 0) {
					return 2;
				}
				if (charge == 1) {
					return 1;
				}
				return DL_ALIPHATIC;
			} else if (dbbc == 0) {
				int rs = s.cardinality() % 2;
				if (queryarombc > 0 && rs == 1) {
					return ATOM_ADDING_2_ELECTRONS;
				}
				if (arombc > 0 && bc < 3) {
					return AMBIGUOUS_N_WITH_AROMBOND;
				}
				if (anyB > 0 && bc < 4) {
					return AMBIGUOUS_N;
				}
			} else if (dbbc == 1 && queryarombc > 0) {
				return AMBIGUOUS_N;
			}
		}
        
        // Atom with one double bond:
		if ((dbbc == 1)) {
			// The double bond lies in a ring, so the atom donates one electron to the pi system.
			if (edbbc != 1) {
				if (queryarombc > 0) {
					return ATOM_W_D_A_BOND;
				}
                return 1;
            }
            if (a.getRadical() != 0) {
            	return DL_ALIPHATIC;
            }
            int charge = a.getCharge();
            if (atno == 7 || atno == 15) {
                // except positive n and p
				if (charge != 1) {
					return DL_ALIPHATIC;
				}
                return 1;
            }
            if (charge == 0) {
				// The exocyclic double bonded atom.
                MolAtom ext = m.getAtom(idxes[1]);
                int extAtno = ext.getAtno();
                if (atno == 16) {
					if (charge == 0 && extAtno == 8) {
						return 2;
					}
					return DL_ALIPHATIC;
				}
                if (atno == 6) {
                	// MarkushAtom check.
					if (ms != null
							&& (aromElementsMarkushExt(ext)
									|| extAtno == 128)) {
                        ext.putProperty(ms, MARKER);
						return MARKUSH_AMBIGUOUS;
					}
					// Carbon needs to be double bonded to carbon for possible aromaticity
					if (extAtno == 6) {
						return 1;
					}
					return ATOM_ADDING_0_ELECTRON;
				}
				return DL_ALIPHATIC;
			}
        } else if (dbbc == 0) {
			if (arombc > 1) {
				int plusze = twoAromBondConnection(a, m, ringBondSet);
				if (plusze == 2) {
					return AROMATOM_ADDING_2_ELECTRONS;
				}
				if (plusze == ATOM_ADDING_0_ELECTRON) {
					return AROMATOM_ADDING_0_ELECTRON;
				}
				// plusze is never 2 here, so this always yields ATOM_W_AROMBOND.
				return plusze == 2 ? AROMATOM_ADDING_2_ELECTRONS : ATOM_W_AROMBOND;
			} else if (arombc > 0) {
				return ATOM_W_AROMBOND;
			} else if (s_d_b > 0) {
				return ATOM_W_S_D_BOND;
			} else if (queryarombc > 0) {
				return ATOM_W_S_A_BOND;
			} else if (anyB > 0) {
				return ATOM_W_ANYBOND;
			} else {
				return 0;
			}
		} else {
			// more than one double bond:
			if (dbbc > 1) {
                // At most one exocyclic double bond and at most one ring double bond besides it.
                if (edbbc > 1 || (dbbc > edbbc + 1)) {
                    return DL_ALIPHATIC;
                }
				return 1;
			}
		}
		return DL_UNKNOWN;
	}

	/**
	 * Checking if the atom and the given bond are both in a ring.
	 * 
	 * @param a
	 * @param m
	 * @param idx
	 *          atom index
	 * @param b
	 *          bond that may be in the same ring than the atom
	 * @param s
	 *          ring atom indexes
	 * @return true if bond and atom are both in the ring
	 */
	private static boolean isBondInRing(MolAtom a, int idx, BitSet s, MolBond b, MoleculeGraph m) {
		int i2 = m.indexOf(b.getOtherAtom(a));
		// Checks only that both bond ends are ring atoms, not that the bond lies along the ring.
		return s.get(idx) && s.get(i2);
	}

	/**
	 * Checking the atom electron donation if double bonded to an atom outside the ring.
	 * 
	 * @param atom
	 * @param ext
	 * @param ms
	 * @return the electron donation of the atom
	 */
	static final int exocyclicDoubleBondCheck(MolAtom atom, MolAtom ext, String ms) {
		int e = 0;
		int atno = atom.getAtno();
		int charge = atom.getCharge();
        if (atom.getRadical() != 0) {
			return DL_ALIPHATIC;
		}
		
		if (atno == 7 || atno == 15) {
            // Nitrogen With external double bond always adds one electron only
            // to the aromatic ring.
			if (charge != 1) {
				return DL_ALIPHATIC;
			}
			e++;
		} else {
			if (charge == 0) {
				int extAtno = ext.getAtno();
				if (atno == 16) {
					if (extAtno == 8) {
						return 2;
					}
					return DL_ALIPHATIC;
				}
				if (ms != null
						&& (aromElementsMarkushExt(ext)
								|| extAtno == 128)) {
					ext.putProperty(ms, MARKER);
					return MARKUSH_AMBIGUOUS;
				}
				if (ext.getAtno() == 6) {
					e++;
				}
			}
		}
		return e;
	}

	/**
	 * Electron donation of a ring atom without a double bond.
	 * 
	 * @param atom
	 *          the atom to be treated
	 * @param mol
	 *          molecule
	 * @param ms
	 *          markush property key, or null
	 * @param ambig5
	 *          ambiguous five membered ring handling
	 * @return the donated electrons, or a negative marker
	 */
	static final int electronsWithoutDoubleBond(MolAtom atom,
			MoleculeGraph mol, String ms, boolean ambig5) {
		int e = 0;
		int atno = atom.getAtno();
        if (ambig5) {
        	if (atno == 131 || atno == 132 || atno == 129
					|| ambig5AdditionalAtom(atom)) {
                return AMBIGUOUS_FIVEM_RA;
            }
        }
        int charge = atom.getCharge();
        int c = 1;
		int[] list = null;
		if (atno == 128) {
			list = atom.getList();
			c = list.length;
		}
		for (int k = 0; k < c; k++) {
			atno = list != null ? list[k] : atno;
			if (!ambig5 && (atno == 16 || atno == 34)) {
				if (getRealEdgeCount(atom, mol) > 2) {
					return DL_ALIPHATIC;
				}
			}
			// Negative or neutral atoms below valence 4 donate their lone pair count from
			// ELECTRONS.
			if ((charge <= 0) && (getRealValence(atom, mol) < 4) && atno < 139) {
				if (k == 0) {
                    e = ELECTRONS[atno];
                    if (ambig5 && e == 2) {
                        return AMBIGUOUS_FIVEM_RA;
					}
				} else if (ambig5) {
					if ((e = ELECTRONS[atno]) == 2) {
						return AMBIGUOUS_FIVEM_RA;
					}
				} else if (e != ELECTRONS[atno]) {
                	// can't be ambig5
					if (ms == null) {
						return DL_ALIPHATIC;
					}
					atom.putProperty(ms, MARKER);
					return MARKUSH_AMBIGUOUS;
				}
			}
			if (c == 1) {
				if (atno == 6) {
					if (charge == -1) {
						return 2;
					} else if (charge == 1) {
						return ATOM_ADDING_0_ELECTRON;
					} else {
						return DL_ALIPHATIC;
					}
				}
			}
		}
		return e;
	}

	/**
	 * Electron donation of a ring atom with more than one aromatic bond.
	 * 
	 * @param a
	 * @param mol
	 * @param ringBondSet
	 *          bond bits in the ring
	 * @return
	 */
	static final int twoAromBondConnection(MolAtom a, MoleculeGraph mol, BitSet ringBondSet) {
		int e = 1;
		int atno = a.getAtno();
		int charge = a.getCharge();
		if (!((atno == 16 || atno == 34)
				&& (getRealEdgeCount(a, mol) > 2))
				&& (charge <= 0) && (getRealValence(a, mol) < 4) && atno < 139) {
			e = ELECTRONS[atno];
		}
		int bc = a.getBondCount();
		// N or P not carrying exactly three neighbours including H donate one electron.
		if ((atno == 7 || atno == 15) && charge >= 0 && bc + a.getImplicitHcount() != 3) {
			e = 1;
		} else if (atno == 7 && (charge == -1) && (bc == 3)) {
			e = ATOM_ADDING_2_ELECTRONS;
		} else {
			if (atno == 6) {
				if (charge == -1) {
					if (a.getImplicitHcount() == 1 || (bc == 3)) {
						return 2;
					} else {
						return 1;
					}
				} else if (charge == 1) {
					if (a.getImplicitHcount() == 1 || bc == 3) {
						return ATOM_ADDING_0_ELECTRON;
					} else {
						return 1;
					}
				}
			}
			int[] dbb = new int[3];
			hasDoubleBond(dbb, a, mol, ringBondSet, null);
			int id = dbb[2];
			if (id == AMBIGUOUS_BOND) {
				return AMBIGUOUS_BOND;
			}
			MolAtom ext = id >= 0 ? mol.getAtom(id) : null;
			if (id >= 0) {
				e = exocyclicDoubleBondCheck(a, ext, null);
				// A known exocyclic partner that adds nothing is turned into the marker so it is
				// not mistaken for NOT_CALCULATED.
				e = e == 0 ? ATOM_ADDING_0_ELECTRON : e;
			}
		}
		return e;
	}

	/**
	 * Counts the double (or aromatic) ring bonds of a ring atom.
	 * 
	 * @param x
	 *          position of the atom in the ring
	 * @param ring
	 *          ring atom indexes
	 * @param mol
	 *          the molecule
	 * @param btab
	 * @return 0 if both ring bonds are single, 1 if one of them is double or
	 *         aromatic, NONAROMATIC_MARKER if a ring bond is marked
	 *         nonaromatic, otherwise 2
	 */
	static final int doubleBondNumberInRing(int x, int[] ring, MoleculeGraph mol, BondTable btab) {
		int size = ring.length;
		int h = ring[x];
		int p = ring[(x + size - 1) % size];
		int n = ring[(x + 1) % size];
		MolBond b = mol.getBond(btab.getBondIndex(h, n));
        if (b.getProperty(NONAROMATIC) != null) {
        	return NONAROMATIC_MARKER;
		}
		int typen = b.getType();
		b = mol.getBond(btab.getBondIndex(h, p));
        if (b.getProperty(NONAROMATIC) != null) {
        	return NONAROMATIC_MARKER;
		}
		int typep = b.getType();
		// Types 1, 2, 4 are single, double and aromatic.
		if ((typep == 1)
				&& (typen == 1)) {
			return 0;
		}
		if (((typen == 2) || (typen == 4))
				&& ((typep == 1) || (typep == 4))) {
			return 1;
		}
		else if (((typep == 2) || (typep == 4))
				&& ((typen == 1) || (typen == 4))) {
			return 1;
		}
		return 2;
	}

	/**
	 * Counts the double bonds of the atom.
	 * 
	 * @param ret
	 *          receives the double bond count (1 if there are only aromatic
	 *          bonds), the number of double bonds outside the ring bond set
	 *          and the index of the exocyclic double bonded atom, or
	 *          AMBIGUOUS_BOND
	 * @param a
	 *          the atom
	 * @param m
	 *          the molecule
	 * @param ringBondSet
	 *          ring bond indexes
	 * @param ms
	 *          markush property key, or null
	 * @return ret[0]
	 */
	static final int hasDoubleBond(final int[] ret, final MolAtom a, final MoleculeGraph m,
			BitSet ringBondSet, String ms) {
		int dbbc = 0;
		int e = 0;
		int el = -1;
		boolean arombond = false;
        int edgeCount = a.getBondCount();
		for (int i = 0; i < edgeCount; i++) {
			MolBond b = a.getBond(i);
			if (m.contains(b)) {
				int t = b.getType();
				if (t == 2) {
					dbbc++;
					int bidx = m.indexOf(b);
					if (!ringBondSet.get(bidx)) {
						e++;
						el = m.indexOf(a.getLigand(i));
					}
				} else {
					if (t == 4 || (ms == null && t == DOUBLE_OR_AROMATIC)) {
						arombond = true;
					}
                    else {
                        if (ms != null && t == DOUBLE_OR_AROMATIC) {
                            ret[0] = 1;
                            ret[1] = 0;
                            ret[2] = AMBIGUOUS_BOND;
                            a.putProperty(ms, MARKER);
                            a.getLigand(i).putProperty(ms, MARKER);
                            return 1;
                        }
                    }
				}
			}
		}
		// An atom with only aromatic bonds counts as having one double bond.
		ret[0] = ((dbbc == 0) && arombond) ? 1 : dbbc;
		ret[1] = e;
		ret[2] = el;
		return ret[0];
	}

	/**
	 * returns the number of double and double or aromatic bonds of the atom
	 * for cxn type aromatization
	 * 
	 * @param a
	 *          the atom
	 * @param m
	 *          the molecule
	 * @return
	 */
	static final int doubleBond(final MolAtom a, final MoleculeGraph m) {
		int s = 0;
		int edgeCount = a.getBondCount();
		for (int i = 0; i < edgeCount; i++) {
			MolBond b = a.getBond(i);
			if (m.contains(b)) {
				int t = b.getType();
				if ((t == 2) || (t == DOUBLE_OR_AROMATIC)) {
					s++;
				}
			}
		}
		return s;
	}

	static final boolean isAzuleneRing(int[] ring, MoleculeGraph mol, BondTable btab) {
		int size = ring.length;
		if (size != 5) {
			return false;
		}

		int x = 0;
		for (int i = 0; i < size; ++i) {
			int h = ring[i];
			int n = ring[(i + 1) % size];
			MolBond b = mol.getBond(btab.getBondIndex(h, n));
			if (b.getType() == 1) {
				x++;
			} else if (b.getType() == 4) {
			} else {
				return false;
			}
		}
		// A five-ring with one single and four aromatic bonds, as in the five-ring of azulene.
		return x == 1;
	}

	static final boolean hasOnlyAromBonds(int[] ring, MoleculeGraph mol, BondTable btab) {
		int size = ring.length;
		for (int i = 0; i < size; ++i) {
			int h = ring[i];
			int n = ring[(i + 1) % size];
			MolBond b = mol.getBond(btab.getBondIndex(h, n));
			if (b.getType() != 4) {
				return false;
			}
		}
		return true;
	}

	static final int getRealEdgeCount(MolAtom a, MoleculeGraph m) {
		if (m instanceof SelectionMolecule) {
			int n = 0;
			int edgeCount = a.getBondCount();
			for (int i = 0; i < edgeCount; i++) {
				MolBond e = a.getBond(i);
				if (m.contains(e)) {
					n++;
				}
			}
			return n;
		}
		return a.getBondCount();
	}

	static final int getRealValence(MolAtom a, MoleculeGraph m) {
		if (m instanceof SelectionMolecule) {
			int n = 0;
			int edgeCount = a.getBondCount();
			for (int i = 0; i < edgeCount; i++) {
				MolBond b = a.getBond(i);
				if (m.contains(b)) {
					int t = b.getType();
					// Bond orders are doubled so an aromatic bond counts 1.5: 3/2 after the
					// division.
					n += (t < 3 ? 2 * t :
							(t == 4 ? 3 : 0));
				}
			}
			return n / 2;
		}
		return a.getValence();
	}

	static final void setAromRing(MoleculeGraph m, int[] r, BondTable btab) {
		int rl = r.length;
		for (int i = 0; i < rl; i++) {
			int h = r[i];
            int n = i == r.length - 1 ? r[0] : r[i + 1];
			int bIdx = btab.getBondIndex(h, n);
			setToAromatic(m.getBond(bIdx), false);
		}
	}
	
    private static final void setToQueryAromatic(MolBond bond) {
        int bondflag = bond.getFlags();
        int bt = (bondflag & 0xf);
        if ((bt == AROMBOND || bt == SINGLE_OR_AROMATIC || bt == DOUBLE_OR_AROMATIC)) {
        	// In case the start bond was aromatic or query aromatic.
        	return;
        }
		bondflag = bondflag & ~0xf;
		switch (bt) {
		case 1 :
			bt = SINGLE_OR_AROMATIC;
			break;
		case 2 :
			bt = DOUBLE_OR_AROMATIC;
			break;
		default :
			break;
		}
		bond.setFlags(bondflag | (bt));
	}

    private static final void setToAromatic(MolBond bond, boolean ambig5) {
        int bondflag = bond.getFlags();
        int bt = (bondflag & 0xf);
        if (!ambig5 && (bt == AROMBOND || bt == SINGLE_OR_AROMATIC || bt == DOUBLE_OR_AROMATIC)) {
        	// In case the start bond was aromatic or query aromatic.
            return;
		}
		setToAromatic(bond);
	}

	private static final void setToAromatic(MolBond bond) {
		int bondflag = bond.getFlags();
        if ((bondflag & 0xf) == AROMBOND) {
        	// In case the start bond was aromatic.
			return;
		}
		// Clears the bond type bits and further flag bits 0x1c0 together before setting aromatic.
		bondflag = bondflag & ~0x1cf;
		bond.setFlags(bondflag | (AROMBOND));
	}

	static final void setAromRing(int[] aromVal, MoleculeGraph m, int[][] rIdxes,
			BondTable btab, boolean setbonds, boolean calcRingAtomIdxes, BitSet aromBondSet,
			boolean setQueryAromaticBonds) {
		int l = rIdxes.length;
		for (int j = 0; j < l; j++) {
			int arom = aromVal[j];
			if (arom == DL_AROMATIC || arom == DL_AMBIGUOUS) {
				int[] r = rIdxes[j];
				int rl = r.length;
                if (logger.isLoggable(Level.FINER) && DEBUG_DAYLIGHT) {
                    logger.finer("GENERAL aromatic " + toString(r));
                }
                for (int i = 0; i < rl; i++) {
					int h = r[i];
                    int n = i == r.length - 1 ? r[0] : r[i + 1];
                    int bIdx = btab.getBondIndex(h, n);
					if (calcRingAtomIdxes) {
						aromBondSet.set(bIdx);
					}
					if (setbonds) {
						if (arom == DL_AROMATIC) {
							setToAromatic(m.getBond(bIdx));
						} else if (arom == DL_AMBIGUOUS) {
                            if (setQueryAromaticBonds) {
                                setToQueryAromatic(m.getBond(bIdx));
                            }
						}
						m.getAtom(h);
					}
				}
			}
		}
	}

	static final void setAromAtoms(MoleculeGraph m, int[] r) {
		int rl = r.length;
		for (int i = 0; i < rl; i++) {
			MolAtom a = m.getAtom(r[i]);
			a.setQueryAromaticity(0);
		}
	}

	/**
	 * sp2 in a ring atom.
	 * 
	 * @param a
	 * @return true if this atom can be sp2
	 */
	static final boolean sp2(MolAtom a) {
		if (getSmallestRepeatingUnitSgroupForAtom(a) != null) {
			return false;
		}
		if (a.getBondCount() > 3) {
			return false;
		}
		if (a.containsPropertyKey(DO_NOT_AROMATIZE)) {
			return false;
		}
		int atno = a.getAtno();
		if (atno == 15 || atno == 7) {
			return a.getValence() < 6;
		}
		if (atno == 16 || atno == 34) {
			return a.twicesumbonds(true, false) < 8; // 8; 1 * 2 + 3 * 2
		}
		if (atno == 6) {
			return a.getBondCount() + a.getImplicitHcount() < 4;
		}
		if (a.isPseudo()) {
			String str = a.getAliasstr();
			if (str != null
					&& (str.startsWith("M")
							|| str.startsWith("X"))) {
				return false;
			}
		}
		return true;
	}
	
	private static Sgroup getSmallestRepeatingUnitSgroupForAtom(MolAtom a) {
		MoleculeGraph g = a.getParent();
		Sgroup sg = null;
		if (g instanceof Molecule) {
			Molecule m = (Molecule) g;
			sg = m.findSmallestSgroupContaining(a);
			if (!(sg instanceof RepeatingUnitSgroup)) {
				sg = null;
			}
		}
		return sg;
	}

	/**
	 * returns if this atomic number is in the aromatic SMILES subset or is one
	 * of the handled query atom numbers
	 * 
	 * @param atno
	 * @return
	 */
	static final boolean isDaylightAromaticAtom(int atno) {
		return (MolAtom.isAromaticSMILESSubset(atno)
				|| atno == 128 || atno == 129
				|| atno == 132 || atno == 136);
	}

	static boolean ambig5AdditionalAtom(MolAtom a) {
		if (a.isPseudo()) {
			String s = a.getAliasstr();
			if ("AH".equals(s) || "QH".equals(s)) {
				return true;
			}
		}
		return false;
	}
	
    /** removes coordinative bonds from a clone of the given molecule and returns it */
    static final MoleculeGraph removeCoordinativeBonds(MoleculeGraph m) {
        MoleculeGraph mol = m.clone();
        for (int i = mol.getBondCount() - 1; i >= 0; i--) {
            MolBond b = mol.getBond(i);
            if (b.isCoordinate()) {
                mol.removeBond(b);
            }
        }
        return mol;
    }

    static final void resetToOriginal(int[] bondData, MoleculeGraph mol) {
        int bl = bondData.length;
		for (int i = 0; i < bl; i++) {
			MolBond b = mol.getBond(i);
			// Restores only the low four type bits of each bond.
			b.setFlags((bondData[i]), 15);
		}
	}

	static final boolean isEmpty(BitSet s) {
		return (s == null || s.isEmpty());
	}

    final static void separateAromNonaromRings(int[][] rings, ArrayList<int[]> aromRing, 
            ArrayList<int[]> nonAromRing, BitSet s, BondTable btab) {
        if (logger.isLoggable(Level.FINE) && DEBUG_RINGDET) {
            logger.fine("separateAromNonaromRings");
        }
		for (int[] ring : rings) {
			boolean aromatic = true;
			int rl = ring.length;
			for (int j = 0; j < rl; j++) {
				int bidx = btab.getBondIndex(ring[j], ring[(j + 1) % rl]);
				if (!(s.get(bidx))) {
					aromatic = false;
					break;
				}
			}
            if (logger.isLoggable(Level.FINER) && DEBUG_RINGDET) {
                logger.finer("ring " + toString(ring) + " aromatic " + aromatic);
            }
            if (aromatic) {
                aromRing.add(ring);
            } else {
                nonAromRing.add(ring);
            }
        }
    }

    /* sets the sssr rings of the generator to AROMATIC */
    static final void setSSSRtoAromatic(BitSet s, int[] aromVal, int[] conv) {
		for (int i = s.nextSetBit(0); i >= 0; i = s.nextSetBit(i + 1)) {
            aromVal[conv[i]] = DL_AROMATIC;
		}
	}

	static final boolean aromElementsMarkushExt(final MolAtom a) {
		if (a.isLinkNode()) {
			return true;
		}
		int atno = a.getAtno();
		return atno == 134;
	}

    /**
     * copies the aromatic bond types to the molecule with coordinate bonds
     * 
     * @param from
     * @param to
     */
	static final void transferInfo(MoleculeGraph from, MoleculeGraph to) {
		MolBond b, b2;
		int n = 0;
		for (int i = 0; i < to.getBondCount(); i++) {
			b = to.getBond(i);
			if (b.isCoordinate()) {
				continue;
			}
			// Bond order in from equals that of to with coordinate bonds skipped, since the clone
			// only lost those bonds.
			b2 = from.getBond(n);
			int t = b2.getType();
			if (t == AROMBOND) {
				int flags = b.getFlags();
				flags = (flags & ~0xf) | (t & 0xf);
				flags = flags & ~0x1c0;
				b.setFlags(flags);
			}
			n++;
		}
	}
	
	/**
	 * in case of query bond changes them to aromatic
	 * @param r
	 * @param m
	 * @param btab
	 * @return
	 */
	static final boolean replaceBonds(int[] r, MoleculeGraph m, BondTable btab) {
		int rl = r.length;
		boolean queryMolecule = false;
		for (int i = 0; i < rl; i++) {
			int idx = r[i];
			MolBond bond = m.getBond(btab.getBondIndex(idx, r[(i + 1) % rl]));
			int t = bond.getType();
			if ((t == ANYBOND) || (t == DOUBLE_OR_AROMATIC)) {
				bond.setFlags(AROMBOND, 15);
				queryMolecule = true;
			} else if (t == SINGLE_OR_AROMATIC) {
				MolAtom a = m.getAtom(idx);
				int atno = a.getAtno();
				boolean addH = false;
				if ((atno == 7 || atno == 15)
						&& a.getBondCount() == 2
						&& a.getImplicitHcount() == 0) {
					addH = true;
				}
				bond.setFlags(AROMBOND, 15);
				if (addH) {
					// A two-bonded N or P without H gets one implicit H so it can act as
					// pyrrole-like donor.
					a.setImplicitHcount(1);
				}
				queryMolecule = true;
			}
		}
		return queryMolecule;
	}

    final static void setQueryAromaticBonds(MoleculeGraph m, ArrayList<int[]> rings, int[] t) {
        BondTable btab = m.getBondTable();
        for (int[] ring : rings) {
            setQueryAromaticBonds(m, ring, t, btab);
        }
    }

    final static void setQueryAromaticBonds(final MoleculeGraph m, final int[] r, 
            int[] t, final BondTable btab) {
        boolean changeBonds = false;
        int rl = r.length;
        for (int j = 0; j < rl; j++) {
            int idx_next = (j + 1) % rl;
            int bidx = btab.getBondIndex(r[j], r[idx_next]);
            int t_orig = t[bidx];
            int t_act = m.getBond(bidx).getType();
            if ((t_orig == ANYBOND || t_orig == SINGLE_OR_AROMATIC 
                    || t_orig == DOUBLE_OR_AROMATIC) && t_act != t_orig) {
                changeBonds = true;
            }
        }
        if (changeBonds) {
            boolean[] modifiedAtoms = new boolean[m.getAtomCount()];
            for (int j = 0; j < rl; j++) {
                int idx_next = (j + 1) % rl;
                int bidx = btab.getBondIndex(r[j], r[idx_next]);
                MolBond b = m.getBond(bidx);
                // The original type decides the query bond put back; plain single and double
                // become single-or-aromatic and double-or-aromatic.
                switch (t[bidx]) {
                case ANYBOND:
                    b.setFlags(ANYBOND, 15);
                    modifiedAtoms[r[j]] = true;
                    modifiedAtoms[r[idx_next]] = true;
                    break;
                case 1:
                    b.setFlags(SINGLE_OR_AROMATIC, 15);
                    modifiedAtoms[r[j]] = true;
                    modifiedAtoms[r[idx_next]] = true;
                    break;
                case 2:
                    b.setFlags(DOUBLE_OR_AROMATIC, 15);
                    modifiedAtoms[r[j]] = true;
                    modifiedAtoms[r[idx_next]] = true;
                    break;
                case SINGLE_OR_AROMATIC:
                    b.setFlags(SINGLE_OR_AROMATIC, 15);
                    modifiedAtoms[r[j]] = true;
                    modifiedAtoms[r[idx_next]] = true;
                    break;
                case DOUBLE_OR_AROMATIC:
                    b.setFlags(DOUBLE_OR_AROMATIC, 15);
                    modifiedAtoms[r[j]] = true;
                    modifiedAtoms[r[idx_next]] = true;
                    break;
                default:
                    break;
                }
            }
            //calculate valence if atoms have been changed
            for (int i = 0; i < modifiedAtoms.length; i++) {
                if (modifiedAtoms[i]) {
                    MolAtom a = m.getAtom(i);
                    a.valenceCheck();
                }
            }
        }
    }
    
    /**
     * Resets the changed query bonds.
     * @param m
     * @param r
     * @param t
     * @param btab
     */
    final static void resetChangedBonds(MoleculeGraph m, int[] r, int[] t, BondTable btab) {
        boolean changeBonds = false;
        int rl = r.length;
        for (int j = 0; j < rl; j++) {
            int idx_next = (j + 1) % rl;
            int bidx = btab.getBondIndex(r[j], r[idx_next]);
            int t_orig = t[bidx];
            int t_act = m.getBond(bidx).getType();
            if (((t_orig == ANYBOND) 
                    || (t_orig ==SINGLE_OR_AROMATIC) || (t_orig == DOUBLE_OR_AROMATIC))
                    && t_act != t_orig) {
                changeBonds = true;
            }
        }
        if (changeBonds) {
            for (int j = 0; j < rl; j++) {
                int idx_next = (j + 1) % rl;
                int bidx = btab.getBondIndex(r[j], r[idx_next]);
                MolBond b = m.getBond(bidx);
                int type = t[bidx];
                boolean isQueryBond = (type == ANYBOND || type == SINGLE_OR_AROMATIC 
                        || type == DOUBLE_OR_AROMATIC);
                // Only bonds that were query bonds at the start are restored.
                if (isQueryBond) {
                    b.setFlags(type, 15);
                }
            }
        }
    }

    static String toString(int[] r) {
        StringBuilder s = new StringBuilder();
        for (int elem : r) {
            s.append(elem).append(" ");
        }
        return s.toString();
    }

    private static void logEDonation(int i, int e) {
        logger.finest(" atom " + i
                + " "
                + 
                       (e == DL_ALIPHATIC ? "DL_ALIPHATIC" : 
                        (e == DL_UNKNOWN) ? "DL+UNKNOWN" : 
                        (e == QUERYAROMATOM) ? "QUERYAROMATOM" :
                        (e == MARKUSH_AMBIGUOUS) ? "AMBIGUOUS_ATOM" :
                        (e == AMBIGUOUS_BOND) ? "AMBIGUOUS_BOND" :
                        (e == ATOM_ADDING_0_ELECTRON) ? "ATOM_ADDING_0_ELECTRONS" :
                        ((e == AROMATOM_ADDING_0_ELECTRON) ? "AROMATOM_ADDING_0_ELECTRONS" : 
                        ((e == AROMATOM_ADDING_2_ELECTRONS) ? "AROMATOM_ADDING_2_ELECTRONS" : 
                        (   ("electrons " + e))))));
    }
}
