package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.CTransform3D;

/**
 * What a position calculator needs to compute the bond weights of the labelled atom.
 */
public interface PositionCalculatorContext {

    /**
     * Turns molecule coordinates into graphical ones, giving bond directions on screen.
     */
    CTransform3D getViewTransform();

    double getScale();
}
