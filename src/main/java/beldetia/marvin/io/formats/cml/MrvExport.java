/*
 * Writes molecules, reactions, R-group structures and whole documents as MRV-flavoured CML XML. It
 * reuses the CMLExport walk and overrides its hooks to add MRV elements and attributes. open
 * writes the header and, when asked, a GUI property block; each convert call works on a clone of
 * the molecule, walks its document in object order, and then writes any NoStructure markers. Atom
 * data is written either per atom or as space-separated arrays with one token per atom, using
 * placeholders such as 0, '-' or '.' for absent values. Sgroups nest as molecule elements, parents
 * around children, and the exportSelection flag decides whether isSelected attributes appear
 * anywhere.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.ColorPrinter;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.core.util.ResidueInfo;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * The inherited xmlStreamWriter, option flags and molecule walk come from CMLExport. This class
 * supplies only MRV-specific output through its overrides, and it reads inherited constants such
 * as REACTION_LIST_IDS.
 */
public class MrvExport extends CMLExport implements MrvReservedWords {

    
    /**
     * Copied into fileFormatVersion by each constructor and used to build schemaURL. The field is
     * not final, but schemaURL is computed once when the class initialises, so changing this value
     * later does not change schemaURL.
     */
    static String MRV_FILE_FORMAT_VERSION = "20.20.0";

    /**
     * Built once when the class loads; with the current version its file part ends in
     * mrvSchema_20_20_0.xsd.
     */
    static final String schemaURL = createSchemaURL(MRV_FILE_FORMAT_VERSION);

    /**
     * GUI properties that open(String) passes on; when this is null, guiPropertiesToBeSaved
     * returns false and no MHead block is written.
     */
    protected MPropertyContainer globalGUIProperties;

    /**
     * Read by every selection writer in this class and copied by initExporterWithSameOptions; it
     * can be turned on through setExportSelection or the S option in parseOption.
     */
    private boolean exportSelection = false; // Do not export the selection information by default

    /**
     * Sets the format name and file version on the inherited fields after the superclass default
     * constructor has run.
     */
    public MrvExport() throws MolExportException {
        theFormat = "mrv";
        fileFormatVersion = MRV_FILE_FORMAT_VERSION;
    }

    /**
     * Same as the default constructor, but the encoding name is handed to the superclass first.
     */
    public MrvExport(String enc) throws MolExportException {
        super(enc);
        theFormat = "mrv";
        fileFormatVersion = MRV_FILE_FORMAT_VERSION;
    }

    /**
     * Joins a fixed schema prefix, the underscore form of version from createVersionString, and
     * the .xsd suffix.
     */
    static String createSchemaURL(String version) {
        return "http://www.beldetia.com/marvin/schema/mrvSchema_" + 
               createVersionString(version) + ".xsd";
    }

    public static String getFileFormatVersion() {
        return MRV_FILE_FORMAT_VERSION;
    }

    public static String createVersionString(String version) {
        String[] versionNumbers = version.split("\\.");
        StringBuilder formattedVersion = new StringBuilder();
        for (String s : versionNumbers) {
            formattedVersion.append(s);
            formattedVersion.append("_");
        }
        // formatted version should contain at least version[0]-version[1]-version[2] parts
        if (versionNumbers.length == 2) {
            // The underscore after the second part is already in place, so only the zero part is
            // added.
            formattedVersion.append("0");
        } else {
            // Removes the underscore appended after the last part.
            formattedVersion.setLength(formattedVersion.length() - 1);
        }

        return formattedVersion.toString();
    }

