/*
 * Runs Hückel calculations over the delocalized islands of the molecule held by this object, using
 * a Charge object to find each island's atoms and the inherited HMO solver to get pi energies,
 * charge densities and orbitals. Each public calc method first builds a fresh Charge through
 * initHMO. It then walks the atoms, starting an island at each delocalizable atom that is not yet
 * marked used and not excluded by isForbidden, and marks that island's atoms as used. Localization
 * energies subtract the pi energy of the island with one atom removed from sAtoms on a rebuilt
 * structure, and the per-atom results are then ranked into order arrays. The mol, chg, sAtoms and
 * maxDelocLength state is shared by these steps, so each truncated run puts it back before the
 * next atom.
 */
package beldetia.calculations;

import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**************************************************************************************
  <H2>Extended HMO calculation</H2>
  Calculates HMO based properties of a molecule: total pi energy, electrophilic and nucleophilic
  localization energies of the atoms with their reactivity order, and pi and total charge densities.
  The calculation is carried out separately for each delocalized island of the molecule.
 *************************************************************************************/

public class HuckelAnalysis extends HMO
{

	/**
	 * Replaced by a new counter on every isUnSaturatedAtom call.
	 */
	LonePairCounter LPc;
	private double[] eigVal = null;
	private double[][] eigVec = null;
	private double[] piChargeDens = null; // pi electron charge density
	private double[] totalChargeDens = null; // total electron charge density
	private double[] efilLocEnergy = null; //electrophilic localization energies of atoms
	private double[] nfilLocEnergy = null; //nucleophilic localization energies of atoms
	/**
	 * Rank of each atom in the electrophilic order, as its zero-based position in Order, or
	 * UNKNOWN when its energy is NaN.
	 */
	private int[] eOrder = null;
	private int[] nOrder = null;
	/**
	 * Scratch permutation of atom indices, shared and rebuilt by both order builders.
	 */
	private int[] Order = null;

	private double[][] bondOrder = null;
	/**
	 * One-based row of each atom in the last island's eigenvector matrix; 0 marks an atom outside
	 * the island.
	 */
	private int[] mapping = null;
	/**
	 * Free valence per atom, accumulated by setBondOrder.
	 */
	private double[] fv = null;
	private boolean[] araCh = null; // marks atoms having an aromatic bond
	private Charge chg;
	/**
	 * Orbitals with an index below this value are summed as occupied in setBondOrder.
	 */
	private int homo = 0;
	private double piE = Double.NaN;
	int MOLATOMS;
	/**
	 * -1 serves as the "no rank" value, as the placeholder for an excluded slot in sAtoms, and as
	 * the charge step passed for nucleophilic rebuilds.
	 */
	private final int UNKNOWN = -1;
	private boolean onlyArACH = false;
	boolean aromaticFlag = false;
	boolean resultFlag;
	boolean hValenceError;
	/**
	 * Atom count of the island found by the last calcPiEnergy call; island atoms are
	 * chg.sAtoms[0..sphSize-1].
	 */
	int sphSize;
	/**
	 * Snapshot taken before a rebuild and written back to mol once the truncated calculation is
	 * done.
	 */
	Molecule molCopy;
	boolean standardCalc = true;
	/**
	 * Starts as false because standardCalc starts as true; only setStandardHMOCalc changes the
	 * pair.
	 */
	boolean allowHyperconj = !standardCalc;

	/**
	 * Sets no molecule, so setMolecule must run before any calc method, since init and the calc
	 * loops read mol.
	 */
	public HuckelAnalysis() {

	}

	/**
	 * Chooses the calculation mode only; a molecule still has to be set.
	 */
	public HuckelAnalysis(boolean hmo) {
		setStandardHMOCalc(hmo);
	}

	public HuckelAnalysis(final Molecule m) {
		mol = m.cloneMoleculeWithDocument();
		hValenceError = false;
		init();
	}

	@Override
	public void setMolecule(final Molecule m) {
		mol = m.cloneMoleculeWithDocument();
		hValenceError = false;
		init();
	}

	/**
	 * Standard mode turns hyperconjugation off; the extended mode turns it on and also lets
	 * isForbidden admit four-connected carbons.
	 */
	public void setStandardHMOCalc(final boolean stdHMO) {
		standardCalc = stdHMO;
		if (standardCalc) {
			allowHyperconjugation(false);
		} else {
			allowHyperconjugation(true);
		}
	}

