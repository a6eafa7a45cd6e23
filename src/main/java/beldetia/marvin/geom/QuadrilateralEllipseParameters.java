package beldetia.marvin.geom;

/**
 * Ellipse estimation for quadrilaterals: the corrections of the hexagon are scaled by the ratio of
 * the inscribed circles (cos(pi/n) against cos(pi/6)), so the ring stays inside the polygon.
 */
class QuadrilateralEllipseParameters extends DefaultEllipseParameters {

    /**
     * cos(pi/4) / cos(pi/6) is about 0.707 / 0.866 = 0.816, so .38 becomes about .310.
     */
    private static final double SCALE = Math.cos(Math.PI / 4) / Math.cos(Math.PI / 6);

    QuadrilateralEllipseParameters(final Polygon polygon) {
        super(polygon);
    }

    @Override
    void setCorrectionForRegular(double w, double h) {
        setCorrections(.38 * SCALE, .38 * SCALE);
    }

    @Override
    void setCorrectionForGeneral(double w, double h) {
        // With the scale of about 0.816, .40 becomes about .327.
        setCorrections(.40 * SCALE, .40 * SCALE);
    }
}
