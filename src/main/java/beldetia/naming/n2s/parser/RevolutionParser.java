package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.NameToStructure;
import beldetia.naming.n2s.lexer.data.BracketToken;
import beldetia.naming.n2s.lexer.data.EndingToken;
import beldetia.naming.n2s.lexer.data.Hydro;
import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Number;
import beldetia.naming.n2s.lexer.data.Separator;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.naming.n2s.lexer.data.StructureToken;
import beldetia.naming.n2s.lexer.data.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the token list of a name into a tree of structure parts. The name is read left to right
 * as units of "[locants] [multiplier] structure [endings]"; the last unit is the parent, the
 * units before it are its substituents, each attached at its own locants. A bracket is a unit of
 * its own, parsed the same way. Endings become suffixes of the structure they follow, taking the
 * locants and multiplier written right before them; hydro prefixes modify the next structure.
 */
public class RevolutionParser {

	/**
	 * Thrown by tokens that only the parser can turn into a structure (brackets, endings). One
	 * shared instance without stack trace.
	 */
	public static class NeedsParsing extends RuntimeException {
		/**
		 * One shared instance, made without suppression or a writable stack trace, so throwing it
		 * records no stack and keeps no state between throws.
		 */
		public static final NeedsParsing instance = new NeedsParsing();

		private NeedsParsing() {
			super("Token needs parsing", null, false, false);
		}
	}

	public static boolean isEnding(Token t) {
		return t instanceof EndingToken;
	}

	/** True if the token cannot be the parent structure of a name. */
	public static boolean cannotBeParent(Token t) {
		// Only a Str or a bracket can be the parent, and then only if the token itself does not
		// refuse.
		return t.cannotBeParent() || !(t instanceof Str || t instanceof BracketToken);
	}

	private boolean prefixMode;

	/**
	 * @param prefixMode true while looking for the longest convertible beginning of a text
	 * @return the parent part, with its substituents and suffixes
	 */
	public Str parse(List<Token> tokens, boolean prefixMode) {
		this.prefixMode = prefixMode;
		if (tokens == null || tokens.isEmpty()) {
			throw new N2SRuntimeException.ParseException("Empty name");
		}
		Str root = parseGroup(tokens);
		root.isRoot = true;
		root.checkToplevel();
		return root;
	}

	private Str parseGroup(List<Token> tokens) {
		List<Str> units = new ArrayList<>();
		LocantList locants = null;
		int multiplier = -1;
		boolean space = false;
		List<Hydro> hydros = new ArrayList<>();
		List<LocantList> stereos = new ArrayList<>();

		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
			if (t instanceof Separator) {
				if (t.is(" ")) {
					space = true;
				}
				continue;
			}
			if (t instanceof LocantList && ((LocantList) t).isStereo()) {
				stereos.add((LocantList) t);
				continue;
			}
			if (t instanceof LocantList) {
				// A further locant list is merged into the pending one only if that already holds
				// locants. Otherwise the new list replaces it.
				if (locants != null && locants.hasLocant()) {
					locants.tryAddLocant((LocantList) t);
				} else {
					locants = (LocantList) t;
				}
				continue;
			}
			if (t instanceof Hydro) {
				Hydro h = (Hydro) t;
				// A hydro prefix without its own locants takes the pending ones. They are then
				// cleared, so they do not also go to the next structure.
				if (h.getLocants() == null && locants != null) {
					h.setLocants(locants);
					locants = null;
				}
				hydros.add(h);
				continue;
			}
			if (t instanceof Number) {
				Number n = (Number) t;
				// A number directly before an ending is a chain length ("pent" in "pentanol"),
				// unless it is typed as a multiplier or the ending is one that isMultipliedEnding
				// matches. isEnding(null) is false, so isMultipliedEnding never gets a null token.
				if (isEnding(next) && n.getNumberType() != Number.Type.MULTIPLIER && !isMultipliedEnding(next)) {
					// a carbon chain stem ("pent" in "pentan-1-ol")
					units.add(start(chain(n), locants, multiplier, space, hydros));
					locants = null;
					multiplier = -1;
					space = false;
					continue;
				}
				multiplier = n.getData();
				continue;
			}
			if (t instanceof EndingToken) {
				// An ending with no structure before it becomes a structure itself. Otherwise it
				// is a suffix of the last unit and takes the pending locants and multiplier.
				if (units.isEmpty()) {
					Str s = t.toStructure();
					units.add(start(s, locants, multiplier, space, hydros));
				} else {
					Str owner = units.get(units.size() - 1);
					owner.addSuffix(Suffix.create((EndingToken) t, locants, multiplier));
				}
				locants = null;
				multiplier = -1;
				continue;
			}
			Str s;
			if (t instanceof BracketToken) {
				BracketToken b = (BracketToken) t;
				// A bracket that reads as a numbering supplies locants or stereo descriptors, not
				// a group.
				if (b.toNumbering() != null) {
					if (b.toNumbering().isStereo()) {
						stereos.add(b.toNumbering());
					} else {
						locants = b.toNumbering();
					}
					continue;
				}
				// The inside is parsed as a name of its own. Its parent, with its substituents,
				// becomes a single unit here.
				s = parseGroup(b.getInside());
			} else {
				s = t.asStructure();
			}
			if (s == null) {
				throw new N2SRuntimeException.ParseException("Unexpected token: " + t);
			}
			units.add(start(s, locants, multiplier, space, hydros));
			locants = null;
			multiplier = -1;
			space = false;
		}

