/*
 * Parses a CML XML document into a molecule model. readMol or readDocument builds a DOM with a
 * DocumentBuilder configured by createDocumentBuilder and checks that the root is <cml>. It reads
 * the version header and then reads the first molecule, reaction or reactionScheme child.
 * Molecules go through readMolecule and readMol0, which walk atomArray, bondArray, nested molecule
 * (Sgroup) and propertyList elements and collect ids, bonds and references in a ParsedData object.
 * After the walk, AtomReader, BondReader and SgroupReader turn that data into bonds, parities and
 * Sgroups. Instance fields such as dimension, fileFormatVersion, useSgroupAPO,
 * linkNodeRefNeedsUpdating and sgroupHashComplete carry state between steps, and initMolImport
 * must supply the stream before a read.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class to read .cml files.
 * 
 */
public class CMLImport extends MolImportModule implements StereoConstants {

	/**
	 * Format version taken from the root's version attribute through CMLExport; stays null until a
	 * header with a version is read. It is compared with multipleApoVersion to choose between
	 * per-atom attachmentPoint attributes and AttachmentPointArray elements.
	 */
	protected String fileFormatVersion = null;
	/**
	 * Generation part of the root version attribute; it is passed to
	 * MObjectReader.initGraphicsObject whenever a graphics object such as an Sgroup bracket is
	 * built.
	 */
	protected String generationVersion = null;

	/**
	 * Threshold for the attachment point style. StringUtil.compareVersions(fileFormatVersion,
	 * this) > -1, meaning at or above 6.0, reads AttachmentPointArray elements. A result of -1,
	 * meaning below 6.0, reads attachmentPoint and sgroupAttachmentPoint atom attributes instead.
	 */
	protected static final String multipleApoVersion = "6.0";

	/**
	 * Parallel to REACTION_LIST_IDS: the element name at index i maps to the component type at
	 * index i.
	 */
	protected static final String REACTION_LIST_STRINGS[] = { "reactantList",
			"agentList", "productList" };

	/**
	 * Component types passed to RxnMolecule.addComponent: reactantList gives 0, agentList gives 2
	 * and productList gives 1. For example, a molecule under <agentList> (index 1) is added with
	 * type 2.
	 */
	protected static final int REACTION_LIST_IDS[] = { 0, 2, 1 };

	/**
	 * One factory shared by every instance. createDocumentBuilder sets features and option
	 * attributes on it before each builder is made, so attributes set from one instance's options
	 * stay on the factory for later builders.
	 */
	protected static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

	/**
	 * Stream stored by initMolImport; readMol parses it directly and readDocument reads it through
	 * getMolInputStream.
	 */
	private MolInputStream molInputStream;
	/**
	 * Highest coordinate dimension seen so far (0, 2 or 3). readMolecule resets it to 0, readAtom
	 * and readCoordinates raise it, and it falls back to 2 for an empty molecule.
	 */
	private int dimension = 2;

	/**
	 * Maps molID to the Molecule first read with that id. It is created lazily in readMolecule and
	 * used only while useMolIDMap is true, so reactions in one scheme share the same Molecule
	 * object for a repeated molID.
	 */
	protected Map<String, Molecule> molMap;
	/**
	 * True only while readReactionScheme reads its reaction children.
	 */
	private boolean useMolIDMap = false;
	/**
	 * Set when an sgroupAttachmentPoint attribute is read. When true, readMol skips
	 * convertRgroupAttachments, and readDocument passes it on to postProcessDocument; both reset
	 * it to false before parsing.
	 */
	protected boolean useSgroupAPO = false;
	/**
	 * Accumulated from AtomReader's link-node outer handlers during one molecule and passed to
	 * setLinkNodeOuters at the end of readMol0; readMolecule resets it.
	 */
	private boolean linkNodeRefNeedsUpdating = false;

	/**
	 * List returned and replaced by MObjectReader each time an MAtomSetPoint or MElectron child is
	 * read, so it accumulates across graphics objects.
	 */
	protected List<Object> atomSetPointVector;
	/**
	 * List returned and replaced by MObjectReader for MEFlowBasePoint children, kept across
	 * graphics objects like atomSetPointVector.
	 */
	protected List<Object> eflowBasePointVector;
	/**
	 * Scratch map for one graphics object. initGraphicsObject clears it, readField adds Field
	 * values, and addTagProperties then adds the element's attributes.
	 */
	protected Map<String, String> attrHash = new HashMap<String, String>();

	/**
	 * Raw option string from setOptions in the form name#true;name#false, parsed again by every
	 * createDocumentBuilder call.
	 */
	protected String options = null;

	/**
	 * Collects the id-to-Sgroup map from every readMol0 call of the current molecule, including
	 * superatom contents. readMolecule clears it, and rearrangeSgroups hands it to SgroupReader.
	 */
	private HashMap<String, Sgroup> sgroupHashComplete = new HashMap<String, Sgroup>();

	/**
	 * Prepares the stream subsequent the reading of the molecule.
	 * 
	 * @param is
	 *            the input stream from where the molecule is begin read.
	 */
	public void initMolImport(MolInputStream is) throws MolFormatException,
			IOException {
		// Only stores the stream; nothing is read until readMol or readDocument.
		molInputStream = is;
	}

	/**
	 * Sets the attributes of the {@link javax.xml.parsers.DocumentBuilderFactory}
	 * The syntax of the option string is the following:
	 * <pre>
	 * attribute_name#(true|false);...
	 * </pre> 
	 */
	public void setOptions(String opt){
		// Only stored here; parsing happens in createDocumentBuilder, so a bad entry surfaces at
		// the next read rather than here.
		options=opt;
	}

	/**
	 * Returns the input stream.
	 */
	public MolInputStream getMolInputStream() {
		return molInputStream;
	}

	/**
	 * Returns an RgMolecule; rearrangeSgroups accepts such a molecule only when it has no
	 * R-groups.
	 */
	public Molecule createMol() {
		return new RgMolecule();
	}

