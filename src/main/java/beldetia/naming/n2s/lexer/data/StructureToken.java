/*
 * Builds a parent or substituent token from a lexicon entry: a name plus a structure string
 * holding SMILES, optional tab separated "key:value" options and trailing " |$...$|" markers. The
 * static create routes special names and marked structures to other Str subclasses and otherwise
 * builds a StructureToken, whose constructor splits the SMILES from the options. Options are read
 * in two passes: createParentMolecule fuses each Substituent fragment into the new molecule and
 * records where it starts, then generate bonds those fragments at their locants and applies the
 * other options. Locants that consume or consumeBracketedLocants store in locantsBefore replace
 * the default locants given in the options.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.core.ChemConst;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.N2SRuntimeException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lexer.NewStructureLexer;
import beldetia.naming.n2s.parser.ElementStr;
import beldetia.naming.n2s.parser.HeteroAtomStr;
import beldetia.naming.n2s.parser.Suffix;
import beldetia.naming.n2s.util.Formats;
import beldetia.naming.s2n.Chem;
import beldetia.naming.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

/**
 * Information on a parent or substituent structure.
 */
public class StructureToken extends Str implements Cloneable
{
	/**
	 * Checks run in a fixed order and the first match wins, so exact names come before structure
	 * markers, "%substituted" is tested before any other "%" structure, and KetoPyranose and
	 * KetoFuranose are tried before the plain Sugar marker.
	 */
	public static Str create(String name, String struc){
		if (name.equals("anhydride")){
			return new Anhyride();
		}
		if (name.equals("oxime") || name.equals("monoxime") || name.equals("monooxime")){
			return new OximeStr(name, struc);
		}
		if (name.equals("diacetate")){
			return new Diacetate(struc);
		}else if (name.equals("nitrate")){
			return new Nitrate(struc);
		}else if (name.equals("nor")){
			return new Nor();
		}else if (name.equals("thiomethyl")){
			return new Thiomethyl(struc);
		}else if (struc.equals("%substituted")){
			return new SubstitutedStr();
		}else if (name.equals("hydrogen")){
			return new HydrogenStr(name, struc);
		}else if (struc.startsWith("%")){
			return new SpecialStr(name, struc.substring(1));
		}else{
			String query = isType(struc, "Query");
			if (query != null){
				return new MarkushStr(name, query);
			}
			String base = isType(struc, "NucleoBase");
			if (base != null){
				return new Nucleoside(name, base);
			}
			String aa = isType(struc, "AminoAcid");
			if (aa != null){
				return new AminoAcidStr(name, aa);
			}
			String keto = isType(struc, "KetoPyranose");
			if (keto != null){
				return new Sugar(name, keto, Sugar.Kind.KetoPyranose);
			}
			keto = isType(struc, "KetoFuranose");
			if (keto != null){
				return new Sugar(name, keto, Sugar.Kind.KetoFuranose);
			}
			String sugar = isType(struc, "Sugar");
			if (sugar != null){
				return new Sugar(name, sugar);
			}
			if (struc.startsWith("|")){
				return HeteroAtomStr.create(name, struc.substring(1), true);
			}
			// The marker " |$element$|" is 12 characters long, so the substring drops exactly that
			// marker and leaves the SMILES.
			if (struc.endsWith(" |$element$|")){
				struc = struc.substring(0, struc.length() - 12);
				return ElementStr.create(name, struc);
			}
			if (HydrazoneStr.isHydrazoneClass(name))
				return new HydrazoneStr(name, struc);
			return new StructureToken(name, struc);
		}
	}
	
	/**
	 * Returns null when the tab prefixed type tag is absent; otherwise it removes the tag and
	 * keeps the rest. For "C1CC\tSugar\tStereo: 1R" the tag starts at 4 and the next tab is at 10,
	 * giving "C1CC\t" + "Stereo: 1R". With no later tab, only the text before the tag is returned.
	 */
	private static String isType(String struc, String type){
		int start = struc.indexOf("\t" + type);
		if (start == -1){
			return null;
		}
		int end = struc.indexOf('\t', start +1);
		if (end == -1){
			return struc.substring(0, start);
		}
		return struc.substring(0, start+1) + struc.substring(end+1).trim();
	}

	/**
	 * SMILES part of the structure, up to the first tab; it may carry a CXSMILES extension after a
	 * space.
	 */
	private String smiles;
	/**
	 * Everything after the first tab, still tab separated; null when the structure had no tab.
	 */
	private String options;

