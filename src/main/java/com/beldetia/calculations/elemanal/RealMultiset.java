package com.beldetia.calculations.elemanal;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A multiset whose counts are real numbers (S-group multipliers, fractional formulas).
 */
public interface RealMultiset<E> {

    /**
     * The count of the element, zero if it is not present.
     */
    BigDecimal count(Object element);

    Set<E> elementSet();

    /**
     * Each element appears once, with its summed count; transform and the builders read counts
     * through this view.
     */
    Set<Map.Entry<E, BigDecimal>> entrySet();

    /**
     * The sum of the counts.
     */
    BigDecimal size();

    boolean isEmpty();

    /**
     * Maps the elements; the counts of elements with equal images are added.
     */
    <F> RealMultiset<F> transform(Function<? super E, ? extends F> function);

    /**
     * Every count multiplied by the multiplier.
     */
    RealMultiset<E> multiply(BigDecimal multiplier);
}
