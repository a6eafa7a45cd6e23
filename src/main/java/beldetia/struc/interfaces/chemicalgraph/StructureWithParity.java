/*
 * Declares global and local Parity lookups, each taking one int index.
 */
package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.Parity;

public interface StructureWithParity {
    Parity getGlobalParity(int i);
    Parity getLocalParity(int i);
}
