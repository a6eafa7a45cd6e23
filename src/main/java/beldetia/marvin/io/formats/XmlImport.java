package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A light XML tag reader over the lines of a stream, for splitting XML files into records
 * without parsing them whole: it reads tags one after the other, can copy ("grab") the text it
 * passes, skip elements, read character data and attributes, and put lines back.
 */
public class XmlImport {

    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([^\\s=<>/]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    protected PositionedInputStream inputStream;

    private String curLine;
    private int col;
    private long lineStartPos;
    private String tagLine;
    private int tagColumn;
    private long tagFilePos;
    private String tagText;
    private boolean tagClosing;
    private boolean tagSingle;
    private String grabbedHeader;

    protected void initImport(MolInputStream mis) {
        inputStream = mis;
        curLine = null;
        col = 0;
    }

    protected String readLine() throws IOException {
        return inputStream.readLine();
    }

    /**
     * Makes the next character available; false at the end of the input. The end of a line
     * reads as '\n'.
     */
    private boolean ensure() throws IOException {
        while (curLine == null || col > curLine.length()) {
            long p = inputStream.getFilePointer();
            String l = readLine();
            if (l == null) {
                curLine = null;
                return false;
            }
            lineStartPos = p;
            curLine = l;
            col = 0;
        }
        return true;
    }

    private int peek() throws IOException {
        if (!ensure()) {
            return -1;
        }
        return col < curLine.length() ? curLine.charAt(col) : '\n';
    }

    private int next(StringBuilder grab) throws IOException {
        int c = peek();
        if (c >= 0) {
            ++col;
            if (grab != null) {
                grab.append((char) c);
            }
        }
        return c;
    }

    /**
     * Reads the next tag (start, end or empty element tag); comments, processing instructions
     * and declarations are passed. The XML declaration is kept apart (see
     * {@link #getGrabbedHeader()}); all other text passed is appended to grab if it is not
     * null. Returns the tag name, or null at the end of the input.
     */
    protected String readNextTag(StringBuilder grab) throws IOException {
        while (true) {
            int c;
            while ((c = peek()) >= 0 && c != '<') {
                next(grab);
            }
            if (c < 0) {
                return null;
            }
            tagLine = curLine;
            tagColumn = col;
            tagFilePos = lineStartPos + bytes(curLine.substring(0, col));
            int grabStart = grab != null ? grab.length() : 0;
            StringBuilder t = new StringBuilder();
            next(t);
            String end = ">";
            boolean quoted = false;
            char quote = 0;
            while ((c = next(t)) >= 0) {
                int n = t.length();
                if (n == 4 && t.toString().equals("<!--")) {
                    end = "-->";
                } else if (n == 9 && t.toString().equals("<![CDATA[")) {
                    end = "]]>";
                }
                if (end.equals(">")) {
                    if (quoted) {
                        quoted = c != quote;
                        continue;
                    }
                    if (c == '"' || c == '\'') {
                        quoted = true;
                        quote = (char) c;
                        continue;
                    }
                }
                if (c == '>' && t.toString().endsWith(end) && (n > end.length() || end.equals(">"))) {
                    break;
                }
            }
            if (c < 0) {
                throw new MolFormatException("Unexpected end of XML input in tag " + abbreviate(t));
            }
            String s = t.toString();
            if (s.startsWith("<?xml ") || s.startsWith("<?xml?")) {
                if (grabbedHeader == null) {
                    grabbedHeader = s;
                }
                if (grab != null) {
                    grab.setLength(grabStart);
                }
                continue;
            }
            if (grab != null) {
                grab.append(s);
            }
            if (s.startsWith("<!") || s.startsWith("<?")) {
                continue;
            }
            tagText = s;
            tagClosing = s.startsWith("</") || s.endsWith("/>");
            tagSingle = !s.startsWith("</") && s.endsWith("/>");
            int i = s.startsWith("</") ? 2 : 1;
            int j = i;
            while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != '/'
                    && s.charAt(j) != '>') {
                ++j;
            }
            return s.substring(i, j);
        }
    }

    private static String abbreviate(CharSequence s) {
        return s.length() > 40 ? s.subSequence(0, 40) + "..." : s.toString();
    }

    private long bytes(String s) {
        Charset cs = inputStream.getEncoding();
        return s.getBytes(cs != null ? cs : StandardCharsets.UTF_8).length;
    }

    /**
     * Reads the next tag like {@link #readNextTag}; rest, if not null, gets the end of line
     * read before the tag's line.
     */
    protected String readTillNextTag(StringBuilder sb, StringBuilder rest) throws IOException {
        String s = readNextTag(sb);
        if (rest != null) {
            rest.append('\n');
        }
        return s;
    }

