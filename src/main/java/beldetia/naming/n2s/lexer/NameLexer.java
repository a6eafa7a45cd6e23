/*
 * Turns a chemical name into a flat list of tokens for the later name-to-structure stages. The
 * name is first rewritten by PreLexer, and the recursive parseName then walks it character by
 * character. It emits separators, fusion descriptors, locant lists, ratios and bracket groups
 * itself, and hands words to NewStructureLexer. Locant parsing keeps scratch state in the fields
 * num, primes, locant, ringNumbering and hadRS, which parseOneLocant fills and makeLocantObject
 * and parseLocantList read afterwards. After lexing, tokens are numbered, passed to PostLexer for
 * fixing and checked for validity. Errors are reported by exceptions, and the dataMining flag
 * makes many paths accept OCR misreadings instead of failing.
 */
package beldetia.naming.n2s.lexer;

import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.NameStandardizer;
import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lexer.data.AtomLocant;
import beldetia.naming.n2s.lexer.data.BracketToken;
import beldetia.naming.n2s.lexer.data.CarbonCountRange;
import beldetia.naming.n2s.lexer.data.CisTrans;
import beldetia.naming.n2s.lexer.data.ComplexLocant;
import beldetia.naming.n2s.lexer.data.EndingToken;
import beldetia.naming.n2s.lexer.data.FirstOrderFusion;
import beldetia.naming.n2s.lexer.data.FusionDescriptor;
import beldetia.naming.n2s.lexer.data.Hydro;
import beldetia.naming.n2s.lexer.data.IonNumber;
import beldetia.naming.n2s.lexer.data.LambdaValence;
import beldetia.naming.n2s.lexer.data.Locant;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.NonStdValenceLocant;
import beldetia.naming.n2s.lexer.data.RatioToken;
import beldetia.naming.n2s.lexer.data.RingNumber;
import beldetia.naming.n2s.lexer.data.RomanNumber;
import beldetia.naming.n2s.lexer.data.Separator;
import beldetia.naming.n2s.lexer.data.SimpleLocant;
import beldetia.naming.n2s.lexer.data.SingleFusion;
import beldetia.naming.n2s.lexer.data.SpecialGroup;
import beldetia.naming.n2s.lexer.data.SpecialLocant;
import beldetia.naming.n2s.lexer.data.SpecialStr;
import beldetia.naming.n2s.lexer.data.StereoNumber;
import beldetia.naming.n2s.lexer.data.Token;
import beldetia.naming.s2n.Util;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lexer for IUPAC/CAS names. Transforms the name into a Token list.
 */
public class NameLexer extends Lexer {
	
	/**
	 * The name as given, before PreLexer rewrote it; alreadyLexed uses it to report positions in
	 * terms of the user's input.
	 */
	private final String originalName;
	
	/** True means mining miserably corrupted OCR names. */
	private final boolean dataMining;

	/**
	 * Parses a name.
	 *
	 * Throws {@link N2SRuntimeException} if some invalid characters were read.
	 * Throws {@link NameFormatException} if the name is invalid.
	 *
	 * @param name Name to parse
	 */
	public static ArrayList<Token> parse(String name, boolean dataMining)
			throws NameFormatException {
		// Each call builds a fresh lexer, because the locant fields and hadRS hold state for one
		// parse only.
		return new NameLexer(name, dataMining).parseName();
	}

	NameLexer(String name, boolean dataMining) {
		// The source reads the pre-parsed text, while originalName keeps the raw input for error
		// reporting.
		super(new StringSource(preParse(name)));
		this.dataMining = dataMining;
		this.originalName = name;
	}
	

	/**
	 * Maps the consumed part of the rewritten text back onto the original name, so exception
	 * messages quote what the user wrote.
	 */
	@Override
	String alreadyLexed() {
		String res = super.alreadyLexed();
		return PreLexer.undo(originalName, res);
	}
	
	
	/**
	 * Read from the global options when the lexer is built; when true, a bracket still open at the
	 * end of the input is not an error (see the end of parseName).
	 */
	private final boolean casNames 
				= NameToStructure.getOptions().casNames;

	/**
	 * Static because the constructor calls it inside super(...), before any instance field is set.
	 */
	private static String preParse(String name) {
		name = PreLexer.preParseName(name);
		
		return name;
	}

	private ArrayList<Token> parseName() throws NameFormatException {
		// The outermost group has no closing character, so '\0' is passed.
		ArrayList<Token> tokens = parseName('\0');
		// Positions are assigned before PostLexer.fix runs, so they number the tokens in the order
		// the lexer produced them.
		savePositions(tokens);
		
		PostLexer.fix(tokens, dataMining);

		if (!PostLexer.canBeValidName(tokens, dataMining)) 
			throw new N2SRuntimeException("Invalid name: " + source.getReadText());

		return tokens;
	}

	private void savePositions(ArrayList<Token> tokens) {
		// Positions are 1-based: the first token gets 1, the second 2, and so on.
		int position = 0;
		for (Token t : tokens) {
			position++;
			t.setPosition(position);
		}
	}

