package beldetia.marvin.paint.internal;

/**
 * Alignment flags of drawn text, combined with bitwise or: without the centre flags a text starts
 * at the given x and has its baseline at the given y.
 */
enum Alignment {
    /** The text starts at the given x. */
    HALIGN_LEFT(0),
    /** The text is centred on the given x. */
    HALIGN_CENTER(1),
    /** The text is centred vertically on the given y. */
    VALIGN_CENTER(2);

    /**
     * The values are bit flags: 1 | 2 = 3 centres both ways. LEFT is 0 and adds nothing to an or.
     */
    private final int value;

    Alignment(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
