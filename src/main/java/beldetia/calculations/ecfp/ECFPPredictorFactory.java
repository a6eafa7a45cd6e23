/*
 * Builds ECFP predictors; every overload ends in the four-argument form, and the shorter ones fill
 * in one model per available processor, the ECFC descriptor type and the
 * ECFPCoefficient.solubilityCoefficientECFC weights when these are not given.
 */
package beldetia.calculations.ecfp;

import beldetia.calculations.ecfp.ECFPTrainingModel.DescriptorType;

public class ECFPPredictorFactory {

    public static ECFPPredictor createECFPPredictor() {
        return createECFPPredictor(Runtime.getRuntime().availableProcessors());
    }

    public static ECFPPredictor createECFPPredictor(int threadCount) {
        return createECFPPredictor(threadCount, DescriptorType.ECFC, ECFPCoefficient.solubilityCoefficientECFC);
    }

    public static ECFPPredictor createECFPPredictor(DescriptorType type, double[] coefficients) {
        return createECFPPredictor(Runtime.getRuntime().availableProcessors(), type, coefficients);
    }

    public static ECFPPredictor createECFPPredictor(int threadCount, DescriptorType type, double[] coefficients) {
        ECFPPredictionAlgorithm algorithm = new ECFPPredictionAlgorithm();
        // One model per thread, each set to the same descriptor type; a threadCount of zero gives
        // an empty array, and a negative one throws NegativeArraySizeException.
        ECFPTrainingModel[] models = new ECFPTrainingModel[threadCount];
        for (int i = 0; i < models.length; i++) {
            models[i] = new ECFPTrainingModel();
            models[i].setType(type);
        }
        ECFPPredictor predictor = new ECFPPredictor(algorithm, models);
        // Coefficients are set after construction because the predictor forwards them to the
        // algorithm it holds.
        predictor.setCoefficients(coefficients);
        return predictor;
    }

}
