/*
 * Splits a CXON stream into records by scanning whole lines and counting the braces that lie
 * outside JSON strings. A record ends on the line where the count returns to zero. The same scan
 * serves both reading and skipping; skipping keeps the positions and line map but no text.
 */
package beldetia.marvin.io.formats.cxon;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader of CXON files: a record is a top-level JSON object (its braces counted outside
 * strings), which may span lines.
 */
public class CxonRecordReader extends AbstractMRecordReader {

    public CxonRecordReader(InputStream istr, String opts) throws IOException {
        super(istr, opts);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        String l;
        long start;
        int lineno;
        // Blank lines before a record are passed over. Start and lineno are taken before each
        // read, so they point at the first non-blank line.
        do {
            start = getFilePointer();
            lineno = getLineCount();
            l = readLine();
            if (l == null) {
                return null;
            }
        } while (l.trim().length() == 0);
        StringBuffer sb = skip ? null : new StringBuffer();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        boolean begun = false;
        for (; l != null; l = readLine()) {
            appendLine(sb, l);
            for (int i = 0; i < l.length(); ++i) {
                char c = l.charAt(i);
                // A backslash inside a string marks the next character as escaped, so \" does not
                // end the string. For {"a":"}"} the quoted brace is ignored and depth goes 1, then
                // 0.
                if (escaped) {
                    escaped = false;
                } else if (inString) {
                    escaped = c == '\\';
                    inString = c != '"';
                } else if (c == '"') {
                    inString = true;
                } else if (c == '{') {
                    ++depth;
                    begun = true;
                } else if (c == '}') {
                    --depth;
                }
            }
            // The record ends after the whole line, so any text after the closing brace on that
            // line stays in the record.
            if (begun && depth <= 0) {
                break;
            }
        }
        if (!begun || depth > 0) {
            throw new MRecordParseException(getPosition(), "incomplete CXON object");
        }
        int[] map = endRecord(skip);
        return new MRecord(start, getFilePointer(), lineno, skip ? null : sb.toString(), null, map);
    }
}
