package com.beldetia.marvin.editor.molecule.fusion.filter;

import beldetia.struc.MolAtom;

/**
 * Decides whether a pair of atoms found close to each other may be joined.
 */
public interface JoinPointFilter {

    /**
     * @param hostAtom the atom of the molecule joined to
     * @param guestAtom the atom of the molecule joined
     * @return whether the two atoms may be joined
     */
    boolean accept(MolAtom hostAtom, MolAtom guestAtom);
}
