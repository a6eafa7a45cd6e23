/*
 * Imports Marvin MRV documents from an XML stream by extending the CML StAX importer. readDocument
 * reads the header once, guarded by the shared readHeader flag. It then calls readMRV, which
 * either parses a full MDocument element or reads any other start tag as a plain CML molecule
 * wrapped in a new MDocument. Inside an MDocument, chemical structures, molecule movies, property
 * lists and drawing objects are read in file order; the first structure and the first movie become
 * the document's main ones, and later ones are added as ordinary objects. Header reading also
 * fills a container of global GUI properties, and readBond packs MRV bond attributes into an
 * integer flag word.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAnalysisBox;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class MrvImportStax extends CmlImportStax {

    /**
     * Null until a MarvinGUI section is read; set back to null when an MHead has no MarvinGUI
     * child, otherwise replaced by a new container filled from the mprop elements.
     */
    private MPropertyContainer globalGUIProperties;

    protected static final String[] MHEAD_TAG = {"MHead"};
    protected static final String[] MARVINGUI_TAG = {"MarvinGUI"};
    protected static final String[] MPROP_TAG = {"mprop"};

    /**
     * Refers to the same array object as CML_START_TAGS, so changing an element of either array
     * changes both.
     */
    protected static final String[] MRV_START_TAGS = CML_START_TAGS;

    /**
     * Each name here has its own branch in readMDocument, which picks the branch by exact,
     * case-sensitive local name.
     */
    protected static final String[] MDOCUMENT_SUBTAGS = {"MChemicalStruct",
            "propertyList", "MMoleculeMovie", "MPolyline", "MEFlow",
            "MRectangle", "MTextBox", "MBracket", "MNameTextBox",
            "MRoundedRectangle", "MEllipse", "MElectronContainer",
            "NoStructure", "MAnalysisBox"};

    /**
     * Children of MChemicalStruct handled by readChemicalStruct; Rgroup and RgroupBridge are
     * accepted only after a molecule or reaction.
     */
    protected static final String[] MAIN_STRUCT_TAGS = {"molecule", "reaction",
            "Rgroup", "RgroupBridge"};

    protected static final String[] RGROUP_PART_TAGS = {"molecule"};

    protected static final String[] MMOLECULEMOVIE_TAGS = {"MChemicalStruct"};

    protected static final String[] ARRAY_TAG = {"array"};
    protected static final String[] SCALAR_TAG = {"scalar"};

    // tags whose occurance is checked inside the bond element
    protected static final String[] BOND_ARRAY_SUBTAGS = {"bondStereo",
            "scalar"};

    /**
     * Electron containers collected while reading one MDocument; they are not added to the
     * document directly but handed to DocumentReader.endObjectReading. Reset to null at the start
     * of each MDocument, and stays null if the document has none.
     */
    private List<Object> melectronContainerPointVector;

    /**
     * Wraps the raw stream in an MrvInputStream before the CML importer sees it; the second
     * constructor also passes the character encoding to the superclass.
     */
    public MrvImportStax(InputStream inputStream) throws IOException {
        super(new MrvInputStream(inputStream));
    }

    public MrvImportStax(InputStream inputStream, String encoding) throws IOException {
        super(new MrvInputStream(inputStream), encoding);
    }

    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Global GUI properties of the MRV file.
     * @throws IOException if an error occurs during reading
     */
    public MPropertyContainer getGlobalGUIProperties() throws IOException {
        // The header is read lazily and at most once: readHeader is shared with readDocument, so
        // whichever runs first consumes the header and clears the flag. An XML error while reading
        // it is wrapped in an IOException.
        if (readHeader) {
            try {
                readHeader();
            } catch (XMLStreamException e) {
                throw new IOException("Xml format error in input header", e);
            }
            readHeader = false;
        }
        return globalGUIProperties;
    }

    public Molecule read() throws IOException {
        // Returns only the main molecule graph of the next document and drops its other objects;
        // returns null when no further document is found.
        MDocument doc = readDocument();
        if (doc != null) {
            return (Molecule)doc.getMainMoleculeGraph();
        } else {
            return null;
        }
    }

    protected MolInputStream openInputStream(InputStream inputStream) throws IOException {
        MolInputStream mis;
        // An existing MolInputStream is reused as is, keeping its own format setting; any other
        // stream is wrapped with the format name mrv.
        if (inputStream instanceof MolInputStream) {
            mis = (MolInputStream)inputStream;
        } else {
            mis = new MolInputStream(inputStream, "mrv");
        }
        return mis;
    }

    protected void readHeader() throws XMLStreamException, IOException {
        // Order matters: the Marvin header is looked for only after the CML part of the header has
        // been read.
        super.readHeader();
        readMarvinHeader();
    }

    private void readMarvinHeader() throws XMLStreamException, IOException {
        if (isStartingTagOfArrayIgnoreCase(MHEAD_TAG)) {
            // The MHead name is stored so that the error handling in readDocument can skip to its
            // end tag if reading fails inside the header.
            recordStartingTag = reader.getLocalName();

            nextTag();
            if (isStartingTagOfArrayIgnoreCase(MARVINGUI_TAG)) {
                readHeaderGUIProperties();
            } else {
                // Without a MarvinGUI element directly after MHead, getGlobalGUIProperties returns
                // null.
                globalGUIProperties = null;
            }

            // Unless the reader already sits on the MHead end tag, everything up to it is
            // consumed, so any other header content is ignored.
            if (!isEndingTagOfArrayIgnoreCase(MHEAD_TAG)) {
                readUntilEndTagOfIgnoreCase(MHEAD_TAG[0]);
            }
        }
    }

    private void readHeaderGUIProperties() throws XMLStreamException, IOException {
        int eventCode;
        // A fresh container for each MarvinGUI section; each mprop child sets one key in it.
        globalGUIProperties = new MPropertyContainer();
        eventCode = nextInArray(MPROP_TAG);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            readHeaderGUIProperty();
            // Skips to the end of the current mprop element, so any content nested inside it is
            // ignored.
            readUntilEndTagOfIgnoreCase(MPROP_TAG[0]);

            eventCode = nextInArray(MPROP_TAG);
        }
    }

    private void readHeaderGUIProperty() throws XMLStreamException, IOException {
        String key = null, xdType = null, value = null;
        // Attribute names are matched exactly and case-sensitively, other attributes are ignored,
        // and when a name repeats the last occurrence wins.
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (reader.getAttributeLocalName(i).equals("name")) {
                key = reader.getAttributeValue(i);
            } else if (reader.getAttributeLocalName(i).equals("dataType")) {
                xdType = reader.getAttributeValue(i);
            } else if (reader.getAttributeLocalName(i).equals("value")) {
                value = reader.getAttributeValue(i);
            }
        }

        // name and value are required, but dataType may be absent, in which case null is passed to
        // MPropHandler.stringToScalar.
        if (key == null) {
            throw new MolFormatException("Missing name attribute in mprop tag " +
                    "in GUI description."
            );
        }
        if (value == null) {
            throw new MolFormatException("Missing value attribute in mprop tag in GUI description.");
        }

        globalGUIProperties.set(key, MPropHandler.stringToScalar(xdType, value));
    }

    MDocument readDocument() throws MolFormatException, IOException {
        try {
            // The header is read only before the first document; later calls start directly at the
            // next record.
            if (readHeader) {
                readHeader();
                readHeader = false;
            }
            // Cleared before every document; whatever value it holds after readMRV is what
            // postProcessDocument receives.
            useSgroupAPO = false;
            MDocument doc = readMRV();
            // A null result means no further record was found, and it is returned without
            // post-processing.
            if (doc == null) return null;

            DocumentReader.postProcessDocument(doc, useSgroupAPO);
            return doc;
        } catch (XMLStreamException e) {
            throw new IOException("Xml format error in MRV input.", e);
        } catch (NullPointerException e) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException eXml) {
                throw new IOException("Xml format error in MRV input.", eXml);
            }

            throw new MolFormatException("Error in MRV import: essential information " +
                    "not found in input.",
                    e
            );
        } catch (IndexOutOfBoundsException e) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException eXml) {
                throw new IOException("Xml format error in MRV input.", eXml);
            }

            throw new MolFormatException("Error in MRV import: non-consistent " +
                    "arrays or indexing.",
                    e
            );
        } catch (MolFormatException e) {
            try {
                readUntilEndTagOf(recordStartingTag);
            } catch (XMLStreamException eXml) {
                throw new IOException("Xml format error in MRV input.", eXml);
            }

            throw e;
        }
    }

    private MDocument readMRV() throws XMLStreamException, IOException {
        try {
            // If no further start tag from MRV_START_TAGS is found, end of input is reported as
            // null.
            if (!readUntilTag(MRV_START_TAGS)) return null;

            // Stored before reading, so each catch in readDocument knows which end tag closes the
            // failed record.
            recordStartingTag = reader.getLocalName();
            if (reader.getLocalName().equals("MDocument")) {
                return readMDocument();
            } else {
                // Any other start tag is read as a bare CML molecule, which is then wrapped in a
                // new MDocument; both are marked as mrv input.
                Molecule mol = readCML();
                mol.setInputFormat("mrv");
                MDocument doc = new MDocument(mol);
                doc.setInputFormat("mrv");
                return doc;
            }
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    private MDocument readMDocument() throws XMLStreamException, IOException {
        int eventCode;
        MChemicalStruct mcs;
        // Placeholder main molecule. The first MChemicalStruct replaces it, while a document
        // without one keeps this empty molecule. It is also the molecule handed to every
        // MAnalysisBox.
        Molecule mol = new Molecule();
        mol.setInputFormat("mrv");
        MDocument doc = new MDocument(mol);
        doc.setInputFormat("mrv");
        boolean mainMolMovieAdded = false;
        boolean mainChemStructAdded = false;
        // These instance fields are cleared for each document; endObjectReading receives whatever
        // they hold after the loop.
        atomSetPointVector = null;
        eflowBasePointVector = null;
        melectronContainerPointVector = null;
        // Must run while the reader still sits on the MDocument start element, because it reads
        // that element's attributes before nextInArray moves on.
        readMDocumentSettings(doc);
        // Map from string keys to graphics objects, filled through initGraphicsObject and passed
        // to endObjectReading after the loop.
        Map<String, MObject> objHash = new HashMap<String, MObject>();
        eventCode = nextInArray(MDOCUMENT_SUBTAGS);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("MChemicalStruct")) {
                mcs = readChemicalStruct();
                // Only the first structure becomes the main molecule graph; the returned flag
                // makes later structures plain document objects.
                mainChemStructAdded = addChemStruct(doc, mcs, mainChemStructAdded);
            } else if (reader.getLocalName().equals("propertyList")) {
                readGUIProperties(doc);
            } else if (reader.getLocalName().equals("MMoleculeMovie")) {
                MMoleculeMovie mm = readMoleculeMovie();
                mainMolMovieAdded = addMoleculeMovie(doc, mm, mainMolMovieAdded);
            } else if (reader.getLocalName().equals("MPolyline")) {
                addGraphicsObject(doc, new MPolyline(), objHash);
            } else if (reader.getLocalName().equals("MEFlow")) {
                addGraphicsObject(doc, new MEFlow(), objHash);
            } else if (reader.getLocalName().equals("MRectangle")) {
                addGraphicsObject(doc, new MRectangle(), objHash);
            } else if (reader.getLocalName().equals("MTextBox")) {
                addGraphicsObject(doc, new MTextBox(), objHash);
            } else if (reader.getLocalName().equals("MBracket")) {
                addGraphicsObject(doc, new MBracket(), objHash);
            } else if (reader.getLocalName().equals("MNameTextBox")) {
                addGraphicsObject(doc, new MNameTextBox(), objHash);
            } else if (reader.getLocalName().equals("MRoundedRectangle")) {
                addGraphicsObject(doc, new MRoundedRectangle(), objHash);
            } else if (reader.getLocalName().equals("MElectronContainer")) {
                // Electron containers are initialised like other graphics objects but are not
                // added to the document here; they are kept for endObjectReading.
                MElectronContainer mec = new MElectronContainer();
                initGraphicsObject(mec, objHash);
                if (melectronContainerPointVector == null) {
                    melectronContainerPointVector = new ArrayList<Object>();
                }
                melectronContainerPointVector.add(mec);
            } else if (reader.getLocalName().equals("MEllipse")) {
                addGraphicsObject(doc, new MEllipse(), objHash);
            } else if (reader.getLocalName().equals("NoStructure")) {
                importNoStructure(doc);
            } else if (reader.getLocalName().equals("MAnalysisBox")) {
                addGraphicsObject(doc, new MAnalysisBox(mol), objHash);
            }

            eventCode = nextInArray(MDOCUMENT_SUBTAGS);
        }

        // Receives all objects and pointer vectors gathered above, once the MDocument loop has
        // ended.
        DocumentReader.endObjectReading(doc, objHash, atomSetPointVector,
                eflowBasePointVector, melectronContainerPointVector);
        return doc;
    }

    private void importNoStructure(MDocument doc) {
        // A missing coordinate makes Double.valueOf throw a NullPointerException, which
        // readDocument turns into a MolFormatException. A missing isSelected becomes false,
        // because Boolean.valueOf(null) is false. Example: x=1.5, y=0, z=0 gives DPoint3(1.5, 0,
        // 0).
        double x = Double.valueOf(reader.getAttributeValue(null, "x"));
        double y = Double.valueOf(reader.getAttributeValue(null, "y"));
        double z = Double.valueOf(reader.getAttributeValue(null, "z"));
        boolean isSelected = Boolean.valueOf(reader.getAttributeValue(null, "isSelected"));
        String molId = reader.getAttributeValue(null, "molRef");
        NoStructureMRVImporter.importNoStructure(doc, new DPoint3(x, y, z), molId, isSelected);
    }

    private boolean addChemStruct(MDocument doc, MChemicalStruct mcs, boolean isAlreadyAdded) {
        // The first non-null structure becomes the main molecule graph and is moved to the front.
        // After that, each structure is added as an ordinary object and the flag is returned
        // unchanged.
        if (!isAlreadyAdded && (mcs != null)) {
            Molecule mol = (Molecule)mcs.getMoleculeGraph();
            doc.setMainMoleculeGraph(mol);
            doc.moveMainMoleculeGraphToFront();
            return true;
        } else {
            doc.addObject(mcs);
            return isAlreadyAdded;
        }
    }

    private boolean addMoleculeMovie(MDocument doc, MMoleculeMovie mm, boolean isAlreadyAdded) {
        // Same first-wins rule as addChemStruct: the first movie becomes the document's molecule
        // movie, and later ones are added as objects.
        if (!isAlreadyAdded) {
            doc.setMoleculeMovie(mm);
            doc.moveMoleculeMovieToFront();
            return true;
        } else {
            doc.addObject(mm);
            return isAlreadyAdded;
        }
    }

    private void addGraphicsObject(MDocument doc, MObject object,
            Map<String, MObject> objHash
    ) throws MolFormatException, XMLStreamException {
        initGraphicsObject(object, objHash);
        doc.addObject(object);
    }

    private void readGUIProperties(MDocument doc) throws XMLStreamException {
        int size;
        int eventCode;
        MProp prop = null;
        eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            // dictRef is compared with the key passed through modifyPropertyKeyCallback, which in
            // this class returns the key unchanged, so dictRef must equal viewEulerAngles exactly.
            if ((modifyPropertyKeyCallback("viewEulerAngles")).
                    equals(reader.getAttributeValue(null, "dictRef"))) {
                if (nextInArray(ARRAY_TAG) == XMLStreamConstants.START_ELEMENT) {
                    // Without a size attribute no property is stored, but the rest of the property
                    // is still skipped. reader.next() moves to the text event, which
                    // MDoubleArrayProp parses using the given size; for example, size=3 with three
                    // numbers in the text.
                    if (reader.getAttributeValue(null, "size") != null) {
                        size = Integer.valueOf(reader.getAttributeValue(null, "size"));
                        reader.next();
                        prop = new MDoubleArrayProp(reader.getText(), size, -1);
                        doc.properties().set("viewEulerAngles", prop);
                    }
                    readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
                }
            } else if ((modifyPropertyKeyCallback("scale")).
                    equals(reader.getAttributeValue(null, "dictRef"))) {
                if (nextInArray(SCALAR_TAG) == XMLStreamConstants.START_ELEMENT) {
                    // reader.next() moves from the scalar start tag to its text, which MDoubleProp
                    // parses; the result is stored under scale.
                    reader.next();
                    prop = new MDoubleProp(reader.getText());
                    doc.properties().set("scale", prop);
                    readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
                }
            } else {
                // Properties with any other dictRef are skipped whole.
                readUntilEndTagOf(PROPERTYLIST_SUB_SUBTAGS[0]);
            }

            eventCode = nextInArray(PROPERTYLIST_SUB_SUBTAGS);
        }
    }

    private MMoleculeMovie readMoleculeMovie() throws XMLStreamException, IOException {
        int eventCode;
        // Each MChemicalStruct child contributes its molecule graph, one entry per child in file
        // order; an empty movie yields a zero-length array.
        List<MoleculeGraph> vmols = new ArrayList<MoleculeGraph>();
        MChemicalStruct mcs;
        eventCode = nextInArray(MMOLECULEMOVIE_TAGS);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            mcs = readChemicalStruct();
            vmols.add(mcs.getMoleculeGraph());

            eventCode = nextInArray(MMOLECULEMOVIE_TAGS);
        }

        Molecule[] mols = new Molecule[vmols.size()];
        vmols.toArray(mols);

        return new MMoleculeMovie(mols);
    }

    private MChemicalStruct readChemicalStruct() throws XMLStreamException, IOException {
        MChemicalStruct mcs = null;
        RxnMolecule rxn;
        int eventCode;
        Molecule mol = null;
        // A later molecule or reaction replaces an earlier one, so the struct reflects the last
        // one read, plus any R-groups and bridges that follow it.
        eventCode = nextInArray(MAIN_STRUCT_TAGS);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("molecule")) {
                mol = readMolecule();
                mol.setInputFormat("mrv");
                mcs = new MChemicalStruct(mol);
            } else if (reader.getLocalName().equals("reaction")) {
                rxn = readReaction();
                rxn.setInputFormat("mrv");
                mol = rxn;
                mcs = new MChemicalStruct(rxn);
            } else if (reader.getLocalName().equals("Rgroup")) {
                // R-group parts attach to the struct built so far, so a molecule or reaction must
                // come first.
                if (mcs == null) {
                    throw new MolFormatException("<molecule> or <reaction> tag " +
                            "must precede <Rgroup>"
                    );
                }
                // readRgroup may return a new MChemicalStruct wrapping an RgMolecule, so mol is
                // taken from the returned struct.
                mcs = readRgroup(mcs);
                mol = (Molecule)mcs.getMoleculeGraph();
            } else if (reader.getLocalName().equals("RgroupBridge")) {
                if (mcs == null) {
                    throw new MolFormatException("<molecule> or <reaction> tag " +
                            "must precede <RgroupBridge>"
                    );
                }
                mcs = readRgroupBridge(mcs);
                mol = (Molecule)mcs.getMoleculeGraph();
            }

            eventCode = nextInArray(MAIN_STRUCT_TAGS);
        }

        // Coordinate revalidation and fixBeilsteinRDF apply only to the last molecule graph set
        // above, which after R-groups is the RgMolecule.
        if (mol != null) {
            mol.revalidateCoordDependentProps();
            MolImportUtil.fixBeilsteinRDF(mol);
        }

        // An MChemicalStruct with no recognised child yields an empty mrv molecule instead of
        // null, so callers always get a struct.
        if (mcs == null) {
            mol = new Molecule();
            mol.setInputFormat("mrv");
            return new MChemicalStruct(mol);
        }
        return mcs;
    }

    private MChemicalStruct readRgroupBridge(MChemicalStruct mcs) throws IOException, XMLStreamException {
        // Example: rgroupBridgeId="1,2" and rgroupIndex="0" add bridge (1, 2) at index 0. A
        // missing attribute leads to a NullPointerException, and fewer than two ids to an index
        // error; readDocument maps both to a MolFormatException.
        mcs = initRgMolecule(mcs);
        RgMolecule rgmol = (RgMolecule)mcs.getMoleculeGraph();

        String bridgeIds = reader.getAttributeValue(null, "rgroupBridgeId");
        String[] bridgeIdArray = bridgeIds.split(",");
        int rgId1 = Integer.valueOf(bridgeIdArray[0]);
        int rgId2 = Integer.valueOf(bridgeIdArray[1]);
        int index = Integer.valueOf(reader.getAttributeValue(null, "rgroupIndex"));

        RgMoleculeUtil.addRgroupBridgeReference(rgmol, index, new RgroupBridgeId(rgId1, rgId2));
        nextInArray(MAIN_STRUCT_TAGS);

        return mcs;
    }

    private MChemicalStruct readRgroup(MChemicalStruct mcs) throws XMLStreamException, IOException {
        int eventCode;
        // An existing RgMolecule is reused, so several Rgroup elements accumulate in one
        // structure.
        mcs = initRgMolecule(mcs);
        RgMolecule rgmol = (RgMolecule)mcs.getMoleculeGraph();

        int id = readRgroupId(reader.getAttributeValue(null, "rgroupID"));

        // thenR, restH and rlogicRange are read once and passed to setRlogic, possibly null, for
        // each member read below.
        String thenR = reader.getAttributeValue(null, "thenR");
        String restH = reader.getAttributeValue(null, "restH");
        String rlogicRange = reader.getAttributeValue(null, "rlogicRange");

        Molecule m;
        eventCode = nextInArray(RGROUP_PART_TAGS);
        // Each molecule child becomes one member of R-group id, and setRlogic is called again
        // after every member with the same values.
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            m = readMolecule();
            m.setInputFormat("mrv");
            rgmol.addRgroup(id, m);
            MoleculeReader.setRlogic(rgmol, id, thenR, restH, rlogicRange);

            eventCode = nextInArray(RGROUP_PART_TAGS);
        }

        return mcs;
    }

    private int readRgroupId(String rgroupId) throws MolFormatException {
        int id = 0;
        try {
            // Example: "3" gives 3. A missing attribute reaches parseInt as null, which throws a
            // NumberFormatException, so the message names Rgroup ID "null".
            id = Integer.parseInt(rgroupId);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Rgroup ID \"" + rgroupId + "\" " +
                    "is not an integer"
            );
        }

        return id;
    }

    private MChemicalStruct initRgMolecule(MChemicalStruct mcs) {
        Molecule mol = (Molecule)mcs.getMoleculeGraph();
        MChemicalStruct rgChemStruct = mcs;
        // An existing RgMolecule is returned as is. Otherwise the current molecule becomes the
        // root of a new RgMolecule that copies its dimension, and a new struct wraps it, so
        // callers must use the returned struct.
        if (!(mol instanceof RgMolecule)) {
            RgMolecule rgmol = new RgMolecule();
            rgmol.setInputFormat("mrv");
            rgmol.setDim(mol.getDim());
            rgmol.setRoot(mol);
            rgChemStruct = new MChemicalStruct(rgmol);
        }

        return rgChemStruct;
    }

    private void readMDocumentSettings(MDocument doc) throws MolFormatException {
        // Colour, font and line-thickness sets are parsed from attributes of the MDocument start
        // element and applied to doc; absent attributes are passed on as null.
        int[][] atomSetRGB = DocumentReader.readSetRGB(
                reader.getAttributeValue(null, "atomSetRGB"),
                "atomSetRGB", 1);
        DocumentReader.setAtomSetRGB(doc, atomSetRGB);

        Map atomSetFont = PropertyReader.readSetFont(
                reader.getAttributeValue(null, "atomSetFont"),
                "atomSetFont");
        DocumentReader.setAtomSetFont(doc, atomSetFont);

        int[][] bondSetRGB = DocumentReader.readSetRGB(
                reader.getAttributeValue(null
                , "bondSetRGB"), "bondSetRGB", 1);
        DocumentReader.setBondSetRGB(doc, bondSetRGB);

        int[][] extraLabelSetRGB = DocumentReader.readSetRGB(reader.getAttributeValue(null, "extraLabelSetRGB"),
                "extraLabelSetRGB", 2);
        DocumentReader.setExtraLabelSetRGB(doc, extraLabelSetRGB);

        Map bondSetLT = PropertyReader.readSetLT(
                reader.getAttributeValue(null, "bondSetLineThickness"),
                "bondSetLineThickness");
        DocumentReader.setBondSetThickness(doc, bondSetLT);

        // Page settings come from the same start element, so this call has to run before the
        // reader moves on.
        readPageSetting(doc.getPageSettings());
    }

    private void readPageSetting(PageSettings pageSettings) throws MolFormatException {
        // These four setters receive the raw attribute, possibly null. Size and margin values
        // below change only when their attribute is present and otherwise keep their current
        // values.
        DocumentReader.setPageEnabled(pageSettings, reader.getAttributeValue(null, "multipageEnabled"));
        DocumentReader.setSelectedPage(pageSettings, reader.getAttributeValue(null, "multipageSelectedPage"));
        DocumentReader.setColumnCount(pageSettings, reader.getAttributeValue(null, "multipageColumnCount"));
        DocumentReader.setRowCount(pageSettings, reader.getAttributeValue(null, "multipageRowCount"));
        if (reader.getAttributeValue(null, "multipageWidth") != null) {
            pageSettings.setWidth(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageWidth"),
                    "multipageWidth"));
        }
        if (reader.getAttributeValue(null, "multipageHeight") != null) {
            pageSettings.setHeight(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageHeight"),
                    "multipageHeight"));
        }
        if (reader.getAttributeValue(null, "multipageLeft") != null) {
            pageSettings.setLeftMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageLeft"),
                    "multipageLeft"));
        }
        if (reader.getAttributeValue(null, "multipageRight") != null) {
            pageSettings.setRightMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageRight"),
                    "multipageRight"));
        }
        if (reader.getAttributeValue(null, "multipageTop") != null) {
            pageSettings.setTopMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageTop"),
                    "multipageTop"));
        }
        if (reader.getAttributeValue(null, "multipageBottom") != null) {
            pageSettings.setBottomMargin(PropertyReader.readDoubleValue(
                    reader.getAttributeValue(null, "multipageBottom"),
                    "multipageBottom"));
        }
    }

    @Override
    protected String modifyPropertyKeyCallback(String key) {
        return key;
    }

    @Override
    protected String getParityValue(String readParityValue) {
        // Without a file format version, parity 1 and -1 are swapped, so "1" becomes "-1"; other
        // values such as "0" pass through. With a version set, the value is kept as read.
        if (fileFormatVersion == null) {
            return readParityValue.equals("1") ? "-1" : readParityValue.equals("-1") ? "1"
                    : readParityValue;
        } else {
            return readParityValue;
        }
    }

    @Override
    protected void readBond(ParsedData parsedData
    ) throws MolFormatException, XMLStreamException {
        int eventCode;
        String atomRef1 = null;
        String atomRef2 = null;
        // All bond attributes are taken from the start tag before any child is read, because
        // nextInArray moves the reader past it.
        String bondId = reader.getAttributeValue(null, "id");
        String sOrder = reader.getAttributeValue(null, "order");
        String sConvention = reader.getAttributeValue(null, "convention");
        String sQueryType = reader.getAttributeValue(null, "queryType");
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        String[] dbBondStereoProps = null;
        int flags = 0;
        String atomRefs2 = reader.getAttributeValue(null, "atomRefs2");
        String sTopology = reader.getAttributeValue(null, "topology");
        String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String mrvReactingCenter = reader.getAttributeValue(null, "mrvReactingCenter");
        String mrvBold = reader.getAttributeValue(null, "mrvBold");
        String mrvHashed = reader.getAttributeValue(null, "mrvHashed");

        if (atomRefs2 != null) {
            // atomRefs2 is split on whitespace; for example, "a1 a2" gives a1 and a2. Fewer than
            // two tokens leave a null ref, which is reported only after the children have been
            // consumed.
            StringTokenizer st = new StringTokenizer(atomRefs2);
            atomRef1 = st.hasMoreTokens() ? st.nextToken() : null;
            atomRef2 = st.hasMoreTokens() ? st.nextToken() : null;
        }
        if (sOrder != null) {
            // Each BondReader step takes the flags built so far and returns the updated word.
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
        if (mrvSetSeq != null) {
            // The set sequence goes into bits 24 to 29, and the mask 0xC0FFFFFF clears those six
            // bits first. Example: mrvSetSeq="3" gives k << 24 = 0x03000000. A non-numeric value
            // throws a NumberFormatException.
            int k = Integer.parseInt(mrvSetSeq);
            flags = (flags & 0xC0FFFFFF) | (k << 24);
        }
        if (mrvReactingCenter != null) {
            flags = BondReader.readReactingCenterProperty(
                    mrvReactingCenter, flags);
        }
        if (mrvBold != null) {
            // Bold sets bit 30 (0x40000000); false leaves the word unchanged.
            boolean bold = Boolean.parseBoolean(mrvBold);
            if (bold) {
                flags = (flags & 0xBFFFFFFF) | 0x40000000;
            }
        }
        if (mrvHashed != null) {
            // Hashed sets bit 31 (0x80000000), which makes the int negative; false leaves the word
            // unchanged.
            if (Boolean.parseBoolean(mrvHashed)) {
                flags = (flags & 0x7FFFFFFF) | 0x80000000;
            }
        }

        eventCode = nextInArray(BOND_ARRAY_SUBTAGS);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            if (reader.getLocalName().equals("bondStereo")) {
                String conv = reader.getAttributeValue(null, "convention");
                String val = reader.getAttributeValue(null, "conventionValue");
                // When both convention attributes are present, the stereo value is taken from them
                // and any element text is not used.
                if ((conv != null) && (val != null)) {
                    flags = BondReader.readStereoValue(flags, conv, val);
                } else {
                    String atomRefs4 = reader.getAttributeValue(null, "atomRefs4");

                    // Otherwise the stereo value is the element text. With atomRefs4 it becomes a
                    // double bond stereo description kept apart from the flags; without it, the
                    // text is merged into the flags.
                    eventCode = reader.next();
                    String s = readElementValue();
                    if (s == null) {
                        throw new MolFormatException("Missing stereo value in " +
                                "atom stereo description"
                        );
                    }
                    s = s.trim();

                    if (atomRefs4 != null) {
                        String[] refs = AtomReader.getRefsArray(atomRefs4);
                        dbBondStereoProps = BondReader.readDbBondStereo(refs, s);
                    } else {
                        flags = BondReader.setStereoValue(flags, s);
                    }
                }

                // Skips to the end of bondStereo so that the next nextInArray call starts after
                // it.
                readUntilEndTagOf("bondStereo");
            } else if (reader.getLocalName().equals("scalar")) {
                // Records the index this bond will receive: the bond is appended to
                // bondAtomRefs1Array only after this loop, so the current size is its future
                // position. Example: with five bonds stored, the property is tied to index 5.
                parsedData.bondPropertyIdArray.add(
                        parsedData.bondAtomRefs1Array.size());
                PropertyReader.readBondProperties(
                        reader.getAttributeValue(null, "title"),
                        reader.getAttributeValue(null, "dataType"),
                        reader.getElementText(), parsedData
                );
            }

            eventCode = nextInArray(BOND_ARRAY_SUBTAGS);
        }

        // Both atom refs are required; the check comes after the child loop, so the bond's
        // children are already consumed when it fails.
        if ((atomRef1 == null) || (atomRef2 == null)) {
            throw new MolFormatException("Less than two atomRefs defined");
        }

        // The parallel arrays are appended together, so they share one index per bond.
        parsedData.bondAtomRefs1Array.add(atomRef1);
        parsedData.bondAtomRefs2Array.add(atomRef2);
        parsedData.bondFlagsArray.add(flags);
        parsedData.bondIndicesArray.add(bondId);
        Object[] xprops = new Object[dbBondStereoProps == null ? 1 : 2]; // new object array of length 1 or 2
        // Slot 0 always holds mrvQueryProps, possibly null; the second slot exists only when
        // double bond stereo was read.
        xprops[0] = mrvQueryProps;
        if (xprops.length > 1) {
            xprops[1] = dbBondStereoProps;
        }
        parsedData.bondXPropsArray.add(xprops);

    }
}
