/*
 * Mutable pair of an int index and a Molecule, built through of() with both public fields set
 * directly.
 */
package com.beldetia.calculations.tautomerization;

import beldetia.struc.Molecule;

public class IndexedMolecule {

    public int index;
    public Molecule mol;

    public static IndexedMolecule of(int index, Molecule mol) {
        IndexedMolecule ret = new IndexedMolecule();
        ret.index = index;
        ret.mol = mol;
        return ret;
    }
}