	/**
	 * Recursive parser to parse a name and everything in the brackets.
	 *
	 * @param close Character to close the syntactic group. 0 standing for
	 * nothing.
	 */
	private ArrayList<Token> parseName(char close) throws NameFormatException {
		// Each pass of the loop tries the recognisers in a fixed order and either continues,
		// returns the group, or throws. Nested brackets recurse through parseBracket, which calls
		// back here with the matching close character.
		ArrayList<Token> res = new ArrayList<Token>();

		while (source.hasMore()) {
			// Checked first on every pass so that a group ends as soon as its closing character,
			// or in data mining any closing bracket, is read.
			if (closeBracket(close, res)) {
				//don't add space in front of close bracket
				if (res.size() > 0 && res.get(res.size()-1).is(" ")) 
					res.remove(res.size()-1);
				
				// The trailing space has been dropped, so "(a )" gives the same tokens as "(a)".
				return res;
			}

			// A run of spaces becomes a single space Separator.
			if (read(' ')) {
				skipSpaces();

				//also a space before closebracket does not help
				if (closeBracket(close, res)) return res;

				res.add(new Separator(' '));
			}

			// Tried before the comma test, because a fusion descriptor such as "[a,b]" contains
			// commas of its own.
			if (parseFusedLocants(res)) {
				continue;
			}

            if (read(',')) {
                res.add(Separator.comma);
                continue;
            }
			
			// Drops optical-rotation marks like "(+)" or "(±)" before they can be read as
			// brackets.
			if (ignoreIrrelevantCharacters(res)) continue;
			
			if (Character.isLetter(peek())) {
				// In this position an 'l' or 'j' after a locant list is taken as a misread closing
				// bracket and ends the group.
				if (readErrorneousClose(res,  close != '\0')) return res;

				// Words are recognised by NewStructureLexer, which may add several tokens at once.
				if (parseText(res)) {
					// A text token starting with "!BREAK_" ends the current bracket group early;
					// at top level it does not stop lexing.
					if (close != '\0' && 
							res.get(res.size()-1).getValue().startsWith("!BREAK_")) 
						return res;
					continue;
				}
				else if (close != '\0' && dataMining && read('l')) {
					// In data mining, a letter 'l' that no word starts with is taken as a misread
					// close inside a bracket.
					return res;
				}
			}
			
			// Order matters: locants are tried before ratios and Roman numerals, and all three
			// before the generic bracket handling below.
			if (   parseLocants(res, close) 
				|| parseRatio(res)
				|| parseRomanNumeral(res)) {
				continue;
			}

			if (read('{')) {
				parseBracket(res, '{', '}');
				continue;
			}
			
			if (read('(')) {
				// These fixed parenthesised suffixes are discarded together with the spaces
				// already emitted in front of them, so they leave no token behind.
				if (read("8CI)") || 
                                    read("VAN8CI)") || read("van 8CI)") || 
                                    read("9CI)") || read("VAN9CI)") || read("van 9CI)")|| 
                                    read("8CI9CI)") || read("8CI 9CI)") || 
                                    read("VAN8CI9CI)") || read("7CI,8CI)") || read("8CI,9CI)") || 
                                     read("7CI,9CI)")|| read("van,8CI,9CI)")
                                    ) {
					// Removes every trailing space Separator, not just one.
					while (!res.isEmpty() && res.get(res.size()-1).is(" ")) {
						res.remove(res.size()-1);
                                    }
					continue;
				}
				else {
					parseBracket(res, '(', ')');
					continue;	
				}
			}

			if (read('[')) {
				parseBracket(res, '[', ']');
				continue;
			}
		
			// In data mining, '~' and '_' are accepted as misread dashes.
			if (   read('-') 
			    || (dataMining && (read('~') || read('_')))) {

				//-, separator
				if (close != '\0' && read(',')) return res;
				
				// prev() is the dash character just read; reading it again swallows a doubled
				// dash, so "--" or "__" yields one Separator.
				read(prev()); 
				res.add(new Separator('-'));
				continue;
			}

			// Sets the shared relative-stereo flag and emits no token; because the pattern ends in
			// '-', readDashed also accepts "rel -".
			if (read("rel-")) {
				NameToStructure.getState().rel = true;
				continue;
			}

			//lambda$l^{6} (from chemical abstracts)
			if (read("$l")) {
				// parseLambda accepts both "$l6" and "$l^{6}"; the valence is wrapped in its own
				// locant list.
				int valence = parseLambda();
				LocantList l = new LocantList();
				l.tryAddLocant(new LambdaValence(valence));
				res.add(l);
				continue;
			}		
			
			//lambda valence
			if (read('λ') || read("lambda")) {
				// Spaces are allowed between the lambda sign and its number.
				skipSpaces();
				int valence = readCodedInt();
				LocantList l = new LocantList();
				l.tryAddLocant(new LambdaValence(valence));
				res.add(l);
				continue;
			}
			
			// Zero-width spaces are kept as separators, the same character as tokenSeparator.
			if (read('\u200B')) {
				res.add(new Separator('\u200B'));
				continue;
			}
			
			if (read('/')) {
				res.add(new Separator('/'));
				continue;
			}
			
			// A leading '‾' or '+' here is reported as a prefix error quoting the text read so
			// far.
			if (read('‾') || read('+')) {
				throw new NamePrefixException(source.getReadText());
			}
			
			// Only when the global state's language is "ja" is a bare 'H' kept as a SpecialStr
			// token.
			if ("ja".equals(NameToStructure.getState().language)) 
				if (read('H')) {
					res.add(new SpecialStr("H"));
					continue;
				}
			
			// Nothing matched: the unknown text is cut at the next point the word lexer
			// recognises, then reported.
			String token = unknownToken();
			checkMissingLanguageLicense(token);
			char firstUnknown = token.charAt(0);
			// Unknown text starting with a letter is reported as an unknown word; anything else is
			// a format error quoting the rest of the input.
			if (Character.isLetter(firstUnknown)) 
				throw new UnknownTokenException(token, alreadyLexed());
			else {
				String remainder = source.remainder();
				checkMissingLanguageLicense(remainder);
				throw new NameFormatException("Unrecognized name format: '"
						+ remainder + "'");
			}
		}

		// The input ran out inside a bracket. This throws unless CAS names are enabled, or data
		// mining has reached end of line; in that case the unclosedBracket marker is appended and
		// parseBracket deals with it.
		if (close != '\0' && !casNames)
			if (!eol() || !dataMining) 
				throw new NamePrefixException(alreadyLexed());
			else 
				res.add(unclosedBracket);
	
		return res;
	}

	/**
	 * A single shared sentinel; parseBracket recognises it by identity, not by value.
	 */
	public static final Token unclosedBracket = new SpecialGroup("[Unclosed Bracket]", "[Unclosed Bracket]");


	/**
	 * Scratch values for the locant being parsed, shared by parseOneLocant, makeLocantObject,
	 * parseLocantList, addCisTrans and readNMCAlkylRange; num is -1 when no number was read.
	 */
	int num, primes;
	Locant locant;
	
	/** if locants are parsed as ring numbering (P2O5)_n, 
	 * the simple numbers are RingNumbers */
	boolean ringNumbering;
	
	private boolean parseRomanNumeral(ArrayList<Token> res) throws NamePrefixException {
		// Nothing is consumed unless the next character is '('.
		if (peek() != '(') return false;
		int value;
		if (read("(IV)")) value = 4;
		else if (read("(III)")) value = 3;
		else if (read("(II)")) value = 2;
		else if (read('I') && peek(1) == ')') value = 1;

		else if (read("IX")) value = 9;
		else if (read("VIII")) value = 8;
		else if (read("VII")) value = 7;
		else if (read("VI")) value = 6;
		else if (read('V') && peek(1) == ')') value = 5;
			
		else if (read("(0)")) value = 0;
		else return false;
		
		// Only "(0)" produces a token; a nonzero value such as "(II)" stops lexing with a prefix
		// error.
		if (value != 0)
			throw new NamePrefixException(alreadyLexed());
		
		res.add(new RomanNumber(value));
		return true; 
	}

	/**
	 * Reads a closing bracket, takes a break in nice cases if data mining.
	 */
	private boolean closeBracket(char close, ArrayList<Token> res) {
		// The expected close ends the group. Any other closing bracket is an error outside data
		// mining. In data mining it closes a nested group as if it matched, and at top level it is
		// skipped.
		if (read(close)) return true;
		
		//problem if close is ] and we read ) direct bracket case
		if ((read(')') || read('}') || read(']'))) {
			if (!dataMining) {
				if (close == '\0') 
					throw new N2SRuntimeException("Closing bracket with no corresponding opening bracket: " + prev());
				else 
					throw new N2SRuntimeException("Mismatched brackets: " + correspondingOpeningBracket(close) + "..." + prev());
			}
			
			// Inside a group, any closing bracket is accepted as the group's close.
			if (close != '\0') return true; //it has to match other brackets
			// At top level a stray close right after a lone locant list and before a space is
			// treated as a missing opening bracket.
			if (res.size() == 1 && peek() ==  ' ') { //a name of a locant in brackets like (N-benzyl(N-methyl(formamido)))
				Token token = res.get(0);
				if (token instanceof LocantList) 
					throw new N2SRuntimeException("Missing opening bracket");
			}
		}
		return false;
	}

	/**
	 * Used only to build the mismatch message.
	 */
	private char correspondingOpeningBracket(char close) {
		switch (close) {
		case ')': return '(';
		case ']': return '[';
		case '}': return '{';
		default:
			throw new RuntimeException("Not a bracket: " + close);
		}
	}

	/**
	 * Also maps '/' to itself, because parseFusedLocants accepts fusion descriptors written
	 * between slashes.
	 */
	private char correspondingClosingBracket(char open) {
		switch (open) {
		case '(': return ')';
		case '[': return ']';
		case '{': return '}';
		case '/': return '/';
		default:
			throw new RuntimeException("Not a bracket: " + open);
		}
	}

	private boolean isCloseSquareBracket(char c) {
		// The data-mining extras are characters OCR produces in place of a closing bracket.
		if (c == ']') return true;
		
		if (!dataMining) return false;
		
		/* other closing bracket like solutions:
		 * 2-(isothiocyan-methylphenyl)HCl)methane-oxyl radical 
		 * (3-chloranyl-5-(2-oxidanyl-phenyl)benzene)oxyl radical
		 * 2-Cyan)-phenylamin
		 *  Cyclohexan2-ol
		 */
		return    c == ')' || c == 'J' || c == 'j' 
				|| c == 'l';
	}

