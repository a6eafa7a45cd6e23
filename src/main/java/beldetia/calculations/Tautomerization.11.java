package beldetia.calculations;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Internal class to make modified molecule graph for tautomerization
 */
public final class Tautomerization {

    /**
     * Path tests follow di[x][2] from atom to atom. For example, with di[5][2]=3 and di[3][2]=8, a
     * call with Acc=5 visits 5, 3 and 8 before comparing di[8][2] with araC. Bond types from
     * getType are 1 single, 2 double, 3 triple and 4 aromatic. protonC 6 is carbon and 7 nitrogen.
     */
    Molecule oMol, fMol;
    private RingAnalyzer rings;
    int[][] cHtab;
    int[][] di;
    int[] protonC;
    boolean[] forcedA;
    int actAtomIndx;
    /**
     * Callers read these act* fields right after the helper call they follow.
     * isForcedKetoAraNbExist and isForcedKetoAliNbExist fill actAcc this way, so a further helper
     * call in between may replace the value that gets read.
     */
    int actDon, actAcc, actForcedA, actCommonNb, actAraAcc;
    int[] vv;

    // 5.3.2 o
    private boolean isTauPathAllowed83(int Acc, int araC) {
        if (!forcedA[Acc]) {
            return false;
        }
        int any = di[Acc][2];
        int X = di[any][2];
        if (X == -1) {
            return false;
        }
        int ara = di[X][2];
        if (!isArA(ara)) {
            return false;
        }
        //         E=?       b2 db
        //       /  /       /
        //D=0--R1=b1--X=R2
        //  |
        //xh
        int t = getBond(fMol, any, Acc, false).getType();
        boolean inv = false;
        // With a single bond, any must be a donor next to an acceptor. inv then makes the 82.2
        // step take yy from getAcceptorNb instead of getDonorNb.
        if (t == 1) {
            // beta-donor(R2) is on alphaC(ara)...
            if (isBetaDonorOnAlphaAliExist(Acc, X) && isForcedAccNbExist(X, ara, any)
                    && getBond(fMol, ara, X, false).getType() == 1) {
                return true;
            }
            if (!isDonor(any)) {
                return false;
            }
            int y = getAcceptorNb(Acc, any, -1);
            if (!isAcceptor(y)) {
                return false;
            }
            inv = true;
        } else if (t != 2 && t != 3) {
            return false;
        }

        // The path is walked again from any, not from X: ara1, then ara2, and then di[ara2][2]
        // must equal araC.
        int ara1 = di[any][2];
        if (!isArA(ara1)) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (di[ara2][2] != araC) {
            return false;
        }
        int a = getNb(ara1, any, ara2);
        if (isArA(a)) {

            // forced aca5
            if (isForcedAccNbExist(a, ara1)) {
                MolBond b = getBond(fMol, actForcedA, a, false);
                if (b != null && b.getType() == 1) {
                    // Alternation is read from oMol, not fMol, and must be single-double or
                    // double-single. A keto atom at either end rejects.
                    t = getBond(oMol, a, ara1, false).getType();
                    int tt = getBond(oMol, ara1, ara2, false).getType();
                    if (((t == 1 && tt == 2) || (t == 2 && tt == 1))
                            && (!isAraKeto(a) && !isAraKeto(ara2))) {
                        return true;
                    }
                }
            }
            // forced donor 8.3.1
            if (isDonorNbExist(a) && forcedA[ara1]) {
                MolBond b = getBond(fMol, actDon, a, false);
                if (b != null && b.getType() == 1) {
                    t = getBond(oMol, a, ara1, false).getType();
                    int tt = getBond(oMol, ara1, ara2, false).getType();
                    if (((t == 1 && tt == 2) || (t == 2 && tt == 1))
                            && (!isAraKeto(a) && !isAraKeto(ara2))) {
                        return true;
                    }
                }
            }
        }
        // <<< 83

        // >>> dd 82.1
        if (isDonDonExist(Acc, any) && !rings.isInRing()[Acc]) {
            return true;
        }

        // 82.2
        int y = getDonorNb(any, ara1);
        if (y != -1) {
            int yy;
            if (!inv) {
                yy = getDonorNb(Acc, any);
            } else {
                yy = getAcceptorNb(Acc, any, -1);
            }
            if (forcedA[Acc]) {
                if (isHeteroDonorNbExist(y)) {
                    return true;
                }
                // dd4a
                if (isDonorNbExist(y) && isForcedAccNbExist(ara1, any)
                        && protonC[actForcedA] != 6) {
                    return true;
                }
            }

            // dd4
            if (isAccNbExist(y, any)) {
                // A carbon acceptor needs a common acceptor neighbour with yy, and yy must not be
                // carbon. A hetero acceptor needs only a single bond to y.
                if (protonC[actAcc] == 6) {
                    if (isCommonNbExist(yy, actAcc) && isAcceptor(actCommonNb)) {
                        if (protonC[yy] == 6) {
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else {
                    if (getBond(fMol, y, actAcc, false).getType() != 1) {
                        return false;
                    }
                    return true;
                }
            } else {
                return false;
            }
        } else {
            // 82.3
            y = getAcceptorNb(any, Acc, ara1);
            if (y != -1) {
                // Only a non-carbon atom double-bonded to y can lead on to the donor-donor test.
                int yy = getDbondedNb(y);
                if (yy != -1 && protonC[yy] != 6) {
                    if (isDonDonExist(yy, y)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the first neighbour in cHtab order that has a double bond to ai in fMol, or -1 if
     * there is none. Entries at or above oMol's atom count are skipped.
     */
    private int getDbondedNb(int ai) {
        int L = cHtab[ai].length;
        int ac = oMol.getAtomCount();
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac && getBond(fMol, ai, nb, false).getType() == 2) {
                return nb;
            }
        }
        return -1;
    }

    // 5.3.2 
    private boolean isTauPathAllowed84(int Acc, int araC) {
        if (!forcedA[Acc]) {
            return false;
        }
        int any = di[Acc][2];
        int R1 = di[any][2];
        if (!isDonor(R1)) {
            return false;
        }
        if (isArA(R1)) {
            return false;
        }
        int ara2 = di[R1][2];
        if (!isArA(ara2)) {
            return false;
        }
        if (di[ara2][2] != araC) {
            return false;
        }
        int t = getBond(fMol, Acc, any, false).getType();
        if (t != 2 && t != 3) {
            return false;
        }
        return true;
    }

    // 5.3.2 
    private boolean isTauPathAllowed86(int aliAcc, int araC) {
        int R1 = di[aliAcc][2];
        if (!isArA(R1)) {
            return false;
        }
        if (getBond(fMol, R1, aliAcc, false).getType() != 1) {
            return false;
        }
        int ara1 = di[R1][2];
        if (getBond(fMol, R1, ara1, false).getType() != 4) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (getBond(fMol, ara1, ara2, false).getType() != 4) {
            return false;
        }
        if (di[ara2][2] != araC) {
            return false;
        }
        if (getBond(fMol, ara2, araC, false).getType() != 4) {
            return false;
        }
        return true;
    }

    // 5.3.2 
    private boolean isTauPathAllowed85(int aliAcc, int araC) {
        int R1 = di[aliAcc][2];
        if (isArA(R1)) {
            return false;
        }
        if (!isAcceptor(R1)) {
            return false;
        }
        int R2 = di[R1][2];
        if (getBond(fMol, R1, R2, false).getType() != 2) {
            return false;
        }
        int ara = getAra(R2);
        if (ara == -1) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        return true;
    }

    // 5.3.2
    private boolean isTauPathAllowed_85(int aliAcc, int araC) {
        int R1 = di[aliAcc][2];
        if (isArA(R1)) {
            return false;
        }
        if (!isDonor(R1)) {
            return false;
        }
        int R2 = di[R1][2];
        if (getBond(fMol, R1, R2, false).getType() != 1) {
            return false;
        }
        if (isArA(R2)) {
            return false;
        }
        if (!isDBonded(R2)) {
            return false;
        }
        int ara = getAra(R2);
        if (ara == -1) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        return true;
    }

    // 5.3.5
    private boolean isTauPathAllowed90(int donNb, int araC) {
        if (di[donNb][2] != araC) {
            return false;
        }
        if (protonC[donNb] != 6) {
            return true;
        } else {
            if (isBetaHeteroAccExist(donNb)) {
                return true;
            }
        }
        return false;
    }

    // 5.3.5
    private boolean isTauPathAllowed91(int DON, int araC) {
        //         b2  
        //       // \
        //Xi=R2---R1--E=?
        int any = di[DON][2];
        int ara1 = di[any][2];
        if (!isArA(ara1)) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (di[ara2][2] != araC) {
            return false;
        }
        int y = getBetaDon(ara1);
        // Any other beta donor on ara1 allows the path at once. If there is none, or it is DON
        // itself, the R1/b2 pattern with an isArA forced acceptor is required.
        if (y == -1 || y == DON) {

            int R = -1, d = -1, a = -1;
            if (isDBondedExactly(any)) {
                R = actAtomIndx; // R1
                if (isDonorNbExist(R, -1)) {
                    d = actDon;  // beta Xi:=o -> b2
                    if (isForcedAccNbExist(ara1, any)) {
                        // forced acc is not on X!
                        if (isArA(actForcedA)) {
                            a = actForcedA;
                            return (true);
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    // 5.3.5
    private boolean isTauPathAllowed92(int DON, int araC) {
        // R comes from actAtomIndx as left by the caller; nothing in this method sets it before
        // the read.
        int any = di[DON][2];
        int R = actAtomIndx;
        if (!forcedA[R]) {
            return false;
        }
        int ara1 = di[any][2];
        if (!isArA(ara1)) {
            return false;
        }
        int ara2 = di[ara1][2];
        if (!isArA(ara2)) {
            return false;
        }
        if (getBond(fMol, ara1, ara2, false).getType() != 4) {
            return false;
        }
        if (getBond(fMol, ara2, araC, false).getType() != 4) {
            return false;
        }
        if (getBond(fMol, any, ara1, false).getType() != 1) {
            return false;
        }
        if (di[ara2][2] != araC) {
            return false;
        }
        // A non-carbon donor next to R accepts before the donor-donor and acceptor checks run.
        if (forcedA[R] && isDonorNbExist(R) && protonC[actDon] != 6) {
            return true;
        }
        if (!isDonDonExist(R, any)) {
            return false;
        }
        if (isAccNbExist(R, any)) {
            if (protonC[actAcc] == 6) {
                return false;
            }
            if (getBond(fMol, actAcc, R, false).getType() != 1) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    // 5.3.5
    private boolean isTauPathAllowed95(int aliAcc, int araC) {
        //
        //Xi=aliAcc---aliAcc_nb-na.eq.araC 

        int aliAcc_nb = di[aliAcc][2];
        if (di[aliAcc_nb][2] != araC) {
            return false;
        }
        if (isArA(aliAcc) || isArA(aliAcc_nb)) {
            return false;
        }
        // Acceptor is tested before donor, so an atom that is both only gets the acceptor rules.
        if (isAcceptor(aliAcc_nb)) {// os acc Xi=aliAcc_nb-na.eq.araC 
            if (forcedA[aliAcc_nb]) {
                if (protonC[aliAcc_nb] != 6) {
                    return true;
                }
            } else {
                // An unforced acceptor needs a beta donor, and then either that donor or aliAcc_nb
                // itself must be non-carbon.
                int y = getBetaAliDon(aliAcc_nb);
                if (y != -1) {
                    if (protonC[y] != 6) {
                        return true;
                    }
                    if (protonC[aliAcc_nb] != 6) {
                        return true;
                    }
                }
            }
        } else if (isDonor(aliAcc_nb)) {
            if (protonC[aliAcc_nb] != 6) {
                return true;
            }
        }
        return false;
    }

    // 4.4
    private boolean isTauPathAllowed96(int aliAcc, int araC) {
        //           b2
        //          //
        //Xi=aliAcc--ara1---ara2eq.araC 
        //
        //   Tautomer-Class:   4.4
        //Legal transformations:   4.2.1 (if possible ...   4.2.2 (if possible)),  5.3.4, 5.3.5
        //Acceptor-Pattern:   O=-ar < N=+ar    N=-ar < N+
        //Donor-Pattern:   N=-ar < N+ketoar
        //    eq.o?(always - because of escape rules <<<--) 
        //+
        //Xi=O+-.... 
        //Xi=O*---+O 
        //and positive ar-N as opposite from negative atom
        int ara = di[aliAcc][2];
        if (!isArA(ara)) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        // Only neutral carbon or nitrogen with charge +1 at ara passes; any other element or
        // charge fails.
        int chg = getCharge(ara);
        if (protonC[ara] == 6) {
            if (chg == 0) {
                return true;
            }
        } else if (protonC[ara] == 7) {
            if (chg == 1) {
                return true;
            }
        }
        return false;
    }

    // 5.3.4 r0
    private boolean isTauPathAllowed97(int aliAcc, int araC) {
        //Xi=aliAcc--ara
        int ara = di[aliAcc][2];
        if (!isArA(ara)) {
            return false;
        }
        if (di[ara][2] != araC) {
            return false;
        }
        if (getBond(fMol, ara, aliAcc, false).getType() != 4) {
            return false;
        }
        return true;
    }

    // keto r1
    private boolean isTauPathAllowed98(int don, int donNb, int araC) {
        boolean jumper = false;
        //XH/\       r1
        //| X=b1  xh.eq.ara2-ar -> ara1:=araC
        //ara2--/
        if (!isDonorNbExist(donNb, don)) {
            if (!isJumperNbExist(donNb, don)) {
                return false;
            }
            jumper = true;
        }
        int don2 = di[donNb][2];
        if (!isDonor(don2)) {
            return false;
        }
        int ara1 = di[don2][2];
        if (!isArA(ara1)) {
            return false;
        }
        if (getBond(fMol, ara1, don2, false).getType() != 1) {
            return false;
        }
        int t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        if (jumper) { // >>> 46
            // An atom next to ara1 that is not isArA and is double-bonded to it also needs
            // isBetaAliDonOnAlphaAraExist(araC, ara1).
            t = getNb(ara1, araC, don2);
            if (!isArA(t)) {
                if (getBond(fMol, ara1, t, false).getType() == 2) {
                    if (!isBetaAliDonOnAlphaAraExist(araC, ara1)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // keto r2 / r4
    private boolean isTauPathAllowed99(int don, int donNb, int araC) {
        //      ara2-ar -> ara1:=araC
        //xh.eq.OH:R1=b1
        int ara2 = di[donNb][2];
        if (ara2 == -1) {
            return false;
        }
        int ara1 = di[ara2][2];
        if (ara1 == -1) {
            return false;
        }
        int t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        int ara = getAraNb(ara2, donNb, ara1);
        if (ara == -1) {
            return false;
        }
        if (!isDonorNbExist(ara, don)) {
            return false;
        }
        // r4 check
        t = getNb(ara1, araC, ara2);
        if (t != -1 && !isArA(t)) {
            if (getBond(fMol, ara1, t, false).getType() == 2) {
                if (!isBetaAliDonOnAlphaAraExist(araC, ara1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same path as the two-argument overload, but accNb is given and no jumper carbon is allowed
     * at ara2. Any ara with a donor neighbour accepts.
     */
    private boolean isTauPathAllowed_99(int acc, int accNb, int araC) {
        // ---------
        // R4.eq.acc     >>> X=R3:=acc1
        //  H            >>>R7=R6-R5:=acc3
        // xh.eq.acc2-ar -> ar.eq.araC
        // check for acc3
        int t = getBond(fMol, acc, accNb, false).getType();
        if (t != 2) {
            return false;
        }
        int ara2 = di[accNb][2];
        if (ara2 == -1) {
            return false;
        }
        t = getBond(fMol, ara2, accNb, false).getType();
        if (t != 1) {
            return false;
        }
        int ara1 = di[ara2][2];
        if (ara1 == -1) {
            return false;
        }
        t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        int ara = getAraNb(ara2, ara1);
        if (ara == -1) {
            return false;
        }
        if (!isDonorNbExist(ara)) {
            return false;
        }
        return true;
    }

    // keto r5 / r6
    private boolean isTauPathAllowed_99(int acc, int araC) {
        // R4.eq.acc     >>> X=R3:=acc1
        //  H            >>>R7=R6-R5:=acc3
        // xh.eq.acc2-ar -> ar.eq.araC

        int accNb = di[acc][2]; // R3
        int t = getBond(fMol, acc, accNb, false).getType();
        if (t != 2) {
            return false;
        }
        int ara2 = di[accNb][2];
        if (ara2 == -1) {
            return false;
        }
        t = getBond(fMol, ara2, accNb, false).getType();
        // j2 marks a jumper carbon at ara2 in place of a single bond; only r-1 and r4 use it.
        boolean j2 = false;
        if (t != 1) {
            if (!isJumperCarbon(ara2)) {
                return false;
            }
            j2 = true;
        }
        int ara1 = di[ara2][2];
        if (ara1 == -1) {
            return false;
        }
        t = getBond(fMol, ara1, araC, false).getType();
        if (t != 4) {
            return false;
        }
        int ara = getAraNb(ara2, ara1);
        if (ara == -1) {
            return false;
        }
        if (!isDonorNbExist(ara)) {
        }


        // r1
        if (isRingKetoType1(acc, accNb, ara, ara2)) {
            return true;
        }
        // r2
        if (isRingKetoType2(acc, accNb, ara, ara2)) {
            return true;
        }
        // r3
        if (isRingKetoType3(acc, accNb, ara, ara2)) {
            return true;
        }

        // r-1
        if (isRingKetoType_1(ara1, araC, j2)) {
            return true;
        }

        // r4
        if (isRingKetoType4(ara1, araC, j2, ara2)) {
            return true;
        }

        return false;
    }

    // r-1 and r1...r5: ring keto
    private boolean isRingKetoType_1(int ara1, int araC, boolean j2) {
        // Reads oMol: the ara1-araC bond must be double there, and it counts only with a jumper at
        // ara2.
        if (getBond(oMol, ara1, araC, false).getType() == 2) {
            if (j2) {
                return true;
            }
        }
        return false;
    }

    // r4
    private boolean isRingKetoType4(int ara1, int araC, boolean j2, int ara2) {
        int t;
        if (j2) {
            // Only with a jumper: the neighbour of ara1 other than ara2 and araC must be isArA and
            // forcedA.
            t = getNb(ara1, ara2, araC);
            if (isArA(t) && forcedA[t]) {
                return true;
            }
        }
        return false;
    }

    // r5
    private boolean isRingKetoType5(int xh, int ara1, int araC, int ara2, int ara3) {
        // forced path (prev.path)+3jumps to 
        boolean j2 = isJumperCarbon(ara3);
        boolean c1 = false, c2 = false, c3 = false, c4 = false;
        // When ara3 is no jumper carbon, the method returns true without any check.
        if (j2) {
            int t = getNb(ara2, ara1, ara3);
            if (t == -1) {
                return false;
            }
            if (isArA(t) && !forcedA[t]) {
                return false;
            }
            if (!forcedA[ara1]) {
                return false;
            }
            if (!forcedA[ara2]) {
                return false;
            }
            t = getNb(ara3, ara2, xh);
            if (t == -1) {
                return false;
            }
            if (!forcedA[t]) {
                return false;
            }
        }
        return true;
    }

    // r1
    private boolean isRingKetoType1(int acc, int accNb, int ara, int ara2) {
        int t = -1;
        // The double-bond partner X must differ from ara, and zz must be forcedA and single-bonded
        // to actAcc. A missing bond leaves t at -1, which fails.
        if (isForcedAliAccNbExist(ara, ara2)) {
            if (isDBondedExactly(actForcedA)) {
                int X = actAtomIndx;
                if (X != -1 && X != ara) {
                    int zz = getNb(accNb, ara2, acc);
                    if (zz != -1) {
                        if (!forcedA[zz]) {
                            return false;
                        }
                        MolBond b = getBond(fMol, zz, actAcc, false);
                        if (b != null) {
                            t = b.getType();
                        }
                        if (t == 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // r2
    private boolean isRingKetoType2(int acc, int accNb, int ara, int ara2) {
        int t = -1;
        // actAcc is set by isForcedKetoAraNbExist; vv must be isArA and joined to it by a type 4
        // bond.
        if (isForcedKetoAraNbExist(ara)) {
            int vv = getNb(accNb, ara2, acc);
            if (isArA(vv)) {
                int X = actAcc;
                MolBond b = getBond(fMol, vv, X, false);
                if (b != null) {
                    t = b.getType();
                }
                if (t == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    // r3
    private boolean isRingKetoType3(int acc, int accNb, int ara, int ara2) {
        int t = -1;
        // A vv that is not isArA must be double-bonded to actAcc, and the donor test is tried in
        // both directions.
        if (isForcedKetoAliNbExist(ara)) {
            int vv = getNb(accNb, ara2, acc);
            if (vv != -1) {
                if (!isArA(vv)) {
                    int X = actAcc;
                    MolBond b = getBond(fMol, vv, X, false);
                    if (b != null) {
                        t = b.getType();
                    }
                    if (t == 2) {
                        if (isDonDonOrDonForcedAExist(vv, X)) {
                            return true;
                        }
                        if (isDonDonOrDonForcedAExist(X, vv)) {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    // forced r2
    private boolean isForcedKetoAraNbExist(int ara) {
        // Only the atom from getAliNb(ara, -1) is tried, and actAcc is written only on success.
        int t = getAliNb(ara, -1);
        int xx;
        if (t != -1 && isDBondedExactly(t) && forcedA[actAtomIndx]) {
            xx = getNb(t, actAtomIndx, ara);
            if (isArA(xx)) {
                actAcc = xx;
                return true;
            }
        }
        return false;
    }

    // forced r3
    private boolean isForcedKetoAliNbExist(int ara) {
        // Like the r2 helper, but xx must exist and must not be isArA.
        int t = getAliNb(ara, -1);
        int xx = -1;
        if (t != -1 && isDBondedExactly(t) && forcedA[actAtomIndx]) {
            xx = getNb(t, actAtomIndx, ara);
            if (xx != -1 && !isArA(xx)) {
                actAcc = xx;
                return true;
            }
        }
        return false;
    }

    // 5.3.5
    private boolean isTauPathAllowed100(int aliDon, int DON, int araC) {
        // H
        //|
        //b1=(>N<)
        //..    \
        //.      Xi=b2
        //.........Xi2...=ara2...ara1=araC

        int donNb = di[aliDon][2];
        if (isArA(donNb)) {
            return false;
        }
        if (di[donNb][2] != araC) {
            return false;
        }
        if (protonC[donNb] != 6) {
            if (forcedA[donNb]) {
                return true;
            }
        }
        if (isAlphaHeteroAccExist(araC)) {
            if (forcedA[actAraAcc]) {
                return true;
            }
        }
        // The -1 check keeps protonC from being indexed with -1, which would throw.
        if (DON != -1) { // normally it should be tested!
            if (protonC[DON] != 6) {
                return true;
            }
        }
        int y = getBetaDon(araC);
        if (y != -1) {
            return true;
        }
        return false;
    }

    // r4    
    private boolean isTauPathAllowed_44(int aliC, int don) {
        //
        //                           R=aliC
        //             R1H -   - - -/
        //                          / db
        //H-+N-----+C---C---C---P=?
        //    ...   R2  R3  R4
        //      .
        //  .........R5 -ar - R6 - ar.eq.araC 
        //check D: -R
        //check E: donor-ar

        if (isArA(don)) {
            return false;
        }
        //Xi=O--R
        if (isArA(aliC)) {
            return false;
        }

        // All three steps from don must be isArA, and ara1 must be forcedA or a donor.
        int ara3 = di[don][2]; // R4
        int ara2 = di[ara3][2]; // R3
        int ara1 = di[ara2][2];
        if (!isArA(ara1)) {
            return false;
        }

        if (!isArA(ara2)) {
            return false; // F= exclude ^
        }

        if (!isArA(ara3)) {
            return false; // F= exclude ^
        }
        if (!forcedA[ara1] && !isDonor(ara1)) {
            return false;
        }

        if (ara1 == -1) {
            return false;
        }

        //Xi=O-R
        if (getBond(fMol, ara1, aliC, false).getType() != 1) {
            return false;
        }

        if (!isDBondedExactly(aliC)) {
            return false;
        }
        int R = actAtomIndx; // R1
        if (!forcedA[R]) {
            return false;
        }

        return true;
    }

}
