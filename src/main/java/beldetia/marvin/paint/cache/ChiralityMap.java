package beldetia.marvin.paint.cache;

import beldetia.struc.MoleculeGraph;

import java.util.HashMap;

/**
 * Creating a new ChiralityMap instance requires a molecule graph. {@link #updateChirality(int) updateChirality(int)}
 * returns the chirality value of the atom identified by the atom's index in the molecule graph.
 * If it was already calculated the previous value is returned from cache otherwise the new value
 * is calculated with 
 * {@link beldetia.struc.MoleculeGraph#getChirality(int) MoleculeGraph.getChirality(int)}.
 * 
 * 
 */
public class ChiralityMap extends HashMap<Integer, Integer> implements Cacheable {

	private final MoleculeGraph moleculeGraph;

	/**
	 * The graph is fixed for the map's lifetime and identifies this map in its cache.
	 */
	public ChiralityMap(MoleculeGraph moleculeGraph) {
		this.moleculeGraph = moleculeGraph;
	}

	public MoleculeGraph getMoleculeGraph() {
		return moleculeGraph;
	}

	/**
	 * Returns the chirality value of the atom identified with the atom's index in the molecule
	 * graph. If the value was already calculated the previously cached value is returned,
	 * otherwise it is calculated by
	 * {@link beldetia.struc.MoleculeGraph#getChirality(int) MoleculeGraph.getChirality(int)} and
	 * added to the map.
	 * 
	 */
	public int updateChirality(int atomIndex) {
		// A computed chirality is stored once per atom index and later calls return it without
		// recomputing, so the map goes stale if the molecule changes.
		Integer chirality = get(atomIndex);
		if (chirality == null) {
			chirality = moleculeGraph.getChirality(atomIndex);
			put(atomIndex, chirality);
		}
		return chirality;
	}

}
