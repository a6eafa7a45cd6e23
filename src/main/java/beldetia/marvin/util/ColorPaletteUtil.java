/*
 * Provides built-in color palettes as lists of RGB intensity triples, each reachable by an integer
 * id or by its display name. The COLOR_MAPPER constants, paletteStrings and palettes share one
 * order, so id i selects both the name paletteStrings[i] and the triples palettes[i]. Name lookup
 * scans paletteStrings to find that id, then uses it to index palettes.
 */
package beldetia.marvin.util;

/**
 * Usable palettes.
 *
 */
public class ColorPaletteUtil {

    /**
     * Ids 0 to 9 index both paletteStrings and palettes, so a new palette must be appended to both
     * arrays at the same position to keep this correspondence.
     */
    public static final int COLOR_MAPPER_RED_TO_BLUE = 0;
    public static final int COLOR_MAPPER_BLUE_TO_RED = 1;
    public static final int COLOR_MAPPER_RAINBOW = 2;
    public static final int COLOR_MAPPER_REVERSE_RAINBOW = 3;
    public static final int COLOR_MAPPER_BLUE_TO_GREEN = 4;
    public static final int COLOR_MAPPER_GREEN_TO_BLUE = 5;
    public static final int COLOR_MAPPER_FIRE = 6;
    public static final int COLOR_MAPPER_BLUE = 7;
    public static final int COLOR_MAPPER_GREEN = 8;
    public static final int COLOR_MAPPER_YELLOW = 9;

    /** Color channel intensities: white */
    public static final byte[] white = {127, 127, 127};
    /** Color channel intensities: black */
    public static final byte[] black = {0, 0, 0};

    /** Color channel intensities: blue */
    public static final byte[] blue = {0, 0, 127};
    /** Color channel intensities: green */
    public static final byte[] green = {0, 127, 0};
    /** Color channel intensities: red */
    public static final byte[] red = {127, 0, 0};

    /** Color channel intensities: yellow */
    public static final byte[] yellow = {127, 127, 0};
    /** Color channel intensities: cyan */
    public static final byte[] cyan = {0, 109, 109};

    /** Color channel intensities: light gray */
    public static final byte[] lightgray = {89, 89, 89};

    /**
     * Each palette lists its color stops from first to last; rainbow runs blue, cyan, green,
     * yellow, red, and reverserainbow is the same five stops backwards.
     */
    private static final byte[][] rainbow = {
            blue,
            cyan,
            green,
            yellow,
            red
    };

    private static final byte[][] reverserainbow = {
            red,
            yellow,
            green,
            cyan,
            blue
    };

    private static final byte[][] red2blue = {
            red,
            lightgray,
            blue
    };

    private static final byte[][] blue2red = {
            blue,
            lightgray,
            red
    };

    private static final byte[][] green2blue = {
            green,
            cyan,
            blue
    };

    private static final byte[][] blue2green = {
            blue,
            cyan,
            green
    };

    /**
     * Fire steps from white down to black through three intermediate triples, lowering the blue
     * channel first, then green, then red.
     */
    private static final byte[][] fire = {
            white,
            new byte[]{127, 127, 63},
            new byte[]{127, 63, 0},
            new byte[]{63, 0, 0},
            black
    };

    /**
     * The single-hue palettes have two stops, from light gray to the pure channel color.
     */
    private static final byte[][] bluePal = {
            lightgray,
            blue
    };

    private static final byte[][] greenPal = {
            lightgray,
            green
    };

    private static final byte[][] yellowPal = {
            lightgray,
            yellow
    };

    /** Strings for built-in palettes. */
    protected static final String[] paletteStrings = {
            "Red to Blue",
            "Blue to Red",
            "Rainbow",
            "Reverse Rainbow",
            "Blue to Green",
            "Green to Blue",
            "Fire",
            "Blue",
            "Green",
            "Yellow"
    };

    /**
     * Built-in palettes.
     * Every palette array is an array of intensities of the corresponding color channels.
     * These are arrays of triples.
     */
    private static final byte[][][] palettes = {
            red2blue,
            blue2red,
            rainbow,
            reverserainbow,
            blue2green,
            green2blue,
            fire,
            bluePal,
            greenPal,
            yellowPal,
    };

    /**
     * Strings for built-in palettes.
     * @return palette strings as an array
     */
    public static String[] getBuiltInPalettes() {
        // Returns the same array that name lookup scans, so its index order matches the palette
        // ids.
        return paletteStrings;
    }

    /**
     * No range check is done here: an id outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    public static byte[][] getBuiltInPalette(int id) {
        return palettes[id];
    }

    public static String getBuiltInPaletteString(int id) {
        return paletteStrings[id];
    }

    /**
     * Matches only an object equal to a palette name; for example "Fire" gives id 6 and the fire
     * triples, while anything else, including null, gives null.
     */
    public static byte[][] getBuiltInPalette(Object s) {
        int i = getBuiltInPaletteId(s);
        return i != -1 ? palettes[i] : null;
    }

    /**
     * Scans in id order with case-sensitive String.equals and returns the first matching index, or
     * -1 when no name matches.
     */
    public static int getBuiltInPaletteId(Object s) {
        for (int i = 0; i < paletteStrings.length; i++) {
            if (paletteStrings[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }


}
