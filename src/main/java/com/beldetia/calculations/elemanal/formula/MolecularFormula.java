/*
 * Represents a whole formula as fragments and turns it into atom counts or text. toMultiset sums
 * each fragment's one-copy atoms times its multiplier, and the group checks delegate down through
 * fragments and groups. toString either writes fragments apart, joined by dots, or first folds
 * every fragment into one list of groups; render then writes atoms in Hill order, nested groups in
 * parentheses and the summed charge.
 */
package com.beldetia.calculations.elemanal.formula;

import com.beldetia.calculations.elemanal.FormulaGenerationRule;
import com.beldetia.calculations.elemanal.ImmutableRealMultiset;
import com.beldetia.calculations.elemanal.RealMultiset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A molecular formula: fragments of atom groups. Its text is in Hill order, e.g. C2H6O, with the
 * charge at the end (SO4 2-), isotopes in brackets ([2H]) and groups in parentheses ((C2H4O)n).
 */
public class MolecularFormula {

    private static final Function<BigDecimal, String> PLAIN_COUNT =
            count -> count.stripTrailingZeros().toPlainString();

    private final List<FormulaFragment> fragments;

    public MolecularFormula(List<FormulaFragment> fragments) {
        this.fragments = Collections.unmodifiableList(new ArrayList<FormulaFragment>(fragments));
    }

    public List<FormulaFragment> fragments() {
        return fragments;
    }

    /**
     * All atoms of the formula, fragment multipliers applied.
     */
    public RealMultiset<FormulaAtom> toMultiset() {
        ImmutableRealMultiset.Builder<FormulaAtom> b = ImmutableRealMultiset.builder();
        for (FormulaFragment f : fragments) {
            // Fragment multipliers scale the one-copy multisets, so 2*H2O.NaCl gives H4 O2 Na1
            // Cl1.
            b.addAll(f.toMultiset(), f.multiplier());
        }
        return b.build();
    }