	private boolean ignoreIrrelevantCharacters(ArrayList<Token> tokens) {
		// Each listed form is a rotation or racemate mark that produces no token.
		if (   read("(+)") || read("(-)") || read("(+ )") || read("( +)")
			|| read("(- )") || read("( -)")
			|| read("(+/-)") || read("(+-)")
			|| read("(+ -)")
			|| read("(.+-.)") || read("(.+ -.)")
			|| read("(±)")) {
			// After the mark, a directly following '-' is consumed together with one optional
			// space; if a space follows the mark instead, nothing more is consumed.
			if (!read(' ') && read('-')) read(' '); 
			return true;				
		}
		return false;
	}

	private static boolean endsWithStereo(ArrayList<Token> tokens) {
		// A trailing "-" Separator is skipped, so "(R)-" still counts as ending in a stereo list.
		if (tokens == null || tokens.isEmpty()) return false;
		Token last = tokens.get(tokens.size() - 1); 
		if (last.is("-") && tokens.size() >= 2) 
			last = tokens.get(tokens.size() - 2);
		return isStereo(last);
	}

	private static boolean isStereo(Token token) {
		if (!(token instanceof LocantList)) return false;
		LocantList l = (LocantList) token;
		return l.isStereo();
	}

	/*
	 * Parse a bracket.
	 *
	 * Close the bracket at one of the following:
	 * - the closing object: ')' ']' '}'
	 * - the reader has nothing more to parse
	 */
	private void parseBracket(ArrayList<Token> res, char open, char close) 
			throws NameFormatException {
		// The number of skipped spaces is kept so that a dropped unclosed bracket can be counted
		// with them.
		int skippedSpaces = skipSpaces(); 
		
		ArrayList<Token> inside = parseName(close);
		
		// An unclosed bracket at the very start of the name: its content is kept without the
		// bracket and its marker is removed.
		if (res.isEmpty()
		&& inside.size()>=2 && inside.get(inside.size() - 1) == unclosedBracket) {
            
            // Only one such skip is tolerated per name; a second one is a prefix error.
            if (NameToStructure.getState().skippedChars > 0) 
                throw new NamePrefixException(alreadyLexed());
                
			// Counts the opening bracket plus the spaces after it; for "( abc" that adds 2.
			NameToStructure.getState().skippedChars += 1 + skippedSpaces;
			inside.remove(inside.size() - 1);
			res.addAll(inside);
			return;
		}
		
		// When avoidBrackets says so, the contents are merged into the outer list and no
		// BracketToken is made.
		if (avoidBrackets(inside, res, open, close)) {
			res.addAll(inside);
		}
		else {
			// The group may also have ended because the input ran out, so the last character read
			// tells whether the bracket was really closed.
			boolean closed = prev() == close;
			// Only an empty, closed pair such as "()" is rejected; an empty unclosed one still
			// becomes a BracketToken.
			if (inside.isEmpty() && closed) throw new RuntimeException("Empty brackets");
			res.add(new BracketToken(open, close, inside, closed));
		}
	}

	/**
	 * False means we make a BracketToken and remove more of the brackets later.
	 * @param inside tokens inside the brackets
	 * @param res tokens before the brackets
	 */
	private boolean avoidBrackets(ArrayList<Token> inside, ArrayList<Token> res, char open, char close) {
		//(1-aminobutyloxy)ethane
		if (   inside.size() == 3 
			&& inside.get(0) instanceof LocantList 
			&& inside.get(1) instanceof Separator
			&& inside.get(2) instanceof LocantList)
			return true;
		
		//(CH3)2
		if (allHydro(inside)) return true;
		
		// Every test below needs exactly one token inside the brackets.
		if (inside.size() != 1) return false;
		Token t = inside.get(0);
		// A fusion descriptor such as "[b]" never needs its own bracket token.
		if (t instanceof FusionDescriptor) return true;
		
		if (t.getLocantListType() == 12 && open != '[') { //in brackets, the locants are stereo descriptors in this case: (3E)

			//(e)-2-fluoroethyl protect stereo bracket
			LocantList ll = (LocantList) t;
			// A lone locant that can be read as a stereo descriptor is replaced by its
			// StereoNumber form in place.
			if (ll.size() == 1) {
				Locant l = ll.getLocant(0);
				StereoNumber sn = l.toStereoNumber();
				if (sn != null) {
					ll.getLocantsList().set(0, sn);
				}
			}
			  
			
			// The list records its brackets, so the bracket information survives the flattening.
			ll.setBrackets(open,close);
			return true;
		}
		
		// Single hydro and carbon-count tokens are also merged into the outer list.
		if (t instanceof Hydro) return true;
		if (t instanceof CarbonCountRange) return true; // C-13
		
		// Last case: merge when nothing precedes or the preceding token is neither an EndingToken
		// nor a Separator, and the single token has locant-list type 0 or is "an" or "yl".
		return    (res.size() == 0 
				|| !(res.get(res.size() - 1) instanceof EndingToken
			|| res.get(res.size() - 1) instanceof Separator)) 			&& (t.getLocantListType() == 0 || t.is("an") || t.is("yl"));
	}

	private boolean allHydro(ArrayList<Token> tokens) {
		// An empty list returns false, so empty brackets are never flattened as hydro groups.
		if (tokens.isEmpty()) return false;
		for (Token inside : tokens) {
			if (!(inside instanceof Hydro)) return false;
		}
		return true;
	}

	/**
	 * @param res list of processed tokens. The locants are added here.  
	 * @param close Missing closing bracket: ')' ']' '}' or 0
	 */
	private boolean parseLocants(ArrayList<Token> res, char close) {
		// Word-like prefixes such as "cis-", "sym-" or "D-" are tried before numeric locants.
		Locant specialLocant = parseSpecialLocant(res);
		if (specialLocant == Locant.ignoredLocant) {
			// "cis/trans" is consumed and no token is emitted for it.
			return true;
		}
		if (specialLocant == null) return parseLocantList(res, close);
		
		LocantList l = new LocantList();
		l.tryAddLocant(specialLocant);
		res.add(l);
		// The special prefix swallowed its dash; stepping back lets the main loop emit the '-'
		// Separator, so "cis-2-butene" yields cis, '-', 2, ...
		if (prev() == '-') source.move(-1);
		return true;
	}

