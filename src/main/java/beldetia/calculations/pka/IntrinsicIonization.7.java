package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.Molecule;

/**
 * Classifies NH acid groups per atom into pkaAcidType from neighbour tables, ring data and polar
 * group codes.
 */
class IntrinsicIonization {
    /**
     * One row per atom. Column 0 is the acid type code (-2 means unclassified), 1 the aromatic
     * alpha atom, 2 the aromatic beta atom, 3 the atom with two multiply bonded O/S, 4 the keto
     * carbon, 5 the caller's type, 6 a further multiply bonded neighbour, 7 a modifier code, and 8
     * and 9 ring indexes.
     */
    protected int[][] pkaAcidType = null;
    private int[][] nVinilInfo = null;
    private int[] aza;
    Charge charge;
    Molecule mol;
    double[] Qsum;
    int[][] cHtab;
    private PolarGroups pg;
    int[] sAra;
    int[] sAraRIndx;
    int[] delocAble;
    boolean[] isInRing;
    int[][] nonAring;

    int actAtom;

    /**
     * Fills the row of atom and returns true once a type is assigned. The first matching rule
     * wins, so branch order decides the type.
     */
    private boolean getNHAcidDelocState(int atom, int aType) {
        int i, j, size;
        int alphaAtom, sizenb;
        int aAroma = -1, bAroma = -1, ac = 0, typeHydroxamic = 0;
        int ri, rInd;
        int[] rInfo;
        int bondType, cc;

        boolean anyVinil = false;
        boolean hydrazo = false;

        // The type passed in is stored in column 5 before any branch, so every visited atom keeps
        // it, even one that ends up unclassified.
        pkaAcidType[atom][5] = aType;

        // the group itself is aromatic
        if (isArA(atom)) {
            // An aromatic NH itself gets type 0 with its smallest aromatic ring in column 8. A
            // CH-acid neighbour adds modifier 10.
            pkaAcidType[atom][0] = 0;
            ri = charge.getRings().findSmallestAraRing(atom);
            pkaAcidType[atom][8] = ri;

            if ((isCHAcidNbType(atom, ri, false))) {
                pkaAcidType[atom][7] = 10;
            }
            return true;
        }

        size = cHtab[atom].length;
        boolean alphaAromRoot = false; // a neighbour of the atom is aromatic
        boolean betaAromRoot = false;
        double actChg = 0;

        // find aromatic neighbour
        for (i = 0; i < size; i++) {
            //if an aromatic was found
            if (isArA(cHtab[atom][i])) {
                // if this was the first aromatic atom
                if (ac == 0) {
                    alphaAromRoot = true;
                    aAroma = cHtab[atom][i];
                    pkaAcidType[atom][1] = aAroma;
                    ac = 1;
                    actChg = Qsum[aAroma];
                } else { // found more than 1 aromatic atom
                    ac++;
                    // With several aromatic neighbours, the one with the highest Qsum becomes the
                    // alpha atom. On a tie the first one found is kept.
                    if (Qsum[cHtab[atom][i]] > actChg) {
                        aAroma = cHtab[atom][i];
                        pkaAcidType[atom][1] = aAroma;
                        actChg = Qsum[aAroma];
                    }
                }
            }
        }

        // investigate aromatic neighbour
        if (alphaAromRoot) {
            int ketoCount = 0;
            boolean betaAromAtom = false;

            for (i = 0; i < size; i++) {
                int nb = cHtab[atom][i];

                if (isArA(nb)) {
                    // Aromatic neighbours are not scanned for keto or vinyl partners. Only
                    // non-aromatic neighbours can supply them.
                    sizenb = 0;
                } else {
                    sizenb = cHtab[nb].length;
                }
                ketoCount = 0;
                for (j = 0; j < sizenb; j++) {
                    int nnb = cHtab[nb][j];

                    // Neighbour indexes at or beyond mol.getAtomCount() are not molecule atoms, so
                    // only real atoms reach getBondType and getAtno.
                    if ((nnb < mol.getAtomCount()) & (nnb != atom)) {
                        bondType = getBondType(nb, nnb);
                        if (isArA(nnb)) {
                            pkaAcidType[atom][2] = nnb;
                            betaAromAtom = true;
                        }
                        // Bond types 2 and 3 are double and triple bonds. Two of them to O or S on
                        // one neighbour counts as a sulfonyl-like cross atom, and one counts as a
                        // keto.
                        if ((bondType > 1) & (bondType < 4)) { // alfa atom has a
                            // multiple bond

                            if ((getAtno(nnb) == 16) || (getAtno(nnb) == 8)) {
                                ketoCount++;
                            } else {
                                nVinilInfo[getNind(atom)][0] = nb;
                                nVinilInfo[getNind(atom)][1] = nnb;
                                if (getAtno(nb) == 7) {
                                    hydrazo = true;
                                }
                                anyVinil = true;
                            }

                        }
                    }
                }

                if (ketoCount > 1) {
                    int crossAtom = nb;
                    pkaAcidType[atom][3] = crossAtom;
                    rInfo = charge.findLargestRing(aAroma);
                    if (rInfo[1] == 1) {
                        pkaAcidType[atom][7] = 10;
                    }
                    // betaAromAtom is not reset per neighbour, so an aromatic atom two bonds away
                    // through an earlier neighbour still selects this branch.
                    if (betaAromAtom) {
                        //aromatic atom is next to NH too
                        pkaAcidType[atom][0] = 1;
                        return true;
                    }

                    pkaAcidType[atom][0] = 2;

                    if (charge.isInRing()[atom]) {
                        rInd = charge.getRings().getSmallestRingIndex(atom);
                        pkaAcidType[atom][8] = rInd;
                        if (isDelocAbleRing(rInd)) {
                            pkaAcidType[atom][7] = 100;
                            if (isNHIsoster(pkaAcidType[atom][1])) {
                                pkaAcidType[atom][7] = 101;
                            }
                        }
                    }

                    return true;
                }
                if (ketoCount == 1) {
                    int ketoCarbon = nb;
                    pkaAcidType[atom][4] = ketoCarbon;

                    if (betaAromAtom) {
                        if (isThion(ketoCarbon)) {
                            pkaAcidType[atom][0] = 23;
                            return true;
                        } else {
                            pkaAcidType[atom][0] = 3;
                        }
                    } else {
                        // Thio and oxo keto keep types 22 and 4 either way. A delocalizable ring
                        // only adds modifier 100.
                        if (isThion(ketoCarbon)) {
                            if (isDelocAbleRing(charge.getRings().
                                    getSmallestRingIndex(atom))) {
                                pkaAcidType[atom][7] = 100;
                                pkaAcidType[atom][0] = 22;
                            } else {
                                pkaAcidType[atom][0] = 22;
                            }
                        } else {
                            if (isDelocAbleRing(charge.getRings().
                                    getSmallestRingIndex(atom))) {
                                pkaAcidType[atom][7] = 100;
                                pkaAcidType[atom][0] = 4;
                            } else {
                                pkaAcidType[atom][0] = 4;
                            }
                        }
                        return true;
                    }
                    return true;
                }
            }
            // if no further keto was found
            if (ketoCount == 0) {
                // Exactly two aromatic neighbours give type 5. Three or more skip both branches
                // and fall through to the bridge search.
                if (ac == 2) {   // connected to 2 aromatics
                    pkaAcidType[atom][0] = 5;
                    return true;
                }
                if (ac == 1) { // connected to 1 aromatic

                    rInfo = charge.findLargestRing(aAroma);
                    // findLargestRing returns a ring index at position 0 and a flag at position 1.
                    // A flag of 1 adds modifier 10.
                    pkaAcidType[atom][8] = rInfo[0];
                    if (rInfo[1] == 1) {
                        pkaAcidType[atom][7] = 10;
                    }

                    // isAraPyridone returns -1 when no pyridone is found. A result of 1 or 2 picks
                    // modifier 10 or 20, and any other value leaves column 7 as it is.
                    int u = isAraPyridone(atom);

                    if (u != -1) {
                        pkaAcidType[atom][0] = 28;
                        pkaAcidType[atom][9] = charge.getRings().
                                getSmallestRingIndex(atom);
                        if (u
                                == 1) {
                            pkaAcidType[atom][7] = 10;
                        } else if (u
                                == 2) {
                            pkaAcidType[atom][7] = 20;
                        }
                    } else {
                        pkaAcidType[atom][0] = 6;
                        // anyVinil and hydrazo come from the keto scan above. A vinyl partner on a
                        // nitrogen neighbour gives 200 instead of 20.
                        if (anyVinil) {
                            if (hydrazo) {
                                pkaAcidType[atom][7] = 200;
                            } else {
                                pkaAcidType[atom][7] = 20;
                            }

                        }
                    }
                    return true;
                }
            }
        }

        // investigate bridge neighbour
        i = 0;
        j = 0;
        alphaAtom = 0;
        int alphaAtom_ = -1;
        int bAroma_ = -1;
        // The search stops at the first bridge carbon with carboxy code 200 or 500. Otherwise the
        // last aromatic-bearing neighbour found stays as alphaAtom.
        for (; (i < size) & (bAroma_ == -1); i++) {
            int nb = cHtab[atom][i];
            sizenb = cHtab[nb].length;

            for (j = 0; (j < sizenb) & (bAroma_ == -1); j++) {
                if (isArA(cHtab[nb][j])) {
                    alphaAtom = nb;
                    betaAromRoot = true;
                    bAroma = cHtab[nb][j];
                    pkaAcidType[atom][2] = bAroma;
                    int t = pg.getCarboxy()[nb];
                    if ((t == 200) || (t == 500)) {
                        alphaAtom_ = nb; //this is the carbon
                        bAroma_ = cHtab[nb][j]; // this is the aromatic atom
                    }
                }
            }
        }

        // overwrite alfa, beta atom
        if (bAroma_ != -1) {
            alphaAtom = alphaAtom_;
            bAroma = bAroma_;
            pkaAcidType[atom][2] = bAroma_;
        }

        // '&' evaluates both operands, so delocAble[alphaAtom] is read even when no bridge was
        // found. alphaAtom starts at 0 so that index stays in range.
        if ((betaAromRoot) & (delocAble[alphaAtom] == 1)) {
            boolean alphaSO2 = false;
            boolean sideSO2 = false;
            boolean alphaKeto = false;
            boolean sideKeto = false;

            int ketoCarbon = -1;
            for (i = 0; i < size; i++) {
                int nb = cHtab[atom][i];
                sizenb = cHtab[nb].length;
                int ketoCount = 0;
                for (j = 0; j < sizenb; j++) {
                    int nnb = cHtab[nb][j];

                    if ((nnb < mol.getAtomCount()) & (nnb != atom)) {
                        bondType = getBondType(nb, nnb);
                        if ((bondType > 1) & (bondType < 4)) {
                            cc = getAtno(nnb);
                            if ((cc == 16) || (cc == 8)) {
                                ketoCount++;
                            }
                        }
                    }
                }
                if (ketoCount > 1) {
                    int crossAtom = nb;
                    pkaAcidType[atom][3] = crossAtom;

                    if (nb == alphaAtom) {// the S(=O)=O is on the alfa atom
                        alphaSO2 = true;
                    } else {
                        sideSO2 = true;
                    }
                }
                if (ketoCount
                        == 1) { // where the acyl group is placed in relation
                    // with the alfa atom
                    if (nb == alphaAtom) {

                        alphaKeto = true;
                        ketoCarbon = nb;
                        pkaAcidType[atom][4] = ketoCarbon;
                    } else { // this is NOT the alfa atom
                        sideKeto = true;
                    }
                }
            }
            // A sulfonyl on the bridge atom is checked before an acyl on it, so alphaSO2 takes
            // precedence when both flags are set.
            if (alphaSO2) {
                if (isDelocAbleRing(charge.getRings().getSmallestRingIndex(atom))) {
                    pkaAcidType[atom][7] = 100;
                }
                if (bAroma != -1) {
                    pkaAcidType[atom][8]
                            = charge.getRings().findSmallestAraRing(bAroma);
                }

                if (sideKeto) {
                    pkaAcidType[atom][0] = 7;
                    rInfo = charge.findLargestRing(bAroma);
                    if (rInfo[1] == 1) {
                        // A delocalizable ring found above (modifier 100) is turned into 20.
                        // Otherwise the ring flag gives 10.
                        if (pkaAcidType[atom][7]
                                == 100) {
                            pkaAcidType[atom][7] = 20;
                        } else {
                            pkaAcidType[atom][7] = 10;
                        }
                    }

                } else if (sideSO2) {
                    pkaAcidType[atom][0] = 8;

                } else {
                    pkaAcidType[atom][0] = 9;
                }
                return true;
            }

            if (alphaKeto) {
                rInd = charge.getRings().getSmallestRingIndex(atom);
                if (isDelocAbleRing(rInd)) {
                    pkaAcidType[atom][7] = 100;
                }
                if (sideSO2) {
                    pkaAcidType[atom][0] = 10;

                } else if (sideKeto) {
                    pkaAcidType[atom][0] = 11;
                    if (sAra[atom] == 1) {
                        // number of atoms in the non-aromatic ring
                        if (nonAring[rInd].length != 5 && nonAring[rInd].length != 7) {
                            pkaAcidType[atom][7] = 80;
                        } else {
                            pkaAcidType[atom][7] = 70;
                        }
                        pkaAcidType[atom][8]
                                = findNonAring(rInd, bAroma, atom);
                    }

                } else {
                    if (isThion(pkaAcidType[atom][4])) {
                        pkaAcidType[atom][7] = 200;
                    }
                    pkaAcidType[atom][0] = 12;
                    if (getAza(atom) != -1) {
                        pkaAcidType[atom][7] = 112;
                    }

                }
                return true;
            }

        }

        //not bridge non-aromatic NH-connection
        boolean RSO2 = false;
        boolean RCO = false;
        boolean doubleRSO2 = false;
        boolean doubleRCO = false;
        boolean RCX = false;
        boolean RCN = false;

        int nnb;
        int ketoCount = 0;
        int ketoS = 0;
        int ketoCarbon = -1;

        for (i = 0; i < size; i++) {
            int nb = cHtab[atom][i];
            sizenb = cHtab[nb].length;
            ketoCount = 0;
            for (j = 0; j < sizenb; j++) {
                nnb = cHtab[nb][j];
                if ((nnb < mol.getAtomCount()) & (nnb != atom)) {
                    bondType = getBondType(nb, nnb);

                    if ((bondType > 1) & (bondType < 4)) {
                        cc = getAtno(nnb);
                        // S, Se and Te also count into ketoS. ketoS is never reset per neighbour,
                        // so at the RCX branch any thio-like keto anywhere on the NH selects
                        // modifier 125.
                        if ((cc == 16) || (cc == 34) || (cc == 52)) {
                            ketoCount++;
                            ketoS++;
                        } else if (cc == 8) {
                            ketoCount++;
                        } else if (cc == 6) {
                            // Column 6 keeps the last C= or N= bearing neighbour. A second acyl
                            // neighbour also writes column 6, so the last writer wins.
                            RCX = true;
                            pkaAcidType[atom][6] = nb;
                        }
                        else if(cc==7){
                            RCN=true;
                            pkaAcidType[atom][6] = nb;
                        }
                    }
                }
            }
            if (ketoCount > 1) {
                int crossAtom = nb;
                pkaAcidType[atom][3] = crossAtom;
                // The first sulfonyl neighbour sets RSO2 and a second sets doubleRSO2. Column 3
                // ends up holding the last one.
                if (!RSO2) {
                    RSO2 = true;
                } else {
                    doubleRSO2 = true;
                }
            } else {
                if (ketoCount
                        == 1) {
                    if (!RCO) {
                        RCO = true;
                        ketoCarbon = nb;
                        pkaAcidType[atom][4] = ketoCarbon;
                    } else {
                        doubleRCO = true;
                        pkaAcidType[atom][6] = nb;
                    }
                }
            }
        }

        // Sulfonyl together with acyl (13) is tested before disulfonyl (14), so an NH with both
        // kinds stays 13.
        if (RSO2) {
            if (RCO) {
                pkaAcidType[atom][0] = 13;
                return true;
            } else if (doubleRSO2) {
                pkaAcidType[atom][0] = 14;
                return true;
            } else {
                pkaAcidType[atom][0] = 15;
                int aa = isSemiAraNb(atom, pkaAcidType[atom][3]);
                if (aa != -1) {
                    //semi-aromatic neighbour
                    pkaAcidType[atom][2] = aa;
                    pkaAcidType[atom][0] = 99;
                }
                return true;
            }
        } else if (RCO) {
            // Inside the acyl case the precedence is: a second acyl, then C=, then N=, then
            // hydroxamic, thio, aryl carbamoyl, and finally the ring-based type 17.
            if (doubleRCO) {

                int barbType = getBarbital(atom);

                // getBarbital returns 1 for a barbital, which returns at once. Codes 2 and 3 only
                // adjust the modifier further down.
                if (barbType == 1) { //we have barbital
                    pkaAcidType[atom][0] = 20;
                    return true;
                }

                if (isThion(pkaAcidType[atom][4])
                        || isThion(pkaAcidType[atom][6])) {

                    ri = charge.getRings().getSmallestRingIndex(atom);
                    if (isDelocAbleRing(ri)) {
                        pkaAcidType[atom][7] = 100;
                        pkaAcidType[atom][0] = 25;
                    } else {
                        if (barbType == 2) {
                            pkaAcidType[atom][7] = 200;
                        }
                        pkaAcidType[atom][0] = 25;
                    }
                    return true;
                }

                ri = charge.getRings().getSmallestRingIndex(atom);

                // For the dual-acyl case, a delocalizable ring is tested before barbType 2 and 3
                // and before the acyclic check, so it overrides them.
                if (isDelocAbleRing(ri)) {
                    pkaAcidType[atom][8] = ri;
                    if (isPolRing(ri)) {
                        pkaAcidType[atom][7] = 100;
                    } else {
                        pkaAcidType[atom][7] = 600;
                    }
                    pkaAcidType[atom][0] = 16;
                    return true;
                }

                if (barbType == 2) {
                    pkaAcidType[atom][7] = 200;
                    pkaAcidType[atom][0] = 16;
                    pkaAcidType[atom][8] = ri;
                    return true;

                } else if (barbType == 3) {
                    pkaAcidType[atom][7] = 300;
                    pkaAcidType[atom][0] = 16;
                    pkaAcidType[atom][8] = ri;
                    return true;
                }
                else if(ri ==-1){
                    //acyclic case
                    pkaAcidType[atom][7] = 400;
                    pkaAcidType[atom][0] = 16;
                    return true;
                }

                //normal case
                pkaAcidType[atom][0] = 16;
                return true;

            }
            else if (RCX) {
                rInd = charge.getRings().getSmallestRingIndex(atom);
                if (isDelocAbleRing(rInd)) {
                    pkaAcidType[atom][8] = rInd;

                    if (isCondensed(atom, rInd)) {
                        pkaAcidType[atom][7] = 200;
                        pkaAcidType[atom][0] = 26;
                        return true;
                    } else if (sAra[atom] == 1) {
                        if (ketoS != 0) { //this is thioketo
                            pkaAcidType[atom][7] = 125;
                        } else {
                            pkaAcidType[atom][7] = 120;
                        }
                    } else if (isPolRing(rInd)) {
                        pkaAcidType[atom][7] = 100;
                    } else {
                        pkaAcidType[atom][7] = 600;
                    }
                    pkaAcidType[atom][0] = 26;
                    return true;
                } else { // non-aromatic species
                    if ((pg.getGroupType()[atom] == 11)
                            || (pg.getGroupType()[atom]
                            == 12)) {
                        pkaAcidType[atom][7] = 300;
                    }
                    pkaAcidType[atom][0] = 26;
                    return true;
                }
            } else if (RCN) {
                rInd = charge.getRings().getSmallestRingIndex(atom);
                if (isDelocAbleRing(rInd)) {
                    pkaAcidType[atom][7] = 500;
                    // A semi-aromatic ring (info 100 or 200) refines modifier 500 to 505.
                    int info = charge.isSemiAromaticRing(rInd);
                    if ((info == 100) || (info == 200)) {
                        pkaAcidType[atom][7] = 505;
                    }
                    pkaAcidType[atom][0] = 16;
                    pkaAcidType[atom][8] = rInd;
                }
                pkaAcidType[atom][0] = 16;
                return true;
            }

            typeHydroxamic = isHydroxamic(atom);
            if (typeHydroxamic
                    == 1) {
                pkaAcidType[atom][0] = 18;
                return true;
            }
            if (typeHydroxamic
                    == 2) {
                pkaAcidType[atom][0] = 21;
                return true;
            }

            if (isThion(ketoCarbon)) {
                pkaAcidType[atom][0] = 19;
                return true;
            }

            // RCO guarantees ketoCarbon was set to a real neighbour, so getCarboxy is indexed with
            // a valid atom here.
            if (((pg.getCarboxy()[ketoCarbon] == 600)
                    || (pg.getCarboxy()[ketoCarbon]
                    == 500))
                    && (isAraXCarbamoyl(ketoCarbon))) {
                pkaAcidType[atom][0] = 24;
                return true;
            }

            rInd = charge.getRings().getSmallestRingIndex(atom);
            // Order matters: delocalizable ring first, then any other ring, then the acyclic case,
            // which has rInd -1.
            if (isDelocAbleRing(rInd)) {
                pkaAcidType[atom][7] = 100;
                pkaAcidType[atom][8] = rInd;
            } else if (rInd != -1) {
                int xx = isSemiAraJoined(atom, rInd);
                if (xx != -1) {
                    pkaAcidType[atom][7] = 220;
                    pkaAcidType[atom][8] = xx;
                } else {
                    pkaAcidType[atom][7] = 200;
                }
            } else if (rInd
                    == -1) { // group is NOT part of a ring
                if (isTerminalCONH2(atom)) {
                    pkaAcidType[atom][7] = 320;
                } else {
                    pkaAcidType[atom][7] = 300;
                    int aza = getAza(atom);
                    if (aza != -1) {
                        if (isNHAnyKeto(aza, atom)) {
                            pkaAcidType[atom][7] = 310;
                        }
                    }

                }
            }

            pkaAcidType[atom][0] = 17;
            return true;

        } else {
            int z = isAliPyridone(atom);
            if (z != -1) {//non-aromatic pyridone
                pkaAcidType[atom][0] = 27;
                if (z == 1) {
                    pkaAcidType[atom][7] = 10;
                } else if (z == 2) {
                    pkaAcidType[atom][7] = 20;
                }
                return true;
            }
            if (isInRing[atom]) {
                int rIdx;
                // Semi-aromatic atoms use their recorded semi-aromatic ring, and other ring atoms
                // use their largest ring.
                if (sAra[atom] == 1) {
                    rIdx = sAraRIndx[atom];
                } else {
                    rIdx = charge.getLargestRingIndex(atom);
                }
                int info = charge.isSemiAromaticRing(rIdx);
                if ((info == 100) || (info
                        == 200)) {
                    pkaAcidType[atom][0] = 29;
                    pkaAcidType[atom][8] = rIdx;
                    if (isCHAcidNbType(atom, rIdx, true)) {
                        pkaAcidType[atom][7] = 21;
                    }

                    boolean stronger= isDelocAbleSideExist(rIdx,atom);
                    
                    // An aza neighbour takes precedence over carboxy code 1500. A delocalizable
                    // side (stronger) then lifts 115 to 116, 15 to 16, or 10 to 11.
                    if(getAza(atom)!=-1){
                        pkaAcidType[atom][7] = 10;
                        if(pg.getCarboxy()[getAza(atom)]==500){
                            pkaAcidType[atom][7] = 115;
                            if(stronger){
                                pkaAcidType[atom][7] = 116;
                        }}
                    else if(pg.getCarboxy()[atom]==1500){
                            pkaAcidType[atom][7] = 15;
                            if(stronger){
                                pkaAcidType[atom][7] = 16;
                        }
                    }
                    else if(stronger){
                        pkaAcidType[atom][7] = 11;
                    }
                    
                    }

                    return true;
                }

            }

            int uu = isSemiAraNHR(atom);
            if (uu != -1) {
                aAroma = uu;
                pkaAcidType[atom][0] = 6;
                pkaAcidType[atom][1] = aAroma;
                pkaAcidType[atom][7] = 10;
                return true;
            }
            // Property 6500 is checked before 6000. Both give type 33 but with modifiers 11 and 3.
            if (pg.getGroupProperty()[atom] == 6500) {
                pkaAcidType[atom][0] = 33;
                pkaAcidType[atom][7]=11;
                return true;
            }
            if (pg.getGroupProperty()[atom] == 6000) {
                pkaAcidType[atom][0] = 33;
                pkaAcidType[atom][7]=3; 
                return true;
            }

            // This is the only path that returns false, and it leaves type -2 in column 0.
            pkaAcidType[atom][0] = -2;
            return false;
        }

    }

    private boolean isNHAnyKeto(int nh1, int nh2){
    // getAza reports "none" as -1, so that value is rejected before cHtab is indexed.
    if(nh1==-1)return false;
    for(int i=0;i<cHtab[nh1].length;i++){
        int nb=cHtab[nh1][i];
        if(nb<mol.getAtomCount()){
            if((nb!=nh2)){
                if(isDBonded(nb)){
                    if(mol.getAtom(actAtom).getAtno()!=6){  
                        return true;
                    }
                    }
                }
            }
        }
    return false;
    }

    /**
     * Returns the first neighbour of crossA, other than atom, that is a semi-aromatic ring atom,
     * or -1 if there is none. A hit turns sulfonamide type 15 into 99.
     */
    private int isSemiAraNb(int atom, int crossA) {
    for(int i=0;i<cHtab[crossA].length;i++){
        int nb=cHtab[crossA][i];
        if(nb<mol.getAtomCount()){
            if((nb!=atom)&&isInRing[nb]){
            if(sAra[nb]==1) return nb;
            }
    }
    }return -1;
    }



}
