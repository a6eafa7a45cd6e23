/*
 * Extends Graph with an atomic number lookup and a BondType lookup, each indexed by an int.
 */
package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.BondType;

public interface BasicStructure extends Graph{
    int getAtomicNumber(int i);
    BondType getBondType(int i);
}
