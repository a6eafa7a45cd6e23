/*
 * Makes an atom a link node and sets one of its repetition limits. With an atom given and two or
 * more bonds, it sets default outer atoms. With a null atom, it takes the central atom of the
 * current selection and uses the selection's other atoms as outers. The limit is then written
 * through the injected min or max strategy, and the result reports any change.
 */
package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Class for link node repetition setting.
 */
public class LinkNodeRepetitionStrategy extends DefaultAtomChangeStrategy {

    private final LinkNodeMinMaxStrategy minMaxStrategy;

    public LinkNodeRepetitionStrategy(final LinkNodeMinMaxStrategy minMaxStrategy) {
        this.minMaxStrategy = minMaxStrategy;
    }

    @Override
    public boolean applyAction(final MolAtom atom, final int value, final EditorContext context, final MoleculeGraph molGraph) {
        // Overrides the base so that a null atom is not rejected; a null atom means the link atom
        // comes from the selection.
        return specificAction(atom, value, context);
    }

    @Override
    public boolean specificAction(final MolAtom atom, final int value, final EditorContext context) {

        final MoleculeGraph umol = context.getContainedMolecule().getGraphUnion();
        int outers[] = {-1, -1};
        boolean defaultOuters = true;
        MolAtom linkAtom = null;
        if (atom == null) {
            final MoleculeGraph selection = context.getSelection().getMainMoleculeGraph();
            linkAtom = LinkNodeHelper.getCentralAtom(selection);
            if (linkAtom != null) {
                outers = getOuters(linkAtom, selection);
            }
            // Outers derived from the selection are always validated and written explicitly rather
            // than defaulted.
            defaultOuters = false;
        } else {
            linkAtom = atom;
        }

        boolean changed = false;
        if (linkAtom != null) {
            // A given atom with fewer than two bonds falls through with outers -1 and -1.
            if (defaultOuters && linkAtom.getBondCount() >= 2) {
                umol.setLinkNodeDefaultOuters(linkAtom);
                changed = true;
            } else {
                // Throws instead of returning false, so an invalid configuration aborts the
                // command.
                if (!umol.isValidLinkNode(umol.indexOf(linkAtom), outers[0], outers[1])) {
                    throw new IllegalArgumentException("Link node cannot be created from the specified configuration!");
                }
                if (linkAtom.getLinkNodeOuterAtom(0) != outers[0]) {
                    linkAtom.setLinkNodeOuterAtom(0, outers[0]);
                    changed = true;
                }
                if (linkAtom.getLinkNodeOuterAtom(1) != outers[1]) {
                    linkAtom.setLinkNodeOuterAtom(1, outers[1]);
                    changed = true;
                }
            }
            // Runs whichever branch was taken, so an edit that only changes the limit still counts
            // as a change.
            changed |= minMaxStrategy.performLimitSetting(linkAtom, value);
        }
        return changed;
    }

    /**
     * Collects the ligand indices of the first two selection atoms other than the link atom; any
     * slot left unfilled stays 0.
     */
    private int[] getOuters(final MolAtom linkAtom, final MoleculeGraph selectionMol) {
        final int[] outers = new int[2];

        int k = 0;
        for (int i = 0; i < selectionMol.getAtomCount() && k < 2; i++) {
            final MolAtom catom = selectionMol.getAtom(i);
            if (catom != linkAtom) {
                outers[k] = linkAtom.getLigandIndex(catom);
                k++;
            }
        }
        return outers;
    }

}
