package beldetia.marvin.sketch.swing.modules.analysisbox;

import beldetia.struc.PeriodicSystem;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Implementation of the {@link PeriodicTable}. Returned objects {@link ChemicalElement} and
 * {@link Isotope} do not contain other isotopes.
 */
public class CachedPeriodicTable implements PeriodicTable {

    /**
     * Returns an {@code ChemicalElement} object which represents the chemical element with given
     * atomic number, and given charge.
     *
     * @param atomicNumber atomic number of the chemical element
     * @param charge charge
     * @return the chemical element
     */
    @Override
    public ChemicalElement getElement(int atomicNumber, int charge) {
        double mass = PeriodicSystem.getMass(atomicNumber);
        int massScale = PeriodicSystem.getMassPrecision(atomicNumber);
        return new ChemicalElement(atomicNumber, PeriodicSystem.getSymbol(atomicNumber),
            BigDecimal.valueOf(mass).setScale(massScale), charge);
    }

    /**
     * Returns an {@code ChemicalElement} object which represents the chemical element with given
     * symbol, and given charge. If the symbol does not match to any
     * chemical element of the periodic table, then it returns a pseudo element, whose mass will be
     * zero. It will be considered as wildcard symbol.
     *
     * @param symbol symbol of the chemical element
     * @param charge charge
     * @return the chemical element
     * @throws NullPointerException if symbol is null
     */
    public ChemicalElement getElement(String symbol, int charge) {
        Preconditions.checkNotNull(symbol);
        if (symbol.equals("D")) {
            // "D" and "T" map to the hydrogen isotopes of mass number 2 and 3, not to elements of
            // their own.
            return getIsotope(1,2,charge);
        } else if (symbol.equals("T")) {
            return getIsotope(1,3,charge);
        } else {
            try {
                // An unknown symbol makes findAtomicNumber throw, and that is turned into a
                // zero-mass GroupSymbol instead of an error.
                return getElement(findAtomicNumber(symbol), charge);
            } catch (IllegalArgumentException iae) {
                return new GroupSymbol(symbol);
            }
        }
    }

    /**
     * Returns an {@code Isotope} object which represents the isotope with given atomic number, mass
     * number and given charge.
     *
     * @param atomicNumber atomic number of the chemical element
     * @param massNumber mass number of the isotope
     * @param charge charge
     * @return the isotope
     */
    @Override
    public Isotope getIsotope(int atomicNumber, int massNumber, int charge) {
        double mass = PeriodicSystem.getMass(atomicNumber, massNumber);
        int massScale =
            PeriodicSystem.getMassPrecision(atomicNumber, massNumber);
        return new Isotope(atomicNumber, PeriodicSystem.getSymbol(atomicNumber),
            BigDecimal.valueOf(mass).setScale(massScale),
            charge, massNumber,
            BigDecimal.valueOf(PeriodicSystem.getAbundance(atomicNumber, massNumber)));
    }

    /**
     * Gets isotopes of the given chemical element.
     *
     * @param element chemical element
     * @return A collection of isotopes for the given chemical element.
     */
    public Set<Isotope> isotopes(ChemicalElement element) {
        ImmutableSet.Builder<Isotope> isotopes = ImmutableSet.builder();
        int atomicNumber = element.atomicNumber();
        // Isotopes are looked up by index from 0 to the isotope count, and each one keeps the
        // charge of the given element.
        for (int j = 0; j < PeriodicSystem.getIsotopeCount(atomicNumber); ++j) {
            int massNumber = PeriodicSystem.getIsotope(atomicNumber, j);
            isotopes.add(getIsotope(atomicNumber, massNumber, element.charge()));
        }
        return isotopes.build();
    }

    /**
     * Gets chemical element's atomic number by its symbol.
     *
     * @param symbol chemical element symbol
     * @return chemical element's atomic number. If the symbol does not match to any chemical
     *          element of the periodic table, then it throws {@link IllegalArgumentException}.
     */
    public int findAtomicNumber(String symbol) {
        return PeriodicSystem.findAtomicNumber(symbol);
    }

    /**
     * Placeholder for a symbol with no atomic number: atomic number 0, zero mass, charge 0
     * whatever charge was asked for.
     */
    private static class GroupSymbol extends ChemicalElement {
        GroupSymbol(String symbol) {
            super(0, symbol, BigDecimal.ZERO, 0);
        }

        /**
         * Empty, so a collector never gets any contribution from this pseudo element.
         */
        public void accept(ChemicalElementCollector<?> collector, BigDecimal multiplier) {
        }
    }
}
