/*
 * Estimates the area covered by the union of atom discs in the x-y plane, each centred on an atom
 * with its van der Waals radius, by Monte Carlo sampling of their bounding rectangle. The result
 * is cached in area and flagged by valid. setM swaps the molecule, rebuilds the radii and clears
 * the flag, while setAccuracy leaves an already cached area untouched.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Random;

public class ProjectionArea {

    private Molecule m = null;
    private double[] radii = null;
    private double area = 0.0;
    private boolean valid = false;
    private double accuracy = 0.0001;


    ProjectionArea(Molecule m) {
        this.m = m;
        radii = getRadii();

    }

    /**
     * For an empty molecule the rectangle stays all zero, so the first batch yields area 0 equal
     * to area0 and the loop ends returning 0.
     */
    private double calculateArea() {
        double area = 0.0;
        // The bounds start at the first atom's disc, so the sampling box fits the molecule. A larger box
        // costs samples but does not bias the estimate.
        double[][] rectangle = new double[2][2];// min max of x, y
        if (m.getAtomCount() > 0) {
            rectangle[0][0] = m.getAtom(0).getX() - radii[0];
            rectangle[0][1] = m.getAtom(0).getX() + radii[0];
            rectangle[1][0] = m.getAtom(0).getY() - radii[0];
            rectangle[1][1] = m.getAtom(0).getY() + radii[0];
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getX() - radii[i] < rectangle[0][0])
                rectangle[0][0] = m.getAtom(i).getX() - radii[i];
            if (m.getAtom(i).getX() + radii[i] > rectangle[0][1])
                rectangle[0][1] = m.getAtom(i).getX() + radii[i];
            if (m.getAtom(i).getY() - radii[i] < rectangle[1][0])
                rectangle[1][0] = m.getAtom(i).getY() - radii[i];
            if (m.getAtom(i).getY() + radii[i] > rectangle[1][1])
                rectangle[1][1] = m.getAtom(i).getY() + radii[i];
        }

        double maxarea = (rectangle[0][1] - rectangle[0][0]) * (rectangle[1][1] - rectangle[1][0]);

        double xRange = (rectangle[0][1] - rectangle[0][0]);
        double yRange = (rectangle[1][1] - rectangle[1][0]);

        long inCounter = 0;
        double r, x, y, xa, ya;
        double area0;
        int nCyc = 10000;
        long nTry = 0;
        int iCyc;

        // A fixed seed makes repeated calls on the same geometry return the same estimate.
        Random ran = new Random(12345678);

        // Monte Carlo sampling until the area estimate converges
        do {
            area0 = area;
            iCyc = nCyc;
            // The first two batches are half size, 5000 samples each while fewer than 10000 have
            // been drawn; later batches use 10000.
            if (nTry < nCyc) iCyc /= 2;
            for (int i = 0; i < iCyc; i++) {
                nTry++;
                r = ran.nextDouble();
                x = rectangle[0][0] + r * xRange;
                r = ran.nextDouble();
                y = rectangle[1][0] + r * yRange;
                // A point counts once even where discs overlap, because the scan stops at the
                // first disc containing it.
                for (int j = 0; j < m.getAtomCount(); j++) {
                    xa = m.getAtom(j).getX();
                    ya = m.getAtom(j).getY();
                    if (Math.sqrt((x - xa) * (x - xa) + (y - ya) * (y - ya)) < radii[j]) {
                        inCounter++;
                        break;
                    }
                }

            }
            // Hit fraction times box area over all samples so far; the loop ends once a batch
            // changes this by no more than accuracy, an absolute tolerance in squared coordinate
            // units.
            area = (maxarea * inCounter) / nTry;

        }
        while (Math.abs(area - area0) > accuracy);

        valid = true;
        return area;
    }

    private Object println(String text) {
        return null;
    }

    /**
     * Returns null without a molecule; otherwise fills one radius per atom, by atomic number, only
     * when the cache is empty.
     */
    public double[] getRadii() {
        if (null == m) return null;
        if (null == radii) {
            radii = new double[m.getAtomCount()];
            for (int i = 0; i < radii.length; i++) {
                radii[i] = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno());
            }
        }
        return radii;
    }

    public double getArea() {
        if (!valid)
            area = calculateArea();
        return area;
    }

    public Molecule getM() {
        return m;
    }

    public void setM(Molecule m) {
        this.m = m;
        // Clearing radii first forces getRadii to rebuild them for the new atom count.
        radii = null;
        radii = getRadii();
        valid = false;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
}
