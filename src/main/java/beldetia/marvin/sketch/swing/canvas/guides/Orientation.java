package beldetia.marvin.sketch.swing.canvas.guides;

/**
 * Represents the orientation of a guide line.
 *
 */
public enum Orientation {
    /**
     * VERTICAL lines are hit and dragged along x, HORIZONTAL along y.
     */
    VERTICAL,
    HORIZONTAL
}
