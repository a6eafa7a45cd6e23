/*
 * Classifies every atom of a molecule graph from the types of its bonds and the graph-invariant
 * values of its neighbours. It returns two atom-indexed bit sets: element 0 marks active atoms and
 * element 1 marks tetrahedral candidates. For each atom with two to four bonds, the bond loop
 * fills two four-slot scratch arrays that are reused across atoms, one with every neighbour's
 * invariant and one with single-bond neighbours only, and counts double, single and aromatic
 * bonds. The duplicate-counting helpers then set the marks, and isActiveAtom handles atoms whose
 * four slots are not all different.
 */
package beldetia.calculations.cip.recognizer;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.BitSet;

final class ActiveAtomDetection {
    /**
     * Pre-processing step: determines, from the graph invariants, the atoms
     * whose labels depend on the Cahn-Ingold-Prelog rules and the atoms that
     * may be tetrahedral stereo centers.
     */
    public static BitSet[] getActiveAtoms(MoleculeGraph m, int[] grInvariants) {
        int ac = m.getAtomCount();
        BitSet ringBonds = m.getSSSRBondSet();
        BitSet active = new BitSet(ac);
        BitSet thStereo = new BitSet(ac);
        // Grinv values of stereo atom ligands
        int[] ligandctinvs = new int[4];
        // Holds the invariants of all neighbours in bond order. Only the slots from degree upward
        // are reset per atom, because the loop overwrites every lower slot before the atom is
        // tested.
        int[] ligandthinvsTH = new int[4];

        for (int i = 0; i < ac; i++) {
            MolAtom a = m.getAtom(i);
            int degree = a.getBondCount();
            // Atoms with fewer than two or more than four bonds get neither mark.
            if (degree < 2 || degree > 4) {
                continue;
            }
            /*
             * Fill empty ligand slots with invalid value
             */
            Arrays.fill(ligandctinvs, -1);
            for (int j = degree; j < 4; j++) {
                ligandthinvsTH[j] = -1;
            }

            boolean nonStereo = false;
            MolBond bond;
            int dac = 0;
            int sac = 0;
            int aac = 0;
            int bondIdx;                // index of bond in m
            BondType bType;
            boolean ringDoubleBond = false;
            for (int j = 0; j < degree; j++) {
                bond = a.getBond(j);
                bType = bond.getBondType();

                if (bType == BondType.DOUBLE) {
                    bondIdx = m.indexOf(bond);
                    if (ringBonds.get(bondIdx) && MolBondUtil.getSmallestRingSizeForBondIndexes(m, bondIdx) < 8) {
                        // double bond in a ring smaller than 8 atoms
                        ringDoubleBond = true;
                    }
                    dac++;
                    ligandthinvsTH[j] = grInvariants[m.indexOf(bond.getOtherAtom(a))];
                } else if (bType == BondType.SINGLE) {
                    // Only single-bond neighbours fill ligandctinvs, packed from slot 0. Slots at
                    // or above sac hold the -1 filler.
                    ligandctinvs[sac++] = grInvariants[m.indexOf(bond.getOtherAtom(a))];
                    ligandthinvsTH[j] = grInvariants[m.indexOf(bond.getOtherAtom(a))];
                } else if (bType == BondType.AROMATIC) {
                    ligandthinvsTH[j] = grInvariants[m.indexOf(bond.getOtherAtom(a))];
                    aac++;
                } else {
                    // A bond type other than single, double or aromatic gives the atom neither
                    // mark.
                    nonStereo = true;
                    break;
                }
            }
            if (nonStereo) {
                continue;
            }
            // An atom with aromatic bonds and no double bond gets neither mark.
            if (dac == 0 && aac > 0) {
                continue;
            }
            // The -1 filler counts as a value, so a degree-2 atom, with two -1 slots, never passes
            // this test. A degree-3 atom passes when its three neighbour invariants differ from
            // each other and from -1.
            if (fourGrinvDiff(ligandthinvsTH)) {
                // An aromatic bond keeps the atom out of thStereo but not out of active.
                if (aac == 0) {
                    thStereo.set(i);
                }

                // four different neighbour values: active if it has at most
                // one double bond and no double bond in a small ring
                if (dac < 2 && !ringDoubleBond) {
                    active.set(i);
                }


            } else if (isActiveAtom(ligandctinvs, dac, sac, ringDoubleBond)) {
                active.set(i);
            }
        } // for atoms
        return new BitSet[]{active, thStereo};
    }

    /**
     * Runs only when the four-distinct test failed. With no double bond it needs three or four
     * single bonds with at most one repeated pair among the four slots. With one double bond
     * outside a small ring it needs one single-bond neighbour not equal to -1, two differing
     * single-bond neighbours, or three with at most one repeated pair. Two or more double bonds
     * give false.
     */
    private static boolean isActiveAtom(int[] ligandctinvs, int dac, int sac, boolean stereobondInRing) {
        if (dac == 0) { // no double bond
            // With three single bonds the fourth slot holds -1, and threeDifferent counts it as a
            // value. So 5, 5, 7, -1 has one equal pair and returns true, while 5, 5, 5, -1 has
            // three pairs and returns false.
            if (sac == 3 && (ligandctinvs[0] != -1 && ligandctinvs[1] != -1 && ligandctinvs[2] != -1)) {
                if (threeDifferent(ligandctinvs)) {
                    return true;
                }
            } else if (sac == 4) {
                if (threeDifferent(ligandctinvs)) {
                    return true;
                }
            }
        } else if (dac == 1 && !stereobondInRing) { // one double bond
            if (sac == 1 && (ligandctinvs[0] != -1)) {
                return true;
            } else if (sac == 2) {
                if (ligandctinvs[0] != ligandctinvs[1]) {
                    return true;
                }
            } else if (sac == 3 && (ligandctinvs[0] != -1 && ligandctinvs[1] != -1 && ligandctinvs[2] != -1)) {

                if (threeDifferent(ligandctinvs)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean fourGrinvDiff(int[] g) {
        return differentGrinv(g, false);
    }

    static boolean threeDifferent(int[] g) {
        return differentGrinv(g, true);
    }

    /**
     * Checks every index pair i < j for equal values. Without three, the first equal pair returns
     * false, so true means all values differ. With three, n starts at 1 and rises per equal pair,
     * so a second pair returns false and exactly one pair is tolerated. For example, 2, 2, 4, 2
     * fails at pair (0,3) after pair (0,1).
     */
    static boolean differentGrinv(int[] g, boolean three) {
        int l = g.length;
        int n = 1;
        for (int i = 0; i < l; i++) {
            int v = g[i];
            for (int j = i + 1; j < l; j++) {
                if (v == g[j]) {
                    if (three) {
                        n++;
                        if (n > 2) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
