package beldetia.core.util.differ;

/**
 * Builds a configured {@link Differ}.
 */
public interface DifferBuilder {

    /**
     * @return a new differ with the settings of this builder
     */
    Differ createDiffer();
}
