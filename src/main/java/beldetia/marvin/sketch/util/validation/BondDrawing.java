/*
 * Two static checks used while sketching: whether a bond may start at a given atom, and whether a
 * molecule's graph union has an aromatic bond.
 */
package beldetia.marvin.sketch.util.validation;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

public class BondDrawing {
    /**
     * An Sgroup atom allows a bond only while its Sgroup still has a free attachment atom.
     */
    public static boolean isAllowedFrom(MolAtom atom) {
        if(atom instanceof SgroupAtom) {
            return (((SgroupAtom)atom).getSgroup().getFreeAttachAtoms().length != 0);
        }else if(atom.getAtno() == 138) {
            // no bond may be drawn from this special atom type
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isAromatic(MoleculeGraph m) {
        // Scans the graph union rather than m alone and stops at the first match, so an empty
        // graph yields false.
        MoleculeGraph u = m.getGraphUnion();
        for (int i=0;i<u.getBondCount();i++) {
            // bond type 4: aromatic
            if (u.getBond(i).getType() == 4) {
                return true;
            }
        }
        return false;
    }
}
