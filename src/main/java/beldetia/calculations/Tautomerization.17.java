package beldetia.calculations;

public final class Tautomerization {
    private PolarGroups polarGroups;
    int[][] cHtab;
    int[] Acceptors;
    int[] Donors;
    int dCount;
    int aCount;
    /**
     * One row per tautomer, with the acceptor marked 1 and the donor marked -1 at their
     * donor/acceptor indices.
     */
    protected int[][] tAtoms;
    protected int[][] tPath;
    int atomCount;
    int tautomerCount;
    int latentTauCount;
    int[] delocAble;
    int[][] tHCount;
    int[][] tECount;
    int[][] tLPCount;
    int[][] tRCount;
    int[][] implicitRCount;
    int[] initHCount;
    int[] initRCount;
    int[] gn;
    int[] nbCount;
    int[] protonC;
    int[] donorType;
    int[] acceptorType;
    int actMultiplicity;
    boolean latentTauStop;
    boolean baseTautomer;
    boolean latentTautomer;
    boolean latentTCreation;
    boolean chargeFlag;
    boolean falseTautomer;
    boolean DDorAACouple;
    boolean radicalExist;
    boolean TauCreated;
    boolean methylDonor;
    int ActDonorType;
    int ActAcceptorType;
    boolean getResStructures = false;
    boolean getMajorRestructures = true;
    int tautomerType;
    int[] IslandIndex;
    boolean protectAromacity = true;
    boolean oneCR4Allowed = false;
    boolean excludeAntiAromaticity = true;
    boolean protectRadicalCount = true;
    int araCount;
    int[][] tauCouples;
    boolean[] upari;

    protected int getRadCount(int tindex) {
        if (radicalExist) {
            int rc = 0;
            // The index equal to tautomerCount reads the initial radical counts instead of a
            // stored tautomer. Without radicals the result is 0 and nothing is summed.
            if (tindex == tautomerCount) {
                for (int i = 0; i < atomCount; ++i) {
                    rc += initRCount[i];
                }
            } else {
                for (int i = 0; i < atomCount; ++i) {
                    rc += getResonantRCount(i, tindex);
                }
            }
            return rc;
        }
        return 0;
    }

    private void initSimpleTauCreation() {
        
        this.baseTautomer = true;
        this.latentTCreation = false;
        this.DDorAACouple = false;
        // tautomerType 1 enables the charge-migration rule, the aromatic bridge test and the
        // anionic donor case in setDonorType.
        this.tautomerType = 1;
    }

    private void createSimpleTautomers() {
        this.initSimpleTauCreation();
        
        int i;
        for (i = 0; i < this.dCount && !isTauStop(); ++i) {	/* AD couples */
            for (int j = 0; j < this.aCount && !isTauStop(); ++j) {
                int a = this.Acceptors[j];
                int d = this.Donors[i];
                // Only atoms with the same IslandIndex are paired. Each pair is tried in both
                // directions by swapping the donor and acceptor roles.
                if (this.IslandIndex[a] == this.IslandIndex[d]) {	/* same '*' */
                    this.createDelocIsland(d, a);
                    a = this.Donors[i];
                    d = this.Acceptors[j];
                    this.createDelocIsland(d, a);
                }
            }
        }
        
        // DDorAACouple stays true after these loops. The j > i bounds visit each unordered pair
        // once, and the role swap covers the other direction.
        this.DDorAACouple = true; /* AA and DD couple */
        for (i = 0; i < this.dCount - 1 && !isTauStop(); ++i) {	/* DD couples */
            for (int j = i + 1; j < this.dCount && !isTauStop(); ++j) {
                int a = this.Donors[j];
                int d = this.Donors[i];
                if (this.IslandIndex[a] == this.IslandIndex[d]) {
                    this.createDelocIsland(d, a);
                    a = this.Donors[i];
                    d = this.Donors[j];
                    this.createDelocIsland(d, a);
                }
            }
        }
        for (i = 0; i < this.aCount - 1 && !isTauStop(); ++i) {	/* AA couples */
            for (int j = i + 1; j < this.aCount && !isTauStop(); ++j) {
                int a = this.Acceptors[j];
                int d = this.Acceptors[i];
                if (this.IslandIndex[a] == this.IslandIndex[d]) {
                    this.createDelocIsland(d, a);
                    a = this.Acceptors[i];
                    d = this.Acceptors[j];
                    this.createDelocIsland(d, a);
                }
            }
        }

        // The reverse latent path is set only when at least one tautomer exists and latent
        // creation has not been stopped.
        if (this.tautomerCount != 0) {	/* has tautomer and !latentTauStop */
            if (!this.latentTauStop) {
                this.setReverseLPath(this.latentTauCount);
            }
        }

    }

