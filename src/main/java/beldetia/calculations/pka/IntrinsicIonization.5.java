package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.Molecule;

class IntrinsicIonization {

    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    private int acidicCarbon;
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    private PolarGroups pg;
    int[] delocAble;
    boolean[] isInRing;
    int[][] nonAring;
    private int[] hconj;
    private boolean ARACH = false;


    /**
     * Finds sp3 CH carbons bonded to the alpha atom of ketoAtom and writes their CH acid
     * classification into pkaAcidType. Column 0 holds the type code, 5 is set to 4, 7 holds the
     * sub-type and 8 the ring index.
     */
    private void setKetoAcid(final int ketoAtom) {
        int alphaC, ketoRoot, okc, oec, amideCount, ketoCount, esterCount, PhamideCount, bgKeto;
        int[] xy;
        int ac, ra, ri, nba, ria, alphaK, alphaRIndex, ct, nbc, i, j;
        boolean chdcR, delocLikeNb, araRing, ChdelocRing, semiAromatic, nketo, aldehyde, sulphoxide, xoxide, halfPhenacyl, kt, sKeto, seKeto;
        nketo = false;
        alphaRIndex = -1;
        kt = false;
        ac = mol.getAtomCount();
        if (getAtno(ketoAtom) == 7) {
            nketo = true;
            // For a nitrogen keto atom the alpha atom is read from column 2 of pkaBasicType, so
            // that column must already be filled for ketoAtom. For other atoms the first cHtab
            // entry is taken as the alpha atom.
            alphaC = pkaBasicType[ketoAtom][2];
        } else {
            alphaC = cHtab[ketoAtom][0];
            if (isInRing[alphaC]) {
                alphaRIndex = charge.getRings().getSmallestRingIndex(alphaC);
                // kt is only set for a ring alpha atom. It later replaces column 1 with 50 for
                // plain ketones.
                if (isInstableKetoTautomer(alphaRIndex)) {
                    kt = true;
                }
            }
        }

        ketoRoot = alphaC;
        ketoCount = 0;
        amideCount = 0;
        PhamideCount = 0;
        esterCount = 0;
        alphaK = -1;
        aldehyde = false;
        sKeto = false;
        seKeto = false;
        sulphoxide = false;
        xoxide = false;
        halfPhenacyl = false;
        // Atomic numbers 16 and 34 mark sulfur and selenium keto atoms.
        if (getAtno(ketoAtom) == 16) {
            sKeto = true;
        } else if (getAtno(ketoAtom) == 34) {
            seKeto = true;
        }

        // A sulfur alpha atom is a sulphoxide; any other non-carbon alpha atom falls under xoxide.
        if (getAtno(alphaC) == 16) {
            sulphoxide = true;
        } else if (getAtno(alphaC) != 6) {
            xoxide = true;
        }
        // aldehyde is set by a non-atom entry, a hydrogen neighbour, or a -1 charge on alphaC. The
        // charge test does not depend on i, so a charged alphaC takes that branch for every heavy
        // neighbour. It then never reaches isArA, and halfPhenacyl is not set in this loop.
        for (i = 0; i < cHtab[alphaC].length; i++) {
            if (cHtab[alphaC][i] >= ac) {
                aldehyde = true;
            }
            else if (getAtno(cHtab[alphaC][i]) == 1) {
                aldehyde = true;
            }
            else if (mol.getAtom(alphaC).getCharge() == -1) {
                aldehyde = true;
            } else if (isArA(cHtab[alphaC][i])) {
                halfPhenacyl = true;
                alphaK = cHtab[alphaC][i];
            }
        }

        ri = 0;
        okc = 0;
        oec = 0;
        ra = 0;
        ChdelocRing = false;
        araRing = false;
        semiAromatic = false;
        delocLikeNb = false;

        // Classifies the keto atom by its carboxy type: 200 or 500 counts an amide (500 also a Ph
        // amide) and 2 an ester. Anything else counts as a ketone. okc and oec keep this baseline
        // for resetting per candidate.
        if ((pg.getCarboxy()[ketoAtom] == 200) || (pg.getCarboxy()[ketoAtom] == 500)) {
            amideCount = 1;
            if (pg.getCarboxy()[ketoAtom] == 500) {
                PhamideCount = 1;
            }
        } else if (pg.getCarboxy()[ketoAtom] == 2) {
            esterCount = 1;
            oec = 1;
        } else {
            ketoCount = 1;
            okc = 1;
        }

        for (i = 0; i < cHtab[alphaC].length; i++) {
            nbc = cHtab[alphaC][i];
            if (getAtno(nbc) == 6) {
                if (!isArA(nbc)) {
                    if (isRCH(nbc)) {
                        acidicCarbon = nbc;
                        // Restores the keto and ester counts to the keto atom's own contribution,
                        // so a previous candidate carbon adds nothing to them.
                        ketoCount = okc;
                        esterCount = oec;
                        
                        // Column 9 records the heteroatom variant. Later assignments overwrite
                        // earlier ones: an S alpha atom replaces an S keto atom's 1 with 3, and a
                        // non-carbon alpha atom with a nitrogen keto atom ends as 4, not 5.
                        if (!isYlide(acidicCarbon)) {
                            if (sKeto) {
                                pkaAcidType[acidicCarbon][9] = 1;
                            }
                            if (seKeto) {
                                pkaAcidType[acidicCarbon][9] = 2;
                            }
                            if (sulphoxide) {
                                pkaAcidType[acidicCarbon][9] = 3;
                            }
                            if (nketo) {
                                pkaAcidType[acidicCarbon][9] = 5;
                            }
                            if (xoxide) {
                                pkaAcidType[acidicCarbon][9] = 4;
                            }
                            araRing = false;
                            ria = -1;
                            nba = -1;
                            bgKeto = -1;
                            chdcR = false;
                            // Scans the other carbon neighbours of the acidic carbon. A carboxy
                            // type of 1 or 2 adds a second keto or ester and forces code 100.
                            // Types 200 and 500 add an amide only while the code is not yet 100,
                            // so the result depends on neighbour order. If the amide neighbour is
                            // visited first, the amide count stays raised even after a later keto
                            // neighbour overwrites 101 with 100.
                            for (j = 0; j < cHtab[acidicCarbon].length; j++) {
                                nba = cHtab[acidicCarbon][j];
                                if ((getAtno(nba) == 6) && (nba != alphaC)) {
                                    ct = pg.getCarboxy()[nba];
                                    if (isDBBonded(nba)) {
                                        bgKeto = nba;
                                        // Up to two sp3 CH carbons reached across a multiple bond
                                        // from this neighbour get acid type 706, 707 or 705
                                        // (vinyl-like, ester or otherwise) in column 0. The second
                                        // slot is handled only when the first was found.
                                        xy = isGammaKeto(nba, acidicCarbon);
                                        if (xy[0] != -1) {
                                            pkaAcidType[xy[0]][5] = 4;
                                            if (isDBViniliLike(xy[0])) {
                                                pkaAcidType[xy[0]][0] = 706;
                                            } else if (esterCount > 0) {
                                                pkaAcidType[xy[0]][0] = 707;
                                            } else {
                                                pkaAcidType[xy[0]][0] = 705;
                                            }

                                            if (isTheSameRing(alphaRIndex, xy[0])) {
                                                chdcR = isCHAcidDelocAbleRing(alphaRIndex, xy[0]);
                                                if (chdcR) {
                                                    ra = charge.isSemiAromaticRing(alphaRIndex);
                                                    // Only the isSemiAromaticRing results 4, 8, 12, 16
                                                    // and 20 count as semi-aromatic here and below. Each
                                                    // hit also sets ARACH, which setKetoAcid never
                                                    // clears.
                                                    if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                                        pkaAcidType[xy[0]][7] = 16;
                                                        ARACH = true;
                                                    }
                                                }
                                            }

                                            if (xy[1] != -1) {
                                                pkaAcidType[xy[1]][5] = 4;
                                                if (isDBViniliLike(xy[1])) {
                                                    pkaAcidType[xy[1]][0] = 706;
                                                } else if (esterCount > 0) {
                                                    pkaAcidType[xy[1]][0] = 707;
                                                } else {
                                                    pkaAcidType[xy[1]][0] = 705;
                                                }

                                                if (isTheSameRing(alphaRIndex, xy[1])) {
                                                    chdcR = isCHAcidDelocAbleRing(alphaRIndex, xy[1]);
                                                    if (chdcR) {
                                                        ra = charge.isSemiAromaticRing(alphaRIndex);
                                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                                            pkaAcidType[xy[1]][7] = 16;
                                                            ARACH = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (isArA(nba)) {
                                        araRing = true;
                                        ria = nba;
                                    }
                                    if ((ct == 1) || (ct == 2)) {
                                        delocLikeNb = true;
                                        pkaAcidType[acidicCarbon][5] = 4;
                                        pkaAcidType[acidicCarbon][0] = 100;
                                        if (ct == 2) {
                                            esterCount++;
                                        } else {
                                            ketoCount++;
                                        }
                                    } else if ((ct == 200) || (ct == 500)) {
                                        delocLikeNb = true;

                                        if (pkaAcidType[acidicCarbon][0] != 100) {
                                            pkaAcidType[acidicCarbon][5] = 4;
                                            pkaAcidType[acidicCarbon][0] = 101;
                                            amideCount++;
                                            if (ct == 500) {
                                                PhamideCount++;
                                            }
                                        }
                                    } else if (ct == 400) {
                                        delocLikeNb = true;
                                    }
                                }
                            }
                            // Prefers the alpha atom's ring. Otherwise it takes the acidic
                            // carbon's smallest ring, which may be -1 for an acyclic carbon, and
                            // this index is stored in column 8.
                            if (alphaRIndex != -1) {
                                ri = alphaRIndex;
                            } else {
                                ri = charge.getRings().getSmallestRingIndex(acidicCarbon);
                            }

                            pkaAcidType[acidicCarbon][8] = ri;
                            ChdelocRing = isCHAcidDelocAbleRing(ri, acidicCarbon);

                            // The first matching count combination wins. Keto plus amide is tested
                            // before two amides, and ester plus keto before ester plus amide, so
                            // reordering these branches changes the assigned column 7 code.
                            if ((ketoCount >= 1) && (amideCount >= 1)) {
                                pkaAcidType[acidicCarbon][7] = 10;
                                if ((ri != -1) && ChdelocRing) {
                                    ra = charge.isSemiAromaticRing(ri);
                                    if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                        pkaAcidType[acidicCarbon][7] = 16;
                                        ARACH = true;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 15;
                                    }
                                }
                            } else if (amideCount >= 2) {
                                if (ChdelocRing) {
                                    ra = charge.isSemiAromaticRing(ri);
                                    semiAromatic = false;
                                    if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                        semiAromatic = true;
                                        ARACH = true;
                                    }
                                    if (PhamideCount == 1) {
                                        if (semiAromatic) {
                                            pkaAcidType[acidicCarbon][7] = 211;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 21;
                                        }
                                    } else if (PhamideCount == 2) {
                                        if (semiAromatic) {
                                            pkaAcidType[acidicCarbon][7] = 222;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 22;
                                        }
                                    } else if (semiAromatic) {
                                        pkaAcidType[acidicCarbon][7] = 233;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 23;
                                    }
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 20;
                                }
                            } else if ((esterCount >= 1) && (ketoCount >= 1)) {
                                if (ri != -1) {
                                    if (ChdelocRing) {
                                        pkaAcidType[acidicCarbon][7] = 55;
                                    } else {
                                        pkaAcidType[acidicCarbon][7] = 30;
                                    }
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 30;
                                }
                            } else if ((esterCount >= 1) && (amideCount >= 1)) {
                                pkaAcidType[acidicCarbon][7] = 40;
                            } else if (ketoCount >= 2) {
                                ra = charge.isSemiAromaticRing(ri);
                                semiAromatic = false;
                                if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                    semiAromatic = true;
                                    ARACH = true;
                                }
                                if (semiAromatic) {
                                    pkaAcidType[acidicCarbon][7] = 501;
                                } else {
                                    if (ri != -1) {
                                        pkaAcidType[acidicCarbon][7] = 50;
                                    }
                                }
                            } else if (esterCount >= 2) {
                                if (ChdelocRing) {
                                    pkaAcidType[acidicCarbon][7] = 36;
                                } else {
                                    pkaAcidType[acidicCarbon][7] = 35;
                                }
                            } else if (pkaAcidType[acidicCarbon][0] == -2) {
                                if ((esterCount == 1) && (araRing)) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    pkaAcidType[acidicCarbon][0] = 68;
                                } else if (esterCount == 1) {
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    pkaAcidType[acidicCarbon][0] = 69;
                                    if (delocLikeNb) {
                                        pkaAcidType[acidicCarbon][7] = 32;
                                    } else if (cHtab[acidicCarbon].length < 4) {
                                        pkaAcidType[acidicCarbon][7] = 22;
                                    }
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                } else if ((ketoCount == 1) && (araRing)) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[acidicCarbon][0] = 65;
                                        // The first aryl neighbour goes to columns 1 and 10, a
                                        // second one to columns 2 and 11. A column 1 value of -1
                                        // marks the first slot as free.
                                        if (pkaAcidType[acidicCarbon][1] == -1) {
                                            pkaAcidType[acidicCarbon][1] = ria;
                                            pkaAcidType[acidicCarbon][10] = charge.getRings().findSmallestAraRing(ria);
                                        } else {
                                            pkaAcidType[acidicCarbon][2] = ria;
                                            pkaAcidType[acidicCarbon][11] = charge.getRings().findSmallestAraRing(ria);
                                        }
                                        pkaAcidType[acidicCarbon][3] = alphaC;
                                        if (halfPhenacyl) {
                                            pkaAcidType[acidicCarbon][4] = charge.getRings().findSmallestAraRing(alphaK);
                                            pkaAcidType[acidicCarbon][7] = 90;
                                        } else {
                                            if (!ChdelocRing) {
                                                pkaAcidType[acidicCarbon][7] = 80;
                                            }
                                        }
                                    }
                                } else if ((ketoCount == 1) && (halfPhenacyl)) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[acidicCarbon][0] = 650;
                                    }
                                } else if ((ketoCount == 1) && (!isDBBonded(acidicCarbon))) {
                                    if (ChdelocRing) {
                                        ra = charge.isSemiAromaticRing(ri);
                                        if ((ra == 4) || (ra == 8) || (ra == 12) || (ra == 16) || (ra == 20)) {
                                            pkaAcidType[acidicCarbon][7] = 16;
                                            ARACH = true;
                                        } else {
                                            pkaAcidType[acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[acidicCarbon][0] = 70;
                                        pkaAcidType[acidicCarbon][3] = ketoRoot;
                                        if (bgKeto != -1) {
                                            pkaAcidType[acidicCarbon][1] = 10;
                                        }
                                    } else {
                                        pkaAcidType[acidicCarbon][0] = 67;
                                        if (bgKeto != -1) {
                                            pkaAcidType[acidicCarbon][1] = 10;
                                        }
                                        // kt overrides the value 10 set just above, so an unstable
                                        // keto tautomer ring wins over a multiply bonded
                                        // neighbour.
                                        if (kt) {
                                            pkaAcidType[acidicCarbon][1] = 50;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // An aromatic carbon next to alphaC is never treated as an acidic carbon. It
                    // only marks halfPhenacyl, which affects later candidates in this loop.
                    halfPhenacyl = true;
                }
            }
        }

    }

    // Collects up to two sp3 CH carbons next to nba when nba is multiply bonded to the ring atom acCarb.
    private int[] isGammaKeto(final int nba, final int acCarb) {
        int r;
        int ac;
        int[] zz = {-1, -1};
        
        // Returns {-1, -1} when acCarb is acyclic or the bond to nba is single.
        if (!isInRing[acCarb]) {
            return zz;
        }
        ac = mol.getAtomCount();
        if (getBondType(nba, acCarb) > 1) {
            r = 0;
            for (int i = 0; i < cHtab[nba].length; i++) {
                int nb = cHtab[nba][i];
                // Entries at or above the atom count are not atom indices and are skipped before
                // any atom lookup.
                if (nb < ac) {
                    if (nb != acCarb) {
                        if ((cHtab[nb].length == 4) && (getAtno(nb) == 6)) {
                            if (isRCH(nb)) {
                                zz[r] = nb;
                                // Stops after the second hit so the index stays within the
                                // two-element array.
                                if (++r > 1) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return zz;
    }
    /**
     * True when at least three real-atom neighbours are ring atoms, for example a bridgehead with
     * three ring neighbours. The rings need not be the same.
     */
    private boolean isCrossRingBond(final int ai) {
        int c, nb, ac;
        c = 0;
        ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < ac) {
                if (isInRing[nb]) {
                    c++;
                }
            }
        }
        
        if (c >= 3) {
            return true;
        }
        return false;
    }

    private boolean isDBBonded(final int nba) {
        int nb, ac;
        ac = mol.getAtomCount();
        // Returns false for -1 or a non-atom index. Otherwise it is true as soon as one bond to a
        // real atom has order above 1.
        if ((nba != -1) && (nba < ac)) {
            for (int i = 0; i < cHtab[nba].length; i++) {
                nb = cHtab[nba][i];
                if (nb < ac) {
                    if (getBondType(nb, nba) > 1) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * True only when every atom listed in nonAring for this ring counts as delocalizable and is
     * not marked in hconj. An empty list gives 0 == 0 and so returns true.
     */
    private boolean isAllAtomDelocAble(final int rIndex) {
        int i, r;
        if (rIndex == -1)
        {
            return false;
        }
        
        r = 0;

        for (i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        if (r == nonAring[rIndex].length) {
            return true;
        }
        return false;
    }

    protected boolean isCHAcidDelocAbleRing(final int rIndex, final int acidC) {
        int i, r;
        if (rIndex == -1) {
            return false;
        }
        // If the acid carbon itself counts as delocalizable and is not marked in hconj, the ring
        // is rejected at once.
        if (hconj[acidC] != 1) {
            if (delocAble[acidC] == 1) {
                return false;
            }
        }

        r = 0;

        for (i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        // True only when every ring member but one qualifies. For example, a six-membered ring
        // with five qualifying atoms returns true, while six or four return false. The code does
        // not check which member is the one left out.
        if (r == (nonAring[rIndex].length - 1))
        {
            return true;
        }
        return false;
    }

    /**
     * Uses the smallest ring of hetero. A ring index of -1 makes the callee return false.
     */
    private boolean isHeteroCHAcidDelocAbleRing(final int hetero, final int acidC) {
        int ri;
        boolean ChdelocRing;
        ri = charge.getRings().getSmallestRingIndex(hetero);

        ChdelocRing = isCHAcidDelocAbleRing(ri, acidC);
        if (ChdelocRing) {
            return true;
        }

        return false;
    }
}
