package com.beldetia.search.transformation.util;

/**
 * Maps integers (atom indexes) to integers.
 */
public interface IntMapper {

    /**
     * @param i the index
     * @return the mapped index, -1 if it has none
     */
    int map(int i);
}
