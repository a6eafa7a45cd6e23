/*
 * Lexes the simple syntax from trimmed input by adjusting the tokens of the base lexer. Escapes
 * turn the following token, or a whole braced block, into literal text. A formatting modifier not
 * followed by another modifier or a block opening gets only its first character braced.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenFormat;
import beldetia.common.util.tex.TokenType;

class SimpleTeXLexer extends TeXLexer {

	public SimpleTeXLexer(String textToParse) {
		super(TokenFormat.SIMPLE, textToParse.trim());
	}

	@Override
	public StringToken nextToken() {
		StringToken next = super.nextToken();

		if (next.getType() == TokenType.ESCAPE) {
			// Every escape returns here, so an escape never reaches the modifier handling below.
			return handleEscape();
		}

		if (next != null && next.getType().isModifier() &&
				next.getType() != TokenType.ESCAPE && next.getType() != TokenType.NORMAL) {
			StringToken nextFit = getNextFit();
			if ((nextFit == null || !nextFit.getType().isModifier() && nextFit.getType() != TokenType.BLOCK_OPEN)
					&& parsed.length() > 0) {
				// Example: parsed "ab" becomes "{a}b". The length check keeps substring from
				// failing on empty text.
				parsed = "{" + parsed.substring(0, 1) + "}" + parsed.substring(1);
			}
		}
		return next;
	}

	private StringToken handleEscape() {
		if (!hasNext()) {
			return toLiteralToken(new StringToken("\\", TokenType.LITERAL));
		}

		StringToken next = super.nextToken();

		// Tokens up to the first close brace, or the end of input, are joined verbatim. Braces
		// inside are not counted, so the first close ends the block.
		if (next.getType() == TokenType.BLOCK_OPEN) {
			next = super.nextToken();
			StringBuilder value = new StringBuilder();
			while (next != null && next.getType() != TokenType.BLOCK_CLOSE) {
				value.append(toLiteral(next));
				next = super.nextToken();
			}
			return new StringToken(value.toString(), TokenType.LITERAL);
		}

		return toLiteralToken(next);
	}

	private String toLiteral(StringToken next) {
		// Prefers the token's matched source text and falls back to its value when no match is
		// stored.
		return next.getMatch() == null ? next.getValue() : next.getMatch();
	}

}
