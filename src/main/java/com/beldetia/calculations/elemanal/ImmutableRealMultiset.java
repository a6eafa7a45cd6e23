/*
 * Stores real-valued element counts in an unmodifiable, insertion-ordered map that the nested
 * Builder creates once. The Builder sums the counts of repeated elements, and build copies only
 * the non-zero sums into a fresh map, so a multiset never holds a zero count and later builder
 * calls do not change it. transform and multiply feed this multiset back into a new builder, so
 * their results also merge keys and drop zeros.
 */
package com.beldetia.calculations.elemanal;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * An unmodifiable {@link RealMultiset}; elements keep their first insertion order and elements of
 * zero count are left out.
 */
public final class ImmutableRealMultiset<E> implements RealMultiset<E> {

    private final Map<E, BigDecimal> counts;

    private ImmutableRealMultiset(Map<E, BigDecimal> counts) {
        // Only build calls this, always with a map it has just made, so no other reference to the
        // map is kept.
        this.counts = Collections.unmodifiableMap(counts);
    }

    public static <E> Builder<E> builder() {
        return new Builder<E>();
    }

    /**
     * An element that is absent, or was dropped for a zero count, reads as zero.
     */
    public BigDecimal count(Object element) {
        BigDecimal c = counts.get(element);
        return (c == null) ? BigDecimal.ZERO : c;
    }

    public Set<E> elementSet() {
        return counts.keySet();
    }

    public Set<Map.Entry<E, BigDecimal>> entrySet() {
        return counts.entrySet();
    }

    /**
     * The sum is exact: the counts added here carry no rounding context.
     */
    public BigDecimal size() {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal c : counts.values()) {
            sum = sum.add(c);
        }
        return sum;
    }

    public boolean isEmpty() {
        return counts.isEmpty();
    }

    /**
     * Elements that the function maps to the same key have their counts summed, for example two
     * isotopes mapped to one element.
     */
    public <F> RealMultiset<F> transform(Function<? super E, ? extends F> function) {
        Builder<F> builder = builder();
        for (Map.Entry<E, BigDecimal> e : counts.entrySet()) {
            builder.add(function.apply(e.getKey()), e.getValue());
        }
        return builder.build();
    }

    /**
     * Each product is rounded to 16 significant digits (DECIMAL64); a zero multiplier gives an
     * empty multiset.
     */
    public RealMultiset<E> multiply(BigDecimal multiplier) {
        Builder<E> builder = builder();
        builder.addAll(this, multiplier);
        return builder.build();
    }

    /**
     * BigDecimal equality counts the scale, so counts of 2 and 2.0 make two multisets unequal.
     */
    public boolean equals(Object o) {
        return o instanceof ImmutableRealMultiset && counts.equals(((ImmutableRealMultiset<?>) o).counts);
    }

    public int hashCode() {
        return counts.hashCode();
    }

    public String toString() {
        return counts.toString();
    }

    /**
     * Collects elements with their counts.
     */
    public static final class Builder<E> {
        private final Map<E, BigDecimal> counts = new LinkedHashMap<E, BigDecimal>();

        private Builder() {
        }

        public Builder<E> add(E element) {
            return add(element, BigDecimal.ONE);
        }

        /**
         * Counts may be negative, so a later add can cancel an earlier one; an element re-added
         * keeps its first position.
         */
        public Builder<E> add(E element, BigDecimal count) {
            BigDecimal c = counts.get(element);
            counts.put(element, (c == null) ? count : c.add(count));
            return this;
        }

        public Builder<E> addAll(RealMultiset<? extends E> elements) {
            return addAll(elements, BigDecimal.ONE);
        }

        /**
         * Adds the elements with their counts multiplied by the multiplier.
         */
        public Builder<E> addAll(RealMultiset<? extends E> elements, BigDecimal multiplier) {
            for (Map.Entry<? extends E, BigDecimal> e : elements.entrySet()) {
                // Goes through add, so elements already in the builder get the scaled counts added
                // to theirs.
                add(e.getKey(), e.getValue().multiply(multiplier, MathContext.DECIMAL64));
            }
            return this;
        }

        /**
         * The multiset; it takes the element type that the caller expects, so an empty builder
         * serves any element type.
         */
        @SuppressWarnings("unchecked")
        public <T extends E> ImmutableRealMultiset<T> build() {
            // Copying into a new map lets the builder be used again without changing the multiset
            // already built.
            Map<T, BigDecimal> m = new LinkedHashMap<T, BigDecimal>();
            for (Map.Entry<E, BigDecimal> e : counts.entrySet()) {
                // signum ignores the scale, so 0 and 0.00 are both left out; an element added with
                // 1 and then -1 does not appear.
                if (e.getValue().signum() != 0) {
                    m.put((T) e.getKey(), e.getValue());
                }
            }
            return new ImmutableRealMultiset<T>(m);
        }
    }
}
