/*
 * Iterates n spherical directions (theta, phi) along a spiral from pole to pole: theta follows
 * evenly spaced cosines, and phi advances by 3.6/sqrt(n(1−h²)) per step.
 */
package beldetia.calculations;

import java.util.Iterator;

public class PointsOnSphere implements Iterator<double[]> {

    private int n;
    private double[] angles = new double[2];
    private int k = 0;
    private double phiPrev = 0.0;

    public PointsOnSphere(int n) {
        this.n = n;
    }

    @Override
    public boolean hasNext() {
        return k < n;
    }

    @Override
    public double[] next() {
        double h = -1.0 + 2.0 * k / (double)(n - 1);
        angles[0] = Math.acos(h); // theta
        angles[1] = 0.0; // phi
        if (k != 0 && k != (n-1)) {
            angles[1] = (phiPrev + 3.6 / Math.sqrt( (double)n * (1.0 - h * h))) % (2.0 * Math.PI); 
        }
        phiPrev = angles[1];
        k++;
        // The same array is returned on each call, so callers must copy it before the next.
        return angles;
    }

    @Override
    public void remove() {
        // do nothing
    }
}
