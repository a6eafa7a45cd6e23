/*
 * Runs SimilarityChecker.main on two molecules given as SMILES strings with -s or as file paths
 * with -f and compares its whole standard output with the expected text.
 */
package beldetia.calculations.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimilarityCheckerTest {

    private static String run(String... args) throws Exception {
        // Output goes to a buffer, System.out is restored in finally, and \r\n is turned into \n
        // so the expected strings hold on any platform.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true, "UTF-8"));
            SimilarityChecker.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8").replace("\r\n", "\n");
    }

    @Test
    void sameStructureGivesTheAtomMap() throws Exception {
        // The map lists the indices of the first molecule over those of the second: O, C, C of OCC
        // match atoms 2, 1, 0 of CCO.
        assertEquals("Equals. Similarity map:\n0  1  2  \n2  1  0  \n", run("-s", "OCC", "-s", "CCO"));
    }

    @Test
    void repeatedIsolatedAtomsMapOneToOne() throws Exception {
        // Three lone oxygens map one to one, each to its own index.
        assertEquals("Equals. Similarity map:\n0  1  2  \n0  1  2  \n", run("-s", "O.O.O", "-s", "O.O.O"));
    }

    @Test
    void differentStructuresDoNotMatch() throws Exception {
        assertEquals("Not equals\n", run("-s", "CCO", "-s", "CCN"));
    }

    @Test
    void wrongArgumentsPrintTheUsage() throws Exception {
        assertEquals("Parameters: -f mol1file/-s mol1string -f mol2file/-s mol2string\n", run("CCO", "CCN"));
    }

    @Test
    void moleculesAreReadFromFiles(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a.smi"), "OCC\n");
        Path b = Files.writeString(dir.resolve("b.smi"), "CCO\n");
        assertEquals("Equals. Similarity map:\n0  1  2  \n2  1  0  \n", run("-f", a.toString(), "-f", b.toString()));
    }
}
