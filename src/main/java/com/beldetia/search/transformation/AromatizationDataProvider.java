package com.beldetia.search.transformation;

import com.beldetia.search.AromatizationMethod;

/**
 * A transformer that tells the aromatization it leaves the molecules in, so the query can be
 * brought to the same form.
 */
public interface AromatizationDataProvider {

    /**
     * The method used on the transformed molecules, for aromatizing the query the same way.
     */
    AromatizationMethod getAromatizationMethod();
}
