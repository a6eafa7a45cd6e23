package beldetia.util;

/**
 * Symmetric matrix of distances between n points, stored as its lower triangle; the diagonal
 * is zero.
 */
public class DDistanceMatrix {
    private final int n;
    private final double[] d;

    /**
     * @param n the number of points
     */
    public DDistanceMatrix(int n) {
        this.n = n;
        // Zero or one point needs no storage.
        d = new double[n * (n - 1) / 2];
    }

    private static int index(int i, int j) {
        // Symmetric, so (i, j) and (j, i) share a slot. For example, (3, 1) maps to 3*2/2 + 1 = 4
        // of the 6 slots for n = 4.
        return i > j ? i * (i - 1) / 2 + j : j * (j - 1) / 2 + i;
    }

    /**
     * @return the number of points
     */
    public int length() {
        return n;
    }

    public void setDistance(int i, int j, double dist) {
        // The diagonal is not stored, so setting it is ignored.
        if (i != j) {
            d[index(i, j)] = dist;
        }
    }

    public double getDistance(int i, int j) {
        return i == j ? 0.0 : d[index(i, j)];
    }

    /**
     * @return the largest stored distance, 0 for fewer than two points
     */
    public double getMaxDistance() {
        // Starts at 0, so all-negative distances also give 0.
        double max = 0.0;
        for (double x : d) {
            max = Math.max(max, x);
        }
        return max;
    }
}
