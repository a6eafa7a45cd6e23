/*
 * Reads Marvin MRV XML into an MDocument. A root element named cml has its header and GUI settings
 * read first, then only its first MDocument, molecule or reaction child. Any other root is read
 * directly as one of those element kinds. A full MDocument is walked child by child: the first
 * chemical structure becomes the main molecule graph and the first movie becomes the document's
 * movie. Graphics objects are built into a shared id map, and MElectronContainer objects are held
 * back; both are handed with the inherited point lists to DocumentReader.endObjectReading. Bond
 * elements are decoded into a packed int of flags plus parallel lists in ParsedData.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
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
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MrvImport extends CMLImport {
    /**
     * Collects the MElectronContainer objects of one readMDocument call, in document order; it is
     * reset at the start of each call and stays null when the document has none.
     */
    private List<Object> melectronPointVector;

    public boolean isDocumentImporter() {
        return true;
    }

    @Override
    protected void readDocument(Document doc, MDocument mdoc) throws MolFormatException {
        // The input format is recorded before any content is read, so it is already set even if
        // reading later throws.
        mdoc.setInputFormat("mrv");
        readMRV(doc.getDocumentElement(), mdoc);
    }

    private void readHeadlessMRV(Element elem, MDocument mdoc) throws MolFormatException {
        // Tag names are lowercased, so on this path "MDocument" and "reactionScheme" match
        // case-insensitively, unlike the exact matches in readMRV.
        String name = elem.getTagName().toLowerCase();
        Node nd = elem;
        if (name.equals("mdocument")) {
            readMDocument(nd, mdoc);
        } else {
            // The current main graph is reused only when its kind fits the element: a molecule
            // replaces a reaction graph with a new Molecule, and a reaction or scheme replaces a
            // non-reaction graph with a new RxnMolecule.
            Molecule mol = (Molecule) mdoc.getMainMoleculeGraph();
            if (name.equals("molecule")) {
                if (mol instanceof RxnMolecule) {
                    mol = new Molecule();
                    mdoc.setMainMoleculeGraph(mol);
                }
                readMolecule(nd, mol);
            } else if (name.equals("reactionscheme")) {
                if (!(mol instanceof RxnMolecule)) {
                    mol = new RxnMolecule();
                    mdoc.setMainMoleculeGraph(mol);
                }
                readReactionScheme(nd, (RxnMolecule) mol);
            } else if (name.equals("reaction")) {
                if (!(mol instanceof RxnMolecule)) {
                    mol = new RxnMolecule();
                    mdoc.setMainMoleculeGraph(mol);
                }
                readReaction(nd, (RxnMolecule) mol);
            } else {
                // Any other root tag is ignored and leaves the document unchanged.
                return;
            }
        }
    }

    private void readMRV(Element elem, MDocument mdoc) throws MolFormatException {
        if (!elem.getTagName().equals("cml")) {
            readHeadlessMRV(elem, mdoc);
            return;
        }

        // readHeader must run before the children are read, because the parity conversion in
        // getParityValue depends on the inherited fileFormatVersion.
        readHeader(elem);
        NodeList nodes = elem.getChildNodes();
        if (nodes.getLength() != 0) {
            Node nd = nodes.item(0);
            // header nodes precede the first document, molecule or reaction node
            for (; nd != null &&
                    !nd.getNodeName().equals("MDocument") &&
                    !nd.getNodeName().equals("molecule") &&
                    !nd.getNodeName().startsWith("reaction");
                 nd = nd.getNextSibling()) {
                readMHead(nd, elem, mdoc);
            }

            // Only the first content node is read; any later MDocument, molecule or reaction
            // siblings of the cml element are not visited on this path.
            if (nd == null) {
                return;
            } else if (nd.getNodeName().equals("MDocument")) {
                readMDocument(nd, mdoc);
                return;
            } else {
                Molecule mol = (Molecule) mdoc.getMainMoleculeGraph();
                if (nd.getNodeName().equals("molecule")) {
                    if (mol instanceof RxnMolecule) {
                        mol = new Molecule();
                        mdoc.setMainMoleculeGraph(mol);
                    }
                    readMolecule(nd, mol);
                } else if (nd.getNodeName().equals("reactionScheme")) {
                    if (!(mol instanceof RxnMolecule)) {
                        mol = new RxnMolecule();
                        mdoc.setMainMoleculeGraph(mol);
                    }
                    readReactionScheme(nd, (RxnMolecule) mol);
                } else if (nd.getNodeName().equals("reaction")) {
                    if (!(mol instanceof RxnMolecule)) {
                        mol = new RxnMolecule();
                        mdoc.setMainMoleculeGraph(mol);
                    }
                    readReaction(nd, (RxnMolecule) mol);
                } else {
                    // A node whose name starts with "reaction" but is neither "reaction" nor
                    // "reactionScheme" stops the header loop and is then ignored.
                    return;
                }
            }
        }
    }

    /**
     * Only an MHead node triggers work, and the MarvinGUI element is looked up in the whole cml
     * element, not only in this node, taking the first one found.
     */
    private void readMHead(Node nd, Element elem, MDocument mdoc) {
        if (nd.getNodeName().equals("MHead")) {
            NodeList nl = elem.getElementsByTagName("MarvinGUI");
            MPropertyContainer guiprop = new MPropertyContainer();
            try {
                MHeader.readMarvinGUI(nl.item(0), guiprop);
                // New GUI properties are merged into an existing container key by key, so a key
                // present in both ends up with the newly read value.
                if (mdoc.getGUIPropertyContainer() == null) {
                    mdoc.setGUIPropertyContainer(guiprop);
                } else {
                    for (String key : guiprop.getKeys()) {
                        mdoc.getGUIPropertyContainer().set(key, guiprop.get(key));
                    }
                }
            } catch (SAXException ex) {

            }
        }
    }

    /**
     * Builds the whole document from an MDocument element. Page and set-style settings are read
     * first, then each element child in order. The first MChemicalStruct that yields a graph
     * becomes the main graph, and the first MMoleculeMovie becomes the movie. Later ones and other
     * graphics are added as plain objects, while electron containers are deferred. Any
     * IllegalArgumentException, which includes NumberFormatException from numeric attributes, is
     * rethrown as a MolFormatException.
     */
    private void readMDocument(Node nd, MDocument mdoc)
            throws MolFormatException {
        boolean mainadded = false;
        boolean mainmmmadded = false;
        // The inherited point lists and the electron list are cleared so a second call does not
        // carry over objects from an earlier document.
        atomSetPointVector = null;
        eflowBasePointVector = null;
        melectronPointVector = null;
        readMDocumentSettings(nd, mdoc);

        // Counts MChemicalStruct elements so that only the first one may reuse the document's
        // existing main graph; later ones pass null and get fresh graphs.
        int nmcs = 0;
        NodeList nl = nd.getChildNodes();
        // Keyed by string and shared by every initGraphicsObject call in this loop, then passed to
        // endObjectReading once all children are read.
        Map<String, MObject> objHash = new HashMap<String, MObject>();

        try {
            for (int i = 0; i < nl.getLength(); ++i) {
                Node child = nl.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    MObject mo = null;
                    Molecule mol = null;
                    MMoleculeMovie mmm = null;
                    String name = child.getNodeName();

                    if (name.equals("MChemicalStruct")) {
                        MoleculeGraph m = nmcs == 0 ? mdoc.getMainMoleculeGraph() : null;
                        // A main graph that is not a Molecule, or a null one, is not reused.
                        if (!(m instanceof Molecule)) {
                            m = null;
                        }
                        ++nmcs;
                        MChemicalStruct mcs = readChemicalStruct(child, (Molecule) m);
                        mo = mcs;
                        if (mcs != null) {
                            mol = (Molecule) mcs.getMoleculeGraph();
                        }
                        MolImportUtil.fixBeilsteinRDF(mol);
                    } else if (name.equals("propertyList")) {
                        NodeList nl2 = child.getChildNodes();
                        MProp prop = null;
                        for (int x = 0; x < nl2.getLength(); x++) {
                            if (nl2.item(x).getNodeName().equals("property")) {
                                if (nl2.item(x).getAttributes().getNamedItem("dictRef") != null) {
                                    String key = nl2.item(x).getAttributes().getNamedItem("dictRef").getNodeValue();
                                    // Only the viewEulerAngles and scale keys are stored;
                                    // properties with other dictRef values are skipped without
                                    // error.
                                    if (key.equals("viewEulerAngles")) {
                                        Node nd2 = getNodeWithName(nl2.item(x).getChildNodes(), "array");
                                        if (nd2.getAttributes().getNamedItem("size") != null) {
                                            // The size attribute is parsed as an integer, and a
                                            // non-integer value throws NumberFormatException,
                                            // which the catch below turns into a
                                            // MolFormatException.
                                            Integer size = new Integer(nd2.getAttributes().getNamedItem("size").getNodeValue());
                                            prop = new MDoubleArrayProp(nd2.getFirstChild().getNodeValue(), size, -1);
                                            mdoc.properties().set(key, prop);
                                        } else {
                                            throw new MolFormatException("No valid \"size\" attribute for viewEulerAngles property");
                                        }
                                    }

                                    if (key.equals("scale")) {
                                        Node nd2 = getNodeWithName(nl2.item(x).getChildNodes(), "scalar");
                                        prop = new MDoubleProp(nd2.getFirstChild().getNodeValue());
                                        mdoc.properties().set("scale", prop);
                                    }
                                } else {
                                    // A property element without a dictRef attribute aborts the
                                    // whole import.
                                    throw new MolFormatException("No valid property found");
                                }
                            }
                        }
                    } else if (name.equals("MMoleculeMovie")) {
                        mmm = readMoleculeMovie(child);
                        mo = mmm;
                    } else if (name.equals("MPolyline")) {
                        mo = new MPolyline();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MEFlow")) {
                        mo = new MEFlow();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MRectangle")) {
                        mo = new MRectangle();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MTextBox")) {
                        mo = new MTextBox();
                        // Text boxes are the only objects initialised with the document as well as
                        // the object map.
                        initGraphicsObject(child, mdoc, mo, objHash);
                    } else if (name.equals("MReactionSign")) {
                        mo = new MReactionSign();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MBracket")) {
                        mo = new MBracket();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MNameTextBox")) {
                        mo = new MNameTextBox();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MRoundedRectangle")) {
                        mo = new MRoundedRectangle();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MEllipse")) {
                        mo = new MEllipse();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("MElectronContainer")) {
                        mo = new MElectronContainer();
                        initGraphicsObject(child, mo, objHash);
                    } else if (name.equals("NoStructure")) {
                        importNoStructure(mdoc, child);
                    }

                    // Checked outside the else-if chain above, with the mol of this iteration.
                    if (name.equals("MAnalysisBox")) {
                        mo = new MAnalysisBox(mol);
                        initGraphicsObject(child, mo, objHash);
                    }

                    if (mo != null) {
                        // mainadded and mainmmmadded make only the first structure and the first
                        // movie special; a second MChemicalStruct falls through to addObject as an
                        // ordinary object.
                        if (mol != null && !mainadded) {
                            mdoc.setMainMoleculeGraph(mol);
                            mdoc.moveMainMoleculeGraphToFront();
                            mainadded = true;
                        } else if (mmm != null && !mainmmmadded) {
                            mdoc.setMoleculeMovie(mmm);
                            mdoc.moveMoleculeMovieToFront();
                            mainmmmadded = true;
                        } else if (name.equals("MElectronContainer")) {
                            // Electron containers are not added to the document here; they are
                            // passed to endObjectReading with the other deferred lists.
                            if (melectronPointVector == null) {
                                melectronPointVector = new ArrayList<Object>();
                            }
                            melectronPointVector.add(mo);
                        } else {
                            mdoc.addObject(mo);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new MolFormatException(ex);
        }

        DocumentReader.endObjectReading(mdoc, objHash, atomSetPointVector,
                eflowBasePointVector, melectronPointVector);
    }

    /**
     * Reads the x, y, z, isSelected and molRef attributes of a NoStructure element and hands the
     * point and reference to NoStructureMRVImporter. A missing isSelected reads as false through
     * Boolean.valueOf. A malformed coordinate throws NumberFormatException, which readMDocument
     * rethrows as a MolFormatException.
     */
    private void importNoStructure(MDocument mdoc, Node child) {
        double x = Double.valueOf(getTagProperty(child, "x"));
        double y = Double.valueOf(getTagProperty(child, "y"));
        double z = Double.valueOf(getTagProperty(child, "z"));
        boolean isSelected = Boolean.valueOf(getTagProperty(child, "isSelected"));
        String molId = getTagProperty(child, "molRef");
        NoStructureMRVImporter.importNoStructure(mdoc, new DPoint3(x, y, z), molId, isSelected);
    }

    /**
     * Returns the first direct child whose node name matches exactly, or null when no child has
     * that name; deeper descendants are not searched.
     */
    private Node getNodeWithName(NodeList nList, String name) {
        for (int i = 0; i < nList.getLength(); i++) {
            Node actNode = nList.item(i);
            if (actNode.getNodeName().equals(name)) {
                return actNode;
            }
        }
        return null;
    }

    /**
     * Applies the atom, bond and extra-label color sets, the atom font set and the bond line
     * thickness set from attributes of the MDocument element, then the multipage settings. Each
     * value is passed to the readers as read, including when the attribute is absent.
     */
    private void readMDocumentSettings(Node elem, MDocument msd)
            throws MolFormatException {
        String val = getTagProperty(elem, "atomSetRGB");
        int[][] atomSetRGB = DocumentReader.readSetRGB(val, "atomSetRGB", 1);
        DocumentReader.setAtomSetRGB(msd, atomSetRGB);
        val = getTagProperty(elem, "atomSetFont");
        Map<Integer, MFont> atomSetFont = PropertyReader.readSetFont(val, "atomSetFont");
        DocumentReader.setAtomSetFont(msd, atomSetFont);
        val = getTagProperty(elem, "bondSetRGB");
        int[][] bondSetRGB = DocumentReader.readSetRGB(val, "bondSetRGB", 1);
        DocumentReader.setBondSetRGB(msd, bondSetRGB);
        val = getTagProperty(elem, "extraLabelSetRGB");
        int[][] extraLabelSetRGB = DocumentReader.readSetRGB(val, "extraLabelSetRGB", 2);
        DocumentReader.setExtraLabelSetRGB(msd, extraLabelSetRGB);
        val = getTagProperty(elem, "bondSetLineThickness");
        Map<Integer, Double> bondSetLT = PropertyReader.readSetLT(val, "bondSetLineThickness");
        DocumentReader.setBondSetThickness(msd, bondSetLT);
        readPageSetting(elem, msd.getPageSettings());
    }

    /**
     * Builds an MChemicalStruct from the children of an MChemicalStruct element. Only the first
     * molecule, reaction or reactionScheme child is read, since later ones are skipped once mol is
     * set. Rgroup and RgroupBridge children must come after it and wrap its graph in an
     * RgMolecule. The given m is reused when its kind fits, and null means every graph is created
     * fresh.
     */
    private MChemicalStruct readChemicalStruct(Node elem, Molecule m)
            throws MolFormatException {
        MChemicalStruct mcs = null;
        Molecule mol = null;
        NodeList nl = elem.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node child = nl.item(i);
            String name = child.getNodeName();
            if (name.equals("molecule")) {
                if (mol == null) {
                    // A reaction graph is never reused for a plain molecule, so the molecule gets
                    // a new graph instead.
                    if (m == null || (m instanceof RxnMolecule)) {
                        mol = new Molecule();
                    } else {
                        mol = m;
                    }
                    mol.clearForImport("mrv");
                    readMolecule(child, mol);
                    mcs = new MChemicalStruct(mol);
                }
            } else if (name.equals("reaction") ||
                    name.equals("reactionScheme")) {
                if (mol == null) {
                    RxnMolecule rxn;
                    if (m == null) {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RxnMolecule) {
                        rxn = (RxnMolecule) m;
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RgMolecule) {
                        RgMolecule rmol = (RgMolecule) m;
                        if (rmol.getRoot() instanceof RxnMolecule) {
                            rxn = (RxnMolecule) rmol.getRoot();
                        } else {
                            rxn = new RxnMolecule();
                            MolImportUtil.addProperties(rxn.properties(), rmol.getRoot().properties());
                            rmol.setRoot(rxn);
                        }
                    } else {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                        // m is replaced here so the result below wraps the new reaction rather
                        // than the plain molecule passed in.
                        m = rxn;
                    }

                    if (name.equals("reactionScheme")) {
                        readReactionScheme(child, rxn);
                    } else {
                        readReaction(child, rxn);
                    }

                    if (m == null) {
                        mol = rxn;
                        mcs = new MChemicalStruct(rxn);
                    } else {
                        // When m was reused, the struct wraps m itself, which for an RgMolecule is
                        // the wrapper holding the reaction as root.
                        mol = m;
                        mcs = new MChemicalStruct(m);
                    }
                }
            } else if (name.equals("Rgroup")) {
                if (mcs == null) {
                    throw new MolFormatException("<molecule> or <reaction> tag must precede <Rgroup>");
                }
                mcs = readRgroup(child, mcs);
                // mol follows the wrapper graph, so the final revalidation below runs on the
                // RgMolecule rather than its root.
                mol = (Molecule) mcs.getMoleculeGraph();
            } else if (name.equals("RgroupBridge")) {
                if (mcs == null) {
                    throw new MolFormatException("<molecule> or <reaction> tag must precede <RgroupBridge>");
                }
                mcs = readRgroupBridge(child, mcs);
                mol = (Molecule) mcs.getMoleculeGraph();
            }
        }
        if (mol != null) {
            // Coordinate-dependent properties are recomputed once, after all R-group parts have
            // been attached, on whichever graph the struct finally holds.
            mol.revalidateCoordDependentProps();
        }
        return mcs;
    }

    /**
     * Reads an R-group bridge from a comma-separated rgroupBridgeId attribute and an integer
     * rgroupIndex. For example "1,2" with index 0 adds a bridge between R-groups 1 and 2 at index
     * 0 of the R-group molecule. Fewer than two ids cause ArrayIndexOutOfBoundsException, reported
     * as a missing comma; ids beyond the second are ignored.
     */
    private MChemicalStruct readRgroupBridge(Node node, MChemicalStruct mChemicalStruct) throws MolFormatException {
        mChemicalStruct = initRgMChemicalStruct(mChemicalStruct);
        RgMolecule rgMol = (RgMolecule) mChemicalStruct.getMoleculeGraph();

        String rgroupIds = getTagProperty(node, "rgroupBridgeId");
        String[] rgroupIdArray = rgroupIds.split(",");

        try {
            final Integer rgId1 = Integer.valueOf(rgroupIdArray[0]);
            final Integer rgId2 = Integer.valueOf(rgroupIdArray[1]);

            RgroupBridgeId bridgeId = new RgroupBridgeId(rgId1, rgId2);

            int index = Integer.valueOf(getTagProperty(node, "rgroupIndex"));

            RgMoleculeUtil.addRgroupBridgeReference(rgMol, index, bridgeId);
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            throw new MolFormatException("The two integer IDs of the R-groups should be separated by comma");
        } catch (NumberFormatException ex) {
            throw new MolFormatException("R-group ID \"" + rgroupIdArray[0] + "\", or \"" + rgroupIdArray[1] + "\" is not an integer");
        }
        return mChemicalStruct;
    }

    /**
     * Wraps a non-R-group graph as the root of a new RgMolecule with the same dimension and
     * returns a new struct for it. An existing RgMolecule is returned unchanged, so several Rgroup
     * and RgroupBridge elements all add to the same wrapper.
     */
    private MChemicalStruct initRgMChemicalStruct(MChemicalStruct mChemicalStruct) {
        Molecule mol = (Molecule)mChemicalStruct.getMoleculeGraph();
        if (!(mol instanceof RgMolecule)) {
            RgMolecule rgMol = new RgMolecule();
            rgMol.clearForImport("mrv");
            rgMol.setDim(mol.getDim());
            rgMol.setRoot(mol);
            mChemicalStruct = new MChemicalStruct(rgMol);
        }
        return mChemicalStruct;
    }

    /**
     * Reads each MChemicalStruct child with no graph to reuse, so every frame is a fresh graph,
     * and builds a movie of them in document order; other children are ignored.
     */
    private MMoleculeMovie readMoleculeMovie(Node elem) throws MolFormatException {
        List<MoleculeGraph> vmols = new ArrayList<MoleculeGraph>();
        NodeList nl = elem.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node child = nl.item(i);
            String name = child.getNodeName();
            if (name.equals("MChemicalStruct")) {
                MChemicalStruct mcs = readChemicalStruct(child, null);
                vmols.add(mcs.getMoleculeGraph());
            }
        }

        Molecule[] mols = new Molecule[vmols.size()];
        vmols.toArray(mols);

        return new MMoleculeMovie(mols);
    }

    /**
     * Adds each molecule child of an Rgroup element as a member of the R-group whose integer id is
     * in rgroupID. A non-integer id aborts with a MolFormatException. The thenR, restH and
     * rlogicRange attributes are read once and applied after every member is added.
     */
    private MChemicalStruct readRgroup(Node elem, MChemicalStruct mcs)
            throws MolFormatException {
        mcs = initRgMChemicalStruct(mcs);
        RgMolecule rgmol = (RgMolecule) mcs.getMoleculeGraph();

        String rgroupId = getTagProperty(elem, "rgroupID");
        int id = 0;
        try {
            id = Integer.parseInt(rgroupId);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Rgroup ID \"" + rgroupId +
                    "\" is not an integer");
        }
        String thenR = getTagProperty(elem, "thenR");
        String restH = getTagProperty(elem, "restH");
        String rlogicRange = getTagProperty(elem, "rlogicRange");

        NodeList nl = elem.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node child = nl.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String name = child.getNodeName();
                if (name.equals("molecule")) {
                    Molecule m = new Molecule();
                    m.clearForImport("mrv");
                    readMolecule(child, m);
                    rgmol.addRgroup(id, m);
                    MoleculeReader.setRlogic(rgmol, id, thenR, restH, rlogicRange);
                } else if (name.equals("MTextBox")) {
                }
            }
        }
        return mcs;
    }

    /**
     * Property keys are kept exactly as written in the file.
     */
    @Override
    protected String modifyPropertyKeyCallback(String name) {
        return name;
    }

    @Override
    protected String getParityValue(String readParityValue) {
        // Without a file format version, parity values are inverted: "1" becomes "-1", "-1"
        // becomes "1", and any other value, for example "2", becomes "0". With a version set, the
        // value passes through unchanged.
        if (fileFormatVersion == null) {
            return readParityValue.equals("1") ? "-1" : (readParityValue.equals("-1") ? "1" : "0");
        }
        return readParityValue;
    }

    /**
     * The enable flag, selected page, column count and row count go straight to DocumentReader
     * setters. Width, height and margins are changed only when their attribute is present, so
     * absent ones keep the values already in pageSettings.
     */
    private static void readPageSetting(Node elem, PageSettings pageSettings)
            throws MolFormatException {
        String val = getTagProperty(elem, "multipageEnabled");
        DocumentReader.setPageEnabled(pageSettings, val);
        val = getTagProperty(elem, "multipageSelectedPage");
        DocumentReader.setSelectedPage(pageSettings, val);
        val = getTagProperty(elem, "multipageColumnCount");
        DocumentReader.setColumnCount(pageSettings, val);
        val = getTagProperty(elem, "multipageRowCount");
        DocumentReader.setRowCount(pageSettings, val);
        val = getTagProperty(elem, "multipageWidth");
        if (val != null) {
            pageSettings.setWidth(PropertyReader.readDoubleValue(val, "multipageWidth"));
        }
        val = getTagProperty(elem, "multipageHeight");
        if (val != null) {
            pageSettings.setHeight(PropertyReader.readDoubleValue(val, "multipageHeight"));
        }
        val = getTagProperty(elem, "multipageLeft");
        if (val != null) {
            pageSettings.setLeftMargin(PropertyReader.readDoubleValue(val, "multipageLeft"));
        }
        val = getTagProperty(elem, "multipageRight");
        if (val != null) {
            pageSettings.setRightMargin(PropertyReader.readDoubleValue(val, "multipageRight"));
        }
        val = getTagProperty(elem, "multipageTop");
        if (val != null) {
            pageSettings.setTopMargin(PropertyReader.readDoubleValue(val, "multipageTop"));
        }
        val = getTagProperty(elem, "multipageBottom");
        if (val != null) {
            pageSettings.setBottomMargin(PropertyReader.readDoubleValue(val, "multipageBottom"));
        }
    }

    /**
     * Decodes one bond element into parallel entries of ParsedData. Order, convention, topology,
     * query type, set sequence, reacting center, bold and hashed are combined into one int of
     * flags, with the later bitwise steps rewriting only their own bits. Stereo comes from a
     * bondStereo child, and scalar children become bond properties. All five bond lists get one
     * entry each, at the same index, only if both atom references exist.
     */
    @Override
    protected void readBond(Node elem, ParsedData parsedData) throws MolFormatException {
        String atomRef1 = null;
        String atomRef2 = null;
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
        String mrvReactingCenter =getTagProperty(elem, "mrvReactingCenter");
        String mrvBold = getTagProperty(elem, "mrvBold");
        String mrvHashed = getTagProperty(elem, "mrvHashed");

        if (atomRefs2 != null) {
            // atomRefs2 is split on whitespace; only the first two tokens are used, so "a1 a2"
            // gives atomRef1 "a1" and atomRef2 "a2".
            StringTokenizer st = new StringTokenizer(atomRefs2);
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

        if (mrvSetSeq != null) {
            int k = Integer.parseInt(mrvSetSeq);
            // The mask clears bits 24 to 29 before the set sequence is ORed in; for example a
            // sequence of 3 sets 0x03000000. The shifted value itself is not masked, so only
            // values 0 to 63 stay inside that field.
            flags = (flags & 0xc0ffffff) | (k << 24);
        }

        if (mrvReactingCenter != null) {
            flags = BondReader.readReactingCenterProperty(mrvReactingCenter, flags);
        }

        if (mrvBold != null) {
            boolean bold = Boolean.parseBoolean(mrvBold);
            if (bold) {
                // Bold is bit 30; a value other than "true" leaves the flags unchanged rather than
                // clearing the bit.
                flags = (flags & 0xbfffffff) | 0x40000000;
            }
        }

        if (mrvHashed != null) {
            boolean hashed = Boolean.parseBoolean(mrvHashed);
            if (hashed) {
                // Hashed is bit 31, the sign bit of the int; as with bold, only "true" changes the
                // flags.
                flags = (flags & 0x7fffffff) | 0x80000000;
            }
        }

        if (elem.hasChildNodes()) {
            NodeList nodes = elem.getChildNodes();

            for (int i = 0; i < nodes.getLength(); ++i) {
                Node item = nodes.item(i);
                String s = item.getNodeName();

                if (s.equals("bondStereo")) {
                    String conv = getTagProperty(item, "convention");
                    String val = getTagProperty(item, "conventionValue");

                    // A convention and conventionValue pair takes precedence, and the element's
                    // children are then not examined.
                    if ((conv != null) && (val != null)) {
                        flags = BondReader.readStereoValue(flags, conv, val);
                    } else {
                        if (item.hasChildNodes()) {
                            NodeList subnodes = item.getChildNodes();

                            for (int j = 0; j < subnodes.getLength(); ++j) {
                                Node subitem = subnodes.item(j);

                                if (subitem.getNodeType() == Node.TEXT_NODE) {
                                    // s is reused here for the trimmed text of the first text
                                    // child, replacing the node name; if there is no text child it
                                    // stays "bondStereo".
                                    s = subitem.getNodeValue().trim();
                                    break;
                                }
                            }

                            String atomRefs4 = getTagProperty(item, "atomRefs4");

                            // Four atom references mark double bond stereo, which is kept apart
                            // from the flags and stored as the second extra property below.
                            if (atomRefs4 != null) {
                                String[] refs = AtomReader.getRefsArray(atomRefs4);
                                dbBondStereoProps = BondReader.readDbBondStereo(refs, s);
                            } else {
                                flags = BondReader.setStereoValue(flags, s);
                            }
                        } else {
                            String prop = getTagProperty(item, "dictRef");

                            if ((prop != null) && prop.startsWith("cml:")) {
                                // The four-character "cml:" prefix is dropped, so a dictRef of
                                // "cml:W" sets stereo value "W".
                                prop = prop.substring(4);
                                flags = BondReader.setStereoValue(flags, prop);
                            } else {
                                throw new MolFormatException("empty <bondStereo> element");
                            }
                        }
                    }
                }

                if (s.equals("scalar")) {
                    // Records the index this bond will receive, which is the current size of the
                    // atom reference list since this bond is appended only after the loop; for
                    // example, with two bonds already read this stores 2.
                    parsedData.bondPropertyIdArray.add(parsedData.bondAtomRefs1Array.size());
                    PropertyReader.readBondProperties(getTagProperty(item, "title"),
                            getTagProperty(item, "dataType"), item.getTextContent(), parsedData);
                }
            }
        }

        // The check runs after children are read, so a bond without two references can throw after
        // its property index was already recorded.
        if ((atomRef1 == null) || (atomRef2 == null)) {
            throw new MolFormatException("Less than two atomRefs defined");
        }

        parsedData.bondAtomRefs1Array.add(atomRef1);
        parsedData.bondAtomRefs2Array.add(atomRef2);
        parsedData.bondFlagsArray.add(flags);
        parsedData.bondIndicesArray.add(bondId);
        // The extra properties hold the query property string first, plus the double bond stereo
        // data only when atomRefs4 was present, giving an array of length 1 or 2.
        Object[] xprops = new Object[(dbBondStereoProps == null) ? 1 : 2];
        xprops[0] = mrvQueryProps;
        if (xprops.length > 1) {
            xprops[1] = dbBondStereoProps;
        }
        parsedData.bondXPropsArray.add(xprops);
    }
}
