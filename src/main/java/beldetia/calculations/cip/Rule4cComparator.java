/*
 * Orders two CIP digraph nodes by the tetrahedral part of rule 4(c). A node whose tetrahedral
 * value resolves to R or S sorts before one resolving to r or s, and r sorts before s. A node with
 * a tetrahedral descriptor sorts before a node with no descriptor. Each value comes either from
 * the node's auxiliary descriptor or from a fresh calculation on the molecule held by the
 * DigraphConstructor, which is fixed at construction along with the rules collection.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.r;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.s;

final class Rule4cComparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    /**
     * Supplies the molecule for calculated descriptors and is passed to both getAuxTH and
     * calculateTHDescriptor.
     */
    private final DigraphConstructor constructor;

    public Rule4cComparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        // The lookups in this block can raise the checked InterruptedException, which is rethrown
        // inside a RuntimeException because compare cannot declare it.
        try {
        /*
        4(c): R or S ranks before r or s, and r ranks before s
        */
            CIPStereoDescriptorIface stereoDesc1 = node1.getDescriptor();
            CIPStereoDescriptorIface stereoDesc2 = node2.getDescriptor();

            if (stereoDesc1 != null && stereoDesc1.getType() == CIPType.TETRAHEDRAL && stereoDesc2 != null && stereoDesc2.getType() == CIPType.TETRAHEDRAL) {
                MoleculeGraph molecule = constructor.getMolecule();
                // An UNKNOWN tetrahedral value on either side makes the pair tie, and then no
                // descriptor is looked up.
                if (stereoDesc1.getStereoValue() == TetrahedralStereoValue.UNKNOWN || stereoDesc2.getStereoValue() == TetrahedralStereoValue.UNKNOWN) {
                    return 0;
                }
                TetrahedralStereoIUPACValue value1;

                // The auxiliary value is used when both nodes have the same atom index or when
                // this node is a symmetric ring object; otherwise the descriptor is calculated and
                // must be a TetrahedralStereoIUPACDescriptor for the cast. The node2 branch
                // repeats the shared-index test, so a shared index sends both nodes to getAuxTH.
                if (node1.getIndex() == node2.getIndex() || node1.isSymmtericRingObject()) {
                    value1 = node1.getAuxTH(rulesCollection, constructor);
                } else {
                    CIPStereoDescriptorIface stereo1 = node1.calculateTHDescriptor(molecule, constructor);
                    value1 = ((TetrahedralStereoIUPACDescriptor) stereo1).getStereoValue();
                }

                TetrahedralStereoIUPACValue value2;
                if (node1.getIndex() == node2.getIndex() || node2.isSymmtericRingObject()) {
                    value2 = node2.getAuxTH(rulesCollection, constructor);
                } else {
                    CIPStereoDescriptorIface stereo2 = node2.calculateTHDescriptor(molecule, constructor);
                    value2 = ((TetrahedralStereoIUPACDescriptor) stereo2).getStereoValue();
                }
                /* 4c*/
                if ((value1 == R || value1 == S) && (value2 == r || value2 == s))
                    return -1;
                else if ((value1 == r || value1 == s) && (value2 == R || value2 == S))
                    return 1;
                else if ((value1 == r && value2 == s))
                    return -1;
                else if ((value1 == s && value2 == r))
                    return 1;
                else
                    return 0;
            } else if (stereoDesc1 != null && stereoDesc2 == null && stereoDesc1.getType() == CIPType.TETRAHEDRAL)
                return -1;
            else if (stereoDesc1 == null && stereoDesc2 != null && stereoDesc2.getType() == CIPType.TETRAHEDRAL)
                return 1;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return 0;
    }
}
