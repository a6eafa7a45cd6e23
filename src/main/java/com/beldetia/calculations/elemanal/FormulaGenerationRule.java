package com.beldetia.calculations.elemanal;

/**
 * Options of molecular formula text generation.
 */
public enum FormulaGenerationRule {
    /**
     * No charge is written.
     */
    IGNORE_CHARGE,
    /**
     * Isotopes are written as their element.
     */
    IGNORE_MASS_NUMBERS,
    /**
     * Each fragment gets its own formula, separated by dots.
     */
    DOT_DISCONNECTED_FRAGMENTS
}
