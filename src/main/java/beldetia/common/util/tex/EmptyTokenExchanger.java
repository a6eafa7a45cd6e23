/*
 * Turns a markup text into plain text: each token type that has a spelling returns the empty
 * string, text tokens return their own characters, and every style and block getter returns "".
 */
package beldetia.common.util.tex;

/**
 * Drops every formatting token and keeps the text only.
 */
public class EmptyTokenExchanger implements TokenExchanger {

    @Override
    public TokenFormat getFormat() {
        return null;
    }

    @Override
    public String exchangeToken(StringToken token) {
        // getToken ignores its format, so passing null still finds the spelling of modifiers,
        // escapes and block braces, and these vanish.
        if (token.getType().getToken(null) != null) {
            return "";
        }
        // Numbers, charges and literals keep their matched text, falling back to the value,
        // without the escaping the default method adds.
        return token.getMatch() == null ? token.getValue() : token.getMatch();
    }

    @Override
    public String getBoldTextToken() {
        return "";
    }

    @Override
    public String getItalicTextToken() {
        return "";
    }

    @Override
    public String getUnderlineTextToken() {
        return "";
    }

    @Override
    public String getSubTextToken() {
        return "";
    }

    @Override
    public String getSuperTextToken() {
        return "";
    }

    @Override
    public String getNormalTextToken() {
        return "";
    }

    @Override
    public String getBlockOpenToken() {
        return "";
    }

    @Override
    public String getBlockCloseToken() {
        return "";
    }
}
