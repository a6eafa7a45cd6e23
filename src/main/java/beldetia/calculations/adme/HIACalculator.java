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
 * Calculator for Human Intestinal Absorption.
 *
 * <p>The calculator cannot handle molecules with Query, Pseudoatom, Reaction, Rgroup atoms, and molecules with valence errors.
 */
public class HIACalculator extends ProgressableCalculator<Molecule, HIAResult> {

    /**
     * One model instance, and its plugins, are reused by every calculate call on this calculator.
     */
    private HIATrainingModel trainingModel = new HIATrainingModel();

    /**
     * Builder class for HIACalculator.
     *
     */
    public static class Builder implements CalculatorBuilder<HIACalculator> {
        private CalculatorLogger logger;

        /**
         * Builds a new instance of {@link HIACalculator}.
         *
         * @return a new instance of {@link HIACalculator}
         */
        @Override
        public HIACalculator build() {
            return new HIACalculator();
        }

        /**
         * Sets the logger.
         *
         * @param logger the logger
         * @return the builder instance
         */
        @Override
        public CalculatorBuilder<HIACalculator> setLogger(CalculatorLogger logger) {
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
     * Six descriptor weights in the order produced by HIATrainingModel (logP, volume, TPSA,
     * donors, acceptors, rotatable bonds), then the intercept.
     */
    private static final double[] COEFF = new double[]{3.2655042097388014, 0.07353847823745888, -0.11060963163390326, -1.4140282564511015, -2.8733945219248223, -0.6025797617484043, 77.80136728665587};

    HIACalculator() {

    }

    /**
     * Returns a string formatter for HIA values.
     *
     * @return formatter for HIA values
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
				if (o instanceof HIAResult) {
					HIAResult result = (HIAResult) o;
					// Output has one decimal place. For example, 87.46 is printed as 87.5.
					DecimalFormat decFormat = new DecimalFormat("0.0");
					return decFormat.format(result.getHIA());
				} else {
					// Non-result objects, such as error values, are printed with their own
					// toString.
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
     * Calculates HIA value for a molecule.
     *
     * @param molecule the input molecule
     * @return the calculated HIA result
     * @throws  IllegalArgumentException  if the molecule contains Query, Pseudoatom, Reaction, Rgroup atoms, or molecules
     * with valence errors
     */
    @Override
    public HIAResult calculate(Molecule molecule) throws IllegalArgumentException {
        try {
            startCalculation();
            // Work on a clone so that expanding S-groups, adding explicit hydrogens and
            // aromatizing never change the caller's molecule. The clone is the one returned in the
            // result.
            Molecule mol = molecule.cloneMolecule();
            // Validate before any modification. Query, pseudo, reaction, R-group, valence and
            // empty-input errors all abort with their combined message.
            List<CalculatorInputValidator.CalculatorError> checkResults = check(mol);
            if (!checkResults.isEmpty()) {
                throw new IllegalArgumentException(getErrorMessage(checkResults));
            }
            // The descriptor plugins see the expanded, explicit-H, aromatized form. Changing these
            // steps or their order changes the descriptor values the coefficients were fitted to.
            mol.expandSgroups();
            Hydrogenize.convertImplicitHToExplicit(mol);
            mol.aromatize();
            sendProgress(0.3f);
            // forceData is false, so a plugin failure yields an empty array instead of partial
            // values, and partial values never reach the model.
            double[] desc = trainingModel.getDescriptors(mol, false);

            // an empty descriptor array signals a failed descriptor computation
            if (desc.length == 0) {
                throw new IllegalArgumentException("Failure in descriptor computation");
            }

            sendProgress(0.8f);

            // The last COEFF element is added as the intercept, so COEFF holds one weight per
            // descriptor, in descriptor order, followed by that constant.
            double hia = JLinAlg.VDot(COEFF, desc) + COEFF[COEFF.length - 1];
            // The raw linear value is clamped to 0..100 because HIA is a percentage. For example,
            // -4.2 becomes 0 and 103.5 becomes 100.
            if (hia < 0) {
                hia = 0;
            } else if (hia > 100) {
                hia = 100;
            }

            sendProgress(1.0f);

            return new HIAResult(hia, mol);
        } finally {
            // Runs on every exit, including validation and descriptor failures, so each
            // startCalculation is paired with a finish.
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
