package beldetia.formats;

import beldetia.formats.recognizer.RecognizerList;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.PositionedInputStream;

import com.beldetia.common.annotations.PublicAPI;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Input stream of a molecule file. It knows the file format: the one given, or else the one
 * recognized from the first lines of the content by the recognizers of the format registry.
 * GZIP compressed input is uncompressed on the fly.
 */
@PublicAPI
public class MolInputStream extends PositionedInputStream {

    /** At most this many lines are looked at to recognize the format. */
    private static final int MAX_RECOGNIZER_LINES = 10000;
    /** At most this many bytes are looked at to recognize the format. */
    private static final int MAX_RECOGNIZER_BYTES = 1 << 22;

    private String format;
    private final String path;

    public MolInputStream(InputStream is) throws IOException {
        this(is, null, null, null);
    }

    public MolInputStream(InputStream is, String fmt) throws IOException {
        this(is, fmt, null, null);
    }

    public MolInputStream(InputStream is, String fmt, String enc) throws IOException {
        this(is, fmt, enc, null);
    }

    /**
     * @param is   the input
     * @param fmt  the format name (options after a colon are allowed), or null to recognize it
     * @param enc  character encoding, or null
     * @param path file name or URL of the input, or null
     */
    public MolInputStream(InputStream is, String fmt, String enc, String path) throws IOException {
        // The input is uncompressed before the positioned stream wraps it, so positions count
        // uncompressed bytes. A null encoding leaves the encoding unset, which later enables
        // detection of the UTF-8 byte order mark.
        super(uncompress(is), enc == null ? null : Charset.forName(Encoding.canonicalName(enc)));
        this.path = path;
        // An empty format string is treated like null, so the format is recognized.
        if (fmt != null && fmt.length() != 0) {
            format = fmt;
        } else {
            format = recognizeFormat();
        }
    }

    private static InputStream uncompress(InputStream is) throws IOException {
        if (is == null) {
            throw new IOException("No input");
        }
        // A positioned stream is returned unchanged, without the GZIP check.
        if (is instanceof PositionedInputStream) {
            return is;
        }
        // Peeking at two bytes needs mark and reset, so a stream without them is buffered first.
        InputStream bis = is.markSupported() ? is : new BufferedInputStream(is);
        bis.mark(2);
        int b0 = bis.read();
        int b1 = bis.read();
        bis.reset();
        // 0x1f 0x8b is the GZIP magic number. A shorter input reads -1 here, so it is not taken as
        // GZIP.
        if (b0 == 0x1f && b1 == 0x8b) {
            return new GZIPInputStream(bis);
        }
        return bis;
    }

    /**
     * Reads the first lines, asks the recognizers, and goes back to the start.
     */
    private String recognizeFormat() throws IOException {
        long start = getFilePointer();
        // The mark must cover the byte limit so that reset can return to the start after reading.
        mark(MAX_RECOGNIZER_BYTES);
        Charset cs = getEncoding();
        setEncoding(StandardCharsets.ISO_8859_1); // keeps each byte as one character
        List<String> lines = new ArrayList<String>();
        boolean complete = false;
        try {
            String l;
            while (true) {
                if (lines.size() >= MAX_RECOGNIZER_LINES
                        || getFilePointer() - start >= MAX_RECOGNIZER_BYTES) {
                    break;
                }
                if ((l = readLine()) == null) {
                    // The input ended within the limits, so the recognizers may treat the last
                    // line as the end.
                    complete = true;
                    break;
                }
                lines.add(l);
            }
        } finally {
            // Runs even if reading fails, so the encoding and the position are always restored.
            setEncoding(cs);
            reset();
            unmark();
        }
        // The UTF-8 byte order mark (EF BB BF) is read here as these three Latin-1 characters. It
        // is only checked when no encoding was given.
        if (cs == null && lines.size() > 0 && lines.get(0).startsWith("\u00ef\u00bb\u00bf")) {
            // UTF-8 byte order mark
            lines.set(0, lines.get(0).substring(3));
            setEncoding(StandardCharsets.UTF_8);
            // After the reset the stream is at the start, so the three mark bytes are skipped.
            skip(3);
        }
        // May return null if no format was recognized.
        return RecognizerList.recognize(lines, complete);
    }

    /**
     * Format name as given or recognized (e.g. "sdf", "mol:V3", "smiles"); null if it could not
     * be recognized.
     */
    public String getFormat() {
        return format;
    }

    /**
     * File name or URL of the input, or null.
     */
    public String getPath() {
        return path;
    }
}
