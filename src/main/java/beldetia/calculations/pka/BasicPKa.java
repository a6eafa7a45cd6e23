/*
 * Estimates the intrinsic basic pKa of one atom in a molecule. calculate picks a routine by
 * element, and that routine picks an empirical formula from the atom's row in the basic-type table
 * (column 0 for the family, column 1 for the variant). Corrections for neighbours, rings, H-bonds,
 * aza partners and cyano groups are then added, and calculate applies a temperature scaling. All
 * charge arrays, neighbour lists and group codes come from the shared IntrinsicIonization object.
 * Helpers such as getDelIsland and getAtomDistances return nothing; they fill a sphere buffer on
 * that object, which getSphereSize, getSphere and pka.dist must read right afterwards. Several
 * helpers also set fields here (actAraNCount, actRCharge, actXCount, actHeteroCount, actAIndex)
 * that the next step of the caller reads.
 */
package beldetia.calculations.pka;

import beldetia.calculations.PolarGroups;
import beldetia.struc.Molecule;

/**
 * Package-private and built around one IntrinsicIonization instance. Each call to calculate
 * handles one atom index, and per-call scratch state lives in the act* fields.
 */
class BasicPKa {

    private static final double e = 2.718282; // e, base of natural log

    /**
     * Same Molecule reference as pka.mol; isValid compares the two by identity to detect a changed
     * molecule.
     */
    protected Molecule mol;

    /**
     * Supplies every table and helper used here, and receives the deprotonation flag written by
     * setDeprotonationState.
     */
    private IntrinsicIonization pka; // intrinsic ionization data

    /**
     * Number of non-carbon atoms in the ring last scanned by getAvarageAliphaticSideRingCharge;
     * getAliphaticImidepKa divides its ring increment by it when it is non-zero.
     */
    int actXCount;
    /**
     * Written by isAmidinImide with the neighbour that decided the returned class;
     * getGuaAmidinepKa reads it for the amidine case right after that call.
     */
    int actAIndex;  // The X atom index in some amidine-imide group
    /**
     * One row per atom, read by column: column 0 chooses the formula family and column 1 its
     * variant. Other columns hold atom indices, ring indices or small codes, with -1 meaning
     * absent, and their meaning depends on the base type.
     */
    private int[][] pkaBasicType;
    /**
     * Neighbour index lists per atom. Entries at or above mol.getAtomCount() stand for implicit
     * hydrogens, which is why most loops test nb < mol.getAtomCount() before using
     * mol.getAtom(nb).
     */
    private int[][] cHtab;

    /**
     * Per-atom summed charges. This is the same array object as pka.Qsum, so later writes through
     * pka are seen here; isValid compares contents element by element.
     */
    double[] Qsum;

    /**
     * Qpi is filled once in the constructor, so later pi-charge changes in pka.charge are not
     * reflected. cyanoInc is an additive per-atom increment that is added near the end of most
     * formulas.
     */
    private double[] Qpi, cyanoInc;

    /**
     * Per-atom index of an adjacent aza partner atom, or -1 when there is none; many corrections
     * branch on it.
     */
    private int[] aza;

    /**
     * Source of polar-group codes (getCarboxy, getGroupType, getGroupProperty), indexed by atom.
     */
    private PolarGroups pg;

    /**
     * Count of double-bonded heteroatoms in the ring, reset and filled by
     * getAvarageAliphaticRingChargePlus; getAliphaticImidepKa needs at least 2 to add its ring
     * term.
     */
    private int actHeteroCount;
    /**
     * True when the ring or neighbour set last examined holds a charged atom.
     * getAvarageAliphaticRingCharge and isAmidinImide set it, and getBondCharge4 uses it to choose
     * a factor of 2 or 5.
     */
    private boolean actRCharge;
    /**
     * Reset and counted by isChargedCExist and used as a divisor in getNitrogenBPKa; the atom
     * under study is included if it is a ring nitrogen.
     */
    private int actAraNCount; /* number of Nitrogens in the aromatic ring */

    /**
     * Caches references to pka's tables so the formulas read them directly, and precomputes pi
     * charges for every explicit and implicit atom index.
     */
    protected BasicPKa(IntrinsicIonization pka) {

        this.pka = pka;

        mol = pka.mol;
        pkaBasicType = pka.pkaBasicType;
        Qsum = pka.Qsum;
        cyanoInc = pka.cyanoInc;
        cHtab = pka.cHtab;
        aza = pka.getAza();
        pg = pka.getPolarGroups();

        // Sized to heavy atoms plus implicit hydrogens so that any index from cHtab, including
        // hydrogen slots, can address Qpi.
        Qpi = new double[mol.getAtomCount() + mol.getImplicitHcount()];
        for (int i = 0; i < Qpi.length; i++) {
            Qpi[i] = pka.charge.getPiCharge(i);
        }

    }

    /**
     * Calculates the intrinsic basic pKa for the given atom.
     * @param ai The index of the atom to calculate the pka for.
     * @return The calculated basic pKa value, or NaN if it cannot be calculated.
     */
    protected double calculate(int ai) {
        // An atom qualifies if it is an in-range neutral atom, or if its polar-group code is 1880
        // with group property 1900 or 4000. The second route admits charged atoms of that group.
        if ((ai >= 0 && ai < mol.getAtomCount()
                && mol.getAtom(ai).getCharge() == 0)
                || (pg.getCarboxy()[ai] == 1880 && pg.getGroupProperty()[ai] == 1900)
                || (pg.getCarboxy()[ai] == 1880 && pg.getGroupProperty()[ai] == 4000)) {

            // Stays NaN for any element other than C, N, O, P or S; NaN then passes through the
            // temperature step unchanged.
            double p = Double.NaN;
            switch (getAtno(ai)) {
                case 6:p = getCarbonBPKa(ai);
                    break;
                case 7:p = getNitrogenBPKa(ai);
                    break;
                case 8:p = getOxigenBPka(ai);
                    break;
                case 15:p = getPhosphorBPKa(ai);
                    break;
                case 16:p = getSulfurBPKa(ai);
                    break;
            }
            // temperature correction for basic pKa's:
            // pKaB = 298/t*(pKaB0 - 0.9) + 0.9
            p = 298.0 / pka.getTemperature() * (p - 0.9) + 0.9;
            return p;
        } else {
            return Double.NaN;
        }
    }

    /**
     * Chooses the nitrogen formula from base type: 200 uses ring charge terms, 500/600
     * pyridine-like, 1 aniline-like, 0 with its own linear term, 2 NHCO, 3 guanidine/amidine, 1000
     * aliphatic amine, 5 imide. Any other type yields NaN.
     */
    private double getNitrogenBPKa(int atom) {

        int baseType = pkaBasicType[atom][0];
        int subBaseType = pkaBasicType[atom][1];
        int rIndex = pkaBasicType[atom][7];

        if (baseType == 200) {
            // Must run first: it resets and then sets pka.deprotonation according to whether an
            // atom in the atom's largest ring carries charge -1.
            setDeprotonationState(atom);
            // Besides counting anionic ring carbons, this call refills actAraNCount, which the
            // divisor below depends on, so the two steps cannot be swapped.
            int t = isChargedCExist(rIndex, atom);

            double pkaVal;
            if (t != 0) { /* negatively charged ring carbon present */
                pkaVal = (-47.59 * Qsum[atom]
                        - 17.26 * (getBondCharge2(atom) - Qsum[atom])
                        - 1.0 * getHBondCorrection(atom) - 5.97);
                // With two ring nitrogens counted the divisor is 3.152, so a raw value of 6.304
                // becomes 2.0.
                pkaVal = pkaVal / (actAraNCount + 1.152); /* correction for NNN systems */
            } else if (isNbNegative(atom)) { /* there's a negatively charged neighbor */
                pkaVal = (-47.59 * Qsum[atom]
                        - 17.26 * (getBondCharge2(atom) - Qsum[atom])
                        - 1.0 * getHBondCorrection(atom) - 15.97);
            } else {
                pkaVal = (-47.59 * Qsum[atom]
                        - 17.26 * (getBondCharge2(atom) - Qsum[atom])
                        - 1.0 * getHBondCorrection(atom) - 5.97);
            }

            // Sub-type 20 lowers the result by 1.9, sub-type 10 raises it by 0.52, and any other
            // sub-type adds nothing.
            if (subBaseType == 20) {
                pkaVal += -1.9;
            } else if (subBaseType == 10) {
                pkaVal += 0.52;
            }
            pkaVal += cyanoInc[atom];
            return pkaVal;
        } else if (baseType == 500 || baseType == 600) {
            return getPyridineBaiscpKa(atom);
        } else if (baseType == 1) {
            // araImine is passed as true only when the nitrogen has exactly two neighbour entries.
            return getHeteroAnilinepKa(atom, false, (cHtab[atom].length == 2));
        } else if (baseType == 0) {
            // Example: a bond charge of -0.5 gives 7.1135 - 0.3171 - 0.7 = 6.0964, before the aza
            // and isocyanate deductions below.
            double pkaVal = -14.227 * getBondCharge2(atom) - 0.3171 - 0.7;
            if (aza[atom] != -1) {
                pkaVal -= 5.0;
            }
            // Column 0 of the acidic-type table is reused here; codes 22 and 23 each take another
            // 2.2 off.
            int nha = pka.pkaAcidType[atom][0];
            if (nha == 22 || nha == 23) {
                /* isocyanate, isothiocyanate */
                pkaVal -= 2.2;
            }
            return pkaVal;
        } else if (baseType == 2) {
            return getNHCOBasicpKa(atom);
        } else if (baseType == 3) {
            return getGuaAmidinepKa(atom);
        } else if (baseType == 1000) {
            return getAliphaticBasicpKa(atom, false);
        } else if (baseType == 5) {
            return getAliphaticImidepKa(atom);
        }

        return Double.NaN;
    }

    /**
     * Builds an effective nitrogen charge, maps it linearly to pKa, and then applies an H-bond
     * term, a low-charge damping, a scaling for base type 600 and sub-type offsets.
     */
    private double getPyridineBaiscpKa(int atom) {

        int baseType = pkaBasicType[atom][0];
        int subBaseType = pkaBasicType[atom][1];
        int rIndex = pkaBasicType[atom][7];

        double pkaVal;
        // Starts from the atom's own Qsum plus weighted contributions of its nitrogen neighbours
        // (see getHeteroAtomCharge).
        double bc = getHeteroAtomCharge(atom);
        if (pkaBasicType[atom][1] == 125) { /* pyridine-1-oxide */
            // Both branches apply bc := 0.6503*bc - 0.1; for example, bc = -0.3 becomes -0.295.
            bc += -0.3497 * bc - 0.1;
        } else if (isChargedNbExist(atom)) { /* positively charged N neighbor */
            bc += -0.3497 * bc - 0.1;
        }
        // Example: bc = -0.3 gives 32.19 - 22.207 = 9.983.
        pkaVal = -107.30000000000001 * bc -22.207;

        // Adds nothing unless the atom has an H-bond type and a carboxyl group two bonds away.
        pkaVal += getHBond3(atom, bc);

        // Below bc = -0.2904 the subtracted term -50*bc - 14.52 is positive and grows as bc falls;
        // at the threshold it is zero. Example: bc = -0.3 subtracts 0.48, so 9.983 becomes 9.503.
        if (bc < -0.2904) {
            pkaVal -= (-50.0 * bc - 14.52);
        }

        // Type 600 keeps 83% of the value plus 3.02; for example, 5.0 becomes 7.17.
        if (baseType == 600) {
            pkaVal = 0.83 * pkaVal + 3.02;
        }

        // For sub-types 222 to 522 the offset depends on whether any heavy neighbour has a bond
        // charge above 0.13; sub-type 222 adds 1.8 only when none does.
        if (subBaseType == 222) {
            if (!isOtherNChg(atom)) {
                pkaVal += 1.8;
            }
        } else if (subBaseType == 322) {
            if (!isOtherNChg(atom)) {
                pkaVal += -1.2;
            } else {
                pkaVal += -2.2;
            }
        } else if (subBaseType == 422) {
            if (!isOtherNChg(atom)) {
                pkaVal += -1.2;
            } else {
                pkaVal += -2.2;
            }
        } else if (subBaseType == 522) {
            if (!isOtherNChg(atom)) {
                pkaVal += 1.2;
            } else {
                pkaVal += -0.5;
            }
        } else if (subBaseType == 622) {
            pkaVal += -1.5;
        } else if (subBaseType == 822) {
            // Code 1 means the first qualifying other ring nitrogen is charged, 2 that it is an
            // uncharged pyridine-like nitrogen, 3 that it is an uncharged type-200 nitrogen; 0
            // adds nothing.
            int t = isChargedNExist(rIndex, atom);
            if (t == 1) {
                pkaVal += -5.75; /* charged ring N */
            } else if (t == 2) {
                pkaVal += -1.25; /* pyridine-like ring N */
            } else if (t == 3) {
                pkaVal += -4.25; /* type 200 ring N */
            }
        } else if (subBaseType == 169) {
            pkaVal += 1.0;
        }

        // The cyano increment is the last step for this family, after every sub-type offset.
        pkaVal += cyanoInc[atom];

        return pkaVal;
    }

