/*
 * Computes the analysis values from a multiset of chemical elements with real counts, plus a
 * formula object used only to produce the formula text. Masses and atom counts come from passing a
 * collector over every element and count pair. Composition sums the element masses into
 * percentages of their total. The isotope distribution convolves each element's isotope peaks once
 * per atom and prunes tiny peaks after every step. Elements with atomic number zero are skipped in
 * both composition and distribution.
 */
package com.beldetia.calculations.elemanal;

import com.beldetia.calculations.elemanal.elements.ChemicalElement;
import com.beldetia.calculations.elemanal.elements.Isotope;
import com.beldetia.calculations.elemanal.elements.PeriodicTable;
import com.beldetia.calculations.elemanal.elements.collectors.AtomCountCollector;
import com.beldetia.calculations.elemanal.elements.collectors.ChemicalElementCollector;
import com.beldetia.calculations.elemanal.elements.collectors.MassCollector;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.MolecularFormula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Elemental analysis of a multiset of elements (the atoms of a molecule or formula) and the
 * matching molecular formula.
 */
public class ElementalAnalysisImpl implements ElementalAnalysis {

    /**
     * Isotope peaks below this fraction of the largest peak are dropped.
     */
    private static final double PEAK_LIMIT = 1e-9;

    private final PeriodicTable periodicTable;
    private final RealMultiset<ChemicalElement> elements;
    private final MolecularFormula formula;

    public ElementalAnalysisImpl(PeriodicTable periodicTable, RealMultiset<ChemicalElement> elements,
            MolecularFormula formula) {
        this.periodicTable = periodicTable;
        this.elements = elements;
        this.formula = formula;
    }

    /**
     * Each element accepts the collector together with its count and the collector builds the
     * result; every public method passes a new collector because a collector keeps its running
     * total.
     */
    private <T> T collect(ChemicalElementCollector<T> collector) {
        for (Map.Entry<ChemicalElement, BigDecimal> e : elements.entrySet()) {
            e.getKey().accept(collector, e.getValue());
        }
        return collector.result();
    }

    public BigDecimal mass() {
        return collect(new MassCollector(null));
    }

    /**
     * Differs from mass only in handing the periodic table to the collector.
     */
    public BigDecimal exactMass() {
        return collect(new MassCollector(periodicTable));
    }

    /**
     * The three counts share one collector type and differ only in the numbers passed, zero
     * standing for the part the caller did not give.
     */
    public BigDecimal atomCount() {
        return collect(new AtomCountCollector(0, 0));
    }

    public BigDecimal atomCount(int atomicNumber) {
        return collect(new AtomCountCollector(atomicNumber, 0));
    }

    public BigDecimal atomCount(int atomicNumber, int massNumber) {
        return collect(new AtomCountCollector(atomicNumber, massNumber));
    }

    public String formula(Set<FormulaGenerationRule> rules) {
        return formula.toString(rules);
    }

