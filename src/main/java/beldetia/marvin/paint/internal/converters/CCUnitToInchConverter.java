/*
 * Lazily created single converter from CC units to inches. One CC unit is DEFAULT_SCALE points,
 * and dividing by 72 points per inch gives inches.
 */
package beldetia.marvin.paint.internal.converters;

import beldetia.marvin.paint.internal.MolPainterCommon;

/**
 * Converter of CC unit values to inches.
 */
public class CCUnitToInchConverter extends AbstractUnitConverter {

    private static CCUnitToInchConverter INSTANCE;

    private CCUnitToInchConverter() {
        super(MolPainterCommon.DEFAULT_SCALE / 72.0, "inch");
    }

    public static CCUnitToInchConverter getInstance() {
        // The first call creates the instance; later calls return the same one.
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToInchConverter();
        }
        return INSTANCE;
    }
}
