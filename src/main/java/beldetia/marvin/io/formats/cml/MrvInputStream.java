package beldetia.marvin.io.formats.cml;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * MRV input for the streaming reader: in the lines of mrvAlias, mrvPseudo and mrvExtraLabel
 * attributes the character references of space, dot and zero are turned into "\\u" escapes, as
 * the record reader does, so that attribute value normalization does not change them.
 */
class MrvInputStream extends FilterInputStream {

    private static final Pattern PATTERN = Pattern.compile("^[ \\t]*mrv(Alias|Pseudo|ExtraLabel)=.*");

    private byte[] line = new byte[0];
    private int pos = 0;

    MrvInputStream(InputStream in) {
        super(in);
    }

    /**
     * Loads the next line, bytes up to and including '\n', once the current one is used up.
     * Returns false only at end of input. ISO-8859-1 maps each byte to one char and back, so bytes
     * of any encoding pass through unchanged.
     */
    private boolean fill() throws IOException {
        if (pos < line.length) {
            return true;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            bos.write(c);
            if (c == '\n') {
                break;
            }
        }
        if (bos.size() == 0) {
            return false;
        }
        String s = new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
        String body = s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
        // The line is tested without its "\n" or "\r\n", because '.' in the pattern matches no
        // line terminator and the match would always fail.
        if (PATTERN.matcher(body.endsWith("\r") ? body.substring(0, body.length() - 1) : body).matches()) {
            s = s.replace("&#32;", "\\u0020").replace("&#46;", "\\u002e").replace("&#48;", "\\u0030");
        }
        line = s.getBytes(StandardCharsets.ISO_8859_1);
        pos = 0;
        return true;
    }

    @Override
    public int read() throws IOException {
        return fill() ? line[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // At most the rest of the current line is returned, so a read may give fewer bytes than
        // asked even before the end.
        int n = Math.min(len, line.length - pos);
        System.arraycopy(line, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        // Counts only what is left of the buffered line. A 0 does not mean end of input.
        return line.length - pos;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
