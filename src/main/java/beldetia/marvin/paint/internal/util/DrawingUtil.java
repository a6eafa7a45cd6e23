package beldetia.marvin.paint.internal.util;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DrawingUtil {

    @Deprecated
    public static Pattern CARET_TO_REMOVE_PATTERN = Pattern.compile("\\\\{0,1}\\^{1}(\\p{Alnum}{1})");

    public static void calcLadderTypePolymerBracket(DPoint3 p1, DPoint3 p2,
                                                    DPoint3 p3, DPoint3 p4,
                                                    DPoint3[] u) {
        // Points 0.7 of the way along each bond mark where the bracket crosses it; the -0.25
        // extensions lengthen the bracket a quarter of its span past each crossing.
        DPoint3 np1 = GeomUtil.calcDividingPoint(p1, p2, 0.7);
        DPoint3 np2 = GeomUtil.calcDividingPoint(p3, p4, 0.7);
        u[0] = GeomUtil.calcDividingPoint(np1, np2, -0.25);
        u[1] = GeomUtil.calcDividingPoint(np2, np1, -0.25);
        // Midpoint of the first ends of both bonds, used to choose the side the bracket end ticks
        // point to.
        DPoint3 p1f = new DPoint3((p1.x + p3.x) / 2.0,
                (p1.y + p3.y) / 2.0,
                (p1.z + p3.z) / 2.0);
        DPoint3[] qs = GeomUtil.calcBracketEndPoints(u, p1f, 0.385);
        u[2] = qs[0];
        u[3] = qs[1];
    }

    /**
     *
     * @param p0 2D or 3D point
     * @param p1 2D or 3D point
     * @param c  2D or 3D point
     */
    public static double calculateAngle2D(DPoint3 p0, DPoint3 p1, DPoint3 c) {
        double p, d0, d1;
        double dx = p0.x - c.x;
        double dy = p0.y - c.y;
        d0 = Math.sqrt(dx * dx + dy * dy);
        dx = p1.x - c.x;
        dy = p1.y - c.y;
        d1 = Math.sqrt(dx * dx + dy * dy);
        // A point coinciding with the centre gives no direction, so 0 is returned instead of
        // dividing by zero. Only x and y are used, so z is ignored for 3D points.
        if (d0 == 0 || d1 == 0) {
            return 0;
        }
        // Rounding can push the cosine slightly outside [-1, 1], where Math.acos returns NaN.
        p = ((p0.x - c.x) * (p1.x - c.x) + (p0.y - c.y) * (p1.y - c.y)) / (d0 * d1);
        p = Math.max(-1.0, Math.min(1.0, p));
        return Math.acos(p);
    }


    @Deprecated
    public static double[][] getBracketCoords(Sgroup sg) {
        return GeomUtil.getBracketCoords(sg);
    }

    /**
     * This method calculates the side brackets of a superatom group
     * from the atoms inside that group.
     *
     * @param sg given superatom group
     * @return bracket coordinates
     */
    @Deprecated
    public static double[][] getBracketCoordsfromChildren(Sgroup sg) {
        return GeomUtil.getBracketCoordsfromChildren(sg);
    }

    /**
     * This method calculates the side brackets of
     * a linear repeating unit group
     *
     * @param sru
     * @return bracket coordinates
     */
    @Deprecated
    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup sru) {
        return GeomUtil.getSimpleBracketCoords(sru);
    }

    /**
     * This method calulates the side brackets of a repeating unit
     *
     * @param sru
     * @return bracket coordinates
     */
    public static double[][] getBracketCoords(RepeatingUnitSgroup sru) {
        double[][] coords = new double[2][];

        MolBond[] b = sru.getTailCrossingBonds();
        coords[0] = getBracketCoords(b, sru);

        b = sru.getHeadCrossingBonds();
        coords[1] = getBracketCoords(b, sru);

        return coords;
    }

    /**
     * Calculates the bracket coordinates for a pair of crossing bonds.
     *
     * @param b   array of cross-bonds
     * @param sru current repeating unit
     */
    public static double[] getBracketCoords(MolBond[] b, RepeatingUnitSgroup sru) {
        double[] coords = new double[9];

        // The atom found inside the group is passed first so the bracket is placed 0.7 along each
        // bond measured from inside the unit. Both arrays must hold at least two bonds.
        MolAtom inSgroup0 = sru.indexOf(b[0].getAtom1()) > -1 ? b[0].getAtom1() : b[0].getAtom2();
        MolAtom inSgroup1 = sru.indexOf(b[1].getAtom1()) > -1 ? b[1].getAtom1() : b[1].getAtom2();

        DPoint3[] q = new DPoint3[4];
        calcLadderTypePolymerBracket(inSgroup0.getLocation(),
                b[0].getOtherAtom(inSgroup0).getLocation(),
                inSgroup1.getLocation(),
                b[1].getOtherAtom(inSgroup1).getLocation(), q);
        // Orders the two bracket ends so their y order depends on which side q[2] lies; the caller
        // relies on a fixed orientation of coords[0..5].
        if (q[0].x < q[2].x) {
            if (q[0].y > q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        } else {
            if (q[0].y < q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        }

        coords[0] = q[0].x;
        coords[1] = q[0].y;
        coords[2] = q[0].z;
        coords[3] = q[1].x;
        coords[4] = q[1].y;
        coords[5] = q[1].z;
        // Slots 6 to 8 are always zero.
        coords[6] = 0.0;
        coords[7] = 0.0;
        coords[8] = 0;
        return coords;
    }

    private static DPoint3 divideSegment(DPoint3 q0, DPoint3 q1, double d) {
        DPoint3 position = new DPoint3();
        // r = d/(L-d) puts the point at distance d from q0 along q0→q1; e.g. L=10, d=2 gives
        // r=0.25, x = (0.25*q1.x + q0.x)/1.25, which is 0.2 of the way. Only x and y are set, z
        // stays at the DPoint3 default; d equal to L divides by zero.
        double r = d / (q0.distance(q1) - d);
        position.x = (r * q1.x + q0.x) / (1 + r);
        position.y = (r * q1.y + q0.y) / (1 + r);
        return position;
    }

    /**
     * This method calculates the subscript and superscript position.
     *
     * @param subScriptBounds
     * @param superScriptBounds
     * @param q                 original bracket points
     * @return subscript position and superscript position
     */
    public static DPoint3[] calcScriptPosition(Rectangle2D subScriptBounds, Rectangle2D superScriptBounds, DPoint3[] q) {
        DPoint3[] sc = new DPoint3[2];
        // A zero-length bracket has no direction, so no positions are returned.
        if (q[0].distance(q[1]) == 0) {
            return null;
        }
        // Forces q[0] to be the upper end (larger y); tick points q[2] and q[3] are swapped with
        // it to stay paired. The caller's array is changed in place.
        if (q[0].y < q[1].y) {
            DPoint3 tmp0 = q[0];
            q[0] = q[1];
            q[1] = tmp0;
            DPoint3 tmp2 = q[2];
            q[2] = q[3];
            q[3] = tmp2;
        }
        // The four branches pick the quadrant of the tick q[2] relative to q[0]; inside each, the
        // 45 degree test separates steep from shallow brackets. The constants 2, 4 and 8 are pixel
        // spacings from the bracket.
        if (q[0].x <= q[2].x && q[0].y > q[2].y) {
            if (GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0.0), q[0], q[1]) > Math.PI / 4) {
                sc[1] = new DPoint3(q[1].x - superScriptBounds.getWidth() - 2, q[1].y + 2, 0.0);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.getHeight());
                sc[0].y += subScriptBounds.getHeight() * 2;
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.getWidth());
                sc[1].x -= superScriptBounds.getWidth() + 2;
                sc[1].y += 2;
                sc[0] = new DPoint3(q[0].x - subScriptBounds.getWidth() - 2, q[0].y + subScriptBounds.getHeight(), 0.0);
            }
        } else if (q[0].x > q[2].x && q[0].y > q[2].y) {
            if (GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0.0), q[0], q[1]) > Math.PI / 4) {
                sc[1] = new DPoint3(q[1].x + 2, q[1].y + 2, 0.0);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.getHeight());
                sc[0].y += subScriptBounds.getHeight();
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.getWidth());
                sc[1].x += 2;
                sc[1].y += 2;
                sc[0] = new DPoint3(q[0].x + 2, q[0].y + subScriptBounds.getHeight() - 4, 0.0);
            }
        } else if (q[0].x > q[2].x && q[0].y <= q[2].y) {
            double phi = GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0.0), q[0], q[1]);
            // phi equal to 0.0 is excluded so that the case where calculateAngle reports no angle
            // falls to the other branch.
            if (phi < Math.PI / 4 && phi != 0.0) {
                sc[1] = new DPoint3(q[1].x + 2, q[1].y - 2 - superScriptBounds.getHeight(), 0.0);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.getWidth());
                sc[0].x += 2 + subScriptBounds.getWidth();
                sc[0].y += 2 + subScriptBounds.getHeight();
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.getHeight());
                sc[1].x += 2;
                sc[1].y -= superScriptBounds.getHeight() + 2;
                sc[0] = new DPoint3(q[0].x + 2, q[0].y - 2, 0.0);
            }
        } else {
            double phi = GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0.0), q[0], q[1]);
            if (!(phi > Math.PI / 4) && phi != 0.0) {
                sc[1] = new DPoint3(q[1].x - superScriptBounds.getWidth(), q[1].y - superScriptBounds.getHeight(), 0.0);
                sc[0] = divideSegment(q[0], q[1], subScriptBounds.getWidth());
                sc[0].y -= subScriptBounds.getHeight();
            } else {
                sc[1] = divideSegment(q[1], q[0], superScriptBounds.getHeight());
                sc[1].x -= superScriptBounds.getWidth();
                sc[1].y -= superScriptBounds.getHeight();
                sc[0] = new DPoint3(q[0].x + 8, q[0].y - 4, 0.0);
            }
        }
        return sc;
    }


    public static DPoint3[] getBondBounds(double w, Point2D p1, Point2D p2) {
        DPoint3[] np = new DPoint3[7];
        DPoint3 dp1, dp2, p1_, p2_;
        double d = p1.distance(p2);
        p1_ = new DPoint3(p1.getX(), p1.getY(), 0);
        p2_ = new DPoint3(p2.getX(), p2.getY(), 0);
        // w/d is the fraction giving a point w along the bond from each end; coincident points
        // make d zero.
        dp1 = GeomUtil.calcDividingPoint(p1_, p2_, w / d);
        dp2 = GeomUtil.calcDividingPoint(p2_, p1_, w / d);
        // Rotates dp1 by 90 degrees about p1 to get a side point at distance w; np[2] is the
        // opposite side and np[1] the point behind p1. np[6] repeats np[0] to close the outline.
        np[0] = new DPoint3(p1.getY() - dp1.y + p1.getX(), dp1.x - p1.getX() + p1.getY(), 0);
        np[1] = new DPoint3(-dp1.x + 2 * p1.getX(), -dp1.y + 2 * p1.getY(), 0);
        np[2] = new DPoint3(dp1.y - p1.getY() + p1.getX(), p1.getX() - dp1.x + p1.getY(), 0);
        np[3] = new DPoint3(p2.getY() - dp2.y + p2.getX(), dp2.x - p2.getX() + p2.getY(), 0);
        np[4] = new DPoint3(-dp2.x + 2 * p2.getX(), -dp2.y + 2 * p2.getY(), 0);
        np[5] = new DPoint3(dp2.y - p2.getY() + p2.getX(), p2.getX() - dp2.x + p2.getY(), 0);
        np[6] = new DPoint3(p1.getY() - dp1.y + p1.getX(), dp1.x - p1.getX() + p1.getY(), 0);
        return np;
    }

    public static boolean containsPoint(Line2D.Double segment, Point2D point) {
        return containsPointWithDiff(segment, point, 1.0);
    }

    public static boolean containsPointWithDiff(Line2D.Double segment, Point2D point, double diff) {
        // By the triangle inequality the sum of distances equals the length only on the segment,
        // so the difference is zero on it and grows away from it; diff is a tolerance in the same
        // units.
        double distanceDiff = segment.getP2().distance(segment.getP1())
                - point.distance(segment.getP1()) - point.distance(segment.getP2());
        return (Math.abs(distanceDiff) < diff);
    }

    private static DPoint3[] calcLadderTypeCrossings(Sgroup sg,
                                                     MolBond b1,
                                                     MolBond b2,
                                                     DPoint3[] u) {
        DPoint3[] pf = new DPoint3[2];
        DPoint3 p1 = b1.getAtom1().getLocation();
        DPoint3 p2 = b1.getAtom2().getLocation();
        DPoint3 p3 = b2.getAtom1().getLocation();
        DPoint3 p4 = b2.getAtom2().getLocation();
        // p and q are the bond atoms outside the group, s and t those inside; pf is computed but
        // only u is used by generateLadderBrackets.
        DPoint3 p = sg.indexOf(b1.getAtom1()) < 0 ? p1 : p2;
        DPoint3 q = sg.indexOf(b2.getAtom1()) < 0 ? p3 : p4;
        DPoint3 s = p == p1 ? p2 : p1;
        DPoint3 t = q == p3 ? p4 : p3;

        pf[1] = new DPoint3((p.x + q.x) / 2.0,
                (p.y + q.y) / 2.0,
                (p.z + q.z) / 2.0);
        pf[0] = new DPoint3((s.x + t.x) / 2.0,
                (s.y + t.y) / 2.0,
                (s.z + t.z) / 2.0);

        calcLadderTypePolymerBracket(s, p, t, q, u);
        return pf;
    }

    public static void generateLadderBrackets(Sgroup sg,
                                              MolBond b1, MolBond b2,
                                              int btype) {
        DPoint3[] u = new DPoint3[4];
        calcLadderTypeCrossings(sg, b1, b2, u);
        SgroupBracketGenerator.createBracket(sg, u, btype);
    }

    public static DPoint3 getSubScriptPosition(Sgroup sg) {
        ArrayList<MBracket> brackets = sg.getBrackets();
        // Only a single bracket has defined script points; none or two brackets return null. Point
        // 2 holds the subscript and point 1 the superscript.
        if (brackets == null || brackets.size() != 1) {
            return null;
        }
        return brackets.get(0).getPoint(2).getLocation();
    }

    public static DPoint3 getSuperscriptPosition(Sgroup sg) {
        ArrayList<MBracket> brackets = sg.getBrackets();
        if (brackets == null || brackets.size() != 1) {
            return null;
        }
        return brackets.get(0).getPoint(1).getLocation();
    }

    /***
     * Calculates intersection point of two lines which are defined with
     * the coordinates of their end points.
     * If the lines are parallel this method returns the first point of
     * second line.
     *
     * @param x11 the X coordinate of the 1st point of the first line.
     * @param y11 the Y coordinate of the 1st point of the first line.
     * @param x12 the X coordinate of the 2nd point of the first line.
     * @param y12 the Y coordinate of the 2nd point of the first line.
     * @param x21 the X coordinate of the 1st point of the second line.
     * @param y21 the Y coordinate of the 1st point of the second line.
     * @param x22 the X coordinate of the 2nd point of the second line.
     * @param y22 the Y coordinate of the 2nd point of the second line.
     */
    public static double[] calcIntersectPointOf2Lines(double x11, double y11, double x12, double y12,
                                                      double x21, double y21, double x22, double y22) {
        double[] ipcoords = new double[2];
        double a1, a2, b1, b2, c1, c2, det;
        a1 = y12 - y11;
        b1 = x11 - x12;
        // Each line is written as a*x + b*y = c with a = dy and b = -dx, so both lines are solved
        // by Cramer's rule below.
        c1 = a1 * x11 + b1 * y11;
        a2 = y22 - y21;
        b2 = x21 - x22;
        c2 = a2 * x21 + b2 * y21;
        det = a1 * b2 - a2 * b1;
        // A determinant near zero means the lines are parallel or coincident; the first point of
        // the second line is returned instead of dividing by a tiny value.
        if (Math.abs(det) < 10e-8) { // if lines are parallel
            ipcoords[0] = x21;
            ipcoords[1] = y21;
            return ipcoords;
        }
        ipcoords[0] = (b2 * c1 - b1 * c2) / det;
        ipcoords[1] = (a1 * c2 - a2 * c1) / det;
        return ipcoords;
    }


    public static double[] calcIntersectPointOf2Lines(double line1[], double line2[]) {
        return calcIntersectPointOf2Lines(line1[0], line1[1], line1[2], line1[3],
                line2[0], line2[1], line2[2], line2[3]);
    }

    public static DPoint3 calcIntersectPointOf2Lines(Line2D line1, Line2D line2) {
        double[] l1 = new double[4];
        double[] l2 = new double[4];
        l1[0] = line1.getX1();
        l1[1] = line1.getY1();
        l1[2] = line1.getX2();
        l1[3] = line1.getY2();
        l2[0] = line2.getX1();
        l2[1] = line2.getY1();
        l2[2] = line2.getX2();
        l2[3] = line2.getY2();
        double[] l = calcIntersectPointOf2Lines(l1, l2);
        return new DPoint3(l[0], l[1], 0);
    }

    /**
     * Calculates line of angle bisecting of angle that is defined with
     * two other lines. Line is given with coordinates
     * of its two end points.
     *
     * @param line1 given array of 4 coordinates of two points of 1st line
     * @param line2 given array of 4 coordinates of two points of 2nd line
     */
    public static double[] calcAngleBisectingOf2Lines(double line1[], double line2[]) {
        double[] abcoords = new double[4];
        double[] ipcoords = calcIntersectPointOf2Lines(line1, line2);
        DPoint3 p0 = new DPoint3(line1[0], line1[1], 0.0);
        DPoint3 p1 = new DPoint3(line2[0], line2[1], 0.0);
        DPoint3 c = new DPoint3(ipcoords[0], ipcoords[1], 0.0);
        double d0 = p0.distance(c);
        double d1 = p1.distance(c);
		/* if first line starts at the intersection point */
        if (Math.abs(d0) < 0.001) {
            p0.x = line1[2];
            p0.y = line1[3];
            d0 = p0.distance(c);
        }
		/* if second line starts at the intersection point */
        if (Math.abs(d1) < 0.001) {
            p1.x = line2[2];
            p1.y = line2[3];
            d1 = p1.distance(c);
        }
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        // The segment p0→p1 is split in the ratio d0:d1, which by the angle bisector theorem puts
        // the point on the bisector through the intersection; e.g. d0=3, d1=1 puts it 3/4 of the
        // way from p0.
        double q = d0 / d1;
        double qx = (q * dx) / (1 + q);
        double qy = (q * dy) / (1 + q);
        abcoords[0] = ipcoords[0];
        abcoords[1] = ipcoords[1];
        abcoords[2] = p0.x + qx;
        abcoords[3] = p0.y + qy;
        return abcoords;
    }

    /**
     * This method calculates if three point are collinear or not
     *
     * @param p1 first point
     * @param p2 second point
     * @param p3 third point
     */
    public static boolean arePointsCollinear(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        double d1x = p1.x - p3.x, d1y = p1.y - p3.y, d1z = p1.z - p3.z;
        double d2x = p1.x - p2.x, d2y = p1.y - p2.y, d2z = p1.z - p2.z;
        double epsilon = 0.0076;
        // cross product of the two difference vectors
        double d1xd2x = d1y * d2z - d1z * d2y,
                d1xd2y = d1z * d2x - d1x * d2z,
                d1xd2z = d1x * d2y - d1y * d2x;
        double d1xd2LengthSq = (d1xd2x * d1xd2x)
                + (d1xd2y * d1xd2y)
                + (d1xd2z * d1xd2z);
        double d1LengthSq = (d1x * d1x) + (d1y * d1y) + (d1z * d1z);
        double d2LengthSq = (d2x * d2x) + (d2y * d2y) + (d2z * d2z);
        // |d1×d2|² = |d1|²|d2|²sin²θ, so this tests sin²θ < 0.0076, about θ below 5 degrees,
        // independent of segment lengths.
        boolean arePointsCollinear = d1xd2LengthSq < (d1LengthSq * d2LengthSq * epsilon);
        return arePointsCollinear;
    }

    /**
     * Takes the array of difference and decides if it is regular,
     * i.e. all elements of the array are the same.
     *
     * @param diffs array of difference
     */
    public static boolean regular(double diffs[]) {
        boolean reg;

        reg = true;
        for (int i = 0; i < diffs.length - 1; i++) {
            // Comparing after narrowing to float lets values that differ only below float
            // precision count as equal; arrays of length 0 or 1 are regular.
            float f1 = (new Double(diffs[i])).floatValue();
            float f2 = (new Double(diffs[i + 1])).floatValue();
            if (f1 != f2) {
                reg = false;
                break;
            }
        }
        return reg;
    }


    public static int detDesBondIndex(double angles[], int bi[]) {
        int index = 0;
        // Sorts angles and reorders bi in step; the result is the position after the last entry
        // equal to 1, wrapped to 0 when that entry is last.
        GeomUtil.sortAngles(angles, bi, null);
        for (int i = 0; i < bi.length; i++) {
            if (bi[i] == 1) {
                index = i + 1;
            }
        }
        if (index >= bi.length) {
            index = index - bi.length;
        }
        return index;
    }


    /**
     * This method determines whether two line are parallel or not.
     *
     * @param line1 array of 4 coordinates of two points of given 1st line
     * @param line2 array of 4 coordinates of two points of given 2nd line
     */
    public static boolean areLinesParallel(double[] line1, double[] line2) {
        double q1, q2;
        // q is the inverse slope dx/dy; lines with |dy| at most 0.001 get 0, the same as vertical
        // lines, so horizontal and vertical lines compare as parallel.
        if (Math.abs(line1[1] - line1[3]) > 0.001) {
            q1 = (line1[0] - line1[2]) / (line1[1] - line1[3]);
        } else {
            q1 = 0.0;
        }
        if (Math.abs(line2[1] - line2[3]) > 0.001) {
            q2 = (line2[0] - line2[2]) / (line2[1] - line2[3]);
        } else {
            q2 = 0.0;
        }
        // The tolerance is on the inverse slope values, not on the angle, so the same angular gap
        // passes or fails depending on direction.
        return (Math.abs(q1 - q2) < 0.2);
    }

    /**
     * Removing caret from a subscript string.
     *
     * @param subscript original subscript string
     */
    @Deprecated
    public static String removeCaret(String subscript) {
        return GeomUtil.removeCaret(subscript);
    }

    public static int getBondSideToPoint(DPoint3 p1, DPoint3 p2, DPoint3 p) {
        Point2D startPoint = DrawingUtil.projectPointTo2D(p1);
        Point2D endPoint = DrawingUtil.projectPointTo2D(p2);
        Point2D interest = DrawingUtil.projectPointTo2D(p);
        // Rotating by -phi puts the bond on the positive x axis, so the sign of the angle to the
        // point tells the side: 1, -1, or 0 when within 0.001 radians of the line.
        double phi = Math.atan2(endPoint.getY() - startPoint.getY(), endPoint.getX() - startPoint.getX());
        AffineTransform transform = AffineTransform.getRotateInstance(-phi);
        transform.transform(new Point2D.Double(interest.getX() - startPoint.getX(), interest.getY() - startPoint.getY()), interest);
        double tangent = -Math.atan2(interest.getY(), interest.getX());
        if (Math.abs(tangent) < 0.001) {
            return 0;
        }
        return (int) Math.signum(tangent);
    }

    public static Point2D projectPointTo2D(DPoint3 point) {
        return new Point2D.Double(point.x, point.y);
    }

    public static DPoint3 getCircleSegmentIntersection(DPoint3 otherEnd, DPoint3 center, double radius) {
        DPoint3 delta = DPoint3.subtract(otherEnd, center);
        double length = Math.sqrt(delta.x * delta.x + delta.y * delta.y + delta.z * delta.z);
        // Places the point radius from center toward otherEnd; coincident points give a zero
        // length and NaN coordinates.
        double scale = radius / length;
        DPoint3 intersection = new DPoint3(delta.x * scale + center.x, delta.y * scale + center.y, delta.z * scale + center.z);
        return intersection;
    }

    public static Point2D getCircleSegmentIntersection(Point2D otherEnd, Point2D center, double radius) {
        double scale = radius / center.distance(otherEnd);
        return new Point2D.Double((otherEnd.getX() - center.getX()) * scale + center.getX(), (otherEnd.getY() - center.getY()) * scale + center.getY());
    }

    public static Point2D divideSegment(Point2D p1, Point2D p2, double d) {
        // Unlike the private DPoint3 variant, the ratio is d/L directly, so the point lies exactly
        // d from p1 toward p2; d greater than L extrapolates past p2 and coincident points divide
        // by zero.
        double ratio = d / p1.distance(p2);
        double x = p2.getX() * ratio + p1.getX() * (1.0 - ratio);
        double y = p2.getY() * ratio + p1.getY() * (1.0 - ratio);
        return new Point2D.Double(x, y);
    }
}
