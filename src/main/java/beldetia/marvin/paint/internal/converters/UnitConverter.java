package beldetia.marvin.paint.internal.converters;

/**
 * Converts lengths given in CC units (the depicted C-C bond length) into another unit and back.
 * {@code toString()} gives the name of the unit.
 */
public interface UnitConverter {

    /** @return the CC unit value in this converter's unit */
    double convert(double ccUnitValue);

    /** @return the value of this converter's unit in CC units */
    double invert(double converterValue);

    /**
     * Sets the CC value a relative unit is based on; converters of absolute units ignore it.
     */
    void setBase(double base);
}
