/*
 * Builds the atoms of a Molecule from CML-style atom attributes, most of which are
 * whitespace-separated arrays where token k applies to the atom at index k. readAtomIdentifiers or
 * createAtom must run first: they create placeholder atoms and record each id in the two
 * ParsedData maps, idAtomHash (id to atom) and atomIdHash (atom to id). The per-attribute readers
 * then apply their tokens through the static setters, reporting an index past the last atom as
 * MolFormatException. setLinkNodeOuters, processLigandOrderHash and setAtomParities resolve stored
 * id references through idAtomHash and ligand indices, so they belong after bonds exist; any code
 * that swaps an atom must re-point both maps.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.core.util.ResidueInfo;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Reads atom information from a CML document.
 *
 */
public class AtomReader {
	
	/**
	 * Only the exact strings "true" and "false" change the flag; a null value clears it, and any
	 * other string leaves the current selection as it was.
	 */
	static void setSelection(MolAtom a, String v) {
		if (v != null) {
			if (v.equals("true")) {
				a.setSelected(true);
			} else if (v.equals("false")) {
				a.setSelected(false);
			}
		} else {
			a.setSelected(false);
		}
    }
	
	/**
	 * Tokens are split on whitespace and appended to the caller's list. The result tells whether
	 * the attribute was present at all: an empty but non-null string returns true and adds
	 * nothing, while null returns false and leaves the list untouched.
	 */
	static boolean readAtomRefs2(String array, List<String> bondAtomRefs2Array) {
		if (array != null) {
			StringTokenizer st = new StringTokenizer(array);
			String ref2 = null;
			while (st.hasMoreTokens()) {
				ref2 = st.nextToken();
				bondAtomRefs2Array.add(ref2);
			}
			return true;
		}
		return false;
    }

    /**
     * ligands is expected to come from getRefsArray, whose last slot is left free for the parity.
     * The parity string is stored there and the whole array is keyed by the atom, for
     * setAtomParities to read once bonds are known.
     */
    static void readAtomParity(String[] ligands, String s, MolAtom a, Map<MolAtom, String[]> atomParityHash) throws MolFormatException {
		if (s == null) {
			throw new MolFormatException("empty <atomParity> element");
		}
		ligands[ligands.length - 1] = s;
		atomParityHash.put(a, ligands);
    }
	
    /**
     * Produces the ligand id array used by readAtomParity and setAtomParities.
     */
    static String[] getRefsArray(String refs) throws MolFormatException {
		if (refs == null) {
			throw new MolFormatException("Missing atom reference list attribute");
		}
		StringTokenizer st = new StringTokenizer(refs); // default: whitespaces
		// For example, "a2 a3 a4 a5" gives a five-element array: four ids followed by a null slot
		// that readAtomParity later fills with the parity string.
		String[] refsArray = new String[st.countTokens() + 1]; // ids and 1 place for the parity
		for (int i = 0; i < refsArray.length - 1; i++) {
			refsArray[i] = st.nextToken();
		}
		return refsArray;
    }
	
    /**
     * Looks up the atom for an id, creating it on first sight. The atom is created as a carbon
     * placeholder, and the element is set later from the element type.
     */
    public static MolAtom createAtom(Molecule mol, ParsedData parsedData, String sid) {
		MolAtom a = parsedData.idAtomHash.get(sid);
		if (a == null) {
			// The new atom's index is the number of ids already mapped, so ids seen in order get
			// indices 0, 1, 2 and so on. For example, the third distinct id lands at index 2.
			int i = parsedData.idAtomHash.size();
			a = mol.reuseAtom(6, i); // dummy placeholder
			parsedData.idAtomHash.put(sid, a);
			parsedData.atomIdHash.put(a, sid);
		}
		return a;
    }
	
	/**
	 * Each link node outer atom index is either an "a..." ref or a number.
	 */
	static boolean storeLinkNodeOuters(MolAtom atom, String value, boolean needsUpdating) {
		// The value holds one or two comma-separated outer atom entries. For example, "a3,5"
		// stores "a3" as query property LINKNODE_OUTER0, sets the update flag and gives outer1 =
		// -1 and outer2 = 5. "7" gives 7 and -1, and "-" leaves both at -1. The returned flag is
		// the incoming one, raised if any "a..." reference was seen, so the caller can OR it
		// across atoms.
		boolean linkNodeRefNeedsUpdating = needsUpdating;
		int k = value.indexOf(',');
		int out1 = -1;
		int out2 = -1;
		// A comma after at least one character means two entries. Without a comma, the whole value
		// is a single entry.
		if (k > 0) {
			String value1 = value.substring(0, k);
			// An entry starting with 'a' is an atom id that can only be turned into a ligand index
			// after bonds are read. It is parked as a query property for setLinkNodeOuters.
			if (value1.charAt(0) == 'a') {
				atom.setQProp("LINKNODE_OUTER0", value1);
				linkNodeRefNeedsUpdating = true;
			} else {
				out1 = Integer.parseInt(value1);
			}
			String value2 = value.substring(k + 1);
			if (value2.charAt(0) == 'a') {
				atom.setQProp("LINKNODE_OUTER1", value2);
				linkNodeRefNeedsUpdating = true;
			} else {
				out2 = Integer.parseInt(value2);
			}
		} else { // at least one value!
			if (value.equals("-")) { // "-" means unknown atom
			} else {
				out1 = Integer.parseInt(value);
			}
		}
		// Both slots are always written. A slot held by an unresolved reference keeps -1 until
		// setLinkNodeOuters replaces it.
		atom.setLinkNodeOuterAtom(0, out1);
		atom.setLinkNodeOuterAtom(1, out2);
		return linkNodeRefNeedsUpdating;
    }	
	
