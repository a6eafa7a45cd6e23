package beldetia.calculator;

/**
 * Builds a configured calculator; its {@link Parameter} fields are the command line parameters of
 * the calculator's commands.
 */
public interface CalculatorBuilder<C> {

    /**
     * The runner calls this after setting the Parameter fields and the logger.
     */
    C build();

    /**
     * The result is a CalculatorBuilder, so calls can be chained.
     */
    CalculatorBuilder<C> setLogger(CalculatorLogger logger);
}
