/*
 * Draws the page layout of a multipage document: the page grid, an inset margin rectangle per
 * page, a two-pixel border around the selected page, a title and "Page n of N" header on each
 * page, and an info strip at the bottom of the component. Page geometry comes from the document's
 * PageSettings in model coordinates. Each point is transformed to screen space and rounded up with
 * Math.ceil before drawing. paintMultipage and paintMultipageHeader return early unless multipage
 * is enabled, and the private helpers rely on that check having passed. Pages are numbered row by
 * row from the upper-left point.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class MultiPagePainter {

    private final PaintSettings paintSettings;
    private final MolPainterCommon common;
    private final StringPainter stringPainter;

    MultiPagePainter(PaintSettings paintSettings,
                     MolPainterCommon common,
                     StringPainter stringPainter) {
        this.paintSettings = paintSettings;
        this.common = common;
        this.stringPainter = stringPainter;
    }

    /**
     * Paints the page grid lines of the multipage document,
     * the page margins and the border of the selected page.
     */
    void paintMultipage(Graphics2D g,
                        MDocument doc,
                        MolPainterTransformations transformations,
                        Color multipageColor,
                        Color multipageSelectionColor) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        // The color is set before the guard, so g is left in multipageColor even when the method
        // returns without painting anything.
        g.setColor(multipageColor);

        // A document without page settings, or with multipage disabled, returns early.
        if (doc == null || doc.getPageSettings() == null || !doc.getPageSettings().isMultiPageEnabled()) {
            return;
        }

        PageSettings ps = doc.getPageSettings();
        // The loop draws columnCount + 1 vertical lines so that both outer edges are included.
        // With 3 columns of width w, the lines fall at x0, x0+w, x0+2w and x0+3w, and each runs
        // the full height of all rows.
        for (int i = 0; i < (ps.getColumnCount() + 1); i++) {
            p1.x = ps.getUpperLeftPoint().x + ((double) i * ps.getWidth());
            p1.y = ps.getUpperLeftPoint().y;
            p1.z = ps.getUpperLeftPoint().z;
            p2.x = ps.getUpperLeftPoint().x + ((double) i * ps.getWidth());
            p2.y = ps.getUpperLeftPoint().y + (ps.getHeight() * ps.getRowCount());
            p2.z = ps.getUpperLeftPoint().z;
            // transform updates the points in place, which is why every coordinate, z included, is
            // reassigned before each call.
            transformations.transform(p1);
            transformations.transform(p2);
            g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x),
                    (int) Math.ceil(p2.y));
        }
        // Likewise draws rowCount + 1 horizontal lines, each spanning the width of all columns.
        for (int i = 0; i < (ps.getRowCount() + 1); i++) {
            p1.x = ps.getUpperLeftPoint().x;
            p1.y = ps.getUpperLeftPoint().y + (i * ps.getHeight());
            p1.z = ps.getUpperLeftPoint().z;
            p2.x = ps.getUpperLeftPoint().x + (ps.getWidth() * ps.getColumnCount());
            p2.y = ps.getUpperLeftPoint().y + (i * ps.getHeight());
            p2.z = ps.getUpperLeftPoint().z;
            transformations.transform(p1);
            transformations.transform(p2);
            g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x),
                    (int) Math.ceil(p2.y));

        }
        // Margins and the selected-page border are drawn after the grid so they lie on top of it.
        paintMargin(g, ps, transformations);
        paintSelectedPage(g, doc, transformations, multipageSelectionColor);
    }

    private void paintMargin(Graphics2D g, PageSettings ps, MolPainterTransformations transformations) {
        final DPoint3 p0 = ps.getUpperLeftPoint().clone();
        transformations.transform(p0);
        DPoint3 p1 = ps.getUpperLeftPoint().clone();
        DPoint3 p2 = ps.getUpperLeftPoint().clone();
        DPoint3 p3 = ps.getUpperLeftPoint().clone();
        DPoint3 p4 = ps.getUpperLeftPoint().clone();
        // For every page, p1 to p4 are the top-left, top-right, bottom-left and bottom-right
        // corners, each inset by its margins, and the four lines join them into a rectangle.
        // Example: a page of width 200 in column 1 with a left margin of 10 gives p1.x = x0 + 210.
        for (int column = 0; column < ps.getColumnCount(); column++) {
            for (int row = 0; row < ps.getRowCount(); row++) {
                p1.x = ps.getUpperLeftPoint().x + (column * ps.getWidth()) + ps.getLeftMargin();
                p1.y = ps.getUpperLeftPoint().y + (row * ps.getHeight()) + ps.getTopMargin();
                p2.x = ps.getUpperLeftPoint().x + ((column + 1) * ps.getWidth()) - ps.getRightMargin();
                p2.y = ps.getUpperLeftPoint().y + (row * ps.getHeight()) + ps.getTopMargin();
                p3.x = ps.getUpperLeftPoint().x + (column * ps.getWidth()) + ps.getLeftMargin();
                p3.y = ps.getUpperLeftPoint().y + ((row + 1) * ps.getHeight()) - ps.getBottomMargin();
                p4.x = ps.getUpperLeftPoint().x + ((column + 1) * ps.getWidth()) - ps.getRightMargin();
                p4.y = ps.getUpperLeftPoint().y + ((row + 1) * ps.getHeight()) - ps.getBottomMargin();
                p4.z = p3.z = p2.z = p1.z = ps.getUpperLeftPoint().z;
                transformations.transform(p1);
                transformations.transform(p2);
                transformations.transform(p3);
                transformations.transform(p4);
                // The margin color is set on g for each page and left there afterwards;
                // paintSelectedPage then sets its own color.
                g.setColor(common.getMultipageMarginColor());
                g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
                g.drawLine((int) Math.ceil(p2.x), (int) Math.ceil(p2.y), (int) Math.ceil(p4.x), (int) Math.ceil(p4.y));
                g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p3.x), (int) Math.ceil(p3.y));
                g.drawLine((int) Math.ceil(p3.x), (int) Math.ceil(p3.y), (int) Math.ceil(p4.x), (int) Math.ceil(p4.y));
            }
        }
    }

    private void paintSelectedPage(Graphics2D g,
                                   MDocument doc,
                                   MolPainterTransformations transformations,
                                   Color multipageSelectionColor) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        //paint the upper border of the selected page
        PageSettings ps = doc.getPageSettings();
        g.setColor(multipageSelectionColor);
        // Pages are numbered row by row: with 3 columns, selected page 4 is column 1, row 1. The
        // column count must be above zero, because integer % and / by zero throw
        // ArithmeticException.
        int column = ps.getSelectedPage() % ps.getColumnCount();
        int row = ps.getSelectedPage() / ps.getColumnCount();
        p1.x = ps.getUpperLeftPoint().x + ((double) column * ps.getWidth());
        p1.y = ps.getUpperLeftPoint().y + ((double) row * ps.getHeight());
        p2.x = ps.getUpperLeftPoint().x + ((double) (column + 1) * ps.getWidth());
        p2.y = ps.getUpperLeftPoint().y + ((double) row * ps.getHeight());
        p1.z = p2.z = ps.getUpperLeftPoint().z;
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        // Each edge is drawn a second time one pixel toward the inside of the page. That is down
        // for the top edge, left for the right edge, up for the bottom edge and right for the left
        // edge, which makes the border two pixels thick.
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y) + 1, (int) Math.ceil(p2.x),
                (int) Math.ceil(p2.y) + 1);
        //paint the right border of the selected page
        p1.x = ps.getUpperLeftPoint().x + ((double) (column + 1) * ps.getWidth());
        p1.y = ps.getUpperLeftPoint().y + ((double) row * ps.getHeight());
        p2.x = ps.getUpperLeftPoint().x + ((double) (column + 1) * ps.getWidth());
        p2.y = ps.getUpperLeftPoint().y + ((double) (row + 1) * ps.getHeight());
        p1.z = p2.z = ps.getUpperLeftPoint().z;
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x) - 1, (int) Math.ceil(p1.y), (int) Math.ceil(p2.x) - 1,
                (int) Math.ceil(p2.y));
        //paint the lower border of the selected page
        p1.x = ps.getUpperLeftPoint().x + ((double) (column + 1) * ps.getWidth());
        p1.y = ps.getUpperLeftPoint().y + ((double) (row + 1) * ps.getHeight());
        p2.x = ps.getUpperLeftPoint().x + ((double) column * ps.getWidth());
        p2.y = ps.getUpperLeftPoint().y + ((double) (row + 1) * ps.getHeight());
        p1.z = p2.z = ps.getUpperLeftPoint().z;
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y) - 1, (int) Math.ceil(p2.x), (int) Math.ceil(p2.y) - 1);
        //paint the left border of the selected page
        p1.x = ps.getUpperLeftPoint().x + ((double) column * ps.getWidth());
        p1.y = ps.getUpperLeftPoint().y + ((double) (row + 1) * ps.getHeight());
        p2.x = ps.getUpperLeftPoint().x + ((double) column * ps.getWidth());
        p2.y = ps.getUpperLeftPoint().y + ((double) row * ps.getHeight());
        p1.z = p2.z = ps.getUpperLeftPoint().z;
        transformations.transform(p1);
        transformations.transform(p2);
        g.drawLine((int) Math.ceil(p1.x), (int) Math.ceil(p1.y), (int) Math.ceil(p2.x), (int) Math.ceil(p2.y));
        g.drawLine((int) Math.ceil(p1.x) + 1, (int) Math.ceil(p1.y), (int) Math.ceil(p2.x) + 1,
                (int) Math.ceil(p2.y));
    }

    /**
     * Paints the title and the page number on top of each page of the multipage document.
     */
    void paintMultipageHeader(Graphics2D g,
                              MDocument doc,
                              MolPainterTransformations transformations,
                              Color multipageColor) {
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        g.setColor(multipageColor);

        if (doc == null || doc.getPageSettings() == null || !doc.getPageSettings().isMultiPageEnabled()) {
            return;
        }

        PageSettings ps = doc.getPageSettings();

        // The header font is set for the loop, and the caller's font is restored at the end.
        Font originalFont = g.getFont();
        g.setFont(paintSettings.getFontSettings(common.getFontSettingsFor(paintSettings.getScale(), g)).getFont());
        // Page numbers follow the same row-major order as the selected page: row i, column j is
        // page i·columnCount + j + 1. Example: with 2 rows by 3 columns, row 1 column 0 reads
        // "Page 4 of 6".
        int allPages = ps.getRowCount() * ps.getColumnCount();
        for (int j = 0; j < ps.getColumnCount(); j++) {
            for (int i = 0; i < ps.getRowCount(); i++) {
                p1.x = ps.getUpperLeftPoint().x + ((double) j * ps.getWidth());
                p1.y = ps.getUpperLeftPoint().y + ((double) i * ps.getHeight());
                p1.z = ps.getUpperLeftPoint().z;
                p2.x = ps.getUpperLeftPoint().x + ((double) (j + 1) * ps.getWidth());
                p2.y = ps.getUpperLeftPoint().y + ((double) i * ps.getHeight());
                p2.z = ps.getUpperLeftPoint().z;
                transformations.transform(p1);
                transformations.transform(p2);

                // Only a Molecule main graph contributes a title, padded with eight leading spaces
                // to move it in from the page's left edge. Any other graph, or none, leaves the
                // title empty.
                String title = "";
                MoleculeGraph m = doc.getMainMoleculeGraph();
                if (m instanceof Molecule) {
                    title = ("        " + m.getName());
                }
                Rectangle2D titleBounds = paintSettings.getFontSettings(common.getFontSettingsFor(paintSettings.getScale(), g)).getBounds(title, FontType.Normal);
                // The title baseline sits twice the text height below the page's top edge.
                stringPainter.drawString(g, title, (int) Math.ceil(p1.x), (int) Math.ceil(p1.y + 2 * titleBounds.getHeight()));

                String pageNumbering = "Page " + Integer.toString((i * ps.getColumnCount() + j) + 1) + " of "
                        + Integer.toString(allPages) + "        ";
                Rectangle2D pageNumberingBounds = paintSettings.getFontSettings(common.getFontSettingsFor(paintSettings.getScale(), g)).getBounds(pageNumbering, FontType.Normal);
                // The page number is right-aligned by subtracting its width from the page's right
                // edge; its trailing spaces keep it away from that edge.
                stringPainter.drawString(g, pageNumbering,
                        (int) Math.ceil((p2.x - pageNumberingBounds.getWidth())),
                        (int) Math.ceil(p2.y + (2 * pageNumberingBounds.getHeight())));

            }
        }
        g.setFont(originalFont);
    }

    /**
     * Paints string in a strip along the bottom of a component of the given size, clearing the
     * strip with the background color first. The font and color are restored afterwards.
     */
    void paintMultipageInfo(Graphics2D g,
                            Dimension size,
                            String string) {
        Color oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(common.getBaseFontSettings().getFont());
        g.setColor(paintSettings.getColors().getBackground());
        // The strip starts 1.5 times the base font size above the bottom; with font size 12 that
        // is 18 pixels. The height passed to fillRect reaches past the bottom of size.
        g.fillRect(0, size.height - (int)(common.getBaseFontSettings().getFont().getSize() * 1.5), size.width, size.height);
        g.setColor(oldColor);
        // The text is inset by half the font size from the left and bottom edges: with font size
        // 12, m = 6, so it is drawn at (6, height − 6).
        int m = (int)(common.getBaseFontSettings().getFont().getSize() * 0.5);
        stringPainter.drawString(g, string, m, size.height - m);
        g.setFont(oldFont);
    }
}
