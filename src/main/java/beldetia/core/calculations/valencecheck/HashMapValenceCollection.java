/*
 * Keeps at most one Valence per atom reference in a HashMap, so lookups rely on the atom type's
 * equals and hashCode. addValence for an atom already present replaces its earlier value, and
 * addAll lets the other collection's entries win.
 */
package beldetia.core.calculations.valencecheck;

import java.util.Collection;
import java.util.HashMap;

/**
 * <p>A ValenceCollection backed by a HashMap.
 */
class HashMapValenceCollection<AtomReference> implements ValenceCollection<AtomReference> {

    private HashMap<AtomReference, Valence> map = null;

    /**
     * Creates a new instance with the given initial capacity and maximum load factor.
     */
    HashMapValenceCollection(int initialCapacity, float loadFactor) {
        map = new HashMap<AtomReference, Valence>(initialCapacity, loadFactor);
    }

    void addValence(AtomReference atom, Valence value) {
        map.put(atom, value);
    }

    boolean contains(AtomReference atom) {
        return map.containsKey(atom);
    }

    @Override
    public Collection<AtomReference> getContainedAtoms() {
        // Returns the map's live key view, so atoms added later show up in it.
        return map.keySet();
    }


    @Override
    public Valence getValence(AtomReference atom) {
        // Gives null for an atom that was never added.
        return map.get(atom);
    }

    public void addAll(HashMapValenceCollection<AtomReference> from) {
        map.putAll(from.map);
    }
}
