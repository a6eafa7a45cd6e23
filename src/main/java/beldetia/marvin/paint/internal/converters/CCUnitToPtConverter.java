package beldetia.marvin.paint.internal.converters;

import beldetia.marvin.paint.internal.MolPainterCommon;

/**
 * Converter of CC unit values to points.
 */
public class CCUnitToPtConverter extends AbstractUnitConverter {

    /** Points in one CC unit. */
    private static final double FACTOR = MolPainterCommon.DEFAULT_SCALE;

    private static CCUnitToPtConverter INSTANCE;

    private CCUnitToPtConverter() {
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
        return "pt";
    }

    public static CCUnitToPtConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToPtConverter();
        }
        return INSTANCE;
    }
}
