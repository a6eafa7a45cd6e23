/*
 * Supplies atom icons to IconRepository: loading the class registers one small and one large
 * factory under the names "atom" and "largeAtom". Each factory reads an atomic number from the
 * icon name. It draws that element's symbol in its colour over a background image, centred in a
 * square of the factory's size. The background image is loaded on first use and cached per
 * factory.
 */
package beldetia.marvin.sketch.swing.actions.template;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.struc.PeriodicSystem;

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

public class AtomIconFactory implements IconRepository.Factory {

    private static String ICON_RESOURCE_BIG = "/com/beldetia/icons/common/empty24.png";
    private static String ICON_RESOURCE_SMALL = "/com/beldetia/icons/common/empty16.png";

    private static int ICON_SIZE_BIG = 24;
    private static int ICON_SIZE_SMALL = 16;

    private static int FONT_SIZE_BIG = 13;
    private static int FONT_SIZE_SMALL = 9;

    private static final RenderingHints renderHints = new RenderingHints(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

    private static final RenderingHints textRenderHints = new RenderingHints(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    static {
        // Registration happens in the static initializer, so it runs once, the first time the
        // class is initialized.
        IconRepository.addRepository("atom",
                new AtomIconFactory(ICON_SIZE_SMALL, FONT_SIZE_SMALL, ICON_RESOURCE_SMALL));
        IconRepository.addRepository("largeAtom",
                new AtomIconFactory(ICON_SIZE_BIG, FONT_SIZE_BIG, ICON_RESOURCE_BIG));
    }

    /**
     * The body is empty because only class initialization is needed; calling init() is enough to
     * trigger the static block above.
     */
    public static void init() {
        // calling this loads the class, which registers the factories
    }

    private final int iconSize;
    private final Font font;
    private final String iconResource;
    /**
     * Loaded lazily by getShape() and then reused for every icon this factory draws.
     */
    private ImageIcon shape;

    private AtomIconFactory(int iconSize, int fontSize, String iconResource) {
        this.iconSize = iconSize;
        this.font = new Font("Tahoma", Font.BOLD, fontSize);
        this.iconResource = iconResource;
    }

    /**
     * For a name such as "atom:6", the URI's scheme-specific part "6" is parsed as the atomic
     * number. A malformed URI or a non-numeric part yields null instead of an icon.
     */
    public Icon getIcon(String name) {

        URI uri;
        try {
            uri = new URI(name);
        } catch (URISyntaxException e) {
            return null;
        }
        String text = uri.getSchemeSpecificPart();
        int atno;
        try {
            atno = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return createIcon(atno);
    }

    private ImageIcon getShape() {
        if (shape == null) {
            shape = loadIcon(iconResource);
        }
        return shape;
    }

    private static ImageIcon loadIcon(String url) {
        return new ImageIcon(AtomIconFactory.class.getResource(url));
    }

    private Icon createIcon(int atno) {
        Color cpk = ColorCollection.getColor(atno, false);
        String text = PeriodicSystem.getSymbol(atno);
        BufferedImage result = new BufferedImage(iconSize, iconSize,
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = result.createGraphics();
        Icon shape = getShape();
        // A missing background is tolerated; the symbol is then drawn on a transparent image.
        if (shape != null) {
            shape.paintIcon(null, g, 0, 0);
        }
        g.setColor(cpk);
        g.setRenderingHints(renderHints);
        g.setRenderingHints(textRenderHints);
        g.setFont(font);
        // The string bounds are used for centring. For example, with iconSize 16 and a text width
        // of 8, x = (16 - 8) / 2 + 1 = 5. The vertical term centres the text box, and adding the
        // ascent moves from the box top to the baseline that drawString expects.
        Rectangle2D rect = g.getFontMetrics().getStringBounds(text, g);
        g.drawString(text,
                (int) ((iconSize - rect.getWidth()) / 2.) + 1,
                (int) ((iconSize - rect.getHeight()) / 2.) + g.getFontMetrics().getAscent());

        // The graphics context is released before the image is wrapped; the image itself stays
        // usable.
        g.dispose();

        return new ImageIcon(result);
    }

}
