package beldetia.sss.screen.markush;

/**
 * 
 * An enumeration type of all the elementary kind of bonds.
 *
 */
public enum BondType {

    /** Single bond*/
    SINGLE('-', 1.f),
    /** Double bond*/
    DOUBLE('=', 2.f),
    /** Triple bond*/
    TRIPLE('#', 3.f),
    /** Aromatic bond*/
    AROMATIC('~', 1.5f),
    /** No bond*/
    NONE('0', 0.f);
    /**
     * Excludes NONE: only real bond kinds are listed here.
     */
    public static final BondType[] ELEMENTARY_BOND_TYPES = new BondType[]{SINGLE, DOUBLE, TRIPLE, AROMATIC};
    private final char symbol;
    private final float order;

    BondType(char symbol, float order) {

        this.symbol = symbol;
        this.order = order;
    }

    public char getSymbol() {
        return symbol;
    }

    public float getBondOrder() {
        return order;
    }

    /**
     * Linear search over all constants including NONE; each symbol is distinct, so the first match
     * is the only one.
     */
    public static BondType valueOf(char symbol) throws IllegalArgumentException {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].getSymbol() == symbol) {
                return values()[i];
            }
        }
        throw new IllegalArgumentException("Invalid symbol: " + symbol);
    }
}
