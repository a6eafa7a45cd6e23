package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Helper routines that classify nitrogen and aromatic environments, walk vinyl paths
 * through neighbouring atoms and look up vinyl breaker increments.
 */
class IntrinsicIonization {
	Charge                  charge;
    Molecule                mol;
	private int    			maxDelocLength;	
	private MolAtom[] atomArray;
    private PolarGroups pg;
    int actRLIndex;
    private boolean vinilPathBreaked = false;
    int[][] cHtab;
	protected int[][] pkaBasicType = null;
	int[][] aAtoms;
	int[] delocAble;
	boolean[] isInRing;
	int[][] nonAring;
	public double[] cyanoInc;
	int actAtom;

		
/**
 * Checks whether a vinyl neighbour of the atom bears one of the listed polar group types.
 *
 */
	private boolean isIsoSter(int atom, int vc) {		
		int nb;
		int nnb;
		int a;
		int wd;
		// Atomic number 15 is never treated as an isostere.
		if(getAtno(atom) == 15) {
			return false;
		}
		for(wd = 0; wd < vc; wd++) {	
			// Column wd holds the vinyl neighbour and column wd + 3 the atom whose other
			// neighbours are tested.
			nb = nVinilInfo[getNind(atom)][wd];
			nnb = nVinilInfo[getNind(atom)][wd + 3];				
			for(int j = 0; j < cHtab[nnb].length; j++) {
				a = cHtab[nnb][j];
				// Entries at or above the atom count are not atoms of mol and are skipped;
				// isH2OType counts exactly these.
				if(a < mol.getAtomCount()) {						
					if( a != nb) {
						if(pg.getCarboxy()[a] == 1 || pg.getCarboxy()[a] == 200 || pg.getCarboxy()[a] == 2 || pg.getCarboxy()[a] == 1830 ) {
							return true;
						} else if(pg.getCarboxy()[a] == 1700) {
							return true;
						} else if(pg.getCarboxy()[a] == 1500 || pg.getCarboxy()[a] == 1600) {
							return true;
						}
					}
				}						
			}
		}	
		return false;
	}

	private boolean isAzaGuaAmin(int nAtom) {
		int ai;
		for(int ii = 0; ii < cHtab[nAtom].length; ii++) {
			ai = cHtab[nAtom][ii];
			if(ai < mol.getAtomCount()) {
				if(pg.getCarboxy()[ai] == 1500 || pg.getCarboxy()[ai] == 1600) {
					return true;
				}
			}	
		}
		return false;			
	}


	private boolean isImidazoleRing(int atom) {
		int i = aAtoms.length - 1;
		int ringInfo = -1;
		int nCount = 0;
		boolean find = false;
		
		// The search runs from the last ring backwards, so the highest-index ring holding the atom
		// wins. The atom must be in some ring; otherwise ringInfo stays -1 and the next lookup
		// fails.
		for(; i > -1 && !find; i--) {
			for(int j = 0; j < aAtoms[i].length && !find; j++) {
				if(aAtoms[i][j] == atom) {
					ringInfo = i;
					find = true;
				}
			}
		}
		
		if(aAtoms[ringInfo].length == 5) {
			for(i = 0; i < 5; i++) {
				if(isNitrogen(aAtoms[ringInfo][i])) {
					nCount++;
				}
			}
		}	
		// Only a five-membered ring with exactly two nitrogens counts; any other ring size gives
		// false.
		return nCount == 2;
	}


