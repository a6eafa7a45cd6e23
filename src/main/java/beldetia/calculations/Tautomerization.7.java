package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

public final class Tautomerization {

    // variables for internal use
    Molecule oMol;
    Molecule fMol;
    private Charge charge;
    private PolarGroups polarGroups;
    private RingAnalyzer rings;

    /**
     * Every neighbour scan here skips indices at or above atomCount.
     */
    int[][] cHtab;         // Contains the atoms connected to each other
    int[] Acceptors;       // Acceptor array
    int[] Donors;          // Donor array
    int[] DonAcc;          // Donor and acceptor array
    int dCount;            // Donor count
    int aCount;            // Acceptor count
    int atomCount;         // Atom count
    int sphereSize;        // Number of atoms in the delocalization sphere of the keyAtom
    int[][] di;            // Contains the distances to the keyAtom, and the parent of every atom
    int[] delocAble;       // Delocalization flag for every atom
    int[] sAtom;           // Contains the atoms that are in sphereSize from keyAtom
    int[] protonC;         // Heavy atom proton count
    boolean restrict;      // Restrict 1,3 bonds, just for delocAble[ai] calculation
    /**
     * 0 means the atom is unassigned and can still be chosen as a key atom. -1 means its island
     * was dropped. A positive value is the island number.
     */
    int[] IslandIndex;     // The tautomeric island index for all atoms
    int chgCount;          // Acceptor that can be changed to donor - acceptor
    boolean protectAromacity = true; // When protectAromacity set TRUE, aromatic rings are protected in island search

    // changed on loops
    int nGPACount;         // Count of aromatic acceptors that can be changed to neutral aromatic donors
    int[] nGenProtAra;     // Aromatic acceptors that can be changed to neutral aromatic donors
    int exclAra;           // Excluded aromatic atom count
    int[] exAra;           // Excluded aromatic atoms array
    int[] oddAra;          // Odd aromatic atom array
    int exclAli;           // Excluded aliphatic atom count
    int[] exAli;           // Excluded aliphatic atoms array
    int[] heteroD;         // Hetero donors
    int[] heteroA;         // Hetero acceptors
    boolean[] forcedA;     // Carbanion or carbene can be formed

    boolean tSearch;

    int islandCount;       // Island count;
    boolean genericCalc;   // true: generic, false: genuine tautomerization
    boolean nGeneric = false;

    // helper variables
    int[] initExpHCount;
    int actAtomIndx, actkeyatom;
    int actIndex;
    int actOverLapIslanIndex;
    int loopCount;
    
    /**
     * Appends the entries of p[0..chgCount) that are not -1 after the existing acceptors.
     * Duplicates are not filtered. The buffer has atomCount slots, so the total must not exceed
     * atomCount.
     */
    private void setAccPlusKeto(int[] p) {

        int[] ta = new int[atomCount];
        for (int i = 0; i < aCount; ++i) {
            ta[i] = Acceptors[i];
        }

        int j = aCount;
        for (int i = 0; i < chgCount; ++i) {
            if (p[i] != -1) {
                ta[j] = p[i];
                j++;
            }
        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; ++i) {
            Acceptors[i] = ta[i];
        }
    }

