package beldetia.markush;

/**
 * Combines properties of Markush structure parts: "and" for parts present together, "or" for
 * alternatives (the members of an R-group).
 *
 * @param <T> the property type
 */
public interface PropertyAggregator<T> {

    /**
     * The assembler passes the part's own value first and the R-group alternatives second.
     */
    T and(T t1, T t2);

    T or(T t1, T t2);
}
