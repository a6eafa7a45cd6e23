/*
 * Renders square icons showing an element's symbol for a periodic-table picker.
 * getIcon(atomNumber, large) goes through createIcon, which paints a 16 or 24 pixel shape image
 * and centres the symbol in the element's ColorCollection color. The colorizer variants go through
 * drawIcon, which always works at 24 pixels and layers three things: the shape, then a fill from
 * the colorizer's background or a fixed highlight, then the symbol in the colorizer's foreground
 * color. Shape images are loaded lazily from classpath resources into static fields shared by
 * every instance. The colorizer must already have had colorize called, because its color set only
 * exists after that call.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AtomIconFactory {
    private static String ICON_RESOURCE_BIG = "/com/beldetia/icons/common/empty24.png";
    private static String ICON_RESOURCE_SMALL = "/com/beldetia/icons/common/empty16.png";

    private static int ICON_SIZE_BIG = 24;
    private static int ICON_SIZE_SMALL = 16;

    private static int FONT_SIZE_BIG = 13;
    private static int FONT_SIZE_SMALL = 9;

    private static final Font BIG_FONT = new Font("Tahoma", Font.BOLD, FONT_SIZE_BIG);
    private static final Font SMALL_FONT = new Font("Tahoma", Font.BOLD, FONT_SIZE_SMALL);

    private static final RenderingHints renderHints = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    private static final RenderingHints textRenderHints = new RenderingHints(
            RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    /**
     * An alpha of 105 out of 255 leaves the selected fill partly transparent, so the shape drawn
     * beneath it still shows through.
     */
    private static Color highlightColor = new Color(252,163,17, 105);

    /**
     * Both caches stay null until their getter first runs, and drawIcon reads bigShape directly
     * rather than through its getter.
     */
    private static ImageIcon smallShape;
    private static ImageIcon bigShape;

    public Icon getIcon(int atomNumber, boolean large) {
        return large ? createIcon(atomNumber, ICON_SIZE_BIG, getBigShape(), BIG_FONT)
        : createIcon(atomNumber, ICON_SIZE_SMALL, getSmallShape(), SMALL_FONT);
    }

    public Icon getIcon(int atomNumber, ElementColorizerHandler colorizer) {
        // Called only to make sure the static bigShape is loaded before drawIcon reads that field.
        getBigShape();
        BufferedImage image = new BufferedImage(ICON_SIZE_BIG, ICON_SIZE_BIG, BufferedImage.TYPE_4BYTE_ABGR);
        drawIcon(image, PeriodicSystem.getSymbol(atomNumber), false, colorizer.getForegroundColor(atomNumber), colorizer.getBackgroundColor(atomNumber));
        return new ImageIcon(image);

    }

    public Icon getSelectedIcon(int atomNumber, ElementColorizerHandler colorizer) {
        getBigShape();
        BufferedImage image = new BufferedImage(ICON_SIZE_BIG, ICON_SIZE_BIG, BufferedImage.TYPE_4BYTE_ABGR);
        drawIcon(image, PeriodicSystem.getSymbol(atomNumber), true, colorizer.getForegroundColor(atomNumber), colorizer.getBackgroundColor(atomNumber));
        return new ImageIcon(image);
    }

    private void drawIcon (Image image, String text, boolean highlight, Color foregroundColor, Color backgroundColor) {
        Graphics g = image.getGraphics();
        if (bigShape != null) {
            g.drawImage(bigShape.getImage(), 0, 0,
                    bigShape.getIconWidth(), bigShape.getIconHeight(),
                    null);
        }
        // A selected icon gets the highlight in place of the colorizer's background, not on top of
        // it.
        if (highlight) {
            g.setColor(highlightColor);
            g.fillRect(0, 0, ICON_SIZE_BIG, ICON_SIZE_BIG);
        } else {            
            g.setColor(backgroundColor);
            g.fillRect(0, 0, ICON_SIZE_BIG, ICON_SIZE_BIG);
        }
        g.setColor(foregroundColor);
        ((Graphics2D)g).setRenderingHints(renderHints);
        ((Graphics2D)g).setRenderingHints(textRenderHints);
        g.setFont(BIG_FONT);

        Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);

        // drawString takes a baseline, so the ascent is added to the centred top edge. For a 14 by
        // 16 pixel symbol on 24 pixels, x is 5 + 1 = 6 and y is 4 plus the ascent.
        g.drawString(text,
                (int)((ICON_SIZE_BIG - rect.getWidth()  ) / 2.0) + 1,
                (int)((ICON_SIZE_BIG - rect.getHeight() ) / 2.0) +
                        g.getFontMetrics().getAscent());
    }

    private static ImageIcon getSmallShape() {
        if (smallShape == null) {
            smallShape = loadIcon(ICON_RESOURCE_SMALL);
        }
        return smallShape;
    }

    private static ImageIcon getBigShape() {
        if (bigShape == null) {
            bigShape = loadIcon(ICON_RESOURCE_BIG);
        }
        return bigShape;
    }

    private static ImageIcon loadIcon(String url) {
        // The path starts with a slash, so it is resolved against the classpath root rather than
        // this class's package.
        return new ImageIcon(AtomIconFactory.class.getResource(url));
    }

    /**
     * Unlike drawIcon, the centring here uses the given size, so the same math fits both 16 and 24
     * pixel icons. No background fill is drawn, so pixels the shape leaves empty stay transparent
     * in the ABGR image.
     */
    private Icon createIcon(int atno, int size, Icon shape, Font font) {
        Color cpk = ColorCollection.getColor(atno, false);
        String text = PeriodicSystem.getSymbol(atno);
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = result.createGraphics();

        if (shape != null) {
            shape.paintIcon(null, g, 0, 0);
        }

        g.setColor(cpk);
        g.setRenderingHints(renderHints);
        g.setFont(font);

        Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);

        g.drawString(text,
                (int)((size - rect.getWidth()  ) / 2.0) + 1,
                (int)((size - rect.getHeight() ) / 2.0) +
                        g.getFontMetrics().getAscent());
        g.dispose();
        
        return new ImageIcon(result);
    }
}
