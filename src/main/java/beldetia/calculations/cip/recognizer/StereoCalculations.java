package beldetia.calculations.cip.recognizer;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.sqrt;

class StereoCalculations {

    /**
     * Determines the wedge of the reference bond at the given atom.
     *
     * @param a        The asymmetric atom to examine.
     * @param reference the bond whose wedge is determined
     * @param isAtrop   whether the atom belongs to an atropisomeric center
     * @return Bits to branch in the search at wedge parities:
     *         up or down: if atom a is in an asymmetric environment
     *         error: if atom a has an "ambiguous" wedge parity
     *         0: if atom a is in a symmetric environment,
     *         0: if atom a has no parities at all
     */
    public static int convertWedge(MolAtom a, MolBond reference, boolean isAtrop) {
        int w = 0, n = 0, doubleBondCount = 0;
        int bc = a.getBondCount();

        for (int i = 0; i < bc; i++) {
            MolBond b = a.getBond(i);
            // If there is a double bond on the (asymmetric) atom, we
            // treat it as having a "virtual" ligand (duplo the real
            // ligand) and a "virtual" explicit H (which has no
            // wedge).
            if (b.getType() == 2) {
                doubleBondCount++;
            }
            int flag = b.getStereo1(a);
            if (0 != flag) {
                // 48 is both wedge bits together (16 | 32) and is returned at once as the error
                // value.
                if (flag == 48) {
                    return flag;
                }
                if (n == 0) {
                    w = flag;
                }
                n++;
            }
        }

        // With exactly one wedge on an atom with at most three bonds, the wedge is taken as drawn;
        // double bonded or atropisomeric atoms take the reference's own wedge, or else the
        // opposite of the drawn one.
        if (n == 1 && bc <= 3) {
            if (doubleBondCount == 0 && !isAtrop) {
                return w;
            }
            int referenceFlag = reference.getStereo1(a);
            // this method is called at atom a then there is at least one explicit wedge bond
            // we can use the opposite of the already found wedge bond
            return referenceFlag != 0 ? referenceFlag : (w ^ 0x30);
        }

        return calculateWedgeFromParity(a, reference);
    }

    private static int calculateWedgeFromParity(MolAtom a, MolBond reference) {
        int bc = a.getBondCount();
        // Room for four points: three ligands and the central atom, or four ligands.
        DPoint3[] c = new DPoint3[4];
        int ups = 0, downs = 0;
        int referenceIdx = -1;
        for (int i = 0; i < bc; i++) {
            c[i] = a.getLigand(i).getLocation();
            MolBond b = a.getBond(i);
            if (b == reference) {
                referenceIdx = i;
            }
            int flag = b.getStereo1(a);
            if (flag == 16) {
                // Wedged ligands are lifted or lowered by one unit in z, so the determinant turns
                // the 2D drawing into a 3D orientation.
                c[i].z += 1.0;
                ups++;
            } else if (flag == 32) {
                c[i].z -= 1.0;
                downs++;
            }
        }
        if (referenceIdx < 0) {
            // the reference bond is not a bond of the atom
            return 0;
        }

        // With three ligands the central atom is the fourth point, so every shift is measured from
        // it.
        if (bc == 3) {
            c[3] = a.getLocation();
        }

        if (ups == 0 && downs == 0) {
            // there is no stereo bond -> 0
            return 0;
        }else if (ups == 4 || downs == 4) {
            // every atom has up or down wedge -> 0
            return 0;
        }

        // First parity: the orientation implied by the drawn wedges.
        int p = determinantToParity(c, 2);

        // 0 is not a possible result: the parity is 1, -1 or 3 for a near-flat case, so this test
        // never returns.
        if (p == 0) {
            return 0;
        }

        for (int i = 0; i < bc; i++) {
            c[i] = a.getLigand(i).getLocation();
            c[i].z = 0;
        }
        if (bc == 3) {
            c[3] = a.getLocation();
        }

        // Second parity: the same points with only the reference bond raised; a match means the
        // reference would be drawn up (16), otherwise down (32).
        c[referenceIdx].z = 1.0;
        // check the stereo conformation using the found reference, that was drawn by 2D coordinate
        if (p == determinantToParity(c, 2)) {
            return 16;
        } else {
            return 32;
        }
    }

    /**
     * Computes the parity of the points relative to the fourth point.
     * @param c the four points, the first three are shifted by the fourth
     * @param dim the dimension of the coordinates
     * @return the parity
     */
    private static int determinantToParity(DPoint3[] c, int dim) {
        // Changes the points in place; callers reload the coordinates before using them again.
        for (int i = 0; i < 3; i++) {
            c[i].subtract(c[3]);
        }
        return determinantToParity(c[0].x, c[0].y, c[0].z,
                                   c[1].x, c[1].y, c[1].z,
                                   c[2].x, c[2].y, c[2].z, dim);
    }

