package beldetia.calculations;

public final class Tautomerization {
	private PolarGroups polarGroups;
	//Parent Structures values
	int[][] cHtab; //atom connection table
	int dCount, aCount; //number of Donors and acceptors
	protected int[][] tAtoms; //donor and acceptor sites
	protected int[][] tPath; //path between donor and acceptor sites
	int atomCount;
	int[] sumTautomer;
	int tautomerCount; //number of found tautomers
	int[] delocAble;
	int[] nbCount; //neighbour count of every atom = (size(cHtab))
	int[] protonC; //proton counts of every atoms
	int[][][] tCtab; //new Connection table
	int[][][] tBtab; //new bond table
	boolean falseTautomer;
	int ActDonorType;
	int ActAcceptorType;
	boolean getResStructures = false;
	boolean getMajorRestructures = true;
	int crossAtom;//id of crossAtom
	int parentT1;
	int tautomerType;
	boolean protectKekuleForm = false;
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

}
