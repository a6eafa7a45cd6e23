/*
 * Aromatizes a molecule in place with one fixed method and reports that method, so a query can be
 * brought to the same aromatic form. There is one shared instance per method, and of() picks one
 * of them. The atom indexes are not changed, so transform returns identity index maps in both
 * directions.
 */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.util.ArrayIntMapper;
import com.beldetia.search.transformation.util.IntMapper;

/**
 * Aromatizes the molecule with the given method; the atoms keep their indexes.
 */
public final class Aromatizer implements Transformer, AromatizationDataProvider {

    public static final Aromatizer BASIC = new Aromatizer(AromatizationMethod.BASIC);
    public static final Aromatizer GENERAL = new Aromatizer(AromatizationMethod.GENERAL);
    public static final Aromatizer LOOSE = new Aromatizer(AromatizationMethod.LOOSE);

    /**
     * An ArrayIntMapper with a null array maps each index to itself, so map(5) gives 5 in both
     * directions. One shared instance is used for every call.
     */
    private static final AtomIndexMapper IDENTITY = new AtomIndexMapper() {
        @Override
        public IntMapper getOldToNew() {
            return new ArrayIntMapper(null);
        }

        @Override
        public IntMapper getNewToOld() {
            return new ArrayIntMapper(null);
        }
    };

    private final AromatizationMethod method;

    private Aromatizer(AromatizationMethod method) {
        this.method = method;
    }

    /**
     * @param method the aromatization method
     * @return the aromatizer of the method, null for NONE
     */
    public static Aromatizer of(AromatizationMethod method) {
        // Any other constant, such as NONE, yields null, so callers must check the result. A null
        // method throws NullPointerException from the switch.
        switch (method) {
            case BASIC: return BASIC;
            case GENERAL: return GENERAL;
            case LOOSE: return LOOSE;
            default: return null;
        }
    }

    @Override
    public AtomIndexMapper transform(Molecule mol) {
        // Changes the given molecule itself; no copy is made.
        mol.aromatize(method.getCode());
        return IDENTITY;
    }

    @Override
    public AromatizationMethod getAromatizationMethod() {
        return method;
    }
}
