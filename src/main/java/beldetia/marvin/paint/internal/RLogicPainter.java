/*
 * Renders R-logic conditions as text lines to the left of a given bounding rectangle, and measures
 * the space they need. Each R-group's packed int flag is decoded into group ids and a restH bit.
 * These are combined with the group's range string into one line of the form "if <label> <range>
 * then <other label> <other range>, restH". The lines are joined with a colon, then split again
 * for measuring and drawing. Measuring and drawing use the same FontSettings, so the drawn text
 * matches the reported bounds.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class RLogicPainter {

    private static final String UNSPECIFIED_RLOGIC_RANGE = "*";
    private static final String RLOGIC_LINE_SEPARATOR = ":";

    private final Rectangle2D bound;
    private final FontSettings fontSettings;

    public RLogicPainter(Rectangle2D bound, FontSettings fontSettings) {
        this.bound = bound;
        this.fontSettings = fontSettings;
    }

    public void showRLogic(Graphics2D g, MoleculeGraph mol) {
        // Molecules without R-group data have no R-logic, so nothing is drawn.
        if (!(mol instanceof RgMoleculeGraphIface)) {
            return;
        }
        drawRlogicLines(g, mol);
    }

    /**
     * @param mol RgMoleculeGraphIface for extracting rlogic info from
     * @return bounds of rlogic string calculated by getting bounds of all rlogic strings
     */
    public Rectangle2D getRlogicBounds(RgMoleculeGraphIface mol) {
        // The union starts from a zero-size rectangle at the origin, and only its width and height
        // are used. RLOGIC_PADDING_RIGHT (8) is added to the width so the text keeps a gap from
        // the structure.
        Rectangle2D sumBounds = new Rectangle2D.Double(0, 0, 0, 0);
        String[] rLogicLines = buildRLogicString(mol).split(RLOGIC_LINE_SEPARATOR);
        for (String line : rLogicLines) {
            Rectangle2D lineBounds = fontSettings.getBounds(line, FontType.Normal);
            sumBounds.add(lineBounds);
        }
        return new Rectangle2D.Double(0, 0, sumBounds.getWidth() + RLOGIC_PADDING_RIGHT, sumBounds.getHeight());
    }

    private void drawRlogicLines(Graphics2D g, MoleculeGraph mol) {
        String[] rLogicLines = buildRLogicString((RgMoleculeGraphIface) mol).split(RLOGIC_LINE_SEPARATOR);
        // Places the text block so that it ends one padding width to the left of bound's left
        // edge.
        int xCoordinate = (int) (bound.getMinX() - getRlogicBounds((RgMoleculeGraphIface) mol).getWidth());
        int lineHeight = 0;
        for (String line : rLogicLines) {
            // The first line's height is added once before drawing, so its baseline sits one line
            // height below bound's top. After that, each line moves down by its own height: with
            // height 14 the baselines fall at top+14, top+28 and top+42.
            if (lineHeight == 0) {
                lineHeight += (int) fontSettings.getHeight(line, FontType.Normal);
            }
            g.drawString(line, xCoordinate, (int) (bound.getMinY() + lineHeight));
            lineHeight += (int) fontSettings.getHeight(line, FontType.Normal);
        }
    }

    private String buildRLogicString(RgMoleculeGraphIface rgmol) {
        int rgnum = rgmol.getRgroupCount();
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < rgnum; j++) {
            int rlogicFlag = rgmol.getRlogic(j);
            String rLogicRange = getRLogicRangeString(rgmol.getRlogicRange(j));
            sb.append(getRLogicLine(rgmol, rlogicFlag, rLogicRange));
            // Every line, including the last, is followed by the separator. String.split drops the
            // trailing empty piece, but with zero R-groups the result is a single empty line.
            sb.append(RLOGIC_LINE_SEPARATOR);
        }
        return sb.toString();
    }

    private String getRLogicLine(RgMoleculeGraphIface rgmol, int rlogicFlag, String rlogicRange) {
        String line;

        String rgLabel = rgmol.getRgroupDisplayLabel(
                rgmol.findRgroupIndex(getRgroupIdFromRlogic(rlogicFlag)));

        // Bits 16 to 30 hold a second R-group id; when they are nonzero, the line becomes an
        // if/then condition on that group.
        if (isConnectedToOtherRLogic(rlogicFlag)) {
            int otherId = getOtherRgroupIdFromRlogic(rlogicFlag);
            String otherRgLabel = rgmol.getRgroupDisplayLabel(
                    rgmol.findRgroupIndex(otherId));

            String otherRGRange = getRLogicRangeString(rgmol.getRlogicRange(rgmol.getRgroupIndex(otherId)));

            line = "if " + rgLabel + " " + rlogicRange + " then " + otherRgLabel + " " + otherRGRange +
                    getRestHInfo(rlogicFlag);
        } else {
            line = rgLabel + " " + rlogicRange + getRestHInfo(rlogicFlag);
        }

        return line;
    }

    private int getOtherRgroupIdFromRlogic(int rlogicFlag) {
        // Masks bits 16 to 30 and shifts them down: flag 0x00030001 yields 3 here, while
        // getRgroupIdFromRlogic yields 1.
        return (rlogicFlag & 0x7FFF0000) >> 16;
    }

    private int getRgroupIdFromRlogic(int rlogicFlag) {
        return rlogicFlag & 0x00007FFF;
    }

    private boolean isConnectedToOtherRLogic(int rlogicFlag) {
        return (rlogicFlag & 0x7FFF0000) != 0;
    }

    private String getRestHInfo(int rlogicFlag) {
        if (isRestHSet(rlogicFlag)) {
            return ", restH";
        }
        return "";
    }

    private boolean isRestHSet(int rlogicFlag) {
        // The sign bit (bit 31) marks restH.
        return (rlogicFlag & 0x80000000) != 0;
    }

    private String getRLogicRangeString(String rlogicRange) {
        // An empty range is shown as "*".
        if ("".equals(rlogicRange)) {
            return UNSPECIFIED_RLOGIC_RANGE;
        }
        return rlogicRange;
    }

    private static final int RLOGIC_PADDING_RIGHT = 8;
}
