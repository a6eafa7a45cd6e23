package beldetia.struc.graphics;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Immutable attributes of a section of an {@link MTextDocument}: sub/superscript level,
 * foreground color, font, scale and the x and y shifts at the start of the section.
 * <p>
 * The set flags tell which attributes are given explicitly:
 * 1 sub/superscript level, 2 foreground, 4 the whole font, 8 font family, 0x10 font size,
 * 0x20 bold, 0x40 italic, 0x80 scale, 0x100 x shift, 0x200 y shift (1023: all).
 * The base font is the font of the section; null means the default font of the document.
 * The shifts apply only where the section starts, so the section that continues a section has
 * the same attributes without shifts ({@link #createNext()}).
 */
@PublicAPI
public class MTextAttributes {

    /**
     * Creates fonts for the attributes, reusing equal font objects where it can.
     */
    public interface MFontCreator {
        MFont reuseFont(String name, int style, double size);
    }

    private static final int SUBLEVEL = 1;
    private static final int FOREGROUND = 2;
    private static final int FONT = 4;
    private static final int FAMILY = 8;
    private static final int SIZE = 0x10;
    private static final int BOLD = 0x20;
    private static final int ITALIC = 0x40;
    private static final int SCALE = 0x80;
    private static final int DX = 0x100;
    private static final int DY = 0x200;
    /**
     * 0x7C: the whole font flag and the family, size, bold and italic flags.
     */
    private static final int FONT_BITS = FONT | FAMILY | SIZE | BOLD | ITALIC;
    /**
     * 0x3FF: all ten flags.
     */
    private static final int ALL = 1023;

    /** Plain text: level 0, default color and font, scale 1, no shifts, nothing set. */
    public static final MTextAttributes DEFAULT = new MTextAttributes(0, 0, null, null, 1.0, 0.0, 0.0);

    private final int set;
    private final int subLevel;
    private final Color foreground;
    private final MFont baseFont;
    private final double scale;
    private final double dx;
    private final double dy;

    /**
     * @param set the flags of the explicitly given attributes
     * @param subLevel sub/superscript level: 0 normal text, n &gt; 0 the n-th superscript level,
     *        n &lt; 0 the -n-th subscript level
     * @param foreground the color, null for the default
     * @param baseFont the font, null for the default font of the document
     * @param scale the font scale
     * @param dx the x shift at the section start
     * @param dy the y shift at the section start, in font size units (up is positive)
     */
    public MTextAttributes(int set, int subLevel, Color foreground, MFont baseFont,
                           double scale, double dx, double dy) {
        this.set = set;
        this.subLevel = subLevel;
        this.foreground = foreground;
        this.baseFont = baseFont;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public int getSet() {
        return set;
    }

    public int getSubLevel() {
        return subLevel;
    }

    public Color getForeground() {
        return foreground;
    }

    public MFont getBaseFont() {
        return baseFont;
    }

    public double getScale() {
        return scale;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    /**
     * @return the attributes of the text that continues this section: the same without shifts
     */
    public MTextAttributes createNext() {
        // Returns this when there are no shifts, so callers may get the same instance back.
        if (dx == 0 && dy == 0) {
            return this;
        }
        return new MTextAttributes(set, subLevel, foreground, baseFont, scale, 0.0, 0.0);
    }

    /**
     * @return true if a section with the given attributes can continue this section
     */
    public boolean equalsNext(MTextAttributes a) {
        // Equal attributes without shifts; a section that has a shift of its own never continues
        // another.
        return createNext().equals(a);
    }

    public boolean isDefault() {
        // Compares the flags too, so attributes with explicit flags but default values are not
        // default.
        return equals(DEFAULT);
    }

    /**
     * @return true if the font is the default font
     */
    public boolean isFontDefault(MFont defaultFont) {
        return baseFont == null || baseFont.equals(defaultFont);
    }

    /**
     * @return true if the font is neither bold nor italic
     */
    public boolean isFontRegular() {
        return baseFont == null || (!baseFont.isBold() && !baseFont.isItalic());
    }

    /**
     * Returns the attributes common to this and the given attributes. The flags of the result
     * are those of the focused attributes (the given flags, the flags of this and the font
     * properties in which this font differs from the default) that have the same value in both;
     * the values are those of this, the font resolved against the default font.
     *
     * @param a the other attributes
     * @param defaultFont the default font of the document
     * @param creator creates the font of the result
     * @param set0 flags of the attributes to focus on
     */
    public MTextAttributes getCompatibleAttributes(MTextAttributes a, MFont defaultFont,
                                                   MFontCreator creator, int set0) {
        // Masking with ALL drops the bits of set0 above the ten flags. The font bits of this are
        // focused even when not set, wherever its font differs from the default.
        int focus = (set0 | set | fontBits(defaultFont)) & ALL;
        int agreed = 0;
        // Visits 1, 2, 4 up to 512; the shift to 1024 ends the loop.
        for (int bit = 1; bit <= ALL; bit <<= 1) {
            if ((focus & bit) != 0 && sameValue(bit, a, defaultFont)) {
                agreed |= bit;
            }
        }
        // A null font of this is replaced by the default font in the result, unlike
        // createCompatible, which stores a default font as null.
        MFont f = effectiveFont(defaultFont);
        if (f != null && creator != null) {
            f = creator.reuseFont(f.getFamily(), f.getStyle(), f.getSizeDouble());
        }
        // The values and shifts come from this; only the flags depend on a.
        return new MTextAttributes(agreed, subLevel, foreground, f, scale, dx, dy);
    }

    /**
     * @return true if every attribute given explicitly in <code>a</code> has the same value here,
     * i.e. applying <code>a</code> would not change this
     */
    public boolean isCompatible(MTextAttributes a, MTextAttributes origAttr, MFont defaultFont) {
        for (int bit = 1; bit <= ALL; bit <<= 1) {
            if ((a.set & bit) != 0 && !sameValue(bit, a, defaultFont)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the explicitly given attributes of <code>a</code> to these attributes; the others
     * are kept. Font properties are combined into one font; a font equal to the default font is
     * stored as null (no font setting). The given attributes replace the old ones as they are,
     * so the original common attributes of the changed range are not needed.
     */
    public MTextAttributes createCompatible(MTextAttributes a, MTextAttributes origAttr,
                                            MFont defaultFont, MFontCreator creator) {
        // The flags of both are kept; the font flags are cleared below if the font ends up as the
        // default.
        int s = set | a.set;
        int subl = (a.set & SUBLEVEL) != 0 ? a.subLevel : subLevel;
        Color fg = (a.set & FOREGROUND) != 0 ? a.foreground : foreground;
        double sc = (a.set & SCALE) != 0 ? a.scale : scale;
        double x = (a.set & DX) != 0 ? a.dx : dx;
        double y = (a.set & DY) != 0 ? a.dy : dy;
        MFont font = baseFont;
        int abits = a.set & FONT_BITS;
        if (abits != 0) {
            MFont mine = effectiveFont(defaultFont);
            MFont theirs = a.effectiveFont(defaultFont);
            MFont f;
            // With the whole font flag, or when either side has no font even after falling back to
            // the default, the font of a is taken as it is, possibly null.
            if ((abits & FONT) != 0 || mine == null || theirs == null) {
                f = theirs;
            } else {
                // Each property comes from a only if a sets its flag: if a sets only BOLD, the
                // family, size and italic stay those of this font.
                String family = ((abits & FAMILY) != 0 ? theirs : mine).getFamily();
                double size = ((abits & SIZE) != 0 ? theirs : mine).getSizeDouble();
                int style = 0;
                if (((abits & BOLD) != 0 ? theirs : mine).isBold()) {
                    style |= MFont.BOLD;
                }
                if (((abits & ITALIC) != 0 ? theirs : mine).isItalic()) {
                    style |= MFont.ITALIC;
                }
                f = creator != null ? creator.reuseFont(family, style, size)
                        : new MFont(family, style, size);
            }
            // A resulting font equal to the default is stored as null with the font flags cleared,
            // so no font setting is kept.
            if (f == null || f.equals(defaultFont)) {
                font = null;
                s &= ~FONT_BITS;
            } else {
                font = f;
            }
        }
        return new MTextAttributes(s, subl, fg, font, sc, x, y);
    }

    /**
     * Encodes these attributes as a "{...}" block of the string form of the document, holding
     * the attributes that differ from the previous ones (or from the defaults).
     *
     * @see #decode(String, MFont, MFontCreator, double)
     */
    public String encode(MFont defaultFont, MTextAttributes prevattr) {
        // Only differences from the previous attributes are written: with no previous attributes,
        // set 2 and a red foreground give "{set=2,color=#ff0000}".
        MTextAttributes p = prevattr != null ? prevattr : DEFAULT;
        List<String> v = new ArrayList<>();
        if (set != p.set) {
            v.add("set=" + set);
        }
        if (subLevel != p.subLevel) {
            v.add("subL=" + subLevel);
        }
        if (!Objects.equals(foreground, p.foreground)) {
            // Forcing the alpha byte to ff makes the hex string always 8 digits; cutting the first
            // two leaves 6 with leading zeros, so blue gives "0000ff".
            v.add("color=" + (foreground == null ? "none"
                    : "#" + Integer.toHexString(foreground.getRGB() | 0xff000000).substring(2)));
        }
        // A changed font is written whole, with bold and italic as keys without a value; decode
        // needs the font key to build a font.
        if (!Objects.equals(baseFont, p.baseFont)) {
            if (baseFont == null) {
                v.add("font=none");
            } else {
                v.add("font=" + baseFont.getFamily());
                v.add("size=" + MFont.sizeToString(baseFont.getSizeDouble()));
                if (baseFont.isBold()) {
                    v.add("bold");
                }
                if (baseFont.isItalic()) {
                    v.add("italic");
                }
            }
        }
        if (scale != p.scale) {
            v.add("scale=" + scale);
        }
        if (dx != p.dx) {
            v.add("dx=" + dx);
        }
        if (dy != p.dy) {
            v.add("dy=" + dy);
        }
        // No differences give "{}".
        return "{" + String.join(",", v) + "}";
    }

    /**
     * Reads a "{...}" block written by {@link #encode(MFont, MTextAttributes)}, applied to these
     * (the previous) attributes. Font sizes other than 10 are multiplied by the font size
     * correction (and rounded) if it is not 1.
     *
     * @throws IllegalArgumentException if the block is in bad format
     */
    public MTextAttributes decode(String s, MFont defaultFont, MFontCreator creator,
                                  double fontSizeCorrection) {
        // The braces are optional.
        String body = s.startsWith("{") ? s.substring(1) : s;
        if (body.endsWith("}")) {
            body = body.substring(0, body.length() - 1);
        }
        // Keys that are not present keep the values of these attributes, matching the differences
        // written by encode.
        int st = set;
        int subl = subLevel;
        Color fg = foreground;
        MFont font = baseFont;
        double sc = scale;
        double x = dx;
        double y = dy;
        String family = null;
        double size = 0;
        int style = 0;
        boolean fontGiven = false;
        // StringTokenizer skips empty tokens, so "{,scale=2,}" reads like "{scale=2}".
        StringTokenizer tok = new StringTokenizer(body, ",");
        while (tok.hasMoreTokens()) {
            String t = tok.nextToken();
            int eq = t.indexOf('=');
            String key = eq < 0 ? t : t.substring(0, eq);
            String val = eq < 0 ? null : t.substring(eq + 1);
            try {
                if (key.equals("set")) {
                    st = Integer.parseInt(val);
                } else if (key.equals("subL")) {
                    subl = Integer.parseInt(val);
                } else if (key.equals("color")) {
                    // The first character, the '#', is skipped; the rest is read as hexadecimal
                    // RGB and the color is opaque.
                    fg = val.equals("none") ? null : new Color(Integer.parseInt(val.substring(1), 16));
                } else if (key.equals("font")) {
                    fontGiven = true;
                    family = val.equals("none") ? null : val;
                } else if (key.equals("size")) {
                    size = Double.parseDouble(val);
                } else if (key.equals("bold") && val == null) {
                    style |= MFont.BOLD;
                } else if (key.equals("italic") && val == null) {
                    style |= MFont.ITALIC;
                } else if (key.equals("scale")) {
                    sc = Double.parseDouble(val);
                } else if (key.equals("dx")) {
                    x = Double.parseDouble(val);
                } else if (key.equals("dy")) {
                    y = Double.parseDouble(val);
                } else {
                    throw new IllegalArgumentException("Unknown text attribute: " + t);
                }
            } catch (NumberFormatException | NullPointerException
                     | StringIndexOutOfBoundsException ex) {
                throw new IllegalArgumentException("Text attribute in bad format: " + t);
            }
        }
        // size, bold and italic take effect only with a font key; without one the previous font
        // stays.
        if (fontGiven) {
            if (family == null) {
                font = null;
            } else {
                // Size 0 means no size was given: the default font size is used, or 10 without a
                // default font.
                if (size == 0) {
                    size = defaultFont != null ? defaultFont.getSizeDouble() : 10;
                }
                // Size 12 with correction 1.5 becomes 18; sizes that round to 10, such as 10.4,
                // stay as they are.
                if (fontSizeCorrection != 1.0 && Math.round(size) != 10) {
                    size = Math.round(size * fontSizeCorrection);
                }
                font = creator != null ? creator.reuseFont(family, style, size)
                        : new MFont(family, style, size);
            }
        }
        return new MTextAttributes(st, subl, fg, font, sc, x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MTextAttributes)) {
            return false;
        }
        MTextAttributes a = (MTextAttributes) o;
        // Exact comparison of the doubles and of the font objects.
        return set == a.set && subLevel == a.subLevel && scale == a.scale && dx == a.dx
                && dy == a.dy && Objects.equals(foreground, a.foreground)
                && Objects.equals(baseFont, a.baseFont);
    }

    @Override
    public int hashCode() {
        return Objects.hash(set, subLevel, foreground, baseFont, scale, dx, dy);
    }

    @Override
    public String toString() {
        // Encoded against DEFAULT, so only the values that differ from plain text appear.
        return encode(null, null);
    }

    private MFont effectiveFont(MFont defaultFont) {
        return baseFont != null ? baseFont : defaultFont;
    }

    /**
     * @return the explicit font flags and the flags of the font properties that differ from the
     * default font
     */
    private int fontBits(MFont defaultFont) {
        // Explicit font flags always count; differences are added only when both fonts are known.
        int bits = set & FONT_BITS;
        if (baseFont != null && defaultFont != null) {
            if (!baseFont.getFamily().equals(defaultFont.getFamily())) {
                bits |= FAMILY;
            }
            if (baseFont.getSizeDouble() != defaultFont.getSizeDouble()) {
                bits |= SIZE;
            }
            if (baseFont.isBold() != defaultFont.isBold()) {
                bits |= BOLD;
            }
            if (baseFont.isItalic() != defaultFont.isItalic()) {
                bits |= ITALIC;
            }
        }
        return bits;
    }

    /**
     * Compares the attribute of the given flag with that of <code>a</code>, fonts resolved
     * against the default font.
     */
    private boolean sameValue(int bit, MTextAttributes a, MFont defaultFont) {
        MFont f1 = effectiveFont(defaultFont);
        MFont f2 = a.effectiveFont(defaultFont);
        switch (bit) {
            case SUBLEVEL:
                return subLevel == a.subLevel;
            case FOREGROUND:
                return Objects.equals(foreground, a.foreground);
            case FONT:
                return Objects.equals(f1, f2);
            case FAMILY:
                // Without a font on one side, the property matches only if both sides have none.
                return f1 == null || f2 == null ? f1 == f2 : f1.getFamily().equals(f2.getFamily());
            case SIZE:
                return f1 == null || f2 == null ? f1 == f2 : f1.getSizeDouble() == f2.getSizeDouble();
            case BOLD:
                return f1 == null || f2 == null ? f1 == f2 : f1.isBold() == f2.isBold();
            case ITALIC:
                return f1 == null || f2 == null ? f1 == f2 : f1.isItalic() == f2.isItalic();
            case SCALE:
                return scale == a.scale;
            case DX:
                return dx == a.dx;
            // Reached for DY; the callers pass only the ten single flags.
            default:
                return dy == a.dy;
        }
    }
}
