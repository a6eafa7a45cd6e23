package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/** 
 * An utility class for bond crossing arrangements.
 */

public class BondCrossingUtil {
    /**
     * Put the inserted bond to the end/beginning of the bond array in the underlying graph.
     * Neighboring bonds just moves to fill the place.
     * The first argument must be a bond in the underlying graph of the second argument.
     * 
     * @param bond  - the bond that needs to be inserted.
     * @param mol  - the molecule containing the bond crossing. 
     * @param front  - the bond needs to be at the end of the graph array.
     *                If false, the bond will come to the beggining of the array. 
     */
    public static void arrangeCrossingBonds(MolBond bond, Molecule mol, boolean front) {
        MoleculeGraph graphUnion = mol.getGraphUnion();
        // Assumes the bond belongs to mol's graph union; the index is used directly into the bond
        // array.
        int index = graphUnion.indexOf(bond);
        MolBond[] edges = mol.getBondArray();
        MolBond tmp = edges[index];
        if (front) {
            // Shifts the later bonds down one place and puts the bond last.
            System.arraycopy(edges,index+1,edges,index,edges.length - index -1);
            edges[edges.length - 1] = tmp;
        } else {
            // Shifts the earlier bonds up one place and puts the bond first.
            System.arraycopy(edges, 0, edges, 1, index);
            edges[0] = tmp;
        }
        // The rearranged array is applied as the molecule's new bond order.
        mol.sortBondsAccordingTo(edges);
    }

    /**
     * Check whether the given bond is a bond crossing bond, meaning that atoms are in different Components.
     * Also atom at one side is a SgroupAtom, or one atom is in a Sgroup others are not then it is also crossing.
     * and both atoms are in different Sgroups
     * @param bond the bond to check
     * @return true, if and only if the bond is crossing bond by the previous definitions
     */
    public static boolean isCrossingBond(MolBond bond) {
        final MolAtom atom1 = bond.getAtom1();
        final MolAtom atom2 = bond.getAtom2();
        // Any bond touching a collapsed superatom counts as crossing.
        if (atom1 instanceof SgroupAtom || atom2 instanceof SgroupAtom) {
            return true;
        }

        // Leaving-group atoms are never crossing, even inside a superatom group.
        if (atom1 instanceof LeavingGroupAtom || atom2 instanceof LeavingGroupAtom) {
            return false;
        }

        Sgroup parent1 = atom1.getAttachParentSgroup();
        Sgroup parent2 = atom2.getAttachParentSgroup();
        // sgroup type 0 denotes a superatom sgroup
        SuperatomSgroup sg1 = parent1 != null && parent1.getType() == 0 ? (SuperatomSgroup)parent1 : null;
        SuperatomSgroup sg2 = parent2 != null && parent2.getType() == 0 ? (SuperatomSgroup)parent2 : null;

        // The bond crosses when exactly one end is in a superatom group, or the ends are in
        // different groups.
        if (sg1 != null && sg2 == null) {
            return true;
        } else if (sg1 == null && sg2 != null) {
            return true;
        } else if (sg1 != null && sg2 != null && !sg1.equals(sg2)) {
            return true;
        }
        return false;
    }
}
