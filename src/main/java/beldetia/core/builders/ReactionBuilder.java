package beldetia.core.builders;

import beldetia.core.structure.ReactionForBuilder;

/**
 * Reaction builder.
 */
public interface ReactionBuilder<A, B> {
    /**
     * Returns the components of the reaction builder.
     * 
     * @param componentType
     *            Type of the built component.
     * @return Reaction component builder.
     */
    MoleculeBuilder<A, B> createComponentBuilder(ComponentType componentType);

    /**
     * Sets the type of the reaction builder.
     * 
     * @param reactionType  New reaction type of the builder.
     */
    void setReactionType(ReactionType reactionType);

    /**
     * Builds a new reaction.
     * 
     * @return Built reaction.
     */
    ReactionForBuilder construct();
    
    /* ============== INNER TYPES FOR BUILDER ===================*/
    
    /**
     * Type of the reaction component.
     */
    enum ComponentType {REACTANT, AGENT, PRODUCT}
    
    /**
     * Type of the reaction.
     */
    enum ReactionType {DEFAULT, RETROSYNTHETIC, RESONANCE, EQUILIBRIUM}
}
