package beldetia.calculations.training;

/**
 * Trains a model from a training set given step by step.
 */
public interface Trainer<TT, CT> {

    /**
     * Returns the coefficients built from the items added so far.
     */
    CT getResults();

    void add(TT item, double value);

    /**
     * The boolean reports whether the descriptor row was accepted.
     */
    boolean add(double[] descriptors, double value);
}
