package com.beldetia.chart.dataset;

/**
 * A closed interval of values.
 */
public class Interval<T extends Comparable<? super T>> {

    private final T min;
    private final T max;

    public Interval(T min, T max) {
        this.min = min;
        this.max = max;
    }

    public T getMin() {
        return min;
    }

    public T getMax() {
        return max;
    }

    /** @return whether the value lies within the interval */
    public boolean contains(T value) {
        // Both ends count, so contains(min) and contains(max) are true; with min above max nothing
        // is contained.
        return min.compareTo(value) <= 0 && value.compareTo(max) <= 0;
    }
}
