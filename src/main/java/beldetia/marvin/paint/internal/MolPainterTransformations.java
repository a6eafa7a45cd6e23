package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Coordinates' transformations.
 */
public class MolPainterTransformations implements Cloneable {

    private final CTransform3D transformMatrix = new CTransform3D(); // for drawing model coordinates on screen
    private final CTransform3D invTransform = new CTransform3D(); // for dragging screen coordinates on model
    private final CTransform3D viewTransform = new CTransform3D(); // for scrolling and zooming in (simulated) canvas coordinates
    private final CTransform3D invViewTransform = new CTransform3D();

    public synchronized CTransform3D getTransformMatrix() {
        // A new instance is returned so callers never hold the field itself.
        return new CTransform3D(transformMatrix);
    }

    public synchronized double getTransformScale() {
        // abs keeps the result non-negative whatever sign getScale returns.
        return Math.abs(transformMatrix.getScale());
    }

    synchronized CTransform3D getInvTransformMatrix() {
        return new CTransform3D(invTransform);
    }

    public synchronized CTransform3D getViewTransform() {
        return new CTransform3D(viewTransform);
    }

    public synchronized CTransform3D getInvViewTransform() {
        return new CTransform3D(invViewTransform);
    }

    public synchronized Point2D transform(DPoint3 p) {
        // Changes p in place, and the returned point is read from it.
        transformMatrix.transform(p);
        return p.toPoint2D();
    }

    public synchronized void viewTransform(DPoint3 p) {
        viewTransform.transform(p);
    }

    public synchronized void invTransform(DPoint3 p) {
        invTransform.transform(p);
    }

    /**
     * Returns back a 3D point from view point, placed on the z=0 plane.
     */
    public synchronized DPoint3 invTransform(Point2D p) {
        // The screen point has no depth, so it is put on z = 0 before inverting.
        final DPoint3 point = new DPoint3(p.getX(), p.getY(), 0);
        invTransform.transform(point);
        return point;
    }

    /**
     * Sets transformMatrix to be an identity matrix.
     */
    public synchronized void setTransformIdentity() {
        transformMatrix.setIdentity();
        updateInvTransform();
    }

    /**
     * Updates the paint scale of current transformation (sets x and y scale to be the same).
     */
    public synchronized void updateTransform(double magnification) {
        transformMatrix.m00 = magnification;
        // The y scale is negated so that model y and drawn y run in opposite directions; only the
        // diagonal is written, so translation and off-diagonal terms are kept.
        transformMatrix.m11 = -magnification;
        transformMatrix.m22 = magnification;
        updateInvTransform();
    }

    /**
     * Sets the translation of the current transformation.
     */
    public synchronized void updateTransform(double translationX, double translationY, double translationZ) {
        transformMatrix.setTranslation(translationX, translationY, translationZ);
        updateInvTransform();
    }

    /**
     * Updates the current transformation by the given one
     */
    synchronized void updateTransform(CTransform3D transform) {
        transformMatrix.set(transform);
        updateInvTransform();
    }

    /**
     * Sets viewTransform to be an identity transformation
     */
    synchronized void setViewTransformIdentity() {
        viewTransform.setIdentity();
        updateInvViewTransform();
    }

    /**
     * Sets the scaling of viewTransform.
     */
    synchronized void updateViewTransform(double magnification) {
        viewTransform.m00 = magnification;
        viewTransform.m11 = -magnification;
        viewTransform.m22 = magnification;
        updateInvViewTransform();
    }

    /**
     * Sets the translation of viewTransform.
     */
    synchronized void updateViewTransform(double translationX, double translationY, double translationZ) {
        viewTransform.setTranslation(translationX, translationY, translationZ);
        updateInvViewTransform();
    }

    /**
     * Sets the viewTransform by the given one.
     */
    synchronized void updateViewTransform(CTransform3D transform) {
        viewTransform.set(transform);
        updateInvViewTransform();
    }

    /**
     * Removes the scaling dependent part from viewTransform.
     */
    synchronized void rescaleViewTransform(double scale) {
        viewTransform.setScale(1.0);
        // Translation is divided by the old scale so it fits the unit scale set above, e.g. m03 =
        // 40 with scale 2 becomes 20. A scale of zero gives infinite translation.
        viewTransform.m03 /= scale;
        viewTransform.m13 /= scale;
        viewTransform.m23 /= scale;
        updateInvViewTransform();
    }

    private synchronized void updateInvTransform() {
        // Every change to transformMatrix must be followed by this call, or invTransform stays
        // stale.
        invTransform.set(transformMatrix);
        invTransform.invert();
    }

    private synchronized void updateInvViewTransform() {
        invViewTransform.set(viewTransform);
        invViewTransform.invert();
    }

    public synchronized void applyViewTransformOnTransform() {
        transformMatrix.mul(viewTransform);
        updateInvTransform();
    }

    public synchronized AffineTransform getAffineTransform() {
        // AffineTransform takes (m00, m10, m01, m11, tx, ty), so m03 and m13 are the translation;
        // every z term is dropped.
        return new AffineTransform(transformMatrix.m00, transformMatrix.m10, transformMatrix.m01, transformMatrix.m11,
                transformMatrix.m03, transformMatrix.m13);
    }

    @Override
    public MolPainterTransformations clone() {
        // Fields are final, so the copy is built fresh and filled through the update methods,
        // which also recompute both inverses.
        MolPainterTransformations clone = new MolPainterTransformations();
        clone.updateTransform(new CTransform3D(transformMatrix));
        clone.updateViewTransform(new CTransform3D(viewTransform));
        return clone;
    }

}
