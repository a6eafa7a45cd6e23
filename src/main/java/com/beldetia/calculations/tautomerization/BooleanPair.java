/*
 * Mutable pair of two public booleans built through of(); toString gives, for example, ( true,
 * false).
 */
package com.beldetia.calculations.tautomerization;

public class BooleanPair {

    public boolean b1, b2;

    public static BooleanPair of(boolean b1, boolean b2) {
        BooleanPair ret = new BooleanPair();
        ret.b1 = b1;
        ret.b2 = b2;
        return ret;
    }

    @Override
    public String toString() {
        return "( " + b1 + ", " + b2 + ")";
    }
}
