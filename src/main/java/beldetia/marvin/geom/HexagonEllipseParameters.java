package beldetia.marvin.geom;

/**
 * Ellipse estimation for hexagons, the shape the default corrections are set for.
 */
class HexagonEllipseParameters extends DefaultEllipseParameters {

    /**
     * Nothing is overridden, so the default corrections apply as they are. The scale against
     * cos(pi/6) would be exactly 1 here.
     */
    HexagonEllipseParameters(final Polygon polygon) {
        super(polygon);
    }
}