	protected void allowHyperconjugation(final boolean hypConj) {
		allowHyperconj = hypConj;
	}

	/**
	 * Determines if a correct result is available in the last calculation. If this flag is false, the previous result may be incorrect,
	 * see resultFlag field.
	 *
	 * @return true when a correct result is available
	 */

	public boolean isResultAvailable() {
		return resultFlag;
	}

	/**
	 * Sets resultFlag according to r. If no critical error occurred, then resultFlag is set to r. r is false, when calculation did not proceed
	 * correctly.
	 */

	private void setResultFlag(final boolean r) {
		// A critical error reported by chg forces false whatever r is.
		resultFlag = hasCriticalError() ? false : r;
	}

	public boolean getCriticalErrorFlag() {
		return hasCriticalError();
	}

	/**
	 * Every call discards the previous Charge, so island data from an earlier calculation is not
	 * reused; the mode is passed to the solver afterwards.
	 */
	private void initHMO() {
		chg = new Charge();

		chg.setMolecule(mol);
		chg.allowHMOHypConj(allowHyperconj);
		chg.initHMOCalc();

		setStdHMOCalc(standardCalc);
	}

	private boolean hasCriticalError() {
		// With no Charge built yet, no critical error is reported.
		return chg == null ? false : chg.getCriticalErrorFlag();
	}

	/**
	 * Clears all earlier results so getters return null, or NaN for the pi energy, until the
	 * matching calc method runs again.
	 */
	private void init() {
		MOLATOMS = mol.getAtomCount();
		araCh = new boolean[MOLATOMS];
		eigVal = null;
		eigVec = null;
		piChargeDens = null;
		totalChargeDens = null;
		efilLocEnergy = null;
		nfilLocEnergy = null;
		eOrder = null;
		nOrder = null;
		Order = null;
		bondOrder = null;
		piE = Double.NaN;
		aromaticFlag = false;
		setCHArA(mol);
	}

	/**
	 * The pairwise pass below moves atom j ahead of atom i whenever j's energy is lower or equal,
	 * so lower localization energies tend to get the smaller positions.
	 */
	private void setElectrophilicOrder() {
		if (hasCriticalError())
			return;
		for (int i = 0; i < MOLATOMS; i++) {
			Order[i] = i;
		}

		for (int i = 0; i < MOLATOMS; i++) {
			for (int j = i + 1; j < MOLATOMS; j++) {
				// With this flag, atoms with an aromatic bond are moved ahead of those without,
				// and only aromatic atoms are compared by energy.
				if (onlyArACH) {
					if (!araCh[i] && araCh[j]) {
						changeOrder(i, j, Order);
					}
					if (araCh[i] && !araCh[j]) {
						changeOrder(j, i, Order);
					}
					if (araCh[i] && araCh[j]) {
						if (efilLocEnergy[j] <= efilLocEnergy[i]) {
							changeOrder(i, j, Order);
						}
					}
				} else {
					if (efilLocEnergy[j] <= efilLocEnergy[i]) {
						changeOrder(i, j, Order);
					} else {

						// A comparison with NaN is false, so this branch moves the atom with a
						// number ahead of the NaN one.
						if (Double.isNaN(efilLocEnergy[i]) && !Double.isNaN(efilLocEnergy[j])) {
							changeOrder(i, j, Order);
						} else if (!Double.isNaN(efilLocEnergy[i]) && Double.isNaN(efilLocEnergy[j])) {
							changeOrder(j, i, Order);
						}
					}

				}
			}
		}
		// Each atom's rank is its position in Order; atoms with NaN energy get UNKNOWN, and in the
		// aromatic-only branch so do atoms without an aromatic bond.
		if (onlyArACH) {
			for (int i = 0; i < MOLATOMS; i++) {
				final int ind = Order[i];
				if (!Double.isNaN(efilLocEnergy[ind])) {
					if (araCh[ind]) {
						eOrder[ind] = i;
					} else {
						eOrder[ind] = UNKNOWN;
					}
				} else {
					eOrder[ind] = UNKNOWN;
				}
			}
		} else {
			for (int i = 0; i < MOLATOMS; i++) {
				final int ind = Order[i];
				if (!Double.isNaN(efilLocEnergy[ind])) {
					eOrder[ind] = i;
				} else {
					eOrder[ind] = UNKNOWN;
				}
			}
		}
	}

