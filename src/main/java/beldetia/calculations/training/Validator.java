package beldetia.calculations.training;

/**
 * Validates a custom prediction model.
 *
 * Usage:
 *
 * CustomPredictor cp = new CustomPredictor(); while(need to add more test samples) { validator.add(molecule, result_of_cp); }
 *
 * double r2 = validator.validate();
 *
 */
public interface Validator<TT> {

    /**
     * Returns whether the sample was accepted.
     */
    boolean add(TT item, double value);

    /**
     * Returns the validation score, which the usage example calls r2.
     */
    double validate();

}
