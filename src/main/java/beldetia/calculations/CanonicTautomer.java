/*
 * Picks a canonical tautomer by scoring each tautomer a Tautomerization helper generates and
 * keeping the best one. calcCanonicalTautomer configures the helper and scores the input first, as
 * the reference at index tCount - 1, then the rest through setSOT. setSOT recomputes a Charge
 * model per tautomer and fills parallel per-tautomer score arrays, which getLargestFitIndex and
 * isMoreFit rank lexicographically. getCanonicalTautomer must run afterwards and returns the
 * winner. calcTautomerScore instead returns one weighted number per tautomer plus tauProp flags.
 * Helpers pass results through shared fields such as actAtom, actExoAtom and actAlpha, so call
 * order matters.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class CanonicTautomer {
	/**
	 * Working clone made in setMolecule. The search runs on it, and after each improving cycle it
	 * is replaced by the chosen tautomer.
	 */
	Molecule mol;
	/**
	 * The caller's molecule. getCanonicalTautomer returns it or refills it, and the isInput*
	 * helpers and setTSHMinorFlag read it as the unmodified input. calcTautomerScore overwrites it
	 * with the molecule it is scoring.
	 */
	Molecule molCopy;
	/**
	 * Clone of the best tautomer found so far. It stays null when no tautomer beats the starting
	 * scores, which sends getCanonicalTautomer to its neutralized-molecule fallback.
	 */
	Molecule canTau;
	int tCount;
	Tautomerization canonicStruc;
	Charge charge;
	/**
	 * sphere lists the heavy atoms in breadth-first order and sAtom holds each one's bond
	 * distance; both are refilled by every setAtomSphere call. usedAtom marks atoms already
	 * counted in a delocalization island for the current tautomer.
	 */
	int sphere[], usedAtom[], sAtom[];
	/**
	 * This and the following score arrays are indexed by tautomer index and reallocated for each
	 * scoring run, so their sizes always match tCount.
	 */
	double polarScore[];
	double aromScore[];
	int delocRScore[];
	double fgScore[];
	double delocScore[];
	double radicalScore[];
	double sumCharge[];
	int delocProxyScore[];
	int scoreModifier[];
	int tauProp[];
	int countSp3C[];

	/**
	 * Scratch result written by isDBonded, isBetaRingKetoExist, isBetaVinilOH, isPhenol and
	 * isHasSp3CarbonCarbonBond. Callers must read it right after the call that set it, because the
	 * next helper call may overwrite it.
	 */
	int actAtom;
	/**
	 * Path length limit handed to the Tautomerization helper in both init methods; the default is
	 * 4.
	 */
	int pL = 4;
	boolean showWigglyBond = true;

	int sphereSize;
	int atomCount;

	final int KNOWN = 1;
	final int UNKNOWN = -1;
	/**
	 * Starting value for the scores where lower is better (radical and delocalization proximity),
	 * so any real value compares as an improvement.
	 */
	final int MAXi = 10000000;

	boolean structureError;

	Molecule[] taurus;

	/**
	 * When true, getCanonicalTautomer writes the result into the caller's molecule instead of
	 * returning a separate clone.
	 */
	boolean CanonicalParentConserved = true;
	boolean calcDominantCanonic = false;
	/**
	 * Enables up to ten improvement cycles and a species cap. It starts false, and while it stays
	 * false the search runs one cycle.
	 */
	boolean itAllowed = false;
	boolean expH = false;
	boolean protectAromAtomCount = true;
	boolean protectAntiAromAtomCount = true;
	boolean exclChgAtoms = true;
	boolean protectCTInfo = false;/* keeps the origin double bond stereo info in the canonic structure */
	boolean excludeSCC = false;/* excluding the origin strict chirality */
	boolean excludeCC = false;/* excluding the origin any chirality */
	boolean protectAmideGroups = false;
	boolean protectAraDiaza = false;
	boolean protectSulfuracidGroups = false;
	boolean protectCOOH = false;
	boolean protectGlyoxim = false;
	boolean protectNitroso = false;
	boolean ketenAllowed = true, stdCanonic = false, stdCalc = false;
	boolean ratTu = false;

	/**
	 * Formal charge of the atom currently being scored. setMinorDipolFlag, setFGScore and
	 * isExoQimid read it, so it must be set before they are called for that atom.
	 */
	int actCHG;
	int delAtomCount;
	int inputTSH_Chirality;

	/**
	 * Chooses whether getCanonicalTautomer fuses the result into the caller's molecule (true) or
	 * returns the clone.
	 */
	public void setParentOfCanonicalStructureConserved(boolean pcsc) {
		CanonicalParentConserved = pcsc;
	}

	public boolean isParentOfCanonicalStructureConserved() {
		return CanonicalParentConserved;
	}

	/**
	 * true makes calcCanonicalTautomer configure the helper with initDomCalc (dominant tautomers)
	 * instead of initCalc.
	 */
	public void setCanonicType(boolean Ctype) {
		calcDominantCanonic = Ctype;
	}

	/**
	 * Index of the tautomer chosen in the last improving cycle, or -1 when the input position won
	 * or nothing won. getCanonicalTautomer uses it to restore explicit hydrogens.
	 */
	int bTauIndx;
	int catIndx[] = null;

	/**
	 * Requires a prior calcCanonicalTautomer call, which creates canonicStruc. The returned
	 * molecule is dearomatized in every branch except the neutralized fallback.
	 */
	public Molecule getCanonicalTautomer() {

		// Read before any branch, so getcatIndx has a value even when an early return follows.
		catIndx = canonicStruc.getFixedAtomIndexesForPartialClean();

		// On a critical error the dearomatized caller molecule is handed back unchanged in
		// topology.
		if (getCriticalErrorFlag()) {
			molCopy.dearomatize();
			return molCopy;
		}
		// No tautomer won. The neutral form from the helper is used only if neutralization
		// happened or resonance forms exist, and the helper actually returned one.
		if (canTau == null) {
			if ((!canonicStruc.oMolNeutralized && canonicStruc.noResonant) || canonicStruc.getNeutraloMol() == null) {
				molCopy.dearomatize();
				return molCopy;
			}
			canTau = canonicStruc.getNeutraloMol();
			canonicStruc.setExplicitHydrogens(canTau, -1);
			// Explicit hydrogens are reapplied with index -1 before stereo parity and R/S flags
			// are set on the neutral form.
			return canonicStruc.setParityandRSFlag(canTau);
		}
		// Tautomers were aromatized with type 2 during scoring, so the winner is converted back to
		// Kekulé form first.
		canTau.dearomatize();
		// Maps the winning index through the helper's symmetry filter before reapplying explicit
		// hydrogens, then refreshes catIndx because the fixed atoms may have changed.
		if (canonicStruc.protectExpH) {
			if (bTauIndx != -1)
				bTauIndx = canonicStruc.getSymmetriFillteredIndex(bTauIndx);
			canonicStruc.setExplicitHydrogens(canTau, bTauIndx);
			canonicStruc.setParityandRSFlag(canTau);
			catIndx = canonicStruc.getFixedAtomIndexesForPartialClean();
		}
		// Clearing and fusing keeps the caller's Molecule object identity while replacing its
		// content with the canonical tautomer.
		if (CanonicalParentConserved) {
			molCopy.removeAll();
			molCopy.fuse(canTau);
			return molCopy;
		} else
			return canTau;
	}

	/**
	 * The caller's molecule is kept as the reference, and calculations run on a clone so that the
	 * input stays available to the isInput* checks.
	 */
	public void setMolecule(Molecule m) {
		molCopy = m;
		mol = m.cloneMoleculeWithDocument();
	}

	boolean partialNeutralization = false;

	public void setPartialNeutralization(boolean pn) {
		partialNeutralization = pn;
	}

	public Molecule getMolecule() {
		return molCopy;
	}

	/**
	 * Delegates to the helper, so it needs canonicStruc from a prior calculation.
	 */
	public boolean getCriticalErrorFlag() {
		return canonicStruc.getCriticalErrorFlag();
	}

	public void setTautomerPathLengthCriteria(int p) {
		pL = p;
	}

	public void setRatTauFlag(boolean rt) {
		ratTu = rt;
	}

	/**
	 * Rational mode switches setSOT to the missed-aromaticity penalty and the instability checks,
	 * and gives the input priority on a full tie in getLargestFitIndex.
	 */
	private boolean getRatTauFlag() {
		return ratTu;
	}

	public void setWigglyBondVisibility(boolean sWb) {
		showWigglyBond = sWb;
	}

	public void protectAmideGoups(boolean protAG) {
		protectAmideGroups = protAG;
	}

	public void protectAraDiaza(boolean protAD) {
		protectAraDiaza = protAD;
	}

	public void protectSulfurAcidGroups(boolean protSAG) {
		protectSulfuracidGroups = protSAG;
	}

	public void protectCOOHGroups(boolean protCOOH) {
		protectCOOH = protCOOH;
	}

	public void protectGlyoximGroups(boolean protGlyox) {
		protectGlyoxim = protGlyox;
	}

	public void protectNitrosoGroups(boolean protNitro) {
		protectNitroso = protNitro;
	}

	public void protectAromaticAtomCount(boolean protA) {
		protectAromAtomCount = protA;
	}

	public void protectAntiAromaticAtomCount(boolean protA) {
		protectAntiAromAtomCount = protA;
	}

	public void setKetenFormationAllowed(boolean allowKF) {
		ketenAllowed = allowKF;
	}

	public void setStdCanonicFlag(boolean stdCan) {
		stdCanonic = stdCan;
	}

	public void setStdCalcFlag(boolean s) {
		stdCalc = s;
	}

	public void protectCT(boolean delct) {
		protectCTInfo = delct;
	}

	public void excludeStrictChiralCenter(boolean escc) {
		excludeSCC = escc;
	}

	public void excludeChiralCenter(boolean ecc) {
		excludeCC = ecc;
	}

	public void excludeChargedAtoms(boolean exclChg) {
		exclChgAtoms = exclChg;
	}

	/**
	 * Builds a fresh helper for the given molecule and copies every option into it. Some settings
	 * are fixed here: dominant tautomers off, symmetry filtering on, resonance charge off,
	 * canonical mode on. A fresh Charge is created as well, which setSOT reuses for every
	 * tautomer.
	 */
	private void initCalc(Molecule mm) {
		canonicStruc = new Tautomerization();

		canonicStruc.setMolecule(mm);

		canonicStruc.setTakeDominantTautomers(false);
		canonicStruc.setTautomerPathLengthCriteria(pL);
		canonicStruc.setWigglyBondVisibility(showWigglyBond);
		canonicStruc.setProtectAmideGroups(protectAmideGroups);
		canonicStruc.setProtectAraDiaza(protectAraDiaza);
		canonicStruc.setRationalTautomerGeneration(ratTu);
		canonicStruc.setProtectSulfurAcidGroups(protectSulfuracidGroups);
		canonicStruc.setProtectCOOHGroups(protectCOOH);
		canonicStruc.setProtectGlyoximGroups(protectGlyoxim);
		canonicStruc.setProtectNitrosoGroups(protectNitroso);
		canonicStruc.setKetenFormationAllowed(ketenAllowed);

		canonicStruc.setStdCanonicFlag(stdCanonic);
		canonicStruc.setStdCalcFlag(stdCalc);

		canonicStruc.setSymmetryFiltering(true);
		canonicStruc.setResChargeCalc(false);
		canonicStruc.setCanTaur(true);

		canonicStruc.setPartialNeutralization(partialNeutralization);

		canonicStruc.protectAromaticity(protectAromAtomCount);
		canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
		canonicStruc.protectCharge(exclChgAtoms);
		canonicStruc.setProtectDoubleBondStereo(protectCTInfo);
		canonicStruc.setProtectLabeledTetrahedralStereoCenters(excludeSCC);
		canonicStruc.setProtectAllTetrahedralStereoCenters(excludeCC);

		// The species cap of 100 applies only in iterative mode.
		if (itAllowed)
			canonicStruc.setMaxSpeciesCount(100);
		charge = new Charge();
	}

	/**
	 * Same setup as initCalc but with dominant tautomers and a cap of 200. It does not pass
	 * stdCanonic, stdCalc, partialNeutralization or the resonance-charge setting.
	 */
	private void initDomCalc(Molecule mm) {

		canonicStruc = new Tautomerization();
		canonicStruc.setMolecule(mm);

		canonicStruc.setTakeDominantTautomers(true);

		canonicStruc.setSymmetryFiltering(true);
		canonicStruc.setCanTaur(true);
		canonicStruc.setTautomerPathLengthCriteria(pL);
		canonicStruc.setWigglyBondVisibility(showWigglyBond);

		canonicStruc.protectAromaticity(protectAromAtomCount);
		canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
		canonicStruc.protectCharge(exclChgAtoms);
		canonicStruc.setProtectDoubleBondStereo(protectCTInfo);
		canonicStruc.setProtectLabeledTetrahedralStereoCenters(excludeSCC);
		canonicStruc.setProtectAllTetrahedralStereoCenters(excludeCC);
		canonicStruc.setProtectAmideGroups(protectAmideGroups);
		canonicStruc.setProtectAraDiaza(protectAraDiaza);
		canonicStruc.setRationalTautomerGeneration(ratTu);
		canonicStruc.setProtectSulfurAcidGroups(protectSulfuracidGroups);
		canonicStruc.setProtectCOOHGroups(protectCOOH);
		canonicStruc.setProtectGlyoximGroups(protectGlyoxim);
		canonicStruc.setProtectNitrosoGroups(protectNitroso);
		canonicStruc.setKetenFormationAllowed(ketenAllowed);
		if (itAllowed)
			canonicStruc.setMaxSpeciesCount(200);

		charge = new Charge();
	}

	/**
	 * Runs on every exit from calcCanonicalTautomer and on a setSOT error. It resets the helper's
	 * mode flags and restores the explicit-hydrogen protection saved in expH during the first
	 * cycle.
	 */
	private void finishCalc() {
		canonicStruc.setResChargeCalc(false);
		canonicStruc.setCanTaur(false);
		canonicStruc.setTakeDominantTautomers(false);
		canonicStruc.protectExplicitHydrogens(expH);
	}

	public int[] getcatIndx() {
		return catIndx;
	}

	/**
	 * Resets the best-score record. Higher-is-better scores start at 0 and lower-is-better ones at
	 * MAXi, so the first stable tautomer with any positive aromatic score is accepted.
	 */
	public void calcCanonicalTautomer() {
		int maxCycle;
		int cycle;
		boolean find;
		int tauInd;
		bPolarScore = 0;
		bAromScore = 0;
		bDelocRScore = 0;
		bFGScore = 0;
		bRadicalScore = MAXi;
		bDelocScore = 0;
		bDelocProxyScore = MAXi;
		bSumChargeScore = 0;

		find = true;
		cycle = 0;
		canTau = null;
		// Both modes use 10 cycles when iteration is allowed and 1 otherwise; they differ only in
		// which init method configures the helper.
		if (calcDominantCanonic) {
			initDomCalc(mol);
			if (itAllowed)
				maxCycle = 10;
			else
				maxCycle = 1;
		} else {
			initCalc(mol);
			if (itAllowed)
				maxCycle = 10;
			else
				maxCycle = 1;
		}

		bTauIndx = -1;
		// find turns false in a cycle unless a strictly better tautomer is found, so the loop also
		// stops as soon as no improvement occurs.
		while (find && cycle < maxCycle) {
			canonicStruc.createDACouples();
			tCount = canonicStruc.getTCount();
			// A single tautomer in the first cycle means only the input exists; the method returns
			// with canTau null.
			if (cycle == 0 && tCount == 1) {
				finishCalc();
				return;
			}
			// First cycle only: saves the explicit-hydrogen setting, turns its protection off for
			// scoring, and records the atom count that setScoreOfTautomers uses to size usedAtom.
			if (cycle == 0) {
				expH = canonicStruc.getExplicitHFlag();
				canonicStruc.protectExplicitHydrogens(false);
				atomCount = canonicStruc.getImplicitizedAtomCount();
				catIndx = null;
			}

			if (canonicStruc.getCriticalErrorFlag()) {
				finishCalc();
				return;
			}
			find = false;
			tCount = canonicStruc.getTCount();

			if (tCount > 1) {
				setScoreOfTautomers(canonicStruc);
				if (canonicStruc.getCriticalErrorFlag()) {
					finishCalc();
					return;
				}
				// Returns -1 when no stable tautomer qualifies; isMoreFit rejects -1, so the
				// search then keeps the previous best.
				tauInd = getLargestFitIndex();
				// Example: in the first cycle the bests are 0 and MAXi. A candidate with aromatic
				// score 0 and functional-group score -0.5 fails both the greater and equal tests
				// at the second key, so it is not accepted.
				if (isMoreFit(bAromScore, bPolarScore, bFGScore, bDelocScore, bDelocProxyScore, bDelocRScore,
						bRadicalScore, bSumChargeScore, tauInd)) {
					bPolarScore = actPolarScore;
					bAromScore = actAromScore;
					bDelocRScore = actDRScore;
					bFGScore = actFGScore;
					bRadicalScore = actRadicalScore;
					bDelocScore = actDelocScore;
					bDelocProxyScore = actDelocProxyScore;
					bSumChargeScore = actSumChargeScore;

					// The winner becomes the next cycle's input and is aromatized before cloning,
					// which is why getCanonicalTautomer dearomatizes canTau later.
					mol = canonicStruc.getTMolecule(tauInd);
					mol.aromatize(2);
					canTau = mol.cloneMoleculeWithDocument();
					find = true;
					if (!calcDominantCanonic) {
						if (itAllowed)
							initCalc(mol);
					} else {
						if (itAllowed)
							initDomCalc(mol);
					}
					// tCount - 1 is the input position, so -1 records that the input itself was
					// best.
					if (tauInd == tCount - 1)
						bTauIndx = -1;
					else
						bTauIndx = tauInd;
				}
			}
			cycle++;
		}// endwhile
		finishCalc();
	}

	/**
	 * Allocates fresh per-tautomer arrays on every call. radicalScore relies on this zero-filled
	 * start because setSOT adds to it. usedAtom is sized from the atom count recorded in the first
	 * cycle.
	 */
	private void setScoreOfTautomers(Tautomerization tt) {
		polarScore = new double[tCount];
		fgScore = new double[tCount];
		delocScore = new double[tCount];
		delocProxyScore = new int[tCount];
		aromScore = new double[tCount];
		delocRScore = new int[tCount];
		radicalScore = new double[tCount];
		usedAtom = new int[atomCount];
		sumCharge = new double[tCount];
		bondInfo = new int[tCount][];
		unstableForm = new boolean[tCount];
		oneTauHBinfo = new int[tCount][];
		minorForm = new boolean[tCount];
		photoType = new boolean[tCount];
		countSp3C = new int[tCount];

		// the last tautomer is the input, it is scored first as reference
		int inputIndex = tCount - 1;
		// The reference must be scored before the others: it fills bondInfo, inputPNH,
		// inputPyrInfo and donFlag, which the other tautomers are compared against.
		setSOT(tt, inputIndex);
		for (int i = 0; i < tCount - 1; i++) {
			setSOT(tt, i);
		}
	}

	/**
	 * Scores one tautomer. It rebuilds the charge model, sums atom-level contributions into the
	 * score arrays, then adds aromaticity, sp3 C–C bond and wiggly-bond terms. Finally it folds
	 * the minor-form flags collected along the way into minorForm[ti], which costs 2 points.
	 */
	private void setSOT(Tautomerization tt, int ti) {
		unstableForm[ti] = false;
		Molecule m0 = tt.getTMolecule(ti);
		minorForm[ti] = false;
		// The minor flags are shared fields, so they are cleared per tautomer and only turned into
		// minorForm[ti] at the end by setMinorFormFlag.
		initMinorFormFlag();
		radicalScore[ti] += tt.getRadCount(ti);
		// After this the charge fields (cHtab, delocAble, polar groups, rings) describe m0. Every
		// helper below reads them, so they must not run before calcCharges.
		m0.aromatize(2);
		charge.baseInfoAvailable = false;
		charge.setAromatizationType(2);
		charge.setMolecule(m0);
		charge.calcCharges();

		initBondInfo(m0, ti);
		// initHBinfo also resets the shared atomCount to m0's atom count. cHtab entries at or
		// above that value are treated as hydrogens everywhere.
		initHBinfo(ti, m0);
		excludeHConjAtoms();

		if (ti == tCount - 1) {
			initPyrBondsCount(ti, m0);
			setReferenceBonds(tt);
		}
		// Errors from either the helper or the charge model stop scoring. Setting the helper's
		// flag lets calcCanonicalTautomer detect it after setScoreOfTautomers returns.
		if (tt.getCriticalErrorFlag() || charge.getCriticalErrorFlag()) {
			finishCalc();
			tt.setCriticalErrorFlag(true);
			return;
		}

		tt.setUnProtectetedHuckelRings(charge, m0);

		polarScore[ti] = 0;
		delocScore[ti] = 0;
		delocRScore[ti] = 0;
		fgScore[ti] = 0;
		delocProxyScore[ti] = 0;
		sumCharge[ti] = 0.0;
		for (int j = 0; j < atomCount; j++) {
			usedAtom[j] = -1;
		}
		delAtomCount = 0;
		// Atoms flagged delocalizable (delocAble 1) contribute polarizability, proximity, island
		// and ring double-bond terms; every atom contributes charge and functional-group terms.
		for (int j = 0; j < atomCount; j++) {

			if (charge.delocAble[j] == 1) {
				delAtomCount++;

				polarScore[ti] += setAtomSphere(j, atomCount, 0.75);
				// setDelocProxyScore reads the sphere and sAtom arrays left by the setAtomSphere
				// call just above for the same atom, so this order is required.
				delocProxyScore[ti] += setDelocProxyScore(j);
				setDelocScore(m0, j, atomCount, ti);
				if (charge.isInRing()[j] && isDBonded(j))
					delocRScore[ti]++;
			}
			MolAtom a = m0.getAtom(j);
			// Must be set before setMinorDipolFlag and setFGScore, which read it for this atom.
			actCHG = a.getCharge();
			if (actCHG != 0) {
				sumCharge[ti] += Math.abs(charge.getTotalCharge(j));
			}
			if (charge.getSymbol(j).equals("S"))
				setTSHMinorFlag(ti, j, m0, tt);
			setMinorDipolFlag(ti, j, m0);
			setFGScore(m0, j, ti);
			// Aromatic atoms flagged in the helper's upari array cost 0.6 each.
			if (charge.isArA(j) && tt.upari[j])
				fgScore[ti] += -0.6;
		}

		// In rational mode aromScore stays 0 for every tautomer, so the ranking starts at the
		// functional-group score. Each missed aromatic unit costs 1.5 there.
		if (!getRatTauFlag())
			setAromCountScore(m0, ti);
		else
			fgScore[ti] += -1.5 * getMissedAromCountScore(m0, ti, tt);

		// bondInfo[ti] is reallocated so the count below starts from zero. f is then the number of
		// distinct sp3 carbon–carbon bonds: three such bonds give -0.3.
		initBondInfo(m0, ti);
		int f = countOfSp3CCBond(m0, ti);
		fgScore[ti] += -0.1 * f;

		// Each wiggly single bond costs 0.1.
		int ff = countWigglyBond(m0);
		fgScore[ti] += -0.1 * ff;

		if (getRatTauFlag()) {
			setUnstableCCBondFlag(ti, m0, tt);
			setUnstablePyrNHPryNBondFlag(ti, m0);
		}
		setMinorFormFlag(ti);
		if (isMinorForm(ti))
			fgScore[ti] += -2;
	}

	/**
	 * True when a non-carbon ring neighbour is double bonded to the atom; cHtab entries at or
	 * above atomCount are hydrogens and are skipped.
	 */
	private boolean isDBInRing(int ai) {
		int L = charge.cHtab[ai].length;
		for (int i = 0; i < L; i++) {
			int nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (!charge.getSymbol(nb).equals("C") && charge.isInRing()[nb]) {
					if (getBondType(ai, nb) == 2)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Flags the form when the charged atom has a heavy neighbour with the same non-zero charge: +1
	 * next to +1 counts, +1 next to -1 does not.
	 */
	private void setMinorDipolFlag(int ti, int ai, Molecule m) {
		int y;
		if (actCHG != 0) {
			int L = charge.cHtab[ai].length;
			for (int i = 0; i < L; i++) {
				int nb = charge.cHtab[ai][i];
				if (nb < atomCount) {
					y = m.getAtom(nb).getCharge();
					if (y != 0) {
						if (actCHG == y)
							minorDipol = true;
					}
				}
			}
		}
	}

	/**
	 * For a sulfur with four bonds there are four cases, checked in order. Implicit H, or a bond
	 * to a newly sp3 carbon that was single in the input, marks the form minor and unstable. A
	 * double-bonded hetero ring neighbour, or a chirality change against the input, marks it minor
	 * only.
	 */
	private void setTSHMinorFlag(int ti, int ai, Molecule m, Tautomerization t) {
		if (m.getAtom(ai).getBondCount() == 4) {
			if (m.getAtom(ai).getImplicitHcount() != 0) {
				minorTSH = true;
				unstableForm[ti] = true;
			} else {
				if (isSp3CarbonBorned(m, ai, t)) {
					minorTSH = true;
					unstableForm[ti] = true;
				} else {
					if (charge.isInRing()[ai] && isDBInRing(ai)) {
						minorTSH = true;
					} else {
						if (molCopy.getChirality(ai) != m.getChirality(ai)) {
							minorTSH = true;
						}
					}
				}
			}
		}
	}

	private void initMinorFormFlag() {
		minorPreAmide = false;
		minorExoCycAmidelike = false;
		minorExoCycCarbon = false;
		minorExoCyciMidelike = false;
		minorTSH = false;
		minorDipol = false;
		minorExoC = false;
		minorAraLactamidLike = false;
		minorAraExoImide = false;
		minorRing = false;
		minorPyrN = false;
	}

	/**
	 * Any single flag makes the form minor, except the two aromatic lactam/exo-imide flags, which
	 * count only together.
	 */
	private void setMinorFormFlag(int ti) {
		if (minorPreAmide)
			minorForm[ti] = true;
		if (minorExoCycAmidelike)
			minorForm[ti] = true;
		if (minorExoCycCarbon)
			minorForm[ti] = true;
		if (minorAraLactamidLike && minorAraExoImide)
			minorForm[ti] = true;
		if (minorExoCyciMidelike)
			minorForm[ti] = true;
		if (minorTSH)
			minorForm[ti] = true;
		if (minorDipol)
			minorForm[ti] = true;
		if (minorExoC)
			minorForm[ti] = true;
		if (minorRing)
			minorForm[ti] = true;
		if (minorPyrN)
			minorForm[ti] = true;
	}

	private boolean isMinorForm(int ti) {
		return minorForm[ti];
	}

	/**
	 * bondInfo[ti][b] is 1 when bond b joins two sp3 carbons in tautomer ti. unstableForm[ti]
	 * excludes the tautomer from getLargestFitIndex.
	 */
	int bondInfo[][];
	boolean unstableForm[];
	boolean minorForm[], photoType[];
	boolean minorPreAmide, minorExoCycAmidelike, minorExoCycCarbon, minorExoCyciMidelike, minorTSH, minorDipol, minorExoC,
			minorAraLactamidLike, minorAraExoImide, minorRing, minorPyrN;

	// a tautomer is unstable if a bond marked in the reference (input) form
	// is lost without an explaining exception
	private void setUnstableCCBondFlag(int ti, Molecule m, Tautomerization tt) {
		// Compares by bond index, so each tautomer's bond list must line up with the reference's.
		// The first reference sp3 C–C bond missing in this tautomer without an exception marks it
		// unstable and stops the scan.
		int refIndex = tCount - 1;

		if (bondInfo[refIndex] == null)
			setReferenceBonds(tt);
		int L = bondInfo[refIndex].length;
		boolean find = false;
		int ref;
		for (int bi = 0; bi < L && !find; bi++) {
			ref = bondInfo[refIndex][bi];
			if (ref == 1) {
				if (bondInfo[ti][bi] != 1) {
					if (!isException(bi, ti, m)) {
						unstableForm[ti] = true;
						find = true;
					}
				}
			}
		}
	}

	/**
	 * pyrInfo holds the totals from the latest countOfPyrBonds call. inputPNH and inputPyrInfo
	 * hold the reference's per-atom and total counts.
	 */
	int pyrInfo[];
	int inputPNH[][], inputPyrInfo[];

	/**
	 * Classifies each N with an aromatic bond into four columns. Column 0 is pyridine-like outside
	 * five-membered rings and column 1 is pyridine-like in one; columns 2 and 3 are the NH-like
	 * equivalents. Neutral N: two bonds without H is pyridine-like, two bonds with one H is
	 * NH-like. Anionic N with two bonds is NH-like. Cationic N is pyridine-like with three bonds
	 * and no H, or with two bonds and one H.
	 */
	private int[][] countOfPyrBonds(Molecule m, int ti) {
		MolAtom a;
		int aC = m.getAtomCount();
		int pyrN6 = 0, pyrN5 = 0, pyrNH6 = 0, pyrNH5 = 0;
		pyrInfo = new int[4];
		int gg[][] = new int[aC][4];
		for (int i = 0; i < aC; i++) {
			a = m.getAtom(i);
			if (a.hasAromaticBond()) {
				int pc = a.getAtno();
				if (pc == 7) {
					int L = a.getBondCount(), hc = a.getImplicitHcount(), y, chg = a.getCharge();
					if (chg == 0) {
						if (L == 2 && hc == 0) {
							y = charge.findSmallestAraRing(i);
							// The test is "not five", so six-, seven- or larger smallest aromatic
							// rings all land in the first column of each pair.
							if (charge.aAtoms[y].length != 5) {
								pyrN6++;
								gg[i][0]++;
							} else {
								pyrN5++;
								gg[i][1]++;
							}
						} else if (L == 2 && hc == 1) {
							y = charge.findSmallestAraRing(i);
							if (charge.aAtoms[y].length != 5) {
								pyrNH6++;
								gg[i][2]++;
							} else {
								pyrNH5++;
								gg[i][3]++;
							}
						}
					} else if (chg == -1) {
						if (L == 2) {
							y = charge.findSmallestAraRing(i);
							if (charge.aAtoms[y].length != 5) {
								pyrNH6++;
								gg[i][2]++;
							} else {
								pyrNH5++;
								gg[i][3]++;
							}
						}
					} else if (chg == 1) {
						if (L == 3 && hc == 0) {
							y = charge.findSmallestAraRing(i);
							if (charge.aAtoms[y].length != 5) {
								pyrN6++;
								gg[i][0]++;
							} else {
								pyrN5++;
								gg[i][1]++;
							}
						} else if (L == 2 && hc == 1) {
							y = charge.findSmallestAraRing(i);
							if (charge.aAtoms[y].length != 5) {
								pyrN6++;
								gg[i][0]++;
							} else {
								pyrN5++;
								gg[i][1]++;
							}
						}
					}
				}
			}
		}
		pyrInfo[0] = pyrN6;
		pyrInfo[1] = pyrN5;
		pyrInfo[2] = pyrNH6;
		pyrInfo[3] = pyrNH5;
		return gg;
	}

	/**
	 * In this tautomer, fewer pyridine-like N or more NH-like N than in the input is unstable,
	 * unless every atom whose count changed has polar code 200 or 500.
	 */
	private void setUnstablePyrNHPryNBondFlag(int ti, Molecule m) {
		int r[][] = countOfPyrBonds(m, ti);
		if (inputPyrInfo[0] > pyrInfo[0] && !isPyrNchangeJustified(r, m)) // PyrN decrease is unstable
			unstableForm[ti] = true;
		if (inputPyrInfo[2] < pyrInfo[2] && !isPyrNHchangeJustified(r, m)) // PyrNH increase is unstable
			unstableForm[ti] = true;
		int refIndex = tCount - 1;
		if (ti == refIndex && inputPyrInfo[0] < pyrInfo[0] && inputPyrInfo[2] > pyrInfo[2]
				&& !isPyrNchangeJustified(r, m)) {
			unstableForm[refIndex] = true;
		}
	}

	/**
	 * Checks column 0 per atom: each atom whose count differs from the input must carry polar code
	 * 200 or 500, otherwise the change is not accepted.
	 */
	private boolean isPyrNchangeJustified(int r[][], Molecule tau) {
		int ac = tau.getAtomCount();
		int t;
		for (int i = 0; i < ac; i++) {
			if (inputPNH[i][0] != r[i][0]) {
				t = charge.getPolarGroups().carboxy[i];
				if (t != 200 && t != 500)
					return false;
			}
		}
		return true;
	}

	/**
	 * Same per-atom check as isPyrNchangeJustified, applied to column 2 (the NH-like count outside
	 * five-membered rings).
	 */
	private boolean isPyrNHchangeJustified(int r[][], Molecule tau) {
		int ac = tau.getAtomCount();
		int t;
		for (int i = 0; i < ac; i++) {
			if (inputPNH[i][2] != r[i][2]) {
				t = charge.getPolarGroups().carboxy[i];
				if (t != 200 && t != 500)
					return false;
			}
		}
		return true;
	}

	/**
	 * Must run on the reference before any other tautomer is checked; it stores the per-atom
	 * matrix and its column totals.
	 */
	private void initPyrBondsCount(int refIndex, Molecule m) {
		inputPNH = countOfPyrBonds(m, refIndex);
		int pyridine6 = 0, pyridine5 = 0, pyridineNH6 = 0, pyrroleNH5 = 0;

		for (int i = 0; i < m.getAtomCount(); i++) {
			pyridine6 += inputPNH[i][0];
			pyridine5 += inputPNH[i][1];
			pyridineNH6 += inputPNH[i][2];
			pyrroleNH5 += inputPNH[i][3];
		}
		inputPyrInfo = new int[4];
		inputPyrInfo[0] = pyridine6;
		inputPyrInfo[1] = pyridine5;
		inputPyrInfo[2] = pyridineNH6;
		inputPyrInfo[3] = pyrroleNH5;
	}

	/**
	 * Fills bondInfo for the reference from its own molecule. setUnstableCCBondFlag calls it again
	 * if that row is still missing.
	 */
	private void setReferenceBonds(Tautomerization tt) {
		int refIndex = tCount - 1;
		Molecule m = tt.getTMolecule(refIndex);
		initBondInfo(m, refIndex);
		countOfSp3CCBond(m, refIndex);
	}

	/**
	 * Donor atoms whose CH2 counted in getMissedAromCountScore, with -1 in unused slots. Bonds
	 * touching them are exceptions in setUnstableCCBondFlag.
	 */
	int donFlag[];

	private boolean isMissedAraCH(int ai) {
		for (int i = 0; i < donFlag.length; i++) {
			if (ai == donFlag[i])
				return true;
		}
		return false;
	}

	/**
	 * A lost sp3 C–C bond is excused in three ways. An atom of it may be in donFlag. One atom may
	 * have a double-bonded partner with a heavy neighbour marked in oneTauHBinfo, which is the
	 * proton movement. Or, when neither atom has a double bond, both may still be four-coordinate
	 * counting implicit H.
	 */
	private boolean isException(int bIndx, int ti, Molecule m) {

		MolBond mb = m.getBond(bIndx);
		MolAtom a1 = mb.getAtom1();
		MolAtom a2 = mb.getAtom2();
		int a1i = m.indexOf(a1), a2i = m.indexOf(a2);
		if (isMissedAraCH(a1i) || isMissedAraCH(a2i))
			return true;
		// isDBonded stores the double-bonded partner in actAtom, which the loop below walks.
		if (isDBonded(a1i)) {
			// it means that there is a proton movement in tau
			int L = charge.cHtab[actAtom].length;
			for (int i = 0; i < L; i++) {
				int nb = charge.cHtab[actAtom][i];
				if (nb < atomCount)
					if (oneTauHBinfo[ti][nb] != 0)
						return true;
			}
		} else if (isDBonded(a2i)) {
			// it means that there is a proton movement in tau
			int L = charge.cHtab[actAtom].length;
			for (int i = 0; i < L; i++) {
				int nb = charge.cHtab[actAtom][i];
				if (nb < atomCount)
					if (oneTauHBinfo[ti][nb] != 0)
						return true;
			}
		} else {
			// both atoms of the bond are saturated
			int l1 = a1.getBondCount() + a1.getImplicitHcount();
			int l2 = a2.getBondCount() + a2.getImplicitHcount();
			if (l1 == 4 && l2 == 4)
				return true;
		}
		return false;
	}

	/**
	 * oneTauHBinfo[ti][a] is set to 1 by setFGScore for a vinyl-OH atom found as a gamma partner
	 * of a keto group.
	 */
	int oneTauHBinfo[][];

	private void initBondInfo(Molecule m0, int ti) {
		int z = m0.getBondCount();
		bondInfo[ti] = new int[z];
	}

	/**
	 * Resets the shared atomCount as a side effect; all cHtab hydrogen tests depend on it matching
	 * the molecule just charged.
	 */
	private void initHBinfo(int ti, Molecule m) {
		atomCount = m.getAtomCount();
		oneTauHBinfo[ti] = new int[atomCount];
		for (int i = 0; i < atomCount; i++)
			oneTauHBinfo[ti][i] = 0;
	}

	private void initBondInfo(Molecule m[]) {
		for (int i = 0; i < m.length; i++) {
			int z = m[i].getBondCount();
			bondInfo[i] = new int[z];
		}
	}

	int actValue;

	/**
	 * ma[0] is the center and the rest are its sp3 carbon neighbours. Marks each center–neighbour
	 * bond, and with exactly two neighbours also marks their mutual bond if one exists. actValue
	 * counts only new marks: a center with two bonded neighbours (a three-ring) gives 3.
	 */
	private void setBondInfo(Molecule m, MolAtom[] ma, int ti) {
		int z;
		actValue = 0;
		for (int i = 1; i < ma.length; i++) {
			z = getBondIndex(m, ma[0], ma[i]);
			if (z != -1) {
				if (bondInfo[ti][z] != 1) {
					bondInfo[ti][z] = 1;
					actValue++;
				}
			}
		}
		if (ma.length == 3) {
			z = getBondIndex(m, ma[1], ma[2]);
			if (z != -1) {
				if (bondInfo[ti][z] != 1) {
					bondInfo[ti][z] = 1;
					actValue++;
				}
			}
		}
	}

	/**
	 * Writes one tautomer's bond marks to standard error.
	 */
	private void printBondInfo(int ti) {
		for (int i = 0; i < bondInfo[ti].length; i++) {
			System.err.print(bondInfo[ti][i] + ", ");
		}
		System.err.println();
	}

	private void printUnstableFlag() {
		for (int i = 0; i < unstableForm.length; i++) {
			System.err.print(unstableForm[i] + ", ");
		}
		System.err.println();
	}

	// sets actAtom to the double bonded neighbour
	private boolean isDBonded(int ai) {
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			int nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (getBondType(ai, nb) == 2) {
					actAtom = nb;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A missing hconj array is raised as a critical charge error, which setSOT checks right after.
	 * Atoms with hconj 1 are then treated as not delocalizable.
	 */
	private void excludeHConjAtoms() {
		for (int i = 0; i < atomCount; i++) {
			if (charge.hconj == null) {
				charge.setCriticalErrorFlag(true);
				return;
			}
			if (charge.hconj[i] == 1)
				charge.delocAble[i] = -1;
		}
	}

	/**
	 * Sums a weight for each atom with an aromatic bond. Polar code 1 gives 0.5; code 2, 200 or
	 * 500 gives 1.5. An exocyclic double bond to O gives 0.5 and to anything else 0.25; a
	 * non-pyrrole-like NH gives 0.5; anything else gives 1.0. Six ring carbons with no polar
	 * groups score 6.0.
	 */
	private void setAromCountScore(Molecule m0, int ti) {
		m0.aromatize(2);
		aromScore[ti] = 0;
		for (int j = 0; j < atomCount; j++) {
			MolAtom a = m0.getAtom(j);
			if (a.hasAromaticBond()) {
				if (charge.getPolarGroups().carboxy[j] == 1) {
					aromScore[ti] += 0.5;
				} else if (charge.getPolarGroups().carboxy[j] == 2)
					aromScore[ti] += 1.5;
				else if (charge.getPolarGroups().carboxy[j] == 200 || charge.getPolarGroups().carboxy[j] == 500)
					aromScore[ti] += 1.5;
				else if (isExocyclicBond(j)) {
					// actExoAtom was set by the isExocyclicBond call in the condition above.
					int pc = charge.atomArray[actExoAtom].getAtno();
					if (pc == 8)
						aromScore[ti] += 0.5;
					else
						aromScore[ti] += 0.25;
				} else if (isNH(j) && !isPyrroleLikeN(j))
					aromScore[ti] += 0.5;
				else
					aromScore[ti] += 1.0;
			}
		}
	}

	/**
	 * For each donor, then each acceptor, that is a non-aromatic four-connected ring carbon, it
	 * adds the missed-CH2 count of its smallest ring, once per ring. An even ring with exactly one
	 * non-delocalizable atom and semi-aromatic code 4 or 8 adds 2 more and sets minorRing. The
	 * aromaticity-break check adds 2 for every such atom, even when its ring was already counted.
	 */
	private int getMissedAromCountScore(Molecule m0, int ti, Tautomerization t) {
		int nc = 0;
		int sum = 0;
		int rc = charge.nonAring.length;
		int ai, used = 100;
		// donFlag is rebuilt, sized to the current donor count, when the reference (input) is
		// scored; it is scored first, so its entries carry over to the other tautomers of the run.
		if (ti == tCount - 1)
			donFlag = null;
		if (donFlag == null) {
			donFlag = new int[t.dCount];
			for (int i = 0; i < t.dCount; i++)
				donFlag[i] = -1;
		}
		if (rc == 0)
			return 0;
		// Marks rings already counted; 100 is the marker value, and fresh entries are 0.
		int usedrindx[] = new int[rc];
		int x = t.dCount + t.aCount, rind, info;
		int inc = 0;
		for (int i = 0; i < x; i++) {
			if (i < t.dCount)
				ai = t.Donors[i];
			else
				ai = t.Acceptors[i - t.dCount];
			int pc = charge.atomArray[ai].getAtno();
			int L = charge.cHtab[ai].length;
			if (!charge.isArA(ai)) {
				if (pc == 6 && L == 4 && charge.getRings().isInRing()[ai]) {
					rind = charge.getSmallestRingIndex(ai);
					if (usedrindx[rind] != used) {
						inc = getMissedCH2InDelocRing(ai, rind);
						// Only donors are recorded, and only when their ring actually contributed.
						if (inc != 0 && i < t.dCount)
							donFlag[i] = ai;
						sum += inc;
						usedrindx[rind] = used;
						info = charge.isSemiAromaticRing(rind);
						if (info == 4 || info == 8) {
							if (isJumperCarbonRing(rind)) {
								int L1 = charge.nonAring[rind].length;
								if ((L1 & 1) != 1) { // even membered ring
									sum += 2;
									minorRing = true;
								}
							}
						}
					}
					if (isAraBreakOccured(ai, rind, t))
						sum += 2;
				}
			}
		}
		return sum;
	}

	// the ring has exactly one non-delocalizable atom
	private boolean isJumperCarbonRing(int ri) {
		int L = charge.nonAring[ri].length;
		int c = 0, ra;
		for (int i = 0; i < L; i++) {
			ra = charge.nonAring[ri][i];
			if (charge.delocAble[ra] == -1)
				c++;
		}
		if (c == 1)
			return true;
		return false;
	}

	/**
	 * True for an even ring whose atom was aromatic in the input molecule; odd rings never count.
	 */
	private boolean isAraBreakOccured(int ai, int ri, Tautomerization t) {
		int L = charge.nonAring[ri].length;
		if ((L & 1) == 1)
			return false;// odd membered ring
		if (isInputAra(ai, t))
			return true;
		return false;
	}

	/**
	 * Counts the ring's delocalizable atoms (c), those among them with an exocyclic keto
	 * heteroatom (ec), and non-delocalizable four-connected carbons (nc). With ec equal to nc it
	 * returns ec, plus 2 when exactly one ring atom is not delocalizable. Example: ec = nc = 1 in
	 * a ring with one non-delocalizable atom gives 3, which the caller turns into -4.5.
	 */
	private int getMissedCH2InDelocRing(int ch2, int rind) {
		int ra, pc;
		int c = 0, nc = 0, ec = 0;
		int sum = 0;
		boolean criticState = false;
		for (int i = 0; i < charge.nonAring[rind].length; i++) {
			ra = charge.nonAring[rind][i];
			pc = charge.atomArray[ra].getAtno();
			if (charge.isDelocable(ra)) {
				c++;
				if (isExceptionCarbon(ra, rind))
					ec++;
			} else if (charge.cHtab[ra].length == 4 && pc == 6) {
				nc++;
			}
		}
		if (charge.nonAring[rind].length - c == 1)
			criticState = true;
		if (ec == nc) {
			sum = ec;
			if (criticState)
				sum += 2;
			return sum;
		}
		return 0;
	}

	// exceptions are the carbons having an exocyclic keto heteroatom
	private boolean isExceptionCarbon(int ai, int rind) {
		if (isAliringExoKetoX(ai, rind))
			return true;
		return false;
	}

	/**
	 * Looks for a neighbour outside any ring that is not carbon, is double bonded to the ring
	 * atom, and has polar code 1.
	 */
	private boolean isAliringExoKetoX(int ra, int rind) {
		int nb, t;
		for (int i = 0; i < charge.cHtab[ra].length; i++) {
			nb = charge.cHtab[ra][i];
			if (nb < atomCount) {
				if (!charge.getRings().isInRing()[nb]) {
					int pc = charge.atomArray[nb].getAtno();
					if (pc != 6) {
						t = getBondType(ra, nb);
						if (t == 2) {
							if (charge.getPolarGroups().carboxy[nb] == 1)
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * b* hold the best scores accepted so far; act* hold the candidate picked by
	 * getLargestFitIndex.
	 */
	double bPolarScore, bFGScore, actFGScore, bAromScore, bRadicalScore, actRadicalScore, actAromScore;
	double bDelocScore, actDelocScore, actPolarScore;
	int bDelocRScore, actDRScore;
	double bSumChargeScore, actSumChargeScore;

	int bDelocProxyScore, actDelocProxyScore;

	/**
	 * Ranks stable tautomers on a fixed key order. Aromatic score, functional-group score and ring
	 * double-bond count are higher-better; radical score is lower-better. Then come proximity
	 * (lower), delocalization (higher), polarizability (higher) and summed charge (higher). On a
	 * full tie the earlier index stays, except in rational mode, where the input index wins.
	 * Example: aromatic 6.0 for both, functional group 1.0 against 2.5, so the second wins.
	 */
	private int getLargestFitIndex() {
		int maxIndex;
		actAromScore = 0;
		actFGScore = 0;
		actRadicalScore = MAXi;
		actPolarScore = 0;
		actDelocScore = 0;
		actDelocProxyScore = MAXi;
		actSumChargeScore = 0;

		maxIndex = -1;
		int prevMaxIndex = maxIndex;
		for (int i = 0; i < tCount; i++) {
			if (!unstableForm[i]) {
				if (aromScore[i] > actAromScore) {
					actAromScore = aromScore[i];
					actDRScore = delocRScore[i];
					actFGScore = fgScore[i];
					actRadicalScore = radicalScore[i];
					actDelocScore = delocScore[i];
					actDelocProxyScore = delocProxyScore[i];
					actPolarScore = polarScore[i];
					actSumChargeScore = sumCharge[i];
					maxIndex = i;
				} else if (aromScore[i] == actAromScore) {
					if (fgScore[i] > actFGScore) {
						actFGScore = fgScore[i];
						actRadicalScore = radicalScore[i];
						actDRScore = delocRScore[i];
						actDelocScore = delocScore[i];
						actDelocProxyScore = delocProxyScore[i];
						actPolarScore = polarScore[i];
						actSumChargeScore = sumCharge[i];
						maxIndex = i;
					} else if (fgScore[i] == actFGScore) {
						if (radicalScore[i] < actRadicalScore) {
							actRadicalScore = radicalScore[i];
							actDRScore = delocRScore[i];
							actDelocScore = delocScore[i];
							actDelocProxyScore = delocProxyScore[i];
							actPolarScore = polarScore[i];
							actSumChargeScore = sumCharge[i];
							maxIndex = i;
						} else if (radicalScore[i] == actRadicalScore) {
							if (delocRScore[i] > actDRScore) {
								actDRScore = delocRScore[i];
								actDelocScore = delocScore[i];
								actDelocProxyScore = delocProxyScore[i];
								actPolarScore = polarScore[i];
								actSumChargeScore = sumCharge[i];
								maxIndex = i;
							} else if (delocRScore[i] == actDRScore) {
								if (delocProxyScore[i] < actDelocProxyScore) {
									actDelocScore = delocScore[i];
									actDelocProxyScore = delocProxyScore[i];
									actPolarScore = polarScore[i];
									actSumChargeScore = sumCharge[i];
									maxIndex = i;
								} else if (delocProxyScore[i] == actDelocProxyScore) {
									if (delocScore[i] > actDelocScore) {
										actDelocScore = delocScore[i];
										actPolarScore = polarScore[i];
										actSumChargeScore = sumCharge[i];
										maxIndex = i;
									} else if (delocScore[i] == actDelocScore) {
										if (polarScore[i] > actPolarScore) {
											actPolarScore = polarScore[i];
											actSumChargeScore = sumCharge[i];
											maxIndex = i;
										} else if (polarScore[i] == actPolarScore) {
											if (sumCharge[i] > actSumChargeScore) {
												actSumChargeScore = sumCharge[i];
												maxIndex = i;
											} else if (sumCharge[i] == actSumChargeScore) {
												if (getRatTauFlag()) {
													if (tCount == i + 1) // the input index is prioritized this time
														maxIndex = i;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// remember the best non-minor tautomer
				if (maxIndex != -1 && !minorForm[maxIndex])
					prevMaxIndex = maxIndex;
			}
		}
		// When the overall best is minor, the last non-minor best is returned instead; this may be
		// -1 if every earlier best was minor.
		if (maxIndex != -1 && minorForm[maxIndex])
			return prevMaxIndex;
		return maxIndex;
	}

	/**
	 * Subtracts the helper's index shift to map a tautomer atom to its input atom, then checks
	 * whether that input atom has an aromatic bond.
	 */
	private boolean isInputAra(int x1, Tautomerization t) {
		MolAtom a1;

		x1 -= t.indxShift[x1];
		a1 = molCopy.getAtom(x1);
		if (a1.hasAromaticBond())
			return true;
		return false;

	}

	/**
	 * Uses the same key order as getLargestFitIndex, comparing the act* values with the bests
	 * passed in (p1 aromatic, p3 functional group, p7 radical, p6 ring double bonds, p5 proximity,
	 * p4 delocalization, p2 polarizability, p8 charge). A full tie returns false, so only strict
	 * improvements are accepted.
	 */
	private boolean isMoreFit(double p1, double p2, double p3, double p4, int p5, int p6, double p7, double p8, int tauInd) {
		if (tauInd == -1)
			return false;
		if (actAromScore > p1)
			return true;
		if (actAromScore == p1) {
			if (actFGScore > p3)
				return true;
			if (actFGScore == p3) {
				if (actRadicalScore < p7) {
					return true;
				}
				if (actRadicalScore == p7) {
					if (actDRScore > p6)
						return true;
					if (actDRScore == p6) {
						if (actDelocProxyScore < p5) {
							return true;
						}
						if (actDelocProxyScore == p5) {
							if (actDelocScore > p4)
								return true;
							if (actDelocScore == p4) {
								if (actPolarScore > p2)
									return true;
								if (actPolarScore == p2) {
									if (actSumChargeScore > p8)
										return true;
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
	 * Walks breadth-first from the atom. It records each heavy atom's bond distance in sAtom and
	 * its visit order in sphere; hydrogens add 0.314·dFact^(d-1) each. The result is 4·(Σ
	 * dFact^(d-1)·res[0] + hInc)² / (Σ res[1] + hydrogen count), or 0 when the denominator is 0.
	 * With dFact 0.75, an atom at distance 3 is weighted 0.5625.
	 */
	private double setAtomSphere(int atom, int shellCount, double dFact) {
		int MAXSPHERE = shellCount;
		int actAtom = atom;
		sphereSize = 0;
		int hCount = 0;
		// sAtom 0 means unvisited. The start atom is never given a distance and is excluded by the
		// sphereAtom != atom test.
		sAtom = new int[atomCount];
		sphere = new int[atomCount];
		for (int i = 0; i < atomCount; i++)
			sphere[i] = -1;
		int distance = 1;
		boolean sChange = true;
		int L;
		double hInc = 0;
		int i = 0;
		// breadth first walk around the atom
		while ((distance < MAXSPHERE + 1) & sChange) {
			sChange = false;
			if (actAtom != -1) {
				L = charge.cHtab[actAtom].length;
				for (int j = 0; j < L; j++) {
					int sphereAtom = charge.cHtab[actAtom][j];
					if (sphereAtom < atomCount) {
						if (sAtom[sphereAtom] == 0) {
							if (sphereAtom != atom) {
								sAtom[sphereAtom] = distance;
								sphere[sphereSize++] = sphereAtom;
							}
						}
					} else {
						hCount++;
						hInc += 0.314 * Math.pow(dFact, distance - 1);
					}
				}
			}
			// sphere doubles as the queue: i is its read position, and -1 marks the end of the
			// atoms found so far.
			if (sphere[i] != -1) {
				actAtom = sphere[i];
				distance = sAtom[actAtom] + 1;
				sChange = true;
			} else
				sChange = false;
			i++;
			if (i == atomCount)
				sChange = false;
		}
		double[] res = { 0, 0, 0 };
		double sum1 = 0, sum2 = 0;
		AtomPolarizabilityTautomter atomPol = new AtomPolarizabilityTautomter(charge);
		for (i = 0; i < sphereSize; i++) {
			int a = sphere[i];
			distance = sAtom[a];

			res = atomPol.getPolarizabilityParameter(a);
			sum1 += Math.pow(dFact, distance - 1) * res[0];
			sum2 += res[1];
		}
		// add the H contribution
		sum2 += (double) hCount;
		sum1 = Math.pow(sum1 + hInc, 2);
		double apol = 0;
		if (sum2 != 0)
			apol = 4 * sum1 / sum2;
		return apol;
	}

	/**
	 * Scores a delocalization island once: its atoms are marked KNOWN, so later atoms of the same
	 * island are skipped. Ring atoms score 1.1 when crossed, and 2.0, 1.2 or 1.5 when centered
	 * among three ring neighbours. Otherwise they score 1.2 with an exocyclic double bond to a
	 * chain atom, else 2.0; chain atoms score 0 when crossed, else 1.0. Only the largest island
	 * sum is kept, so six plain ring atoms give 12.0.
	 */
	private void setDelocScore(Molecule m0, int ai, int maxDist, int ti) {
		if (usedAtom[ai] == -1) {
			charge.getDelocalizationIsland(ai, maxDist);
			double s = 0;
			int size = charge.getSphereSize(), a, delocNBCount;
			for (int i = 0; i < size; i++) {
				a = charge.sAtoms[i];
				delocNBCount = isCrossAtom(m0, a);
				if (charge.isInRing()[a]) {
					if (delocNBCount == 3)
						s += 1.1;
					else if (isThreeRingCentered(a)) {
						if (isDoubleThreeCentered(m0, a))
							s += 2.0;
						else if (delocNBCount == 2)
							s += 1.2;
						else
							s += 1.5;
					} else if (isRingAliBond(m0, a))
						s += 1.2;
					else
						s += 2.0;
				} else {
					if (delocNBCount == 3)
						s += 0.0;
					else
						s += 1.0;
				}
				usedAtom[a] = KNOWN;
			}
			if (delocScore[ti] < s)
				delocScore[ti] = s;
		}
	}

	/**
	 * Returns 0 unless the atom has exactly three cHtab entries, otherwise the number of
	 * delocalizable heavy neighbours. It returns 3 only when all three neighbours are
	 * delocalizable and the bonds are two single and one double.
	 */
	private int isCrossAtom(Molecule m0, int a) {
		int c = 0, nb;
		if (charge.cHtab[a].length != 3)
			return 0;
		for (int i = 0; i < charge.cHtab[a].length; i++) {
			nb = charge.cHtab[a][i];
			if (nb < atomCount) {
				if (charge.delocAble[nb] == 1)
					c++;
			}
		}
		if (c == 3) {
			int c1 = 0;
			int c2 = 0;
			for (int i = 0; i < charge.cHtab[a].length; i++) {
				nb = charge.cHtab[a][i];
				if (getBondType(a, nb) == 1)
					c1++;
				else if (getBondType(a, nb) == 2)
					c2++;
			}
			if (c1 == 2 && c2 == 1)
				return 3;
		}
		return c;
	}

	/**
	 * True when all three counted heavy neighbours are ring atoms.
	 */
	private boolean isThreeRingCentered(int a) {
		int c = 0, nb;
		for (int i = 0; i < charge.cHtab[a].length; i++) {
			nb = charge.cHtab[a][i];
			if (nb < atomCount) {
				if (charge.isInRing()[nb])
					c++;
			}
		}
		if (c == 3)
			return true;
		return false;
	}

	/**
	 * True when a delocalizable ring neighbour joined by a double bond is itself centered among
	 * three ring neighbours.
	 */
	private boolean isDoubleThreeCentered(Molecule m0, int a) {
		int nb;
		for (int i = 0; i < charge.cHtab[a].length; i++) {
			nb = charge.cHtab[a][i];
			if (nb < atomCount) {
				if (charge.delocAble[nb] == 1 && charge.isInRing()[nb] && getBondType(a, nb) == 2) {
					if (isThreeRingCentered(nb))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when a delocalizable neighbour outside any ring is joined by a double bond.
	 */
	private boolean isRingAliBond(Molecule m0, int a) {
		int nb;
		for (int i = 0; i < charge.cHtab[a].length; i++) {
			nb = charge.cHtab[a][i];
			if (nb < atomCount) {
				if (charge.delocAble[nb] == 1 && !charge.isInRing()[nb] && getBondType(a, nb) == 2)
					return true;
			}
		}
		return false;
	}

	int actExoAtom;

	// sets actExoAtom to the non-aromatic double bonded neighbour
	private boolean isExocyclicBond(int a) {
		int nb;
		actExoAtom = -1;
		for (int i = 0; i < charge.cHtab[a].length; i++) {
			nb = charge.cHtab[a][i];
			if (nb < atomCount) {
				if (!charge.isArA(nb)) {
					if (getBondType(a, nb) == 2) {
						actExoAtom = nb;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds the functional-group contribution of one atom. A ketene carbon ends the check;
	 * otherwise atoms with a polar code go through a ladder of codes, groups and properties in
	 * which only the first matching code branch applies. Atoms without a code are scored as
	 * aromatic, semi-aromatic or other. Some branches also set minor flags or mark the tautomer
	 * unstable.
	 */
	private void setFGScore(Molecule m0, int ai, int ti) {
		if (isKeteneCarbon(m0, ai)) {
			fgScore[ti] += -0.5;
		} else if (charge.getPolarGroups().carboxy[ai] != -1) {
			int type = charge.getPolarGroups().carboxy[ai];
			int prop = charge.getPolarGroups().groupProperty[ai];
			int gType = charge.getPolarGroups().groupType[ai];
			// isPhotoInduced returns true when the flag is already set, so once set for a tautomer
			// it stays set.
			if (prop == 8000)
				photoType[ti] = isPhotoInduced(ai, type, gType, ti);
			if (isAlphaDiketo(ai))
				fgScore[ti] += -1.5;
			if (isPyrroleLikeN(ai))
				fgScore[ti] += getAraAzaInc(ai);
			if (charge.getSymbol(ai).equals("N")) {
				fgScore[ti] += getHydrazinAzaInc(ai);
				if (isUnstableYlide(ai, type, gType)) {
					fgScore[ti] += -3.0;
					minorForm[ti] = true;
					unstableForm[ti] = true;
				}
			}
			// Example: an aromatic carbon with code 2 scores +2.0. A non-aromatic oxygen with code
			// 2 double bonded to N+ scores 1.0 - 4.5 = -3.5.
			if (type == 2 || type == 1830) {
				fgScore[ti] += 1.0;
				if (charge.isArA(ai)) {
					if (charge.getSymbol(ai).equals("C"))
						fgScore[ti] += 1.0;
				} else if (type == 2 && charge.getSymbol(ai).equals("O") && isDBonded(ai)
						&& charge.getSymbol(actAtom).equals("N")) {
					MolAtom a = m0.getAtom(actAtom);
					int chg = a.getCharge();
					if (chg == 1)
						fgScore[ti] += -4.5;
				}
			} else if (type == 100 || type == 1300)
				fgScore[ti] += 1.0;
			else if (type == 600 || type == 700) {
				if (prop != 3500)
					fgScore[ti] += 1.0;
			} else if (type == 300) {
				// Group type 7000 under code 300 costs 2 and marks the form minor and unstable.
				if (gType == 7000) {
					fgScore[ti] += -2.0;
					minorForm[ti] = true;
					unstableForm[ti] = true;
				} else if (gType == 870)
					fgScore[ti] += -0.5;
				else if (prop == 735)
					fgScore[ti] += -1.5;
				else if (prop != 600 && prop != 800)
					fgScore[ti] += 1.0;
			} else if (gType == 850)
				fgScore[ti] += 1.5;
			else if (type == 1000) {
				fgScore[ti] += 1.0;
				if (isLonelyROR(ai))
					fgScore[ti] += -1.0;
			} else if (type == 400 || type == 800)
				fgScore[ti] += 1.0;
			else if (type == 1700 && prop == 3200)
				fgScore[ti] += -1.0;
			else if (type == 1700 && prop == -1) {
				fgScore[ti] += 0.5;
				if (isExoQimid(ai))
					minorExoCyciMidelike = true;
				else if (isExoAraImid(ai)) {
					minorAraExoImide = true;
					fgScore[ti] -= 0.5;
				}
			} else if (type == 200 && prop == 409) {
				fgScore[ti] += 1.0;
				if (isDBVinil(ai))
					fgScore[ti] += 0.5;
			} else if (type == 500 && (prop == 409 || prop == 410 || prop == 411)) {
				fgScore[ti] += 1.0;
				if (!charge.getSymbol(ai).equals("N")) {
					if (isBetaPhenolOH(ai))
						fgScore[ti] += 1.5;
				} else
					fgScore[ti] += getAmideGuanidineInc(ai);
				if (isDBVinil(ai))
					fgScore[ti] += 0.5;
			} else if (type == 200 && prop == 410) {
				fgScore[ti] += 1.0;
				if (isDBVinil(ai))
					fgScore[ti] += 0.5;
			} else if (type == 200 && prop == 411) {
				fgScore[ti] += 1.0;
				if (isDBVinil(ai))
					fgScore[ti] += 0.5;
			} else if (prop == 700)
				fgScore[ti] += 1.0;
			else if (type == 1) {
				// Property 1100 skips the negative-charge branch even for anions.
				if (actCHG < 0 && prop != 1100) {
					if (charge.getSymbol(ai).equals("C"))
						fgScore[ti] += 0.0;
					else
						fgScore[ti] += 1.0;
				} else {
					fgScore[ti] += 1.0;
					if (isBetaVinilOHExist(ai))
						fgScore[ti] += 1.5;
					else if (isLonelyKeto(ai))
						fgScore[ti] += -0.25;
					if (isAraBetaNbExist(ai))
						fgScore[ti] += 0.5;
					if (isRingBetaDiketo(ai) && isBetaHExist(actBeta))
						fgScore[ti] += 0.5;
					// isGammaVinilOHExist sets actAlpha, actBeta, actGamma and actVinilOH, which
					// the lines below read. The marked vinyl-OH later excuses lost sp3 bonds in
					// isException.
					if (isGammaVinilOHExist(ai) && !isTheSameRing(actAlpha, actGamma)) {
						oneTauHBinfo[ti][actVinilOH] = 1;
						if (isExoCyclicVinilOH(ai, actAlpha, actBeta))
							fgScore[ti] += 0.5;
						else
							fgScore[ti] += 1.5;
					}
				}
			} else if (prop == 422)
				fgScore[ti] += 1.0;
			else if (type == 1600) {
				fgScore[ti] += 1.0;
				int x = 0;
				// x keeps the exocyclic penalty so that a stable resonance partner adds it back:
				// net +0.5 instead of -0.5.
				if (isExoAliBondExist(ai)) {
					fgScore[ti] += -1.0;
					x = 1;
				}
				if (isDBonded(ai) && isStableResonanceExist(ai, actAtom)) {
					fgScore[ti] += 0.5;
					fgScore[ti] += (double) x;
				}
			} else if (type == 1500) {
				fgScore[ti] += 1.0;
				if (isDBonded(ai) && isStableResonanceExist(ai, actAtom))
					fgScore[ti] += 0.5;
			} else if (type == 1200) {
				fgScore[ti] += 0.45;
				if (isUnstableNitrozoResonant(ai, gType))
					fgScore[ti] += -3.0;
			} else if (type == 900) {
				if (isSemiAraEsterCanBeFormed(m0, ai))
					fgScore[ti] += -0.5;
				else if (prop == 950) {
					if (isBetaKetoExist(ai))
						fgScore[ti] += 1.5;
					else if (isGammaKetoExist(ai) && isGammaKetoAvailable(actAlpha))
						fgScore[ti] += 1.5;
					if (isPrePhCONH2(ai))
						fgScore[ti] += -1.0;
					if (isTauAblePhenol(ai))
						fgScore[ti] += -1.0;
				} else if (gType == 2500) {
					if (isGammaElectronSenderExist(ai))
						fgScore[ti] += 0.25;
					if (isPreAmide(ai, m0)) {
						fgScore[ti] += -3.0;
						minorPreAmide = true;
					} else if (isPrePhosphine(ai, m0))
						fgScore[ti] += -1.0;
					fgScore[ti] += 0.5;
					boolean exo = false;
					if (isExoCyclicVinilOH(ai)) {
						fgScore[ti] += -0.5;
						exo = true;
					}
					// isBetaKetoExist also sets countInfo, so the test below must follow it. More
					// than one vinyl-OH on the alpha atom costs 2.
					boolean betaketo = isBetaKetoExist(ai);
					if (countInfo > 1)
						fgScore[ti] += -2.0;
					if (betaketo)
						fgScore[ti] += 1.5;
					else if (isGammaKetoExist(ai) && isGammaKetoAvailable(actAlpha)) {
						if (exo) {
							if (charge.getPolarGroups().carboxy[actGamma] == 200)
								fgScore[ti] += 1.5;
							else
								fgScore[ti] += 0.5;
						} else if (actGamma != -1) {
							if (charge.getPolarGroups().carboxy[actGamma] == 300)
								fgScore[ti] += 1.0;
						} else
							fgScore[ti] += 1.5;
					}
				} else if (isInstableXHAlcohol(ai, m0))
					fgScore[ti] += -2.0;
			} else if (type == 950) {
				if (gType == 2500 && isGammaKetoExist(ai)) {
					if (isGammaKetoAvailable(actAlpha))
						fgScore[ti] += 1.5;
					else if (isDBVinil(ai)) {
					}
				}
			} else if (type == 880) {
				if (prop == 550)
					fgScore[ti] += 0.5;
			} else if (type == 1100 && charge.isArA(ai)) {
				int y = charge.findSmallestAraRing(ai);
				if (isKetoAraRing(y))
					fgScore[ti] += 1.0;
			}
		} else if (charge.isArA(ai)) {
			if (actCHG == 0) {
				if (isExocyclicBond(ai)) {
					fgScore[ti] += 0.5;
					if (charge.getSymbol(actExoAtom).equals("C")) {
						fgScore[ti] += -0.5;
						minorExoC = true;
					}
				} else if (isSimpleAraNHRing(ai)) {
					if (isExoCCAraRing(actAraRingIndex))
						fgScore[ti] += -0.5;
					else {
						if (isABN(ai))
							fgScore[ti] += 1.0;
						else {
							fgScore[ti] += 0.5;
							if (actAraRingIndex != -1) {
								if (charge.aAtoms[actAraRingIndex].length == 6)
									fgScore[ti] += -2.6;
							}
						}
					}
					fgScore[ti] += getAraNHbetaAraInc(ai);
				} else if (isAraNHImidlike(ai)) {
					fgScore[ti] += -1.0;
				} else if (isMinorLactImid(ai, actExoAtom)) {
					minorAraLactamidLike = true;
					minorAraExoImide = true;
					fgScore[ti] += -1.0;
				} else if (isCrossEndedAraNH(ai)) {
					fgScore[ti] += 1.5;
				} else {
					if (charge.getSymbol(ai).equals("N")) {
						fgScore[ti] += getPyrroleInc(ai);
					} else
						fgScore[ti] += 1.0;
				}
			} else if (actCHG != 0) {
				if (charge.getSymbol(ai).equals("C")) {
					if (actCHG < 0) // a carbanion formation
						fgScore[ti] += -1.0;
					else
						fgScore[ti] += 0.0;
				} else
					fgScore[ti] += 0.85;
			} else
				fgScore[ti] += 0.85;
		} else if (charge.sAra[ai] == 1) {
			if (actCHG == 0) {
				if (isExocyclicBond(ai))
					fgScore[ti] += 0.5;
				else
					fgScore[ti] += 1.0;
			} else if (actCHG != 0) {
				if (charge.getSymbol(ai).equals("C")) {
					if (actCHG < 0) // a carbanion formation
						fgScore[ti] += 0.5;
					else
						// carbenium formation
						fgScore[ti] += 0.5;
				} else
					fgScore[ti] += 0.85;
			} else
				fgScore[ti] += 0.85;
		} else {
			// Cationic N with a double-bonded partner that has its own exocyclic double bond costs
			// 0.5. A cationic heteroatom with a double bond and a metal neighbour gains 1.0.
			if (actCHG > 0) {

				if (charge.getSymbol(ai).equals("N")) {

					if (isEXoNbExist(ai, m0)) {
						fgScore[ti] += -0.5;
					}
				} else if (!charge.getSymbol(ai).equals("C")) {
					if (isDBonded(ai)) {
						if (isMetalNbExist(ai, m0)) {
							fgScore[ti] += 1.0;
						}
					}
				}
			} else if (isDBonded(ai)) {
				if (isKetoNbExist(ai, actAtom, false)) {
					fgScore[ti] += 1.0;
				}
				if (charge.getSymbol(ai).equals("C")) {
					if (isEXoAliDBExist(ai, m0)) {
						fgScore[ti] += -0.5;
					}
					if (isPreSulfinImineLike(ai, m0))
						fgScore[ti] += -2.0;
				}
			} else if (charge.hconj[ai] == 1)
				fgScore[ti] += 0.5;

			else if (isOverLoadedCarbon(ai)) {
				fgScore[ti] += -0.5;
			}
		}
	}

	/**
	 * Aromatic atoms never qualify. Code 950 with group 2500 qualifies when an isoster keto is
	 * found: in a fully delocalizable five-membered non-aromatic ring for a ring atom, or anywhere
	 * (ring index -1) for a chain atom.
	 */
	private boolean isPhotoInduced(int ai, int t, int g, int ti) {
		if (charge.isArA(ai))
			return false;
		int rind;
		if (photoType[ti])
			return true;
		else if (t == 950 && g == 2500) {
			if (charge.isInRing()[ai]) {
				rind = charge.getSmallestRingIndex(ai);
				if (charge.nonAring[rind].length == 5) {
					if (isDelocRing(ai, rind)) {
						if (isIsosterKetoExist(ai, rind))
							return true;
					}
				}
			} else if (isIsosterKetoExist(ai, -1))
				return true;
		}
		return false;
	}

	/**
	 * True only when every atom of the non-aromatic ring has delocAble 1.
	 */
	private boolean isDelocRing(int ai, int rind) {
		for (int i = 0; i < charge.nonAring[rind].length; i++) {
			int ra = charge.nonAring[rind][i];
			if (charge.delocAble[ra] != 1)
				return false;
		}
		return true;
	}

	/**
	 * Looks for a carbon neighbour with an exocyclic double bond into a different ring. That ring
	 * must have a neighbour in it carrying property 8000, code 1 and group 21, inside a fully
	 * delocalizable ring.
	 */
	private boolean isIsosterKetoExist(int ai, int rind) {
		int L = charge.cHtab[ai].length;
		for (int i = 0; i < L; i++) {
			int nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				int pc = charge.atomArray[nb].getAtno();
				if (pc == 6) {
					if (isExocyclicBond(nb)) {
						if (charge.isInRing()[actExoAtom]) {
							int ri = charge.getSmallestRingIndex(actExoAtom);
							if (ri != rind) {
								if (isIsoteroKetoNbExist(actExoAtom, ri))
									return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isIsoteroKetoNbExist(int actExoAtom, int ri) {
		int ai = actExoAtom;
		int L = charge.cHtab[ai].length;
		for (int i = 0; i < L; i++) {
			int nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (charge.isInRing()[nb]) {
					int rii = charge.getSmallestRingIndex(nb);
					if (rii == ri) {
						if (isDelocRing(nb, rii)) {
							int type = charge.getPolarGroups().carboxy[nb];
							int gType = charge.getPolarGroups().groupType[nb];
							int prop = charge.getPolarGroups().groupProperty[nb];
							if (prop == 8000) {
								if (type == 1 && gType == 21)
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
	 * True when the exocyclic partner is N and the atom itself is an aromatic N; -1 means no
	 * exocyclic partner.
	 */
	private boolean isMinorLactImid(int ai, int actExo) {
		if (actExo == -1)
			return false;
		if (charge.getSymbol(actExo).equals("N")) {
			if (charge.getSymbol(ai).equals("N") && charge.isArA(ai)) {
				if (charge.getSymbol(ai).equals("N"))
					return true;
			}
		}
		return false;
	}

	/**
	 * True when at least two heavy neighbours each have a double bond of their own.
	 */
	private boolean isDBVinil(int ai) {
		int c = 0, nb;
		int L = charge.cHtab[ai].length;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (isDBonded(nb))
					c++;
			}
		}
		if (c > 1)
			return true;
		return false;
	}

	/**
	 * Requires a cationic ring atom whose double-bonded partner is carbon.
	 */
	private boolean isExoQimid(int ai) {
		if (actCHG == 1) {
			if (isDBonded(ai)) {
				if (charge.isInRing()[ai]) {
					if (charge.getSymbol(actAtom).equals("C"))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the double-bonded partner is an aromatic carbon.
	 */
	private boolean isExoAraImid(int ai) {
		if (isDBonded(ai)) {
			if (charge.isArA(actAtom) && charge.getSymbol(actAtom).equals("C"))
				return true;
		}
		return false;
	}

	/**
	 * True when a single-bonded neighbour other than d_nb has a polar code and a double bond of
	 * its own.
	 */
	private boolean isStableResonanceExist(int ai, int d_nb) {
		int type, nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount && nb != d_nb) {
				if (getBondType(ai, nb) == 1) {
					type = charge.getPolarGroups().carboxy[nb];
					if (type != -1) {
						if (isDBonded(nb))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The last aromatic carbon neighbour without a polar code decides the increment.
	 */
	private double getAmideGuanidineInc(int nh) {
		int nb, type;
		double inc = 0;
		for (int i = 0; i < charge.cHtab[nh].length; i++) {
			nb = charge.cHtab[nh][i];
			if (nb < atomCount) {
				type = charge.getPolarGroups().carboxy[nb];
				if (charge.isArA(nb)) {
					if (type == -1 && charge.getSymbol(nb).equals("C"))
						inc = calcAmideGuanidineInc(nb);
				}
			}
		}
		return inc;
	}

	/**
	 * Looks at which of codes 500, 2150 and 880 occur among the neighbours. All three, or 2150
	 * with 880, give +0.5; 500 with 880 or with 2150 gives -0.5; anything else gives 0.
	 */
	private double calcAmideGuanidineInc(int ai) {
		int type, nb, a = 0, b = 0, c = 0;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				type = charge.getPolarGroups().carboxy[nb];
				if (type == 500)
					a = 1;
				else if (type == 2150)
					b = 1;
				else if (type == 880)
					c = 1;
			}
		}
		if (a + b + c == 3)
			return 0.5;
		if (b + c == 2)
			return 0.5;
		if (a + c == 2)
			return -0.5;
		if (a + b == 2)
			return -0.5;
		return 0;
	}

	private boolean isSimplePyridine(int ai) {
		int type, nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				type = charge.getPolarGroups().carboxy[nb];
				if (type == 1)
					return false;
			}
		}
		return true;
	}

	/**
	 * True for a chain atom whose double-bonded partner is in a ring.
	 */
	private boolean isExoAliBondExist(int ai) {
		if (isDBonded(ai)) {
			if (charge.isInRing()[ai])
				return false;
			if (charge.isInRing()[actAtom])
				return true;
		}
		return false;
	}

	/**
	 * True when an aromatic N two bonds away has two cHtab entries, or three entries including a
	 * hydrogen.
	 */
	private boolean isPrePhCONH2(int ai) {
		int nb, nnb, z;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				for (int j = 0; j < charge.cHtab[nb].length; j++) {
					nnb = charge.cHtab[nb][j];
					if (nnb < atomCount && nnb != ai) {
						if (charge.isArA(nnb)) {
							if (charge.getSymbol(nnb).equals("N")) {
								z = charge.cHtab[nnb].length;
								if (z == 2)
									return true;
								if (z == 3) {
									if (isHExist(nnb))
										return true;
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
	 * True for a four-connected carbon with at least three neighbours of code 1.
	 */
	private boolean isOverLoadedCarbon(int ai) {

		if (!charge.getSymbol(ai).equals("C"))
			return false;
		int L = charge.cHtab[ai].length, nb, type, j = 0;
		if (L == 4) {
			for (int i = 0; i < L; i++) {
				nb = charge.cHtab[ai][i];
				if (nb < atomCount) {
					type = charge.getPolarGroups().carboxy[nb];
					if (type == 1)
						j++;
				}
			}
		}
		if (j >= 3)
			return true;
		return false;
	}

	/**
	 * True when a sulfur or phosphorus neighbour has a single-bonded non-carbon neighbour that
	 * carries a hydrogen.
	 */
	private boolean isPreSulfinImineLike(int ca, Molecule m) {

		int ac = m.getAtomCount(), nb, pc;
		for (int i = 0; i < charge.cHtab[ca].length; i++) {
			nb = charge.cHtab[ca][i];
			if (nb < ac) {
				pc = charge.atomArray[nb].getAtno();
				if (pc == 16 || pc == 15) {
					if (isSingleBondedXExist(nb, true, m))
						return true;
				}
			}
		}
		return false;
	}

	private boolean isYlideLike(int ai, int nb) {
		int type = charge.getPolarGroups().carboxy[ai];
		int prop = charge.getPolarGroups().groupProperty[ai];
		if (type == 1880 || (type == 1200 && prop == 1950))
			return true;
		return false;
	}

	/**
	 * Code 1880 only: needs both a negatively charged non-oxygen neighbour and a neutral oxygen
	 * neighbour.
	 */
	private boolean isUnstableYlide(int ai, int type, int gType) {
		int nb;
		boolean cond1 = false, cond2 = false;
		if (type == 1880) {
			for (int i = 0; i < charge.cHtab[ai].length; i++) {
				nb = charge.cHtab[ai][i];
				if (nb < atomCount) {
					if (charge.atomArray[nb].getCharge() < 0) {
						if (charge.atomArray[nb].getAtno() != 8)
							cond1 = true;
					} else if (charge.atomArray[nb].getCharge() == 0) {
						if (charge.atomArray[nb].getAtno() == 8)
							cond2 = true;
					}
				}
			}
			if (cond1 && cond2)
				return true;
		}
		return false;
	}

	private boolean isUnstableProtonatedNitro(int gType) {
		if (gType == 7000)
			return true;
		return false;
	}

	private boolean isUnstableNitrozoResonant(int ai, int gType) {
		if (gType == 2200)
			return true;
		return false;
	}

	/**
	 * Three-connected neutral or two-connected anionic N go through getAraAzaInc; others get 1.0.
	 */
	private double getPyrroleInc(int ai) {
		int L = charge.cHtab[ai].length;
		int chg = charge.atomArray[ai].getCharge();
		if ((L == 3 && chg == 0) || (L == 2 && chg == -1))
			return getAraAzaInc(ai);
		return 1.0;
	}

	/**
	 * isAraAza result 1 gives 1.5, 2 gives -0.5, and anything else gives 1.0.
	 */
	private double getAraAzaInc(int n) {
		int t = isAraAza(n);
		if (t == 1)
			return 1.5;
		else if (t == 2)
			return -0.5;
		else
			return 1.0;
	}

	private boolean isBetaHExist(int beta) {
		if (charge.atomArray[beta].getImplicitHcount() != 0)
			return true;
		return false;
	}

	/**
	 * Needs a single-connected keto atom double bonded to a ring root that has another keto root
	 * two bonds away in the same ring; isBetaRingKetoExist leaves actBeta for the hydrogen check
	 * in setFGScore.
	 */
	private boolean isRingBetaDiketo(int ketoOx) {
		int L = charge.cHtab[ketoOx].length;
		if (L != 1)
			return false;
		int ketoroot1;
		int ketoroot2;
		for (int i = 0; i < L; i++) {
			ketoroot1 = charge.cHtab[ketoOx][i];
			if (ketoroot1 < atomCount && ketoroot1 != ketoOx && getBondType(ketoOx, ketoroot1) == 2)
				if (isBetaRingKetoExist(ketoroot1)) {
					ketoroot2 = actAtom;
					if (isTheSameRing(ketoroot1, ketoroot2))
						return true;
				}
		}
		return false;
	}

	int actAlpha, actBeta, actGamma, actVinilOH;
	int actGammaKeto[];
	int actAtoms[];

	/**
	 * On success sets actAtom and actGamma to the second keto root, actAlpha to the first and
	 * actBeta to the atom between them.
	 */
	private boolean isBetaRingKetoExist(int ketoroot1) {
		if (!charge.isInRing()[ketoroot1])
			return false;
		int L = charge.cHtab[ketoroot1].length;
		int nb, ketoroot2, nnb;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ketoroot1][i];
			if (nb < atomCount) {
				for (int j = 0; j < charge.cHtab[nb].length; j++) {
					nnb = charge.cHtab[nb][j];
					if (nnb < atomCount && nnb != ketoroot1) {
						ketoroot2 = nnb;
						if (charge.isInRing()[ketoroot2]) {
							if (isKetoRoot(ketoroot2)) {
								actAtom = ketoroot2;
								actAlpha = ketoroot1;
								actBeta = nb;
								actGamma = ketoroot2;
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isRingConnected(int ai) {
		int root;
		int L = charge.cHtab[ai].length;
		for (int i = 0; i < L; i++) {
			root = charge.cHtab[ai][i];
			if (root < atomCount && root != ai)
				return true;
		}
		return false;
	}

	/**
	 * Returns false for -1 or an aromatic/non-aromatic mix. Otherwise it compares the smallest
	 * rings of the matching kind: the same ring, or either atom lying in the other's ring, counts
	 * as the same.
	 */
	private boolean isTheSameRing(int aIndex1, int aIndex2) {
		if (aIndex1 != -1 && aIndex2 != -1) {
			if (charge.isArA(aIndex1) && !charge.isArA(aIndex2))
				return false;
			if (charge.isArA(aIndex2) && !charge.isArA(aIndex1))
				return false;
			if (charge.isArA(aIndex1) && charge.isArA(aIndex2)) {
				int ri1 = charge.getSmallestAraRingIndex(aIndex1);
				int ri2 = charge.getSmallestAraRingIndex(aIndex2);
				if (ri1 != -1 && ri2 != -1) {
					if (ri1 == ri2)
						return true; // it is the same ring
					else if (!isAgreeFromAtomToAtom(charge.aAtoms[ri1], aIndex2)
							&& !isAgreeFromAtomToAtom(charge.aAtoms[ri2], aIndex1)) {
						return false;
					}
					// one atom is in the ring of the other
					return true;
				} else {
					return false;
				}
			} else {
				int ri1 = charge.getSmallestRingIndex(aIndex1);
				int ri2 = charge.getSmallestRingIndex(aIndex2);
				if (ri1 != -1 && ri2 != -1) {
					if (ri1 == ri2)
						return true; // it is the same ring
					else if (!isAgreeFromAtomToAtom(charge.nonAring[ri1], aIndex2)
							&& !isAgreeFromAtomToAtom(charge.nonAring[ri2], aIndex1)) {
						return false;
					}
					// one atom is in the ring of the other
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	private boolean isAgreeFromAtomToAtom(int[] rind, int ai) {
		int L = rind.length;
		for (int i = 0; i < L; i++) {
			if (rind[i] == ai)
				return true;
		}
		return false;
	}

	/**
	 * True when a neighbour with a single cHtab entry is a non-carbon joined by a double bond.
	 */
	private boolean isKetoRoot(int ketoroot) {
		int L = charge.cHtab[ketoroot].length;
		int X;
		for (int i = 0; i < L; i++) {
			X = charge.cHtab[ketoroot][i];
			if (X < atomCount) {
				if (isDBonded(X) && charge.cHtab[X].length == 1) {
					if (charge.atomArray[X].getAtno() != 6)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * From a single-connected keto atom it scans the root's other neighbours. A match is a
	 * double-bonded partner with a vinyl-OH neighbour, an aromatic atom with a phenol-OH two bonds
	 * on, or a vinyl-OH two bonds on from a chain root. It sets actAlpha, actBeta and actGamma on
	 * success.
	 */
	private boolean isGammaVinilOHExist(int ketoOx) {
		int L = charge.cHtab[ketoOx].length;
		if (L != 1)
			return false;
		int ketoroot, vinilRoot;
		for (int i = 0; i < L; i++) {
			ketoroot = charge.cHtab[ketoOx][i];
			if (ketoroot < atomCount && ketoroot != ketoOx && getBondType(ketoOx, ketoroot) == 2) {
				int LL = charge.cHtab[ketoroot].length;
				int nb, phenolRoot;
				for (int j = 0; j < LL; j++) {
					nb = charge.cHtab[ketoroot][j];
					if (nb < atomCount && nb != ketoOx) {
						if (isDBonded(nb)) {
							vinilRoot = actAtom;
							if (isVinilNbExist(vinilRoot)) {
								actAlpha = ketoroot;
								actBeta = nb;
								actGamma = vinilRoot;
								return true;
							}
						} else if (charge.isArA(nb)) {
							int LLL = charge.cHtab[nb].length;
							for (int k = 0; k < LLL; k++) {
								int nnb = charge.cHtab[nb][k];
								if (nnb < atomCount && nnb != ketoroot) {
									phenolRoot = nnb;
									if (isPhenolNbExist(phenolRoot)) {
										actAlpha = ketoroot;
										actBeta = nb;
										actGamma = phenolRoot;
										return true;
									}
								}
							}
						} else if (isBetaVinilOH(nb)) {
							if (!charge.isInRing()[ketoroot]) {
								actAlpha = ketoroot;
								actBeta = nb;
								vinilRoot = actAtom;
								actGamma = vinilRoot;
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isVinilNbExist(int ai) {
		int L = charge.cHtab[ai].length;
		int nb;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (isVinilOH(nb))
					return true;
			}
		}
		return false;
	}

	/**
	 * True when a neighbour of the root qualifies as a phenol-OH through isPhenolOH.
	 */
	private boolean isPhenolNbExist(int phenolroot) {
		int L = charge.cHtab[phenolroot].length;
		int nb;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[phenolroot][i];
			if (nb < atomCount) {
				if (isPhenolOH(nb, phenolroot))
					return true;
			}
		}
		return false;
	}

	private boolean isBetaVinilOHExist(int ketoOx) {
		int L = charge.cHtab[ketoOx].length;
		if (L != 1)
			return false;
		int ketoroot;
		for (int i = 0; i < L; i++) {
			ketoroot = charge.cHtab[ketoOx][i];
			if (ketoroot < atomCount && ketoroot != ketoOx && getBondType(ketoOx, ketoroot) == 2) {
				if (isBetaVinilOH(ketoroot))
					return true;
			}
		}
		return false;
	}

	/**
	 * Searches two bonds out from the root for a phenol-OH.
	 */
	private boolean isBetaPhenolOH(int ketoroot) {
		int L = charge.cHtab[ketoroot].length;
		int nb, nnb;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ketoroot][i];
			if (nb < atomCount) {
				for (int j = 0; j < charge.cHtab[nb].length; j++) {
					nnb = charge.cHtab[nb][j];
					if (nnb < atomCount && nnb != ketoroot) {
						if (isPhenolOH(nnb, nb))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Searches two bonds out for a vinyl-OH and leaves the middle atom in actAtom.
	 */
	private boolean isBetaVinilOH(int ketoroot) {
		int L = charge.cHtab[ketoroot].length;
		int nb, nnb;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ketoroot][i];
			if (nb < atomCount) {
				for (int j = 0; j < charge.cHtab[nb].length; j++) {
					nnb = charge.cHtab[nb][j];
					if (nnb < atomCount && nnb != ketoroot) {
						if (isVinilOH(nnb)) {
							actAtom = nb;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Code 900 with group 2500 counts as vinyl-OH; actVinilOH is set as a side effect.
	 */
	private boolean isVinilOH(int ai) {
		int type = charge.getPolarGroups().carboxy[ai];
		int gType = charge.getPolarGroups().groupType[ai];
		if (type == 900 && gType == 2500) {
			actVinilOH = ai;
			return true;
		}
		return false;
	}

	// the vinil-OH is exocyclic: its alpha atom is not in a ring, but is double
	// bonded to a ring atom
	private boolean isExoCyclicVinilOH(int vinOH) {
		int L = charge.cHtab[vinOH].length;
		int alpha, beta;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[vinOH][i];
			if (alpha < atomCount) {
				for (int j = 0; j < charge.cHtab[alpha].length; j++) {
					beta = charge.cHtab[alpha][j];
					if (beta < atomCount && beta != vinOH) {
						if (getBondType(beta, alpha) == 2
								&& (charge.isArA(beta) || charge.isInRing()[beta])) {
							if (!charge.isArA(alpha) && !charge.isInRing()[alpha])
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * With known alpha and beta it tests only that pair; with either -1 it falls back to scanning
	 * all neighbours.
	 */
	private boolean isExoCyclicVinilOH(int vinOH, int alpha, int beta) {
		if (alpha != -1 && beta != -1) {
			if (getBondType(beta, alpha) == 2 && (charge.isArA(beta) || charge.isInRing()[beta])) {
				if (!charge.isArA(alpha) && !charge.isInRing()[alpha])
					return true;
			}
			return false; // false means not exo cyclic
		} else
			return isExoCyclicVinilOH(vinOH);
	}

	/**
	 * Code 900 on an atom whose root is aromatic; sets actVinilOH.
	 */
	private boolean isPhenolOH(int ai, int root) {
		int type = charge.getPolarGroups().carboxy[ai];
		boolean ara = charge.isArA(root);
		if (type == 900 && ara) {
			actVinilOH = ai;
			return true;
		}
		return false;
	}

	/**
	 * isPhenol leaves the aromatic carbon in actAtom for the ring test.
	 */
	private boolean isTauAblePhenol(int oh) {
		if (isPhenol(oh)) {
			if (isAraPyrNExist(actAtom))
				return true;
		}
		return false;
	}

	private boolean isPhenol(int oh) {
		int type = charge.getPolarGroups().carboxy[oh];
		int alpha;
		int L = charge.cHtab[oh].length, pc;
		if (type != 900)
			return false;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[oh][i];
			if (alpha < atomCount) {
				if (charge.isArA(alpha)) {
					pc = charge.atomArray[alpha].getAtno();
					if (pc == 6) {
						actAtom = alpha;
						return true;
					}
				}
			}
		}
		return false;
	}

	int actAraRingIndex;

	/**
	 * Picks ring atoms of the smallest aromatic ring by adjacency to the root and to each other.
	 * It returns true if a picked alpha or gamma atom has code 2150. actAraRingIndex is set to the
	 * ring.
	 */
	private boolean isAraPyrNExist(int root) {
		int y = charge.findSmallestAraRing(root);
		if (y == -1)
			return false;
		actAraRingIndex = y;
		int i = 0, j = 0, k = 0, ra;
		int a[] = new int[2], b[] = new int[2], g[] = new int[2];
		boolean alphaN = false, gammaN = false;

		for (; i < charge.aAtoms[y].length && j < 2; i++) {
			ra = charge.aAtoms[y][i];
			if (isNbAtoms(root, ra)) { // alpha ring atoms
				a[j] = ra;
				j++;
			}
		}
		i = 0;
		j = 0;
		for (; i < charge.aAtoms[y].length && j < 2; i++) {
			ra = charge.aAtoms[y][i];
			if (ra != root && !isNbAtoms(ra, a)) {
				b[j] = ra;
				j++;
			}
		}
		i = 0;
		j = 0;
		for (; i < charge.aAtoms[y].length && j < 2; i++) {
			ra = charge.aAtoms[y][i];
			if (ra != root && !isNbAtoms(ra, a) && !isNbAtoms(ra, b)) {
				g[j] = ra;
				j++;
			}
		}
		for (i = 0; i < a.length; i++) {
			if (charge.getPolarGroups().carboxy[a[i]] == 2150)
				alphaN = true;
		}
		for (i = 0; i < g.length; i++) {
			if (charge.getPolarGroups().carboxy[g[i]] == 2150)
				gammaN = true;
		}
		if (!alphaN && !gammaN)
			return false;
		return true;
	}

	private boolean isNbAtoms(int a1, int a2) {
		int nb;
		for (int i = 0; i < charge.cHtab[a1].length; i++) {
			nb = charge.cHtab[a1][i];
			if (nb == a2)
				return true;
		}
		return false;
	}

	/**
	 * True when a1 is bonded to any atom in the array.
	 */
	private boolean isNbAtoms(int a1, int[] a) {
		int nb;
		for (int j = 0; j < a.length; j++) {
			for (int i = 0; i < charge.cHtab[a1].length; i++) {
				nb = charge.cHtab[a1][i];
				if (nb == a[j])
					return true;
			}
		}
		return false;
	}

	private int getVinilOHCount(int alpha) {
		int L = charge.cHtab[alpha].length, nb, c = 0;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[alpha][i];
			if (nb < atomCount) {
				if (isVinilOH(nb))
					c++;
			}
		}
		return c;
	}

	int countInfo;

	/**
	 * countInfo holds the vinyl-OH count of the last alpha examined before returning.
	 */
	private boolean isBetaKetoExist(int vinilOH) {
		int L = charge.cHtab[vinilOH].length;
		int alpha;
		countInfo = 0;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[vinilOH][i];
			if (alpha < atomCount) {
				countInfo = getVinilOHCount(alpha);
				if (isKetoGroupNb(alpha))
					return true;
			}
		}
		return false;
	}

	/**
	 * Looks for a double-bonded beta atom next to an electron sender: an otherwise bare code 900,
	 * 950 or 1000 group, or an all-carbon carbon bearing H.
	 */
	private boolean isGammaElectronSenderExist(int vinilOH) {
		int L = charge.cHtab[vinilOH].length;
		int alpha, beta, LL;
		actAlpha = -1;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[vinilOH][i];
			if (alpha < atomCount) {
				LL = charge.cHtab[alpha].length;
				for (int j = 0; j < LL; j++) {
					beta = charge.cHtab[alpha][j];
					if (beta < atomCount && beta != vinilOH) {
						if (getBondType(beta, alpha) == 2) {
							if (isESenderNb(beta, alpha)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isESenderNb(int beta, int alpha) {
		int nb;
		int L = charge.cHtab[beta].length;
		int t;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[beta][i];
			if (nb < atomCount && nb != alpha) {
				t = charge.getPolarGroups().carboxy[nb];
				if (t == 900 || t == 950 || t == 1000) {
					if (isEmptyNb(nb, beta))
						return true;
				} else if (isEHyperCarbon(nb))
					return true;
			}
		}
		return false;
	}

	/**
	 * True when no heavy neighbour other than beta has a polar code.
	 */
	private boolean isEmptyNb(int ai, int beta) {
		int nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount && nb != beta) {
				if (charge.getPolarGroups().carboxy[nb] != -1)
					return false;
			}
		}
		return true;
	}

	private boolean isEHyperCarbon(int ai) {
		if (getHCount(ai) == 0)
			return false;
		if (isCEnviorement(ai))
			return true;
		return false;
	}

	private int getHCount(int ai) {
		return charge.atomArray[ai].getImplicitHcount();
	}

	private boolean isCEnviorement(int ai) {
		int nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount && charge.atomArray[nb].getAtno() != 6)
				return false;
		}
		return true;
	}

	/**
	 * Accepts double (2) or aromatic (4) beta bonds; actAlpha is -1 unless a keto group is found.
	 */
	private boolean isGammaKetoExist(int vinilOH) {
		int L = charge.cHtab[vinilOH].length;
		int alpha;
		int beta, LL;
		actAlpha = -1;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[vinilOH][i];
			if (alpha < atomCount) {
				LL = charge.cHtab[alpha].length;
				for (int j = 0; j < LL; j++) {
					beta = charge.cHtab[alpha][j];
					if (beta < atomCount && beta != vinilOH) {
						if (getBondType(beta, alpha) == 2) {
							if (isKetoGroupNb(beta)) {
								actAlpha = alpha;
								return true;
							}
						} else if (getBondType(beta, alpha) == 4) {
							if (isKetoGroupNb(beta)) {
								actAlpha = alpha;
								actBeta = beta;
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
	 * Collects alpha's neighbours that are joined by a single or aromatic bond and are double
	 * bonded to a single-connected non-carbon. actGamma is the last one found.
	 */
	private boolean isKetoGroupNb(int alpha) {
		int L = charge.cHtab[alpha].length;
		int ketoroot;
		int hit = 0, X;
		actGamma = -1;
		actGammaKeto = new int[L];
		for (int i = 0; i < L; i++)
			actGammaKeto[i] = -1;
		for (int i = 0; i < L; i++) {
			ketoroot = charge.cHtab[alpha][i];
			if (ketoroot < atomCount) {
				if ((getBondType(alpha, ketoroot) == 1
						|| getBondType(alpha, ketoroot) == 4) && isDBonded(ketoroot)) {
					X = actAtom;
					if (charge.cHtab[X].length == 1 && charge.atomArray[X].getAtno() != 6) {
						actGamma = ketoroot;
						actGammaKeto[hit] = actGamma;
						hit++;
					}
				}
			}
		}
		if (hit != 0)
			return true;
		return false;

	}

	// there is a keto nb which is not part of the alpha ring
	private boolean isGammaKetoAvailable(int alpha) {
		int ag;
		for (int i = 0; i < actGammaKeto.length; i++) {
			ag = actGammaKeto[i];
			if (ag != -1) {
				if (!isTheSameRing(alpha, ag))
					return true;
			}
		}
		return false;
	}

	/**
	 * False for a single-connected oxygen; true when no heavy neighbour is aromatic or has a
	 * double bond.
	 */
	private boolean isLonelyROR(int oxy) {
		int L = charge.cHtab[oxy].length;
		if (L == 1)
			return false;
		int alpha;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[oxy][i];
			if (alpha < atomCount) {
				if (charge.isArA(alpha))
					return false;
				if (isDBonded(alpha))
					return false;
			}
		}
		return true;
	}

	/**
	 * Requires every non-double-bonded heavy neighbour to be a carbon with four cHtab entries.
	 */
	private boolean isLonelyKeto(int ketoroot) {
		int L = charge.cHtab[ketoroot].length;
		int alpha;
		if (L == 1)
			return false;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[ketoroot][i];
			if (alpha < atomCount) {
				if (getBondType(ketoroot, alpha) != 2) {
					if (charge.getAtno(alpha) != 6) {
						return false;
					} else {
						if (charge.cHtab[alpha].length < 4)
							return false;
					}
				}
			}
		}
		return true;
	}

	// the keto group has another keto group in alpha position
	private boolean isAlphaDiketo(int ketoOx1) {
		int L = charge.cHtab[ketoOx1].length, ketoroot1, ketoroot2;

		for (int i = 0; i < L; i++) {
			ketoroot1 = charge.cHtab[ketoOx1][i];
			if (ketoroot1 < atomCount && getBondType(ketoOx1, ketoroot1) == 2)
				if (charge.atomArray[ketoOx1].getAtno() != 6) {
					for (int j = 0; j < charge.cHtab[ketoroot1].length; j++) {
						ketoroot2 = charge.cHtab[ketoroot1][j];
						if (ketoroot2 < atomCount) {
							if (ketoroot2 != ketoOx1) {
								if (isDBonded(ketoroot2)
										&& charge.cHtab[actAtom].length == 1
										&& charge.atomArray[actAtom].getAtno() != 6)
									return true;
							}
						}
					}
				}
		}
		return false;
	}

	/**
	 * True when the double-bonded root of a single-connected keto atom has an aromatic neighbour.
	 */
	private boolean isAraBetaNbExist(int ketoOx) {
		int L = charge.cHtab[ketoOx].length;
		int alpha, beta;
		if (L != 1)
			return false;
		for (int i = 0; i < L; i++) {
			alpha = charge.cHtab[ketoOx][i];
			if (alpha < atomCount && getBondType(ketoOx, alpha) == 2) {// double bond
				// check the beta nb
				for (int j = 0; j < charge.cHtab[alpha].length; j++) {
					beta = charge.cHtab[alpha][j];
					if (beta < atomCount && beta != ketoOx) {
						if (charge.isArA(beta))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when some ring atom has an exocyclic double bond to a non-carbon.
	 */
	private boolean isKetoAraRing(int rIndex) {
		int ra;
		for (int i = 0; i < charge.aAtoms[rIndex].length; i++) {
			ra = charge.aAtoms[rIndex][i];
			if (isExocyclicBond(ra)) {
				// the exocyclic partner is not a carbon
				if (charge.atomArray[actExoAtom].getAtno() != 6)
					return true;
			}
		}
		return false;
	}

	/**
	 * True when a ring carbon has an exocyclic double bond to a carbon; -1 gives false.
	 */
	private boolean isExoCCAraRing(int rIndex) {
		int ra;
		if (rIndex == -1)
			return false;
		for (int i = 0; i < charge.aAtoms[rIndex].length; i++) {
			ra = charge.aAtoms[rIndex][i];
			// exo cc ring
			if (charge.atomArray[ra].getAtno() == 6 && isExocyclicBond(ra)) {
				if (charge.atomArray[actExoAtom].getAtno() == 6)
					return true;
			}
		}
		return false;
	}

	private boolean isAlphaOHExist(int ai) {
		int nb, pc;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				pc = charge.atomArray[nb].getAtno();
				if (pc == 8)
					return true;
			}
		}
		return false;
	}

	/**
	 * Needs a carbon partner whose chain neighbour carries H, and then a code 1 neighbour on the
	 * atom itself.
	 */
	private boolean isKetoNbExist(int ai, int aiNb, boolean vinOH) {
		boolean cond1 = false, cond2 = false, cond0 = false;
		int nb, t;
		if (!vinOH && isAlphaOHExist(ai)) {
		}
		if (charge.getSymbol(aiNb).equals("C")) {
			if (isXHExist(aiNb, ai) == 2)
				cond2 = true;
			else if (isXHExist(aiNb, ai) == 1)
				cond1 = true;
		}
		if (cond1 || cond2) {
			for (int i = 0; i < charge.cHtab[ai].length; i++) {
				nb = charge.cHtab[ai][i];
				if (nb < atomCount) {
					t = charge.getPolarGroups().carboxy[nb];
					if (t == 1)
						cond0 = true;
				}
			}
		}
		if (cond0)
			return true;
		return false;
	}

	// 1: an sp3 carbon with H, 2: a heteroatom with H, -1: none
	private int isXHExist(int ai, int ii) {
		int nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount && nb != ii && !charge.isInRing()[nb] && !charge.isArA(nb)) {
				if (charge.getSymbol(nb).equals("C")) {
					if (charge.cHtab[nb].length == 4 && isHExist(nb))
						return 1;
				} else if (isHExist(nb))
					return 2;
			}
		}
		return -1;
	}

	/**
	 * P with five cHtab entries, P with four and only single bonds to non-carbons, S with five and
	 * only single bonds to non-carbons, or S with six make the alcohol unstable.
	 */
	private boolean isInstableXHAlcohol(int oh, Molecule mm) {
		int nb, pc;
		MolAtom a;
		for (int i = 0; i < charge.cHtab[oh].length; i++) {
			nb = charge.cHtab[oh][i];
			if (nb < atomCount) {
				a = mm.getAtom(nb);
				pc = a.getAtno();
				if (pc == 15) {
					if (charge.cHtab[nb].length == 5)
						return true;
					if (charge.cHtab[nb].length == 4 && isSingleBondedX(a))
						return true;
				} else if (pc == 16) {
					if (charge.cHtab[nb].length == 5) {
						if (isSingleBondedX(a))
							return true;
					} else if (charge.cHtab[nb].length == 6)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs a carbon alpha. Group 870 is enough; group 2500 also needs an N as the alpha's
	 * double-bonded partner or another neighbour.
	 */
	private boolean isPreAmide(int oh, Molecule mm) {
		int alpha = getAlphaAtom(oh);
		if (alpha == -1)
			return false;
		if (!charge.getSymbol(alpha).equals("C"))
			return false;
		int gType = charge.getPolarGroups().groupType[oh];
		if (gType == 870)
			return true;
		if (gType != 2500)
			return false;
		if (isDBonded(alpha)) {
			MolAtom a = mm.getAtom(actAtom);
			int pc = a.getAtno();
			if (pc == 7)
				return true;
			int nb;
			for (int i = 0; i < charge.cHtab[alpha].length; i++) {
				nb = charge.cHtab[alpha][i];
				if (nb < atomCount && nb != actAtom) {
					pc = charge.atomArray[nb].getAtno();
					if (pc == 7)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs a phosphorus alpha. Property 9000 is enough; group 2500 also needs a carbon
	 * double-bonded to it.
	 */
	private boolean isPrePhosphine(int oh, Molecule mm) {
		int alpha = getAlphaAtom(oh);
		if (alpha == -1)
			return false;
		if (!charge.getSymbol(alpha).equals("P"))
			return false;
		int gProp = charge.getPolarGroups().groupProperty[oh];
		if (gProp == 9000)
			return true;
		int gType = charge.getPolarGroups().groupType[oh];
		if (gType != 2500)
			return false;
		if (isDBonded(alpha)) {
			MolAtom a = mm.getAtom(actAtom);
			int pc = a.getAtno();
			if (pc == 6)
				return true;
		}
		return false;
	}

	// first heavy atom neighbour
	private int getAlphaAtom(int ai) {
		int nb = -1;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount)
				return nb;
		}
		return nb;
	}

	/**
	 * True when every bond to a non-carbon is single.
	 */
	private boolean isSingleBondedX(MolAtom a) {
		MolBond b;
		MolAtom aa;
		for (int i = 0; i < a.getBondCount(); i++) {
			b = a.getBond(i);
			aa = b.getOtherAtom(a);
			if (aa.getAtno() != 6 && b.getType() != 1)
				return false;
		}
		return true;
	}

	/**
	 * With he false any single-bonded non-carbon suffices; with he true it must also carry a
	 * hydrogen.
	 */
	private boolean isSingleBondedXExist(int x, boolean he, Molecule m) {
		int L = charge.cHtab[x].length;
		int ac = m.getAtomCount(), nb, pc;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[x][i];
			if (nb < ac) {
				pc = m.getAtom(nb).getAtno();
				if (pc != 6 && getBondType(x, nb) == 1) {
					if (!he)
						return true;
					if (isHExist(nb))
						return true;
				}
			}
		}
		return false;
	}

	// the hydrogens are indexed after the heavy atoms
	private boolean isHExist(int ai) {
		int nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb >= atomCount)
				return true;
		}
		return false;
	}

	/**
	 * Uses the metal test on each heavy neighbour.
	 */
	private boolean isMetalNbExist(int ai, Molecule mm) {
		int L = charge.cHtab[ai].length;
		int nb, pc;
		MolAtom a;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				a = mm.getAtom(nb);
				pc = a.getAtno();
				if (CriticalErrorCalculation.isMetal(pc, a))
					return true;
			}
		}
		return false;
	}

	/**
	 * True when a double-bonded neighbour has its own exocyclic double bond to a non-aromatic
	 * atom.
	 */
	private boolean isEXoNbExist(int ai, Molecule mm) {
		int L = charge.cHtab[ai].length;
		int nb;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (getBondType(ai, nb) == 2 && isExocyclicBond(nb))
					return true;
			}
		}
		return false;
	}

	/**
	 * Chain atoms only: true when double bonded to a non-aromatic ring atom.
	 */
	private boolean isEXoAliDBExist(int ai, Molecule mm) {
		int L = charge.cHtab[ai].length;
		int nb;
		if (charge.isArA(ai))
			return false;
		if (charge.isInRing()[ai])
			return false;
		for (int i = 0; i < L; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (getBondType(ai, nb) == 2 && charge.isInRing()[nb] && !charge.isArA(nb))
					return true;
			}
		}
		return false;
	}

	/**
	 * Walks two bonds through aromatic atoms, counting neutral three-connected carbons or
	 * two-connected N, and neutral O, S, Se or Te. Exactly one of each gives true.
	 */
	private boolean isSemiAraEsterCanBeFormed(Molecule m0, int ai) {
		int c = 0, x = 0;
		int nb, nnb, pc, chg, L;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount && charge.isArA(nb)) {
				for (int j = 0; j < charge.cHtab[nb].length; j++) {
					nnb = charge.cHtab[nb][j];
					if (nnb < atomCount && charge.isArA(nnb)) {
						pc = charge.atomArray[nnb].getAtno();
						chg = charge.atomArray[nnb].getCharge();
						L = charge.cHtab[nnb].length;
						if (chg == 0) {
							if (pc == 6 && L == 3)
								c++;
							else if (pc == 7 && L == 2)
								c++;
							else if (pc == 8 || pc == 16 || pc == 34 || pc == 52)
								x++;
						}
					}
				}
			}
		}
		if (c == 1 && x == 1)
			return true;
		return false;
	}

	// a non-aromatic carbon with two double bonds
	private boolean isKeteneCarbon(Molecule m0, int ai) {
		if (charge.cHtab[ai].length == 2 && charge.atomArray[ai].getAtno() == 6 && !charge.isArA(ai)) {
			int c = 0, nb, t;
			for (int i = 0; i < charge.cHtab[ai].length; i++) {
				nb = charge.cHtab[ai][i];
				if (nb < atomCount) {
					t = getBondType(ai, nb);
					if (t == 2)
						c++;
				}
			}
			if (c == 2)
				return true;
		}
		return false;
	}

	/**
	 * True when a neighbour is an sp3 carbon now but not at the same index in the input, and their
	 * input bond was single.
	 */
	private boolean isSp3CarbonBorned(Molecule m, int ai, Tautomerization t) {
		int nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (isThisSp3Carbon(m, nb) && !isInputSp3Carbon(nb) && isInputSingle(ai, nb, t))
					return true;
			}
		}
		return false;
	}

	/**
	 * Both indices are shifted back to input positions before the bond is looked up in the input
	 * molecule.
	 */
	private boolean isInputSingle(int x1, int x2, Tautomerization t) {
		MolBond mb = null;
		MolAtom a1, a2;

		x1 -= t.indxShift[x1];
		x2 -= t.indxShift[x2];
		a1 = molCopy.getAtom(x1);
		a2 = molCopy.getAtom(x2);
		mb = a1.getBondTo(a2);
		if (mb.getType() == 1)
			return true;
		return false;
	}

	/**
	 * sp3 here means carbon with bond count plus implicit H equal to 4.
	 */
	private boolean isThisSp3Carbon(Molecule m, int ai) {
		MolAtom a = m.getAtom(ai);
		if (a.getBondCount() + a.getImplicitHcount() == 4 && a.getAtno() == 6)
			return true;
		return false;
	}

	private boolean isInputSp3Carbon(int ai) {
		if (isThisSp3Carbon(molCopy, ai))
			return true;
		return false;
	}

	// marks the sp3 carbon - sp3 carbon bonds in bondInfo and counts the new ones
	private int countOfSp3CCBond(Molecule m, int ti) {
		int aC = m.getAtomCount();
		int u[] = new int[aC];
		int g = 0;
		for (int i = 0; i < aC; i++) {
			if (u[i] != 1 && isHasSp3CarbonCarbonBond(i, m)) {
				u[i] = 1;
				int j;
				for (j = 0; j < actAtoms.length; j++) {
					int h = actAtoms[j];
					u[h] = 1;
				}
				// After the loop j equals actAtoms.length, so the array holds the center plus
				// every sp3 neighbour.
				MolAtom ma[] = new MolAtom[j + 1];
				ma[0] = m.getAtom(i);
				for (int k = 0; k < actAtoms.length; k++)
					ma[k + 1] = m.getAtom(actAtoms[k]);
				setBondInfo(m, ma, ti);
				g += actValue;
			}
		}
		return g;
	}

	private int countWigglyBond(Molecule m0) {
		int c = 0, f;
		MolBond mb;
		for (int i = 0; i < m0.getBondCount(); i++) {
			mb = m0.getBond(i);
			if (mb.getType() == 1) {
				// both stereo flags set marks a wiggly bond
				f = mb.getFlags() & 0x30;
				// A flag value of 0x10 or 0x20 alone is not counted; only the 0x30 combination is.
				if (f == 48)
					c++;
			}
		}
		return c;
	}

	// collects the sp3 carbon neighbours of an sp3 carbon into actAtoms
	private boolean isHasSp3CarbonCarbonBond(int ai, Molecule m) {
		MolAtom a = m.getAtom(ai);
		if (!isSp3Carbon(a))
			return false;
		int L = a.getBondCount();
		int xx[] = new int[L];
		int y = 0;
		boolean cond = false;
		MolBond mb;
		MolAtom aa;
		for (int k = 0; k < L; k++) {
			mb = a.getBond(k);
			aa = mb.getOtherAtom(a);
			if (isSp3Carbon(aa)) {
				actAtom = m.indexOf(aa);
				xx[y] = actAtom;
				y++;
				cond = true;
			}
		}
		actAtoms = new int[y];
		for (int i = 0; i < y; i++)
			actAtoms[i] = xx[i];
		return cond;
	}

	/**
	 * Counts the carbons whose bond count plus implicit H is 4.
	 */
	private int countSp3CAtoms(Molecule m) {
		int ac = m.getAtomCount();
		int c = 0;
		MolAtom a;
		for (int i = 0; i < ac; i++) {
			a = m.getAtom(i);
			if (isSp3Carbon(a))
				c++;
		}
		return c;
	}

	private boolean isSp3Carbon(MolAtom a) {
		int L = a.getBondCount() + a.getImplicitHcount();
		if (L != 4)
			return false;
		int c = a.getAtno();
		if (c != 6)
			return false;
		return true;
	}

	/**
	 * Scans a1's bonds for one reaching a2 and converts it to its position in m; -1 if none.
	 */
	private int getBondIndex(Molecule m, MolAtom a1, MolAtom a2) {
		MolBond mb;
		for (int i = 0; i < a1.getBondCount(); i++) {
			mb = a1.getBond(i);
			if (mb.getOtherAtom(a1).equals(a2))
				return getBondIndex(m, mb);
		}
		return -1;
	}

	/**
	 * Position is found by equality against each bond of m in order.
	 */
	private int getBondIndex(Molecule m, MolBond mb) {
		int i = 0;
		int g = m.getBondCount();
		for (; !m.getBond(i).equals(mb) && i < g; i++) {
		}
		return i;
	}

	/**
	 * Aromatic N in an odd smallest aromatic ring qualifies when it is not two-connected neutral
	 * or three-connected cationic. Otherwise an odd semi-aromatic ring (code 100 or 200) qualifies
	 * a three-connected neutral or two-connected anionic N.
	 */
	private boolean isPyrroleLikeN(int ai) {
		if (!charge.isInRing()[ai] && !charge.isArA(ai))
			return false;
		if (!charge.getSymbol(ai).equals("N"))
			return false;
		if (charge.cHtab[ai].length == 2 && charge.atomArray[ai].getCharge() == 0)
			return false;
		if (charge.cHtab[ai].length == 3 && charge.atomArray[ai].getCharge() == 1)
			return false;
		int ri, L;
		if (charge.isArA(ai)) {
			ri = charge.findSmallestAraRing(ai);
			if (ri != -1) {
				L = charge.aAtoms[ri].length;
				if ((L & 1) == 1)
					return true;
			}
		}
		ri = charge.getNonARingIndex(ai);
		int s = 0;
		if (ri != -1) {
			s = charge.isSemiAromaticRing(ri);
			if (s == 100 || s == 200) {
				L = charge.nonAring[ri].length;
				if ((L & 1) == 1) {
					if (charge.cHtab[ai].length == 3 && charge.atomArray[ai].getCharge() == 0)
						return true;
					if (charge.cHtab[ai].length == 2 && charge.atomArray[ai].getCharge() == -1)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks for aromatic N neighbours joined by an aromatic bond. Pyridine-like or aza+ gives 1;
	 * pyrrole-like gives 2 unless the atom has code 500. The last matching neighbour decides.
	 */
	private int isAraAza(int ai) {
		int t = -1;
		int type = charge.getPolarGroups().carboxy[ai];
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			int nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (charge.isArA(nb) && charge.atomArray[nb].getAtno() == 7
						&& getBondType(nb, ai) == 4) {
					if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() == 0)
						t = 1;
					// pyridine is in aza+ state
					else if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() == 1)
						t = 1;
					// pyrrole like NH
					else if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() == 0) {
						if (type != 500) {
							t = 2;
						}
					} else if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() == -1) {
						if (type != 500) {
							t = 2;
						}
					}
				}
			}
		}
		return t;
	}

	/**
	 * The first single-bonded chain N neighbour decides. Both three-connected gives 0, one three-
	 * and one two-connected gives 0.5, and both two-connected gives 0.
	 */
	private double getHydrazinAzaInc(int n1) {
		if (charge.isArA(n1))
			return 0;
		if (charge.getAtno(n1) != 7)
			return 0;
		int t = 0;
		for (int i = 0; i < charge.cHtab[n1].length; i++) {
			int nb = charge.cHtab[n1][i];
			if (nb < atomCount && !charge.isArA(nb) && charge.atomArray[nb].getAtno() == 7
					&& getBondType(nb, n1) == 1) {
				if (charge.cHtab[n1].length == 3 && charge.atomArray[n1].getCharge() == 0) {
					if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() == 0) {
						t = 1;
						return 0;
					}
					else if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() == 0) {
						t = 2;
						return 0.5;
					}
				}
				else if (charge.cHtab[n1].length == 2 && charge.atomArray[n1].getCharge() == 0) {
					if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() == 0) {
						t = 2;
						return 0.5;
					}
					else if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() == 0) {
						return 0.0;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * True when an aromatic neighbour has code 1700.
	 */
	private boolean isAraNHImidlike(int ai) {
		int nb;
		for (int i = 0; i < charge.cHtab[ai].length; i++) {
			nb = charge.cHtab[ai][i];
			if (nb < atomCount) {
				if (charge.isArA(nb)) {
					if (charge.getCarboxy(nb) == 1700)
						return true;
				}
			}
		}
		return false;
	}

	// sets actAraRingIndex when the nitrogen is in an aromatic ring
	private boolean isSimpleAraNHRing(int araNH) {
		int y;
		actExoAtom = -1;
		if (charge.atomArray[araNH].getAtno() != 7)
			return false;
		if ((y = charge.findSmallestAraRing(araNH)) == -1)
			return false;
		actAraRingIndex = y;
		if (isKetoAraRing(y))
			return false;
		return true;
	}

	/**
	 * For neighbours with three aromatic bonds it checks their other neighbours. A three-connected
	 * non-cationic N returns -0.5 and a carbon with code 500 returns 1.0; the first match wins.
	 */
	private double getAraNHbetaAraInc(int araNH) {
		int c = 0, q;
		for (int i = 0; i < charge.cHtab[araNH].length; i++) {
			q = charge.cHtab[araNH][i];
			if (q < atomCount && isCrossed(q)) {
				for (int j = 0; j < charge.cHtab[q].length; j++) {
					int nnb = charge.cHtab[q][j];
					if (nnb < atomCount && nnb != araNH) {
						if (charge.atomArray[nnb].getAtno() == 7) {
							if (charge.cHtab[nnb].length == 3
									&& charge.atomArray[nnb].getCharge() != 1) {
								return -0.5;
							}
						} else if (charge.atomArray[nnb].getAtno() == 6) {
							int t = charge.getPolarGroups().carboxy[nnb];
							if (t == 500) {
								return 1.0;
							}
						}
					}
				}
			}
		}
		return 0.0;
	}

	/**
	 * Exactly two neighbours with code 2150.
	 */
	private boolean isABN(int araNH) {
		int c = 0;
		for (int i = 0; i < charge.cHtab[araNH].length; i++) {
			int nb = charge.cHtab[araNH][i];
			if (nb < atomCount) {
				int t = charge.getPolarGroups().carboxy[nb];
				if (t == 2150)
					c++;
			}
		}
		if (c == 2)
			return true;
		return false;
	}

	/**
	 * N with a hydrogen or a negative charge, joined by an aromatic bond to an atom with three
	 * aromatic bonds.
	 */
	private boolean isCrossEndedAraNH(int araNH) {
		int c = 0;
		int t;
		if (charge.atomArray[araNH].getAtno() != 7)
			return false;
		if (!(isHExist(araNH) || charge.atomArray[araNH].getCharge() == -1))
			return false;
		for (int i = 0; i < charge.cHtab[araNH].length; i++) {
			int nb = charge.cHtab[araNH][i];
			if (nb < atomCount) {
				t = getBondType(araNH, nb);

				if (t == 4) {
					if (isCrossed(nb))
						return true;
				}
			}
		}
		return false;
	}

	// the atom has three aromatic bonds
	private boolean isCrossed(int q) {
		int c = 0;
		int nb, t;
		for (int i = 0; i < charge.cHtab[q].length; i++) {
			nb = charge.cHtab[q][i];
			if (nb < atomCount) {
				if (charge.isArA(nb)) {
					t = getBondType(q, nb);
					if (t == 4)
						c++;
				}
			}
		}
		if (c == 3)
			return true;
		return false;

	}

	/**
	 * Two-connected anionic N or three-connected neutral N.
	 */
	private boolean isNH(int ai) {
		if (charge.getSymbol(ai).equals("N")) {
			if (charge.cHtab[ai].length == 2) {
				if (charge.atomArray[ai].getCharge() == -1)
					return true;
			} else if (charge.cHtab[ai].length == 3 && charge.atomArray[ai].getCharge() == 0)
				return true;
		}
		return false;
	}

	/**
	 * Sums the distances of other delocalizable atoms reached by the last setAtomSphere walk;
	 * lower is better in the ranking. Atoms at distances 1 and 2 give 3.
	 */
	private int setDelocProxyScore(int ai) {
		int sumDist = 0;
		int a;
		for (int i = 0; i < sphereSize; i++) {
			a = sphere[i];
			if (charge.delocAble[a] == 1 && a != ai) {
				sumDist += sAtom[a];
			}
		}
		return sumDist;
	}

	private Molecule getAromatizedInput(Molecule m) {
		Molecule m0 = m.cloneMoleculeWithDocument();
		m0.aromatize(2);
		return m0;
	}

	/**
	 * Public scoring path. It needs at least tCount molecules, with the input last, and allocates
	 * all per-tautomer arrays. The input is scored first so that its reference data exist, then
	 * the others in index order. Each entry is a raw weighted score.
	 */
	public double []calcTautomerScore(Molecule[] m, Tautomerization t){
		tCount=t.getTCount();
		double [] score=new double[tCount];
		bondInfo=new int[tCount][];
		oneTauHBinfo=new int[tCount][];
		polarScore=new double[tCount];
		fgScore=new double[tCount];
		delocScore=new double[tCount];
		delocProxyScore=new int[tCount];
		aromScore=new double[tCount];
		delocRScore=new int[tCount];
		sumCharge=new double[tCount];

		minorForm=new boolean[tCount];
		unstableForm=new boolean[tCount];
		photoType=new boolean[tCount];
		tauProp=new int[tCount];
		countSp3C=new int[tCount];
		int ii=tCount-1;
		
		initHBinfo(ii, m[ii]);
		minorForm[ii]=false;	
		unstableForm[ii]=false;	
		photoType[ii]=false;
		initMinorFormFlag();
		score[ii]=calcTautomerScore(m[ii], t, ii);
		for(int i=0;i<tCount;i++){
			if(i!=tCount-1){
				initHBinfo(i, m[i]);
				minorForm[i]=false;
				unstableForm[i]=false;
				photoType[i]=false;
				initMinorFormFlag();
				score[i]=calcTautomerScore(m[i], t, i);
			}
		}
		
		return score;		
	}
		
	/**
	 * tauProp 12 marks photo-induced, 11 minor and 20 unstable, with unstable overriding. A 30 set
	 * earlier survives only when none of the three applies.
	 */
	private void setTauProp(int ti, Tautomerization t) {
		if(photoType[ti])tauProp[ti]=12;
		else if(minorForm[ti])tauProp[ti]=11;
		if(unstableForm[ti])tauProp[ti]=20;
			
	}
	
	public int[] getTauProp() {
		return tauProp;
	}

	/**
	 * Flags a non-input tautomer when its aromatic score exceeds the input's by more than 7.5 (say
	 * 14.0 against 6.0) and it has more NH-like N in five-membered rings and fewer sp3 carbons.
	 */
	private boolean setPyrNH5AraCHBondFlag(int ti, Molecule m0) {
		if(ti!=tCount-1) {
			double z=aromScore[ti] - aromScore[tCount - 1];
			if (z > 7.5 && inputPyrInfo[3] < pyrInfo[3]&& countSp3CAtoms(m0)<countSp3C[tCount-1])
				return true;
		}
		return false;
	}
	
	/**
	 * Counts atoms of group type 8100.
	 */
	private int getIsoSterEsterCount(Molecule m0) {
		int ac=m0.getAtomCount(), t;
		int c=0;
		for(int i=0; i<ac; i++) {
			t=charge.getPolarGroups().groupType[i];
			if(t==8100)c++;
		}
		return c;
	}
	
	int InitIsoSterEsterCount;
	
	/**
	 * Replaces molCopy with m, so the isInput* helpers compare against this molecule. It builds a
	 * fresh Charge with the charge-calculation type set. The returned score is
	 * 0.25·(polarizability + delocalization + ring double bonds) + functional group + aromatic +
	 * summed charge.
	 */
	public double calcTautomerScore(Molecule m, Tautomerization t, int ti) {
		molCopy=m;
		Molecule m0 = m.cloneMoleculeWithDocument();
		double score = 0.0;
		// This local bounds the method's loops. The helpers read the field, which the array
		// overload sets through initHBinfo on the same molecule before calling.
		int atomCount = m0.getAtomCount();
		int CountOfIsosterEster=0;
		usedAtom = new int[atomCount];		
		charge = new Charge();
		m0.aromatize(2);
		charge.setMolecule(m0);
		charge.baseInfoAvailable = false;
		charge.setAromatizationType(2);
		charge.setChargeCalcType(true);
		charge.calcCharges();
		initBondInfo(m0, ti);
		// Reference-only data: pyridine counts, reference bonds, the sp3 carbon count and the
		// type-8100 count. Later tautomers are compared with these, so the input must be scored
		// first.
		if (ti == tCount - 1) {
			initPyrBondsCount(ti, m0);
			setReferenceBonds(t);
			countSp3C[ti]=countSp3CAtoms(m0);
			InitIsoSterEsterCount=getIsoSterEsterCount(m0);
		}
		excludeHConjAtoms();
		t.setUnProtectetedHuckelRings(charge, m0);
		// A missing hconj array ends scoring with 0.
		for (int k = 0; k < atomCount; k++) {
			if (charge.hconj == null) {
				return score;
			}
			if (charge.hconj[k] == 1)
				charge.delocAble[k] = -1;
		}
		polarScore[ti] = 0;
		delocScore[ti] = 0;
		delocRScore[ti] = 0;
		fgScore[ti] = 0;
		sumCharge[ti] = 0.0;
		delocProxyScore[ti] = 0;
		for (int j = 0; j < atomCount; j++)
			usedAtom[j] = -1;
		delAtomCount = 0;
		for (int j = 0; j < atomCount; j++) {
			if (charge.delocAble[j] == 1) {
				delAtomCount++;
				
				polarScore[ti] += setAtomSphere(j, atomCount, 0.75);
				delocProxyScore[ti] += setDelocProxyScore(j);
				
				setDelocScore(m0, j, atomCount, ti);
				if (charge.isInRing()[j] && isDBonded(j))
					delocRScore[ti]++;
			}
			MolAtom a = m0.getAtom(j);
			actCHG = a.getCharge();
			if (actCHG != 0) {
				sumCharge[ti] += Math.abs(charge.getTotalCharge(j));
			}
			setFGScore(m0, j, ti);
			if (charge.isArA(j) && t.upari[j])
				fgScore[ti] += -0.6;
		}
		// Unlike setSOT, this path applies both the aromatic count and the missed-aromaticity
		// penalty, and always runs the instability checks.
		setAromCountScore(m0, ti);
		fgScore[ti] += -1.5 * getMissedAromCountScore(m0, ti, t);
		initBondInfo(m0, ti);
		int f = countOfSp3CCBond(m0, ti);
		fgScore[ti] += -0.1 * f;
		setUnstableCCBondFlag(ti, m0, t);
		setUnstablePyrNHPryNBondFlag(ti, m0);
		
		if(setPyrNH5AraCHBondFlag(ti, m0)) tauProp[ti]=30;
		// Fewer type-8100 groups than the input marks the tautomer unstable; more sets tauProp 30.
		int z=getIsoSterEsterCount(m0);
		if(z<InitIsoSterEsterCount)
			unstableForm[ti]=true;
		else if(z>InitIsoSterEsterCount)
			tauProp[ti]=30;
		setMinorFormFlag(ti);
		if (isMinorForm(ti))fgScore[ti] += -2.0;
		// Example: polarizability 8, delocalization 12 and 2 ring double bonds give 5.5. Adding
		// functional group 3.0, aromatic 6.0 and charge 0 gives 14.5.
		score = 0.25 * (polarScore[ti] + delocScore[ti] + delocRScore[ti]) +fgScore[ti] + aromScore[ti] + sumCharge[ti];
		setTauProp(ti, t);
		return score;
	}
	
	private boolean isESPT(int ti) {
		if(photoType[ti])return true;
		return false;
	}

	/**
	 * The code treats 1, 2 and 4 as single, double and aromatic.
	 */
	private int getBondType(int atom1, int atom2) {
		return charge.getBondType(atom1, atom2);
	}
		
}
