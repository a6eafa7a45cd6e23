package beldetia.struc;

/**
 * Codes skip 4, so the integer form is not an ordinal; Parity.parity and forInt rely on these
 * exact numbers.
 */
public enum ParityValue {
    NONE(0),
    ODD(1),
    EVEN(2),
    EITHER(3),
    ODD_OR_UNSPECIFIED(5),
    EVEN_OR_UNSPECIFIED(6);

    private final int intValue;

    private ParityValue(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Strict inverse of getInt: 4 and any unlisted code throw, whereas Parity.parity maps them to
     * NONE.
     */
    public static ParityValue forInt(int intValue) {
        switch (intValue) {
            case 0:
                return ParityValue.NONE;
            case 1:
                return ParityValue.ODD;
            case 2:
                return ParityValue.EVEN;
            case 3:
                return ParityValue.EITHER;
            case 5:
                return ParityValue.ODD_OR_UNSPECIFIED;
            case 6:
                return ParityValue.EVEN_OR_UNSPECIFIED;
            default:
                throw new IllegalArgumentException("The given integer is not associated with any parity value.");
        }
    }

    /**
     * Returns the opposite ParityValue of the given parity value, i.e., reversed handedness.
     * For ODD returns EVEN, and vice versa. ODD_OR_UNSPECIFIED becomes EVEN_OR_UNSPECIFIED, and vice versa. All other values are unchanged.
     * @param parityValue the parity value to be reversed.
     * @return The ParityValue reversed to the given parity.
     */
    public static ParityValue getOpposite(ParityValue parityValue) {
        switch (parityValue) {
            case ODD:
                return ParityValue.EVEN;
            case EVEN:
                return ParityValue.ODD;
            case ODD_OR_UNSPECIFIED:
                return ParityValue.EVEN_OR_UNSPECIFIED;
            case EVEN_OR_UNSPECIFIED:
                return ParityValue.ODD_OR_UNSPECIFIED;
            // NONE and EITHER are their own opposites; a null argument throws NullPointerException
            // from the enum switch.
            default:
                return parityValue;
        }
    }

    public int getInt() {
        return intValue;
    }
}
