/*
 * Reads CML XML with a StAX stream reader and turns each molecule or reaction record into a
 * Molecule or RxnMolecule, one record per read() call. On the first call the optional cml root is
 * checked for a file-format version, which decides whether attachment points come from atom
 * attributes or from AttachmentPointArray elements. readCML then skips to the next molecule or
 * reaction start tag. Molecule reading walks atomArray, bondArray, nested molecule (S-group),
 * name, propertyList and attachment-point children, and buffers bond, parity and stereo data in a
 * ParsedData so that they are resolved only after all atoms of a level exist. The cursor helpers
 * nextTag, nextInArray, readUntilTag and readUntilEndTagOf are shared by every reader method; each
 * method expects the cursor on its own start tag and must leave it on its end tag. Per-record
 * state (dimension, useSgroupAPO, linkNodeRefNeedsUpdating, sgroupHashComplete) lives in fields
 * and is reset at the start of each record.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds one StAX reader over one input stream. Successive read() calls continue from where the
 * previous record ended, so one instance cannot be rewound or shared between streams.
 */
public class CmlImportStax implements StereoConstants, MoleculeImporterIface {

		/**
		 * Coordinate dimension of the record being read. readMolecule resets it to 0, readAtom
		 * raises it to 2 when an atom has a nonzero x or y and to 3 when z is nonzero, and an
		 * empty molecule gets 2. readReaction uses whatever value the last component molecule left
		 * here.
		 */
		private int dimension = 2;
		/**
		 * Set when atoms carry old-style sgroupAttachmentPoint data. It is reset at the start of
		 * each readMol, and while it stays false readMol also converts R-group attachments.
		 */
		protected boolean useSgroupAPO = false;
		
		/**
		 * Reset per molecule in readMolecule. Every AtomReader call that reads link-node outer
		 * data receives the current value and returns the updated one, and readMol0 hands the
		 * final value to setLinkNodeOuters.
		 */
		private boolean linkNodeRefNeedsUpdating = false;		

		/**
		 * Lists returned by MObjectReader while reading MAtomSetPoint, MElectron and
		 * MEFlowBasePoint subtags. Each call returns the list that is stored back here, and
		 * nothing in this class clears them between graphics objects or records.
		 */
		protected List<Object> atomSetPointVector;
		protected List<Object> eflowBasePointVector;

		/**
		 * Helper map of tag attributes, used at the setup of a MObject.
		 */
		protected Map<String,String> attrHash = new HashMap<String,String>();

	  /**
	   * The stream as passed in, not the MolInputStream wrapper, kept so that close() can close it
	   * after the XML reader.
	   */
	  protected InputStream inputStream;
	
		/**
		 * The stream reader to be used during the CML parsing.
		 */
    protected XMLStreamReader reader;

		/**
		 * file format version number(part of Marvin version numbering)
		 */
    protected String fileFormatVersion = null;

		/**
		 * generation part of Marvin version number
		 */
    protected String generationVersion = null;

	/**
	 * True until the first read() has consumed the optional cml root element. This makes the
	 * version header be parsed only once per stream.
	 */
	protected boolean readHeader = true;

    /**
     * This flag class registers at the initialization phase whether are
     * we parsing the data of a file version when APO's where introduced that is >= 6.0
     * or from an older version where the atom based APO's where used.
     */
    protected boolean versionAtLeast6 = false;
    
    

	/**
	 * String constants for possible tags, used for setting up iteration.
	 */
	protected static final String[] MAIN_MOLECULE_TAGS =
		{"atomArray", "bondArray", "molecule", "name", "propertyList", "AttachmentPointArray", "SgroupAtom"};
	/**
	 * Each tag array below is the set of child names that nextInArray stops at inside a given
	 * parent. Children with any other name are skipped with their whole subtree.
	 */
	protected static final String[] ATOM_ARRAY_TAGS =
		{"atom"};
	protected static final String[] ATOM_ARRAY_SUBTAGS =
		{"atomParity", "scalar", "atomBicycloStereo"};
	protected static final String[] BOND_ARRAY_TAGS =
		{"bond"};
	protected static final String[] BOND_ARRAY_SUBTAGS =
		{"bondStereo"};
	/**
	 * readCML stops at the first of these. MDocument is listed only so that it can be recognised
	 * and rejected with a clear message.
	 */
	protected static final String[] CML_START_TAGS =
		{"molecule", "reaction", "MDocument"};
	protected static final String[] VALID_ROOT_TAGS =
    {"molecule", "MDocument", "reaction", "reactionScheme"};
	/**
	 * readHeader checks the very first event after the document start against this single name.
	 */
	protected static final String[] CML_TAG = {"cml"};
	/**
	 * reactantList, agentList, productList and arrow each have their own branch in readReaction,
	 * and propertyList falls through to readCMLReactionProperties.
	 */
	protected static final String[] MAIN_REACTION_TAGS=
		{"propertyList", "reactantList", "agentList", "productList" , "arrow"};
	/**
	 * Used both for molecule property lists and for reaction property lists, whose children are
	 * property elements.
	 */
	protected static final String[] PROPERTYLIST_SUB_SUBTAGS = {"property"};
	protected static final String[] PROPERTY_SUBTAGS = {"scalar", "array"};
	protected static final String[] SCALAR_TAG = {"scalar"};
	protected static final String[] REACTION_PART_TAGS =
		{"molecule"};
    protected static final String[] SGROUP_MAIN_TAGS =
        {"molecule"};
	protected static final String[] MBRACKET_TAG =
		{"MBracket"};
	protected static final String[] GRAPHICS_OBJECT_TAGS =
		{"MBracket", "MPolyline", "MEFlow", "MRectangle", "MTextBox",
		"MNameTextBox", "MRoundedRectangle", "MEllipse", "MElectronContainer"};
	/**
	 * Field has no branch of its own in readGraphicsObject; it is handled by the final else
	 * branch, which stores its text in attrHash under its name attribute.
	 */
	protected static final String[] GRAPHICS_OBJECT_SUBTAGS =
		{"MAtomSetPoint", "MEFlowBasePoint", "MMidPoint", "MRectanglePoint",
		"MPoint", "Field", "MElectron" };
    protected static final String[] ATTACHMENTPOINT_ARRAY_SUBTAGS =
    {"attachmentPoint"};
    protected static final String[] LEAVINGGROUP_ARRAY_SUBTAGS =
    {"leavingGroupAtom"};

	/**
	 * Local name of the element that opened the current record. read() passes it to
	 * readUntilEndTagOf after a failure so that the cursor ends up past the broken record and a
	 * later read() can continue.
	 */
	protected String recordStartingTag = null;
	/**
	 * Cleared per molecule. After each readMol0 level finishes, that level's atomSgroupRefHash is
	 * merged in, and readMolecule passes the combined map to rearrangeSgroups.
	 */
	private final HashMap<String, Sgroup> sgroupHashComplete = new HashMap<>();
	
	/**
	 * Version threshold compared with fileFormatVersion. At 6.0 or later, attachment points are
	 * read from AttachmentPointArray elements and the atom-level attachmentPoint attributes are
	 * ignored.
	 */
	protected static final String multipleApoVersion = "6.0";

	/**
	 * Constructor.
	 * @param inputStream Stream containing the CML data to be imported.
	 * @throws IOException If the XML reader could not be initialized.
	 */
	public CmlImportStax(final InputStream inputStream) throws IOException {
		// The wrapper supplies the encoding detected for the data, when there is one, for the
		// reader created below.
		final MolInputStream mis = openInputStream(inputStream);

		// Turning off DTD support and external entities stops the parser from processing DOCTYPE
		// declarations or resolving entity references to outside resources while reading the CML.
		final XMLInputFactory xmlStreamReaderFactory = XMLInputFactory.newInstance();
		xmlStreamReaderFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlStreamReaderFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	    this.inputStream = inputStream;
	    try {
	    	// If MolInputStream determined an encoding, it is passed by name; otherwise the StAX
	    	// factory works out the encoding from the byte order mark or the XML declaration.
	    	if(mis.getEncoding() != null) {
	    		reader = xmlStreamReaderFactory.createXMLStreamReader(mis, mis.getEncoding().name());
	    	} else {
	    		reader = xmlStreamReaderFactory.createXMLStreamReader(mis);
	    	}
	     } catch (XMLStreamException e) {
	    	// XMLStreamException is wrapped because the constructor only declares IOException.
	    	throw new IOException("Error in initializing XML reader.", e);
		}
	}

    /**
	 * Wraps the given stream into a {@link MolInputStream} if it is not one already.
     * @param inputStream input stream to process
     * @return MolInputStream a processed input stream
     * @throws IOException
     */
    protected MolInputStream openInputStream(final InputStream inputStream) throws IOException {
		// An existing MolInputStream is reused as is, so its encoding information is kept; any
		// other stream is wrapped with the "cml" format hint.
		final MolInputStream mis = (inputStream instanceof MolInputStream) ?
			((MolInputStream)inputStream) : new MolInputStream(inputStream, "cml");
        return mis;
	}

	/**
	 * This variant trusts the caller's encoding name and reads the raw stream directly, without
	 * wrapping it in MolInputStream or detecting an encoding.
	 */
	public CmlImportStax(final InputStream inputStream, String encoding) throws IOException {
		final XMLInputFactory xmlStreamReaderFactory = XMLInputFactory.newInstance();
		xmlStreamReaderFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlStreamReaderFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		this.inputStream = inputStream;
		try {
			reader = xmlStreamReaderFactory.createXMLStreamReader(inputStream, encoding);
		} catch (XMLStreamException e) {
			throw new IOException("Error in initializing XML reader.", e);
		}
	}

	/**
	 * Method for getting the next molecule described by the CML data.
	 * @return The next molecule from the xml representation. If
	 * {@code null} is returned, no further molecule was found in the
	 * CML data.
	 * @throws MolFormatException In case essential information for building
	 * the molecule are missing from the input or the input is inconsistent.
	 */
	@Override
	public Molecule read() throws IOException {
		// A null result means readCML found no further molecule or reaction start tag before the
		// end of the document.
		try {
			// The header is read lazily on the first call, so constructing the importer does not
			// move the cursor.
			if(readHeader) {
				readHeader();
				readHeader = false;
			}
			return readMol();
		} catch (XMLStreamException e) {
			throw new IOException("Xml format error in CML input.", e);
        } catch(NullPointerException e) {
			try {
				// Skipping here relies on recordStartingTag already being set, which readCML does
				// as soon as it finds a record start tag.
				readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException e1) {
    			throw new IOException("Xml format error in CML input.", e1);
    		}
            throw new MolFormatException("Error in CML import: essential information not found in input.", e);
		} catch(IndexOutOfBoundsException e) {
			try {
				readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException e1) {
    			throw new IOException("Xml format error in CML input.", e1);
    		}
            throw new MolFormatException("Error in CML import: non-consistent arrays or indexing.", e);
		} catch (MolFormatException e) {
			try {
				readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException e1) {
    			throw new IOException("Xml format error in CML input.", e1);
    		}
            throw e;
		}
	}

	protected void readHeader() throws IOException, XMLStreamException {
		// This moves from START_DOCUMENT to the first event. Only that single event is checked, so
		// when whitespace or a comment comes before the root, no cml element is seen and
		// fileFormatVersion stays null.
		reader.next();
		if (isStartingTagOfArray(CML_TAG)) {
			final String versionInfo = reader.getAttributeValue(null, "version");
			if (versionInfo != null) {
				fileFormatVersion = CMLExport.getFileFormatVersion(versionInfo);
    			generationVersion = CMLExport.getGenerationVersion(versionInfo);
			}
			// The cursor moves into the first child of cml, so that readUntilTag starts its search
			// inside the root element.
			nextTag();
		}
		// A comparison result of 0 or more counts as a file-format version of at least 6.0. This
		// flag then decides which attachment-point reading path is used.
		versionAtLeast6 = StringUtil.compareVersions(fileFormatVersion, multipleApoVersion) > -1;
	}