    /**
     * Maps an element symbol to an atomic number, with special symbols mapped to fixed values.
     */
    static void setElementType(MolAtom a, String sym) {
		if (sym.equals("X")) { // generic halogen
			a.setAtno(137);
		} else if (sym.equals("R")) { // pure R atom (not R-group)
			a.setAtno(134);
		} else {
			int atno = MolAtom.numOf(sym);
			// This branch runs only when MolAtom.numOf found no element and the symbol starts with
			// a digit. For example, "2" sets attachment point order 2 and atomic number 138. A
			// symbol such as "2x" fails to parse, so the atomic number stays 0.
			if (atno == 0 && sym.length() > 0 && Character.isDigit(sym.charAt(0))) {
				// this may be an R-group attachment point
				try {
					int rgroup = Integer.parseInt(sym);
					atno = 138;
					a.setRgroupAttachmentPointOrder(rgroup);
				} catch (NumberFormatException ex) {
				}
			}
			a.setAtno(atno);
	    }
    }
	
    /**
     * "both" sets attachment value 3. Otherwise only integers 0 to 3 are accepted, and anything
     * else throws MolFormatException.
     */
    static void setAtomAttach(MolAtom a, String s, MoleculeGraph mol) throws MolFormatException {
	    if (s.equals("both")) {
		    a.setAttach(3, ReaderUtil.getSgroup(a, mol));
	    } else {
			int r = 0;
			try {
				r = Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				throw new MolFormatException("invalid attachmentPoint value");
			}
			if (r < 0 || r > 3) {
				throw new MolFormatException("invalid attachmentPoint value " + r);
			}
			// Only a non-zero attachment gets the Sgroup that ReaderUtil.getSgroup returns for the
			// atom; 0 clears the link with null.
			a.setAttach(r, r > 0 ? ReaderUtil.getSgroup(a, mol) : null);
	    }
    }

    /**
     * Puts the atom at index i into the Sgroup named by ref s and returns the atom now at that
     * index, which can be a different object. "0" means no Sgroup. Refs are shared through
     * parsedData.atomSgroupRefHash, so every atom carrying the same ref joins one Sgroup, created
     * on the first atom that mentions it.
     */
    static MolAtom setAtomSgroupRef(MoleculeGraph mol, int i, String s, Sgroup psg, boolean isRgroup, ParsedData parsedData) {
		if (s.equals("0")) {
			return mol.getAtom(i);
		} else {
			MolAtom a = mol.getAtom(i);
			// An atom of atomic number 134 that is not an R-group counts as contracted. The
			// negated flag is passed to the Sgroup constructors below.
			boolean contracted = !isRgroup && a.getAtno() == 134;
			Map<String, Sgroup> h = parsedData.atomSgroupRefHash;
			Sgroup sg = h.get(s);
			// The owning molecule is the parent of psg when one is given, otherwise mol itself
			// when it is a Molecule.
			Molecule pmol = psg != null ? psg.getParentMolecule() : mol instanceof Molecule ? (Molecule) mol : null;
			// The Sgroup kind is chosen on first sight of the ref: an "aa" prefix gives an amino
			// acid Sgroup, an atom of atomic number 134 gives a superatom Sgroup, and anything
			// else gives a generic one.
			if (sg == null) {
				if (s.startsWith("aa")) {
					sg = new AminoAcidSgroup(pmol, !contracted);
					h.put(s, sg);
				} else if (a.getAtno() == 134) { // R-atom
					sg = new SuperatomSgroup(pmol, !contracted);
				    h.put(s, sg);
				} else {
					sg = SgroupFactory.createSgroup(pmol, SgroupType.GENERIC);
					h.put(s, sg);
				}
			}
			// For a contracted superatom, the placeholder at index i is replaced by the Sgroup's
			// super atom. The id moves with it in both maps, so later id lookups resolve to the
			// super atom. Callers must use the returned atom and not the one they held before.
			if (contracted && sg.getType() == 0) { // contracted superatom Sgroup
				SgroupAtom sa = ((SuperatomSgroup) sg).getSuperAtom();
				MolAtom old = mol.getAtom(i);
				String sid = parsedData.atomIdHash.get(old);
				parsedData.atomIdHash.remove(old);
				mol.setAtom(i, sa);
				parsedData.atomIdHash.put(sa, sid);
				parsedData.idAtomHash.put(sid, sa);
				return sa;
			} else {
				// Membership is recorded only when the atom belongs to the owning molecule.
				if (pmol.indexOf(a) > -1) {
					pmol.setSgroupParent(a, sg, true);
				}
				return a;
			}
		}
	}

