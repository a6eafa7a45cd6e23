package beldetia.calculations.topology;

import beldetia.struc.MoleculeGraph;

/**
 * Normalizes a molecule before it is turned into a Snapshot.
 */
public interface Preprocessor<T extends MoleculeGraph> {
	/**
	 * Make a change in the input variable. It can be a simple assignment e.g.: data =
	 * data.cloneMoleculeWithDocument(), or create an entirely new molecule 
	 * 
	 * 
	 *  @param data the input data to be processed
	 *  @return the processed molecule
	 */
	public T preprocess(T data);
}
