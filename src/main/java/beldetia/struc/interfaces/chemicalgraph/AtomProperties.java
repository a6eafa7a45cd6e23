/*
 * Declares per-atom lookups of radical, charge and isotope, each indexed by an int.
 */
package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.AtomProperty;

public interface AtomProperties {
    AtomProperty.Radical getRadical(int i);
    int getCharge(int i);
    int getIsotope(int i);
}
