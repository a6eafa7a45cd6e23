/*
 * Declares global and local Parity setters by index, each paired with a boolean has-query.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.Parity;

public interface ParitySetter {
    void setGlobalParity(int i, Parity p);
    void setLocalParity(int i, Parity p);
    boolean hasGlobalParities();
    boolean hasLocalParities();
}
