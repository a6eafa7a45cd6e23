package beldetia.marvin.paint.internal.converters;

import beldetia.marvin.paint.internal.MolPainterCommon;

/**
 * Converter of CC unit values to inches.
 */
public class CCUnitToInchConverter extends AbstractUnitConverter {

    /** Inches in one CC unit: 72 points make an inch. */
    private static final double FACTOR = MolPainterCommon.DEFAULT_SCALE / 72.0;

    private static CCUnitToInchConverter INSTANCE;

    private CCUnitToInchConverter() {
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
        return "inch";
    }

    public static CCUnitToInchConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToInchConverter();
        }
        return INSTANCE;
    }
}
