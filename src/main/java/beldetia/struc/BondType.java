package beldetia.struc;

/**
 * Enumerates the bond types. The <tt>ordinal()</tt>s correspond to integer
 * bond type constants in <tt>MolBond</tt>, except for ANY=0, and all
 * non-aromatic bond types are at the beginning.
 *
 * @see MolBond#getType()
 * @see MolAtom#getCoordinationBondsConstant()
 */
public enum BondType {
    /**
     * Constructor argument is the basic electron count; only SINGLE, DOUBLE and TRIPLE are
     * non-zero.
     */
    ANY(0),

    SINGLE(1),
    DOUBLE(2),
    TRIPLE(3),

    AROMATIC(0),
    SINGLE_OR_DOUBLE(0),
    SINGLE_OR_AROMATIC(0),
    DOUBLE_OR_AROMATIC(0),

    /**
     * Valence bond of a conjugated atom.
     */
    CONJUGATED(0),

    /**
     * A pair of electron from this atom forms the bond.
     */
    COORDINATE(0),

    /**
     * Hydrogen bond.
     */
    HYDROGEN(0),

    /**
     * No bond between atoms.
     */
    NO_BOND(0);

    private final int electronCount;

    BondType(int electronCount) {
        this.electronCount = electronCount;
    }

    /**
     * Returns 1 for SINGLE, 2 for DOUBLE, 3 for TRIPLE, 0 otherwise.
     *
     * @return 1 for SINGLE, 2 for DOUBLE, 3 for TRIPLE, 0 otherwise.
     */
    public final int getBasicElectronCount() {
        return electronCount;
    }

    /**
     * True for SINGLE, DOUBLE, TRIPLE.
     *
     * @return True for SINGLE, DOUBLE, TRIPLE.
     */
    public final boolean isNonAromaticCovalentBond() {
        // Relies on declaration order: SINGLE to TRIPLE must stay directly after ANY.
        return ordinal() > 0 && ordinal() <= TRIPLE.ordinal();
    }

    /**
     * Returns {@code true} for {@link #ANY}, {@link #SINGLE_OR_DOUBLE},
     * {@link #SINGLE_OR_AROMATIC}, {@link #DOUBLE_OR_AROMATIC}.
     *
     * @return  {@code true} for {@link #ANY}, {@link #SINGLE_OR_DOUBLE},
     * {@link #SINGLE_OR_AROMATIC}, {@link #DOUBLE_OR_AROMATIC}.
     */
    public final boolean isQueryBond() {
        return this == ANY || this == SINGLE_OR_DOUBLE || this == SINGLE_OR_AROMATIC || this == DOUBLE_OR_AROMATIC;
    }

    /**
     * Creates a bond type from an integer that corresponds to the bond type constants
     * defined by the static constants in {@link MolBond}.
     *
     * @param   t the type of the bond is defined in {@link MolBond} as a constant.
     * @return the appropriate BondType enum.
     *
     * @deprecated use {@link #convertToBondType(int)} instead.
     */
    @Deprecated
    public static BondType createBondType(int t) {
        switch (t) {
        case MolBond.SINGLE:
            return SINGLE;
        case MolBond.DOUBLE:
            return DOUBLE;
        case MolBond.TRIPLE:
            return TRIPLE;
        // Every other constant, aromatic included, falls back to ANY.
        default:
            return ANY;
        }
    }

    /**
     * Converts the given constant describing a bond type to the corresponding
     * BondType enum.
     *
     * @param   molBondConstant an integer describing of the type of a bond defined
     * as a static constant in {@link MolBond}.
     * @return the {@code BondType} enum that corresponds to the given integer
     * @throws IllegalArgumentException if the given integer is outside the range describing the static
     * integer container of bond types in {@link MolBond}
     */
    public static BondType convertToBondType(int molBondConstant) throws IllegalArgumentException {
        // Uses ordinal as the MolBond constant, so reordering or inserting constants changes the
        // meaning of stored integers. Example: 2 gives DOUBLE.
        if ((molBondConstant < 0) || (molBondConstant >= values().length)) {
            throw new IllegalArgumentException("Illegal bond type: " + molBondConstant + ".");
        }
        return values()[molBondConstant];
    }

}
