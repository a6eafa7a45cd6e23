/*
 * Configures the leaving-group atom for one attachment point of a superatom sgroup and writes it
 * into that group on add(). Setters stage the crossing-bond type and an alternative name, and the
 * inherited atom carries the element and location. add() hands these to
 * SuperatomSgroupUtil.setLeavingGroup, copies the staged atom onto the leaving-group atom of the
 * attachment point with the same order, and locks the builder.
 */
package beldetia.struc.builders;

import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

public class DefaultLeavingGroupBuilder extends DefaultAtomicObjectBuilder implements LeavingGroupBuilder{

    private transient int order;
    /**
     * Used unless setCrossingBondType is called.
     */
    private transient BondType crossingBondType = BondType.SINGLE;
    private String alternativeName = "";
    private SuperatomSgroup group;
    
    public DefaultLeavingGroupBuilder(MoleculeGraph molecule, SuperatomSgroup group, int order) {
        this.molecule = molecule;
        this.group = group;
        this.order = order;
        
        // Staging atom created with atomic number 1; its atomic number and location are what add()
        // copies into the group.
        this.atom = new MolAtom(1);
        constructedMessage = "The leaving group was already added to the abbreviation. It is not possible to change it.";
    }

    public void setCrossingBondType(BondType bondType) {
        checkConstructed();
        crossingBondType = bondType;
    }

    public void setAlternativeName(String name) {
        checkConstructed();
        alternativeName = name;
    }

    public void add() {

        if (isConstructed) {
            throw new IllegalStateException("The leaving group was already added to the abbreviation. It is not possible to add it again.");
        }
        
        SuperatomSgroupUtil.setLeavingGroup(group, order, atom.getAtno(), alternativeName, crossingBondType);
        // The attachment point for this order must already exist, as created by
        // DefaultExpandedAbbreviationBuilder.createAttachment.
        LeavingGroupAtom lgrpAtom = group.getAttachmentPoint(order).getLeavingGroupAtom();
        lgrpAtom.set(atom);
        lgrpAtom.setLocation(atom.getLocation());
        isConstructed = true;
        
    }

}
