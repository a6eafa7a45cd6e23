package beldetia.enumeration.supergraph;

import beldetia.core.calculations.FindAllRings;
import beldetia.enumeration.AromUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Ring search of Markush structures: a ring counts as aromatic also where its bonds lie in an
 * ambiguous aromatic ring system (see {@link MarkushAromata}), as some of the structures it
 * stands for are aromatic there.
 */
public class SupergraphFindAllRings extends FindAllRings {

    @Override
    protected boolean isAromatic(int[] idxes) {
        MoleculeGraph mol = getGraph();
        for (int i = 0; i < idxes.length; i++) {
            MolAtom a1 = mol.getAtom(idxes[i]);
            MolAtom a2 = mol.getAtom(idxes[(i + 1) % idxes.length]);
            // Consecutive ring atoms are taken to be bonded, so the bond is used without a null
            // check.
            MolBond bond = a1.getBondTo(a2);
            // A non-aromatic bond still counts when both atoms carry the marker of one ambiguous
            // aromatic ring system.
            if (bond.getType() != MolBond.AROMATIC
                    && AromUtil.getCommonAmbigAromRingMarkers(a1, a2).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
