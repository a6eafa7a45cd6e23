package com.beldetia.search.transformation;

import com.beldetia.search.transformation.util.IntMapper;

/**
 * The atom index maps of a {@link Transformer} run.
 */
public interface AtomIndexMapper {

    /** @return old (original) atom index to new index, -1 for a removed atom */
    IntMapper getOldToNew();

    /** @return new atom index to old (original) index, -1 for an added atom */
    IntMapper getNewToOld();
}
