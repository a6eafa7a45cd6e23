package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.text.SimpleTeX;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

/**
 * Helper class for rendering/bound calculation of XXX<sub>2</sub>[<sup>-</sup>]
 * style texts.
 */
@Deprecated
public class TextGraphics {
    public static final int INIT = 0;
    public static final int DRAW = 1;
    public static final int CLEAR = 2;
    public static final int CLEARSEL = 3;

    /**
     * Covers char codes 0 to 255 only. It is filled here, but draw never reads it.
     */
    private static final boolean DESCENT_IMPORTANT[] = new boolean[256];

    static {
        final String s = "fgjpq()";
        for (int i = 0; i < s.length(); i++) {
            // Characters with a descender below the baseline: f, g, j, p, q and the two
            // parentheses.
            DESCENT_IMPORTANT[s.charAt(i)] = true;
        }
    }

    private SimpleTeX tex;

    /**
     *  This construcor is used for calculate the label bounding box
     */
    public TextGraphics(String str) {
        this(str, (double[]) null);
    }

    /**
     * @param str the text
     * @param lcenter if not null, lcenter[0] selects the alignment; lcenter[3] will contain
     * the alignment string index, lcenter[4] the alignment character index
     */
    public TextGraphics(String str, double[] lcenter) {
        // A negative alignment tells SimpleTeX that no alignment is requested. The lcenter array
        // must have at least five elements, because indexes 3 and 4 are written back here.
        tex = new SimpleTeX(str, lcenter != null ? ((int) lcenter[0]) : -1);
        if (lcenter != null) {
            lcenter[3] = tex.getAlignStringIndex();
            lcenter[4] = tex.getAlignCharIndex();
        }
    }

    /**
     *  This construcor is used for calculate the label bounding box
     * @param lcenter the lcenter[3] item will contain
     * the alignment string index, the lcenter[4]
     * the alignment character index
     *
     * @deprecated use {@link #TextGraphics(java.lang.String, double[])}
     */
    @Deprecated
    public TextGraphics(String str, int[] lcenter) {
        this(str, convertIntArrayToDouble(lcenter));
    }

    /**
     * Element-wise widening copy. Null stays null so that the double constructor's "no alignment"
     * path is kept.
     */
    private static double[] convertIntArrayToDouble(int[] input) {
        if (input == null) {
            return null;
        }
        double[] output = new double[input.length];
        for (int i = 0; i < input.length; i++) {
          output[i] = input[i];
        }
        return output;
    }

    /**
     * The method can be used for different cases by the first txtad parameter:
     * <ul>
     * <li>INIT - Calculate the label bounding box
     * <li>DRAW - Draw the text
     * <li>CLEAR - Collect the highlight rectangles of the text, or set the
     * given color
     * <li>CLEARSEL - Fill the highlight rectangles of the text
     * </ul>
     * @param txtad The actual case
     * @param x the x coordinate of the text
     * @param y00 the y coordinate of the baseline of the first line
     * @param g Graphics
     * @param fontSettings FontSettings
     * @param lcenter According to below list
     * <ul>
     * <li>lcenter[0] the alignment passed to the constructor
     * <li>lcenter[1] the length of the aligned part
     * <li>lcenter[3] and lcenter[4] the alignment string and character index
     * <li>returns the offset of the aligned part in lcenter[5] (if lcenter is not null)
     * <li>returns the width of the aligned part in lcenter[6] (if lcenter is not null)
     * </ul>
     * @param color the color of the label is needed during clearing
     * @return the height and the width as the high and
     * low word of an integer of the text bounding box.
     */
    @Deprecated
    public int draw(int txtad, int x, int y00, Graphics2D g, FontSettings fontSettings, int[] lcenter, Color color) {
           // No right-to-left handling and no highlight list; the packed int result of the
           // delegate is returned unchanged.
           return draw(txtad, x, y00, g, fontSettings, lcenter, false, null, color);
    }

    /**
     * Identical to {@link #draw(int, int, int, java.awt.Graphics2D, beldetia.marvin.paint.internal.fontsettings.FontSettings, int[], java.awt.Color)},
     * except that it takes double coordinates and lcenter array.
     * @return the height and the width as the high and low word of an integer.
     */
    public int draw(int txtad, double x, double y00, Graphics2D g, FontSettings fontSettings, double[] lcenter, Color color) {
           double[] rv = draw(txtad, x, y00, g, fontSettings, lcenter, false, null, color);
           // Packs the width into the low 16 bits and the vertical shift into the high bits. For
           // example, width 120 and shift 30 give 120 | 30<<16 = 1966200. A width of 65536 or more
           // would spill into the shift bits.
           return (((int) rv[0]) | ((int) rv[1]) << 16);
    }

