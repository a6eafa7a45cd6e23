/*
 * Mutable pair of an int index and a double, built through of(); toString gives, for example, [ 2
 * ] = 0.5.
 */
package com.beldetia.calculations.tautomerization;

public class IndexedDouble {

    public int index;
    public double d;

    public static IndexedDouble of(int index, double d) {
        IndexedDouble ret = new IndexedDouble();
        ret.index = index;
        ret.d = d;
        return ret;
    }

    @Override
    public String toString() {
        return "[ " + index + " ] = " + d;
    }
}
