package beldetia.struc.interfaces.chemicalgraph.builder;

/**
 * Creates the structure from the values set so far.
 *
 * @param <T> the type of the built structure
 */
public interface Builder<T> {
    /**
     * Takes the values set so far, so every setter call has to come before this one.
     */
    T build();
}
