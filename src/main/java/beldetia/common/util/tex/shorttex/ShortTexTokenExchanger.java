/*
 * Spells tokens in the short format: only getFormat is given, and every default TokenExchanger
 * method passes SHORT to TokenType.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.TokenExchanger;
import beldetia.common.util.tex.TokenFormat;

/**
 * Writes tokens in the short format.
 */
public class ShortTexTokenExchanger implements TokenExchanger {

    @Override
    public TokenFormat getFormat() {
        return TokenFormat.SHORT;
    }
}
