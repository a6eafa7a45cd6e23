package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/*
 * Helpers that adjust the intrinsic ionization increments for ring, bond and
 * substituent effects around an ionizable atom.
 */
class IntrinsicIonization {
    boolean[] isInRing;
    int[] delocAble;

    Charge charge;

    private int[] hconj;

    protected int[] sphere;
    protected int sphereSize;

    private PolarGroups pg;
    private MolAtom[] atomArray;
    Molecule mol;
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    private int [] hbondType=null;
    private int [] hbondCounterAtom=null;
    protected int [] dist=null;
    int [][] cHtab;
    private int logPHBondCounter = 0;
    double[] Qsum;
    int[][] aAtoms;
    int[] sAra;
    int[][] nonAring;
    /**
     * Per-atom increment indexed by atom. The methods add to it and never reset it.
     */
    public double[] cyanoInc;
    int actAtom;

    private void setParaMetaCorr(final int oh, final int abAtom) {
        int a, chg, k, i, j;

        // This refills the shared sphere, sphereSize and dist for atoms up to five bonds from oh.
        // The loop below reads them, and a later getAtomDistances call overwrites them.
        getAtomDistances(oh, 5);
        // Only the first entry of the ring info is used. An increment applies only when the
        // substituent's aromatic neighbour lies in this same ring.
        final int[] rInfo = charge.findLargestRing(abAtom);
        int ring1 = -1;
        ring1 = rInfo[0];

        for (i = 0; i < sphereSize; i++) {
            a = sphere[i];
            chg = atomArray[a].getCharge();
            if (dist[a] == 5) {

                if ((pkaBasicType[a][0] == 1) &&
                        (pkaBasicType[a][1] == -1) && (chg == 0)) {  //los atomok OK
                    // Every neighbour in the ring is tested, so a substituent bonded to two atoms
                    // of the ring adds its increment twice.
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                cyanoInc[oh] += -0.5;
                            }
                        }
                    }
                } else if (pg.getCarboxy()[a] == 200) {
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                cyanoInc[oh] += -0.4;
                            }
                        }
                    }
                } else if ((pg.getCarboxy()[a] == 1)) {
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                if (pg.getGroupProperty()[a] == 421) {
                                    cyanoInc[oh] += -1.0;
                                } else {
                                    cyanoInc[oh] += -0.5;
                                }
                            }
                        }
                    }

                } else if ((pg.getCarboxy()[a] == 1400)) {
                    // Only the first neighbour is checked for group 1400, at both distance 5 and
                    // distance 4.
                    if (isArA(cHtab[a][0])) {
                        if (isTheSameAraRing(ring1, cHtab[a][0])) {
                            cyanoInc[oh] += -0.3;
                        }
                    }


                } else if ((pg.getCarboxy()[a] == 1600) || (pg.getCarboxy()[a] == 1500)) {
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                cyanoInc[oh] += -0.5;
                            }
                        }
                    }
                } else {
                    if (isDBonded(a)) {
                        // Cis (2) and trans (3) both give -0.5. The fallback value 1 gives
                        // nothing.
                        int z = isCisOrTansEffect(a);
                        if (z == 2) {
                            cyanoInc[oh] -= 0.5;
                        }else if (z == 3) {
                            cyanoInc[oh] -= 0.5;
                        }
                    }

                }
            } else if (dist[a] == 4) {

                if ((pkaAcidType[a][0] == 0) && (pkaAcidType[a][5] == 1)
                        && (chg == 0)) {   //fenol  HOMS
                    if (isTheSameAraRing(ring1, pkaAcidType[a][1])
                    ) {
                        cyanoInc[oh] += 0.35;
                    }

                } else if ((pg.getCarboxy()[a] == 2)) {
                    //alipatic cooh benzoic acid
                    boolean find = false;
                    // The find flag stops the loop after the first increment, so each carboxy
                    // group adds at most once.
                    for (k = 0; (k < cHtab[a].length) && (!find); k++) { //ring +
                        if (isArA(cHtab[a][k])) {
                            if (isTheSameAraRing(ring1, cHtab[a][k])) {
                                if (sAra[a] == 1) {
                                    cyanoInc[oh] += -1.2;
                                    find = true;
                                } else {
                                    if ((getAtno(a) == 6) && !(isInRing[a])) {
                                        cyanoInc[oh] += 0.5;
                                        find = true;
                                    }
                                }
                            }
                        }
                    }
                } else if ((pg.getGroupType()[a] == 23)) {
//nitro
                    boolean find = false;
                    for (k = 0; (k < cHtab[a].length) && (!find); k++) { //ring +
                        if (isArA(cHtab[a][k])) {
                            if (isTheSameAraRing(ring1, cHtab[a][k])) {
                                if (sAra[a] == 1) {
                                    cyanoInc[oh] += -1.0;
                                } else {
                                    cyanoInc[oh] += 0.3;
                                }
                                find = true;
                            }
                        }

                    }
                } else if ((pg.getCarboxy()[a] == 1400)) {   //amid javítás
                    if (isArA(cHtab[a][0])) {
                        if (isTheSameAraRing(ring1, cHtab[a][0])) {
                            cyanoInc[oh] += -0.3;
                        }
                    }

                }
            } else if (dist[a] == 3) {
                if (hconj[a] == 1) { //diaril sav
                    int cc = 0;
                    for (j = 0; j < cHtab[a].length; j++) {
                        if (isArA(cHtab[a][j])) {
                            if (isTheSameAraRing(ring1, cHtab[a][j])) {
                                // The neighbour count decides the step: 4 neighbours add 0.45, 3
                                // add 0.25, and other counts add nothing.
                                cc = getCaseCount(a);
                                if (cc == 4) {
                                    cyanoInc[oh] += 0.45;
                                } else if (cc == 3) {
                                    cyanoInc[oh] += 0.25;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    private int isCisOrTansEffect(final int a2) {              //dicarbonsav
        int j, z;
        int a1 = -1;
        int a3 = -1;
        int a4 = -1;

        // Each scan keeps the last matching neighbour. Indices at or beyond the atom count are
        // skipped.
        for (j = 0; j < cHtab[a2].length; j++) {
            int nb = cHtab[a2][j];
            if ((nb < mol.getAtomCount()) && (isArA(nb))) {
                a1 = nb;
            }
        }
        for (j = 0; j < cHtab[a2].length; j++) {
            int nb = cHtab[a2][j];
            if ((nb < mol.getAtomCount()) && (getBondType(nb, a2) == 2)) {
                a3 = nb;
            }
        }
        if (a3 != -1) {
            for (j = 0; j < cHtab[a3].length; j++) {
                int nb = cHtab[a3][j];
                if ((nb < mol.getAtomCount()) && (isArA(nb))) {
                    a4 = nb;
                }
            }
        }

        // Both an aromatic neighbour of a2 and an aromatic neighbour across the double bond are
        // needed before the geometry is tested.
        if ((a4 != -1) && (a1 != -1)) {
            z = isCisorTrans(a1, a2, a3, a4);
            if (z == 2) {
                return 2;
            } else if (z == 3) {
                return 3;
            }
        }

        return 1;
    }
    
    private void setOrthoCorr(final int oh, final int a) {
        int L, nnb, i, j, beta, z;
        for (i = 0; i < cHtab[a].length; i++) {
            beta = cHtab[a][i];
            if (isArA(beta)) {
                L = cHtab[beta].length;
                // This adds 1.5 once for each aromatic neighbour beta that has a pyrrole-like
                // nitrogen.
                if (isPyrroleLikeNExist(beta)) {
                    cyanoInc[oh] += 1.5;
                }
                for (j = 0; j < L; j++) {
                    nnb = cHtab[beta][j];
                    if ((nnb != a) && (nnb < mol.getAtomCount())) {    //beta
                        // This runs for every atom two bonds from a (other than a itself), before
                        // the biphenol and ring checks.
                        setBenzylXH(nnb, oh);
                        // isBetaPhenolExist sets actAtom as a side effect. It must run before
                        // actAtom is copied into hbondCounterAtom.
                        if (isorthoBiphenol(nnb, beta)) {
                            hbondType[oh] = 200;
                            hbondCounterAtom[oh] = actAtom;
                        }
                        if (pg.getGroupProperty()[nnb] == 422) {
                            cyanoInc[oh] += 0.7;
                        } else if (getBondType(nnb, beta) == 4 &&
                                (getAtno(nnb) != 6)) {
                            z = getAtno(beta);
                            // Keyed on the element of beta: carbon adds nothing, oxygen subtracts
                            // 0.8, and any other element subtracts 2.7.
                            switch (z) {
                                case 6:
                                    break;
                                case 8:
                                    cyanoInc[oh] -= 0.8;
                                    break;
                                default:
                                    cyanoInc[oh] -= 2.7;  //fenolftalein
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setSulfurIncrement(final int ai) {
        // Slot 10 holds a ring index, with -1 meaning no ring. Each sulfur in that ring subtracts
        // 2.0, so two sulfurs give -4.0.
        final int ri = pkaAcidType[ai][10];
        int ra;
        if (ri != -1) {
            for (int i = 0; i < aAtoms[ri].length; i++) {
                ra = aAtoms[ri][i];
                if (getAtno(ra) == 16) {
                    cyanoInc[ai] += -2.0;
                }
            }
        }
    }

    private void setRingEWDStrength(final int riIndex, final boolean aromatic) {
        if (aromatic) {
            calcAraRingEWDStrength(riIndex, true);
        } else {
            calcAraRingEWDStrength(riIndex, false);
        }
    }

    /**
     * Reads sphere and dist as left by the latest getAtomDistances call, which is not made here. A
     * cationic non-aromatic sulfur three bonds away gives -0.65, and at four bonds it gives -0.45.
     */
    private void setInductiveStrength(final int ai) {
        double sum = 0.0;

        for (int i = 0; i < sphereSize; i++) {
            final int a = sphere[i];
            final int chg = atomArray[a].getCharge();
            if ((dist[a] == 3) && (!isArA(a)) && (getAtno(a) == 16)) {
                sum += -0.2;
                if (chg > 0) {
                    sum += -0.45;
                }

            }
            if ((dist[a] == 4) && (!isArA(a)) && (getAtno(a) == 16)) {
                sum += -0.2;
                if (chg > 0) {
                    sum += -0.25;
                }

            }
        }
        cyanoInc[ai] += sum;
    }

    private void setAllRingEWDStrength() {
        // Aromatic rings are indexed through aAtoms and non-aromatic rings through nonAring. Each
        // index space is passed with its own flag.
        for (int i = 0; i < aAtoms.length; i++) {
            calcAraRingEWDStrength(i, true);
        }
        for (int i = 0; i < nonAring.length; i++) {
            calcAraRingEWDStrength(i, false);
        }
    }

    /**
     * Mean partial charge of the ring's carbons is compared with a reference value z. Since z is
     * negative, v = (z - avgChg) / z: avgChg = 0 gives v = 1, avgChg = z gives v = 0, and avgChg =
     * 2z gives v = -1. Only carbons are counted, so a ring index of -1 returns at once.
     */
    private void calcAraRingEWDStrength(final int ri, final boolean HuckelFlag) {
        int k = 0, ra;
        double avgChg = 0.0, sumChg = 0.0;
        if (ri == -1) {
            return;
        }
        final String t1 = "ALI";
        final String t2 = "DELOC";
        String p = "I";
        boolean isPiring = false;
        if (HuckelFlag) {
            k = 0;
            for (int i = 0; i < aAtoms[ri].length; i++) {
                ra = aAtoms[ri][i];
                if (getAtno(ra) == 6) {
                    avgChg += Qsum[ra];
                    k++;
                }
            }
            sumChg = avgChg;
            avgChg /= k;
        } else {
            k = 0;
            isPiring = true;
            for (int i = 0; i < nonAring[ri].length; i++) {
                ra = nonAring[ri][i];
                if (getAtno(ra) == 6) {
                    avgChg += Qsum[ra];
                    k++;
                }
                // A non-aromatic ring counts as delocalized only if every one of its atoms has
                // delocAble equal to 1. That switches the label from ALI/I to DELOC/M.
                if (delocAble[ra] != 1) {
                    isPiring = false;
                }

            }
            avgChg /= k;
        }

        String h = t1;
        if (isPiring) {
            h = t2;
        }

        String ewd = "";
        String ewdSign = "";
        // reference charges of the aromatic and of the non-aromatic ring
        final double z = HuckelFlag ? -0.06221225260119296 :
                -0.05327860298043687;

        // A v that falls exactly on a band edge (for example 1.4 or 0.95) matches no branch and
        // leaves g empty.
        final double v = (z - avgChg) / z;
        String g = "", t = "";
        if (HuckelFlag) {
            if (v > 1.4) {
                g = "Very Strong +M ara ring";
                t = "+MVSA";
            } else if ((v < 1.4) && (v > 0.95)) {
                g = "Strong +M ara ring";
                t = "+MSA";
            } else if ((v < 0.95) && (v > 0.45)) {
                g = "Medium +M ara ring";
                t = "+MMA";
            } else if ((v < 0.45) && (v > 0.25)) {
                g = "Weak +M ara ring";
                t = "+MWA";
            } else if ((v < 0.25) && (v > 0.0)) {
                g = "Very Weak +M ara ring";
                t = "+MVWA";
            } else if ((v < 0.0) && (v > -0.2)) {
                g = "Weak -M ara ring";
                t = "-MWA";
            } else if ((v < -0.2) && (v > -0.4)) {
                g = "Medium -M ara ring";
                t = "-MMA";
            } else if (v < -0.4) {
                g = "Strong -M ara ring";
                t = "-MSA";
            }
        } else {
            p = "I";
            if (h == "DELOC") {
                p = "M";
            }
            if (v > 1.0) {
                g = "Very Strong +" + p + " " + h + " ring";
                t = "+" + p + "VS" + h;
            } else if ((v < 1.0) && (v > 0.5)) {
                g = "Strong +" + p + h + "   ring";
                t = "+" + p + "S" + h;
            } else if ((v < 1) && (v > 0.5)) {
                g = "Medium +" + p + h + "   ring";
                t = "+" + p + "M" + h;
            } else if ((v < 0.5) && (v > 0.0)) {
                g = "Weak +I " + h + "   ring";
                t = "+" + p + "W" + h;
            } else if ((v < 0.5) && (v > 0)) {
                g = "Very Weak +" + p + h + "   ring";
                t = "+" + p + "VW" + h;
            } else if ((v < 0) && (v > -0.5)) {
                g = "Weak -" + p + h + "   ring";
                t = "-" + p + "W" + h;
            } else if ((v < -0.5) && (v > -1.0)) {
                g = "Medium -" + p + h + "   ring";
                t = "-" + p + "M" + h;
            } else if (v < -1.0) {
                g = "Strong -" + p + h + "   ring";
                t = "-" + p + "S" + h;
            }
        }

        // Only the label g and sumChg reach standard error. sumChg is set only for aromatic rings
        // and stays 0.0 for non-aromatic ones.
        System.err.println(g + " " + sumChg);
    }

    private boolean isorthoBiphenol(final int ra,final int beta) {
        if (getBond(ra, beta).getType() == 1) {
            if (isArA(ra)) {
                if (isBetaPhenolExist(ra, beta)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns on the first atom with acid type 0 that is two bonds from ra by a path not starting
     * at beta. That atom is left in actAtom.
     */
    private boolean isBetaPhenolExist(final int ra ,final int beta) {
        int j, k, nb, nnb, ac = mol.getAtomCount();
        for (j = 0; j < cHtab[ra].length; j++) {
            nb = cHtab[ra][j];
            if ((nb < ac) && (nb != beta)) {
                for (k = 0; k < cHtab[nb].length; k++) {
                    nnb = cHtab[nb][k];
                    if ((nnb < ac) && (pkaAcidType[nnb][0] == 0)) {
                        actAtom = nnb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setBenzylXH(final int g,final int oh) {
        int j, nb, ri;
        boolean hbondedKeto;

        // Aromatic atoms get no benzylic correction.
        if (isArA(g)) {
            return;
        }


        hbondedKeto = isHBondedKeto(g);
        // A hydrogen-bonded keto group skips only the carbonyl increment. The neighbour loop below
        // still runs.
        if (!hbondedKeto) {
            if (pg.getCarboxy()[g] == 1) {
                if (isInRing[g]) {
                    ri = charge.getRings().getSmallestRingIndex(g);
                    // Ring size 5 adds 0.5 and size 6 or more adds 0.7. Smaller rings add nothing.
                    if (nonAring[ri].length == 5) {
                        cyanoInc[oh] += 0.5;
                    } else if (nonAring[ri].length >= 6) {
                        cyanoInc[oh] += 0.7;
                    }
                } else {
                    int y = isCarbonAldehyde(g);
                    if (y == 1) {
                        cyanoInc[oh] += 0.2;
                    } else if (y == 2) {
                        cyanoInc[oh] += 2.0;
                    }
                }
            }
        }

        for (j = 0; j < cHtab[g].length; j++) {  // x-h ++    piridin-metanol
            nb = cHtab[g][j];
            if ((nb < mol.getAtomCount())) {
                // This raises the neighbouring atom's own increment by 1.1 and lowers oh's
                // increment by 0.5.
                if (pkaBasicType[nb][0] == 1000) {
                    cyanoInc[nb] += 1.1;
                    cyanoInc[oh] += -0.5;  //piridine felemelese
                } else if (pg.getCarboxy()[nb] == 900) { //piridinol  TOMER1800
                    cyanoInc[oh] += 0.8;
                }

            }
        }

    }

    private int getCaseCount(final int a) {
        int nb, c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < mol.getAtomCount()) {
                c++;
            }
        }
        return c;
    }

    private void setSimplePhenol(final int alpha,final int oh) {
        int nb, ra;
        final int[] rInfo = charge.findLargestRing(alpha);
        final int ri = rInfo[0];    //alpha az oh atomnak!!!!

        // Only six-membered aromatic rings qualify.
        if (aAtoms[ri].length != 6) {
            return;
        }   //biciklusos , neaktromatikus
        for (int i = 0; i < aAtoms[ri].length; i++) {
            ra = aAtoms[ri][i];
            if (ra != alpha) {

                for (int j = 0; j < cHtab[ra].length; j++) {
                    nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount()) {
                        if (!isArA(nb)) {
                            // Any non-aromatic substituent that is not a carbon with hconj 1
                            // cancels the whole increment. This includes the OH-bearing
                            // substituent on alpha.
                            if ((getAtno(nb) != 6) || (hconj[nb] != 1)) {
                                return;
                            }
                        }
                    }
                }
            }
        }
        cyanoInc[oh] += 0.48; //simple fenol
    }

    private void setEsterHbond(final int oh,final int aAtom) {
        int rorc = 0;
        int nb1, nb2, i, j;
        int rInd, size;
        boolean start = true;

        for (i = 0; i < cHtab[aAtom].length; i++) {
            nb1 = cHtab[aAtom][i];
            if (nb1 != oh) {
                for (j = 0; j < cHtab[nb1].length; j++) {
                    nb2 = cHtab[nb1][j];

                    if ((nb2 < mol.getAtomCount()) & (nb2 != aAtom)) {
                        if (pg.getCarboxy()[nb2] == 2) {     //amin felé eső ester cooh hatás
                            // The start flag caps this 2.0 at once per call, however many carboxy
                            // groups are found.
                            if (start) {
                                start = false;
                                logPHBondCounter++;
                                cyanoInc[oh] += 2.0;  //ASPIRIN EFFECT
                            }

                        } else if (pg.getCarboxy()[nb2] == 1000) {
                            if (isSOR(nb2)) {
                                cyanoInc[oh] += 0.3;
                            } else {
                                // rorc caps this 1.2 at once per call. Each isSOR match adds 0.3
                                // without a cap.
                                if (rorc == 0) {
                                    cyanoInc[oh] += 1.2;
                                    rorc++;
                                }
                            }
                        } else if ((pg.getCarboxy()[nb2] == 200) || (pg.getCarboxy()[nb2] == 300) || (pg.getCarboxy()[nb2] == 1)) {
                            //ester hidr effect
                            logPHBondCounter++;
                            if (pg.getCarboxy()[nb2] == 1) {     //amin felé eső ester
                                rInd = charge.getRings().getSmallestRingIndex(nb2);
                                if (rInd != -1) {
                                    size = nonAring[rInd].length;
                                    // A ring of size 6 gives -0.1 and larger rings give 0.2.
                                    // Smaller rings give nothing.
                                    if (size == 6) {
                                        cyanoInc[oh] += -0.1;
                                    } else if (size > 6) {
                                        cyanoInc[oh] += 0.2;
                                    }
                                } else {
                                    if (pg.getGroupProperty()[nb2] != 421) {
                                        cyanoInc[oh] += -1.0;
                                    }
                                }
                            }
                        } else {
                            // Halogens by atomic number: bromine and chlorine give -0.5, fluorine
                            // gives 0.5, iodine gives -0.3.
                            if (getAtno(nb2) == 35) {
                                cyanoInc[oh] += -0.5;
                            } else {
                                if (getAtno(nb2) == 17) {
                                    cyanoInc[oh] += -0.5;
                                } else {
                                    if (getAtno(nb2) == 9) {
                                        cyanoInc[oh] += 0.5;
                                    } else {
                                        if (getAtno(nb2) == 53) {
                                            cyanoInc[oh] += -0.3;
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

    private void sethBond1(final int atom,final int abAtom,final int acidType1) {
        int alphaAtom, betaAtom;
        int a, acidType2, bondOrder, k;
        int hbType = 0, h = 0;
        // This refills sphere and dist around atom, which replaces any earlier sphere.
        getAtomDistances(atom, 5);
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            acidType2 = pkaAcidType[a][0];
            final int chg = atomArray[a].getCharge();
            if (((acidType2 == 0) || (acidType2 == 1)) && (chg == 0)) { //neutral atom
                alphaAtom = pkaAcidType[a][1];
                betaAtom = pkaAcidType[a][2];
                // The alpha atom is preferred. The beta atom is used only when alpha is negative.
                k = (alphaAtom >= 0) ? alphaAtom : betaAtom;
                if (k >= 0) {
                    bondOrder = getBondType(abAtom, k);
                    if (bondOrder == 4) {
                        // The code depends on the pair of acid types: (0,1) and (1,0) give 210,
                        // (0,0) gives 230, (1,1) gives 300. Later atoms in the sphere overwrite
                        // earlier ones.
                        if ((acidType1 == 0) & (acidType2 == 1)
                        ) {         //meg kell vizsgalni hogy aromas e??
                            hbondType[atom] = 210;
                            hbondCounterAtom[atom] = a;
                        } else if ((acidType1 == 0) & (acidType2 == 0)) {
                            hbondType[atom] = 230;
                            hbondCounterAtom[atom] = a;
                        } else if ((acidType1 == 1) & (acidType2 == 0)) {
                            hbondType[atom] = 210;
                            hbondCounterAtom[atom] = a;
                        } else if ((acidType1 == 1) & (acidType2 == 1)) {
                            hbondType[atom] = 300;
                            hbondCounterAtom[atom] = a;
                        }

                        h++;
                    }
                }
            } else if ((acidType1 == 0) && (chg == 0)) {
                // Only reached for a neutral atom whose acid type is neither 0 nor 1, and only
                // when atom itself has type 0.
                if ((pkaAcidType[a][0] == 5) && (pkaAcidType[a][5] == 1)) {
                    final int k1 = pkaAcidType[a][2];
                    if (isConnected(abAtom, k1)) {
                        hbondType[atom] = 220;
                        hbondCounterAtom[atom] = a;
                    }
                }
            }
        }
    }

    private boolean isConnected(final int atom1,final int atom2) {
        for (int i = 0; i < cHtab[atom1].length; i++) {
            if (cHtab[atom1][i] == atom2) {
                return true;
            }
        }
        return false;
    }

}
