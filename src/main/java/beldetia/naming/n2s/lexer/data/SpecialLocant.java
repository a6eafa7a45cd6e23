/*
 * Fixed set of named, non-numeric locants. The constructor is private, so only the static
 * instances exist, and equality and hashing go by identity.
 */
package beldetia.naming.n2s.lexer.data;

import beldetia.struc.MolAtom;

/**
 * Represents special locants that are not simple numbers.
 */
public class SpecialLocant extends Locant {
    public static final SpecialLocant loc1 = new SpecialLocant("loc1");
    public static final SpecialLocant loc2 = new SpecialLocant("loc2");
    public static final SpecialLocant end1 = new SpecialLocant("end1");
    public static final SpecialLocant end2 = new SpecialLocant("end2");
    public static final SpecialLocant sym = new SpecialLocant("sym");
    public static final SpecialLocant asym = new SpecialLocant("asym");
    public static final SpecialLocant vicinal = new SpecialLocant("v");
    /**
     * The "n" locant resolves atoms exactly as the nitrogen atom locant does and skips the
     * loc1/loc2 fallback below.
     */
    public static final SpecialLocant n = new SpecialLocant("n") {
        @Override
        public MolAtom getAtom(Str str) {
            return AtomLocant.N.getAtom(str);
        }
    };


    private final String name;

    private SpecialLocant(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public MolAtom getAtom(Str str) {
        // An atom found by the inherited lookup is returned as is. Otherwise only loc1 and loc2
        // fall back to the "loc1A" and "loc2A" keys, and every other instance returns null.
        MolAtom res = super.getAtom(str);
        if (res != null) {
            return res;
        }
        if (this == loc1) {
            return str.getLocantMap().get("loc1A");
        }
        if (this == loc2) {
            return str.getLocantMap().get("loc2A");
        }
        return null;
    }

    @Override
    public boolean equals(Object that) {
        return this == that;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
