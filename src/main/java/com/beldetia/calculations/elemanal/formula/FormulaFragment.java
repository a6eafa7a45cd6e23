/*
 * Models one dot-separated part of a formula as a fragment multiplier over atom groups, which are
 * copied into an unmodifiable list. toMultiset gives the atoms of one copy and leaves the fragment
 * multiplier to the caller; collapse collapses each group and keeps the multiplier.
 */
package com.beldetia.calculations.elemanal.formula;

import com.beldetia.calculations.elemanal.ImmutableRealMultiset;
import com.beldetia.calculations.elemanal.RealMultiset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A disconnected fragment of a formula, with a multiplier (2*H2O).
 */
public class FormulaFragment {

    private final BigDecimal multiplier;
    private final List<FormulaAtomGroup> groups;

    public FormulaFragment(BigDecimal multiplier, List<FormulaAtomGroup> groups) {
        this.multiplier = multiplier;
        this.groups = Collections.unmodifiableList(new ArrayList<FormulaAtomGroup>(groups));
    }

    public BigDecimal multiplier() {
        return multiplier;
    }

    public List<FormulaAtomGroup> groups() {
        return groups;
    }

    /**
     * The atoms of one copy of the fragment.
     */
    public RealMultiset<FormulaAtom> toMultiset() {
        ImmutableRealMultiset.Builder<FormulaAtom> b = ImmutableRealMultiset.builder();
        for (FormulaAtomGroup g : groups) {
            // FormulaAtomGroup.toMultiset leaves out the group's own multiplier, so it is applied
            // here; a symbolic multiplier such as n counts as 1, so (CH2)n gives C1 H2.
            b.addAll(g.toMultiset(), g.numericMultiplier().orElse(BigDecimal.ONE));
        }
        return b.build();
    }

    public FormulaFragment collapse() {
        List<FormulaAtomGroup> c = new ArrayList<FormulaAtomGroup>();
        for (FormulaAtomGroup g : groups) {
            c.add(g.collapse());
        }
        return new FormulaFragment(multiplier, c);
    }
}
