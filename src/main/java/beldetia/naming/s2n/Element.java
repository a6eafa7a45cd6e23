package beldetia.naming.s2n;

/**
 * Atomic numbers of the elements the namer tests by name.
 */
final class Element {

    /**
     * This class holds constants only and is never instantiated.
     */
    private Element() {
    }

    static final int C = 6;
    static final int N = 7;
    static final int O = 8;
    static final int F = 9;
    static final int S = 16;
    static final int Cl = 17;
    static final int Br = 35;
    static final int I = 53;
}
