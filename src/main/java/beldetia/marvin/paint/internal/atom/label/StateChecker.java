package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.MolAtom;

/**
 * Decides whether a label is shown for an atom.
 */
public interface StateChecker {

    /**
     * False means no label is painted for this atom.
     */
    boolean isVisibleFor(MolAtom atom);
}
