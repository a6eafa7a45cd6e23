package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Accumulates per-atom pKa increments in cyanoInc. Its correction methods share the sphere and
 * dist arrays, so any getAtomDistances call changes what later code in the same method reads.
 */
class IntrinsicIonization {

    /**
     * Indexed by atom. Every method here adds to it with +=, and none resets it, so entries keep
     * whatever value they held before.
     */
    public double[] cyanoInc;
    protected double[] mpk0 = null;
    /**
     * Integer array with size of the actual molecule
     */
    protected int[] dist = null;
    protected int sphereSize;
    protected int[] sphere;
    /**
     * Hydrogen bond types found in the structure
     */
    private int[] hbondType = null;
    private int[] hbondCounterAtom = null;
    private int logPHBondCounter = 0;
    int actAraNb;
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    /**
     * Array of the atoms
     */
    private MolAtom[] atomArray;
    private PolarGroups pg;
    /**
     * Atoms of the rings
     */
    int[][] aAtoms;
    int[] sAra;
    /**
     * The i'th atom will be true if the atom belongs to a ring
     */
    boolean[] isInRing;
    private int[] hconj;
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    int actAtom;

    private void setCyanoCorrection(int nitrogen) {
        int ri = charge.getRings().findSmallestAraRing(nitrogen);
        int riL = charge.getRings().getLargestAraRingIndex(nitrogen);

        boolean semiArAN = false;
        // semiArAN is fixed once per call and used by both the distance-3 and the distance-2
        // nitrogen corrections.
        if (pkaBasicType[nitrogen][0] == 3 && sAra[nitrogen] == 1) {
            semiArAN = true;
        }

        // This loop reads sphere and dist as the caller left them and never refills them, so they
        // must already describe the neighbourhood of nitrogen up to distance 5.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            int t = pg.getCarboxy()[a];

            if (d == 5) {
                if (pkaBasicType[a][0] == 1000 &&
                        pkaBasicType[a][3] != 3) {
                    cyanoInc[nitrogen] -= 0.8;
                }

            } else if (d == 3 || d == 4) {
                t = pg.getCarboxy()[a];

                boolean commonRing = false;
                boolean commonLRing = false;

                if (pkaAcidType[a][5] == 2 && d == 3 && pkaAcidType[a][0] == 6
                        && !isTheSameAraRing(ri, pkaAcidType[a][4])) {
                    double g = getBondCharge2(a);
                    // Scales with the bond charge g; for g = 0.1 this adds -0.56 - 0.78 = -1.34.
                    cyanoInc[nitrogen] += (-5.6 * g - 0.78);
                }
                if (t == 400 || t == 1300 || (t == 2
                        && d == 4)) {
                    // The loop stops at the first neighbour found in ring ri, so commonLRing can
                    // stay false once commonRing is set. This has no effect below, because every
                    // commonRing test comes before the commonLRing one.
                    for (int m = 0;
                         !commonRing && m < cHtab[a].length;
                         m++) {
                        if (isArA(cHtab[a][m])) {
                            if (isTheSameAraRing(ri, cHtab[a][m])) {
                                commonRing = true;
                            }
                            if (isTheSameAraRing(riL, cHtab[a][m])) {
                                commonLRing = true;
                            }
                        }
                    }
                    if (t == 400 && commonRing) {
                        cyanoInc[nitrogen] += -2.;

                    } else if (t == 1300 && commonRing) {
                        if (dist[a] == 3) {
                            cyanoInc[nitrogen] += -1.3;
                        }

                    } else if (t == 2 && commonRing) {
                        cyanoInc[nitrogen] += 1.;

                    } else if (t == 2 && commonLRing) {
                        cyanoInc[nitrogen] += 1.;

                    }
                }
                if (getAtno(a) == 8) {
                    if (pkaAcidType[a][0] == 0 && (dist[a] == 3 || dist[a] == 4)) {
                        int chg = atomArray[a].getCharge();

                        if (isTheSameAraRing(ri, pkaAcidType[a][1])) {
                            commonRing = true;
                        }

                        if (chg == 0) {
                            if (pkaBasicType[nitrogen][0] == 500) {
                                if (dist[a] == 3) {
                                    cyanoInc[nitrogen] += 1.;
                                    if (!commonRing) {
                                        cyanoInc[nitrogen] += 0.9;
                                    }
                                }

                                if (pkaBasicType[nitrogen][1] == 122) {
                                    if (dist[a] == 3) {
                                        // From here on these increments go to cyanoInc[a], the
                                        // oxygen, not to the nitrogen.
                                        cyanoInc[a] += 0.7;
                                    } else {
                                        cyanoInc[a] -= 0.7;
                                    }
                                } else {
                                    if (dist[a] == 3) {
                                        cyanoInc[a] += 0.4;
                                    } else {
                                        cyanoInc[a] += -0.7;
                                    }
                                }
                            } else if (pkaBasicType[nitrogen][0] == 600) {
                                if (dist[a] == 3) {
                                    cyanoInc[nitrogen] += 0.4;
                                    cyanoInc[a] += 1.5;
                                } else {
                                    cyanoInc[a] += -0.7;
                                }
                            }
                        }
                    } else if ((t == 1000 || t == 1100) && dist[a] == 3) {
                        commonRing = false;
                        for (int m = 0;
                             !commonRing && m < cHtab[a].length;
                             m++) {
                            if (isArA(cHtab[a][m])) {
                                if (isTheSameAraRing(ri, cHtab[a][m])) {
                                    commonRing = true;
                                }
                            }
                        }
                        if (commonRing) {
                            cyanoInc[nitrogen] += 0.6;
                        }

                    }
                } else if (getAtno(a) == 6) {
                    // A carbon with any acid type (>= 0) gets only the mpk0 term; carbons without
                    // one fall through to the neighbour tests.
                    if (pkaAcidType[a][0] >= 0) {
                        int chg = atomArray[a].getCharge();

                        if (chg == 0 && mpk0[a] != 0 && mpk0[a] < 11 && dist[a] == 4) {
                            // Linear in mpk0 and applied only when mpk0 is nonzero and below 11.
                            // For example, mpk0 = 10 gives -(-2.26 + 3.44) = -1.18, while mpk0 = 5
                            // gives -2.31, so a lower mpk0 pulls the value down further.
                            cyanoInc[nitrogen] += -(-0.226 * mpk0[a] + 3.44);
                        }
                    } else if (cHtab[a].length == 2) {
                        if (d == 4) {
                            if (isArA(cHtab[a][0]) || isArA(cHtab[a][1])) {
                                cyanoInc[nitrogen] += -1.1;
                            }
                        } else if (d == 3) {
                            if (isArA(cHtab[a][0]) || isArA(cHtab[a][1])) {
                                cyanoInc[nitrogen] += -0.4;
                            }
                        }
                    } else if (isArA(a) && d == 3) {
                        if (!isTheSameAraRing(ri, a)) {
                            if (isBridgeExist(a)) {
                                cyanoInc[nitrogen] += -0.25;
                            }
                        } else if (isPhAmideNbExist(a)) {
                            // isPhAmideNbExist must be evaluated first in this chain, because it
                            // stores the matching neighbour in actAraNb, which isHExist then
                            // reads.
                            if (!isHExist(actAraNb)) {
                                cyanoInc[nitrogen] += -0.5;
                            } else if (pkaBasicType[nitrogen][0] == 500) {
                                cyanoInc[nitrogen] += 0.4;
                            }
                        }
                    }
                } else if (getAtno(a) == 7) {
                    if (isArA(a) && d == 3) {
                        if (pkaBasicType[a][0] == 200) {
                            int chg = atomArray[a].getCharge();

                            if (chg == 0) {
                                if (semiArAN) {
                                    cyanoInc[nitrogen] += -3.;
                                } else {
                                    cyanoInc[nitrogen] += -1.5;

                                    if (ri != -1) {
                                        if (isTheSameAraRing(ri, a)) cyanoInc[nitrogen] += -2.5;
                                    }
                                }
                            }
                        }
                    } else if (pkaBasicType[nitrogen][0] == 500
                            && pkaBasicType[a][0] == 1000
                            && d == 3) {
                        if (pkaBasicType[a][3] == 1
                                || pkaBasicType[a][3] == 2) {
                            cyanoInc[nitrogen] += 0.;
                        } else if (pkaBasicType[a][3] == 3) {
                            cyanoInc[nitrogen] += 0.75;
                        }
                    }
                } else if (getAtno(a) == 16) {
                    if (pg.getCarboxy()[a] == 1) {
                        if (dist[a] == 3) {
                            cyanoInc[nitrogen] += -2.0;

                        } else if (dist[a] == 4) {
                            cyanoInc[nitrogen] += -1.0;
                        }
                    } else if (pg.getCarboxy()[a] == 800 && dist[a] == 3) {
                        cyanoInc[nitrogen] += -1.5;
                    }

                }
            } else if (dist[a] == 2) {
                if (getAtno(a) == 6) {
                    if (pg.getCarboxy()[a] == 1) {
                        if (pg.getGroupProperty()[a] == 421) {
                            cyanoInc[nitrogen] += 2.1;
                        } else {
                            cyanoInc[nitrogen] += 1.5;
                        }
                    }
                } else if (getAtno(a) == 7) {
                    if (semiArAN && isArA(a)) {
                        int chg = atomArray[a].getCharge();
                        if (chg == 0 && (pkaBasicType[a][0] == 200 || pkaBasicType[a][0] == 500
                                || pkaBasicType[a][0] == 600)) {
                            cyanoInc[nitrogen] += -2.0;
                        }
                    }
                } else if (getAtno(a) == 16 && isArA(a)) {
                    cyanoInc[nitrogen] += 1.0;
                }
            }
        }


    }

    /**
     * True if any aromatic neighbour of ai lies in ring ri or riL; the scan stops once ri is
     * matched.
     */
    private boolean isAraRingSubstituent(int ai, int ri, int riL) {
        boolean commonRing = false;
        boolean commonLRing = false;

        for (int m = 0;
             !commonRing && m < cHtab[ai].length;
             m++) {
            int nb = cHtab[ai][m];
            if (isArA(nb)) {
                if (isTheSameAraRing(ri, nb)) {
                    commonRing = true;
                }
                if (isTheSameAraRing(riL, nb)) {
                    commonLRing = true;
                }
            }
        }
        return commonRing || commonLRing;
    }

    private boolean isPhAmideNbExist(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            // Indices past the atom count are skipped. The first neighbour with carboxy type 500
            // is stored in actAraNb.
            if (nb < mol.getAtomCount()) {
                if (pg.getCarboxy()[nb] == 500) {
                    actAraNb = nb;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBridgeExist(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount()) {
                // True when any neighbour below the atom count is not aromatic.
                if (!isArA(nb)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int isCarbonAldehyde(int atom) {
        // Only carbons with exactly three neighbours can qualify; everything else returns 0.
        if (getAtno(atom) != 6) return 0;
        if (cHtab[atom].length != 3) return 0;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            // The first neighbour that matches decides the result. An index past the atom count or
            // a hydrogen returns 1, and a four-neighbour carbon with carboxy type -1 returns 2, so
            // the outcome depends on neighbour order.
            if (nb >= mol.getAtomCount()) return 1;
            if (getAtno(nb) == 1) {
                return 1;
            }
            if (getAtno(nb) == 6) {
                if (cHtab[nb].length == 4) {
                    if (pg.getCarboxy()[nb] == -1) {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    private void setArOHBond(int OH, int alpha) {
        boolean find = false;
        // An OH that is already paired with type 240 is left unchanged.
        if (hbondType[OH] == 240) {
            find = true;
            return;
        }
        int ri = charge.getRings().findSmallestAraRing(alpha);

        int j = 0;
        int c = 0;
        // Scanning stops as soon as a pair is made, and c restarts at zero for each center. Only
        // non-ring atoms with hconj 1 and exactly two aromatic neighbours, or with carboxy type
        // 1100, act as centers.
        for (int i = 0; !find && i < mol.getAtomCount(); i++) {
            if ((hconj[i] == 1 || pg.getCarboxy()[i] == 1100)
                    && (isTwoFoldHyperConj(i) || pg.getCarboxy()[i] == 1100)
                    && !isInRing[i]) {
                // Overwrites sphere and dist with the radius-3 neighbourhood of center i.
                getAtomDistances(i, 3);
                // pair OH with the second hydroxyl found three bonds away from this non-ring center
                for (j = 0, c = 0;
                     !find && j < sphereSize;
                     j++) {
                    int a = sphere[j];
                    if (dist[a] == 3) {
                        int chg = atomArray[a].getCharge();
                        if (pkaAcidType[a][0] == 0 && a != OH && chg == 0) {
                            // A hydroxyl counts only when the smallest aromatic ring of its alpha
                            // atom differs from that of OH's alpha. OH itself, reached through the
                            // else branch, also counts.
                            int alpha2 = pkaAcidType[a][1];
                            int ri2 = charge.getRings().findSmallestAraRing(alpha2);

                            if (ri != ri2) {
                                // Both atoms must still hold -1, so hbondType must be allocated
                                // and filled with -1 beforehand. The pairing is recorded on both
                                // atoms.
                                if (++c == 2 && hbondType[OH] == -1 && hbondType[a] == -1) {
                                    find = true;
                                    hbondType[OH] = 240;
                                    hbondType[a] = 240;
                                    hbondCounterAtom[OH] = a;
                                    hbondCounterAtom[a] = OH;
                                }
                            }
                        } else {
                            if (a == OH) {
                                if (++c == 2 && hbondType[OH] == -1 && hbondType[a] == -1) {
                                    find = true;
                                    hbondType[OH] = 240;
                                    hbondType[a] = 240;
                                    hbondCounterAtom[OH] = a;
                                    hbondCounterAtom[a] = OH;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isTwoFoldHyperConj(int Carbon) {
        int c = 0;
        for (int i = 0; i < cHtab[Carbon].length; i++) {
            int nb = cHtab[Carbon][i];
            if (nb < mol.getAtomCount()) {
                if (isArA(nb)) {
                    c++;
                }
            }
        }
        // True only for exactly two aromatic neighbours; three return false.
        if (c == 2)
            return true;

        return false;
    }

    private void setAnilinParaEffect(int aniline, int alpha, int aat) {
        // hc is 3 minus aat, so aat = 1 gives hc = 2; an hc outside 0..2 adds no type-1300 term.
        int hc = 3 - aat;
        int ri = charge.getRings().findSmallestAraRing(alpha);

        double sum = 0.0;
        int oNO2Count = 0;
        // Refills sphere and dist around the aniline up to radius 5; all distance tests below
        // refer to this call.
        getAtomDistances(aniline, 5);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            int chg;
            if (d == 3 || d == 5 || d == 4) {
                boolean commonRing = false;
                int t = pg.getCarboxy()[a];

                if (t == 1300 || t == 400 || t == 900 || t == 1000 || t == 1100) {
                    for (int m = 0;
                         !commonRing && m < cHtab[a].length;
                         m++) {
                        if (isArA(cHtab[a][m]) && isTheSameAraRing(ri, cHtab[a][m])) {
                            commonRing = true;
                        }
                    }
                }

                if (t == 1300 && commonRing) {
                    // correction depends on the number of hydrogens on the aniline nitrogen
                    if (hc == 2) {
                        if (dist[a] == 5) {
                            sum += -0.7;
                        } else if (dist[a] == 3) {
                            ++oNO2Count;
                            // The first and second ortho groups of type 1300 in the shared ring
                            // get different increments, so oNO2Count runs across the whole sphere.
                            // With hc == 2, two ortho groups plus one at distance 5 give -0.7 -
                            // 2.2 - 0.7 = -3.6.
                            sum += (oNO2Count == 1 ? -0.7 : -2.2);

                        }
                    } else if (hc == 1) {
                        if (dist[a] == 5) {
                            sum += -2.2;
                        } else if (dist[a] == 3) {
                            oNO2Count++;
                            sum += (oNO2Count == 1 ? -1.8 : 2.0);
                        }
                    } else if (hc == 0) {
                        if (dist[a] == 5) {
                            sum += -1.5;
                        } else if (dist[a] == 3) {
                            oNO2Count++;
                            sum += (oNO2Count == 1 ? 2.0 : 2.0);
                        }
                    }
                } else if (t == 400 && commonRing) {
                    if (dist[a] == 5) {
                        sum += -1.5;
                    } else if (dist[a] == 4) {
                        sum += -0.5;
                    }
                } else if (t == 900 && commonRing) {
                    if (dist[a] == 5) {
                        sum += 0.75;
                    }
                } else if (t == 1000 && commonRing) {
                    if (dist[a] == 5) {
                        sum += 0.45;
                    }
                } else if (t == 1100 && commonRing) {
                    if (dist[a] == 5) {
                        sum += 0.15;
                    }
                } else {
                    if (dist[a] == 4) {
                        if (isNitrogen(a)) {
                            chg = atomArray[a].getCharge();
                            if ((pkaBasicType[a][0] == 1000
                                    || pkaBasicType[a][0] == 5)
                                    && chg == 0) {
                                sum += -0.5;
                            }
                        }
                    } else if (dist[a] == 5) {
                        chg = atomArray[a].getCharge();
                        if (pkaAcidType[a][0] == 1
                                && pkaAcidType[a][5] == 1
                                && chg == 0) {
                            int alphaAtom = pkaAcidType[a][2];
                            commonRing = false;
                            if (isArA(alphaAtom) && isTheSameAraRing(ri, alphaAtom)) {
                                commonRing = true;
                            }
                            if (commonRing) {
                                sum += 0.5;
                            }
                        }
                    }
                }
            } else if (d == 1 && isDBondedExactly(a) && isInRing[actAtom] && isRingKetoNbExist(actAtom)) {
                hbondType[aniline] = 100;
            }
        }
        // The terms are summed locally and added to cyanoInc[aniline] once, after the whole sphere
        // has been walked.
        cyanoInc[aniline] += sum;
    }

    /**
     * Get H Bond type of the actual atom, or -1 if no types are set.
     */
    public int getHbondType(int ai) {
        // -1 here means the array was never allocated; an allocated entry can also hold -1 for an
        // unpaired atom.
        if (hbondType == null) {
            return -1;
        }
        return hbondType[ai];
    }

    /**
     * Returns the atom which has hydrogen bond with the actual
     * atom, or -1 if none are set.
     */
    public int getHbondCounterAtom(int ai) {
        if (hbondCounterAtom == null) {
            return -1;
        }
        return hbondCounterAtom[ai];
    }

    private void setDecreasedHyperConj(int nitrogen) {
        int[] ringInfo = charge.findLargestRing(nitrogen);
        int an = 0;
        int metaN = 0;
        int Quinoline = 122;
        int Acridine = 600;

        if (ringInfo[2] >= 2) {

            int ri = ringInfo[0];

            for (int i = 0; i < aAtoms[ri].length; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount()) {

                        int chg = atomArray[nb].getCharge();
                        if (hconj[nb] == 1) {
                            if (ringInfo[2] <= 2) {
                                // With ringInfo[2] equal to 2, each hyperconjugating neighbour of
                                // a ring atom adds -0.4; above 2 these neighbours add nothing.
                                cyanoInc[nitrogen] += -0.4;
                            }

                        } else {
                            if (chg == 0 && pkaBasicType[nb][0] == 1 && isOrthoNH2(ra, nb)) an++;
                        }
                    }

                }
            }

            // Needs at least three counted amino neighbours, and only when ringInfo[2] is exactly
            // 2.
            if (an > 2 && ringInfo[2] == 2) {
                cyanoInc[nitrogen] += -2.2;
            }

        } else if (ringInfo[2] == 1) {
            int ri = ringInfo[0];

            for (int i = 0; i < aAtoms[ri].length; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount() && hconj[nb] == 1) {

                        // Reads dist without refilling it, so these values come from the
                        // neighbourhood computed before this method was called. The
                        // getAtomDistances call further down overwrites it.
                        if (dist[nb] == 2 || dist[nb] == 4) {
                            cyanoInc[nitrogen] += -0.32;
                        } else if (dist[nb] == 3) {
                            cyanoInc[nitrogen] += 0.21;

                        }
                    }
                }
            }
        }
        // count amino groups three bonds away that sit on another ring
        if (((pkaBasicType[nitrogen][1] == Quinoline) || (pkaBasicType[nitrogen][0] == Acridine)) && ringInfo[2] >= 1) {
            int ri = ringInfo[0];
            // Overwrites sphere and dist with the radius-3 neighbourhood of nitrogen. ri is taken
            // before ringInfo is reassigned in the inner loop, so the ring index used by the outer
            // loops stays fixed.
            getAtomDistances(nitrogen, 3);
            for (int i = 0; i < aAtoms[ri].length; i++) {
                int ra = aAtoms[ri][i];
                for (int j = 0; j < cHtab[ra].length; j++) {
                    int nb = cHtab[ra][j];
                    if (nb < mol.getAtomCount() && dist[nb] == 3) {

                        for (int k = 0; k < mol.getAtomCount(); k++) {
                            int chg = atomArray[k].getCharge();
                            if (chg == 0 && pkaBasicType[k][0] == 1 && pkaBasicType[k][4] == nb) {

                                ringInfo = charge.findLargestRing(nb);
                                int ri2 = ringInfo[0];

                                if (ri2 != ri) metaN++;
                            }
                        }
                    }
                }
            }
        }

        // Only a single -1.4 is applied, however many amino groups were counted.
        if (metaN != 0) {
            cyanoInc[nitrogen] += -1.4;
        }

    }

    private boolean isOrthoNH2(int ringArA, int nh2) {
        for (int i = 0; i < cHtab[ringArA].length; i++) {

            int nb = cHtab[ringArA][i];
            if (nb < mol.getAtomCount() && isNitrogen(nb)) {

                // True when the ring atom has any nitrogen neighbour other than nh2.
                if (nb != nh2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each neutral neighbour with pkaAcidType[nb][5] == 4 adds its own increment, so two type-11
     * neighbours give -9.0. Types other than 11, 101, 100 and 1 add nothing.
     */
    private void setCHAcidCorrection(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb < mol.getAtomCount()) {

                if (pkaAcidType[nb][5] == 4) {
                    if (atomArray[nb].getCharge() == 0) {
                        int CHType = pkaAcidType[nb][0];
                        switch (CHType) {
                            case 11:
                            case 101:
                                cyanoInc[atom] += -4.5;
                                break;
                            case 100:
                            case 1:
                                cyanoInc[atom] += -3.5;
                                break;
                        }
                    }
                }
            }
        }
    }

    private void setCarboAmidHBond(int nh) {
        // A value of -1 means there is no such atom, and nothing is changed.
        int abAtom = pkaAcidType[nh][1];
        int rindx = -1;
        if (abAtom != -1) {
            // rindx indexes aAtoms directly, so abAtom must lie in an aromatic ring; a -1 index
            // would throw ArrayIndexOutOfBoundsException.
            rindx = charge.getRings().findSmallestAraRing(abAtom);
            double c = 0.0;
            boolean cond1 = false, cond2 = false;

            // count the heteroatoms of the aromatic ring
            for (int i = 0; i < aAtoms[rindx].length; i++) {

                int ra = aAtoms[rindx][i];
                int pc = atomArray[ra].getAtno();

                if (pc != 6) {
                    c++;
                    if (pc == 8) {
                        cond1 = true;
                    } else if (pc >= 16) {
                        cond2 = true;
                    }
                }
            }

            // c counts the non-carbon ring atoms, and atno 16 or higher takes precedence over
            // oxygen. A ring with O and N gives -2.2, and one with S and N gives -2.8. Fewer than
            // two heteroatoms add nothing.
            if (c >= 2) {
                if (cond2) {
                    cyanoInc[nh] += -1.4 * c;
                } else if (cond1) {
                    cyanoInc[nh] += -1.1 * c;
                } else {
                    cyanoInc[nh] += -0.5 * c;
                }
            }
            for (int i = 0; i < cHtab[abAtom].length; i++) {
                int nb1 = cHtab[abAtom][i];
                // Walks the atoms two bonds from abAtom, skipping nh and the bond back to abAtom.
                if (nb1 != nh) {

                    for (int j = 0; j < cHtab[nb1].length; j++) {
                        int nb2 = cHtab[nb1][j];
                        if (nb2 < mol.getAtomCount()) {
                            if (nb2 != abAtom) {
                                if (isArA(nb2) && getAtno(nb2) == 7) {
                                    if (isTheSameAraRing(rindx, nb2)) {
                                        cyanoInc[nh] += 0.75;
                                    }
                                }
                                if (pg.getCarboxy()[nb2] == 200
                                        || pg.getCarboxy()[nb2] == 300
                                        || pg.getCarboxy()[nb2] == 1
                                        || pg.getCarboxy()[nb2] == 2) {
                                    // Types 200, 300, 1 and 2 all increase logPHBondCounter, but
                                    // type 300 adds no increment.
                                    logPHBondCounter++;
                                    if (pg.getCarboxy()[nb2] != 300) {
                                        cyanoInc[nh] += 0.4;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
