package beldetia.calculations;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Bond checks read fMol when they test for aromatic bonds (type 4) and oMol when they test for
 * single (1) or double (2) bonds, so the two molecules must keep the same atom indexing.
 */
public final class Tautomerization {
	Molecule oMol = null;
	Molecule fMol = null;
	private RingAnalyzer rings;
	int[][] cHtab;
	int[][] di;
	int[] delocAble; /* delocalization ability */
	int[] protonC;
	boolean[] forcedA;
	boolean ketenAllowed = true;
	int actAtomIndx;
	int actDon;
	int actAcc;
	boolean criticPathAtom; // set by isAraDBondFixed when a path atom fixes the double bond position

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


}
