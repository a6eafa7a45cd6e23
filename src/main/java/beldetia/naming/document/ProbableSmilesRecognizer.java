/*
 * Heuristically decides whether a token is probably a SMILES string, either by delegating to
 * SMILESRecognizer when strict structure formats are on or by a single left-to-right scan. The
 * scan rejects at the first disallowed character or pattern while tracking bracket state, aromatic
 * letters, ring digits and counts of common atoms, then applies ratio checks to those counts.
 */
package beldetia.naming.document;

import beldetia.formats.recognizer.SMILESRecognizer;

class ProbableSmilesRecognizer {

	static boolean recognizeSmiles(String name, D2SOptions options) {
		if (!options.enableSmiles) {
			return false;
		}
		if (options.strictStructureFormats) {
			boolean canBeSmiles = SMILESRecognizer.canBeSMILES(name);
			return canBeSmiles;
		}
		int len = name.length();
		// Strings shorter than five characters are never accepted by the loose scan.
		if (len < 5) {
			return false;
		}

		boolean aromatic = false;
		boolean ring = false;
		boolean waitingForSymbol         = false;
		boolean insideSquareBrackets = false;
		int usualSmilesChars = 0;
		int letters = 0;
		int carbon = 0;
		for (int i = 0; i < len; ++i) {
			char c = name.charAt(i);
			// This also keeps c within the 128-entry lookup table.
			if (c >= 128) {
				return false;
			}
			if (!insideSquareBrackets && !allowedOutBrackets[c]) {
				return false;
			}
			char upper = Character.toUpperCase(c);
			if (upper == 'C' || upper == 'N' || upper == 'O' || upper == 'H') {
				usualSmilesChars++;
			}
			if (upper == 'C') {
				carbon++;
			}
			if (c == 'H' && !insideSquareBrackets) {
				return false;
			}
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				letters++;
			}
			if (c >= 'a' && c <= 'z') {
				aromatic = true;
				waitingForSymbol = false;
			} else if (c >= 'A' && c <= 'Z') {
				// Inside brackets, only the first uppercase symbol after '[' or an H is allowed.
				if (insideSquareBrackets && !waitingForSymbol && c != 'H') {
					return false;
				}
				if (c == 'I' || c == 'F') {
					if (!validHalogen(name, i, len, i == 0)) {
						return false;
					}
				}
				waitingForSymbol = false;
				if (i + 1 < len) {
					char next = name.charAt(i + 1);
					if ('a' <= next && next <= 'z') {
						// For two-letter symbols, the second letter is skipped inside brackets;
						// outside, only Cl and Br are consumed together, and the halogen check
						// then treats i == 1 as the first atom.
						if (insideSquareBrackets) {
							++i;
						} else if (c == 'C' && next == 'l' || c == 'B' && next == 'r') {
							i++;
							if (!validHalogen(name, i, len, i == 1)) {
								return false;
							}
						}
					}
				}
			} else if (c >= '0' && c <= '9') {
				if (i == 0) {
					return false;
				}
				// Inside brackets a digit must follow '[', H, a charge or another digit; outside
				// it counts as a ring closure.
				if (insideSquareBrackets) {
					char prev = name.charAt(i - 1);
					if (!(prev == '[' || prev == 'H' || prev == '+' || prev == '-' || (prev >= '0' && prev <= '9'))) {
						return false;
					}
				} else {
					ring = true;
				}
			} else if (c == '(' && i == 0 || c == ')' && i + 1 == len) {
				return false;
			} else if (c == '(' && len < 6) {
				return false;
			} else {
				switch (c) {
					case '#':
					case '%':
					case '.':
						continue;

					case '[':
						usualSmilesChars++;
						insideSquareBrackets = true;
						waitingForSymbol = true;
						break;
					// Falls through: ']' also gets the unclosed-symbol check of ')' and the count
					// of '='.
					case ']':
						insideSquareBrackets = false;
					case ')':
						if (waitingForSymbol) {
							return false;
						}
					case '=':
						usualSmilesChars++;
						break;

					case '-':
						// Outside brackets a dash is accepted only once a lowercase letter has
						// been seen.
						if (!insideSquareBrackets && !aromatic) {
							return false;
						}
						break;

					case '+':
					case '@':
						if (insideSquareBrackets) {
							usualSmilesChars++;
							break;
						}
						return false;

					case '*':
						waitingForSymbol = false;
						break;
					case '(':
						waitingForSymbol = true;
						usualSmilesChars++;
						break;

					default:
						return false;
				}
			}
		}
		if (usualSmilesChars * 2 < len) {
			return false;
		}
		// mostly letters with too few carbons
		if (letters >= len - 1 && carbon < (len + 1) / 3) {
			return false;
		}
		if (letters < 2) {
			return false;
		}

		// Aromatic text needs a ring digit: "c1ccccc1" passes with 6 of 8 usual characters, while
		// "ccccc" fails.
		return ring || !aromatic;
	}

	/**
	 * Counts neighbours: one before unless it is the first atom, and one after unless the next
	 * char is ')' or the end. More than one rejects, so the F in "CCFCC" fails.
	 */
	private static boolean validHalogen(String name, int pos, int len, boolean firstAtom) {
		int valence = 0;
		if (!firstAtom) {
			valence++;
		}
		if (pos + 1 < len) {
			char next = name.charAt(pos + 1);
			if (next != ')') {
				valence++;
			}
		}
		if (valence > 1) {
			return false;
		}
		return true;
	}

	private static final boolean[] allowedInBrackets = new boolean[128];
	private static final boolean[] allowedOutBrackets = new boolean[128];
	static {
		char[] inBrackets = {'(', ')'};
		for (char c : inBrackets) {
			allowedOutBrackets[c] = true;
		}
		char[] outBrackets = {'B', 'C', 'N', 'O', 'P', 'S', 'F', 'l', 'r', 'I', 'c', 'n', 'o', 'p', 's', '-', '=', '#'};
		for (char c : outBrackets) {
			allowedOutBrackets[c] = true;
		}
		for (int i = 0; i < 10; ++i) { // for numbers
			allowedOutBrackets['0' + i] = true;
		}
		allowedOutBrackets['%'] = true; // above 9
		char[] rest = {')', '/', '\\', '*', '.', '['};
		for (char c : rest) {
			allowedOutBrackets[c] = true;
		}
	}

}
