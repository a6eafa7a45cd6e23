package beldetia.core.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

/**
 * {@link SgroupDiffer} implementation that differs on basic specific and
 * superatom specific fields.
 * 
 * <p>Expanded state is always inspected, other fields - inherited from
 * {@link BasicSgroupDiffer} - can be ignored.
 */
public class SuperatomSgroupDiffer extends BasicSgroupDiffer {
    
    /**
     * All flags start false, so a new instance compares every superatom attribute.
     */
    private boolean ignoreAttachAtoms = false;
    private boolean ignoreAttachAtomIndices = false;
    private boolean ignoreLeavingGroups = false;
    private boolean ignoreCrossingBondIndices = false;

    /**
     * Compares superatom expansion state
     * 
     * @param sgroup1
     * @param sgroup2
     * @return difference message, or null if there is no difference
     */
    protected String compareExpansionState(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        if (sgroup1.isExpanded() != sgroup2.isExpanded()) {
            return DifferUtils.getAttributeDifferenceString("superatom S-group expansion state", 
                    sgroup1.isExpanded(), sgroup2.isExpanded());
        }
        return null;
    }
    
    /**
     * Compares superatom attachment points
     * 
     * @param sgroup1
     * @param sgroup2
     * @return difference message, or null if there is no difference
     */
    protected String compareAttachAtoms(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        // Attachment points are matched by list position. For example, orders [1, 2] against [2,
        // 1] report a difference at index 0 even though the sets are equal.
        List<AttachmentPoint> ap1 = sgroup1.getAttachmentPoints();            
        List<AttachmentPoint> ap2 = sgroup2.getAttachmentPoints();            

        // The counts are checked first so that ap2.get(i) cannot go past the end of the list.
        if (ap1.size() != ap2.size()) {
            return DifferUtils.getAttributeDifferenceString(
                    "attachment point count", ap1.size(), ap2.size());
        }
        
        for (int i=0; i<ap1.size(); i++) {
            AttachmentPoint ap = ap1.get(i);
            AttachmentPoint otherAp = ap2.get(i);
            
            if (ap.getOrder() != otherAp.getOrder()) {
            	return DifferUtils.getAttributeDifferenceString("attachment point order at index " + i,
                        ap.getOrder(), otherAp.getOrder());
            }
            
            if (!ignoreAttachAtomIndices) {
	            // Compares each atom's position within its own S-group instead of the atom
	            // objects, because the two S-groups belong to different molecules.
	            if (sgroup1.indexOf(ap.getAtom()) != sgroup2.indexOf(otherAp.getAtom())) {
	                return DifferUtils.getAttributeDifferenceString("attachment atom at index "+i, 
	                        sgroup1.indexOf(ap.getAtom()), sgroup2.indexOf(otherAp.getAtom()));
	            }
            }
            
            // Crossing bonds are checked for each attachment point in turn. With ignoreAttachAtoms
            // set, this check never runs, whatever this flag says.
            if (!ignoreCrossingBondIndices) {
                String result = compareCrossingBonds(sgroup1, sgroup2, ap, otherAp);
                if (result != null) {
                    return result;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Compares leaving group attributes (atomic number, alternative name and crossing bond type)
     * of superatom S-group attachment points
     * 
     * @param sgroup1 left hand side comparison object
     * @param sgroup2 right hand side comparison object
     * @return difference message, or null if there is no difference
     */
    protected String compareLeavingGroup(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {
        String result = null;
        
        List<AttachmentPoint> ap1 = sgroup1.getAttachmentPoints();
        List<AttachmentPoint> ap2 = sgroup2.getAttachmentPoints();   
        
        // Counted again because this method also runs when ignoreAttachAtoms skips
        // compareAttachAtoms.
        if (ap1.size() != ap2.size()) {
            return DifferUtils.getAttributeDifferenceString(
                    "attachment point count", ap1.size(), ap2.size());
        }
        
        for (int i=0; i<ap1.size(); i++) {
            AttachmentPoint ap = ap1.get(i);
            AttachmentPoint otherAp = ap2.get(i);
            
            // True only when exactly one of the two points has a leaving group. When neither has
            // one, nothing more is compared for that point.
            if (ap.hasLeavingGroup() ^ otherAp.hasLeavingGroup()) {
                result = DifferUtils.getAttributeDifferenceString(
                        "leaving group atom on attachment order " + ap.getOrder(), ap, otherAp);
                // Stops at the first difference, so only one message is returned even when several
                // points differ.
                break;
            } else if (ap.hasLeavingGroup() && otherAp.hasLeavingGroup()) {
                // The message is given the attachment points themselves, not the two atomic
                // numbers.
                if (ap.getLeavingGroupAtom().getAtno() != otherAp.getLeavingGroupAtom().getAtno()) {
                    result = DifferUtils.getAttributeDifferenceString(
                            "atomic number of the leaving group atom on attachment order " 
                                    + ap.getOrder(), ap, otherAp);
                    break;
                }
                // True when only one side has an alternative name. The equals check below runs
                // only when both names are present.
                if (ap.getLeavingGroupAlternativeName() == null ^ otherAp.getLeavingGroupAlternativeName() == null) {
                    result = DifferUtils.getAttributeDifferenceString("alternative name of the leaving group atom on attachment order " 
                            + ap.getOrder(), ap, otherAp);
                    break;
                }
                if (ap.getLeavingGroupAlternativeName() != null) {
                    if (!ap.getLeavingGroupAlternativeName().equals(
                    		otherAp.getLeavingGroupAlternativeName())) {
                        result = DifferUtils.getAttributeDifferenceString(
                                "alternative name of the leaving group atom on attachment order " 
                                        + ap.getOrder(), ap, otherAp);
                        break;
                    }
                }
                if (ap.getCrossingBondType() != otherAp.getCrossingBondType()) {
                    result = DifferUtils.getAttributeDifferenceString(
                            "crossing bond type of the leaving group atom on attachment order " 
                                    + ap.getOrder(), ap, otherAp);
                    break;
                }
            }
        }
        return result;
    }
    
    private String compareCrossingBonds(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2,
            AttachmentPoint ap, AttachmentPoint otherAp) {
        // Both parent molecules are fetched, but they are used only when both attachment points
        // have a crossing bond.
        Molecule mol1 = sgroup1.getParentMolecule();
        Molecule mol2 = sgroup2.getParentMolecule();
        
        String result = null;
        // True when only one of the two points has a crossing bond. When neither has one, the
        // result stays null.
        if ((ap.getBond() == null) ^ (otherAp.getBond() == null)) {
            result = DifferUtils.getAttributeDifferenceString(
                    "crossing bond on attachment order "+ap.getOrder(), ap, otherAp);
        } else if (ap.getBond() != null && otherAp.getBond() != null) {
            // Bonds are matched by their index in their own parent molecule, not by object
            // identity.
            if (mol1.indexOf(ap.getBond()) != mol2.indexOf(otherAp.getBond())) {
                result = DifferUtils.getAttributeDifferenceString(
                        "crossing bond index on attachment order "+ap.getOrder(), 
                        mol1.indexOf(ap.getBond()), 
                        mol2.indexOf(otherAp.getBond()));
            }
        }
        return result;
    }

    /**
     * Ignore attachment atoms.
     * 
     * @param ignoreState States whether to ignore attachment points
     */
    public void ignoreAttachAtoms(boolean ignoreState) {
        // Setting this also skips the attachment atom index and crossing bond checks, since both
        // run inside compareAttachAtoms. Leaving groups are still compared.
        this.ignoreAttachAtoms = ignoreState;
    }
    
    /**
     * Ignore attachment atom indices.
     * 
     * @param ignoreState States whether to ignore attachment atom indices.
     */
    public void ignoreAttachAtomIndices(boolean ignoreState) {
        this.ignoreAttachAtomIndices = ignoreState;
    }
    
    /**
     * Ignore crossing bond indices.
     * 
     * @param ignoreState States whether to ignore crossing bond indices.
     */
    public void ignoreCrossingBondIndices(boolean ignoreState) {
        // Takes effect only while attachment atoms are not ignored.
        this.ignoreCrossingBondIndices = ignoreState;
    }
    
    /**
     * Ignore leaving groups.
     * 
     * @param ignoreState States whether to ignore leaving groups.
     */
    public void ignoreLeavingGroups(boolean ignoreState) {
        this.ignoreLeavingGroups = ignoreState;
    }

    /**
     * Compares the attributes of two superatom S-group instances.
     * First it compares the expansion state, then it calls the superclass implementation.
     * It continues with comparing attachment points and their index, ending with comparing
     * leaving groups. 
     * 
     * @param sgroup1 first superatom S-group instance
     * @param sgroup2 second superatom S-group instance
     * @return difference message, or null if there is no difference
     */
    String compareAttributes(SuperatomSgroup sgroup1, SuperatomSgroup sgroup2) {

        // superatom expansion state check
        String difference = compareExpansionState(sgroup1, sgroup2);
        if (difference != null) {
            return difference;
        }

        // super SgroupDiffer comparison
        difference = super.compareAttributes(sgroup1, sgroup2);
        if (difference != null) {
            return difference;
        }

        // The first difference found is returned. Expansion state cannot be ignored and is always
        // checked before the inherited fields. The leaving group check depends only on its own
        // flag.
        if (!ignoreAttachAtoms) {
            difference = compareAttachAtoms(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }
        
        if (!ignoreLeavingGroups) {
            difference = compareLeavingGroup(sgroup1, sgroup2);
            if (difference != null) {
                return difference;
            }
        }      
        return null;
    }
}
