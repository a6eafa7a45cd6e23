package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerates keto-enol and other possible tautomers for a given molecule.
 */

public final class Tautomerization {

    Molecule mol;
    Molecule oMol;

    private PolarGroups polarGroups;
    private RingAnalyzer rings;
    int[][] cHtab;

    int dCount;
    int aCount;
    protected int[][] tPath;
    protected int[][] latentPath;

    int atomCount;
    int tautomerCount;
    int latentTauCount;
    int sphereSize;
    int[][] di;
    int[] sAtom;
    int[][] implicitRCount;
    int[] initCharge;
    int[] initHCount;
    int[] initLPCount;
    int[] initRCount;
    int[] protonC;
    int[] donorType;
    int[] acceptorType;
    int[][][] tCtab;
    int[][][] tBtab;
    int actMultiplicity;
    boolean latentTauStop;
    boolean baseTautomer;
    boolean latentTCreation;
    boolean falseTautomer;
    boolean radicalExist;
    boolean itStep;
    boolean resChgCalc;
    int ActDonorType;
    int ActAcceptorType;
    boolean getResStructures = false;
    boolean getMajorRestructures = true;
    int parentT1;
    int parentT2;
    int tautomerType;
    boolean protectAromacity = true;
    boolean oneCR4Allowed = false;
    boolean excludeAntiAromaticity = true;
    boolean protectRadicalCount = true;
    int AraOx;
    int[][] tauCouples;
    int actAraCount;
    int tRingCount;
    int tRIndex;
    int actAtomIndx;
    int[][] ringTauInfo;
    int[][] ringTauCounter;
    int[] rsize;
    boolean[] upari;
    boolean ringTauStep = false;

    int actRingLpAtom;
    int actTindex;


    /**
     * The system determines the radical count of the donor and acceptor atoms
     * before and after the chemical structure change (not for combined tautomers).
     * If the radical count is decreasing then the chemical structure is considered as an invalid tautomer.
     *
     * @param ti The index of the actual tautomer
     * @return True if the radical count is decreasing.
     */

    private boolean isRadCountDecreased(int ti) {
        // Combined tautomers (type 2) are never rejected here. Radical counts are compared by
        // magnitude, so their sign is ignored.
        if (tautomerType != 2) {
            int size = dCount + aCount;
            int pRCount = 0;
            int cRCount = 0;
            for (int i = 0; i < size; i++) {
                int a = getDonAccAtom(i);
                int c = getParentRCount(a);
                if (c < 0)
                    pRCount += -1 * c;
                else
                    pRCount += c;
                c = getResonantRCount(a, ti);
                if (c < 0)
                    cRCount += -1 * c;
                else
                    cRCount += c;
            }
            if (cRCount < pRCount)
                return true;
        }
        return false;
    }


    /**
     * Checks whether the given donor/acceptor atom forms an NO2 type group in the actual tautomer.
     *
     * @param ai The index of the donor/acceptor atom
     * @param ti The index of the actual tautomer
     * @return True if an NO2 type form is detected.
     */

    private boolean isNO2Form(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int bc = getBECount(a, ai, ti);
        return isNO2TypeForm(a, bc, ti);
    }


    /**
     * @param ti The index of the actual tautomer
     * @return True if the broken aromaticity is detected.
     */