    /* returns true if n has a negative Neighbor heavy atom */
    private boolean isNbNegative(int n) {
        // Hydrogen slots are skipped; the first heavy neighbour with charge -1 ends the search.
        for (int i = 0; i < cHtab[n].length; i++) {
            int nb = cHtab[n][i];
            if (nb < mol.getAtomCount()) {
                if (mol.getAtom(nb).getCharge() == -1) {
                    return true;
                }
            }
        }
        return false;

    }

    /* returns true if n-th atom has larger pK0 than tr */
    private boolean ispKa0Cond(double tr, int ai) {
        // With no pka.mpk0 array the test is always false, which makes isChargedNExist return 0.
        if (pka.mpk0 != null) {
            if (pka.mpk0[ai] > tr) {
                return true;
            }
        }
        return false;
    }

    /* returns true if there's at least one N neighbor which has formal +1 charge */
    private boolean isChargedNbExist(int n) {
        // Only nitrogens with formal charge +1 count; hydrogen slots are skipped.
        for (int i = 0; i < cHtab[n].length; i++) {
            int nb = cHtab[n][i];
            if (nb < mol.getAtomCount()) {
                if (getAtno(nb) == 7 && mol.getAtom(nb).getCharge() == +1) {
                    return true;
                }
            }
        }
        return false;
    }

    /* returns the number of negatively charged carbons in the aromatic ring and counts actAraNCount */
    private int isChargedCExist(int rIndex, int atom) {
        // actAraNCount is zeroed before any early return, so a missing ring leaves it at 0 and the
        // caller's divisor becomes 1.152.
        int t = 0;
        actAraNCount = 0;

        // When the aromatic ring may be gone, the largest aromatic ring through the atom replaces
        // the ring index taken from the type table.
        if (pka.isAraRingCanDisappear()) {
            rIndex = pka.charge.getRings().getLargestAraRingIndex(atom);
        }

        if (rIndex == -1) {
            return 0;
        }
        // Each ring carbon with charge -1 adds to the returned count, and each ring nitrogen, the
        // atom itself included, adds to actAraNCount.
        for (int i = 0; i < pka.aAtoms[rIndex].length; i++) {
            int ra = pka.aAtoms[rIndex][i];
            if (getAtno(ra) == 6) {
                if (mol.getAtom(ra).getCharge() == -1) {
                    t++;
                }
            } else if (getAtno(ra) == 7) {
                actAraNCount++;
            }
        }

        return t;
    }


    /* returns 0 if no qualifying N exists in the aromatic ring */
    /* returns 1 if the first qualifying ring N is charged */
    /* returns 2 if the first qualifying ring N is pyridine-like and uncharged */
    /* returns 3 if the first qualifying ring N is of basic type 200 and uncharged */
    private int isChargedNExist(int rIndex, int atom) {

        // Same ring re-lookup as isChargedCExist, so both use the ring chosen by pka.charge when
        // aromaticity may be lost.
        if (pka.isAraRingCanDisappear()) {
            rIndex = pka.charge.getRings().getLargestAraRingIndex(atom);
        }

        if (rIndex == -1) {
            return 0;
        }
        for (int i = 0; i < pka.aAtoms[rIndex].length; i++) {
            int ra = pka.aAtoms[rIndex][i];
            // Skips the atom itself and any nitrogen whose mpk0 is not above 1.0. The first
            // nitrogen that is pyridine-like or of type 200 decides the result, and later ones are
            // ignored.
            if (ra != atom && getAtno(ra) == 7) {
                if (ispKa0Cond(1.0, ra)) {
                    int t = isPyrOrImidAzolRingN(ra);
                    if (t == 1) {
                        if (mol.getAtom(ra).getCharge() == 1) {
                            return 1;
                        }
                        return 2;
                    } else if (t == 2) {
                        if (mol.getAtom(ra).getCharge() == 1) {
                            return 1;
                        }
                        return 3;
                    }
                }
            }
        }

        return 0;

    }

    /* returns 1 if the ring N is pyridine-like (type 500 or 600), 2 if of type 200 and 0 otherwise */
    private int isPyrOrImidAzolRingN(int ra) {

        // Maps base types 500 and 600 to 1 and 200 to 2; every other type gives 0.
        int t = (pkaBasicType[ra][0] == 500 || pkaBasicType[ra][0] == 600) ? 1 : 0;
        if (t == 0) {
            t = (pkaBasicType[ra][0] == 200) ? 2 : 0;
        }

        return t;
    }

    /* returns true if there's at least one neighbor with bond charge above 0.13 */
    private boolean isOtherNChg(int n) {

        // Checks every heavy neighbour whatever its element; the first bond charge above 0.13
        // returns true.
        double chg;
        for (int i = 0; i < cHtab[n].length; i++) {
            int nb = cHtab[n][i];
            if (nb < mol.getAtomCount()) {
                chg = getBondCharge2(nb);
                if (chg > 0.13) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Only base type 101 has a carbon formula; every other carbon gives NaN.
     */
    private double getCarbonBPKa(int atom) {

        int baseType = pkaBasicType[atom][0];

        if (baseType == 101) {
            // This local pka hides the field of the same name inside this branch. Example: Qsum
            // -0.045 gives 22.72 - 22.23 ≈ 0.49, while Qsum -0.05 gives about 3.01 and is capped
            // at 0.6.
            double pka = -504.88 * Qsum[atom] - 22.23;
            if (pka > 0.6) {
                pka = 0.6;
            }

            return pka;
        } else {
            return Double.NaN;
        }

    }

    /**
     * Column 2 holds the alpha atom, column 3 the related nitrogen and column 7 a ring index; base
     * types not listed in the switch return NaN.
     */
    private double getOxigenBPka(int atom) {

        int baseType = pkaBasicType[atom][0];
        int subBaseType = pkaBasicType[atom][1];
        int alphaAtom = pkaBasicType[atom][2];
        int nitrogen = pkaBasicType[atom][3];
        int rindex = pkaBasicType[atom][7];
        // Scratch array used only by the ortho-quinone branch of type 4300.
        int v[] = new int[4];
        double pkaVal = Double.NaN;

        switch (baseType) {

            case 2000:
                // Uses both the oxygen's charge and the related nitrogen's bond charge; the -27.67
                // constant is shared with types 3050, 3060 and 4000.
                pkaVal = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                break;
            // Types 2100 and 2200 use identical formulas: an oxygen carrying charge -1 gets the
            // first, any other charge the second.
            case 2100: {
                int chg = mol.getAtom(atom).getCharge();
                if (chg == -1) {
                    pkaVal = -14.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 4.67;
                } else {
                    pkaVal = -24.3 * Qsum[atom] - 8.26 * getBondCharge2(nitrogen) + 1.66;
                }
                break;
            }
            case 2200: {
                int chg = mol.getAtom(atom).getCharge();
                if (chg == -1) {
                    pkaVal = -14.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 4.67;
                } else {
                    pkaVal = -24.3 * Qsum[atom] - 8.26 * getBondCharge2(nitrogen) + 1.66;
                }
                break;
            }
            case 2500:
                if (subBaseType == 100) {
                    pkaVal = -1.8;
                } else {
                    // Derived from the alcoholic acidic pKa of the same atom through a fresh
                    // AcidicPKa. Example: an acidic value of 16 gives 6.998 - 9.360 = -2.361.
                    pkaVal = 0.4374 * (new AcidicPKa(pka)).getAlcoholicAcidicpKa(atom) - 9.3598;
                }
                break;
            case 2600:
                pkaVal = -33.7 * Qsum[atom] - 15.6;
                break;
            case 2700:
                pkaVal = -6.76 * Qsum[atom] - 6.7;
                break;
            case 2800:
                // Centred on Qsum = -0.37, where the result is exactly -2.88; each 0.1 rise in
                // Qsum lowers it by 0.49.
                pkaVal = -4.9 * (Qsum[atom] - -0.37) - 2.88;
                break;
            case 2900:
                pkaVal = -33.7 * Qsum[atom] - 15.6;
                break;
            case 3000: {
                // Uses the nitrogen's neighbourhood charge minus the oxygen's own Qsum, then a
                // nitroso correction chosen by the nitrogen's other neighbours.
                double s = getBondCharge11(nitrogen) - Qsum[atom];
                pkaVal = -35.0 * s;
                pkaVal += setNitrosoCorrection(nitrogen, atom);
                break;
            }
            // Types 3050 and 3060 share the same two formulas; any charge other than 0 or -1
            // leaves the value NaN.
            case 3050: {
                int chg = mol.getAtom(atom).getCharge();
                if (chg == 0) {
                    pkaVal = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                    pkaVal += -0.74;
                } else if (chg == -1) {
                    pkaVal = -11.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 4.44;
                }
                break;
            }
            case 3060: {
                int chg = mol.getAtom(atom).getCharge();
                if (chg == -1) {
                    pkaVal = -11.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 4.44;
                } else if (chg == 0) {
                    pkaVal = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                    pkaVal += -0.74;
                }
                break;
            }
            case 4000:
                if (subBaseType == 100) {
                    pkaVal = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                } else {
                    double s = getBondCharge11(nitrogen) - Qsum[atom];
                    pkaVal = -35.0 * s;
                }
                break;
            case 4100: {
                // Piecewise in the nitrogen's neighbourhood charge: for example, s = 0.1 gives
                // -9.895 and s = -0.1 gives -10.732.
                double s = getBondCharge11(nitrogen);
                if (s > 0) {
                    pkaVal = -2.95 * s - 9.6;
                } else {
                    pkaVal = -1.6817 * s - 10.9;
                }
                break;
            }
            case 4200: {
                int araAtom = alphaAtom;
                // The ring average enters at 15% weight next to the oxygen's own charge.
                double r = pka.getAvarageAromaticRingCharge(rindex, araAtom);
                // Called only to fill pka's sphere buffer; getSphereSize on the next line reads
                // that buffer, so the order is required.
                getDelIsland(atom, 10);
                pkaVal = -10.0 - 12.5 * (0.15 * r + Qsum[atom]) - 0.2 * getSphereSize();
                break;
            }
            case 4300: {
                double corr = 0.0;
                pkaVal = -56.57 * Qsum[atom] - 24.287;
                // Example: Qsum -0.35 gives a base of -4.4875 and a correction of 35.5*(-0.08) =
                // -2.84, for -7.3275.
                if (Qsum[atom] < -0.31) {
                    corr = 35.5 * (Qsum[atom] + 0.27);
                }

                pkaVal += corr;

                // Sub-type 250 discards the value computed above and rebuilds it from scratch.
                if (subBaseType == 250) { //alpha-ketone group
                    pkaVal = 0.22 * (-47.59 * Qsum[atom] - 17.26 * getBondCharge2(atom) - 10.97) - 2.58;
                    // The 39*Qsum + 12.3 term is added only outside the window from -0.33 to
                    // -0.27; inside it nothing is added.
                    if (Qsum[atom] < -0.33) {
                        pkaVal += 39.0 * Qsum[atom] + 12.3;
                    } else if (Qsum[atom] > -0.27) {
                        pkaVal += 39.0 * Qsum[atom] + 12.3;
                    }
                    pkaVal += cyanoInc[atom];

                    int rInd;
                    rInd = pkaBasicType[atom][7];

                    // Adds 0.5 for each anionic neighbour of the atoms in the ring around the
                    // alpha atom.
                    pkaVal += this.getIonizedSideInc(rInd, alphaAtom);
                } else if (subBaseType == 300 || subBaseType == 415) {  //ortho quinone group
                    double bc = 0.0;
                    // Reads type-table columns 11, 10, 9 and 8 in that order; each present atom
                    // adds its bond charge minus its own Qsum.
                    for (int i = 0; i < 4; i++) {
                        v[i] = pkaBasicType[atom][11 - i];
                        if (v[i] != -1) {
                            bc += getBondCharge12(v[i]);
                            bc += -Qsum[v[i]];
                        }
                    }
                    pkaVal += -7.25 * bc + 2.75;
                }
                break;
            }
            case 4350: {
                double w;
                boolean u;
                // The alpha atom is the first entry of the oxygen's neighbour list.
                int alpha = cHtab[atom][0];
                // Fills pka's sphere and dist buffers up to four bonds from the alpha atom;
                // getPureCarbCountInc reads them on the next line.
                getAtomDistances(alpha, 4);
                double y = getPureCarbCountInc();


                if (subBaseType == 100 || subBaseType == 150) {
                    int n1 = pkaBasicType[atom][2];
                    int n2 = pkaBasicType[atom][3];
                    int chg1 = mol.getAtom(n1).getCharge();
                    int chg2 = mol.getAtom(n2).getCharge();

                    double p = getBondCharge2(alpha) + Qsum[n1] + Qsum[n2];

                    // The constant depends on the two related atoms' charges: -25 when exactly one
                    // is anionic, -56 when both are, -4.5 when neither is, and -4.5 when either is
                    // positive without the other being anionic.
                    if ((chg1 < 0) && (chg2 == 0)) {
                        pkaVal = -42.3 * p - 6.667 - 25.0 + y;
                    } else if ((chg2 < 0) && (chg1 == 0)) {
                        pkaVal = -42.3 * p - 6.667 - 25.0 + y;
                    } else if ((chg1 < 0) && (chg2 < 0)) {
                        pkaVal = -42.3 * p - 6.667 - 56.0 + y;
                    } else {
                        pkaVal = -42.3 * p - 6.667 + y - 4.5;
                    }
                } else if (subBaseType == 200 || subBaseType == 220) {
                    u = this.isAlphaCNegative(alpha);
                    int n1 = pkaBasicType[atom][2];
                    int chg1 = mol.getAtom(n1).getCharge();

                    double p = this.getBondCharge24(alpha) + Qsum[n1];
                    if (chg1 < 0) {
                        pkaVal = -42.3 * p - 3.667 - 18.0 + y;
                    } else if (u) {
                        pkaVal = -42.3 * p / 6.0 - 3.667 + y;
                    } else {
                        pkaVal = -42.3 * p - 3.667;
                        double d = 1.0;
                        // Above -5 the carbon increment y is damped: pkaVal -5 gives d = 1.02, and
                        // pkaVal 0 gives d = 0.07, leaving only 7% of y.
                        if (pkaVal > -5.0) {
                            d = -0.19 * pkaVal + 0.07;
                        }
                        pkaVal += d * y;
                    }
                } else if (subBaseType == 175) {
                    int n1 = pkaBasicType[atom][2];
                    int chg1 = mol.getAtom(n1).getCharge();
                    double p = this.getBondCharge24(alpha) + 0.25 * Qsum[n1];
                    if (chg1 < 0) {
                        pkaVal = -32.3 * p - 2.0 - 18.0 + y;
                    } else if (aza[n1] != -1) {
                        pkaVal = -42.3 * p - 6.0 + y;
                    } else {
                        pkaVal = -32.3 * p - 2.0 + y;
                    }
                } else if (subBaseType == 207) {
                    w = getBondCharge(atom);
                    pkaVal = -0.24 * w - 1.1;
                }
                // Group property 410 adds 3.0 whatever branch ran, including when the value is
                // still NaN.
                if (pg.getGroupProperty()[atom] == 410) /* secondary amide */ {
                    pkaVal += 3.0;
                }
                break;
            }
        }
        return pkaVal;
    }

    /**
     * Each pair of ring atom and anionic neighbour adds 0.5, so an anion bonded to two ring atoms
     * counts twice. A missing ring gives 0.
     */
    private double getIonizedSideInc(int ri, int alphaAtom) {
        double c = 0;

        if (pka.isAraRingCanDisappear()) {
            ri = pka.charge.getRings().getSmallestRingIndex(alphaAtom);
        }

        if (ri == -1) {
            return 0;
        }

        for (int i = 0; i < pka.nonAring[ri].length; i++) {
            int ra = pka.nonAring[ri][i];
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                if (nb < mol.getAtomCount() && mol.getAtom(nb).getCharge() == -1) {
                    c += 0.5;
                }
            }
        }

        return c;
    }

    /**
     * Column 3 gives the related nitrogen. Types 2500 to 2900 share one formula, and type 4000
     * chooses its formula by whether that nitrogen has an aza partner.
     */
    private double getSulfurBPKa(int atom) {

        int baseType = pkaBasicType[atom][0];
        int nitrogen = pkaBasicType[atom][3];


        switch (baseType) {
            case 2000:
                return -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
            case 2500:
            case 2600:
            case 2700:
            case 2800:
            case 2900:
                return -33.7 * Qsum[atom] - 15.6;
            case 3000:
                return -35.0 * (getBondCharge11(nitrogen) - Qsum[atom]);
            case 4000:
                if (aza[nitrogen] != -1) {
                    return -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                } else {
                    return -35.0 * (getBondCharge11(nitrogen) - Qsum[atom]);
                }
            case 4350:
                return -9.33 * Qsum[atom] - 5.33;
            default:
                return Double.NaN;
        }
    }

    /**
     * Type 2000 is handled as an aliphatic phosphine and type 1 below sub-type 900 as an
     * aniline-like phosphine; everything else is NaN.
     */
    private double getPhosphorBPKa(int atom) {

        int baseType = pkaBasicType[atom][0];
        int subBaseType = pkaBasicType[atom][1];

        if (baseType == 2000) {
            return getAliphaticBasicpKa(atom, true);
        } else if (baseType == 1 && subBaseType < 900) {
            return getHeteroAnilinepKa(atom, true, false);
        }

        return Double.NaN;
    }

    /**
     * Clears pka.deprotonation and then sets it if any atom of the largest ring found through
     * pka.charge carries charge -1. It returns at the first such atom.
     */
    private void setDeprotonationState(int atom) {

        pka.deprotonation = false;

        int rInfo[] = pka.charge.findLargestRing(atom);
        int rIndex;

        if (rInfo[0] != -1 && rInfo.length > 0 && rInfo[0] < pka.aAtoms.length) {
            int size = pka.aAtoms[rInfo[0]].length;
            rIndex = rInfo[0];
            for (int i = 0; i < size; i++) {
                if (mol.getAtom(pka.aAtoms[rIndex][i]).getCharge() == -1) {
                    pka.deprotonation = true;
                    return;
                }
            }
        }

    }

    /**
     * Neighbours in valence state 9 are skipped. A nitrogen in state 12 adds 0.4259*Qsum + 0.0747
     * and any other nitrogen 0.25*Qsum. Example: own -0.3 plus a state-12 N at -0.2 gives -0.3104.
     */
    private double getHeteroAtomCharge(int atom) {
        double sum = Qsum[atom];
        int vs;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            vs = pka.getValenceState(nb);

            if (vs != 9) {
                if (getAtno(nb) == 7) { // Nitrogen
                    if (vs == 12) {
                        sum += 0.4259 * Qsum[nb] + 0.0747;
                    } else {
                        sum += 0.25 * Qsum[nb];
                    }
                }
            }
        }
        return sum;
    }

    /**
     * The increment is assigned rather than added and depends only on the atom's own Qsum. Several
     * three-connected N neighbours give the same value as one: Qsum -0.3 gives 5.8408.
     */
    private double getHBondCorrection(int atom) {
        double HBondIncrement = 0.0;

        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (cHtab[nb].length == 3) {
                if (getAtno(nb) == 7) {
                    HBondIncrement = -15.96 * Qsum[atom] + 0.4528 + 0.6;
                }
            }
        }

        return HBondIncrement;
    }

