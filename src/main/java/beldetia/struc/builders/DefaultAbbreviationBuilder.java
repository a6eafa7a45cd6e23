/*
 * Builds an abbreviation by first assembling atoms in the molecule inherited from
 * DefaultMoleculeBuilder and then moving them into a superatom sgroup. setLabel and
 * createAttachment work on the group until construct() runs build() once and locks the builder.
 * Each attachment registers an attachment point on a builder atom and returns a leaving group
 * builder bound to the same order. build() moves every atom and root sgroup into the group and
 * gives the super atom a molecule carrying the building molecule's dimension.
 */
package beldetia.struc.builders;

import beldetia.core.builders.AbbreviationBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class DefaultAbbreviationBuilder extends DefaultMoleculeBuilder implements AbbreviationBuilder<Integer, Integer> {

    /** We'll construct a core group, i.e. a superatom. */
    protected transient SuperatomSgroup group;

    /**
     * Set to true if the abbreviation was constructed.
     */
    protected transient boolean isConstructed = false;

    public DefaultAbbreviationBuilder() {
        super();
        group = new SuperatomSgroup(null, false);
    }
    
    public DefaultAbbreviationBuilder(MDocument document) {
        this();
        this.document = document;
    }
    
    @Override
    public void setLabel(String label) {
        if (isConstructed) {
            throw new IllegalStateException("Abbreviation is constructed, it can not be modified.");
        }
        group.setSubscript(label);
    }

    @Override
    public DefaultLeavingGroupBuilder createAttachment(Integer atom) {
        // With no order given, the group's first unused attachment point order is used, so
        // repeated calls get distinct orders.
        return createAttachment(atom, SuperatomSgroupUtil.getFirstUnusedAttachmentPointOrder(group));
    }

    @Override
    public DefaultLeavingGroupBuilder createAttachment(Integer atom, int order) {
        if (isConstructed) {
            throw new IllegalStateException("Abbreviation is constructed, it can not be modified.");
        }
        // The atom index refers to the builder's own molecule, the one build() later moves into
        // the group.
        AttachmentPoint attachmentPoint = new AttachmentPoint(molecule.getAtom(atom), order, null);
        SuperatomSgroupUtil.addAttachmentPoint(group, attachmentPoint);
        return new DefaultLeavingGroupBuilder(molecule, group, order);
    }

    @Override
    public SuperatomSgroup construct() {
        if (isConstructed) {
            throw new IllegalStateException("The abbreviation was constructed already." +
                    " It is not possible to construct it again.");
        }
        build();
        // The flag is set after build() returns, so a failed build does not lock the builder.
        isConstructed = true;
        return group;
    }

    protected void build() {
        fixRgroupAttachments();
        //Add atoms to the child abbreviation.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            Sgroup attachParent = atom.getAttachParentSgroup();
            group.add(atom);
            // Restore the attach parent relation which is lost when adding to a group
            if (attachParent != null) {
                atom.setAttachParentSgroup(attachParent);
            }
        }
        // Only root sgroups are reattached; their own children presumably come along under them.
        for (Sgroup child : molecule.getRootSgroups()) {
            group.addChildSgroup(child);
        }
        // The super atom is placed in a new molecule that receives the dimension of the building
        // molecule.
        Molecule groupParent = new Molecule();
        MoleculeUtil.addSgroupAtom(groupParent, group.getSuperAtom(), false);
        groupParent.setDim(molecule.getDim());
    }
}
