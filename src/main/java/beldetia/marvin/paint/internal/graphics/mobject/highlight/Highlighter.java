package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;

/**
 * Interface for painting the selection and hover effect on MObjects.
 * The painting methods are called only if the accept method returns true.
 */
interface Highlighter {

    /**
     * Radii are in model units and are multiplied by the transform scale before use.
     */
    final double SELECTION_CTRL_POINT_RADIUS = 0.5133333333333333;
    final double HIGHLIGHT_CTRL_POINT_RADIUS = 0.385;

    boolean accept(MObject o);

    void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o);

    void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc);

}
