/*
 * Base for calculators that take a Molecule and return a partitioning result of type R, with
 * progress support from ProgressableCalculator. The nested Builder holds the shared settings: logP
 * method type, training type, per-method weights, a training id or preloaded training result,
 * chloride and sodium/potassium concentrations, pH and tautomerization. Subclasses implement build
 * and calculate. getMethodWeights and getCoefficient turn those settings into the weight vector
 * and training coefficients.
 */
package beldetia.calculations;

import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Parameter;
import beldetia.calculator.ProgressableCalculator;
import beldetia.struc.Molecule;

import java.io.IOException;

public abstract class PartitioningCalculator<R> extends ProgressableCalculator<Molecule, R> {

    /**
     * Prefix that setTrainingId puts in front of ids that lack it.
     */
    static final String LOGP_TRAINING_ID_PREFIX = "logp:";


    @Override
    public abstract R calculate(Molecule input) throws IllegalArgumentException;

    public static abstract class Builder
            implements CalculatorBuilder<PartitioningCalculator<?>> {

        /**
         * Set through setLogger; null until then.
         */
        protected CalculatorLogger logger;

        @Parameter(name = "type", shortName = "t")
        protected LogPPredictor.MethodType methodType = LogPPredictor.MethodType.TRUE;

        @Parameter(name = "method", shortName = "m", description = "")
        protected LogPPredictor.TrainingType trainingType = LogPPredictor.TrainingType.WEIGHTED;

        /**
         * Weights in order VG, KLOP, PHYS, USER; used as given only when trainingType is not one
         * of the four single-method types.
         */
        @Parameter(name = "weights", shortName = "w", description =
                "<wVG:wKLOP:wPHYS:wUSER> method weights\n wVG: weight of the VG method\n wKLOP: weight"
                        + " of the KLOP method\n wPHYS: weight of the PHYS method\n wUSER: weight of the user defined method")
        protected double[] methodWeights = new double[]{1.0, 1.0, 1.0, 0.0};

        @Parameter(name = "trainingid", description = "logP training id")
        protected String logPTrainingId;

        /**
         * Defaults to 0.1 for both concentrations; the setters store values as given.
         */
        @Parameter(name = "anion", shortName = "a", description = "[Cl-] concentration, range: [0.0, " +
                "0.25]")
        protected double chloridIonContentration = 0.1d;

        @Parameter(name = "cation", shortName = "c", description = "[Na+] [K+] concentration, range: " +
                "[0.0, 0.25]")
        protected double natriumIonConcentration = 0.1d;

        /**
         * NaN, the default, means no pH is set.
         */
        @Parameter(name = "pH", shortName = "H", description = "gets logp at this pH. Calculation "
                + "uses given protonation state when no pH is set.")
        protected double pH = Double.NaN;

        @Parameter(name = "considertautomerization", description = "consider tautomerization and resonance")
        protected boolean considerTautomerization = false;

        /**
         * When set, getCoefficient uses it instead of loading parameters by training id.
         */
        protected SVDTrainingResult trainingResult = null;

        @Override
        public abstract PartitioningCalculator<?> build();

        public CalculatorLogger getLogger() {
            return logger;
        }

        public double[] getMethodWeights() {
            // Each single-method training type returns a fresh one-hot vector, e.g. KLOPMAN gives
            // {0,1,0,0}. Any other type, such as the default WEIGHTED, returns the stored
            // methodWeights array itself, so later changes to that array show through.
            switch (trainingType) {
                case VG:
                    return new double[]{1.0, 0.0, 0.0, 0.0};
                case KLOPMAN:
                    return new double[]{0.0, 1.0, 0.0, 0.0};
                case PHYSPROP:
                    return new double[]{0.0, 0.0, 1.0, 0.0};
                case USER:
                    return new double[]{0.0, 0.0, 0.0, 1.0};
                default:
                    return methodWeights;
            }
        }

        public String getLogPTrainingId() {
            return logPTrainingId;
        }

        public double getChloridIonContentration() {
            return chloridIonContentration;
        }

        public double getNatriumIonConcentration() {
            return natriumIonConcentration;
        }

        public double getPH() {
            return pH;
        }

        public boolean isConsiderTautomerization() {
            return considerTautomerization;
        }

        @Override
        public Builder setLogger(CalculatorLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setMethodWeights(double[] methodWeights) {
            // Stores the caller's array reference, not a copy.
            this.methodWeights = methodWeights;
            return this;
        }

        public Builder setLogPTrainingId(String logPTrainingId) {
            // Stored as given, without the prefix that setTrainingId adds.
            this.logPTrainingId = logPTrainingId;
            return this;
        }

        public Builder setChloridIonContentration(double chloridIonContentration) {
            this.chloridIonContentration = chloridIonContentration;
            return this;
        }

        public Builder setNatriumIonConcentration(double natriumIonConcentration) {
            this.natriumIonConcentration = natriumIonConcentration;
            return this;
        }

        public Builder setPH(double pH) {
            this.pH = pH;
            return this;
        }

        public Builder setConsiderTautomerization(boolean considerTautomerization) {
            this.considerTautomerization = considerTautomerization;
            return this;
        }

        public SVDTrainingResult getTrainingResult() {
            return trainingResult;
        }

        public Builder setTrainingResult(SVDTrainingResult trainingResult) {
            this.trainingResult = trainingResult;
            return this;
        }

        public LogPPredictor.MethodType getMethodType() {
            return methodType;
        }

        public Builder setMethodType(LogPPredictor.MethodType methodType) {
            this.methodType = methodType;
            return this;
        }

        public Builder setTrainingId(String trainingId) {
            // Null or empty ids are rejected. The prefix is added once: abc becomes logp:abc,
            // while logp:abc is kept.
            if (trainingId == null || trainingId.length() == 0) {
                throw new IllegalArgumentException("Training ID is not set.");
            }
            String trainingIdWithPrefix = trainingId;
            if (!trainingId.startsWith(LOGP_TRAINING_ID_PREFIX)) {
                trainingIdWithPrefix = LOGP_TRAINING_ID_PREFIX + trainingId;
            }
            logPTrainingId = trainingIdWithPrefix;
            return this;
        }

        SVDTrainingResult getCoefficient() {
            // A training result set directly wins over the id. Loading by id returns null on
            // IOException, and null is also returned when neither is set, so callers must handle a
            // missing coefficient.
            if (getTrainingResult() != null) {
                return getTrainingResult();
            } else if (getLogPTrainingId() != null) {
                try {
                    return TrainerUtils.loadParameters(getLogPTrainingId());
                } catch (IOException e) {
                    return null;
                }
            }
            return null;
        }

        public LogPPredictor.TrainingType getTrainingType() {
            return trainingType;
        }

        public Builder setTrainingType(LogPPredictor.TrainingType trainingType) {
            this.trainingType = trainingType;
            return this;
        }
    }

}
