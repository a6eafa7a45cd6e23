package beldetia.sss.screen;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fingerprint generation and the screening rule it rests on.
 */
class GenerFPTest {

    private static final String SDF = "ethanol\n\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0\n"
            + "  1  2  1  0\n"
            + "  2  3  1  0\n"
            + "M  END\n$$$$\n"
            + "methylamine\n\n\n"
            + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n"
            + "    1.2990    0.7500    0.0000 N   0  0\n"
            + "  1  2  1  0\n"
            + "M  END\n$$$$\n";

    @Test
    void printsOneFingerprintPerMoleculeOfAnSdf() throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(SDF.getBytes(StandardCharsets.US_ASCII)));
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            GenerFP.main(new String[] {"-fl", "8", "-fh"});
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        String[] lines = out.toString("UTF-8").trim().split("\\R");
        assertEquals(2, lines.length);
        // 8 bytes, two hex digits each; the separator also splits the digits of a byte
        assertEquals(16, lines[0].split(",").length);
        assertNotEquals(lines[0], lines[1]);
    }

    @Test
    void aSubstructureHasASubsetOfTheBits() throws Exception {
        Molecule query = MolImporter.importMol("c1ccccc1C(=O)", "smiles");
        byte[] q = ScreenMolUtil.getExploratoryFingerprint(query, 32, 5, 2, -1, true, true);
        byte[] t = ScreenMol.fingerprint(MolImporter.importMol("OC(=O)c1ccccc1CCN", "smiles"), 32, 5, 2, -1, true);
        byte[] other = ScreenMol.fingerprint(MolImporter.importMol("CCCCCC", "smiles"), 32, 5, 2, -1, true);
        boolean subset = true;
        boolean otherSubset = true;
        for (int i = 0; i < q.length; i++) {
            subset &= (q[i] & t[i]) == q[i];
            otherSubset &= (q[i] & other[i]) == q[i];
        }
        assertTrue(subset);
        assertTrue(!otherSubset);
        assertEquals(251, new ScreenMol(32).retPrim());
    }
}
