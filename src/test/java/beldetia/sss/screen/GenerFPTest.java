/*
 * Checks the fingerprint program and the bit rule that screening rests on. The run helper feeds a
 * two-molecule SDF to GenerFP.main through System.in and returns System.out as raw bytes, so every
 * output format can be checked against the binary one. The in-process tests assert that the bits
 * of a query are a subset of the bits of a target that contains it. The last test checks how a
 * Markush built from atom lists numbers its ambiguous aromatic systems.
 */
package beldetia.sss.screen;

import beldetia.formats.MolImporter;
import beldetia.sss.screen.markush.MarkushImpl;
import beldetia.sss.screen.markush.TransformableMarkush;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fingerprint generation and the screening rule it rests on.
 */
class GenerFPTest {

    /**
     * Two V2000 molfiles joined by $$$$. They hold different atoms, so their fingerprints should
     * differ.
     */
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
        String[] lines = new String(run("-fl", "8", "-fh"), StandardCharsets.UTF_8).trim().split("\\R");
        assertEquals(2, lines.length);
        // 8 bytes, two hex digits each; the separator also splits the digits of a byte
        assertEquals(16, lines[0].split(",").length);
        assertNotEquals(lines[0], lines[1]);
    }

    /**
     * The real streams are restored in finally, so a failing run leaves later tests writing to the
     * console. The output is returned as bytes, not text, because -fb writes the fingerprint bytes
     * themselves.
     */
    private static byte[] run(String... args) throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(SDF.getBytes(StandardCharsets.US_ASCII)));
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            GenerFP.main(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        return out.toByteArray();
    }

    /** Binary, bits, decimal bytes and integers show the same fingerprint, with the separator asked. */
    @Test
    void theOutputFormatsAgree() throws Exception {
        byte[] b = run("-fl", "4", "-fb");
        // Binary output has no separators: 2 molecules times 4 bytes, with molecule m starting at
        // offset 4*m.
        assertEquals(8, b.length);
        // Bit lines must be 32 contiguous digits, because the loop cuts them into 8-character
        // pieces; decimal bytes are split on a single space.
        String[] bits = new String(run("-fl", "4", "-f1", "-s", "n"), StandardCharsets.UTF_8).trim().split("\\R");
        String[] bytes = new String(run("-fl", "4", "-fd", "-s", "s"), StandardCharsets.UTF_8).trim().split("\\R");
        String[] ints = new String(run("-fl", "4", "-fi"), StandardCharsets.UTF_8).trim().split("\\R");
        for (int m = 0; m < 2; m++) {
            int v = 0;
            String[] d = bytes[m].split(" ");
            for (int i = 0; i < 4; i++) {
                // & 0xff maps the signed byte to 0..255, so (byte)0xF0 is -16 but compares as 240.
                int u = b[4 * m + i] & 0xff;
                assertEquals(u, Integer.parseInt(bits[m].substring(8 * i, 8 * i + 8), 2));
                assertEquals(u, Integer.parseInt(d[i]));
                // The integer is built big-endian: bytes 1, 2, 3, 4 give 0x01020304 = 16909060. A
                // first byte of 128 or more makes v negative, which parseInt also reads.
                v = v << 8 | u;
            }
            assertTrue(v != 0);
            assertEquals(v, Integer.parseInt(ints[m]));
        }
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
            // (q & t) == q holds when every bit of q is set in t: q 0101 passes against t 0111 and
            // fails against t 0110.
            subset &= (q[i] & t[i]) == q[i];
            otherSubset &= (q[i] & other[i]) == q[i];
        }
        assertTrue(subset);
        // Hexane lacks the aromatic ring and the carbonyl, so at least one query bit must be
        // absent from its fingerprint.
        assertTrue(!otherSubset);
        assertEquals(251, new ScreenMol(32).retPrim());
    }

    /** A ring of single-or-aromatic query bonds may be aromatic or not in a target, so it gives no ring bits. */
    @Test
    void aRingOfQueryBondsKeepsTheQueryBitsASubsetOfAMatchingTarget() throws Exception {
        Molecule query = MolImporter.importMol("C1CCCCC1", "smiles");
        for (int i = 0; i < query.getBondCount(); i++) {
            query.getBond(i).setType(MolBond.SINGLE_OR_AROMATIC);
        }
        byte[] q = ScreenMolUtil.getExploratoryFingerprint(query, 32, 5, 2, -1, true, true);
        byte[] t = ScreenMol.fingerprint(MolImporter.importMol("C1CCCCC1", "smiles"), 32, 5, 2, -1, true);
        for (int i = 0; i < q.length; i++) {
            // The cast makes both arguments bytes, and equal bit patterns give equal values even
            // for negative bytes.
            assertEquals(q[i], (byte) (q[i] & t[i]));
        }
    }

    /** Two rings with an atom list each are two ambiguous aromatic systems; the chain between them is in none. */
    @Test
    void theAmbiguousAromaticSystemsOfAMarkushAreGivenPerAtomIndex() throws Exception {
        Molecule m = MolImporter.importMol("C1CCCCC1CCC1CCCCC1", "smiles");
        // Indices follow the SMILES: 0 to 5 are the first ring, 6 and 7 the chain, 8 to 13 the
        // second ring. Each ring therefore gets one list atom of carbon or nitrogen.
        for (int i : new int[] {2, 10}) {
            m.getAtom(i).setAtno(MolAtom.LIST);
            m.getAtom(i).setList(new int[] {6, 7});
        }
        TransformableMarkush markush = MarkushImpl.createWithoutCheck(m);
        // Atom 13 lies in the second ring, which is system 1. Chain atom 6 is in no system and
        // gives null, not an empty array.
        assertArrayEquals(new int[] {1}, markush.getAmbigAromSystemsForAtom(13));
        assertNull(markush.getAmbigAromSystemsForAtom(6));
        markush.cleanCachedRepresentations();
        assertEquals(2, markush.getAmbigAromSystemCount());
        assertArrayEquals(new int[] {8, 9, 10, 11, 12, 13}, markush.getAtomsInAmbigAromSystem(1));
    }
}