    /**
     * Returns whether an R-group number was actually set on the atom.
     */
    static boolean setAtomRgroupRef(MolAtom a, String s, boolean oldAtomArray)
    throws MolFormatException {
		int r = 0;
		try {
			r = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			throw new MolFormatException("invalid rgroupRef");
		}
		// Positive values are always set. Zero is set only when oldAtomArray is false;
		// readRgroupReferences passes true, so a "0" there leaves the atom unchanged and yields
		// false. Negative values throw.
		if (r > 0 || (r == 0 && !oldAtomArray)) {
			a.setRgroup(r);
			return true;
		} else if (r < 0) {
			throw new MolFormatException("negative rgroupRef values are not allowed");
		} else {
			return false;
		}
    }

    /**
     * "abs" gives type 1, "or<n>" gives type 2 and "and<n>" gives type 3, and any other string
     * gives type 0. For example, "and3" sets type 3 with group number 3.
     */
    static void setAtomStereoGroup(MolAtom a, String s) {
		if (s.equals("abs")) {
			a.setStereoGroupType(1);
		} else if (s.startsWith("and")) {
			a.setStereoGroupType(3);
			try {
				// A missing or non-numeric suffix, as in "and" alone, sets the type but leaves the
				// group number as it was.
				int k = Integer.parseInt(s.substring(3));
				a.setStereoGroupNumber(k);
			} catch (NumberFormatException ex) {} // invalid stereo group number
		} else if (s.startsWith("or")) {
			a.setStereoGroupType(2);
			try {
				int k = Integer.parseInt(s.substring(2));
				a.setStereoGroupNumber(k);
			} catch (NumberFormatException ex) {} // invalid stereo group number
		} else {
			a.setStereoGroupType(0);
		}
    }
	
    /**
     * "Inv" gives 1, "Ret" gives 2, and any other string resets reaction stereo to 0.
     */
    static void setAtomRxnStereo(MolAtom a, String s) {
		int k = 0;
		if (s.equals("Inv")) {
			k = 1;
		} else if (s.equals("Ret")) {
			k = 2;
		}
		a.setReactionStereo(k);
    }
	
    /**
     * The name lookup depends on the residue type already stored on the atom, so residue types
     * must be read before residue atom names.
     */
    static void setResidueAtomId(MolAtom a, String s) {
		int r = a.getResidueType();
		int id = ResidueInfo.getAtomId(r, s);
		// When the name is not known for that residue type, a numeric name is used as the id
		// directly. A non-numeric, unknown name leaves the id at 0.
		if (id == 0) { // try interpreting as integer
			try {
				id = Integer.parseInt(s);
			} catch (NumberFormatException e) {} // id is set to 0
		}
		a.setResidueAtomId(id);
    }

    /**
     * Residue ids are renumbered in order of first appearance, starting at 1, through a map the
     * caller keeps across calls. For example, "A5 B2 A5" gives 1, 2, 1. "0" always means sequence
     * 0 and is never added to the map.
     */
    static void setResidueSeq(MolAtom a, String s, Map<String, Integer> hash) {
		if (s.equals("0")) {
			a.setResidueSeq(0);
		} else {
			Integer k = hash.get(s);
			if (k == null) {
				// The next number is the map size plus one, which keeps the numbers consecutive.
				k = hash.size() + 1;
				hash.put(s, k);
			}
			a.setResidueSeq(k.intValue());
		}
    }

    /**
     * Falls back to a numeric suffix after "UNK" when the name is not a known residue type.
     */
    static void setResidueType(MolAtom a, String s) {
		int r = Molecule.residueTypeOf(s);
		// For example, "UNK12" gives type 12, while plain "UNK" is skipped by the length test.
		// "UNKx" fails to parse and leaves the type at 0.
		if (r == 0 && s.startsWith("UNK") && s.length() != 3) {
			try {
				String sr = s.substring(3);
				r = Integer.parseInt(sr);
			} catch (NumberFormatException e) {} // residue type is set to 0
		}
		a.setResidueType(r);
    }

    /**
     * Only "1" enables the preference; any other value disables it.
     */
    public static void setSpecIsotopeSymbolPreferred(MolAtom a, String s) {
		a.setSpecIsotopeSymbolPreferred(s.equals("1"));
    }

