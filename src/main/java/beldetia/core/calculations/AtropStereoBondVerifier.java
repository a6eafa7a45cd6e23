package beldetia.core.calculations;

import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.struc.BondType;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * It verifies the AtropStereo bond whether it is stereo active.
 *
 */
class AtropStereoBondVerifier {
    /**
     * The object of the class represents the result of the verification of a stereo active axial bond.
     */
    private static class AtropStereoBondVerifierResult{
        /** The axial bond is stereo active or not. */
        private boolean isCorrectAtropStereo = true;
        /** The list of the wedge bonds on the axial bond.*/
        private List<MolBond> atropStereoWedgeBonds = new LinkedList<>();

        /**
         * The axial bond is stereo active or not.
         *
         * @return True if the axial bond is stereo active. False otherwise.
         */
        public boolean isCorrectAtropStereo() {
            return isCorrectAtropStereo;
        }

        /**
         * Set that the axial bond is stereo active or not.
         *
         * @param correctAtropStereo True if the axial bond is stereo active. False otherwise.
         */
        public void setCorrectAtropStereo(boolean correctAtropStereo) {
            this.isCorrectAtropStereo = correctAtropStereo;
        }

        /**
         * The list of the wedge bonds on the axial bond.
         *
         * @return List of wedge bonds
         */
        public List<MolBond> getAtropStereoWedgeBonds() {
            return atropStereoWedgeBonds;
        }

        /**
         * Sets the list of the wedge bonds on the axial bond.
         *
         * @param atropStereoWedgeBonds List of wedge bonds.
         */
        public void setAtropStereoWedgeBonds(List<MolBond> atropStereoWedgeBonds) {
            this.atropStereoWedgeBonds = atropStereoWedgeBonds;
        }
    }
    
    /**
     * Collect the incorrect wedged bonds.
     * It calculates the atrop CIP descriptors of the molecule and collects
     * the wedged bonds of the axes whose stereo value is unknown.
     * @param mol the molecule
     * @return list of wedged bonds
     */
    public static List<MolBond> collectIncorrectAtropStereoBonds(MoleculeGraph mol) {
        List<MolBond> incorrectAtropStereoWedgeBonds = new LinkedList<>();
        // An axis is wrong when its descriptor is UNKNOWN; all its wedges are reported.
        List<AtropStereoBondVerifierResult> verifierResult = verifyAtropStereoWedgeBonds(mol);
        for (AtropStereoBondVerifierResult result : verifierResult) {
            if (!result.isCorrectAtropStereo()) {
                incorrectAtropStereoWedgeBonds.addAll(result.getAtropStereoWedgeBonds());
            }
        }
        return incorrectAtropStereoWedgeBonds;
    }

    /**
     * Collect the wedged bonds of all atropisomeric axes.
     * It calculates the atrop CIP descriptors of the molecule and collects
     * the wedged bonds of their stereo active parts.
     * @param mol the molecule
     * @return list of wedged bonds
     */
    public static List<MolBond> collectAtropStereoWedgeBonds(MoleculeGraph mol) {
        List<MolBond> atropStereoWedgeBonds = new LinkedList<>();
        List<AtropStereoBondVerifierResult> verifierResult = verifyAtropStereoWedgeBonds(mol);
        for (AtropStereoBondVerifierResult result : verifierResult) {
            atropStereoWedgeBonds.addAll(result.getAtropStereoWedgeBonds());
        }
        return atropStereoWedgeBonds;
    }


    private static List<AtropStereoBondVerifierResult> verifyAtropStereoWedgeBonds(MoleculeGraph mol) {
        List<AtropStereoBondVerifierResult> result = new LinkedList<>();
        Collection<CIPStereoDescriptorIface> stereos = new HashSet<>();
        EnumSet<CIPStereoDescriptorIface.CIPType> descriptorTypes = EnumSet.of(CIPStereoDescriptorIface.CIPType.ATROP);

        stereos = CIPStereoRecognizer.calculateCIPStereoDescriptors(mol, descriptorTypes);

        if (!stereos.isEmpty()) {
            for (CIPStereoDescriptorIface stereo : stereos) {
                AtropStereoBondVerifierResult verifierResult = new AtropStereoBondVerifierResult();
                // The stereo value is read before the type check, so descriptors of other types
                // still produce a result with an empty wedge list.
                verifierResult.setCorrectAtropStereo(stereo.getStereoValue()
                        != CIPStereoDescriptorIface.CIPValue.AtropStereoValue.UNKNOWN);
                if (CIPStereoDescriptorIface.CIPType.ATROP == stereo.getType()) {
                    List<MolBond> atropStereoWedgeBonds = new LinkedList<>();
                    for (StereoActivePart part : stereo.getStereoActiveParts()) {
                        MolAtom stereoActiveAtom = mol.getAtom(part.getStereoActiveAtom());
                        for (int index : part.getLigands()) {
                            MolBond bond = stereoActiveAtom.getBondTo(mol.getAtom(index));
                            // Only single and aromatic bonds can carry a wedge here; other bond
                            // types are skipped even if flagged.
                            if (bond.getBondType() == BondType.SINGLE || bond.getBondType() == BondType.AROMATIC) {
                                // stereo flag bits: 16 is up, 32 is down
                                if (((bond.getFlags() & 0x30) == 16)
                                        || ((bond.getFlags() & 0x30) == 32)) {
                                    atropStereoWedgeBonds.add(bond);
                                }
                            }
                        }
                    }
                    verifierResult.setAtropStereoWedgeBonds(atropStereoWedgeBonds);
                }
                result.add(verifierResult);
            }
        }
        return result;
    }
}