    /**
     * Both checks must pass: a recorded H-bond type and a carboxyl two bonds away. Example:
     * ncharge -0.3 gives -18.42 + 15.6 = -2.82.
     */
    private double getHBond3(int ArN, double ncharge) {
        double inc = 0.0;

        if (pka.getHbondType(ArN) == -1) {
            return 0.0;
        }

        if (!isCarboxylNbExist(ArN)) {
            return 0.0;
        }

        inc = 61.4 * ncharge + 15.6;

        return inc;
    }

    /**
     * Looks two bonds out for an atom with carboxy code 300 and group type 17; hydrogen slots are
     * skipped at both levels.
     */
    private boolean isCarboxylNbExist(int aran) {
        for (int i = 0; i < cHtab[aran].length; i++) {
            int nb = cHtab[aran][i];
            if (nb < mol.getAtomCount()) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < mol.getAtomCount()) {
                        if (pg.getCarboxy()[nnb] == 300 && pg.getGroupType()[nnb] == 17) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True as soon as one heavy neighbour has an aromatic bond.
     */
    private boolean isAraNbExist(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                if (mol.getAtom(nb).hasAromaticBond()) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Picks a formula by sub-type: 11, 901/244, 902 to 905, or the general aniline routine. The
     * final result is capped at 15.
     */
    private double getHeteroAnilinepKa(int atom, boolean phosphine, boolean araImine) {
        int subBaseType = pkaBasicType[atom][1];
        int commonAtom = pkaBasicType[atom][2];
        int aat = pkaBasicType[atom][3];

        double pkaVal = Double.NaN;
        double chg;

        chg = getBondCharge2(atom);
        if (subBaseType == 11) {
            // The positive constant applies only to a plain amine nitrogen; imine-like, phosphine
            // or carboxy-1820 atoms get the weaker coefficient and a constant 5.39 lower.
            if (!araImine && !phosphine && pg.getCarboxy()[atom] != 1820) {
                pkaVal = -61.05 * chg
                        - 26.24 * Qpi[atom]
                        + 59.61677 * Qsum[atom]
                        + 2.69601;
            } else {
                pkaVal = -51.05 * chg
                        - 26.24 * Qpi[atom]
                        + 59.61677 * Qsum[atom]
                        - 2.69601;
            }
            // Column 3 equal to 2 with exactly two aromatic heavy neighbours costs 1.5.
            if (aat == 2) {
                if (isDiPhenyl(atom)) /* two aromatic neighbors */ {
                    pkaVal += -1.5;
                }
            }
        } else if (subBaseType == 901 || subBaseType == 244) {
            // The sphere term is divided by the atom count, so it shrinks as the molecule grows.
            pkaVal = -31.09 * getBondCharge2(atom)
                    - 1.22 * Qsum[atom]
                    + 2.99 * (setAtomSphere(commonAtom, 4, 0.75) / getAtomCount())
                    - 6.58;

            // The aza correction applies only when the partner has no polar-group code: aromatic
            // partners or sub-type 901 partners give -2.9, and sub-type 1000 partners +0.45.
            if (aza[atom] != -1) {
                int t = pg.getCarboxy()[aza[atom]];
                if (t == -1) {
                    if (mol.getAtom(aza[atom]).hasAromaticBond()) {
                        pkaVal += -2.9;
                    } else if (pkaBasicType[aza[atom]][1] == 901) {
                        pkaVal += -2.9;
                    } else if (pkaBasicType[aza[atom]][1] == 1000) {
                        pkaVal += 0.45;
                    }
                }
            }
            if (subBaseType == 244) {
                pkaVal += 1.5;
            }
            if (aat == 2) {
                if (isDiPhenyl(atom)) /* two aromatic neighbors */ {
                    pkaVal += -1.5;
                }
            }
        } else if (subBaseType == 902) {
            // Mixes the atom's own charge with the summed bond charges around the common atom,
            // leaving out the atom itself.
            pkaVal = -87.56 * Qsum[atom] - 22.28 * getBondCharge7(commonAtom, atom) - 14.85;

        } else if (subBaseType == 903) {
            pkaVal = -107.30000000000001 * Qsum[atom] - 23.6;
            // Sub-types 903 to 905 share the -107.3 slope; they differ only in constant, weighting
            // of the polarizability increment and the extra -2.8 for 905.
            pkaVal += 0.78 * getAliphaticPolInc(atom, 4, 0.75);

        } else if (subBaseType == 904) {
            pkaVal = -107.30000000000001 * Qsum[atom] - 23.207;
            pkaVal += 0.8 * getAliphaticPolInc(atom, 4, 0.75);

        } else if (subBaseType == 905) {
            pkaVal = -107.30000000000001 * Qsum[atom] - 23.207;
            pkaVal += 0.8 * getAliphaticPolInc(atom, 4, 0.75);
            pkaVal += -2.8;

        } else {
            // getAnilinepKa caps at 17 itself; the cap of 15 below then applies on top.
            pkaVal = getAnilinepKa(atom, phosphine);
            if (aat == 2) {
                if (isDiPhenyl(atom)) /* two aromatic neighbors */ {
                    pkaVal += -1.5;
                }
            }
        }
        if (pkaVal > 15.0) {
            return 15.0;
        } else {
            return pkaVal;
        }
    }

    /**
     * Counts heavy neighbours with an aromatic bond and needs exactly two; three returns false.
     */
    private boolean isDiPhenyl(int a) {
        int c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount()) {
                if (mol.getAtom(nb).hasAromaticBond()) {
                    c++;
                }
            }
        }
        return c == 2;
    }

    /**
     * Starts from the common atom's own charge and, for each neighbour other than n, adds that
     * neighbour's bond charge minus the common atom's Qsum. Example: own 0.1 and two others at 0.2
     * and 0.3 gives 0.1 + 0.1 + 0.2 = 0.4.
     */
    private double getBondCharge7(int atom, int n) {
        double sum = Qsum[atom];

        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            if (nb != n && nb != atom) {
                if (atom < mol.getAtomCount()) {
                    sum += getBondCharge2(nb);
                    sum -= Qsum[atom];
                }
            }
        }

        return sum;
    }