		if (units.isEmpty()) {
			throw new N2SRuntimeException.ParseException("No structure in name");
		}
		// In prefix mode trailing locants are allowed, since the text may go on past the
		// convertible beginning.
		if (locants != null && locants.hasLocant() && !prefixMode) {
			throw new N2SRuntimeException.ParseException("Locants without structure: " + locants);
		}
		Str parent = units.get(units.size() - 1);
		if (!stereos.isEmpty()) {
			// the descriptors are kept on the parent; the structure is built without them
			for (LocantList l : stereos) {
				parent.addStereo(l);
			}
			NameToStructure.getState().warnApproximation("stereo descriptors not applied: " + stereos);
		}
		// Every unit before the last is attached to the parent, in order of the name.
		for (int i = 0; i < units.size() - 1; i++) {
			parent.addSubstituent(null, units.get(i), false);
		}
		return parent;
	}

	private static boolean isMultipliedEnding(Token t) {
		String n = t.getName();
		return n.startsWith("ol") || n.startsWith("one") || n.startsWith("amine") || n.startsWith("oic");
	}

	private Str start(Str s, LocantList locants, int multiplier, boolean space, List<Hydro> hydros) {
		// The fields below are set on a clone, so the token's own structure is left unchanged.
		s = s.clone();
		s.spaceSeparated = space;
		// Locants the structure does not take itself become its attachment locants in the parent.
		if (locants != null && locants.hasLocant() && !s.consume(locants, multiplier)) {
			s.setLocantInParent(locants);
		}
		if (multiplier > 0) {
			s.multiplicity = multiplier;
			// With a multiplier the number of attachment locants must match it: "di" with a single
			// locant is rejected.
			if (s.locantInParent != null && s.locantInParent.size() != multiplier) {
				throw new N2SRuntimeException.ParseException("Locant count " + s.locantInParent
						+ " does not match multiplier " + multiplier + " of " + s.getName());
			}
		}
		for (Hydro h : hydros) {
			s.add(h);
		}
		// The list is shared with parseGroup. Clearing it makes each hydro prefix apply only to
		// the next structure.
		hydros.clear();
		return s;
	}

	/** An unbranched chain of n carbons numbered 1..n. */
	private static Str chain(Number n) {
		int count = n.getData();
		// A length of zero or less is rejected.
		if (count < 1) {
			throw new N2SRuntimeException.ParseException("Invalid chain length: " + n.getName());
		}
		StringBuilder smiles = new StringBuilder();
		StringBuilder labels = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			smiles.append('C');
			// The atoms are labelled with their chain numbers: a length of 3 gives "CCC
			// |$1;2;3$|".
			labels.append(i == 1 ? "" : ";").append(i);
		}
		return new StructureToken(n.getName(), smiles + " |$" + labels + "$|");
	}
}
