package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Setter for isotope (mass) numbers, with a check for whether any are present.
 */
public interface IsotopeSetter {
    /**
     * isotope is a mass number, such as 13 for carbon-13.
     */
    void setIsotope(int i, int isotope);
    /**
     * Reflects only the isotopes set so far, so ask after the setters.
     */
    boolean hasIsotopes();
}
