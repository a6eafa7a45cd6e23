/*
 * Creates a double-bond topology view over a molecule; no analysis runs until one of its find
 * methods is called.
 */
package com.beldetia.calculations.topology;

import beldetia.struc.Molecule;

public final class MoleculeTopologies {

    private MoleculeTopologies() {
    }

    public static final DoubleBondsTopology doubleBonds(Molecule molecule) {
        return new DoubleBondsTopologyImpl(molecule);
    }

}