	/** Returns true if some locants were added to res. */
	boolean parseLocantList(ArrayList<Token> res, char close) {
		// Loops over comma-separated locants, and each parseOneLocant call sets num, primes and
		// locant. Returns early with a FusionDescriptor when the numbers turn out to be the
		// locants of a fusion such as "[2,3-b]".
		boolean foundSomething = false;
		// Reset per list, because parseOneLocant switches ring numbering on only once it has seen
		// a ring-style locant.
		ringNumbering = false;
		boolean complexLocant = false;
		
		LocantList l = new LocantList();
		locant = null;
	
		while (source.hasMore()) {
			
			// True means parseOneLocant consumed input and added tokens itself (percent, carbon
			// ranges), so nothing goes into this list.
			if (parseOneLocant(res, close, l)) {
				foundSomething = true;
				continue;
			}
			
			// Nothing was read, so only list punctuation can continue the list.
			if (num == -1 && locant == null) {
				if (   read(',') 
					|| ((ringNumbering || peek(1) != ' ') && read('.'))) {
					skipSpaces();
					continue;
				}
				
				//1'',2''
				//make complex locants from 1,2' = 1'1,2'2
				int size = l.getLocantsList().size();
				// A ':' after an even number of locants marks complex locants, which are paired up
				// after the loop.
				if (size > 0 && size % 2 == 0) {
					if (read(':')) {
						complexLocant = true;
						skipSpaces();
						continue;
					}
				}
			
				// No locant and no list punctuation: the list ends here.
				break;
			}
		
			// Turns num and primes into a Locant when parseOneLocant did not build one itself.
			makeLocantObject();
			
			//possible fusion descriptor: (4-5)benzo
			if (peek() == '-' && l.getLocantsList().size()>=1 && lookaheadFusion(close)) {
				// Consumes the '-'; lookaheadFusion has already checked what follows.
				read();
				skipSpaces();
				
				char[] fusionLetters = parseFusionLetters(read());
				// The fusion gets all earlier locants plus the current one: for "[2,3-b]", the
				// locants are {2,3} and the letters are {b}.
				int[] locants = new int[l.getLocantsList().size()+1];
				for (int i=0; i<locants.length - 1; i++) 
					locants[i] = l.getLocant(i).getValue();
				locants[locants.length-1] = locant.getValue();
				
				FirstOrderFusion fusion = new FirstOrderFusion(locants, fusionLetters);
				
				// A fusion descriptor directly before this one is extended instead of starting a
				// new one.
				if (!res.isEmpty() && res.get(res.size()-1) instanceof FusionDescriptor) {
					((FusionDescriptor)res.get(res.size()-1)).add(fusion);
				}
				else {
					res.add(new FusionDescriptor(fusion));
				}
	
				// An optional ':' after the fusion letters is consumed and dropped.
				optional(read(':'));
				return true;
			}

			addLocant(l, locant);
		}
		
		if (complexLocant) {
			l = makeComplexLocant(l);
		}
		// A single locant followed by H, for example "2H" or "2-H", becomes a Hydro token, and a
		// trailing comma and spaces are swallowed.
		if (l.size() == 1 && (  read('H') || read('h') 
							 || read("(H)") || read("-H"))) {
			Hydro h = new Hydro(l);
			res.add(h);
			read(',');
			skipSpaces();
			return true;
		}
		if (l.hasLocant()) {
            res.add(l);
            return true;
        } 
		// The list can be empty even though something was consumed, for example a percent sign, so
		// consumption is reported separately.
		return foundSomething;
	}

	/**
	 * Don't do anything with it. Used to look ahead and see whether we can just
	 * treat the stuff before the dash as locant list.
	 *
	 * [a,b,c]-
	 * [6,7]fused
	 * (10,11)-
	 *
	 */
	private boolean lookaheadFusion(char close) {
		// Looks ahead without consuming, starting after the character at offset 0 (the '-', '[' or
		// '/'). It accepts fusion letters, where a run of consecutive letters like "bcd" counts as
		// one entry, separated by commas and optional spaces. Returns true only if the close
		// character, a close-square-like character or ':' follows.
		int next=1;
		
		do {
			if (peek(next) == ' ') next++;
			if (!isFusedLetter(peek(next))) return false;
			next++;
			while (peek(next) == peek(next - 1) + 1) next++;
		}
		while (peek(next++) == ',');
		
		// The loop condition increments next once more on its final test, so this undoes that
		// step.
		next--;
		if (peek(next) == ' ') next++;
		
		return peek(next) == close || isCloseSquareBracket(peek(next)) || peek(next) == ':';
	}

	private void addLocant(LocantList list, Locant locant) {
			// Unlike tryAddLocant used elsewhere, this always calls addLocant.
			list.addLocant(locant);
	}

	private void makeLocantObject() {
		// If parseOneLocant built the locant already, only the primes are attached; otherwise the
		// plain number becomes a RingNumber in ring mode or a SimpleLocant.
		if (locant != null) {
			locant.setPrimes(primes);
		}
		else if (ringNumbering) {
			locant = new RingNumber(num);
		}
		else {
			locant = new SimpleLocant(num, primes);
		}
	}

	/** Parses only one locant. For external use */
	Locant parseLocant() {
		// Runs the same code as list parsing, with no token list, no close character and no
		// previous locants, and reads the result from the shared fields.
		parseOneLocant(null, '\0', null);
		makeLocantObject();
		return locant;
	}

