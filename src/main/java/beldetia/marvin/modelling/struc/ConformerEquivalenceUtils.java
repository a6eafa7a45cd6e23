package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Coordinate access and comparison of conformers of the same molecule.
 */
public final class ConformerEquivalenceUtils {

    private ConformerEquivalenceUtils() {
    }

    /** @return the atom coordinates, one row an atom */
    public static double[][] getMolCoordinates(Molecule m) {
        return getMolCoordinates(m, null);
    }

    /**
     * @param crd an array to fill if it has the right size, else null
     * @return the atom coordinates, one row an atom
     */
    public static double[][] getMolCoordinates(Molecule m, double[][] crd) {
        int n = m.getAtomCount();
        // The array is reused only when its row count matches the atom count. Rows must hold three
        // values.
        if (crd == null || crd.length != n) {
            crd = new double[n][3];
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            crd[i][0] = a.getX();
            crd[i][1] = a.getY();
            crd[i][2] = a.getZ();
        }
        return crd;
    }

    /** Sets the atom coordinates, one row an atom. */
    public static void setMolCoordinates(Molecule m, double[][] crd) {
        // Rows map to atoms by index. Fewer rows leave the remaining atoms unchanged.
        for (int i = 0; i < crd.length; i++) {
            m.getAtom(i).setXYZ(crd[i][0], crd[i][1], crd[i][2]);
        }
    }

    /**
     * The root mean square deviation of two coordinate sets of the same atoms after the best
     * superposition (Kabsch: both centered, then the optimal rotation from the largest eigenvalue
     * of the 4x4 key matrix of the quaternion method).
     */
    public static double rmsd(double[][] a, double[][] b) {
        // Both sets must list the same atoms in the same order.
        int n = a.length;
        if (n == 0) {
            return 0;
        }
        double[] ca = MolGeom.getCenter(a);
        double[] cb = MolGeom.getCenter(b);
        double[][] r = new double[3][3];
        double ga = 0;
        double gb = 0;
        for (int i = 0; i < n; i++) {
            double[] p = new double[3];
            double[] q = new double[3];
            MolGeom.minusVec(a[i], ca, p);
            MolGeom.minusVec(b[i], cb, q);
            ga += MolGeom.dot3D(p, p);
            gb += MolGeom.dot3D(q, q);
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    r[j][k] += p[j] * q[k];
                }
            }
        }
        double[][] f = {
            {r[0][0] + r[1][1] + r[2][2], r[1][2] - r[2][1], r[2][0] - r[0][2], r[0][1] - r[1][0]},
            {r[1][2] - r[2][1], r[0][0] - r[1][1] - r[2][2], r[0][1] + r[1][0], r[0][2] + r[2][0]},
            {r[2][0] - r[0][2], r[0][1] + r[1][0], -r[0][0] + r[1][1] - r[2][2], r[1][2] + r[2][1]},
            {r[0][1] - r[1][0], r[0][2] + r[2][0], r[1][2] + r[2][1], -r[0][0] - r[1][1] + r[2][2]}};
        JLinAlg.Matrix m = new JLinAlg.Matrix(f);
        m.diagonalize();
        // Index 3 is taken as the largest eigenvalue, so the eigenvalues must come in ascending
        // order.
        double lmax = m.aREW[3];
        // ga + gb - 2 lmax is the summed squared distance after the best rotation. Identical sets
        // give lmax = ga = gb and an RMSD of 0. The max with 0 absorbs rounding below zero.
        return Math.sqrt(Math.max(0, (ga + gb - 2 * lmax) / n));
    }
}
