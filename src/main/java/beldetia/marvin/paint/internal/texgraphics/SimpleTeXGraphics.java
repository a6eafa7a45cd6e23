package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.text.StyledDocument;

/**
 * A TeX text that belongs to no atom, such as a bracket label or text box line. Its position is
 * the middle of its top edge.
 */
public class SimpleTeXGraphics extends AbstractTeXGraphics {

    /**
     * Shared and only read: the text is measured at the origin to get its size alone.
     */
    private static final Point2D ORIGIN = new Point2D.Double();

    private Point2D location = new Point2D.Double();

    public SimpleTeXGraphics(StyledDocument document, FontSettings fontSettings, String source) {
        super(document, fontSettings, null, source, LabelPosition.CENTER);
    }

    /**
     * @param topCenter the middle of the top edge of the text
     */
    @Override
    public Rectangle2D getBounds2D(Point2D topCenter) {
        // Only the width and height of the inherited bounds are used, so the text's own anchoring
        // does not matter. E.g. width 40 at top centre (100, 50) gives x from 80 to 120, starting
        // at y 50.
        Rectangle2D b = super.getBounds2D(ORIGIN);
        return new Rectangle2D.Double(topCenter.getX() - b.getWidth() / 2, topCenter.getY(), b.getWidth(),
                b.getHeight());
    }

    /** @return the stored position: the middle of the top edge */
    public Point2D getLocation() {
        // The stored object itself is returned, so changing it moves the text.
        return location;
    }

    /**
     * Kept as given, not copied.
     */
    public void setLocation(Point2D location) {
        this.location = location;
    }
}
