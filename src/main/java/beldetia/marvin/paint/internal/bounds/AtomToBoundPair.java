/*
 * Pairs an atom with the graphical bounds of its drawing. BorderAtomCache.registerAtom reads these
 * pairs and skips any whose bounds are null.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.struc.MolAtom;

import java.awt.geom.Rectangle2D;

/**
 * An atom with the graphical bounds of its drawing.
 */
class AtomToBoundPair {

    private final MolAtom atom;
    private final Rectangle2D bounds;

    AtomToBoundPair(MolAtom atom, Rectangle2D bounds) {
        this.atom = atom;
        this.bounds = bounds;
    }

    MolAtom getAtom() {
        return atom;
    }

    Rectangle2D getBounds() {
        return bounds;
    }
}
