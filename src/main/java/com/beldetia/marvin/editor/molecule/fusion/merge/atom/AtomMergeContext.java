package com.beldetia.marvin.editor.molecule.fusion.merge.atom;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

/**
 * The atoms of one merge: the guest atom takes the place of the host atom, and the guest's graph
 * joins the host's.
 */
public class AtomMergeContext {

    /**
     * Only these three are kept; the graphs passed in are not stored.
     */
    private final SelectionMolecule selection;
    private final MolAtom hostAtom;
    private final MolAtom guestAtom;

    /**
     * @param host the graph of the host atom (not used by the merge)
     * @param guest the graph of the guest atom (not used by the merge)
     * @param selection collects the atom that results from the merge
     * @param hostAtom the atom replaced
     * @param guestAtom the atom that replaces it
     */
    public AtomMergeContext(MoleculeGraph host, MoleculeGraph guest, SelectionMolecule selection,
            MolAtom hostAtom, MolAtom guestAtom) {
        // selection may be null, in which case AtomMerger collects nothing.
        this.selection = selection;
        this.hostAtom = hostAtom;
        this.guestAtom = guestAtom;
    }

    public SelectionMolecule getSelection() {
        return selection;
    }

    public MolAtom getHostAtom() {
        return hostAtom;
    }

    public MolAtom getGuestAtom() {
        return guestAtom;
    }
}