    /**
     * Skips the element whose start tag was read last, up to its end tag, grabbing the text if
     * grab is not null.
     */
    protected void skipTag(String name, StringBuilder grab) throws IOException {
        if (tagClosing) {
            return;
        }
        int depth = 1;
        while (depth > 0) {
            String s = readNextTag(grab);
            if (s == null) {
                throw new MolFormatException("Unexpected end of XML input in <" + name + ">");
            }
            if (s.equals(name) && !tagSingle) {
                depth += tagClosing ? -1 : 1;
            }
        }
    }

    /**
     * Reads the character data that follows, up to the next tag (CDATA sections included), with
     * entities decoded and white space trimmed; "" if a tag follows at once.
     */
    protected String readData(StringBuilder grab) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = peek()) >= 0) {
            if (c == '<') {
                if (curLine.startsWith("<![CDATA[", col)) {
                    StringBuilder t = new StringBuilder();
                    for (int k = 0; k < 9; ++k) {
                        next(t);
                    }
                    while ((c = next(t)) >= 0 && !(c == '>' && t.toString().endsWith("]]>"))) {
                    }
                    if (grab != null) {
                        grab.append(t);
                    }
                    String cd = t.toString();
                    sb.append('\u0000').append(cd, 9, Math.max(9, cd.length() - 3)).append('\u0000');
                    continue;
                }
                break;
            }
            next(grab);
            sb.append((char) c);
        }
        // CDATA content is kept as it is, the rest is decoded
        String[] parts = sb.toString().split("\u0000", -1);
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < parts.length; ++i) {
            r.append(i % 2 == 0 ? decode(parts[i]) : parts[i]);
        }
        return r.toString().trim();
    }

    /**
     * Value of an attribute of the last tag read, or null.
     */
    protected String getTagProperty(String name) {
        if (tagText == null) {
            return null;
        }
        Matcher m = ATTRIBUTE.matcher(tagText);
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return decode(m.group(3) != null ? m.group(3) : m.group(4));
            }
        }
        return null;
    }

    protected Integer getTagPropertyAsInteger(String name) {
        String s = getTagProperty(name);
        if (s == null) {
            return null;
        }
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * True if the last tag read is an end tag or an empty element tag.
     */
    protected boolean isTagClosing() {
        return tagClosing;
    }

    /**
     * True if the last tag read is an empty element tag (ending with "/&gt;").
     */
    protected boolean isTagSingle() {
        return tagSingle;
    }

    /**
     * The line where the last tag read begins.
     */
    protected String getCurrentLine() {
        return tagLine != null ? tagLine : (curLine != null ? curLine : "");
    }

    /**
     * Column of the '&lt;' of the last tag read in {@link #getCurrentLine()}.
     */
    protected int getCurrentTagColumn() {
        return tagColumn;
    }

    /**
     * File position of the last tag read, or of the reading position if no tag is read yet.
     */
    protected long getCurrentTagFilePos() {
        if (tagText == null) {
            return inputStream.getFilePointer();
        }
        return tagFilePos;
    }

    /**
     * The XML declaration of the input, or null if it has none (or it is not read yet).
     */
    protected String getGrabbedHeader() {
        return grabbedHeader;
    }

    /**
     * Puts the current line back: the next read starts at its beginning. Called again, puts
     * back the lines before it.
     */
    protected void putBackLine() throws IOException {
        inputStream.putBackLine();
        curLine = null;
        col = 0;
    }

    /**
     * Continues reading the line of the last tag from the given column.
     */
    protected void putBackLine(int column) {
        if (tagLine != null && tagLine != curLine) {
            curLine = tagLine;
        }
        col = column;
    }

    private static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            int e = c == '&' ? s.indexOf(';', i) : -1;
            if (e < 0) {
                sb.append(c);
                continue;
            }
            String ent = s.substring(i + 1, e);
            if (ent.equals("lt")) {
                sb.append('<');
            } else if (ent.equals("gt")) {
                sb.append('>');
            } else if (ent.equals("amp")) {
                sb.append('&');
            } else if (ent.equals("quot")) {
                sb.append('"');
            } else if (ent.equals("apos")) {
                sb.append('\'');
            } else if (ent.matches("#[xX][0-9a-fA-F]{1,6}")) {
                sb.appendCodePoint(Integer.parseInt(ent.substring(2), 16));
            } else if (ent.matches("#[0-9]{1,7}")) {
                sb.appendCodePoint(Integer.parseInt(ent.substring(1)));
            } else {
                sb.append(c);
                continue;
            }
            i = e;
        }
        return sb.toString();
    }
}
