/*
 * Reads length-prefixed strings and skippable byte blocks from a byte array through one
 * forward-moving cursor. Every read advances position, so calls must follow the layout of the
 * data; multi-byte numbers are little-endian.
 */
package beldetia.naming.util;

import beldetia.util.LoggingUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CArchive {
    private final byte[] data;

    public CArchive(byte[] data) {
        this.data = data;
        position = 0;
    }

    /**
     * Index of the next unread byte; reads past the end of data throw
     * ArrayIndexOutOfBoundsException.
     */
    private int position = 0;

    public int getRemaining() {
        return data.length - position;
    }

    private byte peek(int offset) {
        return data[position + offset];
    }

    /**
     * Returns null when no bytes remain. A three-byte marker, needing at least one more byte after
     * it, switches to UTF-16LE with two bytes per character; otherwise each character is one ASCII
     * byte.
     */
    public String readString() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Remaining: " + getRemaining() + " bytes");
        }
        if (getRemaining() == 0) {
            return null;
        }
        boolean isUTF16;
        if (getRemaining() > 3 && peek(0) == (byte) 0xFF && peek(1) == (byte) 0xFE && peek(2) == (byte) 0xFF) {
            isUTF16 = true;
            skip(3);
        } else {
            isUTF16 = false;
        }
        int numberOfCharacters = readStringLength();
        int numberOfBytes;
        Charset charset;
        if (isUTF16) {
            numberOfBytes = numberOfCharacters * 2;
            charset = StandardCharsets.UTF_16LE;
        } else {
            numberOfBytes = numberOfCharacters;
            charset = StandardCharsets.US_ASCII;
        }
        String res = new String(data, position, numberOfBytes, charset);
        skip(numberOfBytes);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Read data: " + res);
        }
        return res;
    }

    /**
     * Escalating length: a byte below 255 is the length; 255 means a 16-bit length follows, and
     * 65535 there means a 32-bit one. Example: FF 2C 01 gives 0x012C, 300.
     */
    private int readStringLength() {
        int len = readUnsignedByte();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("8 bit length: " + len);
        }
        if (len < 255) {
            return len;
        }
        len = readUnsignedShort();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("16 bit length: " + len);
        }
        if (len < 65535) {
            return len;
        }

        len = readInt();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("32 bit length: " + len);
        }
        return len;
    }

    private void skip(int bytes) {
        position += bytes;
    }

    public void skipByteArray() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Remaining: " + getRemaining() + " bytes");
        }
        int len = readCount();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Skipping " + len + " bytes");
        }
        skip(len);
    }

    /**
     * Unlike string lengths there is no 8-bit stage; the count starts at 16 bits.
     */
    private int readCount() {
        int res = readUnsignedShort();
        if (res < 65535) {
            return res;
        }
        return readInt();
    }

    private int readUnsignedByte() {
        return ((int)data[position++] & 0xFF);
    }

    /**
     * The first byte is the low one: 34 12 gives 0x1234.
     */
    private int readUnsignedShort() {
        final int byte0 = readUnsignedByte();
        final int byte1 = readUnsignedByte();
        return (byte1 << 8) + byte0;
    }

    private int readInt() {
        final int byte0 = readUnsignedByte();
        final int byte1 = readUnsignedByte();
        final int byte2 = readUnsignedByte();
        final int byte3 = readUnsignedByte();
        return (byte3 << 24) + (byte2 << 16) + (byte1 << 8) + byte0;
    }

    private static final Logger logger = LoggingUtil.getLogger(CArchive.class);
}
