/*
 * Ranks two nodes by comparing their tetrahedral values against a reference pair that the instance
 * records on its first qualifying call. Both nodes must carry tetrahedral descriptors with known
 * values; each value comes from the auxiliary descriptor or a fresh calculation, as in the other
 * stereo rules. The first such call stores both values and atom indexes and returns 0; later calls
 * assign each node to reference side 0 or 1 through its own or its closest ancestor's index, and
 * the node whose value matches its side's reference ranks first. The state lives as long as the
 * instance, so call order affects results.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

/**
 * Comparator class to check the 4.b rule of the CIP rules, ephasises the concept of pseudo asymmetry
 * together with beldetia specific implementations to make the rule meaningfull in the context of the problem
 */
final class Rule4bComparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;
    /**
     * Reference values for sides 0 and 1; a null first entry means no reference has been recorded
     * yet.
     */
    private final CIPStereoDescriptorIface.CIPValue[] descriptorPairs = new CIPStereoDescriptorIface.CIPValue[2];
    /**
     * Atom indexes of the reference pair, read only once descriptorPairs[0] is set.
     */
    private final int[] atomIndexes = new int[2];

    public Rule4bComparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    /**
     * Function compares two atoms by their tetrahedral descriptors relative to the first compared pair in a CIP context
     * @param node1 first node
     * @param node2 second node
     * @return      -1 if the first node has higher priority, 1 if the second node has, 0 if both have the same
     */
    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        try {
            CIPStereoDescriptorIface stereoDesc1 = node1.getDescriptor();
            CIPStereoDescriptorIface stereoDesc2 = node2.getDescriptor();

            if (stereoDesc1 != null && stereoDesc1.getType() == CIPType.TETRAHEDRAL
                    && stereoDesc2 != null && stereoDesc2.getType() == CIPType.TETRAHEDRAL
                    && !(stereoDesc1.getStereoValue() == TetrahedralStereoValue.UNKNOWN || stereoDesc2.getStereoValue() == TetrahedralStereoValue.UNKNOWN)) {

                MoleculeGraph molecule = constructor.getMolecule();
                CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value1;
                CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue value2;

                if (node1.getIndex() == node2.getIndex() || node1.isSymmtericRingObject()) {
                    value1 = node1.getAuxTH(rulesCollection, constructor);
                } else {
                    CIPStereoDescriptorIface stereo1 = node1.calculateTHDescriptor(molecule, constructor);
                    value1 = ((TetrahedralStereoIUPACDescriptor) stereo1).getStereoValue();
                }

                if (node1.getIndex() == node2.getIndex() || node2.isSymmtericRingObject()) {
                    value2 = node2.getAuxTH(rulesCollection, constructor);
                } else {
                    CIPStereoDescriptorIface stereo2 = node2.calculateTHDescriptor(molecule, constructor);
                    value2 = ((TetrahedralStereoIUPACDescriptor) stereo2).getStereoValue();
                }

                // the first compared pair serves as the reference for later comparisons
                if (descriptorPairs[0] == null) {
                    descriptorPairs[0] = value1;
                    descriptorPairs[1] = value2;
                    atomIndexes[0] = node1.getIndex();
                    atomIndexes[1] = node2.getIndex();
                } else {
                    int mainIndex1 = getMainIndex(node1);
                    int mainIndex2 = getMainIndex(node2);

                    // Nodes outside both reference subtrees, or both under the same side, tie.
                    if (mainIndex1 == -1 || mainIndex2 == -1 || (mainIndex1 == mainIndex2)) {
                        return 0;
                    }

                    // With reference (R, S) at atoms 3 and 7, a node under 3 valued R against one
                    // under 7 valued R gives -1; if both or neither match their references, the
                    // result is 0.
                    if (descriptorPairs[mainIndex1] == value1 && descriptorPairs[mainIndex2] != value2) {
                        return -1;
                    }

                    if (!(descriptorPairs[mainIndex1] == value1) && descriptorPairs[mainIndex2] == value2) {
                        return 1;
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Rethrown unchecked because compare cannot declare InterruptedException.
            throw new RuntimeException(ex);
        }

        return 0;
    }

    /**
     * Returns 0 or 1 for the reference atom that is the object itself or its closest ancestor,
     * testing side 0 first at each level, or -1 if none is found.
     */
    private int getMainIndex(CIPObject object) {
        CIPObject parent;
        int mainIndex = -1;

        if (object.getIndex() == this.atomIndexes[0]) {
            mainIndex = 0;
        } else if (object.getIndex() == this.atomIndexes[1]) {
            mainIndex = 1;
        } else {
            for (parent = object.getParent(); parent != null; parent = parent.getParent()) {
                if (parent.getIndex() == this.atomIndexes[0]) {
                    mainIndex = 0;
                    break;
                }

                if (parent.getIndex() == this.atomIndexes[1]) {
                    mainIndex = 1;
                    break;
                }
            }
        }

        return mainIndex;
    }
}
