/*
 * Common view of bond checker results: the structure and its failing bond indices.
 */
package beldetia.calculations.clean.fixers.interfaces;

import java.util.Set;

public interface BondCheckerResult<T> {
    Set<Integer> getInvalidBonds();
    
    T getStructure();
}
