/*
 * Checks the pKa plugin family end to end on small molecules: macro pKa of acidic and basic sites,
 * the major microspecies at a given pH, the microspecies distribution under a percent limit, the
 * errors passed on by the prediction display, the isoelectric point with its charge curve, and a
 * protein pKa program run on a generated PDB file. Tests that need the Protonation Plugin Group
 * licence grant it and remove all read licences in a finally block, so refusesWithoutLicence sees
 * no licence whichever order the tests run in. The protein tests capture the program's standard
 * error and search it for report lines.
 */
package beldetia.calculations.pka;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.pka.PKaCalculator.PKaCalculationType;
import beldetia.calculations.pka.PKaResult.SinglePKaResult;
import beldetia.calculations.ui.pka.PKACalculatorDisplay;
import beldetia.calculations.ui.pka.PKAPredictionSettings;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.TestLicenses;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * pKa, microspecies and isoelectric point behind the licence check of the protonation plugins,
 * and the protein pKa report.
 */
class PKaTest {

    /**
     * Atom indices follow the order of atoms in the SMILES string, which the index assertions
     * below rely on.
     */
    private static Molecule read(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /** The strongest macro pKa values of the type, as PKaCalculator.calculate finds them. */
    private static List<SinglePKaResult> macro(String smiles, PKaCalculationType type) throws Exception {
        // Goes through the standardizer, the ionizer and getMacropKaValues instead of calculate;
        // ionizationSitesAndTheirPka calls this with no licence granted and still expects values.
        PKaCalculator calc = new PKaCalculator.Builder().build();
        StandardMoleculeCalculator st = calc.getStandardizer();
        // The ionizer is built from the standardized molecule, and the same standardizer st is
        // handed on to getMacropKaValues with it.
        Ionizer ionizer = calc.getIonizer(st.calculate(read(smiles)));
        return calc.getMacropKaValues(type, st, ionizer, null);
    }

    /**
     * Sums positive and negative atom charges separately into {positive, negative}, so a
     * zwitterion gives {1, -1} instead of a net 0 that would look the same as the neutral form.
     */
    private static int[] charges(Molecule m) {
        int[] c = new int[2];
        for (int i = 0; i < m.getAtomCount(); i++) {
            c[0] += Math.max(m.getAtom(i).getCharge(), 0);
            c[1] += Math.min(m.getAtom(i).getCharge(), 0);
        }
        return c;
    }

    @Test
    void refusesWithoutLicence() throws Exception {
        Molecule acid = read("CC(=O)O");
        // No licence is granted here, so calculate is expected to throw LicenseException; this
        // holds only while every licensing test clears its grants.
        assertThrows(LicenseException.class, () -> new PKaCalculator.Builder().build().calculate(acid));
    }

    @Test
    void ionizationSitesAndTheirPka() throws Exception {
        // Acetic acid CC(=O)O has atoms C0, C1, O2 (carbonyl) and O3 (hydroxyl), so its single
        // acidic site is expected at index 3 with pKa 4.37, and it has no basic site.
        List<SinglePKaResult> acid = macro("CC(=O)O", PKaCalculationType.ACIDIC);
        assertEquals(1, acid.size());
        assertEquals(3, acid.get(0).getIndex());
        assertEquals(4.37, acid.get(0).getValue(), 0.01);
        assertTrue(macro("CC(=O)O", PKaCalculationType.BASIC).isEmpty());

        // Pyridine c1ccncc1 puts the ring nitrogen at index 3, its only basic site; it has no
        // acidic one.
        List<SinglePKaResult> base = macro("c1ccncc1", PKaCalculationType.BASIC);
        assertEquals(3, base.get(0).getIndex());
        assertEquals(5.12, base.get(0).getValue(), 0.01);
        assertTrue(macro("c1ccncc1", PKaCalculationType.ACIDIC).isEmpty());

        // glycine: the carboxylic OH is acidic, the amino N basic
        assertEquals(4, macro("NCC(=O)O", PKaCalculationType.ACIDIC).get(0).getIndex());
        // Glycine NCC(=O)O has atoms N0, C1, C2, O3, O4, so the acidic hydroxyl is index 4 (pKa
        // 1.84) and the basic amine index 0 (pKa 9.40).
        assertEquals(1.84, macro("NCC(=O)O", PKaCalculationType.ACIDIC).get(0).getValue(), 0.01);
        assertEquals(0, macro("NCC(=O)O", PKaCalculationType.BASIC).get(0).getIndex());
        assertEquals(9.40, macro("NCC(=O)O", PKaCalculationType.BASIC).get(0).getValue(), 0.01);
    }

    @Test
    void majorMicrospeciesDependsOnThePh() throws Exception {
        // glycine: cation, zwitterion, anion; the positive and the negative charges
        assertArrayEquals(new int[] {1, 0}, charges(new PKaLargeModel().getMajorMicroSpecies(1, read("NCC(=O)O"))));
        // At 7.4, between glycine's 1.84 and 9.40, the amine stays protonated and the acid
        // deprotonated, giving {1, -1}; at pH 1 both sites are protonated and at 12 both
        // deprotonated.
        assertArrayEquals(new int[] {1, -1}, charges(new PKaLargeModel().getMajorMicroSpecies(7.4, read("NCC(=O)O"))));
        assertArrayEquals(new int[] {0, -1}, charges(new PKaLargeModel().getMajorMicroSpecies(12, read("NCC(=O)O"))));
        // Acetic acid (4.37) is expected as an anion at 7.4; pyridine (5.12) as a cation at pH 2
        // and neutral at 7.4.
        assertArrayEquals(new int[] {0, -1}, charges(new PKaLargeModel().getMajorMicroSpecies(7.4, read("CC(=O)O"))));
        assertArrayEquals(new int[] {1, 0}, charges(new PKaLargeModel().getMajorMicroSpecies(2, read("c1ccncc1"))));
        assertArrayEquals(new int[] {0, 0}, charges(new PKaLargeModel().getMajorMicroSpecies(7.4, read("c1ccncc1"))));
    }

    @Test
    void microspeciesUnderAFractionalPercentLimitAreLeftOut() throws Exception {
        TestLicenses.grant("Protonation Plugin Group");
        try {
            // acetic acid at pH 6: 97.7 % anion, 2.3 % acid
            MicrospeciesDistribution d = (MicrospeciesDistribution) new MicrospeciesCalculator.Builder().setPH(6)
                    .setPercentLimit(2.5).build().calculate(read("CC(O)=O"));
            // A 2.5 percent limit lies above the 2.3 percent acid form, so only the anion is
            // counted.
            assertEquals(1, d.getCount());
        } finally {
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }

    @Test
    void predictionDisplayPassesOnTheCalculationError() throws Exception {
        TestLicenses.grant("Protonation Plugin Group");
        try {
            // The display's calculator is expected to rethrow the plugin's own messages as
            // PluginException: an empty molecule and a reaction are both refused before any result
            // is made.
            PKACalculatorDisplay.PKACalculator calc = new PKACalculatorDisplay.PKACalculator(new PKAPredictionSettings());
            PluginException e = assertThrows(PluginException.class, () -> calc.calculate(new Molecule()));
            assertTrue(e.getMessage().startsWith("No input molecule."));
            e = assertThrows(PluginException.class, () -> calc.calculate(MolImporter.importMol("CC(=O)O>>CC(=O)[O-]", "smiles")));
            assertEquals("Calculation result is not defined for reactions.", e.getMessage());
            // With default settings acetic acid is expected to yield two microspecies.
            assertEquals(2, calc.calculate(read("CC(O)=O")).getMsCount());
        } finally {
            LicenseHandler.getInstance().removeAllReadLicenses();
        }
    }

    @Test
    void isoelectricPointOfAnAmphotericMoleculeOnly() throws Exception {
        // the isoelectric point plugin's default range: pH 0 to 14, step 0.5
        PKaLargeModel glycine = new PKaLargeModel();
        glycine.setMolecule(read("NCC(=O)O"));
        glycine.setpHL(0);
        glycine.setpHU(14);
        glycine.setpHS(0.5);
        glycine.calcIsoelectricPoint();
        assertEquals(6.35, glycine.getpI(), 0.01);
        // The curve has (14 - 0) / 0.5 + 1 = 29 points, so index 0 is pH 0 and index 28 is pH 14,
        // where glycine is expected at net charge +1 and -1.
        double[] charge = glycine.getChargepHDistribution();
        assertEquals(29, charge.length);
        assertEquals(1, charge[0], 0.01);
        assertEquals(-1, charge[28], 0.01);

        PKaLargeModel acid = new PKaLargeModel();
        acid.setMolecule(read("CC(=O)O"));
        acid.setpHL(0);
        acid.setpHU(14);
        acid.setpHS(0.5);
        acid.calcIsoelectricPoint();
        // Acetic acid has no basic site, so it never carries a positive charge and its pI is
        // expected to be NaN instead of a number in the range.
        assertTrue(Double.isNaN(acid.getpI()));
    }

    @Test
    void proteinPkaReportsTheTitratableResidues(@TempDir Path dir) throws Exception {
        // Each row is atom name, residue name and residue number; the OXT atom gives GLY 3 its
        // terminal oxygen.
        String[][] atoms = {
            {"N", "ALA", "1"}, {"CA", "ALA", "1"}, {"C", "ALA", "1"}, {"O", "ALA", "1"}, {"CB", "ALA", "1"},
            {"N", "ASP", "2"}, {"CA", "ASP", "2"}, {"C", "ASP", "2"}, {"O", "ASP", "2"}, {"CB", "ASP", "2"},
            {"CG", "ASP", "2"}, {"OD1", "ASP", "2"}, {"OD2", "ASP", "2"},
            {"N", "GLY", "3"}, {"CA", "GLY", "3"}, {"C", "GLY", "3"}, {"O", "GLY", "3"}, {"OXT", "GLY", "3"}};
        String report = proteinPkaReport(dir, atoms);
        assertTrue(report.contains("Max residue count= 3"), report);
        // N terminus, side chain carboxyl, C terminus
        assertTrue(report.contains("1 ALA pKa= 8.0"), report);
        assertTrue(report.contains("2 ASP pKa= 3.8"), report);
        assertTrue(report.contains("3 GLY pKa= 3.2"), report);
        // The atom names of residue 2 are expected in input order, each followed by a space, hence
        // the trailing space.
        assertTrue(report.contains("2 N CA C O CB CG OD1 OD2 "), report);
    }

    @Test
    void proteinPkaReadsInsertionCodesAndChainBreaks(@TempDir Path dir) throws Exception {
        // residue 1A carries an insertion code, and the chain breaks between 1A and 5
        String[][] atoms = {
            {"N", "ALA", "1", " "}, {"CA", "ALA", "1", " "}, {"C", "ALA", "1", " "}, {"O", "ALA", "1", " "},
            {"CB", "ALA", "1", " "},
            {"N", "GLY", "1", "A"}, {"CA", "GLY", "1", "A"}, {"C", "GLY", "1", "A"}, {"O", "GLY", "1", "A"},
            {"N", "GLY", "5", " "}, {"CA", "GLY", "5", " "}, {"C", "GLY", "5", " "}, {"O", "GLY", "5", " "},
            {"OXT", "GLY", "5", " "}};
        // Residues are counted in file order, so 1, 1A and 5 make three and GLY 5 is reported as
        // residue 3.
        String report = proteinPkaReport(dir, atoms);
        assertTrue(report.contains("Max residue count= 3"), report);
        assertTrue(report.contains("1 ALA pKa= 8.0"), report);
        assertTrue(report.contains("3 GLY pKa= 3.2"), report);
    }

    /**
     * Writes the atoms (name, residue, residue number and, if given, insertion code) as a PDB file,
     * runs the protein pKa program on it and returns what it reports on standard error.
     */
    private static String proteinPkaReport(Path dir, String[][] atoms) throws Exception {
        StringBuilder pdb = new StringBuilder("HEADER    TEST PEPTIDE\n");
        for (int i = 0; i < atoms.length; i++) {
            // Fixed PDB columns: serial, atom name left-justified after two spaces, residue name,
            // chain A, residue number right-justified in four columns followed directly by the
            // insertion code (a space if none), then x, y, z, occupancy, B factor and an element
            // taken from the first letter of the atom name; coordinates step 1.5 and 0.5 per atom
            // so no two atoms coincide.
            pdb.append(String.format("ATOM  %5d  %-3s %3s A%4s%s   %8.3f%8.3f%8.3f  1.00  0.00           %s%n",
                    i + 1, atoms[i][0], atoms[i][1], atoms[i][2], atoms[i].length > 3 ? atoms[i][3] : " ",
                    1.5 * i, 0.5 * i, 0.0, atoms[i][0].substring(0, 1)));
        }
        pdb.append("END\n");
        Path file = dir.resolve("protein.pdb");
        Files.write(file, pdb.toString().getBytes("US-ASCII"));
        // System.err is swapped for a buffer during the run and restored in finally even if main
        // throws, so later tests print to the real stream.
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(err, true, "UTF-8"));
            ProteinpKa.main(new String[] {file.toString()});
        } finally {
            System.setErr(old);
        }
        // Decoded with the same UTF-8 charset the PrintStream encoded with.
        return err.toString("UTF-8");
    }
}
