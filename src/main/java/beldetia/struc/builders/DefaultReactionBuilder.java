/*
 * Builds a reaction molecule. Component builders each fill their own molecule and add it to the
 * shared reaction, setReactionType records an arrow type by its enum name, and construct places
 * the reaction arrow, applies the stored type and runs a valence check. With a document, the
 * reaction is registered at once: as the main graph when that graph is empty, or as an extra
 * chemical-structure object otherwise.
 */
package beldetia.struc.builders;

import beldetia.core.builders.ReactionBuilder;
import beldetia.core.structure.ReactionForBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MChemicalStruct;

public class DefaultReactionBuilder implements ReactionBuilder<Integer, Integer> {

    protected transient RxnMolecule rxnMol;
    protected transient boolean isConstructed = false;
    
    /**
     * While this is null, construct calls setReactionArrow but skips setReactionArrowType.
     */
    private transient String arrowType = null;

    public DefaultReactionBuilder() {
        rxnMol = new RxnMolecule();
    }

    public DefaultReactionBuilder(MDocument document) {
        rxnMol = new RxnMolecule();
        if (document.getMainMoleculeGraph().isEmpty()) {
            document.setMainMoleculeGraph(rxnMol);
        } else {
            document.addObject(new MChemicalStruct(rxnMol));
        }
    }

    public DefaultReactionComponentBuilder createComponentBuilder(ComponentType componentType) {
        if (isConstructed) {
            throw new IllegalStateException("The reaction was constructed already."
                    + "It is not possible to change it.");
        }
        // Each component builder shares rxnMol and takes the document it reports, so components
        // land in the same reaction.
        return new DefaultReactionComponentBuilder(rxnMol, componentType);
    }

    public void setReactionType(ReactionType type) {
        if (isConstructed) {
            throw new IllegalStateException("The reaction was constructed already."
                    + "It is not possible to change it.");
        }
        // A null type fails here with NullPointerException; only the name is kept, and it is
        // applied in construct.
        arrowType = type.name();
    }

    public ReactionForBuilder construct() {
        if (isConstructed) {
            throw new IllegalStateException("The reaction was constructed already."
                    + "It is not possible to construct it again.");
        }
        isConstructed = true;
        rxnMol.setReactionArrow();
        if (arrowType != null) {
            rxnMol.setReactionArrowType(arrowType);
        }
        rxnMol.valenceCheck();
        return rxnMol;
    }
}
