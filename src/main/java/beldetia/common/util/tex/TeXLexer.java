package beldetia.common.util.tex;

import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An abstract class that separates a given {@code String} based input into {@code StringToken}s using a matching
 * {@code TokenFormat}.
 * 
 */
public abstract class TeXLexer {

    protected final TokenFormat format;
    protected final String input;
    protected String parsed;

    /**
     * Constructor using the {@code TokenFormat} to analyze the given {@code String} input.
     * 
     * @param format
     *            {@code TokenFormat}
     * @param input
     *            {@code String} based input
     */
    public TeXLexer(TokenFormat format, String input) {
        this.format = format;
        this.input = input;
        this.parsed = input;
    }

    /**
     * Check if there is still an unparsed element in the current {@code String} input.
     * 
     * @return <code>true</code> if there is, <code>false</code> otherwise
     */
    public boolean hasNext() {
        return parsed.length() != 0;
    }

    /**
     * Separates the first found matching token from the unparsed {@code String} input.
     * 
     * @return {@code StringToken} of matching {@code TokenType} or {@code StringToken#TokenType.LITERAL}
     */
    public StringToken nextToken() {
        StringToken nextFit = getNextFit();

        if (nextFit == null) {
            int offset = 1;
            // Characters are collected into one literal until a position where some token pattern
            // starts or the input ends.
            while (hasNext(offset) && !hasNextFit(offset)) {
                offset++;
            }
            // The offset is at least 1, so every call consumes input even when nothing matches.
            String temp = parsed.substring(0, offset);
            parsed = parsed.substring(offset);
            return new StringToken(temp, TokenType.LITERAL);
        }

        // cut token from input string
        parsed = nextFit.getType().getPattern(format).matcher(parsed).replaceFirst("");

        return nextFit;
    }

    protected final StringToken getNextFit() {
        return getNextFit(0);
    }

    private <R> R checkNextFit(int offset, BiFunction<TokenType, Matcher, R> r) {

        // The cheap check runs first, so the full scan over every pattern is skipped when it
        // rejects this position.
        if (format.fastFitCheck(parsed, offset)) {

            // The first token type in enum order that matches wins, so the declaration order of
            // TokenType decides priority.
            for (TokenType tokenType : TokenType.values()) {
                Pattern pattern = tokenType.getPattern(format);

                if (pattern != null) {
                    Matcher matcher = pattern.matcher(parsed);

                    // only a match starting exactly at the offset counts
                    if (matcher.find(offset) && matcher.start() == offset) {
                        return r.apply(tokenType, matcher);
                    }
                }
            }
        }
        return r.apply(null, null);
    }

    private StringToken getNextFit(int offset) {
        return checkNextFit(offset, (tokenType, matcher) -> {
            if (tokenType == null) {
                return null;
            }
            String value = matcher.group(0);
            return tokenType.getStringToken(format, value, value);
        });
    }

    private boolean hasNext(int offset) {
        return offset < parsed.length();
    }

    private boolean hasNextFit(int offset) {
        return (boolean) checkNextFit(offset, (tokenType, matcher) -> tokenType != null);
    }

    protected StringToken toLiteralToken(StringToken next) {
        if (next.getMatch() == null) {
            return new StringToken(next.getValue(), TokenType.LITERAL);
        }

        return new StringToken(next.getMatch(), TokenType.LITERAL);
    }

}
