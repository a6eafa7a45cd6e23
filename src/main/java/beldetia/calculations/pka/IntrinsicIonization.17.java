package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class IntrinsicIonization {

    protected int[] sphere;
    protected int[][] pkaBasicType = null;
    protected double[] mpk0 = null;
    
    private int[] hCount;
    private int[] hbondType = null;
    private int[] hbondCounterAtom = null;
    protected int[] dist = null;
    protected int sphereSize;
    private int logPHBondCounter = 0;
    protected boolean radicalBase;
    
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    private MolAtom[] atomArray;
    private PolarGroups pg;
    int[][] aAtoms;
    int[] sAra;
    int[] delocAble;
    boolean[] isInRing;
    int[][] nonAring;
    public double[] cyanoInc;

    public void setBasicAtoms() {

	// This local int hides the Charge field for the whole method.
	int charge = 0;
	radicalBase = false;
	for (int i = 0; i < mol.getAtomCount(); i++) {

	    charge = atomArray[i].getCharge();

	    int rc = atomArray[i].getRadical();

	    int atno = getAtno(i);
	    
	    // Radical atoms that would otherwise be basic get no basic type; they only set
	    // radicalBase.
	    if (isAtomHasCoordinativeBond(i)) {
		// atoms with a coordinative bond are not treated as basic
	    } else {

		if (charge == 0) {

		    if (atno == 7) {

			if (pg.getCarboxy()[i] == 100 ||
			    pg.getCarboxy()[i] == 400 ||
			    pg.getCarboxy()[i] == 1300 ||
			    pg.getCarboxy()[i] == 1200
			    ) {
				// non basic nitrogen
			    } else if (pg.getCarboxy()[i] == 200 ||
			    pg.getCarboxy()[i] == 500 ||
			    pg.getGroupProperty()[i] == 6000 ||
			    pg.getGroupProperty()[i] == 6500
			    ) {
				// non basic nitrogen
			    } else {

				if (rc == 0) {

				    getNitrogenBasicType(i, false);
				} else {

				    radicalBase = true;
				}

			    }

			} else if (atno == 15) {

			    if (rc == 0) {

				// Phosphorus is typed like nitrogen, and only with exactly three connections.
				if (cHtab[i].length == 3) {
				    getNitrogenBasicType(i, true);
				}

			    } else {
				radicalBase = true;
			    }

			} else if (atno == 8) {

			    if (cHtab[i].length == 1) {

				if (isNitrogen(cHtab[i][0])) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getCarboxy()[i] == 2) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getCarboxy()[i] == 1) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getCarboxy()[i] == 200 ||
				    pg.getCarboxy()[i] == 500) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				} else if (pg.getCarboxy()[i] == 300) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				}

			    } else if (cHtab[i].length == 2) {

				if (pg.getCarboxy()[i] == 900 ||
				    pg.getCarboxy()[i] == 1000 ||
				    pg.getCarboxy()[i] == 1100
				) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }
				} else if (pg.getGroupType()[i] == 7000) {
				    if (rc == 0) {

					getOxigenBasicType(i);

				    } else {
					radicalBase = true;
				    }

				} else if (pg.getGroupProperty()[i] == 7500) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				} else if (pg.getGroupProperty()[i] == 7200) {
				    if (rc == 0) {

					getOxigenBasicType(i);
				    } else {
					radicalBase = true;
				    }

				}

			    }

			}
		    } else if (charge == -1) {

			if (isYlideNO2(i)) {

			    if (rc == 0) {

				getOxigenBasicType(i);
			    } else {
				radicalBase = true;
			    }
			   
			} else if (isYlideTMAO(i)) {
			    if (rc == 0) {

				getOxigenBasicType(i);
			    } else {
				radicalBase = true;
			    }

			} else if (isYlidePYRRNO(i)) {
			    if (rc == 0) {

				getOxigenBasicType(i);
			    } else {
				radicalBase = true;
			    }

			}

		    }

		}

	    }

	}

    // bond type 9 is a coordinative bond
    private boolean isAtomHasCoordinativeBond(int ai) {
	MolAtom a = mol.getAtom(ai);
	for (int i = 0; i < a.getBondCount(); i++) {
	    MolBond mb = a.getBond(i);
	    if (mb.getType() == 9) {
		return true;
	    }
	}
	return false;
    }

    private void setAzaOHBond(int oh) {
	    getAtomDistances(oh, 3);

	    double npk = -100;
	    int azan = -1, azann = -1;
	    for (int i = 0; i < sphereSize; i++) {
		int a = sphere[i];
		int chg = atomArray[a].getCharge();
		// Picks the neutral type-901 atom exactly 3 bonds from the OH with the highest mpk0, and
		// keeps it only if its aza partner points back to it.
		if (dist[a] == 3 && pkaBasicType[a][1] == 901 && getAza(a) != -1 &&
		    chg == 0 &&
		    mpk0[a] > npk) {

		    npk = mpk0[a];
		    azann = a;
		    azan = getAza(a);
		    if (getAza(azan) != a) {
			azan = -1;
			azann = -1;
		    }
		}
	    }

	    if (azan != -1) {
		int c1 = atomArray[azan].getCharge();
		int c2 = atomArray[azann].getCharge();
		if (c1 != 1 && c2 != 1 &&
		    !isArA(azann)
		    && !isInRing[azan]
		    ) {
		    if (hbondType[azan] == -1) {
			hbondType[oh] = 800;
			hbondCounterAtom[oh] = azann;
			hbondType[azann] = 800;
			hbondCounterAtom[azann] = oh;

			hbondType[azan] = 800;
			hbondCounterAtom[azan] = oh;
		    } else if (hbondType[azan] != -1) {
			// The azan atom already has a bond; it moves to this OH only if this OH has the higher
			// mpk0, and the old OH's type is cleared.
			int x = hbondCounterAtom[azan];
			// the stronger OH takes over the existing bond
			if (mpk0[x] < mpk0[oh]) {
			    hbondType[x] = -1;

			    hbondType[oh] = 800;
			    hbondCounterAtom[oh] = azann;
			    hbondType[azann] = 800;
			    hbondCounterAtom[azann] = oh;

			    hbondType[azan] = 800;
			    hbondCounterAtom[azan] = oh;
			}
		    }
		}
	    }
    }

    private void collectlogPHBond(int atom, int amin) {
	int protonCount = atomArray[atom].getAtno();
	// Sulfur and phosphorus holders never count.
	if ( (protonCount != 16) && (protonCount != 15) ) {
	// Each counted bond uses up one H of the amine, so an amine never counts more bonds than it
	// has H.
	if (hCount[amin] != 0) {
	if (isKetoHolder(atom)) {
	    if (isArNHAr(amin)) {
		// An NH with two isArA neighbours counts twice.
		logPHBondCounter += 2;
	    } else {
		logPHBondCounter += 1;
	    }
	    hCount[amin]--;
	}
	}
	}
    }
    public int getlogPHBondCount() {
	return logPHBondCounter;
    }

    private boolean isArNHAr(int amine) {
	int c = 0;
	for (int i = 0; i < cHtab[amine].length; i++) {
	    int nb = cHtab[amine][i];
	    if (nb < mol.getAtomCount()) {
		if (isArA(nb)) {
		    c++;
		}
	    }
	}
	if (c == 2) {
	    return true;
	}
	return false;
    }

    private boolean isKetoHolder(int atom) {
	for (int i = 0; i < cHtab[atom].length; i++) {
	    int nb = cHtab[atom][i];
	    if (nb < mol.getAtomCount()) {
		// A terminal oxygen neighbour without a -1 charge, or carboxy code 1200, makes the atom a
		// keto holder.
		if ( (cHtab[nb].length == 1) &
		    (atomArray[nb].getCharge() != -1)) {
		    if (getAtno(nb) == 8) {
			return true;
		    }
		}
	    }
	}
	if (pg.getCarboxy()[atom] == 1200) {
	    return true;
	}
	return false;
    }

    protected void getAtomDistances(int atom, int MAXSPHERE) {
	int actAtom = atom;
	sphereSize = 0;

	dist = new int[mol.getAtomCount()];
	sphere = new int[mol.getAtomCount()];
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    sphere[i] = -1;
	}
	int distance = 1;
	boolean sChange = true;
	int i = 0;
	// Breadth-first walk: sphere doubles as the queue and i is its read head. The start atom is
	// never queued, so at most n-1 slots fill, the last slot stays -1 and the scan stops. With
	// MAXSPHERE 3, only atoms 1, 2 and 3 bonds away get a dist.
	while ( (distance < MAXSPHERE + 1) & sChange) {
	    sChange = false;
	    if (actAtom != -1) {
		int length = cHtab[actAtom].length;
		for (int j = 0; j < length; j++) {
		    int sphereAtom = cHtab[actAtom][j];
		    if (sphereAtom < mol.getAtomCount()) {
			if ( (dist[sphereAtom] == 0) & (sphereAtom != atom)) {
			    dist[sphereAtom] = distance;
			    sphere[sphereSize] = sphereAtom;
			    sphereSize++;
			}
		    }
		}
	    }
	    if (sphere[i] != -1) {
		actAtom = sphere[i];
		distance = dist[actAtom] + 1;
		sChange = true;
	    } else {
		sChange = false;
	    }
	    i++;
	}

    }

    protected void getDelIsland(int atom, int deep) {
	int actAtom = atom;
	sphereSize = 0;

	dist = new int[mol.getAtomCount()];
	sphere = new int[mol.getAtomCount()];
	for (int i = 0; i < mol.getAtomCount(); i++) {
	    sphere[i] = -1;
	}
	int distance = 1;
	boolean sChange = true;
	int i = 0;

	if (delocAble[atom] == 1) {
	sphere[sphereSize] = atom;
	sphereSize++;}

	while ( (distance < deep + 1) & sChange) {
	    sChange = false;
	    if (actAtom != -1) {
		int length = cHtab[actAtom].length;
		for (int j = 0; j < length; j++) {
		    int sphereAtom = cHtab[actAtom][j];
		    if (sphereAtom < mol.getAtomCount()) {
			// Only delocalisable atoms join the island; the start atom's dist is reset to 0 after
			// the loop.
			if ( (dist[sphereAtom] == 0) & (sphereAtom != atom) &
			    (delocAble[sphereAtom] == 1)

			    ) {
			    dist[sphereAtom] = distance;
			    sphere[sphereSize] = sphereAtom;
			    sphereSize++;
			}
		    }
		}
	    }
	    if (sphere[i] != -1) {
		actAtom = sphere[i];
		distance = dist[actAtom] + 1;
		sChange = true;
	    } else {
		sChange = false;
	    }
	    i++;
	    // Here the start atom may also be queued, so all n slots can fill; this stops i before it
	    // runs past the array.
	    if (i == mol.getAtomCount()) sChange = false;
	}
	dist[atom] = 0;
    }

    private boolean setStericHidrance(int atom) {
	int rInd = charge.getRings().getSmallestRingIndex(atom);
	int rc = 0;
	if (rInd != -1) {
	// The ring sum is taken only when nonAring holds more than 3 rings; otherwise rc stays 0.
	if (nonAring.length > 3) {
	for (int j = 0; j < nonAring[rInd].length; j++) {
	    int rAtom = nonAring[rInd][j];
	    rc += charge.getAllNonAringIndex(rAtom);
	}}
	    // cyanoInc gets -1.2 at most once per call, since each branch returns right away. An atom
	    // in no ring gets nothing.
	    if (rc > 16) {
		cyanoInc[atom] += -1.2;
		return true;
	    }

	    rInd = charge.getLargestRingIndex(atom);
	    // This check needs a largest ring of more than 10 atoms with at least 8 isArA atoms.
	    if (rInd != -1 && nonAring[rInd].length > 10) {

		rc = getACount(rInd);
		if (rc >= 8) {

		    cyanoInc[atom] += -1.2;
		    return true;
		}

	    }

	}

	return false;
    }

    protected int getACount(int rInd) {
	int c = 0;
	for (int i = 0; i < nonAring[rInd].length; i++) {
	    int nb = nonAring[rInd][i];
	    if (isArA(nb)) {
		c++;
	    }
	}
	return c;

    }
    protected boolean isRingHidrance(int atom1, int[] keyAtoms) {
	int n1 = keyAtoms[0];
	int n2 = keyAtoms[1];
	int n3 = keyAtoms[2];
	// True when n1 has a neighbour other than n2 and n3 that is also a neighbour of atom1.
	// keyAtoms needs at least three entries.
	for (int i = 0; i < cHtab[n1].length; i++) {
	    if ( (cHtab[n1][i] != n2) & (cHtab[n1][i] != n3)) {
		for (int j = 0; j < cHtab[atom1].length; j++) {
		    if (cHtab[n1][i] == cHtab[atom1][j]) {
			return true;
		    }
		}
	    }
	}

	return false;
    }

    private boolean isCondensedSemiArARing(int arIndx) {
	// A null aAtoms or an out-of-range index gives false.
	if (aAtoms != null) {
	    if (aAtoms.length <= arIndx) {
		return false;
	    }
	} else {
	    return false;
	}
	for (int i = 0; i < aAtoms[arIndx].length; i++) {
	    int ra = aAtoms[arIndx][i];
	    if (sAra[ra] == 1) {

		return true;
	    }
	}
	return false;
    }

}
