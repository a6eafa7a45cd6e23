/*
 * Hands out sequences that build their structure through a molecule builder: each createSequence
 * call asks a new DefaultStructureBuilderFactory for a DefaultMoleculeBuilder and wraps it, with
 * Integer used for both type arguments of the builder.
 */
package beldetia.struc;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.SequenceFactory;
import beldetia.struc.builders.DefaultMoleculeBuilder;
import beldetia.struc.builders.DefaultStructureBuilderFactory;

public class DefaultSequenceBuilderFactory implements SequenceFactory<MoleculeForBuilder, AbbreviationForBuilder<Integer>> {
    @Override
    public DefaultSequenceBuilder<Integer, Integer> createSequence() {
        final DefaultStructureBuilderFactory structFactory = new DefaultStructureBuilderFactory();
        DefaultMoleculeBuilder moleculeBuilder = structFactory.createMoleculeBuilder();
        return new DefaultSequenceBuilder<Integer, Integer>(moleculeBuilder);
    }
}
