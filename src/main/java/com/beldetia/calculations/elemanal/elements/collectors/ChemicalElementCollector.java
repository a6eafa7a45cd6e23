package com.beldetia.calculations.elemanal.elements.collectors;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;

import java.math.BigDecimal;

/**
 * Collects a value (a mass, a count ...) over the elements of an analysis: each element passes
 * itself with its count by {@link ChemicalElement#accept}.
 */
public interface ChemicalElementCollector<T> {

    /**
     * Called for an element in natural abundance; the count may be fractional.
     */
    void collect(ChemicalElement element, BigDecimal count);

    /**
     * Called instead of the element overload when the atom is a specific isotope.
     */
    void collect(Isotope isotope, BigDecimal count);

    T result();
}
