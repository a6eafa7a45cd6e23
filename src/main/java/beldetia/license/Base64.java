package beldetia.license;

/**
 * Base64 text of binary data, such as license signatures.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @param data the bytes to encode
     * @return the Base64 characters, without line breaks
     */
    public static char[] encode(byte[] data) {
        // Uses the basic alphabet with '=' padding and never breaks lines.
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     *
     * @param text the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(String text) {
        // The MIME decoder skips characters outside the alphabet, so line-wrapped text decodes as
        // one block.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
