package beldetia.formats;

import beldetia.common.util.Pair;
import beldetia.formats.recognizer.Recognizer;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Formats are recognized from the content when none is named.
 */
class FormatRecognitionTest {

    private static String recognize(byte[] data) throws IOException {
        return new MolInputStream(new ByteArrayInputStream(data)).getFormat();
    }

    private static String recognize(String text) throws IOException {
        return recognize(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void exportedFormatsAreRecognized() throws IOException {
        Molecule m = MolImporter.importMol("CC(=O)O", "smiles");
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
        assertEquals("smiles", recognize("c1ccccc1 benzene\nCCO\n"));
        assertEquals("cxsmiles", recognize("CCO |$A;;$| ethanol\n"));
        assertEquals("smarts", recognize("[#6;R]~[!#1]\n"));
        assertEquals("rdf", recognize("$RDFILE 1\n$DATM    01/01/24 00:00\n"));
    }

    /** A recognizer that cannot run here, as the name recognizer without its dictionaries. */
    public static class BrokenRecognizer extends Recognizer {
        @Override
        public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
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
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write("C1CC1\n".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals("smiles", recognize(bos.toByteArray()));
        assertEquals(3, MolImporter.importMol(bos.toByteArray()).getAtomCount());
    }
}
