package beldetia.marvin.paint.internal.converters;

import beldetia.marvin.paint.internal.MolPainterCommon;

/**
 * Converter of CC unit values to centimetres (an inch is 2.54 cm).
 */
public class CCUnitToCmConverter extends AbstractUnitConverter {

    private static CCUnitToCmConverter INSTANCE;

    private CCUnitToCmConverter() {
        // The factor is points per CC unit, divided by 72 points per inch, times 2.54 cm per inch.
        super(MolPainterCommon.DEFAULT_SCALE / 72.0 * 2.54, "cm");
    }

    /**
     * Created on the first call and the same instance is returned afterwards.
     */
    public static CCUnitToCmConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToCmConverter();
        }
        return INSTANCE;
    }
}
