package beldetia.markush;

/**
 * Calculates a property of one part (the root or a member, without its R-atoms) of a Markush
 * structure.
 *
 * @param <T> the property type
 */
public interface PropertyCalculator<T> {

    /**
     * The molecule excludes expanded R-atoms; map its indexes through MarkushDataProvider.
     */
    T calculate(CalculatorDataProvider cdp);
}
