package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public final class Tautomerization {
    Molecule oMol;
    MolAtom[] atomArray;
    private Charge charge;
    private PolarGroups polarGroups;
    private RingAnalyzer rings;
    /**
     * Neighbour table. Entries at or above atomCount are skipped by most checks and counted as
     * hydrogens in isToluolLike.
     */
    int[][] cHtab;
    int[] Acceptors;
    int[] Donors;
    int dCount;
    int aCount;
    int atomCount;
    int[][] di;
    int[] delocAble;
    int[] initCharge;
    int[] initHCount;
    int[] initLPCount;
    int[] initRCount;
    int[] gn;
    int[] protonC;
    int[] IslandIndex;
    boolean canReso;
    boolean[] forcedA;
    boolean genericCalc;
    boolean stdCanonic = false;
    int actAtomIndx;
    int actAcc;
    int actForcedA;
    int actRing;
    private boolean canResCanTaur = false;
    /**
     * One slot per ring of charge.nonAring, holding the deprotonated carbon's atom index or -1.
     */
    int[] vv;

    private boolean isForcedAccNbExist(int ai, int ref1, int ref2) {
        // actForcedA is reset on every call, including ai == -1.
        actForcedA = -1;
        if (ai == -1) {
            return false;
        }
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isAcceptor(nb) && nb != ref1 && nb != ref2 && forcedA[nb]) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isTwoForcedAccNbExist(int ai, int ref1) {
        int forcedCount = 0;
        if (ai == -1) {
            return false;
        }
        if (ref1 == -1) {
            return false;
        }
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && nb != ref1 && forcedA[nb]) {
                forcedCount++;
            }
        }
        // Exactly two; three forced neighbours give false. Unlike isForcedAccNbExist, the
        // neighbours need not be acceptors.
        if (forcedCount == 2) {
            return true;
        }
        return false;
    }

    private boolean isAccNbExist(int ai, int ref) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isAcceptor(nb) && nb != ref) {
                    // The first matching acceptor is kept in actAcc. On false, actAcc keeps its
                    // old value.
                    actAcc = nb;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if a given atom is bonded to a heteroatom capable to be a tautomer hydrogen source.
     * @param a atom index
     * @return true if an R-X-H atom is found next to the input atom
     */
    private boolean isHeteroDonorNbExist(final int a) {
        if (isRXHNbExist(a)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if an atom is bonded to an R-X-H atom.
     * @param a atom index
     * @return true if an R-X-H atom found in the neighbourhood of it
     */
    private boolean isRXHNbExist(int a) {
        for (int ii = 0; ii < cHtab[a].length; ii++) {
            int nb = cHtab[a][ii];
            if (nb < atomCount) {
                if (isRXH(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if each neighbour of the atom inside the molecule is a four-connected
     * carbon bearing implicit hydrogens. The last such neighbour is stored in actAtomIndx.
     * @param a atom index
     * @return true if every neighbour is such a carbon
     */
    private boolean isRCH2NbExist(final int a) {

        for (int ii = 0; ii < cHtab[a].length; ii++) {
            int nb = cHtab[a][ii];
            if (nb < atomCount) {
                if (isRCH2(nb)) {
                    actAtomIndx = nb;
                } else {
                    return false;
                }
            }
        }
        // An atom with no in-molecule neighbours yields true and leaves actAtomIndx unchanged.
        return true;
    }

    private boolean isRXH(int a) {
        // Non-carbon, isDBonded false, and at least one implicit hydrogen.
        if (protonC[a] != 6) {
            if (!isDBonded(a)) {
                if (atomArray[a].getImplicitHcount() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRCH2(int a) {

        if (protonC[a] != 6) {
            return false;
        }
        // The length counts every neighbour entry, including those at or above atomCount. At least
        // one implicit hydrogen is also required.
        if (cHtab[a].length != 4) {
            return false;
        }

        int impHc = atomArray[a].getImplicitHcount();

        if (impHc == 0) {
            return false;
        }

        return true;

    }

    private boolean isCH2InDelocRing(int ch2) {
        int i, y, ra, nc = 0, c = 0, ec = 0;
        if (charge.getRings().isInRing()[ch2]) {
            y = charge.getSmallestRingIndex(ch2);
            for (i = 0; i < charge.nonAring[y].length; i++) {
                ra = charge.nonAring[y][i];
                if (charge.isDelocable(ra)) {
                    c++;
                    if (isExceptionCarbon(ra, y)) {
                        ec++;
                    }
                } else if ((cHtab[ra].length == 4) && (protonC[ra] == 6)) {
                    nc++;
                }
            }
            // True when exactly one atom of the smallest ring is not delocable, e.g. five
            // delocable atoms in a six-membered ring.
            if (charge.nonAring[y].length - c == 1) {
                return true;
            }
        }
        // Outside a ring ec and nc stay 0, so this is false. Otherwise it is true when two
        // delocable ring atoms carry an exocyclic double-bonded heteroatom and two others are
        // four-connected carbons.
        if (ec == 2 && nc == 2) {
            return true;
        }
        return false;
    }

    private boolean isExceptionCarbon(int ai, int rind) {
        if (isAliringExoX(ai, rind)) {
            return true;
        }
        return false;
    }

    private boolean isAliringExoX(int ra, int rind) {
        for (int i = 0; i < cHtab[ra].length; i++) {
            int nb = cHtab[ra][i];
            if (nb < atomCount) {
                if (!charge.getRings().isInRing()[nb]) {
                    if (protonC[nb] != 6 && getBondType(ra, nb) == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false if any neighbour of the two atoms is charged, a heteroatom donor
     * or an acceptor belonging to a polar group.
     * @param a index of the first atom
     * @param aa index of the second atom
     * @return true if no such neighbour is found
     */
    private boolean isIsolatedCCBond(int a, int aa) {
        int i, nb, c = 0;
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                // The else-if chain counts each neighbour at most once. Since a and aa are
                // neighbours of each other, each bond atom is tested as well.
                if (atomArray[nb].getCharge() != 0) {
                    c++;
                } else if (isDonor(nb) && protonC[nb] != 6) {
                    c++;
                } else if (isAcceptor(nb) && charge.getPolarGroups().carboxy[nb] != -1) {
                    c++;
                }
            }
        }
        for (i = 0; i < cHtab[aa].length; i++) {
            nb = cHtab[aa][i];
            if (nb < atomCount) {
                if (atomArray[nb].getCharge() != 0) {
                    c++;
                } else if (isDonor(nb) && protonC[nb] != 6) {
                    c++;
                } else if (isAcceptor(nb) && charge.getPolarGroups().carboxy[nb] != -1) {
                    c++;
                }
            }
        }
        if (c == 0) {
            return true;
        }
        return false;
    }

    protected void setCanResGenForCanTaur(boolean crgfct) {
        canResCanTaur = crgfct;
    }

    /**
     * Checks a polar group of type 1870 for a stabilizing substituent on its aromatic ring.
     *
     * @param ai atom index of the polar group atom
     * @return 1 if the group has such a substituent, -1 if it has none, 0 if the group
     * is not of this type or resonance handling is off
     */
    private int isResAblePyrrCation(int ai) {

        if (!(canResCanTaur || canReso)) {
            return 0;
        }
        int type = charge.getPolarGroups().carboxy[ai];

        if (type == 1870) {
            // calcDelocPath runs first; isAnilSubExist then reads di[ra][1] for the ring atoms.
            calcDelocPath(ai, -1, -1);
            if (isAnilSubExist(ai)) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    private boolean isAnilSubExist(int ai) {
        int i, ra, ind = charge.getLargestAraRingIndex(ai);
        if (ind != -1) {
            for (i = 0; i < charge.aAtoms[ind].length; i++) {
                ra = charge.aAtoms[ind][i];
                // For odd di[ra][1] the neighbours are searched. For even di[ra][1] the ring atom
                // itself counts when it is a non-carbon that isSingleBonded accepts.
                if ((di[ra][1] % 2 == 1)) {
                    if (isAnilNAvailable(ra)) {
                        return true;
                    }
                } else {
                    if (protonC[ra] != 6) {
                        if (isSingleBonded(ra)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isAnilNAvailable(int ra) {
        int i, type, nb;

        // Reads charge.cHtab, not this class's cHtab.
        for (i = 0; i < charge.cHtab[ra].length; i++) {
            nb = charge.cHtab[ra][i];
            if (nb < atomCount) {
                type = charge.getPolarGroups().carboxy[nb];
                // Polar group type 880 is accepted outright. Any other neighbour must be a
                // single-bonded non-carbon with initial hydrogens or a negative initial charge.
                if (type == 880) {
                    return true;
                }
                if (protonC[nb] != 6) {
                    if (isSingleBonded(nb)) {
                        if (initHCount[nb] != 0 || initCharge[nb] < 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the atom carries no hydrogen, has three neighbours and no charge,
     * as the nitrogen of an N-substituted pyrrole.
     * @param ai atom index
     * @return true if the atom matches
     */
    private boolean isNMePyrroleType(int ai) {
        if (initHCount[ai] == 0 && cHtab[ai].length == 3 && initCharge[ai] == 0) {
            return true;
        }
        return false;
    }

    // periodic table group numbers indexed by atomic number
    private void setGroupNumber() {
        // Indexed by atomic number up to 138. Elements not listed, such as transition metals, stay
        // 0. Hydrogen is 1, carbon 4, nitrogen 5, noble gases 8.
        gn = new int[139];
        gn[1] = 1;
        gn[3] = 1;
        gn[11] = 1;
        gn[19] = 1;
        gn[37] = 1;
        gn[55] = 1;
        gn[87] = 1;
        gn[4] = 2;
        gn[12] = 2;
        gn[20] = 2;
        gn[38] = 2;
        gn[56] = 2;
        gn[88] = 2;
        gn[5] = 3;
        gn[6] = 4;
        gn[14] = 4;
        gn[7] = 5;
        gn[15] = 5;
        gn[33] = 5;
        gn[8] = 6;
        gn[16] = 6;
        gn[34] = 6;
        gn[52] = 6;
        gn[9] = 7;
        gn[17] = 7;
        gn[35] = 7;
        gn[53] = 7;
        gn[85] = 7;
        gn[2] = 8;
        gn[10] = 8;
        gn[18] = 8;
        gn[36] = 8;
        gn[54] = 8;
        gn[86] = 8;
    }

    /**
     * setGroupNumber must have run first. A protonCount outside 0..138 throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int getGroupNumber(int protonCount) {
        return gn[protonCount];
    }

    private void extendAccCount() {
        int[] ta = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            boolean v = true;
            // An acceptor is taken first; a non-donor with an empty shell is taken too. Acceptors
            // and aCount are rebuilt in atom index order.
            if (isAcceptor(i)) {
                ta[j] = i;
                j++;
                v = false;
            }
            if (!isDonor(i) && v) {
                if (isEmptyShell(i)) {
                    ta[j] = i;
                    j++;
                }
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    private boolean isVinil(int a) {
        int i, nb, b;
        if (delocAble[a] == -1) {
            return false;
        }
        if (protonC[a] != 7) {
            return false;
        }
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                b = getBond(a, nb).getType();
                if (b == 2 || b == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isEmptyShell(int a) {
        int be; // bond electrons number
        if (delocAble[a] == -1) {
            return false;
        }
        int i, nb, lpc = initLPCount[a];
        // Electrons around the atom: 2 per lone pair, 2 per initial hydrogen, 1 per radical, and 2
        // times the bond type per in-molecule bond, so a type 4 bond adds 8. Neutral BH3 gives 6
        // and is empty. NH4+ gives 8 with charge +1 and atomic number 7, so it is not. PH4+ gives
        // 8 with charge +1, atomic number above 9 and group 5, so it is.
        be = 2 * lpc;
        be += 2 * initHCount[a];
        be += initRCount[a];
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                be += 2 * getBond(a, nb).getType();
            }
        }
        if (be < 8) {
            return true;
        } else if (be == 8) {
            if (initCharge[a] > 1) {
                return true;
            } else if (initCharge[a] != 0 &&
                    (protonC[a] > 9 && getGroupNumber(protonC[a]) >= 5)) {
                return true;
            }
        }
        return false;
    }

    private void excludeRNO() {
        int i, k, type, a, nb, c;
        int[] ta = new int[aCount];
        for (i = 0; i < aCount; i++) {
            a = Acceptors[i];
            // A neutral four-connected nitrogen of polar group type 1200 is dropped together with
            // every double-bonded partner.
            if (protonC[a] == 7 && initCharge[a] == 0 && cHtab[a].length == 4) {
                type = polarGroups.carboxy[a];
                if (type == 1200) {
                    for (k = 0; k < cHtab[a].length; k++) {
                        nb = cHtab[a][k];
                        if (nb < atomCount) {
                            if (getBond(nb, a).getType() == 2) {
                                ta[i] = -1;
                                ta[getAcceptorIndex(nb)] = -1;
                            }
                        }
                    }
                }
            }
        }
        c = 0;
        // Marks are counted per acceptor slot, so a partner marked by two nitrogens is removed
        // only once.
        for (i = 0; i < aCount; i++) {
            if (ta[i] == -1) {
                c++;
            }
        }
        int j;
        int[] r = new int[aCount - c];
        j = 0;
        for (i = 0; i < aCount; i++) {
            if (ta[i] != -1) {
                r[j] = Acceptors[i];
                j++;
            }
        }
        aCount -= c;
        Acceptors = new int[aCount];
        for (i = 0; i < aCount; i++) {
            Acceptors[i] = r[i];
        }
    }

    private void extendDonAccCount() {
        int[] td = new int[atomCount];
        int j = 0; //don
        for (int i = 0; i < atomCount; i++) {
            // Radical atoms are always donors; as acceptors they need isAcceptor and not isDonor.
            // Both arrays follow atom index order.
            if (initRCount[i] != 0) {
                td[j] = i;
                j++;
            } else if (isDonor(i)) {
                td[j] = i;
                j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

        int[] ta = new int[atomCount];
        j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (initRCount[i] != 0) {
                if (isAcceptor(i) && !isDonor(i)) {
                    ta[j] = i;
                    j++;
                }
            } else {
                if (isAcceptor(i)) {
                    ta[j] = i;
                    j++;
                }
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }

    private void extendLPDonors() {
        int[] td = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                td[j] = i;
                j++;
            } else if (initLPCount[i] != 0) {
                // Atoms with lone pairs become donors unless they are acceptors or of polar group
                // type 1400.
                if (!isAcceptor(i) && polarGroups.carboxy[i] != 1400) {
                    td[j] = i;
                    j++;
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
    }


    private void addHyperConjugateCarbon() {
        int i, j;
        int[] td = new int[atomCount];
        j = 0;
        for (i = 0; i < atomCount; i++) {
            if (!isDonor(i) && isToluolLike(i)) {
                td[j] = i;
                j++;
            }
        }
        // Toluene-like carbons are appended after the existing donors, whose order is kept. Donors
        // and dCount must already be set.
        int[] dd = new int[dCount + j];
        for (i = 0; i < dCount; i++) {
            dd[i] = Donors[i];
        }
        Donors = new int[dCount + j];
        for (i = 0; i < dCount; i++) {
            Donors[i] = dd[i];
        }
        for (i = dCount; i < dCount + j; i++) {
            Donors[i] = td[i - dCount];
        }
        dCount = dCount + j;

    }

    private void excludeDualAccDonAtoms() {
        int c, i, k;
        int[] y = new int[aCount];
        for (i = 0; i < aCount; i++) {
            y[i] = Acceptors[i];
        }
        c = 0;
        for (i = 0; i < dCount; i++) {
            // A negatively charged donor that is also an acceptor leaves Acceptors. The copy loop
            // walks the old length, aCount + c.
            if (isAcceptor(Donors[i])) {
                if (atomArray[Donors[i]].getCharge() < 0) {
                    y[getAcceptorIndex(Donors[i])] = -1;
                    c++;
                }
            }
        }
        if (c != 0) {
            aCount = aCount - c;
            Acceptors = new int[aCount];
            k = 0;
            for (i = 0; i < aCount + c; i++) {
                if (y[i] != -1) {
                    Acceptors[k] = y[i];
                    k++;
                }
            }
        }
    }

    private void extendHeteroAcceptors() {
        int[] ta = new int[atomCount];
        int j = 0;
        boolean a, d;
        for (int i = 0; i < atomCount; i++) {
            // Appends, after the current acceptors, hydrogen-free non-carbons that are not isArA,
            // are neither acceptor nor donor, and are double bonded.
            if (initHCount[i] == 0 && protonC[i] != 6) {
                if (!isArA(i)) {
                    a = isAcceptor(i);
                    d = isDonor(i);
                    if (!a && !d && isDoubleBondedAtom(i)) {
                        ta[j] = i;
                        j++;
                    }
                }
            }
        }
        if (j != 0) {
            int[] ac = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                ac[i] = Acceptors[i];
            }
            Acceptors = new int[aCount + j];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ac[i];
            }
            for (int i = aCount; i < aCount + j; i++) {
                Acceptors[i] = ta[i - aCount];
            }
            aCount += j;
        }
    }

    private boolean isToluolLike(int ai) {
        int h = 0;
        int a = 0;
        if (isArA(ai)) {
            return false;
        }
        if (protonC[ai] != 6) {
            return false;
        }
        if (cHtab[ai].length != 4) {
            return false;
        }
        // Entries at or above atomCount are counted as hydrogens. The carbon needs at least one of
        // them and at least one isArA neighbour.
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    a++;
                }
            } else {
                h++;
            }
        }
        if (h > 0 && a > 0) {
            return true;
        }
        return false;
    }

    private void reduceHDonors() {
        int[] td = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                // Carbon and silicon donors are kept only when not four-connected; all other
                // donors are kept.
                if (protonC[i] == 6 || protonC[i] == 14) {
                    if (cHtab[i].length != 4) {
                        td[j] = i;
                        j++;
                    }
                } else {
                    td[j] = i;
                    j++;
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
    }

    private boolean getGroupHeteroCount(int gi, int maxSize, int maxHCount, int ai, boolean limit) {
        // Polar group type 1700 is rejected unless stdCanonic is set. Size and heteroatom count
        // are enforced only when limit is true. A heteroatom next to the group but outside it
        // always rejects.
        if (polarGroups.groupType[ai] == 1700) {
            if (!stdCanonic) {
                return false;
            }
        }
        int i = -1, a, L = polarGroups.groups[gi].length;
        if (L != maxSize) {
            if (limit) {
                return false;
            }
        }
        int c = 0;
        for (i = 0; i < L; i++) {
            a = polarGroups.groups[gi][i];
            if (protonC[a] != 6) {
                c++;
            }
        }
        if (c != maxHCount) {
            if (limit) {
                return false;
            }
        }
        for (i = 0; i < L; i++) {
            a = polarGroups.groups[gi][i];
            if (isHeteroNbExist(a, gi)) {
                return false;
            }
        }
        return true;
    }

    private boolean isHeteroNbExist(int a, int gi) {
        int i, nb;
        for (i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                if (polarGroups.groupIndex[nb] != gi) {
                    if (protonC[nb] != 6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isInstableRing(int ai) {

        int i, ra, ri, info;
        int gi = polarGroups.groupIndex[ai];
        int L = polarGroups.groups[gi].length;
        actRing = -1;
        for (i = 0; i < L; i++) {
            ra = polarGroups.groups[gi][i];
            if (rings.isInRing()[ra]) {
                ri = charge.getSmallestRingIndex(ai);
                info = charge.isSemiAromaticRing(ri);
                if (info == 4 || info == 8) {
                    return true;
                } else if (info != 0) {
                    actRing = info;
                }
            }
        }
        return false;
    }

    private boolean isPreSulfImide(int ai) {
        if (polarGroups.groupProperty[ai] == 9700) {
            return true;
        }
        return false;
    }

    private int getHeteroCount(int ri) {
        int i, ra, c = 0;
        for (i = 0; i < charge.nonAring[ri].length; i++) {
            ra = charge.nonAring[ri][i];
            if (protonC[ra] != 6) {
                c++;
            }
        }
        return c;
    }

    private void initJUmperC() {
        int i, L = charge.nonAring.length;
        vv = new int[L];
        for (i = 0; i < L; i++) {
            vv[i] = -1;
        }
    }

    /**
     * For each ring of five or more atoms, deprotonates at most one four-connected carbon bearing
     * implicit hydrogen and records it in vv by ring index. A ring whose candidate fails a later
     * check is restored and keeps -1.
     */
    private int setJumperCarbon() {
        int i, j, v, ra, hc, jj, LL, L = charge.nonAring.length;
        vv = new int[L];
        for (i = 0; i < L; i++) {
            vv[i] = -1;
        }
        boolean ionisation = false;
        MolAtom a;
        for (i = 0; i < L; i++) {
            LL = charge.nonAring[i].length;
            if (LL < 5) {
                continue;
            }
            boolean next = false;
            jj = 0;
            v = 0;
            for (j = 0; j < LL && !next; j++) {
                ra = charge.nonAring[i][j];
                a = oMol.getAtom(ra);
                // Explicit bonds plus implicit hydrogens. With hc == 4 the carbon counts as
                // four-connected.
                hc = a.getBondCount();
                hc += a.getImplicitHcount();
                // only four-connected carbons are candidates
                if (a.getAtno() != 6 || hc != 4) {
                    continue;
                }
                hc = a.getImplicitHcount();
                // A carbon without implicit hydrogen ends the ring, and so does a second candidate
                // after one was already deprotonated. If jj == 1 when next is set, the undo below
                // runs.
                if (hc == 0 || jj != 0) {
                    next = true;
                    continue;
                }

                hc = getPieCount(i, true);
                if (hc % 4 == 0 &&
                        !isProtected(ra)) {
                    // Pi count plus two over ring size must stay at or below 1.20. A five-membered
                    // ring with a count of 4 gives 6/5 = 1.2 and passes, because 6.0/5.0 and the
                    // literal round to the same double. A count of 8 gives 10/5 = 2.0 and fails.
                    double check = (double) (hc + 2) / (double) LL;
                    if (check <= 1.20) {
                        hc = a.getImplicitHcount();
                        // This changes oMol at once: one implicit hydrogen is removed and the
                        // charge set to -1 before the rest of the ring is seen. A later stop in
                        // the same ring must restore both.
                        a.setImplicitHcount(hc - 1);
                        a.setCharge(-1);
                        v = ra;
                        jj++;
                    }
                } else {
                    next = true;
                }
            }
            if (!next && jj == 1) {
                vv[i] = v;
                ionisation = true;
            } else {
                if (next && jj == 1) {
                    // undo the deprotonation of this ring
                    a = oMol.getAtom(v);
                    hc = a.getImplicitHcount();
                    a.setImplicitHcount(hc + 1);
                    a.setCharge(0);
                    vv[i] = -1;
                }
            }
        }
        // Re-aromatization runs once, after all rings are done. rings is fetched again so later
        // ring lookups see the charged structure.
        if (ionisation) {
            oMol.aromatize(2);
            charge.resetRings();
            rings = charge.getRings();
        }
        // The result is always -1. Callers learn the outcome from vv and from oMol.
        return -1;
    }

    private boolean isJumperCarbon(int ai) {
        // A null vv means no jumper carbons. The -1 slots never match an atom index.
        if (vv != null) {
            for (int i = 0; i < vv.length; i++) {
                if (vv[i] == ai) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isJumperCarbon0(int ai) {
        if (protonC[ai] == 6 && isArA(ai)) {
            if (isHExist(ai)) {
                if (charge.cHtab[ai].length == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setFalseAraJumperCarbon(int jc) {
        if (!genericCalc) {
            return;
        }
        // Acts only for generic calculation, on atoms with IslandIndex 0 that are recorded in vv.
        // Every type 4 bond of the atom in oMol becomes type 1.
        if (IslandIndex[jc] != 0) {
            return;
        }
        if (!isJumperCarbon(jc)) {
            return;
        }
        MolAtom a = oMol.getAtom(jc);
        MolBond mb;
        for (int i = 0; i < a.getBondCount(); i++) {
            mb = a.getBond(i);
            if (mb.getType() == 4) {
                mb.setType(1);
            }
        }
    }

    private void setJumperCarbon2() {
        int i, j, k, ra, c, LL, y, d, ec, L = charge.nonAring.length;
        int[] v = new int[atomCount];
        boolean ionisation = false;
        MolAtom a;
        for (i = 0; i < L; i++) {
            LL = charge.nonAring[i].length;
            // Allocated before the size check. d never exceeds LL.
            int[] s = new int[LL];
            if (LL < 5) {
                continue;
            } else {
                c = 0;
                ec = 0;
                d = 0;
                for (j = 0; j < LL; j++) {
                    ra = charge.nonAring[i][j];
                    if (delocAble[ra] == 1) {
                        c++;
                    } else {
                        if (protonC[ra] == 6 && !isProtected(ra)) {
                            s[d] = ra;
                            d++;
                        }
                    }
                }
                // y is the number of non-delocable ring atoms. ec is computed only when these are
                // exactly the d unprotected carbons.
                y = LL - c;
            }
            if (d == 1) {
                if (y == 1) {
                    ec = getPieCount(i, false);
                }
            } else if (d == 2) {
                if (y == 2) {
                    ec = getPieCount(i, false);
                }
            }
            // One carbon needs a count that is a nonzero multiple of 4, two carbons a nonzero
            // multiple of 6. Otherwise ec stays 0 and the ring is left as it is.
            if (d == 1 && ec >= 4 && ec % 4 == 0) {
                v[s[0]] = 1;
                a = oMol.getAtom(s[0]);
                // The hydrogen count is written back as read, so only the charge changes to -1.
                k = a.getImplicitHcount();
                a.setImplicitHcount(k);
                a.setCharge(-1);
                ionisation = true;
            }
            if (d == 2 && ec >= 6 && ec % 6 == 0) {
                v[s[0]] = 1;
                a = oMol.getAtom(s[0]);
                k = a.getImplicitHcount();
                a.setImplicitHcount(k);
                a.setCharge(-1);
                v[s[1]] = 1;
                a = oMol.getAtom(s[1]);
                k = a.getImplicitHcount();
                a.setImplicitHcount(k);
                a.setCharge(-1);
                ionisation = true;
            }

        }
        if (ionisation) {
            oMol.aromatize(2);
            charge.resetRings();
        }
    }
}
