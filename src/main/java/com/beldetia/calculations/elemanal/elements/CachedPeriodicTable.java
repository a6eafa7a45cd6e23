/*
 * Builds ChemicalElement and Isotope values from PeriodicSystem data, turning each double mass
 * into a BigDecimal at the precision PeriodicSystem reports for that element or isotope. Symbol
 * lookup sends D and T to hydrogen isotopes with mass numbers 2 and 3. Other symbols go through
 * findAtomicNumber, and any symbol that lookup rejects becomes a placeholder element that
 * collectors skip. isotopes() expands an element into one Isotope per mass number PeriodicSystem
 * lists, keeping the element's charge.
 */
package com.beldetia.calculations.elemanal.elements;

import beldetia.struc.PeriodicSystem;

import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

public class CachedPeriodicTable implements PeriodicTable {

    @Override
    public ChemicalElement getElement(int atomicNumber, int charge) {
        double mass = PeriodicSystem.getMass(atomicNumber);
        int massScale = PeriodicSystem.getMassPrecision(atomicNumber);
        return new ChemicalElement(
                atomicNumber,
                PeriodicSystem.getSymbol(atomicNumber),
                BigDecimal.valueOf(mass).setScale(massScale),
                charge
                );
    }

    public ChemicalElement getElement(String symbol, int charge) {
        Preconditions.checkNotNull(symbol);
        //pseudoisotopes should not have atom number but are usually handled as isotopes
        if (symbol.equals("D" )) {
            return getIsotope(1, 2, charge);
        } else if (symbol.equals("T")) {
            return getIsotope(1, 3, charge);
        }
        try {
            // An IllegalArgumentException from the lookup or from building the element ends in a
            // GroupSymbol, and the caller's charge is then dropped.
            return getElement(findAtomicNumber(symbol), charge);
        } catch (IllegalArgumentException iae) {
            return new GroupSymbol(symbol);
        }
    }

    @Override
    public Isotope getIsotope(int atomicNumber, int massNumber, int charge) {
        double mass = PeriodicSystem.getMass(atomicNumber, massNumber);
        int massScale = PeriodicSystem.getMassPrecision(atomicNumber, massNumber);
        return new Isotope(
                atomicNumber,
                PeriodicSystem.getSymbol(atomicNumber),
                BigDecimal.valueOf(mass).setScale(massScale),
                charge,
                massNumber,
                BigDecimal.valueOf(PeriodicSystem.getAbundance(atomicNumber, massNumber))
                );
    }

    public Set<Isotope> isotopes(ChemicalElement element) {
        ImmutableSet.Builder<Isotope> isotopes = ImmutableSet.builder();
        int atomicNumber = element.atomicNumber();
        // The count is re-read on each pass, and j runs from 0 to that count minus one. An element
        // with no listed isotopes yields an empty set.
        for (int j = 0; j < PeriodicSystem.getIsotopeCount(atomicNumber); j++) {
            int massNumber = PeriodicSystem.getIsotope(atomicNumber, j);
            isotopes.add(getIsotope(atomicNumber, massNumber, element.charge()));
        }
        return isotopes.build();
    }

    public int findAtomicNumber(String symbol) {
        return PeriodicSystem.findAtomicNumber(symbol);
    }

    /**
     * Represents symbols which are not real chemical elements (e.g. group symbols); collectors ignore it.
     */
    private static class GroupSymbol extends ChemicalElement {

        GroupSymbol(String symbol) {
            super(0, symbol, BigDecimal.ZERO, 0);
        }

        public void accept(ChemicalElementCollector<?> collector, BigDecimal multiplier) {

        }
    }
}
