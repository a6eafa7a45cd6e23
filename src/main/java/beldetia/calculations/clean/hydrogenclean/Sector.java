/*
 * Immutable angular interval from start to end in radians, which wraps through zero when end is
 * smaller than start. Size and weighted size are computed once in the constructor; the part
 * overlapping π/2..3π/2 counts 1.2 times. compareTo orders sectors by start, then by size when
 * starts are equal.
 */
package beldetia.calculations.clean.hydrogenclean;

/**
 * This class is a wrapper for the angle interval [start, end]. They are positive and measured in radians.
 * Sector is an input of the SectorHandler.
 */
final class Sector implements Comparable<Sector> {
    static final double PREFERRED_PART_WEIGHT = 1.2;
    private static final double TWO_PI = Math.PI * 2;

    private final double start;
    private final double end;
    private final double size;
    private final double weighedSize;

    private static final double EPSILON = 1e-4;

    public Sector(double start, double end) {
        if (start < 0 || start > 2 * Math.PI || end < 0 || end > 2 * Math.PI) {
            throw new IllegalArgumentException("Angles should be defined between 0 and 2 * Pi");
        }

        this.start = start;
        this.end = end;
        // Wrap example: start 5.5 and end 0.5 give a size of 2π−5.5+0.5 ≈ 1.28.
        size = end < start ? TWO_PI - start + end : end - start;

        // The preferred part is the overlap with [π/2, 3π/2], taken without wrap. For example,
        // start π/4 and end π overlap by π/2, so weighedSize = 3π/4 + 0.2·π/2 ≈ 2.67.
        double preferredPartStart = Math.max(start, Math.PI / 2);
        double preferredPartEnd = Math.min(end, 3 * Math.PI / 2);
        double preferredPartSize = preferredPartEnd - preferredPartStart;

        weighedSize = preferredPartSize > 0 ? size() + (PREFERRED_PART_WEIGHT - 1) * preferredPartSize : size();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Getters
    //
    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    public double size() {
        return size;
    }

    public double weighedSize() {
        return weighedSize;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }

    @Override
    public int compareTo(Sector other) {
        // Starts and ends within 1e-4 count as equal; with equal starts and different ends, the
        // larger sector sorts after.
        if (Math.abs(start - other.start) < EPSILON) {
            if (Math.abs(end - other.end) < EPSILON) {
                return 0;
            }

            return size() > other.size() ? 1 : -1;
        }

        return start > other.start ? 1 : -1;
    }
}