	/**
	 * Splits the structure into its smiles and the tab separated options that follow it.
	 * A structure ending in ":CANON" also carries the name to use after its last tab.
	 */
	public StructureToken(String name, String struc){
		// Example: "CCO\tethanol:CANON" loses ":CANON", then the text after the last tab,
		// "ethanol", becomes the name and "CCO" the structure.
		int tab;
		if (struc.endsWith(":CANON")){
			struc = struc.substring(0, struc.lastIndexOf(':'));
			tab = struc.lastIndexOf('\t');
			name = struc.substring(tab+1);
			struc = struc.substring(0, tab);
		}
		this.name = name;
		// Names ending in "ane", or in "ene" but not "ylidene", start out as parent only;
		// addSuffix can also set this later.
		isParentOnly = name.endsWith("ane") || (name.endsWith("ene") && ! name.endsWith("ylidene"));
		// Each marker is removed by cutting the text at the first " |$" it contains.
		if (struc.endsWith(" |$separate$|")){
			separateFragment = true;
			struc = struc.substring(0, struc.indexOf(" |$"));
		}
		if (struc.endsWith(" |$subOrSeparate$|")){
			subOrSeparate = true;
			struc = struc.substring(0, struc.indexOf(" |$"));
		}
		tab = struc.indexOf('\t');
		if (tab == -1){
			smiles = struc;
		}else{
			smiles = struc.substring(0, tab);
			options = struc.substring(tab+1);
		}
	}

	/**
	 * Set by the " |$separate$|" marker; makes getRadicalBond return -1 and isSeparateFragment
	 * true.
	 */
	private boolean separateFragment = false;
	/**
	 * Set by the " |$subOrSeparate$|" marker; takes effect only together with spaceSeparated in
	 * getRadicalBond and isSeparate, and also blocks isEsterParent.
	 */
	private boolean subOrSeparate = false;

	@Override
	int getRadicalBond(){
		if ((subOrSeparate && spaceSeparated) || separateFragment)
			return -1;
		return super.getRadicalBond();
	}

	@Override
	public Molecule createParentMolecule(){
		// Carbon with a "yl" suffix swaps its SMILES for the lexicon value of "carbonyl" before
		// parsing.
		if (is("carbon") && hasSuffixName("yl")){
			setValue(NewStructureLexer.getValue("carbonyl"));
		}
		Molecule res;
		try {
			// A parse failure is rethrown unchecked, so a bad lexicon SMILES stops the conversion.
			res = Util.parseSmilesOrAny(smiles);
		} catch (MolFormatException e){
			throw new RuntimeException(e);
		}
		boolean isAte = name.endsWith("ate");
		for (MolAtom atom : res.getAtomArray()){
			// An atom with no alias takes its extra label, so the keys below can come from either
			// field; they are matched as substrings.
			if (atom.getAliasstr() == null)
				atom.setAliasstr(atom.getExtraLabel());
			String keys = atom.getAliasstr();
			if (keys != null){
				if (keys.contains("defHydro"))
					Util.enableDefaultHydro(atom);
				if (keys.contains("mergeWithO"))
					atom.putProperty("mergeWithO", Boolean.TRUE);
				if (keys.contains("mergeWithN"))
					atom.putProperty("mergeWithN", Boolean.TRUE);
				if (isAte)
					changeAsPartOfAteStructure(atom, keys);
			}
			// An atom with number 134 is removed only when other atoms exist, so a single such
			// atom stays as the whole molecule; 138 atoms are removed only when there is no
			// parent.
			if (atom.getAtno() == 134 && res.getAtomCount() > 1)
				res.removeAtom(atom);
			if (!hasParent() && atom.getAtno() == 138)
				res.removeAtom(atom);
		}
		// Early option pass: fuses Substituent fragments into res and records their start indexes
		// for the later generation pass.
		parseOptions(false, res); 
		return res;
	}

	@Override
	public boolean hasLocant(Locant l, boolean strictGreek){
		// For locants 12 to 99 this parent swaps in an alternative SMILES with its own atom labels
		// before the base class looks the locant up, so the lookup and the later molecule use that
		// numbering.
		if (UtilLegacy.isName(name, "cyclopenta[a]phenanthrene")){
			if (l.getSimpleValue() > 11 && l.getSimpleValue() < 100){
				resetValue("c1cccc2ccc3c4[cH2]ccc4ccc3c12 |$1;2;3;4;5;6;7;8;14;15;16;17;13;12;11;9;10$|");
			}
		}
		return super.hasLocant(l, strictGreek);
	}

