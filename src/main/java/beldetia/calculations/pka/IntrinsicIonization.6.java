package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Assigns intrinsic acid type codes per atom: column 0 holds the type, 5 is set to 4 when a site
 * is marked, 7 holds the subtype, and 8 holds the ring index.
 */
class IntrinsicIonization {

    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;

    private int acidicCarbon;

    Charge charge;

    /**
     * Molecule to compute intrinsic acid pKa microstates of.
     */
    Molecule mol;

    /**
     * Bonds.
     */
    int[][] cHtab;

    /**
     * MolAtom array.
     */
    private MolAtom[] atomArray;

    /**
     * PolarGroups matrix.
     */
    private PolarGroups pg;

    /**
     * Indices of aromatic ring atoms.
     */
    int[][] aAtoms;

    /**
     * Indices of atoms of semiaromatic rings.
     */
    int[][] nonAring;

    /**
     * Index of the active atom.
     */
    int actAtom;

    private void setNO2orCNAcid(int atom) {
        // Collects up to two single-bonded neighbours for the ylide case; a third one overwrites
        // the second.
        int[] z = {-1, -1};
        int ac = this.mol.getAtomCount();
        int f;
        //NO2
        if ((pg.getGroupProperty()[atom] == 3600) &&
                (atomArray[atom].getCharge() == 1)) {
            f = getNbChCarbon(atom);
            // A charged nitro-like group marks only the first CH carbon with 510 and returns,
            // skipping the generic scan below.
            if (f != -1) {
                acidicCarbon = f;
                pkaAcidType[acidicCarbon][0] = 510;
                pkaAcidType[acidicCarbon][5] = 4;
                return;
            }

        }
        if (!isArA(atom)) {
            // number of double bonded oxygens
            int c1 = 0;
            boolean c2 = false;
            int v = -1;
            for (int i = 0; i < cHtab[atom].length; i++) {
                int nb = cHtab[atom][i];
                if (nb < ac) {
                    int bondOrder = getBondType(atom, nb);
                    if (bondOrder == 2 && getAtno(nb) == 8) {
                        c1++;
                    }
                    if (bondOrder == 3 && getAtno(nb) == 6) {
                        c2 = true;
                        v = nb;
                    }
                    if (bondOrder == 1) {
                        // acidicCarbon ends up as the last single-bonded neighbour met in the
                        // loop, which the NO2 and N-oxide branches then test.
                        acidicCarbon = nb;
                        if (z[0] == -1) {
                            z[0] = acidicCarbon;
                        } else {
                            z[1] = acidicCarbon;
                        }
                    }
                }
            }
            //NO2
            if (c1 == 2) {
                if (!isArA(acidicCarbon) && (isRCH(acidicCarbon) & cHtab[acidicCarbon].length == 4)) {
                    int chType;
                    // A carbon already marked by another group gets 11 instead of 1, so doubly
                    // activated CH sites are told apart.
                    if (pkaAcidType[acidicCarbon][5] == 4) {
                        chType = 11;
                    } else {
                        pkaAcidType[acidicCarbon][5] = 4;
                        chType = 1;
                    }
                    for (int i = 0; i < cHtab[acidicCarbon].length; i++) {
                        int nb = cHtab[acidicCarbon][i];
                        // An aromatic neighbour overrides both 1 and 11.
                        if (isArA(nb)) {
                            chType = 2;
                        }
                    }
                    pkaAcidType[acidicCarbon][0] = chType;
                }
            //CN
            } else if (c2) {
                //RCH exist
                if (setCNAcidicCarbon(v)) {

                    int chType = 3;
                    int subType = -1;
                    int dd = isDoubleDeloc(acidicCarbon);
                    if (dd == 99) {
                        subType = 111;
                    } else if (dd == 2) {
                        subType = 1;
                    } else if (dd == 3) {
                        subType = 2;
                    } else if (dd == 5) {
                        subType = 5;
                    }
                    // A charged neighbour outranks the delocalisation subtype; 2 and 1 are
                    // exclusive, so at most one of these applies.
                    int holep = isChgNb(acidicCarbon);
                    if (holep == 2) {
                        subType = 3;
                    }
                    if (holep == 1) {
                        subType = 4;
                    }
                    pkaAcidType[acidicCarbon][5] = 4;
                    int ri = this.charge.getRings().getSmallestRingIndex(acidicCarbon);
                    pkaAcidType[acidicCarbon][8] = ri;
                    if (isCHAcidDelocAbleRing(ri, acidicCarbon)) {
                        chType = 31;
                        if (isDoubleArA(acidicCarbon)) {
                            subType = 2;
                        }
                    } else {
                        for (int i = 0; i < cHtab[acidicCarbon].length; i++) {
                            int nb = cHtab[acidicCarbon][i];
                            if (isArA(nb)) {
                                chType = 4;
                            }
                        }
                    }
                    // The type and subtype are written only while the type is still -2, so an
                    // earlier classification wins; columns 5 and 8 are written regardless.
                    if (pkaAcidType[acidicCarbon][0] == -2) {
                        pkaAcidType[acidicCarbon][0] = chType;
                        pkaAcidType[acidicCarbon][7] = subType;
                    }
                }
                //HCN
                else if (this.mol.getAtomCount() == 2) {
                    int chType = 7;
                    pkaAcidType[v][5] = 4;
                    pkaAcidType[v][0] = chType;
                }
            //N-oxide
            } else if (c1 == 1) {
                //Ylide
                if (atomArray[atom].getCharge() == 1) {
                    if (z[0] != -1) {
                        setRNOCHAcid(z[0], atom);
                        if (z[1] != -1) {
                            setRNOCHAcid(z[1], atom);
                        }
                    }
                //NO
                } else if (pg.getCarboxy()[atom] == 1200) {
                    //RCH
                    if (isRCH(acidicCarbon) && (cHtab[acidicCarbon].length == 4)) {
                        pkaAcidType[acidicCarbon][5] = 4;
                        pkaAcidType[acidicCarbon][0] = 11;
                        pkaAcidType[acidicCarbon][7] = 10;
                    }

                }
            }
        }
    }

