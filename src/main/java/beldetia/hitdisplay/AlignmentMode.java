package beldetia.hitdisplay;

/**
 * How the hit display aligns the target to the query: not at all, by rotating it onto the
 * query's hit atoms, or by cleaning the hit part to the query's coordinates.
 */
public enum AlignmentMode {
    /**
     * These codes are matched by getAlignmentMode, so they must stay distinct and equal to the
     * matching ALIGNMENT_ constants.
     */
    OFF(0),
    ROTATE(1),
    PARTIAL_CLEAN(2);

    private final int value;

    AlignmentMode(int value) {
        this.value = value;
    }

    /** @return the integer code of the mode (the ALIGNMENT_ constants of the display options) */
    public int asInt() {
        return value;
    }

    /**
     * @param value the integer code
     * @return the mode of the code
     * @throws IllegalArgumentException for an unknown code
     */
    public static AlignmentMode getAlignmentMode(int value) {
        for (AlignmentMode m : values()) {
            if (m.value == value) {
                return m;
            }
        }
        // Any code other than 0, 1 or 2 ends up here.
        throw new IllegalArgumentException("Unknown alignment mode: " + value);
    }
}
