/*
 * Screens a molecule graph for the structural preconditions of axial or atropisomeric stereo.
 * Axial screening walks chains of consecutive double bonds outward from each atom that has exactly
 * two double bonds. Atropisomeric screening only counts large rings in a ring set supplied by the
 * caller.
 */
package beldetia.calculations.clean;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/** utility class for clean2d heuristics */
public class Clean2DUtil {

    static public boolean canHaveAxialStereo(MoleculeGraph mol) {
        MolAtom[] atoms = mol.getAtomArray();
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i];
            if (a.getBondCount() != 2)
                continue;
            if (a.getBond(0).getType() != MolBond.DOUBLE)
                continue;
            if (a.getBond(1).getType() != MolBond.DOUBLE)
                continue;
            int l = calculateDoubleBondChainLength(a);
            // Example: in an allene C=C=C centred on a, each side gives 1, for a total of 2, so
            // the method returns true. C=C=C=C gives 1 + 2 = 3 and is skipped.
            if (l % 2 == 0)
                return true;
        }
        return false;
    }

    private static int calculateDoubleBondChainLength(MolAtom a) {
        int l = calculateDoubleBondChainLength(a, a.getLigand(0))
            + calculateDoubleBondChainLength(a, a.getLigand(1));
        // A non-positive sum becomes -1, which is odd and so never counts as axial.
        return l > 0 ? l : -1;
    }

    private static int calculateDoubleBondChainLength(MolAtom a, MolAtom la) {
        // The double bond from a to la counts as 1. Each further two-bond atom whose onward bond
        // is double adds one. The walk returns -1 when it comes back to a, that is, when the chain
        // closes a ring.
        int l = 1;
        MolAtom prev = a;
        MolAtom cur = la;
        while (cur.getBondCount() == 2 && getOtherBond(cur, prev).getType() == MolBond.DOUBLE) {
            ++l;
            MolAtom tmp = getOtherLigand(cur, prev);
            prev = cur;
            cur = tmp;
            if (cur == a)
                return -1;
        }
        return l;
    }

    /**
     * Both helpers assume a has exactly two bonds, which the loop condition ensures, and pick the
     * side not leading to l.
     */
    private static MolAtom getOtherLigand(MolAtom a, MolAtom l) {
        return a.getLigand(0) == l ? a.getLigand(1) : a.getLigand(0);
    }

    private static MolBond getOtherBond(MolAtom a, MolAtom l) {
        return a.getLigand(0) == l ? a.getBond(1) : a.getBond(0);
    }

    /**
     * Needs at least two rings of five or more atoms. Aromaticity and adjacency are not checked.
     */
    static public boolean canHaveAtropStereo(int[][] sssr) {
        if (sssr.length >= 2) {
            int numOfPossibleAtropRing = 0;
            for (int i = 0; i < sssr.length; ++i) {
                if (sssr[i].length > 4) {//rings of at least five atoms
                    ++numOfPossibleAtropRing;
                    if (numOfPossibleAtropRing == 2)//possibility of a biaryl bond
                        return true;
                }
            }
        }
        return false;
    }
}
