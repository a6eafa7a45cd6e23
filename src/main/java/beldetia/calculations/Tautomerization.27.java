package beldetia.calculations;
import beldetia.calculations.pka.Ionizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Tautomerization {

	Molecule mol; //the molecule to analyze
	Molecule parentM;//the parant tautomator
	Molecule childM;//the child tautomator

	private Charge charge;
	private RingAnalyzer rings;
	private Ionizer ionizer; //the ionizer object

	int[][] cHtab; //connection table
	int dCount; //Donor atom count
	int aCount; //Acceptor atom count
	protected int[][] tPath; //the path btw donors and acceptors
	int atomCount;
	int[] protonC;
	int tCount;

	double[] tauRatio; //contains the tau ratios in associated tauND index
	int[][] tauND; //contains the Taut index of neighbouring taut form donor and acceptors;
	double[] tauDist; //contains the distribution over all distinct taut forms
	//tauDist[i] tauratio(eq to the probability) of taut form i 
	int[] tauDistOrder; //the order of taut forms according to their probabilities
	//tauDistOtder[i] = j order level of taut form i.
	boolean majorTautomericFormAvailable;

	double pHLower = 0.0;
	double pHUpper = 14.0;
	double pHStepSize = 1.0;
	boolean molSymmetry;

	int[] scIndx;
	int[] tauProp;
	boolean[] upari; //unprotonated acceptors
	boolean resonantMsFilltering;
	int isoStericIndex;

	int actPIndex;
	int actCIndex;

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

}
