/*
 * Draws the label on a graphics object made by the configurator from the graphics context. It
 * centres the text box on the calculated position, then registers that same box in the label
 * register. Later placements check that register, through overlapsRegisteredLabel, to avoid this
 * label.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.paint;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingGraphicsContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Paints the atom index and map label of an atom centred on its calculated position and reserves
 * the place in the label register.
 */
public class AtomMapPainter extends AtomLabelPainter {

    private final GraphicsConfigurator graphicsConfigurator;
    private final AtomMappingGraphicsContext context;

    public AtomMapPainter(GlobalPainterContext painterContext, GraphicsConfigurator graphicsConfigurator,
            AtomMappingGraphicsContext context) {
        super(painterContext);
        this.graphicsConfigurator = graphicsConfigurator;
        this.context = context;
    }

    @Override
    public void paintTo(LabelingSubject atom) {
        String text = context.getLabelText();
        // An atom with no index, map number or reaction stereo text creates no graphics and
        // reserves no space.
        if (text.isEmpty()) {
            return;
        }
        Graphics2D graphics = graphicsConfigurator.createGraphics(context);
        try {
            Point2D center = context.getPosition();
            Rectangle2D textBounds = context.getLabelTextBounds();
            // For example, a centre of (100, 50) with bounds of width 20, height 10 and y -8 gives
            // left 90 and top 45. The baseline is then at 45 + 8 = 53.
            double left = center.getX() - textBounds.getWidth() / 2;
            double top = center.getY() - textBounds.getHeight() / 2;
            // String bounds start at minus the ascent above the baseline.
            graphics.drawString(text, (float) left, (float) (top - textBounds.getY()));
            // The registered rectangle is exactly the drawn text box.
            painterContext.getLabelRegister().registerRectangle(atom,
                    new Rectangle2D.Double(left, top, textBounds.getWidth(), textBounds.getHeight()),
                    context.getTransformations());
        } finally {
            // Runs in finally, so the graphics is released even when calculating the position or
            // drawing throws.
            graphics.dispose();
        }
    }
}
