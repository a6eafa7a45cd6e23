package beldetia.common.util.tex;

import java.util.regex.Pattern;

/**
 * The kinds of tokens of the TeX-like markups. The order counts: the lexer tries the types in this
 * order, so the backslash modifiers come before the plain escape.
 */
public enum TokenType {
    /** Italic text, "\i". */
    ITALIC("\\i", null),
    /** Bold text, "\b". */
    BOLD("\\b", null),
    /** Underlined text, backslash and u. */
    UNDERLINE("\\u", null),
    /** Small text, "\s". */
    SMALL("\\s", null),
    /** Back to normal text: ends every modifier, "\n". */
    NORMAL("\\n", null),
    /** Subscript, "_". */
    SUB("_", null),
    /** Superscript, "^". */
    SUP("^", null),
    /** The next character or block is taken as it is (no automatic formatting), "\". */
    ESCAPE("\\", null),
    /** Block start, "{". */
    BLOCK_OPEN("{", null),
    /** Block end, "}". */
    BLOCK_CLOSE("}", null),
    /** A charge sign at the end of a word, shown as superscript. */
    CHARGE(null, "[+\\-](?=$|[\\s,;)\\]}])"),
    /** A number, shown as subscript. */
    NUMERIC(null, "[0-9]+"),
    /** Plain text. */
    LITERAL(null, null);

    private final String token;
    private final Pattern pattern;

    TokenType(String token, String regex) {
        this.token = token;
        // Spellings are quoted, so backslash and caret match literally instead of acting as regex
        // operators. CHARGE matches a sign only before the end, a space, comma, semicolon or
        // closing bracket. The lookahead leaves that character unconsumed: "O-" is a charge,
        // "CH2-CH3" is not. LITERAL has no pattern.
        pattern = token != null ? Pattern.compile(Pattern.quote(token)) : regex != null ? Pattern.compile(regex) : null;
    }

    /**
     * @return the pattern of this token in the format, null for literal text
     */
    public Pattern getPattern(TokenFormat format) {
        // The format is ignored because both formats share one pattern per type.
        return pattern;
    }

    /**
     * @return the spelling of this token in the format, null for the types that stand for text
     */
    public String getToken(TokenFormat format) {
        // The format is ignored because both formats share one spelling per type.
        return token;
    }

    /**
     * @return true for the types that change the style of the text that follows
     */
    public boolean isModifier() {
        // This relies on declaration order: every constant up to ESCAPE, including SUB and SUP, is
        // a modifier. A constant inserted before ESCAPE becomes one too.
        return ordinal() <= ESCAPE.ordinal();
    }

    /**
     * @return true for charge signs
     */
    public boolean isCharge() {
        return this == CHARGE;
    }

    /**
     * @return a token of this type
     */
    public StringToken getStringToken(TokenFormat format, String value, String match) {
        return new StringToken(value, this, match);
    }
}
