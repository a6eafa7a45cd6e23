package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.MoleculeGraph;

import java.util.Comparator;

/**
 * Comparator class to check the 3. rule of the CIP rules, ephasises the concept of pseudo asymmetry
 * together with beldetia specific implementations to make the rule meaningfull in the context of the problem
 */
final class Rule3Comparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    private final DigraphConstructor constructor;

    public Rule3Comparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    /**
     * Function compares two atoms by their cis/trans descriptors in a CIP rule context
     * @param node1 first node
     * @param node2 second node
     * @return      -1 if the first node has higher priority, 1 if the second node has higher priority, 0 if both have the same priority
     */
    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        CIPStereoDescriptorIface stereoDesc1 = node1.getDescriptor();
        CIPStereoDescriptorIface stereoDesc2 = node2.getDescriptor();

        // Only two cis/trans descriptors can be compared; any other pair is a tie.
        if (stereoDesc1 == null || stereoDesc1.getType() != CIPType.CISTRANS
                || stereoDesc2 == null || stereoDesc2.getType() != CIPType.CISTRANS) {
            return 0;
        }

        MoleculeGraph molecule = constructor.getMolecule();

        CisTransStereoIUPACValue value1;
        CisTransStereoIUPACValue value2;

        // The same atom or two symmetric ring objects use the auxiliary descriptor; otherwise the
        // descriptor is computed in the current digraph context.
        if (node1.getIndex() == node2.getIndex() || node1.isSymmtericRingObject() && node2.isSymmtericRingObject()) {
            value1 = node1.getAuxCT(rulesCollection);
            value2 = node2.getAuxCT(rulesCollection);
        } else {
            CIPStereoDescriptorIface stereo1 = node1.calculateCTDescriptor(molecule, constructor);
            CIPStereoDescriptorIface stereo2 = node2.calculateCTDescriptor(molecule, constructor);

            value1 = (CisTransStereoIUPACValue) stereo1.getStereoValue();
            value2 = (CisTransStereoIUPACValue) stereo2.getStereoValue();
        }

        // Z ranks before E; any other combination is a tie.
        if (value1 == CisTransStereoIUPACValue.Z && value2 == CisTransStereoIUPACValue.E) {
            return -1;
        } else if (value1 == CisTransStereoIUPACValue.E && value2 == CisTransStereoIUPACValue.Z) {
            return 1;
        }

        return 0;
    }
}
