/*
 * Builds molecules from SMILES and checks tautomer enumeration, canonical and major tautomers,
 * resonance structures and the minimal and maximal area projections against chemistry known by
 * hand. Each Tautomerization comes from the tautomerization helper, which sets the resonance flag,
 * the molecule and a clone of it before any calculation, and each calculation runs on a fresh
 * instance. Tautomers are told apart by counting C=O double bonds, so a keto form and its enol
 * differ by one. The projection tests first clean the molecule to 3D with hydrogens added, then
 * compare MPOptimizer with MoleculeProjector and parse the SDF text both main methods print.
 */
package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.SubstructureSearch;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tautomers, canonical and major tautomer, resonance structures; and the projections.
 */
class TautomerResonanceTest {

    private static Molecule read(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    /** The number of C=O double bonds. */
    private static int carbonyls(Molecule m) {
        int n = 0;
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            // Bonds are matched by the product of the two atomic numbers, carbon 6 times oxygen 8
            // = 48, which gives the same value whichever end is atom 1.
            int z = bond.getAtom1().getAtno() * bond.getAtom2().getAtno();
            if (bond.getType() == 2 && z == 48) {
                n++;
            }
        }
        return n;
    }

    /**
     * The setup order is the resonance flag, then the working molecule, then a separate clone as
     * the row input molecule; the instance is returned before any calculation runs.
     */
    private static Tautomerization tautomerization(String smiles, boolean resonance) throws Exception {
        Tautomerization t = new Tautomerization();
        t.setResonantCalc(resonance);
        Molecule m = read(smiles);
        t.setMolecule(m);
        t.setRowInputMolecule(m.cloneMolecule());
        return t;
    }

    @Test
    void hydroxypyridineHasThePyridoneAsMajorTautomer() throws Exception {
        Tautomerization t = tautomerization("Oc1ccccn1", false);
        // With every tautomer type flag switched off, createDACouples must still list exactly two
        // forms here, the hydroxy form and the pyridone, without raising the critical error flag.
        t.resetTauTypeFlags(false, false, false, false, false);
        t.createDACouples();
        assertFalse(t.getCriticalErrorFlag());
        assertEquals(2, t.getTCount());
        // A fresh instance runs the major-tautomer calculation; tautomer 0 is then expected to
        // carry one C=O, the pyridone, with a distribution value above 50.
        t = tautomerization("Oc1ccccn1", false);
        t.setTakeMajorTautomer(true);
        t.calcDominantTautomerDistribution();
        assertEquals(1, carbonyls(t.getTMolecule(0)));
        assertTrue(t.getTauDistribution(0) > 50);
    }

    @Test
    void acetylacetoneTautomers() throws Exception {
        Tautomerization t = tautomerization("CC(=O)CC(C)=O", false);
        t.resetTauTypeFlags(false, false, false, false, false);
        t.createDACouples();
        // The keto form plus its enol forms make more than two tautomers.
        assertTrue(t.getTCount() > 2);
        // The canonical tautomer keeps one C=O, an enol, while the major tautomer below keeps both
        // C=O bonds of the diketone.
        Molecule canonical = tautomerization("CC(=O)CC(C)=O", false).createCanonicTautomer();
        assertEquals(1, carbonyls(canonical));
        t = tautomerization("CC(=O)CC(C)=O", false);
        t.setTakeMajorTautomer(true);
        t.calcDominantTautomerDistribution();
        assertEquals(2, carbonyls(t.getTMolecule(0)));
    }

    @Test
    void carboxylateResonance() throws Exception {
        // With the resonance flag on, the enumerated structures are resonance forms of acetate,
        // and each must keep the total charge of −1.
        Tautomerization t = tautomerization("CC(=O)[O-]", true);
        t.createDACouples();
        assertTrue(t.getTCount() >= 2);
        for (int i = 0; i < t.getTCount(); i++) {
            assertEquals(-1, t.getTMolecule(i).getFormalCharge());
        }
        // CanonicResonant reads its own copy of the input and picks one form, which has a single
        // C=O, the other oxygen carrying the charge.
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(read("CC(=O)[O-]"));
        cr.calcCanonicalResonant();
        assertEquals(1, carbonyls(cr.getCanonicResonant()));
    }

    /** The minimal projection is no larger and the maximal no smaller than the original one. */
    @Test
    void projectionsBoundTheOriginalArea() throws Exception {
        Molecule m = read("CC(C)Cc1ccc(cc1)C(C)C(O)=O");
        Cleaner.clean(m, 3, "[prehydrogenize]");
        MPOptimizer o = new MPOptimizer(m);
        o.run();
        // The 1e-9 tolerances let equal areas pass despite rounding: the minimal projection must
        // not exceed the input's area and the maximal must not fall below it.
        assertTrue(o.getMinimalArea() <= o.getArea() + 1e-9);
        assertTrue(o.getMaximalArea() >= o.getArea() - 1e-9);
        // Ibuprofen with its hydrogens projects an area above 10 even at its smallest, and the
        // maximal-area projection comes back as a 3D molecule.
        assertTrue(o.getMinimalArea() > 10);
        assertEquals(3, o.getMaximalAreaProjection().getDim());
    }

