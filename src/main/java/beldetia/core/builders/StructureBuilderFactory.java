/*
 * Creates the top-level builders for molecules, abbreviations, amino acids, reactions and Markush
 * structures, all sharing the atom and bond types A and B.
 */
package beldetia.core.builders;

import beldetia.core.structure.RootStructureForBuilder;

public interface StructureBuilderFactory<A,B> {

    MoleculeBuilder<A, B> createMoleculeBuilder();
    
    AbbreviationBuilder<A, B> createAbbreviationBuilder();
    
    MarkushStructureBuilder<A, B> createMarkushStructureBuilder();

    /**
     * Overload that takes a parent root structure for the new Markush builder.
     */
    MarkushStructureBuilder<A, B> createMarkushStructureBuilder(final RootStructureForBuilder parentStructure);

    ReactionBuilder<A, B> createReactionBuilder();
    
    AminoAcidBuilder<A, B> createAminoAcidBuilder();
}
