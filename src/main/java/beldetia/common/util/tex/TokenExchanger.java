package beldetia.common.util.tex;

/**
 * Writes tokens in the spelling of a format; used to convert a text between the formats.
 */
public interface TokenExchanger {

    /**
     * @return the format whose spelling is written
     */
    TokenFormat getFormat();

    /**
     * @return the text of the token in the format of this exchanger
     */
    default String exchangeToken(StringToken token) {
        TokenType type = token.getType();
        if (type == TokenType.LITERAL) {
            // digits and signs that were plain text stay plain text
            return AbstractTeXDocument.escape(token.getValue());
        }
        // Types without a spelling (numbers and charges) are written as the text they matched, or
        // as their value if no match was kept.
        if (type.getToken(getFormat()) == null) {
            return token.getMatch() == null ? token.getValue() : token.getMatch();
        }
        // TokenType spells every token the same in both formats. So converting between SIMPLE and
        // SHORT keeps each spelling; only the reach of a modifier changes.
        return type.getToken(getFormat());
    }

    default String getBoldTextToken() {
        return TokenType.BOLD.getToken(getFormat());
    }

    default String getItalicTextToken() {
        return TokenType.ITALIC.getToken(getFormat());
    }

    default String getUnderlineTextToken() {
        return TokenType.UNDERLINE.getToken(getFormat());
    }

    default String getSubTextToken() {
        return TokenType.SUB.getToken(getFormat());
    }

    default String getSuperTextToken() {
        return TokenType.SUP.getToken(getFormat());
    }

    default String getNormalTextToken() {
        return TokenType.NORMAL.getToken(getFormat());
    }

    default String getBlockOpenToken() {
        return TokenType.BLOCK_OPEN.getToken(getFormat());
    }

    default String getBlockCloseToken() {
        return TokenType.BLOCK_CLOSE.getToken(getFormat());
    }
}