	/**
	 * Also raises aromaticFlag when any atom has an aromatic bond.
	 */
	private void setCHArA(final Molecule m) {
		for (int atom = 0; atom < MOLATOMS; atom++) {
			araCh[atom] = false;
			if (m.getAtom(atom).hasAromaticBond()) {
				araCh[atom] = true;
				aromaticFlag = true;
			}
		}
	}

	/**
	 * Moves index2 directly in front of index1 when it comes after it, shifting the atoms between
	 * them right; e.g. [0,1,2,3] with (0,2) gives [2,0,1,3]. When index2 already comes before
	 * index1, nothing changes.
	 */
	private void changeOrder(final int index1, final int index2, final int[] ordered) {
		int i, ind1, ind2;
		int a;
		// Both indices must be present in ordered, since these scans have no upper bound.
		for (ind1 = 0; ordered[ind1] != index1; ind1++) {
			;
		}
		for (ind2 = 0; ordered[ind2] != index2; ind2++) {
			;
		}
		if ((ind2 - ind1) > 1) {
			a = ordered[ind2];
			for (i = 0; (ind2 - i) > ind1; i++) {
				ordered[ind2 - i] = ordered[(ind2 - i) - 1];
			}
			ordered[ind1] = a;
		} else if (ind2 > ind1) {
			a = ordered[ind1];
			ordered[ind1] = ordered[ind2];
			ordered[ind2] = a;
		}
	}

	/**
	 * Calculates the electrophilic localization energies of the atoms: for each atom of a delocalized island the difference between
	 * the pi energy of the island and the pi energy of the island without that atom. Atoms without a result get NaN. The atoms are
	 * then ordered by these energies.
	 */

	public void calcAtomicElectrophility() {
		// These arrays are allocated before initHMO, so a critical error leaves them zero-filled
		// and leaves resultFlag as it was.
		efilLocEnergy = new double[MOLATOMS];
		Order = new int[MOLATOMS];
		eOrder = new int[MOLATOMS];
		int[] usedAtoms = new int[MOLATOMS];
		double[] locEnergy = new double[MOLATOMS];
		double pienergy = UNKNOWN;
		setRequiredParameterType(1);
		setENuCalc(true);

		initHMO();
		if (hasCriticalError())
			return;

		for (int i = 0; i < MOLATOMS; i++) {
			// Atoms already covered by an earlier island are skipped, so each island is solved
			// from its first atom only.
			if (chg.delocAble[i] == 1 && usedAtoms[i] == 0 && (!isForbidden(i))) {
				pienergy = calcPiEnergy(i);
				// A single-atom island has nothing to remove, so its localization energy is the
				// island pi energy itself.
				if (sphSize == 1) {
					final int a = chg.sAtoms[0];
					usedAtoms[a] = 1;
					locEnergy[a] = pienergy;
				} else {
					// The island size is set before the truncated runs and reset after them.
					setIslandECount(sphSize);
					for (int j = 0; j < sphSize; j++) {
						final int a = chg.sAtoms[j];
						usedAtoms[a] = 1;
					}

					for (int j = 0; j < sphSize; j++) {
						final int a = chg.sAtoms[j];
						// E.g. an island pi energy of 10.0 and 7.5 without atom a gives 2.5; the
						// +1 charge step selects the cationic rebuild.
						locEnergy[a] = pienergy - calcTruncPiEnergy(a, +1);
					}
					reSetIslandEACount();
				}
			}
		}
		if (piEnergy == UNKNOWN) {
			setResultFlag(false);
		} else {
			setResultFlag(true);
		}
		// Converts exact zeros, including atoms never visited, to NaN before ranking.
		setELocEnergy(locEnergy);
		setElectrophilicOrder();
		setENuCalc(false);
	}

