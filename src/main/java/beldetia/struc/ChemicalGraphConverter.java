/*
 * Builds a new Molecule by handing a ChemicalGraph to Molecule's constructor.
 */
package beldetia.struc;

import beldetia.struc.graph.chemicalgraph.ChemicalGraph;

public class ChemicalGraphConverter {

    public static Molecule createMolecule(ChemicalGraph chemicalGraph) {
        return new Molecule(chemicalGraph);
    }

}
