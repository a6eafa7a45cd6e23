/*
 * Builds a Tanimoto dissimilarity calculator for bit fingerprints stored as int arrays;
 * setQueryFingerprint must be called before getDissimilarity, which compares each target against
 * that stored query.
 */
package beldetia.descriptors;

import java.text.ParseException;

/**
 * Creates {@link SimilarityCalculator}s of binary fingerprints by metric name.
 */
public final class SimilarityCalculatorFactory {

    private SimilarityCalculatorFactory() {
    }

    /**
     * @param metric the metric: "Tanimoto"
     * @return the calculator
     * @throws ParseException for an unknown metric
     */
    public static SimilarityCalculator<int[]> create(String metric) throws ParseException {
        // The name is trimmed and compared ignoring case, so " TANIMOTO " is accepted.
        if (!"tanimoto".equalsIgnoreCase(metric.trim())) {
            throw new ParseException("Unknown similarity metric: " + metric, 0);
        }
        return new SimilarityCalculator<int[]>() {
            private int[] query;

            @Override
            public void setQueryFingerprint(int[] query) {
                this.query = query;
            }

            @Override
            public float getDissimilarity(int[] target) throws SimilarityException {
                // The same exception is also thrown when no query has been set yet.
                if (query == null || query.length != target.length) {
                    throw new SimilarityException("Fingerprints of different lengths");
                }
                int common = 0;
                int union = 0;
                for (int i = 0; i < target.length; i++) {
                    common += Integer.bitCount(query[i] & target[i]);
                    union += Integer.bitCount(query[i] | target[i]);
                }
                // Example: query 0b1100 and target 0b1010 share 1 bit out of 3 set in either,
                // giving 1 - 1/3 ≈ 0.667; two empty fingerprints give 0, avoiding division by
                // zero.
                return union == 0 ? 0F : 1F - (float) common / union;
            }
        };
    }
}
