package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Point;

/**
 * Turns molecule coordinates into graphical (screen) coordinates with the painter's current
 * transformations.
 */
public class GraphicalPointCalculator {

    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;

    public GraphicalPointCalculator(MolPainterCommon common, MolPainterTransformations transformations) {
        this.common = common;
        this.transformations = transformations;
    }

    /**
     * Transforms the molecule point to graphical coordinates in place.
     */
    public void calcGP(DPoint3 p) {
        // Synchronizing on common serializes transformations made through this calculator.
        synchronized (common) {
            transformations.transform(p);
        }
    }

    /**
     * @return the graphical point of the molecule coordinates, rounded to whole pixels
     */
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        calcGP(p);
        // Math.round rounds half up: 2.5 becomes 3 and -2.5 becomes -2.
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /** @return a copy of the transformation from molecule to graphical coordinates */
    public CTransform3D getTransformMatrix() {
        return transformations.getTransformMatrix();
    }

    /** @return a copy of the view (rotation and zoom) transformation */
    public CTransform3D getViewTransformMatrix() {
        return transformations.getViewTransform();
    }
}
