package beldetia.struc;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A 4x4 homogeneous transformation matrix of 3D space (rotation, scaling, mirroring and
 * translation). Points are column vectors: p' = M p. {@link #mul(CTransform3D)} multiplies from
 * the right, so in {@code a.mul(b)} the transformation b is applied first.
 */
@PublicAPI
public class CTransform3D implements Serializable {

    private static final long serialVersionUID = -6013454437285785461L;

    /**
     * Row-major; m03, m13 and m23 hold the translation, and the rotation setters reset the bottom
     * row to 0 0 0 1.
     */
    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /** Center of rotations; see {@link #setRotationCenter(DPoint3)}. */
    private double cx, cy, cz;

    /**
     * Creates an identity transformation.
     */
    public CTransform3D() {
        setIdentity();
    }

    /**
     * Creates a copy of a transformation.
     */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    /**
     * Sets the identity transformation; the rotation center becomes the origin.
     */
    public void setIdentity() {
        m00 = m11 = m22 = m33 = 1;
        m01 = m02 = m03 = 0;
        m10 = m12 = m13 = 0;
        m20 = m21 = m23 = 0;
        m30 = m31 = m32 = 0;
        // The rotation center is reset too, so later setRotation calls rotate around the origin.
        cx = cy = cz = 0;
    }

    /**
     * Sets every element of the matrix to zero.
     */
    public void setZero() {
        // The rotation center is kept.
        m00 = m01 = m02 = m03 = 0;
        m10 = m11 = m12 = m13 = 0;
        m20 = m21 = m22 = m23 = 0;
        m30 = m31 = m32 = m33 = 0;
    }

