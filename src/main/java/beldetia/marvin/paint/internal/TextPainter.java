package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

class TextPainter implements StringPainter {

    private final GlobalPainterContext painterContext;

    private final MolPainterCommon common;
    private final PaintSettings paintSettings;

    TextPainter(GlobalPainterContext painterContext) {
        this.painterContext = painterContext;

        common = painterContext.getCommon();
        paintSettings = painterContext.getPaintSettings();
    }

    /**
     * Equivalent to {@link #drawText(java.awt.Graphics2D, double, double, int, java.lang.String, boolean, beldetia.common.util.tex.simpletex.SimpleTeXDocument)} except
     * that there is no formatting on the given string.
     */
    void drawTextWithoutFormatting(Graphics2D g, double x, double y, int align, String data, boolean overwrite) {
        SimpleTeXDocument document = new SimpleTeXDocument(data);
        document.disableAutoFormatting();

        drawText(g, x, y, align, data, overwrite, document);
    }

    /**
     *
     * @param g2d the graphics to draw on
     * @param x the x coordinate of the text
     * @param y the y coordinate of the text
     * @param align alignment flags of {@link Alignment}
     * @param overwrite whether the background is painted under the text
     * @param data The text content to be drawn
     * @param doc A parsed version of {@code data} with formatting information.
     */
    void drawText(Graphics2D g2d, double x, double y, int align, String data, boolean overwrite, SimpleTeXDocument doc) {
        // The draw works on a copy, so composite changes never leak to the caller's graphics.
        Graphics2D g = (Graphics2D) g2d.create();

        SimpleTeXGraphics texG = createTextGraphics(g2d, x, y, align, data, doc);
        final Point2D location = texG.getLocation();
        if (common.getPngTransparency()) {
            // SrcOut keeps the text only where the destination is empty, which punches the text
            // out in transparent PNG output.
            g.setComposite(AlphaComposite.SrcOut);
        }

        if (overwrite) {
            texG.paintComponent(location, g, g.getColor(), g.getBackground());
        } else {
            texG.paintComponent(location, g, g.getColor());
        }
        g.dispose();
    }

    private SimpleTeXGraphics createTextGraphics(Graphics2D g, double x, double y, int align, String data, SimpleTeXDocument doc) {
        // This ascent comes from the context's font settings for g, while the bounds use
        // paintSettings' font settings.
        int ascent = (int) painterContext.getFontSettings(g).getAscent(doc.getDeFormattedContent(), FontType.Normal);

        SimpleTeXGraphics texG = new SimpleTeXGraphics(doc, paintSettings.getFontSettings(), data);
        final int w = texG.getBounds(new Point2D.Double()).width;
        final int h = texG.getBounds(new Point2D.Double()).height;

        // Tests the HALIGN_CENTER bit. When it is set, x is used as given; otherwise x is shifted
        // right by half the width.
        final int textCoordX = (int) ((align & Alignment.HALIGN_CENTER.getValue()) != 0 ? Math.round(x) : Math.round(x + 0.5 * w));
        // Vertical centering uses y - h/2 + ascent. For example, y=100, h=20 and ascent=12 give
        // 102.
        final int textCoordY = (int) ((align & Alignment.VALIGN_CENTER.getValue()) != 0 ? Math.round(y - 0.5 * h + ascent) : Math.round(y));

        // The stored location is the top edge: the computed y minus the height.
        final Point2D.Double location = new Point2D.Double(textCoordX, textCoordY - h);

        texG.setLocation(location);

        return texG;
    }

    @Override
    public void drawString(Graphics2D g, String str, int x, int y) {
        Composite comp = g.getComposite();
        if (common.getPngTransparency()) {
            g.setComposite(AlphaComposite.SrcOut);
        }
        g.drawString(str, x, y);
        // Always restores the caller's composite, because this draws on the caller's graphics
        // directly.
        g.setComposite(comp);
    }


    /**
     * Draws the string moved inside the clip bounds if it would fall outside them.
     */
    void drawStringToCanvas(String str, Graphics2D g, int x, int y) {
        int xcanv, ycanv;
        final int w = g.getFontMetrics().stringWidth(str);
        final int h = g.getFontMetrics().getHeight();
        xcanv = x;
        ycanv = y;

        // Keeps a 1 px margin inside the clip on both sides. If the string is wider than the clip,
        // the right-edge rule wins.
        if ( x > g.getClipBounds().x + g.getClipBounds().width - w - 1) {
            xcanv = g.getClipBounds().x + g.getClipBounds().width - w - 1;
        } else if ( x < g.getClipBounds().x + 1) {
            xcanv = g.getClipBounds().x + 1;
        }

        // y is the baseline. The text is pushed down until a full line height fits below the clip
        // top.
        if ( y - h < g.getClipBounds().y) {
            ycanv = g.getClipBounds().y + h;
        } else if ( y > g.getClipBounds().y + g.getClipBounds().height) {
            ycanv = g.getClipBounds().y + g.getClipBounds().height;
        }

        drawString(g, str, xcanv, ycanv);
    }
}
