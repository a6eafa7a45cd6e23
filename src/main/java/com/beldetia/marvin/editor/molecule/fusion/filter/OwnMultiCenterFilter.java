package com.beldetia.marvin.editor.molecule.fusion.filter;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Keeps the central atoms of the host molecule's own multicenter S-groups out of joins: such an
 * atom stands for a group of atoms and cannot be merged.
 */
public class OwnMultiCenterFilter implements JoinPointFilter {

    private final MoleculeGraph host;

    public OwnMultiCenterFilter(MoleculeGraph host) {
        this.host = host;
    }

    @Override
    public boolean accept(MolAtom hostAtom, MolAtom guestAtom) {
        // The guest atom is not checked, so a central atom of the guest can still be joined.
        return !MulticenterSgroupJoinFilter.isCentralAtom(host, hostAtom);
    }
}
