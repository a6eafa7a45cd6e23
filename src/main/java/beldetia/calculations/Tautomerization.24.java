package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

final public class Tautomerization {

    Molecule oMol;
    Molecule fMol;
    MolAtom[] atomArray;
    int[][] cHtab;
    protected int[][] tPath;
    protected int[][] latentPath;
    int atomCount;
    int tautomerCount;
    int latentTauCount;
    int sphereSize;
    /**
     * di[a] holds {reached flag 1, bond distance from the search start, predecessor atom}. Each
     * calcDelocPath or getChain call rebuilds it.
     */
    int[][] di;
    int[] delocAble;
    /**
     * sAtom is the search queue in visiting order, with -1 past its end. It must hold at least
     * atomCount entries.
     */
    int[] sAtom;
    int[] aAtom;
    int[] initCharge;
    int[] protonC;
    int aSize;
    boolean tauStop;
    boolean latentTauStop;
    boolean latentTautomer;
    boolean restrict;
    boolean pathCheck;
    boolean pathCheckAliAcc;
    boolean allowPosResonance;
    boolean getResStructures = false;
    int tautomerType;
    boolean canReso;
    int pL = 4;
    int latMax = 200;
    boolean sTStop;
    boolean cTStop;
    boolean lTStop;
    boolean[] forcedA;
    boolean tSearch;
    boolean genericCalc;
    boolean nGeneric = false;
    int[] lAra;
    boolean stdCanonic = false;
    int actAtomIndx;
    int actForcedA;

    /**
     * Storing stops once the count reaches aSize - 1. In stdCanonic or canReso mode it also stops
     * once the count passes latMax, for example at 201.
     */
    private void setLatentTauStop(int ltc) {
        if (ltc >= aSize - 1)
            latentTauStop = true;
        else if ((stdCanonic || canReso) && ltc > latMax)
            latentTauStop = true;
    }

    /**
     * tauStop ends any of types 1 to 3. In stdCanonic or canReso mode each of these types also has
     * its own stop flag. Any other type never stops here.
     */
    private boolean isTauStop() {
        if ((tautomerType == 1 || tautomerType == 2) && tauStop)
            return true;
        else if ((tautomerType == 3) && tauStop)
            return true;
        else if (stdCanonic || canReso) {
            if (tautomerType == 1)
                return sTStop;
            else if (tautomerType == 2)
                return cTStop;
            else if (tautomerType == 3)
                return lTStop;
        }
        return false;
    }

    private void storeLatentPath(int don, int acc, int ti) {
        setTauStop(tautomerCount);
        setLatentTauStop(latentTauCount);
        if (isLatentPathStoredYet(don, acc, ti)) {
            latentTautomer = false;
        } else {
            // A path is copied only while latentTautomer is set and the stop is not reached, so
            // latentTauCount never exceeds aSize - 1. The flag is cleared after storing or on a
            // duplicate, but it stays set when the stop refuses the store.
            if (latentTautomer && (!latentTauStop)) {
                int L = tPath[ti].length;
                latentPath[latentTauCount] = new int[L];
                for (int i = 0; i < L; i++)
                    latentPath[latentTauCount][i] = tPath[ti][i];
                latentTauCount++;
                latentTautomer = false;
                setLatentTauStop(latentTauCount);
            }
        }
    }

