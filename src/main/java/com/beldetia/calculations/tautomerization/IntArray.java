/*
 * Wraps an int array without copying it; toString prints its elements, for example [1, 2].
 */
package com.beldetia.calculations.tautomerization;

import java.util.Arrays;

public class IntArray {

    public int[] a;

    public static IntArray of(int[] a) {
        IntArray ret = new IntArray();
        ret.a = a;
        return ret;
    }

    @Override
    public String toString() {
        return Arrays.toString(a);
    }
}