    /** Whichever tautomer is given, the canonical one is the same. */
    @Test
    void theCanonicalTautomerDoesNotDependOnTheInput() throws Exception {
        String[][] pairs = {{"Oc1ccccn1", "O=c1cccc[nH]1"}, {"CC(=O)CC(C)=O", "CC(O)=CC(C)=O"}};
        for (String[] p : pairs) {
            // The two inputs of each pair are tautomers and are not duplicates as drawn; only
            // their canonical tautomers must match, and the first SMILES labels a failing pair.
            assertFalse(SubstructureSearch.areDuplicates(read(p[0]), read(p[1])));
            assertTrue(SubstructureSearch.areDuplicates(tautomerization(p[0], false).createCanonicTautomer(),
                    tautomerization(p[1], false).createCanonicTautomer()), p[0]);
        }
    }

    /** The optimizer reports the radius of the input as it lies, as the projector does. */
    @Test
    void optimizerAndProjectorAgreeOnTheInputOrientation() throws Exception {
        Molecule m = read("CC(C)Cc1ccc(cc1)C(C)C(O)=O");
        Cleaner.clean(m, 3, "[prehydrogenize]");
        // Each object gets its own clone, so neither can alter the coordinates the other reads;
        // run() is not called, so both report the input orientation.
        MoleculeProjector p = new MoleculeProjector(m.cloneMolecule());
        MPOptimizer o = new MPOptimizer(m.cloneMolecule());
        assertEquals(p.getArea(), o.getArea(), 1e-6);
        assertEquals(p.getRadius(), o.getRadius(), 1e-6);
    }

    /** The projected area of the input does not depend on how far from the origin the molecule lies. */
    @Test
    void projectedAreaOfAMoleculeFarFromTheOrigin() throws Exception {
        Molecule m = read("CCO");
        Cleaner.clean(m, 3, "[prehydrogenize]");
        Molecule far = m.cloneMolecule();
        // Every atom moves 1000 units in x and in y with z unchanged, and the two areas must then
        // agree within 0.01.
        for (int i = 0; i < far.getAtomCount(); i++) {
            far.getAtom(i).setXYZ(far.getAtom(i).getX() + 1000, far.getAtom(i).getY() + 1000, far.getAtom(i).getZ());
        }
        assertEquals(new MoleculeProjector(m).getArea(), new MoleculeProjector(far).getArea(), 0.01);
    }

    /** Both mains write, per molecule, the input and the two projections with their area and radius. */
    @Test
    void projectionMainsWriteTheProjections() throws Exception {
        Molecule m = read("CCO");
        Cleaner.clean(m, 3, "[prehydrogenize]");
        // The cleaned ethanol is written as one SDF record to a temporary file whose path is the
        // single argument both mains take.
        File f = File.createTempFile("projection", ".sdf");
        f.deleteOnExit();
        Files.writeString(f.toPath(), MolExporter.exportToFormat(m, "sdf"));
        // Both mains fit Consumer<String[]>, which the method references allow only because
        // neither declares a checked exception.
        for (Consumer<String[]> main : List.<Consumer<String[]>>of(MoleculeProjector::main, MPOptimizer::main)) {
            // System.out is swapped for a buffer and restored in finally, so a failing main cannot
            // leave the redirect in place for later tests.
            PrintStream old = System.out;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            try {
                main.accept(new String[] {f.getPath()});
            } finally {
                System.setOut(old);
            }
            // Three records each end with $$$$, and the text after the last one remains as a
            // fourth piece: "A$$$$B$$$$C$$$$\n" splits into A, B, C and the newline. Record 0 is
            // the input, 1 the minimal and 2 the maximal projection.
            String[] records = out.toString(StandardCharsets.UTF_8).split("\\$\\$\\$\\$");
            assertEquals(4, records.length);
            assertFalse(records[0].contains("projectionarea"));
            // The area is the first whitespace-separated token after the <projectionarea> tag of
            // the record.
            double min = Double.parseDouble(records[1].split("<projectionarea>")[1].trim().split("\\s+")[0]);
            double max = Double.parseDouble(records[2].split("<projectionarea>")[1].trim().split("\\s+")[0]);
            assertTrue(min > 5 && min < max, min + " " + max);
            assertTrue(records[2].contains("<projectionradius>"));
        }
    }
}
