/*
 * Pairs an index with a pKa value. Two results are equal only when their classes match exactly,
 * their indexes match, and their values match by BigDecimal.equals, so 4.5 and 4.50 differ.
 * toString gives, for example, (3) 4.76.
 */
package com.beldetia.calculations.pka;

import com.google.common.base.Objects;

import java.math.BigDecimal;

public class SinglePkaResult {

    private final int index;
    private final BigDecimal value;

    public SinglePkaResult(int index, BigDecimal value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o.getClass() == getClass()) {
            SinglePkaResult result = (SinglePkaResult) o;
            return index == result.index && value.equals(result.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(index, value);
    }

    @Override
    public String toString() {
        return "(" + index + ") " + value;
    }
}
