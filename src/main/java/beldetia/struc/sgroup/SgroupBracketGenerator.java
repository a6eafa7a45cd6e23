package beldetia.struc.sgroup;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

public class SgroupBracketGenerator {

    /**
     * Use {@link beldetia.core.util.GeomUtil#calcDividingPoint(beldetia.struc.DPoint3, beldetia.struc.DPoint3, double)} instead.
     * @param p1
     * @param p2
     * @param k
     * @return
     */
    @Deprecated
    public static DPoint3 calcDividingPoint(final DPoint3 p1, final DPoint3 p2, final double k) {
        return GeomUtil.calcDividingPoint(p1, p2, k);
    }

    /**
     * Use {@link beldetia.core.util.GeomUtil#calcSimplePolymerBracket(beldetia.struc.DPoint3, beldetia.struc.DPoint3, double)} instead.
     * @param p1
     * @param p2
     * @param ratio
     * @return
     */
    @Deprecated
    public static DPoint3[] calcSimplePolymerBracket(final DPoint3 p1, final DPoint3 p2, final double ratio) {
        return GeomUtil.calcSimplePolymerBracket(p1, p2, ratio);
    }

    /**
     * Use {@link beldetia.core.util.GeomUtil#calcBracketEndPoints(beldetia.struc.DPoint3[], beldetia.struc.DPoint3, double)} instead.
     * @param q
     * @param p1
     * @param c
     * @return
     */
    @Deprecated
    public static DPoint3[] calcBracketEndPoints(final DPoint3[] q, final DPoint3 p1, final double c) {
        return GeomUtil.calcBracketEndPoints(q, p1, c);
    }

    /**
     * Generates the brackets of the given s-group.
     *
     * @param sg
     * @param btype
     */
    public static void generateBracketCoords(final Sgroup sg, int btype) {
        generateBracketCoords(sg, btype, false);
    }

    /**
     * Generates the brackets of the given s-group. Repeating units with crossing
     * bonds get polymer brackets, others get a simple bracket pair.
     *
     * @param sg
     * @param btype
     * @param extraSpace
     */
    public static void generateBracketCoords(final Sgroup sg, int btype, boolean extraSpace) {
        // A repeating unit with no crossing bonds goes straight to the simple bracket.
        if (sg instanceof RepeatingUnitSgroup && sg.findCrossingBonds().length != 0) {
            generateSRUBracketCoords((RepeatingUnitSgroup) sg, btype, extraSpace);
        } else {
            generateSimpleBracketCoords(sg, btype, extraSpace);
        }
    }

    /**
     * Generates one bracket per crossing bond for a repeating unit with at least two
     * crossing bonds and unset head or tail crossing bonds; otherwise falls back to
     * the simple bracket.
     *
     * @param sg
     * @param btype
     * @param extraSpace
     */
    private static void generateSRUBracketCoords(final RepeatingUnitSgroup sg,
                                                 int btype, boolean extraSpace) {
        final MolBond[] crossingBonds = sg.findCrossingBonds();
        // Zero or one crossing bond, or both head and tail crossing bonds set, give the simple
        // bracket pair instead of one bracket per bond.
        if (crossingBonds.length == 0 || crossingBonds.length == 1
                || (sg.getHeadCrossingBonds() != null && sg.getTailCrossingBonds() != null)) {
            generateSimpleBracketCoords(sg, btype, extraSpace);
        } else {
            // Brackets are reset once, before the loop, so every crossing bond adds its own
            // bracket. The loop runs from the last crossing bond to the first.
            sg.initBrackets();
            for (int j = crossingBonds.length - 1; j >= 0; j--) {
                final DPoint3[] q = GeomUtil.generateSimplePolymerBracketPoints(sg, crossingBonds, j);
                SgroupBracketGenerator.createBracket(sg, q, btype);
            }
        }
    }

    /**
     * Creates a bracket from the given four points and adds it to the s-group.
     * @param sg
     * @param q
     * @param btype
     */
    public static void createBracket(final Sgroup sg, final DPoint3[] q, int btype) {
        // q needs at least four points. They are used in the order q[0], q[2], q[3], q[1], so the
        // bracket path visits them in that sequence.
        final MPoint[] points = new MPoint[4];
        points[0] = new MPoint(q[0]);
        points[1] = new MPoint(q[2]);
        points[2] = new MPoint(q[3]);
        points[3] = new MPoint(q[1]);
        final MBracket bracket = new MBracket();
        bracket.setPoints(points);
        bracket.setBracketOrientation(4);
        bracket.setType(btype);
        sg.addBracket(bracket);
    }

    /**
     * Generates a simple bracket around the bounding box of the s-group atoms.
     *
     * @param sg
     * @param btype
     * @param extraSpace
     */
    private static void generateSimpleBracketCoords(final Sgroup sg, int btype, boolean extraSpace) {
        double bracketOffset;
        // Returning here leaves the s-group unchanged, because initBrackets is reached only past
        // this check.
        if (!sg.hasBrackets() || sg.getType() == 0 || sg.getType() == 10) {
            return;
        }
        double d = 0.77 * GeomUtil.getDeepness(sg);
        double xmin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            double x = sg.getAtom(i).getX();
            if (x > xmax) {
                xmax = x;
            }
            if (x < xmin) {
                xmin = x;
            }
            double y = sg.getAtom(i).getY();
            if (y > ymax) {
                ymax = y;
            }
            if (y < ymin) {
                ymin = y;
            }
        }
        // A result above -1 shifts both corners horizontally by that offset and widens the margin
        // d by 0.308. Otherwise no shift is applied.
        if ((bracketOffset = GeomUtil.bracketOffsetCalculate(sg, xmin, xmax)) > - 1) {
            d += 0.308;
        } else {
            bracketOffset = 0;
        }
        sg.initBrackets();
        // The corners are top-left and bottom-right, each pushed outward by d. For example, atoms
        // spanning x 0..2 and y 0..1 with d 0.5 give (-0.5, 1.5) and (2.5, -0.5) before the
        // offset.
        MBracket bracket = new MBracket(new MPoint(xmin - d + bracketOffset, ymax + d),
                new MPoint(xmax + d + bracketOffset, ymin - d));
        bracket.setType(btype);
        sg.addBracket(bracket);
    }

    private SgroupBracketGenerator() {
    }

}
