/*
 * Assembles a StructureDiffer from an atom, bond and S-group differ, a comparison direction and
 * five container differs (mg, mol, rg, rxn, doc) that this builder creates once and keeps. Callers
 * set the element differs and toggle ignore flags, then call createDiffer, which fills any unset
 * part with a default and hands the builder's own container instances to the new differ. Each
 * ignore method forwards its flag to the subset of container differs that has that option. Static
 * helpers build preset chemical, colored-graph and topology builders, each layering more ignores
 * on top of the previous preset.
 */
package beldetia.core.util.differ;

public class SimpleDifferBuilder implements DifferBuilder {

	/**
	 * Null until a setter is called or createDiffer fills it with a DefaultAtomDiffer; bond and sg
	 * follow the same rule with their own defaults.
	 */
	private AtomDiffer atom;
	private BondDiffer bond;
	private SgroupDiffer sg;
	
	/**
	 * Null means CHILD_CLASS, which createDiffer writes here on its first call, so passing null to
	 * setComparisonDirection before the next createDiffer has the same effect.
	 */
	private StructureDiffer.ComparisonDirection direction;
	
	/**
	 * Returns a new {@link DefaultAtomDiffer} instance.
	 */
	public static DefaultAtomDiffer createDefaultAtomDiffer() {
		return new DefaultAtomDiffer();
	}

	/**
	 * Returns a new {@link DefaultBondDiffer} instance.
	 */
	public static DefaultBondDiffer createDefaultBondDiffer() {
		return new DefaultBondDiffer();
	}
	
	/**
	 * Returns a {@link StructureDiffer} built from the default atom, bond and
	 * S-group differs, using the child class comparison direction.
	 * @return {@link StructureDiffer} instance
	 */
	public static Differ createDefaultDiffer() {
		// Uses the same parts a fresh builder's createDiffer would use, but with new container
		// differs on which no ignore flag has been set.
		return new StructureDiffer(new DefaultAtomDiffer(),
				new DefaultBondDiffer(),
				new DefaultSgroupDiffer(),
				StructureDiffer.ComparisonDirection.CHILD_CLASS,
				new MoleculeGraphDiffer(),
				new MoleculeDiffer(),
				new RgMoleculeDiffer(),
				new RxnMoleculeDiffer(),
				new MDocumentDiffer()
				);
	}

	/**
	 * Returns a prepared {@link DifferBuilder} that is able to create a
	 * {@link Differ} instance that is suitable for chemical comparison.<BR/>
	 * See {@link #setChemicalDifferIgnores}.
	 *
	 * @return a preconfigured {@link DifferBuilder}
	 */
	public static SimpleDifferBuilder getChemicalDifferBuilder() {
		SimpleDifferBuilder b = new SimpleDifferBuilder();
		b.setAtomDiffer(createChemicalAtomDiffer());
		b.setBondDiffer(createChemicalBondDiffer());
		// setChemicalDifferIgnores installs its own chemical atom differ, so the atom differ in
		// use afterwards is the instance created inside that call.
		setChemicalDifferIgnores(b);
		return b;
	}

	public static DefaultAtomDiffer createChemicalAtomDiffer() {
		DefaultAtomDiffer dad = new DefaultAtomDiffer();
		// Selection and set sequence are not compared here, whereas the colored atom differ below
		// keeps set sequence compared.
		dad.ignoreSelection(true);
		dad.ignoreSetSeq(true);
		return dad;
	}
	
	public static DefaultBondDiffer createChemicalBondDiffer() {
		DefaultBondDiffer dbd = new DefaultBondDiffer();
		return dbd;
	}
	
	public static Differ createChemicalDiffer() {
		// Each call builds a new builder, so the returned differ shares no container differs with
		// differs from other calls.
		return getChemicalDifferBuilder().createDiffer();
	}
	
	/**
	 * Sets the ignores needed for chemical comparison: comment, name, input
	 * format, document, properties and bond direction. Also replaces the atom
	 * differ with a chemical atom differ.
	 */
	private static void setChemicalDifferIgnores(SimpleDifferBuilder b) {
		b.ignoreComment(true);
		b.ignoreName(true);
		b.ignoreInputFormat(true);
		b.ignoreDocument(true);
		b.ignoreProperties(true);
		b.ignoreBondDirection(true);
		// Any atom differ set before this call is replaced, so a caller that wants a different
		// atom differ must set it afterwards.
		b.setAtomDiffer(createChemicalAtomDiffer());
	}

