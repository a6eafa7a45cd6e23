package beldetia.calculator;

import beldetia.calculator.CalculatorInputValidator.CalculatorError;

import java.util.List;

/**
 * A calculation on an input of type I giving a result of type R.
 */
public interface Calculator<I, R> {

    /**
     * Calculates the result.
     * @throws IllegalArgumentException if the input cannot be calculated
     */
    R calculate(I input) throws IllegalArgumentException;

    /**
     * The errors that make the input unfit for the calculation; empty if it is fit.
     */
    List<CalculatorError> check(I input);

    /**
     * Formats the results for the Calculator command.
     */
    default CalculatorFormatter getFormatter() {
        // Numbers get at most two decimals and molecules are written as SMILES; override this to
        // change the headers or output.
        return new CalculatorFormatter();
    }
}
