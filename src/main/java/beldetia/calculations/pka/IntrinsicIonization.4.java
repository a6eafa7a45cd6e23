package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Holds per-atom acid and base type tables; setCHAcidDelocState fills the CH-acid part of
 * pkaAcidType. In the class, cHtab entries at or above the atom count are always skipped.
 */
class IntrinsicIonization {
    /* acid type per atom
    0.th index: acid type, for example 120: ring CH-acid, 520: CH-acid, 522: ylide CH-acid
    7.th index: delocalisation subtype
    8.th index: reactive ring index */
    protected int[][] pkaAcidType = null;
    /* basic type per atom
    0.th index: basic type, 1.th index: basic subtype (415: hydrogen bonded to keto anion),
    2.th index: connected atom to reactive site */
    protected int[][] pkaBasicType = null;
    int actIndx;
    int actAtType;
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    private MolAtom[] atomArray;
    private PolarGroups pg;
    int[] sAra;
    int[] delocAble;
    boolean[] isInRing;
    int[][] nonAring;
    private int[] hconj;
    // set when a CH-acid site is delocalised by a ring or an aromatic neighbour
    private boolean ARACH = false;
    int actAtom;

    /** collects the double bonded keto-like neighbours of beta, 0.th element holds their count */
    private int[] isKetoNbExist(int atom, int beta) {
        int c = 0;
        // Column 8 of the acid row is read as an atom index here, and that atom is excluded from
        // the search.
        int alpha = pkaAcidType[atom][8];
        // Index 0 gets the count and matches go to indices 1 to 5, so at most five matches fit; a
        // sixth would throw ArrayIndexOutOfBoundsException.
        int[] y = {-1, -1, -1, -1, -1, -1};
        for (int i = 0; i < cHtab[beta].length; i++) {
            int nb = cHtab[beta][i];
            if (nb < mol.getAtomCount() && nb != alpha && (pg.getCarboxy()[nb] == 1 || pg.getCarboxy()[nb] == 200 || pg.getCarboxy()[nb] == 2 || pg.getCarboxy()[nb] == 1830) && isDBonded(nb) && sAra[nb] != 1) {
                c++;
                y[c] = nb;
                if (pg.getCarboxy()[nb] == 1) {
                    // Side effect: this query also rewrites base subtypes next to type 1 keto
                    // neighbours, so calling it changes later isHBondedKeto results.
                    resetOBaseSubType(nb);
                }
            }
        }
        y[0] = c;
        return y;
    }

