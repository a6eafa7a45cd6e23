/*
 * Holds a squared minimum distance and a penalty, and ranks two such measures against a fixed
 * squared threshold. A measure meeting the threshold beats one that does not. Between two that
 * both meet it, or two below it whose squared distances differ by at most EPSILON, the lower or
 * equal penalty wins.
 */
package beldetia.core.util;

public class AtomDistanceMeasure {

    private static final double REQUIRED_MIN_DIST_SQUARE = 1.8972800000000003;
    /**
     * One tenth of the required squared minimum; below-threshold distances this close count as
     * tied.
     */
    private static final double EPSILON = 0.18972800000000004;

    //The worst measure:
    public static AtomDistanceMeasure createWorstMeasure() {
        // Zero distance never meets the threshold, and the maximal penalty loses every penalty
        // comparison.
        return new AtomDistanceMeasure(0.0, Double.MAX_VALUE);
    }

    private double minDistanceSquare;
    private double distancePenalty;

    AtomDistanceMeasure(double minDistanceSquare, double distancePenalty) {
        this.minDistanceSquare = minDistanceSquare;
        this.distancePenalty = distancePenalty;
    }

    public boolean isDistanceBigEnough() {
        return minDistanceSquare >= REQUIRED_MIN_DIST_SQUARE;
    }

    public boolean isBiggerDistance(AtomDistanceMeasure ad) {
        if (isDistanceBigEnough()) {
            return !ad.isDistanceBigEnough() || distancePenalty <= ad.distancePenalty;
        } else if (ad.isDistanceBigEnough()) {
            return false;
        } else if (minDistanceSquare - ad.minDistanceSquare > EPSILON) {
            return true;
        } else if (ad.minDistanceSquare - minDistanceSquare > EPSILON) {
            return false;
        } else {
            return distancePenalty <= ad.distancePenalty;
        }

    }
}
