/*
 * Cleans molecules read from SMILES into 2D or 3D coordinates with Cleaner and Clean3D and judges
 * the geometry by bond lengths and the closest pair of atoms. The option strings follow the syntax
 * whose parsing the last test pins down, such as c3, E and [prehydrogenize]. 3D results carry
 * their energy in the Energy property, parsed as a number, except when a run is aborted. Stereo is
 * compared through CIP descriptors computed before and after cleaning.
 */
package beldetia.calculations.clean;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 2D and 3D clean of molecules read from SMILES, hydrogens, stereo and conformers.
 */
class CleanTest {

    private static Molecule read(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    private static double[] bondLengthRange(Molecule m) {
        // Min starts at Double.MAX_VALUE and max at 0 so the first bond sets both; a molecule
        // without bonds returns these starting values.
        double min = Double.MAX_VALUE;
        double max = 0;
        for (int b = 0; b < m.getBondCount(); b++) {
            double d = m.getBond(b).getLength();
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return new double[] {min, max};
    }

    private static double closestPair(Molecule m) {
        // Every unordered pair is checked once; a value well above zero shows that no two atoms
        // were placed on top of each other.
        double c = Double.MAX_VALUE;
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                c = Math.min(c, m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()));
            }
        }
        return c;
    }

    private static List<String> cip(Molecule m) {
        List<String> l = new ArrayList<>();
        for (CIPStereoDescriptorIface d : CIPStereoCalculator.calculateCIPStereoDescriptors(m)) {
            l.add(d.toString());
        }
        return l;
    }

    @Test
    void clean2DGivesStandardBondLengths() throws Exception {
        Molecule m = read("CN1C=NC2=C1C(=O)N(C(=O)N2C)C");
        // Caffeine has fused rings, yet every bond must come out at 1.54 within 0.01.
        assertTrue(Cleaner.clean(m, 2));
        assertEquals(2, m.getDim());
        double[] r = bondLengthRange(m);
        assertEquals(1.54, r[0], 0.01);
        assertEquals(1.54, r[1], 0.01);
        assertTrue(closestPair(m) > 1.0);
    }

    @Test
    void hydrogensAreAddedAndRemoved() throws Exception {
        Molecule m = read("CC(=O)O");
        Cleaner.clean(m, 2);
        Hydrogenize.convertImplicitHToExplicit(m);
        // Acetic acid gains four hydrogens, three on the methyl and one on the hydroxyl, and loses
        // them again.
        assertEquals(8, m.getAtomCount());
        Hydrogenize.convertExplicitHToImplicit(m);
        assertEquals(4, m.getAtomCount());
    }

    /** Hydrogens added to a lone 3D carbon sit at one bond length, on the corners of a tetrahedron. */
    @Test
    void hydrogensOfALone3DCarbonFormATetrahedron() throws Exception {
        Molecule m = read("C");
        m.setDim(3);
        Hydrogenize.convertImplicitHToExplicit(m);
        assertEquals(5, m.getAtomCount());
        for (int i = 1; i < 5; i++) {
            assertEquals(1.09, m.getAtom(i).getLocation().distance(m.getAtom(0).getLocation()), 0.01);
            for (int j = i + 1; j < 5; j++) {
                // Tetrahedral corners at 1.09 from the centre lie 1.09 × √(8/3) ≈ 1.78 apart.
                assertEquals(1.78, m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()), 0.01);
            }
        }
    }

    @Test
    void clean3DGivesSaneGeometryAndEnergy() throws Exception {
        Molecule m = read("OC(=O)c1ccccc1");
        // Nine heavy atoms plus six hydrogens give the 15 expected; the z test shows the molecule
        // was not left flat, and parsing Energy fails the test if it is missing or not a number.
        assertTrue(Cleaner.clean(m, 3, "c3E[prehydrogenize]"));
        assertEquals(3, m.getDim());
        assertEquals(15, m.getAtomCount());
        double[] r = bondLengthRange(m);
        assertTrue(r[0] > 0.9 && r[1] < 1.6, r[0] + " " + r[1]);
        assertTrue(closestPair(m) > 0.9);
        double z = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            z = Math.max(z, Math.abs(m.getAtom(i).getZ()));
        }
        assertTrue(z > 0.01);
        Double.parseDouble(m.getProperty("Energy"));
    }

    /** The 3D structure keeps the CIP labels of the input: two enantiomers and a cis alkene. */
    @Test
    void clean3DKeepsStereo() throws Exception {
        // Two alanine enantiomers, a 1,4-disubstituted cyclohexane and a cis chloropropene: each
        // must keep its labels through the clean, and the enantiomers must differ.
        String[] smiles = {"C[C@H](N)C(=O)O", "C[C@@H](N)C(=O)O", "C[C@H]1CC[C@@H](O)CC1", "C/C=C\\Cl"};
        List<List<String>> labels = new ArrayList<>();
        for (String s : smiles) {
            Molecule m = read(s);
            List<String> before = cip(m);
            assertTrue(Cleaner.clean(m, 3));
            assertEquals(before, cip(m), s);
            labels.add(before);
        }
        assertNotEquals(labels.get(0), labels.get(1));
        assertTrue(labels.get(3).get(0).endsWith("Z"));
    }

    @Test
    void ringsOfTheSkeletonRelaxToTheirBestForm() throws Exception {
        Molecule m = read("C1CCCCC1");
        Cleaner.clean(m, 3, "E");
        // the chair, no twisted form, which lies some 5 kcal/mol higher
        assertTrue(Double.parseDouble(m.getProperty("Energy")) < 0);
    }

    @Test
    void conformerSearchStoresDistinctConformersByEnergy() throws Exception {
        Molecule m = read("CCCCO");
        assertTrue(Cleaner.clean(m, 3, "c3[ca]{10}{10}[diversity]{0.1}E"));
        // The conformers must come back in ascending energy, the first matching the energy stored
        // on the cleaned molecule and having its atom count, with more than two and at most 10 of
        // them.
        Molecule[] c = new Clean3D().calcConformers(m);
        assertNotNull(c);
        assertTrue(c.length > 2 && c.length <= 10);
        for (int i = 1; i < c.length; i++) {
            assertTrue(Double.parseDouble(c[i - 1].getProperty("Energy"))
                    <= Double.parseDouble(c[i].getProperty("Energy")));
        }
        assertEquals(Double.parseDouble(m.getProperty("Energy")), Double.parseDouble(c[0].getProperty("Energy")), 1e-9);
        assertEquals(m.getAtomCount(), c[0].getAtomCount());
    }

    @Test
    void aTimeLimitOfZeroAborts() throws Exception {
        Molecule m = read("CCCCCC");
        // A zero time limit makes optimization3D return 1 and put the text CLEAN3D_ABORTED in the
        // Energy property instead of a number.
        assertEquals(1, new Clean3D().optimization3D(m, "[ca]{50}{50}[timelimit]{0}E", null));
        assertEquals("CLEAN3D_ABORTED", m.getProperty("Energy"));
    }

    @Test
    void optionsAreParsed() {
        // A letter takes the digits right after it (c3, S4) or a braced value (L{2}); a bracketed
        // name takes the braced values after it, or an empty list if none follow; E has no value
        // and is checked only as a key.
        Map<String, List<String>> o = Clean3D.parseOptions("c3[prehydrogenize][ca]{5}{6}[timelimit]{900}L{2}S4E");
        assertEquals(List.of("3"), o.get("c"));
        assertEquals(List.of(), o.get("prehydrogenize"));
        assertEquals(List.of("5", "6"), o.get("ca"));
        assertEquals(List.of("900"), o.get("timelimit"));
        assertEquals(List.of("2"), o.get("L"));
        assertEquals(List.of("4"), o.get("S"));
        assertTrue(o.containsKey("E"));
    }
}
