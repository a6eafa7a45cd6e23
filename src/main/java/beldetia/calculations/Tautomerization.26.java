package beldetia.calculations;
import beldetia.struc.Molecule;

/**
 * <B>Tautomerism detector</B> and <B>Dominant tautomer structure calculator</B> class. It can generate
 * tautomers of a given structure by proton and double/single bond movement, and it estimates the
 * relative stability of each generated tautomer, also considering a given pH value.
 * The tautomer list is sorted by the relative stability in a descending order.
 */
public final class Tautomerization {
	Molecule mol;
	Molecule oMol;
	private Charge charge;
	private boolean criticalError;

	CanonicTautomer canT;
	
	/**
	 * Neighbour indices per atom; values at or above atomCount denote H atoms.
	 */
	int[][] cHtab;
	int dCount;
	int aCount;
	protected int[][] tAtoms;
	protected int[][] tPath;
	int atomCount;
	int tautomerCount;
	int[][] di;
	int[] delocAble;
	int[][] tHCount;  // the current H count of tautomers
	int[][] tExpHCount;
	int[][] tECount; // extra electron count
	int[][] tLPCount; // LP count
	int[][] tRCount; // explicit radical count
	int[][] implicitRCount; // implicit radical count
	int[] initCharge; // the charge of the init molecule
	int[] initHCount; // the h count of the init molecule
	int[] initLPCount; // the lp count of the init molecule
	int[] initRCount; // the radical count of the init molecule
	int[] gn;
	int[] protonC; // the proton count of the atoms
	double pH = Double.NaN;
	boolean falseTautomer;
	boolean radicalExist;
	boolean methylDonor;
	int ActDonorType;
	int ActAcceptorType;
	boolean getResStructures = false;
	boolean dominantTautomerization = false;
	int parentT1, parentT2;
	int tautomerType; // kind of tautomerization: 1 simple, 2 donor-acceptor, 3 resonant
	double[] tauDist; // all tautomers distribution
	boolean majorTautomericFormAvailable;
	boolean pHTauDistAvailable;
	boolean dominantTauDistCalc = false;
	int[] shortTauIndex; // maps a tautomer index to its element of tauDist

	protected boolean protectExpH = true;
	
	int[] scIndx; // tautomer scoring index array
	double[] tauScore; // contains the relative stability for each canonic tautomer
	int[] tauProp; // contains the properties for each canonic tautomer 
	
	boolean canonicType = false; // set while createCanonicTautomer runs for the most stable tautomer
	boolean genericCalc;
	
	int[] initExpHCount;
	boolean ratTau = false; // set while the most stable tautomer is calculated
	boolean resonantMsFilltering;

	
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

}
