/*
 * Produces a BasicGraph from the values set through the inherited setters.
 */
package beldetia.struc.graph.chemicalgraph;

import beldetia.struc.interfaces.chemicalgraph.builder.Builder;

public class BasicGraphBuilder extends BasicGraphSettersImpl implements Builder<BasicGraph> {

    public BasicGraph build() {
        return new BasicGraph(this);
    }
}
