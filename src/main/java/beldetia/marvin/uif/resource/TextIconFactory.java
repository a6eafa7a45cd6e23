package beldetia.marvin.uif.resource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An {@link IconRepository.Factory} implementation that generates tiny icons
 * from an URI, with the exact textual content as the scheme-specific part
 * of the given URI.
 *
 * Two schemes are supported currently: "text" and "largeText".
 */
public class TextIconFactory implements IconRepository.Factory {

    /**
     * The URI scheme to create small icons.
     */
    private static final String SCHEME = "text";

    /**
     * The URI scheme to create big icons.
     */
    private static final String LARGE_SCHEME = "largeText";

    /**
     * Rendering configuration.
     */
    private static final RenderingHints RENDERING_HINTS =
        new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);

    /**
     * The default font size for large icons.
     */
    private static final int DEFAULT_LARGE_FONT_SIZE = 12;

    /**
     * The default font size for small icons.
     */
    private static final int DEFAULT_FONT_SIZE = 9;

    /**
     * The width and the height of the small icons.
     */
    private static final int DEFAULT_ICON_SIZE = 16;

    /**
     * The width and the height of the large icons.
     */
    private static final int DEFAULT_LARGE_ICON_SIZE = 24;

    /**
     * The font size.
     */
    private final int fontSize;

    /**
     * The font type.
     */
    private final int fontType;

    /**
     * The size for both the width and the height of the icons.
     */
    private final int iconSize;

    /**
     * Register a small and a large text icon factories.
     */
    static {
        // Loading this class registers both factories; init exists only to trigger that loading.
        IconRepository.addRepository(
            SCHEME, new TextIconFactory(DEFAULT_ICON_SIZE, DEFAULT_FONT_SIZE,
                                        Font.PLAIN));
        IconRepository.addRepository(
            LARGE_SCHEME, new TextIconFactory(DEFAULT_LARGE_ICON_SIZE, DEFAULT_LARGE_FONT_SIZE,
                                              Font.BOLD));
    }

    /**
     * Init the class.
     */
    public static void init() {
        // static initializer calls
    }

    /**
     * Creates a new <code>TextIconFactory</code> instance.
     *
     * @param iconSize the size for both the width and the height of the icons.
     * @param fontSize the font size of the icons.
     * @param type the font type of the icons.
     */
    private TextIconFactory(int iconSize, int fontSize, int type) {
        this.fontSize = fontSize;
        this.fontType = type;
        this.iconSize = iconSize;
    }

    /**
     * {@inheritDoc}
     */
    public Icon getIcon(String name) {
        URI uri;
        try {
            uri = new URI(name);
        } catch (URISyntaxException ex) {
            return null;
        }
        // For "text:Ab" the drawn text is "Ab"; the scheme itself is not checked, so both
        // registered schemes draw the same way.
        return createIcon(uri.getSchemeSpecificPart());
    }

    /**
     * Creates an icon from the specified text.
     *
     * @param text the text that will be drawn on the icon.
     * @return the resulting icon.
     */
    private Icon createIcon(String text) {
        BufferedImage result = new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = result.createGraphics();
        // The font is chosen before measuring so the bounds below reflect the reduced size.
        setFont(g, text);
        g.setColor(Color.BLACK);
        g.setRenderingHints(RENDERING_HINTS);
        Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);
        // Centers the text; the ascent moves the baseline down. For a 16 pixel icon and a 10 by 12
        // box, x is 3 + 1 = 4 and y is 2 plus the ascent.
        g.drawString(text,
                     (int) ((iconSize - rect.getWidth()) / 2) + 1,
                     (int) ((iconSize - rect.getHeight()) / 2) + g.getFontMetrics().getAscent());
        g.dispose();

        return new ImageIcon(result);
    }

    /**
     * Sets a suitable font size for the icon text.
     *
     * @param g the graphics context.
     * @param text the text that will be drawn on the icon.
     */
    private void setFont(Graphics2D g, String text) {
        // Shrinks one point at a time until the text fits; if even size 2 is too wide, the text is
        // drawn at size 2 and clipped.
        for (int size = fontSize; size > 1; size--) {
            g.setFont(new Font("Dialog", fontType, size));
            if (g.getFontMetrics().stringWidth(text) < iconSize) {
                return;
            }
        }
    }
}
