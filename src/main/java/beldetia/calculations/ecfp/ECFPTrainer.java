/*
 * Trainer for molecule-based fits that produce SVDTrainingResult values; both constructors pass
 * straight to ParallelTrainer, one taking a single model and the other a varargs set of models,
 * one per worker thread.
 */
package beldetia.calculations.ecfp;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.ParallelTrainer;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.TrainingModel;
import beldetia.struc.Molecule;

public class ECFPTrainer extends ParallelTrainer<Molecule, SVDTrainingResult> {

    /**
     * implementation for one threaded fitting
     */
    protected ECFPTrainer(FittingAlgorithm<SVDTrainingResult> algorithm,
            DescriptorMatrix descriptorMatrix,
            TrainingModel<Molecule> model) {
        super(algorithm, descriptorMatrix, model);
    }

    /**
     * implementation for multi threaded fitting
     */
    public ECFPTrainer(FittingAlgorithm<SVDTrainingResult> algorithm,
            DescriptorMatrix descriptorMatrix,
            TrainingModel<Molecule>... model) {
        // The public varargs form receives the model array built by ECFPTrainerFactory; the
        // protected single-model form is reachable only from subclasses and this package.
        super(algorithm, descriptorMatrix, model);
    }

}
