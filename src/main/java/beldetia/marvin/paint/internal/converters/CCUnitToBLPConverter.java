/*
 * Converts a length in depicted-bond units to a percentage of the base value and back, through one
 * lazily created shared instance. With the default base, convert(base) gives 100 and convert(base
 * / 2) gives 50; invert(100) gives base again.
 */
package beldetia.marvin.paint.internal.converters;

/**
 * Converter to change CC- (depicted bond length) values to Bond Length % (BL%) values when
 * drawing a molecule
 */
public class CCUnitToBLPConverter extends AbstractUnitConverter {

    private static CCUnitToBLPConverter INSTANCE;

    private CCUnitToBLPConverter() {
        // setBase replaces this on the shared instance, which changes the result for every caller.
        base = 1.5555555555555556;
    }

    @Override
    public double convert(double CCUnitValue) {
        return (CCUnitValue / base) * 100.0;
    }

    @Override
    public double invert(double converterValue) {
        return (converterValue / 100.0) * base;
    }

    @Override
    public void setBase(double base) {
        this.base = base;
    }

    @Override
    public String toString() {
        return "bl%";
    }

    public static CCUnitToBLPConverter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CCUnitToBLPConverter();
        }
        return INSTANCE;
    }

}
