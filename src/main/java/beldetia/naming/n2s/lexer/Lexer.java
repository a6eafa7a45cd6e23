package beldetia.naming.n2s.lexer;

import beldetia.naming.n2s.N2SRuntimeException;

/**
 * Character level reading over a {@link TextSource}: the primitives NameLexer builds its token
 * rules on. Reads past the end give {@link TextSource#NO_CHAR}; integer readers give -1 when no
 * digit is there.
 */
abstract class Lexer {

	protected final TextSource source;

	Lexer(TextSource source) {
		this.source = source;
	}

	/** The text read so far, as reported in prefix errors. */
	String alreadyLexed() {
		return source.getReadText();
	}

	boolean read(String s) {
		return source.read(s);
	}

	boolean read(String s, String... allowedContinuations) {
		return source.read(s, allowedContinuations);
	}

	boolean read(char c) {
		return source.read(c);
	}

	char read() {
		return source.read();
	}

	boolean readToEnd(String s) {
		return source.readToEnd(s);
	}

	/** Reads the word only when no letter follows it, e.g. "gamma" but not "gammarus". */
	boolean readBeforeSymbol(String s) {
		// peek(s.length()) is the character just after the word. "gamma-" is read, but "gammarus"
		// is left unread.
		if (!source.peek(s) || Character.isLetter(source.peek(s.length()))) {
			return false;
		}
		source.move(s.length());
		return true;
	}

	char peek() {
		return source.peek(0);
	}

	char peek(int n) {
		return source.peek(n);
	}

	boolean peek(String s) {
		return source.peek(s);
	}

	boolean lookahead(char c) {
		return source.peek(0) == c;
	}

	/** The character read last. */
	char prev() {
		// peek(-1) looks one character back from the position.
		return source.peek(-1);
	}

	void move(int offset) {
		source.move(offset);
	}

	boolean eol() {
		return !source.hasMore();
	}

	/** True if the input ends within the next n characters. */
	boolean eol(int n) {
		return source.peek(n) == TextSource.NO_CHAR;
	}

	/** Skips spaces and returns how many there were. */
	int skipSpaces() {
		int res = 0;
		while (read(' ')) {
			res++;
		}
		return res;
	}

	/** Marks a read whose result does not matter. */
	void optional(boolean read) {
	}

	void mustRead(char c) {
		if (!read(c)) {
			// The error gives the text read so far, so the failing place can be seen.
			throw new N2SRuntimeException("'" + c + "' expected after " + alreadyLexed());
		}
	}

	/** Reads up to the given character and consumes it; null (nothing read) if it never comes. */
	String readUntil(char c) {
		StringBuilder res = new StringBuilder();
		// Only peeks until c is found, so a null result leaves the position where it was.
		for (int i = 0; peek(i) != TextSource.NO_CHAR; i++) {
			if (peek(i) == c) {
				move(i + 1);
				return res.toString();
			}
			res.append(peek(i));
		}
		return null;
	}

	int readOptionalInt() {
		int res = -1;
		// Only ASCII digits are read; other Unicode digits, which isDigit accepts, end the number.
		// "12a" gives 12 and leaves 'a' next.
		while (Character.isDigit(peek()) && peek() < 128) {
			res = (res == -1 ? 0 : res * 10) + (read() - '0');
		}
		return res;
	}

	int readInt() {
		int res = readOptionalInt();
		if (res == -1) {
			throw new N2SRuntimeException("Number expected after " + alreadyLexed());
		}
		return res;
	}

	private static final String SUPERSCRIPTS = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
	private static final String SUBSCRIPTS = "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089";

	int readOptionalSuperscriptInt() {
		int res = -1;
		int d;
		// Superscript digits: "⁵" gives 5 and "¹²" gives 12.
		while ((d = SUPERSCRIPTS.indexOf(peek())) >= 0 && peek() != TextSource.NO_CHAR) {
			move(1);
			res = (res == -1 ? 0 : res * 10) + d;
		}
		return res;
	}

	/** An integer written in plain, superscript or subscript digits, as in λ5, λ⁵ or λ₅. */
	int readCodedInt() {
		// Plain digits are tried first, then superscripts, then subscripts. Kinds are never mixed:
		// "1²" gives 1 and leaves the superscript next.
		int res = readOptionalInt();
		if (res == -1) {
			res = readOptionalSuperscriptInt();
		}
		if (res == -1) {
			int d;
			while ((d = SUBSCRIPTS.indexOf(peek())) >= 0 && peek() != TextSource.NO_CHAR) {
				move(1);
				res = (res == -1 ? 0 : res * 10) + d;
			}
		}
		if (res == -1) {
			throw new N2SRuntimeException("Number expected after " + alreadyLexed());
		}
		return res;
	}

	/**
	 * The digit a character stands for in scanned text: digits, subscript digits, and the letters
	 * OCR confuses with them (O for 0, l and I for 1); -1 otherwise.
	 */
	int ocrDigit(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		int sub = SUBSCRIPTS.indexOf(c);
		// The NO_CHAR test keeps the end-of-input marker from ever counting as a digit.
		if (sub >= 0 && c != TextSource.NO_CHAR) {
			return sub;
		}
		switch (c) {
			case 'O':
				return 0;
			case 'l':
			case 'I':
				return 1;
			default:
				return -1;
		}
	}

	/** Like readOptionalInt, but the first character must be a real digit; OCR look-alikes may follow. */
	int readOptionalIntOCR() {
		// A look-alike letter can never start a number, so "O" or "l" alone gives -1. A subscript
		// digit can start one.
		if (ocrDigit(peek()) < 0 || Character.isLetter(peek())) {
			return -1;
		}
		int res = 0;
		int d;
		// A look-alike letter counts as a digit only when no letter follows it. "1O" gives 10 and
		// "1l0" gives 110, but "1Oxo" stops after 1.
		while ((d = ocrDigit(peek())) >= 0 && !(Character.isLetter(peek()) && Character.isLetter(peek(1)))) {
			move(1);
			res = res * 10 + d;
		}
		return res;
	}

	int readIntOCR() {
		int res = readOptionalIntOCR();
		if (res == -1) {
			throw new N2SRuntimeException("Number expected after " + alreadyLexed());
		}
		return res;
	}
}