    private int getExpectedTauCount() {
        int c = 0;
        for (int i = 0; i < this.getTCount(); ++i) {
            if (this.tauCouples[i][0] == 0 && this.tauCouples[i][1] == 0) {
                ++c;
            }
        }
        // Numerically rr equals aCount * c: with aCount 3, dCount 2, c 4 it is 1.5 * 8 = 12. With
        // dCount 0, s2 is 0.0 and s3 is infinite or NaN, so rr is NaN and the cast returns 0.
        double s1 = (double) c / this.dCount;
        double s2 = this.dCount * c; /* dCount*c */
        double s3 = (double) this.aCount / this.dCount;	/* aCount / dCount */
        double rr = s3 * s2;
        return (int) rr;
    }

    private void setDonorType(int don, int ti) {	/* check valenceDonor */

        this.donorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.donorType[i] = -1;
        }

        // tPath layout: index 0 is the acceptor, index 1 its neighbour, the last index the donor
        // and the one before it the donor's neighbour. A path therefore needs at least two atoms;
        // with exactly two, don equals accNb and the donor is bonded straight to the acceptor.
        int donNb = this.tPath[ti][this.tPath[ti].length - 2]; /* don's neighbour */
        int acc = this.tPath[ti][0];	/* AcceptorIndex */
        int accNb = this.tPath[ti][1];	/* acc's neighbour */
        int lpc = this.getParentLPCount(don);
        int pchg;
        int dbc = 0;
        this.methylDonor = false;
        // actMultiplicity says how many donorType/acceptorType entries the callers read: 1 by
        // default, 6 for a radical donor or when resonance structures are requested. Entries left
        // at -1 are disabled.
        this.actMultiplicity = 1;

