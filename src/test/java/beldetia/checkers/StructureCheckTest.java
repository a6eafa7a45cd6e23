/*
 * Exercises the structure checker command line and its configuration readers. run calls
 * StructureCheck.main with System.out and System.err redirected into buffers, sdf writes input
 * molecules into the test's temporary directory, and readSmiles turns an output file back into
 * SMILES for comparison. Checker lists come from action strings, where ".." separates checkers and
 * ":" starts parameters, or from XML; a null check result means nothing was found. The per-test
 * @TempDir keeps the fixed file names of one test apart from another's.
 */
package beldetia.checkers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

class StructureCheckTest {

    /** Valence error (neutral 4-bonded N), wrong charge, explicit hydrogen, clean. */
    private static final String[] MOLECULES = {"CN(C)(C)C", "CC(=O)[O-]", "C[H]", "CCO"};
    /**
     * Three checkers joined by ".."; the first three MOLECULES each trip one of them, in the same
     * order, and CCO trips none.
     */
    private static final String CHECKERS = "valenceerror..moleculecharge..explicith";

    @TempDir
    Path dir;

    /** Runs the command as a user does; returns {stdout, stderr}. */
    private static String[] run(String... args) {
        // Both streams are restored in finally so a failing main does not leave later tests
        // writing into these buffers.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(err, true));
            StructureCheck.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        // The buffers are decoded with the platform default charset, the same one these
        // PrintStreams encode with.
        return new String[] {out.toString(), err.toString()};
    }

    private Path sdf(String... smiles) throws Exception {
        // Every call writes the same in.sdf, overwriting the previous input.
        Path file = dir.resolve("in.sdf");
        try (OutputStream os = new FileOutputStream(file.toFile())) {
            MolExporter exporter = new MolExporter(os, "sdf");
            for (String s : smiles) {
                exporter.write(MolImporter.importMol(s));
            }
            exporter.close();
        }
        return file;
    }

    private static List<String> readSmiles(Path file) throws Exception {
        List<String> smiles = new ArrayList<>();
        try (MolImporter importer = new MolImporter(file.toFile())) {
            // read returns null at the end of the file, which ends the loop; trim drops trailing
            // whitespace of the exported SMILES.
            for (Molecule m = importer.read(); m != null; m = importer.read()) {
                smiles.add(MolExporter.exportToFormat(m, "smiles").trim());
            }
        }
        return smiles;
    }

    @Test
    void helpPagesAreShownAndEveryListedCheckerActionIsRegistered() {
        assertTrue(run("-h")[0].contains("Usage:"));
        // Running with no arguments is expected to print the same usage text as -h.
        assertTrue(run()[0].contains("Usage:"), "no configuration means general help");
        String actions = run("-hc")[0];
        // Multiline pattern picks each line starting with exactly two spaces, then an identifier
        // and whitespace, which is how checker actions appear in the -hc listing.
        Matcher m = Pattern.compile("(?m)^  ([a-zA-Z0-9]+)\\s").matcher(actions);
        int count = 0;
        while (m.find()) {
            // Each listed action is fed back through the action reader; an InvalidChecker in first
            // place would mean the help names an action the reader does not know.
            List<StructureChecker> list = new ActionStringBasedConfigurationReader(m.group(1)).getCheckerList();
            assertFalse(list.get(0) instanceof InvalidChecker, m.group(1));
            count++;
        }
        // Keeps the test from passing vacuously if the pattern stopped matching the listing.
        assertTrue(count > 60, actions);
    }

    @Test
    void checkModeReportsEachProblemPerMolecule() throws Exception {
        Path report = dir.resolve("report.txt");
        Path out = dir.resolve("out.smi");
        run("-c", CHECKERS, "-rf", report.toString(), "-o", out.toString(), sdf(MOLECULES).toString());
        String text = Files.readString(report);
        // Report rows are tab separated, starting with the 1-based molecule index and the checker
        // name; index 4 (CCO) must not appear.
        assertTrue(text.contains("1\tValence Error Checker\tFix not applied\tfalse"), text);
        assertTrue(text.contains("2\tMolecule Charge Checker\t"), text);
        assertTrue(text.contains("3\tExplicit Hydrogen Checker\t"), text);
        assertFalse(text.contains("\n4\t"), text);
        assertTrue(text.contains("Structures checked: 4") && text.contains("Structures with problems: 3"), text);
        // Check mode writes all four molecules to the output, one SMILES per line.
        assertEquals(4, Files.readAllLines(out).size(), "check mode writes every molecule, unchanged");
    }

