/*
 * Carries subscripts and superscripts through the Swing RTF reader and writer by borrowing the
 * outline and shadow keywords. read rewrites the incoming text before parsing and then turns the
 * borrowed attributes on the inserted runs into subscript and superscript flags. write does the
 * reverse: it copies the range into a scratch document, marks the borrowed keys, lets the Swing
 * kit write it, and renames the keywords in the output.
 */
package beldetia.marvin.modules.datatransfer.rtf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * RTF editor kit that also reads and writes subscripts and superscripts (\sub, \super,
 * \nosupersub), which the Swing kit drops; chemical formulas need them. The Swing reader and
 * writer carry them as the outline (\outl) and shadow (\shad) character attributes, which
 * chemical text does not use, and this kit swaps the keywords and attributes on the way in and
 * out.
 */
public class ExtendedRTFEditorKit extends RTFEditorKit {
    private static final long serialVersionUID = 5286113463214468725L;

    private static final String SUB = "outl";
    private static final String SUPER = "shad";

    @Override
    public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads the whole input into memory first, because the keywords must be rewritten before
        // the Swing parser sees any of it.
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        // ISO-8859-1 maps each byte to one char and back unchanged, so the regex pass cannot alter
        // non-ASCII bytes. The lookaheads keep longer control words that begin with the same
        // letters from matching, and \nosupersub becomes \outl0\shad0 so that it switches both
        // flags off.
        String rtf = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1)
                .replaceAll("\\\\nosupersub(?![a-zA-Z])", "\\\\" + SUB + "0\\\\" + SUPER + "0")
                .replaceAll("\\\\sub(?![a-zA-Z])", "\\\\" + SUB)
                .replaceAll("\\\\super(?![a-zA-Z])", "\\\\" + SUPER);
        int start = pos;
        int oldLength = doc.getLength();
        super.read(new ByteArrayInputStream(rtf.getBytes(StandardCharsets.ISO_8859_1)), doc, pos);
        if (doc instanceof StyledDocument) {
            StyledDocument sd = (StyledDocument) doc;
            // The inserted span is found from how much the document grew; for example, length 10
            // before and 16 after an insert at 4 gives the span 4 to 10.
            int end = start + doc.getLength() - oldLength;
            for (int i = start; i < end;) {
                Element run = sd.getCharacterElement(i);
                int runEnd = Math.min(run.getEndOffset(), end);
                AttributeSet attr = run.getAttributes();
                if (attr.isDefined(SUB) || attr.isDefined(SUPER)) {
                    SimpleAttributeSet a = new SimpleAttributeSet(attr);
                    // Boolean.TRUE.equals treats a key set to false, as from \outl0, and an absent
                    // key alike, so such runs end up neither subscript nor superscript.
                    StyleConstants.setSubscript(a, Boolean.TRUE.equals(attr.getAttribute(SUB)));
                    StyleConstants.setSuperscript(a, Boolean.TRUE.equals(attr.getAttribute(SUPER)));
                    a.removeAttribute(SUB);
                    a.removeAttribute(SUPER);
                    // Passing true replaces the run's attributes with the rebuilt set, which is
                    // what removes the borrowed keys from the document.
                    sd.setCharacterAttributes(i, runEnd - i, a, true);
                }
                // Moving at least one character forward keeps the loop from stalling if a run ends
                // at or before i.
                i = Math.max(runEnd, i + 1);
            }
        }
    }

    @Override
    public void write(OutputStream out, Document doc, int pos, int len) throws IOException, BadLocationException {
        Document src = doc;
        if (doc instanceof StyledDocument) {
            StyledDocument sd = (StyledDocument) doc;
            // The copy gets the borrowed keys, so the caller's document is never changed by
            // writing it.
            DefaultStyledDocument copy = new DefaultStyledDocument();
            int end = Math.min(pos + len, doc.getLength());
            for (int i = pos; i < end;) {
                Element run = sd.getCharacterElement(i);
                int runEnd = Math.min(run.getEndOffset(), end);
                SimpleAttributeSet a = new SimpleAttributeSet(run.getAttributes());
                if (StyleConstants.isSubscript(a)) {
                    a.addAttribute(SUB, Boolean.TRUE);
                }
                if (StyleConstants.isSuperscript(a)) {
                    a.addAttribute(SUPER, Boolean.TRUE);
                }
                copy.insertString(copy.getLength(), doc.getText(i, runEnd - i), a);
                i = Math.max(runEnd, i + 1);
            }
            src = copy;
            // The whole copy is written from offset 0, since it holds only the requested range.
            pos = 0;
            len = copy.getLength();
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        super.write(buf, src, pos, len);
        // The zero forms are replaced first; otherwise \outl0 would turn into \sub0 before it
        // could become \nosupersub.
        String rtf = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1)
                .replaceAll("\\\\(" + SUB + "|" + SUPER + ")0(?![0-9])", "\\\\nosupersub")
                .replaceAll("\\\\" + SUB + "(?![a-zA-Z0-9])", "\\\\sub")
                .replaceAll("\\\\" + SUPER + "(?![a-zA-Z0-9])", "\\\\super");
        out.write(rtf.getBytes(StandardCharsets.ISO_8859_1));
    }
}
