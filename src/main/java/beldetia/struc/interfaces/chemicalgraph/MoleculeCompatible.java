/*
 * Declares a single conversion that returns the implementing object as a Molecule.
 */
package beldetia.struc.interfaces.chemicalgraph;

import beldetia.struc.Molecule;

public interface MoleculeCompatible {
    Molecule asMolecule();
}