    /**
     * Reads the next record and post-processes it: converts attachments,
     * fixes Beilstein RDF, revalidates coordinate dependent properties, etc.
     * @return Molecule or null
     * @throws IOException If parsing error occurred
     */
    private Molecule readMol() throws IOException, XMLStreamException {
		// Reset before each record because atom reading may set it while readCML runs.
		useSgroupAPO = false;
        final Molecule mol = readCML();
        if (mol != null) {
			// R-group attachment conversion runs only when no atom used the sgroupAttachmentPoint
			// form.
			if (!useSgroupAPO) {
                MolImportUtil.convertRgroupAttachments(mol);
            }
			// Post-processing runs in a fixed order on the finished structure: attachment
			// conversion, RDF fixing, un-contracting, then revalidation of coordinate-dependent
			// properties once all coordinates are final.
			MolImportUtil.convertAttachments(mol.getGraphUnion());
            MolImportUtil.fixBeilsteinRDF(mol);
            mol.setGUIContracted(false);
            mol.revalidateCoordDependentProps();
            mol.setInputFormat("cml");
            return mol;
        }
        else {
			return null;
                }
    }


	protected Molecule readCML() throws IOException, XMLStreamException {
		try {
			// readUntilTag returns false only at END_DOCUMENT, which ends the stream with a null
			// result.
			if (!readUntilTag(CML_START_TAGS)) {
				return null;
            }
			// Stored before dispatching, so that read() can skip to the matching end tag if
			// anything below throws.
			recordStartingTag = reader.getLocalName();
			if (reader.getLocalName().equals("MDocument")) {
				throw new IOException("CMLImport cannot parse MRV, use MrvImport");
			}
			if (reader.getLocalName().equals("molecule")) {
				return readMolecule();
			}
			// CML_START_TAGS holds only molecule, reaction and MDocument, so at this point the tag
			// is reaction.
			return readReaction();
		} catch (NoSuchElementException e) {
			return null;
		}
	}


	/**
	 * Method for reading a CML molecule.
	 * @return The new CML molecule instance.
	 */
	protected Molecule readMolecule() throws XMLStreamException, IOException {
		// Per-molecule state is reset here, so nested reactions and consecutive records do not
		// share link-node flags or S-group maps.
		final Molecule mol = new Molecule();
		linkNodeRefNeedsUpdating = false;
		sgroupHashComplete.clear();
		readMoleculeAttributes(mol);
		// Dimension starts at 0, and readAtom and readCoordinates raise it as atoms with nonzero
		// coordinates appear.
		dimension = 0;
		mol.setDim(0);
		readMol00(mol, null);

		// A molecule without atoms is marked 2D instead of 0D.
		if (mol.isEmpty()) {
			dimension = 2;
		}
		mol.setDim(dimension);
		// S-group fixing happens only after the whole atom and bond graph exists: empty S-groups
		// are reparented, brackets are generated, and then the groups are rearranged with the
		// complete id map.
		MolImportUtil.reparentEmptySgroups(mol);
		MolImportUtil.generateBrackets(mol);

		if (mol.getSgroupCount() > 0) {
			SgroupReader.rearrangeSgroups(mol, sgroupHashComplete);
        }
		// Small-ring double-bond stereo is derived only for molecules without coordinates, where
		// it cannot come from geometry.
		if (mol.getDim() == 0) {
			MolBondUtil.setSmallRingDoubleBondStereos(mol);
    }
		return mol;
    }

