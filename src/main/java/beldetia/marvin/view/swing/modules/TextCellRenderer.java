package beldetia.marvin.view.swing.modules;

import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Displays the text of a table cell in a JTextPane.
 */
public class TextCellRenderer extends JTextPane implements TableCellRenderer {

    /** Option: use the colors of the table header. */
    public static final int HEADER = 0x01;

    private int options;
    private boolean lineWrap;
    private RowColorFunction rowColorFunc;
    private Color gridColor;
    private FindInfo findInfo;

    /**
     * Constructs a text cell renderer.
     * @param opts options
     */
    public TextCellRenderer(int opts, RowColorFunction rcf, FindInfo fi) {
        setEditable(false);
        setLineWrap(true);
        options = opts;
        rowColorFunc = rcf;
        findInfo = fi;
        // This is only a default until the first getTableCellRendererComponent call, which sets
        // the grid color from the table.
        gridColor = getForeground(); // default
    }

    /**
     * Returns if the text line can be wrapped in the pane. 
     */
    public boolean getLineWrap() {
        return lineWrap;
    }

    /**
     * Determines if the text line can be wrapped in the pane. 
     */
    public void setLineWrap(boolean w) {
        lineWrap = w;
    }

    /**
     * Paints the torn edges if necessary.
     */
    public void paint(Graphics g) {
        super.paint(g);

        Dimension prefsz = getPreferredSize();
        Dimension sz = getSize();
        Graphics2D g2 = (Graphics2D)g;

        // Calculate the size of the edges
        int d = g2.getFontMetrics().getHeight() / 3;

        // Taller preferred size means the text is clipped at the bottom, so a torn edge replaces
        // the grid line. With a font height of 15, d is 5 and the teeth start at the right end and
        // sit 10 pixels apart.
        if (prefsz.height > sz.height) {
            int y = sz.height;
            // Each tooth is 2*d wide, so stepping by 2*d places the teeth edge to edge along the
            // bottom.
            for (int x=sz.width-1; x>0; x-=2*d) {
                drawTornEdge(g2, x, y, d, d, false);
            }
        } else { // Simply draw a line
            g.setColor(gridColor);
            g.drawLine(0, sz.height-1, sz.width-1, sz.height-1);
        }

        // The same rule applies to the right edge: clipped width gets vertical teeth, otherwise a
        // plain grid line.
        if (prefsz.width > sz.width) {
            int x = sz.width;
            for (int y=sz.height-1; y>0; y-=2*d) {
                drawTornEdge(g2, x, y, d, d, true);
            }
        } else { // Simply draw a line
            g.setColor(gridColor);
            g.drawLine(sz.width-1, 0, sz.width-1, sz.height-1);
        }
    }

    /**
     * Paints a torn edge at the given position and direction.
     */
    private void drawTornEdge(Graphics2D g, int x, int y, int dx, int dy, boolean vert) {
        GeneralPath gpf = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
        gpf.moveTo(x, y);
        if (vert) {
            gpf.lineTo(x - dx, y - dy);
            gpf.lineTo(x, y - 2*dy);
        } else {
            gpf.lineTo(x - dx, y - dy);
            gpf.lineTo(x - 2*dx, y);
        }

        // The open path is cloned before it is closed, so only the two slanted sides get outlined.
        // The filled triangle uses the background color and hides the straight base underneath.
        GeneralPath gpd = (GeneralPath)gpf.clone();
        gpf.lineTo(x, y);

        g.setColor(getBackground());
        g.fill(gpf);

        g.setColor(gridColor);
        g.draw(gpd);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        
        Color bg = (rowColorFunc != null) ? rowColorFunc.rowBackground(row) : null;
        Color fg = (rowColorFunc != null) ? rowColorFunc.rowForeground(row) : null;
        // Grid color is read from the table on every call, so paint always uses the grid color of
        // the table being rendered.
        gridColor = table.getGridColor();

        // Focus wins over the row colors and the HEADER option.
        if (hasFocus) {
            fg = table.getSelectionForeground();
            super.setBackground(table.getSelectionBackground());
        } else if ((options & HEADER) != 0) {
            JTableHeader header = table.getTableHeader();
            if (fg == null) {
                fg = header.getForeground();
            }
             super.setBackground((bg != null) ? bg : header.getBackground());
        } else {
            if (fg == null) {
                fg = table.getForeground();
            }
            super.setBackground((bg != null) ? bg : table.getBackground());
        }
        super.setForeground(fg);

        String text = (value != null) ? value.toString() : "";
        
        final boolean html = getContentType().equals("text/html");
        if (html) { // HTML text, put each line on its own row and make the keys bold
            // StringTokenizer skips consecutive newlines, so blank lines are dropped. Empty text
            // yields no rows at all.
            StringTokenizer st = new StringTokenizer(text, "\n");
            StringBuilder sb = new StringBuilder();
            if (!lineWrap) { // one non-wrapping table row per line
                sb.append("<table CELLSPACING=0 CELLPADDING=0><tr>\n<td NOWRAP>");
            }
            for (int i=0; st.hasMoreTokens(); i++) {
                if (i != 0) {
                    if (lineWrap) {
                        sb.append("<br>\n");
                    } else {
                        sb.append("</td></tr>\n<tr><td NOWRAP>");
                    }
                }
                text = st.nextToken();
                // Only the first '=' splits key from value, so "a = b = c" shows a bold "a" with
                // the value "b = c".
                int eqIndex = text.indexOf('=');
                if (eqIndex >= 0) {
                    sb.append("<b>");
                    sb.append(text.substring(0, eqIndex).trim());
                    sb.append("</b> = ");
                    sb.append(text.substring(eqIndex + 1).trim());
                } else {
                    sb.append(text);
                }
            }
            if (!lineWrap) {
                sb.append("</td></tr></table>");
            }
            text = sb.toString();
        } // html
        
        setText(text);
        
        // Apply the component font and the foreground color to the whole document
        Font font = getFont();
        if (font != null) {
            // This must follow setText, because the attributes cover only the length of the
            // document present at this point.
            setJTextPaneFont(font, fg);
        }

        // Scroll to find match
        String word = (findInfo != null) ? findInfo.getWord(): null;
        if (word != null) {
            int offset = search(this, word, findInfo.getMatchCase(),
                    table.getSelectionBackground());
            if (offset != -1) {
                try {
                    scrollRectToVisible(modelToView(offset));
                } catch (BadLocationException e) {
                    // ignored
                }
            }
        }
        return this;
    } // getTableCellRendererComponent

