package beldetia.marvin.paint.cache;

import beldetia.struc.MoleculeGraph;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache of values calculated for molecule graphs while painting, kept as long as their graph
 * lives. The editor empties it with {@link #remove()} after each change of a structure.
 *
 * @param <T> the type of the cached values
 */
public abstract class PaintCache<T> {

    /**
     * An entry goes once its graph is no longer strongly reachable. A value must not refer
     * strongly to its own graph, or its entry is never dropped. WeakHashMap is not thread-safe, so
     * every access is synchronized.
     */
    private final Map<MoleculeGraph, T> cache = new WeakHashMap<>();

    /**
     * @return the value cached for the graph, or null
     */
    protected synchronized T getMoleculeCache(MoleculeGraph moleculeGraph) {
        return cache.get(moleculeGraph);
    }

    protected synchronized void putMoleculeCache(MoleculeGraph moleculeGraph, T value) {
        cache.put(moleculeGraph, value);
    }

    /**
     * Forgets every cached value.
     */
    public synchronized void remove() {
        cache.clear();
    }
}
