package beldetia.naming.n2s.lexer.data;

import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.parser.Modifier;
import beldetia.naming.n2s.parser.ReplacementAtomStr;
import beldetia.naming.n2s.parser.Suffix;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A structure part of a name (parent, substituent or ending carrier). The parent molecule is built
 * from {@link #createParentMolecule()}; its atoms carry their locants and keywords in the alias
 * string, comma separated ("2,defCon,alpha"), which is what the locant map is read from. Suffixes
 * are joined to this structure, substituents are joined at their {@link #locantInParent} by
 * {@link #generate()}.
 */
public abstract class Str extends Token {

	public Str parent;
	/** Locants written in front of this part (for the default locant options). */
	public LocantList locantsBefore = new LocantList();
	/** Where this part attaches to its parent; null if not given. */
	public LocantList locantInParent;
	/** Substituents in the order they are joined; null if there are none. */
	public ArrayList<Str> substituents;
	public ArrayList<Suffix> suffixes = new ArrayList<>();
	public boolean spaceSeparated;
	public int multiplicity = 1;
	public boolean isRoot;
	protected LocantList _stereos;
	/** The radical ending ("yl", "ylidene") that makes this part a substituent; null if none. */
	public Suffix radical;

	private Molecule mol;
	private Modifier.Set<Str> modifiers = new Modifier.Set<>();
	private int radicalBond = 1;
	private boolean generated;

	public Str() {
	}

	protected Str(String name) {
		super(name);
	}

	@Override
	public String getValue() {
		return name;
	}

	@Override
	public Str toStructure() {
		return this;
	}

	@Override
	public Str asStructure() {
		return this;
	}

	@Override
	public Str getStructureMaybeInBrackets() {
		return this;
	}

	/**
	 * Substituents are copied deeply and re-parented to the copy. The suffix list is new but holds
	 * the same suffix objects. The molecule and the generated flag are cleared, so the copy builds
	 * its own atoms on its next getCompleteStructure.
	 */
	@Override
	public Str clone() {
		Str res = (Str) super.clone();
		res.suffixes = new ArrayList<>(suffixes);
		if (substituents != null) {
			// each copy gets its own substituents, as each builds its own atoms
			res.substituents = new ArrayList<>();
			for (Str sub : substituents) {
				Str c = sub.clone();
				c.parent = res;
				res.substituents.add(c);
			}
		}
		res.mol = null;
		res.modifiers = modifiers.clone();
		res.generated = false;
		return res;
	}

	// ------------------------------------------------------------ molecule

	/** Builds the molecule of this part alone, with the locants as atom aliases. */
	public abstract Molecule createParentMolecule();

	public Molecule getParentMol() {
		return getParentMol(false);
	}

	/** The molecule under construction; created on first use, or again when forced. */
	public Molecule getParentMol(boolean recreate) {
		// A null from createParentMolecule becomes an empty molecule, so callers never get null.
		if (mol == null || recreate) {
			mol = createParentMolecule();
			if (mol == null) {
				mol = Util.newMolecule();
			}
		}
		return mol;
	}

	public Molecule getMol() {
		return getParentMol();
	}

	public void setMol(Molecule m) {
		mol = m;
	}

	public void resetMol() {
		mol = null;
		generated = false;
	}

	public boolean hasMol() {
		return mol != null;
	}

	public int getNumParentAtoms() {
		return getParentMol().getAtomCount();
	}

	public List<MolAtom> parentAtoms() {
		List<MolAtom> res = new ArrayList<>();
		for (MolAtom a : getParentMol().getAtomArray()) {
			res.add(a);
		}
		return res;
	}

	/** Generates this part with its suffixes and substituents, and returns the whole molecule. */
	public Molecule getCompleteStructure() {
		if (!generated) {
			// The flag is set before generate runs, so a call made again during generation returns
			// the molecule as built so far instead of generating twice.
			generated = true;
			generate();
		}
		return getMol();
	}

	/** The complete structure without the locant and keyword labels, valence checked. */
	public Molecule getCompleteStructureClear() {
		Molecule m = getCompleteStructure();
		for (MolAtom a : m.getAtomArray()) {
			if (a.getAtno() == 138 && m.getAtomCount() > 1 && isRoot) {
				continue;
			}
			a.setAliasstr(null);
			if (!Util.isDefaultHydro(a)) {
				a.setExtraLabel(null);
			}
		}
		Util.valenceCheck(m);
		return m;
	}

	/** Joins the suffixes, then the substituents. */
	public void generate() {
		getParentMol();
		// Both loops run over copies of their lists, so joining may add to or remove from them
		// without a ConcurrentModificationException.
		for (Suffix s : new ArrayList<>(suffixes)) {
			if (s.nothingToGenerate()) {
				continue;
			}
			// false: the suffix took effect by itself (a radical, a modifier), not by a bond
			s.connect(this);
		}
		if (substituents != null) {
			for (Str s : new ArrayList<>(substituents)) {
				// Each substituent is re-parented and fully built, with its own suffixes and
				// substituents, before it is joined here, so nested parts are built from the
				// inside out.
				s.parent = this;
				s.getCompleteStructure();
				s.connectToParent(this);
			}
		}
		// modifiers (hydro, oxide ...) go in passes: a later pass allows a plainer way to apply
		for (int pass = 0; pass < 3; pass++) {
			modifiers.applyAll(this, pass);
		}
		if (!modifiers.getUnapplied().isEmpty()) {
			// Any modifier still unapplied after the third pass is an error; only the first one is
			// named.
			throw new N2SRuntimeException.ParseException("Cannot apply " + modifiers.getUnapplied().get(0) + " to " + name);
		}
		addExplicitRadical();
	}

	public void add(Modifier<Str> modifier) {
		modifiers.add(modifier);
	}

	public MolAtom[] getAtoms(LocantList locants) {
		// One atom for each locant, in order; a null locant gives the attachment atom, and an
		// unknown one throws.
		MolAtom[] res = new MolAtom[locants.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = getAtom(locants.getLocant(i));
		}
		return res;
	}

	public MolAtom[] getAllAtoms(LocantList locants) {
		return getAtoms(locants);
	}

	/** The atoms at the locants; there must be the expected number of them. */
	public MolAtom[] getAllAtoms(LocantList locants, int expected) {
		if (locants == null || locants.size() != expected) {
			// A null list is reported as "... expected: null".
			throw new N2SRuntimeException.ParseException(expected + " locants expected: " + locants);
		}
		return getAtoms(locants);
	}

	/** The only double bond of the parent, or null if there is none or more. */
	public MolBond getSingleDoubleBondParent() {
		MolBond res = null;
		for (MolBond b : getParentMol().getBondArray()) {
			if (b.getType() == MolBond.DOUBLE) {
				if (res != null) {
					// A second double bond makes the answer ambiguous, so null is returned at
					// once.
					return null;
				}
				res = b;
			}
		}
		return res;
	}

	/** Marks the attachment atom of a part that is named as a radical (ending in yl). */
	protected void addExplicitRadical() {
	}

	/** Checks made once the tree is complete, on the top-level part; see the overrides. */
	public void checkToplevel() {
	}

	/** Copies the atoms and bonds of m into target, keeping the atom objects. */
	public static void fuseCleared(Molecule target, Molecule m) {
		if (target == m) {
			return;
		}
		target.fuse(m, true);
	}

	public void mergeAtoms(MolAtom keep, MolAtom remove) {
		Util.mergeAtoms(getMol(), keep, remove);
	}

	public MolAtom removeAtom(MolAtom a) {
		// Only the first neighbour is returned, null for an isolated atom; it is taken before the
		// atom is removed.
		MolAtom neighbour = a.getBondCount() > 0 ? a.getLigand(0) : null;
		getMol().removeAtom(a);
		return neighbour;
	}

	public void addBond(MolAtom a, MolAtom b, int type, Token by) {
		// A second bond between the same pair is a parse error; it never raises the order of the
		// existing bond.
		if (a.getBondTo(b) != null) {
			throw new N2SRuntimeException.ParseException("Duplicate bond by " + by);
		}
		Util.addBond(getMol(), new MolBond(a, b, type));
	}

	public void changeAtom(MolAtom a, int atno) {
		if (a == null) {
			throw new N2SRuntimeException.ParseException("Missing atom for replacement in " + name);
		}
		a.setAtno(atno);
		a.valenceCheck();
	}

	public void changeAtom(MolAtom a, ReplacementAtomStr by) {
		changeAtom(a, by.getAtno());
		a.setCharge(by.getCharge());
	}

	/** Adds n hydrogens (or removes -n) at the atom by changing its bonds' demand. */
	public void hydrogenize(MolAtom a, int n) {
		if (a == null) {
			throw new N2SRuntimeException.ParseException("Missing atom for hydro in " + name);
		}
		if (n > 0) {
			for (int i = 0; i < a.getBondCount() && n > 0; i++) {
				MolBond b = a.getBond(i);
				if (b.getType() > 1 && b.getType() < 4) {
					b.setType(b.getType() - 1);
					n--;
				}
			}
		}
		Util.enableDefaultHydro(a);
		a.valenceCheck();
	}

	public int hydroCount() {
		int res = 0;
		if (substituents != null) {
			for (Str s : substituents) {
				// Counts hydro substituents, not their multiplicity: "dihydro" as one part counts
				// once.
				if (s.is("H") || s.is("hydro")) {
					res++;
				}
			}
		}
		return res;
	}

	public static void attachData(Molecule m, MolAtom a, String key, int value) {
		a.putProperty(key, value);
	}

	/** True if every atom has the same graph invariant, so any of them may be chosen. */
	public static boolean allEquivalent(Molecule m, Collection<MolAtom> atoms) {
		// Empty and single sets are equivalent by definition, so invariants are computed only for
		// two or more atoms.
		if (atoms.size() <= 1) {
			return true;
		}
		int[] grinv = Util.getGraphInvariants(m);
		int first = -1;
		for (MolAtom a : atoms) {
			int g = grinv[m.indexOf(a)];
			if (first == -1) {
				first = g;
			} else if (first != g) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------ locants and keywords

	private static String[] keys(MolAtom a) {
		String s = a.getAliasstr();
		if (s == null || s.isEmpty()) {
			return new String[0];
		}
		// Labels are not trimmed here; hasKeyword and getLocantMap trim, but getLocant does not.
		return s.split(",");
	}

	public static boolean hasKeyword(MolAtom a, String keyword) {
		if (a == null) {
			return false;
		}
		for (String k : keys(a)) {
			if (k.trim().equals(keyword)) {
				return true;
			}
		}
		return false;
	}

	/** The first label of the atom, its locant; null if it has none. */
	public static String getLocant(MolAtom a) {
		String[] k = keys(a);
		// "2,defCon" gives "2". An alias such as ",ester", whose first label is empty, gives null.
		return k.length == 0 || k[0].isEmpty() ? null : k[0];
	}

	public String[] getLocants(MolAtom a) {
		return keys(a);
	}

	public void setLocant(MolAtom a, String locant) {
		// Replaces every label, keywords included.
		a.setAliasstr(locant);
	}

	public void addLocant(MolAtom a, String locant) {
		String s = a.getAliasstr();
		// For example, "2" plus "defaultRadical" gives "2,defaultRadical".
		a.setAliasstr(s == null || s.isEmpty() ? locant : s + "," + locant);
	}

	/** Every label of every atom, mapped to its atom; the first atom wins a repeated label. */
	public Map<String, MolAtom> getLocantMap() {
		Map<String, MolAtom> res = new HashMap<>();
		for (MolAtom a : getParentMol().getAtomArray()) {
			for (String k : keys(a)) {
				k = k.trim();
				// Empty labels are skipped. If atoms "1,defaultSuffix" and "2,defaultSuffix" both
				// exist, "defaultSuffix" maps to the earlier atom in array order.
				if (!k.isEmpty() && !res.containsKey(k)) {
					res.put(k, a);
				}
			}
		}
		return res;
	}

	public MolAtom getAtom(Locant l) {
		return getAtom(l, false, false);
	}

	public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing) {
		return getAtom(l, strictGreek, testing, null);
	}

	/**
	 * The atom at the locant: first by label, then by the locant's own search. While testing, null
	 * means "no such atom"; otherwise that is an error.
	 */
	public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
		if (l == null) {
			// no locant: the atom the part is joined by
			return getRadical();
		}
		MolAtom res = l.getAtom(this);
		if (res == null) {
			res = l.getAtomHarder(this);
		}
		if (res == null && !strictGreek && l.isGreekLetter() && !isCyclic()) {
			res = l.getAtom(this);
		}
		// Only a testing caller gets null; every other caller gets an exception naming the part.
		if (res == null && !testing) {
			throw new N2SRuntimeException.ParseException("Locant " + l + " not found in " + name
					+ (forPart == null ? "" : " for " + forPart.getName()));
		}
		return res;
	}

	public MolAtom getAtomInCore(Locant l) {
		return getAtom(l, false, true);
	}

	public MolBond getBond(Locant l) {
		MolAtom a = getAtom(l, false, true);
		if (a == null) {
			return null;
		}
		// Bond numbers are not resolved here; BondSuffix reads their atoms itself.
		if (l instanceof BondNumber) {
			return null;
		}
		// The bond runs from n to n+1 with the same primes: 2' gives the bond 2'-3'. The result is
		// null when there is no n+1 atom or no bond to it.
		Locant next = new SimpleLocant(l.getValue() + 1, l.getPrimes());
		MolAtom b = getAtom(next, false, true);
		return b == null ? null : a.getBondTo(b);
	}

	@Override
	public boolean hasLocant(Locant l) {
		return hasLocant(l, false);
	}

	public boolean hasLocant(Locant l, boolean strictGreek) {
		return l.hasLocant(this, strictGreek);
	}

	/** True if a locant was given for the attachment to the parent. */
	public boolean hasLocant() {
		// An empty list counts as no locant.
		return locantInParent != null && locantInParent.size() > 0;
	}

	public boolean hasLocantForSubstituent(Locant l) {
		return hasLocant(l);
	}

	public LocantList getLocantInParent() {
		return locantInParent;
	}

	public void setLocantInParent(Locant l) {
		locantInParent = LocantList.create(l);
	}

	public void setLocantInParent(LocantList l) {
		locantInParent = l;
	}

	public boolean needsLocant() {
		return false;
	}

	public boolean hasDefaultLocants() {
		return false;
	}

	public void setDefaultBondLocants(LocantList l, int multiplicity) {
	}

	public LocantList getStereos() {
		return _stereos;
	}

	public void addStereo(LocantList l) {
		if (_stereos == null) {
			_stereos = new LocantList();
		}
		_stereos.tryAddLocant(l);
	}

	int getDefaultStereo() {
		return 0;
	}

	/** Takes the locants written before this part as its own when it can use them. */
	public boolean consume(LocantList locants, int mul) {
		return false;
	}

	public boolean consumeBracketedLocants(LocantList locants) {
		return false;
	}

	public boolean consumeAtom(Str atom, boolean lonely) {
		return false;
	}

	// ------------------------------------------------------------ parent, substituents, suffixes

	public Str getParent() {
		return parent;
	}

	public void setParent(Str parent) {
		this.parent = parent;
	}

	public boolean hasParent() {
		return parent != null;
	}

	public boolean isSpaceSeparated() {
		return spaceSeparated;
	}

	public boolean hasSubstituents() {
		return substituents != null && !substituents.isEmpty();
	}

	public int substituentCount() {
		return substituents == null ? 0 : substituents.size();
	}

	public Str getSubstituent(int i) {
		return substituents.get(i);
	}

	public void addSubstituent(Locant locant, Str substituent) {
		addSubstituent(locant, substituent, false);
	}

	/** Adds a substituent at the locant (null: where it fits), first or last in the order. */
	public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
		if (substituents == null) {
			substituents = new ArrayList<>();
		}
		// A null locant keeps any locantInParent set earlier.
		if (locant != null) {
			substituent.setLocantInParent(locant);
		}
		substituent.setParent(this);
		if (prepend) {
			substituents.add(0, substituent);
		} else {
			substituents.add(substituent);
		}
	}

	public void removeSubstituent(int i) {
		substituents.remove(i);
	}

	public void removeSubstituent(Str s) {
		substituents.remove(s);
	}

	public boolean isSubstituent() {
		// && binds first: either a parent exists, or the part has a radical bond and a "yl"
		// suffix.
		return parent != null || getRadicalBond() > 0 && hasSuffixName("yl");
	}

	public boolean isSubstituentOrSeparate() {
		return isSubstituent() || isSeparate();
	}

	public void addSuffix(Suffix suffix) {
		// A suffix that applies itself as a modifier is not listed. Only the first radical suffix
		// becomes the radical.
		if (suffix.addAsModifier(this)) {
			return;
		}
		suffixes.add(suffix);
		if (radical == null && suffix.getSuffixType() == Suffix.RADICAL) {
			radical = suffix;
		}
	}

	public void remove(Suffix suffix) {
		suffixes.remove(suffix);
	}

	public Str cloneMe() {
		return clone();
	}

	/** True if this part stands for several copies of one structure. */
	public boolean isMultipliedStructure() {
		return multiplicity > 1;
	}

	public boolean isEster() {
		return is("ester") || isVal("ester");
	}

	/** Takes the locants as its own "locants before" if it has none yet. */
	public boolean addLocantsBefore(LocantList locants) {
		// A null list, or one without locants, is replaced; an existing real list is kept.
		if (locantsBefore != null && locantsBefore.hasLocant()) {
			return false;
		}
		locantsBefore = locants;
		return true;
	}

	// ------------------------------------------------------------ acid and ester points

	/** The oxygens (or analogues) marked "ester": where an acid is esterified or salted. */
	public MolAtom[] getAllEsterificationPoints() {
		List<MolAtom> res = new ArrayList<>();
		for (MolAtom a : getMol().getAtomArray()) {
			if (hasKeyword(a, "ester")) {
				res.add(a);
			}
		}
		return res.toArray(new MolAtom[0]);
	}

	public MolAtom getEsterificationPoint() {
		MolAtom[] res = getAllEsterificationPoints();
		return res.length == 0 ? null : res[0];
	}

	public void removeEsterificationPoint(MolAtom a) {
		// Only "ester" labels are dropped, and the others keep their order: "1,ester,alpha" gives
		// "1,alpha", and "ester" alone gives no alias.
		String[] k = keys(a);
		StringBuilder rest = new StringBuilder();
		for (String key : k) {
			if (!key.trim().equals("ester")) {
				rest.append(rest.length() == 0 ? "" : ",").append(key);
			}
		}
		a.setAliasstr(rest.length() == 0 ? null : rest.toString());
	}

	public boolean hasKetone(MolAtom a) {
		return getNeighbourOxo(a) != null;
	}

	/** The oxygen double bonded to the atom, or null. */
	public MolAtom getNeighbourOxo(MolAtom a) {
		for (int i = 0; i < a.getBondCount(); i++) {
			MolBond b = a.getBond(i);
			MolAtom o = b.getOtherAtom(a);
			if (b.getType() == MolBond.DOUBLE && o.getAtno() == 8) {
				return o;
			}
		}
		return null;
	}

	/** The OH (or SH ..., by atomic number) on the atom, or null. */
	public MolAtom getNeighbourOH(MolAtom a, int atno) {
		for (MolAtom o : a.getLigands()) {
			if (isOH(o, atno)) {
				return o;
			}
		}
		return null;
	}

	public List<MolAtom> getHydroxys() {
		List<MolAtom> res = new ArrayList<>();
		for (MolAtom a : getMol().getAtomArray()) {
			if (isOH(a, 8)) {
				res.add(a);
			}
		}
		return res;
	}

	/** The atoms of the element that can take a substituent. */
	public MolAtom[] getAllChalcogens(int atno) {
		List<MolAtom> res = new ArrayList<>();
		for (MolAtom a : getParentMol().getAtomArray()) {
			// Only atoms that still have an implicit hydrogen can take a substituent.
			if (a.getAtno() == atno && Util.getImplicitHcount(a) > 0) {
				res.add(a);
			}
		}
		return res.toArray(new MolAtom[0]);
	}

	/** Bonds the atom of an already fused molecule to this part's atom. */
	public void connect(Molecule fused, MolAtom from, MolAtom to, int bondType, Str by) {
		if (fused != getMol()) {
			fuseCleared(getMol(), fused);
		}
		addBond(to, from, bondType, by);
	}

	public Molecule getMolPublic() {
		return getMol();
	}

	/** Marks the atom as an attachment of the given order (an R-group attachment point). */
	public void setRadical(MolAtom a, int order) {
		if (a.getParent() != getMol()) {
			getMol().add(a);
		}
		addLocant(a, "defaultRadical");
		setRadicalBond(order);
	}

	public int suffixCount() {
		return suffixes.size();
	}

	public Suffix getSuffix(int i) {
		return suffixes.get(i);
	}

	public Suffix getSuffix(String name) {
		for (Suffix s : suffixes) {
			if (s.is(name)) {
				return s;
			}
		}
		return null;
	}

	public boolean hasSuffixName(String name) {
		return getSuffix(name) != null;
	}

	public void removeSuffixName(String name) {
		suffixes.removeIf(s -> s.is(name));
	}

	public boolean hasSaltSuffix() {
		for (Suffix s : suffixes) {
			if (s.getSuffixType() == Suffix.SALT) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isModified() {
		return hasSubstituents() || !suffixes.isEmpty();
	}

	// ------------------------------------------------------------ attaching

	int getRadicalBond() {
		return radicalBond;
	}

	public void setRadicalBond(int order) {
		radicalBond = order;
	}

	/**
	 * The atom by which this part attaches to its parent: the atom its radical ending made a
	 * radical, else the one marked "defaultRadical", else locant 1, else the first atom.
	 */
	public MolAtom getRadical() {
		Molecule m = getMol();
		// Any atom already holding a radical wins, the first in atom order.
		for (MolAtom a : m.getAtomArray()) {
			if (a.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
				return a;
			}
		}
		Map<String, MolAtom> map = getLocantMap();
		MolAtom res = map.get("defaultRadical");
		if (res == null) {
			res = map.get("1");
		}
		// An empty molecule gives null.
		if (res == null && m.getAtomCount() > 0) {
			res = m.getAtom(0);
		}
		return res;
	}

	public boolean connectsTwiceToParent() {
		Suffix s = getSuffix("ylene");
		if (s == null) {
			s = getSuffix("diyl");
		}
		// && binds first: a ylene or diyl suffix, or a radical bond of 2 with exactly two locants.
		return s != null || getRadicalBond() == 2 && locantInParent != null && locantInParent.size() == 2;
	}

	/** The parent atoms a substituent attaches to: at its locants, or one free atom. */
	public MolAtom[] getConnectionPoints(Str substituent) {
		LocantList l = substituent.locantInParent;
		// Every locant must resolve, and an error names the substituent. Without locants, the
		// first n atoms with a free hydrogen are taken in atom order, with n the multiplicity and
		// at least 1. If fewer than n are free, that is an error.
		if (l != null && l.size() > 0) {
			MolAtom[] res = new MolAtom[l.size()];
			for (int i = 0; i < res.length; i++) {
				res[i] = getAtom(l.getLocant(i), false, false, substituent);
			}
			return res;
		}
		int n = Math.max(1, substituent.multiplicity);
		List<MolAtom> res = new ArrayList<>();
		for (MolAtom a : getParentMol().getAtomArray()) {
			if (canSubstitute(a, false) && res.size() < n) {
				res.add(a);
			}
		}
		if (res.size() < n) {
			throw new N2SRuntimeException.ParseException("No free atom for " + substituent.getName() + " in " + name);
		}
		return res.toArray(new MolAtom[0]);
	}

	/** The atoms a suffix attaches to: at its locants, or the default point. */
	public MolAtom[] getConnectionPoints(Suffix suffix) {
		if (suffix.hasLocant()) {
			return getAtoms(suffix.getLocant());
		}
		return new MolAtom[] {suffix.getDefaultSuffixPoint(this)};
	}

	protected MolAtom[] getConnectionPointInParent(final Str parent) {
		return parent.getConnectionPoints(this);
	}

	public boolean canSubstitute(MolAtom a, boolean prospective) {
		return canSubstitute(a, prospective, false);
	}

	public boolean canSubstitute(MolAtom a, boolean prospective, boolean doubleBond) {
		if (a.getAtno() == 1 || a.getAtno() >= 134) {
			return false;
		}
		return Util.getImplicitHcount(a) >= (doubleBond ? 2 : 1);
	}

	/** The parent's only substitutable atom of the element, or null. */
	public MolAtom getSingleSubsituable(int atno) {
		MolAtom res = null;
		for (MolAtom a : getParentMol().getAtomArray()) {
			if (a.getAtno() == atno && canSubstitute(a, false)) {
				if (res != null) {
					return null;
				}
				res = a;
			}
		}
		return res;
	}

	public boolean isOH(MolAtom a, int atno) {
		return a.getAtno() == atno && a.getBondCount() == 1 && a.getBond(0).getType() == MolBond.SINGLE
				&& Util.getImplicitHcount(a) == 1;
	}

	/** Joins this substituent to its parent at each connection point, one copy for each. */
	public void connectToParent(Str parent) {
		// The first point uses this part's own atoms. Each further point gets a freshly built
		// clone, so 2,3-dimethyl yields two separate methyl groups rather than one atom set bonded
		// twice.
		MolAtom[] points = getConnectionPointInParent(parent);
		Molecule own = getMol();
		for (int i = 0; i < points.length; i++) {
			Str copy = this;
			if (i > 0) {
				copy = clone();
				copy.getCompleteStructure();
			}
			copy.attach(parent, points[i]);
		}
		// With no points, the atoms are still moved into the parent, unbonded; this happens only
		// through an override of getConnectionPointInParent.
		if (points.length == 0) {
			fuseCleared(parent.getMol(), own);
		}
	}

	/** Bonds the radical atom to the parent's atom; the free valence becomes the bond. */
	private void attach(Str parent, MolAtom point) {
		MolAtom radical = getRadical();
		// The order is the radical bond, at least 1. A radical atom overrides it with its radical
		// count, which is then cleared so the free valence becomes the bond: a count of 2 gives a
		// double bond.
		int order = Math.max(1, getRadicalBond());
		if (radical.getRadicalValue() != AtomProperty.Radical.NO_RADICAL) {
			order = Math.max(1, radical.getRadicalCount());
			radical.setRadicalValue(AtomProperty.Radical.NO_RADICAL);
		}
		// Fused before bonding, because addBond adds the bond to the parent's molecule.
		fuseCleared(parent.getMol(), getMol());
		parent.addBond(point, radical, order, this);
		point.valenceCheck();
		radical.valenceCheck();
	}

	/** Joins the substituent at the given parent atom. */
	public void connect(Str substituent, MolAtom at) {
		substituent.attach(this, at);
	}

	/** Joins a substituent where it says. */
	public void connect(Str substituent) {
		substituent.connectToParent(this);
	}

	/** Joins a suffix at its locant or at the default point. */
	public boolean connect(Suffix s) {
		if (s.hasLocant()) {
			// With locants, there is one connection for each locant, and a missing atom throws.
			for (Locant l : s.getLocant().getLocantsList()) {
				s.connect(this, getAtom(l, false, false, s));
			}
		} else {
			int n = s.getMultiplicity();
			MolAtom point = s.getDefaultSuffixPoint(this);
			if (point == null) {
				// Without a default point, nothing is joined and false is returned.
				return false;
			}
			List<MolAtom> used = new ArrayList<>();
			used.add(point);
			s.connect(this, point);
			for (int i = 1; i < n; i++) {
				MolAtom next = nextSuffixPoint(used);
				if (next == null) {
					// False is returned after earlier copies have already been joined.
					return false;
				}
				s.connect(this, next);
				used.add(next);
			}
		}
		return true;
	}

	private MolAtom nextSuffixPoint(List<MolAtom> used) {
		MolAtom[] atoms = getParentMol().getAtomArray();
		// Further points are scanned from the last atom down, carbon only, skipping used atoms.
		for (int i = atoms.length; --i >= 0;) {
			if (!used.contains(atoms[i]) && atoms[i].getAtno() == 6 && canSubstitute(atoms[i], false)) {
				return atoms[i];
			}
		}
		return null;
	}

	/** Fuses the suffix's atoms into this molecule and bonds its radical atom to the point. */
	public void connectSuffix(Suffix s, MolAtom point) {
		Molecule sm = s.getCompleteStructure();
		// A suffix with no atoms adds nothing.
		if (sm == null || sm.getAtomCount() == 0) {
			return;
		}
		// The radical atom is taken before fusing, while it still belongs to the suffix's
		// structure.
		MolAtom rad = s.getRadicalAtom();
		fuseCleared(getMol(), sm);
		// A radical of 0 means the suffix's radical atom becomes the point itself by merging.
		// Otherwise it is a bond of that order.
		if (s.getRadical() == 0) {
			mergeAtoms(point, rad);
		} else {
			addBond(point, rad, s.getRadical(), s);
		}
	}

	/** Where an unlocanted suffix goes: the first atom with free hydrogens. */
	public MolAtom getDefaultSuffixPoint() {
		// A "defaultSuffix" label wins; otherwise the first atom with a free hydrogen is used.
		MolAtom res = getLocantMap().get("defaultSuffix");
		if (res != null) {
			return res;
		}
		for (MolAtom a : getParentMol().getAtomArray()) {
			if (canSubstitute(a, false)) {
				return a;
			}
		}
		return null;
	}

	public boolean firstAtomSubstituable() {
		return getParentMol().getAtomCount() > 0 && Util.getImplicitHcount(getParentMol().getAtom(0)) > 0;
	}

	protected MolAtom duplicateEsterConnection(MolAtom ester1) {
		return null;
	}

	// ------------------------------------------------------------ classification

	public boolean isCyclic() {
		Molecule m = getParentMol();
		// At least as many bonds as atoms means a ring in a connected graph: cyclohexane has 6 and
		// 6, hexane 6 and 5. The size test keeps an empty molecule (0 ≥ 0) from counting.
		return m.getBondCount() >= m.getAtomCount() && m.getAtomCount() > 2;
	}

	@Override
	public boolean isAcid() {
		return isAcid(false);
	}

	public boolean isAcid(boolean explicitEsterOnly) {
		for (Suffix s : suffixes) {
			if (s.getSuffixType() == Suffix.ACID) {
				return true;
			}
		}
		// A name ending in "acid" counts even without an acid suffix.
		return name != null && name.endsWith("acid");
	}

	@Override
	public boolean isEsterParent() {
		return isEsterParent(false);
	}

	public boolean isEsterParent(boolean explicitEsterOnly) {
		return isAcid(explicitEsterOnly);
	}

	public boolean isParentOnly() {
		return false;
	}

	public boolean isElement() {
		return false;
	}

	public boolean isMarkush() {
		return false;
	}

	public boolean isSalt() {
		return false;
	}

	public boolean isSeparate() {
		return false;
	}

	public boolean isSeparateFragment() {
		return false;
	}

	public boolean isPossiblySeparateFragment() {
		return isSeparateFragment();
	}

	public boolean isDetachedSubstituent() {
		return false;
	}

	public boolean isSimpleEther() {
		return false;
	}

	public boolean acceptsAne() {
		return isCyclic();
	}
}
