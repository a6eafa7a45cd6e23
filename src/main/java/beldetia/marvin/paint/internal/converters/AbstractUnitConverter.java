package beldetia.marvin.paint.internal.converters;

/**
 * Base of the unit converters; holds the base value of relative units. Absolute units convert
 * by a fixed factor and are named by their unit.
 */
public abstract class AbstractUnitConverter implements UnitConverter {

    /**
     * Converters shown here never read this field.
     */
    protected double base = 1.0;

    private final double factor;
    private final String unit;

    protected AbstractUnitConverter() {
        // A factor of 1 and an empty unit name: values pass through unchanged.
        this(1, "");
    }

    /**
     * @param factor the units in one CC unit
     * @param unit the name of the unit
     */
    protected AbstractUnitConverter(double factor, String unit) {
        this.factor = factor;
        this.unit = unit;
    }

    @Override
    public double convert(double ccUnitValue) {
        // With factor 1.54, 2 CC units convert to 3.08, and invert turns 3.08 back into 2.
        return ccUnitValue * factor;
    }

    @Override
    public double invert(double converterValue) {
        return converterValue / factor;
    }

    @Override
    public void setBase(double base) {
        // Absolute units do not depend on a base.
    }

    @Override
    public String toString() {
        return unit;
    }
}
