package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.io.Serializable;

/**
 * Maps a value in 0 to 1 onto a fixed set of colors running from the background color to the
 * foreground color.
 */
public class Shades implements Serializable {

    private static final long serialVersionUID = 1261126851166546916L;

    private Color fgColor;
    private Color bgColor;
    private int numShades; // number of shades
    private Color[] shades;

    /**
     * Create a <code>Shades</code> object.
     *
     * @param fg      foreground color
     * @param bg      background color
     * @param nShades number of shades
     */
    public Shades(Color fg, Color bg, int nShades) {
        fgColor = fg;
        bgColor = bg;
        numShades = nShades;
    }

    /**
     * Create a <code>Shades</code> object with a single color (non-graduated).
     *
     * @param color the single color
     */
    public Shades(Color color) {
        shades = new Color[1];
        shades[0] = color;
    }

    /**
     * @param value a number [0 - 1]
     * @return a color based on the input
     */
    public Color getColor(double value) {
        // Subtracting 0.01 keeps value 1.0 inside the table; for example, with 5 shades, 1.0 gives
        // index 4. Values outside 0 to 1 fall off the table.
        int v = (int) (value * (numShades - 0.01));

        // The table is built on first use and then the source colors are released. A single-color
        // instance already has its table, so it never needs them.
        if (shades == null) {
            int r0, g0, b0, r1, g1, b1, a;
            double f;
            shades = new Color[numShades];
            Color bg = bgColor;
            Color fg = fgColor;
            r0 = bg.getRed();
            g0 = bg.getGreen();
            b0 = bg.getBlue();
            r1 = fg.getRed();
            g1 = fg.getGreen();
            b1 = fg.getBlue();
            a = shades.length - 1;
            // The ends are exact copies of the source colors. With a single shade both ends are
            // index 0 and hold the foreground color.
            shades[0] = bg;
            shades[a] = fg;
            for (int j = 1; j < a; ++j) {
                f = ((double) j) / a;
                // Rounds each channel to the nearest value; for example, 0 to 255 with 4 shades
                // gives 85 and 170 in between.
                int r = (int) (r0 + (r1 - r0) * f + 0.5);
                int g = (int) (g0 + (g1 - g0) * f + 0.5);
                int b = (int) (b0 + (b1 - b0) * f + 0.5);
                shades[j] = new Color(r, g, b);
            }
            bgColor = null;
            fgColor = null;
        }

        return shades[v];
    }

}
