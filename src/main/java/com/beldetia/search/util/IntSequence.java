package com.beldetia.search.util;

/**
 * A read-only sequence of ints.
 */
public interface IntSequence {

    int get(int index);

    int size();
}