	private boolean isForbidden(final int ai) {
		// Only standard mode excludes a carbon whose bonds plus implicit hydrogens total four, so
		// such atoms never start an island here.
		if (standardCalc) {
			final MolAtom a = mol.getAtom(ai);
			if (a.getAtno() == 6) {
				final int y = a.getBondCount() + a.getImplicitHcount();
				if (y == 4) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the pi energy of the current island with exclAtom left out, then restores sAtoms,
	 * maxDelocLength, mol and the electron correction so the next atom sees the full island.
	 */
	private double calcTruncPiEnergy(final int exclAtom, final int chag) {
		int si;
		if (hasCriticalError()) {
			return Double.NaN;
		}
		getRebuildMol(exclAtom, chag);
		si = getSphereAtomIndex(exclAtom);
		// Blanking the slot and shortening maxDelocLength removes the atom from the island the
		// solver receives.
		chg.sAtoms[si] = UNKNOWN;
		chg.maxDelocLength--;
		setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.getPolarGroups().carboxy);
		if (standardCalc) {
			setTakeResonance(false);
		} else {
			setTakeResonance(false);
		}
		calcHMO(mol);
		double pie = getPiEnergy();
		chg.sAtoms[si] = exclAtom;
		chg.maxDelocLength++;
		// Discards the rebuilt structure by returning to the snapshot taken in getRebuildMol.
		mol = molCopy;
		setElectronCorrection(0);
		return pie;
	}

	/**
	 * Finds the island containing ai, solves it, and in the extended mode may replace mol with a
	 * generated resonance structure before solving the island again.
	 */
	private double calcPiEnergy(final int ai) {
		if (hasCriticalError()) {
			return Double.NaN;
		}
		if (!standardCalc) {
			setTakeResonance(true);
			setAllowedResParameters(true);
		} else {
			setTakeResonance(false);
			setAllowedResParameters(false);
		}
		chg.calcHMODelocIsland(ai);
		sphSize = chg.maxDelocLength;
		setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.getPolarGroups().carboxy);
		calcHMO(mol);

		// recalculate on the new resonance structure if one was generated
		if (isNewResStrucGenerated()) {
			// The replacement is kept in mol, and initAgain rebuilds chg, so later atoms in the
			// calling loop see the new structure and the new delocAble data.
			mol = getNewResStruct();
			initAgain();
			setTakeResonance(false);
			setAllowedResParameters(true);
			chg.calcHMODelocIsland(ai);

			sphSize = chg.maxDelocLength;
			setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.getPolarGroups().carboxy);
			calcHMO(mol);
		}

		setAllowedResParameters(false);
		return getPiEnergy();
	}

	/**
	 * Rebuilds the aromatic flags and the Charge object for the replaced molecule.
	 */
	private void initAgain() {
		araCh = new boolean[MOLATOMS];
		initHMO();
		aromaticFlag = false;
		setCHArA(mol);
	}

	private void setEigenParameters() {
		eigVal = getRealEigenValue();
		eigVec = getEigenVector();
	}

	/**
	 * A zero difference becomes NaN, the same as an atom that was never computed.
	 */
	private void setELocEnergy(final double[] loce) {
		for (int i = 0; i < MOLATOMS; i++) {
			if (loce[i] == 0) {
				efilLocEnergy[i] = Double.NaN;
			} else {
				efilLocEnergy[i] = loce[i];
			}
		}
	}

	public double[] getElecLocEnergy() {
		return efilLocEnergy;
	}

	public int[] getElectrophilicOrder() {
		return eOrder;
	}

	/**
	 * Works like calcAtomicElectrophility, but removes each atom with a -1 charge step and leaves
	 * the solver's resonance handling on in the extended mode.
	 */
	public void calcAtomicNucleophility() {
		nfilLocEnergy = new double[MOLATOMS];
		nOrder = new int[MOLATOMS];
		Order = new int[MOLATOMS];
		int[] usedAtoms = new int[MOLATOMS];
		double[] locEnergy = new double[MOLATOMS];
		double pienergy = UNKNOWN;
		setRequiredParameterType(1);
		setENuCalc(true);

		initHMO();
		if (hasCriticalError())
			return;
		for (int i = 0; i < MOLATOMS; i++) {
			if (chg.delocAble[i] == 1 && usedAtoms[i] == 0 && (!isForbidden(i))) {
				pienergy = calcPiEnergy(i);
				if (sphSize == 1) {
					final int a = chg.sAtoms[0];
					usedAtoms[a] = 1;
					locEnergy[a] = pienergy;
				} else {
					setIslandECount(sphSize);
					for (int j = 0; j < sphSize; j++) {
						final int a = chg.sAtoms[j];
						usedAtoms[a] = 1;
					}
					for (int j = 0; j < sphSize; j++) {
						final int a = chg.sAtoms[j];
						locEnergy[a] = pienergy - calcExtendedPiEnergy(a, UNKNOWN);
					}
					reSetIslandEACount();
				}
			}
		}
		if (piEnergy == UNKNOWN) {
			setResultFlag(false);
		} else {
			setResultFlag(true);
		}

		setNLocEnergy(locEnergy);
		setNucleophilicOrder();
		setENuCalc(false);
	}

