package beldetia.marvin.io.formats.mdl;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

/**
 * This class is used to convert non-ABS stereo to an auxilliary enhanced
 * stereo collection.
 */
public class EnhStereoConverter implements StereoConstants {
    
    /**
     * Converts atoms with unlabeled stereo to enhanced stereo groups,
     * using group type 3 for non-ABS atoms.
     * @param m the molecule to convert
     * @param isAlwaysAbsStereo true if the molecule is always abs stereo
     */
    public static void convert(Molecule m, boolean isAlwaysAbsStereo) {
       convert(m, isAlwaysAbsStereo, 3);
    }
    /**
     * Converts atoms with unlabeled stereo to enhanced stereo groups.
     * @param m the molecule to convert
     * @param isAlwaysAbsStereo true if the molecule is always abs stereo
     * @param newNonABSGroupType the stereo group type of atoms with non-abs stereo
     */
    public static void convert(Molecule m, boolean isAlwaysAbsStereo, 
            int newNonABSGroupType) {
        // For an RgMolecule the root and every R-group member are converted in turn, and each call
        // starts its new group numbers above the highest number returned so far. This keeps the
        // new groups of different parts from sharing a number.
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            int minANDGroup = 0;
            // Math.max keeps the previous value when a part returns -1 because nothing in it was
            // converted.
            minANDGroup = Math.max(minANDGroup, 
                convert(rg.getRoot(), isAlwaysAbsStereo, newNonABSGroupType, 
                minANDGroup));
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    minANDGroup = Math.max(minANDGroup, 
                        convert(rg.getRgroupMember(i, j), isAlwaysAbsStereo, 
                            newNonABSGroupType, minANDGroup));
                }
            }
        } else {
            convert(m, isAlwaysAbsStereo, newNonABSGroupType, 0);
        }
    }
    
    /**
     * Returns the stereo group number assigned to the converted atoms,
     * or -1 if none was assigned.
     */
    private static int convert(Molecule m, boolean isAlwaysAbsStereo,
            int newNonABSGroupType, int minANDGroupNo) {
        
        boolean hasEnhStereo = false;
        boolean hasUnlabeledStereo = false;
        // Any existing group of type 3 with a higher number raises this value, so the new group
        // number is one more than every number already in use.
        int maxANDGroupNumber = Math.max(minANDGroupNo, 0);
        
        int newGroupType = 1;
        int newGroupNumber = -1;
        
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            int enhType = atom.getStereoGroupType();
            int parity = m.getLocalParity(i);
            
            if (enhType != 0) {
                hasEnhStereo = true;
                int stGroupNumber = atom.getStereoGroupNumber();
                // Only group type 3 numbers are counted here; numbers of other group types do not
                // affect the new group number.
                if (enhType == 3 
                        && maxANDGroupNumber < stGroupNumber) {
                    maxANDGroupNumber = stGroupNumber;
                }
                
            } else if (parity == 1 
                || parity == 2) {
                // odd or even parity without a stereo group
                hasUnlabeledStereo = true;                
            }            
        }
        
        // When no atom has odd or even parity without a group, the molecule is left as it is and
        // -1 is returned.
        if (!hasUnlabeledStereo) {
            return -1;   
        } 

        // Has unlabeled stereo: choose the group the atoms are moved to
        
        if (hasEnhStereo || !isAlwaysAbsStereo && !m.isAbsStereo()) {
            newGroupType = newNonABSGroupType;
            newGroupNumber = maxANDGroupNumber +1;
        } else {
            newGroupType = 1;
        }
        
        // All atom with unlabeled parity is to change
        for (int i = 0; i < m.getAtomCount(); i++) {
                
            MolAtom atom = m.getAtom(i);
            int enhType = atom.getStereoGroupType();
            int parity = m.getLocalParity(i);
            
            if (enhType == 0) {
                if ((parity == 1 
                    || parity == 2)) {
        
                        atom.setStereoGroupType(newGroupType);
                        // -1 means type 1 was chosen, so the atom's group number is not set.
                        if (newGroupNumber != -1) {
                            atom.setStereoGroupNumber(newGroupNumber);
                        }
                }
            }         
        }
 
        return newGroupNumber;
    }
    
}
