/*
 * Computes a prediction from a descriptor vector and trained coefficients, then records whether
 * the result came out as NaN so callers can check validity afterwards.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.pka.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPredictionAlgorithm;
import beldetia.calculations.training.Stat;

public class LogPPredictionAlgorithm extends AtomicContributionBasedPredictionAlgorithm {

    /**
     * Reflects only the latest predict call and starts true before any prediction.
     */
    protected boolean validResult = true;
    protected Ionizer ionizer;

    protected boolean isValidResult() {
        return validResult;
    }

    protected void setIonizer(Ionizer ionizer){
        this.ionizer = ionizer;
    }
    
    /**
     * Element 0 of the passed array is set to zero so the intercept adds nothing; this writes into
     * the caller's array.
     */
    @Override
    public double predict(double[] descriptors){        
        //Filtering
        this.descriptors = filter(descriptors);
        
        //Replacing the intercept value with 0
        if(descriptors.length > 0 && descriptors[0] != 0d)
            descriptors[0] = 0d;

        double result = Stat.multiply(descriptors, this.result.getCoefficient());
        validResult = !Double.isNaN(result);
        return result;
    }
}
