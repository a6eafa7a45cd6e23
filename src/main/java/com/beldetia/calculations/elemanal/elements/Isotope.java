package com.beldetia.calculations.elemanal.elements;

import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * An isotope of an element: its mass is the isotope mass, its abundance the natural abundance
 * relative to the most abundant isotope of the element (100).
 */
public class Isotope extends ChemicalElement {

    private final int massNumber;
    private final BigDecimal abundance;

    public Isotope(int atomicNumber, String symbol, BigDecimal mass, int charge, int massNumber,
            BigDecimal abundance) {
        super(atomicNumber, symbol, mass, charge);
        this.massNumber = massNumber;
        this.abundance = abundance;
    }

    public int massNumber() {
        return massNumber;
    }

    public BigDecimal abundance() {
        return abundance;
    }

    public void accept(ChemicalElementCollector<?> collector, BigDecimal multiplier) {
        // Here this is an Isotope, so collect(Isotope, ...) is chosen. Without this override,
        // isotopes would be collected as plain elements.
        collector.collect(this, multiplier);
    }

    public boolean equals(Object o) {
        // super.equals has already required the same class, so the cast cannot fail. Abundance
        // takes no part in equality.
        return super.equals(o) && massNumber == ((Isotope) o).massNumber;
    }

    public int hashCode() {
        return Objects.hash(super.hashCode(), massNumber);
    }

    public String toString() {
        return "[" + massNumber + symbol() + "]";
    }
}
