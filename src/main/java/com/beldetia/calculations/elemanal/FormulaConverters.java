package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;

import java.util.function.Function;

/**
 * Conversions between formula atoms and periodic table elements.
 */
public final class FormulaConverters {

    private FormulaConverters() {
    }

    /**
     * Formula atom to element, or to isotope if it has a mass number; symbols that are no element
     * give a placeholder without mass.
     */
    public static Function<FormulaAtom, ChemicalElement> formulaAtomToElement(final PeriodicTable table) {
        return atom -> {
            ChemicalElement element = table.getElement(atom.symbol(), atom.charge());
            // A mass number is used only for real elements; a placeholder stays as it is. The
            // charge is kept in both lookups.
            if (atom.massNumber() > 0 && element.atomicNumber() > 0) {
                return table.getIsotope(element.atomicNumber(), atom.massNumber(), atom.charge());
            }
            return element;
        };
    }
}
