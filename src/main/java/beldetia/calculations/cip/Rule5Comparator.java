/*
 * Orders two CIP digraph nodes by rule 5, comparing descriptors of the same kind: R before S for
 * tetrahedral centres, seqCis before seqTrans for double bonds, and M before P for axes. compare
 * dispatches on the shared descriptor type to one of three checks. Each check gets both values the
 * same way, from the node's auxiliary descriptor or from a descriptor calculated on the molecule
 * held by the DigraphConstructor. Pairs with missing descriptors, with differing types, or without
 * one of the ordered pairs tie with 0.
 */
package beldetia.calculations.cip;

import beldetia.struc.AxialStereoIUPACDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue;
import beldetia.struc.CisTransStereoIUPACDescriptor;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.TetrahedralStereoIUPACDescriptor;

import java.util.Comparator;

import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.M;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoIUPACValue.P;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqCis;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.seqTrans;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R;
import static beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S;

final class Rule5Comparator implements Comparator<CIPObject> {
    private final CIPRules.CIPRulesCollection rulesCollection;
    /**
     * Provides the molecule for every calculated descriptor and is handed to the calculate methods
     * and to getAuxTH.
     */
    private final DigraphConstructor constructor;

    public Rule5Comparator(CIPRules.CIPRulesCollection rulesCollection, DigraphConstructor constructor) {
        this.rulesCollection = rulesCollection;
        this.constructor = constructor;
    }

    @Override
    public int compare(CIPObject node1, CIPObject node2) {
        // Of the three checks, only checkTetrahedral declares the checked InterruptedException;
        // compare rethrows it wrapped in a RuntimeException because it cannot declare it.
        try {
            CIPStereoDescriptorIface descriptor1 = node1.getDescriptor();
            CIPStereoDescriptorIface descriptor2 = node2.getDescriptor();

            // Rule 5 compares only like descriptors, so a missing descriptor, or TETRAHEDRAL
            // against CISTRANS for example, returns 0 before the switch.
            if (descriptor1 == null || (descriptor2 == null) || descriptor1.getType() != descriptor2.getType())
                return 0;
            switch (descriptor1.getType()) {
                case TETRAHEDRAL:
                    // Unlike Rule4cComparator, which ties when either value is UNKNOWN, this tie
                    // needs both values to be UNKNOWN. With only one UNKNOWN, both values are
                    // still looked up and compared.
                    if (descriptor1.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN && descriptor2.getStereoValue() == CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN)
                        return 0;
                    return checkTetrahedral(node1, node2);
                case CISTRANS:
                    return checkCisTrans(node1, node2);
                case AXIAL:
                    return checkAxial(node1, node2);
                default:
                    return 0;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves each node's cis/trans value and ranks seqCis first. The auxiliary value is taken
     * when both nodes share an atom index or when the node is a symmetric ring object. Otherwise
     * the descriptor is calculated from the molecule and cast, so that calculation must return a
     * CisTransStereoIUPACDescriptor.
     */
    private int checkCisTrans(CIPObject node1, CIPObject node2) {
        CisTransStereoIUPACValue value1;
        CisTransStereoIUPACValue value2;
        MoleculeGraph molecule = constructor.getMolecule();
        if (node1.getIndex() == node2.getIndex() || node1.isSymmtericRingObject()) {
            value1 = node1.getAuxCT(rulesCollection);
        } else {
            CIPStereoDescriptorIface stereo1 = node1.calculateCTDescriptor(molecule, constructor);
            value1 = ((CisTransStereoIUPACDescriptor) stereo1).getStereoValue();
        }
        if (node1.getIndex() == node2.getIndex() || node2.isSymmtericRingObject()) {
            value2 = node2.getAuxCT(rulesCollection);
        } else {
            CIPStereoDescriptorIface stereo2 = node2.calculateCTDescriptor(molecule, constructor);
            value2 = ((CisTransStereoIUPACDescriptor) stereo2).getStereoValue();
        }
		/* 5 seqCis > seqTrans */
        if (value1 == seqTrans && value2 == seqCis)
            return 1;
        else if (value1 == seqCis && value2 == seqTrans)
            return -1;
        else
            return 0;
    }

    /**
     * Uses the same lookup scheme as checkCisTrans, through getAuxTH and calculateTHDescriptor;
     * these lookups may throw InterruptedException, which compare wraps.
     */
    private int checkTetrahedral(CIPObject node1, CIPObject node2) throws InterruptedException {
        TetrahedralStereoIUPACValue value1;
        TetrahedralStereoIUPACValue value2;
        MoleculeGraph molecule = constructor.getMolecule();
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
		/* 5 R > S */
        if (value1 == S && value2 == R)
            return 1;
        else if (value1 == R && value2 == S)
            return -1;
        else
            return 0;
    }

    /**
     * Uses the same lookup scheme for axial descriptors, through getAuxAX and
     * calculateAXDescriptor, with the calculated descriptor cast to AxialStereoIUPACDescriptor.
     */
    private int checkAxial(CIPObject node1, CIPObject node2) {
        AxialStereoIUPACValue value1;
        AxialStereoIUPACValue value2;
        MoleculeGraph molecule = constructor.getMolecule();
        if (node1.getIndex() == node2.getIndex() || node1.isSymmtericRingObject()) {
            value1 = node1.getAuxAX(rulesCollection);
        } else {
            CIPStereoDescriptorIface stereo1 = node1.calculateAXDescriptor(molecule, constructor);
            value1 = ((AxialStereoIUPACDescriptor) stereo1).getStereoValue();
        }
        if (node1.getIndex() == node2.getIndex() || node2.isSymmtericRingObject()) {
            value2 = node2.getAuxAX(rulesCollection);
        } else {
            CIPStereoDescriptorIface stereo2 = node2.calculateAXDescriptor(molecule, constructor);
            value2 = ((AxialStereoIUPACDescriptor) stereo2).getStereoValue();
        }
		/* 5 M > P */
        if (value1 == P && value2 == M)
            return 1;
        else if (value1 == M && value2 == P)
            return -1;
        else
            return 0;
    }
}
