package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class IntrinsicIonization {

	protected int sphereSize;

	protected int[] sphere;
	protected int[][] pkaAcidType = null;
	protected int[][] pkaBasicType = null;
	private int[] hbondType = null;
	private int[] hbondCounterAtom = null;

	protected int[] dist = null;
	Charge charge;
	Molecule mol;
	int[][] cHtab;
	private MolAtom[] atomArray;
	private PolarGroups pg;
	int[] sAra;
	boolean[] isInRing;
	/**
	 * Per-atom increments. Every method here only adds to or subtracts from an entry and never
	 * resets it.
	 */
	public double[] cyanoInc;

/**
     * Setting Ar-NH-NO2 type basicity
     */
    private void setAraNHNO2Inc(int nh) {
        int a;
        int ind1, ind2, ind, chg;
        int y;
        boolean cond1 = false;
        boolean cond2 = false;
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            if (getAtno(a) == 7) {
                if (pg.getCarboxy()[a] == 1820) {
                    if (dist[a] == 3) {
                        cyanoInc[nh] += -0.9;
                    } else if (dist[a] == 2) {
                        cyanoInc[nh] += -0.9;
                    }
                } else if (pg.getCarboxy()[a] == 1300) {
                    if (dist[a] == 3) {
                        cyanoInc[nh] += 1.5;
                    }
                } else if (isArA(a)) {
                    if (dist[a] == 2) {
                        ind1 = charge.getRings().findSmallestAraRing(a);
                        ind2 = charge.getRings().findSmallestAraRing(nh);
                        // An aromatic nitrogen at distance 2 in a different smallest aromatic ring
                        // adds 2.5 directly; in the same ring it only sets cond2 and may
                        // contribute through the combined +0.9.
                        if (ind1 != ind2) {
                            cyanoInc[nh] += 2.5;
                        } else {
                            cond2 = true;
                        }
                    } else if (dist[a] == 1) {
                        ind1 = charge.getRings().findSmallestAraRing(a);
                        ind2 = charge.getRings().findSmallestAraRing(nh);
                        // is123triazol is true when a has an aromatic nitrogen neighbour other
                        // than nh.
                        if (ind1 == ind2 && !is123triazol(a, nh)) {
                            cond1 = true;
                        }
                    }
                } else if (sAra[a] == 1) {
                    //saraN
                    if (dist[a] == 2 && isDBonded(a)) {
                        cyanoInc[nh] += 3.0;
                    }
                } else {//aliphatic nitrogen
                    if (dist[a] == 2) {
                        chg = atomArray[a].getCharge();
                        // Only uncharged nitrogens with basic subtype 901 to 905 inclusive add
                        // +2.2.
                        if (pkaBasicType[a][1] >= 901 &&
                            pkaBasicType[a][1] <= 905 &&
                            chg == 0) {
                            cyanoInc[nh] += 2.2;
                        }
                    }
                }
            } else if (getAtno(a) == 16) {
                if (pg.getCarboxy()[a] == 800) {
                    if (dist[a] == 3) {
                        //dist3SthioRingOSO2segiti
                        cyanoInc[nh] += 2.0;
                    }
                }
            } else if (getAtno(a) == 6) {
                if (pg.getCarboxy()[a] == 1 || pg.getCarboxy()[a] == 2) {
                    //sp
                    if (dist[a] == 3) {
                        if (pg.getGroupType()[a] == 18) {
                            //pg3CN_NO2
                            cyanoInc[nh] += -2.5;
                        } else if (pg.getGroupType()[a] == 22) {
                            //pg2CN_NO2dist3group 22
                            cyanoInc[nh] += -2.0;
                        }
                    }
                } else if (pg.getCarboxy()[a] == 200) {
                    if (dist[a] == 3) {
                        if (pg.getGroupType()[a] == 11 ||
                            pg.getGroupType()[a] == 12) {
                            //pg3ketoCarbonyl2
                            cyanoInc[nh] += -2.5;
                        } else {
                            if (isAcidCONH2(a)) {
                                cyanoInc[nh] += -1.0;
                            }
                        }
                        // This ring-type term is added on top of the group-type term above. For
                        // example, an aliphatic keto carbon of group type 11 gives -2.5 + 0.75 =
                        // -1.75.
                        if (sAra[a] == 1) {
                            // sar3ketoC
                            cyanoInc[nh] += 0.7;
                        } else {
                            //ali3ketoC
                            cyanoInc[nh] += 0.75;
                        }
                    } else if (dist[a] == 2) {
                        if (sAra[a] == 1) {
                            //sar2ketoC
                            if (pg.getGroupProperty()[a] == 410) {
                                //sar2ketoCortho
                                cyanoInc[nh] += -0.8;
                            } else {
                                cyanoInc[nh] += 0.2;
                            }
                        } else {
                            //ali2ketoC
                            cyanoInc[nh] += 1.85;
                        }
                    }
                } else if (!isArA(a) && isInRing[a]) {
                    ind = charge.getRings().getSmallestRingIndex(a);
                    y = charge.isSemiAromaticRing(ind);
                    // Only semi-aromatic ring codes 100 and 200 lower the value.
                    if (y == 100 || y == 200) {
                        cyanoInc[nh] -= 0.8;
                    }
                } else if (dist[a] == 1) {
                    if (isCX3Exist(a)) {
                        cyanoInc[nh] += 0.7;
                    }
                }
            }
        }
        // The +0.9 is added once, and only when the sphere held both a same-ring aromatic nitrogen
        // at distance 1 that does not form a 1,2,3-triazole (cond1) and a same-ring aromatic
        // nitrogen at distance 2 (cond2).
        if (cond1 && cond2) {
            cyanoInc[nh] += 0.9;
        }
    }

    /**
     * checks whether the argument atom has a neighbour of polar group type 2000
     */
    private boolean isCX3Exist(int a) {
        int nb, ac;

        ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            // Neighbour entries at or above the atom count are skipped, as is the atom itself.
            if (nb < ac && nb != a) {
                if (pg.getCarboxy()[nb] == 2000) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean is123triazol(int n, int nh) {
        int ac, nb;

        ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[n].length; i++) {
            nb = cHtab[n][i];
            if (nb < ac && nb != nh) {
                if (isArA(nb) && mol.getAtom(nb).getAtno() == 7) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAcidCONH2(int ketoCarbon) {
        int nb;

        for (int i = 0; i < cHtab[ketoCarbon].length; i++) {
            nb = cHtab[ketoCarbon][i];
            if (nb < mol.getAtomCount()) {
                // True when any neighbour of the keto carbon has acid type entry 5 equal to 2.
                if (pkaAcidType[nb][5] == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * ortho amidine increment of the basic atom
     */
    private void setOrthoAmidinInc(int atom) {
        int a, alpha;
        int common;
        // getAtomDistances refills the shared sphere and dist arrays around the alpha atom, so any
        // sphere built earlier is lost after this call.
        getAtomDistances(alpha = pkaBasicType[atom][4], 2);
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            if (dist[a] == 2) {
                if (pg.getCarboxy()[a] == 1000 ||
                    pg.getCarboxy()[a] == 1100) {
                    // Added once per matching atom, so two such atoms at distance 2 give +2.7.
                    cyanoInc[atom] += 1.35;
                }
            }
        }
        common = pkaBasicType[atom][2];
        for (int i = 0; i < cHtab[common].length; i++) {
            a = cHtab[common][i];
            if (a < mol.getAtomCount() &&
                (pg.getCarboxy()[a] == 1000 || pg.getCarboxy()[a] == 1100) &&
                 getAtno(a) == 16) {
                // Subtracted once for each sulfur neighbour of the common atom that carries type
                // 1000 or 1100.
                cyanoInc[atom] -= 2.0;
            }
        }
    }

    /**
     * checks for a carboxyl group two bonds away in the current sphere
     */
    protected boolean isAlphaAmineAcid() {
        int a;

        // Uses the sphere and dist arrays exactly as the caller last filled them.
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            if (dist[a] == 2) {
                if (pg.getCarboxy()[a] == 300) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
     * aromatic delocalization for -OH neighbored ring
     */
    private void setArOHDelocalization(int ai, int abAtom) {
        int a;
        int y;
        double sum;
        int chg;

        // Refills the shared sphere and dist arrays out to distance 11. Atoms at distances 1 and 2
        // fall to the default case and contribute nothing.
        getDelIsland(ai, 11);
        sum = 0.0;
        chg = 0;
        for (int i = 0; i < sphereSize; i++) {
            a = sphere[i];
            y = dist[a];
            chg = atomArray[a].getCharge();
            switch (y) {
            //delocalization positive charge, withdrawing
            case 3:
                if (isNitrogen(a)) {
                    if (pg.getCarboxy()[a] == 1300) {
                        sum += -0.15;
                    } else if (pg.getCarboxy()[a] == 1200) {
                        sum += 0.6;
                    } else if (pg.getCarboxy()[a] == 1870) {
                        if (isTheSameMesomerRing(abAtom, a)) {
                            sum += -1.6;
                        }
                    }
                } else if (getAtno(a) == 8) {
                    if (pkaBasicType[a][0] == 4300 &&
                        pkaBasicType[a][1] == 250) {
                        sum += -0.85;
                    }
                }
                break;
            //dist1minusN
            case 5:
            case 7:
            case 9:
            case 11:
                if (isNitrogen(a)) {
                    if (pg.getCarboxy()[a] == 1300) {
                        // Weaker with distance: d=5 gives -1.0, d=7 gives -0.75, d=9 gives -0.5,
                        // d=11 gives -0.25.
                        sum += 0.125 * dist[a] - 1.625;
                    } else if (pg.getCarboxy()[a] == 100) {
                        sum += 0.125 * dist[a] - 1.625;
                    } else if (chg == 0) {
                        //pkaBasicType[a][1]==901 --> pyridine like
                        if (pkaBasicType[a][0] == 1 &&
                            pkaBasicType[a][1] == 901) {
                            sum += -0.5;
                        }
                    } else if (pg.getCarboxy()[a] == 1870) {
                        if (isTheSameMesomerRing(abAtom, a)) {
                            sum += -1.4;
                        }
                    }
                } else if (getAtno(a) == 6) {
                    if (pg.getCarboxy()[a] == 400) {
                        // d=5 gives -1.15, d=7 gives -0.85, d=9 gives -0.55, d=11 gives -0.25.
                        sum += 0.15 * dist[a] - 1.9;
                    } else if (pg.getCarboxy()[a] == 1) {
                        sum += -0.4;
                    }
                } else if (getAtno(a) == 8) {
                    if (pkaBasicType[a][0] == 4300 &&
                        pkaBasicType[a][1] == 250) {
                        sum += -0.35;
                    }
                }
                break;
            //dist1plusN
            case 4:
            case 6:
            case 8:
            case 10:
                if (getAtno(a) == 6) {
                    if (pg.getCarboxy()[a] == 400) {
                        // d=4 gives about -0.5, d=6 about -0.39, d=8 about -0.28, d=10 about
                        // -0.17.
                        sum += 0.05556 * dist[a] - 0.7222;
                    }
                } else if (getAtno(a) == 8) {
                    if (pkaBasicType[a][0] == 4300 &&
                        pkaBasicType[a][1] == 250) {
                        if (isTheSameRing(pkaBasicType[a][7], abAtom)) {
                            sum += -1.15;
                        }
                    }
                } else if (getAtno(a) == 7) {
                    if (pg.getCarboxy()[a] == 100 ||
                        pg.getCarboxy()[a] == 1300) {
                        // The test is on ai's own basic type, not on a, so each matching nitrogen
                        // adds -0.6 only when ai itself has type 4300/250.
                        if (pkaBasicType[ai][0] == 4300 &&
                            pkaBasicType[ai][1] == 250) {
                        sum += -0.6;
                    }
                    } else if (pg.getCarboxy()[a] == 1870) {
                        if (isTheSameMesomerRing(abAtom, a)) {
                            sum += -1.9;
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
        // All sphere contributions are summed first and added to the acidic atom once.
        cyanoInc[ai] += sum;
    }

    /**
     * increment for the substituents on the carbon double bonded to the
     * carbon next to the acid OH, and H-bond pairing of cis carboxyl groups
     */
    private void setCarboxylCN(int oh) {
        int nb, ct;
        int beta, alpha1;
        int alpha2;
        int carboxylType2 = -1;
        int bb = -1;
        boolean find, hb1, hb2;
        int oh2;
        int b;                 // carboxylCarbon

        b = pkaAcidType[oh][4];
        alpha1 = pkaAcidType[oh][3];
        find = false;
        // Stops at the first neighbour of the carboxyl carbon, other than alpha1, bonded with
        // order 2 or more. That partner becomes bb.
        for (int i = 0; i < cHtab[b].length && !find; i++) {
            nb = cHtab[b][i];
            if (nb < mol.getAtomCount() && nb != alpha1 &&
                getBondType(b, nb) >= 2) {
                find = true;
                bb = nb;
            }
        }
        if (find) {
            hb1 = false;
            if (setArKetoHBond(b, oh)) {
                hb1 = true;
            }
            for (int k = 0; k < cHtab[bb].length; k++) {
                alpha2 = cHtab[bb][k];
                if (alpha2 < mol.getAtomCount() && alpha2 != b) {
                    if (isInRing[alpha2]) {
                        // Ring atoms get code 2 without a stereo lookup, so they always take the
                        // cis increments.
                        ct = 2; //in-ring atoms are treated as cis(between-the-same ring
                    } else {
                        ct = isCisorTrans(alpha1, b, bb, alpha2);
                    }
                    if (pg.getCarboxy()[alpha2] != -1) {
                        switch (pg.getCarboxy()[alpha2]) {
                        //------------------- acid-like
                        case 1:     //sp
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -1.1;
                            }
                            break;
                        case 2:     //sp2
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.75;
                            } else {
                                cyanoInc[oh] += -1.15;
                            }
                            break;
                        case 100:   //sali1groupCN
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.75;
                            } else {
                                cyanoInc[oh] += -1.0;
                            }
                            break;
                        case 400:   //sali3carbon
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -0.95;
                            }
                            break;
                        case 200:   //katoCarbonyl
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.6;
                            } else {
                                cyanoInc[oh] += -0.85;
                            }
                            break;
                        case 300:   //carboxyl
                            // Carboxyl partners are paired only when trans to each other.
                            if (ct == 1) {
                                oh2 = getCarboxylOH(alpha2);
                                carboxylType2 = pkaAcidType[oh2][0];
                                if (atomArray[oh2].getCharge() == 0) {
                                    switch (carboxylType2) {
                                    case 15: //ar-carboxyl
                                        beta = pkaAcidType[oh2][4];
                                        hb2 = false;
                                        if (setArKetoHBond(beta, oh2)) {
                                            hb2 = true;
                                        }
                                        // Both OHs are marked as mutual H-bond partners of type
                                        // 500 only when neither is already H-bonded to a keto
                                        // group. The partner OH must also be uncharged and of type
                                        // 15.
                                        if (!hb1 && !hb2 && ct == 1) {
                                            hbondType[oh] = 500;
                                            hbondType[oh2] = 500;
                                            hbondCounterAtom[oh] = oh2;
                                            hbondCounterAtom[oh2] = oh;
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 500:   //small ring katocarbon
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -0.95;
                            }
                            break;
                        case 600:   //sthc3carbon, sthio
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.4;
                            } else {
                                cyanoInc[oh] += -0.6;
                            }
                            break;
                        case 700:   //sali2carbon
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += -0.7;
                            } else {
                                cyanoInc[oh] += -0.9;
                            }
                            break;
                        // Only a trans arrangement contributes for this type.
                        case 1400:
                            if (ct == 1) {
                                cyanoInc[oh] += -0.3;
                            }
                            break;
                        //------------------- basic-like
                        case 1100:  //sp2nitrogenInc:metamine,ureetc
                            // These basic-like groups raise the value, and only when cis or same.
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += 0.4;
                            }
                            break;
                        case 1000:  //sp2metamine
                            if (ct == 2 || ct == 3) {
                                cyanoInc[oh] += 0.4;
                            }
                            break;
                        default:
                            break;
                        }
                    } else if (isArA(alpha2)) {
                        //alpha2 Ar
                        if (ct == 1) {
                            cyanoInc[oh] += -0.7;
                        } else if (ct == 2 || ct == 3) {
                            cyanoInc[oh] += -0.2;
                        }
                    }
                }
            }
        }
    }

    /**
     * returns the OH atom index of the carboxyl group C, or 0 if none is found
     */
    private int getCarboxylOH(int alpha) {
        int ac;

        ac = mol.getAtomCount();
        for (int i = 0; i < ac; i++) {
            if (pkaAcidType[i][3] == alpha) {
                return i;
            }
        }
        // A miss returns 0, the same value as atom index 0. On a hit, the lowest-indexed atom
        // whose type entry 3 equals alpha is returned.
        return 0;
    }

    // stereo code of the a1-a2=a3-a4 arrangement
    private int isCisorTrans(int a1, int a2, int a3, int a4) {
        int z;
        z = mol.getStereo2(a1, a2, a3, a4);
        // Stereo codes: 128 is trans, 64 is cis, and 192 (both bits set) is mapped to 3. Any other
        // value gives 0.
        if (z == 128) {
            return 1;   //trans
        } else if (z == 64) {
            return 2;   //cis
        } else if (z == 192) {
            return 3;   //same(cis)
        }
        return 0;
    }


}
