package com.beldetia.calculations.elemanal.elements.collectors;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Sums masses: the average atomic mass of elements, or their monoisotopic mass (most abundant
 * isotope) for the exact mass; isotopes count with their own mass. The sum keeps the precision of
 * the least precise mass.
 */
public class MassCollector implements ChemicalElementCollector<BigDecimal> {

    private final PeriodicTable table;
    private BigDecimal sum = BigDecimal.ZERO;
    /**
     * MAX_VALUE marks that nothing has been collected yet; result() then returns zero.
     */
    private int scale = Integer.MAX_VALUE;

    /**
     * @param table the table of the isotopes for the exact mass, or null for the average mass
     */
    public MassCollector(PeriodicTable table) {
        this.table = table;
    }

    public void collect(ChemicalElement element, BigDecimal count) {
        if (table == null) {
            add(element.mass(), count);
            return;
        }
        Isotope main = null;
        for (Isotope i : table.isotopes(element)) {
            // The strict comparison keeps the first isotope met when abundances tie.
            if (main == null || i.abundance().compareTo(main.abundance()) > 0) {
                main = i;
            }
        }
        // Falls back to the average mass when the table lists no isotope or the highest abundance
        // is not positive.
        add((main != null && main.abundance().signum() > 0) ? main.mass() : element.mass(), count);
    }

    public void collect(Isotope isotope, BigDecimal count) {
        add(isotope.mass(), count);
    }

    private void add(BigDecimal mass, BigDecimal count) {
        sum = sum.add(mass.multiply(count, MathContext.DECIMAL64));
        // Example: C2H6 with 12.011 (scale 3) and 1.00794 (scale 5) sums to 30.06964, and result()
        // rounds it to 30.070.
        scale = Math.min(scale, mass.scale());
    }

    public BigDecimal result() {
        return (scale == Integer.MAX_VALUE) ? BigDecimal.ZERO : sum.setScale(scale, RoundingMode.HALF_UP);
    }
}
