/*
 * Holds the drawing colors for one background: a static initializer builds shared dark- and
 * light-background tables for elements, residue types, residue sequence positions, and atom and
 * bond sets. Each instance takes one row of those tables, plus foreground, highlight and selection
 * colors, chosen by how light the background is. Accessors clamp or wrap indices into the tables,
 * getShades caches Shades objects per color, and the two mode methods swap the selection and
 * highlight colors. A counter records registered painters, and the copy constructor used by clone
 * restarts it at zero.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.canvas.layers.HighlightDisplayConstants;
import beldetia.marvin.paint.internal.canvas.layers.SelectionDisplayConstants;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ColorCollection {

    Color bgColor;
    Color fgColor;
    /**
     * Set only in the constructors, from isLight on the background given at construction.
     */
    private boolean bgIsLight;
    Color highlightColor;
    Color atomHighlightColor;
    Color selectionColor;
    Color[] elemColors;
    /**
     * Filled lazily by getShades and keyed by the shaded color; null until the first request.
     */
    transient Map<Color, Shades> shadeColorHash = null;
    /**
     * In each of these tables row 0 serves dark backgrounds and row 1 light ones, matching the
     * constructor's choice.
     */
    private static final Color[][] ALL_RESTYPE_COLORS = new Color[2][35];
    private static final Color[][] ALL_RESSEQ_COLORS = new Color[2][64];
    private static final Color[][] ALL_ELEM_COLORS = new Color[2][110];
    static final Color[][] ALL_ATOMSET_COLORS = new Color[2][64];
    static final Color[][] ALL_BONDSET_COLORS = new Color[2][64];
    Color[] residueTypeColors;
    Color[] residueSeqColors;

    static final Color DARKER_GRAY = new Color(180, 180, 180);
    private static final Color LIGHT_BLUE = new Color(160, 215, 255);
    private static final Color DARK_BLUE = new Color(0, 0, 155);
    public static final Color LIGHT_GREEN = new Color(160, 255, 215);
    public static final Color DARK_GREEN = new Color(0, 155, 0);
    
    public static final Color LIGHTBG_SHADOW_GRAY = new Color(180, 180, 180, 100);
    public static final Color DARKBG_SHADOW_GRAY = new Color(90, 90, 90, 100);

    static {
        /* Element/residue color definition */
        String colorstr = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";
        // Each group of three hex digits in the string becomes one palette entry, 78 in all, so
        // the string must supply at least 234 digits.
        Color[] palette = new Color[78];
        for (int i = 0; i < 78; i++) {
            String s = colorstr.substring(3 * i, 3 * i + 3);
            int c = Integer.parseInt(s, 16);
            // Each 4-bit channel is widened to 8 bits by repeating its nibble, so a digit 0xA
            // becomes 0xAA (170) and 0xF becomes 0xFF (255).
            int r = (c & 0xF00) >> 8;
            int g = (c & 0x0F0) >> 4;
            int b = (c & 0x00F);
            // The packed int carries no alpha bits, and Color(int) makes the result opaque.
            palette[i] = new Color((r << 20) | (r << 16) | (g << 12) | (g << 8) | (b << 4) | b);
        }

        // One character per element, read as a base-36 digit and doubled to pick a palette pair;
        // the even entry goes to the dark row and the odd entry to the light row. For example 'b'
        // is 11, giving palette[22] and palette[23]. Only as many elements as the string has
        // characters are filled.
        colorstr = "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";
        for (int i = 0; i < colorstr.length(); i++) {
            char c = colorstr.charAt(i);
            int k = 2 * (c >= 'a' ? ((int) c - (int) 'a') + 10 : ((int) c - (int) '0'));
            ALL_ELEM_COLORS[0][i] = palette[k];
            ALL_ELEM_COLORS[1][i] = palette[k + 1];
        }

        // Sequence colors cycle through the palette pairs; j is always even and below 78, e.g. i =
        // 40 gives j = 80 % 78 = 2, so j + 1 stays inside the palette.
        for (int i = 0; i < ALL_RESSEQ_COLORS[0].length; i++) {
            int j = (2 * i) % palette.length;
            ALL_RESSEQ_COLORS[0][i] = palette[j];
            ALL_RESSEQ_COLORS[1][i] = palette[j + 1];
        }

        // Index 0 is skipped, so entry 0 of both atom-set rows stays null; the other entries use
        // the same wrapping pairs as the sequence colors.
        for (int i = 1; i < ALL_ATOMSET_COLORS[0].length; i++) {
            int j = (2 * i) % palette.length;
            ALL_ATOMSET_COLORS[0][i] = palette[j];
            ALL_ATOMSET_COLORS[1][i] = palette[j + 1];
        }

        // Same scheme as the atom-set colors, again leaving index 0 null.
        for (int i = 1; i < ALL_BONDSET_COLORS[0].length; i++) {
            int j = (2 * i) % palette.length;
            ALL_BONDSET_COLORS[0][i] = palette[j];
            ALL_BONDSET_COLORS[1][i] = palette[j + 1];
        }

        // Each residue type is encoded as a base-62 digit: 0-9, then a-z as 10-35, then A-Z as
        // 36-61. The value is doubled to pick a palette pair, e.g. 'C' is 38, giving palette[76]
        // and palette[77].
        colorstr = "Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";
        for (int i = 0; i < colorstr.length(); i++) {
            char c = colorstr.charAt(i);
            int k;
            if (c >= 'a' && c <= 'z') {
                k = ((int) c - (int) 'a') + 10;
            } else if (c >= 'A' && c <= 'Z') {
                k = ((int) c - (int) 'A') + 36;
            } else {
                k = ((int) c - (int) '0');
            }
            k *= 2;
            ALL_RESTYPE_COLORS[0][i] = palette[k];
            ALL_RESTYPE_COLORS[1][i] = palette[k + 1];
        }
    }

    /**
     * Incremented by registerPainter and decremented by unregisterPainter; isUsed reports whether
     * it is non-zero.
     */
    private int numPainters;
    
    /**
     * Every dependent color follows the background's brightness: a light background gets black
     * foreground and the row-1 tables, a dark one white foreground and the row-0 tables. c must be
     * non-null because isLight reads its channels.
     */
    public ColorCollection(Color c) {
        bgColor = c;
        if (isLight(c)) {
            bgIsLight = true;
            fgColor = Color.black;
            highlightColor = Color.magenta;
            atomHighlightColor = Color.blue;
            selectionColor = Color.green;
            elemColors = ALL_ELEM_COLORS[1];
            residueTypeColors = ALL_RESTYPE_COLORS[1];
            residueSeqColors = ALL_RESSEQ_COLORS[1];
        } else {
            bgIsLight = false;
            fgColor = Color.white;
            highlightColor = Color.orange;
            atomHighlightColor = Color.blue;
            selectionColor = Color.blue;
            elemColors = ALL_ELEM_COLORS[0];
            residueTypeColors = ALL_RESTYPE_COLORS[0];
            residueSeqColors = ALL_RESSEQ_COLORS[0];
        }
        shadeColorHash = null;
        numPainters = 0;
    }

    /**
     * The color tables are copied into new arrays, so edits to one instance's arrays do not reach
     * the other or the static tables. The shade map, however, is rebuilt around the same Shades
     * objects, which both instances then share. The painter count starts at zero instead of being
     * copied.
     */
    public ColorCollection(ColorCollection c) {
        bgIsLight = c.bgIsLight;
        bgColor = c.bgColor;
        fgColor = c.fgColor;
        highlightColor = c.highlightColor;
        atomHighlightColor = c.atomHighlightColor;
        selectionColor = c.selectionColor;
        elemColors = new Color[c.elemColors.length];
        System.arraycopy(c.elemColors, 0, elemColors, 0, c.elemColors.length);

        residueTypeColors = new Color[c.residueTypeColors.length];
        System.arraycopy(c.residueTypeColors, 0, residueTypeColors, 0,
                c.residueTypeColors.length);

        residueSeqColors = new Color[c.residueSeqColors.length];
        System.arraycopy(c.residueSeqColors, 0, residueSeqColors, 0,
                c.residueSeqColors.length);

        if (c.shadeColorHash != null) {
            shadeColorHash = new HashMap<Color, Shades>();
            Iterator<Color> it = c.shadeColorHash.keySet().iterator();
            while (it.hasNext()) {
                Color key = it.next();
                Shades shades = c.shadeColorHash.get(key);
                shadeColorHash.put(key, shades);
            }
        } else {
            shadeColorHash = null;
        }

        numPainters = 0;
    }

    public boolean isLight() {
        return bgIsLight;
    }

    @Override
    public Object clone() {
        return new ColorCollection(this);
    }

    public Color getBackground() {
        return bgColor;
    }

    public Color getForeground() {
        return fgColor;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public Color getAtomHighlightColor() {
        return atomHighlightColor;
    }

    /**
     * Reads the static table without any instance; dark true selects row 0. Numbers at or past the
     * table length fall back to entry 0, e.g. 120 against 110 entries returns entry 0.
     */
    public static Color getColor(int atno, boolean dark) {
        Color[] colors = ALL_ELEM_COLORS[dark ? 0 : 1];
        return colors[atno < colors.length ? atno : 0];
    }

    /**
     * Indices at or beyond the table length return entry 0 instead of throwing.
     */
    public Color getElemColor(int i) {
        return elemColors[i < elemColors.length ? i : 0];
    }

    public Color getResidueTypeColor(int i) {
        return residueTypeColors[i < residueTypeColors.length ? i : 0];
    }

    /**
     * Wraps instead of clamping, so with the 64 sequence entries index 70 returns entry 6.
     */
    public Color getResidueSeqColor(int i) {
        return residueSeqColors[i % residueSeqColors.length];
    }

    /**
     * @return the appropriate extra label color for the current
     *         color scheme
     */
    public Color getExtraLabelColor() {
        if (isLight(bgColor)) {
            return DARK_BLUE;
        } else {
            return LIGHT_BLUE;
        }
    }

    /**
     * @return the appropriate extra label color for the current
     *         color scheme in the monochrome case
     */
    public Color getExtraLabelColorMonochrome() {
        if (isLight(bgColor)) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Returns the same light blue whatever the background.
     */
    public Color getGraphicalHighligthColor() {
        return LIGHT_BLUE;
    }

    /**
     * Creates the map on first use and builds each Shades from the color and the current
     * background, passing 64 as the third argument. Later calls with an equal color return the
     * cached object.
     */
    public Shades getShades(Color color) {
        if (shadeColorHash == null) {
            shadeColorHash = new HashMap<Color, Shades>();
        }
        Shades shades = shadeColorHash.get(color);
        if (shades == null) {
            shades = new Shades(color, bgColor, 64);
            shadeColorHash.put(color, shades);
        }
        return shades;
    }

    /**
     * Only the selection and highlight colors change; background, foreground and tables are
     * untouched. toBasicColorCollection sets the same two fields to the normal-display constants.
     */
    public void toDeleteModeColorCollection() {
        selectionColor = isLight(bgColor) ?
                SelectionDisplayConstants.LIGHTBG_RUBBER_COLOR :
                SelectionDisplayConstants.DARKBG_RUBBER_COLOR;

        highlightColor = isLight(bgColor) ?
                HighlightDisplayConstants.LIGHTBG_RUBBER_COLOR :
                HighlightDisplayConstants.DARKBG_RUBBER_COLOR;
    }

    public void toBasicColorCollection() {
        selectionColor = isLight(bgColor) ?
                SelectionDisplayConstants.LIGHTBG_SELECTION_COLOR :
                SelectionDisplayConstants.DARKBG_SELECTION_COLOR;

        highlightColor = isLight(bgColor) ?
                HighlightDisplayConstants.LIGHTBG_HIT_COLOR :
                HighlightDisplayConstants.DARKBG_HIT_COLOR;
    }

    public static boolean isLight(Color c) {
        // Light means a channel sum of at least 384, an average of 128 per channel: gray 128 sums
        // to 384 and counts as light, gray 127 sums to 381 and does not. Alpha is ignored.
        return c.getRed() + c.getGreen() + c.getBlue() >= 384;
    }

    void registerPainter() {
        ++numPainters;
    }

    void unregisterPainter() {
        --numPainters;
    }

    /**
     * True whenever register and unregister calls have not balanced out; zero means no painter is
     * counted.
     */
    boolean isUsed() {
        return numPainters != 0;
    }
}