    /**
     * Named radical keywords map to AtomProperty.Radical constants, with "divalent3" and "triplet"
     * giving the same one. Anything else is read as a plain integer radical number.
     */
    static void setAtomRadical(MolAtom a, String s) {
		if (s.equals("monovalent")) {
			a.setRadicalValue(AtomProperty.Radical.MONOVALENT);
		} else if (s.equals("divalent")) {
			a.setRadicalValue(AtomProperty.Radical.DIVALENT);
		} else if (s.equals("divalent1")) {
	        a.setRadicalValue(AtomProperty.Radical.DIVALENT_SINGLET);
	    } else if (s.equals("divalent3")) {
		    a.setRadicalValue(AtomProperty.Radical.DIVALENT_TRIPLET);
		} else if (s.equals("triplet")) {
			a.setRadicalValue(AtomProperty.Radical.DIVALENT_TRIPLET);
		} else if (s.equals("trivalent")) {
			a.setRadicalValue(AtomProperty.Radical.TRIVALENT);
		} else if (s.equals("trivalent2")) {
			a.setRadicalValue(AtomProperty.Radical.TRIVALENT_DOUBLET);
		} else if (s.equals("trivalent4")) {
			a.setRadicalValue(AtomProperty.Radical.TRIVALENT_QUARTET);
		} else {
			// A value that is neither a keyword nor an integer ends up as radical number 0.
			int r = 0;
			try {
				r = Integer.parseInt(s);
			} catch (NumberFormatException ex) {} // ignored, radical number is set to 0
			a.setRadical(r);
		}
	}

    /**
     * Reads an element list such as "C,N,O" into the atom's list. The separator character picks
     * the atomic number given to the atom: ',' gives 128 and any other separator gives 129.
     */
    static void readAtomList(MolAtom a, char sep, String v) throws MolFormatException {
	    StringTokenizer st = new StringTokenizer(v, String.valueOf(sep));
	    a.setAtno(sep == ',' ? 128 : 129);
	    IntVector olist = new IntVector();
	    while (st.hasMoreElements()) {
	        String s = st.nextToken();
		    int atno = MolAtom.numOf(s);
		    // Each symbol must resolve to an atomic number from 1 to 118; anything outside that
		    // range aborts the read with MolFormatException.
		    if (atno < 1 || atno > 118) {
		    	throw new MolFormatException("unknown element in atom list: " + s);
		    } else {
				olist.add(atno);
		    }
	    }
	    int[] list = olist.toArray();
	    a.setList(list);
    }

