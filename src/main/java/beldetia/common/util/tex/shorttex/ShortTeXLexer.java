/*
 * Lexes the short syntax from trimmed input by adjusting the tokens of the base lexer. A backslash
 * at the very end of the input becomes a literal. A formatting modifier that is not followed by
 * another modifier or a block opening has its whole pending parsed text wrapped in braces.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenFormat;
import beldetia.common.util.tex.TokenType;

class ShortTeXLexer extends TeXLexer {

	public ShortTeXLexer(String textToParse) {
		super(TokenFormat.SHORT, textToParse.trim());
	}

	@Override
	public StringToken nextToken() {
		StringToken next = super.nextToken();
		if (next.getType() == TokenType.ESCAPE) {
			StringToken stringToken = handleEscape();
			if (stringToken != null) {
				return stringToken;
			}
		}

		if (next != null && next.getType().isModifier() &&
				next.getType() != TokenType.ESCAPE && next.getType() != TokenType.NORMAL) {
			StringToken nextFit = getNextFit();
			if (nextFit == null || !nextFit.getType().isModifier() && nextFit.getType() != TokenType.BLOCK_OPEN) {
				// The whole of parsed is braced, so "ab" becomes "{ab}".
				parsed = "{" + parsed + "}";
			}
		}

		return next;
	}

	/**
	 * Returns null unless the input is exhausted, so an escape followed by more text goes on
	 * through the normal handling in nextToken.
	 */
	private StringToken handleEscape() {
		if (!hasNext()) {
			return toLiteralToken(new StringToken("\\", TokenType.LITERAL));
		}
		return null;
	}

}
