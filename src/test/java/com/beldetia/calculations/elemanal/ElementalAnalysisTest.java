/*
 * Runs formula strings through the elemental analysis wrapper and checks the derived formulas,
 * masses, compositions and atom counts, covering isotopes, dot-separated fragments, group
 * multipliers and rejected input, plus the normalized isotope distribution from the factory.
 */
package com.beldetia.calculations.elemanal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ElementalAnalysisTest {

    private static LegacyElementalAnalysisWrapper analyse(String formula) {
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule(formula);
        return w;
    }

    @Test
    void formulaIsInHillOrderWithAverageAndMonoisotopicMass() {
        // Hill order puts C first and H second, so OC2H6 becomes C2H6O; 2 C + 6 H + 1 O gives 9
        // atoms.
        LegacyElementalAnalysisWrapper w = analyse("OC2H6");
        assertEquals("C2H6O", w.formula());
        assertEquals(46.069, w.mass(), 1e-9);
        assertEquals(3, w.massPrecision());
        assertEquals(46.04186, w.exactMass(), 1e-5);
        assertEquals("C (52.14%), H (13.13%), O (34.73%)", w.composition(2));
        assertEquals(9, w.atomCount());
        assertEquals(2, w.atomCount(6));
    }

    @Test
    void withoutCarbonTheSymbolsAreAlphabetical() {
        // With no carbon every symbol sorts alphabetically: H before N and Cl before H.
        assertEquals("H4N", analyse("[NH4+]").formula());
        assertEquals("ClH", analyse("HCl").formula());
    }

    @Test
    void isotopesAreKeptOnlyInTheIsotopeFormula() {
        // The deuterium counts as hydrogen in the plain formula, giving C6H6, and as one isotope
        // under atomCount(1, 2).
        LegacyElementalAnalysisWrapper w = analyse("C6H5[2H]");
        assertEquals("C6H6", w.formula());
        assertEquals("C6H5D", w.isotopeFormula());
        assertEquals("C6H5[2H]", w.isotopeFormula(false));
        assertEquals(1, w.atomCount(1, 2));
        assertEquals(6, w.atomCount(1));
    }

    @Test
    void isotopesAreShownOnlyInTheIsotopeComposition() {
        LegacyElementalAnalysisWrapper w = analyse("CH[2H]3O");
        // The plain H share is the sum of the isotope split: 2.88 + 17.23 = 20.11.
        assertEquals("C (34.26%), H (20.11%), O (45.63%)", w.composition(2));
        assertEquals("C (34.26%), H (2.88%), D (17.23%), O (45.63%)", w.isotopeComposition(2));
        assertEquals("C (34.26%), H (2.88%), [2H] (17.23%), O (45.63%)", w.isotopeComposition(2, false));
    }

    @Test
    void fragmentsAreDotDisconnectedAndCountedByMultiplier() {
        // Five waters add 10 H and 5 O: 1 Cu + 1 S + 4 O + 15 water atoms = 21.
        LegacyElementalAnalysisWrapper w = analyse("CuSO4.5H2O");
        assertEquals("CuH10O9S", w.formula());
        assertEquals("CuO4S.5*H2O", w.dotDisconnectedFormula());
        assertEquals(21, w.atomCount());
    }

    @Test
    void groupingMergesOnlyIdenticalFragments() {
        // Two identical water fragments merge into 2*H2O; three different fragments stay separate.
        assertEquals("C2H6O.2*H2O", analyse("C2H6O.H2O.H2O").dotDisconnectedFormulaWithGrouping());
        assertEquals("C2H6O.CH4.H3N", analyse("C2H6O.CH4.NH3").dotDisconnectedFormulaWithGrouping());
    }

    @Test
    void symbolicGroupMultiplierLeavesCountAndMassUndefined() {
        // A symbolic multiplier n keeps the group in the formula and makes the count -1 and the
        // mass NaN.
        LegacyElementalAnalysisWrapper w = analyse("(C2H4O)n");
        assertEquals("(C2H4O)n", w.formula());
        assertEquals(-1, w.atomCount());
        assertTrue(Double.isNaN(w.mass()));
    }

    @Test
    void numericGroupsAreCollapsed() {
        // 1 + 3 + 1 carbons and 3 + 6 + 3 hydrogens give C5H12.
        assertEquals("C5H12", analyse("CH3(CH2)3CH3").formula());
    }

    @Test
    void isotopeDistributionIsAFractionOfTheLargestPeak() {
        // Cl2 yields three peaks: 35Cl2, 35Cl37Cl and 37Cl2; the first key is expected to be the
        // lightest.
        Map<BigDecimal, BigDecimal> peaks = ElementalAnalysisFactory.createAnalysis("Cl2").isotopeDistribution();
        assertEquals(3, peaks.size());
        BigDecimal max = peaks.values().stream().max(BigDecimal::compareTo).get();
        assertEquals(1, max.doubleValue(), 1e-9);
        assertEquals(69.9377, peaks.keySet().iterator().next().doubleValue(), 1e-4);
        // 2 * 0.2424 / 0.7576 for one 37Cl beside the two-35Cl peak
        assertEquals(0.64, peaks.values().toArray(new BigDecimal[0])[1].doubleValue(), 0.01);
    }

    @Test
    void invalidFormulaIsRejected() {
        assertThrows(InvalidFormulaException.class, () -> analyse("C2H6O)"));
        assertThrows(InvalidFormulaException.class, () -> analyse("c2h6"));
        assertThrows(InvalidFormulaException.class, () -> analyse(""));
    }

    @Test
    void aNumericGroupAroundASymbolicGroupKeepsItsMultiplier() {
        // The inner symbolic group blocks expanding the outer factor 2; the contents are reordered
        // with O first.
        assertEquals("(O(CH2)n)2", analyse("((CH2)nO)2").formula());
    }
}
