/*
 * Trains atom-contribution coefficients through the parallel trainer base class. It installs the
 * same default preprocessor as AtomicContributionBasedPredictor, so molecules are stripped of
 * hydrogens and aromatized before descriptors are taken. Experimental values can be read from a
 * named molecule property, and results are saved through TrainerUtils.
 */
package beldetia.calculations.training;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Traines on methods that take into account the effect of the atom on the given value.
 * 
 * 
 */
public class AtomicContributionBasedTrainer extends
        ParallelTrainer<Molecule, SVDTrainingResult> {

    /**
     * Varargs form that accepts several training models; the other constructor takes exactly one.
     */
    public AtomicContributionBasedTrainer(final FittingAlgorithm<SVDTrainingResult> fitter,
            final DescriptorMatrix descriptorContainer,
            final TrainingModel<Molecule>... models) {
        super(fitter, descriptorContainer, models);
        setPreprocessor(new AtomicContributionBasedPreProcessor());
    }

    public AtomicContributionBasedTrainer(final FittingAlgorithm<SVDTrainingResult> fitter,
            final DescriptorMatrix descriptorContainer,
            final TrainingModel<Molecule> model) {
        super(fitter, descriptorContainer, model);
        setPreprocessor(new AtomicContributionBasedPreProcessor());
    }

    public void add(final Molecule molecule, final String propertyName) {
        try {
            // The property text is parsed with Double.parseDouble. Text that is not a number
            // becomes an IllegalArgumentException in place of the NumberFormatException.
            add(molecule, Double.parseDouble(MPropHandler.convertToString(molecule
                    .properties(), propertyName)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid molecular property value.");
        }
    }

    public void saveResults(final String trainingType, final String trainingName) throws IOException {
        // Hands this trainer to TrainerUtils, which may throw IOException.
        TrainerUtils.saveParameters(trainingType, trainingName, this);
    }

}
