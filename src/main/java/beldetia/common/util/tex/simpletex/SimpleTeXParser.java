package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.TeXParser;

/**
 * Parser of the simple format, where a modifier formats the next character or block.
 */
public class SimpleTeXParser extends TeXParser {

    public SimpleTeXParser(String source, boolean autoFormatting) {
        // Only the lexer differs from the short parser. It limits a modifier to the next character
        // or block.
        lexer = new SimpleTeXLexer(source);
        autoformat = autoFormatting;
    }
}
