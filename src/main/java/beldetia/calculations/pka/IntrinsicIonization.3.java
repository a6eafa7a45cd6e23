package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Classifies each ionizable site and writes its acid type, subtypes and key atom indices into the
 * row of pkaAcidType for that atom.
 */
class IntrinsicIonization {

	int[][] cHtab;
	Molecule mol;
	int[] sAra;     // number of neighbor aromatic atoms
	private PolarGroups pg;

	/**
	 * acid type values and place atom index values
	 * index 0: acid type
	 * index 1: aromatic alpha atom
	 * index 2: aromatic beta atom
	 * index 3: alpha atom
	 * index 4: beta atom
	 * index 5: type passed in for the active atom
	 * index 6: nitro oxygen
	 * index 7: subtypes
	 * index 8: alphaXH atom index
	 * index 9: n atom count
	 * index 10: ring index (delocalized and smallest active )
	 * index 11: largest Ring Index
	 */
	protected int[][] pkaAcidType = null;
	int actAraNb;
	private MolAtom[] atomArray;
	int[][] aAtoms;   // aromatic annels' atoms
	int[][] nonAring;
	Charge charge;
	private boolean ARASH = false;

	/**
	 * Fills pkaAcidType[atom] and returns true once a type is set. If no rule matches, it sets
	 * type -2 and returns false. Index 5 is always overwritten with aType first.
	 */
	private boolean getOHAcidDelocState(int atom, int aType) {
		pkaAcidType[atom][5] = aType;
		int i = 0, j = 0, alphaAtom = -1, betaAtom = -1, nnb;
		int nit = -1;
		int vinbeta = -1, bAroma = -1;

		int size = cHtab[atom].length;
		int sizenb;
		boolean betaAromRoot = false;

		// ARASH is only ever set here, never cleared.
		if (aType == 3 && isDBonded(atom) && isInRing[atom]) {
			ARASH = true;
		}

		// The scan stops after the neighbor whose own neighbor is aromatic; alphaAtom then stays
		// that neighbor.
		for (; (i < size) & !betaAromRoot; i++) {
			int nb = cHtab[atom][i];
			sizenb = cHtab[nb].length;
			// A neighbor listed with one entry is not expanded (sizenb becomes 0). It becomes
			// alpha only if no alpha is set yet, while a branched neighbor always replaces alpha.
			if (sizenb == 1) {
				// Indices above the atom count stand for electron pairs, not atoms.
				if (nb > mol.getAtomCount()) {
					sizenb = 0;   //electron pair
				} else if (getAtno(nb) == 1) {
					sizenb = 0;   //is H
				} else {
					if (alphaAtom == -1) {
						alphaAtom = nb;
					}
					sizenb = 0;
				}
			} else {
				alphaAtom = nb;
			}

			// A directly aromatic neighbor ends the analysis at once. The type is 37 for a +1
			// heteroatom, 38 for another heteroatom and 0 for carbon.
			if (isArA(nb)) {
				int aAroma = nb;
				if (getAtno(nb) != 6) {     //hetroatom
					if (atomArray[nb].getCharge() == 1) {
						pkaAcidType[atom][0] = 37;
					} else {
						pkaAcidType[atom][0] = 38;
					}
				} else {
					pkaAcidType[atom][0] = 0;
				}
				pkaAcidType[atom][1] = aAroma;

				int[] rInfo = charge.findLargestRing(aAroma);
				pkaAcidType[atom][10] = rInfo[0];
				int c = 0;

				int ri = charge.getRings().getLargestRingIndex(aAroma);
				if (ri != -1) {
					pkaAcidType[atom][11] = ri;
				}

				if (rInfo[1] == 1) {
					pkaAcidType[atom][7] = 10;
					getAtomDistances(atom, 6);
					c = getHeteroAtomCount();
					pkaAcidType[atom][9] = c;

				} else {
					getAtomDistances(atom, 4);
					if (isHBondedArOH(atom)) {
						pkaAcidType[atom][7] = 105;
					}
				}
				return true;
			}

			else {
				for (j = 0; (j < sizenb) & !betaAromRoot; j++) {
					nnb = cHtab[nb][j];
					if (isArA(nnb)) {
						alphaAtom = nb;
						betaAromRoot = true;
						bAroma = cHtab[nb][j];
						pkaAcidType[atom][2] = bAroma;
					}
				}
			}
		}   //for neighbours


		String alphaAtomSymb;

		// With no heavy neighbor, the symbol "H" marks the case and alphaAtom is set to 0 so the
		// cHtab lookups below stay in range.
		if (alphaAtom == -1) {
			alphaAtomSymb = "H";
			alphaAtom = 0;
		} else {
			alphaAtomSymb = atomArray[alphaAtom].getSymbol();
		}

		pkaAcidType[atom][8] = alphaAtom;     // alpha atm from neigh
		sizenb = cHtab[alphaAtom].length;

		int bondOrder = 0;

		int sCount = 0, oCount = 0;    // electronegative
		int nCount = 0, ketoCount = 0; //keto covalent
		int ohCount = 0, shCount = 0;  //electrdonor

		boolean vinil = false;
		int betaAtom2 = -1;

		// Only bond orders 2 and 3 count as multiple bonds. Multiply bonded S or O add to
		// ketoCount, and any other multiply bonded atom sets vinil, with the last one kept as
		// vinbeta.
		for (i = 0; i < sizenb; i++) {     //analyse neighbors of the alpha atom
			nnb = cHtab[alphaAtom][i];
			// The acid atom itself and indices at or above the atom count are skipped.
			if ((nnb != atom) & (nnb < mol.getAtomCount())) {
				bondOrder = getBondType(nnb, alphaAtom);
				if (bondOrder > 1 && bondOrder < 4) {
					int atno = getAtno(nnb);
					if (pg.getChargeState()[nnb] == 900) {
						pkaAcidType[atom][6] = nnb;
					}
					if (atno == 16) { // isS
						sCount++;
						ketoCount++;
					} else if (atno == 8) { //isO(nnb)
						oCount++;
						ketoCount++;
					} else {
						if (atno == 7) { //isN
							nCount++;
						}
						vinil = true;
						vinbeta = nnb;
					}
				} else if (bondOrder == 1) {
					int atno = getAtno(nnb);
					// isMESH
					if (atno == 16) {
						shCount++;
					}
					// isOHH
					if (atno == 8) {
						ohCount++;
					}
					// A neighbor with carboxy code 2 becomes beta only while no beta is chosen;
					// any later neighbor with another code replaces it.
					if (pg.getCarboxy()[nnb] != 2) {
						betaAtom = nnb;
					} else if (betaAtom == -1) {
						betaAtom = nnb;
					}
					if (!alphaAtomSymb.equals("C") && atno == 6) { //isC
						betaAtom2 = nnb;
					}
				}
			}
		}
		// For a non-carbon alpha, a single-bonded carbon wins as beta over the choice above.
		if (betaAtom2 != -1) {
			betaAtom = betaAtom2;
		}

		int crossAtom = alphaAtom;

		pkaAcidType[atom][3] = crossAtom;

		if (betaAromRoot) {
			if (ketoCount == 1) {
				if (oCount == 1) {
					if (alphaAtomSymb.equals("C")) { //phenol or enol
						pkaAcidType[atom][0] = 1;
						int[] rInfo = charge.findLargestAraRingInfo(bAroma);
						if (rInfo[0] != -1) {
							// Index 10 takes the smallest aromatic ring of bAroma, but only when a
							// largest ring was found.
							pkaAcidType[atom][10] = charge.getRings().findSmallestAraRing(bAroma);
						}

						// Subtypes refine stepwise: 10, then 20 when rInfo[2] > 0, then 30 when
						// the carboxy code of rInfo[3] is 1200.
						if (rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if (rInfo[2] > 0) {
								pkaAcidType[atom][7] = 20;
								if (pg.getCarboxy()[rInfo[3]] == 1200) {
									pkaAcidType[atom][7] = 30;
								}
							}
						}

						return true;
					} else if (alphaAtomSymb.equals("S")) {
						if (vinil) {
							pkaAcidType[atom][0] = 29;
							return true;
						} else {
							pkaAcidType[atom][0] = 2;
							return true;
						}
					}  //alphaAtomSymb.equals("S")
					else if (alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 32;
						return true;
					} else if (alphaAtomSymb.equals("P")) {
						pkaAcidType[atom][0] = 3;
						return true;
					}     //alphaAtomSymb.equals("P")
					else if (isHalogen(alphaAtomSymb)) {
						pkaAcidType[atom][0] = 30;

						int[] rInfo = charge.findLargestRing(bAroma);
						if (rInfo[1] == 1) {
							pkaAcidType[atom][7] = 10;
							if (rInfo[2] > 0) {
								pkaAcidType[atom][7] = 20;
								if (pg.getCarboxy()[rInfo[3]] == 1200) {
									pkaAcidType[atom][7] = 30;
								}
							}
						}
						return true;
					}
				}
				if (sCount == 1) {
					if (alphaAtomSymb.equals("C")) {
						pkaAcidType[atom][0] = 33;
						return true;
					} else if (alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 3;
						return true;
					}
				}
			}

			if (ketoCount == 2 && oCount == 2) {
				if (alphaAtomSymb.equals("S")) {
					pkaAcidType[atom][0] = 5;
					return true;
				}
			}

			if (vinil) {
				// unsaturated alpha atom bound to an aromatic atom
				if (isAraNBexist(vinbeta) && betaAromRoot) {
					pkaAcidType[atom][0] = 13;
					pkaAcidType[atom][4] = vinbeta;
					pkaAcidType[atom][8] = alphaAtom;
					if (isInRing[alphaAtom]) {
						int ri = charge.getRings().getSmallestRingIndex(alphaAtom);
						pkaAcidType[atom][10] = ri;
					}
					if (pg.getGroupProperty()[atom] == 8000) {
						pkaAcidType[atom][7] = 70;
					}
				} else {
					setArCSHX(atom, nCount);
				}
				return true;
			}
			if (alphaAtomSymb.equals("O")) {
				pkaAcidType[atom][0] = 7;
				return true;
			} else if (alphaAtomSymb.equals("As")) {
				if (ohCount != 0) {
					pkaAcidType[atom][0] = 16;
				} else {
					pkaAcidType[atom][0] = 18;
				}
				return true;
			} else if (alphaAtomSymb.equals("N")) {
				nit = pg.getCarboxy()[alphaAtom];
				if ((nit == 700) || (nit == 500)) {
					// Any other N in this branch falls through to type -2.
					pkaAcidType[atom][0] = 23;
					return true;
				}
			} else if (alphaAtomSymb.equals("B")) {
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][0] = 27;
				return true;
			}
		}
		if (!betaAromRoot) {
			if (ketoCount == 1) {
				if (oCount == 1) {
					if (alphaAtomSymb.equals("C")) {
						if (ohCount == 0 && shCount == 0) {  //not an acid
							charge.calcExtendedDelocPath(alphaAtom, 2);
							delocAble = charge.delocAble;
							maxDelocLength = charge.maxDelocLength;

							// For example, maxDelocLength 3 gives type 8 and 4 gives 15. The call
							// also refreshes delocAble and maxDelocLength from charge.
							pkaAcidType[atom][0] = maxDelocLength < 4 ? 8 : 15;
							pkaAcidType[atom][4] = betaAtom;
							return true;
						}      //it is acid protonomer
						else {
							pkaAcidType[atom][0] = 26;
							return true;
						}
					} else if (alphaAtomSymb.equals("S")) {
						pkaAcidType[atom][0] = 9;
						pkaAcidType[atom][4] = betaAtom;
						pkaAcidType[atom][9] = oCount;  //O ket

						return true;
					} else if (alphaAtomSymb.equals("P")) {
						pkaAcidType[atom][0] = 10;
						pkaAcidType[atom][4] = betaAtom;
						int sType = getEsterCount(alphaAtom);
						pkaAcidType[atom][7] = sType;
						if (isNbCarboxylExist(atom, alphaAtom)) {
							pkaAcidType[atom][7] = 11;
						}
						return true;
					} else if (alphaAtomSymb.equals("N")) {
						pkaAcidType[atom][0] = 21;
						pkaAcidType[atom][4] = betaAtom;
						// A +1 charge on the nitrogen overrides type 21 with 34, and a nitronic
						// acid overrides it with 35.
						if (atomArray[alphaAtom].getCharge() == 1) {
							pkaAcidType[atom][0] = 34;
						} else if (isNitronicAcid(alphaAtom)) {
							pkaAcidType[atom][0] = 35;
						}
						return true;
					} else if (isHalogen(alphaAtomSymb)) {
						pkaAcidType[atom][0] = 31;
						pkaAcidType[atom][4] = betaAtom;
						return true;
					}
				}  //if oCount==1
				// Either symbol gives type 11.
				if (sCount == 1) {
					if (alphaAtomSymb.equals("C")) {
						pkaAcidType[atom][0] = 11;
						return true;
					} else if (!alphaAtomSymb.equals("C")) {
						pkaAcidType[atom][0] = 11;
						return true;
					}  //alpha# is not a Carbon
				}   //if sCount==1
			}     //if KetoCount==1

			if (ketoCount == 2 && oCount == 2) {
				if (alphaAtomSymb.equals("S")) {
					pkaAcidType[atom][0] = 12;
					return true;
				} else if (alphaAtomSymb.equals("N")) {
					pkaAcidType[atom][0] = 20;
					return true;
				}
			}

			if (vinil) {
				if (alphaAtomSymb.equals("N")) {
					pkaAcidType[atom][0] = 24;
					pkaAcidType[atom][4] = vinbeta;

					// a is index 3, which equals alphaAtom.
					int a = pkaAcidType[atom][3],
							chg = mol.getAtom(a).getCharge();

					if (isPreNO2(chg, a)) {
						pkaAcidType[atom][7] = 25;
						if (isInRing[vinbeta]) {
							int ri = charge.getRings().getSmallestRingIndex(vinbeta);
							pkaAcidType[atom][10] = ri;
						}
					} else {

						if (isAraNBexist(vinbeta)) {
							pkaAcidType[atom][7] = 10;
							int ri = charge.getRings().findSmallestAraRing(actAraNb);
							if (ri != -1) {
								if (isHeteroAraRing(ri)) {
									pkaAcidType[atom][7] = 11;
									pkaAcidType[atom][10] = ri;
									pkaAcidType[atom][2] = actAraNb;
								} else if (isInRing[vinbeta]) {
									pkaAcidType[atom][10] = charge.getRings().getSmallestRingIndex(vinbeta);
								}
							} else {
								if (isInRing[vinbeta]) {
									ri = charge.getRings().getSmallestRingIndex(vinbeta);
									if (ri != -1) {
										pkaAcidType[atom][10] = ri;
									}
								}
							}
						} else {
							if (isInRing[vinbeta]) {
								int ri = charge.getRings().getSmallestRingIndex(vinbeta);
								if (ri != -1) {
									pkaAcidType[atom][10] = ri;
									// Subtype 15 becomes 20 when every atom of the ring is
									// delocalizable.
									pkaAcidType[atom][7] = 15;
									if (isAllAtomDelocAble(ri)) {
										pkaAcidType[atom][7] = 20;
									}
								}
							}
						}   //isAraNBexist(vinbeta)
					}   //isPreNo2( chg , a)
					return true;
				}
				pkaAcidType[atom][0] = 13;
				pkaAcidType[atom][4] = vinbeta;
				pkaAcidType[atom][8] = alphaAtom;     //alpha#= boundedAtom

				// When sAra[alphaAtom] is 1, y stays all zero, so the tests below take the ring or
				// pyruvate branches and may overwrite subtype 5.
				int y[] = new int[6];
				if (sAra[alphaAtom] == 1) {
					int ri = charge.getRings().getLargestRingIndex(alphaAtom);
					pkaAcidType[atom][10] = ri;
					pkaAcidType[atom][7] = 5;
				} else {
					y = isKetoNbExist(atom, vinbeta);
				}

				if (y[0] != 0) {       // isKetoNbExist
					if (y[0] == 1) {
						pkaAcidType[atom][7] = 3;
					} else if (y[0] == 2) {
						pkaAcidType[atom][7] = 4;
					}
					if (isInRing[alphaAtom]) {
						int ri = charge.getRings().getSmallestRingIndex(alphaAtom);
						pkaAcidType[atom][10] = ri;
						if (ri != -1) {
							// A ring larger than 5 gives 303, otherwise 313. It becomes 304 when
							// neither y[1] nor y[2] lies in that ring.
							if (nonAring[ri].length > 5) {
								pkaAcidType[atom][7] = 303;
							} else {
								pkaAcidType[atom][7] = 313;
							}
							if (!(isTheSameRing(ri, y[1]) | isTheSameRing(ri, y[2]))) {
								pkaAcidType[atom][7] = 304;
							}
						}
					}
				} else if (!isInRing[alphaAtom] && isInRing[vinbeta]) {
					int ri = charge.getRings().getSmallestRingIndex(vinbeta);
					if (isAllAtomDelocAble(ri)) {
						pkaAcidType[atom][7] = 1;
					} else {
						pkaAcidType[atom][7] = 2;
					}
				} else {
					// Only result 2 sets a subtype; results 0 and 1 leave index 7 unchanged.
					int t = isPrePyruvate(vinbeta, betaAtom);
					if (t != 1) {
						if (t == 2) {
							pkaAcidType[atom][7] = 33;
						}
					}
				}
				return true;
			}  // if(vinil)

			if (alphaAtomSymb.equals("O")) {
				pkaAcidType[atom][0] = 14;
				pkaAcidType[atom][4] = betaAtom;
				return true;
			} else if (alphaAtomSymb.equals("H")) {
				pkaAcidType[atom][0] = 25;
				return true;
			} else if (alphaAtomSymb.equals("As")) {
				if (ohCount != 0) {
					pkaAcidType[atom][0] = 17;
				} else {
					pkaAcidType[atom][0] = 19;
				}
				return true;

			} else if (alphaAtomSymb.equals("N")) {
				nit = pg.getCarboxy()[alphaAtom];
				if (
						(nit == 200) ||
						(nit == 600) ||
						(nit == 700) ||
						(nit == 500)
						) {
					if (sAra[alphaAtom] == 1) {
						pkaAcidType[atom][7] = 10;
					}
					pkaAcidType[atom][0] = 22;

					if (pg.getGroupProperty()[betaAtom] == 409 &&
						isAraNbExist(betaAtom)) {

						pkaAcidType[atom][7] = 15;
						int ri = charge.getRings().findSmallestAraRing(actAraNb);
						pkaAcidType[atom][10] = ri;
						pkaAcidType[atom][2] = actAraNb;
					}
					return true;
				}
			} else if (alphaAtomSymb.equals("B")) {
				// For boron, two OH give 28, while zero or one OH give 41, or 42 in a
				// delocalizable ring. Other OH counts return true with index 0 unchanged.
				if (ohCount == 2) {
					pkaAcidType[atom][0] = 28;
					pkaAcidType[atom][8] = alphaAtom;
					return true;
				} else if (ohCount == 1 || ohCount == 0) {
					if (isInRing[alphaAtom]) {
						int ri = charge.getRings().getSmallestRingIndex(alphaAtom);
						if (ri != -1) {
							pkaAcidType[atom][10] = ri;
							if (isDelocAbleRing(ri)) {
								pkaAcidType[atom][0] = 42;
								pkaAcidType[atom][8] = alphaAtom;
								return true;
							}
						}
					}
					pkaAcidType[atom][0] = 41;
					pkaAcidType[atom][8] = alphaAtom;
					return true;
				} else {
					return true;
				}
			} else if (alphaAtomSymb.equals("P") && cHtab[alphaAtom].length == 5) {
				pkaAcidType[atom][0] = 36;
				pkaAcidType[atom][8] = alphaAtom;
				return true;
			} else if (alphaAtomSymb.equals("Cl") || alphaAtomSymb.equals("I") || alphaAtomSymb.equals("Br")) {
				// The subtype maps ketoCount 3, 2, 1 and 0 to 10, 20, 30 and 40.
				if (ketoCount == 3) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 10;
					return true;
				}
				if (ketoCount == 2) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 20;
					return true;
				}
				if (ketoCount == 1) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 30;
					return true;
				}
				if (ketoCount == 0) {
					pkaAcidType[atom][0] = 39;
					pkaAcidType[atom][8] = alphaAtom;
					pkaAcidType[atom][7] = 40;
					return true;
				}
			}
			// This is the fallback for any remaining multiply bonded O, with the count stored at
			// index 9.
			if (oCount != 0) {
				pkaAcidType[atom][0] = 40;
				pkaAcidType[atom][8] = alphaAtom;
				pkaAcidType[atom][9] = oCount;
				return true;
			}
		}
		pkaAcidType[atom][0] = -2;    //delocAble aliphat
		return false;
	}               //getOHAcidDelocState


	/**
	 * Group property 8000 takes precedence; otherwise any nitrogen count gives subtype 1.
	 */
	private void setArCSHX(int atom, int nCount) {
		/* AR_C_SH_X OR ARCO_X_HC2OH*/
		pkaAcidType[atom][0] = 6;
		if (pg.getGroupProperty()[atom] == 8000) {
			pkaAcidType[atom][7] = 70;
		} else if (nCount != 0) {
			pkaAcidType[atom][7] = 1;
		}
	}

	/**
	 * Stores the first aromatic neighbor of beta in actAraNb as a side effect. It returns false
	 * for -1 and ignores indices at or above the atom count.
	 */
	private boolean isAraNbExist(int beta) {
		if (beta == -1) {
			return false;
		}
		for (int i = 0; i < cHtab[beta].length; i++) {
			int nb = cHtab[beta][i];
			if ((nb < mol.getAtomCount()) && isArA(nb)) { //isARA (nb)
				actAraNb = nb;
				return true;
			}
		}
		return false;
	}

	/**
	 * True for a +1 atom with three neighbor entries and a double bond.
	 */
	private boolean isPreNO2(int chg, int a) {
		if ((chg == 1) && (cHtab[a].length == 3) && isDBonded(a)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 without beta or with a beta carboxy code other than 1, 2, 200 or 1830. It returns
	 * 1 for such a beta, and 2 if vinbeta also has a neighbor with carboxy code 900.
	 */
	private int isPrePyruvate(int vinbeta, int betaAtom) {
		if (betaAtom == -1) {
			return 0;
		}
		boolean sitOnIsoSterCOOH = false, prePyruvate = false;
		if (pg.getCarboxy()[betaAtom] == 1 ||
				pg.getCarboxy()[betaAtom] == 200 ||
				pg.getCarboxy()[betaAtom] == 2 ||
				pg.getCarboxy()[betaAtom] == 1830
				) {
			prePyruvate = true;
			if (isXHNbExist(vinbeta)) {
				sitOnIsoSterCOOH = true;
			}
		}
		if (prePyruvate) {
			if (sitOnIsoSterCOOH) {
				return 2;
			} else {
				return 1;
			}
		}
		return 0;
	}

	private boolean isXHNbExist(int vinbeta) {
		for (int i = 0; i < cHtab[vinbeta].length; i++) {
			int nb = cHtab[vinbeta][i];
			if ((nb < mol.getAtomCount()) && pg.getCarboxy()[nb] == 900) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any atom of aromatic ring ri is not carbon.
	 */
	private boolean isHeteroAraRing(int ri) {
		int ra;
		for (int i = 0; i < aAtoms[ri].length; i++) {
			ra = aAtoms[ri][i];
			if (getAtno(ra) != 6) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the nitrogen atoms of aromatic ring ri, so a ring with two N gives a length-2 array.
	 * Only the first 20 are kept.
	 */
	private int[] getHeteroAraNCount(int ri) {
		int ra, c = 0, nmax = 20;
		int na[] = new int[nmax];
		for (int i = 0; i < aAtoms[ri].length; i++) {
			ra = aAtoms[ri][i];
			if ((getAtno(ra) == 7) && c < nmax) {   //isN
				na[c] = ra;
				c++;
			}
		}
		int naa[] = new int[c];
		for (int i = 0; i < c; i++) {
			naa[i] = na[i];
		}
		return naa;
	}

	boolean[] isInRing;
	private int maxDelocLength;
	int delocAble[]; //depth of delocation

}
