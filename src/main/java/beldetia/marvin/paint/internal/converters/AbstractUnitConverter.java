package beldetia.marvin.paint.internal.converters;

/**
 * Base of the unit converters; holds the base value of relative units.
 */
public abstract class AbstractUnitConverter implements UnitConverter {

    protected double base = 1.0;

    @Override
    public void setBase(double base) {
        // Absolute units do not depend on a base.
    }
}
