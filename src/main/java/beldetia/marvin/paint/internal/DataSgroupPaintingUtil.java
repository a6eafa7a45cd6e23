/*
 * Measures a data Sgroup's text label from font metrics and chooses the point where that data is
 * placed. Hidden data that is not placed absolutely falls back to the parent superatom's location.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.geom.Rectangle2D;

public class DataSgroupPaintingUtil {

    public static Rectangle2D getDoublePreciseDataLabelBounds(DataSgroup dsg, FontSettings fontSettings) {
        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();
        // A displayed-line limit of 0 means no limit; otherwise the limit caps the count, e.g. 5
        // data lines with a limit of 2 measures only 2.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }

        // Without font settings, or with no lines, the result is an empty rectangle at the origin.
        if (fontSettings != null && lineCount > 0) {
            double height = 0.0;
            double width = 0.0;
            double firstLineHeight = 0.0;
            for (int i = 0; i < lineCount; ++i) {
                String line = dsg.getLineOnScreen(i);
                Rectangle2D lineBounds = fontSettings.getBounds(line, FontType.Normal);
                if(i == 0) {
                    firstLineHeight = fontSettings.getHeight(line, FontType.Normal);
                }
                height += lineBounds.getHeight();
                if (width < lineBounds.getWidth()) {
                    width = lineBounds.getWidth();
                }
            }

            // The line heights add up, and the width is that of the widest line. The box begins
            // one first-line height above the origin.
            return new Rectangle2D.Double(0.0, -firstLineHeight, width, height);
        } else {
            return new Rectangle2D.Double();
        }
    }

    public static DPoint3 calcDataLocation(DataSgroup dsg) {
        DPoint3 loc = null;
        if (!dsg.isVisible()) {
            // Hidden data without absolute placement takes its parent's location, which may be
            // null; every other case uses the stored absolute coordinates.
            if (!dsg.isAbsolutePlacement()) {
                loc = getParentDataLocation(dsg);
            } else {
                loc = dsg.getAbsoluteXY();
            }
        } else {
            loc = dsg.getAbsoluteXY();
        }

        return loc;
    }

    static DPoint3 getParentDataLocation(DataSgroup dsg) {
        DPoint3 loc = null;
        Sgroup parent = dsg.getParentSgroup();
        // Both superatom and amino acid parents are cast to SuperatomSgroup; any other parent type
        // leaves the result null.
        if (parent.getSgroupType().equals(SgroupType.SUPERATOM)
                || parent.getSgroupType().equals(SgroupType.AMINOACID)) {
            loc = ((SuperatomSgroup) parent).getSuperAtom().getLocation();
        }

        return loc;
    }
}
