/*
 * Holds an element as an immutable value of atomic number, symbol, average mass and charge, and
 * passes itself to collectors through accept; Isotope overrides accept so that the collector's
 * isotope overload is chosen instead.
 */
package com.beldetia.calculations.elemanal.elements;

import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A chemical element (in natural isotope abundance) with a charge.
 */
public class ChemicalElement {

    private final int atomicNumber;
    private final String symbol;
    private final BigDecimal mass;
    private final int charge;

    public ChemicalElement(int atomicNumber, String symbol, BigDecimal mass, int charge) {
        this.atomicNumber = atomicNumber;
        this.symbol = symbol;
        this.mass = mass;
        this.charge = charge;
    }

    public int atomicNumber() {
        return atomicNumber;
    }

    public String symbol() {
        return symbol;
    }

    /**
     * The average atomic mass.
     */
    public BigDecimal mass() {
        return mass;
    }

    public int charge() {
        return charge;
    }

    /**
     * Passes this element, counted multiplier times, to the collector.
     */
    public void accept(ChemicalElementCollector<?> collector, BigDecimal multiplier) {
        // Overload resolution uses the static type, so this call reaches the ChemicalElement
        // overload.
        collector.collect(this, multiplier);
    }

    public boolean equals(Object o) {
        // Comparing exact classes keeps an element unequal to an Isotope with the same fields, and
        // lets Isotope.equals cast safely.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ChemicalElement e = (ChemicalElement) o;
        // Mass takes no part in equality.
        return atomicNumber == e.atomicNumber && charge == e.charge && symbol.equals(e.symbol);
    }

    public int hashCode() {
        return Objects.hash(atomicNumber, symbol, charge);
    }

    public String toString() {
        return symbol;
    }
}
