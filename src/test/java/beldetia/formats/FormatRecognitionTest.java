package beldetia.formats;

import beldetia.common.util.Pair;
import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Formats are recognized from the content when none is named.
 */
class FormatRecognitionTest {

    private static String recognize(byte[] data) throws IOException {
        // No format is passed, so getFormat reports what was detected from the content.
        return new MolInputStream(new ByteArrayInputStream(data)).getFormat();
    }

    private static String recognize(String text) throws IOException {
        return recognize(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void exportedFormatsAreRecognized() throws IOException {
        Molecule m = MolImporter.importMol("CC(=O)O", "smiles");
        // The first column is the export format and the second the expected detected name. Version
        // suffixes such as ":V3" are kept in the detected name.
        String[][] cases = {{"mol:V3", "mol:V3"}, {"sdf:V3", "sdf:V3"}, {"mrv", "mrv"}, {"cml", "cml"},
            {"smiles", "smiles"}};
        for (String[] c : cases) {
            assertEquals(c[1], recognize(MolExporter.exportToFormat(m, c[0])), c[0]);
        }
        Molecule rxn = MolImporter.importMol("CC>>CCO", "smiles");
        assertEquals("rxn:V3", recognize(MolExporter.exportToFormat(rxn, "rxn:V3")));
    }

    @Test
    void lineFormatsAreToldApart() throws IOException {
        // Several lines, one with a trailing title, still count as smiles.
        assertEquals("smiles", recognize("c1ccccc1 benzene\nCCO\n"));
        assertEquals("cxsmiles", recognize("CCO |$A;;$| ethanol\n"));
        assertEquals("smarts", recognize("[#6;R]~[!#1]\n"));
        assertEquals("rdf", recognize("$RDFILE 1\n$DATM    01/01/24 00:00\n"));
    }

    @Test
    void recursiveSmartsWithNestedBracketsIsSmarts() throws IOException {
        // Recursive $( ) atoms contain their own brackets, so the atom must not end at the first
        // ']'. The query also survives export unchanged.
        assertEquals("smarts", recognize("C[$([OH]),$(N)]\n"));
        assertEquals("C[$([OH]),$(N)]", MolExporter.exportToFormat(MolImporter.importMol("C[$([OH]),$(N)]"), "smarts"));
    }

    @Test
    void formatsOfTheOtherReadersAreRecognized() throws IOException {
        String[][] cases = {
            {"HETATM    1  O   HOH A   1       0.000   0.000   0.117  1.00  0.00           O\nEND\n", "pdb"},
            {"@<TRIPOS>MOLECULE\nm\n 1 0 1 0 0\nSMALL\nNO_CHARGES\n\n@<TRIPOS>ATOM\n 1 C1 0 0 0 C.3 1 UNL1 0\n", "mol2"},
            {"2\nwater\nO 0 0 0\nH 0 0 0.96\n", "xyz"}, {"InChI=1S/CH4/h1H4\n", "inchi"},
            {">p1\nACDG\n", "fasta"}, {"ACDG\n", "peptide:1"}, {"Boc\tC(=O)OC(C)(C)C\t1\n", "abbrevgroup"},
            {"{\"title\": \"m\", \"atoms\": [{\"symbol\": \"C\"}]}\n", "cxon"}};
        for (String[] c : cases) {
            assertEquals(c[1], recognize(c[0]), c[0]);
        }
        Molecule m = MolImporter.importMol("CCO", "smiles");
        assertEquals("cdx", recognize(MolExporter.exportToBinFormat(m, "cdx")));
        assertEquals("cube", recognize(MolExporter.exportToFormat(m, "cube")));
    }

    @Test
    void smilesOfNucleotideLettersIsNotTakenForASequence() throws IOException {
        // These strings use letters that are also nucleotide codes, yet they must stay smiles.
        for (String s : new String[] {"CCC", "CCCC", "CC", "CCN", "C1CCCCC1"}) {
            assertEquals("smiles", recognize(s), s);
        }
        String[][] sequences = {{"GGG", "dna"}, {"ACGT", "dna"}, {"UUU", "rna"}};
        for (String[] c : sequences) {
            assertEquals(c[1], recognize(c[0]), c[0]);
        }
        // CCC is read as a three-carbon chain, not as a sequence.
        assertEquals("C3H8", MolImporter.importMol("CCC").getFormula());
    }

    @Test
    void aFormatWhoseClassesAreMissingIsRefusedWithItsName() {
        // as the SYBYL, SKC, VMN and Accord entries of the registry
        MFileFormatUtil.registerFormat(new MFileFormat("Lost", "lost", null, "lost", null, "x.LostImport",
                "x.LostExport", null, MFileFormat.F_IMPORT | MFileFormat.F_EXPORT));
        MolFormatException in = assertThrows(MolFormatException.class, () -> MolImporter.importMol("C", "lost"));
        assertTrue(in.getMessage().contains("x.LostImport not found"), in.getMessage());
        Exception out = assertThrows(MolExportException.class, () -> MolExporter.exportToFormat(new Molecule(), "lost"));
        assertTrue(out.getMessage().contains("x.LostExport not found"), out.getMessage());
    }

    /** A recognizer that cannot run here, as the name recognizer without its dictionaries. */
    public static class BrokenRecognizer extends Recognizer {
        @Override
        public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
            // ExceptionInInitializerError is an Error, not an Exception. Recognition must still
            // survive it and go on without this recognizer.
            throw new ExceptionInInitializerError("missing data");
        }
    }

    @Test
    void aRecognizerThatCannotRunIsDropped() throws IOException {
        MFileFormatUtil.registerFormat(new MFileFormat("Broken", "broken", null, "broken", null, null, null,
                BrokenRecognizer.class.getName() + " 5", MFileFormat.F_IMPORT));
        assertEquals("smiles", recognize("CCO\n"));
        assertEquals("CCO", MolExporter.exportToFormat(MolImporter.importMol("CCO"), "smiles").trim());
    }

    @Test
    void gzipInputIsUncompressed() throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer before the bytes are read.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write("C1CC1\n".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals("smiles", recognize(bos.toByteArray()));
        assertEquals(3, MolImporter.importMol(bos.toByteArray()).getAtomCount());
    }
}