    /** for keto anion: sets the basic subtype of the neighbouring 4300 type atoms to 415 */
    private void resetOBaseSubType(int alpha) {
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < mol.getAtomCount() && pkaBasicType[nb][0] == 4300) {
                pkaBasicType[nb][1] = 415;
            }
        }
    }

    /* checks if a neighbour has the basic subtype 415 */
    private boolean isHBondedKeto(int alpha) {
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < mol.getAtomCount() && pkaBasicType[nb][1] == 415) {
                return true;
            }
        }
        return false;
    }

    /* Check if there is other neighbouring carboxyl group */
    private boolean isNbCarboxylExist(int atom, int alpha) {
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < mol.getAtomCount() && nb != atom) {
                int beta = nb;
                int pc = mol.getAtom(beta).getAtno();
                // Only a non-carbon bridge atom with more than one cHtab entry is followed, to
                // look for a type 300 atom on its far side.
                if (pc != 6 && cHtab[beta].length > 1) {
                    for (int j = 0; j < cHtab[beta].length; j++) {
                        int nnb = cHtab[beta][j];
                        if (nnb < mol.getAtomCount() && nnb != alpha && pg.getCarboxy()[nnb] == 300) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** returns the number of neighbours with carboxy type 2 */
    private int getEsterCount(int a) {
        int c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && pg.getCarboxy()[nb] == 2) {
                c++;
            }
        }
        return c;
    }

    /* checks for a pentavalent atom with at least one neighbour */
    private boolean isNitronicAcid(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            // The test reads the valence of ai, not of nb, so the result only needs one in-range
            // neighbour and ai being pentavalent.
            if (nb < mol.getAtomCount() && charge.getValenceState(ai) == 5) {
                return true;
            }
        }
        return false;
    }

    /* check if the symbol is a halogen */
    private boolean isHalogen(String symb) {
        // Exact, case-sensitive match; a null symbol throws NullPointerException.
        if (!symb.equals("F") && !symb.equals("Cl") && !symb.equals("Br") && !symb.equals("I")) {
            return false;
        }
        return true;
    }

    /* check if there is other ring which the Atom is a member of    */
    private int getOtherRing(int ref1, int ai) {
        int L = cHtab[ai].length;
        int ac = mol.getAtomCount();
        int ref2 = -1;
        for (int i = 0; i < L; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                // ref2 remembers only the last ring tested, so the same ring is not retested for
                // neighbours met one after another.
                if (isInRing[nb] && !isArA(nb) && !isTheSameRing(ref1, nb)
                        && !isTheSameRing(ref2, nb)) {
                    int ri = charge.getRings().getSmallestRingIndex(nb);
                    if (isTheSameRing(ri, ai)) {
                        boolean ChdelocRing = isCHAcidDelocAbleRing(ri, ai);
                        if (ChdelocRing) {
                            return ri;
                        }
                    }
                    // A ring that shares ai but is not delocalisable is remembered here and
                    // skipped from then on; -1 means no ring qualified.
                    ref2 = ri;
                }
            }
        }
        return -1;
    }

    /* set the CH-acid delocalisation state of the carbon atoms */
    private void setCHAcidDelocState(int atom) {
        // -2 marks a carbon as not yet classified. Both carbon passes below only act on carbons
        // still at -2, so a type set by an earlier pass is kept.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (getAtno(i) == 6) {
                pkaAcidType[i][0] = -2;
            }
        }

        /* hetero atoms first */
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (isNitrogen(i)) {
                if (pg.getCarboxy()[i] == 100
                        || pg.getCarboxy()[i] == 400
                        || pg.getCarboxy()[i] == 1200)
                {
                    setNO2orCNAcid(i);
                } else if (pkaBasicType[i][0] == 5 || pkaBasicType[i][0] == 3 || pkaBasicType[i][0] == 1) {
                    // Column 2 of the base row is the atom connected to the reactive site.
                    int a = pkaBasicType[i][2];
                    if (isDBExistBetweenAtoms(i, a) && isCHNbExist(pkaBasicType[i][2])
                            && !isHeteroCHAcidDelocAbleRing(i, actAtom)) {
                        setKetoAcid(i);
                    }
                }
            }
            // oxygen, sulfur and selenium
            if (getAtno(i) == 8 || getAtno(i) == 16 || getAtno(i) == 34) {
                // A terminal O, S or Se qualifies by its carboxy type alone. With two entries it
                // also needs charge state 900.
                if (cHtab[i].length == 1) {
                    if (pg.getCarboxy()[i] == 1
                            || pg.getCarboxy()[i] == 2
                            || pg.getCarboxy()[i] == 200
                            || pg.getCarboxy()[i] == 500) {
                        setKetoAcid(i);
                    }
                } else if (cHtab[i].length == 2) {
                    if (pg.getChargeState()[i] == 900
                            && (pg.getCarboxy()[i] == 1
                            || pg.getCarboxy()[i] == 2
                            || pg.getCarboxy()[i] == 200
                            || pg.getCarboxy()[i] == 500)) {
                        setKetoAcid(i);
                    }
                }
            }
        }

        /* ring CH-acids */
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (getAtno(i) == 6) {
                // sp3 CH carbon in a non-aromatic ring, not yet set by the hetero atoms
                if (isInRing[i] && !isArA(i) && isRCH(i) && cHtab[i].length == 4 && pkaAcidType[i][0] == -2) {
                    int ri = -1;
                    boolean ChdelocRing = false;
                    boolean LargeCdr = false;
                    int riLarge = -1;
                    /* first the smallest ring, then another ring of the atom, then the largest ring */
                    ri = charge.getRings().getSmallestRingIndex(i);
                    ChdelocRing = isCHAcidDelocAbleRing(ri, i);
                    if (!ChdelocRing) {
                        // ri becomes -1 when no other ring qualifies; the largest ring is then
                        // tried instead.
                        ri = getOtherRing(ri, i);
                        if (ri != -1) {
                            ChdelocRing = true;
                        }
                    }
                    if (!ChdelocRing) {
                        //then also test for largest ring
                        ri = charge.getLargestRingIndex(i);
                        ChdelocRing = isCHAcidDelocAbleRing(ri, i);
                    } else {
                        // check for large ring anyways, if delocable,
                        riLarge = charge.getLargestRingIndex(i);
                        LargeCdr = isCHAcidDelocAbleRing(riLarge, i);
                    }
                    // set as a CH-acid if ChdelocRing properties are given, else go further if still carbon atom is flagged
                    if (ChdelocRing) {
                        int ra = charge.isSemiAromaticRing(ri);
                        // The chosen ring is kept with subtype 1 when its isSemiAromaticRing code
                        // is 4, 8, 12, 16 or 20. Otherwise the delocalisable largest ring takes
                        // over only if its code is one of those.
                        if (ra != 4 && ra != 8 && ra != 12 && ra != 16 && ra != 20) {
                            if (LargeCdr) {
                                ra = charge.isSemiAromaticRing(riLarge);
                                if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                    pkaAcidType[i][7] = 1;
                                    ri = riLarge;
                                }
                            }
                        } else {
                            pkaAcidType[i][7] = 1;
                        }
                        // reactive ring index
                        pkaAcidType[i][8] = ri;
                        pkaAcidType[i][5] = 4;
                        // Setting 120 here means the remaining-carbon block below skips this atom,
                        // since it tests for -2.
                        pkaAcidType[i][0] = 120;
                        ARACH = true;
                        if (pkaAcidType[i][7] == 1) {
                            /* 2: the ring has hetero atoms, 3: the ring has at least two aromatic atoms */
                            int c = 0;
                            for (int j = 0; j < nonAring[ri].length; j++) {
                                // ra is reused here as a ring atom index. A hetero atom in the
                                // ring gives 2 and beats 3; for example, a ring holding one
                                // nitrogen and three aromatic atoms ends as 2.
                                ra = nonAring[ri][j];
                                if (isArA(ra)) {
                                    c++;
                                }
                                if (getAtno(ra) != 6) {
                                    pkaAcidType[i][7] = 2;
                                }
                            }
                            if (pkaAcidType[i][7] != 2 && c >= 2) {
                                pkaAcidType[i][7] = 3;
                            }
                        }
                    }
                }

                /* remaining carbon atoms that are still flagged */
                int c;
                int d;
                if (pkaAcidType[i][0] == -2) {
                    c = 0;
                    d = 0;
                    int aNb = 0;
                    int dBond = 0;
                    int chg = mol.getAtom(i).getCharge();
                    boolean heteroDB = false;
                    int alpha = 0;
                    // CH carbon or carbanion
                    if (isRCH(i) || chg == -1) {
                        pkaAcidType[i][0] = 520;
                        // isYlide also stores the cationic neighbour in actIndx and actAtType; the
                        // ylide branch below reads them.
                        if (isYlide(i)) {
                            pkaAcidType[i][0] = 522;
                        }
                        pkaAcidType[i][5] = 4;
                        // carbon next to a protonated nitro group
                        if (isProtonatedNitro(i)) {
                            pkaAcidType[i][0] = 15;
                            pkaAcidType[i][7] = 90;
                            // This leaves the whole method, so carbons after index i keep -2.
                            return;
                        }
                        if (!isArA(i)) {
                            // ylid -> 0.th index value = 522
                            if (pkaAcidType[i][0] == 522) {
                                // For a cation that is not a charged neighbour (the P or As double
                                // bond path in isYlide), actIndx and actAtType still hold values
                                // from an earlier call.
                                if (actAtType == 7) {
                                    if (isArA(actIndx)) {
                                        pkaAcidType[i][3] = 15;
                                        pkaAcidType[i][8] = charge.getRings().getLargestAraRingIndex(actIndx);
                                    } else {
                                        pkaAcidType[i][3] = 10;
                                    }
                                } else if (actAtType == 8) {
                                    pkaAcidType[i][3] = 25;
                                } else if (actAtType == 16) {
                                    if (isOxoCation(i)) {
                                        pkaAcidType[i][3] = 35;
                                    } else {
                                        pkaAcidType[i][3] = 30;
                                    }
                                } else if (actAtType == 15) {
                                    pkaAcidType[i][3] = 40;
                                } else if (actAtType == 33) {
                                    pkaAcidType[i][3] = 45;
                                }
                                // number of aromatic neighbours of the ylide cation
                                int cc = 0;
                                // An aromatic cation counts as having no aromatic neighbours.
                                if (isArA(actIndx)) {
                                    cc = 0;
                                } else {
                                    cc = isWittingType(actIndx);
                                }
                                if (isAraNBexist(i)) {
                                    // Codes 20 to 23 apply with an aromatic neighbour on the
                                    // carbon and 24 to 27 without one, falling as cc rises. For
                                    // example, cc = 2 without one gives 25. When cc is above 3,
                                    // column 7 is left unchanged.
                                    if (cc == 3) {
                                        pkaAcidType[i][7] = 20;
                                    } else if (cc == 2) {
                                        pkaAcidType[i][7] = 21;
                                    } else if (cc == 1) {
                                        pkaAcidType[i][7] = 22;
                                    } else if (cc == 0) {
                                        pkaAcidType[i][7] = 23;
                                    }
                                } else {
                                    if (cc == 3) {
                                        pkaAcidType[i][7] = 24;
                                    } else if (cc == 2) {
                                        pkaAcidType[i][7] = 25;
                                    } else if (cc == 1) {
                                        pkaAcidType[i][7] = 26;
                                    } else if (cc == 0) {
                                        pkaAcidType[i][7] = 27;
                                    }
                                }
                            }
                            else {
                                for (int j = 0; j < cHtab[i].length; j++) {
                                    int nb = cHtab[i][j];
                                    if (nb < mol.getAtomCount()) {
                                        // Aromatic neighbours are counted first. A non-aromatic
                                        // neighbour counts as delocalising only when delocAble is
                                        // not -1 and hconj is 0.
                                        if (isArA(nb)) {
                                            c++;
                                            aNb = nb;
                                        } else if (delocAble[nb] != -1 && hconj[nb] == 0) {
                                            d++;
                                            if (isCCDBonded(nb) == 1) {
                                                dBond++;
                                                alpha = nb;
                                            } else {
                                                heteroDB = true;
                                            }
                                        }
                                    }
                                }
                                // Aromatic delocalisation wins over other delocalising neighbours.
                                // For example, two aromatic neighbours plus one C=C neighbour give
                                // 10 with count 2. aNb is the last aromatic neighbour found.
                                if (c >= 1) {
                                    ARACH = true;
                                    pkaAcidType[i][7] = 10;
                                    pkaAcidType[i][3] = c;
                                    pkaAcidType[i][8] = charge.getRings().getLargestAraRingIndex(aNb);
                                } else if (d >= 1) {
                                    pkaAcidType[i][7] = 20;
                                    pkaAcidType[i][3] = d;
                                    pkaAcidType[i][8] = charge.getRings().getSmallestRingIndex(i);
                                    /* only C=C double bonded delocalising neighbours */
                                    if (dBond != 0 && !heteroDB) {
                                        pkaAcidType[i][7] = 40;
                                        if (isCarbonIsoster(actAtom, alpha)) {
                                            pkaAcidType[i][7] = 42;
                                        }
                                    }
                                } else if (d == 0) {
                                    pkaAcidType[i][7] = 30;
                                    pkaAcidType[i][8] = charge.getRings().getSmallestRingIndex(i);
                                }
                            }
                        }
                        else {
                            // aromatic carbon
                            ARACH = true;
                            pkaAcidType[i][7] = 5;
                            pkaAcidType[i][8] = charge.getRings().getLargestAraRingIndex(i);
                        }
                    }
                }
            }
        }
    }

    /** checks if a neighbour belongs to a protonated nitro group (group type 7000) */
    private boolean isProtonatedNitro(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < mol.getAtomCount() && pg.getGroupType()[nb] == 7000) {
                return true;
            }
        }
        return false;
    }

    /** checks for a double bonded non-carbon neighbour */
    private boolean isOxoCation(int ai) {
        int ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                if (getBondType(nb, ai) == 2 && atomArray[nb].getAtno() != 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /** counts the aromatic neighbours of the ylide cation */
    private int isWittingType(int phos) {
        int c = 0;
        int ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[phos].length; i++) {
            int nb = cHtab[phos][i];
            if (nb < ac && isArA(nb)) {
                c++;
            }
        }
        return c;
    }

    /* checks for an ylide: carbon bonded to P or As, to a cationic S or to a cationic N with four neighbours;
    sets actIndx and actAtType to the cationic neighbour */
    private boolean isYlide(int ai) {
        if (isArA(ai)) {
            return false;
        }
        int ac = mol.getAtomCount();
        int pc;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < ac) {
                // The first matching neighbour decides. An aromatic carbon is never an ylide.
                pc = atomArray[nb].getAtno();
                if (pc != 15 && pc != 33) {
                    if ((pc == 7 || pc == 16) && mol.getAtom(nb).getCharge() == 1) {
                        if (pc != 7) {
                            actIndx = nb;
                            actAtType = pc;
                            return true;
                        } else {
                            // A cationic nitrogen counts only with four cHtab entries; a cationic
                            // sulfur needs no such check.
                            if (cHtab[nb].length == 4) {
                                actIndx = nb;
                                actAtType = pc;
                                return true;
                            }
                        }
                    }
                } else {
                    if (mol.getAtom(nb).getCharge() == 1) {
                        actIndx = nb;
                        actAtType = pc;
                        return true;
                    }
                    // This path returns true without setting actIndx or actAtType.
                    if (getBondType(nb, ai) == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /* six membered all-carbon ring where the number of sp3 CH carbons equals the number of keto carbons */
    private boolean isInstableKetoTautomer(int ri) {
        int b = 0;
        int a = 0;
        // Only six-membered, all-carbon rings qualify.
        if (nonAring[ri].length != 6) {
            return false;
        }
        for (int i = 0; i < nonAring[ri].length; i++) {
            int ra = nonAring[ri][i];
            if (getAtno(ra) != 6) {
                return false;
            }
            // A three-entry atom counts as keto only with carboxy type 1. Atoms with other entry
            // counts are ignored.
            if (cHtab[ra].length == 3) {
                if (pg.getCarboxy()[ra] == 1) {
                    b++;
                } else if (pg.getCarboxy()[ra] == -1) {
                }
            } else if (cHtab[ra].length == 4) {
                // A four-entry atom that fails isRCH rejects the ring.
                if (!isRCH(ra)) {
                    return false;
                } else {
                    a++;
                }
            }
        }
        // For example, two keto carbons and two sp3 CH carbons give true. No sp3 CH carbon gives
        // false, whatever the keto count.
        if (a == 0 || a != b) {
            return false;
        }
        return true;
    }
   
}
