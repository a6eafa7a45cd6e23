/*
 * Static helpers treat double[] arrays as points or directions: lengths, dot and cross products,
 * sums, differences, averages, angles and normalization, plus geometry routines built on them such
 * as a centred point grid, radius and extension measures and an sp3 shape test. The class keeps no
 * state, but the WriteBack methods, linComb, normalize, normalizeSafe, copyV and moveMCToOrigo
 * change their array arguments in place. Length mismatches are handled in several ways: plus,
 * minus and dot pad or cut to the shorter array, while others throw UnsupportedOperationException
 * or return null.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * This class provides static utility methods for vector operations.
 * 
 */
public class VectorOperations {

	/**
	 * Returns the squared Euclidean length, so {3,4} gives 25 and an empty array gives 0.
	 */
	public static double dot(double[] a) {
		double dot = 0.0;
		for (int i = 0; i < a.length; i++) {
			dot += a[i] * a[i];
		}
		return dot;
	}

	/**
	 * a* a_weight + b*b_weight = target
	 */
	public static void linComb(double[] target, double[] a, double[] b,
			double aweight) {
		// The weights always sum to one, so aweight 0.25 yields 0.25*a + 0.75*b; a and b must be
		// at least as long as target.
		double bweight = 1.0 - aweight;
		for (int i = 0; i < target.length; i++) {
			target[i] = a[i] * aweight + b[i] * bweight;
		}
	}

	/**
	 * Measures the distance from o to each selected point of c and returns their mean when avg is
	 * set, otherwise the smallest; with ringbondhalf each point is replaced by the midpoint of it
	 * and the next selected point.
	 */
	public static double calcRadius(double[] o, double[][] c, int[] sel,
			boolean avg, boolean ringbondhalf) {
		double r = 0.0;
		for (int i = 0; i < sel.length; i++) {
			if (c[i].length != o.length) {
				throw new UnsupportedOperationException();
			}
		}
		for (int i = 0; i < sel.length; i++) {
			double[] p;
			if (ringbondhalf) {
				// The modulo closes the ring, so with sel {2,5,7} the step i=2 pairs c[7] with
				// c[2].
				p = avg(c[sel[i]], c[sel[(i + 1) % sel.length]]);
			} else {
				p = c[sel[i]];
			}
			double d = vectLen(p, o);
			if (avg) {
				r += d;
			} else {
				// The i==0 test seeds r with the first distance, since the starting 0.0 would
				// otherwise always win the minimum.
				if (i == 0 || r > d) {
					r = d;
				}
			}
		}
		// With an empty sel the mean path divides 0.0 by 0 and returns NaN, while the minimum path
		// returns 0.0.
		if (avg) {
			r /= sel.length;
		}
		return r;
	}

	/**
	 * Subtracts the mean point from every row in place, so the rows' mean becomes the origin.
	 */
	public static void moveMCToOrigo(double[][] c) {
		double[] mc = avg(c);
		mc = minus(mc);
		plusWriteBackToAllA(c, mc);
	}

	/**
	 * Lays n points on a grid of spacing sep, filling x first, then y, then z, and centres them; n
	 * of 0 gives null.
	 */
	public static double[][] genCubeRaster(double sep, int n) {
		if (n == 0) {
			return (double[][]) null;
		}
		double[][] ret = new double[n][3];
		int rasx, rasy, rasz;
		if (n > 9) {
			// This is a truncated cube root; for n=20 it gives 2, and the loop below grows the
			// sides to 3, 3, 3 (27 slots).
			int ras = (int) Math.exp(1.0 / 3 * Math.log(n));
			rasx = ras;
			rasy = ras;
			rasz = ras;
		} else {
			// Small counts use a single layer; n=5 starts at 2x2x1 and grows rasx to give 3x2x1.
			int ras = (int) Math.sqrt(n);
			rasx = ras;
			rasy = ras;
			rasz = 1;
		}
		while (rasx * rasy * rasz < n) {
			if (rasx * rasy * rasz < n) {
				++rasx;
			}
			if (rasx * rasy * rasz < n) {
				++rasy;
			}
			if (rasx * rasy * rasz < n) {
				++rasz;
			}
		}
		int s = 0;
		// The s<n guards stop filling early, so the last row or layer may be partial; centring
		// happens afterwards, so the mean of the filled points goes to the origin.
		for (int z = 0; s < n && z < rasz; z++) {
			for (int y = 0; s < n && y < rasy; y++) {
				int x = 0;
				while (s < n && x < rasx) {
					ret[s][0] = sep * x;
					ret[s][1] = sep * y;
					ret[s][2] = sep * z;
					++s;
					++x;
				}
			}
		}
		moveMCToOrigo(ret);
		return ret;
	}

