/*
 * Checks reading of the XML format "cdxml" and its binary counterpart "cdx" through MolImporter,
 * MolExporter and the low-level CDXParser. A shared cdxml document holds two fragments: a
 * three-node chain ending in a doubly bonded oxygen, and an ammonium and chloride pair. The tests
 * compare the SMILES of what is read with reference text, using the read, ref and smiles helpers
 * of TextFormatsTest. Round trips go from molecule to binary and back, and from molecule to
 * molfile and back. The binary test also walks the parsed object tree and corrupts a header byte
 * to check that the input is rejected.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static beldetia.marvin.io.formats.tripos.TextFormatsTest.read;
import static beldetia.marvin.io.formats.tripos.TextFormatsTest.ref;
import static beldetia.marvin.io.formats.tripos.TextFormatsTest.smiles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The binary CDX and the XML CDXML formats.
 */
class ChemDrawFormatsTest {

    /**
     * Nodes without an Element attribute are carbon and bond 6 has no Order, so fragment 2 reads
     * as C-C=O. Fragment 8 is one nitrogen node with NumHydrogens 4 and Charge 1 plus a chlorine
     * node with Charge -1, which gives the reference "CC=O.[NH4+].[Cl-]". Other tests change this
     * text by replacing the opening CDXML tag or by cutting it at "<page".
     */
    private static final String CDXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
            + "<!DOCTYPE CDXML SYSTEM \"http://www.cambridgesoft.com/xml/cdxml.dtd\" >\n"
            + "<CDXML BondLength=\"14.40\"><colortable><color r=\"1\" g=\"1\" b=\"1\"/><color r=\"0\" g=\"0\" b=\"0\"/>"
            + "</colortable><fonttable><font id=\"3\" charset=\"iso-8859-1\" name=\"Arial\"/></fonttable>\n"
            + "<page id=\"1\"><fragment id=\"2\">\n"
            + "<n id=\"3\" p=\"100 100\"/><n id=\"4\" p=\"114.4 100\"/><n id=\"5\" p=\"121.6 112.47\" Element=\"8\"/>\n"
            + "<b id=\"6\" B=\"3\" E=\"4\"/><b id=\"7\" B=\"4\" E=\"5\" Order=\"2\"/></fragment>\n"
            + "<fragment id=\"8\"><n id=\"9\" p=\"200 100\" Element=\"7\" NumHydrogens=\"4\" Charge=\"1\"/>"
            + "<n id=\"10\" p=\"220 100\" Element=\"17\" Charge=\"-1\"/></fragment>\n"
            + "</page></CDXML>\n";

    @Test
    void cdxmlIsReadAndConverted() throws IOException {
        // Only the first molecule of the result is used, and the dotted reference SMILES shows
        // that both fragments end up in it.
        Molecule m = read(CDXML, "cdxml").get(0);
        assertEquals(ref("CC=O.[NH4+].[Cl-]"), smiles(m));
        // The binary export is read straight back with the "cdx" format and null options; equal
        // SMILES means the atoms, bond orders, charges and the explicit H count survive the binary
        // round trip.
        byte[] cdx = MolExporter.exportToBinFormat(m, "cdx");
        assertEquals(smiles(m), smiles(MolImporter.importMol(cdx, "cdx", null)));
        // A second round trip goes through molfile text, and here importMol gets only the text,
        // with no format name.
        assertEquals(smiles(m), smiles(MolImporter.importMol(MolExporter.exportToFormat(m, "mol"))));
    }

    @Test
    void cdxmlWhoseCreationProgramHasNoVersionIsRead() throws IOException {
        // A CreationProgram attribute that carries no version number must not stop the reader, and
        // the result must equal that of the plain document.
        Molecule m = read(CDXML.replace("<CDXML ", "<CDXML CreationProgram=\"ChemDraw\" "), "cdxml").get(0);
        assertEquals(ref("CC=O.[NH4+].[Cl-]"), smiles(m));
    }

    @Test
    void dataShownByTheFirstTextOfThePageBecomesADataSgroup() throws IOException {
        // Text object 11 comes before the fragment. The chemicalproperty 12 links to that text
        // through ChemicalPropertyDisplayID and to node 3 through BasisObjects.
        String page = "<page id=\"1\"><t id=\"11\" p=\"100 130\"><s font=\"3\" size=\"10\">pure</s></t>\n"
                + "<fragment id=\"2\"><n id=\"3\" p=\"100 100\"/><n id=\"4\" p=\"114.4 100\"/><b id=\"6\" B=\"3\" E=\"4\"/></fragment>\n"
                + "<chemicalproperty id=\"12\" ChemicalPropertyDisplayID=\"11\" BasisObjects=\"3\" ChemicalPropertyType=\"0\" Name=\"note\"/>\n";
        // Keeps the header and the colour and font tables of CDXML and puts this page in place of
        // the original one.
        Molecule m = read(CDXML.substring(0, CDXML.indexOf("<page")) + page + "</page></CDXML>\n", "cdxml").get(0);
        assertEquals(1, m.getSgroupCount());
        assertEquals("pure", ((DataSgroup) m.getSgroup(0)).getData());
        // A document object count of one checks that turning the text into sgroup data leaves no
        // extra drawing object behind.
        assertEquals(1, m.getDocument().getObjectCount());
    }

    @Test
    void cdxObjectsNestDocumentPageFragmentNode() throws IOException {
        // Acetanilide has 10 heavy atoms, and the sodium ion makes 11, which is the node count
        // expected later inside a single fragment.
        Molecule m = MolImporter.importMol("CC(=O)Nc1ccccc1.[Na+]", "smiles");
        byte[] cdx = MolExporter.exportToBinFormat(m, "cdx");
        // The binary stream begins with an eight-byte ASCII header, compared here as a string.
        assertEquals("VjCD0100", new String(cdx, 0, 8, StandardCharsets.US_ASCII));
        // parseCDX returns the document root, and getPage gives the page whose direct children are
        // walked below.
        CDXObject root = CDXParser.parseCDX(cdx);
        CDXObject page = root.getPage();
        assertEquals(CDXConstants.page, page.Type());
        int fragments = 0;
        int nodes = 0;
        int nitrogens = 0;
        for (CDXObject f : page) {
            if (f.Type() == CDXConstants.fragment) {
                ++fragments;
                for (CDXObject n : f) {
                    // Only children of type 0x8004 are counted as nodes, so a fragment's other
                    // children, such as bonds, are ignored.
                    if (n.Type() == 0x8004) {
                        ++nodes;
                        // Element is read as a string property, and atomic number "7" matches the
                        // single amide nitrogen.
                        nitrogens += "7".equals(n.getProperty("Element")) ? 1 : 0;
                    }
                }
            }
        }
        assertEquals(1, fragments);
        assertEquals(11, nodes);
        assertEquals(1, nitrogens);
        assertEquals(smiles(m), smiles(MolImporter.importMol(cdx, "cdx", null)));
        // The fourth header byte is changed in a copy, so cdx itself stays intact. Both the raw
        // parser and importMol must reject the copy with MolFormatException.
        byte[] broken = Arrays.copyOf(cdx, cdx.length);
        broken[3] = 'X';
        assertThrows(MolFormatException.class, () -> CDXParser.parseCDX(broken));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol(broken, "cdx", null));
    }
}
