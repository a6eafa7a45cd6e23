package beldetia.common.util.tex;

/**
 * A {@code String} based value with {@code TokenType}.
 * 
 */
public class StringToken implements Comparable<StringToken> {

    private String value;
    private TokenType type;
    private String match;

    /**
     * Constructor for incoming {@code String}s and {@code TokenType}s. The corresponding {@code String}
     * <code>match</code> is left <code>null</code>.
     * 
     * @param value
     *            {@code String}
     * @param type
     *            {@code TokenType}
     */
    public StringToken(String value, TokenType type) {
        this(value, type, null);
    }

    /**
     * Constructor for incoming {@code String}s and {@code TokenType}s that uses given <code>match</code>.
     * 
     * @param value
     *            {@code String}
     * @param type
     *            {@code TokenType}
     * @param match
     *            corresponding {@code String} to sets as output in {@code TeXLexer}
     */
    StringToken(String value, TokenType type, String match) {
        this.value = value;
        this.type = type;
        this.match = match;
    }

    /**
     * Returns the set {@code String}.
     * 
     * @return {@code String}
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the set {@code TokenType}.
     * 
     * @return {@code TokenType}
     */
    public TokenType getType() {
        return type;
    }

    /**
     * Sets a {@code String}, that will be printed instead of the regular {@code String} set in
     * {@code TeXLexer#nextToken()}
     * 
     * @param match
     *            corresponding {@code String}
     */
    public void setMatch(String match) {
        this.match = match;
    }

    /**
     * @return the corresponding {@code String} to sets as output in {@code TeXLexer#nextToken()}, or
     *         <code>null</code>
     */
    public String getMatch() {
        return match;
    }

    @Override
    public int compareTo(StringToken o) {
        // Longer values sort first, so in a sorted list a longer token is tried before any shorter
        // token that is its prefix.
        return o.getValue().length() - this.getValue().length();
    }

    @Override
    public String toString() {
        return type + " <" + value + ">";
    }

}
