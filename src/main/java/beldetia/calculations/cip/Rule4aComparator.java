/*
 * Ranks two nodes by their tetrahedral stereo descriptors in a fixed order of tests: having a
 * tetrahedral descriptor beats having none, a known value beats UNKNOWN, and a like value (R or S)
 * beats an unlike one (r or s). Each value comes either from the node's auxiliary descriptor or
 * from a freshly calculated one, depending on whether the two nodes share an atom index or the
 * node is a symmetric ring object. Negative means node1 ranks first.
 */
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

/**
 * Comparator class to check the 4.a rule of the CIP rules, ephasises the concept of pseudo asymmetry
 * together with beldetia specific implementations to make the rule meaningfull in the context of the problem
 */
final class Rule4aComparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    public Rule4aComparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    /**
     * Function compares two atoms by their tetrahedral descriptors in a CIP context
     * @param node1 first node
     * @param node2 second node
     * @return      -1 if the first node has higher priority, 1 if the second node has, 0 if both have the same
     */
    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        try {
            CIPStereoDescriptorIface stereoDesc1 = node1.getDescriptor();
            CIPStereoDescriptorIface stereoDesc2 = node2.getDescriptor();

            // Reached when either side lacks a tetrahedral descriptor; only a null against
            // tetrahedral pairing decides, so tetrahedral against a non-null cis/trans descriptor
            // gives 0.
            if (stereoDesc1 == null || stereoDesc1.getType() != CIPType.TETRAHEDRAL
                    || stereoDesc2 == null || stereoDesc2.getType() != CIPType.TETRAHEDRAL) {
                if (stereoDesc1 != null && stereoDesc2 == null && stereoDesc1.getType() == CIPType.TETRAHEDRAL) {
                    return -1;
                } else if (stereoDesc1 == null && stereoDesc2 != null && stereoDesc2.getType() == CIPType.TETRAHEDRAL) {
                    return 1;
                } else {
                    return 0;
                }

            }

            MoleculeGraph molecule = constructor.getMolecule();
            // Both are tetrahedral here; an UNKNOWN value loses to any known one, and two UNKNOWN
            // values tie.
            if (stereoDesc1.getStereoValue() == TetrahedralStereoValue.UNKNOWN || stereoDesc2.getStereoValue() == TetrahedralStereoValue.UNKNOWN) {
                if(stereoDesc1.getStereoValue() != TetrahedralStereoValue.UNKNOWN){
                    return -1;
                }else if(stereoDesc2.getStereoValue() != TetrahedralStereoValue.UNKNOWN){
                    return 1;
                }else{
                    return 0;
                }
            } else {
                TetrahedralStereoIUPACValue value1;
                TetrahedralStereoIUPACValue value2;

                // Same atom index on both sides, or a symmetric ring object, uses the auxiliary
                // value computed with the rules collection; otherwise the descriptor is calculated
                // afresh from the molecule.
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

                // Only the case split decides: R against s gives -1, r against S gives 1, while R
                // against S or r against s falls through to 0.
                if ((value1 == TetrahedralStereoIUPACValue.R || value1 == TetrahedralStereoIUPACValue.S)
                        && (value2 == TetrahedralStereoIUPACValue.r || value2 == TetrahedralStereoIUPACValue.s)) {
                    return -1;
                } else if ((value1 == TetrahedralStereoIUPACValue.r || value1 == TetrahedralStereoIUPACValue.s)
                        && (value2 == TetrahedralStereoIUPACValue.R || value2 == TetrahedralStereoIUPACValue.S)) {
                    return 1;
                }
            }
        } catch (InterruptedException ex) {
            // Comparator.compare cannot declare the checked InterruptedException, so it is
            // rethrown unchecked.
            throw new RuntimeException(ex);
        }

        return 0;
    }
}
