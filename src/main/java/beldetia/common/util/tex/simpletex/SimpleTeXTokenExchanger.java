/*
 * Spells tokens in the simple format: only getFormat is given, and every default TokenExchanger
 * method passes SIMPLE on to TokenType.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.TokenExchanger;
import beldetia.common.util.tex.TokenFormat;

/**
 * Writes tokens in the simple format.
 */
public class SimpleTeXTokenExchanger implements TokenExchanger {

    @Override
    public TokenFormat getFormat() {
        return TokenFormat.SIMPLE;
    }
}
