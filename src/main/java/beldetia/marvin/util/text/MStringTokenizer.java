package beldetia.marvin.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Extends the capabilities of the {@link java.util.StringTokenizer <code>StringTokenizer</code>}.
 * Besides tokenizing by one char (just like the
 * {@link java.util.StringTokenizer <code>StringTokenizer</code>}),
 * this class is also capable to tokenize using escape sequences.
 */
public class MStringTokenizer {
	private final String theString;
	private final char separatorChar;
    private char escapeChar;
	private int positionInString;
	private final int offset;
	private int tokenIndex;
	private final List<String> tokens;
	private final boolean nocr;
	
	/**
	 * Create an MStringTokenizer, using a the first character of
	 * <code>tokenString</code> as separator character. If
	 * <code>tokenString</code> starts with "E" and is at least three
	 * characters long, then the second character is used as escape
	 * character and the third one as separator character.
	 * @param tokenString The string that will be tokenized.
	 */
	public MStringTokenizer(String tokenString) {
        // For "E\;a;b" the escape is '\', the separator ';' and the text "a;b", with offset 3 so
        // getPosition stays relative to the full input.
        this(
                getStringToTokenize(tokenString),
                getSeparatorChar(tokenString),
                getEscapeChar(tokenString),
                isEscapeSpecified(tokenString) ? 3 : 1
        );
    }

	/**
	 * Create an MStringTokenizer, using <code>separatorChar</code>
	 * as separator character and <code>escapeChar</code> as escape
	 * character (to disable escape character function, pass in
	 * Character.MIN_VALUE as <code>escapeChar</code>.)
	 * @param tokenString The string that will be tokenized.
	 * @param separatorChar Use this char as separator character.
	 * @param escapeChar Use this char as escape character.
	 */
	public MStringTokenizer(String tokenString, char separatorChar,
                            char escapeChar) {
        this(tokenString, separatorChar, escapeChar, 0);
    }

    private MStringTokenizer(String tokenString, char separatorChar,
                            char escapeChar, int offset) {
		theString = tokenString;
		this.separatorChar = separatorChar;
		this.escapeChar = escapeChar;
		positionInString = 0;
		this.offset = offset;
		tokenIndex = 0;
		tokens = new ArrayList<String>();
		// Set once here: countTokens and nextToken only turn an escaped 'n' into a newline when
		// the input itself holds no CR or LF.
		nocr = tokenString.indexOf('\r') == -1
			&& tokenString.indexOf('\n') == -1;
    }

	public char getSeparatorChar() {
		return separatorChar;
	}

	public char getEscapeChar() {
		return escapeChar;
	}
	
	public void setEscapeChar(char c) {
        this.escapeChar = c;
    }
	
	private static boolean isEscapeSpecified(String tokenString) {
		// A string starting with "E" shorter than three chars falls back to 'E' being the
		// separator.
		return tokenString.startsWith("E") && tokenString.length() >= 3;
	}

	private static char getEscapeChar(String tokenString) {
		return isEscapeSpecified(tokenString) ? tokenString.charAt(1) : '\0';
	}

	private static char getSeparatorChar(String tokenString) {
		// An empty input gives separator '\0' and an empty text, which still counts as one empty
		// token.
		return (tokenString.length() == 0) ? '\0' :
			tokenString.charAt(isEscapeSpecified(tokenString) ? 2 : 0);
	}

	private static String getStringToTokenize(String tokenString) {
		return (tokenString.length() == 0) ? "" :
			tokenString.substring(isEscapeSpecified(tokenString) ? 3 : 1);
	}

	/**
	 * Convert <code>tokenString</code> into an array of Strings,
	 * using the first character as separator character. If
	 * <code>tokenString</code> starts with "E" and is at least three
	 * characters long, then the second character is used as escape
	 * character and the third one as separator character.
	 * @param tokenString The string that will be tokenized.
	 * @return The tokens from <code>tokenString</code> in an
	 * array of Strings.
	 */
	public static String[] convertToArray(String tokenString) {
		return convertToArray(getStringToTokenize(tokenString),
				getSeparatorChar(tokenString), getEscapeChar(tokenString));
	}
	
