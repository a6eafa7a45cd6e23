package beldetia.marvin.modules.datatransfer.rtf;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Converts RTF and HTML data to MTextDocument and an MTextDocument or a Document to RTF or HTML.
 */
public class DocumentConverter {

    private DocumentConverter() {
        //standard way to hide constructor
    }

    /**
     * Converts a full document to RTF.
     * 
     * @return a string containing data in RTF format.
     * @throws DocumentConversionException
     */
    public static String convertToRTF(Document doc) throws DocumentConversionException {
        // Passes the whole document. convert turns the range into a length of end - start + 1, so
        // a 10-character document is requested as 11 characters from offset 0.
        return convert(new ExtendedRTFEditorKit(), doc, 0, doc.getLength());
    }

    public static String convertToHTML(Document doc) throws DocumentConversionException {
        return convert(new HTMLEditorKit(), doc, 0, doc.getLength());
    }

    /**
     * Any exception from the kit, checked or unchecked, is wrapped, so callers handle only
     * DocumentConversionException.
     */
    private static String convert(EditorKit kit, Document doc, int start, int end) throws DocumentConversionException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            int length = end - start + 1;
            kit.write(os, doc, start, length);
        } catch (Exception e) {
            throw new DocumentConversionException(e);
        }
        // ByteArrayOutputStream.toString() decodes the written bytes with the platform default
        // charset.
        return os.toString();
    }

    public static String convertWholeToHTML(MTextDocument src) throws DocumentConversionException {
        return convertToHTML(toDocument(src));
    }

    public static String convertWholeToRTF(MTextDocument src) throws DocumentConversionException {
        return convertToRTF(toDocument(src));
    }

    /**
     * Same as convertToDocument, but reads with the plain Swing RTFEditorKit instead of
     * ExtendedRTFEditorKit.
     */
    public static Document _convertToDocument(InputStream is) throws DocumentConversionException {
        EditorKit kit = new RTFEditorKit();
        Document d = new DefaultStyledDocument();
        try {
            kit.read(is, d, 0);
        } catch (Exception e) {
            throw new DocumentConversionException(e);
        }
        return d;
    }

    public static Document convertToDocument(InputStream is) throws DocumentConversionException {
        EditorKit kit = new ExtendedRTFEditorKit();
        Document d = new DefaultStyledDocument();
        try {
            // Reads into the fresh, empty document at offset 0, so the result holds only the
            // stream's content.
            kit.read(is, d, 0);
        } catch (Exception e) {
            throw new DocumentConversionException(e);
        }
        return d;
    }

    /**
     * Converts RTF documents to MTextDocument instances.
     */
    public static MTextDocument convert(Document src) throws DocumentConversionException {
        MTextDocument target = new MTextDocument();
        // A Document without styles yields an empty MTextDocument rather than an exception.
        if (!(src instanceof StyledDocument)) {
            return target;
        }

        StyledDocument styledDoc = (StyledDocument) src;
        Element rootElement = styledDoc.getDefaultRootElement();
        // Only two levels are walked: the root's children, which are paragraphs in a
        // DefaultStyledDocument, and their children, which are runs. Each run's text is taken by
        // offsets, so nested content inherits the run's attributes.
        addChildren(rootElement, target);
        return target;
    }

    private static void addChildren(Element e, MTextDocument mtd) throws DocumentConversionException {
        int elementCount = e.getElementCount();
        for (int idx = 0; idx < elementCount; idx++) {
            addElement(e.getElement(idx), mtd);
        }
    }

    private static void addElement(Element e, MTextDocument mtd) throws DocumentConversionException {
        for (int idx = 0; idx < e.getElementCount(); idx++) {
            Element leaf = e.getElement(idx);
            MTextAttributes attr = convertAttributeSet(leaf.getAttributes());
            // Paragraph elements end after their newline, so the last run of each paragraph
            // carries that newline into the MTextDocument.
            int length = leaf.getEndOffset() - leaf.getStartOffset();
            String text = getText(leaf.getDocument(), leaf.getStartOffset(), length);
            mtd.append(text, attr);
        }
    }

    /**
     * The first MTextAttributes argument is always 0. Subscript gives subLevel -1, scale 0.7 and
     * dy -0.4. Superscript gives subLevel 1, scale 0.7 and dy 0.4. Plain text keeps scale 1.0 and
     * dy 0.0. Subscript is checked first, so it wins when both flags are set.
     */
    private static MTextAttributes convertAttributeSet(AttributeSet srcAttr) {
        int set = 0;
        int subl = 0;
        double scale = .7;
        double dy = -.4;
        if (StyleConstants.isSubscript(srcAttr)) {
            subl = -1;
        } else if (StyleConstants.isSuperscript(srcAttr)) {
            subl = 1;
            dy = -dy;
        } else {
            scale = 1.0;
            dy = 0.0;
        }
        // StyleConstants returns black when no foreground is set.
        Color c = StyleConstants.getForeground(srcAttr);
        MFont f = createFont(srcAttr);
        return new MTextAttributes(set, subl, c, f, scale, 0.0, dy);
    }

    private static String getText(Document d, int start, int length) throws DocumentConversionException {
        try {
            return d.getText(start, length);
        } catch (BadLocationException e) {
            throw new DocumentConversionException(e);
        }
    }

    private static MFont createFont(AttributeSet srcAttr) {
        // style flags: 1 = bold, 2 = italic
        int style = StyleConstants.isBold(srcAttr) ? 1 : 0;
        // Bold and italic together give 1 | 2 = 3.
        style |= StyleConstants.isItalic(srcAttr) ? 2 : 0;
        return new MFont(
                StyleConstants.getFontFamily(srcAttr),
                style,
                StyleConstants.getFontSize(srcAttr));
    }

    public static MTextDocument convertFromHTML(String html) throws DocumentConversionException {
        String cxnFormatted = convertToCXNFormatted(html);
        MTextDocument document = new MTextDocument();
        // The brace markup is inserted as one string at offset 0 with null attributes, leaving
        // MTextDocument to interpret the markers.
        document.insert(0, cxnFormatted, null);
        return document;
    }

    public static String convertToCXNFormatted(String html) {
        if (html == null) {
            return null;
        }

        // Source newlines are dropped first, so only <br> and </p> produce line breaks. The lazy
        // <br.*?> stops at the first '>', covering forms such as "<br/>".
        String formatted = html.replaceAll("\n", "");
        formatted = formatted.replaceAll("<html>", "");
        formatted = formatted.replaceAll("<HTML>", "");
        formatted = formatted.replaceAll("<body>", "");
        formatted = formatted.replaceAll("<BODY>", "");
        formatted = formatted.replaceAll("</html>", "");
        formatted = formatted.replaceAll("</HTML>", "");
        formatted = formatted.replaceAll("</body>", "");
        formatted = formatted.replaceAll("</BODY>", "");
        formatted = formatted.replaceAll("<br.*?>", "#NEW_LINE#");
        formatted = formatted.replaceAll("</p>", "#NEW_LINE#");
        formatted = formatted.replaceAll("<p.*?>", "");
        formatted = formatted.replaceAll("#NEW_LINE#", "\n");
        formatted = formatted.replaceAll("<(b|B)>", "{bold}");
        formatted = formatted.replaceAll("</(b|B)>", "{nobold}");
        formatted = formatted.replaceAll("<(i|I)>", "{italic}");
        formatted = formatted.replaceAll("</(i|I)>", "{noitalic}");
        formatted = formatted.replaceAll("<(sub|SUB)>", "{subL=-1,scale=0.7,dy=-0.4}");
        formatted = formatted.replaceAll("</(sub|SUB)>", "{subL=0,scale=1.0}");
        formatted = formatted.replaceAll("<(sup|SUP)>", "{subL=1,scale=0.7,dy=0.6}");
        formatted = formatted.replaceAll("</(sup|SUP)>", "{subL=0,scale=1.0}");
        formatted = formatted.replaceAll("</font>", "{font=DEFAULT}");
        formatted = formatted.replaceAll("</FONT>", "{font=DEFAULT}");
        // These three steps rebuild a font tag in stages: <font face="Arial" size="3"> becomes
        // {font=Arial,size=3}. The step for the closing quote and '>' acts on every such sequence
        // in the text, not only inside font tags.
        formatted = formatted.replaceAll("<font face=\"", "{font=");
        formatted = formatted.replaceAll("\" size=\"", ",size=");
        formatted = formatted.replaceAll("\">", "}");
        // The lookbehind and lookahead match only a single digit from 1 to 7 between ",size=" and
        // "}". For example, {font=Arial,size=3} becomes size=10, while size=12 is left unchanged.
        formatted = formatted.replaceAll("(?<=,size=){1}[1-7](?=}){1}", "10");
        // hyphen character entity
        formatted = formatted.replaceAll("\\&#8208;", "-");
        // Collapses spaces, tabs, vertical tabs and form feeds but not \n, so converted line
        // breaks survive. trim then also strips leading and trailing newlines, which removes the
        // break from a final </p>.
        formatted = formatted.replaceAll("[ \\t\\x0B\\f]+", " ").trim();
        return formatted;
    }

    public static String toHTML(Document doc, int start, int end) throws DocumentConversionException {
        HTMLEditorKit kit = new HTMLEditorKit();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Unlike convert, the length here is exactly end - start.
            kit.write(os, doc, start, end - start);
        } catch (Exception e) {
            throw new DocumentConversionException(e);
        }
        return os.toString();
    }

    public static String toHTML(Document doc) throws DocumentConversionException {
        return toHTML(doc, 0, doc.getLength());
    }

    /**
     * Each section is appended at the current end, so section order and text are kept, and each
     * section gets its own attribute set.
     */
    public static Document toDocument(MTextDocument src) throws DocumentConversionException {
        StyledDocument document = new DefaultStyledDocument();
        int numOfSections = src.getSectionCount();
        for (int i = 0; i < numOfSections; i++) {
            MTextDocument.Section s = src.getSection(i);
            AttributeSet attr = convertAttributeSet(s.getAttributes(), src);
            insert(s.getString(), attr, document);
        }
        return document;
    }

    private static void insert(String text, AttributeSet attr, Document doc) throws DocumentConversionException {
        try {
            doc.insertString(doc.getLength(), text, attr);
        } catch (BadLocationException e) {
            throw new DocumentConversionException(e);
        }
    }

    private static SimpleAttributeSet convertAttributeSet(MTextAttributes srcAttr, MTextDocument srcDoc) {
        SimpleAttributeSet set = new SimpleAttributeSet();
        // The font comes from the source document for these attributes, not from the attributes
        // alone. Its size is truncated to an int, so 10.5 becomes 10.
        MFont font = srcDoc.getAttrFont(srcAttr);
        StyleConstants.setLineSpacing(set, 0.5f);
        StyleConstants.setFontFamily(set, font.getFamily());
        StyleConstants.setFontSize(set, (int) font.getSizeDouble());
        // A null foreground becomes black, so every written run has an explicit color.
        Color c = (srcAttr.getForeground() != null) ? srcAttr.getForeground() : Color.BLACK;
        StyleConstants.setForeground(set, c);
        StyleConstants.setBold(set, font.isBold());
        StyleConstants.setItalic(set, font.isItalic());
        // Only the sign of the sub level matters: any negative level gives subscript, any positive
        // level gives superscript, and zero sets neither.
        if (srcAttr.getSubLevel() != 0) {
            if (srcAttr.getSubLevel() < 0) {
                StyleConstants.setSubscript(set, true);
            } else {
                StyleConstants.setSuperscript(set, true);
            }
        }
        return set;
    }
}