    @Test
    void fixModeWritesTheFixedMoleculesInTheAskedFormat() throws Exception {
        Path out = dir.resolve("out.sdf");
        run("-c", CHECKERS, "-m", "fix", "-f", "sdf", "-o", out.toString(), sdf(MOLECULES).toString());
        assertTrue(Files.readString(out).contains("M  END"));
        // In fix mode the 4-bonded N is expected to get a positive charge, the carboxylate to be
        // neutralised, the explicit hydrogen removed leaving methane, and ethanol to pass
        // unchanged.
        assertEquals(List.of("C[N+](C)(C)C", "CC(=O)O", "C", "CCO"), readSmiles(out));
    }

    @Test
    void unknownCheckerAndMissingInputGiveTheCommandsOwnError() throws Exception {
        Path out = dir.resolve("out.smi");
        String err = run("-c", "valenceerror..nosuchchecker", "-o", out.toString(), sdf(MOLECULES).toString())[1];
        assertTrue(err.contains("Invalid checker identifier found: nosuchchecker"), err);
        // Files.size throws if the file does not exist, so this also requires the output file to
        // be created but left empty.
        assertEquals(0, Files.size(out), "nothing is checked with a bad configuration");

        String missing = dir.resolve("missing.sdf").toString();
        err = run("-c", CHECKERS, "-o", out.toString(), missing)[1];
        // main returns normally here: a missing input file is reported and skipped.
        assertTrue(err.contains("Can't process input: " + missing + " skipping."), err);
    }

    @Test
    void aParameterWithoutEqualsSignMakesOnlyItsEntryInvalid() {
        // Entries keep their positions: one that cannot be configured becomes an InvalidChecker in
        // its own place while its neighbours are built normally, so the list still has four
        // entries.
        List<StructureChecker> list = new ActionStringBasedConfigurationReader(
                "valenceerror..aromaticityerror:loose..substructure:xyz..explicith").getCheckerList();
        assertEquals(4, list.size());
        assertEquals("Invalid checker parameter found: aromaticityerror:loose", ((InvalidChecker) list.get(1)).getErrorMessage());
        assertTrue(list.get(2) instanceof InvalidChecker);
        assertFalse(list.get(0) instanceof InvalidChecker || list.get(3) instanceof InvalidChecker);
    }

    @Test
    void aNamedReportPatternEndsWithTheFullSummary() throws Exception {
        Path report = dir.resolve("report.txt");
        // -rt default selects the named report pattern, whose report is expected to number the
        // checkers and include the summary of structures and files.
        run("-c", CHECKERS, "-rt", "default", "-rf", report.toString(), "-o", dir.resolve("out.smi").toString(), sdf(MOLECULES).toString());
        String text = Files.readString(report);
        assertTrue(text.contains("1. Valence Error Checker") && text.contains("Analyzed structures: 4, in 1 files."), text);
    }

    /** A SAX parser factory without schema support, as some parsers are. */
    public static class NoSchemaParserFactory extends SAXParserFactory {
        /**
         * newDefaultInstance ignores the javax.xml.parsers.SAXParserFactory system property, so
         * while that property names this class the delegate is still the platform parser and not
         * another instance of this class.
         */
        private final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

