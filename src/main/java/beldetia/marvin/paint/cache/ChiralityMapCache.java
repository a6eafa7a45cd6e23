package beldetia.marvin.paint.cache;

import beldetia.struc.MoleculeGraph;

/**
 * Singleton class that can be used to manage a cache for
 * {@link beldetia.marvin.paint.cache.ChiralityMap ChiralityMap}s. 
 * {@link #getInstance() getInstance()} returns the instance of the class.
 * 
 * 
 */
public class ChiralityMapCache extends PaintCache<ChiralityMap> {

	/**
	 * One shared instance; the private constructor prevents other caches.
	 */
	private static final ChiralityMapCache INSTANCE = new ChiralityMapCache();

	public static ChiralityMapCache getInstance() {
		return INSTANCE;
	}

	private ChiralityMapCache() {
	}

	/**
	 * Returns the cached ChiralityMap for the parameter molecule graph or if it is not found in
	 * cache it creates a new one, adds it to the cache and returns it.
	 * 
	 */
	public ChiralityMap getOrCreateChiralityMap(MoleculeGraph moleculeGraph) {
		// Lookup and insert are two separate steps, so concurrent callers for one graph may each
		// create a map and the later put wins.
		ChiralityMap map = getMoleculeCache(moleculeGraph);
		if (map == null) {
			map = new ChiralityMap(moleculeGraph);
			putMoleculeCache(moleculeGraph, map);
		}
		return map;
	}

}
