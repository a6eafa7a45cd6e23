package beldetia.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * We implement an InputStream in order to allow direct reading
 * from URLs and Files.
 */
public class Base64InputStream extends InputStream{

    /**
     * Mapping for base64 characters
     */
    private static final int[] VALS64 = new int[256];

    /**
     * possible base64 values
     */
    private static final String CHARS64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcde"+
    "fghijklmnopqrstuvwxyz0123456789+/";

    static {
        // Every byte value starts as -1 so that any character outside the base64 alphabet,
        // including '=', maps to a negative value that the decoder rejects.
        for (int i=0; i<256; i++) {
            VALS64[i] = -1;
        }
        for (int i=0; i<64; i++) {
            VALS64[CHARS64.charAt(i)] = i;
        }
    }

    private InputStream inputStream;
    /**
     * Holds the three bytes decoded from one group of four characters; a -1 entry marks a byte cut
     * off by padding.
     */
    private int[] bufferedOutput = new int[3];
    /**
     * 0 means a fresh group must be read; 1 and 2 index the next buffered byte to return.
     */
    private int bufferedOutputPosition = 0;


    /**
     * Create the decoder InputStream. The provided stream must be an
     * InputStream containing base64 encoded data.
     * @param is InputStream to read data from
     */
    public Base64InputStream(InputStream is) {
        inputStream = is;
    }

    @Override
    public int read() throws IOException {

        if (bufferedOutputPosition == 0) {
            // Some more data to be read

            int b0, b1, b2, b3;
            // Read the next four chars (skip leading whitespace)
            do {
                // Only leading whitespace before a group is skipped; whitespace inside a group of
                // four is looked up in VALS64 and rejected as an invalid character.
                b0 = inputStream.read();
                if (b0 < 0) {
                    return -1;
                }
            } while (b0 == 0x20 || b0 == 0x09 || b0 == 0x0d || b0 == 0x0a);
            b1 = inputStream.read();
            b2 = inputStream.read();
            b3 = inputStream.read();

            // A group cut short after its first character is an error, but end of input before the
            // first character is a normal end of stream.
            if (b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IOException("Unexpected end of file");
            }

            int v0 = VALS64[b0];
            int v1 = VALS64[b1];

            if (v0 < 0 || v1 < 0) {
                throw new IOException("Invalid character");
            } else if (b2 == '=') {
                // '=' '=' case (one char in original input)
                bufferedOutput[0] = ((v0 << 2 | v1 >> 4) & 0xff);
                bufferedOutput[1] = -1;
                bufferedOutput[2] = -1;
                // Later calls return bufferedOutput[1] and then bufferedOutput[2], both -1 here,
                // so the caller sees end of stream after a padded group even if more characters
                // follow.
                bufferedOutputPosition = 1;
                return bufferedOutput[0];
            } else if (b3 == '=') {
                // '=' case (two chars in original input)
                int v2 = VALS64[b2];
                if (v2 < 0) {
                    throw new IOException("Invalid character");
                }
                bufferedOutput[0] = ((v0 << 2 | v1 >> 4) & 0xff);
                bufferedOutput[1] = ((v1 << 4 | v2 >> 2) & 0xff);
                bufferedOutput[2] = -1;
                bufferedOutputPosition = 1;
                return bufferedOutput[0];
            }

            int v2 = VALS64[b2];
            int v3 = VALS64[b3];

            if (v2 < 0 || v3 < 0){
                throw new IOException("Invalid character");
            }

            bufferedOutput[0] = ((v0 << 2 | v1 >> 4) & 0xff);
            bufferedOutput[1] = ((v1 << 4 | v2 >> 2) & 0xff);
            bufferedOutput[2] = ((v2 << 6 | v3) & 0xff);
            bufferedOutputPosition = 1;
            return bufferedOutput[0];

        } else if (bufferedOutputPosition == 2) {

            bufferedOutputPosition = 0;
            return bufferedOutput[2];

        }
        // Returns index 1 and moves to 2; index 2 is handled above so that the next call reads a
        // new group.
        return bufferedOutput[bufferedOutputPosition++];

    }


    @Override
    public void close() throws IOException {
        inputStream.close();
    }


    /**
     * Decodes the four provided Base64 characters and returns an
     * array of 3 integers represents the decoded bytes from the provided
     * characters. Missing output bytes (due to padding) are represented
     * by -1 values.
     *
     * @param b0 first base64 character
     * @param b1 second base64 character
     * @param b2 third base64 character or '='
     * @param b3 fourth base64 character or '='
     *
     * @return an integer array of 3 elements representing the decoded
     * bytes from the provided characters. Element values are either -1 in
     * case of no output, or 0-255 integers.
     *
     * @throws IOException in case any of the arguments is negative or not
     * a valid Base64 character ('=' is accepted only for 'b2' and 'b3').
     */
    public int[] decode(int b0, int b1, int b2, int b3) throws IOException {
        if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
            throw new IOException("Unexpected end of file");
        }
        int v0 = VALS64[b0];
        int v1 = VALS64[b1];
        if (v0 < 0 || v1 < 0) {
            throw new IOException("Invalid character");
        } else if (b2 == '=') {
            // '=' '=' case (one char in original input)
            bufferedOutput[0] = ((v0 << 2 | v1 >> 4) & 0xff);
            bufferedOutput[1] = -1;
            bufferedOutput[2] = -1;
        } else if (b3 == '=') {
            // '=' case (two chars in original input)
            int v2 = VALS64[b2];
            if (v2 < 0) {
                throw new IOException("Invalid character");
            }
            bufferedOutput[0] = ((v0 << 2 | v1 >> 4) & 0xff);
            bufferedOutput[1] = ((v1 << 4 | v2 >> 2) & 0xff);
            bufferedOutput[2] = -1;
        } else {
            int v2 = VALS64[b2];
            int v3 = VALS64[b3];

            if (v2 < 0 || v3 < 0){
                throw new IOException("Invalid character");
            }

            bufferedOutput[0] = ((v0 << 2 | v1 >> 4) & 0xff);
            bufferedOutput[1] = ((v1 << 4 | v2 >> 2) & 0xff);
            bufferedOutput[2] = ((v2 << 6 | v3) & 0xff);
        }
        // The result is a copy, so a later read or decode call cannot change the returned array.
        return bufferedOutput.clone();
    }

}
