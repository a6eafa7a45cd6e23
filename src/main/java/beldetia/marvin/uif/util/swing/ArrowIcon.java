package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A small triangular arrow icon painted in the look and feel's text color.
 */
public class ArrowIcon implements Icon {
    private static final int HEIGHT = 4;
    private static final int WIDTH = 9;
    private static final int GAP = 1;

    private int orientation;

    /**
     * Creates a new ArrowIcon object with orientation 0.
     */
    public ArrowIcon() {
        this(0);
    }

    /**
     * Creates a new ArrowIcon object with the given direction.
     *
     * @param orientation 0 for a downward arrow, any other value for a rightward arrow
     */
    public ArrowIcon(final int orientation) {
        this.orientation = orientation;
    }

    /**
     * @return the icon height
     */
    @Override
    public int getIconHeight() {
        // A rotated arrow swaps width and height: 9x4 when pointing down, 4x9 when pointing right.
        if (orientation == 0) {
            return HEIGHT;
        }

        return WIDTH;
    }

    /**
     * @return the icon width
     */
    @Override
    public int getIconWidth() {
        if (orientation == 0) {
            return WIDTH;
        }

        return HEIGHT;
    }

    /**
     * Paint the icon graphical representation onto the given component.
     *
     * @param c the component
     * @param g the Graphics
     * @param x the x position
     * @param y the y position
     */
    @Override
    public void paintIcon(final Component c, final Graphics g, final int x,
                          final int y) {
        g.setColor(UIManager.getColor(c.isEnabled() ? "controlText"
                                                    : "textInactiveText"));

        // The origin is shifted so the line math can work at 0,0, and it is restored afterwards so
        // the caller's Graphics is left as it was.
        g.translate(x, y);

        for (int i = 0; i < HEIGHT; i++) {
            if (orientation == 0) {
                // Each row is two pixels shorter than the one before. For example, row 0 spans x
                // 1..7 and row 3 spans x 4..4, ending in a single-pixel tip.
                g.drawLine(GAP + i, i, WIDTH - GAP - 1 - i, i);
            } else {
                g.drawLine(i, GAP + i, i, WIDTH - GAP - 1 - i);
            }
        }

        g.translate( -x, -y);
    }
}
