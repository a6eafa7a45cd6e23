package com.beldetia.calculations.elemanal.elements.collectors;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;

import java.math.BigDecimal;

/**
 * Counts the atoms, or those of one element, or of one isotope of it; placeholders of atomic
 * number 0 are not counted.
 */
public class AtomCountCollector implements ChemicalElementCollector<BigDecimal> {

    private final int atomicNumber;
    private final int massNumber;
    /**
     * The count is a BigDecimal because fragment and group multipliers may be fractional.
     */
    private BigDecimal count = BigDecimal.ZERO;

    /**
     * @param atomicNumber the element counted, 0 for all
     * @param massNumber the isotope counted, 0 for all isotopes
     */
    public AtomCountCollector(int atomicNumber, int massNumber) {
        this.atomicNumber = atomicNumber;
        this.massNumber = massNumber;
    }

    public void collect(ChemicalElement element, BigDecimal n) {
        // A plain element has no mass number, so it is counted only when no isotope is selected.
        if (massNumber == 0) {
            add(element, n);
        }
    }

    public void collect(Isotope isotope, BigDecimal n) {
        if (massNumber == 0 || massNumber == isotope.massNumber()) {
            add(isotope, n);
        }
    }

    private void add(ChemicalElement e, BigDecimal n) {
        // Atomic number 0 is skipped even when counting every element. For example, C2H6 plus one
        // placeholder counts 8.
        if (e.atomicNumber() > 0 && (atomicNumber == 0 || atomicNumber == e.atomicNumber())) {
            count = count.add(n);
        }
    }

    public BigDecimal result() {
        return count;
    }
}
