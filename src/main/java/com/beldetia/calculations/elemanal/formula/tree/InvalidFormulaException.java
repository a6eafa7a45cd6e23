package com.beldetia.calculations.elemanal.formula.tree;

/**
 * Thrown when a formula text cannot be parsed.
 */
public class InvalidFormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers of a parser need not declare or catch it.
     */
    public InvalidFormulaException(String message) {
        super(message);
    }
}
