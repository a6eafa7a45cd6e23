package beldetia.common.util.tex;

/**
 * The two TeX-like markups of texts (atom labels, S-group subscripts). Both spell the tokens the
 * same way ({@link TokenType}); they differ in the reach of a modifier not followed by a block: in
 * the simple format it formats the next character only ("CO_2Et"), in the short format the rest of
 * the text up to a normal-text token ("CO_2\nEt").
 */
public enum TokenFormat {
    SIMPLE, SHORT;

    /**
     * These are the first characters of every token spelling plus those a charge or number starts
     * with.
     */
    private static final String TOKEN_START_CHARS = "\\_^{}+-0123456789";

    /**
     * Cheap test whether a token can start at the offset of the text.
     *
     * @return false if no token starts there
     */
    public boolean fastFitCheck(String text, int offset) {
        // An offset at or past the end of the text gives false.
        return offset < text.length() && TOKEN_START_CHARS.indexOf(text.charAt(offset)) >= 0;
    }
}