	/**
	 * True for an atom with a multiple bond, a nonzero charge or at least one lone pair; lone
	 * pairs are recounted for the whole molecule on each call.
	 */
	private boolean isUnSaturatedAtom(final int a) {
		final MolAtom ma = mol.getAtom(a);
		if (isDBbonded(ma))
			return true;
		if (ma.getCharge() != 0)
			return true;
		int[] LPCount = new int[MOLATOMS];
		LPc = new LonePairCounter();
		LPCount = LPc.getLonePairCount(mol);
		if (LPCount[a] != 0)
			return true;

		return false;
	}

	/**
	 * Same steps as calcTruncPiEnergy, except that the extended mode lets the solver use resonance
	 * structures.
	 */
	private double calcExtendedPiEnergy(final int exclAtom, final int chag) {
		int si;
		if (hasCriticalError()) {
			return Double.NaN;
		}
		getRebuildMol(exclAtom, chag);
		si = getSphereAtomIndex(exclAtom);
		chg.sAtoms[si] = UNKNOWN;
		chg.maxDelocLength--;
		setHMOVariables(chg.MOLATOMS, mol, chg.sAtoms, chg.maxDelocLength, chg.hyperC, chg.getPolarGroups().carboxy);
		if (standardCalc) {
			setTakeResonance(false);
		} else {
			setTakeResonance(true);
		}
		calcHMO(mol);
		double pie = getPiEnergy();
		chg.sAtoms[si] = exclAtom;
		chg.maxDelocLength++;
		mol = molCopy;
		setElectronCorrection(0);
		return pie;
	}

	/**
	 * Takes the snapshot that the truncated calculation restores afterwards; standard mode changes
	 * only the electron correction, -2 for a positive chag and 0 for a negative one.
	 */
	private void getRebuildMol(final int ai, final int chag) {
		int t, initHc, initChg, pc;
		molCopy = mol.cloneMoleculeWithDocument();
		if (standardCalc) {
			if (chag > 0) {
				setElectronCorrection(-2);
			} else if (chag < 0) {
				setElectronCorrection(0);
			}
			return;
		}
		// The bond is lowered on the dearomatized form, and the molecule is aromatized again at
		// the end.
		mol.dearomatize();
		final MolAtom a = mol.getAtom(ai);
		boolean find = false;
		// Only the first multiple bond of the atom is lowered by one order, and the charge step
		// goes to the atom at its other end.
		for (int i = 0; !find && i < a.getBondCount(); i++) {
			final MolBond b = a.getBond(i);
			t = b.getType();
			final MolAtom aa = b.getOtherAtom(a);
			initHc = aa.getImplicitHcount();
			initChg = aa.getCharge();
			pc = aa.getAtno();
			if (t > 1) {
				b.setType(t - 1);
				// For a +1 step, a nitrogen, oxygen or sulfur neighbour (atomic numbers 7, 8, 16)
				// is also given radical value 2 before its charge rises by one.
				if (chag == +1) {
					if (pc == 7) {
						aa.setRadical(2);
					} else if (pc == 8) {
						aa.setRadical(2);
					} else if (pc == 16) {
						aa.setRadical(2);
					}
					aa.setCharge(chag + initChg);

				} else if (chag == UNKNOWN) {
					aa.setCharge(chag + initChg);
				}
				// Puts back the implicit hydrogen count read before the changes.
				aa.setImplicitHcount(initHc);
				find = true;
			}
		}
		mol.aromatize(1);
	}

	private boolean isDBbonded(final MolAtom a) {
		for (int i = 0; i < a.getBondCount(); i++) {
			final MolBond b = a.getBond(i);
			final int t = b.getType();
			if (t > 1) {
				return true;
			}
		}
		return false;
	}

	private void setNLocEnergy(final double[] loce) {
		for (int i = 0; i < MOLATOMS; i++) {
			if (loce[i] == 0) {
				nfilLocEnergy[i] = Double.NaN;
			} else {
				nfilLocEnergy[i] = loce[i];
			}
		}
	}

