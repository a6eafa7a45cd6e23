package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;

/**
 * Creates {@link RgMolRingClassifier}s.
 */
public class RgMolRingClassifierFactory {

    private RgMolRingClassifierFactory() {
    }

    /**
     * @param mol the structure (an R-group structure or a plain molecule)
     * @return its ring classifier, classified
     */
    public static RgMolRingClassifier createClassifierAndClassify(Molecule mol) {
        // classify must run before any lookup; without it every atom and bond reads FALSE.
        RgMolRingClassifier c = new RgMolRingClassifier(mol);
        c.classify(mol);
        return c;
    }
}
