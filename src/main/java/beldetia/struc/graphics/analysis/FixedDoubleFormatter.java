package beldetia.struc.graphics.analysis;

/**
 * Simple formatter for formatting numeric descriptor values in analysis boxes. It takes the input values and tries to
 * format it into double with 2 decimals.
 */
public class FixedDoubleFormatter extends DoubleFormatter {

    /**
     * Inherits toString from DoubleFormatter, so it serializes as "double:precision:2", not as
     * this name.
     */
    protected static final String STRING = "fixedDouble";
    private static final int DEFAULT_PRECISION = 2;

    public FixedDoubleFormatter() {
        super(DEFAULT_PRECISION);
    }

    /**
     * Reports no adjustable precision even though the fixed precision of 2 is applied.
     */
    @Override
    public boolean hasPrecision() {
        return false;
    }

}
