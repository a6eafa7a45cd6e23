package beldetia.calculations;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Tautomer calculation. The helper methods below test donor and acceptor
 * atoms, aromatic atoms and exclusions, and set up the initial counts of
 * bonds, hydrogens, electrons, lone pairs and radicals used by the tautomer
 * search.
 */
public final class Tautomerization {

	/** Input molecule */
	Molecule mol;
	Molecule oMol;
	MolAtom[] atomArray;

	/* query interface of Charge class */
	private Charge charge;
	/* query interface of RingAnalyzer class */
	private RingAnalyzer rings;
	/* query interface of LonePairCounter */
	LonePairCounter LPc;

	/**
	 * A two dimensional array which stores the neighbour atom indices of
	 * each atom (identified by the atom index). Indices not less than
	 * <code>atomCount</code> are skipped by the methods below.
	 * <p>
	 * <code>[atom][(neighbourAtomIndex, neighbourAtomIndex, ...),...]</code>
	 */
	int[][] cHtab;
	/** Array of identified acceptors in molecule */
	int[] Acceptors;
	/** Array of identified donors in molecule */
	int[] Donors;
	/** Number of donor atoms */
	int dCount;
	/** Number of acceptor atoms */
	int aCount;
	/** Number of atoms */
	int atomCount;
	int sphereSize;
	/**
	 * Path data of the atoms in the sphere of the actual root atom.<br>
	 * di[atom][1]: topological distance from the root atom<br>
	 * di[atom][2]: parent atom on the path
	 */
	int[][] di;
	/**
	 * delocAble[atomIndex] == -1 marks an atom excluded from delocalization.
	 */
	int[] delocAble;
	/** Sphere array of an atom (path concept implementation) */
	int[] sAtom;
	/**
	 * Array used to identify aromatic atoms.<br>
	 * aAtom[atomIndex]=1: aromatic atom
	 */
	int[] aAtom;
	/**
	 * Initial bond types of atoms towards their delocalizable neighbours.<br>
	 * initBonds[atomIndex][k]=bondType
	 */
	int[][] initBonds;
	int[] initHCount;
	int[] initECount;
	/** Number of lone pairs */
	int[] initLPCount;
	int[] initRCount;
	int[] nbCount;
	int[] protonC;
	double[] mass;

	boolean restrict;
	boolean radicalExist;
	boolean getResStructures = false;
	/** Maximal path length */
	int pL = 4;
	int exclAra;
	int araCount;
	int[] exAra;
	int exclAli;
	int[] exAli;
	int[] heteroD;
	int[] heteroA;
	boolean[] forcedA;
	boolean insulatorAtom;
	boolean genericCalc;
	int actAtomIndx;
	int actCDonor;
	int actFalseCarbonAcceptor;
	boolean[] upari;
	boolean oddDist;
	boolean ChangeYlide = false;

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

}
