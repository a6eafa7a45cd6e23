/*
 * Builds one reaction component as a standalone molecule and, on construct, adds it to the
 * reaction in the slot for its component type. All atom, bond and s-group building comes from the
 * inherited molecule builder.
 */
package beldetia.struc.builders;

import beldetia.core.builders.ReactionBuilder;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

public class DefaultReactionComponentBuilder extends DefaultMoleculeBuilder {

    protected transient ReactionBuilder.ComponentType componentType = ReactionBuilder.ComponentType.REACTANT;
    protected transient RxnMolecule reaction;

    public DefaultReactionComponentBuilder(RxnMolecule rxnMol, ReactionBuilder.ComponentType componentType) {
        molecule = new Molecule();
        molecule.setDim(0);
        this.reaction = rxnMol;
        // Taking the reaction's document makes the inherited factory methods choose plain or
        // graphical builders just as they would for the reaction itself.
        this.document = rxnMol.getDocument();
        this.componentType = componentType;
    }

    public Molecule construct() {
        super.construct();
        // The molecule is added only after super.construct has checked and frozen it; the slots
        // are 0 for reactants, 1 for products and 2 for agents.
        switch (componentType) {
            case REACTANT:
                reaction.addComponent(molecule, 0);
                break;
            case AGENT:
                reaction.addComponent(molecule, 2);
                break;
            case PRODUCT:
                reaction.addComponent(molecule, 1);
                break;
            default:
                throw new IllegalArgumentException("Unknown component type.");
        }
        return molecule;
    }
}