    /**
     * Copies another transformation.
     */
    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
        cx = t.cx; cy = t.cy; cz = t.cz;
    }

    /**
     * Sets the translation part; the rest of the matrix is kept.
     */
    public void setTranslation(double x, double y, double z) {
        // Does not move the rotation center, so a later setRotation, setEuler or setRotationCenter
        // recomputes and overwrites these values.
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * Sets the translation part to the given vector; the rest of the matrix is kept.
     */
    public void setTranslation(DPoint3 v) {
        setTranslation(v.x, v.y, v.z);
    }

    /**
     * Sets the 3x3 part to a rotation by angle phi (radians, counterclockwise when looking
     * against the axis) around the axis (x, y, z) through the rotation center.
     */
    public void setRotation(double x, double y, double z, double phi) {
        // The axis is normalized, so (0, 0, 2) acts like (0, 0, 1).
        double l = Math.sqrt(x * x + y * y + z * z);
        if (l != 0) {
            x /= l;
            y /= l;
            z /= l;
        }
        // For axis z and phi = pi/2: m00 = 0, m01 = -1, m10 = 1, so (1, 0, 0) goes to (0, 1, 0).
        double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
        m30 = m31 = m32 = 0;
        m33 = 1;
        updateCenterTranslation();
    }

    /**
     * Sets the center of rotation: the translation part is set so that the 3x3 part acts
     * around the given point, now and in later {@link #setRotation} calls.
     */
    public void setRotationCenter(DPoint3 c) {
        cx = c.x;
        cy = c.y;
        cz = c.z;
        updateCenterTranslation();
    }

    private void updateCenterTranslation() {
        // t = c - R c, so the center maps onto itself. For a half turn around z with center (1, 0,
        // 0): R c = (-1, 0, 0), t = (2, 0, 0), and c maps back to (1, 0, 0).
        m03 = cx - (m00 * cx + m01 * cy + m02 * cz);
        m13 = cy - (m10 * cx + m11 * cy + m12 * cz);
        m23 = cz - (m20 * cx + m21 * cy + m22 * cz);
    }

    /**
     * Sets the 3x3 part to the rotation given by Euler angles (z-x-z convention):
     * first rotation by psi around z, then by theta around x, then by phi around z.
     */
    public void setEuler(double psi, double theta, double phi) {
        double cps = Math.cos(psi), sps = Math.sin(psi);
        double ct = Math.cos(theta), st = Math.sin(theta);
        double cph = Math.cos(phi), sph = Math.sin(phi);
        m00 = cph * cps - sph * ct * sps; m01 = -cph * sps - sph * ct * cps; m02 = sph * st;
        m10 = sph * cps + cph * ct * sps; m11 = -sph * sps + cph * ct * cps; m12 = -cph * st;
        m20 = st * sps;                   m21 = st * cps;                    m22 = ct;
        m30 = m31 = m32 = 0;
        m33 = 1;
        updateCenterTranslation();
    }

    /**
     * @return the Euler angles {psi, theta, phi} of the rotation part (see
     * {@link #setEuler(double, double, double)}), the scaling divided out
     */
    public double[] getEuler() {
        double s = getScale();
        if (s == 0) {
            return new double[3];
        }
        // Clamped because rounding can push the value just past 1, where acos returns NaN.
        double r22 = Math.max(-1, Math.min(1, m22 / s));
        double theta = Math.acos(r22);
        double psi, phi;
        // When sin(theta) is near zero, psi and phi both turn around z and only their combination
        // is known, so phi is set to 0.
        if (Math.abs(Math.sin(theta)) > 1e-12) {
            psi = Math.atan2(m20 / s, m21 / s);
            phi = Math.atan2(m02 / s, -m12 / s);
        } else { // rotation around z only
            psi = Math.atan2(m10 / s, m00 / s) * (r22 > 0 ? 1 : -1);
            phi = 0;
        }
        return new double[] {psi, theta, phi};
    }

    /**
     * Multiplies this matrix by another one from the right: this = this * t.
     */
    public void mul(CTransform3D t) {
        // Both operands are copied first, so t may be this object itself.
        double[] a = toArray(), b = t.toArray(), r = new double[16];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                double v = 0;
                for (int k = 0; k < 4; ++k) {
                    v += a[4 * i + k] * b[4 * k + j];
                }
                r[4 * i + j] = v;
            }
        }
        // The rotation center is not changed.
        fromArray(r);
    }

    /**
     * Inverts the matrix. A singular matrix is left unchanged.
     */
    public void invert() {
        double[] a = toArray();
        double[] inv = new double[16];
        for (int i = 0; i < 4; ++i) {
            // Indices 0, 5, 10 and 15 are the diagonal, so inv starts as the identity.
            inv[5 * i] = 1;
        }
        // Gauss-Jordan elimination with partial pivoting
        for (int c = 0; c < 4; ++c) {
            int p = c;
            for (int r = c + 1; r < 4; ++r) {
                if (Math.abs(a[4 * r + c]) > Math.abs(a[4 * p + c])) {
                    p = r;
                }
            }
            // Only an exact zero pivot counts as singular; the fields are untouched because only
            // the local copy was changed.
            if (a[4 * p + c] == 0) {
                return;
            }
            for (int k = 0; k < 4; ++k) {
                double x = a[4 * c + k]; a[4 * c + k] = a[4 * p + k]; a[4 * p + k] = x;
                x = inv[4 * c + k]; inv[4 * c + k] = inv[4 * p + k]; inv[4 * p + k] = x;
            }
            double d = a[4 * c + c];
            for (int k = 0; k < 4; ++k) {
                a[4 * c + k] /= d;
                inv[4 * c + k] /= d;
            }
            for (int r = 0; r < 4; ++r) {
                double f = a[4 * r + c];
                if (r != c && f != 0) {
                    for (int k = 0; k < 4; ++k) {
                        a[4 * r + k] -= f * a[4 * c + k];
                        inv[4 * r + k] -= f * inv[4 * c + k];
                    }
                }
            }
        }
        // The rotation center is kept as it was.
        fromArray(inv);
    }

    /**
     * Transforms a point in place by the affine part of the matrix; the bottom row is not a
     * projective divisor (a uniform scaling sets m33 to the scale too).
     */
    public void transform(DPoint3 p) {
        // The old coordinates are saved first because each new coordinate uses all three.
        double x = p.x, y = p.y, z = p.z;
        p.x = m00 * x + m01 * y + m02 * z + m03;
        p.y = m10 * x + m11 * y + m12 * z + m13;
        p.z = m20 * x + m21 * y + m22 * z + m23;
    }

    /**
     * @return the determinant of the 3x3 part
     */
    public double determinant() {
        return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20)
            + m02 * (m10 * m21 - m11 * m20);
    }

    /**
     * @return the determinant of the 2x2 part acting in the xy plane; negative for a mirroring
     */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    /**
     * @return the scaling factor: the signed cube root of the 3x3 determinant
     */
    public double getScale() {
        // Math.cbrt keeps the sign, so a mirroring gives a negative scale; uniform scaling by 2
        // gives determinant 8 and scale 2.
        return Math.cbrt(determinant());
    }

    /**
     * Sets the scaling factor by multiplying the 3x3 part; the translation is kept.
     */
    public void setScale(double s) {
        // Dividing by the absolute value keeps the sign: old scale -2 and s = 3 give f = 1.5 and a
        // new scale of -3.
        double old = Math.abs(getScale());
        if (old == 0) {
            return;
        }
        double f = s / old;
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    /**
     * @return true if the transformation mixes the z coordinate with the x and y coordinates,
     * i.e. it is not a 2D transformation
     */
    public boolean is3d() {
        // Scaling along z or a z translation alone does not count.
        return m02 != 0 || m12 != 0 || m20 != 0 || m21 != 0;
    }

    /**
     * Writes the 16 matrix elements row by row as floats.
     */
    public void write16floats(ObjectOutput out) throws IOException {
        for (double v : toArray()) {
            // Precision drops to float, so reading back does not restore the exact doubles; the
            // rotation center is not written.
            out.writeFloat((float) v);
        }
    }

    /**
     * Reads the 16 matrix elements written by {@link #write16floats(ObjectOutput)}.
     */
    public void read16floats(ObjectInput in) throws IOException {
        double[] a = new double[16];
        for (int i = 0; i < 16; ++i) {
            a[i] = in.readFloat();
        }
        fromArray(a);
    }

    private double[] toArray() {
        return new double[] {m00, m01, m02, m03, m10, m11, m12, m13,
                             m20, m21, m22, m23, m30, m31, m32, m33};
    }

    private void fromArray(double[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }

    @Override
    public String toString() {
        return "[" + m00 + " " + m01 + " " + m02 + " " + m03 + "; "
            + m10 + " " + m11 + " " + m12 + " " + m13 + "; "
            + m20 + " " + m21 + " " + m22 + " " + m23 + "; "
            + m30 + " " + m31 + " " + m32 + " " + m33 + "]";
    }
}
