/*
 * Builds cross-validators for molecules. Each thread gets its own SVD fitting, atomic-contribution
 * training model and prediction algorithm, plus one full descriptor matrix of size 300. The
 * no-argument form sets the thread count to the number of available processors.
 */
package beldetia.calculations.training;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class to create Validator objects easily.
 */
public class ValidatorFactory {

    /**
     * Returns a Validator that uses SVDFitting algorithm with one thread for each available processor.
     */
    public static <TT, CT> CrossValidator<Molecule, SVDTrainingResult> createAtomicContributionBasedCrossValidator() {
        return createAtomicContributionBasedCrossValidator(Runtime.getRuntime().availableProcessors());
    }

    public static CrossValidator<Molecule, SVDTrainingResult> createAtomicContributionBasedCrossValidator(int threadCount) {
        List<FittingAlgorithm<SVDTrainingResult>> fitting = new ArrayList<FittingAlgorithm<SVDTrainingResult>>();
        List<TrainingModel<Molecule>> models = new ArrayList<TrainingModel<Molecule>>();
        List<PredictionAlgorithm<SVDTrainingResult>> algorithms = new ArrayList<PredictionAlgorithm<SVDTrainingResult>>();

        // One instance of each is added per thread, so the three lists have equal length; a
        // threadCount of zero or less leaves them empty.
        for (int i = 0; i < threadCount; i++) {
            fitting.add(new SVDFitting());
            models.add(new AtomicContributionBasedTrainingModel());
            algorithms.add(new AtomicContributionBasedPredictionAlgorithm());
        }

        // A single matrix instance is passed for all threads.
        DescriptorMatrix matrix = new FullMatrix(300);

        return new CrossValidator<Molecule, SVDTrainingResult>(fitting, models, matrix, algorithms);
    }

}
