/*
 * Hands out fresh default builders for molecules, abbreviations, Markush structures, reactions and
 * amino acids, each created without a document. As a result, the molecule builder hands out plain
 * sub-builders, and neither the molecule nor the reaction is registered with a document.
 */
package beldetia.struc.builders;

import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.structure.RootStructureForBuilder;

public class DefaultStructureBuilderFactory implements StructureBuilderFactory<Integer, Integer> {

    public DefaultMoleculeBuilder createMoleculeBuilder() {
        return new DefaultMoleculeBuilder();
    }

    public DefaultAbbreviationBuilder createAbbreviationBuilder() {
        return new DefaultAbbreviationBuilder();
    }

    public DefaultMarkushStructureBuilder createMarkushStructureBuilder() {
        return new DefaultMarkushStructureBuilder();
    }

    /**
     * Passes an existing root structure on to the Markush builder.
     */
    public DefaultMarkushStructureBuilder createMarkushStructureBuilder(RootStructureForBuilder root) {
        return new DefaultMarkushStructureBuilder(root);
    }

    public DefaultReactionBuilder createReactionBuilder() {
        return new DefaultReactionBuilder();
    }
    
    @Override
    public DefaultAminoAcidBuilder createAminoAcidBuilder() {
        return new DefaultAminoAcidBuilder();
    }
}
