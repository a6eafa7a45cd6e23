package beldetia.marvin.paint.internal.atom.label;

import java.awt.geom.Point2D;

/**
 * Calculates where a label is placed around an atom, in graphical coordinates.
 */
public interface LabelPositionCalculator {

    /** @return the center of the label */
    Point2D getPosition(LabelingSubject atom);
}
