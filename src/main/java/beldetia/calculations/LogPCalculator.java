/*
 * Predicts logP of one molecule with a LogPPredictor configured once from the builder, optionally
 * adding per-atom and structural increments. calculate standardizes the input with implicit
 * hydrogens, plus a canonical tautomer and partial neutralization when tautomerization was
 * requested. It predicts on that copy and maps the atomic increments back onto the input atoms.
 * The formatter writes logP followed by the increments joined with semicolons, and the header
 * wording depends on whether a pH was given to the builder.
 */
package beldetia.calculations;

import beldetia.calculations.pka.StandardMoleculeCalculator;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorFactory;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class LogPCalculator extends PartitioningCalculator<LogPResult> {

    /**
     * Builder of the LogP calculator.<br>
     */
    @Parameter(description = "LogP Calculator")
    public static class Builder extends PartitioningCalculator.Builder {

        /**
         * Exposed as the increments option; when true, calculate also fills atomic and structural
         * increments and the header gains an increments column.
         */
        @Parameter(name = "increments", shortName = "i", description = "show atomic increments")
        protected boolean calcAtomicIncrements = false;

        /**
         * These two flags are not annotated as parameters, so they are set only through their
         * setters and passed to the predictor by the constructor.
         */
        protected boolean convertOnlyZwitterIonsToMajorForm = false;

        protected boolean predictOnlyTrainables = false;

        protected String trainingId = null;

        @Override
        public LogPCalculator build() {
            return new LogPCalculator(this);
        }

        public boolean isConvertOnlyZwitterIonsToMajorForm() {
            return convertOnlyZwitterIonsToMajorForm;
        }

        public LogPCalculator.Builder setConvertOnlyZwitterIonsToMajorForm(boolean onlyZwitterIonsConvertToMajorForm) {
            this.convertOnlyZwitterIonsToMajorForm = onlyZwitterIonsConvertToMajorForm;
            return this;
        }

        public boolean isPredictOnlyTrainables() {
            return predictOnlyTrainables;
        }

        public LogPCalculator.Builder setPredictOnlyTrainables(boolean predictOnlyTrainables) {
            this.predictOnlyTrainables = predictOnlyTrainables;
            return this;
        }

        public boolean isCalcAtomicIncrements() {
            return calcAtomicIncrements;
        }

        public LogPCalculator.Builder setCalcAtomicIncrements(boolean calcAtomicIncrements) {
            this.calcAtomicIncrements = calcAtomicIncrements;
            return this;
        }

        /**
         * The overrides below only narrow the return type for chained calls.
         */
        @Override
        public LogPCalculator.Builder setChloridIonContentration(double chloridIonContentration) {
            super.setChloridIonContentration(chloridIonContentration);
            return this;
        }

        @Override
        public LogPCalculator.Builder setLogger(CalculatorLogger logger) {
            super.setLogger(logger);
            return this;
        }

        @Override
        public LogPCalculator.Builder setConsiderTautomerization(boolean considerTautomerization) {
            super.setConsiderTautomerization(considerTautomerization);
            return this;
        }

        @Override
        public LogPCalculator.Builder setLogPTrainingId(String logPTrainingId) {
            super.setLogPTrainingId(logPTrainingId);
            return this;
        }

        @Override
        public LogPCalculator.Builder setMethodType(LogPPredictor.MethodType methodType) {
            super.setMethodType(methodType);
            return this;
        }

        @Override
        public LogPCalculator.Builder setMethodWeights(double[] methodWeights) {
            super.setMethodWeights(methodWeights);
            return this;
        }

        @Override
        public LogPCalculator.Builder setNatriumIonConcentration(double natriumIonConcentration) {
            super.setNatriumIonConcentration(natriumIonConcentration);
            return this;
        }

        @Override
        public LogPCalculator.Builder setPH(double pH) {
            super.setPH(pH);
            return this;
        }

        @Override
        public LogPCalculator.Builder setTrainingId(String trainingId) {
            super.setTrainingId(trainingId);
            return this;
        }

        @Override
        public LogPCalculator.Builder setTrainingResult(SVDTrainingResult trainingResult) {
            super.setTrainingResult(trainingResult);
            return this;
        }

        @Override
        public LogPCalculator.Builder setTrainingType(LogPPredictor.TrainingType trainingType) {
            super.setTrainingType(trainingType);
            return this;
        }

    };

    /**
     * Created by the factory when the field initializers run, before the constructor body
     * configures it.
     */
    private final LogPPredictor predictor = LogPPredictorFactory.createLogPPredictor();

    private final CalculatorLogger logger;

    private final boolean calcIncrements;

    /**
     * True when the builder's pH was not NaN; selects the major-microspecies wording in the
     * header.
     */
    private final boolean pHIsSet;

    private final boolean tautomerizationNeeded;

    protected LogPCalculator(LogPCalculator.Builder builder) {
        predictor.setCloridIonConcentration(builder.getChloridIonContentration());
        predictor.setNaKIonConcentration(builder.getNatriumIonConcentration());
        predictor.setLogPMethod(builder.getMethodType());
        double[] weights = builder.getMethodWeights();
        // The weights array must hold at least four entries; the first four are passed on.
        predictor.setWeightOfMethods(weights[0], weights[1], weights[2], weights[3]);
        predictor.setPredictOnlyTrainables(builder.isPredictOnlyTrainables());
        predictor.setOnlyZwitterIonsConvertToMajorForm(builder.isConvertOnlyZwitterIonsToMajorForm());
        // The pH is passed to the predictor even when it is NaN; only pHIsSet records whether it
        // was set.
        predictor.setPH(builder.getPH());
        predictor.setTrainingResults(builder.getCoefficient());
        logger = builder.logger;
        pHIsSet = !Double.isNaN(builder.getPH());
        calcIncrements = builder.calcAtomicIncrements;
        tautomerizationNeeded = builder.isConsiderTautomerization();
    }

    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {

            @Override
            public FormattedResult convert(Object rawResult) {
                if (rawResult instanceof LogPResult) {
                    LogPResult result = (LogPResult) rawResult;
                    StringBuilder builder = new StringBuilder();
                    // Output is the formatted logP and a separator, then the increments with ';'
                    // between them and none after the last, so three increments a, b, c give
                    // a;b;c.
                    builder.append(format(result.getLogP())).append(separator);
                    double[] increments = result.getAtomicIncrements();
                    // LogPResult starts with an empty array, so without increments nothing follows
                    // logP.
                    if (increments != null) {
                        for (int i = 0; i < increments.length; i++) {
                            builder.append(format(increments[i]));
                            if (i < increments.length - 1) {
                                builder.append(";");
                            }
                        }
                    }
                    return new FormattedResult(builder.toString());
                }
                return super.convert(rawResult);
            }

            @Override
            public String getHeader(String subCommand) {
                // subCommand must be non-null, since it is the receiver here. With a pH set, the
                // first column reads logP of major-ms; otherwise it reads logP.
                if (subCommand.equalsIgnoreCase("logpcalculator")) {
                    StringBuilder builder = new StringBuilder("logP" + (pHIsSet ? " of major-ms" : "")).append(separator);
                    if (calcIncrements) {
                        builder.append("increments").append(separator);
                    }
                    return builder.toString();
                }
                return super.getHeader(subCommand);
            }
        };
    }

    @Override
    public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
        List<CalculatorInputValidator.CalculatorError> checkList = new ArrayList<CalculatorInputValidator.CalculatorError>();
        checkList.addAll(CalculatorInputValidator.getDefaultCheckList());
        checkList.add(CalculatorInputValidator.CalculatorError.REACTION);
        checkList.add(CalculatorInputValidator.CalculatorError.RGROUP);
        return CalculatorInputValidator.getErrorList(data, checkList);
    }

    @Command(name = "logpcalculator", group = Command.Group.PARTITIONING, example = "", description = "")
    @Override
    public LogPResult calculate(Molecule molecule) throws IllegalArgumentException {
        // Called before the try, so finishCalculation in finally runs only once startCalculation
        // has returned.
        startCalculation();
        try {
            checkLicense();
            checkData(molecule, "logp", logger);

            // Standardization adds implicit hydrogens and uses the plugin from
            // getTautomerizationPlugin, which is null when tautomerization was not requested. st
            // is kept because its index mapping is needed for the increments.
            StandardMoleculeCalculator st = new StandardMoleculeCalculator.Builder().setImplicitizeHs(true)
                    .setStandardizationPlugin(getTautomerizationPlugin())
                    .build();
            Molecule standard = st.calculate(molecule);
            // The result keeps the input molecule, while predictions use the standardized copy.
            LogPResult result = new LogPResult(molecule);
            result.setLogP(predictor.predict(standard));
            if (calcIncrements) {
                double[] atomicInc = predictor.predictAtomicIncrements(standard);
                // Sized by the input atom count rather than the standardized one, so each entry
                // belongs to an input atom.
                double[] increments = new double[molecule.getAtomCount()];
                for (int i = 0; i < increments.length; i++) {
                    // getModifiedIndex gives the atom's position in the standardized molecule, and
                    // a negative value leaves NaN. For 4 input atoms with atom 2 mapped to -1,
                    // increments[2] is NaN and the other entries are copied from atomicInc.
                    int index = st.getModifiedIndex(i);
                    increments[i] = index < 0 ? Double.NaN : atomicInc[index];
                }
                // Only the first element of the structural increment array is stored.
                result.setIncrements(increments, predictor.predictStructuralIncrement(standard)[0]);
            }
            return result;
        } finally {
            finishCalculation();
        }
    }

    /**
     * Builds a fresh plugin per call that takes the canonical form and partial neutralization, or
     * returns null when tautomerization was not requested. It is protected, so subclasses can
     * change the standardization.
     */
    protected TautomerizationPlugin getTautomerizationPlugin() {
        if (tautomerizationNeeded) {
            TautomerizationPlugin tplugin = new TautomerizationPlugin();
            tplugin.setTakeCanonicalForm(true);
            tplugin.setTakePartialNeutralization(true);
            return tplugin;
        }
        return null;
    }

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

}
