package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class IntrinsicIonization {

	protected int        [][]pkaAcidType = null;
	protected int        [][]pkaBasicType = null;
	protected double    []mpk0 = null;
	private int        []hbondType = null;
	private int        []hbondCounterAtom = null;

	/** az aktualis atomtol topologiai tavolsaga */
	protected int     []dist = null;
	/** gombben talalhato atomok szama */
	protected int     sphereSize;
	/** gombben talalhato atomok indexe */ 
	protected int     []sphere;

	Charge            charge;
	Molecule          mol;
	double[]          Qsum;          /** parciális töltések összege */
	int       [][]    cHtab;         /** csatoltsági tábla */
	private MolAtom[] atomArray;
	private PolarGroups pg;
	int       []sAra;
	boolean   []isInRing;
	int       [][]nonAring;
	private   int []hconj;
	public    double []cyanoInc;      /** substituent effektusok halmaza */
	int       []actAraIndx;

	private void setAzaInc(int atom, int ri) {
		int chg;
		int sa;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			// 2 kotes tavolsagu szubsztituensek
			if(dist[sa] == 2) {
				chg = atomArray[sa].getCharge();
				if(pg.getCarboxy()[sa] == 1) {
					if(getAtno(sa) != 6) {
						if(getAtno(sa) == 16) {
							cyanoInc[atom] -= 2.2;
						}
					}
				} else
					if(pg.getCarboxy()[sa] == 200 ||
						 pg.getCarboxy()[sa] == 500
						) {
						if(getAtno(sa) == 6) {
							cyanoInc[atom] -= 0.8;
						} else {
							cyanoInc[atom] -= 1.27;
						}
				} else
					if(pg.getCarboxy()[sa] == 1300 || pg.getCarboxy()[sa] == 400) {
						cyanoInc[atom] -= 2.2;
				} else
					if(pg.getCarboxy()[sa] == 1820) {
						cyanoInc[atom] -= 1.6;
				} else
					if(pkaBasicType[sa][3] == 1 && chg == 0) {
						if(getAtno(sa) == 7) {
							cyanoInc[atom] += 1.7;
					}
				} else if(pkaBasicType[sa][3] == 2 &&  chg == 0) {
						if(getAtno(sa) == 7 && !isArA(sa)) {
							cyanoInc[atom] += 0.7;
					}
				} else
					if(isNitrogen(sa) && isCrossArA(sa)) {
						cyanoInc[atom] += 1.67;
				}
			// 3 kotes tavolsagu szubsztituensek
			} else if(dist[sa] == 3) {
				chg = atomArray[sa].getCharge();
				if(pg.getCarboxy()[sa] == 1300 || pg.getCarboxy()[sa] == 400) {
					if(getAtno(sa) == 6 || isNitrogen(sa)) {
						cyanoInc[atom] -= 0.7;
					}
				} else
					if(getAtno(sa) == 7) {
						if(isArA(sa)) {
							if((pkaBasicType[sa][0] == 500 || pkaBasicType[sa][0] == 600) && chg == 0 ) {
								int ind = charge.getRings().findSmallestAraRing(atom);
								if(isTheSameAraRing(ind, sa)) {
									cyanoInc[atom] -= 2.7;
								} else
									if(isCommonAraAtomExist(ri, ind))
										cyanoInc[atom] -= 2.0;
									else
										cyanoInc[atom] -= 0.0;
							}
						} else if(sAra[sa] == 1 && pkaAcidType[sa][0] < 0 && chg == 0) {
							cyanoInc[atom] += 1.0;
						}
				}
			}
			if(getAtno(sa) == 6) {
				chg = atomArray[sa].getCharge();
				// This runs separately from the distance 2 and 3 chain above, so one carbon can
				// contribute twice. For mpk0 below 11 the subtracted term stays above 0.95; mpk0 =
				// 5 subtracts 3.44 - 1.13 = 2.31.
				if(!NbAtom(atom, sa) && pkaAcidType[sa][0] >= 0 && chg == 0 && mpk0[sa] != 0 && mpk0[sa] < 11 &&
						(dist[sa] == 3 || dist[sa] == 2)) {
					cyanoInc[atom] -= -0.226 * mpk0[sa] + 3.44;
				}
			}

		}
	}

	private boolean isRightN(int n, int anilN) {
		if(getAza(n) != -1) {
			return true;
		} else
			for(int i = 0; i < cHtab[n].length; i++) {
				int nb = cHtab[n][i];
				if( mol.getAtom(nb).getAtno() != 6) {
					return true;
				}
				if( nb < mol.getAtomCount() && isResN(nb, n, anilN)) {
					return true;
				}
			}
		return false;
	}

	private boolean isResN(int nb, int n, int anilN) {
		int an = 0;
		int ar = 0;

		for(int i = 0; i < cHtab[nb].length; i++) {
			int nnb = cHtab[nb][i];
			if(nnb < mol.getAtomCount() && nnb != n) {
				// This needs both an anilN neighbor and an aromatic non-carbon neighbor, with n
				// excluded.
				if(nnb == anilN) {
					an++;
				}
				if(isArA(nnb ) && mol.getAtom(nnb).getAtno() != 6) {
					ar++;
				}
			}
		}
		if(an != 0 && ar != 0) {
			return true;
		} else
			return false;
	}


	private boolean isDiAra(int a, boolean store) {
		int count = 0;
		// The array is replaced on every call, so earlier stored indices are lost even when store
		// is false. Two slots are enough because the loop returns at the second aromatic neighbor.
		actAraIndx = new int[2];

		for(int i = 0; i < cHtab[a].length; i++) {
			int nb = cHtab[a][i];
			if(nb < mol.getAtomCount() && isArA(nb)) {
				if(store) {
					actAraIndx[count] = nb;
				}
				if(++count >= 2) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean NbAtom(int atom, int a) {
		for(int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			// Neighbor indices at or above the atom count are never treated as atoms of mol.
			if(nb < mol.getAtomCount() && a == nb) {
				return true;
			}
		}
		return false;
	}
/* Semleges aromas atom, amely harom aromas kotessel kapcsolodik */
	protected boolean isCrossArA(int ai) {
		if(!isArA(ai )) {
			return false;
		}
		int count = 0;
		for(int i = 0; i < cHtab[ai].length; i++) {
			int nb = cHtab[ai][i];
			if(nb < mol.getAtomCount() && isArA(nb) && getBondType(nb, ai) == 4) {
				count++;
			}
		}
		// This needs exactly three aromatic (type 4) bonds to aromatic neighbors and zero charge.
		if(count == 3 && atomArray[ai].getCharge() == 0) {
			return true;
		} else
			return false;
	}
	
	private void setHaloCorrection(int atom) {
		int haloCount = 0;
		int sa;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			if(pg.getCarboxy()[sa] == 400) {
				int atno = getAtno(sa);
				if(atno == 6) {
					if(dist[sa] < 9) {
						// This is quadratic in distance: d = 2 gives about -0.16, d = 3 about
						// -0.76, and d = 5 about -1.27.
						cyanoInc[atom] += (0.1143 * dist[sa] * dist[sa] - 1.1714 * dist[sa] + 1.7286);
					} else {
						cyanoInc[atom] -= 0.1;
					}
				}
			}
			if(dist[sa] >= 3) {
				int atno = getAtno(sa);
				if(atno == 9 || atno == 17) {
					haloCount++;
				} else
					if(atno == 35 || atno == 53) {
						cyanoInc[atom] -= 1.0 / dist[sa];
					}
			}
		}
		// The count term levels off: 1, 2, 3 and 4 halogens add 0.4, 0.7, 0.9 and 1.0.
		cyanoInc[atom] += -0.05 * haloCount * haloCount + 0.45 * haloCount;
	}
	

	private void setCONHHaloCorrection(int atom, int shift) {
		int haloCount = 0;
		double sum = 0;
		int t = 0;
		boolean halo;
		double d = 0;
		for(int i = 0; i < sphereSize; i++) {
			int sa = sphere[i];
			halo = false;
			if(pg.getCarboxy()[sa] == 1400) {
				haloCount++;
				halo = true;
			}
			// shift moves every distance; atoms with d below 1 only enter through haloCount.
			d = dist[sa] + shift;
			if(d == 1) {
				if(halo) {
					sum -= 1.5;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 2.5;
					}
			} else if(d == 2) {
				if(halo) {
					sum -= 1.5 / d;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 1.5 / d;
					} else
						if(pg.getCarboxy()[sa] == 1000) {
							if(pg.getGroupProperty()[sa] == 3700) {
								sum -= 2.0;
							}
					} else
						if(pg.getCarboxy()[sa] == 2000) {
							sum -= 1.5;
					} else
						if(pg.getCarboxy()[sa] == 2100) {
							sum -= 1.0;
					}
			} else if(d == 3) {
				if(halo) {
					sum -= 1.1;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 1.2 / d;
					}
			} else if(d == 4) {
				if(halo) {
					sum -= 0.6;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 0.5 / d;
					}
			} else if(d > 4) {
				if(halo) {
					sum -= 0.25;
				} else
					if(pg.getCarboxy()[sa] == 400) {
						sum -= 0.1 / d;
				}
			}
		}
		// This is the same count term as in setHaloCorrection, and type-1400 atoms count here at
		// any distance.
		sum += -0.05 * haloCount * haloCount + 0.45 * haloCount;
		if(isHydrazideNHAcid(atom)) {
			// With a type-1820 neighbor only a third of the sum is applied.
			cyanoInc[atom] += sum / 3;
		} else {
			cyanoInc[atom] += sum;
		}
	}

	private void setHeteroSemiAraCorrection(int ai) {
		int ri = pkaAcidType[ai][8];
		// A value of -1 in slot 8 means no ring, and then no correction is applied.
		if(ri == -1) {
			return;
		}
		if(pg.getGroupProperty()[ai] == 309) {
			cyanoInc[ai] -= 3.8;
		}
		// a gyuru tobbi, nem pirrolszeru nitrogenje
		for(int i = 0; i < nonAring[ri].length; i++) {
			int ra = nonAring[ri][i];
			if(getAtno(ra) == 7 && ra != ai && !isPyrroleLike(ra)) {
				cyanoInc[ai] -= 1.0;
			}
		}
	}
	
	private boolean isHydrazideNHAcid(int ai) {
		for(int i = 0; i < cHtab[ai].length; i++) {
			int nb = cHtab[ai][i];
			if(nb < mol.getAtomCount() && pg.getCarboxy()[nb] == 1820) {
				return true;
			}
		}
		return false;
	}

	private int getKetoRoot(int nh) {
		int gi = pg.getGroupIndex()[nh];
		for(int i = 0; i < cHtab[nh].length; i++) {
			int nb = cHtab[nh][i];
			if(nb < mol.getAtomCount() && pg.getGroupIndex()[nb] == gi) {
				return nb;
			}
		}
		// A return of 0 on no match cannot be told apart from atom 0.
		return 0;
	}

	/** 3 kotes tavolsagu amin nitrogennel kepzett H-hid jelolese */
	private void setAlphaAminInc(int ai) {
		int sa;
		int chg;
		boolean is1, is2, is3;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			if(dist[sa] == 3) {
				chg = atomArray[sa].getCharge();
				if(chg == 0) {
					is1 = pkaBasicType[sa][0] == 1000 || pkaBasicType[sa][0] == 1;
					is2 = pkaBasicType[sa][3] == 2;
					is3 = pkaBasicType[sa][3] == 3;
					if(is1 & is3) {
						hbondType[sa] = 600;
						// For the partner atom this slot is a counter; for ai it stores the
						// partner index, and the last matching sa in sphere order wins.
						hbondCounterAtom[sa]++;
						hbondType[ai] = 600;
						hbondCounterAtom[ai] = sa;
					} else if(is1 & is2) {
						hbondType[sa] = 600;
						hbondCounterAtom[sa]++;
						hbondType[ai] = 600;
						hbondCounterAtom[ai] = sa;
	
					} else
							if(pkaBasicType[sa][0] == 1000 && pkaBasicType[sa][3] == 1) {
							hbondType[sa] = 600;
							hbondCounterAtom[sa]++;
							hbondType[ai] = 600;
							hbondCounterAtom[ai] = sa;
					}
				} else if(chg == 1) {
					if(isHExist(sa)) {
						hbondType[ai] = 600;
						hbondCounterAtom[ai] = sa;
					}
				}
			}
		}
	}

	private boolean setArKetoHBond(int beta, int oh) {
		if(!isInRing[beta])
			return false;
		for(int i = 0; i < cHtab[beta].length; i++) {
			int nb = cHtab[beta][i];
			if(nb < mol.getAtomCount() && pg.getCarboxy()[nb] == 1 && isInRing[nb]) {
				for(int j = 0; j < cHtab[nb].length; j++) {
					int nnb = cHtab[nb][j];
					if(nnb < mol.getAtomCount() && isArA(nnb )) {
						// The 2.3 is added at most once, because the first match returns.
						cyanoInc[oh] += 2.3;
						return true;
					}
				}
			}
		}
		return false;
	}

	// orto szubsztituensek hatasa a savas csoportra
	private void setOrthoEffect(int cooh, int aAtom) {
		int no2Count = 0;
		int aminCount = 0;
		for(int i = 0; i < cHtab[aAtom].length; i++) {
			int nb1 = cHtab[aAtom][i];
			// Only neighbors of aAtom other than cooh are scanned, and then their neighbors except
			// aAtom.
			if(nb1 == cooh)
				continue;
			for(int j = 0; j < cHtab[nb1].length; j++) {
				int nb2 = cHtab[nb1][j];
				if(nb2 < mol.getAtomCount() & nb2 != aAtom) {
					if(getAtno(nb2) == 9) {
						cyanoInc[cooh] += 1;
					} else if(getAtno(nb2) == 8) {
						if(pg.getCarboxy()[nb2] == 1000 || pg.getCarboxy()[nb2] == 1100) {
							cyanoInc[cooh] += 0.85;
						} else if(pg.getCarboxy()[nb2] == 2) {
							cyanoInc[cooh] += 0.75;
						}
					} else if(getAtno(nb2) == 6) {
						if(pg.getCarboxy()[nb2] == 2) {
							cyanoInc[cooh] += 0.35;
						} else if(pg.getCarboxy()[nb2] == 200) {
							cyanoInc[cooh] += 0.7;
						} else if(pg.getCarboxy()[nb2] == 1) {
							if(isAraKeto(nb2)) {
								cyanoInc[cooh] += -8.6085 * Qsum[nb2] + 1.0257;
							} else {
								cyanoInc[cooh] += 1.0; 
							}
						} else if(hconj[nb2] == 1 && !isInRing[nb2]) {
							cyanoInc[cooh] += -0.2;
						}
					} else if(isNitrogen(nb2)) {
						if(pg.getCarboxy()[nb2] == 1300) {
							no2Count++;
							// The first match adds 0.5 and each later one adds 0.9.
							cyanoInc[cooh] += no2Count == 1 ? 0.5 : 0.9;
						} else if(pg.getCarboxy()[nb2] == 500) {
							cyanoInc[cooh] += 0.3;
						} else if(pkaBasicType[nb2][0] == 1 && atomArray[nb2].getCharge() == 0) {
							aminCount++;
							// The increment scales with charge: Qsum = -0.1 adds 0.556 on the
							// first amine and 0.39 on later ones.
							cyanoInc[cooh] += aminCount == 1 ? -5.5594 * Qsum[nb2] : -3.9 * Qsum[nb2];
						}
					}
				}
			}
		}
	}
	
	private void setPMOEffect(int atom, int abAtom) {
		
		int beta = pkaAcidType[atom][4];
		// The loop below reads dist and sphere as measured from beta within 5 bonds, not from the
		// caller's atom.
		getAtomDistances(beta, 5);
		int ri = charge.getRings().findSmallestAraRing(abAtom);
		int sa, t;
		int chg;
		boolean commonRing;
		for(int i = 0; i < sphereSize; i++) {
			sa = sphere[i];
			chg = atomArray[sa].getCharge();
			commonRing = false;
			t = pg.getCarboxy()[sa];
			// Type-1400 atoms count only when a neighbor lies in ring ri; all other atoms go to
			// the charged ring-nitrogen test.
			if(t == 1400) {
				for(int m = 0; !commonRing && m < cHtab[sa].length; m++) {
					if(isArA(cHtab[sa][m ]) && isTheSameAraRing(ri, cHtab[sa][m])) {
						commonRing = true;
					}
				}
				if(commonRing) {
					if(dist[sa] == 3) {
						if(getAtno(sa) == 9) {
							cyanoInc[atom] += 1.35;
						} else {
							cyanoInc[atom] += 0.85;
						}
					} else
						if(dist[sa] == 4) {
							cyanoInc[atom] += 0.75;
						}
				}
			} else
				if((dist[sa] == 4 || dist[sa] == 2 || dist[sa] == 3) && isArA(sa) && isTheSameAraRing(ri, sa) && getAtno(sa) == 7 && chg == 1 &&
					!isImphExist(sa)) {
					if(dist[sa] == 2) {
						cyanoInc[atom] += 2.5;
					} else
						if(dist[sa] == 3) {
							cyanoInc[atom] += 1;
					} else {
						cyanoInc[atom] += -1.1;
					}
			}
		}
	}

	private boolean isImphExist(int atom) {
		for(int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			// Any neighbor index at or past the atom count makes this true.
			if(nb >= mol.getAtomCount()) {
				return true;
			}
		}
		return false;
	}

	
	private void setParaMeataEffect(int atom, int abAtom) {
		// From here on, dist and sphere refer to abAtom within 4 bonds.
		getAtomDistances(abAtom, 4);
		int[]rInfo = charge.findLargestRing(abAtom);
		int type = 0;
		int ring1 = rInfo[0];
		boolean find = false;
		boolean find2 = false;
		int basicType;
		int sa;
		for(int i = 0; i <  sphereSize; i++) {
			sa = sphere[i];
			if(dist[sa] == 4) {
				type = pg.getCarboxy()[sa];
				if(type == 1300 || type == 400) {
					for(int j = 0; j < cHtab[sa].length; j++) {
						if(isArA(cHtab[sa][j])) {
							rInfo = charge.findLargestRing(cHtab[sa][j]);
							int ring2 = rInfo[0];
							if(ring2 == ring1) {
								find = true;
							}
						}
					}
				}
			} else
				if(dist[sa] == 3) {
					basicType = pkaBasicType[sa][0];
					if(basicType == 1 && atomArray[sa].getCharge() == 0) { 
						find2 = false;
						// Once find is true this loop does not run, so later distance-3 amines add
						// nothing.
						for(int k = 0; !find && k < cHtab[sa].length; k++) {
							if(isArA(cHtab[sa][k])) {
								rInfo = charge.findLargestRing(cHtab[sa][k]);
								int ring2 = rInfo[0];
								if(ring2 == ring1) {
									find2 = true;
								}
							}
						}
						if(find2) {
							cyanoInc[atom] += 0.75;
						}
					}
				} else
				if(dist[sa] == 2) {
					if((pkaBasicType[sa][0] == 500 || pkaBasicType[sa][0] == 600) &&
						atomArray[sa].getCharge() == 0) {
						cyanoInc[atom] += 0.2;
					}
				}
			}
		// Once any distance-4 match is seen, find stays true, while type holds the group code of
		// the last distance-4 atom visited.
		if(find) {
			if(type == 1300) {
				cyanoInc[atom] -= 0.15;
			} else if(type == 400) {
				cyanoInc[atom] -= 0.4;
			}
		}
	}

	
	private boolean isAraKeto(int atom) {
		int cc = 0;
		for(int i = 0; i < cHtab[atom].length; i++) {
			int nb = cHtab[atom][i];
			if(nb < mol.getAtomCount() && isArA(nb)) {
				cc++;
			}
		}
		// Only exactly two aromatic neighbors qualify; three or more also fail.
		if(cc == 2) {
			return true;
		} else
			return false;
	}

}
