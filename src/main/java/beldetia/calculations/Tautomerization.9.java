package beldetia.calculations;
import beldetia.struc.Molecule;

public final class Tautomerization {

	Molecule mol;
	Molecule oMol;
	Molecule fMol;
	private RingAnalyzer rings;
	int[][] cHtab; // 1st: atom index; 2nd-> neighbours
	int[] Acceptors;
	int aCount;
	int atomCount;
	int sphereSize;
	// distance table
	int[][] di; // [atom][1]: path distance, [atom][2]: preceding atom on the path
	int[] delocAble;
	int[] sAtom, aAtom;
	int[] protonC; // atomic numbers
	boolean restrict;
	boolean pathCheck;
	boolean pathCheckAliAcc;
	int pL = 4;//path limit
	int exclAra; // number of excluded aromatic acceptors
	int araCount;
	int[] exAra;
	int[] oddAra;
	int exclAli; // number of excluded aliphatic acceptors
	int[] exAli;
	int[] heteroA;
	boolean[] forcedA; // acceptors confirmed as true
	boolean genericCalc;
	int actAtomIndx;
	int actFalseCarbonAcceptor;
	int actFalseHeteroAcceptor;
	int actAraAcc;
	boolean oddDist;
	int loopCount;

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

}