        if (this.radicalExist) {
            if (this.getParentRCount(don) > 0) {
                this.donorType[4] = 8;
                this.donorType[5] = 7;
                if (this.getBondType(acc, accNb) > 1) {
                    this.donorType[0] = 1;
                }
                this.actMultiplicity = 6;
            }
        }
        if (this.getResStructures) {
            if (this.isCoordinativeBondExist(don)) {
                for (int i = 0; i < 6; ++i) {
                    this.donorType[i] = 10;
                    return;
                }
            }
            this.actMultiplicity = 6;
            pchg = this.getParentCharge(don);
            dbc = this.getParentBType(don, donNb);

            if (lpc > 0) {
                this.donorType[1] = 3;
            }

            if (pchg < 0) {
                if (lpc > 0) {
                    this.donorType[1] = 3;
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                    if (this.donorType[0] == 1) {
                        this.donorType[3] = 6;
                    }
                }
            }

            if (dbc > 1) {
                if (pchg == 0 || pchg > 0)
                {
                    this.donorType[2] = 2;
                }
                if (this.donorType[0] == 1) {
                    this.donorType[3] = 6;
                }
            }

            if (pchg == 0) {
                if (this.isSingleBonded(don)) {
                    if (this.protonC[don] != 6 && lpc > 0) {
                        if (this.isMetalNbExist(don)) {
                            this.donorType[1] = 10;
                        } else {
                            this.donorType[1] = 3;
                        }
                    }
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                } else {

                    this.donorType[2] = 2;
                }
            }

        } /* NOT GETRESTRUCTURES */ else {
            if (!this.getChargeFlag() && !this.radicalExist) {
                if (this.isSingleBonded(don)) {
                    if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                        this.methylDonor = true;
                        this.donorType[0] = 3;
                    } else if (lpc > 0) {
                        pchg = this.getParentCharge(don);
                        if (this.getParentHCount(don) != 0) {
                            this.methylDonor = true;
                            this.donorType[0] = 3;
                        } else if (this.tautomerType == 1 && pchg == -1) {
                            this.donorType[0] = 3; /* allows rsNao-*/

                        }
                    } else if (this.protonC[don] > 10 && this.getParentHCount(don) != 0) {
                        this.methylDonor = true;
                        this.donorType[0] = 3;

                    }
                } else if (lpc > 0) {
                    if (this.getParentHCount(don) != 0) {
                        if (this.isTerminalKetene(don)) {
                            this.donorType[0] = 3;
                        }
                    } else if (this.getParentCharge(don) < 0) {
                        this.donorType[0] = 3; /* allows rsNao- */

                    }
                } else if (this.isCHdbX(don)) {
                    this.donorType[0] = 3;
                }
            } else {
                pchg = this.getParentCharge(don);
                dbc = this.getBondType(don, donNb);
                if (this.donorType[0] != 1)
                {
                    if (pchg < 0) {
                        if (lpc != 0)
                        {
                            if (this.isRightLP(don)) {
                                this.donorType[0] = 3;
                            } else if (dbc > 1) {
                                this.donorType[0] = 2;
                            }
                        }
                        else if (dbc > 1) {
                            this.donorType[0] = 2;
                        }
                    } else if (pchg == 0) {
                        if (this.isSingleBonded(don)) {
                            if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                                this.methylDonor = true;
                                this.donorType[0] = 3;

                            } else if (lpc > 0) {
                                this.donorType[0] = 3;
                            }
                        } else if (dbc > 1) {
                            this.donorType[0] = 2; /*0/0& C=N ->CH3*/
                        } else if (dbc == 1) {
                            if (this.protonC[don] == 16 && this.getParentHCount(don) != 0) {
                                this.donorType[0] = 3;
                            }
                        }
                    }
                } else if (dbc > 1 && don == accNb) {
                    this.donorType[0] = 6;
                }
            }
        }
    }

    private boolean isCoordinativeBondExist(int ai) { /* --- */
        int nb;
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            nb = this.cHtab[ai][i];
            // cHtab can list indices at or above atomCount; every neighbour loop skips them.
            if (nb >= this.atomCount) {
                continue;
            }
            if (this.getParentBType(ai, nb) == 9) {
                return true;
            }
        }
        return false;
    }

    private boolean isCHdbX(int a) {
        if (this.isArA(a)) {
            return false;
        }

        if (this.getParentHCount(a) == 0) {
            return false;
        }

        int nb, bt;
        if (this.protonC[a] == 6) {
            if (this.nbCount[a] != 2) {
                return false;
            }
            for (int i = 0; i < this.cHtab[a].length; ++i) {
                nb = this.cHtab[a][i];
                if (nb < this.atomCount) {
                    bt = this.getParentBType(nb, a);
                    if (bt == 2) {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    private boolean isTerminalKetene(int a) {
        // Only protonC 7 atoms with a single neighbour can qualify.
        if (this.protonC[a] != 7) {
            return false;
        }

        if (this.nbCount[a] != 1) {
            return false;
        }

        if (this.isParentTerminalKetene(a)) {
            return true;
        }

        return false;
    }

    private boolean isParentTerminalKetene(int a) {
        int bt, nb;

        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }

            // A neighbour with protonC above 7 ends the search with false, even when a later
            // neighbour would match.
            if (this.protonC[nb] > 7) {
                return false;
            }

            // True when a neighbour double bonded to a has a second double bond to another atom.
            bt = this.getParentBType(nb, a);

            if (bt == -1) {
                return false;
            } else if (bt == 2) {
                int nnb;
                for (int j = 0; j < this.cHtab[nb].length; ++j) {
                    nnb = this.cHtab[nb][j];
                    if (nnb >= this.atomCount || nnb == a) {
                        continue;
                    }
                    bt = this.getParentBType(nnb, nb);

                    if (bt == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isResonantTerminalKetene(int a, int ti) {
        int bt, nb;
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }

            if (this.protonC[nb] > 7) {
                return false;
            }

            // Same test as isParentTerminalKetene but on the bond orders of tautomer ti.
            bt = this.getResonantBondType(nb, a, ti);
            if (bt == -1) {
                return false;
            } else if (bt == 2) {

                int nnb;
                for (int j = 0; j < this.cHtab[nb].length; ++j) {
                    nnb = this.cHtab[nb][j];
                    if (nnb >= this.atomCount || nnb == a) {
                        continue;
                    }

                    bt = this.getResonantBondType(nnb, nb, ti);

                    if (bt == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isRightLP(int don) {
        // An aromatic donor's lone pair counts only when all its bonds are single.
        if (this.isArA(don)) {
            if (!this.isSingleBonded(don)) {
                return false;
            }
        }
        return true;
    }

    private boolean isHSender(int don) {
        // This reads ActDonorType and ActAcceptorType, so it is only meaningful during the
        // multiplicity loop in storeSimpleADorAAorDD.
        if (!this.getResStructures) {
            // Charge -1 stops a methyl donor from sending its proton.
            if (this.methylDonor && (this.getParentCharge(don) != -1)) {
                return true; /* methyl */
            }
            if (this.ActDonorType == 3 && this.ActAcceptorType == 3) {
                if (this.getParentCharge(don) < 0) /*charged */ {
                    return false;
                }

                if (this.getParentHCount(don) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setAcceptorType(int acc, int ti) {	/* check valenceAcceptor */

        int accNb = this.tPath[ti][1];
        int don = this.tPath[ti][this.tPath[ti].length - 1];
        int pchg;
        this.acceptorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.acceptorType[i] = -1;
        }
        int accType = -1;
        boolean find = false;
        // QUESTION marks a positive acceptor doubly bonded to an adjacent donor; the loop below
        // resolves it per entry to 4 for donor type 3 and 5 otherwise.
        int QUESTION = -2;
        boolean RadAcc = false; /* true if parent radicalCount > 0 */

        /* ###### ChargeFull ######### */
        if (this.getChargeFlag() || this.radicalExist) {
            if (this.isCoordinativeBondExist(acc)) {
                for (int i = 0; i < 6; ++i) {
                    this.acceptorType[i] = 10;
                }
            }
            if (this.getParentRCount(acc) > 0) {
                RadAcc = true;
            }
            pchg = this.getParentCharge(acc);
            if (pchg > 0) {
                if (this.getBondType(acc, accNb) > 1) {
                    if (don == accNb) {
                        accType = QUESTION;
                        find = true;
                    } else {
                        if (this.isSingleBonded(acc)) {
                            accType = 4;
                        } else {
                            accType = 5;
                        }
                        find = true;
                    }
                } else {
                    accType = 4;
                    find = true;
                }

            } else if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                if (this.protonC[acc] != 6) {
                    if (this.isMetalNbExist(acc)) {
                        accType = 10;
                    }
                }
                find = true;
            } else {
                if (this.isNeutralHole(acc, ti)) {
                    accType = 4;
                    find = true;
                }
            }
        } else /* ################## NEUTRAL ACCEPTOR ###################### */ {
            if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                find = true;
            } else {

                if (this.isNeutralHole(acc, ti)) {
                    accType = 4;
                    find = true;
                }
            }
        }
        // An acceptor that matched none of the cases above gets type 3.
        if (!find) {
            accType = 3;
        }

        for (int i = 0; i < this.actMultiplicity; ++i) {
            // Types 8, 7 and 6 are kept only when the donor is bonded directly to the acceptor; 8
            // and 7 also need a radical on the acceptor. Otherwise the entry is disabled with -1.
            if (this.donorType[i] == 8) /* di-radical 7 VisibleProton */ {
                if (don == accNb && RadAcc) {
                    this.acceptorType[i] = 8;
                } else {
                    this.donorType[i] = -1;
                }
            } else if (this.donorType[i] == 3 && accType == QUESTION) {
                this.acceptorType[i] = 4;
            } //OXI
            else if (this.donorType[i] == 6) {
                if (don == accNb) {
                    this.acceptorType[i] = 6;
                } else {
                    this.donorType[i] = -1;
                }

            } /* END CASE 6 OXI*/ else if (accType == QUESTION) {
                this.acceptorType[i] = 5;
            } else {
                this.acceptorType[i] = accType;
            }

            if (this.donorType[i] == 1) {
                if (don == accNb) {
                    if (accType != 1) {
                        this.donorType[i] = -1;
                        this.acceptorType[i] = -1;
                    }
                }
            }

            if (this.donorType[i] == 7) /* VISIBLE PROTON */ {
                if (don == accNb) {
                    if (RadAcc) {
                        this.acceptorType[i] = 7;
                    } else {
                        this.donorType[i] = -1;
                        this.acceptorType[i] = -1;
                    }
                } else {
                    this.donorType[i] = -1;
                    this.acceptorType[i] = -1;
                }
            }  // END CASE 7 VisibleProton


        }	// END FOR

    }

    private boolean isNeutralHole(int a, int ti) {

        // A hole needs no lone pair, no radical and a bonding electron count below a full shell.
        if (this.getParentLPCount(a) != 0) {
            return false;
        }
        if (this.getParentRCount(a) != 0) {
            return false;
        }

        int be = this.getBondingECount(a, ti);

        if (this.isOpenShell(a, be)) {
            return true;
        }
        return false;
    }

    private int getBondingECount(int a, int ti) {
        int be = 2 * this.getParentECount(a);
        be += 2 * this.getParentHCount(a);
        int nb;
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }

            // Only bonds to neighbours with delocAble -1 count; bonds inside the delocalised
            // system are left out because the tautomer changes them.
            if (this.delocAble[nb] == -1) {
                be += 2 * this.getBond(a, nb).getType();
            }
        }
        return be;
    }

    private int getValenceCount(int a, int ti) {

        // Atoms outside the donor/acceptor list give -1, which every shell limit below treats as
        // open.
        int ai = this.getDonAccIndex(a);
        if (ai == -1) {
            return -1;
        }
        int RAD1Count = 0;
        int RAD2Count = 0;

        if (this.radicalExist) {
            RAD1Count = this.tRCount[ti][ai];
        }
        RAD2Count = this.implicitRCount[ti][ai];
        int lpc;
        lpc = this.tLPCount[ti][ai];

        int be;
        // Electron count: 2 per E count, 2 per hydrogen, 2 per bond order to non-delocalisable
        // neighbours, 2 per lone pair, plus the radical counts. With one H, one lone pair and two
        // single bonds that is 2 + 4 + 2 = 8.
        be = 2 * this.tECount[ti][a];
        be += 2 * this.tHCount[ti][ai];
        int nb;
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            nb = this.cHtab[a][i];
            if (nb >= this.atomCount) {
                continue;
            }
            if (this.delocAble[nb] == -1) {
                be += 2 * this.getBond(a, nb).getType();
            }
        }

        be += RAD1Count + 2 * lpc + RAD2Count;

        return be;
    }

    private boolean isOpenShell(int a, int ve) {

        // Limits: 8 electrons for protonC up to 10; above that, 12 when the gn value exceeds 5,
        // otherwise 10. A count below the limit is an open shell.
        if (this.protonC[a] <= 10) {
            if (ve < 8) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            if (ve < 12) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] <= 5) {
            if (ve < 10) {
                return true;
            }
        }
        return false;
    }

    private boolean isRightShell(int ai, int ti) {

        int a = this.getDonAccAtom(ai);
        // Atoms that are not on this tautomer's path keep their shell and are accepted, as are
        // atoms with a radical in the parent.
        if (!this.isPathAtom(a, ti)) {
            return true;
        }

        if (this.radicalExist && this.getParentRCount(a) > 0) {
            return true;
        }

        int ve = this.getValenceCount(a, ti);
        // For protonC up to 10 exactly 8 is accepted, and fewer only for protonC 6. Heavier atoms
        // need an even count no larger than their limit.
        if (this.protonC[a] <= 10) {
            if (ve == 8) {
                return true;
            }
            if (ve < 8) {
                if (this.protonC[a] == 6) {
                    return true;
                }
                return false;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            if (ve <= 12) {
                if (!this.isOddNumber(ve)) {
                    return true;
                }
            }
        } else if (this.gn[this.protonC[a]] <= 5) {
            if (ve <= 10) {
                if (!this.isOddNumber(ve)) {
                    return true;
                }
            }
        }
        return false;

    }

    private boolean isPreferedBondChange(int td, int ta, int d, int a) {

        // A donor type of -1 marks a disabled multiplicity entry.
        if (this.ActDonorType == -1) {
            return false;
        }

        if (!this.getResStructures) {

            int chgd = this.getParentCharge(d);
            int chga = this.getParentCharge(a);

            // Outside resonance mode a charged donor or acceptor allows only donor type 3 with
            // acceptor type 3 or 5.
            if (chgd != 0 || chga != 0) {
                if (td != 3) {
                    return false;
                }
                if (ta != 3 && ta != 5) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * --------------------- 
     * STORE SIMPLE AD OR DD OR AA TAUTOMERS 
     * ---------------------
     *
     */
    private void storeSimpleADorAAorDD(int d, int a, int ti) {
        // The slot at index tautomerCount is the working slot: a candidate is built there and
        // becomes a tautomer only when setSimpleTauCounter increments tautomerCount, after which
        // actT moves on to the next free slot.
        int actT = this.tautomerCount; /* tautomerCount has to increase */

        int ai = this.getDonAccIndex(a); /* acc's  index in tAtoms */
        int di = this.getDonAccIndex(d);
        this.tAtoms[actT][ai] = 1;
        this.tAtoms[actT][di] = -1;
        boolean lpStored = false;
        boolean find = false;
        this.setDonorType(d, actT);
        this.setAcceptorType(a, actT);

        this.TauCreated = false;
        this.ActAcceptorType = -1;
        this.ActDonorType = -1;
        if (this.isAllowedCouple(d, a, actT)) {
            for (int i = 0; i < this.actMultiplicity && !isTauStop(); ++i) {
                ActDonorType = this.donorType[i];
                this.ActAcceptorType = this.acceptorType[i];

                this.latentTautomer = false;
                this.TauCreated = false;
                if (this.isPreferedBondChange(this.ActDonorType, this.ActAcceptorType, d, a)) {
                    this.CopyPath(actT, ti);
                    this.setTautomer(actT);
                    if (this.isTautomerRight(actT)) {
                        this.setSimpleTauCounter(actT, d, a);
                        // getExpectedTauCount counts the couples whose two entries are both 0, so
                        // every couple that passes isTautomerRight here is counted, even when
                        // setSimpleTauCounter then rejects it.
                        this.tauCouples[actT][0] = 0; // invalid
                        this.tauCouples[actT][1] = 0; // invalid
                    }
                }
                // The latent path is stored at most once per donor/acceptor couple, whether or not
                // any multiplicity entry produced a tautomer.
                if (!this.TauCreated && !lpStored) {// store the latent path once
                    this.latentTautomer = true;
                    this.storeLatentPath(d, a, actT);
                    lpStored = true;
                }
                if (this.TauCreated) {
                    find = true;
                    if (!lpStored) {// store the latent path once
                        this.latentTautomer = true;
                        this.storeLatentPath(d, a, actT);
                        lpStored = true;
                    }
                    // A tautomer was just committed, so tautomerCount has already moved on; the
                    // acceptor +1 and donor -1 marks are written again into the new working slot
                    // for the next multiplicity entry.
                    actT = this.tautomerCount;
                    this.tAtoms[actT][ai] = 1;
                    this.tAtoms[actT][di] = -1;
                }
            }

            // The working slot at actT has not become a tautomer at this point, whichever path led
            // here.
            this.resetTa(actT);
        } /* IsAllowedCouple */ else {

            this.resetTa(actT);
            this.latentTautomer = true;
            this.storeLatentPath(d, a, actT);
        }

        this.setTauStop(this.tautomerCount);
        if (find) {
            TauCreated = true;
        }
    }

    private void CopyPath(int tnew, int texist) {
        // An existing path is never overwritten. The copy is element by element, so later edits to
        // tPath[tnew] leave tPath[texist] unchanged.
        if (this.tPath[tnew] == null) /* actual tautomer has no path */ {

            int L = this.tPath[texist].length;
            this.tPath[tnew] = new int[L];
            for (int i = 0; i < L; ++i) {
                this.tPath[tnew][i] = this.tPath[texist][i];
            }
        }
    }

    private boolean isIsoSter(int d, int a) {

        if (this.polarGroups.groupProperty[d] == 950) {
            if (this.polarGroups.groupProperty[a] == 3800) {
                return true;
            }
        }
        return false;
    }

    private boolean isChgMigrated(int ai, int ti) {
        // Only in tautomerType 1: an atom whose hydrogen count did not change but whose parent
        // charge is negative has moved charge rather than a proton.
        if (this.tautomerType == 1) {
            if (!this.isHMigrated(ai, ti)) {
                if (this.getParentCharge(ai) < 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isHMigrated(int ai, int ti) {

        if (this.initHCount[ai] != this.getResonantHCount(ai, ti)) {
            return true;
        }
        return false;
    }

    /**
     * ---------------------
     * SET SIMPLE TAU COUNTER
     * ---------------------
     */
    private void setSimpleTauCounter(int ti, int d, int a) {
        this.setBaseHCount(ti);

        // chargeFlag is swapped for the charge-migration result while the counts and checks below
        // run, and restored at the end so the caller's value survives.
        boolean s = this.chargeFlag;
        this.chargeFlag = this.isChgMigrated(d, ti);


        this.setBaseTauCharge(ti);

        this.setTauLPCount(ti);

        if (this.getResStructures && this.getMajorRestructures) {
            if (!this.falseTautomer) {
                this.isLowEnergyLewisStructure(ti);
            }
        }

        if (!this.getResStructures && this.protectRadicalCount) {
            this.isRadicalCountChanged(ti); /* falseTau */
        }

        if (!this.falseTautomer && !this.getResStructures) {
            if (this.protectAromacity) {
                if (!this.isIsoSter(d, a)) {/* protected Sugar dehidrogen*/

                    // When protection applies, the candidate is rejected whenever it has fewer
                    // aromatic atoms than araCount, whatever isDBAraBridgeCreated returns.
                    if (!this.upari[a]) {
                        if (!this.oneCR4Allowed) {
                            int ac = this.getAromaticAtomCount(ti);
                            if (this.araCount > ac) {
                                if (this.isDBAraBridgeCreated(ti, d, a)) {

                                    this.falseTautomer = true;
                                } else {
                                    this.falseTautomer = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!this.falseTautomer && !this.getResStructures) {
            if (this.excludeAntiAromaticity) {
                this.isAntiAromatic(ti);
            }
        }

        // This increment is the only place a tautomer is committed; it needs every check above to
        // have passed and no equal tautomer to exist already.
        if (!this.falseTautomer && !this.isTauExistYet(ti)) {
            this.tautomerCount++; /* ^^^^^^^^^^^^^^^^^^^^^^^^^^ TAUTOMER CREATION !!! ^^^^^^^^^^^^^^^^^^^^^^^^^^ */
            this.TauCreated = true;
        }


        this.chargeFlag = s;
    }

    private boolean isDBAraBridgeCreated(int tchild, int d, int a) {
        int a1 = 0, a2 = 0;
        if (this.tautomerType == 1) {

            // Looks at each consecutive pair of path atoms that are both aromatic.
            for (int i = 0; i < this.tPath[tchild].length - 1; ++i) {
                a1 = this.tPath[tchild][i];
                a2 = this.tPath[tchild][i + 1];

                if (this.isArA(a1) && this.isArA(a2)) {

                    // A bond that was not type 4 in the input but is double in the tautomer counts
                    // as a bridge.
                    if (this.getInputBondType(a1, a2) != 4) {
                        if (this.getResonantBondType(a1, a2, tchild) == 2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void isLowEnergyLewisStructure(int ti) {
        int size = this.dCount + this.aCount;
        int i = 0;

        // A radical increase marks the candidate false but does not return, so the early returns
        // below still run and skip the remaining checks.
        if (this.isRadicalCountIncreased(ti)) {
            this.falseTautomer = true;
        }
        // A structure with fewer charges, or below with fewer radicals, is taken as lower energy
        // and skips every later check.
        if (this.isChgCountDecreased(ti)) {
            return;
        }

        if (this.isRadCountDecreased(ti)) {
            return;
        }

        if (!this.getResStructures) {
            if (this.isAromationBreaked(ti)) {
                this.falseTautomer = true;
            }
        }

        if (this.isMultiChargeFormed(ti)) {
            this.falseTautomer = true;
        }

        if (this.isRingKetenFormed(ti)) {
            this.falseTautomer = true;
        }

        // Each donor/acceptor index is checked until the first rule rejects the candidate. A wrong
        // shell is tolerated when isNO2Form accepts it.
        while (i < size && !this.falseTautomer) {
            if (!this.isRightShell(i, ti)) {
                if (!this.isNO2Form(i, ti)) {
                    this.falseTautomer = true;
                }
            }

            if (this.isChargeRepulsionCouple(i, ti)) {
                this.falseTautomer = true;
            }

            if (this.isCarbonChegedBond(i, ti)) {
                this.falseTautomer = true;
            }

            if (this.tautomerType != 2) {
                if (this.isAllowedChargeFormation(i, ti)) {
                    this.falseTautomer = true;
                }
            }
            ++i;
        }
    }

    private boolean isChgCountDecreased(int ti) {
        // For tautomerType 2 a decrease is never reported.
        if (this.tautomerType != 2) {
            int size = this.dCount + this.aCount;
            int pChgCount = 0; // parrent charge count
            int cChgCount = 0; // curr / resonant charge count
            int c;
            // Absolute charges are summed over donors and acceptors: a parent with +1 and -1 gives
            // 2, so a neutral tautomer, giving 0, counts as a decrease.
            for (int i = 0; i < size; ++i) {
                int a = this.getDonAccAtom(i);
                c = this.getParentCharge(a);
                if (c < 0) {
                    pChgCount += -1 * c;
                } else {
                    pChgCount += c;
                }
                c = this.getResonantCharge(a, ti);
                if (c < 0) {
                    cChgCount += -1 * c;
                } else {
                    cChgCount += c;
                }
            }

            if (cChgCount < pChgCount) {
                return true;
            }
        }
        return false;
    }
}