    /**
     * Matches only bond type 2. The first such neighbour is recorded through setActAtomIndex.
     */
    private boolean isDBondedExactly(int ai) {

        for (int i = 0; i < cHtab[ai].length; ++i) {
            int nb = cHtab[ai][i];

            if (nb < atomCount) {
                int bt = getBond(ai, nb).getType();

                if (bt == 2) {
                    setActAtomIndex(nb);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches any bond type above 1, skipping neighbour f. The first match is recorded through
     * setActAtomIndex.
     */
    private boolean isDBonded(int ai, int f) {

        for (int i = 0; i < cHtab[ai].length; ++i) {
            int nb = cHtab[ai][i];

            if (nb < atomCount) {
                if (nb != f) {
                    int bt = getBond(ai, nb).getType();

                    if (bt > 1) {
                        setActAtomIndex(nb);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isDBonded(int ai) {

        for (int i = 0; i < cHtab[ai].length; ++i) {
            int nb = cHtab[ai][i];

            if (nb < atomCount) {
                int bt = getBond(ai, nb).getType();

                if (bt > 1) {
                    setActAtomIndex(nb);
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isDelocNeighbours(int a) {

        for (int i = 0; i < cHtab[a].length; ++i) {
            int nb = cHtab[a][i];

            if (nb < atomCount) {
                if (delocAble[nb] == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    // Note: Atom order is: First donors, after acceptors
    private void setDonAccArray() {

        int i = 0;
        int j = 0;
        DonAcc = new int[dCount + aCount];

        // add donors first
        for (; i < dCount; ++i) {
            DonAcc[i] = Donors[i];
        }

        // add acceptors
        while (i < (dCount + aCount)) {
            DonAcc[i] = Acceptors[j];
            i++;
            j++;
        }
    }

    private void setDonAccIslands() {

        int x, x0, p, p0, dc, dc0, fa, dd0, aa0;
        int d0, a0, w0, wc;

        excludeSaturatedAliCarbonDonors();

        // Donor and acceptor array from D and A arrays
        setDonAccArray();

        // createSaturatedAliCarbonDonors while any change occured in D array
        int initDc = dCount;
        boolean nextLoop = false;

        int ii = 0;

        // In non-generic mode this runs once. In generic mode it repeats while dCount changes.
        do {
            createSaturatedAliCarbonDonors();
            setDonAccArray();
            
            if (dCount != initDc) {
                nextLoop = true;
            } else {
                nextLoop = false;
            }

            ++ii;
            initDc = dCount;

            if (!genericCalc) {
                nextLoop = false;
            }

            // at most three passes
        } while (nextLoop && (ii < 3));

        // no hetero donors at start
        heteroD = new int[dCount];
        for (int i = 0; i < dCount; ++i) {
            heteroD[i] = -1;
        }

        // all acceptors are hetero acceptor candidates at start
        heteroA = new int[aCount];
        forcedA = new boolean[atomCount];
        int fAcount = 0;

        for (int i = 0; i < atomCount; ++i) {
            forcedA[i] = false;
        }

        for (int i = 0; i < aCount; ++i) {
            heteroA[i] = Acceptors[i];
        }

        x = 0; p = 0; x0 = 0; p0 = 0;
        dc = 0; dc0 = dCount; dd0 = dCount; aa0 = aCount;
        d0 = dd0 + 1; a0 = aa0 + 1;

        boolean next = false;
        loopCount = 0;
        exclAra = 0;
        exAra = new int[0];
        oddAra = new int[0];

        exAli     = new int[0];
        exclAli   = 0;
        nGPACount = 0;
        nGenProtAra = new int[0];

        while (true) {

            // d0 and a0 start one above dd0 and aa0, so the first pass always runs. After that,
            // the loop stops only when a pass leaves the donor and acceptor counts unchanged and
            // next is false.
            if ((dd0 == d0) && (aa0 == a0)) {
                if (!next) {
                    break;
                }
            }

            d0 = dCount;
            a0 = aCount;

            // True Nitrogens are stored in heteroD and heteroA arrays
            setTrueHeteroDonor();
            setTrueHeteroAcceptor();

            // Adding latent aliphatic or aromatic CH to DonorAcceptor array
            addLatentCarbonAraAcceptors();    
            dc0 = dCount;
            dc = 0;

            while (dc0 != dc) {
                dc = dCount;
                addTerminalCarbonAliDonors();
                dc0 = dCount;
            }

            dc0 = dCount;
            // dc starts above dc0, so each of these loops runs at least once and then repeats
            // until a pass adds no donor.
            dc = dc0 + 1;

            while (dc0 != dc) {
                dc = dCount;
                addLatentCarbonAliDonors();       // Latent aromatic carbon is changed to protonated aliphatic donor
                dc0 = dCount;
            }

            dc0 = dCount;
            dc = dc0 + 1;

            while (dc0 != dc) {
                dc = dCount;
                addLatentToluolCarbon3();         // Neighbour of toluenic carbon is changed to donor when structure can be changed to carbanion
                dc0 = dCount;
            }

            dd0 = dCount;
            aa0 = aCount;

            // repeat while the hetero acceptor or donor count changes
            x = 0; p = 0; fa = 0;

            for (int y = 0; y < heteroA.length; ++y) {
                if (heteroA[y] != -1) {
                    ++x;
                    if (forcedA[heteroA[y]]) {
                        ++fa;
                    }
                }
            }

            for (int y = 0; y < heteroD.length; ++y) {
                if (heteroD[y] != -1) {
                    ++p;
                }
            }

            next = false;

            // next is set when the number of filled hetero donor or hetero acceptor slots changes.
            // A value of -1 marks an empty slot.
            if ((x != x0) || (p != p0)) {
                next = true;
                x0 = x;
                p0 = p;
            }

            loopCount++;

            // In generic mode, next is cleared once loopCount exceeds 3, but the loop still
            // repeats while the donor or acceptor counts change. Below that limit, a change in the
            // number of forced hetero acceptors also forces another pass.
            if (genericCalc) {
                if (loopCount > 3) {
                    next = false;
                } else {
                    if (fa != fAcount) {
                        next = true;
                        fAcount = fa;
                    }
                }
            }
        }

        // Find and remove false donor and acceptor atoms
        initExclAli(dCount + aCount);
        w0 = dCount + aCount;
        wc = w0 + 1;

        // wc starts above w0 to force the first pass. The loop repeats while
        // excludeFalseDonAccAtom shrinks the total. Removals by excludeTerminalDBondedAtom are
        // picked up in the next pass's wc.
        while (w0 < wc) {
            wc = dCount + aCount;
            excludeFalseDonAccAtom();
            w0 = dCount + aCount;

            excludeTerminalDBondedAtom();
        }

        // Find and remove false heteroatom donors from Donors array
        excludeFalseHeteroDonor();

        // Find and remove false heteroatom aromatic acceptors from Acceptors array
        excludeFalseHeteroAraAcceptor();

        // Find and remove false aliphatic or aromatic acceptors
        excludeFalseAli_ArAAcceptor();

        // Exclude atoms from island calculation, which are not in tautomerism
        excludeLoneDA();

        // Set-up donor and acceptor array
        setDonAccArray();

        // Save initial explicit H counts and bonds
        setInitECount();
        setInitBonds();

        // Without donors or acceptors, and when no ketene can exist, no tautomer can form
        if (((dCount == 0) || (aCount == 0)) && (!isKetenCanExist(0))) {
            excludeAllDA();
        }

        // Set exAra values, when all aromatic ring was excluded
        extendExAra();
    }

    /**
     * size must be at least exAli.length. Existing entries are kept and new slots are set to -1.
     */
    private void initExclAli(int size) {

        int L = exAli.length;
        int[] er = new int[L];

        for (int i = 0; i < L; ++i) {
            er[i] = exAli[i];
        }

        exAli = new int[size];

        for (int i = 0; i < L; ++i) {
            exAli[i] = er[i];
        }

        for (int i = L; i < size; ++i) {
            exAli[i] = -1;
        }
    
    }

    private int getHeteroKetenAcc() {
    	
        // get hetero ketene
        for (int i = 0; i < aCount; ++i) {

            int a = Acceptors[i];

            // A protonC value of 6 excludes carbon. Only acceptors not yet in an island and
            // carrying implicit H qualify. The match is also stored in actAtomIndx.
            if ((IslandIndex[a] == 0) && (protonC[a] != 6) && isHExist(a)) {
                if (polarGroups.groupProperty[a] == 3200) {
                    actAtomIndx = a;
                    return a;
                }
            }
        }

        return -1;
    }

    private boolean isKetenCanExist(int islandIndx) {
    	
        if (aCount != 0) {
            for (int i = 0; i < aCount; ++i) {
                int a = Acceptors[i];

                if ((IslandIndex[a] == islandCount) && (protonC[a] != 6) && isHExist(a)) {
                    if (polarGroups.groupProperty[a] == 3200) {
                        return true;
                    }
                }
            }
        }

        if (isKeteneCanBeFormed(islandIndx)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the island has both a non-ring, non-aromatic multiply bonded acceptor
     * with implicit H and a non-ring, non-aromatic multiply bonded acceptor without H that is not
     * carbon.
     */
    private boolean isKeteneCanBeFormed(int islandIndx) {
    	
        if (aCount != 0) {
            boolean cond1 = false;
            boolean cond2 = false;

            for (int i = 0; i < aCount; ++i) {
                int a = Acceptors[i];

                if ((IslandIndex[a] == islandCount) && isDBonded(a) && !isArA(a)) {
                    if (isHExist(a)) {
                        if (!rings.isInRing()[a]) {
                            cond2 = true;
                        }
                    } else if (protonC[a] != 6) {
                        if (!rings.isInRing()[a]) {
                            cond1 = true;
                        }
                    }
                }
            }

            if (cond1 && cond2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only implicit hydrogens are counted.
     */
    private boolean isHExist(int ai) {

        MolAtom a = oMol.getAtom(ai);
        int hc = a.getImplicitHcount();

        if (hc > 0) {
            return true;
        }

        return false;
    }

    private int getExAraIndx(int ai) {
    	
        // get excluded aromatic atom index
        for (int i = 0; i < exclAra; ++i) {
            if (exAra[i] == ai) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the first exclAra entries are searched.
     */
    private boolean isExAraAtom(int ai) {

        for (int i = 0; i < exclAra; ++i) {
            if (exAra[i] == ai) {
                return true;
            }
        }

        return false;
    }

    // exclude all donors, acceptors, used by tautomerization
    private void excludeAllDA() {

        dCount = 0;
        // Counts and arrays are emptied together, so every donor or acceptor loop becomes a no-op.
        Donors = new int[0];

        aCount = 0;
        Acceptors = new int[0];
    }

    // identify tautomeric centers
    // Search islands
    private void setTauIslands() {

        int keyAtom, size0;
        boolean find;
        size0 = dCount + aCount;

        tSearch = true;
        islandCount = 0;
        keyAtom = 0;

        clearFalseAraIslands();

        // collect donor and acceptor atoms
        int[] tauAtoms = new int[size0]; // first find a key donor
        int[] uk = new int[size0];

        for (int i = 0; i < size0; ++i) {
            tauAtoms[i] = getDonAccAtom(i);
            uk[i] = -1;
        }

        find = false;

        if (size0 != 0) {
            find = true;
            islandCount = 1;

            // get key donor
            keyAtom = getDonorKeyAtom(tauAtoms);
            setKeyatom(keyAtom);

            if (keyAtom == -1) {
                find = false;
            }
        }

        // All zeros here, meaning no atom belonged to an island before the first round.
        int[] temp = new int[IslandIndex.length];

        while (find) {

            restrict = false;
            calcDelocPath(keyAtom, -1, -1);
            IslandIndex[keyAtom] = islandCount;
            setNGenAraAliCouples();

            int j = 0; // keyAtom
            int ya = 0, yd = 0; // acceptor count, donor count

            if (isDonor(keyAtom)) {
                ++yd;
            }

            if (isAcceptor(keyAtom)) {
                ++ya;
            }

            while (j < sphereSize) {

                int sa = sAtom[j];

                // In nGeneric mode, sphere atoms are only counted here and never assigned. Their
                // island membership comes from setNGenAraAliCouples above.
                if (nGeneric) {
                    if (isAcceptor(sa)) {
                        ++ya;
                    }
                    if (isDonor(sa)) {
                        ++yd;
                    }

                    ++j;
                    continue;
                }

                if (IslandIndex[sa] == islandCount) {
                    ++j;
                    continue;
                }

                if (isDonor(sa)) {
                    IslandIndex[sa] = islandCount;
                    ++yd;
                } else if (isAcceptor(sa)) {
                    if (nGeneric) {
                        ++ya;
                        if (!isArA(sa)) {
                            IslandIndex[sa] = islandCount;
                        }
                    } else {
                        IslandIndex[sa] = islandCount;
                        ++ya;
                    }
                } else if (isExcludedAtom(sa)) {

                    if (isArA(sa)) {
                        if (!nGeneric) {
                            if (isOddAra(sa)) {
                                IslandIndex[sa] = islandCount;
                            }
                        }
                    } else {
                        if (!isEndExclAli(sa)) {
                            IslandIndex[sa] = islandCount;
                        }
                    }
                }

                ++j;
            }

            // drop the island when it has no donor or no acceptor, unless a ketene can exist
            if (((ya == 0) || (yd == 0)) && !isKetenCanExist(islandCount)) { // the ketene option

                // delete all atoms, donors and acceptors from island
                for (int i = 0; i < atomCount; ++i) {
                    if (IslandIndex[i] == islandCount) {
                        IslandIndex[i] = -1;
                    }
                }

                --islandCount;
            }

            // merge an island that overlaps an earlier one into the earlier island
            if (isOverlapOccured(temp, IslandIndex)) {
                // This must run before islandCount is decremented, because it moves the atoms
                // still marked with the current islandCount into the overlapped island.
                cleanIslandOverlap(temp);
                --islandCount;
            }

            for (int i = 0; i < atomCount; ++i) {
                temp[i] = IslandIndex[i];
            }

            find = false;
            // Every key atom leaves its round with a nonzero IslandIndex, and getDonorKeyAtom only
            // returns atoms still at 0, so this loop ends.
            keyAtom = getDonorKeyAtom(tauAtoms);

            if (keyAtom != -1) {
                find = true;
                ++islandCount;
                setKeyatom(keyAtom);
            }
        }

        tSearch = false;
    }

    private boolean isOverlapOccured(int[] t, int[] a) {

        for (int i = 0; i < atomCount; ++i) {

            // Only atoms assigned before this round are checked. The first mismatch decides which
            // earlier island receives the merge.
            if ((t[i] != 0) && (a[i] != t[i])) {
                actOverLapIslanIndex = t[i];
                return true;
            }
        }

        return false;
    }

    private void cleanIslandOverlap(int[] t) {

        for (int i = 0; i < atomCount; ++i) {

            if (t[i] != 0) { // when atom value is not zero in t array
                if (IslandIndex[i] != t[i]) { // set to the previous value
                    IslandIndex[i] = t[i];
                }
            } else { // when atom value is zero in previous array, set to the overlapped island value
                if (IslandIndex[i] == islandCount) {
                    IslandIndex[i] = actOverLapIslanIndex;
                }
            }
        }
    }

    private boolean isTheSameIsland(int ky) {

        if (nGeneric) {
            if (isSphereAtom(ky)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unassigned donors are tried first. The hetero ketene acceptor is tried only when none is
     * left. actIndex records the donor's position in t, or stays -1.
     */
    private int getDonorKeyAtom(int[] t) {

        actIndex = -1;

        for (int i = 0; i < t.length; ++i) {

            if (isDonor(t[i])) {
                if (IslandIndex[t[i]] == 0) {
                    actIndex = i;
                    return t[i];
                }
            }
        }

        if (aCount != 0) {
            return getHeteroKetenAcc();
        }

        return -1;
    }

    private void setNGenAraAliCouples() {
        if (nGeneric && protectAromacity) {

            int[] z = collectAraAliAcceptors();
            // Row r holds parent atoms at distance r + 1 from the key atom. Acceptors lie at
            // distance 2 or 4, so three rows are enough. Row 0 is never walked further, so the key
            // atom is not added here.
            int[][] yy = new int[3][];

            // add A4 and A2 acceptors and their parent atoms to the island
            int i = 0;

            while (i < z.length) {
                int ai = z[i];

                if (!isNGenAbleAttack(ai, getKeyatom(), di[ai][1])) {
                    ++i;
                    continue;
                }

                IslandIndex[ai] = islandCount;

                int child = ai;
                int d = di[child][1] - 1;
                // A child must have at most six matching neighbours, because the parent buffer has
                // six slots.
                int[] y = getAliOrAraParentAtdist(child, d);

                if (y.length == 0) {
                    ++i;
                    continue;
                }

                int k = d - 1;

                // Only the row of the direct parents is reset for each acceptor. Lower rows are
                // appended to, so they keep atoms from earlier acceptors.
                yy[d - 1] = new int[y.length];
                for (int t = 0; t < yy[d - 1].length; ++t) {
                    yy[d - 1][t] = -1;
                }

                int j;

                for (j = 0; j < y.length; ++j) {
                    // add all parent atoms to island of A atoms
                    yy[d - 1][j] = y[j];

                    int bi = yy[d - 1][j];
                    IslandIndex[bi] = islandCount;
                }

                for (; k > 0; --k) {
                    for (int r = 0; r < yy[k].length; ++r) {
                        child = yy[k][r];
                        d = di[child][1] - 1;

                        y = getAliOrAraParentAtdist(child, d);

                        int s;
                        if (yy[d - 1] != null) {
                            s = yy[d - 1].length;
                        } else {
                            s = 0;
                        }
                        int L = y.length + s;

                        int[] temp = new int[s];

                        for (int ii = 0; ii < s; ++ii) {
                            temp[ii] = yy[d - 1][ii];
                        }

                        yy[d - 1] = new int[L];
                        for (int t = 0; t < yy[d - 1].length; ++t) {
                            yy[d - 1][t] = -1;
                        }

                        for (int ii = 0; ii < s; ++ii) {
                            yy[d - 1][ii] = temp[ii];
                        }

                        for (j = 0; j < y.length; ++j) {
                            // add all parent atoms to island of A atoms
                            yy[d - 1][j + s] = y[j];

                            int bi = yy[d - 1][j + s];
                            IslandIndex[bi] = islandCount;
                        }
                    }
                }

                ++i;
            }

            // add the smallest aromatic ring of aromatic A1 acceptors to the island
            z = collectA1(1);

            for (i = 0; i < z.length; ++i) {
                int ai = z[i];
                int ri = charge.getSmallestAraRingIndex(ai);

                // -1 means the atom has no aromatic ring, so nothing is added.
                if (ri != -1) {
                    for (int j = 0; j < charge.aAtoms[ri].length; ++j) {
                        int ra = charge.aAtoms[ri][j];
                        IslandIndex[ra] = islandCount;
                    }
                }
            }
        }
    }

    private void setKeyatom(int k) {
        actkeyatom = k;
    }

    private int getKeyatom() {
        return actkeyatom;
    }

    private int[] collectAraAliAcceptors() {
        int[] res = collectA4orA2();
        return res;
    }

    private int[] collectA4orA2() {

        int[] z = new int[aCount];

        for (int i = 0; i < aCount; ++i) {
            z[i] = -1;
        }

        int j = 0;

        int L = di.length;

        for (int i = 0; i < L; ++i) {
            // Takes acceptors at distance 4 or 2 from the key atom that are either not carbon or
            // are carbon flagged in forcedA.
            if (((di[i][1] == 4) || (di[i][1] == 2))
                    && ((protonC[i] != 6) || ((protonC[i] == 6) && forcedA[i])) && isAcceptor(i)) {
                if (isArA(i)) {
                    z[j] = i;
                    ++j;
                } else if (isArA(di[i][2])) {
                    z[j] = i;
                    ++j;
                } else {
                    z[j] = i;
                    ++j;
                }
            }
        }

        int[] rr = new int[j];
        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }
        return rr;
    }

    private int[] collectA1(int d) {

        int[] z = new int[aCount];

        for (int i = 0; i < aCount; ++i) {
            z[i] = -1;
        }

        int j = 0;

        int L = di.length;

        for (int i = 0; i < L; ++i) {
            if ((di[i][1] == 1) && (protonC[i] != 6) && isAcceptor(i)) {

                // aromatic acceptor bonded to the aromatic key atom by an aromatic bond
                if (isArA(i) && isArA(getKeyatom()) && (getBond(fMol, i, getKeyatom(), false).getType() == 4)) {
                    z[j] = i;
                    ++j;
                }
            }
        }

        int[] rr = new int[j];
        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }
        return rr;
    }

    private int[] getAraParentAtdist(int child, int d) {

        int L = cHtab[child].length;
        int[] z = {-1, -1, -1, -1, -1, -1};

        int j = 0;

        for (int i = 0; i < L; ++i) {
            int ai = cHtab[child][i];

            // Unlike getAliOrAraParentAtdist, this method requires the parent itself to be
            // aromatic in both cases.
            if (ai < atomCount && isArA(ai) && di[ai][1] == d && ((di[child][2] == ai) || isAraNb(child, ai))) {
                z[j] = ai;
                ++j;
            }
        }

        int[] rr = new int[j];

        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }

        return rr;
    }

    private boolean isAraNb(int a1, int a2) {

        int L = cHtab[a1].length;

        for (int i = 0; i < L; ++i) {
            int nb = cHtab[a1][i];

            // Bond type 4 is the aromatic bond type. The bond is looked up in fMol.
            if (nb < atomCount && (nb == a2) && isArA(a2) && (getBond(fMol, nb, a1, false).getType() == 4)) {
                return true;
            }
        }

        return false;
    }

    private int[] getAliOrAraParentAtdist(int child, int d) {

        int L = cHtab[child].length;
        int[] z = {-1, -1, -1, -1, -1, -1};

        int j = 0;

        for (int i = 0; i < L; ++i) {
            int ai = cHtab[child][i];

            // A parent is the recorded parent di[child][2], or any aromatic neighbour at distance
            // d joined to the child by an aromatic bond.
            if (ai < atomCount && di[ai][1] == d && ((di[child][2] == ai) || (isAraNb(child, ai) && isArA(ai)))) {
                z[j] = ai;
                ++j;
            }
        }

        int[] rr = new int[j];

        for (int i = 0; i < j; ++i) {
            rr[i] = z[i];
        }

        return rr;
    }

    /**
     * A null or empty oddAra means there is no odd aromatic atom.
     */
    private boolean isOddAra(int ai) {
        if (oddAra == null) {
            return false;
        }

        if (oddAra.length == 0) {
            return false;
        }

        for (int i = 0; i < oddAra.length; ++i) {
            if (oddAra[i] == ai) {
                return true;
            }
        }

        return false;
    }

    private void clearFalseAraIslands() {

        int ind = 0;
        int[] used = new int[atomCount];

        for (int i = 0; i < atomCount; ++i) {
            if (isArA(i)) {
                if (used[i] == 0) {
                    ind = charge.getLargestAraRingIndex(i);

                    if (ind != -1) {
                        int c = 0;
                        for (int j = 0; j < charge.aAtoms[ind].length; ++j) {
                            int a = charge.aAtoms[ind][j];
                            // used marks every atom of the examined ring, so each ring is checked
                            // once. For each atom, only its largest aromatic ring is examined.
                            used[a] = 1;
                            if (isExAraAtom(a)) {
                                ++c;
                            }
                        }

                        // A ring is excluded only when every one of its atoms is an excluded
                        // aromatic atom.
                        if (c == charge.aAtoms[ind].length) {
                            excludeAraRing(ind);
                        }
                    }
                }
            }
        }
    }

    private void excludeAraRing(int ind) {

        for (int j = 0; j < charge.aAtoms[ind].length; ++j) {
            int a = charge.aAtoms[ind][j];
            // getExAraIndx returns -1 for an atom not in exAra, so every ring atom must be listed
            // there. clearFalseAraIslands checks this before calling. Entries become -1 instead of
            // being removed, so exclAra stays the same and these atoms no longer match
            // isExAraAtom.
            exAra[getExAraIndx(a)] = -1;
        }
    }

    // mark data sgroups on tautomeric islands
    private void createDataSgroups() {
        int hd, ht, indx;
        int[] hType = new int[10];

        hd = 0; ht = 0;

        for (int i = 0; i < islandCount; ++i) {
            // find MolAtoms array for i-th island
            MolAtom[] a = getIslandMolAtoms(i + 1);
            DataSgroup dsg = new DataSgroup(oMol);
            hd = 0; ht = 0;
            for (int j = 0; j < a.length; ++j) {
                oMol.setSgroupParent(a[j], dsg, true);
                indx = oMol.indexOf(a[j]);
                if (isDonor(indx) || isAcceptor(indx) || (initExpHCount[indx] != 0)) {
                    hType = getExpHDTCountTypes(initExpHCount[indx]);
                    hd += hType[1] + hType[4];
                    ht += hType[0] + hType[5];

                    // This call must come after getExpHDTCountTypes has read initExpHCount[indx],
                    // because it rewrites that entry from the same counts.
                    removeIsotopeHydrogens(hType, indx);
                }
            }
            dsg.setFieldName("BEC");
            String be = String.valueOf(getBondingElectronCount(i + 1));
            // The data holds the bonding electron count followed by hd and ht. For example, 6, 1
            // and 0 give "6e1D0T".
            be = be + "e" + String.valueOf(hd) + "D" + String.valueOf(ht) + "T";
            dsg.setData(be);
        }

        setAnyBondType(); // set back aromatic bonds
        chgBack(); // restore the original protonation state
        // setting back original explicit H architecture
        setExplicitHydrogens(oMol, -1);
    }

    // delete deuterium and tritium counts from the initial explicit H counts
	private void removeIsotopeHydrogens(int[] hType, int aindx) {

        // initExpHCount packs counts into decimal places weighted 100000, 10000, 10 and 1, taken
        // from hType[5], hType[4], hType[1] and hType[0]. With hType[5]=1, hType[4]=0, hType[1]=2
        // and hType[0]=0, this subtracts 100020 and leaves the other places unchanged.
        initExpHCount[aindx] += -100000 * hType[5] - 10000 * hType[4] - 10 * hType[1] - hType[0];
    }

}
