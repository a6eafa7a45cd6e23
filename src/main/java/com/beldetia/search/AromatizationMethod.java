package com.beldetia.search;

import beldetia.struc.MoleculeGraph;

/**
 * Aromatization methods a search can bring its query and targets to; the names are the codes of
 * the standardizer's aromatize action.
 */
public enum AromatizationMethod {
    /**
     * -1 is not a MoleculeGraph constant and marks no aromatization.
     */
    NONE(-1),
    BASIC(MoleculeGraph.AROM_BASIC),
    GENERAL(MoleculeGraph.AROM_GENERAL),
    LOOSE(MoleculeGraph.AROM_LOOSE);

    private final int code;

    AromatizationMethod(int code) {
        this.code = code;
    }

    /**
     * @return the aromatization constant of {@link MoleculeGraph}, -1 for NONE
     */
    public int getCode() {
        return code;
    }
}