	/**
	 * Performs additional steps required when a non-ate ester structure is made into an ate name.
	 * 
	 * @param a The atom expected to participate in an ester group.
	 * @param keys The  unique property markers loaded from structure file.
	 */
	public static void changeAsPartOfAteStructure(MolAtom a, String keys){
		// Only oxygen atoms whose keys mention "ester" become -1 charged, so an "ate" name yields
		// the anion; valenceCheck runs after the charge change.
		if (a.getAtno() == 8)
			if (keys != null && keys.contains("ester")){
				a.setCharge(-1);
				a.valenceCheck();
			}
	}

	@Override
	public String getValue(){
		return smiles;
	}

	@Override
	public void setValue(String value){
		smiles = value;
	}

	@Override
	void resetValue(String value){
		// Clearing the cached molecule makes the next molecule request rebuild from the new
		// SMILES.
		smiles = value;
		resetMol();
	}

	@Override
	public boolean consume(LocantList locants, int mul){
		// An "n" (normal) locant is accepted with no change when the token is unmodified and
		// canHaveNormalForm allows it.
		if (locants.is(SpecialLocant.n) && !isModified() && canHaveNormalForm())
			return true;
		if (UtilLegacy.isName(name, "ionone")){
			//To have alpha site double bond changed to alpha-beta 
			//Assumed that there is no consumed dimethyl substitution already (locantsBefore == null). 
			//That would nullify the set locants anyway
			int bondStart = -1, bondEnd = -1;
			// Bond numbers are molecule atom indexes, not locants. The 8-6 bond is first made
			// single and the chosen bond then double, so Alpha keeps 8-6 double, Beta moves it to
			// 6-5 and Gamma to 6-7.
			if (locants.is(SimpleLocant.Alpha)){
				bondStart = 8; bondEnd = 6;
			}else if (locants.is(SimpleLocant.Beta)){
				bondStart = 6; bondEnd = 5;
			} else if (locants.is(SimpleLocant.Gamma)){
				bondStart = 6; bondEnd = 7;
			}
			if (bondStart >= 0){
				Molecule m = getParentMol();
				m.getAtom(8).getBondTo(m.getAtom(6)).setType(1); 
				m.getAtom(bondStart).getBondTo(m.getAtom(bondEnd)).setType(2);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean consumeBracketedLocants(LocantList locants){
		// Bracketed locants are stored only if none are stored yet, the structure has default
		// locants in its options, and the list is not all numeric or Greek; the option handlers
		// then use them instead of the defaults.
		if (!locantsBefore.hasLocant() && hasDefaultLocants() && !locants.isAllNumGreek()){
			locantsBefore = locants;
			return true;
		}
		return false;
	}
	
	private boolean canHaveNormalForm(){
		// Prefix rules come first: "butyr" and "valer" always allow "n", "meth", "eth" and "acet"
		// never do, and anything else needs an all-carbon chain.
		if (name.startsWith("butyr") || name.startsWith("valer"))
			return true;
		
		if (is("meth") || is("eth") || is("acet"))
			return false;
		
		if (isStraightChain()){
			return true;
		}else{
			return false;
		}
	}

	private boolean isParentOnly;

	@Override
	public boolean isParentOnly(){
		return isParentOnly;
	}

	@Override
	public void addSuffix(Suffix suffix){
		// A locant-free "ane" suffix is not passed on: it only marks the token as parent only.
		if (suffix.is("ane") && !suffix.hasLocant()){
			//zero(-hydro) suffix
			isParentOnly = true;
			return;
		}
		if (suffix.is("ene") || suffix.is("ylene")){
			isParentOnly = true;
		}
		if (is("aceton") && (suffix.is("ate") || suffix.is("ato"))){
			throw new N2SRuntimeException.ParseException("acetonate is not supported yet");
		}
		// Without a locant, "ate" first looks for "<name>ic acid", then "<name>oic acid". If both
		// are missing but "<name>ic" exists, the suffix becomes a carboxylate with an ester-marked
		// oxygen and continues to the base class. If an acid is found, its SMILES and the name
		// plus "ate" replace this token's and the suffix is dropped; an acid entry with options is
		// rejected.
		if (suffix.is("ate") && !suffix.hasLocant()){
			String acid = NewStructureLexer.getValue(name + "ic acid");
			if (acid == null)
				acid = NewStructureLexer.getValue(name + "oic acid");
			if (acid == null && (acid = NewStructureLexer.getValue(name + "ic")) != null){
				suffix.setValue("C(=O)[O-] |$;;ester$|");
			}else if (acid != null){
				if (acid.contains("\t"))
					throw new N2SRuntimeException.ParseException("Unhandled acid: " + name + "ate");
				resetValue(acid);
				setName(getName() +"ate");
				return;
			}
		}
		// Default locants: isopropyl suffixes go on atom 2, and a doubled androst suffix on 3 and
		// 17.
		if (is("isopropyl") && !suffix.hasLocant()){
			suffix.setLocant(new SimpleLocant(2));
		}
		if (is("androst") && !suffix.hasLocant() && suffix.getMultiplicity() == 2){
			suffix.setLocant(LocantList.simpleList(3,17));
		}
		// Thiophen with "ol" becomes a fixed thiophenol structure and the suffix is not added.
		if (is("thiophen") && suffix.is("ol")){
			setName("thiophenol");
			setValue("Sc1ccccc1 |$;1;2;3;4;5;6$|");
			return;
		}
		super.addSuffix(suffix);
	}

	public String basicSmiles(){
		return UtilLegacy.basicSmiles(smiles);
	}

	@Override
	public boolean isEsterParent(boolean explicitEsterOnly){
		if (subOrSeparate)
			return false;
		if (!explicitEsterOnly){
			if (is("glycol")) //FIXME do this properly
				return true;
		}
		return super.isEsterParent(explicitEsterOnly);
	}

	@Override
	public boolean isCyclic(){
		// A '1' can only come from a ring-closure digit in the basic SMILES, so its presence marks
		// the structure as cyclic.
		if (basicSmiles().indexOf('1') != -1)
			return true;
		return super.isCyclic();
	}

	@Override
	public boolean isMonoAtomic(){
		// The parent atom count decides when known; otherwise the SMILES text is checked: one
		// character, "Cl" or "Br", or a bracket atom of at most 6 characters such as "[Na+]".
		int parentAtoms = getNumParentAtoms();
		if (parentAtoms > 1)
			return false;
		if (parentAtoms == 1)
			return true;
		String smiles = basicSmiles();
		if (smiles.length() == 1)
			return true;
		if (smiles.equals("Cl") || smiles.equals("Br"))
			return true;
		if (is("hydrogen")) // SMIRKS expansion might make these into [*]
			return false;
		if (smiles.charAt(0) == '[' && smiles.length() <= 6 && smiles.charAt(smiles.length()-1) == ']')
			return true;
		return false;
	}

	@Override
	public boolean isElement(){
		String smiles = basicSmiles();
		// Hydrogen is excluded before the bracket test, so a bracketed hydrogen is never reported
		// as an element.
		if (is("hydrogen")) // SMIRKS expansion might make these into [*]
			return false;
		if (smiles.charAt(0) == '[' && smiles.length() <= 6 && smiles.charAt(smiles.length()-1) == ']')
			return true;
		return false;
	}

	public boolean isStraightChain(){
		if (smiles == null)
			return false;
		if (name.startsWith("iso"))
			return false;
		// Removing every 'C' must leave nothing or only the extension after a space: "CCCC
		// |$1;2;3;4$|" gives " |$1;2;3;4$|" and is straight, while "CC(C)C" leaves "()" and is
		// not.
		String simplified = smiles.replace("C", "");
		return simplified.length() == 0 || simplified.startsWith(" ");
	}

	@Override
	public boolean isChain(boolean modern){
		// In modern mode an options string of exactly "Chain" marks a chain; handleOption ignores
		// that key for this reason.
		if (modern && "Chain".equals(options))
			return true;
		if (smiles == null)
			return false;
		if (is("carbin"))
			return false;
		if (is("isobut"))
			return true; //FIXME: this is funny
		if (is("acet"))
			return true;
		return UtilLegacy.isChain(smiles);
	}

	@Override
	public boolean hasDefaultLocants(){
		if (options == null)
			return false;
		// Detected by substring search on the raw options, so any option text containing these
		// keys counts.
		return options.contains("Substituent:")
		|| options.contains("RGroups:")
		|| options.contains("AtomsToReplace:")
		|| options.contains("ConnectionPoint:")
		|| options.contains("DoubleBonds:")
		//Hydrogens not included
		;
	}

	/**
	 * Like {@code hasDefaultLocants()}, but only with the options that place substituents or replace atoms.
	 */
	boolean hasOneDefaultLocant(){
		if (options == null)
			return false;
		return options.contains("Substituent:")
		|| options.contains("RGroups:")
		|| options.contains("AtomsToReplace:");
		//Not included:
		//- Connection point. It does not mean that the name has more than one default locant
	}

	@Override
	public void setDefaultBondLocants(LocantList l, int multiplicity){
		// A doubled bond suffix on "buta" gets default locants 1 and 3.
		if (is("buta") && multiplicity == 2){
			l.tryAddLocant(new SimpleLocant(1));
			l.tryAddLocant(new SimpleLocant(3));
		}
	}

	@Override
	public LocantList getStereos(){
		// Locants set explicitly take precedence over those from the Stereo option.
		if (_stereos != null)
			return _stereos;
		return defaultStereos;
	}

	@Override
	int getDefaultStereo(){
		return defaultStereo;
	}

	Locant reinterpretLocantAsNumber(Locant l){
		// For acyclic structures a Greek letter is turned into a chain number, shifted up by one
		// for acids so the count starts after the acid carbon.
		if (l.isGreekLetter() && !isCyclic()){
			int n = UtilLegacy.greekLetterToNumbering(l.getValue());
			if (isAcid())
				n++;
			return new SimpleLocant(n);
		}
		return l;
	}

	LocantList defaultStereos;
	protected int defaultStereo;


	@Override
	public boolean hasLocantForSubstituent(Locant l){
		// An ortho, meta or para locant is refused while the option's default locants are still
		// unreplaced, except for toluene, toluol and veratrole.
		if (l.isOrthoMetaPara()){
			if (hasDefaultLocants() && !locantsBefore.hasLocant()){
				//Do not accept omp if those locants have already a parsed meaning.
				//example: tetradeutero/deca/toluene, where 2,2,6,6 would appear 
				if (!is("toluene") && !is("toluol") && !is("veratrole"))
				return false;
			}
		}
		return super.hasLocantForSubstituent(l);
	}

	public static SimpleLocant parseLocant(String loc){
		// An empty string gives null. Each trailing ' adds one prime and each trailing " adds two,
		// with quotes stripped only after the apostrophes: "4''" becomes locant 4 with 2 primes.
		if (loc.length() == 0)
			return null;
		int primes = 0;
		while(loc.endsWith("'")){
			primes++;
			loc = loc.substring(0, loc.length()-1);
		}
		while(loc.endsWith("\"")){
			primes += 2;
			loc = loc.substring(0, loc.length()-1);
		}
		return new SimpleLocant(UtilLegacy.stringToLocant(loc), primes);
	}

	@Override
	public boolean firstAtomSubstituable(){
		try{
			// A structure that cannot be parsed is treated as substitutable at its first atom.
			return Formats.importCxSmiles(smiles).getAtom(0).getImplicitHcount() > 0;
		} catch (MolFormatException e){
			return true;
		}
	}

	/**
	 * @return true if an O has been replaced. False if there was no O to replace.
	 */
	public boolean replaceLastO(HeteroAtomStr replacement){
		// Scanning start positions downward, the first i from which indexOf still finds "[O-]" is
		// the start of the last one. For "CC(=O)[O-]" (length 10) that is i = 6. The replacement
		// keeps the minus sign only when its standard valence is not 1, e.g. "[S-]" but "[Cl]".
		for(int i = smiles.length() - 4; i >= 1; i--){
			if (smiles.indexOf("[O-]", i) != -1){
				String hetero = replacement.getSymbol();
				if (hetero.length() == 0)
					throw new RuntimeException("Wrong replacement: " + replacement);
				if (Chem.standardValence(replacement.getAtno()) != 1)
					hetero += "-";
				smiles = smiles.substring(0, i) + "[" + hetero + "]" + smiles.substring(i + 4);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean acceptsAne(){
		// Chains always accept "ane"; a single atom accepts it only if its periodic table column
		// is between 13 and 17.
		if (isChain()){
			return true;
		}
		if (isMonoAtomic()){
			String basicSmiles = basicSmiles();
			Molecule m;
			try {
				m = MolImporter.importMol(basicSmiles, "smiles");
				int atno = m.getAtom(0).getAtno(); 
				int col = ChemConst.getColumn(atno);
				//group 13A-17A
				return col>=13 && col <=17;
			} catch (MolFormatException e){
				throw new RuntimeException(e);
			}
		}
		return super.acceptsAne();
	}

	@Override
	public void generate(){
		// A bare "quinol" with no suffix and no parent is reset to a fixed dihydroxybenzene
		// structure before options are applied.
		if (is("quinol") && suffixCount() == 0 && !hasParent()){
			resetValue("Oc1ccc(O)cc1 |$;1;2;3;4;;5;6$|");
		}
		// Second option pass; needs the start indexes recorded when the parent molecule was
		// created.
		parseOptions(true, null);
		checkValidity();
		super.generate();
	}
	
	private void checkValidity(){
		// A bare "phen" with no suffix is rejected as an unfinished name.
		if (is("phen") && suffixCount() == 0)
			throw new RuntimeException("phen");
	}

	@Override
	public boolean isSeparate(){
		// Order matters: once substituents is set the token stays connected, even for a charged
		// single metal atom.
		if (is("ammonium") && spaceSeparated)
			return true;
		if (is("nitrite"))
			return true;
		if (subOrSeparate && spaceSeparated)
			return true;
		if (substituents != null) //<separate> was in the name, that causes separation even if there is no multiplicity
			return false;
		if (isDisconnectedMetal())
			return true;
		return false;
	}
	
	private boolean isDisconnectedMetal(){
		Molecule m = getParentMol();
		if (m.getAtomCount() == 1){
			MolAtom a = m.getAtom(0);
			// A single metal atom counts as disconnected when it is charged or has an "ion"
			// suffix.
			if ((a.getCharge() != 0 || hasSuffixName("ion")) && PeriodicSystem.isMetal(a.getAtno()))
				return true;
		}
		return false;
	}
	
	@Override
	public boolean isSeparateFragment(){
		return separateFragment;
	}

	@Override
	public boolean isSubstituentOrSeparate(){
		if (subOrSeparate)
			return true;
		return super.isSubstituentOrSeparate();
	}
	
	@Override
	public void connectToParent(Str parent){
		if (connectsTwiceToParent()){
			// A twice-connecting substituent with two parent locants is fused into the parent
			// molecule and bonded at both. Its two ends come from end1 and end2, or the single
			// radical atom is used for both bonds.
			if (locantInParent != null && locantInParent.size() == 2){
				Molecule m = getMol();
				MolAtom rad1, rad2;
				if (hasLocant(SpecialLocant.end2)){
					rad1 = getAtom(SpecialLocant.end1);
					rad2 = getAtom(SpecialLocant.end2);
				} else {
					rad1 = rad2 = getRadical(); //e.g. cyclohexane*1
				}
				Molecule parentM = parent.getMol();
				fuseCleared(parentM, m);
				Locant l0 = locantInParent.getLocant(0); 
				Locant l1 = locantInParent.getLocant(1);
				MolAtom connectionPoint0 = parent.getAtom(l0), 
					connectionPoint1 = parent.getAtom(l1); 
				// Two locants resolving to the same parent atom are allowed only if they are equal
				// and the two ends differ; otherwise both bonds would join the same two atoms.
				if (connectionPoint0 == connectionPoint1){
					if (!l0.equals(l1)){
						//example: N(c)c than N3,4
						throw new RuntimeException("Invalid ring creation using end1/2");
					}
					if (rad1 == rad2){ //getRadical returns only 1
						//example: c than 1-ene 2,2
						throw new RuntimeException("Invalid ring creation");
					}
				} 
				parentM.add(new MolBond(rad1, connectionPoint0));
				parentM.add(new MolBond(rad2, connectionPoint1));
				return;
			} else {
				// End locants without two parent locants cannot be placed.
				if (hasLocant(SpecialLocant.end2))
					throw new RuntimeException("Invalid end1/2");
			}
		}
		// An unmodified carbonyl marks its first atom "merge" before the normal connection.
		if (is("carbonyl") && !isModified()){
			getMol().getAtom(0).putProperty("merge", Boolean.TRUE);
		}
		// Boc and Fmoc without a locant go onto the parent's single substitutable nitrogen when
		// there is one; otherwise the normal connection is used.
		if (locantInParent == null && isAmineProtectingGroup()){
			MolAtom amine = parent.getSingleSubsituable(7);
			if (amine != null){
				parent.connect(this, amine);
				return;
			}
		}
		super.connectToParent(parent);
	}
	
	private boolean isAmineProtectingGroup(){
		return is("boc") || is("fmoc");
	}

	//------------------------------OPTIONS-------------------
	
	private void parseOptions(boolean generation, Molecule inCreation){
		if (options == null)
			return;
		// Each tab separated option is split at its first ':'; an option with no ':' gets a null
		// value. The early pass handles only Substituent, the generation pass every key.
		String[] options = TextUtils.split(this.options, '\t');
		for (String option : options){
			String[] parts = TextUtils.splitFirst(option, ':');
			assert parts != null : "Wrong option format: " + option;
			String key = parts[0].trim();
			String value = (parts.length == 1 ? null : parts[1].trim());
			if (generation)
				handleOption(key, value);
			else
				handleOptionEarly(key, value, inCreation);
		}
	}

	private void handleOptionEarly(String key, String value, Molecule inCreation){
		if ("Substituent".equals(key)){
			handleSubstituentOptionEarly(value, inCreation);
			return;
		}
	}

	private void handleOption(String key, String value){
		if ("Hydrogens".equals(key)){
			// The default hydrogen is added only when no hydro prefix has already placed one.
			if (hydroCount() == 0){
				Locant defaultHydrogen = parseLocant(value);
				MolAtom a = getAtom(defaultHydrogen);
				hydrogenize(a, 1);
			}
			return;
		}
		if ("AtomsToReplace".equals(key)){
			// Entries look like "El@locant". Stored bracketed locants replace the listed ones, in
			// order, only when their count matches the number of entries, and are then cleared so
			// they are used once.
			String []entries = TextUtils.split(value, ' ');
			ArrayList<Locant> locants;
			if (locantsBefore != null && locantsBefore.size() == entries.length){
				locants = locantsBefore.getLocantsList();
				locantsBefore = null;
			} else
				locants = null;
			for(String entry : entries){
				String []pieces = TextUtils.split(entry, '@');
				String atom = pieces[0];
				Locant locant;
				if (locants != null){
					locant = locants.remove(0);
				} else {
					locant = parseLocant(pieces[1]);
				}
				MolAtom a = getAtom(locant);
				int atomicNumber = PeriodicSystem.getAtomicNumber(atom);
				changeAtom(a, atomicNumber);
				a.valenceCheck();
			}
			return;
		}
		if ("Substituent".equals(key)){
			handleSubstituentOption(value);
			return;
		}
		if ("Stereo".equals(key)){
			defaultStereos = parseStereos(value);
			return;
		}
		if ("StereoD".equals(key)){
			// Only sets the value that getDefaultStereo returns; StereoL sets a different one.
			defaultStereo = 4; 
			return;
		}
		if ("StereoL".equals(key)){
			defaultStereo = 3; 
			return;
		}
		if ("Chain".equals(key))
			return;
		if ("DoubleBonds".equals(key)){
			String[] locs = TextUtils.split(value, ' ');
			LocantList doubleBonds;
			// Stored locants are used in place of the listed bonds only if the counts match. Each
			// bond must exist and be single, otherwise an exception stops the conversion.
			if (locantsBefore != null && locantsBefore.size() == locs.length){
				doubleBonds = locantsBefore;
				locantsBefore = null;
			} else {
				doubleBonds = new LocantList();
				for (String loc : locs){
					doubleBonds.addLocant(parseLocant(loc));
				}
			}
			for (Locant l : doubleBonds.getLocantsList()){
				MolBond b = getBond(l);
				if (b == null)
					throw new RuntimeException("Double bond not found: " + l);
				if (b.getType() != 1)
					throw new RuntimeException("Wanted to set double bond when type is " + b.getType());
				b.setType(2);
			}
			return;
		}
		// Any other key stops the conversion, so every option in the lexicon must be handled
		// above.
		throw new RuntimeException("Unhandled structure option: " + key);
	}
	
	/**
	 * One entry per Substituent fragment: the parent molecule's atom count just before that
	 * fragment was fused in, used as the fragment's atom index in the generation pass.
	 */
	private int[] connectionPointOfSubFromOption; 
	
	private void handleSubstituentOptionEarly(String value, Molecule inCreation){
		String[] entries = TextUtils.split(value, ' ');
		connectionPointOfSubFromOption = new int[entries.length];
		int i = 0;
		for(String entry : entries){
			String[] pieces = TextUtils.split(entry, '@');
			String subSmiles = pieces[0];
			// The leading "=" only sets the bond order, which is read in the generation pass, so
			// it is dropped before import.
			if (subSmiles.startsWith("=")){
				subSmiles = subSmiles.substring(1);
			}
			Molecule sub;
			try {
				// A space is put before "|$" so the atom labels are read as a CXSMILES extension.
				sub = MolImporter.importMol(subSmiles.replace("|$", " |$"), "cxsmiles");
			} catch (MolFormatException ex){
				throw new RuntimeException(ex);
			}
			// Example: a 6 atom parent with two 1 atom fragments records 6 and then 7.
			connectionPointOfSubFromOption[i++] = inCreation.getAtomCount(); 
			inCreation.fuse(sub);
		}
	}
	
	private void handleSubstituentOption(String value){
		String[] entries = TextUtils.split(value, ' ');
		ArrayList<Locant> locants = null;
		if (locantsBefore != null){
			// Xylene is flagged as ortho, meta or para so the stored locants expand like such
			// locants.
			if (is("xylene"))
				//opsin does not report this locant.
				//Needed for inter tokens to be interpreted as when there would be OMP locants 
				locantsBefore.isOrthoMetaPara = true;
			// Expanded stored locants replace the listed ones only if their count matches the
			// number of entries; o and p are then turned into ring positions 2 and 4.
			locantsBefore = locantsBefore.expandOMP(entries.length);
			if (locantsBefore.size() == entries.length){
				locants = locantsBefore.getLocantsList();
				locantsBefore = null;
			}
		}
		int i = 0;
		for(String entry : entries){
			String[] pieces = TextUtils.split(entry, '@');
			String subSmiles = pieces[0];
			Locant locant;
			if (locants != null){
				locant = locants.remove(0);
				if (locant.equals(AtomLocant.O)){
					locant = new SimpleLocant(2, true);
				} else if (locant.equals(AtomLocant.P)){
					locant = new SimpleLocant(4, true);
				}
			} else {
				locant = parseLocant(pieces[1]);
			}
			int bondType = 1;
			if (subSmiles.startsWith("=")){
				bondType = 2;
				subSmiles = subSmiles.substring(1);
			}
			MolAtom root = getAtom(locant);
			// The index i follows the same entry order as the early pass, so entry k bonds the
			// fragment that was fused k-th.
			addBond(root, getParentMol().getAtom(connectionPointOfSubFromOption[i++]), bondType, new StructureToken(subSmiles, subSmiles));
		}
	}
	
	private LocantList parseStereos(String value){
		LocantList res = new LocantList();
		String[] locs = TextUtils.split(value, ' ');
		for (String loc : locs){
			res.tryAddLocant(parseStereo(loc));
		}
		return res;
	}
	
	private Locant parseStereo(String loc){
		// The last character is the descriptor and the rest is the locant: "2R" gives locant 2
		// with 'R'.
		char stereo = loc.charAt(loc.length()-1);
		loc = loc.substring(0, loc.length()-1);
		Locant l = parseLocant(loc);
		return new StereoNumber(l, stereo);
	}
	
	@Override
	public boolean consumeAtom(Str atom, boolean lonely){
		String a = atom.getValue();
		// Only a one-character atom value, such as "S", can replace an oxygen here.
		if (a.length() != 1)
			return false;
		if (is("phen")){
			Suffix ol = getSuffix("ol");
			if (ol != null){
				ol.setValue(a);
				return true;
			}
		}
		// These three names switch to fixed structures and get the atom's name prefixed.
		if (is("anisole")){
			name = atom.getName() + name;
			smiles = "CSC1=CC=CC=C1 |$1;;;2;3;4;5;6$|";
			return true;
		} else if (is("benzoic acid")){
			name = atom.getName() + name;
			smiles = "c1(C(S)=O)ccccc1 |$0;;ester;;2;3;4;5;6;$|";
			return true;
		} else if (is("acetic acid")){
			name = atom.getName() + name;
			smiles = "CC(S)=O |$2,defCon,alpha;;ester;$|";
			return true;
		}
		// An "oyl" suffix gets the atom name prefixed and "=O" in its SMILES replaced by the atom.
		Suffix oyl = getSuffix("oyl");
		if (oyl != null){ //TODO should not assume O was there. Amide handled below
			oyl.setName(atom.getName() + oyl.getName());
			oyl.setValue(oyl.getValue().replace("=O", "=" + a));
			return true;
		}
		Suffix amide = getSuffix("amide"); 
		if (amide != null){
			return amide.consumeAtom(atom);
		}
		// for excpetional cases like "selone"
		if (smiles.contains("=O")){
			smiles = smiles.replaceFirst("=O", "=" + a);
			return true;
		} else if (smiles.contains("O=")){
			smiles = smiles.replaceFirst("O=", a + "=");
			return true;
		}
		if (options != null){
			if (options.contains("=O")){
				options = options.replaceFirst("=O", "=" + a);
				return true;
			} else if (options.contains("O=")){
				options = options.replaceFirst("O=", a + "=");
				return true;
			}
		}
		return super.consumeAtom(atom, lonely);
	}
}