	/**
	 * Convert <code>tokenString</code> into an array of Strings,
	 * using the given separator and escape chars.
	 * @param tokenString The string that will be tokenized.
	 * @param separatorChar Use this separator char.
	 * @param escapeChar Use this escape char.
	 * @return The tokens from <code>tokenString</code> in an
	 * array of Strings.
	 */
	public static String[] convertToArray(String tokenString,
			char separatorChar, char escapeChar) {
		MStringTokenizer st = new MStringTokenizer(tokenString,
                separatorChar, escapeChar);
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = st.nextToken();
		}
		return tokens;
	}
	
	/**
	 * Check whether there are more tokens left.
	 * @return True, if there are more tokens. False, otherwise.
	 */
	public final boolean hasMoreTokens() {
		// Position is only past the end once the last token was consumed, so an empty string still
		// yields one empty token first.
		return positionInString <= theString.length();
	}
	
	/**
	 * Count the number of tokens in the string.
	 * @return The number of tokens in the string.
	 */
	public final int countTokens() {
		String str = theString;
		// Starts at 1: an empty string counts as one token, and "a;;b" gives three, counting the
		// empty middle one.
		int count = 1;
        char c0, c1;
		for (int i = 0; i < str.length(); i++) {
			c0 = str.charAt(i);
            // An escape followed by the separator hides that separator; this scan ignores escaped
            // 'n'.
            if (i < str.length() - 1 && escapeChar != '\0' &&
                    	c0 == escapeChar &&
            			(c1 = str.charAt(i + 1)) == separatorChar) {
                i++;
            }
            else if (c0 == separatorChar) {
                count++;
            }
		}
		return count;
	}
	
	/**
	 * Get the position of the then current token in the
	 * original string.
	 * @return The position of the then current token in the
	 * original string.
	 */
	public final int getPosition() {
		// The offset adds back the leading control chars stripped by the one-argument constructor.
		return offset + positionInString;
	}
	
	/**
	 * Get the next token from the string.
	 * @return The next token from the string, or null if there are no
	 * more tokens.
	 */
	public final String nextToken() {
		return nextToken(0);
	}
	
	/**
	 * Read the next <code>n</code>+1 tokens together, separators
	 * included, and return them as one token. The result is stored
	 * in an internal list, so that {@link #back()} can step back to it.
	 * @return The text of the next <code>n</code>+1 tokens, or null if
	 * there are no more tokens.
	 */
	public final String nextToken(int n) {
		// Tokens already read are replayed from the list after back(), so a replayed call returns
		// the stored token whatever n is.
		if (tokenIndex < tokens.size()) {
			return tokens.get(tokenIndex++);
		}
		if (!hasMoreTokens()) {
			// A null is stored too, so that back() past the end steps back over the missing token
			// as well.
			tokens.add(null);
			tokenIndex++;
			return null;
		}
		String str = theString;
		int i = positionInString;
		int j = i;
		// Each pass finds the end of one more token; separators between the n+1 tokens stay in the
		// result.
		for (int k = 0; k <= n; k++) {
			j = i;
			if (escapeChar != '\0') {
                char c0, c1;
				while (j < str.length()) {
					c0 = str.charAt(j);
					if (c0 == escapeChar && j < str.length() - 1) {
                        c1 = str.charAt(j + 1);
						if (c1 == separatorChar) {
							// An escaped separator or escaped 'n' is skipped whole, so it never
							// ends the token.
							j += 2;
						}
                        else if (c1 == 'n') {
                            j += 2;
                        }
						else {
							j++;
						}
					}
					else if (c0 == separatorChar) {
                        break;
                    }
					else {
                        j++;
                    }
				}
			}
			else {
				j = str.indexOf(separatorChar, i);
                if (j == -1) {
                    j = str.length();
                }
			}
			i = j + 1;
		}
		String token;
		int pos = str.indexOf(escapeChar, positionInString);
		// The escape-free fast path is a plain substring; the builder runs only when an escape
		// char actually occurs before the token end.
		if (escapeChar != '\0' && pos >= 0 && pos < j) {
            StringBuilder sb = new StringBuilder();
            char c, cc;
			for (i = positionInString; i < j; i++) {
				c = str.charAt(i);
				if (c == escapeChar && i < j - 1) {
					cc = str.charAt(i + 1);
					// An escaped escape or separator is kept literally, so "\;" yields ";" and
					// "\\" yields "\", when escape is '\' and separator is ';'.
					if (cc == escapeChar || cc == separatorChar) {
						sb.append(cc);
						i++;
					}
                    else if (cc == 'n') {
                        // If the source already holds real line breaks, an escaped 'n' is dropped
                        // rather than doubled into another newline.
                        if (nocr) {
                        	sb.append('\n');
                        }
						i++;
					}
					else {
                        // An escape before any other char stays in the token as is, and the
                        // following char is appended on the next pass.
                        sb.append(c);
                    }
				}
				else {
                    sb.append(c);
                }
			}
			token = sb.toString();		
		}
		else {
			token = str.substring(positionInString, j);
		}
		// Skips past the separator; after the last token this lands one past the end, so
		// hasMoreTokens turns false.
		positionInString = j + 1;
		tokens.add(token);
		tokenIndex++;
		return token;
	}
	
	/**
	 * Jump one step back on the token list.
	 */
	public final void back() {
		if (tokenIndex > 0) tokenIndex--;
	}


    /**
     * Get the next token from the string, trim it, convert it to an int,
      * and return the int value from Integer.parseInt.
     * @return The int value of the next token from the string.
      * @throws NumberFormatException if the token is not a number or
      * there are no more tokens
     */
    public final int nextInt() {
        String s = trimNextToken();
        return Integer.parseInt(s);
    }


    /**
     * Get the next numeric token from the given, or the given
     * <code>defInt</code> if there are no more tokens.
     * @param defInt The default int that will be returned, if there are
     * no more tokens.
     * @return The next int from the token stream, or <code>defInt</code>
     * if there are no more tokens.
      * @throws NumberFormatException
     */
    public final int nextIntDefault(int defInt) {
        String s = trimNextToken();
        // An empty or blank token gets the default too, not only a missing one.
        if (s == null || s.length() == 0) {
            return defInt;
        }
        return Integer.parseInt(s);
    }


    /**
     * Get the next token from the string, trim it, and return
     * its value in a String.
     * @return The value of the next token from the string, trimmed.
     */
    public final String trimNextToken() {
        String s = nextToken();
        return s != null ? s.trim() : null;
    }


    /**
     * Get the next token from the string, trim it,
     * and return its value in a String. If there are
     * no more tokens, return <code>defStr</code>.
     * @param defStr The default String, which will be returned,
     * if there are no more tokens.
     * @return The value of the next token from the string, trimmed.
     */
    public final String trimNextToken(String defStr) {
        String s = trimNextToken();
        return ((s == null || s.length() == 0) ? defStr : s);
    }

    /**
     * Splits the string wherever the separator character occurs in it,
     * and returns an array of tokens.
     * @param str The string to split.
     * @param separator The separator character.
     * @return The tokens of the <code>str</code>.
     */
    public static String[] split(String str, char separator) {
        // Escape '\0' turns escaping off, so every separator splits.
        MStringTokenizer mst = new MStringTokenizer(str, separator, '\0');
        final int n = mst.countTokens();
        String[] t = new String[n];
        for (int i = 0; i < n; i++) {
            t[i] = mst.nextToken();
        }
        return t;
    }

    /**
     * Get the value of a keyword, using a ResourceBundle, tokenize
     * the result the same way as {@link #MStringTokenizer(String)} does,
     * and return the tokens in a String array.
     * @param keyword The keyword, which points to the desired
     * <code>java.lang.String</code> value.
     * @param rc The <code>java.util.ResourceBundle</code> instance
     * from which the result should be retrieved based on
     * <code>keyword</code>.
     * @return The tokenized <code>String</code> array.
     * @throws java.util.MissingResourceException if there is no such
     * keyword in <code>rc</code>
     */
    public static String[] getStringArrayRC(String keyword, ResourceBundle rc) {
        String s = rc.getString(keyword);
        MStringTokenizer st = new MStringTokenizer(s);
        String[] sa = new String[st.countTokens()];
        for (int i = 0; i < sa.length; i++) {
            sa[i] = st.nextToken();
        }
        return sa;
    }
}