    /**
     * Finds words and highlights them.
     * @return the offset of the first match, or -1 if none
     */
    private static int search(JTextComponent comp, String word, boolean cs, Color color) {
        String searchTerm = word;
        if (searchTerm == null || searchTerm.equals("")) {
            return -1;
        }

        int first = -1;

        // Remove old highlight
        Highlighter highlighter = comp.getHighlighter();
        // The single pane is reused for every cell, so highlights from the previous cell are
        // removed first.
        Highlighter.Highlight[] highlights = highlighter.getHighlights();
        for (int i = 0; i < highlights.length; i++) {
            Highlighter.Highlight h = highlights[i];
            highlighter.removeHighlight(h);
        }

        // Find matches
        String content = null;
        try {
            Document d = comp.getDocument();
            content = d.getText(0, d.getLength());
            if (!cs) // Ignore case
            {
                content = StringUtil.toLowerCase(content);
            }
        } catch (BadLocationException e) {
            return -1;
        }

        // Both sides are lowercased, so the offsets found index the lowercased copy of the
        // content.
        if (!cs) // Ignore case
        {
            searchTerm = StringUtil.toLowerCase(searchTerm);
        }

        int wordSize = searchTerm.length();
        int lastIndex = 0;
        Highlighter.HighlightPainter painter = null;

        while ((lastIndex = content.indexOf(searchTerm, lastIndex)) != -1) {
            int endIndex = lastIndex + wordSize;
            // The painter is created only once at least one match exists.
            if (painter == null) {
                painter = new DefaultHighlighter.DefaultHighlightPainter(color);
            }
            try {
                highlighter.addHighlight(lastIndex, endIndex, painter);
            } catch (BadLocationException e) {
                // ignored
            }
            if (first == -1) {
                first = lastIndex;
            }
            // Searching resumes after the end of each match, so matches never overlap: "aa" in
            // "aaa" is found once, at 0.
            lastIndex = endIndex;
        }

        return first;
    } // search

    /**
     * Obtain the required JTextPane font from the existing font.
     */
    private void setJTextPaneFont(
            Font font, Color fg) {
        MutableAttributeSet attrs = getInputAttributes();

        StyleConstants.setFontFamily(attrs, font.getFamily());
        StyleConstants.setFontSize(attrs, font.getSize());
        StyleConstants.setItalic(attrs, (font.getStyle() & Font.ITALIC) != 0);
        StyleConstants.setBold(attrs, (font.getStyle() & Font.BOLD) != 0);

        StyleConstants.setForeground(attrs, fg);

        StyledDocument doc = getStyledDocument();
        // The length plus one also covers the implicit trailing newline of the document.
        doc.setCharacterAttributes(
                0, doc.getLength() + 1, attrs, false);
    }

    // Don't need to validate or repaint
    /** Does nothing. */
    public void invalidate() { }
    /** Does nothing. */
    public void revalidate() { }
    /** Does nothing. */
    public void validate() { }
    /** Does nothing. */
    public void repaint() { }
    /** Does nothing. */
    public void repaint(Rectangle r) { }
    /** Does nothing. */
    public void repaint(int x, int y, int width, int height) { }

    /** Does nothing. */
    public void firePropertyChange(
            String propertyName, boolean oldValue, boolean newValue) { }

    /** Fires only changes of the document property. */
    protected void firePropertyChange(
            String propertyName, Object oldValue, Object newValue) {
        // Only "document" changes pass through. A renderer is only stamped onto cells, so other
        // property events would be wasted work.
        if ("document".equals(propertyName)) {
            super.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

}
