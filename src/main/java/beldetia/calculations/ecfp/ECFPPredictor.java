/*
 * Parallel molecule predictor that keeps its own references to the per-thread training models and
 * the shared prediction algorithm, so that a descriptor type or coefficient change can reach them
 * after construction.
 */
package beldetia.calculations.ecfp;

import beldetia.calculations.ecfp.ECFPTrainingModel.DescriptorType;
import beldetia.calculations.training.ParallelPredictor;
import beldetia.struc.Molecule;

public class ECFPPredictor extends ParallelPredictor<Molecule, double[]> {


    private ECFPTrainingModel[] models;
    private ECFPPredictionAlgorithm algorithm;

    protected ECFPPredictor(ECFPPredictionAlgorithm algorithm,
            ECFPTrainingModel[] models) {
        super(algorithm, models);
        this.models = models;
        this.algorithm = algorithm;
    }

    @Override
    public double predict(Molecule mol) {
       return super.predict(mol);
    }
    
    public void setDescriptorType(DescriptorType type) {
        // Every per-thread model gets the same type, so all threads compute the same kind of
        // descriptor.
        for (ECFPTrainingModel model : models) {
            model.setType(type);
        }
    }
    
    public void setCoefficients(double[] coeff) {
        // Coefficients go both to the parent as training results and into the algorithm's own
        // copy; the two must change together.
        super.setTrainingResults(coeff);
        algorithm.setCoefficients(coeff);
    }

}
