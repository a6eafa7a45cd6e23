package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.TeXParser;

/**
 * Parser of the short format, where a modifier formats the rest of the text.
 */
public class ShortTeXParser extends TeXParser {

    public ShortTeXParser(String source, boolean autoFormatting) {
        // Only the lexer differs from the simple parser. It sets the reach of a modifier.
        lexer = new ShortTeXLexer(source);
        autoformat = autoFormatting;
    }
}
