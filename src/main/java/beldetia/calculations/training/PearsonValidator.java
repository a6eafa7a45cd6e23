/*
 * Scores a predictor against known values: each added item is predicted at once, and the
 * prediction and its experimental value are stored in two matched lists. validate then returns the
 * Stat.pearsonR2 value of those two lists.
 */
package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

public class PearsonValidator <TT, CT> implements Validator <TT> {    
    
    protected final Predictor <TT, CT> predictor; 
    protected final List<Double> experimentalValues = new ArrayList<Double>();
    protected final List<Double> predictedValues = new ArrayList<Double>();
    
    public PearsonValidator(PredictionAlgorithm <CT>algorithm, 
                            TrainingModel <TT> trainingModel,
                            CT results) {
        predictor = new FuturePredictor <TT, CT>(algorithm, trainingModel);
        predictor.setTrainingResults(results);
    }

    public PearsonValidator(Predictor <TT, CT> predictor, 
                            CT results) {
        this.predictor = predictor;
        this.predictor.setTrainingResults(results);
    }
    
    public boolean add(TT data, double experimentalValue) {
        // predict returns the value directly, so add waits for each prediction; both lists grow by
        // one per call, keeping index i paired.
        predictedValues.add(predictor.predict(data));
        experimentalValues.add(experimentalValue);
        return true;
    }
    
    public double validate() {
        // Unboxes the values in the order they were added, matching getPrediction; after three
        // adds, both arrays have length three.
        double[] exp = new double[experimentalValues.size()];
        for(int i = 0; i < exp.length; i++) {
            exp[i] = experimentalValues.get(i);
        }
        return Stat.pearsonR2(exp, getPrediction());
    }
    
    /**
     * Calculates the square of the Pearson correlation coefficient for the data
     * added to the validator.
     *
     * @return the square of the Pearson coefficient, therefore it lies between
     *         0 and 1.
     */
    
    public double getR2() {
        // Same value as validate, recomputed from the lists on every call.
        return validate();
    }
    
    public double[] getPrediction() {
        double[] result = new double[predictedValues.size()];
        for(int i = 0; i < result.length; i++)  {
            result[i] = predictedValues.get(i);
        }
        return result;
    }
}
