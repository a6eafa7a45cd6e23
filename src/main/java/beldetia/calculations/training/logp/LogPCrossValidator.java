/*
 * Runs leave-one-out cross-validation of the user-trained logP model. Molecules are preprocessed
 * at the chosen pH when added and kept in a list in the order they are accepted. For each row, the
 * task trains an SVD model on all other rows and predicts the held-out molecule using only the
 * user model's weight.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.CrossValidator;
import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.MatrixWrapper;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class LogPCrossValidator extends CrossValidator<Molecule, double[]> {

    protected LogPCrossValidator(int threadCount) {
        super(new LogPCrossValidationTask(threadCount));
    }

    protected static class LogPCrossValidationTask extends CrossValidationTask<Molecule, double[]> {

        /**
         * Receives a molecule only when the base add accepts it, so it stays in the same order as
         * the accepted additions.
         */
        protected ArrayList<Molecule> moleculeSet = new ArrayList<Molecule>();

        private LogPPredictionPreProcessor preProcessor = new LogPPredictionPreProcessor();

        private ArrayList<Double> postProcessedExpValues = new ArrayList<Double>();

        public LogPCrossValidationTask(int threadCount) {
            super(new ArrayList<>(), new ArrayList<>(), new FullMatrix(300), new ArrayList<>());

            this.threadCount = threadCount;
            trainingModels.add(new LogPUserModel());
        }



        @Override
        public double[] call() throws Exception {
            // Copies the experimental values at each run so that leave-one-out removals work on a
            // fresh list.
            postProcessedExpValues.clear();
            for (int i=0; i < experimentalValues.size(); i++) {
                postProcessedExpValues.add(experimentalValues.get(i));
            }
            return super.call();
        }

        /**
         * Leave-one-out: the model is trained on every row except rowIndex and then predicts that
         * molecule. Any failure gives NaN for that row.
         */
        @Override
        protected double getPredictedValue(int rowIndex, int threadIndex) {
            LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer();

            double prediction = Double.NaN;
            MatrixWrapper filteredMatrix = new MatrixWrapper(descriptorMatrix);
            List<Double> filteredValues = new ArrayList<Double>();
            filteredValues.addAll(postProcessedExpValues);
            // setState hides the held-out row from the wrapper; remove with an int argument drops
            // that same index from the value list, so row j and value j stay paired.
            filteredMatrix.setState(rowIndex, false);
            filteredValues.remove(rowIndex);

            try {
                for (int j = 0; j < filteredMatrix.getRowCount(); j++) {
                    trainer.add(filteredMatrix.getRow(j), filteredValues.get(j));
                }
                SVDTrainingResult coeff = trainer.getResults();

                LogPPredictor predictor = LogPPredictorFactory.createLogPPredictor(1);
                // All weight goes to the user-trained results, so only the model trained here
                // affects the prediction.
                predictor.setWeightOfMethods(0,0,0,1);
                predictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
                predictor.setTrainingResults(coeff);
                prediction = predictor.predict(moleculeSet.get(rowIndex));

            } catch (Exception e) {
                // ignored, the row keeps NaN
            }

            return prediction;
        }
    }

    @Override
    public boolean add(Molecule data, double experimentalValue) {
        // The preprocessed molecule is the one passed to the base add and stored, so setPH only
        // affects molecules added after it.
        data = ((LogPCrossValidationTask) crossValidation.getTask()).preProcessor.preprocess(data);
        if (super.add(data, experimentalValue)) {
            ((LogPCrossValidationTask) crossValidation.getTask()).moleculeSet.add(data);
            return true;
        }

        return false;
    }

    public void setPH(double pH) {
        ((LogPCrossValidationTask) crossValidation.getTask()).preProcessor.setPH(pH);
    }

}
