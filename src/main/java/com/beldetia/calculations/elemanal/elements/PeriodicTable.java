package com.beldetia.calculations.elemanal.elements;

import java.util.Set;

/**
 * Element and isotope data.
 */
public interface PeriodicTable {

    /**
     * Charge is part of ChemicalElement equality, so charged and neutral forms are distinct
     * elements.
     */
    ChemicalElement getElement(int atomicNumber, int charge);

    /**
     * The element of the symbol (D and T give hydrogen isotopes); a symbol that is no element gives
     * a placeholder of atomic number 0 that adds nothing to the analysis.
     */
    ChemicalElement getElement(String symbol, int charge);

    Isotope getIsotope(int atomicNumber, int massNumber, int charge);

    /**
     * The known isotopes of the element.
     */
    Set<Isotope> isotopes(ChemicalElement element);
}
