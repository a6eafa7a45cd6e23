package com.beldetia.marvin.editor.molecule.fusion.merge.atom;

import beldetia.struc.MolAtom;
import beldetia.struc.util.moleculeutil.MergeUtil;

/**
 * Merges the guest atom of an {@link AtomMergeContext} into its host atom: the guest atom takes
 * the host atom's place and bonds, and the guest's graph is fused into the host's. Where the
 * atoms cannot be merged (a multicenter atom, too few attachment points of an abbreviation) the
 * host atom stays as it is.
 */
public class AtomMerger {

    private final AtomMergeContext context;
    /**
     * Null until merge() runs.
     */
    private MolAtom mergedAtom;

    public AtomMerger(AtomMergeContext context) {
        this.context = context;
    }

    public void merge() {
        MolAtom hostAtom = context.getHostAtom();
        MolAtom guestAtom = context.getGuestAtom();
        // Merging an atom with itself, or a merge that is not possible, leaves the structure as it
        // is and reports the host atom.
        if (hostAtom == guestAtom || !MergeUtil.isMergePossible(hostAtom, guestAtom)) {
            mergedAtom = hostAtom;
            return;
        }
        MergeUtil.mergeAtoms(hostAtom, guestAtom, guestAtom.getParent() != hostAtom.getParent());
        // After the merge the guest atom stands in the structure.
        mergedAtom = guestAtom;
        // When a selection is given, it receives the merged atom once.
        if (context.getSelection() != null && !context.getSelection().contains(guestAtom)) {
            context.getSelection().add(guestAtom);
        }
    }

    /**
     * @return the atom that stands in the structure after {@link #merge()}
     */
    public MolAtom getMergedAtom() {
        return mergedAtom;
    }
}