	/**
	 * Returns the component-wise mean, null for null or empty input, and throws if any row's
	 * length differs from the first.
	 */
	public static double[] avg(double[][] c) {
		if (c == null || c.length == 0) {
			return null;
		}
		double[] ret = new double[c[0].length];
		for (int i = 0; i < c.length; i++) {
			if (c[i].length != ret.length) {
				throw new UnsupportedOperationException();
			}
			for (int j = 0; j < ret.length; j++) {
				ret[j] += c[i][j];
			}
		}
		for (int j = 0; j < ret.length; j++) {
			ret[j] /= c.length;
		}
		return ret;
	}

	/**
	 * Rows are averaged only at sel's indices, but the length check runs over every row of c
	 * against row 0.
	 */
	public static double[] avg(double[][] c, int[] sel) {
		if (sel == null || sel.length == 0) {
			return null;
		}
		double[] ret = new double[c[0].length];
		for (int i = 1; i < c.length; i++) {
			if (c[i].length != ret.length) {
				throw new UnsupportedOperationException();
			}
		}
		for (int i = 0; i < sel.length; i++) {
			for (int j = 0; j < ret.length; j++) {
				ret[j] += c[sel[i]][j];
			}
		}
		for (int i = 0; i < ret.length; i++) {
			ret[i] /= sel.length;
		}
		return ret;
	}