	/**
	 * Reads the molecule attributes (title, absStereo).
	 * @param mol The Molecule where the properties will be set.
	 * @return The Molecule with the attributes set.
	 */
	private Molecule readMoleculeAttributes(Molecule mol) {
		// Attributes are read by index, so title and absStereo may appear in any order.
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			if (reader.getAttributeLocalName(i).equals("title")) {
				final String name = reader.getAttributeValue(i);
				mol.setName(name);
            }
			if (reader.getAttributeLocalName(i).equals("absStereo")) {
				// Only the exact string "true" turns absolute stereo on; any other value,
				// including "True", turns it off.
				mol.setAbsStereo(reader.getAttributeValue(i).equals("true") ? true : false);
            }
        }
		return mol;
    }


	/**
     * Called for the outermost mol file (i.e. not sub-molecule)
	 * Reads in molecule elements in order, and parses it with deferred processing
	 * of stuff.
	 * @param mol Molecule to initialise.
	 * @param psg Parent S-group if called for sub-molecule, may be null.
	 */
	private void readMol00(Molecule mol, Sgroup psg) throws IOException, XMLStreamException {
		// The top-level call has no parent id maps, no attachment-point list and no inherited bond
		// ids.
		readMol0(mol, psg, null, null, null, null);
    }

	/**
	 * Called for any molecule, sets up an atom/bond map, ready for deferred setup
	 * @param mol Molecule to initialise.
	 * @param psg Parent Sgroup if called for sub-molecule, else null.
     * @param idAtomHash0 (optional) we use it to pass parent's (outer) atomArray information
     * to each sub-molecule;
     * @param atomSgroupRefHash0 (optional) we use it to pass parent's (outer) atomSgroupRefHash information
     * to each sub-molecule; required by multi-level sgroup import
	 */
	private void readMol0(Molecule mol, Sgroup psg, Map<String,MolAtom> idAtomHash0,
						  Map<String,Sgroup> atomSgroupRefHash0, List<AttachmentPoint> attachmentPoints, Map<String,
			MolBond> idBondHash)
			throws IOException, XMLStreamException {
        // Becomes true once bonds have been built before a nested molecule is read. After that,
        // another bondArray at the same level is rejected with a format error.
        boolean bondsProcessed = false;

		// Each molecule level gets its own buffer. Parent bond ids are copied in, so that S-group
		// content can refer to bonds of the enclosing molecule.
		ParsedData parsedData = new ParsedData();
        if (idBondHash != null) {
			parsedData.idBondHash.putAll(idBondHash);
        }

		// Counts the atoms created at this level, from both the atomID attribute list and the
		// individual atom elements, for mol.endReuse.
		int na = 0;

		// nextInArray skips unknown children. The loop ends on the END_ELEMENT of this molecule
		// element.
		for (int eventCode = nextInArray(MAIN_MOLECULE_TAGS); eventCode  == XMLStreamConstants.START_ELEMENT; eventCode = nextInArray(MAIN_MOLECULE_TAGS)) {
			final String localName = reader.getLocalName();
			if (localName.equals("atomArray")) {
				na += readAtomArray(mol, psg, parsedData);
			} else if (localName.equals("bondArray")) {
                if (bondsProcessed) {
                   throw new MolFormatException("bonds already specified");
                }
				readBondArray(parsedData);
			} else if (localName.equals("molecule")) {
            	// Bonds are built before a nested S-group molecule is read, so that the S-group
            	// can resolve bond ids through parsedData.idBondHash.
            	bondsProcessed = BondReader.processBondArrays(mol, parsedData);
				readSubMolecule(mol, psg, parsedData, idAtomHash0, atomSgroupRefHash0, parsedData.idBondHash);
			} else if (localName.equals("name")) {
				readName(mol);
			} else if (localName.equals("propertyList")) {
				readMoleculePropertyList(mol);
            } else if (localName.equals("AttachmentPointArray")) {
                // Makes this level's atom ids visible to the attachment points, which may
                // reference atoms of the parent and of this level. idAtomHash0 is supplied only
                // when readMol0 is called for superatom content.
                idAtomHash0.putAll(parsedData.idAtomHash);
				readAttachmentPoints(attachmentPoints, idAtomHash0, mol, parsedData);
            } else if (localName.equals("SgroupAtom")) {
				// Expects the enclosing S-group to be a SuperatomSgroup, whose superatom receives
				// the attributes.
				readSgroupAtomAttributes(((SuperatomSgroup) psg).getSuperAtom());
			}
		}

        // After the loop, the remaining buffered bond data is turned into bonds and
        // correspondences. Parities, bicyclo stereo, link-node outers and ligand order all refer
        // to bonds or neighbours, so they run after this.
        BondReader.processBondArrays(mol, parsedData);
        BondReader.processBondCorrespondence(mol, parsedData);
		// na tells the molecule how many atoms this level added, before the stereo descriptors are
		// attached.
		mol.endReuse(na);

		AtomReader.setAtomParities(mol, parsedData);
        MoleculeReader.setBicycloStereoDescriptors(mol, parsedData);

		AtomReader.setLinkNodeOuters(mol, parsedData, linkNodeRefNeedsUpdating);
		AtomReader.processLigandOrderHash(mol, parsedData);


		// Sgroups registered at this level are collected for the final rearrangement in
		// readMolecule.
		sgroupHashComplete.putAll(parsedData.atomSgroupRefHash);

        // The valence check runs only on atoms whose hydrogen count was given explicitly in the
        // input.
        ReaderUtil.valenceCheck(mol, parsedData.atomsWithHcount);
    }


    /**
     * Reads all attributes of an attachmentPoint element. In case a {@link LeavingGroupAtom} is specified
     * as a subelement, this is also converted and the leavingGroup attribute of a {@link AttachmentPoint}
     * is set. For file versions before 6.0 the AttachmentPointArray element is skipped.
     * @param attachmentPoints
     * @param idAtomHash
     * @param mol
     * @param parsedData
     * @throws XMLStreamException
     * @throws MolFormatException
     */
    private void readAttachmentPoints(List<AttachmentPoint> attachmentPoints, Map<String, MolAtom> idAtomHash,
            Molecule mol, ParsedData parsedData) throws XMLStreamException, MolFormatException {
        // Before 6.0 the attachment points live in atom attributes, so the whole array element is
        // skipped.
        if (versionAtLeast6) {
			for (int eventCode = nextInArray(ATTACHMENTPOINT_ARRAY_SUBTAGS);
				 eventCode  == XMLStreamConstants.START_ELEMENT;
				 eventCode = nextInArray(ATTACHMENTPOINT_ARRAY_SUBTAGS)) {
                String localName = reader.getLocalName();
                if (localName.equals("attachmentPoint")) {
                    // The -1 defaults mean "not given"; for bondType, addAttachmentPoint treats -1
                    // as an error only when a leaving group is present.
                    MolAtom a = null;
                    int order = -1;
                    int bondType = -1;
                    MolBond crossingBond = null;
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        String name = reader.getAttributeLocalName(i);
                        String value = reader.getAttributeValue(i);
                        if (name.equals("atom")) {
                            // An atom id that is not in the map leaves a null, and such an
                            // attachment point is dropped at the a != null test below.
                            a = idAtomHash.get(value);
                        } else if (name.equals("order")) {
                            order = Integer.parseInt(value);
                        } else if (name.equals("crossingBondType")) {
                            bondType = Integer.parseInt(value);
                        } else if (name.equals("bond")) {
							crossingBond = parsedData.idBondHash.get(value);
                        }
                    }
                    // This moves to the first child of attachmentPoint, or to its own end tag when
                    // it is empty. Either way the next nextInArray call continues correctly.
                    reader.nextTag();
                    LeavingGroupAtom leaveGroup = null;
                    localName = reader.getLocalName();
                    // With a leaving group child, the cursor is moved to the end of
                    // attachmentPoint so the loop resumes at the next sibling. When the feature
                    // switch is off, the child is still skipped but nothing is built from it.
                    if (localName.equals("leavingGroup")) {
                        if (FeatureSwitcher.isLeavingGroupAllowed) {
                            leaveGroup = readLeavingGroup(idAtomHash, mol, parsedData);
                        }
						readUntilEndTagOf("attachmentPoint");
                    }
                    if (a != null) {
                        AttachmentPoint ap = new AttachmentPoint(a, order, crossingBond);
						addAttachmentPoint(attachmentPoints, bondType, ap, leaveGroup);
                    }
                } else {
                    reader.nextTag();
            }
			}
        } else {
			readUntilEndTagOf("AttachmentPointArray");
        }
    }
    
    /**
     * Reads all attributes of a leavingGroup element and return a new {@link LeavingGroupAtom} object with that data
	 * It will be set to the
	 * leavingGroup attribute of a {@link AttachmentPoint} by the caller.
     * @param idAtomHash0
     * @param mol
     * @param parsedData
     * @return {@link LeavingGroupAtom} from the leavingGroup element
     * @throws MolFormatException
     * @throws XMLStreamException
     */
    private LeavingGroupAtom readLeavingGroup(Map<String, MolAtom> idAtomHash0, Molecule mol, ParsedData parsedData)
            throws MolFormatException, XMLStreamException {
        // A fresh leaving-group atom is made in case the id is new. If the id is already known,
        // this object is thrown away and the shared one is used.
        LeavingGroupAtom leavingAtom = SuperatomSgroupUtil.createLeavingGroupAtom(1);
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            String name = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            if (name.equals("atomID")) {
                String atomId = value;
                // Reusing the atom already registered under the id means that several attachment
                // points naming the same leaving group share one atom object instead of getting
                // copies.
                if (idAtomHash0.containsKey(atomId)) {
                    leavingAtom = (LeavingGroupAtom)idAtomHash0.get(atomId);
                } else {
                    readLeavingGroupAtom(leavingAtom, parsedData);
                    idAtomHash0.put(atomId, leavingAtom);
                }
            } else if (name.equals("alternativeName")) {
                String alternativeName = value;
                leavingAtom.setAlternativeName(alternativeName);
            }
        }
        // Sub-elements such as atomParity or scalar are applied to whichever atom was chosen, and
        // the cursor ends on the leavingGroup end tag.
        readAtomInternalTags(leavingAtom, parsedData);
		return leavingAtom;
    }
    
    private void readLeavingGroupAtom(LeavingGroupAtom leavingAtom, ParsedData parsedData) throws MolFormatException {
        // The AtomReader routines used for atomArray attributes work on a molecule, so the single
        // atom is placed in a temporary molecule to reuse them.
        Molecule mol = new Molecule();
        mol.add(leavingAtom);

        if (reader.getAttributeValue(null, "elementType") != null) {
            AtomReader.readElementTypes(mol, reader.getAttributeValue(null, "elementType"));
        }
        if (reader.getAttributeValue(null, "isotope") != null) {
            AtomReader.readIsotopes(mol, reader.getAttributeValue(null, "isotope"));
        }
        if (reader.getAttributeValue(null, "formalCharge") != null) {
            AtomReader.readFormalCharges(mol, reader.getAttributeValue(null, "formalCharge"));
        }
        else {
            AtomReader.initCharges(mol);
        }
        if (reader.getAttributeValue(null, "hydrogenCount") != null) {
            AtomReader.readHydrogenCounts(mol, parsedData.atomsWithHcount, reader.getAttributeValue(null, "hydrogenCount"));
        }
        if (reader.getAttributeValue(null, "mrvValence") != null) {
            AtomReader.readMrvValences(mol, reader.getAttributeValue(null, "mrvValence"));
        }
        if (reader.getAttributeValue(null, "mrvMap") != null) {
            AtomReader.readMrvMappings(mol, reader.getAttributeValue(null, "mrvMap"));
        }
        if (reader.getAttributeValue(null, "reactionStereo") != null) {
            AtomReader.readReactionStereos(mol, reader.getAttributeValue(null, "reactionStereo"));
        }
        if (reader.getAttributeValue(null, "mrvStereoGroup") != null) {
            AtomReader.readMrvStereoGroups(mol, reader.getAttributeValue(null, "mrvStereoGroup"));
        }
        if (reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred") != null) {
            AtomReader.readMrvSpecIsotopes(mol, reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred"));
        }
        if (reader.getAttributeValue(null, "radical") != null) {
            AtomReader.readRadicals(mol, reader.getAttributeValue(null, "radical"));
        }
        if (reader.getAttributeValue(null, "lonePair") != null) {
            AtomReader.readLonePairs(mol, reader.getAttributeValue(null, "lonePair"));
        }
        if (reader.getAttributeValue(null, "mrvQueryProps") != null) {
            AtomReader.readMrvQueryProps(mol, reader.getAttributeValue(null, "mrvQueryProps"));
        }
        if (reader.getAttributeValue(null, "mrvAlias") != null) {
            AtomReader.readMrvAliasValues(mol, reader.getAttributeValue(null, "mrvAlias"));
        }
        if (reader.getAttributeValue(null, "mrvExtraLabel") != null) {
            AtomReader.readMrvExtraLabels(mol, reader.getAttributeValue(null, "mrvExtraLabel"));
        }
        if (reader.getAttributeValue(null, "mrvPseudo") != null) {
            AtomReader.readMrvPseudos(mol, reader.getAttributeValue(null, "mrvPseudo"));
        }
        if (reader.getAttributeValue(null, "mrvSetSeq") != null) {
            AtomReader.readMrvSetSeq(mol, reader.getAttributeValue(null, "mrvSetSeq"));
        }
        if (reader.getAttributeValue(null, "mrvSetExtraLabelSeq") != null) {
            AtomReader.readMrvSetExtraLabelSeq(mol, reader.getAttributeValue(null, "mrvSetExtraLabelSeq"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeRep") != null) {
            AtomReader.readMrvLinkNodeRepetitions(mol, reader.getAttributeValue(null, "mrvLinkNodeRep"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeOut") != null) {
			// The link-node flag is threaded through the call and stored back, just as in the
			// atomArray path.
			linkNodeRefNeedsUpdating = AtomReader.readMrvLinkNodeOutValues(mol, reader.getAttributeValue(null, "mrvLinkNodeOut"),
                                                         linkNodeRefNeedsUpdating);
		}
        if (reader.getAttributeValue(null, "isSelected") != null) {
            AtomReader.readIsSelected(mol, reader.getAttributeValue(null, "isSelected"));
        }
        // Coordinates are read last, and the call can also raise the shared dimension field.
        readCoordinates(mol);
    }
    
    /**
     * Add the apo and its leaving group (if present) to the list of attachment points.
     * This is only needed for versions 6.0 and later where the APO detailed data are determined within the
     * attachmentPoint tags and not by the attach attribute of the atoms.
	 * @param attachmentPoints
	 * @param bondType
	 * @param ap {@link AttachmentPoint}
	 * @param leaveGroup
	 * @throws MolFormatException
	 */
	private void addAttachmentPoint(final List<AttachmentPoint> attachmentPoints, final int bondType,
									final AttachmentPoint ap, final LeavingGroupAtom leaveGroup) throws MolFormatException {
		// A leaving group requires the crossing bond type; bondType still being -1 there means the
		// attribute was absent, which is a format error.
		if (ap != null) {
			if (leaveGroup != null) {
				if (bondType == -1) {
					throw new MolFormatException("Bondtype attribute is missing from the attachmentPoint element.");
				}
				try {
					SuperatomSgroupUtil.setLeavingGroup(ap, leaveGroup, bondType);
				} catch (IllegalArgumentException e) {
					// Rejections from setLeavingGroup are reported as format errors instead of
					// runtime exceptions.
					throw new MolFormatException(e);
                }
            }
			// The attachment point is added even without a leaving group, in file order.
			attachmentPoints.add(ap);

        }
    }


	/**
	 * Reads in the properties of the molecule for further processing.
	 * @param mol The molecule the properties will refer to.
	 */
	private void readMoleculePropertyList(Molecule mol) throws XMLStreamException, IOException {
		// Each property child is read by readMoleculeProperty, which leaves the cursor on that
		// property's end tag so the loop can move to the next sibling.
		for (int eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS)) {
			readMoleculeProperty(mol);
           }
       }


	/**
     * Reads a property element (scalar or array) and sets it on the molecule.
	 * If the scalar value is empty, it's represented with an empty string.
	 * @param mol
	 * @throws XMLStreamException
     * @throws IOException
     */
	private void readMoleculeProperty(Molecule mol) throws XMLStreamException, IOException {
		String v;
		// dictRef takes precedence; title is used only when there is no dictRef. If neither is
		// present, the value is read but not stored.
		String key = reader.getAttributeValue(null, "dictRef");
		if (key == null) {
			key = reader.getAttributeValue(null, "title");
        }
		// Only the first scalar or array child is used. A property with neither child is skipped,
		// and the cursor is already on its end tag.
		if (nextInArray(PROPERTY_SUBTAGS) == XMLStreamConstants.START_ELEMENT) {
			if (reader.getLocalName().equals("scalar")) {
				final String xsdtype = reader.getAttributeValue(null, "dataType");
				v = readData();
				if (key != null) {
                    // Drops as many leading characters as the prefix is long; for example
                    // "marvin:logP" is stored as "logP".
                    if (key.contains("marvin:")) {
                        key = key.substring("marvin:".length());
                    }
                    mol.properties().set(key, MPropHandler.stringToScalar(xsdtype, v));
                }
            } else if (reader.getLocalName().equals("array")) {
				final String xsdtype = reader.getAttributeValue(null, "dataType");
				final String delim = reader.getAttributeValue(null, "delimiter");
				final String sizeo = reader.getAttributeValue(null, "size");
				int size;
                try {
					// A missing or non-numeric size attribute becomes -1, which is passed to
					// stringToArray unchanged.
					size = Integer.parseInt(sizeo);
				} catch (final NumberFormatException e) {
                    size = -1;
                }
				final StringBuffer sb = new StringBuffer();
				v = readData();
				sb.append(v);
                if (key != null) {
					// Only the first character of the delimiter attribute is used; -1 is passed
					// when there is none.
					mol.properties().set(key, MPropHandler.stringToArray(xsdtype, sb.toString(), size, delim != null ? delim.charAt(0) : -1));
                }
            }

			// Skips any remaining content, so the cursor is on the property end tag that the
			// caller's nextInArray expects.
			readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
           }
       }


    /**
     * Reads the text content of a name element as the molecule name.
     * @param mol
     * @throws XMLStreamException
     */
	private void readName(Molecule mol) throws XMLStreamException {
		// The first next() moves onto the text event of name and the second moves past it. An
		// empty name element yields null from readElementValue.
		reader.next();
		mol.setName(readElementValue());
        reader.next();
	}

	protected boolean isStartingTagOfArray(String[] tagArray){
		// Any event other than a start element gives false, so callers can test the current cursor
		// position without checking its type first.
		if(reader.getEventType() != XMLStreamReader.START_ELEMENT){
			return false;
		}
		String tag = reader.getLocalName();
		for (int i = 0; i < tagArray.length; i++) {
			if (tag.equals(tagArray[i])) {
				return true;
			}
		}
		return false;
	}


	protected boolean isStartingTagOfArrayIgnoreCase(String[] tagArray){
		if(reader.getEventType() != XMLStreamReader.START_ELEMENT){
			return false;
		}
		String tag = reader.getLocalName();
		for (int i = 0; i < tagArray.length; i++) {
			if (tag.equals(tagArray[i])) {
				return true;
			}
		}
		return false;
	}
	protected boolean isEndingTagOfArrayIgnoreCase(String[] tagArray){
		if(reader.getEventType() != XMLStreamReader.END_ELEMENT){
			return false;

		}
		String tag = reader.getLocalName();
		for (int i = 0; i < tagArray.length; i++) {
			if (tag.equals(tagArray[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips text, comments and processing instructions, and returns at the next start or end
	 * element. Past the last event reader.next() throws NoSuchElementException, which readCML
	 * turns into a null result.
	 */
	protected int nextTag() throws XMLStreamException{
		int eventCode = reader.next();
		while(eventCode != XMLStreamReader.START_ELEMENT && eventCode != XMLStreamReader.END_ELEMENT){
			eventCode = reader.next();
		}
		return eventCode;
	}

	/**
	 * Advances the reader to the next start tag that is found in the {@code tagArray},
	 * skipping every other element on the way.
	 * @param tagArray
	 * @return True if a tag from the array is found, False if the end of the
	 * document is reached
	 * @throws XMLStreamException
	 */
	protected boolean readUntilTag(String[] tagArray) throws XMLStreamException{
		//first try to find next start element, between elements there might be CHARACTER nodes
		while(!reader.isStartElement() && !isEndDocument()){ //we will return false
			// Stops either on a start element or at the end of the document.
			reader.next();
		}
		//the current element is a subelement, thus we use this as a start
		while (reader.isStartElement()) {
			String tag = reader.getLocalName();
			for (int i = 0; i < tagArray.length; i++) {
				if (tag.equals(tagArray[i])) {
					return true;
				}
			}
			// A non-matching element is skipped together with its whole subtree, so a wanted tag
			// nested inside it is not found; the search then goes on with later elements, even
			// after leaving the current parent.
			readUntilEndTagOf(tag);
			while(!reader.isStartElement() && !isEndDocument()){
				reader.next();
			}
		}
		return false;
	}
	private boolean isEndDocument(){
		return reader.getEventType() == XMLStreamReader.END_DOCUMENT;
	}
	
	
	/**
	 * Method for parsing until a specified tag's corresponding closing tag occurred.
	 * @param tag The tag which's closing tag is to be read until.
	 * @throws XMLStreamException
	 */
	protected int readUntilEndTagOf(String tag) throws XMLStreamException{
		// Only elements with the same name change the depth. For example, from <scalar> with
		// content <a><scalar/></a> the count goes 1, 2, 1 and then 0 at the outer </scalar>. The
		// cursor must be on or just inside the start tag of that element.
		int depth = 1;
		int eventCode = -1;
		while(depth > 0){
			eventCode = nextTag();
			if(eventCode == XMLStreamConstants.START_ELEMENT  && reader.getLocalName().equals(tag)){
				depth++;
			}else if(eventCode == XMLStreamConstants.END_ELEMENT  && reader.getLocalName().equals(tag)){
				depth--;
			}//else do nothing
		}
		return eventCode;
	}

	/**
	 * Returns START_ELEMENT when positioned on the next child whose name is in tagArray, or
	 * END_ELEMENT when the parent closes. The cursor must be on the parent's start tag or on the
	 * previous child's end tag, or else that end tag would be taken as the end of the parent.
	 */
	protected int nextInArray(String[] tagArray) throws XMLStreamException{
		int eventCode = nextTag(); //one of the tags
		while(eventCode == XMLStreamReader.START_ELEMENT){
			String tag = reader.getLocalName();
			for (int i = 0; i < tagArray.length; i++) {
				if (tag.equals(tagArray[i])) {
					return eventCode;
				}
			}
			eventCode = readUntilEndTagOf(tag); //we are at start element
			// After a skipped subtree, the search resumes with the next sibling or with the
			// parent's end tag.
			eventCode = nextTag(); //we are at one of the children type
		}
		return eventCode;
	}
	
	protected int readUntilEndTagOfIgnoreCase(String tag) throws XMLStreamException{
		int depth = 1;
		int eventCode = -1;
		while(depth > 0){
			eventCode = nextTag();
			if(eventCode == XMLStreamConstants.START_ELEMENT  && reader.getLocalName().equals(tag)){
				depth++;
			}else if(eventCode == XMLStreamConstants.END_ELEMENT  && reader.getLocalName().equals(tag)){
				depth--;
			}//else do nothing
		}
		return eventCode;
	}


	/**
	 * Reads the atom array, calculates the set of Rgroups and creates a list
	 * of the atoms, according to the atomIDs. Accurately sets every atom property,
	 * as well as the coordinates, for every atom.
	 * @param mol The molecule that will contain the new atoms.
	 * @param psg The parent Sgroup.
	 * @param parsedData
	 * @return The number of atoms added to the molecule.
	 */
	private int readAtomArray(Molecule mol, Sgroup psg, ParsedData parsedData) throws MolFormatException,XMLStreamException {
		// Residue ids are numbered per atomArray, through this map shared by the array attributes
		// and the individual atom elements.
		final Map<String, Integer> atomResidueIdHash = new HashMap<String, Integer>();

		// Array-form attributes on atomArray itself create and fill atoms first. Their count
		// becomes the start value for the number of atoms added.
		int na = initUsingAtomArrayAttributes(mol, psg, parsedData, atomResidueIdHash);

		// Each atom child element adds one more atom after those from the array attributes.
		for (int eventCode = nextInArray(ATOM_ARRAY_TAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(ATOM_ARRAY_TAGS)) {
			readAtom(mol, psg, atomResidueIdHash, parsedData);
			na++;
		}
		return na;
	}


	private int initUsingAtomArrayAttributes(final Molecule mol, final Sgroup psg, final ParsedData parsedData, final Map<String, Integer> atomResidueIdHash) throws MolFormatException {
		int na = 0;

        // The atomID list is read first; its return value is the count reported back to
        // readAtomArray.
        if (reader.getAttributeValue(null, "atomID") != null) {
            na = AtomReader.readAtomIdentifiers(mol, parsedData, reader.getAttributeValue(null, "atomID"));
        }
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            if (reader.getAttributeValue(null, "atomType") != null) {
                AtomReader.readLeavingAtom(mol, reader.getAttributeValue(null, "atomType"), parsedData);
            }
        }
		if (reader.getAttributeValue(null, "elementType") != null) {
            AtomReader.readElementTypes(mol, reader.getAttributeValue(null, "elementType"));
        }
		// The R-group flags from rgroupRef are passed on to the S-group reference reading, so that
		// both attributes are interpreted together.
		boolean[] isRgroup = null;
        if (reader.getAttributeValue(null, "rgroupRef") != null) {
            isRgroup = AtomReader.readRgroupReferences(mol,reader.getAttributeValue(null, "rgroupRef"));
        }
        if (reader.getAttributeValue(null, "sgroupRef") != null) {
            SgroupReader.readSgroupReferences(mol, psg, parsedData, isRgroup, reader.getAttributeValue(null, "sgroupRef"));
        }
        if (reader.getAttributeValue(null, "attachmentPoint") != null) {
            // From 6.0 on, attachment points come from AttachmentPointArray, so these atom
            // attributes are ignored.
            if (!versionAtLeast6) {
				AtomReader.readAttachmentPoints(mol, reader.getAttributeValue(null, "attachmentPoint"));
            }
        }
        if (reader.getAttributeValue(null, "sgroupAttachmentPoint") != null) {
            if (!versionAtLeast6) {
                // Marks the record as using S-group attachment points, which stops readMol from
                // converting R-group attachments.
                useSgroupAPO = true;
				AtomReader.readAttachmentPoints(mol, reader.getAttributeValue(null, "sgroupAttachmentPoint"));
            }
        }
        if (reader.getAttributeValue(null, "attachmentOrder") != null) {
            AtomReader.readAttachmentOrders(mol, reader.getAttributeValue(null, "attachmentOrder"));
        }
		if (reader.getAttributeValue(null, "isotope") != null) {
            AtomReader.readIsotopes(mol, reader.getAttributeValue(null, "isotope"));
        }
		if (reader.getAttributeValue(null, "formalCharge") != null) {
            AtomReader.readFormalCharges(mol, reader.getAttributeValue(null, "formalCharge"));
        }
        else {
            AtomReader.initCharges(mol);
        }
		if (reader.getAttributeValue(null, "hydrogenCount") != null) {
            AtomReader.readHydrogenCounts(mol, parsedData.atomsWithHcount, reader.getAttributeValue(null, "hydrogenCount"));
        }
		if (reader.getAttributeValue(null, "mrvValence") != null) {
            AtomReader.readMrvValences(mol, reader.getAttributeValue(null, "mrvValence"));
        }
		if(reader.getAttributeValue(null, "residueType") != null) {
            AtomReader.readResidueTypes(mol, reader.getAttributeValue(null, "residueType"));
        }
		if(reader.getAttributeValue(null, "residueId") != null) {
            AtomReader.readResidueIdentifiers(mol, atomResidueIdHash, reader.getAttributeValue(null, "residueId"));
        }
		if(reader.getAttributeValue(null, "residueAtomName") != null) {
            AtomReader.readResidueAtomNames(mol, reader.getAttributeValue(null, "residueAtomName"));
        }
		if(reader.getAttributeValue(null, "mrvMap") != null) {
            AtomReader.readMrvMappings(mol, reader.getAttributeValue(null, "mrvMap"));
        }
		if (reader.getAttributeValue(null, "reactionStereo") != null) {
            AtomReader.readReactionStereos(mol, reader.getAttributeValue(null, "reactionStereo"));
        }
		if (reader.getAttributeValue(null, "mrvStereoGroup") != null) {
            AtomReader.readMrvStereoGroups(mol, reader.getAttributeValue(null, "mrvStereoGroup"));
        }
		if (reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred") != null) {
			AtomReader.readMrvSpecIsotopes(mol, reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred"));
        }
        if (reader.getAttributeValue(null, "radical") != null) {
			AtomReader.readRadicals(mol, reader.getAttributeValue(null, "radical"));
        }
        if (reader.getAttributeValue(null, "lonePair") != null) {
			AtomReader.readLonePairs(mol, reader.getAttributeValue(null, "lonePair"));
        }
        if (reader.getAttributeValue(null, "mrvQueryProps") != null) {
			AtomReader.readMrvQueryProps(mol, reader.getAttributeValue(null, "mrvQueryProps"));
        }
        if (reader.getAttributeValue(null, "mrvAlias") != null) {
			AtomReader.readMrvAliasValues(mol, reader.getAttributeValue(null, "mrvAlias"));
        }
        if (reader.getAttributeValue(null, "mrvExtraLabel") != null) {
			AtomReader.readMrvExtraLabels(mol, reader.getAttributeValue(null, "mrvExtraLabel"));
        }
        if (reader.getAttributeValue(null, "mrvPseudo") != null) {
			AtomReader.readMrvPseudos(mol, reader.getAttributeValue(null, "mrvPseudo"));
        }
        if (reader.getAttributeValue(null, "mrvSetSeq") != null) {
			AtomReader.readMrvSetSeq(mol, reader.getAttributeValue(null, "mrvSetSeq"));
        }
        if (reader.getAttributeValue(null, "mrvSetExtraLabelSeq") != null) {
			AtomReader.readMrvSetExtraLabelSeq(mol, reader.getAttributeValue(null, "mrvSetExtraLabelSeq"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeRep") != null) {
			AtomReader.readMrvLinkNodeRepetitions(mol, reader.getAttributeValue(null, "mrvLinkNodeRep"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeOut") != null) {
			linkNodeRefNeedsUpdating = AtomReader.readMrvLinkNodeOutValues(mol, reader.getAttributeValue(null, "mrvLinkNodeOut"),
                                                         linkNodeRefNeedsUpdating);
        }
        if (reader.getAttributeValue(null, "isSelected") != null) {
			AtomReader.readIsSelected(mol, reader.getAttributeValue(null, "isSelected"));
        }
        // Array coordinates are read last and may raise the shared dimension.
        readCoordinates(mol);
    		return na;
    	}

	/**
	 * Method for reading and initializing an atom.
	 * @param mol
	 * @param psg
	 * @param atomResidueIdHash
	 * @param parsedData
	 * @throws NumberFormatException
	 * @throws XMLStreamException
	 */
	private void readAtom(final Molecule mol, final Sgroup psg, final Map<String, Integer> atomResidueIdHash, final ParsedData parsedData)
			throws MolFormatException, XMLStreamException {
		// The atom is created and registered under its id before anything else, so that later
		// references to the id resolve to it.
		MolAtom a = AtomReader.createAtom(mol, parsedData, reader.getAttributeValue(null, "id"));
		// All attributes are captured at this point because readAtomInternalTags moves the cursor
		// off the start tag, and StAX attribute access is only valid on a START_ELEMENT.
		String leavingGroupAtom = reader.getAttributeValue(null, "atomType");
		String elementType = reader.getAttributeValue(null, "elementType");
		Integer formalCharge = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "formalCharge"));
		Double chargeAngle = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "chargeAngle"),Double.NaN);
		Integer hydrogenCount = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "hydrogenCount"));
		Integer mrvValence = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvValence"));
		Integer isotope = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "isotope"));
		String residueType = reader.getAttributeValue(null, "residueType");
		String residueId = reader.getAttributeValue(null, "residueId");
		String residueAtomName = reader.getAttributeValue(null, "residueAtomName");
		String sX2 = reader.getAttributeValue(null, "x2");
		String sY2 = reader.getAttributeValue(null, "y2");
		String sX3 = reader.getAttributeValue(null, "x3");
		String sY3 = reader.getAttributeValue(null, "y3");
		String sZ3 = reader.getAttributeValue(null, "z3");
		Integer mrvAtomMap = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvMap"));
		String reactionStereo = reader.getAttributeValue(null, "reactionStereo");
		String mrvStereoGroup = reader.getAttributeValue(null, "mrvStereoGroup");
		String mrvSpecIsoSym = reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred");
		String radical = reader.getAttributeValue(null, "radical");
		String lonePair = reader.getAttributeValue(null, "lonePair");
		String rgroupRef = reader.getAttributeValue(null, "rgroupRef");
		String sgroupRef = reader.getAttributeValue(null, "sgroupRef");
		String attachmentPoint = reader.getAttributeValue(null, "attachmentPoint");
		String sgroupAttachmentPoint = reader.getAttributeValue(null, "sgroupAttachmentPoint");
		String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
		String mrvAlias = reader.getAttributeValue(null, "mrvAlias");
		String mrvExtraLabel = reader.getAttributeValue(null, "mrvExtraLabel");
		String mrvPseudo = reader.getAttributeValue(null, "mrvPseudo");
		String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
		String mrvExtraLabelSeq = reader.getAttributeValue(null, "mrvSetExtraLabelSeq");
		String mrvLinkNodeRep = reader.getAttributeValue(null, "mrvLinkNodeRep");
		String mrvLinkNodeOut = reader.getAttributeValue(null, "mrvLinkNodeOut");
		String ligandOrder = reader.getAttributeValue(null, "ligandOrder");
		String attachmentOrder = reader.getAttributeValue(null, "attachmentOrder");
		String isSelected = reader.getAttributeValue(null, "isSelected");
		// Starting from the atom's current position keeps any coordinates already given by
		// array-form attributes when the element has none.
		double x = a.getX();
		double y = a.getY();
		double z = a.getZ();

		try {
			// 3D attributes are parsed after the 2D ones and win. For example, x2="1.5" with
			// x3="2.0" gives x = 2.0.
			if (sX2 != null) x = Double.valueOf(sX2);
			if (sY2 != null) y = Double.valueOf(sY2);
			if (sX3 != null) x = Double.valueOf(sX3);
			if (sY3 != null) y = Double.valueOf(sY3);
			if (sZ3 != null) z = Double.valueOf(sZ3);
		} catch (NumberFormatException ex) {
			throw new MolFormatException("invalid property value");
		}

		// Sub-elements are read before the rest of the atom is set up; their parities and bicyclo
		// descriptors are stored in parsedData for later.
		readAtomInternalTags(a, parsedData);

		if(elementType != null) {
			AtomReader.setElementType(a, elementType);
		}
		if (FeatureSwitcher.isLeavingGroupAllowed) {
			if (leavingGroupAtom != null) {
				AtomReader.setLeavingGroupAtom(a, mol, parsedData);
            }
        }

        boolean isRgroup = false;
		if (rgroupRef != null) {
			isRgroup = AtomReader.setAtomRgroupRef(a, rgroupRef, false);
        }
		if (sgroupRef != null) {
			// The index is taken first because setAtomSgroupRef may return a different atom
			// object, which replaces a for all the remaining steps.
			int i = mol.indexOf(a);
			a = AtomReader.setAtomSgroupRef(mol, i, sgroupRef, psg, isRgroup, parsedData);
        }
		if (attachmentPoint != null) {
			AtomReader.setAtomAttach(a, attachmentPoint, mol);
        }
		if (sgroupAttachmentPoint != null) {
			AtomReader.setAtomAttach(a, sgroupAttachmentPoint, mol);
            useSgroupAPO = true;
        }
		if (formalCharge != null) {
			// A charge angle stored as a user property takes priority over the chargeAngle
			// attribute and is removed once copied.
			a.setCharge(formalCharge);
			Object prop = a.getProperty("graphicalMarvinProperty::ChargeAngleUser");
			if (prop != null) {
				chargeAngle = (Double) prop;
				a.removeProperty("graphicalMarvinProperty::ChargeAngleUser");
			}
			a.setChargeAngle(chargeAngle);
		} else {
			// mark the charge as unknown
			a.setFlags(65536, 65536);
		}
		if (hydrogenCount != null) {
			int hx =  a.getExplicitHcount();
			// The input gives the total hydrogen count, so explicit hydrogens are subtracted. For
			// example, hydrogenCount 3 with one explicit H gives implicit 2. The atom is also
			// queued for the valence check.
			a.setImplicitHcount(hydrogenCount - hx);
			parsedData.atomsWithHcount.add(a);
		}
		if (mrvValence != null) {
			a.setValenceProp(mrvValence);
                }
		if (isotope != null) {
			a.setMassno(isotope);
                }
		if(residueType != null) {
			AtomReader.setResidueType(a, residueType);
		}
		if(residueId != null) {
			AtomReader.setResidueSeq(a, residueId, atomResidueIdHash);
		}
		if(residueAtomName != null) {
			AtomReader.setResidueAtomId(a, residueAtomName);
		}
		if(mrvAtomMap != null) {
			a.setAtomMap(mrvAtomMap);
		}
		if(reactionStereo != null) {
			AtomReader.setAtomRxnStereo(a, reactionStereo);
        }
		if (mrvStereoGroup != null) {
			AtomReader.setAtomStereoGroup(a, mrvStereoGroup);
        }
		if (mrvSpecIsoSym != null) {
			AtomReader.setSpecIsotopeSymbolPreferred(a, mrvSpecIsoSym);
		}
		if(radical != null) {
			AtomReader.setAtomRadical(a, radical);
		}
		if(lonePair != null) {
			// A non-numeric lonePair value throws NumberFormatException here, which is not
			// converted to a format error.
			a.setElectronProp(Integer.valueOf(lonePair));
        }
		if(mrvQueryProps != null) {
			AtomReader.setAtomQueryProps(a, mrvQueryProps);
        }
		if (mrvAlias != null) {
			AtomReader.setAtomAlias(a, mrvAlias);
        }
		if (mrvExtraLabel != null) {
			AtomReader.setAtomExtraLabel(a, mrvExtraLabel);
        }
		if (mrvPseudo != null) {
			AtomReader.setPseudoAtomName(a, mrvPseudo);
        }
		if (mrvSetSeq != null) {
			final int k = Integer.parseInt(mrvSetSeq);
			a.setSetSeq(k);
        }
        if (mrvExtraLabelSeq != null) {
            final int k = Integer.parseInt(mrvExtraLabelSeq);
            a.setExtraLabelSetSeq(k);
		}
		if (mrvLinkNodeRep != null) {
			AtomReader.setLinkNodeRep(a, mrvLinkNodeRep);
        }
		if (mrvLinkNodeOut != null) {
			// The flag returned by storeLinkNodeOuters replaces the shared value, which readMol0
			// later passes to setLinkNodeOuters.
			linkNodeRefNeedsUpdating = AtomReader.storeLinkNodeOuters(a, mrvLinkNodeOut, linkNodeRefNeedsUpdating);
	}
    		if (ligandOrder != null) {
			// Ligand order is only recorded here and is applied by processLigandOrderHash after
			// the bonds exist.
			parsedData.ligandOrderHash.put(a,ligandOrder);
		}
		if (attachmentOrder != null){
			final int order = Integer.parseInt(attachmentOrder);
			a.setRgroupAttachmentPointOrder(order);
			}

		// The dimension only ever rises. A nonzero x or y lifts 0 to 2, but the dimension < 2 test
		// keeps an earlier 3 from being lowered back to 2.
		if ((x != 0 || y != 0) && dimension < 2) {
			dimension = 2;
		}
		if (z != 0) {
			dimension = 3;
		}

		AtomReader.setSelection(a, isSelected);

		// The molecule's dimension is updated for every atom, so it is current even if reading
		// stops early.
		mol.setDim(dimension);
		a.setXYZ(x, y , z);
	}

	/**
	 * Reads the x2, y2, x3, y3, z3 coordinate attributes of an atom array
	 * and updates the dimension accordingly.
	 * @param mol Molecule to which coordinates are set
	 */
	private void readCoordinates(Molecule mol) throws MolFormatException {
		// Builds the keys x2, y2, z2, x3, y3, z3: i is the dimension suffix, and 'x' + j gives the
		// axis letters x, y, z for j = 0, 1, 2.
		for (int i = 2; i <= 3; i++) {
			for (int j = 0; j < 3; j++) {
				String key = String.valueOf((char)('x' + j)) + i;
				if (reader.getAttributeValue(null, key) != null) {
					dimension = AtomReader.readCoordinates(mol, dimension, i, j, reader.getAttributeValue(null, key));
				}
			}
		}
	}

	/**
	 * Method for reading an atom subelements (atomParity, scalar etc.)
	 * @param a
	 * @param parsedData
	 * @throws XMLStreamException
	 */
	private void readAtomInternalTags(final MolAtom a, final ParsedData parsedData) throws MolFormatException, XMLStreamException {
		// Collects every atomBicycloStereo child of this atom.
		final ArrayList<BicycloStereoIndexDescriptor> list = new ArrayList<BicycloStereoIndexDescriptor>();

		for (int eventCode = nextInArray(ATOM_ARRAY_SUBTAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(ATOM_ARRAY_SUBTAGS)) {
			if (reader.getLocalName().equals("atomParity")) {
				// atomRefs4 is read while the cursor is still on the atomParity start tag, before
				// it moves to the text.
				final String[] atoms = AtomReader.getRefsArray(reader.getAttributeValue(null, "atomRefs4"));
                eventCode = reader.next(); // move into the next event, a character (the value)
                // The parity text goes through the overridable getParityValue hook before it is
                // stored in atomParityHash.
                final String parityValue = getParityValue(readElementValue());
				AtomReader.readAtomParity(atoms, parityValue, a, parsedData.atomParityHash);
                readUntilEndTagOf("atomParity");
            } else if (reader.getLocalName().equals("scalar")) {
					// The value can come from a value attribute or from the element text.
					// getElementText already leaves the cursor on the end tag, so only the
					// attribute path needs the explicit skip.
					if (reader.getAttributeValue(null,"value")==null) {
						PropertyReader.readAtomProperties(
							reader.getAttributeValue(null, "title"),
							reader.getAttributeValue(null, "dataType"),
							reader.getElementText(), a);
					} else {
						PropertyReader.readAtomProperties(
								reader.getAttributeValue(null, "title"),
								reader.getAttributeValue(null, "dataType"),
								reader.getAttributeValue(null,"value"), a);
						readUntilEndTagOf("scalar");
					}
            } else {
			//atomBicycloStereo
				final String connectionAtom = reader.getAttributeValue(null, "connectionAtom");
				final String lowBridge = reader.getAttributeValue(null, "lowBridge");
				final String highBridge = reader.getAttributeValue(null, "highBridge");
				eventCode = reader.next(); // move into the next event, a character (the value)
				list.add(MoleculeReader.readAtomBicycloStereo(connectionAtom, AtomReader.getRefsArray(lowBridge), AtomReader.getRefsArray(highBridge),  readElementValue()));
				readUntilEndTagOf("atomBicycloStereo");
			}
		}
        // An entry is stored for every atom read here, with null when there are no bicyclo
        // descriptors.
        parsedData.bicycloStereoHash.put(a, (list.size() > 0) ? list : null);
    }

	/*
	 * Hook for subclasses to correct parity values read from the input,
	 * e.g. to handle incorrect values.
	 */
	protected String getParityValue(final String readParityValue) {
		return readParityValue;
	}



	/**
	 * Reads the bond array and stores the bond data in the parsed data
	 * for deferred processing.
	 * @param parsedData The container of the parsed bond data.
	 */
	private void readBondArray(final ParsedData parsedData) throws MolFormatException, XMLStreamException {
		// Each bond element is only buffered in parsedData; the MolBond objects are made later by
		// BondReader.processBondArrays.
		for (int eventCode = nextInArray(BOND_ARRAY_TAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(BOND_ARRAY_TAGS)) {
            readBond(parsedData);
		}
	}


	protected void readBond(final ParsedData parsedData) throws MolFormatException, XMLStreamException {
		// All attributes are captured before the bondStereo loop moves the cursor away from the
		// bond start tag.
		String atomRef1 = null;
		String atomRef2 = null;
		final String sOrder = reader.getAttributeValue(null, "order");
		final String bondId = reader.getAttributeValue(null, "id");
		final String sConvention = reader.getAttributeValue(null, "convention");
		final String sQueryType = reader.getAttributeValue(null, "queryType");
		final String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
		String[] dbBondStereoProps = null;
		int flags = 0;
		final String atomRefs2 = reader.getAttributeValue(null, "atomRefs2");
		final String sTopology = reader.getAttributeValue(null, "topology");
		final String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
		final String mrvReactingCenter = reader.getAttributeValue(null, "mrvReactingCenter");
		final String mrvBold = reader.getAttributeValue(null, "mrvBold");
		final String mrvHashed = reader.getAttributeValue(null, "mrvHashed");
		if (atomRefs2 != null) {
			// atomRefs2 is split on whitespace.
			final StringTokenizer st = new StringTokenizer(atomRefs2);
			// With fewer than two tokens the missing reference stays null.
			atomRef1 = st.hasMoreTokens() ? st.nextToken() : null;
			atomRef2 = st.hasMoreTokens() ? st.nextToken() : null;
		}

		// Order, convention, topology, query type and reacting center are merged into one flags
		// int, each reader receiving the value built so far.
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

		if(mrvSetSeq != null) {
			final int k = Integer.parseInt(mrvSetSeq);
			// The mask clears bits 24 to 29 before the set sequence is shifted in. For example, k
			// = 5 adds 0x05000000; k has to fit in 0..63 to stay out of bits 30 and 31.
			flags = (flags & 0xC0FFFFFF) | (k << 24);
		}

		if (mrvReactingCenter != null) {
			flags = BondReader.readReactingCenterProperty(mrvReactingCenter, flags);
		}

		if (mrvBold != null) {
			final boolean bold = Boolean.parseBoolean(mrvBold);
			if (bold) {
				// Bit 30 marks a bold bond; a false or unparsable value leaves the flags
				// unchanged.
				flags = (flags & 0xBFFFFFFF) | (1 << 30);
			}
		}

		if (mrvHashed != null && Boolean.parseBoolean(mrvHashed)) {
			// Bit 31, the sign bit of the int, marks a hashed bond.
			flags = (flags & 0x7FFFFFFF) | (1 << 31);
		}

		for (int eventCode = nextInArray(BOND_ARRAY_SUBTAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(BOND_ARRAY_SUBTAGS)) {
			if (reader.getLocalName().equals("bondStereo")) {
				final String conv = reader.getAttributeValue(null, "convention");
				final String val = reader.getAttributeValue(null, "conventionValue");
				// A bondStereo with both convention and conventionValue is decoded from the
				// attributes alone, and its text content is ignored.
				if (conv != null && val != null) {					flags =  BondReader.readStereoValue(flags, conv, val);
				}else{
					final String atomRefs4 = reader.getAttributeValue(null, "atomRefs4");
					eventCode = reader.next(); // move into the next event, a character (the value)
					String s = readElementValue();
					if (s == null ) {
						throw new MolFormatException("Missing stereo value in atom stereo description");
                    }
					s = s.trim();
					// With atomRefs4 the value describes double-bond stereo and goes into the
					// extra property list; without it, the value is written into the flags.
					if (atomRefs4 != null){
						final String[] refs = AtomReader.getRefsArray(atomRefs4);
						dbBondStereoProps = BondReader.readDbBondStereo(refs, s);
					}else{
						flags = BondReader.setStereoValue(flags, s);
					}
				}
				// The cursor is moved to the bondStereo end tag so the loop can move on to the
				// next sibling.
				readUntilEndTagOf("bondStereo");
			}
		}

		if (atomRef1 != null && atomRef2 != null) {
			// The five lists are always extended together, so a single index identifies the same
			// bond in all of them.
			parsedData.bondAtomRefs1Array.add(atomRef1);
			parsedData.bondAtomRefs2Array.add(atomRef2);
			parsedData.bondFlagsArray.add(flags);
			parsedData.bondIndicesArray.add(bondId);
			// The array has one slot for the query properties and a second slot only when
			// double-bond stereo was given.
			final Object[] xprops = new Object[dbBondStereoProps == null ? 1 : 2];
			xprops[0] = mrvQueryProps;
			if (xprops.length > 1) {
				xprops[1] = dbBondStereoProps;
			}
			parsedData.bondXPropsArray.add(xprops);
		} else {
			throw new MolFormatException("Less than two atomRefs defined");
		}
	}


	/**
	 * Initializes the dummy atoms[] and S-group structure.
	 * If necessary, puts to the end of atoms[]: sgroup atom, to which points an
	 * attachment point of the S-group (used at contracting a sgroup).
	 *
	 * <p> Should be called on the Sgroup/role:(Generic|Component|Formulation|Mixture|Mer) elements.
	 * <p> Should be called <b>NOT</b> on the Sgroup/role:(Crossing|Display) elements.
	 *
	 * @param mol Parent molecule.
	 * @param psg (optional) Parent sgroup.
	 * @param idAtomHash0 (optional) we use it to pass parent's (outer) atomArray information
	 * to each sub-molecule; Belongs to the outermost atomArray.
	 * @throws XMLStreamException
	 */
	private void readSubMolecule(
			Molecule mol,
			Sgroup psg,
			ParsedData parsedData,
			Map<String,MolAtom> idAtomHash0,
			Map<String,Sgroup> atomSgroupRefHash0,
			Map<String,MolBond> idBondHash)
			throws XMLStreamException, IOException
	{
		// A nested level without its own S-group references uses the parent's map, so child
		// S-groups attach to ids defined further out.
		final Map<String,Sgroup> sghash = parsedData.atomSgroupRefHash.isEmpty() && atomSgroupRefHash0 != null ?
			atomSgroupRefHash0 : parsedData.atomSgroupRefHash;

		final String role = reader.getAttributeValue(null, "role");
		// The S-group id comes from the id attribute or the molID attribute.
		final String id = MoleculeReader.getMolID(reader.getAttributeValue(null, "id"), reader.getAttributeValue(null, "molID"));

		if (!SgroupReader.isAcceptableRole(id, role)){
			throw new MolFormatException("Wrong definition of S-group with id = " + id + " and role = " + role);
		}
		// The Sgroup is created from the role before the role-specific readers fill it in.
		final Sgroup sg = SgroupReader.createSgroup(psg, sghash, role, id, mol);
		//reading general sgroup info (title, charge)
		final String title =	SgroupReader.readGeneralSgroupAttributes(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "charge"), sg);

		if (sg instanceof SuperatomSgroup) {
			// Superatom label attributes are read while the cursor is still on the molecule start
			// tag.
			readSuperatomSgroup(sg);
			if (sg instanceof AminoAcidSgroup) {
				final AminoAcidSgroup aasg = (AminoAcidSgroup) sg;
				aasg.setThreeLetterName(reader.getAttributeValue(null, "threeLetterName"));
				aasg.setOneLetterName(reader.getAttributeValue(null, "oneLetterName"));
        }
        }

		if (role.equals("MultipleSgroup")) {
			readMultipleSgroup(parsedData, idAtomHash0, sghash, sg, title, mol, id, psg);
		} else if (role.equals("SuperatomSgroup") || role.equals("AminoAcidSgroup")) {
			// A top-level superatom has no inherited ids, so an empty map is used, and parent
			// atoms and bonds are merged into this level's buffers before recursing.
			if (idAtomHash0 == null) {
				idAtomHash0 = new HashMap<String,MolAtom>();
			}
			parsedData.idAtomHash.putAll(idAtomHash0);
			parsedData.idBondHash.putAll(idBondHash);
            readSuperatomSgroup(psg, sg, sghash, id, parsedData, mol);
        } else if (role.equals("DataSgroup")) {
			readDataSgroup(mol, idAtomHash0, parsedData, sg, sghash, id, psg);
            // The data S-group reader does not move the cursor, so this steps off the start tag
            // before the nested-molecule search.
            reader.next();
		} else if (role.equals("ComponentSgroup") || role.equals("MixtureSgroup") ||
				role.equals("FormulationSgroup") || role.equals("GenericSgroup") ||
				role.equals("MerSgroup") || role.equals("MonomerSgroup")) {
            readSimpleSgroups(idAtomHash0, parsedData, role, sg, mol, id, psg, sghash);
		} else if(SgroupReader.getPolymerFromName(role) > -1){
			readPolymerSgroup(idAtomHash0, parsedData, mol, role, sg, id, sghash, psg);
		} else if (role.equals("MulticenterSgroup")) {
			SgroupReader.readMulticenterSgroup(reader.getAttributeValue(null, "atomRefs"), reader.getAttributeValue(null, "center"), sg, id, psg, sghash, parsedData, idAtomHash0, mol);
                    reader.next();
        }
		// Readers that have already consumed this element leave the cursor on its end tag, and
		// then there are no nested molecules to look for.
		if (reader.isEndElement() && reader.getLocalName().equals("molecule")) {
			return;
		}
		// we check sub molecules of this sgroup, if exists any.
		while (goToNext("molecule") == XMLStreamConstants.START_ELEMENT) {
			readSubMolecule(mol, sghash.get(id), parsedData, idAtomHash0, atomSgroupRefHash0, idBondHash);
            // Steps past the child's end tag; otherwise goToNext would stop on it again at once
            // and end the loop early.
            reader.next();
        }
	}

	/**
	 * The current event is examined too, so the method returns immediately when the cursor is
	 * already on a matching tag.
	 */
	protected int goToNext(String term) throws XMLStreamException {
		int eventCode = reader.getEventType();
		while ((eventCode != XMLStreamReader.START_ELEMENT && eventCode != XMLStreamReader.END_ELEMENT)
				|| !reader.getLocalName().equals(term)) {
			eventCode = reader.next();
        }
		return eventCode;
        }
        
	private void readSuperatomSgroup(final Sgroup sg) {
		final SgroupAtom supat =((SuperatomSgroup)sg).getSuperAtom();
		supat.setLeftName(reader.getAttributeValue(null, "leftName"));
		supat.setRightName(reader.getAttributeValue(null, "rightName"));
		final String center = reader.getAttributeValue(null, "labelCenter");
		if (center != null){
			// "AUTO" is stored as -1; any other labelCenter value has to be an integer, or
			// parseInt throws.
			if (center.equals("AUTO")) {
				supat.setLabelCenter(-1);
			} else {
				final int k = Integer.parseInt(center);
				supat.setLabelCenter(k);
	}
        }
                    }

	private void readMultipleSgroup(ParsedData parsedData, Map<String,MolAtom> idAtomHash0, final Map<String,Sgroup> sghash, Sgroup sg, String title, Molecule parentMol, String id, Sgroup psg) throws MolFormatException, XMLStreamException{
		// The repeated atoms are gathered from atomRefs into a selection before the multiple
		// S-group is built, and its brackets are read afterwards.
		final SelectionMolecule smol = new SelectionMolecule();
		SgroupReader.readSelectionMol(reader.getAttributeValue(null, "atomRefs"), smol, parsedData, idAtomHash0);
		final MultipleSgroup mulsg = SgroupReader.readMultipleSgroup(sghash, sg, title, parentMol, id, psg, smol);
		readBracketInfo(mulsg);
	}


	private void readDisplayInfo(final Sgroup csg) throws MolFormatException, XMLStreamException {
		// Each MBracket element adds one bracket to the S-group. initGraphicsObject consumes the
		// element through its end tag.
		final MBracket mo = new MBracket();
		initGraphicsObject(mo, null);
		csg.addBracket(mo);
	}

	/**
	 * Parses the graphical input of the crossing sgroups.
	 * @param csg the actual crossing sgroup.
	 */
	private void readBracketInfo(final Sgroup csg) throws MolFormatException, XMLStreamException{
		// Moves to the first child of the S-group molecule element, or to its end tag.
		nextTag();
		while(reader.isStartElement()){
		    //case: display section
				if (isStartingTagOfArray(MBRACKET_TAG)) {
					readDisplayInfo(csg);
		    //case: child s-group.
				} else if (isStartingTagOfArray(SGROUP_MAIN_TAGS)) {
					// A child molecule is left unread, with the cursor on its start tag, so that
					// readSubMolecule's goToNext loop picks it up.
					return;
        } else {
					//skipping every subelement not MBracket or MolElement
					readUntilEndTagOf(reader.getLocalName());	
                    }
				// Continues with the next sibling; the loop ends on the S-group's end tag.
				nextTag();
         }
	}



	protected void initGraphicsObject(MObject o, Map<String,MObject> objHash) throws MolFormatException, XMLStreamException {
		// attrHash is shared between objects, so it is cleared first. It is then filled with the
		// tag attributes, Field values from the subtags are added, and only then is the object
		// built from it.
		attrHash.clear();
		addTagProperties();
		final MPoint[] points = readGraphicsObject(true);
		MObjectReader.initGraphicsObject(attrHash, o, objHash, points, generationVersion);
	}


	protected void addTagProperties() {
		// A later attribute with the same local name overwrites an earlier one in the map.
		for (int i = 0; i < reader.getAttributeCount(); i++) {
            attrHash.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
		}	
	}
	/**
	 * @param add boolean to indicate whether the coordinates have to be added to the molecule or not
	 * @throws MolFormatException
	 */
	private MPoint[] readGraphicsObject(final boolean add) throws MolFormatException, XMLStreamException
	{
		// Points are collected in document order across all point-type subtags of this graphics
		// object.
		final List<MPoint> points = new ArrayList<MPoint>();
		int eventCode;
		for (eventCode = nextInArray(GRAPHICS_OBJECT_SUBTAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(GRAPHICS_OBJECT_SUBTAGS)){
			if (reader.getLocalName().equals("MAtomSetPoint")) {
				atomSetPointVector = MObjectReader.readMAtomSetPoint(atomSetPointVector, add, points,
																					   reader.getAttributeValue(null, "atomRefs"),
																					   PropertyReader.getTagPropertyAsDoubleArray(reader.getAttributeValue(null, "weights")));
				readUntilEndTagOf("MAtomSetPoint");
        } else if(reader.getLocalName().equals("MElectron")) {
				atomSetPointVector = MObjectReader.readMElectron(atomSetPointVector, add, points,
																 reader.getAttributeValue(null, "atomRefs"),
																 PropertyReader.getTagPropertyAsDoubleArray(reader.getAttributeValue(null, "difLoc")));
				readUntilEndTagOf("MElectron");
        } else if (reader.getLocalName().equals("MEFlowBasePoint")) {
				eflowBasePointVector = MObjectReader.readMEFlowBasePoint(eflowBasePointVector, add, points,
																		 reader.getAttributeValue(null, "atomRef"));
				readUntilEndTagOf("MEFlowBasePoint");
        } else if (reader.getLocalName().equals("MMidPoint")) {
				MObjectReader.readMMidPoint(add, points, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "lineRef"));
				readUntilEndTagOf("MMidPoint");
        } else if (reader.getLocalName().equals("MRectanglePoint")) {
				MObjectReader.readMRectanglePoint(add, points, reader.getAttributeValue(null, "pos"), reader.getAttributeValue(null, "rectRef"));
				readUntilEndTagOf("MRectanglePoint");
        } else if (reader.getLocalName().equals("MPoint")) {
				MObjectReader.readMPoint(add, points, reader.getAttributeValue(null, "x"), reader.getAttributeValue(null, "y"), reader.getAttributeValue(null, "z"));
				readUntilEndTagOf("MPoint");
        } else {
			// The remaining branch handles Field: its text, unescaped, is stored in attrHash under
			// the name attribute.
			final String key = reader.getAttributeValue(null, "name");
                reader.next();
                if (reader.isCharacters()) {
					attrHash.put(key, EncodingUtil.unescape(readElementValue()));
					readUntilEndTagOf("Field");
                } else if (reader.isEndElement()) {
                    //empty element
                } else {
                    readUntilEndTagOf("Field");
                }
		}
	}
	    return MObjectReader.toArray(points);
	}

    private void readSuperatomSgroup(final Sgroup psg, final Sgroup sg, final Map<String,Sgroup> atomSgroupRefHash, final String id,
			final ParsedData parsedData, final Molecule parentMol) throws XMLStreamException, IOException {
		// The new S-group is registered as a child of the enclosing S-group, if there is one.
		if (psg != null) {
			psg.addChildSgroup(sg);
		}
		// Superatom contents are read into a separate molecule, while aps collects the attachment
		// points that readMol0 finds in AttachmentPointArray.
		final Molecule smol0 = new Molecule();
		final List<AttachmentPoint> aps = new LinkedList<AttachmentPoint>();
		// The recursive call receives this level's idAtomHash, which at this point includes the
		// parent ids copied in by readSubMolecule.
		readMol0(smol0, sg, parsedData.idAtomHash, atomSgroupRefHash, aps, parsedData.idBondHash);
		// Computes the same version test as versionAtLeast6 and passes it to SgroupReader.
		final boolean newApo = StringUtil.compareVersions(fileFormatVersion, multipleApoVersion) > -1;
		SgroupReader.readSuperatomSgroup(sg, parentMol, smol0, aps, newApo);
		// The S-group is registered by id so that nested levels and sgroupHashComplete can find
		// it.
		atomSgroupRefHash.put(id, sg);
	}

	private void readSgroupAtomAttributes(SgroupAtom sgroupAtom) throws XMLStreamException, MolFormatException {
		String setSeq = reader.getAttributeValue(null, "mrvSetSeq");
		// A non-numeric mrvSetSeq throws NumberFormatException.
		if (setSeq != null) {
			sgroupAtom.setSetSeq(Integer.valueOf(setSeq));
        }
		for (int eventCode = nextInArray(ATOM_ARRAY_SUBTAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(ATOM_ARRAY_SUBTAGS)) {
			final String title = reader.getAttributeValue(null, "title");
			final String dataType = reader.getAttributeValue(null, "dataType");
			// getElementText leaves the cursor on the child's end tag, as nextInArray requires for
			// the next iteration.
			final String value = reader.getElementText();
			PropertyReader.readAtomProperties(title, dataType, value, sgroupAtom);
        }
    }

	/**
	 * Reads in a data sgroup.
	 * @param parentMolecule The Molecule to which the DataSgroup belongs.
	 * @param idAtomHash0 A mapping between the id-s of the atoms and the atoms themselves.
	 * @param parsedData
	 * @param sg The parent Sgroup
	 * @param sghash A hash map for the Sgroups.
	 * @param id The id of this read Sgroup.
	 * @param psg The parent Sgroup
	 * @throws IOException
	 */
	private void readDataSgroup(final Molecule parentMolecule, final Map<String,MolAtom> idAtomHash0, ParsedData parsedData, Sgroup sg, final Map<String, Sgroup> sghash, final String id, final Sgroup psg) throws IOException {
		DataSgroup dsg=SgroupReader.createDataSgroup(parentMolecule, reader.getAttributeValue(null, "atomRefs"), idAtomHash0, parsedData, sg);
        dsg.setFieldName(reader.getAttributeValue(null, "fieldName"));
		dsg.setFieldType(reader.getAttributeValue(null, "fieldType"));
		dsg.setUnits(reader.getAttributeValue(null, "units"));
		// Placement is absolute unless the attribute is exactly "Relative", so a missing attribute
		// means absolute.
		dsg.setAbsolutePlacement(!"Relative".equals(reader.getAttributeValue(null, "placement")));
		dsg.setX(ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "x"), "Invalid data S-group coordinate(x): "));
		dsg.setY(ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "y"), "Invalid data S-group coordinate(y): "));

		// Data is detached unless the attribute is exactly "false"; a missing attribute counts as
		// detached.
		dsg.setDataDetached(!"false".equals(reader.getAttributeValue(null, "dataDetached")));
		// Units are shown only for the exact value "Unit displayed".
		dsg.setUnitDisplayed("Unit displayed".equals(reader.getAttributeValue(null, "unitsDisplayed")));
		final Integer dispChars = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedChars"));
		if (dispChars != null) {
			dsg.setDisplayedChars(dispChars);
        }
		final Integer dispLines = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedLines"));
		if (dispLines != null) {
			dsg.setDisplayedLines(dispLines);
        }
		final String tag = reader.getAttributeValue(null, "tag");
		if (tag != null) {
			// Only the first character of the tag attribute is kept.
			dsg.setTag(tag.charAt(0));
        }
		final Integer pos = ReaderUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "pos"));
		if (pos != null){
			dsg.setPos(pos);
        }
		final String context = reader.getAttributeValue(null, "context");
		if (context != null) {
			dsg.setContext(context);
        }
		dsg.setQueryCode(reader.getAttributeValue(null, "queryType"));
		dsg.setQueryOp(reader.getAttributeValue(null, "queryOp"));
		dsg.setChargeLocation(sg.getChargeLocation());

		int lineNo = 0;
        String lNoS = "";
		// Lines are read as fieldData, fieldData1, fieldData2 and so on, stopping at the first
		// missing name. For example, fieldData and fieldData1 give two lines even if fieldData3
		// also exists.
		for(String nextLine = reader.getAttributeValue(null, "fieldData" + lNoS); nextLine!=null;
			nextLine = reader.getAttributeValue(null, "fieldData" + lNoS)) {
			dsg.addDataLine(nextLine);
			lineNo++;
			lNoS = Integer.toString(lineNo); //Marvin always names them as fieldData<number>
        }

		// data looking like a URL without an explicit field type is treated as a link path
		if (reader.getAttributeValue(null, "fieldType") == null && StringUtil.isURL(dsg.getData())) {
			dsg.setFieldType(4);
		}

		// The data S-group is registered by id and linked to its parent, if there is one.
		sghash.put(id, dsg);
		if(psg!=null){
			psg.addChildSgroup(dsg);
        }
	}

	private Sgroup readSimpleSgroups(final Map<String,MolAtom> idAtomHash0,
									 final ParsedData parsedData,
									 final String role,
									 final Sgroup sg,
									 final Molecule parentMol,
									 final String id,
									 final Sgroup psg,
									 final Map<String, Sgroup> sghash) throws MolFormatException, XMLStreamException {
		// The simple S-group is built from its atomRefs first, and then its bracket children are
		// read.
		Sgroup csg = SgroupReader.createSimpleSgroup(idAtomHash0, parsedData, reader.getAttributeValue(null, "atomRefs"), role, sg, parentMol, id, psg, sghash);
		readBracketInfo(csg);
		return csg;
	}
	
	private Sgroup readPolymerSgroup(final Map<String,MolAtom> idAtomHash0,
									 final ParsedData parsedData,
									 final Molecule parentMol,
									 final String role,
									 final Sgroup sg,
									 final String id,
									 final Map<String, Sgroup> sghash, Sgroup psg) throws MolFormatException, XMLStreamException {
		final SelectionMolecule smol = new SelectionMolecule();
		// The atom selection becomes the S-group graph before the repeating-unit S-group is
		// created from it.
		SgroupReader.readSelectionMol(reader.getAttributeValue(null, "atomRefs"), smol, parsedData, idAtomHash0);
		sg.setSgroupGraph(smol);
		RepeatingUnitSgroup csg = SgroupReader.createRUSgroup(parentMol, role, sg, smol);
		// Correspondence and bond lists are only stored by S-group id here; they are resolved
		// against real bonds in processBondCorrespondence after the bonds exist.
		parsedData.correspondenceIdHash.put(id, BondReader.readBondList(reader.getAttributeValue(null, "correspondence")));
		parsedData.bondListIdHash.put(id, BondReader.readBondList(reader.getAttributeValue(null, "bondList")));

		SgroupReader.readConnectivity(reader.getAttributeValue(null, "connect"), csg);

		readBracketInfo(csg);
		sghash.put(id, csg);
		if(psg!=null){
			psg.addChildSgroup(csg);
	}
        return csg;
    }

	private String readData() throws XMLStreamException {
		// getElementText returns the joined text and leaves the cursor on the end tag. When the
		// cursor is not on a start element, the value is the empty string.
		if (reader.isStartElement()) {
			return EncodingUtil.unescape(reader.getElementText());
		} else {
			return "";
        }
	}

	/**
	 * Reads the Reaction object from the input.
	 * @return The read reaction.
	 * @throws IOException if the reaction data is invalid.
	 */
	protected RxnMolecule readReaction() throws XMLStreamException, IOException {
		// Title and absStereo are read from the reaction start tag before its children are
		// visited.
		final RxnMolecule rxn = new RxnMolecule();

		final String name = reader.getAttributeValue(null, "title");
		if (name != null) {
			rxn.setName(name);
        }
		if (reader.getAttributeValue(null, "absStereo") != null) {
			rxn.setAbsStereo(reader.getAttributeValue(null, "absStereo").equals("true") ? true : false);
        }

		for (int eventCode = nextInArray(MAIN_REACTION_TAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(MAIN_REACTION_TAGS)) {
			if (reader.getLocalName().equals("arrow")) {
                readMRVReactionProperties(rxn);
            } else if (reader.getLocalName().equals("reactantList")) {
                // Reactants are added with component type 0, agents with 2 and products with 1.
                readReactionPart(0, rxn);
            } else if (reader.getLocalName().equals("agentList")) {
                readReactionPart(2, rxn);
            } else if (reader.getLocalName().equals("productList")) {
                readReactionPart(1, rxn);
            } else {
                // The only other tag that nextInArray can stop on here is propertyList.
                readCMLReactionProperties(rxn);
        }
                }
		// dimension holds the value left by the last component molecule read.
		MoleculeReader.setRxnAttributes(rxn, dimension);

		return rxn;
	}



	/**
	 * Reads the molecules of a reactant, agent or product list and adds them
	 * to the reaction.
	 * @param componentType The type of the reaction component that is to be read
	 * (can be reactants, agents or products).
	 */
	private void readReactionPart(final int componentType, final RxnMolecule rxn) throws XMLStreamException, IOException {
		for (int eventCode = nextInArray(REACTION_PART_TAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(REACTION_PART_TAGS)) {
			// Each component goes through readMolecule, which resets per-molecule state, but not
			// through readMol's post-processing; only the input format is set here.
			final Molecule m = readMolecule();
			m.setInputFormat("cml");
			rxn.addComponent(m, componentType);
		}
	}


	/**
	 * Reads the reaction arrow coordinates and type for the "new"-type reactions
	 * (namely, when the arrow data is expressed by non-cml tags.)
	 * @param mol
	 * @throws IOException
	 */
	private void readMRVReactionProperties(final RxnMolecule mol) throws XMLStreamException, IOException {
		// The four flags record which of the x1, x2, y1, y2 attributes were present.
		boolean isX1Set = false;
		boolean isX2Set = false;
		boolean isY1Set = false;
		boolean isY2Set = false;

		// z values default to those of a new DPoint3 when z1 or z2 is absent.
		final DPoint3[] arrowPoints = {new DPoint3(), new DPoint3()};

		if (reader.getAttributeValue(null, "type") != null) {
			mol.setReactionArrowType(reader.getAttributeValue(null, "type"));
    }
		if (reader.getAttributeValue(null, "x1") != null) {
			arrowPoints[0].x = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "x1"), "Invalid reaction arrow coordinate(x1): ");
			isX1Set = true;
    }
		if (reader.getAttributeValue(null, "x2") != null) {
			arrowPoints[1].x = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "x2"), "Invalid reaction arrow coordinate(x2): ");
			isX2Set = true;
    }
		if (reader.getAttributeValue(null, "y1") != null) {
			arrowPoints[0].y = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "y1"), "Invalid reaction arrow coordinate(y1): ");
			isY1Set = true;
    }
		if (reader.getAttributeValue(null, "y2") != null) {
			arrowPoints[1].y = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "y2"), "Invalid reaction arrow coordinate(y2): ");
			isY2Set = true;
    }
		if (reader.getAttributeValue(null, "z1") != null) {
			arrowPoints[0].z = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "z1"), "Invalid reaction arrow coordinate(z1): ");
    }
		if (reader.getAttributeValue(null, "z2") != null) {
			arrowPoints[1].z = ReaderUtil.readDoubleValue(reader.getAttributeValue(null, "z2"), "Invalid reaction arrow coordinate(z2): ");
    }

		// The arrow is set only when all four x and y coordinates are present; a partial arrow is
		// ignored.
		if (isX1Set && isX2Set && isY1Set && isY2Set) {
			mol.setReactionArrow(arrowPoints);
		}
        // Skips any children so the cursor ends on the arrow end tag for the reaction loop.
        readUntilEndTagOf("arrow");
	}

	/**
	 * Reads the coordinates of the reaction arrow when CML-tags
	 * are used for arrow description.
	 * @param mol
	 * @throws IOException
	 */
	private void readCMLReactionProperties(final RxnMolecule mol) throws XMLStreamException, IOException {
		boolean isX1Set = false;
		boolean isX2Set = false;
		boolean isY1Set = false;
		boolean isY2Set = false;

		final DPoint3[] arrowPoints = {new DPoint3(), new DPoint3()};


		for (int eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
			 eventCode  == XMLStreamConstants.START_ELEMENT;
			 eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS)) {
			// A property without dictRef is skipped completely; continue goes straight to the next
			// property.
			if (reader.getAttributeValue(null, "dictRef") == null) {
                readUntilEndTagOf("property"); //skip this property

				continue;
			} else {
				if (reader.getAttributeValue(null, "dictRef").equals("marvin:arrowType") == true){
					readReactionArrowProperty(mol);
                    readUntilEndTagOf("property");
				} else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x1") == true){
					arrowPoints[0].x = readDoubleProperty();
					isX1Set = true;
                    readUntilEndTagOf("property");
				} else if (reader.getAttributeValue(null, "dictRef").equals("marvin:x2") == true){
					arrowPoints[1].x = readDoubleProperty();
					isX2Set = true;
                    readUntilEndTagOf("property");
				} else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y1") == true){
					arrowPoints[0].y = readDoubleProperty();
					isY1Set = true;
                    readUntilEndTagOf("property");
				} else if (reader.getAttributeValue(null, "dictRef").equals("marvin:y2") == true) {
					arrowPoints[1].y = readDoubleProperty();
					isY2Set = true;
                    readUntilEndTagOf("property");
				} else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z1") == true) {
					arrowPoints[0].z = readDoubleProperty();
                    readUntilEndTagOf("property");
				} else if (reader.getAttributeValue(null, "dictRef").equals("marvin:z2") == true) {
					arrowPoints[1].z = readDoubleProperty();
                    readUntilEndTagOf("property");
        			} else{
					// Properties with other keys are stored on the reaction like molecule
					// properties. readMoleculeProperty moves to the property end tag itself, so no
					// skip follows here.
					readMoleculeProperty(mol);
        			}
    		}
    	}

		// As with the attribute form, the arrow is set only when x1, x2, y1 and y2 were all read.
		if (isX1Set && isX2Set && isY1Set && isY2Set) {
			mol.setReactionArrow(arrowPoints);
    	}
    }

	private double readDoubleProperty() throws XMLStreamException, IOException{
		// Expects a scalar child and parses its text. The cursor ends on the scalar end tag, and
		// the caller then skips to the property end.
		int eventCode = nextInArray(SCALAR_TAG);
		if (eventCode == XMLStreamReader.START_ELEMENT) {
			reader.next();
			final double result = ReaderUtil.readDoubleValue(readElementValue(), "Invalid reaction arrow coordinate: ");
            readUntilEndTagOf("scalar");
			return result;
		}
		throw new IOException("Invalid reaction arrow coordinate.");
	}


	/**
	 * Checks the arrow type and sets the reaction to be the same.
	 * @param rxn The actual reaction that will be set to the given type.
	 */
	private void readReactionArrowProperty(RxnMolecule rxn) throws XMLStreamException, IOException {
		// After the scalar is found, next() moves onto its text. A non-numeric value or a type
		// outside the accepted range is reported as an IOException.
		nextInArray(SCALAR_TAG);
            if (reader.isStartElement()) {
			reader.next();
                int type;
                try {
				type = Integer.parseInt(readElementValue());
            } catch (NumberFormatException e) {
				throw new IOException("Invalid reaction arrow type: " + readElementValue());
            }
            
                if (!isLegalRxnArrowType(type)) {
                    throw new IOException("Invalid reaction arrow type: " + type);
                }
                rxn.setReactionArrowType(type);
			readUntilEndTagOf("scalar"); //skips this tag
                return;
            }
            throw new IOException("Invalid reaction arrow type");
        }


	private boolean isLegalRxnArrowType(int type) {
		// Accepts arrow types 0, 1, 2 and 3 only.
		return type == 0 || type == 2 || type == 1 || type ==
		3 || type == 1 || type == 3 || type == 2;
	}

	/**
	 * This hook method can be used to modify the content of CML data elements.
	 * @return the text of the current event, or null if it has no text.
	 */
	protected String readElementValue() {		
		// Returns the text of the current event for text-bearing events and null otherwise, for
		// example when the cursor is on an end tag because the element was empty.
		return reader.hasText() ? reader.getText() : null;
	}

    /**
	 * Modifying the property name found in the CML input according to the
	 * specific importer implementation.
	 * @param key Property name to be handled.
	 */
	protected String modifyPropertyKeyCallback(String key) {
		// Adds the prefix that readMoleculeProperty strips; for example "logP" becomes
		// "marvin:logP".
		return "marvin:" + key;
    }


	@Override
	public void close() throws IOException {
		try {
			// Closing an XMLStreamReader does not close the underlying source, so the stream is
			// closed separately, in finally, even when the reader fails to close.
			reader.close();
		}catch (final XMLStreamException e) {
			throw new IOException(e);
        } finally {
			inputStream.close();
        }
    }
}