	/**
	 * Parse simple locant: numbers and prefixes.
	 *
	 * Try to be efficient, especially avoid all regular expressions!
	 *
	 * @param res list of read tokens in the brackets
	 * @param close the character to close the brackets: )]}
	 * @return true if the input was consumed and handled without producing a locant
	 */
	private boolean parseOneLocant(ArrayList<Token> res, char close, LocantList previousLocants) {
		// Fills the fields num, primes and locant instead of returning the locant. Each branch
		// below handles one written form and most end with return false. Only percent signs and
		// carbon-count ranges return true, after adding tokens to res themselves.
		primes = 0;
		
		//Greek letters are accepted as locants
		locant = parseGreekLetter();
		// Greek letters can take primes too, for example "α'".
		if (locant != null) {
			primes = parsePrimes();
			if (primes != 0) locant.setPrimes(primes);
			return false;
		}
		
		// Inside a bracket, "(+2" gives the ion charge +2.
		if (prev() == '(' && read('+')) {
			int charge = readInt();
			skipSpaces();
			locant = new IonNumber(charge);
			return false;
		}
		
		// A negative charge needs a one-character number followed by ')', as in "(-2)", giving
		// IonNumber(-2).
		if (prev() == '(' && peek(2) == ')' && read('-')) {
			int charge = readInt();
			skipSpaces();
			locant = new IonNumber(-charge);
			return false;
		}
		
		// Only acts in ring-numbering mode, where it fills locant directly.
		if (readMessedUpVonBayer()) return false;
		
		// In ring mode a leading '0' gives RingNumber(0, n) when the int read is positive.
		if (ringNumbering && peek() == '0') {
			num = readOptionalInt();
			if (num > 0) {
				locant = new RingNumber(0, num);
				return false;
			}
		}
		else num = readOptionalInt();
			
		if (num != -1) {
			// A superscript after the number makes a superscript locant, e.g. "1²"; "3¹,⁵" becomes
			// RingNumber(3,1,5).
			int sup = readOptionalSuperscriptInt();
			if (sup != -1) {
				if (read(',')) {
					int sup2 = readOptionalSuperscriptInt();
					if (sup2 != -1) {
						locant = new RingNumber(num, sup, sup2);
						return false;
					}
					else {
						// No second superscript follows, so the comma is put back for the list
						// loop.
						move(-1);
					}
				}
				
				locant = superscriptLocant(num, sup);
				return false;
			}
		}
		
		if (num != -1) {
			skipSpaces();
			// A percentage is accepted only at the end of the input. Trailing space and comma
			// tokens are removed, and true is returned so that no locant is added.
			if (!dataMining && (read('%') || read("+%"))) {
				if (!eol()) throw new RuntimeException("Percentage");
				while (!res.isEmpty()) {
					Token last = res.get(res.size() - 1);
					if (last.is(" ") || last.is(",")) res.remove(res.size() - 1);
					else break;
				}
				return true;
			}
		}
		// Handles "2-4C-alkyl" before the atom-locant code can read the 'C'.
		if (readNMCAlkylRange(res)) return true;
		
		// ortho, meta and para, or their initial letters in the forms the read helpers accept, map
		// to the numbers 2, 3 and 4.
		if (num == -1) {
			if (   read("ortho", "-", ",", " ") || read("o", "-", ",", "'", " ") 
				|| readToEnd("o")) 
				locant = new SimpleLocant(2, true);
			else if (   read("meta", "-", ",", " ") || read("m", "-", ",", "'", " ") 
					|| readToEnd("m"))
				locant = new SimpleLocant(3, true);
			else if (   read("para", "-", ",", " ") || read("p", "-", ",", "'", " ") 
					|| readToEnd("p"))
				locant = new SimpleLocant(4, true);	
		}

		// An atom-locant start letter such as N, O, S or C, followed by a character isAtomLocant
		// accepts, starts an atom locant such as "N1" or "N-".
		if (    num == -1 && locant == null 
				&& isAtomLocant(peek(), 1, true)) {
			char atom = read();
			//n-acetyl = N-acetyl
			if      (atom == 'n') atom = 'N';
			else if (atom == 'c') atom = 'C'; //carbo-
		
			// Spaces between the atom letter and its primes or number are allowed.
			skipSpaces();	
			primes = parsePrimes();
			num = readOptionalIntOCR();
			int indexPrimes = 0;
			if (num != -1) indexPrimes = parsePrimes();
	
			// The atom's number may be written as "(sup 2)", between matching '*', '~' or '<'/'>'
			// delimiters, or as "^2" or "^{2}".
			if (num == -1 && read("(sup")) {
				skipSpaces();
				num = readInt();
				mustRead(')');
			}
			
			if (num == -1 && (lookahead('*') || lookahead('~') || lookahead('<'))) {
				char separator = read();
				num = readInt();
				char closing = separator == '<' ? '>' : separator;
				mustRead(closing);
			}
			
			if (num == -1 && read('^')) {
				char last = read('{') ? '}' : 0;
				num = readInt();
				if (last != 0) mustRead(last);
			}
			
			//carbon count range: C1-4, C1 to C4
			if (   atom == 'C' && num != -1
				&& (   isDashOCR(peek()) && isRangeEnd(1)
					  || (peek("- ") || peek("_ ")) && isRangeEnd(2)
					  || (peek(" - ") || peek(" _ ")) && isRangeEnd(3))
				    || peek(" to ") && isRangeEnd(4)) {
				
				// A carbon atom with a number followed by a dash and a nonzero end, such as "C1-4"
				// or "C1 - C4", becomes CarbonCountRange(1,4). The end may also be written after "
				// to ".
				if (!read(" to ")) {
					skipSpaces();
					char sep = read();
					assert(isDashOCR(sep));
				}
					
				skipSpaces();
				optional(read('C'));
				final int num2 = readIntOCR();
				res.add(new CarbonCountRange(num, num2));
				optional(read("的"));
				return true;
			}
		
			// With no number, a Greek letter may follow the atom, giving an AtomLocant that wraps
			// it.
			if (num == -1) locant = parseGreekLetter();
			
			if (locant != null) {
				locant = new AtomLocant(locant, atom);
			}
			else if (num == -1) {
				// "S(-)" or "S(+)" is taken as the stereo descriptor S instead of a sulfur locant.
				if (atom == 'S' && (read("(-)") || read("(+)"))) {
					locant = StereoNumber.S;
				}
				else {
					locant = AtomLocant.create(atom);
				}
			}
			else {
				locant = AtomLocant.create(num, atom, primes, indexPrimes);
			}
		}
		else if (num != -1 || locant != null) { //not atom locant, but superscript
			// A plain number or a Greek locant may carry primes, as in "3.\"".
			primes = parsePrimes(); //3."
		}

		//Impossible in systematic nomenclature for real compounds
		if (num != -1 && peek() >= 'a' && peek() < 'h' && peek() != 'e') { //"[:;]" is impossible here, "h" starts bismuthanidene and "i" means iso
			// A number followed directly by a letter from a to g, except e, is folded into the
			// number when the letter is not part of a word: "3a," gives 3*100+1 = 301 and "4b"
			// gives 402.
			char next = peek(1);
			if (!isLatinLowerCase(next) || next == 'r' || next == 's') { //dimethylpropylamine is not (2,3)-dimethyl(propyl)amine
				num *= 100;
				num += (read() - 'a' + 1);
			}
		}

		if (primes == 0 && num != -1) primes = parsePrimes(); //3"', "2''-methyl", "1''-methylene"

		// a^c
		if (   read('^') || peek("<") 
			|| (peek("*") || peek("~")) && isCommaLike(peek(2))) {
			// A superscript or bracketed ring numbering needs a preceding number.
			if (num == -1) throw new N2SRuntimeException("Unexpected superscript");
			// For example "1^{2,5}" gives RingNumber(1,2,5) and switches ring numbering on.
			locant = parseRingNumbering(num);
		}

        //3a, 2S, R
		char stereo = stereoLetter(num > 0);
		
		// A bare S directly followed by another stereo letter makes the locant number 5 carrying
		// the second letter.
		if (num == -1 && stereo == 'S') {
			char stereo2 = stereoLetter(true); //S,R
			if (stereo2 != 0) {
				num = 5; stereo = stereo2;
			}
		}
		
		// For "2(R)", the stereo descriptor 2R goes into its own list ahead of the current one,
		// and the plain number 2 is kept as an ordinary locant below.
		boolean duplicateLocant = false;

		//does not start with a number, but has (R) in brackets, like (R)-2-butyne
		//the thing is written in the first bracket, like (4R)-2-butyne
		if (num != -1 && stereo == 0) {
			if (read("(R)")) stereo = 'R';
			else if (read("(S)")) stereo = 'S';
			duplicateLocant = true;
		}
		
		if (stereo != 0) {
			skipSpaces();
			boolean relative = false;
			// A '*' after R, S, r or s marks the descriptor as relative.
			if ("RSrs".indexOf(stereo) != -1 && read('*')) relative = true;
			if (locant != null) {
				locant = new StereoNumber(locant, stereo, relative);
			}
			else {
				// A letter with no number gets number 1 and is flagged empty, so it is still told
				// apart from a real "1R".
				boolean empty = num == -1;
				if (num == -1) num = 1; //S/R from ; //1,1-
				locant = new StereoNumber(num, stereo, relative, empty);
			}
			
			// A "-cis" or "-trans" after the descriptor sets an extra flag on the same
			// StereoNumber.
			if (read("-cis")) {
				((StereoNumber)locant).setExtraCis();
			} else if (read("-trans")) {
				((StereoNumber)locant).setExtraTrans();
			}
			
			// The stereo locant has already been added, so the shared field is cleared and the
			// plain number continues through the branches below.
			if (duplicateLocant) {
				res.add(LocantList.simpleList(locant));
				locant = null;
			}
		}
		
		//0bar-barium, 1'-methyl (enantiomers for tartarate)
		if (locant == null && num != -1) {
			// Only a bare number reaches these suffix forms. "2+" and "2-)" become charges; "2-N"
			// becomes an atom locant and also turns the list's earlier simple locants into N
			// locants.
			if (read('+')) locant = new IonNumber(num);
			else if (peek(1) == ')' && read('-')) locant = new IonNumber(-num);
			//2N-methyl; (4,?)-, 4D- (later, the D or d is matched), 3J-
			else if (isAtomLocant(peek(1), 2, false) && read('-')) { 
				// The uppercase atom letter after the dash is consumed, and the primes already
				// read move onto the new atom locant.
				char atom = read();
				locant = AtomLocant.create(num, primes, atom);
				primes = 0;
				addAtomToPreviousLocants(atom, previousLocants);
			}
			else if (read("$l")) { //$l^{x} valence, (ref. Chemical Abstracts)
				// "3$l6" or "3$l^{6}" gives a locant with a nonstandard valence.
				int valence = parseLambda();
				locant = new NonStdValenceLocant(num, 0, valence);
			}
			else if (read('λ') || read("lambda") || read("-lambda")) {
				// Same as above for the λ sign or the word lambda, optionally with a leading dash.
				skipSpaces();
				int valence = readCodedInt();
				locant = new NonStdValenceLocant(num, 0, valence);
			}
			else if (read('α') || (peek("-α)") && read("-α"))) {
				// α and β after a number are stored as the letters 'a' and 'b', and a dashed form
				// is accepted only right before ')'.
				locant = new SimpleLocant(num, 'a');
			}
			else if (read('β') || (peek("-β)") && read("-β"))) {
				locant = new SimpleLocant(num, 'b');
			}
			else if (read("-cis")) {
				// "2,3-cis" replaces the previous single locant with a CisTrans pair; otherwise a
				// cis StereoNumber is made.
				locant = addCisTrans(previousLocants, true);
			}
			else if (read("-trans")) {
				locant = addCisTrans(previousLocants, false);
			}
			else if (read("-exo")) {
				// exo and endo are kept as named stereo descriptors on the number.
				locant = new StereoNumber(num, "exo");
			}
			else if (read("-endo")) {
				locant = new StereoNumber(num, "endo");
			}
			else if (   peek() == '.' //1.2.
					 && res.isEmpty() 
					 && close != 0 && locant == null) { //(1.)-
				
				// "(1." at the start of a bracket group switches ring numbering on for the rest of
				// this list.
				locant = new RingNumber(num);
				ringNumbering = true;
			}
		}
	
		return false;
	}
	
