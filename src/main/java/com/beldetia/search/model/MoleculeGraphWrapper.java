/*
 * Adapts a molecule to ChemicalStructure: asMolecule returns the very instance given to the
 * constructor, not a copy.
 */
package com.beldetia.search.model;

import beldetia.struc.Molecule;

/**
 * A molecule as a search target.
 */
public class MoleculeGraphWrapper implements ChemicalStructure {

    private final Molecule molecule;

    public MoleculeGraphWrapper(Molecule molecule) {
        this.molecule = molecule;
    }

    @Override
    public Molecule asMolecule() {
        return molecule;
    }
}
