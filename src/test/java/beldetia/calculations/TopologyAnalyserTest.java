/*
 * Checks that TopologyAnalyser refuses a molecule without a licence, and computes graph indices
 * through the nested Graph class, which is built straight from a molecule without that check. The
 * expected values can be counted by hand on butane, isobutane and cyclohexane, with atom indices
 * as the molecule was read.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The topology analysis refuses without a licence; behind the check, the indices of its
 * hydrogen-suppressed graph and the rotatable bonds.
 */
class TopologyAnalyserTest {

    private static Molecule read(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles");
    }

    private static TopologyAnalyser.Graph graph(String smiles) throws Exception {
        return new TopologyAnalyser.Graph(read(smiles));
    }

    @Test
    void refusesWithoutLicence() throws Exception {
        Molecule butane = read("CCCC");
        // The licence check fires as soon as a molecule is set.
        assertThrows(LicenseException.class, () -> new TopologyAnalyser().setMolecule(butane));
    }

    @Test
    void butaneAndIsobutane() throws Exception {
        TopologyAnalyser.Graph butane = graph("CCCC");
        TopologyAnalyser.Graph isobutane = graph("CC(C)C");
        // Butane's pair distances are 1, 1, 1, 2, 2, 3, so Wiener is 10 and hyper-Wiener, summing
        // (d + d²)/2, is 3 + 6 + 6 = 15; isobutane's are three 1s and three 2s, giving 9.
        assertEquals(10, butane.wienerIndex());
        assertEquals(9, isobutane.wienerIndex());
        assertEquals(15, butane.hyperWienerIndex());
        assertEquals(1, butane.wienerPolarity());
        assertEquals(0, isobutane.wienerPolarity());
        assertEquals(4, butane.plattIndex());
        assertEquals(6, isobutane.plattIndex());
        // Randić for butane: two end bonds at 1/√2 and the middle bond at 1/2 give 1.9142.
        assertEquals(1.9142, butane.randicIndex(), 1e-4);
        assertEquals(1.9747, butane.balabanIndex(), 1e-4);
        assertEquals(2.3238, isobutane.balabanIndex(), 1e-4);
        assertEquals(4.3333, butane.hararyIndex(), 1e-4);
        assertEquals(3, butane.eccentricity(0));
        assertEquals(6, butane.distanceDegree(0));
    }

    @Test
    void cyclohexane() throws Exception {
        TopologyAnalyser.Graph g = graph("C1CCCCC1");
        assertEquals(1, g.cyclomaticNumber());
        // Each ring atom has distances 1, 1, 2, 2, 3 summing to 9, so Wiener is 6 × 9 / 2 = 27 and
        // Balaban is 6/(1+1) × 6 × 1/9 = 2.
        assertEquals(27, g.wienerIndex());
        assertEquals(54, g.szegedIndex());
        assertEquals(3.0, g.randicIndex(), 1e-9);
        assertEquals(2.0, g.balabanIndex(), 1e-9);
        // distanceCount gives the number of atoms at that distance from atom 0: two at distance 2
        // and the single opposite atom at 3.
        assertEquals(2, g.distanceCount(0, 2));
        assertEquals(1, g.distanceCount(0, 3));
    }

    @Test
    void hydrogensAreSuppressedAndFragmentsUnconnected() throws Exception {
        // Indices count every atom as read: 0 is a hydrogen, 1, 4, 5 and 8 the carbons and 9 the
        // water oxygen, so the hydrogen has eccentricity 0, carbon 1 reaches carbon 5 in 2 steps
        // and the oxygen is unreachable.
        TopologyAnalyser.Graph g = graph("[H]C([H])([H])CC([H])([H])C.O");
        assertEquals(10, g.wienerIndex());
        assertEquals(1.9747, g.balabanIndex(), 1e-4);
        assertEquals(0, g.eccentricity(0));
        assertEquals(2, g.shortestPath(1, 5));
        assertEquals(Integer.MAX_VALUE, g.shortestPath(1, 9));
        assertEquals(0.2552, graph("CCCC").stericEffectIndex(0), 1e-4);
    }

    @Test
    void rotatableBondsLeaveOutTerminalRingTripleAndAmideBonds() throws Exception {
        Molecule m = read("CC#CCC(=O)NCC1CCCCC1");
        TopologyAnalyser.Graph g = new TopologyAnalyser.Graph(m);
        int c = 0;
        // The count runs over every bond index, ring, triple, double and amide bonds included, and
        // only three come out rotatable.
        for (int b = 0; b < m.getBondCount(); b++) {
            c += g.isRotatable(b) ? 1 : 0;
        }
        assertEquals(3, c);
    }
}
