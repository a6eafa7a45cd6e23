package beldetia.marvin.paint.internal.converters;

import beldetia.marvin.paint.internal.MolPainterCommon;

/**
 * Converter of CC unit values to centimetres.
 */
public class CCUnitToCmConverter extends AbstractUnitConverter {

    /** Centimetres in one CC unit: an inch is 2.54 cm. */
    private static final double FACTOR = MolPainterCommon.DEFAULT_SCALE / 72.0 * 2.54;

    private static CCUnitToCmConverter INSTANCE;

    private CCUnitToCmConverter() {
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
        return "cm";
    }

    public static CCUnitToCmConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToCmConverter();
        }
        return INSTANCE;
    }
}
