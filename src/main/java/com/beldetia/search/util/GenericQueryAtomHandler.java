package com.beldetia.search.util;

/**
 * Looks up {@link GenericQueryAtom}s by symbol.
 */
public class GenericQueryAtomHandler {

    private GenericQueryAtomHandler() {
    }

    /**
     * @param symbol an atom symbol
     * @return the generic query atom of the symbol, or null if it is not one
     */
    public static GenericQueryAtom fromSymbol(String symbol) {
        // An exact, case-sensitive match on the enum name. A null symbol matches nothing and gives
        // null.
        for (GenericQueryAtom a : GenericQueryAtom.values()) {
            if (a.name().equals(symbol)) {
                return a;
            }
        }
        return null;
    }
}
