/*
 * Computes logD of a molecule at a list of pH values that is fixed when the calculator is built.
 * The nested Builder collects the pH range, reference pH values, correction library and inherited
 * partitioning settings. The constructor copies them into one LogDPredictor and freezes the pH
 * list. Each calculate call standardizes the input with implicit hydrogens once and asks the
 * predictor for one value per pH, collecting them in a LogDResult in list order. The formatter
 * writes a header with one column per pH and the values in that same order, so both depend on the
 * shared pHValues list.
 */
package beldetia.calculations;

import beldetia.calculations.pka.StandardMoleculeCalculator;
import beldetia.calculations.training.SVDTrainingResult;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class LogDCalculator extends PartitioningCalculator<LogDResult> {

    /**
     * Builder of the LogD calculator.<br>
     */
    @Parameter(description = "LogD Calculator")
    public static class Builder extends PartitioningCalculator.Builder {

        /**
         * Together with upper and step, used only when the inherited single pH is NaN; the
         * defaults 0, 14 and 1 give the 15 values 0, 1, ..., 14.
         */
        @Parameter(name = "lower", shortName = "l", description = "pH lower limit")
        protected double pHLower = 0;

        @Parameter(name = "upper", shortName = "u", description = "pH upper limit")
        protected double pHUpper = 14;

        @Parameter(name = "step", shortName = "s", description = "pH step size")
        protected double pHStep = 1;

        /**
         * The four reference values default to NaN, meaning unset; any that are set are appended
         * after the range or the single pH.
         */
        @Parameter(name = "ref1", shortName = "1", description = "pH reference 1")
        protected double pHRef1 = Double.NaN;

        @Parameter(name = "ref2", shortName = "2", description = "pH reference 2")
        protected double pHRef2 = Double.NaN;

        @Parameter(name = "ref3", shortName = "3", description = "pH reference 3")
        protected double pHRef3 = Double.NaN;

        @Parameter(name = "ref4", shortName = "4", description = "pH reference 4")
        protected double pHRef4 = Double.NaN;

        /**
         * Passed unchanged to the predictor by the constructor; null when not given.
         */
        @Parameter(name = "pkacorrectionlibrary", description = "pKa correction library ID")
        protected String pKaCorrectionLibrary;

        @Override
        public LogDCalculator build() {
            return new LogDCalculator(this);
        }


        /**
         * Builds the pH list in this order: the inherited single pH if it is not NaN, otherwise
         * the range from pHLower up to pHUpper inclusive, then any set reference values. For
         * example, pH NaN, range 7 to 8 with step 0.5 and ref1 6 gives [7.0, 7.5, 8.0, 6.0], while
         * pH 7.4 with the same settings gives [7.4, 6.0]. Values are not deduplicated, so a
         * reference equal to a range value appears twice.
         */
        List<Double> getPHList() {
            List<Double> pHs = new ArrayList<Double>();
            addNotNaN(pHs, pH);
            if (pHs.isEmpty()) {
                // pHStep must be positive for this loop to end; when pHLower exceeds pHUpper no
                // range values are added and only the references remain.
                for (double i = pHLower; i <= pHUpper; i += pHStep) {
                    pHs.add(i);
                }
            }
            addNotNaN(pHs, pHRef1, pHRef2, pHRef3, pHRef4);
            return pHs;
        }

        /**
         * Appends each argument that is not NaN, keeping argument order.
         */
        private void addNotNaN(List<Double> list, double... data) {
            for (int i = 0; i < data.length; i++) {
                if (!Double.isNaN(data[i])) {
                    list.add(data[i]);
                }
            }
        }

        public double getPHLower() {
            return pHLower;
        }

        public LogDCalculator.Builder setPHLower(double pHLower) {
            this.pHLower = pHLower;
            return this;
        }

        public double getPHUpper() {
            return pHUpper;
        }

        public LogDCalculator.Builder setPHUpper(double pHUpper) {
            this.pHUpper = pHUpper;
            return this;
        }

        public double getPHStep() {
            return pHStep;
        }

        public LogDCalculator.Builder setPHStep(double pHStep) {
            this.pHStep = pHStep;
            return this;
        }

        public double getPHRef1() {
            return pHRef1;
        }

        public LogDCalculator.Builder setPHRef1(double pHRef1) {
            this.pHRef1 = pHRef1;
            return this;
        }

        public double getPHRef2() {
            return pHRef2;
        }

        public LogDCalculator.Builder setPHRef2(double pHRef2) {
            this.pHRef2 = pHRef2;
            return this;
        }

        public double getPHRef3() {
            return pHRef3;
        }

        public LogDCalculator.Builder setPHRef3(double pHRef3) {
            this.pHRef3 = pHRef3;
            return this;
        }

        public double getPHRef4() {
            return pHRef4;
        }

        public LogDCalculator.Builder setPHRef4(double pHRef4) {
            this.pHRef4 = pHRef4;
            return this;
        }

        public String getPKaCorrectionLibrary() {
            return pKaCorrectionLibrary;
        }

        public LogDCalculator.Builder setPKaCorrectionLibrary(String pKaCorrectionLibrary) {
            this.pKaCorrectionLibrary = pKaCorrectionLibrary;
            return this;
        }

        /**
         * The overrides below only narrow the return type to this Builder, so chained calls keep
         * access to the LogD setters.
         */
        @Override
        public LogDCalculator.Builder setChloridIonContentration(double chloridIonContentration) {
            super.setChloridIonContentration(chloridIonContentration);
            return this;
        }

        @Override
        public LogDCalculator.Builder setLogger(CalculatorLogger logger) {
            super.setLogger(logger);
            return this;
        }

        @Override
        public LogDCalculator.Builder setConsiderTautomerization(boolean considerTautomerization) {
            super.setConsiderTautomerization(considerTautomerization);
            return this;
        }

        @Override
        public LogDCalculator.Builder setLogPTrainingId(String logPTrainingId) {
            super.setLogPTrainingId(logPTrainingId);
            return this;
        }

        @Override
        public LogDCalculator.Builder setMethodType(LogPPredictor.MethodType methodType) {
            super.setMethodType(methodType);
            return this;
        }

        @Override
        public LogDCalculator.Builder setMethodWeights(double[] methodWeights) {
            super.setMethodWeights(methodWeights);
            return this;
        }

        @Override
        public LogDCalculator.Builder setNatriumIonConcentration(double natriumIonConcentration) {
            super.setNatriumIonConcentration(natriumIonConcentration);
            return this;
        }

        @Override
        public LogDCalculator.Builder setPH(double pH) {
            super.setPH(pH);
            return this;
        }

        @Override
        public LogDCalculator.Builder setTrainingId(String trainingId) {
            super.setTrainingId(trainingId);
            return this;
        }

        @Override
        public LogDCalculator.Builder setTrainingResult(SVDTrainingResult trainingResult) {
            super.setTrainingResult(trainingResult);
            return this;
        }

        @Override
        public LogDCalculator.Builder setTrainingType(LogPPredictor.TrainingType trainingType) {
            super.setTrainingType(trainingType);
            return this;
        }
    }

    /**
     * Filled once in the constructor and read by calculate and the formatter header, so result
     * columns line up with header columns.
     */
    private final List<Double> pHValues = new ArrayList<Double>();

    private final CalculatorLogger clogger;

    /**
     * Field initializers run before the constructor body, so the predictor already exists when the
     * constructor configures it.
     */
    private final LogDPredictor predictor = new LogDPredictor();

    LogDCalculator(LogDCalculator.Builder builder) {
        predictor.setCloridIonConcentration(builder.getChloridIonContentration());
        predictor.setNaKIonConcentration(builder.getNatriumIonConcentration());
        double[] weights = builder.getMethodWeights();
        // The weights array must hold at least four entries; only the first four are used.
        predictor.setWeightOflogPMethods(weights[0], weights[1], weights[2], weights[3]);
        predictor.setLogPTrainingResults(builder.getCoefficient());
        predictor.setTakeTautomerizaiton(builder.considerTautomerization);
        predictor.setpKaCorrectionLibrary(builder.pKaCorrectionLibrary);
        // Copies the list, so later builder changes do not alter this calculator's pH values.
        pHValues.addAll(builder.getPHList());
        clogger = builder.logger;

    }

    public CalculatorFormatter getFormatter() {
        // Anonymous formatter that reads pHValues from the enclosing calculator.
        return new CalculatorFormatter() {
            @Override
            public FormattedResult convert(Object rawResult) {
                StringBuilder builder = new StringBuilder();
                if (rawResult instanceof LogDResult) {
                    List<LogDResult.SingleLogDResult> result = ((LogDResult) rawResult).getLogDValues();
                    // Writes one value per pH, each followed by the separator, in the order
                    // calculate added them.
                    for (int i = 0; i < result.size(); i++) {
                        builder.append(format(result.get(i).getValue())).append(separator);
                    }
                    return new CalculatorFormatter.FormattedResult(builder.toString());

                }
                // Other result types use the base formatting.
                return super.convert(rawResult);
            }

            @Override
            public String getHeader(String subCommand) {
                // Only the logdcalculator subcommand, compared case-insensitively, gets the per-pH
                // header: a column label pH= followed by the formatted value for each entry of
                // pHValues.
                if ("logdcalculator".equalsIgnoreCase(subCommand)) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < pHValues.size(); i++) {
                        builder.append("pH=").append(format(pHValues.get(i))).append(separator);
                    }
                    return builder.toString();
                }
                return super.getHeader(subCommand);
            }
        };
    }

    @Override
    public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
        // Rejects whatever the default checks reject, plus reactions and R-group structures.
        List<CalculatorInputValidator.CalculatorError> checkList = new ArrayList<CalculatorInputValidator.CalculatorError>();
        checkList.addAll(CalculatorInputValidator.getDefaultCheckList());
        checkList.add(CalculatorInputValidator.CalculatorError.REACTION);
        checkList.add(CalculatorInputValidator.CalculatorError.RGROUP);
        return CalculatorInputValidator.getErrorList(data, checkList);
    }


    @Command(name = "logdcalculator", description = "LogD calculator", example = "--lower 7 --upper 8 --step 0.1 mol.sdf", group = Command.Group.PARTITIONING)
    @Override
    public LogDResult calculate(Molecule data) throws IllegalArgumentException {
        try {
            // startCalculation is inside the try, so finishCalculation runs in finally even if it
            // or any later step throws.
            startCalculation();
            checkLicense();
            // The input is validated under the logd label with this calculator's logger before any
            // prediction.
            checkData(data, "logd", clogger);
            LogDResult result = new LogDResult(data);
            // Standardizes once with implicit hydrogens and reuses the standardized copy for every
            // pH; the result keeps the original input molecule.
            Molecule standard = new StandardMoleculeCalculator.Builder().setImplicitizeHs(true).build().calculate(data);
            for (int i = 0; i < pHValues.size(); i++) {
                // For pHValues [7.0, 7.4] this adds two entries, at 7.0 and then at 7.4, each from
                // a separate predictor call.
                result.addLogDValue(new LogDResult.SingleLogDResult(pHValues.get(i), predictor.predict(standard, pHValues.get(i))));
            }
            return result;
        } finally {
            finishCalculation();
        }
    }

    /**
     * Predicts at one given pH, ignoring the configured pH list, and standardizes the molecule
     * again on every call.
     */
    public double calculate(Molecule data, double pH) {
        try {
            startCalculation();
            checkLicense();
            checkData(data, "logd", clogger);
            return predictor.predict(new StandardMoleculeCalculator.Builder().setImplicitizeHs(true).build().calculate(data), pH);
        } finally {
            finishCalculation();
        }
    }

    public String getProductName() {
        return "Partitioning Plugin Group";
    }
}