    /**
     * True if a group has a symbolic multiplier (like n), so counts and masses are undefined.
     */
    public boolean containsNonNumericGroupMultiplier() {
        for (FormulaFragment f : fragments) {
            for (FormulaAtomGroup g : f.groups()) {
                if (g.containsNonNumericMultiplier()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The formula with numerically multiplied groups merged into their parents.
     */
    public MolecularFormula collapseNestedGroups() {
        List<FormulaFragment> c = new ArrayList<FormulaFragment>();
        for (FormulaFragment f : fragments) {
            c.add(f.collapse());
        }
        return new MolecularFormula(c);
    }

    public String toString() {
        return toString(EnumSet.noneOf(FormulaGenerationRule.class));
    }

    public String toString(Set<FormulaGenerationRule> rules) {
        return toString(rules, PLAIN_COUNT);
    }

    /**
     * The formula text; counts other than 1 are written by the count formatter.
     */
    public String toString(Set<FormulaGenerationRule> rules, Function<BigDecimal, String> countFormatter) {
        // With this rule fragments stay apart, so CuSO4.5H2O is written CuO4S.5*H2O; without
        // carbon all symbols sort alphabetically.
        if (rules.contains(FormulaGenerationRule.DOT_DISCONNECTED_FRAGMENTS)) {
            StringBuilder s = new StringBuilder();
            for (FormulaFragment f : fragments) {
                if (s.length() > 0) {
                    s.append('.');
                }
                if (f.multiplier().compareTo(BigDecimal.ONE) != 0) {
                    // The fragment multiplier is written by PLAIN_COUNT, not by the count
                    // formatter.
                    s.append(PLAIN_COUNT.apply(f.multiplier())).append('*');
                }
                s.append(render(f.groups(), rules, countFormatter));
            }
            return s.toString();
        }
        List<FormulaAtomGroup> merged = new ArrayList<FormulaAtomGroup>();
        for (FormulaFragment f : fragments) {
            for (FormulaAtomGroup g : f.groups()) {
                ImmutableRealMultiset.Builder<FormulaAtom> b = ImmutableRealMultiset.builder();
                // Without dots the fragment multiplier is folded into the group's atoms, so
                // 2*H2O.NaCl renders as the single formula ClH4NaO2.
                b.addAll(g.atoms(), f.multiplier());
                List<FormulaAtomGroup> nested = new ArrayList<FormulaAtomGroup>();
                // Nested groups can't be scaled in place, so an integral multiplier repeats them:
                // 2*(CH2)n gives two (CH2)n groups, while a fractional multiplier such as 0.5, or
                // 0, keeps one copy.
                int copies = (f.multiplier().stripTrailingZeros().scale() <= 0) ? f.multiplier().intValue() : 1;
                for (int i = 0; i < Math.max(1, copies); i++) {
                    nested.addAll(g.nestedGroups());
                }
                merged.add(new FormulaAtomGroup(b.build(), g.multiplier(), nested));
            }
        }
        return render(merged, rules, countFormatter);
    }

    /**
     * Writes the groups of one fragment as one formula: their atoms together, then their nested
     * groups, then the charge.
     */
    private static String render(List<FormulaAtomGroup> groups, Set<FormulaGenerationRule> rules,
            Function<BigDecimal, String> countFormatter) {
        ImmutableRealMultiset.Builder<FormulaAtom> atoms = ImmutableRealMultiset.builder();
        List<FormulaAtomGroup> nested = new ArrayList<FormulaAtomGroup>();
        for (FormulaAtomGroup g : groups) {
            // A symbolic multiplier counts as 1 for the atoms here; for nested groups it is
            // written after the parentheses instead.
            atoms.addAll(g.atoms(), g.numericMultiplier().orElse(BigDecimal.ONE));
            nested.addAll(g.nestedGroups());
        }
        RealMultiset<FormulaAtom> all = atoms.build();
        StringBuilder s = new StringBuilder(renderAtoms(all, rules, countFormatter));
        for (FormulaAtomGroup g : nested) {
            // Each nested group is rendered recursively without its multiplier, which then follows
            // the closing parenthesis, e.g. (C2H4O)n; charge is suppressed inside because
            // charge(g) at this level already includes nested atoms.
            s.append('(').append(render(Collections.singletonList(withoutMultiplier(g)), withoutCharge(rules),
                    countFormatter)).append(')');
            s.append(g.multiplier().orElse(""));
        }
        if (!rules.contains(FormulaGenerationRule.IGNORE_CHARGE)) {
            BigDecimal charge = BigDecimal.ZERO;
            for (FormulaAtomGroup g : groups) {
                charge = charge.add(charge(g).multiply(g.numericMultiplier().orElse(BigDecimal.ONE)));
            }
            // The total is truncated to an int, so a fractional charge of 0.5 writes no sign; 2
            // gives 2+ and -1 gives just -.
            int c = charge.intValue();
            if (c != 0) {
                s.append(Math.abs(c) > 1 ? String.valueOf(Math.abs(c)) : "").append(c > 0 ? '+' : '-');
            }
        }
        return s.toString();
    }

    private static FormulaAtomGroup withoutMultiplier(FormulaAtomGroup g) {
        return new FormulaAtomGroup(g.atoms(), g.nestedGroups());
    }

    private static Set<FormulaGenerationRule> withoutCharge(Set<FormulaGenerationRule> rules) {
        // A new EnumSet is built, so the caller's rules are left unchanged.
        Set<FormulaGenerationRule> r = EnumSet.of(FormulaGenerationRule.IGNORE_CHARGE);
        r.addAll(rules);
        return r;
    }

    private static BigDecimal charge(FormulaAtomGroup g) {
        BigDecimal c = BigDecimal.ZERO;
        // Each atom's charge is weighted by its count, and nested groups enter through toMultiset
        // with their numeric multipliers.
        for (Map.Entry<FormulaAtom, BigDecimal> e : g.toMultiset().entrySet()) {
            c = c.add(e.getValue().multiply(BigDecimal.valueOf(e.getKey().charge()), MathContext.DECIMAL64));
        }
        return c;
    }

    private static String renderAtoms(RealMultiset<FormulaAtom> atoms, Set<FormulaGenerationRule> rules,
            Function<BigDecimal, String> countFormatter) {
        final boolean ignoreMass = rules.contains(FormulaGenerationRule.IGNORE_MASS_NUMBERS);
        // transform adds the counts of atoms that become equal once charges (and, under
        // IGNORE_MASS_NUMBERS, mass numbers) are dropped, so C and [13C] merge into C2.
        RealMultiset<FormulaAtom> shown = atoms.transform(a -> {
            FormulaAtom b = a.withoutCharge();
            return ignoreMass ? b.withoutMassNumber() : b;
        });
        boolean carbon = false;
        // Carbon-first order applies only if an atom with symbol C is shown; an isotope like [13C]
        // also switches it on.
        for (FormulaAtom a : shown.elementSet()) {
            carbon |= a.symbol().equals("C");
        }
        List<Map.Entry<FormulaAtom, BigDecimal>> entries = new ArrayList<Map.Entry<FormulaAtom, BigDecimal>>(shown.entrySet());
        final java.util.Comparator<FormulaAtom> order = FormulaAtom.hillOrder(carbon);
        entries.sort((x, y) -> order.compare(x.getKey(), y.getKey()));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<FormulaAtom, BigDecimal> e : entries) {
            s.append(e.getKey());
            // compareTo ignores scale, so 1.00 is also left out.
            if (e.getValue().compareTo(BigDecimal.ONE) != 0) {
                s.append(countFormatter.apply(e.getValue()));
            }
        }
        return s.toString();
    }
}
