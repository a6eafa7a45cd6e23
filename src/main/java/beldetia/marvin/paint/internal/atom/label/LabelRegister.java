/*
 * Keeps, for each labeling subject, the rectangles already reserved for its labels, in their
 * registered coordinates and, when transformations are supplied, mapped back to atomic
 * coordinates. registerRectangle rounds the given rectangle out to integer bounds and stores it,
 * then stores the inverse-transformed copy. Conflict checks read only the integer set, and
 * unregisterAllShapes empties both maps. Subjects are map keys, so two subjects with the same
 * atomic number and location share one entry.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class LabelRegister {

    /**
     * Integer rectangles, read by the conflict checks and by get.
     */
    private final Map<LabelingSubject, Collection<Rectangle>> reservedLabelsShapes =
            new HashMap<>();

    /**
     * Filled only when registerRectangle receives non-null transformations, so a subject may be
     * absent here or have fewer entries than in the other map.
     */
    private final Map<LabelingSubject, Collection<Rectangle2D>> reservedLabelsShapesTransformed =
            new HashMap<>();

    public void unregisterAllShapes() {
        reservedLabelsShapes.clear();
        reservedLabelsShapesTransformed.clear();
    }

    /**
     * Get registered rectangles of atom.
     */
    Collection<Rectangle> get(LabelingSubject labelingSubject) {
        // Null when nothing has been registered for the subject.
        return reservedLabelsShapes.get(labelingSubject);
    }

    /**
     * Get transformed rectangles of atom.
     */
    public Collection<Rectangle2D> getTransformed(LabelingSubject labelingSubject) {
        return reservedLabelsShapesTransformed.get(labelingSubject);
    }

    /**
     * Returns whether the received rectangle intersects any of the registered rectangles.
     */
    public boolean hasConflictWithAnyRegisteredRectangles(Rectangle subjectRectangle) {
        Rectangle2D subjectRect2D = subjectRectangle.getBounds2D();
        // Scans the rectangles of every subject, not one, so a label collides with labels reserved
        // for any atom.
        return reservedLabelsShapes.values()
                .stream()
                .anyMatch(r -> LabelRegister.hasConflict(subjectRect2D, r));
    }

    private static boolean hasConflict(Rectangle2D subjectRectangle,
                                       Collection<Rectangle> rectangles) {
        return rectangles.stream()
                .anyMatch(r -> r.getBounds2D().intersects(subjectRectangle));
    }

    /**
     * Register atom related rectangle.
     * <p>
     * Include rectangle in {@link #reservedLabelsShapes} and, if <code>transformations</code>
     * is given, also its inverse transformed form in {@link #reservedLabelsShapesTransformed}.
     * </p>
     */
    public Rectangle registerRectangle(LabelingSubject atom,
                                       Rectangle2D subjectRectangle2D,
                                       MolPainterTransformations transformations) {
        // getBounds gives the smallest integer rectangle enclosing the double one, e.g. x 1.5 with
        // width 2 becomes x 1 with width 3.
        Rectangle subjectRectangle = subjectRectangle2D.getBounds();

        registerRectangle(atom, subjectRectangle);
        // Receives the original double rectangle, not the rounded one.
        registerRectangleTransformed(atom, subjectRectangle2D, transformations);

        return subjectRectangle;
    }

    private Rectangle registerRectangle(LabelingSubject atom, Rectangle subjectRectangle) {
        Collection<Rectangle> reservedAnglesForAtom = reservedLabelsShapes.get(atom);

        // The first registration for a subject creates its collection; later ones append, and
        // duplicates are kept.
        if (reservedAnglesForAtom == null) {

            Collection<Rectangle> shapes = new LinkedBlockingDeque<>();
            shapes.add(subjectRectangle);

            reservedLabelsShapes.put(atom, shapes);

        } else {

            reservedAnglesForAtom.add(subjectRectangle);
        }

        return subjectRectangle;
    }

    private Rectangle2D registerRectangleTransformed(LabelingSubject atom,
                                                     Rectangle2D subjectRectangle,
                                                     MolPainterTransformations transformations) {
        Rectangle2D transformedRectangle = null;

        // Without transformations nothing is stored and null is returned.
        if (transformations != null) {

            transformedRectangle = transformRectangleToAtomicCoords(subjectRectangle,
                    transformations);

            Collection<Rectangle2D> reservedAnglesForAtom = reservedLabelsShapesTransformed
                    .get(atom);

            if (reservedAnglesForAtom == null) {

                Collection<Rectangle2D> shapes = new LinkedBlockingDeque<>();
                shapes.add(transformedRectangle);
                reservedLabelsShapesTransformed.put(atom, shapes);

            } else {

                reservedAnglesForAtom.add(transformedRectangle);
            }
        }

        return transformedRectangle;
    }

    /**
     * Transform received rectangle to the atomic coordinate system.
     * <p>
     * Perform inverse transformation with the {@link MolPainterTransformations} instance.
     * </p>
     */
    private static Rectangle2D transformRectangleToAtomicCoords(Rectangle2D rectangle,
                                                                MolPainterTransformations
                                                                        transformations) {
        // Only the top-left corner is inverse transformed; width and height are divided by the
        // scale, so width 40 at scale 20 becomes 2.
        DPoint3 dPoint3 = new DPoint3(rectangle.getX(), rectangle.getY(), 0);
        transformations.invTransform(dPoint3);

        double transformScale = transformations.getTransformScale();

        double width = rectangle.getWidth() / transformScale;
        double height = rectangle.getHeight() / transformScale;

        return new Rectangle2D.Double(dPoint3.x, dPoint3.y, width, height);
    }

}
