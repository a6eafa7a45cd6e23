package com.beldetia.mapper;

import beldetia.struc.RxnMolecule;

/**
 * Sets the atom maps of a reaction, pairing the atoms of the reactants with the atoms of the
 * products they become.
 */
public interface Mapper {

    /**
     * Which atoms get a map number.
     */
    enum MappingStyle {
        /** Every atom: paired atoms share a number, the others get numbers of their own. */
        COMPLETE,
        /** Only the atoms that are paired between the two sides. */
        MATCHING,
        /** Only the paired atoms whose bonds or charge change in the reaction. */
        CHANGING
    }

    /**
     * Takes effect on the next call to map; AutoMapper starts in COMPLETE style.
     */
    void setMappingStyle(MappingStyle style);

    /**
     * Replaces the atom maps of the reaction.
     *
     * @param reaction the reaction
     * @return {@code true} if at least one atom was mapped
     */
    boolean map(RxnMolecule reaction);
}
