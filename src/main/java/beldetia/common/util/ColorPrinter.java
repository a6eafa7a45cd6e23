package beldetia.common.util;

import java.awt.Color;

/**
 * A class providing static methods to convert a color or its numeric value to a
 * Jchem string descriptor.
 */
public class ColorPrinter {
    /**
     * Transforms an RGB int value to a string descriptor in form #rrggbb.
     */
    public static String toString(int rgb) {
        // Drops the alpha byte, so only the 24 RGB bits are printed.
        rgb &= 0xffffff;
        // Left-pads with zeros and then keeps the last six digits. For example, 0xff gives
        // "#0000ff".
        String s = "000000"+Integer.toString(rgb, 16);
        return "#"+s.substring(s.length()-6, s.length());
    }
    /**
     * Transforms an AWT color to a string descriptor in form #rrggbb.
     */
    public static String toString(Color color) {
        // A null color gives null, not a string.
        return (color == null)? null : toString(color.getRGB());
    }
}
