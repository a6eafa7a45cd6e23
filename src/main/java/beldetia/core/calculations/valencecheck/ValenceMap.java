package beldetia.core.calculations.valencecheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Valence hash map.
 *
 * Collection object containing atoms with valence
 *
 *
 */
public class ValenceMap<AtomReference> {

	private Valence[] table;
	private List<AtomReference> atoms;

	/**
	 * @param capacity - capacity
	 */
	public ValenceMap(int capacity) {
		table = new Valence[capacity];
		atoms = new ArrayList<AtomReference>(capacity);
	}
	
	/**
	 * adds atom to the ValenceMap
	 * 
	 * @param atom -  atom
	 * @param valence - valence of the atom
	 */
	
	public void put(AtomReference atom, Valence valence) {
		// The atom hash code is used directly as the slot index, so it must lie between 0 and
		// capacity minus 1; two atoms with the same hash share one slot.
		if (table[atom.hashCode()] == null ) atoms.add(atom);
		table[atom.hashCode()] = valence;
	}
	
	/**
	 * Later values overwrite existing slots, but the atom list is appended without a duplicate
	 * check, so atoms in both maps get listed twice.
	 */
	public void putAll(ValenceMap<AtomReference> valenceMap) {
		for (int i = 0; i<valenceMap.table.length; i++) {
			if (valenceMap.table[i]!=null) table[i] = valenceMap.table[i];
		}
		atoms.addAll(valenceMap.atoms);
	}
	
	/**
	 * returns the value to which the specified key(atom) is mapped, or null if this map contains no mapping for the key.
	 * 
	 * @param atom
	 * @return valence
	 */
	public Valence get(AtomReference atom) {
		return table[atom.hashCode()];
	}
	
	/**
	 * true if this map contains a mapping for the specified key(atom)
	 * 
	 * @param atom
	 * @return contains the specified atom?
	 */
	public boolean containsKey(AtomReference atom) {
		return (table[atom.hashCode()] != null);
	}
	
	/**
	 * Returns a collection view of the atoms contained in this map. 
	 * 
	 * @return atoms
	 */
	public Collection<AtomReference> keySet() {
		// Returns the live internal list, so changes made through it change the map's key list.
		return atoms;
	}
	
}