	private Locant superscriptLocant(int num, int sup) {
		// In ring mode the superscript becomes part of a RingNumber; otherwise it is a superscript
		// on a simple locant.
		if (ringNumbering) return new RingNumber(num, sup);
		return SimpleLocant.withSuperscript(num, sup);
	}

	private boolean isRangeEnd(int index) {
		// An optional 'C' before the end number is skipped; the end must be a digit other than
		// '0', where OCR digit forms also count.
		if (peek(index) == 'C') ++index;
		return isNumOCR(peek(index)) && peek(index) != '0';
	}

	//2-4C-alkyl
	private boolean readNMCAlkylRange(ArrayList<Token> res) {
		// Needs a number already read and at least a LocantList followed by "-" before it. The
		// earlier list and the dash are then replaced by one range: "2-4C" gives
		// CarbonCountRange(2,4).
		if (num != -1 && res != null && res.size() >= 2) {
            if (peek() != 'C') return false;
			char c = read();
			assert (c == 'C');
			
			if (!res.get(res.size() - 1).is("-")) return false;
			if (!(res.get(res.size() - 2) instanceof LocantList)) return false;
			int previous = ((LocantList)res.get(res.size() - 2)).getSimpleLocantValue();
			if (previous < 0) return false;
			
			res.set(res.size() - 2, new CarbonCountRange(previous, num));
			res.remove(res.size() - 1); //remove -
			return true;
		}
		return false;
	}

	private Locant addCisTrans(LocantList previousLocants, boolean isCis) {
		// A previous list holding one non-stereo locant is merged with the current number into a
		// CisTrans pair. num is reset and null returned, so no other locant is built.
		if (previousLocants.size() == 1) {
			Locant locant1 = previousLocants.getLocant(0);
			if (!locant1.isStereo()) {
				Locant locant2 = new SimpleLocant(num);
				CisTrans cisTrans = new CisTrans(isCis, locant1, locant2);
				ArrayList<Locant> locants = previousLocants.getLocantsList();
				locants.set(0, cisTrans);
				num = -1;
				return null;
			}
		}
		if (isCis) {
			return new StereoNumber(num, "cis");
		}
		return new StereoNumber(num, "trans");
	}

	private void addAtomToPreviousLocants(char atom, LocantList previousLocants) {
		// Every SimpleLocant already in the list is wrapped as an atom locant on the same atom;
		// other locant kinds are left as they are.
		if (previousLocants == null) return;

		ArrayList<Locant> locants = previousLocants.getLocantsList();
		for (int i = 0; i < locants.size(); i++) {
			Locant locant = locants.get(i);
			if (locant instanceof SimpleLocant) {
				locants.set(i, new AtomLocant(locant, atom));
			}
		}
	}

	private boolean isDashOCR(char c) {
		//underscore is accepted as a misread dash
		return c == '-' || c == '_';
	}
	
	private boolean isNumOCR(char peek) {
		// Besides ASCII and subscript digits, any character that ocrDigit maps to a digit counts.
		if (peek >= '0' && peek <= '9') return true;
		if (peek >= '₀' && peek <= '₉') return true; //subscript numbers in scanned images
		if (ocrDigit(peek) >= 0) return true;
		return false;
	}

	/** Tries to parse Baeyer numbers written without space or correctly followed by comma */
	private boolean readMessedUpVonBayer() {
		// Only in ring-numbering mode. "12,3" gives RingNumber(1,2,3), and "123,4" gives
		// RingNumber(1,23,4), since readInt takes the rest of the digit run.
		if (!ringNumbering) return false;
		
		char c0 = peek(0);
		char c1 = peek(1);
		char c2 = peek(2);
		char c3 = peek(3);
		// A space after the third character is skipped for the comma test.
		if (c3 == ' ') c3 = peek(4);
		
		if (Util.isDigit(c0) && Util.isDigit(c1)) {
			if (isCommaLike(c2) && Util.isDigit(c3) || Util.isDigit(c2) && isCommaLike(c3)) { //ok, that's my best guess:
				char c = read();
				assert(c == c0);
				int n0 = c - '0';
				
				int n1 = readInt();
				
				c = read();
				assert isCommaLike(c);
				
				skipSpaces();
				int n2 = readInt();
				
				locant = new RingNumber(n0, n1, n2);
				return true;
			}
			else if (Util.isDigit(c2) && c3 == ']') { //2,2-biphenyl-4,4-diamine
				// Three digits directly before ']' are read one digit each, leaving the ']'
				// unread: "123]" gives RingNumber(1,2,3).
				char c = read();
				assert(c == c0);
				
				read();
				read();
				
				int n0 = c0 - '0';
				int n1 = c1 - '0';
				int n2 = c2 - '0';
				locant = new RingNumber(n0, n1, n2);
				return true;
			}
		}
		return false;
	}
	
	private boolean isCommaLike(char c) {
		return c == ','
			|| c == '\'';
	}

	private Locant parseGreekLetter() {
		//Greek letters (IUPAC recommendations 2000). Sigma, Rho and diacritics not used.
		if (   read('α') || (peek(1) == '-' && !eol(2) && (read('a') || read('A')))) {
			// α, β, γ and ω map to the four largest int values in that order. A Latin a, A or c
			// followed by '-' stands in for α or γ, while b or B becomes the atom locant B.
			return new SimpleLocant(Integer.MAX_VALUE - 3);
		}
		else if (read('β')) {
			return new SimpleLocant(Integer.MAX_VALUE - 2);
		}
		else if (peek(1) == '-' && !eol(2) && (read('b') || read('B'))) {
			return AtomLocant.B;
		}
		else if (   read('γ') || readBeforeSymbol("gamma") 
			|| (peek(1) == '-' && !eol(2) && read('c'))) {
			return new SimpleLocant(Integer.MAX_VALUE - 1);
		}
		else if (read("ω")) {
			return new SimpleLocant(Integer.MAX_VALUE);
		}
		else return null;
	}

	/**
	 * Kept for the whole parse: once an R/S pair was seen, a later "SR" or "S/R" also collapses to
	 * '?'.
	 */
	private boolean hadRS = false;
	
	/**
	 * Parse E, Z, R, S, r, s.
	 *
	 * In case of ambiguity, the greedy choice is correct. In case of rsSeparated
	 * names, clearly the second S belongs to the prefix. 4-S-trans means that the
	 * 3rd carbon is S, and there is a trans double bond between C4 and C5. Since
	 * this form is frequently used, and ambiguity is rare, it's much more
	 * practical to make this the default behaviour.
	 *
	 * Chemical Abstracts: E/Z are generally preferred to R/S, thus a descriptor is
	 * rarely, if ever, shown as Z/R or E/S.
	 *
	 * In natural language, sequences like E,Z exist, so these needn't be merged.
	 */
	private char stereoLetter(boolean hasNumber) {
		// Uppercase letters are read greedily: "RS" or "R/S", or ",S" when there is no number,
		// gives '?', and "EZ" or "E/Z" gives '‽'.
		if ("EZRS".indexOf(peek()) != -1) {
			char res = read();
			if (res == 'R' && (read('S') || read("/S") || (!hasNumber && read(",S")))) {
				res = '?';
				hadRS = true;
			}
			if (hadRS && res == 'S' && (read('R') || read("/R"))) {
				res = '?';
			}
			if (res == 'E' && (read('Z') || read("/Z"))) res = '‽'; 
			return res;
		}
		else if ("ezrs".indexOf(peek()) != -1 && !Character.isLetter(peek(1)) 
				&& (hasNumber || !Character.isLetter(peek(-1)))) {
			// A lowercase e, z, r or s counts only when no letter follows, and, without a number,
			// when no letter precedes it either.
			return read();
		}
		else if (peek("all-")) {
			// "all-E" and similar forms return the plain letter.
			if (read("all-E")) return 'E';
			if (read("all-Z")) return 'Z';
			if (read("all-R")) return 'R';
			if (read("all-S")) return 'S';
		}
		
		return 0; //no letter read
	}

