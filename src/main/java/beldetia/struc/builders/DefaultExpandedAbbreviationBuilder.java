/*
 * Gathers existing molecule atoms into a new superatom sgroup, records its attachment points and
 * adds the group to the molecule in one step. addAtom, createAttachment, createAttachedDataBuilder
 * and setLabel may be called in any order before add(). add() embeds the group and reparents atoms
 * whose attach parent is an ancestor of it. It then derives attachment points from crossing bonds,
 * generates brackets when none exist, registers the sgroup and locks the builder.
 */
package beldetia.struc.builders;

import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class DefaultExpandedAbbreviationBuilder implements ExpandedAbbreviationBuilder<Integer, Integer> {

    private final transient Molecule molecule;
    protected transient boolean added = false;
    /**
     * Set when any added atom already had an attach parent; only then does add() run
     * calculateAttachParents.
     */
    private transient boolean hasDifferentAttachParents = false;   
    /**
     * Protected and non-final so a subclass can replace it with a specialised sgroup in its
     * constructor.
     */
    protected transient SuperatomSgroup superatomSgroup;
    
    public DefaultExpandedAbbreviationBuilder(Molecule molecule) {
        this.molecule = molecule;
        this.superatomSgroup = new SuperatomSgroup(molecule);
    }
    
    public Integer addAtom(final Integer atomIndex) {
        if (added) {
            throw new IllegalStateException("The abbreviation was added to the molecule "
                                            + "already. It is not possible to change it.");
        }
        MolAtom atom = molecule.getAtom(atomIndex); 
        // Read before superatomSgroup.add and written back after it, so the atom keeps the attach
        // parent it had on entry.
        Sgroup attachParent = atom.getAttachParentSgroup();
        
        superatomSgroup.add(atom);
        if (attachParent != null) {
            atom.setAttachParentSgroup(attachParent);
            hasDifferentAttachParents = true;
        }
        
        // Returns the atom's position inside the sgroup, not its index in the molecule.
        return superatomSgroup.indexOf(atom);
    }

    public void add() {
        if (added) {
            throw new IllegalStateException("The abbreviation was added to the molecule "
                                            + "already. It is not possible to add it again.");
        }
        // An empty group is refused before any embedding happens.
        if (superatomSgroup.getAtomCount() == 0) {
            throw new IllegalStateException("The abbreviation contains no atoms.");
        }
        
        //building the temp atoms
        SgroupEmbedder.embedGroup(molecule, superatomSgroup);
        
        // this sets the correct attachParent. attachParent can be superAtom, or any other Sgroup which is a child of superAtom.
        if (hasDifferentAttachParents) {
            calculateAttachParents();
        }
        
        // set attachment points according to crossing bonds
        superatomSgroup.calculateAttachmentPoints();
        
        // if no brackets was defined, position brackets automatically
        if (superatomSgroup.getBracketCount() == 0) {
            SgroupBracketGenerator.generateBracketCoords(superatomSgroup, 1);
        }
        
        // add the sgroup to the molecule
        molecule.addSgroup(superatomSgroup, false);
        
        added = true;
    }
    
    private void calculateAttachParents() {
        MolAtom[] atomArray = superatomSgroup.getAtomArray();
        for (MolAtom atom : atomArray) {
            Sgroup attachParent = atom.getAttachParentSgroup();
            
            // Atoms whose parent is this group, or a group nested below it, keep that parent; only
            // parents this group descends from are replaced. For example, an atom under an outer
            // sgroup P, with the new group inside P, is moved to the new group.
            if (attachParent != superatomSgroup && superatomSgroup.isDescendantOf(attachParent)) {
                atom.setAttachParentSgroup(superatomSgroup);
            }
        }
    }

    public DefaultLeavingGroupBuilder createAttachment(
            final Integer atom,
            final int order) {
        
        if (added) {
            throw new IllegalStateException("The abbreviation was added to the molecule "
                                            + "already. It is not possible to change it.");
        }
        // The attachment point is created with null as its third argument; the returned
        // leaving-group builder later finds it again through the same order.
        AttachmentPoint attachmentPoint = new AttachmentPoint(superatomSgroup.getAtom(atom), order, null);
        SuperatomSgroupUtil.addAttachmentPoint(superatomSgroup, attachmentPoint);
        return new DefaultLeavingGroupBuilder(molecule, superatomSgroup, order);
    }

    public DefaultAttachedDataBuilder createAttachedDataBuilder() {
        
        if (added) {
            throw new IllegalStateException("The sgroup was added to the molecule " +
                                            "already. It is not possible to change it.");
        }
        
        return new DefaultAttachedDataBuilder(molecule, superatomSgroup);
    }

    public void setLabel(String label) {
        
        if (added) {
            throw new IllegalStateException("The sgroup was added to the molecule " +
                                            "already. It is not possible to change it.");
        }
        // The one label becomes the subscript and both the left and right names of the super atom.
        superatomSgroup.setSubscript(label);
        superatomSgroup.getSuperAtom().setLeftName(label);
        superatomSgroup.getSuperAtom().setRightName(label);
    }    
}