    public Map<FormulaAtom, BigDecimal> composition() {
        // Hill order is picked by whether the atoms include carbon (atomic number 6); the TreeMap
        // keeps that order and LinkedHashMap later preserves it.
        Map<FormulaAtom, BigDecimal> masses = new TreeMap<FormulaAtom, BigDecimal>(FormulaAtom.hillOrder(atomCount(6).signum() > 0));
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<ChemicalElement, BigDecimal> e : elements.entrySet()) {
            ChemicalElement element = e.getKey();
            // Placeholders for symbols that are no element have atomic number zero and no mass, so
            // they are left out of both the masses and the total.
            if (element.atomicNumber() == 0) {
                continue;
            }
            // An isotope keeps its own key, so isotopes of one element get separate percentages,
            // while plain atoms of the same symbol merge into one entry.
            FormulaAtom key = (element instanceof Isotope)
                    ? FormulaAtom.from(element.symbol(), ((Isotope) element).massNumber(), 0)
                    : FormulaAtom.from(element.symbol());
            BigDecimal m = element.mass().multiply(e.getValue(), MathContext.DECIMAL64);
            total = total.add(m);
            masses.merge(key, m, BigDecimal::add);
        }
        Map<FormulaAtom, BigDecimal> composition = new LinkedHashMap<FormulaAtom, BigDecimal>();
        // Without any mass, for example when only placeholders are present, the result is empty
        // rather than a division by zero.
        if (total.signum() == 0) {
            return composition;
        }
        for (Map.Entry<FormulaAtom, BigDecimal> e : masses.entrySet()) {
            // Percent is mass times 100 over the total; for masses 2 and 16 the total is 18,
            // giving about 11.1 and 88.9.
            composition.put(e.getKey(), e.getValue().multiply(BigDecimal.valueOf(100)).divide(total, MathContext.DECIMAL64));
        }
        return composition;
    }

    public Map<BigDecimal, BigDecimal> isotopeDistribution() {
        return isotopeDistribution(true);
    }

    public Map<BigDecimal, BigDecimal> isotopeDistribution(boolean exactMass) {
        // nominal mass -> {probability, probability-weighted mass}
        TreeMap<Integer, double[]> dist = new TreeMap<Integer, double[]>();
        // The start is a single peak at nominal mass 0 with probability 1 and no mass, so the
        // first convolution gives just the peaks of the first atom.
        dist.put(0, new double[] {1, 0});
        for (Map.Entry<ChemicalElement, BigDecimal> e : elements.entrySet()) {
            if (e.getKey().atomicNumber() == 0) {
                continue;
            }
            List<double[]> peaks = peaks(e.getKey());
            // Counts are rounded half up to whole atoms: 1.5 gives 2, and 0.4 gives 0, so that
            // element adds no peaks.
            int n = e.getValue().setScale(0, RoundingMode.HALF_UP).intValue();
            for (int i = 0; i < n; i++) {
                dist = convolve(dist, peaks);
            }
        }
        double max = 0;
        for (double[] p : dist.values()) {
            max = Math.max(max, p[0]);
        }
        Map<BigDecimal, BigDecimal> result = new LinkedHashMap<BigDecimal, BigDecimal>();
        for (Map.Entry<Integer, double[]> d : dist.entrySet()) {
            double[] p = d.getValue();
            if (p[0] > 0 && max > 0) {
                // The exact key is the probability-weighted average mass of the peak, rounded to 4
                // places; heights are scaled so the largest peak is 1. With peaks at 35 (0.75) and
                // 37 (0.25) and two atoms, probabilities 0.5625, 0.375 and 0.0625 become 1, about
                // 0.667 and about 0.111.
                result.put(exactMass ? BigDecimal.valueOf(p[1] / p[0]).setScale(4, RoundingMode.HALF_UP)
                        : BigDecimal.valueOf(d.getKey()), BigDecimal.valueOf(p[0] / max));
            }
        }
        return result;
    }

    /**
     * The isotope peaks of an element: {mass number, mass, fraction}.
     */
    private List<double[]> peaks(ChemicalElement element) {
        List<double[]> peaks = new ArrayList<double[]>();
        if (element instanceof Isotope) {
            // A given isotope is a single peak with fraction 1.
            peaks.add(new double[] {((Isotope) element).massNumber(), element.mass().doubleValue(), 1});
            return peaks;
        }
        double sum = 0;
        // Only isotopes with positive abundance count, and the fractions are then divided by their
        // sum so that they add up to 1 even if the table's abundances do not.
        for (Isotope i : periodicTable.isotopes(element)) {
            if (i.abundance().signum() > 0) {
                peaks.add(new double[] {i.massNumber(), i.mass().doubleValue(), i.abundance().doubleValue()});
                sum += i.abundance().doubleValue();
            }
        }
        // Without isotope data the element is one peak at its average mass, with the nominal mass
        // rounded from it.
        if (peaks.isEmpty()) {
            double m = element.mass().doubleValue();
            peaks.add(new double[] {Math.round(m), m, 1});
            return peaks;
        }
        for (double[] p : peaks) {
            p[2] /= sum;
        }
        return peaks;
    }

    private static TreeMap<Integer, double[]> convolve(TreeMap<Integer, double[]> dist, List<double[]> peaks) {
        TreeMap<Integer, double[]> next = new TreeMap<Integer, double[]>();
        double max = 0;
        for (Map.Entry<Integer, double[]> d : dist.entrySet()) {
            for (double[] p : peaks) {
                // Nominal masses add up mass numbers, so peaks that share a mass number sum merge
                // into one entry.
                int nominal = d.getKey() + (int) p[0];
                double prob = d.getValue()[0] * p[2];
                double[] v = next.computeIfAbsent(nominal, k -> new double[2]);
                v[0] += prob;
                // The previous weighted mass is scaled by the new fraction and the new atom's mass
                // is added with the combined probability, so v[1] divided by v[0] stays the
                // average mass of the merged combinations.
                v[1] += d.getValue()[1] * p[2] + prob * p[1];
                max = Math.max(max, v[0]);
            }
        }
        // max only grows while the sums build up, so it ends as the largest final peak; dropping
        // peaks below a billionth of it keeps the map small when many atoms are convolved.
        final double limit = max * PEAK_LIMIT;
        next.values().removeIf(v -> v[0] < limit);
        return next;
    }
}
