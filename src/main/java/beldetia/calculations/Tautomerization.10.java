package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Atom indices are valid only below oMol.getAtomCount(). cHtab entries at or above that count are
 * skipped everywhere. Several boolean helpers also leave a second result in actAtomIndx or actAcc,
 * so callers must read it straight after the helper.
 */
public final class Tautomerization {

    Molecule oMol;
    Molecule fMol;
    MolAtom[] atomArray;

    private PolarGroups polarGroups;
    private RingAnalyzer rings;
    int[][] cHtab;
    int[] Donors;
    int dCount;
    int[][] di;
    int[] initHCount;
    int[] protonC;

    boolean protectAromacity=true;
    int[] heteroD;
    boolean[] forcedA;

    boolean genericCalc;
    boolean nGeneric=false;

    /**
     * isAlphaBetaAraAccExist writes actAtomIndx before it knows the result, so the field can
     * change even when that helper returns false.
     */
    int actAtomIndx;
    int actInertAraX;
    int actAcc;

    /**
     * Set by the four-argument isAraOpen when a distance-4 path is blocked, and read by the
     * two-argument overload to retry.
     */
    boolean blockerDonNb;

    /**
     * An input of -1 returns false. f is skipped among the aromatic neighbours. The first
     * aliphatic acceptor found next to one of them goes into actAcc, in cHtab order.
     */
    private boolean isBetaAliAccOnAlphaAraExist(int ara, int f) {
        if (ara == -1) {
            return false;
        }
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[ara].length; i++) {
            int nb = cHtab[ara][i];
            if (nb < ac && isArA(nb)) {
                if (nb == f) {
                    continue;
                }
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && !isArA(nnb) && isAcceptor(nnb)) {
                        actAcc=nnb;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first aliphatic donor reached through a double bond, by bond type in fMol, to an
     * aliphatic neighbour, or -1. When there are several, cHtab order decides.
     */
    private int getBetaAliDon(int a) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < ac && !isArA(nb)) {
                if (getBond(fMol, a, nb, false).getType() == 2) {
                    for (int j = 0; j < cHtab[nb].length; j++) {
                        int nnb = cHtab[nb][j];
                        if (nnb < ac && nnb != a && !isArA(nnb)) {
                            if (isDonor(nnb)) {
                                return nnb;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    private boolean isBetaAraAccExist(int acc) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc) {
                        if (isArA(nb) && isArA(nnb)) {
                            if (isAcceptor(nnb) && isNGenAbleAttack(nb, nnb, 2)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only neutral two-connected nitrogens next to acc are followed. The last one examined stays
     * in actAtomIndx.
     */
    private boolean isAlphaBetaAraAccExist(int acc, int[] ta) {
        if (isGProtAraC(acc)) {
            return false;
        }
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)&&isPyrnitrogen(nb)) {
                actAtomIndx = nb;
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc && isArA(nnb)) {
                        if (isAcceptor(nnb) || isEvenDefined(nnb, ta)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Neutral two-connected aromatic nitrogen
    private boolean isPyrnitrogen(int araN){
        if (cHtab[araN].length==2 && protonC[araN]==7 && atomArray[araN].getCharge()==0) return true;
        return false;
    }

    /**
     * A single inert aromatic neighbour ends the search with false before the second pass runs.
     * The first two-connected nitrogen two bonds away goes into actAtomIndx.
     */
    private boolean isBetaHeteroAraAccExist(int acc) {
        if (isGProtAraC(acc)) {
            return false;
        }
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)) {
                if (isInertAra(nb)) {
                    return false;
                }
            }
        }
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac && isArA(nb)) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc) {
                        if (isArA(nb) && isArA(nnb)) {
                            if (protonC[nnb] == 7 && cHtab[nnb].length ==2 ) {
                                actAtomIndx=nnb;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Aromaticity is ignored. Any non-carbon acceptor two bonds away counts, and acc itself is
     * excluded.
     */
    private boolean isBetaHeteroAccExist(int acc) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < ac) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < ac && nnb != acc) {
                        if (protonC[nnb] != 6 && isAcceptor(nnb)) {
                            actAtomIndx=nnb;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * heteroD is indexed like Donors and needs at least dCount entries. Slots that are not set
     * keep their earlier value. Carbon donors are kept when isNGenAble holds. Other donors are
     * kept when not single-bonded alpha atoms, or when a beta acceptor or a qualifying neighbour
     * exists.
     */
    private void setTrueHeteroDonor() {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < dCount; i++) {
            int a = Donors[i];
            if (protonC[a] != 6) {
                if (isSingleBondedAlphaAtom(a)) {
                    if (isBetaAcceptor(a)) {
                        heteroD[i] = a;
                    } else {
                        for (int j = 0; j < cHtab[a].length; j++) {
                            int nb = cHtab[a][j];
                            if (nb < ac) {
                                if (protonC[nb] == 6) {
                                    if (isNGenAble(nb)) {
                                        if (isDonor(nb) || isAcceptor(nb)) {
                                            heteroD[i] = a;
                                        }
                                    }
                                } else {
                                    if (isDonor(nb) && isHeteroDCorrect(nb)){
                                        heteroD[i] = a;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    heteroD[i] = a;
                }
            } else {
                if (isNGenAble(a)) {
                    heteroD[i] = a;
                }
            }
        }
    }

    private boolean isAccGroupMember(int don, int acc){
        int gIndacc=polarGroups.groupIndex[acc];
        int gIndon=polarGroups.groupIndex[don];
        if (gIndacc==gIndon) return true;
        return false;
    }

    /**
     * With nGeneric off, every attack is allowed. Otherwise the earlier checks win: the
     * aromatic-donor, aliphatic-acceptor case, then the carboxy codes, then group membership, then
     * the refusal of a 2150 pair. Moving a check changes the results.
     */
    private boolean isNGenAbleAttack(int acc, int don, int dist) {
        if (!nGeneric) {
            return true;
        }

        if (isArA(don) && !isArA(acc)) {
            int pc=protonC[don];
            if (pc==6){
                int pc1=protonC[acc];
                if (isAraKeto2(acc) && pc1 !=6) return true;
                return false;
            }
            if (isAraKeto2(acc)) return true;
        }

        // The code -1 is the only one that takes the element-based tests. Any other code only
        // tests for the 950 donor with 1700 acceptor pair.
        if (polarGroups.carboxy[don] == -1) {
            int pc = protonC[don];
            if ((pc == 7 || pc == 15) && protonC[acc] != 6) return true;
            if (isNbKETOExist(don) && (isDonor(don) || forcedA[acc])) {
                if (isArA(acc) && pc == 6) return false;
                return true;
            }
            if (isJumperCarbon(don)) return true;
        } else {
            if (polarGroups.carboxy[don] == 950 && polarGroups.carboxy[acc] == 1700) return true;
        }

        if (isAccGroupMember(don,acc))  return true;
        if (polarGroups.carboxy[acc] == 2150 && polarGroups.carboxy[don] == 2150) return false;

        // An acceptor with chargeState 900 and no initial hydrogens is refused.
        if (polarGroups.chargeState[acc] == 900) {
            if (initHCount[acc] == 0) return false;
        }

        // For a non-carbon aliphatic donor, any non-carbon acceptor is allowed, aromatic or not. A
        // carbon acceptor is allowed only when it is aliphatic.
        if (protonC[don] != 6 && !isArA(don)) {
            if (protonC[acc] != 6) {
                if (!isArA(acc)) {
                    return true;
                }
                if (isArA(acc)) {
                    return true;
                }
            } else {
                if (!isArA(acc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Atoms whose carboxy code is not -1 always pass, except aromatic atoms for which isGProtAraC
     * holds.
     */
    private boolean isNGenAble(int ai) {
        if (!nGeneric) return true;
        if (isArA(ai) && isGProtAraC(ai)) return false;

        if (polarGroups.carboxy[ai] == -1) {
            if (isNbKETOExist(ai) && (isDonor(ai) || forcedA[ai])) return true;
            if (isJumperCarbon(ai)) return true;
            return false;
        }
        return true;
    }

    /**
     * Only an aromatic carbon acceptor is refused, and only when nGeneric and protectAromacity are
     * both on.
     */
    private boolean isNGenAbleAra(int ai) {
        if (!nGeneric) return true;
        if (!protectAromacity) return true;
        if (!isArA(ai)) return true;
        if (!isAcceptor(ai)) return true;
        if (protonC[ai] == 6) return false;
        return true;
    }

    /**
     * True when a neighbour is a carbon with carboxy code 1.
     */
    private boolean isNbKETOExist(int ai) {
        int l = cHtab[ai].length;
        int ac = oMol.getAtomCount();
        for (int i = 0; i < l; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac && polarGroups.carboxy[nb] == 1 && protonC[nb] == 6) return true;
        }
        return false;
    }

    private boolean isAraOpen(int sa, int acc) {
        int dist = di[sa][1];
        int donNb = di[sa][2];
        boolean r = isAraOpen(sa, acc, dist, donNb);
        // Retried only for ring atoms, and only after the four-argument check set blockerDonNb.
        // The other neighbour from getNb is used only when its di[..][1] equals that of the first
        // neighbour, so both sit at the same distance. Its result replaces the first one, even
        // when the first was true.
        if (blockerDonNb && rings.isInRing()[sa]) {
            int donNb_ = getNb(sa, donNb);
            if (donNb_ != -1) {
                if (di[donNb_][1] == di[donNb][1]) {
                    r = isAraOpen(sa, acc, dist, donNb_);
                }
            }
        }

        return r;
    }

    /**
     * Every case except an aromatic target passes: generic calculation off, target -1 or a
     * non-aromatic target all return true. The branch taken depends on whether the donor and its
     * neighbour are aromatic and on dist. The method can write forcedA[target] and blockerDonNb as
     * side effects.
     */
    private boolean isAraOpen(int don, int target, int dist, int donNb) {
        if (genericCalc && target != -1) {
            if(isArA(target)){
                int y = -1;

                // Reset here so that only a blocked distance-4 path in this call leaves the flag
                // set for the caller's retry.
                blockerDonNb = false;
                if (isArA(donNb) && !isArA(don)) {
                    if (di[don][1] == 4) {
                        if (isTauPathAllowed44(don, target)) {
                            return true;
                        }
                    }
                    if (di[don][1] == 2) {
                        if (isTauPathAllowed45(don, target)) {
                            return true;
                        }
                    }

                    // Across a fixed bond, the only accepted case is distance 2 where the
                    // neighbour's chain atom is actAtomIndx. actAtomIndx holds whatever an earlier
                    // helper stored, so the order of calls matters.
                    if (isFixedBond(donNb, don)) {
                        if (di[donNb][2] == actAtomIndx && di[don][1] == 2) return true;
                        return false;
                    }

                    if (di[don][1] == 4) {
                        if (!isTauPathAllowed(don, target)) {
                            return false;
                        }
                    }
                    if (di[don][1] == 2) {
                    }
                    return false;
                }

                if (isArA(don)) {
                    if (dist == 2) {
                        if (isTauPathAllowed_3(don, target)) {
                            return true;
                        }

                        if (!isTauPathAllowed3(don, target)) {
                            return false;
                        }

                    } else {
                        if (isTauPathAllowed21(don, target)){
                            return true;
                        }
                        if (!isTauPathAllowed2(don, target)) {
                            return false;
                        }
                        if (isTauPathAllowed_21(don, target)) {
                            return true;
                        }
                        if (isTauPathAllowed22(don, target)) {
                            return true;
                        }
                        if (isTauPathAllowed_22(don, target)) {
                            return true;
                        }
                    }
                    return false;
                }

                if (dist == 2) {
                    if (!isDBonded(donNb)) {
                        if (isTauPathAllowed72(don, target)) {
                            return true;
                        }
                        return false;
                    } else {
                        // When actAtomIndx is the donor or the target, this case is not tested and
                        // the method ends in the final true.
                        if (actAtomIndx != don && actAtomIndx != target) {
                            y = getDonorNb(actAtomIndx);
                            if (y != -1) {
                                if (!isTauPathAllowed100(don, y, target)) {
                                    return false;
                                }
                                return true;
                            } else {
                                if (isTauPathAllowed100(don, -1, target)) {
                                    return true;
                                }
                                return false;
                            }
                        }
                    }
                }
                if (dist == 4) {
                    if (!isDBonded(donNb)) {
                        if (isTauPathAllowed70(don, target)) {
                            return true;
                        }
                        if (isTauPathAllowed71(don, target)) {
                            return true;
                        }
                        return false;
                    } else {
                        if (actAtomIndx != don && actAtomIndx != target) {
                            y = getDonorNb(actAtomIndx);
                            if (y != -1) {
                                if (isTauPathAllowed90(y, target)) {
                                    return true;
                                }
                                if (isTauPathAllowed91(don, target)) {
                                    return true;
                                }
                                if (isTauPathAllowed92(don, target)) {
                                    return true;
                                }
                                if (isTauPathAllowed28(don, target)) {
                                    return true;
                                }
                                return false;

                            } else {
                                // If the atom stored in actAtomIndx is nearer than the donor by
                                // di[..][1], the path is checked from that atom. Otherwise the
                                // checks start from the donor and its neighbour.
                                if (di[actAtomIndx][1] < di[don][1]) {
                                    if (isArA(di[actAtomIndx][2]) && !isArA(actAtomIndx)) {
                                        if (!isTauPathAllowed96(actAtomIndx, target)) {
                                            return false;
                                        }
                                    } else if (isArA(di[actAtomIndx][2]) && isArA(actAtomIndx)) {
                                        if (!isTauPathAllowed97(actAtomIndx, target)) {
                                            return false;
                                        }
                                    } else if (!isTauPathAllowed95(actAtomIndx, target)) {
                                        return false;
                                    }
                                    // This marks the target as a forced acceptor. Later calls to
                                    // isNGenAble, isNGenAbleAttack and the path checks read
                                    // forcedA, so this changes their outcome.
                                    if (isTauPathAllowed97(actAtomIndx, target)) {
                                        forcedA[target] = true;
                                    }
                                    return true;
                                } else {
                                    if (isTauPathAllowed98(don, donNb, target)) {
                                        return true;
                                    }
                                    if (isTauPathAllowed99(don, donNb, target)) {
                                        return true;
                                    }
                                    // lets the caller retry through another neighbour of the donor
                                    blockerDonNb = true;
                                    return false;
                                }
                            }
                        }
                    }
                }
                return true;
            }
            return true;
        } else
            return true;
    }

    private boolean isTauPathAllowed12(int aliAcc, int araC) {
        if (protonC[aliAcc] != 15) return false;
        final int t = di[aliAcc][2];
        if (getBond(fMol, aliAcc, t, false).getType() == 1) {
            if (forcedA[aliAcc]) return true;
        }
        return false;
    }

    /**
     * Returns false only for element 16 single-bonded to its chain atom, when that atom is neither
     * forced nor an acceptor and the atom has no forced non-carbon neighbour.
     */
    private boolean isTauPathAllowed11(int aliAcc, int aliCDon) {
        if (protonC[aliAcc] != 16) return true;
        final int t = di[aliAcc][2];
        if (getBond(fMol, aliAcc, t, false).getType() != 1) return true;
        if (forcedA[aliAcc]) return true;
        if (isAcceptor(t)) return true;
        int y = getForcedHA(aliAcc);
        if (y != -1) {
            return true;
        } else {
            return false;
        }
    }

    // First non-carbon neighbour forced to be an acceptor, or -1
    private int getForcedHA(int ai) {
        final int ac = oMol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                if (forcedA[nb] && protonC[nb] != 6) {
                    return nb;
                }
            }
        }
        return -1;
    }

    /**
     * Follows the chain in column 2 of di: aliDon, donNb, ara1, ara2, then araC. Both middle atoms
     * must be aromatic.
     */
    private boolean isTauPathAllowed70(int aliDon, int araC) {
        final int donNb = di[aliDon][2];
        final int ara1 = di[donNb][2];
        if (!isArA(ara1)) return false;
        int ara2 = di[ara1][2];
        if (!isArA(ara2)) return false;
        if (di[ara2][2] != araC) {
            return false;
        }
        if (protonC[donNb] != 6) {
            if (isDonor(donNb)) {
                return true;
            }
        } else {
            if (this.isBetaHeteroAccExist(donNb)) {
                return true;
            }
        }

        if (isBetaAliDonOnAlphaAraExist(ara1)) return true;
        return false;
    }

    private boolean isTauPathAllowed71(int aliDon, int araC) {
        final int donNb = di[aliDon][2];
        final int ara1 = di[donNb][2];
        if (!isArA(ara1)) return false;
        final int ara2 = di[ara1][2];
        if (!isArA(ara2)) return false;
        if (di[ara2][2] != araC) return false;
        int Z = getBetaDonOrAcc(ara1);
        if (Z != -1 && isBetaNbAccExist(donNb, aliDon, ara1, Z)) return true;
        return false;
    }

    /**
     * Distance-2 form: the donor's chain atom must lead straight to araC.
     */
    private boolean isTauPathAllowed72(int aliDon, int araC) {
        final int donNb = di[aliDon][2];
        if (di[donNb][2] != araC) return false;
        int Z = getBetaDonOrAcc(araC);
        if (Z != -1 && isBetaNbAccExist(donNb, aliDon, araC, Z)) return true;
        return false;
    }

    /**
     * A double bond between araC and araAc is enough. Otherwise a set actInertAraX refuses the
     * path unless an acceptor or donor neighbour exists.
     */
    private boolean isTauPathAllowed_89(int araAc, int aliCH) {
        final int araC = di[araAc][2];
        if (!isArA(araC)) return false;
        if (protonC[araC] != 6) return false;
        if (getBond(fMol, araC, aliCH, false).getType() != 1) return false;
        if (di[araC][2] != aliCH) return false;
        if (getBond(araC, araAc).getType() == 2) {
            return true;
        }

        if (this.isDBondedExactly(araAc)) {
            if (isArA(actAtomIndx)) {
                if (isAcorDonNbExist(actAtomIndx, araAc)) return true;
                if (actInertAraX != -1) return false;
            }
        }
        return true;
    }

    private boolean isTauPathAllowed_88(int araDon, int aliCH) {
        final int araC = di[araDon][2];
        if (!isArA(araC)) return false;
        if (protonC[araC] != 6) return false;
        if (getBond(fMol, araC, aliCH, false).getType() != 1) return false;
        if (di[araC][2] != aliCH) return false;
        return true;
    }

    /**
     * Bond type 4 is the aromatic bond order. A keto-like araC is refused first.
     */
    private boolean isTauPathAllowed88(int aliAcc, int araC) {
        final int ara = di[aliAcc][2];
        if (!isArA(ara)) return false;
        if (getBond(fMol, ara, aliAcc, false).getType() != 1) return false;
        if (di[ara][2] != araC) return false;
        if (isAraKeto(araC)) return false;
        if (getBond(fMol, ara, araC, false).getType() == 4) return true;
        return false;
    }

    /**
     * A carbon chain atom never passes. Only a non-carbon aliphatic donor, or a forced acceptor,
     * that leads to araC passes.
     */
    private boolean isTauPathAllowed87(int aliAcc, int araC) {
        final int donNb = di[aliAcc][2];
        if (isArA(donNb)) return false;
        if (!isDonor(donNb)) {
            if (!isAcceptor(donNb)) return false;
            if (!forcedA[donNb]) return false;
        }
        if (di[donNb][2] != araC) return false;

        if (protonC[donNb] == 6) {
            if (getBond(fMol, donNb, araC, false).getType() != 1) return false;
            return false;
        }
        return true;
    }

    /**
     * The bound comes from fMol, not oMol. Every neighbour other than ex1 and ex2 is tested
     * against ex3.
     */
    private boolean isBetaNbAccExist(int ai, int ex1, int ex2,int ex3) {
        final int ac = fMol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int z = cHtab[ai][i];
            if (z < ac && (z != ex1 & z != ex2)) {
                if (isAccNbExist(z,ex3)) return true;
            }
        }
        return false;
    }

    private boolean isTauPathAllowed80(int aliAcc, int araC) {
        final int aliAcc_nb = di[aliAcc][2];
        if (isArA(aliAcc_nb)) return false;
        if (!isDonor(aliAcc_nb)) return false;
        final int ara1 = di[aliAcc_nb][2];
        if (!isArA(ara1)) return false;
        if (protonC[aliAcc_nb] != 6) {
            if (isDonor(aliAcc_nb)) {
                return true;
            }
        } else {
            if (this.isBetaHeteroAccExist(aliAcc_nb)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The chain runs aliAcc, donor, aliphatic R1, aromatic ara1, then araC. When R1 has an
     * acceptor neighbour, actAcc is read at once and must be forced.
     */
    private boolean isTauPathAllowed81(int aliAcc, int araC) {
        final int aliAcc_nb = di[aliAcc][2];
        if (!isDonor(aliAcc_nb)) return false;
        if (isArA(aliAcc_nb)) return false;
        final int R1 = di[aliAcc_nb][2];
        if (isArA(R1)) return false;
        final int ara1 = di[R1][2];
        if (!isArA(ara1)) return false;

        if (isAccNbExist(R1,ara1)) {
            if (!forcedA[actAcc])
                return false;
        }
        if (di[ara1][2] != araC) return false;
        if (getBond(fMol, R1, aliAcc_nb, false).getType() != 1) return false;
        if (isDonDonExist(aliAcc_nb,R1)) return true;
        return false;
    }

    /**
     * This is the double-bond variant: the chain atom must be a forced acceptor double-bonded to
     * R1, and R1 needs a donor neighbour.
     */
    private boolean isTauPathAllowed82(int aliAcc, int araC) {
        final int aliAcc_nb = di[aliAcc][2];
        if (isArA(aliAcc_nb)) return false;
        final int R1 = di[aliAcc_nb][2];
        if (isArA(R1)) return false;
        final int ara1 = di[R1][2];
        if (!isArA(ara1)) return false;
        if (di[ara1][2] != araC) return false;
        if (!this.isAcceptor(aliAcc_nb)) return false;
        if (getBond(fMol, R1, aliAcc_nb, false).getType() != 2) return false;
        if (!forcedA[aliAcc_nb]) return false;
        if (!this.isDonorNbExist(R1)) return false;
        if (isDonDonExist(aliAcc_nb,R1)) return true;
        return false;
    }

}