	protected synchronized DocumentBuilder createDocumentBuilder() throws ParserConfigurationException{
    	//setAttribute throws ex if it's called with xerces-specific feature when parser is not xerces 
    	if("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl".equals(System.getProperty("javax.xml.parsers.DocumentBuilderFactory"))
		|| docBuilderFactory.getClass().getName().equals("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl")){
			// Only done for Xerces, because setAttribute would throw for this Xerces-specific name
			// on another parser implementation.
			docBuilderFactory.setAttribute("http://apache.org/xml/features/allow-java-encodings",true);
		}
		// do not resolve external entities and DTDs
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			// the parser does not support these features, its defaults are kept
		}
		// Each entry is name#value. Any value other than exactly "true" becomes false: for example
		// "a#true;b#yes" sets a to true and b to false.
		if(options!=null){
			String[] array=options.split(";");
			for(int i=0;i<array.length;i++){
				// An entry without "#" leaves pair with one element, so reading pair[1] throws
				// ArrayIndexOutOfBoundsException.
				String[] pair=array[i].split("#");
				String optionName=pair[0];
				String optionValue=pair[1];
				boolean boolValue="true".equals(optionValue);
				// JAXP factories reject unknown attribute names with IllegalArgumentException,
				// which is not caught here and leaves the read.
				docBuilderFactory.setAttribute(optionName, boolValue);
			}
		}
		// The builder is created after all features and attributes are set, because a factory
		// applies its settings when it creates a builder.
		DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
		return builder;		
	}

	public boolean readMol(Molecule mol) throws MolFormatException, IOException {
		// Reset because the field is set during reading and would otherwise carry over from a
		// previous document.
		useSgroupAPO = false;
		DocumentBuilder builder;
		Document xmldoc;
		
		try {
			builder = createDocumentBuilder();
			// Parser configuration and SAX errors are wrapped in MolFormatException; IOException
			// from the stream propagates unchanged.
			xmldoc = builder.parse(molInputStream);
		} catch (ParserConfigurationException ex) {
			throw new MolFormatException(ex);
		} catch (SAXException ex) {
			throw new MolFormatException(ex);
		}

		// Clears the target before reading so nothing from earlier content stays in the molecule.
		mol.clearForImport("cml");
		readCML(xmldoc.getDocumentElement(), mol);

		// R-group attachments are converted only when no sgroupAttachmentPoint attribute was seen
		// during this read.
		if (!useSgroupAPO) {
			MolImportUtil.convertRgroupAttachments(mol);
		}

		// Runs on the graph union so attachments and brackets of every fragment are converted.
		MolImportUtil.convertAttachments(mol.getGraphUnion()); //attachments'n'brackets
		MolImportUtil.fixBeilsteinRDF(mol);

		// Success means atoms were read or the molecule has a non-empty name, so a <cml> whose
		// molecule has only a title still returns true; a root without a molecule, reaction or
		// scheme returns false.
		boolean ret = !mol.isEmpty() || !mol.getName().isEmpty();
		if(ret){
			//do not propagate gui contraction for CML
			mol.setGUIContracted(false);
			// Coordinate-dependent properties are recomputed only on success, after all
			// post-processing has changed the structure.
			mol.revalidateCoordDependentProps();
		}
		return ret;
	}
	
	@Override
	public MDocument readDocument(MDocument doc) throws IOException {
		useSgroupAPO = false;
		DocumentBuilder builder;
		Document xmldoc;
		
		try {
			builder = createDocumentBuilder();
			xmldoc = builder.parse(getMolInputStream());
		} catch (ParserConfigurationException ex) {
			throw new MolFormatException(ex);
		} catch (SAXException ex) {
			throw new MolFormatException(ex);
		}

		// A null document gets a fresh MDocument around a new Molecule; an existing one is cleared
		// and reused.
		if(doc == null) {
			doc = new MDocument(new Molecule());
		}else {
			doc.clear();
		}
		readDocument(xmldoc, doc);
		
		// Post-processing runs after the whole tree is read and uses the useSgroupAPO flag set
		// during reading.
		DocumentReader.postProcessDocument(doc, useSgroupAPO);
		
		return doc;

	}
	
	protected void readDocument(Document xmldoc, MDocument doc) throws MolFormatException {
		// Marks the document as CML before its primary molecule is filled by readCML.
		doc.setInputFormat("cml");
		readCML(xmldoc.getDocumentElement(), doc.getPrimaryMolecule());
	}

	private void readCML(Element e, Molecule mol) throws MolFormatException{
		// Any other root tag fails at once, before the header or children are examined.
		if(!e.getTagName().equals("cml")){
			throw new MolFormatException("CML root element is not <cml>");
		}
		// The header is read first because fileFormatVersion decides how attachment points are
		// read in atoms and sub-molecules.
		readHeader(e);
		
		NodeList nodes = e.getChildNodes();
		if (nodes.getLength() == 0) {
			return;
		}
		// Scans the root's children for the first node named MDocument or molecule, or starting
		// with "reaction"; only that one is read. For example, <cml><molecule/><molecule/></cml>
		// reads just the first molecule.
		Node item = nodes.item(0);
		
		while (item != null && !item.getNodeName().equals("MDocument") 
				&& !item.getNodeName().equals("molecule") 
				&& !item.getNodeName().startsWith("reaction")) {
			item = item.getNextSibling();
		}
		
		// No matching child leaves the molecule as cleared by the caller.
		if(item == null){
			return;
		}
		
		// A name such as reactionList stops the scan above but matches none of these branches, so
		// nothing is read.
		if(item.getNodeName().equals("MDocument")){
			throw new MolFormatException("CMLImport cannot parse MRV, use MrvImport");
		}else if(item.getNodeName().equals("molecule")){
			readMolecule(item, mol);
		}else if(item.getNodeName().equals("reactionScheme")){
			readReactionScheme(item, mol);
 		}else if(item.getNodeName().equals("reaction")){
 			readReaction(item, mol);
		}
	}
	
	protected void readHeader(Element e){
		// The version attribute is split by CMLExport helpers into the format and generation
		// parts; without it both fields keep their current values.
		String versionInfo = getTagProperty(e, "version");
		if(versionInfo != null){
			fileFormatVersion = CMLExport.getFileFormatVersion(versionInfo);
			generationVersion = CMLExport.getGenerationVersion(versionInfo);
		}
	}

	protected void readReactionScheme(Node elem, Molecule mol) throws MolFormatException {
		// The scheme is built in the RxnMolecule that MoleculeReader derives from the target
		// molecule; its name comes from the title attribute.
		RxnMolecule rxn = MoleculeReader.initRxnMolecule(mol);
		String name = getTagProperty(elem, "title");
		if (name != null) {
			rxn.setName(name);
		}
		NodeList nodes = elem.getChildNodes();
		List<RxnMolecule> rxns = new ArrayList<>();
		// Turning the id map on (and clearing it) makes molecules with the same molID across
		// reactions resolve to one object, which addToRxnScheme relies on to detect shared
		// components.
		setUseMolIDMap(true);
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node item = nodes.item(i);
			String s = item.getNodeName();
			if (s.equals("reaction")) {
				RxnMolecule newRxn = new RxnMolecule();
				// Each reaction is first read into its own RxnMolecule and merged into the scheme
				// only after all of them are read.
				readReaction(item, newRxn);
				rxns.add(newRxn);
			} else if (s.equals("reactionScheme")) {
				// A nested scheme aborts the whole read.
				throw new MolFormatException("Reading nested reaction schemas is not supported yet.");
			}
		}
		// Switching off also clears the map, so ids from this scheme cannot match molecules read
		// later.
		setUseMolIDMap(false);
		Map<MRArrow, RxnMolecule> rxnMap = new HashMap<>();
		// Each iteration passes a new iterator over all reactions, so the full merge runs once per
		// reaction. Passes after the first find every component already present and end with the
		// same component types that the first pass set.
		for (int i = 0; i < rxns.size();) {
			try {
				addToRxnScheme(rxn, rxns.iterator(), rxnMap);
				++i;
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure while merging is printed and reported as a MolFormatException
				// without the original cause attached.
				throw new MolFormatException("Could not read reaction schema.");
			}
		}
		// The arrow-to-reaction map filled during merging becomes the scheme's multi-step logic.
		rxn.setMSLogic(rxnMap);
	}

	private void addToRxnScheme(RxnMolecule rxnMol, Iterator<RxnMolecule> it,
			Map<MRArrow, RxnMolecule> rxnMap) {
		while (it.hasNext()) {
			RxnMolecule r = it.next();
			MRArrow arrow = r.getItsArrow();
			// Each reaction's arrow becomes the key for that reaction, so reactions sharing an
			// arrow object overwrite each other.
			rxnMap.put(arrow, r);
			for (int type = 0; type < 3; ++type) {
				for (int j = 0; j < r.getComponentCount(type); ++j) {
					Molecule m = r.getComponent(type, j);
					long cID = rxnMol.getComponentID(m);
					if (cID < 0) {
						rxnMol.addComponent(m, type);
					} else {
						int oldType = rxnMol.getComponentType(cID);
						if (oldType != type) {
							int cIdx = rxnMol.getComponentIndex(cID);
							rxnMol.removeComponent(oldType, cIdx);
							rxnMol.addComponent(m, 2);
						}
					}
				}
			}
		}
	}

	protected void setUseMolIDMap(boolean flag) {
		// Every toggle clears the id map so it only spans one scheme.
		useMolIDMap = flag;
		if (molMap != null) {
			molMap.clear();
		}
	}

	protected Molecule readMolecule(Node elem, Molecule mol)
			throws MolFormatException {
		// The map is created only when first needed for a reaction scheme.
		if (useMolIDMap && molMap == null) {
			molMap = new HashMap<String,Molecule>();
		}
		// Per-molecule state is reset here, so nested reads through readMol0 share it while each
		// top-level molecule starts clean.
		sgroupHashComplete.clear();
		linkNodeRefNeedsUpdating = false;
		NamedNodeMap attr = elem.getAttributes();
		if (attr != null) {
			Node title = attr.getNamedItem("title");
			if (title != null) {
				String name = title.getNodeValue();
				mol.setName(name);
			}
			Node molID = attr.getNamedItem("molID");
			if (molID != null) {
				String key = molID.getNodeValue();
				if(useMolIDMap){
					if(molMap.containsKey(key)){
						// A repeated molID returns the molecule read earlier and leaves the passed
						// molecule untouched; callers must use the return value, as readReaction
						// does.
						return molMap.get(key);
					}else{
						molMap.put(key, mol);
					}
				}
			}
			// absStereo is applied only when the attribute is present; its absence keeps the
			// current flag.
			readAbsStereo(attr, mol);
		}
		// Dimension starts at 0 and is raised by atoms with non-zero coordinates while the
		// children are read.
		dimension = 0;
		mol.setDim(0);
		NodeList nodes = elem.getChildNodes();
		readMol00(nodes, mol, null);

		// A molecule without atoms is treated as 2D instead of 0D.
		if (mol.isEmpty()) {
			dimension = 2;
		}
		mol.setDim(dimension);

		// Empty Sgroups are reparented and brackets generated before the Sgroups are rearranged,
		// and all three run after every atom and bond exists.
		MolImportUtil.reparentEmptySgroups(mol);
		MolImportUtil.generateBrackets(mol);

		// rearrangeSgroups is only invoked in readMolecule().
		rearrangeSgroups(mol);

		// Small-ring double bond stereo is set only for molecules without coordinates (dimension
		// 0).
		if (mol.getDim() == 0) {
			MolBondUtil.setSmallRingDoubleBondStereos(mol);
		}
		return mol;
	}

	private void rearrangeSgroups(Molecule mol) {
		// Sgroups are rearranged on the root of an RgMolecule without R-groups and on a plain
		// molecule directly; an RgMolecule with R-groups throws IllegalStateException.
		if (mol.getSgroupCount() > 0) {
			Molecule simplifiedMolecule = mol;
			if (mol instanceof RgMolecule) {
				RgMolecule rgMol = (RgMolecule) mol;
				if (rgMol.getRgroupCount() == 0) {
					simplifiedMolecule = rgMol.getRoot();
				} else {
					throw new IllegalStateException("Method readMolecule() can not read Markush structures.");
				}
			}
			SgroupReader.rearrangeSgroups(simplifiedMolecule, sgroupHashComplete);
			if (mol instanceof RgMolecule) {
				RgMolecule rgMol = (RgMolecule) mol;
				Molecule root = rgMol.getRoot();
				rgMol.setRoot(root);
			}
		}
	}

	/**
	 * Top-level entry into readMol0 with no parent Sgroup and no outer atom, Sgroup, attachment
	 * point or bond maps.
	 */
	private void readMol00(NodeList nodes, Molecule mol, Sgroup psg)
	throws MolFormatException {
		readMol0(nodes, mol, psg, null, null, null, null);
	}

	/**
	 * Reads one molecule level: a top-level molecule or the contents of a superatom Sgroup. For a
	 * superatom, psg is that Sgroup and the maps come from the enclosing level. Atoms and bonds
	 * are collected in a fresh ParsedData and finished after the loop, in an order in which
	 * parities, bicyclo stereo, link nodes and ligand order all need the bonds already built.
	 */
	private void readMol0(NodeList nodes, Molecule mol, Sgroup psg,
			Map<String, MolAtom> idAtomHash0,
			Map<String, Sgroup> atomSgroupRefHash0,
			List<AttachmentPoint> attachmentPoints,
			Map<String, MolBond> idBondHash) throws MolFormatException {
		// Becomes true once a nested molecule forces the bonds read so far to be built. A
		// bondArray after that point throws, because its bonds could no longer be processed
		// together with the others.
		boolean bondsProcessed = false;
		int na = 0;
		ParsedData parsedData = new ParsedData();
		// Bond ids from the enclosing level are copied so attachment points inside a superatom can
		// name outer crossing bonds.
		if (idBondHash != null) {
			parsedData.idBondHash.putAll(idBondHash);
		}
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node item = nodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String name = item.getNodeName();
				if (name.equals("atomArray")) {
					// Atoms from several atomArray elements are summed for the endReuse call
					// below.
					na += readAtomArray(item, mol, psg, parsedData);
				} else if (name.equals("bondArray")) {
					if (bondsProcessed) {
						throw new MolFormatException("bonds already specified");
					}
					readBondArray(item, parsedData);
				} else if (name.equals("molecule")) {
					// Bonds are built before an Sgroup is read so its bond references can resolve.
					bondsProcessed = BondReader.processBondArrays(mol, parsedData);
					readSubMolecule(item, name, mol, psg, parsedData,
							idAtomHash0, atomSgroupRefHash0, parsedData.idBondHash);
				} else if (name.equals("name")) {
					mol.setName(item.getTextContent());
				} else if (name.equals("AttachmentPointArray")&&StringUtil.compareVersions(fileFormatVersion, multipleApoVersion)>-1) {
					// old style attachment points are not read here
					NodeList attachpoints = item.getChildNodes();
					for (int j = 0; j < attachpoints.getLength(); ++j) {
						Node ap = attachpoints.item(j);
						String apName = ap.getNodeName();
						if (apName.equals("attachmentPoint")) {
							Node n = ap.getAttributes().getNamedItem("order");
							int order = Integer.parseInt(n.getNodeValue());
							n = ap.getAttributes().getNamedItem("atom");
							// The first character of the atom reference is dropped and "a" is
							// prefixed for the lookup, so "a7" and "x7" both become "a7".
							String atomIdx = n.getNodeValue().substring(1);
							n = ap.getAttributes().getNamedItem("bond");
							MolBond crossingBond = null;
							if (n != null) {
								String bondId = n.getNodeValue();
								// A bond id not found leaves crossingBond null, and
								// sortAttachmentPoints then places the point in the group without
								// a bond.
								crossingBond = parsedData.idBondHash.get(bondId);
							}
							n = ap.getAttributes().getNamedItem("crossingBondType");
							// -1 marks a missing crossingBondType; addAttachmentPoint rejects that
							// only when a leaving group is present.
							int bondType = -1;
							if (n != null) {
								bondType = Integer.parseInt(n.getNodeValue());
							}
							MolAtom atom = parsedData.idAtomHash.get("a"+ atomIdx);
							MolAtom atom2 = idAtomHash0.get("a" + atomIdx);
							AttachmentPoint attachmentPoint = null;
							// An attachment point is created only if the atom is found in exactly
							// one of the local and outer maps; if it is found in both or in
							// neither, it stays null and is dropped.
							if (atom2 == null && atom != null) {
								attachmentPoint = new AttachmentPoint(atom,	order, crossingBond);
							} else if (atom == null && atom2 != null) {
								attachmentPoint = new AttachmentPoint(atom2, order, crossingBond);
							}
							LeavingGroupAtom leavingAtom = null;
							if (FeatureSwitcher.isLeavingGroupAllowed) {
								leavingAtom = readLeavingGroup(ap, idAtomHash0,
										parsedData);
							}
							addAttachmentPoint(attachmentPoints, bondType,
									attachmentPoint, leavingAtom);
						}
					}
					// Sorting happens once per AttachmentPointArray, after all of its points are
					// added.
					sortAttachmentPoints(attachmentPoints);
				} else if (name.equals("propertyList")) {
					readMoleculeProperty(mol, item);
				}
			}
		}
		// Bonds still pending after the loop are built, then the polymer bond correspondences
		// stored by readPolymerSgroup are applied.
		BondReader.processBondArrays(mol, parsedData);
		BondReader.processBondCorrespondence(mol, parsedData);
		// na is the number of atoms declared by the atomArrays of this level.
		mol.endReuse(na);
		
		AtomReader.setAtomParities(mol, parsedData);
		
		MoleculeReader.setBicycloStereoDescriptors(mol, parsedData);

		AtomReader.setLinkNodeOuters(mol, parsedData, linkNodeRefNeedsUpdating);
		
		AtomReader.processLigandOrderHash(mol, parsedData);
		
		// This level's Sgroup references are added to the molecule-wide map used later by
		// rearrangeSgroups.
		sgroupHashComplete.putAll(parsedData.atomSgroupRefHash);

		// The valence check comes last and covers the atoms that had an explicit hydrogenCount.
		ReaderUtil.valenceCheck(mol, parsedData.atomsWithHcount);
	}

	/**
	 * Sorts the attachment points in a way that the attachment points having a
	 * crossing bond will be at the beginning of the list, and the others (the
	 * n-to-m attachment points for polymers) at the end. The inner order of the
	 * two attachment point groups is based on their order attribute.
	 * 
	 * @param attachmentPoints
	 *            the list of the attachment points.
	 */
	private void sortAttachmentPoints(List<AttachmentPoint> attachmentPoints) {
		// Worked example: points with (order 2, bond), (order 1, no bond) and (order 1, bond) end
		// as [1 bond, 2 bond, 1 no bond]. Collections.sort is stable, so points that compare equal
		// keep their input order.
		List<AttachmentPoint> havingBond = new ArrayList<AttachmentPoint>(
				attachmentPoints.size());
		List<AttachmentPoint> notHavingBond = new ArrayList<AttachmentPoint>(
				attachmentPoints.size());
		for (AttachmentPoint ap : attachmentPoints) {
			if (ap.getBond() != null) {
				havingBond.add(ap);
			} else {
				notHavingBond.add(ap);
			}
		}
		Collections.sort(havingBond);
		Collections.sort(notHavingBond);
		// The caller's list is rebuilt in place, so the same list object holds the new order.
		attachmentPoints.clear();
		attachmentPoints.addAll(havingBond);
		attachmentPoints.addAll(notHavingBond);
	}

	@SuppressWarnings("rawtypes")
	private void readMoleculeProperty(Molecule mol, Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			Node propertyNode = children.item(i);
			if (propertyNode.getNodeType() == Node.ELEMENT_NODE) {
				// DOM getAttribute returns an empty string for a missing attribute, so the title
				// attribute is used when dictRef is absent or empty.
				String key = ((Element) propertyNode).getAttribute("dictRef");
				if (key == null || key.isEmpty()) {
					key = ((Element) propertyNode).getAttribute("title");
				}

				// A property element with neither attribute is stored under the empty key.
				readPropertyValue(mol, propertyNode, key);
			}
		}
	}

	private void readPropertyValue(Molecule mol, Node propertyNode, String key) {
		// Every scalar child is stored under the same key, so with several scalars the last one
		// wins.
		NodeList propertyChildren = propertyNode.getChildNodes();
		for (int j = 0; j < propertyChildren.getLength(); ++j) {
			Node valueNode = propertyChildren.item(j);
			/* the property value is stored as string, the datatype is ignored */
			if (valueNode.getNodeType() == Node.ELEMENT_NODE && valueNode.getNodeName().equals("scalar")) {
				mol.setProperty(key, valueNode.getTextContent());
			}
		}
	}

	/**
	 * Adds the specified attachment point to the specified list called
	 * <code>attachmentPoints</code>.
	 * 
	 * @param attachPoints
	 *            the list of the attachment points.
	 * @param bondType
	 *            the bond type of the crossing bond of the attachment point.
	 * @param apoint
	 *            the newly read attachment point.
	 * @param leavingAtom
	 *            a leaving group atom of a leaving group that needs to be
	 *            stored on the new attachment point, or
	 *            <code>null</code> if there is no leaving group.
	 * @throws MolFormatException
	 *             if there are missing bond type attribute.
	 */
	private void addAttachmentPoint(List<AttachmentPoint> attachPoints,
			int bondType, AttachmentPoint apoint, LeavingGroupAtom leavingAtom)
			throws MolFormatException {
		// A null point, meaning its atom could not be resolved, is silently skipped together with
		// its leaving group.
		if (apoint != null) {
			if (leavingAtom != null) {
				// A leaving group needs the crossing bond type; without it the whole read fails.
				if (bondType == -1) {
					throw new MolFormatException(
							"Bondtype attribute is missing from the attachmentPoint element.");
				}
				try {
					SuperatomSgroupUtil.setLeavingGroup(apoint, leavingAtom,
							bondType);
				} catch (IllegalArgumentException e) {
					// Rejections from SuperatomSgroupUtil are reported as format errors.
					throw new MolFormatException(e);
				}
			}
			attachPoints.add(apoint);
		}
	}

	/**
	 * Creates a leaving group atom from the specified XML node if the leaving
	 * group atom is not read yet.
	 * 
	 * @param ap
	 *            the parent XML node.
	 * @param idAtomHash0
	 *            table of the atom ids and their respective atoms.
	 * @param parsedData
	 *            object containing the atom ids collected from the XML.
	 * @return the leaving group atom if it was found successfully.
	 * @throws MolFormatException
	 *             if the leaving group can not be parsed.
	 */
	private LeavingGroupAtom readLeavingGroup(Node ap,
			Map<String, MolAtom> idAtomHash0, ParsedData parsedData)
			throws MolFormatException {
		// Only the first leavingGroup child is used; later ones are ignored because of the break.
		NodeList leavingGroups = ap.getChildNodes();
		LeavingGroupAtom leavingAtom = null;
		for (int i = 0; i < leavingGroups.getLength(); ++i) {
			Node leavingGroup = leavingGroups.item(i);
			if (leavingGroup.getNodeName().equals("leavingGroup")) {
				NamedNodeMap attributes = leavingGroup.getAttributes();
				// read atom
				Node atomNode = attributes.getNamedItem("atomID");
				// A leavingGroup element without atomID fails here with a NullPointerException.
				String atomId = atomNode.getNodeValue();
				atomNode = attributes.getNamedItem("alternativeName");
				// A fresh atom is created first and replaced if the id is already known. If the id
				// is bound to an atom that is not a LeavingGroupAtom, the cast throws
				// ClassCastException.
				leavingAtom = SuperatomSgroupUtil.createLeavingGroupAtom(1);
				String alternativeName = null;
				if (atomNode != null) {
					alternativeName = atomNode.getNodeValue();
				}
				if (idAtomHash0.containsKey(atomId)) {
					leavingAtom = (LeavingGroupAtom) idAtomHash0.get(atomId);
				} else if (parsedData.idAtomHash.containsKey(atomId)) {
					leavingAtom = (LeavingGroupAtom) parsedData.idAtomHash.get(atomId);
				} else {
					readLeavingGroupAtom(leavingAtom, attributes, parsedData);

					if (leavingGroup.hasChildNodes()) {
						readAtomInternalTags(leavingGroup, leavingAtom, parsedData);
					}
					// The new atom is registered in both maps so other attachment points naming
					// the same atomID reuse this object instead of creating another.
					idAtomHash0.put(atomId, leavingAtom);
					parsedData.idAtomHash.put(atomId, leavingAtom);
				}
				// Applied to reused atoms too, so a missing alternativeName sets the name to null.
				leavingAtom.setAlternativeName(alternativeName);
				break;
			}
		}
		return leavingAtom;
	}

	/**
	 * Reads all the attributes of the leaving group atom from the specified XML
	 * node.
	 * 
	 * @param leavingAtom
	 *            the leaving group atom that is filled by the attributes.
	 * @param attributes
	 *            the <code>NamedNodeMap</code> of the XML node.
	 * @param parsedData
	 *            object containing the atom ids collected from the XML.
	 * @throws MolFormatException
	 *             if the coordinates can not be parsed.
	 */
	private void readLeavingGroupAtom(LeavingGroupAtom leavingAtom,
			NamedNodeMap attributes, ParsedData parsedData)
			throws MolFormatException {
		// The atom is placed alone in a temporary molecule so the list-oriented AtomReader methods
		// used for atomArray attributes can fill a single atom.
		Molecule mol = new Molecule();
		mol.add(leavingAtom);
		Node item;
		if ((item = attributes.getNamedItem("elementType")) != null) {
			AtomReader.readElementTypes(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("isotope")) != null) {
			AtomReader.readIsotopes(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("formalCharge")) != null) {
			// Without formalCharge the charges are initialised instead of being left unset.
			AtomReader.readFormalCharges(mol, item.getNodeValue());
		} else {
			AtomReader.initCharges(mol);
		}
		if ((item = attributes.getNamedItem("hydrogenCount")) != null) {
			AtomReader.readHydrogenCounts(mol, parsedData.atomsWithHcount,
					item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvValence")) != null) {
			AtomReader.readMrvValences(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvMap")) != null) {
			AtomReader.readMrvMappings(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("reactionStereo")) != null) {
			AtomReader.readReactionStereos(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvStereoGroup")) != null) {
			AtomReader.readMrvStereoGroups(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvSpecIsotopeSymbolPreferred")) != null) {
			AtomReader.readMrvSpecIsotopes(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("radical")) != null) {
			AtomReader.readRadicals(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("lonePair")) != null) {
			AtomReader.readLonePairs(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvQueryProps")) != null) {
			AtomReader.readMrvQueryProps(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvAlias")) != null) {
			AtomReader.readMrvAliasValues(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvExtraLabel")) != null) {
			AtomReader.readMrvExtraLabels(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvPseudo")) != null) {
			AtomReader.readMrvPseudos(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvSetSeq")) != null) {
			AtomReader.readMrvSetSeq(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvSetExtraLabelSeq")) != null) {
			AtomReader.readMrvSetExtraLabelSeq(mol, item.getNodeValue());
		}
		if ((item = attributes.getNamedItem("mrvLinkNodeRep")) != null) {
			AtomReader.readMrvLinkNodeRepetitions(mol, item.getNodeValue());
		}
		if((item = attributes.getNamedItem("mrvLinkNodeOut")) != null){
			// The link-node flag is accumulated, never cleared, within one molecule.
			linkNodeRefNeedsUpdating = AtomReader.readMrvLinkNodeOutValues(mol, item.getNodeValue(), linkNodeRefNeedsUpdating);
		}
		if((item = attributes.getNamedItem("isSelected")) != null){
			AtomReader.readIsSelected(mol, item.getNodeValue());
		}
		// Coordinates are read last and may raise dimension.
		readCoordinates(attributes, mol);
	}

	protected void readReaction(Node elem, Molecule mol)
			throws MolFormatException {
		// The reaction is built in the RxnMolecule that MoleculeReader derives from the target
		// molecule.
		RxnMolecule rxn = MoleculeReader.initRxnMolecule(mol);
		String name = getTagProperty(elem, "title");
		if (name != null) {
			rxn.setName(name);
		}

		readAbsStereo(elem.getAttributes(), rxn);
		// The arrow may come from marvin:arrowType on the reaction element itself or from a
		// marvin:arrow child read in the loop below.
		readArrowFromAttributes(elem, rxn);
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node item = nodes.item(i);
			String s = item.getNodeName();
			// With the default callback this matches the element name "marvin:arrow".
			if (s.equals(modifyPropertyKeyCallback("arrow"))) {
				readReactionArrow(item, rxn);
			}
			for (int j = 0; j < REACTION_LIST_IDS.length; ++j) {
				String rxlstr = REACTION_LIST_STRINGS[j];
				if (s.equals(rxlstr)) {
					int f = REACTION_LIST_IDS[j];
					NodeList subnodes = item.getChildNodes();
					for (int k = 0; k < subnodes.getLength(); ++k) {
						Node subnode = subnodes.item(k);
						s = subnode.getNodeName();
						if (s.equals("molecule")) {
							Molecule m = new Molecule();
							m.setInputFormat("cml");
							// The returned molecule is added, because inside a scheme a repeated
							// molID yields an earlier molecule instead of m.
							m = readMolecule(subnode, m);
							rxn.addComponent(m, f);
						}
					}
				}
			}
		}
		// dimension here is the value left by the last molecule read for this reaction.
		MoleculeReader.setRxnAttributes(rxn, dimension);
	}

	/**
	 * Reads the properties in the specified node and sets
	 * the arrow of the reaction.
	 */
	private void readArrowFromAttributes(Node reactionTag, RxnMolecule rxn) {
		if (reactionTag != null 
				&& reactionTag.getAttributes() != null) {
			Node arrowdata = reactionTag.getAttributes().getNamedItem(modifyPropertyKeyCallback("arrowType"));
			if (arrowdata != null) {
				readReactionArrow(reactionTag, rxn);
			}
		}
	}

	private void readReactionArrow(Node elem, RxnMolecule rxn) {
		// The arrow is set only if x1, y1, x2 and y2 are all present. z1 and z2 are optional and
		// stay at the DPoint3 default. For example, x1, y1 and x2 without y2 set no arrow, though
		// the type is still read.
		boolean hasAllCoords;
		DPoint3 aPoints[] = new DPoint3[2];
		aPoints[0] = new DPoint3();
		aPoints[1] = new DPoint3();
		String attr = getTagProperty(elem, modifyPropertyKeyCallback("x1"));
		hasAllCoords = attr != null;
		if (hasAllCoords) {
			// Non-numeric coordinate text throws NumberFormatException, which is not turned into a
			// format error.
			Double coord = new Double(attr);
			aPoints[0].x = coord;
		}
		attr = getTagProperty(elem, modifyPropertyKeyCallback("y1"));
		if (attr != null && hasAllCoords) {
			Double coord = new Double(attr);
			aPoints[0].y = coord;
		} else {
			hasAllCoords = false;
		}
		attr = getTagProperty(elem, modifyPropertyKeyCallback("z1"));
		if (attr != null && hasAllCoords) {
			Double coord = new Double(attr);
			aPoints[0].z = coord;
		}
		attr = getTagProperty(elem, modifyPropertyKeyCallback("x2"));
		if (attr != null && hasAllCoords) {
			Double coord = new Double(attr);
			aPoints[1].x = coord;
		} else {
			hasAllCoords = false;
		}
		attr = getTagProperty(elem, modifyPropertyKeyCallback("y2"));
		if (attr != null && hasAllCoords) {
			Double coord = new Double(attr);
			aPoints[1].y = coord;
		} else {
			hasAllCoords = false;
		}
		attr = getTagProperty(elem, modifyPropertyKeyCallback("z2"));
		if (attr != null && hasAllCoords) {
			Double coord = new Double(attr);
			aPoints[1].z = coord;
		}
		if (hasAllCoords) {
			rxn.setReactionArrow(aPoints);
		}
		// The type attribute takes precedence; arrowType is consulted only when type is missing.
		attr = getTagProperty(elem, modifyPropertyKeyCallback("type"));
		if (attr != null) {
			rxn.setReactionArrowType(attr);
		} else {
			attr = getTagProperty(elem, modifyPropertyKeyCallback("arrowType"));
			if (attr != null) {
				rxn.setReactionArrowType(attr);
			}
		}
	}

	private int readAtomArray(Node elem, Molecule mol, Sgroup psg,
			ParsedData parsedData) throws MolFormatException {
		NamedNodeMap attr = elem.getAttributes();
		Map<String, Integer> atomResidueIdHash = new HashMap<String, Integer>();
		// Atoms can be declared in array form through atomArray attributes, as atom children, or
		// both; the count covers both forms and is used by readMol0 for endReuse.
		int na = initUsingAtomArrayAttributes(attr, mol, psg, parsedData, atomResidueIdHash);
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node item = nodes.item(i);
			String name = item.getNodeName();
			if (name.equals("atom")) {
				readAtom(item, mol, psg, parsedData, atomResidueIdHash);
				++na;
			}
		}
		return na;
	}

	private void readAtom(Node elem, Molecule mol, Sgroup psg,
			ParsedData parsedData, Map<String, Integer> atomResidueIdHash)
			throws MolFormatException {
		// The atom is created and registered under its id before any other attribute is applied,
		// so references to it resolve.
		MolAtom a = AtomReader.createAtom(mol, parsedData, getTagProperty(elem, "id"));

		// atom type:
		String leavingGroupAtom = getTagProperty(elem, "atomType");
		String elementType = getTagProperty(elem, "elementType");
		Integer formalCharge = 	ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "formalCharge"));
		Double chargeAngle = ReaderUtil.readDoubleValue(getTagProperty(elem, "chargeAngle"), Double.NaN);
		Integer hydrogenCount = ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "hydrogenCount"));
		Integer valenceProp = ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "mrvValence"));
		Integer isotope = ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "isotope"));
		String residueType = getTagProperty(elem, "residueType");
		String residueId = getTagProperty(elem, "residueId");
		String residueAtomName = getTagProperty(elem, "residueAtomName");
		// x2/y2 are parsed first and x3/y3/z3 override them. For example, x2="1" with x3="5" gives
		// x = 5. Missing values keep the atom's current coordinates.
		String sX2 = getTagProperty(elem, "x2");
		String sY2 = getTagProperty(elem, "y2");
		String sX3 = getTagProperty(elem, "x3");
		String sY3 = getTagProperty(elem, "y3");
		String sZ3 = getTagProperty(elem, "z3");
		double x = a.getX();
		double y = a.getY();
		double z = a.getZ();
		Integer mrvAtomMap = ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "mrvMap"));
		String reactionStereo = getTagProperty(elem, "reactionStereo");
		String mrvStereoGroup = getTagProperty(elem, "mrvStereoGroup");
		String mrvSpecIsoSym = getTagProperty(elem, "mrvSpecIsotopeSymbolPreferred");
		String radical = getTagProperty(elem, "radical");
		String lonePair = getTagProperty(elem, "lonePair");
		String rgroupRef = getTagProperty(elem, "rgroupRef");
		String sgroupRef = getTagProperty(elem, "sgroupRef");
		String attachmentPoint = getTagProperty(elem, "attachmentPoint");
		String sgroupAttachmentPoint = getTagProperty(elem, "sgroupAttachmentPoint");
		String mrvQueryProps = getTagProperty(elem, "mrvQueryProps");
		String mrvAlias = getTagProperty(elem, "mrvAlias");
		String mrvExtraLabel = getTagProperty(elem, "mrvExtraLabel");
		String mrvPseudo = getTagProperty(elem, "mrvPseudo");
		String mrvSetSeq = getTagProperty(elem, "mrvSetSeq");
		String mrvExtraLabelSeq = getTagProperty(elem, "mrvSetExtraLabelSeq");
		String mrvLinkNodeRep = getTagProperty(elem, "mrvLinkNodeRep");
		//mrvLinkNodeOut values are only stored here, they are set at the end of the reading
		String mrvLinkNodeOut = getTagProperty(elem, "mrvLinkNodeOut");
		String ligandOrder = getTagProperty(elem, "ligandOrder");
		String attachmentOrder = getTagProperty(elem, "attachmentOrder");
		String isSelected = getTagProperty(elem, "isSelected");
		try {
			if (sX2 != null) {
				x = Double.valueOf(sX2);
			}
			if (sY2 != null) {
				y = Double.valueOf(sY2);
			}
			if (sX3 != null) {
				x = Double.valueOf(sX3);
			}
			if (sY3 != null) {
				y = Double.valueOf(sY3);
			}
			if (sZ3 != null) {
				z = Double.valueOf(sZ3);
			}
		} catch (NumberFormatException ex) {
			// Only coordinate parse errors become MolFormatException; bad lonePair, mrvSetSeq or
			// attachmentOrder values throw NumberFormatException.
			throw new MolFormatException("invalid property value");
		}
		// Internal tags are read before the charge, so a chargeAngle stored as a scalar property
		// is present when the charge is applied below.
		if (elem.hasChildNodes()) {
			readAtomInternalTags(elem, a, parsedData);
		}
		if(elementType != null){
			AtomReader.setElementType(a, elementType);
		}
		if (leavingGroupAtom != null
				&& FeatureSwitcher.isLeavingGroupAllowed) {
			AtomReader.setLeavingGroupAtom(a, mol, parsedData);
		}
		boolean isRgroup = false;
		if (rgroupRef != null) {
			isRgroup = AtomReader.setAtomRgroupRef(a, rgroupRef, false);
		}
		// setAtomSgroupRef may return a different atom object, and the remaining attributes are
		// applied to that one.
		if (sgroupRef != null) {
			int i = mol.indexOf(a);
			a = AtomReader.setAtomSgroupRef(mol, i, sgroupRef, psg, isRgroup, parsedData);
		}
        // True only when the file version is below 6.0; newer files use AttachmentPointArray
        // instead.
        boolean readAttach = -1 == StringUtil.compareVersions(fileFormatVersion, multipleApoVersion);
		if (attachmentPoint != null && readAttach) {
			AtomReader.setAtomAttach(a, attachmentPoint, mol);
		}
		if (sgroupAttachmentPoint != null && readAttach) {
			AtomReader.setAtomAttach(a, sgroupAttachmentPoint, mol);
			useSgroupAPO = true;
		}
		if(formalCharge != null){
			a.setCharge(formalCharge);
			// A charge angle stored as an atom property overrides the chargeAngle attribute and is
			// then removed from the atom.
			Object prop = a.getProperty("graphicalMarvinProperty::ChargeAngleUser");
			if(prop != null){
				chargeAngle = (Double)prop;
				a.removeProperty("graphicalMarvinProperty::ChargeAngleUser");
			}
			a.setChargeAngle(chargeAngle);
		}else{
			a.setFlags(65536, 65536);
		}
		if(hydrogenCount != null){
			int explicitHcount = a.getExplicitHcount();
			// The attribute holds the total hydrogen count, so explicit hydrogens are subtracted:
			// hydrogenCount 3 with one explicit H gives 2 implicit hydrogens.
			a.setImplicitHcount(hydrogenCount - explicitHcount);
			// The atom is recorded for the final valence check in readMol0.
			parsedData.atomsWithHcount.add(a);
		}
		if(valenceProp != null){
			a.setValenceProp(valenceProp);
		}
		if(isotope != null){
			a.setMassno(isotope);
		}
		if(residueType != null){
			AtomReader.setResidueType(a, residueType);
		}
		if(residueId != null){
			AtomReader.setResidueSeq(a, residueId, atomResidueIdHash);
		}
		if(residueAtomName != null){
			AtomReader.setResidueAtomId(a, residueAtomName);
		}
		if(mrvAtomMap != null){
			a.setAtomMap(mrvAtomMap);
		}
		if(reactionStereo != null){
			AtomReader.setAtomRxnStereo(a, reactionStereo);
		}
		if(mrvStereoGroup != null){
			AtomReader.setAtomStereoGroup(a, mrvStereoGroup);
		}
		if(mrvSpecIsoSym != null){
			AtomReader.setSpecIsotopeSymbolPreferred(a, mrvSpecIsoSym);
		}
		if(radical != null){
			AtomReader.setAtomRadical(a, radical);
		}
		if(lonePair != null){
			a.setElectronProp(Integer.valueOf(lonePair));
		}
		if(mrvQueryProps != null){
			AtomReader.setAtomQueryProps(a, mrvQueryProps);
		}
		if(mrvAlias != null){
			AtomReader.setAtomAlias(a, mrvAlias);
		}
		if(mrvExtraLabel != null){
			AtomReader.setAtomExtraLabel(a, mrvExtraLabel);
		}
		if(mrvPseudo != null){
			AtomReader.setPseudoAtomName(a, mrvPseudo);
		}
		if(mrvSetSeq != null){
			int setSeq = Integer.parseInt(mrvSetSeq);
			a.setSetSeq(setSeq);
		}
		if(mrvExtraLabelSeq != null){
			int extraLabelSeq = Integer.parseInt(mrvExtraLabelSeq);
			a.setExtraLabelSetSeq(extraLabelSeq);
		}
		if(mrvLinkNodeRep != null){
			AtomReader.setLinkNodeRep(a, mrvLinkNodeRep);
		}
		if(mrvLinkNodeOut != null){
			// Link-node outer references are only stored here and resolved in setLinkNodeOuters at
			// the end of readMol0.
			linkNodeRefNeedsUpdating = AtomReader.storeLinkNodeOuters(a, mrvLinkNodeOut, linkNodeRefNeedsUpdating);
		}
		if(ligandOrder != null){
			// Ligand order is kept as raw text and applied in processLigandOrderHash after the
			// bonds exist.
			parsedData.ligandOrderHash.put(a, ligandOrder);
		}
		if(attachmentOrder != null){
			int order = Integer.parseInt(attachmentOrder);
			a.setRgroupAttachmentPointOrder(order);
		}
		// Non-zero x or y raises the dimension to 2 but never lowers a 3; any non-zero z sets 3.
		// An atom at (0, 0, 0) leaves it unchanged.
		if ((x != 0.0 || y != 0.0) && dimension < 2){
			dimension = 2;
		}
		if (z != 0.0){
			dimension = 3;
		}

		AtomReader.setSelection(a, isSelected);
		
		mol.setDim(dimension);
		a.setXYZ(x, y, z);
	}

	private void readBondArray(Node node, ParsedData parsedData) throws MolFormatException {
		// The three array attributes must be either all present or all absent. For example,
		// atomRefs1 and atomRefs2 without order throws. When all three are present, bond children
		// are still read as well.
		boolean containsAtomRefs1 = BondReader.readAtomRefs1(getTagProperty(node, "atomRefs1"), parsedData.bondAtomRefs1Array);
		boolean containsAtomRefs2 = AtomReader.readAtomRefs2(getTagProperty(node, "atomRefs2"), parsedData.bondAtomRefs2Array);
		boolean containsOrder = BondReader.readOrder(getTagProperty(node, "order"), parsedData);

		if ((!(containsAtomRefs1 || containsAtomRefs2 || containsOrder))
				|| (containsAtomRefs1 && containsAtomRefs2 && containsOrder)) {
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node item = nodes.item(i);
				String name = item.getNodeName();
				if (name.equals("bond")) {
					readBond(item, parsedData);
				}
			}
		} else {
			throw new MolFormatException(
					"<bondArray> with incomplete atomRef order specification");
		}
	}

	protected void readBond(Node elem, ParsedData parsedData)
			throws MolFormatException {
		String atomRef1 = null;
		String atomRef2 = null;
		// All attributes are fetched first; flags are built from them in a fixed order so later
		// bits are added to earlier ones.
		String bondId = getTagProperty(elem, "id");
		String sOrder = getTagProperty(elem, "order");
		String sConvention = getTagProperty(elem, "convention");
		String sQueryType = getTagProperty(elem, "queryType");
		String mrvQueryProps = getTagProperty(elem, "mrvQueryProps");
		String[] dbBondStereoProps = null;
		int flags = 0;
		String atomRefs2 = getTagProperty(elem, "atomRefs2");
		String sTopology = getTagProperty(elem, "topology");
        String mrvSetSeq = getTagProperty(elem, "mrvSetSeq");
        String mrvReactingCenter = getTagProperty(elem, "mrvReactingCenter");
        String mrvBold = getTagProperty(elem, "mrvBold");
        String mrvHashed = getTagProperty(elem, "mrvHashed");
		if (atomRefs2 != null) {
			// StringTokenizer splits on whitespace, so "a1 a2" yields the two atom references.
			StringTokenizer st = new StringTokenizer(atomRefs2);
			// atomRefs2 must have two tokens; with fewer, the missing reference stays null.
			atomRef1 = st.hasMoreTokens() ? st.nextToken() : null;
			atomRef2 = st.hasMoreTokens() ? st.nextToken() : null;
		}
		if (sOrder != null) {
			flags = BondReader.readBondOrder(sOrder, flags);
		}
		if (sConvention != null) {
			flags = BondReader.readBondConvention(sConvention, flags);
		}
		if (sTopology != null) {
			flags = BondReader.readBondTopology(sTopology, flags);
		}
		if (sQueryType != null) {
			flags = BondReader.readBondQueryType(sQueryType, flags);
		}
		String atomRefs4;
        if (mrvSetSeq != null) {
            int seq = Integer.parseInt(mrvSetSeq);
            // The set sequence is stored in bits 24 to 29, whose old value the mask clears: seq 3
            // gives 0x03000000. The shift is not masked, so a value of 64 or more also sets bit 30
            // or 31.
            flags = (flags & 0xC0FFFFFF | (seq << 24));
        }
        
        if (mrvReactingCenter != null) {
            flags = BondReader.readReactingCenterProperty(mrvReactingCenter, flags);
        }
        
        if (mrvBold != null) {
            boolean bold = Boolean.parseBoolean(mrvBold);
            if (bold) {
                // Bold sets bit 30; & binds tighter than |, so the old bit is cleared before the
                // new one is ORed in.
                flags = (flags & 0xBFFFFFFF | 0x40000000);
            }
        }
        
        if ((mrvHashed != null) && Boolean.parseBoolean(mrvHashed)) {
            // Hashed sets bit 31, the sign bit of the int.
            flags = (flags & 0x7FFFFFFF | 0x80000000);
        }
		if (elem.hasChildNodes()) {
			NodeList nodes = elem.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node item = nodes.item(i);
				String s = item.getNodeName();
				// bondStereo is read in three forms: convention with conventionValue, text content
				// (double bond stereo when atomRefs4 is present), or a dictRef with the "cml:"
				// prefix.
				if (s.equals("bondStereo")) {
					String conv = getTagProperty(item, "convention");
					String val = getTagProperty(item, "conventionValue");
					if (conv != null && val != null) {
						flags = BondReader.readStereoValue(flags, conv, val);
					} else if(item.hasChildNodes()){
						NodeList subnodes = item.getChildNodes();
						for (int j = 0; j < subnodes.getLength(); ++j) {
							Node subitem = subnodes.item(j);
							if (subitem.getNodeType() == Node.TEXT_NODE) {
								// s is reused to hold the first text child, trimmed; it keeps the
								// element name if there is no text child.
								s = subitem.getNodeValue().trim();
								break;
							}
						}
						atomRefs4 = getTagProperty(item, "atomRefs4");
						if (atomRefs4 != null) {
							//it is probably the stereo of a double bond
							String[] refs = AtomReader.getRefsArray(atomRefs4);
							dbBondStereoProps = BondReader.readDbBondStereo(refs, s);
						} else {
							flags = BondReader.setStereoValue(flags, s);
						}
					} else {
						//bond stereo specified with dictref
						String prop = getTagProperty(item, "dictRef");
						if (prop != null && prop.startsWith("cml:")) {
							prop = prop.substring(4);
							flags = BondReader.setStereoValue(flags, prop);
						} else {
							// An empty bondStereo without a cml: dictRef fails the whole read.
							throw new MolFormatException("empty <bondStereo> element");
						}
					}
				}
			}
		}
		if (atomRef1 != null && atomRef2 != null) {
			// The bond is kept as an entry at the same index in parallel lists, and BondReader
			// builds the bond later.
			parsedData.bondAtomRefs1Array.add(atomRef1);
			parsedData.bondAtomRefs2Array.add(atomRef2);
			parsedData.bondFlagsArray.add(Integer.valueOf(flags));
			parsedData.bondIndicesArray.add(bondId);
			// xprops holds the query properties and, only when double bond stereo was given, a
			// second entry with those references.
			Object[] xprops = new Object[dbBondStereoProps == null ? 1 : 2];
			xprops[0] = mrvQueryProps;
			if (xprops.length > 1) {
				xprops[1] = dbBondStereoProps;
			}
			parsedData.bondXPropsArray.add(xprops);
		} else {
			// A bond needs both atom references; fewer tokens in atomRefs2 end the read here.
			throw new MolFormatException("Less than two atomRefs defined");
		}
	}

	private void readSubMolecule(Node elem, String s, Molecule mol, Sgroup psg,
			ParsedData parsedData, Map<String, MolAtom> idAtomHash0,
			Map<String, Sgroup> atomSgroupRefHash0,
			Map<String, MolBond> idBondHash) throws MolFormatException {
		// Both callers pass "molecule", so this reduces to whether the element has children.
		boolean isParentSgroup = !s.equals("molecule") || elem.hasChildNodes();
		Map<String, Sgroup> sghash;
		// The outer Sgroup map is used only when this level has no Sgroup references of its own.
		if (parsedData.atomSgroupRefHash.isEmpty() && atomSgroupRefHash0 != null) {
			// If we do not have any sgroup definitions in atomArray then sghash should be not null
			sghash = atomSgroupRefHash0;
		} else {
			sghash = parsedData.atomSgroupRefHash;
		}
		String role = getTagProperty(elem, "role");
		String id = MoleculeReader.getMolID(getTagProperty(elem, "id"), getTagProperty(elem, "molID"));
		Molecule parentMol = mol;
		if (mol instanceof RgMolecule) {
			// Sgroups are attached to the root of an RgMolecule rather than to the wrapper.
			parentMol = ((RgMolecule) mol).getRoot();
		}
		if (idAtomHash0 == null) {
			idAtomHash0 = new HashMap<String, MolAtom>();
		}
		// Only ids and roles accepted by SgroupReader create an Sgroup; other nested molecules are
		// only descended into.
		if (SgroupReader.isAcceptableRole(id, role)) {
			Sgroup sg = SgroupReader.createSgroup(psg, sghash, role, id, parentMol);
			String title = getTagProperty(elem, "title");
			String charge = getTagProperty(elem, "charge");
			title = SgroupReader.readGeneralSgroupAttributes(title, charge, sg);
			if(sg instanceof SuperatomSgroup){
				readSuperatomSgroupAttributes(sg, elem);
				if(sg instanceof AminoAcidSgroup){
					AminoAcidSgroup aasg = (AminoAcidSgroup)sg;
					aasg.setThreeLetterName(getTagProperty(elem, "threeLetterName"));
					aasg.setOneLetterName(getTagProperty(elem, "oneLetterName"));
				}
			}
			if (role.equals("MultipleSgroup")) {
				readMultipleSgroup(elem, parsedData, idAtomHash0, sghash, sg,
						title, parentMol, id, psg);
			} else if (role.equals("SuperatomSgroup") || role.equals("AminoAcidSgroup")) {
				// Outer atom and bond ids are merged into this level's maps so the superatom
				// contents can refer to atoms and bonds outside it.
				parsedData.idAtomHash.putAll(idAtomHash0);
				parsedData.idBondHash.putAll(idBondHash);
				readSuperatomSgroup(psg, sg, elem, sghash, id, parsedData.idAtomHash, parentMol, parsedData.idBondHash);
			} else if (role.equals("DataSgroup")) {
				readDataSgroup(parentMol, elem, idAtomHash0, parsedData, sg,
						sghash, id, psg);
			} else if (role.equals("ComponentSgroup")
					|| role.equals("MixtureSgroup")
					|| role.equals("FormulationSgroup")
					|| role.equals("GenericSgroup") || role.equals("MerSgroup")|| role.equals("MonomerSgroup")) {
				readSimpleSgroups(idAtomHash0, parsedData, elem, role, sg,
						parentMol, id, psg, sghash);
			} else if (SgroupReader.getPolymerFromName(role)>-1) {
				readPolymerSgroup(idAtomHash0, parsedData, elem, parentMol,
						role, sg, id, sghash, psg);
			} else if (role.equals("MulticenterSgroup")) {
				SgroupReader.readMulticenterSgroup(
						getTagProperty(elem, "atomRefs"),
						getTagProperty(elem, "center"), sg, id, psg, sghash,
						parsedData, idAtomHash0, parentMol);
			}
		}
		// Superatom children are read by readSuperatomSgroup through readMol0, so they are not
		// walked again here.
		if ("SuperatomSgroup".equals(role) || "AminoAcidSgroup".equals(role)) {
			return;
		}
		if (!isParentSgroup) {
			return;
		}
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				s = node.getNodeName();
				if (s.equals("molecule")) {
					// Nested molecules are read with this element's Sgroup as their parent Sgroup,
					// looked up by id.
					readSubMolecule(node, s, parentMol, sghash.get(id),
							parsedData, idAtomHash0, atomSgroupRefHash0,
							idBondHash);
				}
			}
		}
	}

	private void readPolymerSgroup(Map<String, MolAtom> idAtomHash0,
			ParsedData parsedData, Node elem, Molecule parentMol, String role,
			Sgroup sg, String id, Map<String, Sgroup> sghash, Sgroup psg)
			throws MolFormatException {
		SelectionMolecule smol = new SelectionMolecule();
		// The Sgroup graph is the selection of atoms listed in atomRefs.
		SgroupReader.readSelectionMol(getTagProperty(elem, "atomRefs"), smol, parsedData, idAtomHash0);
		sg.setSgroupGraph(smol);
		RepeatingUnitSgroup csg = SgroupReader.createRUSgroup(parentMol, role, sg, smol);
		// Correspondence and bond lists are stored by Sgroup id and applied later by
		// processBondCorrespondence in readMol0.
		parsedData.correspondenceIdHash.put(id, BondReader.readBondList(getTagProperty(elem, "correspondence")));
		parsedData.bondListIdHash.put(id, BondReader.readBondList(getTagProperty(elem, "bondList")));
		SgroupReader.readConnectivity(getTagProperty(elem, "connect"), csg);
		readBracketInfo(elem, csg);
		// The repeating unit Sgroup, not the generic sg, is registered under the id and added to
		// the parent.
		sghash.put(id, csg);
		if (psg != null) {
			psg.addChildSgroup(csg);
		}
	}

	private void readSimpleSgroups(Map<String, MolAtom> idAtomHash0,
			ParsedData parsedData, Node elem, String role, Sgroup sg,
			Molecule parentMol, String id, Sgroup psg, Map<String, Sgroup> sghash) throws MolFormatException {
		Sgroup csg = SgroupReader.createSimpleSgroup(idAtomHash0, parsedData, getTagProperty(elem, "atomRefs"),
				role, sg, parentMol, id, psg, sghash);
		readBracketInfo(elem, csg);
	}

	private void readDataSgroup(Molecule parentMolecule, Node elem, Map<String, MolAtom> idAtomHash0,
			ParsedData parsedData, Sgroup sg, Map<String, Sgroup> sghash,
			String id, Sgroup psg) throws MolFormatException {
		// The data Sgroup is built over the atoms listed in atomRefs.
		DataSgroup dsg = SgroupReader.createDataSgroup(parentMolecule, getTagProperty(elem, "atomRefs"), idAtomHash0, parsedData, sg);
		dsg.setFieldName(getTagProperty(elem, "fieldName"));
		dsg.setFieldType(getTagProperty(elem, "fieldType"));
		dsg.setUnits(getTagProperty(elem, "units"));
		dsg.setAbsolutePlacement(!"Relative".equals(getTagProperty(elem, "placement")));
		// x and y are required: Double.parseDouble throws NullPointerException for a missing
		// attribute.
		dsg.setX(Double.parseDouble(getTagProperty(elem, "x")));
		dsg.setY(Double.parseDouble(getTagProperty(elem, "y")));
		// Data is detached unless the attribute is exactly "false", so a missing attribute means
		// detached.
		dsg.setDataDetached(!"false".equals(getTagProperty(elem, "dataDetached")));
		// Units are displayed only for the exact text "Unit displayed".
		dsg.setUnitDisplayed("Unit displayed".equals(getTagProperty(elem, "unitsDisplayed")));
		Integer dispChars = ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "displayedChars"));
		if(dispChars != null){
			dsg.setDisplayedChars(dispChars);
		}
		Integer dispLines = ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "displayedLines"));
		if(dispLines != null){
			dsg.setDisplayedLines(dispLines);
		}
		String tag = getTagProperty(elem, "tag");
		if(tag != null){
			// Only the first character of tag is kept; an empty tag throws
			// StringIndexOutOfBoundsException.
			dsg.setTag(tag.charAt(0));
		}
		Integer pos = ReaderUtil.getTagPropertyAsInteger(getTagProperty(elem, "pos"));
		if(pos != null){
			dsg.setPos(pos);
		}
		String context = getTagProperty(elem, "context");
		if(context != null){
			dsg.setContext(context);
		}
		dsg.setQueryCode(getTagProperty(elem, "queryType"));
		dsg.setQueryOp(getTagProperty(elem, "queryOp"));
		dsg.setChargeLocation(sg.getChargeLocation());
		int lineNo = 0;
		String lNoS = lineNo==0? "" : Integer.toString(lineNo);
		// Data lines come from fieldData, fieldData1, fieldData2 and so on up to the first missing
		// name. For example, fieldData and fieldData2 without fieldData1 give just one line.
		String nextLine = getTagProperty(elem, "fieldData"+lNoS);
		while(nextLine != null){
			dsg.addDataLine(nextLine);
			lNoS = ++lineNo==0? "" : Integer.toString(lineNo);
			nextLine = getTagProperty(elem, "fieldData"+lNoS);
		}
		// Only when fieldType is absent; an explicit fieldType is never overridden.
		if(getTagProperty(elem, "fieldType") == null && StringUtil.isURL(dsg.getData())) {
			dsg.setFieldType(4);
		}
		// The id is bound to the data Sgroup so nested elements and references find it.
		sghash.put(id, dsg);
		if (psg != null) {
			psg.addChildSgroup(dsg);
		}
	}

	private void readMultipleSgroup(Node elem, ParsedData parsedData, Map<String, MolAtom> idAtomHash0,
			Map<String, Sgroup> sghash, Sgroup sg, String title,
			Molecule parentMol, String id, Sgroup psg)
			throws MolFormatException {
		SelectionMolecule smol = new SelectionMolecule();
		SgroupReader.readSelectionMol(getTagProperty(elem, "atomRefs"), smol, parsedData, idAtomHash0);
		// SgroupReader builds the multiple Sgroup from the selected atoms; its brackets are then
		// read from the child elements.
		MultipleSgroup mulsg = SgroupReader.readMultipleSgroup(sghash, sg, title, parentMol, id, psg, smol);
		readBracketInfo(elem, mulsg);
	}

	private void readSuperatomSgroupAttributes(Sgroup sg, Node elem) {
		SgroupAtom sgroupAtom = ((SuperatomSgroup)sg).getSuperAtom();
		sgroupAtom.setLeftName(getTagProperty(elem, "leftName"));
		sgroupAtom.setRightName(getTagProperty(elem, "rightName"));
		String center = getTagProperty(elem, "labelCenter");
		if(center != null){
			// "AUTO" is stored as -1. Any other value must be an integer, or NumberFormatException
			// is thrown.
			if(center.equals("AUTO")){
				sgroupAtom.setLabelCenter(-1);
			}else{
				int labelCenter = Integer.parseInt(center);
				sgroupAtom.setLabelCenter(labelCenter);
			}
		}

	}

	private void readSuperatomSgroup(Sgroup psg, Sgroup sg, Node elem,
			Map<String, Sgroup> atomSgroupRefHash, String id,
			Map<String, MolAtom> idAtomHash, Molecule parentMol, Map<String, MolBond> idBondHash)
			throws MolFormatException {
		// The parent link is made first, so the Sgroup is a child even when the element is empty.
		if (psg != null) {
			psg.addChildSgroup(sg);
		}
		if (elem.hasChildNodes()) {
			// Contents are read into a separate molecule with this Sgroup as parent, sharing the
			// outer id maps, and SgroupReader then moves them into parentMol.
			Molecule smol0 = new Molecule();
			List<AttachmentPoint> attachmentpoints = new ArrayList<AttachmentPoint>();
			readMol0(elem.getChildNodes(), smol0, sg, idAtomHash,
					atomSgroupRefHash, attachmentpoints, idBondHash);
			// The attachment point style depends on the file version, as in readMol0.
			boolean newApo = StringUtil.compareVersions(fileFormatVersion, multipleApoVersion) > -1;
			SgroupReader.readSuperatomSgroup(sg, parentMol, smol0, attachmentpoints, newApo);
			readSgroupAtomAttributes(elem, ((SuperatomSgroup)sg).getSuperAtom());
		}
		// Registered under its id even when the element has no children.
		atomSgroupRefHash.put(id, sg);
	}


	private void readSgroupAtomAttributes(Node elem, SgroupAtom sgroupAtom) throws MolFormatException {
		if(elem.hasChildNodes()){
			NodeList childNodes = elem.getChildNodes();
			for(int i = 0; i < childNodes.getLength(); i++){
				Node sgroupAtomNode = childNodes.item(i);
				if("SgroupAtom".equals(sgroupAtomNode.getNodeName())){
					if(sgroupAtomNode.hasAttributes()){
						// Any attribute on SgroupAtom requires mrvSetSeq; without it getNamedItem
						// returns null and the read fails with NullPointerException.
						String mrvSetSeq = sgroupAtomNode.getAttributes().getNamedItem("mrvSetSeq").getNodeValue();
						sgroupAtom.setSetSeq(Integer.valueOf(mrvSetSeq));
					}
					if(sgroupAtomNode.hasChildNodes()){
						NodeList propertyNodes = sgroupAtomNode.getChildNodes();
						for(int j = 0; j < propertyNodes.getLength(); j++){
							Node propertyNode = propertyNodes.item(j);
							// Each scalar child is applied to the superatom as an atom property,
							// like the scalars inside an atom element.
							if("scalar".equals(propertyNode.getNodeName())){
								readAtomProperty(propertyNode, sgroupAtom);
							}
						}
					}
				}
			}
		}
	}

	private void readBracketInfo(Node elem, Sgroup csg) throws MolFormatException {
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node child = nodes.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Every element child is passed on; only MBracket elements add a bracket to the
				// Sgroup.
				readDisplayInfo(child, csg);
			}
		}
	}

	private void readAbsStereo(NamedNodeMap attr, Molecule mol) {
		if (attr != null) {
			Node absc = attr.getNamedItem("absStereo");
			if (absc != null) {
				// Only the exact text "true" sets absolute stereo; any other value clears it.
				mol.setAbsStereo(absc.getNodeValue().equals("true"));
			}
		}
	}

	private int initUsingAtomArrayAttributes(NamedNodeMap attr, Molecule mol,
			Sgroup psg, ParsedData parsedData, Map<String, Integer> atomResidueIdHash)
			throws MolFormatException {
		// Array-form attributes are read only when atomID is present; without it every other
		// attribute is ignored and 0 is returned.
		Node item;
		if ((item = attr.getNamedItem("atomID")) != null) {
			// The identifiers create the atoms, so every later attribute applies to them in the
			// same position order.
			int na = AtomReader.readAtomIdentifiers(mol, parsedData, item.getNodeValue());
		
			//read atom type
			if((item = attr.getNamedItem("atomType")) != null && FeatureSwitcher.isLeavingGroupAllowed){
				AtomReader.readLeavingAtom(mol, item.getNodeValue(), parsedData);
			}
			if ((item = attr.getNamedItem("elementType")) != null) {
				AtomReader.readElementTypes(mol, item.getNodeValue());
			}
			boolean[] isRgroup = null;
            boolean readAttach = -1 == StringUtil.compareVersions(fileFormatVersion, multipleApoVersion);
			if ((item = attr.getNamedItem("rgroupRef")) != null) {
				// R-group references are read before Sgroup references because the returned flags
				// tell the Sgroup reader which atoms are R-group atoms.
				isRgroup = AtomReader.readRgroupReferences(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("sgroupRef")) != null) {
				SgroupReader.readSgroupReferences(mol, psg, parsedData, isRgroup, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("attachmentPoint")) != null && readAttach) {
				AtomReader.readAttachmentPoints(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("sgroupAttachmentPoint")) != null) {
				// The flag is set whenever the attribute exists, regardless of version, while the
				// points themselves are read only for files below 6.0.
				useSgroupAPO = true;
				if(readAttach){
					AtomReader.readAttachmentPoints(mol, item.getNodeValue());
				}
			}
			if ((item = attr.getNamedItem("attachmentOrder")) != null) {
				AtomReader.readAttachmentOrders(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("isotope")) != null) {
				AtomReader.readIsotopes(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("formalCharge")) != null) {
				AtomReader.readFormalCharges(mol, item.getNodeValue());
			} else {
				// Without formalCharge the charges of the new atoms are initialised.
				AtomReader.initCharges(mol);
			}
			if ((item = attr.getNamedItem("hydrogenCount")) != null) {
				AtomReader.readHydrogenCounts(mol, parsedData.atomsWithHcount, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvValence")) != null){
				AtomReader.readMrvValences(mol, item.getNodeValue());	
			}
			if ((item = attr.getNamedItem("residueType")) != null) {
				AtomReader.readResidueTypes(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("residueId")) != null) {
				AtomReader.readResidueIdentifiers(mol, atomResidueIdHash, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("residueAtomName")) != null) {
				AtomReader.readResidueAtomNames(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvMap")) != null) {
				AtomReader.readMrvMappings(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("reactionStereo")) != null) {
				AtomReader.readReactionStereos(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvStereoGroup")) != null) {
				AtomReader.readMrvStereoGroups(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvSpecIsotopeSymbolPreferred")) != null) {
				AtomReader.readMrvSpecIsotopes(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("radical")) != null) {
				AtomReader.readRadicals(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("lonePair")) != null) {
				AtomReader.readLonePairs(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvQueryProps")) != null) {
				AtomReader.readMrvQueryProps(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvAlias")) != null) {
				AtomReader.readMrvAliasValues(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvExtraLabel")) != null) {
				AtomReader.readMrvExtraLabels(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvPseudo")) != null) {
				AtomReader.readMrvPseudos(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvSetSeq")) != null) {
				AtomReader.readMrvSetSeq(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvSetExtraLabelSeq")) != null) {
				AtomReader.readMrvSetExtraLabelSeq(mol, item.getNodeValue());
			}
			if ((item = attr.getNamedItem("mrvLinkNodeRep")) != null) {
				AtomReader.readMrvLinkNodeRepetitions(mol, item.getNodeValue());
			}
			if((item = attr.getNamedItem("mrvLinkNodeOut")) != null){
				linkNodeRefNeedsUpdating = AtomReader.readMrvLinkNodeOutValues(mol, item.getNodeValue(), linkNodeRefNeedsUpdating);
			}
			if((item = attr.getNamedItem("isSelected")) != null){
				AtomReader.readIsSelected(mol, item.getNodeValue());
			}
			// Coordinates are read last and may raise dimension.
			readCoordinates(attr, mol);
			return na;
		}
		return 0;
	}

	private void readCoordinates(NamedNodeMap attr, Molecule mol) throws MolFormatException {
		Node item;
		for (int i = 2; i <= 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				// 120 is the character code of 'x', so j = 0, 1, 2 produce the attribute names x2,
				// y2, z2 and then x3, y3, z3.
				char c = (char) (120 + j);
				if ((item = attr.getNamedItem(String.valueOf(c) + i)) != null) {
					String array = item.getNodeValue();
					// Every character other than digits, e, E, comma, dot, minus and whitespace is
					// removed: "+1.5 2" becomes "1.5 2", and "1e+3" becomes "1e3".
					array = array.replaceAll("[^0-9eE\\,\\.\\-\\s]", "");
					dimension = AtomReader.readCoordinates(mol, dimension, i, j, array);
				}
			}
		}
	}
	
	/**
	 *
	 * Reads additional internal tags like
	 * {@code <atomParity>} and {@code <scalar>}.
	 *
	 * @param elem the xml element containing an &lt;atomParity&gt; xml node.
	 * @param a the current atom.
	 * @param parsedData parsing-dependent data including the
	 * map to store the atom properties in.
	 *
	 * @throws MolFormatException due to errors in the content of the xml.
	 */
	private void readAtomInternalTags(Node elem, MolAtom a, ParsedData parsedData) throws MolFormatException {
		NodeList nodes = elem.getChildNodes();
		ArrayList<BicycloStereoIndexDescriptor> list = new ArrayList<BicycloStereoIndexDescriptor>();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node item = nodes.item(i);
			String s = item.getNodeName();
			if (s.equals("atomParity")) {
				String readParityValue = readNodeValue(item);
				// The parity text goes through the overridable getParityValue hook before being
				// stored with its atomRefs4 references.
				String parityValue = getParityValue(readParityValue);
				AtomReader.readAtomParity(
					AtomReader.getRefsArray(getTagProperty(item, "atomRefs4")),
					parityValue,
					a,
					parsedData.atomParityHash
				);
			}
			if (s.equals("scalar")) {
				readAtomProperty(item, a);
			}
			// Bicyclo stereo entries of this atom are gathered in a list and resolved later by
			// setBicycloStereoDescriptors.
			if(s.equals("atomBicycloStereo")){
				list.add(
					MoleculeReader.readAtomBicycloStereo(
						getTagProperty(item, "connectionAtom"),
						AtomReader.getRefsArray(getTagProperty(item, "lowBridge")),
						AtomReader.getRefsArray(getTagProperty(item, "highBridge")),
						readNodeValue(item)
					)
				);
			}
		}
		// The atom is always put in the map, with null when it has no bicyclo stereo entries.
		parsedData.bicycloStereoHash.put(a, list.size() > 0 ? list : null);
	}
	
	private void readAtomProperty(Node propertyItem, MolAtom atom) throws MolFormatException {
		String title = getTagProperty(propertyItem, "title");
		String dataType = getTagProperty(propertyItem, "dataType");
		// A value attribute takes precedence over the element's text content.
		if(getTagProperty(propertyItem, "value") != null) {
			PropertyReader.readAtomProperties(title, dataType, getTagProperty(propertyItem, "value"), atom);
		}else {
			PropertyReader.readAtomProperties(title, dataType, propertyItem.getTextContent(), atom);
		}
		
	}
	
	/** Converts a String descibing an atom parity. Default implementation just returns the input string */
	protected String getParityValue(String readParityValue) {
		// Subclasses can override this to convert other parity notations before they reach
		// AtomReader.
		return readParityValue;
	}
	
	private String readNodeValue(Node elem){
		// Returns the first text child, trimmed, which can be empty when that child holds only
		// whitespace; null when there is no text child.
		String s = null;
		if (elem.hasChildNodes()) {
			NodeList nodes = elem.getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node item = nodes.item(i);
				if (item.getNodeType() == Node.TEXT_NODE) {
					s = item.getNodeValue().trim();
					break;
				}
			}
		}
		return s;
	}

	private void readDisplayInfo(Node elem, Sgroup csg) throws MolFormatException {
		String coordinates = getTagProperty(elem, "coordinates");
		if (coordinates != null) {
			StringTokenizer st = new StringTokenizer(coordinates);
			DPoint3 p1 = new DPoint3();
			p1.x = Double.parseDouble(st.nextToken());
			p1.y = Double.parseDouble(st.nextToken());
			p1.z = Double.parseDouble(st.nextToken());
			DPoint3 p2 = new DPoint3();
			p2.x = Double.parseDouble(st.nextToken());
			p2.y = Double.parseDouble(st.nextToken());
			p2.z = Double.parseDouble(st.nextToken());
		} else if (elem.getNodeName().equals("MBracket")) {
			// The bracket gets its points and attributes from initGraphicsObject and is then added
			// to the Sgroup.
			if (elem.getNodeName().equals("MBracket")) {
				MBracket mo = new MBracket();
				initGraphicsObject(elem, mo, null);
				csg.addBracket(mo);
			}
		}
	}

	protected void initGraphicsObject(Node elem, MObject o,
			Map<String, MObject> objHash) throws MolFormatException {
		// Convenience form without a document.
		initGraphicsObject(elem, null, o, objHash);
	}

	protected void initGraphicsObject(Node elem, MDocument doc, MObject o,
			Map<String, MObject> objHash) throws MolFormatException {
		// Points are read before the attributes are added, so an element attribute overwrites a
		// Field value with the same name.
		attrHash.clear();
		MPoint[] points = readGraphicsObject(elem, true);
		addTagProperties(elem, attrHash);
		MObjectReader.initGraphicsObject(attrHash, doc, o, objHash, points, generationVersion);
	}

	@SuppressWarnings("rawtypes")
	private MPoint[] readGraphicsObject(Node elem, boolean add)
			throws MolFormatException {
		List<MPoint> points = new ArrayList<MPoint>();
		// Each point child adds to points; atom-set and e-flow children also update the shared
		// vectors, which are replaced by the returned lists.
		NodeList nodes = elem.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node node = nodes.item(i);
			String s = node.getNodeName();
			if (s.equals("MAtomSetPoint")) {
				atomSetPointVector = MObjectReader.readMAtomSetPoint(atomSetPointVector, add, points, getTagProperty(node, "atomRefs"),
						PropertyReader.getTagPropertyAsDoubleArray(getTagProperty(node, "weights")));				
			} else if (s.equals("MElectron")) {
				atomSetPointVector = MObjectReader.readMElectron(atomSetPointVector, add, points, getTagProperty(node, "atomRefs"),
						PropertyReader.getTagPropertyAsDoubleArray(getTagProperty(node, "difLoc")));
			} else if (s.equals("MEFlowBasePoint")) {
				eflowBasePointVector = MObjectReader.readMEFlowBasePoint(eflowBasePointVector, add, points, getTagProperty(node, "atomRef"));
			} else if (s.equals("MMidPoint")) {
				MObjectReader.readMMidPoint(add, points, getTagProperty(node, "pos"), getTagProperty(node, "lineRef"));
			} else if (s.equals("MRectanglePoint")) {
				MObjectReader.readMRectanglePoint(add, points, getTagProperty(node, "pos"), getTagProperty(node, "rectRef"));
			} else if (s.equals("MPoint")) {
				MObjectReader.readMPoint(add, points, getTagProperty(node, "x"), getTagProperty(node, "y"),getTagProperty(node, "z"));
			} else if (s.equals("Field")) {
				readField(node);
			}
		}
		// Points are returned in the order of the child elements.
		return MObjectReader.toArray(points);
	}

	private void readField(Node node)  {
		String name = getTagProperty(node, "name");
		NodeList datanodes = node.getChildNodes();
		// All child node values are concatenated, unescaped with EncodingUtil and stored under the
		// field's name attribute.
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < datanodes.getLength(); ++j) {
			Node datanode = datanodes.item(j);
			String v = datanode.getNodeValue();
			sb.append(v);
		}
		String v = EncodingUtil.unescape(sb.toString());
		attrHash.put(name, v);
	}

	protected static String getTagProperty(Node elem, String key) {
		// Returns null when the node has no attribute map, as non-element nodes do, or lacks the
		// named attribute.
		NamedNodeMap attr = elem.getAttributes();
		if (attr != null) {
			Node node = attr.getNamedItem(key);
			if (node != null) {
				return node.getNodeValue();
			}
		}
		return null;
	}
	
	protected void addTagProperties(Node node, Map<String, String> hash) {
		// Every attribute is copied by name; an existing key is overwritten.
		NamedNodeMap attrs = node.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++){
			Node attr = attrs.item(i);
			String key = attr.getNodeName();
			String val = attr.getNodeValue();
			hash.put(key, val);
		}
	}

	/** 
	 * Call back method for modifying the key of marvin specific properties. 
	 * Default implementation prefix the key by "marvin:" 
	 */
	protected String modifyPropertyKeyCallback(String key) {
		// Used for the reaction arrow keys: "x1" becomes "marvin:x1" by default.
		return "marvin:" + key;
	}
	    

	/**
	 * Compares dotted numeric versions part by part after padding the shorter one with zeros. For
	 * example, "6" against "6.0.1" compares 6.0.0 with 6.0.1 and returns -1. A non-numeric part
	 * throws NumberFormatException.
	 */
	protected static int compareVersions(String v1, String v2){
		String[] v1Array = v1.split("\\.");
		String[] v2Array = v2.split("\\.");
		int max = v1Array.length > v2Array.length ? v1Array.length : v2Array.length;
		if(v1Array.length < max){
			int need0 = max - v1Array.length;
			v1Array = fillWithZeros(v1Array, need0);
		}else if(v2Array.length < max){
			int need0 = max - v2Array.length;
			v2Array = fillWithZeros(v2Array, need0);
		}
		for(int i = 0; i < max; i++){
			int a1 = Integer.parseInt(v1Array[i]);
			int a2 = Integer.parseInt(v2Array[i]);
			if(a1 < a2){
				return -1;
			}else if(a1 > a2){
				return 1;
			}
		}
		return 0;
	}

	private static String[] fillWithZeros(String[] array, int numOfZeros) {
		// Copies the array and fills the added slots with "0": ["6"] with 2 gives ["6", "0", "0"].
		String[] newArray = new String[array.length + numOfZeros];
		System.arraycopy(array, 0, newArray, 0, array.length);
		for(int i = array.length; i < newArray.length; i++){
			newArray[i] = "0";
		}
		return newArray;
	}
}
