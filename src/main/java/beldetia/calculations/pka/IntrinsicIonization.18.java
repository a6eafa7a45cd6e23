package beldetia.calculations.pka;
import beldetia.calculations.Charge;
import beldetia.calculations.PolarGroups;
import beldetia.struc.Molecule;

/**
 * Builds per-atom classification rows in pkaBasicType, whose columns are listed below, using ring,
 * charge and polar-group data held in its fields.
 */
class IntrinsicIonization {

    // 0-0 basic type {overall, first level of classification}
    // 0-1 basic type {overall, exact second level of classification}
    // 0-2 common atom in conjugated systems
    // 0-3 aliphatic N type
    // 0-4 neighbour atom or ring index
    // 0-5 additional param
    // 0-7 ring index
    // 0-8 additional ring index
    // 0-9 condensed ring amine flag
    // 0-10 guanidine / amidine amine marker
    // 0-11 amine nitrogen of amidines

    protected int[][] pkaBasicType = null;

    private int[][] nVinilInfo = null;
    private boolean vinilPathBreaked = false;

    int actAraNb;
    Charge charge;
    Molecule mol;
    int[][] cHtab;
    private PolarGroups pg;
    int[] delocAble;
    boolean[] isInRing;
    private int maxDelocLength;

    int[][] nonAring;

