package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.interfaces.chemicalgraph.builder.Builder;

/**
 * Builder implementation for {@link ChemicalGraph}
 * 
 * @see ChemicalGraphSetters
 * @see Builder
 */
public class ChemicalGraphBuilder extends ChemicalGraphSetters implements Builder<ChemicalGraph> {

    public ChemicalGraphBuilder() {
        super();
    }

    /**
     * Each call builds a new graph from the builder's current state; the builder itself is not
     * cleared.
     */
    @Override
    public ChemicalGraph build() {
        return new ChemicalGraph(this);
    }
}
