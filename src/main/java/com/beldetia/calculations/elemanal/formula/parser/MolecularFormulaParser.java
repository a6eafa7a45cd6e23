/*
 * Turns formula text into a MolecularFormula by recursive descent with a single cursor, pos, over
 * the whitespace-free text; each parser object reads one string and is created only by parse.
 * formula reads dot-separated fragments, fragment reads an optional leading multiplier and one
 * top-level group, and group loops over atoms, parenthesized groups and bracket forms, recursing
 * into nested ones. number, symbol and charge advance pos as they consume, and error reports pos
 * together with the text.
 */
package com.beldetia.calculations.elemanal.formula.parser;

import com.beldetia.calculations.elemanal.ImmutableRealMultiset;
import com.beldetia.calculations.elemanal.formula.FormulaAtom;
import com.beldetia.calculations.elemanal.formula.FormulaAtomGroup;
import com.beldetia.calculations.elemanal.formula.FormulaFragment;
import com.beldetia.calculations.elemanal.formula.MolecularFormula;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Parses formula texts: fragments separated by dots, each with an optional multiplier ("2*H2O" or
 * "2H2O", so CuSO4.5H2O is a hydrate); symbols with counts (C2H6O); isotopes and charged groups
 * in brackets ([13C], [2H], [NH4+], [Fe+3], [O-]); groups in parentheses with a numeric or symbolic
 * multiplier ((CH2)3, (C2H4O)n); a charge at the end of a fragment (SO4-2, NH4+) goes to its last
 * atom.
 */
public final class MolecularFormulaParser {

    private final String text;
    private int pos = 0;

    private MolecularFormulaParser(String text) {
        // Positions in error messages refer to this text with whitespace removed.
        this.text = text.replaceAll("\\s", "");
    }

    public static MolecularFormula parse(String formula) {
        // Null or blank text fails here, before the constructor would call replaceAll on it.
        if (formula == null || formula.trim().isEmpty()) {
            throw new InvalidFormulaException("Empty formula");
        }
        return new MolecularFormulaParser(formula).formula();
    }

    private MolecularFormula formula() {
        List<FormulaFragment> fragments = new ArrayList<FormulaFragment>();
        do {
            fragments.add(fragment());
        } while (accept('.'));
        // An unmatched ')' ends the top-level group without being consumed and is reported here.
        if (pos < text.length()) {
            throw error("Unexpected character");
        }
        return new MolecularFormula(fragments);
    }