	/**
	 * Returns a prepared differ builder that compares the visible properties
	 * of atoms and bonds rather than their actual values.
	 */
	public static SimpleDifferBuilder getColoredGraphDifferBuilder() {
		SimpleDifferBuilder b = new SimpleDifferBuilder();
		// Must run before the setters below, because it replaces the atom differ with the chemical
		// one and would otherwise overwrite the colored atom differ.
		setColoredGraphDifferIgnores(b);
		
		DefaultAtomDiffer ad = createColoredAtomDiffer();
		b.setAtomDiffer(ad);
		
		DefaultBondDiffer bd = createColoredBondDiffer();
		b.setBondDiffer(bd);
		return b;
	}

	public static Differ createColoredGraphDiffer() {
		return getColoredGraphDifferBuilder().createDiffer();
	}

	private static void setColoredGraphDifferIgnores(SimpleDifferBuilder b) {
		// Starts from the chemical ignores, which also install a chemical atom differ that the
		// colored and topology builders replace after this call returns.
		setChemicalDifferIgnores(b);
		
		b.ignoreBondDirection(true);
		b.ignoreDimension(true);
		b.ignoreDoubleBondStereo(true); // e/z
		b.ignoreParity(true);
		b.ignoreReactionArrow(true);
		b.ignoreSuperatom(true);
		b.ignoreSgroups(true);
	}

	public static SimpleDifferBuilder getTopologyDifferBuilder() {
		SimpleDifferBuilder b = new SimpleDifferBuilder();
		setColoredGraphDifferIgnores(b);
		// Set after the ignores for the same reason as in the colored builder; this atom differ is
		// the colored one with atomic number ignored as well.
		b.setAtomDiffer(createTopologyAtomDiffer());
		b.setBondDiffer(createTopologyBondDiffer());
		return b;
	}
	
	public static DefaultAtomDiffer createTopologyAtomDiffer() {
		DefaultAtomDiffer dad = createColoredAtomDiffer();
		dad.ignoreAtomicNumber(true);
		return dad;
	}
	
	public static DefaultBondDiffer createTopologyBondDiffer() {
		DefaultBondDiffer dbd = new DefaultBondDiffer();
		return dbd;
	}
	
	public static Differ createTopologyDiffer() {
		return getTopologyDifferBuilder().createDiffer();
	}
	
	
	/**
	 * Creates an {@link AtomDiffer} that ignores most atom specific information
	 * (coordinates, mapping, stereo, charge, radicals, labels...).
	 */
	public static DefaultAtomDiffer createColoredAtomDiffer() {
		// Every ignore flag set here is also inherited by the topology atom differ, which starts
		// from this instance.
		DefaultAtomDiffer ad = new DefaultAtomDiffer();
		
		ad.ignoreCoordinates(true);
		ad.ignoreAliasString(true);
		ad.ignoreAtomMap(true);
		ad.ignoreAtomStereo(true);
		ad.ignoreBicycloStereoDescriptors(true);
		ad.ignoreCharge(true);
		ad.ignoreChirality(true);
		ad.ignoreElectronProperty(true);
		ad.ignoreExtraLabel(true);
		ad.ignoreExtraLabelColor(true);
		ad.ignoreExtraLabel(true);
		ad.ignoreHybridizationState(true);
		ad.ignoreImplicitHCount(true);
		ad.ignoreLabelCenter(true);
		ad.ignoreLeftName(true);
		ad.ignoreNonQueryImplicitHCount(true);
		ad.ignoreProperties(true);
		ad.ignoreQueryProperties(true);
		ad.ignoreQueryString(true);
		ad.ignoreRadical(true);
		ad.ignoreRadicalCount(true);
		ad.ignoreReactionStereo(true);
		ad.ignoreRightName(true);
		ad.ignoreStereoGroupNumber(true);
		ad.ignoreStereoGroupType(true);
		ad.ignoreValenceProperty(true);
		ad.ignoreSelection(true);
		// Unlike the chemical atom differ, set sequence stays compared here and in the topology
		// atom differ built from this one.
		ad.ignoreSetSeq(false);
		return ad;
	}

