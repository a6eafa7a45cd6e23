/*
 * Checks that the parallel trainer leaves out an item whose descriptor calculation throws and
 * still fits the rest. The model throws for negative values and returns the value itself as its
 * only descriptor otherwise, and the fitting algorithm reports the row count of the descriptor
 * matrix it is handed as its result. Of the five values added, one is negative, so four rows are
 * expected.
 */
package beldetia.calculations.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The parallel trainer: the descriptors of each item are calculated in a thread of their own.
 */
class ParallelTrainerTest {

    @Test
    void anItemWhoseDescriptorsFailIsLeftOutAndTheRestFitted() {
        TrainingModel<Double> model = (x, trainable) -> {
            if (x < 0) {
                throw new IllegalArgumentException("no descriptors for " + x);
            }
            return new double[] {x};
        };
        FittingAlgorithm<Integer> rowCount = new FittingAlgorithm<Integer>() {
            private DescriptorMatrix matrix;

            public void setDescriptorMatrix(DescriptorMatrix matrix) {
                this.matrix = matrix;
            }

            public void setExperimentalValues(double[] values) {
            }

            public Integer getResult() {
                return matrix.getRowCount();
            }

            public float getProgress() {
                return 0;
            }
        };
        Trainer<Double, Integer> trainer = TrainerFactory.createTrainer(rowCount, new FullMatrix(1), null, model, model);
        // The preemptive timeout turns a trainer that waits forever on the failed item into a
        // failure after 10 seconds instead of a hung run.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (double x : new double[] {1, -1, 2, 3, 4}) {
                // Each value is passed as both arguments of add.
                trainer.add(x, x);
            }
            assertEquals(4, trainer.getResults());
        });
    }
}
