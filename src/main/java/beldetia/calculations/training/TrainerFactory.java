/*
 * Builds trainers that combine a fitting algorithm, a descriptor matrix and training models. A
 * listener for "Progress" property changes is registered when one is given. The no-argument
 * variant supplies SVD fitting, a full matrix of size 300 and no listener. The atomic-contribution
 * variants create one model per available processor.
 */
package beldetia.calculations.training;

import java.beans.PropertyChangeListener;

/**
 * Factory class to create a Trainer object easily.
 */
public class TrainerFactory {

    /**
     * Returns a Trainer that uses SVDFitting algorithm and one training model for each available
     * processor.
     */
    public final static AtomicContributionBasedTrainer createAtomicContributionBasedTrainer() {
        // The cast makes the null listener pick the three-argument overload; 300 is passed
        // unchanged to FullMatrix.
        return createAtomicContributionBasedTrainer(new SVDFitting(), new FullMatrix(300), (PropertyChangeListener) null);
    }

    /**
     * Returns a Trainer that uses the given parameters and one training model for each available
     * processor.
     */
    public final static AtomicContributionBasedTrainer createAtomicContributionBasedTrainer(FittingAlgorithm<SVDTrainingResult> algorithm,
                                                                                            DescriptorMatrix matrix,
                                                                                            PropertyChangeListener progressListener) {
        // The model count follows the JVM's processor count; for example, 8 processors give 8
        // separate models handed to the trainer.
        AtomicContributionBasedTrainingModel[] models = new AtomicContributionBasedTrainingModel[Runtime.getRuntime().
            availableProcessors()];

        for (int i = 0; i < models.length; i++) {
            models[i] = new AtomicContributionBasedTrainingModel();
        }

        AtomicContributionBasedTrainer trainer = new AtomicContributionBasedTrainer(algorithm, matrix, models);
        if (progressListener != null) {
            // Only the "Progress" property is subscribed; a null listener skips registration.
            trainer.addPropertyChangeListener("Progress", progressListener);
        }
        return trainer;
    }

    public final static <TT, CT> Trainer<TT, CT> createTrainer(FittingAlgorithm<CT> algorithm,
                                                               DescriptorMatrix matrix,
                                                               PropertyChangeListener progressListener,
                                                               TrainingModel<TT> ... models) {
        // The varargs models array is passed on as given; its length is not checked here.
        ParallelTrainer<TT, CT> trainer = new ParallelTrainer<TT, CT>(algorithm, matrix, models);
        if (progressListener != null) {
            trainer.addPropertyChangeListener("Progress", progressListener);
        }
        return trainer;
    }
}
