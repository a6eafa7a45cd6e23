package beldetia.core.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plane geometry of structures: bond angles around atoms, brackets of S-groups, rotations, and
 * the arrangement of fragments, reaction components and R-group definitions side by side. Angles
 * are in radians, measured counterclockwise from the x axis; lengths are in the coordinate units
 * of the molecules, where a carbon-carbon bond is {@value #BOND_LENGTH} long.
 */
public final class GeomUtil {

    /** The length of a carbon-carbon single bond. */
    private static final double BOND_LENGTH = 1.54;

    /** The gap left between arranged components. */
    private static final double COMPONENT_GAP = 2 * BOND_LENGTH;

    /** The space left for the reaction arrow between reactants and products. */
    private static final double ARROW_SPACE = 4 * BOND_LENGTH;

    /** The length of the ticks at the ends of a polymer bracket. */
    private static final double BRACKET_TICK = BOND_LENGTH / 4;

    /** The distance of a bracket from the atoms it encloses, for each level of nesting. */
    private static final double BRACKET_MARGIN = 0.77;

    private GeomUtil() {
    }

    // ---------------------------------------------------------------- points and segments

    /**
     * @return the point p1 + k (p2 - p1): k = 0 gives p1, k = 1 gives p2, negative k goes beyond p1
     */
    public static DPoint3 calcDividingPoint(DPoint3 p1, DPoint3 p2, double k) {
        // Example: k = -0.25 gives a point a quarter of the segment length beyond p1.
        return new DPoint3(p1.x + k * (p2.x - p1.x), p1.y + k * (p2.y - p1.y), p1.z + k * (p2.z - p1.z));
    }

    /**
     * @return the angle at c (0..pi) between the directions to p0 and to p1, 0 if either point
     *         coincides with c
     */
    public static double calculateAngle(DPoint3 p0, DPoint3 p1, DPoint3 c) {
        DPoint3 u = DPoint3.subtract(p0, c);
        DPoint3 v = DPoint3.subtract(p1, c);
        if (u.lengthSquare() == 0 || v.lengthSquare() == 0) {
            return 0;
        }
        // The result is atan2 of the cross-product length and the dot product. The first argument
        // is never negative, so the angle stays in 0..pi, and it stays accurate near 0 and pi.
        return Math.atan2(DPoint3.cross(u, v).length(), DPoint3.scalar(u, v));
    }

    /**
     * @return the angle in the range (-pi, pi]
     */
    public static double normalizeAngle(double a) {
        a = Math.IEEEremainder(a, 2 * Math.PI);
        // IEEEremainder yields values in [-pi, pi]. An exact -pi is moved to pi to keep the range
        // half-open.
        return a <= -Math.PI ? a + 2 * Math.PI : a;
    }

    /**
     * @return the point other rotated about center in the xy plane by i steps of the angle;
     *         direction 1 turns clockwise, -1 counterclockwise
     */
    public static float[] getNextDirection(DPoint3 center, DPoint3 other, int i, int direction, double angle) {
        // The sign is negated because a positive phi turns counterclockwise. Example: direction 1,
        // i = 2 and angle pi/6 give phi = -pi/3, which is clockwise.
        double phi = -direction * i * angle;
        double dx = other.x - center.x;
        double dy = other.y - center.y;
        double c = Math.cos(phi);
        double s = Math.sin(phi);
        // The coordinates are narrowed to float.
        return new float[] {(float) (center.x + c * dx - s * dy), (float) (center.y + s * dx + c * dy)};
    }

    /**
     * @return the smallest distance of the segments p1-p2 and q1-q2 in the plane, 0 if they cross
     */
    public static double dist2DSegmentToSegment(Point2D p1, Point2D p2, Point2D q1, Point2D q2) {
        if (Line2D.linesIntersect(p1.getX(), p1.getY(), p2.getX(), p2.getY(), q1.getX(), q1.getY(), q2.getX(),
                q2.getY())) {
            // Segments that do not cross have their smallest distance at an end point of one of
            // them, so four point-to-segment distances suffice.
            return 0;
        }
        return Math.min(Math.min(Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(), q1.getX(), q1.getY()),
                Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(), q2.getX(), q2.getY())),
                Math.min(Line2D.ptSegDist(q1.getX(), q1.getY(), q2.getX(), q2.getY(), p1.getX(), p1.getY()),
                        Line2D.ptSegDist(q1.getX(), q1.getY(), q2.getX(), q2.getY(), p2.getX(), p2.getY())));
    }

    /**
     * @return true if the two bonds have an atom in common
     */
    public static boolean hasCommonAtom(MolBond e1, MolBond e2) {
        return e1.getAtom1() == e2.getAtom1() || e1.getAtom1() == e2.getAtom2() || e1.getAtom2() == e2.getAtom1()
                || e1.getAtom2() == e2.getAtom2();
    }

    /**
     * @return true if the two bonds cross each other in the plane
     */
    public static boolean crossing(MolBond e1, MolBond e2) {
        // This test is strict: bonds that only touch, such as bonds sharing an atom, do not count
        // as crossing.
        return segmentsCross(e1.getAtom1().getLocation(), e1.getAtom2().getLocation(), e2.getAtom1().getLocation(),
                e2.getAtom2().getLocation(), false);
    }

    /**
     * @param inclusive whether touching (at an end point) counts as crossing
     * @return the bonds that cross the segment p1-p2 in the plane
     */
    public static MolBond[] getCrossingBonds(MolBond[] bonds, DPoint3 p1, DPoint3 p2, boolean inclusive) {
        List<MolBond> result = new ArrayList<MolBond>();
        for (MolBond b : bonds) {
            if (segmentsCross(b.getAtom1().getLocation(), b.getAtom2().getLocation(), p1, p2, inclusive)) {
                result.add(b);
            }
        }
        return result.toArray(new MolBond[result.size()]);
    }

    private static boolean segmentsCross(DPoint3 a1, DPoint3 a2, DPoint3 b1, DPoint3 b2, boolean inclusive) {
        double d1 = side(b1, b2, a1);
        double d2 = side(b1, b2, a2);
        double d3 = side(a1, a2, b1);
        double d4 = side(a1, a2, b2);
        if (inclusive) {
            // Touching at an end point counts here. When both points of a1-a2 lie on the line of
            // b1-b2, the segments count as crossing only if their projections overlap.
            return d1 * d2 <= 0 && d3 * d4 <= 0 && !(d1 == 0 && d2 == 0 && !overlap(a1, a2, b1, b2));
        }
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    private static double side(DPoint3 p, DPoint3 q, DPoint3 r) {
        double v = (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x);
        // Near-zero values are snapped to 0, so points within rounding of a line count as lying on
        // it.
        return Math.abs(v) < 1e-10 ? 0 : v;
    }

    /** Collinear segments: whether their projections overlap. */
    private static boolean overlap(DPoint3 a1, DPoint3 a2, DPoint3 b1, DPoint3 b2) {
        return Math.max(Math.min(a1.x, a2.x), Math.min(b1.x, b2.x)) <= Math.min(Math.max(a1.x, a2.x), Math.max(b1.x, b2.x))
                && Math.max(Math.min(a1.y, a2.y), Math.min(b1.y, b2.y)) <= Math.min(Math.max(a1.y, a2.y),
                        Math.max(b1.y, b2.y));
    }

    /**
     * @return {{xmin, xmax}, {ymin, ymax}} of the atoms, zeros if there is none
     */
    public static double[][] calculateBoundingRectangle(MolAtom[] atoms) {
        double[][] r = {{0, 0}, {0, 0}};
        for (int i = 0; i < atoms.length; i++) {
            double x = atoms[i].getX();
            double y = atoms[i].getY();
            // The first atom initializes all four bounds, so the box does not have to contain the
            // origin. An empty array leaves zeros.
            if (i == 0 || x < r[0][0]) {
                r[0][0] = x;
            }
            if (i == 0 || x > r[0][1]) {
                r[0][1] = x;
            }
            if (i == 0 || y < r[1][0]) {
                r[1][0] = y;
            }
            if (i == 0 || y > r[1][1]) {
                r[1][1] = y;
            }
        }
        return r;
    }

    /**
     * @return the largest position parameter u of the atoms on the line o1 + u (o2 - o1)
     */
    public static double getMaxUFor(DPoint3 o1, DPoint3 o2, List<? extends MoleculeGraph> mols) {
        return extremeU(o1, o2, mols, 1);
    }

    /**
     * @return the smallest position parameter u of the atoms on the line o1 + u (o2 - o1)
     */
    public static double getMinUFor(DPoint3 o1, DPoint3 o2, List<? extends MoleculeGraph> mols) {
        // The minimum is the negated maximum of -u. For u values 0.2 and 1.5, the maximum of -u is
        // -0.2, giving 0.2.
        return -extremeU(o1, o2, mols, -1);
    }

    private static double extremeU(DPoint3 o1, DPoint3 o2, List<? extends MoleculeGraph> mols, double sign) {
        DPoint3 d = DPoint3.subtract(o2, o1);
        double l2 = d.lengthSquare();
        // With no atoms, getMaxUFor returns negative infinity and getMinUFor returns positive
        // infinity.
        double best = Double.NEGATIVE_INFINITY;
        for (MoleculeGraph m : mols) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                // When o1 equals o2, every atom gets u = 0.
                double u = l2 == 0 ? 0 : DPoint3.scalar(DPoint3.subtract(m.getAtom(i).getLocation(), o1), d) / l2;
                best = Math.max(best, sign * u);
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- transformations

    /**
     * @return the rotation by phi about the axis z through the center
     */
    public static CTransform3D getRotation(double phi, DPoint3 center) {
        CTransform3D t = new CTransform3D();
        t.setRotationCenter(center);
        t.setRotation(0, 0, 1, phi);
        return t;
    }

    /**
     * @return the reflection in the line through the center at the given angle (in the xy plane)
     */
    public static CTransform3D getMirrorRotation(double angle, DPoint3 center) {
        CTransform3D t = new CTransform3D();
        t.setRotationCenter(center);
        // turning by pi about an axis in the plane mirrors the plane in that axis
        t.setRotation(Math.cos(angle), Math.sin(angle), 0, Math.PI);
        return t;
    }

    /**
     * @return an array for {@link #saveCoords} of the graph
     */
    public static double[] createSavedCoordsArray(MoleculeGraph g) {
        // Three values are stored per atom (x, y, z). restoreCoords needs the same atom count and
        // order as saveCoords.
        return new double[3 * g.getAtomCount()];
    }

    /**
     * Stores the coordinates of the atoms in the array.
     */
    public static void saveCoords(MoleculeGraph g, double[] coords) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            coords[3 * i] = a.getX();
            coords[3 * i + 1] = a.getY();
            coords[3 * i + 2] = a.getZ();
        }
    }

    /**
     * Sets back the coordinates stored by {@link #saveCoords}.
     */
    public static void restoreCoords(MoleculeGraph g, double[] coords) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            g.getAtom(i).setXYZ(coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]);
        }
    }

    // ---------------------------------------------------------------- bond angles

    /**
     * @return the directions of the given bonds of the atom (indexes in its bond list), in the
     *         order given
     */
    public static double[] bondAngles(MolAtom atom, int[] bondIndexes) {
        double[] angles = new double[bondIndexes.length];
        for (int i = 0; i < bondIndexes.length; i++) {
            MolAtom lig = atom.getLigand(bondIndexes[i]);
            // atan2 gives directions in (-pi, pi].
            angles[i] = Math.atan2(lig.getY() - atom.getY(), lig.getX() - atom.getX());
        }
        return angles;
    }

    /**
     * Sorts the angles increasingly, with the bond indexes and the flags (may be null) moved along,
     * and calculates the gaps between neighbouring directions.
     *
     * @return diffs[i], the angle from direction i to the next one counterclockwise (the last to the
     *         first going round); a single direction has a gap of 2 pi
     */
    public static double[] calcAngleDiffs(double[] angles, int[] bi, int[] flags) {
        sortAngles(angles, bi, flags);
        int n = angles.length;
        double[] diffs = new double[n];
        for (int i = 0; i < n; i++) {
            // The last gap wraps around through 2 pi. Angles -pi/2, 0 and pi/2 give gaps pi/2,
            // pi/2 and pi.
            diffs[i] = i + 1 < n ? angles[i + 1] - angles[i] : angles[0] + 2 * Math.PI - angles[i];
        }
        return diffs;
    }

    /**
     * Sorts the gaps increasingly, moving the angles, bond indexes and flags (may be null) along.
     */
    public static void sortDiffs(double[] diffs, double[] angles, int[] bi, int[] flags) {
        // Sorting an Integer array is stable, so equal gaps keep their angle order.
        Integer[] order = order(diffs);
        permute(diffs, order);
        permute(angles, order);
        permute(bi, order);
        permute(flags, order);
    }

    /**
     * Sorts the angles increasingly, moving the bond indexes and flags (either may be null) along.
     */
    public static void sortAngles(double[] angles, int[] bi, int[] flags) {
        Integer[] order = order(angles);
        permute(angles, order);
        permute(bi, order);
        permute(flags, order);
    }

    /**
     * Sorts the angles increasingly, moving the parallel indexes along.
     */
    public static void sortAngles(List<Double> angles, List<Integer> indexes) {
        double[] a = new double[angles.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = angles.get(i);
        }
        Integer[] order = order(a);
        // Copies are needed because the order refers to the old positions, which the set calls
        // overwrite.
        List<Double> sa = new ArrayList<Double>(angles);
        List<Integer> si = new ArrayList<Integer>(indexes);
        for (int i = 0; i < order.length; i++) {
            angles.set(i, sa.get(order[i]));
            indexes.set(i, si.get(order[i]));
        }
    }

    private static Integer[] order(double[] v) {
        Integer[] order = new Integer[v.length];
        for (int i = 0; i < v.length; i++) {
            order[i] = i;
        }
        // Double.compare orders -0.0 before 0.0 and NaN last.
        Arrays.sort(order, (i, j) -> Double.compare(v[i], v[j]));
        return order;
    }

    private static void permute(double[] v, Integer[] order) {
        // The original is cloned because order[i] refers to positions before the permutation.
        double[] c = v.clone();
        for (int i = 0; i < order.length; i++) {
            v[i] = c[order[i]];
        }
    }

    private static void permute(int[] v, Integer[] order) {
        // an empty flag array stands for no flags
        if (v == null || v.length != order.length) {
            return;
        }
        int[] c = v.clone();
        for (int i = 0; i < order.length; i++) {
            v[i] = c[order[i]];
        }
    }

    /**
     * @return {start, size} of the largest angular gap between the bonds of the atom in the plane:
     *         the free directions go from start to start + size; with no bond {0, 2 pi}
     */
    public static double[] getLargestBondAngle2D(MolAtom a) {
        int n = a.getBondCount();
        List<Double> angles = new ArrayList<Double>();
        for (int i = 0; i < n; i++) {
            MolAtom lig = a.getLigand(i);
            angles.add(Math.atan2(lig.getY() - a.getY(), lig.getX() - a.getX()));
        }
        return largestGap(angles);
    }

    /**
     * @param indexes the indexes belonging to the angles (not used for the result)
     * @param angles the occupied directions, in any order
     * @return {start, size} of the largest gap between the directions; with none {0, 2 pi}
     */
    public static double[] getLargestBondAngle2D(List<Integer> indexes, List<Double> angles) {
        return largestGap(angles);
    }

    private static double[] largestGap(List<Double> list) {
        if (list.isEmpty()) {
            return new double[] {0, 2 * Math.PI};
        }
        double[] a = new double[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        Arrays.sort(a);
        // The search starts with the wraparound gap from the last angle to the first. Its start is
        // the largest angle, so start + size can exceed pi.
        double start = a[a.length - 1];
        double size = a[0] + 2 * Math.PI - a[a.length - 1];
        for (int i = 0; i + 1 < a.length; i++) {
            // The comparison is strict, so on equal sizes the earlier gap (the wraparound first)
            // is kept.
            if (a[i + 1] - a[i] > size) {
                start = a[i];
                size = a[i + 1] - a[i];
            }
        }
        return new double[] {start, size};
    }

    /**
     * Puts the ligand (a terminal atom) of the atom into the middle of the largest free angle
     * of the atom's other bonds.
     *
     * @param bondlength the distance from the atom, or a non-positive value for the bond length
     */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand, double bondlength) {
        double len = bondlength > 0 ? bondlength : BOND_LENGTH;
        List<Double> angles = new ArrayList<Double>();
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom lig = atom.getLigand(i);
            if (lig != ligand) {
                angles.add(Math.atan2(lig.getY() - atom.getY(), lig.getX() - atom.getX()));
            }
        }
        double[] gap = largestGap(angles);
        // With no other bond, the ligand goes along +x. Otherwise it goes to the middle of the
        // widest free gap.
        double phi = angles.isEmpty() ? 0 : gap[0] + gap[1] / 2;
        ligand.setXYZ(atom.getX() + len * Math.cos(phi), atom.getY() + len * Math.sin(phi), atom.getZ());
    }

    // ---------------------------------------------------------------- placement measures

    /**
     * Measures how far the atoms of a group are from the other atoms of the molecule: the
     * smallest squared distance and a penalty that grows as atoms come close (the sum of the
     * inverse squared distances). Superatoms are not counted among the other atoms.
     */
    public static AtomDistanceMeasure calcAtomDistanceMeasure(MoleculeGraph molecule, MoleculeGraph group,
            MolBond[] groupBonds) {
        double min = Double.MAX_VALUE;
        double penalty = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom b = molecule.getAtom(i);
            // Group atoms and superatoms are not counted against the group. Atoms joined by one of
            // groupBonds are skipped, because their distance is a bond length.
            if (group.contains(b) || b instanceof SgroupAtom) {
                continue;
            }
            for (int j = 0; j < group.getAtomCount(); j++) {
                MolAtom a = group.getAtom(j);
                if (isBonded(a, b, groupBonds)) {
                    continue;
                }
                double d2 = DPoint3.subtract(a.getLocation(), b.getLocation()).lengthSquare();
                min = Math.min(min, d2);
                // The 1e-6 floor keeps coinciding atoms at a finite penalty of 1e6.
                penalty += 1 / Math.max(d2, 1e-6);
            }
        }
        // min stays Double.MAX_VALUE if no pair was measured.
        return new AtomDistanceMeasure(min, penalty);
    }

    private static boolean isBonded(MolAtom a, MolAtom b, MolBond[] bonds) {
        if (bonds != null) {
            for (MolBond bond : bonds) {
                if (bond.getAtom1() == a && bond.getAtom2() == b || bond.getAtom1() == b && bond.getAtom2() == a) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return how badly the group graph is placed in the molecule (lower is better): the closeness
     *         of its atoms to the other atoms, plus the deviation of the connecting bonds from the
     *         bond length
     */
    public static double calcBadness(MoleculeGraph molecule, MoleculeGraph group, MolAtom superAtom, MolBond[] xbonds) {
        double badness = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom b = molecule.getAtom(i);
            // Only the given superatom is skipped here, not every superatom.
            if (b == superAtom || group.contains(b)) {
                continue;
            }
            for (int j = 0; j < group.getAtomCount(); j++) {
                MolAtom a = group.getAtom(j);
                if (!isBonded(a, b, xbonds)) {
                    badness += 1 / Math.max(DPoint3.subtract(a.getLocation(), b.getLocation()).lengthSquare(), 1e-6);
                }
            }
        }
        if (xbonds != null) {
            for (MolBond b : xbonds) {
                // Example: a connecting bond 1.80 long adds (0.26)² = 0.0676.
                double d = b.getAtom1().getLocation().distance(b.getAtom2().getLocation()) - BOND_LENGTH;
                badness += d * d;
            }
        }
        return badness;
    }

    // ---------------------------------------------------------------- brackets

    /**
     * @return the two ends of a bracket that crosses the segment start-end at its middle,
     *         perpendicularly, with a half length of ratio times the segment length
     */
    public static DPoint3[] calcSimplePolymerBracket(DPoint3 start, DPoint3 end, double ratio) {
        DPoint3 m = calcDividingPoint(start, end, 0.5);
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        // (-dy, dx) is the segment direction turned 90° counterclockwise. Start (0,0), end (2,0)
        // and ratio 0.5 give ends (1,1) and (1,-1).
        return new DPoint3[] {new DPoint3(m.x - ratio * dy, m.y + ratio * dx, m.z),
            new DPoint3(m.x + ratio * dy, m.y - ratio * dx, m.z)};
    }

    /**
     * @param q the two ends of a bracket line
     * @param p a point on the side the ticks turn to (inside the bracket)
     * @param c the length of the ticks
     * @return the ends of the two ticks of the bracket, drawn from q[0] and q[1]
     */
    public static DPoint3[] calcBracketEndPoints(DPoint3[] q, DPoint3 p, double c) {
        double dx = q[1].x - q[0].x;
        double dy = q[1].y - q[0].y;
        double l = Math.sqrt(dx * dx + dy * dy);
        // A zero-length line gets a zero normal, so the ticks collapse onto its ends.
        double nx = l == 0 ? 0 : -dy / l;
        double ny = l == 0 ? 0 : dx / l;
        // the normal is turned to the side of p
        if (nx * (p.x - q[0].x) + ny * (p.y - q[0].y) < 0) {
            nx = -nx;
            ny = -ny;
        }
        return new DPoint3[] {new DPoint3(q[0].x + c * nx, q[0].y + c * ny, q[0].z),
            new DPoint3(q[1].x + c * nx, q[1].y + c * ny, q[1].z)};
    }

    /**
     * @return the points of a bracket across the j-th crossing bond of the S-group, 0.7 of the way
     *         out from its atom in the group: the two ends of the line, then the ends of the ticks
     *         turned towards the group
     */
    public static DPoint3[] generateSimplePolymerBracketPoints(Sgroup sg, MolBond[] crossingBonds, int j) {
        MolBond b = crossingBonds[j];
        MolAtom in = sg.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
        DPoint3 pin = in.getLocation();
        DPoint3 pout = b.getOtherAtom(in).getLocation();
        // The segment runs from 0.4 to 1.0 of the bond, with its middle at 0.7 and length 0.6 d.
        // The ratio makes the half length BOND_LENGTH / 2, so every bracket is 1.54 long whatever
        // the bond length. The 1e-6 floor avoids division by zero for coinciding atoms.
        DPoint3[] line = calcSimplePolymerBracket(calcDividingPoint(pin, pout, 0.4), calcDividingPoint(pin, pout, 1.0),
                BOND_LENGTH / 2 / Math.max(0.6 * pin.distance(pout), 1e-6));
        DPoint3[] ticks = calcBracketEndPoints(line, pin, BRACKET_TICK);
        return new DPoint3[] {line[0], line[1], ticks[0], ticks[1]};
    }

    /**
     * @return the nesting depth of the S-group: 1, plus the depth of its deepest child
     */
    public static int getDeepness(Sgroup sg) {
        // A group without children has depth 1.
        int d = 0;
        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            d = Math.max(d, getDeepness(sg.getChildSgroup(i)));
        }
        return d + 1;
    }

    /**
     * Checks whether an other S-group of the molecule with brackets spans the same x range; its
     * brackets would fall onto those of this group.
     *
     * @return 0 if so (the brackets are to be set further out, not shifted), -1 otherwise
     */
    public static double bracketOffsetCalculate(Sgroup sg, double xmin, double xmax) {
        Molecule m = sg.getParentMolecule();
        for (int i = 0; m != null && i < m.getSgroupCount(); i++) {
            Sgroup other = m.getSgroup(i);
            MoleculeGraph g = other.getSgroupGraph();
            // Self, bracketless, empty and nested groups are skipped.
            if (other == sg || !other.hasBrackets() || g.getAtomCount() == 0 || isNested(sg, other)) {
                continue;
            }
            double[][] r = calculateBoundingRectangle(g.getAtomArray());
            // A tolerance of 0.1 counts both x ends as the same.
            if (Math.abs(r[0][0] - xmin) < 0.1 && Math.abs(r[0][1] - xmax) < 0.1) {
                return 0;
            }
        }
        return -1;
    }

    private static boolean isNested(Sgroup a, Sgroup b) {
        // Both ancestor chains are walked, so nesting in either direction is found.
        for (Sgroup p = a.getParentSgroup(); p != null; p = p.getParentSgroup()) {
            if (p == b) {
                return true;
            }
        }
        for (Sgroup p = b.getParentSgroup(); p != null; p = p.getParentSgroup()) {
            if (p == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the brackets of an S-group without bracket objects, as {x1, y1, z1, x2, y2, z2, 0,
     *         0, 0} line segments: across the head and tail crossing bonds of a repeating unit,
     *         across the two crossing bonds of a group that has two, otherwise around its atoms
     */
    public static double[][] getBracketCoords(Sgroup sg) {
        if (sg instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sg).getHeadCrossingBonds() != null
                && ((RepeatingUnitSgroup) sg).getTailCrossingBonds() != null) {
            return getBracketCoords((RepeatingUnitSgroup) sg);
        }
        MolBond[] xbonds = sg.findCrossingBonds();
        if (xbonds.length == 2) {
            return crossingBondBrackets(sg, xbonds);
        }
        return getBracketCoordsfromChildren(sg);
    }

    /**
     * @return the two brackets of a ladder-type repeating unit: one across the tail crossing bonds,
     *         one across the head crossing bonds
     */
    public static double[][] getBracketCoords(RepeatingUnitSgroup sru) {
        return new double[][] {ladderBracket(sru, sru.getTailCrossingBonds()),
            ladderBracket(sru, sru.getHeadCrossingBonds())};
    }

    private static double[] ladderBracket(Sgroup sg, MolBond[] b) {
        DPoint3[] in = new DPoint3[2];
        DPoint3[] out = new DPoint3[2];
        for (int i = 0; i < 2; i++) {
            MolAtom a = sg.contains(b[i].getAtom1()) ? b[i].getAtom1() : b[i].getAtom2();
            in[i] = a.getLocation();
            out[i] = b[i].getOtherAtom(a).getLocation();
        }
        // The bracket crosses each crossing bond 0.7 of the way out from its atom in the group.
        DPoint3 np1 = calcDividingPoint(in[0], out[0], 0.7);
        DPoint3 np2 = calcDividingPoint(in[1], out[1], 0.7);
        // The negative ratio extends the line by a quarter of its length beyond each end. np1
        // (0,0) and np2 (0,4) give (0,-1) and (0,5).
        return segment(calcDividingPoint(np1, np2, -0.25), calcDividingPoint(np2, np1, -0.25));
    }

    /**
     * @return one bracket across each crossing bond of the repeating unit (at most two)
     */
    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup sru) {
        MolBond[] xbonds = sru.findCrossingBonds();
        // Only the first two crossing bonds get brackets.
        return xbonds.length >= 2 ? crossingBondBrackets(sru, xbonds) : getBracketCoordsfromChildren(sru);
    }

    private static double[][] crossingBondBrackets(Sgroup sg, MolBond[] xbonds) {
        double[][] coords = new double[2][];
        for (int j = 0; j < 2; j++) {
            DPoint3[] q = generateSimplePolymerBracketPoints(sg, xbonds, j);
            coords[j] = segment(q[0], q[1]);
        }
        return coords;
    }

    /**
     * @return the two brackets around the atoms of the S-group (left and right of their bounding
     *         box, further out for deeper nesting)
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sg) {
        MoleculeGraph g = sg.getSgroupGraph();
        // An empty group gets a box at the origin.
        double[][] r = g.getAtomCount() == 0 ? new double[][] {{0, 0}, {0, 0}}
                : calculateBoundingRectangle(g.getAtomArray());
        // Each nesting level moves the bracket out by 0.77. Depth 2 gives 1.54, so outer brackets
        // clear inner ones.
        double d = BRACKET_MARGIN * getDeepness(sg);
        double x1 = r[0][0] - d;
        double x2 = r[0][1] + d;
        double y1 = r[1][0] - d;
        double y2 = r[1][1] + d;
        // The left bracket runs upward and the right one downward.
        return new double[][] {segment(new DPoint3(x1, y1, 0), new DPoint3(x1, y2, 0)),
            segment(new DPoint3(x2, y2, 0), new DPoint3(x2, y1, 0))};
    }

    private static double[] segment(DPoint3 p, DPoint3 q) {
        return new double[] {p.x, p.y, p.z, q.x, q.y, q.z, 0, 0, 0};
    }

    /**
     * Calculates again the brackets of the S-groups that have bracket objects, keeping their bracket
     * type.
     */
    public static void arrangeSgBrackets(MoleculeGraph m) {
        if (!(m instanceof Molecule)) {
            return;
        }
        Molecule mol = (Molecule) m;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            // The bracket type is taken from the first bracket.
            if (sg.hasBrackets() && sg.getBracketCount() > 0) {
                MBracket b = sg.getBrackets().get(0);
                SgroupBracketGenerator.generateBracketCoords(sg, b.getType());
            }
        }
    }

    /**
     * @return the text with the superscript marks (carets) removed
     */
    public static String removeCaret(String s) {
        // This removes a caret, optionally preceded by a backslash, when a letter or digit
        // follows. "m^2" becomes "m2". A caret before any other character stays.
        return s == null ? null : s.replaceAll("\\\\?\\^(\\p{Alnum})", "$1");
    }

    // ---------------------------------------------------------------- arrangement

    /**
     * Same as {@link #arrangeComponents(MoleculeGraph, boolean, boolean)} with objects and
     * fragments arranged.
     */
    public static boolean arrangeComponents(MoleculeGraph mol) {
        return arrangeComponents(mol, true, true);
    }

    /**
     * Same as {@link #arrangeComponents(MoleculeGraph, boolean, boolean)} with fragments arranged.
     */
    public static boolean arrangeComponents(MoleculeGraph mol, boolean obj) {
        return arrangeComponents(mol, obj, true);
    }

    /**
     * Places the parts of a structure side by side so that they do not overlap: the components of a
     * reaction (reactants, then products after room for the arrow, agents above the arrow), the
     * root and R-group definitions of an R-group molecule, or the fragments of a molecule.
     *
     * @param obj whether the reaction arrow is placed again
     * @param frags whether the fragments within a reaction component are arranged too
     * @return true if anything was moved
     */
    public static boolean arrangeComponents(MoleculeGraph mol, boolean obj, boolean frags) {
        if (mol instanceof RxnMolecule) {
            return arrangeReaction((RxnMolecule) mol, obj, frags);
        }
        if (mol instanceof RgMolecule) {
            arrangeRgoups((RgMolecule) mol);
            // R-group molecules always report a move.
            return true;
        }
        return arrangeFragments(mol);
    }

    /**
     * Arranges the components of a reaction and places its arrow between them.
     */
    public static void arrangeReaction(RxnMolecule m) {
        arrangeReaction(m, true, true);
    }

    private static boolean arrangeReaction(RxnMolecule m, boolean obj, boolean frags) {
        if (frags) {
            // Fragments are arranged inside each component before the components are placed in
            // rows, because the rows are laid out from bounding boxes.
            for (int type = 0; type < RxnMolecule.TYPE_COUNT; type++) {
                for (int i = 0; i < m.getComponentCount(type); i++) {
                    arrangeFragments(m.getComponent(type, i));
                }
            }
        }
        Molecule[] agents = m.getAgents();
        double agentsWidth = 0;
        for (Molecule a : agents) {
            // Each non-empty agent adds its width plus one gap. Empty agents take no space.
            agentsWidth += a.getAtomCount() > 0 ? calcWidth(a) + COMPONENT_GAP : 0;
        }
        // The arrow space is at least 4 bond lengths (6.16), or wide enough for the agents with a
        // gap on each side.
        double arrowSpace = Math.max(ARROW_SPACE, agentsWidth + COMPONENT_GAP);
        // Reactants start at x = 0. The returned x includes the gap after the last reactant, which
        // is where the arrow starts.
        double arrowStart = placeRow(m.getReactants(), 0, 0);
        placeRow(m.getProducts(), arrowStart + arrowSpace, 0);
        // The agents row is agentsWidth - gap wide (its trailing gap is excluded), so this start
        // centers it over the arrow. Its middle line is raised by the tallest half-height plus a
        // bond length, so every agent sits at least a bond length above y = 0.
        placeRow(agents, arrowStart + (arrowSpace - agentsWidth + COMPONENT_GAP) / 2,
                BOND_LENGTH + maxHalfHeight(agents));
        if (obj) {
            m.recalcReactionArrow();
        }
        return true;
    }

    private static double maxHalfHeight(Molecule[] mols) {
        double h = 0;
        for (Molecule m : mols) {
            if (m.getAtomCount() > 0) {
                h = Math.max(h, calcHeight(m) / 2);
            }
        }
        return h;
    }

    /**
     * Places the root structure of an R-group molecule, and the members of each R-group definition
     * in a row to its right, the definitions below each other.
     */
    public static void arrangeRgoups(RgMolecule m) {
        Molecule root = m.getRoot();
        double x0 = 0;
        double y = 0;
        if (root.getAtomCount() > 0) {
            // The root is arranged in itself first, and then moved as a whole to start at x = 0.
            arrangeComponents(root, true, true); // a reaction root gets the reaction layout
            placeRow(new MoleculeGraph[] {root}, 0, 0);
            x0 = calcWidth(root) + 2 * COMPONENT_GAP;
            // The first definition row is top-aligned with the top of the root, which is centered
            // on y = 0.
            y = calcHeight(root) / 2;
        }
        for (int i = 0; i < m.getRgroupCount(); i++) {
            MoleculeGraph[] members = new MoleculeGraph[m.getRgroupMemberCount(i)];
            double h = 0;
            for (int j = 0; j < members.length; j++) {
                members[j] = m.getRgroupMember(i, j);
                if (members[j].getAtomCount() > 0) {
                    h = Math.max(h, calcHeight(members[j]));
                }
            }
            // Row middles go to y - h/2, so the tops of the tallest members lie at y.
            placeRow(members, x0, y - h / 2);
            y -= h + 2 * COMPONENT_GAP;
        }
    }

    /**
     * Places the molecules in rows, left to right with the given gap, below each other.
     *
     * @param dist the gap between the molecules (in coordinate units)
     * @param col the number of molecules in a row, non-positive for a single row
     */
    public static void arrangeMolecules(MoleculeGraph[] mo, int dist, int col) {
        // A single row holds all molecules. The step is kept at least 1 so that the loop always
        // advances.
        int perRow = col > 0 ? col : Math.max(mo.length, 1);
        double y = 0;
        for (int start = 0; start < mo.length; start += perRow) {
            MoleculeGraph[] row = Arrays.copyOfRange(mo, start, Math.min(start + perRow, mo.length));
            double h = 0;
            for (MoleculeGraph m : row) {
                if (m.getAtomCount() > 0) {
                    h = Math.max(h, calcHeight(m));
                }
            }
            placeRow(row, 0, y - h / 2, dist);
            // Each row sits dist below the bottom of the previous one.
            y -= h + dist;
        }
    }

    /**
     * Puts the labels of the detached data S-groups next to their atoms (right of the group).
     */
    public static void arrangeDataSgroupData(MoleculeGraph m) {
        arrangeDataLabels(m, false);
    }

    /**
     * Puts the labels of the detached data S-groups placed relative to their atoms next to them.
     */
    public static void arrangeRelativeDataSgroupData(MoleculeGraph m) {
        arrangeDataLabels(m, true);
    }

    private static void arrangeDataLabels(MoleculeGraph m, boolean relativeOnly) {
        if (!(m instanceof Molecule)) {
            return;
        }
        Molecule mol = (Molecule) m;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (!(mol.getSgroup(i) instanceof DataSgroup)) {
                continue;
            }
            DataSgroup dsg = (DataSgroup) mol.getSgroup(i);
            MoleculeGraph g = dsg.getSgroupGraph();
            // relativeOnly skips labels with absolute placement. Attached labels and empty groups
            // are skipped in both modes.
            if (!dsg.isDataDetached() || g.getAtomCount() == 0 || relativeOnly && dsg.isAbsolutePlacement()) {
                continue;
            }
            double[][] r = calculateBoundingRectangle(g.getAtomArray());
            // The label goes half a bond length right of the rightmost atom, at the vertical
            // middle of the group.
            dsg.setAbsoluteXY(r[0][1] + BOND_LENGTH / 2, (r[1][0] + r[1][1]) / 2);
        }
    }

    /**
     * Places the fragments (connected parts) of the molecule side by side.
     *
     * @return true if there was more than one fragment
     */
    private static boolean arrangeFragments(MoleculeGraph mol) {
        List<List<MolAtom>> frags = fragments(mol);
        // A single fragment, or none, is left where it is.
        if (frags.size() < 2) {
            return false;
        }
        double x = 0;
        for (List<MolAtom> f : frags) {
            MolAtom[] atoms = f.toArray(new MolAtom[f.size()]);
            double[][] r = calculateBoundingRectangle(atoms);
            // Each fragment's left edge is moved to x and its vertical middle to 0. Z is kept.
            double dx = x - r[0][0];
            double dy = -(r[1][0] + r[1][1]) / 2;
            for (MolAtom a : atoms) {
                a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
            }
            x += r[0][1] - r[0][0] + COMPONENT_GAP;
        }
        return true;
    }

    private static List<List<MolAtom>> fragments(MoleculeGraph mol) {
        List<List<MolAtom>> frags = new ArrayList<List<MolAtom>>();
        boolean[] seen = new boolean[mol.getAtomCount()];
        for (int i = 0; i < seen.length; i++) {
            if (seen[i]) {
                continue;
            }
            List<MolAtom> f = new ArrayList<MolAtom>();
            seen[i] = true;
            f.add(mol.getAtom(i));
            // The list grows while it is walked, giving a breadth-first search. Ligands outside
            // this graph (indexOf < 0) are ignored.
            for (int k = 0; k < f.size(); k++) {
                MolAtom a = f.get(k);
                for (int j = 0; j < a.getBondCount(); j++) {
                    int idx = mol.indexOf(a.getLigand(j));
                    if (idx >= 0 && !seen[idx]) {
                        seen[idx] = true;
                        f.add(mol.getAtom(idx));
                    }
                }
            }
            frags.add(f);
        }
        return frags;
    }

    private static double placeRow(MoleculeGraph[] mols, double x, double y) {
        return placeRow(mols, x, y, COMPONENT_GAP);
    }

    /**
     * Moves the molecules so that they follow each other from x on with the gap, their middles at y.
     *
     * @return the x after the last molecule and its gap
     */
    private static double placeRow(MoleculeGraph[] mols, double x, double y, double gap) {
        for (MoleculeGraph m : mols) {
            // Empty molecules are not moved and take no space in the row.
            if (m.getAtomCount() == 0) {
                continue;
            }
            double[][] r = calculateBoundingRectangle(m.getAtomArray());
            CTransform3D t = new CTransform3D();
            t.setTranslation(x - r[0][0], y - (r[1][0] + r[1][1]) / 2, 0);
            m.transform(t);
            x += r[0][1] - r[0][0] + gap;
        }
        return x;
    }

    private static double calcWidth(MoleculeGraph m) {
        double[][] r = calculateBoundingRectangle(m.getAtomArray());
        return r[0][1] - r[0][0];
    }

    private static double calcHeight(MoleculeGraph m) {
        double[][] r = calculateBoundingRectangle(m.getAtomArray());
        return r[1][1] - r[1][0];
    }
}
