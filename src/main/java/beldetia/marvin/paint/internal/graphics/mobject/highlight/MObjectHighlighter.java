package beldetia.marvin.paint.internal.graphics.mobject.highlight;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

/**
 * Paints selection and hover feedback for MObjects using the first highlighter that accepts them.
 */
public class MObjectHighlighter {

    /**
     * Order matters: the first accepting highlighter wins, so subclasses and narrower types must
     * come before the broader ones they also match.
     */
    private static List<Highlighter> highlighters = Arrays.asList(
            new TextBoxHighlighter(), // a TextBox is also a Shape
            new BracketHighlighter(),
            new ShapeHighlighter(),
            new ElectronFlowHighlighter(), // an electronflow is an arrow
            new ArrowHighlighter(),
            new ElectronHighlighter(),
            new PointHighlighter());

    /**
     * Returns true if the MObject can be highlighted.
     *
     * @param o the object to check
     * @return true, if highlightable, false otherwise
     */
    public boolean accept(MObject o) {
        // An object accepted by none of these gets no feedback from the paint methods.
        for (Highlighter highlighter : highlighters) {
            if (highlighter.accept(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints a selection feedback for the MObject.
     * The painting area must be limited to the painter Rectangle.
     *
     * @param g the Graphics object.
     * @param transformations the transformations to use for real coordinates to painter coordinates.
     * @param o the object to highlight. The object must be transformed with the help of the
     * transformations parameter
     */
    public void paintSelectionFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o) {
        // Only the first matching highlighter paints; later ones that also accept are skipped.
        for (Highlighter highlighter : highlighters) {
            if (highlighter.accept(o)) {
                highlighter.paintSelectionFeedback(g, transformations, o);
                return;
            }
        }
    }

    /**
     * Paints a hover feedback for the MObject.
     * The painting area must be limited to the painter Rectangle.
     *
     * @param g the Graphics object.
     * @param transformations the transformations to use for real coordinates to painter
     * coordinates.
     * @param o the object to highlight. The object must be transformed with the help of the
     * transformations parameter
     * @param doc the MDocument instance.
     */
    public void paintHighlightFeedback(Graphics2D g, MolPainterTransformations transformations, MObject o, MDocument doc) {
        // PointHighlighter calls back into this method for a point's container, so a container
        // accepted here gets painted first.
        for (Highlighter highlighter : highlighters) {
            if (highlighter.accept(o)) {
                highlighter.paintHighlightFeedback(g, transformations, o, doc);
                return;
            }
        }
    }

}
