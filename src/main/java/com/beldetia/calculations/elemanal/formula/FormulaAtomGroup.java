package com.beldetia.calculations.elemanal.formula;

import com.beldetia.calculations.elemanal.ImmutableRealMultiset;
import com.beldetia.calculations.elemanal.RealMultiset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A group of a formula: atoms and nested groups, with an optional multiplier (a number, or a
 * symbol such as "n" for polymers), written as (...)n.
 */
public class FormulaAtomGroup {

    private final RealMultiset<FormulaAtom> atoms;
    private final Optional<String> multiplier;
    private final List<FormulaAtomGroup> nestedGroups;

    public FormulaAtomGroup(RealMultiset<FormulaAtom> atoms, List<FormulaAtomGroup> nestedGroups) {
        this(atoms, Optional.empty(), nestedGroups);
    }

    public FormulaAtomGroup(RealMultiset<FormulaAtom> atoms, Optional<String> multiplier,
            List<FormulaAtomGroup> nestedGroups) {
        this.atoms = atoms;
        this.multiplier = multiplier;
        // Nested groups are copied into an unmodifiable list; the atoms multiset is kept as given.
        this.nestedGroups = Collections.unmodifiableList(new ArrayList<FormulaAtomGroup>(nestedGroups));
    }

    public RealMultiset<FormulaAtom> atoms() {
        return atoms;
    }

    public Optional<String> multiplier() {
        return multiplier;
    }

    public List<FormulaAtomGroup> nestedGroups() {
        return nestedGroups;
    }

    /**
     * The multiplier as a number: 1 if there is none, empty if it is not a number.
     */
    public Optional<BigDecimal> numericMultiplier() {
        if (!multiplier.isPresent()) {
            return Optional.of(BigDecimal.ONE);
        }
        try {
            // Example: "3" gives 3, " 2.5 " gives 2.5, and "n" gives empty.
            return Optional.of(new BigDecimal(multiplier.get().trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * True if this group or any group nested at any depth has a non-numeric multiplier.
     */
    public boolean containsNonNumericMultiplier() {
        if (!numericMultiplier().isPresent()) {
            return true;
        }
        for (FormulaAtomGroup g : nestedGroups) {
            if (g.containsNonNumericMultiplier()) {
                return true;
            }
        }
        return false;
    }

    /**
     * All atoms of the group with the multipliers of its nested groups applied (a non-numeric
     * multiplier counts once); its own multiplier is not applied.
     */
    public RealMultiset<FormulaAtom> toMultiset() {
        ImmutableRealMultiset.Builder<FormulaAtom> b = ImmutableRealMultiset.builder();
        b.addAll(atoms);
        for (FormulaAtomGroup g : nestedGroups) {
            // Example: atoms {C: 1} with nested (CH2)3 gives {C: 4, H: 6}.
            b.addAll(g.toMultiset(), g.numericMultiplier().orElse(BigDecimal.ONE));
        }
        return b.build();
    }

    /**
     * The group with its numerically multiplied nested groups merged into its atoms; groups with
     * a symbolic multiplier stay, as do numerically multiplied groups that still hold them.
     */
    public FormulaAtomGroup collapse() {
        ImmutableRealMultiset.Builder<FormulaAtom> b = ImmutableRealMultiset.builder();
        b.addAll(atoms);
        List<FormulaAtomGroup> kept = new ArrayList<FormulaAtomGroup>();
        for (FormulaAtomGroup g : nestedGroups) {
            // Children are collapsed first, so only groups that cannot be merged remain below c.
            FormulaAtomGroup c = g.collapse();
            Optional<BigDecimal> m = c.numericMultiplier();
            // A numeric multiplier other than 1 cannot be spread over groups that remain nested,
            // so such a group stays whole. With multiplier 1, its atoms merge and its remaining
            // groups are lifted up unchanged.
            if (m.isPresent() && (c.nestedGroups.isEmpty() || m.get().compareTo(BigDecimal.ONE) == 0)) {
                b.addAll(c.atoms, m.get());
                for (FormulaAtomGroup k : c.nestedGroups) {
                    kept.add(k);
                }
            } else {
                kept.add(c);
            }
        }
        // The group's own multiplier is kept; the parent applies it.
        return new FormulaAtomGroup(b.build(), multiplier, kept);
    }
}
