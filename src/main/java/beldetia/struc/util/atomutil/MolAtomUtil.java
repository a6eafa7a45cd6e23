package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class MolAtomUtil {

    /**
     * Check leaving group on bond.
     *
     * @param bond A bond which either of the atoms can be a SgroupAtom or an attachment
     * point parent of a SuperAtomSgroup.
     * @return True if leaving group is present on the bond a atom for which an explicit
     * leaving group flag must be set, false otherwise.
     */
     public static boolean hasLeavingGroup(MolBond bond) {

        // Returns false when neither end carries a leaving group.
        boolean hasLG = false;

        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        // A bond with a missing end has no leaving group.
        if((atom1 == null) || (atom2 == null)) {
            return false;
        }

        // When atom1 is a group atom, only that side is checked and atom2 is never looked at.
        if(atom1 instanceof SgroupAtom) {
            hasLG = hasLGOfSgroupAtom((SgroupAtom)atom1, bond);

        } else if(atom2 instanceof SgroupAtom) {
            hasLG = hasLGOfSgroupAtom((SgroupAtom)atom2, bond);

        } else {
            // For plain atoms either end may be the attachment atom of a superatom, so both are
            // tried.
            hasLG = hasLGOfMolAtom(atom1, bond);
            if(!hasLG) {
                hasLG = hasLGOfMolAtom(atom2, bond);
            }
        }

        return hasLG;
    }

    /**
     * Get attachmentpoint of a SgroupAtom and test it for leavinggroup.
     *
     * @param atom SgroupAtom
     * @param bond attachment bond
     */
     private static boolean hasLGOfSgroupAtom(SgroupAtom atom, MolBond bond) {
        // determine real oder of attachmentpoint based on representational attachmentatom
        SuperatomSgroup sg = atom.getSgroup();
        // The attachment point is found through the crossing bond, since a group atom can have
        // several.
        AttachmentPoint ap = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond(sg, bond);

        // A bond that does not cross the group gives null and counts as having no leaving group.
        return (ap != null) ? ap.hasLeavingGroup() : false;
    }


    /**
     * Test attachmentpoint of a normal MolAtom for leavinggroup.
     *
     * @param atom
     * @param bond
     */
     private static boolean hasLGOfMolAtom(MolAtom atom, MolBond bond) {

        boolean hasLG = false;

        Sgroup parent = atom.getAttachParentSgroup();

        // look for parent Sgroup
        if(parent != null && (parent instanceof SuperatomSgroup)) {
            AttachmentPoint ap = SuperatomSgroupUtil.getAttachmentPointOfCrossingBond((SuperatomSgroup)parent, bond);
            if(ap != null) {
                hasLG = ap.hasLeavingGroup();
            }
        }
        return hasLG;
    }

     /**
      * Checks only explicit (flags) wigglybonds
      */
     public static boolean hasAtomWigglyBond(MolAtom atom) {
         for(int i = 0; i < atom.getBondCount(); i++) {
             MolBond b = atom.getBond(i);
             MolAtom a1 = b.getAtom1();
             // Only bonds that start at this atom count, so a wavy bond is reported once, at its
             // first atom.
             if(a1 == atom) {
                 // wavy stereo flag bits
                 if((b.getFlags() & 0x30) == 0x30) {
                     return true;
                 }
             }
         }
         return false;
     }

}