	/**
	 * Creates a {@link BondDiffer} that ignores the bold, hashed, dynamic type,
	 * query string, reacting center and stereo properties of bonds.
	 */
	public static DefaultBondDiffer createColoredBondDiffer() {
		DefaultBondDiffer bd = new DefaultBondDiffer();
		
		bd.ignoreBoldProperty(true);
		bd.ignoreHashedProperty(true);
		bd.ignoreDynamicType(true);
		bd.ignoreQueryStringProperties(true);
		bd.ignoreReactingCenterProperties(true);
		bd.ignoreStereo1Properties(true);
		bd.ignoreStereo2Properties(true);
		bd.ignoreStereoQueryProperties(true);
		return bd;
	}
	/**
	 * Created once per builder and passed to every differ that createDiffer returns; the ignore
	 * methods below configure only these instances.
	 */
	private final MoleculeGraphDiffer mg = new MoleculeGraphDiffer();
	private final MoleculeDiffer mol = new MoleculeDiffer();
	private final RgMoleculeDiffer rg = new RgMoleculeDiffer();
	private final RxnMoleculeDiffer rxn = new RxnMoleculeDiffer();
	private final MDocumentDiffer doc = new MDocumentDiffer();
	
	@Override
	public Differ createDiffer() {
		// Defaults are stored back into the fields, so repeated calls reuse the same atom, bond
		// and S-group differ instances.
		if(atom == null) {
			atom = new DefaultAtomDiffer();
		}
		if(bond == null) {
			bond = new DefaultBondDiffer();
		}
		if(sg == null) {
			sg = new DefaultSgroupDiffer();
		}
		
		if(direction == null) {
			direction = StructureDiffer.ComparisonDirection.CHILD_CLASS;
		}
		
		// The element differs, the direction and the same five container differ instances go to
		// each returned differ.
		return new StructureDiffer(atom, bond, sg, direction,
				mg, mol, rg, rxn, doc);
	}
	
	public AtomDiffer getAtomDiffer() {
		return atom;
	}
	
	public BondDiffer getBondDiffer() {
		return bond;
	}
	
	public void setAtomDiffer(AtomDiffer differ) {
		this.atom = differ;
	}
	
	public void setBondDiffer(BondDiffer differ) {
		this.bond = differ;
	}
	
	public void setSgroupDiffer(SgroupDiffer differ) {
		this.sg = differ;
	}

	public void setComparisonDirection(StructureDiffer.ComparisonDirection dir) {
		direction = dir;
	}
	
	/**
	 * Forwarded to the four structure differs mg, mol, rg and rxn; doc never receives this flag,
	 * and the same holds for the other flags forwarded to all four.
	 */
	public void ignoreName(boolean b) {
		mg.ignoreName(b);
		mol.ignoreName(b);
		rg.ignoreName(b);
		rxn.ignoreName(b);
	}
	
	public void ignoreDimension(boolean b) {
		mg.ignoreDimension(b);
		mol.ignoreDimension(b);
		rg.ignoreDimension(b);
		rxn.ignoreDimension(b);
	}
	
	public void ignoreBondCount(boolean b) {
		mg.ignoreBondCount(b);
		mol.ignoreBondCount(b);
		rg.ignoreBondCount(b);
		rxn.ignoreBondCount(b);
	}
	
	public void ignoreAtomCount(boolean b) {
		mg.ignoreAtomCount(b);
		mol.ignoreAtomCount(b);
		rg.ignoreAtomCount(b);
		rxn.ignoreAtomCount(b);
	}
	
	public void ignoreAtoms(boolean b) {
		mg.ignoreAtoms(b);
		mol.ignoreAtoms(b);
		rg.ignoreAtoms(b);
		rxn.ignoreAtoms(b);
	}
	
	public void ignoreBonds(boolean b) {
		mg.ignoreBonds(b);
		mol.ignoreBonds(b);
		rg.ignoreBonds(b);
		rxn.ignoreBonds(b);
	}
	
	public void ignoreBondDirection(boolean b) {
		mg.ignoreBondDirection(b);
		mol.ignoreBondDirection(b);
		rg.ignoreBondDirection(b);
		rxn.ignoreBondDirection(b);
	}
	
	public void ignoreProperties(boolean b) {
		mg.ignoreProperties(b);
		mol.ignoreProperties(b);
		rg.ignoreProperties(b);
		rxn.ignoreProperties(b);
	}
	
