/*
 * Lists the three parity types with the codes 0, 1 and 2 that Parity.parity switches on; forInt
 * and getInt convert between a constant and its code.
 */
package beldetia.struc;

public enum ParityType {
    NONE(0),
    TETRAHEDRAL(1),
    ALLENE(2);

    private final int intValue;

    private ParityType(int intValue) {
        this.intValue = intValue;
    }

    /**
     * Any code other than 0, 1 or 2 throws.
     */
    public static ParityType forInt(int intValue) {
        switch (intValue) {
            case 0:
                return ParityType.NONE;
            case 1:
                return ParityType.TETRAHEDRAL;
            case 2:
                return ParityType.ALLENE;
            default:
                throw new IllegalArgumentException("The given integer is not associated with any parity type.");
        }
    }

    public int getInt() {
        return intValue;
    }
}