	/**
	 * Mirrors setElectrophilicOrder on the nucleophilic energies, writing ranks into nOrder.
	 */
	private void setNucleophilicOrder() {
		for (int i = 0; i < MOLATOMS; i++) {
			Order[i] = i;
		}
		for (int i = 0; i < MOLATOMS; i++) {
			for (int j = i + 1; j < MOLATOMS; j++) {
				if (onlyArACH) {
					if (!araCh[i] && araCh[j]) {
						changeOrder(i, j, Order);
					}
					if (araCh[i] && !araCh[j]) {
						changeOrder(j, i, Order);
					}
					if (araCh[i] && araCh[j]) {
						if (nfilLocEnergy[j] <= nfilLocEnergy[i]) {
							changeOrder(i, j, Order);
						}
					}
				} else {
					if (nfilLocEnergy[j] <= nfilLocEnergy[i]) {
						changeOrder(i, j, Order);
					} else {
						if (Double.isNaN(nfilLocEnergy[i]) && !Double.isNaN(nfilLocEnergy[j])) {
							changeOrder(i, j, Order);
						} else if (!Double.isNaN(nfilLocEnergy[i]) && Double.isNaN(nfilLocEnergy[j])) {
							changeOrder(j, i, Order);
						}
					}
				}
			}
		}
		if (onlyArACH) {
			for (int i = 0; i < MOLATOMS; i++) {
				final int ind = Order[i];
				if (!Double.isNaN(nfilLocEnergy[ind])) {
					if (araCh[ind]) {
						nOrder[ind] = i;
					} else {
						nOrder[ind] = UNKNOWN;
					}
				} else {
					nOrder[ind] = UNKNOWN;
				}
			}
		} else {
			for (int i = 0; i < MOLATOMS; i++) {
				final int ind = Order[i];
				if (!Double.isNaN(nfilLocEnergy[ind])) {
					nOrder[ind] = i;
				} else {
					nOrder[ind] = UNKNOWN;
				}
			}
		}
	}

	public double[] getNucLocEnergy() {
		return nfilLocEnergy;
	}

	public int[] getNucleophilicOrder() {
		return nOrder;
	}

	/**
	 * Sums the pi energies of all islands; a sum of exactly 0 is reported as NaN with resultFlag
	 * false.
	 */
	public void calcHMOPiEnergy() {
		initHMO();
		if (hasCriticalError())
			return;
		setRequiredParameterType(1);
		int[] usedAtoms = new int[MOLATOMS];
		piE = 0;
		for (int i = 0; i < MOLATOMS; i++) {
			if (chg.delocAble[i] == 1 && usedAtoms[i] == 0 && (!isForbidden(i))) {
				piE += calcPiEnergy(i);
				setIslandECount(sphSize);
				for (int j = 0; j < sphSize; j++) {
					final int a = chg.sAtoms[j];
					usedAtoms[a] = 1;
				}
				reSetIslandEACount();
			}
		}
		if (piE == 0) {
			piE = Double.NaN;
			setResultFlag(false);

		} else {
			setResultFlag(true);
		}
	}

	public double getTotalPiEnergy() {
		return piE;
	}

	/**
	 * Calculates the pi electron and total charge densities of the atoms of the delocalized islands having more than one atom.
	 * Atoms outside such islands get NaN.
	 */

	public void calcHMOChargeDensity() {
		setRequiredParameterType(1);
		int[] usedAtoms = new int[MOLATOMS];
		double[] pich = new double[MOLATOMS], totch = new double[MOLATOMS];
		piChargeDens = new double[MOLATOMS];
		totalChargeDens = new double[MOLATOMS];
		initHMO();
		if (hasCriticalError())
			return;
		for (int i = 0; i < MOLATOMS; i++) {
			piChargeDens[i] = Double.NaN;
			totalChargeDens[i] = Double.NaN;
		}
		int iac = 0;
		for (int i = 0; i < MOLATOMS; i++) {
			if (chg.delocAble[i] == 1 && usedAtoms[i] == 0 && (!isForbidden(i))) {
				calcPiEnergy(i);
				if (sphSize > 1) {
					for (int j = 0; j < sphSize; j++) {
						final int a = chg.sAtoms[j];

						usedAtoms[a] = 1;
						// Counts the atoms that got densities; none means no result.
						iac++;
					}
					pich = getPiChargeDens();
					totch = getTotalCharge();
					for (int j = 0; j < sphSize; j++) {
						final int a = chg.sAtoms[j];
						piChargeDens[a] = -1 * pich[a];
						totalChargeDens[a] = totch[a];
					}
				}
			}
		}
		if (iac == 0) {
			setResultFlag(false);
		} else {
			setResultFlag(true);
		}
	}