	private int parsePrimes() {
		// Double quotes count two each and are read before single quotes: "\"'" gives 3, but "'\""
		// stops after the single quote.
		int primes = 0;
		while (read('"')) primes += 2;
		while (read('\'')) primes++;
		if (primes != 0) skipSpaces(); //3’-methyl cyclohexan-1’-ol
		return primes;
	}

	private static boolean isLatinLowerCase(char c) {
		return c >= 'a' && c <= 'z';
	}
	
	/**
	 * The dashed forms also accept one space before the dash through readDashed. The longer forms
	 * still match after the shorter checks, because "D-" fails on "DL-" when the character after D
	 * is not a dash.
	 */
	private Locant parseSpecialLocant(ArrayList<Token> tokens) {
		if (   read("cis-") || read("cis ") || read("cis(±)")
			|| read("(cis)-")) 
			return StereoNumber.cis;
		if (   read("trans-") || read("trans ") || read("trans(±)")
			|| read("(trans)-")) 
			return StereoNumber.trans;
		if (read("cis/trans") || read("(cis/trans)-")) return Locant.ignoredLocant;		
		if (read("s-") || read("sym-")) return SpecialLocant.sym;
		if (read("as-") || read("asym-")) return SpecialLocant.asym;
		if (read("v-") || read("vic-")) return SpecialLocant.vicinal;	
		if (read("n-")) return SpecialLocant.n;
		if (read("D-") || read("(D)")) return new StereoNumber(4);
		if (read("L-") || read("(L)")) return new StereoNumber(3);
		if (read("DL-") || read("(DL)")) return new StereoNumber(5);
		if (read("d-") || read("(d)")) return lowercaseDL("d", 4, tokens);
		if (read("l-") || read("(l)")) return lowercaseDL("l", 3, tokens);
		if (read("(dl)")) return lowercaseDL("dl", 5, tokens);	
		
		if (read("all-(E)")) return new StereoNumber(null, 'E');
		if (read("all-(Z)")) return new StereoNumber(null, 'Z');
		if (read("all-cis")) return StereoNumber.cis;
		if (read("all-trans")) return StereoNumber.trans;
		
		if (read("(P)")) return StereoNumber.P;
		if (read("(M)")) return StereoNumber.M;
				
		return null;
	}

	public static Locant lowercaseDL(String locant, int stereo, ArrayList<Token> tokens) {
		// If the tokens so far end in a stereo list, the optical-rotation prefix is ignored and no
		// token is added.
		if (endsWithStereo(tokens)) 
			return Locant.ignoredLocant; 
	
		// Without the stereochemistry ambiguity allowance, a lowercase d or l stops lexing with an
		// explanation.
		if (!Ambiguity.stereochemistry.allow())
			throw new RuntimeException("Lowercase dextrorotary (d-) and lextrorotary (l-) prefixes denote optical activity.\n"
					+ "They cannot be systematically used to determine stereochemical configuration.\n"
					+ "If the \u1d05- or \u029f- configuration is intended please use capital letters.");

		return new StereoNumber(stereo);
	}
	
	private Locant parseRingNumbering(int num) {
        // A bracket is optional: "^2" gives superscriptLocant(num, 2).
        char open = peek();
		char close = closingBracket(open);
        
		if (close != 0) move(1); 
		int first = readInt(); 
		
        // Without a bracket only the first number is read.
        if (close == 0)
            return superscriptLocant(num, first);
    
        char c = read();
		// Each number may have its own bracket, as in "*1*,*3*". The first is closed here and the
		// second bracket is opened after the comma.
		if (c == close) { //(1')
			close = 0;
            char next = peek(0);
			if (!isCommaLike(next)) {
				return superscriptLocant(num, first);
			}
			c = read();
		}
        // Between the two numbers there must be a comma or an apostrophe.
        if (!isCommaLike(c)) {
            throw new N2SRuntimeException("Comma or bracket expected in ring number");
		}
        
		skipSpaces();
		
		if (close == 0) {
			open = peek();
			close = closingBracket(open);
			if (close != 0) move(1);
		}
		int second = readInt();
        
        // The final character must close the bracket that opened the second number: "{2,5}" or
        // "*1*,*3*" both pass.
        char closeBracket = read();
		if (closeBracket != closingBracket(open)) {
			throw new N2SRuntimeException(closingBracket(open) + " expected, " + closeBracket + " found");
		}
		
		ringNumbering = true;
		return new RingNumber(num, first, second);
	}

	private static LocantList makeComplexLocant(LocantList l) {
		// Consecutive pairs are joined: 1, 2', 3, 4 become (1,2') and (3,4). An odd count throws.
		ArrayList<Locant> locants = l.getLocantsList();
		if (locants.size() % 2 != 0) throw new N2SRuntimeException("Invalid locant format");
		l = new LocantList();
		int i=0;
		while (i < locants.size()) {
			SimpleLocant l1 = locants.get(i ++).asSimpleLocant();
			SimpleLocant l2 = locants.get(i ++).asSimpleLocant();
			ComplexLocant c = new ComplexLocant(l1, l2);
			l.tryAddLocant(c);
		}
		return l;
	}
	
	private static boolean isAtomLocantStart(char c) {
		return "CNOPScn".indexOf(c) != -1;
	}
	
	/**
	 * Checks whether an atom locant starts with the given character.
	 *
	 * @param c first character
	 * @param offset number of chars to forward from "c". Normally 1.
	 * @param acceptLowerCase true if lowercase letters (like aza-) are accepted
	 */
	private boolean isAtomLocant(char c, int offset, boolean acceptLowerCase) {
		// The following character decides: end of input, a separator, a digit, a prime, E, Z, '('
		// or a Greek letter. A '*', '~' or '<' delimiter before a digit, or an OCR digit followed
		// by a dash after C or c, also counts.
		if (!isAtomLocantStart(c)) return false;
		if (!acceptLowerCase && Character.isLowerCase(c)) return false;
		
		char next = peek(offset);
		if (next == 0) return true;
		if (" \'\"-^,.EZ0123456789⁰¹²³⁴⁵⁶⁷⁸⁹₀₁₂₃₄₅₆₇₈₉(αβγδω".indexOf(next) != -1) 
			return true; 
		else {
			if (    (next == '*' || next == '~' || next == '<') 
				&&  Character.isDigit(peek(offset + 1)))
				return true; // span^1,3-
			if (    (c == 'c' || c == 'C') 
				&&   ocrDigit(next) >= 0
				&&   isDashOCR(peek(offset + 1)))
				return true; // C-12  ==> [13C] carbon 12
			
		}
		
		return false;
	}