	/**
	 * Unlike the two-argument version, a length mismatch here yields null instead of an exception.
	 */
	public static double[] avg(double[] a, double[] b, double[] c, double[] d) {
		if (!(a.length == b.length && a.length == c.length && a.length == d.length)) {
			return null;
		}
		double[] ret = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			ret[i] = (a[i] + b[i] + c[i] + d[i]) / 4;
		}
		return ret;
	}

	public static double[] avg(double[] a, double[] b) {
		if (a.length != b.length) {
			throw new UnsupportedOperationException();
		}
		double[] ret = new double[a.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (a[i] + b[i]) / 2;
		}
		return ret;
	}

	public static double[] avg(double[][] c, int sel1, int sel2) {
		return VectorOperations.avg(c[sel1], c[sel2]);
	}

	/**
	 * Compares squared distances over every pair and takes a single square root at the end; vl<0
	 * marks that no pair has been seen yet.
	 */
	public static double findMaxExtension(double[][] c) {
		if (c.length < 2) {
			return 0.0;
		}
		double vl = -1;
		for (int i = 1; i < c.length; i++) {
			double[] d1 = c[i];
			for (int j = 0; j < i; j++) {
				double[] d2 = c[j];
				double l = VectorOperations.vectLenSquare(d1, d2);
				if (vl < 0 || vl < l) {
					vl = l;
				}
			}
		}
		return Math.sqrt(vl);
	}

	/**
	 * Zero, negative zero and NaN all give 0, since neither comparison holds for them.
	 */
	public static double signum(double d) {
		if (d > 0.0) {
			return 1;
		} else if (d < 0.0) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Checks whether the four neighbours around the center deviate from an sp3
	 * arrangement.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if {@code n} does not contain exactly four points
	 */
	public static boolean isSP3Deformed(double[] center, double[][] n,
			double minLen, double maxAngle, double minOOPAngle) {
		if (n.length != 4) {
			throw new IndexOutOfBoundsException();
		}
		// Neighbours become vectors from the centre; if any row length differs from center's,
		// minus returns null and the next line throws NullPointerException.
		n = minus(n, center);
		for (int i = 0; i < n.length; i++) {
			// Any neighbour nearer than minLen counts as deformed at once.
			if (VectorOperations.vectLen(n[i]) < minLen) {
				return true;
			}
		}
		boolean foundDSep = false;
		boolean allSSep = true;
		for (int i = 0; i < 3; i++) {
			double[] v1 = n[i];
			for (int j = i + 1; j < 4; j++) {
				double[] v2 = n[j];
				if (VectorOperations.angle(v1, v2) > maxAngle) {
					return true;
				}
				// Picks the two indices other than i and j; for i=0, j=2 the scan skips 0 and 2
				// and sets ni1=1, then ni2=3.
				int ni1 = -1, ni2 = -1;
				for (int k = 0; k < 4; k++) {
					if (k == i || k == j) {
						continue;
					}
					if (ni1 != -1) {
						if (ni2 == -1) {
							ni2 = k;
						}
						break;
					}
					ni1 = k;
				}
				// The cross product is normal to the plane of v1 and v2, so the signs of sc1 and
				// sc2 show which side of that plane each remaining neighbour lies on.
				double[] norm = VectorOperations.vectProd(v1, v2);
				double sc1 = VectorOperations.dot(norm, n[ni1]);
				double sc2 = VectorOperations.dot(norm, n[ni2]);
				// The sign product is 1 or 0 unless the two neighbours lie on opposite sides (-1),
				// so the threshold -0.5 keeps same-side or in-plane cases.
				if (VectorOperations.signum(sc1)
						* VectorOperations.signum(sc2) > -0.5) {
					double a1 = VectorOperations.angle(norm, n[ni1]);
					double a2 = VectorOperations.angle(norm, n[ni2]);
					// A neighbour counts as close to the plane when its angle to the normal is
					// within minOOPAngle of a right angle.
					boolean a1ok = Math.abs(a1 - Math.PI / 2) < minOOPAngle;
					boolean a2ok = Math.abs(a2 - Math.PI / 2) < minOOPAngle;
					if (a1ok && a2ok) {
						foundDSep = true;
					} else if (!a1ok && !a2ok) {
						allSSep = false;
					}
				}
			}
		}
		// Not deformed if some same-side pair had both others near its plane, or if no same-side
		// pair had both others away from it.
		if (foundDSep || allSSep) {
			return false;
		}
		return true;
	}

	public static double vectLen(double[] a, double[] b) {
		return Math.sqrt(vectLenSquare(a, b));
	}

	/**
	 * Goes through minus, so arrays of different lengths compare as if the shorter were padded
	 * with zeros.
	 */
	public static double vectLenSquare(double[] a, double[] b) {
		return dot(minus(a, b));
	}

	public static double vectLen(double[] v) {
		return Math.sqrt(dot(v));
	}

	/**
	 * Returns the squared distance between the normalized (a2 - a1) and the
	 * normalized (b2 - b1) vectors.
	 */
	public static double normDistSq(double[] a2, double[] a1, double[] b2,
			double[] b1) {
		double[] va = minus(a2, a1);
		double[] vb = minus(b2, b1);
		// normalize leaves a zero vector unchanged, so a degenerate direction still contributes
		// with length zero.
		normalize(va);
		normalize(vb);
		double[] d = minus(va, vb);
		return dot(d);
	}

	/**
	 * Sums only over the shorter length: {1,2,3} with {4,5} gives 4+10=14.
	 */
	public static double dot(double[] a, double[] b) {
		int l1 = a.length;
		int l2 = b.length;

		double dot = 0.0;
		l1 = (l1 < l2) ? l1 : l2;

		for (int i = 0; i < l1; i++) {
			dot += (a[i] * b[i]);
		}
		return dot;
	}

	public static double[] dot(double s, double[] v) {
		int l = v.length;
		double[] result = new double[l];

		for (int i = 0; i < l; i++) {
			result[i] = s * v[i];
		}

		return result;
	}

	public static void dotWriteBackToA(double s, double[] a) {
		for (int i = 0; i < a.length; i++) {
			a[i] *= s;
		}
	}

	/**
	 * Null or short inputs are padded with zeros to three entries and entries past index 2 are
	 * ignored, so {1,0} x {0,1} gives {0,0,1}.
	 */
	public static double[] vectProd(double[] a, double[] b) {
		double[] c = new double[3];
		double[] aa;
		if (a == null) {
			aa = new double[3];
		} else if (a.length < 3) {
			aa = new double[3];
			for (int i = 0; i < a.length; i++) {
				aa[i] = a[i];
			}
		} else {
			aa = a;
		}
		double[] bb;
		if (b == null) {
			bb = new double[3];
		} else if (b.length < 3) {
			bb = new double[3];
			for (int i = 0; i < b.length; i++) {
				bb[i] = b[i];
			}
		} else {
			bb = b;
		}
		c[0] = aa[1] * bb[2] - aa[2] * bb[1];
		c[1] = aa[2] * bb[0] - aa[0] * bb[2];
		c[2] = aa[0] * bb[1] - aa[1] * bb[0];
		return c;
	}

	public static double[] plus(double[] a, double[] b) {
		return plus(a, b, null);
	}

	/**
	 * A given result array is reused when long enough and otherwise replaced; the longer input's
	 * tail is copied, so {1,2}+{10,20,30} gives {11,22,30}.
	 */
	public static double[] plus(double[] a, double[] b, double[] result) {
		int l1 = a.length;
		int l2 = b.length;

		double[] vmin = (l1 < l2) ? a : b;
		double[] vmax = ((vmin == a) ? b : a);
		if (result == null || result.length < vmax.length) {
			result = new double[vmax.length];
		}
		for (int i = 0; i < vmin.length; i++) {
			result[i] = (a[i] + b[i]);
		}

		for (int i = vmin.length; i < vmax.length; i++) {
			result[i] = vmax[i];
		}

		return result;
	}

	/**
	 * Only the overlapping entries are added; a keeps its length and any extra entries of b are
	 * ignored.
	 */
	public static void plusWriteBackToa(double[] a, double[] b) {
		int l1 = a.length;
		int l2 = b.length;

		double[] vmin = (l1 < l2) ? a : b;

		for (int i = 0; i < vmin.length; i++) {
			a[i] += b[i];
		}
	}

	public static void plusWriteBackToAllA(double[][] a, double[] b) {
		for (int i = 0; i < a.length; i++) {
			plusWriteBackToa(a[i], b);
		}
	}

	public static double angle(double[] aTo, double[] aFrom, double[] bTo,
			double[] bFrom) {
		return angle(minus(aTo, aFrom), minus(bTo, bFrom));
	}

	/**
	 * Works on copies so the inputs stay unchanged; the clamps keep rounding past plus or minus
	 * one from making acos return NaN. A zero vector gives a dot of 0 and so an angle of pi/2.
	 */
	public static double angle(double[] a, double[] b) {
		double[] anorm = Arrays.copyOf(a, a.length);
		double[] bnorm = Arrays.copyOf(b, b.length);
		normalize(anorm);
		normalize(bnorm);
		double adp = dot(anorm, bnorm);
		if (adp < -1) {
			return Math.PI;
		}
		if (adp > 1) {
			return 0;
		}
		return Math.acos(adp);
	}

	public static double[][] minus(double[][] a, double[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i].length != b.length) {
				return (double[][]) null;
			}
		}
		double[][] ret = new double[a.length][];
		for (int i = 0; i < a.length; i++) {
			ret[i] = minus(a[i], b);
		}
		return ret;
	}

	/**
	 * The longer input's tail keeps its sign from the subtraction: {5,5} minus {1,1,1} gives
	 * {4,4,-1}.
	 */
	public static double[] minus(double[] a, double[] b) {
		int l1 = a.length;
		int l2 = b.length;

		double[] vmin = (l1 < l2) ? a : b;
		double[] vmax = ((vmin == a) ? b : a);

		double[] result = new double[vmax.length];

		for (int i = 0; i < vmin.length; i++) {
			result[i] = (a[i] - b[i]);
		}

		if (vmax == a) {
			for (int i = vmin.length; i < vmax.length; i++) {
				result[i] = vmax[i];
			}
		} else {
			for (int i = vmin.length; i < vmax.length; i++) {
				result[i] = -vmax[i];
			}
		}

		return result;
	}

	public static double[] minus(double[] a) {
		double[] result = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = -a[i];
		}
		return result;
	}

	/**
	 * NaN entries match each other here, and 0.0 matches -0.0 through ==.
	 */
	public static boolean equals(double[] a, double[] b) {
		if (a.length != b.length) {
			throw new UnsupportedOperationException("Array size mismatch");
		}
		int i = 0;
		while (i < a.length
				&& (a[i] == b[i] || (Double.isNaN(a[i]) && Double.isNaN(b[i])))) {
			++i;
		}
		return i == a.length;
	}

	public static void minusWriteBackToa(double[] a, double[] b) {
		int l1 = a.length;
		int l2 = b.length;

		double[] vmin = (l1 < l2) ? a : b;

		for (int i = 0; i < vmin.length; i++) {
			a[i] -= b[i];
		}
	}

	public static double dotUsingMetric(double[] x, double[] y, double[] m) {
		double sum = 0.0;
		// The loop runs to the shortest of the three arrays, so a missing metric entry drops that
		// component.
		for (int i = 0; i < Math.min(Math.min(x.length, y.length), m.length); i++) {
			sum += (x[i] * y[i] * m[i]);
		}

		return sum;
	}

	public static double dotUsingMetric(double[] x, double[] m) {
		return dotUsingMetric(x, x, m);
	}

	public static double dot(double[] a, double[] b, double[] m) {
		double sum = 0.0;
		// Only m's length bounds this loop, so a and b must be at least that long.
		for (int i = 0; i < m.length; i++) {
			sum += (a[i] * b[i] * m[i]);
		}

		return sum;
	}

	public static void nullVector(double[] v) {
		for (int i = 0; i < v.length; i++) {
			v[i] = 0.0;
		}
	}

	public static void normalizeSafe(double[] v) {
		normalizeSafe(v, true);
	}

	/**
	 * With expectExtreme set, vectors too short to normalize become zero instead of throwing;
	 * without it every failure throws.
	 */
	public static void normalizeSafe(double[] v, boolean expectExtreme) {

		// NaN or infinite entries throw whatever the flag says.
		if (!isDoubleOK(v)) {
			throw new UnsupportedOperationException("Error with given vector: "
					+ Arrays.toString(v) + " ee: " + expectExtreme);
		}

		double l = vectLen(v);

		if (l == 0.0) {
			if (!expectExtreme) {
				throw new UnsupportedOperationException(
						"Error with given vector");
			} else {
				nullVector(v);
				return;
			}
		}

		for (int i = 0; i < v.length; i++) {
			v[i] /= l;
		}

		if (!isDoubleOK(v)) {
			if (!expectExtreme) {
				throw new UnsupportedOperationException(
						"Error during vector normalization");
			}
			// Division by a length below 1e-6 that overflows counts as a zero vector; larger
			// lengths throw.
			if (l < 0.000001) {
				nullVector(v);
			} else {
				throw new UnsupportedOperationException(
						"Error during vector normalization");
			}

		} else {
			double l2 = vectLen(v);
			if (Math.abs(1.0 - l2) > 0.001) {
				if (!expectExtreme) {
					throw new UnsupportedOperationException(
							"Error during vector normalization");

				} else {
					// For a length under 0.001 whose result still misses unit length, a near-zero
					// result is zeroed and any other result is normalized once more in strict
					// mode.
					if (l < 0.001) {
						if (l2 < 0.001) {
							nullVector(v);
						} else {
							normalizeSafe(v, false);
						}
					} else {
						throw new UnsupportedOperationException(
								"Error during vector normalization");
					}

				}
			}

		}

		return;
	}

	private static boolean isDoubleOK(double d) {
		return !Double.isInfinite(d) && !Double.isNaN(d);
	}

	private static boolean isDoubleOK(double[] d) {
		for (int i = 0; i < d.length; i++) {
			if (!isDoubleOK(d[i])) {
				return false;
			}
		}
		return true;
	}

	public static void normalize(double[] v, double l) {
		for (int i = 0; i < v.length; i++) {
			// A zero length divides by 1, so a zero vector stays unchanged instead of becoming
			// NaN.
			v[i] /= l == 0 ? 1 : l;
		}
	}

	public static void normalize(double[] v) {
		normalize(v, Math.sqrt(dot(v)));
	}

	public static void normalize(double[][] v) {
		for (int i = 0; i < v.length; i++) {
			normalize(v[i]);
		}
	}

	public static void setZero(double[] v) {
		for (int i = 0; i < v.length; i++) {
			v[i] = 0.0;
		}
	}

	public static void copyV(double[] dest, double[] src) {

		for (int i = 0; i < dest.length && i < src.length; i++) {
			dest[i] = src[i];
		}
		// null rest of dest if needed
		for (int i = src.length; i < dest.length; i++) {
			dest[i] = 0.0;
		}
	}

	public static double[] scale(double[] a, double sc, double[] b) {
		// A null b gets a fresh array, and only min(a.length, b.length) entries are written.
		if (b == null) {
			b = new double[a.length];
		}
		int len = Math.min(a.length, b.length);
		for (int i = 0; i < len; ++i) {
			b[i] = sc * a[i];
		}
		return b;
	}

	public static double[] scale(double[] a, double sc) {
		return scale(a, sc, null);
	}

	public static void avgWriteBackToA(double[] a, double[] b) {
		// b must be at least as long as a.
		for (int i = 0; i < a.length; i++) {
			a[i] = 0.5 * (a[i] + b[i]);
		}
	}

}