	public double[] getPiCDens() {
		return piChargeDens;
	}

	public double[] getTotCDens() {
		return totalChargeDens;
	}

	/**
	 * Reads chg without calling initHMO, so a Charge must already exist from an earlier calc
	 * method.
	 */
	private void calcBondOrders() {
		int i, j, a;
		setRequiredParameterType(1);
		int[] usedAtoms = new int[MOLATOMS];

		bondOrder = new double[MOLATOMS][MOLATOMS];
		fv = new double[MOLATOMS];
		if (hasCriticalError())
			return;
		for (i = 0; i < MOLATOMS; i++) {
			if (chg.delocAble[i] == 1 && usedAtoms[i] == 0 && (!isForbidden(i))) {
				calcPiEnergy(i);
				for (j = 0; j < sphSize; j++) {
					a = chg.sAtoms[j];
					usedAtoms[a] = 1;
				}

				// The mapping, the HOMO level and the eigenvectors are taken fresh for each island
				// before its atoms are processed.
				mapping = getMappingVector();
				homo = getHOMOLevel();
				setEigenParameters();

				for (j = 0; j < sphSize; j++) {
					a = chg.sAtoms[j];
					setBondOrder(a);
				}
			}
		}
	}

	/**
	 * For each neighbour s of atom r inside the island, adds 2·c(r,i)·c(s,i) over orbitals i below
	 * homo, then 1; e.g. two atoms with coefficients 0.707 in a single occupied orbital give 1.0 +
	 * 1 = 2.0.
	 */
	private void setBondOrder(final int atom) {
		int j, i, r = 0, s, rr, ss, ii, nc, diff, w;
		r = atom;
		rr = mapping[r] - 1;
		for (j = 0; j < chg.cHtab[r].length; j++) {
			s = chg.cHtab[r][j];
			// Neighbour entries at or above MOLATOMS are skipped.
			if (s < MOLATOMS) {
				if (getSphereAtomIndex(s) != -1) {
					ss = mapping[s] - 1;
					for (i = 0; i < homo; i++) {
						ii = i;
						bondOrder[r][s] += 2 * eigVec[rr][ii] * eigVec[ss][ii];
					}
					bondOrder[r][s] = 1 + bondOrder[r][s];
				} else {
					bondOrder[r][s] = 0;
				}
			}
		}
		// calculate the free valence of atom r
		nc = 0;
		// Free valence sums every nonzero bond order of r, then adds 1 for each neighbour entry
		// that gave no nonzero order.
		for (i = 0; i < MOLATOMS; i++) {
			if (bondOrder[r][i] != 0) {
				fv[r] += bondOrder[r][i];
				nc++;
			}
		}

		diff = chg.cHtab[r].length - nc;
		fv[r] += diff;
		w = r + 1;
	}

	public boolean getHValenceError() {
		return hValenceError;
	}

	/**
	 * The molecular orbital coefficients of the last calculated island: one row per orbital (in the
	 * order of the eigenvalues), one column per atom, 0 for atoms outside the island.
	 */
	public double[][] getHuckelOrbital() {
		final double[][] ev = getEigenVector();
		final int[] map = getMappingVector();
		if (ev == null || map == null) {
			return null;
		}
		final double[][] orbitals = new double[ev.length][MOLATOMS];
		for (int a = 0; a < MOLATOMS && a < map.length; a++) {
			if (map[a] > 0) {
				for (int j = 0; j < ev.length; j++) {
					// Eigenvector rows are atoms and columns are orbitals, so this transposes them
					// into one row per orbital.
					orbitals[j][a] = ev[map[a] - 1][j];
				}
			}
		}
		return orbitals;
	}

	/**
	 * Position of atom a among the first maxDelocLength entries of sAtoms, or UNKNOWN when it is
	 * not in the island.
	 */
	private int getSphereAtomIndex(final int a) {
		for (int i = 0; i < chg.maxDelocLength; i++) {
			if (chg.sAtoms[i] == a)
				return i;
		}
		return UNKNOWN;
	}

}
