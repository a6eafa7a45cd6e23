/*
 * Picks the ellipse-parameter class by vertex count, using a specific class for three to eight
 * vertices, DefaultEllipseParameters above that, and an exception for one or two.
 */
package beldetia.marvin.geom;

public class EllipseParametersFactory {

    private EllipseParametersFactory() {}

    public static DefaultEllipseParameters createEllipseParameters(Polygon polygon) {
        final int n = polygon.getNumOfSides();
        switch (n) {
            case 1:
            case 2:
                // One or two vertices have no area, and the general search reads vertex 2.
                throw new IllegalArgumentException(String.format("Ellipse creation is not supported for n-gon n=%s", n));
            case 3:
                return new TriangularEllipseParameters(polygon);
            case 4:
                return new QuadrilateralEllipseParameters(polygon);
            case 5:
                return new PentagonEllipseParameters(polygon);
            case 6:
                return new HexagonEllipseParameters(polygon);
            case 7:
                return new HeptagonEllipseParameters(polygon);
            case 8:
                return new OctagonEllipseParameters(polygon);
            // A Polygon cannot be empty, so only polygons with nine or more vertices reach this
            // branch.
            default:
                return new DefaultEllipseParameters(polygon);
        }
    }
}
