package beldetia.struc.graphics.analysis;

/**
 * Formatter implementation similar to {@link FixedDoubleFormatter} with variable precision.
 */
public class DoubleFormatter implements Formatter {

    /**
     * Serialized prefix followed by the precision, e.g. "double:precision:3"; FormatterFactory
     * parses the digits after it.
     */
    protected static final String STRING = "double:precision:";

    private final int precision;

    /**
     * Create a double formatter with the given precision.
     * @param precision must be greater or equal to zero. It defines the number of decimals
     *                  in the formatted result.
     */
    public DoubleFormatter(int precision) {
        this.precision = precision;
    }

    @Override
    public String format(String value) {
        final double doubleValue = Double.parseDouble(value);
        // Precision 2 turns "3.14159" into "3.14"; the decimal separator follows the default
        // locale, and non-numeric input throws NumberFormatException from parseDouble.
        return String.format("%." + precision + "f", doubleValue);
    }

    @Override
    public boolean hasPrecision() {
        return true;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public String toString() {
        // Must stay parseable by FormatterFactory: STRING plus the decimal precision.
        return STRING + Integer.toString(precision);
    }

}