	public void ignoreDoubleBondStereo(boolean b) {
		mg.ignoreDoubleBondStereo(b);
		mol.ignoreDoubleBondStereo(b);
		rg.ignoreDoubleBondStereo(b);
		rxn.ignoreDoubleBondStereo(b);
	}
	
	public void ignoreParity(boolean b) {
		mg.ignoreParity(b);
		mol.ignoreParity(b);
		rg.ignoreParity(b);
		rxn.ignoreParity(b);
	}
	
	public void ignoreLigandOrder(boolean b) {
		mg.ignoreLigandOrder(b);
		mol.ignoreLigandOrder(b);
		rg.ignoreLigandOrder(b);
		rxn.ignoreLigandOrder(b);
	}

	public void ignoreLinkNode(boolean b) {
		mg.ignoreLinkNode(b);
		mol.ignoreLinkNode(b);
		rg.ignoreLinkNode(b);
		rxn.ignoreLinkNode(b);
	}
	
	/**
	 * Only mol, rg and rxn receive this flag; mg is left unchanged, as for the comment, S-group,
	 * S-group graph and superatom flags below.
	 */
	public void ignoreInputFormat(boolean ignore) {
		mol.ignoreInputFormat(ignore);
		rg.ignoreInputFormat(ignore);
		rxn.ignoreInputFormat(ignore);
	}
	
	public void ignoreComment(boolean ignore) {
		mol.ignoreComment(ignore);
		rg.ignoreComment(ignore);
		rxn.ignoreComment(ignore);
	}
	
	public void ignoreSgroupCount(boolean ignore) {
		mol.ignoreSgroupCount(ignore);
		rg.ignoreSgroupCount(ignore);
		rxn.ignoreSgroupCount(ignore);
	}
	
	public void ignoreSgroups(boolean ignore) {
		mol.ignoreSgroups(ignore);
		rg.ignoreSgroups(ignore);
		rxn.ignoreSgroups(ignore);
	}

	/**
	 * Only the rg differ takes this flag.
	 */
	public void ignoredRgroup(boolean b) {
		rg.ignoreRgroups(b);
	}
	
	public void ignoreReactionArrow(boolean b) {
		rxn.ignoreReactionArrow(b);
	}

	/**
	 * The doc differ receives only these atom-set and bond-set display flags and none of the
	 * structure flags above.
	 */
	public void ignoreAtomSetColorMode(boolean ignore) {
		doc.ignoreAtomSetColorMode(ignore);
	}

	public void ignoreAtomSetColors(boolean ignore) {
		doc.ignoreAtomSetColors(ignore);
	}

	public void ignoreAtomSetFonts(boolean ignore) {
		doc.ignoreAtomSetFonts(ignore);
	}

	public void ignoreAtomSelection(boolean ignore) {
	}

	public void ignoreBondSetColorMode(boolean ignore) {
		doc.ignoreBondSetColorMode(ignore);
	}

	public void ignoreBondSetColors(boolean ignore) {
		doc.ignoreBondSetColors(ignore);
	}
	
	public void ignoreBondSetThickness(boolean ignore) {
		doc.ignoreBondSetThickness(ignore);
	}
	
	/**
	 * Goes to the four structure differs, not to doc, which receives only the display flags.
	 */
	public void ignoreDocument(boolean b) {
		mg.ignoreDocument(b);
		mol.ignoreDocument(b);
		rg.ignoreDocument(b);
		rxn.ignoreDocument(b);
	}
	
	public void ignoreSgroupGraph(boolean ignore) {
		mol.ignoreSgroupGraph(ignore);
		rg.ignoreSgroupGraph(ignore);
		rxn.ignoreSgroupGraph(ignore);
	}
	
	public void ignoreSuperatom(boolean ignore) {
		mol.ignoreSuperatom(ignore);
		rg.ignoreSuperatom(ignore);
		rxn.ignoreSuperatom(ignore);
	}
	
	/**
	 * Ignores only S-groups of the given type code, applied in the three differs that hold
	 * S-groups.
	 */
	public void ignoreSgroups(int sgroupType, boolean ignore) {
		mol.ignoreSgroups(sgroupType, ignore);
		rg.ignoreSgroups(sgroupType, ignore);
		rxn.ignoreSgroups(sgroupType, ignore);
	}
}
