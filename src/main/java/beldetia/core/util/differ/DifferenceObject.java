package beldetia.core.util.differ;

/**
 * One difference found between two compared objects.
 */
public interface DifferenceObject {

    /**
     * @return the object of the first structure that differs
     */
    Object getFirst();

    /**
     * @return the object of the second structure that differs
     */
    Object getSecond();

    /**
     * @return the description of the difference
     */
    String getDescription();
}
