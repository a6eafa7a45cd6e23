/*
 * Ties the shared TeX document behaviour to the simple syntax. The constructor pre-processes the
 * source and installs the simple token exchanger. Parsing and token replacement then go through
 * the simple-syntax parser and lexer.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

public class SimpleTeXDocument extends AbstractTeXDocument {

	private static final long serialVersionUID = 6661050537728182860L;

	public SimpleTeXDocument(String source) {
		super(AbstractTeXDocument.preProcess(source));
		tokenExchanger = new SimpleTeXTokenExchanger();
	}

	@Override
	protected TeXParser getParser() {
		return new SimpleTeXParser(source, autoFormatting);
	}

	public static String replaceTokens(TokenExchanger exchanger, String source) {
		return AbstractTeXDocument.replaceTokens(exchanger, new SimpleTeXLexer(source));
	}

	@Override
	public String replaceTokens(TokenExchanger tokenExchanger) {
		// Runs the static overload on the stored source, using the exchanger passed in rather than
		// the installed one.
		return replaceTokens(tokenExchanger, source);
	}

}