    /**
     * Similar to {@link #draw(int, double, double, java.awt.Graphics2D, beldetia.marvin.paint.internal.fontsettings.FontSettings, double[], java.awt.Color)}
     * except it takes an extra argument (boolean) telling that it is a reverse (right-to-left) phrase,
     * in which case lcenter[5] is measured from the start of the aligned string.
     * @return will return an array of doubles: the text width and height.
     */
    public double[] draw(int txtad, double x, double y00, Graphics2D g, FontSettings fontSettings, double[] lcenter, boolean isRightName, ArrayList<RoundRectangle2D> labelHighLights, Color color) {
        double y0 = y00;

        // Sub- and superscripts are offset by half the normal ascent, rounded. An ascent of 13
        // gives 7.
        double halfAscent = Math.round(fontSettings.getAscent(null, FontType.Normal) / 2.0f);

        // indexed by the subscript/superscript bits
        double pos[] = new double[4];
        // pos[0] is the baseline pen, pos[1] the subscript pen and pos[2] the superscript pen.
        // Index 3 is never used.
        pos[0] = pos[1] = pos[2] = 0;
        double maxx = 0, maxy = y0, tabMaxx = 0;
        double shiftY = 0;
        double sumWidth = 0;

        for (int i = 0; i < tex.getStringCount(); i++) {
            String s = tex.getString(i);
            boolean isaftertab = false;   // sets true on calculate bounds if the string starts with tabulation char
            // A leading tab restarts the line at the aligned offset lcenter[5]. That offset is
            // only known after an INIT pass has filled it, so every other mode requires lcenter.
            if (s.length() > 0 && s.charAt(0) == '\t') {
                s = s.substring(1);
                if (txtad == INIT) {
                    isaftertab = true;
                } else {
                    if (lcenter == null) {
                        throw new IllegalStateException("lcenter should be initialised by this time");
                    }
                    pos[0] = pos[1] = pos[2] = (int) lcenter[5];
                }
            }
            int n = tex.getAttributes(i);
            // The low two bits give the script level: 0 is baseline, 1 is subscript (moved down)
            // and 2 is superscript (moved up).
            int l = n & 3;
            double y;
            Font font;
            FontType fontType;
            if (l != 0) {
                font = fontSettings.getSmallFont();
                y = (l == 2) ? y0 - halfAscent : y0 + halfAscent;
                // Only subscripts can go below the current baseline, so maxy tracks the lowest
                // baseline seen.
                if (y > maxy) {
                    maxy = y;
                }
                fontType = FontType.Small;
            } else {
                // Italic (bit 8) is checked before small (bit 4), so italic wins when both are
                // set.
                if ((n & 8) != 0) {
                    font = fontSettings.getItalicFont();
                    y = y0;
                    fontType = FontType.Italic;
                } else if ((n & 4) != 0) {
                    font = fontSettings.getSmallFont();
                    y = y0;
                    fontType = FontType.Small;
                } else {
                    font = fontSettings.getFont();
                    y = y0;
                    fontType = FontType.Normal;
                }
            }
            Rectangle2D bounds = fontSettings.getBounds(s, fontType);
            double w = bounds.getWidth();
            sumWidth += w;
            if (w > 0) {
                // Highlight rectangles have corner arcs of half the text height, which gives
                // pill-shaped ends.
                if (txtad == CLEAR || txtad == CLEARSEL) {
                    RoundRectangle2D re = new RoundRectangle2D.Double(bounds.getX() + x + pos[l], bounds.getY() + y, bounds.getWidth(), bounds.getHeight(), bounds.getHeight()/2, bounds.getHeight() / 2);
                    if (txtad == CLEAR) {
                        // A non-null color takes precedence. In that case no rectangle is
                        // collected and only the graphics color is set.
                        if (labelHighLights != null && color == null) {
                            labelHighLights.add(re);
                        } else if (color != null) {
                            g.setColor(color);
                        }
                    } else if (txtad == CLEARSEL) {
                        g.fill(re);
                    }
                } else if (txtad == DRAW) {
                    g.setFont(font);
                    int ix = (int)(x + pos[l]);
                    // U+2217, the asterisk operator, is drawn through a font that is likely to
                    // contain that glyph.
                    if ("\u2217".equals(s)) {
                        drawStarAtom(g, ix, (int) y);
                    } else {
                        g.drawString(s, ix, (int) y);
                    }
                }
            }
            // The aligned part is measured in the string chosen by the constructor. The length in
            // lcenter[1] is clipped to the end of the string.
            if (lcenter != null && i == lcenter[3]) {
                int i0 = (int) lcenter[4];
                int i1 = (int) (i0 + lcenter[1]);
                if (i1 > s.length()) {
                    i1 = s.length();
                }
                // The aligned part starts mid-string. For a right-to-left name the offset is the
                // width of the prefix; otherwise it is the accumulated width minus the aligned
                // width.
                if (i0 > 0) {
                    lcenter[6] = fontSettings.getBounds(s.substring(i0, i1), fontType).getWidth();
                    lcenter[5] = isRightName ? fontSettings.getBounds(s.substring(0, i0), fontType).getWidth()
                           : sumWidth - lcenter[6];
                } else {
                     // The aligned part starts at index 0, so the offset is the baseline pen
                     // before this string is advanced. The width covers the whole string when the
                     // part reaches the end.
                     lcenter[5] = pos[0];
                     lcenter[6] = (i1 < s.length()) ? (fontSettings.getBounds(s.substring(0, i1), fontType).getWidth())
                        : w;
                }
            }
            // Baseline text moves all pens together. A script moves only its own pen, and baseline
            // text resumes after the longer of sub and sup, so stacked sub and sup share the same
            // x.
            if (l == 0) {
                pos[0] += w;
                pos[1] = pos[2] = pos[0];
            } else {
                pos[l] += w;
                pos[0] = Math.max(pos[1], pos[2]);
            }
            if (pos[0] > maxx) {
                maxx = pos[0];
            }
            if (isaftertab && pos[0] > tabMaxx) {
                tabMaxx = pos[0];
            }
            // line break
            if ((n & 0x30) != 0) {
                int dy = (int) fontSettings.getAscent(null, FontType.Normal);
                if ((n & 0x20) != 0) {
                    dy = (int) (dy + fontSettings.getDescent(null, FontType.Normal));
                }
                maxy = y0 += dy;
                shiftY += dy;
                pos[0] = pos[1] = pos[2] = 0;
            }
        }

        if (txtad == INIT && lcenter != null) {
            // Tabbed text starts at lcenter[5], so its width is measured from that offset. For
            // example, with an offset of 20 and a tab width of 50, the extent is 70.
            tabMaxx += lcenter[5];
            if (tabMaxx > maxx) {
                maxx = tabMaxx;
            }
        }
        return new double[]{maxx, shiftY};
    }

