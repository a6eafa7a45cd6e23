/*
 * Matches one acid group and works out its name from what sits at each acidic hydroxyl position.
 * During matching, specificCheckMatchedAtom checks each atom at an esterification point. It
 * records whether the atom is a chalcogen, a halogen or a pseudo-halide chain found by findChain,
 * whether it is charged and whether it has lost its hydrogen. These facts accumulate in ohs,
 * halideCount, hydrogen, charge and the halide, pseudoHalide and isAte flags. isAcceptable then
 * rejects unnamed combinations and rewrites suffixName through computeSuffixName; ohs is created
 * only in clone, so matching runs on a clone, and setMolecule must come before makeHalide because
 * inChain reads wholeLength.
 */
package beldetia.naming.s2n;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class Acid extends GroupDictionary.Structure implements Cloneable {
	/**
	 * Atom count of the whole molecule, later reduced by makeHalide for the extra atoms of cyanide
	 * and isocyanate; inChain compares it with the query size.
	 */
	int wholeLength;

	Acid(final int suffix2, final int suffix3, final String suffixName,
			final String prefixName, final String query) {
		super(7, suffix2, suffix3, suffixName, prefixName, query);
		ignoreCharge = true;
		ignoreQueryProperties = true;
		// Only query text containing '=' or '#' gets its hydroxyl oxygens widened into list atoms
		// that also accept the entries of O_OR_REPLACEMENT.
		if (query.indexOf('=') != -1 || query.indexOf('#') != -1) {
			updateQueryForHalides();
		}
	}

	void setMolecule(final Molecule wholePart) {
		wholeLength = wholePart.getAtomCount();
	}

	boolean inChain() {
		return wholeLength > query.getAtomCount();
	}

	/**
	 * Allowed atoms for a widened hydroxyl position, set on query atoms by updateQueryForHalides.
	 */
	private final static int[] O_OR_REPLACEMENT = { 8, 35, 17, 9, 53, 6, 7 };

	void updateQueryForHalides() {
		// Counts down while i > 0, so query atom 0 is never widened even when it is a one-hydrogen
		// oxygen.
		for (int i = query.getAtomCount(); --i > 0;) {
			final MolAtom atom = query.getAtom(i);
			if (atom.getAtno() == Element.O && atom.getQPropAsInt("H") == 1) {
				// The oxygen becomes list atom 128 and loses its hydrogen requirement so atoms
				// from the list match without one; isEsterificationPoint still recognises it
				// through atno 128.
				atom.setAtno(128);
				atom.setList(O_OR_REPLACEMENT);
				atom.setQProp("H", null);
			}
		}
	}

	/**
	 * Set through notEster(); isAcceptable then rejects a match whose suffix1 was moved to 9 by
	 * makeEster while some hydroxyl still kept its hydrogen.
	 */
	private boolean notEster;

	Acid notEster() {
		notEster = true;
		return this;
	}

	private boolean halide = false;
	private boolean pseudoHalide = false;
	/**
	 * Codes recorded by addOH, one per accepted esterification-point atom: atomic numbers, or the
	 * negative pseudo-halide constants; only clone allocates it.
	 */
	private IntVector ohs;

	boolean canHaveSubstituents() {
		return !pseudoHalide;
	}

	public Object clone() throws CloneNotSupportedException {
		final Acid res = (Acid) super.clone();
		// Each clone starts with a fresh, empty ohs so atoms recorded for one match are not seen
		// by another.
		res.ohs = new IntVector();
		return res;
	}

	/**
	 * Number of makeHalide calls; computeSuffixName compares it with ohs.size() to tell an
	 * all-halide group from a mixed one.
	 */
	private int halideCount = 0;
	private boolean isAte = false;
	/**
	 * Decremented once for every matched atom with charge -1, through makeAnion.
	 */
	private int charge;

	private void addOH(final int atno) {
		ohs.add(atno);
		// Every non-chalcogen code, including the negative pseudo-halide codes, also counts as a
		// halide.
		if (!isChalcogen(atno)) {
			makeHalide(atno);
		}
	}

	/**
	 * Builds the final group name or returns null when the recorded atoms have no name here.
	 * Without halides, an esterified or anionic acid takes its -ate/-ite form.
	 */
	private String computeSuffixName() {
		if (!halide) {
			if (isAte) {
				suffixName = toAte(suffixName).intern();
				// A prefix survives only for 'ate' names, made by swapping the final 'e' for 'o':
				// 'sulfuric acid' gives 'sulfate' and prefix 'sulfato', while an '-ite' name drops
				// its prefix.
				if (prefixName != null && suffixName.endsWith("ate")) {
					prefixName = (suffixName.substring(0, suffixName.length() - 1) + 'o')
							.intern();
				} else {
					prefixName = null;
				}
			}
			return suffixName;
		}
		if (halideCount == ohs.size()) {
			// Example: 'benzoic acid' with one chlorine gives acyl 'benzoyl', then 'benzoyl
			// chloride'; several halides are sorted alphabetically and passed to
			// Util.multipliedNames.
			suffixName = acyl(suffixName) + " ";
			final ArrayList<String> suffixes = new ArrayList<String>(ohs.size());
			for (int i = ohs.size(); --i >= 0;) {
				final String suffix = suffix(ohs.get(i)) + "e";
				Util.insertSortedAlphabetically(suffix, suffixes);
			}
			return suffixName + Util.multipliedNames(suffixes);
		}
		// Two or more halides mixed with chalcogens get no name, so isAcceptable rejects the
		// match.
		if (halideCount != 1) {
			return null;
		}
		final int halide = findSingleHalide();
		String base;
		String ending;
		if (suffixName.endsWith("ous acid")) {
			base = suffixName.substring(0, suffixName.length() - 8);
			ending = isAte ? "ite" : "ous acid";
		} else if (suffixName.endsWith("ic acid")) {
			base = suffixName.substring(0, suffixName.length() - 7);
			ending = isAte ? "ate" : "ic acid";
		} else {
			return null;
		}
		// Ensures the linking 'o'. Example: 'phosphoric acid' with one chlorine gives 'phosphor',
		// then 'phosphoro' + 'chlorid' + 'ic acid' = 'phosphorochloridic acid', or
		// 'phosphorochloridate' when isAte is set.
		if (!base.endsWith("o")) {
			base = base + 'o';
		}
		return base + suffix(halide) + ending;
	}

	/**
	 * Returns the first recorded non-chalcogen code; it is called only when halideCount is 1.
	 */
	private int findSingleHalide() {
		for (int atno : ohs.toArray()) {
			if (!isChalcogen(atno)) {
				return atno;
			}
		}
		// Reached only if halideCount was 1 but every recorded atom is O or S.
		throw new RuntimeException("Unsupported halide");
	}

	private static boolean hasOxygen(final IntVector ohs) {
		for (int atno : ohs.toArray()) {
			if (atno == Element.O) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stems lack the final 'e' so callers can append either 'e' or an acid ending; any code
	 * outside the switch, a chalcogen included, throws.
	 */
	private String suffix(final int atno) {
		switch (atno) {
		case Element.F:
			return "fluorid";
		case Element.Cl:
			return "chlorid";
		case Element.Br:
			return "bromid";
		case Element.I:
			return "iodid";
		case Acid.CYANIDE:
			return "cyanid";
		case Acid.ISOCYANIDE:
			return "isocyanid";
		case Acid.ISOCYANATE:
			return "isocyanat";
		case Acid.ISOSELENOCYANATE:
			return "isoselenocyanat";
		case Acid.ISOTHIOCYANATE:
			return "isothiocyanat";
		case Acid.ISOTELLUROCYANATE:
			return "isotellurocyanat";
		case Acid.AZIDE:
			return "azid";
		}
		throw new RuntimeException("Unsupported acid modification: " + atno);
	}

	void makeAnion(final MolAtom atom) {
		// Each anionic position sets suffix1 to 4 and marks the name for its -ate/-ite form.
		setSuffix1(4);
		charge--;
		setAnionNames();
	}

	void makeEster() {
		isAte = true;
		// Only a group still at its constructor value 7 moves to 9 and loses its prefix. A group
		// already set to 4 by makeAnion or to 10 by makeHalide keeps that value, though isAte is
		// still set.
		if (getSuffix1() != 7) {
			return;
		}
		setSuffix1(9);
		setAnionNames();
		prefixName = null;
	}

	/**
	 * Runs for every halide atom. Each call bumps halideCount and may set pseudoHalide, but only
	 * the first sets the halide suffix, seniority and prefix.
	 */
	void makeHalide(final int atomType) {
		halideCount++;
		if (atomType < 0) {
			pseudoHalide = true;
		}
		if (halide) {
			return;
		}
		halide = true;
		setSuffix1(10);
		final String ending = suffix(atomType);
		// Real halides get MAX_SENIORITY minus their Chem seniority, and pseudo-halides get 0;
		// isocyanate and cyanide are then forced above MAX_SENIORITY.
		int halideSeniority = pseudoHalide ? 0 : Chem.MAX_SENIORITY
				- Chem.seniority(atomType);
		switch (atomType) {
		case Acid.ISOCYANATE:
			// The extra atoms of these groups come off wholeLength so they do not make inChain
			// report a chain.
			wholeLength -= 2;
			halideSeniority = Chem.MAX_SENIORITY + 9;
			break;
		case Acid.CYANIDE:
			wholeLength--;
			halideSeniority = Chem.MAX_SENIORITY + 10;
			break;
		}
		setSuffix4(halideSeniority);
		// A carboxylic acid standing alone gets a complex prefix such as 'carbono' + 'chlorid' +
		// 'oyl' = 'carbonochloridoyl'.
		if (!inChain() && "carboxylic acid".equals(suffixName)) {
			prefixName = "carbono" + ending + "oyl";
			complex = true;
		} else if (!inChain() && "carbothioic O-acid".equals(suffixName)) {
			prefixName = "carbono" + ending + "othioyl";
			complex = true;
		} else {
			prefixName = null;
		}
	}

	/** Returns the acyl name belonging to the given acid name. */
	static String acyl(final String suffix) {
		if ("carboxylic acid".equals(suffix) || "carbonic acid".equals(suffix)) {
			return "carbonyl";
		} else if (suffix.endsWith("carbonic acid")) {
			return remove(suffix, "carbonic acid") + "carbonic";
		} else if (suffix.equals("carboximidic acid")) {
			return "carbonimidoyl";
		} else if (suffix.equals("oxalic acid")) {
			return "oxalic";
		} else if (suffix.equals("cyanic acid")) {
			return "carbononitridic";
		} else {
			final String base;
			// Example: 'carbothioic O-acid' contains 'oic ' and gives 'carbothi' + 'oyl' =
			// 'carbothioyl'; 'benzoic acid' gives 'benzoyl'.
			if (suffix.contains("oic ")) {
				base = suffix.substring(0, suffix.indexOf("oic "));
			} else {
				base = remove(suffix, "ic acid"); // removes 'ic acid'
			}
			// Only these exact bases take 'yl', as in 'sulfonic acid' → 'sulfonyl'; a longer base
			// ending in 'sulfon' still gets 'oyl'.
			if (base.equals("sulfon") || base.equals("sulfin")
					|| base.equals("selenon") || base.equals("selenin")
					|| base.equals("telluron") || base.equals("tellurin")) {
				return base + "yl"; // sulfonyl
			} else {
				return base + "oyl";
			}
		}
	}

	int getCharge() {
		return charge;
	}

	/**
	 * Counts matched hydroxyls that kept exactly one hydrogen; getPrefix names them only after
	 * isAte has been set.
	 */
	private int hydrogen = 0;

	void setAnionNames() {
		isAte = true;
	}

	/**
	 * The four sulfur and phosphorus acids use fixed forms. Other names swap 'ic acid' or 'ic
	 * O-acid' for 'ate' and 'ous acid' for 'ite', as in 'acetic acid' → 'acetate'; any other name
	 * throws, including one already converted.
	 */
	private static String toAte(final String suffixName) {
		if ("phosphoric acid".equals(suffixName)) {
			return "phosphate";
		} else if ("phosphorous acid".equals(suffixName)) {
			return "phosphite";
		} else if ("sulfuric acid".equals(suffixName)) {
			return "sulfate";
		} else if ("sulfurous acid".equals(suffixName)) {
			return "sulfite";
		} else if (suffixName.endsWith("ic acid")) {
			return remove(suffixName, "ic acid") + "ate";
		} else if (suffixName.endsWith("ous acid")) {
			return remove(suffixName, "ous acid") + "ite";
		} else if (suffixName.endsWith("ic O-acid")) {
			return remove(suffixName, "ic O-acid") + "ate";
		}
		throw new S2NRuntimeException.UnexpectedFailure("Incorrect acid name: "
				+ suffixName);
	}

	/**
	 * Cuts suffix.length() characters off the end without checking, so it relies on from really
	 * ending with suffix.
	 */
	static String remove(final String from, final String suffix) {
		return from.substring(0, from.length() - suffix.length());
	}

	private boolean isModified() {
		return isAte;
	}

	String getPrefix() {
		if (hydrogen != 0 && isModified()) {
			return Chem.diMultiplier(hydrogen) + "hydrogen ";
		} else {
			return null;
		}
	}

	/**
	 * groupAtoms is indexed by query atom position and holds the target atom index matched to it.
	 */
	MolAtom getMatched(final MolAtom queryAtom, final Molecule m,
			final int[] groupAtoms) {
		return m.getAtom(groupAtoms[query.indexOf(queryAtom)]);
	}

	/**
	 * Inverse of getMatched: returns null when the target atom is not part of this match.
	 */
	MolAtom getMatching(final MolAtom matchedAtom, final Molecule m,
			final int[] groupAtoms) {
		final int index = Util.indexOf(m.indexOf(matchedAtom), groupAtoms);
		if (index == -1) {
			return null;
		}
		return query.getAtom(index);
	}

	boolean isEsterificationPoint(final MolAtom queryAtom) {
		final int atno = queryAtom.getAtno();
		return isChalcogen(atno) && queryAtom.getQPropAsInt("H") == 1
				|| atno == 128;
	}

	private boolean isChalcogen(final int atno) {
		return atno == Element.O || atno == Element.S;
	}

	boolean checkRadical(final MolAtom matched, final MolAtom queryAtom) {
		// Only query atom 0 goes on to the base radical check; any other query atom returns false.
		if (queryAtom != query.getAtom(0)) {
			return false;
		}
		return super.checkRadical(matched, queryAtom);
	}

	/**
	 * findChain reads each array as pairs of bond type and atomic number, walked outward from the
	 * matched nitrogen.
	 */
	private final static int[] CHAIN_azide = { 2, 7, 2, 7 };
	private final static int[] CHAIN_isocyanide = { 2, 6 };
	private final static int[] CHAIN_isotellurocyanate = { 2, 6, 2, 52 };
	private final static int[] CHAIN_isoselenocyanate = { 2, 6, 2, 34 };
	private final static int[] CHAIN_isothiocyanate = { 2, 6, 2, 16 };
	private final static int[] CHAIN_isocyanate = { 2, 6, 2, 8 };
	/**
	 * Negative codes stand in ohs for pseudo-halides; makeHalide treats any negative code as a
	 * pseudo-halide.
	 */
	private final static int AZIDE = -7;
	private final static int CYANIDE = -6;
	private final static int ISOCYANIDE = -5;
	private final static int ISOTELLUROCYANATE = -4;
	private final static int ISOSELENOCYANATE = -3;
	private final static int ISOTHIOCYANATE = -2;
	private final static int ISOCYANATE = -1;

	boolean specificCheckMatchedAtom(final MolAtom matchedAtom,
			final MolAtom queryAtom) {
		final int charge = matchedAtom.getCharge();
		// Atoms that are not esterification points only need to be neutral.
		if (!isEsterificationPoint(queryAtom)) {
			return charge == 0;
		}

		int atno = matchedAtom.getAtno();
		// A carbon here counts as cyanide only when it has a triple bond to a nitrogen; otherwise
		// the atom is rejected.
		if (atno == Element.C) {
			atno = CYANIDE;
			boolean ok = false;
			for (int i = matchedAtom.getBondCount(); --i >= 0;) {
				final MolAtom neighbour = matchedAtom.getLigand(i);
				if (neighbour.getAtno() != Element.N) {
					continue;
				}
				if (matchedAtom.getBond(i).getType() == 3) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				return false;
			}
		}
		if (atno == Element.N) {
			// Chains are tried in order, and the first that fits sets the code. Isocyanide needs
			// its carbon to be terminal, so an N=C=X carbon fails it and reaches the later tests.
			if (findChain(matchedAtom, CHAIN_azide)) {
				atno = AZIDE;
			} else if (findChain(matchedAtom, CHAIN_isocyanide)) {
				atno = ISOCYANIDE;
			} else if (findChain(matchedAtom, CHAIN_isocyanate)) {
				atno = ISOCYANATE;
			} else if (findChain(matchedAtom, CHAIN_isothiocyanate)) {
				atno = ISOTHIOCYANATE;
			} else if (findChain(matchedAtom, CHAIN_isoselenocyanate)) {
				atno = ISOSELENOCYANATE;
			} else if (findChain(matchedAtom, CHAIN_isotellurocyanate)) {
				atno = ISOTELLUROCYANATE;
			} else {
				return false;
			}
		}
		addOH(atno);
		// A charge of -1 makes the group anionic, and any other nonzero charge rejects the atom.
		if (charge == -1) {
			makeAnion(matchedAtom);
		} else if (charge != 0) {
			return false;
		}

		// A chalcogen without hydrogen marks an ester, and an Error from makeEster rejects the
		// match. The query atom is then given a non-empty alias, a single space when it had none.
		if (Chem.getHCount(matchedAtom) == 0
				&& isChalcogen(matchedAtom.getAtno())) {
			try {
				makeEster();
			} catch (final Error e) {
				return false;
			}
			String label = queryAtom.getAliasstr();
			if (label == null || label.isEmpty()) {
				label = " ";
			}
			queryAtom.setAliasstr(label);
		} else if (Chem.getHCount(matchedAtom) == 1) {
			hydrogen++;
		}
		return true;
	}

	/**
	 * Each step follows the first bond of the given type to an atom of the given number. The atom
	 * reached last must have exactly one bond. Atoms reached at later non-final steps may have at
	 * most two bonds, while the atom reached by the first step is unrestricted. Example:
	 * CHAIN_isothiocyanate goes from N by a type-2 bond to a carbon, then by another type-2 bond
	 * to a terminal atom of number 16.
	 */
	private boolean findChain(MolAtom atom, final int[] chain) {
		for (int i = 0; i < chain.length; i += 2) {
			final int bondType = chain[i];
			final int atno = chain[i + 1];
			int bondCount = atom.getBondCount();
			boolean ok = false;
			for (int l = bondCount; --l >= 0;) {
				if (atom.getBond(l).getType() != bondType) {
					continue;
				}
				final MolAtom next = atom.getLigand(l);
				if (next.getAtno() == atno) {
					ok = true;
					atom = next;
					break;
				}
			}
			if (!ok) {
				return false;
			}
			bondCount = atom.getBondCount();
			if (i + 2 == chain.length) {
				if (bondCount != 1) {
					return false;
				}
			} else if (i > 0 && bondCount > 2) {
				return false;
			}
		}
		return true;
	}

	boolean checkSubstitutedAtom(final MolAtom matchedAtom,
			final MolAtom queryAtom, final Molecule target,
			final int[] groupAtoms) {
		// A carbamic nitrogen fails if it is bonded to any nitrogen and otherwise skips the base
		// substitution check.
		if (("carbamic acid".equals(suffixName) || "carbamate"
				.equals(suffixName)) && queryAtom.getAtno() == Element.N) {
			for (int i = matchedAtom.getBondCount(); --i >= 0;) {
				final MolAtom neighbour = matchedAtom.getLigand(i);
				if (neighbour.getAtno() == Element.N) {
					return false;
				}
			}
			return true;
		}

		if (!isEsterificationPoint(queryAtom)) {
			return super.checkSubstitutedAtom(matchedAtom, queryAtom, target,
					groupAtoms);
		} else {
			// For each neighbour of an esterification point, rejects the match when the matched
			// neighbour carries an unmatched one-bond oxygen or any unmatched nitrogen.
			for (int i = queryAtom.getBondCount(); --i >= 0;) {
				final MolAtom queryNeighbour = queryAtom.getLigand(i);
				final MolAtom matchedNeighbour = getMatched(queryNeighbour,
						target, groupAtoms);
				if (matchedNeighbour == null) {
					continue;
				}
				for (int j = matchedNeighbour.getBondCount(); --j >= 0;) {
					final MolAtom candidate = matchedNeighbour.getLigand(j);
					if (getMatching(candidate, target, groupAtoms) == null
							&& (candidate.getAtno() == Element.O
									&& candidate.getBondCount() == 1 || candidate
									.getAtno() == Element.N)) {
						return false;
					}
				}
			}
			return true;
		}
	}

	boolean isAcceptable() {
		// These rejections come before computeSuffixName, which can also reject by returning null.
		// suffixName is overwritten here, so this runs once per match.
		if (notEster && getSuffix1() == 9 && hydrogen > 0) {
			return false;
		}
		if (pseudoHalide && hasOxygen(ohs)) {
			return false;
		}
		if (halide && suffixName.contains("thio") && hasOxygen(ohs)) {
			return false;
		}
		suffixName = computeSuffixName();
		return suffixName != null;
	}

	boolean needsLocants() {
		return !"carbamic acid".equals(suffixName);
	}
}