    /**
     * Adds up the component counts of every list in REACTION_LIST_IDS. The cast is unchecked, so
     * main must be a RxnMolecule. getMoleculeId uses this count to skip past a reaction root when
     * it numbers R-group members.
     */
    private static int countMolecules(MoleculeGraph main) {
        int count = 0;
        RxnMolecule rxn = (RxnMolecule) main;

        for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
            int f = REACTION_LIST_IDS[i];
            count += rxn.getComponentCount(f);
        }
        return count;
    }
    /**
     * Returns the zero-based position of m in the flat order used for molecule ids. For a
     * reaction, components are counted list by list in REACTION_LIST_IDS order. For an R-group
     * molecule, the root comes first (or all components, when the root is a reaction), then each
     * R-group's members in order. Returns -1 when m is not found, and 0 for any other graph type
     * whatever m is. Example: a plain root with one R-group of two members gives the root 0, the
     * first member 1 and the second member 2.
     */
    private static int getMoleculeId(MoleculeGraph main, final MoleculeGraph m) {
        int count = 0;
        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) main;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                int n = rxn.getComponentCount(f);
                for (int j = 0; j < n; j++) {
                    Molecule mj = rxn.getComponent(f, j);
                    if (mj == m) {
                        return count;
                    }
                    count++;
                }
            }
        } else if (main instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) main;
            Molecule root = rgmol.getRoot();
            if (root == m) {
                return count;
            }
            // A reaction root takes up as many ids as it has components, rather than the single id
            // a plain root takes.
            if (root instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule) root;
                int i;
                // Recurses with the reaction as main, so the reaction branch returns the index of
                // m directly when m is one of the components.
                if ((i = getMoleculeId(root, m)) >= 0) {
                    return i;
                }
                // m is not a reaction component, so all of them are skipped before R-group members
                // are numbered.
                count += countMolecules(rxn);
            } else {
                // A plain root takes exactly one id, so the first R-group member starts at 1.
                count++;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    Molecule rg = rgmol.getRgroupMember(i, j);
                    if (rg == m) {
                        return count;
                    }
                    count++;
                }
            }

        } else {
            return 0;
        }
        return -1;
    }

    /**
     * Formats one palette entry as the set index, a colon and the colour text from ColorPrinter.
     */
    private static String makeColorString(int i, int rgb) {
        return String.valueOf(i) + ":" + 
               ColorPrinter.toString(rgb);
    }

    /**
     * The long packs up to two label colours, read from slots 0 and 1. The second colour is
     * appended after a bar only when it is nonzero, so a one-colour set gives "i:c1" and a
     * two-colour set gives "i:c1|c2".
     */
    private static String makeColorString(int i, long rgbs) {
        int rgb1 = MolAtom.getExtraLabelColor(rgbs, 0);
        int rgb2 = MolAtom.getExtraLabelColor(rgbs, 1); 
        String res = String.valueOf(i) + ":" + ColorPrinter.toString(rgb1);
        if (rgb2 != 0) {
            res += "|" + ColorPrinter.toString(rgb2);
        }
        return res;
    }

    /**
     * Builds index:family-STYLE-size. Styles 0 to 3 map to PLAIN, BOLD, ITALIC and BOLDITALIC; any
     * other style leaves the style part empty, so style 7 with family Serif at size 12 gives
     * "2:Serif--12". The size is truncated by the int cast, so 12.9 is written as 12.
     */
    private static String makeFontString(int i, MFont f) {
        String s = String.valueOf(i) + ":" + f.getFamily() + "-";
        int style = f.getStyle();
        String st = "";
        if (style >= 0 && style <= 3) {
            st = style == 0 ? "PLAIN" :
                 style == 1 ? "BOLD" :
                 style == 2 ? "ITALIC" : "BOLDITALIC";
        }
        s += st + "-" + ((int)f.getSizeDouble());
        return s;
    }

    /**
     * Array token for the spec-isotope-symbol flag: "1" when set, "0" otherwise.
     */
    private static String getSpecIsotopeSymbolPreferred(MolAtom atom) {
        return atom.isSpecIsotopeSymbolPreferred() ? "1" : "0";
    }

    /**
     * Lists the ids of up to two outer atoms of a link node, separated by commas. Each stored
     * outer index is used as a ligand index and is skipped when it is -1 or not below the bond
     * count. When none qualifies, the placeholder '-' is written so the array still has one token
     * for this atom. Example: outer indexes 1 and -1 on an atom with three bonds give only the id
     * of ligand 1.
     */
    private static String getLinkNodeOutAtoms(MolAtom a, HashMap<MolAtom, String> atomHash) {
        StringBuilder sb = new StringBuilder();
        int written = 0;
        for (int i = 0; i < 2; i++) {
            int outerIdx = a.getLinkNodeOuterAtom(i);
            if (outerIdx != -1 && outerIdx < a.getBondCount()) {
                MolAtom outer = a.getLigand(outerIdx);
                String ref = getAtomId(outer, atomHash);
                if (written > 0) {
                    sb.append(',');
                }
                sb.append(ref);
                written++;
            }
        }
        if (written == 0) {
            sb.append('-');
        }
        return sb.toString();
    }
    /**
     * Writes the maximum alone when the minimum is 1, and min-max otherwise: min 1 and max 3 give
     * "3", min 2 and max 4 give "2-4".
     */
    private static String getRepetitions(MolAtom a) {
        StringBuilder sb = new StringBuilder();
        int min = a.getMinRepetitions();
        if (min != 1) {
            sb.append(min);
            sb.append('-');
        }

        sb.append(a.getMaxRepetitions());
        return sb.toString();
    }

    /**
     * Returns "str:" followed by the bond query string, or "0" when there is none;
     * writeBondExtension0 reads "0" as nothing to write.
     */
    private static String getBondQueryProps(MolBond b) {
        String querystr = b.getQuerystr();
        if (querystr != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("str:");
            sb.append(querystr);
            return sb.toString();
        }
        return "0";
    }

    /**
     * Only atoms with atno 136 give their alias as the name. Any other atom gives null, which
     * getEscapedProperty turns into the "0" placeholder so the mrvPseudo array keeps its length.
     */
    private static String getPseudoAtomName(MolAtom a) {
        String s = a.getAtno() == 136 ?
            a.getAliasstr() : null;
        return getEscapedProperty(s);
    }

    private static String getAtomExtraLabel(MolAtom a) {
        return getEscapedProperty(a.getExtraLabel());
    }

    /**
     * Makes one whitespace-free token for the space-separated atom arrays, so each atom keeps
     * exactly one position. A value of literal 0 or . is escaped so a reader cannot mistake it for
     * the missing or empty marker. CRLF, a lone CR and a lone LF each become one backslash-n pair,
     * so a two-line value stays a single token.
     */
    private static String getEscapedProperty(String s) {
        if (s == null) {
            return "0";
        } else if (s.equals("0")) {
            return "\\u0030"; // "0" marks a missing value, so it is escaped
        } else if (s.equals("")) {
            return "."; // empty value
        } else if (s.equals(".")) {
            return "\\u002e"; // "." marks an empty value, so it is escaped
        } else {
            s = s.replaceAll(" ", "\\\\u0020"). // spaces separate the values
                  replaceAll("(\r\n|\r|\n)", "\\\\n"); // convert newlines
        }
        return s;
    }

    private static String getAtomAlias(MolAtom a) {
        return getEscapedProperty(a.getAliasstr());
    }

    /**
     * Builds the mrvQueryProps token in three parts. First an optional prefix: L with ',' entries
     * for atno 128, L with '!' entries for 129, "Q:" for 132 or "A:" for 131. Then the integer
     * query properties, separated by semicolons, then "str:" and the query string. Returns "0"
     * when the atom is not a query or nothing was written. Example: atno 129 with a two-entry list
     * and rb of 2 gives "L!X!Y:rb2", where X and Y are the element symbols.
     */
    private static String getAtomQueryProps(MolAtom a) {
        if (isQuery(a)) {
            StringBuilder sb = new StringBuilder();
            boolean found = false;
            int z = a.getAtno();
            if (z == 128 || z == 129) {
                sb.append('L');
                int[] list = a.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        sb.append(z == 128 ? ',' : '!');
                        sb.append(MolAtom.symbolOf(list[i]));
                    }
                }
                // The colon ends the list prefix, so the first property after it needs no
                // semicolon.
                sb.append(':');
                found = true;
            } else if (z == 132) {
                sb.append("Q:");
                found = true;
            } else if (z == 131) {
                sb.append("A:");
                found = true;
            }
            boolean foundprop = false;
            String[] qpropNames = a.getQPropNames();
            for (int k = 0; k < qpropNames.length; k++) {
                String key = qpropNames[k];
                if (key.equals("rb") ||
                        key.equals("s")) {
                    if (foundprop) {
                        sb.append(';');
                    }
                    sb.append(key);
                    // For rb and s, the value -2 is written as '*'; any other value is written as
                    // a plain number, for example s3.
                    int i = a.getQPropAsInt(key);
                    if (i == -2) {
                        sb.append('*');
                    } else {
                        sb.append(i);
                    }
                    foundprop = true;
                    found = true;
                } else if (!key.equals("str")) { //skip query string, because it is exported separately
                    // Only Integer values are written; properties of any other type are skipped
                    // without error.
                    Object o = a.getQProp(key);
                    if (o instanceof Integer) {
                        int i = (Integer) o;

                        // "a" values of 2 and above are left out
                        boolean aromAliph = "a".equals(key) && i >= 2;

                        // The semicolon goes in only when an earlier property was written and this
                        // one will be, so a skipped a value leaves no stray separator.
                        if (foundprop && !aromAliph) {
                            sb.append(';');
                        }
                        if (!aromAliph) {
                            sb.append(key);
                            sb.append(i);
                            foundprop = true;
                            found = true;
                        }
                    }
                }
            }

            // The query string comes last. It is preceded by ';' only when an integer property
            // came before it; a list prefix already ends in ':'.
            String querystr = a.getQueryString();

            if (querystr != null) {
                if (foundprop) {
                    sb.append(';');
                }
                sb.append("str:");
                sb.append(querystr);

                found = true;
            }

            // A query atom with no prefix, no written property and no query string still falls
            // through to "0".
            if (found) {
                return sb.toString();
            }
        }
        return "0";
    }

    /**
     * True for query atoms other than atno 134, and for any atom that carries an integer query
     * property, so an atno 134 atom can still count through its integer properties.
     */
    private static boolean isQuery(MolAtom a) {
        return (a.isQuery() && a.getAtno() != 134) || hasIntegerAttribute(a);
    }

    /**
     * True when any query property other than str holds an Integer; this is the same type test
     * getAtomQueryProps uses to decide what to write.
     */
    private static boolean hasIntegerAttribute(MolAtom a) {
        String[] qpropNames = a.getQPropNames();
        for (String key : qpropNames) {
            //skip query string, because it is handled separately
            if (!key.equals("str")) {
                Object o = a.getQProp(key);
                if (o instanceof Integer) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Maps the attach value: -1 becomes 0, 3 becomes "both", and anything else is written as its
     * number, so 2 gives "2".
     */
    private static String getAtomAttachmentPoint(MolAtom a) {
        int r = a.getAttach() == -1 ? 0 : a.getAttach();
        if (r == 3) {
            return "both";
        }
        return String.valueOf(r);
    }

    /**
     * Returns the R-group number for atno 134 atoms and "0" for every other atom, so it can fill
     * the rgroupRef array.
     */
    private static String getAtomRgroupRef(MolAtom a) {
        if (a.getAtno() == 134) {
            return String.valueOf(a.getRgroup());
        }
        return "0";
    }

    /**
     * Type 1 gives abs, type 3 gives and plus the group number, and type 2 gives or plus the group
     * number, so type 2 with number 4 gives "or4". Any other type gives "0".
     */
    private static String getAtomStereoGroup(MolAtom a) {
        int g = a.getStereoGroupType();
        if (g == 1) {
            return "abs";
        }
        if (g == 3) {
            return "and" + a.getStereoGroupNumber();
        } else if (g == 2) {
            return "or" + a.getStereoGroupNumber();
        }
        return "0";
    }

    /**
     * Maps radical codes 1, 2, 6, 10, 3, 7 and 11 to names. Any other value, 0 included, is
     * written as its number, which keeps the array form at one token per atom.
     */
    private static String getAtomRadical(MolAtom a) {
        int r = a.getRadical();
        if (r == 1) {
            return "monovalent";
        } else if (r == 2) {
            return "divalent";
        } else if (r == 6) {
            return "divalent1";
        } else if (r == 10) {
            return "divalent3";
        } else if (r == 3) {
            return "trivalent";
        } else if (r == 7) {
            return "trivalent2";
        } else if (r == 11) {
            return "trivalent4";
        }
        return String.valueOf(r);
    }

    /**
     * Code 1 gives Inv, code 2 gives Ret, and every other code gives "0".
     */
    private static String getAtomRxnStereo(int r) {
        if (r == 1) {
            return "Inv";
        } else if (r == 2) {
            return "Ret";
        }
        return "0";
    }

    /**
     * Refers to the sgroup by its prefix and its one-based position in m, so the third sgroup
     * becomes sg3, or aa3 when it is an amino-acid sgroup. This matches the id that
     * writeGeneralAttributes gives the sgroup element. A null sgroup gives "0".
     */
    private static String getAtomSgroupRef(Sgroup sg, Molecule m) {
        if (sg != null) {
            int k = m.indexOf(sg);
            return getSgroupRefPrefix(sg) + (k + 1);
        }
        return "0";
    }

    /**
     * The same prefix is used for element ids and for references, so each reference matches the id
     * of its sgroup element.
     */
    private static String getSgroupRefPrefix(Sgroup sg) {
        if (sg instanceof AminoAcidSgroup) {
            return "aa";
        }
        return "sg";
    }

    public boolean isExportSelection() {
        return exportSelection;
    }

    /**
     * Sets the flag, which shows whether the selection information will be written
     * to the MRV file, or not.
     *
     * @param exportSelection True if the selected objects will be written to the file as selected items.
     *  False if no selection information will be exported (default).
     *
     */
    public void setExportSelection(boolean exportSelection) {
        this.exportSelection = exportSelection;
    }

    /**
     * Collects CML descriptors only for the fixed list of inherited options, then adds MRV options
     * from this class's resource bundle. The fmtname and optnames arguments are passed only to the
     * second step.
     */
    @Override
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        super.getOptionDescriptors("cml", "a_gen a_bas -a H -H P C{1-9} I BOM", l);
        ResourceBundle rc = LocaleUtil.getResourceBundle(MrvExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, optnames, l);
    }

    /**
     * Writes the default namespace, the xsi schema-instance prefix and the schemaLocation
     * attribute built from schemaURL.
     */
    @Override
    protected void writeFormatSpecificAttributes() throws XMLStreamException {
        xmlStreamWriter.writeDefaultNamespace("http://www.beldetia.com");
        xmlStreamWriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlStreamWriter.writeAttribute("xsi:schemaLocation", schemaURL);
    }

    /**
     * Uses globalGUIProperties, so an earlier setGlobalGUIProperties call decides whether an MHead
     * block is written.
     */
    @Override
    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, globalGUIProperties);
    }

    /**
     * Lets the superclass write the header, then forces atom-array output, and writes an MHead
     * block only when the properties ask for it. The return value is the superclass result
     * followed by printToString(), which holds whatever was written here. XML errors from the
     * MHead block are wrapped as MolExportException.
     */
    @Override
    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        String result = (String) super.open(fmtopts, props);
        // Set after super.open, so whatever super.open left in this flag is replaced with true.
        useAtomArray = true;

        if (guiPropertiesToBeSaved(props)) {
            try {
                doSaveProperties(props);
                writeNewLineToStream();
            } catch (XMLStreamException e) {
                throw new MolExportException(e);
            }
        }
        return result + printToString();
    }

    /**
     * Returns keys unchanged, so property names are written exactly as stored.
     */
    @Override
    protected String modifyPropertyKeyCallback(String key) {
        return key;
    }

    /**
     * Wraps the GUI property list in an MHead element.
     */
    private void doSaveProperties(MPropertyContainer guiProperties) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MHead");

        appendGlobalPropertyList(guiProperties);

        xmlStreamWriter.writeEndElement();
    }

    /**
     * Writes a MarvinGUI element with one mprop per valid property, and writes nothing for an
     * empty container. String-typed values carry no dataType; any other type gets dataType with an
     * xsd: prefix, so a boolean property gets xsd:boolean.
     */
    protected void appendGlobalPropertyList(final MPropertyContainer props) throws XMLStreamException, MolExportException {
        int nprop = props.size();
        if (nprop != 0) {
            xmlStreamWriter.writeStartElement("MarvinGUI");

            for (int i = 0; i < nprop; i++) {
                String key = props.getKey(i);
                MProp val = props.get(key);
                if (props.isValid(val)) {
                    xmlStreamWriter.writeStartElement("mprop");
                    xmlStreamWriter.writeAttribute("name", key);
                    String xsdtype = val.getPropXSDType();
                    if (!xsdtype.equalsIgnoreCase("string")) {
                        xmlStreamWriter.writeAttribute("dataType", "xsd:" + xsdtype);
                    }
                    xmlStreamWriter.writeAttribute("value", propertyToString(val, props));
                    xmlStreamWriter.writeEndElement();
                }
            }

            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * True only when the container has a saveproperties entry set to true; a null container or a
     * missing entry means nothing is saved. The cast assumes that entry is an MBooleanProp.
     */
    private boolean guiPropertiesToBeSaved(MPropertyContainer guiProperties) {
        boolean saveProps = false;
        if (guiProperties != null) {
            MBooleanProp doSave = (MBooleanProp)guiProperties.get("saveproperties");
            if (doSave != null) {
                saveProps = doSave.booleanValue();
            }
        }
        return saveProps;
    }

    /**
     * Works on a clone that includes the document, so the steps below change only the copy.
     * Hierarchic properties are flattened, sgroup crossing bonds are sorted, and the GUI is marked
     * contracted when no sgroup already is. The finally block undoes the contraction flag and
     * restores the hierarchy even when writing fails. XML errors are rethrown as
     * MolExportException.
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        mol = mol.cloneMoleculeWithDocument();
        // Hierarchic properties are flattened for the export and restored afterwards.
        MPropertyContainer props = mol.properties();
        final boolean hierarchic = props.isHierarchic();
        final boolean hasContractedSgroup = mol.hasContractedSgroup();
        if (hierarchic) {
            props.flatten();
        }

        final boolean isValenceCheckOn = mol.isValenceCheckEnabled();
        // Valence checking is switched off only around the sort, then set back to its earlier
        // state.
        mol.setValenceCheckEnabled(false);
        mol.sortSgroupXBonds();
        mol.setValenceCheckEnabled(isValenceCheckOn);

        // Set only when no sgroup was already contracted; the same test decides whether finally
        // resets it.
        if (!hasContractedSgroup) {
            mol.setGUIContracted(true);
        }
        try {
            convert0(mol);
        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        } finally {
            if (!hasContractedSgroup) {
                mol.setGUIContracted(false);
            }
            if (hierarchic) {
                props.hierarchize();
            }
        }
        // Runs only after a successful conversion, because a failure throws out of the try first.
        writeNewLineToStream();
        return printToString();
    }

    /**
     * Wraps all output in one MDocument element. Without a document, only the molecule is written.
     * With one, the palette and page attributes come first because they are attributes of
     * MDocument and must be written before any child element. Then come the document properties,
     * each object in document order, and finally the NoStructure markers.
     */
    private void convert0(Molecule mol) throws MolExportException, XMLStreamException {    
        MDocument doc = mol.getDocument();

        xmlStreamWriter.writeStartElement("MDocument");

        if (doc == null) {
            appendChemicalStruct(mol);
        } else {
            writeSetPaletteAttrs(doc);
            writePageSettingsAttrs(doc);
            appendPropertyList(doc.properties());
            for (int i=0; i<doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mo = (MChemicalStruct)o;
                    Molecule m = (Molecule)mo.getMoleculeGraph();
                    if (!m.isEmpty() || m.getPropertyCount() != 0 || !m.getName().isEmpty()) { //empty structures are skipped, except molecules with properties or name
                        appendChemicalStruct(m);
                    }
                } else if (o instanceof MMoleculeMovie) {
                    MMoleculeMovie mmm = (MMoleculeMovie)o;
                    appendMoleculeMovie(mmm);
                } else {
                    // Any other object is written as a generic graphics element with id o plus its
                    // one-based document index, so the first object gets o1.
                    appendMObject(doc, o, i);
                }
            }
            appendNoStructures(doc);
        }

        xmlStreamWriter.writeEndElement();
        
    }

    /**
     * Writes one NoStructure element per marker with its full 3D location, and links it to a
     * molecule. The molecule is found by location, and its flat position from getMoleculeId
     * becomes the molRef as m plus a one-based number.
     */
    private void appendNoStructures(MDocument doc) throws MolExportException, XMLStreamException {
        List<NoStructure> noSructures = NoStructure.getAllFromDocument(doc);
        for (NoStructure no : noSructures) {
            xmlStreamWriter.writeStartElement("NoStructure");
            DPoint3 q = no.getLocation();
            xmlStreamWriter.writeAttribute("x", truncateNumber(q.x));
            xmlStreamWriter.writeAttribute("y", truncateNumber(q.y));
            xmlStreamWriter.writeAttribute("z", truncateNumber(q.z));

            if (exportSelection) {
                xmlStreamWriter.writeAttribute("isSelected", String.valueOf(no.isSelected()));
            }

            // For a plain molecule getMoleculeId returns 0, giving m1; a fragment that is not
            // found gives -1, so the reference becomes m0.
            int molID = getMoleculeId(doc.getMainMoleculeGraph(), getMoleculeWithSameLocation(no, doc.getMainMoleculeGraph())) + 1;
            xmlStreamWriter.writeAttribute("molRef", "m" + molID);
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * For a reaction, or an R-group molecule with a reaction root, returns the first fragment
     * whose location is within 1e-6 of the marker. For an R-group molecule with a plain root,
     * returns the root. In every other case, or when no fragment matches, returns the main graph.
     */
    private MoleculeGraph getMoleculeWithSameLocation(NoStructure no, MoleculeGraph mainMoleculeGraph) {
        if (mainMoleculeGraph instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mainMoleculeGraph;
            if (!(rg.getRoot() instanceof RxnMolecule)) {
                return rg.getRoot();
            }
            RxnMolecule rxn = (RxnMolecule) rg.getRoot();
            for (Molecule m : rxn.getAllFragments()) {
                if (m.getLocation().distance(no.getLocation()) < 1E-6) {
                    return m;
                }
            }
        }
        else if (mainMoleculeGraph instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mainMoleculeGraph;
            for (Molecule m : rxn.getAllFragments()) {
                if (m.getLocation().distance(no.getLocation()) < 1E-6) {
                    return m;
                }
            }
        }
        return mainMoleculeGraph;
    }

    /**
     * Writes a graphics object as an element named after its class, with the graphics package
     * prefix removed when it has one. Plain attributes go on the element; isSelected is written
     * only with exportSelection, and null values are never written. CDATA attributes become Field
     * children and points become point children. An index of -1 leaves out the id, which is how
     * brackets are written.
     */
    private void appendMObject(MDocument doc, MObject o, int index) throws XMLStreamException, MolExportException {
        String s = o.getClass().getName();
        List<String> attrs = new ArrayList<String>();
        if (s.startsWith("beldetia.struc.graphics.")) {
            s = s.substring("beldetia.struc.graphics.".length());
        }
        xmlStreamWriter.writeStartElement(s);

        if (index != -1) {
            xmlStreamWriter.writeAttribute("id", "o" + (index + 1));
        }
        attrs.clear();
        o.addAttributeKeys(attrs);

        for (int j = 0; j < attrs.size(); j++) {
            String key = attrs.get(j);
            String v = o.getAttribute(key);

            if ((!key.equals("isSelected") || exportSelection) && v != null) {
                xmlStreamWriter.writeAttribute(key, v);
            }
        }

        attrs.clear();
        o.addCdataAttributeKeys(attrs);
        int nc = attrs.size();

        int np = o.getPointCount();
        // With no fields and no points, the element is closed at once and has no children.
        if (np == 0 && nc == 0) {
            xmlStreamWriter.writeEndElement();
        } else {
            for (int j = 0; j < nc; j++) {
                String key = attrs.get(j);
                String v = o.getAttribute(key);

                xmlStreamWriter.writeStartElement("Field");
                xmlStreamWriter.writeAttribute("name", key);
                writeData(v);
                xmlStreamWriter.writeEndElement();
            }
            for (int j = 0; j < np; j++) {
                MPoint p = o.getPoint(j);
                appendPoint(p, doc);
            }
            xmlStreamWriter.writeEndElement();
        }
    }


    /**
     * Always true: this exporter writes whole documents.
     */
    public boolean isDocumentExport() {
        return true;
    }

    /**
     * Returns the molecule id and the atom index, both zero-based. The atom index is the atom's
     * position in its parent graph. The molecule id comes from getMoleculeId for that parent
     * within the first chemical structure that contains the atom. Throws when the atom has no
     * parent, when no structure contains it, or when it is not found; errtail only adds context to
     * the message.
     */
    private int[] findMolAtomIds(MDocument doc, MolAtom a, String errtail) throws MolExportException {
        MoleculeGraph ma = a.getParent();
        if (ma == null) {
            throw new MolExportException("atom without parent: " + a);
        }
        int molcount = 0;
        int molId = -1;
        int atomId = ma.indexOf(a);
        for (int j = 0; j < doc.getObjectCount(); j++) {
            MObject mo = doc.getObject(j);
            if (mo instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct)mo;
                MoleculeGraph m = mcs.getMoleculeGraph();
                if (mcs.containsAtom(a)) {
                    int k = getMoleculeId(m, ma);
                    molId = molcount + k;
                    break;
                }
            }
        }
        if (atomId < 0 || molId < 0) {
            throw new MolExportException("document does not contain " + a + " " + errtail);
        }
        return new int[] { molId, atomId };
    }

    /**
     * Picks the point element by type, in this order: electron, atom-set point, sticky midpoint or
     * rectangle point whose parent has a document index above 0, electron-flow base point, and
     * otherwise a plain MPoint. The first matching type wins, so the order matters for a point
     * that fits several. Atom references use m plus molId+1 and .a plus atomIndex+1, so molecule 0
     * and atom 4 give m1.a5.
     */
    private void appendPoint(MPoint p, MDocument doc) throws XMLStreamException, MolExportException {
        if (p instanceof MElectron) {
            MElectron electron = (MElectron)p;
            xmlStreamWriter.writeStartElement("MElectron");

            writeAtomRefs(doc, electron.getAtoms());
            xmlStreamWriter.writeAttribute("difLoc", electron.getAttribute("difLoc"));
            xmlStreamWriter.writeEndElement();
        } else if (p instanceof MAtomSetPoint) {
            MAtomSetPoint acp = (MAtomSetPoint) p;
            convertMAtomSetPointToXML(doc, acp);
        } else if (p instanceof MMidPoint.Sticky &&
                doc.indexOf(((MMidPoint)p).getParentLine()) > 0) {
            MMidPoint mp = (MMidPoint)p;
            xmlStreamWriter.writeStartElement("MMidPoint");
            int pos = mp.getPositionInPolyline();
            // Position 0 is left out of the element.
            if (pos != 0) {
                xmlStreamWriter.writeAttribute("pos", String.valueOf(pos));
            }
            int index = doc.indexOf(mp.getParentLine());
            // The reference is o plus the one-based document index of the parent line, matching
            // the id appendMObject gives that line.
            xmlStreamWriter.writeAttribute("lineRef", "o" + (index + 1));
            xmlStreamWriter.writeEndElement();
        } else if (p instanceof MRectanglePoint.Sticky &&
                doc.indexOf(((MRectanglePoint)p).getParentRect()) > 0) {
            MRectanglePoint rp = (MRectanglePoint)p;
            xmlStreamWriter.writeStartElement("MRectanglePoint");
            xmlStreamWriter.writeAttribute("pos", String.valueOf(rp.getPositionInRect()));
            int index = doc.indexOf(rp.getParentRect());
            xmlStreamWriter.writeAttribute("rectRef", "o" + (index + 1));
            xmlStreamWriter.writeEndElement();
        } else if (p instanceof MEFlowBasePoint) {
            MEFlowBasePoint mp = (MEFlowBasePoint)p;
            xmlStreamWriter.writeStartElement("MEFlowBasePoint");

            StringBuilder atomSbuf = new StringBuilder();
            int[] ids = findMolAtomIds(doc, mp.getAtom(), "in MEFlowBasePoint");
            atomSbuf.append('m');
            atomSbuf.append((ids[0] + 1));
            atomSbuf.append(".a");
            atomSbuf.append((ids[1] + 1));
            xmlStreamWriter.writeAttribute("atomRef", atomSbuf.toString());
            xmlStreamWriter.writeEndElement();
        } else {
            xmlStreamWriter.writeStartElement("MPoint");
            DPoint3 q = p.getLocation();
            xmlStreamWriter.writeAttribute("x", truncateNumber(q.x));
            xmlStreamWriter.writeAttribute("y", truncateNumber(q.y));
            // z is written only when it is nonzero, so 2D points carry only x and y.
            if (q.z != 0.0) {
                xmlStreamWriter.writeAttribute("z", truncateNumber(q.z));
            }
            xmlStreamWriter.writeEndElement();
        }
    }
    
    /**
     * Writes the atom references and, when present, the weights of an atom-set point.
     */
    private void convertMAtomSetPointToXML(MDocument doc, MAtomSetPoint acp) throws XMLStreamException, MolExportException {
        MolAtom[] atoms = acp.getAtoms();
        double[] weights = acp.getWeights();

        // write start element for MAtomSetPoint element
        xmlStreamWriter.writeStartElement("MAtomSetPoint");

        writeAtomRefs(doc, atoms);
        appendWeights(weights);

        // write end element for MAtomSetPoint
        xmlStreamWriter.writeEndElement();
    }
    
    /**
     * Joins the references with spaces, so two atoms give for example "m1.a2 m1.a7". Each lookup
     * throws when an atom is outside the document's chemical structures.
     */
    private void writeAtomRefs(MDocument doc, MolAtom[] atoms) throws MolExportException, XMLStreamException {
        StringBuilder atomSbuf = new StringBuilder();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = atoms[i];
            if (i > 0) {
                atomSbuf.append(' ');
            }
            int[] ids = findMolAtomIds(doc, a, "(" + i + ") in MAtomSetPoint");
            atomSbuf.append('m');
            atomSbuf.append((ids[0] + 1));
            atomSbuf.append(".a");
            atomSbuf.append((ids[1] + 1));
        }

        xmlStreamWriter.writeAttribute("atomRefs", atomSbuf.toString());
    }
    
    /**
     * Writes the weights as space-separated Double.toString values, so 0.5 and 0.25 give "0.5
     * 0.25". A null array leaves out the attribute; an empty array writes it with an empty value.
     */
    private void appendWeights(double[] weights) throws XMLStreamException {
        String value;
        if (weights != null) {
            value = "";
            for (int i = 0; i < weights.length; i++) {
                value = value.concat(Double.toString(weights[i]));
                if (i != weights.length - 1) {
                    value = value.concat(" ");
                }
            }
            xmlStreamWriter.writeAttribute("weights", value);
        }
    }
    
    /**
     * Writes each frame as a full chemical structure inside a single MMoleculeMovie element.
     */
    private void appendMoleculeMovie(MMoleculeMovie mmm) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MMoleculeMovie");
        for (int i = 0; i < mmm.getMoleculeCount(); i++) {
            appendChemicalStruct(mmm.getMolecule(i));
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Writes page attributes only for enabled settings. The selected page is made one-based, while
     * the counts, size and margins pass through unchanged.
     */
    private void writePageSettingsAttrs(MDocument doc) throws XMLStreamException {
        PageSettings ps = doc.getPageSettings();
        if (ps != null && ps.isEnabled()) {
            xmlStreamWriter.writeAttribute("multipageEnabled", String.valueOf(ps.isEnabled()));
            xmlStreamWriter.writeAttribute("multipageSelectedPage", String.valueOf(ps.getSelectedPage() + 1)); //one-based in MRV
            xmlStreamWriter.writeAttribute("multipageColumnCount", String.valueOf(ps.getColumnCount()));
            xmlStreamWriter.writeAttribute("multipageRowCount", String.valueOf(ps.getRowCount()));
            xmlStreamWriter.writeAttribute("multipageWidth", String.valueOf(ps.getWidth()));
            xmlStreamWriter.writeAttribute("multipageHeight", String.valueOf(ps.getHeight()));
            xmlStreamWriter.writeAttribute("multipageLeft", String.valueOf(ps.getLeftMargin()));
            xmlStreamWriter.writeAttribute("multipageRight", String.valueOf(ps.getRightMargin()));
            xmlStreamWriter.writeAttribute("multipageTop", String.valueOf(ps.getTopMargin()));
            xmlStreamWriter.writeAttribute("multipageBottom", String.valueOf(ps.getBottomMargin()));
        }
    }

    /**
     * Marks in a 64-slot table each extra-label set sequence used by an atom in the graph union.
     * The table is allocated on first use and then passed back in, so later molecules add to the
     * same table. When the union has no atoms, els is returned unchanged, which may be null.
     */
    private boolean[] findExtraLabelSets(MoleculeGraph m, boolean[] els) {
        MoleculeGraph u = m.getGraphUnion();
        int aco = u.getAtomCount();
        for (int i = 0; i < aco; i++) {
            MolAtom a = u.getAtom(i);
            int seq = a.getExtraLabelSetSeq();
            if (els == null) {
                els = new boolean[64];
            }
            els[seq] = true;
        }
        return els;
    }

    /**
     * Builds new 64-slot tables of the atom and bond set sequences of one graph. The super atoms
     * of expanded superatom sgroups are marked in the atom table as well.
     */
    private boolean[][] findAtomAndBondSets(MoleculeGraph m) {
        boolean[] atomsets = new boolean[64];
        boolean[] bondsets = new boolean[64];
        MoleculeGraph u = m.getGraphUnion();
        for (int j = 0; j < u.getAtomCount(); j++) {
            int seq = u.getAtom(j).getSetSeq();
            atomsets[seq] = true;
        }
        if (m instanceof Molecule) {
            for (Sgroup sg : ((Molecule)m).getSgroupArray()) {
                if (sg instanceof SuperatomSgroup && ((SuperatomSgroup)sg).isExpanded()) {
                    int seq = ((SuperatomSgroup)sg).getSuperAtom().getSetSeq();
                    atomsets[seq] = true;
                }
            }
        }
        for (int j = 0; j < u.getBondCount(); j++) {
            int seq = u.getBond(j).getSetSeq();
            bondsets[seq] = true;
        }
        boolean[][] res = new boolean[2][];
        res[0] = atomsets; 
        res[1] = bondsets;
        return res;
    }

    /**
     * Writes the palette attributes of atom, bond and extra-label sets on the MDocument element.
     * Each structure or movie frame with atom or bond sets replaces the atom and bond tables,
     * while extra-label tables build up across all of them. Each palette block also runs with no
     * sets at all when set 0 has a custom colour, font or thickness, and then writes only set 0.
     */
    private void writeSetPaletteAttrs(MDocument doc) throws XMLStreamException {
        boolean[] atomsets = null;

        boolean[] bondsets = null;

        boolean[] extraLabelSets = null;

        for (int i=0; i<doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct)mo).getMoleculeGraph();
                if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                    if (m.hasAtomSet() || m.hasBondSet()) {
                        boolean[][] s = findAtomAndBondSets(m);
                        atomsets = s[0];
                        bondsets = s[1];
                    }
                    if (m.hasExtraLabelSet()) {
                        extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                    }
                }
            } else if (mo instanceof MMoleculeMovie) {
                // Movies can also store sets
                MMoleculeMovie mmm = (MMoleculeMovie)mo;
                for (int j=0; j<mmm.getMoleculeCount(); j++) {
                    Molecule m = mmm.getMolecule(j);
                    if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
                        if (m.hasAtomSet() || m.hasBondSet()) {
                            boolean[][] s = findAtomAndBondSets(m);
                            atomsets = s[0];
                            bondsets = s[1];
                        }
                        if (m.hasExtraLabelSet()) {
                            extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                        }
                    }
                }
            }
        }

        // Colours list each used set as i:colour, i:D or i:N for colour modes 1, 0 and 2, joined
        // by commas. Fonts are listed only for sets that have one. Example: sets 0 and 2 with
        // modes 0 and 1 give "0:D,2:" followed by the colour text.
        if (atomsets != null || doc.getAtomSetColorMode(0) == 1 ||
                  doc.getAtomSetFont(0) != null) {
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sbf = new StringBuilder();
            if (atomsets != null) {
                boolean first = true;
                boolean firstf = true;
                for (int i = 0; i < atomsets.length; i++) {
                    if (atomsets[i]) {
                        int rgb = doc.getAtomSetRGB(i);
                        int cmode = doc.getAtomSetColorMode(i);
                        MFont f = doc.getAtomSetFont(i);
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;

                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else if (cmode == 0) {
                            sb1.append(String.valueOf(i)); sb1.append(":D");
                        } else if (cmode == 2) {
                            sb1.append(String.valueOf(i)); sb1.append(":N");
                        }

                        if (!firstf) {
                            sbf.append(',');
                        }
                        if (f != null) {
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else { // no atom sets
                // With no atom sets, only set 0 is written, and only the parts that differ from
                // the default: a mode-1 colour and a font.
                int cmode = doc.getAtomSetColorMode(0);
                int rgb = doc.getAtomSetRGB(0);
                MFont f = doc.getAtomSetFont(0);

                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            if (sb1.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetRGB", sb1.toString());
            }
            if (sbf.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetFont", sbf.toString());
            }
        }

        // Bond sets use the same colour encoding, but any mode other than 1 or 0 becomes N.
        // Thickness entries i:value are written only for positive thickness, so set 1 at 0.2 gives
        // "1:0.2".
        if (bondsets != null || doc.getBondSetColorMode(0) == 1 ||
                doc.getBondSetThickness(0) != 0) {
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sbt = new StringBuilder();
            if (bondsets != null) {
                boolean first = true;
                boolean firstt = true;
                for (int i = 0; i < bondsets.length; i++) {
                    if (bondsets[i]) {
                        int rgb = doc.getBondSetRGB(i);
                        int cmode = doc.getBondSetColorMode(i);
                        double thickness = doc.getBondSetThickness(i);
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;
                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else if (cmode == 0) {
                            sb1.append(String.valueOf(i)); sb1.append(":D");
                        } else {
                            sb1.append(String.valueOf(i)); sb1.append(":N");
                        }

                        if (thickness > 0.0){
                            if (!firstt) {
                                sbt.append(',');
                            }
                            sbt.append(String.valueOf(i)); sbt.append(':'); sbt.append(thickness);
                            firstt = false;
                        }
                    }
                }
            } else { // no bond sets
                // With no bond sets, set 0 contributes only a mode-1 colour and a positive
                // thickness.
                int cmode = doc.getBondSetColorMode(0);
                int rgb = doc.getBondSetRGB(0);
                double thickness = doc.getBondSetThickness(0);
                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (thickness > 0.0) {
                    sbt.append(String.valueOf(0)); sbt.append(':'); sbt.append(thickness);
                }
            }
            if (sb1.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetRGB", sb1.toString());
            }
            if (sbt.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetLineThickness", sbt.toString());
            }
        }

        // This block also runs when set 0 has a custom colour or font. A lone default entry
        // "0:D" is suppressed below so it is not written on every export.
        if (extraLabelSets != null || doc.getExtraLabelSetColorMode(0) == 1 ||
                  doc.getExtraLabelSetFont(0) != null) {
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sbf = new StringBuilder();
            if (extraLabelSets != null) {
                boolean first = true;
                boolean firstf = true;
                for (int i = 0; i < extraLabelSets.length; i++) {
                    if (extraLabelSets[i]) {
                        long rgb = doc.getExtraLabelSetRGBs(i);
                        int cmode = doc.getExtraLabelSetColorMode(i);
                        MFont f = doc.getExtraLabelSetFont(i);
                        if (!first) {
                            sb1.append(',');
                        }
                        first = false;

                        if (cmode == 1) {
                            sb1.append(makeColorString(i, rgb));
                        } else if (cmode == 0 || rgb == 0L) {
                            sb1.append(String.valueOf(i)); sb1.append(":D");
                        } else if (cmode == 2) {
                            sb1.append(String.valueOf(i)); sb1.append(":N");
                        }

                        if (!firstf) {
                            sbf.append(',');
                        }
                        if (f != null) {
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else { // no extra label sets
                int cmode = doc.getExtraLabelSetColorMode(0);
                long rgb = doc.getExtraLabelSetRGBs(0);
                MFont f = doc.getExtraLabelSetFont(0);

                if (cmode == 1) {
                    sb1.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }

            if (sb1.length() > 0 && !sb1.toString().equals("0:D")) {
                xmlStreamWriter.writeAttribute("extraLabelSetRGB", sb1.toString());
            }
            if (sbf.length() > 0) {
                xmlStreamWriter.writeAttribute("extraLabelSetFont", sbf.toString());
            }
        }
    }

    /**
     * Writes the molecule, then for an R-group molecule one Rgroup element per group holding its
     * member molecules, then the R-group bridges, all inside a single MChemicalStruct element.
     */
    private void appendChemicalStruct(Molecule mol) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MChemicalStruct");
        appendMolecule(mol);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                int k = rgmol.getRgroupId(i);
                xmlStreamWriter.writeStartElement("Rgroup");
                xmlStreamWriter.writeAttribute("rgroupID", String.valueOf(k));
                int f = rgmol.getRlogic(i);
                // The logic word carries a flag in bit 15 with the then-R id in bits 16 to 30, and
                // bit 31 turns on restH. For example, logic 0x00038000 writes thenR 3.
                if ((f & 0x8000) != 0) {
                    int thenR = (f >> 16) & 0x7fff;
                    xmlStreamWriter.writeAttribute("thenR", String.valueOf(thenR));
                }
                if ((f & 0x80000000) != 0) {
                    xmlStreamWriter.writeAttribute("restH", "on");
                }
                String range = rgmol.getRlogicRange(i);
                // An empty range string is left out.
                if (!"".equals(range)) {
                    xmlStreamWriter.writeAttribute("rlogicRange", range);
                }
                int n = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < n; j++) {
                    Molecule m = rgmol.getRgroupMember(i, j);
                    appendMolecule(m);
                }
                xmlStreamWriter.writeEndElement();
            }

            appendRgroupBridges(rgmol);
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Writes each bridge as its two R-group ids joined by a comma, together with the index the
     * molecule stores for that bridge.
     */
    private void appendRgroupBridges(RgMolecule rgMolecule) throws XMLStreamException, MolExportException {
        for (RgroupBridgeId id: rgMolecule.getRgroupBridgeIds()) {
            xmlStreamWriter.writeStartElement("RgroupBridge");
            xmlStreamWriter.writeAttribute("rgroupBridgeId", id.getRgroupId1() + "," + id.getRgroupId2());
            xmlStreamWriter.writeAttribute("rgroupIndex", String.valueOf(rgMolecule.getRgroupIndex(id)));
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Adds absStereo to the reaction element only when it is set.
     */
    @Override
    protected void extendReactionTag(RxnMolecule rxn) throws XMLStreamException {
        writeAbsStereo(rxn);
    }

    private void writeAbsStereo(Molecule mol) throws XMLStreamException {
        if (mol.isAbsStereo()) {
            xmlStreamWriter.writeAttribute("absStereo", "true");
        }
    }

    /**
     * Writes the first sCount components of list 2 inside an agentList element, each as a molecule
     * with its own properties.
     */
    @Override
    protected void reactionListExtension(RxnMolecule rxn, int sCount) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("agentList");
        for (int j = 0; j < sCount; j++) {
            Molecule m = rxn.getComponent(2, j);
            appendMolecule0(m, m.properties());
        }
        xmlStreamWriter.writeEndElement();
    }

    @Override
    protected void extendMoleculeTag(Molecule mol) throws XMLStreamException {
        writeAbsStereo(mol);
    }

    /**
     * Starts only from top-level sgroups; appendSgroup writes children inside their parents, so
     * each nested sgroup is written once.
     */
    @Override
    protected void sgroupExtension(Molecule mol, HashMap<MolAtom, String> atomHash, HashMap<MolBond, String> bondHash) throws XMLStreamException, MolExportException {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);

            if (sg.getParentSgroup() == null) {
                appendSgroup(sg, atomHash, bondHash);
            }
        }
    }

    /**
     * Polymer types, which get their role name from getPolymerGroupName.
     */
    private boolean isPolymer(SgroupType type) {
        return type == SgroupType.ANY ||
               type == SgroupType.COPOLYMER ||
               type == SgroupType.CROSSLINK ||
               type == SgroupType.GRAFT ||
               type == SgroupType.MODIFICATION ||
               type == SgroupType.SRU ||
               type == SgroupType.COPOLYMER_ALT ||
               type == SgroupType.COPOLYMER_BLK ||
               type == SgroupType.COPOLYMER_RAN;
    }

    /**
     * Returns null for types that are not polymers; writeGeneralAttributes calls it only after
     * isPolymer has returned true.
     */
    private String getPolymerGroupName(Sgroup sg) {
        switch (sg.getSgroupType()) {
            case ANY:
                return "AnyPolymerSgroup";
            case COPOLYMER_ALT:
                return "AlternatingCopolymerSgroup";
            case COPOLYMER_BLK:
                return "BlockCopolymerSgroup";
            case COPOLYMER_RAN:
                return "RandomCopolymerSgroup";
            case COPOLYMER:
                return "CopolymerSgroup";
            case CROSSLINK:
                return "CrosslinkSgroup";
            case GRAFT:
                return "GraftSgroup";
            case MODIFICATION:
                return "ModificationSgroup";
            case SRU:
                return "SruSgroup";
        }
        return null;
    }

    /**
     * Only these sgroup types get a charge attribute.
     */
    private boolean canHaveCharge(SgroupType id) {
        return  id == SgroupType.COMPONENT ||
                id == SgroupType.GENERIC ||
                id == SgroupType.MER ||
                id == SgroupType.MONOMER;
    }
    /**
     * Writes an sgroup as a molecule element. The general attributes come first, then superatom
     * names, then the next molID from the inherited counter, then content that depends on the
     * type, and finally the children, recursively inside this element. A type that matches none of
     * the branches gets only the general attributes and its children.
     */
    private void appendSgroup(Sgroup sg, HashMap<MolAtom, String> atomHash, HashMap<MolBond, String> bondHash) throws XMLStreamException, MolExportException {
        Molecule pmol = sg.getParentMolecule();

        xmlStreamWriter.writeStartElement("molecule");
        writeGeneralAttributes(sg, pmol);

        if (sg instanceof SuperatomSgroup) {
            writeSuperatomSgroupAttributes((SuperatomSgroup)sg);
            if(sg instanceof AminoAcidSgroup) {
                writeAminoAcidSgroupAttributes((AminoAcidSgroup)sg);
            }
        }

        // Incremented before use, so a counter at 4 writes m5.
        currentMoleculeCount++;
        xmlStreamWriter.writeAttribute("molID", "m" + currentMoleculeCount);


        if (sg instanceof SuperatomSgroup) {
            // The sgroup's own graph is written inside its element only when the sgroup is not
            // expanded.
            if (!((Expandable) sg).isExpanded()) {
                appendMoleculeGraph(sg.getSgroupGraph(), sg, atomHash, bondHash);
            }
            appendSgroupAtomAttributes(((SuperatomSgroup)sg).getSuperAtom());
            writeAttachmentPoints((SuperatomSgroup) sg, atomHash, bondHash);
        } else if (sg instanceof MultipleSgroup) {
            writeMultipleSgroup((MultipleSgroup) sg, pmol);
        } else if(sg instanceof DataSgroup) {
            writeDataSgroup((DataSgroup) sg, atomHash);
        } else if(sg.getSgroupType() == SgroupType.COMPONENT || sg.getSgroupType() == SgroupType.FORMULATION
                || sg.getSgroupType() == SgroupType.MIXTURE || sg.getSgroupType() == SgroupType.GENERIC
                || sg.getSgroupType() == SgroupType.MER || sg.getSgroupType() == SgroupType.MONOMER){
            writeSimpleSgroup(sg, pmol, atomHash);
        } else if(isPolymer(sg.getSgroupType()) && sg instanceof RepeatingUnitSgroup) {
            writeSruSgroup(sg, pmol, atomHash);
        } else if(sg instanceof MulticenterSgroup) {
            writeMulticenterSgroup(sg, atomHash);
        }

        for(int j = 0; j < sg.getChildSgroupCount(); j++) {
            Sgroup child = sg.getChildSgroup(j);
            appendSgroup(child, atomHash, bondHash);
        }

        xmlStreamWriter.writeEndElement();
    }

    /**
     * Writes an SgroupAtom child holding the super atom's set sequence and properties.
     */
    private void appendSgroupAtomAttributes(SgroupAtom sgroupAtom) throws XMLStreamException, MolExportException {
        int setSeq = sgroupAtom.getSetSeq();
        Set<Map.Entry<String, Object>> properties = sgroupAtom.propertySet();
        if (setSeq != 0 || !properties.isEmpty()) { //write only if attribute is different from the default
            xmlStreamWriter.writeStartElement("SgroupAtom");
            if (setSeq != 0) {
                xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(setSeq));
            }
            // Write atom properties
            if (!properties.isEmpty()) {
                writeProperties(properties, null, "atomprop");
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    

    /**
     * Writes the one-letter and three-letter names only when they are non-empty.
     */
    private void writeAminoAcidSgroupAttributes(AminoAcidSgroup sg) throws XMLStreamException {   
        String oneLetter = sg.getOneLetterName();
        if (oneLetter != null && !oneLetter.isEmpty()) {
            xmlStreamWriter.writeAttribute("oneLetterName", oneLetter);
        }
        
        String threeLetter = sg.getThreeLetterName();
        if (threeLetter != null && !threeLetter.isEmpty()) {
            xmlStreamWriter.writeAttribute("threeLetterName", threeLetter);
        }
    }

    /**
     * Writes the member atoms and the id of the central atom.
     */
    private void writeMulticenterSgroup(Sgroup sg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        MulticenterSgroup msg = (MulticenterSgroup) sg;
        appendAtomRefs(msg, atomHash);
        String id = getAtomId(msg.getCentralAtom(), atomHash);
        xmlStreamWriter.writeAttribute("center", id);
    }

    /**
     * Writes the member atoms, then the correspondence bonds, then the crossing bonds for ladder
     * polymers (an empty bondList otherwise), then the first two characters of the superscript as
     * connect, and finally the brackets. The superscript must have at least two characters, or
     * substring throws.
     */
    private void writeSruSgroup(Sgroup sg, Molecule pmol, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        RepeatingUnitSgroup srusg = (RepeatingUnitSgroup) sg;
        appendAtomRefs(srusg, atomHash);
        appendRefsList(srusg.getBondConnectionInfo(),"correspondence", pmol);

        MolBond[] bonds = getBondList(srusg);

        appendRefsList(bonds,"bondList", pmol);
        final String superscript = srusg.getSuperscript();
        xmlStreamWriter.writeAttribute("connect", superscript.substring(0,2));

        appendDisplayInfo(sg, pmol.getDocument());
    }

    /**
     * For ladder-type polymers, returns the two head crossing bonds followed by the two tail
     * crossing bonds. Otherwise returns null, which appendRefsList writes as an empty list.
     */
    private MolBond[] getBondList(RepeatingUnitSgroup srusg) {
        MolBond[] bonds = null;
        if (srusg.containsLadderTypePolymer()) {
            bonds = new MolBond[4];
            MolBond[] b = srusg.getHeadCrossingBonds();
            bonds[0] = b[0];
            bonds[1] = b[1];
            b = srusg.getTailCrossingBonds();
            bonds[2] = b[0];
            bonds[3] = b[1];
        }
        return bonds;
    }

    /**
     * Turns bonds into one-based b ids in pmol, so indexes 0 and 5 give "b1 b6". A bond that is
     * not in pmol throws. The attribute is always written, with an empty value for null or empty
     * input.
     */
    private void appendRefsList(MolBond[] blist, String listName, Molecule pmol) throws XMLStreamException, MolExportException {
        StringBuilder sb = new StringBuilder();
        if (blist != null) {
            for (int j = 0; j < blist.length; j++) {
                int k = pmol.indexOf(blist[j]);
                if (k < 0) {
                    throw new MolExportException("invalid Sgroup bond");
                }
                String id = "b" + (k + 1);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }
        }

        xmlStreamWriter.writeAttribute(listName, sb.toString());
    }
    /**
     * These sgroup types carry only atom references and brackets.
     */
    private void writeSimpleSgroup(Sgroup sg, Molecule pmol, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        appendAtomRefs(sg, atomHash);
        appendDisplayInfo(sg, pmol.getDocument());
    }

    /**
     * Writes each bracket as a graphics element with no id.
     */
    private void appendDisplayInfo(Sgroup sg, MDocument doc) throws MolExportException, XMLStreamException {
        ArrayList<MBracket> brackets = sg.getBrackets();
        if (sg.getBracketCount() != 0) {
            for (int i = 0; i < brackets.size(); i++) {
                appendMObject(doc, brackets.get(i), -1);
            }
        }
    }

    /**
     * Atom ids come from the inherited getAtomId and atomHash, joined by spaces in the sgroup's
     * atom order.
     */
    private void appendAtomRefs(Sgroup sg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < sg.getAtomCount(); j++) {
            MolAtom a = sg.getAtom(j);
            String id = getAtomId(a, atomHash);
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }

        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());
    }

    /**
     * Writes the data sgroup attributes and leaves out defaults: dataDetached only when false,
     * placement only when relative, tag only when it is not a blank, and counts and position only
     * when nonzero. Field types 1 to 4 map to F, N, T and U; any other type writes no fieldType.
     * Coordinates are always written.
     */
    private void writeDataSgroup(DataSgroup dsg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        appendAtomRefs(dsg, atomHash);

        xmlStreamWriter.writeAttribute("fieldName", dsg.getFieldName());

        String typeS = "";
        if (dsg.getFieldType() == 1) {
            typeS = "F";
        } else if (dsg.getFieldType() == 2) {
            typeS = "N";
        } else if (dsg.getFieldType() == 3) {
            typeS = "T";
        } else if (dsg.getFieldType() == 4) {
            typeS = "U";
        }

        if (typeS.length() > 0) {
            xmlStreamWriter.writeAttribute("fieldType", typeS);
        }

        String units = dsg.getUnits();
        if (units != null && units.length() > 0) {
            xmlStreamWriter.writeAttribute("units", units);
        }

        xmlStreamWriter.writeAttribute("x", formatNumber(dsg.getX()));
        xmlStreamWriter.writeAttribute("y", formatNumber(dsg.getY()));

        if (!dsg.isDataDetached()) {
            xmlStreamWriter.writeAttribute("dataDetached", "false");
        }
        if (!dsg.isAbsolutePlacement()) {
            xmlStreamWriter.writeAttribute("placement", "Relative");
        }
        if (dsg.isUnitDisplayed()) {
            xmlStreamWriter.writeAttribute("unitsDisplayed", "Unit displayed");
        }
        int dispChars = dsg.getDisplayedChars();
        if (dispChars > 0) {
            xmlStreamWriter.writeAttribute("displayedChars", Integer.toString(dispChars));
        }
        if (dsg.getDisplayedLines() != 0) {
            xmlStreamWriter.writeAttribute("displayedLines", Integer.toString(dsg.getDisplayedLines()));
        }

        if (dsg.getTag() != ' ') {
            Character tag = dsg.getTag();
            xmlStreamWriter.writeAttribute("tag", tag.toString());
        }
        if (dsg.getPos() != 0) {
            xmlStreamWriter.writeAttribute("pos", Integer.toString(dsg.getPos()));
        }
        if(dsg.getQueryCode() != null) {
            xmlStreamWriter.writeAttribute("queryType", dsg.getQueryCode());
        }
        if(dsg.getQueryOp() != null) {
            xmlStreamWriter.writeAttribute("queryOp", dsg.getQueryOp());
        }
        if(dsg.getContext() != null) {
            xmlStreamWriter.writeAttribute("context", dsg.getContext());
        }

        for(int j = 0; j < dsg.getDataLineCount(); j++) {
            // The first line has no suffix, so three lines give fieldData, fieldData1 and
            // fieldData2.
            String lNoS = j == 0 ? "" : Integer.toString(j);
            xmlStreamWriter.writeAttribute("fieldData"+lNoS, dsg.getDataLine(j));
        }
    }

    /**
     * Refers only to the repeating-unit atoms, by one-based index in pmol rather than through
     * atomHash, so the third atom becomes a3. An atom outside pmol throws.
     */
    private void writeMultipleSgroup(MultipleSgroup mulsg, Molecule pmol) throws XMLStreamException, MolExportException {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < mulsg.getRepeatingUnitAtomCount(); j++) {
            MolAtom a = mulsg.getRepeatingUnitAtom(j);
            int k = pmol.indexOf(a);
            if (k < 0) {
                throw new MolExportException("invalid Sgroup atom");
            }
            String id = "a" + (k + 1);
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }

        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());
        appendDisplayInfo(mulsg, pmol.getDocument());
    }

    /**
     * Writes the left and right names and the label centre, writing -1 as AUTO and leaving out 0.
     * When this group and its nearest superatom or amino-acid ancestor both have x-state 2, it
     * also fills in attach values on its bound atoms. That changes the atoms themselves, and in
     * appendSgroup it runs before this sgroup's graph is written.
     */
    void writeSuperatomSgroupAttributes(SuperatomSgroup superatomSgroup) throws XMLStreamException {
        SgroupAtom sgroupAtom = superatomSgroup.getSuperAtom();

        String leftName = sgroupAtom.getLeftName();
        if (leftName != null) {
            xmlStreamWriter.writeAttribute("leftName", leftName);
        }

        String rightName = sgroupAtom.getRightName();
        if (rightName != null) {
            xmlStreamWriter.writeAttribute("rightName", rightName);
        }

        int labelCenter = sgroupAtom.getLabelCenter();
        if (labelCenter != 0) {
            if (labelCenter == -1) {
                xmlStreamWriter.writeAttribute("labelCenter", "AUTO");
            } else {
                xmlStreamWriter.writeAttribute("labelCenter", String.valueOf(labelCenter));
            }
        }

        // Find the closest superatom ancestor.
        SuperatomSgroup superAtomParent = null;

        Sgroup parentSgroup = superatomSgroup.getParentSgroup();
        // Stops at the first superatom or amino-acid ancestor; when there is none, superAtomParent
        // stays null and no attach values are filled in.
        while (superAtomParent == null && parentSgroup != null) {
            SgroupType parentSgroupType = parentSgroup.getSgroupType(); 
            if (parentSgroupType == SgroupType.SUPERATOM ||
                    parentSgroupType == SgroupType.AMINOACID) {
                superAtomParent = (SuperatomSgroup)parentSgroup;
            }
            parentSgroup = parentSgroup.getParentSgroup();
        }

        // Set the attach values when both this group and its superatom ancestor have x-state 2.
        if (superatomSgroup.getXState() == 2 &&
                (superAtomParent != null && superAtomParent.getXState() == 2)) {
            updateAttachmentPoints(superatomSgroup.getBoundAttachAtoms());
        }
    }

    /**
     * Writes the attachment points that have a bond first, with the bond id and any leaving group,
     * and then those without a bond. Bonded points therefore always come before unbonded ones,
     * whatever the stored order.
     */
    private void writeAttachmentPoints(SuperatomSgroup sg, HashMap<MolAtom, String> atomHash, HashMap<MolBond, String> bondHash) throws XMLStreamException, MolExportException {
        if (sg.getAttachmentPointCount() > 0) {
            xmlStreamWriter.writeStartElement("AttachmentPointArray");
            for (AttachmentPoint ap : sg.getAttachmentPoints()) {
                if(ap.getBond() != null) {
                    xmlStreamWriter.writeStartElement("attachmentPoint");
                    xmlStreamWriter.writeAttribute("atom", getAtomId(ap.getAtom(), atomHash));
                    xmlStreamWriter.writeAttribute("order", String.valueOf(ap.getOrder()));
                    xmlStreamWriter.writeAttribute("bond", getBondId(ap.getBond(), bondHash));
                    writeLeavingGroup(ap, sg.getParentMolecule(), atomHash);
                    xmlStreamWriter.writeEndElement();
                }
            }
            for (AttachmentPoint ap : sg.getAttachmentPoints()) {
                if(ap.getBond() == null) {
                    xmlStreamWriter.writeStartElement("attachmentPoint");
                    xmlStreamWriter.writeAttribute("atom", getAtomId(ap.getAtom(), atomHash));
                    xmlStreamWriter.writeAttribute("order", String.valueOf(ap.getOrder()));
                    xmlStreamWriter.writeEndElement();
                }
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * The crossing bond type is written on the attachment point in both branches below. When the
     * leaving group atom is in the parent molecule it is referred to by id; otherwise it is
     * written inline with full atom data.
     */
    private void writeLeavingGroup(AttachmentPoint ap, MoleculeGraph parentMol, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        if (!FeatureSwitcher.isLeavingGroupAllowed) {
            return; // export leaving group only if it is allowed by the switcher
        }
        if (ap.hasLeavingGroup()) {
            xmlStreamWriter.writeAttribute("crossingBondType", String.valueOf(ap.getCrossingBondType()));
            LeavingGroupAtom lga = ap.getLeavingGroupAtom();
            if (parentMol.contains(lga)) {  
                xmlStreamWriter.writeStartElement("leavingGroup");
                xmlStreamWriter.writeAttribute("atomID", getAtomId(lga, atomHash));
                String altName = lga.getAlternativeName();
                if (altName != null) {
                    xmlStreamWriter.writeAttribute("alternativeName", altName);
                }
                xmlStreamWriter.writeEndElement();
            } else {
                xmlStreamWriter.writeStartElement("leavingGroup");
                writeLeavingGroupAtom(lga, atomHash, (Molecule)parentMol);
                xmlStreamWriter.writeEndElement();
            }
        }
    }

    /**
     * Writes the attributes of a leaving group atom: id, alternative name, element, isotope and
     * charge when nonzero, the atom extensions, coordinates by the parent's dimension, selection,
     * and properties. Dimension 2 gives x2 and y2, dimension 3 gives x3, y3 and z3, and any other
     * dimension gives no coordinates.
     */
    private void writeLeavingGroupAtom(LeavingGroupAtom lga, HashMap<MolAtom, String> atomHash, Molecule parentMol) throws XMLStreamException, MolExportException {
        int dim = parentMol.getDim();
        String elemtyp = MolAtom.symbolOf(lga.getAtno());
        int formalCharge = lga.getCharge();
        int isotope = lga.getMassno();
        double x, y, z;
        x = lga.getX();
        y = lga.getY();
        z = lga.getZ();

        xmlStreamWriter.writeAttribute("atomID", getAtomId(lga, atomHash));
        if (lga.getAlternativeName() != null) {
            xmlStreamWriter.writeAttribute("alternativeName", lga.getAlternativeName());
        }
        xmlStreamWriter.writeAttribute("elementType", elemtyp);

        // isotope of the atom; 0 = natural abundance
        if (isotope != 0) {
            xmlStreamWriter.writeAttribute("isotope", String.valueOf(isotope));
        }

        // formal charge of the atom; -1 = anion 1e-, 1 = cation 1e+, etc.
        if(formalCharge != 0) {
            String sc = String.valueOf(formalCharge);

            xmlStreamWriter.writeAttribute("formalCharge", sc);
            // The charge angle is written only together with a nonzero charge.
            if (lga.isChargeAngleSet()) {
                xmlStreamWriter.writeAttribute("chargeAngle", formatNumber(lga.getChargeAngle()));
            }
        }

        writeLeavingAtomExtensions(parentMol, lga, atomHash);

        if (dim == 2) {
            xmlStreamWriter.writeAttribute("x2", formatNumber(x));
            xmlStreamWriter.writeAttribute("y2", formatNumber(y));
        } else if (dim == 3) {
            xmlStreamWriter.writeAttribute("x3", formatNumber(x));
            xmlStreamWriter.writeAttribute("y3", formatNumber(y));
            xmlStreamWriter.writeAttribute("z3", formatNumber(z));
        }

        // write selection information
        writeSelectionInformation(lga);
        boolean hasProperty = (lga.propertyCount() != 0);
        if (hasProperty) {
            writePropertyList(lga, atomHash);
        }
    }

    /**
     * Fills in only attach values that are 0. A single atom gets 1. Two atoms get 1 and 2, or 3
     * when both entries are the same atom. Arrays of any other length are left unchanged.
     */
    private void updateAttachmentPoints(MolAtom[] attachAtoms) {
        if (attachAtoms.length == 1 && attachAtoms[0].getAttach() == 0) {
            attachAtoms[0].setAttach(1);
        }
        if (attachAtoms.length == 2) {
            if (attachAtoms[0] == attachAtoms[1] && attachAtoms[0].getAttach() == 0) {
                attachAtoms[0].setAttach(3);
            } else {
                if (attachAtoms[0].getAttach() == 0) {
                    attachAtoms[0].setAttach(1);
                }
                if (attachAtoms[1].getAttach() == 0) {
                    attachAtoms[1].setAttach(2);
                }
            }
        }
    }

    /**
     * Gives each sgroup an id from its one-based index in pmol with the aa or sg prefix, and a
     * role name from its type; any type not listed keeps the role Sgroup. It writes a title from
     * the subscript except for data sgroups, and a charge location for the types canHaveCharge
     * accepts, where location 1 gives onAtoms and any other value onBracket.
     */
    private void writeGeneralAttributes(Sgroup sg, Molecule pmol) throws XMLStreamException {
        int i = pmol.indexOf(sg);

        xmlStreamWriter.writeAttribute("id", getSgroupRefPrefix(sg) + (i + 1));

        String role = "Sgroup";
        if (sg.getSgroupType() == SgroupType.SUPERATOM || sg.getSgroupType() == SgroupType.AMINOACID) {
            role = "SuperatomSgroup";
        } else if (sg.getSgroupType() == SgroupType.MULTIPLE) {
            role = "MultipleSgroup";
        } else if (sg.getSgroupType() == SgroupType.DATA) {
            role = "DataSgroup";
        } else if (sg.getSgroupType() == SgroupType.COMPONENT) {
            role = "ComponentSgroup";
        } else if (sg.getSgroupType() == SgroupType.MIXTURE) {
            role = "MixtureSgroup";
        } else if (sg.getSgroupType() == SgroupType.FORMULATION) {
            role = "FormulationSgroup";
        } else if(isPolymer(sg.getSgroupType())) {
            role = getPolymerGroupName(sg);
        } else if(sg.getSgroupType() == SgroupType.MULTICENTER) {
            role = "MulticenterSgroup";
        } else if(sg.getSgroupType() == SgroupType.GENERIC) {
            role = "GenericSgroup";
        } else if(sg.getSgroupType() == SgroupType.MER) {
            role = "MerSgroup";
        } else if(sg.getSgroupType() == SgroupType.MONOMER) {
            role = "MonomerSgroup";
        }

        xmlStreamWriter.writeAttribute("role", role);

        String subscript = sg.getSubscript();
        if (subscript.length() != 0 && !(sg instanceof DataSgroup)) {
            xmlStreamWriter.writeAttribute("title", subscript);
        }

        if (canHaveCharge(sg.getSgroupType())) {
            xmlStreamWriter.writeAttribute("charge", (sg.getChargeLocation() == 1) ? "onAtoms" : "onBracket");
        }
    }

    /**
     * Per-atom form of the attributes; delegates to the shared writer with the atom at index i.
     */
    @Override
    protected void writeAtomExtensions(MoleculeGraph molg, Sgroup psg, int i, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        writeAtomExtension0(molg, psg, molg.getAtom(i), atomHash);
    }

    /**
     * A leaving group atom is written with no parent sgroup.
     */
    private void writeLeavingAtomExtensions(Molecule parentMol, LeavingGroupAtom lga, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        writeAtomExtension0(parentMol, null, lga, atomHash);
    }

    /**
     * Writes the single-atom form of the attributes that extendAtomArrayAttributes writes as
     * arrays, but leaves out each default value instead of writing a placeholder. psg is the
     * sgroup whose graph is being written, or null at top level.
     */
    private void writeAtomExtension0(MoleculeGraph molg, Sgroup psg, MolAtom a, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        int valence = a.getValenceProp();
        int residueType = a.getResidueType();
        int residueId = a.getResidueSeq();
        int residueAtomId = a.getResidueAtomId();
        int mrvAtomMap = a.getAtomMap();
        int reactionStereo = a.getReactionStereo();
        int mrvStereoGroup = a.getStereoGroupType();
        boolean mrvSpecIsoSym = a.isSpecIsotopeSymbolPreferred();

        // A valence of -1 means no valence property, so nothing is written.
        if (valence != -1) {
            xmlStreamWriter.writeAttribute("mrvValence", String.valueOf(valence));
        }
        // An unknown residue type is written as UNK plus its number, for example UNK42. A residue
        // atom name falls back to the plain number when no name is found.
        if (residueType != 0 || residueId != 0 || residueAtomId != 0) {
            String sym = MolAtom.residueSymbolOf(residueType);
            if (sym == null) {
                sym = "UNK" + residueType;
            }

            xmlStreamWriter.writeAttribute("residueType", sym);
            xmlStreamWriter.writeAttribute("residueId", "r" + residueId);
            if (residueAtomId != 0) {
                String v = ResidueInfo.getAtomName(residueType, residueAtomId);
                if (v == null) {
                    v = String.valueOf(residueAtomId);
                }
                xmlStreamWriter.writeAttribute("residueAtomName", v);
            }
        }

        // The sgroup lookup uses psg's parent molecule when writing inside an sgroup, and the
        // graph itself when it is a Molecule; other graphs get no sgroupRef.
        Molecule mol = (psg != null) ? psg.getParentMolecule() :
            ((molg instanceof Molecule) ? (Molecule)molg : null);
        Sgroup sg = (mol != null) ? mol.findSgroupOf(a) : null;
        // An atom that belongs to psg itself gets no reference, so only other sgroups are referred
        // to.
        if (sg != null && sg != psg) {
            xmlStreamWriter.writeAttribute("sgroupRef", getAtomSgroupRef(sg, mol));
        }
        if (mrvAtomMap != 0) {
            xmlStreamWriter.writeAttribute("mrvMap", String.valueOf(mrvAtomMap));
        }
        if (reactionStereo != 0) {
            xmlStreamWriter.writeAttribute("reactionStereo", getAtomRxnStereo(reactionStereo));
        }
        if (mrvStereoGroup != 0) {
            xmlStreamWriter.writeAttribute("mrvStereoGroup", getAtomStereoGroup(a));
        }
        if (mrvSpecIsoSym) {
            xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", "1");
        }
        if (a.getRadical() != 0) {
            xmlStreamWriter.writeAttribute("radical", getAtomRadical(a));
        }
        if (a.getElectronProp() > 0) {
            xmlStreamWriter.writeAttribute("lonePair", String.valueOf(a.getElectronProp()));
        }
        if (a.getAtno() == 134) {
            xmlStreamWriter.writeAttribute("rgroupRef", getAtomRgroupRef(a));
        }
        // The attachment point and the sgroup attachment point get the same value here; the
        // R-group form below applies only when attach is 0.
        if (a.getAttach() > 0) {
            xmlStreamWriter.writeAttribute("attachmentPoint", getAtomAttachmentPoint(a));
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", getAtomAttachmentPoint(a));
        }
        // Atoms bonded to an atno 138 atom get their R-group attachment number, with
        // sgroupAttachmentPoint fixed at 0.
        if (hasRgroupAttachmentPoint(a) && a.getAttach() == 0) {
            xmlStreamWriter.writeAttribute("attachmentPoint", getAttachmentPointString(a));
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", "0");
        }
        if (isQuery(a)) {
            xmlStreamWriter.writeAttribute("mrvQueryProps", getAtomQueryProps(a));
        }
        // Atoms with atno 136 export their alias as mrvPseudo instead of mrvAlias, and get no
        // extra label.
        if (a.getAtno() != 136 && a.getAliasstr() != null) {
            xmlStreamWriter.writeAttribute("mrvAlias", getAtomAlias(a));
        }
        if (a.getAtno() != 136 && a.getExtraLabel() != null) {
            xmlStreamWriter.writeAttribute("mrvExtraLabel", getAtomExtraLabel(a));
            if (a.getExtraLabelSetSeq() != 0) {
                xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", String.valueOf(a.getExtraLabelSetSeq()));
            }
        }
        if (a.getAtno() == 136) {
            xmlStreamWriter.writeAttribute("mrvPseudo", getPseudoAtomName(a));
        }
        if (a.getSetSeq() != 0) {
            xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(a.getSetSeq()));
        }
        // Link-node data is written only when the repetitions differ from the 1-1 default.
        if (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1) {
            xmlStreamWriter.writeAttribute("mrvLinkNodeRep", getRepetitions(a));
            xmlStreamWriter.writeAttribute("mrvLinkNodeOut", getLinkNodeOutAtoms(a, atomHash));
        }
    }

    /**
     * First scans every atom to decide which arrays are needed, then writes each needed array with
     * exactly one space-separated token per atom, in atom order. Atoms without the value get a
     * placeholder such as 0 or '-'. One atom with a value is enough to write the whole array.
     * Readers pair tokens by position, so every write loop must cover all na atoms in the same
     * order as the scan.
     */
    @Override
    protected void extendAtomArrayAttributes(MoleculeGraph molg, Sgroup psg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        boolean hasValenceProp = false;
        boolean hasResidue = false;
        boolean hasMap = false;
        boolean hasRxnStereo = false;
        boolean hasStereoGroup = false;
        boolean hasSpecIsoSym = false;
        boolean hasRadical = false;
        boolean hasLonePair = false;
        boolean hasRgroupRef = false;
        boolean hasSgroupAttach = false;
        boolean hasAttach = false;
        boolean hasQuery = false;
        boolean hasAlias = false;
        boolean hasExtraLabel = false;
        boolean hasPseudo = false;
        boolean hasSetSeq = false;
        boolean hasRepetitions = false;
        boolean hasExtraLabelSetSeq = false;

        final int na = molg.getAtomCount();
        for (int i = 0; i < na; i++) {
            MolAtom a = molg.getAtom(i);
            int atno = a.getAtno();
            boolean pseudo = (atno == 136);

            // Each flag turns true as soon as one atom has the value; a valence of -1 means none,
            // hence the >= 0 test.
            hasValenceProp |= a.getValenceProp() >= 0;
            hasResidue |= a.getResidueType() != 0 || a.getResidueSeq() != 0;
            hasMap |= a.getAtomMap() != 0;
            hasRxnStereo |= a.getReactionStereo() != 0;
            hasStereoGroup |= a.getStereoGroupType() != 0;
            hasSpecIsoSym |= a.isSpecIsotopeSymbolPreferred();
            hasRadical |= a.getRadical() != 0;
            hasLonePair |= a.getElectronProp() > 0;
            hasRgroupRef |= atno == 134;
            hasSgroupAttach |= a.getAttach() != 0;
            hasAttach |= a.getAttach() > 0 || hasRgroupAttachmentPoint(a);
            hasQuery |= isQuery(a);
            hasAlias |= !pseudo && a.getAliasstr() != null;
            hasExtraLabel |= a.getExtraLabel() != null;
            hasPseudo |= pseudo;
            hasSetSeq |= a.getSetSeq() != 0;
            hasExtraLabelSetSeq |= a.getExtraLabelSetSeq() != 0;
            hasRepetitions |= (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1);
        }

        // Inside an sgroup, references are needed only when it has child sgroups; at top level,
        // they are needed when any atom belongs to an sgroup.
        boolean hasSgroupRef = psg != null && psg.getChildSgroupCount() != 0;
        if (psg == null && molg instanceof Molecule) {
            Molecule m = (Molecule)molg;
            for (int i = 0; i < na; i++) {
                MolAtom a = m.getAtom(i);
                hasSgroupRef |= m.findSgroupOf(a) != null;
            }
        }

        if (hasValenceProp) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int v = a.getValenceProp();
                if (j > 0) {
                    sb.append(' ');
                }
                // Atoms without a valence get '-', so valences 4, none and 2 give "4 - 2".
                if (v < 0) {
                    sb.append('-');
                } else {
                    sb.append(v);
                }
            }
            xmlStreamWriter.writeAttribute("mrvValence", sb.toString());
        }

        // Three parallel arrays: the residue type symbol, r plus the residue sequence, and the
        // residue atom name, or 0 when there is none.
        if (hasResidue) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int residueType = a.getResidueType();
                String sym = Molecule.residueSymbolOf(residueType);
                if (sym == null) {
                    sym = "UNK" + residueType;
                }
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(sym);
            }
            xmlStreamWriter.writeAttribute("residueType", sb.toString());
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueSeq();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append('r');
                sb.append(r);
            }
            xmlStreamWriter.writeAttribute("residueId", sb.toString());
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueAtomId();
                if (j > 0) {
                    sb.append(' ');
                }
                if (r != 0) {
                    int t = a.getResidueType();
                    String v = ResidueInfo.getAtomName(t, r);
                    if (v == null) {
                        v = String.valueOf(r);
                    }
                    sb.append(v);
                } else {
                    sb.append('0');
                }
            }
            xmlStreamWriter.writeAttribute("residueAtomName", sb.toString());
        }

        if (hasMap) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                int map = molg.getAtom(j).getAtomMap();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(map);
            }
            xmlStreamWriter.writeAttribute("mrvMap", sb.toString());
        }
        if (hasRxnStereo) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                int r = molg.getAtom(j).getReactionStereo();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRxnStereo(r));
            }
            xmlStreamWriter.writeAttribute("reactionStereo", sb.toString());
        }
        if (hasStereoGroup) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomStereoGroup(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvStereoGroup", sb.toString());
        }
        if (hasSpecIsoSym) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getSpecIsotopeSymbolPreferred(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", sb.toString());
        }
        if (hasRadical) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRadical(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("radical", sb.toString());
        }
        if (hasLonePair) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                // Electron counts that are not positive are written as 0.
                sb.append(String.valueOf(molg.getAtom(j).getElectronProp() > 0 ? molg.getAtom(j).getElectronProp() : 0));
            }
            xmlStreamWriter.writeAttribute("lonePair", sb.toString());
        }
        if (hasRgroupRef) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRgroupRef(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("rgroupRef", sb.toString());
        }
        // At top level, each atom gets its sgroup reference or 0. Inside psg, atoms of psg itself
        // get 0, so only child sgroups are referred to.
        if (hasSgroupRef) {
            Molecule m = (psg != null) ? psg.getParentMolecule() : (Molecule)molg;
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }

                if (psg == null) {
                    sb.append(getAtomSgroupRef(m.findSgroupOf(a), m));
                } else {
                    Sgroup sg = psg.getParentMolecule().findSgroupOf(a);
                    if (sg != null && sg != psg) {
                        sb.append(getAtomSgroupRef(sg, m));
                    } else {
                        sb.append('0');
                    }
                }
            }
            xmlStreamWriter.writeAttribute("sgroupRef", sb.toString());
        }
        // The attachmentPoint array falls back to the R-group attachment number for atoms whose
        // attach is 0, while the sgroupAttachmentPoint array below writes 0 for them.
        if (hasAttach) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                if (molg.getAtom(j).getAttach() != 0) {
                    sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
                } else {
                    sb.append(getAttachmentPointString(molg.getAtom(j)));
                }
            }
            xmlStreamWriter.writeAttribute("attachmentPoint", sb.toString());
        }
        if (hasAttach) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                if (molg.getAtom(j).getAttach() != 0) {
                    sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
                } else {
                    sb.append('0');
                }
            }
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", sb.toString());
        }
        // Atoms that are not queries get "0" from getAtomQueryProps.
        if (hasQuery) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomQueryProps(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvQueryProps", sb.toString());
        }
        // Each token is the escaped alias, or "0" when the atom has none.
        if (hasAlias) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomAlias(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvAlias", sb.toString());
        }
        if (hasExtraLabel) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomExtraLabel(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvExtraLabel", sb.toString());
        }
        if (hasExtraLabelSetSeq) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getExtraLabelSetSeq());
            }
            xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", sb.toString());
        }
        // Atoms that do not have atno 136 get "0" here, because getPseudoAtomName passes null to
        // the escaper.
        if (hasPseudo) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getPseudoAtomName(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvPseudo", sb.toString());
        }
        if (hasSetSeq) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getSetSeq());
            }
            xmlStreamWriter.writeAttribute("mrvSetSeq", sb.toString());
        }
        // Two arrays: the repetition ranges, and the outer link-node atoms, with '-' for atoms
        // that have none.
        if (hasRepetitions) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getRepetitions(a));
            }
            xmlStreamWriter.writeAttribute("mrvLinkNodeRep", sb.toString());
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getLinkNodeOutAtoms(a, atomHash));
            }
            xmlStreamWriter.writeAttribute("mrvLinkNodeOut", sb.toString());
        }
    }

    /**
     * Writes atomType only when leaving groups are allowed and at least one atom is a
     * LeavingGroupAtom. In that case each atom gets l or a, for example "a a l".
     */
    @Override
    protected void extendAtomArrayAttributesWithAtomType(MoleculeGraph molg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        int numOfLGAtom = 0;

        for (int i = 0; i < molg.getAtomCount(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            if(FeatureSwitcher.isLeavingGroupAllowed && molg.getAtom(i) instanceof LeavingGroupAtom) {
                sb.append("l");
                numOfLGAtom++;
            } else {
                sb.append("a");
            }

        }

        if (numOfLGAtom > 0) {
            xmlStreamWriter.writeAttribute("atomType", sb.toString());
        }
    }

    /**
     * Per-atom counterpart of the array form: only leaving group atoms get atomType l.
     */
    @Override
    protected void writeAtomType(MolAtom atom) throws XMLStreamException {
        if(FeatureSwitcher.isLeavingGroupAllowed && atom instanceof LeavingGroupAtom) {
            xmlStreamWriter.writeAttribute("atomType", "l");
        }
    }

    /**
     * Always writes queryType; mrvQueryProps is added only for QueryBond instances that have a
     * query string.
     */
    @Override
    protected void writeBondExtension0(MolBond b, String sq) throws XMLStreamException {
        xmlStreamWriter.writeAttribute("queryType", sq);
        if (b instanceof QueryBond) {
            String s = getBondQueryProps(b);
            if (!s.equals("0")) {
                xmlStreamWriter.writeAttribute("mrvQueryProps", s);
            }
        }
    }

    /**
     * Decodes the bond flag word. Bits 10 and 11 give the topology, bits 24 to 29 the set
     * sequence, and bits 12 to 15 the reacting-centre code. A topology of 1024 is written as ring
     * and any other nonzero value as chain. For example, flags 0x03002000 give mrvSetSeq 3 and
     * mrvReactingCenter 4.
     */
    @Override
    protected void writeBondExtension1(MolBond b) throws XMLStreamException {
        int flags = b.getFlags();

        int topo = flags & 0xc00;
        if (topo != 0) {
            xmlStreamWriter.writeAttribute("topology", (topo == 1024) ? "ring" : "chain");
        }
        int setseq = (flags >>> 24)&0x3f;
        if (setseq != 0) {
            xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(setseq));
        }
        if (b.isBold()) {
            xmlStreamWriter.writeAttribute("mrvBold", String.valueOf(true));
        }
        if (b.isHashed()) {
            xmlStreamWriter.writeAttribute("mrvHashed", String.valueOf(true));
        }
        int rcFlags = flags & 0xf000;
        if (rcFlags != 0) {
            String rcValue = "0";
            // The six listed codes map to fixed values; any other nonzero code is written as "0".
            switch (rcFlags) {
            case 4096:
                rcValue = "1";
                break;
            case 8192:
                rcValue = "4";
                break;
            case 12288:
                rcValue = "8";
                break;
            case 16384:
                rcValue = "12";
                break;
            case 20480:
                rcValue = "-1";
                break;
            case 24576:
                rcValue = "2";
                break;
            }
            xmlStreamWriter.writeAttribute("mrvReactingCenter", rcValue);
        }
    }

    /**
     * Atom properties use the atom's id from atomHash as the base of their scalar ids.
     */
    @Override
    protected void writePropertyList(MolAtom atom, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        writeProperties(atom.propertySet(), atomHash.get(atom), "atomprop");
    }

    /**
     * Writes each bond property as a scalar element, with the keys sorted so the output does not
     * depend on storage order. An id joins both atom ids, .prop and the one-based position among
     * the sorted keys, so atoms a1 and a2 give a1a2.prop1. A value whose type getTypeOf cannot
     * name throws.
     */
    @Override
    protected void writePropertyList(MolBond bond, HashMap<MolAtom, String> atomHash) throws XMLStreamException, MolExportException {
        String[] keys = bond.propertyKeySet().toArray(new String[bond.propertyCount()]);
        Arrays.sort(keys);
        final MolAtom atom1 = bond.getAtom1();
        final MolAtom atom2 = bond.getAtom2();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object value = bond.getProperty(key);
            String type = getTypeOf(value);
            if (type == null) {
                throw new MolExportException("The bond property type is not supported for export: " + value.getClass());
            }
            xmlStreamWriter.writeStartElement("scalar");
            xmlStreamWriter.writeAttribute("id", atomHash.get(atom1) + atomHash.get(atom2) + ".prop" + (i + 1));
            xmlStreamWriter.writeAttribute("title", key);
            xmlStreamWriter.writeAttribute("convention", "bondprop");
            if (value != null) {
                xmlStreamWriter.writeAttribute("dataType", "xsd:"+type);
                xmlStreamWriter.writeCharacters(value.toString());
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Converts the R-group attachment number to text, with 3 becoming "both".
     */
    private String getAttachmentPointString(MolAtom a) {
        int apo = AttachmentConverter.getRgroupAttachmentPoint(a, null);
        return (apo == 3) ? "both" : String.valueOf(apo);
    }

    /**
     * True when any neighbour of the atom has atno 138.
     */
    private boolean hasRgroupAttachmentPoint(MolAtom atom) {
        for(int i = 0; i < atom.getBondCount(); i++) {
            if(atom.getLigand(i).getAtno() == 138) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the molecule id attribute molID.
     */
    @Override
    protected String getMolIDString() {
        return "molID";
    }

    public MPropertyContainer getGlobalGUIProperties() {
        return globalGUIProperties;
    }

    /**
     * Read by open(String), so it must be set before opening to have an effect.
     */
    public void setGlobalGUIProperties(MPropertyContainer ggp) {
        this.globalGUIProperties = ggp;
    }

    /**
     * Writes the arrow type and its first two points, with z values only for 3D reactions. The
     * coordinates use String.valueOf rather than the truncated form used for points. The arrow
     * must have at least two points.
     */
    @Override
    protected void appendArrow(RxnMolecule step) throws XMLStreamException {
        xmlStreamWriter.writeStartElement("arrow");
        MPolyline arrow = step.getItsArrow();
        String type = step.getReactionArrowTypeName();
        xmlStreamWriter.writeAttribute("type", type);
        MPoint[] aPoints = arrow.getPoints();
        DPoint3 loc1 = aPoints[0].getLocation();
        DPoint3 loc2 = aPoints[1].getLocation();
        xmlStreamWriter.writeAttribute("x1", String.valueOf(loc1.x));
        xmlStreamWriter.writeAttribute("y1", String.valueOf(loc1.y));
        if (step.getDim() == 3) {
            xmlStreamWriter.writeAttribute("z1", String.valueOf(loc1.z));
        }
        xmlStreamWriter.writeAttribute("x2", String.valueOf(loc2.x));
        xmlStreamWriter.writeAttribute("y2", String.valueOf(loc2.y));
        if (step.getDim() == 3) {
            xmlStreamWriter.writeAttribute("z2", String.valueOf(loc2.z));
        }

        xmlStreamWriter.writeEndElement();
    }

    /**
     * Writes one atomBicycloStereo element per descriptor, with the connection atom, the low and
     * high bridge atom references, and the stereo word as text.
     */
    @Override
    protected void writeBicycloStereoInformation(MolAtom a, HashMap<MolAtom, String> atomHash, MoleculeGraph molg) throws XMLStreamException {
        BicycloStereoDescriptor[] descriptors = a.getBicycloStereo();
        for (BicycloStereoDescriptor descriptor : descriptors) {
            xmlStreamWriter.writeStartElement("atomBicycloStereo");
            xmlStreamWriter.writeAttribute("connectionAtom", getAtomId(descriptor.getConnectionAtom(), atomHash));
            xmlStreamWriter.writeAttribute("lowBridge", getAtomIndexRefs(descriptor.getLowBridgeAtoms(), molg, atomHash));
            xmlStreamWriter.writeAttribute("highBridge", getAtomIndexRefs(descriptor.getHighBridgeAtoms(), molg, atomHash));
            xmlStreamWriter.writeCharacters(getStereoString(descriptor.getStereoValue()));
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * 6 gives either, 5 gives lower, 4 gives higher, and any other value gives the empty string.
     */
    protected String getStereoString(int stereoValue) {
        if (stereoValue == 6) {
            return "either";
        } else if (stereoValue == 5) {
            return "lower";
        } else if (stereoValue == 4) {
            return "higher";
        }
        return "";
    }

    /**
     * True only with a graph, a non-empty descriptor array and is0D set.
     */
    @Override
    protected boolean hasBicycloStereoInformation(boolean is0D, MolAtom atom, MoleculeGraph molg) {
        if (molg == null || atom.getBicycloStereo() == null) {
            // no graph or no bicyclo stereo descriptor
            return false;
        }
        return (atom.getBicycloStereo().length > 0) && is0D;
    }

    /**
     * Atoms with atno 138 get their attachment order; atoms with atno 134 get the ordered ids of
     * their ligands.
     */
    @Override
    protected void writeRGroupAttachmentPointInformation(MolAtom a, MoleculeGraph molg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {

        if(a.getAtno() == 138) {
            xmlStreamWriter.writeAttribute("attachmentOrder", String.valueOf(a.getRgroupAttachmentPointOrder()));
        }
        if (a.getAtno() == 134) {
            xmlStreamWriter.writeAttribute("ligandOrder", getAtomIndexRefs(a, molg, atomHash));
        }
    }

    /**
     * Preconverts the molecule and marks the result contracted when the input has sgroups.
     */
    @Override
    protected Molecule prepareForImport(Molecule mol) {
        Molecule pmol = preconvert(mol, false);
        if (mol.getSgroupCount() != 0) {
            pmol.setGUIContracted(true);
        }
        return pmol;
    }

    /**
     * Per-atom selection is written only when the atom is selected and exportSelection is on.
     */
    @Override
    protected void writeSelectionInformation(MolAtom atom) throws XMLStreamException {
        if (atom.isSelected() && exportSelection) {
            xmlStreamWriter.writeAttribute("isSelected", String.valueOf(true));
        }
    }

    /**
     * The array form lists true or false for the first na atoms, for example "false true false".
     */
    @Override
    protected void writeSelectionInformation(MoleculeGraph molg, int na) throws XMLStreamException {
        if (exportSelection) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(String.valueOf(molg.getAtom(j).isSelected()));
            }
            xmlStreamWriter.writeAttribute("isSelected", sb.toString());
        }
    }

    /**
     * Skips an option sign, then lets the superclass parse first. Only when the superclass
     * consumed nothing is S read as turning on selection export. Returns the position after what
     * was consumed, or i unchanged when nothing matched.
     */
    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        i = parseCharIfOptionSign(opts, i);
        if (i >= opts.length()) {
            return i;
        }
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        char c = opts.charAt(i);
        if (c == 'S') {
            exportSelection = true;
            i++;
        }
        return i;
    }

    /**
     * Creates a new exporter that keeps the atom-array, pretty-printing and selection flags; other
     * fields, such as globalGUIProperties, keep their defaults.
     */
    @Override
    protected CMLExport initExporterWithSameOptions() throws MolExportException{
        MrvExport toReturn = new MrvExport();
        toReturn.useAtomArray = useAtomArray;
        toReturn.prettyPrinting = prettyPrinting;
        toReturn.exportSelection = this.exportSelection;
        return toReturn;
    }
}
