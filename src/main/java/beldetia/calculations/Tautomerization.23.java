package beldetia.calculations;

import beldetia.calculations.pka.Ionizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public final class Tautomerization {
	
	private Charge charge;
	private PolarGroups polarGroups;
	private RingAnalyzer rings;
	private Ionizer ionizer;
	int[][] cHtab;
	/**
	 * Keeps all atom indices of all tautomer path in rows
	 */
	protected int[][] tPath;
	int atomCount;
	/**
	 * Actual number of created tautomers
	 */
	int tautomerCount;
	/**
	 * Number of atoms stored in sAtom
	 */
	int sphereSize;
	/**
	 * di[atomIndex][1] is the distance from the start atom, di[atomIndex][2] is the preceding atom
	 */
	int[][] di;
	/**
	 * The atom indices are the elements of this array
	 */
	int[] sAtom;
	int[] initCharge;
	int[] initRCount;
	/**
	 * Number of neighbours of each atom
	 */
	int[] nbCount;
	/**
	 * Proton count (Z)
	 */
	int[] protonC;
	double[] mass;
	int[] donorType;
	int[] acceptorType;
	int[] notSpontanDonor;
	int[] biasedDonor;
	int[] notSpontanAcceptor;
	int[][][] tCtab;
	/**
	 * single(1)-double(2)-triple(3)-delocalised(4)-undefined(0)
	 */
	int[][][] tBtab;
	int aSize;
	boolean tauStop;
	boolean latentTautomer;
	boolean latentTCreation;
	boolean restrict;
	/**
	 * Donor and acceptor are directly bonded and not both ring atoms
	 */
	boolean OpenChine;
	boolean allowPosResonance;
	boolean radicalExist;
	/**
	 * Tells the program that at least one tautomer path is created
	 */
	boolean TauCreated;
	boolean methylDonor;
	/**
	 * If it's true then the symmetric structures are eliminated from the structure space
	 */
	boolean allowSymmetryFiltering = true;
	boolean getResStructures = false;
	boolean dominantTautomerization = false;
	/**
	 * Index of the parent tautomer
	 */
	int parentT1;
	int tautomerType;
	boolean canReso;
	/**
	 * Maximum path length of the tauto shift
	 */
	int pL = 4;
	boolean applyPathLengthCriteria = true;
	protected boolean protectExpH = true;
	boolean protectAromacity = true;
	boolean oneCR4Allowed = false;
	/**
	 * Maximum size of canonic structure space for keto-silic
	 */
	int sMax = 200;
	/**
	 * Maximal size of structure space for combined (keto-silic + acido-basic + ACE ) type
	 */
	int combMax = 200;
	/**
	 * Maximal size of structure space for latent tautomers
	 */
	int latMax = 200;
	boolean sTStop;
	boolean cTStop;
	boolean lTStop;
	boolean ketenAllowed = true;
	/**
	 * Standard canonic tautomer generation
	 */
	boolean stdCanonic = false;
	/**
	 * Atom index that complies an observed criteria is stored temporarly at the call of actual method
	 */
	int actAtomIndx;
	int actCommonNb;
	boolean[] upari;
	int[] spl;
	boolean ratTau = false;

		
	private boolean isMainPathAtom(int a, int pi) {
		for(int i=0; i < tPath[pi].length; i++) {
			if(tPath[pi][i] == a) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * If a1 is not in the path, ind stays 0; if it occurs twice, the last index is used.
	 */
	private boolean isMainPathBond(int a1, int nb, int pIndex) {
		int ind = 0;
		int L = tPath[pIndex].length;
		for(int i=0; i < L; i++) {
			if(tPath[pIndex][i] == a1) {
				ind = i;
			}
		}
		if(ind-1 >= 0) {
			if(tPath[pIndex][ind-1] == nb) {
				return true;
			}
		}
		if(ind+1 < L) {
			if(tPath[pIndex][ind+1] == nb) {
				return true;
			}
		}
		return false;
	}

	private boolean isAllowedCouple(int don, int acc, int ti) {
		if(don == 4 && acc == 2) {
			int i = 777;
		}
		int donChg = getParentCharge(don);
		int accChg = getParentCharge(acc);
		int an1 = protonC[don];
		int an2 = protonC[acc];
		// Resonance structures never use a methyl donor.
		if(getResStructures && methylDonor) {
			return false;
		}
		if(isCoordinativeBondError(don, acc)) {
			return false;
		}
		if(donChg < 0 && accChg == 0 && charge.getPolarGroups().getGroupType()[don] == 600 &&
		   charge.getPolarGroups().getCarboxy()[acc] == 1200) {
			return false;
		}
		if(!ketenAllowed && !getResStructures) {
			if(an1 == 6 && isDBCarbon(don)) {
				return false;
			}
		}
		if(dominantTautomerization) {
			int rdc = 0;
			if(radicalExist) {
				rdc = getParentRCount(don);
			}	
			if(biasedDonor[don] == 1 && rdc == 0) {
				if(!isMicropKaCorrect(don)) {
					return false;
				}
			} else if(notSpontanDonor[don] == -1 && accChg == 0) {
				if(rdc == 0) {
					return false;
				}
			} else if(isDBCarbon(don)) {
				return false;
			}
			if(notSpontanAcceptor[acc] == -1) {
				return false;
			}
			if(isAraCAcc(acc)) {
				if(protectAromacity) {
					if(!upari[acc]) {
						return false;
					}
				}
			}
		}
		if(!getResStructures) {
			if(getChargeFlag()) {
				if(accChg != 0 && donChg == 0) {
					if(accChg > 0 && an2 == 7) {
						if(isCationAccOk(acc)) {
							return true;
						}						
					}
					return false;
				} else if(accChg == 0 && donChg < 0) {
					return true;
				} else if(accChg == 0 && donChg != 0) {
					return false;
				}					
			}
			if(isDBCarbon(don)) {
				if(isN5(ti)) {
					return false;						
				}
			}
			if(isN5Forbidden(ti)) {
				return false;
			}
		}
		int donLPc = getParentLPCount(don);
		int rDon = getParentRCount(don);
		int rAcc = getParentRCount(acc);
		// Any radical on donor or acceptor accepts the couple; opposite charges accept; equal
		// signs reject.
		if(rDon <=0 && rAcc <= 0) {
			if(donChg < 0 && accChg > 0) {
				return true;
			} else if(donChg > 0 && accChg > 0) {
				return false;
			} else if(donChg < 0 && accChg < 0) {
				return false;
			}
			if(an1 == 6 && accChg > 0) {
				if(isArA(don)) {
					return true;
				} else if(isDBCarbon(don)) {
					return true;
				}
				return false;
			}
			if(!getResStructures) {
				if(isArA(acc)) {
					if(donChg == 0 && donLPc == 0 && rDon == 0 && getParentHCount(don) == 0) {
						return false;
					}
				}
			}
		} else {
			return true;
		}
		// A positive donor with a neutral acceptor is accepted. Other pairs reach the element
		// checks only if the donor is neutral or positive and the acceptor neutral or negative;
		// every other pairing is accepted here.
		if(donChg >= 0 && accChg <= 0) {
			if(donChg > 0 && accChg == 0) {
				return true;
			}
		} else {
			return true;
		}
		// Carbon-to-carbon shifts are allowed only for resonance structures.
		if(an1 == 6 && an2 == 6) {
			if(getResStructures) {
				return true;
			}
			return false;
		} else if(an1 == 6) {
			if(getResStructures) {
				return true;
			}
			if(isACEdgeCorrect(ti)) {
				if(isRingEtenHdonor(don, donChg)) {
					return false;
				}
				if(isPreamideConflict(don, acc)) {
					return false;
				}
				if(isEster1Conflict(don, acc)) {
					return false;
				}
				return true;
			}
			return false;
		} else if (an2 == 6) {
			if(isArA(acc)) {
				if(getResStructures) {
					return true;
				}
				if(protectAromacity) {
					if(upari[acc]) {
						if(isArA(don)) {
							if(isNonamePyrNH6(don)) {
								return true;
							}
							return false;
						} else {
							if(tautomerType == 3) {
								if(upariNbExist(don)) {
									return true;
								}
								return false;
							} else {
								// upariNbExist stores the matching neighbour in actAtomIndx, which
								// the ring lookup below reads, so the call order matters.
								if(upariNbExist(don)) {
									int rindx = charge.getLargestAraRingIndex(actAtomIndx);
									if(isTheSameAraRing(rindx, acc)) {
										return true;
									}
									return false;									
								}
								return false;
							}						
						}						
					} else if(!oneCR4Allowed) {
						return false;
					}
				}
			} else {
				if(isPreamideConflict(don, acc)) {
					return false;
				}
			}
		} else if(an1 != 6 || an2 != 6){
			if(getResStructures) {
				return true;
			}
			if(isPreamideConflict(don, acc)) {
				return false;										
			}
		}
		return true;						
	}
	
		private boolean isNonamePyrNH6(int ara_don) {
		int rindx = charge.getSmallestAraRingIndex(ara_don);
		int size = charge.aAtoms[rindx].length;
		// Five-membered aromatic rings never qualify.
		if(size == 5) {
			return false;						
		}
		int type = polarGroups.carboxy[ara_don];
		if(type != -1 && type != 950) {
			return false;
		}
		int L = nbCount[ara_don] + getParentHCount(ara_don);
		int chg = getParentCharge(ara_don);
		int pc = protonC[ara_don];
		// Nitrogen qualifies when neutral with three connections, or negative with two.
		if(pc == 7) {
			if(L == 3 && chg == 0) {
				return true;
			} else if(L == 2 && chg < 0) {
				return true;
			}
		}
		return false;		
	}

	private boolean isCoordinativeBondError(int don, int acc) {
		boolean cond1 = false;
		boolean cond2 = false;
		// Returns true when exactly one of donorType and acceptorType contains type 10 anywhere,
		// whatever don and acc are.
		for(int i=0; i < donorType.length; i++) {
			if(donorType[i] == 10) {
				cond1 = true;
			}
		}		
		for(int i=0; i < acceptorType.length; i++) {
			if(acceptorType[i] == 10) {
				cond2 = true;
			}
		}	
		if(cond1 && !cond2) {
			return true;
		} else if(cond2 && !cond1) {
			return true;
		}
		return false;
	}
	
	private boolean upariNbExist(int don) {
		for(int i=0; i < cHtab[don].length; i++) {
			int nb = cHtab[don][i];
			// Neighbour entries not below atomCount are skipped.
			if(nb < atomCount) {
				if(upari[nb]) {
					actAtomIndx = nb;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only checked when ratTau is set
	 */
	private boolean isPreamideConflict(int d, int a) {
		if(ratTau) {
			if(polarGroups.groupType[a] == 870 || polarGroups.groupType[d] == 870) {
				if(polarGroups.groupIndex[d] != polarGroups.groupIndex[a]) {
					return true;
				}
			}	
		}
		return false;	
	}
	
	/**
	 * Only checked when ratTau is set
	 */
	private boolean isEster1Conflict(int d, int a) {
		if(ratTau) {
			if(polarGroups.carboxy[a] == 1830 && protonC[d] == 6) {
				return true;
			}
		}	
		return false;	
	}
	
	private boolean isCationAccOk(int acc) {
		// A cationic acceptor is usable if it carries a hydrogen or a multiple bond.
		if(getParentHCount(acc) != 0) {
			return true;
		}
		for(int i=0; i < cHtab[acc].length; i++) {
			int nb = cHtab[acc][i];
			if(nb < atomCount) {
				int bt = getParentBType(nb, acc);
				if(bt > 1) {									
					return true;
				}				
			}
		}
		return false;		
	}
	
	private boolean isN5(int ti) {
		// Checks whether the atom before the donor is neutral and multiply bonded to it; the path
		// must hold at least two atoms.
		int L = tPath[ti].length;
		int d = tPath[ti][L-1];
		int n5 = tPath[ti][L-2];
		int bt = getParentBType(n5, d);
		if(bt > 1) {
			if(getParentCharge(n5) == 0) {
				return true;
			}
		}
		return false;		
	}
	
 	private boolean isN5Forbidden(int ti) {
		int ac = tPath[ti][0];
		for(int i=0; i < tPath[ti].length; i++) {
			int n5 = tPath[ti][i];
			// Looks at three-connected nitrogens on the path, counting multiply bonded oxygens and
			// multiply bonded atoms off the path.
			if(protonC[n5] == 7 && nbCount[n5] == 3) {
				int oc = 0;
				int any = 0;
				boolean cond = false;
				for(int j=0; j < cHtab[n5].length; j++) {
					int nb = cHtab[n5][j];
					if(nb < atomCount) {
						int bt = getParentBType(n5, nb);
						if(bt > 1) {
							if(protonC[nb] == 8) {
								oc++;
								if(nb == ac) {
									cond = true;
								}
							} else {
								if(nb == ac) {
									cond = true;
								}
								if(!isPathAtom(nb, ti)) {
									any++;
								}
							}	
						}
					}
				}
				if(oc == 1 && any == 1) {
					if(!cond) {
						return true;
					} else if(protonC[ac] == 8) {
						return true;
					}
				} else if(oc == 0 && any >= 2) {
					return true;
				}
			}
		}
		return false;		
	}

	private boolean isRingEtenHdonor(int cDon, int dChg) {
		if(protonC[cDon] != 6) {
			return false;
		}
		int hc = getParentHCount(cDon);
		if(hc == 0) {
			return false;
		}
		int n = nbCount[cDon] + hc;
		// A neutral ring carbon with a hydrogen and fewer than four connections is refused as a
		// donor.
		if(dChg == 0 && n < 4 && rings.isInRing()[cDon]) {
			return true;
		}
		return false;
	}
	
	private boolean isDBCarbon(int don) {
		// Connections include hydrogens, so CH2 with one heavy neighbour counts 3 and passes when
		// neutral.
		int n = nbCount[don] + getParentHCount(don);
		int chg = getParentCharge(don);
		int pc = protonC[don];
		if(pc == 6) {
			if(n < 4 && chg == 0) {
				return true;
			} else if(n == 2 && chg < 0) {
				return true;
			}
		}
		return false;		
	}
	
	private boolean isMicropKaCorrect(int don) { 
		if(tautomerType == 3) {
			// Only type 3 donors with four connections, neighbours plus hydrogens, get a micro pKa
			// check; all others fail.
			int n = nbCount[don] + getParentHCount(don);
			if(n == 4) {
				// protectExpH is switched off only while the parent tautomer is built, then
				// restored before returning.
				boolean p = protectExpH;
				protectExpH = false;
				Molecule m = createTMolecule(parentT1, true);
				ionizer = new Ionizer();
				ionizer.setpKaPrefixType(1);
				m.dearomatize();
				m.aromatize(1);
				ionizer.setMolecule(m);
				ionizer.setLargeModelFlag(true);
				ionizer.setTautomerCalculationFlag(true);
				ionizer.micropKaCalc = true;
				ionizer.calculatepKa(0.0);
				ionizer.setLargeModelFlag(false);
				ionizer.setTautomerCalculationFlag(false);				
				double apKa = ionizer.getpKa(don, -1);
				protectExpH = p;
				// A missing pKa or an acidic pKa above 17 rejects the donor.
				if(Double.isNaN(apKa)) {
					return false;
				} else if(apKa > 17) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isAraCAcc(int acc) {
		if(tautomerType == 3 && protonC[acc] == 6) {
			boolean p = protectExpH;
			protectExpH = false;
			Molecule m = createTMolecule(parentT1, true);
			m.aromatize(1);
			MolAtom a = m.getAtom(acc);
			protectExpH = p;
			if(a.hasAromaticBond()) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isCommonNbExist(int a, int d) {
		// An index of -1 means no atom; a found neighbour is left in actCommonNb.
		if(a != -1 && d != -1) {
			for(int i=0; i < cHtab[a].length; i++) {
				if(cHtab[a][i] < atomCount) {
					for(int j=0; j < cHtab[d].length; j++) {						
						if(cHtab[a][i] == cHtab[d][j]) {
							actCommonNb = cHtab[a][i];
							return true;						
						}
					}
				}
			}
			return false;	
		}
		return false;
	}
		
	private boolean isHiddenSymmetric(int a, int d) {

		// Both atoms must be the same element with equal mass, be terminal with equal initial
		// charge and radical count, and share a neighbour.
		if(protonC[a] != protonC[d]) {
			return false;
		}
		if(isIsotopeCouple(a, d)) {
			return false;
		}
		if(nbCount[a] != 1) {
			return false;
		}
		if(nbCount[d] != 1) {
			return false;
		}
		if(initCharge[a] != initCharge[d]) {
			return false;
		}
		if(initRCount[a] != initRCount[d]) {
			return false;
		}
		if(isCommonNbExist(a, d)) {
			return true;
		}
		return false;
	}	
	
	private boolean isIsotopeCouple(int don, int acc) {
		if(protonC[don] == protonC[acc] && mass[don] != mass[acc]) {
			return true;
		}
		return false;		
	}

	/**
	 * Accept the donor and acceptor atom, below creates a path between this two atoms (from 
	 * the single and double bond system point of view
	 * The principal atom is the donor
	 * Create a secondary tautomer path with restricted neighbour atoms.
	 * The neighbour atoms(P.A.) are the real donor and acceptor atoms
	 * 
	 * @param donor
	 * @param acceptor
	 * @return true if a tautomer path is created
	 */
	private boolean createDelocIsland(int donor, int acceptor) {
		if(donor == acceptor) {
			return false;
		}
		// Carbon-carbon couples need a charge flag or a radical to form a path.
		if(!getChargeFlag() && !radicalExist) {
			if(protonC[donor] == 6 && protonC[acceptor] == 6) {
				return false;
			}
		}
		if(allowSymmetryFiltering) {
			if(isHiddenSymmetric(acceptor, donor)) {
				return false;
			}
		}
		boolean stop = false;
		int s = 0;
		int[] p = null;
		// t is the slot the next path will be written to; it is read again after the neighbour
		// branch because storing may advance tautomerCount.
		int t = tautomerCount;
		int resA = -1;
		int resB = -1;
		restrict = false;
		if(isNbAtoms(donor, acceptor)) {
			// Directly bonded open-chain couples are refused unless charges or radicals are in
			// play; otherwise the two-atom path is the only one tried.
			if(OpenChine && !getChargeFlag() && !radicalExist) {
				return false;					
			}
			if(setResNeighBours(donor, acceptor)) {
				calcDelocPath(acceptor, resA, resB);
				if(isContiniousIsland(donor)) {
					storeSimpleADorAAorDD(donor, acceptor, t);
				}
			}
			t = tautomerCount;
			if(OpenChine) {
				return true;
			} else {
				restrict = true;
				resA = donor;
				resB = acceptor;			
			}		
		}
		// Retry loop: the first path found is copied into p, then each pass blocks bond
		// p[k+1]-p[k] through resA/resB to look for an alternative path. The loop ends when no
		// path reaches the donor, once k passes L-2, or after a single retry for paths of three
		// atoms or fewer.
		int k = 0;
		int L = 0;
		while(!stop) {
			calcDelocPath(acceptor, resA, resB);
			if(isContiniousIsland(donor)) {
				setResPath(donor, acceptor);
				if(isPathTauable(t, donor)) {
					return true;
				} else if(k == 0) {
					p = new int[tPath[t].length];
					for(int j=0; j < tPath[t].length; j++) {
						p[j] = tPath[t][j];
					}
					s = p.length-3;
					L = p.length;
				}
				if(s > 0) {
					if(k <= L-2) {
						resA = p[k+1];
						resB = p[k];
						restrict = true;
					} else {
						stop = true;
					}
				} else {
					if(k == 0) {
						restrict = true;
						resA = p[2];
						resB = p[1];
					} else {
						stop = true;
					}
				}
			} else {
				// If the first search already misses the donor, no retries are made.
				if(k == 0) {
					stop = true;
				} else {
					if(s > 0) {
						if(k <= L-2) {
							resA = p[k+1];
							resB = p[k];
							restrict = true;
						} else {
							stop = true;
						}
					} else {
						stop = true;
					}
				}
			}
			k++;
		} 
		return false;
	}

	/**
	 * param d Atome count of the path 
	 * @return true is if atom count is odd, otherwise false
	 */
	protected boolean isOddNumber(int d) {
		
		// The lowest bit decides parity, so 5 gives 1 (odd) and 4 gives 0 (even); in two's
		// complement a negative odd value such as -3 also gives 1.
		int y = d & 1; //AND logic function
		if(y == 1) {
			return true;
		}
		return false;		
	}

	/**
	 * param a1 Donor atom index
	 * param a2 Acceptor atom index
	 * return true, if a1 and a2 atom is directly connected otherwise false
	 */
	private boolean isNbAtoms(int a1, int a2) {
		
		// OpenChine is reset on every call and set only for bonded atoms that are not both
		// aromatic and not both ring atoms.
		OpenChine = false;		
		for(int i=0; i < cHtab[a1].length; i++) {
			if(cHtab[a1][i] == a2) {
				if(isArA(a1) && isArA(a2)) {
					return true;
				}
				if(rings.isInRing()[a1] && rings.isInRing()[a2]) {
					return true;
				} else {
					OpenChine = true;				
					return true;
				}				
			}
		}
		return false;
	}

	/**
	 * To check if the donor is among the atoms of the sAtom array
	 */
	private boolean isContiniousIsland(int donor) {
		
		boolean find = false;
		for(int m=0; m < sphereSize && !find; m++) {
			if(sAtom[m] == donor) {
				find = true;
			}
		}
		if(!find) {
			return false;
		} else {			
			return true;
		}		
	}
	
	private boolean setResNeighBours(int don, int acc) {
		boolean allowed = false;
		if(getBondType(don, acc) != 1) {
			allowed = true;
		} else if(getParentCharge(don) != 0 && getParentCharge(acc) != 0) {
			allowed = true;			
		} else if(getParentLPCount(don) != 0) {
			allowed = true;			
		} else if(getParentRCount(don) != 0) {
			allowed = true;			
		}
		if(allowed) {
			// Stores a two-atom path, acceptor first, in the current slot without advancing
			// tautomerCount.
			tPath[tautomerCount] = new int[2];
			tPath[tautomerCount][0] = acc;
			tPath[tautomerCount][1] = don;
			return true;
		}
		return false;
	}
	
	/**
	 * Accept the donor and acceptor atom, below creates a path between this two atoms (from 
	 * the single and double bond system point of view
	 * 
	 * @param donor
	 * @param acceptor
	 */
	private void setResPath(int donor, int acceptor) {
		int aDest = donor;
		int[] endAtom = new int[atomCount];
		int[] path = new int[atomCount];
		path[0] = acceptor;
		/** Length of the path */
		int pLe = 0;
		boolean find = false;
		for(int i=0; i < sphereSize && !find; i++) {
			int aStart = sAtom[i];
			// Walks start at atoms one step from the start atom and follow the preceding-atom
			// links in di[..][2] toward the donor.
			if(di[aStart][1] == 1) { // Tips of the 'path tree' is searched
				int j = 0;
				pLe = 1;
				path[pLe] = aStart;
				while(j < sphereSize && !find) {
					int a = aStart;
					pLe = 2;
					for(int k=0; k < sphereSize && !find; k++) {
						int b = sAtom[k];
						if(b != a && endAtom[b] != -1) {
							int root = di[b][2];
							if(root == a) {
								a = b;
								if(a == aDest) {
									find = true;
								}
								path[pLe] = b;
								pLe++;									
							}
						}
					}
					j++;
					// Marks the atom where a walk ended so later walks skip it.
					endAtom[a] = -1;
				}				
			}
		}
		// If the donor is never reached, tPath[tautomerCount] is left unchanged.
		if(find) {
			tPath[tautomerCount] = new int[pLe];
			for(int f=0; f < pLe; f++) {
				tPath[tautomerCount][f] = path[f];
			}
		}
	}

	/**
	 * Accept and checks the path for the tautomeric transfer between
	 * the donor and the acceptor (first atom of the path).
	 * Paths that are too long, odd paths (unless positive resonance is allowed)
	 * and paths touching a bond of type 9 are rejected. A path with a
	 * double or triple side bond is stored as a latent path.
	 * 
	 * @param ti Tautomer index
	 * @param don Donor atom index
	 * @return True if the path is acceptable otherwise false
	 */	
	private boolean isPathTauable(int ti, int don) {
		// The local int di below shadows the di field, so the donor's distance from the start atom
		// must be read through this.di; that distance decides whether the path is odd.
		boolean odd = isOddNumber(this.di[don][1]);
		int acc = tPath[ti][0];
		int di = getDonAccIndex(don);
		int ai = getDonAccIndex(acc);
		int ppL = pL;
		// Under stdCanonic the per-couple limits from spl replace pL: the smaller of the donor and
		// acceptor limits is used, except that the acceptor limit applies when the acceptor's
		// carboxy type is 1 or when the two atoms are bonded and the acceptor is a ring atom.
		if(stdCanonic) {
			int ppL1 = spl[di];
			int ppL2 = spl[ai];
			if(ppL1 <= ppL2) {
				int type = polarGroups.carboxy[acc];
				if(type == 1) {
					ppL = ppL2;
				} else if(isNbAtoms(don, acc)) {
					if(charge.isInRing()[acc]) {
						ppL = ppL2;
					} else {
						ppL = ppL1;
					}
				} else {
					ppL = ppL1;
				}
			} else {
				ppL = ppL2;
			}
		}
		if(!getResStructures) {
			if(applyPathLengthCriteria) {
				if(!isIsoSter(don, acc)) {
					// The path holds ppL+1 atoms at most; with the default pL of 4, a 5-atom path
					// passes and a 6-atom path is rejected. Isosteric couples and resonance
					// structures are exempt.
					if(tPath[ti].length > ppL+1) {
						return false;						
					}
				}
			}
		}
		// With positive resonance allowed, odd paths are kept and only paths of fewer than 3 atoms
		// are rejected.
		if(allowPosResonance) {
			if(tPath[ti].length < 3) {
				return false;
			}
		} else {
			if(odd) {
				return false;
			}
		}	
		if(isCBInThePath(ti)) {
			return false;
		}
		// Only interior atoms are scanned; index 0 is the acceptor and the last index is the
		// donor.
		int F = 1;
		int L = tPath[ti].length-1;		
		for(int i = F; i < L; i++) {
			int a1 = tPath[ti][i];
			for(int j=0; j < cHtab[a1].length; j++) {
				int nb = cHtab[a1][j];
				if(nb < atomCount && !isPathAtom(nb, ti)) {
					int bt1 = getBondType(a1, nb);
					if(bt1 == 2 || bt1 == 3) {
						int a2 = getPrevPathAtom(a1, ti);
						int bt2 = getBondType(a2, a1);
						// A double or triple side bond next to a single path bond turns the shift
						// into a latent tautomer; the path is stored as latent and is not reported
						// as created here.
						if(bt2 == 1) {
							latentTautomer = true;
							storeLatentPath(don, acc, ti);
							return false;								
						}
					}
				}
			}			
		}
		storeSimpleADorAAorDD(don, acc, ti);
		// Returns true only when TauCreated is set after storing.
		if(!TauCreated) {
			return false;						
		}
		return true;
	}	
	
	
	private boolean isCBInThePath(int ti) {
		int F = 1;
		int L = tPath[ti].length-1;		
		for(int i = F; i < L; i++) {
			int a1 = tPath[ti][i];
			for(int j=0; j < cHtab[a1].length; j++) {
				int nb = cHtab[a1][j];
				// Any bond of type 9 on an interior atom, even to an atom off the path, rejects
				// the path.
				if(nb < atomCount) {
					int bt1 = getBondType(a1, nb);
					if(bt1 == 9) {
						return true;
					}
				}
			}
		}
		return false;		
	}
	
	
	private boolean isACEdgeCorrect(int ti) {
		int a1 = tPath[ti][0];
		int a2 = tPath[ti][1];
		if(getChargeFlag()) {
			if(getParentCharge(a1) > 0) {
				return true;
			}
		}			
		// The first bond of the path joins the acceptor to the next atom; a single bond there is
		// accepted only in the cases below.
		if(getBondType(a2, a1) == 1) {
			if(tautomerType == 1) {
				if(isDonor(a2) || isAcceptor(a2)) {
					return true;
				}
			} else if(tautomerType == 3) {
				if(isArA(a1)) {
					return true;
				}
			}
			return false;
		} else {

			return true;
		}		
	}

	private int getBondType(int a, int b) {
		// During latent creation, bond orders come from the parent tautomer tables; if a has no
		// row, aromatic pairs count as 4, and if b is not in a's row, the molecule bond is used.
		if(latentTCreation) {
			int ind = 0;
			if(tCtab[parentT1][a] == null) {
				if(isArA(a) && isArA(b)) {
					return 4;
				}
				return getBond(a, b).getType();
			}
			for(; ind < tCtab[parentT1][a].length; ind++) {
				if(tCtab[parentT1][a][ind] == b) {
					return tBtab[parentT1][a][ind];
				}
			}					
		} else {
			if(isArA(a) && isArA(b)) {
				return 4;
			}
		}	
		return getBond(a, b).getType();
	}
	
	private void setTauStop (int tc) {
	
		// The last slot stops generation; with aSize 100 the stop comes at tc 99.
		if(tc >= (aSize-1)) {
			tauStop = true;
		}
		setTypeLimit(tc);
	}

	private void setTypeLimit (int tc) {
		if(stdCanonic || canReso) {
			// Limits are cumulative: with the defaults, simple, combined and latent generation
			// stop at 200, 400 and 600.
			if(tc >= (sMax + combMax + latMax)) {
				lTStop = true;
			}
			if(tc >= (sMax + combMax)) {
				cTStop = true;
			}
			if(tc >= sMax) {
				sTStop = true;
			}			
		}
	}
	

}
