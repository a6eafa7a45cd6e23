package com.beldetia.search.transformation;

import beldetia.struc.Molecule;

/**
 * Brings a search target (or query) to the form the search compares, in place, and tells how
 * the atom indexes changed.
 */
public interface Transformer {

    /**
     * @param mol the molecule, changed in place
     * @return the atom index maps between the molecule before and after
     */
    AtomIndexMapper transform(Molecule mol);
}
