package beldetia.common.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of an OutputStream that converts whatever is written to
 * the stream to Base64 format. If line breaks are requested, then
 * the maximum length of output lines is 76 (with wrapping being enabled by
 * default).
 * The usage of this implementation is identical to any other general
 * OutputStream.
 */
public class Base64OutputStream extends OutputStream{

    private static final byte[] CHARS64 = new byte[64];

    static {
        String temp = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"+
        "0123456789+/";
        for (int i=0; i<64; i++) {
            CHARS64[i] = (byte)temp.charAt(i);
        }
    }

    private OutputStream outputStream;
    private byte[] bufferedInput = new byte[3];
    private byte[] bufferedOutput = new byte[4];
    /**
     * Counts bytes waiting in bufferedInput, always 0 to 2 between calls.
     */
    private int bufferedInputCount = 0;
    /**
     * Counts every output character written, across both write paths, so line breaks stay at
     * multiples of 76 however the input is split between calls.
     */
    private long encodedCharCount = 0;
    private boolean breakLines = true;


    /**
     * Initializes a Base64 encoding OutputStream with line breaks enabled.
     *
     * @param os OuputStream that shall receive the Base64 encoded bytes
     */
    public Base64OutputStream(OutputStream os) {
        this(os, true);
    }
    
    /**
     * Initializes a Base64 encoding OutputStream.
     *
     * @param os OuputStream that shall receive the Base64 encoded bytes
     * @param useLineBreaks true if line breaks shall be added to the encoded
     * output (maximum line lengths are 76 characters). false otherwise.
     */
    public Base64OutputStream(OutputStream os, boolean useLineBreaks) {
        outputStream = os;
        breakLines = useLineBreaks;
    }

    /**
     * Translates up to 3 bytes to base64 digits according the following:
     * Three bytes are a sequence of 24 bits. Every 6 bits are converted
     * to a Base64 digit. There can be the following cases:
     * - sequence of 24 bits, resulting 4 base64 digits
     * - incomplete last sequence of 8 bits, resulting 2 base64 digits and
     *   2 padding characters ('==')
     * - incomplete last sequence of 16 bits, resulting 3 base64 digits and
     *   1 padding character ('=')
     *
     * @param b source array containing at least 1, 2, or 3 bytes
     * @param length number of bytes that shall be converted (from 1 to 3)
     * @return byte array containing the translated 4 base64 digits
     */
    public byte[] convertBase64(byte[] b, int length){
        // Returns the shared buffer, so the result must be written out before the next conversion
        // overwrites it.
        byte[] out = bufferedOutput;
        int b0 = b[0] & 0xff;
        out[0] = CHARS64[b0 >> 2];
        if (length == 2){
            int b1 = b[1] & 0xff;
            out[1] = CHARS64[b0 << 4 & 0x30 | b1 >> 4 & 0x0f];
            out[2] = CHARS64[b1 << 2 & 0x3c ];
            out[3] = '=';
        } else if (length == 1){
            out[1] = CHARS64[b0 << 4 & 0x30];
            out[2] = '=';
            out[3] = '=';
        } else {
            int b1 = b[1] & 0xff;
            int b2 = b[2] & 0xff;
            out[1] = CHARS64[b0 << 4 & 0x30 | b1 >> 4 & 0x0f];
            out[2] = CHARS64[b1 << 2 & 0x3c | b2 >> 6 & 0x03];
            out[3] = CHARS64[b2 & 0x3f];
        }
        return out;
    }

    /**
     * Writes a byte to the output stream. The byte is only written if three
     * bytes are accumulated, otherwise it is buffered and the number of
     * buffered bytes is incremented.
     * @param b byte to be written to output stream
     * @throws IOException in case of an I/O error 
     */
    @Override
    public void write(int b) throws IOException{
        bufferedInput[bufferedInputCount++] = (byte)b;
        if (bufferedInputCount == 3) {
            byte[] out = bufferedOutput;
            int b0 = bufferedInput[0] & 0xff;
            int b1 = bufferedInput[1] & 0xff;
            int b2 = bufferedInput[2] & 0xff;
            out[0] = CHARS64[b0 >> 2];
            out[1] = CHARS64[b0 << 4 & 0x30 | b1 >> 4 & 0x0f];
            out[2] = CHARS64[b1 << 2 & 0x3c | b2 >> 6 & 0x03];
            out[3] = CHARS64[b2 & 0x3f];
            outputStream.write(out);
            bufferedInputCount = 0;
            encodedCharCount += 4;
            // 76 characters is 19 full groups, so a break always falls exactly after a group of
            // four.
            if (breakLines && encodedCharCount % 76 == 0) {
                outputStream.write('\n');
            }
        }
    }