    private FormulaFragment fragment() {
        BigDecimal multiplier = BigDecimal.ONE;
        // Leading digits, with an optional '*', multiply the fragment, so in CuSO4.5H2O the 5
        // applies to H2O.
        if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            multiplier = number();
            accept('*');
        }
        FormulaAtomGroup group = group(')');
        // Text such as "2*" or ".." gives neither atoms nor groups.
        if (group.atoms().isEmpty() && group.nestedGroups().isEmpty()) {
            throw error("Empty fragment");
        }
        return new FormulaFragment(multiplier, Collections.singletonList(group));
    }

    /**
     * Atoms and groups up to the end character (or a dot or the end of the text).
     */
    private FormulaAtomGroup group(char end) {
        List<Object[]> atoms = new ArrayList<Object[]>();
        List<FormulaAtomGroup> nested = new ArrayList<FormulaAtomGroup>();
        while (pos < text.length() && text.charAt(pos) != end && text.charAt(pos) != '.') {
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                FormulaAtomGroup inner = group(')');
                if (!accept(')')) {
                    throw error("Missing )");
                }
                nested.add(new FormulaAtomGroup(inner.atoms(), multiplier(), inner.nestedGroups()));
            } else if (c == '[' && !Character.isDigit(pos + 1 < text.length() ? text.charAt(pos + 1) : '\0')) {
                pos++;
                FormulaAtomGroup inner = group(']');
                if (!accept(']')) {
                    throw error("Missing ]");
                }
                BigDecimal outer = Character.isDigit(peek()) ? number() : BigDecimal.ONE;
                for (java.util.Map.Entry<FormulaAtom, BigDecimal> e : inner.toMultiset().entrySet()) {
                    atoms.add(new Object[] {e.getKey(), e.getValue().multiply(outer)});
                }
            } else if (c == '[') {
                pos++;
                int massNumber = number().intValue();
                String symbol = symbol();
                BigDecimal count = Character.isDigit(peek()) ? number() : BigDecimal.ONE;
                int charge = charge();
                if (!accept(']')) {
                    throw error("Missing ]");
                }
                BigDecimal outer = Character.isDigit(peek()) ? number() : BigDecimal.ONE;
                atoms.add(new Object[] {FormulaAtom.from(symbol, massNumber, charge), count.multiply(outer)});
            } else if (Character.isUpperCase(c)) {
                String symbol = symbol();
                BigDecimal count = Character.isDigit(peek()) ? number() : BigDecimal.ONE;
                atoms.add(new Object[] {FormulaAtom.from(symbol), count});
            } else if ((c == '+' || c == '-') && !atoms.isEmpty()) {
                int charge = charge();
                Object[] last = atoms.get(atoms.size() - 1);
                FormulaAtom a = (FormulaAtom) last[0];
                // Mutable pairs let the last atom be replaced after its count was read; the
                // builder only sees them at the end.
                last[0] = FormulaAtom.from(a.symbol(), a.massNumber(), a.charge() + charge);
            } else {
                throw error("Unexpected character");
            }
        }
        ImmutableRealMultiset.Builder<FormulaAtom> b = ImmutableRealMultiset.builder();
        for (Object[] a : atoms) {
            b.add((FormulaAtom) a[0], (BigDecimal) a[1]);
        }
        return new FormulaAtomGroup(b.build(), nested);
    }

    private Optional<String> multiplier() {
        // Digits go through BigDecimal, so (CH2)03 stores "3"; otherwise a run of lowercase
        // letters such as n is the symbolic multiplier, and nothing gives empty.
        if (Character.isDigit(peek())) {
            return Optional.of(number().toPlainString());
        }
        int start = pos;
        while (Character.isLowerCase(peek())) {
            pos++;
        }
        return (pos > start) ? Optional.of(text.substring(start, pos)) : Optional.empty();
    }

    private String symbol() {
        if (!Character.isUpperCase(peek())) {
            throw error("Element symbol expected");
        }
        // An uppercase letter followed by any lowercase letters; the symbol is not checked against
        // any table here.
        int start = pos++;
        while (Character.isLowerCase(peek())) {
            pos++;
        }
        return text.substring(start, pos);
    }

    /**
     * A charge: +, -, ++, +2, 2+ (after the count) and the like; 0 if there is none.
     */
    private int charge() {
        int sign = 0;
        int n = 0;
        // Repeated signs raise the size and the last sign decides: ++ gives 2, +- gives -2.
        while (peek() == '+' || peek() == '-') {
            sign = (text.charAt(pos++) == '+') ? 1 : -1;
            n++;
        }
        // Digits after a sign give the size, so +2 gives 2, -3 gives -3 and ++2 gives 2.
        if (sign != 0 && Character.isDigit(peek())) {
            n = number().intValue();
        } else if (sign == 0 && Character.isDigit(peek())) {
            int save = pos;
            int k = number().intValue();
            if (peek() == '+' || peek() == '-') {
                sign = (text.charAt(pos++) == '+') ? 1 : -1;
                n = k;
            } else {
                pos = save;
            }
        }
        return sign * n;
    }

    /**
     * Only digits are read, so a '.' after a number ends it and acts as a fragment separator.
     */
    private BigDecimal number() {
        int start = pos;
        while (Character.isDigit(peek())) {
            pos++;
        }
        return new BigDecimal(text.substring(start, pos));
    }

    private char peek() {
        // '\0' stands for the end of text, so lookahead needs no bounds check.
        return (pos < text.length()) ? text.charAt(pos) : '\0';
    }

    private boolean accept(char c) {
        if (peek() == c) {
            pos++;
            return true;
        }
        return false;
    }

    private InvalidFormulaException error(String message) {
        return new InvalidFormulaException(message + " at position " + pos + " in formula: " + text);
    }
}
