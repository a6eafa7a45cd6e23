/*
 * Names the bond flag values the sketcher offers and maps a bond back to its name. A bond matches
 * a constant only when its flags, masked to the low nine bits, equal the constant's value exactly.
 * Lookup goes in declaration order.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.struc.MolBond;

public enum BondType {

    SINGLE_DOUBLE_TRIPLE(1),
    SINGLE(1),
    DOUBLE(2),
    TRIPLE(3),
    AROMATIC(4),

    SINGLE_UP(17),
    SINGLE_DOWN(33),
    SINGLE_EITHER(49),

    DOUBLE_CT(194),
    DOUBLE_CTU(258),
    SINGLE_OR_DOUBLE(5),
    SINGLE_OR_AROMATIC(6),
    DOUBLE_OR_AROMATIC(7),

    ANY(0),

    COORD(9)
    ;

    /**
     * 511 keeps the low nine flag bits, which is enough to hold 258, the largest value.
     */
    private static final int FULL_TYPE_MASK = 511;

    private final int value;

    BondType() {
        this(0);
    }

    BondType(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }

    public static BondType getType(MolBond bond) {
        for (BondType t : values()) {
            // SINGLE_DOUBLE_TRIPLE is skipped because it shares value 1 with SINGLE, so a plain
            // single bond resolves to SINGLE; if no constant matches, the method returns null.
            if (t != SINGLE_DOUBLE_TRIPLE && t.isOfType(bond)) {
                return t;
            }
        }
        return null;
    }

    public static boolean isQueryLike(MolBond bond) {
        return DOUBLE_CT.isOfType(bond) || DOUBLE_CTU.isOfType(bond)
                || SINGLE_OR_DOUBLE.isOfType(bond)
                || SINGLE_OR_AROMATIC.isOfType(bond)
                || DOUBLE_OR_AROMATIC.isOfType(bond);
    }

    public boolean isOfType(MolBond bond) {
        if (bond == null) throw new IllegalArgumentException(
                "bond can not be null");
        int flags = bond.getFlags();
        int typeMasked = flags & FULL_TYPE_MASK;
        // The match is exact, so flags 17 give SINGLE_UP and never SINGLE.
        return typeMasked == value;
    }
}
