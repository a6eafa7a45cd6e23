package beldetia.calculations.adme;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.ProgressableCalculator;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Calculator for Blood-brain barrier (BBB) penetration.
 *
 * <p>The calculator cannot handle molecules with Query, Pseudoatom, Reaction, Rgroup atoms, and molecules with valence errors.
 */
public class LogBBCalculator extends ProgressableCalculator<Molecule, LogBBResult> {

    private LogBBTrainingModel trainingModel = new LogBBTrainingModel();

    /**
     * Builder class for LogBBCalculator.
     *
     */
    public static class Builder implements CalculatorBuilder<LogBBCalculator> {
        private CalculatorLogger logger;

        /**
         * Builds a new instance of {@link LogBBCalculator}.
         *
         * @return a new instance of {@link LogBBCalculator}
         */
        @Override
        public LogBBCalculator build() {
            return new LogBBCalculator();
        }

        /**
         * Sets the logger.
         *
         * @param logger the logger
         * @return the builder instance
         */
        @Override
        public CalculatorBuilder<LogBBCalculator> setLogger(CalculatorLogger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Returns the set logger.
         *
         * @return the set logger
         */
        public CalculatorLogger getLogger() {
            return logger;
        }
    }

    /**
     * Weights for logP, TPSA and acceptor count, in the LogBBTrainingModel order, followed by the
     * intercept.
     */
    private static final double[] COEFF = new double[] {
        0.14650455060567222d, -0.011354609798684334d, -0.013031268247057484d,
        0.24420351236676807d
    };

    LogBBCalculator() {}

    /**
     * Returns a string formatter for LogBB values.
     *
     * @return formatter for LogBB values
     */
    public CalculatorFormatter getFormatter() {
        return new CalculatorFormatter() {
            @Override
            protected String convertSingle(Object o) {
				return getAsString(o);
            }

            public boolean needHeader() {
                return true;
            }

			private String getAsString(Object o) {
				if (o instanceof LogBBResult) {
					LogBBResult result = (LogBBResult) o;
					// Output has two decimal places. For example, -0.347 is printed as -0.35.
					DecimalFormat decFormat = new DecimalFormat("0.00");
					return decFormat.format(result.getLogBB());
				} else {
					return o.toString();
				}
			}
        };
    }

    /**
     * Checks the input molecule. It can be invalid (i.e. contain Query, Pseudoatom, Reaction, Rgroup atoms or contain valence errors) or empty. Returns a list of error instances.
     *
     * @param data the input molecule
     * @return a list of error instances
     */
    @Override
    public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
        List<CalculatorInputValidator.CalculatorError> checkList = new ArrayList<CalculatorInputValidator.CalculatorError>();
        checkList.add(CalculatorInputValidator.CalculatorError.QUERY);
        checkList.add(CalculatorInputValidator.CalculatorError.PSEUDOATOM);
        checkList.add(CalculatorInputValidator.CalculatorError.REACTION);
        checkList.add(CalculatorInputValidator.CalculatorError.RGROUP);
        checkList.add(CalculatorInputValidator.CalculatorError.VALENCE);
        checkList.add(CalculatorInputValidator.CalculatorError.NOINPUT);

        return CalculatorInputValidator.getErrorList(data, checkList);
    }

    /**
     * Calculates logBB value for a molecule.
     *
     * @param molecule the input molecule
     * @return the calculated logBB result
     * @throws  IllegalArgumentException  if the molecule contains Query, Pseudoatom, Reaction, Rgroup atoms, or molecules
     * with valence errors
     */
    @Override
    public LogBBResult calculate(Molecule molecule) throws IllegalArgumentException {
        try {
            startCalculation();
            // Work on a clone so that preprocessing never changes the caller's molecule. The clone
            // is the one stored in the result.
            Molecule mol =  molecule.cloneMolecule();
            List<CalculatorInputValidator.CalculatorError> checkResults = check(mol);
            if (!checkResults.isEmpty()) {
                throw new IllegalArgumentException(getErrorMessage(checkResults));
            }
            // The descriptors are computed on the expanded, explicit-H, aromatized form that the
            // coefficients expect.
            mol.expandSgroups();
            Hydrogenize.convertImplicitHToExplicit(mol);
            mol.aromatize();

            sendProgress(0.5f);
            
            // forceData is false, so an empty array marks a plugin failure and aborts the
            // calculation with an exception.
            double[] desc = trainingModel.getDescriptors(mol, false);
            
            // an empty descriptor array signals a failed descriptor computation
            if (desc.length == 0) {
                throw new IllegalArgumentException("Failure in descriptor computation");
            }

            // The last COEFF element is the intercept. The remaining elements weight logP, TPSA
            // and acceptor count, in that order. Unlike HIA, the result is not clamped.
            double logBB = JLinAlg.VDot(COEFF, desc) + COEFF[COEFF.length - 1];

            sendProgress(1.0f);

            return new LogBBResult(logBB, mol);
        } finally {
            // Always called, even when validation or descriptor computation throws.
            finishCalculation();
        }
    }

    /**
     * Returns the product name.
     *
     * @return null
     */
    public String getProductName() {
        return null;
    }
}