	private boolean isCovalentHydration(int atom) {
		int i = 0;


		int riS = -1;
		int riL = -1;

		riS = charge.getRings().findSmallestAraRing(atom);

		int nCount = 0;

		if(riS > -1 && aAtoms[riS].length == 6) {
			for (i = 0; i < 6; i++) {
				if (isNitrogen(aAtoms[riS][i])) {
					if (getAza(aAtoms[riS][i]) == -1) {
						nCount++;
					}
				}
			}
		}

		// Only a six-membered smallest ring with two or three nitrogens for which getAza returns
		// -1 goes on.
		if(nCount == 2 || nCount == 3) {

			riL = charge.getRings().getLargestAraRingIndex(atom);
			int L = aAtoms[riL].length;
			if (L > 10) {
				return false;
			}

			if (L > 6) {
				if (L <= 10 && isLPAraExist(riL)) {
					return false;
				}

				int b = -1;
				int a;
				int c = 0;

				double s = -1;
				for (int k = 0; k < aAtoms[riL].length; k++) {
					a = aAtoms[riL][k];
					if (isTheSameAraRing(riL, a)) {

						if (getAtno(a) == 6) {
							// s starts at -1, so a carbon with Qsum of -1 or lower is never
							// chosen.
							if (Qsum[a] > s && isRCH(a)) {
								s = Qsum[a];
								b = a;
							}
						} else if(isNitrogen(a)) {
							c++;
						}
					}
				}
				// The larger ring must hold more nitrogens than were counted in the six-membered
				// ring.
				if(c > nCount) {
					if (b != -1) {
						riS = charge.getRings().findSmallestAraRing(b);

						if (!isTheSameAraRing(riS, atom)) {
							return false;
						}
						for (int k = 0; k < aAtoms[riS].length; k++) {
							a = aAtoms[riS][k];
							if (isNitrogen(a) && Qsum[a] < Qsum[atom]) {
								return false;
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isLPAraExist(int riL) {
		if(riL == -1) {
			return false;
		}
		for(int i = 0; i < aAtoms[riL].length; i++) {
			int ra = aAtoms[riL][i];
			if(isNitrogen(ra)) {
				if(cHtab[ra].length == 3 && atomArray[ra].getCharge() == 0) {
					// Records the first matching ring atom in the actAtom field as a side effect;
					// isCrossArom reads it right after this call.
					actAtom = ra;
					return true;
				}
			} else {
				if(atomArray[ra].getAtno() != 6 && atomArray[ra].getCharge() == 0) {
                    actAtom = ra;
					return true;
				}
			}
		}
		return false;
	}

	private boolean isHaloAmine(int amine) {
		int nb;

		for(int i = 0; i < cHtab[amine].length; i++) {
			nb = cHtab[amine][i];
			if(nb < mol.getAtomCount()) {
				if(pg.getCarboxy()[nb] == 1400 ) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isInCondensedRing(int amine) {
		int ri1;
		int ri2;
		int nb;

		if(isInRing[amine]) {
			ri1 = charge.getRings().getSmallestRingIndex(amine);
			// Column 8 is written first, so the test below treats any neighbour not labelled with
			// ri1 as lying outside this ring. Labels persist in pkaBasicType after the call.
			setBasicRindex(ri1);
			for (int i = 0; i < nonAring[ri1].length; i++) {
				int ra = nonAring[ri1][i];
				for (int j = 0; j < cHtab[ra].length; j++) {
					nb = cHtab[ra][j];
					if (nb < mol.getAtomCount()) {
						if (pkaBasicType[nb][8] != ri1 && isInRing[nb]) {
							ri2 = charge.getRings().getSmallestRingIndex(nb);
							if (isFused(ri2, ra)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	private boolean isFused(int rIndex, int atom) {
		for( int i = 0; i < nonAring[rIndex].length; i++) {
			if(nonAring[rIndex][i] == atom) {
				return true;
			}
		}
		return false;
	}

	private void setBasicRindex(int rInd) {
		for( int i = 0; i < nonAring[rInd].length; i++) {
			pkaBasicType[nonAring[rInd][i]][8] = rInd;
		}
	}

	private int isSemiAromaticRingMember(int atom) {
		int nb;
		int s = pkaBasicType[atom][1];
		int info = 0;

		if(s == 20 || s == 25) {
			int i = 0;
			if(!isInRing[atom]) {
				for (; i < 6; i++) {
					nb = nVinilInfo[getNind(atom)][i];
					if (nb != -1) {
						if (isInRing[nb]) {
							info = charge.isSemiAromaticRing(charge.getLargestRingIndex(nb));
							if (info == 100 || info == 200) {
								return 500;
							}
						}
					}
				}
			} else {

				int rInd = charge.getRings().getSmallestRingIndex(atom);
				info = charge.isSemiAromaticRing(rInd);
				if (info == 200) {
					// Adds to cyanoInc, so each repeated call with a type-200 ring lowers it by
					// another 1.3.
					cyanoInc[atom] += -1.3;
					return 500;
				} else if(info == 100) {
					return -500;
				}

				for (i = 0; i < 6; i++) {
					nb = nVinilInfo[getNind(atom)][i];
					if (nb != -1) {
						for (int k = 0; k < cHtab[nb].length; k++) {
							int nnb = cHtab[nb][k];
							if (nnb < mol.getAtomCount()) {
								if (isInRing[nnb]) {
									if (nnb != atom) {
										int ri = charge.getLargestRingIndex(nnb);
										if (ri != rInd) {
											info = charge.isSemiAromaticRing(ri);
											if (info == 100 || info == 200) {
												return 500;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return 0;
	}
	private int isCrossArom(int atom) {
		// Uses only the first two entries of cHtab[atom], so the atom needs at least two.
		int nb1 = cHtab[atom][0];
		int nb2 = cHtab[atom][1];
		int a = 0;
		int b = 0;
		int k;

		int[] aInd = {-1, -1};
		int[] bInd = {-1, -1};
		int rv = 0;

		k = 0;

		int rs = charge.getRings().findSmallestAraRing(atom);
		int rL = charge.getRings().getLargestAraRingIndex(atom);
		// Side effect: the largest aromatic ring index stays in actRLIndex after the call.
		actRLIndex = rL;

		boolean finda = false;
		boolean findb = false;

		for(int i = 0; i < cHtab[nb1].length; i++) {
			int nb = cHtab[nb1][i];

			if(nb != atom && isArA(nb)) {
				if(getBondType(nb, nb1) == 4) {
					a++;

					if (!isTheSameAraRing(rs, nb)) {
						if (k < 2) {
							aInd[k] = nb;
							k++;
						}
						finda = true;
					}
				}
			}
		}

		k = 0;

		for(int i = 0; i < cHtab[nb2].length; i++) {
			int nb = cHtab[nb2][i];

			if(nb != atom && isArA(nb)) {
				if(getBondType(nb, nb2) == 4) {
					b++;

					if (!isTheSameAraRing(rs, nb)) {
						if (k < 2) {
                            bInd[k] = nb;
                            k++;
                        }
                        findb = true;
                    }
                }
			}
		}

		// Codes: 2 when both neighbours have two aromatic bonds, 1 when only one does, and 8 when
		// that side also reaches an aromatic nitrogen outside the smallest ring.
		if(a == 2 && b == 2) {
			rv = 2;
		} else {
			if(a == 2) {
				rv = 1;
				if(finda && isBayType(aInd)) {
					rv = 8;
				}
			} else {
				if(b == 2) {
					rv = 1;
					if(findb && isBayType(bInd)) {
						rv = 8;
					}
				}
			}
		}


		int nc[] = getHeteroAraNCount(rL);


		// For ring systems over 10 atoms, the code is remapped by the number of nitrogens from
		// getHeteroAraNCount.
		if(aAtoms[rL].length > 10) {
			if (rv == 1 && nc.length > 1) {
				rv = 15;
			} else {
				if (rv == 8 && nc.length > 2) {
					rv = 25;
				} else if (rv == 2 && nc.length > 1) {
					rv = 35;
				}
			}
		} else {
			if( rs != rL && nc.length > 1 && isDistributedNitrogen(rs,nc, atom)) {
					if(isLPAraExist(rL)) {
						if (isHeteroNbExist(actAtom)) {
							rv = 110;
						} else {
							rv = 100;
						}
					} else {
						rv = 55;
					}
			}
		}

		return rv;
	}

	private boolean isDistributedNitrogen(int ri, int[] nc, int nAtom) {
		boolean find;
		int h = 0;

		for(int i = 0; i < aAtoms[ri].length; i++) {
			int ra = aAtoms[ri][i];
			if(getAtno(ra) == 7) {
				int j = 0;
				find =  false;
				h++;
				for(; j < nc.length && !find; j++) {
					if(nc[j] == ra) {
						find = true;
					}
				}
				if(!find) {
					return true;
				}
			}
		}

		// True also when the ring's nitrogen count differs from the length of nc.
		if(h != nc.length) {
			return true;
		}

		return false;
	}

	private boolean isBayType(int[] Ind) {
		int nb = Ind[0];
		int y;

		for(int i = 0; i < cHtab[nb].length; i++) {
			y = cHtab[nb][i];
			if(isArA(y)) {
				if(getBondType(nb, y) == 4) {
					if (isNitrogen(y)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean isImin(int atom) {
		boolean v1;
		boolean v2;
		double charge;

		charge = atomArray[atom].getCharge();
		v1 = cHtab[atom].length == 2;
		v1 &= charge != -1;

		if(v1) {
			return true;
		}

		v2 = cHtab[atom].length == 3;
		v2 &= charge == 1;

		if(v2) {
			return true;
		}

		return false;
	}

	private int getAliphaticAminType(int atom) {
		int nb = cHtab[atom].length;
		int hCount = 0;
		int type = 0;

		for(int i = 0; i < nb; i++) {
			if(getAtno(cHtab[atom][i]) == 1) {
				hCount++;
			}
		}


		// Types: 1 for two or more hydrogens, 2 for one hydrogen with three entries, 3 for no
		// hydrogen with three entries, 4 for two entries, and 0 otherwise. The type is stored in
		// column 3.
		if(hCount >= 2) {
			type = 1;
		} else {
			if((hCount == 1)&(nb == 3)) {
				type = 2;
			} else {
				if((hCount == 0)&(nb == 3)) {
					type = 3;
				} else {
					if(nb == 2) {
						type = 4;
					}
				}
			}
		}
		pkaBasicType[atom][3] = type;


		return type;
	}

	//////////////////////////////////////////////////
	///// Vinyl path storage, analysis functions	/////
	/////////////////////////////////////////////////

	protected int[][] vinilPath  = null;			   // delocalizable IDs
	private int[][] nVinilInfo = null;
	protected int[] sphere;
	protected int sphereSize;
	protected int[] dist = null;
	int[] sAra;

	private void storeVinilPath(int atom) {
		int ind;
		int j = 0;
		int i = 0;

		ind = getNind(atom);
		// At most 12 sphere atoms are copied into the row.
		for(; i < sphereSize && j < 12; j++, i++) {
			vinilPath[ind][j] = sphere[i];
		}
	}

	double[] Qsum;

	/**
	 * Collects the delocalizable atoms reachable from the atom through double or aromatic bonds
	 * within the given distance.
	 *
	 */
	private void calcVinilPath(int atom, int maxDistance) {
		// This local shadows the actAtom field, so the walk never changes the atom that
		// isLPAraExist records.
		int actAtom = atom;
		int length;
		int sphereAtom;
		int distance;
		int j;
		int i;
		int bondOrder;
		boolean sChange;
		boolean direction;

		sphereSize = 0;
		dist = new int[mol.getAtomCount()];
		sphere = new int[mol.getAtomCount()];

		for (i = 0; i < mol.getAtomCount(); i++) {
			sphere[i] = -1;
		}

		distance = 1;    // =atom - sp3atom distance
		sChange = true;
		direction = false;
		i = 0;
		bondOrder = 0;
		maxDelocLength = 0;
		vinilPathBreaked = false;

		// Breadth-first walk that uses sphere as its own queue: i is the read position and
		// sphereSize the write position. A dist of 0 marks an unvisited atom, so the start atom's
		// dist is set to 0 only after the loop. The walk ends when no queued atom is left or the
		// next distance would exceed maxDistance.
		while ((distance < maxDistance + 1) && sChange) {
			sChange = false;
			if (actAtom != -1) {
				length = cHtab[actAtom].length;
				for (j = 0; j < length; j++) {    // loop over actAtom neighbours
					sphereAtom = cHtab[actAtom][j];
					if (sphereAtom < mol.getAtomCount()) {

						// Bond order is checked only for the start atom's own neighbours: only
						// double (2) or aromatic (4) bonds open a branch. From any queued atom,
						// every bond is followed.
						if (actAtom == atom) {
							bondOrder = getBondType(atom, sphereAtom);
							if ((bondOrder == 2) || (bondOrder == 4)) {
								direction = true;
							} else {
								direction = false;
							}
						}
						if (direction) {					// not belong the sp3 atom
							if ((dist[sphereAtom] == 0) & (sphereAtom != atom)) {
								if (delocAble[sphereAtom] == 1) {
									// An atom with a nonzero breaker increment is never queued, so
									// the path cannot pass through it.
									if (getVinilBreakerInc(sphereAtom) == 0) {
										dist[sphereAtom] = distance;
										sphere[sphereSize] = sphereAtom;
										sphereSize++;
									}
								}
							}
						}
					}
				}
			}

			if (sphere[i] != -1) {
				actAtom = sphere[i];
				distance = dist[actAtom] + 1;
				sChange = true;
				direction = true;
			} else {
				sChange = false;
			}

			i++;
		}

		if (sphereSize != 0) {
			dist[atom] = 0;
			// Counts the start atom too: three atoms found gives a maxDelocLength of 4.
			maxDelocLength = sphereSize + 1;
		}
	}

	// auxiliaries for vinyl path

	// returns vinyl breaker inc
	protected double getVinilBreakerInc(int atom) {
		int t = pg.getCarboxy()[atom];
		double sum = 0.0;

		// An atom with sAra set never breaks a path; types not listed below also give 0.
		if(sAra[atom] == 1) {
			return sum;
		}

		switch(t) {
			case 2:
				sum = -1.5;
				break;
			case 300:
				sum = -1.0;
				break;
			case 100:
			case 500:
				sum = -2.2;
				break;
			case 200:
				sum = -2.5;
				break;
			case 400:
				sum = -2.5;
				break;
			case 600:
			case 700:
			case 800:
				sum = -2;
				break;
			case 1:
				sum = -2.5;
				break;
			case 1200:
			case 1300:
				sum = -2.5;
				break;
		}
		return sum;
	}

	private boolean isH2OType(int atom) {
		int count = 0;

		for(int i = 0; i < cHtab[atom].length; i++) {
			if(cHtab[atom][i] >= mol.getAtomCount()) {
				count++;
			}
		}

		if(count == 2) {
			return true;
		}
		return false;
	}
}
