package beldetia.descriptors;

/**
 * Computes the dissimilarity of target descriptors to a query descriptor.
 *
 * @param <T> the descriptor type
 */
public interface SimilarityCalculator<T> {

    /**
     * Set this before any getDissimilarity call; the factory's Tanimoto calculator throws while no
     * query is set.
     */
    void setQueryFingerprint(T query);

    /**
     * @param target the target descriptor
     * @return the dissimilarity, 0 for identical descriptors
     * @throws SimilarityException if the descriptors cannot be compared
     */
    float getDissimilarity(T target) throws SimilarityException;
}
