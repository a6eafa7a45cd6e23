package beldetia.marvin.paint.internal.graphicselement.bond.paint.strategies;

import java.awt.Graphics;

import org.apache.batik.svggen.SVGGraphics2D;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * Selector which {@link PaintStrategy} to use.
 *
 */
public class PaintStrategySelector {

    /**
     * Get the best {@link PaintStrategy} which is the most compatible
     * with the given graphics.
     *
     * @param g the graphics for which to get the best {@link PaintStrategy}
     * @return  the best {@link PaintStrategy}
     */
    public static PaintStrategy getStrategyFor(Graphics g) {
        // These three vector back ends are the only Graphics types routed to the split-colour
        // strategy; every other Graphics gets the gradient strategy.
        if ((g instanceof EMFGraphics2D) || (g instanceof PDFGraphics2D) || (g instanceof SVGGraphics2D)) {
            return new GradientUnsupportedPaintStrategy();
        }
        return new GradientSupportedPaintStrategy();
    }
}