    int actRLIndex;
    int actRind;
    
    
    /**
     * Fills pkaBasicType[atom] for one nitrogen, or phosphorus when isPhosphine is set, and may
     * write into rows of neighbouring atoms. The steps run in order and later ones overwrite
     * columns set earlier, so reordering changes results.
     */
    private void getNitrogenBasicType(int atom, boolean isPhosphine) {
        int baseType = -2; // imin, amin, vinilamine, guanidine alap besorolas   
        int commonAtom = -1; // az atomindex, ahol egyesulnek a sav es bazis osszetevok
        int cAtomArNVinil = -1;
        int subBaseType = -1; // lokalis delokalizaltsagra, konjugaltsagra stb. utalva
        boolean hasArNeighbour = false; // van-e aromas szomszedja az Nnek
        boolean hasArSecondNeighbour = false; // aromatic atom two bonds away
        boolean iminNitrogen = false;  // imin, vagy nem imin-amin vagy aliamin
        boolean atomIsImin = false;
        boolean guanidine = false;
        boolean amidine = false;
        boolean amide = false;
        boolean sAmide = false;
        boolean vinilAmine = false;
        boolean atomIsVinil = false;
        boolean thioamideFlag = false;
        boolean dRingFound = false;
        int ketoCarbon = -1;

        // Up to three neighbouring nitrogens each. -1 marks an empty slot, which the fixed loops
        // of three skip.
        int[] iminN = {-1, -1, -1};
        int[] aminN = {-1, -1, -1};

        int arAmineCount = 0;
        int iminAtom = 0;
        int aminAtom = 0;
        int aminCounter = 0;
        int araAtom = 0;
        int vinilCount = 0;
        boolean hX = false;
        boolean heteroRing = false;
        
        int cooh = 0;

        // Aromatic nitrogens are classified first.

        if (isArA(atom)) {
            // ringInfo[0] is the ring size and ringInfo[1] the ring index, stored in column 7.
            int[] ringInfo = charge.getRingInfo(atom);
            int ringSize = ringInfo[0];
            int ringIndex = ringInfo[1];
            pkaBasicType[atom][7] = ringIndex;
            // Five-membered rings are classified as 200 with two neighbours or 250 with three. Any
            // other neighbour count leaves columns 0 and 1 unset.
            if (ringSize == 5) {
                if (cHtab[atom].length == 2) { // unsubstituted ring nitrogen
                    // first => 0 is the BASICTYPE
                    // second => 1 is the same, but rather exact classification
                    // third => 2 is the atom index that shares the same
                    // characteristics
                    calcVinilPath(atom, 12);
                    if (maxDelocLength > 2) {
                        storeVinilPath(atom);
                        if (!vinilPathBreaked) {
                        }
                    }
                    pkaBasicType[atom][0] = 200;
                    if (isImidazoleRing(atom)) {
                        pkaBasicType[atom][1] = 10;
                    }
                    // A condensed semi-aromatic ring overrides the imidazole subtype.
                    if (isCondensedSemiArARing(ringIndex)) {
                        pkaBasicType[atom][1] = 20;
                    }
                } else if (cHtab[atom].length == 3) { // substituted ring nitrogen
                    pkaBasicType[atom][0] = 250;
                }
            } else if (cHtab[atom].length == 2) { // unsubstituted ring nitrogen
                calcVinilPath(atom, 12);
                if (maxDelocLength > 2) {
                    storeVinilPath(atom);
                    if (!vinilPathBreaked) {
                    }
                }
                
                
                // Covalent hydration is tested before the cross-aromatic codes and wins over them.
                if (isCovalentHydration(atom)) {
                    pkaBasicType[atom][0] = 500;
                    pkaBasicType[atom][1] = 125;
                } else {
                    int rType = isCrossArom(atom);
                    if (rType == 2) {
                        pkaBasicType[atom][0] = 600;
                    } else if (rType == 1) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 122;
                    } else if (rType == 8) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 222;
                    } else if (rType == 15) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 322;
                    } else if (rType == 25) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 422;
                    } else if (rType == 35) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 522;
                    } else if (rType == 55) {
                        // For codes 55 and 110, column 7 holds actRLIndex instead of the ring
                        // index from getRingInfo.
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 822;
                        pkaBasicType[atom][7] = actRLIndex;
                    } else if (rType == 110) {
                        pkaBasicType[atom][0] = 500;
                        pkaBasicType[atom][1] = 622;
                        pkaBasicType[atom][7] = actRLIndex;
                    } else {
                        pkaBasicType[atom][0] = 500;
                        // Subtype 169 needs getBondCharge2 above -0.1. Otherwise column 1 is left
                        // as it was.
                        if (getBondCharge2(atom) > -0.1) {
                            pkaBasicType[atom][1] = 169;
                        }
                    }
                }
            }
        } else if (!isArA(atom)) {  // non-aromatic nitrogens
            for (int i = 0; i < cHtab[atom].length; i++) {
                int nb = cHtab[atom][i];
                if (isArA(nb)) {
                    hasArNeighbour = true;
                    araAtom = nb;
                    arAmineCount++;
                    // Column 4 keeps the last aromatic neighbour. An aryl amide replaces it with
                    // the keto carbon.
                    pkaBasicType[atom][4] = nb;
                    if (!heteroRing) {
                        // The ring lookup stops once one aromatic neighbour has shown a ring index
                        // other than -1.
                        int[] rinfo = charge.findLargestRing(araAtom);
                        if (rinfo[1] != -1) {
                            heteroRing = true;
                        };
                    }
                } else if (nb < mol.getAtomCount()) {
                    int atno = getAtno(nb);
                    // The last neighbour that is not C, N or P sets column 5: 10 for carboxy codes
                    // 900 and 1800 or charge state 1000, otherwise 20.
                    if (atno != 6 && atno != 7 && atno != 15) {
                        hX = true;
                        if (pg.getCarboxy()[nb] == 900 || pg.getCarboxy()[nb] == 1800) {
                            pkaBasicType[atom][5] = 10;
                            if (pg.getCarboxy()[nb] == 1800) {
                                subBaseType = 55;
                                pkaBasicType[atom][1] = subBaseType;
                            }
                        } else {
                            if (pg.getChargeState()[nb] == 1000) {
                                pkaBasicType[atom][5] = 10;
                            } else {
                                pkaBasicType[atom][5] = 20;
                            }
                        }
                    }
                    // iminNitrogen and aminCounter are reset for every neighbour, so the guanidine
                    // and amidine test below only counts nitrogens around this one nb. iminAtom,
                    // aminAtom and the iminN and aminN slots are not reset and build up across all
                    // neighbours.
                    if (getBondType(nb, atom) == 2) { // double-bonded to the neighbour: imine nitrogen
                        iminNitrogen = true;
                        aminCounter = 0;
                        atomIsImin = true;
                    } else if (isImin(atom)) {
                        iminNitrogen = true;
                        aminCounter = 0;
                        atomIsImin = true;
                    } else {
                        iminNitrogen = false;
                        aminCounter = 1;
                    }
                    for (int j = 0; j < cHtab[nb].length; j++) { // Itt vannak a szomszedok
                        int nnb = cHtab[nb][j];
                        if (nnb == atom || nnb >= mol.getAtomCount()) {
                            continue;
                        }
                        if (isArA(nnb)) {
                            hasArSecondNeighbour = true;
                        }
                        int bondOrder = getBondType(nb, nnb);
                        atno = getAtno(nnb);
                        // Only bond orders 2 and 3 count here.
                        if (bondOrder > 1 & bondOrder < 4) {
                            if (atno == 6) {
                                if (!isPhosphine) {
                                    // A row of nVinilInfo holds at most three pairs: nb in column
                                    // k and its multiply-bonded partner in column k + 3.
                                    if (vinilCount < 3) {
                                        nVinilInfo[getNind(atom)][vinilCount] = nb;
                                        nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
                                    }
                                }
                                vinilCount++;
                                vinilAmine = true;
                                atomIsVinil = true;
                            } else if (atno == 8) {
                                amide = true;
                                ketoCarbon = nb;
                            } else if (atno == 16 || atno == 34) {
                                sAmide = true;
                                amide = true;
                                ketoCarbon = nb;
                            } else if (atno == 7) {
                                if (iminAtom < 3) {
                                    iminN[iminAtom] = nnb;
                                    iminNitrogen = true;
                                    iminAtom++;
                                }
                                if (!isPhosphine) {
                                    nVinilInfo[getNind(atom)][vinilCount] = nb;
                                    nVinilInfo[getNind(atom)][vinilCount + 3] = nnb;
                                }
                                vinilCount++;
                                vinilAmine = true;
                                atomIsVinil = true;
                            }
                        } else if (bondOrder == 1) {
                            if (atno == 7) {
                                if (!isImin(nnb)) {
                                    if (aminAtom < 3) {
                                        aminN[aminAtom] = nnb;
                                        aminCounter += 1;
                                        aminAtom++;
                                    }
                                } else {
                                    if (iminAtom < 3) {
                                        iminN[iminAtom] = nnb;
                                        iminNitrogen = true;
                                        iminAtom++;
                                    }
                                    vinilAmine = true;
                                }
                            } else if (atno == 6) {
                                // The last single-bonded carbon seen here becomes commonAtom for
                                // aryl imines.
                                cAtomArNVinil = nb;
                                if (pg.getCarboxy()[nnb] == 300) {
                                    cooh++;
                                }
                            }
                        }
                    }

                    int bondOrder = getBondType(nb, atom);
                    if (bondOrder == 2) { // double bond to the neighbour: guanidine or amidine
                        // Worked example: for N=C(N)N the double bond to C sets aminCounter to 0,
                        // then the two single-bonded non-imine nitrogens on C raise it to 2,
                        // giving guanidine. For N=C(N)C it reaches 1, giving amidine. Both need
                        // the bond from atom to nb to be double.
                        if (aminCounter >= 2 && iminNitrogen) {
                            guanidine = true;
                        } else if (aminCounter == 1 && iminNitrogen) {
                            amidine = true;
                        }
                        commonAtom = nb;
                    }
                }
            }
            // An amide wins over guanidine and amidine unless the nitrogen is itself the imine
            // end.
            if (amide && !atomIsImin) {
                if (hasArNeighbour) {
                    baseType = 0;
                    pkaBasicType[atom][4] = ketoCarbon;
                } else if (hasArSecondNeighbour) {
                    baseType = 2;
                } else {
                    baseType = 2;
                }
                if (sAmide) {
                    subBaseType = 201;
                }
            } else if (guanidine) {
                baseType = 3;
                
                subBaseType = 1; // guanidine
                if (amide && atomIsImin) {
                    subBaseType = 111;
                }
                // This writes column 10 into the rows of other atoms, not of this one.
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        pkaBasicType[aminN[i]][10] = 31;  // mark the amine nitrogens of the guanidine
                    }
                }
                // count NH-acidic amine nitrogens
                int nh_acid_group_count = 0;
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        int carboxyType = pg.getCarboxy()[aminN[i]];
                        if (carboxyType == 200 || carboxyType == 600 || carboxyType == 800 || carboxyType == 500) {
                            nh_acid_group_count++;
                        }
                    }
                }
                // Later checks override earlier ones: one NH-acidic amine gives 17, two or more
                // give 18 where that branch allows.
                if (hasArNeighbour) {
                    subBaseType = 12; // aryl guanidine
                    if (isInRing[atom]) {
                        int rIdx = charge.getRings().getSmallestRingIndex(atom);
                        if (isPolarizedRing(rIdx)) {
                            subBaseType = 14;
                            if (nh_acid_group_count > 0) {
                                subBaseType = 17;
                            }
                        } else if (isDelocAbleRing(rIdx)) {
                            if (nh_acid_group_count > 0) {
                                subBaseType = 17;
                            }
                        } else if (nh_acid_group_count > 0) {
                            subBaseType = 17;
                            if (nh_acid_group_count > 1) {
                                subBaseType = 18;
                            }
                        }
                    } else if (nh_acid_group_count > 0) {
                        subBaseType = 17;
                        if (nh_acid_group_count > 1) {
                            subBaseType = 18;
                        }
                    }
                } else if (nh_acid_group_count != 0) {
                    if (isInRing[atom]) {
                        if (isPolarizedRing(charge.getRings().getSmallestRingIndex(atom))) {
                            subBaseType = 11;
                        } else {
                            subBaseType = 51;
                        }
                    } else {
                        subBaseType = 55;
                    }
                }
            } else if (amidine) {
                subBaseType = 2; // amidine
                baseType = 3;
                if (amide && atomIsImin) {
                    subBaseType = 112;
                }
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        pkaBasicType[aminN[i]][10] = 32;  // mark the amine nitrogens of the amidine
                        // Column 11 keeps only the last filled aminN slot.
                        pkaBasicType[atom][11] = aminN[i];   // for amidins
                    }
                }
                if (isInRing[atom]) {
                    dRingFound = false;
                    // The search stops at the first amine nitrogen that lies outside the smallest
                    // ring of this atom.
                    for (int idx = 0; idx < 3; idx++) {
                        if (!dRingFound) {
                            if (aminN[idx] != -1) {
                                if (isInRing[aminN[idx]]) {
                                    int ri = charge.getRings().getSmallestRingIndex(atom);
                                    if (!isTheSameRing(ri, aminN[idx])) {
                                        subBaseType = 130; // amine nitrogen in another ring
                                        dRingFound = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // count NH-acidic amine nitrogens
                int nh_acid_group_count = 0;
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        int carboxyType = pg.getCarboxy()[aminN[i]];
                        if (carboxyType == 200 || carboxyType == 600 || carboxyType == 800 || carboxyType == 500) {
                            nh_acid_group_count++;
                            if (pg.getGroupType()[aminN[i]] == 11) {
                                thioamideFlag = true;
                            }
                        }
                    }
                }
                if (hasArNeighbour) {
                    if (dRingFound) {
                        subBaseType = 136;
                    } else {
                        subBaseType = 120;
                    }
                    // A hetero ring replaces the ring-based subtype just chosen. An NH-acidic
                    // amine below replaces both.
                    if (heteroRing) {
                        subBaseType = 122;
                    } else if (isInRing[atom]) {
                        if (isDelocAbleRing(charge.getRings().getSmallestRingIndex(atom))) {
                            if (dRingFound) {
                                subBaseType = 135;
                            } else {
                                subBaseType = 121;
                            }
                        }
                    }
                    // Subtype 125 or 126 is used when a thioamide group is flagged, and 127 or 128
                    // otherwise. The higher value of each pair marks a hetero ring.
                    if (nh_acid_group_count > 0) {
                        if (thioamideFlag) {
                            if (heteroRing) {
                                subBaseType = 126;
                            } else {
                                subBaseType = 125;
                            }
                        } else if (heteroRing) {
                            subBaseType = 128;
                        } else {
                            subBaseType = 127;
                        }
                    }
                } else if (nh_acid_group_count > 0) {
                    subBaseType = 22;
                    if (isInRing[atom]) {
                        subBaseType = 72;
                        // This updates the actRind field as a side effect.
                        actRind = charge.getRings().getSmallestRingIndex(atom);
                        if (isDelocAbleRing(actRind)) {
                            subBaseType = 75;
                            if (isExoAlphaKetoExist(atom, actRind)) {
                                subBaseType = 76;
                            }
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (aminN[i] != -1) {
                        if (isHaloAmine(aminN[i])) {
                            pkaBasicType[atom][5] = 10;
                        }
                    }
                }
            } else if (hasArNeighbour) {
                baseType = 1;
                if (arAmineCount == 2 && isImin(atom)) {
                    subBaseType = 244;
                    commonAtom = atom;
                }
                if (arAmineCount == 3) {
                    subBaseType = 144;
                } else if (heteroRing) {
                    if (atomIsVinil) {
                        subBaseType = 15;
                    } else {
                        subBaseType = 11;
                    }
                } else if (atomIsVinil) {
                    subBaseType = 15;
                }
                if (atomIsImin) {
                    subBaseType = 90;
                    commonAtom = cAtomArNVinil;
                    boolean forbidden = false;
                    int groupType = 0;

                    // Any aromatic neighbour of commonAtom forces 901, whatever order the
                    // neighbours come in. The first delocalizable carbon fixes 902, 904 or 905
                    // through forbidden. 903 is used only while nothing has been fixed, and later
                    // neighbours can still replace it.
                    if (commonAtom != -1) {
                        for (int j = 0; j < cHtab[commonAtom].length; j++) {
                            int nb = cHtab[commonAtom][j];
                            if (nb >= mol.getAtomCount() || nb == atom) {
                                continue;
                            } else if (isArA(nb)) {
                                subBaseType = 901;
                                forbidden = true;
                            } else if (delocAble[nb] == 1) {
                                if (getAtno(nb) == 6 && !forbidden) {
                                    if (pg.getCarboxy()[nb] == 200 || pg.getCarboxy()[nb] == 500) {
                                        subBaseType = 904;
                                    } else {
                                        subBaseType = 902;
                                    }
                                    forbidden = true;
                                    groupType = pg.getGroupType()[nb];
                                    if (groupType == 18 || groupType == 11 || groupType == 12) {
                                        subBaseType = 905;
                                    }
                                }
                            } else {
                                if (!forbidden) {
                                    subBaseType = 903;
                                }
                            }
                        }
                    } else {
                        subBaseType = 903;
                    }
                }
            } else if (vinilAmine) {
                baseType = 3;
                // The base type stays 3 only if a subtype was already set by a neighbour with
                // carboxy code 1800. Otherwise it falls back to -2 and only the vinyl count
                // decides the subtype: 1 gives 20, more than 1 gives 25, and an isostere gives
                // 250.
                if (subBaseType == -1) {
                    baseType = -2;
                    if (vinilCount == 1) {
                        subBaseType = 20;
                    } else if (vinilCount > 1) {
                        subBaseType = 25;
                    }
                    if (isIsoSter(atom, vinilCount)) {
                        subBaseType = 250;
                    }
                    if (isAzaGuaAmin(atom)) {
                        pkaBasicType[atom][10] = 31;
                    }
                }
            }

            int aat = getAliphaticAminType(atom);

            if (aat == 3 && arAmineCount == 2) {
                subBaseType = 155;
            }

            pkaBasicType[atom][3] = aat;
            // Carboxy code 800 on the nitrogen itself wipes everything found so far, aat included,
            // so none of the later blocks keyed on aat or commonAtom run for this atom.
            if (pg.getCarboxy()[atom] == 800) {
                baseType = -2;
                commonAtom = -1;
                subBaseType = -1;
                aat = -1;
            }

            // Columns 0 to 2 are stored here. The blocks below write column 1 directly, and for
            // the sulfur amide case the stored value no longer matches the local subBaseType.
            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][1] = subBaseType;
            pkaBasicType[atom][2] = commonAtom;
            
            // cooh counts single-bonded carbon neighbours of nb with carboxy code 300, across all
            // neighbours. For example, two such carbons give 1002. Counts of 0 or above 3 leave
            // the subtype at -1.
            if (aat == 3 && subBaseType == -1) {
                if (cooh == 1) {
                    subBaseType = 1001;
                    pkaBasicType[atom][1] = subBaseType;
                } else if (cooh == 2) {
                    subBaseType = 1002;
                    pkaBasicType[atom][1] = subBaseType;
                } else if (cooh == 3) {
                    subBaseType = 1003;
                    pkaBasicType[atom][1] = subBaseType;
                }
                pkaBasicType[atom][1] = subBaseType;
            }
            

            // Column 5 is a ring index here, not the 10 or 20 flag set above.
            if (pkaBasicType[atom][1] == 55) {
                if (isInRing[commonAtom]) {
                    pkaBasicType[atom][5] = charge.getRings().getSmallestRingIndex(commonAtom);
                } else if (isArA(atom)) {
                    pkaBasicType[atom][5] = charge.getRings().findSmallestAraRing(commonAtom);
                }
            } else if (commonAtom != -1) {
                // Column 4 of commonAtom's row, not this atom's, gets the ring index, and only for
                // semi-aromatic info 100 or 200.
                if (isInRing[commonAtom] && !isInRing[atom]) {
                    if (baseType == 3) {
                        if ((subBaseType == 22 || subBaseType == 2)) {
                            int ringIdx = charge.getRings().getSmallestRingIndex(commonAtom);
                            int semiAromInfo = charge.isSemiAromaticRing(ringIdx);
                            if (semiAromInfo == 100 || semiAromInfo == 200) {
                                pkaBasicType[commonAtom][4] = ringIdx;
                            }
                        }
                    }
                } else if (isInRing[commonAtom] && isInRing[atom]) {
                    if (baseType == 3) {
                        if (subBaseType == 1 || subBaseType == 2) {
                            int ringIdx = charge.getRings().getSmallestRingIndex(commonAtom);
                            int semiAromInfo = charge.isSemiAromaticRing(ringIdx);
                            if (semiAromInfo == 100 || semiAromInfo == 200) {
                                pkaBasicType[commonAtom][4] = ringIdx;
                            }
                        }
                    }
                }
            }
            // Entered only when aat is 4 and baseType is negative or exactly 2. Every other
            // non-negative base type skips this block.
            if (aat == 4 & !(baseType >= 0 && baseType != 2)) {
                if (baseType == 2) {
                    // An amide with aat 4 moves to base type 5. For a sulfur amide, column 1
                    // becomes 11.
                    baseType = 5;
                    pkaBasicType[atom][0] = baseType;
                    if (sAmide) {
                        pkaBasicType[atom][1] = 11;
                    }
                } else if (baseType < 0) {
                    baseType = 5;
                    pkaBasicType[atom][0] = baseType;
                    
                }
                if (baseType == 5) {
                    if (isInRing[atom]) {
                        pkaBasicType[atom][4] = charge.getRings().getSmallestRingIndex(atom);
                    } else if (commonAtom != -1) {
                        if (isInRing[commonAtom]) {
                            int ringIdx = charge.getRings().getSmallestRingIndex(commonAtom);
                            int semiAromInfo = charge.isSemiAromaticRing(ringIdx);
                            if (semiAromInfo == 100 || semiAromInfo == 200) {
                                pkaBasicType[atom][4] = ringIdx;
                            }
                        }
                    }
                }



                // The calcVinilPath call sets maxDelocLength and vinilPathBreaked. Paths are
                // stored, and the subtype replaced, only when longer than 2.
                calcVinilPath(atom, 12);
                if (maxDelocLength > 2) {
                    storeVinilPath(atom);
                    if (amide & guanidine) {
                        subBaseType = 60;
                    } else if (amide) {
                        subBaseType = 50;
                        if (sAmide) {
                            subBaseType = 51;
                        }
                    } else if (!vinilPathBreaked) {
                        subBaseType = 40;
                    } else if (hX) {
                        subBaseType = 40;
                    } else {
                        subBaseType = 402;
                    }
                    pkaBasicType[atom][1] = subBaseType;
                }
            }
            // This tests the local baseType, which the block above may have changed to 5.
            // Still-unclassified amines get 1000 and phosphines get 2000.
            if (baseType < 0 & aat > 0) {
                pkaBasicType[atom][0] = 1000;
                if (getAza(atom) != -1 && isAraNBexist(getAza(atom)) && !isPhosphine) {
                    subBaseType = 44;
                    if (pg.getCarboxy()[getAza(atom)] == 200 || pg.getCarboxy()[getAza(atom)] == 500) {
                        subBaseType = 444;
                    };
                    pkaBasicType[atom][1] = subBaseType;
                    pkaBasicType[atom][2] = getAza(atom);
                }
                if (isPhosphine) {
                    pkaBasicType[atom][0] = 2000;
                }
                // Phosphines skip the semi-aromatic ring test.
                int semiAType = isPhosphine?    
                    0:isSemiAromaticRingMember(atom);
                if (semiAType != 0) {
                    if (semiAType == 500) {
                        pkaBasicType[atom][7] = 100;
                    } else if (semiAType == -500) {
                        int ri = charge.getRings().getSmallestRingIndex(atom);
                        // Column 7 becomes 300 for a five-membered nonAring ring and 200 for any
                        // other size. In both cases the ring index goes into column 8.
                        if (nonAring[ri].length != 5) {            
                            pkaBasicType[atom][7] = 200;
                            pkaBasicType[atom][8] = ri;                    
                        } else if (nonAring[ri].length == 5) {
                            pkaBasicType[atom][7] = 300;
                            pkaBasicType[atom][8] = ri;
                        }

                    }
                } else if (aat == 3 && isInCondensedRing(atom)) {
                    pkaBasicType[atom][9] = 100;
                }
            }
            // This runs after every other classification and can replace column 1 with 16 or 17
            // for aat 2 or 3. It uses the largest ring, not the smallest. The call also updates
            // actAraNb.
            if (isAraNBexist(atom) && !isPhosphine & isInRing[atom]) {
                int info = charge.isSemiAromaticRing(charge.getLargestRingIndex(atom));
                if (info == 200) {
                    if (aat == 3 || aat == 2) {
                        subBaseType = 17;
                        pkaBasicType[atom][1] = subBaseType;
                    }
                } else if (info == 100) {
                    if (aat == 3 || aat == 2) {
                        subBaseType = 16;
                        pkaBasicType[atom][1] = subBaseType;
                    }
                }
            }
            // Only a value of 2 for aat combined with exactly two carboxy-flagged carbons gets
            // 1002 here. A single one leaves the subtype at -1.
            if (aat == 2 && subBaseType == -1 && cooh == 2) {
                subBaseType = 1002;
                pkaBasicType[atom][1] = subBaseType;
            }
        }
    }
    
    /**
     * Returns false for aromatic atoms. Otherwise it returns true at the first aromatic neighbour
     * and records it in actAraNb. actAraNb is left unchanged when the result is false.
     */
    boolean isAraNBexist(int ai) {
        if (isArA(ai) == true) {
            return false;
        }

        for (int i = 0; i < cHtab[ai].length; i++) {

            int nb = cHtab[ai][i];
            if (nb < mol.getAtomCount()) {
                if (isArA(nb)) {
                    actAraNb = nb;
                    return true;
                }
            }

        }
        return false;
    }
}