    /**
     * Identical to {@link #draw(int, double, double, java.awt.Graphics2D, beldetia.marvin.paint.internal.fontsettings.FontSettings, double[], boolean, java.util.ArrayList, java.awt.Color)}
     * except that it takes integer coordinates and lcenter array, and returns the height and width
     * as the high and low word of an integer.
     *
     * @deprecated use {@link #draw(int, double, double, java.awt.Graphics2D, beldetia.marvin.paint.internal.fontsettings.FontSettings, double[], boolean, java.util.ArrayList, java.awt.Color)}
     */
    @Deprecated
    public int draw(int txtad, int x, int y0, Graphics2D g, FontSettings fontSettings, int[] lcenter, boolean isRightName, ArrayList<RoundRectangle2D> labelHighLights, Color color) {
        double[] myLcenter = convertIntArrayToDouble(lcenter);
        double[] rv = draw(txtad, x, y0, g, fontSettings, myLcenter, isRightName, labelHighLights, color);

        // Copies the results written to lcenter back, truncating them to ints. Nothing is copied
        // when lcenter is null.
        if (lcenter != null) {
            putDoubleValuesToIntArray(myLcenter, lcenter);
        }

        return  (((int) rv[0]) | ((int) rv[1]) << 16);
    }

    private static void putDoubleValuesToIntArray(double[] doubles, int[] ints) {
        assert doubles != null && ints != null && doubles.length == ints.length;
        for (int i = 0; i < ints.length; i++) {
            ints[i] = (int) doubles[i];
        }
    }

    private void drawStarAtom(Graphics2D g, int x, int y) {
        Font oldFont = g.getFont();
        // If "Lucida Sans" is not installed, AWT falls back to the "Dialog" family. In that case a
        // plain ASCII asterisk is drawn instead of U+2217.
        Font f = new Font("Lucida Sans", Font.PLAIN, oldFont.getSize());

        if ("Dialog".equals(f.getFamily())) {
            g.drawString("*", x, y);
        } else {
            // The integer size loses any fractional size, so the float size is derived again.
            f = f.deriveFont(oldFont.getSize2D());
            g.setFont(f);
            g.drawString("\u2217", x, y);
            g.setFont(oldFont);
        }
    }
}
