package beldetia.calculations.cip.recognizer;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoDescriptor;
import beldetia.struc.util.moleculeutil.TopologyUtil;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;

/**
 * Turns candidate atoms into tetrahedral CIP descriptors; it has no state, so one instance can be
 * reused.
 */
class TetrahedralStereoDetection {

    /**
     * Collects Tetrahedral Stereodescriptors from the given candidate atom bitset, and deletes the corresponding
     * ones from activeAtoms bitset. New descriptors are added to foundDescriptors collection.
     *
     * @param activeAtoms activeAtom bitset to work on
     * @param activeAtomsWithTetrahedralStereoSet candidate atoms for tetrahedral stereo
     * @param molecule the molecule
     * @param foundDescriptors current descriptors
     */
    public void calculateTetrahedralDescriptors(final BitSet activeAtoms, final BitSet activeAtomsWithTetrahedralStereoSet, final MoleculeGraph molecule, final Collection<CIPStereoDescriptorIface> foundDescriptors) {
        final int[][] ctab = molecule.getCtab();

        // collect tetrahedral only
        for (int i = activeAtomsWithTetrahedralStereoSet.nextSetBit(0); i >= 0; i = activeAtomsWithTetrahedralStereoSet.nextSetBit(i + 1)) {
            // Candidates failing the check stay set in activeAtoms, so other detectors still see
            // them.
            if (isTHStereo(i, molecule)) {

                // With a null collection the method only clears qualifying atoms from activeAtoms
                // and builds no descriptors.
                if (null != foundDescriptors) {
                    // Stays -1 when no neighbour is a plain hydrogen; only the first hydrogen in
                    // ctab order is kept.
                    int explH = -1;
                    for (final int nbr : ctab[i]) {
                        if (molecule.getAtom(nbr).isPlainHydrogen()) {
                            explH = nbr;
                            break;
                        }
                    }
                    // The neighbour row is copied so later changes to the molecule's ctab do not
                    // alter the stored part.
                    final StereoActivePart stereoActivePart = new StereoActivePart(i, Arrays.copyOf(ctab[i], ctab[i].length));
                    foundDescriptors.add(new TetrahedralStereoDescriptor(getLocalParity(molecule.getLocalParity(i)), stereoActivePart, explH));
                }
                // Cleared whether or not a descriptor was added, so each atom is handled by this
                // detector alone.
                activeAtoms.clear(i); // remove those atoms from all
            }

        }

    }

    /**
     * A neutral nitrogen (atomic number 7, charge 0) gets its result from isRigidN instead of
     * isParityConform.
     */
    static boolean isTHStereo(final int index, final MoleculeGraph m){
        // check tetrahedral
        final MolAtom activeAtom = m.getAtom(index);
        boolean ret = TopologyUtil.isParityConform(activeAtom);
        if(activeAtom.getAtno()==7 && activeAtom.getCharge() == 0)
            ret = TopologyUtil.isRigidN(activeAtom);
        return  ret;
    }

    /**
     * Maps parity 0 to UNKNOWN, 1 to ODD, 2 to EVEN, 3 to WIGGLY; any other value also gives
     * UNKNOWN.
     */
    private CIPValue.TetrahedralStereoValue getLocalParity(final int parityValue) {
        switch (parityValue) {
            case 0:
                return CIPValue.TetrahedralStereoValue.UNKNOWN;
            case 1:
                return TetrahedralStereoValue.ODD;
            case 2:
                return TetrahedralStereoValue.EVEN;
            case 3:
                return TetrahedralStereoValue.WIGGLY;
            default:
                return TetrahedralStereoValue.UNKNOWN;
        }
    }
}
