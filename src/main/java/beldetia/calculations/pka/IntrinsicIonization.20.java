package beldetia.calculations.pka;

import beldetia.calculations.Aza;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Assigns group types for pKa work, with one pkaBasicType row per atom.
 */
class IntrinsicIonization {
    protected int[] sphere;
    protected int[][] pkaBasicType = (int[][]) null;
    private int[][] nVinilInfo = (int[][]) null;
    protected int[] dist = null;
    protected int sphereSize;
    private int aliAminCount;
    int actAraNb;
    private int[] aza;
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    private MolAtom[] atomArray;
    private PolarGroups pg;
    int[] sAra;
    boolean[] isInRing;
    int[][] nonAring;
    private boolean ARAO = false;

    // Classifies the acidic group of the given oxygen atom and fills its row of pkaBasicType.
    private void getOxigenBasicType(int atom) {
        final int UNKNOWN = -1;
        final int NOTDELOC = -2;
        int baseType;
        int aN = -1;
        // Only slots 0 to 10 are reset. Slot 11, which isVinilTypeKeto writes, keeps any earlier
        // value, so each row needs at least 12 entries. Slot 0 is the base type, 1 a correction
        // code, 2 and 3 neighbour atoms, 7 a ring index.
        for (int i = 0; i < 11; i++)
            pkaBasicType[atom][i] = UNKNOWN;
        if (pg.getCarboxy()[atom] == 900) {

            // Carboxy 900 reads two neighbour entries, so such an atom must have at least two.
            if (isArA(cHtab[atom][0]) || isArA(cHtab[atom][1])) {
                baseType = 2600;
                pkaBasicType[atom][0] = baseType;
            } else {
                baseType = 2500;
                pkaBasicType[atom][0] = baseType;
                if (isH2OType(atom))
                    pkaBasicType[atom][1] = 100;
            }
            return;
        } else if (pg.getCarboxy()[atom] == 1000) {
            baseType = 2700;
            pkaBasicType[atom][0] = baseType;
            return;
        } else if (pg.getCarboxy()[atom] == 1100) {
            baseType = 2800;
            pkaBasicType[atom][0] = baseType;
            // ARAO is set here, and nothing here clears it between atoms or molecules.
            ARAO = true;
            return;
        } else if (pg.getCarboxy()[atom] == 1880 && pg.getGroupProperty()[atom] == 4000) {
            baseType = 2100;
            aN = cHtab[atom][0];
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (pg.getCarboxy()[atom] == 1880 && pg.getGroupProperty()[atom] == 7200) {
            baseType = 2200;
            aN = cHtab[atom][0];
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (isArA(cHtab[atom][0]) && getAtno(cHtab[atom][0]) == 7) {
            baseType = 2000;
            aN = cHtab[atom][0];
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (pg.getCarboxy()[atom] == 1200) {
            baseType = 3000;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            // Any aromatic neighbour of aN turns the type into 4000 and, if aN has an aza value,
            // sets correction 100.
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (getAza(aN) != -1)
                        pkaBasicType[atom][1] = 100;
                }
            }
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 1880 &&
            pg.getGroupProperty()[atom] == 7500) {
            baseType = 3050;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (getAza(aN) != -1)
                        pkaBasicType[atom][1] = 100;
                }
            }
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 1880 &&
            pg.getGroupProperty()[atom] == 1900) {
            baseType = 3060;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (getAza(aN) != -1)
                        pkaBasicType[atom][1] = 100;
                }
            }
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 2 && cHtab[atom].length == 1) {
            baseType = 2900;
            pkaBasicType[atom][0] = baseType;

        } else if (pg.getCarboxy()[atom] == 100 ||
            pg.getGroupType()[atom] == 7000) {
            baseType = 4100;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            if (pg.getGroupProperty()[atom] == 1880) {
                pkaBasicType[atom][1] = 120;
            }

        } else if (pg.getCarboxy()[atom] == 1300 ||
            pg.getGroupType()[atom] == 7000) {
            baseType = 4200;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;
            // isAraNBexist sets actAraNb as a side effect, and slots 2 and 7 read it, so the call
            // must come first.
            isAraNBexist(aN);
            pkaBasicType[atom][2] = actAraNb;

            pkaBasicType[atom][7] = charge.getRings().getLargestAraRingIndex(actAraNb);
        } else if (pg.getCarboxy()[atom] == 1) {
            baseType = 4300;
            pkaBasicType[atom][0] = baseType;
            int an;
            if (cHtab[atom].length == 2) {
                // When the first entry is at or above the atom count, the second entry is used
                // without a check.
                if (cHtab[atom][0] < mol.getAtomCount()) {
                    an = cHtab[atom][0];
                } else {
                    an = cHtab[atom][1];
                }
            } else {
                an = cHtab[atom][0];
            }
            pkaBasicType[atom][2] = an;
            if (sAra[an] == 1) {
                pkaBasicType[atom][7] = charge.getRings().getLargestRingIndex(an);
                // getBaseResonance below reads sphere, sphereSize and dist, so this call with the
                // same atom has to come first.
                calcVinilPath(atom, 12);
                // Slot 7 holds the largest ring, but the hetero test uses the smallest ring. The
                // correction is 250, 550 or 300 for result 1, 2 or other, and it is set only when
                // that smallest ring is all carbon.
                int rType = getBaseResonance(pkaBasicType[atom][7]);
                if (rType == 1) {
                    int rindx = charge.getRings().getSmallestRingIndex(an);
                    boolean isHeteroR = isHeteroRing(rindx);
                    if (!isHeteroR)
                        pkaBasicType[atom][1] = 250;
                } else if (rType == 2) {
                    int rindx = charge.getRings().getSmallestRingIndex(an);
                    boolean isHeteroR = isHeteroRing(rindx);
                    if (!isHeteroR)
                        pkaBasicType[atom][1] = 550;
                } else {
                    int rindx = charge.getRings().getSmallestRingIndex(an);
                    boolean isHeteroR = isHeteroRing(rindx);
                    if (!isHeteroR)
                        pkaBasicType[atom][1] = 300;
                }

            } else if (isBetaAra(an)) {
                pkaBasicType[atom][1] = 200;
            } else if (isVinilTypeKeto(an, atom)) {
                pkaBasicType[atom][1] = 300;
            }

        } else if (pg.getCarboxy()[atom] == 300) {
            int an = -1;
            // Two neighbours require charge state 900, and one neighbour requires any state but
            // 1000. Otherwise the early return leaves the base type UNKNOWN rather than NOTDELOC.
            if (cHtab[atom].length == 2 && pg.getChargeState()[atom] == 900) {
                if (cHtab[atom][0] < mol.getAtomCount()) {
                    an = cHtab[atom][0];
                } else {
                    an = cHtab[atom][1];
                }
            } else {
                if (cHtab[atom].length == 1 && pg.getChargeState()[atom] != 1000) {
                    an = cHtab[atom][0];
                } else {
                    return;
                }
            }
            baseType = 4400;
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][2] = an;

            if (isBetaAra(an))
                pkaBasicType[atom][1] = 200;

        } else if (pg.getCarboxy()[atom] == 200 || pg.getCarboxy()[atom] == 500) {
            int an = -1;
            if (cHtab[atom].length == 2 && pg.getChargeState()[atom] == 900) {
                if (cHtab[atom][0] < mol.getAtomCount()) {
                    an = cHtab[atom][0];
                } else {
                    an = cHtab[atom][1];
                }
            } else if (cHtab[atom].length == 1) {
                an = cHtab[atom][0];
            }
            // With an == -1 the row stays all UNKNOWN, including the base type.
            if (an != -1) {
                int[] h = getNbAtom(an);
                // a quaternary amine neighbour stops the classification
                if (h == null) {
                    return;
                }
                // Property 9700 on the neighbour gives 207. Otherwise two nitrogens give 150
                // (group 500) or 100 (group 200), and one nitrogen gives 175 or 200. With no
                // nitrogen, slot 1 stays UNKNOWN.
                if (pg.getGroupProperty()[an] == 9700) {
                    int pc2 = 207;
                    pkaBasicType[atom][1] = pc2;
                } else if (h[0] != -1) {
                    pkaBasicType[atom][2] = h[0];
                    int pc2;
                    if (h[1] != -1) {
                        pkaBasicType[atom][3] = h[1];
                        if (pg.getCarboxy()[atom] == 500) {
                            pc2 = 150;
                        } else
                            pc2 = 100;
                    } else if (pg.getCarboxy()[atom] == 500) {
                        pc2 = 175;
                    } else {
                        pc2 = 200;
                    }
                    pkaBasicType[atom][1] = pc2;
                }
                baseType = 4350;
                pkaBasicType[atom][0] = baseType;
                if (isInRing[an]) {
                    int ri = charge.getRings().getSmallestRingIndex(an);
                    pkaBasicType[atom][7] = ri;
                    int w = charge.isSemiAromaticRing(ri);
                    if (w == 100 || w == 200) {
                        int i = 220;
                    }
                }
            }

        } else {
            // NOTDELOC (-2) marks unmatched groups and differs from the UNKNOWN (-1) left by early
            // returns.
            pkaBasicType[atom][0] = NOTDELOC;
        }
    }

    /**
     * True when any atom of the ring is not carbon.
     */
    private boolean isHeteroRing(int rindx) {
        for (int i = 0; i < nonAring[rindx].length; i++) {
            int ra = nonAring[rindx][i];
            int pc = atomArray[ra].getAtno();

            if (pc != 6) {
                return true;
            }
        }
        return false;
    }


    /**
     * Looks at oxygens at distance 4, 6, 8 or 10 that are not aromatic, not double-bonded and
     * carry H or a -1 charge. Returns 1 as soon as one hangs directly on ring ri, 2 if such
     * oxygens exist only elsewhere, and -1 if there are none.
     */
    private int getBaseResonance(int ri) {
        int yes = -1;
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (dist[a] == 4 || dist[a] == 6 || dist[a] == 8 || dist[a] == 10) {
                int pc = atomArray[a].getAtno();
                if (pc == 8 && sAra[a] != 1 &&
                    !isArA(a) && !isDBBonded(a) &&
                    (isHExist(a) || atomArray[a].getCharge() == -1)) {
                    if (isOnThisRingSubstituent(ri, a)) {
                        yes = 1;
                        return yes;
                    } else {
                        yes = 2;
                    }
                }

            }
        }
        return yes;
    }

    /**
     * True when sub is a direct neighbour of any atom of ring ri.
     */
    private boolean isOnThisRingSubstituent(int ri, int sub) {
        int ac = mol.getAtomCount();
        for (int i = 0; i < nonAring[ri].length; i++) {
            int ra = nonAring[ri][i];
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                if (nb < ac && nb == sub) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns up to eight nitrogen neighbours padded with -1, or null as soon as any nitrogen
     * neighbour is a quaternary amine. Entries at or above the atom count are skipped.
     */
    private int[] getNbAtom(int ai) {
        int j = 0;
        int[] k = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                nb = cHtab[ai][i];
                if (getAtno(nb) == 7) {
                    if (isQuaternerAmine(nb))
                        return null;
                    k[j] = nb;
                    j++;
                }
            }
        }
        return k;
    }


    /**
     * True only for four connections, charge +1 and no implicit hydrogens.
     */
    public boolean isQuaternerAmine(int ai) {
        if ((cHtab[ai].length == 4) && (atomArray[ai].getCharge() == 1) &&
            (atomArray[ai].getImplicitHcount() == 0)) {
            return true;
        } else
            return false;
    }


    private boolean isVinilTypeKeto(int alpha, int keto) {
        int k = 0;
        boolean find = false;
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb != keto && nb < mol.getAtomCount()) {
                find = false;
                // find stops at the first double bond of each neighbour, so one neighbour adds at
                // most one pair.
                for (int j = 0; !find && j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if (nnb != alpha && nnb < mol.getAtomCount()) {
                        if (getBondType(nb, nnb) >= 2) {
                            if (k < 6) {
                                // Pairs fill from slot 11 downward: the first double-bonded pair
                                // goes to 11 and 10, the next to 9 and 8, the third to 7 and 6.
                                // Later pairs only raise k, and any k above zero makes the method
                                // return true.
                                pkaBasicType[keto][11 - k] = nnb;
                                k++;
                                pkaBasicType[keto][11 - k] = nb;
                            }
                            k++;
                            find = true;
                        }

                    }
                }
            }
        }
        if (k != 0)
            return true;
        else
            return false;

    }

    private boolean isBetaAra(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                if (isArA(nb)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Charges are calculated before setDelegatedValues, so the delegated values come from the new
     * molecule.
     */
    public void setMolecule(Molecule m) {
        mol = m;
        charge.setMolecule(mol);
        charge.calcCharges();
        setDelegatedValues(charge);
    }

    protected double getAliAminCount() {
        return aliAminCount;
    }

    protected int[] getnVinilInfo(int atom) {
        return nVinilInfo[getNind(atom)];
    }

    protected int getBaseType(int atom) {
        return pkaBasicType[atom][0];
    }

    /**
     * Aza values are computed once and cached. setMolecule does not clear them, so they belong to
     * the molecule set at the first call. Out-of-range indices give -1.
     */
    private int getAza(int index) {

        if (aza == null) {
            aza = Aza.calculate(mol);
        }
        if (index >= 0 && index < aza.length)
            return aza[index];
        else
            return -1;
    }

    protected int[] getAza() {
        if (aza == null) {
            aza = Aza.calculate(mol);
        }
        return aza;
    }


    /**
     * Built once and cached, and setMolecule does not rebuild it.
     */
    protected PolarGroups getPolarGroups() {
        if (pg == null) {
            pg = new PolarGroups(mol);
            pg.setGroups();
        }
        return pg;
    }


    protected int getAtno(int index) {
        if (index < 0 || index >= mol.getAtomCount())
            return 1; // index outside the molecule's atoms
        return mol.getAtom(index).getAtno();
    }

    protected int getAtChg(int index) {
        if (index < 0 || index >= mol.getAtomCount())
            return 0; // index outside the molecule's atoms
        return mol.getAtom(index).getCharge();
    }

    protected boolean getCriticalErrorFlag() {
        if (charge == null)
            return false;
        else
            return charge.getCriticalErrorFlag();
    }


    protected Molecule getMolecule() {
        return mol;
    }

    /**
     * Sum of implicit hydrogens and bond types. A carbonyl carbon with one implicit H, one single
     * and one double bond gives 1 + 1 + 2 = 4.
     */
    protected int getValenceState(int atomIndex) {
        if (atomIndex < 0 || atomIndex >= mol.getAtomCount())
            return 0; // index outside the molecule's atoms
        MolAtom atom = mol.getAtom(atomIndex);
        int vs = atom.getImplicitHcount();
        for (int i = 0; i < atom.getBondCount(); ++i) {
            vs += atom.getBond(i).getType();
        }
        return vs;
    }

    private boolean isSingleBonded(int atomIndex) {
        if (atomIndex < 0 || atomIndex >= mol.getAtomCount())
            return false;
        MolAtom atom = mol.getAtom(atomIndex);
        for (int i = 0; i < atom.getBondCount(); ++i) {
            if (atom.getBond(i).getType() > 1)
                return false;
        }
        return true;
    }
}
