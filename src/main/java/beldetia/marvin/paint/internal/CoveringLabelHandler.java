package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects the areas covered by the atom labels of a paint and, between
 * {@link #setExtraClips(Graphics2D)} and {@link #removeExtraClips(Graphics2D)}, keeps them out of
 * the clip, so that what is painted after the atoms (brackets, attachment marks) does not cover
 * the labels.
 */
class CoveringLabelHandler {

    /** The clip used in place of a missing one. */
    private static final Shape UNLIMITED = new Rectangle2D.Double(-1e7, -1e7, 2e7, 2e7);

    private final MoleculeStates moleculeStates;
    private final Area coveringArea = new Area();
    /**
     * A stack, so nested set and remove calls restore their clips in reverse order.
     */
    private final Deque<Shape> savedClips = new ArrayDeque<>();

    /**
     * @param moleculeStates the states of the painted molecule; in transparent mode the labels
     *        are punched out of the image and must not be painted over either
     */
    CoveringLabelHandler(MoleculeStates moleculeStates) {
        this.moleculeStates = moleculeStates;
    }

    /** Adds the area of a painted label; null is ignored. */
    void addArea(Area area) {
        if (area != null) {
            coveringArea.add(area);
        }
    }

    /**
     * Removes the label areas from the clip of the graphics. The areas collected so far are used
     * once and forgotten, so the next paint starts afresh.
     */
    void setExtraClips(Graphics2D graphics) {
        Shape oldClip = graphics.getClip();
        // The old clip is pushed even when nothing is removed, so each setExtraClips must be
        // matched by exactly one removeExtraClips. ArrayDeque rejects null, so a missing clip is
        // pushed as the NO_CLIP marker.
        savedClips.push(oldClip == null ? NO_CLIP : oldClip);
        if (coveringArea.isEmpty()) {
            return;
        }
        // An Area needs a shape, so a missing clip becomes a large finite rectangle before
        // subtracting.
        Area clip = new Area(oldClip != null ? oldClip : UNLIMITED);
        clip.subtract(coveringArea);
        graphics.setClip(clip);
        // The collected areas are cleared only after they have been subtracted.
        coveringArea.reset();
    }

    /** Puts back the clip that was in force before {@link #setExtraClips(Graphics2D)}. */
    void removeExtraClips(Graphics2D graphics) {
        // A remove without a matching set does nothing.
        if (savedClips.isEmpty()) {
            return;
        }
        Shape clip = savedClips.pop();
        // This is an identity test, so a real clip equal to an empty rectangle is not mistaken for
        // the marker.
        graphics.setClip(clip == NO_CLIP ? null : clip);
    }

    /** Marks a graphics that had no clip. */
    private static final Shape NO_CLIP = new Rectangle();
}
