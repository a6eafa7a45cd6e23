/*
 * Pairs a parity type with a parity value in one constant, and finds the constant for a given pair
 * of integer codes or of ParityType and ParityValue enums. The integer overload does the lookup;
 * the enum overload turns both arguments into their codes with getInt and hands them to it. The
 * codes are those of ParityType (0, 1, 2) and ParityValue (0, 1, 2, 3, 5, 6).
 */
package beldetia.struc;

public enum Parity {
    TETRAHEDRAL_NONE(ParityType.TETRAHEDRAL, ParityValue.NONE),
    TETRAHEDRAL_ODD(ParityType.TETRAHEDRAL, ParityValue.ODD),
    TETRAHEDRAL_EVEN(ParityType.TETRAHEDRAL, ParityValue.EVEN),
    TETRAHEDRAL_EITHER(ParityType.TETRAHEDRAL, ParityValue.EITHER),
    TETRAHEDRAL_ODD_OR_UNSPECIFIED(ParityType.TETRAHEDRAL, ParityValue.ODD_OR_UNSPECIFIED),
    TETRAHEDRAL_EVEN_OR_UNSPECIFIED(ParityType.TETRAHEDRAL, ParityValue.EVEN_OR_UNSPECIFIED),
    ALLENE_NONE(ParityType.ALLENE, ParityValue.NONE),
    ALLENE_ODD(ParityType.ALLENE, ParityValue.ODD),
    ALLENE_EVEN(ParityType.ALLENE, ParityValue.EVEN),
    ALLENE_EITHER(ParityType.ALLENE, ParityValue.EITHER),
    ALLENE_ODD_OR_UNSPECIFIED(ParityType.ALLENE, ParityValue.ODD_OR_UNSPECIFIED),
    ALLENE_EVEN_OR_UNSPECIFIED(ParityType.ALLENE, ParityValue.EVEN_OR_UNSPECIFIED),
    /**
     * The only constant with type NONE; parity returns it for type 0 whatever the value code is.
     */
    NO_PARITY(ParityType.NONE, ParityValue.NONE)
    ;

    private final ParityType type;
    private final ParityValue value;

    private Parity(ParityType type, ParityValue value) {
        this.type = type;
        this.value = value;
    }

    public ParityType type() {
        return type;
    }

    public ParityValue value() {
        return value;
    }

    /**
     * Type 1 selects a TETRAHEDRAL constant and type 2 an ALLENE one, so parity(2, 5) returns
     * ALLENE_ODD_OR_UNSPECIFIED; any other type throws.
     */
    public static Parity parity(int type, int value) {
        switch (type) {
            case 0:
                return Parity.NO_PARITY;

            case 1:
            case 2: {
                switch (value) {
                    case 0:
                        return type == 1 ? TETRAHEDRAL_NONE : ALLENE_NONE;
                    case 1:
                        return type == 1 ? TETRAHEDRAL_ODD : ALLENE_ODD;
                    case 2:
                        return type == 1 ? TETRAHEDRAL_EVEN : ALLENE_EVEN;
                    case 3:
                        return type == 1 ? TETRAHEDRAL_EITHER : ALLENE_EITHER;
                    case 5:
                        return type == 1 ? TETRAHEDRAL_ODD_OR_UNSPECIFIED : ALLENE_ODD_OR_UNSPECIFIED;
                    case 6:
                        return type == 1 ? TETRAHEDRAL_EVEN_OR_UNSPECIFIED : ALLENE_EVEN_OR_UNSPECIFIED;
                    // unknown parity values are treated as none
                    default:
                        // For example parity(1, 4) returns TETRAHEDRAL_NONE, whereas
                        // ParityValue.forInt(4) throws.
                        return type == 1 ? TETRAHEDRAL_NONE : ALLENE_NONE;
                }
            }
            default:
                throw new IllegalArgumentException("There is no parity corresponding to given type and value.");
        }
    }

    /**
     * A null argument throws NullPointerException at getInt, and type NONE gives NO_PARITY
     * whatever the value, so (NONE, ODD) also yields NO_PARITY.
     */
    public static Parity parity(ParityType type, ParityValue value) {
        return Parity.parity(type.getInt(), value.getInt());
    }
}
