package beldetia.calculations.training.logp;

import beldetia.calculations.training.Predictor;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculator.Parameter;
import beldetia.struc.Molecule;

/**
 * Prediction side of the logP model; the type parameters tie it to molecules as input and SVD
 * training results as parameters.
 */
public interface LogPPredictor extends Predictor<Molecule, SVDTrainingResult> {

    /**
     * Sets the relative weights of four methods used when the weighted training set is combined.
     */
    public void setWeightOfMethods(double f1, double f2, double f3, double f4);

    /**
     * Chloride ion concentration used by the prediction.
     */
    public void setCloridIonConcentration(double c);

    /**
     * Combined sodium and potassium ion concentration used by the prediction.
     */
    public void setNaKIonConcentration(double c);

    public void setLogPMethod(MethodType type);

    /**
     * Returns one increment per atom of the given molecule.
     */
    public double[] predictAtomicIncrements(Molecule data);

    /**
     * Returns one row of atomic increments per input molecule, in input order.
     */
    public double[][] predictAtomicIncrements(Molecule... data);

    /**
     * Returns one predicted logP per input molecule, in input order.
     */
    public double[] predict(Molecule... data);

    /**
     * Number of worker threads this predictor uses.
     */
    public int getThreadCount();

    public double[] predictStructuralIncrement(Molecule... data);

    /**
     * Sets the pH profile for which the logP should be predicted.
     * The default pH is -1, which means that the prediction of the input
     * molecules doesn't need standardization.
     * By setting the pH, the molecule will be converted to it's predominant
     * form at given pH. In this case the prediction will be based on
     * the predominant installments of the molecules.
     *
     * @param pH the pH profile at the logP is predicted
     */
    public void setPH(double pH);

    /**
     * If set to true it converts only zwitter ions to the predominant form.
     * Otherwise it converts all acids(pka < pH) and bases(pka > pH) to
     * the predominant form.
     * This method has no effect unless {@setPH(double)} is called.
     */
    public void setOnlyZwitterIonsConvertToMajorForm(boolean b);

    /**
     * Return a double array containing:
     * 1) the predicted logP
     * 2) the standard deviation of the logP data used during the training.
     */
    public double[] predictWithError(Molecule data);

    /**
     * The training set of the logP parameters.
     */
    public enum TrainingType {
        /**
         * The names given in Parameter annotations are the external option values, so renaming
         * them changes what callers must pass.
         */
        @Parameter(name = "vg")
        VG,
        @Parameter(name = "klop")
        KLOPMAN,
        @Parameter(name = "phys")
        PHYSPROP,
        @Parameter(name = "user")
        USER,
        @Parameter(name = "weighted")
        WEIGHTED
    }


    /**
     * The type of the predicted logP value.
     */
    public enum MethodType {
        /**
         * The value is calculated confugation
         * independently.
         */
        @Parameter(name = "logPMicro")
        IONIC,
        /** The value is calculated at neutral molecule formula
         * and from this value the logKow at the given pH (default:7) is
         * calculated */
        NEUTRAL,
        /** The value is calculated for molecules which could have differenet
         * charge and protonation state due to ionixation but could be in
         * equilibrium in an aqueous system */
        @Parameter(name = "logPTrue")
        TRUE,
        /**
         * The value is calculated based on normal logP values for acids and bases
         * and logD values for amphoters at the given pH (default:7)
         */
        AMPHOTER,

        /**
         * Has no Parameter name, so it cannot be chosen by an external option name.
         */
        NONE
    }

}
