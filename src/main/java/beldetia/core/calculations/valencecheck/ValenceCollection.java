package beldetia.core.calculations.valencecheck;

import java.util.Collection;

/**
 * A collection for storing atom-valence pairs. This class is the result of whole molecule checks. (Checks with the ValenceCalculator.)
 *
 * @param <AtomReference> the type of the keys in the collection
 */
public interface ValenceCollection<AtomReference> {
	/**
	 * Returns the valence of a specific atom.
	 *
	 * @param key atom stored as a key in the collection
	 * @return the valence of a specific atom.
	 */
	Valence getValence(AtomReference key);
	
	/**
	 * Returns all atoms contained in the collection.
	 *
	 * @return all atoms contained in the collection. 
	 */
	Collection<AtomReference> getContainedAtoms();
}
