package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.formula.FormulaAtom;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * The elemental analysis of a molecule or formula: formula, masses, atom counts, composition and
 * isotope distribution.
 */
public interface ElementalAnalysis {

    /**
     * The molecular weight (average atomic masses); its scale is the precision of the data.
     */
    BigDecimal mass();

    /**
     * The monoisotopic mass (most abundant isotopes, or the given isotopes).
     */
    BigDecimal exactMass();

    /**
     * The number of atoms.
     */
    BigDecimal atomCount();

    /**
     * The number of atoms of the element.
     */
    BigDecimal atomCount(int atomicNumber);

    /**
     * The number of atoms of the isotope.
     */
    BigDecimal atomCount(int atomicNumber, int massNumber);

    String formula(Set<FormulaGenerationRule> rules);

    /**
     * The mass percentage of each element (isotopes separately), in formula order.
     */
    Map<FormulaAtom, BigDecimal> composition();

    /**
     * The isotope peaks: mass to abundance as a fraction of the largest peak (1).
     */
    Map<BigDecimal, BigDecimal> isotopeDistribution();

    /**
     * The isotope peaks as {@link #isotopeDistribution()}, keyed by the mass number sum of each
     * peak when exactMass is false.
     */
    Map<BigDecimal, BigDecimal> isotopeDistribution(boolean exactMass);
}
