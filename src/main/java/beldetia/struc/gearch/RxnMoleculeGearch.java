/*
 * Adapts the cached graph calculations to RxnMolecule: invariants are computed on the graph
 * returned by getGraphUnion(), not on the reaction itself.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * A search class for reaction molecules.
 */
public class RxnMoleculeGearch extends MoleculeGearch {
    public RxnMoleculeGearch(RxnMolecule m) { super(m); }
    public RxnMoleculeGearch(MoleculeGearch other, RxnMolecule m, boolean hasxbond) {
	super(other, m, hasxbond);
    }

    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph m, boolean hasxbond) {
	// Any other graph falls back to MoleculeGearch, which handles Molecule and otherwise defers to
	// the base class.
	if (m instanceof RxnMolecule) {
	    return new RxnMoleculeGearch(this, (RxnMolecule)m, hasxbond);
	} else {
	    return super.cloneMoleculeGraphGearch(m, hasxbond);
	}
    }

    @Override
    protected MoleculeGraph getMoleculeGraphForGrinv() {
		return molecule.getGraphUnion();
    }
}