	/**
	 * Parses fusion letter descriptors in brackets.
	 *
	 * Single fusion: [a]
	 * Multiple fusion: [a,b,d,e]
	 *
	 * Takes fused names as a list, because there can be more than one fusion.
	 * Checks only the validity of the fusion.
	 */
	private boolean parseFusedLocants(ArrayList<Token> res) {
		// Only taken when the lookahead confirms a fusion pattern, so other '[' text goes to the
		// bracket parser.
		if (!lookahead('[') && !lookahead('/')) return false;
		if (!lookaheadFusion(correspondingClosingBracket(peek(0)))) return false; 
			
		char open = read();
		// In data mining, "[fluor..." is left to the word lexer and the bracket is put back.
		if (dataMining && peek("fluor")) {
			source.move(-1);
			return false;
		}
		
		char close;
		if (open == '[') close = ']';
		else close = '/';
		FusionDescriptor fd = new FusionDescriptor();

		char c;
		while (true) {

			c = read();
			// Every entry must be a fusion letter; "[a,bc]" gives two fusions, {a} and {b,c}, both
			// without locants.
			if (!isFusedLetter(c)) throw new RuntimeException("Wrong fused locant:" + c);
            
			char[] letters = parseFusionLetters(c);
			
			SingleFusion f = new FirstOrderFusion(null, letters);
			fd.add(f);
			
			c = read();
			if (c == close || isCloseSquareBracket(c)) break;
			if (c != ',') throw new RuntimeException("Unexpected fused locant: " + c);
            
			skipSpaces();
		}

		res.add(fd);
		return true;
	}

	private char[] parseFusionLetters(char firstFusionLetter) {
		// The first letter was already read; the following consecutive letters are consumed: after
		// 'b', "cd" gives {b,c,d}.
		int len=0;
		while (peek(len) == firstFusionLetter + len + 1) len++;
		len++; //firstFusionLetter
		
		char[] letters = new char[len];
		letters[0] = firstFusionLetter;
		for (int i=1; i<len; i++) letters[i] = read();
		return letters;
	}

	private boolean isFusedLetter(char c) {
		// Fusion letters are a to l in either case, plus α and β.
		if (c >= 'a' && c <= 'l') return true;
		if (c >= 'A' && c <= 'L') return true;
		if (c == 'α' || c == 'β') return true;
		return false;
	}
	
	/** l^{6} for chemical abstracts. 
	 * Very weird, can be $l^{6} as well. */
	private int parseLambda() {
		// A plain number right after the marker is returned directly; otherwise "^" and a
		// bracketed value are required.
		int res = readOptionalInt();
		if (res != -1) return res;
		
		mustRead('^');
		char open = read();
		// Any pair from closingBracket is allowed, including "*6*" and "<6>".
		char close = closingBracket(open);
		
		if (close == 0) throw new N2SRuntimeException("Bracket expected");
		
		String value = readUntil(close);
		if (value == null) throw new N2SRuntimeException("Missing closing bracket");
		
		return Integer.parseInt(value);
	}
	
	/** (3:1), (7:5), etc */
	private boolean parseRatio(ArrayList<Token> res) {
		// Only the exact five-character form "(d:d)" is accepted, and '?' as the second value
		// gives -1.
		if (peek(0) != '(') return false;
		if (peek(2) != ':') return false;
		if (peek(4) != ')') return false;
		
		char c1 = peek(1);
		char c2 = peek(3);
		
		// Parsing happens before the source moves, so a non-digit leaves the input unconsumed and
		// returns false.
		try {
			int mix1 = Integer.parseInt(c1 + "");
			int mix2 = c2 == '?' ? -1 : Integer.parseInt(c2 + "");
			
			String text = source.remainder().substring(0, 5);
			source.move(5);
			
			Token t = new RatioToken(mix1, mix2);
			t.setName(text);
			res.add(t);
			return true;
		}
		catch (NumberFormatException e) { return false; }
	}
	
	private boolean parseText(ArrayList<Token> res) throws NamePrefixException {
		// NewStructureLexer returns how many characters it consumed; 0 means no word starts here.
		Reader r = source.getReader();
		try {
			int read = NewStructureLexer.addStructures(r, res);
			if (read == 0) return false;
			source.move(read);
			
			char next = peek();
			// When a word ends between two letters, the shared addedSpace separator marks the
			// boundary.
			if (Character.isLetter(next) && Character.isLetter(peek( -1))) 
				res.add(addedSpace);
			
			return true;
		}
		catch (NamePrefixException e) {
			// The nested exception's prefix only covers the word, so the text lexed before it is
			// prepended.
			String prefix = alreadyLexed();
			throw new NamePrefixException(prefix + e.getPrefix(), e.token);
		}
	}

	private boolean readErrorneousClose(ArrayList<Token> tokens, boolean canClose) {
		// In data mining a group that cannot close is left alone; otherwise an 'l' or 'j' after a
		// locant list is consumed as a close.
		if (!canClose && dataMining) return false;
		if (tokens.size() == 0) return false;
		Token last = tokens.get(tokens.size() - 1);
		if (!(last instanceof LocantList)) return false;
		
		return read('l') || read('j');
	}
	private void checkMissingLanguageLicense(String token) {
		// Missing-license reports are skipped while data mining.
		if (dataMining) return;
		
		LanguageRewriter.reportMissingLicense(token);
	}

	/**
	 * One shared instance, appended only by parseText.
	 */
	private static final Separator addedSpace = new Separator(' ');

	/**
	 * The same zero-width space character that the main loop reads as a Separator.
	 */
	public static final char tokenSeparator = 0x200b;
	
	private String unknownToken() {
		// Tries offsets from 1 upward until the word lexer recognises text there. Offsets that
		// raise a prefix error are skipped, and if none matches the whole remainder is returned.
		for (int skip=1; skip < source.remaining(); skip++) {
			Reader r = source.getReader(skip);
			int read;
			try {
				read = NewStructureLexer.addStructures(r, new ArrayList<Token>());
			} catch (NamePrefixException e) {
				continue;
			}
			if (read > 0) {
				return source.remainder(skip);
			}
		}
		
		return source.remainder();
	}

	private char closingBracket(char open) {
		// Besides real brackets, '*' and '~' close themselves and '<' closes with '>'; 0 means not
		// an opening character.
		switch (open) {
			case '(': return ')';
			case '[': return ']';
			case '{': return '}';
			case '*': return '*';
			case '~': return '~';
			case '<': return '>';
			default: return 0;
		}
	}
	
	@Override
	boolean read(String s) {
		if (s.endsWith("-")) 
			return readDashed(s.substring(0, s.length() - 1));
		else return super.read(s);
	}

	private boolean readDashed(String s) {
		// At most one space is allowed before the dash, and the dash is consumed along with the
		// word.
		if (!peek(s)) return false;
		int dist = s.length();
		if (peek(dist) == ' ') dist++;
		if (peek(dist) != '-') return false;
		move(dist + 1);
		return true;
	}

	public static List<String> listTextTokenNames(String name) {
		// The name is standardised and lexed, then the word tokens are collected. An unknown word
		// leads to a foreign-language split; any other parse failure returns an empty list.
		String stdName = NameStandardizer.get(name);
		List<String> res = new ArrayList<String>();
		try {
			List<Token> tokens = NameLexer.parse(stdName, false);
			for (Token t : tokens) {
				addTokens(t, res);
			}
		}
		catch (UnknownTokenException e) {
			String[] tokens = splitForeignLanguageTokens(stdName);
			// If splitting gives more than one piece, the pieces are used; otherwise the unknown
			// token alone is reported.
			if (tokens.length > 1) {
				Collections.addAll(res, tokens);
			}
			else {
				res.add(e.getUnknownToken());	
			}
		} 
		catch (NameFormatException e) { } 
		catch (N2SRuntimeException e) { }
		catch (RuntimeException e) { }
		
		return res;
	}

	private static String[] splitForeignLanguageTokens(String unknownToken) {
		return LanguageRewriter.tokenize(unknownToken);
	}

	private static void addTokens(Token t, List<String> res) {
		// Bracket contents are collected recursively, and separators, numbers and locant lists add
		// no names.
		if (t instanceof BracketToken) {
			for (Token subtoken : ((BracketToken) t).inside) {
				addTokens(subtoken, res);
			}
		}
		else if (t instanceof Separator || t instanceof beldetia.naming.n2s.lexer.data.Number || t instanceof LocantList) {
			return;
		}
		else {
			res.add(t.getName());
		}
	}

}