        /**
         * Only parser creation and features are forwarded; setSchema is not overridden, so the
         * inherited SAXParserFactory.setSchema throws UnsupportedOperationException, the behaviour
         * the reader must cope with here.
         */
        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return parsers.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            parsers.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return parsers.getFeature(name);
        }
    }

    @Test
    void anXmlConfigurationIsReadByAParserWithoutSchemaSupport() {
        // SAXParserFactory.newInstance consults this property, so factory lookups during the read
        // get NoSchemaParserFactory; finally clears it so other tests get the default again.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NoSchemaParserFactory.class.getName());
        try {
            List<StructureChecker> list = new XMLBasedConfigurationReader(
                    new ByteArrayInputStream("<checkers><SolventChecker/></checkers>".getBytes())).getCheckerList();
            // The single SolventChecker element is expected to yield exactly one checker despite
            // the missing schema support.
            assertEquals(1, list.size());
        } finally {
            System.clearProperty("javax.xml.parsers.SAXParserFactory");
        }
    }

    @Test
    void fixersComeFromAnXmlConfigurationOrFromTheCheckersDefault() throws Exception {
        Path config = dir.resolve("config.xml");
        // The XML sets fix mode and names the fixer class, so the dichloromethane component is
        // removed and only the first component remains.
        Files.writeString(config, "<checkers><SolventChecker fixMode=\"FIX\""
                + " fixerClassName=\"beldetia.fixers.RemoveAtomFixer\"/></checkers>");
        Path out = dir.resolve("out.smi");
        // The input is given as a SMILES string in place of a file name.
        run("-c", config.toString(), "-m", "fix", "-o", out.toString(), "CC(=O)Nc1ccc(O)cc1.ClCCl");
        assertEquals("CC(=O)Nc1ccc(O)cc1", Files.readString(out).trim());
        // The isotope checker asks before fixing; the command turns that into fixing.
        run("-c", "isotope", "-m", "fix", "-o", out.toString(), "[13CH3]O");
        // The 13C label is dropped, leaving methanol.
        assertEquals("CO", Files.readString(out).trim());
    }

    /**
     * Runs only the first checker of the action string on one molecule; a null result means the
     * checker found nothing.
     */
    private static StructureCheckerResult check(String action, String smiles) throws Exception {
        return new ActionStringBasedConfigurationReader(action).getCheckerList().get(0)
                .check(MolImporter.importMol(smiles));
    }

    @Test
    void eachCheckerFamilyFlagsOnlyFaultyStructures() throws Exception {
        // atom, bond, reaction, whole-molecule, search-based: {action, faulty, clean, atoms, bonds}
        String[][] cases = {
            {"isotope", "[13CH4]", "C", "1", "0"},
            {"querybond", "[#6]~[#6]", "CC", "0", "1"},
            {"reactionmaperror", "[CH3:1]O>>[CH3:1][OH:2]", "[CH3:1][OH:2]>>[CH3:1][OH:2]", "1", null},
            {"multicomponent", "CC.O", "CCO", null, null},
            {"substructure:[OH]", "CCO", "CC", "1", null},
            {"solvent", "CC(=O)Nc1ccc(O)cc1.ClCCl", "CC(=O)Nc1ccc(O)cc1", null, null},
        };
        // Each faulty structure must give a result whose marked atom and bond counts match the
        // table where given (null skips that count), and each clean one must give null; for
        // example [13CH4] marks its one labelled carbon and no bonds.
        for (String[] c : cases) {
            StructureCheckerResult result = check(c[0], c[1]);
            assertTrue(result != null, c[0]);
            if (c[3] != null) {
                assertEquals(Integer.parseInt(c[3]), result.getAtoms().size(), c[0]);
            }
            if (c[4] != null) {
                assertEquals(Integer.parseInt(c[4]), result.getBonds().size(), c[0]);
            }
            assertNull(check(c[0], c[2]), c[0]);
        }
        // Parameters after ':' switch on what the checker also looks for.
        assertNull(check("explicith", "[H].CC"));
        // With lonely=true the lone [H] is expected to be flagged as one atom, while plain
        // explicith leaves it alone.
        assertEquals(1, check("explicith:lonely=true", "[H].CC").getAtoms().size());
    }

    /** The attachment point of an abbreviation (CHO superatom) is not an R-group attachment point on the scaffold. */
    @Test
    void superatomAttachmentIsNoRgroupAttachmentError() throws Exception {
        // V2000 molfile declaring 8 atoms and 8 bonds: atoms 1 to 6 form a benzene ring, atom 7 is
        // a carbon on ring atom 1 and atom 8 its doubly bonded oxygen; the SUP group holds atoms 7
        // and 8, crosses bond 7 (1 to 7) and has its attachment point on atom 7.
        String molfile = "\n  test\n\n  8  8  0  0  0  0  0  0  0  0999 V2000\n"
                + atomLine(0, 1.4, "C") + atomLine(-1.2124, 0.7, "C") + atomLine(-1.2124, -0.7, "C")
                + atomLine(0, -1.4, "C") + atomLine(1.2124, -0.7, "C") + atomLine(1.2124, 0.7, "C")
                + atomLine(0, 2.8, "C") + atomLine(1.2124, 3.5, "O")
                + "  1  2  2  0\n  2  3  1  0\n  3  4  2  0\n  4  5  1  0\n"
                + "  5  6  2  0\n  6  1  1  0\n  1  7  1  0\n  7  8  2  0\n"
                + "M  STY  1   1 SUP\nM  SAL   1  2   7   8\nM  SBL   1  1   7\nM  SMT   1 CHO\n"
                + "M  SAP   1  1   7   1  1\nM  END\n";
        assertNull(check("rgroupattachmenterror", molfile));
        Molecule mol = MolImporter.importMol(molfile);
        // Zero-based index 2 is the third ring atom, outside the abbreviation; giving it an
        // attachment point must make the same checker report.
        mol.getAtom(2).setAttach(1);
        assertTrue(new ActionStringBasedConfigurationReader("rgroupattachmenterror").getCheckerList().get(0).check(mol) != null,
                "an attachment point on a scaffold atom stays an error");
    }

    private static String atomLine(double x, double y, String symbol) {
        // Locale.ROOT keeps the decimal point a dot whatever the default locale, as the atom block
        // is read in fixed 10-character columns.
        return String.format(java.util.Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0  0  0  0\n", x, y, 0.0, symbol);
    }

    @Test
    void centersOfAnOrStereoGroupAreNotAbsolute() throws Exception {
        // The two stereocentres are at atom indices 1 and 3, the atoms given a stereo group type
        // below.
        String smiles = "C[C@H](O)[C@H](C)O";
        // without an enhanced stereo group the centers count as absolute
        assertTrue(check("absolutestereoconfiguration", smiles) != null);
        assertTrue(check("absentchiralflag", smiles) != null);
        Molecule or = MolImporter.importMol(smiles);
        or.getAtom(1).setStereoGroupType(2);
        or.getAtom(3).setStereoGroupType(2);
        // With both centres given the same stereo group type, neither checker is expected to
        // report.
        assertNull(new ActionStringBasedConfigurationReader("absolutestereoconfiguration").getCheckerList().get(0).check(or));
        assertNull(new ActionStringBasedConfigurationReader("absentchiralflag").getCheckerList().get(0).check(or));
    }

    @Test
    void aMoleculeThatCannotBeReadIsSkippedWithoutRepeatingTheOneBefore() throws Exception {
        Path in = sdf("CCO", "CCC", "CCN");
        String text = Files.readString(in);
        // Index of the first "$$$$" separator, so the replacement below can only touch records
        // after the first.
        int second = text.indexOf("$$$$");
        // the second record's bond names a missing atom
        Files.writeString(in, text.substring(0, second) + text.substring(second).replaceFirst("  2  3  1  0", "  2  9  1  0"));
        Path out = dir.resolve("out.smi");
        run("-c", "valenceerror", "-g", "-o", out.toString(), in.toString());
        // The unreadable record is dropped, and CCO appears once instead of being written again in
        // its place.
        assertEquals(List.of("CCO", "CCN"), readSmiles(out));
    }

    /** R1 holds R2 and R2 holds R1. */
    @Test
    void rgroupsReferringToEachOtherEndTheNestingCheck() throws Exception {
        RgMolecule markush = new RgMolecule();
        // Root refers to R1, R1 to R2 and R2 back to R1, a cycle with no end.
        markush.setRoot(rgroupReference(1));
        markush.addRgroup(1, rgroupReference(2));
        markush.addRgroup(2, rgroupReference(1));
        StructureChecker checker = new ActionStringBasedConfigurationReader("rgroupnestingerror").getCheckerList().get(0);
        // The preemptive timeout fails the test instead of hanging if the nesting walk follows the
        // cycle forever; a non-null result means the cycle is reported.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertTrue(checker.check(markush) != null));
    }

    /** Ethane with its second atom turned into a reference to the R-group. */
    private static Molecule rgroupReference(int rgroup) throws Exception {
        Molecule mol = MolImporter.importMol("CC");
        // Atom 1, the second carbon, becomes an R-group atom whose number setRgroup sets.
        mol.getAtom(1).setAtno(MolAtom.RGROUP);
        mol.getAtom(1).setRgroup(rgroup);
        return mol;
    }
}
