package beldetia.struc.graphics.util;

import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextDocument;

public class MTextDocumentUtil {

    private MTextDocumentUtil(){}

    /**
     *  Clears the document and adds the given name to it; parts written as ^{...} are
     *  added in superscript.
     */
    public static void addAsciiNameTerm(String name, MTextDocument textDoc) {
        textDoc.setPlainText("");
        addAsciiNameTerm(name, textDoc, 0);
    }

    /**
     * This method is just like {@link  #addAsciiNameTerm(String, MTextDocument) } but it puts
     * new data to the specified position instead.
     */
    public static void addAsciiNameTerm(String name, MTextDocument textDoc, int position) {
        MTextAttributes attr = MTextAttributes.DEFAULT;
        addAsciiNameTerm(name, textDoc, position, attr);
    }

    private static void addAsciiNameTerm(String s, MTextDocument textDoc, int position,
                                MTextAttributes attr) {
        MTextAttributes superscriptAttr = new MTextAttributes(attr.getSet(), 1, attr.getForeground(),
                attr.getBaseFont(), 0.7, attr.getDx(), 0.6);
        int fromIndex = position;
        int begin = 0;
        int end = 0;
        // Appends plain text, then the ^{...} content in superscript, moving past each "}".
        // Starting at position also skips that many leading characters of s.
        while (fromIndex < s.length() && begin != -1 && end != -1) {
            begin = s.indexOf("^{", fromIndex);
            if (begin != -1) {
                // An unclosed "^{" sets end to -1, ending the loop, and then nothing after
                // fromIndex is appended.
                end = s.indexOf("}", begin);

                textDoc.append(s.substring(fromIndex, begin), attr);
                // An empty "^{}" is dropped rather than appended as empty superscript.
                if (end != -1 && begin < end) {
                    textDoc.append(s.substring(begin + 2, end), superscriptAttr);
                }
                if (end != -1) {
                    fromIndex = end + 1;
                }
            }
        }

        // Appends the text after the last superscript; a string that is all plain text comes out
        // whole.
        if (begin == -1) {
            textDoc.append(s.substring(fromIndex, s.length()), attr);
        }
    }
}
