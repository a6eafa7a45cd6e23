package beldetia.marvin.paint.internal.bounds;

import beldetia.struc.MolAtom;

import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers the atoms whose drawings reach furthest left, up, right and down, so that the next
 * bound calculation of an unchanged molecule needs to measure only these.
 */
class BorderAtomCache {

    /** minX, minY, maxX, maxY of the registered bounds */
    private final double[] extremes = new double[4];
    /** the atom giving each extreme */
    private final MolAtom[] borderAtoms = new MolAtom[4];

    BorderAtomCache() {
        reset();
    }

    /**
     * The cache is valid once an atom has been registered since the last reset.
     */
    boolean isValid() {
        // Index 0 is enough: the first finite bounds after a reset set all four atoms at once.
        return borderAtoms[0] != null;
    }

    Set<MolAtom> getAtoms() {
        // A set, since one atom can hold several extremes; a single registered atom gives a set of
        // one.
        Set<MolAtom> atoms = new LinkedHashSet<>();
        for (MolAtom atom : borderAtoms) {
            if (atom != null) {
                atoms.add(atom);
            }
        }
        return atoms;
    }

    void reset() {
        // Starting at the opposite extremes, so any first finite bounds replace all four.
        extremes[0] = Double.MAX_VALUE;
        extremes[1] = Double.MAX_VALUE;
        extremes[2] = -Double.MAX_VALUE;
        extremes[3] = -Double.MAX_VALUE;
        for (int i = 0; i < borderAtoms.length; i++) {
            borderAtoms[i] = null;
        }
    }

    void registerAtom(AtomToBoundPair pair) {
        Rectangle2D r = pair.getBounds();
        // Atoms without bounds never become border atoms.
        if (r == null) {
            return;
        }
        // Strict comparisons keep the earlier atom on a tie.
        if (r.getMinX() < extremes[0]) {
            extremes[0] = r.getMinX();
            borderAtoms[0] = pair.getAtom();
        }
        if (r.getMinY() < extremes[1]) {
            extremes[1] = r.getMinY();
            borderAtoms[1] = pair.getAtom();
        }
        if (r.getMaxX() > extremes[2]) {
            extremes[2] = r.getMaxX();
            borderAtoms[2] = pair.getAtom();
        }
        if (r.getMaxY() > extremes[3]) {
            extremes[3] = r.getMaxY();
            borderAtoms[3] = pair.getAtom();
        }
    }
}
