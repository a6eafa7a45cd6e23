package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public final class Tautomerization  
{
   
    Molecule oMol;
    MolAtom[] atomArray;
    private Charge charge;
    private PolarGroups polarGroups;
    private RingAnalyzer rings;
    int[][] cHtab;
    int[] Acceptors;
    int[] Donors;
    int dCount;
    int aCount;
    int atomCount;
    int[] initCharge;
    int[] protonC;

    int[] notSpontanDonor;
    int[] notSpontanAcceptor;
    boolean chargeFlag;
   
    boolean chargeResonance = true;
    boolean getResStructures = false;
    boolean dominantTautomerization = false;
    int chgCount;
    boolean protectCharge = false;
    int actRInd;
    boolean excludeChiralCenters = false;

    boolean ketenAllowed = true;
    boolean protectAmideGroups = false;
    boolean protectSulfuracidGroups = false;
    boolean protectCOOH = false;

    boolean protectAraDiaza = false;
    boolean protectGlyoxim = false;
    boolean protectNitroso = false;
    boolean stdCanonic = false;
    int actAtomIndx;
    int actRing;
    boolean ratTau = false;
    boolean latentAtomBlocked;
    int[] vv;
    int actCCount;
    

    /**
     * Appends to the end of Donors the atoms in vv that are not -1 and not already donors, keeping
     * the existing order. Example: Donors {3, 7} and vv {-1, 5, 7} give Donors {3, 7, 5} and
     * dCount 3. When nothing is added, Donors and dCount are left unchanged.
     */
    private void setSemiIonizedGenericAraAsDonor() {
        int[] td = new int[vv.length];
        int j = 0;
        for (int i = 0; i < vv.length; i++) {
            if (vv[i] != -1 && !isDonor(vv[i])) {
                // need to add this N
                td[j] = vv[i];
                j++;
            }
        }
        if (j != 0) {
            dCount = Donors.length + j;
            int[] d = new int[Donors.length];
            for (int i = 0; i < Donors.length; i++) {
                d[i] = Donors[i];
            }
            Donors = new int[dCount];
            for (int i = 0; i < d.length; i++) {
                Donors[i] = d[i];
            }
            for (int i = 0; i < j; i++) {
                Donors[i + d.length] = td[i];
            }
        }
        
    }
    
    /**
     * True only when excludeChiralCenters is set and the atom's input local parity is nonzero.
     */
    private boolean isProtected(int ai) {
        if (!excludeChiralCenters) {
            return false;
        }
        int par = getInputLocalParity(ai);
        if (par != 0) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Sets actRInd to ri and clears actCCount as side effects. Only positive contributions are
     * summed. k counts ring atoms that are not carbon or that have a charge.pg.carboxy type other
     * than -1.
     */
    private int getPieCount(int ri, boolean mode) {
        int k = 0;
        int pie = 0;
        int sum = 0;
        actRInd = ri;
        actCCount = 0;
                for (int i = 0; i < charge.nonAring[ri].length; i++) {
                    int ra = charge.nonAring[ri][i];
                    MolAtom a = oMol.getAtom(ra);
                    int chg = a.getCharge();
                    int bc = a.getBondCount() + a.getImplicitHcount();
                    int pc = a.getAtno();
                    if (pc != 6 || charge.pg.carboxy[ra] != -1) {
                        k++;
                    }
                    pie = getNonAraPieCount(ra, chg, bc, -1, -1, pc);
                    if (pie > 0) {
                        sum = sum + pie;
                    }
                }
        if (k == 0 && mode == true) {
            // the ring holds only carbons outside polar groups
            return 1;
        }
        else {
            return sum;
                    }
                }

    /**
     * Sets the charge of every atom listed in vv to zero, skipping -1 entries. Atoms for which
     * isAnyBonded is false also get one more implicit hydrogen.
     */
    private void chgBack() {
        for (int i = 0; i < vv.length; i++) {
            if (vv[i] != -1) {
        MolAtom a = oMol.getAtom(vv[i]);
                if (!isAnyBonded(vv[i])) {
        int y = a.getImplicitHcount();
        a.setImplicitHcount(y + 1);
                }
        a.setCharge(0);
            }
        }

    }
    
    /**
     * True when any neighbour of an aromatic atom of ring ri has groupProperty equal to type.
     * Neighbour entries not below atomCount are never looked up.
     */
    private boolean isTypeOfAraRingSub(int ri, int type) {
        for (int k = 0; k < charge.aAtoms[ri].length; k++) {
            int ra = charge.aAtoms[ri][k];
            for (int j = 0; j < cHtab[ra].length; j++) {
                if (cHtab[ra][j] < atomCount) {
        int prop = polarGroups.groupProperty[cHtab[ra][j]];
                    if (prop == type) {
                return true;
            }
        }
            }
        }
        return false;
    }
    
    /**
     * Returns the first aromatic neighbour, or -1 when there is none.
     */
    private int getAraNb(int ai) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && isArA(nb)) {
                return nb;
            }
        }
        return -1;
    }
    
    /**
     * For an aromatic neighbour, its largest ring is checked directly. For a non-aromatic
     * neighbour with property 3800, the ring of that neighbour's first aromatic neighbour is
     * checked, one hop only.
     */
    private boolean isPhenolicOHExist(int ai) {
        int nb;
        int nnb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
        int ri = charge.getLargestRing(nb);
        if (isTypeOfAraRingSub(ri, 950)) {
            return true;
        }
                }
                else {
        if (polarGroups.groupProperty[nb] == 3800) {
                    nnb = getAraNb(nb);
                    if (nnb != -1) {
            int ri = charge.getLargestRing(nnb);
            if (isTypeOfAraRingSub(ri, 950)) {
                return true;
            }
        }
        }
        }
            }
        }
        return false;
    }
    
    private boolean isAraDiazaExist(int ai) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && isArA(nb)) {
        int ri = charge.getLargestRing(nb);
                if (isTypeOfAraRingSub(ri, 3800)) {
            return true;
                }
        }
            }
        return false;
    }
    
    private void fixEsterGroupsWithoutpKa() {
        int gtype;
        // Each atom is written at most once into td or ta, so atomCount slots always suffice, and
        // the lists come out in ascending atom order.
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int j = 0, k = 0;
        int[] used = new int[polarGroups.groups.length];
        boolean[] gState = new boolean[polarGroups.groups.length];
        for (int i = 0; i < polarGroups.groups.length; i++) {
            used[i] = -1;
            gState[i] = false;
        }
        int ms;
        int mhc;
        // exclude is not reset for each atom. An atom whose groupIndex is negative takes the value
        // left by the previous atom, and the first such atom takes the starting value, true.
        boolean exclude = true;
        // Left set after this pass; nothing here clears it.
        latentAtomBlocked = true;
        // The decision for a polar group is made once, on the lowest-indexed atom of that group
        // reached here. Later atoms of the group reuse gState through used, so the per-atom checks
        // of that first atom settle the whole group.
        for (int i = 0; i < atomCount; i++) {
            // Defaults passed to getGroupHeteroCount, restored for every atom.
            ms = 3;
            mhc = 2;
                if (isDonor(i)) {
        int type = polarGroups.carboxy[i];
                    if (type == -1) {
                        td[j] = i;
                        j++;
                    }
                    else {
        int prop = polarGroups.groupProperty[i];
                        gtype = polarGroups.groupType[i];
                        // The atom is kept directly and used[gi] is not marked, so this shortcut
                        // sets nothing for the other atoms of the group.
                        if (prop == 950 && dominantTautomerization && isAraDiazaExist(i)) {
                            td[j] = i;
                            j++;
                        }
                        else {                          
                    int gi = polarGroups.groupIndex[i];
            boolean sa = false;
            if (isArA(i)) {
                sa = true;
            }
                    if (gi >= 0) {
                        if (used[gi] == -1) {

                            boolean preExcluded = false;
                            if (type == 200 && (ratTau || stdCanonic)) {
                                if (isInstableRing(i)) {
                                    gState[gi] = false;
                                    exclude = false;
                                    preExcluded = true;
                                }
                                else if (isPreSulfImide(i)) {
                                    gState[gi] = false;
                                    exclude = false;
                                    preExcluded = true;
                                }

                            }
                            boolean limit = true;
                            if (type == 1300 && (ratTau || stdCanonic)) {
                                limit = false;
                                exclude = true;
                                gState[gi] = true;
                            }
                            else if (isYlideness(type, prop, gtype)) {
                                limit = false;
                                exclude = true;
                                gState[gi] = true;
                                // continue drops this atom from both lists and leaves used[gi] at
                                // -1, so the next atom of the same group goes through the whole
                                // evaluation again.
                                continue;
                            }
                            else if (type == 300 && prop == 700) {
                                ms = 4;
                                mhc = 4;
                            }
                            else if (type == 800) {
                                limit = false;
                                exclude = true;
                                gState[gi] = true;
                            }
                            else if (type == 300) {
                                limit = false;
                            }
                            else if (type == 200 && gtype == 850) {
                                limit = false;
                            }
                            else if (gtype == 21 && prop == 422) {
                                mhc = 3;

                            }
                            else if (gtype == 19) {
                                limit = false;
                            }
                            else if (gtype == 10) {
                                limit = false;
                            }
                            else if (type == 880) {
                                limit = false;
                            }
                            else if (type == 200 && prop == 410 && gtype == 13) {
                                limit = false;
                                if (actRing != -1) {
                                    if (!preExcluded) {
                                        exclude = true;
                                        gState[gi] = true;
                                    }
                        }
                            }
                            
                            // This result always overwrites exclude and gState. The branches above
                            // therefore act only through limit, ms, mhc and preExcluded, and a
                            // pre-excluded group always ends with exclude false.
                            if (getGroupHeteroCount(gi, ms, mhc, i, limit) && !preExcluded) { 
                        exclude = true;
                                    gState[gi] = true;                               
                            }
                            else {
                                exclude = false;
                                gState[gi] = false;
                            }
                            used[gi] = 0;
                        }
                        else {
                if (gState[gi]) {
                    exclude = true;

    } else {
                    exclude = false;
                }
                        }
                    } // gi >= 0
                    // exclude true only means the atom must still pass the filter below. exclude
                    // false keeps the atom unconditionally, which is how a pre-excluded group
                    // stays in the list.
                    if (exclude) {
                        // Each protect flag, when set, removes more group kinds. Aromatic atoms
                        // (sa) bypass the amide and aromatic diaza protections. Double-bonded
                        // carbons stay only while ketenAllowed is set.
                        if (type != 100 && type != 1300 && type != 1880 && !(type == 1200 && prop == 1950) && (!isDBCarbon(i) || ketenAllowed) && type != 2 && type != 1830 && !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 && (!protectAmideGroups || sa || ((type == 200 || type == 500) ? isReactiveStableGroup(i, gi) : (gtype != 10 || prop != 411))) && (!protectAraDiaza || sa || ((type != 1700 || prop != 3800) && type != 880)) && (!protectSulfuracidGroups || ((type != 300 || prop != 700) && type != 800)) && (!protectCOOH || (type != 300 || gtype != 17 || prop == 800)) && (!protectGlyoxim || type != 1800) && (!protectNitroso || type != 1200)) {
                            td[j] = i;
                            j++;
                        }
                    }
                    else {
                        td[j] = i;
                        j++;
                    }
            }
    }
            } // Donor
                else if (isAcceptor(i)) {
        int type = polarGroups.carboxy[i];
                       if (type == -1) {
                           ta[k] = i;
                           k++;
        }
        else {
        int prop = polarGroups.groupProperty[i];
                          gtype = polarGroups.groupType[i];
                        // Same shortcut as on the donor side, with the phenolic check in place of
                        // the aromatic diaza one.
                        if (prop == 3800 && dominantTautomerization && isPhenolicOHExist(i)) {
                            ta[k] = i;
                            k++;
                        }
                        else {                         
        int gi = polarGroups.groupIndex[i];
            boolean sa = false;
            if (isArA(i)) {
                    sa = true;
                }
                    if (gi >= 0) {
            if (used[gi] == -1) {
                                boolean preExcluded = false;
                if (type == 200 && (ratTau || stdCanonic)) {
                                    if (isInstableRing(i)) {
                        gState[gi] = false;
                        exclude = false;
                                        preExcluded = true;
                    }
                                }
                                boolean limit = true;
                                if (type == 1300 && (ratTau || stdCanonic)) {
                                    limit = false;
                                    exclude = true;
                        gState[gi] = true;
                                } 
                                else if (isYlideness(type, prop, gtype)) {
                                    limit = false;
                                    exclude = true;
                                    gState[gi] = true;
                                    continue;
                                }
                                else if (type == 300 && prop == 700) {
                                    ms = 4;
                                    mhc = 4;
                                }
                                else if (type == 800) {
                                    limit = false;
                                    exclude = true;
                                    gState[gi] = true;
                                }
                                else if (type == 300) {
                                    limit = false;
                                }
                                else if (type == 200 && gtype == 850) {
                                    limit = false;
                                }
                                else if (gtype == 21 && prop == 422) {
                                    mhc = 3;                                    
                                }
                                else if (gtype == 19) {
                                    limit = false;
                                }
                                else if (type == 400) {
                                limit = false;
                        }
                                else if (gtype == 10) {
                                    limit = false;
                                }
                                else if (type == 200 && (prop == 410 || prop == 409) && gtype == 13) {
                                    limit = false;
                                    if (actRing != -1) {
                                        if (!preExcluded) {
                                            exclude = true;
                                            gState[gi] = true;
                                        }
                        }
                                }
                                else if (type == 1 && (prop == 421 || prop == 4500) && !isDiAcetonLike(i)) {
                    limit = false;
                    exclude = true;
                        gState[gi] = true;
                    }
                               
                                if (getGroupHeteroCount(gi, ms, mhc, i, limit) && !preExcluded) {
                        exclude = true;
                                        gState[gi] = true;
                                }
                                else {
                                    exclude = false;
                                    gState[gi] = false;
                    }
                            used[gi] = 0;
                        }
                        else {
                  if (gState[gi]) {
                      exclude = true;

          } else {
                      exclude = false;
                  }
              }
                    }
                    if (exclude) {                                                         
                        // Same filter as for donors, with these differences: there is no keten
                        // check, type 400 replaces 880 under protectAraDiaza, and there are extra
                        // clauses for prop 422 with gtype 21 and for type 1 groups unless
                        // isDiAcetonLike holds.
                        if (type != 100 && type != 1300 && type != 1880 && !(type == 1200 && prop == 1950) && type != 2 && type != 1830 && !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 && (!protectAmideGroups || sa || ((type == 200 || type == 500) ? isReactiveStableGroup(i, gi) : (gtype != 10 || prop != 411))) && (!protectAraDiaza || sa || ((type != 1700 || prop != 3800) && type != 400)) && (!protectSulfuracidGroups || ((type != 300 || prop != 700) && type != 800 && (prop != 422 || gtype != 21))) && (!protectCOOH || (type != 300 || gtype != 17 || prop == 800) && (type != 1 || (prop != 421 && prop != 4500) || isDiAcetonLike(i))) && (!protectGlyoxim || type != 1800) && (!protectNitroso || type != 1200)) {
                            ta[k] = i;
                            k++;
                        }
                    }
                    else {
                        ta[k] = i;
                        k++;
    }
            }
        }
}
            }
        // The previous Donors and Acceptors are replaced entirely, and dCount and aCount match the
        // new lengths.
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
    Donors[i] = td[i];
}
        aCount = k;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
    }
    
    /**
     * Active only under ratTau or stdCanonic; group type 600 never counts.
     */
    private boolean isYlideness(int t, int p, int g) {
        if (!ratTau && !stdCanonic) {
            return false;
        }
        if ((t == 1880 || t == 1200 || t == 100) && (p == 1950 || p == 4000 || p == 1880) && g != 600) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * When ai is not carbon, the last carbon neighbour found is used, because the loop does not
     * stop at the first. The atoms two bonds from that carbon are then checked.
     */
    private boolean isDiAcetonLike(int ai) {

        int carb = ai;
        if (protonC[carb] != 6) {
            // not carbon, find for neighbor carbon
            for (int i = 0; i < cHtab[ai].length; i++) {
                int nb = cHtab[ai][i];  
                if (nb < atomCount && protonC[nb] == 6) {
                    carb = nb;
    }
            }
            if (protonC[carb] != 6) {
                return false;
            }
        }
        for (int i = 0; i < cHtab[carb].length; i++) {
            int nb = cHtab[carb][i];
            if (nb < atomCount) {
                for (int j = 0; j < cHtab[nb].length; j++) {
    int nnb = cHtab[nb][j];
                    if (nnb < atomCount && nnb != carb) {
                        if (polarGroups.groupProperty[nnb] == 4500 || polarGroups.groupProperty[nnb] == 421 || polarGroups.carboxy[nnb] == 2) {
                            return true;
                        }
                        if ((polarGroups.groupType[nnb] == 21 || polarGroups.groupType[nnb] == 18) && polarGroups.carboxy[nnb] == 1) {
                            return true;
                        }
                    } 
            }
        }
        }
        return false;
    }
    
    /**
     * Depends on the actAtomIndx field: isKetoX compares against that atom, and its neighbours are
     * checked before those of ai.
     */
    private boolean isReactiveStableGroup(int ai, int gi) {
        if (isKetoX(ai)) {
            // look for a double bonded neighbour outside the group
            if (isStableAccNbExist(actAtomIndx, gi)) {
                return true;
            }
            else if (isStableAccNbExist(ai, gi)) {
                return true;
            }
        }
        else {
            if (isGuanidineNbExist(ai, gi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only double-bonded neighbours outside group gi whose carboxy type is 1600 count.
     */
    private boolean isGuanidineNbExist(int ai, int gi) {
        int nb;
        int L = cHtab[ai].length;
        for (int i = 0; i < L; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount && isDBonded(nb)) {
                // double bonded neighbour
                if (polarGroups.groupIndex[nb] != gi && polarGroups.carboxy[nb] == 1600) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The parameter hides the field of the same name, so the atom examined is always the one
     * passed in.
     */
    private boolean isStableAccNbExist(int actAtomIndx, int gi) {
        int nb;
        int z = actAtomIndx;
        int L = cHtab[z].length;
        for (int i = 0; i < L; i++) {
            nb = cHtab[z][i];
            if (nb < atomCount && isDBonded(nb)) {
                if (polarGroups.groupIndex[nb] != gi) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean isKetoX(int ai) {
        // double bonded atom where it or the active atom is not a carbon
        if (isDBonded(ai)) {
            MolAtom a = oMol.getAtom(ai);
            MolAtom aa = oMol.getAtom(actAtomIndx);
            int pca = a.getAtno();
            int pcaa = aa.getAtno();
            if (pca != 6 || pcaa != 6) {
                return true;
            }
            
        }
        return false;
    }
    
    private void fixStableGroupsWithoutpKa() {
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int j = 0;
        int k = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
        int type = polarGroups.carboxy[i];
        int prop = polarGroups.groupProperty[i];
                int gtype = polarGroups.groupType[i];
                // Unlike the acceptor side, double-bonded carbons are dropped unless ketenAllowed
                // is set. A type 1200 atom is dropped when it has four cHtab entries, counting
                // entries at or beyond atomCount.
                if ((!isDBCarbon(i) || ketenAllowed) && (type != 1200 || cHtab[i].length != 4) && prop != 422 && type != 1400 && type != 2 &&
                        type != 1830 && !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 &&
                        type != 700 && type != 600 && type != 100 && type != 1300) {
                    // Properties 600 and 800 are tested before the type exclusions below, so such
                    // donors are kept even with type 300, 1000, 400 or 800. Acceptors with
                    // property 600 are always dropped.
                    if (prop == 600) {
                        td[j] = i;
                j++;
            }
                    else if (prop == 800) {
                        td[j] = i;
                        j++;
                    }
                    else if (type == 300 && gtype == 870) {
                        td[j] = i;
                        j++;
    }
                    else if (type != 300 && type != 1000 && type != 400 && type != 800) {
                        if (type == 200 || type == 500) {
                            // Property 409 is kept only in a delocalisable ring; other properties
                            // are always kept.
                            if (prop != 409 || isPartOfDelocAbleRing(i)) {
                                td[j] = i;
                                j++;
                            }
                        }
                        else {
                            td[j] = i;
                            j++;
                        }
                    }

    }
    }
            else if (isAcceptor(i)) {
                int type = polarGroups.carboxy[i];
    int prop = polarGroups.groupProperty[i];
    int gtype = polarGroups.groupType[i];
                if ((type != 1200 || cHtab[i].length != 4) && prop != 422 && type != 1400 && type != 2 && type != 1830 && 
                        !(type == 1700 && prop == 2) && gtype != 19 && gtype != 20 && prop != 500 && type != 100 &&
                        type != 1300 && prop != 600 && type != 700 && type != 600) {
                    if (type == 200 || type == 500) {  
                        if (prop != 409 || isPartOfDelocAbleRing(i)) {
                            ta[k] = i;
                            k++;
    }
}
                    else if (type == 300 && gtype == 870) {
                        ta[k] = i;
                        k++;
                    }
                    else if (type != 300 && type != 1000 && type != 400 && type != 800) {
                        ta[k] = i;
                        k++;
}
                }                
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
    Donors[i] = td[i];
}
        aCount = k;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
        
    }
        
    /**
     * Aromatic atoms count, and ring atoms count unless isStableRing holds. Chain atoms with
     * protonC 7 never count. Otherwise the first aromatic or ring neighbour decides, and later
     * neighbours are not examined.
     */
    private boolean isPartOfDelocAbleRing(int ai) {
        if (isArA(ai)) {
            return true;
        }
        if (rings.isInRing()[ai]) {
            return !isStableRing(ai);
        }
        else {
            if (protonC[ai] == 7) {
    return false;
            }
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    return true;
                }
                if (rings.isInRing()[nb]) {
                    return !isStableRing(nb);
                }
              }
        }
        return false;
        }
        
    /**
     * Drops donors and acceptors whose notSpontanDonor and notSpontanAcceptor entries are both -1,
     * keeping the order of the rest. Example: Donors {2, 5, 9} with atom 5 marked give {2, 9} and
     * dCount 2. Requires dCount and aCount to equal the array lengths.
     */
    private void excludeNonSpontanDonAcc() {
        int[] td = new int[dCount];
        int k = 0;
        for (int i = 0; i < dCount; i++) {
            int a = Donors[i];
            td[i] = a;
            if (notSpontanDonor[a] == -1 && notSpontanAcceptor[a] == -1) {
                td[i] = -1;
                k++;
            }
        }
        int d = dCount - k;
        Donors = new int[d];
        k = 0;
        for (int i = 0; i < dCount; i++) {
            if (td[i] != -1) {
                Donors[k] = td[i];
                k++;
            }
        }
        dCount = d;
        int[] ta = new int[aCount];
        k = 0;
        for (int i = 0; i < aCount; i++) {
            int a = Acceptors[i];
            ta[i] = a;
            if (notSpontanDonor[a] == -1 && notSpontanAcceptor[a] == -1) {
                ta[i] = -1;
                k++;
            }
        }
        d = aCount - k;
        Acceptors = new int[d];
        k = 0;
        for (int i = 0; i < aCount; i++) {
            if (ta[i] != -1) {
                Acceptors[k] = ta[i];
                k++;
            }
        }
        aCount = d;
    }
    
    private boolean isStableRing(int ai) {
        // true when every neighbour that is not an aliphatic carbon
        // belongs to the same polar group as the atom
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {    
                // A neighbour with protonC 6 and exactly four cHtab entries counts as aliphatic
                // carbon and is skipped.
                if (protonC[nb] != 6 || cHtab[nb].length != 4) {
                    // this is not aliphatic carbon - check group index
                    if (polarGroups.groupIndex[nb] != polarGroups.groupIndex[ai]) {
                // at least one neighbour is not part of the same pol group
                return false;
                    }
            }
        }
        }
        // Also returned for an atom without neighbours.
        return true;
    }
    
    /**
     * Snapshot of the starting charges. setChargeFlag reads initCharge and chgCount, so this must
     * run first.
     */
    private void setInitCharge() {
        initCharge = new int[atomCount];
        chgCount = 0;
        for (int i = 0; i < atomCount; i++) {
            initCharge[i] = atomArray[i].getCharge();
           if (initCharge[i] != 0) {
               chgCount++;
           }
        }
    }
    
    private boolean getChargeFlag() {
        return this.chargeFlag;
    }
    
    private void setChargeFlag() {
    // Checks the charges of the starting molecule. When charged donor or
    // acceptor states take part in the resonance, the donor and acceptor
    // lists are reduced before the structures are generated.
        this.chargeFlag = false;
        // The order of the early returns matters. protectCharge wins unless getResStructures is
        // set, and getResStructures sets the flag only while chargeResonance is on.
        if (protectCharge && !getResStructures) {
            return;
        }

        if (!chargeResonance) {
            return;
        }
        if (getResStructures) {
            chargeFlag = true;
            return;
        }
        // Relies on setInitCharge having run. chgCount also bounds d, since only charged atoms can
        // be stored in it.
        if (this.chgCount == 0) {
            return;
        }
        boolean nCharge = false;
        boolean pCharge = false;
        boolean rXdb = false;
        // Unfilled slots stay -1, so setAccPlusKeto receives an array of chgCount entries padded
        // with -1.
        int[] d = new int[this.chgCount];
        for (int x = 0; x < chgCount; x++) {
            d[x] = -1;
        }
        int k = 0;
        for (int i = 0; i < this.atomCount; i++) {
            // Charged atoms for which isDelocNeighbours is false are ignored entirely.
            if (initCharge[i] != 0 && isDelocNeighbours(i)) {
                if (isDonor(i) || isAcceptor(i)) {
                    this.chargeFlag = true;
                    if (initCharge[i] < 0) {
                        nCharge = true;
                    }
                    else if (initCharge[i] > 0) {
                        if (isDBonded(i)) {
                            pCharge = true;
                        }
                        else if (isEmptyShell(i)) {
                            pCharge = true;
                        }
                        else if (isVinil(i)) {
                            pCharge = true;
                        }
                    }
                }
                else if (initCharge[i] > 0 && isDBonded(i)) {
                    d[k] = i;
                    k++;
                    rXdb = true;
                }
            }
        }
        
        // The flag set while scanning survives only when reduceDonAccCount runs; otherwise the
        // final else clears it. chargeFlag thus ends true exactly when the lists were reduced.
        if (nCharge && rXdb) {
            setAccPlusKeto(d);
            this.chargeFlag = true;
            reduceDonAccCount();
            return;
        }
        else if (pCharge) {
            this.chargeFlag = true;
            reduceDonAccCount();
            return;
        }
        else if (pCharge && nCharge) {
            if (pCharge && nCharge) {
                this.chargeFlag = true;
                reduceDonAccCount();
                return;   
            }
        }
        else {
            this.chargeFlag = false;
        }
    
    }

    }
