/*
 * Ties the shared TeX document behaviour to the short syntax. The constructor pre-processes the
 * source and installs the short token exchanger. Parsing and token replacement then go through the
 * short-syntax parser and lexer.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

public class ShortTeXDocument extends AbstractTeXDocument {

	private static final long serialVersionUID = -4804033090256167130L;

	public ShortTeXDocument(String source) {
		super(AbstractTeXDocument.preProcess(source));
		tokenExchanger = new ShortTexTokenExchanger();
	}

	@Override
	protected TeXParser getParser() {
		return new ShortTeXParser(source, autoFormatting);
	}

	public static String replaceTokens(TokenExchanger exchanger, String source) {
		return AbstractTeXDocument.replaceTokens(exchanger, new ShortTeXLexer(source));
	}

	@Override
	public String replaceTokens(TokenExchanger tokenExchanger) {
		// Runs the static overload on the stored source, using the exchanger passed in rather than
		// the installed one.
		return replaceTokens(tokenExchanger, source);
	}

}