    private boolean isLatentPathStoredYet(int don, int acc, int ti) {
        int L = tPath[ti].length;
        int c = 0;
        for (int i = 0; i < latentTauCount; i++) {
            if (latentPath[i].length == L) {
                // A stored path counts as a duplicate only when it has the same length, acc first,
                // don last and the same atoms in the same order.
                if ((latentPath[i][0] == acc) && (latentPath[i][L - 1] == don)) {
                    c = 0;
                    for (int j = 0; j < L; j++) {
                        if (latentPath[i][j] == tPath[ti][j])
                            c++;
                    }
                    if (c == L)
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isReverseLPathStoredYet(int don, int acc, int ti, int ltc) {
        int L = latentPath[ti].length;
        int c = 0;
        for (int i = 0; i < ltc; i++) {
            if (latentPath[i].length == L && i != ti) {
                if ((latentPath[i][0] == don) && (latentPath[i][L - 1] == acc)) {
                    c = 0;
                    for (int j = 0; j < L; j++) {
                        // This compares against latentPath[ti] reversed, so [3,5,7] matches a
                        // stored [7,5,3]. Entry ti is skipped so that it is not matched with
                        // itself.
                        if (latentPath[i][j] == latentPath[ti][L - 1 - j])
                            c++;
                    }
                    if (c == L) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * delocAble holds 1 for atoms that pass isRightAtom and -1 for all others.
     */
    private void setDelocAbleAtoms() {
        delocAble = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            delocAble[i] = -1;
            if (isRightAtom(i))
                delocAble[i] = 1;
        }
    }

    /**
     * protonC holds the atomic number, and the length of an atom's cHtab row is used as its
     * neighbour count.
     */
    private boolean isRightAtom(int atom) {
        int protonCount = protonC[atom];
        if (protonCount == 1) { // H atom
            return false;
        }
        // Without getResStructures, N or P with three neighbours needs H, a double bond, a
        // radical, or aromaticity plus a charge or double bond. With four neighbours it qualifies
        // only when neutral, and with any other count it always qualifies.
        if ((protonCount == 7) || (protonCount == 15)) { // N && P
            if (cHtab[atom].length == 3) {
                if (getResStructures) {
                    return true;
                } else {
                    if (isHExist(atom))
                        return true;
                    else if (isArA(atom)) {
                        if (atomArray[atom].getCharge() != 0)
                            return true;
                        else
                            return isDBonded(atom);
                    } else if (isDBonded(atom))
                        return true;
                    else if (isRadical(atom))
                        return true;
                    return false;
                }
            } else if (cHtab[atom].length != 4) {
                return true;
            } else if (cHtab[atom].length == 4) {
                if (atomArray[atom].getCharge() == 0)
                    return true;
                else
                    return false;
            }
        } else if (protonCount == 6) { // C
            // Carbon with four neighbours qualifies only as a donor or acceptor; with any other
            // count it always qualifies.
            if (cHtab[atom].length != 4) {
                return true;
            } else if ((isAcceptor(atom)) || (isDonor(atom)))
                return true;
            else
                return false;
        } else if (getResStructures) {
            return true;
        } else {
            if (isDBonded(atom))
                return true;
            else if (isHExist(atom))
                return true;
            else if (isRadical(atom))
                return true;
            else if (atomArray[atom].getCharge() != 0)
                return true;
        }
        return false;
    }

    public void calcDelocPath(int acc, int resA, int resB) {
        int actAtom = acc;
        sphereSize = 0;
        allowPosResonance = false;
        // di is reallocated on every call, so earlier search results are lost.
        di = new int[atomCount][3];
        for (int i = 0; i < atomCount; i++)
            sAtom[i] = -1;
        int distance = 1;
        boolean sChange = true;
        boolean jump = false;
        int i = 0;
        int y = atomCount + 1;

        // This caps the depth for the generic aliphatic-acceptor search. With pL 4 the loop stops
        // once distance reaches 5, so atoms up to 4 bonds away are recorded.
        if ((genericCalc) && (pathCheckAliAcc))
            y = pL + 1;

        // The search is breadth-first over cHtab: the neighbours of the current atom get a
        // distance, then the next queued atom becomes current. It stops when the queue runs out,
        // the depth cap is reached or atomCount atoms have been dequeued.
        while ((distance < y) & (sChange)) {
            sChange = false;
            int length = cHtab[actAtom].length;
            for (int j = 0; j < length; j++) {
                int pa = cHtab[actAtom][j];
                jump = false;
                // Indices at or above atomCount in cHtab are not searched.
                if (pa < atomCount) {
                    if (restrict) {
                        // Only the step from resB to resA is cut; the step from resA to resB may
                        // still be walked.
                        if ((actAtom == resB) && (pa == resA)) {
                            jump = true;
                        }
                        if (pathCheck) {
                            // isPathBlockingAliAtom reads di while this search is still running,
                            // so its distance checks see only atoms reached so far.
                            if (isPathBlockingAliAtom(pa, acc, oMol)) {
                                jump = true;
                            }
                        }
                    }
                    if (tSearch) {
                        if (isExclAli(actAtom) && (isExclAli(pa))) {
                            jump = true;
                        } else if (isExclAra(pa) && isExclAra(actAtom)) {
                            int t = getBond(fMol, pa, actAtom, false).getType();
                            if (t != 4) {
                                jump = true;
                            }
                            if (isDBondedExactly(pa) && (!forcedA[actAtomIndx])) {
                                if (isEcxlAraNbExist(pa, actAtom)) {
                                    jump = true;
                                }
                            }
                        } else if (isExclAra(pa)) {
                            if (isDBondedExactly(pa) && isExclAra(actAtomIndx)) {
                                if (isEcxlAraNbExist(actAtomIndx, pa))
                                    if (allOtherNbExcluded(pa, actAtom)) {
                                        jump = true;
                                    }
                            }
                        } else if (isExclAli(pa)) {
                            if (allOtherNbExcluded(pa, actAtom))
                                jump = true;
                        }
                    }
                    if (!jump) {
                        // The start atom is never queued and every other atom is queued at most
                        // once, so sphereSize stays below atomCount.
                        if ((di[pa][0] != 1) && (pa != acc)) {
                            if (delocAble[pa] == 1) {
                                if (!isBlocking(pa)) {
                                    di[pa][0] = 1;
                                    di[pa][1] = distance;
                                    di[pa][2] = actAtom;
                                    sAtom[sphereSize] = pa;
                                    sphereSize++;
                                    if (initCharge[pa] > 0)
                                        allowPosResonance = true;
                                }
                            }
                        }
                    }
                }
            }
            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
            } else
                sChange = false;
            i++;
            if (i == atomCount) {
                sChange = false;
            }

        }
        // The start gets reached flag 1 and distance 0 only when some atom was reached; otherwise
        // di[acc] stays all zero.
        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;
            if (initCharge[acc] > 0)
                allowPosResonance = true;
        }
        // A positive initial charge on any reached atom or on the start allows positive resonance.
        // getResStructures always allows it.
        if (getResStructures) {
            allowPosResonance = true;
        }
    }

    private boolean isEcxlAraNbExist(int pa, int actAtom) {
        int L = cHtab[pa].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[pa][i];
            if (nb < atomCount && nb != actAtom) {
                if (isArA(nb)) {
                    if (isExclAra(nb))
                        return true;
                }

            }
        }
        return false;
    }

    /**
     * True only for an excluded aliphatic atom whose sphere count is negative.
     */
    private boolean isEndExclAli(int pa) {
        int nbc = 0;
        if (isExclAli(pa))
            nbc = getNbSphereAtomCount(pa);
        if (nbc < 0)
            return true;
        return false;
    }

    /**
     * Outside tSearch nothing blocks. Donors and acceptors never block. Excluded non-aromatic
     * atoms block only as terminals, excluded aromatic atoms pass only when isOddAra holds, and
     * all other atoms pass only when isGProtAraC holds.
     */
    private boolean isBlocking(int ai) {
        if (tSearch) {
            if (isDonor(ai))
                return false;
            if (isAcceptor(ai))
                return false;
            if (isExcludedAtom(ai)) {
                if (!isArA(ai)) {
                    if (isExcludedTerminal(ai))
                        return true;
                    else
                        return false;
                } else {
                    if (isOddAra(ai))
                        return false;
                }
            } else {
                if (isGProtAraC(ai))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Also true when pa has no neighbour other than ref.
     */
    private boolean allOtherNbExcluded(int pa, int ref) {
        int L = cHtab[pa].length;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[pa][i];
            if (nb < atomCount) {
                if (nb != ref)
                    if (!isExcludedAtom(nb))
                        return false;
            }
        }
        return true;

    }

    /**
     * This applies only in nGeneric mode. Terminal means exactly one neighbour of any
     * tautomer-path kind.
     */
    private boolean isExcludedTerminal(int ai) {
        if (!nGeneric)
            return false;

        int c = 0;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                c = c + (isAnyTauPathKind(nb));
            }
        }
        if (c == 1)
            return true;
        return false;
    }

    /**
     * Returns 0 or 1 so that callers can sum the results.
     */
    private int isAnyTauPathKind(int ai) {
        if (isDonor(ai))
            return 1;
        if (isAcceptor(ai))
            return 1;
        if (isExcludedAtom(ai))
            return 1;
        if (isGProtAraC(ai))
            return 1;
        return 0;
    }

    private boolean isTwoAtomsNb(int a1, int a2) {
        for (int i = 0; i < cHtab[a1].length; i++) {
            if (cHtab[a1][i] == a2)
                return true;
        }
        return false;
    }

    private boolean isTwoForcedANbExist(int pa) {
        boolean x = isForcedAccNbExist(pa, -1);
        if (x) {
            x = isForcedAccNbExist(pa, actForcedA);
            if (x)
                return true;
        }
        return false;
    }

    /**
     * Outside genericCalc nothing blocks. With pathCheckAliAcc, a neighbour of target or an atom
     * with two forced-acceptor neighbours passes.
     */
    private boolean isPathBlockingAliAtom(int pa, int target, Molecule m) {
        if (!genericCalc)
            return false;

        if (pathCheckAliAcc) {
            if (isTwoAtomsNb(pa, target))
                return false;
            if (isTwoForcedANbExist(pa))
                return false;
        }

        // Atoms of atomic number 15, 16, 33, 34 or 52 that fit isAccDonDon pass.
        if (isHasDshellDonDon(pa, m))
            return false;

        // pa blocks only when cond1 holds and no rescue rule fires. cond1 means a double or triple
        // bond to a neighbour that has no other bond. A rescue always wins over cond1.
        boolean cond1 = false;
        boolean rescue = false;
        boolean paHasAccNb = false;
        boolean carbonDonorNb = false;
        boolean anyExist = false;
        int carbonDonor = 0;
        int carbonDonorCount = 0;

        // The flags below are set while the neighbours are scanned. Rules that read paHasAccNb,
        // carbonDonorNb, carbonDonor or carbonDonorCount therefore see only neighbours that come
        // earlier in cHtab order, so reordering cHtab can change the result. An aromatic pa never
        // blocks.
        if (!isArA(pa)) {
            for (int i = 0; i < cHtab[pa].length; i++) {
                int nb = cHtab[pa][i];
                if (nb < atomCount) {
                    MolBond b = getBond(m, nb, pa);
                    int bt = b.getType();
                    if (bt == 2 || bt == 3) { //DB or TB
                        int bc = 0;
                        if (m.getAtom(nb).getBondCount() == 1) {
                            cond1 = true;
                            bc = m.getAtom(pa).getBondCount();
                            if (bc == 2) {
                                rescue = true;
                            } else if (bc == 3) {
                                // This needs two carbon-donor counts from earlier neighbours. A
                                // carbon donor that also has a carbon donor neighbour counts
                                // twice.
                                if (carbonDonorCount >= 2)
                                    rescue = true;
                            }
                            if (bc == 4) {
                                if (forcedA[nb])
                                    rescue = true;
                            }
                            if (isAccDonPa(-1, target, true)) {
                                rescue = true;
                            }
                        } else {
                            if (isDonorNbExist(nb)) {
                                rescue = true;
                            }
                        }

                        if ((m.getAtom(nb).getAtno() != 6) && isAcceptor(nb)) {
                            paHasAccNb = true;
                            bc = m.getAtom(pa).getBondCount();
                            if ((m.getAtom(pa).getAtno() == 7) && (bc == 3)) {
                                rescue = true;
                            }

                            if (carbonDonorNb) {
                                if (isDistCorrect(carbonDonor))
                                    rescue = true;
                                else if (isAccDonPa(carbonDonor, target, false)) {
                                    rescue = true;
                                }
                            }
                        }
                    } else if (bt == 1) { //single
                        if (m.getAtom(nb).getAtno() == 6) { //carbon
                            if (isDonor(nb)) {
                                if (isNbHeteroDonorExist(nb, pa, m)) {
                                    rescue = true;
                                } else if (isNbHeteroAccExist(nb, pa, m)) {
                                    rescue = true;
                                } else {
                                    if (paHasAccNb) {
                                        if (isDistCorrect(nb)) {
                                            rescue = true;
                                        }
                                    }
                                }
                                if (isDonorHasDonorNb(nb, pa, m)) {
                                    carbonDonorCount++;
                                    if (paHasAccNb) {
                                        rescue = true;
                                    }
                                }
                                carbonDonorNb = true;
                                carbonDonor = nb;
                                carbonDonorCount++;
                            } else {
                                if (isAcceptor(nb)) {
                                    if (isAccHeteroAccExist(nb, pa, m)) {
                                        if (m.getAtom(nb).getAtno() != 6) {
                                            // actAtomIndx was set by the isAccHeteroAccExist call
                                            // just above to the matching acceptor, so this call
                                            // must stay right after it.
                                            if (isAccAccD(1, nb, actAtomIndx)) {
                                                rescue = true;
                                            }
                                        } else {
                                            if (m.getAtom(pa).getAtno() == 15) {
                                                rescue = true;
                                            } else {
                                                if (isAccAccD(2, nb, actAtomIndx)) {
                                                    rescue = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } else {
                            if (isDonor(nb)) {
                                anyExist = false;
                                if (paHasAccNb) {
                                    anyExist = true;
                                } else if (isAccNbExist(nb)) {
                                    anyExist = true;
                                }
                                if (anyExist) {
                                    if (isDonorNbExist(nb, pa))
                                        rescue = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (rescue)
            return false;
        if (cond1)
            return true;
        return false;
    }

    /**
     * True when d was reached in the current search exactly two bonds from its start.
     */
    private boolean isDistCorrect(int d) {
        if ((di[d][0] == 1) && (di[d][1] == 2)) {
            return true;
        }
        return false;
    }

    private boolean isAccDonPa(int don, int target, boolean getAlpha) {
        // With getAlpha the don argument is ignored and every donor neighbour of target is tried.
        if (getAlpha) {
            for (int i = 0; i < cHtab[target].length; i++) {
                int nb = cHtab[target][i];
                if (isDonor(nb)) {
                    if (isA_Don_Pa(nb, target)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return isA_Don_Pa(don, target);
        }


    }

    /**
     * don must have been reached one bond from the start with target as its predecessor, so this
     * holds only when target is the search start.
     */
    private boolean isA_Don_Pa(int don, int target) {
        if ((di[don][0] == 1) && (di[don][1] == 1)
                && (di[don][2] == target))
            return true;
        return false;
    }

    private boolean isHasDshellDonDon(int ai, Molecule m) {
        int pc = m.getAtom(ai).getAtno();
        if (pc == 15 || pc == 16 || pc == 33 || pc == 34 || pc == 52)
            if (isAccDonDon(ai)) {
                return true;
            }
        return false;
    }

    /**
     * True when a donor or H-bearing neighbour leads on to another such atom or to a keten
     * pattern. Also true when a non-donor neighbour is a keten centre, when there are exactly two
     * acceptor neighbours plus more than one donor neighbour, or via isTriAccDon.
     */
    private boolean isAccDonDon(int acc) {
        int nbac = 0;
        int nbdon = 0;
        for (int i = 0; i < cHtab[acc].length; i++) {
            int nb = cHtab[acc][i];
            if (nb < atomCount) {
                if ((isDonor(nb)) || (isHExist(nb))) {
                    nbdon++;
                    for (int ii = 0; ii < cHtab[nb].length; ii++) {
                        int nnb = cHtab[nb][ii];
                        if (nnb < atomCount) {
                            if (nnb != acc) {
                                if ((isDonor(nnb)) || (isHExist(nnb)))
                                    return true;
                                else {
                                    if (isKeten(nnb, nb))
                                        return true;
                                }
                            }
                        }
                    }
                } else {
                    if (isKeten(nb, acc))
                        return true;
                    else {
                        if (isAcceptor(nb))
                            nbac++;
                    }
                }
            }
        }
        // nbac counts only neighbours that are neither donors nor H-bearing.
        if (nbac == 2) {
            if (nbdon > 1)
                return true;
        }
        if (isTriAccDon(acc))
            return true;
        return false;
    }

    /**
     * True when ai has exactly two neighbours for which isDBondedExactly holds and one of them is
     * acc.
     */
    private boolean isKeten(int ai, int acc) {
        int c = 0;
        boolean cond = false;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isDBondedExactly(nb)) {
                    c++;
                    if (nb == acc)
                        cond = true;
                }
            }
        }
        if ((c == 2) && (cond))
            return true;
        return false;
    }

    /**
     * With rdc 1, any donor neighbour of acc2 other than acc1 is enough. Any other rdc also needs
     * that donor to have a donor or H-bearing neighbour besides acc2.
     */
    private boolean isAccAccD(int rdc, int acc1, int acc2) {
        for (int i = 0; i < cHtab[acc2].length; i++) {
            int nb = cHtab[acc2][i];
            if (nb < atomCount && nb != acc1) {
                if (isDonor(nb)) {
                    if (rdc == 1)
                        return true;
                    else {
                        for (int ii = 0; ii < cHtab[nb].length; ii++) {
                            int nnb = cHtab[nb][ii];
                            if (nnb < atomCount && nnb != acc2) {
                                if ((isDonor(nnb)) || (isHExist(nnb)))
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isNbHeteroDonorExist(int don1, int pa, Molecule m) {
        int L = cHtab[don1].length;
        // A donor without exactly four neighbours is considered only when it is charged.
        if (L != 4) {
            int chg = m.getAtom(don1).getCharge();
            if (chg == 0)
                return false;
        }
        for (int i = 0; i < cHtab[don1].length; i++) {
            int nb = cHtab[don1][i];
            if (nb < atomCount && nb != pa) {
                if (isDonor(nb)) {
                    if (m.getAtom(nb).getAtno() != 6)
                        return true;
                    else if (isAcceptor(pa))
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isNbHeteroAccExist(int don1, int pa, Molecule m) {
        int L = cHtab[don1].length;
        if (L != 4) {
            int chg = m.getAtom(don1).getCharge();
            if (chg == 0)
                return false;
        }
        for (int i = 0; i < cHtab[don1].length; i++) {
            int nb = cHtab[don1][i];
            if (nb < atomCount && nb != pa) {
                if (isAcceptor(nb)) {
                    if (m.getAtom(nb).getAtno() != 6)
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isDonorHasDonorNb(int don1, int pa, Molecule m) {
        int L = cHtab[don1].length;
        // As in the two methods above, a neutral donor without exactly four neighbours gives
        // false.
        if (L != 4) {
            int chg = m.getAtom(don1).getCharge();
            if (chg == 0)
                return false;
        }
        for (int i = 0; i < cHtab[don1].length; i++) {
            int nb = cHtab[don1][i];
            if (nb < atomCount && nb != pa) {
                if ((isDonor(nb)) || isPreDonor(nb)) {
                    if (m.getAtom(nb).getAtno() == 6)
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isPreDonor(int ai) {
        int L = cHtab[ai].length;
        if (L == 4)
            if (isHExist(ai))
                return true;
        return false;
    }

    /**
     * A hetero acceptor neighbour needs a double bond to acc1. A carbon acceptor neighbour also
     * needs H on both atoms.
     */
    private boolean isAccHeteroAccExist(int acc1, int pa, Molecule m) {
        for (int i = 0; i < cHtab[acc1].length; i++) {
            int nb = cHtab[acc1][i];
            if (nb < atomCount && nb != pa) {
                if (isAcceptor(nb)) {
                    if (m.getAtom(nb).getAtno() != 6) {
                        if (getBond(m, acc1, nb).getType() == 2) {
                            // Side effect: actAtomIndx receives the matched acceptor, which
                            // isAccAccD reads in isPathBlockingAliAtom.
                            actAtomIndx = nb;
                            return true;
                        }
                    } else {
                        if (isHExist(acc1) && isHExist(nb)) {
                            if (getBond(m, acc1, nb).getType() == 2) {
                                actAtomIndx = nb;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isTriAccDon(int pa) {
        for (int i = 0; i < cHtab[pa].length; i++) {
            int nb = cHtab[pa][i];
            if (nb < atomCount) {
                if (isTripleBondExist(nb)) {
                    // isTripleBondExist has just set actAtomIndx to the triple-bond partner of nb,
                    // so these checks look at that partner's neighbours. The call order must be
                    // kept.
                    if (isDonorNbExist(actAtomIndx))
                        return true;
                    if (isAcceptorNbExist(actAtomIndx, nb))
                        return true;
                }
            }
        }
        return false;
    }

    private boolean isTripleBondExist(int ai) {
        if (isArA(ai))
            return false;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                // Side effect: actAtomIndx receives the triple-bonded neighbour, for the caller to
                // read.
                if (getBond(ai, nb).getType() == 3) {
                    actAtomIndx = nb;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAcceptorNbExist(int ai, int t) {
        if (isArA(ai))
            return false;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount && nb != t) {
                if (isAcceptor(nb))
                    return true;
            }
        }
        return false;
    }

    /**
     * This is the same breadth-first walk as calcDelocPath, but over the molecule's bonds, with no
     * filtering and no depth cap. m.indexOf must give indices below atomCount.
     */
    private void getChain(Molecule m, int acc) {
        int actAtom = acc;
        sphereSize = 0;
        di = new int[atomCount][3];
        for (int i = 0; i < atomCount; i++)
            sAtom[i] = -1;
        int distance = 1;
        boolean sChange = true;
        int i = 0;
        int y = atomCount + 1;
        MolAtom a = m.getAtom(actAtom);
        int bc = a.getBondCount();
        while ((distance < y) & (sChange)) {
            sChange = false;

            for (int j = 0; j < bc; j++) {
                MolBond b = a.getBond(j);
                MolAtom aa = b.getOtherAtom(a);
                int pa = m.indexOf(aa);
                if ((di[pa][0] != 1) && (pa != acc)) {
                    di[pa][0] = 1;
                    di[pa][1] = distance;
                    di[pa][2] = actAtom;
                    sAtom[sphereSize] = pa;
                    sphereSize++;
                }
            }
            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
                a = m.getAtom(actAtom);
                bc = a.getBondCount();
            } else
                sChange = false;
            i++;
            if (i == atomCount) {
                sChange = false;
            }

        }
        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;
        }


    }

    private boolean isArA(int atom, Molecule m) {
        MolAtom a = m.getAtom(atom);
        if (a.hasAromaticBond()) {
            return true;
        }
        return false;
    }

    /**
     * -1 and out-of-range indices are never aromatic. In type 3, lAra also marks atoms as
     * aromatic.
     */
    private boolean isArA(int atom) {
        if (atom == -1)
            return false;
        if (atom >= atomCount)
            return false;
        if (aAtom[atom] == 1)
            return true;
        if (this.tautomerType == 3) {
            if (lAra[atom] == 1)
                return true;
        }
        return false;
    }
}
