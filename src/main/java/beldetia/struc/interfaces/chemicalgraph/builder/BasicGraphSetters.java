/*
 * Declares builder setters for the atom count, atomic numbers, the bond count, adding a bond
 * between two indexes, and setting a bond type.
 */
package beldetia.struc.interfaces.chemicalgraph.builder;

import beldetia.struc.BondType;

public interface BasicGraphSetters {
    void setAtomCount(int atoms);
    void setAtomicNumber(int i, int atomicNumber);
    void setBondCount(int bont);
    void addBond(int i, int j, BondType bondType);
    void setBondType(int i, BondType bondType);
}
