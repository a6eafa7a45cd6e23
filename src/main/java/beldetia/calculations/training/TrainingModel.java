/*
 * Maps an item to a descriptor vector, controlled by a trainable flag.
 */
package beldetia.calculations.training;

public interface TrainingModel<T> {

    double[] getDescriptors(T item, boolean trainable);
}
