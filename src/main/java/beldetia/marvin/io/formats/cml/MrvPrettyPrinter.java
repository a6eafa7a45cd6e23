package beldetia.marvin.io.formats.cml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Indents exported MRV text: each element on a line of its own, two spaces deeper than its
 * parent; an element holding only text stays on one line. The text may be a part of a document
 * (elements opened in one part may be closed in another).
 */
class MrvPrettyPrinter {

    private static final String INDENT = "  ";

    /**
     * Returns the indented text; no XML declaration is added.
     */
    byte[] prettyPrintWithoutXmlTag(byte[] text, String encoding) throws IOException {
        // A null encoding means UTF-8, both for decoding the input and for encoding the result.
        String enc = encoding != null ? encoding : "UTF-8";
        try {
            return prettyPrint(new String(text, enc)).getBytes(enc);
        } catch (UnsupportedEncodingException ex) {
            throw new IOException(ex);
        }
    }

    String prettyPrint(String s) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        int i = 0;
        int n = s.length();
        // the start tag last written, while only text followed it
        boolean openTagPending = false;
        StringBuilder text = new StringBuilder();
        while (i < n) {
            char c = s.charAt(i);
            // A CDATA section is taken as text, so a '<' inside it starts no tag. An unterminated
            // section runs to the end of the input.
            if (c != '<' || s.startsWith("<![CDATA[", i)) {
                int j;
                if (c == '<') {
                    j = s.indexOf("]]>", i);
                    j = j < 0 ? n : j + 3;
                } else {
                    j = i;
                    while (j < n && s.charAt(j) != '<') {
                        ++j;
                    }
                }
                text.append(s, i, j);
                i = j;
                continue;
            }
            int j = tagEnd(s, i);
            String tag = s.substring(i, j);
            i = j;
            String t = text.toString();
            boolean hasText = t.trim().length() != 0;
            text.setLength(0);
            if (tag.startsWith("</")) {
                // Kept at 0 or more because this part may close elements opened in an earlier
                // part.
                depth = Math.max(0, depth - 1);
                // The element held only text, so the text is appended as it is and the end tag
                // follows on the same line, as in "<a>x</a>".
                if (openTagPending) {
                    out.append(t);
                } else {
                    // Text of only whitespace between tags is dropped. Other text is trimmed and
                    // put on a line of its own, one level deeper than the end tag.
                    if (hasText) {
                        newline(out, depth + 1).append(t.trim());
                    }
                    newline(out, depth);
                }
                out.append(tag);
                openTagPending = false;
                continue;
            }
            if (hasText) {
                if (openTagPending) {
                    out.append(t);
                } else {
                    newline(out, depth).append(t.trim());
                }
            }
            openTagPending = false;
            newline(out, depth).append(tag);
            // Empty-element tags, processing instructions, comments and declarations open no
            // level.
            if (!tag.endsWith("/>") && !tag.startsWith("<?") && !tag.startsWith("<!")) {
                ++depth;
                openTagPending = true;
            }
        }
        // Text after the last tag is kept untrimmed. Whitespace alone is dropped.
        if (text.toString().trim().length() != 0) {
            out.append(text);
        }
        out.append('\n');
        // Every tag is written after a newline, so the leading one is dropped. An empty input
        // gives "".
        return out.charAt(0) == '\n' ? out.substring(1) : out.toString();
    }

    private static StringBuilder newline(StringBuilder out, int depth) {
        out.append('\n');
        for (int k = 0; k < depth; ++k) {
            out.append(INDENT);
        }
        return out;
    }

    /**
     * Index after the '&gt;' of the tag starting at i (quoted attribute values may hold '&gt;').
     */
    private static int tagEnd(String s, int i) {
        // A comment ends only at "-->", and quotes inside it are not counted. An unterminated tag
        // or comment runs to the end of the string.
        if (s.startsWith("<!--", i)) {
            int j = s.indexOf("-->", i);
            return j < 0 ? s.length() : j + 3;
        }
        char quote = 0;
        for (int j = i + 1; j < s.length(); ++j) {
            char c = s.charAt(j);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return j + 1;
            }
        }
        return s.length();
    }
}
