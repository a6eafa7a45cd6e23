package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Tautomerization {

    Molecule mol;
    private PolarGroups polarGroups;

    int[] Acceptors;
    int[] Donors;
    int[] DonAcc;
    int dCount, aCount;
    protected int[][] tAtoms;
    protected int[][] tPath;
    int atomCount;
    int tautomerCount;
    int[][] tECount;
    int[] nbCount;
    int[] protonC;
    int[][][] tCtab;
    int[][][] tBtab;

    boolean baseTautomer;
    boolean falseTautomer;
    boolean commonParentAtom;
    boolean radicalExist;

    int ActDonorType;
    int ActAcceptorType;
    boolean getResStructures = false;
    int fixBondType;
    int mainPath;
    int parentT1;
    int parentT2;
    int tautomerType;

    int[] indxShift;

    int expHCount;
    boolean protectKekuleForm = false;

    /**
     * Builds the combined tautomer in slot tautomerCount from parents t1i and t2i. When the
     * parents share an atom, their fixed bonds are merged and the remaining bonds are re-derived.
     * Otherwise the parents' bond types are copied unchanged. The result is accepted only if
     * isTautomerRight passes.
     */
    private boolean isAllowedDelocalization(int t1i, int t2i) {
        // Allocates only the outer arrays. An atom row stays null unless one of the parents lists
        // that atom.
        tCtab[tautomerCount] = new int[atomCount][];
        tBtab[tautomerCount] = new int[atomCount][];
        setCombinedTCtab(t1i, t2i);
        if (commonParentAtom) {
            setEmptyTBtab(tautomerCount);
            setFixTBonds(t1i, t2i);
            if (falseTautomer) {
                return false;
            }
            setFixAbleDonors(tautomerCount, 0);
            setNotFixBonds(tautomerCount);
            setTRestBonds(tautomerCount);
        } else {
            addTBTabs(tautomerCount);
        }
        if (isTautomerRight(tautomerCount)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used only when the parents share no atom, so each atom row comes from exactly one parent,
     * with t1 checked first. Each bond is written in both directions so the two rows agree.
     */
    private void addTBTabs(int t) {
        int t1i = parentT1;
        int t2i = parentT2;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tBtab[t][i] = new int[tCtab[t1i][i].length];
            } else if (tCtab[t2i][i] != null) {
                tBtab[t][i] = new int[tCtab[t2i][i].length];
            }
        }
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t1i][i][j];
                    int a2 = getTCtabAtomIndex(i, j, t);
                    int ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t1i][i][j];
                }
            } else if (tCtab[t2i][i] != null) {
                for (int j = 0; j < tCtab[t2i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t2i][i][j];
                    int a2 = getTCtabAtomIndex(i, j, t);
                    int ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t2i][i][j];
                }
            }
        }
    }

    /**
     * Any slot left at -100 or -1 makes bt <= 0 and rejects the tautomer. The per-atom electron
     * sum must match the parent unless the atom is a donor or acceptor of the relevant paths. The
     * hydrogen changes must also cancel out.
     */
    private boolean isTautomerRight(int ti) {
        int ChildECount = 0;
        int ParentECount = 0;
        int hBalance = 0;
        int parentInc = 0;
        tECount[ti] = new int[atomCount];
        int ad = 0;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                boolean find = false;
                ad = 0;
                int childInc = 0;
                for (int j = 0; j < tBtab[ti][i].length; j++) {
                    int bt = tBtab[ti][i][j];
                    int aj = tCtab[ti][i][j];
                    if (bt <= 0) {
                        return false;
                    }
                    // An aromatic bond is allowed only between two aromatic atoms.
                    if (bt == 4) {
                        if (!isArA(i) || !isArA(aj)) {
                            return false;
                        }
                        find = true;
                    } else if (bt == 3) {
                        if (isTenValencedNitrogen(i, aj)) {
                            return false;
                        }
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    } else if (bt == 9) {
                        ad++;
                        childInc++;
                    } else {
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    }
                }
                parentInc = getParentECount(i);
                ParentECount += parentInc;
                // Because ad and childInc grow together, this resets childInc to parentInc. So an
                // atom with an aromatic bond never counts as changed.
                if (find) {
                    childInc += parentInc - ad;
                }
                ChildECount += childInc;
                tECount[ti][i] = childInc;
                if (childInc != parentInc) {
                    if (!isADTauAtom(ti, i)) {
                        return false;
                    }
                    // Tautomers of type 2 may not change the electron count of any atom.
                    if (tautomerType == 2) {
                        return false;
                    }
                    hBalance += getHCountChange(i, ti, childInc, parentInc);
                    if (falseTautomer) {
                        return false;
                    }
                }
            }
        }
        // A negative correction raises the child total. For example, 8 - (-2) = 10 is then
        // compared with the parent total.
        if (tautomerType == 1 || tautomerType == 3) {
            ChildECount -= getBondCorr();
        }
        if (ChildECount == ParentECount && hBalance == 0) {
            return true;
        } else {
            return false;
        }
    }

    // a triple bond is not allowed on a nitrogen that already has more than four electrons or three neighbours
    private boolean isTenValencedNitrogen(int i, int aj) {
        // Only i is examined when it is a nitrogen, and aj is examined only otherwise.
        if (protonC[i] == 7) {
            int y = getParentECount(i);
            if (y > 4) {
                return true;
            }
            if (nbCount[i] == 3) {
                return true;
            }
        } else if (protonC[aj] == 7) {
            int y = getParentECount(aj);
            if (y > 4) {
                return true;
            }
            if (nbCount[aj] == 3) {
                return true;
            }
        }
        return false;
    }

    private int getBondCorr() {
        if (ActDonorType == 2 && ActAcceptorType == 5) {
            return -2;
        }
        if (ActDonorType == 2 && ActAcceptorType == 3) {
            return -2;
        }
        if (ActDonorType == 3 && ActAcceptorType == 4) {
            return 2;
        }
        if (ActDonorType == 6 && ActAcceptorType == 6) {
            return -2;
        }
        if (ActDonorType == 7 && ActAcceptorType == 7) {
            return 2;
        }
        return 0;
    }

    /**
     * The donor is the last atom of the path and the acceptor is the first. When the donor sends a
     * hydrogen, the donor scores -1 and the acceptor +1, so both changing gives a balance of 0. A
     * change on any other atom is rejected through falseTautomer.
     */
    private int getHCountChange(int a, int ti, int cInc, int pInc) {
        falseTautomer = false;
        int L = tPath[ti].length;
        int don = tPath[ti][L - 1];
        int acc = tPath[ti][0];
        if (isHSender(don)) {
            if (a == don) {
                return -1;
            } else if (a == acc) {
                return 1;
            }
            falseTautomer = true;
            return 0;
        }
        int chiledChg = getChildCharge(a, ti);
        int parentChg = getParentCharge(a);
        // A changed charge accounts for the electron difference without any hydrogen moving.
        if (chiledChg != parentChg) {
            return 0;
        }
        // A count change without a charge change is accepted only as a radical gain or loss.
        // Anything else sets falseTautomer.
        if (cInc > pInc) {
            if (isDeRadicalized(a, ti)) {
                return 0;
            }
            falseTautomer = true;
            return 0;
        } else if (cInc < pInc) {
            if (isRadicalized(a, ti)) {
                return 0;
            }
            falseTautomer = true;
            return 0;
        }
        falseTautomer = true;
        return 0;
    }

    /**
     * Applies only when a radical exists. For donor type 1 only the acceptor may gain a radical,
     * and for type 6 either end may.
     */
    private boolean isRadicalized(int a, int tChild) {
        if (!radicalExist) {
            return false;
        }
        if (ActDonorType == 1) {
            int acc = tPath[tChild][0];
            if (a == acc) {
                return true;
            }
        }
        if (ActDonorType == 6) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            int acc = tPath[tChild][0];
            if (a == don || a == acc) {
                return true;
            }
        }
        return false;
    }

    private boolean isDeRadicalized(int a, int tChild) {
        if (!radicalExist) {
            return false;
        }
        if (ActDonorType == 1) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            if (a == don) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the molecule's bond when this tautomer does not list atom a. Returns -1 when a
     * is listed but b is not its neighbour.
     */
    private int getResonantBondType(int a, int b, int texist) {
        int ind = 0;
        if (tCtab[texist][a] != null) {
            for (; ind < tCtab[texist][a].length; ind++) {
                if (tCtab[texist][a][ind] == b) {
                    return tBtab[texist][a][ind];
                }
            }
        } else {
            return getBond(a, b).getType();
        }
        return -1;
    }

    private int getParentBType(int a, int b) {
        if (tautomerType == 1) {
            return getBond(a, b).getType();
        } else if (tautomerType == 2) {
            // For type 2, parentT1 is searched before parentT2, so the first parent wins if both
            // hold the bond.
            int p = parentT1;
            for (int i = 0; i < 2; i++) {
                int ind = 0;
                if (tCtab[p][a] != null) {
                    for (; ind < tCtab[p][a].length; ind++) {
                        if (tCtab[p][a][ind] == b) {
                            return tBtab[p][a][ind];
                        }
                    }
                }
                p = parentT2;
            }
        } else if (tautomerType == 3) {
            int ind = 0;
            if (tCtab[parentT1][a] != null) {
                for (; ind < tCtab[parentT1][a].length; ind++) {
                    if (tCtab[parentT1][a][ind] == b) {
                        return tBtab[parentT1][a][ind];
                    }
                }
            }
        }
        return -1;
    }

    private boolean isADTauAtom(int ti, int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) {
            return false;
        }
        if (tautomerType == 1) {
            if (tAtoms[ti][ai] != 0) {
                return true;
            }
        } else if (tautomerType == 3) {
            if (tAtoms[parentT1][ai] != 0 || tAtoms[ti][ai] != 0) {
                return true;
            }
        } else {
            if (tautomerType == 2) {
                if (tAtoms[parentT1][ai] != 0 || tAtoms[parentT2][ai] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entries come from t1i first. An atom that is also present in t2i keeps the t1i row and only
     * sets commonParentAtom. The rows are copied, so later changes do not touch the parents.
     */
    private void setCombinedTCtab(int t1i, int t2i) {
        commonParentAtom = false;

        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tCtab[tautomerCount][i] = new int[tCtab[t1i][i].length];
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tCtab[tautomerCount][i][j] = tCtab[t1i][i][j];
                }
            }
        }
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t2i][i] != null) {
                if (tCtab[tautomerCount][i] == null) {
                    tCtab[tautomerCount][i] = new int[tCtab[t2i][i].length];
                    for (int j = 0; j < tCtab[t2i][i].length; j++) {
                        tCtab[tautomerCount][i][j] = tCtab[t2i][i][j];
                    }

                } else {
                    commonParentAtom = true;
                }
            }
        }
    }

    private void setEmptyTBtab(int ti) {
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                tBtab[ti][i] = new int[tCtab[ti][i].length];
                for (int j = 0; j < tCtab[ti][i].length; j++) {
                    // -100 marks a bond type that is not assigned yet. setNotFixBonds later
                    // replaces it.
                    tBtab[ti][i][j] = -100;
                }
            }
        }
    }

    /**
     * Copies the bonds of every atom marked 1 or -1 in each parent, mirrored on both ends. A
     * parent atom without a row rejects the tautomer.
     */
    private void setFixTBonds(int t1i, int t2i) {
        int t = tautomerCount;
        int size = dCount + aCount;
        falseTautomer = false;
        int i;

        for (i = 0; i < size; i++) {
            if (tAtoms[t1i][i] == 1 || tAtoms[t1i][i] == -1) {
                int ai = getDonAccAtom(i);
                if (tCtab[t1i][ai] == null) {
                    falseTautomer = true;
                    return;
                }
                for (int j = 0; j < tCtab[t1i][ai].length; j++) {
                    tBtab[t][ai][j] = tBtab[t1i][ai][j];
                    int a2 = getTCtabAtomIndex(ai, j, t);
                    int ind = getTCtabIndex(a2, ai, t);
                    tBtab[t][a2][ind] = tBtab[t1i][ai][j];
                }
            }
        }

        for (i = 0; i < size && !falseTautomer; i++) {
            if (tAtoms[t2i][i] == 1 || tAtoms[t2i][i] == -1) {
                int ai = getDonAccAtom(i);
                if (tCtab[t2i][ai] == null) {
                    falseTautomer = true;
                    return;
                }
                for (int j = 0; j < tCtab[t2i][ai].length; j++) {
                    int a2 = getTCtabAtomIndex(ai, j, t);
                    int adInd = getDonAccIndex(a2);
                    // A t2 bond that differs from the value already set for a t1 tautomer atom
                    // marks a conflict. This atom is still finished, and the loop condition then
                    // stops the pass.
                    if (adInd != -1 && tAtoms[t1i][adInd] != 0 && tBtab[t2i][ai][j] != tBtab[t][ai][j]) {
                        falseTautomer = true;
                    }
                    tBtab[t][ai][j] = tBtab[t2i][ai][j];
                    int ind = getTCtabIndex(a2, ai, t);
                    tBtab[t][a2][ind] = tBtab[t2i][ai][j];
                }
            }
        }
    }

    /**
     * Repeats full passes because a bond's type can depend on neighbours resolved in the same
     * pass. A slot that gets -100 again is recounted on the next pass. The loop ends once a pass
     * handles as many slots as the previous one, which is 0 at once if none were open.
     */
    private void setNotFixBonds(int ti) {
        boolean ready = false;
        int e0 = 0;
        while (!ready) {
            int e = 0;
            for (int i = 0; i < atomCount; i++) {
                if (tCtab[ti][i] != null) {
                    for (int j = 0; j < tBtab[ti][i].length; j++) {
                        if (tBtab[ti][i][j] == -100) {
                            int a2 = getTCtabAtomIndex(i, j, ti);
                            tBtab[ti][i][j] = getNotFixBondType(i, a2, ti);
                            int ind = getTCtabIndex(a2, i, ti);
                            tBtab[ti][a2][ind] = tBtab[ti][i][j];
                            e++;
                        }
                    }
                }
            }
            if (e == e0) {
                ready = true;
            } else {
                e0 = e;
            }
        }
    }

    /**
     * Returns null when the two atoms are not bonded.
     */
    private MolBond getBondBetweenTwoAtoms(Molecule m, int a1Indx, int a2Indx) {
        MolAtom a1 = m.getAtom(a1Indx);
        MolAtom a2 = m.getAtom(a2Indx);
        MolBond f = null;
        int g = a1.getBondCount();
        for (int i = 0; i < g; i++) {
            f = a1.getBond(i);
            MolAtom x = f.getOtherAtom(a1);
            if (x.equals(a2)) {
                return f;
            }
        }
        return null;
    }

    /**
     * With explicit hydrogens added, table indices are shifted by indxShift to map back to mol. A
     * missing bond gives -1.
     */
    private int getInputBondType(int a1, int a2) {
        if (expHCount == 0) {
            return getBond(mol, a1, a2).getType();
        }

        int a1_inmol = a1 - indxShift[a1];
        int a2_inmol = a2 - indxShift[a2];
        MolBond z = getBondBetweenTwoAtoms(mol, a1_inmol, a2_inmol);
        if (z != null) {
            return z.getType();
        } else {
            return -1;
        }
    }

    private int getNotFixBondType(int a1, int a2, int ti) {
        //tautomerType=1-sima 2-Gu e=bc+bd 3-CH e=bp+bc-bd

        if (tautomerType == 1 && ActDonorType == 10 && ActAcceptorType == 10) {
            int don = tPath[ti][tPath[ti].length - 1];
            int acc = tPath[ti][0];
            int com = getFixableCoordinativeBond(don, acc, ti);
            if (a1 == don && a2 == com || a2 == don && a1 == com) {
                fixBondType = 9;
                return fixBondType;
            } else if (a1 == acc && a2 == com || a2 == acc && a1 == com) {
                fixBondType = 1;
                return fixBondType;
            }
        }

        // An aromatic bond with neither end on the path keeps the molecule's bond type in these
        // cases: the input bond is not aromatic, either atom is exocyclic, or the Kekule form is
        // protected.
        if (tautomerType == 1 && isArA(a1) && isArA(a2)) {
            if (!isPathAtom(a1, ti) && !isPathAtom(a2, ti)) {
                if (getInputBondType(a1, a2) != 4) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                } else if (isExocyclic(a1, ti, 1)) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                } else if (isExocyclic(a2, ti, 1)) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                } else if (protectKekuleForm) {
                    fixBondType = getBond(a1, a2).getType();
                    return fixBondType;
                }
            }
            if (!isArabondFixable(a1, a2, ti)) {
                return -100;
            }
        }

        // -1 means isChangeAbleBond set no explicit type, so the table value is used instead.
        fixBondType = -1;

        if (isChangeAbleBond(a1, a2, ti)) {
            if (fixBondType != -1) {
                return fixBondType;
            } else {
                return getTBtabValue(a1, a2, ti);
            }
        } else {
            return -100;
        }
    }

    private int getTCtabIndex(int a1, int a2, int ti) {
        if (tCtab[ti][a1] != null) {
            for (int i = 0; i < tCtab[ti][a1].length; i++) {
                if (tCtab[ti][a1][i] == a2) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getTCtabAtomIndex(int ai, int aai, int ti) {
        return tCtab[ti][ai][aai];
    }

    /**
     * The order matters because the checks set fixBondType and mainPath as side effects. The
     * base-tautomer acceptor rule comes before the cross-bond and fixable-bond checks.
     */
    private boolean isChangeAbleBond(int a1, int a2, int ti) {
        if (!isArA(a1) || !isArA(a2)) {
            if (isPathBond(a1, a2, ti)) {
                if (isCommonBond(a1, a2)) {
                    if (isFixAbleCommonBond(a1, a2)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Must run before isNbPathBondExist, which reads the mainPath set here.
                    if (isSeparatorBond(a1, a2, ti)) {
                        fixBondType = getBondType(a1, a2);
                        return true;
                    } else if (isNbPathBondExist(a1, a2, mainPath)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else if (isRestBond(a1, a2, ti)) {
                fixBondType = getBondType(a1, a2);
                return true;
            }
        }
        if (baseTautomer && (tPath[ti][0] == a1 || tPath[ti][0] == a2)) {
            fixBondType = 1;
            return true;
        }
        if (isCrossBond(a1, a2, ti)) {
            if (isFixAbleCrossBond(a1, a2, ti)) {
                return true;
            } else {
                return false;
            }
        }
        if (isFixableBond(a1, a2, ti)) {
            return true;
        }

        return false;
    }

    private boolean isPathBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isRestBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets mainPath even when it returns false, to ti for a base tautomer. Returns true only when
     * the two atoms lie on different parent paths.
     */
    private boolean isSeparatorBond(int a1, int a2, int ti) {
        if (baseTautomer) {
            mainPath = ti;
            return false;
        }
        int t = parentT1;
        int c = 0;
        int p1 = -1, p2 = -1;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a1) {
                    c++;
                    p1 = t;
                    mainPath = p1;
                }
            }
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a2) {
                    c++;
                    p2 = t;
                    mainPath = p2;
                }
            }
            t = parentT2;
        }
        if (c == 2 && p1 >= 0 && p2 >= 0 && p1 != p2) {
            return true;
        }

        return false;
    }

    private boolean isCommonBond(int a1, int a2) {
        if (baseTautomer) {
            return false;
        } else if (isCombinedPathAtom(a1) && isCombinedPathAtom(a2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the atom is counted twice over both parent paths, normally once in each.
     */
    private boolean isCombinedPathAtom(int a) {
        int t = parentT1;
        int c = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a) {
                    c++;
                }
            }
            t = parentT2;
        }
        if (c == 2) {
            return true;
        }
        return false;
    }

    /**
     * Tries each end in turn and skips the bond itself. It looks for a neighbouring main-path bond
     * that already has a type, then derives this bond from it.
     */
    private boolean isNbPathBondExist(int a1, int a2, int mPath) {
        int a = a1, aa = a2, ti = mPath;
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < tCtab[mPath][a].length; i++) {
                int nb = tCtab[mPath][a][i];
                if (nb == aa) {
                    continue;
                }
                if (isMainPathAtom(nb, mPath)) {
                    if (isMainPathBond(a1, nb, mPath)) {
                        if (tBtab[ti][a][i] != -100) {
                            fixSinglePathBond(a, aa, i, ti);
                            return true;
                        }
                    }
                }
            }
            a = a2;
            aa = a1;
        }
        return false;
    }

    /**
     * If the neighbour's order dropped, this bond goes up by one. Otherwise it goes down by one,
     * but never below single: 2 becomes 1, and 1 stays 1.
     */
    private void fixSinglePathBond(int a, int aa, int i, int ti) {
        int bt = getBondType(aa, a);
        if (isNbDecreased(a, i, ti)) {
            fixBondType = bt + 1;
        } else {
            if (bt > 1) {
                fixBondType = bt - 1;
            } else {
                fixBondType = bt;
            }
        }
    }

    /**
     * For an input order above 3, a decrease means the new type is exactly single. Otherwise it is
     * a plain numeric drop, for example 2 to 1.
     */
    private boolean isNbDecreased(int a, int nbi, int ti) {

        int nb = tCtab[ti][a][nbi];
        int bt1 = getBondType(a, nb);
        int bt2 = tBtab[ti][a][nbi];
        if (bt1 > 3) {
            if (bt2 == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            if (bt1 > bt2) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only the donor end of the path, for tautomer types 1 and 3.
     */
    private boolean isSingleBondAllowed(int ti, int ai) {
        int don;
        if (tautomerType == 1) {//sima
            don = tPath[ti][tPath[ti].length - 1];
            if (ai == don) {
                return true;
            }
        } else if (tautomerType == 3) {//CH
            don = tPath[ti][tPath[ti].length - 1];
            if (ai == don) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 for the first path atom or an atom not on the path.
     */
    private int getPrevPathAtom(int ai, int tIndex) {
        int aindex = getPathAtomIndex(ai, tIndex);
        if (aindex != -1 && aindex != 0) {
            return tPath[tIndex][aindex - 1];
        } else {
            return -1;
        }
    }

    private int getPathAtomIndex(int ai, int tIndex) {
        for (int i = 0; i < tPath[tIndex].length; i++) {
            if (tPath[tIndex][i] == ai) {
                return i;
            }
        }
        return -1;
    }

    private boolean isDBondAble(int tnew, int a) {
        int t = polarGroups.carboxy[a];
        if (isArA(a)) {
            if (ActDonorType == 2 || ActDonorType == 6) {
                if (isSingleBondAllowed(tnew, a)) {
                    return false;
                } else if (isSingleBonded(a)) {
                    return false;
                } else {
                    return true;
                }
            } else if (isSingleBonded(a)) {
                return false;
            }
        } else {
            // Atoms with these carboxy values take a double bond only when getResStructures is
            // set.
            if (t == 1000 || t == 1100) {
                if (getResStructures) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }


    protected boolean isAcceptor(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return true;
            }
        }
        return false;
    }

    protected boolean isDonor(int a) {
        for (int i = 0; i < dCount; i++) {
            if (Donors[i] == a) {
                return true;
            }
        }
        return false;
    }

    private int getAcceptorIndex(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return i;
            }
        }
        return -1;
    }

    private int getDonAccAtom(int DonAccIndex) {
        return DonAcc[DonAccIndex];
    }

    private int getDonAccIndex(int a) {
        for (int i = 0; i < dCount + aCount; i++) {
            if (DonAcc[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A base tautomer uses its own path. A combined one uses the union of both parent paths, and
     * tIndex is then ignored.
     */
    private boolean isPathAtom(int a, int tIndex) {
        if (baseTautomer) {
            for (int i = 0; i < tPath[tIndex].length; i++) {
                if (tPath[tIndex][i] == a) {
                    return true;
                }
            }
        } else {
            int t = parentT1;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < tPath[t].length; j++) {
                    if (tPath[t][j] == a) {
                        return true;
                    }
                }
                t = parentT2;
            }
        }
        return false;
    }

}
