package beldetia.marvin.paint.internal.atom.label;

/**
 * The quarters of the plane around an atom, counter-clockwise from the positive x axis: I is
 * 0-90 degrees, II 90-180, III 180-270, IV 270-360.
 */
public enum Quadrants {
    I, II, III, IV
}
