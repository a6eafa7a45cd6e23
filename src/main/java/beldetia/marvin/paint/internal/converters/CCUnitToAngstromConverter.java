package beldetia.marvin.paint.internal.converters;

/**
 * Converter of CC unit values to angstroms (the C-C bond is 1.54 angstroms long).
 */
public class CCUnitToAngstromConverter extends AbstractUnitConverter {

    /** Angstroms in one CC unit. */
    private static final double FACTOR = 1.54;

    private static CCUnitToAngstromConverter INSTANCE;

    private CCUnitToAngstromConverter() {
    }

    @Override
    public double convert(double ccUnitValue) {
        return ccUnitValue * FACTOR;
    }

    @Override
    public double invert(double converterValue) {
        return converterValue / FACTOR;
    }

    @Override
    public String toString() {
        return "\u00c5";
    }

    public static CCUnitToAngstromConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToAngstromConverter();
        }
        return INSTANCE;
    }
}