    /**
     * Parses a query-property string with an optional head, an optional "str:" tail and
     * ';'-separated properties in between. Trace of "L,C,N:H1;v3": the colon at index 5 ends the
     * list "C,N", v becomes "H1;v3", "H1" sets query property H to 1, and "v3" sets valence 3.
     */
    static void setAtomQueryProps(MolAtom a, String v) throws MolFormatException {
	    // "0" means the atom has no query properties.
	    if (!v.equals("0")) {
			int listEndIndex = 0;

			// Without a ':' the list runs to the end of the string, so the return below skips
			// property parsing.
			if (v.startsWith("L!") || v.startsWith("L,")) {
				listEndIndex = v.indexOf(':');
				if (listEndIndex < 0) {
					listEndIndex = v.length();
				}
				readAtomList(a, v.charAt(1), v.substring(2, listEndIndex));
			} else if (v.startsWith("A:")) {
				listEndIndex = 1;
				a.setAtno(131);
			} else if (v.startsWith("Q:")) {
				listEndIndex = 1;
				a.setAtno(132);
			}

			{ // query string
				// Everything after "str:" is handed over whole as a query string and cut from v
				// before the properties are split. For example, "A:str:x" leaves v = "A:" and no
				// properties.
				int strIndex = v.indexOf("str:");
				if (strIndex >= 0) {
					SmartsAtomQuerifier.setQuerystr(a, v.substring(strIndex+4));
					v = v.substring(0, strIndex);
				}
			}

			// The string held nothing after the list, so there are no properties to parse.
			if (listEndIndex == v.length()) {
				return;
			}

			// Drops the head up to and including its ':'.
			if (listEndIndex > 0) {
				v = v.substring(listEndIndex+1);
			}

			StringTokenizer st = new StringTokenizer(v, ";");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();

				int digiti;
				// Splits each token into a name and an argument at the first digit, '*', '-' or
				// '+'. For example, "rb2" gives name "rb" and argument 2.
				for (digiti=0; digiti < s.length(); digiti++) {
					char c = s.charAt(digiti);
					if (c == '*' || c == '-' || c == '+' || (c >= '0' && c <= '9')) {
						break;
					}
				}

				String prop = s.substring(0, digiti);
				int i;

				// These tokens have fixed arguments: "-1" maps to 0 and "*" maps to -2. Any other
				// token must have an integer argument, or MolFormatException is thrown. For
				// example, a bare "R" fails this way.
				if (s.equals("s-1") || s.equals("rb-1")) {
					i = 0;
				} else if (s.equals("s*") || s.equals("rb*")) {
					i = -2;
				} else {
					try {
						i = Integer.parseInt(s.substring(digiti));
					} catch (NumberFormatException ex) {
						throw new MolFormatException("SMARTS or MDL property does not have an integer argument");
					}
				}

				if (prop.equals("v")) {
					a.setValenceProp(i);
				} else if (prop.equals("a")) {
					// An argument of 2 or more for property "a" is stored as -1, so only 0, 1 and
					// -1 reach the atom.
					if (i >= 2) {
						i = -1;
					}
					a.setQProp("a", i);
				} else {
					a.setQProp(prop, i);
				}
			}
		}
    }

    /** 
     * Returns the unescaped input string or null if the string is "0".
     */
    static String getUnescapedProperty(MolAtom a, String prop) {
    	// "0" yields null and "." yields the empty string. Any other value is unescaped with
    	// EncodingUtil.
    	String v = prop;
		if (!v.equals("0")) {
			// For an atom of atomic number 131, a value wrapped in single quotes (more than two
			// characters) has the quotes removed before unescaping. For example, "'ab'" unescapes
			// "ab".
			if (a.getAtno() == 131 && v.length() > 2 && v.charAt(0) == '\'' && v.endsWith("'")) {
				// v is a kind of quoted string
				v = EncodingUtil.unescape(v.substring(1, v.length() - 1));
			} else {
				v = v.equals(".") ? "" : EncodingUtil.unescape(v);
			}
			return v;
		} else {
			return null;
		}
	}
	
    /**
     * A "0" token leaves the existing extra label untouched.
     */
    public static void setAtomExtraLabel(MolAtom a, String label) {
    	String v  = getUnescapedProperty(a, label);
    	if (v != null) {
    		a.setExtraLabel(v);
		}
    }

    /**
     * A "0" token leaves the existing alias untouched.
     */
    public static void setAtomAlias(MolAtom a, String prop) {
    	String v = getUnescapedProperty(a, prop);
    	if (v != null) {
			a.setAliasstr(v);
		}
    }

    /**
     * Unlike the alias setter, no quote stripping is done. Any value other than "0" also changes
     * the atomic number to 136.
     */
    public static void setPseudoAtomName(MolAtom a, String name) {
    	String v = name;
    	if (!v.equals("0")) {
			a.setAtno(136);
			v = v.equals(".") ? "" : EncodingUtil.unescape(v);
			a.setAliasstr(v);
		}
    }

    /**
     * "1-4" gives min 1 and max 4, and a single number such as "3" gives min 1 and max 3.
     * Non-numeric parts throw NumberFormatException from Integer.parseInt.
     */
    public static void setLinkNodeRep(MolAtom a, String s) {
		int k = s.indexOf('-');
		int min = 1;
		int max = 1;
		if (k > 0) {
			min = Integer.parseInt(s.substring(0, k));
			max = Integer.parseInt(s.substring(k+1));
		} else {
			max = Integer.parseInt(s);
		}
		a.setMinRepetitions(min);
		a.setMaxRepetitions(max);
    }	

    /**
     * Creates one carbon placeholder per id at indices 0, 1, 2 and so on, registering it in both
     * id maps. Returns the number of ids read. When an id repeats, idAtomHash keeps the later
     * atom.
     */
    public static int readAtomIdentifiers(Molecule mol, ParsedData parsedData, String array) {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		
		Map<String, MolAtom> h = parsedData.idAtomHash;
 		Map<MolAtom, String> h2 = parsedData.atomIdHash;
		
		while (st.hasMoreTokens()) {
			String id = st.nextToken();
		    MolAtom a = mol.reuseAtom(6, i); //dummy placeholder
		    h.put(id, a);
			h2.put(a, id);
			i++;
		}
		return i;
    }

    /**
     * Any token other than "true" deselects the atom. Atoms past the last token keep their state.
     */
    public static void readIsSelected(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s.equals("true")) {
					mol.getAtom(i).setSelected(true);
				} else {
					mol.getAtom(i).setSelected(false);
				}
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute isSelected", e);
		}
    }
	
    /**
     * Each token goes through setElementType, so special symbols and numeric attachment-point
     * symbols are handled per atom.
     */
    public static void readElementTypes(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String sym = st.nextToken();
				setElementType(mol.getAtom(i), sym);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute elementType", e);
		}
    }

	/**
	 * Only the token "l" marks a leaving atom, which is replaced in place by setLeavingGroupAtom.
	 * Other tokens still advance the index.
	 */
	public static void readLeavingAtom(Molecule mol, String array, ParsedData parsedData) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			String isLeavingAtom;
			while (st.hasMoreTokens()) {
				isLeavingAtom = st.nextToken();
				if (isLeavingAtom.equals("l")) {
					setLeavingGroupAtom(mol.getAtom(i), mol, parsedData);
				}
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute leavingGroupAtom", e);
		}
	}

	/**
	 * The result is sized by atom count, so more tokens than atoms also end in MolFormatException.
	 * Atoms with no token or with "0" stay false.
	 */
	public static boolean[] readRgroupReferences(Molecule mol, String array) throws MolFormatException {
		boolean[] isRgroup = new boolean[mol.getAtomCount()];
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			String s;
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				isRgroup[i] = AtomReader.setAtomRgroupRef(mol.getAtom(i), s, true);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute rgroupRef", e);
		}
		return isRgroup;
	}

	/**
	 * Each token is checked by setAtomAttach, so an invalid value aborts the whole read with
	 * MolFormatException.
	 */
	public static void readAttachmentPoints(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			String s;
			while (st.hasMoreTokens()) {
				s = st.nextToken();

				AtomReader.setAtomAttach(mol.getAtom(i), s, mol);

				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input "
				+ "in attribute attachmentPoint or sgroupAttachmentPoint", e);
		}
	}
	
	/**
	 * Sets attachment point orders directly, without the atomic-number change that setElementType
	 * makes.
	 */
	public static void readAttachmentOrders(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			String s;
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				int order = Integer.valueOf(s);
				mol.getAtom(i).setRgroupAttachmentPointOrder(order);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute attachmentOrder", e);
		}
	}

    /**
     * The first non-integer token silently ends the read, leaving that atom and all later ones
     * with their previous mass numbers.
     */
    public static void readIsotopes(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int iso = Integer.parseInt(s);
				mol.getAtom(i).setMassno(iso);
				i++;
			}
		} catch (NumberFormatException e) {
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute isotope", e);
		}
    }

    /**
     * A leading '+' is removed, so "+2" gives 2. As with isotopes, the first unparseable token
     * ends the read silently.
     */
    public static void readFormalCharges(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s.charAt(0) == '+') {
					s = s.substring(1);
				}
				int chg = Integer.parseInt(s);
				mol.getAtom(i).setCharge(chg);
				i++;
			}
		} catch (NumberFormatException e) {
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute formalCharge", e);
		}
    }

	/**
	 * readFormalCharges leaves atoms it does not reach unchanged, so zeroing first gives every
	 * unlisted atom charge 0.
	 */
	public static void initCharges(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) { // set all charges to zero
	    	mol.getAtom(i).setCharge(0);
        }
	}

	/**
	 * Tokens are total hydrogen counts. Each atom read is added to atomsWithHcount for the caller.
	 */
	public static void readHydrogenCounts(Molecule mol, Set<MolAtom> atomsWithHcount, 
	String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int h = Integer.parseInt(s);
				MolAtom a = mol.getAtom(i);
				int hx = a.getExplicitHcount();
				// The implicit count is the total minus the explicit count the atom reports at
				// this moment. For example, total 3 with 1 explicit gives 2. Hydrogens not yet
				// attached are therefore counted as implicit.
				a.setImplicitHcount(h - hx);
				atomsWithHcount.add(a);
				i++;
			}
		} catch (NumberFormatException e) {
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute hydrogenCount", e);
		}
	}

    /**
     * "-" skips an atom without changing it. A non-integer token silently ends the read.
     */
    public static void readMrvValences(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (!s.equals("-")) {
					int v = Integer.parseInt(s);
					MolAtom a = mol.getAtom(i);
					a.setValenceProp(v);
				}
				i++;
			}
		} catch (NumberFormatException e) {
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvValence", e);
		}
    }
	
    /**
     * Must run before readResidueAtomNames, because name lookup depends on the residue type.
     */
    public static void readResidueTypes(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setResidueType(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute residueType", e);
		}
    }

    /**
     * The map passed in carries the renumbering, so reusing it across calls keeps residue sequence
     * numbers consistent.
     */
    public static void readResidueIdentifiers(Molecule mol, Map<String, Integer> atomResidueIdHash, 
	String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				setResidueSeq(mol.getAtom(i), s, atomResidueIdHash);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute residueId", e);
		}
    }
	
    public static void readResidueAtomNames(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				MolAtom a = mol.getAtom(i);
				AtomReader.setResidueAtomId(a, s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute residueAtomName", e);
		}
    }

    /**
     * The first non-integer token silently ends the read, leaving the remaining atom maps
     * unchanged.
     */
    public static void readMrvMappings(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int map = Integer.parseInt(s);
				mol.getAtom(i).setAtomMap(map);
				i++;
			}
		} catch (NumberFormatException e) {
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvMap", e);
		}
    }

    public static void readReactionStereos(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setAtomRxnStereo(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute reactionStereo", e);
		}
    }
	
    public static void readMrvStereoGroups(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setAtomStereoGroup(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvStereoGroup", e);
		}
    }
	
    /**
     * Only "1" enables the preference, so every other token clears it for that atom.
     */
    public static void readMrvSpecIsotopes(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				setSpecIsotopeSymbolPreferred(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSpecIsotopeSymbolPreferred", e);
		}
    }

    public static void readRadicals(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setAtomRadical(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute radical", e);
		}
    }

    /**
     * Integer.valueOf is not guarded here, so a non-integer token ends the read with
     * NumberFormatException.
     */
    public static void readLonePairs(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				mol.getAtom(i).setElectronProp(Integer.valueOf(s));
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute lonePair", e);
		}
    }
	
    /**
     * A malformed token aborts the whole read with MolFormatException from setAtomQueryProps.
     */
    public static void readMrvQueryProps(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setAtomQueryProps(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvQueryProps", e);
		}
    }

    public static void readMrvAliasValues(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setAtomAlias(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvAlias", e);
		}
    }
	
	public static void readMrvExtraLabels(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setAtomExtraLabel(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvExtraLabel", e);
		}
    }

    /**
     * Every token other than "0" changes the atom's atomic number as well as its alias.
     */
    public static void readMrvPseudos(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				AtomReader.setPseudoAtomName(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvPseudo", e);
		}
    }

    /**
     * A non-integer token ends the read with NumberFormatException, which this catch does not
     * handle.
     */
    public static void readMrvSetSeq(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int k = Integer.parseInt(s);
				mol.getAtom(i).setSetSeq(k);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSetSeq", e);
		}
    }

    public static void readMrvSetExtraLabelSeq(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				int k = Integer.parseInt(s);
				mol.getAtom(i).setExtraLabelSetSeq(k);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvSetExtraLabelSeq", e);
		}
    }

    public static void readMrvLinkNodeRepetitions(Molecule mol, String array) throws MolFormatException {
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				setLinkNodeRep(mol.getAtom(i), s);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvLinkNodeRep", e);
		}
    }
	
    /**
     * Threads the update flag through every atom, so a single "a..." reference anywhere makes the
     * result true.
     */
    public static boolean readMrvLinkNodeOutValues(Molecule mol, String array, boolean needsUpdating) throws MolFormatException {
		boolean linkNodeRefNeedsUpdating = needsUpdating;
		StringTokenizer st = new StringTokenizer(array);
		int i = 0;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				linkNodeRefNeedsUpdating = storeLinkNodeOuters(mol.getAtom(i), s, linkNodeRefNeedsUpdating);
				i++;
			}
			return linkNodeRefNeedsUpdating;
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in attribute mrvLinkNodeOut", e);
		}
    }

    /**
     * i is the dimension the array belongs to, and j picks the axis: 0 for x, 1 for y, anything
     * else for z. The returned dimension only rises. For example, starting from 0, a 2D array
     * gives 2 and a 3D array gives 3, and a later 2D array after 3 keeps 3.
     */
    public static int readCoordinates(Molecule mol, int dimension, int i, int j, String array) throws MolFormatException {
		int newDimension = dimension;
		if (i == 2 && dimension < 2) {
			newDimension = 2;
		} else if (i == 3) {
			newDimension = 3;
		}
		StringTokenizer st = new StringTokenizer(array);
		int k = 0;
		double v;
		MolAtom a;
		try {
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				a = mol.getAtom(k);
				// A non-numeric token skips only that atom's coordinate, unlike the charge and
				// isotope readers, which stop at the first bad token.
				try {
					v = Double.valueOf(s);
					if (j == 0) {
						a.setX(v);
					} else if (j == 1) {
						a.setY(v);
					} else {
						a.setZ(v);
					}
				} catch (NumberFormatException e) {
				}
				k++;
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in atom coordinate attributes", e);
		}
		return newDimension;
    } 

    /*
     * Resolves the "a..." link node outer atom references stored as query properties.
     */
    public static void setLinkNodeOuters(Molecule mol, ParsedData parsedData, final boolean linkNodeRefNeedsUpdating) throws MolFormatException {
		// Requires bonds to be in place, because references become ligand indices through
		// getLigandIndex. Resolved query properties are set to null so they do not stay on the
		// atom.
		try {
			if (linkNodeRefNeedsUpdating) {
				int ac = mol.getAtomCount();
				for (int i = 0; i < ac; i++) {
					MolAtom atom = mol.getAtom(i);
					Object aRef = atom.getQProp("LINKNODE_OUTER0");
					if (aRef != null) { // aRef == "a..."
						MolAtom aa = parsedData.idAtomHash.get(aRef);
						int outer0 = atom.getLigandIndex(aa);
						atom.setLinkNodeOuterAtom(0, outer0);
						atom.setQProp("LINKNODE_OUTER0", null);
						// The second reference is looked at only for atoms that also carried a
						// first one.
						aRef = atom.getQProp("LINKNODE_OUTER1");
						if (aRef != null) { // aRef == "a..."
							aa = parsedData.idAtomHash.get(aRef);
							int outer1 = atom.getLigandIndex(aa);
							atom.setLinkNodeOuterAtom(1, outer1);
							atom.setQProp("LINKNODE_OUTER1", null);
						}
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in link node outer information", e);
		}
    }

    /**
     * For atoms of atomic number 134, the stored id list sets ligand order starting at 1. For
     * example, "a2 a5" makes the atom with id a2 ligand 1 and a5 ligand 2.
     */
    public static void processLigandOrderHash(Molecule mol, ParsedData parsedData) throws MolFormatException {
		try {
			for (int i = 0; i < mol.getAtomCount(); i++) {
				MolAtom atom = mol.getAtom(i);
				if (atom.getAtno() == 134) {
					String refs = parsedData.ligandOrderHash.get(atom);
					if (refs != null && refs.length() > 0) {
						StringTokenizer st = new StringTokenizer(refs);
						int j = 1;
						while (st.hasMoreTokens()) {
							String atomId = st.nextToken();
							MolAtom ligand = parsedData.idAtomHash.get(atomId);
							atom.setLigandOrder(j, ligand);
							j++;
						}
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in ligand order information", e);
		}
    }

    /**
     * Each stored array holds ligand ids followed by the parity string. The ids become ligand
     * indices, the parity is normalised, and then it is adjusted for the ligand order before being
     * set on the molecule. Bonds must already exist for the ligand indices to be found.
     */
    public static void setAtomParities(MoleculeGraph molg, ParsedData parsedData) throws MolFormatException {
		Map<MolAtom, String[]> phash = parsedData.atomParityHash;
		Map<String, MolAtom> ahash = parsedData.idAtomHash;
		try {
			for (Object a1 : phash.keySet()) {
				MolAtom a = (MolAtom) a1;
				String[] refs = phash.get(a);
				int[] order = new int[refs.length - 1];
				for (int i = 0; i < order.length; i++) {
					MolAtom aa = ahash.get(refs[i]);
					order[i] = a.getLigandIndex(aa);
				}
				// The parity sits in the slot right after the last ligand id, the one getRefsArray
				// reserved.
				String sparity = refs[order.length];
				int parity = Integer.valueOf(sparity); // atomParity:-1 = odd permutation, atomParity:0 = invalid stereocenter
				parity = (parity == -1 ? 2 : parity); // change odd permutation into parity value 2
				// For example, ids giving ligand indices 0, 2, 1, 3 may reverse the reference
				// order, in which case involveParitySign swaps parity 1 and 2.
				parity = involveParitySign(order, parity);
				int i = molg.indexOf(a);
				molg.setParity(i, parity); // atom's parity is set
			}
		} catch (IndexOutOfBoundsException e) {
			throw new MolFormatException("Reference to non-existing atom index in input in atom parity information", e);
		}
    }
	
	/** Modifies the parity so that it will be suitable for the ligand ordering.
	 */
	private static int involveParitySign(int[] order, int parity) {
		int sign = 0; // 0: nothing happens, 1: neighbor order is eq. to the first (xyz1) order, -1: neighbor order is reverse to the first order (xyz1)
		// With three ligands, Integer.MAX_VALUE fills the fourth position. Any other ligand count
		// keeps sign 0, which forces parity 0.
		if (order.length == 3) {
			sign = MolAtom.paritySign(order[0], order[1], order[2], Integer.MAX_VALUE);
		} else if (order.length == 4) {
			sign = MolAtom.paritySign(order[0], order[1], order[2], order[3]);
		}
		if (sign == 0) { // sign is 0: parity cannot be determined
			parity = 0;
		} else if (sign == -1) { // sign is -1: neighbor order is reverse to the first order (xyz1) 
			// so swap parity values 1 and 2
			if ((parity & 3) == 2) { // 2 -> 1
				parity &= ~2;
				parity |= 1;
			} else if ((parity & 3) == 1) { // 1 -> 2
				parity &= ~1;
				parity |= 2;
			}
		}
		return parity;
	}
	
	/**
	 * Replaces the atom with a leaving-group atom of the same atomic number, at the same index.
	 */
	public static void setLeavingGroupAtom(MolAtom atom, Molecule mol, ParsedData parsedData) {
		String atomId = parsedData.atomIdHash.get(atom);
		LeavingGroupAtom leavingAtom = SuperatomSgroupUtil.createLeavingGroupAtom(atom.getAtno());
		mol.setAtom(mol.indexOf(atom), leavingAtom);
		
		// Both id maps are re-pointed to the new atom, so later id lookups, such as those for
		// bonds or parities, find the replacement and not the removed placeholder.
		parsedData.atomIdHash.remove(atom);
		parsedData.idAtomHash.remove(atomId);
		parsedData.atomIdHash.put(leavingAtom, atomId);
		parsedData.idAtomHash.put(atomId, leavingAtom);
	}
}
