/*
 * Static factory for ECFPTrainer: the short overloads fill in defaults (an SVDFitting algorithm, a
 * new CachedMatrix and the available processor count) and all end in the three-argument method,
 * which makes one fresh ECFPTrainingModel per thread.
 */
package beldetia.calculations.ecfp;

import beldetia.calculations.training.CachedMatrix;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.SVDFitting;
import beldetia.calculations.training.SVDTrainingResult;

public class ECFPTrainerFactory {

    public static final ECFPTrainer createECFPTrainer() {
        return createECFPTrainer(Runtime.getRuntime().availableProcessors());
    }

    public static final ECFPTrainer createECFPTrainer(int threadCount) {
        return createECFPTrainer(new SVDFitting(), new CachedMatrix(), threadCount);
    }

    /**
     * Gives the same result as the three-argument createECFPTrainer with the available processor
     * count as thread count.
     */
    public static final ECFPTrainer createNMRShiftTrainer(FittingAlgorithm<SVDTrainingResult> algorithm, DescriptorMatrix descriptorMatrix) {
        return createECFPTrainer(algorithm, descriptorMatrix, Runtime.getRuntime().availableProcessors());
    }

    public static final ECFPTrainer createECFPTrainer(FittingAlgorithm<SVDTrainingResult> algorithm, DescriptorMatrix descriptorMatrix, int threadCount) {

        // Models keep their default settings here, unlike the predictor factory, which also sets a
        // descriptor type; each thread gets its own instance.
        ECFPTrainingModel[] models = new ECFPTrainingModel[threadCount];
        for (int i = 0; i < models.length; i++) {
            models[i] = new ECFPTrainingModel();
        }
        return new ECFPTrainer(algorithm, descriptorMatrix, models);
    }
}
