/*
 * Scores CNS MPO properties of acetic acid and checks the two shapes of score function at their
 * corners and midpoints.
 */
package beldetia.calculations.cnsmpo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The CNS MPO properties that need no licence (TPSA, molecular weight) with their desirability
 * scores, and the score functions of all six.
 */
class CnsMpoTest {

    @Test
    void tpsaAndMassPropertiesAreScored() throws Exception {
        Molecule acid = MolImporter.importMol("CC(=O)O", "smiles");
        CnsMpo.Property tpsa = CnsMpoFunction.TPSA.calculate(acid);
        assertEquals(37.3, tpsa.value(), 1e-9);
        // 0.865 equals (37.3 − 20)/20, a point on the rising edge of the hump with the bounds
        // tested below.
        assertEquals(0.865, tpsa.score(), 1e-9);
        CnsMpo.Property mw = CnsMpoFunction.MW.calculate(acid);
        assertEquals(60.052, mw.value(), 1e-3);
        // Acetic acid's weight of about 60 earns the full score of 1.
        assertEquals(1.0, mw.score(), 1e-9);
    }

    @Test
    void monotonicAndHumpScores() {
        // monotonic(3, 5) is 1 up to 3, falls linearly to 0 at 5 and stays 0 beyond; the hump
        // rises from 20 to 40, is 1 up to 90 and falls to 0 at 120, so 105 is halfway down.
        Function<Double, Double> m = ScoreFunctions.monotonic(3, 5);
        assertEquals(1.0, m.apply(3.0), 1e-9);
        assertEquals(0.5, m.apply(4.0), 1e-9);
        assertEquals(0.0, m.apply(5.5), 1e-9);
        Function<Double, Double> h = ScoreFunctions.hump(20, 40, 90, 120);
        assertEquals(0.0, h.apply(20.0), 1e-9);
        assertEquals(0.5, h.apply(30.0), 1e-9);
        assertEquals(1.0, h.apply(60.0), 1e-9);
        assertEquals(0.5, h.apply(105.0), 1e-9);
        assertEquals(0.0, h.apply(130.0), 1e-9);
        // Equal lower and upper bounds are rejected.
        assertThrows(IllegalArgumentException.class, () -> ScoreFunctions.monotonic(5, 5));
    }
}
