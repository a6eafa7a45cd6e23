package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Setter for formal charges, with a check for whether any are present.
 */
public interface ChargeSetter {
    /**
     * charge is a signed formal charge, such as -1 or +2.
     */
    void setCharge(int i, int charge);
    /**
     * Reflects only the charges set so far, so ask after the setters.
     */
    boolean hasCharges();
}
