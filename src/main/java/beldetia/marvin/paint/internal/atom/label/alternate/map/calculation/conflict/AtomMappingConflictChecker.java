package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict;

import beldetia.marvin.paint.cache.RingAreasCache;
import beldetia.marvin.paint.internal.atom.label.AngleProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;

import java.awt.geom.Rectangle2D;

/**
 * Tells whether a candidate place of an atom map label collides with a bond of the atom, a label
 * painted before, or the rings of the atom.
 */
public class AtomMappingConflictChecker {

    private final AngleProvider angleProvider;
    private final AtomMappingPainterContext context;

    public AtomMappingConflictChecker(AngleProvider angleProvider, AtomMappingPainterContext context) {
        this.angleProvider = angleProvider;
        this.context = context;
    }

    /**
     * @param labelBounds the label placed in the direction of the angle
     * @param angle direction of the label from the atom, in radians
     * @return true when no bond of the atom runs near that direction and the label overlaps no
     *         registered label
     */
    public boolean thereIsNoConflict(Rectangle2D labelBounds, double angle) {
        // Both tests must pass; the register is consulted only when no bond lies near the angle.
        return !angleProvider.hasConflictingLigand(angle) && !context.overlapsRegisteredLabel(labelBounds);
    }

    /**
     * @return whether the label overlaps a ring that contains the atom
     */
    public boolean isOnRingShape(Rectangle2D labelBounds) {
        // The ring area comes from the shared cache instance on each call; neither the atom nor
        // the context is involved.
        return RingAreasCache.getInstance().getRingArea().intersects(labelBounds);
    }
}
