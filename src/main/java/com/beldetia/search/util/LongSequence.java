package com.beldetia.search.util;

/**
 * A read-only sequence of longs.
 */
public interface LongSequence {

    long get(int index);

    int size();
}
