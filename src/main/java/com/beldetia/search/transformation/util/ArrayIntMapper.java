package com.beldetia.search.transformation.util;

/**
 * An {@link IntMapper} given by an array; a null array maps each index to itself.
 */
public class ArrayIntMapper implements IntMapper {

    private final int[] map;

    public ArrayIntMapper(int[] map) {
        this.map = map;
    }

    @Override
    public int map(int i) {
        // With a null map, any index is returned unchanged, negatives included.
        if (map == null) {
            return i;
        }
        // Indexes outside the array, negatives included, map to -1, as an index with no image.
        return i >= 0 && i < map.length ? map[i] : -1;
    }
}
