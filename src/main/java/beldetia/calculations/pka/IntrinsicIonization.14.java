package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class IntrinsicIonization {
    protected int[] sphere;
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    protected double[] mpk0 = null;
    private int[] hCount;
    private int[] hbondType = null;
    private int[] hbondCounterAtom = null;
    protected int[] dist = null;

    protected int sphereSize;

    Charge charge;
    Molecule mol;
    double[] Qsum;

    int[][] cHtab;
    private MolAtom[] atomArray;
    private PolarGroups pg;

    int[][] aAtoms;
    int[] sAra;
    boolean[] isInRing;
    int[][] nonAring;

    public double[] cyanoInc;

    int gAmineCount;
    int[] actAraIndx;

    private void setGammaAmineCount (int y) {
        gAmineCount = y;
    }

    private int getGammaAmineCount () {
        return gAmineCount;
    }

    protected boolean isPyrroleLike (int ai) {
        // Type 250 is accepted at once. Otherwise the atom must be aromatic, have three bonds and
        // not be carbon.
        if (pkaBasicType[ai][0] == 250) {return true;}
        if (sAra[ai] != 1 && !isArA(ai)) {return false;}

        if (mol.getAtom(ai).getBondCount() != 3) {return false;}
        if (getAtno(ai) == 6) {return false;}

        return true;
    }

    protected boolean isPyrroleLikeNExist (int ai) {
        if (!isArA(ai)) {return false;}
        if (mol.getAtom(ai).getBondCount() == 3 && getAtno(ai) == 7) {return true;}

        return false;
        
    }

    private boolean isPyridineLikeNbExist (int ara) {
        int c = 0;
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            // Neighbour indices at or above MOLATOMS are skipped before pkaBasicType is indexed.
            if (nb < charge.MOLATOMS && pkaBasicType[nb][0] == 500) {
                return true;
            }
        }
        return false;
    }


    /**
     * Also returns true when the atom lies in no aromatic ring.
     */
    private boolean isBenzeneRing (int ara) {
        int rIndex = charge.getRings().findSmallestAraRing(ara);
        if (rIndex != -1) {
            int[] ra = charge.getRings().getAraRing(rIndex);
            for (int i = 0; i < ra.length; i++) {
                int a = ra[i];
                int pc = atomArray[a].getAtno();
                if (pc != 6) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the non-carbon atoms of the smallest aromatic ring holding ara; for example, a
     * pyridine ring gives 1. Returns 0 when there is no such ring.
     */
    private int getHeteroCount (int ara) {
        int rIndex = charge.getRings().findSmallestAraRing(ara);
        int c = 0;
        if (rIndex != -1) {
            int[] ra = charge.getRings().getAraRing(rIndex);
            for (int i = 0; i < ra.length; i++) {
                int a = ra[i];
                int pc = atomArray[a].getAtno();
                if (pc != 6) {
                    c++;
                }
            }
        }
        return c;
    }

    protected boolean isPyrroleLikeNbExist (int ara) {
        int c = 0;
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            if (nb < charge.MOLATOMS && pkaBasicType[nb][0] == 250) {
                return true;
            }
        }
        return false;
    }

    protected boolean isFuranLikeNbExist (int ara) {
        int c = 0;
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            if (nb < charge.MOLATOMS && isArA(nb)) {
                if (getAtno(nb) == 8 || getAtno(nb) == 16) {
                    return true;
                }
            }
        }
        return false;
    }

    //simple bond conjugation
    protected boolean isRingEten (int a, int ri) {
        if (ri == -1) {return false;}
        if (isArA(a)) {return false;}
        if (pg.getCarboxy()[a] != -1) {return false;}
        if (isInRing[a] && isTheSameRing(ri, a)) {
            for (int i = 0; i < cHtab[a].length; i++) {
                int nb = cHtab[a][i];
                if (nb < mol.getAtomCount() && getBondType(a, nb) == 2 && !isTheSameRing(ri, nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires a double bond inside ring ri with carboxy code -1 on both ends.
     */
    private boolean isALiRingEten (int a, int ri) {
        if (ri == -1) {return false;}
        if (isArA(a)) {return false;}
        if (!isInRing[a]) {return false;}
        if (!isTheSameRing(ri, a)) {return false;}
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && isTheSameRing(ri, nb) && getBondType(a, nb) == 2) {
                if (pg.getCarboxy()[a] == -1 && pg.getCarboxy()[nb] == -1) {
                    return true;
                }
            }

        }

        return false;
    }

    protected boolean isDBBondedAtom (int n) {
        if (n == -1) return false;
        for (int i = 0; i < cHtab[n].length; i++) {
            int nb = cHtab[n][i];
            if (nb < mol.getAtomCount() && getBondType(n, nb) == 2) {
                return true;
            }
        }
        return false;
    }

    protected boolean isTheSameRing (int ri, int ai) {
        if (ri == -1) return false;

        for (int i = 0; i < nonAring[ri].length; i++) {
            if (nonAring[ri][i] == ai) {
                return true;
            }
        }
        return false;
    }

    protected boolean isTheSameAraRing (int ri, int ai) {
        if (ri == -1) return false;

        for (int i = 0; i < aAtoms[ri].length; i++) {
            if (aAtoms[ri][i] == ai) {
                return true;
            }
        }
        return false;
    }

    private boolean isTheSameMesomerRing (int ra, int ax) {
        int[] ri = charge.findLargestAraRingInfo(ax);
        if (isTheSameAraRing(ri[0], ra)) {
            return true;
        }
        return false;
    }
    
    private boolean isCommonAraAtomExist (int ri1, int ri2) {
        for (int i = 0; i < aAtoms[ri1].length; i++) {
            int ai = aAtoms[ri1][i];
            int j = 0;
            while (j < aAtoms[ri2].length) {
                if (aAtoms[ri2][j] == ai) {
                    return true;
                }
                j++;
            }

        }
        return false;
    }

    /**
     * Returns the smallest-ring index of the first in-ring neighbour, or -1 if there is none.
     */
    protected int isRingKeto (int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && isInRing[nb]) {
                return charge.getRings().getSmallestRingIndex(nb);
            }
        }
        return -1;
    }

    /**
     * The centre and all four neighbours must be carbons with carboxy code -1. Any neighbour index
     * at or above the atom count rejects the group.
     */
    protected boolean isTertButylGroup (int a) {
        if (pg.getCarboxy()[a] == -1 && getAtno(a) == 6 && cHtab[a].length == 4) {
            for (int i = 0; i < cHtab[a].length; i++) {
                int nb = cHtab[a][i];
                if (nb >= mol.getAtomCount()) {return false;}
                if (getAtno(nb) != 6) {return false;}
                if (pg.getCarboxy()[nb] != -1) {return false;}
            }
            return true;
        }

        return false;
    }

    protected boolean isArAConnectHalogen (int atom) {
        // Only the first neighbour is checked, which covers a singly bonded atom.
        if (isArA(cHtab[atom][0])) {return true;}
        return false;
    }

    //smallest distance among the atom and the non-oxygen members of its polar group: {distance, 12 for C / 14 for N, closest atom}
    protected int[] findClosestGroupDist (int atom) {
        int[] info = new int[]{0,0,-1};
        info[0] = dist[atom];
        if (getAtno(atom) == 6) {
            info[1] = 12;
        }
        else if (isNitrogen(atom)) {
            info[1] = 14;
        }
        if (isInRing[atom]) {
            info[2] = atom;
        }

        int gInd = pg.getGroupIndex()[atom];
        for (int w = 0; w < pg.getGroups()[gInd].length; w++) {
            int a = pg.getGroups()[gInd][w];
            int atno = getAtno(a);

            if (atno == 8) {continue;}
            if (a == atom) {continue;}
            if (dist[a] == 0) {continue;}
            if (dist[a] < info[0]) {
                info[0] = dist[a];
                if (atno == 6) {
                    info[1] = 12;
                }
                else if (atno == 7) {
                    info[1] = 14;
                }
                info[2] = a;
            }
        }
        return info;
    }

    /**
     * Returns false as soon as a neighbour has two connections, carboxy code 2 and distance 3;
     * otherwise it returns true.
     */
    protected boolean isREster (int carbon) {
        for (int i = 0; i < cHtab[carbon].length; i++) {
            int nb = cHtab[carbon][i];
            if (nb < mol.getAtomCount() && cHtab[nb].length == 2 && pg.getCarboxy()[nb] == 2 && dist[nb] == 3){
                return false;
            }
        }
        return true;
    }

    private void setAnilinOrthoEffect (int anil, int alphaAtom) {
        int z = 0;
        for (int i = 0; i < cHtab[alphaAtom].length; i++) {
            int nb1 = cHtab[alphaAtom][i];
            if (nb1 != anil) {
                for (int j = 0; j < cHtab[nb1].length; j++) {
                    int nb2 = cHtab[nb1][j];
                    if (nb2 >= mol.getAtomCount()) {continue;}
                    if (nb2 == alphaAtom) {continue;}

                    int chg = atomArray[nb2].getCharge();
                    if (pkaBasicType[nb2][0] == 1 && chg == 0) {
                        // A neutral base of type 1 lowers both the aniline and that neighbour by
                        // 0.6.
                        cyanoInc[anil] += -0.6;
                        cyanoInc[nb2] += -0.6;
                    }
                    else if (pkaAcidType[nb2][0] == 0 && chg == 0) {
                        cyanoInc[anil] += 0.85;
                    }
                    else if (pg.getCarboxy()[nb2] == 1000 || pg.getCarboxy()[nb2] ==  900) {
                        if (getAtno(nb2) != 16) {
                            cyanoInc[anil] += 0.8;
                        }
                    }
                    else if (pg.getCarboxy()[nb2] == 1400 && getAtno(nb2) == 9) {
                        cyanoInc[anil] += 0.55;
                    }
                    // This check is independent of the else-if chain above, so one second
                    // neighbour can contribute two increments.
                    if (!isArA(nb2)) {
                        if (getAtno(nb2) == 6) {
                            if (cHtab[nb2].length == 4){
                                cyanoInc[anil] += -0.5;
                            }
                            else {
                                if (isHinderedAnilin(anil)) {
                                    int t = pg.getCarboxy()[nb2];
                                    if (t == 200 || t == 2 || t == 500 || t == 1) { 
                                        // z counts hits over all second neighbours of the alpha
                                        // atom: the first qualifying group adds 1.7 and each later
                                        // one adds 0.595.
                                        if (z == 0) {
                                            cyanoInc[anil] += 1.7;
                                            z++;
                                        }
                                        else {
                                            cyanoInc[anil] += .595; 
                                        }
                                    }
                                }
                            }
                        }
                        collectlogPHBond(nb2, anil);
                    }
                }
            }
        }
    }

    private boolean isHinderedAnilin (int anil) {
        int subBaseType = pkaBasicType[anil][1];
        int baseType = pkaBasicType[anil][0];
        int aat = pkaBasicType[anil][3];
        // Hindered means column 3 is 3, base type is 1 and the subtype is -1.
        if (aat == 3 && baseType == 1 && subBaseType == -1) {
            return true;
        }
        return false;
    }

    /**
     * Adds to the existing hCount, which is not reset here, so it should be called once per amine.
     */
    private void setAminHCount (int amin){
        for (int j = 0; j < cHtab[amin].length; j++) {
            int nb = cHtab[amin][j];
            if (getAtno(nb) == 1) {
                hCount[amin]++;
            }
        }
    }
    

    private void setHBond3 (int ArN) {
        boolean pyrazineType = false;
        boolean pyrimidin = false;
        boolean etherInteraction = false;
        boolean tautomerN = false;
        boolean orthoTautomer = false;
        boolean SHtautomer = false;
        boolean SHInc = false;

        int esterCount = 0;
        int paraOH = -1;
        int ror = 0;
        int riN = charge.getRings().findSmallestAraRing(ArN);

        boolean qr = false;
        int Quinoline = 122;
        int Acridine = 600;
        // qr is set by either the quinoline subtype in column 1 or the acridine type in column 0.
        if (pkaBasicType[ArN][1] == Quinoline || pkaBasicType[ArN][0] == Acridine){
                qr = true;

        }

        // increments by topological distance from the aromatic nitrogen
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            double chg = atomArray[a].getCharge();
            if (dist[a] == 5) {
                int baseType = pkaBasicType[a][0];
                if (pg.getCarboxy()[a] == 1820) {
                    cyanoInc[ArN] += -0.6;
                }
                if (baseType == 1000) {
                    cyanoInc[ArN] += -0.75;
                }
                else if (baseType == 3) {
                    cyanoInc[ArN] += -0.75;
                }
                else if (baseType == 6) {
                    cyanoInc[ArN] += -0.75;
                }
            }
            else if (dist[a] == 4) {
                int acidType = pkaAcidType[a][5];
                int baseType = pkaBasicType[a][0];
                if (pg.getCarboxy()[a] == 1820) {
                    // For quinoline or acridine types, the 1820 group gives the full -3.0 only
                    // when one of its aromatic neighbours lies in the nitrogen's ring. Otherwise
                    // it gives -0.6, while every other ring nitrogen always gets -3.0.
                    if (qr) {
                        if (isParaPos(a, riN)) {
                            cyanoInc[ArN] += -3.0;
                        }
                        else {
                            cyanoInc[ArN] += -0.6;
                        }
                    }
                    else {
                        cyanoInc[ArN] += -3.0;
                    }

                }
                if (acidType == 1 || acidType == 3) {
                    if (pkaAcidType[a][0] == 0) {
                        int riOH = charge.getRings().findSmallestAraRing(pkaAcidType[a][1]);
                        // Only an OH or SH whose attached atom sits in the same smallest aromatic
                        // ring as the nitrogen counts. Its index is kept in paraOH for the
                        // tautomer corrections after the loop.
                        if (riOH == riN) {
                            paraOH = a;
                            if (acidType == 3) {
                                cyanoInc[ArN] += -1.0;
                                SHInc = true;
                                SHtautomer = true;
                            }
                            else {
                                tautomerN = true;
                            }
                        }
                    }
                }
                else if (baseType == 1000) {
                    cyanoInc[ArN] += -1.0;
                }
                else if (baseType == 3) {
                    cyanoInc[ArN] += -1.0;
                }
                else if (baseType == 6) {
                    cyanoInc[ArN] += -0.7;
                }
                else if (baseType == 1 && isDiAra(a, true) && isDiHAra(a)) {
                    cyanoInc[ArN] += -1.5;
                }
            }

            else if (dist[a] == 3) {
                if (pkaAcidType[a][5] == 1) {
                    if (pkaAcidType[a][0] == 1 && chg == 0) {
                        hbondType[ArN] = 700;
                        hbondCounterAtom[ArN] = a;
                    }
                    else if (pkaAcidType[a][0] == 5) {
                        // This group adds 3.85 only when the nitrogen's base value is below -2.5.
                        if (mpk0[ArN] < -2.5) {
                            cyanoInc[ArN] += 3.85;
                        }
                    }
                    else if (pkaAcidType[a][0] == -2) {
                        cyanoInc[ArN] += .9;
                    }
                }
                if (pkaAcidType[a][5] == 3 && pkaAcidType[a][0] == -2) {
                    cyanoInc[ArN] += 0.65;
                }
                if (pkaAcidType[a][5] == 2 && (pkaAcidType[a][0] == 1 || pkaAcidType[a][0] == 2)) {
                    int alpha = pkaAcidType[a][1];
                    if (isTheSameAraRing(riN, alpha)) {
                        cyanoInc[ArN] += -1.7;
                    }
                }
            }
            else if (dist[a] == 2) {
                int baseType = pkaBasicType[a][0];
                if (pg.getCarboxy()[a] == 1820) {
                    cyanoInc[ArN] += -0.6;
                }
                if (pkaAcidType[a][5] == 2) {
                    if (pkaAcidType[a][0] == 4) {
                        double inc = getArNInc(a);
                        // A zero from getArNInc means no matching neighbour was found, so the
                        // default 1.3 is used instead.
                        if (inc == 0) {
                            cyanoInc[ArN] += 1.3;
                        }
                        else {
                            cyanoInc[ArN] += inc;
                        }
                    }
                    else if (pkaAcidType[a][0] == 2 || pkaAcidType[a][0] == 6) {
                        cyanoInc[ArN] += getArNInc(a);
                    }
                    else if (pkaAcidType[a][0] == 0) {
                        cyanoInc[ArN] += -0.9;
                    }
                }
                if ((pkaAcidType[a][5] == 1 || pkaAcidType[a][5] == 3) && pkaAcidType[a][0] == 0) {
                    // The ortho tautomer is considered only when the nitrogen's base value exceeds
                    // 3.0.
                    if (mpk0[ArN] > 3.0) {
                        tautomerN = true;
                        orthoTautomer = true;
                        if (pkaAcidType[a][5] == 3) {
                            SHtautomer = true;
                        }
                    }
                }

                if (pg.getCarboxy()[a] == 2) {
                    // The first ester at distance 2 adds 2.4 and every later one adds 4.0, so two
                    // esters add 6.4 in total.
                    cyanoInc[ArN] += esterCount == 0 ? 2.4 : 4.0;
                    esterCount++;
                }
                else if (pg.getCarboxy()[a] == 1000 || pg.getCarboxy()[a] ==  1100) {
                    // The first ether-type group adds 0.2 for sulfur or 0.7 otherwise and sets
                    // etherInteraction. Each later one adds 1.5 and clears the flag, so the
                    // pyrimidine bonus below applies only with exactly one such group.
                    if (ror == 0) {
                        if (isSOR(a)) {
                            cyanoInc[ArN] += 0.2;
                        }
                        else {
                            cyanoInc[ArN] += 0.7;
                        }
                        etherInteraction = true;
                    }
                    else {
                        cyanoInc[ArN] += 1.5;
                        etherInteraction = false;
                    }

                    ror++;
                }
                if (isNitrogen(a)) {
                    if (isArA(a)) {
                        if (cHtab[a].length == 2) {
                            pyrimidin = true;
                        }
                        else if (cHtab[a].length == 3) {
                            cyanoInc[ArN] += -0.9;
                        }
                    }
                    else if (baseType == 1 && isDiAra(a, true)) {
                        // The increment is piecewise linear in r. For r = -0.2 it is 0.1086 + 0.65
                        // = 0.7586, and for r = 0.05 it is -0.4705 + 0.51 = 0.0395. The two pieces
                        // do not meet at zero (0.65 against 0.51).
                        double r = getBondCharge2(a) + Qsum[a];
                        if (r < 0) {
                            cyanoInc[ArN] += -0.543 * (r) + 0.65;
                        }
                        else {
                            cyanoInc[ArN] += -9.41 * r + 0.51;
                        }
                    }
                    else {
                        double inc = getArNInc(a);
                        cyanoInc[ArN] += inc;
                    }
                }
                if (getAza(a) != -1 && !isArA(a) && pg.getCarboxy()[a] == -1) {
                    cyanoInc[ArN] += 2.0;
                }
                if (pg.getCarboxy()[a] == 200) {
                    cyanoInc[ArN] += 1.0;
                }
            }
            else if (dist[a] == 1) {
                // An aromatic atom at distance 1 with exactly two connections marks the ring as
                // pyrazine type. This suppresses the OH/SH corrections after the loop.
                if (isArA(a)) {
                    if (cHtab[a].length == 2) {
                        pyrazineType = true;
                    }
                }
            }
        }

        if (pyrimidin && etherInteraction) {
            cyanoInc[ArN] += 1.4;
        }
        // These corrections depend on flags gathered over the whole sphere, so they must run after
        // the loop and not inside it.
        if (tautomerN) {
            if (SHtautomer) {
                // The SH tautomer correction is linear in the ring nitrogen's charge sum; for
                // example, Qsum = -0.1 gives 43.21 * -0.1 + 7.35 = 3.029.
                cyanoInc[ArN] += 43.21 * Qsum[ArN] + 7.35;
                if (!orthoTautomer) {
                    cyanoInc[paraOH] += 3.1;
                }
                else {
                    if (paraOH != -1 && !pyrazineType) {
                        cyanoInc[paraOH] -= 1.0;
                    }
                }
            }
            else {
                // The OH tautomer uses a flatter line; for example, Qsum = -0.1 gives 30.769 *
                // -0.1 + 4.865 = 1.7881.
                cyanoInc[ArN] += 30.769 * Qsum[ArN] + 4.865;
                if (!orthoTautomer) {
                    cyanoInc[paraOH] += 2.1;
                }
                else {
                    if (paraOH != -1 && !pyrazineType) {
                        cyanoInc[paraOH] -= 1.5;
                    }
                }
            }
            
        }
        else {
            // Without a tautomer, a ring OH or SH found at distance 4 is lowered by 1.9, unless
            // the SH increment was already applied or a pyrazine-type neighbour was seen.
            if (paraOH != -1) {
                if (!SHInc && !pyrazineType) {
                    cyanoInc[paraOH] -= 1.9;
                }
            }
        }
    }

    private boolean isDiHAra (int a) {
        // Checks only the rings recorded in actAraIndx[0] and actAraIndx[1]. Both must contain a
        // heteroatom for this to return true.
        int y = actAraIndx[0];
        if (getHeteroCount(y) != 0) {
            y = actAraIndx[1];
            if (getHeteroCount(y) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isParaPos (int a, int riN) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb2 = cHtab[a][i];
            if (nb2 >= mol.getAtomCount()) {continue;}
            // a counts as para when one of its neighbours is aromatic and belongs to ring riN.
            if (isArA(nb2) && isTheSameAraRing(riN, nb2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the increment for the first neighbour, in cHtab order, whose group code matches. A
     * neighbour of base type 1000 lowers that neighbour's own increment by 1.0 and yields 0, so
     * each call repeats that side effect.
     */
    private double getArNInc (int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb >= mol.getAtomCount()) {continue;}
            if (pg.getCarboxy()[nb] == 100) {
                return -4.5;
            }
            else if (pg.getCarboxy()[nb] == 1200) {
                return -2.5;
            }
            else if (pg.getCarboxy()[nb] == 400) {
                return -3.5;
            }
            else if (pg.getCarboxy()[nb] == 800) {
                return -3.0;
            }
            else if (pkaBasicType[nb][0] == 1000) {
                cyanoInc[nb] += -1.0;
                return 0;
            }
        }
        return 0;
    }

    private boolean isSOR (int atom) {
        int protonCount = atomArray[atom].getAtno();
        if (protonCount == 16) {
            return true;

        }
        return false;
    }


    // lowers the increment for each semi-aromatic ring fused to the aromatic ring
    private void setSemiAraInc (int ai, int rIndx) {
        for (int i = 0; i < aAtoms[rIndx].length; i++) {
            int ra = aAtoms[rIndx][i];
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                if (nb >= mol.getAtomCount()) {continue;}
                if (isArA(nb)) {continue;}
                if (!isInRing[nb]) {continue;}
                int ind = charge.getRings().getSmallestRingIndex(nb);
                int y = charge.isSemiAromaticRing(ind);
                if (y == 100 || y == 200) {
                    if (!isTheSameRing(ind, ra) && pg.getCarboxy()[nb] != 200) {
                        cyanoInc[ai] -= 2.0;
                    }
                }
            }
        }
    }

    private void setOrthoAnilin (int n) {
        double inc = 0;
        int baseT = pkaBasicType[n][0];
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (dist[a] == 2) {
                int baseType = pkaBasicType[a][0];
                if (baseType == 1 && isDiAra(a, true) && isRightN(n, a)) {
                    double r = getBondCharge2(a) + Qsum[a];
                    // inc stays 0 unless the nitrogen itself is type 200; otherwise the same
                    // piecewise formula as in setHBond3 is shifted up by 0.35.
                    if (baseT == 200) {
                        inc = .35;
                    }
                    if (r < 0) {
                        cyanoInc[n] += -0.543 * (r) + 0.65 + inc;
                    }
                    else {
                        cyanoInc[n] += -9.41 * r + 0.51 + inc;
                    }
                }
            }
        }
    }

}
