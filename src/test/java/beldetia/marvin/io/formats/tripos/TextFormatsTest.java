/*
 * Round-trips molecules through four text formats (Mol2, CSV, CXON and abbreviated groups). Each
 * test writes molecules with MolExporter and reads them back with MolImporter, then compares
 * names, properties and unique SMILES. The read helper drains an importer over an in-memory UTF-8
 * stream. The write helper concatenates per-molecule exports, and the smiles and ref helpers give
 * the strings that every structure comparison uses. Most tests end by feeding one malformed input
 * and expecting MolFormatException.
 */
package beldetia.marvin.io.formats.tripos;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.cxon.CxonExport;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mol2, CSV, CXON and abbreviated group files.
 */
public class TextFormatsTest {

    /**
     * Collects every record until read returns null, so an empty text gives an empty list. A parse
     * failure propagates out of the loop, which the assertThrows checks rely on.
     */
    public static List<Molecule> read(String text, String fmt) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fmt);
        List<Molecule> l = new ArrayList<Molecule>();
        for (Molecule m; (m = mi.read()) != null;) {
            l.add(m);
        }
        mi.close();
        return l;
    }

    /**
     * Exports with the smiles:u option and trims the trailing line end. The result is the single
     * string form that all structure comparisons in these tests are made in.
     */
    public static String smiles(Molecule m) throws IOException {
        return MolExporter.exportToFormat(m, "smiles:u").trim();
    }

    /**
     * Passes a SMILES literal through a parse and re-export, so the expected value is in the same
     * form as smiles produces. For example, ref("CC(=O)O") is compared with the acetic acid row.
     */
    public static String ref(String smiles) throws IOException {
        return smiles(MolImporter.importMol(smiles, "smiles"));
    }

    /**
     * Appends the exports with no separator between them. The Mol2 reader still finds two
     * molecules in the joined text, as the size check below shows.
     */
    private static String write(List<Molecule> mols, String fmt) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Molecule m : mols) {
            sb.append(MolExporter.exportToFormat(m, fmt));
        }
        return sb.toString();
    }

    @Test
    void mol2FileIsReadWrittenAndConverted() throws IOException {
        List<Molecule> in = new ArrayList<Molecule>();
        // The text after the space becomes the molecule name, which must survive the Mol2 round
        // trip.
        in.add(MolImporter.importMol("CC(=O)Nc1ccccc1 acetanilide", "smiles"));
        in.add(MolImporter.importMol("C[N+](C)(C)C tetramethylammonium", "smiles"));
        String mol2 = write(in, "mol2");
        // The amide N, aromatic C and quaternary N of the two inputs must get their Tripos atom
        // types.
        assertTrue(mol2.contains(" N.am ") && mol2.contains(" C.ar ") && mol2.contains(" N.4 "), mol2);
        List<Molecule> mols = read(mol2, "mol2");
        assertEquals(2, mols.size());
        assertEquals("acetanilide", mols.get(0).getName());
        assertEquals(smiles(in.get(0)), smiles(mols.get(0)));
        assertEquals(smiles(in.get(1)), smiles(mols.get(1)));
        // A second conversion, from the Mol2-read molecule to MDL mol and back, must also keep the
        // structure.
        assertEquals(smiles(in.get(0)), smiles(MolImporter.importMol(MolExporter.exportToFormat(mols.get(0), "mol"))));
        // The header announces one atom, but the atom line's first coordinate is the letter a, not
        // a number, so reading must fail.
        assertThrows(MolFormatException.class, () -> read("@<TRIPOS>MOLECULE\nx\n1 0\n@<TRIPOS>ATOM\n1 C1 a 0 0 C.3\n", "mol2"));
    }

    @Test
    void mol2ThioneSulfurIsNotASulfoxide() throws IOException {
        String mol2 = MolExporter.exportToFormat(MolImporter.importMol("NC(N)=S", "smiles"), "mol2");
        // In thiourea the double-bonded S carries no oxygen, so it must be typed S.2.
        assertTrue(mol2.contains(" S.2 "), mol2);
    }

    @Test
    void csvColumnsAreStructureAndProperties() throws IOException {
        // The quoted header keeps its comma inside one column name. Doubled quotes inside a quoted
        // field become one quote, giving the name acetic "acid". The SMILES column gives the
        // structure, and the other columns become properties.
        List<Molecule> mols = read("Name,SMILES,\"Weight, g/mol\"\nethanol,CCO,46.07\n\"acetic \"\"acid\"\"\",CC(=O)O,60.05\n", "csv");
        assertEquals(2, mols.size());
        assertEquals(ref("CC(=O)O"), smiles(mols.get(1)));
        assertEquals("acetic \"acid\"", mols.get(1).properties().getString("Name"));
        assertEquals("60.05", mols.get(1).properties().getString("Weight, g/mol"));
        String csv = MolExporter.exportToFormat(mols.get(1), "csv");
        // On export the structure column comes first, then the properties, and fields holding a
        // comma or a quote are quoted again.
        assertEquals("SMILES,Name,\"Weight, g/mol\"\nCC(=O)O,\"acetic \"\"acid\"\"\",60.05\n", csv);
        assertEquals(ref("CC(=O)O"), smiles(read(csv, "csv").get(0)));
        // Given no format argument, the importer recognizes the exported text as CSV.
        assertEquals("csv", new MolImporter(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8))).getFormat());
        // A data row with more fields than the header is an error.
        assertThrows(MolFormatException.class, () -> read("Name,SMILES\nethanol,CCO,extra\n", "csv"));
    }

    @Test
    void cxonObjectsAreReadAndWritten() throws IOException {
        String cxon = "{\"title\": \"ethanol\", \"atoms\": [{\"symbol\": \"C\"}, {\"symbol\": \"C\"},\n"
                + " {\"symbol\": \"O\"}], \"bonds\": [{\"from\": 0, \"to\": 1}, {\"from\": 1, \"to\": 2}],"
                + " \"properties\": {\"cas\": \"64-17-5\"}}\n"
                + "{\"title\": \"acetate\", \"atoms\": [{\"symbol\": \"C\"}, {\"symbol\": \"C\"}, {\"symbol\": \"O\"},"
                + " {\"symbol\": \"O\", \"charge\": -1}], \"bonds\": [{\"from\": 0, \"to\": 1}, {\"from\": 1, \"to\": 2,"
                + " \"order\": 2}, {\"from\": 1, \"to\": 3}]}\n";
        List<Molecule> mols = read(cxon, "cxon");
        assertEquals(2, mols.size());
        assertEquals(ref("CCO"), smiles(mols.get(0)));
        assertEquals("64-17-5", mols.get(0).properties().getString("cas"));
        assertEquals(ref("CC(=O)[O-]"), smiles(mols.get(1)));
        // Converts directly through CxonExport after open("cxon"). The text comes back as an
        // Object and is cast to String for reading.
        CxonExport e = new CxonExport();
        e.open("cxon");
        Molecule back = read((String) e.convert(mols.get(1)), "cxon").get(0);
        assertEquals("acetate", back.getName());
        assertEquals(smiles(mols.get(1)), smiles(back));
        // An unterminated JSON object must fail.
        assertThrows(MolFormatException.class, () -> read("{\"title\": \"broken\", \"atoms\": [\n", "cxon"));
    }

    @Test
    void cxonIsWrittenByItsFormatName() throws IOException {
        Molecule m = MolImporter.importMol("CC(=O)[O-]", "smiles");
        // Writes through the cxon format name of MolExporter instead of a CxonExport instance.
        assertEquals(smiles(m), smiles(read(MolExporter.exportToFormat(m, "cxon"), "cxon").get(0)));
    }

    @Test
    void abbreviatedGroupsHaveTheirAttachmentAtoms() throws IOException {
        // Each line is tab-separated: abbreviation, group SMILES, attachment atom number and
        // optional key=value settings. Atom 1 of C(=O)OC(C)(C)C is its first carbon, hence the
        // atomic number 6 checked below.
        List<Molecule> mols = read("Boc\tC(=O)OC(C)(C)C\t1\nOMe\tOC\t1\tleftName=MeO\n", "abbrevgroup");
        assertEquals(2, mols.size());
        SuperatomSgroup boc = (SuperatomSgroup) mols.get(0).getSgroup(0);
        assertEquals("Boc", boc.getSubscript());
        assertEquals(6, boc.getAttachmentPoint(1).getAtom().getAtno());
        assertEquals("MeO", ((SuperatomSgroup) mols.get(1).getSgroup(0)).getSuperAtom().getLeftName());
        // Export writes the same line back, without a trailing newline.
        assertEquals("OMe\tOC\t1\tleftName=MeO", MolExporter.exportToFormat(mols.get(1), "abbrevgroup"));
        assertEquals(ref("CC(C)(C)OC=O"), smiles(mols.get(0)));
        // Attachment atom 9 lies beyond the seven atoms of the group's SMILES, so the line is
        // rejected.
        assertThrows(MolFormatException.class, () -> read("Boc\tC(=O)OC(C)(C)C\t9\n", "abbrevgroup"));
    }
}