    /**
     * Writes an array of bytes of the specified length. The bytes accumulated
     * with the 'write(int b)' calls are combined with this array.
     * @param b byte array to be written
     * @param off index of the first byte to be written
     * @param len number of bytes to be written
     * @throws IOException in case of an I/O error
     */
    @Override
    public void write(byte b[], int off, int len)
    throws IOException {

        if (len == 0) {
            return;
        }
        // Bytes are fed one at a time until the leftover bytes from earlier calls make a full
        // group, so that the bulk path below starts aligned to three.
        if (bufferedInputCount > 0) {
            write(b[off++]);
            len--;
            // One byte was added; two were buffered before it, so the group is complete and the
            // count is back to 0, and one buffered byte now means two.
            if (bufferedInputCount == 2) {
                if (len == 0) {
                    return;
                }
                write(b[off++]);
                len--;
            }
        }
        if (len == 0) {
            return;
        }

        int ni0 = (len/3)*3;
        int nout = (len/3)*4;

        if (breakLines) {
            // Adds one newline for each multiple of 76 crossed. Starting at 72 characters with
            // nout=8, the count reaches 80, so 80/76 - 72/76 = 1 extra byte.
            nout += (encodedCharCount+nout)/76 - encodedCharCount/76;
        }

        byte[] out = convertBase64(off, b, ni0, nout, breakLines);

        outputStream.write(out);
        
        // The one or two trailing bytes are buffered until more input arrives or close pads them.
        if (len == ni0+2) {
            write(b[off+ni0]);
            write(b[off+ni0+1]);
        } else if (len == ni0+1) {
            write(b[off+ni0]);
        }
    }

    /**
     * Flushes the buffered output and adds trailing trailing padding
     * characters if necessary (in such cases only 1 or 2 bytes are
     * accumulated becacuse 24 bits(3 bytes) are allways translated to only 4
     * base64 digits.
     * @throws IOException in case of an I/O error
     */
    @Override
    public void close() throws IOException {
        byte[] out = bufferedOutput;

        // there are only 1 or 2 bytes to be written
        if (bufferedInputCount == 2) {
            out = convertBase64(bufferedInput, bufferedInputCount);
            bufferedInputCount = 0;
            outputStream.write(out);
            if (breakLines) {
                outputStream.write('\n');
            }
        } else if (bufferedInputCount == 1) {
            out = convertBase64(bufferedInput, bufferedInputCount);
            bufferedInputCount = 0;
            outputStream.write(out);
            if (breakLines) {
                outputStream.write('\n');
            }
        } else if (breakLines && encodedCharCount % 76 != 0) {
            outputStream.write('\n');
        }
        outputStream.close();
    }

    /**
     * Encodes complete 3 byte groups of the given array to base64 digits,
     * inserting line breaks every 76 encoded characters if requested.
     *
     * @param off index of the first byte to be encoded
     * @param data source array
     * @param ni0 number of bytes to be encoded (a multiple of 3)
     * @param nout size of the output array
     * @param newline true if line breaks shall be inserted
     * @return the encoded bytes
     */
    public byte[] convertBase64(int off, byte[] data, int ni0, 
                                int nout, boolean newline)
    {
        byte[] out = new byte[nout];
        
        // Moves in steps of three, so ni0 must be a multiple of 3 and nout must leave room for the
        // newlines, or the array index goes out of bounds.
        for(int i=0, j=0; i<ni0; i+=3) {
            int b0 = data[off+i] & 0xff;
            int b1 = data[off+i+1] & 0xff;
            int b2 = data[off+i+2] & 0xff;
            out[j++] = CHARS64[b0 >> 2];
            out[j++] = CHARS64[b0 << 4 & 0x30 | b1 >> 4 & 0x0f];
            out[j++] = CHARS64[b1 << 2 & 0x3c | b2 >> 6 & 0x03];
            out[j++] = CHARS64[b2 & 0x3f];
            encodedCharCount += 4;
            if (newline && encodedCharCount % 76 == 0) {
                out[j++] = '\n';
            }
        }
        return out;
    }

}