    private boolean isAromationBreaked(int ti) {
        int z = 0;
        int y = 0;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                if ((isArA(i))) {
                    // protonC holds atomic numbers: 6 is carbon and 7 is nitrogen.
                    if (protonC[i] == 6) {
                        boolean pe = false;
                        if (isParentCarbonExocylic(i)) {
                            z++;
                            pe = true;
                        }
                        boolean che = false;
                        if (isChildCarbonExocylic(i, ti)) {
                            y++;
                            che = true;
                        }
                        // An aromatic carbon stays valid only if it is charged, keeps a double
                        // bond into the ring, has a hidden hole, or has an exocyclic C=C in the
                        // parent or the child.
                        boolean valid = getResonantCharge(i, ti) != 0 || isPzBondExist(i, ti) || isHiddenHole(i, ti) || pe || che;
                        if (!valid)
                            return true;

                    } else if (protonC[i] == 7) {
                        boolean valid = getResonantLPCount(i, ti) != 0 ||
                                getResonantCharge(i, ti) < 0 ||
                                isPzBondExist(i, ti) ||
                                isNPlusHole(i, ti);
                        if (!valid)
                            return true;
                    }
                }
            }
        }
        // Aromaticity counts as kept only when the number of aromatic carbons with an exocyclic
        // C=C is the same before and after. The both-zero case is a special case of z == y.
        if ((z == 0 && y == 0) || (z == y)) {
            return false;
        }
        return true;
    }

    private boolean isPzBondExist(int i, int ti) {
        for (int j = 0; j < tCtab[ti][i].length; j++) {
            int a2 = tCtab[ti][i][j];
            if (tBtab[ti][i][j] == 2 && (isArA(a2))) {
                return true;
            }
        }
        return false;
    }

    private boolean isDoubleBondedAtom(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                int bt = getBond(ai, nb).getType();
                if (bt >= 2)
                    return true;
            }
        }
        return false;
    }

    private boolean isDoubleBondedAraAtom(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                int bt = getBond(mol, ai, nb, true).getType();
                if (bt > 1)
                    return true;
            }
        }
        return false;
    }

    private boolean isHiddenHole(int i, int ti) {
        // Only the first double bond to a non-aromatic, more electronegative neighbour decides the
        // result. It is true only if that neighbour is acyclic.
        for (int j = 0; j < tCtab[ti][i].length; j++) {
            int a2 = tCtab[ti][i][j];
            if (tBtab[ti][i][j] == 2 && !isArA(a2)) {
                int en1 = MolAtom.electronegOf(protonC[i]);
                int en2 = MolAtom.electronegOf(protonC[a2]);
                if (en2 > en1) {
                    if (!rings.isInRing()[a2])
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }

    private boolean isParentCarbonExocylic(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount && !isArA(nb)) {
                if (protonC[nb] == 6) {
                    int bt = getParentBType(nb, a);
                    if (bt == 2) {
                        // Remembers the last exocyclic partner found. It is overwritten by later
                        // calls to either exocyclic check.
                        AraOx = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isChildCarbonExocylic(int a, int tChild) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount && !isArA(nb)) {
                if (protonC[nb] == 6) {
                    int bt = getResonantBondType(a, nb, tChild);
                    if (bt == 2) {
                        AraOx = nb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isNPlusHole(int a, int ti) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int bt = getResonantBondType(a, nb, ti);
                // Any non-single bond means this is not a positive N hole. An atom with only
                // single bonds qualifies if its charge is positive.
                if (bt != 1) return false;
            }
        }
        if (getResonantCharge(a, ti) > 0) return true;
        return false;
    }

    private boolean isMultiChargeFormed(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            int ai = getDonAccAtom(i);
            // Only atoms up to atomic number 10 are checked. A charge of magnitude 2 or more on
            // any of them rejects the tautomer.
            if (protonC[ai] <= 10) {
                int chg = getResonantCharge(ai, ti);
                if (chg >= 2 || chg <= -2)
                    return true;
            }
        }
        return false;
    }


    /**
     * Ring ketene formation is rejected in this method.
     * Ring atoms with two or more multiple bonds to ring neighbours are typical for this tautomer.
     *
     * @param ti The index of the actual tautomer
     * @return True if a ring ketene is formed.
     */

    private boolean isRingKetenFormed(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            int ai = getDonAccAtom(i);
            int c = 0;
            if (rings.isInRing()[ai] && tCtab[ti][ai] != null) {
                for (int j = 0; j < cHtab[ai].length; j++) {
                    int nb = cHtab[ai][j];
                    if (nb < atomCount && rings.isInRing()[nb]) {
                        int bt = getResonantBondType(ai, nb, ti);
                        // Ring neighbours joined by bonds of type 9 are not counted.
                        if (bt >= 2 && bt != 9)
                            c++;
                    }
                }
                // Two or more multiple bonds from one ring atom to ring neighbours mark a ring
                // ketene.
                if (c >= 2) return true;
            }
        }
        return false;
    }


    /**
     * Invalid tautomer structures are handle in this method.
     * The radical count is calculated before and after chemical structure change.
     * If the former is increased, then the tautomer is invalid.
     *
     * @param ti The id of the tautomer form.
     * @return true if the radical count is increased.
     */

    private boolean isRadicalCountIncreased(int ti) {
        if (radicalExist) {
            int size = dCount + aCount;
            int rc = 0;
            int ac = 0;
            for (int i = 0; i < size; i++) {
                int a = getDonAccAtom(i);
                // implicitRCount is indexed by donor/acceptor position i, while the other arrays
                // are indexed by atom. This check runs only when the molecule had radicals.
                rc += getResonantRCount(a, ti) + implicitRCount[ti][i];
                ac += initRCount[a];
            }
            if (rc > ac)
                return true;
        }
        return false;
    }


    /**
     * Invalid tautomer structures are handle in this method.
     * The charge repulsion are calculated here. In case of ylides this rule dont apply.
     * If the repulsion is detected than the tautomer is invalid.
     *
     * @param ti The id of the tautomer form.
     * @return true if there is charge repulsion.
     */

    private boolean isChargeRepulsionCouple(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0)
            return false;
        // Repulsion is excused when a terminal ketene is broken, or when an ylide-like bond exists
        // at this atom or at a charged neighbour.
        if (isKetenBreaked(a, ti))
            return false;
        if (isYlideLikeBondExist(a, chg, ti))
            return false;
        boolean cond = false;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                if (chgNb != 0) {
                    if (isYlideLikeBondExist(nb, chgNb, ti))
                        return false;
                    if ((chg < 0 && chgNb < 0) || (chg > 0 && chgNb > 0)) {
                        if (isKetenBreaked(nb, ti))
                            return false;
                        // Like charges on neighbours count as repulsion only if the two atoms did
                        // not start with equal charges.
                        if (!isThisInitChg(a, nb)) {
                            cond = true;
                        }
                    }
                }
            }
        }
        if (cond)
            return true;
        return false;
    }

    private boolean isYlideLikeBondExist(int a, int chga, int ti) {
        int L = cHtab[a].length;
        if (chga == 0)
            return false;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                // Any neighbour with a different nonzero charge qualifies, so +1 next to +2 counts
                // as well as +1 next to -1.
                if (chgNb != 0 && chgNb != chga)
                    return true;
            }
        }
        return false;
    }

    private boolean isThisInitChg(int a1, int a2) {
        // The negations cancel, so this is true exactly when both initial charges are equal.
        if (-initCharge[a1] == -initCharge[a2]) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isKetenBreaked(int ai, int ti) {
        if (isParentTerminalKetene(ai) && !isResonantTerminalKetene(ai, ti))
            return true;
        else
            return false;
    }


    /**
     * The method is examining charged carbons bonded to differently charged carbons.
     *
     * @param ai The id of the carbon atom.
     * @param ti The id of the tautomer form.
     * @return true if there is chained charged carbon.
     */

    private boolean isCarbonChegedBond(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0)
            return false;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                // Only carbon bonded to carbon counts, when both are charged and the charges
                // differ.
                if (chg != chgNb && chgNb != 0 && protonC[a] == 6 && protonC[a] == protonC[nb]) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Some tautomer forms are allowed only.
     *
     * @param ai The id of the carbon atom.
     * @param ti The id of the tautomer form.
     * @return true if the chemical structure formation is allowed.
     */

    private boolean isAllowedChargeFormation(int ai, int ti) {
        int L = tPath[ti].length;
        // tPath stores the acceptor first and the donor last.
        int don = tPath[ti][L - 1];
        int acc = tPath[ti][0];
        int donChg = getResonantCharge(don, ti);
        int accChg = getResonantCharge(acc, ti);
        // A charge pair is allowed only for donor type 2 with acceptor type 3, and only when the
        // acceptor is no more electronegative than the donor.
        if (donChg != 0 && accChg != 0 && (ActDonorType == 2 &&
                ActAcceptorType == 3)) {
            int Enacc = MolAtom.electronegOf(protonC[acc]);
            int Endon = MolAtom.electronegOf(protonC[don]);
            if (Enacc < Endon)
                return true;
            else if (Enacc == Endon)
                return true;
        }
        return false;
    }


    /**
     * The identical latent path couples are filtered.  Filtering like basic tautomers is applied here.
     *
     * @param ltc The id of the latent tautomer form.
     */

    private void setReverseLPath(int ltc) {
        // The bound ltc is fixed at the call, so reversed copies appended here are not reversed
        // again. For example, path {3,5,8} adds {8,5,3} unless that reverse is already stored.
        for (int i = 0; i < ltc && !latentTauStop; i++) {
            int L = latentPath[i].length;
            if (!isReverseLPathStoredYet(latentPath[i][L - 1], latentPath[i][0], i, ltc)) {
                latentPath[latentTauCount] = new int[L];
                for (int j = 0; j < L; j++) {
                    latentPath[latentTauCount][j] = latentPath[i][L - 1 - j];
                }
                latentTauCount++;
                setLatentTauStop(latentTauCount);
            }
        }
    }


    /**
     * New tautomers are generated from disjunctive tautomers. E.g. reverse donor acceptor couples.
     */


    private void createCombinedTautomers() {
        // Combined tautomers are not made during the resonance charge calculation.
        if (resChgCalc) return;
        tautomerType = 2;
        if (tautomerCount != 0) {
            baseTautomer = false;
            int actTCount = tautomerCount;
            boolean search = true;
            int p2 = 0;
            // Each round pairs existing tautomers. After the first round, j runs only over
            // tautomers added in the previous round, so pairs of two older tautomers are not
            // retried. The loop ends when a round adds nothing or the tautomer limit is reached.
            while (search && !isTauStop()) {
                boolean find = false;
                for (int i = 0; i < actTCount && !isTauStop(); i++) {
                    for (int j = p2; j < actTCount && !isTauStop(); j++) {
                        if (i != j) {
                            parentT1 = i;
                            parentT2 = j;
                            if (isNewADCombination(i, j)) {
                                addTautomers(i, j);
                                if (!falseTautomer) {
                                    tauCouples[tautomerCount][0] = parentT1;
                                    tauCouples[tautomerCount][1] = parentT2;
                                    tautomerCount++;
                                    setTauStop(tautomerCount);
                                    find = true;
                                } else {
                                    // A rejected candidate leaves its slot at tautomerCount, which
                                    // is cleared so the next pair can reuse it.
                                    resetTa(tautomerCount);
                                }
                            }
                        }
                    }
                }
                if (!find) {
                    search = false;
                } else {
                    p2 = actTCount;
                    actTCount = tautomerCount;
                }
            }
        }
    }

    private void countRingChainTautomers() {
        int tc = getTCount();
        tRingCount = 0;
        int g = 0;

        rsize = new int[2];
        rsize[0] = 5;
        rsize[1] = 6;
        int L = rsize.length;
        ringTauInfo = new int[tc][L];
        ringTauCounter = new int[tc][L];

        for (int j = 0; j < L; j++) {
            for (int i = 0; i < tc; i++) {
                int y = getConvertedTauIndex(i);
                g = tRingCount;
                countRingChainTautomers(oMol, y, rsize[j]);
                // Per tautomer and per ring size, this keeps how many closures were found.
                // tRingCount keeps the running total across all of them.
                ringTauInfo[i][j] += tRingCount - g;
            }
        }
    }

    private void countRingChainTautomers(Molecule m, int texist, int size) {

        boolean bt;
        int j = 0;

        for (int i = 0; i < atomCount; i++) {
            int lpc, hc;
            if (texist != -1) {
                lpc = getResonantLPCount(i, texist);
                hc = getResonantHCount(i, texist);
            } else {
                lpc = initLPCount[i];
                hc = initHCount[i];
            }

            // A chain start must be non-aromatic, acyclic, carry a lone pair and at least one
            // hydrogen, and have no multiple bond.
            if (!isArA(i) && lpc != 0 && !rings.isInRing()[i] && hc > 0) {
                if (texist != -1)
                    bt = isResonantDBExist(i, texist);
                else
                    bt = isDBonded(i);
                if (!bt) {
                    getChain(m, i);
                    j = 0;
                    while (j < sphereSize) {
                        int sa = sAtom[j];
                        // The search on this chain stops when a first-sphere neighbour is
                        // aromatic.
                        if (di[sa][1] == 1 && isArA(sa)) {
                            j = sphereSize;
                            continue;
                        }

                        // The target atom lies size-1 bonds away, so the new bond closes a ring of
                        // size atoms. For example, for size 5 the start, three chain atoms and the
                        // target make five.
                        if (di[sa][1] == size - 1) {
                            int type = polarGroups.carboxy[sa];
                            int gIndx = polarGroups.groupIndex[sa];
                            MolAtom u = m.getAtom(sa);
                            if ((type == 1 ||
                                    type == 200 ||
                                    type == 300 ||
                                    type == 2 ||
                                    type == 500)
                                    && u.getSymbol().equals("C")
                            ) {
                                if (texist != -1)
                                    bt = isResonantDBExist(sa, texist);
                                else
                                    bt = isDBonded(sa);
                                if (bt) {
                                    // x is the multiple-bond partner stored by the check just
                                    // above. A ring closure counts only if that partner belongs to
                                    // the same polar group, with the same type and index.
                                    int x = getActAtomIndex();
                                    int type2 = polarGroups.carboxy[x];
                                    int gIndx2 = polarGroups.groupIndex[x];
                                    if (type == type2 && gIndx == gIndx2)
                                        tRingCount++;
                                }
                            }
                        }
                        j++;
                    }
                }
            }
        }
    }

    private boolean isResonantDBExist(int ai, int texist) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (getResonantBondType(ai, nb, texist) > 1) {
                    setActAtomIndex(nb);
                    return true;
                }
            }
        }
        return false;
    }

    private void setActAtomIndex(int ai) {
        actAtomIndx = ai;
    }

    private int getActAtomIndex() {
        return actAtomIndx;
    }

    private void setRingTauFlag(boolean rts) {
        ringTauStep = rts;
    }

    private boolean getRingTauFlag() {
        return ringTauStep;
    }

    private void setParentTauIndex(int ri) {
        tRIndex = ri;
    }

    /**
     * Indices past tautomerCount refer to ring-chain tautomers, so the parent is found by summing
     * each tautomer's ring-chain counts until the overflow is covered. For example, with
     * tautomerCount 3 and rIndex 5, y is 2; rows {1,0} and {0,1} bring the sum to 2 at i = 2, so
     * the parent index is 1. When rIndex equals tautomerCount, y is 0 and the index is returned
     * unchanged.
     */
    private int calcParentTauIndex(int rIndex) {
        int y = rIndex - tautomerCount;
        int tauIndx = rIndex;
        setRingTauFlag(false);
        int L = rsize.length;
        if (y > 0) {
            int sum = 0;
            int i = 0;
            int j;
            while (i <= tautomerCount && sum < y) {
                for (j = 0; j < L; j++) {
                    sum += ringTauInfo[i][j];
                }
                i++;
            }

            tauIndx = i - 1;
            setRingTauFlag(true);
        }
        setParentTauIndex(tauIndx);
        return tauIndx;
    }

    private void setActRingLpAtom(int i) {
        actRingLpAtom = i;
    }

    private int getActRingLpAtom() {
        return actRingLpAtom;
    }

    private void setActTindex(int i) {
        actTindex = i;
    }

    private int getActTindex() {
        return actTindex;
    }


    /**
     * Now there are only 5 and 6 membered rings.
     */


    private void createRingChainTautomers(Molecule m, int texist) {
        boolean bt;
        int j = 0;
        int actCount = 0;
        int s;
        if (texist == -1)
            s = getTCount() - tRingCount - 1;
        else
        {
            s = texist;
            s = getActTindex();
        }

        // Nothing is done for a tautomer index without a counter row.
        if (s >= ringTauCounter.length)
            return;
        int actSize = 5;
        int sizeIndex = 0;
        boolean find = false;
        // The first ring size whose counter has not reached its found count is used. If every size
        // is done, the size stays 5 with index 0.
        for (int k = 0; k < rsize.length && !find; k++) {
            if (ringTauCounter[s][k] != ringTauInfo[s][k]) {
                actSize = rsize[k];
                sizeIndex = k;
                find = true;
            }
        }

        for (int i = 0; i < atomCount; i++) {
            int lpc, hc;
            if (texist != -1) {
                lpc = getResonantLPCount(i, texist);
                hc = getResonantHCount(i, texist);
            } else {
                lpc = initLPCount[i];
                hc = initHCount[i];
            }

            if (!isArA(i) && lpc != 0 && !rings.isInRing()[i] && hc > 0) {
                if (texist != -1)
                    bt = isResonantDBExist(i, texist);
                else
                    bt = isDBonded(i);
                if (!bt) {
                    getChain(m, i);
                    j = 0;
                    setActRingLpAtom(i);
                    while (j < sphereSize) {
                        int sa = sAtom[j];
                        if (di[sa][1] == 1 && isArA(sa)) {
                            j = sphereSize;
                            continue;
                        }
                        if (di[sa][1] == actSize - 1) {
                            int type = polarGroups.carboxy[sa];
                            int gIndx = polarGroups.groupIndex[sa];
                            MolAtom u = m.getAtom(sa);
                            if ((type == 1 ||
                                    type == 200 ||
                                    type == 300 ||
                                    type == 2 ||
                                    type == 500
                            )
                                    &&
                                    u.getSymbol().equals("C")) {
                                if (texist != -1)
                                    bt = isResonantDBExist(sa, texist);
                                else
                                    bt = isDBonded(sa);
                                if (bt) {
                                    int x = getActAtomIndex();
                                    int type2 = polarGroups.carboxy[x];
                                    int gIndx2 = polarGroups.groupIndex[x];
                                    if (type == type2 && gIndx == gIndx2) {
                                        // Closures already produced are skipped by counting
                                        // matches, so each call builds the next one in order.
                                        if (ringTauCounter[s][sizeIndex] == actCount) {
                                            // The structure is changed in place. One multiple bond
                                            // at the target is lowered, the target is bonded to
                                            // the chain start, and one implicit hydrogen is taken
                                            // from the start atom when it has any.
                                            reduceBondOrder(m, sa);
                                            MolAtom a = m.getAtom(sa);
                                            MolAtom g = m.getAtom(i);
                                            MolBond b = new MolBond(a, g);
                                            m.add(b);
                                            MolAtom at = m.getAtom(i);
                                            hc = at.getImplicitHcount();
                                            if (hc != 0)
                                                at.setImplicitHcount(hc - 1);
                                            ringTauCounter[s][sizeIndex]++;
                                            setActRingLpAtom(i);

                                            // Only one ring-chain tautomer is built per call.
                                            return;
                                        } else
                                            actCount++;
                                    }

                                }
                            }
                        }
                        j++;
                    }
                }
            }
        }
    }

    private void reduceBondOrder(Molecule m, int ai) {
        MolAtom a = m.getAtom(ai);
        int bc = a.getBondCount();
        for (int j = 0; j < bc; j++) {
            MolBond b = a.getBond(j);
            int bt = b.getType();
            // Only the first bond above order one is lowered, by one step, so a double bond
            // becomes single.
            if (bt > 1) {
                b.setFlags(bt - 1);
                return;
            }
        }
    }

    /**
     * Latent tautomers are generated from standard tautomers
     */


    private void createLatentTautomers() {
        if (resChgCalc) return;
        latentTCreation = true;
        baseTautomer = true;
        tautomerType = 3;
        itStep = true;
        // Without any base tautomer there is nothing to apply latent paths to.
        if (tautomerCount == 0) itStep = false;
        while (itStep) {
            itStep = false;
            for (int i = 0; i < latentTauCount && !isTauStop(); i++) {
                makeLatentTau(i, tautomerCount);
            }
        }
    }

    private void printLPath(int id) {
        System.err.println();
        for (int i = 0; i < latentPath[id].length; i++) {
            System.err.print(latentPath[id][i] + " ");
        }
        System.err.println();
    }

    /**
     * Applies the latent path to each existing tautomer, storing the new tautomers found.
     *
     * @param i The index of the latent path
     * @param actTCount The index where the next new tautomer is stored
     */

    private void makeLatentTau(int i, int actTCount) {
        // actTCount is the slot being filled. It only advances when a candidate passes every check
        // and is not a duplicate.
        setLatentPath(i, actTCount);
        for (int j = 0; j < tautomerCount && !isTauStop(); j++) {
            boolean latentPTauAble = isLatentPathExist(i, j, actTCount);
            if (latentPTauAble) {
                int acc = tPath[actTCount][0];
                int don = tPath[actTCount][tPath[actTCount].length - 1];
                for (int k = 0; k < actMultiplicity && !isTauStop(); k++) {
                    ActDonorType = donorType[k];
                    ActAcceptorType = acceptorType[k];
                    if (isPreferedBondChange(ActDonorType, ActAcceptorType, don, acc)) {
                        copytCtab(j, actTCount);
                        if (!falseTautomer) {
                            setEmptyTBtab(actTCount);
                            setNewTBtab(actTCount);
                            if (isTautomerRight(actTCount)) {
                                setLatentTauCounter(j, actTCount);
                                if (!falseTautomer) {
                                    if (!isTauExistYet(actTCount)) {
                                        actTCount++;
                                        setTauStop(actTCount);
                                        if (!isTauStop()) {
                                            tauCouples[actTCount - 1][0] = j;
                                            tauCouples[actTCount - 1][1] = -1;
                                            setLatentPath(i, actTCount);
                                            // Any new tautomer makes createLatentTautomers repeat
                                            // the whole pass, so latent paths are also applied to
                                            // tautomers found by latent paths.
                                            itStep = true;
                                        } else
                                            itStep = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The last, unfilled slot is cleared before tautomerCount is moved up to cover the
        // accepted tautomers.
        resetTa(actTCount);
        tautomerCount = actTCount;
    }

    private void setLatentTauCounter(int j, int actTCount) {
        int acc = tPath[actTCount][0];
        setLTauCharge(j, actTCount);
        setLTauHCount(j, actTCount);
        setTauLPCount(actTCount);
        // Each check can set falseTautomer, and later checks are skipped once it is set. The
        // radical check still runs.
        if (getResStructures && getMajorRestructures && !falseTautomer) {
            isLowEnergyLewisStructure(actTCount);
        }
        if (!getResStructures && protectRadicalCount) {
            isRadicalCountChanged(actTCount);
        }
        if (!falseTautomer && !getResStructures) {
            if (protectAromacity) {
                // A drop in aromatic atom count rejects the tautomer, unless the acceptor is
                // marked in upari or oneCR4Allowed is set.
                if (!upari[acc] && !oneCR4Allowed) {
                    if (actAraCount > getLatentChildAromaticAtomCount(actTCount, actAraCount)) {
                        falseTautomer = true;
                    }
                }
            }
        }
        if (!falseTautomer && !getResStructures && excludeAntiAromaticity) {
            isAntiAromatic(actTCount);
        }
        // Atoms are recorded only for tautomers that passed every check.
        if (!falseTautomer)
            addLTatoms(j, actTCount);
    }

}
