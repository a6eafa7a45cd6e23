/*
 * Adapts the cached graph calculations to RgMolecule: invariants are computed on the graph
 * returned by the molecule's getRoot(), not on the RgMolecule itself.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * A search class for Rgroup defined molecules.
 */
public class RgMoleculeGearch extends MoleculeGearch {
    public RgMoleculeGearch(RgMolecule m) { super(m); }
    public RgMoleculeGearch(MoleculeGearch other, RgMolecule m, boolean hasxbond) {
	super(other, m, hasxbond);
    }

    @Override
    public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph m, boolean hasxbond) {
	// Any other graph falls back to MoleculeGearch, which handles Molecule and otherwise defers to
	// the base class.
	if (m instanceof RgMolecule) {
	    return new RgMoleculeGearch(this, (RgMolecule)m, hasxbond);
	} else {
	    return super.cloneMoleculeGraphGearch(m, hasxbond);
	}
    }

	@Override
    protected MoleculeGraph getMoleculeGraphForGrinv() {
		return ((RgMolecule)molecule).getRoot();
    }
}
