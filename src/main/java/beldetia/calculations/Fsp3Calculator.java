/*
 * Computes the share of carbon atoms whose hybridization state is 4 (sp3) among all carbon atoms.
 * calculate first rejects molecules that have query, valence, R-group or SRU S-group errors, then
 * calls calcProperty, all between startCalculation and finishCalculation. An optional logger,
 * given through the Builder or the constructor, receives each rejected molecule before the
 * exception is thrown.
 */
package beldetia.calculations;

import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.CalculatorInputValidator;
import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.ProgressableCalculator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the Fsp3 value of a molecule. Fsp3 value is the number of the sp<sup>3</sup>
 * tetrahedral carbon atoms divided by the total number of the carbon atoms.
 */
public class Fsp3Calculator extends ProgressableCalculator<Molecule, Double> {
	
    /**
     * build() passes the stored logger to the constructor, so a builder with no logger set yields
     * a calculator whose calculate skips logging.
     */
    public static class Builder implements CalculatorBuilder<Fsp3Calculator> {
        private CalculatorLogger logger;
        @Override
        public Fsp3Calculator build() {
            return new Fsp3Calculator(logger);
        }
        @Override
        public Fsp3Calculator.Builder setLogger(CalculatorLogger logger) {
            this.logger = logger;
            return this;
        }
        public CalculatorLogger getLogger() {
            return logger;
        }
    }
    
    private final CalculatorLogger logger;
    
    public Fsp3Calculator() {
        this(null);
    }
    
    public Fsp3Calculator(CalculatorLogger logger) {
        this.logger = logger;
    }

	@Override
	public CalculatorFormatter getFormatter() {
		return new CalculatorFormatter();
	}
	
    @Override
    public List<CalculatorInputValidator.CalculatorError> check(Molecule data) {
        // Names the four error kinds to look for; calculate treats an empty result as valid input.
        List<CalculatorInputValidator.CalculatorError> checkList = new ArrayList<CalculatorInputValidator.CalculatorError>();
        checkList.add(CalculatorInputValidator.CalculatorError.QUERY);
        checkList.add(CalculatorInputValidator.CalculatorError.VALENCE);
        checkList.add(CalculatorInputValidator.CalculatorError.RGROUP);
        checkList.add(CalculatorInputValidator.CalculatorError.SRUSGROUP);
        return CalculatorInputValidator.getErrorList(data, checkList);
    }

	@Override
	public Double calculate(Molecule molecule) throws IllegalArgumentException {
        // finishCalculation sits in finally, so it also runs after a validation exception or a
        // cancelled run.
        try {
            startCalculation();
            checkLicense();
            List<CalculatorInputValidator.CalculatorError> checkResults = check(molecule);
            if (!checkResults.isEmpty()) {
                if (logger != null) {
                    logger.log(molecule, "fsp3", new IllegalArgumentException(getErrorMessage(checkResults)));
                }
                throw new IllegalArgumentException(getErrorMessage(checkResults));
            }
            return calcProperty(molecule);
        } finally {
            finishCalculation();
        }
	}

	protected Double calcProperty(Molecule molecule) {
		Molecule mol = molecule;
		// Sgroups are expanded only on the clone from cloneMoleculeWithDocument; a molecule
		// without Sgroups is used directly.
		if (mol.getSgroupCount() > 0) {
			mol = molecule.cloneMoleculeWithDocument();
			mol.expandSgroups();
		}
		mol.calcHybridization();
        int carbonCount = 0;
        int sp3CarbonCount = 0;
		for (MolAtom atom : mol.getAtomArray()) {
            // Cancellation is polled once per atom, and a cancelled run returns NaN instead of a
            // partial ratio.
            if (isCancelled()) {
                cancelCalculation();
                return Double.NaN;
            }
            if(atom.getAtno() == 6) {
                carbonCount++;
                // hybridization state 4 is sp3
                if(atom.getHybridizationState() == 4) {
                    sp3CarbonCount++;
                }
            }
        }
        // Example: 7 carbons, 3 of them in state 4, give 3/7 ≈ 0.4286. With no carbon atoms the
        // division is 0.0/0 and yields NaN.
        return (double)sp3CarbonCount / carbonCount;
	}

	@Override
	public String getProductName() {
		return "Geometry Plugin Group";
	}
	
}
