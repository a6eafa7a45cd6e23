/*
 * Lazily created single converter whose factor is DEFAULT_SCALE points per CC unit, so convert(2)
 * gives twice DEFAULT_SCALE points.
 */
package beldetia.marvin.paint.internal.converters;

import beldetia.marvin.paint.internal.MolPainterCommon;

/**
 * Converter of CC unit values to points.
 */
public class CCUnitToPtConverter extends AbstractUnitConverter {

    private static CCUnitToPtConverter INSTANCE;

    private CCUnitToPtConverter() {
        super(MolPainterCommon.DEFAULT_SCALE, "pt");
    }

    public static CCUnitToPtConverter getInstance() {
        // The first call creates the instance; later calls reuse it.
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToPtConverter();
        }
        return INSTANCE;
    }
}