    /**
     * Compute parity from the determinant of matrix
     * @return 1 or -1 by the sign of the determinant, 3 if it is too close to zero
     */
    private static int determinantToParity(double ax, double ay, double az,
                                          double bx, double by, double bz,
                                          double cx, double cy, double cz, int dim) {
        final double DET2_THRESHOLD = 1e-16;

        double ab_x = ay * bz - az * by;
        double ab_y = az * bx - ax * bz;
        double ab_z = ax * by - ay * bx;
        double ac_x = ay * cz - az * cy;
        double ac_y = az * cx - ax * cz;
        double ac_z = ax * cy - ay * cx;

        double a_sq = (ax * ax) + (ay * ay) + (az * az);
        double b_sq = (bx * bx) + (by * by) + (bz * bz);
        double c_sq = (cx * cx) + (cy * cy) + (cz * cz);

        if (dim > 2) {
            double ab_sq = ab_x * ab_x + ab_y * ab_y + ab_z * ab_z;
            double ac_sq = ac_x * ac_x + ac_y * ac_y + ac_z * ac_z;

            double ab_l = sqrt(ab_sq);
            double ac_l = sqrt(ac_sq);

            double dx = ab_x / ab_l - ac_x / ac_l;
            double dy = ab_y / ab_l - ac_y / ac_l;
            double dz = ab_z / ab_l - ac_z / ac_l;
            double distance = sqrt(dx * dx + dy * dy + dz * dz);
            // The distance of the two unit normals is measured from both 0 and 2, so nearly
            // parallel and nearly opposite normals both count as flat.
            distance = distance < abs(distance - 2.0) ? distance : abs(distance - 2.0);

            if (distance < 0.1) {
                return 3;
            }
        }

        double rot = ab_x * cx + ab_y * cy + ab_z * cz;
        // The test is scaled by the squared lengths, so the result does not depend on the size of
        // the coordinates; 3 marks a near-zero, undecided determinant.
        if ((rot * rot) < DET2_THRESHOLD * a_sq * b_sq * c_sq) {
            return 3;
        } else {
            return (rot > 0) ? 1 : -1;
        }
    }

    /**
     * Compute atropisomeric stereo value from coordinates.
     *
     * @return ODD, EVEN or UNKNOWN
     */
    public static CIPStereoDescriptorIface.CIPValue.AtropStereoValue calculateValueFromVectors(
            DPoint3 axisToFront, DPoint3 axisFrontToAxisBack, DPoint3 axisToBack) {

        AtropStereoValue result = AtropStereoValue.UNKNOWN;
        // With the axis along z the projection below has no meaning, so only the y signs are
        // flipped when the axis points toward the viewer.
        if (abs(axisFrontToAxisBack.x) < 1e-16 && abs(axisFrontToAxisBack.y) < 1e-16) {
            // Special case, the axis is parallel to the z-axis.

            // invert y-coordinates if axis is pointing outside of the screen
            if (axisFrontToAxisBack.z > 0) {
                axisToFront.y = -axisToFront.y;
                axisToBack.y = -axisToBack.y;
            }
        } else {
            DPoint3 m = new DPoint3(axisFrontToAxisBack);

            // normalize the vector in effective way
            double vectorLength = sqrt(axisFrontToAxisBack.lengthSquare());
            if (vectorLength > 0) {
                m.scale(1. / vectorLength);
            }

            // project axisToBack to the plane orthogonal to vector m
            DPoint3 fmxm = projectPointOntoPlane(axisToBack, m);

            // project axisToFront to the plane orthogonal to vector m
            DPoint3 fxmxm = projectPointOntoPlane(axisToFront, m);

            // find angle
            DPoint3 cross = DPoint3.cross(fmxm, fxmxm);
            // Note that the small percent of approximation errors introduced by the use of the lengthSquares() method
            // should cancel out since they should appear in both the numerator and denominator of the arcsin argument.
            double angle = 0;

            double fmxmLengthSquared = fmxm.lengthSquare();
            double fxmxmLengthSquared = fxmxm.lengthSquare();
            if (fmxmLengthSquared > 0 && fxmxmLengthSquared > 0) {
                // asin gives only 0 to 90 degrees; the sign comes from the scalar product with the
                // axis below.
                angle = asin(sqrt(cross.lengthSquare() / fmxmLengthSquared / fxmxmLengthSquared));
            } else {
                // one of the vectors is zero, so no projection is possible
                result = AtropStereoValue.UNKNOWN;
            }

            // Below 5 degrees the front and back groups are nearly eclipsed and no value is
            // assigned.
            if (abs(angle) < (5 * PI) / 180.) {
                // if the angle is too small, the value is unknown
                result = AtropStereoValue.UNKNOWN;
            } else {
                result = DPoint3.scalar(cross, m) <= 0.0 ? AtropStereoValue.ODD : AtropStereoValue.EVEN;

            }
        }

        return result;
    }

    private static DPoint3 projectPointOntoPlane(DPoint3 point, DPoint3 normal) {
        double scalar = DPoint3.scalar(normal, point);

        DPoint3 projected = new DPoint3(scalar * normal.x, scalar * normal.y, scalar * normal.z);
        projected = DPoint3.subtract(point, projected);

        return projected;
    }

    /**
     * Compute atropisomeric stereo value from coordinates.
     *
     * @return ODD, EVEN, WIGGLY or unknown
     */
    public static CIPStereoDescriptorIface.CIPValue.AxialStereoValue calculateValue(
            DPoint3 axisToFront, DPoint3 axisToBack, DPoint3 axisFrontToAxisBack) {
        AtropStereoValue sv = calculateValueFromVectors(axisToFront, axisFrontToAxisBack, axisToBack);

        switch (sv) {
            case ODD:
                return AxialStereoValue.ODD;
            case EVEN:
                return AxialStereoValue.EVEN;
            case UNKNOWN:
                return AxialStereoValue.UNKNOWN;
            case WIGGLY:
                return AxialStereoValue.WIGGLY;
        }

        // Only reached if a new AtropStereoValue constant is added without a case here.
        return null;
    }

    /**
     * Calculates the maximum of the values passed by <code>values</code>
     * @param values the values to examine
     * @return maximum of the values
     */

    public static int getMaxValue(int[] values) {
        // For an empty array this returns Integer.MIN_VALUE.
        int maxValue = Integer.MIN_VALUE;
        for (int value : values) {
            if (value > maxValue) {
                maxValue = value;
            }
        }
        return maxValue;
    }
}
