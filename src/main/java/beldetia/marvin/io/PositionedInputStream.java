package beldetia.marvin.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * An input stream that knows its byte position and line count, reads lines, and can put lines
 * back. Bytes are kept in memory from the earliest line that may still be put back or the mark,
 * so putting back and {@link #reset()} need no support from the wrapped stream.
 */
public class PositionedInputStream extends InputStream {

    /** Lines remembered for {@link #putBackLine()}. */
    private static final int MAX_HISTORY = 4096;

    /**
     * May be null; the input is then empty.
     */
    private InputStream in;
    /**
     * Doubles whenever it is full and nothing can be dropped; it never shrinks.
     */
    private byte[] buf = new byte[8192];
    /** Absolute position of buf[0]. */
    private long bufStart = 0;
    private int bufLen = 0;
    /** Absolute position of the next byte. */
    private long pos = 0;
    private boolean eof = false;
    private int lineCount = 0;
    private String lastEOL = "\n";
    private Charset charset;
    /** Start position and line count before each remembered line. */
    private final ArrayDeque<long[]> history = new ArrayDeque<>();
    /**
     * -1 when there is no mark.
     */
    private long markPos = -1;
    private int markLineCount;

    public PositionedInputStream(InputStream in) {
        this(in, null);
    }

    public PositionedInputStream(InputStream in, Charset charset) {
        this.in = in;
        this.charset = charset;
    }

    /**
     * Character set used by {@link #readLine()}; null means none was given (UTF-8 is used).
     */
    public Charset getEncoding() {
        return charset;
    }

    protected void setEncoding(Charset cs) {
        charset = cs;
    }

    /**
     * Makes byte pos available in the buffer; returns false at end of input.
     */
    private boolean fill() throws IOException {
        while (pos >= bufStart + bufLen) {
            if (eof || in == null) {
                return false;
            }
            // keep is the lowest position still needed: the next byte, the mark, or the start of
            // the oldest remembered line.
            long keep = pos;
            if (markPos >= 0 && markPos < keep) {
                keep = markPos;
            }
            if (!history.isEmpty() && history.peekFirst()[0] < keep) {
                keep = history.peekFirst()[0];
            }
            int drop = (int) Math.max(0, Math.min(keep - bufStart, bufLen));
            // Bytes are shifted only when at least half the buffer can go, to limit copying. E.g.
            // bufLen 8192 and drop 5000: 5000 >= 4096, so 3192 bytes move to the front.
            if (drop > 0 && drop >= buf.length / 2) {
                System.arraycopy(buf, drop, buf, 0, bufLen - drop);
                bufLen -= drop;
                bufStart += drop;
            }
            // Still full after dropping. An old mark or a long history can make the buffer grow
            // far beyond 8 KiB.
            if (bufLen == buf.length) {
                byte[] nb = new byte[buf.length * 2];
                System.arraycopy(buf, 0, nb, 0, bufLen);
                buf = nb;
            }
            int n = in.read(buf, bufLen, buf.length - bufLen);
            // From here on fill returns false without reading again, until seek on a file clears
            // eof.
            if (n < 0) {
                eof = true;
                return false;
            }
            bufLen += n;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        // & 0xff gives 0..255, so byte 0xFF is not taken for -1, the end of input.
        return buf[(int) (pos++ - bufStart)] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Gives at most what is buffered, which may be less than len.
        int n = (int) Math.min(len, bufStart + bufLen - pos);
        System.arraycopy(buf, (int) (pos - bufStart), b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        int n = (int) (bufStart + bufLen - pos);
        return n > 0 ? n : (in != null && !eof ? in.available() : 0);
    }

    /**
     * Reads a line without its end of line characters ("\n", "\r\n" or "\r"). Returns null at
     * the end of the input.
     */
    public String readLine() throws IOException {
        if (!fill()) {
            return null;
        }
        // Start and line count are saved before reading, so putBackLine returns to the line's
        // first byte. Only the newest MAX_HISTORY entries are kept.
        history.addLast(new long[] {pos, lineCount});
        if (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(80);
        int c;
        String eol = null;
        while ((c = read()) >= 0) {
            if (c == '\n') {
                eol = "\n";
                break;
            }
            if (c == '\r') {
                // fill is needed because the "\n" after a "\r" may not be buffered yet. "\r\n"
                // counts as one end of line.
                if (fill() && buf[(int) (pos - bufStart)] == '\n') {
                    ++pos;
                    eol = "\r\n";
                } else {
                    eol = "\r";
                }
                break;
            }
            bos.write(c);
        }
        if (eol != null) {
            lastEOL = eol;
        }
        // A last line without an end of line still counts, and lastEOL keeps its previous value.
        ++lineCount;
        return new String(bos.toByteArray(), charset != null ? charset : StandardCharsets.UTF_8);
    }

    /**
     * Puts back the last line read (repeatable for earlier lines), so that the next
     * {@link #readLine()} returns it again.
     */
    public void putBackLine() throws IOException {
        // Each call goes one line further back. The bytes are still buffered, because fill keeps
        // everything from the oldest remembered start.
        long[] h = history.pollLast();
        if (h == null) {
            throw new IOException("No line to put back");
        }
        pos = h[0];
        lineCount = (int) h[1];
    }

    /**
     * End of line characters of the last line read; "\n" before the first line.
     */
    public String getLastEOL() {
        return lastEOL;
    }

    /**
     * Number of lines read (the line number of the last line read).
     */
    public int getLineCount() {
        return lineCount;
    }

    public long getFilePointer() {
        return pos;
    }

    /**
     * True if {@link #seek} can move anywhere: the input is a file, or it has been read whole.
     */
    public boolean isSeekable() {
        // A non-file stream holds all its bytes only if it was read to the end without dropping
        // anything.
        return in instanceof FileInputStream || (eof && bufStart == 0);
    }

    /**
     * Moves to byte position p, where the line count is lcount.
     */
    public void seek(long p, int lcount) throws IOException {
        // Remembered lines no longer match after a jump.
        history.clear();
        // A target inside the buffer, or at its end, needs no I/O.
        if (p >= bufStart && p <= bufStart + bufLen) {
            pos = p;
        } else if (in instanceof FileInputStream) {
            ((FileInputStream) in).getChannel().position(p);
            // The buffer is emptied and the mark dropped, since the marked bytes are gone.
            bufStart = p;
            bufLen = 0;
            pos = p;
            eof = false;
            markPos = -1;
        } else {
            throw new IOException("Cannot seek to position " + p);
        }
        // lcount is taken as given. Lines that were jumped over are not counted.
        lineCount = lcount;
    }

    /**
     * Length of the input in bytes, or -1 if it is not known yet.
     */
    public long length() throws IOException {
        if (in instanceof FileInputStream) {
            return ((FileInputStream) in).getChannel().size();
        }
        return eof ? bufStart + bufLen : -1;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // readlimit is ignored. Bytes from the mark on are kept until unmark or a seek on a file.
        markPos = pos;
        markLineCount = lineCount;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Fails with no mark, or when a seek on a file dropped the marked bytes.
        if (markPos < 0 || markPos < bufStart) {
            throw new IOException("Resetting to invalid mark");
        }
        pos = markPos;
        lineCount = markLineCount;
        // lines read after the mark are unread again
        while (!history.isEmpty() && history.peekLast()[0] >= markPos) {
            history.removeLast();
        }
    }

    /**
     * Forgets the mark, so that the bytes kept for it can be dropped.
     */
    protected void unmark() {
        markPos = -1;
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
