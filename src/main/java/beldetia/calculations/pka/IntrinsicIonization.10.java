package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Each method adds its pKa shift into cyanoInc at the index of the atom being corrected, so
 * results from several methods pile up on that atom.
 */
class IntrinsicIonization {

    protected int[] sphere;
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    protected int[] pkaActiveAtoms = null;
    protected double[] mpk0 = null;
    protected int[] pKaType = null;
    protected int[] dist = null;
    protected int sphereSize;
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    private MolAtom[] atomArray;
    private PolarGroups pg;
    int[][] aAtoms;
    int[] sAra;
    boolean[] isInRing;
    int[][] nonAring;
    public double[] cyanoInc;


    // corrections by the groups next to the aromatic neighbour of the atom
    private void setOrthoMeta(int ai){
        int alpha = -1;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            // Indices at or past getAtomCount() are skipped everywhere, because cHtab may list
            // neighbours that are not atoms of mol. If ai has several aromatic neighbours, the
            // last one listed becomes alpha.
            if(nb<mol.getAtomCount() && isArA(nb))
                 alpha = nb;
        }
        //if ortho is N of Ar
        if( getAtno(alpha) == 7 )
            cyanoInc[ai] += -0.9;
        if( alpha!=-1 ){
            for (int i = 0; i < cHtab[alpha].length; i++) {
                int nb = cHtab[alpha][i];
                if (nb < mol.getAtomCount() && isArA(nb)) {
                    // Each aromatic neighbour of alpha is classified on its own, so two matching
                    // neighbours add two shifts.
                    int type = getNbType(nb);
                    if (type == 1400)
                        cyanoInc[ai] += 1.7; else
                        if (type == 200)
                            cyanoInc[ai] += -2.3; else
                            if (type == 400)
                                cyanoInc[ai] += -1.2; else
                                if (getAtno(nb) != 6 && type == 5)
                                    cyanoInc[ai] += 1.5;
                }
            }
        }
    }

    /**
     * Returns the code of the first neighbour that matches, so the order of these tests decides
     * the result. 5 is returned only when no neighbour gives a direct match.
     */
    private int getNbType(int ra){
        boolean cond5 = false;
        for (int i = 0; i < cHtab[ra].length; i++) {
            int nb = cHtab[ra][i];
            if(nb<mol.getAtomCount()) {
                if (pg.getCarboxy()[nb] == 1400) return 1400;
                if (pg.getCarboxy()[nb] == 200 && pg.isDBExist(nb))
                    return 200; else
                if (pg.getCarboxy()[nb] == 400)
                    return 400; else
                if (isArA(nb) && getAtno(nb) != 6 && pkaBasicType[nb][0] != 500) {
                    int rindx = charge.getRings().findSmallestAraRing(nb);
                    int hCount = heteroCount(rindx);
                    if (hCount == 2) {
                        // A five-membered ring with two hetero atoms ends the scan at once with
                        // -1, even if a later neighbour would have matched.
                        if (aAtoms[rindx].length == 5)
                            return -1;
                        else cond5= true;
                    }
                }
            }
        }
        if(cond5) return 5;
        return -1;
    }

    /**
     * Unlike the other neighbour loops, this one does not skip indices at or past getAtomCount().
     */
    private boolean isHetNbExist(int ai){
        for (int i = 0; i <cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if(isArA(nb) && getAtno(nb) != 6)
               return true;
        }
        return false;
    }

    private int heteroCount(int rind){
        int c = 0;
        // A ring index of -1 counts as no hetero atoms.
        if(rind==-1) return 0;
        for (int i = 0; i < aAtoms[rind].length; i++) {
            int ra = aAtoms[rind][i];
            if(getAtno(ra) != 6)
                c++;
        }
        return c;
    }

    private void setCHAcidCorrection2(int ai){
       int type = pkaAcidType[ai][0];
       // Reads sphere, sphereSize and dist as they stand, so they must already have been filled
       // around ai.
       for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            if (d > 2) {
                if(isDBonded(a) ) {
                    if (pg.getCarboxy()[a] == 2)
                        cyanoInc[ai] += -0.5;
                    else if(pg.getCarboxy()[a] == 400)
                        cyanoInc[ai] += -1.25;
                }
            }else if (d == 2 && type == 69) {
                if (pg.getCarboxy()[a] == 400)
                     cyanoInc[ai] -= 4.84;
            }else if (d == 2 && type == 1) {
                if (pg.getCarboxy()[a] == 900)
                    cyanoInc[ai] += 1.0;
                else if (pg.getCarboxy()[a] == 2 && isDBonded(a))
                    cyanoInc[ai] += 1.0;
            }
       }

    }

    private void addHeteroRingInc(int rInd, int ai){
        if(rInd == -1) return;
        for (int i = 0; i < nonAring[rInd].length; i++) {
                 int ra = nonAring[rInd][i];
                 for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if(nb < mol.getAtomCount() && isArA(nb) && isArA(ra)){
                        int indx = charge.getRings().findSmallestAraRing(nb);
                        if (isPyrroleNHExist(indx)) {
                                cyanoInc[ai] += 1.0;
                                // Returns on the first hit, so this adds at most +1.0 however many
                                // rings qualify.
                                return;
                        }
                    }
                 }
          }
    }

    private boolean isPyrroleNHExist(int indx){
        if(indx == -1) return false;
        for (int i = 0; i < aAtoms[indx].length; i++) {
             int ra = aAtoms[indx][i];
             if(pkaAcidType[ra][5] == 2)
                        return true;
        }
        return false;
    }

    private void setHaloInc(int rindx, int ai) {
        // Rebuilds sphere and dist around ai up to distance 6, replacing whatever the caller had
        // there.
        getAtomDistances(ai, 6);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            // The first entry of cHtab[a] is taken as the atom that group a is attached to.
            if(pg.getCarboxy()[a] == 1400 && isArA(cHtab[a][0])) {
                int nb0 = cHtab[a][0];
                // only when in the same aromatic ring
                if (isTheSameAraRing(rindx, nb0)) {
                    if (getAtno(nb0) == 9)
                        cyanoInc[ai] += -0.5 + (2.1 - 0.325 * d);
                    else
                        cyanoInc[ai] -= 0.5;
                }
            }else if(pg.getCarboxy()[a] == 1400){
                if (d == 2)
                    cyanoInc[ai] -= 0.75;
                else if (d == 3)
                    cyanoInc[ai] -= 0.5;
                else if (d == 4 || d == 5)
                    cyanoInc[ai] -= 0.2;
            }
        }
    }

    private void setImidlikeEffect(int crossA, int ai) {
        for (int i = 0; i <cHtab[crossA].length; i++) {
            int nb = cHtab[crossA][i];
            if(nb<mol.getAtomCount()) {
                if (pg.getCarboxy()[nb] == 1700)
                    cyanoInc[ai] += -1.0;
                else if (pg.getCarboxy()[nb] == 1600 || pg.getCarboxy()[nb] == 1500)
                    cyanoInc[ai] += -1.5;
            }
        }
    }

    private void setAraNInc(int nh) {
        int rIndx = charge.getRings().findSmallestAraRing(nh);
        int c = 0;
        for (int i = 0; i < cHtab[nh].length; i++) {
            int nb = cHtab[nh][i];
            if (nb < mol.getAtomCount() && getAtno(nb) == 6)
                c++;
        }
        // Applies only when nh has exactly two carbon neighbours.
        if (c != 2) return;
        // count hetero atoms of the smallest aromatic ring
        c = 0;
        for (int i = 0; i < aAtoms[rIndx].length; i++) {
            int ra = aAtoms[rIndx][i];
            if(getAtno(ra) != 6) c++;
        }
        if (c == 3)
            cyanoInc[nh] += 2.0;
        if(aAtoms[rIndx].length> 5 && pg.getCarboxy()[nh] == -1){
              rIndx = charge.getRings().getLargestAraRingIndex(nh);
              c = 0;
              for (int i = 0; i < aAtoms[rIndx].length; i++) {
                  int ra = aAtoms[rIndx][i];
                  if(getAtno(ra) != 6) c++;
              }
              // Each hetero atom of the larger ring costs 1.27, e.g. two give -2.54.
              cyanoInc[nh] += -1.27*c;
        }
    }
   //checking if there are two carbon neighbours
    private boolean twoCNbExist(int ai){
            int c = 0, f = 0;
            for(int i=0; i<cHtab[ai].length; i++){
                int nb = cHtab[ai][i];
                if(nb<mol.getAtomCount()) {
                    if (getAtno(nb) == 6)
                        c++;
                    else if (getAtno(nb) == 7 && cHtab[nb].length == 3 && isArA(nb))
                        f++;
                }
            }
            //if near aromatic N with three neighbours
            if(f != 0)
                cyanoInc[ai] += -0.2;
             if(c == 2)
                return true;
            return false;
    }

    private boolean isHExist(int ai){
        for(int i=0; i<cHtab[ai].length; i++){
               int nb = cHtab[ai][i];
               // A neighbour index at or past getAtomCount() counts as a hydrogen, the same as an
               // atom with atomic number 1.
               if(nb>= mol.getAtomCount() || getAtno(nb) == 1)
                   return true;
        }
        return false;
    }

    /**
     * Gives the same values as the alpha loop in setVinilOHModifier, but returns them instead of
     * adding them to cyanoInc.
     */
    private double getVinilOHModifier(int alpha, int nb){
        double d = 0.0;
        if (pg.getCarboxy()[nb] == 200) {
                if (getAtno(nb) != 6) {
                      d += -2.0;
                } else {
                    d += 0.9;
                }
        } else if (pg.getCarboxy()[nb] == 2) {
                // If the bond from alpha to nb has type 2, nothing is added, even if nb is
                // double-bonded.
                if (getBondType(alpha, nb) == 2)
                    ;
                else if (isDBonded(nb)) {
                    d += 4.0;
                }
                else if (getAtno(nb) != 6) {
                    d += -2.0;
                }
        } else if (pg.getCarboxy()[nb] == 1) {
                d += 2.9;
        }

        return d;
    }

    private void setVinilOHModifier(int alpha, int atom){
            // A value of -1 here means there is no beta atom, and its loop is skipped.
            int betaAtom = pkaAcidType[atom][4];
            // beta atom modifier
            if(betaAtom != -1) {
                for (int i = 0; i < cHtab[betaAtom].length; i++) {
                    int nb = cHtab[betaAtom][i];
                    if(nb<mol.getAtomCount()) {
                        if (pg.getCarboxy()[nb] == 200) {
                           if (getAtno(nb) == 6) {
                              cyanoInc[atom] += 1.4;
                           }else
                              cyanoInc[atom] += 0.0;
                        }
                        else if (pg.getCarboxy()[nb] == 700 || pg.getCarboxy()[nb] == 600) {
                            if (getAtno(nb) == 6)
                                cyanoInc[atom] += 1.4;
                            else if (getAtno(nb) != 7)
                                cyanoInc[atom] += 2.0;
                        }
                    }
                }
            }
            // alpha modifier
            for (int i = 0; i <cHtab[alpha].length; i++) {
                int nb = cHtab[alpha][i];
                if(nb<mol.getAtomCount()) {
                     if (pg.getCarboxy()[nb] == 200) {
                        if (getAtno(nb) != 6) {
                              cyanoInc[atom] += -2.0;
                        } else {
                            cyanoInc[atom] += 0.9;
                        }
                    } else if (pg.getCarboxy()[nb] == 2) {
                        if (getBondType(alpha, nb) == 2);
                        else if (isDBonded(nb)) {
                            //double bonded
                            cyanoInc[atom] += 4.0;
                        }
                        else{
                           if (getAtno(nb) != 6) {
                                cyanoInc[atom] += -2.0;
                           }

                        }
                    } else if (pg.getCarboxy()[nb] == 1) {
                        cyanoInc[atom] += 2.9;
                    }
                }
            }

    }

    // effect of groups at distance 3 and 4
    private void setEWDeffect(int atom){
        for(int i=0; i<sphereSize; i++){
            int a = sphere[i];
            if( dist[a] == 3 ){
                if (pg.getCarboxy()[a] == 900)
                    cyanoInc[atom] += 0.25;
                else if (pg.getCarboxy()[a] == 3 || pg.getCarboxy()[a] == 1000)
                    cyanoInc[atom] += 0.25;
            }else if( dist[a] == 4 ){
                if (pg.getCarboxy()[a] == 900)
                    cyanoInc[atom] += 0.15;
                else if (pg.getCarboxy()[a] == 3 || pg.getCarboxy()[a] == 1000)
                    cyanoInc[atom] -= 0.1;
            }
        }
    }
    private boolean isHeteroNbExist(int atom){
        for(int i=0; i<cHtab[atom].length; i++){
            int nb = cHtab[atom][i];
            if(nb<mol.getAtomCount() && getAtno(nb)!=6)
                return true;
        }

        return false;
    }

    private void setPyrrolidineInc(int atom, int type){
        int ri = charge.getRings().getSmallestRingIndex(atom);
        if(ri == -1) return;
        // Size is taken from nonAring for the smallest ring, so aromatic rings count here too.
        int size = nonAring[ri].length;
        // four- and five-membered rings only
        if(size == 5 || size == 4) {
            if (type == 2) {
                cyanoInc[atom] += 1.23;
            }
            else if (type == 3) {
                if (isCrossRingBond(atom) && charge.getRings().getMultiRingCount() > 1)
                    cyanoInc[atom] += 1.5;
                else
                    cyanoInc[atom] += 0.6;
            }
        }
    }

    private void setHaloAndPyrazineInc(int atom){
        int ri = charge.getRings().findSmallestAraRing(atom);
        int rindx = charge.getRings().getLargestAraRingIndex(atom);
        int rSize = aAtoms[ri].length;
        int nCount = 0;
        boolean pyrazine = false, pyrimidine = false;
        for(int i=0; i<rSize; i++)
            if(getAtno(aAtoms[ri][i]) == 7)
                nCount ++;

        if(nCount == 1 && rSize == 6){
            for (int i = 0; i < sphereSize; i++) {
                int a = sphere[i];
                if (pg.getCarboxy()[a] == 1400){
                    int nb0 = cHtab[a][0];
                     if(isArA(nb0)){
                        if (isTheSameAraRing(ri, nb0)){
                                cyanoInc[atom] -= 0.8;
                        }
                     }
                }
            }
        }

        if (nCount == 2) {
            for (int i = 0; i < rSize; i++) {
                int ra = aAtoms[ri][i];
                if(ra != atom && getAtno(ra) == 7) {
                    // dist must be measured from atom. A second ring nitrogen at distance 3 sits
                    // opposite it in a six-membered ring.
                    if (dist[ra] == 3)
                        pyrazine = true;
                    else if (dist[ra] == 2 && pg.getCarboxy()[ra] == 2150)
                        pyrimidine = true;
                }
            }
            if (pyrazine) {
                int riL = charge.getRings().getLargestAraRingIndex(atom);
                if (aAtoms[riL].length == 6)
                    cyanoInc[atom] -= 2.4;
                else cyanoInc[atom] -= 1.2;
            }
        }
        else if(nCount == 3 && rSize == 6){
            for (int i = 0; i < rSize; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if(nb<mol.getAtomCount() && getAtno(nb) == 7 ){
                        // Each ring atom's link to a qualifying nitrogen adds 0.6, so a nitrogen
                        // reached from two ring atoms counts twice.
                        if(pkaBasicType[nb][0] == 1 && pkaBasicType[nb][1] == 11){
                            cyanoInc[atom] += 0.6;
                        }
                    }
                }
            }
         }
        // if large ring is different from smallest ring
        if( ri!=rindx ) {
            for (int i = 0; i < sphereSize; i++) {
                int a = sphere[i];
                if (pg.getCarboxy()[a] == 1400){
                    int nb0 = cHtab[a][0];
                    if(isArA(nb0)) {
                        //but not same ring
                        if (!isTheSameAraRing(ri, nb0)) {
                            int d = dist[nb0];
                            if (d == 4)
                                cyanoInc[atom] -= 0.8;
                            else
                                cyanoInc[atom] -= 0.2;
                        }
                    }
                }
            }
        }
        else if(pyrimidine){
            for (int i = 0; i < sphereSize; i++) {
                int a = sphere[i];
                if (pg.getCarboxy()[a] == 1400){
                    int nb0 = cHtab[a][0];
                    if(isArA(nb0)) {
                        //same ring
                        if (isTheSameAraRing(ri,nb0)) {
                            int d = dist[nb0];
                            if (d == 2)
                                cyanoInc[atom] -= 0.8;
                        }
                    }
                }
            }
        }
    }

    // effect of neutral basic atoms and positively charged atoms in the sphere
    private void setCHAcidCorr(int cH) {
        double sum = 0;
        for (int os = 0; os < sphereSize; os++) {
            int o = sphere[os];
            int d = dist[o];
            int chg = atomArray[o].getCharge();
            if (pkaBasicType[o][0] != -1 && chg == 0) {
                if (isBasicType(o) == 1) {
                    if (mpk0[o] < 0) {
						// Worked values: a neutral basic atom with mpk0=-2 at d=2 adds 2/20 =
						// +0.1; with mpk0=4 at d=2 it adds -4/10 = -0.4.
						sum += -mpk0[o] / (d * 10);
					}else {
						sum -= (mpk0[o]) / (d * 5);
                    }
                }
            } else if (atomArray[o].getCharge() > 0) {
				// A positively charged atom at d=2 gives -10/8 = -1.25. The 4.0 makes this
				// floating-point division.
				sum += -10 / (d * 4.0);
            }
        }

        int subType;
        subType = pkaAcidType[cH][7];
        //sulphur ring
        if (subType == 16) {
            int rIndex = pkaAcidType[cH][8];
            // Returning here also drops the sphere sum built above, so cyanoInc[cH] is left
            // unchanged.
            if (rIndex == -1) return;
            for (int i = 0; i < nonAring[rIndex].length; i++) {
                int aa = nonAring[rIndex][i];
                int pc = atomArray[aa].getAtno();
                // Any ring atom with atomic number 16 or more adds -3.3, and oxygen adds -2.3, one
                // term per atom.
                if (pc == 16 || pc > 16) sum += -3.3; else if (pc == 8) sum += -2.3;
            }
        }
        cyanoInc[cH] += sum;
    }

    private int getpKaActiveAtomIndex(int atom) {
        for(int i=0; i<pkaActiveAtoms.length; i++)
            if(pkaActiveAtoms[i] == atom) return i;
        return -1;
    }

    /**
     * Returns 1 for an active atom whose pKaType is 1, -1 for any other active atom, and 0 if the
     * atom is not in pkaActiveAtoms.
     */
    private int isBasicType(int ai) {
        int y = getpKaActiveAtomIndex(ai);
        if (y != -1)
			if (pKaType[y] == 1) return 1; else return -1;
        return 0;
    }
    //in case of at least 3 aromatic atoms in the smallest ring
    private void setHeteroAraCorr(int nitrogen, boolean vinilPath){
       int c = 0, a;
       // On the vinyl path the ring count is skipped, and only the sphere scan below applies.
       if(isInRing[nitrogen] && !vinilPath){
          int rind = charge.getRings().getSmallestRingIndex(nitrogen);
          for(int i=0; i<nonAring[rind].length; i++){
             a = nonAring[rind][i];
             if(sAra[a] == 1) c++;
          }
          if(c>=3)
            cyanoInc[nitrogen] -= 2.5;
       }
       // Rebuilds sphere and dist around nitrogen up to distance 4, replacing the caller's sphere.
       getAtomDistances(nitrogen, 4);

       for(int i=0; i<sphereSize; i++){
           a = sphere[i];
           int chg = atomArray[a].getCharge();
           if(pkaBasicType[a][0] == 200 && chg == 0 ) {
              if(dist[a] == 4)
                cyanoInc[nitrogen] += 0.5;
              else if(dist[a] == 3)
                cyanoInc[nitrogen] += 1;
           }
       }
    }

    private void setSO2Corr(int oh){
        int d;
        for(int i=0; i<sphereSize; i++){
            int a = sphere[i];
            if (pg.getCarboxy()[a] == 800 && getAtno(a) == 16) {
                d = dist[a];
                if (d == 4)
                    cyanoInc[oh] += -1.3;
                else if (d == 3)
                    cyanoInc[oh] += -2.0;
            }
        }
    }

    private void setArANHInc(int araNH){
        int c = 0;
        int y, nnb;
        // Element 0 of the result is used as a ring index, and element 4 is read below as y.
        int[] ringInfo = charge.findLargestRing(araNH);
        for (int i = 0; i <cHtab[araNH].length; i++) {
            int nb = cHtab[araNH][i];
            //if has aromatic nb
            if(nb<mol.getAtomCount() && isArA(nb)) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    nnb = cHtab[nb][j];
                    if (nnb < mol.getAtomCount() && !isArA(nnb) && getAtno(nnb) == 8) {
                        int chg = atomArray[nnb].getCharge();
                        if (pkaAcidType[nnb][0] == 0 && chg == 0) {
                            cyanoInc[araNH] += 2.2;
                            // Moves 2.2 from the oxygen to araNH, so the two changes cancel in
                            // total. An oxygen reached through two aromatic neighbours is shifted
                            // twice.
                            cyanoInc[nnb] += -2.2;
                        }
                    }
                }
                //if another N in the same aromatic ring
                if (nb != araNH && getAtno(nb) == 7 && isTheSameAraRing(ringInfo[0],nb))
                           c++;
            }
        }
        y = ringInfo[4];
        if (y >= 4)
            cyanoInc[araNH] += -0.75;
        // Fires only when exactly two aromatic nitrogen neighbours lie in the ring given by
        // ringInfo[0]. When y >= 4 the total change is -0.75-2.45 = -3.2.
        if(c==2){
            if(y >= 4) cyanoInc[araNH] += -2.45; else if(y==3) cyanoInc[araNH] += 0.25;
        }
    }
}
