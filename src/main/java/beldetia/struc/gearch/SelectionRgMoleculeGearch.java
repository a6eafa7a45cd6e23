/*
 * Selection fragment search for R-group selection graphs, whose graph invariants are taken from
 * the root graph rather than the selection itself. Cloning keeps this subclass only for
 * SelectionRgMolecule targets.
 */
package beldetia.struc.gearch;

import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionRgMolecule;

public class SelectionRgMoleculeGearch extends SelectionMoleculeGearch
{
	public SelectionRgMoleculeGearch(SelectionRgMolecule m)
	{
		super(m);
	}

	public SelectionRgMoleculeGearch(SelectionRgMoleculeGearch other, SelectionRgMolecule m, boolean hasxbond)
	{
		super(other, m, hasxbond);
	}

	public MoleculeGraphGearch cloneMoleculeGraphGearch(MoleculeGraph m, boolean hasxbond)
	{ 
		if (m instanceof SelectionRgMolecule) {
			return new SelectionRgMoleculeGearch(this, (SelectionRgMolecule)m, hasxbond);
		}
		return super.cloneMoleculeGraphGearch(m, hasxbond);
	}
	
	/**
	 * Returns the root graph of the selection graph
	 * for the graph invariant calculation.
	 */
	protected MoleculeGraph getMoleculeGraphForGrinv() 
	{
		// The cast holds because both constructors accept only a SelectionRgMolecule.
		return ((SelectionRgMolecule)molecule).getRootG();
	}

}
