package beldetia.common.util;

import beldetia.util.DefaultColor;

import java.awt.Color;

/**
 * Reads colors from the string descriptors that {@link ColorPrinter} writes ("#rrggbb"), also
 * accepting "#aarrggbb", "0xrrggbb" and the names of {@link DefaultColor}.
 */
public final class ColorParser {

    private ColorParser() {
    }

    /**
     * @param s the color descriptor
     * @return the color, null for a null descriptor
     * @throws IllegalArgumentException if the descriptor is not a color
     */
    public static Color parseColor(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        String hex = t.startsWith("#") ? t.substring(1)
                : t.startsWith("0x") || t.startsWith("0X") ? t.substring(2) : null;
        // Other lengths, and hex digits that fail to parse, fall through to the name lookup.
        if (hex != null && (hex.length() == 6 || hex.length() == 8)) {
            try {
                // Parsed as long because eight digits such as ffffffff exceed the int range. The
                // cast keeps the low 32 bits.
                long v = Long.parseLong(hex, 16);
                // With eight digits the top byte is the alpha. With six the color is opaque.
                return new Color((int) v, hex.length() == 8);
            } catch (NumberFormatException e) {
                // not a hexadecimal number
            }
        }
        Color c = DefaultColor.findColorForName(t);
        if (c == null) {
            throw new IllegalArgumentException("Unknown color: " + s);
        }
        return c;
    }
}