    /**
     * Returns the first carbon neighbour that bears H and has exactly four entries in its bond
     * list, or -1.
     */
    private int getNbChCarbon(int atom) {
        int ac = this.mol.getAtomCount();
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if ((nb < ac) && (getAtno(nb) == 6) && isRCH(nb)
                    && (cHtab[nb].length == 4)) {
                return nb;
            }
        }
        return -1;
    }

    private void setRNOCHAcid(int ai, int n) {
        if (isRCH(ai) && (cHtab[ai].length == 4) && !(isArA(ai))) {
            int chType;
            if (pkaAcidType[ai][5] == 4) {
                chType = 11;
            } else {
                pkaAcidType[ai][5] = 4;
                chType = 1;
            }
            for (int i = 0; i < cHtab[ai].length; i++) {
                int nb = cHtab[ai][i];
                if (isArA(nb)) {
                    chType = 2;
                }
            }
            pkaAcidType[ai][0] = chType;
            if (!isYlideNO2(n)) {
                // Subtype 10 is kept off when the nitrogen matches the NO2 ylide pattern.
                pkaAcidType[ai][7] = 10;
            }
        }
    }

    private boolean isYlideNO2(int ai) {
        if (pg.getGroupProperty()[ai] == 1880) {
            if (pg.getCarboxy()[ai] == 100) {
                return true;
            }
            if (pg.getCarboxy()[ai] == 1300) {
                return true;
            }
        }
        return false;
    }

    private boolean isYlideTMAO(int ai) {
        if (pg.getGroupProperty()[ai] == 1900) {
            if (pg.getCarboxy()[ai] == 1880) {
                return true;
            }
        }
        return false;
    }

    private boolean isYlidePYRRNO(int ai) {
        if (pg.getGroupProperty()[ai] == 4000) {
            if (pg.getCarboxy()[ai] == 1880) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts aromatic neighbours plus unsaturated polar-group neighbours, e.g. one aromatic and
     * one polar gives 2, two polar gives 99, and two counted with an extra single-bonded polar
     * group gives 5.
     */
    private int isDoubleDeloc(int acidicC) {
        int c = 0;
        boolean sda = false;
        int z = 0;
        int ac = mol.getAtomCount();
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            int nb = cHtab[acidicC][i];
            if (nb < ac) {
                if (isArA(nb)) {
                    c++;
                } else if (pg.getCarboxy()[nb] != -1) {
                    if (!isSingleBonded(nb)) {
                        c++;
                        z++;
                    } else {
                        sda = true;
                    }
                }
            }
        }
        //(R)(N+)(R)(C(H3)(CN)2
        if ((sda == true) && (c == 2)) {
            return 5;
        }
        // z never exceeds c, so 99 needs at least two counted neighbours.
        if (c >= 2) {
            if (z == 2) {
                return 99;
            }
            return c;
        } else {
            return c;
        }
    }

    /**
     * Exactly two aromatic neighbours are needed; three give false.
     */
    private boolean isDoubleArA(int acidicC) {
        int c = 0;
        int ac = this.mol.getAtomCount();
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            int nb = cHtab[acidicC][i];
            if ((nb < ac) && isArA(nb)) {
                c++;
            }
        }
        if (c == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 2 if any positive neighbour heavier than neon has a valence state below 5, otherwise
     * 1 for any positive neighbour, and -1 if none.
     */
    private int isChgNb(int acidicC) {
        boolean holePos = false;
        boolean pos = false;
        int ac = this.mol.getAtomCount();
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            int nb = cHtab[acidicC][i];
            if ((nb < ac) && (atomArray[nb].getCharge() > 0)) {
                if (atomArray[nb].getAtno() > 10) {
                    int valence=charge.getValenceState(nb);
                     if((valence)<5){
                         holePos=true;
                     }else{
                        pos=true;
                     }
                } else {
                    pos = true;
                }
            }
        }
        if (holePos) {
            return 2;
        } else if (pos) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Side effect: stores the found CH carbon in actAtom.
     */
    private boolean isCHNbExist(int ai) {
        if (ai == -1) {
            return false;
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if ((nb < mol.getAtomCount()) && (getAtno(nb) == 6) && (cHtab[nb].length == 4)) {
                if (isRCH(nb)) {
                    actAtom = nb;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRCH(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb >= this.mol.getAtomCount()) {
                // An index at or past the atom count stands for a hydrogen, so it counts as an H
                // at once; otherwise the first explicit hydrogen decides, and a radical centre is
                // never reported as bearing H.
                return true;
            }
            if (getAtno(nb) == 1) {
                if (atomArray[atom].getRadical() == 0) {
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Picks the first non-aromatic carbon with an H next to the nitrile carbon; acidicCarbon is
     * untouched when false is returned.
     */
    private boolean setCNAcidicCarbon(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (getAtno(nb) == 6) {
                if (!isArA(nb) && isRCH(nb)) {
                    acidicCarbon = nb;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests are ordered, so the first matching basic type decides; when false is returned, no acid
     * type is written.
     */
    private boolean getAliNHAcidDelocState(int atom, int aType) {
        if (pkaBasicType[atom][0] == 5) {
            pkaAcidType[atom][0] = 33;
            pkaAcidType[atom][5] = aType;
            pkaAcidType[atom][7] = 1;
            if (pg.getGroupProperty()[atom] == 6000) {
                pkaAcidType[atom][7] = 3;
            }
            return true;
        }
        if (pkaBasicType[atom][0] == 3) {
            pkaAcidType[atom][0] = 33;
            pkaAcidType[atom][5] = aType;
            pkaAcidType[atom][7] = 2;
            return true;
        }
        // A subtype is set only for codes 20 and 25; for other codes, column 7 keeps its earlier
        // value.
        if ((pkaBasicType[atom][3] == 1) || (pkaBasicType[atom][3] == 2) || (pkaBasicType[atom][3] == 3)) {
            pkaAcidType[atom][0] = 30;
            pkaAcidType[atom][5] = aType;
            if (pkaBasicType[atom][1] == 20) {
                if (pg.getGroupProperty()[atom] == 6500) {
                    pkaAcidType[atom][7] = 11;
                } else {
                    pkaAcidType[atom][7] = 20;
                }
            } else if (pkaBasicType[atom][1] == 25) {
                if (pg.getGroupProperty()[atom] == 6500) {
                    pkaAcidType[atom][7] = 11;
                } else {
                    pkaAcidType[atom][7] = 25;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True if any non-aromatic carbon next to a ring atom already has an acid type other than 520;
     * a ring index of -1 always gives false.
     */
    private boolean isCHAcidNbType(int a, int rIndx, boolean semiAra) {
        if (rIndx == -1) {
            return false;
        }
        int L = 0;
        if (!semiAra) {
            L = aAtoms[rIndx].length;
        } else {
            L = nonAring[rIndx].length;
        }
        for (int i = 0; i < L; i++) {
            int ra;
            if (!semiAra) {
                ra = aAtoms[rIndx][i];
            } else {
                ra = nonAring[rIndx][i];
            }
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                if ((nb < this.mol.getAtomCount()) && !isArA(nb) && ((getAtno(nb)) == 6)) {
                    if ((pkaAcidType[nb][0] >= 0) && (pkaAcidType[nb][0] != 520)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
