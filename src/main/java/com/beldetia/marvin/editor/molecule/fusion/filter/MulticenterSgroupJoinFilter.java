package com.beldetia.marvin.editor.molecule.fusion.filter;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Keeps the central atoms of multicenter S-groups, of the host or of the guest, out of joins.
 */
public class MulticenterSgroupJoinFilter implements JoinPointFilter {

    private final MoleculeGraph host;
    private final MoleculeGraph guest;

    public MulticenterSgroupJoinFilter(MoleculeGraph host, MoleculeGraph guest) {
        this.host = host;
        this.guest = guest;
    }

    @Override
    public boolean accept(MolAtom hostAtom, MolAtom guestAtom) {
        // A pair is refused if either side is a central atom.
        return !isCentralAtom(host, hostAtom) && !isCentralAtom(guest, guestAtom);
    }

    /**
     * @return whether the atom is the central atom of a multicenter S-group of the molecule that
     * holds it (or of the given graph, if that is a molecule)
     */
    static boolean isCentralAtom(MoleculeGraph graph, MolAtom atom) {
        // The atom's own parent is asked when it is a Molecule, otherwise the given graph. When
        // neither is a Molecule, the atom never counts as central.
        MoleculeGraph parent = atom.getParent() instanceof Molecule ? atom.getParent() : graph;
        return parent instanceof Molecule && ((Molecule) parent).findContainingMulticenterSgroup(atom) != null;
    }
}