    /**
     * Breadth-first walk over non-aromatic heavy atoms up to shellCount bonds out, with distance
     * weighting dFact^(d-1). It returns 4*(weighted polarizability sum)^2 / (count sum).
     */
    private double getAliphaticPolInc(int atom, int shellCount, double dFact) {
        int actAtom, sphereAtom, s, hCount;
        double hInc;

        AtomPolarizabilityPKa atomPol = new AtomPolarizabilityPKa(pka.charge);

        final int MAXSPHERE = shellCount;
        actAtom = atom;
        s = 0; // count of non H atoms in the shell
        hCount = 0;
        int MOLATOMS = mol.getAtomCount();

        // sAtom holds each reached atom's shell distance, with 0 meaning not yet reached; c is the
        // visit queue, with -1 marking empty slots.
        int sAtom[] = new int[MOLATOMS];
        int c[] = new int[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++) {
            c[i] = -1;
        }
        int distance = 1; // the pointer moves to the next sphere
        boolean sChange = true;

        hInc = 0.0;
        int i = 0;

        // The walk ends when the queue runs dry, when the next atom's shell would exceed
        // shellCount, or after every queue slot has been read.
        while (distance < MAXSPHERE + 1 & sChange) {
            sChange = false;

            if (actAtom != -1) {
                int length = cHtab[actAtom].length;
                for (int j = 0; j < length; j++) {

                    sphereAtom = cHtab[actAtom][j];
                    if (sphereAtom < MOLATOMS) {
                        // The start atom is never queued, and aromatic atoms are never entered, so
                        // the search does not cross aromatic systems.
                        if ((sAtom[sphereAtom] == 0) & (sphereAtom != atom)) {
                            if (!mol.getAtom(sphereAtom).hasAromaticBond()) {
                                sAtom[sphereAtom] = distance;
                                c[s] = sphereAtom;
                                s++;
                            }
                        }
                    } else {
                        // A hydrogen slot met while expanding shell d-1 adds 0.314*dFact^(d-1);
                        // hydrogens on the start atom add 0.314 each.
                        hCount++;
                        hInc += 0.314 * Math.pow(dFact, (distance - 1));
                    }
                }
            }
            // The next queued atom becomes current, and distance becomes its shell plus one, which
            // is the shell its neighbours will receive.
            if (c[i] != -1) {
                actAtom = c[i];
                distance = sAtom[actAtom] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
            if (i == MOLATOMS) {
                sChange = false;
            }
        }

        // Polarizability calculation for the attributed shell atoms
        double sum1 = 0.0, sum2 = 0.0;
        double res[] = {0.0, 0.0, 0.0};
        double apol = 0.0;

        // res[0] is weighted by distance while res[1] is summed unweighted; each hydrogen adds 1
        // to the denominator.
        for (i = 0; i < s; i++) {
            int a = c[i];
            distance = sAtom[a];
            res = atomPol.getPolarizabilityParameter(a);
            sum1 += Math.pow(dFact, (distance - 1)) * res[0];
            sum2 += res[1];
        }
        sum2 += (double) hCount;

        sum1 += hInc;
        sum1 = Math.pow(sum1, 2.0);
        // Example: one neighbour at d=1 with res {1.0, 2.0} and two start-atom hydrogens give sum1
        // = 1.628, squared 2.650, sum2 = 4, result 2.650. With no atoms and no hydrogens, 0/0
        // yields NaN.
        apol = 4.0 * sum1 / sum2;
        return apol;
    }

    /**
     * Column 3 (aat) chooses among one, two or three formula sets; any other value leaves NaN. The
     * result is capped at 17.
     */
    private double getAnilinepKa(int atom, boolean phosphine) {

        int subBaseType = pkaBasicType[atom][1];
        int aat = pkaBasicType[atom][3];

        double pkaVal = Double.NaN;

        if (aat == 1) {
            pkaVal = -98.068 * getBondCharge2(atom)
                    - 306.723 * Qsum[atom]
                    + 703.057 * Qpi[atom]
                    + 0.912 * (setAtomSphere(atom, 10, 1.0) / getAtomCount())
                    - 166.93;
            pkaVal += addsAminCorrection(atom, 1);
            pkaVal += cyanoInc[atom];
        } else if (aat == 2) {
            if (subBaseType == 16 || subBaseType == 17) {
                pkaVal = -40.67 * getBondCharge2(atom) + 0.96 * setAtomSphere(atom, 4, 0.75) -
                        9.95;

                // Sub-type 16 adds 3.5 and 17 adds 0.5 when aat is 2; the same sub-types add 2.5
                // and -0.5 when aat is 3.
                pkaVal += ((subBaseType == 16) ? 3.5 : 0.5);

            } else if (subBaseType == 15) {
                pkaVal = -40.67 * getBondCharge2(atom)
                        + 0.96 * setAtomSphere(atom, 4, 0.75)
                        - 9.95;

                pkaVal += -15.05 * Qpi[atom];
                pkaVal += addsAminCorrection(atom, 2);
                pkaVal += cyanoInc[atom];
            } else {
                // The phosphine variant halves the aromatic pi term's weight and uses -2.0 instead
                // of +7.73.
                if (phosphine) {
                    pkaVal = -3.34 * getBondCharge6(atom) - 25.64 * getAromaticPiBondCharge(atom)
                            + 0.28 * getAliphaticPolInc(atom, 10, 0.75) -
                            2.0;
                } else {
                    pkaVal = -3.34 * getBondCharge6(atom) - 45.64 * getAromaticPiBondCharge(atom)
                            + 0.28 * getAliphaticPolInc(atom, 10, 0.75)
                            + 7.73;
                }

                pkaVal += getBetaCorrection(atom);
                pkaVal += addsAminCorrection(atom, 2);
                pkaVal += cyanoInc[atom];
            }
        } else if (aat == 3) {
            if (subBaseType == 16 || subBaseType == 17) {
                pkaVal = -40.67 * getBondCharge2(atom) + 0.96 * setAtomSphere(atom, 4, 0.75) -
                        9.95;

                pkaVal += ((subBaseType == 16) ? 2.5 : -0.5);

                if (aza[atom] != -1) {
                    pkaVal += -1.7;
                }
            } else if (subBaseType == 15) {
                if (phosphine) {
                    pkaVal = -20.67 * getBondCharge2(atom)
                            + 0.96 * setAtomSphere(atom, 4, 0.75)
                            - 10.95;
                } else {
                    pkaVal = -40.67 * getBondCharge2(atom)
                            + 0.96 * setAtomSphere(atom, 4, 0.75)
                            - 9.95;
                    pkaVal += -15.05 * Qpi[atom];
                }
                pkaVal += addsAminCorrection(atom, 3);
                pkaVal += cyanoInc[atom];
            } else {
                // Sub-types 155 and 144 use the pi-bond charge with a positive weight; the
                // phosphine variants use a smaller bond-charge slope.
                if (subBaseType == 155) {
                    if (phosphine) {
                        pkaVal = -40.8 * getBondCharge6(atom) + 19.36 * getAromaticPiBondCharge(atom)
                                + 0.76 * getAliphaticPolInc(atom, 10, 0.75) - 9.3;
                    } else {
                        pkaVal = -88.8 * getBondCharge6(atom) + 19.36 * getAromaticPiBondCharge(atom)
                                + 0.76 * getAliphaticPolInc(atom, 10, 0.75) - 9.3;
                    }
                } else if (subBaseType == 144) {

                    if (phosphine) {
                        pkaVal = -30.8 * getBondCharge6(atom) + 19.36 * getAromaticPiBondCharge(atom) -
                                10.0;
                    } else {
                        pkaVal = -88.8 * getBondCharge6(atom) + 19.36 * getAromaticPiBondCharge(atom) -
                                10.0;
                    }

                } else if (phosphine) {
                    pkaVal = -40.67 * getBondCharge2(atom) + 0.96 * setAtomSphere(atom, 4, 0.75) - 7.95;
                } else {
                    pkaVal = -40.67 * getBondCharge2(atom) + 0.96 * setAtomSphere(atom, 4, 0.75) - 9.95;
                }

                pkaVal += getBetaCorrection(atom);
                pkaVal += addsAminCorrection(atom, 3);
                pkaVal += cyanoInc[atom];
            }
        }
        if (pkaVal > 17.0) {
            return 17.0;
        } else {
            return pkaVal;
        }
    }

    /**
     * Gives the alpha-amine increment only when an H-bond type is recorded for the atom, otherwise
     * 0.
     */
    private double addsAminCorrection(int atom, int aOrder) {

        if (pka.getHbondType(atom) != -1) { /* some atom is H-bond with, correction is necessary */
            int y = pka.getHbondCounterAtom(atom);
            return getAlphaAminInc(atom, y);
        } else {
            return 0.0;
        }
    }

    /**
     * Maps the H-bond counter value 1, 2 or 3 to 1.8, 4.4 or 5.4; any other value, or no H-bond
     * type, gives 0.
     */
    private double getAlphaAminInc(int basicAtom, int order) {

        double sum = 0.0;
        int y;

        if (pka.getHbondType(basicAtom) != -1) { /* some atom is H-bond with, correction is necessary */
            y = pka.getHbondCounterAtom(basicAtom);
            if (y == 1) {
                sum = 1.8;
            } else if (y == 2) {
                sum = 4.4;
            } else if (y == 3) {
                sum = 5.4;
            }
        }
        return sum;
    }

    /**
     * Own pi charge plus those of aromatic heavy neighbours, and 0.2 more when an aza partner
     * exists.
     */
    private double getAromaticPiBondCharge(int atom) {
        double sum = Qpi[atom];

        for (int j = 0; j < cHtab[atom].length; j++) {
            if (cHtab[atom][j] < mol.getAtomCount()) {
                if (mol.getAtom(cHtab[atom][j]).hasAromaticBond()) {
                    sum += Qpi[cHtab[atom][j]];
                }
            }
        }

        if (aza[atom] != -1) {
            sum += 0.2;
        }

        return sum;
    }

    /**
     * Each heavy neighbour with positive Qsum and no aromatic bond adds -36.5*Qsum + 0.125; for
     * example, 0.05 adds -1.7.
     */
    private double getBetaCorrection(int atom) {
        double sum = 0.0;

        for (int i = 0; i < cHtab[atom].length; i++) {
            if (getAtno(cHtab[atom][i]) != 1) {
                if (Qsum[cHtab[atom][i]] > 0.0) {
                    if (!mol.getAtom(cHtab[atom][i]).hasAromaticBond()) {
                        sum += -36.5 * Qsum[cHtab[atom][i]] + 0.125;
                    }
                }
            }
        }

        return sum;
    }

    /**
     * Three regimes, picked in order: a positive neighbourhood charge above 0.009 uses a log
     * formula, then a positive own charge a quadratic, otherwise a linear sphere formula. The
     * result is capped at 5.
     */
    private double getNHCOBasicpKa(int atom) {

        int subBaseType = pkaBasicType[atom][1];

        double s = getBondCharge10(atom);
        double pka = Double.NaN;

        if (s > 0.009) {
            // Example: s = 0.1 gives -1.4455*ln(0.1) - 8.27 ≈ 3.328 - 8.27 = -4.942.
            pka = -1.4455 * Math.log(s) - 8.27;
        } else if (Qsum[atom] > 0.0) {
            // Example: Qsum 0.05 gives -1.359 - 1.904 + 0.42 = -2.843, then 1.4 less for sub-type
            // 201.
            pka = -543.48 * Qsum[atom] * Qsum[atom] - 38.08 * Qsum[atom] + 0.42;
            if (subBaseType == 201) {
                pka = pka - 1.4;
            }
        } else {
            pka = -5.38 * Qsum[atom] + 0.25 * setAtomSphere(atom, 4, 0.75) - 2.26;
            if (subBaseType == 201) {
                pka = pka - 1.4;
            }
        }
        if (pka > 5.0) {
            return 5.0;
        } else {
            return pka;
        }

    }

    /**
     * Example: own 0.1 with a neutral carbon at 0.05 and an oxygen at -0.4 gives 0.1 + 0.05 - 0.2
     * = -0.05; hydrogen neighbours add nothing.
     */
    private double getBondCharge10(int atom) {
        double sum = Qsum[atom];
        int atno;
        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];
            atno = getAtno(nb);
            if (atno == 6 && mol.getAtom(nb).getCharge() != -1) {
                sum += Qsum[nb];
            } else if (atno != 1) { /* heteroatoms and carbon anions count half */
                sum += 0.5 * Qsum[nb];
            }
        }
        return sum;
    }

    /**
     * rIndx is set only when the common atom is in a ring and has no aromatic neighbour; only the
     * imine branch uses it. Unlisted sub-types leave NaN, and the result is capped at 15.
     */
    private double getGuaAmidinepKa(int atom) {

        int subBaseType = pkaBasicType[atom][1];
        int commonAtom = pkaBasicType[atom][2];
        int hx = pkaBasicType[atom][5];

        int rIndx = -1;
        if (commonAtom != -1) {
            if (pka.isInRing[commonAtom] && !isAraNbExist(commonAtom)) {
                rIndx = pkaBasicType[commonAtom][4];
            }
        }
        double pkaVal = Double.NaN;
        int r;
        double y;

        if (subBaseType == 1 || subBaseType == 11 || subBaseType == 111 || subBaseType == 51 || subBaseType == 55) {
            // Fills pka's sphere buffer to depth 15 around the common atom; the size read next
            // feeds the -0.138 per-atom term.
            getDelIsland(commonAtom, 15);
            int sSize = getSphereSize();
            y = 0.138 * sSize;

            pkaVal = -11.162 * getBondCharge4(commonAtom, atom)
                    + 0.372 * setAtomSphere(commonAtom, 10, 0.75)
                    - y + 3.71;

            // Guanidine aza correction: 0 without a partner, -4 for group type 10 or 12, -7 for
            // carboxy 200 or 600, otherwise -2.
            pkaVal += setGuanidinAzaCorrection(aza[atom]);

            // With an hx atom present, a non-carbon common atom adds -33.78*Qsum (three times
            // -11.26), and every case loses 3.26.
            if (hx != -1) {
                if (isCommonHetero(commonAtom)) {
                    pkaVal += -11.26 * Qsum[commonAtom] * 3.0;
                }
                pkaVal = pkaVal - 3.26;
            }

            // An aza partner of base type 1 raises the value by 1.5, on top of the aza correction
            // above.
            if (aza[atom] != -1 && pkaBasicType[aza[atom]][0] == 1) {
                pkaVal += 1.5;
            }

            if (subBaseType == 111) {
                double g = getBondCharge(atom);
                if (g > 0) /* positive sided guanidines */ {
                    pkaVal += -6.5;
                }
            } else if (subBaseType == 11) {
                pkaVal = pkaVal + (-3.5);
                pkaVal += cyanoInc[atom];
            } else if (subBaseType == 51) {
                pkaVal = pkaVal + (-1.5);
            } else if (subBaseType == 55) {
                pkaVal = pkaVal + 0.0;
            } else {
                pkaVal += cyanoInc[atom];
            }

        } else if (subBaseType == 12 || subBaseType == 14 || subBaseType == 17 || subBaseType == 18) {
            getDelIsland(commonAtom, 15);
            int sSize = getSphereSize();
            pkaVal = -11.162 * getBondCharge4(commonAtom, atom)
                    + 0.372 * setAtomSphere(commonAtom, 10, 0.75)
                    - 0.138 * sSize + 3.71;

            pkaVal += setGuanidinAzaCorrection(aza[atom]);

            if (subBaseType == 14) {
                pkaVal += -1.2;
            }
            if (subBaseType == 17) {
                pkaVal += -1.7;
            }
            if (subBaseType == 18) {
                pkaVal += -4.0;
            }

            if (hx != -1) {
                pkaVal = pkaVal - 3.26;
            }

            pkaVal += cyanoInc[atom];

        } else if (subBaseType == 127 || subBaseType == 128) {
            if (subBaseType == 128) {
                getDelIsland(commonAtom, 15);
                int sSize = getSphereSize();
                pkaVal = -11.162 * getBondCharge4(commonAtom, atom)
                        + 0.372 * setAtomSphere(commonAtom, 10, 0.75)
                        - 0.138 * sSize + 3.71;
                pkaVal = pkaVal + (-2.0);
            } else if (subBaseType == 127) {
                // Column 11 names a second atom whose bond charge enters at weight 3.2.
                pkaVal = -38.52 * getBondCharge2(atom) + 9.5 * (setAtomSphere(commonAtom, 4, 0.75) / getAtomCount()
                ) + 3.2 * getBondCharge2(pkaBasicType[atom][11]) - 7.6;
                pkaVal = pkaVal + (-2.0);
            }

            pkaVal += setAmidinAzaCorrection(aza[atom]);
            if (hx != -1) {
                pkaVal = pkaVal - 3.26;
            }
            pkaVal += cyanoInc[atom];
        } else if (subBaseType == 125 || subBaseType == 126) {
            if (subBaseType == 126) {
                getDelIsland(commonAtom, 15);
                int sSize = getSphereSize();
                pkaVal = -11.162 * getBondCharge4(commonAtom, atom)
                        + 0.372 * setAtomSphere(commonAtom, 10, 0.75)
                        - 0.138 * sSize + 3.71;
                pkaVal = pkaVal + (-5.5);
            } else if (subBaseType == 125) {
                pkaVal = -38.52 * getBondCharge2(atom) + 9.5 * (setAtomSphere(commonAtom, 4, 0.75) / getAtomCount()
                ) + 3.2 * getBondCharge2(pkaBasicType[atom][11]) - 7.6;
                pkaVal = pkaVal + (-5.5);
            }

            pkaVal += setAmidinAzaCorrection(aza[atom]);
            if (hx != -1) {
                pkaVal = pkaVal - 3.26;
            }
            pkaVal += cyanoInc[atom];
        } else if (subBaseType == 72 || subBaseType == 75 || subBaseType == 76) {
            // Sub-type 72 keeps the base formula, 75 subtracts 4.7 and 76 adds nothing; a
            // semi-aromatic nitrogen then gains 2.1.
            pkaVal = -31.09 * getBondCharge2(atom)
                    - 1.22 * Qsum[atom]
                    + 2.99 * (setAtomSphere(atom, 10, 1.0) / getAtomCount())
                    - 5.18;

            if (subBaseType == 75) {
                pkaVal = pkaVal + (-4.7);
            } else if (subBaseType == 76) {
                pkaVal = pkaVal + 0.0;
            }

            if (pka.sAra[atom] == 1) {
                pkaVal += 2.1;
            }

            pkaVal += setAmidinAzaCorrection(aza[atom]);
            if (hx != -1) {
                pkaVal = pkaVal - 3.26;
            }
            pkaVal += cyanoInc[atom];
        } else if (subBaseType == 2 || subBaseType == 130 || subBaseType == 22 || subBaseType == 112) {
            // Shallow depth 2 here, so the size term counts only the near neighbourhood of the
            // common atom.
            getDelIsland(commonAtom, 2);
            int sSize = getSphereSize();
            pkaVal = -22.08 * getBondCharge4(commonAtom, atom) + 0.625 * setAtomSphere(commonAtom, 2, 0.75) -
                    0.49 * sSize - 0.068;

            // Also resets and sets actRCharge and, on a match, actAIndex, which case 2 below
            // reads.
            r = isAmidinImide(commonAtom, atom);

            if (r != -1) {
                // Class codes from isAmidinImide: 1 guanidine, 2 amidine, 3 imide, 4 aza imide, 5
                // vinyl imine, 6 cross amine, 7 charged neighbour; -1 skips the switch.
                switch (r) {
                    case 1:
                        pkaVal += -3.5;
                        break;
                    case 2:
                        if (pka.sAra[actAIndex] == 1) {
                            pkaVal += -2.5;
                        }
                        break;
                    case 3:
                        pkaVal += -1.5;
                        break;
                    case 4:
                        // The aza-imide bonus of 2.4 always applies for sub-types other than 2;
                        // for sub-type 2 only a semi-aromatic nitrogen gets it.
                        if (subBaseType != 2) {
                            pkaVal += 2.4;
                        } else {
                            if (pka.sAra[atom] == 1) {
                                pkaVal += 2.4;
                            } else {
                                pkaVal += 0.0;
                            }
                        }
                        break;
                    case 5:
                        pkaVal += 0.0;
                        break;
                    case 6:
                        pkaVal += -2.1;
                        break;
                    case 7:
                        pkaVal += -4.1;
                        break;
                }
            }
            if (subBaseType == 22 && pkaBasicType[atom][4] != 1) {
                pkaVal += -1.5;
            }
            if (subBaseType == 112) {
                double g = getBondCharge(atom);
                if (g > 0) {
                    pkaVal += -2.0;
                }
            }

            if (subBaseType == 130) {
                pkaVal += -2.0;
            }

            pkaVal += setAmidinAzaCorrection(aza[atom]);

            if (hx != -1) {
                pkaVal = pkaVal - 3.26;
            }

            // The ring-imine bonus of 2.0 applies only when isAmidinImide found no neighbour
            // class.
            if (isIncreasedIminBase(atom) && r == -1) {
                pkaVal += 2.0;
            }

            // Uses the ring index fixed at the start of this method; a positive ring nitrogen
            // costs 5.6.
            if (isRingPositive(rIndx, atom)) {
                pkaVal += -5.6;
            }

            pkaVal += cyanoInc[atom];

        } else if (subBaseType == 120 || subBaseType == 121 || subBaseType == 122 || subBaseType == 135 || subBaseType == 136) {
            if (subBaseType == 120 || subBaseType == 121) {
                pkaVal = -38.52 * getBondCharge2(atom) + 9.5 * (setAtomSphere(commonAtom, 4, 0.75) / getAtomCount()
                ) + 3.2 * getBondCharge2(pkaBasicType[atom][11]) - 7.6;
                if (subBaseType == 121) {
                    pkaVal = pkaVal + (-1.5);
                }
            } else if (subBaseType == 136 || subBaseType == 135) {
                pkaVal = -38.52 * getBondCharge2(atom) + 9.5 * (setAtomSphere(commonAtom, 4, 0.75) / getAtomCount()
                ) + 3.2 * getBondCharge2(pkaBasicType[atom][11]) - 7.6;
                if (subBaseType == 136) {
                    pkaVal = pkaVal + (-2.0);
                } else if (subBaseType == 135) {
                    pkaVal = pkaVal + (-3.5);
                }
            } else if (subBaseType == 122) {
                getDelIsland(commonAtom, 15);
                int sSize = getSphereSize();
                pkaVal = -11.162 * getBondCharge4(commonAtom, atom) + 0.372 * setAtomSphere(commonAtom, 10, 0.75) -
                        0.138 * sSize + 3.71;
            }


            pkaVal += setAmidinAzaCorrection(aza[atom]);
            if (hx != -1) {
                pkaVal = pkaVal - 3.26;
            }
            pkaVal += cyanoInc[atom];
        }

        if (pkaVal > 15.0) {
            return 15.0;
        } else {
            return pkaVal;
        }
    }

    /**
     * True only for a non-semi-aromatic imine (sub-type 2) whose common atom has a ring index in
     * column 4.
     */
    private boolean isIncreasedIminBase(int n) {
        if (pka.sAra[n] == 1) {
            return false;
        }

        if (pkaBasicType[n][1] == 2) /* imine */ {
            int c = pkaBasicType[n][2];
            if (pkaBasicType[c][4] != -1) /* ring */ {
                return true;
            }
        }
        return false;
    }

    /**
     * A -1 from the caller ends the check before any ring re-lookup; otherwise true if any atom of
     * the chosen ring is a nitrogen with charge +1.
     */
    private boolean isRingPositive(int rindx, int atom) {
        int L;

        if (rindx == -1) {
            return false;
        }

        if (pka.isAraRingCanDisappear()) {
            rindx = pka.charge.getRings().getSmallestRingIndex(atom);
        }

        if (rindx == -1) {
            return false;
        }

        L = pka.nonAring[rindx].length;

        for (int i = 0; i < L; i++) {
            int ra = pka.nonAring[rindx][i];
            if (getAtno(ra) == 7 && getAtChg(ra) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same value as the aliphatic ring average, including its side effect on actRCharge.
     */
    private double getAvarageSemiAromaticRingCharge(int ri, int atom) {
        double ac = this.getAvarageAliphaticRingCharge(ri, atom);
        return ac;
    }

    /**
     * Non-zero only for a semi-aromatic common atom, using the ring index stored for it in
     * sAraRIndx.
     */
    private double getBondCharge44(int commonAtom) {

        double res = 0.0;

        if (pka.sAra[commonAtom] == 1) {
            int ri = pka.sAraRIndx[commonAtom];
            res = getAvarageSemiAromaticRingCharge(ri, commonAtom);
        }
        return res;

    }

    /**
     * True for base type 3 with sub-type 1 or 2, which makes getBondCharge4 skip the semi-aromatic
     * shortcut.
     */
    private boolean isSemiAraGuaAmidine(int ai) {
        if (pkaBasicType[ai][0] == 3) {
            if (pkaBasicType[ai][1] == 2) {
                return true;
            } else if (pkaBasicType[ai][1] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the charge distribution of the amidine common atom
     */
    private double getBondCharge4(int commonAtom, int parent) {
        // The semi-aromatic shortcut runs getAvarageAliphaticRingCharge first, so actRCharge is
        // fresh when read. Example: a ring average of -0.02 gives -0.04 if the ring holds a
        // charged atom, otherwise -0.1.
        double sum = 0.0;

        if (pka.sAra[commonAtom] == 1 && !isSemiAraGuaAmidine(parent)) {
            sum = getBondCharge44(commonAtom);
            if (actRCharge) {
                return 2.0 * sum;
            } else {

                return 5.0 * sum;
            }
        }

        // Non-anionic nitrogens add bond charge minus the common atom's Qsum, neutral carbons
        // their Qsum, and anionic carbons with acid type 4 in column 5 add 0.35; other neighbours
        // add nothing.
        for (int i = 0; i < cHtab[commonAtom].length; i++) {
            int nb = cHtab[commonAtom][i];
            if (getAtno(nb) == 7 && mol.getAtom(nb).getCharge() != -1) {
                sum += getBondCharge2(nb) - Qsum[commonAtom];
            } else {
                if (getAtno(nb) == 6) {
                    if (mol.getAtom(nb).getCharge() != -1) {
                        sum += Qsum[nb];
                    } else {
                        if (pka.pkaAcidType[nb][5] == 4) {
                            sum += 0.35;
                        }
                    }
                }
            }
        }
        sum += Qsum[commonAtom];
        return sum;
    }

    /**
     * Returns 0 without a partner; otherwise -4, -7 or the default -2 by group type and carboxy
     * code.
     */
    private double setGuanidinAzaCorrection(int azaAtom) {
        int groupType;
        if (azaAtom == -1) {
            return 0.0;
        }

        groupType = pg.getGroupType(azaAtom);

        if (groupType == 10 || groupType == 12) {
            return -4.0;
        } else {
            int carboxy = pg.getCarboxy()[azaAtom];
            if (carboxy == 200 || carboxy == 600) {
                return -7.0;
            }
        }
        return -2.0;
    }

    private boolean isCommonHetero(int c) {
        if (getAtno(c) != 6) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 without a partner, -6.5 for carboxy codes 200, 600 or 500, and -3.0 for any other
     * partner.
     */
    private double setAmidinAzaCorrection(int azaAtom) {

        if (azaAtom == -1) {
            return 0.0;
        }

        int t = pg.getCarboxy()[azaAtom];
        if (t == 200 || t == 600 || t == 500) {
            return -6.5;
        }

        return -3.0; /* other basic groups */
    }

    /**
     * Scans the common atom's neighbours and the atoms two bonds from the amidine nitrogen, and
     * returns one class by fixed priority: charged 7, guanidine 1, amidine 2, imide 3, vinyl 5,
     * cross 6, aza imide 4. actRCharge is reset and then set by any anionic neighbour of the
     * common atom.
     */
    private int isAmidinImide(int common, int amidineN) {

        int guanidine = 1;
        int amidine = 2;
        int imide = 3;
        int azaImide = 4;
        int vinilImi = 5;
        int crossAmin = 6;
        int chgImide = 7;

        int a1 = -1;
        int a2 = -1;
        int a3 = -1;
        int a4 = -1;
        int a5 = -1;
        int a6 = -1;
        int a7 = -1;

        boolean condCrossAmin = false;
        boolean gua = false;
        boolean ami = false;
        boolean imi = false;
        boolean vini = false;
        boolean crosAmi = false;
        boolean azaImi = false;
        boolean chgImi = false;
        actRCharge = false;

        for (int i = 0; i < cHtab[common].length; i++) {
            int nb = cHtab[common][i];
            if (nb < mol.getAtomCount()) {
                // Base-type-3 neighbours other than the amidine N count as guanidine for sub-types
                // 1, 12 and 14 and as amidine otherwise; a later match overwrites the stored
                // index.
                if (pkaBasicType[nb][0] == 3 && nb != amidineN) {
                    int st = pkaBasicType[nb][1];
                    if (st == 1 || st == 12 || st == 14) {
                        gua = true;
                        a1 = nb;
                    } else {
                        ami = true;
                        a2 = nb;
                    }
                }

                if (pkaBasicType[nb][0] == 5 && nb != amidineN) {
                    if (pkaBasicType[nb][1] == 40) {
                        vini = true;
                        a5 = nb;
                    } else {
                        imi = true;
                        a3 = nb;
                    }
                }

                // A type-1000 neighbour counts toward the cross-amine class only when exactly
                // three of its heavy neighbours are semi-aromatic.
                if (pkaBasicType[nb][0] == 1000) {
                    if (is3SemiAraNb(nb)) {
                        condCrossAmin = true;
                        a6 = nb;
                    } else if (pkaBasicType[nb][7] == 200) {
                    } else if (pkaBasicType[nb][7] == 300) {
                    }
                }

                if (mol.getAtom(nb).getCharge() == -1) {
                    actRCharge = true;
                    chgImi = true;
                    a7 = nb;
                }
            }
        }

        int nnb;

        // Walks neighbours of the amidine nitrogen, except the common atom, and their neighbours,
        // looking for base-type-5 atoms.
        for (int i = 0; i < cHtab[amidineN].length; i++) {
            int nb = cHtab[amidineN][i];
            if (nb < mol.getAtomCount() && nb != common) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    nnb = cHtab[nb][j];
                    if (nnb < mol.getAtomCount()) {
                        if (pkaBasicType[nnb][0] == 5 && nnb != amidineN) {
                            azaImi = true;
                            a4 = nnb;
                        }
                    }
                }
            }
        }
        // The cross-amine class is dropped when the amidine nitrogen is itself semi-aromatic.
        if (condCrossAmin) {
            if (pka.sAra[amidineN] != 1) {
                crosAmi = true;
            }
        }

        // actAIndex changes only on a match; a -1 result keeps the previous value.
        if (chgImi) {
            actAIndex = a7;
            return chgImide;
        } else if (gua) {
            actAIndex = a1;
            return guanidine;
        } else if (ami) {
            actAIndex = a2;
            return amidine;
        } else if (imi) {
            actAIndex = a3;
            return imide;
        } else if (vini) {
            actAIndex = a5;
            return vinilImi;
        } else if (crosAmi) {
            actAIndex = a6;
            return crossAmin;
        } else if (azaImi) {
            actAIndex = a4;
            return azaImide;
        }

        return -1;
    }

    /**
     * Needs exactly three semi-aromatic heavy neighbours.
     */
    private boolean is3SemiAraNb(int ai) {
        int c = 0;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                if (pka.sAra[nb] == 1) {
                    c++;
                }
            }
        }
        if (c == 3) {
            return true;
        }
        return false;
    }

    /**
     * Same two-bond search for base-type-5 atoms as in isAmidinImide, returned as a boolean
     * without touching any field.
     */
    private boolean isSimpleAmidinImide(int com, int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount() && nb != com) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb < mol.getAtomCount()) {
                        if (pkaBasicType[nnb][0] == 5 && nnb != ai) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Carboxy code 1800 takes a ring-charge path with damping and returns early. All other imines
     * get the general formula plus ring, aza, sub-type, hx and charged-ring corrections, capped at
     * 15.
     */
    protected double getAliphaticImidepKa(int atom) {
        int subBaseType = pkaBasicType[atom][1];
        int commonAtom = pkaBasicType[atom][2];
        int rIndx = -1;

        rIndx = pkaBasicType[atom][4];
        int hx = pkaBasicType[atom][5];

        double pkaVal = Double.NaN;
        double ac;
        double damp;
        double d;

        double chg = 0.0;

        chg = getBondCharge2(atom);

        double iinc = 0.0;

        // Below -0.288 the increment starts near zero (-0.005 at the threshold) and falls: chg
        // -0.35 gives -1.252.
        if (chg < -0.288) {
            iinc = 20.12 * chg + 5.79;
        }

        int ri;

        // For code 1800 the ring index comes from column 5, and any earlier iinc is replaced.
        if (pg.getCarboxy()[atom] == 1800) {
            if (pka.isInRing[commonAtom]) {
                ri = pkaBasicType[atom][5];
                ac = getAvarageAliphaticRingCharge(ri, atom);
                iinc = -112.9 * ac - 0.92;

                // Example: ac -0.02 gives iinc 1.338 and damp 3.515, so 0.381 remains; damp never
                // drops below 1.
                damp = -74.26 * ac + 2.03;
                damp = (damp < 1.0 ? 1.0 : damp);
                iinc = iinc / damp;
            } else {
                iinc = 0.0;
            }

            // d is floored at 1, so it can only shrink the charge part of the formula, never
            // enlarge it.
            d = -1.0 * chg - Qsum[atom];
            d = 2.58 * d + 0.019;
            d = (d < 1.0 ? 1.0 : d);

            pkaVal = (-31.09 * chg - 1.22 * Qsum[atom]) / d + 2.99 * (setAtomSphere(atom, 10, 1.0) / getAtomCount()) -
                    7.18 +
                    iinc;

            return pkaVal;
        } else {
            pkaVal = -31.09 * chg - 1.22 * Qsum[atom] +
                    2.99 * (setAtomSphere(atom, 10, 1.0) / getAtomCount()) -
                    5.18;

            // The test asks pka about the molecule as a whole; the atom argument plays no part in
            // it.
            if (isOnlyCarbon(atom)) {
                iinc += 1.5;
            }

            pkaVal += iinc;

            if (pka.sAra[atom] == 1) /* semiaromatic aliphatic imine */ {
                ri = rIndx;
                // Must come before the next line: this call recounts actXCount for the same ring.
                ac = getAvarageAliphaticSideRingCharge(ri, atom);
                if (actXCount != 0) {
                    pkaVal += (-115.65 * ac + 0.9035) / actXCount;
                } else {
                    pkaVal += -115.65 * ac + 0.9035;
                }
            } else if (subBaseType == -1 && pka.isInRing[atom]) { /* aliphatic imide */

                ri = rIndx;
                ac = getAvarageAliphaticRingChargePlus(ri, atom);
                if (actHeteroCount >= 2) {
                    pkaVal += -30.6 * ac + 3.2;
                }
            }

            // Aza partner of base type 1 costs 3.0, of type 1000 costs 5.0, any other 5.55.
            if (aza[atom] != -1) /* alpha azaN */ {
                if (pkaBasicType[aza[atom]][0] == 1) {
                    pkaVal += -3.0;
                } else if (pkaBasicType[aza[atom]][0] == 1000) {
                    pkaVal += -5.0;
                } else {
                    pkaVal += -5.55;
                }
            }

            if (subBaseType == 40) {
                pkaVal += getVinilPathIncrement(atom);
            } else if (subBaseType == 402) {
                pkaVal += getVinilPathBreakIncrement(atom);
            } else if (subBaseType == 45) {
                pkaVal += 1.3;
            } else if (subBaseType == 50) {
                pkaVal = pkaVal + 1.1;
            } else if (subBaseType == 51) {
                pkaVal += -2.1;
            } else if (subBaseType == 60) {
                pkaVal = pkaVal + 0.0;
            } else if (subBaseType == 11) {
                pkaVal = pkaVal + (-4.5);
            }

            // hx 10 costs 2.2 and, below chg -0.17, a further -40*chg - 6.8 (chg -0.2 takes 1.2
            // more); hx 20 costs 1.0.
            if (hx == 10) {
                pkaVal = pkaVal + (-2.2);

                if (chg < -0.17) {
                    pkaVal = pkaVal - (-40.0 * chg - 6.8);
                }
            } else if (hx == 20) {
                pkaVal = pkaVal + (-1.0);
            }

            if (isRingPositive(rIndx, atom)) {
                pkaVal += -5.6;
            }

            pkaVal += cyanoInc[atom];

            if (pkaVal > 15.0) {
                return 15.0;
            } else {
                return pkaVal;
            }
        }
    }

    /**
     * Carbons and +1 heteroatoms count fully, other heteroatoms at 0.35; double-bonded heteroatoms
     * add to actHeteroCount. The sum is averaged over ring size.
     */
    private double getAvarageAliphaticRingChargePlus(int rind, int atom) {
        double sum = 0.0;
        int L = 1;
        actHeteroCount = 0;

        if (pka.isAraRingCanDisappear()) {
            rind = pka.charge.getRings().getSmallestRingIndex(atom);
        }

        if (rind == -1) {
            return 0.0;
        }

        L = pka.nonAring[rind].length;
        for (int i = 0; i < L; i++) {
            int ra = pka.nonAring[rind][i];
            if (getAtno(ra) == 6) {
                sum += Qsum[ra];
            } else {
                if (mol.getAtom(ra).getCharge() == 1) {
                    sum += Qsum[ra];
                    if (pka.isDBonded(ra)) {
                        actHeteroCount++;
                    }
                } else {
                    sum += 0.35 * Qsum[ra];
                    if (pka.isDBonded(ra)) {
                        actHeteroCount++;
                    }
                }
            }
        }
        return sum / L;
    }

    /**
     * actRCharge is reset only after a ring is found, so a missing ring returns 0 and leaves the
     * previous flag in place.
     */
    private double getAvarageAliphaticRingCharge(int rind, int atom) {
        double sum = 0.0;
        if (pka.isAraRingCanDisappear()) {
            rind = pka.charge.getRings().getSmallestRingIndex(atom);
        }

        if (rind == -1) {
            return 0.0;
        }

        int L = 1;
        L = pka.nonAring[rind].length;
        actRCharge = false;

        for (int i = 0; i < L; i++) {
            int ra = pka.nonAring[rind][i];

            sum += (getAtno(ra) == 6) ? Qsum[ra] : 0.35 * Qsum[ra];
            if (mol.getAtom(ra).getCharge() != 0) {
                actRCharge = true;
            }
        }
        return sum / L;
    }

    /**
     * Averages ring charges, with heteroatoms at 0.35, together with carbon neighbours outside the
     * ring. Example: a 5-membered ring with 2 outside carbons divides by 7; actXCount receives the
     * ring's non-carbon count.
     */
    private double getAvarageAliphaticSideRingCharge(int rind, int atom) {
        int c = 0;
        actXCount = 0;
        double sum = 0.0;
        int L = 1;

        if (pka.isAraRingCanDisappear()) {
            rind = pka.charge.getRings().getSmallestRingIndex(atom);
        }

        if (rind == -1) {
            return 0.0;
        }
        L = pka.nonAring[rind].length;
        int ra;

        for (int i = 0; i < pka.nonAring[rind].length; i++) {
            ra = pka.nonAring[rind][i];

            sum += (getAtno(ra) == 6) ? Qsum[ra] : 0.35 * Qsum[ra];
            if (getAtno(ra) != 6) {
                actXCount++;
            }

            int nb;
            for (int j = 0; j < cHtab[ra].length; j++) {
                nb = cHtab[ra][j];

                if (getAtno(nb) == 6 && !pka.isTheSameRing(rind, nb)) {
                    sum += Qsum[nb];
                    c++;
                }
            }
        }
        return sum / (c + L);
    }

    /**
     * Walks up to 12 atoms of the vinyl path: positive atoms, amidines and aromatic nitrogens
     * lower the value. Imine or aniline-like atoms raise it once, through addedYet.
     */
    private double getVinilPathIncrement(int atom) {
        double sum = 0.0;
        int nb;
        boolean addedYet = false;
        int c;
        int ind = pka.getNind(atom);

        if (ind == -1) {
            return 0.0;
        }

        for (int i = 0; i < 12; i++) {
            nb = pka.vinilPath[ind][i];

            if (nb != -1 && pkaBasicType[nb][0] != -1) {
                if (mol.getAtom(nb).getCharge() == 1) {
                    // A positive path atom with mpk0 above 3.0 costs 2.5; otherwise, or with no
                    // mpk0 array, it costs 1.5.
                    if (pka.mpk0 != null) {
                        if (pka.mpk0[nb] > 3.0) {
                            sum += -2.5;
                        } else {
                            sum += -1.5;
                        }
                    } else {
                        sum += -1.5;
                    }
                } else if (pkaBasicType[nb][0] == 3) /* amidine like */ {
                    sum += -2.5;
                    c = pkaBasicType[nb][2]; // common atom
                    // This call also overwrites actRCharge and actAIndex; an aza-imide result
                    // costs 2.6 more.
                    if (isAmidinImide(c, nb) == 4) /* aza imide */ {
                        sum += -2.6;
                    }
                } else if (pkaBasicType[nb][0] == 1000) /* aliphatic imin */ {
                    if (pkaBasicType[nb][10] == 31 || pkaBasicType[nb][10] == 32) {
                        ; // within delocalised systems no increment is added
                    } else if (!addedYet) {
                        if (pka.sAra[atom] != 1) {
                            sum += 3.0;
                        } else {
                            sum += 1.0;
                        }
                        addedYet = true;
                    }
                } else if (pkaBasicType[nb][0] == 1) {
                    if (!addedYet) {
                        if (pkaBasicType[nb][1] == 15) {
                            // Aniline-like path atoms add 1.333 for sub-type 15, 0.667 for 155,
                            // otherwise 1.333, or 0.333 when the imine is semi-aromatic.
                            sum += 2 / 1.5;
                            addedYet = true;
                        } else if (pkaBasicType[nb][1] == 155) {
                            sum += 2.0 / 3;
                            addedYet = true;
                        } else {
                            if (pka.sAra[atom] != 1) {
                                sum += 2.0 / 1.5;
                            } else {
                                sum += 2.0 / 6;
                            }
                            addedYet = true;
                        }
                    }
                } else if (pkaBasicType[nb][0] == 500 || pkaBasicType[nb][0] == 600 || pkaBasicType[nb][0] == 200) {
                    sum += -2.0;
                }
            }
        }

        return sum;
    }

    /**
     * Sums breaker increments along the vinyl path and maps them through a cubic. Example: a sum
     * of 1 gives 0.982; a zero sum stays 0 instead of -0.092.
     */
    private double getVinilPathBreakIncrement(int atom) {
        int nb, ind;

        ind = pka.getNind(atom);

        if (ind == -1) {
            return 0.0;
        }

        double sum = 0.0;
        for (int i = 0; i < 12; i++) {
            nb = pka.vinilPath[ind][i];
            if (nb != -1) {
                sum += pka.getVinilBreakerInc(nb);
            }
        }

        if (sum != 0) {
            sum = 0.00022 * Math.pow(sum, 3.0) + 0.02598 * Math.pow(sum, 2.0) + 1.04816 * sum - 0.09189;
        }

        return sum;
    }

    /**
     * Adds Qsum of every heavy neighbour; one charged heavy neighbour makes it return the atom's
     * own Qsum alone.
     */
    private double getBondCharge11(int atom) {

        double sum = Qsum[atom];

        int nb;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];

            if (getAtno(nb) != 1) {

                if (mol.getAtom(nb).getCharge() != 0) {
                    return Qsum[atom];
                }

                sum += Qsum[nb];
            }
        }

        return sum;
    }

    /**
     * The first heavy neighbour of the nitrogen, other than the oxygen, whose carboxy code is
     * listed decides the correction; otherwise 0.
     */
    private double setNitrosoCorrection(int nit, int ox) {
        int t;
        for (int i = 0; i < cHtab[nit].length; i++) {
            int nb = cHtab[nit][i];
            if (nb < mol.getAtomCount() && nb != ox) {
                t = pg.getCarboxy()[nb];
                switch (t) {
                    case 800:
                    case 1:
                    case 200:
                        return -2.5;
                    case 300:
                    case 2:
                        return -1.5;
                    case 500:
                    case 600:
                    case 700:
                    case 1200:
                        return -2.0;
                    case 400:
                    case 100:
                    case 1300:
                        return -3.5;
                }
            }
        }
        return 0.0;
    }

    /**
     * Reads the sphere and dist buffers left by the last getAtomDistances call. Carbons without a
     * polar-group code add by distance. Example: one plain carbon and one aromatic carbon at
     * distance 1 give -0.4 + 0.6 - 1.6 = -1.4.
     */
    private double getPureCarbCountInc() {

        double inc = -0.4;
        int a, d;

        for (int i = 0; i < getSphereSize(); i++) {
            a = getSphere(i);
            d = pka.dist[a];

            if (getAtno(a) == 6) {
                if (pg.getCarboxy()[a] == -1) {
                    if (!mol.getAtom(a).hasAromaticBond()) {
                        switch (d) {
                            case 1:
                                inc += 0.6;
                                break;
                            case 2:
                                inc += 0.7;
                                break;
                            case 3:
                                inc += 0.3;
                                break;
                            case 4:
                                inc += 0.3;
                                break;
                        }
                    } else {
                        switch (d) {
                            case 1:
                                inc += -1.6;
                                break;
                            case 2:
                                inc += 0.3;
                                break;
                            case 3:
                                inc += 0.2;
                                break;
                        }
                    }
                }
            }
        }
        return inc;
    }

    /**
     * True when any carbon neighbour has charge -1.
     */
    private boolean isAlphaCNegative(int alphaAtom) {
        for (int i = 0; i < cHtab[alphaAtom].length; i++) {
            int nb = cHtab[alphaAtom][i];
            if (getAtno(nb) == 6) {
                if (mol.getAtom(nb).getCharge() == -1) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Only carbon neighbours with exactly four neighbour entries count; an anionic one adds a
     * fixed 0.25 instead of its Qsum.
     */
    private double getBondCharge24(int atom) {
        double sum = Qsum[atom];

        for (int j = 0; j < cHtab[atom].length; j++) {
            int nb = cHtab[atom][j];

            if (getAtno(nb) == 6) {
                if (cHtab[nb].length == 4) {

                    if (mol.getAtom(nb).getCharge() == -1) {
                        sum += 0.25;
                    } else {
                        sum += Qsum[nb];
                    }
                }
            }
        }

        return sum;
    }

    /**
     * Column 3 (aat) selects the primary, secondary or tertiary formula; any other value leaves
     * NaN. The gamma correction applies to all orders, the beta correction only to aat 3, and the
     * result is capped at 15.
     */
    protected double getAliphaticBasicpKa(int atom, boolean phosphine) {
        int subBaseType = pkaBasicType[atom][1];
        int aat = pkaBasicType[atom][3];
        int hx = pkaBasicType[atom][5]; // heteroX index
        int semiAraType = pkaBasicType[atom][7];
        int fusedRing = pkaBasicType[atom][9];
        int agDel = pkaBasicType[atom][10];
        int gac = pkaBasicType[atom][4];

        double inc;

        double pkaVal = Double.NaN;
        double bc = 0.0, c;
        double chg;

        if (aat == 1) {
            inc = 0.0;
            c = this.getBondCharge2_0(atom);
            // Strongly negative charges are compressed: c -0.5 becomes -0.333.
            if (c <= -0.4) {
                c = c / (1.0 - c);
            }
            double a = 0.72 * setAtomSphere(atom, 3, 0.75) - 2.3;

            if (subBaseType == 20 || subBaseType == 25 || subBaseType == 250) {
                inc = -26.42 * Qpi[atom];
                inc = inc + 3.0 * getAlphaAminInc(atom, aat);
                if (phosphine) {
                    pkaVal += -4.5; /* correction for phosphine derivatives */
                }
            }
            // Phosphines use a third of the charge slope and lose 5.6.
            if (phosphine) {
                pkaVal = -9.98 * c + a + inc - 5.6; /* correction for phosphine derivatives */
            } else {
                pkaVal = -29.98 * c + a + inc;
            }

            if (subBaseType == 44) { /* tertiary amine linked azaN */
                pkaVal += -2.0;
            } else {
                pkaVal = pkaVal + addsAmineAzaCorrection(atom, aat);
            }

            pkaVal += cyanoInc[atom];

            if (agDel == 31 || agDel == 32) {
                pkaVal += -3.0;
            }
            if (semiAraType == 100) /* aromatic semicyclic */ {
                pkaVal += -2.0;
            }

            if (subBaseType == 250) /* alpha ketone */ {
                pkaVal += -8.6;
            }

        } else if (aat == 2) {
            inc = 0.0;
            int y = 0;

            if (subBaseType == 20 || subBaseType == 25 || subBaseType == 250 || subBaseType == 44) {

                bc = 0.0;
                // Up to six vinyl partners from getnVinilInfo each add bond charge minus Qsum, and
                // y counts them; phosphines skip this and keep y at 0.
                if (!phosphine) {
                    for (int i = 0; i < 6; i++) // if phosphine then don't calculate the bondCharge parts
                    {
                        int vi = getnVinilInfo(atom)[i];
                        if (vi != -1) {
                            bc += getBondCharge12(vi);
                            bc += -Qsum[vi];
                            y++;
                        }
                    }
                }
            }

            // Two partners or sub-type 20 use the first increment, four partners or sub-type 25
            // the second; any other count leaves inc at 0.
            if ((subBaseType == 20) || (y == 2)) {
                if (!phosphine) {
                    inc = -9.25 * bc - 6.22;
                } else {
                    inc = -2.31;
                }

                if (semiAraType == 100) /* aromatic semicyclic */ {
                    inc += -1.5;
                }

            } else if ((subBaseType == 25) || (y == 4)) {
                if (!phosphine) {
                    inc = -7.26 * bc - 8.31;
                } else {
                    inc = -4.31;
                }

                if (semiAraType == 100) /* aromatic semicyclic */ {
                    inc += -2.5;
                }
            }

            if (phosphine) {
                double ccc = this.getBondCharge2_0(atom);
                if (ccc <= -0.4) {
                    ccc = ccc / (1.0 - ccc);
                }

                pkaVal = -41.44 * ccc
                        + 20.98 * Qsum[atom]
                        + 0.64 * setAtomSphere(atom, 4, 0.75)
                        + 0.03
                        + inc
                        - 5.5;
            } else {
                double ccc = this.getBondCharge2_0(atom);
                if (ccc <= -0.4) {
                    ccc = ccc / (1.0 - ccc);
                }

                if (subBaseType == 1002) {
                    inc = 2.3;
                    pkaVal = -21.44 * ccc
                            + 20.98 * Qsum[atom]
                            + 0.64 * setAtomSphere(atom, 4, 0.75)
                            + 0.03
                            + inc;
                } else {

                    pkaVal = -41.44 * ccc
                            + 20.98 * Qsum[atom]
                            + 0.64 * setAtomSphere(atom, 4, 0.75)
                            + 0.03
                            + inc;
                }
            }


            // Column 8 gives the ring; a positive average ring charge raises the value by 2.5.
            if (semiAraType == 200 || semiAraType == 300) {
                int ind = pkaBasicType[atom][8];
                chg = getAvarageAliphaticRingCharge(ind, atom);
                if (chg > 0.0) {
                    pkaVal += 2.5;
                }
            }

            // Secondary amines take 95% of the alpha-amine H-bond increment.
            pkaVal = pkaVal + 0.95 * getAlphaAminInc(atom, aat);

            if (semiAraType != 300 && semiAraType != 200) { /*exocyclic*/
                if (subBaseType == 44) { /* tertiary amine linked azaN */
                    pkaVal += -2.0;
                    if (y == 2) {
                        pkaVal += -1.0;
                    }
                } else if (subBaseType == 444) {
                    pkaVal += -5.5;
                } else {
                    pkaVal += addsAmineAzaCorrection(atom, aat);
                }
            }

            pkaVal += cyanoInc[atom];

            if (agDel == 31 || agDel == 32 || pg.getCarboxy()[atom] == 1500 || pg.getCarboxy()[atom] == 1600) {
                pkaVal += -3.0;
            }

            if (subBaseType == 250) /* alpha ketone */ {
                pkaVal += -8.6;
            }

        } else if (aat == 3) {
            inc = getBondCharge2_0(atom);
            double hInc = getAlphaAminInc(atom, aat);


            // Tertiary charges are compressed at both ends: -0.5 becomes -0.256, and 0.2 becomes
            // 0.012.
            if (inc <= -0.4) {
                inc = inc / (1.45 - inc);
            } else if (inc > 0.1) {
                inc = 0.01 + inc / 100.0;
            }

            // The general formulas apply when column 9 is -1, or when an aza partner or cyano
            // increment exists; otherwise a single fused-ring formula with the sphere term divided
            // by atom count is used.
            if (fusedRing == -1 || aza[atom] != -1 || cyanoInc[atom] != 0.0) {
                if (phosphine) {
                    pkaVal = -40.67 * inc + 0.96 * setAtomSphere(atom, 4, 0.75) - 6.95;
                } else if (pka.isInRing[atom]) {
                    pkaVal = -40.67 * inc + 0.96 * setAtomSphere(atom, 6, 0.75) -
                            9.95;
                } else if (subBaseType == 1001) {
                    pkaVal = -40.67 * inc + 0.96 * setAtomSphere(atom, 4, 0.75) -
                            9.95;
                    if (hInc == 0.0) {
                        pkaVal = pkaVal + 2.3;
                    } else {
                        pkaVal = pkaVal + hInc;
                    }
                } else if (subBaseType == 1002) {
                    pkaVal = -20.67 * inc + 0.96 * setAtomSphere(atom, 4, 0.75) -
                            9.95;
                    if (hInc == 0.0) {
                        pkaVal = pkaVal + 2.3;
                    } else {
                        pkaVal = pkaVal + hInc;
                    }
                } else if (subBaseType == 1003) {
                    pkaVal = -10.67 * inc + 0.96 * setAtomSphere(atom, 4, 0.75) -
                            9.95;
                    if (hInc == 0.0) {
                        pkaVal = pkaVal + 3.3;
                    } else {
                        pkaVal = pkaVal + hInc;
                    }
                } else {
                    pkaVal = -40.67 * inc + 0.96 * setAtomSphere(atom, 4, 0.75) - 9.95;
                }
            } else {
                pkaVal = -24.36 * inc + 2.38 * setAtomSphere(atom, 6, 0.75) / getAtomCount() + 0.87;
            }

            if (subBaseType == 20 || subBaseType == 25 || subBaseType == 250) {
                pkaVal += -15.05 * Qpi[atom] + 1.6;
                if (phosphine) {
                    pkaVal += -1.9;
                }
            }

            if (subBaseType == 250) /* alpha ketone */ {
                pkaVal += -6.5;
            }

            if (hx != -1) /* positive subheteroX case */ {
                // Example: Qsum -0.05 adds 2.5*e^0.05 ≈ 2.63, and Qsum -0.12 adds 0.0013*e^6.54 ≈
                // 0.90; at or below -0.16 nothing is added.
                if (Qsum[atom] > -0.1) {
                    pkaVal += 2.5 * Math.pow(e, -Qsum[atom]);
                } else if (Qsum[atom] > -0.16) {
                    pkaVal += 0.0013 * Math.pow(e, -54.497 * Qsum[atom]);
                }
            }

            if (semiAraType != 300 && semiAraType != 200) { /*exocyclic*/
                if (subBaseType == 44) { /* tertiary amine linked azaN */
                    pkaVal += -1.0;
                } else {
                    pkaVal = pkaVal + addsAmineAzaCorrection(atom, aat);
                }
            }

            pkaVal += cyanoInc[atom];

            if (agDel == 31 || agDel == 32 || pg.getCarboxy()[atom] == 1500 || pg.getCarboxy()[atom] == 1600) {
                pkaVal += -3.0;
            }

            if (semiAraType == 100) { /* aromatic semicyclic */

                // Above 4 the value becomes 0.1472*pKa + 3.698; for example, 10 becomes 5.17.
                if (pkaVal > 4.0) {
                    pkaVal = pkaVal + (-0.8528 * pkaVal + 3.698);
                }

            }

            pkaVal = pkaVal + addsBetaAmineCorrection(atom, gac);

        }


        // Runs for every amine order, after the order-specific beta correction.
        double t = addsGammaAmineCorrection(atom, gac);
        pkaVal = pkaVal + t;


        if (pkaVal > 15.0) {
            return 15.0;
        } else {
            return pkaVal;
        }
    }

    /**
     * Decision tree on the aza partner: polar-group neighbours first (via isAzaAza), then imine
     * partners, then other typed partners, then untyped charged ones. Cases that match no rule
     * give 0.
     */
    private double addsAmineAzaCorrection(int atom, int ord) {
        int t;

        if (aza[atom] != -1) {
            int otherAza = aza[atom];
            t = isAzaAza(atom);
            if (t != -1) {
                // For tertiary amines a code-500 neighbour gives 0 and others -1.8; for secondary
                // amines code 500 gives -4.3; all other cases -3.3.
                if (pkaBasicType[atom][3] == 3) {
                    if (t == 500) {
                        return 0.0;
                    } else {
                        return -1.8;
                    }
                } else if (pkaBasicType[atom][3] == 2) {
                    if (t == 500) {
                        return -4.3;
                    }
                }
                return -3.3; /* other basic groups */
            } else if (pkaBasicType[otherAza][0] == 1000 && pkaBasicType[otherAza][3] < 4) { /* azaimine */
                if (pkaBasicType[otherAza][10] == 31 || pkaBasicType[otherAza][10] == 32) {
                    return -1.2;
                } else if (isAzaAza(otherAza) != -1) {
                    return -2.5;
                } else if (mol.getAtom(otherAza).getCharge() == 1) {
                    if (ord == 2) {
                        return -5.0;
                    } else {
                        return -7.0;
                    }
                } else {
                    if (ord == 2) {
                        return 0.3; // secondary amine
                    }
                }
            } else if (pkaBasicType[otherAza][0] >= 0) {
                if (pkaBasicType[otherAza][1] == 11) {
                    return -2.5;
                }

                if (mol.getAtom(otherAza).getCharge() == 1) {
                    if (ord == 2) {
                        return 0.0; // secondary amine
                    }
                    return -1.0;
                }
                return -2.0;
            } else {
                if (mol.getAtom(otherAza).getCharge() == 1) {
                    if (ord == 2) {
                        return -5.0;
                    } else {
                        return -7.0;
                    }
                }
            }
        }
        return 0.0;
    }

    /**
     * Returns the carboxy code of the first heavy neighbour carrying code 200, 500, 600, 700 or
     * 800, or -1.
     */
    private int isAzaAza(int atom) {
        int t;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < mol.getAtomCount()) {
                t = pg.getCarboxy()[nb];
                if (t == 200 || t == 600 || t == 700 || t == 800 || t == 500) {
                    return t;
                }
            }
        }
        return -1;
    }

    /**
     * Skipped when gac is below 1. Imines or imides four bonds away cost 1.29 if positive, else
     * 0.3; three bonds away 0.6 or 0.4.
     */
    private double addsGammaAmineCorrection(int atom, int gac) {
        double sum = 0.0;

        if (gac < 1) {
            return sum;
        }

        getAtomDistances(atom, 4);
        int a;
        for (int i = 0; i < getSphereSize(); i++) {
            a = getSphere(i);
            if (pka.dist[a] == 4) {
                if (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5) {
                    if (mol.getAtom(a).getCharge() == 1) {
                        sum += -1.29;
                    } else {
                        sum += -0.3;
                    }
                }
            } else if (pka.dist[a] == 3) {
                if (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5) {
                    if (mol.getAtom(a).getCharge() == 1) {
                        sum += -0.6;
                    } else {
                        sum += -0.4;
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Skipped when bac is below 1; each positive type-1000 atom three bonds away costs 1.0.
     */
    private double addsBetaAmineCorrection(int atom, int bac) {
        double sum = 0.0;

        if (bac < 1) {
            return sum;
        }

        getAtomDistances(atom, 3);
        int a;
        for (int i = 0; i < getSphereSize(); i++) {
            a = getSphere(i);
            if (pka.dist[a] == 3) {
                if (pkaBasicType[a][0] == 1000) {
                    if (mol.getAtom(a).getCharge() == 1) {
                        sum += -1.0;
                    }
                }
            }
        }
        return sum;
    }

    /**
     * True only if pka still holds the same Molecule and its Qsum matches the cached array in
     * content, or both are null.
     */
    protected boolean isValid() {
        if (pka != null && pka.mol == mol) {
            if (Qsum == null) {
                return pka.Qsum == null;
            }

            if (pka.Qsum == null) {
                return false;
            }

            for (int i = 0; i < Qsum.length; i++) {
                if (pka.Qsum[i] != Qsum[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean isOnlyCarbon(int atom) {
        return pka.isOnlyCarbon();
    }


    private double getBondCharge(int atom) {
        return pka.getBondCharge(atom);
    }

    private double getBondCharge2(int atom) {
        return pka.getBondCharge2(atom);
    }

    private double getBondCharge6(int atom) {
        return pka.getBondCharge6(atom);
    }

    private double getBondCharge12(int atom) {
        return pka.getBondCharge12(atom);
    }

    private int getAtno(int index) {
        return pka.getAtno(index);
    }

    private int getAtChg(int index) {
        return pka.getAtChg(index);
    }

    private double setAtomSphere(int atom, int shellCount, double dFact) {
        return pka.setAtomSphere(atom, shellCount, dFact);
    }

    private int getAtomCount() {
        return pka.atomCount;
    }

    /**
     * Fills pka's sphere buffer; callers read it right after through getSphereSize and getSphere,
     * and any later fill replaces it.
     */
    private void getDelIsland(int atom, int deep) {
        pka.getDelIsland(atom, deep);
    }

    private int getSphereSize() {
        return pka.sphereSize;
    }

    private int getSphere(int index) {
        return pka.sphere[index];
    }

    /**
     * Fills pka's sphere and pka.dist up to MAXSPHERE bonds; the gamma and beta corrections and
     * getPureCarbCountInc depend on this order.
     */
    private void getAtomDistances(int atom, int MAXSPHERE) {
        pka.getAtomDistances(atom, MAXSPHERE);
    }

    private double getBondCharge2_0(int atom) {
        return pka.getBondCharge2_0(atom);
    }

    private int[] getnVinilInfo(int atom) {
        return pka.getnVinilInfo(atom);
    }
}
