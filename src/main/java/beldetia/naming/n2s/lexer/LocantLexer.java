package beldetia.naming.n2s.lexer;

import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.StructureToken;

/**
 * Reads a single locant written as text, such as "2" or "4'" in "4'H".
 */
public class LocantLexer {

	/**
	 * No instances are made; the class only holds the static reader.
	 */
	private LocantLexer() {
	}

	public static SimpleLocant parseSimpleLocant(String locant) {
		// Surrounding blanks are dropped first, so " 4' " is read the same as "4'".
		return StructureToken.parseLocant(locant.trim());
	}
}
