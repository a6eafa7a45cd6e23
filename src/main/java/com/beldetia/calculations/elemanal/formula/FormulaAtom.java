package com.beldetia.calculations.elemanal.formula;

import java.util.Comparator;
import java.util.Objects;

/**
 * An atom of a formula: element symbol (or other label), mass number (0 for the natural element)
 * and charge. D and T are hydrogen with mass number 2 and 3.
 */
public final class FormulaAtom {

    private final String symbol;
    private final int massNumber;
    private final int charge;

    private FormulaAtom(String symbol, int massNumber, int charge) {
        this.symbol = symbol;
        this.massNumber = massNumber;
        this.charge = charge;
    }

    public static FormulaAtom from(String symbol) {
        return from(symbol, 0, 0);
    }

    public static FormulaAtom from(String symbol, int charge) {
        return from(symbol, 0, charge);
    }

    public static FormulaAtom from(String symbol, int massNumber, int charge) {
        // D and T are stored as H with mass number 2 or 3, so D and [2H] are equal atoms and their
        // counts merge. The massNumber argument is ignored for them.
        if ("D".equals(symbol)) {
            return new FormulaAtom("H", 2, charge);
        } else if ("T".equals(symbol)) {
            return new FormulaAtom("H", 3, charge);
        }
        return new FormulaAtom(symbol, massNumber, charge);
    }

    public String symbol() {
        return symbol;
    }

    public int massNumber() {
        return massNumber;
    }

    public int charge() {
        return charge;
    }

    public FormulaAtom withoutCharge() {
        // Returns the same instance when there is nothing to strip.
        return (charge == 0) ? this : new FormulaAtom(symbol, massNumber, 0);
    }

    public FormulaAtom withoutMassNumber() {
        return (massNumber == 0) ? this : new FormulaAtom(symbol, 0, charge);
    }

    /**
     * The Hill order: with carbon, C and H first and the others by symbol; without carbon all by
     * symbol. Isotopes follow their element.
     */
    public static Comparator<FormulaAtom> hillOrder(boolean carbon) {
        return (a, b) -> {
            // Rank decides first. Symbols then compare by String.compareTo, e.g. Br, Cl, N without
            // carbon; with carbon, C and H come before them.
            int c = Integer.compare(rank(a, carbon), rank(b, carbon));
            if (c == 0) {
                c = a.symbol.compareTo(b.symbol);
            }
            if (c == 0) {
                // Mass number 0, the natural element, sorts before its isotopes, e.g. C before
                // [13C].
                c = Integer.compare(a.massNumber, b.massNumber);
            }
            // Charge as the last key makes the order total and consistent with equals, so no two
            // distinct atoms compare equal.
            return (c != 0) ? c : Integer.compare(a.charge, b.charge);
        };
    }

    private static int rank(FormulaAtom a, boolean carbon) {
        if (carbon && a.symbol.equals("C")) {
            return 0;
        }
        return (carbon && a.symbol.equals("H")) ? 1 : 2;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FormulaAtom)) {
            return false;
        }
        FormulaAtom a = (FormulaAtom) o;
        return symbol.equals(a.symbol) && massNumber == a.massNumber && charge == a.charge;
    }

    public int hashCode() {
        return Objects.hash(symbol, massNumber, charge);
    }

    /**
     * The symbol; an isotope in brackets with its mass number, e.g. [13C].
     */
    public String toString() {
        // D is written [2H], because from() stores it as H with mass number 2.
        return (massNumber > 0) ? "[" + massNumber + symbol + "]" : symbol;
    }
}
