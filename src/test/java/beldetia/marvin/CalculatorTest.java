/*
 * Runs the command-line calculator's main method with captured standard output and error, and
 * checks the printed tables, help texts, SDF output and error messages of several plugins. run
 * swaps System.out and System.err for in-memory UTF-8 streams, restores them even if main throws,
 * and leaves the text in the out and err fields that the following assertions read. Input is a
 * SMILES string or a two-record SD file written by sdf into a JUnit temporary folder. Licences
 * granted through TestLicenses last beyond one test, so tests needing them granted or absent rely
 * on removeAllReadLicenses afterwards.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;

class CalculatorTest {

    /**
     * Each record is a molfile block with a NAME data field and ends with $$$$, so the two can be
     * concatenated into one SD file.
     */
    private static final String MOLFILE_ETHANOL = "ethanol\n  test\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n> <NAME>\nethanol\n\n$$$$\n";

    private static final String MOLFILE_ACETIC_ACID = "acetic acid\n  test\n\n"
            + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2990    2.2500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  2  4  2  0  0  0  0\nM  END\n"
            + "> <NAME>\nacetic acid\n\n$$$$\n";

    /**
     * Output and error text of the last run call; each call overwrites both.
     */
    private String out;
    private String err;

    @AfterAll
    static void revoke() {
        // Runs once after every test of the class so licences granted here do not reach other test
        // classes.
        LicenseHandler.getInstance().removeAllReadLicenses();
    }

    private void run(String... args) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        try {
            // Autoflushing UTF-8 streams, so the bytes decode with the same charset below.
            System.setOut(new PrintStream(o, true, "UTF-8"));
            System.setErr(new PrintStream(e, true, "UTF-8"));
            Calculator.main(args);
        } finally {
            // Restored in finally so a failing main does not leave later tests writing into these
            // buffers.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        // Carriage-return line ends become plain line feeds so the expected strings hold on every
        // platform.
        out = o.toString("UTF-8").replace("\r\n", "\n");
        err = e.toString("UTF-8");
    }

    private static Path sdf(Path dir) throws IOException {
        Path f = dir.resolve("mols.sdf");
        // ASCII is enough because both records hold only ASCII characters.
        Files.write(f, (MOLFILE_ETHANOL + MOLFILE_ACETIC_ACID).getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    @Test
    void noArgumentsPrintsHelpWithThePluginsOfCalcProperties() throws Exception {
        run();
        assertTrue(out.contains("Usage:"), out);
        assertTrue(out.contains("Available calculations:"), out);
        // The group heading and its first command sit on consecutive lines, the command indented
        // by two spaces.
        assertTrue(out.contains("Elemental Analysis\n  elemanal"), out);
        for (String name : new String[] {"tpsa", "cnsmpo", "logp", "pka", "topologyanalysis"}) {
            assertTrue(out.contains(name), name);
        }
        // the group marked ">" comes last, without its marker
        assertTrue(out.lastIndexOf("\nOther\n") > out.indexOf("Protonation"), out);
    }

    @Test
    void pluginHelpListsItsOptions() throws Exception {
        run("elemanal", "-h");
        assertTrue(out.contains("Calculator plugin: elemanal."), out);
        assertTrue(out.contains("-t, --type <type>"), out);
    }

    @Test
    void elementalAnalysisOfASmilesString() throws Exception {
        run("elemanal", "CCO");
        String[] lines = out.split("\n");
        assertEquals("id\tmass\texactmass\tformula\tcomposition", lines[0]);
        String[] row = lines[1].split("\t");
        assertEquals("1", row[0]);
        // The mass cell is trimmed before parsing, so padding around it does not matter.
        assertEquals(46.069, Double.parseDouble(row[1].trim()), 1e-9);
        assertEquals(46.0419, Double.parseDouble(row[2]), 1e-4);
        assertEquals("C2H6O", row[3]);
        // Percentages by mass: two carbons, about 24.02 of 46.07, give 52.14%.
        assertEquals("C (52.14%), H (13.13%), O (34.73%)", row[4]);
    }

    @Test
    void elementalAnalysisOfAnSdfWithPluginOptionsAndIdTag(@TempDir Path dir) throws Exception {
        // -i before the command names the data field used as the id column; -t after elemanal
        // selects the plugin's result columns.
        run("-i", "NAME", "elemanal", "-t", "formula,atomcount", "-z", "8", sdf(dir).toString());
        // The id column takes its header and its values from the NAME field.
        assertEquals("NAME\tformula\tatomcount\nethanol\tC2H6O\t1\nacetic acid\tC2H4O2\t2\n", out);
    }

    @Test
    void noIdAndNoHeaderOption(@TempDir Path dir) throws Exception {
        // -N ih drops both the id column and the header line, leaving only the formulas.
        run("-N", "ih", "elemanal", "-t", "formula", sdf(dir).toString());
        assertEquals("C2H6O\nC2H4O2\n", out);
    }

    @Test
    void sdfOutputStoresTheResultUnderTheTag(@TempDir Path dir) throws Exception {
        // The -t before elemanal names the SDF tag for the result, the -t after it the plugin's
        // type; the input's own NAME field is written out too.
        run("-S", "-t", "FORMULA", "elemanal", "-t", "formula", sdf(dir).toString());
        assertTrue(out.contains("<FORMULA>\nC2H6O\n"), out);
        assertTrue(out.contains("<FORMULA>\nC2H4O2\n"), out);
        assertTrue(out.contains("<NAME>\nacetic acid\n"), out);
    }

    @Test
    void helpOfEachCommandAskedTogether() throws Exception {
        // Help is printed for each command on the line even with options between them.
        run("elemanal", "-h", "-t", "formula", "tpsa", "-h");
        assertTrue(out.contains("Calculator plugin: elemanal."), out + err);
        assertTrue(out.contains("Calculator plugin: tpsa."), out + err);
    }

    @Test
    void failingCalculatorCommandIsReportedUnderItsTag(@TempDir Path dir) throws Exception {
        // logp is not licensed here, so the calculator command fails for every molecule
        run("-g", "elemanal", "-t", "formula", "logpcalculator", sdf(dir).toString());
        // The failing command still gets a column, each cell holding its name and FAILED, and the
        // elemanal results are unaffected.
        assertEquals("id\tformula\tlogpcalculator\n1\tC2H6O\tlogpcalculator:FAILED\n"
                + "2\tC2H4O2\tlogpcalculator:FAILED\n", out);
        run("-g", "-S", "-t", "FORMULA", "elemanal", "-t", "formula", "logpcalculator", "CCO");
        // In SDF output the failure is written as FAILED under a data field named after the
        // command.
        assertTrue(out.contains("<FORMULA>\nC2H6O\n\n>  <logpcalculator>\nFAILED\n"), out);
    }

    @Test
    void unknownCalculationIsReported() throws Exception {
        run("nosuchcalculation", "CCO");
        // The message goes to standard error and lists the valid names, elemanal among them.
        assertTrue(err.contains("Calculation name is not found."), err);
        assertTrue(err.contains("elemanal"), err);
    }

    @Test
    void missingInputFileIsReported(@TempDir Path dir) throws Exception {
        run("elemanal", dir.resolve("missing.sdf").toString());
        assertTrue(err.contains("missing.sdf"), err);
        // Nothing, not even the header, is printed when the input file cannot be opened.
        assertEquals("", out);
    }

    @Test
    void tpsaOfAnSdfAtAGivenPhAndWithSulfur(@TempDir Path dir) throws Exception {
        run("tpsa", sdf(dir).toString());
        assertEquals("id\tpsa\n1\t20.23\n2\t37.3\n", out);
        // at pH 7.4 the major microspecies of acetic acid is the acetate
        run("tpsa", "-H", "7.4", sdf(dir).toString());
        // Only acetic acid changes, from 37.3 to 40.13; ethanol stays at 20.23.
        assertEquals("id\tpsa\n1\t20.23\n2\t40.13\n", out);
        run("-N", "ih", "tpsa", "CCS");
        // For ethanethiol the default prints 0, while -S false below prints 38.8.
        assertEquals("0\n", out);
        run("-N", "ih", "tpsa", "-S", "false", "CCS");
        assertEquals("38.8\n", out);
    }

    @Test
    void licensedPluginsAndTheCnsMpoThatRunsThemRefuseWithoutLicence() throws Exception {
        // Each row: command, its result column header, and the product named in the licence error.
        String[][] cases = {{"logp", "logP", "Partitioning"}, {"charge", "total", "Charge"},
            {"cnsmpo", "MPO score", "Partitioning"}};
        for (String[] c : cases) {
            run(c[0], "CCO");
            // The header and id are still printed, with an empty cell for the refused result.
            assertEquals("id\t" + c[1] + "\n1\t\n", out);
            assertTrue(err.contains("ERROR\t" + c[0] + "\tNo license file was found."), err);
            assertTrue(err.contains("Product name: " + c[2] + " Plugin Group"), err);
        }
    }

    @Test
    void pluginOptionsSetTheResultColumnsAndBadValuesAreRejected() throws Exception {
        run("pka", "-a", "3", "-t", "acidic", "CCO");
        // -a 3 gives three acidic pKa columns, apKa1 to apKa3, followed by the atoms column.
        assertTrue(out.startsWith("id\tapKa1\tapKa2\tapKa3\tatoms\n"), out);
        run("pka", "-t", "neutral", "CCO");
        assertTrue(err.contains("Unknown type: neutral (accepted: pKa, acidic, basic)"), err);
        // A rejected option value stops the run before any header is printed.
        assertEquals("", out);
        run("logp", "-m", "nosuch", "CCO");
        assertTrue(err.contains("Unknown logP method: nosuch"), err);
    }

    @Test
    void geometryWithoutATypeCalculatesEveryDefaultColumn() throws Exception {
        TestLicenses.grant("Geometry Plugin Group");
        run("geometry", "OC(=O)c1ccccc1");
        String[] lines = out.split("\n");
        assertEquals("id\tdreidingenergy\thindrance\tminimalprojectionarea\tmaximalprojectionarea"
                + "\tminimalprojectionradius\tmaximalprojectionradius\tminz\tmaxz", lines[0]);
        // A cell may hold several values separated by semicolons; each must parse to a finite
        // number.
        for (String value : lines[1].split("[\t;]")) {
            assertTrue(Double.isFinite(Double.parseDouble(value)), lines[1]);
        }
        run("-N", "ih", "geometry", "-t", "minimalprojectionarea,maximalprojectionradius,minz", "OC(=O)c1ccccc1");
        // lines still holds the first run's default row, so the three asked columns are matched
        // against its cells 3, 6 and 7, cell 0 being the id.
        String[] row = lines[1].split("\t");
        assertEquals(out.trim(), row[3] + "\t" + row[6] + "\t" + row[7]);
    }

    @Test
    void topologyRingListsAreWrittenAsAtomIndexes() throws Exception {
        TestLicenses.grant("Geometry Plugin Group");
        run("-N", "ih", "topologyanalysis", "-t", "aromaticRings,aliphaticRings", "c1ccccc1C1CC1");
        // Ring lists are bracketed atom indexes joined by semicolons: the benzene ring is atoms 0
        // to 5 listed backwards, the cyclopropane atoms 6 to 8.
        assertEquals("[5;4;3;2;1;0]\t[7;8;6]\n", out);
    }

    @Test
    void moleculeResultsWrittenInTheAskedFormat() throws Exception {
        TestLicenses.grant("Protonation Plugin Group", "Isomers Plugin Group");
        run("majormicrospecies", "-H", "7.4", "-f", "smiles", "NCC(O)=O");
        // Glycine at pH 7.4 comes out as the zwitterion, written as SMILES.
        assertEquals("[NH3+]CC([O-])=O\n", out);
        // every structure of a set, and no table line after them
        run("tautomers", "-f", "smiles", "Oc1ccccn1");
        assertEquals("O=C1C=CC=CN1\nOC1=CC=CC=N1\n", out);
        // a calculator command's molecules in its own format (SDF with the distributions)
        run("msdistr2", "-H", "7.4", "NCC(O)=O");
        // The data field holds the distribution value at the given pH, and no _MOLCOUNT field is
        // written.
        assertTrue(out.contains(">  <DISTR[pH=7.4]>\n99\n") && !out.contains("_MOLCOUNT"), out);
    }

    @Test
    void atomResultsOfHydrogensMissingFromTheMajorMicrospeciesAreEmpty() throws Exception {
        TestLicenses.grant("Charge Plugin Group", "Geometry Plugin Group");
        // Input atoms in order: H, O, C, O, C and three H, eight in all.
        String acetic = "[H]OC(=O)C([H])([H])[H]";
        try {
            run("-N", "ih", "polarizability", "-t", "atomic", "-H", "7.4", acetic);
            // One cell per input atom: the four heavy atoms 1 to 4 have values and all four
            // hydrogen cells are empty.
            assertEquals(";0.83;1.36;0.74;1.12;;;\n", out);
            run("-N", "ih", "msa", "-t", "increments", "-H", "7.4", acetic);
            assertTrue(out.matches(";[0-9.]+;[0-9.]+;[0-9.]+;[0-9.]+;;;\n"), out + err);
        } finally {
            // the licence test of the charge plugin runs in the same class
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }

    @Test
    void atomResultsOfTheLargestFragmentAfterTwoOthers() throws Exception {
        TestLicenses.grant("Charge Plugin Group");
        try {
            // the two chlorides (atoms 0 and 1) are left out; the glycine atoms keep their values
            run("-N", "ih", "polarizability", "-t", "atomic", "Cl.Cl.NCC(O)=O");
            // Seven cells for seven input atoms, the glycine values keeping their input positions
            // 2 to 6.
            assertEquals(";;1.18;1.12;1.36;0.66;0.74\n", out);
        } finally {
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }

    @Test
    void polarizabilityTensorComponentsAskedByTypeAreTheTholeOnes() throws Exception {
        TestLicenses.grant("Charge Plugin Group");
        try {
            run("-N", "ih", "polarizability", "-T", "true", "CCO");
            String[] thole = out.trim().split("\t");
            run("-N", "ih", "polarizability", "-t", "a(xx),a(zz)", "CCO");
            // a(xx) must equal cell 1 and a(zz) cell 3 of the row printed with -T true.
            assertEquals(thole[1] + "\t" + thole[3] + "\n", out, err);
        } finally {
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }

    @Test
    void vanDerWaalsAndSolventAccessibleAreasAskedTogether() throws Exception {
        TestLicenses.grant("Geometry Plugin Group");
        run("-N", "ih", "msa", "-t", "vanderwaals", "CC(=O)O");
        String vdw = out.trim();
        run("-N", "ih", "msa", "-t", "ASA", "CC(=O)O");
        String asa = out.trim();
        run("-N", "ih", "msa", "-t", "vanderwaals,ASA", "CC(=O)O");
        // Columns follow the order given in -t, as the reversed request below shows.
        assertEquals(vdw + "\t" + asa + "\n", out);
        run("-N", "ih", "msa", "-t", "ASA,vanderwaals", "CC(=O)O");
        assertEquals(asa + "\t" + vdw + "\n", out);
    }

    @Test
    void distanceCountOfEachAtom() throws Exception {
        TestLicenses.grant("Geometry Plugin Group");
        run("-N", "ih", "topologyanalysis", "-t", "distanceCount", "-S", "1", "CC(C)CO");
        // Each value equals the atom's count of bonded neighbours in CC(C)CO: atom 1 has three,
        // atom 3 two, the others one.
        assertEquals("1;3;1;2;1\n", out);
    }
}
