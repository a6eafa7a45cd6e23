/*
 * Round-trips molecules, reactions, documents and queries through MolImporter and MolExporter and
 * judges what comes back by its canonical SMILES. The helpers share one pattern: write several
 * molecules to one stream, read every record back, leaving the format to detection when it is
 * null, and compare. Tests cover molfile versions, SDF and RDfile data fields, MRV objects and
 * S-groups, the base64 and gzip wrappers, CXSMILES coordinates and the errors raised for malformed
 * input.
 */
package beldetia.formats;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.MolHandler;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading and writing through MolImporter and MolExporter, the formats found by the registry.
 */
class MolImporterExporterTest {

    /**
     * A zwitterion with one stereocentre, so both charge and chirality have to survive each
     * format.
     */
    private static final String ALANINE = "C[C@H]([NH3+])C(=O)[O-]";

    /**
     * Every comparison in the class goes through this string, the smiles:u export trimmed of its
     * line end.
     */
    private static String smiles(Molecule m) throws IOException {
        return MolExporter.exportToFormat(m, "smiles:u").trim();
    }

    /**
     * A null format leaves the importer to work out the format from the content; records are taken
     * by iterating the importer, which is closed afterwards.
     */
    private static List<Molecule> readAll(String text, String fmt) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fmt);
        List<Molecule> l = new ArrayList<Molecule>();
        for (Molecule m : mi) {
            l.add(m);
        }
        mi.close();
        return l;
    }

    /**
     * All molecules go into one stream, and the exporter is closed before the bytes are turned
     * into text.
     */
    private static String write(String fmt, Molecule... mols) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(bos, fmt);
        for (Molecule m : mols) {
            me.write(m);
        }
        me.close();
        return bos.toString("UTF-8");
    }

    /** Each text format: written, recognized from its content, read back unchanged. */
    @Test
    void roundTripsKeepStructureAndProperties() throws IOException {
        String[][] cases = {{"mol:V3", "mol:V3"}, {"sdf:V3", "sdf:V3"}, {"mrv:P", "mrv"}, {"mrv", "mrv"},
            {"cml", "cml"}, {"smiles", "smiles"}, {"cxsmiles", "smiles"}};
        Molecule m = MolImporter.importMol(ALANINE, "smiles");
        m.setProperty("ID", "A1");
        String expected = smiles(m);
        for (String[] c : cases) {
            // The molecule is written twice so the reader must also find the record boundary; the
            // second record is the one checked.
            List<Molecule> back = readAll(write(c[0], m, m), null);
            assertEquals(2, back.size(), c[0]);
            assertEquals(expected, smiles(back.get(1)), c[0]);
            // The ID property is checked only for the sdf, mrv and cml cases; the SMILES and mol
            // cases are skipped.
            if (!c[0].contains("smiles") && !c[0].startsWith("mol")) {
                assertEquals("A1", back.get(1).getProperty("ID"), c[0]);
            }
        }
    }

    @Test
    void prettyMrvIsIndented() throws IOException {
        String mrv = MolExporter.exportToFormat(MolImporter.importMol("CO", "smiles"), "mrv:P");
        // Either of two indented layouts is accepted, and the pretty text must still read back as
        // CO.
        assertTrue(mrv.contains("\n    <molecule") || mrv.contains("\n  <MChemicalStruct>"), mrv);
        assertEquals("CO", smiles(MolImporter.importMol(mrv)));
    }

    @Test
    void reactionsRoundTrip() throws IOException {
        Molecule rxn = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O", "smiles");
        for (String f : new String[] {"rxn:V3", "mrv", "cml", "smiles"}) {
            Molecule back = MolImporter.importMol(MolExporter.exportToFormat(rxn, f));
            // Each format must give back the same reaction SMILES, every component written
            // canonically.
            assertEquals("CC(=O)O.CCO>>CCOC(C)=O.O", smiles(back), f);
        }
    }

    @Test
    void rdfileRecordsKeepDataFields() throws IOException {
        // Benzene in Kekulé form with 2D coordinates; after the RDfile round trip the first record
        // keeps its YIELD field and still exports as aromatic c1ccccc1.
        Molecule m = MolImporter.importMol("C1=CC=CC=C1 |(0,1.4,;1.2,0.7,;1.2,-0.7,;0,-1.4,;-1.2,-0.7,;-1.2,0.7,)|",
                "cxsmiles");
        m.setProperty("YIELD", "95");
        List<Molecule> back = readAll(write("rdf", m, m), null);
        assertEquals(2, back.size());
        assertEquals("95", back.get(0).getProperty("YIELD"));
        assertEquals("c1ccccc1", MolExporter.exportToFormat(back.get(0), "smiles:u,a").trim());
    }

    @Test
    void molfileV2000WithCoordinatesAndSdfProperties() throws IOException {
        // In the oxygen's V2000 atom line the charge code 5 means −1, hence CC[O-]; the NOTE field
        // spans two lines and ends at the blank line before $$$$.
        String sdf = "ethanol\n  test\n\n  3  2  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.3100    1.3300    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n"
                + ">  <NOTE>\nfirst line\nsecond line\n\n$$$$\n";
        // Two copies of the record are read to check the boundary and that the second keeps its
        // data.
        List<Molecule> mols = readAll(sdf + sdf, null);
        assertEquals(2, mols.size());
        assertEquals("CC[O-]", smiles(mols.get(1)));
        assertEquals("first line\nsecond line", mols.get(1).getProperty("NOTE"));
        // Written back without a version option, the molfile uses the V2000 block.
        String mol = MolExporter.exportToFormat(mols.get(0), "mol");
        assertTrue(mol.contains("V2000"), mol);
        assertEquals("CC[O-]", smiles(MolImporter.importMol(mol)));
    }

    @Test
    void v3000BlocksAreRead() throws IOException {
        String v3 = "\n  test\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\n"
                + "M  V30 COUNTS 3 2 0 0 0\nM  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0\n"
                + "M  V30 2 N 1.5 0 0 0 CHG=1\nM  V30 3 C 3 0 0 0 MASS=13\nM  V30 END ATOM\n"
                + "M  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 1 2 3\nM  V30 END BOND\nM  V30 END CTAB\nM  END\n";
        MolImporter mi = new MolImporter(new ByteArrayInputStream(v3.getBytes(StandardCharsets.US_ASCII)));
        // No format is given, so the V3000 header makes the importer report mol:V3; CHG=1 and
        // MASS=13 give C[NH2+][13CH3], and a second read at the end of input returns null.
        assertEquals("mol:V3", mi.getFormat());
        assertEquals("C[NH2+][13CH3]", smiles(mi.read()));
        assertNull(mi.read());
    }

    @Test
    void v3000BondsFollowTheAtomIndicesNotTheLineOrder() throws IOException {
        // atoms listed as 2 O, 3 N, 1 C; both bonds start at atom 1, the C
        String v3 = "\n  test\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\n"
                + "M  V30 COUNTS 3 2 0 0 0\nM  V30 BEGIN ATOM\nM  V30 2 O 1 0 0 0\nM  V30 3 N 2 0 0 0\n"
                + "M  V30 1 C 0 0 0 0\nM  V30 END ATOM\nM  V30 BEGIN BOND\nM  V30 1 1 1 2\nM  V30 2 1 1 3\n"
                + "M  V30 END BOND\nM  V30 END CTAB\nM  END\n";
        // Bonds 1–2 and 1–3 join the carbon to the oxygen and to the nitrogen, so the chain reads
        // N–C–O whatever order the atom lines come in.
        assertEquals("NCO", smiles(MolImporter.importMol(v3)));
    }

    @Test
    void documentsAreReadWithTheirMolecule() throws IOException {
        Molecule m = MolImporter.importMol("c1ccccc1O", "smiles");
        // The binary MRV export is read back as a document, and the SMILES is exported from the
        // document rather than a bare molecule.
        MDocument doc = MolImporter.importDoc(MolExporter.exportToBinFormat(m, "mrv"));
        assertNotNull(doc);
        assertEquals("Oc1ccccc1", MolExporter.exportToFormat(doc, "smiles:u").trim());
    }

    @Test
    void mrvElectronContainersKeepTheirElectrons() throws IOException {
        Molecule m = MolImporter.importMol("O", "smiles");
        // An electron container with two points on the oxygen is added as a document object; after
        // the MRV round trip it must be the last object, still with two points and tied to atom
        // number 8.
        new MDocument(m).addObject(MElectronContainer.createMElectronContainer(
                new DPoint3[] {new DPoint3(0.3, 0.3, 0), new DPoint3(-0.3, 0.3, 0)}, m.getAtom(0), false));
        MolImporter mi = new MolImporter(new ByteArrayInputStream(MolExporter.exportToBinFormat(m, "mrv")), "mrv");
        MDocument doc = mi.readDoc();
        MElectronContainer ec = (MElectronContainer) doc.getObject(doc.getObjectCount() - 1);
        assertEquals(2, ec.getPointCount());
        assertEquals(8, ec.getAtom().getAtno());
    }

    @Test
    void gzipAndBase64HoldAnotherFormat() throws IOException {
        Molecule m = MolImporter.importMol(ALANINE, "smiles");
        m.setProperty("ID", "A1");
        String b64 = write("base64:sdf", m, m);
        // The base64 text holds only the base64 alphabet and newlines, and it reads back both by
        // detection and with base64 named, keeping the ID property.
        assertTrue(b64.matches("[A-Za-z0-9+/=\\n]+"), b64);
        for (String fmt : new String[] {null, "base64"}) {
            List<Molecule> back = readAll(b64, fmt);
            assertEquals(2, back.size());
            assertEquals(smiles(m), smiles(back.get(1)));
            assertEquals("A1", back.get(1).getProperty("ID"));
        }
        byte[] gz = MolExporter.exportToBinFormat(m, "gzip:mrv");
        // 0x1f is the first byte of the gzip magic number.
        assertEquals(0x1f, gz[0] & 0xff);
        assertEquals(smiles(m), smiles(new MolImporter(new ByteArrayInputStream(gz), "gzip").read()));
    }

    @Test
    void mrvKeepsSuperatomPolymerAndDataSgroups() throws IOException {
        // A superatom CO2 over atoms 2, 3 and 4 crossing bonds 1 and 7, a head-to-tail repeating
        // unit over atoms 6 and 7, and a data group MyField=hello on atom 1; MRV must keep all
        // three in this order.
        String mol = "sgroups\n\n\n  8  7  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.6500    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2375    0.7145    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    3.0000    0.0000    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    3.8250    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    4.6500    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    5.4750    0.0000    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  2  4  2  0  0  0  0\n  5  6  1  0  0  0  0\n"
                + "  6  7  1  0  0  0  0\n  7  8  1  0  0  0  0\n  3  6  1  0  0  0  0\n"
                + "M  STY  3   1 SUP   2 SRU   3 DAT\nM  SAL   1  3   2   3   4\nM  SBL   1  2   1   7\nM  SMT   1 CO2\n"
                + "M  SAL   2  2   6   7\nM  SBL   2  2   4   6\nM  SMT   2 n\nM  SCN  1   2 HT \n"
                + "M  SAL   3  1   1\nM  SDT   3 MyField\nM  SED   3 hello\nM  END\n";
        Molecule back = MolImporter.importMol(MolExporter.exportToFormat(MolImporter.importMol(mol), "mrv"));
        assertEquals(3, back.getSgroupCount());
        assertEquals("CO2", back.getSgroup(0).getSubscript());
        assertEquals(SgroupType.SUPERATOM, back.getSgroup(0).getSgroupType());
        assertEquals(SgroupType.SRU, back.getSgroup(1).getSgroupType());
        assertEquals("hello", ((DataSgroup) back.getSgroup(2)).getData());
    }

    @Test
    void molfileAttachmentPointsOnSeveralLinesAreAllKept() throws IOException {
        // Atom 1 has attachment point 1 and atom 3 point 2, each on its own APO line; the export
        // must merge them into one line counting two entries.
        String mol = "\n  test\n\n  3  2  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  APO  1   1   1\nM  APO  1   3   2\nM  END\n";
        String back = MolExporter.exportToFormat(MolImporter.importMol(mol), "mol");
        assertTrue(back.contains("M  APO  2   1   1   3   2"), back);
    }

    @Test
    void molfileWithAnUnreadablePageWidthIsRead() throws IOException {
        // A data group named MRV_PAGE_WIDTH whose value is not a number must not stop the import,
        // and it is not kept as an S-group.
        String mol = "\n  test\n\n  2  1  0  0  0  0            999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\nM  STY  1   1 DAT\nM  SAL   1  1   1\nM  SDT   1 MRV_PAGE_WIDTH\n"
                + "M  SED   1 wide\nM  END\n";
        Molecule m = MolImporter.importMol(mol);
        assertEquals("CO", smiles(m));
        assertEquals(0, m.getSgroupCount());
    }

    @Test
    void molfileSmartsLinesGiveTheQueryBack() throws IOException {
        // Each SMARTS query passes through a molfile, which must carry an M  MRV SMA line, and
        // comes back as the same SMARTS text.
        for (String q : new String[] {"c1ccccc1[C;X4]", "[#6;R2][#7,#8;H1]"}) {
            String mol = MolExporter.exportToFormat(MolImporter.importMol(q, "smarts"), "mol");
            assertTrue(mol.contains("M  MRV SMA"), mol);
            assertEquals(q, MolExporter.exportToFormat(MolImporter.importMol(mol), "smarts"));
        }
    }

    @Test
    void cxsmilesWith2dCoordinatesKeepsTetrahedralStereo() throws IOException {
        // With no format named, the coordinate block makes the text read as a 2D molecule whose
        // canonical SMILES must match the plain SMILES, both on import and after a CXSMILES round
        // trip.
        String s = "C[C@H](O)[C@@H](C)N";
        String expected = smiles(MolImporter.importMol(s, "smiles"));
        Molecule m = MolImporter.importMol(s
                + " |(1.54,2.6674,;2.31,1.3337,;3.85,1.3337,;1.54,0,;2.31,-1.3337,;0,0,)|");
        assertEquals(2, m.getDim());
        assertEquals(expected, smiles(m));
        assertEquals(expected, smiles(MolImporter.importMol(MolExporter.exportToFormat(m, "cxsmiles"))));
    }

    @Test
    void malformedInputGivesMolFormatExceptionWithMessage() {
        // An unclosed ring and branch, an unclosed branch left to detection, a V2000 bond to a
        // third atom when only two exist, truncated CML, an unknown element and V3000 counts
        // promising more atoms than listed; each must raise MolFormatException with a non-empty
        // message.
        String[][] bad = {{"C1CC(", "smiles"}, {"CC(=O", null}, {"x\n\n\n  2  1  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n  1  3  1  0  0  0  0\nM  END\n", null},
            {"<cml><molecule><atomArray>", "cml"}, {"[Xx]", "smiles"},
            // a reader that fails with a runtime error: V3000 counts promising more atoms than listed
            {"x\n\n\n  0  0  0     0  0            999 V3000\nM  V30 BEGIN CTAB\nM  V30 COUNTS 3 0 0 0 0\n"
            + "M  V30 BEGIN ATOM\nM  V30 1 C 0 0 0 0\nM  V30 END ATOM\nM  V30 END CTAB\nM  END\n", "mol"}};
        for (String[] b : bad) {
            MolFormatException ex = assertThrows(MolFormatException.class, () -> MolImporter.importMol(b[0], b[1]),
                    b[0]);
            assertTrue(ex.getMessage() != null && ex.getMessage().length() > 0, b[0]);
        }
    }

    @Test
    void molHandlerMainPrintsMrv() throws IOException {
        // MolHandler.main writes to standard error, which is captured and restored in finally; the
        // output must contain the opening and closing cml tags.
        PrintStream err = System.err;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bos, true, "UTF-8"));
        try {
            MolHandler.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        String out = bos.toString("UTF-8");
        assertTrue(out.contains("<cml") && out.contains("</cml>"), out);
    }

    @Test
    void aNewMolHandlerHoldsAnEmptyMolecule() {
        // A MolHandler made without arguments reports zero atoms and zero heavy atoms.
        MolHandler mh = new MolHandler();
        assertEquals(0, mh.getAtomCount());
        assertEquals(0, mh.getHeavyAtomCount());
    }
}
