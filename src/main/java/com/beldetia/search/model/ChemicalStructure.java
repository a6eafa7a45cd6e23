package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A structure that a search takes as its target.
 */
public interface ChemicalStructure {

    /**
     * @return the structure as a molecule
     */
    Molecule asMolecule();
}
